package dev.calvatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val appContext: android.app.Application get() = ApplicationProvider.getApplicationContext()

/**
 * Android keeps one Application and data folder per process; Robolectric makes new ones for each
 * test, so the caches that libraries keep in statics (the view model factory's Application,
 * FileProvider's roots) are emptied first. Order it before the activity rule.
 */
class FreshProcess : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }
}

/** The one MainViewModel that CalvaTixApp uses in this activity. */
val MainActivity.viewModel: MainViewModel get() = ViewModelProvider(this)[MainViewModel::class.java]

/** The model files kept on the phone. */
val modelFiles: List<File> get() = File(appContext.filesDir, "models").listFiles { file -> file.name.endsWith(".onnx") }!!.toList()

/** Lets the view model's task finish: idles the main looper until busy is cleared. */
fun MainViewModel.await(): MainViewModel {
    val end = System.currentTimeMillis() + 60_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    } while (busy.isNotBlank() && System.currentTimeMillis() < end)
    return this
}

/** What the activity's window shows now. */
fun MainActivity.screenshot(): Bitmap {
    val root = window.decorView
    return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
}

/** A file Uri holding a copy of a test resource, e.g. "models/detector.onnx". */
fun resourceUri(name: String): Uri {
    val file = File(appContext.cacheDir, name.substringAfterLast('/'))
    AppLauncher::class.java.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return Uri.fromFile(file)
}

/** A grey picture with coloured squares, each given as (colour, left, top, side). */
fun picture(width: Int, height: Int, vararg patches: IntArray): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.GRAY)
    val paint = Paint()
    patches.forEach { (color, left, top, side) ->
        paint.color = color
        canvas.drawRect(left.toFloat(), top.toFloat(), (left + side).toFloat(), (top + side).toFloat(), paint)
    }
    return bitmap
}

fun pngUri(bitmap: Bitmap, name: String = "photo.png"): Uri {
    val file = File(appContext.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Imports the test detector the way the import form does and selects it. */
fun MainViewModel.importDetector(name: String = "色块检测"): MainViewModel {
    importModel(resourceUri("models/detector.onnx"), name, "", "yolov8", 640, "person")
    return await()
}
