package za.co.obvedor.geolytic.util.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.TimeZone;

/**
 * The network facts of this device that go into a fix record.
 */
public class DeviceInfo {
    private final TelephonyManager telephonyManager;

    public DeviceInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getCarrierName() {
        return telephonyManager.getNetworkOperatorName();
    }

    /** The first three digits of the network operator, or "" when there is none. */
    public String getMcc() {
        String operator = telephonyManager.getNetworkOperator();
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    public String getMnc() {
        String operator = telephonyManager.getNetworkOperator();
        return operator == null || operator.length() < 3 ? "" : operator.substring(3);
    }

    public String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }
}
