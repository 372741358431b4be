/*
 * Talks to a model service and a separate sign-in service over HttpURLConnection, keeping the
 * signed-in session as one JSON object held in memory in `tokens` and mirrored to `SecureTokens`.
 * Sign-in is `startLogin` followed by repeated `pollLogin` calls until one saves a session.
 * Authorized calls take their bearer token from `accessToken`, which refreshes an expired session
 * under `tokenMutex`; after a 401 they refresh at most once and retry. `download` streams a model
 * file to disk while hashing it, and deletes the file unless both the SHA-256 and the size match.
 */
package dev.calvatix.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ApiClient(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val secure = SecureTokens(context)
    /**
     * Guards every read-and-refresh of `tokens`; `refreshLocked` expects the caller to already
     * hold this lock, since `Mutex` is not reentrant.
     */
    private val tokenMutex = Mutex()

    var baseUrl: String
        get() = prefs.getString("base_url", "https://models.service.example")!!
        set(value) {
            val clean = value.trim().trimEnd('/')
            val uri = URI(clean)
            // Credentials, a query or a fragment are rejected because request paths are
            // concatenated onto this string.
            val valid = (uri.scheme == "https" || uri.scheme == "http") &&
                !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
            require(valid) { "请输入有效的服务地址，例如 https://models.example.com" }
            // Plain http is allowed only for loopback, the emulator host and private-range IPv4
            // addresses (10.x, 172.16–31.x, 192.168.x), never for a domain name.
            val localDiagnostics = uri.host == "localhost" || uri.host == "10.0.2.2" ||
                uri.host == "127.0.0.1" ||
                uri.host.matches(Regex("192\\.168(\\.\\d{1,3}){2}")) ||
                uri.host.matches(Regex("10(\\.\\d{1,3}){3}")) ||
                uri.host.matches(Regex("172\\.(1[6-9]|2[0-9]|3[01])(\\.\\d{1,3}){2}"))
            require(uri.scheme == "https" || localDiagnostics) { "公网服务必须使用 HTTPS" }
            // A session belongs to the previous service, so switching to a different address signs
            // the user out; saving the same address keeps the session.
            if (clean != baseUrl) {
                tokens = null
                secure.clear()
            }
            prefs.edit().putString("base_url", clean).apply()
        }

    // The sign-in service; its address is a setting of its own, with the production host as default.
    private val authBase get() = prefs.getString("auth_base", "https://auth.service.example")!!

    /**
     * The session JSON, or null when signed out; the code reads accessToken, refreshToken,
     * expiresAt and user from it.
     */
    private var tokens = secure.read()

    val email: String get() = tokens?.optJSONObject("user")?.optString("email").orEmpty()

    val loggedIn: Boolean get() = tokens?.optString("accessToken").orEmpty().isNotBlank()

    /**
     * Opens the connection and, when a body is given, already sends it; the caller must read the
     * response and call disconnect.
     */
    private fun connect(
        url: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
    ): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 60_000
            // A 3xx reply is not followed; `request` treats it as an error because it is outside
            // 200..299.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        return connection
    }

    private fun request(
        url: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
    ): Pair<Int, JSONObject> {
        val connection = connect(url, method, body, token)
        return try {
            val status = connection.responseCode
            // errorStream can be null for some failures; the safe calls then yield an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is empty or not JSON becomes an empty object rather than a parse error.
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // The message is taken from error.message first, then detail, message or error,
                // and finally a generic text.
                val detail = data.optJSONObject("error")?.optString("message")
                    ?: data.optString("detail", data.optString("message", data.optString("error", "请求失败")))
                throw ApiException(status, "$detail（$status）")
            }
            status to data
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null when signed out. The `return` exits the whole function because `withLock` is
     * inline, and the lock is still released.
     */
    private suspend fun accessToken(): String? = tokenMutex.withLock {
        val current = tokens ?: return null
        // A missing expiresAt reads as 0, so such a session counts as expired and is refreshed
        // immediately.
        if (System.currentTimeMillis() >= current.optLong("expiresAt")) refreshLocked()
        return tokens?.optString("accessToken")
    }

    /**
     * Exchanges the refresh token for a new session. Without a refresh token, the session is
     * discarded and the user must sign in again.
     */
    private fun refreshLocked() {
        val current = tokens ?: return
        val refresh = current.optString("refreshToken")
        if (refresh.isBlank()) {
            tokens = null
            secure.clear()
            throw IllegalStateException("登录已过期，请重新登录")
        }
        try {
            val data = request(
                "$authBase/api/v1/auth/refresh",
                "POST",
                JSONObject().put("refreshToken", refresh),
            ).second
            // The refresh reply may omit the user, so the previous user object is carried over to
            // keep `email` working.
            if (!data.has("user")) data.put("user", current.optJSONObject("user"))
            require(data.optString("refreshToken").isNotBlank()) { "认证平台未返回新的刷新凭证，请重新登录" }
            saveSession(data)
        } catch (error: Exception) {
            // A timeout or lost network keeps the session: the refresh token may still be valid.
            if (error is IOException) throw error
            // Any other failure, including a rejected refresh (ApiException) or a reply without a
            // new refresh token, ends the session.
            tokens = null
            secure.clear()
            throw error
        }
    }

    /**
     * Performs a GET on the model service, retrying once after a 401 if a token was sent.
     */
    private suspend fun authorizedRequest(path: String): JSONObject {
        val current = accessToken()
        return try {
            request("$baseUrl$path", token = current).second
        } catch (error: ApiException) {
            if (error.status != 401 || current == null) throw error
            // 仅当令牌尚未被其他请求刷新时才刷新，然后重试一次
            tokenMutex.withLock {
                // If another coroutine has already replaced the token, the refresh is skipped and
                // the retry below uses the newer token.
                if (tokens?.optString("accessToken") == current) refreshLocked()
            }
            // This retry is the only one; a second 401 propagates to the caller.
            request("$baseUrl$path", token = accessToken()).second
        }
    }

    fun startLogin(): LoginFlow {
        // PKCE：随机校验码及其 SHA-256 挑战值
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        val challenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val data = request(
            "$authBase/api/v1/auth/desktop/start",
            "POST",
            JSONObject()
                .put("codeChallenge", challenge)
                .put("codeChallengeMethod", "S256")
                .put("supportsEmailResume", true),
        ).second
        val verificationUrl = data.getString("loginUrl")
        val verificationUri = URI(verificationUrl)
        val expectedAuth = URI(authBase)
        // The login link must be HTTPS on the same host as the sign-in service, on the default
        // port and without credentials.
        require(verificationUri.scheme == "https" && verificationUri.host == expectedAuth.host &&
            verificationUri.port in listOf(-1, 443) && verificationUri.userInfo == null) {
            "认证平台返回了无效登录链接"
        }
        return LoginFlow(
            data.getString("flowId"),
            verifier,
            data.getString("userCode"),
            verificationUrl,
            data.optInt("expiresIn", 300),
        )
    }

    fun pollLogin(flow: LoginFlow): Boolean {
        val response = request(
            "$authBase/api/v1/auth/desktop/complete",
            "POST",
            JSONObject().put("flowId", flow.id).put("codeVerifier", flow.verifier),
        )
        // 202 means the user has not finished signing in, so the caller should poll again; errors
        // throw from `request`.
        if (response.first == 202) return false
        saveSession(response.second)
        return true
    }

    private fun saveSession(data: JSONObject) {
        require(data.optString("accessToken").isNotBlank()) { "认证平台未返回登录凭证" }
        // Expiry is moved 60 s early. Example: expiresIn 3600 gives now + 3,600,000 − 60,000 = now
        // + 3,540,000 ms.
        data.put(
            "expiresAt",
            System.currentTimeMillis() + data.optLong("expiresIn", 3600) * 1000 - 60_000,
        )
        secure.write(data)
        tokens = data
    }

    /**
     * The local session is cleared before the server call, so signing out works offline; the
     * server call's failure is ignored.
     */
    suspend fun logout(): Unit = tokenMutex.withLock {
        val current = tokens
        tokens = null
        secure.clear()
        // 尽力撤销服务器端会话，失败时忽略
        if (current != null) {
            runCatching {
                request(
                    "$authBase/api/v1/auth/logout",
                    "POST",
                    JSONObject().put("refreshToken", current.optString("refreshToken")),
                    current.optString("accessToken"),
                )
            }
        }
    }

    suspend fun models(scope: String): List<ModelInfo> {
        val data = authorizedRequest("/api/v1/models?scope=$scope")
        val array = data.optJSONArray("models") ?: return emptyList()
        // Each array entry becomes one ModelInfo, in server order.
        return List(array.length()) { ModelInfo.from(array.getJSONObject(it)) }
    }

    suspend fun download(model: ModelInfo, destination: File) {
        // The hash is checked before any network call, because without it the file could not be
        // verified.
        require(model.sha256.matches(Regex("[a-fA-F0-9]{64}"))) {
            "服务器未提供有效 SHA-256，无法验证模型文件"
        }
        var token = accessToken()
        var connection = connect("$baseUrl/api/v1/models/${model.id}/download", token = token)
        // Same single refresh-and-retry as `authorizedRequest`, done by hand because this response
        // is streamed, not parsed.
        if (connection.responseCode == 401 && token != null) {
            connection.disconnect()
            tokenMutex.withLock { if (tokens?.optString("accessToken") == token) refreshLocked() }
            token = accessToken()
            connection = connect("$baseUrl/api/v1/models/${model.id}/download", token = token)
        }
        try {
            if (connection.responseCode !in 200..299) {
                throw ApiException(connection.responseCode, "下载失败，请检查模型访问权限")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(1024 * 64)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check runs before writing, so the file never exceeds 1 GiB
                        // (1,073,741,824 bytes).
                        require(total <= 1024L * 1024L * 1024L) { "模型超过 1 GB；请选择移动端模型" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving 64 characters to compare
            // with `model.sha256`.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            require(actual.equals(model.sha256, ignoreCase = true)) { "模型文件校验失败，请重试下载" }
            // A sizeBytes of 0 or less skips the size check.
            if (model.sizeBytes > 0) require(total == model.sizeBytes) { "下载文件大小与模型信息不符" }
        } catch (error: Exception) {
            // Removes the partial or rejected file on any failure, including a bad checksum, then
            // rethrows.
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }
}
