/*
 * Runs the color screen for connected Bluetooth LE devices: two color pickers, six color swatches,
 * two groups of preset modes and a lighting on/off button. Each choice becomes a system broadcast
 * that other components act on. Swatch clicks and picker moves feed broadColor, broadAlpha,
 * broadColorAndAlpha and broadMode, which send ACTION_UPDATE_COLOR, ACTION_UPDATE_ALPHA,
 * ACTION_UPDATE_MODE or ACTION_UPDATE_LIGHTING intents and keep the static mMainColor and
 * closeLight in step. Swatches 1 and 2 hold full colors saved to SharedPreferences, while swatches
 * 3–6 keep a fixed RGB and vary only their alpha in memory. Views are bound in onActivityCreated
 * from the layout cached by onCreateView, and a MODE_CHANGE receiver relabels the presets to suit
 * the first connected device's type.
 */
package cn.com.heaton.coolshoe.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.heaton.coolshoe.MainApplication;
import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.ble.BleConfig;
import cn.com.heaton.coolshoe.base.ble.ShoeDevice;
import cn.com.heaton.coolshoe.base.widget.holocolorpicker.ColorPicker;
import cn.com.heaton.coolshoe.base.widget.holocolorpicker.OpacityBar;
import com.makeramen.roundedimageview.RoundedImageView;
import cn.com.heaton.coolshoe.ui.MainActivity;

import com.zallevan.library.ble.BleManager;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;

public class MainColorFragment extends Fragment implements ColorPicker.OnColorChangedListener,OnColorSelectedListener, View.OnClickListener
{
	private ImageButton imgbtn_setcolor, imgbtn_preinstall;
	private LinearLayout ll_setcolor, ll_preinstall, ll_strobe, ll_shade;
	private RadioGroup rg1, rg2;
	private RadioButton radioButton1, radioButton2, radioButton3, radioButton4, radioButton5, radioButton6, radioButton7,
			radioButton8, radioButton9, radioButton10, radioButton11, radioButton12, radioButton13, radioButton14,
			radioButton15, radioButton16, radioButton17, radioButton18, radioButton19, radioButton20;

	/**
	 * Re-entry guard for the radio listener: clearing the other group fires the listener again,
	 * and while this is true that nested call does nothing.
	 */
	private Boolean changeedGroup = false;

	private ColorPicker holopicker;
	private ColorPickerView flashpicker;
	private OpacityBar holoAlpha;
	private LinearLayout hololineralayout;
	private LinearLayout flashlineralayout;
	private ImageButton switchPaint;
	private ImageButton offLight;

	RoundedImageView roundimg1, roundimg2, roundimg3, roundimg4, roundimg5, roundimg6;

	ImageView hookimg1, hookimg2, hookimg3, hookimg4, hookimg5, hookimg6;

	/**
	 * 1 while the holo picker and its opacity bar are shown (tree icon), 0 while the flash picker
	 * is shown (ring icon); switchPaint toggles it.
	 */
	int curtype = 0;

	/**
	 * 0 means lighting is on and 1 means it is off; the offLight button toggles it, and every
	 * broadColor* helper sets it back to 0 and restores the icon.
	 */
	public static int closeLight =0;

	/**
	 * Resource id of the selected swatch, saved under "curCheckedId"; getCheckColor, updateColor
	 * and checkItem all switch on it.
	 */
	int curCheckedId = R.id.img_color1;
	int defcolor1 = Color.GREEN;
	/**
	 * Raw ARGB int for swatch 2; readSetting replaces this and defcolor1 with saved values when
	 * any exist.
	 */
	int defcolor2 = -15793936;
	int defcolor3 = Color.RED;
	int defcolor4 = Color.BLUE;
	int defcolor5 = Color.GREEN;
	int defcolor6 = Color.WHITE;

	/**
	 * Alpha bytes (0–255) applied over the fixed RGB of swatches 3–6; set by updateColor and never
	 * saved.
	 */
	int alphaColor3 = 255;
	int alphaColor4 = 255;
	int alphaColor5 = 255;
	int alphaColor6 = 255;

	/**
	 * Localised labels for the gradual and flash presets, filled in onActivityCreated.
	 */
	ArrayList<String> prentlistradual = new ArrayList<String>();
	ArrayList<String> prentlistflash = new ArrayList<String>();

	/**
	 * Loaded once and shared; the listener on animationpaint_out is replaced on each picker
	 * switch, so the latest switch decides which picker appears when it ends.
	 */
	Animation animationpaint_out;
	Animation animationpaint_in;
	Animation animationpaint_switch;
	Animation animationpaint_alphaout;
	Animation animationpaint_alphain;

	/**
	 * Last ARGB color sent; broadColor replaces only its RGB bytes and broadAlpha only its top
	 * byte.
	 */
	public static int mMainColor;

	private BleManager<ShoeDevice> mBleManager;

