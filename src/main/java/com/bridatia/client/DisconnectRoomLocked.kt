/*
 * Under the lifecycle mutex, disconnects the room only if stopGeneration may stop the current
 * owner, clears ownership, and emits status if still stopped.
 */
package com.bridatia.client

import kotlinx.coroutines.sync.withLock

internal suspend fun LiveKitAudio.disconnectRoomLocked(stopGeneration: Long, status: String) {
    roomLifecycleMutex.withLock {
        if (!AudioConnectionLifecycle.canStopRoom(stopGeneration, roomOwnerGeneration)) return@withLock
        try { room.disconnect() } catch (_: Exception) {}
        roomOwnerGeneration = 0L
        if (connectionLifecycle.isStopped(stopGeneration)) emit(status)
    }
}
