/*
 * Builds a sign-in form from a JSON policy passed in the launching intent, validates what the user
 * enters, and posts it to the server at mam_host. It then runs one of two verification paths. In
 * the first, the user types a 6-character code and lvSubmit checks it against the server's reply.
 * In the second, autoAuth polls the server until access is granted or refused. Both paths end in
 * getSid, which fetches the authorization id. Progress is kept in the private "mamStatus"
 * SharedPreferences (status, auditSid, accessToken, authorizeID, waiting flag, saved form), so
 * each step reads what the step before it stored. The caller gets an int "result" extra: -1 for
 * back, -2 to show the form again, 0 for cancel, 1 for success.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsUtility;

/**
 * One screen with two panels: the generated form with its login button, and the verification-code
 * panel. showLicenseVerificationView switches between them, and the back arrow reads which one is
 * visible.
 */
public class PolicyInfoActivity extends Activity {
	
	ImageView title_back_imageview;
	TextView title_textview;
	TextView sms_textView;
	/**
	 * Holds the generated form rows. When it is GONE, the verification panel is showing, and the
	 * back arrow returns to the form instead of closing the screen.
	 */
	RelativeLayout formRelativeLayout;
	Button activeButton;
	RelativeLayout lvRelativeLayout;
	TextView lvRelative_textView;
	EditText lvRelative_edittext;
	Button lvRelative_Button;
	/**
	 * Input views in the order they were built; submit walks this list. Each text or spinner view
	 * carries a tag of the form "type;inputName;label".
	 */
	private List<View> formList = new ArrayList<View>();
	/**
	 * Running view id that chains rows vertically through RelativeLayout.BELOW. It starts at 100
	 * and changePolicy resets it each time it runs.
	 */
	private int mam_form_textViewLabel_id = 100;
	/**
	 * These values match the "inputType" numbers in the JSON fields. The same number is the first
	 * segment of a text view's tag, which submit uses to pick its check.
	 */
	private final int inputType_Text = 0;
	private final int inputType_num = 1;
	private final int inputType_phone = 2;
	private final int inputType_email = 3;
	private final int inputType_optionsList = 4;
	private final int inputType_file = 5;
	private final int inputType_pwd = 6;
	/**
	 * Ids for photo ImageViews, starting at 50. They are the keys of fileMap, so the camera result
	 * can find the view that was tapped.
	 */
	private int file_id = 50;
	private String softToken;
	private String auditType;
	private int startType = 0;
	private String mam_host;
	private String auditSid;
	private String authType;
	private String authorizeID;
	/**
	 * Values stored under the "status" preference key by changeStatus.
	 */
	public final static int uncommitted_audit = 0;
	public final static int committed_audit = 1;
	public final static int bind = 2;
	/**
	 * Replaced by every initProgressDialog call; each onPostExecute dismisses whichever dialog was
	 * created last.
	 */
	private AlertDialog progressDialog;
	private Map<Integer, ImageView> fileMap = new HashMap<Integer, ImageView>();
	/**
	 * Id of the photo view whose click opened the camera; onActivityResult uses it to look up
	 * fileMap.
	 */
	private int selectFileId = 0;
	/**
	 * When true, sendPost treats an authStatus of "Denied" as a failure, and lvSubmit reports
	 * failures through showZhonghuaDialog instead of showDialog or getForm.
	 */
	boolean isZhonghua = false;

