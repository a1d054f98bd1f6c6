package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 登录页：手机号 + 密码，新手机号首次登录即注册。成功后把 token 存入 qqhk_data，
 * 这是全应用唯一写入登录凭证的地方。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etPhone, etPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");

        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String password = etPassword.getText().toString();
            if (phone.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            login(phone, password);
        });
    }

    private void login(String phone, String password) {
        btnLogin.setEnabled(false);
        new Thread(() -> {
            String message;
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone);
                body.put("password", password);
                JSONObject json = QqhkApplication.requestJson("POST",
                        "https://app-server.example/api/auth/login", "", body);
                JSONObject data = json.optJSONObject("data");
                if (json.optInt("code", -1) == 0 && data != null && !data.optString("token").isEmpty()) {
                    getSharedPreferences("qqhk_data", MODE_PRIVATE).edit()
                            .putString("token", data.optString("token")).apply();
                    runOnUiThread(() -> {
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                        finish();
                        startActivity(new Intent(this, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    });
                    return;
                }
                message = json.optString("message", "登录失败");
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络错误";
            }
            String shown = message;
            runOnUiThread(() -> {
                Toast.makeText(this, shown, Toast.LENGTH_SHORT).show();
                btnLogin.setEnabled(true);
            });
        }).start();
    }
}
