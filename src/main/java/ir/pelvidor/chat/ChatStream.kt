package ir.pelvidor.chat

import ir.pelvidor.wire.ChatEvent
import ir.pelvidor.wire.apiJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import java.util.concurrent.TimeUnit

/** Exponential backoff for SSE reconnects, by consecutive failures, capped at [RETRY_MAX_MS]. */
fun backoffMs(failures: Int): Long =
    if (failures <= 0) RETRY_BASE_MS else (RETRY_BASE_MS shl (failures - 1).coerceAtMost(6))
        .coerceAtMost(RETRY_MAX_MS)

/** Reconnect backoff slope: 1 s doubling up to a 15 s ceiling. */
const val RETRY_BASE_MS = 1_000L

/** Longest reconnect wait between SSE connections. */
const val RETRY_MAX_MS = 15_000L

/**
 * Subscribes to a session's stream over Server-Sent Events. Each `data:` frame is decoded as a
 * [ChatEvent] with the shared [apiJson] and emitted in order; frames that fail to decode are
 * skipped. A dropped or closed connection is re-established with a bounded backoff, until the flow
 * is cancelled. The returned flow is buffered without limit.
 */
class ChatStream(private val api: ApiClient) {

    /** No read timeout: the stream connection stays open indefinitely. */
    private val factory: EventSource.Factory = EventSources.createFactory(
        api.http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build(),
    )

    /** A cold, indefinitely reconnecting flow of the session's live events, in order. */
    fun events(sessionId: String): Flow<ChatEvent> = channelFlow {
        var failures = 0
        while (true) {
            // Created per connection; onClosed and onFailure both complete it, and a second
            // completion is ignored.
            val ended = CompletableDeferred<Unit>()
            val source = factory.newEventSource(
                api.newRequest("/chat/sessions/$sessionId/stream"),
                object : EventSourceListener() {
                    override fun onOpen(eventSource: EventSource, response: Response) {
                        // A successful open resets the count, so a later drop waits only the base
                        // delay.
                        failures = 0
                    }

                    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                        val event = runCatching { apiJson.decodeFromString(ChatEvent.serializer(), data) }
                            .getOrNull() ?: return
                        // Callbacks cannot suspend; with the fused unlimited buffer, trySend fails
                        // only after the flow closes.
                        trySend(event)
                    }

                    override fun onClosed(eventSource: EventSource) {
                        ended.complete(Unit)
                    }

                    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                        failures++
                        ended.complete(Unit)
                    }
                },
            )
            try {
                ended.await()
            } finally {
                // Also runs when the flow is cancelled mid-wait, closing the HTTP stream.
                source.cancel()
            }
            // For example, 3 failures wait 4 s, 5 or more hit the 15 s cap, and a clean close
            // waits 1 s.
            delay(backoffMs(failures))
        }
    }.buffer(Channel.UNLIMITED)
}
