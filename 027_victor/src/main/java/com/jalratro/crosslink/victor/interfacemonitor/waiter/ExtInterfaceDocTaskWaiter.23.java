package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IbcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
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
import java.math.RoundingMode;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
	private String USER_CODE = "INTF_USER";

	/**
	 * 从外部数据接口生成IBC并自动运行
	 * 
	 * @param option
	 *            key=MASTER, Value=RecordSet，外部接口单据头，必须只有一行
	 *            key=DTL, Value=RecordSet, 外部接口单据体
	 * @param backfill
	 *            HashMap<String, Object>:DELIV_UNIT_ID:供货单位,DELIV_WAREH_ID:供货仓库,
	 *            RCV_UNIT_ID:收货单位,RCV_WAREH_ID:收货仓库,TTL_QTY:总数量,
	 *            TTL_VAL:总金额,REL_DOC_TYPE:相关单据类型,REL_DOC_UNIT_ID:相关单据所属单位
	 *            REL_DOC_NUM:相关单据编号,REL_SRC_DOC_TYPE:关联相关单据的其它来源单据,
	 *            REL_SRC_DOC_UNIT_ID:关联相关单据的其它来源单据的单位,
	 *            REL_SRC_DOC_NUM:关联相关单据的其它来源单据的编号,REMARKS:备注
	 * @param errMsg
	 *            出错时的错误信息
	 * @return 成功返回true，失败返回false
	 */

	private boolean generateIbc(HashMap<String, Object> option, VariantHolder<Object> backfill,
			VariantHolder<String> errMsg) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		// Captured before any change so the finally block can put the session owner back.
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			// 获取参数
			RecordSet stbDs = (RecordSet) option.get("MASTER");
			RecordSet stbDtlDs = (RecordSet) option.get("DTL");

			InternalContractHome internalContractHome = (InternalContractHome) WaiterFactory.getWaiter(InternalContractHome.class);
			RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
			// 获取价格
			VariantHolder<PriceValue> price = new VariantHolder<PriceValue>();

			// 创建一个空的内部订单
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			if (!internalContractHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet bxiDs = ((RecordSet[]) data.value)[2];

			Record targetRecord = null;
			Record sourceRecord = null;

			// 提取供货方的主信息
			BigDecimal delivWarehId = null;
			BigDecimal rcvWarehId = null;
			BigDecimal delivUnitId = null;
			BigDecimal rcvUnitId = null;
			boolean autoExec = false;
			String extSysDocNum = "";

			// The header is filled only when exactly one master row is given; with none or
			// several, ds stays empty and the delivering unit stays null.
			if (stbDs != null && stbDs.recordCount() == 1) {
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();

				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();

				// A positive warehouse id wins: the unit is taken from the warehouse owner and the
				// record's unit field is ignored. Null or zero falls back to the unit field.
				if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				} else {
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
				}

				if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				} else {
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
				}

				// Later home calls run under the delivering unit as owner; this must follow the
				// unit lookup above and precede price, number and save calls.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);

				autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
				String busiType = sourceRecord.getField("BUSI_TYPE").getString();
				String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("IBC");
				// A blank business type falls back to the default type for IBC documents.
				busiType = (busiType != null && busiType.trim().length() != 0) ? busiType : deftBusiType;
				sourceRecord.getField("EXT_SYS_ID").getString();
				String extDocNum = sourceRecord.getField("GDN_NUM").getString();
				extSysDocNum = extDocNum;

				VariantHolder<Object> ibcList = new VariantHolder<Object>();
				ibcList.value = new TransientRecordSet();
				IbcTypeHome ibcTypeHome = (IbcTypeHome) WaiterFactory.getWaiter(IbcTypeHome.class);
				if (!ibcTypeHome.get(busiType, ibcList, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet ibcTypeRcdSet = (RecordSet) ibcList.value;
				// The first row of the type lookup supplies the contract flags copied below; an
				// empty result fails here.
				Record ibcTypeRcd = ibcTypeRcdSet.getRecord(0);

				targetRecord.getField("IBC_TYPE").setString(busiType);
				targetRecord.getField("FSCL_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
				targetRecord.getField("DELIV_FSCL_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
				targetRecord.getField("RCV_FSCL_UNIT_ID").setNumber(rcvUnitId);
				targetRecord.getField("DR_DIFF_JGD").setString(ibcTypeRcd.getField("DR_DIFF_JGD").getString());
				targetRecord.getField("IMPL_BY_INS").setString(ibcTypeRcd.getField("IMPL_BY_INS").getString());
				targetRecord.getField("MULTI_IMPL").setString(ibcTypeRcd.getField("MULTI_IMPL").getString());
				targetRecord.getField("IS_SPOT").setString(ibcTypeRcd.getField("IS_SPOT").getString());
				targetRecord.getField("RQD_CTRL").setString(ibcTypeRcd.getField("RQD_CTRL").getString());
				targetRecord.getField("SPL_ENABLED").setString(ibcTypeRcd.getField("SPL_ENABLED").getString());
				targetRecord.getField("PLAN_CTRL").setString("F");
				targetRecord.getField("SRC_DOC_TYPE").setString("");
				targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(null);
				targetRecord.getField("SRC_DOC_NUM").setString(extDocNum);
				targetRecord.getField("ORD_TYPE").setString("");
				targetRecord.getField("BXI_ENABLED").setString(ibcTypeRcd.getField("BXI_ENABLED").getString());
				targetRecord.getField("PU_CTRL").setString("I");
				targetRecord.getField("EXBL_RATE").setNumber(ibcTypeRcd.getField("EXBL_RATE").getNumber());
				targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
				targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);

				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(remarks);
				targetRecord.post();
			}

			if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
				BigDecimal lineNum = new BigDecimal(0);
				HashMap<BigDecimal, PriceValue> priceMap = new HashMap<BigDecimal, PriceValue>();

				for (int i = 0; i < stbDtlDs.recordCount(); i++) {
					sourceRecord = stbDtlDs.getRecord(i);
					targetRecord = dtlDs.append();

					// Line numbers run from 1 in source-row order, e.g. three detail rows get 1, 2
					// and 3.
					lineNum = lineNum.add(BigDecimal.ONE);
					BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());

					// 获取零售价
					PriceValue priceValue = priceMap.get(prodClsId);

					// Prices are cached per product class, so each class is queried once per call
					// even if many lines share it.
					if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
						if (!retailPriceHome.get(delivUnitId, rcvWarehId, "PB", prodClsId, price, errMsg)) {
							throw new Exception(errMsg.value);
						}
						// price is one shared holder, so the cache stores the object the last
						// lookup left in it.
						priceMap.put(prodClsId, price.value);
						priceValue = price.value;
					}

					BigDecimal qty = sourceRecord.getField("QTY").getNumber();
					targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
					targetRecord.getField("LINE_NUM").setNumber(lineNum);

					targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
					targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
					targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
					targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);

					targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
					targetRecord.getField("QTY").setNumber(qty);
					targetRecord.getField("VAL")
							.setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
					targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
					targetRecord.getField("MKV")
							.setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));

					targetRecord.getField("REMARKS").setString("");

					targetRecord.post();
				}
			}

			// The three delta sets follow the order returned by getStructure: header, detail, then
			// the third set.
			DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);

			// 归档
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			String newDocNum = "";
			// An external delivery number is reused as the contract number; only when it is blank
			// is a new number fetched and prefixed with CP_.
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else {
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
				String docNum = (String) generator.fetch("IBC_NUM", delivUnitId, 1);
				newDocNum = "CP_" + docNum;
			}
			Object[] docKey = new Object[] { delivUnitId, newDocNum };
			data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			// add, confirm and check must run in this order: check needs a confirmed contract, and
			// it refills data with the task parameters read below.
			if (!internalContractHome.add(docKey, delta, newKey, null, errMsg)) { // 保存后报错，退出
				throw new Exception(errMsg.value);
			}

			// 直接确认
			if (!internalContractHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 获取待办任务的参数
			if (!internalContractHome.check(newKey.value, data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			RecordSet taskDs = ((RecordSet[]) data.value)[0];
			Object ibcKey = newKey.value;
			// The new key is an array of owner unit then document number.
			BigDecimal ibcUnitId = (BigDecimal) ((Object[]) ibcKey)[0];
			String ibcNum = (String) ((Object[]) ibcKey)[1];

			// 自动执行处理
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

			// Without auto execution the backfill points to the contract itself; the receiving
			// unit becomes the contract's owner unit, and the source-document fields are null.
			if (!autoExec) {
				Record record = taskDs.getRecord(0);
				rcvUnitId = ibcUnitId;
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "IBC";
				relDocUnitId = ibcUnitId;
				relDocNum = ibcNum;
				relSrcDocType = null;
				relSrcDocUnitId = null;
				relSrcDocNum = null;
				remarks = record.getField("REMARKS").getString();
			} else {
				// 根据IBC生成单据
				// 继续自动执行
				gdnKey = DataHelper.getGdnDocBySrcDoc("IBC", ibcKey);
				// A delivery note already created from this contract is reused; only when none
				// exists, or its key is incomplete, is a delivery task run.
				if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
					// Reset because the session owner may have been changed since the contract was
					// saved.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
					if (!excuteGdnTask("IBC", ibcUnitId, ibcNum, delivWarehId, option, backfill, errMsg)) {
						throw new Exception(errMsg.value);
					}
					HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
					gdnNum = (String) map.get("REL_DOC_NUM");
					// The note is assumed to belong to the contract's unit, and its number comes
					// from the backfill written by the task.
					gdnKey = new Object[] { ibcUnitId, gdnNum };
				}

				// 读取发货单
				GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);

				gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
				gdnNum = (String) ((Object[]) gdnKey)[1];
				// Seven empty sets are passed as the result holder; only the first, the note
				// header, is read below.
				data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
				if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
					throw new Exception(errMsg.value);
				}

				RecordSet gdnDs = ((RecordSet[]) data.value)[0];

				Record record = gdnDs.getRecord(0);
				rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "GDN";
				relDocUnitId = gdnUnitId;
				relDocNum = gdnNum;
				relSrcDocType = record.getField("SRC_DOC_TYPE").getString(); // ibc
				relSrcDocUnitId = ibcUnitId;
				relSrcDocNum = ibcNum;
				remarks = record.getField("REMARKS").getString();
			}

			HashMap<String, Object> regOptions = new HashMap<String, Object>();
			regOptions.put("DELIV_UNIT_ID", delivUnitId);
			regOptions.put("DELIV_WAREH_ID", delivWarehId);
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
			// REMARKS is replaced with a generated text naming the related document type and
			// number; the remarks read above are not used here.
			regOptions.put("REMARKS", "SW发起的内订生成：【" + relDocType + "_" + relDocNum + "】");

			// backfill is set only on success; on failure it keeps whatever an inner task may have
			// left in it.
			backfill.value = regOptions;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			// The passkey is revoked only when this call granted it; a caller that already held
			// one keeps it after return.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// OWNER_ID is overwritten for the delivering unit during the run, so the value read on
			// entry is restored on every exit path, including failure.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

}
