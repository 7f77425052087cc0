// Stand-in for WebRTC's stats report, whose native library is Android-only.
package livekit.org.webrtc

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)
