/*
 * Drives PlayerService through its bound MusicPlayer interface, with three empty temp files
 * registered in ShadowMediaPlayer as 5000 ms songs. A callback turns each state, seek and mode
 * event into a string in mEvents, and the tests assert on the newest one, so expected strings
 * follow the formats built in setUp. Time moves only when the main looper is idled, which is how a
 * test reaches a song's end and the timed seek reports.
 */
package cn.com.heaton.coolshoe.ui.music;

import android.os.Looper;

import cn.com.heaton.coolshoe.IPlayerCallback;
import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.player.service.PlayerService;
import cn.com.heaton.coolshoe.utils.PlayerHelper;
import cn.com.heaton.coolshoe.vo.MusicVO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PlayerService's rules: modes, hold, seek and a song that can not be played. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private MusicPlayer mPlayer;
    private final List<String> mEvents = new ArrayList<>();
    private final List<MusicVO> mSongs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < 3; i++) {
            MusicVO music = new MusicVO();
            music.url = mDir.newFile("s" + i + ".mp3").getAbsolutePath();
            // MediaInfo(5000, 0) gives each song a 5000 ms duration and no preparation delay, so
            // preparing finishes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.url), new ShadowMediaPlayer.MediaInfo(5000, 0));
            mSongs.add(music);
        }
        mPlayer = MusicPlayer.Stub.asInterface(Robolectric.setupService(PlayerService.class).onBind(null));
        // The callback is registered before dataChange, so events caused by loading the list are
        // recorded too.
        mPlayer.registerCallback(new IPlayerCallback.Stub() {
            public void onStateChange(int state, int bufProgress, int cur) { mEvents.add("state " + state + " " + cur); }
            public void onSeekChange(int step, int total, String timeStr, String timeEnd) { mEvents.add("seek " + total + " " + timeStr + " " + timeEnd); }
            public void onModeChange(int mode) { mEvents.add("mode " + mode); }
        });
        // Three songs, start index 0, mode 3.
        mPlayer.dataChange(mSongs, 0, 3);
    }

    private String last() {
        return mEvents.get(mEvents.size() - 1);
    }

    /**
     * Idling exactly the 5000 ms duration set in setUp lets the shadow player reach completion; if
     * that duration changes, this no longer ends a song.
     */
    private void songEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    private String lastState() {
        // Scans backwards because seek reports can arrive after the state change; the loop has no
        // lower bound, so with no state event it throws IndexOutOfBoundsException instead of
        // returning.
        for (int i = mEvents.size() - 1; ; i--) if (mEvents.get(i).startsWith("state")) return mEvents.get(i);
    }

    @Test
    public void nextPrevAndSongEndFollowTheMode() throws Exception {
        mPlayer.playOrPause();
        assertEquals("state 1 0", last());
        mPlayer.prev();
        // In mode 3, prev from index 0 wraps to 2 (the last of three), next from 2 wraps to 0, and
        // a song end moves 0 to 1.
        assertEquals("state 1 2", last());
        mPlayer.next();
        assertEquals("state 1 0", last());
        songEnds();
        assertEquals("state 1 1", lastState());

        // changeMode(-1) steps the mode 3 → 1 → 0 → 3, as the asserts below show.
        mPlayer.changeMode(-1);
        assertEquals("mode 1", last());
        mPlayer.next();
        songEnds();
        // In mode 1, a next call followed by a song end still leaves the reported index at 1.
        assertEquals("state 1 1", lastState());

        mPlayer.changeMode(-1);
        assertEquals("mode 0", last());
        mPlayer.next();
        assertNotEquals("state 1 1", last());
        mPlayer.changeMode(-1);
        assertEquals("mode 3", last());

        // null and -1 keep the list, the position and the mode
        mPlayer.dataChange(null, 1, -1);
        mPlayer.next();
        // With mode 3 back, next reports 2, one after the index 1 passed to dataChange.
        assertEquals("state 1 2", last());
    }

    @Test
    public void holdResumesOnlyWhatItPaused() throws Exception {
        mPlayer.playOrPause();
        mPlayer.playOrPause();
        // The second playOrPause reports 2; hold then unHold on that paused player leaves 2 as the
        // newest event.
        assertEquals("state 2 0", last());
        mPlayer.hold();
        mPlayer.unHold();
        assertEquals("state 2 0", last());
        mPlayer.playOrPause();
        assertEquals("state 4 0", last());
        // From a playing player (state 4), hold reports 2 and unHold reports 4 again, and the
        // shared media player is really playing.
        mPlayer.hold();
        assertEquals("state 2 0", last());
        mPlayer.unHold();
        assertEquals("state 4 0", last());
        assertTrue(PlayerHelper.getMyMedia().isPlaying());
    }

    @Test
    public void seekTakesPercentAndIsReportedEverySecond() throws Exception {
        mPlayer.playOrPause();
        // The argument is a percent: 40% of 5000 ms is 2000 ms, and idle() runs the seek posted to
        // the main looper.
        mPlayer.changeSeek(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, PlayerHelper.getMyMedia().getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After another 1000 ms the position is 3000 ms, shown as "0:03", against a 5000 ms total
        // shown as "0:05".
        assertEquals("seek 5000 0:03 0:05", last());
    }

    @Test
    public void songThatCannotBeReadStops() throws Exception {
        // The shadow throws this IOException when song 1 is set as the source; next() from index 0
        // reaches it without a prior play and reports state 3 for index 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mSongs.get(1).url), new IOException("gone"));
        mPlayer.next();
        assertEquals("state 3 1", last());
        assertFalse(PlayerHelper.getMyMedia().isPlaying());
    }
}
