package com.bridatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The timing, metrics and error rules the audio room rests on. */
public class AudioRulesTest {

    @Test
    public void staleGenerationsAndTheSdkRecoveryWindow() {
        AudioConnectionLifecycle life = new AudioConnectionLifecycle();
        long first = life.begin("voice", "0001", "t");
        assertTrue(life.isCurrent(first, "voice", "0001", "t"));
        assertFalse(life.isCurrent(first, "voice", "0001", "other"));
        long second = life.begin("voice", "0001", "t");
        assertFalse(life.isCurrent(first, "voice", "0001", "t"));
        assertFalse(AudioConnectionLifecycle.canStopRoom(first, second));
        long stop = life.invalidate();
        assertTrue(life.isStopped(stop));
        assertTrue(AudioConnectionLifecycle.canStopRoom(stop, second));

        second = life.begin("voice", "0001", "t");
        assertTrue(life.waitForSdk("CONNECTING", 1_000));
        assertTrue(life.waitForSdk("RECONNECTING", 30_999));
        assertFalse(life.waitForSdk("RECONNECTING", 31_000));
        // A finished attempt of this session starts the next wait afresh; a stale one does not.
        life.finishConnect("voice", "0001", "t", first);
        assertFalse(life.waitForSdk("CONNECTING", 31_500));
        life.finishConnect("voice", "0001", "t", second);
        assertTrue(life.waitForSdk("CONNECTING", 40_000));
        assertFalse(life.waitForSdk("CONNECTED", 40_001));
        assertTrue(life.waitForSdk("CONNECTING", 90_000));
    }

    @Test
    public void echoGuardSuppressesOnlyTheTailAfterSpeech() {
        AudioEchoGuardTiming guard = new AudioEchoGuardTiming();
        assertFalse(guard.shouldSuppress(false, 1_000));
        assertTrue(guard.shouldSuppress(true, 1_000));
        assertTrue(guard.shouldSuppress(false, 1_149));
        assertFalse(guard.shouldSuppress(false, 1_150));
        assertFalse(guard.shouldSuppress(false, 999));
        guard.shouldSuppress(true, 2_000);
        guard.reset();
        assertFalse(guard.shouldSuppress(false, 2_010));
    }

    @Test
    public void qualityMetricsKeepAudioCountersAndScaleTimes() {
        Map<String, Object> raw = new HashMap<>();
        raw.put("kind", "audio");
        raw.put("packetsLost", -3);
        raw.put("packetsSent", -1);
        raw.put("bytesReceived", 1200L);
        raw.put("jitter", 0.02);
        raw.put("audioLevel", 1.5);
        raw.put("fractionLost", 0.25);
        raw.put("ssrc", 42);
        Map<String, Number> kept = AudioQualityMetrics.audio("inbound-rtp", raw);
        assertEquals(-3L, kept.get("packetsLost"));
        assertFalse(kept.containsKey("packetsSent"));
        assertEquals(1200L, kept.get("bytesReceived"));
        assertEquals(20.0, kept.get("jitterMs").doubleValue(), 1e-9);
        assertFalse(kept.containsKey("audioLevel"));
        assertEquals(25.0, kept.get("fractionLostPercent").doubleValue(), 1e-9);
        assertFalse(kept.containsKey("ssrc"));
        assertTrue(AudioQualityMetrics.audio("transport", raw).isEmpty());
        raw.put("kind", "video");
        assertTrue(AudioQualityMetrics.audio("inbound-rtp", raw).isEmpty());

        Map<String, Object> pair = new HashMap<>();
        pair.put("currentRoundTripTime", 0.05);
        pair.put("availableOutgoingBitrate", -1.0);
        Map<String, Number> connection = AudioQualityMetrics.selectedConnection(pair);
        assertEquals(50.0, connection.get("connectionRoundTripTimeMs").doubleValue(), 1e-9);
        assertFalse(connection.containsKey("availableOutgoingBitrate"));
    }

    @Test
    public void tokenErrorsGetTheirMessageAndAreLoggedWithoutSecrets() throws Exception {
        Map<Integer, String> byStatus = new HashMap<>();
        byStatus.put(503, "服务正在启动，请稍后");
        assertEquals("服务正在启动，请稍后", NetworkErrorFormatter.INSTANCE.message("HTTP 503 Service Unavailable", byStatus, "fallback", "timeout"));
        assertEquals("timeout", NetworkErrorFormatter.INSTANCE.message("Read timed out", byStatus, "fallback", "timeout"));
        assertEquals("fallback", NetworkErrorFormatter.INSTANCE.message("HTTP 500", byStatus, "fallback", "timeout"));
        assertEquals("fallback", NetworkErrorFormatter.INSTANCE.message("Failed to connect to /127.0.0.1:8080", byStatus, "fallback", "timeout"));
        assertNull(SafeClientLog.INSTANCE.parseStatus("Failed to connect to /127.0.0.1:8080"));

        JSONObject record = SafeClientLog.INSTANCE.token(401, "voice", "status 401 for token=abc123&room=x, Bearer xyz.789");
        assertEquals(401, record.getInt("code"));
        assertEquals("voice", record.getString("role"));
        assertFalse(record.toString(), record.toString().contains("abc123"));
        assertFalse(record.toString().contains("xyz.789"));
        assertTrue(record.getString("error").contains("room=x"));
    }
}
