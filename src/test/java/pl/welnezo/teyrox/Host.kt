package pl.welnezo.teyrox

import android.content.ComponentName
import android.media.audiofx.Equalizer
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Does the Android host's part for the app under Robolectric: creates RadioService and hands its
 * binder to bindService, starts MainActivity, and while it runs the main looper it delivers each
 * intent that the app starts the service with to onStartCommand, as Android would. As a test rule
 * it destroys both after the test.
 */
class Host : ExternalResource() {
    val app = RuntimeEnvironment.getApplication()
    lateinit var service: RadioService
    lateinit var activity: MainActivity
    private var serviceController: ServiceController<RadioService>? = null
    private var controller: ActivityController<MainActivity>? = null
    private var startId = 0
    private var crash: Throwable? = null

    /** Starts the app, then opens the bottom bar's item when one is given. */
    fun start(navigationItem: Int? = null): MainActivity {
        // An exception that reaches the main thread's handler would end the app on a device; here
        // the next run of the looper throws it into the test.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
        serviceController = Robolectric.buildService(RadioService::class.java).create().also { service = it.get() }
        // Robolectric's Equalizer has five bands but neither their levels, range nor frequencies;
        // a device's: -15..15 dB, 60 Hz to 14 kHz, every band at 0.
        service.equalizer?.run {
            setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
            listOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000).forEachIndexed { band, milliHertz ->
                setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, band), intArrayOf(milliHertz))
                setBandLevel(band.toShort(), 0)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), service.onBind(null)
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }
        navigationItem?.let { activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = it }
        return activity
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds. */
    fun runUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun run(ms: Long) {
        runUntil(ms) { false }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        crash?.let { throw it }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user leaves the app: MainActivity is paused, stopped and destroyed. */
    fun leave() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    override fun after() {
        Thread.currentThread().uncaughtExceptionHandler = null
        leave()
        serviceController?.destroy()
    }
}
