/*
 * Turns one raw WebRTC stats entry into a small map of numeric audio metrics, copying only listed
 * keys and rejecting non-numeric, NaN and infinite values.
 */
package com.bridatia.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extracts one bounded, role-neutral audio quality baseline without payload data. */
final class AudioQualityMetrics {
    private static final String[] COUNTERS = {
            "packetsSent", "packetsReceived", "packetsLost", "bytesSent", "bytesReceived",
            "packetsDiscarded", "fecPacketsReceived", "concealedSamples",
            "silentConcealedSamples", "totalSamplesReceived", "concealmentEvents",
            "jitterBufferEmittedCount",
    };

    static Map<String, Number> audio(String type, Map<String, Object> raw) {
        Map<String, Number> values = new LinkedHashMap<>();
        Object kind = raw.get("kind");
        // The media kind is read from mediaType when kind is absent.
        if (kind == null) kind = raw.get("mediaType");
        if (!"audio".equals(kind)) return values;
        if (!"inbound-rtp".equals(type) && !"outbound-rtp".equals(type)
                && !"remote-inbound-rtp".equals(type) && !"media-source".equals(type)) return values;
        // Counters are kept as longs; negative values are dropped except for packetsLost, which is
        // accepted below zero.
        for (String key : COUNTERS) {
            Double value = numeric(raw.get(key));
            if (value != null && (value >= 0 || "packetsLost".equals(key))) values.put(key, ((Number) raw.get(key)).longValue());
        }
        // Second-based values become milliseconds, e.g. jitter 0.012 becomes jitterMs 12.0.
        copyScaled(raw, values, "jitter", "jitterMs", 1000.0);
        copyScaled(raw, values, "roundTripTime", "roundTripTimeMs", 1000.0);
        copyScaled(raw, values, "jitterBufferDelay", "jitterBufferDelayMs", 1000.0);
        copyScaled(raw, values, "totalAudioEnergy", "totalAudioEnergy", 1.0);
        copyScaled(raw, values, "totalSamplesDuration", "totalSamplesDurationSec", 1.0);
        Double level = numeric(raw.get("audioLevel"));
        if (level != null && level >= 0 && level <= 1) values.put("audioLevel", level);
        Double loss = numeric(raw.get("fractionLost"));
        // fractionLost in 0..1 becomes a percentage: 0.05 becomes 5.0.
        if (loss != null && loss >= 0 && loss <= 1) values.put("fractionLostPercent", loss * 100.0);
        return values;
    }

    static Map<String, Number> selectedConnection(Map<String, Object> raw) {
        Map<String, Number> values = new LinkedHashMap<>();
        copyScaled(raw, values, "currentRoundTripTime", "connectionRoundTripTimeMs", 1000.0);
        copyScaled(raw, values, "availableOutgoingBitrate", "availableOutgoingBitrate", 1.0);
        copyScaled(raw, values, "availableIncomingBitrate", "availableIncomingBitrate", 1.0);
        return values;
    }

    /**
     * Skips a missing, non-numeric or negative source and any scaled result that overflows to
     * infinity.
     */
    private static void copyScaled(Map<String, Object> raw, Map<String, Number> out, String source, String target, double scale) {
        Double value = numeric(raw.get(source));
        if (value == null || value < 0) return;
        value *= scale;
        if (!Double.isNaN(value) && !Double.isInfinite(value)) out.put(target, value);
    }

    private static Double numeric(Object value) {
        if (!(value instanceof Number)) return null;
        double d = ((Number) value).doubleValue();
        return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
    }
}
