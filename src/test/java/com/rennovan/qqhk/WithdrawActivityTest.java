/*
 * Robolectric tests of the withdrawal screen against the TestServer rule's server. They cover the
 * tax preview, the checks on the automatic-withdrawal form, a refusal by the server, a bank
 * withdrawal with an uploaded invoice, and the history link. open() logs in, grants 20,000,000
 * coins, exchanges them all through the server and waits for ¥2000.00 to show. It stores the token
 * for tests that post further requests. An invoice pick is simulated by registering a content
 * address on the shadow content resolver, with a byte stream and a display-name cursor.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {
    @Rule public TestServer api = new TestServer();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the screen for a user who exchanged coins worth ¥2000, once the settings show. */
    private String token;

    /**
     * At the wallet's rate of 10000 coins per yuan, 20,000,000 coins give 20,000,000 / 10000 =
     * ¥2000.00.
     */
    private WithdrawActivity open() throws Exception {
        token = api.loginAs("13800000001");
        api.server.grant(token, "ad", 20_000_000, "看广告");
        api.post(token, "/api/user/exchange", "{\"coins\":20000000}");
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestServer.waitFor(() -> text(root, R.id.tv_balance).equals("可提现金额: ¥2000.00"));
        return activity;
    }

    /**
     * Setting the text fires the field's text watchers, which is how the typed amount reaches the
     * screen.
     */
    private static void setText(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    @Test
    public void typedAmountShowsTaxPreviewOnlyAbove800() throws Exception {
        View root = open().getWindow().getDecorView();
        setText(root, R.id.et_amount, "1000");
        // The preview may change only after posted work runs, so the test waits for the amount to
        // appear in it.
        TestServer.waitFor(() -> text(root, R.id.tv_tax_preview).contains("1000.00"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_tax_preview).getVisibility());
        // The figures fit a 20% tax on the part above ¥800: (1000 − 800) × 0.2 = 40, and 1000 − 40
        // = 960. At exactly 800 the tax is 0.
        assertEquals("税前 ¥1000.00  |  个税 ¥40.00 (20%)  |  到账 ¥960.00", text(root, R.id.tv_tax_preview));

        setText(root, R.id.et_amount, "800");
        TestServer.waitFor(() -> text(root, R.id.tv_tax_preview).contains("800.00"));
        assertEquals("税前 ¥800.00  |  个税 ¥0.00 (0%)  |  到账 ¥800.00", text(root, R.id.tv_tax_preview));
    }

    @Test
    public void autoWithdrawFormChecksNameIdCardAndAccount() throws Exception {
        WithdrawActivity activity = open();
        View root = activity.getWindow().getDecorView();
        setText(root, R.id.et_amount, "900.50");
        activity.findViewById(R.id.btn_auto_withdraw).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // 900.50 gives (900.50 − 800) × 0.2 = 20.10 tax, and 900.50 − 20.10 = 880.40 paid out.
        TestServer.waitFor(() -> text(form.getWindow().getDecorView(), R.id.tv_after_tax).equals("¥880.40"));
        assertEquals("¥20.10 (20%)", ((TextView) form.findViewById(R.id.tv_tax_amount)).getText().toString());

        View confirm = form.findViewById(R.id.btn_confirm_withdraw);
        // Each confirm with a missing field shows a toast and leaves the form open. The fields are
        // checked in order: name, then ID card (required above ¥800), then account.
        confirm.performClick();
        assertEquals("请填写收款人真实姓名（须与支付宝实名一致）", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_name)).setText("张三");
        confirm.performClick();
        assertEquals("超过800元的提现需填写身份证号（用于个税申报）", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_identity_card)).setText("110101199001011234");
        confirm.performClick();
        assertEquals("请输入支付宝收款账号", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_account)).setText("zhangsan@example.com");
        confirm.performClick();
        // A complete form closes, and the balance drops from 2000 to 2000 − 900.50 = 1099.50.
        assertFalse(form.isShowing());
        TestServer.waitFor(() -> text(root, R.id.tv_balance).equals("可提现金额: ¥1099.50"));
        assertEquals("提现申请已提交，待审核后自动打款", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusesWithdrawalBeyondItsBalance() throws Exception {
        WithdrawActivity activity = open();
        // Another withdrawal leaves ¥200 while the screen still shows ¥2000.
        api.post(token, "/api/withdraw/request", "{\"amount\":1800,\"method\":\"alipay\",\"account\":\"a@example.com\","
                + "\"name\":\"张三\",\"identity_card\":\"110101199001011234\"}");
        // ¥500 is under the screen's ¥2000 and under ¥800, so no ID card is needed and the request
        // reaches the server. The server's ¥200 is too little, so it refuses.
        setText(activity.getWindow().getDecorView(), R.id.et_amount, "500");
        activity.findViewById(R.id.btn_auto_withdraw).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.et_name)).setText("张三");
        ((TextView) form.findViewById(R.id.et_account)).setText("zhangsan@example.com");
        form.findViewById(R.id.btn_confirm_withdraw).performClick();
        TestServer.waitFor(() -> "可提现余额不足".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bankWithdrawUploadsPickedInvoiceAndSends() throws Exception {
        WithdrawActivity activity = open();
        View root = activity.getWindow().getDecorView();
        setText(root, R.id.et_amount, "500");
        activity.findViewById(R.id.btn_bank_withdraw).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("¥500.00", ((TextView) dialog.findViewById(R.id.tv_bank_amount)).getText().toString());
        View confirm = dialog.findViewById(R.id.btn_confirm_bank_withdraw);
        confirm.performClick();
        // Confirming before an invoice has been picked is refused on the screen.
        assertEquals("请先选择发票文件", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.btn_select_invoice).performClick();
        // The pick is started for a result. receiveResult then delivers the chosen address back to
        // the activity as the picker would.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri invoice = offerInvoice(activity);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(invoice));
        TestServer.waitFor(() -> "发票上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The file name comes from the DISPLAY_NAME column of the cursor that offerInvoice
        // registered.
        assertEquals("invoice-7.pdf", ((TextView) dialog.findViewById(R.id.tv_file_name)).getText().toString());

        confirm.performClick();
        // After the bank withdrawal the balance drops from 2000 to 2000 − 500 = 1500.
        TestServer.waitFor(() -> text(root, R.id.tv_balance).equals("可提现金额: ¥1500.00"));
        assertEquals("对公提现申请已提交，待审核处理", ShadowToast.getTextOfLatestToast());

        // The pick comes back to a screen re-created while the picker was open, with no dialog.
        WithdrawActivity again = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        // onActivityResult is called directly with the first pick's request code on a fresh screen
        // that has no dialog, and the upload must still succeed.
        again.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(offerInvoice(again)));
        TestServer.waitFor(() -> "发票上传成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the document provider serve invoice-7.pdf, and returns its address. */
    private static Uri offerInvoice(Activity activity) throws Exception {
        // The address only serves as a key: the resolver returns the registered bytes when the app
        // opens it, and the cursor when the app queries it.
        Uri invoice = Uri.parse("content://com.example.documents/invoice/7");
        shadowOf(activity.getContentResolver()).registerInputStream(invoice,
                new ByteArrayInputStream("%PDF-1.4 发票".getBytes("UTF-8")));
        RoboCursor name = new RoboCursor();
        name.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"invoice-7.pdf"}});
        shadowOf(activity.getContentResolver()).setCursor(invoice, name);
        return invoice;
    }

    @Test
    public void historyLinkShowsWithdrawals() throws Exception {
        WithdrawActivity activity = open();
        activity.findViewById(R.id.tv_withdraw_history).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WithdrawHistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("withdraw", started.getStringExtra("mode"));
    }
}
