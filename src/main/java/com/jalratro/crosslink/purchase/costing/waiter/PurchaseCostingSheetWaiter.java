/*
 * Manages purchase costing sheets: reading and listing them, saving a sheet with its appendix
 * costs, computing its costs on confirm, and moving it through its states. Every write runs inside
 * the caller's transaction from TxUnit and marks it for rollback on failure. State changes share
 * one pattern: a guarded UPDATE whose WHERE clause encodes the allowed source state, a privilege
 * check, an optional audit or broadcast, and a read-back through get. Sheets of other units are
 * only written when the key's unit equals the session's OWNER_ID.
 */
package com.jalratro.crosslink.purchase.costing.waiter;

import com.jalratro.crosslink.purchase.costing.homeintf.PurchaseCostingSheetHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Purchase costing sheets (PCS, appendix costs in PCS_APP), keyed by {UNIT_ID, PCS_NUM}: the
 * purchase mirror of ManufactureCostingSheetWaiter. A sheet costs one product class of an
 * outsourced purchase contract (PUC) once the contract is finished: material cost (from the bill
 * of materials, MTRL_COST_SRC 'B', or from the material requisitions and returns of the contract,
 * 'M'), the processing charge the contract pays for the received goods (TTL_IMD_COST, the
 * received value of its lines of that class) and the appendix costs; UNIT_COST is their sum over
 * the received quantity. Progress PG -> CN (confirm, costs computed) -> CK (check, effective).
 */
public class PurchaseCostingSheetWaiter implements PurchaseCostingSheetHome {
	/**
	 * Sentences specific to costing come from the package bundle "Res"; the shared document
	 * sentences come from DataModel.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PurchaseCostingSheetWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Every lookup is a LEFT OUTER JOIN, so a sheet with no class, operator or checker still
	 * returns one row with null display columns. Personnel numbers come from SYS_PRSNL_OWNER for
	 * the sheet's own unit.
	 */
	private static final String pcsSelect = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PCS_NUM, "
			+ "A.DOC_DATE, A.PUC_NUM, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, A.MTRL_COST_SRC, "
			+ "A.TTL_MTRL_COST, A.TTL_IMD_COST, A.TTL_APP_COST, A.UNIT_COST, A.TTL_QTY, A.TTL_COST, "
			+ "A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, "
			+ "F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, "
			+ "A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((("
			+ "PCS A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ";

	private static final String pcsAppSelect = "SELECT A.PCA_ITEM, A.COST, A.REMARKS FROM PCS_APP A ";

	/**
	 * Both named parameters are bound by load, which binds them only when a unit id is passed.
	 */
	private static final String KEY_WHERE = "WHERE A.UNIT_ID = :UNIT_ID AND A.PCS_NUM = :PCS_NUM";

