/*
 * Shows a school endpoint's sheet through ApiSheetScreen under the "school/" path and adds up to
 * two buttons per row. A row with a "url" gets Receipt, which opens that relative path on the
 * portal in a page titled "Fee Receipt". A row with a "pay" object gets Pay, which builds a
 * PortalPaymentRequest with the row's label as its title.
 */
package com.pellatec.schoolapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun NativeSchoolScreen(
    endpointFile: String,
    studentName: String,
    apiMessage: String,
    onBack: () -> Unit,
    loadSchoolEndpoint: ApiLoader,
    onOpenWeb: (url: String, title: String) -> Unit,
    onOpenPayment: (PortalPaymentRequest) -> Unit
) {
    ApiSheetScreen(
        endpoint = "school/$endpointFile",
        studentName = studentName,
        apiMessage = apiMessage,
        onBack = onBack,
        load = loadSchoolEndpoint
    ) { _, row ->
        val url = row.optString("url")
        if (url.isNotEmpty()) {
            TextButton(onClick = { onOpenWeb("https://portal.school.example/$url", "Fee Receipt") }) { Text("Receipt") }
        }
        row.optJSONObject("pay")?.let { pay ->
            TextButton(onClick = {
                val fields = pay.optJSONObject("fields")
                onOpenPayment(
                    PortalPaymentRequest(
                        title = row.optString("label"),
                        amount = pay.optString("amount"),
                        url = "https://portal.school.example/" + pay.optString("url"),
                        fields = fields?.keys()?.asSequence()?.associateWith { fields.optString(it) }.orEmpty()
                    ))
            }) { Text("Pay") }
        }
    }
}
