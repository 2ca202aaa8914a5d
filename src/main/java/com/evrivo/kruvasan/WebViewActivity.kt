/*
 * Shows the site's pages in a WebView and swaps in native Compose screens for some URLs, with a
 * scrollable bottom bar to move between them. Compose state fields on the activity hold the
 * current URL, load progress, error flag and theme. They are handed by reference to the page
 * client, the JavaScript bridge and the native screens, which also receive the activity itself.
 * Top-level helpers send JSON requests that carry the stored bearer token and the WebView's
 * cookies, read JSON arrays, and keep the current URL in step with what the WebView reports. The
 * activity parses replies into small data classes, caches blog and audio data in app storage, and
 * loads dictionary, verb and game-word lists from bundled assets.
 */
package com.evrivo.kruvasan

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrivo.kruvasan.ui.theme.KruvasanTheme
import java.io.File
import java.io.IOException
import java.text.Collator
import java.util.Locale
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * nativeScreenOf and the bottom bar compare page URLs with these exact strings after dropping any
 * query or fragment, so changing a value changes which page maps to a native screen or a selected
 * tab.
 */
const val SITE_BASE = "https://lessons.example/mobilehome.php"
const val AUTH_LOGIN_URL = "https://lessons.example/api/auth_login.php"
const val AUTH_REGISTER_URL = "https://lessons.example/api/auth_register.php"
const val SETTINGS_URL = "https://lessons.example/settings.php"
/**
 * Differs from SETTINGS_URL only by its fragment, which the URL comparisons in this file strip
 * before matching.
 */
const val SUBSCRIPTION_URL = "$SETTINGS_URL#subscription"
const val HOME_URL = "https://lessons.example/home.php"
const val LESSONS_URL = "https://lessons.example/stories.php"
const val DICTIONARY_URL = "https://lessons.example/dictionary.php"
const val BLOG_URL = "https://lessons.example/blog.php"
const val FAVORITES_URL = "https://lessons.example/favorites.php"
const val PROFILE_URL = "https://lessons.example/profile.php"
const val NOTES_URL = "https://lessons.example/app-notes"
const val AI_CHAT_URL = "https://lessons.example/ai-chat"
const val AI_CHAT_API_URL = "https://lessons.example/api/ai_chat.php"
const val STORY_FAVORITES_URL = "https://lessons.example/get-story-favorites.php"
const val STORY_FAVORITE_UPDATE_URL = "https://lessons.example/add-story-favorite.php"
const val FAVORITES_API_URL = "https://lessons.example/api/favorites.php"
const val STORIES_API_URL = "https://lessons.example/api/stories.php"
const val GAMES_URL = "https://lessons.example/games.php"
const val GAME_SCORE_URL = "https://lessons.example/game-score.php"
const val TENSES_URL = "https://lessons.example/tenses.php"
const val VERBS_URL = "https://lessons.example/fiiler.php"
const val NOTES_API_URL = "https://lessons.example/api/notes.php"
const val SEARCH_URL = "https://lessons.example/arama.php"
const val PROFILE_API_URL = "https://lessons.example/api/profile_api.php"
/**
 * These three are paths, not URLs: siteUrl puts INITIAL_PATH after the base address up to its last
 * slash, and isAuthenticatedUrl matches SUCCESS_PATH against a parsed path.
 */
const val PROFILE_API_PATH = "/api/profile_api.php"
const val INITIAL_PATH = "/login-register"
const val SUCCESS_PATH = "/dashboard"

/** A path of the site, such as INITIAL_PATH, as a full URL on SITE_BASE's host. */
internal fun siteUrl(path: String): String = SITE_BASE.substringBeforeLast('/') + path

/**
 * One JSON request in the style of the note actions: the stored token and the WebView's cookies go
 * along, a body makes it a POST, and an error status reads the error body. Throws when the reply is
 * not a JSON object.
 */
