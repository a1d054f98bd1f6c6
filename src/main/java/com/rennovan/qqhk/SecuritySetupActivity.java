package com.rennovan.qqhk;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * 安全中心：设置三个安全问题及答案并保存到服务器。
 */
public class SecuritySetupActivity extends AppCompatActivity {

    private final EditText[] etQuestions = new EditText[3];
    private final EditText[] etAnswers = new EditText[3];
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_setup);
        setTitle("安全中心");

        etQuestions[0] = findViewById(R.id.et_q1);
        etQuestions[1] = findViewById(R.id.et_q2);
        etQuestions[2] = findViewById(R.id.et_q3);
        etAnswers[0] = findViewById(R.id.et_a1);
        etAnswers[1] = findViewById(R.id.et_a2);
        etAnswers[2] = findViewById(R.id.et_a3);
        btnSave = findViewById(R.id.btn_save);

        btnSave.setOnClickListener(v -> {
            JSONArray questions = new JSONArray();
            try {
                for (int i = 0; i < 3; i++) {
                    String question = etQuestions[i].getText().toString().trim();
                    String answer = etAnswers[i].getText().toString().trim();
                    if (question.isEmpty() || answer.isEmpty()) {
                        Toast.makeText(this, "请填写第" + (i + 1) + "个问题和答案", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    questions.put(new JSONObject().put("question", question).put("answer", answer));
                }
            } catch (Exception e) {
                return;
            }
            save(questions);
        });
    }

    private void save(JSONArray questions) {
        QqhkApplication.submitForm(this, btnSave, "https://app-server.example/api/user/security-questions",
                new JSONObject(Collections.singletonMap("questions", questions)), "安全问题已保存", this::finish);
    }
}
