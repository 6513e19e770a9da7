/*
 * A kotlinx-serializable message that holds only a single accepted flag.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class CrawlResultAck(val accepted: Boolean)
