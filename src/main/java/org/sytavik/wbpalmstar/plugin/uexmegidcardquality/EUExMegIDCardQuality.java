/*
 * Scans the front or back of an ID card once the device holds a network-fetched license, then
 * saves the captured image and reports its path to the web page. initSDK starts a background
 * thread that fetches the license and posts message 1 or 2 to mHandler. The handler sets State and
 * reports the outcome through cbInit. openSDKfront and openSDKback launch the scan activity only
 * while State is true. onActivityResult decodes the returned bytes, writes a PNG under external
 * storage through savePreviewBitmap and makeFilePath, and reports the file path through cbOpen.
 */
package org.sytavik.wbpalmstar.plugin.uexmegidcardquality;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.megvii.demo.IDCardScanActivity;
import com.megvii.demo.IDutil.Util;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExMegIDCardQuality extends EUExBase {

    /**
     * Same value as Activity.RESULT_OK, and it is compared against the resultCode in
     * onActivityResult.
     */
    public static final int RESULT_OK = -1;
    /**
     * Both sides share this request code, so onActivityResult cannot tell a front scan from a back
     * scan.
     */
    static final int mMyActivityRequestCode = 10000;
    static final String func_initsdk_callback = "uexMegIDCardQuality.cbInit";
    static final String func_opensdk_callback = "uexMegIDCardQuality.cbOpen";

    /**
     * Set to true only by message 1 in mHandler and never reset by this class, so once a fetch
     * succeeds, later failed fetches still leave scanning enabled.
     */
    private Boolean State = false;

    public EUExMegIDCardQuality(Context context, EBrowserView browserView) {
        super(context, browserView);
    }

    @Override
    protected boolean clean() {
        return false;
    }

    //用于接收联网授权的信息
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 means checkCachedLicense returned a positive value after the fetch, and 2
            // means it did not. Any other what value is ignored, and cbInit then receives a JSON
            // object with a single "result" text field.
            if (msg.what == 1) {
                State = true;
                Log.w("ceshi", "联网授权成功！");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", "联网授权成功！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBackPluginJs(func_initsdk_callback, jsonObject.toString());
            } else if (msg.what == 2) {
                Log.w("ceshi", "联网授权失败！请检查网络或找服务商");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("result", "联网授权失败！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBackPluginJs(func_initsdk_callback, jsonObject.toString());
            }
        }
    };

	/**
	 * 初始化SDK，请求联网授权
	 */
	public void initSDK(String[] params) {

        // Returns at once, and the outcome arrives later through cbInit; each call starts another
        // fetch thread.
        netWorkWarranty();
    }

    public void openSDKfront(String[] params) {
        // Until authorization succeeds, no activity starts and cbInit receives the bare string "2"
        // instead of JSON, so the page's cbInit must handle both forms.
        if (State) {
            Intent intent = new Intent(mContext, IDCardScanActivity.class);
            // This extra is the only difference from openSDKback, which passes 1.
            intent.putExtra("side", 0);
            try {
                // A launch failure shows a toast and sends no callback to the page.
                startActivityForResult(intent, mMyActivityRequestCode);
            } catch (Exception e) {
                Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.w("ceshi", "联网授权中。。。");
            callBackPluginJs(func_initsdk_callback, "2");
        }
    }


    public void openSDKback(String[] params) {
        if (State) {
            Intent intent = new Intent(mContext, IDCardScanActivity.class);
            intent.putExtra("side", 1);
            try {
                startActivityForResult(intent, mMyActivityRequestCode);
            } catch (Exception e) {
                Toast.makeText(mContext, "找不到此Activity!!", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.w("ceshi", "联网授权中。。。");
            callBackPluginJs(func_initsdk_callback, "2");
        }
    }

	/**
	 * 保存照片
	 * @param bmp 图片的Bitmap对象
	 * @param filePath 图片输出路径
	 * @param fileName 文件名称
	 * @return true 表示保存成功，false 表示保存失败
	 */
	private Boolean savePreviewBitmap(Bitmap bmp, String filePath, String fileName) {
		// The directory and an empty file are created first, so the FileOutputStream below does
		// not fail on a missing parent.
		File f = makeFilePath(filePath, fileName);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
			Log.w("ceshi", "图片输出流打开成功");
		} catch (FileNotFoundException e) {
			Log.w("ceshi", "图片输出流打开失败");
			e.printStackTrace();
			return false;
		}
		// PNG is lossless, so the quality argument 100 has no effect here.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
			Log.w("ceshi", "图片保存成功片");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * The license fetch runs on a new thread so the caller is not blocked, and its result comes
     * back through mHandler.
     */
    private void netWorkWarranty() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(mContext);
                IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(mContext);
                manager.registerLicenseManager(idCardLicenseManager);
                // The device identifier from Util.getUUIDString is sent with the license request.
                manager.takeLicenseFromNetwork(Util.getUUIDString(mContext));
                Log.w("ceshi", "idCardLicenseManager.checkCachedLicense()===" + idCardLicenseManager.checkCachedLicense());
                //如果授权成功
                if (idCardLicenseManager.checkCachedLicense() > 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

	/**
	 * 回调方法给前端页面传值
	 * @param methodName 回调方法名称
	 * @param jsonData JSON格式的数据字符串
	 */
	private void callBackPluginJs(String methodName, String jsonData) {
		Log.d("System.out", "测试测试");
		// 转义反斜杠和单引号，避免破坏单引号包裹的JS字符串
		String escaped = jsonData == null ? null
				: jsonData.replace("\\", "\\\\").replace("'", "\\'");
		// For example, cbOpen with /x/1.png yields
		// javascript:if(uexMegIDCardQuality.cbOpen){uexMegIDCardQuality.cbOpen('/x/1.png');}. The
		// if check skips the call when the callback is unset.
		String js = "javascript:if(" + methodName + "){" + methodName
				+ "('" + escaped + "');" + "}";
		super.onCallback(js);
	}

    /**
     * 根据给定的路径和文件名在文件系统中创建或打开文件。
     *
     * @param filePath 文件所在目录
     * @param fileName 文件名
     * @return File
     */
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            // The directory and file name are joined with no separator, so filePath must end with
            // one, as the path built in onActivityResult does.
            file = new File(filePath + fileName);
            if (!file.exists()) {
                // An existing file is kept here and later overwritten by the FileOutputStream.
                file.createNewFile();
            }
            Log.w("ceshi", "图片路径打开成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ceshi", "图片路径打开失败");
        }

        return file;
    }

    /**
     * 创建根缓存目录
     */
    public static void makeRootDirectory(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // mkdir creates only the last directory level, so the parent directory must
                // already exist.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    // 接收身份证扫描结果，保存图片并回调图片路径
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored, and the page gets no cbOpen for
        // them.
        if (requestCode == mMyActivityRequestCode && resultCode == RESULT_OK) {
            byte[] idcardImgData = data.getByteArrayExtra("idcardImg");
            // decodeByteArray returns null for undecodable bytes, and in that case nothing is
            // saved or reported.
            Bitmap idcardBmp = BitmapFactory.decodeByteArray(idcardImgData, 0, idcardImgData.length);
            if (idcardBmp != null) {
                String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "eetome" + File.separator;
                // The name is built from whole seconds, for example 1234567 ms gives 1234.png, so
                // two scans within the same second write to the same file.
                String fileName = Long.toString(System.currentTimeMillis() / 1000) + ".png";
                Log.w("ceshi", filePath + fileName);
                // cbOpen receives the plain path rather than JSON, and nothing is sent if saving
                // fails.
                if (savePreviewBitmap(idcardBmp, filePath, fileName)) {
                    callBackPluginJs(func_opensdk_callback, filePath + fileName);
                }
            }

        }
    }
}
