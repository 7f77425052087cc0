/*
 * Asks the room for publisher and subscriber RTC stats and forwards each report on
 * LiveKitAudio.scope, tagged with the attempt. The finally block clears collectingRtcStats even on
 * the early return.
 */
package com.bridatia.client

import kotlinx.coroutines.launch

private suspend fun requestRtcStats(attempt: LiveKitAudio.ConnectionAttempt) {
        try {
            if (!LiveKitAudio.isCurrentAttempt(attempt) || !LiveKitAudio.isConnected()) return
            try {
                LiveKitAudio.room.getPublisherRTCStats { report ->
                    LiveKitAudio.scope.launch { LiveKitAudio.sendPublisherRtcStats(attempt, report) }
                }
            } catch (_: Exception) { }
            // This has its own try, so a failed publisher request still lets the subscriber
            // request run.
            try {
                LiveKitAudio.room.getSubscriberRTCStats { report ->
                    LiveKitAudio.scope.launch { LiveKitAudio.reportRtcStats(attempt, "subscriber", report) }
                }
            } catch (_: Exception) { }
        } finally {
            // Allow the next stats request once this one has been issued
            LiveKitAudio.collectingRtcStats.set(false)
        }
    }
