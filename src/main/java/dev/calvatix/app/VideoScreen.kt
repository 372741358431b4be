/*
 * Shows a full-screen tracking session that runs a VideoController on either a video file or the
 * camera and draws its latest frame with target boxes and statistics. The controller is remembered
 * under several keys, and the action buttons replace it by changing one of those keys, such as
 * analysisGeneration, the camera facing or the permission flag. A DisposableEffect keyed on the
 * controller starts it and releases it, so every replacement stops the old controller before the
 * new one starts. A separate dimmed mode hides the panel behind a black timer screen and lowers
 * the window brightness, while the controller keeps running because it lives outside the hidden
 * content. TrackOverlay uses the same fit-and-centre scaling as the preview image, so boxes line
 * up with the pixels they describe.
 */
package dev.calvatix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * While the camera permission is missing, the camera source shows permission buttons instead of
 * the statistics and controls, and no controller is started for it.
 */
@Composable
fun VideoScreen(
    model: ModelInfo,
    confidence: Float,
    source: VideoSource,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once when first composed, then updated by the permission callback and on every
    // ON_RESUME, so a grant made in the system settings screen is picked up when the user returns.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Set only by the permission result callback. It stops the automatic request from firing again
    // after the user has already answered.
    var permissionRequested by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPermission = granted
        permissionRequested = true
    }
    var cameraFacingFront by remember { mutableStateOf(false) }
    // A counter that exists only to be a remember key: incrementing it throws away the current
    // controller and builds a fresh one for the same source.
    var analysisGeneration by remember { mutableIntStateOf(0) }
    // True while the black timer screen covers the panel. It is reset automatically when the
    // controller reports an error or the end of the video.
    var dimmed by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Read on every composition, so a display rotation changes a key below and restarts the camera
    // with the new orientation.
    val rotation = view.display?.rotation ?: Surface.ROTATION_0
    // Any key change builds a new controller. The DisposableEffect keyed on it then releases the
    // old one and starts the new one. confidence is passed in but is not a key, so changing only
    // that value keeps the current controller.
    val controller = remember(
        model.localPath,
        source,
        analysisGeneration,
        cameraFacingFront,
        hasPermission,
        rotation
    ) {
        VideoController(context.applicationContext, model, confidence)
    }
    val windowSize = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // Short windows scroll the whole panel and use a fixed-height preview.
    val compact = with(density) { windowSize.height.toDp() } < 560.dp

    BackHandler(onBack = onClose)

    // Keyed on source only, so the automatic prompt runs at most once per source. Later requests
    // come only from the allow button.
    LaunchedEffect(source) {
        if (source == VideoSource.Camera && !hasPermission && !permissionRequested) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Compose disposes the previous run before starting the next, so the old controller's
    // close() always runs before the replacement's start call.
    DisposableEffect(
        controller,
        hasPermission
    ) {
        // A file source starts without any permission check. A camera source with no permission
        // starts nothing and leaves frame null, which shows the placeholder text.
        if (source is VideoSource.File) {
            controller.startFile(source.uri)
        } else if (hasPermission) {
            controller.startCamera(lifecycleOwner, cameraFacingFront, rotation)
        }

        // ON_STOP pauses the controller, but nothing resumes it automatically. The user resumes it
        // with the pause button.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) controller.pause(true)
            // A changed permission value alters a remember key for the controller, so granting
            // access in settings leads to a new controller that starts the camera.
            if (event == Lifecycle.Event.ON_RESUME) {
                hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleDisposable(lifecycleOwner, observer, controller)
    }

    val frame = controller.frame
    // Reset to zero whenever the controller is replaced, so the timer counts per controller, not
    // per screen visit.
    var elapsedActive by remember(controller) { mutableLongStateOf(0L) }
    // True only when analysis is actually running. It keeps the screen awake and enables the dim
    // button.
    val active = !controller.paused && !controller.ended &&
        controller.error == null && (source is VideoSource.File || hasPermission)
    val previewReady = frame != null
    KeepScreenAwake(active)

    // Counts running time while a frame exists and analysis is active, whether or not the screen
    // is dimmed. It restarts whenever active or previewReady changes.
    LaunchedEffect(controller, active, previewReady) {
        if (!active || !previewReady) return@LaunchedEffect
        while (true) {
            val start = SystemClock.elapsedRealtime()
            delay(500L)
            // Adds the measured interval, not a fixed 500 ms, so a late wake-up is still counted
            // exactly. When the effect is cancelled during delay, the unfinished interval is
            // dropped.
            elapsedActive += SystemClock.elapsedRealtime() - start
        }
    }

    // Leaves dimmed mode when the run fails or finishes, so the user sees the error or the replay
    // button instead of a black screen.
    LaunchedEffect(controller.error, controller.ended) {
        if (controller.error != null || controller.ended) {
            dimmed = false
        }
    }

    val window = context.activity()?.window
    // While dimmed: minimum brightness and hidden system bars; the previous state is restored on dispose.
    DisposableEffect(dimmed, window) {
        // Captured each time the effect starts. The onDispose of the dimmed run therefore restores
        // the values that were in place before dimming.
        val oldBrightness = window?.attributes?.screenBrightness
        val insets = window?.let { WindowCompat.getInsetsController(it, view) }
        val oldLightStatusBars = insets?.isAppearanceLightStatusBars
        val oldLightNavigationBars = insets?.isAppearanceLightNavigationBars
        val oldSystemBarsBehavior = insets?.systemBarsBehavior
        // Reassigning window.attributes is what applies the change. Changing the LayoutParams
        // object alone would not update the window.
        if (dimmed && window != null) {
            window.attributes = window.attributes.apply {
                // screenBrightness is a fraction of full brightness from 0 to 1, so this keeps the
                // display barely lit.
                screenBrightness = 0.02f
            }
            insets?.isAppearanceLightStatusBars = false
            insets?.isAppearanceLightNavigationBars = false
            // While the bars are hidden, a swipe shows them briefly instead of bringing them back
            // for good.
            insets?.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insets?.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Also runs after a non-dimmed run, so system bars are shown again on every key change and
        // when the screen leaves composition. A null old brightness falls back to the user's own
        // brightness setting.
        onDispose {
            if (window != null) {
                window.attributes = window.attributes.apply {
                    screenBrightness = oldBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
                if (oldSystemBarsBehavior != null) {
                    insets?.systemBarsBehavior = oldSystemBarsBehavior
                }
                insets?.show(WindowInsetsCompat.Type.systemBars())
                if (oldLightStatusBars != null) {
                    insets?.isAppearanceLightStatusBars = oldLightStatusBars
                }
                if (oldLightNavigationBars != null) {
                    insets?.isAppearanceLightNavigationBars = oldLightNavigationBars
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Removing the whole panel while dimmed does not stop analysis, because the controller and
        // its effects sit above this branch.
        if (!dimmed) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(surface)
                .then(if (compact) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Action("返回", primary = false, onClick = onClose)
                Column(modifier = Modifier.weight(1f)) {
                    Label(
                        if (source is VideoSource.File) "视频跟踪" else "实时跟踪",
                        color = navy,
                        size = 22,
                        weight = FontWeight.Bold
                    )
                    Label(model.name, color = muted, size = 11, maxLines = 1)
                }
                Badge("本机运行", pale, blue)
            }

            // A weighted child needs a bounded height, which a vertically scrolling column does
            // not give, so compact windows use a fixed 240 dp instead.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (compact) Modifier.height(240.dp) else Modifier.weight(1f))
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF101F38)),
                contentAlignment = Alignment.Center
            ) {
                if (frame != null) {
                    // ContentScale.Fit letterboxes the bitmap. TrackOverlay repeats that same
                    // scale and offset so boxes land on the right pixels.
                    Image(
                        bitmap = frame.bitmap.asImageBitmap(),
                        contentDescription = "视频画面与跟踪编号",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    TrackOverlay(
                        frame = frame,
                        labels = model.labels,
                        modifier = Modifier.fillMaxSize()
                    )
                    // Paused takes precedence over ended when both are set.
                    Badge(
                        when {
                            controller.paused -> "已暂停"
                            controller.ended -> "分析结束"
                            else -> "实时分析"
                        },
                        Color(0xCC14264B),
                        Color.White,
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                    )
                } else {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Label(
                            if (source == VideoSource.Camera && !hasPermission)
                                "需要相机权限"
                            else if (controller.error != null) "无法开始分析"
                            else "正在准备画面…",
                            color = Color.White,
                            size = 19,
                            weight = FontWeight.Bold
                        )
                        Label(
                            if (source == VideoSource.Camera && !hasPermission)
                                "允许相机权限后，即可在手机上实时识别。"
                            else "首次载入模型可能需要几秒钟",
                            color = Color(0xFFABBBD3),
                            size = 13
                        )
                    }
                }
            }

            // Only the camera source can reach this branch. A file source always gets the
            // statistics and controls.
            if (source == VideoSource.Camera && !hasPermission) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Action(
                        "允许相机",
                        modifier = Modifier.weight(1f),
                        onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }
                    )
                    Action(
                        "系统设置",
                        primary = false,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                    )
                }
            } else {
                // Counts only targets that are confirmed and not predicted in this frame. The
                // total next to it comes from the tracker's own running count.
                val confirmedTargets = frame?.tracking?.targets
                    ?.filter { !it.predicted && it.confirmed }
                    .orEmpty()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column {
                        Label("当前目标", color = muted, size = 11)
                        Label(
                            confirmedTargets.size.toString(),
                            color = blue,
                            size = 24,
                            weight = FontWeight.Bold
                        )
                    }
                    Column {
                        Label("本次轨迹", color = muted, size = 11)
                        Label(
                            (frame?.tracking?.totalConfirmed ?: 0).toString(),
                            color = navy,
                            size = 24,
                            weight = FontWeight.Bold
                        )
                    }
                    // fps is formatted to one decimal, so 12.46 shows as 12.5. The smaller line
                    // shows the time the last frame took, or 0 before the first frame.
                    Column {
                        Label("处理速度", color = muted, size = 11)
                        Label(
                            "${"%.1f".format(controller.fps)} FPS",
                            color = navy,
                            size = 17,
                            weight = FontWeight.Bold
                        )
                        Label("${frame?.elapsedMs ?: 0} ms", color = muted, size = 10)
                    }
                }

                // Position and duration use timeLabel, so 65,000 ms shows as 01:05.
                if (source is VideoSource.File) {
                    Label(
                        "${timeLabel(frame?.timestampMs ?: 0L)} / ${timeLabel(controller.durationMs)} · 视频分析不播放声音",
                        color = muted,
                        size = 11
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // At the end of the video, this button starts a new controller through the
                    // generation counter instead of toggling pause. It is disabled while an error
                    // is shown, and the retry action below handles that case.
                    Action(
                        when {
                            controller.ended -> "重新播放"
                            controller.paused -> "继续分析"
                            else -> "暂停分析"
                        },
                        enabled = controller.error == null,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (controller.ended) analysisGeneration++
                            else controller.pause(!controller.paused)
                        }
                    )
                    // For the camera, flipping cameraFacingFront is a controller key, so the
                    // camera restarts on the other lens. For a file, a new generation plays it
                    // from the start.
                    Action(
                        if (source == VideoSource.Camera) "切换镜头" else "重新开始",
                        primary = false,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (source == VideoSource.Camera) cameraFacingFront = !cameraFacingFront
                            else analysisGeneration++
                        }
                    )
                }
                // Only replaces the controller. Any clearing of ids or totals comes from the new
                // controller starting empty.
                if (source == VideoSource.Camera) {
                    TextButton(
                        onClick = { analysisGeneration++ },
                        text = "重新编号（清空本次轨迹）"
                    )
                }
                // Enabled only while frames are arriving and analysis is active, so dimming can't
                // start on a paused, finished or failed run.
                TextButton(
                    enabled = frame != null && active,
                    onClick = { dimmed = true },
                    text = "黑屏计时 · 保持识别"
                )
                Label(
                    "识别时保持唤醒；黑屏计时后轻触屏幕恢复画面。",
                    color = muted,
                    size = 11
                )
            }

            // Retry uses the same generation bump as a restart, so the failed controller is
            // released and rebuilt.
            controller.error?.let { error ->
                Label(error, color = Color(0xFFB64554), size = 13)
                Action("重试", primary = false, onClick = { analysisGeneration++ })
            }

            Column(
                modifier = Modifier
                    .heightIn(max = 80.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                val confirmedTargets = frame?.tracking?.targets
                    ?.filter { it.confirmed && !it.predicted }
                    .orEmpty()
                // Groups confirmed targets by class id. For example, classes 0, 0 and 2 give {0=2,
                // 2=1}. An id outside the label list is shown with a generic name and the number.
                val counts = confirmedTargets.groupingBy { it.box.classId }.eachCount()
                if (counts.isNotEmpty()) {
                    Label(
                        counts.entries.joinToString("　") { (id, n) ->
                            (model.labels.getOrElse(id) { "类别$id" }) + " $n"
                        },
                        size = 12,
                        color = navy
                    )
                }
                Label(
                    "实线为已确认目标，虚线为待确认或短时预测。人员使用 DeepSORT 外观匹配，其他类别使用运动匹配。",
                    size = 10,
                    color = muted
                )
                // limited comes from the frame and switches the note to the target cap text.
                Label(
                    if (frame?.limited == true) "密集场景仅跟踪置信度最高的 100 个目标" else "编号仅属于本次会话；遮挡过久或重新入画可能产生新编号。",
                    size = 10,
                    color = muted
                )
            }
        }
        }

        // The whole black surface is one click target that ends dimmed mode. Its content
        // description carries the same elapsed time for screen readers.
        if (dimmed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .semantics {
                        contentDescription = "识别用时 ${timeLabel(elapsedActive)}，点按恢复画面"
                    }
                    .clickable { dimmed = false },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Label(
                        timeLabel(elapsedActive),
                        color = muted,
                        size = 28,
                        weight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws every tracked target in the frame, predicted and unconfirmed ones included. Each gets a
 * colour from a five-entry palette chosen by its id. Dashed outlines mark predicted or unconfirmed
 * targets. Each box gets a trail polyline and a filled label above it.
 */
@Composable
private fun TrackOverlay(
    frame: VideoFrame,
    labels: List<String>,
    modifier: Modifier
) {
    val palette = listOf(
        Color(0xFF62A3FF),
        Color(0xFF40D8BD),
        Color(0xFFFFC466),
        Color(0xFFCC9AFF),
        Color(0xFFFF89B2)
    )
    Canvas(modifier) {
        // Matches ContentScale.Fit. For a 640×480 bitmap on a 1080×1080 canvas, sx is 1.6875 and
        // sy is 2.25, so scale is 1.6875, left is 0 and top is (1080 − 810) / 2 = 135.
        val sx = size.width / frame.bitmap.width.toFloat()
        val sy = size.height / frame.bitmap.height.toFloat()
        val scale = minOf(sx, sy)
        val left = (size.width - frame.bitmap.width * scale) / 2f
        val top = (size.height - frame.bitmap.height * scale) / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 12.dp.toPx()
            typeface = Typeface.DEFAULT_BOLD
        }
        frame.tracking.targets.forEach { target ->
            val box = target.box
            // Ids cycle through the palette. Id 1 and id 6 both get the first colour.
            val color = palette[(target.id - 1) % palette.size]
            // Clamps each box to the drawn image area. Using x0 and y0 as the lower bounds for x1
            // and y1 keeps the rectangle size from going negative.
            val x0 = (left + box.left * scale).coerceIn(left, size.width - left)
            val y0 = (top + box.top * scale).coerceIn(top, size.height - top)
            val x1 = (left + box.right * scale).coerceIn(x0, size.width - left)
            val y1 = (top + box.bottom * scale).coerceIn(y0, size.height - top)
            val stroke = 2.dp.toPx()
            // Dash pattern is 8 dp drawn and 5 dp gap. Solid lines mean a confirmed, currently
            // detected target.
            val dashed = target.predicted || !target.confirmed
            val dash = if (dashed) {
                PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 5.dp.toPx()))
            } else {
                null
            }
            drawRect(
                color = color,
                topLeft = Offset(x0, y0),
                size = Size(x1 - x0, y1 - y0),
                style = Stroke(width = stroke, pathEffect = dash)
            )

            // Trail points are scaled like the boxes but are not clamped, so they can extend into
            // the letterbox bars.
            target.trail.zipWithNext().forEach { (a, b) ->
                drawLine(
                    color = color.copy(alpha = 0.60f),
                    start = Offset(left + a.x * scale, top + a.y * scale),
                    end = Offset(left + b.x * scale, top + b.y * scale),
                    strokeWidth = 1.5.dp.toPx()
                )
            }

            val name = labels.getOrElse(box.classId) { "目标" }
            // Predicted targets show a fixed word instead of a score. Otherwise the score is
            // truncated, so 0.876 becomes 87%.
            val state = if (target.predicted) "预测" else "${(box.score * 100).toInt()}%"
            val textValue = "#${target.id} $name $state"
            val padding = 6.dp.toPx()
            val textWidth = paint.measureText(textValue) + padding * 2
            val labelWidth = minOf(textWidth, size.width)
            // The label starts at the box's left edge but is pushed left so it stays inside the
            // canvas. Its width is capped at the canvas width.
            val labelX = x0.coerceAtMost(size.width - labelWidth)
            // The 22 dp label sits just above the box. Near the top edge it is pinned at y = 0 and
            // overlaps the box instead.
            val labelY = (y0 - 22.dp.toPx()).coerceAtLeast(0f)
            drawRect(
                color = color,
                topLeft = Offset(labelX, labelY),
                size = Size(labelWidth, 22.dp.toPx())
            )
            paint.color = android.graphics.Color.rgb(12, 28, 52)
            // Text uses the native canvas because Compose's DrawScope here has no plain text call.
            // The baseline sits 16 dp into the 22 dp label, and the text is always dark on the
            // palette fill.
            drawContext.canvas.nativeCanvas.drawText(
                textValue,
                labelX + padding,
                labelY + 16.dp.toPx(),
                paint
            )
        }
    }
}

/**
 * Minutes are not wrapped into hours, so 3,725,000 ms gives 3725 s and prints 62:05. Milliseconds
 * are truncated, so 59,999 ms prints 00:59.
 */
private fun timeLabel(ms: Long): String {
    val totalSeconds = ms / 1_000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d".format(minutes, seconds)
}
