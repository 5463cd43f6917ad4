package cn.com.heaton.coolshoe.utils;

import cn.com.heaton.coolshoe.player.MediaPlayer;

public class PlayerHelper {
    private static MediaPlayer mMediaPlayer;

    /**
     * The one player of the app: PlayerService plays with it and RhythmFragment listens to it.
     */
    public static synchronized MediaPlayer getMyMedia() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        return mMediaPlayer;
    }
}