	/**
	 * Each branch of the radio listener checks one of these flags before broadcasting and sets it
	 * to 1 afterwards.
	 */
	int firstRun1 = 1, firstRun2 = 1;

    private ImageView mIvBg;
    private View mContentView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only once, so later calls return the same view and the fields bound in
        // onActivityCreated keep pointing at its children.
        if (mContentView == null){
            mContentView = inflater.inflate(R.layout.colorpickeractivity,container,false);
        }
        return mContentView;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The receiver is registered before the views are bound; the BLE manager is then taken
		// from the host, so the host must be MainActivity or the cast throws.
		startReciver();
		/**
		 * BleManager init
		 */
		mBleManager=((MainActivity)getActivity()).mBleManager;


		radioButton1 = mContentView.findViewById(R.id.radioButton1);
		radioButton2 = mContentView.findViewById(R.id.radioButton2);
		radioButton3 = mContentView.findViewById(R.id.radioButton3);
		radioButton4 = mContentView.findViewById(R.id.radioButton4);
		radioButton5 = mContentView.findViewById(R.id.radioButton5);
		radioButton6 = mContentView.findViewById(R.id.radioButton6);
		radioButton7 = mContentView.findViewById(R.id.radioButton7);
		radioButton8 = mContentView.findViewById(R.id.radioButton8);
		radioButton9 = mContentView.findViewById(R.id.radioButton9);
		radioButton10 = mContentView.findViewById(R.id.radioButton10);
		radioButton11 = mContentView.findViewById(R.id.radioButton11);
		radioButton12 = mContentView.findViewById(R.id.radioButton12);
		radioButton13 = mContentView.findViewById(R.id.radioButton13);
		radioButton14 = mContentView.findViewById(R.id.radioButton14);
		radioButton15 = mContentView.findViewById(R.id.radioButton15);
		radioButton16 = mContentView.findViewById(R.id.radioButton16);
		radioButton17 = mContentView.findViewById(R.id.radioButton17);
		radioButton18 = mContentView.findViewById(R.id.radioButton18);
		radioButton19 = mContentView.findViewById(R.id.radioButton19);
		radioButton20 = mContentView.findViewById(R.id.radioButton20);
		ll_shade = mContentView.findViewById(R.id.ll_shade);
		ll_strobe = mContentView.findViewById(R.id.ll_strobe);

		imgbtn_setcolor = mContentView.findViewById(R.id.imgbtn_setcolor);
		// The screen opens on the set-color tab, marked by its pressed background.
		imgbtn_setcolor.setBackgroundResource(R.mipmap.setcolor_press);
		imgbtn_preinstall = mContentView.findViewById(R.id.imgbtn_preinstall);
		imgbtn_preinstall.setBackgroundResource(R.mipmap.preinstall);
		ll_setcolor = mContentView.findViewById(R.id.ll_setcolor);
		ll_preinstall = mContentView.findViewById(R.id.ll_preinstall);

		rg1 = mContentView.findViewById(R.id.rg1);
		rg2 = mContentView.findViewById(R.id.rg2);

