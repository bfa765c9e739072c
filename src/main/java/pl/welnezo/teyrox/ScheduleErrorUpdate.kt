/*
 * Shows a schedule loading error with the exception message in the schedule fragment, if there is
 * one.
 */
package pl.welnezo.teyrox

class ScheduleErrorUpdate(
    private val activity: MainActivity,
    private val e: Exception
) {
    fun update() {
        activity.scheduleFragment?.showError("Błąd ładowania ramówki: ${e.message}")
    }
}
