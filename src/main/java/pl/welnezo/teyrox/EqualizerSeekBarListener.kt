/*
 * Applies equalizer slider moves to one band on the activity's radio service. After a manual
 * change it sets the preset spinner back to its first entry. It ignores changes that do not come
 * from the user, so progress that code sets itself neither reaches the service nor resets the
 * preset.
 */
package pl.welnezo.teyrox

import android.widget.SeekBar
import android.widget.Spinner

/**
 * OnSeekBarChangeListener for equalizer SeekBars
 * Handles EQ band level changes and resets preset when manual adjustment occurs
 */
class EqualizerSeekBarListener(
    private val minLevel: Short,
    private val activity: MainActivity,
    private val bandNumber: Int,
    private val eqPresetSpinner: Spinner
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // SeekBar progress starts at 0, so adding minLevel shifts it into the band's level
            // range; with minLevel -1500, progress 1500 gives level 0.
            val level = (progress + minLevel).toShort()
            activity.radioService?.setEqualizerBandLevel(bandNumber.toShort(), level)

            // Reset preset to the first entry when manually adjusting
            if (eqPresetSpinner.selectedItemPosition != 0) {
                eqPresetSpinner.setSelection(0)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
