/*
 * Holds a partial CPU wake lock and a full-mode Wi-Fi lock together, so work can go on with the
 * screen off and Wi-Fi kept up. acquire creates each lock on first use and takes it only if it is
 * not already held, so repeated calls don't stack. release frees whatever is held and drops both
 * locks, so the next acquire creates new ones.
 */
package world.juicy.virtours.sync.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class LockService {

    private PowerManager.WakeLock mPowerManagerLock;
    private WifiManager.WifiLock mWifiLock;


    @SuppressWarnings("SameParameterValue")
    public void acquire(Context context, String tag){
        // Keep the CPU running
        if(mPowerManagerLock == null) {
            final PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // The tag prefixes both lock names; for example, "Sync" gives "SyncPowerLock" and
            // "SyncWiFiLock".
            mPowerManagerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag + "PowerLock");
        }
        // Both lock types are reference-counted by default, so this check keeps a single release
        // enough to free the lock.
        if(!mPowerManagerLock.isHeld()) {
            mPowerManagerLock.acquire();
        }

        // Lock the WiFi
        if(mWifiLock == null) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag + "WiFiLock");
        }
        if(!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    public void release(){
        if(mPowerManagerLock != null) {
            if(mPowerManagerLock.isHeld()) {
                mPowerManagerLock.release();
            }
            mPowerManagerLock = null;
        }
        if(mWifiLock != null) {
            if(mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            mWifiLock = null;
        }
    }
}
