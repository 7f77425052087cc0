/*
 * Runs one LiveKit room for high-quality audio in two roles, "voice" and "puller": it connects,
 * keeps the room alive and retries, routes audio devices, applies mute state, and reports state
 * and RTC stats to the server. startVoice, startPuller and prewarmPuller lead into connect, which
 * takes a generation from connectionLifecycle.begin and wraps it in a ConnectionAttempt. Later
 * async steps re-check isCurrentAttempt and roomOwnerGeneration so that stale work drops out. Two
 * self-rescheduling main-thread loops share the atomic flags: a 100 ms echo guard and a 2.5 s
 * watchdog. init must run first, because most entry points return early until it has.
 */
package com.bridatia.client

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONArray
import org.json.JSONObject

object LiveKitAudio {
    interface StatusListener { fun onStatus(status: String) }

    private const val CONNECTION_TIMEOUT_MS = 45_000L
    /**
     * A copy-on-write list lets emit iterate on the main thread while listeners are added or
     * removed from other threads. addStatusListener skips a listener that is already present, so a
     * listener registered twice still gets each status once.
     */
    private val listeners = CopyOnWriteArrayList<StatusListener>()
    fun addStatusListener(listener: StatusListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }
    fun removeStatusListener(listener: StatusListener) { listeners.remove(listener) }

    /**
     * Assigned only in init, so every use sits behind an inited or ::room.isInitialized check.
     */
    internal lateinit var room: Room
    internal var am: AudioManager? = null
    /**
     * With SupervisorJob, a child coroutine that fails does not cancel the scope, so later
     * launches still run.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val main = Handler(Looper.getMainLooper())
    /**
     * voiceRunning and pullerRunning mean a role wants to stay connected and drive the watchdog
     * and retries. pullerInCall marks a real call rather than a prewarmed, muted room.
     */
    internal val voiceRunning = AtomicBoolean(false)
    internal val pullerRunning = AtomicBoolean(false)
    internal val pullerInCall = AtomicBoolean(false)
    /**
     * Set when connect launches its job. It is cleared in that job's finally only while the
     * attempt is still current, or by a session change or by disconnectRoom.
     */
    private val connecting = AtomicBoolean(false)
    internal val connectionLifecycle = AudioConnectionLifecycle()
    internal val roomLifecycleMutex = Mutex()
    internal val collectingRtcStats = AtomicBoolean(false)
    private var desiredSpeaker = true
    internal var currentRole = ""
    /**
     * Generation of the attempt that owns the connected room, where 0 means no owner.
     * disconnectOwnedRoom acts only when this matches its attempt.
     */
    @Volatile internal var roomOwnerGeneration = 0L
    /**
     * micMuted and playbackMuted are the temporary, effective mute states. userMicMuted and
     * userPlaybackMuted are the user's presets, and applyRemotePlaybackState combines them with
     * OR.
     */
    @Volatile internal var micMuted = false
    @Volatile internal var playbackMuted = false
    private var refreshRunnable: Runnable? = null
    private var inited = false
    private var connectJob: Job? = null
    private var eventsJob: Job? = null
    @Volatile private var activeAttempt: ConnectionAttempt? = null
    private const val RTC_STATS_INTERVAL_MS = 15_000L
    /**
     * Starts at minus one interval so the first stats request is not throttled: at elapsedRealtime
     * 5000, 5000 - (-15000) = 20000, which is at least 15000. connect resets it the same way.
     */
    private val lastRtcStatsAt = AtomicLong(-RTC_STATS_INTERVAL_MS)
    internal val userMicMuted = AtomicBoolean(false)
    internal val userPlaybackMuted = AtomicBoolean(false)
    internal val echoSuppressing = AtomicBoolean(false)
    private val echoGuardTiming = AudioEchoGuardTiming()
    /**
     * Only on a change of the timing object's verdict does the guard flip echoSuppressing and call
     * applyMicrophoneState, so the mic state is not re-applied every 100 ms tick. When suppression
     * ends, it re-applies only if the mic is not otherwise muted.
     */
    private val echoGuard = object : Runnable {
        override fun run() {
            try {
                if (voiceRunning.get() && currentRole == "voice" && !userMicMuted.get()) {
                    val remote = remoteSpeaking()
                    val shouldSuppress = echoGuardTiming.shouldSuppress(remote, SystemClock.elapsedRealtime())
                    if (shouldSuppress && !echoSuppressing.get()) { echoSuppressing.set(true); applyMicrophoneState() }
                    else if (!shouldSuppress && echoSuppressing.get()) { echoSuppressing.set(false); if (!micMuted) applyMicrophoneState() }
                } else if (echoSuppressing.get()) { echoSuppressing.set(false); echoGuardTiming.reset() }
            } catch (_: Exception) {}
            // Reschedules even after an exception; only stopEchoGuard and stopAll remove it.
            main.postDelayed(this, 100)
        }
    }
    /**
     * Every 2.5 s it re-asserts unmute and routing for the active role, marks the lifecycle
     * healthy while connected, and reconnects when neither connected nor connecting. The else-if
     * means voice takes precedence over puller for reconnecting.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            try {
                if (voiceRunning.get() && currentRole == "voice") forceAudioGood()
                // Requires pullerInCall, so a prewarmed room keeps the mutes that prewarmPuller
                // set.
                if (pullerInCall.get() && currentRole == "puller" && App.role() == "puller") forceAudioGood()
                if (isConnected()) connectionLifecycle.healthy()
                if (!isConnected() && !connecting.get()) {
                    if (voiceRunning.get() && App.loggedIn()) connect("voice", true)
                    else if (pullerRunning.get() && App.role() == "puller") connect("puller", true)
                }
                reportState()
            } catch (_: Exception) {}
            main.postDelayed(this, 2500)
        }
    }

    /**
     * Removing before posting keeps repeated starts from stacking several loops.
     */
    private fun startEchoGuard() { main.removeCallbacks(echoGuard); main.post(echoGuard) }
    private fun stopEchoGuard() { main.removeCallbacks(echoGuard); echoSuppressing.set(false); echoGuardTiming.reset() }
    /**
     * Clears the temporary mic mute unless the user muted or the echo guard is suppressing. It
     * unmutes and reroutes playback unless the user muted playback, and the immediate device
     * selection runs on the IO scope.
     */
    private fun forceAudioGood() {
        if (!userMicMuted.get() && !echoSuppressing.get()) { micMuted = false; applyMicrophoneState() }
        if (!userPlaybackMuted.get()) { setPlaybackMuted(false); applyPreferredRoute(); scope.launch { applyRouteNow() } }
    }
    private fun startWatchdog() { main.removeCallbacks(watchdog); main.post(watchdog) }
    /**
     * One loop serves both roles, so it stops only when neither is running.
     */
    private fun stopWatchdog() { if (!voiceRunning.get() && !pullerRunning.get()) main.removeCallbacks(watchdog) }

