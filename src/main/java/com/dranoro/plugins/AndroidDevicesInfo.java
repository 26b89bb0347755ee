/*
 * Collects hardware and identity details of the Android device and serializes them into one JSON
 * string. A caller takes the shared object from instance() and hands it a Context with Init. It
 * then calls GetDevicesInfo, which joins brand, model and the CPU readings from /proc and /sys
 * into one "#"-separated field, and adds the OS version, the wlan0 MAC and a device id. The device
 * id comes from getUDID, is cached in the uuid field, and is stored in SharedPreferences so later
 * launches reuse it. The CPU and MAC helpers are static and need no Context.
 */
package com.dranoro.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 主要用来获取设备信息
 *
 */
public class AndroidDevicesInfo {
	
	/**
	 * Created on the first instance() call and returned unchanged on every later call.
	 */
	private static AndroidDevicesInfo _instance = null;
	/**
	 * Set only by Init; getUDID and GetMacAddress read it, so Init must run before them.
	 */
	private Context mContext;	
	
	public static AndroidDevicesInfo instance(){
		if (_instance == null)
			_instance = new AndroidDevicesInfo();			
		return _instance;
	}
	
	public void Init(Context context) {
		this.mContext = context;	
	}
	
	/**
	 * 获取设备信息，包含设备型号，操作系统版本，CPU型号，CPU核数，CPU频率，GPU型号
	 * @return 设备信息的JSON字符串
	 */
	public String GetDevicesInfo(){
		// Example: brand B, model M, CPU name C, 8 cores, minimum rate 300000 and the empty GPU
		// name give "B#M#C#8#300000#", with a trailing "#" from GetGpuName.
		String ret = "";
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// 获取设备品牌
		String brand = Build.BRAND;
		// 获取设备型号
		String device = Build.MODEL;
		String uuid = getUDID();
		ret += brand+ "#" + device  + "#" + GetCpuName() + "#" + GetCpuCoresNum() +"#" + GetCpuRate() + "#" + GetGpuName();
		dataMap.put("device_model", ret);		
		dataMap.put("os_ver", Build.VERSION.RELEASE);
		// If listing network interfaces fails, the mac_addr key is left out of the JSON instead of
		// being set to an empty string.
		try {
			dataMap.put("mac_addr", macAddress());
		} catch (SocketException e) {
			e.printStackTrace();
		}
		dataMap.put("udid", uuid);
		// group_id goes in as a JSON number and os_name as a fixed string.
		dataMap.put("group_id", 2);
		dataMap.put("os_name", "android");
		
		
		// Built from a HashMap, so the order of keys in the output text is not fixed.
		JSONObject json = new JSONObject(dataMap);
				
		return json.toString();
	}
	
