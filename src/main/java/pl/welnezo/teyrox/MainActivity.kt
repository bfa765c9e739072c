/*
 * Declares the intent actions for the notification buttons, the notification id and channel, and
 * two brand colours; being private at top level, they can be used only within this file.
 */
package pl.welnezo.teyrox

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Intent actions for notification buttons
private const val ACTION_PLAY = "pl.welnezo.teyrox.ACTION_PLAY"
private const val ACTION_STOP = "pl.welnezo.teyrox.ACTION_STOP"
// Notification constants
private const val NOTIFICATION_ID = 1001
private const val CHANNEL_ID = "radio_channel"
// Default brand color
private const val COLOR_PRIMARY = "#C80000"
// Selection color
private const val COLOR_SELECTED = "#FF0000"

class MainActivity : AppCompatActivity() {

    // UI Components - Player main
    private lateinit var mainPlayerLayout: View
    private lateinit var ivLogo: ImageView
    private lateinit var tvNowPlaying: TextView
    private lateinit var tvDjName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvQualityLabel: TextView
    private lateinit var layoutQualityButtons: LinearLayout
    private lateinit var qualityButtons: List<MaterialButton>
    private lateinit var viewPager: ViewPager2
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var fabPlayPauseMain: FloatingActionButton
    private lateinit var fabPlayPauseEdm: FloatingActionButton
    private lateinit var ivMainDjAvatar: ImageView
    private lateinit var ivEdmDjAvatar: ImageView
    // Dual channel player card views
    private lateinit var tvEdmNowPlaying: TextView
    private lateinit var tvEdmDjName: TextView
    private lateinit var tvEdmStatus: TextView
    private lateinit var cardMainChannelInfo: com.google.android.material.card.MaterialCardView
    private lateinit var cardEdmChannelInfo: com.google.android.material.card.MaterialCardView

    // Cached radio info and team data
    internal var cachedRadioInfo: RadioResponse? = null
    internal var teamMembersList: List<TeamMember> = emptyList()

    // Schedule fragment reference
    internal var scheduleFragment: ScheduleFragment? = null

    // Job for periodic radio info updates
    private var radioInfoUpdateJob: Job? = null

    // Equalizer UI (for use in EqualizerFragment via ViewPager)
    private var spinnerEqPreset: Spinner? = null
    private var switchEqualizer: SwitchMaterial? = null
    private var tvManualEqLabel: TextView? = null
    private var layoutManualEq: LinearLayout? = null
    private var eqBandSeekBars = mutableListOf<SeekBar>()

    // Service binding
    var radioService: RadioService? = null
        private set
    private var serviceBound = false

    // Current state
    private var selectedChannel: RadioChannel = RadioChannel.MAIN
    private var selectedQuality: String = "64kbps"
    private var currentQualities: List<String> = emptyList()

    // Channel configurations
    private val channels = mapOf(
        RadioChannel.MAIN to ChannelConfig(
            name = "main",
            displayName = "Kanał Główny",
            streams = linkedMapOf(
                "64kbps" to "http://stream.sample.example:8005/stream64",
                "128kbps" to "http://stream.sample.example:8005/stream128",
                "192kbps" to "http://stream.sample.example:8005/stream192",
                "256kbps" to "http://stream.sample.example:8005/stream256"
            )
        ),
        RadioChannel.EDM to ChannelConfig(
            name = "edm",
            displayName = "Kanał EDM",
            streams = linkedMapOf(
                "128kbps" to "http://stream.sample.example:8005/edm",
                "256kbps" to "http://stream.sample.example:8005/edm256"
            )
        )
    )

    // Equalizer presets
    private val eqPresets = listOf(
        "Własne",
        "Normal",
        "Classical",
        "Dance",
        "Flat",
        "Folk",
        "Heavy Metal",
        "Hip Hop",
        "Jazz",
        "Pop",
        "Rock"
    )

