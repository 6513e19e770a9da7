// Stand-in for Poolakey's "Bazaar is not installed" failure (see Payment.kt).
package ir.cafebazaar.poolakey.exception

class BazaarNotFoundException : IllegalStateException("Bazaar is not installed")
