/*
 * Stores the device's coordinates and area names in the "settings" preferences, using one fix
 * taken when the object is built. If both the GPS and network providers are off, the constructor
 * asks the activity to show its settings alert on the UI thread and returns. In that case
 * trackable stays false and nothing is stored. Otherwise it uses the newest last known fix from
 * any enabled provider, or else registers for updates and takes the first one. store() writes the
 * coordinates at once and then fills in the area names from a geocoder lookup on a separate
 * thread.
 */
package com.talbevan.android.utility.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.talbevan.android.StartEvleto;
import com.talbevan.android.utility.EvletoMGR;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Stores the device position and its area names for the requests that send them. With location
 * off it asks the splash to show the settings prompt and stays not trackable.
 */
public class Tracker implements LocationListener {

	/**
	 * True only when the GPS or network provider was enabled at construction. It is never reset,
	 * so turning location off later does not clear it.
	 */
	public boolean trackable;
	private StartEvleto activity;
	private SharedPreferences settings;
	private LocationManager locationManager;

	public Tracker(StartEvleto activity) {
		this.activity = activity;
		settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network) {
			// The alert is posted to the activity's UI thread rather than called directly, so it
			// is shown there whichever thread builds the Tracker.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Tracker.this.activity.showSettingsAlert();
				}
			});
			return;
		}
		trackable = true;
		// The newest fix of the enabled providers; without one, the first update is awaited.
		Location location = null;
		// Only enabled providers are listed. Example: a GPS fix timed 1000 and a network fix timed
		// 2000 gives the network fix, because the larger getTime wins.
		for (String provider : locationManager.getProviders(true)) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime()))
				location = last;
		}
		if (location != null)
			store(location);
		else
			locationManager.requestLocationUpdates(network ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	private void store(final Location location) {
		// The coordinates are stored as decimal strings before the lookup starts. Readers may
		// briefly see new coordinates alongside the previous area names.
		EvletoMGR.storeString("latitude", String.valueOf(location.getLatitude()), settings);
		EvletoMGR.storeString("longitude", String.valueOf(location.getLongitude()), settings);
		// The geocoder may go to the network, so it runs on its own thread; failures leave the
		// area names as they were.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Only the first match is requested and used. Any of the three area getters
					// may return null, and that value is passed on to storeString.
					List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						EvletoMGR.storeString("adminArea", addresses.get(0).getAdminArea(), settings);
						EvletoMGR.storeString("subAdminArea", addresses.get(0).getSubAdminArea(), settings);
						EvletoMGR.storeString("locality", addresses.get(0).getLocality(), settings);
					}
				} catch (IOException e) {
					Log.e("Tracker", "" + e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregistering first makes this listener one-shot, so only the first fix after
		// construction is stored.
		locationManager.removeUpdates(this);
		store(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
