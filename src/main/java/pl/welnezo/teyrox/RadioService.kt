/*
 * Plays an internet radio stream in a foreground service. It also keeps the stream's notification,
 * media session and audio effects up to date. Commands arrive as start intents handled by
 * onStartCommand, which stores the channel, quality, DJ and avatar fields and routes to
 * playStream, resumePlayback, pausePlayback or stopPlayback. Each of those routes then rebuilds
 * the notification from the stored fields and the player's playWhenReady. Avatars load on a
 * background thread and are applied on the main looper only if their URL is still current. Bound
 * clients reach the service through RadioBinder and drive the equalizer, bass boost and
 * virtualizer, which all share the player's audio session.
 */
package pl.welnezo.teyrox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.bumptech.glide.Glide

/**
 * The player, media session and wake lock are created in onCreate and released in onDestroy, so
 * every other method assumes onCreate has already run.
 */
class RadioService : Service() {

    companion object {
        const val ACTION_PLAY = "pl.welnezo.teyrox.ACTION_PLAY"
        const val ACTION_PAUSE = "pl.welnezo.teyrox.ACTION_PAUSE"
        const val ACTION_STOP = "pl.welnezo.teyrox.ACTION_STOP"
        const val ACTION_UPDATE_METADATA = "pl.welnezo.teyrox.ACTION_UPDATE_METADATA"
        const val EXTRA_DJ_NAME = "dj_name"
        const val EXTRA_AUDYCJA = "audycja"
        const val EXTRA_AVATAR_URL = "avatar_url"
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_QUALITY = "quality"
        /**
         * The same ID is used by startForeground and by every later notify call, so each rebuild
         * replaces the one foreground notification rather than adding another.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "radio_service_channel"
    }

    /**
     * Binding returns this binder, whose getService hands same-process clients the service
     * instance itself, so they can call the public methods directly.
     */
    private val binder = RadioBinder()
    lateinit var player: ExoPlayer
        private set
    
    /**
     * Stays null if the effect could not be created in onCreate, so every equalizer control must
     * tolerate null.
     */
    var equalizer: Equalizer? = null
        private set
    
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    
    private lateinit var mediaSession: MediaSession

    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * These fields are the source for every notification rebuild; PLAY overwrites all of them,
     * while UPDATE_METADATA only replaces the ones whose extras are present.
     */
    private var currentChannelName = "Radio"
    private var currentQuality = ""
    private var currentDjName = ""
    private var currentAudycja = ""
    private var currentAvatarUrl = ""
    /**
     * Set only on the main looper by loadAvatarBitmap; it keeps the previous image until a new
     * load completes.
     */
    private var currentAvatarBitmap: Bitmap? = null

    var playerListener: Player.Listener? = null

    inner class RadioBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off; it is acquired by
        // playStream and resumePlayback and released on pause, stop and destroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rejdisjo::RadioServiceWakeLock")
        
        // Initialize the ExoPlayer instance with audio focus handling
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true // handleAudioFocus
            )
            .setWakeMode(C.WAKE_MODE_NETWORK) // Automatically sets WakeLock for streaming
            .build()

        // The session token feeds the notification's MediaStyle, so lock-screen and system media
        // controls target this player.
        mediaSession = MediaSession.Builder(this, player).build()

        // Initialize audio effectors bound to our player's audio session
        try {
            // Priority 0 attaches the effect to the player's audio session. It starts disabled, so
            // audio is unchanged until setEqualizerEnabled(true). If creation throws, the field
            // stays null.
            equalizer = Equalizer(0, player.audioSessionId).apply { enabled = false }
        } catch (e: Exception) {
            Log.e("RadioService", "Equalizer initialization failed", e)
        }

        try {
            bassBoost = BassBoost(0, player.audioSessionId).apply { enabled = false }
        } catch (e: Exception) {
            Log.e("RadioService", "BassBoost initialization failed", e)
        }

        try {
            virtualizer = Virtualizer(0, player.audioSessionId).apply { enabled = false }
        } catch (e: Exception) {
            Log.e("RadioService", "Virtualizer initialization failed", e)
        }

