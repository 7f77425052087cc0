package com.bridatia.client

private class ScheduledRefresh(private val attempt: LiveKitAudio.ConnectionAttempt) : Runnable {
        override fun run() {
            // A stopped voice session or superseded attempt ends the refresh chain without
            // reconnecting or rescheduling.
            if (!LiveKitAudio.voiceRunning.get() || !LiveKitAudio.isCurrentAttempt(attempt)) return
            LiveKitAudio.connect(attempt.role, true)
            // Reconnect again in 45 minutes while this attempt is still current
            if (LiveKitAudio.isCurrentAttempt(attempt)) LiveKitAudio.main.postDelayed(this, 2_700_000L)
        }
    }
