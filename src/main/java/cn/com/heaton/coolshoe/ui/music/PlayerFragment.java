/*
 * Shows the locally stored songs in a list with a mini player, and drives playback through the
 * MusicPlayer binder of PlayerService, whose IPlayerCallback reports state, seek position and play
 * mode back here. onCreateView inflates the layout and joins EventBus. onActivityCreated then
 * creates the handler and DAO, starts LoadMusicTask, binds the service and builds the callback.
 * LoadMusicTask reads songs from the ORMLite DAO off the main thread, filters them and fills
 * mMusicList, which the adapter, ScanThread, the sort code and the service all share. The first
 * finished load, together with the storage permission, starts a media scan whose completion
 * message re-sorts the list and pushes it to the service. Sort choice, play mode and last played
 * song id are kept in SharedPreferences.
 */
package cn.com.heaton.coolshoe.ui.music;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.heaton.coolshoe.IPlayerCallback;
import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.adapter.LocalListAdapter;
import cn.com.heaton.coolshoe.base.event.MusicListEvent;
import cn.com.heaton.coolshoe.base.event.RhythmEvent;
import cn.com.heaton.coolshoe.player.recoder.SoundRecordHelper;
import cn.com.heaton.coolshoe.player.service.PlayerService;
import cn.com.heaton.coolshoe.utils.ThemeUtils;
import cn.com.heaton.coolshoe.vo.MusicVO;

