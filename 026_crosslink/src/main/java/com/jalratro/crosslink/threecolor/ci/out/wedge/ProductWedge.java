package com.jalratro.crosslink.threecolor.ci.out.wedge;

import com.jalratro.crosslink.threecolor.ci.out.homeintf.ProdSyncHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;

/**
 * 产品分类主数据同步。
 *
 */
public class ProductWedge
	implements Wedge
{
	/**
	 * 同步指定产品分类的主数据。
	 *
	 * @param wedge_in_data : 传入数据,此对象类变为参数产品分类标识<br>compsition:<br>
	 * <ul>
			<li>PROD_CLS_ID	产品分类标识</li>
	 * </ul>
	 * @return Object : 此对象类型为Boolean,始终为true(同步失败时只打印异常)。
	 */
	@Override
	public Object run( Object wedge_in_data )
		throws Exception
	{
		// Every failure, including a failed cast or a false result from synchronize, is caught and
		// only printed, so the caller always receives true.
		try
		{
			// The input must be a BigDecimal; any other type throws ClassCastException, which the
			// catch below swallows.
			BigDecimal prodClsId = (BigDecimal)wedge_in_data;

			//同步主数据
			ProdSyncHome prodSync = (ProdSyncHome)WaiterFactory.getWaiter( ProdSyncHome.class );
            VariantHolder<String> errMsg = new VariantHolder<String>();
            // A false result carries its reason in errMsg; it is rethrown only so the shared catch
            // prints it.
            if( !prodSync.synchronize( prodClsId , errMsg ) ) throw new Exception( (String)errMsg.value );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
		return true;
	}

}
