/*
 * Stand-in for Google Analytics' TrackedListActivity (no registry serves it): a plain ListActivity.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {
}
