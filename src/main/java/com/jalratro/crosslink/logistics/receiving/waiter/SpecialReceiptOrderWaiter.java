/*
 * Serves special receipt orders stored in SRO, with the child tables SRO_DTL, SRO_BXI and
 * DOC_ATTR, all reached through the transaction connection from TxUnit. Reads (getStructure, get,
 * list) fill caller-supplied RecordSets, while add and modify save DeltaRecordSets through
 * ResolveHelper and then recompute the header totals from the saved lines. Each state operation
 * starts with a guarded UPDATE on the SRO row and then checks the user's permission for the
 * receiving warehouse. It then adjusts pending stock through StockHome or AssortedStockHome,
 * chosen by BXI_ENABLED, and adjusts the order's receiving task through the two private helpers.
 * startReceive, receive, stopReceive and reverseReceive move the TASKS_IN_RCV counter up and down
 * around a receipt, and failed writes call TxUnit.setRollback so the shared transaction is undone
 * as a whole.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.internalbusiness.order.waiter.InternalContractWaiter;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * This service manages special receipt orders (SRO) through their lifecycle. Progress runs PG to
 * CN (confirm), CN to CK (check), CK to RG to RD for a single-run receipt, and CK to CL (close).
 * The SUSPENDED and CANCELLED flags gate each step. Each state change is a guarded UPDATE, and
 * zero affected rows means the transition is not allowed.
 */
public class SpecialReceiptOrderWaiter implements SpecialReceiptOrderHome {
	/**
	 * Messages come from the InternalContractWaiter package's bundle, not from this class's own
	 * package.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalContractWaiter.class
			.getPackage().getName() + ".Res");

	/**
	 * Shared header SELECT for list, which appends its WHERE clause through
	 * ProvideHelper.composeSql. The column aliases and the table letters B to O must stay in step
	 * with the aux map in list and with the inline header queries in getStructure and get. Only
	 * the unit join is INNER, so an order whose UNIT_ID has no SYS_UNIT row is not returned. Every
	 * other lookup is a LEFT OUTER JOIN and yields nulls when the warehouse, delivering unit or
	 * person is missing.
	 */
	private static final String headerQuery = "SELECT A.UNIT_ID, "
			+ "B.UNIT_CODE, "
			+ "B.UNIT_NAME, "
			+ "A.SRO_NUM, "
			+ "A.DOC_DATE, "
			+ "A.RCV_MODE,"
			+ "A.RCV_WAREH_ID, "
			+ "E.UNIT_NUM AS RCV_WAREH_NUM, "
			+ "C.UNIT_NAME AS RCV_WAREH_NAME, "
			+ "A.DELIV_UNIT_ID, "
			+ "F.UNIT_CODE AS DELIV_UNIT_CODE, "
			+ "F.UNIT_NAME AS DELIV_UNIT_NAME, "
			+ "A.DELIV_WAREH_ID, "
			+ "I.UNIT_NUM AS DELIV_WAREH_NUM, "
			+ "G.UNIT_NAME AS DELIV_WAREH_NAME, "
			+ "A.MULTI_IMPL, "
			+ "A.TASKS_IN_RCV, "
			+ "A.RCV_RSN, "
			+ "A.REL_DOC_TYPE, "
			+ "A.REL_DOC_UNIT_ID, "
			+ "J.UNIT_CODE AS REF_DOC_UNIT_CODE, "
			+ "J.UNIT_NAME AS REF_DOC_UNIT_NAME, "
			+ "A.REL_DOC_NUM, "
			+ "A.BXI_ENABLED, "
			+ "A.TTL_QTY, "
			+ "A.TTL_BOX, "
			+ "A.TTL_VAL, "
			+ "A.TTL_TAX, "
			+ "A.TTL_WGT, "
			+ "A.TTL_RCV_QTY, "
			+ "A.TTL_RCV_BOX, "
			+ "A.TTL_RCV_VAL, "
			+ "A.TTL_RCV_TAX, "
			+ "A.TTL_RCV_WGT, "
			+ "A.OPR_ID, "
			+ "K.PRSNL_NUM AS OPR_NUM, "
			+ "M.FULL_NAME AS OPR_NAME, "
			+ "A.OP_TIME, "
			+ "A.CHKR_ID, "
			+ "N.PRSNL_NUM AS CHKR_NUM, "
			+ "O.FULL_NAME AS CHKR_NAME, "
			+ "A.CHK_TIME, "
			+ "A.EFFECTIVE, "
			+ "A.PROGRESS, "
			+ "A.SUSPENDED, "
			+ "A.CANCELLED, "
			+ "A.REMARKS "
			+ "FROM (((((((((((((SRO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_WAREH_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH D ON (A.RCV_WAREH_ID = D.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_UNIT_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_WAREH_ID = G.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (A.REL_DOC_UNIT_ID = J.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL M ON (A.OPR_ID = M.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.CHKR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.CHKR_ID = O.PRSNL_ID)) ";

