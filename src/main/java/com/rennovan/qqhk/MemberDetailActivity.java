/*
 * Shows one referral team member's details. onCreate reads the member id, name and coin total from
 * the launching intent and displays them at once. It then starts three independent background
 * threads that fetch the member's profile, income records and withdrawal records. Each thread
 * sends a GET with a bearer token from the private "qqhk_data" preferences, parses the JSON reply
 * and passes its view updates to the main thread through runOnUiThread. The threads share only
 * memberId and the bound views and finish in no fixed order; two buttons switch which record list
 * is visible, and only the profile request hides the loading view.
 */
package com.rennovan.qqhk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything is built from code at runtime except the views bound from activity_member_detail. All
 * network work runs off the main thread, and every view change goes through runOnUiThread.
 */
public class MemberDetailActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate and written later from UI-thread callbacks. btnBack is typed as a
     * TextView, and only its click listener is used.
     */
    private TextView tvMemberName, tvMemberPhone, tvCoins, tvTotalEarned, tvTodayIncome, tvTotalWithdrawn, tvRole, tvJoinDate, btnBack;
    private LinearLayout llIncomeList, llWithdrawList;
    private Button btnIncomeTab, btnWithdrawTab;
    private View loadingView;
    /**
     * Set from the intent before any loader starts; it falls back to 0 when the extra is absent.
     * All three request URLs embed it.
     */
    private int memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        // The intent values give a first display that loadMemberProfile overwrites if its request
        // succeeds.
        memberId = getIntent().getIntExtra("memberId", 0);
        String memberName = getIntent().getStringExtra("memberName");
        int totalCoins = getIntent().getIntExtra("totalCoins", 0);

        tvMemberName = findViewById(R.id.member_detail_name);
        tvMemberPhone = findViewById(R.id.member_detail_phone);
        tvCoins = findViewById(R.id.member_detail_coins);
        tvTotalEarned = findViewById(R.id.member_detail_total_earned);
        tvTodayIncome = findViewById(R.id.member_detail_today_income);
        tvTotalWithdrawn = findViewById(R.id.member_detail_withdrawn);
        tvRole = findViewById(R.id.member_detail_role);
        tvJoinDate = findViewById(R.id.member_detail_join_date);
        llIncomeList = findViewById(R.id.member_detail_income_list);
        llWithdrawList = findViewById(R.id.member_detail_withdraw_list);
        loadingView = findViewById(R.id.member_detail_loading);
        btnIncomeTab = findViewById(R.id.btn_tab_income);
        btnWithdrawTab = findViewById(R.id.btn_tab_withdraw);
        btnBack = findViewById(R.id.btn_member_back);

        btnBack.setOnClickListener(v -> finish());

        // With no name extra, the label falls back to a fixed prefix plus the id, e.g. memberId 42
        // gives that prefix followed by "42".
        tvMemberName.setText(memberName != null ? memberName : "用户" + memberId);
        // Coins convert to yuan at 10000 per yuan with two decimals. For example, 25000 coins
        // shows "25000金币 ≈ ¥2.50".
        tvCoins.setText(totalCoins + "金币 ≈ ¥" + String.format("%.2f", totalCoins / 10000.0));

        // The income list starts visible. The listeners that follow reuse the same method to
        // switch lists.
        switchTab(true);
        btnIncomeTab.setOnClickListener(v -> switchTab(true));
        btnWithdrawTab.setOnClickListener(v -> switchTab(false));

        // The three loaders are started back to back without waiting on each other, so any of them
        // may update the screen first.
        loadMemberProfile();
        loadIncome();
        loadWithdraws();
    }

    /**
     * Only one list is ever visible. The active tab button is drawn fully opaque and the inactive
     * one at half opacity.
     */
    private void switchTab(boolean showIncome) {
        llIncomeList.setVisibility(showIncome ? View.VISIBLE : View.GONE);
        llWithdrawList.setVisibility(showIncome ? View.GONE : View.VISIBLE);
        btnIncomeTab.setAlpha(showIncome ? 1.0f : 0.5f);
        btnWithdrawTab.setAlpha(showIncome ? 0.5f : 1.0f);
    }

    /**
     * Returns an empty string when no token is stored, and the requests then send "Bearer " with
     * nothing after it.
     */
    private String getToken() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        return prefs.getString("token", "");
    }

    /**
     * Fills the header fields from the profile endpoint. It is the only loader that hides the
     * loading view, on success or failure.
     */
    private void loadMemberProfile() {
        new Thread(() -> {
            try {
                String token = getToken();
                // The base path goes through QqhkApplication.apiUrl before the member id and
                // "/profile" are appended.
                URL url = new URL(QqhkApplication.apiUrl("https://api.backend.example/api/referral/team/") + memberId + "/profile");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                // Connect and read timeouts of 10 s each; a timeout throws and lands in the catch
                // below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Any status other than 200, a nonzero code or no data object fails as a thrown
                // error does: the catch hides the loading view and shows a toast.
                boolean loaded = false;
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // The finally closes the reader and disconnects even if reading fails midway.
                    // The response is then parsed from the collected text.
                    try {
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }
                    JSONObject resp = new JSONObject(sb.toString());
                    if (resp.optInt("code") == 0) {
                        JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            // Set before the UI post so the check after the branch knows data
                            // arrived, even though the views update later on the main thread.
                            loaded = true;
                            // The optX defaults fill any field missing from the reply, so a
                            // partial profile still renders.
                            String name = data.optString("nickName", "用户");
                            String phone = data.optString("phone", "");
                            int coins = data.optInt("coins", 0);
                            int totalEarned = data.optInt("totalEarned", 0);
                            int todayIncome = data.optInt("todayIncomeCoins", 0);
                            int withdrawn = data.optInt("totalWithdrawn", 0);
                            String role = data.optString("role", "user");
                            // "T" is replaced by a space, which keeps the length the same. The
                            // 16-character cut later therefore still ends at the minutes.
                            String createdAt = data.optString("createdAt", "").replace("T", " ");

                            runOnUiThread(() -> {
                                tvMemberName.setText(name);
                                tvMemberPhone.setText(phone.isEmpty() ? "" : phone);
                                // Same conversion as in onCreate, now using the server's coin
                                // count instead of the intent extra.
                                tvCoins.setText(coins + "金币 ≈ ¥" + String.format("%.2f", coins / 10000.0));
                                tvTotalEarned.setText("累计收益: " + totalEarned + "金币");
                                tvTodayIncome.setText("今日收益: " + todayIncome + "金币");
                                tvTotalWithdrawn.setText("已提现: " + withdrawn + "金币");
                                // Three known role codes map to display labels. Any other code is
                                // shown as received.
                                String roleText = "user".equals(role) ? "普通用户" : "promoter".equals(role) ? "推客" : "agent".equals(role) ? "代理" : role;
                                tvRole.setText("角色: " + roleText);
                                // Keeps at most the first 16 characters, so a timestamp with
                                // seconds is shown down to the minute; shorter strings are shown
                                // whole.
                                tvJoinDate.setText("加入时间: " + (createdAt.length() > 16 ? createdAt.substring(0, 16) : createdAt));
                                loadingView.setVisibility(View.GONE);
                            });
                        }
                    }
                }
                // Runs on every path that reaches here, including a non-200 status, where the
                // finally above never ran.
                conn.disconnect();
                if (!loaded) throw new IllegalStateException("profile not loaded");
            } catch (Throwable e) {
                // Any Throwable, including a JSON parse error or the deliberate one above, ends
                // here.
                e.printStackTrace();
                runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Builds the income tab from up to 50 records. It starts with a total line, then one block per
     * record with dividers only between blocks.
     */
    private void loadIncome() {
        new Thread(() -> {
            try {
                String token = getToken();
                // limit=50 is passed to the server, and the client renders however many records
                // come back.
                URL url = new URL(QqhkApplication.apiUrl("https://api.backend.example/api/referral/team/") + memberId + "/income?limit=50");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }
                    // A nonzero code leaves the income list as it was, with nothing logged.
                    // Failures below are only printed to the stack trace, and no toast appears.
                    JSONObject resp = new JSONObject(sb.toString());
                    if (resp.optInt("code") == 0) {
                        JSONObject data = resp.optJSONObject("data");
                        JSONArray list = data.optJSONArray("list");
                        // The array is turned into text here and parsed again inside the UI-thread
                        // lambda, so that lambda works from its own JSONArray.
                        String listStr = list.toString();
                        // total_coins is formatted directly as yuan with two decimals. No division
                        // by 10000 is applied here, unlike the coin balances in the header.
                        double totalCoins = data.optDouble("total_coins", 0);
                        runOnUiThread(() -> {
                            // Cleared first so the list holds only this response's views.
                            llIncomeList.removeAllViews();
                            TextView tvTotal = new TextView(this);
                            tvTotal.setText("📊 总收入: ¥" + String.format("%.2f", totalCoins));
                            tvTotal.setTextColor(0xFF1A1A2E);
                            tvTotal.setTextSize(14f);
                            tvTotal.setPadding(0, 0, 0, 8);
                            llIncomeList.addView(tvTotal);
                            // A parse or field error here is swallowed, leaving whatever views
                            // were already added, at least the total line.
                            try {
                                JSONArray arr = new JSONArray(listStr);
                                if (arr.length() == 0) {
                                    TextView empty = new TextView(this);
                                    empty.setText("暂无收入记录");
                                    empty.setTextColor(0xFF9CA3AF);
                                    empty.setPadding(0, 12, 0, 12);
                                    llIncomeList.addView(empty);
                                } else {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject item = arr.getJSONObject(i);
                                        String type = item.optString("type", "");
                                        int amount = item.optInt("amount", 0);
                                        String remark = item.optString("remark", "");
                                        String time = item.optString("created_at", "");
                                        // Cut to 16 characters first and then "T" is replaced.
                                        // Both steps keep the length, so the result matches the
                                        // header's year-to-minute format.
                                        if (time.length() > 16) time = time.substring(0, 16);
                                        time = time.replace("T", " ");

                                        LinearLayout row = new LinearLayout(this);
                                        row.setOrientation(LinearLayout.HORIZONTAL);
                                        row.setPadding(0, 10, 0, 10);
                                        TextView tvType = new TextView(this);
                                        // 去掉remark中的(ecpm=...)内容
                                        String displayName = typeLabel(type);
                                        if (!remark.isEmpty()) {
                                            // Only a bracket holding digits alone matches, so
                                            // "(ecpm=12.5)" is left in place. Every match is
                                            // removed, e.g. "bonus(ecpm=300)" becomes "bonus".
                                            remark = remark.replaceAll("\\(ecpm=\\d+\\)", "");
                                            displayName += " · " + remark;
                                        }
                                        tvType.setText(displayName);
                                        tvType.setTextColor(0xFF1A1A2E);
                                        tvType.setTextSize(13f);
                                        // Zero width with weight 1 lets the label take all spare
                                        // width and pushes the amount to the row's right end.
                                        tvType.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                        TextView tvAmount = new TextView(this);
                                        // Amounts always get a plus sign, including zero; a
                                        // negative amount would show as "+-5".
                                        tvAmount.setText("+" + amount);
                                        tvAmount.setTextColor(0xFF10B981);
                                        tvAmount.setTextSize(13f);
                                        row.addView(tvType);
                                        row.addView(tvAmount);

                                        TextView tvTime = new TextView(this);
                                        tvTime.setText(time);
                                        tvTime.setTextColor(0xFF9CA3AF);
                                        tvTime.setTextSize(11f);
                                        tvTime.setPadding(12, 2, 0, 0);

                                        // Built for every record, but added only when another
                                        // record follows.
                                        View divider = new View(this);
                                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                        divider.setBackgroundColor(0xFFF0F0F0);

                                        LinearLayout itemContainer = new LinearLayout(this);
                                        itemContainer.setOrientation(LinearLayout.VERTICAL);
                                        itemContainer.addView(row);
                                        itemContainer.addView(tvTime);
                                        llIncomeList.addView(itemContainer);
                                        // A divider goes only between records, so 3 records get 2
                                        // dividers and a single record gets none.
                                        if (i < arr.length() - 1) llIncomeList.addView(divider);
                                    }
                                }
                            } catch (Throwable ignored) { }
                        });
                    }
                }
                conn.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Builds the withdrawal tab from up to 50 records. Each row shows the payout method, the
     * amount in yuan and a status, with the time beneath.
     */
    private void loadWithdraws() {
        new Thread(() -> {
            try {
                String token = getToken();
                URL url = new URL(QqhkApplication.apiUrl("https://api.backend.example/api/referral/team/") + memberId + "/withdraws?limit=50");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }
                    JSONObject resp = new JSONObject(sb.toString());
                    // As with income, a nonzero code or any thrown error leaves the list unchanged
                    // and shows no message.
                    if (resp.optInt("code") == 0) {
                        JSONObject data = resp.optJSONObject("data");
                        JSONArray list = data.optJSONArray("list");
                        String listStr = list.toString();
                        runOnUiThread(() -> {
                            llWithdrawList.removeAllViews();
                            try {
                                JSONArray arr = new JSONArray(listStr);
                                if (arr.length() == 0) {
                                    TextView empty = new TextView(this);
                                    empty.setText("暂无提现记录");
                                    empty.setTextColor(0xFF9CA3AF);
                                    empty.setPadding(0, 12, 0, 12);
                                    llWithdrawList.addView(empty);
                                } else {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject item = arr.getJSONObject(i);
                                        // actual_amount is read as a double and shown with two
                                        // decimals, e.g. 12.5 becomes "¥12.50"; a missing field
                                        // shows "¥0.00".
                                        double actual = item.optDouble("actual_amount", 0);
                                        String method = item.optString("method", "");
                                        String status = item.optString("status", "");
                                        String time = item.optString("created_at", "");
                                        if (time.length() > 16) time = time.substring(0, 16);
                                        time = time.replace("T", " ");

                                        LinearLayout row = new LinearLayout(this);
                                        row.setOrientation(LinearLayout.HORIZONTAL);
                                        row.setPadding(0, 10, 0, 10);
                                        TextView tvMethod = new TextView(this);
                                        // Two known method codes get display names. Anything else,
                                        // including an empty string, is shown raw.
                                        tvMethod.setText("alipay".equals(method) ? "支付宝" : "wechat".equals(method) ? "微信" : method);
                                        tvMethod.setTextColor(0xFF1A1A2E);
                                        tvMethod.setTextSize(13f);
                                        tvMethod.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                                        TextView tvAmount = new TextView(this);
                                        tvAmount.setText("¥" + String.format("%.2f", actual));
                                        tvAmount.setTextColor(0xFFFF7A00);
                                        tvAmount.setTextSize(13f);
                                        row.addView(tvMethod);
                                        row.addView(tvAmount);

                                        // Four known statuses map to labels, and an unknown status
                                        // is shown as received.
                                        String statusText = "completed".equals(status) ? "已到账" : "approved".equals(status) ? "已审批" : "pending".equals(status) ? "处理中" : "rejected".equals(status) ? "已拒绝" : status;
                                        // Green only for completed and red only for rejected.
                                        // Approved, pending and any unknown status all use the
                                        // amber color.
                                        int statusColor = "completed".equals(status) ? 0xFF10B981 : "rejected".equals(status) ? 0xFFEF4444 : 0xFFF59E0B;
                                        TextView tvStatus = new TextView(this);
                                        tvStatus.setText(statusText);
                                        tvStatus.setTextColor(statusColor);
                                        tvStatus.setTextSize(12f);
                                        tvStatus.setPadding(12, 0, 0, 0);
                                        row.addView(tvStatus);

                                        TextView tvTime = new TextView(this);
                                        tvTime.setText(time);
                                        tvTime.setTextColor(0xFF9CA3AF);
                                        tvTime.setTextSize(11f);
                                        tvTime.setPadding(12, 2, 0, 0);

                                        View divider = new View(this);
                                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                        divider.setBackgroundColor(0xFFF0F0F0);

                                        LinearLayout itemContainer = new LinearLayout(this);
                                        itemContainer.setOrientation(LinearLayout.VERTICAL);
                                        itemContainer.addView(row);
                                        itemContainer.addView(tvTime);
                                        llWithdrawList.addView(itemContainer);
                                        // Same rule as the income list: dividers only between
                                        // records.
                                        if (i < arr.length() - 1) llWithdrawList.addView(divider);
                                    }
                                }
                            } catch (Throwable ignored) { }
                        });
                    }
                }
                conn.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Maps income type codes to display labels. Three ad-related codes share one label, and any
     * unlisted code, including an empty one, is returned unchanged.
     */
    private String typeLabel(String type) {
        switch (type) {
            case "watch_ad": case "ad": case "csj_ad": return "看广告";
            case "checkin": return "签到";
            case "lottery": return "大转盘";
            case "share": return "分享奖励";
            case "referral": return "推客佣金";
            case "bonus": return "代理分红";
            case "system": return "系统奖励";
            case "exchange": return "兑换";
            default: return type;
        }
    }
}
