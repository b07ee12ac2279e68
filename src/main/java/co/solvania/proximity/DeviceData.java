package co.solvania.proximity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Collects device and environment information that can be sent to the server
 */
class DeviceData
{
  /**
   * The advertising identifier for the device as reported by Google Play Services.
   */
  private String  device_id;

  /**
   * A "Limit ad Tracking" flag as reported by Google Play Services.
   */
  private boolean lmt;

  /**
   * The IP address of the device.
   */
  private String  ip;

  /**
   * The device type. 1 means mobile device and 2 means tablet.
   */
  private int     device_type;
  
  /**
   * The manufacturer of the device, e.g. Samsung.
   */
  private String make;

  /**
   * The device model, e.g. S3.
   */
  private String  model;

  /**
   * The device's set locale, e.g. en_US.
   */
  private String  locale;

  /**
   * The device's OS, e.g. Android.
   */
  private String  os;

  /**
   * The device's OS version, e.g. 4.4.4.
   */
  private String  os_version;

  /**
   * The device screen width in pixel.
   */
  private int     screen_width;

  /**
   * The device screen height in pixel.
   */
  private int     screen_height;

  /**
   * Indicates if Bluetooth is enabled, as passed in the request extras.
   */
  private boolean bluetooth;

  /**
   * Indicates if WiFi is enabled, as passed in the request extras.
   */
  private boolean wifi;

  /**
   * Indicates if location services are enabled.
   */
  private boolean location;

  /**
   * The battery level (percentage) or null if not reported.
   */
  private Integer battery;

  /**
   * Constructor
   *
   * @param context The current context
   * @param requestParams The request extras holding the Bluetooth and WiFi flags
   */
  public DeviceData(Context context, Bundle requestParams)
  {
    // Any failure reading the advertising id is logged and swallowed. This leaves device_id null
    // and lmt false while the rest of the data is still collected.
    try
    {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      device_id = adInfo.getId();
      lmt = adInfo.isLimitAdTrackingEnabled();
    }
    catch (Exception e)
    {
      Logger.error("DeviceData - Failed to get advertising id", e);
    }
    ip = getLocalIpAddress();
    // 2 for tablets and 1 otherwise, matching the server codes given for device_type.
    device_type = isTablet(context) ? 2 : 1;
    make = Build.MANUFACTURER;
    model = Build.MODEL;
    locale = Locale.getDefault().toString();
    os = "Android";
    os_version = Build.VERSION.RELEASE;
    screen_width = context.getResources().getDisplayMetrics().widthPixels;
    screen_height = context.getResources().getDisplayMetrics().heightPixels;

    // Bundle.getBoolean returns false when a key is absent, so a missing flag reads as disabled.
    bluetooth = requestParams.getBoolean("co.solvania.proximity.REQUEST_EXTRA_BLE_ENABLED");
    wifi = requestParams.getBoolean("co.solvania.proximity.REQUEST_EXTRA_WIFI_ENABLED");
    location = areLocationServicesEnabled(context);
    
    // Getting the battery level may return null if not possible for some reason
    battery = getBatteryLevel(context);
  }

  /**
   * Checks if location services are enabled.
   *
   * @param context The current context.
   *
   * @return True if location services are enabled, else false.
   */
  private boolean areLocationServicesEnabled(final Context context)
  {
    // Check value returned by KitKat API method
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      // This default is only replaced if the read succeeds. A missing setting falls back to the
      // provider list check instead.
      int locationMode = Settings.Secure.LOCATION_MODE_OFF;
      try
      {
        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      }
      catch (Settings.SettingNotFoundException e)
      {
        e.printStackTrace();
        return areLocationsEnabledPreKitKat(context);
      }
      return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
    // Else check value returned by pre-KitKat method
    else
    {
      return areLocationsEnabledPreKitKat(context);
    }
  }

  /**
   * Checks if location services are enabled on devices older than KitKat.
   *
   * @param context The current context.
   *
   * @return True if location services are enabled, else false.
   */
  private boolean areLocationsEnabledPreKitKat(final Context context)
  {
    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    // Any non-empty list of allowed providers counts as enabled.
    return !TextUtils.isEmpty(locationProviders);

  }
  
  /**
   * Gets the battery level as a percentage if the information is available.
   * 
   * @param context The current Context.
   * @return The battery percentage or null if it could not be obtained.
   */
  private Integer getBatteryLevel(final Context context)
  {
    // Get the battery intent - do this by using a null receiver and filter
    IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // With a null receiver this returns the current sticky battery intent without registering
    // anything, so nothing needs unregistering.
    Intent batteryIntent = context.registerReceiver(null, batteryIntentFilter);
    if (batteryIntent == null)
    {
      // No battery information available at the moment
      return null;
    }
    
    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // -1 marks a missing extra and is turned into null; the level is scaled to a percentage when
    // the scale is given.
    return level >= 0 ? (scale > 0 ? level * 100 / scale : level) : null;
  }

  /**
   * Get the first non-loopback IPv4 address
   *
   * @return address or null
   */
  public String getLocalIpAddress()
  {
    try
    {
      // Interfaces and addresses are walked in the order the platform reports them, and the first
      // match wins. IPv6 and loopback addresses are skipped, and a SocketException yields null.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
              .hasMoreElements();)
      {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
        {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
          {
            return inetAddress.getHostAddress();
          }
        }
      }
    }
    catch (SocketException ex)
    {
    }
    return null;
  }

  /**
   * Checks if the passed context is from a tablet.
   *
   * @param context The current context to check.
   *
   * @return true If the passed context is from a tablet rather than from a smartphone.
   */
  public boolean isTablet(Context context)
  {
    // Only the screen-size bits of screenLayout are compared, so both LARGE and XLARGE count as a
    // tablet.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
