package ir.pelvidor.android.ui.auth

private enum class Mode { SIGN_IN, SIGN_UP, RESET }
