/*
 * Example host: does the hybrid web engine's part under Robolectric. It gives the engine helpers
 * the app's Context, creates the plug-ins in an Activity with a browser view and calls them as the
 * page's JavaScript would, printing every javascript: callback that reaches the page. It then hands
 * in the root widget's data and starts the authentication screens with a caller's extras, against
 * the authentication server's stand-in, printing what they show.
 * Run it with: mvn -q test -Dtest=ExampleHost
 */
package org.sytavik.wbpalmstar.widgetone.aaajo10005;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.mamserver.MamServer;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.WidgetData;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexmam.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexmam.mam.MAMFormActivity;
import org.sytavik.wbpalmstar.plugin.uexmam.mam.PolicyInfoActivity;
import org.sytavik.wbpalmstar.plugin.uexmegidcardquality.EUExMegIDCardQuality;
import org.sytavik.wbpalmstar.plugin.uexmeglive.EUExMegLive;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** Runs the main looper, as the app's main thread would, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 30-second limit is wall-clock time, so a condition that never holds fails the run
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle() runs only what is already queued on the main looper; results that other
            // threads post later are picked up on a later pass, after the 10 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page's browser view in the given Activity; what is loaded into it is added to the list. */
    public static EBrowserView page(Activity activity, List<String> loaded) {
        // Overriding loadUrl records each javascript: callback instead of running it, so nothing
        // is rendered and the list is the only trace of what reached the page.
        return new EBrowserView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
    }

    /** Prints the text of each visible text view, button and field (its hint while empty). */
    private static void print(View view) {
        // A hidden container skips its whole subtree, so nothing under a GONE or INVISIBLE layout
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextView subclasses and print here; an empty one prints
            // its hint in brackets, so "[...]" marks an input left blank.
            System.out.println("screen: " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine helpers get the Context before any plug-in is built or called.
        EUExUtil.init(activity);
        List<String> loaded = new ArrayList<>();
        EBrowserView page = page(activity, loaded);
        EUExMegIDCardQuality idCard = new EUExMegIDCardQuality(activity, page);
        EUExMegLive live = new EUExMegLive(activity, page);

        idCard.initSDK(new String[0]);
        live.initSDK(new String[0]);
        // Both initSDK calls must have answered before the opens add their own callbacks; the
        // opens are not awaited, so only what they add before the loop below is printed.
        waitFor(() -> loaded.size() == 2);
        idCard.openSDKfront(new String[0]);
        idCard.openSDKback(new String[0]);
        live.openSDK(new String[0]);
        for (String url : loaded) {
            System.out.println("page <- " + url);
        }

        // The server must be listening before MAMFormActivity starts, since the policy list is
        // requested on creation.
        MamServer server = new MamServer(MamServer.PORT);
        // m_rootWgt is static and read by the mam screens. The widget path ends with a separator
        // because the screens append names straight onto it, and its photo directory is created up
        // front.
        AnalyticsAgent.m_rootWgt = new WidgetData();
        AnalyticsAgent.m_rootWgt.m_appId = "aaajo10005";
        AnalyticsAgent.m_rootWgt.m_widgetPath = Files.createTempDirectory("widget") + File.separator;
        new File(AnalyticsAgent.m_rootWgt.m_widgetPath, "photo").mkdir();
        Intent intent = new Intent(activity, MAMFormActivity.class).putExtra("SoftToken", "host-device")
                .putExtra("auditType", "All").putExtra("authType", "Start");
        MAMFormActivity form = Robolectric.buildActivity(MAMFormActivity.class, intent).setup().get();
        // View id 3 is the policy list; it fills only after the server's reply is handled on the
        // main thread, hence the wait.
        ViewGroup policies = form.findViewById(3);
        waitFor(() -> policies.getChildCount() > 0);
        System.out.println("MAMFormActivity, policies loaded:");
        print(form.getWindow().getDecorView());

        // The first policy of the same form is handed in as the json extra, the shape
        // PolicyInfoActivity reads.
        String reply = AnalyticsHttpClient.getGetData(activity.getString(R.string.mam_host) + "/term/aaajo10005/form", activity);
        String policy = new JSONObject(reply).getJSONArray("info").getJSONObject(0).toString();
        intent = new Intent(activity, PolicyInfoActivity.class).putExtra("SoftToken", "host-device")
                .putExtra("json", policy);
        PolicyInfoActivity policyInfo = Robolectric.buildActivity(PolicyInfoActivity.class, intent).setup().get();
        System.out.println("PolicyInfoActivity, " + policy + ":");
        print(policyInfo.getWindow().getDecorView());
        server.stop();
    }
}
