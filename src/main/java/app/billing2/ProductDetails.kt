/*
 * Holds one store product's key, title, store_id and cost as strings.
 */
package app.billing2

data class ProductDetails(
        val key: String,
        val title: String,
        val store_id: String,
        val cost: String
) {

    override fun toString(): String {
        return "ProductDetails(key=$key, title=$title, store_id=$store_id, cost=$cost)"
    }
}
