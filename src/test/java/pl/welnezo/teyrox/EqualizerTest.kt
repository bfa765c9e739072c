/*
 * Drives the equalizer page against the Equalizer that RadioService holds, which Host sets up with
 * five bands and a -1500..1500 range. Each test waits until one row exists per band and then turns
 * the switch on. Touches are sent as MotionEvent sequences, and the looper then runs so that the
 * page's handlers act on the service's equalizer.
 */
package pl.welnezo.teyrox

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {
    @get:Rule
    val host = Host()
    private lateinit var activity: MainActivity
    private lateinit var bands: LinearLayout

    @Before
    fun openEqualizer() {
        activity = host.start(R.id.nav_equalizer)
        assertTrue(host.runUntil {
            // The rows are built after the page is shown, so the test waits for one child per band
            // before it reads any of them.
            activity.findViewById<LinearLayout>(R.id.layoutEqBands)?.childCount == host.service.equalizer!!.numberOfBands.toInt()
        })
        bands = activity.findViewById(R.id.layoutEqBands)
        // The equalizer starts off. This click turns it on, which the first test checks through
        // eq.enabled and the bands' full alpha.
        activity.findViewById<SwitchMaterial>(R.id.switchEqualizer).performClick()
    }

    /**
     * The first point becomes ACTION_DOWN, the last ACTION_UP and any others ACTION_MOVE, each 10
     * ms apart. With two points there is no move, so the up event must carry the change itself.
     */
    private fun drag(view: View, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
        }
        host.run(100)
    }

    @Test
    fun switchPresetAndFaderWorkOnTheServicesEqualizer() {
        val eq = host.service.equalizer!!
        assertTrue(eq.enabled)
        assertEquals(1f, bands.alpha)
        val spinner = activity.findViewById<Spinner>(R.id.spinnerEqPreset)
        val min = eq.bandLevelRange[0]
        val fader = { band: Int -> (bands.getChildAt(band) as ViewGroup).getChildAt(1) as SeekBar }

        spinner.setSelection(9) // Rock
        host.run(300)
        assertEquals(listOf(500, 300, -100, 300, 500), (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() })
        // Progress counts from the bottom of the range: with min -1500, a level of 300 is progress
        // 1800.
        assertEquals(300 - min, fader(1).progress)
        assertEquals("Rock", spinner.selectedItem)

        val band = bands.getChildAt(2) as ViewGroup
        val slider = fader(2)
        // The drag runs from just above the bottom to just below the top of the rotated bar, so
        // the fader ends at max. The band ends at the top of the range, shown as +15 in whole
        // decibels.
        drag(slider, slider.width / 2f to slider.height - 1f, slider.width / 2f to 1f)
        assertEquals(slider.max, slider.progress)
        assertEquals(eq.bandLevelRange[1], eq.getBandLevel(2))
        assertEquals("+${eq.bandLevelRange[1] / 100}", (band.getChildAt(0) as TextView).text.toString())
        // Moving a fader by hand sets the preset to the custom entry.
        assertEquals("Własne", spinner.selectedItem)

        activity.findViewById<SwitchMaterial>(R.id.switchEqualizer).performClick()
        assertEquals(false, eq.enabled)
        assertEquals(0.4f, bands.alpha)
    }

    @Test
    fun bassKnobSetsTheLowBands() {
        val eq = host.service.equalizer!!
        val knob = activity.findViewById<KnobView>(R.id.knobBass)
        // The points lie 30 px from the centre. The last point repeats the one before it, so the
        // up event adds no turn.
        val (cx, cy) = knob.width / 2f to knob.height / 2f
        // a quarter turn clockwise from the top is 25 steps
        drag(knob, cx to cy - 30, cx + 30 to cy, cx + 30 to cy)
        assertEquals("25%", activity.findViewById<TextView>(R.id.tvBassValue).text.toString())
        // Band 0 gets 750, half of Host's 1500 top, and band 1 gets less.
        assertEquals(750, eq.getBandLevel(0).toInt())
        assertEquals(525, eq.getBandLevel(1).toInt())
    }

    @Test
    fun slowKnobTurnsAddUp() {
        val knob = activity.findViewById<KnobView>(R.id.knobBass)
        val (cx, cy) = knob.width / 2f to knob.height / 2f
        // two degrees a move, measured clockwise from the top
        val at = { degrees: Int -> Math.toRadians(degrees.toDouble()).let { cx + 40 * Math.sin(it).toFloat() to cy - 40 * Math.cos(it).toFloat() } }
        // There are eleven moves of 2°, then the up at 20°. At 25 steps a quarter turn, one step
        // is 3.6°, so only the accumulated 20° yields 5.
        drag(knob, *(0..20 step 2).map(at).toTypedArray(), at(20))
        assertEquals("5%", activity.findViewById<TextView>(R.id.tvBassValue).text.toString())
        // 40° back is 11 steps
        drag(knob, *(20 downTo -20 step 2).map(at).toTypedArray(), at(-20))
        // 11 steps back from 5 gives -6, which shows that the value goes below zero.
        assertEquals("-6%", activity.findViewById<TextView>(R.id.tvBassValue).text.toString())
    }
}
