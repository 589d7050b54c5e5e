/*
 * Geodesic and time helpers. atan and atan2 compute angles by their own range reduction, and
 * haversineDistance uses that atan2 to turn two GeoPoints into a great-circle distance in
 * kilometres. The time methods share one SharedPreferences file named by Config.getTag().
 * storeUtcOffset writes a millisecond gap under UTC_OFFSET, and getUtcOffset and formatTime read
 * it back. Until storeUtcOffset has succeeded once, formatTime shifts times by zero.
 */
package za.co.obvedor.geolytic.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import za.co.obvedor.geolytic.AppConfig;
import za.co.obvedor.geolytic.model.GeoPoint;
import za.co.obvedor.geolytic.config.Config;

public class GeoUtils {


    public static final String[] menuItems = {"Start", "End", "Zoom Here", "Save Location", "Navigate Here", "Clear Map"};

    /**
     * Reduces the argument before approximating. The sign and the reciprocal are folded out so
     * that 0 < a <= 1. Each loop pass then applies tan(x - π/6) = (√3·t - 1)/(t + √3) until a <=
     * π/12, a short rational formula is evaluated, and π/6 is added back once per pass. For a = 1,
     * two passes give about 0.2679 and then -0.2680. The formula yields about -0.2618, and adding
     * 2·π/6 gives 0.7854, which is π/4.
     */
    public static double atan(double a) {
	    if (Double.isNaN (a)) {
	        return Double.NaN;
	    }
	    // Returning a itself keeps the sign of a negative zero.
	    if (a == 0.0) {
	        return a;
	    }
	
	    boolean negative = a < 0;
	    if (negative) {
	        a = - a;
	    }
	
	    boolean invert = a > 1;
	    if (invert) {
	        a = 1 / a;
	    }
	
	    int count = 0;
	    while (a > Math.PI / 12) {
	        count++;
	        a = (a * 1.732050807569 - 1) * (1 / (a + 1.732050807569));
	    }
	    double a2 = a * a;
	    a *= 0.55913709 / (1.4087812 + a2) + 0.60310579 - a2 * 0.05160454;
	
	    while (count > 0) {
	        a += Math.PI / 6;
	        count--;
	    }
	
	    // For a > 1 the work was done on 1/a, and atan(a) = π/2 - atan(1/a).
	    if (invert) {
	        a = Math.PI / 2 - a;
	    }
	    if (negative) {
	        a = - a;
	    }
	    return a;
    }


    /** Compute two arguments arctangent.
     * <p>This methods behaves exactly as the C standard function
     * <code>atan2</code> except it is correct for all point but the origin.</p>
     * @param x abscissa coordinate
     * @param y ordinate coordinate
     * @return phase angle between -&pi; and &pi;
     */
    public static double atan2(double y, double x) {

    if (Double.isNaN(y) || Double.isNaN(x)) {
        return Double.NaN;
    }

    if (Double.isInfinite(y)) {
        if (y > 0.0) {
            if (Double.isInfinite(x)) {
                if (x > 0.0) {
                    return Math.PI / 4;
                }
                return 3 * Math.PI / 4;
            } else if (x != 0.0) {
                return Math.PI / 2;
            }
        } else {
            if (Double.isInfinite(x)) {
                if (x > 0.0) {
                    return -Math.PI / 4;
                }
                return -3 * Math.PI / 4;
            } else if (x != 0.0) {
                return -Math.PI / 2;
            }
        }
    } else if (y == 0.0) {
        // Returning y rather than 0.0 keeps a negative zero's sign; y == 0 with x < 0 always gives
        // π.
        if (x > 0.0) {
            return y;
        } else if (x < 0.0) {
            return Math.PI;
        }
    } else if (Double.isInfinite(x)) {
        if (x > 0.0) {
            if (y > 0.0) {
                return 0.0;
            } else if (y < 0.0) {
                return - 0.0;
            }
        } else {
            if (y > 0.0) {
                return Math.PI;
            } else if (y < 0.0) {
                return -Math.PI;
            }
        }
    } else if (x == 0.0) {
        if (y > 0.0) {
            return Math.PI / 2;
        } else if (y < 0.0) {
            return -Math.PI / 2;
        }
    }

    double atan;
    double ratio;

    // Dividing by the larger magnitude keeps the ratio within -1..1. In the other branch,
    // atan(y/x) = ±π/2 - atan(x/y), with the sign taken from x/y.
    if (Math.abs(x) > Math.abs(y)) {
        ratio = y / x;
        atan = atan(ratio);
    } else {
        ratio = x / y;
        atan = atan(ratio);
        if (atan < 0) {
            atan = - atan - Math.PI / 2;
        } else {
            atan = - atan + Math.PI / 2;
        }
    }

    // The ratio's arctangent only covers -π/2..π/2, so a negative x moves the result half a turn
    // toward y's side. For y = 1 and x = -2, atan(-0.5) ≈ -0.4636, and adding π gives ≈ 2.6779.
    if (x < 0) {
        if (y < 0) {
            atan -= Math.PI;
        } else {
            atan += Math.PI;
        }
    }

    return atan;
}
    
