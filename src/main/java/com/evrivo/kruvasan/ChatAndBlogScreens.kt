/*
 * Builds the Compose screens for the AI chat and the blog, plus the clickable card drawn for each
 * blog article. Each screen keeps its own remembered MutableState holders and passes them to
 * helper functions, which run once when the screen enters composition and fill them in. The UI
 * only reads those holders and redraws when they change. Chat sends run in a coroutine scope
 * remembered by the screen, and the send button stays disabled while a send is in flight. The blog
 * starts from the cached article list and then refreshes over it.
 */
package com.evrivo.kruvasan

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.evrivo.kruvasan.WebViewActivity.EvrivoAiMessage
import com.evrivo.kruvasan.WebViewActivity.EvrivoArticle
import java.io.File
import kotlinx.coroutines.launch

/** The AI chat: the history, the messages left of the limit, and a message box. */
@Composable
internal fun AiChatScreen(activity: WebViewActivity) {
    // Click handlers are not suspend functions, so sends are launched here; coroutines in this
    // scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf(emptyList<EvrivoAiMessage>()) }
    // Both counters start at 0, so the header reads "0 / 0" until the refresh helper, which
    // receives them, writes real values.
    val remaining = remember { mutableStateOf(0) }
    val limit = remember { mutableStateOf(0) }
    // Starts true so the loading line shows from the very first frame, before the refresh
    // coroutine has run at all.
    val loading = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    // Keyed on Unit, so the refresh runs once per entry into composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { nativeAiChatRefreshLaunch(scope, loading, activity, activity, messages, remaining, limit) }
    // Restarts whenever the messages list is replaced by an unequal one, so every new reply or
    // sent message scrolls the history to its end.
    LaunchedEffect(messages.value) { scrollChatToEnd(scrollState) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kalan mesaj: ${remaining.value} / ${limit.value}", style = MaterialTheme.typography.titleSmall)
        if (loading.value) Text("Yükleniyor…")
        // weight(1f) gives the history the height left after the header, status and input row,
        // which keeps the input row at the bottom; the column scrolls on scrollState, the state
        // the effect above moves.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only role "user" is labelled as the user; any other role, unknown ones included, is
            // shown with the AI prefix.
            messages.value.forEach { Text((if (it.role == "user") "Sen: " else "AI: ") + it.text) }
        }
        if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), label = { Text("Mesajın") })
            // A box holding only spaces keeps the button disabled. The handler trims the text,
            // clears the box and the old error, and sets sending before launching. The helper
            // receives sending, so the button stays off until that state changes again.
            Button(enabled = !sending.value && input.value.isNotBlank(), onClick = {
                val text = input.value.trim()
                input.value = ""
                status.value = ""
                sending.value = true
                scope.launch { sendNativeAiChatMessage(activity, activity, text, messages, remaining, limit, status, sending) }
            }) { Text("Gönder") }
        }
    }
}

/** The blog: the articles saved last, then the ones refreshBlog fetches; an article opens on the site. */
@Composable
internal fun BlogScreen(activity: WebViewActivity) {
    // remember evaluates the cache read only on first composition, so cached articles show at once
    // and are not re-read on recomposition.
    val articles = remember { mutableStateOf(activity.cachedBlogData(activity)) }
    val blogRefreshing = remember { mutableStateOf(false) }
    val blogStatus = remember { mutableStateOf("") }
    // The refresh runs once per entry and gets the same articles holder that the cached list
    // seeded.
    LaunchedEffect(Unit) { refreshBlog(blogRefreshing, activity, activity, articles, blogStatus) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (blogRefreshing.value) Text("Yenileniyor…")
        if (blogStatus.value.isNotBlank()) Text(blogStatus.value, style = MaterialTheme.typography.bodySmall)
        // Articles are drawn in list order, one card each.
        articles.value.forEach { article -> ArticleCard(activity, article) }
    }
}

@Composable
private fun ArticleCard(activity: WebViewActivity, article: EvrivoArticle) {
    // The whole card is the tap target and opens the article URL through the activity.
    Card(Modifier.fillMaxWidth().clickable { activity.open(article.url) }) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The image cache file is named by article id inside the app cache directory, so each
            // id maps to one file. The Image is only added when a bitmap comes back; otherwise the
            // row holds just the title and date.
            rememberRemoteBitmap(article.imageUrl, File(activity.cacheDir, "blog_${article.id}.img"))?.let {
                Image(it.asImageBitmap(), contentDescription = "Blog görseli", modifier = Modifier.size(64.dp))
            }
            Column {
                Text(article.title, style = MaterialTheme.typography.titleMedium)
                Text(article.date, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
