package ir.pelvidor.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Line icons drawn for this app, stroked in black on a 24x24 viewport with
 * round caps/joins:
 *  - [composeNote]: a note with a pencil.
 *  - [tagDrop]: a price tag with a downward arrow.
 *  - [marketSearch]: a magnifying glass.
 *  - [shopPin]: a map pin.
 *  - [microphone]: capsule mic with stand.
 *  - [camera]: camera body with a lens.
 *
 * Most use a 1.6 stroke width; [marketSearch] and [shopPin] use 1.9.
 */
object BrandIcons {

    /** Default stroke weight of the set. */
    private const val STROKE = 1.6f

    /**
     * A note being annotated with a pencil: a page outline open at the
     * top-right corner and a pencil drawn diagonally across it.
     */
    val composeNote: ImageVector by lazy {
        // Built on first access and cached, so every later read returns the same ImageVector.
        ImageVector.Builder(
            name = "ComposeNote",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // All paths in the icon share this one brush. Changing it here recolours the whole
            // icon.
            val stroke = SolidColor(Color.Black)
            // The page outline is open at the top-right corner so the pencil
            // visually passes through it — M 14.2 4.5 H 6.5 Q 4.5 4.5 4.5 6.5
            // V 17.5 Q 4.5 19.5 6.5 19.5 H 17.5 Q 19.5 19.5 19.5 17.5 V12.2
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(14.2f, 4.5f)
                    lineTo(6.5f, 4.5f)
                    quadTo(4.5f, 4.5f, 4.5f, 6.5f)
                    lineTo(4.5f, 17.5f)
                    quadTo(4.5f, 19.5f, 6.5f, 19.5f)
                    lineTo(17.5f, 19.5f)
                    quadTo(19.5f, 19.5f, 19.5f, 17.5f)
                    // The page's right edge stops at y 12.2. The pencil crosses x = 19.5 near y
                    // 7.8, inside the gap, so neither stroke overlaps the other.
                    lineTo(19.5f, 12.2f)
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Pencil shaft + tip — the pencil spans the upper-right quadrant.
            // M 18.6 5.7 L 20.1 7.2 L 11.7 15.6 L 8.9 17.0 L 10.2 14.1 Z
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(18.6f, 5.7f)
                    lineTo(20.1f, 7.2f)
                    lineTo(11.7f, 15.6f)
                    lineTo(8.9f, 17.0f)
                    lineTo(10.2f, 14.1f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Tip ridge — the line separating the pencil tip from the shaft.
            addPath(
                pathData = PathBuilder().apply {
                    // Both ends are vertices of the pencil outline, which splits off the tip
                    // triangle ending at (8.9, 17.0). If the pencil moves, these two points must
                    // move with it.
                    moveTo(10.2f, 14.1f)
                    lineTo(11.7f, 15.6f)
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    /**
     * A price tag with a downward arrow on it. The tag silhouette uses
     * quadratic corners; the arrow sits near its pointed end.
     */
    val tagDrop: ImageVector by lazy {
        ImageVector.Builder(
            name = "TagDrop",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val stroke = SolidColor(Color.Black)
            // Tag silhouette: square end at the top-left, pointed end towards
            // the bottom-right.
            addPath(
                pathData = PathBuilder().apply {
                    // The last quadTo returns exactly to this point, so close() adds no visible
                    // segment.
                    moveTo(20.5f, 12.9f)
                    lineTo(12.9f, 20.5f)
                    quadTo(11.6f, 21.8f, 10.4f, 20.5f)
                    lineTo(3.4f, 13.5f)
                    quadTo(2.9f, 13.0f, 2.9f, 12.0f)
                    lineTo(2.9f, 4.7f)
                    quadTo(2.9f, 3.0f, 4.7f, 3.0f)
                    lineTo(12.0f, 3.0f)
                    quadTo(13.0f, 3.0f, 13.3f, 3.5f)
                    lineTo(20.5f, 10.7f)
                    quadTo(21.8f, 11.9f, 20.5f, 12.9f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Round hole — the tag's string hole, shown as a dot.
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(7.4f, 7.5f)
                    // The stroke is 0.2 long, and each round cap adds 0.8 (half of 1.6), so the
                    // dot is about 1.8 across and 1.6 tall.
                    lineTo(7.6f, 7.5f)  // tiny dot — the round caps turn this short stroke into a dot
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Downward arrow near the pointed end.
            // M 15 13 V 17.5  M 13 15.5 L 15 17.5 L 17 15.5
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(15.0f, 13.0f)
                    lineTo(15.0f, 17.5f)
                    // The moveTo lifts the pen, so the arrowhead is its own open polyline meeting
                    // the shaft only at (15, 17.5). Each arm goes 2 across and 2 up, a 45° head.
                    moveTo(13.0f, 15.5f)
                    lineTo(15.0f, 17.5f)
                    lineTo(17.0f, 15.5f)
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    /**
     * A magnifying glass, stroked at 1.9.
     */
    val marketSearch: ImageVector by lazy {
        ImageVector.Builder(
            name = "MarketSearch",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val stroke = SolidColor(Color.Black)
            // Lens circle: centre (10.5, 10.5), r=6.5
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(17f, 10.5f)
                    // A single arc whose start and end points coincide draws nothing, so the
                    // circle is two half-circle arcs of 13 across: (17, 10.5) to (4, 10.5) and
                    // back. That gives radius 6.5 about (10.5, 10.5).
                    arcToRelative(6.5f, 6.5f, 0f, true, true, -13f, 0f)
                    arcToRelative(6.5f, 6.5f, 0f, true, true, 13f, 0f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Handle: M 20 20 L 15.4 15.4
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(20f, 20f)
                    // (15.4, 15.4) lies about 6.93 from the lens centre, only 0.43 past its 6.5
                    // radius. With 1.9 strokes and a round cap, the handle's end meets the ring
                    // instead of floating apart from it.
                    lineTo(15.4f, 15.4f)
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    /**
     * A map pin with a small circle in its head, stroked at 1.9.
     */
    val shopPin: ImageVector by lazy {
        ImageVector.Builder(
            name = "ShopPin",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val stroke = SolidColor(Color.Black)
            // Pin silhouette: a teardrop with the pointy tip at the bottom,
            // M 12 21 C 12 21 19 15.4 19 10 A 7 7 0 1 0 5 10 C 5 15.4 12 21 12 21 Z
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(12f, 21f)
                    // The first control point equals the start point, so the curve leaves (12, 21)
                    // with no tangent handle and the tip stays pointed.
                    curveTo(12f, 21f, 19f, 15.4f, 19f, 10f)
                    // The endpoints are 14 apart, the full diameter for r=7, so this is a
                    // half-circle about (12, 10). A false sweep flag takes it over the top through
                    // (12, 3); flipping it would draw the lower half inside the teardrop.
                    arcToRelative(7f, 7f, 0f, true, false, -14f, 0f)
                    curveTo(5f, 15.4f, 12f, 21f, 12f, 21f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Circle in the pin's head: centre (12, 10), r=2.4
            addPath(
                pathData = PathBuilder().apply {
                    // The centre (12, 10) must match the head arc's centre above, or the inner
                    // circle sits off-centre. It is split into two arcs for the same reason as the
                    // lens.
                    moveTo(14.4f, 10f)
                    arcToRelative(2.4f, 2.4f, 0f, true, true, -4.8f, 0f)
                    arcToRelative(2.4f, 2.4f, 0f, true, true, 4.8f, 0f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    /**
     * Capsule microphone with a small stand below.
     */
    val microphone: ImageVector by lazy {
        ImageVector.Builder(
            name = "Microphone",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val stroke = SolidColor(Color.Black)
            // Body capsule: M 12 3 A 3 3 0 0 1 15 6 V 12 A 3 3 0 0 1 9 12 V 6 A 3 3 0 0 1 12 3 Z
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(12f, 3f)
                    arcToRelative(3f, 3f, 0f, false, true, 3f, 3f)
                    verticalLineTo(12f)
                    // The capsule is 6 wide, from x 9 to x 15. This 6-wide arc is the rounded
                    // bottom, ending at y 15.
                    arcToRelative(3f, 3f, 0f, false, true, -6f, 0f)
                    verticalLineTo(6f)
                    arcToRelative(3f, 3f, 0f, false, true, 3f, -3f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Stand: M 5.5 11 C 5.5 14.6 8.4 17.5 12 17.5 C 15.6 17.5 18.5 14.6 18.5 11  M 12 17.5 V 21
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(5.5f, 11f)
                    // Control arms of 3.6 are about 0.55 of the 6.5 radius, so the two cubics
                    // approximate a half-circle about (12, 11). Its bottom, at y 17.5, clears the
                    // capsule bottom at y 15 by 2.5.
                    curveTo(5.5f, 14.6f, 8.4f, 17.5f, 12f, 17.5f)
                    curveTo(15.6f, 17.5f, 18.5f, 14.6f, 18.5f, 11f)
                    // A new subpath, so the stem is not joined to the cup and hangs from its
                    // lowest point down to y 21.
                    moveTo(12f, 17.5f)
                    verticalLineTo(21f)
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }

    /**
     * Camera body with a circular lens.
     */
    val camera: ImageVector by lazy {
        ImageVector.Builder(
            name = "Camera",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val stroke = SolidColor(Color.Black)
            // Body: M 3.5 8.5 A 2 2 0 0 1 5.5 6.5 H 8 L 9.2 4.5 H 14.8 L 16 6.5 H 18.5 A 2 2 0 0 1 20.5 8.5 V 17 A 2 2 0 0 1 18.5 19 H 5.5 A 2 2 0 0 1 3.5 17 Z
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(3.5f, 8.5f)
                    arcToRelative(2f, 2f, 0f, false, true, 2f, -2f)
                    horizontalLineTo(8f)
                    // The top edge steps up from y 6.5 to y 4.5 between x 8 and x 16 to form the
                    // viewfinder bump. The bump is symmetric about x = 12.
                    lineTo(9.2f, 4.5f)
                    horizontalLineTo(14.8f)
                    lineTo(16f, 6.5f)
                    horizontalLineTo(18.5f)
                    arcToRelative(2f, 2f, 0f, false, true, 2f, 2f)
                    verticalLineTo(17f)
                    arcToRelative(2f, 2f, 0f, false, true, -2f, 2f)
                    horizontalLineTo(5.5f)
                    arcToRelative(2f, 2f, 0f, false, true, -2f, -2f)
                    // The close() draws the left edge from (3.5, 17) back up to the start at (3.5,
                    // 8.5).
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            // Lens: circle centre (12, 12.8) r=3.4
            addPath(
                pathData = PathBuilder().apply {
                    // The centre (12, 12.8) is the middle of the body below the bump: x from 3.5
                    // to 20.5 and y from 6.5 to 19.
                    moveTo(15.4f, 12.8f)
                    arcToRelative(3.4f, 3.4f, 0f, true, true, -6.8f, 0f)
                    arcToRelative(3.4f, 3.4f, 0f, true, true, 6.8f, 0f)
                    close()
                }.nodes,
                fill = null,
                stroke = stroke,
                strokeLineWidth = STROKE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }
}
