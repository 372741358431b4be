/*
 * Entry activity that draws edge to edge and shows CalvaTixApp as its content.
 */
package dev.calvatix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both system bars get transparent scrims in the light style.
    enableEdgeToEdge(SystemBarStyle.light(0,0), SystemBarStyle.light(0,0))
    setContent { CalvaTixApp() }
  }
}
