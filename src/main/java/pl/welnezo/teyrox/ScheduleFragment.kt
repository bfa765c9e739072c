/*
 * Shows a week's broadcast schedule as seven day tabs above one list. onViewCreated wires the tabs
 * and adapter, selects today's tab and registers the fragment with MainActivity through
 * setupScheduleFragment. updateScheduleData groups the items into scheduleByDay by the weekday of
 * their start time, sorts each day and redraws the selected day, while selectDay and
 * showScheduleForDay read that map. Tab indexes run 0–6 from Monday and map keys run 1–7 from
 * Monday, so every lookup adds one. Until data arrives the map is empty, so the first selectDay
 * shows the empty-day message.
 */
package pl.welnezo.teyrox

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ScheduleFragment : Fragment() {

    /**
     * View references stay null until onViewCreated, so before then every ?. call on them does
     * nothing.
     */
    private var recyclerSchedule: RecyclerView? = null
    private var tvScheduleError: TextView? = null
    private var tvSelectedDayTitle: TextView? = null
    /**
     * Order must match dayNames and the 0=Monday index, because the position in this list is the
     * index passed to selectDay.
     */
    private val dayTabs = mutableListOf<TextView>()
    /**
     * Kept across data updates so updateScheduleData redraws the same day the user picked.
     */
    private var selectedDayIndex = 0
    /**
     * Null until onViewCreated, so team members passed to updateScheduleData before then are not
     * handed to any adapter.
     */
    private var scheduleAdapter: ScheduleAdapter? = null

    // Nazwy dni: 0=Poniedziałek, 1=Wtorek, 2=Środa, 3=Czwartek, 4=Piątek, 5=Sobota, 6=Niedziela
    private val dayNames = listOf("Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota", "Niedziela")

    // Mapa dnia tygodnia (1=Poniedziałek ... 7=Niedziela) na wpisy ramówki
    private val scheduleByDay = mutableMapOf<Int, MutableList<ScheduleItem>>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerSchedule = view.findViewById(R.id.recyclerSchedule)
        tvScheduleError = view.findViewById(R.id.tvScheduleError)
        tvSelectedDayTitle = view.findViewById(R.id.tvSelectedDayTitle)

        // Inicjalizuj zakładki
        dayTabs.clear()
        // The list is cleared first because onViewCreated runs again when the view is recreated,
        // and would otherwise append a second set of tabs.
        dayTabs.add(view.findViewById(R.id.tabPoniedzialek))
        dayTabs.add(view.findViewById(R.id.tabWtorek))
        dayTabs.add(view.findViewById(R.id.tabSroda))
        dayTabs.add(view.findViewById(R.id.tabCzwartek))
        dayTabs.add(view.findViewById(R.id.tabPiatek))
        dayTabs.add(view.findViewById(R.id.tabSobota))
        dayTabs.add(view.findViewById(R.id.tabNiedziela))

        // Ustaw listenery dla zakładek
        dayTabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                // Each listener captures its own index, so the tab at position 3 always selects
                // Thursday.
                selectDay(index)
            }
        }

        // Setup RecyclerView
        scheduleAdapter = ScheduleAdapter()
        recyclerSchedule?.layoutManager = LinearLayoutManager(context)
        recyclerSchedule?.adapter = scheduleAdapter

        // Ustaw dzisiejszy dzień jako domyślny
        val calendar = Calendar.getInstance()
        // Uses the device's time zone and default calendar.
        val today = calendar.get(Calendar.DAY_OF_WEEK)
        // Konwertuj Calendar.DAY_OF_WEEK (1=Niedziela, 2=Poniedziałek, ...) na nasz index (0=Poniedziałek, ...)
        selectedDayIndex = when (today) {
            Calendar.SUNDAY -> 6      // Niedziela
            Calendar.MONDAY -> 0      // Poniedziałek
            Calendar.TUESDAY -> 1     // Wtorek
            Calendar.WEDNESDAY -> 2   // Środa
            Calendar.THURSDAY -> 3    // Czwartek
            Calendar.FRIDAY -> 4      // Piątek
            Calendar.SATURDAY -> 5    // Sobota
            else -> 0
        }
        selectDay(selectedDayIndex)

        // Zarejestruj fragment w Activity
        (activity as? MainActivity)?.setupScheduleFragment(this)
    }

    /**
     * Index must be 0–6, or the dayNames lookup throws. It updates the tab highlight, the title
     * and the list together.
     */
    private fun selectDay(index: Int) {
        selectedDayIndex = index

        // Aktualizuj wygląd zakładek
        dayTabs.forEachIndexed { i, tab ->
            tab.isSelected = (i == index)
            // The selected tab gets one fixed color and all others share a second one.
            if (i == index) {
                tab.setTextColor(Color.parseColor("#1A1A2E"))
            } else {
                tab.setTextColor(Color.parseColor("#94A3B8"))
            }
        }

        // Aktualizuj tytuł
        tvSelectedDayTitle?.text = "Audycje - ${dayNames[index]}"

        // Pokaż ramówkę dla wybranego dnia
        showScheduleForDay(index)
    }

    /**
     * Example: dayIndex 2 (Wednesday) reads key 3.
     */
    private fun showScheduleForDay(dayIndex: Int) {
        // Konwertuj nasz index (0=Poniedziałek) na klucz mapy (1=Poniedziałek)
        val calendarDay = dayIndex + 1
        // A day with no entries has no key at all, so the fallback empty list leads to the message
        // branch.
        val schedule = scheduleByDay[calendarDay] ?: emptyList()

        // The message and the list are mutually exclusive; whichever one is shown, the other is
        // hidden.
        if (schedule.isEmpty()) {
            tvScheduleError?.text = "Brak audycji w tym dniu"
            tvScheduleError?.visibility = View.VISIBLE
            recyclerSchedule?.visibility = View.GONE
        } else {
            tvScheduleError?.visibility = View.GONE
            recyclerSchedule?.visibility = View.VISIBLE
            scheduleAdapter?.updateSchedule(schedule)
        }
    }

    /**
     * Rebuilds the map from scratch on every call, so entries from an earlier call never linger.
     */
    fun updateScheduleData(allItems: List<ScheduleItem>, teamMembers: List<TeamMember>) {
        // Ustaw listę ekipy w adapterze
        scheduleAdapter?.updateTeamMembers(teamMembers)

        // Grupuj ramówkę po dniach tygodnia
        scheduleByDay.clear()
        // Start times that do not match this exact pattern fail to parse and are dropped below.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val calendar = Calendar.getInstance()

        allItems.forEach { item ->
            try {
                // A null parse result skips the item, and a parse exception is caught below, so
                // either way the item is left out of every day.
                val date = dateFormat.parse(item.od) ?: return@forEach
                calendar.time = date
                // Klucz: 1=Poniedziałek ... 7=Niedziela
                val calendarDay = calendar.get(Calendar.DAY_OF_WEEK)
                // Example: Sunday (1) becomes 7 and Monday (2) becomes 1, giving the 1=Monday key
                // that showScheduleForDay expects.
                val dayOfWeek = if (calendarDay == Calendar.SUNDAY) 7 else calendarDay - 1

                if (!scheduleByDay.containsKey(dayOfWeek)) {
                    scheduleByDay[dayOfWeek] = mutableListOf()
                }
                scheduleByDay[dayOfWeek]?.add(item)
            } catch (e: Exception) {
                // Ignoruj błędne daty
            }
        }

        // Sortuj każdy dzień po godzinie
        scheduleByDay.values.forEach { daySchedule ->
            daySchedule.sortBy {
                // Sorts by the full date, not only the hour, so an entry on an earlier Monday
                // comes before one on a later Monday whatever its time. A failed parse sorts as
                // the epoch, which puts it first.
                try {
                    dateFormat.parse(it.od)
                } catch (e: Exception) {
                    Date(0)
                }
            }
        }

        // Pokaż ramówkę dla aktualnie wybranego dnia
        showScheduleForDay(selectedDayIndex)
    }

    /**
     * Hides the list, but the next selectDay or updateScheduleData call replaces this message.
     */
    fun showError(message: String) {
        tvScheduleError?.text = message
        tvScheduleError?.visibility = View.VISIBLE
        recyclerSchedule?.visibility = View.GONE
    }
}
