package dev.calvatix.app

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Constructing the store creates the models directory, so the temporary file and the index always
 * share a directory.
 */
class ModelStore(context: Context) { private val root = File(context.filesDir, "models").apply { mkdirs() }; private val index = File(root, "index.json")
    val directory get() = root
    // An unreadable index yields no models; entries whose model file is missing are dropped.
    fun read(): List<ModelInfo> = if (!index.exists()) emptyList() else runCatching { JSONArray(index.readText()).let { a -> List(a.length()) { ModelInfo.from(a.getJSONObject(it)) } }.filter { it.installed } }.getOrDefault(emptyList())
    // Writes to a temporary file first, then renames it over the index.
    fun save(models: List<ModelInfo>) = File(root, "index.tmp").let { f -> f.writeText(JSONArray(models.map { it.json() }).toString(2)); if (!f.renameTo(index)) error("无法保存模型目录") }
}
