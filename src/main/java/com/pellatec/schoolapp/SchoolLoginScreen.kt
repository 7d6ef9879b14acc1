/*
 * Draws the login form without holding any state. The username, password, visibility flag, message
 * and loading flag all come from the caller, and every edit or tap goes back through a callback.
 * The fields show only the values passed in, so the caller must feed each change back for typing
 * to appear.
 */
package com.pellatec.schoolapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SchoolLoginScreen(
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordVisible: Boolean,
    onTogglePassword: () -> Unit,
    message: String,
    loading: Boolean,
    onLogin: () -> Unit
) {
    // Shared by both fields, so they keep white backgrounds whether focused or not.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no content description, accessibility services treat the logo as decorative.
        Image(painterResource(R.drawable.school_logo), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Tests find this field and the next one by their label texts, so renaming a label breaks
        // PortalTest.login.
        OutlinedTextField(
            value = username,
            onValueChange = onUsernameChange,
            label = { Text("Username") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        // The Show/Hide button only calls onTogglePassword; the masking switches once the caller
        // passes the new passwordVisible back in.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = onTogglePassword) { Text(if (passwordVisible) "Hide" else "Show") }
            },
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        // Disabled while loading, so a second tap cannot start a second login. Meanwhile a spinner
        // replaces the "Login" label, so a search for that text finds it only when not loading.
        Button(onClick = onLogin, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Login")
            }
        }
        // A blank message leaves no gap in the centred column.
        if (message.isNotBlank()) {
            Text(message, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