	/**
	 * Detail SELECT with no WHERE clause. get runs it through DocProductClassSQLExtender with the
	 * aliases C and B and then appends its own key filter, which the trailing space keeps apart
	 * from the joins. The INNER joins drop any detail line whose product or product class row is
	 * absent.
	 */
	private static final String detailQuery = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.QTY, A.VAL, A.TAX, A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.REMARKS FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	/**
	 * Box-list prices are taken per product class as the maximum over the order's detail lines.
	 * The box unit is parsed from the part of EGN_STR after '@', and when there is no '@' the join
	 * yields null.
	 */
	private static final String bxiQuery = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE FROM (((((SRO A INNER JOIN SRO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.SRO_NUM = B.SRO_NUM)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, A.SRO_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.SRO_NUM, B.PROD_CLS_ID) D ON (B.UNIT_ID = D.UNIT_ID AND B.SRO_NUM = D.SRO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

	/**
	 * Column list for document attributes. get and getStructure query DOC_ATTR with the same two
	 * columns written inline, and get filters them by DOC_TYPE, DOC_UNIT_ID and DOC_NUM.
	 */
	private static final String attrQuery = "SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR";

	/**
	 * This builds the receiving task for the order from its unreceived remainder. A null autoExec
	 * leaves AUTO_EXEC to the task service's default.
	 */
	private void registerReceivingTask(Object key, Boolean autoExec)
			throws Exception {
		// 初始化变量
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		// key is the two-element array [UNIT_ID, SRO_NUM] that every document method here uses. A
		// key of another shape fails these casts, and the callers turn the resulting exception
		// into a rollback.
		String sroNum = (String) ((Object[]) key)[1];

		// The statement runs on the transaction connection, so the remainder it reads already
		// includes totals written earlier in the same operation.
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// Remaining quantity and value are ordered minus received, with a null received amount
		// treated as 0. For example, TTL_QTY 100 and TTL_RCV_QTY 30 register a task for 70.
		ns.prepare("SELECT A.DOC_DATE, A.RCV_MODE, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID, A.MULTI_IMPL, A.TTL_QTY - $IIF$(A.TTL_RCV_QTY IS NULL, 0, A.TTL_RCV_QTY) AS TTL_QTY, A.TTL_VAL - $IIF$(A.TTL_RCV_VAL IS NULL, 0, A.TTL_RCV_VAL) AS TTL_VAL, REMARKS FROM SRO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");

		ns.setBigDecimal("UNIT_ID", unitId);
		ns.setString("SRO_NUM", sroNum);

		ResultSet docResultSet = ns.executeQuery();

		// A missing order registers nothing and does not fail. The same applies in
		// deregisterReceivingTask.
		if (docResultSet.next()) {
			// The keys of this map are the field names that GoodsReceivingTaskHome.register
			// receives. The receiving warehouse goes in as WAREH_ID and the order's DOC_DATE as
			// TASK_DOC_DATE.
			HashMap data = new HashMap();

			data.put("WAREH_ID", docResultSet.getBigDecimal("RCV_WAREH_ID"));
			data.put("TASK_DOC_DATE", docResultSet.getDate("DOC_DATE"));
			data.put("RCV_MODE", docResultSet.getString("RCV_MODE"));
			data.put("DELIV_UNIT_ID", docResultSet
					.getBigDecimal("DELIV_UNIT_ID"));
			data.put("DELIV_WAREH_ID", docResultSet
					.getBigDecimal("DELIV_WAREH_ID"));
			data.put("MULTI_IMPL", docResultSet.getString("MULTI_IMPL"));
			// TTL_QTY and TTL_VAL here are the remainders computed in SQL, not the order totals.
			// If the ordered total itself is null, the SQL subtraction also yields null.
			data.put("TTL_QTY", docResultSet.getBigDecimal("TTL_QTY"));
			data.put("TTL_VAL", docResultSet.getBigDecimal("TTL_VAL"));
			data.put("REMARKS", docResultSet.getString("REMARKS"));

			if (autoExec != null) {
				data.put("AUTO_EXEC", BoolStr.getString(autoExec));
			}

			// The task belongs to the warehouse's owner unit, or to the order's unit when no
			// warehouse is linked.
			BigDecimal rcvUnitId = docResultSet.getBigDecimal("RCV_UNIT_ID");

			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}

			// The result set is closed before the task service is called, while ns stays open
			// until the end of the method.
			docResultSet.close();

			GoodsReceivingTaskHome grth = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);
			VariantHolder errorHolder = new VariantHolder();

			// The task is identified by the receiving unit, the document type SRO and the order
			// key. deregisterReceivingTask, suspend and resume address it with the same
			// identifiers, so the rule that picks the receiving unit must match in all of them.
			if (!grth.register(rcvUnitId, "SRO", unitId, sroNum, data,
					errorHolder)) {
				// A failed registration is raised as an exception so that the calling operation
				// rolls back.
				throw new Exception((String) errorHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * This removes the order's receiving task for the unit that was used when it was registered.
	 */
	private void deregisterReceivingTask(Object key) throws Exception {
		// 初始化变量
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		String sroNum = (String) ((Object[]) key)[1];

		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// Only the owner of the receiving warehouse is read. A missing WAREH row makes it null,
		// and the fallback below then picks the same unit that registerReceivingTask chose.
		ns.prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID FROM SRO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");

		ns.setBigDecimal("UNIT_ID", unitId);
		ns.setString("SRO_NUM", sroNum);

		ResultSet docResultSet = ns.executeQuery();

		if (docResultSet.next()) {
			BigDecimal rcvUnitId = docResultSet.getBigDecimal("RCV_UNIT_ID");

			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}

			docResultSet.close();

			GoodsReceivingTaskHome grth = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);
			VariantHolder errorHolder = new VariantHolder();

			// A false return from the task service becomes an exception carrying its message, so
			// uncheck, close, abolish and startReceive roll back instead of leaving stock and task
			// out of step.
			if (!grth.deregister(rcvUnitId, "SRO", unitId, sroNum, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * @param structureHolder
	 *            VariantHolder, an array of RecordSet:[0]-header, [1]-detail,
	 *            [2]-bxi, [3]-document attributes; if null, a new RecordSet[4]
	 *            will be created.
	 * @param errorHolder
	 *            VariantHolder
	 * @return boolean, true for success; false for failure
	 */
	public boolean getStructure(VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// A holder with no value gets four fresh record sets. A caller-supplied array is
			// filled in place, and any null slot in it is skipped below, so a caller can ask for
			// only some of the layouts.
			if (structureHolder.value == null) {
				structureHolder.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet headerRecordSet = ((RecordSet[]) structureHolder.value)[0];
			RecordSet detailRecordSet = ((RecordSet[]) structureHolder.value)[1];
			RecordSet bxiRecordSet = ((RecordSet[]) structureHolder.value)[2];
			// The attributes slot is optional. A three-element array leaves it as null and skips
			// it.
			RecordSet attachmentRecordSet = ((RecordSet[]) structureHolder.value).length > 3 ? ((RecordSet[]) structureHolder.value)[3]
					: null;

			// One NamedStatement is reused for every layout query, and each prepare replaces the
			// previous statement text.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The inline query repeats headerQuery's columns and joins, so the layout returned
			// here matches the rows that list and get load.
			if (headerRecordSet != null) {
				// WHERE 1 = 2 returns no rows, so the record sets take the column layout without
				// any data.
				ns
						.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SRO_NUM, A.DOC_DATE, A.RCV_MODE,A.RCV_WAREH_ID, E.UNIT_NUM AS RCV_WAREH_NUM, C.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_UNIT_ID, F.UNIT_CODE AS DELIV_UNIT_CODE, F.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, G.UNIT_NAME AS DELIV_WAREH_NAME, A.MULTI_IMPL, A.TASKS_IN_RCV, A.RCV_RSN, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, J.UNIT_CODE AS REF_DOC_UNIT_CODE, J.UNIT_NAME AS REF_DOC_UNIT_NAME, A.REL_DOC_NUM, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_WGT, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL, A.TTL_RCV_TAX, A.TTL_RCV_WGT, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, M.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, N.PRSNL_NUM AS CHKR_NUM, O.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((((SRO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH D ON (A.RCV_WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT J ON (A.REL_DOC_UNIT_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL M ON (A.OPR_ID = M.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.CHKR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL O ON (A.CHKR_ID = O.PRSNL_ID))  WHERE 1 = 2");
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						headerRecordSet);
			}

			// This layout is built from the plain detail columns, while get runs the detail query
			// through DocProductClassSQLExtender first.
			if (detailRecordSet != null) {
				ns
						.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.QTY, A.VAL, A.TAX, A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.REMARKS FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))  WHERE 1 = 2");
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						detailRecordSet);
			}

			// The price columns in this layout come from the per-class MAX subquery over SRO_DTL,
			// as in the box query that get runs.
			if (bxiRecordSet != null) {
				ns
						.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE FROM (((((SRO A INNER JOIN SRO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.SRO_NUM = B.SRO_NUM)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, A.SRO_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.SRO_NUM, B.PROD_CLS_ID) D ON (B.UNIT_ID = D.UNIT_ID AND B.SRO_NUM = D.SRO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))  WHERE 1 = 2");
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						bxiRecordSet);
			}

			if (attachmentRecordSet != null) {
				ns
						.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE 1 = 2");
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						attachmentRecordSet);
			}

			ns.close();

			return true;
		} catch (Exception e) {
			// Errors are reported only through errorHolder, and no rollback is requested because
			// nothing was written.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * @param key
	 *            Object, [UNIT_ID, SRO_NUM]
	 * @param structureHolder
	 *            VariantHolder, an array of RecordSet: [0]-header, [1]-detail,
	 *            [2]-bxi, [3]-document attributes
	 * @param errorHolder
	 *            VariantHolder
	 * @return boolean, true if the document exists; false otherwise
	 */
	public boolean get(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// A null holder means the caller only asks whether the order exists. In that case the
			// header row is probed with next() and nothing else is loaded.
			if (structureHolder != null && structureHolder.value == null) {
				structureHolder.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet() };
			}
			// With a non-null holder, the array must have at least three slots. The fourth slot is
			// read only when it is present.
			RecordSet headerRS = structureHolder != null ? ((RecordSet[]) structureHolder.value)[0]
					: null;
			RecordSet detailRS = structureHolder != null ? ((RecordSet[]) structureHolder.value)[1]
					: null;
			RecordSet bxiRS = structureHolder != null ? ((RecordSet[]) structureHolder.value)[2]
					: null;
			RecordSet attachmentRS = structureHolder != null
					&& ((RecordSet[]) structureHolder.value).length > 3 ? ((RecordSet[]) structureHolder.value)[3]
					: null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ResultSet resultSet = null;
			// Same columns and joins as headerQuery, filtered to the single key, so get and list
			// describe an order identically.
			ns
					.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SRO_NUM, A.DOC_DATE, A.RCV_MODE,A.RCV_WAREH_ID, E.UNIT_NUM AS RCV_WAREH_NUM, C.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_UNIT_ID, F.UNIT_CODE AS DELIV_UNIT_CODE, F.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID, I.UNIT_NUM AS DELIV_WAREH_NUM, G.UNIT_NAME AS DELIV_WAREH_NAME, A.MULTI_IMPL, A.TASKS_IN_RCV, A.RCV_RSN, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, J.UNIT_CODE AS REF_DOC_UNIT_CODE, J.UNIT_NAME AS REF_DOC_UNIT_NAME, A.REL_DOC_NUM, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_WGT, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL, A.TTL_RCV_TAX, A.TTL_RCV_WGT, A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, M.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, N.PRSNL_NUM AS CHKR_NUM, O.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((((SRO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH D ON (A.RCV_WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_UNIT_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.DELIV_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT J ON (A.REL_DOC_UNIT_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL M ON (A.OPR_ID = M.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.CHKR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL O ON (A.CHKR_ID = O.PRSNL_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			// 执行
			resultSet = ns.executeQuery();
			boolean exists = true;
			if (headerRS != null) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRS);
				// The order exists when the header query returns any row. Details, boxes and
				// attributes are loaded only when it does.
				exists = headerRS.recordCount() > 0;
			} else {
				exists = resultSet.next();
			}
			// The detail query is extended with the product-class formula configured for document
			// type SRO, with C and B given as the aliases of the class and product tables. The key
			// filter is appended after the extension.
			if (exists && detailRS != null) {
				// 按单据的产品类属性公式扩展查询
				ns.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("SRO"),
						detailQuery, "C;B")
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRS);
			}
			// Only alias C, the product class, is passed for box lines, because the outer query's
			// B is SRO_BXI and no PRODUCT table is joined there.
			if (exists && bxiRS != null) {
				// 按单据的产品类属性公式扩展查询
				ns.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("SRO"),
						bxiQuery, "C")
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRS);
			}
			// Attributes are looked up by the document type SRO plus the order key, the same
			// triple that add, modify and remove use for DOC_ATTR.
			if (exists && attachmentRS != null) {
				ns
						.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				ns.setString("DOC_TYPE", "SRO");
				ns.setBigDecimal("DOC_UNIT_ID", unitId);
				ns.setString("DOC_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						attachmentRS);
			}
			ns.close();
			// The not-found message is set even though the method returns normally. Callers tell
			// the cases apart by the false return.
			if (exists == false) {
				errorHolder.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("SRO"), sroNum);
			}
			return exists;
		} catch (Exception e) {
			// Unlike the other methods, failures here are thrown as RemoteException instead of
			// being reported through errorHolder.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads into the single RecordSet held by structureHolder the headers that match filter. The
	 * rows are restricted to the session owner's unit, the user's permitted receiving warehouses
	 * and the user's starting date, and filter field names are translated through the aux map.
	 */
	public boolean list(Object filter, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			RecordSet resultRS = (RecordSet) structureHolder.value;
			HashMap aux;
			// 初始化特殊字段定义表
			aux = new HashMap();
			// aux translates each field name a client may use in filter into the SQL expression
			// for headerQuery's aliases. For example, a filter on RCV_WAREH_NUM becomes a test on
			// E.UNIT_NUM.
			aux.put("UNIT_ID", "A.UNIT_ID");
			aux.put("UNIT_CODE", "B.UNIT_CODE");
			aux.put("UNIT_NAME", "B.UNIT_NAME");
			aux.put("SRO_NUM", "A.SRO_NUM");
			aux.put("DOC_DATE", "A.DOC_DATE");
			aux.put("RCV_MODE", "A.RCV_MODE");
			aux.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			aux.put("RCV_WAREH_NUM", "E.UNIT_NUM");
			aux.put("RCV_WAREH_NAME", "C.UNIT_NAME");
			aux.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
			aux.put("DELIV_UNIT_CODE", "F.UNIT_CODE");
			aux.put("DELIV_UNIT_NAME", "F.UNIT_NAME");
			aux.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			aux.put("DELIV_WAREH_NUM", "I.UNIT_NUM");
			aux.put("DELIV_WAREH_NAME", "G.UNIT_NAME");
			aux.put("MULTI_IMPL", "A.MULTI_IMPL");
			aux.put("TASKS_IN_RCV", "A.TASKS_IN_RCV");
			aux.put("RCV_RSN", "A.RCV_RSN");
			aux.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			aux.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
			aux.put("REF_DOC_UNIT_CODE", "J.UNIT_CODE");
			aux.put("REF_DOC_UNIT_NAME", "J.UNIT_NAME");
			aux.put("REL_DOC_NUM", "A.REL_DOC_NUM");
			aux.put("BXI_ENABLED", "A.BXI_ENABLED");
			aux.put("TTL_QTY", "A.TTL_QTY");
			aux.put("TTL_BOX", "A.TTL_BOX");
			aux.put("TTL_VAL", "A.TTL_VAL");
			aux.put("TTL_TAX", "A.TTL_TAX");
			aux.put("TTL_WGT", "A.TTL_WGT");
			aux.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
			aux.put("TTL_RCV_BOX", "A.TTL_RCV_BOX");
			aux.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
			aux.put("TTL_RCV_TAX", "A.TTL_RCV_TAX");
			aux.put("TTL_RCV_WGT", "A.TTL_RCV_WGT");
			aux.put("OPR_ID", "A.OPR_ID");
			aux.put("OPR_NUM", "K.PRSNL_NUM");
			aux.put("OPR_NAME", "M.FULL_NAME");
			aux.put("OP_TIME", "A.OP_TIME");
			aux.put("CHKR_ID", "A.CHKR_ID");
			aux.put("CHKR_NUM", "N.PRSNL_NUM");
			aux.put("CHKR_NAME", "O.FULL_NAME");
			aux.put("CHK_TIME", "A.CHK_TIME");
			aux.put("EFFECTIVE", "A.EFFECTIVE");
			aux.put("PROGRESS", "A.PROGRESS");
			aux.put("SUSPENDED", "A.SUSPENDED");
			aux.put("CANCELLED", "A.CANCELLED");
			aux.put("REMARKS", "A.REMARKS");
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The results are always limited to the session owner's unit. UNIT_ID is bound to the
			// OWNER_ID topic.
			StringBuffer eb1 = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal[] ownerIds;

			// The session's OWNER_ID topic is read here but bound only at the end, after the SQL
			// has been composed.
			BigDecimal topicId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			VariantHolder varAdmin = new VariantHolder();
			VariantHolder owners = new VariantHolder();
			// 检查用户查看权限
			if (!sysUserPaHome.examine(null, "SPECIAL_RECEIPT_ORDER_VIEW",
					varAdmin, owners, errorHolder)) {
				// examine leaves a Boolean in varAdmin and the permitted owner IDs in owners, as
				// the casts below expect. errorHolder carries the reason when it returns false.
				throw new Exception(errorHolder.value);
			}
			// A non-admin sees only orders whose receiving warehouse is among the permitted
			// owners. Each ID is written straight into the SQL. An empty owner list produces IN
			// (), which the database may reject.
			if (!((Boolean) varAdmin.value).booleanValue()) {
				ownerIds = (BigDecimal[]) owners.value;
				// eb1 starts with the unit condition, so this test always holds and the permission
				// clause is always joined with AND.
				if (eb1.length() > 0) {
					eb1.append(" AND ");
				}

				eb1.append("(A.RCV_WAREH_ID IN (");

				// Builds a comma-separated list of IDs. For example, owners 5 and 7 give
				// (A.RCV_WAREH_ID IN (5,7)).
				for (int i = 0; i < ownerIds.length; i++) {
					if (i > 0) {
						eb1.append(",");
					}

					eb1.append(ownerIds[i]);
				}

				eb1.append("))");
			}
			// 非历史凭证的开始日期
			VariantHolder startingDateHolder = new VariantHolder();
			// When getStartingDate leaves the holder null, no date condition is added and
			// documents of any date are listed.
			if (!sysUserPaHome.getStartingDate(null, startingDateHolder,
					errorHolder)) {
				// 错误处理
				throw new Exception(errorHolder.value);
			}
			// Documents dated before the user's starting date are hidden. The date is passed as
			// yyyyMMdd text, for example 20240105.
			if (startingDateHolder.value != null) {
				if (eb1.length() > 0) {
					eb1.append(" AND ");
				}

				// The comparison is inclusive, so a document dated on the starting date itself is
				// listed.
				eb1.append("(A.DOC_DATE >= $STRTODATE$('").append((new SimpleDateFormat("yyyyMMdd")).format((Date) startingDateHolder.value))
						.append("'))");
			}
			// 生成SQL语句字符串
			ProvideHelper.composeSql(ns, headerQuery, eb1.toString(), "", "",
					"SRO_NUM", filter, aux);
			// The UNIT_ID placeholder written into eb1 is filled here, after composeSql has built
			// the statement from it.
			ns.setBigDecimal("UNIT_ID", topicId);
			// 确定记录集
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), resultRS);
			ns.close();
			return true;
		} catch (Exception e) {
			// Errors, including a refused view permission, come back as false with the message.
			// list writes nothing, so no rollback is requested.
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Inserts a new order from an array of header, detail, box and optional attribute
	 * DeltaRecordSets, assigning the order number when documentCode gives none. It returns the key
	 * in key and, if requested, the saved structure with recomputed totals.
	 */
	public boolean add(Object documentCode, Object structure, VariantHolder<Object> key,
			VariantHolder<Object> uninitStructureHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			DeltaRecordSet headerDRS = ((DeltaRecordSet[]) structure)[0];
			DeltaRecordSet detailDRS = ((DeltaRecordSet[]) structure)[1];
			DeltaRecordSet bxiDRS = ((DeltaRecordSet[]) structure)[2];
			// The structure must hold at least three DeltaRecordSets. The detail and box sets may
			// be empty but not null, because recordCount is called on both.
			DeltaRecordSet attachmentDRS = ((DeltaRecordSet[]) structure).length > 3 ? ((DeltaRecordSet[]) structure)[3]
					: null;
			// 表头必须为单条新增记录
			if (headerDRS.recordCount() != 1
					|| headerDRS.getState(0) != 1) {
				// The header must be exactly one record in state 1, which this method takes as a
				// new record. Anything else is rejected before any lookup or write.
				throw new IllegalArgumentException();
			}
			SysRefNumberHome syr;
			SysInformationHome sysInformationHome;
			// 初始化变量
			BigDecimal unitId;
			String sroNum;
			Date now;
			// When no receiving warehouse is given, permission is checked against
			// Global.UNKNOWN_ID rather than a null ID.
			BigDecimal rcvWarehId = Global.UNKNOWN_ID;
			// An explicit UNIT_ID in the header wins. Otherwise the order is filed under the
			// session's OWNER_ID.
			if (!headerDRS.getNewRecord(0).getField("UNIT_ID").isNull()) {
				unitId = headerDRS.getNewRecord(0).getField("UNIT_ID")
						.getNumber();
			} else {
				unitId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
			}

			if (!headerDRS.getNewRecord(0).getField("RCV_WAREH_ID").isNull()) {
				rcvWarehId = headerDRS.getNewRecord(0).getField("RCV_WAREH_ID")
						.getNumber();
			}

            SysUserPaHome sysUserPaHome = WaiterFactory
            .getWaiter(SysUserPaHome.class);

	// The ADD permission is checked against the warehouse from the header before the numbering
	// service is consulted, so a refused add never calls SysRefNumberHome.
	if (!sysUserPaHome.validate(null,
				"SPECIAL_RECEIPT_ORDER_ADD", rcvWarehId, errorHolder)) {
			throw new Exception(errorHolder.value);
		}
			
			// 若未给定单号,从编号服务获取单号
			if (documentCode == null || ((Object[]) documentCode)[1] == null) {
				syr = WaiterFactory.getWaiter(SysRefNumberHome.class);
				// fetch is asked for one SRO_NUM value scoped to the order's unit.
				sroNum = (String) syr.fetch("SRO_NUM", unitId, 1);
			} else {
				// documentCode follows the key layout, so the client-chosen number is its second
				// element. Its first element is not used, and unitId from above is kept.
				sroNum = (String) ((Object[]) documentCode)[1];
			}
			// 返回主键
			key.value = new Object[] { unitId, sroNum };
			sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One server time value serves both the DOC_DATE default and OP_TIME, so both reflect
			// the same moment.
			now = sysInformationHome.now();
			if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			// Totals are forced to zero before the header save and filled in only from the saved
			// lines, so client values are never stored.
			headerDRS.getNewRecord(0).getField("TASKS_IN_RCV")
					.setNumber(BigDecimal.ZERO);
			headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber(
					BigDecimal.ZERO);
			headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber(
					BigDecimal.ZERO);
			headerDRS.getNewRecord(0).getField("TTL_TAX").setNumber(
					BigDecimal.ZERO);
			// TTL_WGT may be missing from the header structure, so the field is null-checked. The
			// same holds when it is written later.
			RecordField wgtDF = headerDRS.getNewRecord(0).getField("TTL_WGT");
			if (wgtDF != null) {
				wgtDF.setNumber(BigDecimal.ZERO);
			}
			// 初始化单据操作人员信息
			headerDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			headerDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			headerDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// A new order always starts in PG, not suspended, not effective and not cancelled,
			// whatever the client sent for these fields.
			headerDRS.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerDRS.getNewRecord(0).getField("SUSPENDED").setString("F");
			headerDRS.getNewRecord(0)
					.getField("EFFECTIVE").setString("F");
			headerDRS.getNewRecord(0)
					.getField("CANCELLED").setString("F");
			// One ResolveHelper is reused for SRO, SRO_DTL, SRO_BXI and DOC_ATTR by switching its
			// table, listener and foreignKeyValues between saves. Each save uses whatever is set
			// at that moment, so the order of these assignments matters.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			HashMap initValues = new HashMap();
			resolveHelper.initValues = initValues;

			resolveHelper.table = "SRO";
			resolveHelper.option = 1;
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SRO_NUM", sroNum);
			// foreignKeyValues carries UNIT_ID and SRO_NUM to the saved rows, so the header and
			// its lines get the generated key even when the client never sent the number.
			resolveHelper.foreignKeyValues = keyValues;
			// Receipt totals and checker fields are left to later operations.
			resolveHelper.omitFields = new String[] { "TTL_RCV_QTY",
					"TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "CHKR_ID",
					"CHK_TIME" };
			// 保存表头
			resolveHelper.save(headerDRS);
			// initValues is shared with the helper and is cleared after each save, so defaults for
			// one table do not leak into the next.
			initValues.clear();

			// Totals are recomputed only when lines were sent. An add with no detail lines keeps
			// the zero totals set above.
			if (detailDRS.recordCount() > 0) {
				resolveHelper.table = "SRO_DTL";
				resolveHelper.save(detailDRS);
				initValues.clear();
				// 汇总明细到表头
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
				// Each Aggregate names a line column and the header column it is summed into. The
				// first argument is 0 in every use in this class.
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				aggregates[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				// The aggregation appears to update TTL_QTY, TTL_VAL and TTL_TAX on the SRO row
				// and return the sums in the same order. Those sums are then copied into the
				// returned header.
				Object[] result = resolveHelper.aggregate(aggregates, "SRO");
				// weigh is given the header and line tables, the key columns and values, TTL_WGT
				// as the header target and QTY as the line quantity. Its result is copied into the
				// returned header when that field exists.
				BigDecimal wgt = DocumentCalculator.weigh(TxUnit
						.getConnection(), "SRO", "SRO_DTL", new String[] {
						"UNIT_ID", "SRO_NUM" }, new Object[] { unitId, sroNum },
						"TTL_WGT", "QTY");
				// This always holds after the check at the top, so the sums always reach the
				// returned header.
				if (headerDRS.recordCount() == 1) {
					headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) result[0]);
					headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) result[1]);
					headerDRS.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) result[2]);
					if (wgtDF != null) {
						wgtDF.setNumber(wgt);
					}
				}
			}
			// Box totals are summed separately into TTL_BOX, and only when box lines were sent.
			if (bxiDRS.recordCount() > 0) {
				resolveHelper.table = "SRO_BXI";
				EigenStringHome es = WaiterFactory
						.getWaiter(EigenStringHome.class);
				// The listener from EigenStringHome is attached only while saving box lines and is
				// detached right after, so later saves do not use it.
				resolveHelper.listener = es.getResolveListener();
				resolveHelper.save(bxiDRS);
				resolveHelper.listener = null;
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
				Object[] result = resolveHelper.aggregate(aggregates, "SRO");
				if (headerDRS.recordCount() == 1) {
					headerDRS.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) result[0]);
				}
			}
			// Attributes are saved last because their foreign keys replace the order key in
			// keyValues, and no later step in this method needs the order key there.
			if (attachmentDRS != null && attachmentDRS.recordCount() > 0) {
				resolveHelper.table = "DOC_ATTR";
				// The same keyValues map is reused for DOC_ATTR with the document-type key set. It
				// is cleared first so UNIT_ID and SRO_NUM are not applied to that table.
				keyValues.clear();
				keyValues.put("DOC_TYPE", "SRO");
				keyValues.put("DOC_UNIT_ID", unitId);
				keyValues.put("DOC_NUM", sroNum);
				resolveHelper.foreignKeyValues = keyValues;
				resolveHelper.save(attachmentDRS);
			}
			// The returned structure always has four slots. The fourth stays empty when no
			// attributes were supplied.
			if (uninitStructureHolder != null) {
				// 构造结果集
				DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };
				// The deltas, which now carry the generated key and the recomputed totals, are
				// copied into fresh DeltaRecordSets for the caller.
				RecordSetHelper.saveToDeltaRecordSet(headerDRS,
						deltaRecordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(detailDRS,
						deltaRecordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxiDRS, deltaRecordSets[2]);
				if (attachmentDRS != null) {
					RecordSetHelper.saveToDeltaRecordSet(attachmentDRS,
							deltaRecordSets[3]);
				}
				uninitStructureHolder.value = deltaRecordSets;
			}
			return true;
		} catch (Exception e) {
			// Every failure marks the transaction for rollback, so a partly saved header or partly
			// saved lines are never committed.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an order of the session owner's unit that is in PG and not suspended, renaming its
	 * key first if asked. It then saves the sent lines and attributes, recomputes totals and
	 * returns the saved structure in uninitStructureHolder.
	 */
	public boolean modify(Object key, Object structure,
			VariantHolder<Object> previousKeyHolder,
			VariantHolder<Object> uninitStructureHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			DeltaRecordSet headerDRS = ((DeltaRecordSet[]) structure)[0];
			DeltaRecordSet detailDRS = ((DeltaRecordSet[]) structure)[1];
			DeltaRecordSet bxiDRS = ((DeltaRecordSet[]) structure)[2];
			DeltaRecordSet attachmentDRS = ((DeltaRecordSet[]) structure).length > 3 ? ((DeltaRecordSet[]) structure)[3]
					: null;
			// 表头必须为单条修改记录
			if (headerDRS.recordCount() != 1
					|| headerDRS.getState(0) != 2) {
				// State 2 is the modified-record state this method requires, and any other header
				// state is rejected.
				throw new IllegalArgumentException();
			}

			// The permission check uses the warehouse from the submitted header, and the stored
			// row is not consulted for it.
			BigDecimal rcvWarehId = Global.UNKNOWN_ID;

			if (!headerDRS.getNewRecord(0).getField("RCV_WAREH_ID").isNull()) {
				rcvWarehId = headerDRS.getNewRecord(0).getField("RCV_WAREH_ID")
						.getNumber();
			}

            SysUserPaHome sysUserPaHome = WaiterFactory
            .getWaiter(SysUserPaHome.class);

            if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_MODIFY", rcvWarehId, errorHolder)) {
			throw new Exception(errorHolder.value);
		}
			
			// 初始化变量
			BigDecimal unitId;
			String sroNum;
			Date now;

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// When no previous key is given, the current key is treated as the stored one.
			// Otherwise the stored key is renamed to the new key together with the SRO_DTL and
			// SRO_BXI rows. DOC_ATTR rows are not included in the rename.
			if (previousKeyHolder.value == null) {
				// With no previous key, the key argument is stored in the holder so that the code
				// below reads a single source, and the caller gets that key back there.
				previousKeyHolder.value = key;
			} else {
				BigDecimal keyUnitID = (BigDecimal) ((Object[]) previousKeyHolder.value)[0];
				String keyDocumentNO = (String) ((Object[]) previousKeyHolder.value)[1];
				// 主键有变化时修改主键
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(keyUnitID) != 0
						|| !((String) ((Object[]) key)[1])
								.equals(keyDocumentNO)) {
					// changeKey is given the target key first and the current key second, and
					// childTables makes it include SRO_DTL and SRO_BXI. childTables is reset
					// straight afterwards so that later saves run with no child tables set.
					resolveHelper.table = "SRO";
					resolveHelper.childTables = new String[] { "SRO_DTL",
							"SRO_BXI" };
					resolveHelper.changeKey(key, previousKeyHolder.value);
					resolveHelper.childTables = null;
				}
			}
			// Everything after this point uses previousKeyHolder's value. After changeKey, this
			// appears to be the key under which the order is now stored.
			unitId = (BigDecimal) ((Object[]) previousKeyHolder.value)[0];
			sroNum = (String) ((Object[]) previousKeyHolder.value)[1];

			// 只能修改本单位的单据
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				// The unit check runs after any rename, and the rollback in the catch undoes that
				// rename when the check fails.
				throw new IllegalArgumentException();
			}

			// The no-op UPDATE touches the order row and proves that it is in PG and not
			// suspended. It must come before the saves so that the state is confirmed before
			// anything is written.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// 锁定并检查单据是否可修改
			ns
					.prepare("UPDATE SRO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			// Exactly one row must match. Zero means wrong progress, suspension or a missing
			// order, and all three get the same message.
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			now = sysInformationHome.now();
			if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			// Editing records the current user as operator, overwriting whoever created the order.
			headerDRS.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			headerDRS.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			headerDRS.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));

			headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// 保存表头
			resolveHelper.table = "SRO";
			resolveHelper.option = 1;
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SRO_NUM", sroNum);
			resolveHelper.foreignKeyValues = keyValues;
			// Totals, receipt fields and state flags are omitted from the header save. Only the
			// aggregation below and the state operations may change them.
			resolveHelper.omitFields = new String[] { "TASKS_IN_RCV", "TTL_QTY",
					"TTL_BOX", "TTL_VAL", "TTL_WGT", "TTL_RCV_QTY",
					"TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_WGT",
					"CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE",
					"SUSPENDED", "CANCELLED"  };
			resolveHelper.save(headerDRS);
			// Totals are recomputed only when line changes were sent. A header-only edit keeps the
			// stored totals, because they are also in omitFields.
			if (detailDRS.recordCount() > 0) {
				resolveHelper.table = "SRO_DTL";

				resolveHelper.save(detailDRS);
				// 汇总明细到表头
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
				aggregates[2] = new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX");
				Object[] result = resolveHelper.aggregate(aggregates, "SRO");
				// Weight and sums are taken from the stored lines after the save, so both changed
				// and deleted lines are reflected.
				BigDecimal wgt = DocumentCalculator.weigh(TxUnit
						.getConnection(), "SRO", "SRO_DTL", new String[] {
						"UNIT_ID", "SRO_NUM" }, new Object[] { unitId, sroNum },
						"TTL_WGT", "QTY");
				// The header always holds exactly one record here, so this test never fails. The
				// recomputed totals are written back to the returned header.
				if (headerDRS.recordCount() == 1) {
					headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) result[0]);
					headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) result[1]);
					headerDRS.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) result[2]);
					RecordField wgtDF = headerDRS.getNewRecord(0).getField(
							"TTL_WGT");
					if (wgtDF != null) {
						wgtDF.setNumber(wgt);
					}
				}
			}
			// Box lines get the EigenStringHome listener during their save, as in add, and TTL_BOX
			// is re-summed from the stored boxes.
			if (bxiDRS.recordCount() > 0) {
				resolveHelper.table = "SRO_BXI";
				EigenStringHome es = WaiterFactory
						.getWaiter(EigenStringHome.class);
				resolveHelper.listener = es.getResolveListener();
				resolveHelper.save(bxiDRS);
				resolveHelper.listener = null;
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
				Object[] result = resolveHelper.aggregate(aggregates, "SRO");
				if (headerDRS.recordCount() == 1) {
					headerDRS.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) result[0]);
				}
			}
			// DOC_ATTR rows are keyed by DOC_TYPE, DOC_UNIT_ID and DOC_NUM, taken from the key
			// that is in effect after any rename.
			if (attachmentDRS != null && attachmentDRS.recordCount() > 0) {
				resolveHelper.table = "DOC_ATTR";
				keyValues.clear();
				keyValues.put("DOC_TYPE", "SRO");
				keyValues.put("DOC_UNIT_ID", unitId);
				keyValues.put("DOC_NUM", sroNum);
				resolveHelper.foreignKeyValues = keyValues;
				resolveHelper.save(attachmentDRS);
			}
			// 构造结果集
			DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(headerDRS, deltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailDRS, deltaRecordSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDRS, deltaRecordSets[2]);
			if (attachmentDRS != null) {
				RecordSetHelper.saveToDeltaRecordSet(attachmentDRS,
						deltaRecordSets[3]);
			}
			// The result is written without a null test on the holder, so callers of modify must
			// always supply one, unlike add.
			uninitStructureHolder.value = deltaRecordSets;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes an order of the session owner's unit that is in PG or CN and not suspended, together
	 * with its attributes, lines and boxes, and then audits the deletion.
	 */
	public boolean remove(Object documentCode, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) documentCode)[0];
			String sroNum = (String) ((Object[]) documentCode)[1];

			BigDecimal rcvWarehId;
			NamedStatement ns;

			// 只能删除本单位的单据
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}
			// 初始化数据库连接
			ns = new NamedStatement(TxUnit.getConnection());
			// 锁定并检查单据是否可删除
			ns
					.prepare("UPDATE SRO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			// Only PG and CN are accepted. From CK on, check has registered pending stock and a
			// receiving task, and remove has no step that withdraws them.
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			// The warehouse is read only after the state guard passes, so permission is checked
			// against the stored value, not against anything the caller sent.
			ns.prepare("SELECT RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			// The no-op update above has already matched this row, so next() is expected to
			// succeed here.
			docResultSet.next();

			rcvWarehId = docResultSet.getBigDecimal("RCV_WAREH_ID");

			docResultSet.close();

	        SysUserPaHome sysUserPaHome = WaiterFactory
	        .getWaiter(SysUserPaHome.class);

	        // A null warehouse is checked as Global.UNKNOWN_ID, the same substitution that add and
	        // modify use.
	        if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_DELETE", rcvWarehId == null ? Global.UNKNOWN_ID
							: rcvWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// 删除单据属性
			ns
					.prepare("DELETE FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			ns.setString("DOC_TYPE", "SRO");
			ns.setBigDecimal("DOC_UNIT_ID", unitId);
			ns.setString("DOC_NUM", sroNum);
			// Attributes are deleted with plain SQL first, because the cascade below covers only
			// SRO_DTL and SRO_BXI.
			ns.executeUpdate();
			// 删除表头及明细
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SRO";
			resolveHelper.childTables = new String[] { "SRO_DTL", "SRO_BXI" };

			// documentCode is passed whole as the [UNIT_ID, SRO_NUM] key, and childTables makes
			// the helper remove the lines and boxes along with the header.
			resolveHelper.removeByKey(documentCode);
			// 审计
			Object[] auditArguments = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), sroNum };
			// The audit arguments are the session owner's code and the order number, and the entry
			// is recorded under the order's unit.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"SPECIAL_RECEIPT_ORDER_DELETE", auditArguments);

			// 返回成功
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves an order from PG to CN and then enforces the global-edition rule, the optional
	 * zero-line cleanup, the optional empty-order rule and box-to-detail consistency. It then
	 * broadcasts the confirmation, runs wedges and, when structureHolder is given, reloads the
	 * order into it.
	 */
	public boolean confirm(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The inner and outer catch blocks do the same work. The outer one only sees failures
			// from reading the key or creating the statement.
			try {
				// Confirm moves PG to CN before the checks below. Any later failure rolls back
				// through setRollback.
				ns
						.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ns.setString("PROGRESS", "PG");
				ns.setString("SUSPENDED", "F");
				ns.setString("NEW_PROGRESS", "CN");
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
							.getDefault().getCaption("SRO"), sroNum));
				}

				// BXI_ENABLED, DELIV_UNIT_ID and RCV_WAREH_ID are read after the update, from the
				// row that the update has just changed.
				ns.prepare("SELECT DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet docResultSet = ns.executeQuery();

				// next() is not tested because the update above matched this row in the same
				// transaction.
				docResultSet.next();

				BigDecimal delivUnitId = docResultSet
						.getBigDecimal("DELIV_UNIT_ID");
				BigDecimal rcvWarehId = docResultSet
						.getBigDecimal("RCV_WAREH_ID");
				boolean bxiEnabled = BoolStr.getBoolean(docResultSet
						.getString("BXI_ENABLED"));

				docResultSet.close();

	            SysUserPaHome sysUserPaHome = WaiterFactory
	            .getWaiter(SysUserPaHome.class);

	            // The permission check comes after the state change, so a refused confirm relies
	            // on the rollback in the catch to restore PG.
	            if (!sysUserPaHome.validate(null,
						"SPECIAL_RECEIPT_ORDER_CONFIRM", rcvWarehId == null ? Global.UNKNOWN_ID
								: rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				
				// 初始化参数服务
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);

				/*
				 * 未启用全局版本时,单据中不得含全局版本的产品
				 */
				String docEdition = sysParameterHome
						.getValue("PRODUCT_GLOBAL_EDITION");
				// DOC_GLOBAL_EDITION_ENABLED is read as a PatternedCodeTable and looked up with
				// the document type SRO, so each document type can have its own setting.
				boolean isGlobalEditionEnabledParam = BoolStr
						.getBoolean(new PatternedCodeTable(sysParameterHome
								.getValue("DOC_GLOBAL_EDITION_ENABLED")).get(
								new String[] { "SRO" }, null));
				// Products of the global edition are rejected unless this document type is set to
				// allow them.
				if (docEdition.length() > 0 && !isGlobalEditionEnabledParam) {
					// Counts detail lines whose product belongs to the edition named by
					// PRODUCT_GLOBAL_EDITION. A single such line is enough to refuse the confirm.
					ns
							.prepare("SELECT COUNT(*) AS CNT FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND B.EDITION = :EDITION");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					ns.setString("EDITION", docEdition);
					docResultSet = ns.executeQuery();
					if (docResultSet.next()) {
						if (docResultSet.getInt("CNT") > 0) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
									DataModel.getDefault().getCaption("SRO"),
									sroNum));
						}
					}
					docResultSet.close();
				}

				/*
				 * 清除零明细行
				 */
				boolean clearZeroDetailLine = BoolStr
						.getBoolean(new PatternedCodeTable(sysParameterHome
								.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
								.get(new String[] { "SRO" }, null));
				// 是否检查空单据
				boolean emptyDetailCheck = BoolStr
						.getBoolean(new PatternedCodeTable(sysParameterHome
								.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
								.get(new String[] { "SRO" }, null));

				// Zero-quantity lines are removed before the empty-document check, so an order
				// that has only zero lines counts as empty.
				if (clearZeroDetailLine) {
					// Zero-quantity lines and zero-box lines are deleted directly, and the header
					// totals are not recomputed afterwards.
					ns
							.prepare("DELETE FROM SRO_DTL WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND QTY = 0");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					ns.executeUpdate();
					ns
							.prepare("DELETE FROM SRO_BXI WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND BOX = 0");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					ns.executeUpdate();
				}
				if (emptyDetailCheck) {
					ns
							.prepare("SELECT COUNT(*) AS CNT FROM SRO_DTL WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					docResultSet = ns.executeQuery();

					// cnt stays 0 if the COUNT query returns no row, so that case is treated as an
					// empty order.
					int cnt = 0;
					if (docResultSet.next()) {
						cnt = docResultSet.getInt("CNT");
					}
					docResultSet.close();

					if (cnt <= 0) {
						String msg = MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("SRO"),
								sroNum);
						// The message is put into errorHolder and also thrown, and the catch then
						// formats the exception into the same holder.
						errorHolder.value = msg;
						throw new Exception(msg);
					}
				}

				// 检查箱单与明细是否一致
				if (bxiEnabled) {
					// Compares the box lines against the detail lines, BOX against QTY, under the
					// order key. The call returns nothing here, so a mismatch has to surface as an
					// exception, which rolls back the confirm.
					DocumentChecker.checkBxiAgainstDetail(TxUnit
							.getConnection(), "SRO_BXI", "SRO_DTL",
							new String[] { "UNIT_ID", "SRO_NUM" },
							new Object[] { unitId, sroNum }, new String[] {
									"BOX", }, new String[] { "QTY" });
				}

				SysMessageHome sysMessageHome = WaiterFactory
						.getWaiter(SysMessageHome.class);

				// The message goes from the order's unit to the delivering unit, with the order
				// number as argument and a key string such as UNIT_ID=12;SRO_NUM=S001.
				sysMessageHome.broadcast("SPECIAL_RECEIPT_ORDER_CONFIRMED",
						unitId, delivUnitId, new Object[] { sroNum },
						"UNIT_ID=" + unitId+";SRO_NUM=" + sroNum);

				// 镶边
				WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
						+ ".confirm", key);
				// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
				return (structureHolder == null) ? true
						: WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).get(
								key, structureHolder, errorHolder);
			} catch (Exception e) {
				ExceptionFormat.format(e, errorHolder);
				TxUnit.setRollback();
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a CN order that is not suspended to PG so it can be edited again, after checking the
	 * REDO permission, then runs wedges and optionally reloads the order. No stock or task work is
	 * needed, because neither is registered before check.
	 */
	public boolean redo(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			try {

				ns
						.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ns.setString("PROGRESS", "CN");
				ns.setString("SUSPENDED", "F");
				ns.setString("NEW_PROGRESS", "PG");
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
							DataModel.getDefault().getCaption("SRO"), sroNum));
				}

				ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet docResultSet = ns.executeQuery();

				docResultSet.next();

				BigDecimal rcvWarehId = docResultSet
						.getBigDecimal("RCV_WAREH_ID");

				docResultSet.close();

	            SysUserPaHome sysUserPaHome = WaiterFactory
	            .getWaiter(SysUserPaHome.class);

	            // As in confirm, a refused permission leaves the state change to be undone by the
	            // rollback in the catch.
	            if (!sysUserPaHome.validate(null,
						"SPECIAL_RECEIPT_ORDER_REDO", rcvWarehId == null ? Global.UNKNOWN_ID
								: rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				WedgeManager.run(
						SpecialReceiptOrderWaiter.class.getName() + ".redo",
						key);
				// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
				return (structureHolder == null) ? true
						: WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).get(
								key, structureHolder, errorHolder);
			} catch (Exception e) {
				ExceptionFormat.format(e, errorHolder);
				TxUnit.setRollback();
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Makes a CN order effective as CK, then registers pending stock for the receiving warehouse
	 * and a receiving task for the unreceived remainder. It then broadcasts, audits, runs wedges
	 * and optionally reloads the order.
	 */
	public boolean check(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			Date now;

			// 获取系统信息服务
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			// Server time from SysInformationHome, not the client's clock, is stamped as CHK_TIME.
			now = sysInformationHome.now();
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// All of check happens in one guarded update from CN to CK. The update also sets
			// EFFECTIVE=T and stamps the checker, so zero affected rows means the order was not in
			// a checkable state.
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CK");
			ns.setString("NEW_EFFECTIVE", "T");
			ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			// REL_DOC_TYPE decides below how the pending stock is classified.
			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal delivUnitId = docResultSet
					.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");
			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

            SysUserPaHome sysUserPaHome = WaiterFactory
            .getWaiter(SysUserPaHome.class);

            if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_CHECK", rcvWarehId == null ? Global.UNKNOWN_ID
							: rcvWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// 登记在途库存
			if (rcvWarehId == null) {
				// This fallback to the order's unit happens after the permission check, which used
				// Global.UNKNOWN_ID for the same null. Pending stock for an order without a
				// warehouse is therefore held under the unit ID.
				rcvWarehId = unitId;
			}

			String relDocUnitType;

			// uncheck, close, reuse, abolish, receive and reverseReceive repeat this same GDN
			// test, so that each of their calls addresses the registration made here.
			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			// detailRS is filled from the stored rows, not from the client, so the pending
			// quantities are exactly the order's quantities at check time.
			RecordSet detailRS = new RecordSet();

			// With box lists enabled, pending stock is registered by box, with BOX aliased as QTY.
			// Otherwise it is registered by product detail. Later deregistration must use the same
			// service.
			if (bxiEnabled) {
				// Each box row is identified by class, color, edition, EGN_STR, SAT_ID and
				// UNIT_QTY, and STK_ADOPTED from the product class is passed along to the stock
				// service.
				ns
						.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM SRO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRS);
				AssortedStockHome assortedStockHome = WaiterFactory
						.getWaiter(AssortedStockHome.class);
				// The last boolean is false here, as in reuse and reverseReceive. receive passes
				// true when it books a receipt against the same registration.
				if (!assortedStockHome.registerPending(rcvWarehId,
						relDocUnitType, "SRO", unitId, sroNum, detailRS, false,
						errorHolder)) {
					throw new Exception(errorHolder.value);

				}
			} else {
				// Product-level registration uses PROD_ID, the STK_ADOPTED flag of its class and
				// the full ordered QTY.
				ns
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM ");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRS);
				StockHome stockHome = WaiterFactory
						.getWaiter(StockHome.class);
				if (!stockHome.registerPending(rcvWarehId, relDocUnitType,
						"SRO", unitId, sroNum, detailRS, false, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Registration happens after the stock step. If the task service fails, the exception
			// triggers a rollback of the check.
			registerReceivingTask(key, null);

			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);

			sysMessageHome.broadcast("SPECIAL_RECEIPT_ORDER_CHECKED", unitId,
					delivUnitId, new Object[] { sroNum },
					"UNIT_ID=" + unitId+";SRO_NUM=" + sroNum);

			// 审计
			Object[] auditArguments = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), sroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"SPECIAL_RECEIPT_ORDER_CHECK", auditArguments);
			// 镶边
			WedgeManager.run(
					SpecialReceiptOrderWaiter.class.getName() + ".check", key);
			// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
			return (structureHolder == null) ? true
					: WaiterFactory
							.getWaiter(SpecialReceiptOrderHome.class).get(key,
							structureHolder, errorHolder);

		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverts a CK order to CN, marks it not effective and clears the checker, but only while no
	 * detail line has any received quantity. It then drops the pending stock and the receiving
	 * task that check created.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			NamedStatement ns;

			ns = new NamedStatement(TxUnit.getConnection());
			// 已有收货数量的单据不能反审核
			ns.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND NOT EXISTS (SELECT 1 FROM SRO_DTL WHERE SRO.UNIT_ID = SRO_DTL.UNIT_ID AND SRO.SRO_NUM = SRO_DTL.SRO_NUM AND $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0)");
			// A line with RCV_QTY 0 or null does not block the revert. A single line with RCV_QTY
			// 3 makes the update match no row, and the uncheck fails.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			ns.setString("NEW_EFFECTIVE", "F");
			// Zero rows covers wrong progress, suspension, cancellation and any received quantity
			// alike, and all of them are reported with the same message.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");

			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

            SysUserPaHome sysUserPaHome = WaiterFactory
            .getWaiter(SysUserPaHome.class);

            if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_UNCHECK", rcvWarehId == null ? Global.UNKNOWN_ID
							: rcvWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// 注销在途库存
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			String relDocUnitType;

			// The related-document unit type must match the one used when pending stock was
			// registered. GDN maps to IT and anything else, including null, maps to EP.
			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			// BXI_ENABLED can only change through modify, which requires PG, so the flag read here
			// is the one that check used to pick the stock service.
			if (bxiEnabled) {
				AssortedStockHome assortedStockHome = WaiterFactory
						.getWaiter(AssortedStockHome.class);
				if (!assortedStockHome.deregisterPending(rcvWarehId,
						relDocUnitType, "SRO", unitId, sroNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				StockHome stockHome = WaiterFactory
						.getWaiter(StockHome.class);
				if (!stockHome.deregisterPending(rcvWarehId, relDocUnitType,
						"SRO", unitId, sroNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// The task is removed after the stock, so a failure from the task service also rolls
			// back the stock deregistration.
			deregisterReceivingTask(key);

			// 审计
			Object[] auditArguments = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), sroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"SPECIAL_RECEIPT_ORDER_UNCHECK", auditArguments);
			// 镶边
			WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
					+ ".uncheck", key);
			// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
			return (structureHolder == null) ? true
					: WaiterFactory
							.getWaiter(SpecialReceiptOrderHome.class).get(key,
							structureHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Closes a multi-run order in CK with no receiving task in progress and drops its pending
	 * stock and receiving task. It then audits, runs wedges and optionally reloads the order, and
	 * receive calls it through the waiter factory for auto-close.
	 */
	public boolean close(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			NamedStatement ns;

			ns = new NamedStatement(TxUnit.getConnection());

			// 只有多次执行且无进行中收货任务的单据可关闭
			ns.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS AND TASKS_IN_RCV = 0 AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			// TASKS_IN_RCV = 0 is written into the SQL, so a close attempted while a receipt is
			// running matches no row.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("NEW_PROGRESS", "CL");
			// Single-run orders never reach CL through this method. They end in RD through receive
			// instead.
			ns.setString("MULTI_IMPL", "T");
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");
			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

	        SysUserPaHome sysUserPaHome = WaiterFactory
	        .getWaiter(SysUserPaHome.class);

	        if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_CLOSE", rcvWarehId == null ? Global.UNKNOWN_ID
							: rcvWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// 注销在途库存
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			String relDocUnitType;

			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			if (bxiEnabled) {
				AssortedStockHome assortedStockHome = WaiterFactory
						.getWaiter(AssortedStockHome.class);
				if (!assortedStockHome.deregisterPending(rcvWarehId,
						relDocUnitType, "SRO", unitId, sroNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				StockHome stockHome = WaiterFactory
						.getWaiter(StockHome.class);
				if (!stockHome.deregisterPending(rcvWarehId, relDocUnitType,
						"SRO", unitId, sroNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			deregisterReceivingTask(key);

			// 审计
			Object[] auditArguments = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), sroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"SPECIAL_RECEIPT_ORDER_CLOSE", auditArguments);

			// 镶边
			WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
					+ ".close", key);
			// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
			return (structureHolder == null) ? true
					: WaiterFactory
							.getWaiter(SpecialReceiptOrderHome.class).get(key,
							structureHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reopens a CL order as CK and records the current user as operator. It then re-registers
	 * pending stock for the unreceived remainder only and registers a new receiving task without
	 * auto-execution, audits, runs wedges and optionally reloads the order.
	 */
	public boolean reuse(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			Date now;
			// 获取系统信息服务
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			now = sysInformationHome.now();
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// 已关闭的单据重新启用
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, OPR_ID = :NEW_OPR_ID, OP_TIME = :NEW_OP_TIME WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("PROGRESS", "CL");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CK");
			// Reopening overwrites OPR_ID and OP_TIME, while the checker fields set by check stay
			// as they were.
			ns.setBigDecimal("NEW_OPR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("NEW_OP_TIME", new Timestamp(now.getTime()));
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");
			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"SPECIAL_RECEIPT_ORDER_REUSE", rcvWarehId == null ? Global.UNKNOWN_ID
							: rcvWarehId, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// 按未收数量重新登记在途库存
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			String relDocUnitType;

			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			RecordSet detailRS = new RecordSet();

			if (bxiEnabled) {
				// Reuse registers only what is still outstanding. For example, BOX 10 with RCV_BOX
				// 4 registers 6, and a null RCV_BOX counts as 0.
				ns
						.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX) AS QTY FROM SRO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRS);
				// ns is closed here while the same statement is used later by
				// registerReceivingTask, which opens its own statement, so nothing after this
				// point uses ns.
				ns.close();
				// 注册库存
				AssortedStockHome assortedStockHome = WaiterFactory
						.getWaiter(AssortedStockHome.class);
				if (!assortedStockHome.registerPending(rcvWarehId,
						relDocUnitType, "SRO", unitId, sroNum, detailRS, false,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				// The detail remainder is QTY minus RCV_QTY, with null counted as 0. QTY 50 with
				// RCV_QTY 20 registers 30, and an over-received line such as QTY 10 with RCV_QTY
				// 12 gives -2.
				ns
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM ");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				// 确定记录集
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRS);
				ns.close();
				// 注册库存
				StockHome stockHome = WaiterFactory
						.getWaiter(StockHome.class);
				if (!stockHome.registerPending(rcvWarehId, relDocUnitType,
						"SRO", unitId, sroNum, detailRS, false, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// The FALSE flag puts AUTO_EXEC=F into the task data. A null flag, as in check, omits
			// AUTO_EXEC.
			registerReceivingTask(key, Boolean.FALSE);

			// 审计
			Object[] auditArguments = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), sroNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"SPECIAL_RECEIPT_ORDER_REUSE", auditArguments);

			// 镶边
			WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
					+ ".reuse", key);
			// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
			return (structureHolder == null) ? true
					: WaiterFactory
							.getWaiter(SpecialReceiptOrderHome.class).get(key,
							structureHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED on any order that is not in RD, suspends its receiving tasks for the
	 * receiving unit, audits, runs wedges and optionally reloads the order. Every state-changing
	 * operation on an existing order other than resume requires SUSPENDED = F, so a suspended
	 * order is frozen until resume.
	 */
	public boolean suspend(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			try {
				// Suspension is allowed from any progress except RD, the fully received state of a
				// single-run order.
				ns
						.prepare("UPDATE SRO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ns.setString("SUSPENDED", "F");
				ns.setString("NEW_SUSPENDED", "T");
				// CANCELLED is not part of this condition, so a cancelled order can also be
				// suspended.
				ns.setString("PROGRESS", "RD");
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
							DataModel.getDefault().getCaption("SRO"), sroNum));
				}

				// The receiving unit is the owner of the receiving warehouse, found through WAREH,
				// with the order's unit as fallback. This is the same rule registerReceivingTask
				// uses.
				ns.prepare("SELECT A.DELIV_UNIT_ID, A.BXI_ENABLED, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID FROM SRO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet docResultSet = ns.executeQuery();

				docResultSet.next();

				BigDecimal rcvUnitId = docResultSet
						.getBigDecimal("RCV_UNIT_ID");
				BigDecimal rcvWarehId = docResultSet
						.getBigDecimal("RCV_WAREH_ID");

				if (rcvUnitId == null) {
					rcvUnitId = unitId;
				}

				docResultSet.close();

	            SysUserPaHome sysUserPaHome = WaiterFactory
	            .getWaiter(SysUserPaHome.class);

	            if (!sysUserPaHome.validate(null,
						"SPECIAL_RECEIPT_ORDER_SUSPEND",
						rcvWarehId == null ? Global.UNKNOWN_ID : rcvWarehId,
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				
				// 挂起相关收货任务
				GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory
						.getWaiter(GoodsReceivingTaskHome.class);
				// Suspending the order suspends its receiving tasks for the receiving unit, which
				// is the warehouse owner or else the order's unit.
				if (!goodsReceivingTaskHome.suspend(rcvUnitId, "SRO", unitId,
						sroNum, null, errorHolder)) {
					// The task service's suspend takes an extra null argument compared with its
					// resume. A false return rolls the SUSPENDED flag back through the catch.
					throw new Exception(errorHolder.value);
				}
				ns.close();

				// 审计
				Object[] auditArguments = new Object[] { WaiterFactory
						.getSession().getContext().getTopic("OWNER_CODE"),
						sroNum };

				WaiterFactory.getWaiter(SysAuditHome.class).audit(
						unitId, "SPECIAL_RECEIPT_ORDER_SUSPEND",
						auditArguments);
				// 镶边
				WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
						+ ".suspend", key);
				// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
				return (structureHolder == null) ? true
						: WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).get(
								key, structureHolder, errorHolder);
			} catch (Exception e) {
				ExceptionFormat.format(e, errorHolder);
				TxUnit.setRollback();
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED whatever the progress and resumes the receiving tasks for the same
	 * receiving unit that suspend used. It then audits, runs wedges and optionally reloads the
	 * order.
	 */
	public boolean resume(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			try {
				ns
						.prepare("UPDATE SRO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ns.setString("SUSPENDED", "T");
				ns.setString("NEW_SUSPENDED", "F");
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
							DataModel.getDefault().getCaption("SRO"), sroNum));
				}
				ns
						.prepare("SELECT A.DELIV_UNIT_ID, A.BXI_ENABLED, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID FROM SRO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet docResultSet = ns.executeQuery();

				docResultSet.next();

				BigDecimal rcvUnitId = docResultSet
						.getBigDecimal("RCV_UNIT_ID");
				BigDecimal rcvWarehId = docResultSet
						.getBigDecimal("RCV_WAREH_ID");

				if (rcvUnitId == null) {
					rcvUnitId = unitId;
				}

				docResultSet.close();

				// ns is closed as soon as the order row has been read, and nothing later in the
				// method uses it.
				ns.close();

	            SysUserPaHome sysUserPaHome = WaiterFactory
	            .getWaiter(SysUserPaHome.class);

	            if (!sysUserPaHome.validate(null,
						"SPECIAL_RECEIPT_ORDER_RESUME", rcvWarehId == null ? Global.UNKNOWN_ID
								: rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				
				// 恢复相关收货任务
				GoodsReceivingTaskHome goodsReceivingTaskHome = WaiterFactory
						.getWaiter(GoodsReceivingTaskHome.class);
				if (!goodsReceivingTaskHome.resume(rcvUnitId, "SRO", unitId,
						sroNum, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				// 审计
				Object[] auditArguments = new Object[] { WaiterFactory
						.getSession().getContext().getTopic("OWNER_CODE"),
						sroNum };

				WaiterFactory.getWaiter(SysAuditHome.class).audit(
						unitId, "SPECIAL_RECEIPT_ORDER_RESUME", auditArguments);
				// 镶边
				WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
						+ ".resume", key);
				// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
				return (structureHolder == null) ? true
						: WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).get(
								key, structureHolder, errorHolder);
			} catch (Exception e) {
				ExceptionFormat.format(e, errorHolder);
				TxUnit.setRollback();
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels an order in PG, CN or CK that is not suspended and has no received quantity, and
	 * marks it not effective. It then drops pending stock and the receiving task, audits, runs
	 * wedges and optionally reloads the order.
	 */
	public boolean abolish(Object key, VariantHolder<Object> structureHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			try {
				// 已有收货数量的单据不能作废
				ns
						.prepare("UPDATE SRO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND NOT EXISTS(SELECT 1 FROM SRO_DTL WHERE SRO.UNIT_ID = SRO_DTL.UNIT_ID AND SRO.SRO_NUM = SRO_DTL.SRO_NUM AND $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0)");
				// PROGRESS stays as it was, and only CANCELLED and EFFECTIVE change. The NOT
				// EXISTS test blocks the cancel as soon as any line has a non-zero RCV_QTY.
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ns.setString("PROG_1", "PG");
				ns.setString("PROG_2", "CN");
				ns.setString("PROG_3", "CK");
				ns.setString("SUSPENDED", "F");
				ns.setString("CANCELLED", "F");
				ns.setString("NEW_CANCELLED", "T");
				// Clearing EFFECTIVE reverses what check set, so a cancelled order that had been
				// checked is no longer marked effective.
				ns.setString("NEW_EFFECTIVE", "F");
				if (ns.executeUpdate() == 0) {
					throw new IllogicException(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
							DataModel.getDefault().getCaption("SRO"), sroNum));
				}
				ns.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet docResultSet = ns.executeQuery();

				docResultSet.next();

				String relDocType = docResultSet.getString("REL_DOC_TYPE");
				BigDecimal rcvWarehId = docResultSet
						.getBigDecimal("RCV_WAREH_ID");

				boolean bxiEnabled = BoolStr.getBoolean(docResultSet
						.getString("BXI_ENABLED"));

				docResultSet.close();

	            SysUserPaHome sysUserPaHome = WaiterFactory
	            .getWaiter(SysUserPaHome.class);

	            if (!sysUserPaHome.validate(null,
						"SPECIAL_RECEIPT_ORDER_ABOLISH", rcvWarehId == null ? Global.UNKNOWN_ID
								: rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
				
				// 注销在途库存
				if (rcvWarehId == null) {
					rcvWarehId = unitId;
				}

				String relDocUnitType;

				if (relDocType != null && relDocType.equals("GDN")) {
					relDocUnitType = "IT";
				} else {
					relDocUnitType = "EP";
				}

				if (bxiEnabled) {
					AssortedStockHome assortedStockHome = WaiterFactory
							.getWaiter(AssortedStockHome.class);
					if (!assortedStockHome.deregisterPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					StockHome stockHome = WaiterFactory
							.getWaiter(StockHome.class);
					if (!stockHome.deregisterPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}

				deregisterReceivingTask(key);

				// 审计
				Object[] auditArguments = new Object[] { WaiterFactory
						.getSession().getContext().getTopic("OWNER_CODE"),
						sroNum };
				WaiterFactory.getWaiter(SysAuditHome.class).audit(
						unitId, "SPECIAL_RECEIPT_ORDER_ABOLISH", auditArguments);
				// 镶边
				WedgeManager.run(SpecialReceiptOrderWaiter.class.getName()
						+ ".abolish", key);
				// 调用本(SpecialReceiptOrderWaiter).get方法返回结构包
				return (structureHolder == null) ? true
						: WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).get(
								key, structureHolder, errorHolder);
			} catch (Exception e) {
				ExceptionFormat.format(e, errorHolder);
				TxUnit.setRollback();
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Called when a receiving task starts on the order. It requires a CK order that is neither
	 * suspended nor cancelled, counts one more task in TASKS_IN_RCV and, for a single-run order,
	 * moves it to RG and withdraws its receiving task. Errors are written into uninitIntHolder.
	 */
	public boolean startReceive(Object key, VariantHolder<String> uninitIntHolder) {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			boolean multiImpl;

			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 锁定并检查单据未挂起
			ns.prepare("UPDATE SRO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("SUSPENDED", "F");
			// This first update tests only suspension, so a suspended order is refused before
			// MULTI_IMPL is read.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT MULTI_IMPL FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			multiImpl = BoolStr.getBoolean(docResultSet
					.getString("MULTI_IMPL"));
			docResultSet.close();

			// 准备修改语句
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV + 1 WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			// 设置参数值
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);

			// For a single-run order, CK becomes RG and TASKS_IN_RCV goes from 0 to 1. For a
			// multi-run order, progress stays CK and only the counter rises, so several tasks can
			// run at once.
			if (!multiImpl) {
				ns.setString("NEW_PROGRESS", "RG");
			} else {
				ns.setString("NEW_PROGRESS", "CK");
			}

			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			// A zero count also covers a single-run order that is already in RG, so a second start
			// on it is refused.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			// 若为单次执行，则注销相关收货任务
			if (!multiImpl) {
				// The single-run order's only task has been taken up, so it is withdrawn.
				// stopReceive registers it again if the receipt is abandoned.
				deregisterReceivingTask(key);
			}

			// 返回成功
			return true;
		} catch (Exception e) {
			// Errors go into uninitIntHolder, the only holder this method has.
			ExceptionFormat.format(e, uninitIntHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes startReceive without booking anything. It lowers TASKS_IN_RCV by one, returns a
	 * single-run order from RG to CK and registers its receiving task again with auto-execution
	 * off.
	 */
	public boolean stopReceive(Object key, VariantHolder<String> uninitIntHolder) {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			boolean multiImpl;

			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 锁定并检查单据未挂起
			ns.prepare("UPDATE SRO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			ns.prepare("SELECT MULTI_IMPL FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			multiImpl = BoolStr.getBoolean(docResultSet
					.getString("MULTI_IMPL"));
			docResultSet.close();

			// 准备修改语句
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV - 1 WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			// 设置参数值
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			// Both kinds of order end in CK, and only the expected starting state differs: RG for
			// single-run and CK for multi-run.
			ns.setString("NEW_PROGRESS", "CK");
			if (multiImpl) {
				ns.setString("PROGRESS", "CK");
			} else {
				ns.setString("PROGRESS", "RG");
			}
			ns.setString("SUSPENDED", "F");
			// A single-run order that is not in RG, for instance one already in RD after receive,
			// matches no row and the stop is refused.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			// 若为单次执行,则重新注册相关收货任务
			if (!multiImpl) {
				// The task is rebuilt from the current remainder, so receipts already booked are
				// not counted again.
				registerReceivingTask(key, Boolean.FALSE);
			}

			// 返回成功
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, uninitIntHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Books a receipt against the order. It ends the task that startReceive counted and adds the
	 * request's quantities to RCV_QTY, RCV_VAL and, with box lists, RCV_BOX. It refuses the
	 * receipt if a received product now exceeds the order, then adjusts pending stock, may
	 * auto-close a multi-run order and re-registers the receiving task while the order stays open.
	 */
	public boolean receive(Object key, Object uninitRequestStructure,
			VariantHolder<String> errorHolder) {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			NamedStatement ns;

			ns = new NamedStatement(TxUnit.getConnection());
			// 锁定并检查单据未挂起
			ns
					.prepare("UPDATE SRO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			// MULTI_IMPL decides both the state pair used below and how pending stock is treated
			// after the receipt.
			ns
					.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID, MULTI_IMPL FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delivUnitId = docResultSet
					.getBigDecimal("DELIV_UNIT_ID");

			// When no receiving warehouse is set, the order's own unit is used as the stock
			// location.
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			boolean multiImpl = BoolStr.getBoolean(docResultSet
					.getString("MULTI_IMPL"));
			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

			// 准备修改语句
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_RCV = TASKS_IN_RCV - 1 WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS =:PROGRESS AND SUSPENDED = :SUSPENDED");
			// 设置参数值
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);

			// The pair of expected and new progress values enforces the state machine. A mismatch
			// updates no row and aborts the receipt.
			if (multiImpl) {
				// A multi-run order stays in CK while the counter drops, while a single-run order
				// must be in RG and becomes RD. Together with startReceive, a single-run order
				// thus goes CK, RG, RD with TASKS_IN_RCV at 0, 1, 0.
				ns.setString("NEW_PROGRESS", "CK");
				ns.setString("PROGRESS", "CK");
			} else {
				ns.setString("NEW_PROGRESS", "RD");
				ns.setString("PROGRESS", "RG");
			}

			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			// 获取系统参数
	        SysParameterHome sysParameterHome = WaiterFactory
	                .getWaiter(SysParameterHome.class);
			// 获取全局版本
			String docEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");

			// 获取单据全局版本设置
			boolean isGlobalEditionEnabled = docEdition.length() > 0 ? BoolStr
				.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED")).get(
						new String[]{"SRO"}, null)) : false;

			// The request array holds detail lines at index 0 and box lines at index 1. Index 1 is
			// read only when box lists are enabled.
			RecordSet detailRS = ((RecordSet[]) uninitRequestStructure)[0];
			// Both indexes are read here whatever BXI_ENABLED says, so the request array must have
			// at least two elements.
			RecordSet bxiRS = ((RecordSet[]) uninitRequestStructure)[1];

			ResolveHelper resolveHelper = new ResolveHelper();
			// autoAux is the helper's column map. Its entries change between fillIn calls, so its
			// content at each call decides which stored column receives the request values.
			HashMap autoAux = new HashMap();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SRO_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SRO_NUM", sroNum);
			resolveHelper.foreignKeyValues = keyValues;
			// initValues is shared with DetailAdapter, which rewrites it for each inserted line.
			// It is handed to the helper only after the adapter has been created.
			HashMap initValues = new HashMap();
			// 收到单据中没有的产品时,只允许以全局版本产品的价格补入明细
			class DetailAdapter extends ResolveAdapter {
				/**
				 * State kept across beforeInsert calls within one receive: the product lookup
				 * statement is prepared once in the constructor, and the global-edition price
				 * lines are cached after their first load.
				 */
				NamedStatement autoAuxNS = null;
				ResultSet autoAuxRS = null;
				RecordSet docGlobalEditionRS = null;
				BigDecimal prodClsId = null;
				BigDecimal colorId = null;
				BigDecimal specId = null;

				public DetailAdapter() throws Exception {
					autoAuxNS = new NamedStatement(TxUnit.getConnection());
					autoAuxNS
							.prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
				}

				/**
				 * Runs before the helper inserts a detail line for a product the order does not
				 * yet hold. It either fills initValues from a matching global-edition line and
				 * lets the insert go on, or throws to refuse the receipt.
				 */
				public boolean beforeInsert(Record newRecord)
						throws DataException {
					try {
						autoAuxNS.setBigDecimal("PROD_ID", newRecord.getField(
								"PROD_ID").getNumber());
						autoAuxRS = autoAuxNS.executeQuery();
						// The class, color and spec of the received product are read from PRODUCT.
						// An unknown PROD_ID leaves all three null.
						if (autoAuxRS.next()) {
							prodClsId = autoAuxRS.getBigDecimal("PROD_CLS_ID");
							colorId = autoAuxRS.getBigDecimal("COLOR_ID");
							specId = autoAuxRS.getBigDecimal("SPEC_ID");
						} else {
							prodClsId = null;
							colorId = null;
							specId = null;
						}
						autoAuxRS.close();
						// QTY and VAL start at zero on an inserted line, so it records received
						// quantity without adding to the ordered amount.
						initValues.put("VAL", BigDecimal.ZERO);
						initValues.put("QTY", BigDecimal.ZERO);
						if (isGlobalEditionEnabled) {
							// The global-edition lines are loaded once, on the first inserted row,
							// and reused for every later unknown product in the same call.
							if (docGlobalEditionRS == null) {
								// A second statement is used because autoAuxNS must stay prepared
								// for the product lookup of the next insert.
								NamedStatement autoAuxNS1 = new NamedStatement(TxUnit
										.getConnection());
								autoAuxNS1
			.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM AND B.EDITION = :EDITION");
								autoAuxNS1.setBigDecimal("UNIT_ID", unitId);
								autoAuxNS1.setString("SRO_NUM", sroNum);
								autoAuxNS1.setString("EDITION", docEdition);
								ResultSet docGlobalEditionResultSet = autoAuxNS1.executeQuery();
								docGlobalEditionRS = new RecordSet();
								RecordSetHelper.loadFromResultSet(docGlobalEditionResultSet, docGlobalEditionRS);
								autoAuxNS1.close();
							}

							// The global-edition price is matched by product class, color and
							// spec, not by PROD_ID, because the inserted product is another
							// edition of the same item.
							int docGlobalEditionRSLocate = docGlobalEditionRS.locate(0,
									new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
									new Object[] {prodClsId, colorId, specId},
									0);
							// locate gives a non-negative index when some global-edition line of
							// the order has the same class, color and spec. A received product in
							// red and size M therefore takes the prices of the global-edition line
							// in red and size M.
							if (docGlobalEditionRSLocate >= 0) {
								Record docGlobalEdition = docGlobalEditionRS.getRecord(docGlobalEditionRSLocate);

								// Only the price fields come from the global-edition line. QTY and
								// VAL stay zero, so the new line adds received quantity without
								// changing the ordered amounts.
								initValues.put("UNIT_PRICE", docGlobalEdition
										.getField("UNIT_PRICE").getNumber());
								initValues.put("DISC_RATE", docGlobalEdition
										.getField("DISC_RATE").getNumber());
								initValues.put("FNL_PRICE", docGlobalEdition
										.getField("FNL_PRICE").getNumber());
								initValues.put("QTY", BigDecimal.ZERO);
								initValues.put("VAL", BigDecimal.ZERO);
								// Returning false here appears to let the insert proceed using the
								// prices just placed in initValues. Any path that does not match a
								// global-edition line falls through to the exception below.
								return false;
							}
						}
						// A product absent from the order can only be added when a matching
						// global-edition line exists. Otherwise the whole receipt is rejected.
						throw new IllogicException(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"),
								DataModel.getDefault().getCaption("SRO"), sroNum));
					} catch (Exception e) {
						// Every failure, including the refusal above, reaches ResolveHelper as a
						// DataException that carries only the message.
						throw new DataException(e.getMessage());
					}
				}
			}

			resolveHelper.listener = new DetailAdapter();
			// initValues supplies the starting column values for inserted detail lines, as the
			// adapter sets them just before each insert.
			resolveHelper.initValues = initValues;

			resolveHelper.map = autoAux;
			// The incoming QTY and VAL columns are mapped onto RCV_QTY and RCV_VAL. The map is
			// cleared right after fillIn so that later aggregate calls do not reuse it.
			autoAux.put("RCV_QTY", "QTY");
			autoAux.put("RCV_VAL", "VAL");

			// QTY and VAL are the fields fillIn applies, through the mapping, to the receipt
			// columns. How they combine with existing values is decided inside
			// ResolveHelper.fillIn.
			resolveHelper.fillIn(detailRS, new String[]{"QTY", "VAL"}, null);

			autoAux.clear();
			ResolveHelper.Aggregate[] aa = new ResolveHelper.Aggregate[2];
			// Received totals are summed the same way as the ordered totals in add: RCV_QTY into
			// TTL_RCV_QTY and RCV_VAL into TTL_RCV_VAL.
			aa[0] = new ResolveHelper.Aggregate(0,
					"RCV_QTY", "TTL_RCV_QTY");
			aa[1] = new ResolveHelper.Aggregate(0,
					"RCV_VAL", "TTL_RCV_VAL");
			// Received totals on the header are recomputed after the detail fill-in, so they
			// already include this receipt before the over-limit check runs.
			resolveHelper.aggregate(aa, "SRO");

			// Received weight is derived from RCV_QTY into TTL_RCV_WGT after the detail fill-in,
			// so it includes this receipt.
			DocumentCalculator.weigh(TxUnit.getConnection(), "SRO", "SRO_DTL",
					new String[]{"UNIT_ID", "SRO_NUM"}, new Object[]{unitId,
							sroNum}, "TTL_RCV_WGT", "RCV_QTY");

			// 启用箱单时同时填入收货箱数
			if (bxiEnabled) {
				// The listener is cleared because the insert rule for unknown products applies
				// only to detail lines, not box lines.
				resolveHelper.table = "SRO_BXI";
				resolveHelper.listener = null;
				// Box receipts map the request's QTY onto RCV_BOX and are then summed into
				// TTL_RCV_BOX.
				autoAux.put("RCV_BOX", "QTY");
				resolveHelper.fillIn(bxiRS, new String[]{"QTY"}, null);
				autoAux.clear();
				ResolveHelper.Aggregate[] bxiAa = new ResolveHelper.Aggregate[1];
				bxiAa[0] = new ResolveHelper.Aggregate(
						0, "RCV_BOX", "TTL_RCV_BOX");
				resolveHelper.aggregate(bxiAa, "SRO");
			}

			// 查找收货数量超出单据数量的产品
			if (isGlobalEditionEnabled) {
				// With a global edition, two kinds of over-receipt are listed. The first is a line
				// with non-zero QTY whose RCV_QTY exceeds QTY when the order has no global-edition
				// line of the same class, color and spec. The second is a global-edition line
				// whose other-edition siblings together exceed their own quantities by more than
				// its QTY. For example, a global line of QTY 5 with siblings over by 3 and 4 has a
				// surplus of 7 and is listed.
				ns
						.prepare("SELECT B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID_1 AND A.SRO_NUM = :SRO_NUM_1 AND A.QTY <> 0 AND (A.RCV_QTY - A.QTY > 0) AND NOT EXISTS (SELECT 1 FROM SRO_DTL A2 INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.UNIT_ID = A2.UNIT_ID AND A.SRO_NUM = A2.SRO_NUM AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID AND B2.EDITION = :EDITION_1) UNION ALL SELECT B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN SRO_DTL A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.SRO_NUM = A2.SRO_NUM)) INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID_2 AND A.SRO_NUM = :SRO_NUM_2 AND B.EDITION = :EDITION_2 AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID AND B.EDITION <> B2.EDITION GROUP BY B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY HAVING SUM($IIF$(A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0)) > A.QTY ORDER BY PROD_CODE");
				ns.setBigDecimal("UNIT_ID_1", unitId);
				ns.setBigDecimal("UNIT_ID_2", unitId);
				ns.setString("SRO_NUM_1", sroNum);
				ns.setString("SRO_NUM_2", sroNum);
				ns.setString("EDITION_1", docEdition);
				ns.setString("EDITION_2", docEdition);
			} else {
				// Without a global edition, any line with RCV_QTY above QTY counts. QTY 10 with
				// RCV_QTY 12 is over, and a null RCV_QTY never is.
				ns
						.prepare("SELECT C.PROD_ID, C.PROD_CODE FROM ((SRO A INNER JOIN SRO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.SRO_NUM = B.SRO_NUM))INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM AND B.RCV_QTY > B.QTY");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
			}

			ResultSet autoAuxRS = ns.executeQuery();
			ArrayList prodCodeAL = new ArrayList();
			String prodCode = null;
			// 只报告本次收货涉及的产品
			while (autoAuxRS.next()) {
				prodCode = autoAuxRS.getString("PROD_CODE");
				// Only the global-edition query returns PROD_CLS_ID, COLOR_ID, SPEC_ID and
				// EDITION. The alternate check runs only when isGlobalEditionEnabled is true.
				if (detailRS.locate(0, "PROD_ID",
						autoAuxRS.getBigDecimal("PROD_ID"), 0) >= 0
					|| (isGlobalEditionEnabled && autoAuxRS.getString("EDITION").equals(docEdition)
							&& detailRS.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
								new Object[] {autoAuxRS.getBigDecimal("PROD_CLS_ID"),
								autoAuxRS.getBigDecimal("COLOR_ID"),
								autoAuxRS.getBigDecimal("SPEC_ID")}, 0) >= 0)) {
					// A global-edition line is also reported when the request holds another
					// edition with the same class, color and spec, because those are the lines
					// that feed its surplus. Over-receipts on products absent from this request do
					// not block it.
					prodCodeAL.add(prodCode);
				}
			}
			autoAuxRS.close();
			// prodCodeAL is never null, so only its size decides whether the receipt is refused.
			if (prodCodeAL != null && prodCodeAL.size() > 0) {
				// The heading comes from the resourceBundle field. The product codes are appended
				// before MessageFormat fills in the caption and the order number.
				StringBuffer messages = new StringBuffer(resourceBundle.getString("MSG_RCV_QTY_EXCEEDS_LIMIT"));
				String[] newLine = { System.getProperty("line.separator") };
				String[] prodCodeArray = (String[]) prodCodeAL.toArray(new String[]{});
				// Codes are sorted in Java because the plain query has no ORDER BY. The
				// global-edition query already orders by PROD_CODE.
				Arrays.sort(prodCodeArray);
				// 每行列出10个产品编码
				for (int i = 0; i < prodCodeArray.length; i++) {
					// Codes are listed ten per line. For example, 23 codes give three lines of 10,
					// 10 and 3, each line starting on a new line and separated by ", ".
					if (i % 10 == 0) {
						messages.append(newLine[0]);
					}
					if (i % 10 != 0) {
						messages.append(", ");
					}
					messages.append(prodCodeArray[i]);
				}

				// The message is built from the resource bundle text plus the code list and then
				// run through MessageFormat. A code containing a brace or apostrophe would
				// therefore be read as format syntax.
				throw new IllogicException(MessageFormat.format(messages.toString(),
						DataModel.getDefault().getCaption("SRO"), sroNum));
			}

			String relDocUnitType;

			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			AssortedStockHome assortedStockHome = WaiterFactory
					.getWaiter(AssortedStockHome.class);

			StockHome stockHome = WaiterFactory
					.getWaiter(StockHome.class);

			// For a multi-run order, the pending stock is reduced by the quantities in this
			// receipt. For a single-run order, the whole pending registration is dropped, because
			// the order becomes RD.
			if (multiImpl) {
				// Multi-run orders pass the request records with true as the last argument, so the
				// stock service gets what arrived in this receipt rather than the order totals.
				// Box-list orders pass the box request.
				if (bxiEnabled) {
					// 按本次收货冲减在途库存
					if (!assortedStockHome.registerPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, bxiRS, true,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					// 按本次收货冲减在途库存
					if (!stockHome.registerPending(rcvWarehId, relDocUnitType,
							"SRO", unitId, sroNum, detailRS, true, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			} else {
				if (bxiEnabled) {
					// 注销在途库存
					if (!assortedStockHome.deregisterPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					// 注销在途库存
					if (!stockHome.deregisterPending(rcvWarehId, relDocUnitType,
							"SRO", unitId, sroNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}


			// Auto-close applies only to multi-run orders, and only when no other receiving task
			// is in progress after this one has decremented TASKS_IN_RCV.
			boolean autoClose = BoolStr
					.getBoolean(sysParameterHome
							.getValue("SRO_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"));

			// closed records whether auto-close ran, because a closed order must not get a new
			// receiving task below.
			boolean closed = false;
			// 若为多次执行则当全部接收完毕后自动关闭
			if (autoClose && multiImpl) {
				// 获取进行中的收货任务数
				ns
						.prepare("SELECT TASKS_IN_RCV FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRO_NUM", sroNum);
				ResultSet autoCloseResultSet = ns.executeQuery();

				autoCloseResultSet.next();

				// The count is read back after this receipt's decrement, so any other task still
				// counted on the order keeps it above zero and prevents the close.
				BigDecimal tasksInRcv = autoCloseResultSet
						.getBigDecimal("TASKS_IN_RCV");

				autoCloseResultSet.close();

				// 没有进行中的收货任务时,检查是否还有未收足的明细
				if (tasksInRcv.intValue() == 0) {
					// cnt counts lines that are still short, and any non-zero count leaves the
					// order open.
					int cnt = 0;
					if (isGlobalEditionEnabled) {
						// Non-global lines must each be filled by their own RCV_QTY.
						// Global-edition lines are left out here because the following query
						// checks them against sibling surplus.
						ns
								.prepare("SELECT COUNT(*) AS CNT FROM SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM AND A.QTY > $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AND B.EDITION <> :EDITION");

						ns.setBigDecimal("UNIT_ID", unitId);
						ns.setString("SRO_NUM", sroNum);
						ns.setString("EDITION", docEdition);

						autoCloseResultSet = ns.executeQuery();

						if (autoCloseResultSet.next()) {
							cnt = autoCloseResultSet.getInt("CNT");
						}

						autoCloseResultSet.close();

						// 全局版本明细的数量由其他版本的超收数量抵充
						if (cnt == 0) {
							// Counts global-edition lines whose QTY is still larger than the
							// surplus of their other-edition siblings. A global line of QTY 8 with
							// siblings over by 3 and 2 has a surplus of 5, so it is counted and
							// keeps the order open.
							ns
									.prepare("SELECT COUNT(*) AS CNT FROM (SELECT A.PROD_ID FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN SRO_DTL A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.SRO_NUM = A2.SRO_NUM)) INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM AND B.EDITION = :EDITION AND B.PROD_CLS_ID = B2.PROD_CLS_ID AND B.COLOR_ID = B2.COLOR_ID AND B.SPEC_ID = B2.SPEC_ID GROUP BY A.PROD_ID, A.QTY HAVING A.QTY > SUM($IIF$(B2.EDITION <> B.EDITION AND A2.RCV_QTY > A2.QTY, A2.RCV_QTY - A2.QTY, 0))) A");
							ns.setBigDecimal("UNIT_ID", unitId);
							ns.setString("SRO_NUM", sroNum);
							ns.setString("EDITION", docEdition);

							autoCloseResultSet = ns.executeQuery();

							if (autoCloseResultSet.next()) {
								cnt = autoCloseResultSet.getInt("CNT");
							}

							autoCloseResultSet.close();
						}


					} else {
						// Without a global edition, any line whose QTY is above its received
						// amount, with null counted as 0, keeps the order open. QTY 10 with
						// RCV_QTY 10 does not.
						ns
								.prepare("SELECT COUNT(1) AS CNT FROM SRO_DTL WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND QTY > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
						ns.setBigDecimal("UNIT_ID", unitId);
						ns.setString("SRO_NUM", sroNum);
						autoCloseResultSet = ns.executeQuery();

						if (autoCloseResultSet.next()) {
							cnt = autoCloseResultSet.getInt("CNT");
						}

						autoCloseResultSet.close();
					}

					// 全部收足时自动关闭
					if (cnt == 0) {
						// 关闭后只取回表头
						VariantHolder structureHolder = new VariantHolder();
						// Only the header slot is filled, so the get call inside close loads just
						// the header. The detail and bxi slots stay null and are skipped.
						TransientRecordSet[] closeStructure = new TransientRecordSet[3];
						// get accepts this three-slot array because it checks the length before
						// reading the attribute slot.
						closeStructure[0] = new TransientRecordSet();
						structureHolder.value = closeStructure;
						// The call goes through the waiter factory rather than this.close, so any
						// wedges and permission checks of close run as well.
						if (!WaiterFactory
								.getWaiter(SpecialReceiptOrderHome.class).close(key, structureHolder, errorHolder)) {
							// The nested close sets CL and removes the pending stock and the task.
							// Its failure is rethrown here, so the whole receipt is rolled back.
							throw new Exception(errorHolder.value);
						}
						closed = true;
					}
				}
			}

			// 多次执行且未关闭时,重新注册收货任务
			if (multiImpl && !closed) {
				// The new task carries the remainder after this receipt, which
				// registerReceivingTask computes from the updated totals. A single-run order gets
				// no task, because it is now RD.
				registerReceivingTask(key, Boolean.FALSE);
			}

			ns.close();
			// The broadcast comes last, after all stock and task work has succeeded, and goes from
			// the order's unit to the delivering unit.
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("SPECIAL_RECEIPT_ORDER_RECEIVED", unitId,
							delivUnitId, new Object[]{sroNum},
							"UNIT_ID=" + unitId + ";SRO_NUM=" + sroNum);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;

		}
	}

	/**
	 * Reverses a receipt. It counts a task back into TASKS_IN_RCV, returns a single-run order from
	 * RD to RG and applies the request quantities to RCV_QTY, RCV_VAL and, with box lists,
	 * RCV_BOX. It then re-sums the received totals and restores pending stock, with no over-limit
	 * check, broadcast or unknown-product rule.
	 */
	public boolean reverseReceive(Object key, Object uninitRequestStructure,
			VariantHolder<String> errorHolder) {
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sroNum = (String) ((Object[]) key)[1];

			NamedStatement ns;

			ns = new NamedStatement(TxUnit.getConnection());
			// 锁定并检查单据未挂起
			ns
					.prepare("UPDATE SRO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), DataModel
						.getDefault().getCaption("SRO"), sroNum));
			}

			ns
					.prepare("SELECT REL_DOC_TYPE, DELIV_UNIT_ID, BXI_ENABLED, RCV_WAREH_ID, MULTI_IMPL FROM SRO WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);
			ResultSet docResultSet = ns.executeQuery();

			docResultSet.next();

			String relDocType = docResultSet.getString("REL_DOC_TYPE");
			BigDecimal rcvWarehId = docResultSet
					.getBigDecimal("RCV_WAREH_ID");

			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			boolean multiImpl = BoolStr.getBoolean(docResultSet
					.getString("MULTI_IMPL"));
			boolean bxiEnabled = BoolStr.getBoolean(docResultSet
					.getString("BXI_ENABLED"));

			docResultSet.close();

			// 准备修改语句
			ns
					.prepare("UPDATE SRO SET PROGRESS = :NEW_PROGRESS,TASKS_IN_RCV = TASKS_IN_RCV + 1 WHERE UNIT_ID = :UNIT_ID AND SRO_NUM = :SRO_NUM AND PROGRESS =:PROGRESS AND SUSPENDED = :SUSPENDED");
			// 设置参数值
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRO_NUM", sroNum);

			// Mirror of receive: a multi-run order stays in CK, a single-run order goes from RD to
			// RG, and the counter rises by one. A single-run order is thus left as if its receipt
			// were still under way.
			if (multiImpl) {
				ns.setString("NEW_PROGRESS", "CK");
				ns.setString("PROGRESS", "CK");
			} else {
				ns.setString("NEW_PROGRESS", "RG");
				ns.setString("PROGRESS", "RD");
			}

			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), DataModel
						.getDefault().getCaption("SRO"), sroNum));
			}

			RecordSet detailRS = ((RecordSet[]) uninitRequestStructure)[0];
			// As in receive, the request must hold two RecordSets, because index 1 is read
			// unconditionally.
			RecordSet bxiRS = ((RecordSet[]) uninitRequestStructure)[1];

			// No DetailAdapter is attached, so request lines are filled in without the
			// global-edition insert rule.
			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap autoAux = new HashMap();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SRO_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SRO_NUM", sroNum);
			resolveHelper.foreignKeyValues = keyValues;

			resolveHelper.map = autoAux;
			autoAux.put("RCV_QTY", "QTY");
			autoAux.put("RCV_VAL", "VAL");
			// The incoming request carries the quantities being reversed. Their sign is decided by
			// the caller and by fillIn.
			resolveHelper.fillIn(detailRS, new String[]{"QTY", "VAL"}, null);

			autoAux.clear();
			ResolveHelper.Aggregate[] aa = new ResolveHelper.Aggregate[2];
			aa[0] = new ResolveHelper.Aggregate(0,
					"RCV_QTY", "TTL_RCV_QTY");
			aa[1] = new ResolveHelper.Aggregate(0,
					"RCV_VAL", "TTL_RCV_VAL");
			resolveHelper.aggregate(aa, "SRO");

			DocumentCalculator.weigh(TxUnit.getConnection(), "SRO", "SRO_DTL",
					new String[]{"UNIT_ID", "SRO_NUM"}, new Object[]{unitId,
							sroNum}, "TTL_RCV_WGT", "RCV_QTY");

			// 启用箱单时同时填入收货箱数
			if (bxiEnabled) {
				resolveHelper.table = "SRO_BXI";
				autoAux.put("RCV_BOX", "QTY");
				resolveHelper.fillIn(bxiRS, new String[]{"QTY"}, null);
				autoAux.clear();
				ResolveHelper.Aggregate[] bxiAa = new ResolveHelper.Aggregate[1];
				bxiAa[0] = new ResolveHelper.Aggregate(
						0, "RCV_BOX", "TTL_RCV_BOX");
				resolveHelper.aggregate(bxiAa, "SRO");
			}

			String relDocUnitType;

			if (relDocType != null && relDocType.equals("GDN")) {
				relDocUnitType = "IT";
			} else {
				relDocUnitType = "EP";
			}

			AssortedStockHome assortedStockHome = WaiterFactory
					.getWaiter(AssortedStockHome.class);

			StockHome stockHome = WaiterFactory
					.getWaiter(StockHome.class);

			// Multi-run orders pass the reversed request records with false as the last argument,
			// whereas receive passes true for the same registration.
			if (multiImpl) {
				if (bxiEnabled) {
					// 按冲回数量恢复在途库存
					if (!assortedStockHome.registerPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, bxiRS,
							false, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					// 按冲回数量恢复在途库存
					if (!stockHome.registerPending(rcvWarehId, relDocUnitType,
							"SRO", unitId, sroNum, detailRS, false, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			} else {
				// A single-run order had its pending stock dropped entirely by receive, so here it
				// is rebuilt from the full document quantities rather than the reversed delta.
				RecordSet finalRS = new RecordSet();
				// Unlike reuse, received amounts are not subtracted here. The full BOX or QTY of
				// every stored row is registered.
				if (bxiEnabled) {
					ns
							.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM SRO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					RecordSetHelper.loadFromResultSet(ns.executeQuery(),
							finalRS);
					// 按单据数量重新登记在途库存
					if (!assortedStockHome.registerPending(rcvWarehId,
							relDocUnitType, "SRO", unitId, sroNum, finalRS,
							false, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					ns
							.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((SRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRO_NUM = :SRO_NUM ");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SRO_NUM", sroNum);
					RecordSetHelper.loadFromResultSet(ns.executeQuery(),
							finalRS);
					// 按单据数量重新登记在途库存
					if (!stockHome.registerPending(rcvWarehId, relDocUnitType,
							"SRO", unitId, sroNum, finalRS, false, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}

			// A single-run order goes back to RG, which is an in-progress state, so no receiving
			// task is registered for it here.
			if (multiImpl) {
				// Multi-run orders get their task back with auto-execution off, and the remainder
				// is recomputed after the reversal.
				registerReceivingTask(key, Boolean.FALSE);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * 统计本单位待办的特殊收货单数量,并返回对应的过滤条件。
	 * @param key Object, 第二个元素为单位主键
	 * @param todoType String, 待办类型
	 * @param ownerArray BigDecimal[], 发货单位
	 * @param tddHolder VariantHolder: Integer
	 * @param todoHolder VariantHolder: String
	 * @param errorHolder
	 * @return boolean, true for success; false for failure
	 */
	public boolean enquireTodo(Object key, String todoType,
			BigDecimal[] ownerArray, VariantHolder<Integer> tddHolder,
			VariantHolder<String> todoHolder, VariantHolder<String> errorHolder) {
		// Counts a unit's open orders for a to-do type and returns the count together with the
		// filter that produced it. Unlike the document methods, the unit is read from index 1 of
		// key.
		try {
			// 初始化变量
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];
			// 初始化数据库连接
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The filter is a tree with an AND root. Each condition is added as a child, and the
			// delivering-unit options sit under a nested OR node.
			ConditionTree filterTree = new ConditionTree();
			filterTree.setRoot(new ConditionJointNode("AND"));

			// A type ending in TO_CONFIRM selects PG and one ending in TO_CHECK selects CN. Any
			// other type adds a PROGRESS condition with the operator ISN and no value.
			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode condition = new ConditionLeafNode(
						"PROGRESS",
						RecordFieldFormat.STRING, "=");
				condition.setString("PG");
				filterTree.addChildLast(filterTree.getRoot(),
						condition);
			} else if (todoType.endsWith("TO_CHECK")) {
				ConditionLeafNode condition = new ConditionLeafNode(
						"PROGRESS",
						RecordFieldFormat.STRING, "=");
				condition.setString("CN");
				filterTree.addChildLast(filterTree.getRoot(),
						condition);
			} else {
				ConditionLeafNode condition = new ConditionLeafNode(
						"PROGRESS",
						RecordFieldFormat.STRING, "ISN");
				filterTree.addChildLast(filterTree.getRoot(),
						condition);
			}

			// 未作废
			ConditionLeafNode conditionT = new ConditionLeafNode(
					"CANCELLED", RecordFieldFormat.STRING,
					"=");
			conditionT.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), conditionT);

			// 未挂起
			conditionT = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
			conditionT.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), conditionT);
			// 限定发货单位
			if (ownerArray != null && ownerArray.length > 0) {
				ConditionJointNode conditionOr = new ConditionJointNode(
						"OR");
				filterTree.addChildLast(filterTree.getRoot(), conditionOr);
				// Owners 3 and 4 give DELIV_UNIT_ID = 3 OR DELIV_UNIT_ID = 4 under the AND root. A
				// null or empty array adds no delivering-unit limit.
				for (int i = 0; i < ownerArray.length; i++) {
					conditionT = new ConditionLeafNode("DELIV_UNIT_ID",
							RecordFieldFormat.NUMBER, "=");
					conditionT.setNumber(ownerArray[i]);
					filterTree.addChildLast(conditionOr, conditionT);
				}
			}

			// 只统计追溯天数内的单据
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			Integer traceDays = 3;
			try {
				// A missing entry or non-numeric text makes the Integer conversion throw, and the
				// catch keeps the fallback.
				traceDays = new Integer(new PatternedCodeTable(sysParameterHome
						.getValue("TODO_TRACE_DAYS")).get(
						new String[] { "SRO" }, null));
			} catch (Exception e) {
				// 参数无效时使用默认天数
			}
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			// With 3 trace days, the start is the current server time minus three days, and
			// DOC_DATE must be strictly later than that moment.
			calendar.add(Calendar.DATE, -traceDays.intValue());
			Date startDate = calendar.getTime();
			conditionT = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
			conditionT.setDate(startDate);
			filterTree.addChildLast(filterTree.getRoot(), conditionT);

			// 生成查询参数
			HashMap queryParams = new HashMap();
			// The tree is passed to composeSql under the key filter. The count runs on SRO alone,
			// with no joins and no field map.
			queryParams.put("filter", filterTree);
			// 构造查询语句
			ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM SRO",
					"UNIT_ID = :UNIT_ID", "", "", "", queryParams, null);
			ns.setBigDecimal("UNIT_ID", unitId);
			// 执行
			ResultSet resultSet = ns.executeQuery();
			if (resultSet.next()) {
				tddHolder.value = resultSet.getInt("CNT");
			} else {
				// A COUNT that returns no row gives 0 instead of leaving the holder unset.
				tddHolder.value = 0;
			}
			// The marshalled tree returned below carries exactly the conditions counted here. The
			// unit restriction is not in it, because it was passed as a separate WHERE clause.
			ns.close();
			// 返回过滤条件
			todoHolder.value = new String(filterTree.marshal());
			return true;
		} catch (Exception e) {
			// Failures return false without filling errorHolder.
			return false;
		}
	}
}
