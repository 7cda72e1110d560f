/*
 * Serves the MRO document and its child tables MRO_DTL and MRO_BXI to callers of
 * ManufactureReworkOrderHome: it reads, lists and saves documents and moves them through their
 * PROGRESS, SUSPENDED, CANCELLED and EFFECTIVE flags. Every transition starts with a guarded
 * UPDATE whose WHERE clause names the required current state, so a row in any other state gives an
 * update count that aborts the call before any side work. Later steps register or release pending
 * stock, demand and a goods delivery task through other waiters, taking the MRO_BXI path or the
 * MRO_DTL path according to the header's BXI_ENABLED flag. All statements share the connection
 * from TxUnit. On failure a method marks the transaction for rollback and returns false, with the
 * reason in errorMessage.
 */
package com.jalratro.crosslink.manufacture.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.manufacture.order.homeintf.ManufactureOrderHome;
import com.jalratro.crosslink.manufacture.order.homeintf.ManufactureReworkOrderHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class ManufactureReworkOrderWaiter implements ManufactureReworkOrderHome {
	/**
	 * Header query. getStructure uses it with no rows, get adds a key filter and list adds
	 * composed filters, so its column aliases must stay in step with the expressions in list's
	 * unionMap. Every lookup after SYS_UNIT B is a LEFT OUTER JOIN, so a missing warehouse,
	 * workshop, person or demand unit gives null numbers and names and the header row is still
	 * returned. Warehouse and person numbers come from the owner tables matched on A.UNIT_ID. O is
	 * the one join keyed on the demand unit as owner.
	 */
	private static final String masterQuery =
		"SELECT " +
		"A.UNIT_ID, " +
		"B.UNIT_CODE, " +
		"B.UNIT_NAME, " +
		"A.MRO_NUM, " +
		"A.DOC_DATE, " +
		"A.MRO_TYPE, " +
		"A.MFO_NUM," +
		"A.DELIV_WAREH_ID, " +
		"E.UNIT_NUM AS DELIV_WAREH_NUM, " +
		"F.UNIT_NAME AS DELIV_WAREH_NAME, " +
		"A.REQD_DATE," +
		"A.WS_ID, " +
		"K.WS_NUM AS WS_NUM, " +
		"K.WS_NAME AS WS_NAME, " +
		"A.DMD_UNIT_ID, " +
		"M.UNIT_NUM AS DMD_UNIT_NUM, " +
		"N.UNIT_NAME AS DMD_UNIT_NAME, " +
		"A.DMD_WAREH_ID, " +
		"O.UNIT_NUM AS DMD_WAREH_NUM, " +
		"P.UNIT_NAME AS DMD_WAREH_NAME, " +
		"A.EX_MRO_NUM, " +
		"A.BXI_ENABLED, " +
		"A.TTL_QTY, " +
		"A.TTL_BOX, " +
		"A.TTL_VAL, " +
		"A.TTL_DELIV_QTY, " +
		"A.TTL_DELIV_VAL, " +
		"A.OPR_ID, " +
		"G.PRSNL_NUM AS OPR_NUM, " +
		"H.FULL_NAME AS OPR_NAME, " +
		"OP_TIME, " +
		"A.CHKR_ID, " +
		"I.PRSNL_NUM AS CHKR_NUM, " +
		"J.FULL_NAME AS CHKR_NAME, " +
		"CHK_TIME, " +
		"A.EFFECTIVE, " +
		"A.PROGRESS, " +
		"A.SUSPENDED, " +
		"A.CANCELLED, " +
		"A.REMARKS " +
		"FROM ((((((((((((MRO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.DELIV_WAREH_ID = E.UNIT_ID AND A.UNIT_ID = E.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))" +
		"LEFT OUTER JOIN WORKSHOP K ON (A.UNIT_ID = K.UNIT_ID AND A.WS_ID = K.WS_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.DMD_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT N ON (A.DMD_UNIT_ID = N.UNIT_ID )) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DMD_UNIT_ID = O.OWNER_ID AND A.DMD_WAREH_ID = O.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT P ON (A.DMD_WAREH_ID = P.UNIT_ID))";
	
	/**
	 * Line query with no WHERE clause of its own; callers append one. Both joins are INNER, so a
	 * line whose PROD_ID has no PRODUCT row, or whose product has no PROD_CLS row, is left out. C
	 * is the product class and B the product, and get passes these aliases to the class extender
	 * as C;B.
	 */
	private static final String detailQuery =
		"SELECT " +
		"A.PROD_ID, " +
		"B.PROD_CODE, " +
		"C.PROD_CLS_ID, " +
		"C.PROD_CLS_CODE, " +
		"C.PROD_NAME, " +
		"C.QTY_DIGIT, " +
		"B.COLOR_ID, " +
		"B.EDITION, " +
		"C.SPEC_GRP_ID, " +
		"B.SPEC_ID, " +
		"A.LINE_NUM, " +
		"A.ROW_NUM, " +
		"A.UNIT_PRICE, " +
		" A.QTY, " +
		"A.VAL, " +
		"A.DELIV_QTY, " +
		"A.DELIV_VAL, " +
		"A.REMARKS " +
		"FROM (MRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
		"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
	
	/**
	 * BXI line query, keyed by product class and not by product. Derived table C takes the highest
	 * MRO_DTL UNIT_PRICE for each unit, document number and product class. A BXI row therefore
	 * shows null UNIT_PRICE when its document has no detail line of that class. For example,
	 * detail lines priced 12 and 15 in one class give the BXI row 15. SAT D is optional and only
	 * supplies SAT_NUM.
	 */
	private static final String bxiQuery =
		"SELECT " +
		"A.PROD_CLS_ID, " +
		"B.PROD_CLS_CODE, " +
		"B.PROD_NAME, " +
		"B.QTY_DIGIT, " +
		"A.COLOR_ID, " +
		"A.EDITION, " +
		"B.SPEC_GRP_ID, " +
		"A.EGN_STR, " +
		"A.LINE_NUM, " +
		"A.SAT_ID, " +
		"D.SAT_NUM, " +
		"A.UNIT_QTY, " +
		"A.BOX, " +
		"A.DELIV_BOX, " +
		"A.REMARKS, " +
		"C.UNIT_PRICE " +
		"FROM (((MRO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
		"LEFT OUTER JOIN (SELECT A.UNIT_ID, A.MRO_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE)" +
		" AS UNIT_PRICE FROM MRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" +
		" GROUP BY A.UNIT_ID, A.MRO_NUM, B.PROD_CLS_ID) C" +
		" ON (A.UNIT_ID = C.UNIT_ID AND A.MRO_NUM = C.MRO_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
		"LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))";

	/**
	 * Registers a goods delivery task for one document, keyed by the Object[]{unit id, number}
	 * pair. The task is filed under the unit that owns the delivering warehouse in WAREH. When
	 * autoExec is null, AUTO_EXEC is left out of the map: check passes null and stopDeliver passes
	 * false. When no MRO row matches, nothing is registered and no error is raised.
	 */
	private void registerDelivery(Object mroKey, Boolean autoExec) throws Exception{
		BigDecimal unitId = (BigDecimal) (((Object[]) mroKey)[0]);
		String mroNum = (String) (((Object[]) mroKey)[1]);
		NamedStatement psSubject = new NamedStatement(TxUnit.getConnection());
		
		// The LEFT OUTER JOIN keeps the header row when DELIV_WAREH_ID is null or has no WAREH
		// entry; DELIV_UNIT_ID then comes back null.
		psSubject.prepare("SELECT A.DOC_DATE, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM" +
        	" MRO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)" +
        	" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
		psSubject.setBigDecimal("UNIT_ID", unitId);
		psSubject.setString("MRO_NUM", mroNum);
		ResultSet rsSubject = psSubject.executeQuery();

		if (rsSubject.next()) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("WAREH_ID", rsSubject.getBigDecimal("DELIV_WAREH_ID"));
			map.put("TASK_DOC_DATE", rsSubject.getDate("DOC_DATE"));
			// Fixed task attributes for this document kind: delivery mode MFRT, no receiving unit
			// or warehouse, and MULTI_IMPL F.
			map.put("DELIV_MODE", "MFRT");
			map.put("RCV_UNIT_ID", null);
			map.put("RCV_WAREH_ID", null);
			map.put("MULTI_IMPL", "F");
			map.put("TTL_QTY", rsSubject.getBigDecimal("TTL_QTY"));
			map.put("TTL_VAL", rsSubject.getBigDecimal("TTL_VAL"));
			if (autoExec != null)
				map.put("AUTO_EXEC", BoolStr.getString(autoExec));
			map.put("REMARKS", rsSubject.getString("REMARKS"));

			BigDecimal delivUnitId = rsSubject.getBigDecimal("DELIV_UNIT_ID");
			
			// Fallback: with no delivering warehouse, or no owner for it, the task is filed under
			// the document's own unit. deregisterDelivery repeats the same rule so that both calls
			// address one task.
			if (delivUnitId == null) delivUnitId = unitId;

			rsSubject.close();

			GoodsDeliveryTaskHome gdt = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder errorMessage = new VariantHolder();

			// A false return from register leaves its reason in errorMessage. The reason is
			// rethrown so that the calling transition's catch marks the transaction for rollback.
			if (!gdt.register(delivUnitId, "MRO", unitId, mroNum, map,
					errorMessage)) throw new Exception(
							(String) errorMessage.value);
		}
		
		psSubject.close();
	}

	/**
	 * Removes the delivery task that registerDelivery filed. It resolves the delivering unit with
	 * the same owner lookup and the same fallback to the document's unit. uncheck, abolish and
	 * startDeliver call it. A key with no MRO row makes it do nothing.
	 */
	private void deregisterDelivery(Object mroKey) throws Exception {
		BigDecimal unitId = (BigDecimal) (((Object[]) mroKey)[0]);
		String mroNum = (String) (((Object[]) mroKey)[1]);
		NamedStatement psSubject = new NamedStatement(TxUnit.getConnection());
		
		psSubject.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID FROM" +
		" MRO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)" +
		" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
		psSubject.setBigDecimal("UNIT_ID", unitId);
		psSubject.setString("MRO_NUM", mroNum);

		ResultSet rsSubject = psSubject.executeQuery();

		if (rsSubject.next()) {

			BigDecimal delivUnitId = rsSubject.getBigDecimal("DELIV_UNIT_ID");
			
			if (delivUnitId == null) delivUnitId = unitId;

			rsSubject.close();

			GoodsDeliveryTaskHome gdt = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder errorMessage = new VariantHolder();

			// A refusal is raised as an exception carrying the delivery waiter's message, so the
			// caller rolls back.
			if (!gdt.deregister(delivUnitId, "MRO", unitId, mroNum,
					errorMessage)) throw new Exception(
							(String) errorMessage.value);
		}
		
		psSubject.close();
	}

	/**
	 * Fills the record sets with column layouts only. Each query gets WHERE 1 = 2, which matches
	 * no row, so loading the result gives the master, detail and BXI fields with zero records.
	 * When recordSets.value is null, three new transient sets are created and returned through it.
	 * A caller can pass an array with a null slot to skip that part. Errors come back as false
	 * with errorMessage set; they are not thrown.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			if (recordSets.value == null) recordSets.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			RecordSet master = ((RecordSet[]) recordSets.value)[0];
			RecordSet detail = ((RecordSet[]) recordSets.value)[1];
			RecordSet bxi = ((RecordSet[]) recordSets.value)[2];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			
			if (master != null) {
				// 1 = 2 is never true, so only the result metadata reaches the record set.
				ps.prepare(masterQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), master);
			}
			
			if (detail != null) {
				ps.prepare(detailQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), detail);
			}
			
			if (bxi != null) {
				ps.prepare(bxiQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), bxi);
			}
			
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}
	
	/**
	 * Loads one document by its Object[]{unit id, number} key into the master, detail and BXI
	 * sets, creating three transient sets when the holder is empty. recordSets may itself be null;
	 * then only the existence of the header is tested. The detail and BXI sets load even when the
	 * header is missing, and then come back empty. Unlike most methods here, an exception is
	 * rethrown as RemoteException instead of being returned as false. The transitions end by
	 * calling this to hand back the refreshed document.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal subjectUnitId = (BigDecimal) ((Object[]) key)[0];
			String subjectNum = (String) ((Object[]) key)[1];
			
			if (recordSets != null && recordSets.value == null) recordSets.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			RecordSet master = recordSets != null ? ((RecordSet[]) recordSets.value)[0] : null;
			RecordSet detail = recordSets != null ? ((RecordSet[]) recordSets.value)[1] : null;
			RecordSet bxi = recordSets != null ? ((RecordSet[]) recordSets.value)[2] : null;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());

			ps.prepare(masterQuery +
				" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", subjectUnitId);
			ps.setString("MRO_NUM", subjectNum);
			ResultSet set = ps.executeQuery();
			boolean result;

			// With a master set, result is whether any header row loaded. Without one, set.next()
			// only probes for a row and reads nothing.
			if (master != null) {
				RecordSetHelper.loadFromResultSet(set, master);
				result = master.recordCount() > 0;
			} else {
				result = set.next();
			}

			if (detail != null) {
				// Before the key filter is appended, the detail and BXI queries pass through
				// DocProductClassSQLExtender with the formula configured for MRO and the aliases
				// of the class and product tables.
				ps.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("MRO"), detailQuery, "C;B") +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
				ps.setBigDecimal("UNIT_ID", subjectUnitId);
				ps.setString("MRO_NUM", subjectNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), detail);
			}
			
			if (bxi != null) {
				ps.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("MRO"), bxiQuery, "B") +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
				ps.setBigDecimal("UNIT_ID", subjectUnitId);
				ps.setString("MRO_NUM", subjectNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), bxi);
			}

			// The not-found message is set only when no header matched. When the header is found,
			// errorMessage is left as the caller passed it.
			if (!result) {
				errorMessage.value = MessageFormat
						.format(DataModel
								.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
								DataModel.getDefault().getCaption("MRO"),
								subjectNum);
			}

			ps.close();
			return result;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	/**
	 * Lists headers for the session's owning unit. It requires the MANUFACTURE attribute to be
	 * enabled and the user to hold MANUFACTURE_REWORK_ORDER_VIEW, and it is limited to the units
	 * and starting date that the user's rights allow. ProvideHelper composes the caller's params
	 * with masterQuery and the fixed filter built here, translating column names through unionMap.
	 * The rows are loaded into the single record set in recordSets.value.
	 */
	public boolean list(Object params, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("MANUFACTURE");
			RecordSet list = (RecordSet) recordSets.value;
			HashMap<String, String> unionMap = new HashMap<String, String>();
		
			// Keys are the result column names and values the qualified expressions in
			// masterQuery, so a filter in params on, say, WS_NAME becomes a condition on
			// K.WS_NAME.
			unionMap.put("UNIT_ID", "A.UNIT_ID");
			unionMap.put("UNIT_CODE", "B.UNIT_CODE");
			unionMap.put("UNIT_NAME", "B.UNIT_NAME");
			unionMap.put("MRO_NUM", "A.MRO_NUM");
			unionMap.put("DOC_DATE", "A.DOC_DATE");
			unionMap.put("MRO_TYPE", "A.MRO_TYPE");
			unionMap.put("MFO_NUM", "A.MFO_NUM");
			unionMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			unionMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
			unionMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			unionMap.put("WS_ID", "A.WS_ID");
			unionMap.put("WS_NUM", "K.WS_NUM");
			unionMap.put("WS_NAME", "K.WS_NAME");
			unionMap.put("DMD_UNIT_ID", "A.DMD_UNIT_ID");
			unionMap.put("DMD_UNIT_NUM", "M.UNIT_NUM");
			unionMap.put("DMD_UNIT_NAME", "N.UNIT_NAME");
			unionMap.put("DMD_WAREH_ID", "A.DMD_WAREH_ID");
			unionMap.put("DMD_WAREH_NUM", "O.UNIT_NUM");
			unionMap.put("DMD_WAREH_NAME", "P.UNIT_NAME");
			unionMap.put("EX_MRO_NUM", "A.EX_MRO_NUM");
			unionMap.put("REQD_DATE", "A.REQD_DATE");
			unionMap.put("BXI_ENABLED", "A.BXI_ENABLED");
			unionMap.put("TTL_QTY", "A.TTL_QTY");
			unionMap.put("TTL_BOX", "A.TTL_BOX");
			unionMap.put("TTL_VAL", "A.TTL_VAL");
			unionMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
			unionMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
			unionMap.put("OPR_ID", "A.OPR_ID");
			unionMap.put("OPR_NUM", "G.PRSNL_NUM");
			unionMap.put("OPR_NAME", "H.FULL_NAME");
			unionMap.put("CHKR_ID", "A.CHKR_ID");
			unionMap.put("CHKR_NUM", "I.PRSNL_NUM");
			unionMap.put("CHKR_NAME", "J.FULL_NAME");
			unionMap.put("EFFECTIVE", "A.EFFECTIVE");
			unionMap.put("PROGRESS", "A.PROGRESS");
			unionMap.put("SUSPENDED", "A.SUSPENDED");
			unionMap.put("CANCELLED", "A.CANCELLED");
			unionMap.put("REMARKS", "A.REMARKS");

			// Base filter. It restricts rows to the unit bound below from the session's OWNER_ID,
			// whatever the permission result.
			StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			VariantHolder permitAll = new VariantHolder();
			VariantHolder relatedForeignKeys = new VariantHolder();
			SysUserPaHome user = WaiterFactory
	                .getWaiter(SysUserPaHome.class);
			if (!user.examine(null, "MANUFACTURE_REWORK_ORDER_VIEW",
									permitAll, relatedForeignKeys, errorMessage))
				throw new Exception(errorMessage.value);
			// Without blanket permission, the unit ids that examine returns are written into the
			// SQL as numbers. For ids 3 and 5 the filter becomes A.UNIT_ID = :UNIT_ID AND
			// (A.UNIT_ID IN (3,5)), so a row must match both the owner and the list.
			if (!(Boolean) permitAll.value) {
				BigDecimal[] unitIds = (BigDecimal[]) relatedForeignKeys.value;
				if (filter.length() > 0) filter.append(" AND ");
				filter.append("(A.UNIT_ID IN (");
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0) filter.append(",");
					filter.append(unitIds[i]);
				}
				filter.append("))");
			}
			// limit the range by the user's starting date
			VariantHolder startingDate = new VariantHolder();
			if (!user.getStartingDate(null, startingDate, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			// A starting date adds a lower bound on DOC_DATE. The date is written as yyyyMMdd text
			// inside the $STRTODATE$ marker, not as a bound parameter.
			if (startingDate.value != null) {
				if (filter.length() > 0) filter.append(" AND ");
				filter.append("(");
				filter.append("A.DOC_DATE");
				filter.append(" >= $STRTODATE$('");
				filter.append(new SimpleDateFormat("yyyyMMdd")
						.format((Date) startingDate.value));
				filter.append("'))");
			}

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			
			ProvideHelper.composeSql(ps,
				masterQuery,
				filter.toString(),
				"",
				"",
				"MRO_NUM",
				params,
				unionMap);
			
			// UNIT_ID is bound only after composeSql has built the statement on ps, because only
			// the final text contains the :UNIT_ID name.
			ps.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
					  .getSession().getContext().getTopic("OWNER_ID"));

			RecordSetHelper.loadFromResultSet(ps.executeQuery(), list);
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}
	
	/**
	 * Inserts a new document from three delta sets: master, which must hold exactly one record in
	 * state 1, then the detail and BXI lines. The number comes from nameParams[1] when given, and
	 * otherwise from the MRO_NUM reference numbers of the owning unit. The unit is always the
	 * session's OWNER_ID, so nameParams[0] is not read. Totals, operator and status fields are
	 * forced. The rows are saved in header, detail, BXI order, totals are recomputed from the
	 * saved lines, and copies of the three delta sets go back in newObj.
	 */
	public boolean add(Object nameParams, Object recordSets, VariantHolder<Object> newKey, VariantHolder<Object> newObj,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) recordSets)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[]) recordSets)[2];

			// Any other shape, such as two master records or a record in a state other than 1, is
			// rejected before anything is written.
			if (master.recordCount() != 1
					|| master.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
							"MANUFACTURE_REWORK_ORDER_ADD", Global.UNKNOWN_ID,
							errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			Object nameVariant = null;

			String mroNum;

			if (nameParams != null && ((Object[]) nameParams)[1] != null) {
				mroNum = (String) ((Object[]) nameParams)[1];
			} else {
				SysRefNumberHome rn = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
	
				// The reference-number table is consulted only when the caller supplied no number;
				// the third argument is 1.
				mroNum = (String) rn.fetch("MRO_NUM", ownerId, 1);
			}

			// The key is published before the save so the caller receives it. On failure the
			// method returns false, so a caller must not rely on newKey then.
			newKey.value = new Object[] { ownerId, mroNum };

			SysInformationHome mgr = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = mgr.now();

			// DOC_DATE defaults to the server time from SysInformationHome, and only when the
			// client left the field null.
			if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			
			// Totals start at zero, so a document with no lines stores zero and not null. They are
			// overwritten below from the saved lines when detail or BXI rows exist.
			master.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			master.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			master.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			master.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NUMBER"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Whatever the client sent, a new document always starts with EFFECTIVE F, PROGRESS
			// PG, SUSPENDED F and CANCELLED F. PG is the state that modify and confirm require.
			master.getNewRecord(0).getField("EFFECTIVE").setString("F");
			master.getNewRecord(0).getField("PROGRESS").setString("PG");
			master.getNewRecord(0).getField("SUSPENDED").setString("F");
			master.getNewRecord(0).getField("CANCELLED").setString("F");

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "MRO";
			helper.option = 1;

			HashMap<String, Object> keyMap = new HashMap<String, Object>();
			
			keyMap.put("UNIT_ID", ownerId);
			keyMap.put("MRO_NUM", mroNum);
			// The helper keeps this key map for the detail and BXI saves as well, so child rows
			// are written under the same UNIT_ID and MRO_NUM as the header.
			helper.foreignKeyValues = keyMap;
			// Delivery totals and the checker fields are left out of the insert, so the client
			// cannot preset them. check sets the checker, and the delivery steps aggregate the
			// delivery totals.
			helper.omitFields = new String[] { "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "CHKR_ID", "CHK_TIME" };

			helper.save(master);
			
			if (detail.recordCount() > 0) {
				helper.table = "MRO_DTL";
				helper.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL", "DELIV_VAL" };

				helper.save(detail);
				
				// aggregate sums the QTY and VAL of the lines into TTL_QTY and TTL_VAL of MRO and
				// returns the sums in the order of the Aggregate array. They are copied into the
				// master record so the returned delta matches the stored header. For example,
				// lines with QTY 4 and 6 give result[0] of 10.
				Object[] result = helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
						new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL") },
						"MRO");
				
				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
					master.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
				}
			}
			
			if (bxi.recordCount() > 0) {
				helper.table = "MRO_BXI";
				helper.omitFields = new String[] { "DELIV_BOX" };
				// The EigenStringHome listener takes part only in the BXI save. It is cleared
				// right afterwards so that no later use of this helper calls it.
				helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();

				helper.save(bxi);
				helper.listener = null;
				Object[] result = helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX") },
						"MRO");
				
				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) result[0]);
				}
			}
			
			// The returned copies include the forced header values and recomputed totals, so the
			// caller sees what was stored and not what it sent.
			DeltaRecordSet[] coRecords = new DeltaRecordSet[] { new DeltaRecordSet(),
																new DeltaRecordSet(),
																new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(master, coRecords[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail, coRecords[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxi, coRecords[2]);
			newObj.value = coRecords;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Saves edits to a document that is in PG, not suspended and not cancelled. nameParams holds
	 * the key the client asks for and oldKey the key the row has now. A null oldKey means they are
	 * the same; when they differ, the header and both child tables are rekeyed first. The operator
	 * stamp is refreshed, status and delivery columns are kept out of the save, and totals are
	 * recomputed only when the detail or BXI delta carries records.
	 */
	public boolean modify(Object nameParams, Object recordSets, VariantHolder<Object> oldKey, VariantHolder<Object> newObj,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) recordSets)[1];
			DeltaRecordSet bxi = ((DeltaRecordSet[]) recordSets)[2];
			
			if (master.recordCount() != 1 ||
				master.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_MODIFY",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
		
			// Edits are limited to the session's own unit: the requested key's unit must equal
			// OWNER_ID.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(((Object[]) nameParams)[0])) {
				throw new IllegalArgumentException();
			}

			if (oldKey.value == null) {
				oldKey.value = nameParams;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
				String mroNum = (String) ((Object[]) oldKey.value)[1];
				// compareTo is used for the unit so that 5 and 5.00 count as the same. A change in
				// either part of the key calls changeKey across MRO, MRO_DTL and MRO_BXI.
				// childTables is cleared afterwards so the later saves do not cascade.
				if (((BigDecimal) ((Object[]) nameParams)[0]).compareTo(unitId) != 0
					|| !((String) ((Object[]) nameParams)[1]).equals(mroNum)) {
					helper.table = "MRO";
					helper.childTables = new String[] { "MRO_DTL",  "MRO_BXI" };
					helper.changeKey(nameParams, oldKey.value);
					helper.childTables = null;
				}
			}
			
			BigDecimal subjectUnitId = (BigDecimal) ((Object[]) oldKey.value)[0];
			String mroNum = (String) ((Object[]) oldKey.value)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(subjectUnitId)) {
				throw new IllegalArgumentException();
			}
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// PROGRESS = PROGRESS changes nothing. The statement is a guard whose update count is
			// 1 only when the row exists in PG and is neither suspended nor cancelled. Any other
			// count aborts with the cannot-be-modified message before any field is saved.
			ps.prepare("UPDATE MRO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
					"MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", subjectUnitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");

			if (ps.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			SysInformationHome mgr = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = mgr.now();

			if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			
			master.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NUMBER"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
					.getTopic("USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			
			helper.table = "MRO";
			helper.option = 1;

			HashMap<String, Object> keyMap = new HashMap<String, Object>();

			keyMap.put("UNIT_ID", subjectUnitId);
			keyMap.put("MRO_NUM", mroNum);
			helper.foreignKeyValues = keyMap;
			// The status flags are excluded as well as the delivery and checker fields, so modify
			// can never move a document between states; only the transition methods do that.
			helper.omitFields = new String[] {
					"TTL_DELIV_QTY",
					"TTL_DELIV_BOX",
					"TTL_DELIV_VAL",
					"CHKR_ID",
					"CHK_TIME",
					"EFFECTIVE",
					"PROGRESS",
					"SUSPENDED",
					"CANCELLED" };

			helper.save(master);
			
			if (detail.recordCount() > 0) {
				helper.table = "MRO_DTL";
				helper.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL" };

				helper.save(detail);

				Object[] result = helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
						new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL") },
						"MRO");
				
				// No recordCount test is needed before these writes, because the check at the top
				// already proved master holds exactly one record.
				master.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
				master.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
			}
			
			if (bxi.recordCount() > 0) {
				helper.table = "MRO_BXI";
				helper.omitFields = new String[] { "DELIV_BOX" };
				helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();

				helper.save(bxi);
				helper.listener = null;
				Object[] result = helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "BOX",
								"TTL_BOX") },
						"MRO");
				
				master.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) result[0]);
			}

			DeltaRecordSet[] coRecords = new DeltaRecordSet[] { new DeltaRecordSet(),
																new DeltaRecordSet(),
																new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(master, coRecords[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail, coRecords[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxi, coRecords[2]);
			newObj.value = coRecords;
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Deletes a document of the session's unit while it is in PG or CN and neither suspended nor
	 * cancelled. The state guard runs before the permission check. If permission is then refused,
	 * the exception and setRollback leave the row as it was. The header is removed together with
	 * its MRO_DTL and MRO_BXI rows, and the deletion is audited with the owner code and the
	 * number.
	 */
	public boolean remove(Object nameParams, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
					"MRO_NUM = :MRO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROG_1", "PG");
			ps.setString("PROG_2", "CN");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");

			// Requires exactly one matching row. Zero means the document is missing, in another
			// state, suspended or cancelled.
			if (ps.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			// Because this check follows the guard, a refusal depends on the rollback set in the
			// catch.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_DELETE",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "MRO";
			helper.childTables = new String[] { "MRO_DTL", "MRO_BXI" };
			helper.removeByKey(nameParams);

			ps.close();
			
			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), mroNum };
			
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_DELETE", params);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Moves a document from PG to CN and then validates it. Each later check throws, and
	 * setRollback undoes the PROGRESS change. The checks run in this order: permission, the global
	 * edition rule, optional removal of zero-quantity lines, an optional empty-document check, BXI
	 * against detail consistency, and that every product also appears in the linked MFO detail. On
	 * success a MANUFACTURE_REWORK_ORDER_CONFIRMED message is broadcast, and when newObj is given
	 * the refreshed document is loaded into it.
	 */
	public boolean confirm(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CN");
			// Zero rows means the document is not in PG, is suspended or cancelled, or does not
			// exist.
			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));
			
			ps.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_CONFIRM",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// check edition
			SysParameterHome psh = WaiterFactory.getWaiter(SysParameterHome.class);
			String globalEdition = psh.getValue("PRODUCT_GLOBAL_EDITION");
			boolean isDocGlobalEdition = BoolStr.getBoolean(new PatternedCodeTable(psh.getValue(
					"DOC_GLOBAL_EDITION_ENABLED")).get(new String[] { "MRO" }, null));

			// When a global edition is configured and MRO is not enabled for it, any line whose
			// product carries that edition blocks confirmation. For example, with
			// PRODUCT_GLOBAL_EDITION set, DOC_GLOBAL_EDITION_ENABLED giving false for MRO and one
			// such line, CNT is 1 and the method throws.
			if (globalEdition.length() > 0 && !isDocGlobalEdition) {
				ps.prepare("SELECT COUNT(*) AS CNT FROM MRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" +
				" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM AND B.EDITION = :EDITION");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				ps.setString("EDITION", globalEdition);
				ResultSet nonSpecialEdition = ps.executeQuery(); 
				
				if (nonSpecialEdition.next()  && nonSpecialEdition.getInt("CNT") > 0) {
					throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
						DataModel.getDefault().getCaption("MRO"), mroNum));
				}
			}

			// Both switches are read from pattern tables under the code MRO. The zero-line delete
			// runs before the empty check, so when both are on, a document whose lines all have
			// QTY 0 is emptied first and then rejected as empty.
			boolean clearZeroLine = BoolStr.getBoolean(new PatternedCodeTable(psh.getValue(
					"DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] { "MRO" }, null));
			boolean emptyDetailCheck = BoolStr.getBoolean(new PatternedCodeTable(psh.getValue(
					"DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] { "MRO" }, null));

			if (clearZeroLine) {
				ps.prepare("DELETE FROM MRO_DTL WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND QTY = 0");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				ps.executeUpdate();
			}
			
			if (emptyDetailCheck) {
				ps.prepare("SELECT COUNT(*) AS CNT FROM MRO_DTL WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				ResultSet detailCount = ps.executeQuery();
				
				if (!detailCount.next() || detailCount.getInt("CNT") == 0) {
					errorMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("MRO"), mroNum);
					throw new Exception(errorMessage.value);
				}
				
				detailCount.close();
			}
			
			// The flags are read after the deletions above. rs.next() is not tested because the
			// guarded update has just proved the row exists.
			ps.prepare("SELECT MFO_NUM, BXI_ENABLED FROM MRO WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String mfoNum = rs.getString("MFO_NUM");
			rs.close();
			
			// For BXI documents, DocumentChecker compares the MRO_BXI BOX values with the MRO_DTL
			// QTY values for this UNIT_ID and MRO_NUM.
			if (bxiEnabled) {
				DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
					"MRO_BXI", "MRO_DTL", new String[] { "UNIT_ID", "MRO_NUM" },
					new Object[] { unitId, mroNum }, new String[] { "BOX" }, new String[] { "QTY" });
			}
			
			// The linked MFO is looked up in the same unit, since MFO_UNIT_ID is bound to this
			// document's unit. Every detail product missing from that MFO's MFO_DTL is collected,
			// once per product code.
			if (mfoNum != null && mfoNum.length() > 0) {
				ps.prepare("SELECT A.PROD_ID, B.PROD_CODE FROM (MRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM AND NOT EXISTS " +
				"(SELECT 1 FROM MFO_DTL C WHERE C.UNIT_ID = :MFO_UNIT_ID AND C.MFO_NUM = :MFO_NUM AND " +
				"A.PROD_ID = C.PROD_ID)");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				ps.setBigDecimal("MFO_UNIT_ID", unitId);
				ps.setString("MFO_NUM", mfoNum);
				ResultSet mroDetail = ps.executeQuery();
				ArrayList<String> prodCodeList = new ArrayList<String>();
				while (mroDetail.next()){
					String prodCode = mroDetail.getString("PROD_CODE");
					if (!prodCodeList.contains(prodCode)) 
						prodCodeList.add(prodCode);
				}
				ps.close();
				// Codes are sorted and written ten to a line; each group starts with a line
				// separator and items are joined by a comma and space. With 12 codes this gives a
				// separator, codes 1 to 10 with commas, another separator, then codes 11 and 12.
				// The list is placed into the MSG_PRODUCT_LIST_NOT_FOUND_IN_DOC text of an
				// IllogicException.
				if (prodCodeList != null && prodCodeList.size() > 0) {	
					StringBuffer notFoundProdMessage = new StringBuffer();		
					String[] prodCodes = prodCodeList.toArray(new String[0]);
					Arrays.sort(prodCodes);
					for (int i = 0; i < prodCodes.length; i++){
						if (i % 10  == 0) {
							notFoundProdMessage.append(System.getProperty("line.separator"));;
						}
						if (i % 10 != 0) {
							notFoundProdMessage.append(", ");
						}
						notFoundProdMessage.append(prodCodes[i]);
					}
					throw new IllogicException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_PRODUCT_LIST_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption("MFO"), mfoNum, notFoundProdMessage.toString()));
				}
			}
			
			SysMessageHome smh = WaiterFactory
					.getWaiter(SysMessageHome.class);
			smh.broadcast("MANUFACTURE_REWORK_ORDER_CONFIRMED", unitId,
					Global.UNKNOWN_ID, new Object[] { mroNum }, "UNIT_ID="
							+ unitId + ";MRO_NUM=" + mroNum);
			// When newObj is null the method returns true without reloading.
			return newObj == null ? true : WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams, newObj, errorMessage);

		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Takes a document back from CN to PG, which again lets modify and remove act on it. Only the
	 * state changes, since confirm registered nothing in other modules. The permission check runs
	 * after the guard and relies on rollback if it is refused.
	 */
	public boolean redo(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "CN");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "PG");
			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.close();
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_REDO",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams, newObj, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a CN document to CK, sets EFFECTIVE to T, and stamps the checker and the server time.
	 * It then records the document in other modules: pending stock at the delivering warehouse,
	 * demand for the document's unit, and a goods delivery task. BXI_ENABLED chooses the lines:
	 * MRO_BXI rows with BOX read as QTY, or MRO_DTL rows with PROD_ID and QTY. Hooks named after
	 * this class plus .check run next, followed by a broadcast, an audit entry and a reload into
	 * newObj. uncheck reverses these steps.
	 */
	public boolean check(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
						
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_CHECK",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			SysInformationHome sih = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sih.now();

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// One guarded update makes the whole state change and writes the stamps. A zero count
			// means the row was not in CN, was suspended or cancelled, or does not exist.
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
					"CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "CN");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_PROGRESS", "CK");
			ps.setString("NEW_EFFECTIVE", "T");
			ps.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			ps.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			
			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));
			
			ps.prepare("SELECT " +
					"BXI_ENABLED, " +
					"DELIV_WAREH_ID, " +
					"MFO_NUM " +
					" FROM MRO " +
					"  WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			// With no delivering warehouse set, the document's unit id is used instead. uncheck,
			// deliver, reverseDeliver and abolish apply the same fallback, so stock is released
			// where it was placed.
			if (delivWarehId == null) delivWarehId = unitId;
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			rs.close();

			SysParameterHome psh = WaiterFactory.getWaiter(SysParameterHome.class);
			String holding = null;
			// Holding type. DOC_STOCK_TYPE_HOLDING is read as a pattern table under the code MRO.
			// Only CM is kept as it is; an empty parameter, a missing entry or any other value
			// becomes BK. Releases elsewhere pass BK;CM, so either choice is cleared.
			String stockType = psh.getValue("DOC_STOCK_TYPE_HOLDING");
			if (stockType.length() > 0) {
				holding = new PatternedCodeTable(stockType).get(new String[] { "MRO" }, null);
			}
			if (holding == null || !holding.equals("CM")) holding = "BK";
			RecordSet detail = new RecordSet();
			
			if (bxiEnabled) {
				// STK_ADOPTED from the product class travels with each line to the stock waiter.
				// BOX is aliased to QTY, so the stock and demand waiters see one quantity column
				// name on either path.
				ps.prepare("SELECT " +
						"A.PROD_CLS_ID, " +
						"B.STK_ADOPTED , " +
						"A.COLOR_ID, " +
						"A.EDITION, " +
						"A.EGN_STR, " +
						"A.SAT_ID, " +
						"A.UNIT_QTY, " +
						"A.BOX AS QTY " +
						"FROM MRO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
				
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), detail);
				AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
				
				// The same loaded set feeds both pending stock and demand, so demand starts from
				// the full quantities of the lines.
				if (!ash.registerPending(delivWarehId, holding, "MRO", unitId, mroNum, detail, false, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
				if (!dbh.register(unitId, "MRO", mroNum, detail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				ps.prepare("SELECT " +
						"A.PROD_ID, " +
						"A.QTY, " +
						"C.STK_ADOPTED " +
						"FROM ((MRO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
						"INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
				
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), detail);
				StockHome sh = WaiterFactory.getWaiter(StockHome.class);
				
				if (!sh.registerPending(delivWarehId, holding, "MRO", unitId, mroNum, detail, false, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				DemandHome dh = WaiterFactory.getWaiter(DemandHome.class);
				if (!dh.register(unitId, "MRO", mroNum, detail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}

			// autoExec is null here, so the task is registered without an AUTO_EXEC entry.
			registerDelivery(nameParams, null);
			// Hooks are looked up by the fully qualified class name plus .check, so renaming or
			// moving this class changes which hooks run.
			WedgeManager.run(ManufactureReworkOrderWaiter.class.getName() + ".check",
					nameParams);
			SysMessageHome smh = WaiterFactory
					.getWaiter(SysMessageHome.class);
			smh.broadcast("MANUFACTURE_REWORK_ORDER_CHECKED", unitId,
					Global.UNKNOWN_ID, new Object[] { mroNum }, "UNIT_ID="
							+ unitId + ";MRO_NUM=" + mroNum);
			Object[] params = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					mroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_CHECK", params);

			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams, newObj, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check. The guard moves CK back to CN, sets EFFECTIVE to F and clears the checker
	 * fields. The delivery task, pending stock and demand are then released. Stock is released for
	 * both holding kinds, BK;CM, so the result does not depend on the current holding parameter.
	 * Here the permission check comes before the guard.
	 */
	public boolean uncheck(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
		
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_UNCHECK",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
					"CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "CK");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_EFFECTIVE", "F");
			ps.setString("NEW_PROGRESS", "CN");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));
			
			ps.prepare("SELECT " +
					"BXI_ENABLED, " +
					"DELIV_WAREH_ID, " +
					"MFO_NUM " +
					" FROM MRO " +
					"  WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			// Same fallback to the document's unit that check used when placing stock.
			if (delivWarehId == null) delivWarehId = unitId;
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			
			// The delivery task is removed first. Each later release throws on failure, so the
			// catch marks the whole transaction for rollback.
			deregisterDelivery(nameParams);
			
			if (bxiEnabled) {
				AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
				
				if (!ash.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
				if (!dbh.deregister(unitId, "MRO", mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				StockHome sh = WaiterFactory.getWaiter(StockHome.class);
				
				if (!sh.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}

				DemandHome dh = WaiterFactory.getWaiter(DemandHome.class);
				if (!dh.deregister(unitId, "MRO", mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}

			WedgeManager.run(ManufactureReworkOrderWaiter.class.getName() + ".uncheck",
					nameParams);
			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						mroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_UNCHECK", params);
			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams, newObj, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Records a delivery against an effective document in DG and moves it to DD. The incoming
	 * detail and BXI sets are filled into the stored lines' delivered columns, a new product is
	 * accepted only under the global edition rule, and the delivery totals are aggregated again.
	 * All pending stock is then released, demand is registered for the difference between
	 * delivered and ordered amounts, and a linked MFO receives the same sets through its rework
	 * call.
	 */
	public boolean deliver(Object nameParams, Object recordSets, VariantHolder<String> errorMessage) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// Also requires EFFECTIVE T. startDeliver and reverseDeliver are the methods here that
			// set DG.
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "DG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("EFFECTIVE", "T");
			ps.setString("NEW_PROGRESS", "DD");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.prepare("SELECT " +
					"BXI_ENABLED, " +
					"DELIV_WAREH_ID, " +
					"MFO_NUM " +
					" FROM MRO " +
					"  WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String mfoNum = rs.getString("MFO_NUM");
			if (delivWarehId == null) delivWarehId = unitId;
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			rs.close();

			SysParameterHome psh = WaiterFactory.getWaiter(SysParameterHome.class);
			String globalEdition = psh.getValue("PRODUCT_GLOBAL_EDITION");
			// isDocGlobalEdition is false at once when no global edition is configured. Otherwise
			// it is read from DOC_GLOBAL_EDITION_ENABLED under MRO.
			boolean isDocGlobalEdition = globalEdition.length() > 0 ? BoolStr.getBoolean(new PatternedCodeTable(psh.getValue(
					"DOC_GLOBAL_EDITION_ENABLED")).get(new String[] { "MRO" }, null)): false;
			
			// recordSets here is a two-element array, detail then BXI, unlike the three-element
			// arrays of get and add.
			RecordSet detail = ((RecordSet[]) recordSets)[0];
			RecordSet bxi = ((RecordSet[]) recordSets)[1];
			ResolveHelper helper = new ResolveHelper();
			HashMap oldMap = new HashMap();

			helper.db = TxUnit.getConnection();
			helper.table = "MRO_DTL";

			HashMap<String, Object> refKeyValues = new HashMap<String, Object>();

			refKeyValues.put("UNIT_ID", unitId);
			refKeyValues.put("MRO_NUM", mroNum);
			helper.foreignKeyValues = refKeyValues;
			// initial values for lines inserted while filling in
			HashMap initValues = new HashMap();
			
			// Listener for the detail lines that fillIn inserts. Such a line is accepted only when
			// MRO allows the global edition and the document already has a global-edition line
			// with the same product class, color and spec. The new line then takes that line's
			// UNIT_PRICE with QTY and VAL zero, written into the initValues map the helper reads.
			// The captured locals are never reassigned, which Java requires for a local class.
			class DetailAdapter extends	ResolveAdapter {
				/**
				 * Prepared once in the constructor and rebound to each inserted record's PROD_ID.
				 */
				NamedStatement psSpecialEdition = new NamedStatement(TxUnit.getConnection());
				ResultSet rsSpecialEdition;
				RecordSet specialEditions = null;
				BigDecimal prodClsId = null;
				BigDecimal colorId = null;
				BigDecimal specId = null;

				public DetailAdapter() throws Exception {
					psSpecialEdition.prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
				}

				public boolean beforeInsert(Record rec)	throws DataException {
					try {
						if (!isDocGlobalEdition) {
							throw new IllogicException(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"),
								DataModel.getDefault().getCaption("MRO"), mroNum));
						} else {
							// When PROD_ID has no PRODUCT row, class, color and spec are reset to
							// null, so no value left over from an earlier insert is used.
							psSpecialEdition.setBigDecimal("PROD_ID", rec.getField("PROD_ID").getNumber());
							rsSpecialEdition = psSpecialEdition.executeQuery();
							
							if (rsSpecialEdition.next()) {
								prodClsId = rsSpecialEdition.getBigDecimal("PROD_CLS_ID");
								colorId = rsSpecialEdition.getBigDecimal("COLOR_ID");
								specId = rsSpecialEdition.getBigDecimal("SPEC_ID");
							} else {
								prodClsId = null;
								colorId = null;
								specId = null;
							}
							
							rsSpecialEdition.close();	
							// The document's global-edition lines are loaded on the first insert
							// only and reused for the later inserts of this delivery.
							if (specialEditions == null) {
								NamedStatement psSpecialEdition = new NamedStatement(TxUnit.getConnection());;
								psSpecialEdition.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE FROM MRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" +
										" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM AND B.EDITION = :EDITION");
								psSpecialEdition.setBigDecimal("UNIT_ID", unitId);
								psSpecialEdition.setString("MRO_NUM", mroNum);
								psSpecialEdition.setString("EDITION", globalEdition);
								ResultSet rsSpecialEdition = psSpecialEdition.executeQuery();
								specialEditions = new RecordSet();
								RecordSetHelper.loadFromResultSet(rsSpecialEdition, specialEditions);
								psSpecialEdition.close();
							}
							// Searches from row 0 for a line with equal PROD_CLS_ID, COLOR_ID and
							// SPEC_ID. A negative result rejects the insert with the same
							// not-enabled message as above.
							int row = specialEditions.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"}, new Object[]{prodClsId, colorId, specId}, 0);
							
							if (row >= 0) {
								Record editionRec = specialEditions.getRecord(row);
								initValues.put("UNIT_PRICE", editionRec.getField("UNIT_PRICE").getNumber());
								initValues.put("VAL", BigDecimal.ZERO);
								initValues.put("QTY", BigDecimal.ZERO);
							} else {
								throw new IllogicException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"),
									DataModel.getDefault().getCaption("MRO"), mroNum));
							}
						}	
					} catch (Exception e) {
						// Every failure, the IllogicException included, is rewrapped as a
						// DataException carrying only its message, the type that beforeInsert
						// declares.
						throw new DataException(e.getMessage());
					}
					return false;
				}
			}
			
			DetailAdapter detailAdapter = new DetailAdapter();
						
			helper.listener = detailAdapter;

			helper.initValues = initValues;
			// The helper holds oldMap by reference. It is filled with DELIV_QTY paired to QTY and
			// DELIV_VAL paired to VAL for the detail fill-in, emptied before aggregate, then
			// filled with DELIV_BOX paired to BOX for BXI.
			helper.map = oldMap;
			oldMap.put("DELIV_QTY", "QTY");
			oldMap.put("DELIV_VAL", "VAL");
			// QTY and VAL are the fields named for the fill-in; the map pairs them with the
			// DELIV_QTY and DELIV_VAL columns of the stored lines.
			helper.fillIn(detail, new String[] {"QTY", "VAL"}, null);
			oldMap.clear();
			// After the fill-in, sums the lines' DELIV_QTY and DELIV_VAL again into TTL_DELIV_QTY
			// and TTL_DELIV_VAL on the header.
			helper.aggregate(new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
					new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") },
					"MRO");
			
			if (bxiEnabled) {
				// A new BXI line gets BOX zero through the same initValues map. The map is not
				// cleared, so it still holds any UNIT_PRICE, QTY and VAL the detail listener put
				// there.
				ResolveAdapter bxiAdapter = new ResolveAdapter() {
					public boolean beforeInsert(Record rec)	throws DataException {
						try {
							initValues.put("BOX", BigDecimal.ZERO);
							return false;
						} catch (Exception e) {
							throw new DataException(e.getMessage());
						}
					}
				};
			
				helper.listener = bxiAdapter;
				helper.table = "MRO_BXI";
				oldMap.put("DELIV_BOX", "BOX");
				helper.fillIn(bxi, new String[] {"BOX"}, null);
				oldMap.clear();
				helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "DELIV_BOX", "TTL_DELIV_BOX") },
						"MRO");
			}
			
			// All pending stock of the document is released for both holding kinds, even when the
			// delivery is partial. The difference is carried by the demand registration below.
			if (bxiEnabled) {
				AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
				if (!ash.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				StockHome sh = WaiterFactory.getWaiter(StockHome.class);
				
				if (!sh.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			RecordSet demandDetail = new RecordSet();
			if (bxiEnabled) {
				// Demand is registered from the signed difference delivered minus ordered, with a
				// null delivered amount read as 0; lines with no difference are skipped. For
				// example, BOX 10 with DELIV_BOX 7 gives QTY -3, and BOX 10 with DELIV_BOX 10
				// gives no row.
				ps.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, " +
						"$IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY " +
					"FROM MRO_BXI WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND ($IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX) <> 0");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), demandDetail);
				DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
				if (!dbh.register(unitId, "MRO", mroNum, demandDetail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				ps.prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY FROM MRO_DTL A " +
						" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), demandDetail);
				DemandHome dh = WaiterFactory.getWaiter(DemandHome.class);
				if (!dh.register(unitId, "MRO", mroNum, demandDetail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			// The linked MFO receives the incoming sets through ManufactureOrderHome.rework, keyed
			// by this document's unit and MFO_NUM. A refusal there aborts the whole delivery.
			if (mfoNum != null && mfoNum.length() > 0) {
				Object mfoKey = new Object[] { unitId, mfoNum };
				if (!WaiterFactory.getWaiter(ManufactureOrderHome.class).rework(mfoKey, recordSets, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
			smh.broadcast("MANUFACTURE_REWORK_ORDER_DELIVERED", unitId,
					Global.UNKNOWN_ID, new Object[] { mroNum }, "UNIT_ID="
							+ unitId + ";MRO_NUM=" + mroNum);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Undoes a delivery. The guard moves an effective DD document back to DG. The incoming sets
	 * are filled into the delivered columns as in deliver, but no listener is set here, so
	 * inserted lines get neither the edition check nor initial values. Pending stock is registered
	 * again from the full ordered quantities, demand from ordered minus delivered, and the linked
	 * MFO rework call runs again with the same sets. No message is broadcast.
	 */
	public boolean reverseDeliver(Object nameParams, Object recordSets, VariantHolder<String> errorMessage) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "DD");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("EFFECTIVE", "T");
			ps.setString("NEW_PROGRESS", "DG");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.prepare("SELECT " +
					"BXI_ENABLED, " +
					"DELIV_WAREH_ID, " +
					"MFO_NUM " +
					" FROM MRO " +
					"  WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String mfoNum = rs.getString("MFO_NUM");
			if (delivWarehId == null) delivWarehId = unitId;
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			
			RecordSet detail = ((RecordSet[]) recordSets)[0];
			RecordSet bxi = ((RecordSet[]) recordSets)[1];
			ResolveHelper helper = new ResolveHelper();
			HashMap oldMap = new HashMap();

			helper.db = TxUnit.getConnection();
			helper.table = "MRO_DTL";

			HashMap<String, Object> refKeyValues = new HashMap<String, Object>();

			refKeyValues.put("UNIT_ID", unitId);
			refKeyValues.put("MRO_NUM", mroNum);
			helper.foreignKeyValues = refKeyValues;
			helper.map = oldMap;
			oldMap.put("DELIV_QTY", "QTY");
			oldMap.put("DELIV_VAL", "VAL");
			helper.fillIn(detail, new String[] {"QTY", "VAL"}, null);
			oldMap.clear();
			helper.aggregate(new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
					new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") },
					"MRO");
			
			if (bxiEnabled) {
				helper.table = "MRO_BXI";
				oldMap.put("DELIV_BOX", "BOX");
				helper.fillIn(bxi, new String[] {"BOX"}, null);
				oldMap.clear();
				helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "DELIV_BOX", "TTL_DELIV_BOX") },
						"MRO");
			}
			
			SysParameterHome psh = WaiterFactory.getWaiter(SysParameterHome.class);
			String holding = null;
			String stockType = psh.getValue("DOC_STOCK_TYPE_HOLDING");
			if (stockType.length() > 0) {
				holding = new PatternedCodeTable(stockType).get(new String[] { "MRO" }, null);
			}
			// Same holding rule as check: only CM is kept, anything else becomes BK.
			if (holding == null || !holding.equals("CM")) holding = "BK";
			if (bxiEnabled) {
				RecordSet pending = new RecordSet();
				ps.prepare("SELECT " +
					"A.PROD_CLS_ID, " +
					"B.STK_ADOPTED, " +
					"A.COLOR_ID, " +
					"A.EDITION, " +
					"A.EGN_STR, " +
					"A.SAT_ID, " +
					"A.UNIT_QTY, " +
					"A.BOX AS QTY " +
					"FROM MRO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), pending);
				AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
				if (!ash.registerPending(delivWarehId, holding, "MRO", unitId, mroNum, pending, false, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				RecordSet pending = new RecordSet();
				ps.prepare("SELECT " +
					"A.PROD_ID, " +
					"A.QTY, " +
					"C.STK_ADOPTED " +
					"FROM ((MRO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
					"INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM ");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), pending);
				StockHome sh = WaiterFactory.getWaiter(StockHome.class);
				if (!sh.registerPending(delivWarehId, holding, "MRO", unitId, mroNum, pending, false, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			// Demand uses ordered minus delivered, the opposite sign to deliver. QTY 10 with
			// DELIV_QTY 7 gives 3, a null DELIV_QTY gives the full 10, and lines that come to 0
			// are skipped.
			RecordSet demandDetail = new RecordSet();
			if (bxiEnabled) {
				ps.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, " +
						"BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) AS QTY " +
					"FROM MRO_BXI WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM AND (BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)) <> 0");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), demandDetail);
				DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
				if (!dbh.register(unitId, "MRO", mroNum, demandDetail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				ps.prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS QTY FROM MRO_DTL A " +
						" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("MRO_NUM", mroNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), demandDetail);
				DemandHome dh = WaiterFactory.getWaiter(DemandHome.class);
				if (!dh.register(unitId, "MRO", mroNum, demandDetail, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			if (mfoNum != null && mfoNum.length() > 0) {
				Object mfoKey = new Object[] { unitId, mfoNum };
				if (!WaiterFactory.getWaiter(ManufactureOrderHome.class).rework(mfoKey, recordSets, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Sets SUSPENDED to T on any document that is neither suspended nor cancelled, whatever its
	 * PROGRESS. It then suspends the delivery task at the owner unit of the delivering warehouse,
	 * or at the document's unit when there is none. Permission is checked before the guard. Every
	 * other transition except resume requires SUSPENDED F, so a suspended document stays where it
	 * is until resume.
	 */
	public boolean suspend(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_SUSPEND",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_SUSPENDED", "T");
			
			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID FROM" +
					" MRO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)" +
					" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);

			ResultSet rs = ps.executeQuery();
			// rs.next() is not tested because the guard has just updated this row.
			rs.next();
			BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
			rs.close();
			
			ps.close();
			
			if (delivUnitId == null) delivUnitId = unitId;
			
			GoodsDeliveryTaskHome gdt = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			
			if (!gdt.suspend(delivUnitId, "MRO", unitId, mroNum, null, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					mroNum};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_SUSPEND", params);
			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams,
					newObj, errorMessage);
		
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses suspend. SUSPENDED goes from T to F on a document that is not cancelled, and the
	 * delivery task is resumed at the same delivering unit that suspend used. The permission check
	 * follows the guard, so a refusal relies on setRollback to restore SUSPENDED.
	 */
	public boolean resume(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("SUSPENDED", "T");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_SUSPENDED", "F");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID FROM" +
					" MRO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)" +
					" WHERE A.UNIT_ID = :UNIT_ID AND A.MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);

			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
			rs.close();
			
			ps.close();
			
			if (delivUnitId == null) delivUnitId = unitId;
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_RESUME",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			GoodsDeliveryTaskHome gdt = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			
			if (!gdt.resume(delivUnitId, "MRO", unitId, mroNum,	errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			Object[] params = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), mroNum};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_RESUME", params);
			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams, newObj, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a document in PG, CN or CK that is neither suspended nor cancelled, setting
	 * CANCELLED to T and EFFECTIVE to F. It then releases the delivery task, pending stock for
	 * both holding kinds and demand, on the BXI path or the detail path that BXI_ENABLED selects.
	 * DG and DD documents cannot be abolished, since the guard lists only the three earlier
	 * states. The action is audited and the document is reloaded into newObj.
	 */
	public boolean abolish(Object nameParams, VariantHolder<Object> newObj, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];
			
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "MANUFACTURE_REWORK_ORDER_ABOLISH",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROG_1", "PG");
			ps.setString("PROG_2", "CN");
			ps.setString("PROG_3", "CK");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("NEW_CANCELLED", "T");
			ps.setString("NEW_EFFECTIVE", "F");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
					DataModel.getDefault().getCaption("MRO"), mroNum));

			ps.close();
			
			ps.prepare("SELECT " +
					"BXI_ENABLED, " +
					"DELIV_WAREH_ID, " +
					"MFO_NUM " +
					" FROM MRO " +
					"  WHERE UNIT_ID = :UNIT_ID AND MRO_NUM = :MRO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("MRO_NUM", mroNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			if (delivWarehId == null) delivWarehId = unitId;
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			
			// Releases run in the same order as uncheck: delivery task, then stock, then demand.
			deregisterDelivery(nameParams);
			
			if (bxiEnabled) {
				AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
				if (!ash.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				DemandBxiHome dbh = WaiterFactory.getWaiter(DemandBxiHome.class);
				if (!dbh.deregister(unitId, "MRO", mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			} else {
				StockHome sh = WaiterFactory.getWaiter(StockHome.class);
				if (!sh.deregisterPending(delivWarehId, "BK;CM", "MRO", unitId, mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}

				DemandHome dh = WaiterFactory.getWaiter(DemandHome.class);
				if (!dh.deregister(unitId, "MRO", mroNum, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}

			Object[] params = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					mroNum};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"MANUFACTURE_REWORK_ORDER_ABOLISH", params);
			return WaiterFactory.getWaiter(ManufactureReworkOrderHome.class).get(nameParams,
					newObj, errorMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Moves an effective CK document to DG and removes its goods delivery task. nameParams[0] is
	 * bound as the document's UNIT_ID and passed on to deregisterDelivery, so it must be the
	 * document's unit. Once in DG, deliver or stopDeliver can act on the document.
	 */
	public boolean startDeliver(Object nameParams, VariantHolder<String> errorMessage) {
		try {
			BigDecimal delivUnitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			ps.setBigDecimal("UNIT_ID", delivUnitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "CK");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("EFFECTIVE", "T");
			ps.setString("NEW_PROGRESS", "DG");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
						DataModel.getDefault().getCaption("MRO"), mroNum));
			
			deregisterDelivery(nameParams);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverse of startDeliver. DG goes back to CK and the delivery task is registered again with
	 * autoExec false, so its map carries AUTO_EXEC as BoolStr's text for false. deliver cannot run
	 * until the document is moved to DG again.
	 */
	public boolean stopDeliver(Object nameParams, VariantHolder<String> errorMessage) {
		try {
			BigDecimal delivUnitId = (BigDecimal) ((Object[]) nameParams)[0];
			String mroNum = (String) ((Object[]) nameParams)[1];

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("UPDATE MRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID" +
					" AND MRO_NUM = :MRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			ps.setBigDecimal("UNIT_ID", delivUnitId);
			ps.setString("MRO_NUM", mroNum);
			ps.setString("PROGRESS", "DG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			ps.setString("EFFECTIVE", "T");
			ps.setString("NEW_PROGRESS", "CK");

			if (ps.executeUpdate() == 0)
				throw new Exception(MessageFormat
						.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("MRO"),
								mroNum));
			
			registerDelivery(nameParams, false);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Counts one unit's open documents for a to-do query and returns the condition it used as
	 * marshalled XML. params[1] carries the unit id. The suffix of type picks the PROGRESS
	 * condition: TO_CONFIRM counts PG, TO_CHECK counts CN, and any other type adds a PROGRESS leaf
	 * with operator ISN and no value. CANCELLED F and SUSPENDED F are always added under the AND
	 * root. For example, a type ending in TO_CHECK counts rows of the bound unit with PROGRESS CN
	 * that are neither cancelled nor suspended.
	 */
	public boolean enquireTodo(Object params, String type, BigDecimal[] ids, VariantHolder<Integer> count, VariantHolder<String> xmlConditionTree, VariantHolder<String> errorMessage) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[1];
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			
			// build ConditionTree
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));

			if (type.endsWith("TO_CONFIRM")) {
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				cln.setString("PG");
				ct.addChildLast(ct.getRoot(), cln);
			} else if (type.endsWith("TO_CHECK")) {
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				cln.setString("CN");
				ct.addChildLast(ct.getRoot(), cln);
			} else {
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				ct.addChildLast(ct.getRoot(), cln);
			}

			
			ConditionLeafNode cln = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			cln.setString("F");
			ct.addChildLast(ct.getRoot(), cln);
			cln = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			cln.setString("F");
			ct.addChildLast(ct.getRoot(), cln);
			
			HashMap pp = new HashMap();
			
			pp.put("filter", ct);
			// The tree goes into the params map under the filter key and is joined with UNIT_ID =
			// :UNIT_ID. No column map is passed, so the leaf names are MRO column names as they
			// stand.
			ProvideHelper.composeSql(ps, "SELECT COUNT(*) AS CNT FROM MRO", "UNIT_ID = :UNIT_ID", "", "", "", pp, null);
			ps.setBigDecimal("UNIT_ID", unitId);
			
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				// COUNT(*) always yields one row, so the else branch only sets zero as a default.
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}
			
			ps.close();
			// The returned XML holds the same conditions used for the count, without the unit
			// filter.
			xmlConditionTree.value = new String(ct.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