	/**
	 * Returns empty record sets that carry the column layout of the sheet and of its appendix.
	 */
	public boolean getStructure(VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (informationSets.value == null)
				informationSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// A caller may pass a one-element array to get only the sheet layout; the appendix set
			// is filled only when a second element exists.
			RecordSet[] sets = (RecordSet[]) informationSets.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// "1 = 2" matches no row, so only the result metadata is loaded; load binds nothing
			// because the unit id is null.
			load(stmt, pcsSelect + "WHERE 1 = 2", null, null, sets[0]);
			if (sets.length > 1)
				load(stmt, pcsAppSelect + "WHERE 1 = 2", null, null, sets[1]);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * key is {UNIT_ID, PCS_NUM}. It returns whether the sheet exists, and a missing sheet sets the
	 * not-exists sentence in message.
	 */
	public boolean get(Object key, VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pcsNum = (String) ((Object[]) key)[1];
			if (informationSets != null && informationSets.value == null)
				informationSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// With no holder, a two-slot array of nulls makes the method a pure existence check.
			RecordSet[] sets = informationSets != null ? (RecordSet[]) informationSets.value
					: new RecordSet[2];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			boolean exists;
			// A null first slot still needs the existence answer, so the query runs directly and
			// only the first row is probed.
			if (sets[0] != null) {
				load(stmt, pcsSelect + KEY_WHERE, unitId, pcsNum, sets[0]);
				exists = sets[0].recordCount() > 0;
			} else {
				stmt.prepare(pcsSelect + KEY_WHERE);
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("PCS_NUM", pcsNum);
				ResultSet rs = stmt.executeQuery();
				exists = rs.next();
				rs.close();
			}
			// Appendix rows are loaded even when the sheet is missing; they are simply empty then.
			if (sets.length > 1 && sets[1] != null)
				load(stmt, pcsAppSelect + KEY_WHERE, unitId, pcsNum, sets[1]);
			stmt.close();
			if (!exists)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("PCS"), pcsNum);
			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads the sheets matching the caller's condition into a single record set, limited by the
	 * view privilege, the user's starting date and the session owner.
	 */
	public boolean list(Object condition, VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("PURCHASE.COSTING");
			// Maps client column names to qualified columns of pcsSelect so that ProvideHelper can
			// translate the condition; the join columns map to their aliased tables.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			for (String field : new String[] { "UNIT_ID", "PCS_NUM", "DOC_DATE", "PUC_NUM",
					"PROD_CLS_ID", "MTRL_COST_SRC", "TTL_MTRL_COST", "TTL_IMD_COST", "TTL_APP_COST",
					"UNIT_COST", "TTL_QTY", "TTL_COST", "OPR_ID", "OP_TIME", "CHKR_ID", "CHK_TIME",
					"EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED", "REMARKS" })
				fieldMap.put(field, "A." + field);
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "C.PROD_NAME");
			fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "E.FULL_NAME");
			fieldMap.put("CHKR_NUM", "F.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "G.FULL_NAME");

			// Listing is always confined to the session owner's unit; the privilege filter below
			// narrows it further.
			StringBuilder where = new StringBuilder("A.UNIT_ID = :UNIT_ID");
			VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.examine(null, "PURCHASE_COSTING_SHEET_VIEW", unlimited, unitIds,
					message))
				throw new Exception(message.value);
			// A limited user gets an IN list of permitted units. For example, ids 3 and 7 append
			// "AND (A.UNIT_ID IN (3,7))".
			if (!unlimited.value.booleanValue()) {
				where.append(" AND (A.UNIT_ID IN (");
				for (int i = 0; i < unitIds.value.length; i++)
					where.append(i > 0 ? "," : "").append(unitIds.value[i]);
				// An empty list grants no unit.
				where.append(unitIds.value.length == 0 ? "NULL))" : "))");
			}
			// The user's starting date limits the sheets listed.
			VariantHolder<Date> startingDate = new VariantHolder<Date>();
			if (!sysUserPaHome.getStartingDate(null, startingDate, message))
				throw new Exception(message.value);
			if (startingDate.value != null)
				where.append(" AND (A.DOC_DATE >= $STRTODATE$('").append(
						new SimpleDateFormat("yyyyMMdd").format(startingDate.value)).append("'))");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The rows are ordered by PCS_NUM.
			ProvideHelper.composeSql(stmt, pcsSelect, where.toString(), "", "", "A.PCS_NUM",
					condition, fieldMap);
			stmt.setBigDecimal("UNIT_ID", ownerId());
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
					(RecordSet) informationSets.value);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * data: {PCS delta (one added row), PCS_APP delta}. The number comes from the key when the
	 * user typed one, else from the series PCS_NUM; totals start at zero until confirm.
	 */
	public boolean add(Object contextKey, Object data, VariantHolder<Object> key,
			VariantHolder<Object> informationSets, VariantHolder<String> message)
			throws RemoteException {
		// data must be the two-element DeltaRecordSet array; the keys are taken from the session
		// and the numbering series, never from the rows.
		try {
			DeltaRecordSet pcs = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet pcsApp = ((DeltaRecordSet[]) data)[1];
			// Exactly one row in state 1 is accepted; anything else throws
			// IllegalArgumentException before any write.
			if (pcs.recordCount() != 1 || pcs.getState(0) != 1)
				throw new IllegalArgumentException();
			BigDecimal ownerId = ownerId();
			validate("PURCHASE_COSTING_SHEET_ADD", message);
			// Only the number is taken from contextKey; the unit is always the session owner.
			String pcsNum = contextKey != null && ((Object[]) contextKey)[1] != null
					? (String) ((Object[]) contextKey)[1]
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
							.fetch("PCS_NUM", ownerId, 1);
			key.value = new Object[] { ownerId, pcsNum };
			Date now = now();
			if (pcs.getNewRecord(0).getField("DOC_DATE").isNull())
				pcs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			// Totals are zeroed whatever the client sent; confirm computes them, and save may
			// replace TTL_APP_COST with the appendix total.
			for (String field : new String[] { "TTL_MTRL_COST", "TTL_IMD_COST", "TTL_APP_COST",
					"TTL_QTY", "TTL_COST", "UNIT_COST" })
				pcs.getNewRecord(0).getField(field).setNumber(BigDecimal.ZERO);
			stampOperator(pcs, now);
			pcs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			pcs.getNewRecord(0).getField("PROGRESS").setString("PG");
			pcs.getNewRecord(0).getField("SUSPENDED").setString("F");
			pcs.getNewRecord(0).getField("CANCELLED").setString("F");
			// CHKR_ID and CHK_TIME are passed as omitted fields, since only check and uncheck set
			// them.
			save(ownerId, pcsNum, pcs, pcsApp, new String[] { "CHKR_ID", "CHK_TIME" }, informationSets);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Only a pending sheet (PG, not suspended or cancelled) of the session owner is modified. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> informationSets, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet pcs = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet pcsApp = ((DeltaRecordSet[]) data)[1];
			// The single row must be in state 2.
			if (pcs.recordCount() != 1 || pcs.getState(0) != 2)
				throw new IllegalArgumentException();
			validate("PURCHASE_COSTING_SHEET_MODIFY", message);
			// A null newKey means the key is unchanged. BigDecimal.compareTo is used so that 5 and
			// 5.0 count as the same unit.
			if (newKey.value == null) {
				newKey.value = key;
			} else if (!(((BigDecimal) ((Object[]) key)[0]).compareTo(
					(BigDecimal) ((Object[]) newKey.value)[0]) == 0 && ((Object[]) key)[1]
					.equals(((Object[]) newKey.value)[1]))) {
				// The sheet was renumbered.
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();
				resolveHelper.table = "PCS";
				resolveHelper.childTables = new String[] { "PCS_APP" };
				// changeKey moves the sheet and its PCS_APP rows to the new key before the
				// ownership check, so a rejected key is undone by the rollback in the catch block.
				resolveHelper.changeKey(key, newKey.value);
			}
			BigDecimal ownerId = (BigDecimal) ((Object[]) newKey.value)[0];
			String pcsNum = (String) ((Object[]) newKey.value)[1];
			// The unit of the new key must be the session owner.
			if (ownerId.compareTo(ownerId()) != 0)
				throw new IllegalArgumentException();
			// A no-op UPDATE that matches one row only when the sheet is PG, not suspended and not
			// cancelled; any other count refuses the change.
			if (update(ownerId, pcsNum, "PROGRESS = PROGRESS", "PROGRESS = :PROGRESS", "PG", "F",
					null) != 1)
				throw fail("MSG_DOC_CAN_NOT_BE_MODIFIED", pcsNum);
			Date now = now();
			if (pcs.getNewRecord(0).getField("DOC_DATE").isNull())
				pcs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			stampOperator(pcs, now);
			// All workflow columns are omitted, so a modify cannot change checker, effectiveness
			// or status.
			save(ownerId, pcsNum, pcs, pcsApp, new String[] { "CHKR_ID", "CHK_TIME", "EFFECTIVE",
					"PROGRESS", "SUSPENDED", "CANCELLED" }, informationSets);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A pending or confirmed sheet, not suspended or cancelled, is removed with its appendix. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pcsNum = (String) ((Object[]) key)[1];
			// Only sheets of the session owner can be removed.
			if (unitId.compareTo(ownerId()) != 0)
				throw new IllegalArgumentException();
			// The guard accepts PG or CN, with SUSPENDED 'F' and CANCELLED 'F'; a checked sheet
			// cannot be removed.
			if (update(unitId, pcsNum, "PROGRESS = PROGRESS", "PROGRESS IN ('PG', 'CN')", null,
					"F", null) != 1)
				throw fail("MSG_DOC_CAN_NOT_BE_DELETED", pcsNum);
			validate("PURCHASE_COSTING_SHEET_DELETE", message);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PCS";
			resolveHelper.childTables = new String[] { "PCS_APP" };
			// removeByKey deletes the PCS row and its PCS_APP children.
			resolveHelper.removeByKey(key);
			audit(unitId, "PURCHASE_COSTING_SHEET_DELETE", pcsNum);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Computes the costs and moves PG to CN. The contract (PUC of the session unit, its PSC) must
	 * be effective and finished: received (RD), or closed (CL) when delivered by instalments.
	 */
	public boolean confirm(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Order matters here. The sheet is read, the contract is locked and checked,
			// duplicates are refused, the costs are computed, and only then is the sheet moved to
			// CN. Any failure rolls back all of it.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pcsNum = (String) ((Object[]) key)[1];
			validate("PURCHASE_COSTING_SHEET_CONFIRM", message);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			RecordSet sheet = new RecordSet();
			load(stmt, "SELECT A.PUC_NUM, A.PROD_CLS_ID, A.MTRL_COST_SRC, A.TTL_APP_COST FROM PCS A "
					+ KEY_WHERE, unitId, pcsNum, sheet);
			if (sheet.recordCount() == 0)
				throw fail("MSG_DOC_DOES_NOT_EXIST", pcsNum);
			String pucNum = sheet.getRecord(0).getField("PUC_NUM").getString();
			BigDecimal prodClsId = sheet.getRecord(0).getField("PROD_CLS_ID").getNumber();
			String mtrlCostSrc = sheet.getRecord(0).getField("MTRL_COST_SRC").getString();
			// TTL_APP_COST is the appendix total stored by save; confirm does not re-add PCS_APP.
			BigDecimal ttlAppCost = nvl(sheet.getRecord(0).getField("TTL_APP_COST").getNumber());

			// No-op update on the contract: locks it and checks that it is finished.
			stmt.prepare("UPDATE PSC SET PROGRESS = PROGRESS WHERE PSC_NUM = :PSC_NUM AND "
					+ "EFFECTIVE = 'T' AND CANCELLED = 'F' AND ((IMPL_BY_INS = 'T' AND PROGRESS = "
					+ "'CL') OR (IMPL_BY_INS = 'F' AND PROGRESS = 'RD')) AND EXISTS (SELECT 1 FROM "
					+ "PUC WHERE PUC.PUC_NUM = PSC.PSC_NUM AND PUC.UNIT_ID = :UNIT_ID)");
			stmt.setString("PSC_NUM", pucNum);
			stmt.setBigDecimal("UNIT_ID", unitId);
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(messages.getString(
						"MSG_DOC_MUST_BE_CLOSED_WHEN_COSTING"), DataModel.getDefault().getCaption(
						"PUC"), pucNum));
			// The count includes this sheet, so a value above one means another non-cancelled
			// sheet already costs the same contract and class.
			stmt.prepare("SELECT COUNT(*) AS PCS_COUNT FROM PCS WHERE UNIT_ID = :UNIT_ID AND "
					+ "PUC_NUM = :PUC_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND CANCELLED = 'F'");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUC_NUM", pucNum);
			stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
			if (sum(stmt, "PCS_COUNT").compareTo(BigDecimal.ONE) > 0)
				throw new IllogicException(messages.getString("MSG_DUPLICATED_PCS_FOR_PUC"));

			// (1) material cost
			BigDecimal ttlMtrlCost = BigDecimal.ZERO;
			if ("B".equals(mtrlCostSrc)) {
				// From the bill of materials: the average component quantity per material of the
				// class's products, at the unit's stock cost of the material.
				stmt.prepare("SELECT SUM(C.AVG_COMP_QTY * D.UNIT_COST) AS TTL_MTRL_COST FROM (("
						+ "SELECT C.PROD_CLS_ID, A.UNIT_ID, E.MTRL_ID, AVG(E.COMP_QTY) AS AVG_COMP_QTY "
						+ "FROM ((((PROD_BOM A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
						+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
						+ "INNER JOIN BOM D ON (A.UNIT_ID = D.UNIT_ID AND A.BOM_ID = D.BOM_ID)) "
						+ "LEFT OUTER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND C.PROD_CLS_ID = :PROD_CLS_ID "
						+ "GROUP BY C.PROD_CLS_ID, A.UNIT_ID, E.MTRL_ID) C "
						+ "LEFT OUTER JOIN STK_COST D ON (C.UNIT_ID = D.UNIT_ID AND D.COST_GRP_ID = "
						+ Global.GLOBAL_ID + " AND C.PROD_CLS_ID = D.PROD_CLS_ID))");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
				ttlMtrlCost = sum(stmt, "TTL_MTRL_COST");
			} else if ("M".equals(mtrlCostSrc)) {
				// From the materials issued for the contract less those returned.
				stmt.prepare("SELECT SUM(C.TTL_DELIV_VAL - C.TTL_RCV_VAL) AS TTL_MTRL_COST FROM "
						+ "(SELECT SUM(B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, 0 AS TTL_RCV_VAL "
						+ "FROM (MRQ A INNER JOIN MTU B ON (A.MRQ_NUM = B.MTU_NUM)) WHERE "
						+ "A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND A.REL_DOC_TYPE = 'PUC' AND "
						+ "A.REL_DOC_NUM = :REL_DOC_NUM AND B.EP_CLS_ID = :EP_CLS_ID AND "
						+ "B.CANCELLED = 'F' AND B.EFFECTIVE = 'T' UNION ALL "
						+ "SELECT 0 AS TTL_DELIV_VAL, SUM(B.TTL_RCV_VAL) AS TTL_RCV_VAL "
						+ "FROM (MRN A INNER JOIN MRM B ON (A.MRN_NUM = B.MRM_NUM)) WHERE "
						+ "A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID_1 AND A.REL_DOC_TYPE = 'PUC' AND "
						+ "A.REL_DOC_NUM = :REL_DOC_NUM_1 AND B.EP_CLS_ID = :EP_CLS_ID_1 AND "
						+ "B.CANCELLED = 'F' AND B.EFFECTIVE = 'T') C");
				// The two branches use separate parameter names, so each value is bound once under
				// each suffix.
				for (String suffix : new String[] { "", "_1" }) {
					stmt.setBigDecimal("REL_DOC_UNIT_ID" + suffix, unitId);
					stmt.setString("REL_DOC_NUM" + suffix, pucNum);
					stmt.setBigDecimal("EP_CLS_ID" + suffix, prodClsId);
				}
				ttlMtrlCost = sum(stmt, "TTL_MTRL_COST");
			}

			// (2) processing charge and (3) quantity: the contract's received lines of the class
			stmt.prepare("SELECT SUM(A.RCV_VAL) AS TTL_IMD_COST, SUM(A.RCV_QTY) AS TTL_QTY FROM "
					+ "(PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
					+ "WHERE A.PSC_NUM = :PSC_NUM AND B.PROD_CLS_ID = :PROD_CLS_ID");
			stmt.setString("PSC_NUM", pucNum);
			stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
			RecordSet received = new RecordSet();
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), received);
			// An aggregate always returns one row, so record 0 exists; nvl turns a class with no
			// lines into zero value and zero quantity.
			BigDecimal ttlImdCost = nvl(received.getRecord(0).getField("TTL_IMD_COST").getNumber());
			BigDecimal ttlQty = nvl(received.getRecord(0).getField("TTL_QTY").getNumber());

			BigDecimal ttlCost = ttlMtrlCost.add(ttlImdCost).add(ttlAppCost);
			// A zero quantity gives a zero unit cost instead of a division error. Otherwise the
			// result is rounded half-up to 4 places, so 1250.5 over 3 gives 416.8333.
			BigDecimal unitCost = ttlQty.signum() == 0 ? BigDecimal.ZERO
					: ttlCost.divide(ttlQty, 4, RoundingMode.HALF_UP);

			// The guard repeats the PG, not suspended, not cancelled rule, so a sheet in any other
			// state fails here and the earlier contract lock is rolled back.
			stmt.prepare("UPDATE PCS SET PROGRESS = 'CN', TTL_MTRL_COST = :TTL_MTRL_COST, "
					+ "TTL_IMD_COST = :TTL_IMD_COST, UNIT_COST = :UNIT_COST, TTL_QTY = :TTL_QTY, "
					+ "TTL_COST = :TTL_COST WHERE UNIT_ID = :UNIT_ID AND PCS_NUM = :PCS_NUM AND "
					+ "PROGRESS = 'PG' AND SUSPENDED = 'F' AND CANCELLED = 'F'");
			stmt.setBigDecimal("TTL_MTRL_COST", ttlMtrlCost);
			stmt.setBigDecimal("TTL_IMD_COST", ttlImdCost);
			stmt.setBigDecimal("UNIT_COST", unitCost);
			stmt.setBigDecimal("TTL_QTY", ttlQty);
			stmt.setBigDecimal("TTL_COST", ttlCost);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PCS_NUM", pcsNum);
			if (stmt.executeUpdate() == 0)
				throw fail("MSG_DOC_CAN_NOT_BE_CONFIRMED", pcsNum);
			stmt.close();
			broadcast("PURCHASE_COSTING_SHEET_CONFIRMED", unitId, pcsNum);
			// The confirmed sheet is returned through refresh; a null resultSet skips the read.
			return refresh(key, resultSet, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> resultSet, VariantHolder<String> message)
			throws RemoteException {
		// CN -> PG, not suspended; unlike the other transitions, it is neither audited nor
		// broadcast.
		return transition(key, resultSet, message, "PROGRESS = 'PG'", "PROGRESS = :PROGRESS", "CN",
				"F", "MSG_DOC_CAN_NOT_BE_REDONE", "PURCHASE_COSTING_SHEET_REDO", false, null);
	}

	/** CN -> CK: the sheet becomes effective; checker and time are recorded. */
	public boolean check(Object key, VariantHolder<Object> resultSet, VariantHolder<String> message)
			throws RemoteException {
		// :CHKR_ID in the SET text makes update bind the session user and the current time.
		return transition(key, resultSet, message, "PROGRESS = 'CK', EFFECTIVE = 'T', "
				+ "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME", "PROGRESS = :PROGRESS", "CN", "F",
				"MSG_DOC_CAN_NOT_BE_CHECKED", "PURCHASE_COSTING_SHEET_CHECK", true,
				"PURCHASE_COSTING_SHEET_CHECKED");
	}

	public boolean uncheck(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		// The checker columns are set to literal NULLs, which contain no ":CHKR_ID", so update
		// binds no checker values.
		return transition(key, resultSet, message, "PROGRESS = 'CN', EFFECTIVE = 'F', "
				+ "CHKR_ID = NULL, CHK_TIME = NULL", "PROGRESS = :PROGRESS", "CK", "F",
				"MSG_DOC_CAN_NOT_BE_UNCHECKED", "PURCHASE_COSTING_SHEET_UNCHECK", true, null);
	}

	public boolean suspend(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		// Any state except CK can be suspended, provided the sheet is not yet suspended.
		return transition(key, resultSet, message, "SUSPENDED = 'T'", "PROGRESS <> :PROGRESS",
				"CK", "F", "MSG_DOC_CAN_NOT_BE_SUSPENDED", "PURCHASE_COSTING_SHEET_SUSPEND", true,
				null);
	}

	public boolean resume(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		// "1 = 1" accepts any progress; only a suspended, non-cancelled sheet matches.
		return transition(key, resultSet, message, "SUSPENDED = 'F'", "1 = 1", null, "T",
				"MSG_DOC_CAN_NOT_BE_RESUMED", "PURCHASE_COSTING_SHEET_RESUME", true, null);
	}

	public boolean abolish(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		// Only PG or CN sheets that are not suspended can be cancelled.
		return transition(key, resultSet, message, "CANCELLED = 'T'", "PROGRESS IN ('PG', 'CN')",
				null, "F", "MSG_DOC_CAN_NOT_BE_ABOLISHED", "PURCHASE_COSTING_SHEET_ABOLISH", true,
				null);
	}

	/**
	 * To-do count of the unit (param[1]): sheets to confirm (PG) or to check (CN), not suspended
	 * or cancelled, dated within the last TODO_TRACE_DAYS days (PCS entry; 3 when unset).
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids,
			VariantHolder<Integer> count, VariantHolder<String> filter,
			VariantHolder<String> message) {
		try {
			// Only the second element of param is used, as the unit id.
			BigDecimal unitId = (BigDecimal) ((Object[]) param)[1];
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode leaf;
			if (todoType.endsWith("TO_CONFIRM") || todoType.endsWith("TO_CHECK")) {
				leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				leaf.setString(todoType.endsWith("TO_CONFIRM") ? "PG" : "CN");
			} else {
				leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
			}
			tree.addChildLast(tree.getRoot(), leaf);
			for (String flag : new String[] { "CANCELLED", "SUSPENDED" }) {
				leaf = new ConditionLeafNode(flag, RecordFieldFormat.STRING, "=");
				leaf.setString("F");
				tree.addChildLast(tree.getRoot(), leaf);
			}
			int days;
			// Any failure in reading or parsing the parameter, including an unset or non-numeric
			// value, falls back to 3 days.
			try {
				days = Integer.parseInt(new PatternedCodeTable(WaiterFactory
						.getWaiter(SysParameterHome.class).getValue("TODO_TRACE_DAYS")).get(
						new String[] { "PCS" }, null));
			} catch (Exception e) {
				days = 3;
			}
			// The cutoff keeps the time of day and the comparison is strict. With 3 days, only
			// sheets dated later than exactly 72 hours before now are counted.
			Calendar from = Calendar.getInstance();
			from.setTime(now());
			from.add(Calendar.DAY_OF_MONTH, -days);
			leaf = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
			leaf.setDate(from.getTime());
			tree.addChildLast(tree.getRoot(), leaf);

			HashMap<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("filter", tree);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The tree is passed under the "filter" key of the condition map, and the base WHERE
			// fixes the unit.
			ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM PCS", "UNIT_ID = :UNIT_ID",
					"", "", "", conditions, null);
			stmt.setBigDecimal("UNIT_ID", unitId);
			count.value = sum(stmt, "CNT").intValue();
			stmt.close();
			// The same tree is returned in marshalled form, matching the counted rows.
			filter.value = new String(tree.marshal());
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Runs one state change: UPDATE PCS SET set WHERE key AND progressCondition AND SUSPENDED =
	 * suspended AND CANCELLED = 'F' (progressCondition may use :PROGRESS = progress); on no row the
	 * sentence is the error. Then checks the privilege, audits when asked, broadcasts the message
	 * when named, and reads the sheet back into resultSet.
	 */
	private boolean transition(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message, String set, String progressCondition, String progress,
			String suspended, String sentence, String privilege, boolean audit, String broadcast) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pcsNum = (String) ((Object[]) key)[1];
			// The guarded UPDATE runs before the privilege check; both the missing-row error and a
			// refused privilege end in the rollback below.
			if (update(unitId, pcsNum, set, progressCondition, progress, suspended, now()) == 0)
				throw fail(sentence, pcsNum);
			validate(privilege, message);
			if (broadcast != null)
				broadcast(broadcast, unitId, pcsNum);
			if (audit)
				audit(unitId, privilege, pcsNum);
			return refresh(key, resultSet, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns the number of rows changed, which callers compare with 0 or 1. progress is bound
	 * only when non-null, for conditions that use :PROGRESS. now is read only when the SET text
	 * binds the checker, so callers without a checker pass null.
	 */
	private static int update(BigDecimal unitId, String pcsNum, String set,
			String progressCondition, String progress, String suspended, Date now) throws Exception {
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		// set and progressCondition are spliced into the SQL text, so only fixed strings from this
		// class are passed.
		stmt.prepare("UPDATE PCS SET " + set + " WHERE UNIT_ID = :UNIT_ID AND PCS_NUM = :PCS_NUM "
				+ "AND " + progressCondition + " AND SUSPENDED = :SUSPENDED AND CANCELLED = 'F'");
		stmt.setBigDecimal("UNIT_ID", unitId);
		stmt.setString("PCS_NUM", pcsNum);
		stmt.setString("SUSPENDED", suspended);
		if (progress != null)
			stmt.setString("PROGRESS", progress);
		if (set.contains(":CHKR_ID")) {
			stmt.setBigDecimal("CHKR_ID",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
		}
		int rows = stmt.executeUpdate();
		stmt.close();
		return rows;
	}

	/**
	 * Saves the sheet and its appendix costs, totals the appendix into TTL_APP_COST and hands the
	 * saved deltas back in informationSets.
	 */
	private static void save(BigDecimal unitId, String pcsNum, DeltaRecordSet pcs,
			DeltaRecordSet pcsApp, String[] omitFields, VariantHolder<Object> informationSets)
			throws Exception {
		ResolveHelper resolveHelper = new ResolveHelper();
		resolveHelper.db = TxUnit.getConnection();
		resolveHelper.table = "PCS";
		// All rows are written under the sheet key taken from foreignKeyValues rather than the key
		// columns the client sent.
		resolveHelper.option = 1;
		HashMap<String, Object> keyValues = new HashMap<String, Object>();
		keyValues.put("UNIT_ID", unitId);
		keyValues.put("PCS_NUM", pcsNum);
		resolveHelper.foreignKeyValues = keyValues;
		resolveHelper.omitFields = omitFields;
		resolveHelper.save(pcs);
		// The appendix is written only when its delta has rows. Its COST column is then summed
		// into PCS.TTL_APP_COST, and the new sheet row gets the same total so the returned delta
		// matches the table.
		if (pcsApp.recordCount() > 0) {
			resolveHelper.omitFields = null;
			resolveHelper.table = "PCS_APP";
			resolveHelper.save(pcsApp);
			Object[] totals = resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "COST", "TTL_APP_COST") }, "PCS");
			pcs.getNewRecord(0).getField("TTL_APP_COST").setNumber((BigDecimal) totals[0]);
		}
		// The saved deltas are copied into fresh sets for the caller; a null holder drops them.
		DeltaRecordSet[] result = { new DeltaRecordSet(), new DeltaRecordSet() };
		RecordSetHelper.saveToDeltaRecordSet(pcs, result[0]);
		RecordSetHelper.saveToDeltaRecordSet(pcsApp, result[1]);
		if (informationSets != null)
			informationSets.value = result;
	}

	/**
	 * The operator fields are filled from the session topics USER_ID, USER_NUMBER and USER_NAME;
	 * OPR_NUM and OPR_NAME are the display columns of the joined query.
	 */
	private static void stampOperator(DeltaRecordSet pcs, Date now) {
		pcs.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
		pcs.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
		pcs.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
		pcs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
	}

	/**
	 * A null resultSet means the caller wants no read-back, and it counts as success. Otherwise
	 * the sheet is read through the home interface's get.
	 */
	private static boolean refresh(Object key, VariantHolder<Object> resultSet,
			VariantHolder<String> message) throws RemoteException {
		return resultSet == null || WaiterFactory
				.getWaiter(PurchaseCostingSheetHome.class).get(key, resultSet, message);
	}

	/**
	 * A null target skips the query. A null unitId leaves the named parameters unbound, for SQL
	 * without KEY_WHERE.
	 */
	private static void load(NamedStatement stmt, String sql, BigDecimal unitId, String pcsNum,
			RecordSet target) throws Exception {
		if (target == null)
			return;
		stmt.prepare(sql);
		if (unitId != null) {
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PCS_NUM", pcsNum);
		}
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), target);
	}

	/** The named column of the statement's single result row, zero when null or no row. */
	private static BigDecimal sum(NamedStatement stmt, String column) throws Exception {
		// Only the first row is read, so the SQL passed here is always a single-row aggregate.
		ResultSet rs = stmt.executeQuery();
		BigDecimal value = rs.next() ? rs.getBigDecimal(column) : null;
		rs.close();
		return nvl(value);
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * The exception is returned rather than thrown, so callers write "throw fail(...)". The
	 * sentence is formatted with the PCS caption and the number.
	 */
	private static Exception fail(String sentence, String pcsNum) {
		return new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				sentence), DataModel.getDefault().getCaption("PCS"), pcsNum));
	}

	private static void broadcast(String messageId, BigDecimal unitId, String pcsNum)
			throws Exception {
		// The last argument carries the sheet key as "UNIT_ID=...;PCS_NUM=...".
		WaiterFactory.getWaiter(SysMessageHome.class).broadcast(messageId,
				unitId, Global.UNKNOWN_ID, new Object[] { pcsNum }, "UNIT_ID=" + unitId
						+ ";PCS_NUM=" + pcsNum);
	}

	private static void audit(BigDecimal unitId, String auditId, String pcsNum) throws Exception {
		// The audit record carries the session's OWNER_CODE and the sheet number as arguments.
		WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, auditId,
				new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						pcsNum });
	}

	private static void validate(String privilege, VariantHolder<String> message)
			throws Exception {
		// A refused privilege throws with the sentence that validate placed in message, so the
		// caller's catch reports it unchanged.
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				privilege, Global.UNKNOWN_ID, message))
			throw new Exception(message.value);
	}

	private static Date now() {
		// The time is taken from SysInformationHome, so document dates, operator stamps and to-do
		// cutoffs all share that clock.
		return WaiterFactory.getWaiter(SysInformationHome.class).now();
	}

	private static BigDecimal ownerId() {
		return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	}
}
