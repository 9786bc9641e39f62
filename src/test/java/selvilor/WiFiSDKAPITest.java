/*
 * Runs WiFiSDKAPI over Robolectric's shadow WifiManager, preset with connection info, DHCP info
 * and one scan result. It checks the enable, state, address, network-configuration and scan calls.
 * The singleton is cleared first so the instance reads this test's context. Replacing the shadow's
 * connection and DHCP info afterwards checks that addresses are read at call time, not when the
 * instance was made.
 */
package selvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WiFiSDKAPITest {

    @Test
    public void administersWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("00:11:22:33:44:55");
        shadowOf(info).setBSSID("66:77:88:99:aa:bb");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address as an int with the first octet in the lowest byte: 0x0702000A
        // gives 0A, 00, 02, 07, read out as 10.0.2.7.
        dhcp.ipAddress = 0x0702000A;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ScanResult result = new ScanResult();
        result.SSID = "shop";
        shadowOf(wifiManager).setScanResults(Collections.singletonList(result));
        // The instance is kept for the process: start from a new one over this test's context.
        ReflectionHelpers.setStaticField(WiFiSDKAPI.class, "mInstance", null);
        WiFiSDKAPI wifi = WiFiSDKAPI.getInstance(context);

        assertTrue(wifi.setWifiEnabled(true));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(wifi.setWifiEnabled(false));
        assertEquals(WiFiSDKAPI.WIFI_STATE_DISABLED, wifi.getWifiState());
        assertEquals("00:11:22:33:44:55", wifi.getMacAddress());
        assertEquals("66:77:88:99:aa:bb", wifi.getBSSID());
        assertEquals("192.0.2.7", wifi.getIPAddress());
        assertEquals("10.0.2.7", wifi.getDhcpIPAddress());
        // A network joined after the instance was made is the one reported.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setInetAddress(InetAddress.getByName("192.0.2.8"));
        shadowOf(wifiManager).setConnectionInfo(joined);
        DhcpInfo renewed = new DhcpInfo();
        // Same layout: 0x0802000A reads as 10.0.2.8.
        renewed.ipAddress = 0x0802000A;
        shadowOf(wifiManager).setDhcpInfo(renewed);
        assertEquals("192.0.2.8", wifi.getIPAddress());
        assertEquals("10.0.2.8", wifi.getDhcpIPAddress());

        WifiConfiguration config = new WifiConfiguration();
        // A WifiConfiguration SSID carries double quotes, while the scan result's SSID is plain.
        config.SSID = "\"shop\"";
        assertTrue(wifi.addNetwork(config));
        assertEquals("shop", wifi.getScanResults().get(0).SSID);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertTrue(wifi.connectConfiguredNetwork(0));
        // Only one network is configured, so index 1 is refused.
        assertFalse(wifi.connectConfiguredNetwork(1));
        int networkId = wifi.getConfiguredNetworks().get(0).networkId;
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(networkId));
        // Disconnecting by network id disables that network in the shadow.
        wifi.disconnectWifi(networkId);
        assertFalse(shadowOf(wifiManager).isNetworkEnabled(networkId));

        shadowOf(wifiManager).setStartScanSucceeds(false);
        // When the scan fails to start, getScanResults answers null rather than the earlier
        // results.
        assertNull(wifi.getScanResults());
    }
}
