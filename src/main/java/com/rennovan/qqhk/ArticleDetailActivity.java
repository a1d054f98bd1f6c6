/*
 * Shows one article: onCreate reads the article id and an optional title from the intent and shows
 * that title at once, then loadArticle fetches the article on a background thread and, on the UI
 * thread, fills the title, a channel-and-date line and the body, or toasts the server's message or
 * a network error.
 */
package com.rennovan.qqhk;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 文章详情：按 article_id 从服务器加载文章，显示标题、频道与日期、正文。
 */
public class ArticleDetailActivity extends AppCompatActivity {

    private TextView tvTitle, tvMeta, tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        // An intent without article_id gives 0, and that id is still requested.
        int articleId = getIntent().getIntExtra("article_id", 0);
        String title = getIntent().getStringExtra("article_title");
        tvTitle = findViewById(R.id.tv_title);
        tvMeta = findViewById(R.id.tv_meta);
        tvContent = findViewById(R.id.tv_content);
        setTitle("文章详情");
        if (title != null) tvTitle.setText(title);

        loadArticle(articleId);
    }

    /**
     * Sends an empty token, and touches views only through runOnUiThread because the request runs
     * off the main thread.
     */
    private void loadArticle(int articleId) {
        new Thread(() -> {
            try {
                JSONObject json = QqhkApplication.requestJson("GET",
                        "https://app-service.example/api/articles/" + articleId, "", null);
                JSONObject data = json.optJSONObject("data");
                // optInt defaults to 0, so a reply with no code but with data counts as success.
                if (json.optInt("code") != 0 || data == null) {
                    String message = json.optString("message", "文章加载失败");
                    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
                    return;
                }
                String channel = data.optString("channel_name", "");
                String date = data.optString("created_at", "");
                if (date.isEmpty()) date = data.optString("published_at", "");
                // Keeps only the first ten characters, the day part of a timestamp shaped like
                // yyyy-MM-ddTHH:mm:ss.
                if (date.length() >= 10) date = date.substring(0, 10);
                String meta = (channel.isEmpty() ? "推荐" : channel) + "  " + date;
                runOnUiThread(() -> {
                    tvTitle.setText(data.optString("title", ""));
                    tvMeta.setText(meta);
                    tvContent.setText(data.optString("content", ""));
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
