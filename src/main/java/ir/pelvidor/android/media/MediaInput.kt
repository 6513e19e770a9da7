package ir.pelvidor.android.media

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
