package com.lanrolia.sendtovolvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import here.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MainActivityTest {
	StandIns standIns;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() {
		standIns.stop();
	}

	/**
	 * Adds a subject only when one is given, so null tests the subject-less path, and runs the
	 * activity through setup before waiting.
	 */
	static MainActivity share(String subject, String text) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		return await(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
	}

	/** Lets the AsyncTask's thread finish and its onPostExecute run, within ten seconds. */
	static MainActivity await(MainActivity activity) throws InterruptedException {
		// Stops early once dp is null or no longer showing; each round sleeps 50 ms for the
		// background work, then runs the main looper's queued tasks so the result reaches the
		// screen.
		for (int i = 0; i < 200 && activity.dp != null && activity.dp.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static String toast() {
		// A missing toast becomes the text "null", so comparisons always get a String.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static SharedPreferences prefs() {
		// This is the store and key where the activity reads and writes the Volvo ID, as the
		// launcher and send tests show.
		return RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherShowsTheSavedVolvoId() {
		// commit writes synchronously, so the ID is stored before the activity reads it.
		prefs().edit().putString("myvolvoid", "YV1AB").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("YV1AB", activity.volvo_id.getText().toString());
		// With no shared intent nothing is loaded, so dp stays null.
		assertNull(activity.dp);
	}

	@Test
	public void sharedPlacePageShowsNameAddressAndCoordinates() throws Exception {
		// The two lines come back joined with ", " in the address field.
		GeocoderStandIn.lines = new String[] {"Plaza de la Puerta del Sol", "28013 Madrid"};
		MainActivity activity = share("Puerta del Sol", "Look at this\nhttp://localhost/place?q=40.4169,-3.7035");
		assertEquals("Puerta del Sol", activity.name.getText().toString());
		assertEquals("Plaza de la Puerta del Sol, 28013 Madrid", activity.address.getText().toString());
		assertEquals("40.4169, -3.7035", activity.coordinates.getText().toString());
		assertTrue(activity.enviar.isEnabled());
		// With ?ll=, the same position sits only inside an encoded maps link, a second page form
		// the activity must read.
		activity = share("Puerta del Sol", "http://localhost/place?ll=40.4169,-3.7035");
		assertEquals("40.4169, -3.7035", activity.coordinates.getText().toString());
	}

	@Test
	public void sharedHereLinkGivesNameAndCoordinates() throws Exception {
		MainActivity activity = share(null, "Brandenburger Tor http://her.is/abc123");
		assertEquals("Brandenburger Tor ", activity.name.getText().toString());
		assertEquals("52.5163, 13.3777", activity.coordinates.getText().toString());
	}

	@Test
	public void noLinkOrNoPositionShowsTheError() throws Exception {
		String error = RuntimeEnvironment.getApplication().getString(R.string.error_no_url);
		// A geo: URI is not an http link, so the error shows before any loading and dp stays null.
		MainActivity activity = share("Home", "Home\ngeo:40.4,-3.7");
		assertEquals(error, toast());
		assertNull(activity.dp);
		// Resetting makes each check see only the toast from the share that follows.
		ShadowToast.reset();
		// A page with no query carries no position, so coordinates stay 0.0, 0.0 and send is
		// disabled.
		activity = share("Home", "Home\nhttp://localhost/place");
		assertEquals(error, toast());
		assertEquals("0.0, 0.0", activity.coordinates.getText().toString());
		assertFalse(activity.enviar.isEnabled());
		ShadowToast.reset();
		// With no link at all, the whole text becomes the name.
		activity = share(null, "Brandenburger Tor");
		assertEquals(error, toast());
		assertEquals("Brandenburger Tor", activity.name.getText().toString());
		ShadowToast.reset();
		activity = share(null, "Nowhere http://her.is/zzz999");
		assertEquals(error, toast());
		assertEquals("0.0, 0.0", activity.coordinates.getText().toString());
	}

	@Test
	public void sendToCarDeliversThePlaceAndSavesTheId() throws Exception {
		// The quote in the subject checks that the name survives JSON encoding.
		MainActivity activity = share("Joe\"s Bar", "http://localhost/place?q=40.4169,-3.7035");
		activity.volvo_id.setText("YV1XZ");
		activity.enviar.performClick();
		await(activity);
		// received holds carId|placeName|LAT,LNG, so this single entry shows that the ID, name and
		// position all arrived.
		assertEquals(Arrays.asList("YV1XZ|Joe\"s Bar|40.4169,-3.7035"), standIns.received);
		assertEquals(activity.getString(R.string.sentok), toast());
		assertEquals("YV1XZ", prefs().getString("myvolvoid", null));
	}

	@Test
	public void sendWithoutWeGoFailsButKeepsTheId() throws Exception {
		MainActivity activity = share(null, "Brandenburger Tor http://her.is/abc123");
		standIns.wego.stop(0);
		activity.volvo_id.setText("YV1XZ");
		activity.enviar.performClick();
		await(activity);
		assertEquals(activity.getString(R.string.sentko), toast());
		assertEquals("YV1XZ", prefs().getString("myvolvoid", null));
	}

	@Test
	public void sendWithoutPositionSendsAndSavesNothing() {
		// At a launcher start no position is ever loaded, so the click must neither send nor save.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.name.setText("Home");
		activity.volvo_id.setText("YV1XZ");
		activity.enviar.performClick();
		assertNull(activity.dp);
		assertNull(prefs().getString("myvolvoid", null));
		assertTrue(standIns.received.isEmpty());
	}

	@Test
	public void aboutOpensFromTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem returns true when the item is found and handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		// Building About from the started intent checks that its screen loads.
		Robolectric.buildActivity(About.class, intent).setup();
	}
}
