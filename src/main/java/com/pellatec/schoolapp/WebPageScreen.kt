/*
 * Holds the top bar used by inner screens and a full-screen WebView page that sits under it.
 * WebPageScreen loads the given URL with JavaScript on. When either auto-print flag is set, it
 * hands the finished page to the system print service as a job named after the title. Back, from
 * the bar or from the system, only calls onBack.
 */
package com.pellatec.schoolapp

import android.content.Context
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** The bar above every screen but the login and the dashboard: back and the screen's title. */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0072FF))
            .statusBarsPadding(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        // maxLines = 1 keeps a long title from growing the bar; text past one line is cut.
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
fun WebPageScreen(
    url: String,
    title: String = "Dashboard",
    autoPrintPdf: Boolean = false,
    autoPrintTrigger: Boolean = false,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize()) {
        ScreenTopBar(title = title, onBack = onBack)
        // The factory runs only when the view is created and there is no update block. A different
        // url or flag passed on a later recomposition therefore does not reach the existing
        // WebView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        // This flag belongs to the client, so each new WebView may print once.
                        private var printed = false

                        override fun onPageFinished(view: WebView, finishedUrl: String?) {
                            // Once only: redirects and reloads finish loading again.
                            if ((autoPrintPdf || autoPrintTrigger) && !printed) {
                                printed = true
                                val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                                // Both the job name and the document name are the screen title,
                                // and tests read the job name back. Null attributes leave the page
                                // settings to the print dialog.
                                printManager.print(title, view.createPrintDocumentAdapter(title), null)
                            }
                        }
                    }
                    loadUrl(url)
                }
            }
        )
    }
}
