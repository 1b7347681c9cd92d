package com.evletix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evletix.R;

/**
 * Process-wide holder of device values; empty strings and "0" sizes mean a value has not been read
 * yet.
 */
public class DeviceInfo {

	private static DeviceInfo instance = null;
	private String osVersion = "";
	private String versionName = "";
	private String subscriberId = "";
	private String simSerialNumber = "";
	private String deviceId = "";

	private String model = "";
	private String manufacturer = "";
	private String screenWidth = "0";
	private String screenHeight = "0";
	private String density = "";
	private String densityDpi = "";
	private DisplayMetrics metrics = null;

	private Context context = null;

	/**
	 * The first call builds the instance; later calls only refill display metrics that are still
	 * missing.
	 */
	public static DeviceInfo getInstance(Context context) {

		if (instance == null) {
			return initialize(context);
		} else if (instance.metrics == null) {
			instance.initDisplayMetrics(context);
		}
		return instance;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Returns {@link DeviceInfo} instance if it has been initialized.
	 * 
	 * @return {@link DeviceInfo} instance
	 */
	public static DeviceInfo peekInstance() {
		return instance;
	}

	/**
	 * Returns the android device model.
	 * 
	 * @return the android device model
	 */
	public String getModel() {
		if (isEmpty(this.model)) {
			this.model = Build.MODEL;
		}
		return this.model;
	}

	/**
	 * Requires a context from initialize; it throws if the context is still null.
	 */
	public String getMacAddress() {

		WifiManager wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Returns the product manufacturer.
	 * 
	 * @return the product manufacturer
	 */
	public String getManufacturer() {
		if (isEmpty(this.manufacturer)) {

			this.manufacturer = Build.MANUFACTURER;
		}
		return this.manufacturer;
	}

	/**
	 * Returns the android operating system version.
	 * 
	 * @return the android operating system version
	 */
	public String getOsVersion() {
		if (isEmpty(this.osVersion)) {
			this.osVersion = Build.VERSION.RELEASE;
		}
		return this.osVersion;
	}

	/**
	 * 
	 * Returns the android operating version name.
	 * 
	 * @return the android operating version name
	 */
	public String getVersionName() {
		// The value is cached only when it is non-blank, so a failed or empty read is retried on
		// the next call.
		if (isEmpty(this.versionName)) {
			try {
				String value = context.getString(R.string.versionName);
				if (!isEmpty(value)) {
					this.versionName = value;
				}

			} catch (Exception e) {
			}

		}
		return this.versionName;
	}

	/**
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID
	 * or ESN for CDMA phones.
	 * 
	 * @return the unique device ID
	 */
	public String getDeviceId() {
		// Any exception from the telephony service is swallowed and the empty string is returned.
		if (isEmpty(this.deviceId)) {
			try {
				String value = (((TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
				if (!isEmpty(value)) {
					this.deviceId = value;
				}
			} catch (Exception e) {
			}

		}
		return this.deviceId;
	}

	public String getSubscriberId() {
		if (isEmpty(this.subscriberId)) {
			try {
				String value = (((TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE))).getSubscriberId();
				if (!isEmpty(value)) {
					this.subscriberId = value;
				}
			} catch (Exception e) {
			}
		}
		return this.subscriberId;
	}

	public String getSimSerialNumber() {
		if (isEmpty(this.simSerialNumber)) {
			try {
				String value = (((TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE))).getSimSerialNumber();
				if (!isEmpty(value)) {
					this.simSerialNumber = value;
				}

			} catch (Exception e) {
			}
		}
		return this.simSerialNumber;
	}

	/**
	 * Returns the mobile network code: the network operator's digits after the
	 * three-digit country code, or "" without one.
	 */
	public static String getMnc(Context context) {
		try {
			String operator = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			if (operator != null && operator.length() > 3) {
				return operator.substring(3);
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns the screen width.
	 * 
	 * @return the screen width
	 */
	public String getScreenWidth() {
		return this.screenWidth;
	}

	/**
	 * Returns the screen height.
	 * 
	 * @return the screen height
	 */
	public String getScreenHeight() {
		return this.screenHeight;
	}

	/**
	 * Returns the screen density.
	 * 
	 * @return the screen density
	 */
	public String getDensity() {
		return this.density;
	}

	/**
	 * Returns the screen density DPI.
	 * 
	 * @return the screen density DPI
	 */
	public String getDensityDpi() {
		return this.densityDpi;
	}

	public DisplayMetrics initDisplayMetrics(Context context) {
		try {
			if (this.metrics == null) {
				this.metrics = new DisplayMetrics();
			}
			// Metrics are read again whenever any field is blank or "0", so a first read that
			// fails can be redone later.
			if (isEmptyOrZero(this.screenWidth) || isEmptyOrZero(this.screenHeight)
					|| isEmptyOrZero(this.density) || isEmptyOrZero(this.densityDpi)) {
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getMetrics(this.metrics);
				// Stored as strings, e.g. 1080 pixels wide gives "1080" and density 2.0 gives
				// "2.0".
				this.screenWidth = String.valueOf(this.metrics.widthPixels);
				this.screenHeight = String.valueOf(this.metrics.heightPixels);
				this.density = String.valueOf(this.metrics.density);
				this.densityDpi = String.valueOf(this.metrics.densityDpi);
			}
		} catch (Exception ignored) {
		}
		return this.metrics;
	}

	public static DeviceInfo initialize(Context context) {
		if (instance == null) {
			instance = new DeviceInfo();
		}

		// With a null context only the empty instance is returned and nothing is read.
		if (context == null) {
			return instance;
		}

		instance.context = context;

		// The other identity fields are filled only when a non-blank subscriber id is obtained;
		// otherwise they stay empty until their getters are called.
		if (isEmpty(instance.subscriberId)) {
			try {
				String value = (((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))).getSubscriberId();

				if (!isEmpty(value)) {
					instance.subscriberId = value;
					instance.context = context;

					instance.getDeviceId();

					instance.getSimSerialNumber();

					instance.getVersionName();

					instance.getOsVersion();

					instance.getModel();

					instance.getManufacturer();

				}
			} catch (Exception ignored) {
			}
		}
		instance.initDisplayMetrics(context);

		return instance;
	}

	/**
	 * Returns true if the given String is either null or empty;
	 * 
	 * @param value
	 *            the String to check
	 * @return true if the String is either null or empty
	 */
	public static boolean isEmpty(String value) {
		// Blank means null or whitespace only, so "  " counts as empty.
		return (value == null ? true : "".equals(value.trim()));
	}

	public static boolean isEmptyOrZero(String value) {
		return (value == null || ("".equals(value.trim())) || "0".equals(value.trim()));
	}

	/**
	 * Sums call log durations in seconds for outgoing and incoming calls only; other call types
	 * are skipped.
	 */
	public static long getTotalCallDuration(Context context) {
		String strOrder = Calls.DEFAULT_SORT_ORDER;
		String[] strFields = { Calls.DURATION, Calls.TYPE, Calls.DATE };
		Cursor cursor = context.getContentResolver().query(Calls.CONTENT_URI, strFields, null, null,
				strOrder);

		long outgoing = 0;
		long incoming = 0;

		// An empty call log gives a result of 0.
		boolean hasData = cursor.moveToFirst();
		while (hasData) {

			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long duration = cursor.getLong(cursor.getColumnIndex("duration"));

			switch (type) {
			case Calls.OUTGOING_TYPE:
				outgoing = outgoing + duration;
				break;
			case Calls.INCOMING_TYPE:
				incoming += duration;
				break;
			}

			hasData = cursor.moveToNext();
		}

		cursor.close();
		return outgoing + incoming;
	}

}
