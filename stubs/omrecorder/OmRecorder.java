/*
 * Stand-in for OmRecorder, which no registry here serves: records what a PullTransport pulls into a
 * WAV file on a thread of its own; stopping writes the header's final sizes.
 */
package omrecorder;

import android.media.AudioFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OmRecorder {

    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static final class Wav implements Recorder {
        private static final int HEADER_SIZE = 44;
        private final PullTransport transport;
        private final File file;
        private Thread thread;

        Wav(PullTransport transport, File file) {
            this.transport = transport;
            this.file = file;
        }

        public void startRecording() {
            thread = new Thread(() -> {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    out.write(header(0));
                    transport.start(out);
                } catch (IOException e) {
                    Log.e("OmRecorder", "recording failed", e);
                }
            }, "OmRecorder");
            thread.start();
        }

        public void pauseRecording() {
            transport.pause(true);
        }

        public void resumeRecording() {
            transport.pause(false);
        }

        /**
         * A failure while writing the final header is only logged in this stub, unlike OmRecorder,
         * whose stopRecording declares IOException for the caller to handle.
         */
        public void stopRecording() {
            if (thread == null) {
                return;
            }
            transport.stop();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
            try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
                wav.write(header(wav.length() - HEADER_SIZE));
            } catch (IOException e) {
                Log.e("OmRecorder", "header not written", e);
            }
        }

        private byte[] header(long dataSize) {
            AudioRecordConfig config = transport.source().config();
            int channels = config.channel() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int rate = config.frequency();
            ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVE".getBytes());
            b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
            b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            b.put("data".getBytes()).putInt((int) dataSize);
            return b.array();
        }
    }
}