internal fun requestJson(
    context: Context,
    url: String,
    body: JSONObject? = null,
    token: String = context.getSharedPreferences("kruvasan_session", Context.MODE_PRIVATE)
        .getString("access_token", "")
        .orEmpty()
): JSONObject {
    // The method is GET unless a body is given. The Authorization header is added only for a
    // non-blank token, and the WebView's cookies for the same URL are copied so the request shares
    // the page's session.
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = if (body == null) "GET" else "POST"
        // When either 10 s timeout runs out, this function ends with an exception.
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Accept", "application/json")
        if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
            ?.let { setRequestProperty("Cookie", it) }
    }
    // The body is written only after every header is set, because HttpURLConnection rejects new
    // request properties once the output stream has opened the connection.
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    // inputStream throws on an error status, so the fallback reads errorStream to get the server's
    // JSON message. When neither stream gives text, the text is empty and JSONObject throws.
    val text = runCatching { conn.inputStream.bufferedReader().use { it.readText() } }
        .getOrElse { conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty() }
    return JSONObject(text)
}

/**
 * A missing array gives an empty list, and blank entries are dropped, so ["a", "", " ", "b"] gives
 * [a, b].
 */
internal fun JSONArray?.toStringList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/** The entries of the array that are objects, in order. */
internal fun JSONArray?.toObjectList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Takes a URL that the WebView reports as the current one. Only web pages count, so the offline
 * asset page keeps the URL that failed; a move to another page clears a stale error, and a page
 * that only a signed-in user reaches marks the user as signed in once.
 */
internal fun updateCurrentUrlFromWebView(
    activity: WebViewActivity,
    prefs: SharedPreferences,
    currentUrl: MutableState<String>,
    loadError: MutableState<Boolean>,
    url: String?
) {
    // The check is a prefix test, so both http and https pass. A null, file or data URL leaves all
    // three states as they were.
    if (url == null || !url.startsWith("http")) return
    // The comparison must come before the assignment; loading the same URL again leaves loadError
    // as it is.
    if (url != currentUrl.value) loadError.value = false
    currentUrl.value = url
    if (activity.isAuthenticatedUrl(url)) {
        // onCreate reads this flag on the next start to choose between the sign-in page and the
        // home page.
        prefs.edit().putBoolean("has_authenticated_once", true).apply()
    }
}

/** A stored "light" or "dark" preference is written into the page, which then reports it back. */
internal fun applyPreferredThemeToWebView(
    webViewInstance: MutableState<WebView?>,
    preferredTheme: MutableState<String>,
    view: WebView?
) {
    val theme = preferredTheme.value
    // Only these two words pass, so the value put into the script is always one of them. "system"
    // leaves the page's own choice alone.
    if (theme != "light" && theme != "dark") return
    // The view passed by a WebView callback wins over the stored instance; with neither, nothing
    // happens.
    val webView = view ?: webViewInstance.value ?: return
    // Storage errors are caught inside the script, so the data-theme attribute is still set. The
    // null callback discards the result.
    webView.evaluateJavascript(
        "(function(){try{localStorage.setItem('theme','$theme');}catch(e){}" +
            "document.documentElement.setAttribute('data-theme','$theme');})();",
        null
    )
}

/** The bottom bar hides once the page is scrolled down past the bar's height. */
internal fun updateBottomBarVisibilityForScroll(bottomBarHidden: MutableState<Boolean>, webView: WebView) {
    // scrollY is in pixels and 56 is in dp, so the threshold is scaled by density. At density 2.75
    // the bar hides past 154 px.
    bottomBarHidden.value = webView.scrollY > 56 * webView.resources.displayMetrics.density
}

/** The launcher activity: the site in a WebView, with the native screens beside it. */
class WebViewActivity : ComponentActivity() {
    /**
     * A note lists integer category ids and a category lists integer note ids, so the two refer to
     * each other only by id.
     */
    data class EvrivoNote(
        val id: Int,
        val type: String,
        val title: String,
        val content: String,
        val updatedAt: String,
        val categories: List<Int>
    )

    data class EvrivoNoteCategory(val id: Int, val name: String, val noteIds: List<Int>)

    /**
     * Both lists default to empty, so EvrivoNotesData() stands for no notes.
     */
    data class EvrivoNotesData(
        val notes: List<EvrivoNote> = emptyList(),
        val categories: List<EvrivoNoteCategory> = emptyList()
    )

    /** audio: the story's audio URLs by speaker, tried in order. */
    data class EvrivoStory(val id: String, val title: String, val text: String, val audio: Map<String, List<String>>)

