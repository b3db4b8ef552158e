package com.belvebex.lagudangdutlawasoffline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks that need no Context: whether the cache storage can be used and whether the device has a
 * network connection.
 */
public class NetworkChecker {

    /**
     * True when the external storage that holds the audio cache is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a non-loopback network interface is up and has an address.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements())
                    return true;
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
