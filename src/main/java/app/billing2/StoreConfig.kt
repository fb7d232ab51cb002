package app.billing2

import android.content.Context
import android.util.Log
import java.util.HashMap
import org.json.JSONObject

/**
 * Store settings read from the raw store_config resource: the app store, the public key and the
 * non-consumable purchases, mapped from product key to sku.
 */
class StoreConfig(private val context: Context) {
    /**
     * Must stay first, since the properties below read it during construction.
     */
    private val config = readConfig(context)

    val appStore: String = config.optString("appstore", "unknown") //Possible values google, amazon. Defaults to unknown, which disables IAP

    val skuMap = parseNonConsumables(config)

    val publicKey: String = config.optString("publicKey")

    /**
     * Linear scan; if two keys share a sku, HashMap iteration order decides which wins.
     */
    fun getKeyForSku(sku: String): String? {
        for (entry in skuMap.entries) {
            if (entry.value == sku) return entry.key
        }
        return null
    }

    fun parseNonConsumables(config: JSONObject): Map<String, String> {
        val skuMap = HashMap<String, String>()
        val nonConsumableJSON = config.optJSONObject("nonconsumable") ?: JSONObject()
        // Non-string values are converted to text; empty skus are ignored by getPurchasedSkus.
        for (key in nonConsumableJSON.keys()) skuMap[key] = nonConsumableJSON.optString(key)
        return skuMap
    }

    fun readConfig(context: Context): JSONObject {
        // getIdentifier returns 0 when no such resource exists, giving an empty config, "unknown"
        // store and no skus.
        val resourceId = context.resources.getIdentifier("store_config", "raw", context.packageName)
        if (resourceId == 0) {
            Log.d(TAG, "IAP not supported: missing store_config.json")
            return JSONObject()
        }
        context.resources.openRawResource(resourceId).bufferedReader().use {
            return JSONObject(it.readText())
        }
    }

    companion object {
        val TAG = "GameShell"
    }
}
