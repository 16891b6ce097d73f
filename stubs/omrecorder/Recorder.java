/* Stand-in for OmRecorder's Recorder, which no registry here serves. */
package omrecorder;

public interface Recorder {
    void startRecording();

    void pauseRecording();

    void resumeRecording();

    /** Waits for the recording thread and completes the file. */
    void stopRecording();
}
