/*
 * Runs the music tab of MainActivity against a fake media provider, temporary files registered
 * with ShadowMediaPlayer and a bound PlayerService. It checks scanning into the MusicVO table,
 * playback and play counts, sorting and drag reordering, the row detail and delete, search,
 * re-created pages, load work finishing on another thread or after the activity closes, and the
 * level broadcasts from the visualizer and the microphone. setUp fills the provider's cursor.
 * openMusicTab then binds the service, opens the tab and waits until the list has one row per
 * cursor row and the latest dialog is closed. holdLoad is the other way in: it stores songs
 * directly and holds the tab's AsyncTask work, so a test can run that work on its own thread or
 * after closing the activity.
 */
package cn.com.heaton.coolshoe.ui.music;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.player.service.PlayerService;
import cn.com.heaton.coolshoe.ui.MainActivity;
import cn.com.heaton.coolshoe.utils.PlayerHelper;
import cn.com.heaton.coolshoe.vo.MusicVO;

import com.j256.ormlite.dao.Dao;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music tab as the app joins it: library, playback, sort, row actions, search and rhythm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTabTest.CaptureRange.class)
public class MusicTabTest {
    /** Robolectric's Visualizer lacks the device's capture size range (128 to 1024 samples). */
    @Implements(Visualizer.class)
    public static class CaptureRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    /**
     * A JUnit rule that gives each test a fresh folder for the song files and removes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    private ActivityController<MainActivity> mController;
    private View mPage;
    private ListView mList;
    private Dao<MusicVO, Integer> mDao;
    private String mPathA, mPathB;
    /**
     * One cursor answers every query to the media provider. Tests add rows to it before
     * openMusicTab, which compares the list's size with its count.
     */
    private MatrixCursor mMedia;

    /** The media library holds songs "Beta" (added first) and "Alpha"; both files exist. */
    @Before
    public void setUp() throws Exception {
        mPathA = song("Alpha");
        mPathB = song("Beta");
        // Sizes are in bytes and durations in milliseconds: Beta is 2 MB and 185000 ms, Alpha is 1
        // MB and 200000 ms, and their date_added values are 100 and 200.
        mMedia = new MatrixCursor(new String[]{"title", "artist", "album", "_data", "_size", "duration", "date_added"});
        mMedia.addRow(new Object[]{"Beta", "B", "Bb", mPathB, 2097152L, 185000L, 100L});
        mMedia.addRow(new Object[]{"Alpha", "<unknown>", "Aa", mPathA, 1048576L, 200000L, 200L});
        // Registered for the "media" authority, the provider returns the same cursor for any query
        // and ignores projection, selection and order; every write returns null or 0.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return mMedia; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    private String song(String name) throws Exception {
        // The file is empty; registering its path with ShadowMediaPlayer, with a 5000 ms duration
        // and no preparation delay, lets the player prepare it.
        File file = mDir.newFile(name + ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return file.getAbsolutePath();
    }

    /** The host binds PlayerService; the music tab is opened and its scan finishes. */
    private void openMusicTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created through its lifecycle, and bindService for this component name
        // then hands out its onBind binder.
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        mController = ShoeSim.start();
        mController.get().findViewById(R.id.radio_button1).performClick();
        ShoeSim.idle();
        mDao = MainApplication.getApp().getDatabaseHelper().getDao();
        // The root view is kept, so later lookups also reach views outside the list, such as the
        // mini player.
        mPage = mController.get().findViewById(R.id.local_listview_main).getRootView();
        mList = (ListView) mPage.findViewById(R.id.local_listview_main);
        assertTrue(ShoeSim.await(() -> mList.getCount() == mMedia.getCount() && !ShadowDialog.getLatestDialog().isShowing()));
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
    }

    private MusicVO row(int i) {
        return (MusicVO) mList.getItemAtPosition(i);
    }

    private String playing() {
        // Reads the data source of the player that PlayerHelper holds; tests compare it with
        // DataSource.toDataSource of a path.
        return shadowOf(PlayerHelper.getMyMedia()).getDataSource().toString();
    }

