/*
 * Shows the signed-in user's wallet figures and offers coin exchange, withdrawal, sharing and
 * links to three history views. onCreate binds the views and click handlers, then loadWalletInfo
 * fetches the wallet on a background thread and posts the numbers back to the UI thread. onResume
 * repeats that fetch, so returning from another screen refreshes the figures. The exchange handler
 * reads the coin count back out of tvCoins, so it relies on loadWalletInfo having filled that
 * view. submitExchange disables the button, and every outcome re-enables it through
 * resetExchangeBtn.
 */
package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    /**
     * Filled from the wallet response; tvCoins also serves as the source of the count the exchange
     * handler checks.
     */
    private TextView tvBalance, tvCoins, tvTodayIncome, tvMonthIncome, tvTotalEarned;
    private TextView tvWithdrawBtn, tvExchangeBtn;
    /**
     * Each opens WithdrawHistoryActivity with a different mode extra, which selects the title and
     * the endpoint there.
     */
    private TextView tvIncomeDetail, tvExchangeDetail, tvWithdrawDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        tvBalance = findViewById(R.id.tv_balance);
        tvCoins = findViewById(R.id.tv_coins);
        tvTodayIncome = findViewById(R.id.tv_today_income);
        tvMonthIncome = findViewById(R.id.tv_month_income);
        tvTotalEarned = findViewById(R.id.tv_total_earned);
        tvWithdrawBtn = findViewById(R.id.btn_withdraw);
        tvExchangeBtn = findViewById(R.id.btn_exchange);

        tvIncomeDetail = findViewById(R.id.tv_income_detail);
        tvExchangeDetail = findViewById(R.id.tv_exchange_detail);
        tvWithdrawDetail = findViewById(R.id.tv_withdraw_detail);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Shares a plain-text invitation through the system chooser, so any app that accepts
        // ACTION_SEND text can receive it.
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "悦享宝 - 看广告赚金币");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "💎 每天看视频赚金币，邀请好友拿10%佣金，金币满10000可兑换余额！\n\n下载：" + QqhkApplication.apiUrl("https://service.example/download") + "\n\n— 来自「悦享宝」APP");
            startActivity(Intent.createChooser(sendIntent, "分享到"));
        });

        tvWithdrawBtn.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
            startActivity(intent);
        });

        tvExchangeBtn.setOnClickListener(v -> {
            // Commas are removed so a grouped figure still parses; empty or non-numeric text
            // leaves coins at 0, which then fails the 10000 check below.
            String coinsText = tvCoins.getText().toString().replace(",", "");
            int coins = 0;
            try { coins = Integer.parseInt(coinsText); } catch (Exception e) {}
            // 10000 is the minimum for an exchange, e.g. 9999 shows the toast and sends nothing,
            // while 12000 submits all 12000 coins.
            if (coins < 10000) {
                Toast.makeText(WalletActivity.this, "金币不足10000，无法兑换", Toast.LENGTH_SHORT).show();
                return;
            }
            submitExchange(coins);
        });

        tvIncomeDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "income");
            startActivity(intent);
        });

        tvExchangeDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "exchange");
            startActivity(intent);
        });

        tvWithdrawDetail.setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawHistoryActivity.class);
            intent.putExtra("mode", "withdraw");
            startActivity(intent);
        });

        // onResume also runs after onCreate on first display and on every return from the withdraw
        // or history screens, each time issuing the same request.
        loadWalletInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWalletInfo();
    }

    /**
     * Without a stored token nothing is requested and the views keep their layout values; timeouts
     * after 8 s, HTTP errors that make getInputStream throw and non-JSON bodies are only logged,
     * leaving the previous figures on screen.
     */
    private void loadWalletInfo() {
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;

        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://service.example/api/user/wallet"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        // The balance shown is the server's maxWithdrawable figure; any missing
                        // number defaults to 0.
                        double balance = data.optDouble("maxWithdrawable", 0);
                        int coins = data.optInt("coins", 0);
                        double todayIncome = data.optDouble("today_income", 0);
                        double monthIncome = data.optDouble("month_income", 0);
                        double totalEarnedYuan = data.optDouble("total_earned_yuan", 0);

                        // 按金币显示：金币 = 收入*10000（四舍五入）
                        int monthIncomeCoins = (int) (monthIncome * 10000 + 0.5);
                        // Adding 0.5 before the int cast rounds non-negative values to the nearest
                        // coin, e.g. 0.00006 yuan gives 0.6 + 0.5 = 1.1, cast to 1 coin, while
                        // 0.00004 gives 0.9, cast to 0.
                        int totalEarnedCoins = (int) (totalEarnedYuan * 10000 + 0.5);
                        int todayIncomeCoins = (int) (todayIncome * 10000 + 0.5);

                        // Views may only be touched on the main thread, so the computed values are
                        // captured in effectively final locals and posted there.
                        runOnUiThread(() -> {
                            // Two decimals with rounding, e.g. 3.456 shows as ¥3.46.
                            tvBalance.setText("¥" + String.format("%.2f", balance));
                            tvCoins.setText(String.valueOf(coins));
                            tvTodayIncome.setText(todayIncomeCoins + " 金币");
                            tvMonthIncome.setText(monthIncomeCoins + " 金币");
                            tvTotalEarned.setText(totalEarnedCoins + " 金币");
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Disabling the button first stops a second tap from starting another request while this one
     * runs; every branch below ends with resetExchangeBtn on the UI thread.
     */
    private void submitExchange(int coins) {
        tvExchangeBtn.setEnabled(false);
        tvExchangeBtn.setText("兑换中...");

        new Thread(() -> {
            try {
                String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
                JSONObject body = new JSONObject();
                // Asks to exchange the whole count read from tvCoins, not a chosen part of it.
                body.put("coins", coins);

                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://service.example/api/user/exchange"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                java.io.OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                os.flush(); os.close();

                int statusCode = conn.getResponseCode();
                // Non-200 responses are read from the error stream so the server's JSON message
                // can still be shown; a null stream or a non-JSON body ends in the catch and its
                // network-error toast instead.
                java.io.InputStream is = (statusCode == 200) ? conn.getInputStream() : conn.getErrorStream();
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    // Computed locally at 10000 coins per yuan rather than taken from the
                    // response, e.g. 25000 coins gives ¥2.50.
                    double yuan = coins / 10000.0;
                    runOnUiThread(() -> {
                        Toast.makeText(WalletActivity.this,
                                "兑换成功，" + coins + "金币 → ¥" + String.format("%.2f", yuan),
                                Toast.LENGTH_LONG).show();
                        // Reloading refreshes tvCoins, so a following exchange tap sees the
                        // reduced count.
                        loadWalletInfo();
                        resetExchangeBtn();
                    });
                } else {
                    // Prefers msg, then message, then the fixed fallback text.
                    String msg = resp.optString("msg", resp.optString("message", "兑换失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(WalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                        resetExchangeBtn();
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(WalletActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    resetExchangeBtn();
                });
            }
        }).start();
    }

    /**
     * Restores the enabled state and the label that submitExchange changed.
     */
    private void resetExchangeBtn() {
        tvExchangeBtn.setEnabled(true);
        tvExchangeBtn.setText("金币兑换");
    }
}
