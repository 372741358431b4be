/*
 * Holds one model's metadata, with defaults for every optional field. It converts to and from a
 * JSON object using the same keys, and can check whether the model's file is present on disk.
 */
package dev.calvatix.app

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ModelInfo(val id: String, val name: String, val description: String = "", val category: String = "general", val labels: List<String> = emptyList(), val inputSize: Int = 640, val decoder: String = "yolov8", val sizeBytes: Long = 0, val sha256: String = "", val visibility: String = "private", val localPath: String = "", val downloadUrl: String = "") {
    /**
     * True only when localPath is non-blank and names an existing regular file; it is checked
     * again on every read.
     */
    val installed get() = localPath.isNotBlank() && File(localPath).isFile
    @Throws(JSONException::class)
    fun json() = JSONObject().put("id", id).put("name", name).put("description", description).put("category", category).put("labels", JSONArray(labels)).put("inputSize", inputSize).put("decoder", decoder).put("sizeBytes", sizeBytes).put("sha256", sha256).put("visibility", visibility).put("localPath", localPath).put("downloadUrl", downloadUrl)
    /**
     * Parsing throws JSONException if id or name is missing. Other missing keys take the
     * constructor's defaults, except that absent strings and sizeBytes become empty or 0.
     */
    companion object { @Throws(JSONException::class) fun from(j: JSONObject) = ModelInfo(j.getString("id"), j.getString("name"), j.optString("description"), j.optString("category", "general"), j.optJSONArray("labels")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(), j.optInt("inputSize", 640), j.optString("decoder", "yolov8"), j.optLong("sizeBytes"), j.optString("sha256"), j.optString("visibility", "private"), j.optString("localPath"), j.optString("downloadUrl")) }
}
