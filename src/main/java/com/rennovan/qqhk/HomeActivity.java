/*
 * Home screen fragment that fills two lists from the backend, articles and app entries.
 * onCreateView inflates the layout, keeps both containers and starts one background thread per
 * list; each thread fetches JSON, builds a list of objects and posts it to the UI thread. There
 * the display method replaces the container's children with one inflated card per entry. Tapping
 * an article opens ArticleDetailActivity with its id and title, and tapping an app opens
 * WebContainerActivity with its url and name. Network or parse errors are only printed and leave
 * the list as it was.
 */
package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HomeActivity extends Fragment {

    private View rootView;
    private LinearLayout articlesLayout;
    private LinearLayout appsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        articlesLayout = rootView.findViewById(R.id.articles_layout);
        appsLayout = rootView.findViewById(R.id.apps_layout);

        // Both loads start on every view creation and run at the same time; since they fill
        // separate containers, the order in which they finish does not matter.
        loadArticles();
        loadApps();

        return rootView;
    }

    private void loadArticles() {
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                // The address goes through QqhkApplication.apiUrl before opening, and this request
                // sends no Authorization header, unlike loadApps.
                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://app-service.example/api/articles?page=1&pageSize=10"));
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Any status other than 200 leaves the list unchanged with no message.
                if (conn.getResponseCode() == 200) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    org.json.JSONObject result = new org.json.JSONObject(sb.toString());
                    // Expects an object with code and data.list; only code 0 is shown, and a
                    // missing data or list throws, which the catch below swallows, so nothing is
                    // displayed.
                    if (result.optInt("code") == 0) {
                        org.json.JSONArray articles = result.optJSONObject("data").optJSONArray("list");
                        java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
                        for (int i = 0; i < articles.length(); i++) list.add(articles.getJSONObject(i));
                        // Views may only be changed on the UI thread, so the parsed list is handed
                        // over through runOnUiThread.
                        requireActivity().runOnUiThread(() -> displayArticles(list));
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Also on a failed read or parse: disconnecting closes the reader's stream too.
            finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    private void displayArticles(java.util.List<org.json.JSONObject> articles) {
        // Returns when the view has not been created yet.
        if (articlesLayout == null) return;
        articlesLayout.removeAllViews();
        for (org.json.JSONObject article : articles) {
            try {
                String title = article.optString("title", "");
                String summary = article.optString("summary", "");
                String channel = article.optString("channel_name", "");
                String date = article.optString("created_at", "");
                // Falls back to published_at when created_at is empty, then keeps the first 10
                // characters, the yyyy-MM-dd part of a longer timestamp.
                if (date.isEmpty()) date = article.optString("published_at", "");
                if (date.length() >= 10) date = date.substring(0, 10);
                // A missing id becomes 0, and that value is passed to the detail screen unchanged.
                int articleId = article.optInt("id", 0);

                // attachToRoot is false so the card gets layout params from the container but is
                // added explicitly below.
                View card = LayoutInflater.from(getActivity()).inflate(R.layout.item_article_card, articlesLayout, false);

                TextView titleView = card.findViewById(R.id.tv_article_title);
                TextView summaryView = card.findViewById(R.id.tv_article_summary);
                TextView metaView = card.findViewById(R.id.tv_article_meta);

                titleView.setText(title);
                summaryView.setText(summary);
                // An empty channel name is shown as "推荐", followed by two spaces and the date.
                metaView.setText((channel.isEmpty() ? "推荐" : channel) + "  " + date);

                card.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
                    intent.putExtra("article_id", articleId);
                    intent.putExtra("article_title", title);
                    startActivity(intent);
                });

                articlesLayout.addView(card);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void loadApps() {
        new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                // An absent token still sends the header, as "Bearer " with an empty value.
                android.content.SharedPreferences prefs = requireActivity().getSharedPreferences("qqhk_data", android.content.Context.MODE_PRIVATE);
                String token = prefs.getString("token", "");

                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://app-service.example/api/ad/resources"));
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    // Unlike the articles response, this body is a bare JSON array with no code
                    // wrapper.
                    org.json.JSONArray apps = new org.json.JSONArray(sb.toString());
                    java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
                    for (int i = 0; i < apps.length(); i++) list.add(apps.getJSONObject(i));
                    requireActivity().runOnUiThread(() -> displayApps(list));
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Also on a failed read or parse: disconnecting closes the reader's stream too.
            finally { if (conn != null) conn.disconnect(); }
        }).start();
    }

    private void displayApps(java.util.List<org.json.JSONObject> apps) {
        if (appsLayout == null) return;
        // Each call replaces the previous cards rather than appending to them.
        appsLayout.removeAllViews();
        for (org.json.JSONObject app : apps) {
            try {
                String name = app.optString("name", "");
                String appUrl = app.optString("url", "");

                View card = LayoutInflater.from(getActivity()).inflate(R.layout.item_app_grid, appsLayout, false);
                TextView nameView = card.findViewById(R.id.tv_app_name);
                nameView.setText(name);

                card.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), WebContainerActivity.class);
                    // The url is passed on unchanged and is empty when the entry has none.
                    intent.putExtra("url", appUrl);
                    intent.putExtra("title", name);
                    startActivity(intent);
                });

                appsLayout.addView(card);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
