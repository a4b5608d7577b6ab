// Stand-in for the device's reverse geocoder, in place of Robolectric's, whose answers can't be set
// for a Geocoder that the app makes itself: it answers every position with one address made of
// lines, or with none while lines is empty.
package com.lanrolia.sendtovolvo;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	static String[] lines = {};

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> addresses = new ArrayList<>();
		if (lines.length > 0) {
			Address address = new Address(Locale.getDefault());
			for (int i = 0; i < lines.length; i++)
				address.setAddressLine(i, lines[i]);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			addresses.add(address);
		}
		return addresses;
	}
}
