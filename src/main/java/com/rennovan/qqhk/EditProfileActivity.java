/*
 * Lets the user change the nickname: the save button trims the input and refuses an empty one with
 * a toast. Otherwise it hands QqhkApplication.submitForm the button, the body {"nickName": name},
 * a success text and a follow-up that closes this screen and returns to ProfileActivity.
 */
package com.rennovan.qqhk;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.Collections;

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
        QqhkApplication.submitForm(this, btnSave, "https://app-server.example/api/user/nickname",
                new JSONObject(Collections.singletonMap("nickName", name)), "昵称已保存", () -> {
                    finish();
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing ProfileActivity in the task to
                    // the front and clears the screens above it, instead of stacking a second
                    // copy.
                    startActivity(new Intent(this, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                });
    }
}
