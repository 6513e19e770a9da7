/*
 * Serializable root whose nested pageProps, then cars, then list leads to the cars.
 */
package ir.pelvidor.parse

import kotlinx.serialization.Serializable

@Serializable
data class HamrahDataResponse(
    val pageProps: HamrahPageProps? = null,
)
