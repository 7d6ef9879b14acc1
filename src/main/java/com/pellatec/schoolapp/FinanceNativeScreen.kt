/*
 * Turns a server-supplied JSON sheet into an editable list screen and wires it to finance
 * endpoints. FinanceNativeScreen only picks a receipt type from the endpoint file, prefixes the
 * path with "finance/" and adds a Print button to rows that carry a receipt; ApiSheetScreen does
 * the rest. ApiSheetScreen loads the sheet with a GET when first shown and lets the user edit the
 * filters the sheet declares, then reload. When the sheet names an input column, it posts the
 * typed values with the filters and redraws from the answer. Every load goes through the caller's
 * ApiLoader, whose callback receives either a JSON object or an error text.
 */
package com.pellatec.schoolapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The callback's first argument is the parsed response, or null on failure, in which case the
 * second carries the message to show. ApiSheetScreen treats a null object as an error whatever the
 * second argument is.
 */
typealias ApiLoader = (method: String, endpoint: String, body: JSONObject?, callback: (JSONObject?, String?) -> Unit) -> Unit

@Composable
fun FinanceNativeScreen(
    endpointFile: String,
    studentName: String,
    apiMessage: String,
    onBack: () -> Unit,
    onPrint: (receiptId: String, period: String, type: String) -> Unit,
    loadFinanceEndpoint: ApiLoader
) {
    // Only two files are mapped; every other endpoint, fee.php included, prints as a plain fee
    // receipt.
    val receiptType = when (endpointFile) {
        "fee1.php" -> "admission"
        "bus_fee.php" -> "bus"
        else -> "fee"
    }
    ApiSheetScreen(
        endpoint = "finance/$endpointFile",
        studentName = studentName,
        apiMessage = apiMessage,
        onBack = onBack,
        load = loadFinanceEndpoint
    ) { sheet, row ->
        val receipt = row.optString("receipt")
        // optString returns "" for a missing key, so rows without a receipt get no Print button.
        // The period passed along is read from the whole sheet, not from the row.
        if (receipt.isNotEmpty()) {
            TextButton(onClick = { onPrint(receipt, sheet.optString("period"), receiptType) }) { Text("Print") }
        }
    }
}

/** One portal sheet, shared by the finance and school screens; [rowActions] adds a row's buttons. */
@Composable
fun ApiSheetScreen(
    endpoint: String,
    studentName: String,
    apiMessage: String,
    onBack: () -> Unit,
    load: ApiLoader,
    rowActions: @Composable (sheet: JSONObject, row: JSONObject) -> Unit
) {
    // The last sheet received. It is kept when a later request fails, so the old rows stay on
    // screen beside the error.
    var sheet by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    // True from the start of a request until its callback runs. It disables Load and Save, so a
    // second request cannot start while one is running.
    var loading by remember { mutableStateOf(false) }
    // Filter values keyed by name. They go into the query string of every request, and the
    // server's "filters" object fills or overwrites them but never removes a key.
    val filters = remember { mutableStateMapOf<String, String>() }
    // Typed inputs keyed by row id. They are cleared whenever a new sheet arrives, so after a
    // successful save the fields start empty again.
    val values = remember { mutableStateMapOf<String, String>() }

    // Callback for every request. On failure the old sheet and inputs stay and only the error text
    // changes; a null or empty failure text clears the error line.
    fun show(data: JSONObject?, failure: String?) {
        loading = false
        if (data == null) {
            error = failure.orEmpty()
            return
        }
        sheet = data
        error = ""
        values.clear()
        // Merging rather than replacing means a filter the user typed stays in place when the
        // response leaves it out.
        data.optJSONObject("filters")?.let { given -> given.keys().forEach { filters[it] = given.optString(it) } }
    }

    fun request(method: String, requestBody: JSONObject?) {
        loading = true
        // Example: filters {class=5, section=A B} give "class=5&section=A+B", so the GET goes to
        // "finance/fee.php?class=5&section=A+B". With no filters the bare endpoint is used.
        val query = formEncode(filters)
        load(method, if (query.isEmpty()) endpoint else "$endpoint?$query", requestBody, ::show)
    }

    // Keyed on endpoint, so the first GET runs when the screen enters composition and runs again
    // only if the endpoint changes, not on every recomposition.
    LaunchedEffect(endpoint) { request("GET", null) }
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize()) {
        ScreenTopBar(title = sheet?.optString("title").orEmpty(), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF4F6FA))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = studentName, fontWeight = FontWeight.SemiBold)
            // Up to three lines in a fixed order: the caller's message, the last request error,
            // then the sheet's own message. Blank ones are left out.
            listOf(apiMessage to 0xFFE65100, error to 0xFFC62828, sheet?.optString("message").orEmpty() to 0xFF2E7D32)
                .filter { it.first.isNotBlank() }
                .forEach { (text, color) -> Text(text = text, color = Color(color)) }
            // Until the first sheet arrives nothing below the messages is drawn, so a failed first
            // load shows no filters, rows or Save button.
            val current = sheet ?: return@Column
            // Fields are sorted by name, so they keep the same order whatever order the keys
            // arrived in. The label capitalises only the first letter, e.g. "class" becomes
            // "Class".
            filters.keys.sorted().forEach { name ->
                OutlinedTextField(
                    value = filters[name].orEmpty(),
                    onValueChange = { filters[name] = it },
                    label = { Text(name.replaceFirstChar { it.uppercase() }) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (filters.isNotEmpty()) {
                Button(onClick = { request("GET", null) }, enabled = !loading) { Text("Load") }
            }
            // A non-empty "column" turns the sheet into an entry form: each row gets an input
            // labelled with it, and a Save button appears below the rows.
            val column = current.optString("column")
            val rows = current.optJSONArray("rows")
            // A missing "rows" array counts as zero rows, so the !! below is reached only when
            // rows is non-null.
            for (index in 0 until (rows?.length() ?: 0)) {
                val row = rows!!.getJSONObject(index)
                val id = row.optString("id")
                // Ties each card's composition to its row id, so when a reload reorders the rows
                // the cards move with their ids.
                key(id) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = row.optString("label"), fontWeight = FontWeight.SemiBold)
                                row.optString("detail").takeIf { it.isNotBlank() }?.let { Text(text = it) }
                                row.optString("value").takeIf { it.isNotBlank() }?.let {
                                    // PortalTest's valueOf and save look up rows by these "value:"
                                    // and "input:" tags, using the row id.
                                    Text(text = it, modifier = Modifier.testTag("value:$id"))
                                }
                            }
                            if (column.isNotEmpty()) {
                                OutlinedTextField(
                                    value = values[id].orEmpty(),
                                    onValueChange = { values[id] = it },
                                    label = { Text(column) },
                                    singleLine = true,
                                    modifier = Modifier.width(110.dp).testTag("input:$id")
                                )
                            }
                            // Buttons supplied by the wrapping screen, placed after the row's text
                            // and input.
                            rowActions(current, row)
                        }
                    }
                }
            }
            if (column.isNotEmpty()) {
                // Example: filters {class=5} and inputs {S1="1", S2=""} send
                // {"filters":{"class":"5"},"values":{"S1":"1"}} to the same query-string URL.
                // Blank inputs are dropped, so untouched rows send nothing.
                Button(
                    onClick = {
                        request(
                            "POST",
                            JSONObject()
                                .put("filters", JSONObject(filters.toMap()))
                                .put("values", JSONObject(values.filterValues { it.isNotBlank() })))
                    },
                    enabled = !loading
                ) { Text("Save") }
            }
        }
    }
}
