/*
 * Starts a profile load only when it is allowed and applies the reply. loadProfileIfReady hands
 * the Compose states to activity.loadProfileFromApi. handleProfileApiResult ends the loading
 * state, parses the reply and passes it to fillProfile, which copies the user fields into the same
 * states. It then sets the status text and shows the profile, or writes an error status prefixed
 * by kind.
 */
package com.evrivo.kruvasan

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun loadProfileIfReady(
    accessToken: MutableState<String>,
    profileLoading: MutableState<Boolean>,
    profileStatus: MutableState<String>,
    activity: WebViewActivity,
    prefs: SharedPreferences,
    profileUsername: MutableState<String>,
    profileName: MutableState<String>,
    profileEmail: MutableState<String>,
    profilePhone: MutableState<String>,
    profileAvatar: MutableState<String>,
) {
    // A blank or whitespace-only token skips the call. So does a load already marked in flight, so
    // two requests are not started together.
    if (accessToken.value.isNotBlank() && !profileLoading.value) {
        // Named arguments sit between positional ones here. Kotlin allows this only while activity
        // and prefs stay in their own third and fourth positions, so keep that order if the
        // signature changes.
        activity.loadProfileFromApi(
            profileLoading,
            profileStatus,
            activity = activity,
            prefs = prefs,
            accessToken,
            profileUsername,
            profileName,
            profileEmail,
            profilePhone,
            profileAvatar,
        )
    }
}

/**
 * Fills the profile fields from a successful reply ({"success": true, "user": {...}}); a profile
 * that loads proves the user has signed in. Returns false, leaving the fields, on any other reply.
 */
internal fun fillProfile(
    json: JSONObject,
    prefs: SharedPreferences,
    username: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    avatar: MutableState<String>,
): Boolean {
    val user = json.optJSONObject("user")
    // A missing success key counts as false, and a user value that is not an object also fails.
    if (!json.optBoolean("success", false) || user == null) return false
    // optString gives an empty string for an absent key, so a missing field blanks the earlier
    // value instead of keeping it.
    username.value = user.optString("username")
    name.value = user.optString("name")
    email.value = user.optString("email")
    phone.value = user.optString("phone")
    avatar.value = user.optString("avatar")
    // apply() saves in the background and does not block the caller.
    prefs.edit().putBoolean("has_authenticated_once", true).apply()
    return true
}

/** A profile reply that the page's script hands over through AndroidBridge fills the profile screen. */
internal fun handleProfileApiResult(
    activity: WebViewActivity,
    prefs: SharedPreferences,
    username: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    avatar: MutableState<String>,
    status: MutableState<String>,
    showProfile: MutableState<Boolean>,
    profileLoading: MutableState<Boolean>,
    kind: String,
    response: String,
) {
    // This is cleared before parsing, so a malformed or failed reply still ends the loading state
    // and lets loadProfileIfReady start again.
    profileLoading.value = false
    // Text that is not JSON becomes null here instead of throwing.
    val json = runCatching { JSONObject(response) }.getOrNull()
    if (json != null && fillProfile(json, prefs, username, name, email, phone, avatar)) {
        status.value = json.optString("message")
        showProfile.value = true
    } else {
        // For example, kind "Profile" and {"success":false,"message":"Expired"} give "Profile:
        // Expired". A blank message or a non-JSON body falls back to debugSnippet of the raw
        // response.
        status.value = "$kind: " + (json?.optString("message")?.takeIf { it.isNotBlank() } ?: activity.debugSnippet(response))
    }
}
