/*
 * Copies a picked content URI into a new file in the store directory, builds model metadata from
 * the form fields, and has the detector load it. The copy streams in 64 KiB chunks and stops past
 * 1 GiB. Any failure deletes the partial file and rethrows.
 */
package dev.calvatix.app

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.util.UUID

internal suspend fun MainViewModel.importModelFile(
        uri: Uri,
        name: String,
        category: String,
        labelsText: String,
        inputSize: Int,
        decoderName: String,
    ): ModelInfo =
        withContext(Dispatchers.IO) {
            val id = UUID.randomUUID().toString()
            val target = File(store.directory, "$id.onnx")
            try {
                val resolver = context.contentResolver
                var copied = 0L
                // A null stream falls to the elvis branch and throws.
                resolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Checked before writing, so a chunk that takes the total to 1 GiB
                            // plus one byte is rejected before it reaches disk.
                            require(copied <= 1024L * 1024 * 1024) { "模型超过 1 GB；请选择移动端模型" }
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: error("无法读取所选文件")
                val info =
                    ModelInfo(
                        id,
                        name.trim(),
                        "从本机导入",
                        category,
                        labelsText.split(',', '，', '\n').map(String::trim).filter(String::isNotBlank),
                        inputSize,
                        decoderName,
                        target.length(),
                        localPath = target.absolutePath,
                    )
                detector.load(info)
            } catch (e: Throwable) {
                target.delete()
                throw e
            }
        }
