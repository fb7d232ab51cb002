/*
 * Store operations that each billing backend provides: load, restore, list and buy.
 */
package app.billing2

import android.app.Activity

interface BillingController {
    fun loadStoreData()
    fun restorePurchases()
    fun getProducts(): List<ProductDetails>
    fun startPurchase(productKey: String, activity: Activity)
}
