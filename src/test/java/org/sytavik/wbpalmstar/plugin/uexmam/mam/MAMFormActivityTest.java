/*
 * Drives MAMFormActivity under Robolectric against a MamServer started for each test. The tests
 * check which views it shows, the toasts its checks raise, the states it keeps in the mamStatus
 * preferences and the result it finishes with. Helpers start the activity with the SoftToken,
 * auditType and authType extras and look up form fields by their tag. A wait helper runs the main
 * looper until a view or a dialog appears.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.mamserver.MamServer;
import org.sytavik.wbpalmstar.engine.WidgetData;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.widgetone.aaajo10005.R;

@RunWith(RobolectricTestRunner.class)
public class MAMFormActivityTest {

    // the ids that MAMFormActivity gives its views
    private static final int ACTIVE_BUTTON = 2, POLICIES = 3, ACTIVE_TEXT = 5, FORM = 6, PASSIVE_TEXT = 7,
            PASSIVE_BUTTON = 9, PASSIVE_LAYOUT = 10, CODE_ENTRY = 12, CODE = 200;
    /**
     * Text of the dialog shown when authentication completes; waitForDialog matches it exactly.
     */
    private static final String FINISHED = "您已经完成了身份认证，感谢您使用本软件！";

    private MamServer server;
    /**
     * The mamStatus preferences, where the tests read status, auditSid, accessToken and
     * authorizeID.
     */
    private SharedPreferences status;

    /**
     * Runs before each test, so each starts its own server and resets the static root widget that
     * every test shares.
     */
    @Before
    public void setUp() throws Exception {
        server = new MamServer(MamServer.PORT);
        EUExUtil.init(RuntimeEnvironment.getApplication());
        AnalyticsAgent.m_rootWgt = new WidgetData();
        AnalyticsAgent.m_rootWgt.m_appId = "aaajo10005";
        status = RuntimeEnvironment.getApplication().getSharedPreferences("mamStatus", 0);
    }

    /**
     * Stops the server that setUp started for this test.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume; a null auditType or authType is
     * put as a null string extra.
     */
    private static MAMFormActivity start(String auditType, String authType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MAMFormActivity.class)
                .putExtra("SoftToken", "device-1").putExtra("auditType", auditType).putExtra("authType", authType);
        return Robolectric.buildActivity(MAMFormActivity.class, intent).setup().get();
    }

    /**
     * Finds the form child whose tag has the name as its second ';' part, as in 0;name;姓名; a child
     * whose tag has no ';' would throw out of bounds.
     */
    private static EditText field(Activity activity, String name) {
        ViewGroup form = activity.findViewById(FORM);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i).getTag() != null && form.getChildAt(i).getTag().toString().split(";")[1].equals(name)) {
                return (EditText) form.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Runs the main looper until a dialog with the message shows, and returns that dialog. */
    static AlertDialog waitForDialog(String message) {
        // getLatestAlertDialog may still be an earlier dialog, so the wait lasts until the newest
        // one carries this exact message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * With auditType Active and no stored status, two policies load, and the apply button stays
     * hidden until a policy is picked.
     */
    @Test
    public void activeApplyOfThePickedPolicyShowsTheCodeEntry() {
        MAMFormActivity activity = start("Active", null);
        ViewGroup policies = activity.findViewById(POLICIES);
        waitFor(() -> policies.getChildCount() == 2);
        assertEquals(View.GONE, visibility(activity, PASSIVE_TEXT));
        assertEquals(View.GONE, visibility(activity, ACTIVE_BUTTON));

        // Picking the first policy is what shows the apply button and the fields the field helper
        // searches.
        policies.getChildAt(0).performClick();
        waitFor(() -> visibility(activity, ACTIVE_BUTTON) == View.VISIBLE);
        View apply = activity.findViewById(ACTIVE_BUTTON);
        apply.performClick();
        // Each click is made with one bad field and expects that field's toast; an empty name is
        // refused first.
        assertEquals("姓名不能为空!", ShadowToast.getTextOfLatestToast());
        field(activity, "name").setText("张三");
        field(activity, "jobNo").setText("1001");
        // Five digits, 12345, fail the mobile check while 1001 passes as job number; next, 10a
        // fails the digits-only job number check once the mobile has 11 digits.
        field(activity, "mobileNo").setText("12345");
        apply.performClick();
        assertEquals("手机号码不是有效的手机号码!", ShadowToast.getTextOfLatestToast());
        field(activity, "jobNo").setText("10a");
        field(activity, "mobileNo").setText("13812345678");
        apply.performClick();
        assertEquals("工号必须为数字!", ShadowToast.getTextOfLatestToast());
        field(activity, "jobNo").setText("1001");
        apply.performClick();

        // Once the apply reply is handled on the looper, the form is hidden and the code entry
        // shows, with status committed_audit and an auditSid stored.
        waitFor(() -> visibility(activity, CODE_ENTRY) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, FORM));
        assertEquals(MAMFormActivity.committed_audit, status.getInt("status", -1));
        assertTrue(status.contains("auditSid"));
    }

    @Test
    public void codeEntryBindsTheDeviceAndReturnsTheAuthorizeID() throws Exception {
        // an audit submitted earlier, as the active apply leaves it
        List<NameValuePair> fields = List.of(new BasicNameValuePair("policyName", "访客认证"));
        // Posting policyName to /term/<SoftToken>/ returns a reply whose info field is itself a
        // JSON string, hence the two parses to reach auditSid.
        String reply = AnalyticsHttpClient.sendPostDataByNameValuePair(
                RuntimeEnvironment.getApplication().getString(R.string.mam_host) + "/term/device-1/", fields, null);
        String auditSid = new JSONObject(new JSONObject(reply).getString("info")).getString("auditSid");
        // commit writes at once, so the activity started next already reads status committed_audit
        // and this auditSid.
        status.edit().putInt("status", MAMFormActivity.committed_audit).putString("auditSid", auditSid).commit();

        // With null extras and a committed audit stored, the activity opens straight on the code
        // entry.
        MAMFormActivity activity = start(null, null);
        assertEquals(View.VISIBLE, visibility(activity, CODE_ENTRY));
        assertEquals(View.VISIBLE, visibility(activity, PASSIVE_TEXT));
        EditText code = activity.findViewById(CODE);
        // The code entry's third child is its submit button.
        View submit = ((ViewGroup) activity.findViewById(CODE_ENTRY)).getChildAt(2);
        code.setText("12345");
        submit.performClick();
        // Five digits are refused before any request; the code must have six.
        assertEquals("验证码必须是6位密码!", ShadowToast.getTextOfLatestToast());

        // A wrong six-digit code reloads the two policies but keeps status committed_audit and
        // stores no accessToken.
        code.setText("000000");
        submit.performClick();
        ViewGroup policies = activity.findViewById(POLICIES);
        waitFor(() -> policies.getChildCount() == 2);
        assertEquals(MAMFormActivity.committed_audit, status.getInt("status", -1));
        assertNull(status.getString("accessToken", null));

        code.setText(MamServer.CODE);
        submit.performClick();
        waitForDialog(FINISHED);
        // The one-element array lets the lambda record the call; the static callback is set after
        // the dialog shows but before its button is clicked, and it must run on that click.
        boolean[] called = {false};
        MAMFormActivity.setFinishCallback(() -> called[0] = true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Finishing sets RESULT_OK with result 1 and the same authorizeID stored in mamStatus.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra("result", -1));
        assertFalse(result.getStringExtra("authorizeID").isEmpty());
        assertEquals(status.getString("authorizeID", null), result.getStringExtra("authorizeID"));
        assertTrue(called[0]);
    }

    /**
     * Passive mode hides all four active views and shows a password field, the passive layout's
     * second child, with its own submit button.
     */
    @Test
    public void passivePasswordBindsTheDeviceDirectly() {
        MAMFormActivity activity = start("Passive", null);
        for (int id : new int[] {ACTIVE_TEXT, POLICIES, FORM, ACTIVE_BUTTON}) {
            assertEquals(View.GONE, visibility(activity, id));
        }
        EditText password = (EditText) ((ViewGroup) activity.findViewById(PASSIVE_LAYOUT)).getChildAt(1);
        View submit = activity.findViewById(PASSIVE_BUTTON);
        assertEquals(View.VISIBLE, submit.getVisibility());
        password.setText("1234");
        submit.performClick();
        // Four digits are refused; the password must be 16 digits.
        assertEquals("认证密码必须为16位数字!", ShadowToast.getTextOfLatestToast());

        // MamServer.PASSWORD binds the device directly, to status bind, with no code step.
        password.setText(MamServer.PASSWORD);
        submit.performClick();
        waitForDialog(FINISHED);
        assertEquals(MAMFormActivity.bind, status.getInt("status", -1));
    }

    /**
     * Each pass presses back to raise the exit dialog and confirms it; a null authType finishes
     * with result 0, while InCourseOf finishes with no result intent.
     */
    @Test
    public void backKeyExitDialogReturnsZeroOrJustClosesInCourse() {
        for (String authType : new String[] {null, "InCourseOf"}) {
            MAMFormActivity activity = start("Passive", authType);
            // Both the down and the up event are sent, as a real key press would send them.
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(EResources.browser_exitdialog_msg, shadowOf(exit).getTitle());
            exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(activity::isFinishing);
            Intent result = shadowOf(activity).getResultIntent();
            if (authType == null) {
                assertEquals(0, result.getIntExtra("result", -1));
            } else {
                assertNull(result);
            }
        }
    }
}
