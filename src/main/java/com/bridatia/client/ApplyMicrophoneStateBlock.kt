/*
 * Under the room lifecycle lock, decides whether the local microphone should send for one
 * connection attempt and applies that to the LiveKit room.
 */
package com.bridatia.client

import com.bridatia.client.LiveKitAudio.echoSuppressing
import com.bridatia.client.LiveKitAudio.isConnected
import com.bridatia.client.LiveKitAudio.isCurrentAttempt
import com.bridatia.client.LiveKitAudio.micMuted
import com.bridatia.client.LiveKitAudio.pullerRunning
import com.bridatia.client.LiveKitAudio.room
import com.bridatia.client.LiveKitAudio.roomLifecycleMutex
import com.bridatia.client.LiveKitAudio.roomOwnerGeneration
import com.bridatia.client.LiveKitAudio.userMicMuted
import com.bridatia.client.LiveKitAudio.voiceRunning
import kotlinx.coroutines.sync.withLock

internal class ApplyMicrophoneStateBlock(
    private val attempt: LiveKitAudio.ConnectionAttempt
) {
    suspend fun execute() {
        roomLifecycleMutex.withLock {
            // Stale attempts, rooms owned by another generation and disconnected rooms are left
            // alone, so a late call cannot override a newer connection.
            if (!isCurrentAttempt(attempt) || roomOwnerGeneration != attempt.generation || !isConnected()) return
            // Role "voice" needs voiceRunning, other roles need pullerRunning; any mute flag or
            // echo suppression turns sending off.
            val shouldSend = when (attempt.role) {
                "voice" -> voiceRunning.get() && !micMuted && !userMicMuted.get() && !echoSuppressing.get()
                else -> pullerRunning.get() && !micMuted && !userMicMuted.get() && !echoSuppressing.get()
            }
            // A failure is ignored, keeping the previous capture state.
            try {
                room.localParticipant.setMicrophoneEnabled(shouldSend)
            } catch (_: Exception) {
                // 设置采集状态失败时忽略。
            }
        }
    }
}
