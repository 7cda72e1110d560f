/*
 * Loads login settings once, when the class is loaded, from ext.url.cfg.properties in the working
 * directory, and hands them out with a freshly signed parameter set. The static block reads the
 * file into a map and then copies each value into a static field. getToken reads those fields,
 * takes the user code from the session unless a configured user overrides it, signs a sorted
 * parameter set through SignUtil and returns the values through the data holder.
 */
package com.jalratro.crosslink.victor.config.waiter;

import com.jalratro.crosslink.victor.config.homeintf.BrowserDispatchHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class BrowserDispatchWaiter implements
		BrowserDispatchHome {

	
	/**
	 * 请求地址
	 */
	private static String cp_login_url;
	/**
	 * 系统代码
	 */
	private static String cp_login_sys;
	/**
	 * 用户代码
	 */
	private static String cp_login_user;
	/**
	 * 应用标识
	 */
	private static String cp_login_app_key;
	/**
	 * 令牌
	 */
	private static String cp_login_api_key;
	/**
	 * 浏览器模式
	 */
	private static String cp_login_browser_mode;
	
	/**
	 * Only a staging step between the loaded properties and the static fields below.
	 */
	private static HashMap<String, Object> map;	
	

	static {
		if (map == null) {
			try {
				// 读取配置文件 ext.url.cfg.properties资源文件
				Properties prop = new Properties();					
				// If the file is missing or unreadable, the exception is caught below and map
				// stays null.
				FileInputStream fis = new FileInputStream(System.getProperty("user.dir")+File.separator+"ext.url.cfg.properties");
				prop.load(fis);
				fis.close();		
				
				map = new HashMap<String, Object>();
				
				map.put("cp_login_url", prop.getProperty("cp_login_url"));
				map.put("cp_login_sys", prop.getProperty("cp_login_sys"));
				map.put("cp_login_user", prop.getProperty("cp_login_user"));
				map.put("cp_login_app_key", prop.getProperty("cp_login_app_key"));
				map.put("cp_login_api_key", prop.getProperty("cp_login_api_key"));
				map.put("cp_login_browser_mode", prop.getProperty("cp_login_browser_mode"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}

		// When loading failed, every field stays null, and getToken still runs with those nulls.
		if (map != null) {
			cp_login_url = (String) map.get("cp_login_url");
			cp_login_sys = (String) map.get("cp_login_sys");
			cp_login_user = (String) map.get("cp_login_user");
			cp_login_app_key = (String) map.get("cp_login_app_key");
			cp_login_api_key = (String) map.get("cp_login_api_key");
			cp_login_browser_mode = (String) map.get("cp_login_browser_mode");
		}

	}	
	
	/**
	 * 获取EXT传过来的交流密钥
	 * 
	 */
	@Override
	public boolean getToken(HashMap<String, String> option,
			VariantHolder<HashMap<String, String>> data,
			VariantHolder<String> errMsg) throws RemoteException {
		
		try{			
						
			String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");			
			
			// A non-blank configured user replaces the session user; a value of " " trims to
			// empty, so the session user is kept.
			if(cp_login_user != null && cp_login_user.trim().length() > 0){
				
				userCode = cp_login_user;
			}
				
			// TreeMap orders keys naturally, so the signing input runs key, nonce_str, sys,
			// timestamp, user.
			SortedMap<Object,Object> parameters = new TreeMap<>();
	        String nonce_str = SignUtil.getNonce_str();
	        String timestamp = SignUtil.getTimestamp();
	        parameters.put("sys", cp_login_sys);
	        parameters.put("user", userCode);
	        // The api key goes into the signed parameters only, never into tokenMap.
	        parameters.put("key", cp_login_api_key);
	        parameters.put("timestamp", timestamp);
	        parameters.put("nonce_str", nonce_str);
	        // 用字典序排序
	        String sign = SignUtil.sign(parameters);
	        
	        HashMap<String, String> tokenMap = new HashMap<String, String>();
	        		
			tokenMap.put("cp_login_url", cp_login_url);
			tokenMap.put("cp_login_sys", cp_login_sys);
			tokenMap.put("cp_login_user", userCode);
			tokenMap.put("cp_login_nonce_str", nonce_str);
			tokenMap.put("cp_login_timestamp", timestamp);
			tokenMap.put("cp_login_sign", sign);
			
			tokenMap.put("cp_login_app_key", cp_login_app_key);
			tokenMap.put("cp_login_browser_mode", cp_login_browser_mode);
		
			data.value = tokenMap;
		
			return true;
			
		} catch (Exception ex) {
			// Any failure, including a session lookup error, reaches the caller as a
			// RemoteException.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
		
	}
}
