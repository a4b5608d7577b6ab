/*
 * Shows the about screen, which MainActivity opens from its menu, by loading the about layout.
 */
package com.lanrolia.sendtovolvo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class About extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
