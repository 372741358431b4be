/*
 * Saves the updated list, then deletes the replaced model's file if one is given, on the IO
 * dispatcher.
 */
package dev.calvatix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

internal suspend fun MainViewModel.saveAndRemoveOld(updated: List<ModelInfo>, old: ModelInfo?) =
    withContext(Dispatchers.IO) { store.save(updated); old?.let { File(it.localPath).delete() } }
