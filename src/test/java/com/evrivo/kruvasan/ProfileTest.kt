/*
 * Robolectric tests for the profile screen against the LessonsServerRule stub. No sign-in runs
 * before each test, so each one starts signed out. The tests cover registering and then signing
 * in, profile results handed over by the page through the WebView's "AndroidBridge" interface, and
 * the server's refusals of a wrong password, a taken username and a missing session token.
 */
package com.evrivo.kruvasan

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.evrivo.kruvasan.stubs.LessonsServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0)
    val lessons = LessonsServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<WebViewActivity>()

    /**
     * Finds each field by its label text and types into it.
     */
    private fun fill(vararg fields: Pair<String, String>) =
        fields.forEach { (label, text) -> compose.onNodeWithText(label).performTextInput(text) }

    @Test
    fun aNewUserRegistersSignsInAndSeesTheirProfile() {
        compose.tap("Profil")
        compose.tap("Hesabın yok mu? Kayıt ol")
        fill("Kullanıcı adı" to "ayse", "Ad Soyad" to "Ayşe Yılmaz", "E-posta" to "ayse@example.com",
            "Telefon" to "555 0101", "Şifre" to "gizli")
        compose.tap("Kayıt ol")
        compose.waitForText("Kayıt tamamlandı, giriş yapabilirsiniz")

        fill("Kullanıcı adı veya e-posta" to "ayse@example.com", "Şifre" to "gizli")
        compose.tap("Giriş yap")
        compose.waitForText("E-posta: ayse@example.com")
        compose.onNodeWithText("Ad: Ayşe Yılmaz").assertExists()
        compose.onNodeWithText("Telefon: 555 0101").assertExists()
        // The flag is expected to be set in prefs after the first successful sign-in.
        assertTrue(compose.activity.prefs.getBoolean("has_authenticated_once", false))
        // The photo node is waited for, as it shows later than the text fields.
        compose.waitFor { compose.onAllNodesWithContentDescription("Profil fotoğrafı").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aProfileThatThePageHandsOverShowsOnTheProfileScreen() {
        // Gets the object registered on the WebView as "AndroidBridge" through Robolectric's
        // shadow and calls it the way the page would.
        val bridge = shadowOf(compose.activity.webViewInstance.value).getJavascriptInterface("AndroidBridge") as WebViewBridge
        bridge.onProfileApiResult("profile", """{"success":true,"user":{"username":"mehmet","email":"m@example.com"}}""")
        compose.waitForText("E-posta: m@example.com")
        compose.onNodeWithText("mehmet").assertExists()
        // A body that is not JSON shows as the status "profile: " followed by the raw text.
        bridge.onProfileApiResult("profile", "<html>502</html>")
        compose.waitForText("profile: <html>502</html>")
    }

    @Test
    fun theServerRefusesAWrongPasswordATakenNameAndAMissingToken() {
        signIn(lessons.server, compose.activity)
        // commit removes the stored token at once, before the screen opens.
        compose.activity.prefs.edit().remove("access_token").commit()
        compose.tap("Profil")
        fill("Kullanıcı adı veya e-posta" to "ayse", "Şifre" to "yanlis")
        compose.tap("Giriş yap")
        compose.waitForText("Şifre yanlış")
        // A refused sign-in stores no token.
        assertEquals("", compose.activity.prefs.getString("access_token", ""))

        compose.tap("Hesabın yok mu? Kayıt ol")
        fill("Kullanıcı adı" to "ayse", "E-posta" to "baska@example.com", "Şifre" to "gizli")
        compose.tap("Kayıt ol")
        compose.waitForText("Bu kullanıcı adı alınmış")

        val activity = compose.activity
        // The load is started on the UI thread with a fresh state holding an empty string, and the
        // expected status is "Oturum anahtarı eksik".
        compose.runOnUiThread {
            activity.loadProfileFromApi(activity.profileLoading, activity.profileStatus, activity, activity.prefs,
                mutableStateOf(""), activity.profileUsername, activity.profileName, activity.profileEmail,
                activity.profilePhone, activity.profileAvatar)
        }
        compose.waitFor { !activity.profileLoading.value }
        assertEquals("Oturum anahtarı eksik", activity.profileStatus.value)
    }
}
