package com.bridatia.client

import org.json.JSONObject

/** Builds client log records that are safe to send: no token or other secret in them. */
object SafeClientLog {
    private val STATUS = Regex("(?i)\\b(?:http|status|code)\\D{0,3}([1-5]\\d\\d)\\b")
    private val SECRET = Regex("(?i)\\b(bearer\\s+|(?:token|password|secret|key)[\"']?\\s*[=:]\\s*[\"']?)[^\\s&\"',}]+")

    /** The HTTP status named in an error text, or null. */
    fun parseStatus(error: String): Int? = STATUS.find(error)?.groupValues?.get(1)?.toInt()

    /** A failed token request: its status, the role that asked, and the error with secrets masked. */
    fun token(code: Int, role: String, error: String): JSONObject = JSONObject()
        .put("code", code)
        .put("role", role)
        .put("error", SECRET.replace(error) { it.groupValues[1] + "***" })
}
