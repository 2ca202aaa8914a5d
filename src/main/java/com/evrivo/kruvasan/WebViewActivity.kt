package com.evrivo.kruvasan

const val SITE_BASE = "https://lessons.example/mobilehome.php"
const val AUTH_LOGIN_URL = "https://lessons.example/api/auth_login.php"
const val AUTH_REGISTER_URL = "https://lessons.example/api/auth_register.php"
const val SETTINGS_URL = "https://lessons.example/settings.php"
/**
 * Same page as SETTINGS_URL. Only the #subscription fragment differs, and a fragment is never sent
 * to the server.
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
 * Path part of PROFILE_API_URL; when either one changes, change the other to match.
 */
const val PROFILE_API_PATH = "/api/profile_api.php"
/**
 * These two are bare paths with no scheme or host, unlike the full URLs above.
 */
const val INITIAL_PATH = "/login-register"
const val SUCCESS_PATH = "/dashboard"
