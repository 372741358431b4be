/*
 * Turns person boxes in a bitmap into 512-value appearance embeddings with an ONNX Runtime model
 * loaded from app assets. The constructor builds one session. encode crops each box, scales it to
 * 128×256 and normalizes it into planar RGB. It then runs the model on batches of up to eight
 * boxes and returns the embeddings in the same order as the boxes. close releases the session, so
 * encode must not be called afterwards.
 */
package dev.calvatix.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.nio.FloatBuffer

class AppearanceEncoder(context: Context) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    /**
     * The options object is closed by use once the session has been created, with two intra-op
     * threads and full graph optimization.
     */
    private val session = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(2)
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // The whole model file is read into memory and handed to the session as bytes.
        val model = context.assets.open("osnet_x0_25.onnx").use { it.readBytes() }
        env.createSession(model, options)
    }

    fun encode(bitmap: Bitmap, boxes: List<Detection>): List<FloatArray> {
        val width = 128
        val height = 256
        val pixelCount = width * height
        val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
        val std = floatArrayOf(0.229f, 0.224f, 0.225f)
        val output = mutableListOf<FloatArray>()
        // One crop bitmap and one pixel buffer are reused for every box, and the finally block
        // recycles the crop even when inference throws.
        val crop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(crop)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val pixels = IntArray(pixelCount)
        try {
            boxes.chunked(8).forEach { batch ->
                val values = FloatArray(batch.size * pixelCount * 3)
                batch.forEachIndexed { index, person ->
                    val left = person.left.coerceIn(0f, bitmap.width - 1f)
                    val top = person.top.coerceIn(0f, bitmap.height - 1f)
                    val right = person.right.coerceIn(left + 1f, bitmap.width.toFloat())
                    val bottom = person.bottom.coerceIn(top + 1f, bitmap.height.toFloat())
                    canvas.drawBitmap(
                        bitmap,
                        Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()),
                        RectF(0f, 0f, width.toFloat(), height.toFloat()),
                        paint,
                    )
                    crop.getPixels(pixels, 0, width, 0, 0, width, height)
                    // Planar RGB layout, normalized per channel
                    for (channel in 0 until 3) {
                        for (pixel in 0 until pixelCount) {
                            // Shifts of 16, 8 and 0 pick red, green and blue out of the ARGB int,
                            // so channel 0 of 0xFF204080 gives 0x20.
                            val raw = (pixels[pixel] shr (16 - channel * 8)) and 0xff
                            // The offset orders values by batch item, then channel, then pixel,
                            // which matches the [batch, 3, height, width] tensor shape built
                            // below.
                            values[(index * 3 + channel) * pixelCount + pixel] =
                                (raw / 255f - mean[channel]) / std[channel]
                        }
                    }
                }
                OnnxTensor.createTensor(
                    env,
                    FloatBuffer.wrap(values),
                    longArrayOf(batch.size.toLong(), 3L, height.toLong(), width.toLong()),
                ).use { inputTensor ->
                    session.run(mapOf(session.inputNames.first() to inputTensor)).use { result ->
                        val tensor = result[0] as OnnxTensor
                        val buffer = tensor.floatBuffer
                        // check throws IllegalStateException with the given message unless the
                        // output shape is exactly [batch size, 512].
                        check(tensor.info.shape.contentEquals(longArrayOf(batch.size.toLong(), 512L))) { "外观模型输出无效" }
                        repeat(batch.size) {
                            val embedding = FloatArray(512)
                            // Each get advances the buffer position, so successive repeats read
                            // consecutive 512-float rows in box order.
                            buffer.get(embedding)
                            output += embedding
                        }
                    }
                }
            }
        } finally {
            crop.recycle()
        }
        return output
    }

    /**
     * Only the session is closed, and the shared environment is left open.
     */
    override fun close() = session.close()
}
