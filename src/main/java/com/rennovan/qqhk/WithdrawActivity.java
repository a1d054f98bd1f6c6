/*
 * Shows the user's withdrawable balance and lets them file either a personal payout request (payee
 * name, account and, above 800, an ID number) or a bank payout request that needs an uploaded
 * invoice file. loadBalance fetches account settings on a background thread, stores the balance
 * and flags in fields, and applyWithdrawMode turns them into notice text, button labels and
 * canWithdraw, which both dialog openers check before testing the typed amount against
 * currentBalance. Each network call reads the bearer token from the "qqhk_data" preferences, runs
 * on a new thread and posts UI changes back through runOnUiThread. The bank flow needs this order:
 * pick a file, upload it, then confirm.
 */
package com.rennovan.qqhk;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    private TextView tvBalance, tvPeriodNotice;
    private EditText etAmount;
    private Button btnAutoWithdraw, btnBankWithdraw;
    private TextView tvTaxPreview;
    private LinearLayout layoutTaxPreview;

    /**
     * Set by loadBalance from the server's maxWithdrawable and used as the upper bound in both
     * dialogs; it starts at 0, so until a load succeeds every positive amount is refused as
     * exceeding the balance.
     */
    private double currentBalance = 0;
    /**
     * Gate checked first by both dialog openers and by resetButtons; checkWithdrawPeriod sets it
     * true at startup and applyWithdrawMode then overwrites it from the server settings.
     */
    private boolean canWithdraw = false;
    private String withdrawMode = "auto"; // 提现模式，默认 "auto"
    private boolean withdrawDisabled = false; // 该账号已被禁止提现
    private boolean requireManualReview = false; // 该账号是否需要人工打款审核
    private String withdrawDisabledReason = ""; // 禁止提现的原因
    /**
     * The increment in afterTextChanged and the comparison inside fetchTaxPreview's posted
     * callback both run on the UI thread, so they read this counter without racing each other.
     */
    private int amountEdits = 0; // 金额每次变动加一，只显示最新金额的个税预览

    // 已上传发票的地址和文件名
    private String selectedInvoiceUrl = null;
    /**
     * selectedInvoiceUrl stays null until uploadInvoice gets a success reply with a data object;
     * the bank confirm button refuses to submit while it is null.
     */
    private String selectedInvoiceName = null;
    /**
     * Points into the most recently opened bank dialog so onActivityResult can show the chosen
     * file's name there; null until that dialog is first opened.
     */
    private TextView tvFileName;
    /**
     * Request code passed to startActivityForResult for the document picker and matched in
     * onActivityResult to recognise its result.
     */
    private static final int PICK_INVOICE_REQUEST = 1001;

    /**
     * Binds the views and listeners, then calls checkWithdrawPeriod before loadBalance, so the
     * buttons start enabled with the default notice and are replaced by the server's settings once
     * the balance request returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        tvBalance = findViewById(R.id.tv_balance);
        tvPeriodNotice = findViewById(R.id.tv_period_notice);
        etAmount = findViewById(R.id.et_amount);
        btnAutoWithdraw = findViewById(R.id.btn_auto_withdraw);
        btnBankWithdraw = findViewById(R.id.btn_bank_withdraw);
        tvTaxPreview = findViewById(R.id.tv_tax_preview);
        layoutTaxPreview = findViewById(R.id.layout_tax_preview);
        TextView tvHistory = findViewById(R.id.tv_withdraw_history);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // 分享按钮 - 邀请好友
        findViewById(R.id.btn_share).setOnClickListener(v -> {
            // Shares a plain-text invite through the system chooser; the download link in the text
            // goes through QqhkApplication.apiUrl like the API addresses below.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "金币乐园 - 看广告赚金币，满1元可提现");
            String shareText = "💰 看广告赚金币，邀请好友拿佣金，满1元可提现到微信/支付宝！\n\n"
                    + "下载：" + QqhkApplication.apiUrl("https://app-server.example/apk/app-v1.0.0.apk") + "\n\n"
                    + "— 来自「金币乐园」APP";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        });

        // 检查提现周期
        checkWithdrawPeriod();

        // 加载余额
        loadBalance();

        // 输入变化时预览税额
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The counter is bumped before any check, so even clearing the field or typing invalid
            // text makes older in-flight previews stale. Example: typing "1" starts a request
            // tagged 1, typing "12" starts one tagged 2; if the reply for 1 arrives last, 1
            // differs from 2 and it is dropped.
            @Override public void afterTextChanged(Editable s) {
                amountEdits++;
                String text = s.toString().trim();
                // A lone "." is a half-typed decimal; it hides the preview the same way as empty
                // text instead of reaching parseDouble.
                if (text.isEmpty() || text.equals(".")) {
                    layoutTaxPreview.setVisibility(View.GONE);
                    return;
                }
                try {
                    double amount = Double.parseDouble(text);
                    // Zero, such as "0" or "0.00", hides the preview rather than asking the server
                    // to tax nothing.
                    if (amount > 0) {
                        // Every text change starts a separate request thread. A response is shown
                        // only if the text has not changed since its request started.
                        fetchTaxPreview(amount);
                    } else {
                        layoutTaxPreview.setVisibility(View.GONE);
                    }
                } catch (NumberFormatException e) {
                    // Unparsable input such as "1.2.3" hides the preview instead of keeping an
                    // outdated figure.
                    layoutTaxPreview.setVisibility(View.GONE);
                }
            }
        });

        // 申请自动提现按钮 - 弹出收款信息表单
        btnAutoWithdraw.setOnClickListener(v -> {
            openAutoWithdrawDialog();
        });

        // 提交申请对公按钮
        btnBankWithdraw.setOnClickListener(v -> {
            openBankWithdrawDialog();
        });

        // 查看提现明细
        tvHistory.setOnClickListener(v -> {
            // Opens the history screen with the extra "mode" set to "withdraw".
            startActivity(new Intent(this, WithdrawHistoryActivity.class).putExtra("mode", "withdraw"));
        });
    }

    /**
     * 显示默认的提现周期提示并启用按钮
     */
    private void checkWithdrawPeriod() {
        // Enables withdrawal unconditionally with the default notice; this only holds until
        // loadBalance's reply is applied by applyWithdrawMode, which may disable it.
        canWithdraw = true;
        tvPeriodNotice.setText("📅 提现周期由系统自动控制");
        tvPeriodNotice.setTextColor(0xFF10B981);
        enableButtons(true);
    }

    /**
     * 控制按钮可用状态
     */
    private void enableButtons(boolean enabled) {
        // Sets both buttons' enabled state and a matching label pair; resetButtons calls it with
        // false and, for a disabled account, replaces the labels afterwards.
        btnAutoWithdraw.setEnabled(enabled);
        btnBankWithdraw.setEnabled(enabled);

        if (!enabled) {
            // 禁用状态
            btnAutoWithdraw.setText("暂不可提现");
            btnBankWithdraw.setText("暂不可提现");
        } else {
            // 可点击状态
            btnAutoWithdraw.setText("申请自动提现");
            btnBankWithdraw.setText("申请对公提现");
        }
    }

    /**
     * 请求后端计算个税预览
     */
    private void fetchTaxPreview(double amount) {
        // Without a stored token no request is made and the preview panel keeps whatever
        // visibility it had.
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) return;
        // Captured on the UI thread when the request starts; the posted callback compares it with
        // the live counter to skip replies for text that has since changed.
        int edit = amountEdits;

        new Thread(() -> {
            try {
                // The amount is appended with Java's default double formatting, e.g. 12.5 becomes
                // "12.5" and 1000 becomes "1000.0".
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/withdraw/calc-tax?amount=") + amount);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // getInputStream throws for HTTP error statuses; that and any parse error land in
                // the silent catch, leaving the preview as it was.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                // Only a reply whose "code" is 0 and that carries a "data" object updates the
                // preview.
                if (resp.optInt("code") == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        int tax = data.optInt("tax", 0);
                        // afterTax defaults to the requested amount, so a reply without it shows a
                        // tax of zero.
                        double afterTax = data.optDouble("afterTax", amount);
                        String rate = data.optString("rate", "0%");

                        // The tax shown is computed here as amount minus afterTax, e.g. amount
                        // 1000 and afterTax 960 give "个税 ¥40.00"; all three figures are rounded to
                        // two decimals.
                        String previewText = "税前 ¥" + String.format("%.2f", amount)
                                + "  |  个税 ¥" + String.format("%.2f", amount - afterTax) + " (" + rate + ")"
                                + "  |  到账 ¥" + String.format("%.2f", afterTax);

                        runOnUiThread(() -> {
                            if (edit != amountEdits) return;
                            tvTaxPreview.setText(previewText);
                            layoutTaxPreview.setVisibility(View.VISIBLE);
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // 静默失败
            }
        }).start();
    }

    /**
     * 打开自动提现表单（收款人信息 + 个税预览确认框）
     */
    private void openAutoWithdrawDialog() {
        // Checks run in order (open for withdrawal, non-empty, parsable, positive, within balance)
        // and the first failure shows a toast and stops; the closed message depends on
        // withdrawDisabled.
        if (!canWithdraw) {
            Toast.makeText(this, withdrawDisabled ? "该账号提现功能已关闭，请联系客服" : "当前不可提现，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) { Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show(); return; }
        double amount;
        try { amount = Double.parseDouble(amountStr); } catch (NumberFormatException e) { Toast.makeText(this, "金额格式错误", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show(); return; }
        // An amount equal to the balance passes; with a balance of 50.00, entering 50.01 is
        // refused.
        if (amount > currentBalance) { Toast.makeText(this, "可提现余额不足，当前可用 ¥" + String.format("%.2f", currentBalance), Toast.LENGTH_SHORT).show(); return; }

        // 弹出提现信息表单框
        Dialog formDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        formDialog.setContentView(R.layout.dialog_withdraw_form);
        formDialog.setCanceledOnTouchOutside(true);

        RadioGroup rgPayMethod = formDialog.findViewById(R.id.rg_pay_method);
        TextView tvAccountLabel = formDialog.findViewById(R.id.tv_account_label);
        EditText etAccount = formDialog.findViewById(R.id.et_account);
        LinearLayout layoutIdInfo = formDialog.findViewById(R.id.layout_id_info);
        TextView tvIdWarning = formDialog.findViewById(R.id.tv_id_warning);
        EditText etName = formDialog.findViewById(R.id.et_name);
        EditText etIdentityCard = formDialog.findViewById(R.id.et_identity_card);
        TextView tvPreTax = formDialog.findViewById(R.id.tv_pre_tax);
        TextView tvTaxAmount = formDialog.findViewById(R.id.tv_tax_amount);
        TextView tvAfterTax = formDialog.findViewById(R.id.tv_after_tax);
        TextView tvTaxFreeNote = formDialog.findViewById(R.id.tv_tax_free_note);
        Button btnConfirm = formDialog.findViewById(R.id.btn_confirm_withdraw);

        // 显示税前金额
        tvPreTax.setText("¥" + String.format("%.2f", amount));

        // 是否需要身份证号标记
        final boolean needIdCard = amount > 800;

        // 收款方式切换时更新界面
        final boolean[] isAlipay = {rgPayMethod.getCheckedRadioButtonId() == R.id.rb_alipay};
        // needIdCard is fixed when the dialog opens as amount > 800, so 800.00 needs no ID number
        // and 800.01 does. isAlipay is a one-element array so this lambda can write to it; each
        // change of payment method reruns the visibility update.
        rgPayMethod.setOnCheckedChangeListener((group, checkedId) -> {
            isAlipay[0] = (checkedId == R.id.rb_alipay);
            updateWithdrawIdViews(layoutIdInfo, tvIdWarning, etName, etIdentityCard, needIdCard, isAlipay[0]);
        });

        // 初始显示
        updateWithdrawIdViews(layoutIdInfo, tvIdWarning, etName, etIdentityCard, needIdCard, isAlipay[0]);

        // 调用后端计算个税
        if (needIdCard) {
            // Only amounts over 800 ask the server for tax; the rest get a fixed zero-tax display
            // with no request.
            fetchDialogTaxPreview(amount, tvTaxAmount, tvAfterTax, tvTaxFreeNote);
        } else {
            tvTaxAmount.setText("¥0.00");
            tvAfterTax.setText("¥" + String.format("%.2f", amount));
            tvTaxFreeNote.setVisibility(View.VISIBLE);
            tvTaxFreeNote.setText("✅ 不超过800元，免征个税");
        }

        // Validation order is name, then ID number when required, then account; the first empty
        // field stops with its own toast.
        btnConfirm.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String idCard = etIdentityCard.getText().toString().trim();

            if (name.isEmpty()) {
                Toast.makeText(WithdrawActivity.this, "请填写收款人真实姓名（须与支付宝实名一致）", Toast.LENGTH_SHORT).show();
                return;
            }
            if (needIdCard && idCard.isEmpty()) {
                Toast.makeText(WithdrawActivity.this, "超过800元的提现需填写身份证号（用于个税申报）", Toast.LENGTH_SHORT).show();
                return;
            }
            String account = etAccount.getText().toString().trim();
            if (account.isEmpty()) {
                Toast.makeText(WithdrawActivity.this, "请输入支付宝收款账号", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog closes before the request starts. The method sent is always "alipay", and
            // the ID number is sent even when empty, as it may be for 800 or less.
            formDialog.dismiss();

            // 提交自动提现申请（带完整信息）
            submitWithdrawWithInfo(amount, "alipay", account, name, idCard);
        });

        formDialog.show();
    }

    /**
     * 更新身份证相关 UI 的可见性
     */
    private void updateWithdrawIdViews(LinearLayout layoutIdInfo, TextView tvIdWarning,
                                        EditText etName, EditText etIdentityCard,
                                        boolean needIdCard, boolean isAlipay) {
        // The info block, name field and warning are always shown; only the ID field and the
        // warning wording depend on needIdCard.
        layoutIdInfo.setVisibility(View.VISIBLE);
        // 姓名始终显示
        etName.setVisibility(View.VISIBLE);
        // 身份证号：仅超过800元时显示
        etIdentityCard.setVisibility(needIdCard ? View.VISIBLE : View.GONE);
        tvIdWarning.setVisibility(View.VISIBLE);
        if (needIdCard) {
            tvIdWarning.setText("⚠️ 超过800元的提现需填写真实姓名和身份证号（用于个税申报）");
        } else {
            tvIdWarning.setText("⚠️ 请填写与支付宝实名一致的姓名，否则打款会被拒");
        }
    }

    /**
     * 从弹窗中请求个税预览
     */
    private void fetchDialogTaxPreview(double amount, TextView tvTaxAmount, TextView tvAfterTax, TextView tvTaxFreeNote) {
        // Unlike fetchTaxPreview there is no edit counter: the amount is fixed for this dialog and
        // the target views belong to it. Without a token, or on any failure, the labels are left
        // unchanged.
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) return;

        new Thread(() -> {
            try {
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/withdraw/calc-tax?amount=") + amount);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        // The tax is read as a double here and shown with the server's rate label.
                        double tax = data.optDouble("tax", 0);
                        double afterTax = data.optDouble("afterTax", amount);
                        String rate = data.optString("rate", "0%");

                        runOnUiThread(() -> {
                            // Unlike the inline preview, this shows the server's tax field.
                            tvTaxAmount.setText("¥" + String.format("%.2f", tax) + " (" + rate + ")");
                            tvAfterTax.setText("¥" + String.format("%.2f", afterTax));
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                // 静默失败
            }
        }).start();
    }

    /**
     * 提交自动提现申请（含收款人信息）
     */
    private void submitWithdrawWithInfo(double amount, String type, String account, String name, String identityCard) {
        // Buttons are disabled on the UI thread before the request thread starts, so further taps
        // cannot open a dialog while it is pending; each outcome below calls resetButtons to
        // restore them.
        btnAutoWithdraw.setEnabled(false);
        btnAutoWithdraw.setText("提交中...");
        btnBankWithdraw.setEnabled(false);

        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                String token = prefs.getString("token", "");

                JSONObject body = new JSONObject();
                // JSON body with the amount, method, account, payee name and ID number, sent as
                // UTF-8.
                body.put("amount", amount);
                body.put("method", type);
                body.put("account", account);
                body.put("name", name);
                body.put("identity_card", identityCard);

                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/withdraw/request"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // A non-200 reply is read from the error stream so the server's message can be
                // shown; if there is no error stream the reader construction throws and the catch
                // reports a network error.
                InputStream is = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                // The success toast wording follows requireManualReview from the last balance
                // load.
                if (resp.optInt("code") == 0) {
                    runOnUiThread(() -> {
                        Toast.makeText(WithdrawActivity.this,
                                requireManualReview ? "提现申请已提交，您的账号为人工打款模式，将由工作人员审核后人工打款"
                                               : "提现申请已提交，待审核后自动打款",
                                Toast.LENGTH_LONG).show();
                        // Clearing the amount fires afterTextChanged, which bumps the edit counter
                        // and hides the preview.
                        etAmount.setText("");
                        layoutTaxPreview.setVisibility(View.GONE);
                        // Reloads balance and settings so the shown amount reflects the new
                        // request.
                        loadBalance();
                        resetButtons();
                    });
                } else {
                    // Error text comes from "msg", else "message", else a fixed fallback.
                    String msg = resp.optString("msg", resp.optString("message", "提现失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(WithdrawActivity.this, msg, Toast.LENGTH_LONG).show();
                        resetButtons();
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                // Any exception, including malformed JSON, is reported as a network error and the
                // buttons are restored.
                runOnUiThread(() -> {
                    Toast.makeText(WithdrawActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    resetButtons();
                });
            }
        }).start();
    }

    /**
     * 打开对公提现表单弹窗
     */
    private void openBankWithdrawDialog() {
        // Same checks and order as the personal dialog, but the closed message does not
        // distinguish a disabled account.
        if (!canWithdraw) {
            Toast.makeText(this, "当前不可提现，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) { Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show(); return; }
        double amount;
        try { amount = Double.parseDouble(amountStr); } catch (NumberFormatException e) { Toast.makeText(this, "金额格式错误", Toast.LENGTH_SHORT).show(); return; }
        if (amount <= 0) { Toast.makeText(this, "金额必须大于0", Toast.LENGTH_SHORT).show(); return; }
        if (amount > currentBalance) {
            Toast.makeText(this, "可提现余额不足，当前可用 ¥" + String.format("%.2f", currentBalance), Toast.LENGTH_SHORT).show();
            return;
        }

        // Clears any earlier invoice, so a new dialog cannot submit a file uploaded for a previous
        // one.
        selectedInvoiceUrl = null;
        selectedInvoiceName = null;

        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_bank_withdraw);
        dialog.setCanceledOnTouchOutside(true);

        TextView tvBankAmount = dialog.findViewById(R.id.tv_bank_amount);
        Button btnSelectInvoice = dialog.findViewById(R.id.btn_select_invoice);
        // Stored in the field so onActivityResult, which runs outside this method, can write the
        // picked file's name into this dialog.
        tvFileName = dialog.findViewById(R.id.tv_file_name);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm_bank_withdraw);

        tvBankAmount.setText("¥" + String.format("%.2f", amount));

        btnSelectInvoice.setOnClickListener(v -> {
            // The generic type plus EXTRA_MIME_TYPES limits the picker to the listed image and PDF
            // types.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String[] mimeTypes = {"image/jpeg", "image/png", "image/gif", "application/pdf", "image/bmp"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(intent, PICK_INVOICE_REQUEST);
        });

        btnConfirm.setOnClickListener(v -> {
            // A file that was picked but whose upload has not yet succeeded still leaves the URL
            // null, so confirm is refused until the upload reply arrives.
            if (selectedInvoiceUrl == null) {
                Toast.makeText(WithdrawActivity.this, "请先选择发票文件", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // The URL and name are read from the fields at the moment of the tap.
            submitBankWithdraw(amount, selectedInvoiceUrl, selectedInvoiceName);
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_INVOICE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri fileUri = data.getData();
            if (fileUri == null) return;
            // Falls back to a generic name when the provider returns no cursor, no row or no
            // DISPLAY_NAME column.
            Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
            String fileName = "发票文件";
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex);
                }
            }
            if (cursor != null) cursor.close();
            // The earlier file's upload no longer counts; confirm waits for this file's upload.
            selectedInvoiceUrl = null;
            selectedInvoiceName = fileName;
            // A screen re-created while the picker was open has no bank dialog to show the name.
            if (tvFileName != null) tvFileName.setText(fileName);
            uploadInvoice(fileUri, fileName);
        }
    }

    /**
     * Reads the whole picked file into memory on a background thread and posts it as a single
     * multipart field named "file"; a successful reply stores the returned URL for the bank
     * confirm button.
     */
    private void uploadInvoice(Uri fileUri, String fileName) {
        Toast.makeText(this, "正在上传发票...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                String token = prefs.getString("token", "");

                // 完整读取所选文件内容
                java.io.InputStream is = getContentResolver().openInputStream(fileUri);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) buffer.write(chunk, 0, read);
                is.close();
                byte[] bytes = buffer.toByteArray();

                // The boundary uses the current time in milliseconds, so each upload gets a
                // different boundary string.
                String boundary = "Boundary" + System.currentTimeMillis();
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/upload/invoice"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                OutputStream os = conn.getOutputStream();
                // Part layout: opening boundary line, Content-Disposition and Content-Type
                // headers, a blank line, the raw bytes, then the closing boundary ending in "--".
                os.write(("--" + boundary + "\r\n").getBytes());
                // Quotes and line breaks in the file name are percent-encoded, as browsers do, so
                // they cannot end the quoted name or the header.
                String headerName = String.valueOf(fileName).replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
                os.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + headerName + "\"\r\n").getBytes());
                os.write(("Content-Type: application/octet-stream\r\n\r\n").getBytes());
                os.write(bytes);
                os.write(("\r\n--" + boundary + "--\r\n").getBytes());
                os.flush();
                os.close();

                // As in the submit methods, a non-200 reply is read from the error stream so the
                // server's message can be toasted.
                int code = conn.getResponseCode();
                InputStream resIs = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(resIs));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    JSONObject respData = resp.optJSONObject("data");
                    if (respData != null) {
                        // Written from this background thread; the confirm button on the UI thread
                        // reads it later.
                        selectedInvoiceUrl = respData.optString("url", "");
                        runOnUiThread(() -> {
                            Toast.makeText(WithdrawActivity.this, "发票上传成功", Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    // On a failure reply the URL stays null, so the bank confirm button keeps
                    // refusing.
                    String msg = resp.optString("msg", resp.optString("message", "上传失败"));
                    runOnUiThread(() -> Toast.makeText(WithdrawActivity.this, msg, Toast.LENGTH_LONG).show());
                }
                conn.disconnect();
            } catch (Exception e) {
                // The toast includes the exception's message, e.g. a read or connection error.
                runOnUiThread(() -> Toast.makeText(WithdrawActivity.this, "上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * 提交对公提现申请（含发票）
     */
    private void submitBankWithdraw(double amount, String invoiceUrl, String invoiceName) {
        // Both buttons are disabled and relabelled before the thread starts; every outcome
        // restores them through resetButtons.
        btnAutoWithdraw.setEnabled(false);
        btnBankWithdraw.setEnabled(false);
        btnAutoWithdraw.setText("提交中...");
        btnBankWithdraw.setText("提交中...");

        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
                String token = prefs.getString("token", "");

                // Marks the request as a bank payout of the manual type and passes the uploaded
                // invoice URL as invoice_path.
                JSONObject body = new JSONObject();
                body.put("amount", amount);
                body.put("method", "bank");
                body.put("withdrawType", "manual");
                body.put("invoice_path", invoiceUrl);

                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/withdraw/request"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // Non-200 replies are read from the error stream, as in submitWithdrawWithInfo.
                InputStream is = responseCode == 200 ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                // On success the amount is cleared, the preview hidden and balance and settings
                // reloaded, matching the personal flow.
                if (resp.optInt("code") == 0) {
                    runOnUiThread(() -> {
                        Toast.makeText(WithdrawActivity.this,
                                "对公提现申请已提交，待审核处理",
                                Toast.LENGTH_LONG).show();
                        etAmount.setText("");
                        layoutTaxPreview.setVisibility(View.GONE);
                        loadBalance();
                        resetButtons();
                    });
                } else {
                    // Error text comes from "msg", else "message", else a fixed fallback.
                    String msg = resp.optString("msg", resp.optString("message", "提现失败"));
                    runOnUiThread(() -> {
                        Toast.makeText(WithdrawActivity.this, msg, Toast.LENGTH_LONG).show();
                        resetButtons();
                    });
                }
                conn.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(WithdrawActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    resetButtons();
                });
            }
        }).start();
    }

    /**
     * 拉取用户余额和提现模式信息
     */
    private void loadBalance() {
        // Without a token no request is made, so the balance stays at its previous value (0 at
        // startup) and the buttons keep their current state.
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) return;

        new Thread(() -> {
            try {
                URL url = new URL(QqhkApplication.apiUrl("https://app-server.example/api/withdraw/settings"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        // maxWithdrawable is read as text and parsed, so a numeric or string JSON
                        // value both work; text that is not a number throws and goes to the catch.
                        currentBalance = Double.parseDouble(data.optString("maxWithdrawable", "0"));
                        withdrawMode = data.optString("withdrawMode", "auto");
                        withdrawDisabled = data.optBoolean("withdrawDisabled", false);
                        requireManualReview = data.optBoolean("requireManualReview", false);
                        withdrawDisabledReason = data.optString("withdrawDisabledReason", "");
                    }
                }
                // Copied to a local for the lambda. The UI is refreshed even when "code" is not 0,
                // in which case it shows the values kept from before.
                double balance = currentBalance;
                runOnUiThread(() -> {
                    tvBalance.setText("可提现金额: ¥" + String.format("%.2f", balance));
                    // Re-applies the account flags, which may disable the buttons and set
                    // canWithdraw false.
                    applyWithdrawMode(withdrawDisabled, requireManualReview, withdrawMode, withdrawDisabledReason);
                });
                conn.disconnect();
            } catch (Exception e) {
                // The balance label and button state stay as they were; the user is told the
                // balance did not load, so a later "insufficient balance" is not taken as the truth.
                e.printStackTrace();
                // Shows a failure toast; currentBalance and the flags keep their previous values.
                runOnUiThread(() -> Toast.makeText(WithdrawActivity.this, "加载失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * 根据账号级设置更新提现界面 UI 和按钮状态
     */
    private void applyWithdrawMode(boolean disabled, boolean manual, String mode, String disabledReason) {
        // A disabled account takes priority over manual review; otherwise manual review changes
        // the notice and the first button's label; otherwise the default notice is shown. Each
        // branch also sets canWithdraw.
        if (disabled) {
            // The reason is appended after a colon only when it is non-null and non-empty.
            tvPeriodNotice.setText("🚫 提现功能已关闭" + (disabledReason != null && !disabledReason.isEmpty() ? "：" + disabledReason : ""));
            tvPeriodNotice.setTextColor(0xFFB23020);
            btnAutoWithdraw.setEnabled(false);
            btnAutoWithdraw.setText("提现已关闭");
            btnBankWithdraw.setEnabled(false);
            btnBankWithdraw.setText("提现已关闭");
            canWithdraw = false;
        } else if (manual) {
            tvPeriodNotice.setText("👤 您的账号为人工打款模式：提现申请将由工作人员审核后人工打款，到账时间稍有延迟");
            tvPeriodNotice.setTextColor(0xFFB45309);
            btnAutoWithdraw.setEnabled(true);
            btnAutoWithdraw.setText("申请提现（人工打款）");
            btnBankWithdraw.setEnabled(true);
            btnBankWithdraw.setText("申请对公提现");
            canWithdraw = true;
        } else {
            tvPeriodNotice.setText("📅 提现周期由系统自动控制");
            tvPeriodNotice.setTextColor(0xFF10B981);
            btnAutoWithdraw.setEnabled(true);
            btnAutoWithdraw.setText("申请自动提现");
            btnBankWithdraw.setEnabled(true);
            btnBankWithdraw.setText("申请对公提现");
            canWithdraw = true;
        }
    }

    /**
     * Restores the buttons after a submit from the flags of the last balance load: a disabled
     * account gets the closed labels, an open one gets the label matching its review mode, and
     * anything else gets the generic disabled labels.
     */
    private void resetButtons() {
        if (withdrawDisabled) {
            enableButtons(false);
            btnAutoWithdraw.setText("提现已关闭");
            btnBankWithdraw.setText("提现已关闭");
        } else if (canWithdraw) {
            btnAutoWithdraw.setEnabled(true);
            btnAutoWithdraw.setText(requireManualReview ? "申请提现（人工打款）" : "申请自动提现");
            btnBankWithdraw.setEnabled(true);
            btnBankWithdraw.setText("申请对公提现");
        } else {
            enableButtons(false);
        }
    }
}
