package dev.calvatix.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Unwraps nested ContextWrappers until an Activity is reached, or returns null.
 */
fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Keeps the screen on while composed with [enabled] set. On dispose the flag is cleared again
 * unless it was already set before.
 */
@Composable
fun KeepScreenAwake(enabled: Boolean) {
    val window = LocalContext.current.activity()?.window
    DisposableEffect(window, enabled) {
        val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // A missing window counts as already kept, so dispose never clears a flag.
        val wasKept = window?.attributes?.flags?.and(flag) != 0
        if (enabled) window?.addFlags(flag)
        onDispose {
            if (enabled && !wasKept) window?.clearFlags(flag)
        }
    }
}
