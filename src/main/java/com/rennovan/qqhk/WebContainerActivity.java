package com.rennovan.qqhk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 网页容器：在 WebView 中打开 url，可刷新或改用浏览器打开。url 为空时显示错误提示。
 */
public class WebContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_container);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title != null && !title.isEmpty()) setTitle(title);

        WebView webView = findViewById(R.id.webview_container);
        TextView tvError = findViewById(R.id.tv_error_msg);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        boolean noUrl = url == null || url.isEmpty();
        if (noUrl) {
            tvError.setText("链接地址为空，无法打开");
            tvError.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            webView.loadUrl(url);
        }

        findViewById(R.id.btn_reload).setOnClickListener(v -> {
            if (!noUrl) webView.reload();
        });
        findViewById(R.id.btn_open_browser).setOnClickListener(v -> {
            if (noUrl) {
                Toast.makeText(this, "链接地址为空", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
    }
}
