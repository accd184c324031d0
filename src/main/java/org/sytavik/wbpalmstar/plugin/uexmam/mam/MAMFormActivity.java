/*
 * Builds, entirely in code, a screen that authorizes this app against the server named by the
 * "mam_host" resource string. It offers an active route (a server-defined form followed by a code
 * confirmation) and a passive route (a 16-digit password). Each network call runs on a new worker
 * thread, which posts a Message whose what code the handler turns into UI changes or further calls
 * on the main thread. Progress survives relaunches in the "mamStatus" SharedPreferences (status,
 * auditSid, accessToken, authorizeID), and onCreate reads status to choose where to resume.
 * Finishing returns result 1 with the authorizeID and runs the static finish callback; cancelling
 * returns result 0, or no result when authType is "InCourseOf".
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsUtility;

public class MAMFormActivity extends Activity implements OnClickListener {

	/**
	 * Taken from the "SoftToken" intent extra and placed in the path of the submit, directAt and
	 * authSid requests.
	 */
	private String softToken;
	private Context mContext;
	/**
	 * Input views of the policy form now shown, in display order; submit walks this list and
	 * changePolicy clears and refills it. Each view's tag has the form
	 * "inputType;inputName;inputLabel".
	 */
	private List<View> formList = new ArrayList<View>();
	// 控件id
	private int title_textview_id = 1;
	/**
	 * Fixed ids that the RelativeLayout BELOW and RIGHT_OF rules use to chain the static views
	 * vertically.
	 */
	private int activeButton_id = 2;
	private int policyLayout_id = 3;
	private int policyTextViewLabel_id = 4;
	private int activeTextView_id = 5;
	private int formRelativeLayout_id = 6;
	private int passiveTextView_id = 7;
	private int passiveTextViewLabel_id = 8;
	private int passiveButton_id = 9;
	private int passiveRelativeLayout_id = 10;
	private int initLicenseVerification_TextView_id = 11;
	private int lvRelativeLayout_id = 12;
	/**
	 * Next id for a form row label; changePolicy resets it to 100 and increments it once per row,
	 * so row i's label gets 100+i and each later row is placed below id-1.
	 */
	private int mam_form_textViewLabel_id = 100;
	/**
	 * Fixed id of the code input, so the code submit button can be placed below it.
	 */
	private int mam_form_lvEditText_id = 200;
	/**
	 * Next id for a policy label; initForm increments it once per policy and nothing in this class
	 * resets it, so a repeated initForm call continues numbering from where the last one stopped.
	 */
	private int mam_form_policy_textViewLabel_id = 300;

	private RelativeLayout contentView;
	private TextView textViewTitle;
	private RelativeLayout scrollViewRelativeLayout;
	private RelativeLayout policyRelativeLayout;
	private RelativeLayout formRelativeLayout;
	private RelativeLayout lvRelativeLayout;
	private RelativeLayout passiveRelativeLayout;
	private TextView activeTextView;
	private TextView passiveTextView;
	private Button activeButton;
	private Button passiveButton;
	private EditText passiveEditText;
	private Spinner policySpinner;
	private String selectedPolicy;

	/**
	 * Replaced by each initProgressDialog call; the handler dismisses whichever dialog is current
	 * when any result message arrives.
	 */
	private AlertDialog progressDialog;
	private Thread myThread;
	// 表单控件类型，用于区分表单中EditText和spinner
	private final int inputType_Text = 0;
	/**
	 * Codes matched against the "inputType" field of each JSON form entry; they are also stored as
	 * the first part of the input view's tag.
	 */
	private final int inputType_num = 1;
	private final int inputType_phone = 2;
	private final int inputType_email = 3;
	private final int inputType_optionsList = 4;

	/**
	 * Codes that the worker threads put in Message.what; handleMessage dispatches on them.
	 */
	private final int JSON_FAIL_MSG = 1;
	private final int GETFORM_FAIL_MSG = 2;
	private final int GETFORM_SUCCESS_MSG = 3;
	private final int SUBMITFORM_SUCCESS_MSG = 4;
	private final int CHECKAT_SUCCESS_MSG = 5;
	private final int CHECKAT_FAIL_MSG = 6;
	private final int MAM_FINISH_MSG = 7;
	private final int POLICY_CHANGE = 8;
	private final int SUBMIT_FAIL_MSG = 9;
	/**
	 * Base URL read in onCreate; the path of every request starts with it.
	 */
	private String mam_host = null;

	
	/**
	 * When this is "InCourseOf", a cancel button is added to the title area, and the back key and
	 * the retry dialog's cancel button finish without setting a result.
	 */
	private String authType = null;
	/**
	 * 审核类型
	 */
	private String auditType;
	/**
	 * onCreate and the retry dialog map the auditType extra like this: "Passive" gives 2, "Active"
	 * gives 1, and anything else, including null, gives 0.
	 */
	private static final int auditType_All = 0;// 被动认证和主动认证都可以
	private static final int auditType_Active = 1;// 主动认证
	private static final int auditType_Passive = 2;// 被动认证

	// 初始化的材料认证状态
	public static final int uncommitted_audit = 0; // 认证前
	/**
	 * Values written under the "status" key in "mamStatus"; getStatus returns uncommitted_audit
	 * when nothing has been stored yet.
	 */
	public static final int committed_audit = 1; // 材料提交后
	public static final int bind = 2; // 完成绑定
	public static final int notNet = 3; // 离线

	// 提交成功后获取的动态认证sid
	private String auditSid;
	/**
	 * Filled by initForm, keyed by policy name; a repeated name replaces the earlier fields array.
	 */
	private Map<String, JSONArray> policyMap = new HashMap<String, JSONArray>();
	// 处理后台线程返回的结果
	private Handler handler = new Handler() {
		// Runs on the main thread. It dismisses the progress dialog first, so every result from a
		// worker thread closes the loading indicator before the outcome is shown.
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case JSON_FAIL_MSG:
				// Type 2 offers a retry, which runs showView again, and a cancel button that
				// leaves the screen.
				showDialog("认证失败，是否重新认证？", 2, null);
				break;
			case GETFORM_FAIL_MSG:
				Toast.makeText(mContext, "获取信息失败!", Toast.LENGTH_LONG).show();
				break;
			case GETFORM_SUCCESS_MSG:
				initForm(formRelativeLayout, (String) msg.obj);
				break;
			case SUBMITFORM_SUCCESS_MSG:
				// auditSid and status committed_audit are stored before the view switches, so a
				// relaunch goes straight to code entry, and lvSubmit can later read the sid back.
				auditSid = (String) msg.obj;
				saveAuditSid(auditSid);
				changeStatus(MAMFormActivity.committed_audit, null);
				showLicenseVerificationView(true);
				break;
			case CHECKAT_SUCCESS_MSG:
				// The worker thread has already stored status bind and the access token, so getSid
				// can use the token.
				getSid();
				break;
			case CHECKAT_FAIL_MSG:
				// A failed check starts over from fetching the form.
				getForm();
				break;
			case MAM_FINISH_MSG:
				String authorizeID = (String) msg.obj;
				// A null or empty id becomes "" before it goes into the result intent.
				if (TextUtils.isEmpty(authorizeID)) {
					authorizeID = "";
				}
				showDialog("您已经完成了身份认证，感谢您使用本软件！", 1, authorizeID);
				break;
			case POLICY_CHANGE:
				changePolicy((JSONArray) msg.obj);
				break;
			case SUBMIT_FAIL_MSG:
				showDialog("您的认证失败，请重新提交申请！", 0, null);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		softToken = getIntent().getStringExtra("SoftToken");
		auditType = getIntent().getStringExtra("auditType");
		authType = getIntent().getStringExtra("authType");
		int orientation = getIntent().getIntExtra("Orientation",
				ActivityInfo.SCREEN_ORIENTATION_USER);
		// Window features must be requested before setContentView, which is why this call comes
		// before the content is built.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(orientation);

		mam_host = ResoureFinder.getInstance().getString(this, "mam_host");
		
		
		contentView = new RelativeLayout(this);
		contentView.setBackgroundResource(EUExUtil
				.getResDrawableID("startup_bg"));
		// 标题
		textViewTitle = new TextView(this);
		textViewTitle.setId(title_textview_id);
		textViewTitle.setText("授权申请");
		textViewTitle.setTextColor(Color.parseColor("#FFFFFFFF"));
		textViewTitle.setBackgroundResource(EUExUtil
				.getResDrawableID("platform_mam_title_bg_shape"));
		textViewTitle.setGravity(Gravity.CENTER);
		// The title is created hidden, but the scroll view is still placed below its id.
		textViewTitle.setVisibility(View.GONE);
		LayoutParams lp_title_textview = new LayoutParams(
				LayoutParams.FILL_PARENT, dipToInt(40));
		lp_title_textview.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_title_textview.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		contentView.addView(textViewTitle, lp_title_textview);
		
		// Only "InCourseOf" launches get an on-screen cancel button, which finishes without
		// setting a result.
		if("InCourseOf".equals(authType)){
			Button button = new Button(this);
			button.setText("取消");
			button.setTextSize(13);
			button.setTextColor(Color.parseColor("#FFFFFFFF"));
			button.setBackgroundResource(EUExUtil
					.getResDrawableID("platform_mam_title_button_selector"));
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MAMFormActivity.this.finish();
				}
			});
			LayoutParams lp_title_button = new LayoutParams(
					dipToInt(50), dipToInt(35));
			lp_title_button.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp_title_button.topMargin = dipToInt(3);
			lp_title_button.leftMargin = dipToInt(5);

			contentView.addView(button, lp_title_button);
		}

		// 内容
		scrollViewRelativeLayout = new RelativeLayout(this);
		// The init calls below chain their views by id. The policy list is centred, and each of
		// the following sits below the one before it: form, apply button, code entry, passive
		// text, password box, passive button.
		ScrollView scrollview = new ScrollView(this);
		scrollview.setVerticalScrollBarEnabled(false);
		// 主动认证说明文字
		initActiveTextView(scrollViewRelativeLayout);
		// 政策选择界面
		initPolicyRelativeLayout(scrollViewRelativeLayout);
		// 动态表单信息
		initActiveRelativeLayout(scrollViewRelativeLayout);
		// 主动认证提交按钮
		initActiveButton(scrollViewRelativeLayout);
		// 动态认证部分界面
		initLicenseVerification(scrollViewRelativeLayout);
		// 被动认证说明文字
		initPassiveTextView(scrollViewRelativeLayout);
		// 被动认证
		initPassiveRelativeLayout(scrollViewRelativeLayout);
		// 被动认证按钮
		initPassiveButton(scrollViewRelativeLayout);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The scroll view fills the rest of the screen below the title, with 20dp above and 10dp
		// below.
		layoutParams.topMargin = dipToInt(20);
		layoutParams.bottomMargin = dipToInt(10);
		layoutParams.addRule(RelativeLayout.BELOW, title_textview_id);
		scrollview.addView(scrollViewRelativeLayout);
		contentView.addView(scrollview, layoutParams);
		setContentView(contentView);

		// Any auditType other than "Passive" or "Active" shows both routes.
		int auditTy = MAMFormActivity.auditType_All;
		if ("Passive".equals(auditType)) {
			auditTy = MAMFormActivity.auditType_Passive;
		} else if ("Active".equals(auditType)) {
			auditTy = MAMFormActivity.auditType_Active;
		}
		showView(auditTy);
	}

	/**
	 * 主动认证说明文字
	 * 
	 * @param relativeLayout
	 */
	private void initActiveTextView(RelativeLayout relativeLayout) {
		// Hidden until changePolicy shows the form for a chosen policy.
		activeTextView = new TextView(this);
		activeTextView.setId(activeTextView_id);
		activeTextView.setText("请填写认证信息并提交申请完成认证");
		activeTextView.setTextColor(Color.parseColor("#000000"));
		activeTextView.setGravity(Gravity.CENTER);
		LayoutParams textViewShuomingLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewShuomingLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		activeTextView.setVisibility(View.GONE);
		relativeLayout.addView(activeTextView, textViewShuomingLayoutParams);
	}

	/**
	 * 政策界面
	 * 
	 * @param relativeLayout
	 */
	private void initPolicyRelativeLayout(RelativeLayout relativeLayout) {
		// A 270dp wide container; initForm adds one clickable label per policy from the server.
		policyRelativeLayout = new RelativeLayout(this);
		policyRelativeLayout.setId(policyLayout_id);
		LayoutParams policyRelativeLayoutParams = new LayoutParams(
				dipToInt(270), LayoutParams.WRAP_CONTENT);
		policyRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		relativeLayout.addView(policyRelativeLayout,
				policyRelativeLayoutParams);
	}

	/**
	 * 主动认证界面
	 * 
	 * @param relativeLayout
	 */
	private void initActiveRelativeLayout(RelativeLayout relativeLayout) {
		// Holds the dynamic field rows; changePolicy rebuilds its children each time a policy is
		// picked.
		formRelativeLayout = new RelativeLayout(this);
		formRelativeLayout.setId(formRelativeLayout_id);
		LayoutParams formLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		formLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		formLayoutParams.topMargin = dipToInt(20);
		formLayoutParams.addRule(RelativeLayout.BELOW, policyLayout_id);
		relativeLayout.addView(formRelativeLayout, formLayoutParams);
	}

	/**
	 * 主动认证按钮
	 * 
	 * @param relativeLayout
	 */
	private void initActiveButton(RelativeLayout relativeLayout) {
		// Hidden until a policy is picked; a click runs submit, which validates the form and posts
		// it.
		activeButton = new Button(this);
		activeButton.setId(activeButton_id);
		activeButton.setText("申请");
		activeButton.setWidth(dipToInt(270));
		activeButton.setTextColor(Color.parseColor("#000000"));
		activeButton.setBackgroundResource(EUExUtil
				.getResDrawableID("platform_mam_button_selector"));
		activeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		activeButton.setVisibility(View.GONE);

		LayoutParams buttonLayoutParams = new LayoutParams(dipToInt(270),
				dipToInt(40));
		buttonLayoutParams.topMargin = dipToInt(3);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, formRelativeLayout_id);
		relativeLayout.addView(activeButton, buttonLayoutParams);
	}

	/**
	 * 被动认证说明文字
	 * 
	 * @param relativeLayout
	 */
	private void initPassiveTextView(RelativeLayout relativeLayout) {
		// Anchored below the code entry block, so the passive section sits under the active one.
		passiveTextView = new TextView(this);
		passiveTextView.setId(passiveTextView_id);
		passiveTextView.setText("如果您已经有管理员颁发的16位数字密码，你可在下方填写完成认证");
		passiveTextView.setTextColor(Color.parseColor("#000000"));
		passiveTextView.setGravity(Gravity.CENTER);
		LayoutParams passiveTextViewLayoutParams = new LayoutParams(
				dipToInt(270), LayoutParams.WRAP_CONTENT);
		passiveTextViewLayoutParams.topMargin = dipToInt(5);
		passiveTextViewLayoutParams
				.addRule(RelativeLayout.BELOW, lvRelativeLayout_id);
		passiveTextView.setVisibility(View.GONE);
		relativeLayout.addView(passiveTextView, passiveTextViewLayoutParams);
	}

	/**
	 * 被动认证界面
	 * 
	 * @param relativeLayout
	 */
	private void initPassiveRelativeLayout(RelativeLayout relativeLayout) {
		// The 100dp label plus the 170dp input match the 270dp width used elsewhere.
		passiveRelativeLayout = new RelativeLayout(this);
		passiveRelativeLayout.setId(passiveRelativeLayout_id);
		LayoutParams passiveLayoutParams1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, dipToInt(50));
		passiveLayoutParams1.topMargin = dipToInt(5);

		TextView passiveTextViewLabel = new TextView(this);
		passiveTextViewLabel.setId(passiveTextViewLabel_id);
		passiveTextViewLabel.setText("认证密码:");
		passiveTextViewLabel.setTextColor(Color.parseColor("#000000"));
		passiveTextViewLabel.setWidth(dipToInt(100));
		passiveTextViewLabel.setGravity(Gravity.CENTER);
		passiveRelativeLayout.addView(passiveTextViewLabel,
				passiveLayoutParams1);

		LayoutParams passiveLayoutParams2 = new LayoutParams(dipToInt(170),
				dipToInt(50));
		passiveLayoutParams2.topMargin = dipToInt(5);
		passiveLayoutParams2.rightMargin = dipToInt(10);
		passiveLayoutParams2.addRule(RelativeLayout.RIGHT_OF,
				passiveTextViewLabel_id);

		passiveEditText = new EditText(this);
		passiveEditText.setHintTextColor(Color.parseColor("#004598"));
		passiveEditText.setBackgroundDrawable(null);
		passiveEditText.setSingleLine();
		passiveEditText.setHint("请输入认证密码");
		passiveRelativeLayout
				.setBackgroundResource(EUExUtil
						.getResDrawableID("platform_mam_login_bg_shape"));
		passiveRelativeLayout.addView(passiveEditText, passiveLayoutParams2);

		LayoutParams passiveRelativeLayoutParams = new LayoutParams(
				dipToInt(270), LayoutParams.WRAP_CONTENT);
		passiveRelativeLayoutParams.topMargin = dipToInt(5);
		passiveRelativeLayoutParams.addRule(RelativeLayout.BELOW,
				passiveTextView_id);
		passiveRelativeLayout.setVisibility(View.GONE);
		relativeLayout.addView(passiveRelativeLayout,
				passiveRelativeLayoutParams);
	}

	/**
	 * 被动认证按钮
	 * 
	 * @param relativeLayout
	 */
	private void initPassiveButton(RelativeLayout relativeLayout) {
		passiveButton = new Button(this);
		passiveButton.setId(passiveButton_id);
		passiveButton.setText("提交");
		passiveButton.setWidth(dipToInt(270));
		passiveButton.setTextColor(Color.parseColor("#000000"));
		passiveButton.setBackgroundResource(EUExUtil
				.getResDrawableID("platform_mam_button_selector"));
		passiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order. Empty input gives the first toast, and anything that is
				// not exactly 16 digits gives the second ("1234" fails the length test). The empty
				// check is needed because isNumeric accepts "".
				String value = passiveEditText.getText().toString();
				if (TextUtils.isEmpty(value)) {
					Toast.makeText(mContext, "认证密码不能为空!", Toast.LENGTH_LONG)
							.show();
				} else if (value.length() != 16 || !isNumeric(value)) {
					Toast.makeText(mContext, "认证密码必须为16位数字!",
							Toast.LENGTH_LONG).show();
				} else {
					passiveSubmit(value);
				}
			}
		});
		passiveButton.setVisibility(View.GONE);
		LayoutParams buttonLayoutParams = new LayoutParams(dipToInt(270),
				dipToInt(40));
		buttonLayoutParams.topMargin = dipToInt(3);
		buttonLayoutParams.addRule(RelativeLayout.BELOW,
				passiveRelativeLayout_id);
		relativeLayout.addView(passiveButton, buttonLayoutParams);
	}

	/**
	 * 动态认证界面
	 * 
	 * @param relativeLayout
	 */
	private void initLicenseVerification(RelativeLayout relativeLayout) {
		// Hidden until showLicenseVerificationView(true); it holds the prompt, the code input and
		// its submit button.
		lvRelativeLayout = new RelativeLayout(this);
		lvRelativeLayout.setId(lvRelativeLayout_id);
		lvRelativeLayout.setVisibility(View.GONE);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.BELOW, activeButton_id);
		relativeLayout.addView(lvRelativeLayout, layoutParams);
		// 动态认证文本
		TextView textView = new TextView(this);
		textView.setId(initLicenseVerification_TextView_id);
		textView.setText("您主动提交的认证请在此输入管理员颁发的6位密码，完成认证确认");
		textView.setTextColor(Color.parseColor("#000000"));
		textView.setGravity(Gravity.CENTER);
		LayoutParams textViewLayoutParams = new LayoutParams(dipToInt(270),
				LayoutParams.WRAP_CONTENT);
		lvRelativeLayout.addView(textView, textViewLayoutParams);
		// 动态认证输入界面
		LayoutParams editTextLayoutParams = new LayoutParams(dipToInt(270),
				LayoutParams.WRAP_CONTENT);
		editTextLayoutParams.addRule(RelativeLayout.BELOW,
				initLicenseVerification_TextView_id);
		final EditText editText = new EditText(this);
		editText.setWidth(dipToInt(270));
		editText.setId(mam_form_lvEditText_id);
		editText.setHint("请输入授权验证码");
		editText.setHintTextColor(Color.parseColor("#004598"));
		lvRelativeLayout.addView(editText, editTextLayoutParams);
		// 动态认证提交按钮
		Button lvButton = new Button(this);
		lvButton.setText("提交");
		lvButton.setTextColor(Color.parseColor("#000000"));
		lvButton.setWidth(dipToInt(270));
		lvButton.setBackgroundResource(EUExUtil
				.getResDrawableID("platform_mam_button_selector"));
		lvButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = editText.getText().toString();
				// Only the length is checked, so any six characters, such as "abc123", go to
				// lvSubmit.
				if (TextUtils.isEmpty(value) || value.length() != 6) {
					Toast.makeText(mContext, "验证码必须是6位密码!", Toast.LENGTH_LONG)
							.show();
				} else {
					lvSubmit(value);
				}
			}
		});
		LayoutParams lvButtonLayoutParams = new LayoutParams(dipToInt(270),
				dipToInt(40));
		lvButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lvButtonLayoutParams.topMargin = dipToInt(10);
		lvButtonLayoutParams.addRule(RelativeLayout.BELOW, mam_form_lvEditText_id);
		lvRelativeLayout.addView(lvButton, lvButtonLayoutParams);
	}

	/**
	 * 根据认证类型和当前认证状态选择显示的界面
	 * 
	 * @param type
	 */
	private void showView(int type) {
		// The passive views are shown first, and only the Active case hides them again; Passive
		// hides the active parts and makes no network call.
		passiveTextView.setVisibility(View.VISIBLE);
		passiveRelativeLayout.setVisibility(View.VISIBLE);
		passiveButton.setVisibility(View.VISIBLE);
		switch (type) {
		case auditType_All:
			// For stored status 0 it fetches the form, for 1 it shows code entry, and for 2 it
			// checks the sid; any other stored value leads to no call.
			if (getStatus() == uncommitted_audit) {
				getForm();
			} else if (getStatus() == committed_audit) {
				showLicenseVerificationView(true);
			} else if (getStatus() == bind) {
				getSid();
			}
			break;
		case auditType_Active:
			passiveTextView.setVisibility(View.GONE);
			passiveRelativeLayout.setVisibility(View.GONE);
			passiveButton.setVisibility(View.GONE);
			if (getStatus() == uncommitted_audit) {
				getForm();
			} else if (getStatus() == committed_audit) {
				showLicenseVerificationView(true);
			} else if (getStatus() == bind) {
				getSid();
			}
			break;
		case auditType_Passive:
			activeTextView.setVisibility(View.GONE);
			policyRelativeLayout.setVisibility(View.GONE);
			formRelativeLayout.setVisibility(View.GONE);
			activeButton.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks formList in order, checks each field, and stops at the first field that fails, showing
	 * a toast and sending nothing.
	 */
	private void submit() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (View view : formList) {
			// tag[0] is the input type code, tag[1] the field name sent to the server, and tag[2]
			// the label used in messages.
			String[] tag = ((String) view.getTag()).split(";");
			if (!(view instanceof EditText)) {
				// Any view that is not an EditText is treated as a Spinner, and its selected text
				// is sent without checks.
				String value = (String) ((Spinner) view).getSelectedItem();
				nameValuePairs.add(new BasicNameValuePair(tag[1], value));
			} else {
				String value = ((EditText) view).getText().toString();
				if (TextUtils.isEmpty(value)) {
					Toast.makeText(mContext, tag[2] + "不能为空!", Toast.LENGTH_LONG)
							.show();
					return;
				}
				boolean isOk = true;
				// Example: tag "2;mobile;Phone" with value "12345" fails isMobileNO, shows the
				// "Phone" toast and returns. Type 0 falls through to default with no format check.
				switch (Integer.parseInt(tag[0])) {
				case inputType_num:
					if (!isNumeric(value)) {
						isOk = false;
						Toast.makeText(mContext, tag[2] + "必须为数字!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case inputType_phone:
					if (!isMobileNO(value)) {
						isOk = false;
						Toast.makeText(mContext, tag[2] + "不是有效的手机号码!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case inputType_email:
					if (!checkEmail(value)) {
						isOk = false;
						Toast.makeText(mContext, tag[2] + "不是有效的邮箱地址!",
								Toast.LENGTH_LONG).show();
					}
					break;
				case inputType_optionsList:
					// 啥也不干
					break;
				default:
					// 啥也不干
					break;
				}
				if (!isOk) {
					return;
				}
				nameValuePairs.add(new BasicNameValuePair(tag[1], value));
			}
		}
		// selectedPolicy is the text of the policy label last clicked in onClick; since this pair
		// is always added, the list given to sendPost is never empty.
		nameValuePairs.add(new BasicNameValuePair("policyName",
				selectedPolicy));
		sendPost(nameValuePairs);
	}

	/**
	 * 是否是数字字符串
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNumeric(String str) {
		// The whole string must match, so "" returns true, "0123" true and "12a" false.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 验证手机格式
	 */
	private boolean isMobileNO(String mobiles) {
		// 13x、15x(154除外)、180、185-189开头的11位号码
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		// Example: "15912345678" matches, while "15412345678" does not, because the class after 15
		// excludes 4.
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 验证邮箱地址
	 * 
	 * @param email
	 * @return
	 */
	private boolean checkEmail(String email) {
		// A local part of alphanumeric runs, each optionally followed by one '-', '|' or '.', then
		// an alphanumeric, '@', dot-ended domain labels that may each contain one hyphenated part,
		// and a final run of at least two letters. For example, "a.b@x-y.com" matches.
		String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		return email.matches(regex);
	}

	/**
	 * 解析json数据，初始化政策界面和动态表单信息
	 * 
	 * @param relativeLayout
	 * @param value
	 */
	private void initForm(RelativeLayout relativeLayout, String value) {
		// value is the "info" string from getForm, a JSON array whose elements have a "policy"
		// name and a "fields" array. One clickable label is added per element, and its tag holds
		// that fields array for onClick.
		try {
			JSONArray infoJArray = new JSONArray(value);
			String policyName;
			for (int i = 0; i < infoJArray.length(); i++) {
				policyName = infoJArray.getJSONObject(i).getString("policy");
				policyMap.put(policyName,infoJArray.getJSONObject(i).getJSONArray("fields"));
				
				// 政策层
				LayoutParams policyLayoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, dipToInt(50));
				// With two policies, the labels get ids 300 and 301, and 301 is placed 15dp below
				// 300; the first label has no BELOW rule and sits at the top.
				if(i>0){
					policyLayoutParams.addRule(RelativeLayout.BELOW,
							(mam_form_policy_textViewLabel_id - 1));
					policyLayoutParams.topMargin = dipToInt(15);
				}
				
				TextView policyTextViewLabel = new TextView(this);
				policyTextViewLabel.setId(mam_form_policy_textViewLabel_id);
				policyTextViewLabel.setText(policyName);
				policyTextViewLabel.setTextColor(Color.parseColor("#000000"));
				policyTextViewLabel.setGravity(Gravity.CENTER);
				policyTextViewLabel.setBackgroundResource(EUExUtil.getResDrawableID("platform_mam_textview_bg"));
				policyRelativeLayout.addView(policyTextViewLabel,
						policyLayoutParams);

				policyTextViewLabel.setTag(infoJArray.getJSONObject(i).getJSONArray("fields"));
				policyTextViewLabel.setOnClickListener(this);
				mam_form_policy_textViewLabel_id ++;
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "获取信息失败!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Hides the policy list, shows the form and its apply button, and rebuilds the rows from the
	 * chosen fields array. Each row is a label plus an input placed right of it and below the
	 * previous label.
	 */
	private void changePolicy(JSONArray jsonArray){
		policyRelativeLayout.setVisibility(View.GONE);
		formRelativeLayout.setVisibility(View.VISIBLE);
		activeTextView.setVisibility(View.VISIBLE);
		activeButton.setVisibility(View.VISIBLE);
		try {
			// Clearing both the views and formList, and resetting the id, makes the new form
			// replace the old one instead of stacking under it.
			formRelativeLayout.removeAllViews();
			formList.clear();
			mam_form_textViewLabel_id = 100;
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				LayoutParams policyLayoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, dipToInt(50));
				policyLayoutParams.topMargin = dipToInt(10);
				// Only the last row gets the 20dp bottom margin, giving space inside the
				// background shape.
				if(i == (jsonArray.length()-1)){
					policyLayoutParams.bottomMargin = dipToInt(20);
				}
				if (mam_form_textViewLabel_id != 100) {
					policyLayoutParams.addRule(RelativeLayout.BELOW,
							(mam_form_textViewLabel_id - 1));
				}
				TextView textViewLabel = new TextView(this);
				textViewLabel.setId(mam_form_textViewLabel_id);
				String inputLabel = json.getString("inputLabel");
				textViewLabel.setText(inputLabel + ":");
				textViewLabel.setTextColor(Color.parseColor("#000000"));
				textViewLabel.setWidth(dipToInt(100));
				textViewLabel.setGravity(Gravity.CENTER);

				formRelativeLayout.addView(textViewLabel, policyLayoutParams);

				LayoutParams formlayoutParams = new LayoutParams(
						dipToInt(170), dipToInt(50));
				formlayoutParams.topMargin = dipToInt(10);
				if(i == (jsonArray.length()-1)){
					formlayoutParams.bottomMargin = dipToInt(20);
				}
				formlayoutParams.rightMargin = dipToInt(10);
				formlayoutParams
						.addRule(RelativeLayout.RIGHT_OF, mam_form_textViewLabel_id);
				if (mam_form_textViewLabel_id != 100) {
					formlayoutParams.addRule(RelativeLayout.BELOW,
							mam_form_textViewLabel_id - 1);
				}
				// An unknown inputType leaves only the label in the row, and nothing is added to
				// formList, so submit does not send that field.
				switch (json.getInt("inputType")) {
				case inputType_Text:
					EditText editText = new EditText(this);
					editText.setHintTextColor(Color.parseColor("#004598"));
					editText.setBackgroundDrawable(null);
					editText.setTag(inputType_Text + ";"
							+ json.getString("inputName") + ";" + inputLabel);
					editText.setSingleLine();
					editText.setHint(json.optString("defaultValue"));

					formRelativeLayout.addView(editText, formlayoutParams);
					formList.add(editText);
					break;
				case inputType_num:
					EditText editNum = new EditText(this);
					editNum.setHintTextColor(Color.parseColor("#004598"));
					editNum.setBackgroundDrawable(null);
					editNum.setTag(inputType_num + ";"
							+ json.getString("inputName") + ";" + inputLabel);
					editNum.setSingleLine();
					editNum.setHint(json.optString("defaultValue"));
					editNum.setInputType(InputType.TYPE_CLASS_NUMBER);

					formRelativeLayout.addView(editNum, formlayoutParams);
					formList.add(editNum);
					break;
				case inputType_phone:
					EditText editPhone = new EditText(this);
					editPhone.setHintTextColor(Color.parseColor("#004598"));
					editPhone.setBackgroundDrawable(null);
					editPhone.setTag(inputType_phone + ";"
							+ json.getString("inputName") + ";" + inputLabel);
					editPhone.setSingleLine();
					editPhone.setHint(json.optString("defaultValue"));
					editPhone.setInputType(InputType.TYPE_CLASS_PHONE);

					formRelativeLayout.addView(editPhone, formlayoutParams);
					formList.add(editPhone);
					break;
				case inputType_email:
					EditText editEmail = new EditText(this);
					editEmail.setHintTextColor(Color.parseColor("#004598"));
					editEmail.setBackgroundDrawable(null);
					editEmail.setTag(inputType_email + ";"
							+ json.getString("inputName") + ";" + inputLabel);
					editEmail.setSingleLine();
					editEmail.setHint(json.optString("defaultValue"));
					editEmail.setInputType(InputType.TYPE_CLASS_TEXT);

					formRelativeLayout.addView(editEmail, formlayoutParams);
					formList.add(editEmail);
					break;
				case inputType_optionsList:
					String optionsString = json.getString("optionsList");
					// An empty options string likewise leaves the row with a label and no input.
					if (TextUtils.isEmpty(optionsString)) {
						break;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Quotes are removed, then the first and last characters, then the rest is
					// split on commas: '["A","B"]' becomes '[A,B]', then 'A,B', then ["A","B"].
					optionsString = optionsString.replaceAll("\"", "");
					String[] optionsList = optionsString.substring(1,
							optionsString.length() - 1).split(",");
					Spinner spinner = new Spinner(this);
					spinner.setAdapter(adapter);
					spinner.setTag(inputType_optionsList + ";"
							+ json.getString("inputName") + ";" + inputLabel);
					for (int j = 0; j < optionsList.length; j++) {
						if (optionsList[j].equals(json.optString("defaultValue"))) {
							spinner.setSelection(j);
						}
						adapter.add(optionsList[j]);
					}
					formRelativeLayout.addView(spinner, formlayoutParams);
					formList.add(spinner);
					break;
				default:
					break;
				}
				// Every row except the last gets a 2dp grey divider placed below its label.
				if(i != (jsonArray.length()-1)){
					ImageView imageView = new ImageView(this);
					imageView.setBackgroundColor(Color.parseColor("#C5C5C5"));
					LayoutParams imageLayoutParams = new LayoutParams(
							dipToInt(270), dipToInt(2));
					imageLayoutParams.topMargin = dipToInt(4);
					imageLayoutParams.rightMargin = 0;
					imageLayoutParams.leftMargin = 0;
					imageLayoutParams.addRule(RelativeLayout.BELOW, mam_form_textViewLabel_id);
					formRelativeLayout.addView(imageView, imageLayoutParams);
				}
				mam_form_textViewLabel_id++;
			}
		} catch (Exception e) {
			
		}
		formRelativeLayout.setBackgroundResource(EUExUtil.getResDrawableID("platform_mam_login_bg_shape"));
	}

	/**
	 * 获取动态表单
	 */
	private void getForm() {
		// GETs mam_host + "/term/" + app id + "/form" on a worker thread. An empty reply posts
		// JSON_FAIL_MSG (the retry dialog). Status "ok" passes the "info" string to initForm. Any
		// other status or any exception posts GETFORM_FAIL_MSG (a toast).
		initProgressDialog();
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String res = AnalyticsHttpClient.getGetData(mam_host + "/term/"
							+ AnalyticsAgent.m_rootWgt.m_appId
							+ "/form",mContext); //获取表单；参数：app id
					if (TextUtils.isEmpty(res)) {
						msg.what = JSON_FAIL_MSG;
						handler.sendMessage(msg);
					} else {
						JSONObject json = new JSONObject(res);
						if ("ok".equals(json.getString("status"))) {
							msg.what = GETFORM_SUCCESS_MSG;
							msg.obj = json.getString("info");
							handler.sendMessage(msg);
						} else {
							msg.what = GETFORM_FAIL_MSG;
							handler.sendMessage(msg);
						}
					}

				} catch (Exception e) {
					msg.what = GETFORM_FAIL_MSG;
					handler.sendMessage(msg);
				}
			}
		});
		myThread.start();
	}

	/**
	 * 显示动态认证界面
	 * 
	 * @param isShow
	 */
	private void showLicenseVerificationView(boolean isShow) {
		// In this class it is only called with true, which hides the form parts and shows code
		// entry; the passive views are left as they are.
		if (isShow) {
			activeTextView.setVisibility(View.GONE);
			policyRelativeLayout.setVisibility(View.GONE);
			formRelativeLayout.setVisibility(View.GONE);
			activeButton.setVisibility(View.GONE);
			lvRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			activeTextView.setVisibility(View.VISIBLE);
			policyRelativeLayout.setVisibility(View.VISIBLE);
			formRelativeLayout.setVisibility(View.VISIBLE);
			activeButton.setVisibility(View.VISIBLE);
			lvRelativeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 材料提交
	 */
	private void sendPost(final List<NameValuePair> nameValuePairs) {
		// POSTs the form pairs to mam_host + "/term/" + softToken + "/". The reply's "info" is
		// itself a JSON string, and its "auditSid" goes to the handler. An empty reply gives the
		// retry dialog, a non-ok status gives SUBMIT_FAIL_MSG, and a parse error gives the
		// GETFORM_FAIL_MSG toast.
		if (nameValuePairs == null || nameValuePairs.size() == 0) {
			return;
		}
		initProgressDialog();
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String res = AnalyticsHttpClient
						.sendPostDataByNameValuePair(mam_host + "/term/" + softToken
								+ "/", nameValuePairs,mContext);
				Message msg = new Message();
				if (TextUtils.isEmpty(res)) {
					msg.what = JSON_FAIL_MSG;
					handler.sendMessage(msg);
				} else {
					try {
						JSONObject json = new JSONObject(res);
						if ("ok".equals(json.getString("status"))) {
							msg.what = SUBMITFORM_SUCCESS_MSG;
							msg.obj = new JSONObject(json.getString("info"))
									.getString("auditSid");
							handler.sendMessage(msg);
						} else {
							msg.what = SUBMIT_FAIL_MSG;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg.what = GETFORM_FAIL_MSG;
						handler.sendMessage(msg);
					}
				}
			}
		});
		myThread.start();
	}

	/**
	 * 完成动态认证
	 */
	private void lvSubmit(final String value) {
		// GETs "/term/" + the saved auditSid + "/at". The server's "p1" and the entered code go
		// through Rc4Encrypt.decry_RC4 to give the access token. getMD5Code(token, code) must
		// equal "p2" for the code to be accepted.
		initProgressDialog();
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = mam_host  + "/term/"
						+ getAuditSid() + "/at";
				String rc4AndMd5 = AnalyticsHttpClient.getGetData(url,mContext);
				Message msg = new Message();
				if (TextUtils.isEmpty(rc4AndMd5)) {
					msg.what = JSON_FAIL_MSG;
					handler.sendMessage(msg);
				} else {
					try {
						JSONObject json = new JSONObject(rc4AndMd5);
						if ("ok".equals(json.getString("status"))) {
							JSONObject info = new JSONObject(json.getString("info"));
							String rc4 = info.getString("p1");
							String md5 = info.getString("p2");
							String accessToken = Rc4Encrypt.decry_RC4(rc4, value);
							String nowMd5 = AnalyticsUtility.getMD5Code(accessToken, value);
							if (md5.equals(nowMd5)) {
								// The status and token are committed on this thread before the
								// success message, so getSid, which the handler calls next, reads
								// them.
								changeStatus(bind, accessToken);
								msg.what = CHECKAT_SUCCESS_MSG;
								handler.sendMessage(msg);
							} else {
								// A mismatch posts CHECKAT_FAIL_MSG, and the handler fetches the
								// form again.
								msg.what = CHECKAT_FAIL_MSG;
								handler.sendMessage(msg);
							}
						}else{
							msg.what = SUBMIT_FAIL_MSG;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg.what = JSON_FAIL_MSG;
						handler.sendMessage(msg);
					}
				}
			}
		});
		myThread.start();
	}

	/**
	 * 被动认证
	 */
	private void passiveSubmit(final String value) {
		// Same check as lvSubmit, but the 16-digit password is the key. Only getMD5Code of the
		// password is posted, as "md5Pwd", to the directAt path for this softToken.
		initProgressDialog();
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("md5Pwd", AnalyticsUtility.getMD5Code(value)));
				String rc4AndMd5 = AnalyticsHttpClient.sendPostDataByNameValuePair(mam_host +
						"/term/" + softToken
						+ "/directAt", nameValuePairs,mContext);
				Message msg = new Message();
				if (TextUtils.isEmpty(rc4AndMd5)) {
					msg.what = JSON_FAIL_MSG;
					handler.sendMessage(msg);
				} else {
					try {
						JSONObject json = new JSONObject(rc4AndMd5);
						if ("ok".equals(json.getString("status"))) {
							JSONObject info = new JSONObject(json.getString("info"));
							String rc4 = info.getString("p1");
							String md5 = info.getString("p2");
							String accessToken = Rc4Encrypt.decry_RC4(rc4, value);
							String nowMd5 = AnalyticsUtility.getMD5Code(accessToken, value);
							if (md5.equals(nowMd5)) {
								changeStatus(bind, accessToken);
								msg.what = CHECKAT_SUCCESS_MSG;
								handler.sendMessage(msg);
							} else {
								msg.what = CHECKAT_FAIL_MSG;
								handler.sendMessage(msg);
							}
						}else{
							msg.what = SUBMIT_FAIL_MSG;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg.what = JSON_FAIL_MSG;
						handler.sendMessage(msg);
					}
				}
			}
		});
		myThread.start();
	}

	/**
	 * 拿动态Sid
	 */
	private void getSid() {
		// Waits 3 seconds, then GETs the authSid path. If the first AuthStatus is "auth", the
		// client posts getMD5Code(accessToken, AuthSid) back and decides by the second AuthStatus.
		// "audit" in either reply restarts the form flow, and any other AuthStatus finishes with
		// the AuthSid.
		initProgressDialog();
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					// An interrupted sleep is only logged, and the request still goes ahead.
					e1.printStackTrace();
				}
				// 获取动态sid
				String sidString = AnalyticsHttpClient.getGetData(mam_host
						+ "/term/" + softToken + "/authSid",mContext);
				Message msg = new Message();
				if (TextUtils.isEmpty(sidString)) {
					msg.what = JSON_FAIL_MSG;
					handler.sendMessage(msg);
				} else {
					try {
						final JSONObject sidJson = new JSONObject(sidString);
						if ("ok".equals(sidJson.getString("status"))) {
							final JSONObject sidInfoJson = new JSONObject(
									sidJson.getString("info"));
							// 检查第一次获取的sid
							if ("auth".equals(sidInfoJson
									.getString("AuthStatus"))) {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair(
										"md5Code", AnalyticsUtility.getMD5Code(getAccessToken(),sidInfoJson.getString("AuthSid"))));
								final String checkAccessToken = AnalyticsHttpClient
										.sendPostDataByNameValuePair(mam_host
												+ "/term/" + softToken
												+ "/authSid", nameValuePairs,mContext);
								// The AuthSid is stored before the second reply is checked, so it
								// stays saved even if that check then fails.
								saveAuthorizeID(sidInfoJson
										.getString("AuthSid"));
								if (TextUtils.isEmpty(checkAccessToken)) {
									msg.what = JSON_FAIL_MSG;
									handler.sendMessage(msg);
								} else {
									JSONObject checkAccessTokenJson = new JSONObject(
											checkAccessToken);
									if ("ok".equals(checkAccessTokenJson
											.getString("status"))) {
										JSONObject checkAccessTokenInfoJson = new JSONObject(
												checkAccessTokenJson
														.getString("info"));
										if ("audit"
												.equals(checkAccessTokenInfoJson
														.getString("AuthStatus"))) {
											msg.what = CHECKAT_FAIL_MSG;
											handler.sendMessage(msg);
										} else {
											msg.what = MAM_FINISH_MSG;
											msg.obj = sidInfoJson
													.getString("AuthSid");
											handler.sendMessage(msg);
											saveAuthorizeID(sidInfoJson.getString("AuthSid"));
										}
									} else {
										// A non-ok second reply goes back to the form, while a
										// non-ok first reply gives the retry dialog.
										msg.what = CHECKAT_FAIL_MSG;
										handler.sendMessage(msg);
									}
								}
							} else if ("audit".equals(sidInfoJson
									.getString("AuthStatus"))) {
								msg.what = CHECKAT_FAIL_MSG;
								handler.sendMessage(msg);
							} else {
								msg.what = MAM_FINISH_MSG;
								msg.obj = sidInfoJson.getString("AuthSid");
								handler.sendMessage(msg);
								saveAuthorizeID(sidInfoJson.getString("AuthSid"));
							}
						} else {
							msg.what = JSON_FAIL_MSG;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg.what = JSON_FAIL_MSG;
						handler.sendMessage(msg);
					}
				}
			}
		});
		myThread.start();
	}

	/**
	 * 获取等待框
	 */
	private void initProgressDialog() {
		// Builds and shows a new loading dialog from the layout resource. It is cancelable, so the
		// back key can close it while the worker thread keeps running and its result still reaches
		// the handler.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(EUExUtil.getResLayoutID("platform_mam_progress_dialog_layout"), null);
		TextView text = (TextView)view.findViewById(EUExUtil.getResIdID("mam_progress_dialog_text"));
		text.setText("正在加载中,请稍后.....");
		progressDialog = new Builder(this).create();
		progressDialog.setView(view);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * 修改当前材料认证状态
	 * 
	 * @param status
	 */
	private void changeStatus(int status, String accessToken) {
		// commit writes synchronously, so a worker thread that calls this before posting its
		// message can rely on the value being stored. A null or empty token keeps the previously
		// stored token.
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("status", status);
		if (!TextUtils.isEmpty(accessToken)) {
			editor.putString("accessToken", accessToken);
		}
		editor.commit();
	}

	/**
	 * 存储authorizeID
	 * 
	 * @param authorizeID
	 */
	private void saveAuthorizeID(String authorizeID) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("authorizeID", authorizeID);
		editor.commit();
	}

	private void saveAuditSid(String auditSid) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("auditSid", auditSid);
		editor.commit();
	}

	private String getAuditSid() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		// Returns null if no form submission has succeeded yet.
		return preferences.getString("auditSid", null);
	}

	/**
	 * 获取当前材料认证状态
	 * 
	 * @return
	 */
	private int getStatus() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		// The default of uncommitted_audit makes a first launch fetch the form.
		return preferences.getInt("status",
				MAMFormActivity.uncommitted_audit);
	}

	/**
	 * 获取AccessToken
	 * 
	 * @return
	 */
	private String getAccessToken() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				MODE_PRIVATE);
		// Returns null when neither lvSubmit nor passiveSubmit has stored a token.
		return preferences.getString("accessToken", null);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 */
	private int dipToInt(int dip) {
		// The cast truncates: at density 1.5, 270 gives 405 px, and at density 2.75, 3 gives 8 px.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) (dm.density * dip);
	}

	boolean isAllKeyDownUp = false;

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// The exit dialog appears only if onKeyDown saw the back or menu key before this back key
		// up, and the flag is cleared after every key up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isAllKeyDownUp) {
				// 返回键按下后抬起时弹出退出提示框
				AlertDialog.Builder tDialog = new AlertDialog.Builder(this);
				// For "InCourseOf" launches, confirming just finishes; otherwise it returns result
				// 0 first.
				if("InCourseOf".equals(authType)){
					tDialog.setTitle(EResources.browser_exitdialog_msg);
					tDialog.setNegativeButton(EResources.cancel, null);
					tDialog.setMessage("确定退出身份认证吗？");
					tDialog.setPositiveButton(EResources.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
				}else{
					tDialog.setTitle(EResources.browser_exitdialog_msg);
					tDialog.setNegativeButton(EResources.cancel, null);
					tDialog.setMessage(EResources.browser_exitdialog_app_text);
					tDialog.setPositiveButton(EResources.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.putExtra("result", 0);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				}
				tDialog.show();
			}
		}
		isAllKeyDownUp = false;
		return false;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu key downs are consumed, so the default back action never finishes the
		// activity directly, and onKeyUp decides instead. A menu key down sets the flag, but its
		// own key up shows nothing and clears the flag.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			result = true;
			isAllKeyDownUp = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Static, so it is shared by all instances and stays set after the activity finishes; it runs
	 * only after a successful completion.
	 */
	private static MAMFinishCallback mFinishCallback;

	public static void setFinishCallback(MAMFinishCallback callback) {
		mFinishCallback = callback;
	}

	/**
	 * type 0 just closes the dialog. type 1 returns result 1 with res as authorizeID, finishes and
	 * runs the callback. Any other type reruns showView as a retry. The dialog cannot be
	 * cancelled, so one of its buttons must be pressed.
	 */
	private void showDialog(String text, final int type, final String res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								if (type == 0) {
									dialog.cancel();
								} else if (type == 1) {
									Intent intent = new Intent();
									intent.putExtra("result", 1);
									intent.putExtra("authorizeID", res);
									setResult(RESULT_OK, intent);
									finish();
									if (mFinishCallback != null) {
										mFinishCallback.finishCallback();
									}
								} else {
									int auditTy = MAMFormActivity.auditType_All;
									if ("Passive".equals(auditType)) {
										auditTy = MAMFormActivity.auditType_Passive;
									} else if ("Active".equals(auditType)) {
										auditTy = MAMFormActivity.auditType_Active;
									}
									showView(auditTy);
								}
							}
						});
		// Only the retry dialog gets a cancel button, which leaves the screen the same way the
		// back key confirmation does.
		if(type == 2){
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if("InCourseOf".equals(authType)){
						finish();
					}else{
						Intent intent = new Intent();
						intent.putExtra("result", 0);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		}
		builder.show();
	}

	@Override
	public void onClick(View v) {
		// Handles clicks on the policy labels. The tag is that policy's fields array, and the
		// label text becomes selectedPolicy for submit. Sending POLICY_CHANGE through the handler
		// also dismisses a progress dialog if one is showing.
		Message message = new Message();
		message.what = this.POLICY_CHANGE;
		message.obj = v.getTag();
		selectedPolicy = ((TextView) v).getText().toString();
		handler.sendMessage(message);
	}
}
