/*
 * Shows the profile screen, choosing between a logged-out panel and a logged-in panel by whether a
 * token is saved in the qqhk_data preferences. With a token, loadUserProfile fetches the profile
 * on a background thread and posts the nickname, coins, role and invite-code views back to the UI
 * thread. bindInviteCode sends an entered invite code with the same token. After a code of 0 it
 * calls loadUserProfile again, so the role-dependent views switch. The other buttons open further
 * screens, three of them MainActivity with a "tab" extra.
 */
package com.rennovan.qqhk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 个人资料页面
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * View references are looked up once in onCreate. The worker threads below change these views
     * only inside runOnUiThread.
     */
    private TextView tvNickname, tvCoins, tvRole, tvMyInviteCode, btnLogout;
    private LinearLayout btnWallet, btnPromoter, btnEarnings, btnEarn, btnGameEarn;
    private View btnLogin, layoutNotLoggedIn, layoutLoggedIn;
    private LinearLayout layoutInviteInput;
    private EditText etInviteCode;
    private Button btnBindInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        layoutNotLoggedIn = findViewById(R.id.layout_not_logged_in);
        layoutLoggedIn = findViewById(R.id.layout_logged_in);
        tvNickname = findViewById(R.id.tv_nickname);
        tvCoins = findViewById(R.id.tv_coins);
        tvRole = findViewById(R.id.tv_role);
        tvMyInviteCode = findViewById(R.id.tv_my_invite_code);
        btnWallet = findViewById(R.id.btn_wallet);
        btnPromoter = findViewById(R.id.btn_promoter);
        btnEarnings = findViewById(R.id.btn_earnings);
        btnEarn = findViewById(R.id.btn_earn);
        btnGameEarn = findViewById(R.id.btn_game_earn);
        btnLogout = findViewById(R.id.btn_logout);
        btnLogin = findViewById(R.id.btn_login);
        layoutInviteInput = findViewById(R.id.layout_invite_input);
        etInviteCode = findViewById(R.id.et_invite_code);
        btnBindInvite = findViewById(R.id.btn_bind_invite);

        // 检查登录状态
        android.content.SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        // An empty string counts as logged out, whether the key is absent or stored empty. This
        // one value is captured by every lambda below, including the bind handler.
        String token = prefs.getString("token", "");

        if (token.isEmpty()) {
            // 未登录
            layoutNotLoggedIn.setVisibility(View.VISIBLE);
            layoutLoggedIn.setVisibility(View.GONE);
            btnLogin.setOnClickListener(v -> {
                startActivity(new Intent(this, LoginActivity.class));
            });
        } else {
            // 已登录，显示个人资料
            layoutNotLoggedIn.setVisibility(View.GONE);
            layoutLoggedIn.setVisibility(View.VISIBLE);
            // Only the logged-in branch loads the profile. Logged out, the role, own invite code
            // and invite input keep the visibility the layout gives them.
            loadUserProfile(token);
        }

        // 头像点击进入编辑资料
        View btnAvatar = findViewById(R.id.tv_avatar);
        btnAvatar.setOnClickListener(v -> {
            startActivity(new Intent(this, EditProfileActivity.class));
        });
        tvNickname.setOnClickListener(v -> {
            startActivity(new Intent(this, EditProfileActivity.class));
        });

        // 绑定邀请码按钮
        btnBindInvite.setOnClickListener(v -> {
            // Trimmed so that a code of only spaces is rejected as empty instead of being sent.
            String code = etInviteCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Uses the token read when the activity was created, not one read at tap time.
            bindInviteCode(token, code);
        });

        // 钱包
        btnWallet.setOnClickListener(v -> {
            Intent intent = new Intent(this, WalletActivity.class);
            startActivity(intent);
        });

        // 赚钱（进入 tab 1）
        btnEarn.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // The extra carries a MainActivity tab constant. The two buttons below differ only in
            // the constant they pass.
            intent.putExtra("tab", MainActivity.TAB_EARN);
            startActivity(intent);
        });

        // 推广赚钱（进入推广tab）
        btnPromoter.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", MainActivity.TAB_PROMOTER); // 推广tab
            startActivity(intent);
        });

        // 游戏赚钱（进入游戏tab）
        btnGameEarn.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", MainActivity.TAB_GAMES); // 游戏tab
            startActivity(intent);
        });

        // 提现
        btnEarnings.setOnClickListener(v -> {
            Intent intent = new Intent(this, WithdrawActivity.class);
            startActivity(intent);
        });

        // 安全中心
        View btnSecurity = findViewById(R.id.btn_security);
        btnSecurity.setOnClickListener(v -> {
            startActivity(new Intent(this, SecuritySetupActivity.class));
        });

        // 退出登录
        btnLogout.setOnClickListener(v -> {
            // Removing just the token logs out, and other qqhk_data entries such as device_id
            // stay. Finishing and starting a new copy of this activity makes onCreate read the
            // now-empty token and show the logged-out panel.
            prefs.edit().remove("token").apply();
            finish();
            startActivity(new Intent(this, ProfileActivity.class));
        });

        // 底部备案信息与协议链接
        TextView tvCompany = findViewById(R.id.tv_company);
        TextView tvIcp = findViewById(R.id.tv_icp);
        TextView btnPrivacy = findViewById(R.id.btn_privacy);
        TextView btnAgreement = findViewById(R.id.btn_agreement);
        // Both footer texts open the same web page through whichever app handles ACTION_VIEW.
        tvCompany.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn"))));
        tvIcp.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn"))));
        btnPrivacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
        btnAgreement.setOnClickListener(v -> startActivity(new Intent(this, UserAgreementActivity.class)));
    }

    /**
     * Each call starts its own thread, so overlapping calls, such as one after a bind, can finish
     * in any order. The last to finish sets the views.
     */
    private void loadUserProfile(String token) {
        new Thread(() -> {
            try {
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/user/profile"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // getInputStream throws on HTTP error statuses, which ends in the catch below and
                // leaves the views unchanged. The body is decoded with the platform default
                // charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(result.toString());
                // optInt returns 0 for a missing field, so a body without "code" is taken as
                // success.
                if (json.optInt("code") == 0) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // Missing fields fall back to 用户, 0 coins, role "user" and an empty invite
                        // code.
                        String nickName = data.optString("nick_name", "用户");
                        int coins = data.optInt("coins", 0);
                        String role = data.optString("role", "user");
                        String inviteCode = data.optString("invite_code", "");

                        // Views may only be changed on the UI thread, so all updates are posted
                        // there using the values parsed above.
                        runOnUiThread(() -> {
                            tvNickname.setText(nickName);
                            tvCoins.setText("金币余额：" + coins);

                            // Only promoter and agent show their role and their own invite code.
                            // Any other role, including the default "user", shows the bind input
                            // instead. For example, role "agent" shows 身份：代理 and hides the input.
                            if ("promoter".equals(role) || "agent".equals(role)) {
                                tvRole.setVisibility(View.VISIBLE);
                                if ("agent".equals(role)) {
                                    tvRole.setText("身份：代理");
                                } else {
                                    tvRole.setText("身份：推客");
                                }
                                // 显示邀请码
                                tvMyInviteCode.setVisibility(View.VISIBLE);
                                tvMyInviteCode.setText("邀请码：" + inviteCode);
                                // 隐藏绑定输入框
                                layoutInviteInput.setVisibility(View.GONE);
                            } else {
                                tvRole.setVisibility(View.GONE);
                                tvMyInviteCode.setVisibility(View.GONE);
                                // 显示绑定输入框
                                layoutInviteInput.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // Failures are only printed: no toast appears and the views keep their previous
                // content.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The button is disabled on the UI thread before the request starts, so a second tap cannot
     * send the code again while one is pending. Every path through the thread re-enables it with
     * the label 成为推客.
     */
    private void bindInviteCode(String token, String inviteCode) {
        btnBindInvite.setEnabled(false);
        btnBindInvite.setText("绑定中...");

        new Thread(() -> {
            try {
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/user/bind-invite"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject reqBody = new JSONObject();
                // The body is a one-field object, for example {"inviteCode":"AB12"}.
                reqBody.put("inviteCode", inviteCode);

                OutputStream os = conn.getOutputStream();
                os.write(reqBody.toString().getBytes("UTF-8"));
                os.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(result.toString());
                // A missing message shows 操作失败. A missing code reads as -1, a failure, unlike
                // loadUserProfile, where a missing code reads as 0.
                String msg = json.optString("message", "操作失败");
                int code = json.optInt("code", -1);

                runOnUiThread(() -> {
                    if (code == 0) {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        // Reloading the profile lets a role that became promoter or agent hide the
                        // input and show its own invite code.
                        loadUserProfile(token);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("成为推客");
                });

                conn.disconnect();
            } catch (Exception e) {
                // Any exception shows the same 网络错误 toast, whether it is a connection error, an
                // HTTP error status or an unparsable body.
                runOnUiThread(() -> {
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("成为推客");
                });
            }
        }).start();
    }
}
