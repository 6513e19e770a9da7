package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * قیمتِ یک کالا از یک منبع؛ هفت فیلد نخست اجباری و بقیه اختیاری‌اند.
 */
@Serializable
public data class PriceQuote(
    val source: PriceQuoteSource,
    /** کلید سایت منبع */
    val site: String,
    /** عنوان کالا */
    val title: String,
    val price: Long,
    val currency: Currency,
    val url: String,
    val fetchedAt: String,
    /** نام سایت */
    val siteName: String? = null,
    /** قسط ماهانه */
    val monthlyPrice: Long? = null,
    /** تصویر کالا */
    public val image: String? = null,
    /** موجودی کالا */
    public val inStock: Boolean? = null,
    // همهٔ فیلدهای زیر اختیاری‌اند و در نبودشان null می‌شوند.
    val condition: ListingCondition? = null,
    val match: QuoteMatch? = null,
    val priceOutlier: Boolean? = null,
    val installment: Boolean? = null,
    val bait: Boolean? = null,
    val baitReason: String? = null,
    val priceCached: Boolean? = null,
    val priceUpdatedAt: String? = null,
    val priceFreshness: PriceFreshness? = null,
    val shopAddress: String? = null,
    val shopPhones: List<String>? = null,
    val shopCityText: String? = null,
    val shopCity: String? = null,
    /** true وقتی شهرِ فروشگاه استنباط شده است. */
    val shopCityInferred: Boolean? = null,
    val partner: Boolean? = null,
    val inPerson: Boolean? = null,
    val listing: ListingFacts? = null,
)