		// Both groups use the same listener class; its state lives in the outer changeedGroup
		// field, not in the instances.
		rg1.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
		rg2.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());

		imgbtn_setcolor.setOnClickListener(this);
		imgbtn_preinstall.setOnClickListener(this);



		holopicker = mContentView.findViewById(R.id.holocolorpicker);
		holoAlpha = mContentView.findViewById(R.id.holocolorpickeralpha);
		// Links the opacity bar to the holo picker so alpha changes reach this fragment's listener
		// callbacks.
		holopicker.addOpacityBar(holoAlpha);

		holopicker.setOnColorChangedListener(this);

		flashpicker=mContentView.findViewById(R.id.color_picker_view);
		mIvBg=mContentView.findViewById(R.id.iv_sh);
		
		flashpicker.addOnColorSelectedListener(this);
		hololineralayout = mContentView.findViewById(R.id.holocolorlayout);
		flashlineralayout = mContentView.findViewById(R.id.flashcolorlayout);
		switchPaint = mContentView.findViewById(R.id.switchPaint);
		switchPaint.setImageResource(R.mipmap.ring);

		offLight=mContentView.findViewById(R.id.offLight);
		
		switchPaint.setOnClickListener(this);
		offLight.setOnClickListener(this);

		animationpaint_out = AnimationUtils.loadAnimation(getActivity(), R.anim.paint_out);
		animationpaint_in = AnimationUtils.loadAnimation(getActivity(), R.anim.paint_in);
		animationpaint_switch=AnimationUtils.loadAnimation(getActivity(), R.anim.paintswitch);
		animationpaint_alphaout=AnimationUtils.loadAnimation(getActivity(), R.anim.alphaout);
		animationpaint_alphain=AnimationUtils.loadAnimation(getActivity(), R.anim.alphain);
		// Forces the holo picker into view at startup and sets curtype to 1 regardless of the ring
		// icon set above.
		SwitchCilorPan();
		
		prentlistradual.add(getString(R.string.redgradual));
		prentlistradual.add(getString(R.string.greengradual));
		prentlistradual.add(getString(R.string.bluegradual));
		prentlistradual.add(getString(R.string.yellowgradual));
		prentlistradual.add(getString(R.string.cyangradual));
		prentlistradual.add(getString(R.string.purplegradual));
		prentlistradual.add(getString(R.string.whitegradual));
		prentlistradual.add(getString(R.string.redgreengradual));
		prentlistradual.add(getString(R.string.redbliegradual));
		prentlistradual.add(getString(R.string.greenbluegradual));
		prentlistradual.add(getString(R.string.colorfulgradual));

		prentlistflash.add(getString(R.string.colorfulflash));
		prentlistflash.add(getString(R.string.redflash));
		prentlistflash.add(getString(R.string.greenflash));
		prentlistflash.add(getString(R.string.blueflash));
		prentlistflash.add(getString(R.string.yellowflash));
		prentlistflash.add(getString(R.string.cyanflash));
		prentlistflash.add(getString(R.string.purpleflash));
		prentlistflash.add(getString(R.string.whiteflash));

		// Order matters: readSetting restores swatches 1–2 and curCheckedId before
		// updateAllColorDefault paints the swatches and initImageView marks and broadcasts the
		// saved selection.
		readSetting();
		updateAllColorDefault();

		initImageView();

		// Runs last so the status bar padding is measured once the activity window exists.
		setupTopBg();
	}
	private ModeReceiver modeReceiver = null;
	public static final String MODE_CHANGE = "MODE_CHANGE";
	/**
	 * The receiver is registered on the activity, so onDestroy must unregister it through the same
	 * activity.
	 */
	private void startReciver(){
		// Once per fragment: onActivityCreated runs again when the fragment is attached again.
		if (modeReceiver != null) {
			return;
		}
		modeReceiver = new ModeReceiver();
		IntentFilter disIntentFilter = new IntentFilter();
		disIntentFilter.addAction(MODE_CHANGE);
		getActivity().registerReceiver(modeReceiver,disIntentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getActivity()).setMainWord();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null only if startReciver never ran, which avoids unregistering a receiver that was
		// never registered.
		if (modeReceiver != null){
			getActivity().unregisterReceiver(modeReceiver);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Relabels the presets whenever the fragment is shown again, since the connected device
		// may have changed while it was hidden.
		if (!hidden) {
			setType();
		}
	}

	private void setupTopBg() {
		// Only on API 19 and up; older versions leave the layout's own padding untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Rect frame = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The larger of the visible frame top and the status bar height is used; for example,
			// a frame top of 0 with a 72 px status bar gives 72 px of top padding.
			frame.top = Math.max(frame.top, getStatusBarHeight());
			ViewGroup root = mContentView.findViewById(R.id.ll_picker_parent);
			if (root != null) {
				root.setPadding(root.getPaddingLeft(),
						frame.top,
						root.getPaddingRight(),
						root.getPaddingBottom());
			}
		}

	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's own status bar dimension by name; a result of 0 means it was not
		// found and 0 is returned.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Hides the flash picker with the out animation and, when it ends, shows the holo picker with
	 * the in animations for both the picker and its opacity bar.
	 */
	public void SwitchCilorPan() {

		switchPaint.setImageResource(R.mipmap.tree);
		curtype = 1;
		// setAnimationListener replaces any earlier listener, so only this end action runs for the
		// next out animation.
		animationpaint_out.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				hololineralayout.setVisibility(View.VISIBLE);
				flashlineralayout.setVisibility(View.GONE);
				holopicker.startAnimation(animationpaint_in);
				holoAlpha.startAnimation(animationpaint_alphain);
			}
		});
		flashpicker.startAnimation(animationpaint_out);
	}

	/**
	 * Missing keys fall back to the current field values, so a first run keeps the initializer
	 * defaults.
	 */
	void readSetting() {
		// Only slots 1 and 2 and the selected swatch id persist, so slots 3–6 and their
		// alphas reset each time the fragment is created.
		SharedPreferences userSetting = getActivity().getSharedPreferences("ColorSetting", Context.MODE_PRIVATE);
		defcolor1 = userSetting.getInt("color1", defcolor1);
		defcolor2 = userSetting.getInt("color2", defcolor2);
		curCheckedId = userSetting.getInt("curCheckedId", curCheckedId);
	}

	void storeSetting() {
		// apply() writes in the background without reporting failure; this runs on each swatch
		// check and each change to swatch 1 or 2.
		SharedPreferences.Editor sharedata = getActivity().getSharedPreferences("ColorSetting", Context.MODE_PRIVATE).edit();
		sharedata.putInt("color1", defcolor1);
		sharedata.putInt("color2", defcolor2);
		sharedata.putInt("curCheckedId", curCheckedId);
		sharedata.apply();
	}

	/**
	 * Maps a checked button to a mode index one less than its number: rg1 holds buttons 1–12
	 * (modes 0–11) and rg2 holds buttons 13–20 (modes 12–19).
	 */
	private class MyRadioGroupOnCheckedChangedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// When clearCheck below fires this listener for the other group, the flag is already
			// true, so that call neither clears nor broadcasts.
			if (!changeedGroup) {
				changeedGroup = true;
				if (group == rg1) {
					// Keeps the two groups acting as one exclusive set, so at most one preset is
					// checked across both.
					rg2.clearCheck();
					if (checkedId == radioButton1.getId()) {
						if (firstRun2 != 0) {
							broadMode(0);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton2.getId()) {
						if (firstRun2 != 0) {
							broadMode(1);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton3.getId()) {
						if (firstRun2 != 0) {
							broadMode(2);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton4.getId()) {
						if (firstRun2 != 0) {
							broadMode(3);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton5.getId()) {
						if (firstRun2 != 0) {
							broadMode(4);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton6.getId()) {
						if (firstRun2 != 0) {
							broadMode(5);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton7.getId()) {
						if (firstRun2 != 0) {
							broadMode(6);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton8.getId()) {
						if (firstRun2 != 0) {
							broadMode(7);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton9.getId()) {
						if (firstRun2 != 0) {
							broadMode(8);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton10.getId()) {
						if (firstRun2 != 0) {
							broadMode(9);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton11.getId()) {
						if (firstRun2 != 0) {
							broadMode(10);
						}
						firstRun2 = 1;
					} else if (checkedId == radioButton12.getId()) {
						if (firstRun2 != 0) {
							broadMode(11);
						}
						firstRun2 = 1;
					}
				} else if (group == rg2) {
					rg1.clearCheck();
					// For example, checking radioButton15 clears rg1 and sends mode 14.
					if (checkedId == radioButton13.getId()) {
						if (firstRun1 != 0) {
							broadMode(12);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton14.getId()) {
						if (firstRun1 != 0) {
							broadMode(13);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton15.getId()) {
						if (firstRun1 != 0) {
							broadMode(14);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton16.getId()) {
						if (firstRun1 != 0) {
							broadMode(15);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton17.getId()) {
						if (firstRun1 != 0) {
							broadMode(16);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton18.getId()) {
						if (firstRun1 != 0) {
							broadMode(17);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton19.getId()) {
						if (firstRun1 != 0) {
							broadMode(18);
						}
						firstRun1 = 1;
					} else if (checkedId == radioButton20.getId()) {
						if (firstRun1 != 0) {
							broadMode(19);
						}
						firstRun1 = 1;
					}
				}
				// Reset only after both the clearCheck and the broadcast, so the next real user
				// choice is handled.
				changeedGroup = false;
			}
		}
	}
	
	public static int checkedTab;	//当前选中: 0 设置颜色, 1 预装

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Turning off sends lighting 0 and turning on sends 1; the icon follows the new state.
		case R.id.offLight:
			if(closeLight==0)
			{
				closeLight=1;
				offLight.setImageResource(R.mipmap.close_lighting);
				broadLighting(0);
			}
			else
			{
				closeLight=0;
				offLight.setImageResource(R.mipmap.open_lighting);
				broadLighting(1);
			}
			break;

		case R.id.switchPaint:
			// The button spins on every press, while the pickers swap through the shared out and
			// in animations.
			switchPaint.startAnimation(animationpaint_switch);
			// From the flash picker: animate it out, then show the holo picker and its opacity
			// bar.
			if(curtype==0)
			{
				switchPaint.setImageResource(R.mipmap.tree);
				curtype=1;
				animationpaint_out.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						hololineralayout.setVisibility(View.VISIBLE);
						flashlineralayout.setVisibility(View.GONE);
						holopicker.startAnimation(animationpaint_in);
						holoAlpha.startAnimation(animationpaint_alphain);
					}
				});
				flashpicker.startAnimation(animationpaint_out);
			}
			else
			{
				// From the holo picker: animate it and its opacity bar out, then show the flash
				// picker.
				curtype=0;
				switchPaint.setImageResource(R.mipmap.ring);
				animationpaint_out.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						hololineralayout.setVisibility(View.GONE);
						flashlineralayout.setVisibility(View.VISIBLE);


						flashpicker.startAnimation(animationpaint_in);
					}
				});
				holopicker.startAnimation(animationpaint_out);
				holoAlpha.startAnimation(animationpaint_alphaout);
			}
			break;

		// 选中色块并广播其颜色和透明度
		case R.id.img_color1:
		case R.id.img_color2:
		case R.id.img_color3:
		case R.id.img_color4:
		case R.id.img_color5:
		case R.id.img_color6:
			// Selects the swatch and saves it, then sends its color with alpha and moves the
			// opacity bar to that alpha.
			checkItem(v.getId());
			int color=getCheckColor(curCheckedId);
			broadColorAndAlpha(color);
			changeAlpha(color);
			break;

		case R.id.imgbtn_setcolor:
			checkedTab = 0;
			// With lighting on, each known device is first forced to the color held in the
			// app-wide device status, before the selected swatch is broadcast below.
			if (closeLight == 0 && mBleManager != null) {
				for (ShoeDevice d : mBleManager.getDevices()) {
					if (d != null) {
						d.changeColorForce(MainApplication.getApp().getDeviceStatus().color);
					}
				}
			}
			ll_setcolor.setVisibility(View.VISIBLE);
			ll_preinstall.setVisibility(View.GONE);
			imgbtn_setcolor.setBackground(getResources().getDrawable(R.mipmap.setcolor_press));
			imgbtn_preinstall.setBackground(getResources().getDrawable(R.mipmap.preinstall));

			// Sends the raw stored value of the selected swatch (defcolor1–6) rather than the
			// alpha-adjusted value from getCheckColor; nothing is sent while lighting is off.
			if (closeLight == 0) {
				if (curCheckedId == R.id.img_color1) {
					broadColorAndAlpha(defcolor1);
				} else if (curCheckedId == R.id.img_color2) {
					broadColorAndAlpha(defcolor2);
				} else if (curCheckedId == R.id.img_color3) {
					broadColorAndAlpha(defcolor3);
				} else if (curCheckedId == R.id.img_color4) {
					broadColorAndAlpha(defcolor4);
				} else if (curCheckedId == R.id.img_color5) {
					broadColorAndAlpha(defcolor5);
				} else if (curCheckedId == R.id.img_color6) {
					broadColorAndAlpha(defcolor6);
				}
			}
			break;
		case R.id.imgbtn_preinstall:
			checkedTab = 1;
			ll_setcolor.setVisibility(View.GONE);
			// Labels are refreshed for the current device type before the preset panel is shown.
			setType();
			ll_preinstall.setVisibility(View.VISIBLE);
			imgbtn_setcolor.setBackground(getResources().getDrawable(R.mipmap.setcolor));
			imgbtn_preinstall.setBackground(getResources().getDrawable(R.mipmap.preinstall_press));
			// Resends the mode of whichever button is checked, using the same button-to-mode
			// mapping as the radio listener; if none is checked, no mode is sent.
			if(radioButton1.isChecked()){
				broadMode(0);
			}
			if(radioButton2.isChecked()){
				broadMode(1);
			}
			if(radioButton3.isChecked()){
				broadMode(2);
			}
			if(radioButton4.isChecked()){
				broadMode(3);
			}
			if(radioButton5.isChecked()){
				broadMode(4);
			}
			if(radioButton6.isChecked()){
				broadMode(5);
			}
			if(radioButton7.isChecked()){
				broadMode(6);
			}
			if(radioButton8.isChecked()){
				broadMode(7);
			}
			if(radioButton9.isChecked()){
				broadMode(8);
			}
			if(radioButton10.isChecked()){
				broadMode(9);
			}
			if(radioButton11.isChecked()){
				broadMode(10);
			}
			if(radioButton12.isChecked()){
				broadMode(11);
			}
			if(radioButton13.isChecked()){
				broadMode(12);
			}
			if(radioButton14.isChecked()){
				broadMode(13);
			}
			if(radioButton15.isChecked()){
				broadMode(14);
			}
			if(radioButton16.isChecked()){
				broadMode(15);
			}
			if(radioButton17.isChecked()){
				broadMode(16);
			}
			if(radioButton18.isChecked()){
				broadMode(17);
			}
			if(radioButton19.isChecked()){
				broadMode(18);
			}
			if(radioButton20.isChecked()){
				broadMode(19);
			}
			break;

		}

	}

	private void setType(){
		// Only the first connected device's type is checked; with no connected device, or a type
		// other than box or shoe, the labels stay as they are.
		if((mBleManager.getConnectedDevices().size()>0)&&(mBleManager.getConnectedDevices().get(0).getShoeType() == BleConfig.TYPE_BOX)){
			radioButton11.setVisibility(View.GONE);
			// Box devices hide radioButton11 and use the label set whose resource names end in 1.
			setTypeUI(getString(R.string.redgradual1),getString(R.string.greengradual1),getString(R.string.bluegradual1),getString(R.string.yellowgradual1),getString(R.string.cyangradual1),getString(R.string.purplegradual1)
					,getString(R.string.whitegradual1),getString(R.string.redgreengradual1),getString(R.string.redbliegradual1),getString(R.string.greenbluegradual1),getString(R.string.whiteflash1)
					,getString(R.string.colorfulgradual1),getString(R.string.colorfulflash1),getString(R.string.redflash1),getString(R.string.greenflash1),getString(R.string.blueflash1)
					,getString(R.string.yellowflash1),getString(R.string.cyanflash1),getString(R.string.purpleflash1));

		}else if ((mBleManager.getConnectedDevices().size()>0)&&(mBleManager.getConnectedDevices().get(0).getShoeType() == BleConfig.TYPE_SHOE)){
			// Shoe devices show radioButton11 again and use the default labels.
			radioButton11.setVisibility(View.VISIBLE);
			setTypeUI(getString(R.string.redgradual),getString(R.string.greengradual),getString(R.string.bluegradual),getString(R.string.yellowgradual),getString(R.string.cyangradual),getString(R.string.purplegradual)
					,getString(R.string.whitegradual),getString(R.string.redgreengradual),getString(R.string.redbliegradual),getString(R.string.greenbluegradual),getString(R.string.colorfulgradual)
					,getString(R.string.colorfulflash),getString(R.string.redflash),getString(R.string.greenflash),getString(R.string.blueflash),getString(R.string.yellowflash)
					,getString(R.string.cyanflash),getString(R.string.purpleflash),getString(R.string.whiteflash));

		}
	}

	/**
	 * 设置设备为鞋还是箱盒时对应的灯效展示
	 */
	private void setTypeUI(String radioButton1Text,String radioButton2Text,String radioButton3Text,String radioButton4Text,String radioButton5Text,String radioButton6Text,
						   String radioButton7Text,String radioButton8Text,String radioButton9Text,String radioButton10Text,String radioButton11Text,String radioButton12Text,
						   String radioButton13Text,String radioButton14Text,String radioButton15Text,String radioButton16Text,String radioButton17Text,String radioButton18Text,
						   String radioButton19Text){
		// Parameters map in order to buttons 1–11 and then 13–20, so the twelfth parameter labels
		// radioButton13 and radioButton12's text is not set here.
		radioButton1.setText(radioButton1Text);
		radioButton2.setText(radioButton2Text);
		radioButton3.setText(radioButton3Text);
		radioButton4.setText(radioButton4Text);
		radioButton5.setText(radioButton5Text);
		radioButton6.setText(radioButton6Text);
		radioButton7.setText(radioButton7Text);
		radioButton8.setText(radioButton8Text);
		radioButton9.setText(radioButton9Text);
		radioButton10.setText(radioButton10Text);
		radioButton11.setText(radioButton11Text);
		radioButton13.setText(radioButton12Text);
		radioButton14.setText(radioButton13Text);
		radioButton15.setText(radioButton14Text);
		radioButton16.setText(radioButton15Text);
		radioButton17.setText(radioButton16Text);
		radioButton18.setText(radioButton17Text);
		radioButton19.setText(radioButton18Text);
		radioButton20.setText(radioButton19Text);
	}

	void changeAlpha(int color) {
		// Takes the top byte as alpha; for 0x80FF0000 that is 0x80 = 128.
		int alpha = (color >> 24) & 0xff;
		holoAlpha.setOpacity(alpha, true);
	}

	void uncheckedAll() {
		hookimg1.setVisibility(View.GONE);
		hookimg2.setVisibility(View.GONE);
		hookimg3.setVisibility(View.GONE);
		hookimg4.setVisibility(View.GONE);
		hookimg5.setVisibility(View.GONE);
		hookimg6.setVisibility(View.GONE);
	}
	/**
	 * Used when a picker moves, since swatches 3–6 do not take picker RGB, so their check marks
	 * are cleared.
	 */
	void unchecked3456() {
		hookimg3.setVisibility(View.GONE);
		hookimg4.setVisibility(View.GONE);
		hookimg5.setVisibility(View.GONE);
		hookimg6.setVisibility(View.GONE);
	}

	/**
	 * Hides every check mark, then shows the one for id; an unknown id returns early, leaving all
	 * marks hidden and neither curCheckedId nor the saved setting changed.
	 */
	void checkItem(int id) {
		uncheckedAll();
		switch (id) {
		case R.id.img_color1:
			hookimg1.setVisibility(View.VISIBLE);
			break;
		case R.id.img_color2:
			hookimg2.setVisibility(View.VISIBLE);
			break;
		case R.id.img_color3:
			hookimg3.setVisibility(View.VISIBLE);
			break;
		case R.id.img_color4:
			hookimg4.setVisibility(View.VISIBLE);
			break;
		case R.id.img_color5:
			hookimg5.setVisibility(View.VISIBLE);
			break;
		case R.id.img_color6:
			hookimg6.setVisibility(View.VISIBLE);
			break;
		default:
			return;
		}
		curCheckedId = id;
		storeSetting();
	}

	/**
	 * Swatches 1 and 2 return their stored ARGB as is; swatches 3–6 combine the default RGB with
	 * their saved alpha byte.
	 */
	int getCheckColor(int id) {
		int defcolor = 0;
		switch (id) {
		case R.id.img_color1:
			defcolor = defcolor1;
			break;
		case R.id.img_color2:
			defcolor = defcolor2;
			break;
		case R.id.img_color3:
			// For example, RED 0xFFFF0000 with alphaColor3 = 0x80 gives 0x80FF0000.
			defcolor = (defcolor3 & 0xffffff) | ((alphaColor3 & 0xff) << 24);
			break;
		case R.id.img_color4:
			defcolor = (defcolor4 & 0xffffff) | ((alphaColor4 & 0xff) << 24);
			break;
		case R.id.img_color5:
			defcolor = (defcolor5 & 0xffffff) | ((alphaColor5 & 0xff) << 24);
			break;
		case R.id.img_color6:
			defcolor = (defcolor6 & 0xffffff) | ((alphaColor6 & 0xff) << 24);
			break;
		default:
			// An id outside the six swatches yields opaque white.
			defcolor = 0xffffffff;
		}
		return defcolor;
	}

	void updateAllColorDefault() {
		// Swatches 3–6 are painted with their full default colors here, so their alphas appear
		// only after updateColor runs; the swatch views are found through the activity and must
		// already be in its hierarchy.
		RoundedImageView imageView = getActivity().findViewById(R.id.img_color1);
		imageView.setImageDrawable(new ColorDrawable(defcolor1));
		imageView = getActivity().findViewById(R.id.img_color2);
		imageView.setImageDrawable(new ColorDrawable(defcolor2));
		imageView = getActivity().findViewById(R.id.img_color3);
		imageView.setImageDrawable(new ColorDrawable(defcolor3));
		imageView = getActivity().findViewById(R.id.img_color4);
		imageView.setImageDrawable(new ColorDrawable(defcolor4));
		imageView = getActivity().findViewById(R.id.img_color5);
		imageView.setImageDrawable(new ColorDrawable(defcolor5));
		imageView = getActivity().findViewById(R.id.img_color6);
		imageView.setImageDrawable(new ColorDrawable(defcolor6));
	}

	/**
	 * Swatches 1 and 2 take the whole color and save it; swatches 3–6 keep their own RGB and take
	 * only the alpha, which is not saved; any other id changes nothing.
	 */
	void updateColor(int id, int color) {
		ColorDrawable drawable = new ColorDrawable();
		RoundedImageView imageView = null;
		switch (id) {
		case R.id.img_color1:
			drawable.setColor(color);
			defcolor1 = color;
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			storeSetting();
			break;

		case R.id.img_color2:
			drawable.setColor(color);
			defcolor2 = color;
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			storeSetting();
			break;
		case R.id.img_color3:
			// For example, color 0x40123456 on swatch 3 stores alpha 0x40 and paints 0x40FF0000
			// when defcolor3 is RED.
			alphaColor3 = (color >> 24) & 0xff;
			drawable.setColor((color & 0xff000000) | (0xffffff & defcolor3));
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			break;
		case R.id.img_color4:
			alphaColor4 = (color >> 24) & 0xff;
			drawable.setColor((color & 0xff000000) | (0xffffff & defcolor4));
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			break;
		case R.id.img_color5:
			alphaColor5 = (color >> 24) & 0xff;
			drawable.setColor((color & 0xff000000) | (0xffffff & defcolor5));
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			break;
		case R.id.img_color6:
			alphaColor6 = (color >> 24) & 0xff;
			drawable.setColor((color & 0xff000000) | (0xffffff & defcolor6));
			imageView = getActivity().findViewById(id);
			imageView.setImageDrawable(drawable);
			break;
		}
	}

	void initImageView() {
		// Must run after readSetting, because checkItem and getCheckColor below use the restored
		// curCheckedId.
		final int[] imageids = { R.id.img_color1, R.id.img_color2, R.id.img_color3, R.id.img_color4, R.id.img_color5, R.id.img_color6 };
		roundimg1 = getActivity().findViewById(imageids[0]);
		roundimg2 = getActivity().findViewById(imageids[1]);
		roundimg3 = getActivity().findViewById(imageids[2]);
		roundimg4 = getActivity().findViewById(imageids[3]);
		roundimg5 = getActivity().findViewById(imageids[4]);
		roundimg6= getActivity().findViewById(imageids[5]);

		hookimg1 = getActivity().findViewById(R.id.ic_hook1);
		hookimg2 = getActivity().findViewById(R.id.ic_hook2);
		hookimg3 = getActivity().findViewById(R.id.ic_hook3);
		hookimg4 = getActivity().findViewById(R.id.ic_hook4);
		hookimg5 = getActivity().findViewById(R.id.ic_hook5);
		hookimg6 = getActivity().findViewById(R.id.ic_hook6);

		// Shows the saved selection's check mark; this also saves the setting again.
		checkItem(curCheckedId);
		roundimg1.setOnClickListener(this);
		roundimg2.setOnClickListener(this);
		roundimg3.setOnClickListener(this);
		roundimg4.setOnClickListener(this);
		roundimg5.setOnClickListener(this);
		roundimg6.setOnClickListener(this);

		// Sends the selected swatch's color once at startup, so devices match the screen before
		// any user action.
		int color = getCheckColor(curCheckedId);
		broadColorAndAlpha(color);
		changeAlpha(color);
	}
	
	@Override
	public void onColorSelected(int color) {
		unchecked3456();
		mMainColor = color;
		broadColorAndAlpha(color);
		if (curCheckedId == R.id.img_color1 || curCheckedId == R.id.img_color2) {
			updateColor(curCheckedId, mMainColor);
		}
		changeAlpha(color);
	}


	/**
	 * Sends the full color int, but mMainColor keeps its own alpha and takes only the new RGB;
	 * also turns lighting back on.
	 */
	void broadColor(int color) {
		if (closeLight == 1) {
			closeLight = 0;
			offLight.setImageResource(R.mipmap.open_lighting);
		}
		// For example, mMainColor 0x80112233 with color 0xFF00FF00 becomes 0x8000FF00.
		mMainColor &= 0xff000000;
		mMainColor |= 0xffffff & color;
		Intent localIntent = new Intent();
		localIntent.setAction("ACTION_UPDATE_COLOR");
		localIntent.putExtra("ACTION_UPDATE_COLOR", color);
		getActivity().sendBroadcast(localIntent);
	}

	/**
	 * Reduces the argument to its alpha byte, puts that byte into mMainColor and sends it as
	 * 0–255.
	 */
	void broadAlpha(int color) {
		if (closeLight == 1) {
			closeLight = 0;
			offLight.setImageResource(R.mipmap.open_lighting);
		}
		color = (color >> 24) & 0xff;
		mMainColor &= 0x00ffffff;
		mMainColor |= 0xff000000 & (color << 24);
		Intent localIntent = new Intent();
		localIntent.setAction("ACTION_UPDATE_ALPHA");
		localIntent.putExtra("ACTION_UPDATE_ALPHA", color);
		getActivity().sendBroadcast(localIntent);
		// The background image fades with the alpha; for example, 128 gives about 0.502.
		mIvBg.setAlpha(color/255f);
	}
	
	/**
	 * Sends one ACTION_UPDATE_COLOR intent carrying both the color and its alpha byte, and
	 * replaces mMainColor outright.
	 */
	void broadColorAndAlpha(int color) {
		if (closeLight == 1) {
			closeLight = 0;
			offLight.setImageResource(R.mipmap.open_lighting);
		}
		mMainColor=color;
		int alpha=(color>> 24) & 0xff;
		Intent localIntent1 = new Intent();
		localIntent1.setAction("ACTION_UPDATE_COLOR");
		localIntent1.putExtra("ACTION_UPDATE_COLOR", color);
		// The alpha extra uses the ACTION_UPDATE_ALPHA key but travels with the color action, so
		// receivers of this intent get both values at once.
		localIntent1.putExtra("ACTION_UPDATE_ALPHA", alpha);
		getActivity().sendBroadcast(localIntent1);
		mIvBg.setAlpha(alpha/255f);

	}
	
	/**
	 * Sends 0 for off and 1 for on; unlike the color helpers it leaves closeLight and the icon to
	 * the caller.
	 */
	void broadLighting(int lighting)
	{
		Intent localIntent1 = new Intent();
		localIntent1.setAction("ACTION_UPDATE_LIGHTING");
		localIntent1.putExtra("ACTION_UPDATE_LIGHTING", lighting);
		getActivity().sendBroadcast(localIntent1);
	}

	/**
	 * 发送模式给所有的广播接受者
	 * @param mode  模式编号
	 */
	void broadMode(int mode) {
		// Does not touch closeLight, so choosing a preset while lighting is off leaves the off
		// icon in place.
		Intent localIntent1 = new Intent();
		localIntent1.setAction("ACTION_UPDATE_MODE");
		localIntent1.putExtra("ACTION_UPDATE_MODE", mode);
		getActivity().sendBroadcast(localIntent1);
	}

	@Override
	public void onColorChanged(int color) {
		unchecked3456();
		broadColor(color);
		if (curCheckedId == R.id.img_color1 || curCheckedId == R.id.img_color2) {
			updateColor(curCheckedId, mMainColor);
		}
	}

	@Override
	public void onAlphaChanged(int color) {
		broadAlpha(color);
		updateColor(curCheckedId, mMainColor);
	}

	/**
	 * Handles MODE_CHANGE broadcasts by relabelling the presets for the current device type.
	 */
	public class ModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MODE_CHANGE)){
				setType();
			}
		}
	}
}
