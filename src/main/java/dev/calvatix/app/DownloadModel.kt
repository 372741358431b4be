/*
 * Downloads a model into a randomly named file in the store directory and returns what the
 * detector's load gives for that path.
 */
package dev.calvatix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.util.UUID

internal suspend fun MainViewModel.downloadModel(item: ModelInfo): ModelInfo = withContext(Dispatchers.IO) {
    val target = File(store.directory, "${UUID.randomUUID()}.onnx")
    try {
        api.download(item, target)
        detector.load(item.copy(localPath = target.absolutePath))
    } catch (e: Throwable) {
        // Any failure removes the partial file, then rethrows so the caller still sees the error.
        target.delete(); throw e
    }
}
