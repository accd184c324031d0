/*
 * Runs a liveness check once the device holds a network-fetched license, plays an audio cue for
 * the outcome and reports the result to the web page. initSDK starts a background license fetch
 * whose outcome reaches mHandler, which reports "1" or "0" through cbInit and enables State on
 * success. openSDK starts the liveness activity only while State is true. onActivityResult parses
 * the returned JSON, picks a sound in doPlay and sends either the first image string or "0"
 * through cbOpen. The single MediaPlayer is created lazily in doPlay and released in clean.
 */
package org.sytavik.wbpalmstar.plugin.uexmeglive;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.megvii.demo.LivenessActivity;
import com.megvii.demo.util.ConUtil;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EUExMegLive extends EUExBase {

    public static final int RESULT_OK = -1;
    static final String func_init_callback = "uexMegLive.cbInit";
    static final String func_open_callback = "uexMegLive.cbOpen";
    private static final int PAGE_INTO_LIVENESS = 100;

    /**
     * Set to true only on message 1 and never reset, so it gates openSDK for the rest of this
     * object's life.
     */
    private Boolean State = false;

    public EUExMegLive(Context context, EBrowserView browserView) {
        super(context, browserView);
    }

    @Override
    protected boolean clean() {
        // Nulling the field after release makes doPlay build a fresh player if it is called again.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return false;
    }

    //用于接收联网授权的信息
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any what value other than 1 or 2 is ignored.
            switch (msg.what) {
                case 1:
                    Log.w("ceshi", "联网授权成功！");
                    callBackPluginJs(func_init_callback, "1");
                    State = true;
                    break;
                case 2:
                    Log.w("ceshi", "联网授权失败！请检查网络或找服务商");
                    callBackPluginJs(func_init_callback, "0");
                    break;
            }
        }
    };

	/**
	 * 初始化SDK，请求联网授权
	 */
	public void initSDK(String[] params) {
        netWorkWarranty();
    }

    public void openSDK(String[] params) {
       
        // Unlike the ID card plugin, this launch is not wrapped in a try/catch.
        if (State) {
            startActivityForResult(new Intent(mContext, LivenessActivity.class), PAGE_INTO_LIVENESS);
        }else {
            Log.w("ceshi", "联网授权中。。。");
            // cbInit therefore carries three codes: "1" for success, "0" for failure and "2" for
            // not yet authorized.
            callBackPluginJs(func_init_callback, "2");
        }
    }

    private void netWorkWarranty() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(mContext);
                LivenessLicenseManager licenseManager = new LivenessLicenseManager(mContext);
                manager.registerLicenseManager(licenseManager);
                // This first checkCachedLicense call is only logged; the decision below uses a
                // second call made after the network fetch.
                Log.w("ceshi", "licenseManager.checkCachedLicense()===" + licenseManager.checkCachedLicense() +
                        ", \nuuid===" + ConUtil.getUUIDString(mContext));
                manager.takeLicenseFromNetwork(ConUtil.getUUIDString(mContext));

                //如果授权成功
                if (licenseManager.checkCachedLicense() > 0) {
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
		Log.d("System.out", "回调开始");
		// 转义反斜杠和单引号，避免破坏单引号包裹的JS字符串
		String escaped = jsonData == null ? null
				: jsonData.replace("\\", "\\\\").replace("'", "\\'");
		String js = "javascript:if(" + methodName + "){" + methodName
				+ "('" + escaped + "');" + "}";
		super.onCallback(js);
	}

    // 接收活体检测结果，播放提示音并回调结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAGE_INTO_LIVENESS && resultCode == RESULT_OK) {
            // A missing key or malformed JSON throws a JSONException, which is caught below, so
            // neither a sound nor cbOpen follows.
            String resultOBJ = data.getStringExtra("result");
            try {
                JSONObject result = new JSONObject(resultOBJ);

                // resultcode is compared with string resource IDs, so the activity must return
                // those ID numbers. An unmatched code plays the same generic failure sound as
                // detection_failed.
                int resID = result.getInt("resultcode");
                if (resID == EUExUtil.getResStringID("plugin_uexmeglive_verify_success")) {
                    doPlay(EUExUtil.getResRawID("plugin_uexmeglive_liveness_success"));
                } else if (resID == EUExUtil.getResStringID("plugin_uexmeglive_liveness_detection_failed_not_video")) {
                    doPlay(EUExUtil.getResRawID("plugin_uexmeglive_liveness_failed_actionblend"));
                } else if (resID == EUExUtil.getResStringID("plugin_uexmeglive_liveness_detection_failed_timeout")) {
                    doPlay(EUExUtil.getResRawID("plugin_uexmeglive_liveness_failed_timeout"));
                } else if (resID == EUExUtil.getResStringID("plugin_uexmeglive_liveness_detection_failed")) {
                    doPlay(EUExUtil.getResRawID("plugin_uexmeglive_liveness_failed"));
                } else {
                    doPlay(EUExUtil.getResRawID("plugin_uexmeglive_liveness_failed"));
                }

                // Success is decided separately from resultcode, by comparing the result text with
                // the localized verify-success string.
                boolean isSuccess = result.getString("result").equals(
                        mContext.getResources().getString(EUExUtil.getResStringID("plugin_uexmeglive_verify_success")));
                if (isSuccess) {
                    Log.w("ceshi", "活体识别成功！");
                    // Only the first entry of imgs is sent, converted to a string; an empty array
                    // throws a JSONException and no callback is made.
                    callBackPluginJs(func_open_callback, result.getJSONArray("imgs").get(0).toString());
                }else {
                    Log.w("ceshi", "活体识别失败！");
                    callBackPluginJs(func_open_callback, "0");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private MediaPlayer mMediaPlayer = null;
    /**
     * One player is reused across calls, and reset returns it to the idle state so a new data
     * source can be set.
     */
    private void doPlay(int rawId) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        mMediaPlayer.reset();
        try {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(rawId);
            // The offset and length select the raw resource inside the packaged file, and the
            // descriptor can be closed once the player has taken it.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayer.prepare();
            // Playback continues in the background while onActivityResult goes on to send the
            // callback; any error in this block is swallowed and only skips the sound.
            mMediaPlayer.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
