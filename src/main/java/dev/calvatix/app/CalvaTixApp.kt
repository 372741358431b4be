/*
 * Builds the app's whole Compose screen from MainViewModel state: a header with status lines, one
 * of three tabs inside a scrolling column, and a tab bar pinned below it. The tabs read view-model
 * fields directly and send user actions back through its methods, while form and picker state
 * stays local to each composable. Photos come in through activity-result launchers and are passed
 * to loadPhoto. A chosen video or the live camera is held in CalvaTixApp as a VideoSource. Card,
 * Field and Choices are the layout pieces the tabs share.
 */
package dev.calvatix.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlin.math.roundToInt

/**
 * The main screen: recognition (tab 0), models and 「我的」, with the busy, message and error lines
 * above the tab bar. A tracking entry replaces the whole screen with VideoScreen until it closes.
 */
@Composable
fun CalvaTixApp(viewModel: MainViewModel = viewModel()) {
    // The source being tracked, or null while the tabs are shown. It is held with plain remember,
    // so it lasts only as long as this composition, and RecognitionTab sets it through onTrack.
    var tracking by remember { mutableStateOf<VideoSource?>(null) }
    val model = viewModel.selected
    // Copied into a local because a delegated property cannot be smart-cast to non-null in the
    // check below.
    val source = tracking
    // Both values must be present. With a source but no model, the tabs stay on screen and
    // tracking keeps its value, so VideoScreen opens as soon as a model becomes selected.
    if (source != null && model != null) {
        // The close callback clears tracking, which recomposes back to the tabs; the return stops
        // the tab layout from also being emitted.
        VideoScreen(model, viewModel.confidence, source) { tracking = null }
        return
    }
    // The inner column gets weight 1f, so it takes the leftover height and the tab bar stays at
    // the bottom; safeDrawingPadding keeps both clear of system bars.
    Column(Modifier.fillMaxSize().background(surface).safeDrawingPadding()) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Label("CalvaTix", color = navy, size = 22, weight = FontWeight.Bold)
                    // The subtitle is looked up by index, so tab must stay within 0–2, the same
                    // range the tab bar writes.
                    Label(listOf("本机识别", "检测模型", "账户与服务器")[viewModel.tab], color = muted, size = 11)
                }
                Badge("本机运行", pale, blue)
            }
            // busy is text rather than a flag: blank means idle, and any other text is shown in
            // the badge.
            if (viewModel.busy.isNotBlank()) Badge(viewModel.busy, pale, blue)
            viewModel.message?.let { Label(it, color = blue, size = 13) }
            // message and error are independent, so both lines can show at once.
            viewModel.error?.let { Label(it, color = Color(0xFFB64554), size = 13) }
            when (viewModel.tab) {
                0 -> RecognitionTab(viewModel) { tracking = it }
                1 -> ModelsTab(viewModel)
                else -> AccountTab(viewModel)
            }
        }
        // The index written to viewModel.tab comes from this list's order, which must match the
        // branches of the when above.
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("识别", "模型", "我的").forEachIndexed { index, name ->
                Action(name, primary = viewModel.tab == index, modifier = Modifier.weight(1f)) { viewModel.tab = index }
            }
        }
    }
}

/**
 * clip comes before background so the white fill takes the rounded shape, and padding comes after
 * it so the inset lies inside the fill.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(label, color = muted, size = 11)
        BasicTextField(
            value,
            onChange,
            singleLine = true,
            textStyle = TextStyle(color = navy, fontSize = 15.sp),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surface).padding(10.dp),
        )
    }
}

/**
 * Choices in rows of three; the chosen one is shown as the primary action.
 */
