/*
 * Turns a flat detector output tensor into scored boxes and then removes overlapping boxes. decode
 * checks the shape against the decoder kind and class count, reads candidates in either tensor
 * layout, keeps finite boxes above the threshold, and passes them to nms, which uses iou.
 */
package dev.calvatix.app

import kotlin.math.max
import kotlin.math.min

object YoloDecoder {
    fun decode(
        data: FloatArray,
        shape: LongArray,
        decoder: String,
        classes: Int,
        letterbox: Letterbox,
        threshold: Float,
        iouThreshold: Float = 0.45f,
    ): List<Detection> {
        require(classes > 0) { "模型必须提供类别标签" }
        require(shape.size == 3 && shape[0] == 1L) { "仅支持 batch=1 的三维检测输出，实际 ${shape.contentToString()}" }
        require(shape[1] > 0 && shape[2] > 0 && shape[1] * shape[2] == data.size.toLong()) { "检测输出维度不匹配" }
        require(decoder in setOf("yolov8", "yolov5", "end2end")) { "不支持的模型解码器" }
        val end2End = decoder == "end2end"
        // Field count per candidate: four box values, plus an objectness value for yolov5, plus
        // one score per class. end2end rows always have six fields. With 80 classes, yolov8 gives
        // 84 fields and yolov5 gives 85.
        val fields = if (end2End) 6 else (if (decoder == "yolov5") 5 else 4) + classes
        // For example, yolov8 output [1, 84, 8400] is field-major with 8400 candidates, while [1,
        // 8400, 84] is candidate-major. end2end output is always read candidate-major.
        val isRow = !end2End && shape[1] == fields.toLong()
        require(if (isRow) shape[1] == fields.toLong() else shape[2] == fields.toLong()) {
            "输出 ${shape.contentToString()} 与 $classes 个标签及 $decoder 不匹配；请核对标签顺序与导出格式"
        }
        val count = (if (isRow) shape[2] else shape[1]).toInt()
        // Field-major layout when the fields run along the second dimension, candidate-major otherwise.
        fun valueAt(candidate: Int, field: Int): Float = data[if (isRow) field * count + candidate else candidate * fields + field]

        val candidates = buildList {
            repeat(count) { index ->
                val score: Float
                val classId: Int
                if (end2End) {
                    score = valueAt(index, 4)
                    val classValue = valueAt(index, 5)
                    // The class id must be a finite whole number inside the label range, or the
                    // candidate is skipped.
                    if (!classValue.isFinite() || classValue != classValue.toInt().toFloat()) return@repeat
                    classId = classValue.toInt()
                    if (classId !in 0 until classes) return@repeat
                } else {
                    val offset = if (decoder == "yolov5") 5 else 4
                    var best = -1f
                    var bestClass = 0
                    for (candidate in 0 until classes) {
                        val next = valueAt(index, offset + candidate)
                        if (next > best) {
                            best = next
                            bestClass = candidate
                        }
                    }
                    classId = bestClass
                    // yolov5 multiplies the best class score by the objectness value in field 4.
                    score = best * if (decoder == "yolov5") valueAt(index, 4) else 1f
                }
                // The small slack above 1 allows for rounding. Larger scores, and NaN or infinite
                // ones, are dropped.
                if (!score.isFinite() || score < threshold || score > 1.001f) return@repeat
                val centerX = valueAt(index, 0)
                val centerY = valueAt(index, 1)
                val width = valueAt(index, 2)
                val height = valueAt(index, 3)
                if (!centerX.isFinite() || !centerY.isFinite() || !width.isFinite() || !height.isFinite()) return@repeat
                // end2end values are passed through directly as left, top, right and bottom, while
                // the other decoders first turn the center and size into corners.
                val box = if (end2End) {
                    Detection(
                        classId,
                        score,
                        letterbox.x(centerX),
                        letterbox.y(centerY),
                        letterbox.x(width),
                        letterbox.y(height),
                    )
                } else {
                    Detection(
                        classId,
                        score,
                        letterbox.x(centerX - width / 2),
                        letterbox.y(centerY - height / 2),
                        letterbox.x(centerX + width / 2),
                        letterbox.y(centerY + height / 2),
                    )
                }
                if (box.right > box.left && box.bottom > box.top) add(box)
            }
        }
        return nms(candidates, iouThreshold)
    }

    /**
     * Greedy per-class suppression: boxes are taken in descending score order, and a box is kept
     * unless an already kept box of the same class overlaps it by more than iouThreshold. Output
     * stops at limit boxes.
     */
    fun nms(boxes: List<Detection>, iouThreshold: Float, limit: Int = 1000): List<Detection> {
        val result = mutableListOf<Detection>()
        // Only the 10,000 highest-scoring boxes are considered, bounding the pairwise-IoU cost.
        for (box in boxes.sortedByDescending { it.score }.take(10_000)) {
            if (result.none { it.classId == box.classId && iou(it, box) > iouThreshold }) {
                result += box
            }
            if (result.size >= limit) break
        }
        return result
    }

    fun iou(a: Detection, b: Detection): Float {
        val intersection = max(0f, min(a.right, b.right) - max(a.left, b.left)) *
            max(0f, min(a.bottom, b.bottom) - max(a.top, b.top))
        val union = (a.right - a.left) * (a.bottom - a.top) + (b.right - b.left) * (b.bottom - b.top) - intersection
        // For boxes (0,0,2,2) and (1,1,3,3), the intersection is 1 and the union is 4+4-1=7, which
        // gives about 0.14. A union that is zero or negative returns 0 instead of dividing.
        return if (union <= 0f) 0f else intersection / union
    }
}
