/*
 * Carries a list of songs as one event; the list is kept as passed, not copied.
 */
package cn.com.heaton.coolshoe.base.event;

import cn.com.heaton.coolshoe.vo.MusicVO;

import java.util.List;

public class MusicListEvent {
    private List<MusicVO> mMusicList;

    public MusicListEvent(List<MusicVO> musicList) {
        mMusicList = musicList;
    }

    public List<MusicVO> getMusicList() {
        return mMusicList;
    }
}
