/*
 * Reapplies the audio route immediately by delegating to applyRouteNow.
 */
package com.bridatia.client

internal suspend fun LiveKitAudio.forceAudioGood() { applyRouteNow() }
