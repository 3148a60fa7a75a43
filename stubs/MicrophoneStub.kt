// Stand-in for the watch's microphone: a Robolectric shadow of MediaRecorder that writes the output
// file the app set when recording starts (an MPEG-4 audio header, no real sound), and tells
// Robolectric's MediaPlayer (the speaker) that such a file plays for three seconds. A recorder holds
// the microphone from taking it as its audio source until it is released.
package stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@Implements(MediaRecorder::class)
class MicrophoneStub : ShadowMediaRecorder() {
    @Implementation
    public override fun setAudioSource(audioSource: Int) {
        super.setAudioSource(audioSource)
        holders += this
    }

    @Implementation
    public override fun start() {
        super.start()
        File(outputPath).writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(12))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(outputPath), ShadowMediaPlayer.MediaInfo(3_000, 0))
    }

    @Implementation
    public override fun release() {
        super.release()
        holders -= this
    }

    companion object {
        /** The recorders that hold the microphone now. */
        val holders: MutableSet<MicrophoneStub> = mutableSetOf()
    }
}
