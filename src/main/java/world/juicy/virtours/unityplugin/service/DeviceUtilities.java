/*
 * Builds device identification strings from hardware and platform identifiers.
 * getEncodedHardwareUID joins Build.SERIAL with the connected Wi-Fi MAC address. It returns the
 * MD5-based identifier from getDeviceUniqueIdentifier only when reading the Wi-Fi information
 * throws. That identifier tries the telephony device ID, then the Android ID, then the wlan0 MAC,
 * and hashes whichever it picks.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceUtilities
{
    private static final String MD5_ALGORITHM = "MD5";

    private DeviceUtilities()
    {
    }

    /**
     * The success path returns the raw, unhashed concatenation; a null MAC becomes the text "null"
     * through string concatenation.
     */
    public static String getEncodedHardwareUID(Context context)
    {
        String result = "";

        String uid = getDeviceUniqueIdentifier(context);

        try
        {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiMac = wifiInfo.getMacAddress();
            String serial = Build.SERIAL;

            result = serial + wifiMac;
        }
        catch (Exception ex)
        {
            result = uid;
        }

        return result;

    }

    private static String getDeviceUniqueIdentifier(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String device_id = "";
        String mac = "";

        boolean bUseMAC = false;

        try
        {
            // Any exception from this call switches to the Android ID below.
            device_id = telephonyManager.getDeviceId();
        }
        catch (Exception ex)
        {
            bUseMAC = true;
        }

        // A null device ID does not set bUseMAC, so it skips the Android ID and goes straight to
        // the MAC fallback.
        if (null == device_id)
        {
            device_id = "";
        }

        // Fall back to the Android ID when the device ID could not be read
        if (bUseMAC)
        {
            device_id = getAndroidId(context);

            if(null == device_id)
            {
                device_id = "";
            }
        }

        // Reached when neither the device ID nor the Android ID gave a non-empty value.
        if("".equals(device_id))
        {
            mac = getWLANMAC(context);

            if(null == mac)
            {
                // Fixed fallback when no wlan0 MAC is found, so hashing always has input.
                device_id = "00000000000000000000000000000000";
            }
            else
            {
                // Colons are stripped before hashing, so "AA:BB" becomes "AABB".
                device_id = mac.replace(":", "");
            }
        }

        try
        {
            // Returns a 32-character lowercase hex digest; null only if MD5 is unavailable.
            return encodeMD5(device_id);
        }
        catch (NoSuchAlgorithmException exception)
        {
            Log.e("Licence", "getDeviceUniqueIdentifier: " + exception.getLocalizedMessage(), exception);
            return null;
        }
    }

    private static String getWLANMAC(Context context)
    {
        String mac = null;

        // From API level 23 the MAC is read from the wlan0 interface; older versions ask
        // WifiManager.
        if (Build.VERSION.SDK_INT > 22)
        {
            try
            {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

                for (NetworkInterface networkInterface : interfaces)
                {
                    if (networkInterface.getName().equalsIgnoreCase("wlan0"))
                    {
                        byte[] macBytes = networkInterface.getHardwareAddress();

                        if (null == macBytes)
                        {
                            mac = null;
                            // The interface has no hardware address, so the result is null.
                            break;
                        }
                        else
                        {
                            StringBuilder buffer = new StringBuilder();

                            for (byte macByte : macBytes)
                            {
                                // Each byte becomes two uppercase hex digits and a colon, and the
                                // trailing colon is removed, so bytes 0x0A and 0xFF give "0A:FF".
                                buffer.append(String.format("%02X:", macByte));
                            }

                            int length = buffer.length();
                            if (length > 0)
                            {
                                buffer.deleteCharAt(length - 1);
                            }

                            mac = buffer.toString();

                            break;
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                // Failures are only logged; mac keeps its value, which is null unless it was
                // already set.
                Log.w("Licence", "getWLANMAC: " + exception.getLocalizedMessage(), exception);
            }

        }
        else
        {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Turns Wi-Fi on if it is off before reading the connection info.
            if(!wifiMan.isWifiEnabled())
            {
                wifiMan.setWifiEnabled(true);
            }

            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            mac = wifiInfo.getMacAddress();
        }

        return mac;
    }


    private static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String encodeMD5(String string) throws NoSuchAlgorithmException
    {
        MessageDigest messageDigest = MessageDigest.getInstance(MD5_ALGORITHM);
        byte[] messageDigestResult = messageDigest.digest(string.getBytes());
        StringBuilder hexString = new StringBuilder();

        for (byte messageDigestByteValue : messageDigestResult)
        {
            // Two lowercase hex digits per byte, so the 16-byte digest gives 32 characters; the
            // input bytes use the platform default charset.
            hexString.append(String.format("%02x", messageDigestByteValue));
        }

        return hexString.toString();
    }
}
