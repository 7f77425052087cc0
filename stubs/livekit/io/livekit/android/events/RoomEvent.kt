// Stand-in for the LiveKit Android SDK's room events and their flow.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class EventFlow<T> {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 64)
    val events: SharedFlow<T> get() = flow

    suspend fun collect(collector: FlowCollector<T>): Nothing = flow.collect(collector)

    internal fun tryEmit(event: T) = flow.tryEmit(event)
}

/**
 * Events carry only the room, plus the track for TrackSubscribed, unlike the SDK's, which also
 * carry participants.
 */
sealed class RoomEvent(val room: Room) {
    class Disconnected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class ParticipantConnected(room: Room) : RoomEvent(room)
    class ParticipantDisconnected(room: Room) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room) : RoomEvent(room)
    class TrackMuted(room: Room) : RoomEvent(room)
    class TrackUnmuted(room: Room) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track) : RoomEvent(room)
    class TrackSubscriptionFailed(room: Room) : RoomEvent(room)
}
