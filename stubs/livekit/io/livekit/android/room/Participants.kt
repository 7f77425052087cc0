// Stand-in for the LiveKit Android SDK's participants, tracks and publish options.
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

data class AudioTrackPublishDefaults(val audioBitrate: Int = 32_000, val dtx: Boolean = true, val red: Boolean = true, val forceStereo: Boolean = false)

/**
 * isSpeaking and audioLevel stay false and zero here, unlike the SDK, which updates them from the
 * server's speaker reports.
 */
open class Participant {
    @Volatile var isSpeaking = false
        protected set
    @Volatile var audioLevel = 0f
        protected set
    @Volatile var audioTrackPublications: List<Pair<TrackPublication, Track?>> = emptyList()
        protected set
}

class RemoteParticipant : Participant()

class LocalParticipant : Participant() {
    @Volatile var isMicrophoneEnabled = false
        private set

    /** The first enable publishes the microphone track; a disable mutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        val current = audioTrackPublications.firstOrNull()
        if (current == null) {
            if (enabled) audioTrackPublications = listOf(TrackPublication(muted = false, subscribed = true) to LocalAudioTrack())
        } else current.first.muted = !enabled
        return true
    }

    internal fun unpublishAll() {
        isMicrophoneEnabled = false
        audioTrackPublications = emptyList()
    }
}
