/*
 * Adds receiving-side and product-class details to a packing list report's parameters. The source
 * document, given by REL_DOC_TYPE, REL_DOC_UNIT_ID and REL_DOC_NUM, is a goods delivery note (GDN)
 * or a sales contract (SLC); it supplies the receiving warehouse id and unit name through a remote
 * stub. The warehouse id is then used to look up the warehouse's name, address and LM_NAME. The
 * current row of the data source gives a product class whose style, model and vendor are read, and
 * the style is turned into its description through the PROD_STYLE system code table.
 */
package com.jalratro.crosslink.tuner;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnit;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 装箱单打印后处理：按来源单据补充收货单位、收货仓库及产品分类信息。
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
			String srcDocType = (String)parameters.get( "REL_DOC_TYPE" );
			BigDecimal srcDocUnitId  = (BigDecimal)parameters.get( "REL_DOC_UNIT_ID" );
			String srcDocNum  = (String)parameters.get( "REL_DOC_NUM" );
			BigDecimal rcvWarehId = null;
			String rcvWarehName = null;
			String rcvUnitName = null;
			String address = null;
			String lmName = null;
			String prodStyleDesc = null;
			String model = null;
			String venderCode = null;
			String venderName = null;
			// Any other document type, or none, skips both document lookups and leaves the
			// warehouse id null, so the warehouse lookup below is skipped as well.
			if(srcDocType!=null&&srcDocType.equals("GDN"))
			{
				GoodsDeliveryNote goodsDeliveryNote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
				VariantHolder<Object> data = new VariantHolder<Object>();
				// Only slot 0 of the array is prepared and read. It holds the document header, and
				// its first record supplies the fields.
				data.value = new TransientRecordSet[4];
				( (TransientRecordSet[])data.value )[0] = new TransientRecordSet();
				VariantHolder<String> errMsg = new VariantHolder<String>();
				if( !goodsDeliveryNote.get( new Object[]{srcDocUnitId, srcDocNum}, data, errMsg ) )
				{
					throw new Exception(errMsg.value );
				}
				rcvWarehId = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "RCV_WAREH_ID" ).getNumber();
				rcvUnitName = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "RCV_UNIT_NAME" ).getString();
			}
			else if(srcDocType!=null&&srcDocType.equals("SLC"))
			{
				SalesContract salesContract = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesContract.class);
				VariantHolder<Object> data = new VariantHolder<Object>();
				data.value = new TransientRecordSet[4];
				( (TransientRecordSet[])data.value )[0] = new TransientRecordSet();
				VariantHolder<String> errMsg = new VariantHolder<String>();
				if( !salesContract.get( new Object[]{srcDocUnitId, srcDocNum}, data, errMsg ) )
				{
					throw new Exception(errMsg.value );
				}
				// For a sales contract, the vendee's warehouse and name are taken as the receiving
				// side.
				rcvWarehId = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "VDE_WAREH_ID" ).getNumber();
				rcvUnitName = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "VENDEE_NAME" ).getString();
			}
			if(rcvWarehId!=null)
			{
				SysUnit sysUnit = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub( SysUnit.class);
				VariantHolder<Object> data = new VariantHolder<Object>();
				// SysUnit.get fills a single record set rather than an array, so its result is
				// read directly as one RecordSet.
				data.value = new TransientRecordSet();
				VariantHolder<String> errMsg = new VariantHolder<String>();
				if( !sysUnit.get( rcvWarehId, data, errMsg ) )
				{
					throw new Exception(errMsg.value );
				}
				rcvWarehName = ((RecordSet)data.value).getRecord( 0 ).getField( "UNIT_NAME" ).getString();
				address = ((RecordSet)data.value).getRecord( 0 ).getField( "ADDRESS" ).getString();
				lmName = ((RecordSet)data.value).getRecord( 0 ).getField( "LM_NAME" ).getString();
			}
			// dataSource must be a StorageDataSet with a PROD_CLS_ID column. A null class id skips
			// the product lookup and leaves style, model and vendor null.
			BigDecimal prodClsId = ((StorageDataSet)dataSource).getBigDecimal( "PROD_CLS_ID" );
			if(prodClsId!=null)
			{
				ProductClass productClass = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductClass.class);
				VariantHolder<Object> data = new VariantHolder<Object>();
				// ProductClass.get gets a two-slot array, and only slot 0, the class header, is
				// read.
				data.value = new TransientRecordSet[2];
				( (TransientRecordSet[])data.value )[0] = new TransientRecordSet();
				VariantHolder<String> errMsg = new VariantHolder<String>();
				if( !productClass.get( prodClsId, data, errMsg ) )
				{
					throw new Exception(errMsg.value );
				}
				String prodStyle = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "PROD_STYLE" ).getString();
				model = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "MODEL" ).getString();
				venderCode = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "VENDER_CODE" ).getString();
				venderName = ((RecordSet)( (Object[])data.value )[0]).getRecord( 0 ).getField( "VENDER_NAME" ).getString();
				RecordSet sysCodeDtl = SysCodeHelper.getRecordSet( "PROD_STYLE" );
				// A negative result means the style code has no entry in the code table, so
				// PROD_STYLE_DESC stays null.
				int index = sysCodeDtl.locate( 0, "CODE", prodStyle, 0 );
				if( index >= 0 )
				{
					prodStyleDesc = sysCodeDtl.getRecord( index ).getField( "DESCRIPTION" ).getString();
				}
			}
			// All eight parameters are put, with null wherever a lookup was skipped or found
			// nothing. This happens only when every lookup before it succeeded.
			parameters.put( "RCV_UNIT_NAME", rcvUnitName);
			parameters.put( "RCV_WAREH_NAME", rcvWarehName);
			parameters.put( "RCV_ADDR", address);
			parameters.put( "RCV_LM_NAME", lmName);
			parameters.put( "PROD_STYLE_DESC", prodStyleDesc);
			parameters.put( "MODEL", model);
			parameters.put( "VENDER_CODE", venderCode);
			parameters.put( "VENDER_NAME", venderName);
		}
		catch( Exception e )
		{
			// A false return from any get becomes a checked Exception above, and here it is
			// rethrown unchecked with only its message.
			throw new RuntimeException(e.getMessage());
		}
	}
}