    // Service connection
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes RadioService is in this process and returns a RadioBinder.
            val binder = service as RadioService.RadioBinder
            radioService = binder.getService()
            serviceBound = true

            // Add player listener to get error callbacks
            radioService?.player?.addListener(playerListener)

            updateUIFromService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            radioService = null
            serviceBound = false
        }
    }

    // Player listener for error handling and UI updates
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Player callbacks may come off the UI thread, so every view update is posted to it.
            runOnUiThread {
                updateChannelCardsUI()
                updateStatus()
            }
        }

        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            runOnUiThread {
                val errorMsg = when(error.errorCode) {
                    androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                        "Utracono połączenie"
                    androidx.media3.common.PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        "Timeout: Serwer nie odpowiada"
                    androidx.media3.common.PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                        "Błąd HTTP: Serwer nie odpowiada"
                    else -> "Błąd: ${error.message}"
                }
                Toast.makeText(
                    this@MainActivity,
                    "$errorMsg\n⟳ Reconnecting...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            runOnUiThread {
                when (playbackState) {
                    // These state texts can be replaced by updateChannelCardsUI, which writes only
                    // "playing" or "stopped" text based on isPlaying.
                    Player.STATE_BUFFERING -> tvStatus.text = "⏳ Buforowanie..."
                    Player.STATE_READY -> tvStatus.text = "▶ Odtwarzanie"
                    Player.STATE_IDLE -> tvStatus.text = "⏸ Zatrzymane"
                    Player.STATE_ENDED -> tvStatus.text = "⏹ Zakończono"
                }
            }
        }
    }

    companion object {
        private const val REQUEST_NOTIFICATION_PERMISSION = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize views
        initViews()

        // Setup channel with defaults
        selectChannel(RadioChannel.MAIN)

        // Bind to radio service
        val intent = Intent(this, RadioService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; the UI is synced in
        // onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        // Request notification permission on Android 13+
        requestNotificationPermission()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // An empty result array, from a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Powiadomienia włączone!  🔔", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    this,
                    "Powiadomienia wyłączone. Włącz w ustawieniach.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun initViews() {
        // Main player layout
        mainPlayerLayout = findViewById(R.id.mainPlayerLayout)
        ivLogo = findViewById(R.id.ivLogo)
        tvNowPlaying = findViewById(R.id.tvNowPlaying)
        tvDjName = findViewById(R.id.tvDjName)
        tvStatus = findViewById(R.id.tvStatus)
        tvQualityLabel = findViewById(R.id.tvQualityLabel)
        layoutQualityButtons = findViewById(R.id.layoutQualityButtons)
        qualityButtons = listOf(
            findViewById(R.id.btnQuality1),
            findViewById(R.id.btnQuality2),
            findViewById(R.id.btnQuality3),
            findViewById(R.id.btnQuality4)
        )
        viewPager = findViewById(R.id.viewPager)
        bottomNav = findViewById(R.id.bottomNavigation)
        fabPlayPauseMain = findViewById(R.id.fabPlayPauseMain)
        fabPlayPauseEdm = findViewById(R.id.fabPlayPauseEdm)
        ivMainDjAvatar = findViewById(R.id.ivMainDjAvatar)
        ivEdmDjAvatar = findViewById(R.id.ivEdmDjAvatar)

        // Dual channel cards
        tvEdmNowPlaying = findViewById(R.id.tvEdmNowPlaying)
        tvEdmDjName = findViewById(R.id.tvEdmDjName)
        tvEdmStatus = findViewById(R.id.tvEdmStatus)
        cardMainChannelInfo = findViewById(R.id.cardMainChannelInfo)
        cardEdmChannelInfo = findViewById(R.id.cardEdmChannelInfo)

        // Enable marquee scrolling for long text
        tvNowPlaying.isSelected = true
        tvDjName.isSelected = true
        tvEdmNowPlaying.isSelected = true
        tvEdmDjName.isSelected = true

        // Social media links on player screen
        findViewById<ImageView>(R.id.btnWebsite).setOnClickListener {
            openUrl("https://sample.example/")
        }

        findViewById<ImageView>(R.id.btnFacebook).setOnClickListener {
            openUrl("https://www.facebook.com/samplestation")
        }

        // Play/pause button for main channel
        fabPlayPauseMain.setOnClickListener {
            // A tap on the card of the channel already playing pauses it; any other state switches
            // to this channel and starts it, including a tap while the other channel is playing.
            if (selectedChannel == RadioChannel.MAIN && radioService?.isPlaying() == true) {
                togglePlayPause()
            } else {
                // Switch to main channel and play
                selectChannel(RadioChannel.MAIN)
                playCurrentStream()
            }
            updateChannelCardsUI()
        }

        // Play/pause button for EDM channel
        fabPlayPauseEdm.setOnClickListener {
            // Same rule as the main card: pause only when this channel is both selected and
            // playing.
            if (selectedChannel == RadioChannel.EDM && radioService?.isPlaying() == true) {
                togglePlayPause()
            } else {
                // Switch to EDM channel and play
                selectChannel(RadioChannel.EDM)
                playCurrentStream()
            }
            updateChannelCardsUI()
        }

        // Setup ViewPager2 for swipe gestures
        setupViewPager()

        // Setup bottom navigation
        setupBottomNavigation()

        // Setup toggle button listeners
        setupQualityButtonListeners(qualityButtons)

        // Show main player by default
        bottomNav.selectedItemId = R.id.nav_player
        mainPlayerLayout.visibility = View.VISIBLE
        viewPager.visibility = View.GONE

        // Load team members early for DJ avatars
        loadTeamMembers()

        // Start periodic radio info updates
        startRadioInfoUpdates()
    }

    private fun updateChannelCardsUI() {
        val isPlaying = radioService?.isPlaying() == true
        val mainPlaying = isPlaying && selectedChannel == RadioChannel.MAIN
        val edmPlaying = isPlaying && selectedChannel == RadioChannel.EDM

        // Update FAB icons
        fabPlayPauseMain.setImageResource(
            if (mainPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        fabPlayPauseEdm.setImageResource(
            if (edmPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )

        // Update card stroke — highlight the selected channel
        cardMainChannelInfo.strokeWidth = if (selectedChannel == RadioChannel.MAIN) 2 else 0
        cardEdmChannelInfo.strokeWidth = if (selectedChannel == RadioChannel.EDM) 2 else 0

        // Update status texts
        tvStatus.text = if (mainPlaying) "▶ Odtwarzanie" else "⏸ Zatrzymane"
        tvEdmStatus.text = if (edmPlaying) "▶ Odtwarzanie" else "⏸ Zatrzymane"
    }

    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Nie można otworzyć linku", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadTeamMembers() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val teamResponse = withContext(Dispatchers.IO) { loadTeamMembersResponse() }
                // When the team data arrives after the radio info, the avatars are redrawn from
                // the cached info, since they could not be matched before.
                teamMembersList = teamResponse.ekipa

                // Update DJ avatar if we have cached RadioInfo
                cachedRadioInfo?.let { updateRadioInfo(it) }
            } catch (e: Exception) {
                // Team data not critical — avatar just won't show
            }
        }
    }

    private fun setupViewPager() {
        val adapter = ViewPagerAdapter(this)
        viewPager.adapter = adapter
        viewPager.isUserInputEnabled = true

        // Sync ViewPager with BottomNavigation
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // These page indices must match the currentItem values set in
                // setupBottomNavigation.
                val menuItemId = when (position) {
                    0 -> R.id.nav_schedule
                    1 -> R.id.nav_greetings
                    2 -> R.id.nav_team
                    3 -> R.id.nav_equalizer
                    else -> R.id.nav_schedule
                }
                // The check avoids setting the item again when the change came from the bottom
                // navigation, which would run its listener a second time.
                if (bottomNav.selectedItemId != menuItemId) {
                    bottomNav.selectedItemId = menuItemId
                }

                // Show ViewPager when switching between fragments
                mainPlayerLayout.visibility = View.GONE
                viewPager.visibility = View.VISIBLE
            }
        })
    }

    private fun setupBottomNavigation() {
        bottomNav.setOnItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_player -> {
                    mainPlayerLayout.visibility = View.VISIBLE
                    viewPager.visibility = View.GONE
                    true
                }
                R.id.nav_schedule -> {
                    mainPlayerLayout.visibility = View.GONE
                    viewPager.visibility = View.VISIBLE
                    viewPager.setCurrentItem(0, false)
                    true
                }
                R.id.nav_greetings -> {
                    mainPlayerLayout.visibility = View.GONE
                    viewPager.visibility = View.VISIBLE
                    viewPager.setCurrentItem(1, false)
                    true
                }
                R.id.nav_team -> {
                    mainPlayerLayout.visibility = View.GONE
                    viewPager.visibility = View.VISIBLE
                    viewPager.setCurrentItem(2, false)
                    true
                }
                R.id.nav_equalizer -> {
                    mainPlayerLayout.visibility = View.GONE
                    viewPager.visibility = View.VISIBLE
                    viewPager.setCurrentItem(3, false)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Setup schedule fragment and load its data
     */
    fun setupScheduleFragment(fragment: ScheduleFragment) {
        scheduleFragment = fragment
        loadScheduleData()
    }

    /**
     * Load schedule data and populate fragment
     */
    private fun loadScheduleData() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Load team members for avatars
                val teamResponse = try {
                    RetrofitClient.instance.getTeam()
                } catch (e: Exception) { null }
                teamMembersList = teamResponse?.ekipa ?: emptyList()

                // Load main channel schedule
                val scheduleResponse = try {
                    RetrofitClient.instance.getSchedule()
                } catch (e: Exception) { null }

                // Load EDM channel schedule
                val edmScheduleResponse = try {
                    RetrofitClient.instance.getScheduleEdm()
                } catch (e: Exception) { null }

                // Combine both schedules
                val combinedItems = mutableListOf<ScheduleItem>()
                // Every show is tagged with its channel before the two schedules are merged,
                // because the combined list no longer tells them apart.
                scheduleResponse?.ramowka?.values?.forEach { shows ->
                    shows.forEach { it.channel = "main" }
                    combinedItems.addAll(shows)
                }
                edmScheduleResponse?.ramowka?.values?.forEach { shows ->
                    shows.forEach { it.channel = "edm" }
                    combinedItems.addAll(shows)
                }

                // applySchedule touches views, so it is switched to Main.
                withContext(Dispatchers.Main) {
                    ScheduleListUpdate(combinedItems, this@MainActivity).update()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ScheduleErrorUpdate(this@MainActivity, e).update()
                }
            }
        }
    }

    /**
     * Setup team fragment list and load team data
     */
    fun setupTeamFragment(recycler: RecyclerView, errorText: TextView) {
        val adapter = TeamAdapter()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // Load team data
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    setupTeamFragmentResponse()
                }
                teamMembersList = response.ekipa  // Cache for DJ avatars
                adapter.updateTeam(response.ekipa)
                errorText.visibility = View.GONE
            } catch (e: Exception) {
                errorText.visibility = View.VISIBLE
                errorText.text = "Błąd: ${e.message}"
            }
        }
    }

    /**
     * Setup equalizer fragment controls
     */
    fun setupEqualizerFragment(
        preset: Spinner,
        switch: SwitchMaterial,
        manualLabel: TextView,
        manualLayout: LinearLayout
    ) {
        spinnerEqPreset = preset
        switchEqualizer = switch
        tvManualEqLabel = manualLabel
        layoutManualEq = manualLayout

        setupEqualizerSpinner()
        setupManualEqualizer()
        // Equalizer disabled by default - user must turn it on
    }

    private fun setupEqualizerSpinner() {
        val spinner = spinnerEqPreset ?: return
        val switch = switchEqualizer ?: return

        // Setup spinner adapter
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            eqPresets
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Spinner listener
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A selection event can also come from code, such as setSelection(0) when a band
                // is dragged, so this path runs without a user tap as well.
                if (position == 0) {
                    // Własne - show manual controls
                    showManualEqualizer(true)
                } else {
                    // Preset selected
                    showManualEqualizer(false)
                    // Apply preset (position-1 because "Własne" is at index 0)
                    radioService?.setEqualizerPreset((position - 1).toShort())
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Switch listener - toggle equalizer
        switch.setOnCheckedChangeListener { _, isChecked ->
            radioService?.setEqualizerEnabled(isChecked)
            spinner.isEnabled = isChecked

            // Show/hide manual controls based on switch and selected preset
            if (isChecked) {
                Toast.makeText(this, "Equalizer włączony", Toast.LENGTH_SHORT).show()
                // Show manual controls only if "Własne" (position 0) is selected
                if (spinner.selectedItemPosition == 0) {
                    showManualEqualizer(true)
                }
            } else {
                Toast.makeText(this, "Equalizer wyłączony", Toast.LENGTH_SHORT).show()
                // Always hide manual controls when equalizer is off
                showManualEqualizer(false)
            }
        }

        // Start with spinner disabled and manual controls hidden
        spinner.isEnabled = false
        showManualEqualizer(false)
    }

    private fun setupManualEqualizer() {
        val container = layoutManualEq ?: return
        val spinner = spinnerEqPreset ?: return

        // Wait for equalizer to be initialized
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            radioService?.equalizer?.let { eq ->
                try {
                    val numBands = eq.numberOfBands
                    val bandLevelRange = eq.bandLevelRange
                    val minLevel = bandLevelRange[0]
                    val maxLevel = bandLevelRange[1]

                    // The container and the seek bar list are cleared first so that building again
                    // does not add a second set of bands.
                    container.removeAllViews()
                    eqBandSeekBars.clear()

                    for (i in 0 until numBands) {
                        val bandLayout = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(0, 16, 0, 16)
                        }

                        // Get frequency label
                        val centerFreq = eq.getCenterFreq(i.toShort()) / 1000
                        // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; a
                        // 14000000 mHz band becomes 14000 Hz and is labelled "14 kHz", with the
                        // kHz value truncated by integer division.
                        val freqLabel = if (centerFreq < 1000) "$centerFreq Hz" else "${centerFreq / 1000} kHz"

                        val label = TextView(this).apply {
                            text = freqLabel
                            textSize = 13f
                            setTextColor(Color.parseColor("#B3FFFFFF"))
                            setPadding(0, 0, 0, 8)
                        }

                        val seekBar = SeekBar(this).apply {
                            // SeekBar progress cannot go below zero, so the band range is shifted
                            // to start at 0; a range of -1500..1500 gives max 3000 and a level of
                            // 300 shows as progress 1800.
                            max = maxLevel - minLevel
                            val currentLevel = eq.getBandLevel(i.toShort()) - minLevel
                            progress = currentLevel

                            progressTintList = android.content.res.ColorStateList.valueOf(
                                Color.parseColor(COLOR_PRIMARY)
                            )
                            thumbTintList = android.content.res.ColorStateList.valueOf(
                                Color.parseColor("#E00000")
                            )

                            setOnSeekBarChangeListener(EqualizerSeekBarListener(minLevel, this@MainActivity, i, spinner))
                        }

                        eqBandSeekBars.add(seekBar)

                        bandLayout.addView(label)
                        bandLayout.addView(seekBar)
                        container.addView(bandLayout)
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to setup manual EQ", e)
                }
            }
        }, 500)
    }

    private fun showManualEqualizer(show: Boolean) {
        val switch = switchEqualizer ?: return
        // Both views follow the same rule, so the label and the band sliders are never shown
        // apart.
        tvManualEqLabel?.visibility = if (show && switch.isChecked) View.VISIBLE else View.GONE
        layoutManualEq?.visibility = if (show && switch.isChecked) View.VISIBLE else View.GONE
    }

    // ==================== DUAL CHANNEL RADIO FUNCTIONS ====================

    private fun selectChannel(channel: RadioChannel) {
        // Remember if we were playing before switching
        val wasPlaying = radioService?.isPlaying() == true

        // Stop current playback before switching channels
        if (wasPlaying) {
            val intent = Intent(this, RadioService::class.java)
            intent.action = RadioService.ACTION_PAUSE
            startService(intent)
        }

        selectedChannel = channel
        // Every RadioChannel value needs an entry in channels, or this lookup throws.
        val config = channels[channel]!!

        // Get available qualities for this channel
        currentQualities = config.streams.keys.toList()

        // Auto-select first available quality
        selectedQuality = currentQualities.firstOrNull() ?: ""

        // Update UI
        updateQualityButtons()
        updateNowPlaying()

        // Update DJ avatar and metadata for new channel
        cachedRadioInfo?.let { updateRadioInfo(it) }

        // Reload radio info for new channel
        loadRadioInfo()

        // If was playing, automatically start new channel
        if (wasPlaying) {
            // A channel switch keeps the playing state: a stream that was playing restarts on the
            // new channel, while a stopped one stays stopped.
            playCurrentStream()
        }
    }

    private fun switchToPreviousChannel() {
        val previousChannel = if (selectedChannel == RadioChannel.MAIN) {
            RadioChannel.EDM
        } else {
            RadioChannel.MAIN
        }
        selectChannel(previousChannel)
    }

    private fun switchToNextChannel() {
        val nextChannel = if (selectedChannel == RadioChannel.MAIN) {
            RadioChannel.EDM
        } else {
            RadioChannel.MAIN
        }
        selectChannel(nextChannel)
    }

    private fun setupQualityButtonListeners(buttons: List<MaterialButton>) {
        // Set click listeners for all quality buttons
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener {
                // Get quality for this button
                val quality = currentQualities.getOrNull(index) ?: return@setOnClickListener
                if (selectedQuality != quality) {
                    // Check if playing before changing quality
                    val wasPlaying = radioService?.isPlaying() == true

                    selectedQuality = quality
                    updateQualityButtons()
                    updateNowPlaying()

                    // If was playing, restart playback with new quality
                    if (wasPlaying) {
                        playCurrentStream()
                    }
                }
            }
        }
    }

    private fun updateQualityButtons() {
        // There are four button slots, matched to qualities by index in the insertion order of the
        // linkedMapOf; with EDM's two qualities, slots 3 and 4 are hidden.
        qualityButtons.forEachIndexed { index, button ->
            val quality = currentQualities.getOrNull(index)
            if (quality != null) {
                button.visibility = View.VISIBLE
                button.text = quality
                val isSelected = quality == selectedQuality
                button.isChecked = isSelected
                button.alpha = if (isSelected) 1.0f else 0.6f
            } else {
                button.visibility = View.GONE
            }
        }
        refreshQualitySectionVisibility()
    }

    private fun refreshQualitySectionVisibility() {
        val hasQualities = currentQualities.isNotEmpty()
        tvQualityLabel.visibility = if (hasQualities) View.VISIBLE else View.GONE
        layoutQualityButtons.visibility = if (hasQualities) View.VISIBLE else View.GONE
    }

    private fun togglePlayPause() {
        if (radioService?.isPlaying() == true) {
            val intent = Intent(this, RadioService::class.java)
            intent.action = RadioService.ACTION_PAUSE
            startService(intent)
        } else {
            playCurrentStream()
        }
    }

    private fun playCurrentStream() {
        val config = channels[selectedChannel]!!
        // The stream URL is taken from the current channel and quality together, so a quality
        // string from another channel resolves to null.
        val streamUrl = config.streams[selectedQuality]

        if (streamUrl != null) {
            // Get current DJ and show info from cached radio info
            val channelInfo = cachedRadioInfo?.let {
                when (selectedChannel) {
                    RadioChannel.MAIN -> it.club
                    RadioChannel.EDM -> it.edm
                }
            }

            val djName = channelInfo?.dj ?: ""
            val audycja = channelInfo?.audycja ?: ""

            // Construct DJ avatar URL from team data
            val avatarUrl = getDjAvatarUrl(djName)

            val intent = Intent(this, RadioService::class.java)
            intent.action = RadioService.ACTION_PLAY
            intent.putExtra(RadioService.EXTRA_STREAM_URL, streamUrl)
            intent.putExtra(RadioService.EXTRA_CHANNEL_NAME, config.displayName)
            intent.putExtra(RadioService.EXTRA_QUALITY, selectedQuality)
            intent.putExtra(RadioService.EXTRA_DJ_NAME, djName)
            intent.putExtra(RadioService.EXTRA_AUDYCJA, audycja)
            intent.putExtra(RadioService.EXTRA_AVATAR_URL, avatarUrl)
            startService(intent)
        } else {
            Toast.makeText(this, "Błąd: Nie znaleziono streamu", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Match DJ name from radio info with team members and return avatar URL.
     * Handles "Autopilot" mapping and partial/case-insensitive matching.
     */
    private fun getDjAvatarUrl(djName: String): String {
        // "Autopilot" in radio info corresponds to "Admin" in team data
        val searchName = if (djName.equals("Autopilot", ignoreCase = true)) "Admin" else djName

        // First member whose name matches exactly or partially (case-insensitive)
        val teamMember = teamMembersList.firstOrNull {
            it.dj.equals(searchName, ignoreCase = true) ||
                it.dj.contains(searchName, ignoreCase = true) || searchName.contains(it.dj, ignoreCase = true)
        }

        return if (teamMember != null && teamMember.img.isNotEmpty()) {
            // An image path that is not absolute gets the CDN host put in front; a value starting
            // with "http" is used as given.
            if (teamMember.img.startsWith("http")) teamMember.img else "https://cdn.sample.example${teamMember.img}"
        } else {
            // Fallback to Admin avatar
            val adminMember = teamMembersList.firstOrNull { it.dj.equals("Admin", ignoreCase = true) }
            if (adminMember != null && adminMember.img.isNotEmpty()) {
                if (adminMember.img.startsWith("http")) adminMember.img else "https://cdn.sample.example${adminMember.img}"
            } else ""
        }
    }

    private fun stopPlayback() {
        val intent = Intent(this, RadioService::class.java)
        intent.action = RadioService.ACTION_STOP
        startService(intent)
    }

    private fun updateUIFromService() {
        radioService?.let {
            updateChannelCardsUI()
            updateStatus()
        }
    }

    private fun updateNowPlaying() {
        // Now playing is updated from API, just update status
        updateStatus()
    }

    private fun updateStatus() {
        // Status text is fully handled by updateChannelCardsUI
        updateChannelCardsUI()
    }

    /**
     * Start periodic updates of radio information.
     * Fetches current DJ and audycja data every 10 seconds.
     */
    private fun startRadioInfoUpdates() {
        // Cancel any existing update job
        radioInfoUpdateJob?.cancel()

        // Start a coroutine job that updates radio info every 10 seconds
        radioInfoUpdateJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                loadRadioInfo()
                delay(10000)  // Wait 10 seconds before next update
            }
        }
    }

    /**
     * Load current DJ and program information from API.
     * This populates the "now playing" fields with live data.
     */
    private fun loadRadioInfo() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val info = RetrofitClient.instance.getRadioInfo()

                // The cache and the views are updated on Main, because the view calls must run on
                // the UI thread and the field is read there.
                withContext(Dispatchers.Main) {
                    RadioInfoUpdate(this@MainActivity, info).update()
                }

            } catch (e: Exception) {
                // Silently fail - radio info is not critical
                // Keep showing last known data or defaults
            }
        }
    }

    /**
     * Update UI with current radio information.
     * Updates both channel cards and sends metadata to RadioService.
     */
    internal fun updateRadioInfo(info: RadioResponse) {
        // Update main channel display
        tvNowPlaying.text = info.club.audycja
        tvDjName.text = "DJ: ${info.club.dj}"

        // Load DJ avatar for main channel (always shown in its card)
        loadDjAvatar(info.club.dj)

        // Update EDM channel display (always visible in dual channel layout)
        tvEdmNowPlaying.text = info.edm.audycja
        tvEdmDjName.text = "DJ: ${info.edm.dj}"
        loadChannelDjAvatar(info.edm.dj, ivEdmDjAvatar)

        // Update status indicators based on current playback
        updateChannelCardsUI()

        // Send metadata update to RadioService
        radioService?.let {
            if (it.isPlaying()) {
                val channelInfo = when (selectedChannel) {
                    RadioChannel.MAIN -> info.club
                    RadioChannel.EDM -> info.edm
                }
                val avatarUrl = getDjAvatarUrl(channelInfo.dj)

                val intent = Intent(this, RadioService::class.java)
                intent.action = RadioService.ACTION_UPDATE_METADATA
                intent.putExtra(RadioService.EXTRA_DJ_NAME, channelInfo.dj)
                intent.putExtra(RadioService.EXTRA_AUDYCJA, channelInfo.audycja)
                intent.putExtra(RadioService.EXTRA_AVATAR_URL, avatarUrl)
                startService(intent)
            }
        }
    }

    /**
     * Load DJ photo into a specific ImageView using Glide.
     */
    private fun loadChannelDjAvatar(djName: String, imageView: ImageView) {
        val searchName = if (djName.equals("Autopilot", ignoreCase = true)) "Admin" else djName
        // This uses the same matching and fallback rules as getDjAvatarUrl. When nothing is found,
        // the ImageView keeps whatever it showed before.
        val teamMember = teamMembersList.firstOrNull {
            it.dj.equals(searchName, ignoreCase = true) ||
                it.dj.contains(searchName, ignoreCase = true) || searchName.contains(it.dj, ignoreCase = true)
        }

        if (teamMember != null && teamMember.img.isNotEmpty()) {
            val imageUrl = if (teamMember.img.startsWith("http")) teamMember.img else "https://cdn.sample.example${teamMember.img}"
            Glide.with(this)
                .load(imageUrl)
                .circleCrop()
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_foreground)
                .into(imageView)
        } else {
            val adminMember = teamMembersList.firstOrNull { it.dj.equals("Admin", ignoreCase = true) }
            if (adminMember != null && adminMember.img.isNotEmpty()) {
                val adminUrl = if (adminMember.img.startsWith("http")) adminMember.img else "https://cdn.sample.example${adminMember.img}"
                Glide.with(this)
                    .load(adminUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .error(R.drawable.ic_launcher_foreground)
                    .into(imageView)
            }
        }
    }

    private fun loadDjAvatar(djName: String) {
        loadChannelDjAvatar(djName, ivMainDjAvatar)
    }

    override fun onDestroy() {
        super.onDestroy()
        radioInfoUpdateJob?.cancel()
        // unbindService throws for a connection that is not bound, hence the flag check.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Service stays bound while paused
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the play buttons and status on return, because playback may have changed from
        // the notification while this screen was not shown.
        updateUIFromService()
    }

}
