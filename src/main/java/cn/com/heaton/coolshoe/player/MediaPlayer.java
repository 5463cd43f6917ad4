package cn.com.heaton.coolshoe.player;

import android.media.audiofx.Visualizer;

/**
 * The app's player: an android.media.MediaPlayer whose wave data can be listened to.
 */
public class MediaPlayer extends android.media.MediaPlayer {
    private Visualizer mVisualizer;

    public interface OnDataCaptureListener {
        /**
         * @param buffer      signed 16 bit samples
         * @param sample_rate samples per second
         */
        void onWaveDataCapture(short[] buffer, int sample_rate);
    }

    /**
     * Captures the wave of this player's audio session (a Visualizer on it) and hands each capture
     * on as 16 bit samples; the new listener replaces the one set before.
     */
    public void setDataCaptureListener(final OnDataCaptureListener listener) {
        if (mVisualizer == null) {
            mVisualizer = new Visualizer(getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        }
        mVisualizer.setEnabled(false);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // The Visualizer gives unsigned 8 bit samples (128 is silence) and the rate in mHz.
                short[] samples = new short[waveform.length];
                for (int i = 0; i < waveform.length; i++) {
                    samples[i] = (short) (((waveform[i] & 0xff) - 128) << 8);
                }
                listener.onWaveDataCapture(samples, samplingRate / 1000);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }
}
