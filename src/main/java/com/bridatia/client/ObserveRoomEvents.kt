/*
 * Collects room events for one connection attempt and ignores them once that attempt is no longer
 * current. It maps disconnects, reconnects and track subscriptions to status messages, recovery
 * steps and playback volume.
 */
package com.bridatia.client

import android.os.SystemClock

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack

internal suspend fun LiveKitAudio.observeRoomEvents(attempt: LiveKitAudio.ConnectionAttempt) {
        // Any throwable ends observation silently. A disconnect while voice or puller runs
        // schedules a reconnect after 1500 ms, which checks the conditions again before
        // connecting. New remote tracks get volume 0 when either mute flag is set.
        try { room.events.events.collect { event -> if (!isCurrentAttempt(attempt)) return@collect; when (event) {
            is RoomEvent.Disconnected -> { if (voiceRunning.get() || pullerRunning.get()) { emit("高清音频已断开，正在重连"); main.postDelayed({ if (!isConnected() && isCurrentAttempt(attempt) && (voiceRunning.get() || pullerRunning.get())) connect(attempt.role, true) }, 1500) } }
            is RoomEvent.Reconnecting -> { connectionLifecycle.waitForSdk(room.state.name, SystemClock.elapsedRealtime()); emit("高清音频重连中") }
            is RoomEvent.Reconnected -> { connectionLifecycle.healthy(); emit("高清音频已接入"); applyMicrophoneState(); applyRemotePlaybackState(); reportState() }
            is RoomEvent.TrackSubscribed -> { (event.track as? RemoteAudioTrack)?.setVolume(if (playbackMuted || userPlaybackMuted.get()) 0.0 else 1.0) }
            else -> Unit
        } } } catch (_: Throwable) {}
    }
