// Stand-in for the LiveKit Android SDK, which no registry here serves: only what the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(appContext, options)
}

data class RoomOptions(
    val audioTrackCaptureDefaults: LocalAudioTrackOptions = LocalAudioTrackOptions(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults()
)

data class ConnectOptions(val autoSubscribe: Boolean = true, val audio: Boolean = false, val video: Boolean = false)
