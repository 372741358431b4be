/*
 * Draws a detection's boxes on the image using the model's labels.
 */
package dev.calvatix.app

import android.graphics.Bitmap

fun annotateDetection(image: Bitmap, detection: InferenceResult, model: ModelInfo): Bitmap =
    annotate(image, detection.boxes, model.labels)
