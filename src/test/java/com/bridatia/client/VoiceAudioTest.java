package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.twilio.audioswitch.AudioDevice;

import io.livekit.android.audio.AudioSwitchHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioTest extends Harness {

    @Before public void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void voiceScreenJoinsTheAccountsAudioRoomAndLeavesIt() {
        Intent opened = loginOnScreen("0002", "", R.id.rbVoice);
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, opened).setup().get();
        TextView audio = voice.findViewById(R.id.tvAudio);
        TextView status = voice.findViewById(R.id.tvStatus);

        voice.findViewById(R.id.btnStart).performClick();
        idleUntil("room joined", () -> "高清音频已接入".equals(audio.getText().toString()));
        assertTrue(AudioEngine.get().connected());
        assertTrue(LiveKitAudio.room.getUrl().startsWith(server.url().replaceFirst("^http", "ws")));
        assertTrue(status.getText().toString().contains("语音监听: 运行中"));

        voice.findViewById(R.id.btnStop).performClick();
        idleUntil("room left", () -> !AudioEngine.get().connected());
        assertTrue(status.getText().toString().contains("语音监听: 已停止"));
    }

    @Test
    public void pullersLiveCallUnmutesTheRoomAndReportsIt() throws Exception {
        Peer sim = peer("0001", "", "sim");
        Intent opened = loginOnScreen("0001", "123456", R.id.rbPuller);
        PullerActivity puller = Robolectric.buildActivity(PullerActivity.class, opened).setup().get();
        Robolectric.buildService(CallService.class).create();
        idleUntil("prewarmed room", AudioEngine.get()::connected);
        assertFalse(LiveKitAudio.room.getLocalParticipant().isMicrophoneEnabled());

        JSONObject call = new JSONObject().put("callId", "c-7").put("number", "10086");
        sim.send(new JSONObject().put("type", "event").put("event", "call_connected").put("data", call));
        idleUntil("microphone on", () -> LiveKitAudio.room.getLocalParticipant().isMicrophoneEnabled());

        passTime(1300);
        JSONObject report = awaitEvent(server, "0001", "audio_state").getJSONObject("data");
        assertEquals(true, report.getBoolean("audio_call_connected"));
        assertEquals(false, report.getBoolean("audio_microphone_muted"));

        // The screen's microphone and speaker toggles reach the room.
        puller.findViewById(R.id.iconMicMute).performClick();
        idleUntil("microphone off", () -> !LiveKitAudio.room.getLocalParticipant().isMicrophoneEnabled());
        AudioSwitchHandler route = (AudioSwitchHandler) LiveKitAudio.room.getAudioHandler();
        boolean speaker = AudioEngine.get().isSpeaker();
        puller.findViewById(R.id.iconSpeaker).performClick();
        Class<?> expected = speaker ? AudioDevice.Earpiece.class : AudioDevice.Speakerphone.class;
        idleUntil("route", () -> expected.isInstance(route.getSelectedAudioDevice()));
    }

    @Test
    public void failedTokenRequestIsReportedAndRetried() throws Exception {
        loginOnScreen("0002", "", R.id.rbVoice);
        String serverUrl = App.baseUrl();
        App.setBaseUrl("http://127.0.0.1:9");
        AudioEngine.get().startVoiceMonitor();
        idleUntil("token failure", () -> !AudioEngine.get().connected() && LiveKitAudio.INSTANCE.voiceRunning());
        passTime(100);

        App.setBaseUrl(serverUrl);
        Net.connectWs();
        JSONObject log = awaitEvent(server, "0002", "native_log").getJSONObject("data");
        assertEquals("livekit-token", log.getString("tag"));
        assertEquals("voice", log.getJSONObject("record").getString("role"));
        passTime(3000);
        idleUntil("retried", AudioEngine.get()::connected);
    }
}
