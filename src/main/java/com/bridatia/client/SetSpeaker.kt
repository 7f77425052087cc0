/*
 * Applies the audio route immediately by calling LiveKitAudio.applyRouteNow.
 */
package com.bridatia.client

private suspend fun setSpeaker() {
        LiveKitAudio.applyRouteNow()
    }