    /**
     * Idempotent. Capture keeps only echo cancellation and turns the other processing off;
     * publishing uses 64 kbps forced stereo with RED and without DTX.
     */
    fun init(context: Context) {
        if (inited) return
        am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        room = LiveKit.create(context.applicationContext, RoomOptions(
            audioTrackCaptureDefaults = LocalAudioTrackOptions(noiseSuppression = false, echoCancellation = true, autoGainControl = false, highPassFilter = false, typingNoiseDetection = false),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(audioBitrate = 64_000, dtx = false, red = true, forceStereo = true)))
        // applyPreferredRoute returns while inited is false, so the flag must be set first.
        inited = true; applyPreferredRoute()
    }

    /**
     * If already connected as voice, it only reports state. Otherwise it connects with keepAlive
     * so failures are retried.
     */
    fun startVoice() { if (!inited) return; voiceRunning.set(true); startWatchdog(); startEchoGuard(); forceAudioGood(); if (isConnected() && currentRole == "voice") { reportState(); return }; connect("voice", true) }
    /**
     * The room stays up while the puller role is still running.
     */
    fun stopVoice() { voiceRunning.set(false); stopWatchdog(); stopEchoGuard(); cancelRefresh(); if (!pullerRunning.get()) disconnectRoom("高清音频已关闭") }
    fun voiceRunning() = voiceRunning.get()

