/*
 * Stand-in for the hybrid web engine's browser view, which the engine hands to each plug-in: the
 * page's WebView, into which the plug-ins' javascript: callbacks are loaded.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
