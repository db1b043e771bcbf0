/*
 * Compile-time string constants for display code: app name, tagline, author credit, version label,
 * plus two longer passages, usable anywhere without an instance.
 */
package com.mirivo.app

/** 关于页用的文案。 */
object About {
    const val APP_NAME = "稍后回你"
    const val TAGLINE = "陌生电话不接，礼貌回一条"
    const val AUTHOR = "示例作者"
    const val AUTHOR_ROLE = "作者"
    const val VERSION_NAME = "1.4"

    /**
     * Triple-quoted raw strings keep their line breaks and blank lines exactly, so paragraph
     * spacing appears as written.
     */
    const val INTRO = """给年轻人用的陌生来电礼貌回复助手。

它不主打拦截 —— 你不想接的、没接到的陌生电话，它替你回一条轻松得体的短信，告诉对方你在忙、有事短信说。

通讯录里的联系人也照样管。回复什么、什么时候回，都由规则决定，随时能改。"""

    const val NETWORK_NOTE = """本软件联网只做四件事：检查更新、拉公告、激活、以及每天一次的状态校验。

其中「激活」和「每日校验」会向服务器发送三样东西：
· 你填的激活码
· 本机随机生成的一串设备 ID（不是手机号、不是 IMEI，只在本软件内有效）
· 设备型号名（例如「Xiaomi 23127PN0CC」）

发送这三样是为了知道「这个码现在有几台设备在用」。
不会发送你的通讯录、通话记录、短信内容，也不会读取手机号或任何硬件标识。

服务器连不上时，自动回复等全部核心功能照常使用 —— 连续 7 天没能联网校验才会暂时回到免费额度，连上网就自动恢复。"""

    /** 作者的 B 站空间。 */
    const val BILIBILI_URL = "https://space.example/author"

    /** 作者的 QQ 群号。 */
    const val QQ_GROUP = "100000001"
}
