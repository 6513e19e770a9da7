/*
 * Instruments a rate can be given for, each serialized by kotlinx.serialization under the
 * lowercase name in its @SerialName rather than its constant name. The fx, coins, gold and crypto
 * comments only group the constants visually; the enum carries no group field.
 */
package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RateInstrument {
    // fx
    @SerialName("usd")
    USD,

    @SerialName("eur")
    EUR,

    @SerialName("aed")
    AED,

    @SerialName("gbp")
    GBP,

    /**
     * The wire name "try" is a Kotlin keyword, but the uppercase constant name is not.
     */
    @SerialName("try")
    TRY,

    @SerialName("cny")
    CNY,

    @SerialName("iqd")
    IQD,

    @SerialName("jpy")
    JPY,

    @SerialName("cad")
    CAD,

    @SerialName("aud")
    AUD,

    @SerialName("chf")
    CHF,

    @SerialName("rub")
    RUB,
    // coins

    @SerialName("coin_emami")
    COIN_EMAMI,

    @SerialName("coin_bahar")
    COIN_BAHAR,

    @SerialName("coin_half")
    COIN_HALF,

    @SerialName("coin_quarter")
    COIN_QUARTER,

    @SerialName("coin_gram")
    COIN_GRAM,
    // gold

    @SerialName("gold_18k")
    GOLD_18K,

    @SerialName("gold_24k")
    GOLD_24K,

    @SerialName("gold_mesghal")
    GOLD_MESGHAL,

    @SerialName("gold_ounce")
    GOLD_OUNCE,
    // crypto

    @SerialName("btc")
    BTC,

    @SerialName("eth")
    ETH,

    @SerialName("usdt")
    USDT,
}
