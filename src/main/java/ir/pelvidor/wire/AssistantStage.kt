package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stages of an assistant run ([THINKING], [TRANSLATING], [SEARCHING],
 * [FILTERING], [WRITING]), serialized under their lowercase [SerialName]s.
 */
@Serializable
enum class AssistantStage {
    /**
     * Decoding matches these SerialName strings, not the constant names; changing one breaks
     * payloads that use the old string.
     */
    @SerialName("thinking") THINKING,
    @SerialName("translating") TRANSLATING,
    @SerialName("searching") SEARCHING,
    @SerialName("filtering") FILTERING,
    @SerialName("writing") WRITING,
}
