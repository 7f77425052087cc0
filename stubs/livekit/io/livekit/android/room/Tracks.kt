// Stand-in for the LiveKit Android SDK's audio tracks and their options.
package io.livekit.android.room.track

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true
)

open class Track

class LocalAudioTrack : Track()

class RemoteAudioTrack : Track() {
    @Volatile var volume = 1.0
        private set

    /**
     * setVolume only stores the value, while the SDK's also sets the track's playback volume.
     */
    fun setVolume(volume: Double) { this.volume = volume }
}

class TrackPublication(@Volatile var muted: Boolean, @Volatile var subscribed: Boolean)
