package pl.welnezo.teyrox

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app against the station's stand-in (README: "Start the app"): runs it for
 * -Dlaunch.seconds (20) and writes a PNG of the screen to target/screen.png. Surefire leaves it
 * out of the test run unless -Dtest=Launcher names it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class Launcher {
    @get:Rule
    val host = Host()

    @Test
    fun launch() {
        Station.start(File("stubs/data"))
        val activity = host.start()
        host.run(System.getProperty("launch.seconds", "20").toLong() * 1000)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $file")
    }
}
