/*
 * Checks that the colour tab of MainActivity turns its controls into packets for a connected shoe:
 * the holo wheel, the opacity bar, the flash picker, the swatches, the light switch and the preset
 * mode radios. It also checks the type-2 preset labels, the count of mode receivers, and swatches
 * kept across a restart. connect saves and connects one simulated shoe and clears its packet list
 * after the first sync. expect then waits for one packet and clears the list again, so each step
 * sees only what it caused. Touch input goes through drag, which sends down, move and up events to
 * a view and then lets the main looper run.
 */
package cn.com.heaton.coolshoe.ui.home;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.ShoeSim;
import cn.com.heaton.coolshoe.base.widget.holocolorpicker.ColorPicker;
import cn.com.heaton.coolshoe.base.widget.holocolorpicker.OpacityBar;
import cn.com.heaton.coolshoe.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainColorFragmentTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private ActivityController<MainActivity> mController;
    private List<byte[]> mPackets;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Starts the app with a saved shoe of that type, connected and synced. */
    private MainActivity connect(int type) {
        ShoeSim.save(0, ADDRESS, "Shoe", type);
        mPackets = ShoeSim.shoe(ADDRESS, "Shoe");
        mController = ShoeSim.start();
        ShoeSim.advertise(ADDRESS, type);
        ShoeSim.answer(ADDRESS);
        MainActivity activity = mController.get();
        // ready once the queued colour has been replayed to it
        assertTrue(ShoeSim.await(() -> !mPackets.isEmpty()
                && ShoeSim.isSynced(activity.mBleManager.getConnectedDevices().get(0))));
        // Clearing after the sync leaves only the packets that the test's own actions cause.
        mPackets.clear();
        return activity;
    }

    /** Waits for the shoe to receive that packet. */
    private void expect(byte[] packet) {
        // Matches the Arrays.toString text anywhere in the joined dump, so the packet counts as
        // received if any entry holds it; the failure message lists every packet.
        assertTrue("no packet " + Arrays.toString(packet) + " in " + dump(),
                ShoeSim.await(() -> dump().contains(Arrays.toString(packet))));
        mPackets.clear();
    }

    private String dump() {
        StringBuilder sb = new StringBuilder();
        // Joins the Arrays.toString text of every packet in order, reading the list under its own
        // lock.
        synchronized (mPackets) {
            for (byte[] p : mPackets) sb.append(Arrays.toString(p));
        }
        return sb.toString();
    }

    private static byte[] colorPacket(int argb) {
        // Lays the colour out low byte first: blue, green, red, then alpha. The >>> keeps the
        // alpha byte within 0 to 255 for negative ints. Color.RED, 0xFFFF0000, gives 0, 0, 255,
        // 255 after the header 5, 3, 0, 4.
        return ShoeSim.packet(5, 3, 0, 4, argb & 255, (argb >> 8) & 255, (argb >> 16) & 255, (argb >>> 24));
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events share down time 0 and meta state 0; the move jumps straight to the end
        // point, and the up event repeats it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
        ShoeSim.idle();
    }

    /** Moves the holo wheel's pointer from the top (where it starts) to the right: red. */
    private static ColorPicker moveWheel(MainActivity activity) {
        ColorPicker wheel = activity.findViewById(R.id.holocolorpicker);
        // c is the centre of the wheel and r is that radius less 26 density-scaled pixels. With a
        // 600-pixel wheel at density 2, c is 300 and r is 248, so the drag runs from (300, 52) to
        // (548, 300).
        float c = wheel.getWidth() / 2f;
        float r = c - 26 * activity.getResources().getDisplayMetrics().density;
        drag(wheel, c, c - r, c + r, c);
        return wheel;
    }

    /** Drags the opacity bar to its middle. */
    private static OpacityBar halfOpacity(MainActivity activity) {
        OpacityBar bar = activity.findViewById(R.id.holocolorpickeralpha);
        // The drag covers 10 pixels along the bar's width at half its height and ends at the
        // middle.
        float y = bar.getHeight() / 2f;
        drag(bar, bar.getWidth() / 2f - 10, y, bar.getWidth() / 2f, y);
        return bar;
    }

    private static void frames() {
        // Moves the main looper two seconds forward in fake time, running everything posted for
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void wheelOpacityAndFlashPickerSendTheirColour() {
        MainActivity activity = connect(1);
        // The looper runs before the first drag, because the drag's coordinates come from the
        // wheel's measured width.
        frames();

        ColorPicker wheel = moveWheel(activity);
        assertEquals(Color.RED, wheel.getColor());
        expect(colorPacket(Color.RED));

        OpacityBar bar = halfOpacity(activity);
        // Half the bar gives an opacity between 100 and 160, and the colour sent keeps the wheel's
        // red with that opacity as its alpha.
        assertTrue(bar.getOpacity() > 100 && bar.getOpacity() < 160);
        expect(colorPacket(bar.getOpacity() << 24 | 0xFF0000));

        // switchPaint swaps the holo layout for the flash picker; frames lets the switch finish
        // before the new picker's width is read.
        activity.findViewById(R.id.switchPaint).performClick();
        frames();
        assertEquals(View.GONE, activity.findViewById(R.id.holocolorlayout).getVisibility());
        View flash = activity.findViewById(R.id.color_picker_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashcolorlayout).getVisibility());
        // straight below the centre, at the rim: hue 90, full saturation
        float c = flash.getWidth() / 2f;
        // 2 * c is the bottom edge straight below the centre; down, move and up all land on that
        // one point.
        drag(flash, c, 2 * c, c, 2 * c);
        expect(colorPacket(Color.HSVToColor(new float[]{90, 1, 1})));
    }

    @Test
    public void swatchThreeTakesTheBarsAlphaAndStaysChosen() {
        MainActivity activity = connect(1);
        frames();
        // Swatch 3 starts as opaque red.
        activity.findViewById(R.id.img_color3).performClick();
        expect(colorPacket(Color.RED));

        // Moving the bar while swatch 3 is chosen sends red with the bar's alpha, and hook 3 marks
        // swatch 3 as the chosen one.
        int alpha = halfOpacity(activity).getOpacity();
        expect(colorPacket(alpha << 24 | 0xFF0000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_hook3).getVisibility());

        // Going to swatch 4 sends blue. Coming back to swatch 3 sends it again with the alpha it
        // was given, so each swatch keeps its own alpha.
        activity.findViewById(R.id.img_color4).performClick();
        expect(colorPacket(Color.BLUE));
        activity.findViewById(R.id.img_color3).performClick();
        expect(colorPacket(alpha << 24 | 0xFF0000));
    }

    @Test
    public void offLightSendsLightingOffThenOn() {
        MainActivity activity = connect(1);
        View off = activity.findViewById(R.id.offLight);
        // The first click sends value 0 with command 1 and sets the static
        // MainColorFragment.closeLight to 1; the second click sends 1.
        off.performClick();
        expect(ShoeSim.packet(5, 1, 0, 1, 0));
        assertEquals(1, MainColorFragment.closeLight);
        off.performClick();
        expect(ShoeSim.packet(5, 1, 0, 1, 1));
    }

    @Test
    public void presetRadiosSendTheirModes() {
        MainActivity activity = connect(1);
        activity.findViewById(R.id.imgbtn_preinstall).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_preinstall).getVisibility());
        // radioButton5 sends mode 4 and radioButton20 sends mode 19, each as two bytes, low byte
        // first. Choosing the second unchecks the first.
        activity.findViewById(R.id.radioButton5).performClick();
        expect(ShoeSim.packet(5, 2, 0, 2, 4, 0));
        activity.findViewById(R.id.radioButton20).performClick();
        expect(ShoeSim.packet(5, 2, 0, 2, 19, 0));
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButton5)).isChecked());
    }

    @Test
    public void typeTwoShoeRelabelsPresetsAndHidesRadioEleven() {
        // A type-2 shoe relabels the presets: radios 1 and 20 show the redgradual1 and
        // purpleflash1 strings, and radio 11 is hidden.
        MainActivity activity = connect(2);
        activity.findViewById(R.id.imgbtn_preinstall).performClick();
        assertEquals(activity.getString(R.string.redgradual1),
                ((RadioButton) activity.findViewById(R.id.radioButton1)).getText().toString());
        assertEquals(activity.getString(R.string.purpleflash1),
                ((RadioButton) activity.findViewById(R.id.radioButton20)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.radioButton11).getVisibility());
    }

    /** The colour tab attached again (as a back stack does) listens for MODE_CHANGE once. */
    @Test
    public void attachedAgainKeepsOneModeReceiver() {
        // No shoe is staged here; only the fragment in id_content matters.
        mController = ShoeSim.start();
        FragmentManager fragments = mController.get().getSupportFragmentManager();
        Fragment colour = fragments.findFragmentById(R.id.id_content);
        // commitNow runs each transaction at once, so the detach and attach are both done before
        // the receivers are counted; registering again on attach would make the count 2.
        fragments.beginTransaction().detach(colour).commitNow();
        fragments.beginTransaction().attach(colour).commitNow();
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof MainColorFragment.ModeReceiver) receivers++;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void chosenSwatchAndSlotsOneTwoSurviveARestart() {
        // The first session has no shoe, so the choices are only stored: the wheel goes to red,
        // swatch 2 is chosen and the bar is halved. The static mMainColor then holds swatch 2's
        // red with reduced alpha.
        mController = ShoeSim.start();
        frames();
        moveWheel(mController.get());
        mController.get().findViewById(R.id.img_color2).performClick();
        halfOpacity(mController.get());
        int slot2 = MainColorFragment.mMainColor;
        assertTrue(slot2 >>> 24 < 160);
        mController.pause().stop().destroy();

        // connect starts a new activity with a shoe. Swatch 2 is still marked, swatch 1 is
        // expected to send red, and swatch 2 to send the stored colour again.
        MainActivity activity = connect(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_hook2).getVisibility());
        activity.findViewById(R.id.img_color1).performClick();
        expect(colorPacket(Color.RED));
        activity.findViewById(R.id.img_color2).performClick();
        expect(colorPacket(slot2));
    }
}
