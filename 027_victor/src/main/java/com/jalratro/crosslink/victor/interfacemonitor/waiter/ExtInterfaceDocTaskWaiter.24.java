package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IrcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

// Builds an internal return contract from an external document, confirms and checks it,
// and, when auto execution is requested, drives the goods delivery note and returns the
// registration options.
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";

	@SuppressWarnings({ "deprecation", "unchecked" })
	private boolean generateIrc(
			HashMap<String, Object> option,
			VariantHolder<Object> backfill,
			VariantHolder<String> errMsg
	) throws Exception {

			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Session OWNER_ID is switched to the delivering unit below; this original value is
			// restored in finally, on both success and failure.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// The passkey is granted for the whole method, so remember whether the caller already
			// held it; finally revokes it only when this call was the one that granted it.
			boolean hasPasskey = sysUserPa.hasPasskey();
			try {
				sysUserPa.grantPasskey();
				WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
				RecordSet stbDs = (RecordSet) option.get("MASTER");
				RecordSet stbDtlDs = (RecordSet) option.get("DTL");

				InternalReturnContractHome internalReturnContractHome = (InternalReturnContractHome) WaiterFactory.getWaiter(InternalReturnContractHome.class);
				RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
				VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();

				VariantHolder<Object> data = new VariantHolder<Object>();
				data.value = new TransientRecordSet[]{
						new TransientRecordSet(),//主单
						new TransientRecordSet(),//明细单
						new TransientRecordSet(),//不良品单
				};
				if (!internalReturnContractHome.getStructure(data, errMsg)) {
					throw new Exception(errMsg.value);
				}

				RecordSet ds = ((RecordSet[]) data.value)[0];
				RecordSet dtlDs = ((RecordSet[]) data.value)[1];
				RecordSet bxiDs = ((RecordSet[]) data.value)[2];

				Record targetRecord = null;
				Record sourceRecord = null;

				BigDecimal delivWarehId = null;
				BigDecimal rcvWarehId = null;
				BigDecimal delivUnitId = null;
				BigDecimal rcvUnitId = null;
				boolean autoExec = false;
				String extSysDocNum = "";
				//生成主单
				if (stbDs != null && stbDs.recordCount() == 1) {
					sourceRecord = stbDs.getRecord(0);
					targetRecord = ds.append();

					delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
					rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();

					// A positive warehouse id takes precedence, and the unit is the owner of that
					// warehouse; a null, zero or negative id falls back to the unit id given on
					// the source row.
					if(rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0){
						rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
					}else{
						rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
					}

					if(delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0){
						delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
					}else{
						delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
					}

					// Set before the contract is built and saved so that later calls run under the
					// delivering unit.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);

					autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
					String busiType = sourceRecord.getField("BUSI_TYPE").getString();
					String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("IRC");
					// A blank or all-space BUSI_TYPE falls back to the default type for IRC
					// documents.
					busiType = busiType != null && busiType.trim().length() != 0 ? busiType : deftBusiType;
					sourceRecord.getField("EXT_SYS_ID").getString();
					String extDocNum = sourceRecord.getField("GDN_NUM").getString();
					extSysDocNum = extDocNum;

					VariantHolder<Object> ircList = new VariantHolder<Object>();
					ircList.value = new TransientRecordSet();
					IrcTypeHome ircTypeHome = (IrcTypeHome) WaiterFactory.getWaiter(IrcTypeHome.class);

					if (!ircTypeHome.get(busiType, ircList, errMsg)) {
						throw new Exception(errMsg.value);
					}
					RecordSet ircTypeDs = (RecordSet) ircList.value;
					// Takes the first row of the contract type lookup without a count check; an
					// empty result fails here and is rolled back by the catch block.
					Record ircTypeRec = ircTypeDs.getRecord(0);

					targetRecord.getField("IRC_TYPE").setString(busiType);
					targetRecord.getField("IBC_REQD").setString("F");
					targetRecord.getField("IBC_NUM").setString(null);

					//当前物理单位-开票方
					targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
					targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
					//发货开票方
					targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(delivUnitId);
					targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
					//收货开票方
					targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(rcvUnitId);
					targetRecord.getField("DR_DIFF_JGD").setString(ircTypeRec.getField("DR_DIFF_JGD").getString());
					targetRecord.getField("MULTI_IMPL").setString(ircTypeRec.getField("MULTI_IMPL").getString());
					targetRecord.getField("SPL_ENABLED").setString(ircTypeRec.getField("SPL_ENABLED").getString());

					targetRecord.getField("SRC_DOC_TYPE").setString("");
					targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
					targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);


					targetRecord.getField("RTN_TYPE").setString("");

					targetRecord.getField("PROD_CAT_ID").setString("");
					targetRecord.getField("EXPD_DATE").setDate(null);

					targetRecord.getField("DELIV_MTHD").setString("");
					targetRecord.getField("BXI_ENABLED").setString(ircTypeRec.getField("BXI_ENABLED").getString());
					targetRecord.getField("EXBL_RATE").setNumber(ircTypeRec.getField("EXBL_RATE").getNumber());

					targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
					targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);

					String remarks = sourceRecord.getField("REMARKS").getString();

					targetRecord.getField("REMARKS").setString(remarks);
					targetRecord.getField("IRC_ATTR_1").setString("");
					targetRecord.getField("IRC_ATTR_2").setString("");
					targetRecord.post();
				}

				//生成明细
				if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
					BigDecimal lineNum = new BigDecimal(0);
					HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();
					for (int i = 0; i < stbDtlDs.recordCount(); i++) {
						sourceRecord = stbDtlDs.getRecord(i);
						targetRecord = dtlDs.append();
						// Line numbers start at 1 and follow the order of the source detail rows.
						lineNum = lineNum.add(BigDecimal.ONE);
						BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
						PriceValue priceValue = priceMap.get(prodClsId);
						// Prices are cached per product class, so each class is looked up once,
						// however many lines share it.
						if(priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
							if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg)) {
								throw new Exception((String) errMsg.value);
							}
							// The same price holder is reused on every lookup, so each map entry
							// keeps whatever object was current at the time it was stored.
							priceMap.put(prodClsId, price.value);
							priceValue = price.value;
						}

						BigDecimal qty = sourceRecord.getField("QTY").getNumber();
						// 商品Id
						targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
						// 行号
						targetRecord.getField("LINE_NUM").setNumber(lineNum);
						// 单价
						targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
						// 折扣比例
						targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
						// 折后单价
						targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
						// 税率
						targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
						// 市场单价
						targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
						// 数量
						targetRecord.getField("QTY").setNumber(qty);
						// 金额
						targetRecord.getField("VAL").setNumber(priceValue.finalPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
						// 税额
						targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
						// 市场价金额
						targetRecord.getField("MKV").setNumber(priceValue.unitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
						// 备注
						targetRecord.getField("REMARKS").setString("");
						targetRecord.post();
					}
				}

				DeltaRecordSet[] delta = new DeltaRecordSet[]{
						new DeltaRecordSet(),
						new DeltaRecordSet(),
						new DeltaRecordSet()
				};

				RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

				VariantHolder<Object> newKey = new VariantHolder<Object>();

				String newDocNum = "";
				// The external document number is reused as the contract number when present;
				// otherwise a generated IRC_NUM for the delivering unit is used with the prefix
				// "CP_".
				if(extSysDocNum != null && extSysDocNum.trim().length() > 0){
					newDocNum = extSysDocNum;
				}else {
					SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
					String docNum = (String)generator.fetch("IRC_NUM", delivUnitId ,1);
					newDocNum = "CP_"+docNum;
				}
				Object[] docKey = new Object[]{delivUnitId, newDocNum};

				// Fresh holders, because check returns its result through data and the structure
				// sets from before must not be reused.
				data.value = new TransientRecordSet[]{
						new TransientRecordSet(),//主单
						new TransientRecordSet(),//明细单
						new TransientRecordSet(),//不良品单
				};
				// Add, confirm and check run in this order, and each one needs the key returned by
				// add; the first failure ends the method through the catch block.
				if(!internalReturnContractHome.add(docKey, delta, newKey, null, errMsg)){
					throw new Exception(errMsg.value);
				}

				if(!internalReturnContractHome.confirm(newKey.value, null, errMsg)){
					throw new Exception(errMsg.value);
				}

				if(!internalReturnContractHome.check(newKey.value, data, errMsg)){
					throw new Exception(errMsg.value);
				}

				// Only the first record set returned by check is read, and only when auto
				// execution is off.
				RecordSet taskDs = ((RecordSet[]) data.value)[0];

				Object ircKey = newKey.value;
				BigDecimal ircUnitId = (BigDecimal)((Object[]) ircKey)[0];
				String ircNum = (String)((Object[]) ircKey)[1];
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
				if (!autoExec) {
					Record record = taskDs.getRecord(0);

					rcvUnitId = ircUnitId;
					rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
					ttlQty = record.getField("TTL_QTY").getNumber();
					ttlVal = record.getField("TTL_VAL").getNumber();
					relDocType = "IRC";
					relDocUnitId = ircUnitId;
					relDocNum = ircNum;
					relSrcDocType = null;
					relSrcDocUnitId = null;
					relSrcDocNum = null;
					remarks = record.getField("REMARKS").getString();
				} else {

					//查找gdn，没有则生成
					gdnKey = DataHelper.getGdnDocBySrcDoc("IRC", ircKey);
					// A delivery note is created only when none exists for this contract or its
					// key is incomplete; OWNER_ID is set again because earlier calls may have
					// changed it.
					if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
						if (!excuteGdnTask("IRC", ircUnitId, ircNum, delivWarehId, option, backfill, errMsg)) {
							throw new Exception(errMsg.value);
						}
						// excuteGdnTask passes back its result through backfill, and the new note
						// number is read from REL_DOC_NUM there. The key is built with the
						// contract's unit.
						HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
						gdnNum = (String) map.get("REL_DOC_NUM");
						gdnKey = new Object[]{ircUnitId, gdnNum};
					}

					//读取gdn
					GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

					gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
					gdnNum = (String) ((Object[]) gdnKey)[1];
					// Seven empty holders for the parts returned by the delivery note get; only
					// the first, the master, is read.
					data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
					if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
						throw new Exception(errMsg.value);
					}
					RecordSet gdnDs = ((RecordSet[]) data.value)[0];
					Record record = gdnDs.getRecord(0);

					// With auto execution on, the receiving side and the totals come from the
					// delivery note rather than from the contract.
					rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
					rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();

					ttlQty = record.getField("TTL_QTY").getNumber();
					ttlVal = record.getField("TTL_VAL").getNumber();

					relDocType = "GDN";
					relDocUnitId = gdnUnitId;
					relDocNum = gdnNum;
					relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
					relSrcDocUnitId = ircUnitId;
					relSrcDocNum = ircNum;
					remarks = record.getField("REMARKS").getString();
				}

				HashMap<String, Object> regOptions = new HashMap<String,Object>();

				//发货单位
				regOptions.put("DELIV_UNIT_ID", delivUnitId);
				regOptions.put("DELIV_WAREH_ID", delivWarehId);

				//收货单位
				regOptions.put("RCV_UNIT_ID", rcvUnitId);
				regOptions.put("RCV_WAREH_ID", rcvWarehId);

				regOptions.put("TTL_QTY", ttlQty);
				regOptions.put("TTL_VAL", ttlVal);

				regOptions.put("REL_DOC_TYPE", relDocType);
				regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
				regOptions.put("REL_DOC_NUM", relDocNum);
				regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
				regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
				regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);

				// This fixed text replaces the remarks collected above, so that remarks value
				// never reaches regOptions.
				regOptions.put("REMARKS", "SW发起的内退生成：【"+relDocType+"_"+relDocNum+"】 " );
				// backfill is overwritten with the registration options, replacing whatever
				// excuteGdnTask left there.
				backfill.value = regOptions;

			} catch (Exception e) {
				// Any failure is turned into errMsg, and the transaction is marked for rollback so
				// partly saved documents are undone; callers only see false.
				ExceptionFormat.format(e, errMsg);
				TxUnit.setRollback();
				return false;
			} finally {
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			}
			return true;
	}
}
