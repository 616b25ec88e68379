/*
 * Stand-in for the ActionBarCompat sample's ActionBarActivity (no registry serves it). From API 14
 * on the sample uses the platform's own action bar, so this is a plain Activity, whose
 * getActionBar() the app calls.
 */
package com.example.android.actionbarcompat;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
