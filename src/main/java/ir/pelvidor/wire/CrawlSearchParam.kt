/*
 * A kotlinx-serializable pair of key and value strings, both required.
 */
package ir.pelvidor.wire

import kotlinx.serialization.Serializable

@Serializable
public data class CrawlSearchParam(val key: String, val value: String)
