/*
 * Loads crosslinkSession.cfg from the web application root into a static map and hands it out.
 * Every getCfgMap call runs load, and the file is re-read only when its modification time is newer
 * than the one last read, so edits take effect without a restart. The password is decrypted as it
 * is loaded. Read errors are only printed, so the map may stay null.
 */
package com.jalratro.crosslink.alistore.utils;

import com.jalratro.econnect.util.Encrypter;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class Configuration {
	private static HashMap<String, String> cfgMap = null;//配置信息Map
	private static long cfgLastModify = 0;//配置文件最后修改时间

	// 加载配置文件
	private static void load() {
		try {//读取配置文件
			String classPath = Configuration.class.getClassLoader()
					.getResource("").getPath();
			// The resource path comes back URL-encoded, so spaces appear as %20.
			classPath = classPath.replace("%20", " ");
			// Keeps everything up to and including the slash before WEB-INF, e.g.
			// "/app/WEB-INF/classes/" becomes "/app/". Without that segment the index is -1, so
			// the prefix is empty.
			classPath = classPath.substring(0,
					classPath.lastIndexOf("/WEB-INF/classes") + 1);

			//配置文件路径
			String fileName = classPath + "crosslinkSession.cfg";
			File file = new File(fileName);
			if(cfgMap == null || file.lastModified()>cfgLastModify){
				cfgLastModify = file.lastModified();
				// On a reload the existing map is reused and its keys are overwritten. Properties
				// missing from the file are stored as null.
				if(cfgMap == null){
					cfgMap = new HashMap<String, String>();
				}

				FileInputStream fis = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(fis);
				cfgMap.put("DOMAIN", prop.getProperty("domain"));
				cfgMap.put("USER", prop.getProperty("user"));
				cfgMap.put("PASSWORD",
						Encrypter.decrypt(prop.getProperty("password")));
				cfgMap.put("AGT_FILE_NAME", prop.getProperty("agentFileName"));
				cfgMap.put("APP_KEY", prop.getProperty("app_key"));
				cfgMap.put("APP_SECRET", prop.getProperty("app_secret"));
				cfgMap.put("CHARSET", prop.getProperty("charset"));
				cfgMap.put("USER_GROUP", prop.getProperty("tmc_user_group"));
				fis.close();
			}
			file = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static HashMap<String, String> getCfgMap() {
		load();
		return cfgMap;
	}
}
