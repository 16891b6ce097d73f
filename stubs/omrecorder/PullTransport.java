/*
 * Stand-in for OmRecorder's PullTransport, which no registry here serves: pulls 16-bit PCM from the
 * source until stopped, writes it out unless paused, and hands each chunk to the listener on the
 * main thread.
 */
package omrecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public interface PullTransport {

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    PullableSource source();

    /** Runs on the recording thread until {@link #stop()}. */
    void start(OutputStream outputStream) throws IOException;

    void pause(boolean paused);

    void stop();

    final class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean pulling = true;
        private volatile boolean paused;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public PullableSource source() {
            return source;
        }

        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = source.preparedToBePulled();
            short[] buffer = new short[source.pullSizeInBytes() / 2];
            try {
                while (pulling) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0 || paused || !pulling) {
                        continue;
                    }
                    final AudioChunk chunk = new AudioChunk(Arrays.copyOf(buffer, read));
                    outputStream.write(chunk.toLittleEndianBytes());
                    if (listener != null) {
                        handler.post(() -> listener.onAudioChunkPulled(chunk));
                    }
                }
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        }

        public void pause(boolean paused) {
            this.paused = paused;
        }

        public void stop() {
            pulling = false;
        }
    }
}
