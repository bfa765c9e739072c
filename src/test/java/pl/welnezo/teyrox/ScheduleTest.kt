/*
 * Checks the schedule page built from the main channel's ramowka.json and the EDM channel's
 * ramowkaedm.json. The h800dp screen is tall enough that the rows read here exist as RecyclerView
 * children, since RecyclerView lays out only rows in view.
 */
package pl.welnezo.teyrox

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class ScheduleTest {
    @get:Rule
    val host = Host()
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun weekShowsBothChannelsUnderTheirWeekdayInOrder() {
        Station.start()
        activity = host.start(R.id.nav_schedule)
        val recycler = { activity.findViewById<RecyclerView>(R.id.recyclerSchedule) }
        assertTrue(host.runUntil { recycler()?.childCount ?: 0 > 0 })
        // Calendar's DAY_OF_WEEK starts at 1 for Sunday, so subtracting 1 indexes this list, which
        // starts on Sunday. The page opens on today.
        val today = listOf("Niedziela", "Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota")[
            Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals("Audycje - $today", text(R.id.tvSelectedDayTitle))

        activity.findViewById<View>(R.id.tabPiatek).performClick()
        val row = { i: Int, id: Int -> recycler().getChildAt(i)?.findViewById<TextView>(id)?.text.toString() }
        // The condition also waits for the third row's show, so the rows checked are Friday's and
        // not the previous day's.
        assertTrue(host.runUntil { recycler().childCount == 3 && row(2, R.id.tvShow) == "Friday Rave" })
        assertEquals("Audycje - Piątek", text(R.id.tvSelectedDayTitle))
        // The three rows come from both channels, and their order, times, dates and channel labels
        // are checked together.
        assertEquals(listOf("Lista Przebojów", "Piątkowa Impreza", "Friday Rave"), (0..2).map { row(it, R.id.tvShow) })
        assertEquals(listOf("Marta", "Olek", "DJ Neon"), (0..2).map { row(it, R.id.tvDj) })
        // A show that runs past midnight keeps its end time as given, 02:00.
        assertEquals(listOf("10:00 - 12:00", "20:00 - 23:00", "22:00 - 02:00"), (0..2).map { row(it, R.id.tvTime) })
        assertEquals("18.12 (PT.)", row(0, R.id.tvDate))
        assertEquals(listOf("GŁÓWNY", "GŁÓWNY", "EDM"), (0..2).map { row(it, R.id.tvChannel) })
    }

    @Test
    fun noScheduleAtAllSaysSo() {
        Station.start()
        // Both files get an empty schedule object, so neither channel has any show.
        Station.change("panel/dane/ramowka.json") { """{"ramowka": {}, "pozdro": "1"}""" }
        Station.change("panel/dane/ramowkaedm.json") { """{"ramowka": {}, "pozdro": "1"}""" }
        activity = host.start(R.id.nav_schedule)
        assertTrue(host.runUntil { text(R.id.tvScheduleError) == "Brak zaplanowanych audycji" })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerSchedule).visibility)
        activity.findViewById<View>(R.id.tabSobota).performClick()
        // With no shows at all the page says so, and a day tab then shows the per-day message
        // instead.
        assertEquals("Brak audycji w tym dniu", text(R.id.tvScheduleError))
    }
}
