/*
 * Wraps the chat HTTP endpoints on top of ApiClient. Each method builds a path under /chat,
 * encodes any request body with apiJson and decodes the JSON reply into wire types. Most calls go
 * through api.request on the shared client. Media interpretation sends raw bytes through
 * api.requestRaw on a lazily built copy of that client, so only that call gets the longer read
 * timeout.
 */
package ir.pelvidor.chat

import ir.pelvidor.wire.ChatLocale
import ir.pelvidor.wire.ChatMessage
import ir.pelvidor.wire.ChatSession
import ir.pelvidor.wire.CreateSessionRequest
import ir.pelvidor.wire.CreateSessionResponse
import ir.pelvidor.wire.ListMessagesResponse
import ir.pelvidor.wire.ListSessionsResponse
import ir.pelvidor.wire.MediaInterpretResponse
import ir.pelvidor.wire.SendMessageRequest
import ir.pelvidor.wire.SendMessageResponse
import ir.pelvidor.wire.apiJson
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Read timeout in seconds for media uploads: 120 seconds, that is, two minutes.
 */
const val MEDIA_READ_TIMEOUT_S = 120L

/**
 * Chat endpoints: sessions, history, send, media interpretation and cancel.
 */
class ChatApi(private val api: ApiClient, private val store: String? = null) {

    /** Dedicated client with a longer read timeout for media uploads. */
    private val mediaHttp: OkHttpClient by lazy {
        // The builder starts from the shared client's settings and changes only the read timeout.
        // The copy is built on first use and then reused.
        api.http.newBuilder()
            .readTimeout(MEDIA_READ_TIMEOUT_S, TimeUnit.SECONDS)
            .build()
    }

    suspend fun listSessions(): List<ChatSession> =
        apiJson.decodeFromString<ListSessionsResponse>(api.request("/chat/sessions")).sessions

    suspend fun createSession(title: String? = null): ChatSession = apiJson
        .decodeFromString<CreateSessionResponse>(
            api.request(
                "/chat/sessions", method = "POST",
                body = apiJson.encodeToString(CreateSessionRequest(title)),
            ),
        ).session

    /**
     * The reply body is ignored, so only the request itself matters here.
     */
    suspend fun deleteSession(sessionId: String) {
        api.request("/chat/sessions/$sessionId", method = "DELETE")
    }

    suspend fun listMessages(sessionId: String): List<ChatMessage> = apiJson
        .decodeFromString<ListMessagesResponse>(
            api.request("/chat/sessions/$sessionId/messages"),
        ).messages

    /**
     * The constructor's store value travels with every message. The whole response is returned
     * rather than unwrapped.
     */
    suspend fun send(
        sessionId: String,
        text: String,
        locale: ChatLocale,
        origin: String? = null,
    ): SendMessageResponse = apiJson.decodeFromString(
        api.request(
            "/chat/sessions/$sessionId/messages",
            method = "POST",
            body = apiJson.encodeToString(SendMessageRequest(text, locale, store, origin)),
        ),
    )

    suspend fun interpretMedia(
        bytes: ByteArray,
        mimeType: String,
        locale: ChatLocale,
        sessionId: String? = null,
    ): MediaInterpretResponse {
        // For example, a locale named FA with session s1 gives "?locale=fa&session=s1". The
        // session id is appended exactly as given.
        val query = buildString {
            append("?locale=").append(locale.name.lowercase())
            if (sessionId != null) append("&session=").append(sessionId)
        }
        // Media interpretation can take a while, so it goes through the
        // dedicated client with the longer read timeout.
        return apiJson.decodeFromString(
            api.requestRaw(
                "/chat/media/interpret$query",
                method = "POST",
                body = bytes.toRequestBody(mimeType.toMediaType()),
                client = mediaHttp,
            ),
        )
    }

    suspend fun cancel(sessionId: String, messageId: String) {
        api.request("/chat/sessions/$sessionId/messages/$messageId/cancel", method = "POST")
    }
}
