package com.jalratro.crosslink.threecolor.ci.out.wedge;

import com.jalratro.crosslink.threecolor.ci.out.homeintf.ProdSyncHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;

import java.math.BigDecimal;
import java.sql.ResultSet;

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
	 * @return Object : 此对象类型为Boolean,始终为true。同步失败时抛出异常(ProdSync.synchronize
	 * 已将调用方事务置为回滚),由调用方报告失败。
	 */
	@Override
	public Object run( Object wedge_in_data )
		throws Exception
	{
		// synchronize marks the caller's transaction for rollback when it fails, so a failure is
		// printed and rethrown for the add or modify to report.
		try
		{
			// The input must be a BigDecimal. synchronize reads {class id, data id}, the data id
			// taken from the class's control unit as ProdSync.syncList does (ZS 1, ZX/HQ 2, ZY 3);
			// a class of another unit is not synced.
			BigDecimal prodClsId = (BigDecimal)wedge_in_data;
			NamedStatement st = new NamedStatement( TxUnit.getConnection() );
			st.prepare( "SELECT C.UNIT_CODE FROM PROD_CLS B INNER JOIN SYS_UNIT C ON (B.CTRL_UNIT_ID = C.UNIT_ID) WHERE B.PROD_CLS_ID = :PROD_CLS_ID" );
			st.setBigDecimal( "PROD_CLS_ID" , prodClsId );
			ResultSet rs = st.executeQuery();
			String unitCode = rs.next() ? rs.getString( 1 ) : null;
			st.close();
			String dataId = "ZS".equals( unitCode ) ? "1" : "ZX".equals( unitCode ) || "HQ".equals( unitCode ) ? "2" : "ZY".equals( unitCode ) ? "3" : null;
			if( dataId == null ) return true;

			//同步主数据
			ProdSyncHome prodSync = WaiterFactory.getWaiter( ProdSyncHome.class );
            VariantHolder<String> errMsg = new VariantHolder<String>();
            // A false result carries its reason in errMsg; it is rethrown only so the shared catch
            // prints it.
            if( !prodSync.synchronize(new Object[] { prodClsId , dataId } , errMsg ) ) throw new Exception(errMsg.value );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			throw new Exception( e.getMessage() , e );
		}
		return true;
	}

}
