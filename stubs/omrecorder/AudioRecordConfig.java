/* Stand-in for OmRecorder's AudioRecordConfig, which no registry here serves: what AudioRecord is opened with. */
package omrecorder;

public interface AudioRecordConfig {
    int source();

    int format();

    int channel();

    int frequency();

    final class Default implements AudioRecordConfig {
        private final int source;
        private final int format;
        private final int channel;
        private final int frequency;

        public Default(int audioSource, int audioFormat, int channelConfig, int sampleRate) {
            this.source = audioSource;
            this.format = audioFormat;
            this.channel = channelConfig;
            this.frequency = sampleRate;
        }

        public int source() {
            return source;
        }

        public int format() {
            return format;
        }

        public int channel() {
            return channel;
        }

        public int frequency() {
            return frequency;
        }
    }
}