    // 预热：提前建立房间连接（静音）
    fun prewarmPuller() { if (!inited || !App.loggedIn()) return; if (pullerInCall.get()) return; pullerRunning.set(true); startWatchdog(); setMicrophoneMuted(true); setPlaybackMuted(true); connect("puller", true) }

    fun startPuller() {
        if (!inited) return
        pullerRunning.set(true); pullerInCall.set(true); startWatchdog()
        // 沿用用户预设的静音状态
        micMuted = userMicMuted.get(); playbackMuted = userPlaybackMuted.get()
        applyMicrophoneState(); applyRemotePlaybackState(); forceAudioGood()
        // A room already connected as puller, for example a prewarmed one, is reused without
        // reconnecting.
        if (isConnected() && currentRole == "puller") { emit("高清音频已接入"); reportState(); return }
        connect("puller", true)
    }
    /**
     * Does not disconnect: the room stays connected with both directions muted.
     */
    fun stopPuller() { pullerRunning.set(false); pullerInCall.set(false); stopWatchdog(); setMicrophoneMuted(true); setPlaybackMuted(true) }
    /**
     * Resets every flag and user preset, removes both loops and any refresh, then disconnects.
     */
    fun stopAll() { voiceRunning.set(false); pullerRunning.set(false); pullerInCall.set(false); micMuted=false; playbackMuted=false; userMicMuted.set(false); userPlaybackMuted.set(false); echoSuppressing.set(false); echoGuardTiming.reset(); main.removeCallbacks(echoGuard); main.removeCallbacks(watchdog); cancelRefresh(); eventsJob?.cancel(); eventsJob = null; if (inited) disconnectRoom("高清音频已关闭") }
    fun isConnected() = inited && ::room.isInitialized && room.state == Room.State.CONNECTED
    /**
     * Counts as speaking when the SDK flag is set or the level exceeds 0.12. Any exception reads
     * as not speaking.
     */
    fun localSpeaking() = inited && try { room.localParticipant.isSpeaking || room.localParticipant.audioLevel > 0.12f } catch (_: Exception) { false }
    /**
     * Only remote participants with a subscribed, unmuted audio publication count.
     */
    fun remoteSpeaking() = isConnected() && try { room.remoteParticipants.values.any { it.audioTrackPublications.any { p -> p.first.subscribed && !p.first.muted } && (it.isSpeaking || it.audioLevel > 0.12f) } } catch (_: Exception) { false }
    /**
     * Each call schedules its own report 1200 ms later on the IO scope. Calls are not coalesced,
     * so a burst of events sends a burst of reports.
     */
    fun reportState() { if (!inited) return; main.postDelayed({ scope.launch { try { Net.suspendCall("audio_state", JSONObject().put("account", App.account()).put("audio_call_connected", isConnected()).put("local_speaking", localSpeaking()).put("remote_speaking", remoteSpeaking()).put("audio_microphone_muted", micMuted).put("audio_playback_muted", playbackMuted)) } catch (_: Exception) {} } }, 1200) }

    /**
     * Throttled to one collection per 15 s and single-flight through collectingRtcStats. The
     * compare-and-set on lastRtcStatsAt lets only one caller claim a slot; a caller that loses
     * releases the flag. Example: last=0 and now=16000 pass, while now=9000 returns.
     */
    internal fun requestRtcStats() {
        val attempt = activeAttempt ?: return
        if (!isCurrentAttempt(attempt) || roomOwnerGeneration != attempt.generation || !isConnected()) return
        val now = SystemClock.elapsedRealtime()
        val last = lastRtcStatsAt.get()
        if (now - last < RTC_STATS_INTERVAL_MS || !collectingRtcStats.compareAndSet(false, true)) return
        if (!lastRtcStatsAt.compareAndSet(last, now)) { collectingRtcStats.set(false); return }
        scope.launch {
            try {
                if (!isCurrentAttempt(attempt) || roomOwnerGeneration != attempt.generation || !isConnected()) return@launch
                // Wraps the callback API in a suspend call; the isActive check avoids resuming a
                // cancelled continuation.
                val published = suspendCancellableCoroutine<RTCStatsReport> { c -> room.getPublisherRTCStats { if (c.isActive) c.resume(it) } }
                reportRtcStats(attempt, "published", published)
                // Checks again between the two reports, since the room may have changed while
                // awaiting.
                if (roomOwnerGeneration != attempt.generation || !isConnected()) return@launch
                val subscribed = suspendCancellableCoroutine<RTCStatsReport> { c -> room.getSubscriberRTCStats { if (c.isActive) c.resume(it) } }
                reportRtcStats(attempt, "subscribed", subscribed)
            } catch (_: Exception) {} finally { collectingRtcStats.set(false) }
        }
    }

