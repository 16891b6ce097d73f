/* Stand-in for OmRecorder's AudioChunk, which no registry here serves: one pull of 16-bit samples. */
package omrecorder;

public final class AudioChunk {
    private final short[] samples;

    AudioChunk(short[] samples) {
        this.samples = samples;
    }

    /** The chunk's peak in decibels of the sample value: 0 for silence, about 90 at full scale. */
    public double maxAmplitude() {
        int peak = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak == 0 ? 0 : 20 * Math.log10(peak);
    }

    byte[] toLittleEndianBytes() {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}
