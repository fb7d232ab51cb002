/*
 * Receives purchase and restore results as product keys, plus error strings on failure.
 */
package app.billing2

interface StoreListener {
    fun onStorePurchaseComplete(success: Boolean, key: String?, error: String?, errorDetail: String?)
    fun onStoreRestoreComplete(success: Boolean, keys: List<String>?, error: String?, errorDetail: String?)
}
