package com.cynelin.pebblecanvas.util;

import android.os.Build;
import android.telephony.SignalStrength;

public class SignalStrengthUtil {

	/**
	 * Signal bars 0 (none or unknown) to 4 (great).
	 */
	public static int process_signal_strength_0_4(SignalStrength ss) {
		if (Build.VERSION.SDK_INT >= 23) {
			return ss.getLevel();
		}
		// below API 23 getLevel is not public, so the bars are worked out here
		if (ss.isGsm()) {
			// asu 0-31, 99 unknown
			int asu = ss.getGsmSignalStrength();
			if (asu <= 2 || asu == 99) return 0;
			if (asu >= 12) return 4;
			if (asu >= 8) return 3;
			if (asu >= 5) return 2;
			return 1;
		}
		// CDMA or EVDO, whichever is stronger
		return Math.max(dbm_level(ss.getCdmaDbm()), dbm_level(ss.getEvdoDbm()));
	}

	private static int dbm_level(int dbm) {
		// -1 (and any other value from -1 up) means unknown
		if (dbm >= -1 || dbm < -100) return 0;
		if (dbm >= -75) return 4;
		if (dbm >= -85) return 3;
		if (dbm >= -95) return 2;
		return 1;
	}
}
