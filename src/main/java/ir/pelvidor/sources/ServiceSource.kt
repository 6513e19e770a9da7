/*
 * Declares a suspendable provider search whose default options ask for eight results within the
 * shared source timeout.
 */
package ir.pelvidor.sources

import ir.pelvidor.wire.ServiceProvider

/**
 * Searches [ServiceProvider]s matching a query.
 */
interface ServiceSource {
    /**
     * Overriding implementations cannot declare their own defaults, so every call without opts
     * gets these.
     */
    suspend fun searchServices(
        query: String,
        opts: SourceOpts = SourceOpts(limit = 8, timeoutMs = SOURCE_TIMEOUT_MS),
    ): List<ServiceProvider>
}
