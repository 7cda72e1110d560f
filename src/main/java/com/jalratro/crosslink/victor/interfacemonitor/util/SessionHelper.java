/*
 * Opens client sessions from the Agency pool and hands them back. Each create method loads USER
 * and PASSWORD from a properties file in the victor folder of the working directory. It puts them
 * into an application map and calls Agency.getSession with the chosen agent name. A session should
 * be returned under the same agent name it was taken with.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class SessionHelper {

    /**
     * Uses the default User.agt credentials and the WEB agent.
     */
    public static ClientSession createSession() throws Exception{
        return createSession(false);
    }

    /**
     * Credentials come from victor/OmsUser.agt when isOmsSession is true. The agent becomes WEBOMS
     * only when a WEBOMS.agt file exists directly in the working directory, not in victor;
     * otherwise it stays WEB.
     */
    public static ClientSession createSession(boolean isOmsSession) throws Exception{
        Properties prop=new Properties();
        FileInputStream fis=new FileInputStream(System.getProperty("user.dir")+File.separator+"victor"+File.separator+ (isOmsSession ? "OmsUser.agt" : "User.agt"));
        prop.load(fis);
        fis.close();

        HashMap<String, Object> application=new HashMap<String, Object>();
        application.put("user",prop.getProperty("USER"));
        application.put("password",prop.getProperty("PASSWORD"));
        VariantHolder<HashMap<String, Object>> receipt=new VariantHolder<HashMap<String, Object>>();
        String agtName = "WEB";
        try{
            if(isOmsSession){
                File file=new File(System.getProperty("user.dir")+File.separator+"WEBOMS.agt");
                if(file.exists()){
                    agtName = "WEBOMS";
                }
            }
        }catch(Throwable e){
            System.out.println(e.getMessage());
        }

        return Agency.getSession(agtName, application, receipt);
    }

    /**
     * Always returns to the WEB agent, so sessions opened under another agent name need the
     * two-argument overload.
     */
    public static void returnSession(ClientSession session){
        returnSession(session,"WEB");
    }

    /**
     * The agent name is matched case-insensitively to choose a credentials file; an unknown name
     * falls back to User.agt.
     */
    public static ClientSession createSession(String agtName) throws Exception{
        String agtUserFileName="User.agt";
        if(agtName.equalsIgnoreCase("WEBOMS"))
            agtUserFileName="OmsUser.agt";
        else if(agtName.equalsIgnoreCase("WEBSAP"))
            agtUserFileName="SapUser.agt";
        else if(agtName.equalsIgnoreCase("WEBWMS"))
            agtUserFileName="WmsUser.agt";
        else if(agtName.equalsIgnoreCase("WEBCRM"))
            agtUserFileName="CrmUser.agt";
        else if(agtName.equalsIgnoreCase("WEBRFID"))
            agtUserFileName="RfidUser.agt";
        else if(agtName.equalsIgnoreCase("WEBSW"))
            agtUserFileName="SwUser.agt";

        Properties prop=new Properties();
        FileInputStream fis=new FileInputStream(System.getProperty("user.dir")+File.separator+"victor"+File.separator+agtUserFileName);
        prop.load(fis);
        fis.close();

        HashMap<String, Object> application=new HashMap<String, Object>();
        application.put("user",prop.getProperty("USER"));
        application.put("password",prop.getProperty("PASSWORD"));
        VariantHolder<HashMap<String, Object>> receipt=new VariantHolder<HashMap<String, Object>>();
        // A blank name, which matched nothing above and so read User.agt, is switched to WEB here.
        agtName=agtName!=null && agtName.trim().length()!=0?agtName:"WEB";
        try{
            // This normalises the six known names to upper case, so "weboms" is requested as
            // "WEBOMS"; any other name is passed on unchanged.
            if(agtName.equalsIgnoreCase("WEBOMS"))
                agtName = "WEBOMS";
            else if(agtName.equalsIgnoreCase("WEBSAP"))
                agtName = "WEBSAP";
            else if(agtName.equalsIgnoreCase("WEBWMS"))
                agtName = "WEBWMS";
            else if(agtName.equalsIgnoreCase("WEBCRM"))
                agtName = "WEBCRM";
            else if(agtName.equalsIgnoreCase("WEBRFID"))
                agtName = "WEBRFID";
            else if(agtName.equalsIgnoreCase("WEBSW"))
                agtName = "WEBSW";
        }catch(Throwable e){
            System.out.println(e.getMessage());
        }

        return Agency.getSession(agtName, application, receipt);
    }


    /**
     * A null session is ignored, and any error from the pool is swallowed.
     */
    public static void returnSession(ClientSession session,String agtName){
        if(session!=null)
            try{
                Agency.returnSession(agtName, session);
            }catch(Throwable e){

            }
    }

}
