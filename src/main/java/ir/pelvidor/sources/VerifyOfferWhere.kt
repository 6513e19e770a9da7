package ir.pelvidor.sources

import ir.pelvidor.net.FetchRequest
import ir.pelvidor.net.FetchResponse
import ir.pelvidor.wire.PriceQuote

/**
 * Builds the fetch function used to verify an offer: forwards to the source with the offer's
 * site name attached.
 */
fun verifyOfferWhere(
  source: TorobSource, opts: SourceOpts, offer: PriceQuote,
): suspend (FetchRequest, String) -> FetchResponse =
  { request, phase -> source.fetch(request, opts, phase, offer.siteName) }