import com.zallevan.library.AppConfig;
import com.zallevan.library.ui.BaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerFragment extends Fragment {
    public static final String TAG = "PlayerFragment";
    private View mContentView;

    /**
     * The MSG_ values are Message.what codes switched on in MessageHandler; the SORT_ values are
     * stored under key "sort" and pick both the SQL ordering in LoadMusicTask and the comparator
     * in sortList.
     */
    public static final int MSG_LOADED_MUSIC = 0x301;
    public static final int MSG_ADDED_MUSIC = 0x302;
    public static final int MSG_SCANNED_MUSIC = 0x303;
    public static final int MSG_SCAN_CANCEL = 0x304;
    public static final int SORT_CUSTOM = 0x401;
    public static final int SORT_TITLE = 0x402;
    public static final int SORT_DATE = 0x403;
    public static final int SORT_PLAY = 0x404;
    private ImageView album_mini;
    private TextView title_mini, artist_mini, time_position;
    private TextView mTvDuration;

    private LinearLayout miniPlayer;
    private ImageButton play, next, pre, mode_btn;
    /**
     * Only stopped in onDestroy, and only when something has assigned it.
     */
    public SoundRecordHelper mRecorder = null;
    short maxvalue = 0;
    /**
     * Final so the adapter, ScanThread and the service calls all keep one instance; its contents
     * are replaced with clear/addAll and sorted in place rather than reassigned.
     */
    private final ArrayList<MusicVO> mMusicList = new ArrayList<>();
    private LocalListAdapter mLocalAdapter;
    private ListView lvMusic;//音乐列表
    private ImageView nothingImg, main_miniplayer_find;

    private LoadMusicTask mLoadMusicTask;
    private SeekBar seekBar;
    private Intent mServiceIntent;
    private MusicPlayer mMusicPlayer;
    private Dao<MusicVO, Integer> mMusicDao;
    private MessageHandler mHandler;
    private Dialog scanDialog;
    /**
     * Starts false; the permission callback and the first MSG_LOADED_MUSIC each either set it or,
     * if it is already true, start the scan, so the scan starts on whichever of the two runs
     * second.
     */
    private boolean scanMusic;
    private ScanThread mScanThread;
    private Collator mCollator;
    /**
     * Current SORT_ value, reloaded from preferences in onActivityCreated and selectPushKind, with
     * SORT_TITLE used when nothing is stored.
     */
    private int mSort;
    public int now_play_mode = PlayerService.MODE_LOOP;//播放模式
    public boolean isPlaying = false;
    private IPlayerCallback mIPlayerCallback;
    private ImageButton scan;

    /**
     * Makes MSG_LOADED_MUSIC take effect only for the first finished load.
     */
    private boolean mFirstLoaded = false;


    /**
     * Handles a MusicVO posted on EventBus, delivered on the main thread. For each list entry
     * whose title equals the posted one, it plays the posted object through the service, raises
     * that object's playCount and writes it back, then scrolls the list to the match's index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchItemPosition(MusicVO musicVO) {
        for (int i = 0; i < mMusicList.size(); i++) {
            if (musicVO.getTitle().equals(mMusicList.get(i).getTitle())) {
                if (mMusicPlayer != null) {
                    try {
                        mMusicPlayer.playItem(musicVO);
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG)
                            e.printStackTrace();
                    }
                }
                if (mMusicDao != null) {
                    musicVO.playCount++;
                    try {
                        mMusicDao.update(musicVO);
                    } catch (SQLException e) {
                        if (AppConfig.DEBUG)
                            e.printStackTrace();
                    }
                }
                lvMusic.smoothScrollToPosition(i);
            }
        }
    }

    /**
     * A row tap plays that row's song through the service first, then raises its play count and
     * writes it through the DAO. Either failure is only printed in debug builds, so playback still
     * starts if the update fails.
     */
    private void setListViewClick() {
        lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMusicPlayer != null) {
                    try {
                        mMusicPlayer.playItem(mMusicList.get(position));
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG) e.printStackTrace();
                    }
                }
                if (mMusicDao != null) {
                    MusicVO music = mMusicList.get(position);
                    music.playCount++;
                    try {
                        mMusicDao.update(music);
                    } catch (SQLException e) {
                        if (AppConfig.DEBUG) e.printStackTrace();
                    }
                }//end music_dao
            }
        });
    }

    public void savePlayMode() {
        // Play mode lives in its own preferences file "play_mode" under key "mode"; getPlayMode
        // falls back to MODE_LOOP when nothing has been stored yet.
        SharedPreferences settings = getActivity().getSharedPreferences("play_mode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("mode", now_play_mode);
        editor.apply();
    }

    public void getPlayMode() {
        SharedPreferences settings = getActivity().getSharedPreferences("play_mode", Context.MODE_PRIVATE);
        now_play_mode = settings.getInt("mode", PlayerService.MODE_LOOP);
    }


    /**
     * listview部分
     */
    private void initListView() {
        nothingImg = mContentView.findViewById(R.id.local_nothing_img_main);
        lvMusic = mContentView.findViewById(R.id.local_listview_main);
        // The adapter wraps mMusicList itself, so in-place sorting or dragging shows after
        // notifyDataSetChanged without handing it a new list.
        mLocalAdapter = new LocalListAdapter(
                getActivity(), mMusicList);
        mLocalAdapter.setOnDragListener(new LocalListAdapter.OnDragListener() {
            @Override
            public void onDragEnd() {
                // Persisting the dragged order is deferred by 10 seconds through mSaveSort, while
                // the service gets the reordered list and current play position right away; the
                // mode slot is -1 here, whereas changeModeUI sends the real mode with a null list.
                mHandler.postDelayed(mSaveSort, 10000);
                if (mMusicPlayer != null) {
                    try {
                        mMusicPlayer.dataChange(mMusicList, mLocalAdapter.getPlayPosition(), -1);
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG) e.printStackTrace();
                    }
                }
            }
        });
        lvMusic.setAdapter(mLocalAdapter);
        // Dragging needs both custom sort and self_sort_state 1; on first creation self_sort_state
        // is still 0, so the list starts out not draggable even under SORT_CUSTOM.
        mLocalAdapter.setDraggable(mSort == SORT_CUSTOM && self_sort_state == 1);
    }

    private void initButton() {
        // The button toggles: in state 0 it opens the sort dialog. In state 1 (custom drag mode
        // entered from the dialog) it leaves drag mode and restores the icon without changing
        // mSort.
        scan = mContentView.findViewById(R.id.local_actionbar_scan);//排序按钮
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nothingImg.setVisibility(View.GONE);
                lvMusic.setVisibility(View.VISIBLE);
                if (self_sort_state == 0) {
                    selectPushKind();
                } else {
                    self_sort_state = 0;
                    scan.setImageResource(R.mipmap.sort);
                    mLocalAdapter.setDraggable(false);
                }
            }
        });
    }


    /**
     * Sorts mMusicList in place by the current mSort. Titles use a Chinese-locale Collator, built
     * lazily once. Date and play count are descending because rhs is compared to lhs. For example,
     * counts 2 and 5 give 5.compareTo(2) = 1, so the song played 5 times comes first. SORT_CUSTOM
     * and unknown values compare every pair as equal, and Collections.sort is stable, so the
     * existing order (the DB "sort" column order or the dragged order) is kept.
     */
    private void sortList() {
        if (mCollator == null) {
            mCollator = Collator.getInstance(Locale.CHINA);
        }
        Collections.sort(mMusicList, new Comparator<MusicVO>() {
            @Override
            public int compare(MusicVO lhs, MusicVO rhs) {
                if (mSort == SORT_CUSTOM) {
                    return 0;
                } else if (mSort == SORT_TITLE) {
                    return mCollator.compare(lhs.title, rhs.title);
                } else if (mSort == SORT_DATE) {
                    return Long.valueOf(rhs.addDate).compareTo(lhs.addDate);
                } else if (mSort == SORT_PLAY) {
                    return Integer.valueOf(rhs.playCount).compareTo(lhs.playCount);
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Persists the choice and applies it. For SORT_CUSTOM it returns right after storing, leaving
     * the list in its current order. Otherwise it re-sorts, tracks where the playing song moved,
     * refreshes the adapter, sends the new list to the service and scrolls to the song.
     */
    public void saveSort(int sort) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sort", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sort", sort);
        editor.apply();
        mSort = sort;
        int selection = -1;
        if (mSort == SORT_CUSTOM) {
            return;
        }
        // The playing song is captured before sorting because its index changes. If "Zebra" was
        // playing at index 0, after a title sort it may sit at index 9, and the search below sets
        // the play position to 9.
        MusicVO selectedSong =
                mLocalAdapter.getItem(mLocalAdapter.getPlayPosition());
        if (mCollator == null) {
            mCollator = Collator.getInstance(Locale.CHINA);
        }
        sortList();
        if (selectedSong != null) {
            for (int i = 0, n = mLocalAdapter.getCount(); i < n; i++) {
                MusicVO song = mLocalAdapter.getItem(i);
                // A match is either the same object or an equal id above 0, so unsaved songs with
                // id 0 match only by identity.
                if (selectedSong == song || selectedSong.getId() > 0 && selectedSong.getId() == song.getId()) {
                    selection = i;
                    break;
                }
            }
        }
        if (selection >= 0) {
            mLocalAdapter.setPlayPosition(selection);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocalAdapter.notifyDataSetChanged();
            }
        });
        if (mMusicPlayer != null) {
            try {
                mMusicPlayer.dataChange(mMusicList, mLocalAdapter.getPlayPosition(), -1);
            } catch (RemoteException e) {
                if (AppConfig.DEBUG) e.printStackTrace();
            }
        }
        toShow(mLocalAdapter.getPlayPosition());
    }

    /**
     * Scrolls only when the target row is at or past either visible edge. If the target is more
     * than 20 rows from the middle of the visible range, it jumps with the row's top at half the
     * list height; otherwise it scrolls smoothly. For example, with rows 10 to 20 visible the
     * middle is 15: target 40 is 25 away and jumps, while target 30 is 15 away and scrolls.
     * Negative positions are ignored.
     */
    public void toShow(int playWhere) {
        if (playWhere < 0)
            return;
        if (playWhere <= lvMusic.getFirstVisiblePosition() || playWhere >= lvMusic.getLastVisiblePosition()) {
            if (Math.abs(playWhere - (lvMusic.getFirstVisiblePosition() + lvMusic.getLastVisiblePosition()) / 2) > 20) {
                lvMusic.setSelectionFromTop(playWhere, lvMusic.getHeight() / 2);
            } else {
                lvMusic.smoothScrollToPosition(playWhere);
            }
        }
    }

    public void savePlayMusic(int id) {
        // The id of the last song reported by the service; getPlayMusic returns 0 when none is
        // stored, and since MSG_SCANNED_MUSIC matches only ids above 0, that case falls back to
        // row 0.
        SharedPreferences settings = getActivity().getSharedPreferences("play_music", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("play_music_id", id);
        editor.apply();
    }

    public int getPlayMusic() {
        SharedPreferences settings = getActivity().getSharedPreferences("play_music", Context.MODE_PRIVATE);
        return settings.getInt("play_music_id", 0);
    }

    public int getSort() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sort", Context.MODE_PRIVATE);
        // Returns -1 when no sort was ever stored; every caller maps that to SORT_TITLE.
        return sharedPreferences.getInt("sort", -1);
    }

    /**
     * Opens a bottom sheet of the four sort options and ticks the stored one. Each option row
     * clears all ticks, ticks itself, applies the sort through saveSort, sets dragging and closes
     * the sheet. Only the custom option also enters drag mode (self_sort_state 1, highlighted
     * icon), which turns the next tap on the sort button into "leave drag mode" instead of
     * reopening the sheet.
     */
    private void selectPushKind() {
        View view = View.inflate(getActivity(), R.layout.popwindow_select_sort, null);
        final Dialog alertDialog = new Dialog(getActivity(), R.style.selectPushKind);
        alertDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        Window window = alertDialog.getWindow();
        // The window attributes are read and written back unchanged; only the gravity, bottom and
        // full width, alters the placement.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        window.setAttributes(params);
        alertDialog.show();
        rl_selfSort = view.findViewById(R.id.rl_selfSort);
        rl_nameSort = view.findViewById(R.id.rl_nameSort);
        rl_timeSort = view.findViewById(R.id.rl_timeSort);
        rl_timesSort = view.findViewById(R.id.rl_timesSort);
        iv_self_check = view.findViewById(R.id.iv_self_check);
        iv_name_check = view.findViewById(R.id.iv_name_check);
        iv_time_check = view.findViewById(R.id.iv_time_check);
        iv_times_check = view.findViewById(R.id.iv_times_check);
        imageCheckGone();
        mSort = getSort();
        if (mSort == -1) {
            mSort = SORT_TITLE;
        }
        if (mSort == SORT_CUSTOM) {
            iv_self_check.setVisibility(View.VISIBLE);
        } else if (mSort == SORT_TITLE) {
            iv_name_check.setVisibility(View.VISIBLE);
        } else if (mSort == SORT_DATE) {
            iv_time_check.setVisibility(View.VISIBLE);
        } else if (mSort == SORT_PLAY) {
            iv_times_check.setVisibility(View.VISIBLE);
        }
        rl_selfSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageCheckGone();
                scan.setImageResource(R.mipmap.sort_light);
                self_sort_state = 1;
                iv_self_check.setVisibility(View.VISIBLE);
                saveSort(SORT_CUSTOM);
                mLocalAdapter.setDraggable(true);
                alertDialog.dismiss();
            }
        });
        rl_nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                imageCheckGone();
                iv_name_check.setVisibility(View.VISIBLE);
                saveSort(SORT_TITLE);
                mLocalAdapter.setDraggable(false);
                alertDialog.dismiss();
            }
        });
        rl_timeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageCheckGone();
                iv_time_check.setVisibility(View.VISIBLE);
                saveSort(SORT_DATE);
                mLocalAdapter.setDraggable(false);
                alertDialog.dismiss();
            }
        });
        rl_timesSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageCheckGone();
                iv_times_check.setVisibility(View.VISIBLE);
                saveSort(SORT_PLAY);
                mLocalAdapter.setDraggable(false);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Relies on the four check views having been found by selectPushKind, since they are assigned
     * nowhere else.
     */
    public void imageCheckGone() {
        iv_self_check.setVisibility(View.GONE);
        iv_name_check.setVisibility(View.GONE);
        iv_time_check.setVisibility(View.GONE);
        iv_times_check.setVisibility(View.GONE);
    }

    private RelativeLayout rl_selfSort;
    private ImageView iv_self_check;
    private RelativeLayout rl_nameSort;
    private ImageView iv_name_check;
    private RelativeLayout rl_timeSort;
    private ImageView iv_time_check;
    private RelativeLayout rl_timesSort;
    private ImageView iv_times_check;
    /**
     * 1 while custom drag mode chosen in the sort sheet is active, 0 otherwise; read by the sort
     * button and initListView.
     */
    private int self_sort_state = 0;

    /**
     * mScanThread is created once in onActivityCreated, and a Java Thread can be started only
     * once; MessageHandler checks isAlive before calling this.
     */
    private void scanMusic() {
        scanDialog();
        mScanThread.start();
    }

    private void scanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.scan_dialog,
                null);
        builder.setView(view);
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());
        // The icon spins one full turn per second until the dialog goes away.
        rotate.setRepeatCount(Animation.INFINITE);
        ImageView scan_img = view.findViewById(R.id.scan_img);
        scan_img.startAnimation(rotate);
        scanDialog = builder.create();
        scanDialog.show();
        scanDialog.findViewById(R.id.tv_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling goes through the handler, so the scan thread is interrupted
                        // on the main thread in message order; the dialog is closed at once.
                        mHandler.obtainMessage(MSG_SCAN_CANCEL)
                                .sendToTarget();
                        scanDialog.dismiss();
                    }
                });
        scanDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Hides the navigation bar with sticky immersive mode while the scan dialog is up.
                scanDialog.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }


    //添加歌曲库

    public void addMusic() {
        nothingImg.setVisibility(View.GONE);
        lvMusic.setVisibility(View.VISIBLE);
    }

    /**
     * 加载视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused if the fragment's view is created again.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.playactivity_main, container, false);
        }
        Log.e(TAG, "onCreateView: ");
        // A view made again for the same fragment keeps its one registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return mContentView;
    }


    public MusicPlayer getMusicPlayer() {
        return mMusicPlayer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so messages sent from ScanThread and LoadMusicTask are
        // handled on the main thread.
        mHandler = new MessageHandler();
        try {
            mMusicDao = MainApplication.getApp().getDatabaseHelper().getDao();
        } catch (SQLException e) {
            if (AppConfig.DEBUG)
                e.printStackTrace();
        }
        // mSort has to be set before the load task starts, because doInBackground picks its SQL
        // ordering from it.
        mSort = getSort();
        if (mSort == -1) {
            mSort = SORT_TITLE;
        }
        // The scan thread shares the handler and the same list instance shown by the adapter.
        mScanThread = new ScanThread(getActivity(), mHandler, mMusicList);
        mLoadMusicTask = new LoadMusicTask();
        mLoadMusicTask.execute();
        setMainView();
        initListView();
        setListViewClick();
        initButton();
        setSeekBar();
        ((BaseActivity) getActivity()).requestPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE}, "请求媒体数据权限", new Runnable() {
            @Override
            public void run() {
                if (scanMusic) {
                    scanMusic();
                }
                scanMusic = true;
            }
        });
        // The list is still empty here, since it is filled only in onPostExecute on this same
        // thread. This sets MODE_SINGLE on the icon, and nothing reaches the service because it is
        // not bound yet.
        changeModeUI(true);
        mServiceIntent = new Intent(getActivity(), PlayerService.class);
        // The callback object is built after binding starts; onServiceConnected arrives later on
        // the main thread, so mIPlayerCallback is set by the time it is registered.
        getActivity().bindService(mServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        addMusic();
        mIPlayerCallback = new IPlayerCallback.Stub() {
            @Override
            public void onStateChange(int state, int bufProgress, int cur) {
                // cur indexes mMusicList. The mini player, highlighted row, scroll position and
                // stored last-played id all follow the song the service reports, and an empty list
                // skips straight to the state icon.
                if (mMusicList.size() > 0) {
                    MusicVO music = mMusicList.get(cur);
                    title_mini.setText(music.title);
                    if (music.artist.equals("<unknown>"))
                        artist_mini.setText(R.string.unknown);
                    else
                        artist_mini.setText(music.artist);
                    if (mLocalAdapter != null) {
                        mLocalAdapter.setPlayPosition(cur);
                        mLocalAdapter.notifyDataSetChanged();
                        toShow(cur);
                    }
                    savePlayMusic(music.getId());
                }
                // states 1 and 4 show the pause icon, 2 and 3 the play icon
                switch (state) {
                    case PlayerService.STATE_PLAY:
                        play.setImageResource(R.mipmap.pause);
                        isPlaying = true;
                        break;
                    case PlayerService.STATE_PAUSE:
                        play.setImageResource(R.mipmap.play);
                        isPlaying = false;
                        break;
                    case PlayerService.STATE_STOP:
                        play.setImageResource(R.mipmap.play);
                        isPlaying = false;
                        break;
                    case PlayerService.STATE_RESUME:
                        play.setImageResource(R.mipmap.pause);
                        isPlaying = true;
                        break;
                }
                // Each state report, including ones not matched above, posts the current playing
                // flag as a RhythmEvent.
                EventBus.getDefault().post(new RhythmEvent(isPlaying));
            }

            @Override
            public void onSeekChange(int step, int total,
                                     String timeStr, String timeEnd) throws RemoteException {
                Log.e(TAG, "onSeekChange: max:" + total + "duration:" + step);
                // step and total are in milliseconds, matching the /1000 below. With step 30000
                // and total 120000, the bar shows 25 and the remaining time is 90 s, so "1:30".
                seekBar.setProgress(100 * step / total);
                time_position.setText(timeStr);
                int durationRev = (total - step) / 1000;
                int minute_rev = durationRev / 60;
                int second_rev = durationRev % 60;
                String minuteStr_rev = minute_rev + "";
                String secondStr_rev = second_rev + "";
                // Only seconds are padded to two digits, so 65 s left shows "1:05"; minutes are
                // never padded.
                if (secondStr_rev.length() == 1) {
                    secondStr_rev = "0" + second_rev;
                }
                if (mTvDuration != null) {
                    mTvDuration.setText(minuteStr_rev + ":"
                            + secondStr_rev);
                }
            }

            @Override
            public void onModeChange(int play_mode) throws RemoteException {
                // The service's mode is stored locally and persisted so changeModeUI can restore
                // it later.
                now_play_mode = play_mode;
                savePlayMode();
                // 3: list loop, 1: single loop, 0: random
                switch (now_play_mode) {
                    case PlayerService.MODE_LOOP:
                        mode_btn.setImageResource(R.mipmap.circulation);
                        break;
                    case PlayerService.MODE_SINGLE:
                        mode_btn.setImageResource(R.mipmap.single);
                        break;
                    case PlayerService.MODE_RANDOM:
                        mode_btn.setImageResource(R.mipmap.random);
                        break;
                }
            }
        };
    }

    /**
     * With fewer than 2 songs the mode is forced to single without persisting it, so a stored
     * random or loop mode comes back once the list grows. The icon is updated on the UI thread,
     * and when notify is true the service receives only the mode (null list, position -1).
     */
    private void changeModeUI(final boolean notify) {
        if (mMusicList.size() < 2) {
            now_play_mode = PlayerService.MODE_SINGLE;
        } else {
            getPlayMode();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (now_play_mode) {
                    case PlayerService.MODE_LOOP:
                        mode_btn.setImageResource(R.mipmap.circulation);
                        break;
                    case PlayerService.MODE_SINGLE:
                        mode_btn.setImageResource(R.mipmap.single);
                        break;
                    case PlayerService.MODE_RANDOM:
                        mode_btn.setImageResource(R.mipmap.random);
                        break;
                }
            }
        });
        if (notify && mMusicPlayer != null) {
            try {
                mMusicPlayer.dataChange(null, -1, now_play_mode);
            } catch (RemoteException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }
        }
    }

    private void setSeekBar() {
        time_position = mContentView
                .findViewById(R.id.player_seekbar_time);
        mTvDuration = mContentView.findViewById(R.id.player_seekbar_duration);
        seekBar = mContentView.findViewById(R.id.player_seekbar);
        seekBar.setPadding(0, 0, 0, 0);
        // The bar runs in percent, as onSeekChange sets it. Only user drags are forwarded to
        // changeSeek, so progress set by onSeekChange does not bounce back to the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int location,
                                          boolean fromUser) {
                if (fromUser && mMusicPlayer != null) {
                    try {
                        Log.e(TAG, "onProgressChanged: progress" + location);
                        mMusicPlayer.changeSeek(location);
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG)
                            e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    private void setMainView() {
        main_miniplayer_find = mContentView.findViewById(R.id.main_miniplayer_find);
        title_mini = mContentView
                .findViewById(R.id.main_miniplayer_song);
        artist_mini = mContentView
                .findViewById(R.id.main_miniplayer_artist);
        album_mini = mContentView
                .findViewById(R.id.main_miniplayer_album);
        play = mContentView
                .findViewById(R.id.main_miniplayer_play);
        next = mContentView
                .findViewById(R.id.main_miniplayer_next);
        miniPlayer = mContentView.findViewById(R.id.main_miniplayer_layout);
        pre = mContentView.findViewById(R.id.player_pre);
        mode_btn = mContentView.findViewById(R.id.player_mode);
        //top bar更换主题
        ThemeUtils.setupTopBg(getActivity(), miniPlayer);

        album_mini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation requests go out as plain strings on EventBus for whatever subscriber
                // switches fragments.
                EventBus.getDefault().post("rhythm_fragment");
            }
        });
        main_miniplayer_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list event is posted before the navigation string, so subscribers get the
                // songs before the search view is requested.
                EventBus.getDefault().post(new MusicListEvent(mMusicList));
                EventBus.getDefault().post("search_fragment");
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Ignored on an empty list; otherwise it scrolls to the current row, then toggles
                // playback in the service.
                if (mMusicList.size() > 0) {
                    lvMusic.smoothScrollToPosition(mLocalAdapter.getPlayPosition());
                    if (mMusicPlayer != null) {
                        try {
                            mMusicPlayer.playOrPause();
                        } catch (RemoteException e) {
                            if (AppConfig.DEBUG)
                                e.printStackTrace();
                        }
                    }
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mMusicPlayer != null) {
                    try {
                        mMusicPlayer.next();
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG)
                            e.printStackTrace();
                    }
                }
            }
        });
        mode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mode cycling (-1 passed to changeMode) is allowed only with at least two songs,
                // matching changeModeUI's forced single mode.
                if (mMusicList.size() > 1) {
                    if (mMusicPlayer != null) {
                        try {
                            mMusicPlayer.changeMode(-1);
                        } catch (RemoteException e) {
                            if (AppConfig.DEBUG)
                                e.printStackTrace();
                        }
                    }
                }
            }
        });
        pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mMusicPlayer != null) {
                    try {
                        mMusicPlayer.prev();
                    } catch (RemoteException e) {
                        if (AppConfig.DEBUG)
                            e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleanup order: leave EventBus, stop the pending load, stop the recorder, remove the
        // service callback while the binder is still held, then stop and unbind the service.
        EventBus.getDefault().unregister(this);
        // A load still running ends without touching the views it would fill.
        if (mLoadMusicTask != null) {
            mLoadMusicTask.cancel(false);
        }
        if (mRecorder != null) {
            mRecorder.stop();
        }
        if (mMusicPlayer != null) {
            try {
                mMusicPlayer.unRegisterCallback(mIPlayerCallback);
            } catch (RemoteException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }
        }
        if (getActivity() != null) {
            getActivity().stopService(mServiceIntent);
            getActivity().unbindService(mServiceConnection);
            mMusicPlayer = null;
        }
        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // asInterface wraps the binder; registering the callback is what starts the state,
            // seek and mode reports handled in onActivityCreated.
            mMusicPlayer = MusicPlayer.Stub.asInterface(service);
            try {
                mMusicPlayer.registerCallback(mIPlayerCallback);
            } catch (RemoteException e) {
                if (AppConfig.DEBUG)
                    e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
        }
    };


    /**
     * Runs 10 seconds after a drag ends. It asks any earlier SaveSortTask to stop before starting
     * a fresh one over the current list order.
     */
    private Runnable mSaveSort = new Runnable() {
        @Override
        public void run() {
            if (mSaveSortTask != null) {
                mSaveSortTask.cancel(true);
            }
            mSaveSortTask = new SaveSortTask();
            mSaveSortTask.execute();
        }
    };

    private SaveSortTask mSaveSortTask;

    private class LoadMusicTask extends AsyncTask<Void, Void, ArrayList<MusicVO>> {
        @Override
        protected ArrayList<MusicVO> doInBackground(Void... params) {
            // The column and direction mirror sortList, so the rows arrive already ordered. For
            // SORT_CUSTOM the stored "sort" column is the only ordering, because sortList then
            // keeps order.
            if (mMusicDao != null) {
                try {
                    boolean asc = true;
                    String col_name = "title";
                    if (mSort == SORT_CUSTOM) {
                        asc = true;
                        col_name = "sort";
                    } else if (mSort == SORT_TITLE) {
                        asc = true;
                        col_name = "title";
                    } else if (mSort == SORT_DATE) {
                        asc = false;
                        col_name = "addDate";
                    } else if (mSort == SORT_PLAY) {
                        asc = false;
                        col_name = "playCount";
                    }
                    QueryBuilder<MusicVO, Integer> qb = mMusicDao.queryBuilder().orderBy(col_name, asc);
                    ArrayList<MusicVO> _totalMusics = (ArrayList<MusicVO>) qb.query();

                    for (int i = 0; i < _totalMusics.size(); i++) {
                        File file = new File(_totalMusics.get(i).getUrl());
                        boolean isFileExist = file.exists();
                        // Drops songs shorter than 3000 ms (duration/1000 gives seconds
                        // elsewhere), files not ending in .mp3 or .ogg, and files missing from
                        // storage.
                        if (_totalMusics.get(i).duration < 3000
                                || (!(_totalMusics.get(i).getUrl().endsWith(
                                ".mp3") || _totalMusics.get(i).getUrl().endsWith(
                                ".ogg")) || !(isFileExist))) {
                            // Decrementing i keeps the loop on the element that shifted into the
                            // removed slot: removing b from [a, b, c] at i = 1 sets i to 0, and
                            // the next pass checks c at index 1.
                            _totalMusics.remove(i--);
                        }
                    }
                    // The list the adapter shows is replaced on the main thread, in onPostExecute.
                    return _totalMusics;
                } catch (SQLException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
            }//end music_dao
            // Returned when there is no DAO or the query fails; onPostExecute then keeps the old
            // list but still sends MSG_LOADED_MUSIC, so the scan still starts.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MusicVO> result) {
            super.onPostExecute(result);
            if (result != null) {
                // Locks the shared list object while its contents are swapped and sorted.
                synchronized (mMusicList) {
                    mMusicList.clear();
                    mMusicList.addAll(result);
                    sortList();
                }
            }
            // Now that the song count is known, the mode is settled and sent to the service if it
            // is already bound.
            changeModeUI(true);
            mLocalAdapter.notifyDataSetChanged();
            mHandler.obtainMessage(MSG_LOADED_MUSIC).sendToTarget();
        }
    }

    /**
     * Writes each song's list index as its sort value, updating only rows whose sortChanged flag
     * is true and clearing the flag afterward, so an unchanged order costs no database writes.
     */
    class SaveSortTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mMusicDao != null) {
                try {
                    for (int i = 0; i < mMusicList.size(); i++) {
                        MusicVO music = mMusicList.get(i);
                        music.setSort(i);
                        if (music.sortChanged) {
                            mMusicDao.update(music);
                            music.sortChanged = false;
                        }
                    }//end for
                } catch (SQLException e) {
                    if (AppConfig.DEBUG)
                        e.printStackTrace();
                }
            }//music_dao
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Runs on the main thread. It starts the scan after the first load, applies scan results to
     * the list, mini player and service, and forwards scan cancellation to the thread.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADED_MUSIC:
                    if (mFirstLoaded)
                        break;
                    mFirstLoaded = true;
                    // The scan is started only when the thread is not already running, and only by
                    // the second of this message and the permission callback.
                    if (mScanThread != null && !mScanThread.isAlive()) {
                        if (scanMusic) {
                            scanMusic();
                        }
                        scanMusic = true;
                    }
                    break;
                case MSG_SCANNED_MUSIC:
                    if (AppConfig.DEBUG)
                        Log.i(TAG, "MSG_SCANNED_MUSIC");
                    if (scanDialog != null) {
                        scanDialog.dismiss();
                    }
                    if (mLocalAdapter != null) {
                        // the scanned list is sorted in memory, as LoadMusicTask does
                        sortList();
                        // Finds the row of the last stored song id. Later rows win because the
                        // loop does not stop at a match, and p stays 0 when nothing matches.
                        int m_id = getPlayMusic();
                        int p = 0;
                        for (int t = 0; t < mMusicList.size(); t++) {
                            MusicVO music = mMusicList.get(t);
                            if (music != null && music.getId() > 0 && m_id == music.getId()) {
                                p = t;
                            }
                        }
                        MusicVO playMusic = mLocalAdapter.getItem(p);
                        if (playMusic != null) {
                            mLocalAdapter.setPlayPosition(p);
                            title_mini.setText(playMusic.title);
                            // Duration is shown as m:ss, for example 245000 ms gives 245 s, then 4
                            // minutes and 5 seconds, so "4:05".
                            int duration = (int) (playMusic.duration / 1000);
                            int minute = duration / 60;
                            int second = duration % 60;
                            String minuteStr = minute + "";
                            String secondStr = second + "";
                            if (secondStr.length() == 1) {
                                secondStr = "0" + second;
                            }
                            mTvDuration.setText(minuteStr + ":"
                                    + secondStr);
                            if (playMusic.artist.equals("<unknown>")) {
                                artist_mini.setText(R.string.unknown);
                            } else {
                                artist_mini.setText(playMusic.artist);
                            }
                        }
                        // Called with false because the dataChange below already carries the list,
                        // position and mode together.
                        changeModeUI(false);
                        if (mMusicPlayer != null) {
                            try {
                                mMusicPlayer.dataChange(mMusicList, p, now_play_mode);
                            } catch (RemoteException e) {
                                if (AppConfig.DEBUG)
                                    e.printStackTrace();
                            }
                        }
                        mLocalAdapter.notifyDataSetChanged();
                        toShow(p);
                    }
                    break;
                case MSG_SCAN_CANCEL:
                    if (mScanThread != null
                            && mScanThread.isAlive()) {
                        // Interrupt only sets the thread's flag or wakes a blocking call; the scan
                        // stops only where ScanThread checks for it.
                        mScanThread.interrupt();
                    }
                    break;
            }
        }
    }
}
