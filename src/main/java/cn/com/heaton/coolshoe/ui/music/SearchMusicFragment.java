/*
 * Shows a live, case-insensitive title search over a song list that arrives through EventBus.
 * onMusicList swaps in the newest list and reruns filter with the current text, and each edit of
 * the search box reruns it too. filter rebuilds two parallel lists, the matching songs and their
 * titles, and the adapter shows the titles, so a tapped row's position indexes its song. Taps and
 * the back button only post events: the chosen song, then the string "player_fragment".
 */
package cn.com.heaton.coolshoe.ui.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.event.MusicListEvent;
import cn.com.heaton.coolshoe.utils.ThemeUtils;
import cn.com.heaton.coolshoe.vo.MusicVO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Search page: filters the player's songs by title as typed; a tap plays the song on the player
 * page.
 */
public class SearchMusicFragment extends Fragment {
    private View mContentView;
    private EditText mSearchEdit;
    /**
     * Replaced whole by each MusicListEvent, and empty until the first one arrives.
     */
    private List<MusicVO> mMusicList = new ArrayList<>();
    /**
     * Kept index for index with mTitles, so row position p in the list is mResults.get(p).
     */
    private final ArrayList<MusicVO> mResults = new ArrayList<>();
    /**
     * Backing list of the adapter. It is final and is only cleared and refilled, so every adapter
     * made in onCreateView keeps pointing at it.
     */
    private final ArrayList<String> mTitles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicList(MusicListEvent event) {
        mMusicList = event.getMusicList();
        filter(mSearchEdit.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused whenever the fragment's view is made again.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.fragment_search_music, container, false);
        }
        // A view made again for the same fragment keeps its one registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ThemeUtils.setupTopBg(getActivity(), mContentView.findViewById(R.id.search_title_bg));
        mSearchEdit = mContentView.findViewById(R.id.search_edit);
        ListView listView = mContentView.findViewById(R.id.search_list);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mTitles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The song is posted before the page switch, so subscribers receive it first.
                EventBus.getDefault().post(mResults.get(position));
                EventBus.getDefault().post("player_fragment");
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        mContentView.findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back posts only the page switch, with no song.
                EventBus.getDefault().post("player_fragment");
            }
        });
        return mContentView;
    }

    private void filter(String text) {
        // Whitespace at the ends is dropped and case is ignored. An empty key matches every title,
        // since every string contains the empty string. For "  Love " the key is "love", which the
        // lowercased "Lovely Day" contains.
        String key = text.trim().toLowerCase();
        mResults.clear();
        mTitles.clear();
        for (MusicVO music : mMusicList) {
            if (music.title.toLowerCase().contains(key)) {
                mResults.add(music);
                mTitles.add(music.title);
            }
        }
        // Both lists were refilled in place, so notifying the adapter is enough for the list to
        // redraw.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered only when the fragment itself is destroyed, which matches the guarded
        // register in onCreateView.
        EventBus.getDefault().unregister(this);
    }
}
