/*
 * Wraps Android's WifiManager as a single process-wide instance for turning Wi-Fi on and off,
 * scanning, joining saved or new networks, and reading the current link's addresses. Scan results
 * and saved networks are cached together, and only when a scan request succeeds.
 * connectConfiguredNetwork picks from that cache by list index, so a scan through getScanResults
 * or getConfiguredNetworks has to come first. Connection and DHCP details are read again from the
 * manager on each getter call.
 */
package selvilor;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.List;

public class WiFiSDKAPI {

	private static final String LOG_TAG = "SNBC WifiAdmin";
	
	/**
	 * These values match WifiManager's WIFI_STATE_* constants, so the raw result of getWifiState
	 * can be compared with them directly.
	 */
	public static final int WIFI_STATE_DISABLING = 0;	
	public static final int WIFI_STATE_DISABLED = 1;	
	public static final int WIFI_STATE_ENABLING = 2;	
	public static final int WIFI_STATE_ENABLED = 3;	
	public static final int WIFI_STATE_UNKNOWN = 4;	
	
	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mScanResults;
	private List<WifiConfiguration> mWifiConfigurations;
	private DhcpInfo mDhcpInfo;
	
	private static WiFiSDKAPI mInstance;
	
	private  WiFiSDKAPI(Context context){
		// 取得WifiManager对象
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 取得WifiInfo对象
		mWifiInfo = mWifiManager.getConnectionInfo();
		mDhcpInfo = mWifiManager.getDhcpInfo();
	}
	
	/**
	 * 返回缓存实例
	 */
	public synchronized static WiFiSDKAPI getInstance(Context context){
		// Built lazily from the first context passed in; later contexts are ignored.
		if (mInstance == null){
			mInstance = new WiFiSDKAPI(context);
		}
		return mInstance;
	}
	
	
	/**
	 * 设置wifi
	 */
	public boolean setWifiEnabled(boolean onOff) {
		return mWifiManager.setWifiEnabled(onOff);
	}
	
	/**
	 * wifi是否打开
	 */
	public boolean isWifiEnabled(){
		return getWifiState() == WIFI_STATE_ENABLED;
	}
	
	/**
	 * 获取Wifi的状态
	 */
	public int getWifiState(){
		return  mWifiManager.getWifiState();
	}
	
	/**
	 * 扫描
	 */
	private boolean startScan() {
		
		boolean resultScan = mWifiManager.startScan();
		
		// The caches are refreshed only when the request succeeds, so after a failure they keep
		// the previous scan's lists.
		if(!resultScan) {
			Log.e(LOG_TAG, "Fail to scan");
		}
		else {
			Log.e(LOG_TAG, "Success to scan");
			//获取扫描结果
			mScanResults = mWifiManager.getScanResults();
			//获取网络连接信息
			mWifiConfigurations = mWifiManager.getConfiguredNetworks();
		}
		
		return resultScan;
	}
	
	/**
	 * 得到扫描结果
	 */
	public List<ScanResult> getScanResults(){
		
		List<ScanResult> ret = null;
		
		if(startScan()) {
			ret = mScanResults;
		}
		
		return ret;
	}
	
	/**
	 * 得到网络列表
	 */
	public List<WifiConfiguration> getConfiguredNetworks(){
		
		// The scan's result is ignored, so a failed scan returns the earlier cached list, or null
		// if no scan has yet succeeded.
		startScan();
		
		return mWifiConfigurations;
	}
	
	/**
	 * 连接到指定的网络
	 */
	public boolean connectConfiguredNetwork(int id) {
		
		boolean ret = false;
		
		if (mWifiConfigurations != null && mWifiConfigurations.size() > 0) {
			// id is an index into the cached list, not a networkId. An index past the end returns
			// false, and a negative one makes get throw, which is caught and returns false.
			if(id >= mWifiConfigurations.size()) {
				Log.e(LOG_TAG, "参数 id"  + "超出了网络连接列表的长度");
				ret = false;
			}
			else {
				try{
					ret = mWifiManager.enableNetwork(mWifiConfigurations.get(id).networkId, true);
				}
				catch(Exception e){
					ret = false;
				}
			}	
		}
		
		return ret;
	}
	
	
	/**
	 * 得到连接的信息
	 */
	public WifiInfo getConnectionInfo(){
		// Asked anew each time, so a network joined or left since is seen.
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo;
	}
	
	/**
	 * 得到连接网络的ID
	 */
	public int getNetworkId(){
		return getConnectionInfo() == null ? -1 : mWifiInfo.getNetworkId();
	}
	
	/**
	 * 断开指定ID的网络
	 */
	public boolean disconnectWifi(int networkId) {
		// Because of &&, disconnect is called only when disableNetwork succeeds.
		return mWifiManager.disableNetwork(networkId) && mWifiManager.disconnect();
	}
	
	/**
	 * 增加网络
	 */
	public boolean addNetwork(WifiConfiguration wcg) {
		
		try{
			// The returned id is passed straight to enableNetwork, and an exception from either
			// call gives false.
			int id = mWifiManager.addNetwork(wcg);
			
			Log.e("addNetwork wifiConfigID " ,  id + "");
			boolean result = mWifiManager.enableNetwork(id, true);
			Log.e("addNetwork result", result + "");
			return result;
		} catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 得到MAC地址
	 */
	public String getMacAddress(){
		// The literal "NULL" stands for missing connection info, not a null return.
		return (getConnectionInfo() == null) ? "NULL" : mWifiInfo.getMacAddress();
	}
	
	/**
	 * 得到接入点的BSSID
	 */
	public String getBSSID(){
		return (getConnectionInfo() == null) ? "NULL" : mWifiInfo.getBSSID();
	}
	
	/**
	 * 得到IP地址
	 */
	public String getIPAddress(){
		// formatIpAddress turns the int address into dotted text.
		return (getConnectionInfo() == null) ? "NULL" : Formatter.formatIpAddress(mWifiInfo.getIpAddress());
	}
	
	/**
	 * 得到获取的DHCP地址
	 */
	public String getDhcpIPAddress(){
		// mDhcpInfo is refreshed on each call rather than kept from the constructor.
		return	((mDhcpInfo = mWifiManager.getDhcpInfo()) == null) ? "NULL" : Formatter.formatIpAddress(mDhcpInfo.ipAddress);
	}
	
}