	/**
	 * Once non-null, getUDID() returns this value without asking telephony or preferences again.
	 */
	protected String uuid;
	public String getUDID() {
		if (uuid==null) {
			uuid=getUDID(mContext);
		}	
		return uuid;
	}	
	protected static final String PREFS_DEVICE_ID = "gank_device_id";
	protected static final String PREFS_FILE = "gank_device_id.xml";
	/**
	 * Tries sources in this order: telephony device id, then the stored preference, then an
	 * MD5-based UUID of ANDROID_ID, then the Wi-Fi MAC, then a hashed telephony id, then a random
	 * UUID, and finally "unknow". Each step writes straight into the shared uuid field. The
	 * telephony lookup at the top uses mContext, not the context argument.
	 */
	public synchronized String getUDID(Context context) {
		final TelephonyManager telephony = (TelephonyManager)
			mContext.getSystemService(Context.TELEPHONY_SERVICE );
		try {
			// getDeviceId needs phone-state permission and can throw; the catch leaves uuid null
			// so the fallbacks run.
			uuid = telephony.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (uuid==null) {
			// Mode 0 is MODE_PRIVATE.
			final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, 0);
			final String id = prefs.getString(PREFS_DEVICE_ID, null );
			// A previously stored id wins, and nothing is recomputed or rewritten.
			if (id != null) {
				uuid=id;
			} else {
				final String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
				try {
					// 部分设备共用的无效ANDROID_ID
					if (!"9774d56d682e549c".equals(androidId)){
						// nameUUIDFromBytes makes a version 3 UUID from an MD5 hash, so the same
						// ANDROID_ID always maps to the same id. A null ANDROID_ID makes getBytes
						// throw; the catch then leaves uuid null, and it becomes "unknow".
						UUID uuidObj = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
						uuid=uuidObj.toString();
					}
					if (uuid==null) {
						// The Wi-Fi MAC is used as the raw string, without hashing.
						WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = wifiMgr.getConnectionInfo();
						uuid=info.getMacAddress();
					}
					if (uuid==null) {
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						String deviceId=telephonyManager.getDeviceId();
						if (deviceId!=null) {
							UUID uuidObj = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));//md5
							uuid=uuidObj.toString();
						}
						if (uuid==null) {
							// Last resort; it is persisted below, so the random value stays stable
							// on later launches.
							uuid=UUID.randomUUID().toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (uuid==null) {
					uuid="unknow";
				}
				// commit writes synchronously. Whatever was chosen, "unknow" included, is stored
				// and is returned by the preference branch on every later call.
				prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
			}
		}
		if (uuid==null) {
			uuid="unknow";
		}
		return uuid;
	}
	
	/**
	 * 获取CPU名字
	 * @return CPU名字
	 */
	public static String GetCpuName() {  
	    // Reads only the first line of /proc/cpuinfo and returns the text after its first colon.
	    // For example, "Processor\t: X rev 4" gives "X rev 4". On an I/O failure it returns null,
	    // which shows up as "null" inside device_model.
	    FileReader fr = null;
	    BufferedReader br = null;
	    try {
	        // 读取CPU信息
	        fr = new FileReader("/proc/cpuinfo");	        
	        br = new BufferedReader(fr);
	        String text = br.readLine();
	        // 解析CPU型号
	        String[] array = text.split(":\\s+", 2);   
	        return array[1];  
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();  
	    } finally {
	        if (br != null) {
	            try {
	                // 关闭打开的文件资源
	                br.close(); 	            
	            } catch (IOException e) {
	                e.printStackTrace();            
	            }
	        }
	    } 
		return null;
	}
	
	/**
	 * 获取CPU核数
	 * @return CPU核数
	 */
	public static int GetCpuCoresNum() { 
	    // Accepts only names of "cpu" followed by digits, so entries like cpufreq or cpuidle are
	    // not counted. For example, cpu0 to cpu7 give 8.
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {  
	            //检查目录路径名称是否正确  
	            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
	                return true;  
	            }  
	            
	            return false;  
	        }

	    }
	    //核数  
	    int cores = 1;
	    try {
	        File dir = new File("/sys/devices/system/cpu/");  
	        //获取cpu-i文件数组
	        File[] files = dir.listFiles(new CpuFilter());  
	        //获取的核数  
	        cores = files.length;
	    } catch (Exception e) {
	        e.printStackTrace();  
	    }

	    return cores;  
	}  
	
	/**
	 * 获取CPU频率
	 * @return CPU频率
	 */
	public static int GetCpuRate() {
	    // Reads cpu0's minimum frequency, which sysfs reports in kHz. For example, "300000\n"
	    // gives 300000. A missing file gives 0. Text that is not a number throws
	    // NumberFormatException, which is not caught here.
	    int cpuRate = 0;
	    FileReader fr = null;
	    BufferedReader br = null;

	    try {
	        fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");

	        br = new BufferedReader(fr);
	        cpuRate = Integer.parseInt(br.readLine().trim());
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return 0;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return 0;
	    } finally {
	        if (fr != null) {
	            try {
	                // 关闭打开的文件资源
	                fr.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (br != null) {
	            try {
	                br.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    } 	    	    

	    return cpuRate;
	}
	
	/**
	 * 获取GPU名字
	 * @return GPU名字
	 */
	public static String GetGpuName() {
		return "";
	}
	
	/**
	 * 获取mac地址
	 */
	public String GetMacAddress() {
		// Asks WifiManager for the current connection's MAC, unlike macAddress(). Returns "" when
		// the service, the connection info or the MAC is null.
		String ret = "";
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (null != wifi) {
			WifiInfo info = wifi.getConnectionInfo();
			if (null != info) {
				ret = info.getMacAddress();
			}
		}				
		return null != ret ? ret : "";
	}

	/**
	 * Walks every network interface and skips those without a hardware address. Each address is
	 * formatted as colon-separated uppercase hex and logged, but only the interface named wlan0 is
	 * kept. Returns "" when there is no wlan0.
	 */
	public static String macAddress() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        String address = null;
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                continue;
            }

            StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                // %02X on a Byte prints it unsigned, so (byte)0xA4 gives "A4:" rather than a
                // negative value.
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                // Drops the trailing colon, so {0x02,0xA4} becomes "02:A4".
                buf.deleteCharAt(buf.length() - 1);
            }
            String macAddress = buf.toString();
            Log.d("mac", "interfaceName=" + networkInterface.getName() + ", mac=" + macAddress);
            if (networkInterface.getName().equals("wlan0")) {
                Log.d("mac", " interfaceName =" + networkInterface.getName() + ", mac=" + macAddress);
                address = macAddress;
            }
        }
        if (address == null) {
            address = "";
        }

        return address;
    }
}
