package dev.calvatix.app

import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs stubs/ModelServer.java once for the test JVM, with the test detector as its models. */
object StandIn {
    val url: String by lazy {
        val data = Files.createTempDirectory("model-server").toFile()
        StandIn::class.java.getResourceAsStream("/models/detector.onnx")!!.use { input -> File(data, "detector.onnx").outputStream().use { input.copyTo(it) } }
        File(data, "models.json").writeText(
            """[{"id": "blocks", "name": "色块", "description": "红色为人员", "category": "person", "file": "detector.onnx", "visibility": "public", "owner": "lin@example.com"},
               {"id": "private", "name": "私有色块", "file": "detector.onnx", "visibility": "private", "owner": "ada@example.com"},
               {"id": "broken", "name": "损坏", "file": "detector.onnx", "visibility": "public", "owner": "lin@example.com", "sha256": "${"0".repeat(64)}"}]""",
        )
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/ModelServer.java", "$port", data.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < end) Thread.sleep(100)
        "http://127.0.0.1:$port"
    }

    fun post(path: String, body: String = "{}"): Int = (URL(url + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        responseCode.also { disconnect() }
    }
}

/** Points the app's model and sign-in services at the stand-in, the model one through 「我的」. */
fun MainViewModel.useStandIn(): MainViewModel {
    appContext.getSharedPreferences("settings", 0).edit().putString("auth_base", StandIn.url).commit()
    saveServer(StandIn.url)
    return this
}

/** Lets the login poll run: moves the main looper's clock on until the condition holds. */
fun advanceUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(10)
    }
}

/** Signs in the way 「我的」 does, approving the user code on the stand-in's sign-in page. */
fun MainViewModel.signIn(email: String = "ada@example.com"): MainViewModel {
    login { }
    advanceUntil { loginCode != null || error != null }
    StandIn.post("/approve?userCode=$loginCode&email=$email")
    advanceUntil { loggedIn || error != null }
    return this
}
