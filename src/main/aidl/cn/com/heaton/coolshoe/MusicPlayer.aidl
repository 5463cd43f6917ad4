package cn.com.heaton.coolshoe;

import cn.com.heaton.coolshoe.vo.MusicVO;
import cn.com.heaton.coolshoe.IPlayerCallback;

interface MusicPlayer {
    void hold();
    void unHold();
    void playItem(in MusicVO music);
    void dataChange(in List<MusicVO> list, int position, int mode);
    void playOrPause();
    void next();
    void prev();
    void changeMode(int mode);
    void changeSeek(int percent);
    void registerCallback(IPlayerCallback callback);
    void unRegisterCallback(IPlayerCallback callback);
}
