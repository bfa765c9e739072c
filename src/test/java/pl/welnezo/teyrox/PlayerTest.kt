package pl.welnezo.teyrox

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val host = Host()
    private lateinit var activity: MainActivity

    @Before
    fun startWithTheStation() {
        Station.start()
        activity = host.start()
        host.runUntil { text(R.id.tvEdmDjName).isNotEmpty() }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun playing() = host.service.player.currentMediaItem?.localConfiguration?.uri?.path
    private fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1001)
    private fun actions() = notification()?.actions?.map { it.title.toString() }

    @Test
    fun mainCardPlaysAndPauses() {
        val fab = activity.findViewById<FloatingActionButton>(R.id.fabPlayPauseMain)
        fab.performClick()
        // The large icon is awaited together with playback, so the extras are read only once both
        // are there.
        assertTrue(host.runUntil { host.service.isPlaying() && notification()?.getLargeIcon() != null })
        // With no quality picked, the main card plays /stream64.
        assertEquals("/stream64", playing())
        val extras = notification()!!.extras
        assertEquals("Welnezo.pl - Kanał Główny", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Poranny Rozruch • DJ: DJ Kuba", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Pause", "Stop"), actions())
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(fab.drawable).createdFromResId)
        assertEquals("▶ Odtwarzanie", text(R.id.tvStatus))
        assertEquals("⏸ Zatrzymane", text(R.id.tvEdmStatus))

        fab.performClick()
        assertTrue(host.runUntil { !host.service.isPlaying() })
        assertEquals("⏸ Zatrzymane", text(R.id.tvStatus))
        // Pausing keeps the notification: Pause becomes Play and Stop stays.
        assertEquals(listOf("Play", "Stop"), actions())
    }

    @Test
    fun edmCardSwitchesChannelAndQualities() {
        val quality = { n: Int -> activity.findViewById<MaterialButton>(listOf(R.id.btnQuality1, R.id.btnQuality2, R.id.btnQuality3, R.id.btnQuality4)[n]) }
        // While stopped, a quality only gets checked
        quality(2).performClick()
        host.run(300)
        assertTrue(quality(2).isChecked)
        // A quality picked while stopped changes no stream, so the player still has no item.
        assertNull(playing())

        activity.findViewById<View>(R.id.fabPlayPauseMain).performClick()
        assertTrue(host.runUntil { host.service.isPlaying() })
        // While playing, the same pick switches the stream to /stream192 and unchecks the first
        // button.
        quality(2).performClick()
        assertTrue(host.runUntil { host.service.isPlaying() && playing() == "/stream192" })
        assertTrue(quality(2).isChecked)
        assertFalse(quality(0).isChecked)

        activity.findViewById<View>(R.id.fabPlayPauseEdm).performClick()
        assertTrue(host.runUntil { host.service.isPlaying() && playing() == "/edm" })
        // The EDM channel has two qualities, so the third and fourth buttons are hidden.
        assertEquals(listOf("128kbps", "256kbps"), (0..1).map { quality(it).text.toString() })
        assertEquals(View.GONE, quality(2).visibility)
        assertEquals(View.GONE, quality(3).visibility)
        assertEquals("▶ Odtwarzanie", text(R.id.tvEdmStatus))
        // Only the card of the channel now playing reads as playing.
        assertEquals("⏸ Zatrzymane", text(R.id.tvStatus))
    }

    @Test
    fun notificationStopsAndResumes() {
        activity.findViewById<View>(R.id.fabPlayPauseMain).performClick()
        assertTrue(host.runUntil { host.service.isPlaying() })
        // Action 0 toggles pause and play. Sending it starts the service with an intent, which
        // Host passes to onStartCommand as it runs the looper.
        notification()!!.actions[0].actionIntent.send()
        assertTrue(host.runUntil { !host.service.isPlaying() })

        notification()!!.actions[0].actionIntent.send()
        assertTrue(host.runUntil { host.service.isPlaying() })
        // Resuming plays the same stream and keeps the show's text.
        assertEquals("/stream64", playing())
        assertEquals("Poranny Rozruch • DJ: DJ Kuba", notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        notification()!!.actions[1].actionIntent.send()
        // Stop removes the notification and makes the service stop itself.
        assertTrue(host.runUntil { !host.service.isPlaying() && notification() == null })
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun unreadableStreamReachesTheToast() {
        Station.stop()
        activity.findViewById<View>(R.id.fabPlayPauseMain).performClick()
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast()?.endsWith("⟳ Reconnecting...") == true })
        assertFalse(host.service.isPlaying())
    }

    @Test
    fun refreshBringsTheStationsNewShowToTheNotification() {
        activity.findViewById<View>(R.id.fabPlayPauseMain).performClick()
        assertTrue(host.runUntil { host.service.isPlaying() })
        // The quotes limit the change to the exact JSON value "DJ Kuba".
        Station.change("panel/dane/radio.json") { it.replace("Poranny Rozruch", "Lista Przebojów").replace("\"DJ Kuba\"", "\"Marta\"") }
        // The 25 s limit is above Host's 15 s default and leaves room for the app to fetch
        // radio.json again.
        assertTrue(host.runUntil(25_000) {
            notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString() == "Lista Przebojów • DJ: Marta"
        })
    }
}
