/*
 * Connects the shared LiveKit room for one connection attempt. It can drop the previous session
 * first, then awaits and checks a token. It connects under the lifecycle lock and restores the
 * mic, playback mute and audio route. Each stage re-checks isCurrentAttempt so a superseded
 * attempt stops early, and a failure after claiming the room releases it before rethrowing.
 */
package com.bridatia.client

import com.bridatia.client.LiveKitAudio.applyPreferredRoute
import com.bridatia.client.LiveKitAudio.applyRouteNow
import com.bridatia.client.LiveKitAudio.awaitLiveKitToken
import com.bridatia.client.LiveKitAudio.connectionLifecycle
import com.bridatia.client.LiveKitAudio.disconnectOwnedRoom
import com.bridatia.client.LiveKitAudio.echoSuppressing
import com.bridatia.client.LiveKitAudio.emit
import com.bridatia.client.LiveKitAudio.isCurrentAttempt
import com.bridatia.client.LiveKitAudio.micMuted
import com.bridatia.client.LiveKitAudio.observeRoomEvents
import com.bridatia.client.LiveKitAudio.playbackMuted
import com.bridatia.client.LiveKitAudio.pullerInCall
import com.bridatia.client.LiveKitAudio.reportState
import com.bridatia.client.LiveKitAudio.room
import com.bridatia.client.LiveKitAudio.roomLifecycleMutex
import com.bridatia.client.LiveKitAudio.roomOwnerGeneration
import com.bridatia.client.LiveKitAudio.scheduleRefresh
import com.bridatia.client.LiveKitAudio.setPlaybackMuted
import com.bridatia.client.LiveKitAudio.userMicMuted
import com.bridatia.client.LiveKitAudio.userPlaybackMuted
import com.bridatia.client.LiveKitAudio.voiceRunning
import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class ConnectBlock(
    private val sameSession: Boolean,
    private val attempt: LiveKitAudio.ConnectionAttempt,
    private val keepAlive: Boolean
) {
    suspend fun execute(scope: CoroutineScope) {
        // A new session tears down the old room first, and setting roomOwnerGeneration to 0 marks
        // it as owned by no attempt.
        if (!sameSession) {
            roomLifecycleMutex.withLock {
                if (isCurrentAttempt(attempt)) {
                    try {
                        room.disconnect()
                    } catch (_: Exception) {
                        // 断开失败时忽略。
                    }
                    roomOwnerGeneration = 0
                }
            }
        }
        // Cancellation or a newer attempt arriving after teardown ends the call here, before any
        // token is requested.
        scope.coroutineContext.ensureActive()
        if (!isCurrentAttempt(attempt)) return

        val tokenResult = awaitLiveKitToken(attempt)
        // A transport error becomes an exception. The response needs code 0, a data object and a
        // non-empty url and token, so {"code":0} without data fails with the format error.
        tokenResult.error?.let { throw Exception(it) }
        val result = tokenResult.result
        if (result == null || result.optInt("code", -1) != 0) {
            throw Exception(result?.optString("msg", null) ?: "获取音频凭证失败")
        }
        val data = result.optJSONObject("data") ?: throw Exception("音频凭证格式错误")
        val url = data.optString("url", "")
        val token = data.optString("token", "")
        if (url.isEmpty() || token.isEmpty()) throw Exception("音频服务未开启")

        roomLifecycleMutex.withLock {
            if (!isCurrentAttempt(attempt)) return
            try {
                // Ownership is claimed before connecting, so the generation check in
                // ApplyMicrophoneStateBlock accepts this attempt.
                roomOwnerGeneration = attempt.generation
                if (room.state != Room.State.DISCONNECTED) room.disconnect()
                observeRoomEvents(attempt)
                room.connect(
                    url = url,
                    token = token,
                    options = ConnectOptions(autoSubscribe = true, audio = false, video = false)
                )
                scope.coroutineContext.ensureActive()
                if (!isCurrentAttempt(attempt)) return

                // The mic opens when voice or a puller call is running and no mute flag or echo
                // suppression is set.
                room.localParticipant.setMicrophoneEnabled(
                    (voiceRunning.get() || pullerInCall.get()) &&
                        !micMuted && !userMicMuted.get() && !echoSuppressing.get()
                )
                // 重新应用播放静音状态与音频路由。
                if (playbackMuted || userPlaybackMuted.get()) {
                    setPlaybackMuted(true)
                } else {
                    setPlaybackMuted(false)
                }
                applyPreferredRoute()
                applyRouteNow()
                connectionLifecycle.healthy()
                emit("高清音频已接入")
                reportState()
                // Only keep-alive attempts call scheduleRefresh.
                if (keepAlive) scheduleRefresh(attempt)
            } catch (t: Throwable) {
                // Any failure, cancellation included, releases the room this attempt owns before
                // propagating.
                disconnectOwnedRoom(attempt)
                throw t
            } finally {
                // If a newer attempt took over during connect, this attempt's room is released,
                // even on the early return paths.
                if (!isCurrentAttempt(attempt)) disconnectOwnedRoom(attempt)
            }
        }
    }
}
