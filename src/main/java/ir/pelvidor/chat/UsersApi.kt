package ir.pelvidor.chat

import ir.pelvidor.wire.MeResponse
import ir.pelvidor.wire.PublicUser
import ir.pelvidor.wire.apiJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client for the current user's `/me` endpoint. */
class UsersApi(private val api: ApiClient) {
    suspend fun me(): PublicUser =
        apiJson.decodeFromString(MeResponse.serializer(), api.request("/me")).user

    /** Updates the name and phone number; a null or blank phone number is sent as JSON null. */
    suspend fun updateProfile(name: String?, phoneNumber: String?): PublicUser {
        val body = buildJsonObject {
            // A null name is written as JSON null, not left out of the body.
            put("name", name)
            // A blank phone number clears the stored number instead of saving whitespace.
            if (phoneNumber.isNullOrBlank()) {
                put("phoneNumber", JsonNull)
            } else {
                put("phoneNumber", phoneNumber)
            }
        }
        return apiJson.decodeFromString(
            MeResponse.serializer(),
            api.requestJson("/me", "PATCH", body),
        ).user
    }
}
