/*
 * Drives PolicyInfoActivity under Robolectric with a MamServer started for each test, passing a
 * policy as a JSON extra along with SoftToken, auditType and startType. The tests check that a
 * field is built for each inputType, tagged inputType;inputName;inputLabel, and that submit
 * validates fields in order. A valid submit leads to the SMS code entry or, for a Direct audit, to
 * waiting for the server's approval. Each way out has its own result code or next screen, and a
 * stub media store provider lets the photo field's camera path run.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.plugin.uexmam.mam.MAMFormActivityTest.waitForDialog;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.waitFor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.mamserver.MamServer;
import org.sytavik.wbpalmstar.engine.WidgetData;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.aaajo10005.R;

@RunWith(RobolectricTestRunner.class)
public class PolicyInfoActivityTest {

    /** A policy with a field of each input type. */
    private static final String ALL_TYPES = """
            {"policy": "全部字段", "fields": [
             {"inputLabel": "姓名", "inputName": "name", "inputType": 0},
             {"inputLabel": "工号", "inputName": "jobNo", "inputType": 1},
             {"inputLabel": "手机号码", "inputName": "mobileNo", "inputType": 2},
             {"inputLabel": "邮箱", "inputName": "email", "inputType": 3},
             {"inputLabel": "部门", "inputName": "department", "inputType": 4, "defaultValue": "市场",
              "optionsList": "[\\"研发\\",\\"市场\\"]"},
             {"inputLabel": "照片", "inputName": "photo", "inputType": 5},
             {"inputLabel": "密码", "inputName": "password", "inputType": 6}]}
            """;

    /**
     * Server for the current test; one test stops it early so the request fails.
     */
    private MamServer server;

    /**
     * m_widgetPath ends with '/' and gets a photo folder, where the scaled camera picture is
     * expected under photo/scan.
     */
    @Before
    public void setUp() throws Exception {
        server = new MamServer(MamServer.PORT);
        EUExUtil.init(RuntimeEnvironment.getApplication());
        AnalyticsAgent.m_rootWgt = new WidgetData();
        AnalyticsAgent.m_rootWgt.m_widgetPath = Files.createTempDirectory("widget") + "/";
        new File(AnalyticsAgent.m_rootWgt.m_widgetPath, "photo").mkdir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * startType goes in as an int extra; with 1, a failed retry goes on to MAMFormActivity.
     */
    private static PolicyInfoActivity start(String json, String auditType, int startType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyInfoActivity.class)
                .putExtra("SoftToken", "device-2").putExtra("auditType", auditType)
                .putExtra("startType", startType).putExtra("json", json);
        return Robolectric.buildActivity(PolicyInfoActivity.class, intent).setup().get();
    }

    /** The server's staff policy: name, job number, mobile number and department. */
    private static PolicyInfoActivity startStaff(String auditType, int startType) throws Exception {
        // Takes the first policy of the server's form list and passes it as a JSON string.
        return start(new JSONArray(MamServer.FORM).getJSONObject(0).toString(), auditType, startType);
    }

    /**
     * Unlike MAMFormActivityTest.field, this matches the name in any ';' part of the tag and
     * returns any view type, so spinners and image views are found too; a label equal to the name
     * would also match.
     */
    private static View field(Activity activity, String name) {
        ViewGroup form = activity.findViewById(R.id.formRelativeLayout);
        for (int i = 0; i < form.getChildCount(); i++) {
            Object tag = form.getChildAt(i).getTag();
            if (tag != null && Arrays.asList(tag.toString().split(";")).contains(name)) {
                return form.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    private static void set(Activity activity, String name, String value) {
        ((EditText) field(activity, name)).setText(value);
    }

    /**
     * Fills the staff policy's three text fields, leaves department on its default, submits and
     * waits for the code entry to show.
     */
    private static void submitStaff(PolicyInfoActivity activity) {
        set(activity, "name", "张三");
        set(activity, "jobNo", "1001");
        set(activity, "mobileNo", "13812345678");
        activity.findViewById(R.id.activeButton).performClick();
        waitFor(() -> activity.findViewById(R.id.lvRelativeLayout).getVisibility() == View.VISIBLE);
    }

    /**
     * Types the code and presses the entry button; the reply is not awaited here.
     */
    private static void enterCode(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.lvRelative_edittext)).setText(code);
        activity.findViewById(R.id.lvRelative_Button).performClick();
    }

    @Test
    public void showsAFieldOfEachInputTypeOrTheSmsNotice() {
        // Types 1, 2 and 6 give number, phone and password inputs, and each tag reads
        // inputType;inputName;inputLabel.
        PolicyInfoActivity activity = start(ALL_TYPES, null, 0);
        assertEquals("全部字段", ((TextView) activity.findViewById(R.id.title_textview)).getText().toString());
        assertEquals("0;name;姓名", field(activity, "name").getTag());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(activity, "jobNo")).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) field(activity, "mobileNo")).getInputType());
        assertEquals("3;email;邮箱", field(activity, "email").getTag());
        // The department spinner holds the two entries of optionsList, a JSON array held inside a
        // string.
        assertEquals(2, ((Spinner) field(activity, "department")).getAdapter().getCount());
        assertTrue(field(activity, "photo") instanceof ImageView);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) field(activity, "password")).getInputType());
        assertEquals(View.GONE, activity.findViewById(R.id.sms_textView).getVisibility());

        // A policy named SMS上报 with no fields shows the notice and builds an empty form.
        PolicyInfoActivity sms = start("{\"policy\": \"SMS上报\"}", null, 0);
        TextView notice = sms.findViewById(R.id.sms_textView);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getText().toString().startsWith("您选择了无账号绑定"));
        assertEquals(0, ((ViewGroup) sms.findViewById(R.id.formRelativeLayout)).getChildCount());
    }

    @Test
    public void submitRefusesEachBadField() {
        PolicyInfoActivity activity = start(ALL_TYPES, null, 0);
        View login = activity.findViewById(R.id.activeButton);
        // Each row sets one field, clicks and expects a toast; fixing a field lets the next
        // field's check run, so the rows also fix the order name, jobNo, mobileNo, email, photo.
        String[][] steps = {
            {"name", "", "姓名不能为空!"},
            {"name", "张三", "工号不能为空!"},
            {"jobNo", "10a", "工号必须为数字!"},
            {"jobNo", "1001", "手机号码不能为空!"},
            {"mobileNo", "12345678901", "手机号码不是有效的手机号码!"},
            {"mobileNo", "13812345678", "邮箱不能为空!"},
            {"email", "zhang@", "邮箱不是有效的邮箱地址!"},
            {"email", "zhang@example.cn", "照片不是有效的图片地址!"},
        };
        // 12345678901 has eleven digits and is still refused, while 13812345678 passes; zhang@
        // fails the email check, and with no picture taken the photo field is refused.
        for (String[] step : steps) {
            set(activity, step[0], step[1]);
            login.performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        // No row reaches the code entry, since the photo check fails while no picture has been
        // taken.
        assertEquals(View.GONE, activity.findViewById(R.id.lvRelativeLayout).getVisibility());
    }

    @Test
    public void submitShowsTheCodeEntryForTheRepliedMobile() throws Exception {
        // The code entry message names 13812345678, the mobile number that submitStaff entered,
        // and the code field takes numbers only.
        PolicyInfoActivity activity = startStaff(null, 0);
        submitStaff(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.formRelativeLayout).getVisibility());
        assertEquals("6位验证码已经发送到您的手机13812345678中。",
                ((TextView) activity.findViewById(R.id.lvRelative_textView)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER,
                ((EditText) activity.findViewById(R.id.lvRelative_edittext)).getInputType());
    }

    @Test
    public void rightCodeFinishesWithTheAuthorizeIdAndWrongCodeReturnsMinusTwo() throws Exception {
        // the stored token stays private: Android 7 and later refuse preference files that other apps can read
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        PolicyInfoActivity activity = startStaff(null, 0);
        submitStaff(activity);
        // A four-digit code is refused before any request.
        enterCode(activity, "1234");
        assertEquals("验证码必须是6位密码!", ShadowToast.getTextOfLatestToast());
        // The right code leads to the completion dialog; confirming it finishes with result 1 and
        // the stored authorizeID.
        enterCode(activity, MamServer.CODE);
        waitForDialog("您已经完成了身份认证").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("result", 0));
        assertEquals(activity.getSharedPreferences("mamStatus", 0).getString("authorizeID", null),
                result.getStringExtra("authorizeID"));
        assertFalse(result.getStringExtra("authorizeID").isEmpty());

        // A second activity given the wrong code 000000 finishes at once with result -2, while
        // MAMFormActivity stays open on a wrong code.
        PolicyInfoActivity wrong = startStaff(null, 0);
        submitStaff(wrong);
        enterCode(wrong, "000000");
        waitFor(wrong::isFinishing);
        assertEquals(-2, shadowOf(wrong).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void directAuditWaitsForTheServersApproval() throws Exception {
        // A Direct audit skips the code entry: the test waits for the stored auditSid, approves it
        // on the server and expects the completion dialog and status bind.
        PolicyInfoActivity activity = startStaff("Direct", 0);
        set(activity, "name", "张三");
        set(activity, "jobNo", "1001");
        set(activity, "mobileNo", "13812345678");
        activity.findViewById(R.id.activeButton).performClick();
        waitFor(() -> activity.getSharedPreferences("mamStatus", 0).contains("auditSid"));
        assertEquals(View.GONE, activity.findViewById(R.id.lvRelativeLayout).getVisibility());
        server.approve(activity.getSharedPreferences("mamStatus", 0).getString("auditSid", null));
        waitForDialog("您已经完成了身份认证");
        assertEquals(PolicyInfoActivity.bind, activity.getSharedPreferences("mamStatus", 0).getInt("status", 0));
    }

    /** The device's media store, which the camera intent asks to scan its file: it keeps the file's Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers the media store call by returning the path in arg as a file Uri under
         * EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This and the remaining operations only return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoFieldTakesTheCamerasPictureScaledOrSaysStorageIsMissing() throws Exception {
        // Registering the stub under MediaStore.AUTHORITY routes media store calls to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1L << 30 is 1073741824 bytes, 1 GiB, reported as available memory.
        memory.availMem = 1L << 30;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memory);
        PolicyInfoActivity activity = start(ALL_TYPES, null, 0);
        View photo = field(activity, "photo");

        // With storage removed, a click only raises the storage toast and starts no camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        photo.performClick();
        assertEquals(activity.getString(R.string.error_sdcard_is_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo.performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's EXTRA_OUTPUT Uri names the file the activity reads; the test writes a 1600
        // x 1200 JPEG there itself and then returns RESULT_OK.
        File picture = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The tag still has three parts, its third now the saved path under photo/scan; the saved
        // and the shown bitmaps are 800 wide, half of 1600, and the camera file is deleted.
        String[] tag = photo.getTag().toString().split(";");
        assertEquals(3, tag.length);
        assertTrue(tag[2], tag[2].startsWith(AnalyticsAgent.m_rootWgt.m_widgetPath + "photo/scan"));
        assertEquals(800, BitmapFactory.decodeFile(tag[2]).getWidth());
        assertFalse(picture.exists());
        assertEquals(800, ((BitmapDrawable) photo.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void titleBackLeavesTheCodeEntryThenReturnsMinusOne() throws Exception {
        // The first title back leaves the code entry for the form without finishing; the second
        // finishes with result -1.
        PolicyInfoActivity activity = startStaff(null, 0);
        submitStaff(activity);
        View back = activity.findViewById(R.id.title_back_imageview);
        back.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formRelativeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lvRelativeLayout).getVisibility());
        assertFalse(activity.isFinishing());
        back.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void failureRetryWithStartTypeOneReturnsToThePolicyScreen() throws Exception {
        // startType 1 and a server stopped before the code is sent make the check fail; confirming
        // the retry dialog finishes and starts MAMFormActivity with the same SoftToken.
        PolicyInfoActivity activity = startStaff(null, 1);
        submitStaff(activity);
        server.stop();
        enterCode(activity, MamServer.CODE);
        waitForDialog("认证失败，是否重新认证？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAMFormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("device-2", next.getStringExtra("SoftToken"));
    }
}
