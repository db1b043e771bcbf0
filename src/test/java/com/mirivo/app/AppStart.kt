/*
 * The start command (see README.md): brings up the stand-in servers from stubs/, points the app at
 * them, starts MainActivity under Robolectric and prints the texts of its first screen. Not named
 * *Test, so the test run leaves it out; run it with -Dtest=AppStart.
 */
package com.mirivo.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun printFirstScreen() {
        compose.waitForIdle()
        println("=== ${About.APP_NAME}: first screen ===")
        print(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { print(it) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            val info = StubServers.startInfo(File("stubs/info.json"))
            val license = StubServers.startLicense()
            System.setProperty("mirivo.info.url", StubServers.url(info, StubServers.INFO_PATH))
            System.setProperty("mirivo.license.base", StubServers.url(license, StubServers.LICENSE_PATH))
        }
    }
}
