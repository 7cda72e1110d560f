/*
 * Fills the BOX_SEQ_NUM report parameter with the standard box id of the box named by BOX_CODE,
 * which is fetched through a remote Box stub. It then passes the same parameters to the general
 * BxnTuner when that class can be loaded. Any failure, including a failed box lookup, is rethrown
 * as a RuntimeException that carries only the message.
 */
package com.jalratro.crosslink.threecolor.tuner;

import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.Report;

import java.util.HashMap;

/**
 * 装箱单打印后处理：补充箱号参数，并在存在通用BxnTuner时继续调用它。
 *
 */
public class BxnTuner implements Report.Tuner
{
	/**
	 * @param arg
	 * @param parameters
	 * @param dataSource
	 */
	public void tune( String arg,
	                  HashMap<String, Object> parameters,
	                  Object dataSource )
	{
		try
		{
			String boxCode = (String)parameters.get( "BOX_CODE" );
			String boxStdId = null;
			if( boxCode != null && boxCode.length() > 0 )
			{
				Box box = new RMIProxy( Consumer.getDefaultConsumer()
																								   .getSession() ).newStub( Box.class );
				VariantHolder<Object> data       = new VariantHolder<Object>();
				data.value = new TransientRecordSet[4];
				( (TransientRecordSet[])data.value )[0] = new TransientRecordSet();
				VariantHolder<String> errMsg              = new VariantHolder<String>();
				if( !box.get( boxCode, data, errMsg ) )
				{
					throw new Exception(errMsg.value );
				}
				// The header comes back in slot 0, and the BOX_STD_ID number of its first record
				// is turned into a string.
				boxStdId = ( (RecordSet)( (Object[])data.value )[0] ).getRecord( 0 ).getField( "BOX_STD_ID" ).getNumber()
																	  .toString();
			}
			// The parameter is put even when BOX_CODE is null or empty, and then it holds null.
			parameters.put( "BOX_SEQ_NUM", boxStdId );
			// 通用BxnTuner存在时才调用
			boolean classIsExits = true;
			try
			{
				// Loading by name decides at run time whether the general tuner is present before
				// it is called.
				Class.forName( "com.jalratro.crosslink.tuner.BxnTuner" );
			}
			catch( ClassNotFoundException e )
			{
				classIsExits = false;
			}
			if( classIsExits )
			{
				new com.jalratro.crosslink.tuner.BxnTuner().tune( arg, parameters, dataSource );
			}
		}
		catch( Exception e )
		{
			throw new RuntimeException( e.getMessage() );
		}
	}
}
