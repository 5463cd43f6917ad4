package cn.com.heaton.coolshoe;

interface IPlayerCallback {
    void onStateChange(int state, int bufProgress, int cur);
    void onSeekChange(int step, int total, String timeStr, String timeEnd);
    void onModeChange(int mode);
}
