/*
 * The service owns one player from PlayerHelper, a copy of the song list, the current index and
 * the mode. Binder calls and song completion go through play(), which resets, prepares
 * synchronously and starts the player. notifyState then broadcasts the new state to registered
 * callbacks, and the once-a-second seek tick runs only while playing or resumed. mPrepared and
 * mHeld record whether the player can be paused or started and whether a pause came from hold.
 */
package cn.com.heaton.coolshoe.player.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cn.com.heaton.coolshoe.IPlayerCallback;
import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.player.MediaPlayer;
import cn.com.heaton.coolshoe.utils.PlayerHelper;
import cn.com.heaton.coolshoe.vo.MusicVO;

import com.zallevan.library.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the song list PlayerFragment hands over. States sent to onStateChange: 1 a song started,
 * 2 paused, 3 stopped by an error, 4 resumed. Modes: 3 list loop, 1 single loop, 0 random.
 */
public class PlayerService extends Service {
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;
    public static final int STATE_RESUME = 4;
    public static final int MODE_RANDOM = 0;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_LOOP = 3;

    /**
     * Filled only by dataChange; mPosition and the positions sent to callbacks index into this
     * list.
     */
    private final List<MusicVO> mMusicList = new ArrayList<>();
    /**
     * Each broadcast must pair beginBroadcast with finishBroadcast, as every loop below does.
     */
    private final RemoteCallbackList<IPlayerCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * Created with the service on its main thread; mSeekTick runs there.
     */
    private final Handler mHandler = new Handler();
    private final Random mRandom = new Random();
    private MediaPlayer mPlayer;
    private int mPosition = 0;
    private int mMode = MODE_LOOP;
    /**
     * Last buffering percent reported by the player, sent along with each state change.
     */
    private int mBufProgress = 0;
    /**
     * True only between a successful prepare and the next reset; guards pause, start and seekTo.
     */
    private boolean mPrepared = false;
    /**
     * Set only by hold, so unHold resumes only a pause that hold made, never a user's pause.
     */
    private boolean mHeld = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = PlayerHelper.getMyMedia();
        mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                // End of a song moves on by the mode; single mode or a one-song list replays the
                // same index.
                play(nextPosition(1));
            }
        });
        mPlayer.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                mBufProgress = percent;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Removed first, so no tick reads the player after it is reset.
        mHandler.removeCallbacks(mSeekTick);
        mPlayer.reset();
        mPrepared = false;
        mCallbacks.kill();
        super.onDestroy();
    }

    /**
     * The next index for a step of 1 (next, end of song) or -1 (prev), as the mode says.
     */
    private int nextPosition(int step) {
        int size = mMusicList.size();
        // An empty list also returns mPosition; play then rejects it as out of range.
        if (mMode == MODE_SINGLE || size < 2) {
            return mPosition;
        }
        if (mMode == MODE_RANDOM) {
            // Example: size 5, position 2: 1 + nextInt(4) is 1..4, giving 3, 4, 0 or 1, never the
            // current song.
            return (mPosition + 1 + mRandom.nextInt(size - 1)) % size;
        }
        // Adding size keeps the sum non-negative: position 0, step -1, size 5 gives 4.
        return (mPosition + step + size) % size;
    }

    private void play(int position) {
        // An index out of range, as on any empty list, does nothing and sends no state.
        if (position < 0 || position >= mMusicList.size()) {
            return;
        }
        mPosition = position;
        // A new song clears any hold, so a later unHold won't restart it.
        mHeld = false;
        try {
            mPlayer.reset();
            // Cleared before loading, so a failed load leaves it false and playOrPause tries play
            // again.
            mPrepared = false;
            mPlayer.setDataSource(mMusicList.get(position).getUrl());
            // prepare blocks the calling thread until the source is ready.
            mPlayer.prepare();
            mPrepared = true;
            mPlayer.start();
            notifyState(STATE_PLAY);
        } catch (IOException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
            notifyState(STATE_STOP);
        }
    }

    private void notifyState(int state) {
        // Every state change stops the tick first; only play and resume start it again, so pause
        // and stop freeze the time shown.
        mHandler.removeCallbacks(mSeekTick);
        if (state == STATE_PLAY || state == STATE_RESUME) {
            // post runs the first tick on the handler's next turn; it then reschedules itself each
            // second.
            mHandler.post(mSeekTick);
        }
        int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onStateChange(state, mBufProgress, mPosition);
            } catch (RemoteException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

    private static String formatTime(int ms) {
        // Example: 125400 ms is 125 s, giving 2:05; minutes go past 59 without becoming hours.
        int seconds = ms / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    /**
     * Reports the position about once a second while playing.
     */
    private final Runnable mSeekTick = new Runnable() {
        @Override
        public void run() {
            int total = mPlayer.getDuration();
            int step = mPlayer.getCurrentPosition();
            // While the duration isn't positive nothing is sent, but the tick still reschedules
            // itself.
            if (total > 0) {
                int n = mCallbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).onSeekChange(step, total, formatTime(step), formatTime(total));
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG) e.printStackTrace();
                    }
                }
                mCallbacks.finishBroadcast();
            }
            // Rescheduling here keeps it going until notifyState or onDestroy removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    private final MusicPlayer.Stub mBinder = new MusicPlayer.Stub() {
        @Override
        public void hold() {
            // Only a playing song is paused, so holding while paused leaves mHeld false.
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
                mHeld = true;
                notifyState(STATE_PAUSE);
            }
        }

        @Override
        public void unHold() {
            if (mHeld) {
                mHeld = false;
                mPlayer.start();
                notifyState(STATE_RESUME);
            }
        }

        @Override
        public void playItem(MusicVO music) {
            for (int i = 0; i < mMusicList.size(); i++) {
                // Matched by url, so any object with the same path finds the song; an unknown url
                // does nothing.
                if (mMusicList.get(i).getUrl().equals(music.getUrl())) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void dataChange(List<MusicVO> list, int position, int mode) {
            // null or -1 leaves that part unchanged; a new list neither stops nor restarts the
            // current song.
            if (list != null) {
                mMusicList.clear();
                mMusicList.addAll(list);
            }
            if (position != -1) {
                // The index isn't checked here; play checks it when it is used.
                mPosition = position;
            }
            if (mode != -1) {
                mMode = mode;
            }
        }

        @Override
        public void playOrPause() {
            // Three cases: playing pauses; prepared but paused resumes; never prepared or failed
            // loads the current index.
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
                notifyState(STATE_PAUSE);
            } else if (mPrepared) {
                mHeld = false;
                mPlayer.start();
                notifyState(STATE_RESUME);
            } else {
                play(mPosition);
            }
        }

        @Override
        public void next() {
            play(nextPosition(1));
        }

        @Override
        public void prev() {
            play(nextPosition(-1));
        }

        @Override
        public void changeMode(int mode) {
            if (mode == -1) {
                // 3 list loop -> 1 single -> 0 random -> 3
                mode = mMode == MODE_LOOP ? MODE_SINGLE : mMode == MODE_SINGLE ? MODE_RANDOM : MODE_LOOP;
            }
            // A mode passed in is stored unchecked; any value other than 0 or 1 makes nextPosition
            // act as list loop.
            mMode = mode;
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onModeChange(mMode);
                } catch (RemoteException e) {
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
            }
            mCallbacks.finishBroadcast();
        }

        @Override
        public void changeSeek(int percent) {
            if (mPrepared) {
                // Example: duration 240000 ms at 50 percent seeks to 120000; the long product
                // stays safe past int range.
                mPlayer.seekTo((int) ((long) mPlayer.getDuration() * percent / 100));
            }
        }

        @Override
        public void registerCallback(IPlayerCallback callback) {
            mCallbacks.register(callback);
        }

        @Override
        public void unRegisterCallback(IPlayerCallback callback) {
            mCallbacks.unregister(callback);
        }
    };
}
