/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here. logEvent
 * writes each event with its parameters to the log under the tag "FirebaseAnalytics" instead of sending it.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    object Param {
        const val AFFILIATION = "affiliation"
        const val CURRENCY = "currency"
        const val ITEM_ID = "item_id"
        const val ITEMS = "items"
        const val PRICE = "price"
        const val TRANSACTION_ID = "transaction_id"
        const val VALUE = "value"
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name ${describe(params)}")
    }

    private fun describe(params: Bundle?): String {
        if (params == null) return "{}"
        return params.keySet().sorted().joinToString(", ", "{", "}") { key ->
            @Suppress("DEPRECATION")
            val value = params.get(key)
            "$key=" + if (value is Array<*>) value.joinToString(", ", "[", "]") { describe(it as? Bundle) } else value
        }
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
