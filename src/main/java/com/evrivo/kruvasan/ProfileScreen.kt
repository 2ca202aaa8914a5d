/*
 * Builds the sign-in and register forms and the profile view. postAuthForm posts the form fields
 * as JSON on the IO dispatcher and reports success with the server message. After a successful
 * sign-in it also stores the returned token. ProfileScreen reads access_token from activity.prefs.
 * Without a token, and unless showProfile is set, it shows AuthForms. When a sign-in succeeds,
 * AuthForms reads the token back into the shared state, and that switches the screen to the
 * profile. Profile fields live on the activity and are handed to loadProfileIfReady each time the
 * token changes.
 */
package com.evrivo.kruvasan

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts a sign-in or register form. A sign-in that succeeds stores the returned token as
 * access_token and marks the user as signed in once; a refusal gives the server's message.
 */
internal suspend fun postAuthForm(context: Context, url: String, fields: Map<String, String>): Pair<Boolean, String> =
    withContext(Dispatchers.IO) {
        // Any exception from the request or from JSON handling becomes (false, message), with a
        // fixed fallback text when the exception has no message.
        runCatching {
            val json = requestJson(context, url, JSONObject(fields))
            val token = json.optString("token")
            // A missing success flag counts as failure. A sign-in also needs a non-blank token, so
            // {"success":true,"token":""} fails, while a registration needs only the flag.
            val success = json.optBoolean("success", false) && (url != AUTH_LOGIN_URL || token.isNotBlank())
            // Only the sign-in URL writes the session. apply() updates the in-memory preferences
            // at once and writes to disk in the background.
            if (success && url == AUTH_LOGIN_URL) {
                context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE).edit()
                    .putString("access_token", token)
                    .putBoolean("has_authenticated_once", true)
                    .apply()
            }
            // A missing message becomes an empty string, which the form then shows as no status.
            success to json.optString("message", "")
        }.getOrElse { false to (it.message ?: "Istek basarisiz") }
    }

/** The profile of the signed-in user, or the sign-in and register forms while there is no token. */
@Composable
internal fun ProfileScreen(activity: WebViewActivity) {
    // The token is read once, on first composition. Later changes reach it only through the
    // AuthForms callback.
    val accessToken = remember { mutableStateOf(activity.prefs.getString("access_token", "").orEmpty()) }
    // Returns early with the forms. With showProfile set, the profile is shown even without a
    // token.
    if (accessToken.value.isBlank() && !activity.showProfile.value) {
        AuthForms(activity, accessToken)
        return
    }
    // Keyed on the token, so the profile load runs again after a sign-in changes it.
    LaunchedEffect(accessToken.value) {
        loadProfileIfReady(
            accessToken, activity.profileLoading, activity.profileStatus, activity, activity.prefs,
            activity.profileUsername, activity.profileName, activity.profileEmail, activity.profilePhone, activity.profileAvatar,
        )
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null cache file is passed for the avatar, unlike blog images, which get a file under
        // cacheDir.
        rememberRemoteBitmap(activity.profileAvatar.value, null)?.let {
            Image(it.asImageBitmap(), contentDescription = "Profil fotoğrafı", modifier = Modifier.size(96.dp))
        }
        Text(activity.profileUsername.value, style = MaterialTheme.typography.headlineSmall)
        Text("Ad: ${activity.profileName.value}")
        Text("E-posta: ${activity.profileEmail.value}")
        Text("Telefon: ${activity.profilePhone.value}")
        if (activity.profileLoading.value) Text("Yükleniyor…")
        if (activity.profileStatus.value.isNotBlank()) {
            Text(activity.profileStatus.value, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun AuthForms(activity: WebViewActivity, accessToken: MutableState<String>) {
    val registering = remember { mutableStateOf(false) }
    // One map serves both forms. "password" is shared, so typed text carries across a form switch,
    // and keys from the other form stay in the map without being sent.
    val fields = remember { mutableStateMapOf<String, String>() }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val form = if (registering.value) {
        listOf("username" to "Kullanıcı adı", "name" to "Ad Soyad", "email" to "E-posta", "phone" to "Telefon", "password" to "Şifre")
    } else {
        listOf("login" to "Kullanıcı adı veya e-posta", "password" to "Şifre")
    }
    val action = if (registering.value) "Kayıt ol" else "Giriş yap"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        form.forEach { (key, label) ->
            OutlinedTextField(
                value = fields[key].orEmpty(),
                onValueChange = { fields[key] = it },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = if (key == "password") PasswordVisualTransformation() else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // busy keeps the button disabled until the request returns.
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                val url = if (registering.value) AUTH_REGISTER_URL else AUTH_LOGIN_URL
                // Only the current form's keys are sent, each value trimmed, the password
                // included. Sign-in sends just "login" and "password".
                val result = postAuthForm(activity, url, form.associate { (key, _) -> key to fields[key].orEmpty().trim() })
                status.value = result.second
                busy.value = false
                // A successful registration switches to sign-in and clears the fields. A
                // successful sign-in reads the stored token back, which shows the profile. A
                // failure keeps the fields and shows the message.
                if (result.first && registering.value) {
                    registering.value = false
                    fields.clear()
                } else if (result.first) {
                    accessToken.value = activity.prefs.getString("access_token", "").orEmpty()
                }
            }
        }) { Text(action) }
        // Switching forms clears the status but keeps typed values.
        TextButton(onClick = {
            registering.value = !registering.value
            status.value = ""
        }) { Text(if (registering.value) "Hesabın var mı? Giriş yap" else "Hesabın yok mu? Kayıt ol") }
        // The status shows both success and failure messages, in the default text color.
        if (status.value.isNotBlank()) Text(status.value)
    }
}
