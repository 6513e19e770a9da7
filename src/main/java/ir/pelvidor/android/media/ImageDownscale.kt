package ir.pelvidor.android.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns an attached image into an upload: the picture is scaled so its longest edge
 * is at most 768 px, rotated upright according to its EXIF orientation, and
 * re-encoded as JPEG.
 */
object ImageDownscale {
    private const val TAG = "ImageDownscale"

    /** The longest edge the image is scaled to before it is sent. */
    private const val MAX_EDGE = 768

    /** Source images larger than this are refused. */
    private const val MAX_SOURCE_BYTES = 48 * 1024 * 1024

    private const val QUALITY = 80

    /**
     * Read [uri] and return it as a downscaled JPEG, or null when it is not an image,
     * cannot be read or decoded, or exceeds the size ceiling.
     */
    suspend fun toJpeg(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        val bytes = readAll(context, uri) ?: return@withContext null
        val (width, height) = decodeBounds(bytes) ?: return@withContext null

        // Subsampling during decode keeps the bitmap in memory close to the target size. The exact
        // scale down to 768 px follows in scaleAndRotate.
        val sample = sampleSizeFor(max(width, height))
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
        if (decoded == null) {
            Log.w(TAG, "could not decode the image (sample=$sample)")
            return@withContext null
        }

        val oriented = scaleAndRotate(decoded, degreesFor(orientationOf(bytes)))
        val out = ByteArrayOutputStream()
        val written = oriented.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        // The JPEG bytes are already in out, so the bitmap can be freed before the result is
        // checked.
        oriented.recycle()
        if (!written) {
            Log.w(TAG, "could not re-encode the image as JPEG")
            return@withContext null
        }
        out.toByteArray()
    }

    /** Null for anything unreadable, oversized or empty. */
    private fun readAll(context: Context, uri: Uri): ByteArray? {
        val stream = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            Log.w(TAG, "could not open $uri", e)
            null
        }
        if (stream == null) {
            Log.w(TAG, "content resolver gave no stream for $uri")
            return null
        }
        return stream.use { input ->
            val bytes = try {
                // Reading stops just past the ceiling, so an oversized file is never held whole.
                ByteArrayOutputStream().also { out ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (out.size() <= MAX_SOURCE_BYTES) out.write(buffer, 0, input.read(buffer).takeIf { it >= 0 } ?: break)
                }.toByteArray()
            } catch (e: Exception) {
                Log.w(TAG, "could not read $uri", e)
                return null
            }
            when {
                bytes.isEmpty() -> {
                    Log.w(TAG, "read 0 bytes from $uri")
                    null
                }
                bytes.size > MAX_SOURCE_BYTES -> {
                    Log.w(TAG, "source image is over the $MAX_SOURCE_BYTES-byte ceiling")
                    null
                }
                else -> bytes
            }
        }
    }

    /** Null when the bytes are not an image at all. */
    private fun decodeBounds(bytes: ByteArray): Pair<Int, Int>? {
        // Only the header is read, so no pixel memory is allocated just to learn the size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves the dimensions non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.w(TAG, "not a decodable image (${bounds.outWidth}x${bounds.outHeight})")
            return null
        }
        return bounds.outWidth to bounds.outHeight
    }

    /** The camera records the rotation in EXIF rather than in the pixels. A missing
     *  or unreadable orientation reads as Normal rather than failing. */
    private fun orientationOf(bytes: ByteArray): Int = try {
        ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    /** The largest power-of-two subsampling that keeps the longest edge at or above [maxEdge]. */
    internal fun sampleSizeFor(longestEdge: Int, maxEdge: Int = MAX_EDGE): Int {
        var sample = 1
        while (true) {
            val next = sample * 2
            // For a 4000 px edge, 4000/2 = 2000 and 4000/4 = 1000 stay at or above 768 but 4000/8
            // = 500 does not, so the result is 4. Edges already under 768 give 1.
            if (longestEdge / next < maxEdge) return sample
            sample = next
        }
    }

    /** The factor that brings [longestEdge] down to [maxEdge]; never enlarges. */
    internal fun scaleFor(longestEdge: Int, maxEdge: Int = MAX_EDGE): Float =
        if (longestEdge > maxEdge) maxEdge.toFloat() / longestEdge else 1f

    /** Scale to the final size and rotate upright; recycles [source] when a new bitmap is made. */
    private fun scaleAndRotate(source: Bitmap, degrees: Float): Bitmap {
        // Measured on the decoded, already subsampled bitmap. The 4000 px example arrives at 1000
        // px and is scaled by 768/1000.
        val scale = scaleFor(max(source.width, source.height))
        if (scale == 1f && degrees == 0f) return source
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        // Rotation comes after scaling. A turn of 90 or 270 degrees swaps width and height but
        // leaves the longest edge at 768.
        if (degrees != 0f) matrix.postRotate(degrees)
        val result = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // createBitmap may hand back the source itself when nothing changes, and recycling it then
        // would destroy the result.
        if (result !== source) source.recycle()
        return result
    }

    /** Clockwise rotation for an EXIF orientation; mirrored orientations are not rotated. */
    internal fun degreesFor(orientation: Int): Float = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
}
