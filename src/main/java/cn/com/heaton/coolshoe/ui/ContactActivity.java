/*
 * Shows one text page in the shared activity_page layout, with the contact heading as its title
 * and the contact text as its body.
 */
package cn.com.heaton.coolshoe.ui;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.heaton.coolshoe.R;

import com.zallevan.library.ui.BaseActivity;

public class ContactActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.setting_contact);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.contact_text);
    }
}
