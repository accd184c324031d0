/*
 * Stand-in for the hybrid web engine's plug-in base class. The engine creates each plug-in with the
 * Activity that shows the page and the page's browser view, and hands the Activity's results back
 * through onActivityResult.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {

    protected Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView browserView) {
        mContext = context;
        mBrwView = browserView;
    }

    protected abstract boolean clean();

    /** Runs the given javascript: URL in the page. */
    public void onCallback(String js) {
        mBrwView.loadUrl(js);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