    /**
     * Builds one event holding up to 8 audio stat entries, plus the selected candidate pair from
     * the first transport that names a valid one. Nothing is sent when both are empty.
     */
    internal fun reportRtcStats(attempt: ConnectionAttempt, direction: String, report: RTCStatsReport) {
        if (!isCurrentAttempt(attempt) || roomOwnerGeneration != attempt.generation || !isConnected()) return
        try {
            val audios = JSONArray()
            for (stats in report.statsMap.values) {
                val metrics = AudioQualityMetrics.audio(stats.type, stats.members)
                if (metrics.isEmpty()) continue
                audios.put(numericJson(metrics).put("streamType", stats.type))
                if (audios.length() >= 8) break
            }
            var connection = JSONObject()
            // Follows transport.selectedCandidatePairId to its entry and ignores entries that are
            // not of type candidate-pair.
            report.statsMap.values.filter { it.type == "transport" }.firstNotNullOfOrNull { transport ->
                val selectedId = transport.members["selectedCandidatePairId"] as? String ?: return@firstNotNullOfOrNull null
                val pair = report.statsMap[selectedId] ?: return@firstNotNullOfOrNull null
                if (pair.type != "candidate-pair") return@firstNotNullOfOrNull null
                AudioQualityMetrics.selectedConnection(pair.members).takeIf { it.isNotEmpty() }
            }?.let { connection = numericJson(it) }
            if (audios.length() == 0 && connection.length() == 0) return
            val data = JSONObject()
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("role", attempt.role)
                .put("direction", direction)
                .put("sampleTimeElapsedMs", SystemClock.elapsedRealtime())
                .put("countersAreCumulative", true)
                .put("audio", audios)
                .put("connection", connection)
            Net.event("audio_rtc_stats", data)
            Net.flush()
        } catch (_: Exception) {}
    }

    private fun numericJson(values: Map<String, Number>): JSONObject {
        val result = JSONObject()
        for ((name, value) in values) result.put(name, value)
        return result
    }
    /**
     * Records the preference and sets the AudioManager speakerphone state before init is checked,
     * then updates the preferred device list. After init, it reroutes on IO and re-applies the mic
     * and playback mutes that held before rerouting.
     */
    fun setSpeaker(on: Boolean) { desiredSpeaker = on; try { am?.isSpeakerphoneOn = on } catch (_: Exception) {}; applyPreferredRoute(); if (!inited) return; scope.launch { try {
        // 切换扬声器/听筒时保存和恢复静音状态
        val wasMic = micMuted; val wasPlay = playbackMuted
        applyRouteNow()
        // 切换路由后恢复静音
        if (wasMic) { micMuted = true; applyMicrophoneState() }
        if (wasPlay) { playbackMuted = true; applyRemotePlaybackState() }
    } catch (_: Exception) {} } }
    fun isSpeaker() = desiredSpeaker
    fun setMicrophoneMuted(muted: Boolean) {
        // For the sim and caller roles, mute requests are ignored and the state stays as it was.
        if ("sim".equals(App.role()) || "caller".equals(App.role())) return
        // The value is stored even before init and applied on a later call.
        micMuted = muted; if (!inited) return; applyMicrophoneState()
    }
    fun setPlaybackMuted(muted: Boolean) {
        if ("sim".equals(App.role()) || "caller".equals(App.role())) return
        playbackMuted = muted
        applyRemotePlaybackState() // effective state is preset mute OR temporary hold
    }
    /**
     * The volume is 0 when either the temporary or the user mute is set. It covers only tracks
     * present now; tracks subscribed later get it through the TrackSubscribed handler.
     */
    internal fun applyRemotePlaybackState() {
        if (!inited || !::room.isInitialized) return
        val vol = if (playbackMuted || userPlaybackMuted.get()) 0.0 else 1.0
        try {
            room.remoteParticipants.values.forEach { p ->
                p.audioTrackPublications.forEach { (_, track) -> (track as? RemoteAudioTrack)?.setVolume(vol) }
            }
        } catch (_: Exception) {}
    }
    /**
     * The preset is recorded first, so forceAudioGood and startPuller honour it afterwards.
     */
    fun setMicrophoneMutedByUser(muted: Boolean) { userMicMuted.set(muted); setMicrophoneMuted(muted) }
    fun setPlaybackMutedByUser(muted: Boolean) { userPlaybackMuted.set(muted); setPlaybackMuted(muted) }

