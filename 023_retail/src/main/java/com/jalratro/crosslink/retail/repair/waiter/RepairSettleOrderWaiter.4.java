package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RepairSettleOrderWaiter implements RepairSettleOrderHome {
    private static final ResourceBundle resources = ResourceBundle.getBundle(
            RepairSettleOrderWaiter.class.getPackage().getName() + ".Res");
    private static final String DETAIL_REMARKS_QUERY = "SELECT A.RPO_NUM, A.REMARKS FROM RPS_DTL A ";

    /**
     * Executes a repair settle order: marks it as executed, updates the linked repair
     * orders and posts the stock, retail bill and current account entries.
     *
     * @return true表示成功执行，false表示执行失败
     */
	public boolean execute(
			Object input,
			VariantHolder<Object> output,
			VariantHolder<String> error
	) throws RemoteException {
		try {

			// input is an array: [0] is the unit id and [1] is the settle order number. The same
			// array is passed to the extensions and to the read-back at the end.
			Object args[] = (Object[])input;
			final BigDecimal unitId = (BigDecimal)args[0];
			final String rpsNum = (String)args[1];
			// The caller's OWNER_ID is saved so that every temporary switch to another unit can
			// restore it.
			final BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID");
			NamedStatement statement =
				new NamedStatement(TxUnit.getConnection());
			// One server time is used for both the execution stamp and every operation step, so
			// all of them carry the same time.
			final Date txTime =
					((SysInformationHome)WaiterFactory.getWaiter(
								SysInformationHome.class)
							).now();
			final SysUserPaHome userPaHome =
					(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			// The caller must hold REPAIR_SETTLE_ORDER_EXECUTE. A refusal throws with the
			// validator's message before anything is written.
			if (!userPaHome
					.validate(
							null,
							"REPAIR_SETTLE_ORDER_EXECUTE",
							Global.UNKNOWN_ID,
							error
					)
			) {
				throw new Exception(error.value);
			}
			statement
					.prepare(
							"UPDATE RPS " +
							"SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME " +
							"WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS " +
							"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
					);
			statement.setString("NEW_PROGRESS", "EX");
			statement.setString("NEW_EFFECTIVE", "T");
			statement.setBigDecimal(
					"EXTR_ID",
					(BigDecimal)WaiterFactory.getSession().getContext().
							getTopic("USER_ID")
			);
			statement.setTimestamp("EXEC_TIME", new Timestamp(txTime.getTime()));
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("RPS_NUM", rpsNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			// The conditional update doubles as the state check. It matches only an order of this
			// unit and number that is at progress CK and neither suspended nor cancelled, and it
			// moves that order to EX and effective. Zero rows means the order is in any other
			// state or does not exist, and the whole transaction is rolled back.
			if (statement.executeUpdate() == 0) {
				throw
						new IllogicException(
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_DOC_CAN_NOT_BE_EXECUTED"
														),
												DataModel
														.getDefault()
														.getCaption(
																"RPS"
														),
												rpsNum
										)
						);
			}
			// Each linked repair order is rewritten with its own DOC_DATE. No value changes, but
			// the rows are written within this transaction before they are read and updated below.
			statement.prepare(
					"UPDATE RPO SET " +
					"DOC_DATE = DOC_DATE " +
					"WHERE EXISTS " +
					"(SELECT 1 " +
					"FROM RPS_DTL A " +
					"WHERE " +
					"A.UNIT_ID = :UNIT_ID " +
					"AND A.RPS_NUM = :RPS_NUM " +
					"AND A.RPO_NUM = RPO.RPO_NUM)"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("RPS_NUM", rpsNum);
			statement.executeUpdate();
			statement.prepare(
					"SELECT A.UNIT_HIER_ID, A.DS_INCLD, A.RT_INCLD, " +
					"A.FEE_INCLD, A.MON_INCLD, A.IS_REV " +
					"FROM RPS A " +
					"WHERE " +
					"A.UNIT_ID = :UNIT_ID " +
					"AND A.RPS_NUM = :RPS_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("RPS_NUM", rpsNum);
			ResultSet rs = statement.executeQuery();
			Object[] outputs = null;
			String _UNIT_HIER_ID = "";
			String _DS_INCLD = "";
			String _RT_INCLD = "";
			String _FEE_INCLD = "";
			String _MON_INCLD = "";
			String _IS_REV = "";
			// The row is present, because the guarded update above has just matched this order.
			rs.next();
			_UNIT_HIER_ID = rs.getString("UNIT_HIER_ID");
			_DS_INCLD = rs.getString("DS_INCLD");
			_RT_INCLD = rs.getString("RT_INCLD");
			_FEE_INCLD = rs.getString("FEE_INCLD");
			_MON_INCLD = rs.getString("MON_INCLD");
			_IS_REV = rs.getString("IS_REV");
			rs.close();
			this.checkConfirmable(input, error);
			// Any column whose group is not included is set to itself. This keeps the same
			// statement shape and leaves that settled flag untouched.
			statement
					.prepare(
							"UPDATE RPO SET " +
							(BoolStr.getBoolean(_DS_INCLD) ? 
									"DS_STLD = :DS_STLD, " : "DS_STLD = DS_STLD, "
							) +
							(BoolStr.getBoolean(_RT_INCLD) ? 
									"RT_STLD = :RT_STLD, " : "RT_STLD = RT_STLD, "
							) +
							(BoolStr.getBoolean(_FEE_INCLD) ? 
									"FEE_STLD = :FEE_STLD, " : "FEE_STLD = FEE_STLD, "
							) +
							(BoolStr.getBoolean(_MON_INCLD) ? 
									"MON_STLD = :MON_STLD" : "MON_STLD = MON_STLD"
							) + " " +
							"WHERE " +
							"EXISTS (SELECT 1 " +
							"FROM RPS_DTL " +
							"WHERE " +
							"UNIT_ID = :UNIT_ID " +
							"AND RPS_NUM = :RPS_NUM " +
							"AND RPO.RPO_NUM = RPO_NUM)"
					);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("RPS_NUM", rpsNum);
			// When not reversing, the settled flag takes the include flag's value, which is true
			// here. A reversal clears it to "F". The same rule applies to each of the four groups
			// below.
			if (BoolStr.getBoolean(_DS_INCLD)) {
				if (!BoolStr.getBoolean(_IS_REV)) {
					statement.setString("DS_STLD", _DS_INCLD);
				} else {
					statement.setString("DS_STLD", "F");
				}
			}
			if (BoolStr.getBoolean(_RT_INCLD)) {
				if (!BoolStr.getBoolean(_IS_REV)) {
					statement.setString("RT_STLD", _RT_INCLD);
				} else {
					statement.setString("RT_STLD", "F");
				}
			}
			if (BoolStr.getBoolean(_FEE_INCLD)) {
				if (!BoolStr.getBoolean(_IS_REV)) {
					statement.setString("FEE_STLD", _FEE_INCLD);
				} else {
					statement.setString("FEE_STLD", "F");
				}
			}
			if (BoolStr.getBoolean(_MON_INCLD)) {
				if (!BoolStr.getBoolean(_IS_REV)) {
					statement.setString("MON_STLD", _MON_INCLD);
				} else {
					statement.setString("MON_STLD", "F");
				}
			}
			statement.executeUpdate();
			// Each linked repair order's last step and its operating unit and warehouse are loaded
			// once, before any new steps are added.
			RecordSet rpsDetailRs = new RecordSet();
			statement.prepare(
					"SELECT B.RPO_NUM, C.JDG_RSLT, C.PROGRESS, C.REP_PROD_ID, " +
					"C.RPL_PROD_ID, C.LAST_STEP_NUM, D.OP_UNIT_ID, D.OP_WAREH_ID " +
					"FROM (((RPS A " +
					"INNER JOIN RPS_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RPS_NUM = B.RPS_NUM)) " +
					"INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) " +
					"LEFT OUTER JOIN RPO_OP D ON (C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("RPS_NUM", rpsNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rpsDetailRs);
			NamedStatement nameStatementB =
					new NamedStatement(TxUnit.getConnection());
			NamedStatement nameStatementC =
					new NamedStatement(TxUnit.getConnection());
			nameStatementB
				.prepare(
					"INSERT INTO RPO_OP(RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, " +
					"RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, " +
					"PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, " +
					"REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS) " +
					"VALUES(:RPO_NUM, :STEP_NUM, :OP_UNIT_ID, :OP_WAREH_ID, :RPO_OP, :IS_REV, " +
					":CPD_UNIT_ID, :CPD_WAREH_ID, :PROD_ID, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, " +
					":REL_DOC_NUM, :OPR_ID, :OP_TIME, :REMARKS)"
				);
			nameStatementC
				.prepare(
					"UPDATE RPO " +
					"SET LAST_STEP_NUM = :LAST_STEP_NUM " +
					"WHERE RPO_NUM = :RPO_NUM"
				);
			// One PS operation step is appended per repair order of this settle order. The new
			// step number is LAST_STEP_NUM + 1, for example 3 becomes 4, and the order is then
			// advanced to that step. LAST_STEP_NUM must not be null, because the add would fail
			// and roll everything back.
			for (int i = 0; i < rpsDetailRs.recordCount(); i++) {
				String rpoNum =
						rpsDetailRs.getRecord(i).getField("RPO_NUM").getString();
				BigDecimal repProdId = 
						rpsDetailRs.getRecord(i).getField("REP_PROD_ID").getNumber();
				BigDecimal lastStepNum = 
						rpsDetailRs.getRecord(i).getField("LAST_STEP_NUM").getNumber();
				BigDecimal opUnitId = 
						rpsDetailRs.getRecord(i).getField("OP_UNIT_ID").getNumber();
				BigDecimal opWarehId = 
						rpsDetailRs.getRecord(i).getField("OP_WAREH_ID").getNumber();
				// The warehouse and unit of the new step come from the order's current last step
				// through the left join, so they are null when no step row matches.
				nameStatementB.setString("RPO_NUM", rpoNum);
				nameStatementB.setBigDecimal(
						"STEP_NUM",
						lastStepNum.add(BigDecimal.ONE)
				);
				nameStatementB.setBigDecimal("OP_UNIT_ID", opUnitId);
				nameStatementB.setBigDecimal("OP_WAREH_ID", opWarehId);
				nameStatementB.setString("RPO_OP", "PS");
				// The step records the settle order's own reversal flag, so a reversal appears as
				// a reversed PS step rather than a removed one.
				nameStatementB.setString("IS_REV", _IS_REV);
				nameStatementB.setBigDecimal("CPD_UNIT_ID", null);
				nameStatementB.setBigDecimal("CPD_WAREH_ID", null);
				nameStatementB.setBigDecimal("PROD_ID", repProdId);
				nameStatementB.setString("REL_DOC_TYPE", "RPS");
				nameStatementB.setBigDecimal("REL_DOC_UNIT_ID", unitId);
				nameStatementB.setString("REL_DOC_NUM", rpsNum);
				nameStatementB.setBigDecimal(
						"OPR_ID",
						(BigDecimal)WaiterFactory.getSession().getContext().
								getTopic("USER_ID")
				);
				nameStatementB.setTimestamp(
						"OP_TIME", 
						new Timestamp(txTime.getTime())
				);
				nameStatementB.setString("REMARKS", null);
				nameStatementB.executeUpdate();
				nameStatementC
					.setBigDecimal("LAST_STEP_NUM", lastStepNum.add(BigDecimal.ONE));
				nameStatementC.setString("RPO_NUM", rpoNum);
				nameStatementC.executeUpdate();
			}
			nameStatementB.close();
			nameStatementC.close();
			// Parameter values read by environment use OWNER_ID from this map. It is cleared and
			// refilled for each unit checked.
			SysParameterHome stationHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
			VariantHolder voucherInfo = new VariantHolder();
			NamedStatement nameStatementD =
					new NamedStatement(TxUnit.getConnection());
			int ii = 0;
			HashMap parameters = new HashMap();
			parameters.put("OWNER_ID", unitId);
            CompanyHome companyHome = (CompanyHome)WaiterFactory.getWaiter(CompanyHome.class);
            VariantHolder companyRs = new VariantHolder();
            companyRs.value = new RecordSet();
			// Not reversing: goods move out along the chain first, delivery note before receipt,
			// then the retail notes and bills are generated. The else branch handles reversal with
			// the same flows taken in the opposite direction.
			if (!BoolStr.getBoolean(_IS_REV)) {
				if (BoolStr.getBoolean(_RT_INCLD)) {
					// Repaired or replaced items (R, L) of kind C that have a return warehouse.
					// Each distinct return warehouse gets one RTRT receipt covering the counts
					// grouped by product.
					RecordSet etruRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.RT_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
							"COUNT(B.REP_PROD_ID) AS QTY, B.REP_PROD_VAL " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.RT_WAREH_ID = :RT_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_PROD_VAL"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					// One receipt per distinct return warehouse. Its quantities are the repaired
					// products counted per product class, product and product value.
					for (int i = 0; i < etruRs.recordCount(); i++) {
						BigDecimal rtWarehId 
								= etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						this.postSettlementReceipts(
								unitId,
								rpsNum,
								rtUnitId,
								rtWarehId,
								null,
								null,
								"RTRT",
								BoolStr.getBoolean(_IS_REV),
								qtyRs,
								error
						);
					}
				}
				// Goods of kind C move from the return warehouse to the reclaim warehouse. Both
				// warehouses must be set, and one row is processed per distinct pair.
				if (BoolStr.getBoolean(_DS_INCLD)) {
					RecordSet etruRsB = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"DISTINCT B.RT_WAREH_ID, B.RCL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
							"F.OWNER_ID AS RCL_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.RT_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRsB
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
							"COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND " +
							"B.RT_WAREH_ID = :RT_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					for (int i = 0; i < etruRsB.recordCount(); i++) {
						BigDecimal rtWarehId 
								= etruRsB.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rclWarehId 
								= etruRsB.getRecord(i).getField("RCL_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= etruRsB.getRecord(i).getField("RT_UNIT_ID").getNumber();
						BigDecimal rclUnitId 
								= etruRsB.getRecord(i).getField("RCL_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						// When the two warehouses belong to different units, goods travel along
						// the unit hierarchy through each intermediate unit. Each unit on the path
						// sends a delivery note and receives through a receipt. When both belong
						// to the same unit, a local transfer is used instead.
						if ((rtUnitId == null || rclUnitId == null) || 
								rtUnitId.compareTo(rclUnitId) != 0
						) {
							statement.prepare(
									"SELECT UNIT_HIER_ID, HIERARCHY " +
									"FROM SYS_UNIT_HIER_DTL " +
									"WHERE UNIT_ID = :UNIT_ID " +
									"AND UNIT_HIER_ID = :UNIT_HIER_ID"
							);
							statement.setBigDecimal("UNIT_ID", rtUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", rclUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							// intermediate units between the two units in the hierarchy
							ArrayList tunList = new ArrayList();
							// hierB is expected to be a prefix of hierA, so what remains is the
							// path below the reclaim unit. For example, a reclaim path "1|5|" and
							// a return path "1|5|8|12" leave "8|12". Walking it backwards gives
							// [12, 8], with the reclaim unit itself dropped. A trailing empty
							// piece or a non-numeric piece makes new BigDecimal throw, and the
							// whole order rolls back.
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
								if (rclUnitId.compareTo(
										new BigDecimal(dsModifyingUnitValues[j])) != 0
									) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							// The first hop goes into the default transit warehouse of the first
							// intermediate unit. A missing value or a zero stops execution with
							// the company code in the message.
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							// The first delivery goes from the return side to the first
							// intermediate unit, or straight to the reclaim warehouse when the
							// path is empty.
							this
								.generateDeliveryNote(
									unitId,
									rpsNum,
									rtUnitId,
									rtWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rclUnitId,
									tunList.size() > 0 ? outTranWarehId : rclWarehId,
									"PURT",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							// For each intermediate unit, the receipt is booked from the previous
							// hop and then the delivery note is sent onward. inUnitId and
							// inWarehId carry the previous sender, so index 0 receives from the
							// return unit.
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}	
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == 0 ? rtUnitId : inUnitId,
										j == 0 ? rtWarehId : inWarehId,
										"SLRT",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == tunList.size() - 1 ? rclUnitId : (BigDecimal)tunList.get(j + 1),
										j == tunList.size() - 1 ? rclWarehId : inTranWarehId,
										"PURT",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							ii = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rclUnitId);
							// With repair stock management on for the reclaim unit, the final
							// receipt goes into its default repair holding warehouse instead of
							// the reclaim warehouse. That warehouse must be set and non-zero.
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal rhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rclUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            rhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							// The final receipt at the reclaim unit comes from the last
							// intermediate unit, or directly from the return side when there were
							// no intermediates.
							this
								.postSettlementReceipts(
									unitId,
									rpsNum,
									rclUnitId,
									isStockMgmt ? rhdWarehId : rclWarehId,
									tunList.size() > 0 ? inUnitId : rtUnitId,
									tunList.size() > 0 ? inWarehId : rtWarehId,
									"SLRT",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							// Same unit on both ends. With stock management on, goods are
							// transferred into the repair holding warehouse. Otherwise a transfer
							// is made only when the two warehouses differ.
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							if (isStockMgmt) {
								if (!companyHome.get(rtUnitId, companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal rhdWarehId =
										companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										rtUnitId,
										rtWarehId,
										rtUnitId,
										rhdWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										rtUnitId,
										rhdWarehId,
										rtUnitId,
										rtWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
							}
							// Without stock management, a local TRAN pair is made only when the
							// warehouses differ. Identical warehouses need no movement.
							if (!isStockMgmt && rtWarehId.compareTo(rclWarehId) != 0) {
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										rtUnitId,
										rtWarehId,
										rtUnitId,
										rclWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										rtUnitId,
										rclWarehId,
										rtUnitId,
										rtWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
							}
						}
					}
					RecordSet c1tRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
							"F.OWNER_ID AS RCL_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.REG_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL " +
							"GROUP BY B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
					);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "I");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							c1tRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
							"COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND " +
							"B.REG_WAREH_ID = :REG_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID AND " +
							"B.IS_CMS = :IS_CMS " +
							"GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "I");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					int ik = 0;
					for (int i = 0; i < c1tRs.recordCount(); i++) {
						BigDecimal regWarehId 
								= c1tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
						BigDecimal rclWarehId 
								= c1tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
						BigDecimal regUnitId 
								= c1tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
						BigDecimal rclUnitId 
								= c1tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
						String isCms = c1tRs.getRecord(i).getField("IS_CMS").getString();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
						nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
						nameStatementD.setString("IS_CMS", isCms);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						if ((regUnitId == null || rclUnitId == null) || 
								regUnitId.compareTo(rclUnitId) != 0
						) {
							statement.prepare(
									"SELECT UNIT_HIER_ID, HIERARCHY " +
									"FROM SYS_UNIT_HIER_DTL " +
									"WHERE UNIT_ID = :UNIT_ID " +
									"AND UNIT_HIER_ID = :UNIT_HIER_ID"
							);
							statement.setBigDecimal("UNIT_ID", regUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", rclUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
								if (rclUnitId.compareTo(
										new BigDecimal(dsModifyingUnitValues[j])) != 0
									) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							ik = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal warehId = null;
							// With stock management at the registration unit, goods leave from its
							// repair holding warehouse instead of the registration warehouse.
							if (isStockMgmt) {
								if (!companyHome.get(regUnitId, companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal rhdWarehId =
										companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								warehId = rhdWarehId;
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							this
								.generateDeliveryNote(
									unitId,
									rpsNum,
									regUnitId,
									isStockMgmt ? warehId : regWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rclUnitId,
									tunList.size() > 0 ? outTranWarehId : rclWarehId,
									"PURT",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}	
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == 0 ? regUnitId : (BigDecimal)tunList.get(j + 1),
										j == 0 ? regWarehId : inTranWarehId,
										"SLRT",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == tunList.size() - 1 ? rclUnitId : (BigDecimal)tunList.get(j + 1),
										j == tunList.size() - 1 ? rclWarehId : inTranWarehId,
										"PURT",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							ik = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rclUnitId);
							boolean isRclStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal rhdWarehId = null;
							if (isRclStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rclUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            rhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										rclUnitId,
										isRclStockMgmt ? rhdWarehId : rclWarehId,
										tunList.size() > 0 ? inUnitId : regUnitId,
										tunList.size() > 0 ? inWarehId : regWarehId,
										"SLRT",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							// Same unit: a local transfer is made only without stock management
							// and only when the warehouses differ.
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& regWarehId.compareTo(rclWarehId) != 0) {
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										regUnitId,
										regWarehId,
										rclUnitId,
										rclWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
										.postSettlementReceipts(
												unitId,
												rpsNum,
												rclUnitId,
												rclWarehId,
												regUnitId,
												regWarehId,
												"TRAN",
												BoolStr.getBoolean(_IS_REV),
												qtyRs,
												error
											);
							}
						}
					}
					// Replaced items (L) of kind C: the replacement product travels from the
					// issuing warehouse back to the return side. Quantities count RPL_PROD_ID
					// instead of the repaired product.
					RecordSet c3tRs = new RecordSet();
					statement
						.prepare(
							"SELECT DISTINCT " +
							"B.RT_WAREH_ID, B.RIS_WAREH_ID, B.STL_WAREH_ID, " +
							"E.OWNER_ID AS RT_UNIT_ID, " +
							"F.OWNER_ID AS RIS_UNIT_ID, G.OWNER_ID AS STL_UNIT_ID " +
							"FROM (((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH G ON (B.STL_WAREH_ID = G.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.RT_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
								c3tRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
							"COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.RT_WAREH_ID = :RT_WAREH_ID " +
							"AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "L");
					int iklm = 0;
					for (int i = 0; i < c3tRs.recordCount(); i++){
						BigDecimal rtWarehId 
								= c3tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal risWarehId	
								= c3tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
						BigDecimal stlWarehId	
								= c3tRs.getRecord(i).getField("STL_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= c3tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();							
						BigDecimal risUnitId 
								= c3tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
						BigDecimal stlUnitId 
								= c3tRs.getRecord(i).getField("STL_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						if ((rtUnitId == null || risUnitId == null) || 
								rtUnitId.compareTo(risUnitId) != 0
						) {
							statement.prepare(
									"SELECT UNIT_HIER_ID, HIERARCHY " +
									"FROM SYS_UNIT_HIER_DTL " +
									"WHERE UNIT_ID = :UNIT_ID"
							);
							statement.setBigDecimal("UNIT_ID", rtUnitId);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", risUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							// This path is read forward, so the order of the intermediate units is
							// the reverse of the repaired-goods flows above.
							for (int j = 0; j < dsModifyingUnitValues.length; j++) {
								if (risUnitId.compareTo(
										new BigDecimal(dsModifyingUnitValues[j])) != 0
									) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklm = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", risUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal risRhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(risUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            risRhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							// The sender's warehouse depends on stock management at the issuing
							// unit. With it on, the settlement warehouse is used when the
							// settlement unit is the issuing unit, and the repair holding
							// warehouse otherwise. With it off, the issuing warehouse is used.
							this
								.generateDeliveryNote(
									unitId,
									rpsNum,
									risUnitId,
									isStockMgmt ? (stlUnitId.compareTo(risUnitId) == 0 ? stlWarehId : risRhdWarehId) : risWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rtUnitId,
									tunList.size() > 0 ? outTranWarehId : rtWarehId,
									"SELL",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								// Index 0 receives from the issuing unit. When stock management is
								// on there, the warehouse is the repair holding one, matching the
								// warehouse the first note was sent from.
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == 0 ? risUnitId : inUnitId,
										j == 0 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId,
										"PURC",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == tunList.size() - 1 ? rtUnitId : (BigDecimal)tunList.get(j + 1),
										j == tunList.size() - 1 ? rtWarehId : inTranWarehId,
										"SELL",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							iklm = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							boolean isRtStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							// With stock management at the return unit and settlement at that same
							// unit, goods are received into the repair holding warehouse. They are
							// then moved by transfer from the settlement warehouse to the return
							// warehouse, but only when the two differ.
							if (isRtStockMgmt && stlUnitId.compareTo(rtUnitId) == 0) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rtUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            BigDecimal rhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										rtUnitId,
										rhdWarehId,
										tunList.size() > 0 ? inUnitId : risUnitId,
										tunList.size() > 0 ? inWarehId : risWarehId,
										"PURC",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								if (stlWarehId.compareTo(rtWarehId) != 0) {
									this
										.generateDeliveryNote(
											unitId,
											rpsNum,
											rtUnitId,
											stlWarehId,
											rtUnitId,
											rtWarehId,
											"TRAN",
											BoolStr.getBoolean(_IS_REV),
											qtyRs,
											error
										);
									this
										.postSettlementReceipts(
											unitId,
											rpsNum,
											rtUnitId,
											rtWarehId,
											rtUnitId,
											stlWarehId,
											"TRAN",
											BoolStr.getBoolean(_IS_REV),
											qtyRs,
											error
										);
								}
							}
							// In every other case the receipt goes straight into the return
							// warehouse.
							if (!isRtStockMgmt || stlUnitId.compareTo(rtUnitId) != 0) {
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										rtUnitId,
										rtWarehId,
										tunList.size() > 0 ? inUnitId : risUnitId,
										tunList.size() > 0 ? inWarehId : risWarehId,
										"PURC",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
							}
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& rtWarehId.compareTo(risWarehId) != 0) {
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										risUnitId,
										risWarehId,
										rtUnitId,
										rtWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
										.postSettlementReceipts(
												unitId,
												rpsNum,
												rtUnitId,
												rtWarehId,
												rtUnitId,
												risWarehId,
												"TRAN",
												BoolStr.getBoolean(_IS_REV),
												qtyRs,
												error
											);
							}
						}
					}
					// Replaced items of kind I: the replacement moves from the issuing warehouse
					// back to the registration warehouse.
					RecordSet c4tRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
							"F.OWNER_ID AS RIS_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.REG_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL " +
							"GROUP BY B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
					);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "I");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							c4tRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
							"COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
							"AND B.IS_CMS = :IS_CMS " +
							"GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "I");
					nameStatementD.setString("JDG_RSLT1", "L");
					int iklmn = 0;
					for (int i = 0; i < c4tRs.recordCount(); i++) {
						BigDecimal regWarehId 
								= c4tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
						BigDecimal risWarehId 
								= c4tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
						BigDecimal regUnitId 
								= c4tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
						BigDecimal risUnitId 
								= c4tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
						String isCms = c4tRs.getRecord(i).getField("IS_CMS").getString();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
						nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
						nameStatementD.setString("IS_CMS", isCms);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						// Here the registration unit's path is expected to extend the issuing
						// unit's path, so the substring is taken from hierB using hierA's length.
						if (regUnitId.compareTo(risUnitId) != 0) {
							statement.prepare(
									"SELECT UNIT_HIER_ID, HIERARCHY " +
									"FROM SYS_UNIT_HIER_DTL " +
									"WHERE UNIT_ID = :UNIT_ID " +
									"AND UNIT_HIER_ID = :UNIT_HIER_ID"
							);
							statement.setBigDecimal("UNIT_ID", risUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", regUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierB.substring(hierA.length()).split("\\|");
							for (int j = 0; j < dsModifyingUnitValues.length; j++) {
								if (risUnitId.compareTo(
										new BigDecimal(dsModifyingUnitValues[j])) != 0
									) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklmn = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", risUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal risRhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(risUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            risRhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							this
								.generateDeliveryNote(
									unitId,
									rpsNum,
									risUnitId,
									isStockMgmt ? risRhdWarehId : risWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : regUnitId,
									tunList.size() > 0 ? outTranWarehId : regWarehId,
									"SELL",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == 0 ? risUnitId : inUnitId,
										j == 0 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId,
										"PURC",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == tunList.size() - 1 ? regUnitId : (BigDecimal)tunList.get(j + 1),
										j == tunList.size() - 1 ? regWarehId : inTranWarehId,
										"SELL",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							// The final receipt at the registration unit uses the last hop's unit
							// and warehouse. With no intermediate units, both are still null.
							this
								.postSettlementReceipts(
									unitId,
									rpsNum,
									regUnitId,
									regWarehId,
									inUnitId,
									inWarehId,
									"PURC",
									BoolStr.getBoolean(_IS_REV),
									qtyRs,
									error
								);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& regWarehId.compareTo(risWarehId) != 0) {
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										risUnitId,
										risWarehId,
										regUnitId,
										regWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										regUnitId,
										regWarehId,
										regUnitId,
										risWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										qtyRs,
										error
									);
							}
						}
					}
				}
				// Replaced items of kind C get a RETL delivery note per return warehouse, with no
				// counterpart unit or warehouse.
				if (BoolStr.getBoolean(_RT_INCLD)) {
					RecordSet etruRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
							"AND B.RT_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
							"COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
							"AND B.RT_WAREH_ID = :RT_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "L");
					for (int i = 0; i < etruRs.recordCount(); i++) {
						BigDecimal rtWarehId 
								= etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						this
							.generateDeliveryNote(
								unitId,
								rpsNum,
								rtUnitId,
								rtWarehId,
								null,
								null,
								"RETL",
								BoolStr.getBoolean(_IS_REV),
								qtyRs,
								error
							);
					}
					// Retail bills are created only when the REPAIR_RETAIL_BILL_GENERATE parameter
					// is true. One bill is made per repair order that has a return warehouse.
					if (BoolStr.getBoolean(stationHome.getValue("REPAIR_RETAIL_BILL_GENERATE"))) {
						RecordSet retailRs = new RecordSet();
						statement
							.prepare(
								"SELECT " +
								"A.RPO_NUM, B.REG_WAREH_ID, B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
								"B.REP_PROD_ID, B.RPL_PROD_ID, G.PROD_CLS_ID, B.JDG_RSLT " +
								"FROM (((((RPS_DTL A " +
								"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
								"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
								"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
								"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
								"INNER JOIN PRODUCT G ON (B.REP_PROD_ID = G.PROD_ID))" +
								"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
								"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
								"AND B.RT_WAREH_ID IS NOT NULL "
							);
						statement.setBigDecimal("UNIT_ID", unitId);
						statement.setString("RPS_NUM", rpsNum);
						statement.setString("REP_KIND", "C");
						statement.setString("JDG_RSLT1", "R");
						statement.setString("JDG_RSLT2", "L");
						RecordSetHelper.loadFromResultSet(
								statement.executeQuery(),
								retailRs
						);
						RetailBillHome retailBillHome = (RetailBillHome)WaiterFactory.getWaiter(RetailBillHome.class);
				        VariantHolder structure = new VariantHolder();
				        RecordSet[] structureSets = new RecordSet[7];
				        structureSets[0] = new RecordSet();
				        structureSets[1] = new RecordSet();
				        structureSets[2] = new RecordSet();
				        structure.value = structureSets;
						if (!retailBillHome.getStructure(
		                        structure,
		                        error)
		                   ) {
			                throw new Exception(error.value);
			            }
					    RecordSet retailBillForm = ((RecordSet[])structure.value)[0];
						RecordSet retailBillFormB = ((RecordSet[])structure.value)[1];
						statement
							.prepare(
								"UPDATE RPO SET " +
								"STL_RLB_NUM = :RLB_NUM " +
								"WHERE RPO_NUM = :RPO_NUM"
							);
						NamedStatement nameStatementE = 
								new NamedStatement(TxUnit.getConnection());
						nameStatementE
							.prepare(
								"UPDATE RLB A SET " +
								"A.PROGRESS = :PROGRESS, A.EFFECTIVE = :EFFECTIVE, " +
								"A.REVERSED = :REVERSED " +
								"WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM"
						);
					    RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);
				        BigDecimal lastProdClsId = Global.UNKNOWN_ID;
				        PriceValue priceInfo = null;
				        VariantHolder priceInfoRs = new VariantHolder();
						for (int i = 0; i < retailRs.recordCount(); i++) {
							BigDecimal rtUnitId 
									= retailRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
							BigDecimal rtWarehId 
									= retailRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
							String jdgRslt = retailRs.getRecord(i).getField("JDG_RSLT").getString();
							// The header set is cleared for every bill, so each add carries
							// exactly one header row.
							retailBillForm.clear();
							Record retailBillRecord = retailBillForm.append();
							retailBillRecord.getField("SHOP_ID").setNumber(rtWarehId);
							retailBillRecord.getField("UNIT_ID").setNumber(rtUnitId);
							retailBillRecord.getField("SHOP_TYPE").setString("SS");
							retailBillRecord.getField("LOC_ADOPTED").setString("F");
							retailBillRecord.getField("RLB_KIND").setString("S");
							retailBillRecord.getField("CUST_VALD").setString("T");
							retailBillRecord.getField("APV_REQD").setString("F");
							retailBillRecord.getField("EFFECTIVE").setString("F");
							retailBillRecord.getField("PROGRESS").setString("PS");
							retailBillRecord.getField("REVERSED").setString("F");
							retailBillRecord.getField("IS_REV").setString("F");
							retailBillRecord.getField("BK_RLB_NUM").setString("RPO");
							retailBillRecord.post();
							Record retailBillRecordB = retailBillFormB.append();
							BigDecimal curProdClsid = retailRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
							// The price is looked up again only when the product class changes
							// from the previous row. It is cached for consecutive rows of the same
							// class. UNKNOWN_ID as the start value forces the first lookup.
							if (!lastProdClsId.equals(curProdClsid)) {
					            if (!retailPriceHome
					                    .get(
					                        rtUnitId,
					                        rtWarehId,
					                        "PB",
					                        curProdClsid,
					                        priceInfoRs,
					                        error)
					                   ) {
					                throw new IllogicException(error.value);
					            }
					            priceInfo = (PriceValue)priceInfoRs.value;
					            lastProdClsId = curProdClsid;
					        }
							retailBillRecordB.getField("LINE_NUM").setNumber(new BigDecimal((i + 1)));
							retailBillRecordB.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("REP_PROD_ID").getNumber());
							retailBillRecordB.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
							retailBillRecordB.getField("DISC_RATE").setNumber(priceInfo.discountRate);
							retailBillRecordB.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
							// When not reversing, the repaired product is a return line with
							// quantity -1. A reversal turns it into +1.
							if (BoolStr.getBoolean(_IS_REV)) {
								retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE);
							} else {
								retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE.negate());
							}
							// The value is the final price times the quantity, rounded half-up to
							// 2 places. For example, 99.90 × -1 gives -99.90.
							retailBillRecordB.getField("VAL").setNumber(
									new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordB.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
							);
							retailBillRecordB.getField("RT_MODE").setString("NM");
							retailBillRecordB.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.post();
							// A replacement adds a second line for the replacement product. It has
							// the opposite quantity sign to the first line and uses the same price
							// lookup.
							if (jdgRslt != null && jdgRslt.equals("L")) {
								Record retailBillRecordC = retailBillFormB.append();
								retailBillRecordC.getField("LINE_NUM").setNumber(new BigDecimal((i + 2)));
								retailBillRecordC.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("RPL_PROD_ID").getNumber());
								retailBillRecordC.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
								retailBillRecordC.getField("DISC_RATE").setNumber(priceInfo.discountRate);
								retailBillRecordC.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
								if (BoolStr.getBoolean(_IS_REV)) {
									retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE.negate());
								} else {
									retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE);
								}
								retailBillRecordC.getField("VAL").setNumber(
										new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordC.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
								);
								retailBillRecordC.getField("RT_MODE").setString("NM");
								retailBillRecordC.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.post();
							}
							DeltaRecordSet[] deltaRecordSet =
			                    new DeltaRecordSet[7];
			                deltaRecordSet[0] = new DeltaRecordSet();
			                deltaRecordSet[1] = new DeltaRecordSet();
			                deltaRecordSet[2] = new DeltaRecordSet();
		                    RecordSetHelper.saveToDeltaRecordSet(
		                            retailBillForm,
		                            deltaRecordSet[0]
		                           );
		                    RecordSetHelper.saveToDeltaRecordSet(
		                            retailBillFormB,
		                            deltaRecordSet[1]
		                           );
		                    VariantHolder addRsA = new VariantHolder();
		                    VariantHolder addRsB = new VariantHolder();
				            // The bill is added under the return unit's OWNER_ID with a temporary
				            // passkey. The finally block restores the caller's OWNER_ID and
				            // revokes the passkey only if it was not held before.
				            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rtUnitId);
				            boolean hasPasskey = userPaHome.hasPasskey();
				            userPaHome.grantPasskey();
				            try {
					            if (!retailBillHome
					                    .add(
					                        null,
					                        deltaRecordSet,
					                        addRsA,
					                        addRsB,
					                        error
					                       )
					               ) {
					                throw new Exception(error.value);
					            }
				            } finally {
				            	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
				            	}
				            	WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
							}
						    // The add result holds the new bill's shop id at [0] and its number at
						    // [1]. These feed the status update and the link written back to the
						    // repair order.
						    BigDecimal newShopId = (BigDecimal)((Object[])addRsA.value)[0];
						    String newRlbNum = (String)((Object[])addRsA.value)[1];
							// The generated bill is marked PS, effective and reversed directly,
							// and its number is stored on the order as STL_RLB_NUM.
							nameStatementE.setString("PROGRESS", "PS");
							nameStatementE.setString("EFFECTIVE", "T");
							nameStatementE.setString("REVERSED", "T");
							nameStatementE.setBigDecimal("SHOP_ID", newShopId);
							nameStatementE.setString("RLB_NUM", newRlbNum);
							nameStatementE.executeUpdate();
							statement.setString("RLB_NUM", newRlbNum);
							statement.setString("RPO_NUM", retailRs.getRecord(i).getField("RPO_NUM").getString());
							statement.executeUpdate();
						}
						nameStatementE.close();
					}
				}
			} else {
				// Reversal: the replacement-only RETL notes and the retail bills are produced
				// first, before the stock chains are undone.
				if (BoolStr.getBoolean(_RT_INCLD)) {
					RecordSet etruRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
							"AND B.RT_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
							"COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1) " +
							"AND B.RT_WAREH_ID = :RT_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE, B.RPL_PROD_VAL"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "L");
					for (int i = 0; i < etruRs.recordCount(); i++) {
						BigDecimal rtWarehId 
								= etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						this
							.generateDeliveryNote(
								unitId,
								rpsNum,
								rtUnitId,
								rtWarehId,
								null,
								null,
								"RETL",
								BoolStr.getBoolean(_IS_REV),
								qtyRs,
								error
							);
					}
					if (BoolStr.getBoolean(stationHome.getValue("REPAIR_RETAIL_BILL_GENERATE"))) {
						RecordSet retailRs = new RecordSet();
						statement
							.prepare(
								"SELECT " +
								"A.RPO_NUM, B.REG_WAREH_ID, B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, " +
								"B.REP_PROD_ID, B.RPL_PROD_ID, G.PROD_CLS_ID, B.JDG_RSLT " +
								"FROM (((((RPS_DTL A " +
								"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
								"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
								"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
								"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
								"INNER JOIN PRODUCT G ON (B.REP_PROD_ID = G.PROD_ID))" +
								"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
								"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
								"AND B.RT_WAREH_ID IS NOT NULL "
							);
						statement.setBigDecimal("UNIT_ID", unitId);
						statement.setString("RPS_NUM", rpsNum);
						statement.setString("REP_KIND", "C");
						statement.setString("JDG_RSLT1", "R");
						statement.setString("JDG_RSLT2", "L");
						RecordSetHelper.loadFromResultSet(
								statement.executeQuery(),
								retailRs
						);
						RetailBillHome retailBillHome = (RetailBillHome)WaiterFactory.getWaiter(RetailBillHome.class);
				        VariantHolder structure = new VariantHolder();
				        RecordSet[] structureSets = new RecordSet[7];
				        structureSets[0] = new RecordSet();
				        structureSets[1] = new RecordSet();
				        structureSets[2] = new RecordSet();
				        structure.value = structureSets;
						if (!retailBillHome.getStructure(
		                        structure,
		                        error)
		                   ) {
			                throw new Exception(error.value);
			            }
					    RecordSet retailBillForm = ((RecordSet[])structure.value)[0];
						RecordSet retailBillFormB = ((RecordSet[])structure.value)[1];
						statement
							.prepare(
								"UPDATE RPO SET " +
								"STL_RLB_NUM = :RLB_NUM " +
								"WHERE RPO_NUM = :RPO_NUM"
							);
						NamedStatement nameStatementE = 
								new NamedStatement(TxUnit.getConnection());
						nameStatementE
							.prepare(
								"UPDATE RLB A SET " +
								"A.PROGRESS = :PROGRESS, A.EFFECTIVE = :EFFECTIVE, " +
								"A.REVERSED = :REVERSED " +
								"WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM"
						);
					    RetailPriceHome retailPriceHome = (RetailPriceHome)WaiterFactory.getWaiter(RetailPriceHome.class);
				        BigDecimal lastProdClsId = Global.UNKNOWN_ID;
				        PriceValue priceInfo = null;
				        VariantHolder priceInfoRs = new VariantHolder();
						for (int i = 0; i < retailRs.recordCount(); i++) {
							BigDecimal rtUnitId 
									= retailRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
							BigDecimal rtWarehId 
									= retailRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
							String jdgRslt = retailRs.getRecord(i).getField("JDG_RSLT").getString();
							retailBillForm.clear();
							Record retailBillRecord = retailBillForm.append();
							retailBillRecord.getField("SHOP_ID").setNumber(rtWarehId);
							retailBillRecord.getField("UNIT_ID").setNumber(rtUnitId);
							retailBillRecord.getField("SHOP_TYPE").setString("SS");
							retailBillRecord.getField("LOC_ADOPTED").setString("F");
							retailBillRecord.getField("RLB_KIND").setString("S");
							retailBillRecord.getField("CUST_VALD").setString("T");
							retailBillRecord.getField("APV_REQD").setString("F");
							retailBillRecord.getField("EFFECTIVE").setString("F");
							retailBillRecord.getField("PROGRESS").setString("PS");
							retailBillRecord.getField("REVERSED").setString("F");
							retailBillRecord.getField("IS_REV").setString("F");
							retailBillRecord.getField("BK_RLB_NUM").setString("RPO");
							retailBillRecord.post();
							Record retailBillRecordB = retailBillFormB.append();
							BigDecimal curProdClsid = retailRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
							if (!lastProdClsId.equals(curProdClsid)) {
					            if (!retailPriceHome
					                    .get(
					                        rtUnitId,
					                        rtWarehId,
					                        "PB",
					                        curProdClsid,
					                        priceInfoRs,
					                        error)
					                   ) {
					                throw new IllogicException(error.value);
					            }
					            priceInfo = (PriceValue)priceInfoRs.value;
					            lastProdClsId = curProdClsid;
					        }
							retailBillRecordB.getField("LINE_NUM").setNumber(new BigDecimal((i + 1)));
							retailBillRecordB.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("REP_PROD_ID").getNumber());
							retailBillRecordB.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
							retailBillRecordB.getField("DISC_RATE").setNumber(priceInfo.discountRate);
							retailBillRecordB.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
							if (BoolStr.getBoolean(_IS_REV)) {
								retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE);
							} else {
								retailBillRecordB.getField("QTY").setNumber(BigDecimal.ONE.negate());
							}
							retailBillRecordB.getField("VAL").setNumber(
									new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordB.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
							);
							retailBillRecordB.getField("RT_MODE").setString("NM");
							retailBillRecordB.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
							retailBillRecordB.post();
							if (jdgRslt != null && jdgRslt.equals("L")) {
								Record retailBillRecordC = retailBillFormB.append();
								retailBillRecordC.getField("LINE_NUM").setNumber(new BigDecimal((i + 2)));
								retailBillRecordC.getField("PROD_ID").setNumber(retailRs.getRecord(i).getField("RPL_PROD_ID").getNumber());
								retailBillRecordC.getField("UNIT_PRICE").setNumber(priceInfo.unitPrice);
								retailBillRecordC.getField("DISC_RATE").setNumber(priceInfo.discountRate);
								retailBillRecordC.getField("FNL_PRICE").setNumber(priceInfo.finalPrice);
								if (BoolStr.getBoolean(_IS_REV)) {
									retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE.negate());
								} else {
									retailBillRecordC.getField("QTY").setNumber(BigDecimal.ONE);
								}
								retailBillRecordC.getField("VAL").setNumber(
										new BigDecimal((priceInfo.finalPrice.doubleValue() * (retailBillRecordC.getField("QTY").getNumber().doubleValue()))).setScale(2, BigDecimal.ROUND_HALF_UP)
								);
								retailBillRecordC.getField("RT_MODE").setString("NM");
								retailBillRecordC.getField("ORG_UNIT_PRICE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("ORG_DISC_RATE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("ORG_FNL_PRICE").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.getField("GROUP_ID").setNumber(Global.UNKNOWN_ID);
								retailBillRecordC.post();
							}
							DeltaRecordSet[] deltaRecordSet =
			                    new DeltaRecordSet[7];
			                deltaRecordSet[0] = new DeltaRecordSet();
			                deltaRecordSet[1] = new DeltaRecordSet();
			                deltaRecordSet[2] = new DeltaRecordSet();
		                    RecordSetHelper.saveToDeltaRecordSet(
		                            retailBillForm,
		                            deltaRecordSet[0]
		                           );
		                    RecordSetHelper.saveToDeltaRecordSet(
		                            retailBillFormB,
		                            deltaRecordSet[1]
		                           );
		                    VariantHolder addRsA = new VariantHolder();
		                    VariantHolder addRsB = new VariantHolder();
				            WaiterFactory.getSession().getContext()
					                .registerTopic("OWNER_ID", rtUnitId);
				            boolean hasPasskey = userPaHome.hasPasskey();
				            userPaHome.grantPasskey();
				            try {
					            if (!retailBillHome
					                    .add(
					                        null,
					                        deltaRecordSet,
					                        addRsA,
					                        addRsB,
					                        error
					                       )
					               ) {
					                throw new Exception(error.value);
					            }
				            } finally {
				            	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
				            	}
				            	WaiterFactory.getSession().getContext()
	                				.registerTopic("OWNER_ID", ownerId);
							}
						    BigDecimal newShopId = (BigDecimal)((Object[])addRsA.value)[0];
						    String newRlbNum = (String)((Object[])addRsA.value)[1];
							nameStatementE.setString("PROGRESS", "PS");
							nameStatementE.setString("EFFECTIVE", "T");
							nameStatementE.setString("REVERSED", "T");
							nameStatementE.setBigDecimal("SHOP_ID", newShopId);
							nameStatementE.setString("RLB_NUM", newRlbNum);
							nameStatementE.executeUpdate();
							statement.setString("RLB_NUM", newRlbNum);
							statement.setString("RPO_NUM", retailRs.getRecord(i).getField("RPO_NUM").getString());
							statement.executeUpdate();
						}
						nameStatementE.close();
					}
				}
				if (BoolStr.getBoolean(_DS_INCLD)) {
					RecordSet etruRsB = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, " +
							"F.OWNER_ID AS RIS_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.REG_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL " +
							"GROUP BY B.REG_WAREH_ID, B.RIS_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID"
					);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "I");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRsB
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, " +
							"COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 " +
							"AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID " +
							"AND B.IS_CMS = :IS_CMS " +
							"GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "I");
					nameStatementD.setString("JDG_RSLT1", "L");
					int ik = 0;
					for (int i = 0; i < etruRsB.recordCount(); i++) {
						BigDecimal regWarehId 
								= etruRsB.getRecord(i).getField("REG_WAREH_ID").getNumber();
						BigDecimal risWarehId 
								= etruRsB.getRecord(i).getField("RIS_WAREH_ID").getNumber();
						BigDecimal regUnitId 
								= etruRsB.getRecord(i).getField("REG_UNIT_ID").getNumber();
						BigDecimal risUnitId 
								= etruRsB.getRecord(i).getField("RIS_UNIT_ID").getNumber();
						String isCms = etruRsB.getRecord(i).getField("IS_CMS").getString();
						RecordSet c1tRs = new RecordSet();
						nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
						nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
						nameStatementD.setString("IS_CMS", isCms);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								c1tRs
						);
						if (regUnitId.compareTo(risUnitId) != 0) {
							statement.prepare(
									"SELECT UNIT_HIER_ID, HIERARCHY " +
									"FROM SYS_UNIT_HIER_DTL " +
									"WHERE UNIT_ID = :UNIT_ID " +
									"AND UNIT_HIER_ID = :UNIT_HIER_ID"
							);
							statement.setBigDecimal("UNIT_ID", risUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", regUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierB.substring(hierA.length()).split("\\|");
							// The path is walked backwards here, the opposite order from the
							// forward move, so hops run from the registration side toward the
							// issuing side.
							for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
								if (risUnitId.compareTo(
										new BigDecimal(dsModifyingUnitValues[j])) != 0
									) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							ik = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", risUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal rhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(risUnitId, companyRs, error))
									throw new Exception(error.value);

					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            rhdWarehId =
					                    companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							// The first posting is a receipt at the registration unit from the
							// first intermediate unit, or from the issuing unit when there are
							// none.
							this
								.postSettlementReceipts(
									unitId,
									rpsNum,
									regUnitId,
									regWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
									tunList.size() > 0 ? outTranWarehId : risWarehId,
									"PURC",
									BoolStr.getBoolean(_IS_REV),
									c1tRs,
									error
								);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == 0 ? regUnitId : (BigDecimal)tunList.get(j + 1),
										j == 0 ? regWarehId : inTranWarehId,
										"SELL",
										BoolStr.getBoolean(_IS_REV),
										c1tRs,
										error
									);
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										(BigDecimal)tunList.get(j),
										outTunWarehId,
										j == tunList.size() - 1 ? risUnitId : inUnitId,
										j == tunList.size() - 1 ? (isStockMgmt ? rhdWarehId : risWarehId) : inWarehId,
										"PURC",
										BoolStr.getBoolean(_IS_REV),
										c1tRs,
										error
									);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							// The last note leaves the issuing unit. When stock management is on
							// there, it leaves from the repair holding warehouse.
							this
								.generateDeliveryNote(
									unitId,
									rpsNum,
									risUnitId,
									isStockMgmt ? rhdWarehId : risWarehId,
									tunList.size() > 0 ? inUnitId : regUnitId,
									tunList.size() > 0 ? inWarehId : regWarehId,
									"SELL",
									BoolStr.getBoolean(_IS_REV),
									c1tRs,
									error
								);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& regWarehId.compareTo(risWarehId) != 0) {
								this
									.postSettlementReceipts(
										unitId,
										rpsNum,
										regUnitId,
										regWarehId,
										regUnitId,
										risWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										c1tRs,
										error
									);
								this
									.generateDeliveryNote(
										unitId,
										rpsNum,
										risUnitId,
										risWarehId,
										regUnitId,
										regWarehId,
										"TRAN",
										BoolStr.getBoolean(_IS_REV),
										c1tRs,
										error
									);
							}
						}
					}
					// Reversal of the kind C replacement flow. With stock management and
					// settlement at the return unit, the transfer undo comes before the receipt
					// into the holding warehouse.
					RecordSet c3tRs = new RecordSet();
					statement.prepare("SELECT DISTINCT B.RT_WAREH_ID, B.RIS_WAREH_ID, B.STL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, F.OWNER_ID AS RIS_UNIT_ID, G.OWNER_ID AS STL_UNIT_ID FROM (((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RIS_WAREH_ID = F.WAREH_ID)) LEFT OUTER JOIN WAREH G ON (B.STL_WAREH_ID = G.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 AND B.RT_WAREH_ID IS NOT NULL AND B.RIS_WAREH_ID IS NOT NULL ");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "L");
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), c3tRs);
					nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.RPL_PROD_ID AS PROD_ID, COUNT(B.RPL_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.RPL_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT = :JDG_RSLT1 AND B.RT_WAREH_ID = :RT_WAREH_ID AND B.RIS_WAREH_ID = :RIS_WAREH_ID GROUP BY C.PROD_CLS_ID, B.RPL_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "L");
					int iklm = 0;
					for (int i = 0; i < c3tRs.recordCount(); i++) {
						BigDecimal rtWarehId = c3tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal risWarehId = c3tRs.getRecord(i).getField("RIS_WAREH_ID").getNumber();
						BigDecimal stlWarehId = c3tRs.getRecord(i).getField("STL_WAREH_ID").getNumber();
						BigDecimal rtUnitId = c3tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						BigDecimal risUnitId = c3tRs.getRecord(i).getField("RIS_UNIT_ID").getNumber();
						BigDecimal stlUnitId = c3tRs.getRecord(i).getField("STL_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						nameStatementD.setBigDecimal("RIS_WAREH_ID", risWarehId);
						RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
						if ((rtUnitId == null || risUnitId == null) || 
								rtUnitId.compareTo(risUnitId) != 0
						) {
							statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID");
							statement.setBigDecimal("UNIT_ID", rtUnitId);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", risUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							for (int j = dsModifyingUnitValues.length - 1; j >= 0; j--) {
								if (risUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklm = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", risUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal risRhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(risUnitId, companyRs, error))
									throw new Exception(error.value);
					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            risRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (risRhdWarehId == null || risRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklm = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							boolean isRtStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							if (isRtStockMgmt && stlUnitId.compareTo(rtUnitId) == 0) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rtUnitId, companyRs, error))
									throw new Exception(error.value);
					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            BigDecimal rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								if (stlWarehId.compareTo(rtWarehId) != 0) {
									this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, stlWarehId, "TRAN",
											BoolStr.getBoolean(_IS_REV), qtyRs, error);
									this.generateDeliveryNote(unitId, rpsNum, rtUnitId, stlWarehId, rtUnitId, rtWarehId, "TRAN",
											BoolStr.getBoolean(_IS_REV), qtyRs, error);
								}
								this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rhdWarehId,
										tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
										tunList.size() > 0 ? outTranWarehId : risWarehId, "PURC",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
							if (!isRtStockMgmt || stlUnitId.compareTo(rtUnitId) != 0) {
								this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId,
										tunList.size() > 0 ? (BigDecimal)tunList.get(0) : risUnitId,
										tunList.size() > 0 ? outTranWarehId : risWarehId, "PURC",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == 0 ? rtUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rtWarehId : inTranWarehId,
										"SELL", BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == tunList.size() - 1 ? risUnitId : inUnitId,
										j == tunList.size() - 1 ? (isStockMgmt ? risRhdWarehId : risWarehId) : inWarehId, "PURC",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							this.generateDeliveryNote(unitId, rpsNum, risUnitId,
									isStockMgmt ? (stlUnitId.compareTo(risUnitId) == 0 ? stlWarehId : risRhdWarehId) : risWarehId,
									tunList.size() > 0 ? inUnitId : rtUnitId, tunList.size() > 0 ? inWarehId : rtWarehId, "SELL",
									BoolStr.getBoolean(_IS_REV), qtyRs, error);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& rtWarehId.compareTo(risWarehId) != 0) {
								this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, risWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.generateDeliveryNote(unitId, rpsNum, risUnitId, risWarehId, rtUnitId, rtWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
						}
					}
					RecordSet c4tRs = new RecordSet();
					statement.prepare("SELECT B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID AS REG_UNIT_ID, F.OWNER_ID AS RCL_UNIT_ID FROM ((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.REG_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.REG_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL GROUP BY B.REG_WAREH_ID, B.RCL_WAREH_ID, B.IS_CMS, E.OWNER_ID, F.OWNER_ID");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "I");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), c4tRs);
					nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.REG_WAREH_ID = :REG_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID AND B.IS_CMS = :IS_CMS GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "I");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					int iklmn = 0;
					for (int i = 0; i < c4tRs.recordCount(); i++) {
						BigDecimal regWarehId = c4tRs.getRecord(i).getField("REG_WAREH_ID").getNumber();
						BigDecimal rclWarehId = c4tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
						BigDecimal regUnitId = c4tRs.getRecord(i).getField("REG_UNIT_ID").getNumber();
						BigDecimal rclUnitId = c4tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
						String isCms = c4tRs.getRecord(i).getField("IS_CMS").getString();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("REG_WAREH_ID", regWarehId);
						nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
						nameStatementD.setString("IS_CMS", isCms);
						RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
						if ((regUnitId == null || rclUnitId == null) || regUnitId.compareTo(rclUnitId) != 0) {
							statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
							statement.setBigDecimal("UNIT_ID", regUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", rclUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							for (int j = 0; j < dsModifyingUnitValues.length; j++) {
								if (rclUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							iklmn = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal regRhdWarehId = null;
							if (isStockMgmt) {
								if (!companyHome.get(regUnitId, companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								regRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (regRhdWarehId == null || regRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklmn = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rclUnitId);
							boolean isRclStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal rclRhdWarehId = null;
							if (isRclStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rclUnitId, companyRs, error))
									throw new Exception(error.value);
					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            rclRhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rclRhdWarehId == null || rclRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							this.postSettlementReceipts(unitId, rpsNum, rclUnitId, isRclStockMgmt ? rclRhdWarehId : rclWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : regUnitId,
									tunList.size() > 0 ? outTranWarehId : regWarehId, "SLRT",
									BoolStr.getBoolean(_IS_REV), qtyRs, error);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == 0 ? rclUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rclWarehId : inTranWarehId,
										"PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == tunList.size() - 1 ? regUnitId : (BigDecimal)tunList.get(j + 1),
										j == tunList.size() - 1 ? regWarehId : inTranWarehId, "SLRT",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							this.generateDeliveryNote(unitId, rpsNum, regUnitId, isStockMgmt ? regRhdWarehId : regWarehId,
									tunList.size() > 0 ? inUnitId : rclUnitId, tunList.size() > 0 ? inWarehId : rclWarehId,
									"PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", regUnitId);
							if (!BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters))
									&& regWarehId.compareTo(rclWarehId) != 0) {
								this.postSettlementReceipts(unitId, rpsNum, rclUnitId, rclWarehId, regUnitId, regWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.generateDeliveryNote(unitId, rpsNum, regUnitId, regWarehId, rclUnitId, rclWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
						}
					}
					// Reversal of the kind C repaired-goods flow from return to reclaim.
					RecordSet c5tRs = new RecordSet();
					statement.prepare("SELECT DISTINCT B.RT_WAREH_ID, B.RCL_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID, F.OWNER_ID AS RCL_UNIT_ID FROM ((((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.RT_WAREH_ID IS NOT NULL AND B.RCL_WAREH_ID IS NOT NULL ");
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(statement.executeQuery(), c5tRs);
					nameStatementD.prepare("SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, COUNT(B.REP_PROD_ID) AS QTY, B.REP_KIND, B.TRBL_TYPE FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) AND B.RT_WAREH_ID = :RT_WAREH_ID AND B.RCL_WAREH_ID = :RCL_WAREH_ID GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_KIND, B.TRBL_TYPE");
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					int iklmno = 0;
					for (int i = 0; i < c5tRs.recordCount(); i++) {
						BigDecimal rtWarehId = c5tRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rclWarehId = c5tRs.getRecord(i).getField("RCL_WAREH_ID").getNumber();
						BigDecimal rtUnitId = c5tRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						BigDecimal rclUnitId = c5tRs.getRecord(i).getField("RCL_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						nameStatementD.setBigDecimal("RCL_WAREH_ID", rclWarehId);
						RecordSetHelper.loadFromResultSet(nameStatementD.executeQuery(), qtyRs);
						if ((rtUnitId == null || rclUnitId == null) || rtUnitId.compareTo(rclUnitId) != 0) {
							statement.prepare("SELECT UNIT_HIER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
							statement.setBigDecimal("UNIT_ID", rtUnitId);
							statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
							ResultSet nameRsB = statement.executeQuery();
							String hierA = "";
							if (nameRsB.next()) {
								hierA = nameRsB.getString("HIERARCHY");
							}
							nameRsB.close();
							statement.setBigDecimal("UNIT_ID", rclUnitId);
							ResultSet nameRsC = statement.executeQuery();
							String hierB = "";
							if (nameRsC.next()) {
								hierB = nameRsC.getString("HIERARCHY");
							}
							nameRsC.close();
							ArrayList tunList = new ArrayList();
							String[] dsModifyingUnitValues = hierA.substring(hierB.length()).split("\\|");
							for (int j = 0; j < dsModifyingUnitValues.length; j++) {
								if (rclUnitId.compareTo(new BigDecimal(dsModifyingUnitValues[j])) != 0) {
									tunList.add(new BigDecimal(dsModifyingUnitValues[j]));
								}
							}
							BigDecimal outTranWarehId = null;
							if (tunList.size() > 0) {
								if (!companyHome.get((BigDecimal)tunList.get(0), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								outTranWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTranWarehId == null || outTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							iklmno = 0;
							parameters.clear();
				            parameters.put("OWNER_ID", rclUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							BigDecimal rhdWarehId = null;
							if (isStockMgmt) {
					            companyRs.value = new RecordSet();
					            if (!companyHome.get(rclUnitId, companyRs, error))
									throw new Exception(error.value);
					            RecordSet companyRsVal = (RecordSet)companyRs.value;
					            rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
							}
							this.postSettlementReceipts(unitId, rpsNum, rclUnitId, isStockMgmt ? rhdWarehId : rclWarehId,
									tunList.size() > 0 ? (BigDecimal)tunList.get(0) : rtUnitId,
									tunList.size() > 0 ? outTranWarehId : rtWarehId, "SLRT",
									BoolStr.getBoolean(_IS_REV), qtyRs, error);
							BigDecimal inUnitId = null;
							BigDecimal inWarehId = null;
							for (int j = 0; j < tunList.size(); j++) {
								if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal outTunWarehId = companyRsVal.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
								if (outTunWarehId == null || outTunWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								BigDecimal inTranWarehId = null;
								if (j < tunList.size() - 1) {
									if (!companyHome.get((BigDecimal)tunList.get(j), companyRs, error))
										throw new Exception(error.value);
									RecordSet companyRsVal2 = (RecordSet)companyRs.value;
									inTranWarehId = companyRsVal2.getRecord(0).getField("DFLT_TRAN_WAREH_ID").getNumber();
									if (inTranWarehId == null || inTranWarehId.compareTo(BigDecimal.ZERO) == 0) {
										throw new Exception(MessageFormat.format(resources.getString("MSG_DEFT_TRAN_WAREH_HAS_NOT_BEEN_SET"), 
												companyRsVal2.getRecord(0).getField("COMPANY_CODE").getString()));
									}
								}
								this.generateDeliveryNote(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == 0 ? rclUnitId : (BigDecimal)tunList.get(j + 1), j == 0 ? rclWarehId : inTranWarehId,
										"PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.postSettlementReceipts(unitId, rpsNum, (BigDecimal)tunList.get(j), outTunWarehId,
										j == tunList.size() - 1 ? rtUnitId : inUnitId,
										j == tunList.size() - 1 ? rtWarehId : inWarehId, "SLRT",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								inUnitId = (BigDecimal)tunList.get(j);
								inWarehId = outTunWarehId;
							}
							this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId,
									tunList.size() > 0 ? inUnitId : rclUnitId, tunList.size() > 0 ? inWarehId : rclWarehId,
									"PURT", BoolStr.getBoolean(_IS_REV), qtyRs, error);
						} else {
							parameters.clear();
				            parameters.put("OWNER_ID", rtUnitId);
							boolean isStockMgmt = BoolStr.getBoolean(stationHome.getValueByEnv("REPAIR_STOCK_MANAGEMENT", parameters));
							if (isStockMgmt) {
								if (!companyHome.get(rtUnitId, companyRs, error))
									throw new Exception(error.value);
								RecordSet companyRsVal = (RecordSet)companyRs.value;
								BigDecimal rhdWarehId = companyRsVal.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
								if (rhdWarehId == null || rhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
									throw new Exception(MessageFormat.format(resources.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"), 
											companyRsVal.getRecord(0).getField("COMPANY_CODE").getString()));
								}
								this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rhdWarehId, rtUnitId, rtWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, rhdWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
							// Without stock management, a transfer is undone only when the two
							// warehouses differ.
							if (!isStockMgmt && rtWarehId.compareTo(rclWarehId) != 0) {
								this.postSettlementReceipts(unitId, rpsNum, rtUnitId, rclWarehId, rtUnitId, rtWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
								this.generateDeliveryNote(unitId, rpsNum, rtUnitId, rtWarehId, rtUnitId, rclWarehId, "TRAN",
										BoolStr.getBoolean(_IS_REV), qtyRs, error);
							}
						}
					}
				}
				// Reversal of the RTRT receipts for repaired and replaced items of kind C. The
				// receipt takes the reversal flag.
				if (BoolStr.getBoolean(_RT_INCLD)) {
					RecordSet etruRs = new RecordSet();
					statement
						.prepare(
							"SELECT " +
							"DISTINCT B.RT_WAREH_ID, E.OWNER_ID AS RT_UNIT_ID " +
							"FROM ((((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN RPS C ON (A.UNIT_ID = C.UNIT_ID AND A.RPS_NUM = C.RPS_NUM)) " +
							"LEFT OUTER JOIN WAREH E ON (B.RT_WAREH_ID = E.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH F ON (B.RCL_WAREH_ID = F.WAREH_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.RT_WAREH_ID IS NOT NULL "
						);
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("RPS_NUM", rpsNum);
					statement.setString("REP_KIND", "C");
					statement.setString("JDG_RSLT1", "R");
					statement.setString("JDG_RSLT2", "L");
					RecordSetHelper.loadFromResultSet(
							statement.executeQuery(),
							etruRs
					);
					nameStatementD
						.prepare(
							"SELECT C.PROD_CLS_ID, B.REP_PROD_ID AS PROD_ID, " +
							"COUNT(B.REP_PROD_ID) AS QTY, B.REP_PROD_VAL " +
							"FROM (((RPS_DTL A " +
							"INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
							"INNER JOIN PRODUCT C ON (B.REP_PROD_ID = C.PROD_ID)) " +
							"INNER JOIN RPS D ON (A.UNIT_ID = D.UNIT_ID AND A.RPS_NUM = D.RPS_NUM)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM AND " +
							"B.REP_KIND = :REP_KIND AND B.JDG_RSLT IN (:JDG_RSLT1, :JDG_RSLT2) " +
							"AND B.RT_WAREH_ID = :RT_WAREH_ID " +
							"GROUP BY C.PROD_CLS_ID, B.REP_PROD_ID, B.REP_PROD_VAL"
					);
					nameStatementD.setBigDecimal("UNIT_ID", unitId);
					nameStatementD.setString("RPS_NUM", rpsNum);
					nameStatementD.setString("REP_KIND", "C");
					nameStatementD.setString("JDG_RSLT1", "R");
					nameStatementD.setString("JDG_RSLT2", "L");
					for (int i = 0; i < etruRs.recordCount(); i++) {
						BigDecimal rtWarehId 
								= etruRs.getRecord(i).getField("RT_WAREH_ID").getNumber();
						BigDecimal rtUnitId 
								= etruRs.getRecord(i).getField("RT_UNIT_ID").getNumber();
						RecordSet qtyRs = new RecordSet();
						nameStatementD.setBigDecimal("RT_WAREH_ID", rtWarehId);
						RecordSetHelper.loadFromResultSet(
								nameStatementD.executeQuery(),
								qtyRs
						);
						this.postSettlementReceipts(
								unitId,
								rpsNum,
								rtUnitId,
								rtWarehId,
								null,
								null,
								"RTRT",
								BoolStr.getBoolean(_IS_REV),
								qtyRs,
								error
						);
					}
				}
			}
			// Fees are settled between fiscal units when the unit that charged the fee differs
			// from the repairing fiscal unit. Only orders with result P and a non-zero fee count.
			if (BoolStr.getBoolean(_FEE_INCLD)) {
				// The top unit is the hierarchy entry with no owner. If none is found, UNKNOWN_ID
				// stays, which excludes no unit in the query below.
				BigDecimal hqUnitId = Global.UNKNOWN_ID;
				statement
						.prepare(
								"SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL " +
								"WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL"
						);
				statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				ResultSet unitRs = statement.executeQuery();
				if (unitRs.next()) {
					hqUnitId = unitRs.getBigDecimal("UNIT_ID");
				}
				unitRs.close();
				// the document number is embedded as a literal, so its quotes are doubled
				String quotedRpsNum = rpsNum.replace("'", "''");
				// The charging side's fiscal unit, or the warehouse owner when no fiscal unit is
				// set, is credited the fee. The repairing fiscal unit gets the negative fee in the
				// second query, so each order nets to zero over the union.
				String nameStringB =
						"SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM(B.REP_FEE) AS VAL " +
						"FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
						"INNER JOIN WAREH C ON ($IIF$(B.REP_KIND = 'C', B.RT_WAREH_ID,  B.REG_WAREH_ID) = C.WAREH_ID)) " +
						"WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
						"AND B.JDG_RSLT IN ('" + "P" + "') AND B.REP_FEE <> 0 AND ($IIF$(B.REP_KIND = '" + "C" +
						"', $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID),  B.REG_FSCL_UNIT_ID) <> B.REP_FSCL_UNIT_ID) " +
						"GROUP BY B.REG_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
				String nameStringC =
						"SELECT B.REP_FSCL_UNIT_ID AS UNIT_ID, SUM(-B.REP_FEE) AS VAL " +
						"FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
						"INNER JOIN WAREH C ON ($IIF$(B.REP_KIND = 'C', B.RT_WAREH_ID,  B.REG_WAREH_ID) = C.WAREH_ID)) " +
						"WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
						"AND B.JDG_RSLT IN ('" + "P" + "') AND B.REP_FEE <> 0 AND ($IIF$(B.REP_KIND = '" + "C" +
						"', $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID),  B.REG_FSCL_UNIT_ID) <> B.REP_FSCL_UNIT_ID) " +
						"GROUP BY B.REP_FSCL_UNIT_ID";
				// The union is summed per unit and the top unit is dropped. Rows that net to zero
				// are removed, and the deepest hierarchy paths come first.
				statement
						.prepare(
								"SELECT A.UNIT_ID, SUM(A.VAL) AS VAL, B.OWNER_ID, B.HIERARCHY " +
								"FROM (" + nameStringB + " " +
								"UNION ALL " + nameStringC + ") " +
								"A LEFT OUTER JOIN SYS_UNIT_HIER_DTL B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND B.UNIT_HIER_ID = :UNIT_HIER_ID) " +
								"WHERE A.UNIT_ID <> :HQ_ID " +
								"GROUP BY A.UNIT_ID, B.OWNER_ID, B.HIERARCHY " +
								"HAVING SUM(A.VAL) <> 0 " +
								"ORDER BY B.HIERARCHY DESC"
						);
				statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				statement.setBigDecimal("HQ_ID", hqUnitId);
				RecordSet c2tRs = new RecordSet();
				RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), c2tRs);
				statement
					.prepare(
							"SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL " +
							"WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
	                );
	            statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				// roll each unit's amount up into its owner unit's row
				for (int i = 0; i < c2tRs.recordCount(); i++) {
					Record currentRecord = c2tRs.getRecord(i);
					BigDecimal rtOwnerId = 
							!currentRecord.getField("OWNER_ID").isNull() ?
									currentRecord.getField("OWNER_ID").getNumber() : null;
					BigDecimal rtVal = 
							c2tRs.getRecord(i).getField("VAL").getNumber();
					if (rtOwnerId != null && rtOwnerId.compareTo(hqUnitId) != 0) {
			            // The search starts at i + 1 because the owner must come later in the
			            // descending hierarchy order. A match found at or before i would already
			            // have been processed and would not roll up any further.
			            int _targetIndex = c2tRs.locate(i + 1, "UNIT_ID", rtOwnerId, 0);
			            if (_targetIndex < 0) {
		                    for (int k = i + 1; k < c2tRs.recordCount(); k++) {
		                        // The insert point is the first later row whose owner differs from
		                        // this one. This keeps the new owner row after all of its
		                        // siblings, so their amounts are added to it before the new row is
		                        // itself rolled up.
		                        if (rtOwnerId.compareTo(c2tRs.getRecord(k).getField("OWNER_ID").getNumber()
		                                ) != 0
		                               ) {
		                            _targetIndex = k;
		                            break;
		                        }
		                    }
		                    // When no later row has a different owner, the new row goes at the end
		                    // of the set so that it is still visited by this loop.
		                    if (_targetIndex < 0) {
		                        _targetIndex = c2tRs.recordCount();
		                    }
		                    statement.setBigDecimal("UNIT_ID", rtOwnerId);
			                ResultSet nameRs = statement.executeQuery();
			                BigDecimal newRtOwnerId = null;
			                String newRtHierarchy = null;
			                if (nameRs.next()) {
			                    newRtOwnerId = nameRs.getBigDecimal("OWNER_ID");
			                    newRtHierarchy = nameRs.getString("HIERARCHY");
			                }
			                nameRs.close();
				            Record newRecord = c2tRs.insert(_targetIndex);
			                newRecord.getField("UNIT_ID").setNumber(rtOwnerId);
				            newRecord.getField("OWNER_ID").setNumber(newRtOwnerId);
			                newRecord.getField("HIERARCHY").setString(newRtHierarchy);
			                newRecord.getField("VAL").setNumber(rtVal);
				            newRecord.post();
			            } else {
				            Record c2tRecord = c2tRs.getRecord(_targetIndex);
				            c2tRecord.getField("VAL").setNumber(c2tRecord.getField("VAL").getNumber().add(rtVal));
				        }
		            } else if (rtOwnerId == null) {
				        currentRecord.getField("OWNER_ID").setNumber(hqUnitId);
				    }
				}
		        AccountBookHome accountBook =
		                (AccountBookHome)WaiterFactory.getWaiter(AccountBookHome.class);
		        VariantHolder abInfo = new VariantHolder();
		        CurrentAccountHome currentAccount =
		                    (CurrentAccountHome)WaiterFactory.getWaiter(CurrentAccountHome.class);
		        VariantHolder accountInfo = new VariantHolder();
		        CurrentAccountVoucherHome currentAccountVoucher =
		                    (CurrentAccountVoucherHome)WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
		        for (int i = 0; i < c2tRs.recordCount(); i++) {
					BigDecimal rtUnitId = c2tRs.getRecord(i).getField("UNIT_ID").getNumber();
					BigDecimal rtOwnerId = c2tRs.getRecord(i).getField("OWNER_ID").getNumber();
					BigDecimal rtVal = c2tRs.getRecord(i).getField("VAL").getNumber();
					// A rolled-up value of zero posts nothing. Amounts that cancel out between
					// siblings therefore create no vouchers.
					if (rtVal.compareTo(BigDecimal.ZERO) != 0) {
						RecordSet[] abSets = new RecordSet[3];
						abSets[0] = new RecordSet();
		                abInfo.value = abSets;
		                if (!accountBook.get(rtUnitId, abInfo, error)) {
			                throw new Exception(error.value);
			            }
			            Record abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
			            BigDecimal _ahtAccountId = null;
			            // The unit side is posted only when the unit's account book has a status
			            // and that status is not "C". Otherwise the unit-side voucher is skipped,
			            // but the owner side below is still considered.
			            if (!abRecord.getField("AB_STATUS").isNull()
			                    && !abRecord.getField("AB_STATUS").getString().equals("C")
			                   ) {
			                accountInfo.value = new RecordSet();
			                if (!currentAccount.getByUnit(rtUnitId, rtOwnerId, null, accountInfo, error)) {
			                    throw new Exception(error.value);
			                }
			                _ahtAccountId =
			                        ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
			                voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
			                if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
			                    throw new RemoteException(error.value);
			                }
			                RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
			                RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
			                Record voucherRecord = voucherForm.append();
			                voucherRecord.getField("CA_VAL_FORM").setString("BL");
			                voucherRecord.getField("IS_MEMO").setString("F");
			                voucherRecord.getField("CA_TX_KIND").setString("OO");
			                voucherRecord.getField("CPD_DOC_TYPE").setString("#");
			                voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
			                voucherRecord.getField("CPD_DOC_NUM").setString("*");
			                voucherRecord.post();
			                Record voucherRecordB = voucherBody.append();
			                voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
			                voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
			                // Sign rule for the unit side (OO). When not reversing, a positive
			                // value credits it and a negative value debits its absolute amount: 50
			                // gives CR 50, and -20 gives DB 20. A reversal keeps the same column
			                // choice but with the opposite sign: 50 gives CR -50, and -20 gives DB
			                // -20.
			                if (BoolStr.getBoolean(_IS_REV)) {
			                    if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
			                        voucherRecordB.getField("DB_VAL").setNumber(rtVal);
			                    } else {
			                        voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
			                    }
			                } else {
			                    if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
			                        voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
			                    } else {
			                        voucherRecordB.getField("CR_VAL").setNumber(rtVal);
			                    }
			                }
			                voucherRecordB.post();
			                DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
			                RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
			                RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
			                // The voucher is added under the unit's own OWNER_ID with a temporary
			                // passkey. The finally block revokes the passkey only if it was not
			                // held before and always restores the caller's OWNER_ID, even when
			                // posting fails.
			                WaiterFactory.getSession().getContext()
			                        .registerTopic("OWNER_ID", rtUnitId);
			                boolean hasPasskey = userPaHome.hasPasskey();
			                userPaHome.grantPasskey();
			                try {
				                VariantHolder tempAddInfo = new VariantHolder();
				                // The voucher goes through add, confirm, check and post in that
				                // order. The || chain stops at the first step that fails, and
				                // error then holds that step's message for the exception.
				                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
				                        || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.check(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
				                    throw new Exception(error.value);
				                }
			                } finally {
			                	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
			                	}
			                    WaiterFactory.getSession().getContext()
			                            .registerTopic("OWNER_ID", ownerId);
			                }
			            }
			            // The owner side is the mirror entry (OI) on the owner's account with this
			            // unit. It is posted whenever the owner's book is open, whether or not the
			            // unit side was posted.
			            RecordSet[] ownerAbSets = new RecordSet[3];
			            ownerAbSets[0] = new RecordSet();
			            abInfo.value = ownerAbSets;
			            if (!accountBook.get(rtOwnerId, abInfo, error)) {
				            throw new Exception(error.value);
				        }
				        abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
				        if (!abRecord.getField("AB_STATUS").isNull()
				                && !abRecord.getField("AB_STATUS").getString().equals("C")
				               ) {
				            accountInfo.value = new RecordSet();
				            if (!currentAccount.getByUnit(rtOwnerId, rtUnitId, null, accountInfo, error)) {
				                throw new Exception(error.value);
				            }
				            _ahtAccountId =
				                    ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
				            voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
				            if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
				                throw new RemoteException(error.value);
				            }
				            RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
				            RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
				            Record voucherRecord = voucherForm.append();
				            voucherRecord.getField("CA_VAL_FORM").setString("BL");
				            voucherRecord.getField("IS_MEMO").setString("F");
				            voucherRecord.getField("CA_TX_KIND").setString("OI");
				            voucherRecord.getField("CPD_DOC_TYPE").setString("#");
				            voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
				            voucherRecord.getField("CPD_DOC_NUM").setString("*");
				            voucherRecord.post();
				            Record voucherRecordB = voucherBody.append();
				            voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
				            voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
				            // The owner's side uses the opposite columns from the unit's side.
				            // When not reversing, 50 gives DB 50 here against CR 50 on the unit,
				            // so the pair balances.
				            if (BoolStr.getBoolean(_IS_REV)) {
				                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
				                    voucherRecordB.getField("CR_VAL").setNumber(rtVal);
				                } else {
				                    voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
				                }
				            } else {
				                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
				                    voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
				                } else {
				                    voucherRecordB.getField("DB_VAL").setNumber(rtVal);
				                }
				            }
				            voucherRecordB.post();
				            DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
			                RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
			                RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
			                // Posted under the owner's OWNER_ID, with the same passkey and
			                // OWNER_ID restore as the unit-side voucher.
			                WaiterFactory.getSession().getContext()
			                        .registerTopic("OWNER_ID", rtOwnerId);
			                boolean hasPasskey = userPaHome.hasPasskey();
			                userPaHome.grantPasskey();
			                try {
				                VariantHolder tempAddInfo = new VariantHolder();
				                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
				                        || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.check(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
				                    throw new Exception(error.value);
				                }
			                } finally {
			                	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
			                	}
			                    WaiterFactory.getSession().getContext()
			                            .registerTopic("OWNER_ID", ownerId);
			                }
			            }
			        }
				}
			}
			// Cross-unit money settlement for kind C orders. Registration collects the amount paid
			// in advance, the return unit gives back fee plus value difference, and the settlement
			// warehouse's unit receives STL_VAL.
			if (BoolStr.getBoolean(_MON_INCLD)) {
				BigDecimal hqUnitId = Global.UNKNOWN_ID;
				statement
						.prepare(
								"SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL " +
								"WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL"
						);
				statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				ResultSet unitRs = statement.executeQuery();
				if (unitRs.next()) {
					hqUnitId = unitRs.getBigDecimal("UNIT_ID");
				}
				unitRs.close();
				// the document number is embedded as a literal, so its quotes are doubled
				String quotedRpsNum = rpsNum.replace("'", "''");
				String nameStringB =
						"SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM($IIF$(B.PAID_IN_ADV IS NULL, 0, B.PAID_IN_ADV)) AS VAL " +
						"FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
						"INNER JOIN WAREH C ON (B.REG_WAREH_ID = C.WAREH_ID)) " +
						"INNER JOIN WAREH D ON (B.RT_WAREH_ID = D.WAREH_ID)) " +
						"WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
						"AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) AND " +
						"(B.REG_FSCL_UNIT_ID <> $IIF$(D.FSCL_UNIT_ID IS NULL, D.OWNER_ID, D.FSCL_UNIT_ID) " +
						"OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
						"OR $IIF$(D.FSCL_UNIT_ID IS NULL, D.OWNER_ID, D.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
						"GROUP BY B.REG_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
				String nameStringC =
						"SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM((-B.REP_FEE) + (-B.VAL_DIFF)) AS VAL " +
						"FROM ((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
						"INNER JOIN WAREH C ON (B.RT_WAREH_ID = C.WAREH_ID)) " +
						"WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
						"AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) AND " +
						"(B.REG_FSCL_UNIT_ID <> $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) " +
						"OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
						"OR $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
						"GROUP BY B.RT_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
				String nameStringD =
						"SELECT $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) AS UNIT_ID, SUM(B.STL_VAL) AS VAL " +
						"FROM (((RPS_DTL A INNER JOIN RPO B ON (A.RPO_NUM = B.RPO_NUM)) " +
						"INNER JOIN WAREH C ON (B.STL_WAREH_ID = C.WAREH_ID)) " +
						"INNER JOIN WAREH D ON (B.RT_WAREH_ID = D.WAREH_ID)) " +
						"WHERE A.UNIT_ID = " + unitId + " AND A.RPS_NUM = '" + quotedRpsNum + "' " +
						"AND B.REP_KIND = '" + "C" + "' AND (B.PAID_IN_ADV <> 0 OR B.STL_VAL <> 0) " +
						"AND (B.REG_FSCL_UNIT_ID <> $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) " +
						"OR B.REG_FSCL_UNIT_ID <> B.STL_FSCL_UNIT_ID " +
						"OR $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID) <> B.STL_FSCL_UNIT_ID) " +
						"GROUP BY B.STL_WAREH_ID, $IIF$(C.FSCL_UNIT_ID IS NULL, C.OWNER_ID, C.FSCL_UNIT_ID)";
				// The three parts are summed per unit, with the top unit and zero totals dropped.
				// Deepest hierarchy paths come first for the roll-up.
				statement
						.prepare(
								"SELECT A.UNIT_ID, SUM(A.VAL) AS VAL, B.OWNER_ID, B.HIERARCHY " +
								"FROM (" + nameStringB + " " +
								"UNION ALL " + nameStringC + " " +
								"UNION ALL " + nameStringD + ") " +
								"A LEFT OUTER JOIN SYS_UNIT_HIER_DTL B ON " +
								"(A.UNIT_ID = B.UNIT_ID AND B.UNIT_HIER_ID = :UNIT_HIER_ID) " +
								"WHERE A.UNIT_ID <> :HQ_ID " +
								"GROUP BY A.UNIT_ID, B.OWNER_ID, B.HIERARCHY " +
								"HAVING SUM(A.VAL) <> 0 " +
								"ORDER BY B.HIERARCHY DESC"
						);
				statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				statement.setBigDecimal("HQ_ID", hqUnitId);
				RecordSet c2tRs = new RecordSet();
				RecordSetHelper
					.loadFromResultSet(statement.executeQuery(), c2tRs);
				statement
					.prepare(
							"SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL " +
							"WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"
	                );
	            statement.setString("UNIT_HIER_ID", _UNIT_HIER_ID);
				// roll each unit's amount up into its owner unit's row
				for (int i = 0; i < c2tRs.recordCount(); i++) {
					Record currentRecord = c2tRs.getRecord(i);
					BigDecimal rtOwnerId = 
							!currentRecord.getField("OWNER_ID").isNull() ?
									currentRecord.getField("OWNER_ID").getNumber() : null;
					BigDecimal rtVal = 
							c2tRs.getRecord(i).getField("VAL").getNumber();
					if (rtOwnerId != null && rtOwnerId.compareTo(hqUnitId) != 0) {
			            int _targetIndex = c2tRs.locate(i + 1, "UNIT_ID", rtOwnerId, 0);
			            if (_targetIndex < 0) {
		                    for (int k = i + 1; k < c2tRs.recordCount(); k++) {
		                        if (rtOwnerId.compareTo(c2tRs.getRecord(k).getField("OWNER_ID").getNumber()
		                                ) != 0
		                               ) {
		                            _targetIndex = k;
		                            break;
		                        }
		                    }
		                    if (_targetIndex < 0) {
		                        _targetIndex = c2tRs.recordCount();
		                    }
		                    statement.setBigDecimal("UNIT_ID", rtOwnerId);
			                ResultSet nameRs = statement.executeQuery();
			                BigDecimal newRtOwnerId = null;
			                String newRtHierarchy = null;
			                if (nameRs.next()) {
			                    newRtOwnerId = nameRs.getBigDecimal("OWNER_ID");
			                    newRtHierarchy = nameRs.getString("HIERARCHY");
			                }
			                nameRs.close();
				            Record newRecord = c2tRs.insert(_targetIndex);
			                newRecord.getField("UNIT_ID").setNumber(rtOwnerId);
				            newRecord.getField("OWNER_ID").setNumber(newRtOwnerId);
			                newRecord.getField("HIERARCHY").setString(newRtHierarchy);
			                newRecord.getField("VAL").setNumber(rtVal);
				            newRecord.post();
			            } else {
				            Record c2tRecord = c2tRs.getRecord(_targetIndex);
				            c2tRecord.getField("VAL").setNumber(c2tRecord.getField("VAL").getNumber().add(rtVal));
				        }
		            } else if (rtOwnerId == null) {
				        currentRecord.getField("OWNER_ID").setNumber(hqUnitId);
				    }
				}
		        AccountBookHome accountBook =
		                (AccountBookHome)WaiterFactory.getWaiter(AccountBookHome.class);
		        VariantHolder abInfo = new VariantHolder();
		        CurrentAccountHome currentAccount =
		                    (CurrentAccountHome)WaiterFactory.getWaiter(CurrentAccountHome.class);
		        VariantHolder accountInfo = new VariantHolder();
		        CurrentAccountVoucherHome currentAccountVoucher =
		                    (CurrentAccountVoucherHome)WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
		        for (int i = 0; i < c2tRs.recordCount(); i++) {
					BigDecimal rtUnitId = c2tRs.getRecord(i).getField("UNIT_ID").getNumber();
					BigDecimal rtOwnerId = c2tRs.getRecord(i).getField("OWNER_ID").getNumber();
					BigDecimal rtVal = c2tRs.getRecord(i).getField("VAL").getNumber();
					if (rtVal.compareTo(BigDecimal.ZERO) != 0) {
						RecordSet[] abSets = new RecordSet[3];
						abSets[0] = new RecordSet();
		                abInfo.value = abSets;
		                if (!accountBook.get(rtUnitId, abInfo, error)) {
			                throw new Exception(error.value);
			            }
			            Record abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
			            BigDecimal _ahtAccountId = null;
			            if (!abRecord.getField("AB_STATUS").isNull()
			                    && !abRecord.getField("AB_STATUS").getString().equals("C")
			                   ) {
			                accountInfo.value = new RecordSet();
			                if (!currentAccount.getByUnit(rtUnitId, rtOwnerId, null, accountInfo, error)) {
			                    throw new Exception(error.value);
			                }
			                _ahtAccountId =
			                        ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
			                voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
			                if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
			                    throw new RemoteException(error.value);
			                }
			                RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
			                RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
			                Record voucherRecord = voucherForm.append();
			                voucherRecord.getField("CA_VAL_FORM").setString("BL");
			                voucherRecord.getField("IS_MEMO").setString("F");
			                voucherRecord.getField("CA_TX_KIND").setString("OO");
			                voucherRecord.getField("CPD_DOC_TYPE").setString("#");
			                voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
			                voucherRecord.getField("CPD_DOC_NUM").setString("*");
			                voucherRecord.post();
			                Record voucherRecordB = voucherBody.append();
			                voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
			                voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
			                // Same sign rule as the fee vouchers. When not reversing, positive
			                // values are credited and negative values debited by their absolute
			                // amount on the unit side. A reversal keeps the columns but flips the
			                // sign.
			                if (BoolStr.getBoolean(_IS_REV)) {
			                    if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
			                        voucherRecordB.getField("DB_VAL").setNumber(rtVal);
			                    } else {
			                        voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
			                    }
			                } else {
			                    if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
			                        voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
			                    } else {
			                        voucherRecordB.getField("CR_VAL").setNumber(rtVal);
			                    }
			                }
			                voucherRecordB.post();
			                DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
			                RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
			                RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
			                WaiterFactory.getSession().getContext()
			                        .registerTopic("OWNER_ID", rtUnitId);
			                boolean hasPasskey = userPaHome.hasPasskey();
			                userPaHome.grantPasskey();
			                try {
				                VariantHolder tempAddInfo = new VariantHolder();
				                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
				                        || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.check(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
				                    throw new Exception(error.value);
				                }
			                } finally {
			                	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
			                	}
			                    WaiterFactory.getSession().getContext()
			                            .registerTopic("OWNER_ID", ownerId);
			                }
			            }
			            RecordSet[] ownerAbSets = new RecordSet[3];
			            ownerAbSets[0] = new RecordSet();
			            abInfo.value = ownerAbSets;
			            if (!accountBook.get(rtOwnerId, abInfo, error)) {
				            throw new Exception(error.value);
				        }
				        abRecord = ((RecordSet[])abInfo.value)[0].getRecord(0);
				        if (!abRecord.getField("AB_STATUS").isNull()
				                && !abRecord.getField("AB_STATUS").getString().equals("C")
				               ) {
				            accountInfo.value = new RecordSet();
				            if (!currentAccount.getByUnit(rtOwnerId, rtUnitId, null, accountInfo, error)) {
				                throw new Exception(error.value);
				            }
				            _ahtAccountId =
				                    ((RecordSet)accountInfo.value).getRecord(0).getField("CA_ID").getNumber();
				            voucherInfo.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
				            if (!currentAccountVoucher.getStructure(voucherInfo, error)) {
				                throw new RemoteException(error.value);
				            }
				            RecordSet voucherForm = ((RecordSet[])voucherInfo.value)[0];
				            RecordSet voucherBody = ((RecordSet[])voucherInfo.value)[1];
				            Record voucherRecord = voucherForm.append();
				            voucherRecord.getField("CA_VAL_FORM").setString("BL");
				            voucherRecord.getField("IS_MEMO").setString("F");
				            voucherRecord.getField("CA_TX_KIND").setString("OI");
				            voucherRecord.getField("CPD_DOC_TYPE").setString("#");
				            voucherRecord.getField("CPD_DOC_UNIT_ID").setNumber(null);
				            voucherRecord.getField("CPD_DOC_NUM").setString("*");
				            voucherRecord.post();
				            Record voucherRecordB = voucherBody.append();
				            voucherRecordB.getField("CA_ID").setNumber(_ahtAccountId);
				            voucherRecordB.getField("LINE_NUM").setNumber(BigDecimal.ONE);
				            // The owner side mirrors the unit side with the columns swapped, so
				            // each pair of vouchers balances.
				            if (BoolStr.getBoolean(_IS_REV)) {
				                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
				                    voucherRecordB.getField("CR_VAL").setNumber(rtVal);
				                } else {
				                    voucherRecordB.getField("DB_VAL").setNumber(rtVal.negate());
				                }
				            } else {
				                if (rtVal.compareTo(BigDecimal.ZERO) < 0) {
				                    voucherRecordB.getField("CR_VAL").setNumber(rtVal.negate());
				                } else {
				                    voucherRecordB.getField("DB_VAL").setNumber(rtVal);
				                }
				            }
				            voucherRecordB.post();
				            DeltaRecordSet[] deltaRecordSet = {new DeltaRecordSet(), new DeltaRecordSet()};
			                RecordSetHelper.saveToDeltaRecordSet(voucherForm, deltaRecordSet[0]);
			                RecordSetHelper.saveToDeltaRecordSet(voucherBody, deltaRecordSet[1]);
			                WaiterFactory.getSession().getContext()
			                        .registerTopic("OWNER_ID", rtOwnerId);
			                boolean hasPasskey = userPaHome.hasPasskey();
			                userPaHome.grantPasskey();
			                try {
				                VariantHolder tempAddInfo = new VariantHolder();
				                if (!currentAccountVoucher.add(null, deltaRecordSet, tempAddInfo, null, error)
				                        || !currentAccountVoucher.confirm(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.check(tempAddInfo.value, null, error)
				                        || !currentAccountVoucher.post(tempAddInfo.value, null, error)) {
				                    throw new Exception(error.value);
				                }
			                } finally {
			                	if (!hasPasskey) {
			                		userPaHome.revokePasskey();
			                	}
			                    WaiterFactory.getSession().getContext()
			                            .registerTopic("OWNER_ID", ownerId);
			                }
			            }
			        }
				}
			}
			// Registered extensions run only after every posting has succeeded, inside the same
			// transaction.
			WedgeManager.run(RepairSettleOrderWaiter.class.getName() + ".execute", input);
			// With no output holder the call simply reports success. Otherwise the order is read
			// back through the home interface and that read decides the result.
			return
				output == null ? true
						: ((RepairSettleOrderHome)WaiterFactory.getWaiter(
								RepairSettleOrderHome.class
						)).get(input, output, error);
		} catch (Exception e) {
			// Any failure at any step, including a rejected guard update or a missing warehouse
			// setting, rolls back the entire transaction and returns false with the message in
			// error.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}
}
