/*
 * Runs the app once under Robolectric and prints each stage to standard output. It hooks the
 * application to a ReplacementServer, fills in and submits the registration form, gives the
 * location manager a last GPS fix, and starts a TrackingService. The server and the shadow device
 * id are set up before the activity is built. RegMeActivityTest shows that this device id reaches
 * the server with the registration. The run ends by stopping the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvedor.mobile.tracb.android.R;
import com.obvedor.mobile.tracb.android.RegMeActivity;
import com.obvedor.mobile.tracb.android.TracbApplication;
import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import testing.Wait;
import za.co.obvedor.geolytic.TrackingService;
import za.co.obvedor.geolytic.config.Config;
import za.co.obvedor.geolytic.util.GeoUtils;

/**
 * Starts the app in its host, Robolectric, against the replacement server: the app as the
 * manifest makes it, the registration screen, then a tracking session.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementServer server = new ReplacementServer();
		TracbApplication app = (TracbApplication) RuntimeEnvironment.getApplication();
		server.configure(app);
		System.out.println("== App started: " + app.getClass().getName() + ", user registered: " + app.isUserRegistered());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		// setup() takes the activity from create to visible, so onCreate has already wired the
		// register button's listener and the retry timer before any field is touched.
		RegMeActivity activity = Robolectric.buildActivity(RegMeActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " screen shows:");
		// Starting from the decor view covers the whole window, so the title bar's text views are
		// printed along with the form.
		print(activity.getWindow().getDecorView(), "  ");

		System.out.println("== Typing 082 555 1234 and user@mail.example, tapping Register");
		((TextView) activity.findViewById(R.id.msisdn)).setText("082 555 1234");
		((TextView) activity.findViewById(R.id.email)).setText("user@mail.example");
		// The click only starts registration and its answer arrives later, so the result is read
		// only after the wait that follows.
		activity.findViewById(R.id.register_button).performClick();
		// handleResult calls finish only for 200, 201 or 304, so a finishing screen means the
		// server accepted the registration.
		Wait.until(activity::isFinishing);
		System.out.println("== Screen closed: " + activity.isFinishing() + ", registered: " + app.isUserRegistered()
				+ ", number " + app.getMsisdn() + ", user id " + PreferenceStore.getUserId(app)
				+ ", upload alarm set: " + (shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null));

		// The fix is put in place before the service starts, because onStartCommand posts the
		// session straight away.
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(-26.2041);
		last.setLongitude(28.0473);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		System.out.println("== Starting TrackingService");
		// create() runs onCreate, which builds the handlers and the session timer that
		// onStartCommand needs; startCommand then posts the session to the main looper.
		Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
		// The wait ends once a UTC_OFFSET preference appears under Config's tag, which this run
		// takes as the server's time reply having been handled.
		Wait.until(() -> app.getSharedPreferences(Config.getTag(), 0).contains("UTC_OFFSET"));
		System.out.println("== Session sent " + server.geolyticsQueries + ", stored UTC offset "
				+ GeoUtils.getUtcOffset(app) + " ms");
		server.stop();
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE is skipped along with its whole
	 * subtree. Each TextView, including EditTexts and Buttons, prints its class, its id name, its
	 * text and its hint. The indent is passed down unchanged, so the output is flat.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Views without an id have no resource entry to look up, so getResourceEntryName is
			// called only for views whose id is set.
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\""
					+ (text.getHint() == null ? "" : " (hint \"" + text.getHint() + "\")"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
