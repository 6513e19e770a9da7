package ir.pelvidor.android.ui.chat

/**
 * One SVG path and whether it is drawn filled or outlined.
 */
data class IconPath(val d: String, val filled: Boolean,)
