/*
 * Checks the activity's wiring: the bound RadioService, the cards filled from the station, the
 * player's link buttons and the notification permission request made on start.
 */
package pl.welnezo.teyrox

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val host = Host()

    @Test
    fun startsWithRadioServiceBound() {
        val activity = host.start()
        host.run(100)
        // Host hands the service's own binder to bindService, so the activity must hold that same
        // instance.
        assertSame(host.service, activity.radioService)
    }

    @Test
    fun cardsShowTheStationsShowsAndDjs() {
        Station.start()
        val activity = host.start()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        // Waits for the EDM card's DJ and then checks both cards.
        assertTrue(host.runUntil { text(R.id.tvEdmDjName).isNotEmpty() })
        assertEquals("Poranny Rozruch", text(R.id.tvNowPlaying))
        assertEquals("DJ: DJ Kuba", text(R.id.tvDjName))
        assertEquals("Neon Nights", text(R.id.tvEdmNowPlaying))
        assertEquals("DJ: DJ Neon", text(R.id.tvEdmDjName))
    }

    @Test
    fun playerLinksOpenWithActionViewOrSayTheyCant() {
        val activity = host.start()
        activity.findViewById<View>(R.id.btnWebsite).performClick()
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://sample.example/", opened.dataString)

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves. The Facebook click must therefore end in the app's toast and
        // not a crash.
        shadowOf(host.app).checkActivities(true)
        activity.findViewById<View>(R.id.btnFacebook).performClick()
        assertEquals("Nie można otworzyć linku", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksForNotificationsOnceAndSaysTheAnswer() {
        val activity = host.start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // The results are passed straight in with the activity's request code. A grant and a
        // denial each give their own toast.
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Powiadomienia włączone!  🔔", ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Powiadomienia wyłączone. Włącz w ustawieniach.", ShadowToast.getTextOfLatestToast())
    }
}
