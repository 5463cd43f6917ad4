/*
 * Turns sound into levels from two sources and broadcasts them: microphone PCM from a
 * SoundRecordHelper, and wave data from the shared media player. Recorder callbacks copy samples
 * into pcmbuffer and post a message, and the main-thread handler then draws them, runs a
 * 128-sample integer FFT and sends ACTION_UPDATE_LEVEL_REC. A RhythmEvent resets the level history
 * and, while music plays, hooks the player's data capture, which sends ACTION_UPDATE_LEVEL. The
 * recorder exists only after the permission request runs its callback, and the label text doubles
 * as the recording on/off state.
 */
package cn.com.heaton.coolshoe.ui.music;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.event.RhythmEvent;
import cn.com.heaton.coolshoe.player.AudioFx.BaseVisualizerView;
import cn.com.heaton.coolshoe.player.MediaPlayer;
import cn.com.heaton.coolshoe.player.recoder.SoundRecordHelper;
import cn.com.heaton.coolshoe.utils.PlayerHelper;
import cn.com.heaton.coolshoe.utils.ThemeUtils;

import com.zallevan.library.AppConfig;
import com.zallevan.library.ui.BaseActivity;

import csh.tiro.cc.fft.int16FFT;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RhythmFragment extends Fragment{

    private static final String TAG = "RhythmFragment";
    private View mContentView;
    private TextView tv_title;
    private LinearLayout ll_imgbtn_back;
    private LinearLayout ll_title_bg;
    private FrameLayout fl_luyin;
    private ImageButton imgbtn_reco;
    private BaseVisualizerView RecvisualzerDrawerWave;
    private PlayerFragment sPlayerFragment;
    private TextView tv_reco;
    private Visualizer mVisualizer;
    /**
     * The decaying peak and rising floor used by computeLevel. Both are zeroed when the playback
     * state changes or a recording starts, so the scale restarts from the next sample.
     */
    private float mMaxLevel;
    private float mMinLevel;

    /**
     * Handles RhythmEvent on the main thread, and only a playing state installs the capture
     * listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void playStateChaned(RhythmEvent event){
        boolean isPlaying = event.isPlaying();
        Log.e(TAG, "playStateChaned: "+isPlaying );
        mMaxLevel = 0;
        mMinLevel = 0f;
        if (isPlaying){
            setupRhythmData();
        }
    }
    /**
     * While true, recorder callbacks are dropped so pcmbuffer is not rewritten while a message is
     * pending or being handled. Set by the recorder's thread, cleared on the main thread.
     */
    private volatile boolean procssing = false;

    /**
     * Holds the latest microphone block, which the handler reads. It is reused across callbacks
     * and reallocated only when the block length changes.
     */
    short[] pcmbuffer = null;
    short maxvalue = 0;
    public SoundRecordHelper mRecorder = null;
    public static final int MSG_MUSIC_WAVE = 773;
    /**
     * Created when the fragment is constructed, so messages are handled on that thread's looper,
     * where drawing and broadcasting take place.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MUSIC_WAVE:
                    procssing = true;
                    maxvalue = 0;
                    // Takes the peak of positive samples only, so an all-negative block leaves
                    // maxvalue at 0.
                    for(int wi = 0 ; wi < pcmbuffer.length ; wi++){
                        if(pcmbuffer[wi] > maxvalue ) maxvalue = pcmbuffer[wi];
                    }
                    // The FFT runs on a copy of the first 128 samples, and only when the block
                    // holds more than 128.
                    if(pcmbuffer.length > 128) {
                        short [] buffer = new short[128];
                        short [] fftbuffer = new short[128];
                        System.arraycopy(pcmbuffer,0,buffer,0,128);
                        //do fft
                        int16FFT.WindowCalc(buffer,'\0');
                        int16FFT.Bit_Reverse(buffer);
                        int16FFT.Int_FFT(buffer,fftbuffer);
                    }
                    short level = computeLevel(maxvalue, Short.MAX_VALUE);
                    // The whole block is drawn, not just the 128 samples that were copied.
                    RecvisualzerDrawerWave.updateVisualizer(pcmbuffer);
                    Intent intent = new Intent();
                    intent.setAction("ACTION_UPDATE_LEVEL_REC");
                    intent.putExtra("ACTION_UPDATE_LEVEL_REC", level);
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                    // Clearing the flag lets the next recorder callback fill pcmbuffer again.
                    procssing = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The ViewPager calls this with true when the page is shown, so the permission is asked for
     * each time the rhythm page comes into view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            requestPermission();
        }
    }

    /**
     * The runnable handed to BaseActivity builds the recorder only if none exists, so later runs
     * keep the one recorder and its callback.
     */
    private void requestPermission() {
        ((BaseActivity)getActivity()).requestPermission(
                new String[]{Manifest.permission.RECORD_AUDIO},
                "请求录音权限",
                new Runnable() {
                    @Override
                    public void run() {
                        if(mRecorder == null) {
                            mRecorder = new SoundRecordHelper();
                            mRecorder.setDatareportCallBack(new SoundRecordHelper.SoundRecoderHelperCallbackData() {
                                @Override
                                public void reportdata(short[] buffer) {
                                    // A block that arrives while busy is dropped, so the handler
                                    // never reads a buffer that is being overwritten. The flag is
                                    // set before posting, which keeps at most one message pending.
                                    if(procssing) return ;
                                    if (null == pcmbuffer || pcmbuffer.length != buffer.length) {
                                        pcmbuffer = new short[buffer.length];
                                    }
                                    System.arraycopy(buffer, 0, pcmbuffer, 0, buffer.length);
                                    procssing = true;
                                    mHandler.sendEmptyMessage(MSG_MUSIC_WAVE);
                                }
                            });
                        }
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.fragment_rhythm, container, false);
        }
        // A view made again for the same fragment keeps its one registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initView();
        // initData must run after MusicFragment has built its pages, since it reads the player
        // page from a static field.
        initData();
        setupViews();
        initLinsenter();
        return mContentView;
    }

    private void initLinsenter() {
        ll_imgbtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the capturing label is shown, the back button stops the recorder and
                // resets the button and wave view before leaving.
                if(tv_reco.getText().equals("正在捕捉你周围的旋律…")){
                    mRecorder.stop();
                    imgbtn_reco.setBackgroundResource(R.mipmap.reco_music);
                    RecvisualzerDrawerWave.setVisibility(View.GONE);
                    tv_reco.setText("捕捉外界的旋律");
                }
                // MusicFragment.selectFragment receives this tag and turns to page 0.
                EventBus.getDefault().post("player_fragment");
            }
        });
    }

    private void initData() {
        sPlayerFragment = (PlayerFragment)MusicFragment.getFragmentByTag("player_fragment");
    }


    private void initView() {
        ll_title_bg = mContentView.findViewById(R.id.ll_title_bg);
        ll_imgbtn_back = mContentView.findViewById(R.id.ll_imgbtn_back);
        tv_title = mContentView.findViewById(R.id.tv_title);
        tv_reco = mContentView.findViewById(R. id.tv_reco);
        ThemeUtils.setupTopBg(getActivity(),ll_title_bg);
        tv_title.setText(R.string.main_manage_date);
    }
    private void setupRhythmData() {
        // Each capture block longer than 128 samples yields a level, but the level is broadcast
        // only while the player page reports that it is playing.
        PlayerHelper.getMyMedia().setDataCaptureListener(new MediaPlayer.OnDataCaptureListener() {
            @Override
            public void onWaveDataCapture(short[] buffer, int sample_rate) {
                if(buffer.length > 128) {
                    short [] arraybuffer = new short[128];
                    short [] fftbuffer = new short[128];
                    System.arraycopy(buffer,0,arraybuffer,0,128);
                    maxvalue = 0;
                    // Takes the peak over the first 64 of the 128 copied samples.
                    for(int index = 0 ; index < 64 ; index++){
                        if(arraybuffer[index] > maxvalue) maxvalue = arraybuffer[index];
                    }

                    //do fft
                    int16FFT.WindowCalc(arraybuffer,'\0');
                    int16FFT.Bit_Reverse(arraybuffer);
                    int16FFT.Int_FFT(arraybuffer,fftbuffer);
                    if(sPlayerFragment.isPlaying){
                        short level = computeLevel(maxvalue, Short.MAX_VALUE);
                        sendlevelBoard(level);
                    }
                }
            }
        });


    }
    void sendlevelBoard(short level){
        Intent intent = new Intent();
        intent.setAction("ACTION_UPDATE_LEVEL");
        intent.putExtra("ACTION_UPDATE_LEVEL", level);
        // getActivity is null once the fragment is detached, and capture callbacks can still
        // arrive after that.
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    public void setupViews(){
        fl_luyin = mContentView.findViewById(R.id.fl_luyin);
        imgbtn_reco = mContentView.findViewById(R.id.imgbtn_reco);
        RecvisualzerDrawerWave = mContentView.findViewById(R.id.RecvisualzerDrawerWave);
        fl_luyin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a recorder, a tap only asks for permission, and recording starts on a
                // later tap.
                if(mRecorder == null){
                    requestPermission();
                }else{
                    startRecoder();
                }
            }
        });
        Paint paint = new Paint();
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(125, 255, 64));
        RecvisualzerDrawerWave.setPaint(paint);
    }

    /**
     * 开始录音
     */
    private void startRecoder() {
        // Playback is toggled off before the microphone is used. playOrPause is a remote call that
        // can throw RemoteException.
        if(sPlayerFragment.isPlaying && sPlayerFragment.getMusicPlayer() != null){
            try {
                sPlayerFragment.getMusicPlayer().playOrPause();
            } catch (RemoteException e) {
                if(AppConfig.DEBUG)e.printStackTrace();
            }
        }
        // The idle label means start, and any other text, normally the capturing label, means
        // stop.
        if(tv_reco.getText().equals("捕捉外界的旋律")){
            mMaxLevel = 0;
            mMinLevel = 0f;
            mRecorder.start();
            imgbtn_reco.setBackgroundResource(R.mipmap.reco_musicing);
            RecvisualzerDrawerWave.setVisibility(View.VISIBLE);
            tv_reco.setText("正在捕捉你周围的旋律…");
        }else{
            mRecorder.stop();
            imgbtn_reco.setBackgroundResource(R.mipmap.reco_music);
            RecvisualzerDrawerWave.setVisibility(View.GONE);
            tv_reco.setText("捕捉外界的旋律");
        }
    }

    /**
     * Maps a peak v to a display level against maxamp. Each call shrinks the stored max by 10% and
     * grows the stored min by 8%, and either one is replaced when v passes it. The max is then
     * raised to at least 20% of maxamp, and the min is lowered to at most 85%.
     */
    private short computeLevel(short v, short maxamp){
        if(mMaxLevel > 0) mMaxLevel -= mMaxLevel * 0.1f;
        if(mMinLevel > 0) mMinLevel += mMinLevel * 0.08f;
        if(mMaxLevel == 0 || mMaxLevel <= v ) mMaxLevel = v;
        if(mMinLevel == 0 || mMinLevel > v) mMinLevel = v;
        if (mMaxLevel < maxamp * 0.2f) mMaxLevel = maxamp * 0.2f;
        if (mMinLevel > maxamp * 0.85f) mMinLevel = maxamp * 0.85f;

        // The result is 10% of v, plus v's place between min and max spread over maxamp minus that
        // 10%, scaled to 255 and never below 2. For example, after max and min of 16384, v 8192
        // with maxamp 32767 gives max 14745.6 and min 8192. So displayvol is 819.2, and 819.2 /
        // 32767 * 255 truncates to 6.
        float minlvl = v * 0.1f;
        float displayvol = minlvl;
        if (mMaxLevel != 0) {
            displayvol += (v - mMinLevel) / (mMaxLevel - mMinLevel) * (maxamp - minlvl);
        } else {
            displayvol = v / maxamp;
        }
        v = (short) (displayvol / maxamp * 255);
        if (v < 2)
            v = 2;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration made in onCreateView.
        EventBus.getDefault().unregister(this);
        // A capture still running gives the microphone back.
        if (mRecorder != null && tv_reco.getText().equals("正在捕捉你周围的旋律…")) {
            mRecorder.stop();
        }
    }
}
