/*
 * Runs a composable effect's cleanup when it is disposed: it removes the lifecycle observer from
 * the owner, then closes the video controller.
 */
package dev.calvatix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val controller: VideoController,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        controller.close()
    }
}
