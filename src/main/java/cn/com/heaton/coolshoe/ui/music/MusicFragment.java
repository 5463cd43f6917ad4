/*
 * Hosts a three-page ViewPager holding a player, a search and a rhythm page, and turns to a page
 * when a tag string is posted on the default EventBus. onAttach stores the host as MainActivity,
 * and onCreateView inflates the layout once and registers for events. initView then builds fresh
 * page instances each time a view is made. The pages are kept in static fields, so other fragments
 * can reach them through getFragmentByTag or getPlayer once a view exists.
 */
package cn.com.heaton.coolshoe.ui.music;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.heaton.coolshoe.MusicPlayer;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.adapter.FragmentAdapter;
import cn.com.heaton.coolshoe.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicFragment extends Fragment{
    private static final String TAG = "MusicFragment";
    private View mContentView;
    private FragmentAdapter mAdapter;
    private ViewPager mMusicViewPager;
    protected MainActivity mActivity;
    private static PlayerFragment mPlayerFragment;
    private static Fragment mSearchFragment;
    private static Fragment mRhythmFragment;

    /**
     * Runs on the main thread, and the indices follow the order in which initView adds the pages.
     * An unknown tag leaves the current page unchanged, and passing false skips the scroll
     * animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void selectFragment(String tag){
        switch (tag){
            case "player_fragment":
                mMusicViewPager.setCurrentItem(0,false);
                break;
            case "search_fragment":
                mMusicViewPager.setCurrentItem(1,false);
                break;
            case "rhythm_fragment":
                mMusicViewPager.setCurrentItem(2,false);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not MainActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mContentView == null){
            mContentView = inflater.inflate(R.layout.fragment_music, container, false);
        }
        // A view made again for the same fragment keeps its one registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView();
        return mContentView;
    }

    private void initView() {
        mMusicViewPager = mContentView.findViewById(R.id.musicViewPager);
        // The pages are managed by the activity's fragment manager, and each call replaces the
        // static page fields with new instances.
        mAdapter = new FragmentAdapter(mActivity.getSupportFragmentManager());
        mPlayerFragment = new PlayerFragment();
        mSearchFragment = new SearchMusicFragment();
        mRhythmFragment = new RhythmFragment();
        mAdapter.addFragment(mPlayerFragment,"player");
        mAdapter.addFragment(mSearchFragment,"search");
        mAdapter.addFragment(mRhythmFragment,"rhythm");
        mMusicViewPager.setAdapter(mAdapter);
        // A limit of 3 keeps all three pages alive, so none is torn down when it scrolls off
        // screen.
        mMusicViewPager.setOffscreenPageLimit(3);
        mMusicViewPager.setCurrentItem(0,false);
    }

    /**
     * Any tag other than the three returns the player page, and every result is null until
     * initView has run.
     */
    public static Fragment getFragmentByTag(String tag){
        Fragment fragment = mPlayerFragment;
        switch (tag){
            case "player_fragment":
                fragment = mPlayerFragment;
                break;
            case "search_fragment":
                fragment = mSearchFragment;
                break;
            case "rhythm_fragment":
                fragment = mRhythmFragment;
                break;
        }
        return fragment;
    }

    public MusicPlayer getPlayer() {
        return mPlayerFragment.getMusicPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
