/*
 * Shared Robolectric harness for the UI tests. It replaces PrintManager and WebView with recording
 * shadows and launches MainActivity through a Compose rule. Its helpers log in, open modules, type
 * into sheet rows and read values through the test tags ApiSheetScreen sets. A class-level hook
 * first waits for the portal server to accept connections on a local port, and each test starts
 * with an empty list of print jobs.
 */
package com.pellatec.schoolapp

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.Socket
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The host has no print service: this records the jobs. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        // The job name goes into a companion list, so tests can read it without a reference to the
        // shadow; callers get no PrintJob back.
        jobs += printJobName
        return null
    }

    companion object {
        /**
         * Static and shared by all tests, hence cleared before each one.
         */
        val jobs = mutableListOf<String>()
    }
}

/** The host's WebView drops postUrl: this records it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    var posted: Pair<String, String>? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        // Only the latest post is kept, and its bytes are read as text with the default charset.
        posted = url to String(postData)
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingPrintManager::class, RecordingWebView::class])
abstract class PortalTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fields are found by label text and their content is replaced, not appended, so text left
     * from an earlier login does not mix in.
     */
    fun login(name: String, password: String) {
        rule.onNodeWithText("Username").performTextReplacement(name)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Login").performClick()
    }

    /**
     * Polls for up to 20 seconds for any node containing the text as a substring, so "Welcome"
     * matches the full greeting.
     */
    fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun open(module: String, shown: String) {
        waitFor("Welcome")
        openModule(module)
        waitFor(shown)
    }

    fun save(studentId: String, value: String) {
        // Types into the field tagged by ApiSheetScreen, then scrolls Save into view, since the
        // sheet scrolls.
        rule.onNodeWithTag("input:$studentId").performTextInput(value)
        rule.onNodeWithText("Save").performScrollTo().performClick()
    }

    fun reload() {
        rule.onNodeWithText("Load").performClick()
        // assertIsEnabled throws while a request is running, and runCatching turns that into the
        // false the wait needs.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("Load").assertIsEnabled() }.isSuccess }
    }

    fun openModule(title: String) {
        // Scrolls the one scrollable node, the dashboard grid, until the card is composed. onNode
        // fails if more than one node can scroll.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
    }

    @Before
    fun forgetPrintJobs() = RecordingPrintManager.jobs.clear()

    /**
     * Reads the first text of the node tagged value:id. A row with a blank value has no such node,
     * and the fetch fails.
     */
    fun valueOf(id: String) = rule.onNodeWithTag("value:$id").fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    fun finishPageLoad(): String {
        val web = shadowWebView()
        // Calls the client's onPageFinished directly, with the last URL loaded.
        web.webViewClient.onPageFinished(webView(), web.lastLoadedUrl)
        return web.lastLoadedUrl
    }

    /**
     * Depth-first search of the view tree from the window's decor view; returns the first WebView
     * found, or null.
     */
    fun webView(view: View = rule.activity.window.decorView): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    fun shadowWebView(): RecordingWebView {
        rule.waitForIdle()
        // waitForIdle lets composition create the view first. The cast works only because Config
        // installs RecordingWebView as the WebView shadow.
        return Shadow.extract(webView()!!)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun waitForPortal() {
            // 120 tries 500 ms apart allow about 60 seconds before the whole class fails.
            repeat(120) {
                if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
                Thread.sleep(500)
            }
            error("The portal stand-in did not start on 127.0.0.1:443")
        }
    }
}
