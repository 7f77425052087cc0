/*
 * Suppression holds while remote speech is reported and for 150 ms after the last report: speech
 * at 1,000 suppresses through 1,149 but not at 1,150, and a time earlier than the last speech
 * returns false.
 */
package com.bridatia.client;

/** Monotonic timing for a short suppression tail after detected speech. */
final class AudioEchoGuardTiming {
    private static final long TAIL_MS = 150L;
    private long lastSpeechAtMs = -1L;

    synchronized boolean shouldSuppress(boolean remoteSpeech, long nowElapsedMs) {
        if (remoteSpeech) lastSpeechAtMs = nowElapsedMs;
        return lastSpeechAtMs >= 0L
                && nowElapsedMs >= lastSpeechAtMs
                && nowElapsedMs - lastSpeechAtMs < TAIL_MS;
    }

    synchronized void reset() {
        lastSpeechAtMs = -1L;
    }
}
