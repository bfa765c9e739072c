/*
 * Passes loaded schedule items together with the activity's team list to the schedule fragment, or
 * shows a no-broadcasts message when the list is empty; nothing happens if there is no fragment.
 */
package pl.welnezo.teyrox

// Helper to update the schedule fragment with loaded items
class ScheduleListUpdate(
    private val allItems: List<ScheduleItem>,
    private val activity: MainActivity
) {
    fun update() {
        if (allItems.isNotEmpty()) {
            activity.scheduleFragment?.updateScheduleData(allItems, activity.teamMembersList)
        } else {
            activity.scheduleFragment?.showError("Brak zaplanowanych audycji")
        }
    }
}
