// Part of the stand-in for the lessons server, which can't be had here (see LessonsServer).
package com.evrivo.kruvasan.stubs

import com.evrivo.kruvasan.stubs.LessonsServer.Companion.json
import java.util.UUID
import org.json.JSONObject

/** auth_register, auth_login and profile_api on the server's users, and each user's avatar image. */
internal fun LessonsServer.authRoutes() {
    route("/api/auth_register.php") { call ->
        val form = call.json()
        val missing = listOf("username", "email", "password").firstOrNull { form.optString(it).isBlank() }
        val username = form.optString("username")
        val email = form.optString("email")
        when {
            missing != null -> json(400, "success" to false, "message" to "Boş alan: $missing")
            users.containsKey(username) -> json(409, "success" to false, "message" to "Bu kullanıcı adı alınmış")
            users.values.any { it.email.equals(email, ignoreCase = true) } -> json(409, "success" to false, "message" to "Bu e-posta kayıtlı")
            else -> {
                users[username] = LessonsServer.User(username, form.optString("name"), email, form.optString("phone"), form.optString("password"))
                json(200, "success" to true, "message" to "Kayıt tamamlandı, giriş yapabilirsiniz")
            }
        }
    }
    route("/api/auth_login.php") { call ->
        val form = call.json()
        val login = form.optString("login")
        val user = users[login] ?: users.values.firstOrNull { it.email.equals(login, ignoreCase = true) }
        when {
            login.isBlank() || form.optString("password").isBlank() -> json(400, "success" to false, "message" to "Boş alan bırakmayın")
            user == null -> json(404, "success" to false, "message" to "Kullanıcı bulunamadı")
            user.password != form.optString("password") -> json(401, "success" to false, "message" to "Şifre yanlış")
            else -> {
                val token = UUID.randomUUID().toString()
                tokens[token] = user.username
                json(200, "success" to true, "token" to token, "message" to "Hoş geldin ${user.name.ifBlank { user.username }}")
            }
        }
    }
    route("/api/profile_api.php") { call ->
        signedIn(call) { user ->
            json(200, JSONObject().put("success", true).put("user", JSONObject()
                .put("username", user.username)
                .put("name", user.name)
                .put("email", user.email)
                .put("phone", user.phone)
                .put("avatar", "https://${LessonsHost.HOST}/avatar.php?u=${user.username}")))
        }
    }
    route("/avatar.php") { call ->
        val user = users[call.query["u"]] ?: return@route json(404, "success" to false, "message" to "Kullanıcı bulunamadı")
        LessonsServer.Reply(200, "image/png", solidPng(0xFF000000.toInt() or (user.username.hashCode() and 0x7F7F7F)))
    }
}
