/*
 * Wraps the watch endpoints of ApiClient. Each call sends a request to a path under /watches,
 * encodes any body as JSON and decodes the reply with the shared apiJson. The methods keep no
 * state and need no call order.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.CreateWatchRequest
import ir.pelvidor.wire.CreateWatchResponse
import ir.pelvidor.wire.ListWatchesResponse
import ir.pelvidor.wire.WatchPreviewRequest
import ir.pelvidor.wire.WatchPreviewResponse
import ir.pelvidor.wire.apiJson

/** Watch management through the standard [ApiClient] path. */
class WatchesApi(private val api: ApiClient) {

    suspend fun list(): ListWatchesResponse =
        apiJson.decodeFromString(ListWatchesResponse.serializer(), api.request("/watches"))

    /**
     * The request is encoded to JSON and sent as a POST body to the same path that list reads.
     */
    suspend fun create(request: CreateWatchRequest): CreateWatchResponse =
        apiJson.decodeFromString(
            CreateWatchResponse.serializer(),
            api.request("/watches", "POST", apiJson.encodeToString(CreateWatchRequest.serializer(), request)),
        )

    /**
     * The bare url is wrapped in a WatchPreviewRequest before encoding, so callers pass only the
     * string.
     */
    suspend fun preview(url: String): WatchPreviewResponse =
        apiJson.decodeFromString(
            WatchPreviewResponse.serializer(),
            api.request(
                "/watches/preview",
                "POST",
                apiJson.encodeToString(WatchPreviewRequest.serializer(), WatchPreviewRequest(url)),
            ),
        )

    /**
     * The id goes straight into the path, and whatever the DELETE returns is not read.
     */
    suspend fun cancel(id: String) {
        api.request("/watches/$id", "DELETE")
    }
}
