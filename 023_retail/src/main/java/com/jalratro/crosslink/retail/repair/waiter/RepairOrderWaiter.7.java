package com.jalratro.crosslink.retail.repair.waiter;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RepairOrderWaiter implements RepairOrderHome {
	// Message resources of this package
	private static final ResourceBundle bundle = ResourceBundle.getBundle(
			RepairOrderWaiter.class.getPackage().getName() + ".Res");

	public boolean confirm(Object argDocKey, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage) throws RemoteException {
		try {
			String rpoNum = (String)argDocKey;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND " +
                    "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			// Zero rows means the order is not in progress PG, or it is suspended or cancelled.
			// Only PG orders move to CN.
			if (stmt.executeUpdate() == 0){
				throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                DataModel.getDefault().getCaption("RPO"), rpoNum));
			}
			// Permission is checked after the status update. A refusal still undoes that update,
			// because the catch block marks the transaction for rollback.
			if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "REPAIR_ORDER_CONFIRM",
                    (BigDecimal)WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID"), argBasicMessage)){
				throw new Exception((String)argBasicMessage.value);
			}
			SysParameterHome sysWB = (SysParameterHome)WaiterFactory
                    .getWaiter(SysParameterHome.class);
			// The empty-detail check is driven by the pattern table entry for "RCR". An order with
			// no receipt lines (RPO_PPY) and no SPY lines is refused.
			if (BoolStr.getBoolean(new PatternedCodeTable(sysWB.getValue
                    ("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					.get(new String[] { "RCR" }, null))) {
				// PPY
				stmt.prepare("SELECT COUNT(*) AS PPY_CNT "
                        + "FROM RPO_PPY "
						+ "WHERE RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				ResultSet rs = stmt.executeQuery();
				int ppyCount = 0;
				if (rs.next()) {
					ppyCount = rs.getInt("PPY_CNT");
				}

				// SPY
				stmt.prepare("SELECT COUNT(*) AS SPY_CNT "
                            + "FROM RPO_SPY "
							+ "WHERE RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				rs = stmt.executeQuery();
				int spyCount = 0;
				if (rs.next()) {
					spyCount = rs.getInt("SPY_CNT");
				}
				if (ppyCount == 0 && spyCount == 0){
					argBasicMessage.value = MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                    DataModel.getDefault().getCaption("RPO"), rpoNum);
					throw new Exception((String)argBasicMessage.value);
				}
				// The result set is left open when the exception above is thrown.
				rs.close();
			}

			//确认时，检查维修商品的品牌
			if(BoolStr.getBoolean(sysWB.getValue("CUSTOMER_BRAND_CONTROL"))){
				stmt.prepare("SELECT C.BRAND_ID "
                        + "FROM (RPO A LEFT OUTER JOIN PRODUCT B ON (A.REP_PROD_ID = B.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
						+ "WHERE A.RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				ResultSet rs = stmt.executeQuery();
				// The order was already matched by the update above, so one row is expected here.
				// Because the joins are outer joins, BRAND_ID is null when the product or its
				// class is missing.
				rs.next();
				String brandId = rs.getString("BRAND_ID");
				rs.close();

				//获取点值兑现支付方式
				BigDecimal payModeId = Global.UNKNOWN_ID;
				String pointPayModeCode = sysWB.getValue("POINT_PAY_MODE_CODE");
				if(pointPayModeCode.length()>0){
					PaymentModeHome payModeHome = (PaymentModeHome)WaiterFactory
					.getWaiter(PaymentModeHome.class);
					VariantHolder vrtRecordSets = new VariantHolder();
					vrtRecordSets.value = new RecordSet[2];
					((RecordSet[])vrtRecordSets.value)[0] = new RecordSet();
					if (!payModeHome.get(pointPayModeCode, vrtRecordSets,
									argBasicMessage)) { throw new Exception(
									(String) argBasicMessage.value); }
					payModeId = ((RecordSet[]) vrtRecordSets.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				}

				// A line paid with the point-encashment mode must carry the product's brand in
				// SWF_NUM, or the confirm is rejected. When no POINT_PAY_MODE_CODE is configured,
				// the mode is Global.UNKNOWN_ID, which is expected to match no lines.
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_PPY A "
						+ "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID " +
								"AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("PAY_MODE_ID", payModeId);
				stmt.setString("BRAND_ID", brandId);
				rs = stmt.executeQuery();
				if (rs.next()){
					if(rs.getInt("CNT")>0){
						throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
					}
				}
				rs.close();
			}

			stmt.close();
            WedgeManager.run(RepairOrderWaiter.class.getName() + ".confirm",
                    argDocKey);
			// When argResult is null, the caller wants only success or failure. Otherwise the
			// refreshed order is loaded into argResult through the waiter.
			return argResult == null
					? (boolean) true
					: ((RepairOrderHome) WaiterFactory
							.getWaiter(RepairOrderHome.class))
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object argDocKey, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage) throws RemoteException {
		try {
			String rpoNum = (String)argDocKey;

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
					.validate(null, "REPAIR_ORDER_REDO", (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID"),
							argBasicMessage)) { throw new Exception(
							(String) argBasicMessage.value); }

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE RPO_NUM = :RPO_NUM AND PROGRESS = :PROGRESS AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setString("RPO_NUM", rpoNum);
			// Redo reverses confirm: only an unsuspended, uncancelled CN order returns to PG.
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
							.getCaption("RPO"), rpoNum)); }

			return argResult == null
					? (boolean) true
					: ((RepairOrderHome) WaiterFactory
							.getWaiter(RepairOrderHome.class))
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean register(Object argDocKey,Object argData, VariantHolder<Object> argResult,
			VariantHolder<String> argBasicMessage)  throws RemoteException{
		try {
			String rpoNum = (String)argDocKey;

			//═══用户权限验证══════════════════════════════
			SysUserPaHome sysUPH = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!sysUPH.validate(null, "REPAIR_ORDER_REGISTER", userId, argBasicMessage)) { throw new Exception((String) argBasicMessage.value); }

			//═══一些变量的获取══════════════════════════
			SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			//是否启用品牌控制
			boolean isBrandControl = BoolStr.getBoolean(sysParamHome.getValue("CUSTOMER_BRAND_CONTROL"));
			//是否登记时自动确认
			boolean isAutoAdmit = BoolStr.getBoolean(sysParamHome.getValue("REPAIR_AUTO_ADMIT_WHEN_REGISTERED"));
			//是否启用备件出入库管理
			boolean isStockManagement = BoolStr.getBoolean(sysParamHome.getValue("REPAIR_STOCK_MANAGEMENT"));
			//登记仓库ID
			BigDecimal warehId = (BigDecimal) ((HashMap)argData).get("WAREH_ID");

			//═══检整机单头信息表,更新单据进展 ══════
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The progress guard makes CN -> AM atomic: a second register, or one on a suspended
			// or cancelled order, updates zero rows and fails here. A null REG_WAREH_ID lets any
			// warehouse register; otherwise only the warehouse already recorded may.
			stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE "
					+ "WHERE RPO_NUM = :RPO_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
					+ "AND (REG_WAREH_ID IS NULL OR REG_WAREH_ID = :REG_WAREH_ID)");

			stmt.setString("RPO_NUM", rpoNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "AM");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("REG_WAREH_ID", warehId);
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),	DataModel.getDefault().getCaption("RPO"), rpoNum,
					DataModel.getDefault().getCaption("REGISTER"))); }


			//═══取检整机单头相应资料══════════════

			stmt.prepare("SELECT REP_PROD_ID, REP_KIND," +
					"TRBL_KIND,TRBL_TYPE,OPR_ID, REMARKS," +
					"PAID_IN_ADV, LAST_STEP_NUM, DOC_DATE " +
					"FROM RPO WHERE RPO_NUM = :RPO_NUM ");
			stmt.setString("RPO_NUM", rpoNum);
			ResultSet rs = stmt.executeQuery();

			rs.next();
			String repKind = rs.getString("REP_KIND");
			BigDecimal repProd = rs.getBigDecimal("REP_PROD_ID");
			String trbl_Kind = rs.getString("TRBL_KIND");
			String trbl_Type = rs.getString("TRBL_TYPE");
			BigDecimal opt_Id = rs.getBigDecimal("OPR_ID");
			String remarks = rs.getString("REMARKS");
			BigDecimal paidInAdv = rs.getBigDecimal("PAID_IN_ADV");
			BigDecimal last_Step_Num = rs.getBigDecimal("LAST_STEP_NUM");
		    rs.close();

			//更新单据进展
		    stmt.prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
		    		   + "WHERE RPO_NUM = :RPO_NUM ");
			stmt.setString("RPO_NUM", rpoNum);
			// This second update overrides the AM written above: repair kind "C" with stock
			// management on moves to RG instead. The first update still has to come first, because
			// its WHERE clause is the guard.
			if (isStockManagement && repKind.equals("C")){
				stmt.setString("NEW_PROGRESS", "RG");
			}else{
				stmt.setString("NEW_PROGRESS", "AM");
			}
			if (stmt.executeUpdate() == 0) { throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),	DataModel.getDefault().getCaption("RPO"), rpoNum,
					DataModel.getDefault().getCaption("REGISTER"))); }


			//更新收款明细档
			RecordSet rpoPpy = (RecordSet) ((HashMap)argData).get("RPO_PPY");
			BigDecimal sum = BigDecimal.ZERO;

			stmt.prepare("INSERT INTO RPO_PPY(RPO_NUM,LINE_NUM,PAY_MODE_ID," +
							"CURR_ID,CARD_NUM,ORG_PAY_VAL,EXCH_RATE,PAY_VAL," +
							" REF_NUM,SWF_NUM,CARD_VALD) " +
							"VALUES (:RPO_NUM,:LINE_NUM,:PAY_MODE_ID," +
							":CURR_ID,:CARD_NUM,:ORG_PAY_VAL,:EXCH_RATE,:PAY_VAL," +
							":REF_NUM,:SWF_NUM,:CARD_VALD)");
			// Line numbers are renumbered 1..n in the order of the incoming record set. Any line
			// numbers the client sent are ignored. REF_NUM, SWF_NUM and CARD_VALD may be absent
			// from the record and are then stored as null.
			for (int i = 0; i < rpoPpy.recordCount(); i++) {
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("LINE_NUM", new BigDecimal(i + 1));
				stmt.setBigDecimal("PAY_MODE_ID", rpoPpy.getRecord(i).getField(
						"PAY_MODE_ID").getNumber());
				stmt.setBigDecimal("CURR_ID", rpoPpy.getRecord(i).getField(
						"CURR_ID").getNumber());
				stmt.setString("CARD_NUM", rpoPpy.getRecord(i).getField(
						"CARD_NUM").getString());
				stmt.setBigDecimal("ORG_PAY_VAL", rpoPpy.getRecord(i).getField(
						"ORG_PAY_VAL").getNumber());
				stmt.setBigDecimal("EXCH_RATE", rpoPpy.getRecord(i).getField(
						"EXCH_RATE").getNumber());
				stmt.setBigDecimal("PAY_VAL", rpoPpy.getRecord(i).getField(
						"PAY_VAL").getNumber());
				stmt.setString("REF_NUM",
						rpoPpy.getRecord(i).getField("REF_NUM")!=null ?
						rpoPpy.getRecord(i).getField("REF_NUM").getString():null);
				stmt.setString("SWF_NUM",
						rpoPpy.getRecord(i).getField("SWF_NUM")!=null ?
						rpoPpy.getRecord(i).getField("SWF_NUM").getString():null);
				stmt.setString("CARD_VALD",
						rpoPpy.getRecord(i).getField("CARD_VALD")!=null ?
						rpoPpy.getRecord(i).getField("CARD_VALD").getString():null);

				stmt.executeUpdate();
				sum = sum.add(rpoPpy.getRecord(i).getField("PAY_VAL")
						.getNumber());
			}

			//检整机单头信息表的预收金额
			if(sum.compareTo(paidInAdv==null?BigDecimal.ZERO:paidInAdv)!=0){
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
						DataModel.getDefault().getCaption("CRA.PAID_IN_ADV"),
						DataModel.getDefault().getCaption("CRA_PPY")));
			}

			BigDecimal fsclUnitId;
			String brandId = null;
			//是否品牌控制
			if(isBrandControl){
				//检查整机单明细表中的品牌
				stmt.prepare("SELECT C.BRAND_ID "
                        + "FROM (RPO A LEFT OUTER JOIN PRODUCT B ON (A.REP_PROD_ID = B.PROD_ID)) "
						+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
						+ "WHERE A.RPO_NUM = :RPO_NUM");
				stmt.setString("RPO_NUM", rpoNum);
				rs = stmt.executeQuery();
				rs.next();
				brandId = rs.getString("BRAND_ID");
				rs.close();

				//获取点值兑现支付方式
				BigDecimal pointPayModeId = Global.UNKNOWN_ID;
				String pointPayModeCode = sysParamHome.getValue("POINT_PAY_MODE_CODE");
				if(pointPayModeCode.length()>0){
					PaymentModeHome payModeHome = (PaymentModeHome)WaiterFactory
					.getWaiter(PaymentModeHome.class);
					VariantHolder vrtRecordSets = new VariantHolder();
					vrtRecordSets.value = new RecordSet[2];
					((RecordSet[])vrtRecordSets.value)[0] = new RecordSet();
					if (!payModeHome.get(pointPayModeCode, vrtRecordSets,
							argBasicMessage)) { throw new Exception(
							(String) argBasicMessage.value); }
					pointPayModeId = ((RecordSet[]) vrtRecordSets.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
				}

				//检查收款明细表中是否存在点值兑现支付方示，表示品牌不符
				stmt.prepare("SELECT COUNT(*) AS CNT FROM RPO_PPY A "
							+ "WHERE A.RPO_NUM = :RPO_NUM AND A.PAY_MODE_ID = :PAY_MODE_ID " +
							"AND (A.SWF_NUM IS NULL OR A.SWF_NUM <> :BRAND_ID)");
				stmt.setString("RPO_NUM", rpoNum);
				stmt.setBigDecimal("PAY_MODE_ID", pointPayModeId);
				stmt.setString("BRAND_ID", brandId);
				rs = stmt.executeQuery();
				if (rs.next()){
					if(rs.getInt("CNT")>0){
						throw new Exception(bundle.getString("MSG_ILLEGAL_POINT_ENCASHMENT"));
					}
				}
				rs.close();
			}

			//═══获取财务核算单位ID、财务核算日期 ══════
			SysInformationHome sysInfoHome = (SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInfoHome.now();
			// The fiscal date is today's date section, taken from the server clock rather than the
			// client's, and the same date is passed to the booking below.
			Date baseDate = DateUtilities.getDateSection(now);
			stmt.prepare("UPDATE RPO SET REG_FSCL_UNIT_ID = :REG_FSCL_UNIT_ID, "
					+ "REG_WAREH_ID =:REG_WAREH_ID, REG_FSCL_DATE=:REG_FSCL_DATE "
					+ "WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setDate("REG_FSCL_DATE",new java.sql.Date(baseDate.getTime()));

			//获取财务核算单位ID
			WarehouseHome warehHome = (WarehouseHome)WaiterFactory.getWaiter(WarehouseHome.class);
			VariantHolder vrtRecordSets = new VariantHolder();
			vrtRecordSets.value = new RecordSet();
			if (!warehHome.get(warehId, vrtRecordSets, argBasicMessage)) { throw new Exception(
					(String) argBasicMessage.value); }

			// The fiscal unit is taken from the registering warehouse's first record. The
			// warehouse must exist, or get has already thrown.
			fsclUnitId = ((RecordSet) vrtRecordSets.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
			stmt.setBigDecimal("REG_FSCL_UNIT_ID",fsclUnitId);
			stmt.setBigDecimal("REG_WAREH_ID",warehId);
			stmt.executeUpdate();

			//═══更新收款账款账、日记账（按明细表）══════
            if(repKind.equals("C")){
            	bookRepairOrderPayments(rpoNum, userId, fsclUnitId, baseDate, brandId, opt_Id,
            			remarks, "RPO_PPY", false);
            }
            // 检整机登记时，统计可领取金额
		    DocumentCalculator.paymentTakeHome(TxUnit.getConnection(), warehId, "RPO", "RPO_PPY", new String[] {"RPO_NUM"},
                    new Object[] { rpoNum }, "PP_TH_VAL");

			//═══更新流程档和操作副档 ══════
			BigDecimal lastStepNum = last_Step_Num==null?BigDecimal.ZERO:last_Step_Num;

			// 更新流程档
			stmt.prepare("INSERT INTO RPO_OP ("
							+ "RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID,"
							+ " RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID,"
							+ " PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM,"
							+ "TRBL_KIND,TRBL_TYPE, OPR_ID, OP_TIME, REMARKS )"
							+ "VALUES ("
							+ ":RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,"
							+ ":RPO_OP,:IS_REV,:CPD_UNIT_ID,:CPD_WAREH_ID,"
							+ ":PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,:REL_DOC_NUM,"
							+ ":TRBL_KIND,:TRBL_TYPE,:OPR_ID,:OP_TIME,:REMARKS) ");
			stmt.setString("RPO_NUM", rpoNum);
			// The new step number is LAST_STEP_NUM + 1, with null treated as 0: a fresh order gets
			// step 1, and one at step 4 gets step 5. The same value is written back to RPO below,
			// so the next step continues the sequence.
			stmt.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
			// OP_UNIT_ID receives the OWNER_ID from the session, while OPR_ID below receives the
			// session USER_ID. The two values differ.
			stmt.setBigDecimal("OP_UNIT_ID", userId);
			stmt.setBigDecimal("OP_WAREH_ID", warehId);
			stmt.setString("RPO_OP", "RG");
			stmt.setString("IS_REV", "F");
			stmt.setBigDecimal("CPD_UNIT_ID", null);
			stmt.setBigDecimal("CPD_WAREH_ID", null);
			stmt.setBigDecimal("PROD_ID", repProd);
			stmt.setString("REL_DOC_TYPE", null);
			stmt.setBigDecimal("REL_DOC_UNIT_ID", null);
			stmt.setString("REL_DOC_NUM", null);
			stmt.setString("TRBL_KIND", trbl_Kind);
			stmt.setString("TRBL_TYPE", trbl_Type);
			stmt.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			stmt.setString("REMARKS", null);
			stmt.executeUpdate();

			//更新整机单头：文件流水号
			stmt.prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
			stmt.setString("RPO_NUM", rpoNum);
			stmt.setBigDecimal("LAST_STEP_NUM",lastStepNum.add(BigDecimal.ONE));
			stmt.executeUpdate();

			//═══检整机时自动确认════════
			if(isStockManagement && repKind.equals("C") && isAutoAdmit){
            	RepairOrderHome repairOrderHome = (RepairOrderHome)WaiterFactory.getWaiter(RepairOrderHome.class);
            	HashMap data = new HashMap();
            	data.put("WAREH_ID", warehId);
            	data.put("REP_OP", "AM");
            	data.put("IS_REV", "F");
            	if(!repairOrderHome.process(new String[]{(String)argDocKey}, data, argBasicMessage)){throw new RemoteException(
						(String) argBasicMessage.value); }
			}
            // The wedge and the audit run last, so they see the fully registered order.
            WedgeManager.run(RepairOrderWaiter.class.getName() + ".register",
                    argDocKey);
            //审计
            Object[] sourceParams = {rpoNum};
            ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "REPAIR_ORDER_REGISTER",sourceParams);
			return argResult == null
					? (boolean) true
					: ((RepairOrderHome) WaiterFactory
							.getWaiter(RepairOrderHome.class))
							.get(argDocKey, argResult, argBasicMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, argBasicMessage);
			TxUnit.setRollback();
			return false;
		}
	}
}
