/*
 * Each creation of this activity starts DGKitActivity and does nothing else.
 */
package com.zalmevan.dgkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent onIntent = new Intent(this.getBaseContext(), DGKitActivity.class);
    	// CLEAR_TOP removes activities above a running DGKitActivity, and SINGLE_TOP hands it this
    	// intent through onNewIntent instead of recreating it.
    	onIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	this.startActivity(onIntent);
	}
}
