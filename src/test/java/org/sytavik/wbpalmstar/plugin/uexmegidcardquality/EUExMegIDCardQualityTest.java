/*
 * Robolectric tests of the ID-card quality plug-in. Each test wires the plug-in to a bare Activity
 * and to a page from ExampleHost.page that records every javascript: URL it loads, in order, into
 * loaded. The tests then compare those callbacks with js() strings, check the scan Intent that was
 * started, and check the PNG file that was written.
 */
package org.sytavik.wbpalmstar.plugin.uexmegidcardquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.page;
import static org.sytavik.wbpalmstar.widgetone.aaajo10005.ExampleHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.megvii.demo.IDCardScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

@RunWith(RobolectricTestRunner.class)
public class EUExMegIDCardQualityTest {

    private final List<String> loaded = new ArrayList<>();
    private Activity activity;
    private EUExMegIDCardQuality plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // EUExUtil looks resources up through the context stored by init, so init must run before
        // the plug-in is built.
        EUExUtil.init(activity);
        plugin = new EUExMegIDCardQuality(activity, page(activity, loaded));
    }

    /**
     * Builds the exact URL the plug-in is expected to load; for example, js("f", "2") gives
     * "javascript:if(f){f('2');}".
     */
    private static String js(String function, String data) {
        return "javascript:if(" + function + "){" + function + "('" + data + "');}";
    }

    @Test
    public void initSDKReportsTheLicenceServersRefusal() {
        plugin.initSDK(new String[0]);
        // The refusal callback does not arrive during initSDK itself, so the test polls until one
        // URL has been loaded.
        waitFor(() -> !loaded.isEmpty());
        assertEquals(js("uexMegIDCardQuality.cbInit", "{\"result\":\"联网授权失败！\"}"), loaded.get(0));
    }

    @Test
    public void openStartsTheScanForEachSideOnlyOnceLicensed() {
        // Before any licence is granted, each open answers cbInit with "2" and starts no activity.
        plugin.openSDKfront(new String[0]);
        plugin.openSDKback(new String[0]);
        assertEquals(List.of(js("uexMegIDCardQuality.cbInit", "2"), js("uexMegIDCardQuality.cbInit", "2")), loaded);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Message 1 on the plug-in's handler is how the test marks the licence as granted. The
        // success text then arrives as the third callback.
        plugin.mHandler.sendEmptyMessage(1);
        waitFor(() -> loaded.size() == 3);
        assertEquals(js("uexMegIDCardQuality.cbInit", "{\"result\":\"联网授权成功！\"}"), loaded.get(2));
        // Side 0 is opened by openSDKfront and side 1 by openSDKback. Each must start
        // IDCardScanActivity for a result, with that side as the "side" extra.
        for (int side = 0; side < 2; side++) {
            if (side == 0) {
                plugin.openSDKfront(new String[0]);
            } else {
                plugin.openSDKback(new String[0]);
            }
            // getNextStartedActivityForResult removes the Intent it returns, so each pass sees the
            // activity just started.
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(IDCardScanActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(side, started.intent.getIntExtra("side", -1));
            assertEquals(EUExMegIDCardQuality.mMyActivityRequestCode, started.requestCode);
        }
    }

    @Test
    public void scanResultIsSavedAsPngWhosePathReachesThePage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 bitmap encoded as PNG serves as the scan's "idcardImg" bytes.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        plugin.onActivityResult(EUExMegIDCardQuality.mMyActivityRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("idcardImg", png.toByteArray()));

        // With empty data the callback is "javascript:if(f){f('');}". Removing "');}" leaves the
        // prefix that ends just before the path, and the next line cuts those same 4 trailing
        // characters.
        String prefix = js("uexMegIDCardQuality.cbOpen", "").replace("');}", "");
        String path = loaded.get(0).substring(prefix.length(), loaded.get(0).length() - 4);
        // The path, which is also the failure message, must look like <external
        // storage>/eetome/1234.png.
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory() + "/eetome/\\d+\\.png"));
        assertTrue(new File(path).length() > 0);
        // Decoding the file and finding width 4 shows that the written bytes form a readable
        // image.
        assertEquals(4, BitmapFactory.decodeFile(path).getWidth());
    }
}
