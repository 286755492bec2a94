/*
 * Describes a purchasable product as a serializable record; offerToken and period default to null
 * when omitted.
 */
package io.beltefen.purchases

@kotlinx.serialization.Serializable
data class Product(
    
    val productId : String,
    val title : String,
    val description : String,
    val price : Double,
    val currency : String,
    val localizedPrice : String,

    val offerToken : String? = null,
    val period : String? = null,
)
