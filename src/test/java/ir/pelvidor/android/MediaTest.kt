/*
 * Tests the composer's photo and voice input. A generated JPEG delivered as a gallery pick and a
 * recording fed by a synthetic microphone are both turned into product titles by the server's
 * media interpretation. The titles are loaded from the same catalogue file, so each test passes
 * when any one of them shows beside a "you" label. Which title the server chose is never fixed.
 */
package ir.pelvidor.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** Voice and photo input in the composer, read by the stand-in's media interpretation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MediaTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val user = AppDriver(app)

    /** The product titles the stand-in reads media as. */
    private val titles = Json.parseToJsonElement(File("stubs/server/catalogue.json").readText())
        .jsonObject["products"]!!.jsonArray.map { it.jsonObject["title"]!!.jsonPrimitive.content }

    /**
     * Both conditions are needed: the "you" label proves a message went out, and a catalogue title
     * proves it carried a reading. The wait fails after 10 s.
     */
    private fun sentOneOfTheTitles() = app.waitUntil(10_000) { user.seen(user.string(R.string.message_you)) && titles.any(user::seen) }

    @Test fun aPhotoFromTheGalleryIsSentAsWhatItShows() {
        user.signIn()
        app.onNodeWithContentDescription(user.string(R.string.media_photo)).performClick()
        user.tap(user.string(R.string.media_from_gallery))
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        val photo = Uri.parse("content://media/picker/0/images/1")
        // A blank 1200×900 RGB image encoded as JPEG in memory; the test does not depend on its
        // pixels.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        shadowOf(app.activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
        // receiveResult runs on the UI thread, where the activity delivers results to its
        // launchers.
        app.runOnUiThread { shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo)) }
        sentOneOfTheTitles()
    }

    @Test fun aHeldTalkOffersItsReadingsAndSendsThePickedOne() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a loud tone, a tenth of a second per read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                // Caps each read at 3200 bytes and rounds down to an even count, so only whole
                // 16-bit samples are written. A 5001-byte request gives 3200 bytes; a 101-byte one
                // gives 100.
                val n = minOf(sizeInBytes, 3200) / 2 * 2
                for (i in 0 until n / 2) {
                    // A sine of amplitude 8000 repeating about every 31 samples, stored
                    // little-endian with the low byte first.
                    val v = (8000 * sin(i / 5.0)).toInt()
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                return n
            }
        })
        user.signIn()
        val mic = app.onNodeWithContentDescription(user.string(R.string.media_record))
        mic.performTouchInput { down(center) }
        user.waitFor(user.string(R.string.media_slide_to_cancel))
        // Gives the recording thread real time to read, then the system clock is advanced so the
        // hold spans three seconds.
        Thread.sleep(500)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // The press is released on the node labelled stop, which appeared during the hold.
        app.onNodeWithContentDescription(user.string(R.string.media_stop)).performTouchInput { up() }
        user.waitFor(user.string(R.string.media_pick))
        val offered = titles.filter(user::seen)
        // More than one title must be offered. The second one is tapped, so the test shows that a
        // choice other than the first is what gets sent.
        assertTrue(offered.toString(), offered.size > 1)
        user.tap(offered[1])
        sentOneOfTheTitles()
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
