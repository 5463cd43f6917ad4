/*
 * Opens music.db through OrmLite and builds the MusicVO table when the file is new. On a version
 * change it drops the table and builds it again empty. One DAO for the table is made on first use
 * and handed out after that.
 */
package cn.com.heaton.coolshoe.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.heaton.coolshoe.vo.MusicVO;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zallevan.library.AppConfig;

import java.sql.SQLException;

/**
 * The music library's database: one table of songs.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "music.db";
    /**
     * Raising this runs onUpgrade, which deletes every stored song.
     */
    private static final int DATABASE_VERSION = 1;
    private Dao<MusicVO, Integer> mMusicDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, MusicVO.class);
        } catch (SQLException e) {
            // A failure is swallowed and printed only when AppConfig.DEBUG is set.
            if (AppConfig.DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // true ignores errors such as a missing table; rows are dropped, not migrated.
            TableUtils.dropTable(connectionSource, MusicVO.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            if (AppConfig.DEBUG) e.printStackTrace();
        }
    }

    /**
     * The no-argument getDao caches the base helper's getDao(Class) result, so each caller shares
     * one DAO.
     */
    public Dao<MusicVO, Integer> getDao() throws SQLException {
        if (mMusicDao == null) {
            mMusicDao = getDao(MusicVO.class);
        }
        return mMusicDao;
    }
}