        // On API 26 and above the channel must exist before playStream calls startForeground with
        // CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Every path returns START_STICKY, so the system may recreate the service after a kill and
     * redeliver a null intent; the early return makes that a no-op.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent == null || action == null) return START_STICKY

        when (action) {
            ACTION_PLAY -> {
                // A PLAY without a URL, such as the notification's Play, resumes the loaded stream
                // and keeps its metadata; one with a URL overwrites the stored metadata, with
                // empty strings for missing extras.
                val url = intent.getStringExtra(EXTRA_STREAM_URL) ?: return START_STICKY.also { resumePlayback() }
                // Unlike the other extras, a missing channel name falls back to a fixed label
                // instead of an empty string.
                val channel = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: "Welnezo.pl"
                val quality = intent.getStringExtra(EXTRA_QUALITY) ?: ""
                val djName = intent.getStringExtra(EXTRA_DJ_NAME) ?: ""
                val audycja = intent.getStringExtra(EXTRA_AUDYCJA) ?: ""
                val avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL) ?: ""

                currentChannelName = channel
                currentQuality = quality
                currentDjName = djName
                currentAudycja = audycja
                currentAvatarUrl = avatarUrl

                playStream(url, channel, quality)
                // An empty avatar URL skips loading, and whatever bitmap is already stored stays
                // on the notification.
                if (avatarUrl.isNotEmpty()) {
                    loadAvatarBitmap(avatarUrl)
                }
            }
            ACTION_PAUSE -> pausePlayback()
            ACTION_STOP -> stopPlayback()
            ACTION_UPDATE_METADATA -> {
                // Each missing extra keeps its stored value. For example, an intent carrying only
                // EXTRA_DJ_NAME changes the DJ and leaves the avatar untouched.
                val newDjName = intent.getStringExtra(EXTRA_DJ_NAME) ?: currentDjName
                val newAudycja = intent.getStringExtra(EXTRA_AUDYCJA) ?: currentAudycja
                val newAvatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL) ?: currentAvatarUrl
                
                currentDjName = newDjName
                currentAudycja = newAudycja
                
                // A changed avatar URL triggers a load whose completion rebuilds the notification.
                // Otherwise the notification is rebuilt at once, so new DJ or audycja text appears
                // without waiting.
                if (newAvatarUrl != currentAvatarUrl) {
                    currentAvatarUrl = newAvatarUrl
                    loadAvatarBitmap(currentAvatarUrl)
                } else {
                    updateNotification()
                }
            }
        }
        return START_STICKY
    }

    /**
     * Each call starts its own thread. Overlapping loads are resolved on the main looper by
     * comparing URLs, not by cancelling earlier threads.
     */
    private fun loadAvatarBitmap(url: String) {
        // Run in background to prevent UI lock on network fetch
        Thread {
            try {
                // The image is requested as a 128 by 128 circular bitmap for the notification's
                // large icon. Any load failure is caught below and only logged.
                val futureTarget = Glide.with(applicationContext)
                    .asBitmap()
                    .load(url)
                    .circleCrop()
                    .submit(128, 128)
                // This blocks the worker thread until Glide finishes.
                val bitmap = futureTarget.get()
                // Notifications are rebuilt on the main looper so the player is read from the
                // thread it was built on. A load for an avatar that a later one replaced is dropped.
                Handler(Looper.getMainLooper()).post {
                    // If a load for A finishes after the URL changed to B, A's bitmap is
                    // discarded.
                    if (url != currentAvatarUrl) return@post
                    currentAvatarBitmap = bitmap
                    updateNotification()
                }
            } catch (e: Exception) {
                Log.e("RadioService", "Failed to load avatar", e)
            }
        }.start()
    }

    /**
     * The wake lock timeout is 10 * 60 * 60 * 1000 = 36,000,000 ms, ten hours. It is only acquired
     * when not held, so a second PLAY does not restart that timer.
     */
    private fun playStream(url: String, channelName: String, quality: String) {
        if (!wakeLock.isHeld) {
            wakeLock.acquire(10 * 60 * 60 * 1000L)
        }

        // Stopping and clearing first drops the previous stream, so a channel switch never leaves
        // two items queued.
        player.stop()
        player.clearMediaItems()

        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Welnezo.pl - $channelName")
                    .setArtist("$quality • Strumieniowe radio")
                    .setAlbumTitle("Welnezo.pl")
                    .build()
            )
            .build()

        // prepare plus playWhenReady starts buffering and plays as soon as data is ready. The
        // metadata built above is what the media session exposes.
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true

        // Playback is promoted to foreground here; a PLAY without a stream URL resumes under the
        // notification that this call put up.
        startForeground(NOTIFICATION_ID, createNotification(channelName, quality, true))
    }

    /**
     * prepare is needed because a stopped ExoPlayer sits idle and play alone would not reload the
     * stream. The notification is rebuilt from the stored fields.
     */
    private fun resumePlayback() {
        if (!wakeLock.isHeld) wakeLock.acquire(10 * 60 * 60 * 1000L)
        player.prepare()
        player.play()
        updateNotification()
    }

    /**
     * The rebuild happens after pause so playWhenReady is false and the notification shows the
     * Play action and becomes dismissible.
     */
    private fun pausePlayback() {
        player.pause()
        updateNotification()
        if (wakeLock.isHeld) wakeLock.release()
    }

    /**
     * stopForeground removes the notification before stopSelf, and onDestroy then frees the
     * player, session and effects.
     */
    private fun stopPlayback() {
        player.stop()
        if (wakeLock.isHeld) wakeLock.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Radio Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Kontrolki odtwarzacza radia"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds the notification fresh on each call. isPlaying chooses the toggle action, the
     * fallback body text and whether the notification is ongoing.
     */
    private fun createNotification(channelName: String, quality: String, isPlaying: Boolean): Notification {
        val contentIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The content intent reopens MainActivity with FLAG_ACTIVITY_SINGLE_TOP, so an existing
        // top instance is reused instead of stacked.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val playIntent = Intent(this, RadioService::class.java).apply { action = ACTION_PLAY }
        val pauseIntent = Intent(this, RadioService::class.java).apply { action = ACTION_PAUSE }
        val stopIntent = Intent(this, RadioService::class.java).apply { action = ACTION_STOP }

        // Distinct request codes 0, 1 and 2 give each action its own PendingIntent. Each one
        // delivers a start intent back to onStartCommand.
        val playPendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val titleText = "Welnezo.pl - $channelName"
        // Show details only when both DJ and audycja are set. With DJ "X" and audycja "Y" the body
        // reads "Y • DJ: X"; with either empty it shows the quality while playing or a paused
        // label otherwise.
        val bodyText = if (currentDjName.isNotEmpty() && currentAudycja.isNotEmpty()) {
            "$currentAudycja • DJ: $currentDjName"
        } else {
            if (isPlaying) "▶ $quality" else "⏸ Wstrzymane"
        }

        // Compact view indices 0 and 1 refer to the play/pause toggle and Stop, in the order the
        // actions are added.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titleText)
            .setContentText(bodyText)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "Pause" else "Play",
                if (isPlaying) pausePendingIntent else playPendingIntent
            )
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionCompatToken)
                    .setShowActionsInCompactView(0, 1)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(isPlaying)

        // The large icon appears only once an avatar load has finished and been accepted.
        currentAvatarBitmap?.let {
            builder.setLargeIcon(it)
        }

        return builder.build()
    }

    /**
     * Public so bound clients can refresh the notification. It must run on the main thread, since
     * it reads the player.
     */
    fun updateNotification() {
        // playWhenReady rather than isPlaying, so a stream still buffering offers Pause, not Play.
        val notification = createNotification(currentChannelName, currentQuality, player.playWhenReady)
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    /**
     * Unlike updateNotification, this reports actual playback, so it is false while the stream is
     * still buffering.
     */
    fun isPlaying() = player.isPlaying

    // --- EQUALIZER EFFECT CONTROLS ---

    fun setEqualizerPreset(presetIndex: Short) {
        val eq = equalizer ?: return
        try {
            // Out-of-range indices are ignored silently. Valid presets run from 0 to
            // numberOfPresets - 1, and usePreset errors are caught and logged.
            if (presetIndex >= 0 && presetIndex < eq.numberOfPresets) {
                eq.usePreset(presetIndex)
            }
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to set EQ preset", e)
        }
    }

    /**
     * Out-of-range bands or levels make the effect throw, and that exception is only logged. A
     * null equalizer makes the call a no-op.
     */
    fun setEqualizerBandLevel(band: Short, level: Short) {
        try {
            equalizer?.setBandLevel(band, level)
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to set EQ band level", e)
        }
    }

    /**
     * A single switch turns the equalizer, bass boost and virtualizer on or off together, so
     * enabling one enables all that were created.
     */
    fun setEqualizerEnabled(enabled: Boolean) {
        equalizer?.enabled = enabled
        bassBoost?.enabled = enabled
        virtualizer?.enabled = enabled
    }

    /**
     * Strength changes apply only while the effect is enabled. Failures, including unsupported
     * strength settings, are logged rather than thrown.
     */
    fun setBassBoostStrength(strength: Short) {
        try {
            bassBoost?.setStrength(strength)
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to set bass boost", e)
        }
    }

    fun setVirtualizerStrength(strength: Short) {
        try {
            virtualizer?.setStrength(strength)
        } catch (e: Exception) {
            Log.e("RadioService", "Failed to set virtualizer", e)
        }
    }

    /**
     * Releases the wake lock first so a destroy without a prior stop does not leave the CPU held.
     * The effects are released before the player that owns their audio session.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (wakeLock.isHeld) wakeLock.release()
        equalizer?.release()
        bassBoost?.release()
        virtualizer?.release()
        mediaSession.release()
        player.release()
    }
}
