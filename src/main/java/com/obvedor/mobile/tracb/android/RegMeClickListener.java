package com.obvedor.mobile.tracb.android;

import android.view.View;

/**
 * Forwards every click to the activity's attemptRegister.
 */
class RegMeClickListener implements android.view.View.OnClickListener{
	
	final RegMeActivity activity;
	
	RegMeClickListener(RegMeActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.attemptRegister();
		
	}
	
}
