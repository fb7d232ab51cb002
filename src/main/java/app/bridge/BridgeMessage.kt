/*
 * Parses one JSON command from a bridge into a type and payload, then builds the matching JSON
 * reply string. The constructor accepts an object form with type, payload and commandId. It also
 * accepts an array form of type then payload, which marks the message legacy. Any other JSON value
 * leaves an empty type, an empty payload and id 0. Replies to legacy messages carry only the id
 * and a success flag.
 */
package app.bridge

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class BridgeMessage(jsonString: String) {
    val type: String
    val payload: JSONObject
    private val commandId: Int
    private val legacy: Boolean

    init {
        var responseType = ""
        var responsePayload = JSONObject()
        var responseId = 0
        var responseLegacy = false
        // nextValue throws JSONException on malformed text, so construction fails at this point.
        val value = JSONTokener(jsonString).nextValue()
        if (value is JSONObject) {
            responseType = value.optString("type")
            responsePayload = value.optJSONObject("payload") ?: JSONObject()
            responseId = value.optInt("commandId")
        } else if (value is JSONArray) {
            responseType = value.optString(0)
            responsePayload = value.optJSONObject(1) ?: JSONObject()
            responseLegacy = true
        }
        type = responseType
        payload = responsePayload
        commandId = responseId
        legacy = responseLegacy
    }

    fun failWithMessage(message: String): String {
        return buildResponse(emptyMap(), "fail", message)
    }

    fun failWithPayload(payload: Map<String, Any?>): String {
        return buildResponse(payload, "fail", "")
    }

    fun completeWithPayload(payload: Map<String, Any?> = emptyMap()): String {
        return buildResponse(payload, "complete", "")
    }

    private fun buildResponse(payload: Map<String, Any?>, status: String, statusMessage: String): String {
        return if (legacy) {
            // A legacy reply is a [commandId, success] pair, and the id is 0 because array
            // messages carry none. The payload and status message are dropped.
            JSONObject(mapOf("data" to arrayOf(commandId, status == "complete"))).toString()
        } else {
            JSONObject(mapOf("data" to mapOf(
                "type" to type,
                "id" to commandId,
                "payload" to payload,
                "status" to status,
                "statusMessage" to statusMessage,
                "source" to "wrapper"
            ))).toString()
        }
    }
}