    /**
     * Holds the object monitor, the same one disconnectRoom uses, for the whole setup. A changed
     * role, account or token invalidates the old session and cancels its job. In the same session,
     * an existing connection, or the lifecycle's decision to wait on the SDK state, stops a new
     * attempt from starting.
     */
    internal fun connect(role: String, keepAlive: Boolean) {
        synchronized(this) {
        if (!inited || !App.loggedIn() || App.role() != role) return
        val account = App.account(); val token = App.token()
        val lifecycle = connectionLifecycle
        val sameSession = lifecycle.sameSession(role, account, token)
        if (!sameSession) {
            lifecycle.invalidate()
            connectJob?.cancel()
            connecting.set(false)
        }
        if (connecting.get()) return
        if (sameSession) {
            if (isConnected()) { lifecycle.healthy(); return }
            if (lifecycle.waitForSdk(room.state.name, SystemClock.elapsedRealtime())) return
        }
        val generation = lifecycle.begin(role, account, token)
        val attempt = ConnectionAttempt(generation, role, account, token)
        activeAttempt = attempt
        // currentRole is set before applyPreferredRoute because the preferred device list depends
        // on it.
        connecting.set(true); currentRole = role; applyPreferredRoute(); lastRtcStatsAt.set(-RTC_STATS_INTERVAL_MS)
        eventsJob?.cancel(); eventsJob = null
        emit("正在接入高清音频")
        connectJob = scope.launch {
            try {
                // The 45 s timeout covers the token fetch and the connect together; a timeout
                // yields null and leads to a retry. ConnectBlock serializes the room connect with
                // disconnectRoom and RefreshTask under the room mutex.
                val connected = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
                    ConnectBlock(sameSession, attempt, keepAlive).execute(this)
                    isCurrentAttempt(attempt)
                }
                // A null result (timeout) and false (attempt no longer current) both lead to
                // retryConnection, which itself returns for a stale attempt.
                if (connected != true) retryConnection(attempt, keepAlive)
            } catch (ex: Exception) {
                if (isCurrentAttempt(attempt)) {
                    emit("高清音频接入失败：${ex.message ?: ex.javaClass.simpleName}")
                    disconnectOwnedRoom(attempt)
                    retryConnection(attempt, keepAlive)
                }
            } finally {
                // Only the current attempt clears connecting and connectJob, so a stale job that
                // finishes late cannot clear a newer attempt's state.
                if (isCurrentAttempt(attempt)) {
                    connecting.set(false)
                    connectJob = null
                    connectionLifecycle.finishConnect(attempt.role, attempt.account, attempt.token, attempt.generation)
                }
            }
        }
        }
    }

    /**
     * The room name comes from the account and the identity from the role and device id. Errors
     * are mapped to user messages, with 410, 429 and 503 given specific text, and are logged. The
     * result may be null alongside an error message.
     */
    internal suspend fun awaitLiveKitToken(attempt: ConnectionAttempt): TokenResult =
        suspendCancellableCoroutine { continuation ->
            Net.getLiveKitToken("ydcall-${attempt.account}", "${attempt.role}-${App.deviceId()}") { result, error ->
                if (!continuation.isActive) return@getLiveKitToken
                val errorMessage = if (error == null) null else NetworkErrorFormatter.message(
                    error,
                    mapOf<Int, String>(410 to "版本过旧，正在更新",
                        429 to "请求太频繁，请稍后再试",
                        503 to "服务正在启动，请稍后"),
                    fallback = "高清音频服务开通中",
                    timeout = "网络不稳定，请稍后重试"
                )
                if (error != null) {
                    Net.reportNativeLog("livekit-token", SafeClientLog.token(
                        code = SafeClientLog.parseStatus(error) ?: NetworkErrorFormatter.CODE_UNKNOWN,
                        role = attempt.role,
                        error = error
                    ))
                }
                continuation.resume(TokenResult(result, errorMessage))
            }
        }

    /**
     * The lifecycle generation must match, and the login, role, account and token must be
     * unchanged.
     */
    internal fun isCurrentAttempt(attempt: ConnectionAttempt) =
        connectionLifecycle.isCurrent(attempt.generation, attempt.role, attempt.account, attempt.token) &&
            App.loggedIn() && App.role() == attempt.role && App.account() == attempt.account && App.token() == attempt.token

    /**
     * Only the owning attempt disconnects. Resetting the owner to 0 makes a second call a no-op.
     */
    internal fun disconnectOwnedRoom(attempt: ConnectionAttempt) {
        if (roomOwnerGeneration != attempt.generation) return
        try { room.disconnect() } catch (_: Exception) {}
        roomOwnerGeneration = 0L
    }
    internal fun applyMicrophoneState() {
        val attempt = activeAttempt ?: return
        // Runs asynchronously, and only while the attempt owns a connected room.
        scope.launch { ApplyMicrophoneStateBlock(attempt).execute() }
    }
    /**
     * Always emits the failure, but reschedules only with keepAlive and a running role. It
     * re-checks the attempt after 3 s before connecting.
     */
    private fun retryConnection(attempt: ConnectionAttempt, keepAlive: Boolean) {
        if (!isCurrentAttempt(attempt)) return
        emit("高清音频接入失败"); if (!keepAlive || !(voiceRunning.get() || pullerRunning.get())) return
        main.postDelayed({ if (isCurrentAttempt(attempt)) connect(attempt.role, true) }, 3000)
    }
    /**
     * Uses the same monitor as connect, so invalidation and job cancellation cannot interleave
     * with a connect's setup.
     */
    @Synchronized
    private fun disconnectRoom(status: String) {
        // Invalidating first makes every in-flight attempt fail its isCurrentAttempt checks. The
        // disconnect then runs under the mutex so it cannot interleave with a connect, and leaves
        // a room that a newer startup acquired.
        val generation = connectionLifecycle.invalidate()
        activeAttempt = null
        val job = connectJob
        connectJob = null
        job?.cancel()
        connecting.set(false)
        eventsJob?.cancel(); eventsJob = null
        if (!inited) return
        scope.launch { disconnectRoomLocked(generation, status) }
    }
    /**
     * Voice prefers wired, then Bluetooth, speaker and earpiece. Other roles put Bluetooth first,
     * then speaker or earpiece according to desiredSpeaker.
     */
    internal fun applyPreferredRoute() { if (!inited) return; try { (room.audioHandler as? AudioSwitchHandler)?.apply {
        setForceHandleAudioRouting(true); setAudioMode(AudioManager.MODE_IN_COMMUNICATION); setPreferredDeviceList(
            if (currentRole=="voice") listOf(AudioDevice.WiredHeadset::class.java, AudioDevice.BluetoothHeadset::class.java, AudioDevice.Speakerphone::class.java, AudioDevice.Earpiece::class.java)
            else if (desiredSpeaker) listOf(AudioDevice.BluetoothHeadset::class.java, AudioDevice.Speakerphone::class.java, AudioDevice.WiredHeadset::class.java, AudioDevice.Earpiece::class.java)
            else listOf(AudioDevice.BluetoothHeadset::class.java, AudioDevice.Earpiece::class.java, AudioDevice.WiredHeadset::class.java, AudioDevice.Speakerphone::class.java)) } } catch (_: Exception) {} }
    /**
     * After selecting a device, it re-applies the playback mute if either mute flag is set.
     */
    internal fun applyRouteNow() { try { (room.audioHandler as? AudioSwitchHandler)?.let { h ->
        pickRoute(h.availableAudioDevices)?.let { h.selectDevice(it) }; if (playbackMuted || userPlaybackMuted.get()) setPlaybackMuted(true) } } catch (_: Exception) {} }
    /**
     * Voice takes a wired headset, then Bluetooth; otherwise, and for other roles, it takes the
     * speaker or earpiece. Example: puller with Bluetooth and speaker available and desiredSpeaker
     * true selects the speaker. Null leaves routing as it is.
     */
    private fun pickRoute(devices: Collection<AudioDevice>): AudioDevice? { if (currentRole=="voice") { devices.firstOrNull{it is AudioDevice.WiredHeadset}?.let{return it}; devices.firstOrNull{it is AudioDevice.BluetoothHeadset}?.let{return it} }; return devices.firstOrNull{ if (desiredSpeaker) it is AudioDevice.Speakerphone else it is AudioDevice.Earpiece } }
    /**
     * Keeps at most one pending refresh, 45 minutes out.
     */
    internal fun scheduleRefresh(attempt: ConnectionAttempt) { cancelRefresh(); val next = RefreshTask(attempt); refreshRunnable = next; main.postDelayed(next, 45*60*1000L) }
    private fun cancelRefresh() { refreshRunnable?.let{main.removeCallbacks(it)}; refreshRunnable = null }

    /**
     * Replaces any earlier collector. On Disconnected, if this attempt owns the room, is current
     * and a role is running, it schedules a reconnect 2.5 s later and re-checks first; it then
     * releases ownership.
     */
    internal fun observeRoomEvents(attempt: ConnectionAttempt) {
        if (!inited || !::room.isInitialized) return
        eventsJob?.cancel()
        eventsJob = scope.launch {
            room.events.collect { evt -> when (evt) {
                is RoomEvent.TrackSubscribed -> { applyRemotePlaybackState(); requestRtcStats() }
                is RoomEvent.TrackSubscriptionFailed -> emit("高清音频订阅失败")
                is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted, is RoomEvent.ActiveSpeakersChanged, is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected -> reportState()
                is RoomEvent.Disconnected -> {
                    emit("高清音频已断开"); reportState()
                    if (roomOwnerGeneration == attempt.generation && isCurrentAttempt(attempt) && (voiceRunning.get() || pullerRunning.get())) { main.postDelayed({ val same = connectionLifecycle.isCurrent(attempt.generation, attempt.role, attempt.account, attempt.token); if (same && isCurrentAttempt(attempt) && voiceRunning.get() && App.role()=="voice") connect("voice",true); if (same && isCurrentAttempt(attempt) && pullerRunning.get() && App.role()=="puller") connect("puller",true) }, 2500) }
                    disconnectOwnedRoom(attempt)
                }
                is RoomEvent.Reconnecting -> emit("高清音频重连中")
                is RoomEvent.Reconnected -> { emit("高清音频已恢复"); reportState() }
                else -> {}
            } }
        }
    }

    /**
     * Identifies one connect run. Fields compare by value, but RefreshTask checks activeAttempt by
     * identity.
     */
    data class ConnectionAttempt(
        val generation: Long,
        val role: String,
        val account: String,
        val token: String
    )

    data class TokenResult(
        val result: JSONObject?,
        val error: String?
    )

    /**
     * After 45 minutes, if this exact attempt is still active and a role runs, it disconnects the
     * owned room under the room mutex and reconnects 1.5 s later after checking again.
     */
    private class RefreshTask(private val attempt: ConnectionAttempt) : Runnable {
        override fun run() {
            if (!connectionLifecycle.isCurrent(
                    attempt.generation, attempt.role, attempt.account, attempt.token
                ) || activeAttempt !== attempt || !(voiceRunning.get() || pullerRunning.get())) return
            emit("高清音频准备刷新")
            scope.launch {
                roomLifecycleMutex.withLock { disconnectOwnedRoom(attempt) }
                main.postDelayed({ if (connectionLifecycle.isCurrent(
                        attempt.generation, attempt.role, attempt.account, attempt.token
                    ) && activeAttempt === attempt && App.loggedIn() && App.role()==attempt.role) connect(attempt.role,true) }, 1500)
            }
        }
    }
    /**
     * Delivers on the main thread; runCatching keeps one failing listener from stopping the
     * others.
     */
    internal fun emit(status: String) { main.post { listeners.forEach { runCatching { it.onStatus(status) } } } }
}
