/*
 * Enumerates six fixed garment silhouette kinds, from pullovers to accessories.
 */
package com.lorlenor.app.ui.pattern

enum class GarmentSilhouette {
    Pullover,
    ShortSleeve,
    Cardigan,
    Vest,
    Skirt,
    Accessory,
}
