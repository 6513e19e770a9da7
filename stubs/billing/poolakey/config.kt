// Stand-in for Poolakey's configuration types (see Payment.kt).
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    object Disable : SecurityCheck()
}
