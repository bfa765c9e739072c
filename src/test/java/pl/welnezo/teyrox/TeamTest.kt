package pl.welnezo.teyrox

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class TeamTest {
    @get:Rule
    val host = Host()
    private lateinit var activity: MainActivity

    @Test
    fun listsTheTeamWithTheirLinks() {
        Station.start()
        activity = host.start(R.id.nav_team)
        val recycler = { activity.findViewById<RecyclerView>(R.id.recyclerViewTeam) }
        // The h800dp screen lets all six rows be laid out as children.
        assertTrue(host.runUntil { recycler()?.childCount == 6 })
        val rows = (0 until 6).map { recycler().getChildAt(it) }
        assertEquals(listOf("Admin", "DJ Kuba", "Marta", "Olek", "DJ Neon", "Vika"),
            rows.map { it.findViewById<TextView>(R.id.tvDjName).text.toString() })
        val shown = { id: Int -> rows.map { it.findViewById<View>(id).visibility == View.VISIBLE } }
        // The button lists are checked row by row, so a mix-up between rows or between the two
        // links fails.
        assertEquals(listOf(false, true, true, false, true, false), shown(R.id.btnFacebook))
        assertEquals(listOf(false, true, false, true, false, false), shown(R.id.btnYoutube))

        rows[3].findViewById<View>(R.id.btnYoutube).performClick()
        val opened = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Row 3's YouTube button must open that member's own link.
        assertEquals("https://www.youtube.com/@olekrock", opened.dataString)
    }

    @Test
    fun unreachableStationShowsTheError() {
        Station.stop()
        activity = host.start(R.id.nav_team)
        val error = { activity.findViewById<TextView>(R.id.tvTeamError) }
        assertTrue(host.runUntil { error()?.visibility == View.VISIBLE })
        // Only the error's prefix is fixed; the rest comes from the failure.
        assertTrue(error().text.startsWith("Błąd: "))
    }
}
