package pl.welnezo.teyrox

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val host = Host()

    @Test
    fun startsWithRadioServiceBound() {
        val activity = host.start()
        host.run(100)
        assertSame(host.service, activity.radioService)
    }

    @Test
    fun cardsShowTheStationsShowsAndDjs() {
        Station.start()
        val activity = host.start()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        assertTrue(host.runUntil { text(R.id.tvEdmDjName).isNotEmpty() })
        assertEquals("Poranny Rozruch", text(R.id.tvNowPlaying))
        assertEquals("DJ: DJ Kuba", text(R.id.tvDjName))
        assertEquals("Neon Nights", text(R.id.tvEdmNowPlaying))
        assertEquals("DJ: DJ Neon", text(R.id.tvEdmDjName))
    }
}
