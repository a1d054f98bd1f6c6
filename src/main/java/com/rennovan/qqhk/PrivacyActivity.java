package com.rennovan.qqhk;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 隐私政策：显示字符串资源中的政策全文。
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("隐私政策");
        setContentView(textPage(this, getString(R.string.privacy_policy, getString(R.string.app_name))));
    }

    /** A scrolling page of plain text, shared with UserAgreementActivity. */
    static ScrollView textPage(AppCompatActivity activity, String text) {
        TextView tv = new TextView(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextSize(15);
        tv.setText(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(tv);
        return scroll;
    }
}
