/*
 * Drives four account screens against the in-process stub server held by the TestServer rule: a
 * test logs in when the screen needs a user, fills fields, clicks save and checks the outcome.
 * Refusals are checked right after the click through the latest toast. Successful saves go through
 * the server, so the test polls until the activity finishes.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** EditProfile, SecuritySetup, Privacy and UserAgreement, each through its screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void nicknameIsSavedAndProfileShowsIt() {
        // Logged in before the screen is built, so the save later in the test runs under this
        // account.
        api.loginAs("13800000001");
        EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
        edit.findViewById(R.id.btn_save).performClick();
        // An empty nickname is refused on the spot: the toast is there right after the click and
        // the screen stays open.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.et_nickname)).setText("小明");
        edit.findViewById(R.id.btn_save).performClick();
        TestServer.waitFor(edit::isFinishing);
        Intent back = shadowOf(edit).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals compares the whole flag set, so CLEAR_TOP must be the only flag on the
        // intent back to the profile.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());

        // The profile is built from that very intent; its nickname arrives from the server later,
        // hence the wait below.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, back).setup().get();
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        TestServer.waitFor(() -> nickname.getText().toString().equals("小明"));
    }

    @Test
    public void securityQuestionsAreSavedAndAnEmptyAnswerRefused() {
        api.loginAs("13800000001");
        SecuritySetupActivity setup = Robolectric.setupActivity(SecuritySetupActivity.class);
        ((EditText) setup.findViewById(R.id.et_a1)).setText("北京");
        ((EditText) setup.findViewById(R.id.et_a3)).setText("实验小学");
        setup.findViewById(R.id.btn_save).performClick();
        // Answers 1 and 3 are filled and answer 2 is empty, so the refusal names the second
        // question.
        assertEquals("请填写第2个问题和答案", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());

        ((EditText) setup.findViewById(R.id.et_a2)).setText("王芳");
        setup.findViewById(R.id.btn_save).performClick();
        TestServer.waitFor(setup::isFinishing);
        assertEquals("安全问题已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyAndAgreementShowTheirTextWithTheAppName() {
        String privacy = pageText(Robolectric.setupActivity(PrivacyActivity.class));
        String agreement = pageText(Robolectric.setupActivity(UserAgreementActivity.class));
        assertTrue(privacy.startsWith("乾乾惠坤隐私政策"));
        assertTrue(agreement.startsWith("乾乾惠坤用户协议"));
    }

    /**
     * Relies on the page layout: the content frame's first child is a ScrollView whose first child
     * is the single TextView holding the whole text.
     */
    private static String pageText(android.app.Activity activity) {
        ScrollView page = (ScrollView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) page.getChildAt(0)).getText().toString();
    }
}
