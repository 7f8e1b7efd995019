/* Stand-in for Chaquopy's AndroidPlatform: hands the app's Context to the Python stand-in. */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {

    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
