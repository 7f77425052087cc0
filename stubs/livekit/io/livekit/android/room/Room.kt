// Stand-in for the LiveKit Android SDK's room: it joins the url and token it is given, holds the
// local microphone and remote volume state, routes between the phone's speaker and earpiece, and
// reports the stats of what it publishes and receives. No media flows through it.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventFlow
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

class Room(context: Context, val options: RoomOptions) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile var state: State = State.DISCONNECTED
        private set
    @Volatile var url: String? = null
        private set
    @Volatile var token: String? = null
        private set
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, RemoteParticipant> = java.util.concurrent.ConcurrentHashMap()
    val events = EventFlow<RoomEvent>()
    val audioHandler: AudioHandler = AudioSwitchHandler(context)

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.isNotBlank() && token.isNotBlank()) { "url and token are required" }
        state = State.CONNECTING
        this.url = url
        this.token = token
        state = State.CONNECTED
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        url = null
        token = null
        localParticipant.unpublishAll()
        events.tryEmit(RoomEvent.Disconnected(this))
    }

    fun getPublisherRTCStats(callback: (RTCStatsReport) -> Unit) =
        callback(report("outbound-rtp", localParticipant.audioTrackPublications.filter { !it.first.muted }.size))

    fun getSubscriberRTCStats(callback: (RTCStatsReport) -> Unit) =
        callback(report("inbound-rtp", remoteParticipants.values.sumOf { p -> p.audioTrackPublications.count { it.first.subscribed } }))

    /** One entry per audio stream; nothing is sent or received, so every counter stays at zero. */
    private fun report(type: String, streams: Int): RTCStatsReport {
        val counter = if (type == "outbound-rtp") "packetsSent" else "packetsReceived"
        val stats = (1..streams).map { RTCStats("$type-$it", type, mapOf("kind" to "audio", counter to 0L)) }
        return RTCStatsReport(stats.associateBy { it.id })
    }
}
