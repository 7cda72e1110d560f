/*
 * Loads external service URLs once, when the class is initialised. They are read from
 * ext.url.cfg.properties in the working directory into a map and then copied into the public
 * static fields. A key missing from the file leaves its field null.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class UrlCfgUtil {
  public static String cp_N002_url;
  public static String cp_N003_url;
  public static String cp_N007_url;
  public static String cp_T003_url;
  public static String cp_T004_url;
  public static String cp_MK003_url;
  public static String cp_MK004_url;

  public static String cp_M004_url;


  /**
   * This map only stages the loaded properties for the static initialiser.
   */
  private static HashMap<String, Object> map;
  /**
   * All of ServiceApi's fields are static, so this instance exposes the same values as the class.
   */
  public UrlCfgUtil.ServiceApi serviceApi = new UrlCfgUtil.ServiceApi();


  /**
   * These copies are taken when ServiceApi is first initialised. Reading the outer fields forces
   * UrlCfgUtil to load first, but any later reassignment of the outer fields is not reflected
   * here.
   */
  public static class ServiceApi{
    public static String cp_N002_api = cp_N002_url;
    public static String cp_N003_api = cp_N003_url;
    public static String cp_N007_api = cp_N007_url;
    public static String cp_T003_api = cp_T003_url;
    public static String cp_T004_api = cp_T004_url;
    public static String cp_MK003_api = cp_MK003_url;
    public static String cp_MK004_api = cp_MK004_url;
    public static String cp_M004_api = cp_M004_url;

  }
  
  
  static {
    if(map==null)
      try {
        Properties prop=new Properties();
        FileInputStream fis=new FileInputStream(System.getProperty("user.dir")+File.separator+"ext.url.cfg.properties");
        prop.load(fis);
        fis.close();

        map=new HashMap<String, Object>();
        map.put("cp_N002_url",prop.getProperty("cp_N002_url"));
        map.put("cp_N003_url",prop.getProperty("cp_N003_url"));
        map.put("cp_N007_url",prop.getProperty("cp_N007_url"));
        map.put("cp_T003_url",prop.getProperty("cp_T003_url"));
        map.put("cp_T004_url",prop.getProperty("cp_T004_url"));
        map.put("cp_MK003_url",prop.getProperty("cp_MK003_url"));
        map.put("cp_MK004_url",prop.getProperty("cp_MK004_url"));
        map.put("cp_M004_url",prop.getProperty("cp_M004_url"));

    }catch (Exception e){
      // On a read failure the stack trace is printed and map stays null, so the reads below then
      // fail class initialisation.
      e.printStackTrace();
    }
    cp_N002_url = (String)map.get("cp_N002_url");
    cp_N003_url = (String) map.get("cp_N003_url");
    cp_N007_url = (String) map.get("cp_N007_url");
    cp_T003_url = (String) map.get("cp_T003_url");
    cp_T004_url = (String) map.get("cp_T004_url");
    cp_MK003_url = (String) map.get("cp_MK003_url");
    cp_MK004_url = (String) map.get("cp_MK004_url");
    cp_M004_url = (String) map.get("cp_M004_url");
  }


}
