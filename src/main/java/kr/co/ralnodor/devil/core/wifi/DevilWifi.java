/*
 * Reports Wi-Fi state and drives Wi-Fi scans and joins through Android system services, answering
 * callers via WifiCallback. getList asks for location and Wi-Fi permissions, stores the activity,
 * callback and WifiManager in fields, registers mWifiScanReceiver and starts a scan. The receiver
 * reads those same fields when results arrive, so one scan request should finish before the next
 * begins. connectQ asks ConnectivityManager for a specific network on Android Q and later and
 * binds the process to it, while connect only listens for network-state broadcasts until the named
 * SSID is the current connection.
 */
package kr.co.ralnodor.devil.core.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.List;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilWifi {

	Activity activity = null;
	WifiCallback callback = null;
	WifiManager wifiManager;
	
	public interface WifiCallback {
		void onComplete(boolean result, String message, JSONObject data);
	}

	/**
	 * Returns true only when the Wi-Fi network is connected, so an enabled radio with no
	 * association still gives false.
	 */
	public static boolean wifiIsOn(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * One receiver instance is reused across scans; it unregisters itself on the first broadcast
	 * it gets, so each getList call must register it again.
	 */
	private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			try {
				activity.unregisterReceiver(this);
				if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					List<ScanResult> wifiScanList = wifiManager.getScanResults();
					if (callback != null) {
						JSONArray list = new JSONArray();
						for (ScanResult res : wifiScanList) {
							// Unnamed entries are skipped, so the list holds only networks that
							// can be picked by SSID.
							if (res.SSID == null || res.SSID.equals("")) {
								continue;
							}
							Log.i("Devil Wifi List", res.toString());
							JSONObject item = new JSONObject().put("ssid", res.SSID);
							// Both WPA2 and WPA map to "WPA": a capabilities string such as
							// "[WPA2-PSK-CCMP][ESS]" gives type WPA, "[WEP]" gives WEP, and an
							// open "[ESS]" entry gets no type key at all.
							if (res.capabilities.contains("WPA2")) {
								item.put("type", "WPA");
							} else if (res.capabilities.contains("WPA")) {
								item.put("type", "WPA");
							} else if (res.capabilities.contains("WEP")) {
								item.put("type", "WEP");
							}
							list.put(item);
						}
						callback.onComplete(true, "", new JSONObject().put("list", list));
						// Cleared after answering so a later broadcast cannot reach a stale
						// callback before getList sets a new one.
						callback = null;
					}
				}
			} catch (Exception e) {
				DevilExceptionHandler.handle(activity, null, e);
			}
		}
	};

	public void getList(final Activity activity, final WifiCallback callback) {
		this.callback = callback;
		this.activity = activity;
		DevilPermission.getInstance().request(activity, new String[]{
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE
		}, new DevilPermission.PermissionCallback() {
			@Override
			public void onComplete(boolean result) {
				// The receiver is registered before startScan so the results broadcast from this
				// scan is not missed.
				if (result) {
					wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					final IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
					activity.registerReceiver(mWifiScanReceiver, intentFilter);
					wifiManager.startScan();
				} else {
					// Null data signals failure; no receiver is registered on this path.
					callback.onComplete(false, "Permission is not accquired.", null);
				}
			}
		});
	}

	/**
	 * Requires API 29 because WifiNetworkSpecifier exists only from Q onward.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public void connectQ(Activity activity, String ssid, String key, final WifiCallback callback) {
		WifiNetworkSpecifier specifier;
		// A null key requests an open network; any non-null key is passed as a WPA2 passphrase.
		if (key == null) {
			specifier = new WifiNetworkSpecifier.Builder()
					.setSsid(ssid)
					.build();
		} else {
			specifier =
					new WifiNetworkSpecifier.Builder()
							.setSsid(ssid)
							.setWpa2Passphrase(key)
							.build();
		}

		// Dropping NET_CAPABILITY_INTERNET lets the request match a Wi-Fi network that offers no
		// internet access.
		final NetworkRequest request =
				new NetworkRequest.Builder()
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
						.setNetworkSpecifier(specifier)
						.build();
		final ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				// Binding the process routes this app's sockets through the joined network even
				// while the system default network stays elsewhere.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					cm.bindProcessToNetwork(network);
				} else {
					ConnectivityManager.setProcessDefaultNetwork(network);
				}
				// Network callbacks arrive off the main thread, so the result is posted to the
				// main looper before the caller sees it.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							callback.onComplete(true, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onLost(Network network) {
				super.onLost(network);
				// The request is held while the joined network lasts, since unregistering releases
				// it and the system drops that Wi-Fi; once it is lost, the process is unbound and
				// the request released, so the caller is answered once.
				cm.bindProcessToNetwork(null);
				cm.unregisterNetworkCallback(this);
			}

			@Override
			public void onUnavailable() {
				super.onUnavailable();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							callback.onComplete(false, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// onUnavailable means no matching network was found; unregistering releases the
				// request and this callback object.
				cm.unregisterNetworkCallback(this);
			}
		};
		cm.requestNetwork(request, networkCallback);
	}

	/**
	 * Does not start a join itself; it waits for the device to report a Wi-Fi connection whose
	 * SSID matches, leaving the receiver registered until then.
	 */
	public void connect(final Activity activity, final String ssid, String key, final WifiCallback callback) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					final String action = intent.getAction();
					if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
						NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						if (ConnectivityManager.TYPE_WIFI == info.getType()) {
							WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							// getSSID wraps names in double quotes, so "\"Office\"" becomes Office
							// before the comparison with ssid.
							String currentSSID = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
							if (ssid.equals(currentSSID)) {
								// Unregistered before the delayed report so later state broadcasts
								// for the same network do not answer the caller again.
								activity.unregisterReceiver(this);
								// Give the connection a moment to settle before reporting success
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(2000);
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													callback.onComplete(true, "", new JSONObject());
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}).start();
							}
						}
					}
				} catch (Exception e) {
					DevilExceptionHandler.handle(activity, null, e);
				}
			}
		};

		// Only NETWORK_STATE_CHANGED_ACTION is listened to; other Wi-Fi events never reach the
		// receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		activity.registerReceiver(receiver, filter);
	}
}
