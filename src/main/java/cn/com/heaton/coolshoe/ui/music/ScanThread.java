package cn.com.heaton.coolshoe.ui.music;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.vo.MusicVO;

import com.j256.ormlite.dao.Dao;
import com.zallevan.library.AppConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the media library's songs into the song table, refills the list from the table as
 * LoadMusicTask does (on the handler's thread), then sends MSG_SCANNED_MUSIC, whose handler sorts
 * the list in memory as LoadMusicTask does. An interrupt stops it without a message.
 */
public class ScanThread extends Thread {
    private Context mContext;
    private Handler mHandler;
    private final ArrayList<MusicVO> mMusicList;

    public ScanThread(Context context, Handler handler, ArrayList<MusicVO> musicList) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mMusicList = musicList;
    }

    @Override
    public void run() {
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATE_ADDED}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            Dao<MusicVO, Integer> dao = MainApplication.getApp().getDatabaseHelper().getDao();
            while (cursor.moveToNext()) {
                if (isInterrupted()) {
                    return;
                }
                String url = cursor.getString(3);
                List<MusicVO> known = dao.queryForEq("url", url);
                // A known path keeps its id, play count and sort; a new one goes to the end.
                MusicVO music = known.isEmpty() ? new MusicVO() : known.get(0);
                music.title = cursor.getString(0);
                music.artist = cursor.getString(1);
                music.album = cursor.getString(2);
                music.url = url;
                music.fileSize = cursor.getLong(4);
                music.duration = cursor.getLong(5);
                music.addDate = cursor.getLong(6) * 1000;
                if (known.isEmpty()) {
                    music.sort = (int) dao.countOf();
                    dao.create(music);
                } else {
                    dao.update(music);
                }
            }
            if (isInterrupted()) {
                return;
            }
            // Same query and filters as LoadMusicTask: the saved sort picks the column.
            int sort = mContext.getSharedPreferences("sort", Context.MODE_PRIVATE).getInt("sort", -1);
            String column = sort == PlayerFragment.SORT_CUSTOM ? "sort" : sort == PlayerFragment.SORT_DATE
                    ? "addDate" : sort == PlayerFragment.SORT_PLAY ? "playCount" : "title";
            List<MusicVO> musics = dao.queryBuilder()
                    .orderBy(column, sort == PlayerFragment.SORT_CUSTOM || column.equals("title")).query();
            ArrayList<MusicVO> kept = new ArrayList<>();
            for (MusicVO music : musics) {
                if (music.duration >= 3000 && (music.url.endsWith(".mp3") || music.url.endsWith(".ogg"))
                        && new File(music.url).exists()) {
                    kept.add(music);
                }
            }
            // the list the adapter shows is replaced on the main thread, before the message
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mMusicList) {
                        mMusicList.clear();
                        mMusicList.addAll(kept);
                    }
                }
            });
            mHandler.obtainMessage(PlayerFragment.MSG_SCANNED_MUSIC).sendToTarget();
        } catch (SQLException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
        } finally {
            cursor.close();
        }
    }
}
