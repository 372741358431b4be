/*
 * Runs person detection and tracking on video from either the live camera or a video file, and
 * exposes the results as Compose state. Frames are decoded and processed on one worker thread by a
 * VideoInference that is created on first use. Each result is posted to the main thread, where
 * frame, fps, error, durationMs and ended are updated. Camera frames are throttled to one per 100
 * ms and stamped with a logical clock. File frames are sampled at positions that advance with
 * processing time. close() stops camera analysis, releases the inference on the worker, and shuts
 * the worker down.
 */
package dev.calvatix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class VideoController(private val context: Context, private val model: ModelInfo, private val confidence: Float) : AutoCloseable {
    var frame: VideoFrame? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var paused by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    private var inference: VideoInference? = null
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    /**
     * Set only by close(). Every main-thread post and every worker loop checks it so that nothing
     * updates state after closing.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Atomic copy of paused that the worker thread reads. The Compose state is written on the main
     * thread.
     */
    private val pauseFlag = AtomicBoolean(false)
    /**
     * True at start and after each resume. It makes the next camera frame advance the logical
     * clock by a fixed step instead of the real gap, which would include the paused time.
     */
    private val rebase = AtomicBoolean(true)
    /**
     * A single thread, so camera analysis, the file loop and VideoInference calls never run at the
     * same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last accepted camera frame, used for the 100 ms throttle.
     */
    private var lastCameraFrame = 0L
    private var lastCameraTime = 0L
    /**
     * Monotonic timestamp passed to the tracker. It is built from camera deltas, not raw capture
     * times.
     */
    private var logicalCameraTime = 0L
    /**
     * Main-thread time of the last delivered frame; 0 means no frame has been delivered since
     * start or resume.
     */
    private var previousDelivered = 0L
    var fps by mutableFloatStateOf(0f)
        private set

    /**
     * Resuming sets rebase and clears previousDelivered, so neither the logical clock nor the fps
     * reading includes the pause.
     */
    fun pause(value: Boolean) {
        paused = value
        pauseFlag.set(value)
        if (!value) {
            rebase.set(true)
            previousDelivered = 0L
        }
    }

    /**
     * If the controller has closed by the time the post runs, no one will show the bitmap, so it
     * is recycled. For example, deliveries 250 ms apart give 4 fps. The lower bound of 1 ms avoids
     * dividing by zero when two deliveries land in the same millisecond.
     */
    private fun publish(result: VideoFrame) {
        main.post {
            if (closed.get()) {
                result.bitmap.recycle()
            } else {
                val now = SystemClock.elapsedRealtime()
                if (previousDelivered > 0L) {
                    fps = 1000f / (now - previousDelivered).coerceAtLeast(1L)
                }
                previousDelivered = now
                frame = result
            }
        }
    }

    /**
     * An OutOfMemoryError maps to a fixed message. Other failures show their message cut to 200
     * characters, or a generic message if there is none. Pausing then stops both the camera
     * analyzer and the file loop from producing further frames.
     */
    private fun fail(failure: Throwable) {
        main.post {
            if (!closed.get()) {
                error =
                    if (failure is OutOfMemoryError) {
                        "内存不足，请选择较小的模型"
                    } else {
                        failure.message?.take(200) ?: "视频处理失败，请重试"
                    }
                pause(true)
            }
        }
    }

    // The inference pipeline is created lazily on the worker thread and released in close().
    private fun process(bitmap: Bitmap, time: Long): VideoFrame =
        (inference ?: VideoInference(context, model, confidence).also { inference = it }).process(bitmap, time)

    /**
     * The listener runs on the main executor once the provider is ready. The analyzer it installs
     * runs on the worker, and any setup failure is reported through fail().
     */
    fun startCamera(owner: LifecycleOwner, front: Boolean, rotation: Int) {
        val future: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // If close() ran before the provider was ready, the camera is never bound.
            if (closed.get()) return@addListener
            try {
                val cameraProvider = future.get().also { provider = it }
                val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                check(cameraProvider.hasCamera(selector)) { "当前设备没有${if (front) "前置" else "后置"}摄像头" }
                val imageAnalysis =
                    ImageAnalysis.Builder()
                        .setTargetResolution(Size(640, 480))
                        .setTargetRotation(rotation)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also { analysis = it }
                imageAnalysis.setAnalyzer(worker) { image ->
                    var bitmap: Bitmap? = null
                    try {
                        val now = SystemClock.elapsedRealtime()
                        // Returning here still reaches finally, so dropped frames are closed too.
                        if (closed.get() || pauseFlag.get() || now - lastCameraFrame < 100) return@setAnalyzer
                        lastCameraFrame = now
                        var frame = image.toBitmap()
                        // bitmap always points at the newest bitmap, so the catch block recycles
                        // the right one.
                        bitmap = frame
                        val rotate = image.imageInfo.rotationDegrees
                        if (rotate != 0) {
                            val matrix =
                                Matrix().apply {
                                    postRotate(rotate.toFloat())
                                }
                            val oriented = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                            // createBitmap may return its source unchanged, so the source is
                            // recycled only when a new bitmap was made.
                            if (oriented !== frame) frame.recycle()
                            frame = oriented
                            bitmap = frame
                        }
                        // The front camera is mirrored horizontally after rotation.
                        if (front) {
                            val matrix =
                                Matrix().apply {
                                    postScale(-1f, 1f)
                                }
                            val mirrored = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                            if (mirrored !== frame) frame.recycle()
                            frame = mirrored
                            bitmap = frame
                        }
                        // Converts the capture timestamp from nanoseconds to milliseconds.
                        val captureTime = image.imageInfo.timestamp / 1_000_000L
                        // Build a logical monotonic clock from the deltas between camera
                        // timestamps; after a rebase the first step is a fixed 100 ms.
                        logicalCameraTime +=
                            if (rebase.getAndSet(false)) {
                                100L
                            } else {
                                (captureTime - lastCameraTime).coerceAtLeast(1L)
                            }
                        lastCameraTime = captureTime
                        // If processing succeeds, the bitmap belongs to the VideoFrame and is not
                        // recycled here.
                        publish(process(frame, logicalCameraTime))
                    } catch (failure: Throwable) {
                        bitmap?.recycle()
                        fail(failure)
                    } finally {
                        // The image must be closed before analysis delivers another frame.
                        image.close()
                    }
                }
                cameraProvider.bindToLifecycle(owner, selector, imageAnalysis)
            } catch (failure: Throwable) {
                fail(failure)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * The whole playback loop runs as one worker task, so the worker stays busy until the video
     * ends, a failure occurs, or close() is called.
     */
    fun startFile(uri: Uri) {
        worker.execute {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val length =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        ?: 0L
                // A missing or unparsable duration becomes 0, which makes require throw; the outer
                // catch passes the error to fail().
                require(length > 0L) { "无法读取视频时长，请选择手机支持的 MP4 视频" }
                main.post {
                    if (!closed.get()) {
                        durationMs = length
                    }
                }
                var time = 0L
                while (!closed.get() && time < length) {
                    // While paused, the loop polls every 50 ms.
                    while (pauseFlag.get() && !closed.get()) {
                        Thread.sleep(50)
                    }
                    if (closed.get()) break
                    val started = SystemClock.elapsedRealtime()
                    val frame =
                        retriever.getScaledFrameAtTime(
                            time * 1_000L,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                            960,
                            960
                        ) ?: throw IllegalStateException("视频帧无法解码，请尝试 H.264 MP4")
                    try {
                        publish(process(frame, time))
                    } catch (failure: Throwable) {
                        // The frame is recycled before rethrowing, because no VideoFrame took
                        // ownership of it.
                        frame.recycle()
                        throw failure
                    }
                    // Advance by the time spent on this frame, at least 100 ms,
                    // so the video position keeps pace with real time.
                    val elapsed = SystemClock.elapsedRealtime() - started
                    if (elapsed < 100L) {
                        Thread.sleep(100L - elapsed)
                    }
                    // For example, a frame that takes 40 ms sleeps 60 ms and advances 100 ms. A
                    // frame that takes 250 ms advances 250 ms, so frames are skipped rather than
                    // playback falling behind.
                    time += elapsed.coerceAtLeast(100L)
                }
                // Reached only when the loop finishes without an exception. A failure goes to
                // fail() and leaves ended false.
                main.post {
                    if (!closed.get()) {
                        ended = true
                    }
                }
            } catch (failure: Throwable) {
                fail(failure)
            } finally {
                retriever.release()
            }
        }
    }

    override fun close() {
        // compareAndSet turns repeat calls into no-ops.
        if (!closed.compareAndSet(false, true)) return
        analysis?.clearAnalyzer()
        analysis?.let { provider?.unbind(it) }
        analysis = null
        // The inference is closed by a task queued behind any running work, so it is not released
        // while process() is using it. The task must be submitted before shutdown(), because
        // afterwards the executor rejects new tasks.
        worker.execute {
            try {
                inference?.close()
            } finally {
                inference = null
            }
        }
        worker.shutdown()
        frame = null
    }
}
