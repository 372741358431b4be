/*
 * Runs YOLO-style ONNX object detection on Android bitmaps through a single cached ONNX Runtime
 * session. load opens or reuses the session for a model path, checks that its input and output
 * tensors match the expected detector layout, and returns the model with resolved labels and input
 * size. detect calls load under the same lock, letterboxes the bitmap into a square float tensor,
 * runs the session, and hands the raw output to YoloDecoder. The session and its path are shared
 * state guarded by the instance lock, and close releases them.
 */
package dev.calvatix.app

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import org.json.JSONArray
import org.json.JSONObject
import java.nio.FloatBuffer

internal class OnnxDetector : AutoCloseable {
    private val environment = OrtEnvironment.getEnvironment()
    private var session: OrtSession? = null
    private var path: String? = null

    @Synchronized
    fun load(model: ModelInfo): ModelInfo {
        // path starts null, so the first call always opens a session; later calls reopen only when
        // the model file changes, but the checks below run on every call.
        if (path != model.localPath) {
            session?.close()
            // Both fields are cleared before creating the new session, so if createSession throws,
            // the next call retries instead of using a closed session.
            session = null
            path = null
            session = OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceAtMost(4))
                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                environment.createSession(model.localPath, options)
            }
            path = model.localPath
        }
        val current = requireNotNull(session)
        require(current.inputNames.size == 1) { "只支持单一图像输入的 YOLO ONNX 检测模型" }
        val inputInfo = current.inputInfo.values.first().info as? TensorInfo
            ?: error("模型输入必须是图像张量")
        require(inputInfo.type == OnnxJavaType.FLOAT) { "请导出 FP32 输入的 ONNX 模型（不支持 FP16/INT8 输入）" }
        require(inputInfo.shape.size == 4 && inputInfo.shape[0] in listOf(-1L, 1L) && inputInfo.shape[1] == 3L) {
            "模型输入必须为 [1,3,H,W]"
        }
        val height = inputInfo.shape[2]
        val width = inputInfo.shape[3]
        // Either both spatial sizes are dynamic (non-positive), or the input is square and static,
        // for example 640 by 640.
        require((height <= 0L && width <= 0L) || (height == width && width in 32L..2048L)) {
            "仅支持方形输入，尺寸 32–2048"
        }
        val labels = model.labels.ifEmpty {
            parseNames(current.metadata.customMetadata["names"].orEmpty())
        }
        require(labels.isNotEmpty()) { "模型没有类别元数据，请填写与训练顺序一致的标签，以逗号分隔" }

        val outputInfo = current.outputInfo.values.first().info as? TensorInfo
            ?: error("不支持的检测输出")
        require(current.outputNames.size == 1 && outputInfo.shape.size == 3 && outputInfo.type == OnnxJavaType.FLOAT) {
            "仅支持单一 FP32 检测输出；分割、姿态及 OBB 模型暂不支持"
        }
        // With 80 labels the expected channel count is 84, or 85 for yolov5; end2end outputs
        // always need 6.
        val expectedChannels = if (model.decoder == "end2end") 6L else (labels.size + if (model.decoder == "yolov5") 5 else 4).toLong()
        // At least one non-batch dimension must be dynamic or match the expected channel count.
        require(outputInfo.shape.drop(1).any { it <= 0L || it == expectedChannels }) {
            "输出维度与标签/解码器不匹配，请检查导出格式"
        }
        // A static input width overrides the model's inputSize; with dynamic dimensions the
        // caller's value is kept.
        return model.copy(labels = labels, inputSize = if (width > 0L) width.toInt() else model.inputSize)
    }

    /**
     * detect calls load inside the same lock, which is reentrant, so model switches and inference
     * never interleave with close.
     */
    @Synchronized
    fun detect(bitmap: Bitmap, model: ModelInfo, confidence: Float): InferenceResult {
        val loaded = load(model)
        val current = requireNotNull(session)
        val start = System.nanoTime()
        val transform = Letterbox(bitmap.width, bitmap.height, loaded.inputSize)
        val canvas = Bitmap.createBitmap(loaded.inputSize, loaded.inputSize, Bitmap.Config.ARGB_8888)
        Canvas(canvas).apply {
            // Gray fills the padding that the letterbox leaves around the scaled image.
            drawColor(Color.rgb(114, 114, 114))
            drawBitmap(
                bitmap,
                null,
                Rect(
                    transform.padX,
                    transform.padY,
                    transform.padX + transform.resizedWidth,
                    transform.padY + transform.resizedHeight,
                ),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
        }
        val pixels = IntArray(canvas.width * canvas.height)
        canvas.getPixels(pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height)
        // The scratch bitmap is freed as soon as its pixels are copied.
        canvas.recycle()
        // Planar RGB layout: for a 640 input, n is 409600, so red sits at data[i], green at
        // data[409600 + i] and blue at data[819200 + i], each scaled to 0..1.
        val data = FloatArray(pixels.size * 3)
        pixels.indices.forEach {
            data[it] = ((pixels[it] shr 16) and 0xff) / 255f
            data[pixels.size + it] = ((pixels[it] shr 8) and 0xff) / 255f
            data[pixels.size * 2 + it] = (pixels[it] and 0xff) / 255f
        }
        return OnnxTensor.createTensor(
            environment,
            FloatBuffer.wrap(data),
            longArrayOf(1, 3, loaded.inputSize.toLong(), loaded.inputSize.toLong()),
        ).use { tensor ->
            current.run(mapOf(current.inputNames.first() to tensor)).use { output ->
                val result = output[0] as OnnxTensor
                val buffer = result.floatBuffer
                // The floats are copied out because the output tensor is closed when the use block
                // ends.
                val values = FloatArray(buffer.remaining())
                buffer.get(values)
                val detections = YoloDecoder.decode(
                    values,
                    result.info.shape,
                    loaded.decoder,
                    loaded.labels.size,
                    transform,
                    confidence,
                )
                // Elapsed time covers preprocessing, inference and decoding, in milliseconds.
                InferenceResult(detections, (System.nanoTime() - start) / 1_000_000)
            }
        }
    }

    @Synchronized
    override fun close() {
        session?.close()
        session = null
        path = null
    }

    /**
     * Any parse failure yields an empty list, which load then rejects when no labels were
     * supplied.
     */
    private fun parseNames(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val text = raw.trim()
            if (text.startsWith("[")) {
                val array = JSONArray(raw)
                List(array.length()) { array.getString(it) }
            } else {
                // Matches dictionary text such as {0: 'person', 1: 'car'}, with the key optionally
                // quoted and the value in matching quotes.
                val entries = Regex("(?:['\"]?)(\\d+)(?:['\"]?)\\s*:\\s*(['\"])(.*?)\\2")
                    .findAll(raw)
                    .associate { it.groupValues[1].toInt() to it.groupValues[3] }
                // The keys must be exactly 0 to n-1 with no gaps; otherwise the text is parsed as
                // a strict JSON object with keys "0", "1" and so on.
                if (entries.isNotEmpty() && entries.keys.sorted() == (0 until entries.size).toList()) {
                    List(entries.size) { entries.getValue(it) }
                } else {
                    val names = JSONObject(raw)
                    List(names.length()) { names.getString(it.toString()) }
                }
            }
        }.getOrDefault(emptyList())
    }
}
