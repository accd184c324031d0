/*
 * Robolectric tests of the liveness plug-in. Each test wires it to a bare Activity and to a page
 * that collects the loaded javascript: URLs in loaded, and gives every MediaPlayer source clip
 * info so that sounds can start. The tests cover the licence refusal, opening before and after the
 * licence is granted, and how the liveness screen's result Intent becomes a cbOpen callback.
 */
package org.sytavik.wbpalmstar.plugin.uexmeglive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.page;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.megvii.demo.LivenessActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.widgetone.aaajo10005.R;

@RunWith(RobolectricTestRunner.class)
public class EUExMegLiveTest {

    private final List<String> loaded = new ArrayList<>();
    private Activity activity;
    private EUExMegLive plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resource lookups through EUExUtil need the context given here, before the plug-in
        // exists.
        EUExUtil.init(activity);
        plugin = new EUExMegLive(activity, page(activity, loaded));
        // Robolectric's player plays a source only once told what it holds: each sound is a clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
    }

    private static String js(String function, String data) {
        return "javascript:if(" + function + "){" + function + "('" + data + "');}";
    }

    @Test
    public void initSDKReportsTheLicenceServersRefusal() {
        plugin.initSDK(new String[0]);
        waitFor(() -> !loaded.isEmpty());
        // This plug-in reports the refusal as the bare value "0".
        assertEquals(js("uexMegLive.cbInit", "0"), loaded.get(0));
    }

    @Test
    public void openStartsTheLivenessScreenOnlyOnceLicensed() {
        // Opening without a licence answers cbInit "2" and must start nothing.
        plugin.openSDK(new String[0]);
        assertEquals(js("uexMegLive.cbInit", "2"), loaded.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Message 1 on the handler marks the licence as granted, and cbInit "1" follows as the
        // second callback.
        plugin.mHandler.sendEmptyMessage(1);
        waitFor(() -> loaded.size() == 2);
        assertEquals(js("uexMegLive.cbInit", "1"), loaded.get(1));
        plugin.openSDK(new String[0]);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LivenessActivity.class.getName(), started.intent.getComponent().getClassName());
        // A success result is passed back with the request code the plug-in used; cbOpen then
        // carries the first image name, "img1".
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, result(R.string.plugin_uexmeglive_verify_success));
        assertEquals(js("uexMegLive.cbOpen", "img1"), loaded.get(2));
    }

    @Test
    public void failedLivenessResultReportsZero() {
        // Request code 100 is passed in directly. A timeout failure must yield cbOpen "0" and must
        // also leave the plug-in's MediaPlayer in STARTED, meaning a sound is playing.
        plugin.onActivityResult(100, Activity.RESULT_OK,
                result(R.string.plugin_uexmeglive_liveness_detection_failed_timeout));
        assertEquals(List.of(js("uexMegLive.cbOpen", "0")), loaded);
        // mMediaPlayer is read by reflection through its field name, so renaming the field breaks
        // this test.
        MediaPlayer sound = ReflectionHelpers.getField(plugin, "mMediaPlayer");
        assertEquals(State.STARTED, shadowOf(sound).getState());
    }

    /** The liveness screen's result for the given result text. */
    private Intent result(int text) {
        // The extra is a JSON string, for example {"resultcode":<string id>,"result":<its
        // text>,"imgs":["img1","img2"]}.
        JSONObject result = new JSONObject();
        try {
            result.put("resultcode", text);
            result.put("result", activity.getString(text));
            result.put("imgs", new JSONArray(List.of("img1", "img2")));
        } catch (Exception e) {
            // org.json's put declares a checked JSONException, which is turned into a test failure
            // here.
            throw new AssertionError(e);
        }
        return new Intent().putExtra("result", result.toString());
    }
}
