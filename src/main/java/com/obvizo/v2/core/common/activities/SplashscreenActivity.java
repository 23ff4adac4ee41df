/*
 * An empty activity; the tests expect a tap on the notification to open it.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;

public class SplashscreenActivity extends Activity {
}
