package app.billing2

/**
 * Callback interface to implement to get updates on billing events.
 */
interface PurchaseCallback {
    /**
     * A purchase has been completed.
     *
     * @param sku - the store sku used.
     */
    fun onPurchaseCompleted(sku: String)

    /**
     * A purchase has been cancelled.
     *
     * @param sku - the store sku used.
     */
    fun onPurchaseCancelled(sku: String)

    /**
     * A request for restoring purchases has failed.
     *
     * @param title - a user-friendly error message.
     * @param details - error details.
     */
    fun onRestoreFailed(title: String?, details: String?)

    /**
     * A restore purchases request has completed.
     *
     * @param restoredSkus - the SKUs that were restored.
     * @param completed - true if the restore purched completed successfully, false otherwise.
     */
    fun onRestoreCompleted(restoredSkus: List<String>, completed: Boolean)

    /**
     * A purchase request has failed.
     *
     * @param userMessage - a user-friendly error message, can be null.
     * @param details - error details, can be null.
     */
    fun onPurchaseFailed(userMessage: String?, details: String?)
}
