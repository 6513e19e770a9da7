package ir.pelvidor.android.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Per-bubble text styles.
 */
object ChatType {
    /** Message body — 13 / lh 21. */
    val message = TextStyle(
        fontSize = 13.sp,
        fontFamily = vazirmatn,
        lineHeight = 21.sp,
    )

    /** Result-card title. */
    val cardTitle = TextStyle(
        fontSize = 12.5.sp,
        fontFamily = vazirmatn,
        lineHeight = 18.sp,
    )

    /** Meta line. */
    val meta = TextStyle(
        fontSize = 10.5.sp,
        fontFamily = vazirmatn,
        lineHeight = 14.sp,
    )

    /** The price line on a card — Bold weight. */
    val price = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = vazirmatn,
        lineHeight = 18.sp,
    )
}
