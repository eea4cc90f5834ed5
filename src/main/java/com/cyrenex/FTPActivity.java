package com.cyrenex;

import android.app.Activity;

/**
 * The browsing screen that every login starts (request 18).
 */
public class FTPActivity extends Activity {
}
