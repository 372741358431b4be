/*
 * Writes the updated model list through the store off the main thread.
 */
package dev.calvatix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.saveImportedModels(updated: List<ModelInfo>) {
    withContext(Dispatchers.IO) {
        store.save(updated)
    }
}
