package com.obvedor.mobile.tracb.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HiddenOnEndListener extends AnimatorListenerAdapter{
	
	final boolean hide;
	final RegMeActivity activity;
	
	HiddenOnEndListener(RegMeActivity activity, boolean hide){
		this.activity = activity;
		this.hide = hide;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {

		// Opposite of VisibleOnEndListener: true sets the login form GONE, false makes it VISIBLE,
		// once the animation ends.
		activity.loginForm.setVisibility(hide ? View.GONE
				: View.VISIBLE);
	}
	
}
