/*
 * Builds an equalizer screen whose controls read and write the band levels of an Equalizer
 * supplied by MainActivity's radio service. onViewCreated binds the views, then wires the preset
 * spinner, the on/off switch and the bass and treble knobs, and after a 300 ms delay builds one
 * vertical fader per band. Presets, faders and knobs all call setBandLevel on the same Equalizer
 * and clamp to the shared minEqLevel and maxEqLevel bounds. Moving a fader by hand resets the
 * spinner to its first entry.
 */
package pl.welnezo.teyrox

import android.graphics.Color
import android.content.res.ColorStateList
import android.media.audiofx.Equalizer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.switchmaterial.SwitchMaterial

class EqualizerFragment : Fragment() {

    private var switchEqualizer: SwitchMaterial? = null
    private var spinnerPreset: Spinner? = null
    private var layoutEqBands: LinearLayout? = null
    private var knobBass: KnobView? = null
    private var knobTreble: KnobView? = null
    private var tvBassValue: TextView? = null
    private var tvTrebleValue: TextView? = null
    /**
     * Holds one fader per band, in band order, so index i matches band i. It is filled only by
     * setupEqualizerBands, so it stays empty until that delayed call has run.
     */
    private val bandSeekBars = mutableListOf<SeekBar>()
    /**
     * Band level bounds in millibels. Until setupEqualizerBands reads the device range, presets
     * and knobs clamp to these -1500..1500 defaults.
     */
    private var minEqLevel: Short = -1500
    private var maxEqLevel: Short = 1500

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_equalizer, container, false)
    }

    private fun getMainActivity(): MainActivity? {
        return activity as? MainActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        switchEqualizer = view.findViewById(R.id.switchEqualizer)
        spinnerPreset = view.findViewById(R.id.spinnerEqPreset)
        layoutEqBands = view.findViewById(R.id.layoutEqBands)
        knobBass = view.findViewById(R.id.knobBass)
        knobTreble = view.findViewById(R.id.knobTreble)
        tvBassValue = view.findViewById(R.id.tvBassValue)
        tvTrebleValue = view.findViewById(R.id.tvTrebleValue)

        setupPresetSpinner()
        setupSwitch()
        // The knobs look up the Equalizer only once, here. If the service has none yet, turning a
        // knob later only updates its percentage label.
        setupKnobs()
        
        // Setup bands po krótkim opóźnieniu
        view.postDelayed({
            setupEqualizerBands()
        }, 300)
    }

    // Presety equalizera
    private val presets = listOf(
        "Własne", "Flat", "Bass Boost", "Bass Reducer", 
        "Classical", "Dance", "Hip Hop", "Jazz", 
        "Pop", "Rock", "Electronic", "Vocal Boost"
    )
    
    // Własne presety (wartości dB dla kolejnych pasm)
    private val customPresets = mapOf(
        "Flat" to intArrayOf(0, 0, 0, 0, 0),
        "Bass Boost" to intArrayOf(6, 4, 1, 0, 0),
        "Bass Reducer" to intArrayOf(-6, -4, 0, 0, 0),
        "Classical" to intArrayOf(5, 3, -2, 3, 4),
        "Dance" to intArrayOf(5, 3, 2, 0, 2),
        "Hip Hop" to intArrayOf(6, 4, 0, 2, 3),
        "Jazz" to intArrayOf(4, 2, -2, 2, 4),
        "Pop" to intArrayOf(-1, 2, 5, 2, -1),
        "Rock" to intArrayOf(5, 3, -1, 3, 5),
        "Electronic" to intArrayOf(5, 3, 0, 2, 5),
        "Vocal Boost" to intArrayOf(-2, 0, 5, 4, 0)
    )

    private fun setupPresetSpinner() {
        val spinner = spinnerPreset ?: return
        context ?: return

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, presets)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is skipped, so when a fader resets the spinner to the first entry, no
                // preset is applied.
                if (position > 0) {
                    applyPreset(presets[position])
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun applyPreset(presetName: String) {
        val mainActivity = getMainActivity() ?: return
        val eq = mainActivity.radioService?.equalizer ?: return
        // A name missing from customPresets leaves all bands unchanged.
        val levels = customPresets[presetName] ?: return
        
        try {
            val numBands = eq.numberOfBands.toInt()
            // Only min(device bands, 5) bands are written. On a device with more bands, the higher
            // ones keep their current levels.
            for (i in 0 until numBands.coerceAtMost(levels.size)) {
                // Example: Bass Boost band 0 is 6 dB, which becomes 600 mB. That fits within the
                // default -1500..1500 range unchanged.
                val levelMb = (levels[i] * 100).toShort()
                val clampedLevel = levelMb.coerceIn(minEqLevel, maxEqLevel)
                eq.setBandLevel(i.toShort(), clampedLevel)
                
                // Update fader position
                if (i < bandSeekBars.size) {
                    // This is a programmatic progress change, so the fader listener sees fromUser
                    // false. The Equalizer is not written a second time and the spinner selection
                    // is not reset.
                    updateFaderPosition(bandSeekBars[i], clampedLevel)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupSwitch() {
        switchEqualizer?.setOnCheckedChangeListener { _, isChecked ->
            val mainActivity = getMainActivity()
            mainActivity?.radioService?.setEqualizerEnabled(isChecked)

            layoutEqBands?.alpha = if (isChecked) 1f else 0.4f
            // Faders, knobs and the band area are enabled and dimmed together with the equalizer.
            bandSeekBars.forEach { it.isEnabled = isChecked }
            knobBass?.isEnabled = isChecked
            knobTreble?.isEnabled = isChecked
            knobBass?.alpha = if (isChecked) 1f else 0.4f
            knobTreble?.alpha = if (isChecked) 1f else 0.4f
        }
    }

    private fun setupEqualizerBands() {
        val container = layoutEqBands ?: return
        val ctx = context ?: return
        val mainActivity = getMainActivity() ?: return
        val eq = mainActivity.radioService?.equalizer ?: return

        // Clearing the old views and fader list first lets a repeat call rebuild the band area
        // without duplicates.
        container.removeAllViews()
        bandSeekBars.clear()

        try {
            val numberOfBands = eq.numberOfBands
            // bandLevelRange holds the lowest level at index 0 and the highest at index 1. These
            // values replace the defaults for all later clamping.
            minEqLevel = eq.bandLevelRange[0]
            maxEqLevel = eq.bandLevelRange[1]

            for (band in 0 until numberOfBands) {
                // Main band container
                val bandContainer = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                }

                // dB value label (above fader)
                val bandLevel = eq.getBandLevel(band.toShort())
                val dbLabel = TextView(ctx).apply {
                    text = formatDb(bandLevel)
                    textSize = 11f
                    setTextColor(getDbColor(bandLevel))
                    gravity = Gravity.CENTER
                    tag = "db_$band"
                }

                // Vertical fader
                val fader = VerticalSeekBar(ctx).apply {
                    // SeekBar progress starts at 0, so the range is shifted by minEqLevel.
                    // Example: for -1500..1500, max is 3000, and a 600 mB level gives progress
                    // 2100.
                    max = maxEqLevel - minEqLevel
                    progress = eq.getBandLevel(band.toShort()) - minEqLevel
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ).apply {
                        topMargin = 8
                        bottomMargin = 8
                        marginStart = 2
                        marginEnd = 2
                    }
                    progressTintList = ColorStateList.valueOf(getFaderColor(band, numberOfBands.toInt()))
                    thumbTintList = ColorStateList.valueOf(Color.WHITE)
                    
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                            // Reverses the shift: progress 2100 plus -1500 gives 600 mB. The label
                            // follows every change, including those that presets and knobs make.
                            val levelMb = (progressValue + minEqLevel).toShort()
                            dbLabel.text = formatDb(levelMb)
                            dbLabel.setTextColor(getDbColor(levelMb))
                            if (fromUser) {
                                eq.setBandLevel(band.toShort(), levelMb)
                                
                                // Deselect preset when manually adjusting
                                val currentSpinner = spinnerPreset
                                if (currentSpinner != null && currentSpinner.selectedItemPosition != 0) {
                                    currentSpinner.setSelection(0)
                                }
                            }
                        }
                        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                    })
                }
                bandSeekBars.add(fader)

                // Frequency label (below fader)
                val freq = eq.getCenterFreq(band.toShort()) / 1000
                val freqLabel = if (freq >= 1000) "${freq / 1000}K" else "$freq"
                val freqText = TextView(ctx).apply {
                    text = freqLabel
                    textSize = 10f
                    setTextColor(Color.parseColor("#94A3B8"))
                    gravity = Gravity.CENTER
                }

                bandContainer.addView(dbLabel)
                bandContainer.addView(fader)
                bandContainer.addView(freqText)
                container.addView(bandContainer)
            }

            // The switch listener fires only on changes, so faders built afterwards take their
            // enabled state from the switch here.
            val isEnabled = switchEqualizer?.isChecked == true
            container.alpha = if (isEnabled) 1f else 0.4f
            bandSeekBars.forEach { it.isEnabled = isEnabled }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun formatDb(levelMb: Short): String {
        val db = levelMb / 100f
        // Float division followed by toInt truncates toward zero. Example: 250 mB gives "+2", and
        // -250 gives "-2". A value between -99 and -1 gives -0.x, which prints "0" with no sign.
        return if (db >= 0) "+${db.toInt()}" else "${db.toInt()}"
    }

    fun getDbColor(levelMb: Short): Int {
        // Uses ±300 mB (3 dB) as bounds, exclusive. Exactly 300 or -300 stays gray.
        return when {
            levelMb > 300 -> Color.parseColor("#4ADE80") // Green for positive boost
            levelMb < -300 -> Color.parseColor("#EF4444") // Red for negative cut
            else -> Color.parseColor("#94A3B8") // Gray for neutral
        }
    }

    private fun getFaderColor(band: Int, totalBands: Int): Int {
        // Spreads hues evenly from 80 for the lowest band to 180 for the highest. Example: with 5
        // bands, band 2 gets 80 + 0.5 × 100 = 130. With one band the divisor is forced to 1,
        // giving hue 80.
        val hue = 80f + (band.toFloat() / (totalBands - 1).coerceAtLeast(1)) * 100f
        return Color.HSVToColor(floatArrayOf(hue, 0.7f, 0.9f))
    }

    private fun updateFaderPosition(fader: SeekBar, levelMb: Short) {
        // Uses the same minEqLevel offset as the fader built in setupEqualizerBands.
        fader.progress = levelMb - minEqLevel
    }

    private fun setupKnobs() {
        val mainActivity = getMainActivity()
        val eq = mainActivity?.radioService?.equalizer

        // Bass knob - control low frequencies (first 2 bands)
        knobBass?.apply {
            knobColor = Color.parseColor("#4ADE80")
            listener = object : KnobView.OnKnobChangeListener {
                override fun onValueChanged(value: Int) {
                    tvBassValue?.text = "$value%"
                    if (eq != null) {
                        // Knob value scaled to millibels
                        val bassValue = (value * 30).toShort()
                        val numBands = eq.numberOfBands.toInt()
                        // Devices with fewer than two bands only get the label update.
                        if (numBands >= 2) {
                            eq.setBandLevel(0, bassValue.coerceIn(minEqLevel, maxEqLevel))
                            eq.setBandLevel(1, (bassValue * 0.7f).toInt().toShort().coerceIn(minEqLevel, maxEqLevel))
                            for (b in 0..1) bandSeekBars.getOrNull(b)?.let { updateFaderPosition(it, eq.getBandLevel(b.toShort())) }
                        }
                    }
                }
            }
        }

        // Treble knob - control high frequencies (last 2 bands)
        knobTreble?.apply {
            knobColor = Color.parseColor("#3B82F6")
            listener = object : KnobView.OnKnobChangeListener {
                override fun onValueChanged(value: Int) {
                    tvTrebleValue?.text = "$value%"
                    if (eq != null) {
                        val trebleValue = (value * 30).toShort()
                        val numBands = eq.numberOfBands.toInt()
                        if (numBands >= 2) {
                            // Sets the highest band to the full value and the band just below it
                            // to 70 %, mirroring the bass knob.
                            val lastBand = numBands - 1
                            eq.setBandLevel(lastBand.toShort(), trebleValue.coerceIn(minEqLevel, maxEqLevel))
                            eq.setBandLevel((lastBand - 1).toShort(), (trebleValue * 0.7f).toInt().toShort().coerceIn(minEqLevel, maxEqLevel))
                            for (b in lastBand - 1..lastBand) bandSeekBars.getOrNull(b)?.let { updateFaderPosition(it, eq.getBandLevel(b.toShort())) }
                        }
                    }
                }
            }
        }

        // Initial state
        val isEnabled = switchEqualizer?.isChecked == true
        // Like the faders, the knobs start out matching the switch's state at setup time.
        knobBass?.isEnabled = isEnabled
        knobTreble?.isEnabled = isEnabled
        knobBass?.alpha = if (isEnabled) 1f else 0.4f
        knobTreble?.alpha = if (isEnabled) 1f else 0.4f
    }
}
