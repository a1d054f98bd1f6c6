package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 编辑资料：修改昵称并保存到服务器。
 */
public class EditProfileActivity extends AppCompatActivity {

    private EditText etNickname;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle("编辑资料");

        etNickname = findViewById(R.id.et_nickname);
        btnSave = findViewById(R.id.btn_save);

        btnSave.setOnClickListener(v -> {
            String name = etNickname.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
                return;
            }
            saveNickname(name);
        });
    }

    private void saveNickname(String name) {
        String token = getSharedPreferences("qqhk_data", MODE_PRIVATE).getString("token", "");
        btnSave.setEnabled(false);
        new Thread(() -> {
            String message;
            boolean success = false;
            try {
                JSONObject body = new JSONObject();
                body.put("nickName", name);
                JSONObject json = QqhkApplication.requestJson("POST",
                        "https://app-server.example/api/user/nickname", token, body);
                success = json.optInt("code", -1) == 0;
                message = success ? "昵称已保存" : json.optString("message", "保存失败");
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络错误";
            }
            String shown = message;
            boolean done = success;
            runOnUiThread(() -> {
                Toast.makeText(this, shown, Toast.LENGTH_SHORT).show();
                btnSave.setEnabled(true);
                if (done) {
                    finish();
                    startActivity(new Intent(this, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        }).start();
    }
}
