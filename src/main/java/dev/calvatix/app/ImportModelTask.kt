/*
 * Validates the model name and input size, imports the model file on the IO dispatcher, saves the
 * extended list, then publishes it, selects the new model and switches to tab 0.
 */
package dev.calvatix.app

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.importModelTask(
    name: String,
    size: Int,
    uri: Uri,
    category: String,
    labels: String,
    decoderName: String,
) {
    require(name.isNotBlank()) { "请为模型填写名称" }
    // For example 640 passes, while 650 (not a multiple of 32) and 4096 (over 2048) throw.
    require(size in 32..2048 && size % 32 == 0) { "输入尺寸需为 32 的倍数，范围 32–2048" }
    val imported = withContext(Dispatchers.IO) {
        importModelFile(uri, name, category, labels, size, decoderName)
    }
    val next = models + imported
    withContext(Dispatchers.IO) { saveImportedModels(next) }
    models = next
    selectModel(imported)
    tab = 0
    message = "模型已导入，${imported.labels.size} 个类别，可以开始拍照识别"
}
