/*
 * Builds a JSON snapshot of room state, mute flags, local and remote audio publications, the
 * selected and available devices and the stream volumes. It sends this as a livekit_debug event,
 * flushes, then requests RTC stats.
 */
package com.bridatia.client

import android.media.AudioManager

import io.livekit.android.audio.AudioSwitchHandler

import org.json.JSONObject

internal suspend fun LiveKitAudio.reportStateSnapshot() { try {
        val d = JSONObject(); d.put("appVersion", BuildConfig.VERSION_NAME)
        d.put("roomState", room.state.name)
        d.put("connected", isConnected())
        d.put("role", currentRole)
        d.put("micMuted", micMuted)
        d.put("playbackMuted", playbackMuted)
        d.put("userMicMuted", userMicMuted.get())
        d.put("userPlaybackMuted", userPlaybackMuted.get())
        d.put("echoSuppressing", echoSuppressing.get())
        val localPubs = room.localParticipant.audioTrackPublications
        d.put("localAudioTracks", localPubs.size)
        d.put("localMicEnabled", localPubs.any { !it.first.muted })
        // Counts only publications that are both subscribed and unmuted; for example, two tracks
        // with one muted give at most 1.
        d.put("localSubscribed", localPubs.count { it.first.subscribed && !it.first.muted })
        var remoteAudioTracks = 0; var remoteSubscribed = 0; var remoteMicEnabled = 0
        // Sums over every remote participant; with none, all three counters stay 0.
        for (p in room.remoteParticipants.values) {
            val pubs = p.audioTrackPublications
            remoteAudioTracks += pubs.size
            remoteSubscribed += pubs.count { it.first.subscribed && !it.first.muted }
            remoteMicEnabled += pubs.count { !it.first.muted }
        }
        d.put("remoteAudioTracks", remoteAudioTracks)
        d.put("remoteSubscribed", remoteSubscribed)
        d.put("remoteMicEnabled", remoteMicEnabled)
        (room.audioHandler as? AudioSwitchHandler)?.let { ah ->
            d.put("device", ah.selectedAudioDevice?.toString() ?: "none")
            d.put("devices", ah.availableAudioDevices.joinToString(",") { it.toString() })
        }
        // -1 marks a missing AudioManager, so the field is always present.
        d.put("voiceVolume", am?.getStreamVolume(AudioManager.STREAM_VOICE_CALL) ?: -1)
        d.put("musicVolume", am?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: -1)
        Net.event("livekit_debug", d); Net.flush()
        // Skipped if anything above throws, since the whole body shares one catch that swallows
        // the exception.
        requestRtcStats()
    } catch (_: Exception) {} }