    /**
     * A verb carries its tenses, and each tense holds its forms and example sentences as plain
     * strings in the order they are read from verbs.json.
     */
    data class EvrivoVerb(val id: String, val fr: String, val tr: String, val tenses: List<EvrivoTense>)

    data class EvrivoTense(val id: String, val name: String, val forms: List<String>, val examples: List<String>)

    data class EvrivoGameWord(val id: Int, val fr: String, val tr: String, val icon: String)

    data class EvrivoDictionaryItem(val fr: String, val tr: String)

    /**
     * imageUrl is filled from the reply's "image" key by parseArticles.
     */
    data class EvrivoArticle(val id: String, val title: String, val date: String, val imageUrl: String, val url: String)

    data class EvrivoAiMessage(val role: String, val text: String)

    /**
     * remaining and limit default to 0, and fetchAiChat returns exactly these defaults when a
     * request fails.
     */
    data class EvrivoAiChatData(
        val messages: List<EvrivoAiMessage> = emptyList(),
        val remaining: Int = 0,
        val limit: Int = 0
    )

    /**
     * Lazy because getSharedPreferences needs the activity's context, which is not ready at
     * construction. The file name matches the one requestJson reads the default token from.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("kruvasan_session", MODE_PRIVATE) }
    /**
     * These are plain MutableState fields, not remembered in composition. They live as long as the
     * activity and are shared by reference, so a write from the client, the bridge or a screen
     * recomposes Shell.
     */
    internal val currentUrl = mutableStateOf("")
    /**
     * Load percentage from 0 to 100; Shell shows the bar only for values from 1 to 99.
     */
    internal val progress = mutableStateOf(0)
    internal val loadError = mutableStateOf(false)
    internal val bottomBarHidden = mutableStateOf(false)
    /**
     * Epoch milliseconds of the last open() call; 0 means none yet.
     */
    internal val lastManualClickTime = mutableStateOf(0L)
    internal val keepNativeHomeDuringNavigation = mutableStateOf(false)
    /**
     * Null until SiteWebView first builds the WebView.
     */
    internal val webViewInstance = mutableStateOf<WebView?>(null)
    /**
     * Read from prefs in onCreate; applyPreferredThemeToWebView acts only when it is "light" or
     * "dark".
     */
    internal val preferredTheme = mutableStateOf("system")
    /**
     * Drives KruvasanTheme's darkTheme. It starts from the stored preference and is also handed to
     * the bridge.
     */
    internal val isSiteDarkTheme = mutableStateOf(false)
    internal val profileUsername = mutableStateOf("")
    internal val profileName = mutableStateOf("")
    internal val profileEmail = mutableStateOf("")
    internal val profilePhone = mutableStateOf("")
    internal val profileAvatar = mutableStateOf("")
    internal val profileStatus = mutableStateOf("")
    /**
     * While true, Shell shows the profile screen whatever currentUrl holds; open() clears it.
     */
    internal val showProfile = mutableStateOf(false)
    internal val profileLoading = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme state is set before setContent so the first frame already uses the stored choice.
        // "system" starts as light here.
        preferredTheme.value = prefs.getString("preferred_theme", "system") ?: "system"
        isSiteDarkTheme.value = preferredTheme.value == "dark"
        // A new user starts on the sign-in page; one who has signed in once goes to the home page.
        currentUrl.value = if (prefs.getBoolean("has_authenticated_once", false)) SITE_BASE else siteUrl(INITIAL_PATH)
        // Shell reads the state fields, so any change to them recomposes the screen.
        setContent {
            KruvasanTheme(darkTheme = isSiteDarkTheme.value) {
                Shell()
            }
        }
    }

    /** The native screen that stands for a URL, or null when the WebView shows it. */
    private fun nativeScreenOf(url: String): (@Composable () -> Unit)? = when (url.substringBefore('#').substringBefore('?')) {
        // Query and fragment are dropped first, so a link with ?id= or #top still opens the native
        // screen. SITE_BASE and all other pages fall through to null.
        PROFILE_URL -> { { ProfileScreen(this) } }
        NOTES_URL -> { { NotesScreen(this) } }
        LESSONS_URL -> { { StoriesScreen(this) } }
        VERBS_URL -> { { VerbsScreen(this) } }
        DICTIONARY_URL -> { { DictionaryScreen(this) } }
        AI_CHAT_URL -> { { AiChatScreen(this) } }
        BLOG_URL -> { { BlogScreen(this) } }
        GAMES_URL -> { { GamesScreen(this) } }
        else -> null
    }

    @Composable
    private fun Shell() {
        // A profile that the page hands over through the bridge shows on the profile screen.
        val nativeScreen = if (showProfile.value) nativeScreenOf(PROFILE_URL) else nativeScreenOf(currentUrl.value)
        // Keyed on whether the WebView is showing. It runs on the first composition and again each
        // time the view switches between WebView and native screen, not on every URL change.
        LaunchedEffect(nativeScreen == null) {
            stopWebViewLoading(nativeScreen == null, webViewInstance, progress, loadError, bottomBarHidden)
        }
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
            // Values 0 and 100 hide the bar, so it shows only while a page is partly loaded.
            if (nativeScreen == null && progress.value in 1..99) {
                LinearProgressIndicator(progress = { progress.value / 100f }, modifier = Modifier.fillMaxWidth())
            }
            Box(Modifier.weight(1f)) {
                // Leaving a native screen brings AndroidView back into composition, and its
                // factory then builds a new WebView that loads currentUrl.
                if (nativeScreen == null) SiteWebView() else nativeScreen()
            }
            if (!bottomBarHidden.value) BottomBar()
        }
    }

    @Composable
    private fun SiteWebView() {
        // There is no update block, so later changes to currentUrl reach the page only through
        // open() or the WebView's own navigation.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            SwipeRefreshLayout(ctx).also { swipe ->
                val webView = ScrollAwareWebView(ctx, bottomBarHidden)
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                // The client and the bridge receive the same state objects that the shell reads,
                // which is how page events change the native UI.
                webView.webViewClient = WebViewPageClient(
                    swipe, SUCCESS_PATH, this, prefs, progress, webViewInstance, preferredTheme,
                    lastManualClickTime, currentUrl, loadError, keepNativeHomeDuringNavigation, bottomBarHidden, ctx
                )
                webView.webChromeClient = ProgressChromeClient(progress)
                // Page scripts reach this object under the name AndroidBridge.
                webView.addJavascriptInterface(
                    WebViewBridge(
                        this, lastManualClickTime, prefs, currentUrl, loadError, preferredTheme, isSiteDarkTheme,
                        profileUsername, profileName, profileEmail, profilePhone, profileAvatar, profileStatus,
                        showProfile, profileLoading
                    ),
                    "AndroidBridge"
                )
                swipe.addView(webView)
                swipe.setOnRefreshListener { webView.reload() }
                // Stored before loadUrl, so callbacks from the first load already find the
                // instance.
                webViewInstance.value = webView
                // The value of currentUrl at creation decides the first page: sign-in, home, or
                // the page last opened.
                webView.loadUrl(currentUrl.value)
            }
        })
    }

    /**
     * A tab is bold when currentUrl, without its query or fragment, equals the tab's URL exactly.
     */
    private val bottomBarItems = listOf(
        "Ana Sayfa" to SITE_BASE,
        "Hikayeler" to LESSONS_URL,
        "Fiiller" to VERBS_URL,
        "Sözlük" to DICTIONARY_URL,
        "Notlar" to NOTES_URL,
        "AI Sohbet" to AI_CHAT_URL,
        "Blog" to BLOG_URL,
        "Oyunlar" to GAMES_URL,
        "Profil" to PROFILE_URL,
    )

    @Composable
    private fun BottomBar() {
        Surface(tonalElevation = 3.dp) {
            // The row scrolls sideways, so all nine items stay reachable on any screen width.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                bottomBarItems.forEach { (label, url) ->
                    val selected = currentUrl.value.substringBefore('#').substringBefore('?') == url
                    TextButton(onClick = { open(url) }) {
                        Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }

    /** Opens a page or native screen by hand; for 1200 ms the page's own URL reports don't overwrite it. */
    internal fun open(url: String) {
        // The time is recorded so that the page client and bridge, which hold the same state, can
        // tell a manual move from the page's own URL reports.
        lastManualClickTime.value = System.currentTimeMillis()
        // Clears a profile shown through the bridge; otherwise Shell would keep the profile screen
        // over the chosen page.
        showProfile.value = false
        currentUrl.value = url
        // A native target only changes state and leaves the WebView where it was. With no WebView
        // yet, nothing loads here, and SiteWebView loads currentUrl when it builds one.
        if (nativeScreenOf(url) == null) webViewInstance.value?.loadUrl(url)
    }

    /** Pages that only a signed-in user reaches on the site. */
    fun isAuthenticatedUrl(url: String): Boolean {
        // The host must equal SITE_BASE's host, and the path must be SUCCESS_PATH, the home page's
        // path or the profile page's path. Uri.path leaves out query and fragment, so the home
        // page with ?x=1 still counts.
        val uri = Uri.parse(url)
        return uri.host == Uri.parse(SITE_BASE).host &&
            uri.path.orEmpty() in setOf(SUCCESS_PATH, Uri.parse(SITE_BASE).path, Uri.parse(PROFILE_URL).path)
    }

    /**
     * Checks only whether the active network reports itself as connected; a missing service or no
     * active network gives false.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(ctx: Context): Boolean =
        ctx.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    /** A short one-line excerpt for a status line. */
    fun debugSnippet(text: String): String {
        // Every whitespace run, newlines included, becomes one space. A 130-character line gives
        // its first 120 characters plus an ellipsis.
        val line = text.replace(Regex("\\s+"), " ").trim()
        return if (line.length > 120) line.take(120) + "…" else line
    }

    /**
     * A missing array gives an empty list, and an entry that is not numeric reads as 0 through
     * optInt.
     */
    fun toIntList(array: JSONArray?): List<Int> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optInt(it) }

    /**
     * Non-object entries are skipped, and stories with a blank id are dropped after mapping. Each
     * speaker key maps to its non-blank URLs, and a missing audio object gives an empty map.
     */
    fun parseStoryArray(items: JSONArray): List<EvrivoStory> = items.toObjectList().map { item ->
        val audio = item.optJSONObject("audio")
        EvrivoStory(
            id = item.optString("id"),
            title = item.optString("title"),
            text = item.optString("text"),
            audio = audio?.keys()?.asSequence()?.associateWith { audio.optJSONArray(it).toStringList() }.orEmpty()
        )
    }.filter { it.id.isNotBlank() }

    /**
     * Each message's text comes from the "content" key; missing counts read as 0.
     */
    fun parseAiChatData(json: JSONObject): EvrivoAiChatData {
        return EvrivoAiChatData(
            messages = json.optJSONArray("messages").toObjectList().map { EvrivoAiMessage(it.optString("role"), it.optString("content")) },
            remaining = json.optInt("remaining"),
            limit = json.optInt("limit")
        )
    }

    /** The chat history; a failed request gives empty data. */
    suspend fun fetchAiChat(context: Context): EvrivoAiChatData = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so it can be called from the main thread. Any network or JSON
        // failure gives empty data with remaining and limit at 0.
        runCatching { parseAiChatData(requestJson(context, AI_CHAT_API_URL)) }.getOrElse { EvrivoAiChatData() }
    }

    /** Fetches the articles and keeps the reply for the blog screen to show first; throws on failure. */
    fun fetchAndCacheBlogData(context: Context): List<EvrivoArticle> {
        // success must be true; a missing key counts as failure. The reply's message, or a fixed
        // text, becomes the IOException message.
        val json = requestJson(context, "$BLOG_URL?format=json")
        if (!json.optBoolean("success", false)) throw IOException(json.optString("message", "Blog alinamadi"))
        // The cache is written only after the success check, so a failed reply leaves the last
        // good copy in place. It stores the whole reply, not just the articles.
        File(context.filesDir, "blog_cache.json").writeText(json.toString())
        return parseArticles(json)
    }

    /** The articles that fetchAndCacheBlogData saved last; none before the first fetch. */
    fun cachedBlogData(context: Context): List<EvrivoArticle> =
        runCatching { parseArticles(JSONObject(File(context.filesDir, "blog_cache.json").readText())) }.getOrElse { emptyList() }

    /**
     * A missing "articles" key gives an empty list, and missing fields become empty strings.
     */
    private fun parseArticles(json: JSONObject): List<EvrivoArticle> = json.optJSONArray("articles").toObjectList().map {
        EvrivoArticle(it.optString("id"), it.optString("title"), it.optString("date"), it.optString("image"), it.optString("url"))
    }

    /** The ids of the favourite verbs; a failed request gives none. */
    suspend fun fetchFavoriteIds(context: Context): List<String> = withContext(Dispatchers.IO) {
        // Ids are read from the "ids" array as strings with blank entries dropped.
        runCatching { requestJson(context, FAVORITES_API_URL).optJSONArray("ids").toStringList() }.getOrElse { emptyList() }
    }

    /**
     * Posts an action of "delete" with the note id. It returns the server's success flag and
     * message, or false with the exception message (or a fixed text when that message is null).
     */
    suspend fun deleteNote(context: Context, id: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            val json = requestJson(context, NOTES_API_URL, JSONObject().put("action", "delete").put("id", id))
            json.optBoolean("success", false) to json.optString("message", "")
        }.getOrElse { false to (it.message ?: "Not silinemedi") }
    }

    /**
     * Any failure, including a reply without success, gives false.
     */
    suspend fun saveNativeGameScore(context: Context, game: String, score: Int): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            requestJson(context, GAME_SCORE_URL, JSONObject().put("game", game).put("score", score)).optBoolean("success", false)
        }.getOrDefault(false)
    }

    /**
     * Plays at volume 80 of 100 on the music stream for 300 ms: "finish" gets the acknowledge tone
     * and any other name gets the beep. Errors, such as no audio being available, are swallowed.
     */
    fun playNativeGameSound(name: String) {
        runCatching {
            ToneGenerator(AudioManager.STREAM_MUSIC, 80)
                .startTone(if (name == "finish") ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP, 300)
        }
    }

    /**
     * The player is released with any release error ignored, and all four playback states are
     * reset, so the UI shows stopped at 0 whatever state the player was in.
     */
    fun releasePlayer(
        mediaPlayer: MutableState<MediaPlayer?>,
        isPlaying: MutableState<Boolean>,
        isPreparing: MutableState<Boolean>,
        position: MutableState<Int>,
        duration: MutableState<Int>
    ) {
        mediaPlayer.value?.let { runCatching { it.release() } }
        mediaPlayer.value = null
        isPlaying.value = false
        isPreparing.value = false
        position.value = 0
        duration.value = 0
    }

    fun releaseVerbAudio(
        player: MutableState<MediaPlayer?>,
        activeSpeaker: MutableState<String?>,
        preparingSpeaker: MutableState<String?>
    ) {
        player.value?.let { runCatching { it.release() } }
        player.value = null
        activeSpeaker.value = null
        preparingSpeaker.value = null
    }

    /**
     * Example audio has the same three-state shape as verb audio, so it reuses that release logic.
     */
    fun releaseExampleAudio(
        player: MutableState<MediaPlayer?>,
        activeKey: MutableState<String?>,
        preparingKey: MutableState<String?>
    ) = releaseVerbAudio(player, activeKey, preparingKey)

    /** Loads the signed-in user's profile from PROFILE_API_URL into the profile fields. */
    fun loadProfileFromApi(
        profileLoading: MutableState<Boolean>,
        profileStatus: MutableState<String>,
        activity: WebViewActivity,
        prefs: SharedPreferences,
        accessToken: MutableState<String>,
        username: MutableState<String>,
        name: MutableState<String>,
        email: MutableState<String>,
        phone: MutableState<String>,
        avatar: MutableState<String>
    ) {
        // Set on the calling thread before the coroutine starts, and cleared at the end of the
        // coroutine whichever way the request went.
        profileLoading.value = true
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Uses the token from accessToken instead of requestJson's default read from
                // prefs.
                runCatching { requestJson(activity, PROFILE_API_URL, token = accessToken.value) }
            }
            // When fillProfile returns false, the status shows the server's message, or a fixed
            // text when that message is blank.
            result.onSuccess { json ->
                if (fillProfile(json, prefs, username, name, email, phone, avatar)) {
                    profileStatus.value = ""
                } else {
                    profileStatus.value = json.optString("message").ifBlank { "Profil alinamadi" }
                }
            }.onFailure {
                // Network or JSON errors show a trimmed, one-line form of the exception message.
                profileStatus.value = "Profil alinamadi: ${activity.debugSnippet(it.message.orEmpty())}"
            }
            profileLoading.value = false
        }
    }

    /** A local file with the audio at url, downloaded once; throws when it can't be had. */
    fun cachedAudioSource(context: Context, url: String): String {
        // The name joins the URL's hash in hex with its last path segment, so same-named files
        // from different folders stay apart. mkdirs does nothing when the folder already exists.
        val file = File(File(context.cacheDir, "audio").apply { mkdirs() }, Integer.toHexString(url.hashCode()) + "_" + url.substringAfterLast('/'))
        // A non-empty file counts as cached; a missing file has length 0 and is downloaded.
        if (file.length() > 0L) return file.absolutePath
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            // A non-2xx reply throws with its status code and leaves any cached file untouched.
            if (conn.responseCode !in 200..299) throw IOException("Ses alinamadi (${conn.responseCode}): $url")
            // The download goes to a .part file and is renamed only when it is non-empty, so an
            // interrupted copy never sits under the final name that the cache check trusts.
            val part = File(file.path + ".part")
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (part.length() == 0L || !part.renameTo(file)) throw IOException("Ses bos: $url")
        } finally {
            // Runs whether the download succeeded or threw.
            conn.disconnect()
        }
        return file.absolutePath
    }

    private fun assetObjects(name: String): List<JSONObject> {
        // Reads the whole asset. getJSONObject throws when an entry is not an object, unlike
        // toObjectList, which skips such entries.
        val items = JSONArray(assets.open(name).bufferedReader().use { it.readText() })
        return (0 until items.length()).map { items.getJSONObject(it) }
    }

    /** The dictionary that ships in assets/dictionary.json, sorted by the French term. */
    val bundledDictionaryData: List<EvrivoDictionaryItem> by lazy {
        // Sorted by a comparator built on a French Collator, so ordering follows French rules
        // rather than raw char codes. Being lazy, the asset is read and sorted once, on first use.
        assetObjects("dictionary.json").map { EvrivoDictionaryItem(it.optString("fr"), it.optString("tr")) }
            .sortedWith(DictionaryItemFrenchComparator(Collator.getInstance(Locale.FRENCH)))
    }

    /** The verbs that ship in assets/verbs.json, with their tenses. */
    val bundledVerbs: List<EvrivoVerb> by lazy {
        assetObjects("verbs.json").map { verb ->
            val tenses = verb.optJSONArray("tenses") ?: JSONArray()
            EvrivoVerb(verb.optString("id"), verb.optString("fr"), verb.optString("tr"), (0 until tenses.length()).map {
                val tense = tenses.getJSONObject(it)
                EvrivoTense(
                    tense.optString("id"), tense.optString("name"),
                    tense.optJSONArray("forms").toStringList(), tense.optJSONArray("examples").toStringList()
                )
            })
        }
    }

    /** The words of the games that ship in assets/game_words.json; icon is a character that shows the word. */
    val bundledGameWords: List<EvrivoGameWord> by lazy {
        assetObjects("game_words.json").map { EvrivoGameWord(it.optInt("id"), it.optString("fr"), it.optString("tr"), it.optString("icon")) }
    }

    /**
     * Each part is URL-encoded, so an id with spaces or slashes stays one path segment. Verb
     * "aller" with speaker "f" gives /audio/verbs/aller_f.wav on the site's host.
     */
    fun verbAudioUrl(verbId: String, speaker: String): String =
        siteUrl("/audio/verbs/${Uri.encode(verbId)}_${Uri.encode(speaker)}.wav")

    /**
     * Example 2 of tense "present" of "aller" by speaker "f" gives
     * /audio/examples/aller_present_2_f.wav.
     */
    fun exampleAudioUrl(verbId: String, tenseId: String, exampleIndex: Int, speaker: String): String =
        siteUrl("/audio/examples/${Uri.encode(verbId)}_${Uri.encode(tenseId)}_${exampleIndex}_${Uri.encode(speaker)}.wav")
}
