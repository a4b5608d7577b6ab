// Stand-in for the AutoUpdateApk library, which checks its own update server for a newer build
// of the app. That server can't be had here, so this plain stand-in checks nothing.
package com.lanrolia.sendtovolvo;

import android.content.Context;

public class AutoUpdateApk {
	public AutoUpdateApk(Context context) {
	}
}