@Composable
private fun Choices(values: List<String>, chosen: String, name: (String) -> String = { it }, onChoose: (String) -> Unit) {
    // Values are laid out three to a row. With five values, the second row holds two and gets one
    // empty weighted Box, so its buttons keep a third of the width each.
    values.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { value -> Action(name(value), primary = value == chosen, modifier = Modifier.weight(1f)) { onChoose(value) } }
            // Filler is added only when there is more than one row, so a short list such as public
            // and mine spreads over the full width.
            if (values.size > 3) repeat(3 - row.size) { Box(Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun RecognitionTab(viewModel: MainViewModel, onTrack: (VideoSource) -> Unit) {
    val context = LocalContext.current
    // Saved across recreation because the camera runs outside this activity, and the result
    // callback still needs the Uri the photo was written to.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture only reports success; the image itself is read from photoUri, and nothing is
    // loaded when taken is false.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> photoUri?.takeIf { taken }?.let(viewModel::loadPhoto) }
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::loadPhoto) }
    // A chosen video skips the view model and goes straight to onTrack as a file source.
    val chooseVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { onTrack(VideoSource.File(it)) } }
    val model = viewModel.selected
    Card {
        Label("当前模型", color = muted, size = 11)
        Label(model?.name ?: "尚未选择模型，请在「模型」中导入或下载", color = navy, size = 16, weight = FontWeight.Bold)
        model?.let { Label("${categoryName(it.category)} · ${it.labels.size} 个类别 · 输入 ${it.inputSize}", color = muted, size = 12) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Action("拍照识别", modifier = Modifier.weight(1f)) {
            // The camera app writes the photo to cacheDir/photos, which file_paths shares.
            val photo = File(context.cacheDir, "photos/capture.jpg").apply { parentFile?.mkdirs() }
            // photoUri is stored before launch so the callback can find the file. The authority
            // must be the one the FileProvider is registered under, or getUriForFile fails.
            FileProvider.getUriForFile(context, "${context.packageName}.files", photo).also { photoUri = it; takePhoto.launch(it) }
        }
        Action("选择照片", primary = false, modifier = Modifier.weight(1f)) { choosePhoto.launch("image/*") }
    }
    Card {
        // confidence is a fraction shown as a whole percent: 0.25 reads 25%, and roundToInt hides
        // float drift from repeated 0.05 steps.
        Label("置信度 ${(viewModel.confidence * 100).roundToInt()}%", color = navy, size = 14, weight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Steps of 5 %, kept within 5–95 %.
            Action("−", primary = false, modifier = Modifier.weight(1f)) { viewModel.confidence = (viewModel.confidence - 0.05f).coerceAtLeast(0.05f) }
            Action("+", primary = false, modifier = Modifier.weight(1f)) { viewModel.confidence = (viewModel.confidence + 0.05f).coerceAtMost(0.95f) }
            Action("重新识别", modifier = Modifier.weight(2f)) { viewModel.recognize() }
        }
    }
    (viewModel.annotatedImage ?: viewModel.sourceImage)?.let { image ->
        val scale = remember(image) { mutableFloatStateOf(1f) }
        // Both states are keyed on the image, so a new photo or annotation starts again at scale 1
        // with no offset.
        val offset = remember(image) { mutableStateOf(Offset.Zero) }
        // The clipped 320 dp frame keeps a zoomed image inside its rounded corners.
        Box(Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(22.dp)).background(Color(0xFF101F38))) {
            // The annotated image wins over the source once both exist. pointerInput is keyed on
            // the image, so the gesture handler restarts with the new states.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = "识别结果",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(image, TransformPointerInputHandler(scale, offset))
                    .graphicsLayer {
                        // Because the states are read inside graphicsLayer, zoom and pan redraw
                        // the layer without recomposing this tab.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
            )
        }
    }
    // Labels come from resultModel, not from selected, and are empty when it is null; detectionTag
    // gets each box together with its position in the list.
    viewModel.result?.let { result ->
        val labels = viewModel.resultModel?.labels.orEmpty()
        Card {
            Label("${result.boxes.size} 个目标 · 用时 ${result.elapsedMs} ms", color = navy, size = 14, weight = FontWeight.Bold)
            result.boxes.forEachIndexed { order, box ->
                Label(detectionTag(order, box, labels), color = muted, size = 12)
            }
        }
        Action("保存到相册", modifier = Modifier.fillMaxWidth()) { viewModel.saveResult() }
    }
    Card {
        Label("视频与实时跟踪", color = navy, size = 14, weight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both actions are disabled without a model, because CalvaTixApp shows VideoScreen
            // only when one is selected.
            Action("实时跟踪", enabled = model != null, modifier = Modifier.weight(1f)) { onTrack(VideoSource.Camera) }
            Action("视频跟踪", primary = false, enabled = model != null, modifier = Modifier.weight(1f)) { chooseVideo.launch("video/*") }
        }
    }
}

