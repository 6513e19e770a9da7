package ir.pelvidor.wire

import kotlinx.serialization.Serializable

/**
 * Рукопожатие агента.
 *
 * [cookie], [appVersion] и [sources] обязательны. [platform] и
 * [capabilities] необязательны: если они отсутствуют на проводе,
 * декодируются как `null`.
 */
@Serializable
data class AgentHandshake(
    val cookie: String,
    val appVersion: String,
    val sources: List<PriceQuoteSource>,
    val platform: AgentPlatform? = null,
    val capabilities: List<AgentCapability>? = null,
)
