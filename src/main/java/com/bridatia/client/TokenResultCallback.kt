/*
 * Resumes a suspended token request with the Net callback's JSON and error, wrapped in a
 * TokenResult.
 */
package com.bridatia.client

import com.bridatia.client.LiveKitAudio.isCurrentAttempt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

import org.json.JSONObject

class TokenResultCallback(
    private val continuation: CancellableContinuation<LiveKitAudio.TokenResult>,
    private val attempt: LiveKitAudio.ConnectionAttempt
) : Net.ResultCallback {
    override fun onResult(json: JSONObject?, error: String?) {
        // Late results for a cancelled continuation or a superseded attempt are dropped.
        if (continuation.isActive && isCurrentAttempt(attempt)) {
            continuation.resume(LiveKitAudio.TokenResult(json, error))
        }
    }
}
