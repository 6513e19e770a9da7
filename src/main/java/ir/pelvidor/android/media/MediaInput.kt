package ir.pelvidor.android.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import ir.pelvidor.android.R
import ir.pelvidor.chat.ApiException
import ir.pelvidor.chat.ChatApi
import ir.pelvidor.wire.ChatLocale
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything the dictation and photo input needs from the screen under it: the
 * hold-to-talk recording state and its callbacks, the candidate row, the
 * photo-source chooser, and the error text the flow shares.
 */
class MediaInput(
    val recording: Boolean,
    val seconds: Int,
    val maxSeconds: Int,
    val cancelArmed: Boolean,
    val busy: Boolean,
    val candidates: List<String>,
    val errorRes: Int?,
    val errorArg: String?,
    val onRecordStart: () -> Unit,
    val onRecordArmCancel: (Boolean) -> Unit,
    val onRecordRelease: () -> Unit,
    val photoChooserOpen: Boolean,
    val onPhotoTap: () -> Unit,
    val onPhotoDismiss: () -> Unit,
    val onTakePhoto: () -> Unit,
    val onPickFromGallery: () -> Unit,
    val onPick: (String) -> Unit,
    val onDismiss: () -> Unit,
)

/**
 * Owns the mic + camera/gallery input flow:
 *  - hold to record → one [AudioCapture] clip → `interpretMedia` on release;
 *  - pick/shoot a photo → downscale to JPEG → `interpretMedia`;
 *  - 0 candidates → an unreadable message;
 *  - 1 candidate → sent straight through the [send] callback;
 *  - more than one candidate → shown as choices; confirming one sends it.
 */
