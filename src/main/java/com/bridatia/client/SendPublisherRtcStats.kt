/*
 * Forwards a publisher stats report to reportRtcStats, tagged with the "publisher" label.
 */
package com.bridatia.client

import livekit.org.webrtc.RTCStatsReport

internal suspend fun LiveKitAudio.sendPublisherRtcStats(attempt: LiveKitAudio.ConnectionAttempt, report: RTCStatsReport) = reportRtcStats(attempt, "publisher", report)
