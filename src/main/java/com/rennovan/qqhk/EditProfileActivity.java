package com.rennovan.qqhk;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/user/nickname"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("nickName", name);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                conn.disconnect();

                JSONObject json = new JSONObject(sb.toString());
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
                if (done) finish();
            });
        }).start();
    }
}
