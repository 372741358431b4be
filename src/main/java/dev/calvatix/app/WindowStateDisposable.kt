/*
 * Puts the window back as it was before dimming when the effect is disposed, but only while the
 * dimmed flag is still set and a window exists. Each saved system-bar setting is reapplied only if
 * it was recorded, and then the system bars are shown again.
 */
package dev.calvatix.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class WindowStateDisposable(
    private val window: Window?,
    private val barsBehavior: Int?,
    private val insets: WindowInsetsControllerCompat?,
    private val lightStatus: Boolean?,
    private val lightNavigation: Boolean?,
    private val dimmed: MutableState<Boolean>,
    private val brightness: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        if (dimmed.value && window != null) {
            // Assigning the attributes back, rather than only changing them in place, is what
            // makes the window apply the new brightness.
            window.attributes = window.attributes.apply {
                // A null saved brightness falls back to BRIGHTNESS_OVERRIDE_NONE, which hands
                // brightness back to the system.
                screenBrightness = brightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
            // A null insets controller skips all of the bar restoration, but the brightness reset
            // above still happens.
            barsBehavior?.let { insets?.systemBarsBehavior = it }
            lightStatus?.let { insets?.isAppearanceLightStatusBars = it }
            lightNavigation?.let { insets?.isAppearanceLightNavigationBars = it }
            insets?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
