package ir.pelvidor.chat

import ir.pelvidor.wire.ListNotificationsResponse
import ir.pelvidor.wire.MarkNotificationsReadRequest
import ir.pelvidor.wire.apiJson

/** Notifications through the standard [ApiClient] path. */
class NotificationsApi(private val api: ApiClient) {

    suspend fun list(): ListNotificationsResponse =
        apiJson.decodeFromString(ListNotificationsResponse.serializer(), api.request("/notifications"))

    /** Marks every notification read; any response body is ignored. */
    suspend fun markAllRead() {
        api.request(
            "/notifications/read",
            "POST",
            apiJson.encodeToString(MarkNotificationsReadRequest.serializer(), MarkNotificationsReadRequest(all = true)),
        )
    }
}
