package com.obvedor.mobile.tracb.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Registration screen: mobile number and e-mail, registered with the gateway by RegisterTask.
 */
public class RegMeActivity extends Activity {

	/** Waited on by RegisterTask until RegisterCountDown notifies it. */
	static final Object lock = new Object();

	/** The push token; empty until one is known. */
	String pushToken;
	com.google.android.gms.a.a_2 playServicesClient;
	Context appContext;
	String email;
	volatile String createUserUrl;
	/** Set by UserIdFetcher once the map server has answered. */
	volatile boolean registering;
	RegisterTask registerTask;
	RegisterCountDown retryTimer;
	Thread workerThread;

	EditText msisdnField;
	EditText emailField;
	View loginForm;
	View loginStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_me);
		appContext = getApplicationContext();

		msisdnField = (EditText) findViewById(R.id.msisdn);
		emailField = (EditText) findViewById(R.id.email);
		loginForm = findViewById(R.id.login_form);
		loginStatusView = findViewById(R.id.login_status);
		findViewById(R.id.register_button).setOnClickListener(new RegMeClickListener(this));

		// Made here, so its ticks run on the main thread
		retryTimer = new RegisterCountDown(this, 30000, 1000);
	}

	/**
	 * Checks the form; an error goes on the first bad field and nothing is sent. Else registers.
	 */
	void attemptRegister() {
		if (registerTask != null) {
			return;
		}
		msisdnField.setError(null);
		emailField.setError(null);

		String msisdn = msisdnField.getText().toString();
		email = emailField.getText().toString();
		View focusView = null;

		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;
		} else if (!email.contains("@")) {
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
		}

		if (TextUtils.isEmpty(msisdn)) {
			msisdnField.setError(getString(R.string.error_field_required));
			focusView = msisdnField;
		}

		if (focusView != null) {
			focusView.requestFocus();
			return;
		}

		showProgress(true);
		registering = false;
		workerThread = new Thread(new UserIdFetcher(this));
		registerTask = new RegisterTask(this);
		registerTask.execute((Void) null);
	}

	/**
	 * Fades the status view in and the form out, or back.
	 */
	void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		loginStatusView.setVisibility(View.VISIBLE);
		loginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new VisibleOnEndListener(this, show));

		loginForm.setVisibility(View.VISIBLE);
		loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new HiddenOnEndListener(this, show));
	}

	boolean checkPlayServices() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	String getApplicationKey() {
		return ((TracbApplication) getApplication()).getTelephonyDeviceId();
	}

	/**
	 * 200, 201 and 304 start tracking and close the screen; any other code shows on the form.
	 */
	void handleResult(int result) {
		showProgress(false);

		switch (result) {
		case 200:
		case 201:
		case 304:
			Toast.makeText(this, R.string.registered, Toast.LENGTH_LONG).show();
			((TracbApplication) getApplication()).startTracking();
			finish();
			break;

		default:
			msisdnField.setError(getString(R.string.error_register_failed, result));
			msisdnField.requestFocus();
			break;
		}
	}

	static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}
}
