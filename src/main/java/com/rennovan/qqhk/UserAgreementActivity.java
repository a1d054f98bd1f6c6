package com.rennovan.qqhk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 用户协议：显示字符串资源中的协议全文。
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("用户协议");
        setContentView(PrivacyActivity.textPage(this, getString(R.string.user_agreement, getString(R.string.app_name))));
    }
}
