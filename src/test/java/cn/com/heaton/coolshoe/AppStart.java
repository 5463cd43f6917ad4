/*
 * Renders each main tab to a file and prints its texts, as a start-up run rather than a check: it
 * asserts nothing and fails only on an exception. For each tab it clicks the tab button and lets
 * delayed main-thread work run. It then draws the decor view into an ARGB bitmap, writes it as PNG
 * and walks the view tree for visible text.
 */
package cn.com.heaton.coolshoe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.heaton.coolshoe.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as Android does, shows each tab, writes a picture of it to
 * target/screens/<tab>.png and prints the texts on screen. README: "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws IOException {
        MainActivity activity = ShoeSim.start().get();
        // Tab ids and file names are paired by index.
        int[] tabs = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button3, R.id.radio_button4};
        String[] names = {"colour", "music", "devices", "settings"};
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Runs delayed work such as layout so the drawing shows the tab just clicked.
            ShoeSim.later();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".png"))) {
                // PNG is lossless, so the quality 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.println("== " + names[i] + " (target/screens/" + names[i] + ".png):" + texts);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view's whole subtree is skipped, and visible texts are gathered depth first
        // with empty ones left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