	/**
	 * Reads the orientation, SoftToken, auditType, authType, startType and json extras, wires the
	 * three buttons, then builds the form from the json extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getIntent().getIntExtra("Orientation",
				ActivityInfo.SCREEN_ORIENTATION_USER);
		// requestFeature has to run before setContentView; Android throws if a window feature is
		// requested after content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(orientation);

		// The base of every request URL built in this class.
		mam_host = ResoureFinder.getInstance().getString(PolicyInfoActivity.this, "mam_host");
		softToken = getIntent().getStringExtra("SoftToken");
		auditType = getIntent().getStringExtra("auditType");
		authType = getIntent().getStringExtra("authType");
		startType = getIntent().getIntExtra("startType", 0);
		setContentView(EUExUtil.getResLayoutID("platform_mam_policyinfo_layout"));
		title_back_imageview = (ImageView) findViewById(EUExUtil
				.getResIdID("title_back_imageview"));
		// The back arrow closes the verification panel if it is showing; otherwise it ends the
		// screen with result -1.
		title_back_imageview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (formRelativeLayout.getVisibility() == View.GONE) {
					showLicenseVerificationView(false, false, "");
				} else {
					Intent intent = new Intent();
					intent.putExtra("result", -1);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		sms_textView = (TextView) findViewById(EUExUtil.getResIdID("sms_textView"));
		title_textview = (TextView) findViewById(EUExUtil
				.getResIdID("title_textview"));
		formRelativeLayout = (RelativeLayout) findViewById(EUExUtil
				.getResIdID("formRelativeLayout"));
		activeButton = (Button) findViewById(EUExUtil
				.getResIdID("activeButton"));
		activeButton.setText("登录");
		activeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// getCurrentFocus can be null when no view has focus; the resulting exception
					// is swallowed so that submit still runs.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
				}
				submit();
			}
		});
		lvRelativeLayout = (RelativeLayout) findViewById(EUExUtil
				.getResIdID("lvRelativeLayout"));
		lvRelative_textView = (TextView) findViewById(EUExUtil
				.getResIdID("lvRelative_textView"));
		lvRelative_textView.setText("您主动提交的认证请在此输入管理员颁发的6位密码，完成认证确认");
		lvRelative_textView.setTextColor(Color.parseColor("#000000"));
		lvRelative_edittext = (EditText) findViewById(EUExUtil
				.getResIdID("lvRelative_edittext"));
		lvRelative_edittext.setHint("请输入授权验证码");
		lvRelative_edittext.setHintTextColor(Color.parseColor("#004598"));
		lvRelative_Button = (Button) findViewById(EUExUtil
				.getResIdID("lvRelative_Button"));
		lvRelative_Button.setText("提交");
		lvRelative_Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = lvRelative_edittext.getText().toString();
				// Only a value of exactly 6 characters is sent. Anything else just shows a toast
				// and no request is made.
				if (!TextUtils.isEmpty(value) && value.length() == 6) {
					lvSubmit(value);
				} else {
					Toast.makeText(PolicyInfoActivity.this, "验证码必须是6位密码!",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// The policy name becomes the title. For the SMS policy only a fixed notice is shown and
		// no fields are built, so submit posts just policyName. A missing or malformed json extra
		// is printed, and the screen keeps whatever was already set.
		String jsonString = getIntent().getStringExtra("json");
		try {
			JSONObject json = new JSONObject(jsonString);
			String policyName = json.getString("policy");
			title_textview.setText(policyName);
			if ("SMS上报".equals(policyName)) {
				sms_textView.setVisibility(View.VISIBLE);
				sms_textView
						.setText("您选择了无账号绑定，示例客户端仅可以使用移动SMS。办公人员请使用系统账号登录，绑定了系统账号，您仍然可以使用移动SMS。要继续无账号绑定吗？如果继续，请登录，否则请返回重新选择。");
			} else {
				JSONArray jsons = json.getJSONArray("fields");
				changePolicy(jsons);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each field becomes one row: a label with the current id and an input RIGHT_OF it. Between
	 * rows sits a 1dp divider with the next id, and the next row goes BELOW that divider. Trace
	 * for three fields: label 100; divider 101 below 100; label 102 below 101; divider 103; label
	 * 104 below 103; no divider after the last row.
	 */
	private void changePolicy(JSONArray jsonArray) {
		try {
			// Clearing views, list and id first lets a second call rebuild the form from scratch
			// without leftover rows.
			formRelativeLayout.removeAllViews();
			formList.clear();
			mam_form_textViewLabel_id = 100;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						dipToInt(50));
				// The first row (id 100) has no BELOW rule, so it sits at the top. Every later row
				// goes below the divider just before it, which is id - 1.
				if (mam_form_textViewLabel_id != 100) {
					layoutParams.addRule(RelativeLayout.BELOW,
							(mam_form_textViewLabel_id - 1));
				}
				TextView textViewLabel = new TextView(PolicyInfoActivity.this);
				textViewLabel.setId(mam_form_textViewLabel_id);
				String inputLabel = json.getString("inputLabel");
				textViewLabel.setText(inputLabel + ":");
				textViewLabel.setTextColor(Color.parseColor("#C5C5C5"));
				textViewLabel.setWidth(dipToInt(80));
				textViewLabel.setGravity(Gravity.CENTER);
				formRelativeLayout.addView(textViewLabel, layoutParams);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, dipToInt(50));
				layoutParams.rightMargin = dipToInt(5);
				layoutParams
						.addRule(RelativeLayout.RIGHT_OF, mam_form_textViewLabel_id);
				if (mam_form_textViewLabel_id != 100) {
					layoutParams.addRule(RelativeLayout.BELOW,
							(mam_form_textViewLabel_id - 1));
				}
				// 用户默认值
				String defaultValue = "";
				if (json.has("defaultValue")) {
					defaultValue = json.getString("defaultValue");
				}

