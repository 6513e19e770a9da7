package ir.pelvidor.wire

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

// =============================================================================
// THE WIRE PROTOCOL — shared JSON configuration and stable wire constants
// =============================================================================

/** The JSON configuration used for every API body. */
@OptIn(ExperimentalSerializationApi::class)
@PublishedApi
internal val apiJson = Json {
    explicitNulls = false // nullable fields (e.g. lastMessagePreview) ride the wire only when non-null
    // Keys the server adds that these classes lack are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Properties left at their defaults are still written; null ones are dropped by explicitNulls
    // above.
    encodeDefaults = true
    // [Attachment] is polymorphic on the wire. Blocks this client doesn't
    // know resolve to [Attachment.Unknown] instead of failing the decode.
    serializersModule = SerializersModule {
        // Consulted only when the type discriminator matches no registered Attachment subclass.
        polymorphicDefaultDeserializer(Attachment::class) {
            Attachment.Unknown.serializer()
        }
    }
}

/** Stable error marker for an empty answer. */
const val EMPTY_ANSWER_ERROR = "empty_answer"

/** Stable error marker for a reply interrupted before it finished. */
const val INTERRUPTED_MESSAGE_ERROR = "interrupted"

/**
 * Stable error markers for the watch commands.
 *
 *  - [WATCH_ERROR_NOT_PAID]: the plan does not allow a watch.
 *  - [WATCH_ERROR_NO_PRICE]: the page carries no extractable price.
 *  - [WATCH_ERROR_PAGE_UNREADABLE]: the page could not be read.
 *  - [WATCH_ERROR_FREE_USED]: the free watch has already been used.
 *  - [WATCH_ERROR_DUPLICATE]: the same watch already exists.
 *  - [WATCH_ERROR_TOO_MANY]: the watch limit has been reached.
 */
const val WATCH_ERROR_NOT_PAID = "watch_requires_plan"
/**
 * Only the string values travel on the wire; renaming a constant is harmless, changing its value
 * is not.
 */
const val WATCH_ERROR_NO_PRICE = "watch_page_no_price"
const val WATCH_ERROR_PAGE_UNREADABLE = "watch_page_unreadable"
const val WATCH_ERROR_FREE_USED = "watch_free_trial_used"
const val WATCH_ERROR_DUPLICATE = "watch_already_exists"
const val WATCH_ERROR_TOO_MANY = "watch_limit_reached"

/** SKU of the free-trial subscription. */
const val BAZAAR_TRIAL_SKU = "trial_subscription"

/** Bazaar monthly subscription SKU. */
const val BAZAAR_MONTHLY_SKU = "PelvidorMonthlyPlus"

/** Myket monthly subscription SKU. */
const val MYKET_MONTHLY_SKU = "GheymatshenasPlus30"

/** Bazaar test SKU. */
const val BAZAAR_TEST_SKU = "PelvidorTest"

/** Stable error marker for a request made while the account has no agent. */
const val NO_AGENT_ERROR = "no_agent"

/** Media error markers. */
const val MEDIA_ERROR_DAILY_LIMIT = "media_daily_limit"

const val MEDIA_ERROR_UNREADABLE = "media_unreadable"

const val MEDIA_ERROR_UNAVAILABLE = "media_unavailable"

// =============================================================================
// PRICE WATCH (پایش قیمت)
// =============================================================================

const val PRICE_WATCH_MIN_DAYS = 1
/**
 * The duration of a watch, in days, lies between these two bounds.
 */
const val PRICE_WATCH_MAX_DAYS = 7

/** Maximum length of a watch query. */
const val PRICE_WATCH_QUERY_MAX = 200

// =============================================================================
// MEDIA INPUT bounds
// =============================================================================

const val MEDIA_INPUT_MAX_IMAGE_BYTES = 1500000
const val MEDIA_INPUT_MAX_IMAGE_EDGE = 768
const val MEDIA_INPUT_MAX_AUDIO_BYTES = 700000
const val MEDIA_INPUT_MAX_AUDIO_S = 20
/**
 * At this rate the MEDIA_INPUT_MAX_AUDIO_S limit of 20 is 320000 samples.
 */
const val MEDIA_INPUT_AUDIO_SAMPLE_RATE = 16000
