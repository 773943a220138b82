package model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dravelin.verify.VerifyService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The terminal's description sent with every request. ipAddress stays null when the device has
 * no network.
 */
public class ClientInfo {
    public String ipAddress;
    public String macAddress;
    public String cpuId;
    public String versionId;
    public String mobileType;
    public String hostName;

    public ClientInfo(Context context, String token) {
        versionId = VerifyService.version;
        mobileType = Build.MODEL;
        cpuId = Build.HARDWARE;
        hostName = Build.DEVICE;
        // what Android reports to apps since 6.0
        macAddress = "02:00:00:00:00:00";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return;
        }
        // the first IPv4 address of an interface that is up and not loopback, else loopback
        ipAddress = "127.0.0.1";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        ipAddress = address.getHostAddress();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
