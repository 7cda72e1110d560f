/*
 * Sends text messages through a network SMS service. The service's host, port, enterprise id, user
 * name and password come from system parameters, and a field keeps its default when its parameter
 * is missing or blank. loadProperties runs first: it sets id and name, overrides the service
 * settings and picks the exchange directory and send file name. connect opens that file for
 * output, disconnect closes it, and isConnected reports whether it is open. send builds a new
 * service client for each message and reports success or the service's reply through its return
 * value and errMsg.
 */
package com.jalratro.crosslink.threecolor.device;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.SmsGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import nzf.SmsService;

/**
 * 短信网关(通过网络短信服务发送)
 *
 *
 */
public class ThreeColorSmsGateway
	implements SmsGateway
{
	/**
	 * Message texts come from a bundle named after this package plus ".Res".
	 */
	private static ResourceBundle res = ResourceBundle.getBundle( ThreeColorSmsGateway.class.getPackage()
																				 			 .getName() + ".Res" );
	private String id;
	private String name;
	/**
	 * Defaults to the working directory when no exchange_directory property is given.
	 */
	private String exchangeDirectory = System.getProperty( "user.dir" );
    private String sendFileName = "SMD_SEND.txt";
    private FileOutputStream output = null;


	public void loadProperties( Properties properties )
	{
		this.id = properties.getProperty( "id" );
		this.name = properties.getProperty( "device_name" );

		String propValue;
		try
		{
			SysParameterHome sysParameter           = WaiterFactory.getWaiter( SysParameterHome.class );
			// All five keys are fetched in one call, and each value is applied only when it is
			// non-blank, so an absent key keeps the field default.
			HashMap<String,String> parameterMap     = sysParameter.getKeysMap( new String[]{ TC_SMS_HOST,
																							 TC_SMS_PORT,
																							 TC_SMS_ENTERPRISE_ID,
																							 TC_SMS_USERNAME,
																							 TC_SMS_PASSWORD  } );
			String tempHost         = parameterMap.get( TC_SMS_HOST );
			String tempPort         = parameterMap.get( TC_SMS_PORT );
			String tempEnterpriseId = parameterMap.get( TC_SMS_ENTERPRISE_ID );
			String tempUsername     = parameterMap.get( TC_SMS_USERNAME );
			String tempPassword     = parameterMap.get( TC_SMS_PASSWORD );
			if(tempHost!=null&&tempHost.trim().length()>0) host=tempHost;
			// A non-numeric port makes Integer.valueOf throw, which skips the lines after it. For
			// example, a port of "abc" leaves enterprise id, user name and password at their
			// defaults.
			if(tempPort!=null&&tempPort.trim().length()>0) port=Integer.valueOf(tempPort);
			if(tempEnterpriseId!=null&&tempEnterpriseId.trim().length()>0) enterpriseId = tempEnterpriseId;
			if(tempUsername!=null&&tempUsername.trim().length()>0) username = tempUsername;
			if(tempPassword!=null&&tempPassword.trim().length()>0) password = tempPassword;
		}
		catch( Exception e )
		{
			// A failed parameter lookup is only printed, so loading goes on and the directory
			// settings below still apply.
			e.printStackTrace();
		}

		propValue = properties.getProperty( "exchange_directory" );

		if( propValue != null && propValue.length() > 0 )
		{
			this.exchangeDirectory = propValue;
		}

		// send_file_name is read only when exchange_directory is given; otherwise SMD_SEND.txt in
		// the working directory is used.
		if( propValue != null && propValue.length() > 0 )
		{
			File path = new File(this.exchangeDirectory);
			if( !path.exists() )
			{
				// mkdir creates only the last directory level of the path.
				path.mkdir();
			}
			propValue    = properties.getProperty( "send_file_name"    );
			if( propValue   != null && propValue   .length() > 0  ) this.sendFileName    = propValue;
		}
	}

	public String getId()
	{
		return(id);
	}

	public String getName()
	{
		return(name);
	}


	public void connect() throws IOException
	{
		synchronized ( this )
		{
			String sourceFile    = this.exchangeDirectory;
			// Adds a separator unless the path already ends in a slash or backslash, so
			// "/data/sms" becomes "/data/sms/SMD_SEND.txt".
			if(sourceFile.length()>0&&sourceFile.charAt(sourceFile.length()-1)!='\\'&&sourceFile.charAt(sourceFile.length()-1)!='/')
			{
				sourceFile+=File.separator;
			}
			if( sourceFile != null && sourceFile.length() > 0 )
			{
				sourceFile = sourceFile+this.sendFileName;
				File file ;
				if( !(file=new File( sourceFile )).exists() )
				{
					file.createNewFile();
				}
				// The stream is opened without append, so an existing file is truncated.
				output = new FileOutputStream( file );
			}
		}
	}

	public boolean isConnected()
	{
		if ( output != null )
		{
			return(true);
		}
		return(false);
	}

	public void disconnect() throws IOException
	{
		synchronized ( this )
		{
			if ( output != null )
			{
				output.close();
			}

			// Cleared even when nothing was open, so isConnected reports false afterwards.
			output = null;
		}
	}

	public boolean send( String toNumber, String content, VariantHolder<String> errMsg )
	{
		if ( !this.isConnected() )
		{
			errMsg.value = res.getString( "MSG_SMS_GATEWAY_HAS_NOT_BEEN_CONNECTED" );
		}

		try
		{
			//调用服务发送消息
			SmsService sms = new SmsService();
			// The client is initialised with the current settings on every call, so values set by
			// loadProperties apply to the next message.
			sms.initial(host, port, enterpriseId, username, password);
			String resultMsg=sms.sendMsg(toNumber, content);
			if(resultMsg==null||resultMsg.length()<=0) return true;
			// Success is a null or empty reply, or a trimmed reply starting with "OK" or "ok". A
			// reply starting with "Ok" counts as failure, and its text is returned in errMsg.
			if(resultMsg.trim().startsWith("OK")||resultMsg.trim().startsWith("OK".toLowerCase())) return true;
			errMsg.value = resultMsg;
			return false;
		}
		catch( Exception e )
		{
			// The exception message reaches the caller through errMsg instead of being thrown.
			errMsg.value = e.getMessage();;
			return false;
		}

	}

	private String host = "203.0.113.10";
	private int port = 10001;
	private String enterpriseId = "ENTERPRISE_ID";
	private String username = "sms_user";
	private String password = "PASSWORD";

	/**
	 * These are the system parameter keys read by loadProperties, one for each service setting.
	 */
	private static final String TC_SMS_HOST          = "TC_SMS_HOST";
	private static final String TC_SMS_PORT          = "TC_SMS_PORT";
	private static final String TC_SMS_ENTERPRISE_ID = "TC_SMS_ENTERPRISE_ID";
	private static final String TC_SMS_USERNAME      = "TC_SMS_USERNAME";
	private static final String TC_SMS_PASSWORD      = "TC_SMS_PASSWORD";
}
