/*
 * Lists one of three record histories chosen by the mode extra: withdrawals for "withdraw", and
 * coin logs for "exchange", "income" or any other value. onCreate sets the title from the mode and
 * calls loadRecords. loadRecords fetches on a background thread through httpGetList and hands the
 * resulting array to displayWithdrawRecords or displayCoinRecords on the UI thread. Both renderers
 * inflate one item_record row per entry into recordsContainer and set tvEmpty from the final row
 * count. The exchange and income modes request the same coin-log endpoint, so they differ only in
 * their title.
 */
package com.rennovan.qqhk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawHistoryActivity extends AppCompatActivity {

    private LinearLayout recordsContainer;
    private TextView tvEmpty;
    /**
     * Null when the activity is started without the extra; that selects the coin-log branch and
     * the income title.
     */
    private String displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);

        recordsContainer = findViewById(R.id.records_container);
        tvEmpty = findViewById(R.id.tv_empty);

        View btnBack = findViewById(R.id.btn_back);
        // These null checks let a layout without a back button or title view still work.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        displayMode = getIntent().getStringExtra("mode");
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            if ("withdraw".equals(displayMode)) tvTitle.setText("提现明细");
            else if ("exchange".equals(displayMode)) tvTitle.setText("兑换明细");
            else tvTitle.setText("收入明细");
        }

        loadRecords();
    }

    private void loadRecords() {
        new Thread(() -> {
            try {
                // Read on the worker thread; an empty token makes httpGetList send no
                // Authorization header.
                SharedPreferences sp = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                String token = sp.getString("token", "");

                if ("withdraw".equals(displayMode)) {
                    // 拉取提现记录
                    JSONArray items = httpGetList(QqhkApplication.apiUrl("https://service.example/api/withdraw/history"), token);
                    // A single request with no paging; a null or empty list shows the empty text.
                    if (items != null && items.length() > 0) {
                        runOnUiThread(() -> displayWithdrawRecords(items));
                    } else {
                        runOnUiThread(() -> tvEmpty.setVisibility(View.VISIBLE));
                    }
                } else {
                    // 调用 ad/coin-logs 金币流水接口
                    // 带page参数拉取多页收益和兑换/系统记录（最多10页，每页100条）
                    JSONArray allItems = new JSONArray();
                    // Pages are fetched one after another and appended, up to 10 pages of 100, so
                    // at most 1000 entries for the 60 days the query asks for.
                    int maxPages = 10;
                    for (int page = 1; page <= maxPages; page++) {
                        String url = QqhkApplication.apiUrl("https://service.example/api/ad/coin-logs?days=60&size=100&page=") + page;
                        JSONArray items = httpGetList(url, token);
                        // Stops on an empty or failed page or on a short one, e.g. 230 entries
                        // arrive as pages of 100, 100 and 30, and the short third page ends the
                        // loop without a fourth request.
                        if (items == null || items.length() == 0) break;
                        for (int i = 0; i < items.length(); i++) {
                            allItems.put(items.get(i));
                        }
                        if (items.length() < 100) break; // 不足一页说明已拉完
                    }
                    // A page returning null only ends paging and keeps the earlier pages, whereas
                    // an exception on any page skips this block and the catch shows the empty
                    // text.
                    runOnUiThread(() -> {
                        if (allItems.length() > 0) {
                            displayCoinRecords(allItems);
                        } else {
                            tvEmpty.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> tvEmpty.setVisibility(View.VISIBLE));
            }
        }).start();
    }

    /** 通用 HTTP GET，返回 JSONArray 或 null */
    private JSONArray httpGetList(String urlStr, String token) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // The reader and connection are closed in finally before parsing, so the whole body is in
        // memory by the time parsing can throw.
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
            if (resp.optInt("code") == 0) {
                JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    return data.optJSONArray("list");
                }
            }
        }
        conn.disconnect();
        return null;
    }

    /** 渲染金币流水 */
    private void displayCoinRecords(JSONArray items) {
        // Clears existing rows first, so each call replaces the list rather than appending to it.
        recordsContainer.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                String type = item.optString("type", "");
                double amount = item.optDouble("amount", 0);
                String remark = item.optString("remark", "");
                String time = item.optString("created_at", "");

                View view = getLayoutInflater().inflate(R.layout.item_record, recordsContainer, false);
                TextView tvType = view.findViewById(R.id.tv_type);
                TextView tvAmount = view.findViewById(R.id.tv_amount);
                TextView tvRemark = view.findViewById(R.id.tv_remark);
                TextView tvTime = view.findViewById(R.id.tv_time);

                // 类型展示
                String typeLabel = item.optString("type_name", "");
                // A server-provided type_name wins; otherwise the raw type is looked up in the
                // table below, and an unknown type is shown as it is, e.g. "checkin" gets its
                // label while "foo" displays "foo".
                if (typeLabel.isEmpty()) {
                    // 直接映射英文type
                    Map<String, String> typeMap = new HashMap<>();
                    typeMap.put("ad", "看广告");
                    typeMap.put("csj_ad", "穿山甲广告");
                    typeMap.put("watch_ad", "看广告赚金币");
                    typeMap.put("lottery", "大转盘抽奖");
                    typeMap.put("referral", "推客佣金");
                    typeMap.put("checkin", "签到奖励");
                    typeMap.put("exchange", "金币兑换");
                    typeMap.put("system", "系统");
                    typeMap.put("bonus", "分红奖励");
                    typeMap.put("share", "分享奖励");
                    typeLabel = typeMap.containsKey(type) ? typeMap.get(type) : type;
                }
                tvType.setText(typeLabel);

                // 金额（正数加前缀+并显示橙色，其余显示深色）
                tvAmount.setText((amount > 0 ? "+" : "") + String.format("%.0f", amount));
                tvAmount.setTextColor(amount > 0 ? 0xFFFF7A00 : 0xFF1A1A2E);
                tvRemark.setText(remark);
                tvTime.setText(time);

                recordsContainer.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Based on rows actually added, so a list in which every entry failed still shows the
        // empty text.
        tvEmpty.setVisibility(recordsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** 渲染提现记录 */
    private void displayWithdrawRecords(JSONArray items) {
        recordsContainer.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                double amount = item.optDouble("amount", 0);
                double fee = item.optDouble("fee", 0);
                String status = item.optString("status", "");
                String withdrawType = item.optString("withdraw_type", "");
                String method = item.optString("method", "");
                String createdAt = item.optString("created_at", "");
                String voucher = item.optString("transfer_voucher", "");

                // Known statuses get fixed labels; any other status string is shown raw.
                String statusText;
                switch (status) {
                    case "completed": statusText = "已打款"; break;
                    case "approved": statusText = "审核通过"; break;
                    case "rejected": statusText = "已拒绝"; break;
                    case "pending": statusText = "待审核"; break;
                    default: statusText = status; break;
                }

                // Either an auto withdraw_type or a wechat method counts as automatic; everything
                // else, including empty fields, gets the other label.
                boolean isAuto = "auto".equals(withdrawType) || "wechat".equals(method);
                String typeText = isAuto ? "自动提现" : "对公提现";

                View view = getLayoutInflater().inflate(R.layout.item_record, recordsContainer, false);
                TextView tvType = view.findViewById(R.id.tv_type);
                TextView tvAmount = view.findViewById(R.id.tv_amount);
                // The row's remark view carries the status line here.
                TextView tvStatus = view.findViewById(R.id.tv_remark);
                TextView tvTime = view.findViewById(R.id.tv_time);

                tvType.setText(typeText);
                tvAmount.setText("¥" + String.format("%.2f", amount));
                tvAmount.setTextColor(0xFF1A1A2E);
                String statusLine = "状态：" + statusText;
                // The fee is appended only when positive, e.g. a fee of 1.5 appears as 1.50.
                if (fee > 0) statusLine += "（含税" + String.format("%.2f", fee) + "元）";
                tvStatus.setText(statusLine);
                tvTime.setText(createdAt);

                if (voucher != null && !voucher.isEmpty()) {
                    // voucher is appended directly to the base address returned by apiUrl, and the
                    // button opens the result in whichever app handles ACTION_VIEW for that URI.
                    String voucherUrl = QqhkApplication.apiUrl("https://service.example") + voucher;
                    Button btnVoucher = new Button(this);
                    btnVoucher.setText("查看汇款凭证");
                    btnVoucher.setTextSize(12);
                    btnVoucher.setBackgroundColor(0xFFEEF2FF);
                    btnVoucher.setTextColor(0xFF3B82F6);
                    btnVoucher.setPadding(8, 4, 8, 4);
                    btnVoucher.setAllCaps(false);
                    // The row root is cast to LinearLayout to hold the button; if it is not one,
                    // the ClassCastException is caught by the per-item catch and that row is
                    // skipped.
                    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    btnLp.setMargins(0, 4, 0, 0);
                    btnVoucher.setLayoutParams(btnLp);
                    btnVoucher.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(voucherUrl));
                        startActivity(intent);
                    });
                    ((LinearLayout) view).addView(btnVoucher);
                }

                recordsContainer.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // As in displayCoinRecords, this counts rows actually added, not entries received.
        tvEmpty.setVisibility(recordsContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
