package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";

	/**
	 * Builds a sales contract from an external document and returns true on success. Expects
	 * option to hold "MASTER" (one record) and "DTL" (its lines). On failure it formats the
	 * message into errMsg, marks the transaction for rollback and returns false instead of
	 * throwing. On success backfill.value holds a map describing the related document.
	 */
	private boolean generateSlc(HashMap<String, Object> option,
			VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
		// Remembered so that the finally block revokes the passkey only if this call granted it; a
		// passkey held before entry is left in place.
		boolean hasPasskey = sysUserPa.hasPasskey();

		try {
			sysUserPa.grantPasskey();
			// USER_CODE is registered here but not restored in the finally block, so it stays in
			// the session context after this call.
			WaiterFactory
					.getSession()
					.getContext()
					.registerTopic("USER_CODE",
							this.USER_CODE);

			RecordSet stbDs = (RecordSet) option.get("MASTER");
			RecordSet stbDtlDs = (RecordSet) option.get("DTL");
						
			SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory
					.getWaiter(SalesContractHome.class);

			RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory
					.getWaiter(RetailPriceHome.class);

			SalesPriceHome salesPriceHome = (SalesPriceHome) WaiterFactory
				.getWaiter(SalesPriceHome.class);
			
			
			// --------------- Create Data Structures


			VariantHolder holder = new VariantHolder();

			VariantHolder<Object> data = new VariantHolder<Object>();
			// Eight empty sets are passed so getStructure can fill the master, detail and BXI
			// layouts. Only indexes 0 to 2 are used below.
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };

			if (!salesContractHome.getStructure(data, errMsg))
				throw new Exception(errMsg.value);

			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet bxiDs = ((RecordSet[]) data.value)[2];

			Record targetRecord = null;
			Record sourceRecord = null;
			
			BigDecimal rcvUnitId = null;  //收货单位
			BigDecimal rcvWarehId = null;  //收货仓库
			BigDecimal delivUnitId = null; //发货单位
			BigDecimal delivWarehId = null; //发货仓库
			String	extSysId = "";			
			boolean autoExec = false;
			String	extSysDocNum = "";

			// --------------- Create SLC DataSet 创建销售成主控

			if (stbDs != null && stbDs.recordCount() == 1) {
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();

				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
				
				// A positive warehouse id wins, and the unit is taken as that warehouse's owner.
				// Otherwise the unit id given in the source record is used.
				if (rcvWarehId!=null && rcvWarehId.compareTo(BigDecimal.ZERO)>0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);					
				}
				else {
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
				}
								
				if (delivWarehId!=null && delivWarehId.compareTo(BigDecimal.ZERO)>0) {
					delivUnitId =  DataHelper.getOwnerIdByWareh(delivWarehId);
				}
				else  {
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
				}
							
				extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
				
				String extDocNum = sourceRecord.getField("DOC_NUM").getString();
				String srcDocNum = sourceRecord.getField("SRC_DOC_NUM").getString();
								
				String srcDocType = sourceRecord.getField("SRC_DOC_TYPE").getString();
				BigDecimal srcDocUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID").getNumber();
			
				//外部单号作为单号
				extSysDocNum = extDocNum;
				// The delivering unit becomes the session owner while the type lookup and pricing
				// work runs.
				WaiterFactory
				.getSession()
				.getContext()
				.registerTopic("OWNER_ID",
				delivUnitId);
					
				autoExec = BoolStr
						.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
				
				//SLC类型

				String busiType = sourceRecord.getField("BUSI_TYPE").getString();		
				
				String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("SLC");
				// A null or blank BUSI_TYPE falls back to the default business type for "SLC".
				busiType =  (busiType==null || busiType.trim().length()==0) ? deftBusiType:busiType ;  

				VariantHolder<Object> slcList = new VariantHolder<Object>() ;
				slcList.value = new TransientRecordSet();
				
				SlcTypeHome slcTypeHome = (SlcTypeHome) WaiterFactory
				.getWaiter(SlcTypeHome.class);
				
				if (!slcTypeHome.get(busiType, slcList, errMsg)) {
					throw new Exception(errMsg.value);
				}
				
				RecordSet slcTypeRcdSet = (RecordSet)slcList.value;
				
				// Assumes the type lookup returned at least one record; an empty result fails here
				// and ends in the rollback path.
				Record slcTypeRcd = slcTypeRcdSet.getRecord(0);
				
				// IS_CMS takes priority over IS_SPOT. Neither flag set gives "FT".
				String xpType =  BoolStr.getBoolean(slcTypeRcd.getField("IS_CMS").getString()) ? "CM" : BoolStr.getBoolean(slcTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT";
				
				String pscType = slcTypeRcd.getField("PSC_TYPE").getString(); 
				targetRecord.getField("PSC_TYPE").setString(pscType);		
				
				targetRecord.getField("VENDEE_ID").setNumber(rcvUnitId); // 设置收货单位
				targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(rcvUnitId); //收货法律主体
				targetRecord.getField("VDE_WAREH_ID").setNumber(rcvWarehId); // 收货仓库
				targetRecord.getField("VDE_INVD").setString("F");  

				targetRecord.getField("PUC_AUTO_GEN").setString(slcTypeRcd.getField("PUC_AUTO_GEN").getString()); 
				targetRecord.getField("PUC_GEN").setString("F");
				targetRecord.getField("PUC_AUTO_CHK").setString("T");
				targetRecord.getField("IS_PU_ITMD").setString("F");

				targetRecord.getField("VENDER_ID").setNumber(delivUnitId); // 设置发货单位
				targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(delivUnitId); //发货法律主体
				targetRecord.getField("VDR_WAREH_ID").setNumber(delivWarehId); // 发货仓库

				targetRecord.getField("IS_SL_ITMD").setString("F");

				targetRecord.getField("SLC_AUTO_GEN").setString(slcTypeRcd.getField("SLC_AUTO_GEN").getString());
				targetRecord.getField("SLC_GEN").setString("F");
				targetRecord.getField("SLC_AUTO_CHK").setString(slcTypeRcd.getField("SLC_AUTO_CHK").getString());
				targetRecord.getField("DR_DIFF_JGD").setString(slcTypeRcd.getField("DR_DIFF_JGD").getString());				
				targetRecord.getField("IMPL_BY_INS").setString("F");										
				targetRecord.getField("MULTI_IMPL").setString(slcTypeRcd.getField("MULTI_IMPL").getString());
				targetRecord.getField("IS_SPOT").setString(slcTypeRcd.getField("IS_SPOT").getString());
				targetRecord.getField("PRC_SITE").setString(slcTypeRcd.getField("PRC_SITE").getString());
				targetRecord.getField("RQD_CTRL").setString(slcTypeRcd.getField("RQD_CTRL").getString());
				targetRecord.getField("SPL_ENABLED").setString(slcTypeRcd.getField("SPL_ENABLED").getString());
				targetRecord.getField("EXBL_RATE").setNumber(slcTypeRcd.getField("EXBL_RATE").getNumber());

				targetRecord.getField("IS_CMS").setString(slcTypeRcd.getField("IS_CMS").getString());
				targetRecord.getField("PS_STL_MTHD").setString(slcTypeRcd.getField("PS_STL_MTHD").getString());
				targetRecord.getField("MFZ_ENABLED").setString(slcTypeRcd.getField("MFZ_ENABLED").getString());
				targetRecord.getField("PS_MFZ_SITE").setString(slcTypeRcd.getField("PS_MFZ_SITE").getString());
				targetRecord.getField("GM_ENABLED").setString(slcTypeRcd.getField("GM_ENABLED").getString());
				targetRecord.getField("PLAN_CTRL").setString("F");
				
				// The source document recorded on the contract is always type "SLA" under the
				// delivering unit, whatever SRC_DOC_TYPE the input carried.
				targetRecord.getField("SRC_DOC_TYPE").setString("SLA");
				targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
					
				// The external document number is kept as TFR_NUM and also becomes the contract
				// number below when it is not blank.
				targetRecord.getField("TFR_NUM").setString(extDocNum);
				
				targetRecord.getField("ORD_TYPE").setString(""); 		//设置为空
				targetRecord.getField("DELIV_MTHD").setString("");    //设置为空			
				targetRecord.getField("BXI_ENABLED").setString(slcTypeRcd.getField("BXI_ENABLED").getString());   //取类型					

				targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber()); // 数量合计				
				targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO); // 箱数
				targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO); // 不含税总额
				targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO); // 总税额
				targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO); // 市场价
				
				targetRecord.getField("SLC_TYPE").setString(busiType);			//业务类型
				targetRecord.getField("SL_BRDG_MODE").setString("D");
				targetRecord.getField("PU_CTRL").setString("I");
				targetRecord.getField("AF_REQD").setString("F");
				targetRecord.getField("AF_BND").setString("F");
				targetRecord.getField("PU_FWDD").setString("F");
				
				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(remarks);								

				targetRecord.post();

				// --------------- Create detail DataSet

				if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
					// Line numbers start at 1 and go up by one per detail record, in input order.
					BigDecimal lineNum = new BigDecimal(0);
					BigDecimal defaultTaxRate = BigDecimal.ZERO;
															
					HashMap<String, BigDecimal> batchcomposeMap = new HashMap<String, BigDecimal>(); 			

					for (int i = 0; i < stbDtlDs.recordCount(); i++) {
						sourceRecord = stbDtlDs.getRecord(i);

						targetRecord = dtlDs.append();
															
						BigDecimal qty = sourceRecord.getField("QTY")
								.getNumber(); // 数量

						BigDecimal unitPrice = sourceRecord.getField("UNIT_PRICE")
								.getNumber(); 
						
						BigDecimal discRate = sourceRecord.getField("DISC_RATE")
								.getNumber();
							
						BigDecimal finalPrice = sourceRecord.getField("FNL_PRICE")
								.getNumber();												
												
						BigDecimal val = sourceRecord.getField("VAL").getNumber();						
													
						targetRecord.getField("PROD_ID").setNumber(
								sourceRecord.getField("PROD_ID").getNumber()); // 商品ID

						lineNum = lineNum.add(BigDecimal.ONE);
						targetRecord.getField("LINE_NUM").setNumber(lineNum); // 行号
						targetRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE); // 退货支付比
						targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);    //设置单价                       
						targetRecord.getField("DISC_RATE").setNumber(discRate); // 折扣率
						targetRecord.getField("FNL_PRICE").setNumber(finalPrice);    //成交单价                           
						// Tax is fixed at zero, so VAL is also the line total and TAX stays 0.
						targetRecord.getField("TAX_RATE").setNumber(defaultTaxRate);  
						targetRecord.getField("MK_UNIT_PRICE").setNumber(unitPrice);//市场价                  
						targetRecord.getField("QTY").setNumber(qty); // 数量
						// VAL is recomputed from the final price rather than copied from the
						// source VAL. Example: 3 × 12.345 = 37.035, which rounds HALF_UP to 37.04.
						// A null price or qty throws a NullPointerException and leads to rollback.
						targetRecord.getField("VAL").setNumber((finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP))); // 不含税金额 = 数量*成交单价                 
						targetRecord.getField("TAX").setNumber(BigDecimal.ZERO); // 税额
						targetRecord.getField("MKV").setNumber((unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP)));    //市场价
						
						//商品备注
						targetRecord.getField("REMARKS").setString("");													
						targetRecord.post();
						
					}										

				}
			}

			DeltaRecordSet[] delta = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
						

			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]); // 保存到Delta
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]); // 保存到Delta
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]); // 保存到Delta

			// ---------------

			VariantHolder<Object> newKey = new VariantHolder<Object>();

			String newDocNum = "";
			//如果单号不为空,使用传入单号 ，否则生成单号
			if (extSysDocNum!=null && extSysDocNum.trim().length()>0) {
				newDocNum = extSysDocNum;
			}
			else {
				SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);

				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
							
				boolean psDocumentUniquedNumbered = BoolStr
						.getBoolean(sysParameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")); //PS单据是否统一编号

				String docNum = psDocumentUniquedNumbered ? (String) generator.fetch(
						"PSC_NUM", Global.GLOBAL_ID, 1) : (String) generator.fetch(
						"SLC_NUM", delivUnitId, 1);

				newDocNum = "CP_"+docNum ;
			}

			Object[] docKey = { delivUnitId, newDocNum };

			// Reset so that check() below fills fresh sets instead of the structure sets used
			// above.
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };

			// Registered again just before add(), so the contract is created under the delivering
			// unit.
			WaiterFactory
			.getSession()
			.getContext()
			.registerTopic("OWNER_ID",
			delivUnitId);
			// add, confirm and check must run in this order. Each works on the key that add
			// returns, and check fills data with the task records read below.
			if (!salesContractHome.add(docKey, delta, newKey, null, errMsg)) // no
				// filter
				throw new Exception(errMsg.value);

			if (!salesContractHome.confirm(newKey.value, null, errMsg))
				throw new Exception(errMsg.value);

			if (!salesContractHome.check(newKey.value, data, errMsg))
				throw new Exception(errMsg.value);

			RecordSet taskDs = ((RecordSet[]) data.value)[0]; // 写入的文档TASK

			Object slcKey = newKey.value;
			BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
			String slcNum = (String) ((Object[]) slcKey)[1];

			// The peer purchase contract may not exist. In that case its number stays "" in the
			// remarks.
			Object pucKey = ((Object) salesContractHome.getPeerKey(slcKey));
			BigDecimal pucUnitId = pucKey != null ? (BigDecimal) ((Object[]) pucKey)[0] : null;
			String pucNum = pucKey != null ? (String) ((Object[]) pucKey)[1] : "";

			Object gdnKey = new Object();					//取货单 产生的文档key
			BigDecimal gdnUnitId = null;
			String gdnNum = "";
			Object grnKey = new Object();					//还货单 产生的文档Key
			BigDecimal grnUnitId = null;
			String grnNum = "";
			
			BigDecimal ttlQty = null;
			BigDecimal ttlVal = null;

			String relDocType = null;
			BigDecimal relDocUnitId = null;
			String relDocNum = null;
			String relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";
			String remarks = "";
			
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            
			remarks = "SLC_" + slcNum + "   " + "PUC_" + pucNum;			
	                        
            // Appends the SLC and PUC numbers to the remarks of the PSC row linked to this
            // contract. The $+$ token is handed to NamedStatement as part of the SQL text.
            st.prepare("UPDATE PSC SET REMARKS = REMARKS $+$ :REMARKS  WHERE PSC_NUM = (SELECT PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM) ");
            st.setBigDecimal("UNIT_ID", slcUnitId);
            st.setString("SLC_NUM", slcNum);
            st.setString("REMARKS", remarks);
            
            st.executeUpdate();
            st.close();
            
			// A contract that is not auto-executed reports itself as the related document. An
			// auto-executed one reports its goods delivery note instead.
			if (!autoExec) 
			{
				//如果不是自动执行的单据，
				Record record = taskDs.getRecord(0);
				
				rcvUnitId = record.getField("VENDEE_ID").getNumber();
				rcvWarehId = record.getField("VDE_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "SLC"; 
				relDocUnitId = slcUnitId;
				relDocNum = slcNum;	
				relSrcDocType = null; 
				relSrcDocUnitId = null;
				relSrcDocNum = null;		
				remarks = record.getField("REMARKS").getString();				
			}
			else {

				gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
				
				// A missing key, or one with a null part, means no delivery note exists yet, so
				// one is created through excuteGdnTask with the session owner set to the
				// delivering unit.
				if (gdnKey == null
						|| ((Object[]) gdnKey)[0] == null
						|| ((Object[]) gdnKey)[1] == null) {
					//单据不存在或者单据还没生成 
					WaiterFactory
					.getSession()
					.getContext()
					.registerTopic("OWNER_ID",
							delivUnitId);

					if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId, option, backfill, errMsg)) {
						throw new Exception(errMsg.value);
					}
			        // Assumes excuteGdnTask left a map in backfill holding "REL_DOC_NUM". The new
			        // key pairs the contract's unit with that number.
			        HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
			    	gdnNum = (String) map.get("REL_DOC_NUM");
					gdnKey = new Object[] { slcUnitId, gdnNum };								
					
				}
				
				GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory
			    .getWaiter(GoodsDeliveryNoteHome.class);				
	            
				gdnUnitId = (BigDecimal)(((Object[])gdnKey)[0]);
				gdnNum = (String) (((Object[])gdnKey)[1]);
				
				//取回提货单
				data.value = new TransientRecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet()};

				if (!goodsDeliveryNoteHome.get(gdnKey, data , errMsg))
					throw new Exception(errMsg.value);

				RecordSet gdnDs = ((RecordSet[]) data.value)[0];
				
				Record record = gdnDs.getRecord(0);
				
				rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "GDN"; 
				relDocUnitId = gdnUnitId;
				relDocNum = gdnNum;
				relSrcDocType=record.getField("SRC_DOC_TYPE").getString();
				relSrcDocUnitId = slcUnitId;
				relSrcDocNum = slcNum;
				remarks = record.getField("REMARKS").getString();
				
			}
			
			HashMap<String, Object> regOptions = new HashMap<String,Object>(); 

			regOptions.put("DELIV_UNIT_ID", delivUnitId);
			regOptions.put("DELIV_WAREH_ID", delivWarehId);
			regOptions.put("RCV_UNIT_ID", rcvUnitId);
			regOptions.put("RCV_WAREH_ID", rcvWarehId);
			regOptions.put("TTL_QTY", ttlQty);
			regOptions.put("TTL_VAL", ttlVal);
			regOptions.put("REL_DOC_TYPE", relDocType);
			regOptions.put("REL_DOC_UNIT_ID", relDocUnitId );
			regOptions.put("REL_DOC_NUM", relDocNum);
			regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType); 
			regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
			regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
			// This REMARKS entry replaces the remarks read into the local variable above, which
			// are not put in the map.
			regOptions.put("REMARKS", "CP发起的销售生成：【"+ relDocType +"_" + relDocNum +"】 ");
			
			// Overwrites any map that excuteGdnTask left in backfill.
			backfill.value = regOptions;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		} finally {
			if (!hasPasskey)
				sysUserPa.revokePasskey();

			// Restores the OWNER_ID captured on entry, since the body re-registers it as the
			// delivering unit more than once.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}

		return true;
	}

}
