/*
 * Carries one flag, fixed when built, telling whether playback is running.
 */
package cn.com.heaton.coolshoe.base.event;

public class RhythmEvent {
    private boolean mPlaying;

    public RhythmEvent(boolean isPlaying) {
        mPlaying = isPlaying;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
