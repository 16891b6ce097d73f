/* Stand-in for OmRecorder's PullableSource, which no registry here serves: opens Android's AudioRecord. */
package omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    /** The size of one pull, in bytes. */
    int pullSizeInBytes();

    /** A started AudioRecord to pull from. */
    AudioRecord preparedToBePulled();

    final class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int pullSizeInBytes;

        public Default(AudioRecordConfig config) {
            this.config = config;
            this.pullSizeInBytes = AudioRecord.getMinBufferSize(config.frequency(), config.channel(), config.format());
        }

        public AudioRecordConfig config() {
            return config;
        }

        public int pullSizeInBytes() {
            return pullSizeInBytes;
        }

        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.source(), config.frequency(), config.channel(),
                    config.format(), pullSizeInBytes);
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
