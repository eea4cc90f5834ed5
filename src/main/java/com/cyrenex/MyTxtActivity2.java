/*
 * Shows the static activity_my_txt2 layout and has no behavior of its own.
 */
package com.cyrenex;

import android.os.Bundle;

import com.phoenixp2p.R;

public class MyTxtActivity2 extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_txt2);
	}
}
