package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";

	/**
	 * Resumes or abolishes the purchase return contract named by MASTER's SRC_DOC_UNIT_ID and
	 * SRC_DOC_NUM, running as INTF_USER with a temporary passkey. On success backfill receives the
	 * delivery, receiving and related-document values; on any exception errMsg is filled, the
	 * transaction is marked for rollback and false is returned.
	 */
	private boolean excutePrc(HashMap<String, Object> option, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class); //权限钥匙Home
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"); //当前组织ID

		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey(); //授予权限钥匙
			// OWNER_ID is overwritten several times below; the original value saved in unitId is
			// restored in the finally block on every exit path, including failures.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE); //临时将当前组织
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE); //临时将当前用户

			RecordSet masterDs = (RecordSet) option.get("MASTER"); //主记录集
			RecordSet detailDs = (RecordSet) option.get("DTL"); //明细记录集

			// MASTER must hold at least one record here; an empty set fails before the recordCount
			// check further down and lands in the catch.
			BigDecimal prcUnitId = masterDs.getRecord(0).getField("SRC_DOC_UNIT_ID").getNumber(); //退购合同组织ID
			String prcNum = masterDs.getRecord(0).getField("SRC_DOC_NUM").getString(); //退购合同单号
			boolean abolished = BoolStr.getBoolean(masterDs.getRecord(0).getField("ABOLISHED").getString()); //是否作废
			boolean autoExec = BoolStr.getBoolean(masterDs.getRecord(0).getField("AUTO_EXEC").getString());

			Object[] docKey = { prcUnitId, prcNum };
			// The contract is read and changed under its own organization, so OWNER_ID is switched
			// to prcUnitId before any contract call.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
			PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			VariantHolder<Object> data = new VariantHolder<Object>(); //入参
			data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
			SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class); //销售退货合同Home
			if (!purchaseReturnContractHome.get(docKey, data, errMsg)) {
				throw new Exception(errMsg.value);
			}

			RecordSet ds = ((RecordSet[]) data.value)[0]; //采购退货合同主记录集
			RecordSet dtlDs = ((RecordSet[]) data.value)[1]; //采购退货合同明细记录集
			RecordSet bxiDs = ((RecordSet[]) data.value)[2]; //采购退货合同箱码扫描记录集
			String progress = ds.getRecord(0).getField("PROGRESS").getString(); // 演进状况
			String suspended = ds.getRecord(0).getField("SUSPENDED").getString(); // 挂起状态

			Record targetRecord = null;
			Record record = null;
			BigDecimal delivUnitId = null; //发货组织机构ID
			BigDecimal rcvUnitId = null; //收货组织机构ID
			BigDecimal delivWarehId = null; //发货仓库ID
			BigDecimal rcvWarehId = null; //收货仓库ID
			String extSysDocNum = ""; //外部系统单号
			String remarks = ""; //摘要

			String relDocType = null;
			BigDecimal relDocUnitId = null;
			String relDocNum = null;

			String docNumDisplay = null;
			// Units and warehouses are taken only when MASTER has exactly one record; otherwise
			// they stay null in backfill while the remarks and related document are still filled.
			if (null != masterDs && masterDs.recordCount() == 1) {
				record = masterDs.getRecord(0);
				delivWarehId = record.getField("DELIV_WAREH_ID").getNumber();
				rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
				docNumDisplay = record.getField("DOC_NUM").getString();
				// A positive warehouse ID takes priority, and its owning unit is looked up; a
				// null, zero or negative ID falls back to the unit field on the record.
				if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				} else {
					rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
				}
				if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				} else {
					delivUnitId = record.getField("DELIV_UNIT_ID").getNumber();
				}

				data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

				//若合同为暂挂状态，则将其恢复
				if ("T".equals(suspended)) {
					if (!purchaseReturnContractHome.resume(docKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}

					Object srcKey = purchaseReturnContractHome.getPeerKey(docKey);
					// With no peer key, srcUnitId is null and srcKey is passed as null to the
					// sales contract lookup.
					BigDecimal srcUnitId = srcKey != null ? (BigDecimal) ((Object[]) srcKey)[0] : null;
					String srcNum = srcKey != null ? (String) ((Object[]) srcKey)[1] : "";
					data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitId);
					if (!salesReturnContractHome.get(srcKey, data, errMsg)) {
						throw new Exception(errMsg.value);
					}
					RecordSet slcDs = ((RecordSet[]) data.value)[0]; //销售退货合同主记录集
					String srcSuspended = slcDs.getRecord(0).getField("SUSPENDED").getString(); //上游销售退货合同是否为暂挂状态
					if ("T".equals(srcSuspended) && !salesReturnContractHome.resume(srcKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
				}

				// Uncheck then check re-runs the contract's approval; if uncheck fails, check is
				// skipped and the same errMsg is thrown.
				if (!purchaseReturnContractHome.uncheck(docKey, null, errMsg) || !purchaseReturnContractHome.check(docKey, null, errMsg)) {
					throw new Exception(errMsg.value);
				}

				if (abolished) {
					//作废合同
					if (!purchaseReturnContractHome.abolish(docKey, null, errMsg)) {
						throw new Exception(errMsg.value);
					}
				}

				RecordSet dsSldDtl = ((RecordSet[]) data.value)[0];
			}

			// Remarks read "已作废" when abolished and "已恢复" otherwise, whether or not the contract
			// was suspended.
			remarks = new StringBuilder("退购合同已").append(abolished ? "作废" : "恢复").toString();
			relDocType = "PRC"; //关联采购合同
			relDocUnitId = prcUnitId;
			relDocNum = prcNum;

			HashMap<String, Object> regOptions = new HashMap<String, Object>();
			regOptions.put("DELIV_UNIT_ID", delivUnitId);
			regOptions.put("DELIV_WAREH_ID", delivWarehId);
			regOptions.put("RCV_UNIT_ID", rcvUnitId);
			regOptions.put("RCV_WAREH_ID", rcvWarehId);
			regOptions.put("REL_DOC_TYPE", relDocType);
			regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
			regOptions.put("REL_DOC_NUM", relDocNum);
			regOptions.put("REMARKS", remarks);
			backfill.value = regOptions;

		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		} finally {
			// The passkey is revoked only if this call granted it, so a caller that already held
			// one keeps it after return.
			if (!hasPasskey) {
				sysUserPa.revokePasskey(); // 回收权限令牌
			}

			//还原组织标识
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

	/**
	 * Creates each box in boxData[0] that is not yet stored, with its detail lines from boxData[1]
	 * and unique codes from boxData[2] matched by BOX_CODE. On any exception errMsg is filled,
	 * rollback is set and false is returned.
	 */
	private boolean generateBox(Object boxData, VariantHolder<Object> backfill, VariantHolder<String> errMsg) throws Exception {
		try {

			RecordSet boxDs = (RecordSet) ((Object[]) boxData)[0];
			RecordSet boxDtlDs = (RecordSet) ((Object[]) boxData)[1];
			RecordSet boxUidDs = (RecordSet) ((Object[]) boxData)[2];
			if (null != boxDs && boxDs.recordCount() > 0) {
				for (int i = 0; i < boxDs.recordCount(); i++) {
					BoxHome boxHome = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
					VariantHolder<Object> data = new VariantHolder<Object>(); //入参
					data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
					if (!boxHome.getStructure(data, errMsg)) {
						throw new Exception(errMsg.value);
					}

					RecordSet ds = ((RecordSet[]) data.value)[0]; //箱子码主记录集
					RecordSet dtlDs = ((RecordSet[]) data.value)[1]; //箱子码明细记录集
					RecordSet bxiDs = ((RecordSet[]) data.value)[2]; //箱子码扫描记录集
					RecordSet uidDs = ((RecordSet[]) data.value)[3];
					Record sourceRecord = boxDs.getRecord(i);
					String boxCode = sourceRecord.getField("BOX_CODE").getString();

					Record targetRecord = ds.append();
					targetRecord.getField("BOX_CODE").setString(boxCode); //BOX_CODE
					targetRecord.getField("BXI_ENABLED").setString("F"); //是否启用箱码
					// UID_ENABLED is "T" for every box whenever the UID set has any rows at all,
					// even if none belong to this box.
					targetRecord.getField("UID_ENABLED").setString(null != boxUidDs && boxUidDs.recordCount() > 0 ? "T" : "F"); //是否启用单品码
					targetRecord.getField("EDITION").setString("#"); //版本号
					targetRecord.getField("REMARKS").setString("接口用户接口生成"); //备注

					targetRecord.post();

					if (null != boxDtlDs && boxDtlDs.recordCount() > 0) {
						// Line and row numbers restart at 1 for each box and count only matching
						// details; for example, three matching lines get 1, 2, 3.
						BigDecimal lineNum = new BigDecimal(0);
						for (int j = 0; j < boxDtlDs.recordCount(); j++) {
							sourceRecord = boxDtlDs.getRecord(j);
							//箱子码明细
							if (sourceRecord.getField("BOX_CODE").getString().equals(boxCode)) {
								targetRecord = dtlDs.append();
								targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
								lineNum = lineNum.add(BigDecimal.ONE);
								targetRecord.getField("LINE_NUM").setNumber(lineNum); //LINE_NUM
								targetRecord.getField("ROW_NUM").setNumber(lineNum); //ROW_NUM
								targetRecord.getField("QTY").setNumber(sourceRecord.getField("QTY").getNumber());
								targetRecord.post();
							}
						}
					}
					if (null != boxUidDs && boxUidDs.recordCount() > 0) {
						for (int j = 0; j < boxUidDs.recordCount(); j++) {
							sourceRecord = boxUidDs.getRecord(j);
							if (sourceRecord.getField("BOX_CODE").getString().equals(boxCode)) {//单品码
								targetRecord = uidDs.append();
								targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
								targetRecord.getField("PROD_UID").setString(sourceRecord.getField("PROD_UID").getString());
								targetRecord.post();
							}
						}
					}

					DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
					RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
					RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
					RecordSetHelper.saveToDeltaRecordSet(uidDs, delta[3]);
					VariantHolder<Object> newKey = new VariantHolder<Object>();

					//当前box_code不存在时，则新增
					if (!boxHome.get(boxCode, null, errMsg)) {
						//新增箱子码
						if (!boxHome.add(null, delta, newKey, null, errMsg)) {
							throw new Exception(errMsg.value);
						}

						//确认箱子码
						if (!boxHome.confirm(newKey.value, null, errMsg)) {
							throw new Exception(errMsg.value);
						}

						//更新 EFFECTIVE=T
						NamedStatement st = new NamedStatement(TxUnit.getConnection());
						st.prepare("UPDATE BOX SET EFFECTIVE = :EFFECTIVE WHERE BOX_CODE = :BOX_CODE");
						st.setString("EFFECTIVE", "T"); //是否生效
						st.setString("BOX_CODE", boxCode); //箱子BOX_CODE
						st.executeUpdate();
						st.close();
					}
				}
				return true;
			}
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

}