@Composable
private fun ModelsTab(viewModel: MainViewModel) {
    // The form state uses remember, and the when in CalvaTixApp swaps tabs, so leaving this tab
    // drops half-filled entries and the defaults return.
    var file by remember { mutableStateOf<Uri?>(null) }
    var name by remember { mutableStateOf("") }
    var labels by remember { mutableStateOf("") }
    var decoder by remember { mutableStateOf("yolov8") }
    var size by remember { mutableStateOf("640") }
    var category by remember { mutableStateOf("general") }
    val chooseFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) file = uri }
    Label("本机模型", color = navy, size = 17, weight = FontWeight.Bold)
    if (viewModel.models.isEmpty()) Label("手机上还没有模型", color = muted, size = 12)
    viewModel.models.forEach { model ->
        Card {
            Label(model.name, color = navy, size = 15, weight = FontWeight.Bold, maxLines = 1)
            Label("${categoryName(model.category)} · ${formatBytes(model.sizeBytes)} · ${model.decoder} · ${model.labels.size} 个类别", color = muted, size = 11)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val chosen = model.id == viewModel.selectedId
                // The selected model's button is drawn pale and reads 已选择, but a tap still calls
                // selectModel.
                Action(if (chosen) "已选择" else "选择", primary = !chosen, modifier = Modifier.weight(1f)) { viewModel.selectModel(model) }
                Action("删除", primary = false, modifier = Modifier.weight(1f)) { viewModel.deleteModel(model) }
            }
        }
    }
    Card {
        Label("导入 ONNX 模型", color = navy, size = 15, weight = FontWeight.Bold)
        // Any MIME type may be picked; the file type is not checked here.
        Action(if (file == null) "选择 ONNX 文件" else "已选择文件 · 重新选择", primary = false, modifier = Modifier.fillMaxWidth()) { chooseFile.launch("*/*") }
        Field("模型名称", name) { name = it }
        Field("类别标签（逗号分隔，可留空读取模型元数据）", labels) { labels = it }
        Field("输入尺寸", size) { size = it }
        Label("解码格式", color = muted, size = 11)
        Choices(listOf("yolov8", "yolov5", "end2end"), decoder) { decoder = it }
        Label("用途", color = muted, size = 11)
        Choices(listOf("general", "person", "skewer", "rod", "circle"), category, ::categoryName) { category = it }
        Action("导入模型", enabled = file != null, modifier = Modifier.fillMaxWidth()) {
            // A size that is not a whole number is sent as 0: abc gives 0, while " 320 " gives
            // 320. Name and labels are sent as typed.
            file?.let { viewModel.importModel(it, name, labels, decoder, size.trim().toIntOrNull() ?: 0, category) }
        }
    }
    Label("云端模型库", color = navy, size = 17, weight = FontWeight.Bold)
    Choices(listOf("public", "mine"), viewModel.cloudScope, { if (it == "public") "公开模型" else "我的模型" }) { viewModel.fetchCloud(it) }
    // cloudLoaded tells apart nothing fetched yet from a fetch that returned no models.
    if (!viewModel.cloudLoaded) Label("选择范围以获取服务器上的模型", color = muted, size = 12)
    else if (viewModel.remoteModels.isEmpty()) Label("服务器上暂无模型", color = muted, size = 12)
    viewModel.remoteModels.forEach { model ->
        Card {
            Label(model.name, color = navy, size = 15, weight = FontWeight.Bold, maxLines = 1)
            Label("${categoryName(model.category)} · ${formatBytes(model.sizeBytes)}", color = muted, size = 11)
            if (model.description.isNotBlank()) Label(model.description, color = muted, size = 12)
            Action("下载", modifier = Modifier.fillMaxWidth()) { viewModel.download(model) }
        }
    }
}

@Composable
private fun AccountTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    // The field edits a local copy keyed on serverUrl. When the view model stores a different
    // form, such as the address without its trailing slash, the field resets to match it.
    var server by remember(viewModel.serverUrl) { mutableStateOf(viewModel.serverUrl) }
    Card {
        Field("模型服务器地址", server) { server = it }
        Action("保存地址", modifier = Modifier.fillMaxWidth()) { viewModel.saveServer(server) }
    }
    Card {
        Label("账户", color = muted, size = 11)
        // Read once into a local so the branch below can treat it as non-null.
        val code = viewModel.loginCode
        // The order matters: the signed-in state wins over a pending code, and the sign-in button
        // appears only when neither applies.
        when {
            viewModel.loggedIn -> {
                Label(viewModel.email.ifBlank { "已登录" }, color = navy, size = 16, weight = FontWeight.Bold)
                Action("退出登录", primary = false, modifier = Modifier.fillMaxWidth()) { viewModel.logout() }
            }
            code != null -> {
                Label("验证码 $code", color = navy, size = 20, weight = FontWeight.Bold)
                Label(viewModel.loginUrl.orEmpty(), color = muted, size = 11)
                Label("请在浏览器中完成登录，完成后自动返回", color = muted, size = 12)
                Action("取消登录", primary = false, modifier = Modifier.fillMaxWidth()) { viewModel.cancelLogin() }
            }
            else -> {
                Label("未登录", color = navy, size = 16, weight = FontWeight.Bold)
                Action("浏览器登录", modifier = Modifier.fillMaxWidth()) {
                    // login is given the step that opens a page; here that step starts whatever
                    // activity handles ACTION_VIEW for the address.
                    viewModel.login { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
        }
    }
    Card {
        Label("使用统计", color = muted, size = 11)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Label("识别次数 ${viewModel.inferenceCount}", color = navy, size = 15, weight = FontWeight.Bold)
            Label("已保存 ${viewModel.savedCount}", color = navy, size = 15, weight = FontWeight.Bold)
        }
    }
}
