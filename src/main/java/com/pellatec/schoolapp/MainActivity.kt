/*
 * Signs a user in to the school portal and then switches between native screens and web pages
 * using Compose state held inside setContent. A login runs on a worker thread. It first calls
 * loginOnServer with a form POST. For dashboard roles it then calls loginApiToken to get a bearer
 * token. Results come back through runOnUiThread, and transferCookies copies the session cookies
 * into the WebView store before the role is set. The shared networkCookies store is installed as
 * the default CookieHandler in onCreate, so it collects cookies from these HttpURLConnection
 * calls. The native finance and school screens fetch data through requestFinanceApi using the
 * stored token, and logout revokes that token in the background.
 */
package com.pellatec.schoolapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.pellatec.schoolapp.ui.theme.SchoolManagementTheme
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Accepts cookies from any host. Once onCreate makes it the default CookieHandler, the login
     * responses store their cookies here, and transferCookies later reads them back out by URI.
     */
    private val networkCookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    /**
     * Outcome of the website login. Role and name keep their empty defaults on failure and are
     * filled only when the server reports success.
     */
    private data class LoginResult(
        val success: Boolean,
        val message: String,
        val role: String = "",
        val name: String = ""
    )

    /**
     * Blocking call, so onLogin runs it on a worker thread. A non-2xx reply that has a body is
     * still parsed as JSON. A body that is not JSON throws a JSONException, which onLogin's outer
     * catch turns into the on-screen message.
     */
    private fun loginOnServer(username: String, password: String): LoginResult {
        val conn = (URL("https://portal.school.example/api_login.php").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            // URLEncoder gives form encoding to match the Content-Type header. For example, the
            // username "a b&c" is sent as "a+b%26c", so it cannot break the field separator.
            val body = "name=" + URLEncoder.encode(username, "UTF-8") +
                "&password=" + URLEncoder.encode(password, "UTF-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // For error codes HttpURLConnection exposes the body only through errorStream. That
            // stream can be null when the server sent no body, hence the early failure result.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                ?: return LoginResult(false, "Server error HTTP $code.")
            val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // A missing success flag counts as failure. The message falls back to "Login failed."
            // when the server gives none.
            val success = json.optBoolean("success", false)
            val message = json.optString("message", "Login failed.")
            if (!success) return LoginResult(false, message)

            // Lowercasing with Locale.ROOT makes "Admin" match the lowercase role checks in
            // onCreate on every device locale. A missing user_name falls back to the name that was
            // typed.
            return LoginResult(
                success = true,
                message = message,
                role = json.optString("user_role", "").lowercase(Locale.ROOT),
                name = json.optString("user_name", username)
            )
        } finally {
            // Runs on the early returns and on exceptions as well, so each call releases its
            // connection.
            conn.disconnect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must be set before any login request runs. Otherwise the session cookies would not reach
        // networkCookies, and transferCookies would find nothing.
        CookieHandler.setDefault(networkCookies)

        setContent {
            SchoolManagementTheme {
                val appGradient = Brush.verticalGradient(
                    colors = listOf(Color(0xFF00C6FF), Color(0xFF0072FF))
                )

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Transparent
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(appGradient),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Plain remember keeps this state across recompositions only, so
                        // recreating the activity brings the user back to the login screen.
                        var userRole by remember { mutableStateOf<String?>(null) }
                        var userName by remember { mutableStateOf("") }
                        var activePageUrl by remember { mutableStateOf<String?>(null) }
                        var activePageTitle by remember { mutableStateOf("Details") }
                        // Holds the native screen that opened a web page or payment, so that
                        // screen's onBack can return to it instead of the dashboard.
                        var returnToNativeEndpoint by remember { mutableStateOf<String?>(null) }
                        var activeReceiptUrl by remember { mutableStateOf<String?>(null) }
                        var activePaymentRequest by remember { mutableStateOf<PortalPaymentRequest?>(null) }
                        var autoPrintReceipt by remember { mutableStateOf(false) }
                        var activeFinanceEndpoint by remember { mutableStateOf<String?>(null) }
                        var activeNativeEndpoint by remember { mutableStateOf<String?>(null) }
                        var apiToken by remember { mutableStateOf("") }
                        var financeApiMessage by remember { mutableStateOf("") }

                        var username by remember { mutableStateOf("") }
                        var password by remember { mutableStateOf("") }
                        var passwordVisible by remember { mutableStateOf(false) }
                        var message by remember { mutableStateOf("") }
                        var loading by remember { mutableStateOf(false) }

                        when {
                            // Branch order sets priority: payment, receipt, finance, native
                            // screen, web page, native dashboard roles, other roles, then login. A
                            // screen shows only while every earlier state is null, so opening a
                            // lower screen means clearing the higher ones first.
                            activePaymentRequest != null -> {
                                // onBack restores the native screen saved by onOpenPayment and
                                // clears the saved value.
                                NativePaymentScreen(
                                    request = activePaymentRequest!!,
                                    onBack = {
                                        activePaymentRequest = null
                                        activeNativeEndpoint = returnToNativeEndpoint
                                        returnToNativeEndpoint = null
                                    })
                            }

                            // Ranks above finance, so setting activeReceiptUrl from onPrint covers
                            // the finance screen while activeFinanceEndpoint stays set. Back
                            // clears only the receipt, which shows the finance screen again.
                            activeReceiptUrl != null -> {
                                WebPageScreen(
                                    url = activeReceiptUrl!!,
                                    title = "Fee Receipt",
                                    autoPrintPdf = true,
                                    onBack = { activeReceiptUrl = null }
                                )
                            }

                            activeFinanceEndpoint != null -> {
                                // onPrint picks the receipt script by type. For example, receipt
                                // id 17 and period p1 give print_bus_receipt.php?id=17&db=p1 for
                                // "bus", and print_receipt.php?id=17&db=p1 for any other type
                                // except "admission". That case uses print_receipt1.php with
                                // history=0 and ignores the period.
                                FinanceNativeScreen(
                                    endpointFile = activeFinanceEndpoint!!,
                                    studentName = userName,
                                    apiMessage = financeApiMessage,
                                    onBack = { activeFinanceEndpoint = null },
                                    onPrint = { receiptId, period, type ->
                                        activeReceiptUrl = when (type) {
                                            "admission" -> "https://portal.school.example/" +
                                                "print_receipt1.php?id=" + receiptId + "&history=0"
                                            "bus" -> "https://portal.school.example/" +
                                                "print_bus_receipt.php?id=" + receiptId + "&db=" + period
                                            else -> "https://portal.school.example/" +
                                                "print_receipt.php?id=" + receiptId + "&db=" + period
                                        }
                                    },
                                    loadFinanceEndpoint = { method, endpoint, requestBody, callback ->
                                        if (apiToken.isBlank()) {
                                            // With no token, no request is made. The callback gets
                                            // the warning stored at login, or a default text when
                                            // there is none.
                                            callback(
                                                null,
                                                financeApiMessage.ifBlank {
                                                    "Website login succeeded, but the Finance API is unavailable."
                                                })
                                        } else {
                                            // requestFinanceApi blocks, so it runs on a new
                                            // thread. The callback is always posted to the UI
                                            // thread, with either a response or an error message
                                            // and never both.
                                            Thread {
                                                try {
                                                    val response = requestFinanceApi(
                                                        apiToken, method, endpoint, requestBody)
                                                    runOnUiThread { callback(response, null) }
                                                } catch (error: Exception) {
                                                    runOnUiThread {
                                                        callback(
                                                            null,
                                                            error.message ?: "Unable to connect to the finance API.")
                                                    }
                                                }
                                            }.start()
                                        }
                                    })
                            }

                            activeNativeEndpoint != null -> {
                                // activeNativeEndpoint outranks activePageUrl and
                                // activePaymentRequest in the when above. For that reason
                                // onOpenWeb and onOpenPayment save it into returnToNativeEndpoint
                                // and then clear it, or the new screen would never appear.
                                // autoPrintReceipt is set only for the two online receipt scripts.
                                NativeSchoolScreen(
                                    endpointFile = activeNativeEndpoint!!,
                                    studentName = userName,
                                    apiMessage = financeApiMessage,
                                    onBack = { activeNativeEndpoint = null },
                                    loadSchoolEndpoint = { method, endpoint, requestBody, callback ->
                                        if (apiToken.isBlank()) {
                                            // Same token rule as the finance loader, only with a
                                            // different default message when no warning was
                                            // stored.
                                            callback(
                                                null,
                                                financeApiMessage.ifBlank {
                                                    "The secure School API is unavailable. Sign in again or contact the administrator."
                                                })
                                        } else {
                                            // Runs requestFinanceApi the same way as the finance
                                            // loader does, so results from either screen arrive on
                                            // the UI thread.
                                            Thread {
                                                try {
                                                    val response = requestFinanceApi(
                                                        apiToken, method, endpoint, requestBody)
                                                    runOnUiThread { callback(response, null) }
                                                } catch (error: Exception) {
                                                    runOnUiThread {
                                                        callback(
                                                            null,
                                                            error.message
                                                                ?: "Unable to connect to the School API.")
                                                    }
                                                }
                                            }.start()
                                        }
                                    },
                                    onOpenWeb = { url, title ->
                                        returnToNativeEndpoint = activeNativeEndpoint
                                        activeNativeEndpoint = null
                                        activePageTitle = title
                                        activePageUrl = url
                                        autoPrintReceipt = url.contains("print_fee_receipt_online.php") ||
                                            url.contains("print_bus_fee_receipt_online.php")
                                    },
                                    onOpenPayment = { request ->
                                        returnToNativeEndpoint = activeNativeEndpoint
                                        activeNativeEndpoint = null
                                        activePaymentRequest = request
                                    })
                            }

                            // autoPrintPdf is worked out again from the URL itself.
                            // autoPrintTrigger is the flag from onOpenWeb, so the same receipt
                            // page opened from the dashboard gets autoPrintPdf but a false
                            // trigger. On back, a page opened from the dashboard restores a null
                            // endpoint and falls through to the dashboard.
                            activePageUrl != null -> {
                                WebPageScreen(
                                    url = activePageUrl!!,
                                    title = activePageTitle,
                                    autoPrintPdf = activePageUrl!!.contains("print_fee_receipt_online.php") ||
                                        activePageUrl!!.contains("print_bus_fee_receipt_online.php"),
                                    autoPrintTrigger = autoPrintReceipt,
                                    onBack = {
                                        activePageUrl = null
                                        autoPrintReceipt = false
                                        activeNativeEndpoint = returnToNativeEndpoint
                                        returnToNativeEndpoint = null
                                    })
                            }

                            // These four roles get the native dashboard, and only "admin" sees the
                            // fee-dues management entry.
                            userRole == "admin" || userRole == "user" ||
                                userRole == "student" || userRole == "parent" -> {
                                // onOpenPortal routes by file name. "marks_entry.php" opens
                                // NativeSchoolScreen, "fee.php" opens FinanceNativeScreen, and an
                                // unlisted name such as "notice.php" opens WebPageScreen at the
                                // portal base URL plus that name.
                                AdminDashboardScreen(
                                    userName = userName,
                                    apiMessage = financeApiMessage,
                                    showManageFeeDues = userRole == "admin",
                                    onOpenPortal = { endpoint ->
                                        if (endpoint in setOf(
                                                "class_wise_data.php",
                                                "fee_structure_display.php",
                                                "marks_entry.php",
                                                "attendence_entry.php",
                                                "bus_dues_monthly.php",
                                                "roll_number_edit.php",
                                                "student_fee_portal.php",
                                                "student_bus_fee_portal.php"
                                            )) {
                                            activeNativeEndpoint = endpoint
                                        } else if (endpoint in setOf(
                                                "fee_duess.php",
                                                "fee1.php",
                                                "fee.php",
                                                "bus_fee.php"
                                            )) {
                                            activeFinanceEndpoint = endpoint
                                        } else {
                                            // activePageTitle is not reset here, so the page shows
                                            // "Details" or whatever title onOpenWeb last set.
                                            activePageUrl = "https://portal.school.example/" + endpoint
                                        }
                                    },
                                    onLogout = {
                                        val tokenToRevoke = apiToken
                                        if (tokenToRevoke.isNotEmpty()) {
                                            // The token is copied to a local before the state is
                                            // cleared, so the thread revokes the session being
                                            // ended. The state is cleared at once without waiting
                                            // for the request, and a revoke failure appears later
                                            // as the message on the login screen.
                                            Thread {
                                                try {
                                                    revokeApiToken(tokenToRevoke)
                                                } catch (error: Exception) {
                                                    runOnUiThread {
                                                        message = error.message
                                                            ?: "Could not revoke the API session."
                                                    }
                                                }
                                            }.start()
                                        }
                                        apiToken = ""
                                        financeApiMessage = ""
                                        userRole = null
                                        userName = ""
                                        username = ""
                                        password = ""
                                    }
                                )
                            }

                            // Reached by any other non-null role, including an empty one. For
                            // example, "teacher" loads teacher_dashboard.php and "staff" loads
                            // user_dashboard.php. Back clears only the role and name, so the typed
                            // username and password remain in the login form.
                            userRole != null -> {
                                WebPageScreen(
                                    url = "https://portal.school.example/" + when (userRole) {
                                        "teacher" -> "teacher_dashboard.php"
                                        "student" -> "student_dashboard.php"
                                        "parent" -> "parent_dashboard.php"
                                        else -> "user_dashboard.php"
                                    },
                                    onBack = {
                                        userRole = null
                                        userName = ""
                                    }
                                )
                            }

                            else -> {
                                // Editing either field clears the last message, so stale errors
                                // disappear while the user types.
                                SchoolLoginScreen(
                                    username = username,
                                    onUsernameChange = { username = it; message = "" },
                                    password = password,
                                    onPasswordChange = { password = it; message = "" },
                                    passwordVisible = passwordVisible,
                                    onTogglePassword = { passwordVisible = !passwordVisible },
                                    message = message,
                                    loading = loading,
                                    onLogin = {
                                        if (username.isBlank() || password.isBlank()) {
                                            // isBlank also rejects input made only of whitespace.
                                            message = "Please enter username and password."
                                        } else {
                                            loading = true
                                            message = ""
                                            // Both values are captured before the thread starts,
                                            // so edits made during the request do not change what
                                            // is sent. The username is trimmed, and the password
                                            // is sent exactly as typed.
                                            val enteredName = username.trim()
                                            val enteredPassword = password
                                            Thread {
                                                try {
                                                    val result = loginOnServer(enteredName, enteredPassword)
                                                    var accessToken = ""
                                                    var apiWarning = ""
                                                    // A token login runs only after a successful website
                                                    // login with a dashboard role. Its failure does not
                                                    // fail the sign-in. It becomes a warning shown on
                                                    // the dashboard and returned by the loaders when no
                                                    // token exists.
                                                    if (result.success &&
                                                        result.role in setOf("admin", "user", "student", "parent")) {
                                                        try {
                                                            accessToken = loginApiToken(enteredName, enteredPassword)
                                                        } catch (error: Exception) {
                                                            apiWarning =
                                                                "Website login succeeded, but Finance API is unavailable: " +
                                                                (error.message ?: "HTTP request failed.")
                                                        }
                                                    }
                                                    // Compose state is changed only on the UI thread,
                                                    // and loading is reset before either outcome is
                                                    // applied.
                                                    runOnUiThread {
                                                        loading = false
                                                        if (result.success) {
                                                            // The role is set only after the cookies reach the
                                                            // WebView store. That way any web screen opened from
                                                            // the result already carries the portal session.
                                                            transferCookies {
                                                                userRole = result.role
                                                                userName = result.name
                                                                apiToken = accessToken
                                                                financeApiMessage = apiWarning
                                                            }
                                                        } else {
                                                            message = result.message
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // Network errors and malformed JSON from
                                                    // loginOnServer end up here. Exceptions from
                                                    // loginApiToken do not, because the inner catch
                                                    // already handled them.
                                                    runOnUiThread {
                                                        loading = false
                                                        message = e.message ?: "Server connection failed."
                                                    }
                                                }
                                            }.start()
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Copies the session cookies from the login request into the WebView cookie store.
    private fun transferCookies(onComplete: () -> Unit) {
        val baseUri = URI("https://portal.school.example/")
        // Returns only the cookies that the store matches for the portal URI.
        val cookies = networkCookies.cookieStore.get(baseUri)
        if (cookies.isEmpty()) {
            onComplete()
            return
        }
        val manager = android.webkit.CookieManager.getInstance()
        // setCookie finishes asynchronously, so this counter counts the callbacks. With three
        // cookies, the third callback brings it to zero, and flush and onComplete run once, after
        // every cookie is set.
        var remaining = cookies.size
        cookies.forEach { cookie ->
            val encoded = "${cookie.name}=${cookie.value}; Path=/; Secure"
            manager.setCookie("https://portal.school.example/", encoded) {
                remaining--
                if (remaining == 0) {
                    // Writes the cookies to persistent storage before the WebView screens use
                    // them.
                    manager.flush()
                    onComplete()
                }
            }
        }
    }

    /**
     * Blocking call made from the login worker thread. It returns data.access_token from a JSON
     * login. Every failure is thrown as an exception, whose message onLogin puts into the API
     * warning.
     */
    private fun loginApiToken(username: String, password: String): String {
        val conn = (URL("https://portal.school.example/api/v1/auth/login.php").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A missing body stream on either path becomes an exception that carries the HTTP
            // code.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw IllegalStateException("API login failed (HTTP $code).")

            // For errors, the server's error.message wins, then a hint for 404, then a generic
            // text. For example, a 401 with {"error":{"message":"Bad credentials"}} shows "Bad
            // credentials", while a non-JSON 404 shows the not-found hint.
            if (code !in 200..299) {
                val serverMessage = try {
                    JSONObject(text).optJSONObject("error")?.optString("message")
                } catch (e: JSONException) {
                    null
                }
                throw IllegalStateException(
                    serverMessage?.takeIf { it.isNotBlank() }
                        ?: if (code == 404) {
                            "Finance API login endpoint not found. Upload the api/v1 PHP files to the website, then try again."
                        } else {
                            "Finance API login failed (HTTP $code)."
                        })
            }

            val response = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw IllegalStateException("Finance API returned invalid JSON (HTTP $code).")
            }
            val data = response.optJSONObject("data")
                ?: throw IllegalStateException("The API returned an invalid login response.")
            // optString returns an empty string when the field is missing, and takeIf turns that
            // into the exception.
            return data.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("The API response did not contain an access token.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Used by the finance screen, the school screen and the logout call. The endpoint is added
     * after api/v1/, as in "auth/logout.php", and the HTTP method is passed through unchanged.
     */
    private fun requestFinanceApi(
        token: String,
        method: String,
        endpoint: String,
        requestBody: JSONObject?
    ): JSONObject {
        val conn = (URL("https://portal.school.example/api/v1/$endpoint").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }

        try {
            // A body is written only when one is given, and doOutput is set before the output
            // stream is opened. A GET with a null body writes nothing.
            if (requestBody != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.outputStream.use { it.write(requestBody.toString().toByteArray(Charsets.UTF_8)) }
            }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A null stream and a body that is not JSON both end in the same generic error
            // carrying the HTTP code.
            val response = try {
                stream?.bufferedReader(Charsets.UTF_8)?.use { JSONObject(it.readText()) }
            } catch (e: JSONException) {
                null
            } ?: throw IllegalStateException("Finance API request failed (HTTP $code).")

            // A non-2xx reply uses the server's error.message when it is present and non-blank.
            if (code !in 200..299) {
                throw IllegalStateException(
                    response.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Finance API request failed (HTTP $code).")
            }
            // Even a 2xx reply fails unless it has a data object, so callers always get data or an
            // exception.
            return response.optJSONObject("data")
                ?: throw IllegalStateException("The API returned an invalid response (HTTP $code).")
        } finally {
            // Runs after success, after a thrown error and after a failed parse alike.
            conn.disconnect()
        }
    }

    // The logout endpoint answers like the finance endpoints, so the same call revokes the token.
    private fun revokeApiToken(token: String) {
        requestFinanceApi(token, "POST", "auth/logout.php", null)
    }
}
