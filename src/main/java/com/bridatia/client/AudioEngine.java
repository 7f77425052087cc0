/*
 * Process-wide audio controller that gates each action on a usable login session and forwards it
 * to LiveKitAudio, stopping all audio whenever the session is gone. Roles sim and caller never
 * start audio; puller playback follows the CallSessionStore snapshot in syncPullerCallState, which
 * user mute changes and incoming status and call_snapshot messages both go through; the voice role
 * starts its stream on call start, connect or snapshot messages.
 */
package com.bridatia.client;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;

public final class AudioEngine {
    private static final AudioEngine INSTANCE = new AudioEngine();
    public static AudioEngine get() { return INSTANCE; }

    private AudioManager am;
    private volatile boolean speakerOn = true;
    private boolean inited;

    private AudioEngine() {}

    /**
     * Runs once; the speaker state is read from the system so LiveKitAudio starts out matching it,
     * staying on if AudioManager is missing or throws. The command handler is registered only
     * here, so messages are handled only after init.
     */
    void init(Context c) {
        if (inited) return;
        am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) { try { speakerOn = am.isSpeakerphoneOn(); } catch (Exception ignore) {} }
        LiveKitAudio.INSTANCE.init(c);
        LiveKitAudio.INSTANCE.setSpeaker(speakerOn);
        Net.addCommandHandler(commandHandler);
        inited = true;
    }

    public void syncRole() {
        String r = App.role();
        // 模拟器和拨打端永远不连接 LiveKit。
        if ("sim".equals(r) || "caller".equals(r)) {
            LiveKitAudio.INSTANCE.stopAll();
            return;
        }
        // Other roles initialise lazily here when App.onCreate skipped init for a sim or caller
        // role.
        if (!inited) init(App.ctx());
    }

    public void startVoiceMonitor() {
        if (!sessionReady()) return;
        LiveKitAudio.INSTANCE.startVoice();
    }
    public void stopVoiceMonitor() {
        LiveKitAudio.INSTANCE.stopVoice();
    }

    /** 预连接 puller，随后按当前通话状态同步。 */
    public void prewarmPuller() {
        if (!sessionReady()) return;
        LiveKitAudio.INSTANCE.prewarmPuller();
        syncPullerCallState();
    }
    public void startPuller() {
        syncPullerCallState();
    }

    /** 放音只由通话会话状态驱动。 */
    public void syncPullerCallState() {
        if (!sessionReady()) return;
        if (!"puller".equals(App.role())) return;
        CallSessionStore.Snapshot state = CallSessionStore.snapshot();
        if (!state.known) {
            // Disconnect only when no local call id exists; otherwise keep the existing room.
            if (state.callId.isEmpty()) {
                LiveKitAudio.INSTANCE.stopPuller();
                // Prewarm only while logged in, so a teardown during logout leaves nothing
                // connected.
                if (App.loggedIn()) LiveKitAudio.INSTANCE.prewarmPuller();
            }
            return;
        }
        // Playback runs only for an active call that is not ending; once a call is ending the
        // puller stops and, if still logged in, reconnects idle.
        if (state.isInCall() && !state.isEnding()) {
            // Apply the per-call mute preferences before starting.
            LiveKitAudio.INSTANCE.setMicrophoneMutedByUser(state.micMuted);
            LiveKitAudio.INSTANCE.setPlaybackMutedByUser(state.playbackMuted);
            LiveKitAudio.INSTANCE.startPuller();
        }
        else {
            LiveKitAudio.INSTANCE.stopPuller();
            if (App.loggedIn()) LiveKitAudio.INSTANCE.prewarmPuller();
        }
    }
    public boolean voiceMonitoring() { return LiveKitAudio.INSTANCE.voiceRunning(); }
    public void setSpeaker(boolean on) {
        speakerOn = on;
        if (am != null) { try { am.setSpeakerphoneOn(on); } catch (Exception ignore) {} }
        LiveKitAudio.INSTANCE.setSpeaker(on);
    }
    public boolean isSpeaker() { return LiveKitAudio.INSTANCE.isSpeaker(); }
    public void setMicrophoneMuted(boolean on) { LiveKitAudio.INSTANCE.setMicrophoneMuted(on); }
    public void setPlaybackMuted(boolean on) { LiveKitAudio.INSTANCE.setPlaybackMuted(on); }
    /**
     * For the puller the choice is stored per call and applied through syncPullerCallState, so
     * outside an active call it is saved but not yet applied; other roles set LiveKitAudio
     * directly.
     */
    public void setMicrophoneMutedByUser(boolean on) {
        if (!sessionReady()) return;
        if ("puller".equals(App.role())) {
            CallSessionStore.setUserMicMuted(on);
            syncPullerCallState();
        } else LiveKitAudio.INSTANCE.setMicrophoneMutedByUser(on);
    }
    public void setPlaybackMutedByUser(boolean on) {
        if (!sessionReady()) return;
        if ("puller".equals(App.role())) {
            CallSessionStore.setUserPlaybackMuted(on);
            syncPullerCallState();
        } else LiveKitAudio.INSTANCE.setPlaybackMutedByUser(on);
    }
    public void stopCallAudio() { LiveKitAudio.INSTANCE.stopPuller(); }
    public void stopAll() { LiveKitAudio.INSTANCE.stopAll(); }
    public boolean connected() { return LiveKitAudio.INSTANCE.isConnected(); }

    /**
     * Not a pure check: a missing or invalidating session also stops all audio, so every guarded
     * entry point tears audio down after logout.
     */
    private boolean sessionReady() {
        if (App.loggedIn() && !Net.isSessionInvalidating()) return true;
        LiveKitAudio.INSTANCE.stopAll();
        return false;
    }

    private final Net.CommandHandler commandHandler = this::onMessage;

    /**
     * Only status and call_snapshot messages for puller or voice roles act; reportState runs for
     * both roles on call_connected.
     */
    private void onMessage(JSONObject m) {
        String type = m.optString("type");
        if (!"status".equals(type) && !"call_snapshot".equals(type)) return;
        if (!sessionReady()) return;
        String evt = m.optString("event");
        String r = App.role();
        if (!"puller".equals(r) && !"voice".equals(r)) return;

        if ("puller".equals(r)) {
            syncPullerCallState();
        } else {
            if ("call_started".equals(evt) || "call_connected".equals(evt)
                    || "call_snapshot".equals(type)) LiveKitAudio.INSTANCE.startVoice();
        }
        if ("call_connected".equals(evt)) LiveKitAudio.INSTANCE.reportState();
    }
}
