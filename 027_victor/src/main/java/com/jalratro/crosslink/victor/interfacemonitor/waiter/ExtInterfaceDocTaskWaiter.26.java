package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
	private static final ResourceBundle res = ResourceBundle
			.getBundle(ExtInterfaceDocTaskWaiter.class.getPackage().getName()
					+ ".Res");

	// 接口处理统一使用的用户代码
	private String USER_CODE = "INTF_USER";

	/**
	 * 根据接口传入的数据生成积分调整单，并完成确认、审核和执行
	 * 
	 * @param option 接口数据（MASTER 主表，DTL 明细）
	 * @param backfill 返回用于更新接口任务单的参数
	 * @param errMsg 错误信息
	 * @return 处理成功返回 true
	 * @throws Exception
	 */
	private boolean generateBpb(HashMap<String, Object> option,
			VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
		// 检查是否已经拥有资格
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext()
					.registerTopic("USER_CODE", USER_CODE);
			RecordSet ds = (RecordSet) option.get("MASTER");
			RecordSet dtlDs = (RecordSet) option.get("DTL");
			BatchPointAdjustmentBillHome batchPointAdjustmentBillHome = (BatchPointAdjustmentBillHome) WaiterFactory
					.getWaiter(BatchPointAdjustmentBillHome.class);
			// 获取积分调整单结构
			VariantHolder<Object> data = new VariantHolder<Object>();
			VariantHolder<Object> newKey = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };
			if (!batchPointAdjustmentBillHome.getStructure(data, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			// 生成主表
			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];
			// 获取接口传入的主表记录
			Record record = ds.getRecord(0);
			// 按结果记录结构生成一条记录
			Record masRecord = masterDs.append();

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String unitHireId = record.getField("UNIT_HIER_ID").getString();
			// A blank or null UNIT_HIER_ID falls back to the EXT_HQ_UNIT_HIER_ID system parameter.
			unitHireId = (unitHireId != null && unitHireId.trim().length() > 0) ? unitHireId
					: sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");

			String extDocNum = record.getField("BPB_NUM").getString();

			masRecord.getField("UNIT_ID").setNumber(unitId);
			masRecord.getField("DOC_DATE").setDate(
					record.getField("DOC_DATE").getDate());
			if (!record.getField("FSCL_DATE").isNull()) {
				masRecord.getField("FSCL_DATE").setDate(
						record.getField("FSCL_DATE").getDate());
			}
			masRecord.getField("FSCL_UNIT_ID").setNumber(
					record.getField("FSCL_UNIT_ID").getNumber());
			masRecord.getField("BRAND_ID").setString(
					record.getField("BRAND_ID").getString());
			masRecord.getField("PAJ_RSN").setString(
					record.getField("PAJ_RSN").getString());
			masRecord.getField("REMARKS").setString(
					record.getField("REMARKS").getString());
			masRecord.post();
			// An absent or empty DTL still yields a master-only bill that is added and executed.
			if (dtlDs != null && dtlDs.recordCount() > 0) {
				for (int i = 0; i < dtlDs.recordCount(); i++) {
					Record srcRecord = dtlDs.getRecord(i);

					String custCode = srcRecord.getField("CUST_CODE")
							.getString();
					BigDecimal custId = srcRecord.getField("CUST_ID")
							.getNumber();
					BigDecimal custOwnerId = srcRecord.getField("CUST_OWNER_ID")
							.getNumber();
					// A detail line needs a positive CUST_ID and CUST_OWNER_ID; a null, zero or
					// negative value stops the whole bill with an unknown-customer message built
					// from CUST_CODE.
					if (custId == null || custId.compareTo(BigDecimal.ZERO) <= 0
							|| custOwnerId == null
							|| custOwnerId.compareTo(BigDecimal.ZERO) <= 0) {

						errMsg.value = MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_UNKNOWN_OBJECT"), DataModel
										.getDefault().getCaption(
												"CUST.CUST_NUM"), custCode);
						throw new Exception((String) errMsg.value);
					}
					Record desRecord = detailDs.append();
					desRecord.copyFrom(srcRecord, null);
					BigDecimal pntVal = srcRecord.getField("PNT_VAL")
							.getNumber();

					// PNT_VAL is carried into PNT_PS and PNT_ENC is forced to zero, whatever the
					// copied record held.
					desRecord.getField("PNT_PS").setNumber(pntVal);
					desRecord.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
					desRecord.post();
				}
			}

			// 积分调整单主表及明细的增量数据
			DeltaRecordSet[] delta = { new DeltaRecordSet(),
					new DeltaRecordSet() };
			// Delta sets are taken after all appends and posts; records appended later would not
			// reach add.
			RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
			backfill.value = new DeltaRecordSet[] { new DeltaRecordSet(),
					new DeltaRecordSet() };
			String newDocNum = "", extSysDocNum = "";

			extSysDocNum = extDocNum;
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else { // 如果外部参照单号不存在，则生成本地单号
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				String docNum = (String) generator.fetch("BPB_NUM", unitId, 1);
				newDocNum = "CP_" + docNum;
			}

			// 生成积分调整单的单号主键
			Object[] docKey = { unitId, newDocNum };
			data.value = new RecordSet[] { new TransientRecordSet(),
					new TransientRecordSet() };

			// The key pairs the session OWNER_ID with the document number; an external number is
			// used as is, otherwise a locally fetched number gets the "CP_" prefix, so a fetched
			// "000123" becomes "CP_000123".
			if (!batchPointAdjustmentBillHome.add(docKey, delta, newKey, data,
					errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			// 完成保存，进行后续处理
			data.value = new RecordSet[] { new TransientRecordSet(),
					new TransientRecordSet() };
			// Confirm, check and execute must run in this order on the key returned by add; any
			// false result throws, so the catch marks the transaction for rollback and the bill
			// saved by add is not kept.
			if (!batchPointAdjustmentBillHome.confirm(newKey.value, null,
					errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			if (!batchPointAdjustmentBillHome.check(newKey.value, null, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			if (!batchPointAdjustmentBillHome.execute(newKey.value, null,
					errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			// 任务单更新参数存放
			String relDocType = "BPB";
			BigDecimal relDocUnitId = unitId;
			String relDocNum = newDocNum;
			String relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";

			// 用于更新接口单任务（EXT_INTF_DOC_TASK）的关联单及来源单
			HashMap<String, Object> regOptions = new HashMap<String, Object>();
			regOptions.put("DELIV_UNIT_ID", null);
			regOptions.put("DELIV_WAREH_ID", null);
			regOptions.put("RCV_UNIT_ID", null);
			regOptions.put("RCV_WAREH_ID", null);
			regOptions.put("TTL_QTY", null);
			regOptions.put("TTL_VAL", null);
			regOptions.put("REL_DOC_TYPE", relDocType);
			regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
			regOptions.put("REL_DOC_NUM", relDocNum);
			regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
			regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
			regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
			regOptions
					.put("REMARKS", "中台发起的积分调整单生成：【" + relDocType + "_"
							+ relDocNum + "】 ");
			backfill.value = regOptions;

		} catch (Exception e) {
			// Every failure, including a false return from a bill call, ends here: errMsg gets the
			// formatted exception, the transaction is set to roll back and false is returned
			// instead of rethrowing.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			// The passkey is revoked only when this method granted it, so a caller that already
			// held it keeps it after return.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// OWNER_ID is re-registered with the value read at entry, so the session topic is
			// restored on success and on failure alike.
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", unitId);
		}

		return true;
	}

	/**
	 * 根据接口传入的数据生成零售价格单；价格范围为全局时直接修改商品分类的挂牌价
	 * 
	 * @param option 接口数据（MASTER 主表，DTL 明细，SCP_DTL 适用对象）
	 * @param backfill 返回用于更新接口任务单的参数
	 * @param errMsg 错误信息
	 * @return 处理成功返回 true
	 * @throws Exception
	 */
	private boolean generateTpn(HashMap<String, Object> option,
			VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
		// 检查是否已经拥有资格
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext()
					.registerTopic("USER_CODE", USER_CODE);
			RecordSet ds = (RecordSet) option.get("MASTER");
			RecordSet dtlDs = (RecordSet) option.get("DTL");
			RecordSet scpDs = (RecordSet) option.get("SCP_DTL"); // 明细对应的适用对象
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// 获取零售价格单结构
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet() };
			DeltaRecordSet[] deltas = { new DeltaRecordSet(),
					new DeltaRecordSet() };
			RetailPricingNoteHome retailPricingNoteHome = (RetailPricingNoteHome) WaiterFactory
					.getWaiter(RetailPricingNoteHome.class);

			VariantHolder<Object> newKey = new VariantHolder<Object>();
			if (!retailPricingNoteHome.getStructure(data, errMsg)) {
				throw new Exception((String) errMsg.value);
			}

			RecordSet masterDs = ((RecordSet[]) data.value)[0]; // 零售价格单主表
			RecordSet detailDs = ((RecordSet[]) data.value)[1];
			RecordSet scopeDs = ((RecordSet[]) data.value)[2];
			Record record = ds.getRecord(0);
			Record priceMasRcd = masterDs.append();
			priceMasRcd.copyFrom(record, null);
			String extDocNum = record.getField("TPN_NUM").getString();
			// PRC_SCP must be non-null or this throws; it is upper-cased so "d" and "D" take the
			// same path.
			String prcScp = record.getField("PRC_SCP").getString().toUpperCase();
			// Scope "D" reserves no unit and sets HAND_ON; every other value sets RSV_UNIT and
			// clears HAND_ON.
			if (prcScp.equals("D")) {
				priceMasRcd.getField("TP_TYPE").setString("PB");
				priceMasRcd.getField("RSV_UNIT").setString("F");
				priceMasRcd.getField("HAND_ON").setString("T");
			} else {
				priceMasRcd.getField("TP_TYPE").setString("PB");
				priceMasRcd.getField("RSV_UNIT").setString("T");
				priceMasRcd.getField("HAND_ON").setString("F");
			}

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String unitHireId = record.getField("UNIT_HIER_ID").getString();
			unitHireId = (unitHireId != null && unitHireId.trim().length() > 0) ? unitHireId
					: sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");
			priceMasRcd.getField("UNIT_HIER_ID").setString(unitHireId);
			priceMasRcd.post();

			// 获取价格单所有明细记录

			for (int i = 0; i < dtlDs.recordCount(); i++) {
				Record dtlRec = dtlDs.getRecord(i);
				Record priceDtlRcd = detailDs.append();
				priceDtlRcd.copyFrom(dtlRec, null);
				priceDtlRcd.getField("SPEC_OFR").setString("F"); // 默认非特价
				priceDtlRcd.post();

				// 最终价同步到挂牌价
				String prodClsCode = dtlRec.getField("PROD_CLS_CODE")
						.getString();
				BigDecimal fnlPrice = dtlRec.getField("FNL_PRICE").getNumber();

				// 全局价格时更新商品分类的挂牌价
				if (prcScp.equals("D")) {
					st.prepare("UPDATE PROD_CLS SET LST_PRICE =:LST_PRICE WHERE PROD_CLS_CODE =:PROD_CLS_CODE ");
					st.setString("PROD_CLS_CODE", prodClsCode);
					st.setBigDecimal("LST_PRICE", fnlPrice);
					st.executeUpdate();
					st.close();
				}
			}

			// Scope "D" always gets one scope row for the head office with SHOP_ID 0, ignoring
			// SCP_DTL.
			if (prcScp.equals("D")) {
				// 全局价格，适用对象默认为总部
				Record priceScpRcd = scopeDs.append();
				priceScpRcd.getField("RETAILER_ID").setNumber(Global.HQ_ID);
				priceScpRcd.getField("SHOP_ID").setNumber(new BigDecimal(0));
				priceScpRcd.post();
			} else if (scpDs != null && scpDs.recordCount() > 0) {
				// 按接口传入的适用对象生成适用范围
				for (int i = 0; i < scpDs.recordCount(); i++) {
					Record scpRec = scpDs.getRecord(i);
					Record priceScpRcd = scopeDs.append();
					priceScpRcd.copyFrom(scpRec, null);
					// 店铺信息为空的，默认为0
					if (scpRec.getField("SHOP_ID").getNumber() == null)
						priceScpRcd.getField("SHOP_ID").setNumber(
								BigDecimal.ZERO);
					priceScpRcd.post();
				}
			}

			// 零售价格单各表的增量数据
			DeltaRecordSet[] delta = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(scopeDs, delta[2]);

			// 返回数据集
			VariantHolder<Object> backFill = new VariantHolder<Object>();
			// A document number is still fetched or taken even when no note is created, so
			// REL_DOC_NUM may name a note that does not exist.
			String newDocNum = "", extSysDocNum = "";

			extSysDocNum = extDocNum;
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else { // 如果外部参照单号不存在，则生成本地单号
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				String docNum = (String) generator.fetch("TPN_NUM", unitId, 1);
				newDocNum = "CP_" + docNum;
			}

			// 生成零售价格单的单号主键
			Object[] docKey = { unitId, newDocNum };
			String message = "";

			// Only scope "U" with at least one detail creates a pricing note; scope "D" or any
			// other value, or empty details, skip add and report success with a message placed in
			// REMARKS.
			if (detailDs != null && detailDs.recordCount() > 0) {
				if (prcScp.equals("U")) { // 仅价格范围为 U 时生成零售价格单
					if (!retailPricingNoteHome.add(docKey, delta, newKey,
							backFill, errMsg)
							|| !retailPricingNoteHome.confirm(newKey.value,
									null, errMsg)
							|| !retailPricingNoteHome.check(newKey.value, null,
									errMsg)
							|| !retailPricingNoteHome.execute(newKey.value,
									null, errMsg)) {
						// Any failing step in the add, confirm, check, execute chain stops the
						// later ones through short-circuit evaluation.
						throw new RemoteException((String) errMsg.value);
					}
				} else {
					message = "价格范围为全局，不生成价格单，直接修改商品档案挂牌价!";
				}
			} else {
				message = "明细为空，不生成空价格单，接口默认处理成功!";
			}
			st.close();

			// 任务单更新参数存放
			String relDocType = "TPN";
			BigDecimal relDocUnitId = unitId;
			String relDocNum = newDocNum;
			String relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";

			// 用于更新接口单任务（EXT_INTF_DOC_TASK）的关联单及来源单
			HashMap<String, Object> regOptions = new HashMap<String, Object>();
			regOptions.put("DELIV_UNIT_ID", null);
			regOptions.put("DELIV_WAREH_ID", null);
			regOptions.put("RCV_UNIT_ID", null);
			regOptions.put("RCV_WAREH_ID", null);
			regOptions.put("TTL_QTY", null);
			regOptions.put("TTL_VAL", null);
			regOptions.put("REL_DOC_TYPE", relDocType);
			regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
			regOptions.put("REL_DOC_NUM", relDocNum);
			regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
			regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
			regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
			regOptions
					.put("REMARKS",
							message.trim().length() == 0 ? "中台发起的零售价格单生成：【"
									+ relDocType + "_" + relDocNum + "】 "
									: message);
			backfill.value = regOptions;

		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", unitId);
		}

		return true;
	}

	/**
	 * 根据指定的单据，获取接口任务中以该单据为关联单或关联源单的任务单号
	 * 
	 * @param srcDocType
	 * @param srcDocUnitId
	 * @param srcDocNum
	 * @return 任务单号，找不到时为空串
	 * @throws Exception
	 */
	private String getExtDocNum(String srcDocType, BigDecimal srcDocUnitId,
			String srcDocNum) throws Exception {
		String extDocNum = "";
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		RecordSet ds = new RecordSet();
		// UNION drops duplicate task numbers when the same task matches as both source and related
		// document; only the first row is returned.
		st.prepare("SELECT A.TASK_DOC_NUM FROM EXT_INTF_DOC_TASK A "
				+ " WHERE A.REL_SRC_DOC_TYPE=:SRC_DOC_TYPE_1 AND A.REL_SRC_DOC_UNIT_ID=:SRC_DOC_UNIT_ID_1 AND A.REL_SRC_DOC_NUM=:SRC_DOC_NUM_1 "
				+ " UNION "
				+ " SELECT A.TASK_DOC_NUM FROM EXT_INTF_DOC_TASK A  "
				+ " WHERE A.REL_DOC_TYPE=:REL_DOC_TYPE AND A.REL_DOC_UNIT_ID=:REL_DOC_UNIT_ID AND A.REL_DOC_NUM=:REL_DOC_NUM "
				+ " ");

		st.setBigDecimal("SRC_DOC_UNIT_ID_1", srcDocUnitId);
		st.setString("SRC_DOC_TYPE_1", srcDocType);
		st.setString("SRC_DOC_NUM_1", srcDocNum);
		st.setBigDecimal("REL_DOC_UNIT_ID", srcDocUnitId);
		st.setString("REL_DOC_TYPE", srcDocType);
		st.setString("REL_DOC_NUM", srcDocNum);

		RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
		// With no match the result is the empty string, never null.
		if (ds != null && ds.recordCount() > 0) {
			extDocNum = ds.getRecord(0).getField("TASK_DOC_NUM").getString();
		}
		st.close();
		return extDocNum;
	}

	/**
	 * 根据传入的商品ID或商品编码获取商品档案中的商品分类ID
	 * 
	 * @param key 商品ID（BigDecimal）或商品编码（String）
	 * @return 商品分类ID
	 * @throws Exception 找不到商品分类时抛出
	 */
	private BigDecimal getProdClsId(Object key) throws Exception {
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		BigDecimal prodClsId = null;
		
		// 可按商品ID或商品编码查询，查不到时抛出异常
		if (key instanceof BigDecimal) {
			st.prepare("SELECT A.PROD_CLS_ID FROM PRODUCT A " + " WHERE A.PROD_ID = :PROD_ID");
			st.setBigDecimal("PROD_ID", (BigDecimal) key);
		} else if (key instanceof String) {
			st.prepare("SELECT A.PROD_CLS_ID FROM PRODUCT A " + " WHERE A.PROD_CODE = :PROD_CODE");
			st.setString("PROD_CODE", (String) key);
		}
		
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			prodClsId = rs.getBigDecimal("PROD_CLS_ID");
		}
		rs.close();
		st.close();
		// A missing product and a product whose PROD_CLS_ID is null both raise
		// MSG_UNKNOWN_PRODUCT_CLASS with the key.
		if (prodClsId == null) {
			throw new Exception(MessageFormat.format(
					res.getString("MSG_UNKNOWN_PRODUCT_CLASS"), key));
		}
		return prodClsId;
	}
}
