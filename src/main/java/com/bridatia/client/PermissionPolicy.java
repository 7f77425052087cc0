package com.bridatia.client;

import android.os.Build;

/** When the app may start its work from the background. */
final class PermissionPolicy {
    private PermissionPolicy() {}

    /**
     * The roles that capture audio (puller, voice) may not open the microphone from a boot-time
     * background start on SDK 34 and later; the user has to bring the app up first.
     */
    static boolean needsVisibleAudioStart(String role, int sdk) {
        return sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ("puller".equals(role) || "voice".equals(role));
    }
}
