package ir.pelvidor.chat

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Install-funnel beacon (POST /public/app-funnel). Sends the per-install id, the step reached,
 *  the store and the app version. */
class FunnelApi(private val api: ApiClient) {
    suspend fun report(installId: String, event: AppFunnelEvent, store: String, appVersion: String) {
        api.requestJson(
            "/public/app-funnel",
            "POST",
            buildJsonObject {
                put("installId", installId)
                put("event", event.wire)
                put("store", store)
                put("appVersion", appVersion)
            },
        )
    }
}
