package com.bridatia.client;

/** Thread-safe per-session connection generation. */
final class AudioConnectionLifecycle {
    static final long SDK_RECOVERY_TIMEOUT_MS = 30_000L;
    private long generation;
    private String role;
    private String account;
    private String token;
    private long recoveryStartedAt = -1L;

    synchronized boolean sameSession(String nextRole, String nextAccount, String nextToken) {
        return nextRole.equals(role) && nextAccount.equals(account) && nextToken.equals(token);
    }

    synchronized long begin(String nextRole, String nextAccount, String nextToken) {
        role = nextRole;
        account = nextAccount;
        token = nextToken;
        recoveryStartedAt = -1L;
        return ++generation;
    }

    synchronized long invalidate() {
        role = null;
        account = null;
        token = null;
        recoveryStartedAt = -1L;
        return ++generation;
    }

    synchronized boolean isCurrent(long attemptGeneration, String nextRole, String nextAccount, String nextToken) {
        return generation == attemptGeneration && sameSession(nextRole, nextAccount, nextToken);
    }

    /** A finished attempt of the current session leaves no SDK wait running for the next one. */
    synchronized void finishConnect(String attemptRole, String attemptAccount, String attemptToken, long attemptGeneration) {
        if (isCurrent(attemptGeneration, attemptRole, attemptAccount, attemptToken)) recoveryStartedAt = -1L;
    }

    synchronized boolean isStopped(long stopGeneration) {
        return generation == stopGeneration && role == null;
    }

    /** A stop must not tear down a room acquired by a newer startup. */
    static boolean canStopRoom(long stopGeneration, long roomOwnerGeneration) {
        return roomOwnerGeneration <= stopGeneration;
    }

    /**
     * Keeps waiting on an SDK join in CONNECTING/RECONNECTING, but only until
     * SDK_RECOVERY_TIMEOUT_MS has passed since that state was first seen.
     */
    synchronized boolean waitForSdk(String connectionState, long nowElapsedMillis) {
        if (!"CONNECTING".equals(connectionState) && !"RECONNECTING".equals(connectionState)) {
            recoveryStartedAt = -1L;
            return false;
        }
        if (recoveryStartedAt < 0L) recoveryStartedAt = nowElapsedMillis;
        return nowElapsedMillis - recoveryStartedAt < SDK_RECOVERY_TIMEOUT_MS;
    }

    synchronized void healthy() {
        recoveryStartedAt = -1L;
    }
}
