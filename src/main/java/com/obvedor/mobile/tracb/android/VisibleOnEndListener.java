package com.obvedor.mobile.tracb.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class VisibleOnEndListener extends AnimatorListenerAdapter{
	
	final boolean show;
	final RegMeActivity activity;
	
	VisibleOnEndListener(RegMeActivity activity, boolean show){
		this.activity = activity;
		this.show = show;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {

		// Applied only when the animation ends: true makes the status view VISIBLE, false sets it
		// GONE.
		activity.loginStatusView.setVisibility(show ? View.VISIBLE
				: View.GONE);
	}
	
}
