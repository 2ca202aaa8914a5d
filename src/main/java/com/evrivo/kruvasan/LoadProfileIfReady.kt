package com.evrivo.kruvasan

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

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
    // Skips the request while no token is present or profileLoading is already true, so repeated
    // calls don't start duplicate profile loads.
    if (accessToken.value.isNotBlank() && !profileLoading.value) {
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