				// An inputType outside 0–6 leaves the label without an input, and nothing is added
				// to formList for that row.
				switch (json.getInt("inputType")) {
				case inputType_Text: {
					EditText editText = new EditText(PolicyInfoActivity.this);
					editText.setHintTextColor(Color.parseColor("#004598"));
					editText.setBackgroundDrawable(null);
					// submit splits this tag on ';', so inputName and inputLabel must not contain
					// ';', or the segments shift.
					editText.setTag("0;" + json.getString("inputName") + ";"
							+ inputLabel);
					editText.setSingleLine();
					editText.setHint(defaultValue);
					formRelativeLayout.addView(editText, layoutParams);
					formList.add(editText);
					break;
				}
				case inputType_num: {
					EditText editNum = new EditText(PolicyInfoActivity.this);
					editNum.setHintTextColor(Color.parseColor("#004598"));
					editNum.setBackgroundDrawable(null);
					editNum.setTag("1;" + json.getString("inputName") + ";"
							+ inputLabel);
					editNum.setSingleLine();
					editNum.setHint(defaultValue);
					editNum.setInputType(InputType.TYPE_CLASS_NUMBER);
					formRelativeLayout.addView(editNum, layoutParams);
					formList.add(editNum);
					break;
				}
				case inputType_phone: {
					EditText editPhone = new EditText(PolicyInfoActivity.this);
					editPhone.setHintTextColor(Color.parseColor("#004598"));
					editPhone.setBackgroundDrawable(null);
					editPhone.setTag("2;" + json.getString("inputName") + ";"
							+ inputLabel);
					editPhone.setSingleLine();
					editPhone.setHint(defaultValue);
					editPhone.setInputType(InputType.TYPE_CLASS_PHONE);
					formRelativeLayout.addView(editPhone, layoutParams);
					formList.add(editPhone);
					break;
				}
				case inputType_email: {
					EditText editEmail = new EditText(PolicyInfoActivity.this);
					editEmail.setHintTextColor(Color.parseColor("#004598"));
					editEmail.setBackgroundDrawable(null);
					editEmail.setTag("3;" + json.getString("inputName") + ";"
							+ inputLabel);
					editEmail.setSingleLine();
					editEmail.setHint(defaultValue);
					editEmail.setInputType(InputType.TYPE_CLASS_TEXT);
					formRelativeLayout.addView(editEmail, layoutParams);
					formList.add(editEmail);
					break;
				}
				case inputType_optionsList: {
					// optionsList is expected to look like a bracketed, quoted list. For example,
					// ["A","B"] loses its quotes to become [A,B], the first and last characters
					// are cut to leave A,B, and splitting gives A and B. A string shorter than 2
					// characters throws, and the outer catch then stops building the remaining
					// rows.
					String optionsString = json.getString("optionsList");
					// An empty options string leaves the label with no spinner, and nothing is
					// added to formList.
					if (!TextUtils.isEmpty(optionsString)) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								this, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						optionsString = optionsString.replaceAll("\"", "");
						String[] optionsList = (optionsString.substring(1,
								optionsString.length() - 1)).split(",");
						Spinner spinner = new Spinner(PolicyInfoActivity.this);
						spinner.setAdapter(adapter);
						spinner.setTag("4;" + json.getString("inputName") + ";"
								+ inputLabel);
						for (int j = 0; j < optionsList.length; j++) {
							if (optionsList[j].equals(defaultValue)) {
								spinner.setSelection(j);
							}
							adapter.add(optionsList[j]);
						}
						formRelativeLayout.addView(spinner, layoutParams);
						formList.add(spinner);
					}
					break;
				}
				// A photo field starts with a 2-segment tag, "inputName;label". onActivityResult
				// appends the saved image path as a third segment, and submit refuses the field
				// until that segment exists.
				case inputType_file: {
					ImageView imageView = new ImageView(
							PolicyInfoActivity.this);
					imageView.setId(file_id);
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							selectFileId = v.getId();
							doFile();
						}
					});
					formRelativeLayout.addView(imageView, layoutParams);
					fileMap.put(file_id, imageView);
					imageView.setTag(json.getString("inputName") + ";"
							+ inputLabel);
					formList.add(imageView);
					file_id++;
					break;
				}
				// Password fields are tagged with type 0, so submit only requires them to be
				// non-empty, just like plain text.
				case inputType_pwd: {
					EditText editText = new EditText(PolicyInfoActivity.this);
					editText.setHintTextColor(Color.parseColor("#004598"));
					editText.setBackgroundDrawable(null);
					editText.setTag("0;" + json.getString("inputName") + ";"
							+ inputLabel);
					editText.setSingleLine();
					editText.setHint(defaultValue);
					editText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					formRelativeLayout.addView(editText, layoutParams);
					formList.add(editText);
					break;
				}
				default:
					break;
				}
				// A divider is added after every row except the last. It takes the next id so that
				// the following row can be placed below it.
				if (i != (jsonArray.length() - 1)) {
					mam_form_textViewLabel_id++;
					ImageView imageView = new ImageView(PolicyInfoActivity.this);
					imageView.setId(mam_form_textViewLabel_id);
					imageView.setBackgroundColor(Color.parseColor("#C5C5C5"));
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							dipToInt(1));
					layoutParams2.rightMargin = 0;
					layoutParams2.leftMargin = 0;
					layoutParams2.addRule(RelativeLayout.BELOW,
							(mam_form_textViewLabel_id - 1));
					formRelativeLayout.addView(imageView, layoutParams2);
				}
				// Advances past the id of the label (or divider) just placed, so the next row's
				// label gets a fresh id.
				mam_form_textViewLabel_id++;
			}

		} catch (Exception e) {
		}
		// The rounded form background is applied only when at least one field was given, even if
		// building stopped early.
		if (jsonArray.length() > 0) {
			formRelativeLayout.setBackgroundResource(EUExUtil
					.getResDrawableID("platform_mam_login_bg_shape"));
		}
	}

	/**
	 * Checks fields in formList order and stops at the first failure with a toast, so nothing is
	 * saved or sent. After all checks pass, it adds policyName, saves the form locally, and calls
	 * sendPost.
	 */
	private void submit() {
		boolean isOk = true;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// This local map shadows the field of the same name. It maps inputName to the saved photo
		// path.
		Map<String, String> fileMap = new HashMap<String, String>();
		JSONObject saveJSONForm = new JSONObject();
		String tag[];
		try {
			for (View view : formList) {
				tag = ((String) view.getTag()).split(";");
				if (view instanceof EditText) {
					String value = ((EditText) view).getText().toString();
					if (TextUtils.isEmpty(value)) {
						Toast.makeText(
								PolicyInfoActivity.this,
								tag[2].replaceAll(" +", "").replaceAll("　+", "")
										+ "不能为空!", Toast.LENGTH_LONG).show();
						return;
					}
					// Only number, phone and email fields get an extra format check. Text and
					// password fields (type 0) only need to be non-empty.
					switch (Integer.parseInt(tag[0])) {
					case inputType_num:
						if (!isNumeric(value)) {
							isOk = false;
							Toast.makeText(PolicyInfoActivity.this,
									tag[2] + "必须为数字!", Toast.LENGTH_LONG).show();
						}
						break;
					case inputType_phone:
						if (!isMobileNO(value)) {
							isOk = false;
							Toast.makeText(PolicyInfoActivity.this,
									tag[2] + "不是有效的手机号码!", Toast.LENGTH_LONG)
									.show();
						}
						break;
					case inputType_email:
						if (!checkEmail(value)) {
							isOk = false;
							Toast.makeText(PolicyInfoActivity.this,
									tag[2] + "不是有效的邮箱地址!", Toast.LENGTH_LONG)
									.show();
						}
						break;
					default:
						break;
					}

					// Returning on the first invalid field means later fields are not checked and
					// nothing is sent.
					if (isOk) {
						nameValuePairs.add(new BasicNameValuePair(tag[1], value));
						saveJSONForm.put(tag[1], value);
					} else {
						return;
					}

				} else if (view instanceof ImageView) {
					// A photo tag has a third segment (the path) only after a successful capture.
					// Without it, the field's label is shown in the error and the submit stops.
					tag = ((String) view.getTag()).split(";");
					if (tag.length <= 2) {
						Toast.makeText(PolicyInfoActivity.this,
								tag[1] + "不是有效的图片地址!", Toast.LENGTH_LONG).show();
						return;
					}
					fileMap.put(tag[0], tag[2]);
				} else {
					nameValuePairs.add(new BasicNameValuePair(tag[1],
							(String) ((Spinner) view).getSelectedItem()));
					saveJSONForm.put(tag[1],
							((Spinner) view).getSelectedItem());
				}
			}
			nameValuePairs.add(new BasicNameValuePair("policyName",
					title_textview.getText().toString()));
			// The saved copy stores the policy under "authPolicy", while the posted pairs use
			// "policyName".
			saveJSONForm.put("authPolicy", title_textview.getText().toString());
			// The form is saved before the request, so it stays stored even if the post fails.
			saveFormInfo(saveJSONForm);
			sendPost(nameValuePairs, fileMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the pairs to mam_host/term/<softToken>/. On an "ok" reply it saves auditSid, marks
	 * status committed_audit, and either starts autoAuth (auditType "Direct") or shows the code
	 * panel. An empty list sends nothing.
	 */
	private void sendPost(final List<NameValuePair> nameValuePairs,
			Map<String, String> fileMap) {
		if (nameValuePairs == null || nameValuePairs.size() == 0) {
			return;
		}
		new AsyncTask<String, Object, String>() {

			protected void onPreExecute() {
				initProgressDialog(null);
			};

			@Override
			protected String doInBackground(String... params) {
				String res = AnalyticsHttpClient.sendPostDataByNameValuePair(
						mam_host + "/term/" + softToken + "/",
						nameValuePairs, PolicyInfoActivity.this);
				if (TextUtils.isEmpty(res)) {
					return null;
				}
				return res;
			}

			protected void onPostExecute(String result) {
				// Dismissed first, so every outcome below clears the progress dialog.
				progressDialog.dismiss();
				if (isZhonghua) {
					try {
						// A null result fails to parse here and falls into the catch, which shows
						// the same failure toast as a non-"ok" status.
						JSONObject json = new JSONObject(result);
						String status = json.getString("status");
						if ("ok".equals(status)) {
							// "info" arrives as a JSON string and has to be parsed a second time.
							JSONObject info = new JSONObject(
									json.getString("info"));
							auditSid = info.getString("auditSid");
							saveAuditSid(auditSid);
							String authStatus = null;
							if (info.has("authStatus")) {
								authStatus = info.getString("authStatus");
							}
							// In this branch a "Denied" reply saves auditSid but does not change
							// status. The dialog clears every text field so the user can re-enter
							// them.
							if ("Denied".equals(authStatus)) {
								showZhonghuaDialog("您提交的用户信息验证失败", 0);
							} else {
								changeStatus(committed_audit, null);
								if ("Direct".equals(auditType)) {
									autoAuth();
								} else {
									boolean isNum = false;
									String textInfo = null;
									// passwdType "digit" switches the code field to a numeric
									// keyboard.
									if (info.has("passwdType")) {
										String passwdType = info
												.getString("passwdType");
										if ("digit".equals(passwdType)) {
											isNum = true;
										}
									}
									// The message is chosen by which contact details came back.
									// Phone only names the phone; email only names the email; both
									// name both. If neither is present, the fallback text is used.
									String mobileNo = null;
									if (info.has("mobileNo")) {
										mobileNo = info.getString("mobileNo");
										if (!TextUtils.isEmpty(mobileNo)) {
											textInfo = "6位验证码已经发送到您的手机"
													+ mobileNo + "中。";
										}
									}
									if (info.has("email")) {
										String email = info.getString("email");
										if (!TextUtils.isEmpty(email)) {
											if (!TextUtils.isEmpty(mobileNo)) {
												textInfo = "6位验证码已经发送到您的手机"
														+ mobileNo + "和邮箱"
														+ email + "中。";
											} else {
												textInfo = " 6位验证码已经发送到您的 邮箱"
														+ email + "中";
											}
										}
									}
									if (TextUtils.isEmpty(textInfo)) {
										textInfo = "未获取到您的通讯信息，请联系管理员。";
									}
									showLicenseVerificationView(true, isNum,
											textInfo);
								}
							}
						} else {
							Toast.makeText(PolicyInfoActivity.this, "获取信息失败!",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(PolicyInfoActivity.this, "获取信息失败!",
								Toast.LENGTH_LONG).show();
					}
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String status = json.getString("status");
						if ("ok".equals(status)) {
							JSONObject info = new JSONObject(
									json.getString("info"));
							auditSid = info.getString("auditSid");
							saveAuditSid(auditSid);
							changeStatus(committed_audit, null);
							if ("Direct".equals(auditType)) {
								autoAuth();
							} else {
								boolean isNum = false;
								String textInfo = null;
								if (info.has("passwdType")) {
									String passwdType = info
											.getString("passwdType");
									if ("digit".equals(passwdType)) {
										isNum = true;
									}
								}
								String mobileNo = null;
								if (info.has("mobileNo")) {
									mobileNo = info.getString("mobileNo");
									if (!TextUtils.isEmpty(mobileNo)) {
										textInfo = "6位验证码已经发送到您的手机"
												+ mobileNo + "中。";
									}
								}
								if (info.has("email")) {
									String email = info.getString("email");
									if (!TextUtils.isEmpty(email)) {
										if (!TextUtils.isEmpty(mobileNo)) {
											textInfo = "6位验证码已经发送到您的手机"
													+ mobileNo + "和邮箱" + email
													+ "中。";
										} else {
											textInfo = " 6位验证码已经发送到您的 邮箱"
													+ email + "中";
										}
									}
								}
								if (TextUtils.isEmpty(textInfo)) {
									textInfo = "您的6位验证码请联系管理员获取。";
								}
								showLicenseVerificationView(true, isNum,
										textInfo);
							}
						} else {
							Toast.makeText(PolicyInfoActivity.this, "获取信息失败!",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(PolicyInfoActivity.this, "获取信息失败!",
								Toast.LENGTH_LONG).show();
					}
				}
			};
		}.execute();
	}

	/**
	 * Fetches mam_host/term/<auditSid>/at. It passes p1 and the typed code to Rc4Encrypt.decry_RC4
	 * to get an access token, then compares AnalyticsUtility.getMD5Code(token, code) with p2. A
	 * match binds the device and calls getSid. A mismatch outside the isZhonghua branch returns -2
	 * so the caller shows the form again.
	 */
	private void lvSubmit(final String value) {
		new AsyncTask<String, Object, String>() {
			protected void onPreExecute() {
				initProgressDialog(null);
			};

			@Override
			protected String doInBackground(String... params) {
				// Reads auditSid from preferences rather than the field, so it uses whatever
				// sendPost last persisted, even if this instance did not do the submit.
				String rc4AndMd5 = AnalyticsHttpClient.getGetData(mam_host
						+ "/term/" + getAuditSid() + "/at",
						PolicyInfoActivity.this);
				if (TextUtils.isEmpty(rc4AndMd5)) {
					return null;
				}
				return rc4AndMd5;
			}

			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (TextUtils.isEmpty(result)) {
					showDialog("认证失败，是否重新认证？", 2, null);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String status = json.getString("status");
						if ("ok".equals(status)) {
							JSONObject info = new JSONObject(
									json.getString("info"));
							String rc4 = info.getString("p1");
							String md5 = info.getString("p2");
							String accessToken = Rc4Encrypt.decry_RC4(rc4,
									value);
							String nowMd5 = AnalyticsUtility.getMD5Code(
									accessToken, value);
							// The typed code serves as both the decryption input and the hash
							// input, so a wrong code gives a hash that does not equal p2.
							if (md5.equals(nowMd5)) {
								changeStatus(bind, accessToken);
								getSid();
							} else {
								if (isZhonghua) {
									showZhonghuaDialog("验证码校验失败", 2);
								} else {
									getForm();
								}
							}
						} else {
							if (isZhonghua) {
								showZhonghuaDialog("验证码校验失败", 2);
							} else {
								showDialog("您的认证失败，请重新提交申请！", 0, null);
							}
						}
					} catch (Exception e) {
						showDialog("认证失败，是否重新认证？", 2, null);
					}
				}
			};
		}.execute();
	}

	/**
	 * Creates a new non-cancelable dialog on each call and stores it in progressDialog. A null or
	 * empty message gets the default loading text.
	 */
	private void initProgressDialog(String message) {
		LayoutInflater inflater = LayoutInflater.from(PolicyInfoActivity.this);
		View view = inflater.inflate(
				EUExUtil.getResLayoutID("platform_mam_progress_dialog_layout"),
				null);
		TextView textView = (TextView) view.findViewById(EUExUtil
				.getResIdID("mam_progress_dialog_text"));
		textView.setText(TextUtils.isEmpty(message) ? "正在加载中,请稍候..." : message);
		progressDialog = new AlertDialog.Builder(this).create();
		progressDialog.setView(view);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The SEARCH key is consumed so it cannot act while the dialog is up; every other
				// key passes through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// 拦截 SEARCH 键事件
					return true;
				}
				return false;
			}
		});
		progressDialog.show();
	}

	/**
	 * matches() needs the whole string to be digits, e.g. "123" is true and "12a" is false. An
	 * empty string also matches, but submit rejects empty input before this check.
	 */
	private boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Accepts 11 digits: a 3-digit prefix from the listed 13x, 15x or 18x ranges followed by 8
	 * digits. For example, "13812345678" passes and "15412345678" fails because 154 is excluded.
	 */
	private boolean isMobileNO(String mobiles) {

		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);

		return m.matches();

	}

	/**
	 * All preference helpers share the private "mamStatus" file and use commit(), which writes
	 * synchronously before returning.
	 */
	private void saveAuditSid(String auditSid) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("auditSid", auditSid);
		editor.commit();
	}

	/**
	 * The token is written only when non-empty, so calling with null keeps any token stored
	 * earlier.
	 */
	private void changeStatus(int status, String accessToken) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("status", status);
		if (!TextUtils.isEmpty(accessToken)) {
			editor.putString("accessToken", accessToken);
		}
		editor.commit();
	}

	private String getAuditSid() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		return preferences.getString("auditSid", null);
	}

	private boolean checkEmail(String email) {
		String mail = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		return email.matches(mail);
	}

	/**
	 * Showing the panel hides the form and login button and sets the keyboard type and prompt
	 * text. Hiding restores the form but leaves the prompt text unchanged.
	 */
	private void showLicenseVerificationView(boolean isShow, boolean isNumber,
			String text) {
		if (isShow) {
			formRelativeLayout.setVisibility(View.GONE);
			activeButton.setVisibility(View.GONE);
			lvRelativeLayout.setVisibility(View.VISIBLE);
			if (isNumber) {
				lvRelative_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				lvRelative_edittext.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			lvRelative_textView.setText(text);
		} else {
			formRelativeLayout.setVisibility(View.VISIBLE);
			activeButton.setVisibility(View.VISIBLE);
			lvRelativeLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Type 0 clears every text field in the form and type 2 clears the code field; any other type
	 * only dismisses the dialog.
	 */
	private void showZhonghuaDialog(String text, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PolicyInfoActivity.this);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (type == 0) {
									for (View view : formList) {
										if (view instanceof EditText) {
											((EditText) view).setText("");
										}
									}
								} else if (type == 2) {
									lvRelative_edittext.setText("");
								}
							}

						});
		builder.show();
	}

	/**
	 * The positive button acts by type. Type 0 dismisses. Type 1 returns result 1 with res as
	 * authorizeID. Type 2 is "retry": when startType is 1 it relaunches MAMFormActivity with this
	 * screen's intent, and it always finishes. Only type 2 adds a cancel button.
	 */
	private void showDialog(String text, final int type, final String res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PolicyInfoActivity.this);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (type == 0) {
									dialog.dismiss();
								} else if (type == 1) {
									Intent intent = new Intent();
									intent.putExtra("result", 1);
									intent.putExtra("authorizeID", res);
									setResult(RESULT_OK, intent);
									finish();
								} else if (type == 2) {
									dialog.dismiss();
									if (startType == 1) {
										Intent intent = getIntent();
										intent.setClass(
												PolicyInfoActivity.this,
												MAMFormActivity.class);
										startActivity(intent);
										finish();
									}
									finish();
								}

							}
						});
		if (type == 2) {
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							// Cancelling with authType "InCourseOf" finishes without setting a
							// result; any other authType returns result 0.
							if ("InCourseOf".equals(authType)) {
								finish();
							} else {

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

	/**
	 * Fetches mam_host/term/<softToken>/authSid. If AuthStatus is "auth", it posts md5Code (stored
	 * accessToken hashed with AuthSid) to the same URL and reads a second AuthStatus. "audit" at
	 * either stage sends the caller back to the form (-2). Any other status saves AuthSid and
	 * reports success. A non-"ok" reply, an empty reply or a parse error gives null and the retry
	 * dialog.
	 */
	private void getSid() {
		new AsyncTask<String, Object, String>() {
			protected void onPreExecute() {
				initProgressDialog(null);
			};

			@Override
			protected String doInBackground(String... params) {
				String sidString = AnalyticsHttpClient.getGetData(mam_host
						+ "/term/" + softToken + "/authSid",
						PolicyInfoActivity.this);
				if (TextUtils.isEmpty(sidString)) {
					return null;
				} else {
					try {
						JSONObject sidJson = new JSONObject(sidString);
						String status = sidJson.getString("status");
						if ("ok".equals(status)) {
							JSONObject sidInfoJson = new JSONObject(
									sidJson.getString("info"));
							String authStatus = sidInfoJson.getString("AuthStatus");
							if ("auth".equals(authStatus)) {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs
										.add(new BasicNameValuePair(
												"md5Code",
												AnalyticsUtility
														.getMD5Code(getAccessToken(),
																sidInfoJson
																		.getString("AuthSid"))));
								String checkAccessToken = AnalyticsHttpClient
										.sendPostDataByNameValuePair(mam_host
												+ "/term/" + softToken
												+ "/authSid", nameValuePairs,
												PolicyInfoActivity.this);
								// AuthSid is persisted before the check reply is read, so it is
								// stored even when the check ends in "audit".
								saveAuthorizeID(sidInfoJson
										.getString("AuthSid"));
								if (TextUtils.isEmpty(checkAccessToken)) {
									return null;
								} else {
									JSONObject checkAccessTokenJson = new JSONObject(
											checkAccessToken);
									if ("ok".equals(checkAccessTokenJson
											.getString("status"))) {
										String checkStatus = new JSONObject(
												checkAccessTokenJson
														.getString("info"))
												.getString("AuthStatus");
										if ("audit".equals(checkStatus)) {
											return "audit";
										} else {
											// The field is set on the background thread and read
											// in onPostExecute, which runs after doInBackground
											// returns.
											authorizeID = sidInfoJson
													.getString("AuthSid");
											saveAuthorizeID(authorizeID);
											return "success";
										}
									} else {
										return "audit";
									}
								}
							} else if ("audit".equals(authStatus)) {
								return "audit";
							} else {
								authorizeID = sidInfoJson.getString("AuthSid");
								saveAuthorizeID(authorizeID);
								return "success";
							}
						}
					} catch (Exception e) {

					}
				}
				return null;
			};

			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (TextUtils.isEmpty(result)) {
					showDialog("认证失败，是否重新认证？", 2, null);
				} else if ("audit".equals(result)) {
					getForm();
				} else if ("success".equals(result)) {
					if (TextUtils.isEmpty(authorizeID)) {
						authorizeID = "";
					}
					showDialog("您已经完成了身份认证", 1, authorizeID);
				}
			};
		}.execute();

	}

	/**
	 * Polls mam_host/term/<auditSid>/atWithoutPwd. "waitting" sets the persisted flag and calls
	 * autoAuth again. The next round then sleeps 10000 ms before its request, so later polls run
	 * about every 10 s. "ok" takes accessToken from the top level of the reply, binds, and calls
	 * getSid. "denied" or "failed" clears the flag and offers a retry.
	 */
	private void autoAuth() {
		new AsyncTask<String, Object, String>() {
			protected void onPreExecute() {
				// Recursive polls reuse the dialog that is already showing instead of stacking a
				// new one each round.
				if (progressDialog == null || !progressDialog.isShowing()) {
					initProgressDialog("正在等待授权...");
				}
			};

			@Override
			protected String doInBackground(String... params) {
				// The flag is persisted, so a wait left over from an earlier session also delays
				// the first request here.
				if (getAutoAuthStatus()) {
					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				String sidString = AnalyticsHttpClient.getGetData(mam_host
						+ "/term/" + getAuditSid() + "/atWithoutPwd",
						PolicyInfoActivity.this);
				if (TextUtils.isEmpty(sidString)) {
					return null;
				}
				return sidString;
			};

			protected void onPostExecute(String result) {
				if (TextUtils.isEmpty(result)) {
					progressDialog.dismiss();
					showDialog("认证失败，是否重新认证？", 2, null);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String status = json.getString("status");
						if ("ok".equals(status)) {
							progressDialog.dismiss();
							saveAutoAuthStatus(false);
							String accessToken = json.getString("accessToken");
							changeStatus(bind, accessToken);
							getSid();
						} else if ("waitting".equals(status)) {
							saveAutoAuthStatus(true);
							autoAuth();
						} else if ("denied".equals(status)
								|| "failed".equals(status)) {
							progressDialog.dismiss();
							saveAutoAuthStatus(false);
							showDialog("认证失败，是否重新认证？", 2, null);
						}
					} catch (Exception e) {
						progressDialog.dismiss();
					}
				}
			}
		}.execute();
	}

	/**
	 * Returns the last value written by changeStatus, or uncommitted_audit (0) if none was ever
	 * saved.
	 */
	private int getStatus() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		return preferences.getInt("status", uncommitted_audit);
	}

	private void saveAuthorizeID(String authorizeID) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("authorizeID", authorizeID);
		editor.commit();
	}

	private String getAccessToken() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		return preferences.getString("accessToken", null);
	}

	/**
	 * Scales by display density and truncates. For example, density 2.0 turns 50 into 100 px, and
	 * density 1.5 turns 1 into 1 px.
	 */
	private int dipToInt(int dip) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) (dm.density * dip);
	}

	/**
	 * Stores the polling flag under "Waitting", the same key getAutoAuthStatus reads.
	 */
	private void saveAutoAuthStatus(boolean isWaiting) {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("Waitting", isWaiting);
		editor.commit();
	}

	/**
	 * Overwrites any previously saved form; a null object writes nothing.
	 */
	private void saveFormInfo(JSONObject json) {
		if (json != null) {
			SharedPreferences preferences = getSharedPreferences("mamStatus",
					Activity.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString("formInfo", json.toString());
			editor.commit();
		}
	}

	private boolean getAutoAuthStatus() {
		SharedPreferences preferences = getSharedPreferences("mamStatus",
				Activity.MODE_PRIVATE);
		return preferences.getBoolean("Waitting", false);
	}

	/**
	 * Result -2 asks the caller to show the form again.
	 */
	private void getForm() {
		Intent intent = new Intent();
		intent.putExtra("result", -2);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Refuses to open the camera when the system reports low memory or less than 31000000 bytes
	 * available. Otherwise the capture is written to demo.jpg under the SD card root with request
	 * code 20000. If the card is not usable, only a toast is shown.
	 */
	private void doFile() {
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(outInfo);
		if (outInfo.lowMemory || (outInfo.availMem < 31000000)) {
			Toast.makeText(this, "内存不足,无法打开相机", Toast.LENGTH_LONG).show();
			Runtime.getRuntime().gc();
		} else {
			if (BUtility.sdCardIsWork()) {
				// Every capture reuses this same file name; makePicture deletes the file after
				// processing it.
				m_tempPath = new File(BUtility.getSdCardRootPath() + "demo.jpg");
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = Uri.fromFile(m_tempPath);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(cameraIntent, 20000);
			} else {
				Toast.makeText(
						this,
						ResoureFinder.getInstance().getString(this,
								"error_sdcard_is_not_available"),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * requestCode is not checked, so any RESULT_OK result is handled as the camera capture for the
	 * view in selectFileId.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String imgUrl = makePicture(m_tempPath);
			if (TextUtils.isEmpty(imgUrl)) {
				Toast.makeText(PolicyInfoActivity.this, "未知错误，请重新选择",
						Toast.LENGTH_LONG).show();
			} else {
				// Keeps inputName and label and sets the path as the third segment. Retaking a
				// photo replaces the earlier path instead of adding another segment.
				String[] oldTag = ((String) fileMap.get(selectFileId).getTag()).split(";");
				String tag = oldTag[0] + ";" + oldTag[1] + ";" + imgUrl;
				fileMap.get(selectFileId).setTag(tag);
				// If the saved file cannot be read, the bitmap is null and the view gets an empty
				// drawable.
				Bitmap bitmap = loadTinyBitmapByLocalPath(imgUrl);
				Drawable bitmapDrawable = new BitmapDrawable(bitmap);
				fileMap.get(selectFileId).setBackgroundDrawable(bitmapDrawable);
			}
		}
	}

	/**
	 * Camera output file: set in doFile and read in onActivityResult.
	 */
	File m_tempPath = null;

	/**
	 * First decodes only the bounds to choose inSampleSize from the longest side: over 3600 px
	 * gives 4, over 2500 gives 3, over 1200 gives 2. For example, 4000x3000 decodes at roughly
	 * 1000x750. It then re-encodes as JPEG quality 97 under the widget path and returns the new
	 * path, or null if writing fails.
	 */
	private String makePicture(File inPath) {
		String newPath = AnalyticsAgent.m_rootWgt.m_widgetPath + getPhotoName();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inPath.getAbsolutePath(), opts);
		int w = opts.outWidth;
		int h = opts.outHeight;
		if (w > 3600 || h > 3600) {
			opts.inSampleSize = 4;
		} else if (w > 2500 || h > 2500) {
			opts.inSampleSize = 3;
		} else if (w > 1200 || h > 1200) {
			opts.inSampleSize = 2;
		} else {
			opts.inSampleSize = 1;
		}
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// Must be reset to false, or the second decode would again return only bounds and no
		// bitmap.
		opts.inJustDecodeBounds = false;
		Bitmap picture = BitmapFactory.decodeFile(inPath.getAbsolutePath(),
				opts);
		// The "photo" folder under the widget path has to exist; otherwise opening the stream
		// fails and the method returns null.
		File newFile = new File(newPath);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(newFile));
			picture.compress(Bitmap.CompressFormat.JPEG, 97, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			return null;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (picture != null) {
				picture.recycle();
			}
			// The temporary camera file is deleted on every outcome, including a failed write.
			inPath.delete();
			System.gc();
		}
		return newPath;
	}

	/**
	 * Names have one-second resolution, so two captures in the same second get the same name.
	 */
	private String getPhotoName() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
		return "photo/scan" + df.format(date) + ".jpg";
	}

	/**
	 * Returns null for a null or empty path, a missing file or a directory. Otherwise it decodes
	 * the whole file with no downsampling. If opening fails, the error is printed and null is
	 * returned.
	 */
	public static Bitmap loadTinyBitmapByLocalPath(String uri)
			throws OutOfMemoryError {
		if (null == uri || 0 == uri.length()) {
			return null;
		}
		File file = new File(uri);
		if (null == file || !file.exists() || file.isDirectory()) {
			return null;
		}

		Bitmap bitmap = null;
		FileInputStream fis = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		try {
			fis = new FileInputStream(file);

			bitmap = BitmapFactory.decodeStream(fis, null, options);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
}
