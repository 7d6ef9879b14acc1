/*
 * Shows a due's title and amount. Once the user taps Pay now, the summary is replaced by a WebView
 * that posts the due's form fields to its URL as a URL-encoded body. formEncode is shared:
 * ApiSheetScreen also uses it to build its query strings.
 */
package com.pellatec.schoolapp

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLEncoder

/** A due that the portal's payment page takes: the form [fields] are posted to [url]. */
data class PortalPaymentRequest(
    val title: String,
    val amount: String,
    val url: String,
    val fields: Map<String, String>
)

/**
 * Each key and value is percent-encoded as UTF-8, and the key=value pairs are joined with "&" in
 * the map's iteration order. For {"a b":"1&2"} the result is "a+b=1%262"; an empty map gives an
 * empty string.
 */
fun formEncode(fields: Map<String, String>): String = fields.entries.joinToString("&") {
    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
}

@Composable
fun NativePaymentScreen(request: PortalPaymentRequest, onBack: () -> Unit) {
    // Stays true for as long as this screen is composed; the only way back to the summary is to
    // leave through onBack.
    var paying by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize()) {
        ScreenTopBar(title = "Payment", onBack = onBack)
        if (paying) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        webViewClient = WebViewClient()
                        // The factory runs once, when the view is created, so the POST is sent
                        // once per WebView and recompositions do not post again.
                        postUrl(request.url, formEncode(request.fields).toByteArray(Charsets.UTF_8))
                    }
                }
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(text = request.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(text = "Amount: ${request.amount}", fontSize = 18.sp)
                Button(onClick = { paying = true }) { Text("Pay now") }
            }
        }
    }
}