    /**
     * Counts every broadcast with that action sent so far in the test.
     */
    private int broadcasts(String action) {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    private void click(int id) {
        mPage.findViewById(id).performClick();
        ShoeSim.idle();
    }

    @Test
    public void scanFillsTableAndTapPlaysAndCounts() throws Exception {
        MusicVO known = new MusicVO();
        known.url = mPathB;
        known.title = "old";
        known.playCount = 5;
        // A row for Beta's path with play count 5 is stored before the scan. The scan must merge
        // with it, leaving two rows in all and keeping the count.
        MainApplication.getApp().getDatabaseHelper().getDao().create(known);
        openMusicTab();
        assertEquals(2, mDao.countOf());
        // Rows are ordered by title, so Alpha comes first although Beta is first in the media
        // library.
        assertEquals("Alpha", row(0).title);
        assertEquals(5, mDao.queryForEq("url", mPathB).get(0).playCount);

        // Position 1 is Beta; tapping it plays that file and raises its count in the table from 5
        // to 6.
        shadowOf(mList).performItemClick(1);
        ShoeSim.idle();
        assertEquals(DataSource.toDataSource(mPathB).toString(), playing());
        assertTrue(PlayerHelper.getMyMedia().isPlaying());
        assertEquals(6, mDao.queryForEq("url", mPathB).get(0).playCount);
        assertEquals("Beta", ((TextView) mPage.findViewById(R.id.main_miniplayer_song)).getText().toString());

        // player_mode stores mode 1 in the play_mode preferences; the mini player's play button
        // then pauses the song.
        click(R.id.player_mode);
        assertEquals(1, mController.get().getSharedPreferences("play_mode", 0).getInt("mode", -1));
        click(R.id.main_miniplayer_play);
        assertFalse(PlayerHelper.getMyMedia().isPlaying());
    }

    @Test
    public void sortByPlaysThenDragSavesCustomOrder() throws Exception {
        openMusicTab();
        // Playing Beta once gives it more plays than Alpha, so the play-count sort puts Beta first
        // and saves SORT_PLAY in the sort preferences.
        shadowOf(mList).performItemClick(1);
        click(R.id.local_actionbar_scan);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_timesSort).performClick();
        ShoeSim.idle();
        assertEquals("Beta", row(0).title);
        assertEquals(PlayerFragment.SORT_PLAY, mController.get().getSharedPreferences("sort", 0).getInt("sort", -1));

        click(R.id.local_actionbar_scan);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_selfSort).performClick();
        ShoeSim.idle();
        // The sort handle appears in custom sort mode. Its centre is moved into list coordinates
        // by subtracting the list's window position: a 48-by-48 handle at window (700, 300) in a
        // list at (0, 200) gives (724, 124).
        View handle = mList.getChildAt(0).findViewById(R.id.localmusic_sort_action);
        int[] list = new int[2], at = new int[2];
        mList.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        float x = at[0] - list[0] + handle.getWidth() / 2f, y = at[1] - list[1] + handle.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Moving down by one row's height carries Beta below Alpha, and the list shows Alpha first
        // straight away.
        touch(MotionEvent.ACTION_MOVE, x, y + mList.getChildAt(0).getHeight());
        touch(MotionEvent.ACTION_UP, x, y + mList.getChildAt(0).getHeight());
        assertEquals("Alpha", row(0).title);
        // Ten seconds of looper time let the new order reach the table, where Alpha is expected at
        // sort 0 and Beta at 1; a query that throws counts as not yet done while await keeps
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShoeSim.await(() -> {
            try {
                return mDao.queryForEq("url", mPathA).get(0).sort == 0 && mDao.queryForEq("url", mPathB).get(0).sort == 1;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    private void touch(int action, float x, float y) {
        // Dispatches straight to the list and idles after each event, so the list handles one step
        // fully before the next arrives.
        long now = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShoeSim.idle();
    }

    private String detail(View row) {
        // Opens the row's action popdown, picks detail, and reads the dialog's
        // android.R.id.message text before dismissing the dialog.
        row.findViewById(R.id.localmusic_listitem_action).performClick();
        row.findViewById(R.id.local_popdown_detail).performClick();
        ShoeSim.idle();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void detailShowsValuesAndDeleteRemovesSong() throws Exception {
        // three whole minutes: "3.0", shorter than the four characters cut
        mMedia.addRow(new Object[]{"Gamma", "G", "Gg", song("Gamma"), 1048576L, 180000L, 300L});
        openMusicTab();
        String unit = mController.get().getString(R.string.songdurationUnit);
        // Gamma is row 2 in title order; its row view is built through the adapter rather than
        // taken from the list's children.
        assertTrue(detail(mList.getAdapter().getView(2, null, mList)).contains("\n3.0" + unit + "\n"));
        View first = mList.getChildAt(0);
        String text = detail(first);
        // Alpha's 1048576 bytes show as 1.0 MB and its 200000 ms as 3.33 minutes (200000 / 60000 =
        // 3.333...), and the detail also holds its path.
        assertTrue(text, text.contains("1.0 MB") && text.contains("3.33") && text.contains(mPathA));
        // The first row is Alpha; deleting it leaves two rows and removes its row from the table.
        first.findViewById(R.id.local_popdown_del).performClick();
        ShoeSim.idle();
        assertEquals(2, mList.getCount());
        assertEquals(0, mDao.queryForEq("url", mPathA).size());
    }

    /** The pages' views made again (detached and attached, as a back stack does) keep the pages working. */
    @Test
    public void pageViewsMadeAgainKeepWorking() throws Exception {
        openMusicTab();
        FragmentManager fragments = mController.get().getSupportFragmentManager();
        // Only the three music pages are detached and attached, each with commitNow, so their
        // views are rebuilt before the next step.
        for (Fragment page : fragments.getFragments()) {
            if (page instanceof PlayerFragment || page instanceof SearchMusicFragment || page instanceof RhythmFragment) {
                fragments.beginTransaction().detach(page).commitNow();
                fragments.beginTransaction().attach(page).commitNow();
            }
        }
        ShoeSim.idle();
        // Posting a MusicVO on the default EventBus must start that song; Beta, row 1, is expected
        // as the player's source.
        EventBus.getDefault().post(row(1));
        ShoeSim.idle();
        assertEquals(DataSource.toDataSource(mPathB).toString(), playing());
        assertTrue(ShoeSim.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The songs saved in the table, and the load tasks held until the test runs them. */
    private List<Runnable> holdLoad() throws Exception {
        // Titles are the file paths and durations are 200000 ms; the rows exist before the start,
        // so the tab's load finds them.
        for (String path : new String[]{mPathA, mPathB}) {
            MusicVO song = new MusicVO();
            song.url = path;
            song.title = path;
            song.artist = "A";
            song.duration = 200000;
            MainApplication.getApp().getDatabaseHelper().getDao().create(song);
        }
        mController = ShoeSim.start();
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is added to held instead of being run, so the load started
        // by the tab click waits for the test.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        mController.get().findViewById(R.id.radio_button1).performClick();
        ShoeSim.idle();
        return held;
    }

    /** The loaded songs reach the list on the main thread, not on the load's thread. */
    @Test
    public void loadFillsTheListOnTheMainThread() throws Exception {
        List<Runnable> held = holdLoad();
        ListView list = mController.get().findViewById(R.id.local_listview_main);
        // The held work runs on a new thread that is joined. The list stays empty until the main
        // looper runs, and then holds both songs with the latest dialog closed.
        Thread load = new Thread(() -> held.forEach(Runnable::run));
        load.start();
        load.join();
        assertEquals(0, list.getAdapter().getCount());
        ShoeSim.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(ShoeSim.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The app closed before the load ends; its end touches no view. */
    @Test
    public void closingBeforeTheLoadEnds() throws Exception {
        List<Runnable> held = holdLoad();
        // The activity is destroyed first, then the held load finishes and the looper runs what it
        // posted; the test passes if neither step throws.
        mController.pause().stop().destroy();
        mController = null;
        held.forEach(Runnable::run);
        ShoeSim.idle();
    }

    @Test
    public void deletingThePlayingLastSongKeepsThePlayerWorking() throws Exception {
        openMusicTab();
        // Beta, the last of the two rows, is playing when it is deleted; pressing play afterwards
        // must show Alpha in the mini player.
        shadowOf(mList).performItemClick(1);
        ShoeSim.idle();
        View last = mList.getChildAt(1);
        last.findViewById(R.id.localmusic_listitem_action).performClick();
        last.findViewById(R.id.local_popdown_del).performClick();
        ShoeSim.idle();
        click(R.id.main_miniplayer_play);
        assertEquals("Alpha", ((TextView) mPage.findViewById(R.id.main_miniplayer_song)).getText().toString());
    }

    /** After a scan the list has LoadMusicTask's order: titles collated, not capitals first. */
    @Test
    public void scanSortsTitlesAsTheLoadDoes() throws Exception {
        // Lower-case "apple" belongs between Alpha and Beta; a plain String comparison would put
        // "Beta" before it, since 'B' is 66 and 'a' is 97.
        mMedia.addRow(new Object[]{"apple", "A", "Ap", song("apple"), 1048576L, 200000L, 300L});
        openMusicTab();
        assertEquals("Alpha apple Beta", row(0).title + " " + row(1).title + " " + row(2).title);
    }

    @Test
    public void searchByTitlePlaysResult() throws Exception {
        openMusicTab();
        click(R.id.main_miniplayer_find);
        View search = mController.get().findViewById(R.id.search_edit).getRootView();
        ((EditText) search.findViewById(R.id.search_edit)).setText("bet");
        ListView results = (ListView) search.findViewById(R.id.search_list);
        ShoeSim.idle();
        assertEquals(1, results.getCount());
        shadowOf(results).performItemClick(0);
        ShoeSim.idle();
        assertEquals(DataSource.toDataSource(mPathB).toString(), playing());
        assertEquals(0, ((ViewPager) search.findViewById(R.id.musicViewPager)).getCurrentItem());
    }

    @Test
    public void captureWhilePlayingAndMicrophoneGiveLevels() throws Exception {
        openMusicTab();
        shadowOf(mList).performItemClick(0);
        ShoeSim.idle();
        // The player's private mVisualizer field is read by reflection so that its shadow can be
        // driven.
        Visualizer visualizer = ReflectionHelpers.getField(PlayerHelper.getMyMedia(), "mVisualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            public int getWaveForm(byte[] waveform) {
                // Samples are unsigned 8-bit values around 128 with amplitude 100, so each one
                // stays between 28 and 228; one triggered capture is expected to give exactly one
                // ACTION_UPDATE_LEVEL broadcast.
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (128 + 100 * Math.sin(i / 4.0));
                return 0;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        ShoeSim.idle();
        assertEquals(1, broadcasts(MainActivity.ACTION_UPDATE_LEVEL));

        // Microphone reads return a 16-bit sine of amplitude 20000 and always report the full
        // requested size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (20000 * Math.sin(i / 8.0));
                return size;
            }
        });
        // The album button opens the rhythm page, where fl_luyin toggles microphone capture. The
        // first click starts it and a level broadcast follows; the second stops it and tv_reco
        // goes back to its idle text.
        click(R.id.main_miniplayer_album);
        View rhythm = mController.get().findViewById(R.id.fl_luyin).getRootView();
        rhythm.findViewById(R.id.fl_luyin).performClick();
        assertTrue(ShoeSim.await(() -> broadcasts(MainActivity.ACTION_UPDATE_LEVEL_REC) > 0));
        rhythm.findViewById(R.id.fl_luyin).performClick();
        assertEquals("捕捉外界的旋律", ((TextView) rhythm.findViewById(R.id.tv_reco)).getText().toString());

        // a capture still running when the app closes gives the microphone back
        rhythm.findViewById(R.id.fl_luyin).performClick();
        // The page is found among the manager's fragments so its recorder can be checked after
        // destroy, when its private mRecording flag must be false.
        RhythmFragment page = null;
        for (Fragment fragment : mController.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RhythmFragment) page = (RhythmFragment) fragment;
        }
        mController.pause().stop().destroy();
        mController = null;
        assertFalse(ReflectionHelpers.<Boolean>getField(page.mRecorder, "mRecording"));
    }
}
