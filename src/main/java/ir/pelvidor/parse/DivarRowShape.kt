package ir.pelvidor.parse

/** Which unit-specific fields a Divar row carries. */
enum class DivarRowShape { VEHICLE, GOODS, PROPERTY_SALE, PROPERTY_RENT }
