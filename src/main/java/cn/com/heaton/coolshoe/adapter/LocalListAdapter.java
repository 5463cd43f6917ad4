/*
 * Binds a list of MusicVO songs to list rows. The row at playPosition is highlighted, and each row
 * can open a pop-down with detail, ringtone and delete buttons. Whether each pop-down is open is
 * kept in popCheckStatus, a Boolean list that getView and notifyDataSetChanged keep the same
 * length as mData. As a DraggableListener it swaps songs while a row is dragged and hides the
 * dragged row. It tells OnDragListener when a drag ends or a song is deleted, so the owner can
 * take up the new list.
 */
package cn.com.heaton.coolshoe.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.widget.DraggableListView;
import cn.com.heaton.coolshoe.vo.MusicVO;

import com.zallevan.library.AppConfig;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocalListAdapter extends BaseAdapter implements
        DraggableListView.DraggableListener {
    /**
     * Used to inflate rows, read strings, build the detail dialog and reach the content resolver.
     */
    private Context context;
    /**
     * The caller's list itself, not a copy, so swaps and deletes here change it too.
     */
    private ArrayList<MusicVO> mData;
    /**
     * -1 means no row is playing; swaps and deletes adjust it so it keeps pointing at the same
     * song.
     */
    private int playPosition = -1;
    /**
     * Shows the sort handle on every row and decides what getDraggableViewId returns.
     */
    private boolean mDraggable;
    /**
     * Index of the row being dragged, moved along with each swap so the hidden row follows the
     * drag.
     */
    private int mDragPosition;
    private boolean mDragging = false;
    /**
     * One entry per song, true where that row's pop-down is open; when its size stops matching
     * mData it is rebuilt all false, so every pop-down closes.
     */
    private List<Boolean> popCheckStatus;
    private OnDragListener mOnDragListener;

    public LocalListAdapter(Context context,
                            ArrayList<MusicVO> mData) {
        this.context = context;
        this.mData = mData;
        if (null != this.mData) {
            popCheckStatus = new ArrayList<Boolean>();
            for (int i = 0; i < this.mData.size(); i++) {
                popCheckStatus.add(false);
            }
        }
    }


    @Override
    public int getCount() {
        // Requires a non-null mData, unlike getItem.
        return mData.size();
    }

    @Override
    public MusicVO getItem(int i) {
        // An index out of range gives null instead of an exception.
        if (this.mData != null && i >= 0 && i < mData.size()) {
            return mData.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so a song's id changes after a swap or delete.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are inflated only when no recycled view is offered; the holder is stored as the
        // view's tag so later bindings skip the view lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.local_music_listview_item, null);
            viewHolder.title = convertView.findViewById(R.id.localmusic_listitem_song_text);
            viewHolder.draggableView = convertView.findViewById(R.id.localmusic_sort_action);
            viewHolder.artist = convertView.findViewById(R.id.localmusic_listitem_artist_text);
            viewHolder.popCheck = convertView.findViewById(R.id.localmusic_listitem_action);
            viewHolder.popdown = convertView.findViewById(R.id.local_popdown);
            viewHolder.detail = convertView.findViewById(R.id.local_popdown_detail);
            viewHolder.ringtone = convertView.findViewById(R.id.local_popdown_ringtone);
            viewHolder.delete = convertView.findViewById(R.id.local_popdown_del);
            viewHolder.indicator = convertView.findViewById(R.id.localmusic_listitem_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder.draggableView != null) {
            // INVISIBLE rather than GONE keeps the handle's space, so the row text does not shift
            // when sorting is switched.
            viewHolder.draggableView.setVisibility(mDraggable ? View.VISIBLE : View.INVISIBLE);
        }
        // Hide the row that is currently being dragged
        if (mDragging && mDragPosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        // The playing row shows the indicator and a highlight colour; every other row resets both,
        // since a recycled view may have been the playing row before.
        if (position == playPosition) {
            viewHolder.indicator.setVisibility(View.VISIBLE);
            viewHolder.title.setTextColor(Color.parseColor("#75c166"));
            viewHolder.artist.setTextColor(Color.parseColor("#75c166"));
        } else {
            viewHolder.indicator.setVisibility(View.GONE);
            viewHolder.title.setTextColor(Color.parseColor("#c5a5a5"));
            viewHolder.artist.setTextColor(Color.parseColor("#715959"));
        }

        MusicVO music = getItem(position);
        viewHolder.title.setText(music.title);
        // The media store's "<unknown>" artist is shown as the localized unknown string; artist
        // must not be null here.
        if (music.artist.equals("<unknown>"))
            viewHolder.artist.setText("- " + context.getResources().getString(R.string.unknown));
        else
            viewHolder.artist.setText("- " + music.artist);

        viewHolder.popdown.setVisibility(View.GONE);

        // Resyncs if mData changed size without notifyDataSetChanged, so get(position) below stays
        // in range.
        if (popCheckStatus.size() != mData.size()) {
            popCheckStatus = new ArrayList<>();
            for (int i = 0; i < mData.size(); i++) {
                popCheckStatus.add(false);
            }
        }

        if (popCheckStatus.get(position) != null && popCheckStatus.get(position)) {
            viewHolder.popdown.setVisibility(View.VISIBLE);
        } else {
            viewHolder.popdown.setVisibility(View.GONE);
        }
        // The position goes into each control's tag, not into the listeners, because recycled
        // views are rebound to other rows and the listeners read the tag when they fire.
        viewHolder.popCheck.setTag(position);
        viewHolder.detail.setTag(position);
        viewHolder.ringtone.setTag(position);
        viewHolder.delete.setTag(position);
        // The listener from an earlier binding is still attached here, but the tag already holds
        // the new position, so if it fires it writes this row's own stored value back.
        viewHolder.popCheck
                .setChecked(popCheckStatus.get(position) != null && popCheckStatus
                        .get(position));
        final ViewHolder holder = viewHolder;
        viewHolder.popCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (Integer) buttonView.getTag();
                popCheckStatus.set(position, isChecked);
                if (isChecked) {
                    holder.popdown.setVisibility(View.VISIBLE);
                } else {
                    holder.popdown.setVisibility(View.GONE);
                }
            }
        });

        viewHolder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                MusicVO music = getItem(position);
                String title = music.title;
                String artist = music.artist;
                String album = music.album;
                // Bytes to megabytes cut to three characters, e.g. 5242880 bytes gives 5.0 and
                // then "5.0".
                String size = (music.fileSize / 1024f / 1024f) + "";
                size = size.substring(0, 3);
                String duration = (music.duration / 1000f / 60f) + "";
                // Milliseconds to minutes, at most four characters, e.g. 245000 ms gives 4.0833333
                // and then "4.08".
                duration = duration.substring(0, Math.min(4, duration.length()));
                String unit = context.getString(R.string.songdurationUnit);
                String path = music.url;
                new AlertDialog.Builder(context).setTitle(title).setMessage(artist + "\n" + album + "\n"
                        + size + " MB\n" + duration + unit + "\n" + path).show();
            }
        });
        viewHolder.ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                MusicVO music = getItem(position);
                setMyRingtone(new File(music.url));
            }
        });
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                // The song leaves the list before the database delete, so a failed delete still
                // removes the row from the screen.
                MusicVO music = mData.remove(position);
                // a deleted playing last row hands the play position to the row before it
                if (position < playPosition || playPosition == mData.size()) playPosition--;
                try {
                    MainApplication.getApp().getDatabaseHelper().getDao().delete(music);
                } catch (SQLException e) {
                    // A failed database delete is only printed, and only when DEBUG is on.
                    if (AppConfig.DEBUG) e.printStackTrace();
                }
                // The list is now shorter, so this rebuilds popCheckStatus and closes every
                // pop-down.
                notifyDataSetChanged();
                // The player gets the shorter list as after a drag.
                if (mOnDragListener != null) mOnDragListener.onDragEnd();
            }
        });
        return convertView;
    }

    @Override
    public void onDragStart(int position) {
        mDragPosition = position;
        mDragging = true;
        notifyDataSetChanged();
    }

    @Override
    public void onDragDrop() {
        // Shows the dragged row again, then tells the owner the new order is final.
        mDragging = false;
        notifyDataSetChanged();
        if (mOnDragListener != null) {
            mOnDragListener.onDragEnd();
        }
    }

    @Override
    public void onDragChanged(int fromPosition, int toPosition) {
        // Swaps the two songs, e.g. from 2 to 3 with playPosition 3 moves playPosition to 2.
        MusicVO srcItem = mData.get(fromPosition);
        MusicVO dstItem = mData.get(toPosition);
        mData.set(fromPosition, dstItem);
        mData.set(toPosition, srcItem);
        mDragPosition = toPosition;
        // Keep the play marker on the same song after the swap
        if (fromPosition == playPosition) {
            playPosition = toPosition;
        } else if (toPosition == playPosition) {
            playPosition = fromPosition;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getDraggableViewId() {
        // -1 when sorting is off, so no view starts a drag.
        if (mDraggable) {
            return R.id.localmusic_sort_action;
        }
        return -1;
    }

    /**
     * Cached child views of one row, stored in the row's tag.
     */
    private class ViewHolder {
        TextView title;
        ImageView draggableView;
        TextView artist;
        CheckBox popCheck;
        LinearLayout popdown;
        Button detail;
        Button ringtone;
        Button delete;
        ImageView indicator;

    }

    /**
     * Called after a drop and after a delete, the points where the list has changed for good.
     */
    public interface OnDragListener {
        public void onDragEnd();
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.mOnDragListener = onDragListener;
    }

    public void setDraggable(boolean enable) {
        // Skips the redraw when the value is unchanged.
        if (mDraggable == enable) {
            return;
        }
        mDraggable = enable;
        notifyDataSetChanged();
    }

    public void setPlayPosition(int position) {
        // Does not redraw; the caller must call notifyDataSetChanged for the highlight to move.
        playPosition = position;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    private void setMyRingtone(File file) {
        // Inserts a new media store row for the file, marked as ringtone only with a fixed
        // audio/mp3 type, then makes that row's uri the default phone ringtone.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
                .getAbsolutePath());
        Uri newUri = context.getContentResolver().insert(uri,
                values);
        RingtoneManager.setActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE, newUri);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the open flags before the list view asks for rows, so getView never reads past
        // the end of popCheckStatus.
        if (mData.size() != popCheckStatus.size()) {
            popCheckStatus = new ArrayList<>();
            for (int i = 0; i < mData.size(); i++) {
                popCheckStatus.add(i, false);
            }
        }
        super.notifyDataSetChanged();
    }
}
