/*
 * Song record that ORMLite maps to the song table, made Parcelable so it can pass between
 * components. The parcel constructor and writeToParcel move the same ten stored fields in the same
 * order. sortChanged is neither stored nor parcelled, so a song read back from either source
 * arrives with it false.
 */
package cn.com.heaton.coolshoe.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song of the library, stored in the song table and handed to the player service.
 */
@DatabaseTable(tableName = "song")
public class MusicVO implements Parcelable {
    /**
     * Assigned by the database when the row is created.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String artist;
    @DatabaseField
    public String album;
    /**
     * The file path is unique in the table, so two rows cannot point at one file.
     */
    @DatabaseField(unique = true)
    public String url;
    @DatabaseField
    public long fileSize;
    @DatabaseField
    public long duration;
    @DatabaseField
    public long addDate;
    @DatabaseField
    public int playCount;
    @DatabaseField
    public int sort;
    /**
     * Set by setSort when the value differs; not stored.
     */
    public boolean sortChanged;

    /**
     * No-argument constructor that ORMLite uses to build rows.
     */
    public MusicVO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    protected MusicVO(Parcel in) {
        id = in.readInt();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        url = in.readString();
        fileSize = in.readLong();
        duration = in.readLong();
        addDate = in.readLong();
        playCount = in.readInt();
        sort = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The flag is raised only on a real change and is never lowered here; setting 3 over 3 leaves
     * it as it was.
     */
    public void setSort(int sort) {
        if (this.sort != sort) {
            this.sort = sort;
            sortChanged = true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(url);
        dest.writeLong(fileSize);
        dest.writeLong(duration);
        dest.writeLong(addDate);
        dest.writeInt(playCount);
        dest.writeInt(sort);
    }

    /**
     * Used by Android to rebuild songs from a parcel and to size arrays of them.
     */
    public static final Creator<MusicVO> CREATOR = new Creator<MusicVO>() {
        @Override
        public MusicVO createFromParcel(Parcel in) {
            return new MusicVO(in);
        }

        @Override
        public MusicVO[] newArray(int size) {
            return new MusicVO[size];
        }
    };
}
