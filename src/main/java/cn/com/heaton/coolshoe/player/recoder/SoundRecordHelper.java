/*
 * start sizes an AudioRecord at 44100 Hz to the platform's minimum buffer and starts it. It then
 * runs a thread that keeps reading while mRecording is set. stop clears the flag, waits for that
 * thread, then stops and releases the recorder. Calls must pair: stop needs an earlier start,
 * since it uses mThread and mAudioRecord.
 */
package cn.com.heaton.coolshoe.player.recoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (mono, 16 bit PCM) on its own thread between start and stop, and hands
 * each buffer read to the callback.
 */
public class SoundRecordHelper {
    private static final int SAMPLE_RATE = 44100;
    private SoundRecoderHelperCallbackData mCallback;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    /**
     * volatile so the reading thread sees the false written by stop.
     */
    private volatile boolean mRecording;

    public interface SoundRecoderHelperCallbackData {
        void reportdata(short[] buffer);
    }

    public void setDatareportCallBack(SoundRecoderHelperCallbackData callback) {
        mCallback = callback;
    }

    public void start() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // The thread reads through this local, never the field, so nulling the field later doesn't
        // reach the loop.
        final AudioRecord record = mAudioRecord;
        // The size is in bytes and each 16 bit sample takes two, so for example 3528 bytes give
        // 1764 samples.
        final short[] buffer = new short[size / 2];
        record.startRecording();
        mRecording = true;
        mThread = new Thread() {
            @Override
            public void run() {
                while (mRecording) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0 && mCallback != null) {
                        // Each callback gets its own array of exactly read samples, because buffer
                        // is overwritten by the next read.
                        short[] data = new short[read];
                        System.arraycopy(buffer, 0, data, 0, read);
                        mCallback.reportdata(data);
                    }
                }
            }
        };
        mThread.start();
    }

    public void stop() {
        mRecording = false;
        try {
            // Joining first means the last read has returned before the recorder is stopped and
            // released.
            mThread.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the recorder is still stopped and released.
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }
}
