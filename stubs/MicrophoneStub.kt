// Stand-in for the watch's microphone: a Robolectric shadow of MediaRecorder that writes the output
// file the app set when recording starts (an MPEG-4 audio header, no real sound). Also gives
// Robolectric's MediaPlayer (the speaker) the media info of such a file, which is the host's part.
package stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStub : ShadowMediaRecorder() {
    @Implementation
    public override fun start() {
        super.start()
        File(outputPath).writeBytes(header)
    }

    companion object {
        private val header = byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(12)

        /** Files this microphone wrote play for [durationMillis]; any other file can't be played. */
        fun installSpeaker(durationMillis: Int = 3_000) {
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val file = File(source.toString())
                if (file.isFile && file.readBytes().take(header.size) == header.toList()) {
                    ShadowMediaPlayer.MediaInfo(durationMillis, 0)
                } else {
                    null
                }
            }
        }
    }
}
