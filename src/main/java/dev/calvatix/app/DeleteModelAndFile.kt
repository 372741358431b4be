/*
 * Closes the detector, saves the updated list, then deletes the model's file, all on the IO
 * dispatcher.
 */
package dev.calvatix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

internal suspend fun MainViewModel.deleteModelAndFile(updated: List<ModelInfo>, model: ModelInfo) =
    withContext(Dispatchers.IO) {
        detector.close()
        store.save(updated)
        File(model.localPath).delete()
    }
