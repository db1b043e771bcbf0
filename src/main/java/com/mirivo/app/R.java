package com.mirivo.app;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int banner_home = 2130968577;

        public static int avatar_author = 2130968576;

        public static int ic_launcher_foreground = 2130968584;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher_round = 2131230721;

        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    public static final class string {

        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Mirivo = 2131361802;

        private style() {
        }
    }
}
