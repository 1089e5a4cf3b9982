/*
 * An empty Activity subclass that adds nothing to Activity.
 */
package com.rennetix.lib;

import android.app.Activity;

public class ActiveActivity extends Activity {
}
