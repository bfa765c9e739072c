package pl.welnezo.teyrox

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The host's audio output, as a device's. Robolectric's ShadowAudioTrack takes every write whole
 * and counts it played at once, so ExoPlayer's position ran through its whole buffer in an instant;
 * and while the player was buffering (the track paused) its renderer could move all the loaded
 * samples into the track, which then had nothing pending, so the renderer was never ready again
 * and the full buffer kept the loader from loading more. This track takes only what its buffer has
 * room for and plays it at its sample rate while playing, by the clock that Host keeps in step
 * with real time. robolectric.properties gives it to every test.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var playedAt = 0L

    /** The frames played: while playing they go on at the sample rate, up to those written. */
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            played = minOf(written(), played + (now - playedAt) * track.sampleRate / 1000)
        }
        playedAt = now
        return played.toInt()
    }

    @Implementation
    override fun play() {
        getPlaybackHeadPosition()
        super.play()
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
        super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking)

    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
        super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking)

    private fun written() = super.getPlaybackHeadPosition().toLong()

    /** How many of the bytes the buffer has room for, in whole frames. */
    private fun room(sizeInBytes: Int): Int {
        val free = track.bufferSizeInFrames - (written() - getPlaybackHeadPosition())
        return minOf(sizeInBytes.toLong(), free * track.format.frameSizeInBytes).toInt()
    }
}
