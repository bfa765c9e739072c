/*
 * Stores the response as the activity's cached radio info first, then shows it.
 */
package pl.welnezo.teyrox

/**
 * Helper to cache the radio info and update the UI with it
 */
class RadioInfoUpdate(
    private val activity: MainActivity,
    private val response: RadioResponse
) {
    fun update() {
        activity.cachedRadioInfo = response
        activity.updateRadioInfo(response)
    }
}
