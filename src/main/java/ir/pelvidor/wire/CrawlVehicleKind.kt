package ir.pelvidor.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The kind of vehicle a crawl targets. */
@Serializable
public enum class CrawlVehicleKind {
    /**
     * The SerialName strings, not the constant names, are what appear on the wire.
     */
    @SerialName("car") CAR,
    @SerialName("motorcycle") MOTORCYCLE,
}
