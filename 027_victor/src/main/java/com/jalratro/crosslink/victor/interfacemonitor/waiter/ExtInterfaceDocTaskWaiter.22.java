package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.purchase.config.homeintf.PrcTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome
{

	private String USER_CODE = "INTF_USER";

	/**
	 * Builds a purchase return contract from the given source data, confirms and checks it,
	 * then either registers the contract or generates and registers a goods delivery note,
	 * returning the registration options through backfill.
	 */
	private boolean generatePrc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> inOutMsg) throws Exception
	{
		SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory
				.getWaiter(SysUserPaHome.class);
		BigDecimal  unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		boolean	hasPasskey =
				sysUserPa.hasPasskey();

		try
		{
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			RecordSet stbDs = (RecordSet)option.get("MASTER");
			RecordSet stbDtlDs = (RecordSet)option.get("DTL");
			RecordSet stbBoxDs = (RecordSet)option.get("BOX");
			RecordSet stbBoxDtlDs = (RecordSet)option.get("BOX_DTL");

			// Boxes count as required only when both the box set and the box detail set are
			// present and non-empty.
			boolean boxReqd = !(stbBoxDs == null || stbBoxDs.recordCount() <= 0 || stbBoxDtlDs == null || stbBoxDtlDs.recordCount() <= 0);


			PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome)WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class);
			SysUnitHome sysUnitHome = (SysUnitHome)WaiterFactory.getWaiter(SysUnitHome.class);

			SysParameterHome sysParameter = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
			ProductHome productHome = (ProductHome)WaiterFactory.getWaiter(ProductHome.class);
			RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);
			VariantHolder<PriceValue> price = new VariantHolder<>();
			VariantHolder<Object> data = new VariantHolder<>();
			data.value =
					new TransientRecordSet[] { new TransientRecordSet(),//MASTER
							new TransientRecordSet(),//DTL
							new TransientRecordSet(),//BXI
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
			//取结构
			if ( !purchaseReturnContractHome.getStructure(data, inOutMsg) )
				throw new Exception((String)inOutMsg.value);
			RecordSet ds = ((RecordSet[])data.value)[0];
			RecordSet dtlDs = ((RecordSet[])data.value)[1];
			RecordSet bxiDs = ((RecordSet[])data.value)[2];

			Record targetRecord = null;
			Record sourceRecord = null;
			BigDecimal rcvUnitId = null; //收货单位
			BigDecimal rcvWarehId = null; //收货仓库
			BigDecimal delivUnitId = null; //发货单位
			BigDecimal delivWarehId = null; //发货仓库
			boolean autoExec = false;   //退货单是否生成交货单
			VariantHolder<Object> newKey;
			String extSysDocNum = "";	//外部系统单据号码

			//1.主信息
			if (stbDs != null && stbDs.recordCount() == 1) {
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();
				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber(); //收货仓库
				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber(); //发货仓库
				//收货单位
				if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0)
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				else
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber(); //收货单位
				//发货单位
				if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0)
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				else
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber(); //发货单位

				String extSysID = sourceRecord.getField("EXT_SYS_ID").getString();
				String extDocNum =  sourceRecord.getField("GDN_NUM").getString();
				//外部系统单据号码
				extSysDocNum = extDocNum;

				// OWNER_ID is switched to the delivering unit before the return type and prices
				// are read and the contract is added, so those calls run in that unit's context.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
				autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());//退货单是否生成交货单
				String busiType = sourceRecord.getField("BUSI_TYPE").getString();
				String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("PRC");
				// A blank or missing business type falls back to the default type for return
				// contracts.
				busiType = (busiType == null || busiType.trim().length() == 0) ? deftBusiType : busiType;

				//提取采购退货类型。
				VariantHolder<Object> prcList = new VariantHolder<>();
				prcList.value = new TransientRecordSet();
				PrcTypeHome prcTypeHome = (PrcTypeHome)WaiterFactory.getWaiter(PrcTypeHome.class);
				if (!prcTypeHome.get(busiType, prcList, inOutMsg)) {
					throw new Exception((String)inOutMsg.value);
				}
				RecordSet prcTypeRcdSet = (RecordSet)prcList.value;
				// The first record returned for the business type supplies the generation, check
				// and site flags copied into the header.
				Record prcTypeRcd = prcTypeRcdSet.getRecord(0);
				String rtcType = prcTypeRcd.getField("RTC_TYPE").getString();
				targetRecord.getField("RTC_TYPE").setString(rtcType);
				targetRecord.getField("PSC_REQD").setString("F");	//默认F
				// The delivering side fills the vendee fields and the receiving side fills the
				// vender fields.
				targetRecord.getField("VENDEE_ID").setNumber(delivUnitId);
				targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("VDE_WAREH_ID").setNumber(delivWarehId);
				targetRecord.getField("VDE_INVD").setString("F");
				targetRecord.getField("VENDER_ID").setNumber(rcvUnitId);
				targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(rcvUnitId);
				targetRecord.getField("VDR_WAREH_ID").setNumber(rcvWarehId);
				targetRecord.getField("VDR_INVD").setString("F");
				targetRecord.getField("PRC_AUTO_GEN").setString(prcTypeRcd.getField("PRC_AUTO_GEN").getString());
				targetRecord.getField("PRC_GEN").setString("F");
				targetRecord.getField("PRC_AUTO_CHK").setString(prcTypeRcd.getField("PRC_AUTO_CHK").getString());
				targetRecord.getField("IS_PR_ITMD").setString(prcTypeRcd.getField("IS_PR_ITMD").getString());
				targetRecord.getField("SRC_AUTO_GEN").setString(prcTypeRcd.getField("SRC_AUTO_GEN").getString());
				targetRecord.getField("SRC_GEN").setString("F");
				targetRecord.getField("SRC_AUTO_CHK").setString(prcTypeRcd.getField("SRC_AUTO_CHK").getString());
				targetRecord.getField("IS_SR_ITMD").setString("F");//默认F
				targetRecord.getField("DR_DIFF_JGD").setString(prcTypeRcd.getField("DR_DIFF_JGD").getString());
				targetRecord.getField("MULTI_IMPL").setString(prcTypeRcd.getField("MULTI_IMPL").getString());
				targetRecord.getField("PRC_SITE").setString(prcTypeRcd.getField("PRC_SITE").getString());
				targetRecord.getField("SPL_ENABLED").setString(prcTypeRcd.getField("SPL_ENABLED").getString());
				targetRecord.getField("EXBL_RATE").setNumber(prcTypeRcd.getField("EXBL_RATE").getNumber());
				targetRecord.getField("IS_CMS").setString(prcTypeRcd.getField("IS_CMS").getString());
				targetRecord.getField("SRC_DOC_TYPE").setString("");
				targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
				targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
				targetRecord.getField("RTN_TYPE").setString("");	//退货方式 默认为空
				targetRecord.getField("BXI_ENABLED").setString(prcTypeRcd.getField("BXI_ENABLED").getString());
				targetRecord.getField("RTNA_INVD").setString("F");
				targetRecord.getField("ACC_ENABLED").setString("F");
				targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
				// Only the total quantity is taken from the source; box count, value, tax and
				// market value start at zero.
				targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
				targetRecord.getField("PRC_TYPE").setString(busiType);
				targetRecord.getField("PR_BRDG_MODE").setString("D");
				targetRecord.getField("AC_REQD").setString("F");
				targetRecord.getField("AC_BND").setString("F");
				targetRecord.getField("SR_FWDD").setString("F");//默认否
				//备注
				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(remarks);
				targetRecord.post();
			}

			//2.明细
			if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
				// Line numbers start at 1 and increase by one for each detail record, in source
				// order.
				BigDecimal lineNum = new BigDecimal(0);
				HashMap<BigDecimal,PriceValue> priceMap = new HashMap<>();
				for(int i = 0; i < stbDtlDs.recordCount(); i++) {
					sourceRecord = stbDtlDs.getRecord(i);
					targetRecord = dtlDs.append();
					//提取产品的零售价格信息，按产品类缓存。
					BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
					PriceValue priceValue = priceMap.get(prodClsId);
					// A price is fetched when the class is not cached yet, or when the cached
					// entry's class differs from the requested one.
					if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
						if ( !retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, inOutMsg) )
							throw new Exception((String)inOutMsg.value);
						priceMap.put(prodClsId, (PriceValue)price.value);
						priceValue = (PriceValue)price.value;
					}
					BigDecimal qty = sourceRecord.getField("QTY").getNumber();

					targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
					lineNum = lineNum.add(BigDecimal.ONE);
					targetRecord.getField("LINE_NUM").setNumber(lineNum);
					targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					// Lines carry no discount and no tax: the discount rate is 1 and the tax rate
					// and tax are 0.
					targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
					targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
					targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
					targetRecord.getField("QTY").setNumber(qty);
					// Values are rounded half-up to 2 places, e.g. a final price of 19.99 for 3
					// units gives 59.97; a null quantity fails here.
					targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2,
							RoundingMode.HALF_UP));
					targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
					targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2,
							RoundingMode.HALF_UP));
					targetRecord.getField("REMARKS").setString("");//明细备注
					targetRecord.post();
				}
			}

			//生成采购退货定单
			DeltaRecordSet[] delta =
					{ new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet() };
			// Only the header, detail and box-item sets are turned into deltas; the other delta
			// slots stay empty.
			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

			newKey = new VariantHolder<>();
			String newDocNum = "";
			//判断是否存在外部单据号码(如果有，则用此号码，如果没有，按照单号编号来生成)
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else {
				SysRefNumberHome generator = (SysRefNumberHome)WaiterFactory.getWaiter(SysRefNumberHome.class);
				String docNum = (String)generator.fetch("PRC_NUM", rcvUnitId, 1);
				newDocNum = "CP_" + docNum;
			}


			// The document key is the receiving unit plus the number. An external document number
			// is used as given; otherwise a fresh one is fetched for the receiving unit and
			// prefixed, e.g. a fetched "000123" becomes "CP_000123".
			Object docKey[] = { rcvUnitId, newDocNum };
			data.value =
					new TransientRecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
			// The holder is reset to fresh record sets just before the add so that check fills
			// clean sets; index 0 is then read as the contract header.
			if ( !purchaseReturnContractHome.add(docKey, delta, newKey, null, inOutMsg) )
				throw new Exception((String)inOutMsg.value);
			//确认
			if ( !purchaseReturnContractHome.confirm(newKey.value, null, inOutMsg) )
				throw new Exception((String)inOutMsg.value);
			if ( !purchaseReturnContractHome.check(newKey.value, data, inOutMsg) )
				throw new Exception((String)inOutMsg.value);
			RecordSet taskDs = ((RecordSet[])data.value)[0];

			//关系单据：采购退货单
			Object prcKey = newKey.value;
			// The new key is an array of the unit ID followed by the document number; the peer key
			// below has the same layout.
			BigDecimal prcUnitId = (BigDecimal)((Object[])prcKey)[0];	//单位ID
			String prcNum = (String)((Object[])prcKey)[1];			//单据号码

			//对应单据
			Object srcKey = purchaseReturnContractHome.getPeerKey(newKey.value);
			BigDecimal srcUnitId = (BigDecimal)((Object[])srcKey)[0];
			String srcNum = (String)((Object[])srcKey)[1];



			//关系单据：交货单，如果autoExec为true
			Object gdnKey = new Object();
			BigDecimal gdnUnitId = null;
			String gdnNum = "";

			Object grnKey = new Object();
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
			remarks = new StringBuilder("|SRC:").append(srcNum).append("|PRC:").append(prcNum).toString();
			//在对应退货合同的备注后追加单据号码
			st.prepare("UPDATE RTC SET REMARKS = REMARKS $+$ :REMARKS  WHERE RTC_NUM = (SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM) ");
			st.setBigDecimal("UNIT_ID", srcUnitId);
			st.setString("SRC_NUM", srcNum);
			st.setString("REMARKS", remarks);
			st.executeUpdate();
			st.close();
			// Without auto-execution the return contract itself is registered, with its totals and
			// receiving side read from the checked record; with auto-execution the delivery note
			// is registered instead, and the contract becomes its source.
			if (!autoExec) { //不自动执行，登记退货单
				//获取退货单
				Record record = taskDs.getRecord(0);
				rcvUnitId = record.getField("VENDER_ID").getNumber();//收货单位
				rcvWarehId = record.getField("VDR_WAREH_ID").getNumber();//收货仓库
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();

				relDocType = "PRC";
				relDocUnitId = prcUnitId;
				relDocNum = prcNum;
				relSrcDocType = null;
				relSrcDocUnitId = null;
				relSrcDocNum = null;
				remarks = record.getField("REMARKS").getString();
			} else { //自动执行，登记退货单对应的交货单

				//退货单对应交货单
				gdnKey = DataHelper.getGdnDocBySrcDoc("PRC", prcKey);
				//如果不存在交货单
				if ((gdnKey == null)||((Object[])gdnKey)[0] == null || ((Object[])gdnKey)[1] == null ) {
					// OWNER_ID is registered as the delivering unit again right before the
					// delivery note is generated, so that step runs in the same unit context as
					// the contract.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
					//采购退货生成交货单
					if ( !excuteGdnTask("PRC", prcUnitId, prcNum, delivWarehId, option, backfill, inOutMsg) )
						throw new Exception((String)inOutMsg.value);
					HashMap<String, Object> map = (HashMap)backfill.value;
					//获取交货单号码
					gdnNum = (String)map.get("REL_DOC_NUM");
					// The generated note is keyed by the contract's unit plus the number returned
					// in backfill; backfill is then overwritten with the registration options at
					// the end.
					gdnKey = new Object[] { prcUnitId, gdnNum };
				}
				//重新获取交货单
				GoodsDeliveryNoteHome goodsDeliveryNoteHome =
						(GoodsDeliveryNoteHome)WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
				gdnUnitId = (BigDecimal)((Object[])gdnKey)[0];
				gdnNum = (String)((Object[])gdnKey)[1];
				data.value =
						new TransientRecordSet[] { new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet(),
								new TransientRecordSet() };
				// The delivery note is re-read even when it was just generated, so the totals and
				// receiving side reported below come from the stored note.
				if ( !goodsDeliveryNoteHome.get(gdnKey, data, inOutMsg) )
					throw new Exception((String)inOutMsg.value);
				RecordSet gdnDs = ((RecordSet[])data.value)[0];//交货主表
				//获取交货单
				Record record = gdnDs.getRecord(0);
				rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();//收货单位
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();//收货仓库
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();

				relDocType = "GDN";
				relDocUnitId = gdnUnitId;
				relDocNum = gdnNum;
				relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
				relSrcDocUnitId = prcUnitId;
				relSrcDocNum = prcNum;
				remarks = record.getField("REMARKS").getString();
			}
			//新单据处理
			HashMap<String, Object> regOptions = new HashMap<>();
			regOptions.put("DELIV_UNIT_ID",delivUnitId);//发货单位
			regOptions.put("DELIV_WAREH_ID",delivWarehId);//发货仓库
			regOptions.put("RCV_UNIT_ID",rcvUnitId);//收货单位
			regOptions.put("RCV_WAREH_ID",rcvWarehId);//收货仓库
			regOptions.put("TTL_QTY",ttlQty);	//总数
			regOptions.put("TTL_VAL",ttlVal);//总额
			regOptions.put("REL_DOC_TYPE",relDocType);//产生单据类型
			regOptions.put("REL_DOC_UNIT_ID",relDocUnitId);//产生单据单位
			regOptions.put("REL_DOC_NUM",relDocNum);//产生单据号码
			regOptions.put("REL_SRC_DOC_TYPE",relSrcDocType);
			regOptions.put("REL_SRC_DOC_UNIT_ID",relSrcDocUnitId);//退货单单位 prcUnitId
			regOptions.put("REL_SRC_DOC_NUM",relSrcDocNum);//退货单号码 prcNum
			//登记备注
			regOptions.put("REMARKS","SW发起的退购生成：【" + relDocType + "_" + relDocNum + "】 " );
			backfill.value = regOptions;
		}
		catch (Exception e){
			ExceptionFormat.format(e, inOutMsg);
			// Any failure marks the whole transaction for rollback, so the contract, its
			// confirmation and the remarks update are undone together, and the error text is
			// returned through inOutMsg with a false result.
			TxUnit.setRollback();
			return false;
		}
		finally{
			// The passkey is revoked only when this call granted it; a caller that already held
			// one keeps it.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// Restores the owner topic captured on entry, because the body re-registers OWNER_ID
			// as the delivering unit; without this the session would keep acting for that unit
			// after the call, on success or failure.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

}
