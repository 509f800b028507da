/*
 * Collects a snapshot of the device and app for the sign-up request: phone or tablet from the
 * physical screen diagonal, OS release, UTC offset, model name, three-letter language code and app
 * version name. getAll builds a new instance on each call and fills it through the private
 * helpers, and the getters only read the result.
 */
package com.zenmelin.newton;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceInfo {
    public static final String DEVICE_TYPE_TABLET = "tablet";
    public static final String DEVICE_TYPE_PHONE = "phone";
    // Any device having a screen diagonal of at least MAX_PHONE_SIZE inches is a tablet.
    public static final int MAX_PHONE_SIZE = 6;

    private String languageISO;
    private String deviceType;
    private String oSVersion;
    private String timezone;
    private String osType;
    private String appVersion;
    private String model;

    /**
     * Method for retrieve the device info
     *
     * @param context
     */
    public static DeviceInfo getAll(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // isTablet is called on the half-built instance but reads only the Context, so the order
        // of these steps does not matter.
        deviceInfo.deviceType = (deviceInfo.isTablet(context)) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
        deviceInfo.oSVersion = Build.VERSION.RELEASE;
        deviceInfo.timezone = deviceInfo.calculateTimeZone();
        deviceInfo.model = deviceInfo.calculateDeviceName();
        deviceInfo.osType = "android";

        // The locale language code
        try {
            // languageISO stays null when the locale has no three-letter code, and appVersion
            // stays null when the package lookup below fails.
            deviceInfo.languageISO = Locale.getDefault().getISO3Language();
        } catch (MissingResourceException mre) {
            //Called when the locale doesn't have a three-letter code.
            //Ignore and don't pass this parameter to Newton.
        }

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceInfo.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    private String calculateDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. For example, maker "Maker" with model "Maker X1" gives
        // "Maker X1", and model "X1" also gives "Maker X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private String calculateTimeZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        // Pattern "Z" gives a sign plus four digits, such as "+0530". The two substrings split
        // this into "+05" and "30", which are rejoined as "+05:30".
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String sdfDate = sdf.format(cal.getTime());
        return sdfDate.substring(0, 3) + ":" + sdfDate.substring(3, 5);
    }

    private boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing pixels by dots per inch gives inches. For example, 1080 x 1920 at 420 dpi is
        // about 2.57 x 4.57 inches, a diagonal near 5.24, so the device counts as a phone.
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        return size >= MAX_PHONE_SIZE;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLanguageISO() {
        return languageISO;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getOSVersion() {
        return oSVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOsType() {
        return osType;
    }

}
