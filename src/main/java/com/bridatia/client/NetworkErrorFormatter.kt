package com.bridatia.client

/** Turns a network error text into the message shown to the user. */
object NetworkErrorFormatter {
    /** Stands for an error that carries no HTTP status. */
    const val CODE_UNKNOWN = -1

    /** The message for the HTTP status in the error, else the timeout text for a timeout, else the fallback. */
    fun message(error: String, statusMessages: Map<Int, String>, fallback: String, timeout: String): String {
        SafeClientLog.parseStatus(error)?.let { status -> statusMessages[status]?.let { return it } }
        return if (Regex("(?i)time(d)?\\s?out").containsMatchIn(error)) timeout else fallback
    }
}
