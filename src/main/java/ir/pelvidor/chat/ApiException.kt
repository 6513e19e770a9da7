package ir.pelvidor.chat

import java.io.IOException

/**
 * HTTP failure from the API. [unauthorized] marks a 401, [quotaExceeded] a 402; [message] holds
 * the API's `message` text, or `HTTP <status>` when there is none.
 */
class ApiException(
  val status: Int,
  message: String,
  val refusal: QuotaRefusal? = null,
  /** The API error `code`, if the body carried one. */
  val code: String? = null,
  /** Media limits parsed from a 402 body; null otherwise. */
  val mediaLimit: Int? = null,
  val mediaPaidLimit: Int? = null,
) : IOException(message) {
  val unauthorized: Boolean get() = status == 401
  /** The only status for which refusal and media limits are filled in. */
  val quotaExceeded: Boolean get() = status == QUOTA_EXCEEDED_STATUS
}