@Composable
internal fun rememberMediaInput(
    chat: ChatApi,
    locale: ChatLocale,
    sessionId: String?,
    send: (String, String) -> Unit,
): MediaInput {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val capture = remember { AudioCapture() }

    var recording by remember { mutableStateOf(false) }
    var seconds by remember { mutableIntStateOf(0) }
    var cancelIntent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf<List<String>>(emptyList()) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    var errorArg by remember { mutableStateOf<String?>(null) }
    // Kept so a candidate confirmed later is sent with the source of the clip it came from.
    var origin by remember { mutableStateOf("voice") }
    var menuOpen by remember { mutableStateOf(false) }
    var pressedAt by remember { mutableStateOf(0L) }
    // The FileProvider Uri a camera shot is being taken into. Its temp file is
    // deleted once the photo has been read or the shot was dismissed.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // Frees the recorder when this composable leaves the composition.
    DisposableEffect(Unit) { onDispose { capture.release() } }

    // Counts the seconds of the current recording.
    LaunchedEffect(recording) {
        // Keyed on recording, so the loop is cancelled when it turns false; seconds keeps its last
        // value until the next start resets it.
        if (!recording) return@LaunchedEffect
        seconds = 0
        while (true) {
            delay(1_000)
            seconds += 1
        }
    }

    // Also shows hints, not only errors; always clears busy.
    fun fail(errRes: Int, errArg: String? = null) {
        errorRes = errRes
        errorArg = errArg
        busy = false
    }

    fun interpretClip(bytes: ByteArray, mimeType: String, source: String) {
        origin = source
        // Clears the previous error and choices so they don't outlive a new request.
        errorRes = null
        candidates = emptyList()
        busy = true
        scope.launch {
            try {
                val result = chat.interpretMedia(bytes, mimeType, locale, sessionId)
                // Cleared before the result is handled, so busy is already false when send runs or
                // choices appear.
                busy = false
                when {
                    // Exactly one reading is sent directly.
                    result.candidates.size == 1 -> send(result.candidates.first(), source)
                    result.candidates.size > 1 -> candidates = result.candidates
                    else -> fail(R.string.media_unreadable)
                }
            } catch (e: ApiException) {
                when (e.code) {
                    "media_unreadable" -> fail(R.string.media_unreadable)
                    "media_unavailable" -> fail(R.string.media_unavailable)
                    "media_daily_limit" -> {
                        val paidLimit = e.mediaPaidLimit
                        if (paidLimit != null) {
                            // A mediaPaidLimit on the error selects the free-tier message quoting
                            // that paid limit; otherwise the paid-tier message quotes mediaLimit,
                            // or 0 if absent.
                            fail(R.string.media_daily_limit_free, digits(paidLimit, locale))
                        } else {
                            fail(R.string.media_daily_limit_paid, digits(e.mediaLimit ?: 0, locale))
                        }
                    }
                    else ->
                        if (e.quotaExceeded) {
                            fail(R.string.error_quota_tokens)
                        } else {
                            fail(R.string.media_failed)
                        }
                }
            } catch (e: CancellationException) {
                // Rethrown ahead of the Throwable catch so that cancelling the scope, for example
                // when this composable leaves, isn't shown as media_failed.
                throw e
            } catch (e: Throwable) {
                fail(R.string.media_failed)
            }
        }
    }

    fun readPhoto(uri: Uri?) {
        if (uri == null) return
        busy = true
        errorRes = null
        scope.launch {
            val jpeg = ImageDownscale.toJpeg(context, uri)
            // A camera shot's temp file is no longer needed once it has been read.
            if (uri == cameraUri) {
                deleteCameraFile(context, uri)
                cameraUri = null
            }
            if (jpeg == null) {
                fail(R.string.media_unreadable)
            } else {
                // Sets busy again and tags the request as "photo".
                interpretClip(jpeg, "image/jpeg", "photo")
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) fail(R.string.media_hold_hint) else fail(R.string.media_mic_denied)
    }

    // A picked image arrives as a Uri, or null when nothing was picked.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> readPhoto(uri) }

    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val uri = cameraUri
        // TakePicture only reports success; the image was already written into `uri`.
        if (ok && uri != null) {
            readPhoto(uri)
        } else if (uri != null) {
            cameraUri = null
            // A dismissed shot still left a temp file in the app cache.
            deleteCameraFile(context, uri)
        }
    }

    fun beginRecording() {
        // A second press during a recording must not start another capture.
        if (recording) return
        if (!capture.start()) {
            fail(R.string.media_mic_denied)
            return
        }
        errorRes = null
        cancelIntent = false
        pressedAt = SystemClock.elapsedRealtime()
        recording = true
        scope.launch {
            // Suspends until stop or cancel ends the clip; every branch clears recording, which
            // also cancels the seconds counter.
            when (val result = capture.record()) {
                is AudioCapture.Result.Clip -> {
                    recording = false
                    interpretClip(result.wav, "audio/wav", "voice")
                }
                // A cancelled gesture ends silently.
                AudioCapture.Result.Cancelled -> recording = false
                AudioCapture.Result.Silent -> {
                    recording = false
                    fail(R.string.media_unreadable)
                }
                AudioCapture.Result.Failed -> {
                    recording = false
                    fail(R.string.media_mic_denied)
                }
            }
        }
    }

    fun onPressStart() {
        if (hasMicPermission(context)) beginRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    fun onSlide(toCancel: Boolean) {
        if (recording) cancelIntent = toCancel
    }

    fun onPressEnd() {
        if (!recording) return
        // Time since beginRecording; e.g. a 250 ms hold is cancelled with the hint, a 400 ms hold
        // is sent.
        val held = SystemClock.elapsedRealtime() - pressedAt
        when {
            // Slide-to-cancel ends silently, with no message.
            cancelIntent -> capture.cancel()
            // A long way under a beat is a slip of the thumb — say so instead
            // of burning a network round-trip on an empty clip.
            held < MIN_HOLD_MS -> {
                capture.cancel()
                fail(R.string.media_hold_hint)
            }
            else -> capture.stop()
        }
        // Reset so the next press doesn't begin with a leftover cancel.
        cancelIntent = false
    }

    fun openMenu() {
        errorRes = null
        menuOpen = true
    }

    fun closeMenu() {
        menuOpen = false
    }

    fun takePhoto() {
        menuOpen = false
        val uri = newCameraUri(context)
        // Stored before the null check, so a failed creation also clears any previous value.
        cameraUri = uri
        if (uri == null) {
            fail(R.string.media_failed)
            return
        }
        try {
            takePictureLauncher.launch(uri)
        } catch (_: Throwable) {
            // No camera app can handle the request on this device.
            fail(R.string.media_no_camera)
        }
    }

    fun pickImage() {
        menuOpen = false
        pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    return MediaInput(
        recording = recording,
        seconds = seconds,
        maxSeconds = 20,
        cancelArmed = cancelIntent,
        busy = busy,
        candidates = candidates,
        errorRes = errorRes,
        errorArg = errorArg,
        onRecordStart = ::onPressStart,
        onRecordArmCancel = ::onSlide,
        onRecordRelease = ::onPressEnd,
        photoChooserOpen = menuOpen,
        onPhotoTap = ::openMenu,
        onPhotoDismiss = ::closeMenu,
        onTakePhoto = ::takePhoto,
        onPickFromGallery = ::pickImage,
        onPick = { text ->
            candidates = emptyList()
            send(text, origin)
        },
        onDismiss = {
            candidates = emptyList()
            errorRes = null
            menuOpen = false
        },
    )
}

private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Must match the authority of the FileProvider declared for the app, or getUriForFile throws and
 * newCameraUri returns null.
 */
private fun authority(context: Context) = context.packageName + ".fileprovider"

/**
 * A one-shot temp Uri in the app cache for the camera to write into, served
 * through FileProvider; null if it cannot be created.
 */
private fun newCameraUri(context: Context): Uri? = runCatching {
    // If mkdirs fails, createTempFile throws and runCatching turns it into null.
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File.createTempFile("shot_", ".jpg", dir)
    FileProvider.getUriForFile(context, authority(context), file)
}.getOrNull()

/** Drop a camera temp file as soon as it has been read or dismissed. */
private fun deleteCameraFile(context: Context, uri: Uri) {
    // Goes through our FileProvider; a failed delete is ignored.
    runCatching { context.contentResolver.delete(uri, null, null) }
}

/** Formats [value] with the digits of [locale] (fa-IR, ar-IQ or en-US). */
private fun digits(value: Int, locale: ChatLocale): String {
    val language = when (locale) {
        ChatLocale.FA -> "fa-IR"
        ChatLocale.AR -> "ar-IQ"
        ChatLocale.EN -> "en-US"
    }
    // Integer format with grouping, e.g. 1200 for en-US gives "1,200".
    return NumberFormat.getIntegerInstance(Locale.forLanguageTag(language)).format(value)
}

/** Below this the gesture was a tap, not an intention — nothing is sent. */
private const val MIN_HOLD_MS = 400L