    /**
     * Calculates the distance in KM between two lat/lon points,
     * using the haversine formula
     * ie. Haversine formula:
    * R = earth's radius (mean radius = 6,371km)
    * Δlat = lat2− lat1
    * Δlong = long2− long1
    * 
    * a = sin²(Δlat/2) + cos(lat1).cos(lat2).sin²(Δlong/2)
    * c = 2.atan2(√a, √(1−a))
    * d = R.c
    * Note that angles need to be in radians to pass to trig functions!
    */
    public static double haversineDistance(GeoPoint A, GeoPoint B){
        
        double R = 6371; // km
        // Coordinates are taken as degrees, since they pass through Math.toRadians.
        double dLat = Math.toRadians(B.getLatitude() - A.getLatitude());
        double dLon = Math.toRadians(B.getLongitude() -A.getLongitude());
       
        double a =Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(A.getLatitude()) ) * Math.cos(Math.toRadians(B.getLatitude())) * Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * atan2(Math.sqrt(a), Math.sqrt(1-a));
        // For two points one degree of latitude apart on one meridian, dLat ≈ 0.017453, a ≈
        // 7.615e-5, c ≈ 0.017453 and d ≈ 111.19 km.
        double d = R * c;
        return d;

    }

    /**
     * Returns 0 when storeUtcOffset has never committed a value.
     */
    public static long getUtcOffset(Context context){

        SharedPreferences prefs = context.getSharedPreferences(Config.getTag(), Context.MODE_PRIVATE);
        return prefs.getLong("UTC_OFFSET", 0);
    }

    public static void saveCountryCode(Context context, String  countryCode){
        SharedPreferences prefs = context.getSharedPreferences(Config.getTag(), Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = prefs.edit();
        sp.putString("COUNTRY_CODE", countryCode);
        sp.commit();
    }

    /**
     * Expects utcOffSet as a sign followed by hours:minutes, such as +02:00. The server timestamp
     * is parsed in the device's default time zone and shifted by the offset, and the current time
     * minus that result is stored. Only ParseException is caught, so an offset without a colon or
     * with non-numeric parts throws out of this method.
     */
    public static void storeUtcOffset(String serverTimeStamp, String utcOffSet,  Context context){
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            Date date = serverDateFormat.parse(serverTimeStamp);

            Calendar calendarWithoutTimeZone = Calendar.getInstance();
            calendarWithoutTimeZone.setTime(date);

            System.out.println(calendarWithoutTimeZone.getTimeInMillis()); //prints: Server time without adding Timezone
            Logger.debug("Utils: ", "Server time without adding timezone" + calendarWithoutTimeZone.getTimeInMillis());
//AddTimezone
            String timezoneOffset = utcOffSet;
            long hrs;
            long mins;
            long hoursInMillis = 0;
            long minsInMillis = 0;
            long addtime = 0;
            // Any first character other than + is treated as a minus. For +02:30, hrs = 2 and mins
            // = 30, so 7,200,000 + 1,800,000 = 9,000,000 ms are added.
            String operator = timezoneOffset.substring(0, 1); //+/-

            timezoneOffset = timezoneOffset.substring(1);

            int colon = timezoneOffset.indexOf(":");
            hrs = Long.parseLong(timezoneOffset.substring(0, colon)); //hours
            mins = Long.parseLong(timezoneOffset.substring(colon + 1, timezoneOffset.length()));
            hoursInMillis = hrs * 60 * 60 * 1000;
            minsInMillis = mins * 60 * 1000;

            if (operator.equalsIgnoreCase("+")) {
                addtime = hoursInMillis + minsInMillis;
                calendarWithoutTimeZone.setTimeInMillis(calendarWithoutTimeZone.getTimeInMillis() + addtime);
            } else {
                addtime = hoursInMillis + minsInMillis;
                calendarWithoutTimeZone.setTimeInMillis(calendarWithoutTimeZone.getTimeInMillis() - addtime);
            }


            // A Calendar's millisecond time does not depend on its zone, so localTime is simply
            // the current epoch time.
            Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long localTime = calendarUTC.getTimeInMillis();

            // A positive diff means the device clock is ahead of the adjusted server time.
            long diff = localTime - calendarWithoutTimeZone.getTimeInMillis();

            SharedPreferences prefs = context.getSharedPreferences(Config.getTag(), Context.MODE_PRIVATE);
            SharedPreferences.Editor sp = prefs.edit();
            sp.putLong("UTC_OFFSET", diff);
            sp.commit();
        } catch (ParseException e) {
           Logger.logException(e);
        }
    }

    /**
     * Subtracting the stored offset maps a device-clock time onto the server's clock, and the
     * result is formatted in the default time zone. The UTC Calendar round trip leaves
     * givenTimeMillis unchanged.
     */
    public static String formatTime(long givenTimeMillis) {

        Calendar timeToSubtractUtcOffset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long utcOffset = getUtcOffset(AppConfig.getInstance().getContext());
        timeToSubtractUtcOffset.setTime(new Date(givenTimeMillis));
        long normalTime = timeToSubtractUtcOffset.getTimeInMillis() - utcOffset;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String time = sdf.format(new Date(normalTime));

        return time;
    }
}
