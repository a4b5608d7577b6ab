// The app's start from the command line (see README): it runs MainActivity in its host, Robolectric,
// with the stand-ins from stubs/, as a user's share makes it (-Dsubject, -Dtext; with neither, as the
// launcher does), waits for loading to end and prints what the screen shows. -Dvolvo=ID types the ID
// and taps send; -Daddress=... is the geocoder's answer. Not a test: it asserts nothing.
package com.lanrolia.sendtovolvo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import here.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class Start {
	@Test
	public void run() throws Exception {
		StandIns standIns = new StandIns();
		if (System.getProperty("address") != null)
			GeocoderStandIn.lines = new String[] {System.getProperty("address")};
		String subject = System.getProperty("subject"), text = System.getProperty("text");
		MainActivity activity = subject == null && text == null
				? Robolectric.buildActivity(MainActivity.class).setup().get()
				: MainActivityTest.share(subject, text);
		System.out.println("Name:        " + activity.name.getText()
				+ "\nVolvo ID:    " + activity.volvo_id.getText()
				+ "\nAddress:     " + activity.address.getText()
				+ "\nCoordinates: " + activity.coordinates.getText()
				+ "\nSend:        " + (activity.enviar.isEnabled() ? "enabled" : "disabled")
				+ "\nToast:       " + ShadowToast.getTextOfLatestToast());
		if (System.getProperty("volvo") != null) {
			activity.volvo_id.setText(System.getProperty("volvo"));
			activity.enviar.performClick();
			MainActivityTest.await(activity);
			System.out.println("Toast:       " + ShadowToast.getTextOfLatestToast()
					+ "\nWeGo got:    " + standIns.received);
		}
		standIns.stop();
	}
}
