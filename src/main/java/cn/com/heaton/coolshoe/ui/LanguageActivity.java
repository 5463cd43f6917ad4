/*
 * Lists the language names from resources as single-choice rows whose positions line up with the
 * LANGUAGES codes. It checks the saved code, or the device locale's language when none is saved.
 * On a tap it stores that row's code, has every open MainActivity found in ActivityCollector
 * switch language and reset its labels, then closes.
 */
package cn.com.heaton.coolshoe.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.heaton.coolshoe.R;
import cn.com.heaton.coolshoe.base.app.ActivityCollector;
import cn.com.heaton.coolshoe.utils.SPUtils;

import com.zallevan.library.ui.BaseActivity;

import java.util.Arrays;

/**
 * Picks the app's language, saves it ("language") and relabels the main screen.
 */
public class LanguageActivity extends BaseActivity {
    /**
     * Order must match R.array.language_names, since one row position indexes both.
     */
    private static final String[] LANGUAGES = {"zh", "en", "pt", "fr", "de", "es"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        ListView listView = findViewById(R.id.lv_language);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_names)));
        String language = SPUtils.get(this, "language", getResources().getConfiguration().locale.getLanguage());
        // indexOf gives -1 for a saved or device language that isn't in LANGUAGES.
        listView.setItemChecked(Arrays.asList(LANGUAGES).indexOf(language), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SPUtils.put(LanguageActivity.this, "language", LANGUAGES[position]);
                // Only activities listed in ActivityCollector are reached; each MainActivity is
                // relabelled in place.
                for (Activity activity : ActivityCollector.activities) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).switchLanguage(LANGUAGES[position]);
                        ((MainActivity) activity).setMainWord();
                    }
                }
                finish();
            }
        });
    }
}
