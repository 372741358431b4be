/*
 * Holds the screen state for on-device detection as Compose snapshot state: local and remote model
 * lists, the selected model, the current photo with its detection result and annotated copy, login
 * status and usage counters. Most user actions go through work, which runs one coroutine at a
 * time, shows its label in busy and turns failures into error text. Login instead runs in its own
 * job that frees busy while it polls. Detection runs detect, then annotate, off the main thread.
 * The selected model id and both counters persist in SharedPreferences.
 */
package dev.calvatix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a one-based tag with the label, or a fallback by class id, and a truncated percent: order
 * 0, score 0.876 gives "#1 … 87%".
 */
fun detectionTag(order: Int, box: Detection, labels: List<String>) =
    "#${order + 1} ${labels.getOrElse(box.classId) { "类别 ${box.classId}" }} ${(box.score * 100).toInt()}%"

/**
 * Draws onto a mutable ARGB_8888 copy, so the input bitmap is left unchanged; box coordinates are
 * used directly as pixels of that bitmap.
 */
fun annotate(bitmap: Bitmap, boxes: List<Detection>, labels: List<String>): Bitmap {
    val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(output)
    // Sizes scale with the longest edge: a 4000x3000 photo gives scale 4, so a 12 px stroke, while
    // at 500 px the 1.5 px stroke is raised to the 2 px floor.
    val scale = max(bitmap.width, bitmap.height) / 1000f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val colors = intArrayOf(Color.rgb(34, 101, 241), Color.rgb(0, 142, 151), Color.rgb(127, 69, 219), Color.rgb(218, 118, 19))
    boxes.forEachIndexed { order, box ->
        val color = colors[box.classId % colors.size]
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (3f * scale).coerceAtLeast(2f)
        canvas.drawRect(box.left, box.top, box.right, box.bottom, paint)
        val label = detectionTag(order, box, labels)
        paint.style = Paint.Style.FILL
        paint.textSize = (22f * scale).coerceAtLeast(14f)
        paint.typeface = Typeface.DEFAULT_BOLD
        val tagHeight = paint.textSize + 12f * scale
        // Capping the width at the image width keeps bitmap.width - tagWidth non-negative, so the
        // left clamp below stays valid.
        val tagWidth = (paint.measureText(label) + 16f * scale).coerceAtMost(bitmap.width.toFloat())
        // Keep the label tag inside the image horizontally and above the top edge.
        val left = box.left.coerceAtMost(bitmap.width - tagWidth).coerceAtLeast(0f)
        // A box touching the top edge gets its tag at 0, drawn over the box instead of above it.
        val top = (box.top - tagHeight).coerceAtLeast(0f)
        canvas.drawRoundRect(left, top, left + tagWidth, top + tagHeight, 5f * scale, 5f * scale, paint)
        paint.color = Color.WHITE
        // Text is inset 8*scale from the left, with its baseline 7*scale above the tag's bottom.
        canvas.drawText(label, left + 8f * scale, top + tagHeight - 7f * scale, paint)
    }
    return output
}

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient(application)
    internal val store = ModelStore(application)
    internal val detector = OnnxDetector()
    /**
     * Stores the selected model id and the saved and inference counters.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("usage", Context.MODE_PRIVATE)

    var tab by mutableStateOf(0)
    var models by mutableStateOf<List<ModelInfo>>(store.read()); internal set
    var remoteModels by mutableStateOf<List<ModelInfo>>(emptyList()); internal set
    /**
     * A stored id is reused only if that model still exists; otherwise the first model, or null
     * with no models.
     */
    var selectedId by mutableStateOf(
        prefs.getString("selected_model", null)?.takeIf { id -> models.any { it.id == id } } ?: models.firstOrNull()?.id
    )
        private set
    var sourceImage by mutableStateOf<Bitmap?>(null)
        private set
    var annotatedImage by mutableStateOf<Bitmap?>(null)
        private set
    var result by mutableStateOf<InferenceResult?>(null)
        private set
    var resultModel by mutableStateOf<ModelInfo?>(null)
        private set
    /**
     * Threshold passed to detect; changing it does not rerun detection.
     */
    var confidence by mutableStateOf(0.35f)
    /**
     * Empty means idle; any non-blank label makes work and login return without starting.
     */
    var busy by mutableStateOf("")
        private set
    var message by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var serverUrl by mutableStateOf(api.baseUrl)
        private set
    var email by mutableStateOf(api.email)
        private set
    var loggedIn by mutableStateOf(api.loggedIn)
        private set
    var loginCode by mutableStateOf<String?>(null)
        private set
    var loginUrl by mutableStateOf<String?>(null)
        private set
    var savedCount by mutableStateOf(prefs.getInt("saved_count", 0))
        private set
    var inferenceCount by mutableStateOf(prefs.getInt("inference_count", 0))
        private set
    var cloudLoaded by mutableStateOf(false); internal set
    var cloudScope by mutableStateOf("public"); internal set

    internal val context get() = getApplication<Application>()
    /**
     * Null when selectedId matches no model in the list.
     */
    val selected: ModelInfo? get() = models.firstOrNull { it.id == selectedId }

    // Runs one task at a time; failures other than cancellation become a user-facing error.
    private fun work(label: String, block: suspend () -> Unit) {
        // viewModelScope dispatches on Main.immediate, so from the main thread busy is set before
        // launch returns and a second call is refused.
        if (busy.isNotBlank()) return
        viewModelScope.launch {
            busy = label
            error = null
            message = null
            try {
                block()
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of showing as an
                // error.
                throw exception
            } catch (exception: Throwable) {
                error = friendlyError(exception)
            } finally {
                busy = ""
                // Auth fields are reread from the client after every task, whether it succeeded or
                // failed.
                email = api.email
                loggedIn = api.loggedIn
            }
        }
    }

    private fun friendlyError(exception: Throwable): String = when (exception) {
        is ConnectException -> "无法连接模型服务器。请在「我的」中设置可访问的后端地址。"
        is SocketTimeoutException -> "连接超时，请检查网络后重试。"
        is UnknownHostException -> "无法解析服务地址，请检查网络与地址。"
        is OutOfMemoryError -> "手机内存不足，请使用较小的 ONNX 模型或较低输入尺寸。"
        else -> exception.message?.take(350) ?: "操作失败，请重试。"
    }

    /**
     * Clears the previous result because it belongs to the old model. Import and download call
     * this inside work, then overwrite its message.
     */
    fun selectModel(model: ModelInfo) {
        selectedId = model.id
        prefs.edit().putString("selected_model", model.id).apply()
        result = null
        resultModel = null
        annotatedImage = null
        message = "已选择 ${model.name}"
    }

    fun importModel(uri: Uri, name: String, labels: String, decoderName: String, size: Int, category: String) =
        work("正在验证 ONNX 模型…") { importModelTask(name, size, uri, category, labels, decoderName) }

    fun deleteModel(model: ModelInfo) = work("正在移除模型…") {
        val kept = models.filterNot { it.id == model.id }
        // The manifest is written before the model file is deleted, so a failed write leaves
        // both the manifest and the file untouched.
        deleteModelAndFile(kept, model)
        models = kept
        // When the deleted model was selected, selection falls to the first remaining model; a
        // null id passed to putString removes the preference.
        if (selectedId == model.id) {
            selectedId = models.firstOrNull()?.id
            prefs.edit().putString("selected_model", selectedId).apply()
            result = null
            resultModel = null
            annotatedImage = null
        }
        message = "已从手机移除 ${model.name}"
    }

    fun loadPhoto(uri: Uri) = work("正在读取照片…") {
        sourceImage = withContext(Dispatchers.IO) { loadPhotoImage(uri) }
        annotatedImage = null
        result = null
        resultModel = null
        tab = 0
        // Detection runs inside the same work call, so busy switches labels without another task
        // slipping in.
        if (selected != null) runDetection() else message = "照片已就绪，请先导入或下载检测模型"
    }

    fun recognize() = work("正在本机识别…") { runDetection() }

    private suspend fun runDetection() {
        // These messages reach the user through friendlyError's fallback branch.
        val image = sourceImage ?: throw IllegalStateException("请先拍照或选择照片")
        val model = selected ?: throw IllegalStateException("请先导入或下载检测模型")
        busy = "正在本机识别…"
        val inference = withContext(Dispatchers.Default) { detector.detect(image, model, confidence) }
        val rendered = withContext(Dispatchers.Default) { annotateDetection(image, inference, model) }
        // State changes only after both inference and rendering succeed; a failure leaves it as it
        // was.
        result = inference
        resultModel = model
        annotatedImage = rendered
        inferenceCount += 1
        prefs.edit().putInt("inference_count", inferenceCount).apply()
        message = if (inference.boxes.isEmpty()) "未发现符合阈值的目标。请检查模型类别、拍摄角度或调低置信度。"
        else "识别完成，发现 ${inference.boxes.size} 个目标"
    }

    fun saveResult() = work("正在保存标注图片…") {
        val rendered = annotatedImage ?: throw IllegalStateException("请先完成一次识别")
        withContext(Dispatchers.IO) { saveResultToGallery(rendered) }
        savedCount += 1
        prefs.edit().putInt("saved_count", savedCount).apply()
        message = "已保存到相册 Pictures / LingJing"
    }

    /**
     * The default scope is read when the call is made.
     */
    fun fetchCloud(scope: String = cloudScope) = work("正在获取模型…") { fetchCloudModels(scope) }

    fun download(model: ModelInfo) = work("正在下载 ${model.name}…") {
        val local = downloadModel(model)
        val previous = models.firstOrNull { it.id == model.id }
        // The downloaded copy replaces any entry with the same id and is appended at the end.
        val updated = models.filterNot { it.id == model.id } + local
        // Each download gets a new file name, so the older copy's file is removed after the
        // manifest is saved.
        saveAndRemoveOld(updated, previous)
        models = updated
        selectModel(local)
        message = "${model.name} 已下载并验证，可离线使用"
    }

    /**
     * Runs synchronously, outside work; serverUrl is read back from the client, so it shows
     * whatever the setter stored.
     */
    fun saveServer(url: String) {
        try {
            api.baseUrl = url
            serverUrl = api.baseUrl
            // Remote models and cloud state belong to the old server, so they are dropped.
            remoteModels = emptyList()
            cloudLoaded = false
            loggedIn = api.loggedIn
            email = api.email
            message = "服务器地址已保存"
        } catch (exception: Throwable) {
            error = friendlyError(exception)
        }
    }

    /**
     * Kept separate from work so cancelLogin can stop the polling.
     */
    private var loginJob: Job? = null

    fun login(openBrowser: (String) -> Unit) {
        if (loginJob?.isActive == true || busy.isNotBlank()) return
        loginJob = viewModelScope.launch {
            busy = "正在连接认证平台…"
            error = null
            try {
                val flow = withContext(Dispatchers.IO) { startLoginFlow() }
                loginCode = flow.userCode
                loginUrl = flow.url
                // busy is cleared before polling, so other work can run while the user signs in.
                busy = ""
                openBrowser(flow.url)
                // expiresIn is treated as seconds and capped at 15 minutes: 1800 becomes 900
                // seconds, allowing up to 180 polls.
                val expiresAt = System.currentTimeMillis() + flow.expiresIn.coerceAtMost(15 * 60) * 1000L
                while (System.currentTimeMillis() < expiresAt) {
                    // The first poll happens five seconds after the browser opens.
                    delay(5_000)
                    if (withContext(Dispatchers.IO) { pollLoginResult(flow) }) {
                        email = api.email
                        loggedIn = true
                        message = "登录成功"
                        // Returning still runs the finally block, which clears the code and URL.
                        return@launch
                    }
                }
                error = "登录请求已过期，请重新登录"
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                error = friendlyError(exception)
            } finally {
                loginCode = null
                loginUrl = null
                busy = ""
            }
        }
    }

    /**
     * Cancellation takes effect at the job's next suspension point, so the code and URL are also
     * cleared here at once.
     */
    fun cancelLogin() {
        loginJob?.cancel()
        loginCode = null
        loginUrl = null
    }

    fun logout() = work("正在退出登录…") {
        cancelLogin()
        // Local sign-in state is cleared only if the server call did not throw.
        withContext(Dispatchers.IO) { logoutApi() }
        loggedIn = false
        email = ""
        remoteModels = emptyList()
        cloudLoaded = false
        message = "已退出登录"
    }

    override fun onCleared() {
        super.onCleared()
        // The detector is released with the view model and must not be used afterwards.
        detector.close()
    }
}
