/*
 * Serves a warehouse's allocation work (ALLOC_QTY and ALLOC_BOX) between SLC and IBC source
 * documents and their SLO and IBO job orders. Listing methods build large SQL strings, run them on
 * a NamedStatement over TxUnit's connection and load the rows into RecordSets the caller supplies,
 * with the owner unit, the user and system parameters read from the session and from
 * SysParameterHome. Write methods first pass a DOCUMENT_ADMEASURE or PRODUCT_ADMEASURE rights
 * check and hold a passkey only for their own span. They change orders through SalesOrderHome and
 * InternalOrderHome and mark the transaction for rollback on failure. Results and messages travel
 * back in VariantHolder arguments, with a boolean return for success.
 */
package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no instance state besides the static bundle, so each call fetches its connection, session
 * topics and homes afresh. flushJobDetail and flushJobBox reach startJob through the
 * AdmeasureUnitHome waiter rather than through this instance.
 */
public class AdmeasureUnitWaiter  implements AdmeasureUnitHome {
	/**
	 * Message texts are loaded from the Res bundle in this class's package. The keys used are
	 * MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED, MSG_IBC_CAN_NOT_BE_ADMEASURED_WHEN_RCV_WAREH_UNKNOWN and
	 * MSG_SALES_ORDER_EXCEEDS_LIMIT.
	 */
	private static final ResourceBundle messageBundle =
		ResourceBundle.getBundle(AdmeasureUnitWaiter.class.getPackage()
			.getName() + ".Res");

	/**
	 * Loads the open quantity lines into recordSets.value[0] and the box lines into [1] for the
	 * listed jobs; either slot may be null to skip that query. Each jobNums row is {type, number},
	 * and only "SLO" and "IBO" rows are read. parameters is an optional HashMap whose Boolean
	 * QTY_MET_INCLUDED, FULL_SPEC and BY_SEQ entries default to false. resourceKey is handed to
	 * ProvideHelper.composeSql as its criteria. Any exception is formatted into errorStackTrace
	 * and the method returns false.
	 */
	public boolean listJobDetail(BigDecimal warehId, Object[][] jobNums,
								 Object parameters, Object resourceKey,
								 VariantHolder<Object> recordSets,
								 VariantHolder<String> errorStackTrace) {

		try {
			boolean qtyMetIncluded = false;
			boolean fullSpec = false;
			boolean bySeq = false;

			// A null map or a missing entry leaves the flag false. A value that is not a Boolean
			// fails the cast and ends in the catch.
			if (parameters != null) {
				HashMap parameterTable = (HashMap) parameters;
				Boolean qtyMetIncludedObject = (Boolean)parameterTable.get("QTY_MET_INCLUDED");
				qtyMetIncluded = (qtyMetIncludedObject != null) ? qtyMetIncludedObject.booleanValue() : false;
				Boolean fullSpecObject = (Boolean)parameterTable.get("FULL_SPEC");
				fullSpec = (fullSpecObject != null) ? fullSpecObject.booleanValue() : false;
				Boolean bySeqObject = (Boolean)parameterTable.get("BY_SEQ");
				bySeq = (bySeqObject != null) ? bySeqObject.booleanValue() : false;
			}

			// The holder must carry a RecordSet array with at least two slots: index 0 takes
			// quantity rows and index 1 takes box rows.
			RecordSet pscDetail = ((RecordSet[]) recordSets.value)[0];
			RecordSet pscBxi = ((RecordSet[]) recordSets.value)[1];
			// OWNER_ID from the session context limits the SLO and IBO job subqueries below to the
			// current unit. It is embedded as literal text, not bound.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
								 getContext().
								 getTopic("OWNER_ID");
			// The same SysParameterHome supplies the frozen-stock rule, the global edition values,
			// the extra sort fields and the product-field extension read below.
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
					SysParameterHome.class);
			// One statement serves all four compositions. composeSql leaves its SQL in the
			// statement, getSql reads it back as text, and only the final union is prepared and
			// executed.
			NamedStatement statement = new NamedStatement(TxUnit.
					getConnection());
			String sloNums = "";
			String iboNums = "";

			// Collect the job document numbers of each type as a quoted IN-list
			for (int i = 0; i < jobNums.length; i++) {
				// Type comparisons are case-sensitive, rows of other types are dropped, and a null
				// type throws. Quotes inside a number are doubled before it is embedded, so O'1
				// becomes 'O''1'.
				if (((String) jobNums[i][0]).equals("SLO")) {
					sloNums += ((sloNums.length() > 0) ? ",'" : "'") +
							   String.valueOf((String) jobNums[i][1]).replace("'", "''") + "'";
				}
				else if (((String) jobNums[i][0]).equals("IBO")) {
					iboNums += ((iboNums.length() > 0) ? ",'" : "'") +
							   String.valueOf((String) jobNums[i][1]).replace("'", "''") + "'";
				}
			}

			// The list is wrapped only when something was collected, so two SLO numbers A and B
			// give ('A','B'). An empty list stays empty, and the queries below then fall back to
			// the always-false AND 1 = 2 instead of writing IN ().
			if (sloNums.length() > 0) {
				sloNums = "(" + sloNums + ")";
			}

			if (iboNums.length() > 0) {
				iboNums = "(" + iboNums + ")";
			}

			String wareStkFrozenQty = "";
			String wareAstFrozenQty = "";

			// Frozen stock is subtracted only when exactly one job is listed. With several jobs,
			// QTY_ACBL is plain STK_ON_HAND - QTY_CMTD and the E2 joins are left out.
			if (jobNums.length == 1) {
				String stockHoldingRule = sysParameterHome.getValue(
						"STOCK_HOLDING_RULE_WHEN_ADMEASURE");

				// An empty STOCK_HOLDING_RULE_WHEN_ADMEASURE turns frozen quantities off.
				// buildFrozenQtyQueries can still return empty strings when no rule applies to the
				// documents it finds.
				if (stockHoldingRule.length() > 0) {
					String[] frozenQueries = buildFrozenQtyQueries(
							statement,
							stockHoldingRule, ownerId,
							new String[] {
							sloNums, iboNums
					});
					// Index 0 is keyed by warehouse and product for the quantity query. Index 1 is
					// keyed by warehouse, class, color, edition and EGN_STR for the box query.
					wareStkFrozenQty = frozenQueries[0];
					wareAstFrozenQty = frozenQueries[1];
				}
			}

			// An empty PRODUCT_GLOBAL_EDITION turns off the global-edition variants below,
			// whatever DOC_GLOBAL_EDITION_ENABLED says.
			String globalEditionPrefix = sysParameterHome.getValue(
					"PRODUCT_GLOBAL_EDITION");
			// availVariables is passed empty to each composeSql call in this method.
			HashMap availVariables = new HashMap();

			String additionalTaskSortFields = "";
			String additionalBoxSortFields = "";
			// An optional ';'-separated list of extra sort fields, each of which may carry a
			// direction, such as PRIORITY DESC;REGION.
			String sortFields = sysParameterHome.getValue(
					"DOCUMENT_ADMEASURE_TASK_SORT_FIELDS");

			if (sortFields != null && sortFields.length() > 0) {
				String[] sortFieldNames = sortFields.split(";");

				for (String sortFieldName : sortFieldNames) {
					if (sortFieldName == null || sortFieldName.length() == 0) {
						continue;
					}

					// Strip a trailing sort direction for the select list
					String fieldName = sortFieldName;
					// Only the first space is looked at, so PRIORITY DESC yields the field
					// PRIORITY for the select list and keeps the whole text for ordering.
					int spacePos = sortFieldName.indexOf(" ");
					if (spacePos >= 0) {
						fieldName = sortFieldName.substring(0, spacePos);
					}

					// For PRIORITY DESC;REGION, each select list gains J.PRIORITY, J.REGION, and
					// only with BY_SEQ does the ORDER BY gain J.PRIORITY DESC, J.REGION ahead of
					// the fixed keys. J is the SYS_UNIT row of the receiving warehouse in all four
					// queries, so the names must be columns of SYS_UNIT.
					additionalTaskSortFields += "J." + fieldName + ", ";
					if (bySeq) {
						additionalBoxSortFields += "J." + sortFieldName + ", ";
					}
				}
			}

			// Quantity lines come from an SLC part, reached from the SLO jobs through PSO and PSC,
			// and an IBC part, reached from the IBO jobs. Each part is composed separately and the
			// two are joined with UNION ALL.
			if (pscDetail != null) {
				String statementText = "";

				// This part runs when SLO numbers exist or when no IBO numbers do, so a call with
				// no jobs still composes one SLC query whose filters read AND 1 = 2. FULL_SPEC
				// unions in zero-quantity rows for undeleted products that share a listed line's
				// class, color and edition but are missing from the contract, priced from the
				// group's MAX prices. Without FULL_SPEC, QTY_MET_INCLUDED unions zero rows for the
				// job's PSO_DTL products that are absent from PSC_DTL.
				if (sloNums.length() > 0 || iboNums.length() == 0) {
					// The global variant needs a PRODUCT_GLOBAL_EDITION value and a true
					// DOC_GLOBAL_EDITION_ENABLED entry for SLC. Lines of another EDITION then
					// report DELIV_QTY capped at their QTY. Lines in the global EDITION report the
					// summed excess (DELIV_QTY - QTY) of every line sharing their class, color and
					// spec. Example: a specific line of 10 delivered 12 shows 10 delivered, and
					// the matching global line gains 2. F caps a non-global line's planned and
					// allocated sums at its undelivered rest.
					boolean globalEdition = (globalEditionPrefix.length() > 0) ?
											BoolStr.getBoolean(new
							PatternedCodeTable(sysParameterHome.getValue(
									"DOC_GLOBAL_EDITION_ENABLED"))
											.get(new String[] { "SLC" }, null)) : false;
					// TASK_QTY is CNTR_QTY when PLAN_CTRL is 'F', otherwise the summed 'P'-kind
					// PSO quantity (F.PLAN_QTY), less DELIV_QTY and the 'T'-kind F.ADM_QTY, with
					// each null read as 0. Example: CNTR_QTY 100 with PLAN_CTRL 'F', 30 delivered
					// and 20 held by 'T' orders gives TASK_QTY 50 and TASK_VAL 50 * FNL_PRICE.
					// ALLOC_QTY and ALLOC_VAL come from the job's own PSO_DTL line. QTY_ACBL
					// deducts E2.QTY_FRZ when a frozen query exists.
					String baseQuerySql =
							"SELECT 'SLC' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
							"'SLO' AS JOB_DOC_TYPE, " +
							"A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"A.SLO_NUM AS JOB_DOC_NUM, " +
							"A.PROGRESS, A.DOC_DATE, A.REQD_DATE, " +
							"A.SPL_ENABLED, A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
							"A.END_UNIT_ID, M.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, " +
							"A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
							additionalTaskSortFields +
							"A.RCV_FSCL_UNIT_ID, " +
							"A.ORD_TYPE, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, " +
							"C.PROD_NAME, C.SEASON, C.PROD_CAT_ID, C.MKT_GRD, C.LST_PRICE, N.PROD_CAT_NAME, " +
							"C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, " +
							"E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
							((wareStkFrozenQty.length() == 0) ? "" :
							 " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
							" AS QTY_ACBL, A.CNTR_QTY, A.CNTR_VAL," +
							"$IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
							"$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
							"$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) AS TASK_QTY, " +
							"($IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
							"$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
							"$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, " +
							"D.QTY AS ALLOC_QTY, D.VAL AS ALLOC_VAL, " +
							"A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
							"FROM $@ACCESS@((((((((((((" +
							((wareStkFrozenQty.length() == 0) ? "" : "(") +
							"$" +
							"(SELECT " + warehId + " AS WAREH_ID, " +
							"E.UNIT_ID, E.SLO_NUM, E.PSC_NUM, A.SLC_NUM, " +
							"E.PSO_NUM, E.PROGRESS, B.DOC_DATE, " +
							"$IIF$(E.REQD_DATE IS NULL, B.REQD_DATE, E.REQD_DATE) AS REQD_DATE, " +
							"B.VENDEE_ID AS RCV_UNIT_ID, " +
							"B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
							"B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.PLAN_CTRL, " +
							"B.SPL_ENABLED, B.END_UNIT_ID, B.ORD_TYPE, " +
							"E.PROD_ID, E.CNTR_QTY, E.CNTR_VAL, E.DELIV_QTY, " +
							"E.UNIT_PRICE, E.DISC_RATE, E.FNL_PRICE, E.TAX_RATE, E.MK_UNIT_PRICE, B.REMARKS, E.DTL_RMK " +
							"FROM $@ACCESS@(($SLC A INNER JOIN " +
							"PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
							"INNER JOIN (" +
							(globalEdition ?
							 ("SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
							  "C.QTY AS CNTR_QTY, C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
							  "$IIF$(C.DELIV_QTY > C.QTY, C.QTY, C.DELIV_QTY) AS DELIV_QTY, " +
							  "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
							  "C.REMARKS AS DTL_RMK " +
							  "FROM (((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " AND D.EDITION <> '" +
							  globalEditionPrefix +
							  "' AND C.QTY <> 0 UNION ALL " +
							  "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
							  "C.QTY AS CNTR_QTY, " +
							  "C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
							  "SUM($IIF$(C2.DELIV_QTY > C2.QTY, C2.DELIV_QTY - C2.QTY, 0)) AS DELIV_QTY, " +
							  "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
							  "C.REMARKS AS DTL_RMK " +
							  "FROM ((((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "INNER JOIN PSC_DTL C2 ON (B.PSC_NUM = C2.PSC_NUM)) " +
							  "INNER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " AND D.EDITION = '" +
							  globalEditionPrefix + "' AND " +
							  "D.PROD_CLS_ID = D2.PROD_CLS_ID AND " +
							  "D.COLOR_ID = D2.COLOR_ID AND " +
							  "D.SPEC_ID = D2.SPEC_ID " +
							  "GROUP BY A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
							  "C.QTY, C.QTY * C.FNL_PRICE, " +
							  "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
							  "C.REMARKS ") :
							 ("SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
							  "C.QTY AS CNTR_QTY, C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
							  "C.DELIV_QTY, " +
							  "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
							  "C.REMARKS AS DTL_RMK " +
							  "FROM (SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2"))) +
							(fullSpec ?
							 (" UNION ALL " +
							  "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "A.PSC_NUM, A.PROGRESS, NULL AS REQD_DATE, " +
							  "B.PROD_ID, " +
							  "0 AS CNTR_QTY, " +
							  "0 AS CNTR_VAL, " +
							  "0 AS DELIV_QTY, " +
							  "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, " +
							  "NULL AS DTL_RMK " +
							  "FROM (SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, " +
							  "D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, " +
							  "$ROUND$($IIF$(MAX(C.DISC_RATE) = 0, MAX(C.UNIT_PRICE), MAX(C.FNL_PRICE) / MAX(C.DISC_RATE)), 4) AS UNIT_PRICE, " +
							  "MAX(C.DISC_RATE) AS DISC_RATE, " +
							  "MAX(C.FNL_PRICE) AS FNL_PRICE, " +
							  "MAX(C.TAX_RATE) AS TAX_RATE, " +
							  "MAX(C.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
							  "FROM ((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " GROUP BY A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							  "B.PSC_NUM, B.PROGRESS, " +
							  "D.PROD_CLS_ID, D.COLOR_ID, D.EDITION) A " +
							  "INNER JOIN PRODUCT B " +
							  "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
							  "A.EDITION = B.EDITION) " +
							  "WHERE B.DELETED = 'F" +
							  "' AND NOT EXISTS " +
							  "(SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM " +
							  "AND C.PROD_ID = B.PROD_ID)") :
							 (qtyMetIncluded ?
							  (" UNION ALL " +
							   "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
							   "B.PSC_NUM, B.PROGRESS, NULL AS REQD_DATE, " +
							   "C.PROD_ID, " +
							   "0 AS CNTR_QTY, " +
							   "0 AS CNTR_VAL, " +
							   "0 AS DELIV_QTY, " +
							   "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
							   "NULL AS DTL_RMK " +
							   "FROM (SLO A " +
							   "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							   "INNER JOIN PSO_DTL C ON (A.PSO_NUM = C.PSO_NUM) " +
							   "WHERE A.UNIT_ID = " + ownerId +
							   ((sloNums.length() > 0) ?
								(" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							   " AND NOT EXISTS " +
							   "(SELECT 1 FROM PSC_DTL D WHERE D.PSC_NUM = B.PSC_NUM " +
							   "AND D.PROD_ID = C.PROD_ID)") : "")) +
							") E ON (B.PSC_NUM = E.PSC_NUM)" +
							"$@ACCESS@)$ " +
							") A " +
							"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
							"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PSO_DTL D ON (A.PSO_NUM = D.PSO_NUM AND " +
							"A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN WAREH_STK E ON (E.WAREH_ID = A.WAREH_ID AND " +
							"E.PROD_ID = A.PROD_ID)$@ACCESS@)$ " +
							((wareStkFrozenQty.length() == 0) ? "" :
							 ("LEFT OUTER JOIN (" + wareStkFrozenQty +
							  ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
							  "A.PROD_ID = E2.PROD_ID)$@ACCESS@)$ ")) +
							"LEFT OUTER JOIN (" +
							(globalEdition ?
							 ("SELECT C.PSC_NUM, D.PROD_ID, " +
							  "$IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.PLAN_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.PLAN_QTY)) AS PLAN_QTY, " +
							  "$IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.ADM_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.ADM_QTY)) AS ADM_QTY " +
							  "FROM ((PSC_DTL C INNER JOIN " +
							  "(SELECT B.PSC_NUM, D.PROD_ID, " +
							  "SUM($IIF$(C.PSO_KIND = 'P" +
							  "', D.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(C.PSO_KIND = 'T" +
							  "', D.QTY, 0)) AS ADM_QTY " +
							  "FROM ((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
							  "AND C.CANCELLED = 'F" +
							  "' GROUP BY B.PSC_NUM, D.PROD_ID) O " +
							  "ON (C.PSC_NUM = O.PSC_NUM AND " +
							  "C.PROD_ID = O.PROD_ID)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "WHERE D.EDITION <> '" +
							  globalEditionPrefix + "' AND C.QTY <> 0 UNION ALL " +
							  "SELECT C.PSC_NUM, C.PROD_ID, " +
							  "SUM($IIF$(C.PROD_ID IS NULL, O.PLAN_QTY, " +
							  "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
							  "$IIF$(O.PLAN_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "O.PLAN_QTY)))) AS PLAN_QTY, " +
							  "SUM($IIF$(C.PROD_ID IS NULL, O.ADM_QTY, " +
							  "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
							  "$IIF$(O.ADM_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "O.ADM_QTY)))) AS ADM_QTY " +
							  "FROM (((((" +
							  "(SELECT B.PSC_NUM, D.PROD_ID, " +
							  "SUM($IIF$(C.PSO_KIND = 'P" +
							  "', D.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(C.PSO_KIND = 'T" +
							  "', D.QTY, 0)) AS ADM_QTY " +
							  "FROM ((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
							  "AND C.CANCELLED = 'F" +
							  "' GROUP BY B.PSC_NUM, D.PROD_ID) O " +
							  "INNER JOIN PSC_DTL C ON (C.PSC_NUM = O.PSC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "INNER JOIN PRODUCT O1 ON (O.PROD_ID = O1.PROD_ID)) " +
							  "LEFT OUTER JOIN PSC_DTL C2 ON (O.PSC_NUM = C2.PSC_NUM AND " +
							  "O.PROD_ID = C2.PROD_ID)) " +
							  "LEFT OUTER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID)) " +
							  "WHERE D.EDITION = '" +
							  globalEditionPrefix + "' AND " +
							  "D.PROD_CLS_ID = O1.PROD_CLS_ID AND D.COLOR_ID = O1.COLOR_ID AND D.SPEC_ID = O1.SPEC_ID " +
							  "GROUP BY C.PSC_NUM, C.PROD_ID ") :
							 ("SELECT B.PSC_NUM, D.PROD_ID, " +
							  "SUM($IIF$(C.PSO_KIND = 'P" +
							  "', D.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(C.PSO_KIND = 'T" +
							  "', D.QTY, 0)) AS ADM_QTY " +
							  "FROM ((SLO A " +
							  "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							  "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
							  "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((sloNums.length() > 0) ?
							   (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							  " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
							  "AND C.CANCELLED = 'F" +
							  "' GROUP BY B.PSC_NUM, D.PROD_ID")) +
							") F ON (A.PSC_NUM = F.PSC_NUM AND " +
							"A.PROD_ID = F.PROD_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.RCV_UNIT_ID = G.UNIT_ID AND " +
							"A.UNIT_ID = G.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
							"A.RCV_UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT J " +
							"ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT L ON (A.END_UNIT_ID = L.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (M.OWNER_ID = A.RCV_UNIT_ID " +
							" AND A.END_UNIT_ID = M.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PROD_CAT N " +
							"ON (C.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";

					// DocProductClassSQLExtender receives the DOCUMENT_ADMEASURE_PRODUCT_FIELDS
					// setting with the aliases C and B, which in this query name PROD_CLS and
					// PRODUCT.
					baseQuerySql = DocProductClassSQLExtender.extend(
							sysParameterHome.getValue(
									"DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
							baseQuerySql, "C;B");

					// The where condition repeats the TASK_QTY expression with > 0, so lines that
					// are fully planned, delivered or allocated drop out. It is left empty when
					// QTY_MET_INCLUDED or FULL_SPEC is set, so their zero-quantity rows survive,
					// and a line with TASK_QTY 0 then stays in the list.
					ProvideHelper.composeSql(statement,
											 baseQuerySql,
											 (qtyMetIncluded || fullSpec) ?
											 "" :
											 "$IIF$(A.PLAN_CTRL = 'F" +
											 "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
											 "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
											 "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) > 0",
											 "", "", "", resourceKey,
											 availVariables);

					if (statementText.length() > 0) {
						statementText += " UNION ALL ";
					}

					// The composed text is kept rather than executed, because the SLC and IBC
					// parts are joined into one statement that is prepared once below.
					statementText += statement.getSql();
				}

				// The IBC part mirrors the SLC part with IBO, IBC and IBC_DTL tables and IBC's own
				// DOC_GLOBAL_EDITION_ENABLED entry. Lines are keyed by UNIT_ID plus IBC_NUM, and
				// the receiving unit is the IBC's own UNIT_ID.
				if (iboNums.length() > 0) {
					boolean globalEdition = (globalEditionPrefix.length() > 0) ?
											BoolStr.getBoolean(new
							PatternedCodeTable(sysParameterHome.getValue(
									"DOC_GLOBAL_EDITION_ENABLED"))
											.get(new String[] { "IBC" }, null)) : false;
					// TASK_QTY uses the same arithmetic as the SLC part, but planned and allocated
					// sums come from IBO rows in progress CN, CK or DG, where the SLC side also
					// counts EK and RK. The receiving unit number comes from SYS_UNIT.UNIT_CODE
					// rather than SYS_UNIT_OWNER.UNIT_NUM.
					String baseQuerySql =
							"SELECT 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
							"'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, A.IBO_NUM AS JOB_DOC_NUM, " +
							"A.PROGRESS, A.DOC_DATE, A.REQD_DATE, " +
							"A.SPL_ENABLED, A.RCV_UNIT_ID, H.UNIT_CODE AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
							"$IIF$(A.RCV_WAREH_ID IS NULL, A.RCV_WAREH_ID, NULL) AS END_UNIT_ID, " +
							"$IIF$(I.UNIT_NUM IS NULL, I.UNIT_NUM, NULL) AS END_UNIT_NUM, " +
							"$IIF$(J.UNIT_NAME IS NULL, J.UNIT_NAME, NULL) AS END_UNIT_NAME, " +
							"A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
							additionalTaskSortFields +
							"A.RCV_FSCL_UNIT_ID, " +
							"A.ORD_TYPE, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, " +
							"C.PROD_NAME, C.SEASON, C.PROD_CAT_ID, C.MKT_GRD, C.LST_PRICE, K.PROD_CAT_NAME, " +
							"C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, " +
							"E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
							((wareStkFrozenQty.length() == 0) ? "" :
							 " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
							" AS QTY_ACBL, A.CNTR_QTY, A.CNTR_VAL, " +
							"$IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
							"$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
							"$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) AS TASK_QTY, " +
							"($IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
							"$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
							"$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, " +
							"D.QTY AS ALLOC_QTY, D.VAL AS ALLOC_VAL, " +
							"A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
							"FROM $@ACCESS@(((((((((" +
							((wareStkFrozenQty.length() == 0) ? "" : "(") +
							"$" +
							"(SELECT " + warehId + " AS WAREH_ID, " +
							"C.UNIT_ID, C.IBO_NUM, C.IBC_NUM, C.PROGRESS, " +
							"A.ORD_TYPE, A.DOC_DATE, A.SPL_ENABLED, $IIF$(C.REQD_DATE IS NULL, A.REQD_DATE, C.REQD_DATE) AS REQD_DATE, " +
							"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, A.PLAN_CTRL, " +
							"C.PROD_ID, C.CNTR_QTY, C.CNTR_VAL, C.DELIV_QTY, " +
							"C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, A.REMARKS, C.DTL_RMK " +
							"FROM $@ACCESS@($IBC A " +
							"INNER JOIN (" +
							(globalEdition ?
							 ("SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							  "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
							  "$IIF$(B.DELIV_QTY > B.QTY, B.QTY, B.DELIV_QTY) AS DELIV_QTY, " +
							  "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
							  "B.REMARKS AS DTL_RMK " +
							  "FROM ((IBO A " +
							  "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = B.PROD_ID)) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " AND D.EDITION <> '" +
							  globalEditionPrefix +
							  "' AND B.QTY <> 0 UNION ALL " +
							  "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							  "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, " +
							  "B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
							  "SUM($IIF$(B2.DELIV_QTY > B2.QTY, B2.DELIV_QTY - B2.QTY, 0)) AS DELIV_QTY, " +
							  "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
							  "B.REMARKS AS DTL_RMK " +
							  "FROM ((((IBO A " +
							  "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = B.PROD_ID)) " +
							  "INNER JOIN IBC_DTL B2 ON (A.UNIT_ID = B2.UNIT_ID AND A.IBC_NUM = B2.IBC_NUM)) " +
							  "INNER JOIN PRODUCT D2 ON (D2.PROD_ID = B2.PROD_ID)) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " AND D.EDITION = '" +
							  globalEditionPrefix + "' AND " +
							  "D.PROD_CLS_ID = D2.PROD_CLS_ID AND " +
							  "D.COLOR_ID = D2.COLOR_ID AND " +
							  "D.SPEC_ID = D2.SPEC_ID " +
							  "GROUP BY A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							  "B.REQD_DATE, B.PROD_ID, B.QTY, B.QTY * B.FNL_PRICE, " +
							  "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
							  "B.REMARKS ") :
							 ("SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							  "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
							  "B.DELIV_QTY, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
							  "B.REMARKS AS DTL_RMK " +
							  "FROM IBO A INNER JOIN " +
							  "IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2"))) +
							(fullSpec ?
							 (" UNION ALL " +
							  "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							  "NULL AS REQD_DATE, " +
							  "B.PROD_ID, " +
							  "0 AS CNTR_QTY, " +
							  "0 AS CNTR_VAL, " +
							  "0 AS DELIV_QTY, " +
							  "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, " +
							  "NULL AS DTL_RMK " +
							  "FROM (SELECT A.UNIT_ID, A.IBO_NUM, " +
							  "A.PROGRESS, A.IBC_NUM, " +
							  "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, " +
							  "$ROUND$($IIF$(MAX(B.DISC_RATE) = 0, MAX(B.UNIT_PRICE), MAX(B.FNL_PRICE) / MAX(B.DISC_RATE)), 4) AS UNIT_PRICE, " +
							  "MAX(B.DISC_RATE) AS DISC_RATE, " +
							  "MAX(B.FNL_PRICE) AS FNL_PRICE, " +
							  "MAX(B.TAX_RATE) AS TAX_RATE, " +
							  "MAX(B.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
							  "FROM (IBO A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " GROUP BY A.UNIT_ID, A.IBO_NUM, " +
							  "A.PROGRESS, A.IBC_NUM, " +
							  "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION) A " +
							  "INNER JOIN PRODUCT B " +
							  "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID " +
							  "AND A.EDITION = B.EDITION) " +
							  "WHERE B.DELETED = 'F" +
							  "' AND NOT EXISTS " +
							  "(SELECT 1 FROM IBC_DTL C " +
							  "WHERE C.UNIT_ID = A.UNIT_ID AND " +
							  "C.IBC_NUM = A.IBC_NUM AND " +
							  "C.PROD_ID = B.PROD_ID)") :
							 (qtyMetIncluded ?
							  (" UNION ALL " +
							   "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							   "NULL AS REQD_DATE, " +
							   "B.PROD_ID, " +
							   "0 AS CNTR_QTY, " +
							   "0 AS CNTR_VAL, " +
							   "0 AS DELIV_QTY, " +
							   "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
							   "NULL AS DTL_RMK " +
							   "FROM IBO A INNER JOIN " +
							   "IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
							   "WHERE A.UNIT_ID = " + ownerId +
							   ((iboNums.length() > 0) ?
								(" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							   " AND NOT EXISTS " +
							   "(SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND C.IBC_NUM = A.IBC_NUM " +
							   "AND C.PROD_ID = B.PROD_ID)") : "")) +
							") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)$@ACCESS@)$" +
							") A " +
							"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
							"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN IBO_DTL D ON (A.UNIT_ID = D.UNIT_ID AND " +
							"A.IBO_NUM = D.IBO_NUM AND A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN WAREH_STK E ON (E.WAREH_ID = A.WAREH_ID AND " +
							"E.PROD_ID = A.PROD_ID)$@ACCESS@)$ " +
							((wareStkFrozenQty.length() == 0) ? "" :
							 ("LEFT OUTER JOIN (" + wareStkFrozenQty +
							  ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
							  "A.PROD_ID = E2.PROD_ID)$@ACCESS@)$ ")) +
							"LEFT OUTER JOIN (" +
							(globalEdition ?
							 ("SELECT C.UNIT_ID, C.IBC_NUM, D.PROD_ID, $IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.PLAN_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.PLAN_QTY)) AS PLAN_QTY, $IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.ADM_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.ADM_QTY)) AS ADM_QTY " +
							  "FROM ((IBC_DTL C INNER JOIN " +
							  "(SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
							  "SUM($IIF$(B.IBO_KIND = 'P" +
							  "', C.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(B.IBO_KIND = 'T" +
							  "', C.QTY, 0)) AS ADM_QTY " +
							  "FROM (IBO A " +
							  "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " AND B.PROGRESS IN ('CN','CK','DG') " +
							  "AND B.CANCELLED = 'F' " +
							  "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID) O " +
							  "ON (C.UNIT_ID = O.UNIT_ID AND C.IBC_NUM = O.IBC_NUM AND C.PROD_ID = O.PROD_ID)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "WHERE D.EDITION <> '" +
							  globalEditionPrefix +
							  "' AND C.QTY <> 0 UNION ALL " +
							  "SELECT C.UNIT_ID, C.IBC_NUM, C.PROD_ID, " +
							  "SUM($IIF$(C.PROD_ID IS NULL, O.PLAN_QTY, " +
							  "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
							  "$IIF$(O.PLAN_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, O.PLAN_QTY)))) AS PLAN_QTY, " +
							  "SUM($IIF$(C.PROD_ID IS NULL, O.ADM_QTY, " +
							  "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
							  "$IIF$(O.ADM_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
							  "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, O.ADM_QTY)))) AS ADM_QTY " +
							  "FROM (((((" +
							  "(SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
							  "SUM($IIF$(B.IBO_KIND = 'P" +
							  "', C.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(B.IBO_KIND = 'T" +
							  "', C.QTY, 0)) AS ADM_QTY " +
							  "FROM (IBO A " +
							  "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " AND B.PROGRESS IN ('CN','CK','DG') AND B.CANCELLED = 'F' " +
							  "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID) O " +
							  "INNER JOIN IBC_DTL C ON (C.UNIT_ID = O.UNIT_ID AND C.IBC_NUM = O.IBC_NUM)) " +
							  "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
							  "INNER JOIN PRODUCT O1 ON (O.PROD_ID = O1.PROD_ID)) " +
							  "LEFT OUTER JOIN IBC_DTL C2 ON " +
							  "(O.UNIT_ID = C2.UNIT_ID AND " +
							  "O.IBC_NUM = C2.IBC_NUM AND " +
							  "O.PROD_ID = C2.PROD_ID)) " +
							  "LEFT OUTER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID)) " +
							  "WHERE D.EDITION = '" +
							  globalEditionPrefix + "' AND " +
							  "D.PROD_CLS_ID = O1.PROD_CLS_ID AND D.COLOR_ID = O1.COLOR_ID AND D.SPEC_ID = O1.SPEC_ID " +
							  "GROUP BY C.UNIT_ID, C.IBC_NUM, C.PROD_ID ") :
							 ("SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
							  "SUM($IIF$(B.IBO_KIND = 'P" +
							  "', C.QTY, 0)) AS PLAN_QTY, " +
							  "SUM($IIF$(B.IBO_KIND = 'T" +
							  "', C.QTY, 0)) AS ADM_QTY " +
							  "FROM (IBO A " +
							  "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							  "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
							  "WHERE A.UNIT_ID = " + ownerId +
							  ((iboNums.length() > 0) ?
							   (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							  " AND B.PROGRESS IN ('CN','CK','DG') " +
							  "AND B.CANCELLED = 'F' " +
							  "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID")) +
							") F ON (A.UNIT_ID = F.UNIT_ID AND " +
							"A.IBC_NUM = F.IBC_NUM AND " +
							"A.PROD_ID = F.PROD_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
							"A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT J " +
							"ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PROD_CAT K " +
							"ON (C.PROD_CAT_ID = K.PROD_CAT_ID)$@ACCESS@)$";

					// The IBC part uses the same extension hook and aliases C and B as the SLC
					// part, and the same open-quantity filter follows.
					baseQuerySql = DocProductClassSQLExtender.extend(
							sysParameterHome.getValue(
									"DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
							baseQuerySql, "C;B");
					ProvideHelper.composeSql(statement, baseQuerySql,
											 (qtyMetIncluded || fullSpec) ?
											 "" :
											 "$IIF$(A.PLAN_CTRL = 'F" +
											 "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
											 "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
											 "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) > 0",
											 "", "", "", resourceKey,
											 availVariables);

					// Appending to the SLC text builds one UNION ALL query. Both parts are written
					// with matching column lists in the same order, which the union depends on.
					if (statementText.length() > 0) {
						statementText += " UNION ALL ";
					}

					statementText += statement.getSql();
				}

				// With only SLC rows, which includes the no-jobs case, the table-qualified keys
				// A.SLC_NUM and A.SLO_NUM can be used, and with only IBC rows A.IBC_NUM and
				// A.IBO_NUM. Once both parts are unioned, only output column names such as
				// DOC_TYPE and JOB_DOC_NUM can be referenced.
				if (iboNums.length() == 0) {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "A.SLC_NUM, A.SLO_NUM, B.PROD_CODE";
				}
				else if (sloNums.length() == 0) {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "A.IBC_NUM, A.IBO_NUM, B.PROD_CODE";
				}
				else {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "DOC_TYPE, DOC_NUM, JOB_DOC_TYPE, JOB_DOC_NUM, " +
									 "PROD_CODE";
				}

				// The raw union text is prepared directly, and its rows are loaded into the
				// caller's quantity RecordSet.
				statement.prepare(statementText);
				RecordSetHelper.loadFromResultSet(statement.
						executeQuery(), pscDetail);
				statement.close();
			}

			// Box lines follow the same SLC/IBC split at PSC_BXI and IBC_BXI level. They are keyed
			// by class, color, edition and EGN_STR instead of product and use wareAstFrozenQty for
			// frozen boxes.
			if (pscBxi != null) {
				String statementText = "";

				// The condition is the same as for quantity lines, so a call with no jobs still
				// yields one empty SLC box query.
				if (sloNums.length() > 0 || iboNums.length() == 0) {
					// TASK_BOX mirrors TASK_QTY in boxes (CNTR_BOX, PLAN_BOX, DELIV_BOX, ADM_BOX),
					// and each value is boxes times UNIT_QTY times FNL_PRICE. Prices are the MAX
					// over the contract's PSC_DTL lines in the same class, so products priced 9.50
					// and 10.00 value the class at 10.00. Example: 4 open boxes with UNIT_QTY 6 at
					// 10.00 give TASK_VAL 240.00.
					String baseQuerySql =
							"SELECT 'SLC' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
							"'SLO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"A.SLO_NUM AS JOB_DOC_NUM, " +
							"A.PROGRESS, A.DOC_DATE, A.SPL_ENABLED, A.REQD_DATE, A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
							"A.END_UNIT_ID, M.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, " +
							"A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
							additionalTaskSortFields +
							"A.RCV_FSCL_UNIT_ID, " +
							"A.ORD_TYPE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SEASON, B.PROD_CAT_ID, B.MKT_GRD, B.LST_PRICE, " +
							"N.PROD_CAT_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, " +
							"E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
							((wareAstFrozenQty.length() == 0) ? "" :
							 " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
							" AS QTY_ACBL, A.CNTR_BOX, A.CNTR_BOX*A.UNIT_QTY*A.FNL_PRICE AS CNTR_VAL, " +
							"$IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
							"$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
							"$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) AS TASK_BOX, " +
							"($IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
							"$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
							"$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX))*A.UNIT_QTY*A.FNL_PRICE AS TASK_VAL, " +
							"D.BOX AS ALLOC_BOX, D.BOX*A.FNL_PRICE*D.UNIT_QTY AS ALLOC_VAL, " +
							"A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
							"FROM $@ACCESS@((((((((((((" +
							((wareAstFrozenQty.length() == 0) ? "" : "(") +
							"$" +
							"(SELECT " + warehId + " AS WAREH_ID, " +
							"E.UNIT_ID, E.SLO_NUM, E.PROGRESS, " +
							"B.PSC_NUM, A.SLC_NUM, E.PSO_NUM, " +
							"B.VENDEE_ID AS RCV_UNIT_ID, " +
							"B.DOC_DATE, B.SPL_ENABLED, $IIF$(E.REQD_DATE IS NULL, B.REQD_DATE, E.REQD_DATE) AS REQD_DATE, " +
							"B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
							"B.PLAN_CTRL, B.END_UNIT_ID, B.ORD_TYPE, " +
							"E.PROD_CLS_ID, E.COLOR_ID, E.EDITION, E.EGN_STR, E.SAT_ID, E.UNIT_QTY, " +
							"E.CNTR_BOX, E.DELIV_BOX, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.TAX_RATE, F.MK_UNIT_PRICE, B.REMARKS, " +
							"E.DTL_RMK " +
							"FROM $@ACCESS@((($SLC A " +
							"INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
							"INNER JOIN (" +
							"SELECT A.UNIT_ID, A.SLO_NUM, B.PROGRESS, " +
							"A.PSO_NUM, B.PSC_NUM, " +
							"C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, " +
							"C.REQD_DATE, C.BOX AS CNTR_BOX, C.DELIV_BOX, C.REMARKS AS DTL_RMK " +
							"FROM (SLO A " +
							"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							"INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((sloNums.length() > 0) ?
							 (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							") E ON (B.PSC_NUM = E.PSC_NUM)" +
							"$@ACCESS@)$ LEFT OUTER JOIN " +
							"(SELECT A.PSC_NUM, B.PROD_CLS_ID, " +
							"MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
							"MAX(A.DISC_RATE) AS DISC_RATE, " +
							"MAX(A.FNL_PRICE) AS FNL_PRICE, " +
							"MAX(A.TAX_RATE) AS TAX_RATE, " +
							"MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
							"FROM (" +
							"SELECT C.PSC_NUM, C.PROD_ID, C.UNIT_PRICE, " +
							"C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM (" +
							"SLO A " +
							"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							"INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((sloNums.length() > 0) ?
							 (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							") A " + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
							"GROUP BY A.PSC_NUM, B.PROD_CLS_ID) F " +
							"ON (E.PSC_NUM = F.PSC_NUM AND " +
							"E.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ " +
							") A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
							"PSO_BXI D ON (A.PSO_NUM = D.PSO_NUM AND " +
							"A.PROD_CLS_ID = D.PROD_CLS_ID AND " +
							"A.COLOR_ID = D.COLOR_ID AND " +
							"A.EDITION = D.EDITION AND " +
							"A.EGN_STR = D.EGN_STR)$@ACCESS@)$ " +
							"LEFT OUTER JOIN WAREH_AST E ON (E.WAREH_ID = A.WAREH_ID AND " +
							"E.PROD_CLS_ID = A.PROD_CLS_ID AND " +
							"E.COLOR_ID = A.COLOR_ID AND " +
							"E.EDITION = A.EDITION AND " +
							"E.EGN_STR = A.EGN_STR)$@ACCESS@)$ " +
							((wareAstFrozenQty.length() == 0) ? "" :
							 ("LEFT OUTER JOIN (" + wareAstFrozenQty +
							  ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
							  "A.PROD_CLS_ID = E2.PROD_CLS_ID AND " +
							  "A.COLOR_ID = E2.COLOR_ID AND " +
							  "A.EDITION = E2.EDITION AND " +
							  "A.EGN_STR = E2.EGN_STR)$@ACCESS@)$ ")) +
							"LEFT OUTER JOIN " +
							"(SELECT B.PSC_NUM, D.PROD_CLS_ID, " +
							"D.COLOR_ID, D.EDITION, D.EGN_STR, " +
							"SUM($IIF$(C.PSO_KIND = 'P" +
							"', D.BOX, 0)) AS PLAN_BOX, " +
							"SUM($IIF$(C.PSO_KIND = 'T" +
							"', D.BOX, 0)) AS ADM_BOX " +
							"FROM ((SLO A " +
							"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							"INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
							"INNER JOIN PSO_BXI D ON (C.PSO_NUM = D.PSO_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((sloNums.length() > 0) ?
							 (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
							" AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
							"AND C.CANCELLED = 'F" +
							"' GROUP BY B.PSC_NUM, D.PROD_CLS_ID, " +
							"D.COLOR_ID, D.EDITION, D.EGN_STR" +
							") F ON (A.PSC_NUM = F.PSC_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID " +
							"AND A.COLOR_ID = F.COLOR_ID " +
							"AND A.EDITION = F.EDITION AND A.EGN_STR = F.EGN_STR)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.RCV_UNIT_ID = G.UNIT_ID AND " +
							"A.UNIT_ID = G.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
							"A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT L ON (A.END_UNIT_ID = L.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.END_UNIT_ID = M.UNIT_ID AND " +
							"A.RCV_UNIT_ID = M.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";

					// Only alias B, which is PROD_CLS here, is passed to the extender, because box
					// rows have no PRODUCT join.
					baseQuerySql = DocProductClassSQLExtender.extend(
							sysParameterHome.getValue(
									"DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
							baseQuerySql, "B");

					// Only QTY_MET_INCLUDED lifts the TASK_BOX > 0 filter here, and FULL_SPEC does
					// not change the box queries.
					ProvideHelper.composeSql(statement, baseQuerySql,
											 qtyMetIncluded ? "" :
											 "$IIF$(A.PLAN_CTRL = 'F" +
											 "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
											 "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
											 "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) > 0",
											 "", "", "", resourceKey,
											 availVariables);

					if (statementText.length() > 0) {
						statementText += " UNION ALL ";
					}

					statementText += statement.getSql();
				}

				// IBC box prices come from IBC_DTL through the same per-class MAX. Planned and
				// allocated boxes come from IBO_BXI rows in progress CN, CK or DG.
				if (iboNums.length() > 0) {
					String baseQuerySql =
							"SELECT 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
							"'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"A.IBO_NUM AS JOB_DOC_NUM, " +
							"A.PROGRESS, A.DOC_DATE, A.SPL_ENABLED, A.REQD_DATE, A.RCV_UNIT_ID, H.UNIT_CODE AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
							"$IIF$(A.RCV_WAREH_ID IS NULL, A.RCV_WAREH_ID, NULL) AS END_UNIT_ID, $IIF$(I.UNIT_NUM IS NULL, I.UNIT_NUM, NULL) AS END_UNIT_NUM, " +
							"$IIF$(J.UNIT_NAME IS NULL, J.UNIT_NAME, NULL) AS END_UNIT_NAME, " +
							"A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
							additionalTaskSortFields +
							"A.RCV_FSCL_UNIT_ID, " +
							"A.ORD_TYPE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SEASON, B.PROD_CAT_ID, B.MKT_GRD, B.LST_PRICE, " +
							"N.PROD_CAT_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, " +
							"E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
							((wareAstFrozenQty.length() == 0) ? "" :
							 " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
							" AS QTY_ACBL, A.CNTR_BOX, A.CNTR_BOX*A.UNIT_QTY*A.FNL_PRICE AS CNTR_VAL, " +
							"$IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
							"$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
							"$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) AS TASK_BOX, " +
							"($IIF$(A.PLAN_CTRL = 'F" +
							"', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
							"$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
							"$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX))*A.UNIT_QTY*A.FNL_PRICE AS TASK_VAL, " +
							"D.BOX AS ALLOC_BOX, D.BOX*A.FNL_PRICE*D.UNIT_QTY AS ALLOC_VAL, " +
							"A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
							"FROM $@ACCESS@(((((((((" +
							((wareAstFrozenQty.length() == 0) ? "" : "(") +
							"$" +
							"(SELECT " + warehId + " AS WAREH_ID, " +
							"C.UNIT_ID, C.IBO_NUM, C.PROGRESS, C.IBC_NUM, " +
							"A.DOC_DATE, A.SPL_ENABLED, $IIF$(C.REQD_DATE IS NULL, A.REQD_DATE, C.REQD_DATE) AS REQD_DATE, " +
							"C.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, A.PLAN_CTRL, A.ORD_TYPE, " +
							"C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, C.CNTR_BOX, C.DELIV_BOX, " +
							"D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, A.REMARKS, C.DTL_RMK " +
							"FROM $@ACCESS@(($IBC A INNER JOIN (" +
							"SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
							"B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
							"B.REQD_DATE, B.BOX AS CNTR_BOX, B.DELIV_BOX, B.REMARKS AS DTL_RMK " +
							"FROM IBO A " +
							"INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((iboNums.length() > 0) ?
							 (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)" +
							"$@ACCESS@)$ LEFT OUTER JOIN (" +
							"SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, " +
							"MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
							"MAX(A.DISC_RATE) AS DISC_RATE, " +
							"MAX(A.FNL_PRICE) AS FNL_PRICE, " +
							"MAX(A.TAX_RATE) AS TAX_RATE, " +
							"MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
							"FROM (" +
							"SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, " +
							"B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, MK_UNIT_PRICE " +
							"FROM IBO A " +
							"INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((iboNums.length() > 0) ?
							 (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							") A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
							"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID) D " +
							"ON (C.UNIT_ID = D.UNIT_ID AND C.IBC_NUM = D.IBC_NUM AND " +
							"C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ " +
							") A " +
							"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN IBO_BXI D ON (A.UNIT_ID = D.UNIT_ID AND A.IBO_NUM = D.IBO_NUM " +
							"AND A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID " +
							"AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)$@ACCESS@)$ " +
							"LEFT OUTER JOIN WAREH_AST E ON (E.WAREH_ID = A.WAREH_ID AND " +
							"E.PROD_CLS_ID = A.PROD_CLS_ID AND " +
							"E.COLOR_ID = A.COLOR_ID AND " +
							"E.EDITION = A.EDITION AND " +
							"E.EGN_STR = A.EGN_STR)$@ACCESS@)$ " +
							((wareAstFrozenQty.length() == 0) ? "" :
							 ("LEFT OUTER JOIN (" +
							  wareAstFrozenQty + ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
							  "A.PROD_CLS_ID = E2.PROD_CLS_ID AND " +
							  "A.COLOR_ID = E2.COLOR_ID AND " +
							  "A.EDITION = E2.EDITION AND " +
							  "A.EGN_STR = E2.EGN_STR)$@ACCESS@)$ ")) +
							"LEFT OUTER JOIN " +
							"(" +
							"SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, " +
							"SUM($IIF$(B.IBO_KIND = 'P" +
							"', C.BOX, 0)) AS PLAN_BOX, " +
							"SUM($IIF$(B.IBO_KIND = 'T" +
							"', C.BOX, 0)) AS ADM_BOX " +
							"FROM (IBO A " +
							"INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
							"INNER JOIN IBO_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
							"WHERE A.UNIT_ID = " + ownerId +
							((iboNums.length() > 0) ?
							 (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
							" AND B.PROGRESS IN ('CN','CK','DG') " +
							"AND B.CANCELLED = 'F' " +
							"GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, " +
							"C.COLOR_ID, C.EDITION, C.EGN_STR" +
							") F ON (A.UNIT_ID = F.UNIT_ID AND " +
							"A.IBC_NUM = F.IBC_NUM AND " +
							"A.PROD_CLS_ID = F.PROD_CLS_ID AND " +
							"A.COLOR_ID = F.COLOR_ID AND " +
							"A.EDITION = F.EDITION AND " +
							"A.EGN_STR = F.EGN_STR)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
							"A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";
					// This uses the same extension call as the SLC box part, with only the
					// PROD_CLS alias B.
					baseQuerySql = DocProductClassSQLExtender.extend(
							sysParameterHome.getValue(
									"DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
							baseQuerySql, "B");
					ProvideHelper.composeSql(statement, baseQuerySql,
											 qtyMetIncluded ? "" :
											 "$IIF$(A.PLAN_CTRL = 'F" +
											 "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
											 "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
											 "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) > 0",
											 "", "", "", resourceKey,
											 availVariables);

					if (statementText.length() > 0) {
						statementText += " UNION ALL ";
					}

					statementText += statement.getSql();
				}

				// The ORDER BY rule is the same as for the quantity query, with class code, color
				// and edition in place of the product code.
				if (iboNums.length() == 0) {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "A.SLC_NUM, A.SLO_NUM, B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
				}
				else if (sloNums.length() == 0) {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "A.IBC_NUM, A.IBO_NUM, B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
				}
				else {
					statementText += " ORDER BY " + additionalBoxSortFields +
									 "DOC_TYPE, DOC_NUM, JOB_DOC_TYPE, JOB_DOC_NUM, " +
									 "PROD_CLS_CODE, COLOR_ID, EDITION";
				}

				statement.prepare(statementText);
				RecordSetHelper.loadFromResultSet(statement.
						executeQuery(), pscBxi);
				statement.close();
			}

			// Returns true even when both RecordSets were null and no query ran.
			return true;
		}
		catch (Exception exception) {
			// ExceptionFormat writes the exception into errorStackTrace for the caller, and false
			// marks the failure.
			ExceptionFormat.format(exception, errorStackTrace);
			return false;
		}
	}

	/**
	 * Sums the open task and the allocated quantity per product into [0], and per class, color,
	 * edition and EGN_STR into [1], across the listed SLO and IBO jobs, joined with the stock of
	 * warehId. orders rows are {type, number, ...}. options may carry a Boolean FULL_SPEC.
	 * queryParams is the criteria for composeSql and is resolved against the fields map. Any
	 * failure is formatted into errMsg and the method returns false.
	 */
	public boolean listJobStock(BigDecimal warehId, // warehouse the stock is listed for
			Object[][] orders, // array of object[orderType, orderNum, ...]
			Object options, // properties
			Object queryParams, VariantHolder<Object> resultSets,
			VariantHolder<String> errMsg) {
		ResultSet resultSet;
		NamedStatement statement = null;

		// fields maps the logical names a caller's criteria may use to SQL expressions of the
		// current query. It is cleared and refilled for each of the two queries.
		HashMap fields = new HashMap();

		try {
			boolean fullSpec = false;
			// A missing options map or FULL_SPEC entry leaves FULL_SPEC off.
			if (options != null) {
				Boolean value = (Boolean) ((HashMap) options).get("FULL_SPEC");
				if (value != null) {
					fullSpec = value.booleanValue();
				}
			}

			// Either slot may be null to skip that query.
			RecordSet prodOProductSet = ((RecordSet[]) resultSets.value)[0];
			RecordSet productClassProductSet = ((RecordSet[]) resultSets.value)[1];

			// The owner id is embedded into the SLO, IBO and IBO-allocation filters below.
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");

			statement = new NamedStatement(TxUnit.getConnection());

			String sloNums = "";
			String iboNums = "";
			for (int i = 0; i < orders.length; i++) {
				// order numbers are embedded as SQL literals, so quotes are doubled
				String orderNum = (String) orders[i][1];
				if (orderNum != null) {
					orderNum = orderNum.replace("'", "''");
				}
				if (((String) orders[i][0]).equals("SLO")) {
					sloNums += ((sloNums.length() > 0) ? ",'" : "'");
					sloNums += (orderNum + "'");
				} else if (((String) orders[i][0])
						.equals("IBO")) {
					iboNums += ((iboNums.length() > 0) ? ",'" : "'");
					iboNums += (orderNum + "'");
				}
			}

			// Empty lists stay empty, and the SQL below then writes AND 1 = 2 for that order type.
			if (sloNums.length() > 0) {
				sloNums = "(" + sloNums + ") ";
			}
			if (iboNums.length() > 0) {
				iboNums = "(" + iboNums + ") ";
			}

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Unlike listJobDetail, this method builds the frozen-quantity subqueries whenever the
			// rule is set, whatever the number of orders.
			String rule = sysParameterHome
					.getValue("STOCK_HOLDING_RULE_WHEN_ADMEASURE");
			String prodFrozenQtyQuery = "";
			String productClassFrozenQtyQuery = "";
			if ((rule.length() > 0) && (rule.length() > 0)) {
				String frozenQtyQueryExpressions[] = buildFrozenQtyQueries(statement,
						rule, ownerId, new String[] { sloNums, iboNums });
				// Index 0 is matched to WAREH_STK rows by product, and index 1 to WAREH_AST rows
				// by class, color, edition and EGN_STR.
				prodFrozenQtyQuery = frozenQtyQueryExpressions[0];
				productClassFrozenQtyQuery = frozenQtyQueryExpressions[1];
			}

			String sql;

			// With FULL_SPEC, each undelivered contract line is repeated for every product with
			// the same class, color and edition, so each such product receives that line's
			// quantity and delivery.
			if (prodOProductSet != null) {
				fields.clear();
				fields.put("PROD_ID", "A.PROD_ID");
				fields.put("PROD_CODE", "B.PROD_CODE");
				fields.put("PROD_CLS_ID", "B.PROD_CLS_ID");
				fields.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
				fields.put("SEASON", "C.SEASON");
				fields.put("MKT_GRD", "C.MKT_GRD");
				fields.put("PROD_CAT_ID", "C.PROD_CAT_ID");
				fields.put("PROD_NAME", "C.PROD_NAME");
				fields.put("QTY_DIGIT", "C.QTY_DIGIT");
				fields.put("COLOR_ID", "B.COLOR_ID");
				fields.put("EDITION", "B.EDITION");
				fields.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
				fields.put("SPEC_ID", "B.SPEC_ID");
				fields.put("STK_ON_HAND", "D.STK_ON_HAND");
				fields.put("QTY_EXPD", "D.QTY_EXPD");
				fields.put("STK_IN_TRAN", "D.STK_IN_TRAN");
				fields.put("QTY_BKD", "D.QTY_BKD");
				fields.put("QTY_CMTD", "D.QTY_CMTD");
				// QTY_ACBL maps to the whole expression, including the frozen deduction when
				// present, so a criteria on it filters on the same figure the query returns.
				fields
						.put("QTY_ACBL", "D.STK_ON_HAND - D.QTY_CMTD"
								+ ((prodFrozenQtyQuery.length() == 0) ? ""
										: " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)"));

				// Each undelivered PSC_DTL line of an SLO and each IBC_DTL line of an IBO yields
				// QTY - DELIV_QTY - allocated. Allocated is the PSO_DTL quantity of uncancelled
				// PSOs in progress EK, RK, CK or DG, or IBO_DTL in CK or DG. ALLOC_QTY is the
				// job's own line. The union is then summed per product. Example: a 10 line with 2
				// delivered and 3 allocated, plus a fresh 5 line on another job, gives TASK_QTY 5
				// + 5 = 10.
				sql = //
						"SELECT " + //
								"A.PROD_ID, " + //
								"B.PROD_CODE, " + //
								"B.PROD_CLS_ID, " + //
								"C.PROD_CLS_CODE, " + //
								"C.PROD_NAME, " + //
								"C.QTY_DIGIT, " + //
								"B.COLOR_ID, " + //
								"B.EDITION, " + //
								"C.PROD_CAT_ID, " + //
								"N.PROD_CAT_NAME, " + //
								"C.SEASON, " + //
								"C.MKT_GRD, " + //
								"C.SPEC_GRP_ID, " + //
								"B.SPEC_ID, " + //
								"D.STK_ON_HAND, " + //
								"D.QTY_EXPD, " + //
								"D.QTY_IN_TRAN, " + //
								"D.QTY_BKD, " + //
								"D.QTY_CMTD, " + //
								"D.STK_ON_HAND - D.QTY_CMTD" + //
								((prodFrozenQtyQuery.length() == 0) ? "" : //
										" - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)") + //
								" AS QTY_ACBL, " + //
								"A.TASK_QTY, " + //
								"A.ALLOC_QTY " + //

								"FROM $@ACCESS@(((($" + //
								"(SELECT " + warehId + " AS WAREH_ID, A.PROD_ID, " + //
								"SUM(A.TASK_QTY) AS TASK_QTY, SUM(A.ALLOC_QTY) AS ALLOC_QTY " + //
								"FROM (" + //
								"SELECT A.PROD_ID, " + //
								"A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " + //
								"$IIF$(C.ADM_QTY IS NULL, 0, C.ADM_QTY) AS TASK_QTY, " + //
								"B.QTY AS ALLOC_QTY FROM $@ACCESS@((" + //
								"$(" + //
								(!fullSpec ? //
										"SELECT A.PSO_NUM, B.PSC_NUM, C.PROD_ID, C.QTY, C.DELIV_QTY " + //
												"FROM $@ACCESS@(($SLO A " + //
												"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " + //
												"INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ " + //
												"WHERE A.UNIT_ID = " + ownerId + //
												(sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
												" AND C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) <> 0" : //
										"SELECT A.PSO_NUM, A.PSC_NUM, B.PROD_ID, A.QTY, A.DELIV_QTY " + //
												"FROM (" + //
												"SELECT DISTINCT " + //
												"A.PSO_NUM, " + //
												"B.PSC_NUM, " + //
												"D.PROD_CLS_ID, " + //
												"D.COLOR_ID, " + //
												"D.EDITION, " + //
												"C.QTY, " + //
												"C.DELIV_QTY " + //
												"FROM $@ACCESS@((($SLO A " + //
												"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " + //
												"INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ " + //
												"INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)$@ACCESS@)$ " + //
												"WHERE A.UNIT_ID = " + ownerId + //
												(sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
												" AND C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) <> 0" + //
												") A " + //
												"INNER JOIN PRODUCT B " + //
												"ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
												"A.COLOR_ID = B.COLOR_ID AND " + //
												"A.EDITION = B.EDITION)" + //
												"") + //
								") A " + //
								"LEFT OUTER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM " + //
								"AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " + //
								"LEFT OUTER JOIN (" + //
								"SELECT A.PSC_NUM, B.PROD_ID, SUM(B.QTY) AS ADM_QTY " + //
								"FROM PSO A INNER JOIN PSO_DTL B " + //
								"ON (A.PSO_NUM = B.PSO_NUM) " + //
								"WHERE A.PROGRESS IN (" + //
								"'" + "EK" + "','" + "RK" + "','" + "CK" + "','"
								+ "DG" + "') " + //
								"AND A.CANCELLED = '" + "F" + "' " + //
								"GROUP BY A.PSC_NUM, B.PROD_ID " + //
								") C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_ID = C.PROD_ID)" + //
								"$@ACCESS@)$ " + //
								"UNION ALL " + //
								"SELECT A.PROD_ID, " + //
								"A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " + //
								"$IIF$(C.ADM_QTY IS NULL, 0, C.ADM_QTY) AS TASK_QTY, " + //
								"B.QTY AS ALLOC_QTY FROM $@ACCESS@((" + //
								"$(" + //
								(!fullSpec ? //
										"SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, B.PROD_ID, B.QTY, B.DELIV_QTY " + //
												"FROM $@ACCESS@($IBO A " + //
												"INNER JOIN IBC_DTL B " + //
												"ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
												"$@ACCESS@)$ " + //
												"WHERE B.UNIT_ID = " + ownerId + //
												(iboNums.length() > 0 ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
												" AND B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> 0" : //
										"SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, B.PROD_ID, A.QTY, A.DELIV_QTY " + //
												"FROM (" + //
												"SELECT DISTINCT " + //
												"A.UNIT_ID, " + //
												"A.IBO_NUM, " + //
												"A.IBC_NUM, " + //
												"C.PROD_CLS_ID, " + //
												"C.COLOR_ID, " + //
												"C.EDITION, " + //
												"B.QTY, " + //
												"B.DELIV_QTY " + //
												"FROM $@ACCESS@(($IBO A " + //
												"INNER JOIN IBC_DTL B " + //
												"ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
												"$@ACCESS@)$ " + //
												"INNER JOIN PRODUCT C " + //
												"ON (B.PROD_ID = C.PROD_ID)" + //
												"$@ACCESS@)$ " + //
												"WHERE B.UNIT_ID = " + ownerId + //
												(iboNums.length() > 0 ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
												" AND B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> 0" + //
												") A " + //
												"INNER JOIN PRODUCT B " + //
												"ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
												"A.COLOR_ID = B.COLOR_ID AND " + //
												"A.EDITION = B.EDITION)" + //
												"") + //
								") A " + //
								"LEFT OUTER JOIN IBO_DTL B " + //
								"ON (A.UNIT_ID = B.UNIT_ID " + //
								"AND A.IBO_NUM = B.IBO_NUM " + //
								"AND A.PROD_ID = B.PROD_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN (" + //
								"SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, SUM(B.QTY) AS ADM_QTY " + //
								"FROM IBO A INNER JOIN IBO_DTL B " + //
								"ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " + //
								"WHERE A.UNIT_ID = " + ownerId + //
								" AND A.PROGRESS IN (" + //
								"'" + "CK" + "','" + "DG" + "') " + //
								"AND A.CANCELLED = '" + "F" + "' " + //
								"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID " + //
								") C ON (A.UNIT_ID = C.UNIT_ID " + //
								"AND A.IBC_NUM = C.IBC_NUM AND A.PROD_ID = C.PROD_ID)" + //
								"$@ACCESS@)$" + //
								") A " + //
								"GROUP BY A.PROD_ID" + //
								") A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN PROD_CAT N ON (C.PROD_CAT_ID = N.PROD_CAT_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN WAREH_STK D ON " + //
								"(A.WAREH_ID = D.WAREH_ID AND A.PROD_ID = D.PROD_ID)" + //
								"$@ACCESS@)$ " + //
								((prodFrozenQtyQuery.length() == 0) ? "" : //
										("LEFT OUTER JOIN (" + prodFrozenQtyQuery + ") E " + //
												"ON (A.WAREH_ID = E.WAREH_ID AND A.PROD_ID = E.PROD_ID)"));

				// Only alias C, which is PROD_CLS here, is offered to the extender.
				sql = DocProductClassSQLExtender.extend(
						sysParameterHome.getValue("DOCUMENT_ADMEASURE_PRODUCT_FIELDS"), sql, "C");

				// The caller's criteria and the B.PROD_CODE order go through composeSql, and
				// executeQuery runs what it set up, with no separate prepare call.
				ProvideHelper.composeSql(statement, sql, "", "", "", "B.PROD_CODE", queryParams,
						fields);
				resultSet = statement.executeQuery();

				RecordSetHelper.loadFromResultSet(resultSet, prodOProductSet);
			}

			// The class-level query runs independently of the product one and reuses the same
			// statement and the same fields map.
			if (productClassProductSet != null) {
				fields.clear();
				fields.put("PROD_CLS_ID", "B.PROD_CLS_ID");
				fields.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
				fields.put("PROD_NAME", "B.PROD_NAME");
				fields.put("QTY_DIGIT", "B.QTY_DIGIT");
				fields.put("COLOR_ID", "A.COLOR_ID");
				fields.put("EDITION", "A.EDITION");
				fields.put("SEASON", "B.SEASON");
				fields.put("MKT_GRD", "B.MKT_GRD");
				fields.put("PROD_CAT_ID", "B.PROD_CAT_ID");
				fields.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
				fields.put("EGN_STR", "A.EGN_STR");
				fields.put("SAT_ID", "A.SAT_ID");
				fields.put("SAT_NUM", "C.SAT_NUM");
				fields.put("UNIT_QTY", "A.UNIT_QTY");
				fields.put("STK_ON_HAND", "D.STK_ON_HAND");
				fields.put("QTY_EXPD", "D.QTY_EXPD");
				fields.put("STK_IN_TRAN", "D.STK_IN_TRAN");
				fields.put("QTY_BKD", "D.QTY_BKD");
				fields.put("QTY_CMTD", "D.QTY_CMTD");
				// As for products, QTY_ACBL includes the frozen deduction, so filtering on it
				// matches the listed value.
				fields.put("QTY_ACBL", "D.STK_ON_HAND - D.QTY_CMTD"
						+ ((productClassFrozenQtyQuery.length() == 0) ? ""
								: " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)"));

				// Each undelivered PSC_BXI or IBC_BXI line yields BOX - DELIV_BOX - allocated
				// boxes, summed per class, color, edition and EGN_STR. SAT_ID and UNIT_QTY take
				// the MIN over the group, so groups carrying UNIT_QTY 6 and 12 report 6. FULL_SPEC
				// does not change this query.
				sql = //
						"SELECT " + //
								"B.PROD_CLS_ID, " + //
								"B.PROD_CLS_CODE, " + //
								"B.PROD_NAME, " + //
								"B.QTY_DIGIT, " + //
								"A.COLOR_ID, " + //
								"A.EDITION, " + //
								"B.PROD_CAT_ID, " + //
								"N.PROD_CAT_NAME, " + //
								"B.SEASON, " + //
								"B.MKT_GRD, " + //
								"B.SPEC_GRP_ID, " + //
								"A.EGN_STR, " + //
								"A.SAT_ID, " + //
								"C.SAT_NUM, " + //
								"A.UNIT_QTY, " + //
								"D.STK_ON_HAND, " + //
								"D.QTY_EXPD, " + //
								"D.QTY_IN_TRAN, " + //
								"D.QTY_BKD, " + //
								"D.QTY_CMTD, " + //
								"D.STK_ON_HAND - D.QTY_CMTD" + //
								((productClassFrozenQtyQuery.length() == 0) ? ""
										: " - $IIF$(E.QTY_FRZ IS NULL, 0, E.QTY_FRZ)") + //
								" AS QTY_ACBL, " + //
								"A.TASK_BOX, " + //
								"A.ALLOC_BOX " + //

								"FROM $@ACCESS@(((($" + //
								"(SELECT " + warehId + " AS WAREH_ID, A.PROD_CLS_ID, " + //
								"A.COLOR_ID, A.EDITION, A.EGN_STR, " + //
								"MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, " + //
								"SUM(A.TASK_BOX) AS TASK_BOX, SUM(A.ALLOC_BOX) AS ALLOC_BOX " + //
								"FROM (" + //

								"SELECT " + //
								"A.PROD_CLS_ID, " + //
								"A.COLOR_ID, " + //
								"A.EDITION, " + //
								"A.EGN_STR, " + //
								"A.SAT_ID, " + //
								"A.UNIT_QTY, " + //
								"A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " + //
								"$IIF$(C.ADM_BOX IS NULL, 0, C.ADM_BOX) AS TASK_BOX, " + //
								"B.BOX AS ALLOC_BOX " + //
								"FROM $@ACCESS@((" + //
								"$(" + //
								"SELECT A.PSO_NUM, B.PSC_NUM, C.PROD_CLS_ID, " + //
								"C.COLOR_ID, C.EDITION, C.EGN_STR, " + //
								"C.SAT_ID, C.UNIT_QTY, C.BOX, C.DELIV_BOX " + //
								"FROM $@ACCESS@(($SLO A " + //
								"INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)" + //
								"$@ACCESS@)$ " + //
								"INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)" + //
								"$@ACCESS@)$ " + //
								"WHERE A.UNIT_ID = " + ownerId + //
								(sloNums.length() > 0 ? (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") + //
								" AND C.BOX - $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) <> 0" + //
								") A " + //
								"LEFT OUTER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM AND " + //
								"A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " + //
								"A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN (" + //
								"SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " + //
								"SUM(B.BOX) AS ADM_BOX " + //
								"FROM PSO A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) " + //
								"WHERE A.PROGRESS IN (" + //
								"'" + "EK" + "','" + "RK" + "','" + "CK" + "','"
								+ "DG" + "') " + //
								"AND A.CANCELLED = '" + "F" + "' " + //
								"GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR " + //
								") C ON (A.PSC_NUM = C.PSC_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " + //
								"A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND " + //
								"A.EGN_STR = C.EGN_STR)" + //
								"$@ACCESS@)$ " + //

								"UNION ALL " + //

								"SELECT " + //
								"A.PROD_CLS_ID, " + //
								"A.COLOR_ID, " + //
								"A.EDITION, " + //
								"A.EGN_STR, " + //
								"A.SAT_ID, " + //
								"A.UNIT_QTY, " + //
								"A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " + //
								"$IIF$(C.ADM_BOX IS NULL, 0, C.ADM_BOX) AS TASK_BOX, " + //
								"B.BOX AS ALLOC_BOX " + //
								"FROM $@ACCESS@((" + //
								"$(" + //
								"SELECT A.UNIT_ID, A.IBO_NUM, A.IBC_NUM, " + //
								"B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, " + //
								"B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.BOX, B.DELIV_BOX " + //
								"FROM $@ACCESS@($IBO A INNER JOIN IBC_BXI B " + //
								"ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + //
								"$@ACCESS@)$ " + //
								"WHERE A.UNIT_ID = " + ownerId + //
								(iboNums.length() > 0 ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") + //
								" AND B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) <> 0" + //
								") A " + //
								"LEFT OUTER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND " + //
								"A.IBO_NUM = B.IBO_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND " + //
								"A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND " + //
								"A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " + //
								"LEFT OUTER JOIN (" + //
								"SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, " + //
								"B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS ADM_BOX " + //
								"FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " + //
								"WHERE A.UNIT_ID = " + ownerId + //
								" AND A.PROGRESS IN ('" + "CK" + "','" + "DG" + "') " + //
								"AND A.CANCELLED = '" + "F" + "' " + //
								"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, B.COLOR_ID, " + //
								"B.EDITION, B.EGN_STR " + //
								") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM AND " + //
								"A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " + //
								"A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)$@ACCESS@)$ " + //
								") A " + //
								"GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR" + //
								") A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)" + //
								"$@ACCESS@)$ " + //
								"LEFT OUTER JOIN WAREH_AST D ON (A.WAREH_ID = D.WAREH_ID AND " + //
								"A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID AND " + //
								"A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)" + //
								"$@ACCESS@)$ " + //
								((productClassFrozenQtyQuery.length() == 0) ? "" : //
										("LEFT OUTER JOIN (" + productClassFrozenQtyQuery + ") E " + //
												"ON (A.WAREH_ID = E.WAREH_ID AND A.PROD_CLS_ID = E.PROD_CLS_ID AND " + //
												"A.COLOR_ID = E.COLOR_ID AND A.EDITION = E.EDITION AND " + //
												"A.EGN_STR = E.EGN_STR)"));

				// Only alias B, which is PROD_CLS here, is passed to the extender.
				sql = DocProductClassSQLExtender.extend(
						sysParameterHome.getValue("DOCUMENT_ADMEASURE_PRODUCT_FIELDS"), sql, "B");

				// Rows are ordered by class code, color and edition unless composeSql applies
				// other ordering from the criteria.
				ProvideHelper.composeSql(statement, sql, "", "", "",
						"B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION", queryParams, fields);
				resultSet = statement.executeQuery();

				RecordSetHelper.loadFromResultSet(resultSet, productClassProductSet);
			}

			// The one statement serves both queries and is closed once both loads have finished.
			statement.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			return false;
		}
	}

	/**
	 * Checks whether the delivery warehouses hold enough available stock for the listed jobs.
	 * facilityClass StockForm.BULK compares products from PSO_DTL and IBO_DTL with WAREH_STK. Any
	 * other value compares class, color, edition and EGN_STR boxes from PSO_BXI and IBO_BXI with
	 * WAREH_AST. Only shortage rows are loaded into remainQtyDetail.value, which must already be a
	 * RecordSet.
	 */
	public boolean validateJob(Object[][] mixedOrderList,
							 String facilityClass,
														 VariantHolder<Boolean> canConfirm,
							 VariantHolder<Boolean> canJustConfirm,
														 VariantHolder<Object> remainQtyDetail,
														 VariantHolder<String> errorMsg) {
		try {
		BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
			.getTopic("OWNER_ID");
		// The caller's RecordSet is filled in place, and the holder itself is not replaced.
		RecordSet detailInfo = (RecordSet)remainQtyDetail.value;
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
	  
		/*
		 * Step 1.
		 * Generate SQL for query.
		 */
		String sloNums = "";
		String iboNums = "";
		// Builds the same quoted IN-lists as listJobDetail, doubling quotes and ignoring types
		// other than SLO and IBO.
		for (int i = 0; i < mixedOrderList.length; i++) {
		if (((String)mixedOrderList[i][0]).equals("SLO")) {
			sloNums += ((sloNums.length() > 0) ? ",'" : "'");
			sloNums += String.valueOf((String)mixedOrderList[i][1]).replace("'", "''") + "'";
		} else if (((String)mixedOrderList[i][0]).equals("IBO")) {
			iboNums += ((iboNums.length() > 0) ? ",'" : "'");
			iboNums += String.valueOf((String)mixedOrderList[i][1]).replace("'", "''") + "'";
		}
		}
		if (sloNums.length() > 0) {
		sloNums = '(' + sloNums + ") ";
		}
		if (iboNums.length() > 0) {
		iboNums = '(' + iboNums + ") ";
		}
	  
		String stmtCmd = "";
		// facilityClass must not be null, since equals is called on it.
		if (facilityClass.equals(StockForm.BULK)) {
		// Job quantities of both types are summed per delivery warehouse and product, and rows
		// with no DELIV_WAREH_ID are skipped. Only shortages are kept: available stock is 0
		// without a stock row, else STK_ON_HAND - QTY_CMTD. Example: need 10, on hand 12 and
		// committed 5 give available 7 < 10, so a row with DIFF_QTY -3 is returned. NEG_ATK comes
		// from the WAREH row.
		stmtCmd =
			"SELECT A.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, " +
			"F.UNIT_NAME AS WAREH_NAME, A.PROD_ID, " +
			"D.PROD_CODE, E.PROD_CLS_CODE, " +
			"E.PROD_NAME, E.SPEC_GRP_ID, " +
			"D.COLOR_ID, D.EDITION, " +
			"D.SPEC_ID, A.QTY AS TASK_QTY, " +
			"B.STK_ON_HAND, B.QTY_CMTD, " +
			"(B.STK_ON_HAND - B.QTY_CMTD) AS QTY_ACBL, " +
			"B.STK_ON_HAND - B.QTY_CMTD - A.QTY AS DIFF_QTY, " +
			"C.NEG_ATK " +
			"FROM $@ACCESS@(((((($ " +
			"(SELECT A.WAREH_ID, A.PROD_ID, SUM(A.QTY) AS QTY FROM ( " +
			"SELECT B.DELIV_WAREH_ID AS WAREH_ID, C.PROD_ID, C.QTY " +
			"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
			"INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((sloNums.length() > 0) ? ("A.SLO_NUM IN " + sloNums) : "1 = 2") +
			" AND B.DELIV_WAREH_ID IS NOT NULL " +
			"UNION ALL " +
			"SELECT A.DELIV_WAREH_ID AS WAREH_ID, B.PROD_ID, B.QTY " +
			"FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((iboNums.length() > 0) ? ("A.IBO_NUM IN " + iboNums) : "1 = 2") +
			" AND A.DELIV_WAREH_ID IS NOT NULL " +
			") A " +
			"GROUP BY A.WAREH_ID, A.PROD_ID " +
			") A " +
			"LEFT OUTER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (C.WAREH_ID = G.UNIT_ID AND C.OWNER_ID = G.OWNER_ID)$@ACCESS@)$ " +
			"WHERE $IIF$(B.PROD_ID IS NULL, 0, B.STK_ON_HAND - B.QTY_CMTD) < A.QTY";
		} else {
		// The box rule is the same: SAT_ID is the MAX over the group, and DIFF_BOX is available
		// minus the summed BOX.
		stmtCmd =
			"SELECT A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, " +
			"E.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, " +
			"D.PROD_CLS_CODE, D.PROD_NAME, " +
			"D.SPEC_GRP_ID, A.COLOR_ID, " +
			"A.EDITION, A.EGN_STR, " +
			"A.SAT_ID, A.BOX AS TASK_BOX, " +
			"B.STK_ON_HAND, B.QTY_CMTD, " +
			"(B.STK_ON_HAND - B.QTY_CMTD) AS QTY_ACBL, " +
			"B.STK_ON_HAND - B.QTY_CMTD - A.BOX AS DIFF_BOX, " +
			"C.NEG_ATK " +
			"FROM $@ACCESS@((((($ " +
			"(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, SUM(A.BOX) AS BOX FROM ( " +
			"SELECT B.DELIV_WAREH_ID AS WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.BOX " +
			"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
			"INNER JOIN PSO_BXI C ON (B.PSO_NUM = C.PSO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((sloNums.length() > 0) ? ("A.SLO_NUM IN " + sloNums) : "1 = 2") +
			" AND B.DELIV_WAREH_ID IS NOT NULL " +
			"UNION ALL " +
			"SELECT A.DELIV_WAREH_ID AS WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.BOX " +
			"FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
			"WHERE A.UNIT_ID = " + ownerId + " AND " +
			((iboNums.length() > 0) ? ("A.IBO_NUM IN " + iboNums) : "1 = 2") +
			" AND A.DELIV_WAREH_ID IS NOT NULL " +
			") A " +
			"GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR " +
			") A " +
			"LEFT OUTER JOIN WAREH_AST B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID " +
			"AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
			"LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)$@ACCESS@)$ " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER F ON (C.WAREH_ID = F.UNIT_ID AND C.OWNER_ID = F.OWNER_ID)$@ACCESS@)$ " +
			"WHERE $IIF$(B.PROD_CLS_ID IS NULL, 0, B.STK_ON_HAND - B.QTY_CMTD) < A.BOX";
		}

		/*
		 * Step 2.
		 * Executes the query.
		 */
		stmt.prepare(stmtCmd);
		// Loading and closing happen before the verdict, so the RecordSet holds the shortage rows
		// whatever the outcome.
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailInfo);
		stmt.close();

		/*
		 * Step 3.
		 * Validates the query result.
		 */
		if (detailInfo.recordCount() <= 0) {
		// With no shortage rows, canConfirm is set false and canJustConfirm keeps whatever value
		// the caller gave it.
		canConfirm.value = Boolean.valueOf(false);
			return true;
		}
		// Any shortage sets canConfirm true.
		canConfirm.value = Boolean.valueOf(true);
	  
		canJustConfirm.value = Boolean.valueOf(true);
		int i;
		// canJustConfirm stays true only when BoolStr reads every shortage row's NEG_ATK as true,
		// and the loop stops at the first row that is not.
		for (i = 0; i < detailInfo.recordCount(); i++) {
			if (!BoolStr.getBoolean(detailInfo.getRecord(i).getField("NEG_ATK").getString())) {
			canJustConfirm.value = Boolean.valueOf(false);
			break;
		}
		}
			return true;
		} catch (Exception E) {
			ExceptionFormat.format(E, errorMsg);
			return false;
		}
	}

	/**
	 * Confirms each listed SLO or IBO through its home after a DOCUMENT_ADMEASURE or
	 * PRODUCT_ADMEASURE rights check, and skips rows of other types. Any failure formats the
	 * message into errorMsg, marks the transaction for rollback and returns false, so
	 * confirmations made earlier in the loop share that rollback.
	 */
	public boolean confirmJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
			RemoteException {
		SysUserPaHome authorizer = null;
		boolean isPassGrantedBefore = false;

		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
			.getTopic("OWNER_ID");

			/*
			 * Step 1.
			 * Validates the command execution pass privilege.
			 */
			authorizer = WaiterFactory.getWaiter(SysUserPaHome.
					class);
			// Either right is enough. Both checks write to errorMsg, so the exception carries
			// whatever errorMsg holds after the second check.
			if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg) &&
					!authorizer.validate(null, "PRODUCT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception(errorMsg.value);
		}

		/*
		 * Step 2.
		 * Declare some useful variables and open a NamedStatement.
		 */
		NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// Both homes are fetched once, before the loop, and shared by all rows.
			SalesOrderHome slo = WaiterFactory.getWaiter(SalesOrderHome.class);
			InternalOrderHome ibo = WaiterFactory.getWaiter(InternalOrderHome.class);

			// The passkey state is saved before granting, so the finally block only revokes a
			// passkey this call added, and a caller that already held one keeps it.
			isPassGrantedBefore = authorizer.hasPasskey();
			authorizer.grantPasskey();

			/*
		 * Step 3.
		 * Confirms the orders.
		 */
		String number;
			String type;
			Object[] orderInfo;
		for (int i = 0; i < mixedOrderList.length; i++) {
		type = (String)mixedOrderList[i][0];
		number = (String)mixedOrderList[i][1];
		// The key handed to confirm is {owner unit, order number}.
		orderInfo = new Object[] {ownerId, number};
		if (type.equals("SLO")) {
			// Counts the job's PSO_DTL lines through its PSO, with the unit and number bound as
			// named parameters rather than embedded.
			nstmt.prepare("SELECT COUNT(*) AS CNT " +
						"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
						"INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
			nstmt.setBigDecimal("UNIT_ID", ownerId);
			nstmt.setString("SLO_NUM", number);
			ResultSet rs = nstmt.executeQuery();
			int cnt = 0;
			if (rs.next()) {
			cnt = rs.getInt("CNT");
			}
			rs.close();
			// An order with no lines is skipped silently when several orders are listed. With a
			// single order it raises MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED naming that number.
			if (cnt == 0) {
				if (mixedOrderList.length > 1) {
				continue;
			}
			throw new Exception(MessageFormat.format(
					messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
				new Object[] {number}));
			}
			// The home's own error text is rethrown, so errorMsg ends with the confirm failure
			// rather than a generic message.
			if (!slo.confirm(orderInfo, null, errorMsg)) {
			throw new Exception(errorMsg.value);
			}
		} else if (type.equals("IBO")) {
			// IBO lines are counted directly from IBO_DTL by unit and number.
			nstmt.prepare(
				"SELECT COUNT(*) AS CNT " +
				"FROM IBO_DTL " +
				"WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			nstmt.setBigDecimal("UNIT_ID", ownerId);
			nstmt.setString("IBO_NUM", number);
			ResultSet rs = nstmt.executeQuery();
			int cnt = 0;
			if (rs.next()) {
			cnt = rs.getInt("CNT");
			}
			rs.close();
			if (cnt == 0) {
			if (mixedOrderList.length > 1) {
				continue;
			}
			throw new Exception(MessageFormat.format(
					messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
				new Object[] {number}));
			}
			if (!ibo.confirm(orderInfo, null, errorMsg)) {
			throw new Exception(errorMsg.value);
			}
		}
		}
		nstmt.close();
		return true;
		} catch (Exception E) {
		ExceptionFormat.format(E, errorMsg);
		// setRollback marks the whole transaction, including orders confirmed earlier in the loop.
		TxUnit.setRollback();
			return false;
		} finally {
			// Runs on both paths and revokes only when no passkey was held on entry.
			if (!isPassGrantedBefore) {
				authorizer.revokePasskey();
			}
		}
	}

	/**
	 * Reverts each listed SLO or IBO through the home's redo, under the same rights check, passkey
	 * handling and rollback as confirmJob. Unlike confirmJob, it does not check whether the order
	 * has lines.
	 */
	public boolean redoJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
			RemoteException {
		SysUserPaHome authorizer = null;
		boolean isPassGrantedBefore = false;

		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			/*
			 * Step 1.
			 * Validates the command execution pass privilege.
			 */
			authorizer = WaiterFactory.getWaiter(SysUserPaHome.
					class);
			// Either right is enough, and the thrown message is what errorMsg holds after the
			// second check.
			if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg) &&
					!authorizer.validate(null, "PRODUCT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception(errorMsg.value);
		}

		/*
		 * Step 2.
		 * Declare some useful variables and open a NamedStatement.
		 */
		NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
		SalesOrderHome slo = WaiterFactory.getWaiter(SalesOrderHome.class);
		InternalOrderHome ibo = WaiterFactory.getWaiter(InternalOrderHome.class);

			isPassGrantedBefore = authorizer.hasPasskey();
			authorizer.grantPasskey();

		/*
		 * Step 3.
		 * Redoes the orders.
		 */
		String number;
		String type;
			Object[] orderInfo;
		for (int i = 0; i < mixedOrderList.length; i++) {
		type = (String)mixedOrderList[i][0];
		number = (String)mixedOrderList[i][1];
		// The key is {owner unit, order number}, as in confirmJob.
		orderInfo = new Object[] {ownerId, number};
		if (type.equals("SLO")) {
			// The first failing order stops the loop, and its message is rethrown.
			if (!slo.redo(orderInfo, null, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
		} else if (type.equals("IBO")) {
			if (!ibo.redo(orderInfo, null, errorMsg)) {
			throw new Exception(errorMsg.value);
			}
		}
		}
		nstmt.close();
		return true;
	} catch (Exception E) {
		ExceptionFormat.format(E, errorMsg);
		// The rollback mark covers redo calls already made for earlier orders in the list.
		TxUnit.setRollback();
		return false;
		} finally {
			if (!isPassGrantedBefore) {
				authorizer.revokePasskey();
			}
		}
	}

	/**
	 * Checks each listed SLO or IBO through its home, confirming it first when its progress is
	 * still PG. Empty orders are handled as in confirmJob: they are skipped when several orders
	 * are listed and are an error when only one is.
	 */
	public boolean checkJob(Object[][] mixedOrderList, VariantHolder<String> errorMsg) throws
			RemoteException {
		SysUserPaHome authorizer = null;
		boolean isPassGrantedBefore = false;
    
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			/*
			 * Step 1.
			 * Validates the command execution pass privilege.
			 */
			authorizer = WaiterFactory.getWaiter(SysUserPaHome.
					class);
			if (!authorizer.validate(null, "DOCUMENT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg) &&
					!authorizer.validate(null, "PRODUCT_ADMEASURE",
															 Global.UNKNOWN_ID, errorMsg)) {
		throw new Exception(errorMsg.value);
		}
	  
			/*
			 * Step 2.
			 * Declare some useful variables and open a NamedStatement.
			 */
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// The passkey is granted only after the rights check, and revoked in finally only if
			// it was absent on entry.
			isPassGrantedBefore = authorizer.hasPasskey();
			authorizer.grantPasskey();

			/*
			 * Step 3.
			 * Checks the orders.
			 */
			String number;
			String type;
			Object[] orderInfo;
		ResultSet rs;
		int cnt;
		for (int i = 0; i < mixedOrderList.length; i++) {
				type = (String) mixedOrderList[i][0];
				number = (String) mixedOrderList[i][1];
				orderInfo = new Object[] {ownerId, number};
				if (type.equals("SLO")) {
			// The line count joins SLO, PSO and PSO_DTL, so a non-zero count also shows that the
			// SLO's PSO exists for the progress query below.
			nstmt.prepare(
				"SELECT COUNT(*) AS CNT " +
							"FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
							"INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
			nstmt.setBigDecimal("UNIT_ID", ownerId);
					nstmt.setString("SLO_NUM", number);
					rs = nstmt.executeQuery();
					cnt = 0;
					if (rs.next()) {
						cnt = rs.getInt("CNT");
					}
					rs.close();
			nstmt.close();
			// The message is the same as in confirmJob, and it applies only when this is the sole
			// order listed.
			if (cnt == 0) {
				if (mixedOrderList.length > 1) {
				continue;
			}
						throw new Exception(MessageFormat.format(
								messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
								new Object[] {number}));
			}
			// The home is fetched per SLO row inside the loop.
			SalesOrderHome slo = WaiterFactory.getWaiter(SalesOrderHome.class);

			// 进度为 PG 的订单先确认，再审核
			nstmt.prepare(
				"SELECT B.PROGRESS " +
				"FROM SLO A " +
				"INNER JOIN PSO B ON(A.PSO_NUM = B.PSO_NUM) " +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
			nstmt.setBigDecimal("UNIT_ID", ownerId);
			nstmt.setString("SLO_NUM", number);
			rs = nstmt.executeQuery();
			// The progress row exists here because the count above found lines through this SLO's
			// PSO.
			rs.next();
			if (rs.getString("PROGRESS").equals("PG")) {
			if (!slo.confirm(orderInfo, null, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			}
			rs.close();
			// Every non-empty SLO reaches check, whether or not it was confirmed just before.
			if (!slo.check(orderInfo, null, errorMsg)) {
			throw new Exception(errorMsg.value);
			}
		} else if (type.equals("IBO")) {
					nstmt.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
					nstmt.setBigDecimal("UNIT_ID", ownerId);
					nstmt.setString("IBO_NUM", number);
					rs = nstmt.executeQuery();
					cnt = 0;
					if (rs.next()) {
						cnt = rs.getInt("CNT");
					}
					rs.close();
					nstmt.close();
					if (cnt == 0) {
						if (mixedOrderList.length > 1) {
							continue;
						}
						throw new Exception(MessageFormat.format(
								messageBundle.getString("MSG_EMPTY_JOB_CAN_NOT_BE_SUBMITTED"),
								new Object[] {number}));
					}
			// The IBO's progress is read from IBO itself, by unit and number.
			InternalOrderHome ibo = WaiterFactory.getWaiter(InternalOrderHome.class);
			nstmt.prepare("SELECT PROGRESS FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			nstmt.setBigDecimal("UNIT_ID", ownerId);
			nstmt.setString("IBO_NUM", number);
			rs = nstmt.executeQuery();
			rs.next();
			if (rs.getString("PROGRESS").equals("PG")) {
			if (!ibo.confirm(orderInfo, null, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			}
			rs.close();
			// As with SLO, check follows the optional confirm step.
			if (!ibo.check(orderInfo, null, errorMsg)) {
			throw new Exception(errorMsg.value);
			}
		}
		}
		return true;
	} catch (Exception E) {
		ExceptionFormat.format(E, errorMsg);
		// Any failure marks the transaction for rollback, covering confirms and checks already
		// made for earlier orders.
		TxUnit.setRollback();
		return false;
		} finally {
			if (!isPassGrantedBefore) {
				authorizer.revokePasskey();
			}
		}
	}

	/**
	 * Creates one new SLO or IBO job order per source document and returns their keys. docs rows
	 * are {"SLC" or "IBC", document number, remarks}. params is a HashMap whose WAREH_ID becomes
	 * the delivery warehouse and the scope of the rights check. orderKeys.value must already hold
	 * at least docs.length rows of two or more slots, and row i receives {"SLO" or "IBO", new
	 * number}. Rows of other kinds leave their slot untouched.
	 */
	public boolean startJob(Object[][] docs, Object params,
			VariantHolder<Object[][]> orderKeys,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		SysUserPaHome sysUserPaHome = null;
		boolean hasPasskey = false;
		try {
			HashMap paramMap = (HashMap) params;
			// WAREH_ID may be null: it is passed to validate and written to DELIV_WAREH_ID as it
			// is.
			BigDecimal deliverWarehourseId = (BigDecimal) paramMap
					.get("WAREH_ID");

			// startJob-beginning
			// Validate the user's rights
			// 验证用户权限
			sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Unlike confirmJob, the rights check is scoped to the delivery warehouse instead of
			// Global.UNKNOWN_ID.
			if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
					deliverWarehourseId, exceptionMessage)
					&& !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
							deliverWarehourseId, exceptionMessage)) {
				throw new Exception(exceptionMessage.value);
			}

			// Set variables
			// 设置变量
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The passkey is saved and granted once for the whole loop and revoked in finally only
			// if it was not held before.
			hasPasskey = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// Iterate document keys
			// 遍历所有单据密钥
			for (int i = 0; i < docs.length; i++) {
				String docKind = (String) docs[i][0];
				String docId = (String) docs[i][1];
				String docRemarks = (String) docs[i][2];
				// The owner unit is read per document. It keys the SLC or IBC lookup and is the
				// unit under which the new order is added.
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");

				// Order to be generated (sales order or internal order)
				// 将要生成的订单(销售订单或内部订单)
				VariantHolder keys = new VariantHolder();
				VariantHolder fields = new VariantHolder();
				VariantHolder delta = new VariantHolder();
				// Three empty RecordSets are handed to getStructure for the header, line and box
				// formats. Only the header gets a row, so the new order starts with no lines.
				delta.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet() };
				RecordSet orderSet = ((RecordSet[]) delta.value)[0];
				RecordSet itemSet = ((RecordSet[]) delta.value)[1];
				RecordSet extSet = ((RecordSet[]) delta.value)[2];
				// case SLC
				// 当基础单据为SLC时
				if (docKind.equals("SLC")) {
					// Get the sales order home
					// 获取销售订单
					SalesOrderHome solHome = WaiterFactory
							.getWaiter(SalesOrderHome.class); 

					// Get a blank record
					// 获取空记录
					if (!solHome.getStructure(delta, exceptionMessage)) { 
						throw new Exception(exceptionMessage.value);
					}

					// Get field sources
					// 获取字段源值
					ns
							.prepare("SELECT A.PSC_NUM, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.BXI_ENABLED, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.REMARKS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
					// The SLC's PSC supplies the receiving warehouse, the BXI flag, the delivery
					// and receiver fields and the fallback remarks.
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("SLC_NUM", docId);
					ResultSet rs = ns.executeQuery();
					rs.next();
					BigDecimal receiveWarehouseId = rs
							.getBigDecimal("RCV_WAREH_ID");
					String pscNumber = rs.getString("PSC_NUM");
					String btrEnabled = rs.getString("BXI_ENABLED");
					String deliveryMethod = rs.getString("DELIV_MTHD");
					String deliveryProvinceState = rs.getString("DELIV_PSTD");
					String deliveryPostalZone = rs.getString("DELIV_PVN");
					String deliveryCity = rs.getString("DELIV_CTY");
					String deliveryDistrict = rs.getString("DELIV_DIST");
					String deliveryAddress = rs.getString("DELIV_ADDR");
					String receiverName = rs.getString("RCVR_NAME");
					String receiverTelNumber = rs.getString("RCVR_TEL_NUM");
					String psoRemarks = rs.getString("REMARKS");
					// Remarks passed with the document win, and null or empty ones fall back to
					// the PSC's REMARKS.
					if (docRemarks == null || docRemarks.length() == 0) {
						docRemarks = psoRemarks;
					}
					rs.close();

					// Set field values
					// 配置字段
					Record rec = orderSet.append();
					// The new order is linked to the SLC's PSC through PSC_NUM.
					rec.getField("PSC_NUM").setString(pscNumber); // ID
					rec.getField("DELIV_WAREH_ID").setNumber(deliverWarehourseId);
					rec.getField("RCV_WAREH_ID").setNumber(receiveWarehouseId);
					// PSO_KIND 'T' is the kind the listing queries sum as allocated (ADM_QTY or
					// ADM_BOX), while 'P' is summed as planned.
					rec.getField("PSO_KIND").setString("T");
					rec.getField("BXI_ENABLED").setString(btrEnabled);
					rec.getField("DELIV_MTHD").setString(deliveryMethod);
					rec.getField("DELIV_PSTD").setString(
							deliveryProvinceState);
					rec.getField("DELIV_PVN").setString(deliveryPostalZone);
					rec.getField("DELIV_CTY").setString(deliveryCity);
					rec.getField("DELIV_DIST").setString(deliveryDistrict);
					rec.getField("DELIV_ADDR").setString(deliveryAddress);
					rec.getField("RCVR_NAME").setString(receiverName);
					rec.getField("RCVR_TEL_NUM").setString(receiverTelNumber);
					rec.getField("REMARKS").setString(docRemarks);
					// post commits the edited values into orderSet before it is turned into a
					// delta.
					rec.post();

					// Add order
					// 添加订单
					DeltaRecordSet[] args = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };
					// All three deltas are passed together, two of them empty, because add takes
					// header, lines and boxes at once.
					RecordSetHelper.saveToDeltaRecordSet(orderSet, args[0]);
					RecordSetHelper.saveToDeltaRecordSet(itemSet, args[1]);
					RecordSetHelper.saveToDeltaRecordSet(extSet, args[2]);
					// keys and fields are fresh holders for each document. The new number is read
					// from slot 1 of the array add leaves in fields.
					if (!solHome.add(null, args, fields, keys, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					} else {
						orderKeys.value[i][0] = "SLO";
						// Row i of orderKeys lines up with row i of docs, which is what
						// flushJobDetail and flushJobBox read back as cuDim[0] and rids[0].
						orderKeys.value[i][1] = (String) ((Object[]) fields.value)[1];
					}
				} else if (docKind.equals("IBC")) { // case IBC
													// 当基础单据为IBC时(内部订单)
					// Get the internal order home
					// 获取内部订单
					InternalOrderHome iolHome = WaiterFactory 
							.getWaiter(InternalOrderHome.class); 
					// Get a blank record
					// 获取空记录
					if (!iolHome.getStructure(delta, exceptionMessage)) { 
						throw new Exception(exceptionMessage.value);
					}

					// Get field sources
					// 获取字段源
					ns
							.prepare("SELECT RCV_WAREH_ID, BXI_ENABLED, DELIV_MTHD, DELIV_PSTD, DELIV_PVN, DELIV_CTY, DELIV_DIST, DELIV_ADDR, RCVR_NAME, RCVR_TEL_NUM, REMARKS FROM IBC WHERE UNIT_ID = :UNIT_ID AND IBC_NUM = :IBC_NUM");
					ns.setBigDecimal("UNIT_ID", unitId);
					ns.setString("IBC_NUM", docId);
					// The IBC is read directly by unit and number, and there is no PSC step on
					// this side.
					ResultSet rs = ns.executeQuery();
					rs.next();
					BigDecimal receiveWarehouseId = rs
							.getBigDecimal("RCV_WAREH_ID");
					String btrEnabled = rs.getString("BXI_ENABLED");
					String deliveryMethod = rs.getString("DELIV_MTHD");
					String deliveryProvinceState = rs.getString("DELIV_PSTD");
					String deliveryPostalZone = rs.getString("DELIV_PVN");
					String deliveryCity = rs.getString("DELIV_CTY");
					String deliveryDistrict = rs.getString("DELIV_DIST");
					String deliveryAddress = rs.getString("DELIV_ADDR");
					String receiverName = rs.getString("RCVR_NAME");
					String receiverTelNumber = rs.getString("RCVR_TEL_NUM");
					String ioiRemarks = rs.getString("REMARKS");
					if (docRemarks == null || docRemarks.length() == 0) {
						docRemarks = ioiRemarks;
					}
					rs.close();

					// Raise an exception when receive warehouse is unknown
					// 抛出异常，当收货仓库为未知
					if (receiveWarehouseId == null) {
						// An IBC without RCV_WAREH_ID cannot become an IBO here. The message names
						// the IBC number, and the whole call fails and rolls back.
						throw new Exception(MessageFormat.format(messageBundle
								.getString("MSG_IBC_CAN_NOT_BE_ADMEASURED_WHEN_RCV_WAREH_UNKNOWN"),
								docId));
					}

					// Set field values
					// 配置字段值
					Record rec = orderSet.append();
					rec.getField("IBC_NUM").setString(docId);
					rec.getField("DELIV_WAREH_ID").setNumber(deliverWarehourseId);
					rec.getField("RCV_WAREH_ID").setNumber(receiveWarehouseId);
					// IBO_KIND 'T' marks the new IBO as allocated in the IBO listing sums, as
					// PSO_KIND does for SLO.
					rec.getField("IBO_KIND").setString("T");
					rec.getField("BXI_ENABLED").setString(btrEnabled);
					rec.getField("DELIV_MTHD").setString(deliveryMethod);
					rec.getField("DELIV_PSTD").setString(
							deliveryProvinceState);
					rec.getField("DELIV_PVN").setString(deliveryPostalZone);
					rec.getField("DELIV_CTY").setString(deliveryCity);
					rec.getField("DELIV_DIST").setString(deliveryDistrict);
					rec.getField("DELIV_ADDR").setString(deliveryAddress);
					rec.getField("RCVR_NAME").setString(receiverName);
					rec.getField("RCVR_TEL_NUM").setString(receiverTelNumber);
					rec.getField("REMARKS").setString(docRemarks);
					rec.post();

					// Add order
					// 添加订单
					DeltaRecordSet[] args = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(orderSet, args[0]);
					RecordSetHelper.saveToDeltaRecordSet(itemSet, args[1]);
					RecordSetHelper.saveToDeltaRecordSet(extSet, args[2]);
					if (!iolHome.add(null, args, fields, keys, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					} else {
						orderKeys.value[i][0] = "IBO";
						// The new IBO number is taken from slot 1 of the fields array, as for SLO.
						orderKeys.value[i][1] = (String) ((Object[]) fields.value)[1];
					}
				}
			}
			// startJob-end

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			// A failure on any document rolls back the orders created for earlier documents in the
			// same call.
			TxUnit.setRollback();
			return false;
		} finally {
			// Revokes only a passkey this call granted.
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	/**
	 * Removes each listed SLO or IBO job order by {owner unit, number}, after the same rights
	 * check and passkey handling, and ignores rows of other types. Any failure rolls the whole
	 * transaction back and returns false.
	 */
	public boolean stopJob(Object[][] orderKeys,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		SysUserPaHome sysUserPaHome = null;
		boolean hasPasskey = false;
		try {
			// stopJob-beginning
			// Validate the user's rights
			// 验证用户权限
			sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Either right is enough. The scope is Global.UNKNOWN_ID, as in confirmJob.
			if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
					Global.UNKNOWN_ID, exceptionMessage)
					&& !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
							Global.UNKNOWN_ID, exceptionMessage)) {
				throw new Exception(exceptionMessage.value);
			}

			// Set variables
			// 设置变量
			hasPasskey = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// Iterate the order keys
			// 迭代订单密钥
			for (int i = 0; i < orderKeys.length; i++) {
				String orderKind = (String) orderKeys[i][0];
				String orderId = (String) orderKeys[i][1];
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");
				// The key is built before the type test, so rows of other types simply build a key
				// that is not used.
				Object[] key = new Object[] { unitId, orderId };

				// Homes are fetched per row, and the first failing remove stops the loop.
				if (orderKind.equals("SLO")) {
					SalesOrderHome solHome = WaiterFactory
							.getWaiter(SalesOrderHome.class);
					if (!solHome.remove(key, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				} else if (orderKind.equals("IBO")) {
					InternalOrderHome iolHome = WaiterFactory
							.getWaiter(InternalOrderHome.class);
					if (!iolHome.remove(key, exceptionMessage)) {
						throw new Exception(exceptionMessage.value);
					}
				}
			}
			// stopJob-end

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			// The rollback mark also undoes orders already removed earlier in the loop.
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPaHome.revokePasskey();
			}
		}
	}

	/**
	 * Handles the listed SLOs whose PSC has MFZ_ENABLED 'T', PS_MFZ_SITE 'AD' and different vendee
	 * and vender fiscal units. For each vendee it checks the current-account balance against the
	 * summed TTL_VAL of its orders. result is not written. A failing balance ends in false, with
	 * MSG_SALES_ORDER_EXCEEDS_LIMIT listing that vendee's SLO numbers.
	 */
	public boolean validateCa(Object[][] orderKeys, VariantHolder<Object> result,
			VariantHolder<String> exceptionMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Named parameters for the SLO numbers in the IN list
			String keys = "";
			// Placeholders are named by the row index, not by a running SLO count, so rows [IBO,
			// SLO, SLO] give (:SLO_NUM_1,:SLO_NUM_2). bindSloNumbers must use the same indices.
			for (int i = 0; i < orderKeys.length; i++) {
				if(((String)orderKeys[i][0]).equals("SLO")) {
					keys = keys + (keys.length() > 0 ? "," : "")
							+ ":SLO_NUM_" + i;
				}
			}
			if (keys.length() > 0) {
				keys = "(" + keys + ") ";
			}

			String dump = "";
			RecordSet caPsoSet = new RecordSet();
			RecordSet caDemanderSet = new RecordSet();
			// PS_CA_TYPE selects which of the vendee's current accounts getByUnit returns.
			String caType = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PS_CA_TYPE");
			CurrentAccountHome caHome = WaiterFactory.getWaiter(CurrentAccountHome.class);
			VariantHolder vrFields = new VariantHolder();
			// The booker home binds, checks and unbinds documents against one account at a time in
			// the loop below.
			CurrentAccountBookerHome caBookerHome = WaiterFactory
					.getWaiter(CurrentAccountBookerHome.class);

			// SLOs between different fiscal units
			ns.prepare(
					"SELECT B.VENDEE_ID, B.VDE_FSCL_UNIT_ID, B.VDR_FSCL_UNIT_ID, " +
					"B.MFZ_ENABLED, B.PS_MFZ_SITE, " +
					"B.UNIT_ID, B.SLC_NUM, A.SLO_NUM " +
					"FROM $@ACCESS@($SLO A INNER JOIN (" +
					"SELECT X.*, Z.UNIT_ID, Z.SLC_NUM, " +
					"Y.VENDEE_ID, Y.VDE_FSCL_UNIT_ID, Y.VENDER_ID, Y.VDR_FSCL_UNIT_ID, " +
					"Y.MFZ_ENABLED, Y.PS_MFZ_SITE " +
					"FROM (" +
					"(PSO X INNER JOIN PSC Y ON (X.PSC_NUM = Y.PSC_NUM)) " +
					"INNER JOIN SLC Z ON (Y.PSC_NUM = Z.PSC_NUM)" +
					")) B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " +
					"WHERE A.UNIT_ID = :UNIT_ID AND " +
					"B.MFZ_ENABLED = :MFZ_ENABLED AND B.PS_MFZ_SITE = :PS_MFZ_SITE AND " +
					"($IIF$(B.VDE_FSCL_UNIT_ID IS NULL, -1, B.VDE_FSCL_UNIT_ID) <> $IIF$(B.VDR_FSCL_UNIT_ID IS NULL, -1, B.VDR_FSCL_UNIT_ID)) AND " +
					(keys.length() > 0 ? "A.SLO_NUM IN " + keys : "1 = 2") +
					"ORDER BY A.SLO_NUM, B.VENDEE_ID " +
					""
					);
			// Both queries share this filter. Fiscal units are compared with null read as -1, so
			// null on one side and a value on the other counts as different.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("MFZ_ENABLED", "T");
			ns.setString("PS_MFZ_SITE", "AD");
			// The SLO numbers must be bound after each prepare, because the second query is
			// prepared afresh.
			bindSloNumbers(ns, orderKeys);
			ResultSet rs = ns.executeQuery();
			// caPsoSet keeps one row per SLO and vendee together with its SLC key, and is used to
			// bind, report and unbind documents.
			RecordSetHelper.loadFromResultSet(rs, caPsoSet);
			// Total value per vendee
			ns.prepare(
					"SELECT B.VENDEE_ID, SUM(B.TTL_VAL) AS TTL_VAL " +
					"FROM $@ACCESS@($SLO A INNER JOIN (" +
					"SELECT X.*, Z.UNIT_ID, Z.SLC_NUM, " +
					"Y.VENDEE_ID, Y.VDE_FSCL_UNIT_ID, Y.VDR_FSCL_UNIT_ID, Y.VENDER_ID, " +
					"Y.MFZ_ENABLED, Y.PS_MFZ_SITE " +
					"FROM (" +
					"(PSO X INNER JOIN PSC Y ON (X.PSC_NUM = Y.PSC_NUM)) " +
					"INNER JOIN SLC Z ON (Y.PSC_NUM = Z.PSC_NUM)" +
					")) B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ " +
					"WHERE A.UNIT_ID = :UNIT_ID AND " +
					"B.MFZ_ENABLED = :MFZ_ENABLED AND B.PS_MFZ_SITE = :PS_MFZ_SITE AND " +
					"($IIF$(B.VDE_FSCL_UNIT_ID IS NULL, -1, B.VDE_FSCL_UNIT_ID) <> $IIF$(B.VDR_FSCL_UNIT_ID IS NULL, -1, B.VDR_FSCL_UNIT_ID)) AND " +
					(keys.length() > 0 ? "A.SLO_NUM IN " + keys : "1 = 2") +
					"GROUP BY B.VENDEE_ID " +
					"ORDER BY B.VENDEE_ID " +
					""
					);
			// The second query groups the same rows per vendee, so each caDemanderSet row carries
			// that vendee's summed TTL_VAL.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("MFZ_ENABLED", "T");
			ns.setString("PS_MFZ_SITE", "AD");
			bindSloNumbers(ns, orderKeys);
			rs = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, caDemanderSet);

			// For Each Vendee
			for (int i = 0; i < caDemanderSet.recordCount(); i++) {
				// Vendees are handled one at a time, and the first one over its limit ends the
				// whole call.
				Record rec = caDemanderSet.getRecord(i);
				// Each vendee gets a fresh RecordSet for its account, so no result from the
				// previous vendee can leak in.
				vrFields.value = new RecordSet();
				// Get Current Account
				if (!caHome.getByUnit(unitId, rec.getField("VENDEE_ID").getNumber(), caType, vrFields, exceptionMessage)) {
					throw new Exception(exceptionMessage.value);
				}
				// The first row's CA_ID is used, so getByUnit must return at least one account
				// row.
				BigDecimal caId = ((RecordSet)vrFields.value).getRecord(0).getField("CA_ID").getNumber();
				// Bind Order
				for (int j = 0; j < caPsoSet.recordCount(); j++) {
					// Every SLC behind this vendee's SLOs is bound to the account before the
					// check, so checkBalance sees those documents. An SLC reached from two SLOs is
					// bound once per row.
					if (caPsoSet.getRecord(j).getField("VENDEE_ID").getNumber().
							compareTo(rec.getField("VENDEE_ID").getNumber()) == 0) {
						caBookerHome.bindDoc(unitId, caId, "SLC", caPsoSet.getRecord(j).getField("UNIT_ID").getNumber(), caPsoSet.getRecord(j).getField("SLC_NUM").getString());
					}
				}
				try {
					// Check Balance
					if (!caBookerHome.checkBalance(unitId, caId, "BL", rec.getField("TTL_VAL").getNumber(), BigDecimal.ZERO, true, exceptionMessage)) {
						// checkBalance is asked about type BL for the vendee's total, with zero as
						// the second amount. On failure, the vendee's SLO numbers are joined with
						// ';', for example S1;S2, and formatted into the message.
						String overPsoDump = "";
						for (int j = 0; j < caPsoSet.recordCount(); j++) {
							if (caPsoSet.getRecord(j).getField("VENDEE_ID").getNumber().
									compareTo(rec.getField("VENDEE_ID").getNumber()) == 0) {
								if (overPsoDump.length() > 0) {
									overPsoDump += ';';
									overPsoDump += caPsoSet.getRecord(j).getField("SLO_NUM").getString();
								} else {
									overPsoDump += caPsoSet.getRecord(j).getField("SLO_NUM").getString();
								}
							}
						}
						// The formatted message is also stored in exceptionMessage before the
						// throw, and the catch then formats the exception into the same holder.
						exceptionMessage.value = MessageFormat.format(
								messageBundle.getString("MSG_SALES_ORDER_EXCEEDS_LIMIT"), overPsoDump);
						throw new Exception(exceptionMessage.value);
					}
				} finally {
					// Unbind Order
					for (int j = 0; j < caPsoSet.recordCount(); j++) {
						// The finally block unbinds the same documents whether the check passed or
						// threw, so no binding outlives this vendee's turn.
						if (caPsoSet.getRecord(j).getField("VENDEE_ID")
								.getNumber().compareTo(
										rec.getField("VENDEE_ID")
												.getNumber()) == 0) {
							caBookerHome.unbindDoc(unitId, caId, "SLC",
									caPsoSet.getRecord(j).getField(
											"UNIT_ID").getNumber(),
									caPsoSet.getRecord(j).getField(
											"SLC_NUM").getString());
						}
					}
				}
			}

			return true;
		} catch (Exception ex) {
			// Format exception message
			// 异常消息格式化
			ExceptionFormat.format(ex, exceptionMessage);
			return false;
		}
	}

	/**
	 * Binds each SLO row's number to SLO_NUM_<row index>, matching the placeholders built in
	 * validateCa. It has to run after every prepare of those queries.
	 */
	private static void bindSloNumbers(NamedStatement ns, Object[][] orderKeys)
			throws Exception {
		for (int i = 0; i < orderKeys.length; i++) {
			if (((String) orderKeys[i][0]).equals("SLO")) {
				ns.setString("SLO_NUM_" + i,
						String.valueOf((String) orderKeys[i][1]));
			}
		}
	}

	/**
	 * Builds the frozen-stock subqueries from a rule string such as
	 * SLC@IS_SPOT:T=1;SLC@IS_SPOT:F=2 and returns {product query, box query}, both empty when no
	 * rule applies. docNums holds the SLO and IBO IN-lists, either of which may be empty. Each
	 * rule is KEY=priority, where KEY is DOCTYPE@COL:VAL|COL:VAL. A missing or non-numeric
	 * priority counts as Integer.MAX_VALUE.
	 */
	private String[] buildFrozenQtyQueries(NamedStatement ns,
		String propKeyRules, BigDecimal unitId, String[] docNums)
		throws Exception {
		String wspg = "";
		String asspg = "";
		String[] rules = propKeyRules.split(";");
		
		// A key that appears twice keeps its last priority.
		HashMap<String,Integer> propKeys = new HashMap<String,Integer>();
		for (String rule : rules) {
			String[] rule_segs = rule.split("=");
			String propKey = rule_segs[0];
			int priority = Integer.MAX_VALUE;
			// Only the text after the first '=' is parsed. A parse failure keeps MAX_VALUE instead
			// of aborting.
			if (rule_segs.length >= 2) {
				try {
					priority = Integer.parseInt(rule_segs[1]);
				} catch (NumberFormatException e) {
				}
			}
			propKeys.put(propKey, priority);
		}
		
		String slcNums = docNums[0];
		String iboNums = docNums[1];
		int propKeyPriority = Integer.MIN_VALUE;
		RecordSet rs = new RecordSet();
		
		// Pass 0 reads the IS_SPOT keys of the IBCs behind the IBO list, and pass 1 reads those of
		// the PSCs behind the SLO list. Each distinct key has the form IBC@IS_SPOT:<value> or
		// SLC@IS_SPOT:<value>.
		for (int loop = 0; loop < 2; ++loop) {
			if (loop == 0 && iboNums.length() > 0) {
				ns.prepare("SELECT DISTINCT ('IBC@IS_SPOT:' $+$ B.IS_SPOT"
					+ ") AS PROP_KEY FROM IBO"
					+ " A INNER JOIN IBC"
					+ " B ON (A.UNIT_ID = B.UNIT_ID"
					+ " AND A.IBC_NUM = B.IBC_NUM"
					+ ") WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.IBO_NUM IN " + iboNums);
				ns.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			} else if (loop == 1 && slcNums.length() > 0) {
				ns.prepare("SELECT DISTINCT ('SLC@IS_SPOT:' $+$ C.IS_SPOT"
					+ ") AS PROP_KEY FROM (SLO"
					+ " A INNER JOIN PSO"
					+ " B ON (A.PSO_NUM = B."
					+ "PSO_NUM)) INNER JOIN PSC"
					+ " C ON (B.PSC_NUM = C."
					+ "PSC_NUM) WHERE A.UNIT_ID = :"
					+ "UNIT_ID AND A.SLO_NUM IN "
					+ slcNums);
				ns.setBigDecimal("UNIT_ID", unitId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			} else {
				// Clearing keeps rows from the earlier pass from being counted again when this
				// pass has no documents of its own.
				rs.clear();
			}
			// Get the max value of propKey
			for (int row = 0; row < rs.recordCount(); ++row) {
				// Keys that no rule names count as MAX_VALUE, so a single unlisted key lifts the
				// threshold to the top.
				Integer i = propKeys.get(rs.getRecord(row).getField("PROP_KEY").getString());
				// If it is not defined in propKeys, use the default priority
				int priority = Integer.MAX_VALUE;
				if (i != null) {
					priority = i;
				}
				// propKeyPriority ends as the highest priority among the documents found. It stays
				// MIN_VALUE when none were found, and then no rule qualifies below.
				if (propKeyPriority < priority) {
					propKeyPriority = priority;
				}
			}
		}
		// Collect the rules whose priority is below the highest one found, grouped by document type
		HashMap<String,ArrayList<String>> values = new HashMap<String,ArrayList<String>>();
		for (String rule : propKeys.keySet()) {
			int priority = propKeys.get(rule);
			// Only strictly lower priorities qualify. With the example rules and documents whose
			// IS_SPOT is F (priority 2), only SLC@IS_SPOT:T=1 qualifies and gives SLC ->
			// [IS_SPOT:T]. Keys without a priority can never qualify.
			if (priority < propKeyPriority) {
				String[] ruleSegs = rule.split("@");
				// It may contain many properties
				String docType = ruleSegs[0];
				ArrayList<String> propValues = values.get(docType);
				
				if (propValues == null) {
					propValues = new ArrayList<String>();
					values.put(docType, propValues);
				}
				// A rule that names only a document type, such as IBC=1, registers that type with
				// no conditions, so all of its frozen rows count.
				if (ruleSegs.length > 1 && ruleSegs[1].length() > 0) {
					propValues.add(ruleSegs[1]);
				}
			}
		}
		// Quote the document types and separate them by commas
		if (values.size() > 0) {
			String docTypes = "";
			for (String docType : values.keySet()) {
				if (docTypes.length() > 0) {
					docTypes += ",";
				}
				docTypes += "'" + docType + "'";
			}
			String slcGroups = "";
			String ibcGroups = "";
			// For each type, the conditions become OR-ed groups of AND-ed column tests on C (PSC)
			// for SLC or D (IBC) for IBC. For example, IS_SPOT:T|ORD_TYPE:N becomes (C.IS_SPOT='T'
			// AND C.ORD_TYPE='N').
			for (int t = 0; t < 2; ++t) {
				String docType = (t == 0) ? "SLC" : "IBC";
				ArrayList<String> objValues = values.get(docType);
				if (objValues != null && objValues.size() != 0) {
					String tableName = (t == 0) ? "C" : "D";
					String groups = "";
					for (String values_ : objValues) {
						String group = "";
						// Pairs without ':' are skipped. A group left with no tests is dropped
						// rather than written as ().
						for (String value : values_.split("\\|")) {
							String[] vs = value.split(":");
							if (vs.length > 1) {
								if (group.length() > 0) {
									group += " AND ";
								}
								group += tableName + "." + vs[0] + "='" + vs[1] + "'";
							}
						}
						if (group.length() > 0) {
							if (groups.length() > 0) {
								groups += " OR ";
							}
							groups += "(" + group + ")";
						}
					}
					if (t == 0) {
						slcGroups = groups;
					} else {
						ibcGroups = groups;
					}
				}
			}
			
			// The SLC/PSC joins and the IBC join are added only when that type has conditions. The
			// opening parentheses added to the FROM clauses below match the extra closing ones in
			// these joins.
			String selectStr = slcGroups.length() > 0
				? "LEFT OUTER JOIN SLC B ON (A.DOC_UNIT_ID"
					+ " = B.UNIT_ID AND A.DOC_NUM"
					+ " = B.SLC_NUM)) "
					+ "LEFT OUTER JOIN PSC"
					+ " C ON (B.PSC_NUM"
					+ " = C.PSC_NUM)) "
				: "";
			selectStr += ibcGroups.length() > 0
				? "LEFT OUTER JOIN IBC D ON (A.DOC_UNIT_ID"
					+ " = D.UNIT_ID AND A.DOC_NUM"
					+ " = D.IBC_NUM)) "
				: "";
			// Only STK_TYPE 'BK' rows of the qualifying types count. With the example, the clause
			// reads A.DOC_TYPE IN ('SLC') AND ((A.DOC_TYPE = 'SLC' AND C.PSC_NUM IS NOT NULL AND
			// ((C.IS_SPOT='T'))) OR (A.DOC_TYPE = 'IBC')).
			selectStr += "WHERE A.STK_TYPE = 'BK' "
				+ "AND A.DOC_TYPE IN ("
				+ docTypes
				+ ") "	
				+ ((slcGroups.length() <= 0 && ibcGroups.length() <= 0) ? "" :
					("AND ((A.DOC_TYPE = 'SLC"
						+ "'" + ((slcGroups.length() > 0) ? (" AND C.PSC_NUM"
						+ " IS NOT NULL AND ("
						+ slcGroups + ")") : "") + ") OR (A.DOC_TYPE = '"
						+ "IBC'" + ((ibcGroups.length() > 0) ? (" AND D.IBC_NUM"
						+ " IS NOT NULL AND ("
						+ ibcGroups + ")") : "") + ")) "));
			// QTY_FRZ sums the matching WAREH_STK_PG quantities per warehouse and product, and the
			// callers subtract it from QTY_ACBL.
			wspg = "SELECT A.WAREH_ID, A.PROD_ID"
				+ ", SUM(A.QTY) AS QTY_FRZ FROM "
				+ (ibcGroups.length() > 0 ? "(" : "") + (slcGroups.length() > 0 ? "((" : "")
				+ "WAREH_STK_PG A "
				+ selectStr
				+ "GROUP BY A.WAREH_ID, A.PROD_ID";
			
			// The box variant sums WAREH_AST_PG per warehouse, class, color, edition and EGN_STR,
			// to match the WAREH_AST joins of the box queries.
			asspg = "SELECT A.WAREH_ID, A.PROD_CLS_ID"
				+ ", A.COLOR_ID, A.EDITION, A." 
				+ "EGN_STR, SUM(A.QTY) AS QTY_FRZ FROM "
				+ (ibcGroups.length() > 0 ? "(" : "") + (slcGroups.length() > 0 ? "((" : "")
				+ "WAREH_AST_PG A "
				+ selectStr
				+ "GROUP BY A.WAREH_ID, A.PROD_CLS_ID"
				+ ", A.COLOR_ID, A.EDITION, A." 
				+ "EGN_STR";
		}

		// Both strings stay empty when no rule qualified, and callers test their length to decide
		// whether to add the frozen joins.
		return new String[] {wspg, asspg};
	}

	/**
	 * Loads the header of one SLC or IBC that is ready for allocation from warehId into doc.value,
	 * together with its current job order if there is one. docType "SLC" picks the SLC query, and
	 * any other value picks the IBC one. When no row matches, err gets MSG_DOC_DOES_NOT_EXIST and
	 * the method returns false.
	 */
	@Override
	public boolean getTask(BigDecimal warehId, String docType, String docNum,
			VariantHolder<Object> doc, VariantHolder<String> err) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) doc.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			BigDecimal ownerUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("USER_ID");
			// Unless ADMEASURE_PLAN_SHARED_BETWEEN_USERS is true, only PG jobs whose OPR_ID is the
			// session user are joined, so another user's open job is not offered.
			boolean share_between_users = BoolStr.getBoolean(WaiterFactory
				.getWaiter(SysParameterHome.class).getValue(
					"ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

			// An SLC qualifies when its PSC is in progress CK with IMPL_BY_INS 'T', is neither
			// IS_PU_ITMD nor IS_SL_ITMD, is not cancelled, has its vender warehouse equal to
			// warehId or null, and the SLC is not suspended. JOB_DOC_NUM is the smallest PG,
			// uncancelled SLO number, and JOB_DOC_TYPE is '' when there is none.
			String commonSelectSQLSLC = "SELECT 'SLC' AS DOC_TYPE"
				+ ", A.UNIT_ID"
				+ ", A.SLC_NUM AS DOC_NUM, B.DOC_DATE"
				+ ", B.IS_SPOT"
				+ ", B.BXI_ENABLED"
				+ ", B.VDR_WAREH_ID AS DELIV_WAREH_ID"
				+ ", B.VENDEE_ID AS RCV_UNIT_ID"
				+ ", B.VDE_WAREH_ID AS RCV_WAREH_ID"
				+ ", B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID"
				+ ", $IIF$(MIN(D.SLO_NUM) IS NULL, '', 'SLO') AS JOB_DOC_TYPE"
				+ ", MIN(D.SLO_NUM) AS JOB_DOC_NUM"
				+ ", C.OPR_ID"
				+ ", B.REMARKS"
				+ " FROM $@ACCESS@((($SLC A"
				+ " INNER JOIN PSC B ON (A.PSC_NUM = B."
				+ "PSC_NUM)$@ACCESS@)$"
				+ " LEFT OUTER JOIN PSO C ON (B.PSC_NUM = C."
				+ "PSC_NUM AND C.PROGRESS = 'PG'"
				+ " AND C.CANCELLED = 'F'"
				+ (share_between_users ? "" : (" AND C.OPR_ID = " + userId)) + ")$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D."
				+ "PSO_NUM)$@ACCESS@)$ "
				+ "WHERE A.UNIT_ID = " + ownerUnitId
				+ " AND A.SLC_NUM = :DOC_NUM"
				+ " AND B.IMPL_BY_INS = 'T'"
				+ " AND B.IS_PU_ITMD = 'F'"
				+ " AND B.IS_SL_ITMD = 'F'"
				+ " AND B.PROGRESS = 'CK'"
				+ " AND A.SUSPENDED = 'F'"
				+ " AND B.CANCELLED = 'F'"
				+ " AND (B.VDR_WAREH_ID = " + warehId
				+ " OR B.VDR_WAREH_ID IS NULL) "
				+ "GROUP BY A.UNIT_ID, A.SLC_NUM"
				+ ", B.DOC_DATE, B.IS_SPOT, "
				+ "B.BXI_ENABLED, B.VDR_WAREH_ID, "
				+ "B.VENDEE_ID, B.VDE_WAREH_ID, B.VDE_FSCL_UNIT_ID"
				+ ", C.OPR_ID, B.REMARKS";
			
			// The IBC variant applies the same progress, suspension and cancellation tests on the
			// IBC itself and matches DELIV_WAREH_ID to warehId or null. The IBC's own UNIT_ID is
			// the receiving unit.
			String commonSelectSQLIBC = "SELECT 'IBC' AS DOC_TYPE, A.UNIT_ID"
				+ ", A.IBC_NUM AS DOC_NUM, A.DOC_DATE"
				+ ", A.IS_SPOT"	
				+ ", A.BXI_ENABLED"		
				+ ", A.DELIV_WAREH_ID"
				+ ", A.UNIT_ID AS RCV_UNIT_ID"
				+ ", A.RCV_WAREH_ID"
				+ ", A.RCV_FSCL_UNIT_ID"
				+ ", $IIF$(MIN(B.IBO_NUM) IS NULL, '', 'IBO') AS JOB_DOC_TYPE"
				+ ", MIN(B.IBO_NUM) AS JOB_DOC_NUM"
				+ ", B.OPR_ID"
				+ ", A.REMARKS"
				+ " FROM $@ACCESS@($IBC A"
				+ " LEFT OUTER JOIN IBO B ON (A.UNIT_ID = B."
				+ "UNIT_ID AND A.IBC_NUM = B.IBC_NUM"
				+ " AND B.PROGRESS = 'PG'"
				+ " AND B.CANCELLED = 'F'"
				+ (share_between_users ? "" : (" AND B.OPR_ID = " + userId)) + ")$@ACCESS@)$ "
			    + "WHERE A.UNIT_ID = " + ownerUnitId
			    + " AND A.IBC_NUM = :DOC_NUM"
			    + " AND A.IMPL_BY_INS = 'T'"
				+ " AND A.PROGRESS = 'CK'"
				+ " AND A.SUSPENDED = 'F'"
				+ " AND A.CANCELLED = 'F'"
			    + " AND (A.DELIV_WAREH_ID = " + warehId
			    + " OR A.DELIV_WAREH_ID IS NULL) "
			    + "GROUP BY A.UNIT_ID, A.IBC_NUM"
			    + ", A.DOC_DATE, A.IS_SPOT, "
			    + "A.BXI_ENABLED, A.DELIV_WAREH_ID, "
			    + "A.UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID"
			    + ", B.OPR_ID, A.REMARKS";
			
			// RCV_UNIT_NUM comes from SYS_UNIT_OWNER for SLO jobs and from SYS_UNIT.UNIT_CODE
			// otherwise, so an SLC without a job shows its UNIT_CODE.
			String sqlText = "SELECT A.DOC_TYPE"
				+ ", A.DOC_NUM"
				+ ", A.RCV_UNIT_ID"
				+ ", $IIF$(A.JOB_DOC_TYPE"
				+ " = 'SLO', B.UNIT_NUM, C." 
				+ "UNIT_CODE) AS RCV_UNIT_NUM"
				+ ", C.UNIT_NAME AS RCV_UNIT_NAME"
				+ ", A.RCV_WAREH_ID"
				+ ", D.UNIT_NUM AS RCV_WAREH_NUM"
				+ ", E.UNIT_NAME AS RCV_WAREH_NAME"
				+ ", A.RCV_FSCL_UNIT_ID"
				+ ", A.JOB_DOC_TYPE"
				+ ", A.JOB_DOC_NUM"
				+ ", A.REMARKS"
			    + " FROM $@ACCESS@((((($("
			    + (docType.equals("SLC") ? commonSelectSQLSLC : commonSelectSQLIBC) + ") A"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID"
				+ " = B.UNIT_ID AND A.UNIT_ID"
				+ " = B.OWNER_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID"
				+ " = C.UNIT_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID"
				+ " = F.WAREH_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (F.WAREH_ID"
				+ " = D.UNIT_ID AND F.OWNER_ID"
				+ " = D.OWNER_ID)$@ACCESS@)$ "
				+ "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID"
				+ " = E.UNIT_ID)$@ACCESS@)$ ";

			ns.prepare(sqlText);
			// Only the document number is bound. The owner, user and warehouse ids are embedded in
			// the text.
			ns.setString("DOC_NUM", docNum);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			
			// An empty result is reported through err and the false return rather than by an
			// exception.
			boolean result = rs.recordCount() > 0;
			if (!result) {
				err.value = MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"),
					new Object[] {DataModel.getDefault().getCaption(docType.equals("SLC") ? "SLC" : "IBC"),
						docNum});
			}
			return result;
		} catch (Exception e) {
			ExceptionFormat.format(e, err);
			return false;
		}
	}

	/**
	 * Lists every SLC and IBC of the owner that is ready for allocation from warehId, with
	 * receiving, end and operator names and the current PG or CN job. The list is filtered and
	 * ordered through composeSql with criteria and transferMap, and loaded into
	 * recordSetHolder.value.
	 */
	public boolean listTask(java.math.BigDecimal warehId, Object criteria,
		com.jalratro.econnect.dataformat.VariantHolder<Object> recordSetHolder,
		com.jalratro.econnect.dataformat.VariantHolder<String> errorCodeHolder)
		throws RemoteException {
		try {
			com.jalratro.econnect.dataformat.RecordSet rsTgt = (com.jalratro.econnect.dataformat.RecordSet) recordSetHolder.value;

			// transferMap translates criteria field names into expressions of the outer query. For
			// example, RCV_UNIT_NUM maps to the same $IIF$ the select list uses.
			java.util.HashMap transferMap = new java.util.HashMap();
			transferMap.put("DOC_DATE", "A.DOC_DATE");
			transferMap.put("DOC_TYPE", "A.DOC_TYPE");
			transferMap.put("DOC_NUM", "A.DOC_NUM");
			transferMap.put("BXI_ENABLED", "A.BXI_ENABLED");
			transferMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			transferMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			transferMap.put("RCV_UNIT_NUM",
						   "$IIF$(A.DOC_TYPE = 'SLC', B.UNIT_NUM, C.UNIT_CODE)");
			transferMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			transferMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			transferMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			transferMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			transferMap.put("END_UNIT_ID", "A.END_UNIT_ID");
			transferMap.put("END_UNIT_NUM", "T2.UNIT_NUM");
			transferMap.put("END_UNIT_NAME", "T.UNIT_NAME");
			transferMap.put("END_WAREH_ID", "A.END_WAREH_ID");
			transferMap.put("END_WAREH_NUM", "G.UNIT_NUM");
			transferMap.put("END_WAREH_NAME", "H.UNIT_NAME");
			transferMap.put("TTL_QTY", "A.TTL_QTY");
			transferMap.put("TTL_VAL", "A.TTL_VAL");
			transferMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
			transferMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
			transferMap.put("ADM_CNT", "A.ADM_CNT");
			transferMap.put("REMARKS", "A.REMARKS");
			transferMap.put("DELIV_PSTD", "A.DELIV_PSTD");
			transferMap.put("DELIV_PVN", "A.DELIV_PVN");
			transferMap.put("DELIV_CTY", "A.DELIV_CTY");
			transferMap.put("DELIV_DIST", "A.DELIV_DIST");
			transferMap.put("DELIV_ADDR", "A.DELIV_ADDR");
			transferMap.put("RCVR_NAME", "A.RCVR_NAME");
			transferMap.put("RCVR_TEL_NUM", "A.RCVR_TEL_NUM");
			transferMap.put("DOC_DATE", "A.DOC_DATE");
			transferMap.put("IS_SPOT", "A.IS_SPOT");
			transferMap.put("ORD_TYPE", "A.ORD_TYPE");
			transferMap.put("CHK_TIME", "A.CHK_TIME");
			transferMap.put("OPR_ID", "A.OPR_ID");
			transferMap.put("OPR_NUM", "P.PRSNL_NUM");
			transferMap.put("OPR_NAME", "Q.FULL_NAME");

			com.jalratro.econnect.db.NamedStatement ns = new com.jalratro.econnect.db.NamedStatement(com.
				jalratro.econnect.plant.TxUnit.getConnection());

			java.math.BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			java.math.BigDecimal userId = (BigDecimal) com.jalratro.econnect.plant.WaiterFactory.getSession().
				getContext().getTopic("USER_ID");

			com.jalratro.workbench.config.homeintf.SysParameterHome sysParameterHome =
				com.jalratro.econnect.plant.WaiterFactory.
				getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);

			boolean sharedBetweenUsers = com.jalratro.workbench.types.BoolStr.getBoolean(sysParameterHome.
				getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

			// SALES_DATA_PRIVILEGE_FIELD chooses which contract column the user's permitted ids
			// restrict.
			String priviledgeField = sysParameterHome.getValue(
				"SALES_DATA_PRIVILEGE_FIELD");

                        StringBuffer privilegeSql = new StringBuffer("");

                        com.jalratro.econnect.dataformat.VariantHolder viewAll = new com.jalratro.econnect.dataformat.VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder ids = new com.jalratro.econnect.dataformat.VariantHolder();

                        // examine reports in viewAll whether the user may see all sales contracts,
                        // and otherwise leaves the permitted ids in ids.
                        if (!com.jalratro.econnect.plant.
                              WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.
                                                      SysUserPaHome.class).
                            examine(null, "SALES_CONTRACT_VIEW", viewAll, ids, errorCodeHolder))
                            throw new Exception(errorCodeHolder.value);


                        // Example: ids 5 and 7 with VENDEE give " AND (B.VENDEE_ID IN (5,7))".
                        // WAREHOUSE tests B.VDR_WAREH_ID instead, VENDEE AND WAREHOUSE requires
                        // both, and any other value accepts either.
                        if( !(Boolean) viewAll.value){

                          java.math.BigDecimal[] idArray = (java.math.BigDecimal[])ids.value;
                          StringBuffer idStr = new StringBuffer();

                          for( int i = 0; i < idArray.length; i++){
                            if( i > 0){
                              idStr.append(",");
                            }

                            idStr.append( idArray[i]);
                          }

                          privilegeSql.append(" AND (");

                          // The field name is compared exactly, including spaces and case.
                          if( priviledgeField.equals("VENDEE")) {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ")");
                          } else if( priviledgeField.equals("WAREHOUSE")) {
                            privilegeSql.append("B.VDR_WAREH_ID IN (");
                            privilegeSql.append( idStr + ")");
                          } else if( priviledgeField.equals( "VENDEE AND WAREHOUSE")) {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ") ");

                            privilegeSql.append("AND B.VDR_WAREH_ID IN (");

                            privilegeSql.append( idStr + ")");

                          } else {
                            privilegeSql.append("B.VENDEE_ID IN (");
                            privilegeSql.append( idStr + ") ");
                            privilegeSql.append("OR B.VDR_WAREH_ID IN (");
			    privilegeSql.append( idStr + ")");
                          }

                          privilegeSql.append(")");
                        }

			// The privilege clause is appended only to the SLC part. The PSO join keeps PG and CN
			// jobs, the user's own unless shared, so a contract yields one row per such job, or
			// one row with JOB_DOC_TYPE '' when it has none. ADM_CNT counts all its uncancelled
			// PSOs, and only contracts with EFFECTIVE 'T' appear.
			String slcSql = "SELECT 'SLC' AS DOC_TYPE, " +
							"A.UNIT_ID, " +
							"A.SLC_NUM AS DOC_NUM, " +
							"B.DOC_DATE, " +
							"B.IS_SPOT, " +
							"B.BXI_ENABLED, " +
							"B.VENDER_ID, " +
							"B.VDR_WAREH_ID AS DELIV_WAREH_ID, " +
							"B.VENDEE_ID AS RCV_UNIT_ID, " +
							"B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
							"B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
							"B.END_UNIT_ID, " +
							"B.END_WAREH_ID, " +
							"B.ORD_TYPE, " +
							"B.TTL_QTY, " +
							"B.TTL_VAL, " +
							"B.TTL_DELIV_QTY, " +
							"B.TTL_DELIV_VAL, " +
							"B.DELIV_PSTD, " +
							"B.DELIV_PVN, " +
							"B.DELIV_CTY, " +
							"B.DELIV_DIST, " +
							"B.DELIV_ADDR, " +
							"B.RCVR_NAME, " +
							"B.RCVR_TEL_NUM, " +
							"$IIF$(D.SLO_NUM IS NULL, '', 'SLO') AS JOB_DOC_TYPE, " +
							"D.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"D.SLO_NUM AS JOB_DOC_NUM, " +
							"C.PROGRESS, " +
							"E.ADM_CNT, " +
							"B.OPR_ID, " +
							"A.CHK_TIME, " +
							"$IIF$(C.PSO_NUM IS NULL, B.REMARKS, C.REMARKS) AS REMARKS " +
							"FROM $@ACCESS@(((($SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
							"LEFT OUTER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM AND C.PROGRESS IN ('" +
						    "PG" + "', '" +
						    "CN" + "') " +
							"AND C.CANCELLED = '" +
							"F" + "'" +
							(sharedBetweenUsers ? "" : " AND C.OPR_ID = " + userId) +
							")$@ACCESS@)$ " +
							"LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D.PSO_NUM)$@ACCESS@)$ " +
							"LEFT OUTER JOIN " +
							"(SELECT Z.PSC_NUM, COUNT(1) AS ADM_CNT FROM PSO Z WHERE Z.CANCELLED = '" +
							"F" +
							"' GROUP BY Z.PSC_NUM) E " +
							"ON (B.PSC_NUM = E.PSC_NUM)$@ACCESS@)$ " +
							"WHERE A.UNIT_ID = " + ownerId + " " +
							"AND B.IMPL_BY_INS = '" +
							"T" + "' " +
							"AND B.IS_PU_ITMD = '" +
							"F" + "' " +
							"AND B.IS_SL_ITMD = '" +
							"F" + "' " +
							"AND B.PROGRESS = '" +
							"CK" + "' " +
							"AND A.SUSPENDED = '" +
							"F" + "' " +
							"AND B.CANCELLED = '" +
							"F" + "' " +
							"AND (B.VDR_WAREH_ID = " + warehId + " OR B.VDR_WAREH_ID IS NULL)" +
							" AND B.EFFECTIVE = '" +
						    "T" + "'" +
						    privilegeSql.toString();
			// IBC rows use the IBC's UNIT_ID as both vender and receiving unit, and the constant
			// Global.UNKNOWN_ID for END_UNIT_ID and END_WAREH_ID, so the two parts union cleanly.
			String ibcSql = "SELECT 'IBC' AS DOC_TYPE, " +
							"A.UNIT_ID, " +
							"A.IBC_NUM AS DOC_NUM, " +
							"A.DOC_DATE, " +
							"A.IS_SPOT, " +
							"A.BXI_ENABLED, " +
							"A.UNIT_ID AS VENDER_ID, " +
							"A.DELIV_WAREH_ID, " +
							"A.UNIT_ID AS RCV_UNIT_ID, " +
							"A.RCV_WAREH_ID, " +
							"A.RCV_FSCL_UNIT_ID, " +
							com.jalratro.crosslink.types.Global.UNKNOWN_ID + " AS END_UNIT_ID, " +
							com.jalratro.crosslink.types.Global.UNKNOWN_ID + " AS END_WAREH_ID, " +
							"A.ORD_TYPE, " +
							"A.TTL_QTY, " +
							"A.TTL_VAL, " +
							"A.TTL_DELIV_QTY, " +
							"A.TTL_DELIV_VAL, " +
							"A.DELIV_PSTD, " +
							"A.DELIV_PVN, " +
							"A.DELIV_CTY, " +
							"A.DELIV_DIST, " +
							"A.DELIV_ADDR, " +
							"A.RCVR_NAME, " +
							"A.RCVR_TEL_NUM, " +
							"$IIF$(B.IBO_NUM IS NULL, '', '" +
							"IBO" + "') AS JOB_DOC_TYPE, " +
							"B.UNIT_ID AS JOB_DOC_UNIT_ID, " +
							"B.IBO_NUM AS JOB_DOC_NUM, " +
							"B.PROGRESS, " +
							"E.ADM_CNT, " +
							"A.OPR_ID, " +
							"A.CHK_TIME, " +
							"$IIF$(B.IBO_NUM IS NULL, A.REMARKS, B.REMARKS) AS REMARKS " +
							"FROM $@ACCESS@((" +
							"$IBC A " +
							"LEFT OUTER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM " +
							"AND B.PROGRESS IN ('" +
						    "PG" + "', '" +
						    "CN" + "') " +
							"AND B.CANCELLED = '" +
							"F" + "'" +
							(sharedBetweenUsers ? "" : " AND B.OPR_ID = " + userId) +
							")$@ACCESS@)$ " +
							"LEFT OUTER JOIN " +
							"(SELECT Z.UNIT_ID, Z.IBC_NUM, COUNT(1) AS ADM_CNT FROM IBO Z WHERE Z.CANCELLED = '" +
							"F" +
							"' GROUP BY Z.UNIT_ID, Z.IBC_NUM) E " +
							"ON (A.UNIT_ID = E.UNIT_ID AND A.IBC_NUM = E.IBC_NUM)$@ACCESS@)$ " +
							"WHERE A.UNIT_ID = " + ownerId + " " +
							"AND A.IMPL_BY_INS = '" +
							"T" + "' " +
							"AND A.PROGRESS = '" +
							"CK" + "' " +
							"AND A.SUSPENDED = '" +
							"F" + "' " +
							"AND A.CANCELLED = '" +
							"F" + "' " +
							"AND (A.DELIV_WAREH_ID = " + warehId + " OR A.DELIV_WAREH_ID IS NULL)" +
							" AND A.EFFECTIVE = '" +
						    "T" + "'";

			// The union is wrapped so both parts share the name joins. OPR_NUM comes from
			// SYS_PRSNL_OWNER under the vender unit. The default order is DOC_TYPE, then DOC_NUM.
			com.jalratro.econnect.db.ProvideHelper.composeSql(ns,
					"SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE, " +
					"A.RCV_UNIT_ID, " +
					"$IIF$(A.DOC_TYPE = 'SLC', B.UNIT_NUM, C.UNIT_CODE) AS RCV_UNIT_NUM, " +
					"C.UNIT_NAME AS RCV_UNIT_NAME, A.PROGRESS, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, " +
					"D.UNIT_NUM AS RCV_WAREH_NUM, " +
					"E.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.END_UNIT_ID, " +
					"T2.UNIT_NUM AS END_UNIT_NUM, " +
					"T.UNIT_NAME AS END_UNIT_NAME, " +
					"A.END_WAREH_ID, " +
					"G.UNIT_NUM AS END_WAREH_NUM, " +
					"H.UNIT_NAME AS END_WAREH_NAME, " +
					"A.ORD_TYPE, A.TTL_QTY, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.JOB_DOC_TYPE, " +
					"A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, A.ADM_CNT, A.CHK_TIME, A.OPR_ID, " +
					"P.PRSNL_NUM AS OPR_NUM, " +
					"Q.FULL_NAME AS OPR_NAME, " +
					"A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, " +
					"A.RCVR_NAME, A.RCVR_TEL_NUM, A.REMARKS " +
					"FROM $@ACCESS@((((((((((($(" +
						slcSql + " UNION ALL " + ibcSql +
					") A LEFT OUTER JOIN SYS_UNIT_OWNER B " +
					"ON (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER D " +
					"ON (F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER T2 " +
					"ON (A.RCV_UNIT_ID = T2.OWNER_ID AND A.END_UNIT_ID = T2.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT T ON (A.END_UNIT_ID = T.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER G " +
					"ON (A.END_UNIT_ID = G.OWNER_ID AND A.END_WAREH_ID = G.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT H ON (A.END_WAREH_ID = H.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.VENDER_ID = P.OWNER_ID AND A.OPR_ID = P.PRSNL_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)$@ACCESS@)$ ",
					"", "", "", "A.DOC_TYPE, A.DOC_NUM", criteria, transferMap);

			// The fully qualified names here refer to the same classes imported at the top.
			com.jalratro.econnect.dataformat.RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsTgt);

			ns.close();

			return true;
		} catch (Exception ex) {
			com.jalratro.econnect.util.ExceptionFormat.format(ex,
					errorCodeHolder);

			return false;
		}
	}

	/**
	 * 查询本单位未作废的流转单据
	 * @param filter Object
	 * @param result VariantHolder
	 * @param error VariantHolder
	 * @throws RemoteException
	 * @return boolean
	 */
	public boolean listJob(Object filter, VariantHolder<Object> result,
												 VariantHolder<String> error) throws RemoteException {
		try {
    
			// Lists the owner's SLO and IBO job orders that are not cancelled, with their source
			// SLC or IBC, totals and receiving names. filter is the criteria composeSql resolves
			// through map.
			RecordSet r = (RecordSet) result.value;
			// map covers the fields a filter may name. TTL_QTY and TTL_VAL are selected but not
			// mapped.
			java.util.Map map = new java.util.HashMap();

			map.put("DOC_TYPE", "A.DOC_TYPE");
			map.put("DOC_NUM", "A.DOC_NUM");
			map.put("BXI_ENABLED", "A.BXI_ENABLED");
			map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			map.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			map.put("RCV_UNIT_NUM", "B.UNIT_NUM");
			map.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			map.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			map.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			map.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
			map.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
			map.put("REMARKS", "A.REMARKS");
			map.put("PROGRESS", "A.PROGRESS");
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("IS_SPOT", "A.IS_SPOT");

			NamedStatement ns;
			ns = new NamedStatement(TxUnit.getConnection());

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID");

			// UNIT_ID and CANCELLED are bound after composeSql, so the where text must keep the
			// :UNIT_ID and :CANCELLED names. SLO totals come from the PSC, while IBO totals are
			// the IBO's own.
			ProvideHelper.composeSql(ns,

															 //合并查询销售订单和内部订单的流转单据
															 new StringBuilder(
					"SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE, A.TTL_QTY, A.TTL_VAL, A.RCV_UNIT_ID, A.RCV_FSCL_UNIT_ID," ).
					append(
							" B.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.JOB_DOC_TYPE, A.JOB_DOC_NUM, A.PROGRESS, A.REMARKS" ).
					append(" FROM $@ACCESS@((((($(").append(
							"SELECT 'SLO' AS JOB_DOC_TYPE, 'SLC' AS DOC_TYPE, D.SLC_NUM AS DOC_NUM, A.UNIT_ID, A.SLO_NUM AS JOB_DOC_NUM, B.DOC_DATE, C.IS_SPOT, C.BXI_ENABLED," ).
					append(
							" B.DELIV_WAREH_ID, C.VENDEE_ID AS RCV_UNIT_ID, C.TTL_QTY, C.TTL_VAL, B.RCV_WAREH_ID, C.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.OPR_ID, B.PROGRESS, B.CANCELLED, B.REMARKS" ).
					append(
							" FROM $@ACCESS@((($SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$").
					append(
							" LEFT OUTER JOIN SLC D ON (D.PSC_NUM = B.PSC_NUM )$@ACCESS@)$ LEFT OUTER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$" ).
					append(" UNION ALL ").
					append(
							"SELECT 'IBO' AS JOB_DOC_TYPE, 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM," ).
					append(
							" A.UNIT_ID, A.IBO_NUM AS JOB_DOC_NUM, A.DOC_DATE, B." ).
					append(
							"IS_SPOT, B.BXI_ENABLED, A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID," ).
					append(
							" A.TTL_QTY, A.TTL_VAL, A.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, A.OPR_ID, A.PROGRESS, A.CANCELLED, A.REMARKS" ).
					append(
							" FROM IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)").
					append(") A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID = B.UNIT_ID").
					append(" AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ ").
					append(
							"LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ ").
					append(
							"LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ ").
					append(
							"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ ").
					append(
							"LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ").
					toString(),
					"A.UNIT_ID = :UNIT_ID AND A.CANCELLED = :CANCELLED",
					"", "", "DOC_TYPE, DOC_NUM", filter, map);

			// The owner is bound rather than embedded in this method.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), r);

			ns.close();

			return true;

		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
		}
		// This line is reached only after the catch, because the success path returns true from
		// inside the try.
		return false;
	}

	/**
	 * 针对单据计量
	 * @param param Object
	 * @param result VariantHolder
	 * @param error VariantHolder
	 * @throws RemoteException
	 * @return boolean
	 */
	public boolean flushJob(Object param, VariantHolder<Object> result,
													VariantHolder<String> error) throws RemoteException {
		// Writes edited job headers back. param is a RecordSet of listed jobs, and for each row
		// the SLO or IBO named by JOB_DOC_TYPE and JOB_DOC_NUM is loaded, its header overwritten
		// from the row, and saved with modify. result is not written. A failure rolls the
		// transaction back and returns false.
		boolean result_value = false;
		SysUserPaHome sysUserPaHome = null;
		boolean isSysUserPass = false;
		try {

			// param must be a RecordSet, and every row must carry JOB_DOC_TYPE and JOB_DOC_NUM.
			RecordSet dataRs = (RecordSet) param;

			//取得Home接口
			sysUserPaHome = WaiterFactory.getWaiter(
					SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
																	Global.UNKNOWN_ID, error)
					&& !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
							Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			isSysUserPass = sysUserPaHome.hasPasskey();
			sysUserPaHome.grantPasskey();

			// Rows are written in order, and the first failing row aborts the whole call under one
			// rollback.
			for (int i = 0; i < dataRs.recordCount(); i++) {

				//单条流转数据
				Record unitRc = dataRs.getRecord(i);

				BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
						getContext().getTopic("OWNER_ID");
				//取流转单据类型
				String jobDocType = unitRc.getField("JOB_DOC_TYPE").getString();
				//取流转单据单号
				String jobDocNum = unitRc.getField("JOB_DOC_NUM").getString();

				// Orders are keyed by the session owner and the job number.
				Object uKey[] = new Object[] {
						ownerId,
						jobDocNum};
				VariantHolder rsHolder = new VariantHolder();
				// Only slot 0 is created before get, and the home's get fills the holder with the
				// order's sets.
				RecordSet rs[] = new RecordSet[3];
				rs[0] = new RecordSet();
				rsHolder.value=  rs;

				if (jobDocType.equals("SLO")) {
					//SalesOrderHome 查询销售出库备货单 修改销售出库备货单
					SalesOrderHome orderHome = WaiterFactory.getWaiter(
							SalesOrderHome.class);

					// A missing or unreadable order stops the call with the home's message.
					if (!orderHome.get(uKey, rsHolder, error)) {
						throw new Exception(error.value);
					}

					rs = (RecordSet[]) rsHolder.value;
					Map iMap = new HashMap();

					// iMap pairs TTL_QTY, TTL_VAL, TTL_BOX, TTL_TAX, TTL_MKV and DOC_DATE with
					// null and is passed to copyFrom for the SLO header.
					iMap.put("TTL_QTY", null);
					iMap.put("TTL_VAL", null);
					iMap.put("TTL_BOX", null);
					iMap.put("TTL_TAX", null);
					iMap.put("TTL_MKV", null);
					iMap.put("DOC_DATE", null);

					//给销售出库备货单主类赋值
					rs[0].getRecord(0).copyFrom(unitRc, iMap);


					// Only the header delta carries changes. Empty line and box deltas are added
					// so modify receives its three-part shape.
					DeltaRecordSet deltaRs = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(rs[0], deltaRs);
					DeltaRecordSet delta[] = new DeltaRecordSet[] {
							deltaRs,
							new DeltaRecordSet(),
							new DeltaRecordSet()};
					VariantHolder<Object> keyHolder = new VariantHolder<Object>();
					VariantHolder param_bHolder = new VariantHolder();
					keyHolder.value = uKey;

					//重新保存销售出库备货单
					if (!orderHome.modify(uKey, delta, keyHolder, param_bHolder, error)) {
						throw new Exception(error.value);
					}
				}
				else if (jobDocType.equals("IBO")) { //IBC内部采购入库备货单（调入）
					//InternalOrderHome 查询内部销售出库备货单 修改内部销售出库备货单
					InternalOrderHome orderHome = WaiterFactory.
							getWaiter(InternalOrderHome.class);

					// The IBO branch follows the same get, copy and modify steps through
					// InternalOrderHome.
					if (!orderHome.get(uKey, rsHolder, error)) {
						throw new Exception(error.value);
					}

					rs = (RecordSet[]) rsHolder.value;
					Map iMap = new HashMap();

					iMap.put("TTL_QTY", null);
					iMap.put("TTL_VAL", null);
					iMap.put("TTL_BOX", null);
					iMap.put("TTL_TAX", null);
					iMap.put("TTL_MKV", null);
					iMap.put("DOC_DATE", null);

					rs[0].getRecord(0).copyFrom(unitRc, null);

					// As for SLO, only the header is sent as changed, and lines and boxes are left
					// as they were.
					DeltaRecordSet deltaRs = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(rs[0], deltaRs);
					DeltaRecordSet delta[] = new DeltaRecordSet[] {
							deltaRs,
							new DeltaRecordSet(),
							new DeltaRecordSet()};
					VariantHolder<Object> keyHolder = new VariantHolder<Object>();
					keyHolder.value = uKey;

					if (!orderHome.modify(uKey, delta, keyHolder, new VariantHolder(), error)) {
						throw new Exception(error.value);
					}
				}
			}

			result_value = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, error);
			// The rollback covers headers already modified for earlier rows.
			TxUnit.setRollback();
		}
		finally {
			// Revokes only a passkey this call granted.
			if (!isSysUserPass) {
				sysUserPaHome.revokePasskey();
			}

		}
		return result_value;
	}

	/**
	 * 根据入参筛选商品库存信息
	 * @param unitId BigDecimal
	 * @param docNum Object[][]
	 * @param prodId Object
	 * @param result VariantHolder
	 * @param error VariantHolder
	 * @return boolean
	 */
	public boolean listJobStock(BigDecimal unitId,
			Object[][] docNum, Object prodId, VariantHolder<Object> result,
			VariantHolder<String> error) {
		// With document keys, this delegates to the six-argument listJobStock, passing unitId as
		// the warehouse and prodId as the query criteria. With none, it lists all stock through
		// listJobStockByProductClass with UNKNOWN_ID, which drops the class filter.
		if(docNum!=null&&docNum.length!=0){
			return listJobStock(unitId, docNum, null, prodId, result, error);
		}
		// 默认按商品分类
		return listJobStockByProductClass(unitId, Global.UNKNOWN_ID, null, prodId,result, error);   
	}

	/**
	 * Lists the warehouse's stock for products into [0] and for product classes with their
	 * WAREH_AST rows into [1]; either slot may be null to skip it. prodClsId equal to
	 * Global.UNKNOWN_ID lists all classes, and any other value restricts to that class. options is
	 * the criteria for composeSql.
	 */
	@Override
	public boolean listJobStockByProductClass(BigDecimal warehId,
			BigDecimal prodClsId, Object props, Object options,
			VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			// result.value must be a RecordSet array of at least two slots.
			RecordSet[] rsa = (RecordSet[]) result.value;
			RecordSet stkRs = rsa[0];
			RecordSet astRs = rsa[1];

			NamedStatement nstmt;
			// The map is cleared and refilled for each query, so each query's criteria resolve
			// against its own aliases.
			HashMap<String, String> fieldMap = new HashMap<>(); // Field map
																													// (logical field name
																													// to physical database
																													// column name
																													// expression)

			// Query for stock

			nstmt = new NamedStatement(TxUnit.getConnection());

			// PRODUCT drives the query, so products with no stock row in this warehouse still
			// appear, with null stock columns.
			if (stkRs != null) {
				fieldMap.clear();
				fieldMap.put("PROD_ID", "A.PROD_ID");
				fieldMap.put("PROD_CODE", "A.PROD_CODE");
				fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
				fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
				fieldMap.put("PROD_NAME", "B.PROD_NAME");
				fieldMap.put("QTY_DIGIT", "B.QTY_DIGIT");
				fieldMap.put("COLOR_ID", "A.COLOR_ID");
				fieldMap.put("EDITION", "A.EDITION");
				fieldMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
				fieldMap.put("SPEC_ID", "A.SPEC_ID");
				fieldMap.put("STK_ON_HAND", "C.STK_ON_HAND");
				fieldMap.put("QTY_EXPD", "C.QTY_EXPD");
				fieldMap.put("STK_IN_TRAN", "C.STK_IN_TRAN");
				fieldMap.put("QTY_BKD", "C.QTY_BKD");
				fieldMap.put("QTY_CMTD", "C.QTY_CMTD");
				fieldMap.put("QTY_ACBL", "C.STK_ON_HAND - C.QTY_CMTD");
				// warehId is embedded in the join condition, which keeps the outer join from
				// dropping products that have no stock row.
				ProvideHelper.composeSql(nstmt,
						new StringBuilder(
								"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE,"
										+ " B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID,"
										+ " A.SPEC_ID, C.STK_ON_HAND, C.QTY_EXPD, C.QTY_IN_TRAN, C.QTY_BKD,"
										+ " C.QTY_CMTD, C.STK_ON_HAND - C.QTY_CMTD AS QTY_ACBL"
										+ " FROM ((PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
										+ " LEFT OUTER JOIN WAREH_STK C ON (A.PROD_ID = C.PROD_ID AND C.WAREH_ID = ")
												.append(warehId).append("))").toString(),
						prodClsId.compareTo(Global.UNKNOWN_ID) != 0 ? "B.PROD_CLS_ID = :PROD_CLS_ID"
								: "",
						"", "", "A.PROD_CODE", options, fieldMap);
				// The class parameter is bound only when the where text names it.
				if (prodClsId.compareTo(Global.UNKNOWN_ID) != 0) {
					nstmt.setBigDecimal("PROD_CLS_ID", prodClsId);
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), stkRs);
			}

			// Query for assets

			if (astRs != null) {
				// WAREH_AST is outer-joined to PROD_CLS, so a class without stock appears once,
				// with null color and stock.
				fieldMap.clear();
				fieldMap.put("PROD_CLS_ID", "B.PROD_CLS_ID");
				fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
				fieldMap.put("PROD_NAME", "B.PROD_NAME");
				fieldMap.put("QTY_DIGIT", "B.QTY_DIGIT");
				fieldMap.put("COLOR_ID", "A.COLOR_ID");
				fieldMap.put("EDITION", "A.EDITION");
				fieldMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
				fieldMap.put("EGN_STR", "A.EGN_STR");
				fieldMap.put("SAT_ID", "A.SAT_ID");
				fieldMap.put("SAT_NUM", "C.SAT_NUM");
				fieldMap.put("UNIT_QTY", "A.UNIT_QTY");
				fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");
				fieldMap.put("QTY_EXPD", "A.QTY_EXPD");
				fieldMap.put("STK_IN_TRAN", "A.STK_IN_TRAN");
				fieldMap.put("QTY_BKD", "A.QTY_BKD");
				fieldMap.put("QTY_CMTD", "A.QTY_CMTD");
				fieldMap.put("QTY_ACBL", "A.STK_ON_HAND - A.QTY_CMTD");
				// The ordering by class code, color and edition groups the asset rows of one class
				// together.
				ProvideHelper.composeSql(nstmt,
						new StringBuilder(
								"SELECT B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT,"
										+ " A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM,"
										+ " A.UNIT_QTY, A.STK_ON_HAND, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD,"
										+ " A.STK_ON_HAND - A.QTY_CMTD AS QTY_ACBL FROM ((PROD_CLS B"
										+ " LEFT OUTER JOIN WAREH_AST A ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.WAREH_ID = ")
												.append(warehId).append(")) ")
												.append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))")
												.toString(),
						prodClsId.compareTo(Global.UNKNOWN_ID) != 0 ? "B.PROD_CLS_ID = :PROD_CLS_ID"
								: "",
						"", "", "B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION", options, fieldMap);
				if (prodClsId.compareTo(Global.UNKNOWN_ID) != 0) {
					nstmt.setBigDecimal("PROD_CLS_ID", prodClsId);
				}
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), astRs);
			}

			// A single close follows both queries on the shared statement.
			nstmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Without a rights list, this lists the open detail lines of the single product class named by
	 * criteria's PROD_CLS_CODE, filtered by the other criteria. With a list, it delegates to the
	 * six-argument listJobDetail with no options and with criteria as its resource key.
	 */
	public boolean listJobDetail(BigDecimal warehId, Object[][] rightsList,
			Object criteria, VariantHolder<Object> result,
			VariantHolder<String> error) {
		// A null or empty list selects the default class-based listing.
		if (rightsList == null || rightsList.length == 0)

		{ // Default list
			// criteria must be a HashMap of String values: PROD_CLS_CODE, BXI_ENABLED, DOC_TYPE,
			// RCV_UNIT_NUM, RCV_WAREH_NUM, IS_SPOT, FROM_DATE and TO_DATE.
			HashMap<String, Object> criteriaMap = (HashMap<String, Object>) criteria;

			String prodClsCode = (String) criteriaMap.get("PROD_CLS_CODE");
			String bxiEnabled = (String) criteriaMap.get("BXI_ENABLED");
			String docType = (String) criteriaMap.get("DOC_TYPE");
			String rcvUnitNum = (String) criteriaMap.get("RCV_UNIT_NUM");
			String rcvWarehNum = (String) criteriaMap.get("RCV_WAREH_NUM");
			String isSpot = (String) criteriaMap.get("IS_SPOT");
			String fromDate = (String) criteriaMap.get("FROM_DATE");
			String toDate = (String) criteriaMap.get("TO_DATE");

			BigDecimal prodClsId = null;
			try {
				// Get the product class by its code

				ProductClassHome pch = WaiterFactory
						.getWaiter(ProductClassHome.class);
				VariantHolder<Object> resultH = new VariantHolder<>();
				RecordSet[] rsa = new RecordSet[3];
				rsa[0] = new RecordSet();

				resultH.value = rsa;

				// An unknown or missing class code ends in false with the home's message or the
				// formatted exception.
				if (!pch.get(prodClsCode, resultH, error))
					throw new Exception(error.value);

				// Only the class id is kept from the loaded record.
				prodClsId = ((RecordSet[]) resultH.value)[0].getRecord(0)
						.getField("PROD_CLS_ID").getNumber();

				// Get detail list by product class

				HashMap<String, Object> itemCriteria = new HashMap<>();
				// BoolStr turns the BXI_ENABLED text into the Boolean that
				// listJobDetailByProductClass expects.
				itemCriteria.put("BXI_ENABLED", BoolStr.getBoolean(bxiEnabled));
				itemCriteria.put("DOC_TYPE", docType);

				ConditionTree ct = new ConditionTree();
				ConditionLeafNode cdn;

				ConditionJointNode cdnroot = new ConditionJointNode("AND");
				ct.setRoot(cdnroot);
				// Field type codes: 11 for dates, 22 for strings
				if (fromDate != null && fromDate.length() > 0) {
					// FROM_DATE and TO_DATE are eight-digit yyyyMMdd strings and bound DOC_DATE
					// inclusively. A malformed date throws during parsing, and the method returns
					// false.
					cdn = new ConditionLeafNode("DOC_DATE", 11, ">=");
					cdn.setDate(new SimpleDateFormat("yyyyMMdd")
							.parse(fromDate));
					ct.addChildLast(cdnroot, cdn);
				}
				if (toDate != null && toDate.length() > 0) {
					cdn = new ConditionLeafNode("DOC_DATE", 11, "<=");
					cdn.setDate(new SimpleDateFormat("yyyyMMdd")
							.parse(toDate));
					ct.addChildLast(cdnroot, cdn);
				}
				if (rcvUnitNum != null && rcvUnitNum.length() > 0) {
					cdn = new ConditionLeafNode("RCV_UNIT_NUM", 22, "=");
					cdn.setString(rcvUnitNum);
					ct.addChildLast(cdnroot, cdn);
				}
				if (rcvWarehNum != null && rcvWarehNum.length() > 0) {
					cdn = new ConditionLeafNode("RCV_WAREH_NUM", 22, "=");
					cdn.setString(rcvWarehNum);
					ct.addChildLast(cdnroot, cdn);
				}
				if (isSpot != null && isSpot.length() > 0) {
					cdn = new ConditionLeafNode("IS_SPOT", 22, "=");
					cdn.setString(isSpot);
					ct.addChildLast(cdnroot, cdn);
				}

				HashMap<String, Object> listOptions = new HashMap<>();
				// The condition tree travels under the key filter and reaches composeSql as the
				// template argument.
				listOptions.put("filter", ct);

				// warehId becomes the warehouse parameter and prodClsId the class parameter of
				// listJobDetailByProductClass.
				return listJobDetailByProductClass(warehId, prodClsId, itemCriteria,
						listOptions, result, error);
			} catch (Exception e) {
				ExceptionFormat.format(e, error);
				return false;
			}
		} else {
			// Passing null as parameters leaves QTY_MET_INCLUDED, FULL_SPEC and BY_SEQ off in the
			// delegate.
			return this.listJobDetail(warehId, rightsList, null, criteria, result,
					error);
		}
	}

	/**
	 * Lists the open contract lines of one product class, with quantity lines in [0] and box lines
	 * in [1]. documentUnitId is compared with the contract's vender or delivery warehouse, and
	 * receiptUnitId with PROD_CLS_ID. searchCriteria is a HashMap holding BXI_ENABLED,
	 * QTY_MET_INCLUDED, FULL_SPEC and DOC_TYPE. templateId is the criteria passed to composeSql.
	 */
	@Override
	public boolean listJobDetailByProductClass(BigDecimal documentUnitId,
			BigDecimal receiptUnitId, Object searchCriteria,
			Object templateId, VariantHolder<Object> recordSets,
			VariantHolder<String> exception) {

		try {
			Boolean inclBxiTmp = null;
			boolean inclBxi = false;
			Boolean inclQtyMet = null;
			boolean inclQtyMetTmp = false;
			Boolean fullSpec = null;
			String isDocType = null;

			if (searchCriteria != null) {
				inclBxiTmp = (Boolean) ((HashMap) searchCriteria).get("BXI_ENABLED");
				// Contracts must match BXI_ENABLED exactly, so a false or missing flag lists only
				// contracts whose flag is 'F'.
				inclBxi = inclBxiTmp == null ? false : inclBxiTmp.booleanValue();

				inclQtyMet = (Boolean) ((HashMap) searchCriteria).get("QTY_MET_INCLUDED");
				inclQtyMetTmp = inclQtyMet == null ? false : inclQtyMet.booleanValue();

				fullSpec = (Boolean) ((HashMap) searchCriteria).get("FULL_SPEC");
				// A null or empty DOC_TYPE lists both parts, 'SLC' lists only the SLC part, and
				// any other value lists the IBC part.
				isDocType = (String) ((HashMap) searchCriteria).get("DOC_TYPE");
			}
			// Either slot may be null to skip that listing.
			RecordSet qtyRs = ((RecordSet[]) recordSets.value)[0];
			RecordSet boxRs = ((RecordSet[]) recordSets.value)[1];

			BigDecimal ownerId = (BigDecimal) WaiterFactory.
								 getSession().getContext().getTopic("OWNER_ID");

			SysParameterHome sysParameterBoss = WaiterFactory.
					getWaiter(SysParameterHome.class);

			// 读取系统参数：调配计划是否在用户间共享
			String paramAdmeasurePlanSharedBetweenUsers = sysParameterBoss
					.getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS");
			// When sharing is off, only PG jobs operated by the session user are joined, both as
			// the job columns and as the source of extra products.
			boolean admeasurePlanSharedBetweenUsers = BoolStr
					.getBoolean(paramAdmeasurePlanSharedBetweenUsers);
			BigDecimal userId = (BigDecimal) WaiterFactory.
								getSession().getContext().getTopic("USER_ID");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			StringBuffer additionalClause = new StringBuffer();
			String dataPrivField = sysParameterBoss
					.getValue("SALES_DATA_PRIVILEGE_FIELD");

			VariantHolder viewOwnAuthorizedOnlyHolder = new VariantHolder();
			VariantHolder authorizedUnitIdsHolder = new VariantHolder();

			// SALES_CONTRACT_VIEW decides whether the SLC parts are restricted to the user's
			// permitted ids.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.examine(null, "SALES_CONTRACT_VIEW",
							 viewOwnAuthorizedOnlyHolder,
							 authorizedUnitIdsHolder, exception)) {
				throw new Exception(exception.value);
			}

			// 设置数据权限条件
			if (!((Boolean) viewOwnAuthorizedOnlyHolder.value).booleanValue()) {
				// The ids are joined with commas, and the privilege field chooses VENDEE,
				// WAREHOUSE, both, or either, as in listTask.
				BigDecimal[] ids = (BigDecimal[]) authorizedUnitIdsHolder.
								   value;
				StringBuffer buf2 = new StringBuffer();

				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						buf2.append(",");
					}
					buf2.append(ids[i]);
				}

				additionalClause.append(" AND (");
				// The restriction applies to the SLC parts only.
				if (dataPrivField.equals("VENDEE")) {
					additionalClause.append("B.VENDEE_ID IN (");
					additionalClause.append(buf2 + ")");

				} else if (dataPrivField.equals("WAREHOUSE")) {
					additionalClause.append("B.VDR_WAREH_ID IN (");
					additionalClause.append(buf2 + ")");
				} else if (dataPrivField.equals("VENDEE AND WAREHOUSE")) {
					additionalClause.append("B.VENDEE_ID IN (");
					additionalClause.append(buf2 + ") ");
					additionalClause.append("AND B.VDR_WAREH_ID IN (");
					additionalClause.append(buf2 + ")");
				} else { // VENDEE OR WAREHOUSE
					additionalClause.append("B.VENDEE_ID IN (");
					additionalClause.append(buf2 + ") ");
					additionalClause.append("OR B.VDR_WAREH_ID IN (");
					additionalClause.append(buf2 + ")");
				}

				additionalClause.append(")");
			}

			// 定义RecordSet与ResultSet间的字段对应关系
			HashMap colMapping = new HashMap();

			// Each part is composed, read back as text, and the chosen text is prepared once with
			// ORDER BY DOC_NUM.
			if (qtyRs != null) {
				String slc_Qty_Sql = null;
				String ibc_Qty_Sql = null;

				// 1.当查总营销体系供货合同清算单明细
				colMapping.clear();
				// colMapping makes DOC_DATE, RCV_UNIT_NUM, RCV_WAREH_NUM, END_UNIT_NUM and IS_SPOT
				// filterable through templateId.
				colMapping.put("DOC_DATE", "A.DOC_DATE");
				colMapping.put("RCV_UNIT_NUM", "M.UNIT_NUM");
				colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
				colMapping.put("END_UNIT_NUM", "L.UNIT_NUM");
				colMapping.put("IS_SPOT", "A.IS_SPOT");

				// The SLC inner union takes the contract lines plus, as zero-quantity rows,
				// products on the open PG job that the contract lacks. TASK_QTY uses the
				// listJobDetail rule: QTY when PLAN_CTRL is 'F', else planned, minus delivered and
				// allocated. The > 0 filter is dropped when QTY_MET_INCLUDED is set.
				ProvideHelper
						.composeSql(ns,
									new StringBuilder().
									append("SELECT 'SLC' AS DOC_TYPE, ").append(
											"A.UNIT_ID, ").append("A.DOC_NUM, ").
									append("A.DOC_DATE, ").append("A.REQD_DATE, ").
									append(
											"A.IS_SPOT, ").append(
											"A.SPL_ENABLED, ").
									append("A.BXI_ENABLED, ").append(
											"A.RCV_UNIT_ID, ").append(
											"M.UNIT_NUM AS RCV_UNIT_NUM, ").append(
											"G.UNIT_NAME AS RCV_UNIT_NAME, ").append(
											"A.END_UNIT_ID, ").append(
											"L.UNIT_NUM AS END_UNIT_NUM, ").
									append(
											"K.UNIT_NAME AS END_UNIT_NAME, ").
									append("A.ORD_TYPE, ").append(
											"A.RCV_WAREH_ID, ").append(
											"I.UNIT_NUM AS RCV_WAREH_NUM, ").append(
											"J.UNIT_NAME AS RCV_WAREH_NAME, ").
									append("A.RCV_FSCL_UNIT_ID, ").append(
											"$IIF$(B.SLO_NUM IS NULL, '', ").
									append("'SLO') AS JOB_DOC_TYPE, ").append(
											"B.UNIT_ID " +
											"AS JOB_DOC_UNIT_ID, ").append(
											"B.SLO_NUM AS JOB_DOC_NUM, ").
									append("A.PROD_ID, ").append("A.PROD_CODE, ").
									append(
											"A.PROD_CLS_ID, ").append(
											"F.PROD_CLS_CODE, ").
									append("F.PROD_NAME, ").append(
											"F.SEASON, ").append("F.QTY_DIGIT, ").
									append("F.PROD_CAT_ID, ").append(
											"F.LST_PRICE, ").append(
											"N.PROD_CAT_NAME, ").
									append("A.COLOR_ID, ").append(
											"A.EDITION, ").append("F.SPEC_GRP_ID, ").
									append("A.SPEC_ID, ").append("A.QTY AS CNTR_QTY, ").
									append("A.QTY * A.FNL_PRICE AS CNTR_VAL, ").
									append("$IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
									append(
											"$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))").
									append(
											" - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) AS TASK_QTY, ").
									append(
											"($IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
									append(
											"$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY)) - ").
									append("$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - ").
									append(
											"$IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, ").
									append("C.QTY AS ALLOC_QTY, ").append("C.VAL AS ALLOC_VAL, ").
									append(
											"A.UNIT_PRICE, ").append("A.DISC_RATE, ").append(
											"A.FNL_PRICE, ").
									append("A.TAX_RATE, ").append(
											"A.MK_UNIT_PRICE, ").append(
											"A.REMARKS, ").append("A.DTL_RMK ").
									append("FROM $@ACCESS@(((((((((((($").
									append("(SELECT B.PSC_NUM, B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
									append("B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
									append("A.UNIT_ID, A.SLC_NUM AS DOC_NUM, D.PSO_NUM, ").
									append("B.IS_SPOT, B.SPL_ENABLED, B.PLAN_CTRL, B.BXI_ENABLED, ").
									append("B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, ").
									append("B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.END_UNIT_ID, ").
									append("B.ORD_TYPE, C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
									append("E.COLOR_ID, E.EDITION, E.SPEC_ID, C.QTY, C.DELIV_QTY, ").
									append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, ").
									append("B.REMARKS, C.REMARKS AS DTL_RMK ").
									append("FROM $@ACCESS@(((($").append("SLC A ").
									append("INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
									append(
											"$@ACCESS@)$ ").
									append(
											"INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
									append("D.PROGRESS = '").append("PG").
									append(
											"' AND D.CANCELLED = '").append("F").
									append(
											"' ").
									append(
											admeasurePlanSharedBetweenUsers ?
											"" :
											"AND D.OPR_ID = " + userId).
									append(")")
									.append("$@ACCESS@)$ ").append("INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)").
									append(
											"$@ACCESS@)$ ")
									.append("WHERE A.UNIT_ID = ").append(
											ownerId).append(" ")
									.append("AND B.IMPL_BY_INS = '").append(
											"T").append("' ")
									.append("AND B.IS_PU_ITMD = '").append("F").append(
											"' ")
									.append("AND B.IS_SL_ITMD = '").append(
											"F").append(
											"' ")
									.append("AND B.PROGRESS = '").append(
											"CK").append("' ")
									.append("AND A.SUSPENDED = '").append(
											"F").append("' ")
									.append("AND B.CANCELLED = '").append(
											"F").append(
											"' ")
									.append("AND B.EFFECTIVE = '").append(
											"T").append(
											"' ")
									.append("AND (B.VDR_WAREH_ID = ").append(
											documentUnitId).append(" ")
									.append("OR B.VDR_WAREH_ID IS NULL) ")
									.append("AND E.PROD_CLS_ID = ").append(
											receiptUnitId).
									append(" ")
									.append("AND B.BXI_ENABLED = '").append(
											BoolStr.getString(inclBxi)).
									append(
											"' ")
									.append(additionalClause.toString()).
									append(" ")
									.append(
											"UNION ALL ")
									.append(
											"SELECT B.PSC_NUM, B.DOC_DATE, NULL AS REQD_DATE, ")
									.append("A.UNIT_ID, A.SLC_NUM AS DOC_NUM, D.PSO_NUM, ").append(
											"B.IS_SPOT, B.SPL_ENABLED, ")
									.append(
											"B.PLAN_CTRL, B.BXI_ENABLED, ")
									.append(
											"B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, ")
									.append(
											"B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.END_UNIT_ID, ")
									.append("B.ORD_TYPE, C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
									append(
											"E.COLOR_ID, E.EDITION, E.SPEC_ID, 0 AS QTY, 0 AS DELIV_QTY, ").
									append(
											"C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, NULL AS DTL_RMK ")
									.append("FROM $@ACCESS@(((($").append(
											"SLC A ").
									append(
											"INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
									append(
											"$@ACCESS@)$ ").
									append(
											"INNER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
									append("D.PROGRESS = '").append(
											"PG").
									append(
											"' AND D.CANCELLED = '").append(
											"F").append(
											"' ").
									append(
											admeasurePlanSharedBetweenUsers ?
											"" :
											"AND D.OPR_ID = " + userId).
									append(")")
									.append("$@ACCESS@)$ ")
									.append(
											"INNER JOIN PSO_DTL C ON (D.PSO_NUM = C.PSO_NUM)")
									.append("$@ACCESS@)$ ")
									.append(
											"INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)")
									.append("$@ACCESS@)$ ").
									append("WHERE A.UNIT_ID = ").append(
											ownerId).append(" ")
									.append("AND B.IMPL_BY_INS = '").append(
											"T").append("' ")
									.append("AND B.IS_PU_ITMD = '").append(
											"F").append("' ")
									.append("AND B.IS_SL_ITMD = '").append(
											"F").append("' ")
									.append("AND B.PROGRESS = '").append(
											"CK").append("' ")
									.append("AND A.SUSPENDED = '").append(
											"F").append("' ")
									.append("AND B.CANCELLED = '").append(
											"F").append("' ")
									.append("AND B.EFFECTIVE = '").append(
											"T").append("' ")
									.append(
											"AND (B.VDR_WAREH_ID = ").append(
											documentUnitId).
									append(
											" ")
									.append(
											"OR B.VDR_WAREH_ID IS NULL) ")
									.append(
											"AND E.PROD_CLS_ID = ").append(
											receiptUnitId).append(" ")
									.append(
											"AND B.BXI_ENABLED = '").append(
											BoolStr.getString(inclBxi)).
									append(
											"' ")
									.append(
											additionalClause.toString())
									.append(
											" AND NOT EXISTS (SELECT 1 FROM PSC_DTL Z ")
									.append(
											"WHERE Z.PSC_NUM = B.PSC_NUM AND Z.PROD_ID = C.PROD_ID)")
									.append(") ")
									.append("A ")
									.append(
											"LEFT OUTER JOIN SLO B ON (A.PSO_NUM = B.PSO_NUM)")
									.append("$@ACCESS@)$ ")
									.append(
											"LEFT OUTER JOIN PSO_DTL C ON (A.PSO_NUM = C.PSO_NUM AND A.PROD_ID = C.PROD_ID)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN ").append("(SELECT A.PSC_NUM, B.PROD_ID, ").append(
											"SUM($IIF$(A.PSO_KIND = '").append("P")
									.append(
											"', B.QTY, 0)) AS PLAN_QTY, ")
									.append(
											"SUM($IIF$(A.PSO_KIND = '").append("T")
									.append("', B.QTY, 0)) AS ADM_QTY ")
									.append(
											"FROM PSO A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) ")
									.append("WHERE A.PROGRESS IN ('").append(
											"CN").append("','")
									.append("EK").append("','").append(
											"RK").append("','")
									.append("CK").append("','").append("DG")
									.append("') AND A.CANCELLED = '").append(
											"F").append("' ")
									.append(
											"GROUP BY A.PSC_NUM, B.PROD_ID")
									.append(") D ON (A.PSC_NUM = D.PSC_NUM AND A.PROD_ID = D.PROD_ID)").
									append(
											"$@ACCESS@)$ ")
									.append(
											"INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
									.append("$@ACCESS@)$ ")
									.append(
											"LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_UNIT_ID = G.UNIT_ID)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.RCV_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT K ON (A.END_UNIT_ID = K.UNIT_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.END_UNIT_ID = L.UNIT_ID AND A.RCV_UNIT_ID = L.OWNER_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN PROD_CAT N ON (F.PROD_CAT_ID = N.PROD_CAT_ID)").
									append("$@ACCESS@)$").toString(),
									inclQtyMetTmp ? "" :
									"$IIF$(A.PLAN_CTRL = 'F', A.QTY, $IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))" +
									" - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) > 0",
									"", "", "", templateId, colMapping);

					// getSql returns the composed SLC text, so the IBC part can be composed on the
					// same statement and the two joined.
					slc_Qty_Sql = ns.getSql();

				// 2.批发/分销合同调拨单明细
				colMapping.clear();
				// For IBC, END_UNIT_NUM maps to the empty literal, so a filter on it compares
				// against ''.
				colMapping.put("DOC_DATE", "A.DOC_DATE");
				colMapping.put("RCV_UNIT_NUM", "G.UNIT_CODE");
				colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
				colMapping.put("END_UNIT_NUM", "''");
				colMapping.put("IS_SPOT", "A.IS_SPOT");

				// The IBC part has the same layout without the privilege clause. The receiving
				// unit number comes from SYS_UNIT.UNIT_CODE, and planned and allocated quantities
				// come from IBO rows in CN, CK or DG.
				ProvideHelper
						.composeSql(ns,
									new StringBuilder().
									append("SELECT 'IBC' AS DOC_TYPE, ").append(
											"A.UNIT_ID, ").append("A.DOC_NUM, ").
									append("A.DOC_DATE, ").append("A.REQD_DATE, ").
									append(
											"A.IS_SPOT, ").append(
											"A.SPL_ENABLED, ").
									append("A.BXI_ENABLED, ").append(
											"A.RCV_UNIT_ID, ").append(
											"G.UNIT_CODE AS RCV_UNIT_NUM, ").
									append(
											"G.UNIT_NAME AS RCV_UNIT_NAME, ").
									append("A.END_UNIT_ID, ").append(
											"$IIF$(I.UNIT_NUM IS NULL, ").append(
											"I.UNIT_NUM, NULL) AS END_UNIT_NUM, ").
									append("$IIF$(J.UNIT_NAME IS NULL, ").
									append(
											"J.UNIT_NAME, NULL) AS END_UNIT_NAME, ").
									append("A.ORD_TYPE, ").append(
											"A.RCV_WAREH_ID, ").append(
											"I.UNIT_NUM AS RCV_WAREH_NUM, ").
									append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
									append(
											"A.RCV_FSCL_UNIT_ID, ").append(
											"$IIF$(A.IBO_NUM IS NULL, '', ").
									append("'IBO') AS JOB_DOC_TYPE, ").append(
											"A.UNIT_ID " +
											"AS JOB_DOC_UNIT_ID, ").append(
											"A.IBO_NUM AS JOB_DOC_NUM, ").
									append("A.PROD_ID, ").append("A.PROD_CODE, ").
									append(
											"A.PROD_CLS_ID, ").append(
											"F.PROD_CLS_CODE, ").
									append("F.PROD_NAME, ").append(
											"F.SEASON, ").append("F.QTY_DIGIT, ").
									append("F.PROD_CAT_ID, ").append(
											"F.LST_PRICE, ").append(
											"K.PROD_CAT_NAME, ").
									append("A.COLOR_ID, ").append(
											"A.EDITION, ").append("F.SPEC_GRP_ID, ").
									append("A.SPEC_ID, ").append("A.QTY AS CNTR_QTY, ").
									append("A.QTY * A.FNL_PRICE AS CNTR_VAL, ").
									append("$IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
									append(
											"$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))").
									append(
											" - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) AS TASK_QTY, ").
									append(
											"($IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
									append(
											"$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY)) - ").
									append("$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - ").
									append(
											"$IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, ").
									append("C.QTY AS ALLOC_QTY, ").append("C.VAL AS ALLOC_VAL, ").
									append(
											"A.UNIT_PRICE, ").append("A.DISC_RATE, ").append(
											"A.FNL_PRICE, ").
									append("A.TAX_RATE, ").append(
											"A.MK_UNIT_PRICE, ").append(
											"A.REMARKS, A.DTL_RMK ")
									.append("FROM $@ACCESS@(((((((($").append(
											"(SELECT B.UNIT_ID, B.IBC_NUM " +
											"AS DOC_NUM, ").append(
											"B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
									append("B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
									append(
											"D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
									append(
											"B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
									append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
									append(
											"B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, ").
									append(
											"B.RCV_WAREH_ID, NULL) AS END_UNIT_ID, ").
									append("C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
									append("E.COLOR_ID, E.EDITION, E.SPEC_ID, ").append("C.QTY, C.DELIV_QTY, ").
									append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, ").
									append(
											"C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, C.REMARKS AS DTL_RMK ").
									append(
											"FROM $@ACCESS@((($").append("IBC B INNER JOIN IBC_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)").
									append(
											"$@ACCESS@)$ ").
									append("LEFT OUTER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = 'PG' AND D.CANCELLED = 'F'").
									append(
											admeasurePlanSharedBetweenUsers ?
											"" :
											" AND D.OPR_ID = " + userId).
									append(")")
									.append("$@ACCESS@)$ ")
									.append(
											"INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)")
									.append("$@ACCESS@)$ ")
									.append("WHERE B.UNIT_ID = ").append(
											ownerId).append(" ")
									.append(
											"AND B.IMPL_BY_INS = '").append("T")
									.append(
											"' ")
									.append(
											"AND B.PROGRESS = '").append("CK")
									.append("' ").append(
											"AND B.SUSPENDED = '").append(
											"F")
									.append("' ").append(
											"AND B.CANCELLED = '").append("F")
									.append("' ").append("AND B.EFFECTIVE = '").
									append("T")
									.append("' ").append(
											"AND (B.DELIV_WAREH_ID = ").append(
											documentUnitId).
									append(
											" ")
									.append(
											"OR B.DELIV_WAREH_ID IS NULL) ")
									.append(
											"AND E.PROD_CLS_ID = ").append(
											receiptUnitId).append(" ")
									.append(
											"AND B.BXI_ENABLED = '").append(
											BoolStr.getString(inclBxi)).
									append("' ").
									append(" UNION ALL ").
									append("SELECT B.UNIT_ID, B.IBC_NUM AS DOC_NUM, B.DOC_DATE, NULL AS REQD_DATE, ").
									append("D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
									append("B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
									append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
									append("B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, B.RCV_WAREH_ID, NULL) AS END_UNIT_ID, ").
									append("C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
									append("E.COLOR_ID, E.EDITION, E.SPEC_ID, 0 AS QTY, 0 AS DELIV_QTY, ").
									append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, NULL AS DTL_RMK ").
									append("FROM $@ACCESS@((($").append("IBC B ").
									append("INNER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = '").append("PG").
									append("' AND D.CANCELLED = '").append("F").
									append("'").
									append(admeasurePlanSharedBetweenUsers ?
										   "" :
										   " AND D.OPR_ID = " + userId).
									append(")$@ACCESS@)$ ").
									append("INNER JOIN IBO_DTL C ON (D.UNIT_ID = C.UNIT_ID AND D.IBO_NUM = C.IBO_NUM)$@ACCESS@)$ ").
									append("INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)$@ACCESS@)$ ").
									append("WHERE B.UNIT_ID = ").append(ownerId).append(" ").
									append("AND B.IMPL_BY_INS = '").append("T").append("' ").
									append("AND B.PROGRESS = '").append("CK").append("' ").
									append("AND B.SUSPENDED = '").append("F").append("' ").
									append("AND B.CANCELLED = '").append("F").append("' ").
									append("AND B.EFFECTIVE = '").append("T").append("' ").
									append("AND (B.DELIV_WAREH_ID = ").append(documentUnitId).append(" ").
									append("OR B.DELIV_WAREH_ID IS NULL) ").
									append("AND E.PROD_CLS_ID = ").append(receiptUnitId).append(" ").
									append("AND B.BXI_ENABLED = '").append(BoolStr.getString(inclBxi)).append("' ").
									append(") A ").
									append("LEFT OUTER JOIN IBO_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM AND A.PROD_ID = C.PROD_ID)$@ACCESS@)$ ").
									append("LEFT OUTER JOIN ").
									append(
											"(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ").append("SUM($IIF$(A.IBO_KIND = '").append(
											"P")
									.append(
											"', B.QTY, 0)) AS PLAN_QTY, ")
									.append(
											"SUM($IIF$(A.IBO_KIND = '").append("T")
									.append("', B.QTY, 0)) AS ADM_QTY ")
									.append(
											"FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ")
									.append("WHERE A.PROGRESS IN ('").append(
											"CN").append("','")
									.append("CK").append("','").append("DG")
									.append("') AND A.CANCELLED = '").append(
											"F").append("' ")
									.append(
											"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID")
									.append(") D ON (A.UNIT_ID = D.UNIT_ID " +
													"AND A.DOC_NUM = D.IBC_NUM AND A.PROD_ID = D.PROD_ID)").
									append(
											"$@ACCESS@)$ ")
									.append(
											"INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
									.append("$@ACCESS@)$ ")
									.append(
											"LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN PROD_CAT K ON (F.PROD_CAT_ID = K.PROD_CAT_ID)").
									append("$@ACCESS@)$").toString(),
									inclQtyMetTmp ? "" :
									"$IIF$(A.PLAN_CTRL = 'F', A.QTY, $IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))" +
									" - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) > 0",
									"", "", "", templateId, colMapping);

					ibc_Qty_Sql = ns.getSql();

					// Both parts end with ORDER BY DOC_NUM, and with both unioned the output
					// column name is used.
					if (isDocType == null || isDocType.length() == 0) {
						// Union all
						ns.prepare(new StringBuilder(slc_Qty_Sql).append(" UNION ALL ")
								   .append(ibc_Qty_Sql)
								   .append(" ORDER BY DOC_NUM").toString());
					} else {
						if (isDocType.equals("SLC")) {
							ns.prepare(new StringBuilder(slc_Qty_Sql).
									append(" ORDER BY DOC_NUM").toString());
						} else {
							ns.prepare(new StringBuilder(ibc_Qty_Sql).
									append(" ORDER BY DOC_NUM").toString());
						}
					}

					// Quantity rows land in qtyRs before the box part reuses the statement.
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), qtyRs);


			}

			// 定义RecordSet与ResultSet间的字段对应关系
			if (boxRs != null) {
				// The box parts are built the same way: two compositions, the chosen text prepared
				// once.
				String slc_Box_Sql = null;

				// 3.编码级(箱数)营销体系供货合同清算单明细
				colMapping.clear();
				colMapping.put("DOC_DATE", "A.DOC_DATE");
				colMapping.put("RCV_UNIT_NUM", "M.UNIT_NUM");
				colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
				colMapping.put("END_UNIT_NUM", "L.UNIT_NUM");
				colMapping.put("IS_SPOT", "A.IS_SPOT");

				// The SLC box part reads PSC_BXI lines at class, color, edition and EGN_STR level,
				// priced from the MAX over the contract's PSC_DTL lines in that class, with
				// TASK_BOX computed like TASK_QTY. It also requires BXI_ENABLED 'T', so together
				// with the match on the criteria flag it returns rows only when BXI_ENABLED is
				// true.
				ProvideHelper
						.composeSql(ns,
									new StringBuilder().
									append(
											"SELECT 'SLC' AS DOC_TYPE, ").append(
											"A.UNIT_ID, ").append("A.DOC_NUM, ").
									append("A.DOC_DATE, ").append("A.REQD_DATE, ").
									append(
											"A.IS_SPOT, ").append(
											"A.SPL_ENABLED, ").
									append("A.BXI_ENABLED, ").append(
											"A.RCV_UNIT_ID, ").append(
											"M.UNIT_NUM AS RCV_UNIT_NUM, ").
									append(
											"G.UNIT_NAME AS RCV_UNIT_NAME, ").
									append("A.END_UNIT_ID, ").append(
											"L.UNIT_NUM AS END_UNIT_NUM, ").
									append("K.UNIT_NAME AS END_UNIT_NAME, ").
									append(
											"A.ORD_TYPE, ").append(
											"A.RCV_WAREH_ID, ").append(
											"I.UNIT_NUM AS RCV_WAREH_NUM, ").
									append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
									append(
											"A.RCV_FSCL_UNIT_ID, ").append(
											"$IIF$(B.SLO_NUM IS NULL, '', ").
									append("'SLO') AS JOB_DOC_TYPE, ").append(
											"B.UNIT_ID " +
											"AS JOB_DOC_UNIT_ID, ").append(
											"B.SLO_NUM AS JOB_DOC_NUM, ").
									append("A.PROD_CLS_ID, ").append("F.PROD_CLS_CODE, ").
									append("F.PROD_NAME, ").append(
											"F.SEASON, ").append("F.PROD_CAT_ID, ").
									append(
											"F.LST_PRICE, ").append("N.PROD_CAT_NAME, ").
									append(
											"F.QTY_DIGIT, ").append("F.SPEC_GRP_ID, ").
									append(
											"A.COLOR_ID, ").append("A.EDITION, ").
									append(
											"A.EGN_STR, ").append(
											"A.SAT_ID, ").
									append("A.UNIT_QTY, ").append(
											"A.BOX AS CNTR_BOX, ").
									append("$IIF$(A.PLAN_CTRL = 'F', A.BOX, ").
									append(
											"$IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))").
									append(
											" - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
											"$IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) AS TASK_BOX, ").
									append("C.BOX AS ALLOC_BOX, ").append(
											"E.UNIT_PRICE, ").append(
											"E.DISC_RATE, ").
									append(
											"E.FNL_PRICE, ").append("E.TAX_RATE, ").
									append(
											"E.MK_UNIT_PRICE, ").append("A.REMARKS, ").
									append("A.DTL_RMK ").append("FROM $@ACCESS@((((((((((((($ ").
									append("(SELECT A.SLC_NUM AS DOC_NUM, B.PSC_NUM, ").
									append(
											"B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").append(
											"B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
									append(
											"D.PSO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
									append(
											"B.PLAN_CTRL, B.BXI_ENABLED, A.UNIT_ID, B.VENDEE_ID AS RCV_UNIT_ID, ").
									append(
											"B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, ").
									append("B.END_UNIT_ID, B.ORD_TYPE, ").
									append(
											"C.PROD_CLS_ID, C.COLOR_ID, ").append(
											"C.EDITION, ").append("C.EGN_STR, ").
									append(
											"C.SAT_ID, C.UNIT_QTY, ").append(
											"C.BOX, C.DELIV_BOX, ").
									append("B.REMARKS, C.REMARKS AS DTL_RMK ").
									append("FROM $@ACCESS@((($").append("SLC A ").
									append("INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
									append(
											"$@ACCESS@)$ ").
									append(
											"INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
									append("D.PROGRESS = '").append("PG").
									append(
											"' AND D.CANCELLED = '").append("F").
									append(
											"'")
									.append(
											admeasurePlanSharedBetweenUsers ?
											"" : " AND D.OPR_ID = " + userId).
									append(
											")")
									.append("$@ACCESS@)$ ")
									.append("WHERE A.UNIT_ID = ").append(
											ownerId).append(" ")
									.append("AND B.IMPL_BY_INS = '").append(
											"T").append("' ")
									.append("AND B.IS_PU_ITMD = '").append("F").append(
											"' ")
									.append("AND B.IS_SL_ITMD = '").append(
											"F").append(
											"' ")
									.append("AND B.PROGRESS = '").append(
											"CK").append("' ")
									.append("AND A.SUSPENDED = '").append(
											"F").append("' ")
									.append("AND B.EFFECTIVE = '").append(
											"T").append(
											"' ")
									.append("AND B.CANCELLED = '").append("F")
									.append("' ")
									.append("AND B.BXI_ENABLED = '").append("T")
									.append("' ")
									.append("AND (B.VDR_WAREH_ID = ").append(
											documentUnitId).append(" ")
									.append("OR B.VDR_WAREH_ID IS NULL) ")
									.append("AND C.PROD_CLS_ID = ").append(
											receiptUnitId).append(" ")
									.append("AND B.BXI_ENABLED = '").append(
											BoolStr.getString(inclBxi)).append(
											"' ")
									.append(additionalClause.toString()).
									append(
											") ")
									.append("A ")
									.append(
											"LEFT OUTER JOIN SLO B ON (A.PSO_NUM = B.PSO_NUM)")
									.append("$@ACCESS@)$ ")
									.append(
											"LEFT OUTER JOIN PSO_BXI C ON (A.PSO_NUM = C.PSO_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID ")
									.append(
											"AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN ").
									append(
											"(SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, ").
									append("SUM($IIF$(A.PSO_KIND = '").append(
											"P").append("', B.BOX, 0)) AS PLAN_BOX, ").append(
											"SUM($IIF$(A.PSO_KIND = '").append(
											"T").append("', B.BOX, 0)) AS ADM_BOX ").
									append("FROM PSO A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) ").
									append("WHERE A.PROGRESS IN ('").append("CN").
									append(
											"','").
									append(
											"EK").append(
											"','").
									append(
											"RK").append("','").
									append(
											"CK").append("','").
									append(
											"DG").append("') AND A.CANCELLED = '").
									append("F").append("' ").append(
											"GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR").
									append(
											") D ON (A.PSC_NUM = D.PSC_NUM AND A.PROD_CLS_ID = D.PROD_CLS_ID ").
									append(
											"AND A.COLOR_ID = D.COLOR_ID AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN ").
									append(
											"(SELECT A.PSC_NUM, B.PROD_CLS_ID, ").
									append("MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) " +
										   "AS DISC_RATE, ").append(
											"MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) " +
											"AS TAX_RATE, ").
									append(
											"MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE ").
									append("FROM PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) ").
									append("GROUP BY A.PSC_NUM, B.PROD_CLS_ID").append(
											") E ON (A.PSC_NUM = E.PSC_NUM AND A.PROD_CLS_ID = E.PROD_CLS_ID)").
									append("$@ACCESS@)$ ").append(
											"INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)").
									append(
											"$@ACCESS@)$ ")
									.append(
											"LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_UNIT_ID = G.UNIT_ID)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.RCV_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)").
									append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT K ON (A.END_UNIT_ID = K.UNIT_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.END_UNIT_ID = L.UNIT_ID AND A.UNIT_ID = L.OWNER_ID)").
									append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN PROD_CAT N ON (F.PROD_CAT_ID = N.PROD_CAT_ID)").
									append("$@ACCESS@)$").toString(),
									inclQtyMetTmp ? "" :
									"$IIF$(A.PLAN_CTRL = 'F', A.BOX, $IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))" +
									" - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) > 0",
									"", "", "", templateId, colMapping);

					// The SLC box text is kept so it can be unioned with the IBC box text.
					slc_Box_Sql = ns.getSql();

				// 4.编码级(箱数)批发/分销合同调拨单明细
				colMapping.clear();
				colMapping.put("DOC_DATE", "A.DOC_DATE");
				colMapping.put("RCV_UNIT_NUM", "G.UNIT_CODE");
				colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
				colMapping.put("END_UNIT_NUM", "''");
				colMapping.put("IS_SPOT", "A.IS_SPOT");

				String ibc_Box_Sql = null;
				// The IBC box part reads IBC_BXI lines, takes prices from the per-class MAX over
				// IBC_DTL, and takes planned and allocated boxes from IBO_BXI in CN, CK or DG.
				ProvideHelper
						.composeSql(ns,
									new StringBuilder().
									append("SELECT 'IBC' AS DOC_TYPE, ").append(
											"A.UNIT_ID, ").append("A.DOC_NUM, ").
									append("A.DOC_DATE, ").append("A.REQD_DATE, ").
									append(
											"A.IS_SPOT, ").append(
											"A.SPL_ENABLED, ").
									append("A.BXI_ENABLED, ").append(
											"A.RCV_UNIT_ID, ").append(
											"G.UNIT_CODE AS RCV_UNIT_NUM, ").
									append(
											"G.UNIT_NAME AS RCV_UNIT_NAME, ").
									append("A.END_UNIT_ID, ").append(
											"$IIF$(I.UNIT_NUM IS NULL, ").append(
											"I.UNIT_NUM, NULL) AS END_UNIT_NUM, ").
									append("$IIF$(J.UNIT_NAME IS NULL, ").
									append(
											"J.UNIT_NAME, NULL) AS END_UNIT_NAME, ").
									append("A.ORD_TYPE, ").append(
											"A.RCV_WAREH_ID, ").append(
											"I.UNIT_NUM AS RCV_WAREH_NUM, ").
									append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
									append(
											"A.RCV_FSCL_UNIT_ID, ").append(
											"$IIF$(A.IBO_NUM IS NULL, '', ").
									append("'IBO') AS JOB_DOC_TYPE, ").append(
											"A.UNIT_ID " +
											"AS JOB_DOC_UNIT_ID, ").append(
											"A.IBO_NUM AS JOB_DOC_NUM, ").
									append("A.PROD_CLS_ID, ").append("F.PROD_CLS_CODE, ").
									append("F.PROD_NAME, ").append(
											"F.SEASON, ").append("F.PROD_CAT_ID, ").
									append(
											"F.LST_PRICE, ").append("K.PROD_CAT_NAME, ").
									append(
											"F.QTY_DIGIT, ").append("F.SPEC_GRP_ID, ").
									append(
											"A.COLOR_ID, ").append("A.EDITION, ").
									append(
											"A.EGN_STR, ").append(
											"A.SAT_ID, ").
									append("A.UNIT_QTY, ").append(
											"A.BOX AS CNTR_BOX, ").
									append("$IIF$(A.PLAN_CTRL = 'F', A.BOX, ").
									append(
											"$IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))").
									append(" - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
										   "$IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) AS TASK_BOX, ").
									append("C.BOX AS ALLOC_BOX, ").append(
											"E.UNIT_PRICE, ").append(
											"E.DISC_RATE, ").
									append(
											"E.FNL_PRICE, ").append("E.TAX_RATE, ").
									append(
											"E.MK_UNIT_PRICE, ").append(
											"A.REMARKS, ").append("A.DTL_RMK ")
									.append("FROM $@ACCESS@((((((((($").append(
											"(SELECT B.UNIT_ID, B.IBC_NUM AS DOC_NUM, ").
									append(
											"B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
									append(
											"B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").append(
											"D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
									append(
											"B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
									append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
									append(
											"B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, ").append(
											"B.RCV_WAREH_ID, NULL) " +
											"AS END_UNIT_ID, C.PROD_CLS_ID, ").
									append("C.COLOR_ID, C.EDITION, C.EGN_STR, ").append(
											"C.SAT_ID, C.UNIT_QTY, ").
									append(
											"C.BOX, C.DELIV_BOX, B.REMARKS, ").
									append("C.REMARKS AS DTL_RMK FROM $@ACCESS@(($").
									append("IBC B INNER JOIN IBC_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)").
									append("$@ACCESS@)$ ").
									append("LEFT OUTER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = 'PG' AND D.CANCELLED = 'F'").
									append(
											admeasurePlanSharedBetweenUsers ?
											"" : " AND D.OPR_ID = " + userId).
									append(
											")")
									.append("$@ACCESS@)$ ")
									.append("WHERE B.UNIT_ID = ").append(
											ownerId).append(" ")
									.append(
											"AND B.IMPL_BY_INS = '").append("T")
									.append(
											"' ")
									.append(
											"AND B.PROGRESS = '").append("CK")
									.append("' ").append(
											"AND B.SUSPENDED = '").append(
											"F")
									.append("' ").append(
											"AND B.CANCELLED = '").append("F")
									.append("' ").append("AND B.EFFECTIVE = '").
									append("T")
									.append("' ").append(
											"AND B.BXI_ENABLED = '").append("T").
									append("' ")
									.append(
											"AND (B.DELIV_WAREH_ID = ").append(
											documentUnitId).
									append(
											" ")
									.append(
											"OR B.DELIV_WAREH_ID IS NULL) ")
									.append(
											"AND C.PROD_CLS_ID = ").append(
											receiptUnitId).append(" ")
									.append(
											"AND B.BXI_ENABLED = '").append(
											BoolStr.getString(inclBxi)).
									append(
											"' ")
									.append(") A ")
									.append(
											"LEFT OUTER JOIN IBO_BXI C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM ")
									.append(
											"AND A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID ")
									.append(
											"AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN ").append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, ").
									append(
											"B.COLOR_ID, B.EDITION, B.EGN_STR, ").
									append("SUM($IIF$(A.IBO_KIND = '").append("P").
									append(
											"', B.BOX, 0)) AS PLAN_BOX, ").append("SUM($IIF$(A.IBO_KIND = '").
									append("T")
									.append(
											"', B.BOX, 0)) AS ADM_BOX ").append(
											"FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ").append(
											"WHERE A.PROGRESS IN ('").append(
											"CN").append(
											"','")
									.append("CK").append("','").append("DG")
									.append(
											"') AND A.CANCELLED = '").append("F").
									append("' ").append(
											"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR").
									append(
											") D ON (A.UNIT_ID = D.UNIT_ID AND A.DOC_NUM = D.IBC_NUM ").
									append(
											"AND A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID ").
									append(
											"AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN ").append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, ").
									append(
											"MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, ").
									append(
											"MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, ").
									append(
											"MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE ")
									.append(
											"FROM IBC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) ").
									append(
											"GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID").append(
											") E ON (A.UNIT_ID = E.UNIT_ID AND A.DOC_NUM = E.IBC_NUM AND A.PROD_CLS_ID = E.PROD_CLS_ID)").
									append("$@ACCESS@)$ ")
									.append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)")
									.append("$@ACCESS@)$ ").append(
											"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
									append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)")
									.append("$@ACCESS@)$ ")
									.append("LEFT OUTER JOIN PROD_CAT K ON (F.PROD_CAT_ID = K.PROD_CAT_ID)")
									.append("$@ACCESS@)$").toString(),
									inclQtyMetTmp ? "" :
									"$IIF$(A.PLAN_CTRL = 'F', A.BOX, $IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))" +
									" - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) > 0",
									"", "", "", templateId, colMapping);

					ibc_Box_Sql = ns.getSql();

					// The DOC_TYPE rule is the same as for quantity lines.
					if (isDocType == null || isDocType.length() == 0) {
						// Union all
						ns.prepare(new StringBuilder(slc_Box_Sql).append(" UNION ALL ")
								   .append(ibc_Box_Sql)
								   .append(" ORDER BY DOC_NUM").toString());
					} else {
						if (isDocType.equals("SLC")) {
							ns.prepare(new StringBuilder(slc_Box_Sql).
									append(" ORDER BY DOC_NUM").toString());
						} else {
							ns.prepare(new StringBuilder(ibc_Box_Sql).
									append(" ORDER BY DOC_NUM").toString());
						}
					}
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);
			}
			// If both qtyRs and boxRs were null, the statement is closed unused.
			ns.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, exception);
			return false;
		}
	}

	/** Numbers the order lines appended by the allocation (no LINE_NUM yet) after the order's highest line. */
	private static void numberLines(RecordSet lines) {
		BigDecimal last = BigDecimal.ZERO;
		for (int i = 0; i < lines.recordCount(); i++) {
			RecordField lineNum = lines.getRecord(i).getField("LINE_NUM");
			if (lineNum != null && !lineNum.isNull() && lineNum.getNumber().compareTo(last) > 0) {
				last = lineNum.getNumber();
			}
		}
		// The second pass writes into the records themselves, so the caller's next delta sees the
		// numbers.
		for (int i = 0; i < lines.recordCount(); i++) {
			RecordField lineNum = lines.getRecord(i).getField("LINE_NUM");
			if (lineNum != null && lineNum.isNull()) {
				last = last.add(BigDecimal.ONE);
				lineNum.setNumber(last);
			}
		}
	}

	/**
	 * Checks the caller's rights, links the allocation details to job documents
	 * (starting new jobs where none is set yet), and writes the quantity and box
	 * lines back to the sales or internal orders of those job documents.
	 */
	@Override
	public boolean flushJobDetail(BigDecimal warehId, Object[][] org3Dim,
			Object org4Dim, VariantHolder<Object> newCuDim,
			VariantHolder<String> errorDim) throws RemoteException {
		// org3Dim lists the {job type, job number} rows to write, or is null to derive them from
		// the deltas. org4Dim is a DeltaRecordSet array with quantity allocations at [0] and box
		// allocations at [1]. newCuDim, when given, receives both deltas after job numbers are
		// filled in.
		BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

		SysUserPaHome sysUser = null;
		boolean originalPasskey = false;

		try {
			sysUser = WaiterFactory.getWaiter(SysUserPaHome.class);

			// The rights check is scoped to warehId, which is also the warehouse given to any job
			// started below.
			if (!sysUser.validate(null, "DOCUMENT_ADMEASURE", warehId, errorDim) &&
					!sysUser.validate(null, "PRODUCT_ADMEASURE", warehId, errorDim)) {
				throw new Exception(errorDim.value);
			}

			// The passkey is granted once, before any order is read or written.
			originalPasskey = sysUser.hasPasskey();
			sysUser.grantPasskey();

			// Both deltas must be present in the array. The record states used below are 1 for
			// inserted rows, 2 for updated rows with an old record, and 3 for removed rows.
			DeltaRecordSet docSet = ((DeltaRecordSet[])org4Dim)[0];
			DeltaRecordSet boxSet = ((DeltaRecordSet[])org4Dim)[1];
			SalesOrderHome salesOrder = null;
			InternalOrderHome internalOrder = null;
			BigDecimal owner = ownerId;

			// 先判断各单据是否有分配 (I: 有分配, O: 无分配), 数量与盒分别判断
			HashMap docDecision = new HashMap();
			HashMap boxDecision = new HashMap();

			// Per source document keyed TYPE:NUM, such as SLC:A1, the decision is 'O' when every
			// row is either an insert with null or zero ALLOC_QTY or an update whose old and new
			// ALLOC_QTY are both null or zero. Any other row, deletes included, marks 'I', and 'I'
			// is never downgraded. Example: an insert at 0 plus an update from 5 to 0 gives 'I',
			// because the old value was 5.
			if (org3Dim == null) {
				for (int i = docSet.recordCount() - 1; i >= 0; --i) {
					Record record = docSet.getNewRecord(i);
					String docId = record.getField("DOC_TYPE").getString() + ":" +
							record.getField("DOC_NUM").getString();

					if ((docSet.getState(i) == 1 && (record.getField("ALLOC_QTY").isNull() ||
							record.getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0))
							||
							(docSet.getState(i) == 2 && (record.getField("ALLOC_QTY").isNull() ||
							record.getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0)
							&& (docSet.getOldRecord(i).getField("ALLOC_QTY").isNull() ||
							docSet.getOldRecord(i).getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0))
							) {
						// An 'O' is written only when no 'I' was recorded, so the order in which
						// rows are visited does not change the result.
						if (docDecision.get(docId) == null ||
								!((String) docDecision.get(docId)).equals("I")) {
							docDecision.put(docId, "O");
						}
					} else {
						docDecision.put(docId, "I");
					}
				}

				// Boxes are decided separately using ALLOC_BOX, so a document can be 'O' for
				// quantity and 'I' for boxes.
				for (int i = boxSet.recordCount() - 1; i >= 0; --i) {
					Record record = boxSet.getNewRecord(i);
					String docId = record.getField("DOC_TYPE").getString() + ":" +
							record.getField("DOC_NUM").getString();

					if ((boxSet.getState(i) == 1 && (record.getField("ALLOC_BOX").isNull() ||
							record.getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0))
							||
							(boxSet.getState(i) == 2 && (record.getField("ALLOC_BOX").isNull() ||
							record.getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0)
							&& (boxSet.getOldRecord(i).getField("ALLOC_BOX").isNull() ||
							boxSet.getOldRecord(i).getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0))
							) {
						if (boxDecision.get(docId) == null ||
								!((String) boxDecision.get(docId)).equals("I")) {
							boxDecision.put(docId, "O");
						}
					} else {
						boxDecision.put(docId, "I");
					}
				}

				Record[] qtyList = null;
				Index qtyIndex = null;

				// The index on DOC_TYPE, DOC_NUM, JOB_DOC_TYPE and JOB_DOC_NUM serves both the
				// group walk and the lookup of all records of one document by its first two keys.
				if (docSet != null) {
					qtyIndex = new Index(new String[] {"DOC_TYPE", "DOC_NUM",
															 "JOB_DOC_TYPE", "JOB_DOC_NUM"});
					qtyIndex.build(docSet.getNewRecordSet());
					qtyList = qtyIndex.list();
				}

				if (qtyList == null) {
					qtyList = new Record[0];
				}

				Record[] boxList = null;
				Index boxIndex = null;

				if (boxSet != null) {
					boxIndex = new Index(new String[] {"DOC_TYPE", "DOC_NUM",
															 "JOB_DOC_TYPE", "JOB_DOC_NUM"});
					boxIndex.build(boxSet.getNewRecordSet());
					boxList = boxIndex.list();
				}

				if (boxList == null) {
					boxList = new Record[0];
				}

				ArrayList jobDocList = new ArrayList();

				// 优先通过盒分配生成名细, 没有盒分配的, 再通过量分配生成
				Record[] list = (boxList.length > 0 ? boxList : qtyList);

				// The loop walks groups of one document and job. A group is skipped when the
				// document's decision is 'O'; otherwise its job is reused or started, and the
				// inner loop moves i to the group's last record.
				for (int i = 0; i < list.length; ++i) {
					Record record = list[i];
					String docType = record.getField("DOC_TYPE").getString();
					String docNum = record.getField("DOC_NUM").getString();
					boolean skip = true;

					// Box decisions rule whenever box rows exist, and quantity decisions rule
					// otherwise. A document with no decision entry is treated as 'I'.
					if ((boxList.length > 0 && (boxDecision.get(docType + ":" + docNum) == null ||
							!((String) boxDecision.get(docType + ":" + docNum)).equals("O")))
							|| (boxList.length == 0 && (docDecision.get(docType + ":" + docNum) == null ||
							!((String) docDecision.get(docType + ":" + docNum)).equals("O")))) {
						skip = false;
					}

					if (skip) {
						continue;
					}

					String jobDocType;
					String jobDocNum;

					// A missing job number starts a new job through the AdmeasureUnitHome waiter
					// for this warehouse, using the record's REMARKS, and takes the returned type
					// and number.
					if (record.getField("JOB_DOC_NUM").isNull()) {
						HashMap master = new HashMap();
						master.put("WAREH_ID", warehId);
						Object[][] details = new Object[1][3];
						details[0][0] = docType;
						details[0][1] = docNum;
						details[0][2] = record.getField("REMARKS").getString();

						VariantHolder holder = new VariantHolder();
						Object[][] cuDim = new Object[1][3];
						holder.value = cuDim;

						if (!WaiterFactory.getWaiter(AdmeasureUnitHome.class).
								startJob(details, master, holder, errorDim)) {
							// A failed start aborts the whole flush with a RemoteException
							// carrying its message.
							throw new RemoteException(errorDim.value);
						}

						jobDocType = (String)cuDim[0][0];
						jobDocNum = (String)cuDim[0][1];
					} else {
						jobDocType = record.getField("JOB_DOC_TYPE").getString();
						jobDocNum = record.getField("JOB_DOC_NUM").getString();
					}

					// jobDocList collects one entry per group in list order, and it becomes
					// org3Dim for the write phase.
					jobDocList.add(new Object[] {jobDocType, jobDocNum});

					// 将属于同一单据的进行分配关联工作单据号
					if (record.getField("JOB_DOC_NUM").isNull()) {
						// All quantity and box records of the document receive the new job, so
						// both sets point at the same order. list with the two leading keys
						// returns them.
						if (qtyIndex != null) {
							Record[] subQtyList = qtyIndex.list(new Object[] {docType, docNum});
							if (subQtyList != null) {
								for (Record subRecord : subQtyList) {
									subRecord.getField("JOB_DOC_TYPE").setString(jobDocType);
									subRecord.getField("JOB_DOC_NUM").setString(jobDocNum);
									subRecord.post();
								}
							}
						}

						if (boxIndex != null) {
							Record[] subBoxList = boxIndex.list(new Object[] {docType, docNum});
							if (subBoxList != null) {
								for (Record subRecord : subBoxList) {
									subRecord.getField("JOB_DOC_TYPE").setString(jobDocType);
									subRecord.getField("JOB_DOC_NUM").setString(jobDocNum);
									subRecord.post();
								}
							}
						}
					}

					// Because those records were just re-posted with the new job, they compare
					// equal here and the whole group is passed over. --i steps back so that the
					// outer ++i lands on the first record of the next group.
					for (; i < list.length; ++i) {
						Record subRecord = list[i];
						if (!subRecord.getField("DOC_TYPE").getString().equals(docType)
								|| !subRecord.getField("DOC_NUM").getString().equals(docNum)
								|| !subRecord.getField("JOB_DOC_TYPE").getString().equals(jobDocType
							 )
								|| !subRecord.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
							--i;
							break;
						}
					}
				}

				// When the caller supplies org3Dim, the decision maps stay empty and no record is
				// skipped below.
				org3Dim = (Object[][])jobDocList.toArray(new Object[0][]);
			}

			// These maps fill the order's BOX and QTY from ALLOC_BOX and ALLOC_QTY, and REMARKS
			// from DTL_RMK.
			HashMap boxFieldMap = new HashMap();
			boxFieldMap.put("BOX", "ALLOC_BOX");
			boxFieldMap.put("REMARKS", "DTL_RMK");

			HashMap qtyFieldMap = new HashMap();
			qtyFieldMap.put("QTY", "ALLOC_QTY");
			qtyFieldMap.put("REMARKS", "DTL_RMK");

			// Each job order is loaded, its lines adjusted from the matching delta rows, then
			// numbered and saved.
			for (int i = 0; i < org3Dim.length; i++) {
				String jobDocNum = (String)org3Dim[i][1];
				String jobDocType = (String)org3Dim[i][0];

				VariantHolder newCu = new VariantHolder();
				newCu.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};

				if (jobDocType.equals("SLO")) {
					// 读取销售订单
					if (salesOrder == null) {
						salesOrder = WaiterFactory.getWaiter(SalesOrderHome.class);
					}

					if (!salesOrder.get(new Object[] {owner, jobDocNum}, newCu, errorDim)) {
						throw new Exception(errorDim.value);
					}
				} else {
					// 读取内部订单
					if (internalOrder == null) {
						internalOrder = WaiterFactory.getWaiter(InternalOrderHome.class);
					}

					if (!internalOrder.get(new Object[] {owner, jobDocNum}, newCu, errorDim)) {
						throw new Exception(errorDim.value);
					}
				}

				// The order's header, lines and boxes arrive in slots 0, 1 and 2 of the holder.
				RecordSet orderRecordSet = ((RecordSet[])newCu.value)[0];
				RecordSet orderDetailRecordSet = ((RecordSet[])newCu.value)[1];
				RecordSet orderBoxDetailRecordSet = ((RecordSet[])newCu.value)[2];

				// 更新相应的名细
				for (int j = 0; j < docSet.recordCount(); j++) {
					Record record = docSet.getNewRecord(j);
					String docId = record.getField("DOC_TYPE").getString() + ":" +
							record.getField("DOC_NUM").getString();
					// Rows of 'O' documents are skipped, as are rows that belong to other jobs.
					boolean skip = false;

					if (docDecision.get(docId) != null &&
							((String) docDecision.get(docId)).equals("O")) {
						skip = true;
					}

					if (!skip && record.getField("JOB_DOC_TYPE").getString().
							equals(jobDocType)
							&& record.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
						Record postRec = null;

						// A new line is an insert, or an update whose ALLOC_QTY goes from null to
						// a value, and it is appended only for a non-zero amount. Otherwise the
						// order line is found by PROD_ID: a delete, or an update to null or zero,
						// removes it, and any other update rewrites the found line or appends one
						// when none exists.
						if (docSet.getState(j) == 1 || (docSet.getState(j) == 2 &&
								!docSet.getNewRecord(j).getField("ALLOC_QTY").isNull() &&
								docSet.getOldRecord(j).getField("ALLOC_QTY").isNull())) {
							if (!docSet.getNewRecord(j).getField("ALLOC_QTY").isNull() && docSet.getNewRecord(j).getField("ALLOC_QTY").getNumber().
									compareTo(BigDecimal.ZERO) != 0) {
								postRec = orderDetailRecordSet.append();
							}
						} else {
							int index = orderDetailRecordSet.locate(0, "PROD_ID",
									docSet.getNewRecord(j).getField("PROD_ID").getNumber(), 0);

							if (docSet.getState(j) == 3 ||
									(docSet.getState(j) == 2 && (docSet.getNewRecord(j).getField("ALLOC_QTY").isNull() ||
									 docSet.getNewRecord(j).getField("ALLOC_QTY").getNumber().
									 compareTo(BigDecimal.ZERO) == 0))) {
								if (index >= 0) {
									orderDetailRecordSet.delete(index);
								}
							} else {
								if (index >= 0) {
									postRec = orderDetailRecordSet.getRecord(index);
								} else {
									postRec = orderDetailRecordSet.append();
								}
							}
						}

						if (postRec != null) {
							// VAL = FNL_PRICE * QTY and MKV = MK_UNIT_PRICE * QTY, each rounded
							// half-up to 2 places, and TAX = VAL * rate / (1 + rate), treating VAL
							// as tax-inclusive. Example: price 11.50, QTY 4 and rate 0.13 give VAL
							// 46.00 and TAX 5.98 / 1.13 = 5.29, and MK_UNIT_PRICE 15 gives MKV
							// 60.00. The products are taken in double before rounding.
							postRec.copyFrom(docSet.getNewRecord(j), qtyFieldMap);
							// 重算金额、税额和市值
							postRec.getField("VAL").setNumber(
								new BigDecimal(postRec.getField("FNL_PRICE").getDouble() *
															 postRec.getField("QTY").getDouble()).
								setScale(2,
												 BigDecimal.ROUND_HALF_UP));
							postRec.getField("TAX").setNumber(
								new BigDecimal(postRec.getField("VAL").getDouble() *
															 postRec.getField("TAX_RATE").getDouble() /
															 (1 + postRec.getField("TAX_RATE").getDouble()))
								.setScale(2, BigDecimal.ROUND_HALF_UP));
							postRec.getField("MKV").setNumber(
								new BigDecimal(postRec.getField("MK_UNIT_PRICE").getDouble() *
															 postRec.getField("QTY").getDouble()).
								setScale(2,
												 BigDecimal.ROUND_HALF_UP));

							postRec.post();
						}
					}
				}

				// Box lines are written only when the order header has BXI_ENABLED. Otherwise the
				// box allocations are left out of the order.
				if (BoolStr.getBoolean(orderRecordSet.getRecord(0).getField("BXI_ENABLED").
															 getString())) {
					// 更新相应的盒名细
					if (boxSet != null) {
						for (int j = 0; j < boxSet.recordCount(); j++) {
							Record record = boxSet.getNewRecord(j);
							String docId = record.getField("DOC_TYPE").getString() + ":" +
							record.getField("DOC_NUM").getString();
							boolean skip = false;

							if (boxDecision.get(docId) != null &&
									((String) boxDecision.get(docId)).equals("O")) {
								skip = true;
							}

							// The empty branch falls through to the update, and every other row
							// continues to the next one.
							if (!skip && record.getField("JOB_DOC_TYPE").getString().
									equals(jobDocType)
									&& record.getField("JOB_DOC_NUM").getString().equals(jobDocNum)) {
							} else {
								continue;
							}

							Record postRec = null;

							// Box lines follow the same insert, remove and update rule, located by
							// class, color, edition and EGN_STR. No value is recomputed for them.
							if (boxSet.getState(j) == 1 || (boxSet.getState(j) == 2 &&
									!boxSet.getNewRecord(j).getField("ALLOC_BOX").isNull() &&
									boxSet.getOldRecord(j).getField("ALLOC_BOX").isNull())) {
								if (!boxSet.getNewRecord(j).getField("ALLOC_BOX").isNull() && boxSet.getNewRecord(j).getField("ALLOC_BOX").getNumber().
										compareTo(BigDecimal.ZERO) != 0) {
									postRec = orderBoxDetailRecordSet.append();
								}
							} else {
								int index = orderBoxDetailRecordSet.locate(0,
										new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
										new Object[] {
										boxSet.getNewRecord(j).getField("PROD_CLS_ID").getNumber(),
										boxSet.getNewRecord(j).getField("COLOR_ID").getNumber(),
										boxSet.getNewRecord(j).getField("EDITION").getString(),
										boxSet.getNewRecord(j).getField("EGN_STR").getString()
								}, 0);

								if (boxSet.getState(j) == 3 ||
										(boxSet.getState(j) == 2 && (boxSet.getNewRecord(j).getField("ALLOC_BOX").isNull() ||
										 boxSet.getNewRecord(j).getField("ALLOC_BOX").getNumber().
										 compareTo(BigDecimal.ZERO) == 0))) {
									if (index >= 0) {
										orderBoxDetailRecordSet.delete(index);
									}
								} else {
									if (index >= 0) {
										postRec = orderBoxDetailRecordSet.getRecord(index);
									} else {
										postRec = orderBoxDetailRecordSet.append();
									}
								}
							}

							if (postRec != null) {
								postRec.copyFrom(boxSet.getNewRecord(j), boxFieldMap);
								postRec.post();
							}
						}
					}
				}

				// 保存订单变化
				DeltaRecordSet newOrderRecordSet = new DeltaRecordSet();
				DeltaRecordSet newOrderDetailRecordSet = new DeltaRecordSet();
				DeltaRecordSet newOrderBoxDetailRecordSet = new DeltaRecordSet();

				// Lines appended above have no LINE_NUM yet. Numbering them before the deltas are
				// taken places them after the existing lines.
				numberLines(orderDetailRecordSet);
				numberLines(orderBoxDetailRecordSet);
				RecordSetHelper.saveToDeltaRecordSet(orderRecordSet, newOrderRecordSet);
				RecordSetHelper.saveToDeltaRecordSet(orderDetailRecordSet,
																						 newOrderDetailRecordSet);
				RecordSetHelper.saveToDeltaRecordSet(orderBoxDetailRecordSet,
																						 newOrderBoxDetailRecordSet);

				// modify runs only when something changed.
				if (newOrderRecordSet.recordCount() > 0 ||
						newOrderDetailRecordSet.recordCount() > 0 ||
						newOrderBoxDetailRecordSet.recordCount() > 0
						) {
					// When only lines changed, the unchanged header is added as an update with
					// identical old and new copies, so modify always gets a header row.
					if (newOrderRecordSet.recordCount() == 0) {
						newOrderRecordSet.clear(orderRecordSet.getFormat());
						newOrderRecordSet.append(0, 2,
																		 (Record)orderRecordSet.getRecord(0).clone(),
																		 (Record)orderRecordSet.getRecord(0).clone());
					}

					VariantHolder delta = new VariantHolder();
					VariantHolder log = new VariantHolder();

					if (jobDocType.equals("SLO")) {
						if (!salesOrder.modify(new Object[] {owner, jobDocNum},
																	 new DeltaRecordSet[] {newOrderRecordSet,
																	 newOrderDetailRecordSet,
																	 newOrderBoxDetailRecordSet
						}, delta, log, errorDim)) {
							throw new Exception(errorDim.value);
						}
					} else {
						if (!internalOrder.modify(new Object[] {owner, jobDocNum},
																			new DeltaRecordSet[] {newOrderRecordSet,
																			newOrderDetailRecordSet,
																			newOrderBoxDetailRecordSet
						}, delta, log, errorDim)) {
							throw new Exception(errorDim.value);
						}
					}
				}
			}

			// The returned deltas carry the job numbers assigned during this call, so the caller
			// can show them.
			if (newCuDim != null) {
				DeltaRecordSet[] docLog = new DeltaRecordSet[] {new DeltaRecordSet(),
																	new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(docSet, docLog[0]);
				RecordSetHelper.saveToDeltaRecordSet(boxSet, docLog[1]);

				newCuDim.value = docLog;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorDim);
			TxUnit.setRollback();

			return false;
		} finally {
			if (!originalPasskey) {
				sysUser.revokePasskey();
			}
		}
	}

	/**
	 * Lists the open boxes, DOC_BOX rows with CLOSED 'F' in warehId, registered against ready SLCs
	 * and IBCs and not yet attached, still open, to the document's job order. docKeys, when not
	 * null, restricts to the given {type, number} documents. limitOrder is the criteria for
	 * composeSql.
	 */
	@Override
	public boolean listTaskBox(BigDecimal warehId, Object[][] docKeys,
							   Object limitOrder, VariantHolder<Object> recordSet,
							   VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
				getTopic("OWNER_ID");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().
				getTopic("USER_ID");

			// The sharing flag and the two privilege fields come from system parameters, which are
			// read once per call.
			SysParameterHome sysParameterHome = WaiterFactory.
				getWaiter(SysParameterHome.class);
            
			// 从系统参数表获取系统参数
			boolean planShared = BoolStr.getBoolean(sysParameterHome
					.getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));
			// SALES_DATA_PRIVILEGE_FIELD applies to the SLC subquery, as in listTask.
			String salesPrivilegeField = sysParameterHome
					.getValue("SALES_DATA_PRIVILEGE_FIELD");

			// 出货过滤条件
			StringBuffer salesFilterSql = new StringBuffer("");
			VariantHolder examBool = new VariantHolder();
			VariantHolder actualIds = new VariantHolder();
			// 查看用户对出货业务单据的查看权限
			SysUserPaHome sysUserPaHome = WaiterFactory.
				getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.
				examine( null, "SALES_CONTRACT_VIEW",
						examBool, actualIds, error)) {
				throw new Exception(error.value);
			}
			// Without view-all rights, the SLC part is limited to the permitted ids in VENDEE,
			// WAREHOUSE, both, or either form.
			if (!((Boolean) examBool.value).booleanValue()){
				BigDecimal[] ids = (BigDecimal[]) actualIds.value;
				StringBuffer idBuff = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						idBuff.append(",");
					}
					idBuff.append(ids[i]);
				}
				salesFilterSql.append(" AND (");
				if (salesPrivilegeField.equals("VENDEE")) {
					salesFilterSql.append("B.VENDEE_ID IN (");
					salesFilterSql.append(idBuff + ")");
				}
				else if (salesPrivilegeField.equals("WAREHOUSE")) {
					salesFilterSql.append("B.VDR_WAREH_ID IN (");
					salesFilterSql.append(idBuff + ")");
				}
				else if (salesPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
					salesFilterSql.append("B.VENDEE_ID IN (");
					salesFilterSql.append(idBuff + ") ");
					salesFilterSql.append("AND B.VDR_WAREH_ID IN (");
					salesFilterSql.append(idBuff + ")");
				}
				else {
					salesFilterSql.append("B.VENDEE_ID IN (");
					salesFilterSql.append(idBuff + ") ");
					salesFilterSql.append("OR B.VDR_WAREH_ID IN (");
					salesFilterSql.append(idBuff + ")");
				}
				salesFilterSql.append(")");
			}

			// 进货过滤条件
			StringBuffer internalFilterSql = new StringBuffer("");
			VariantHolder examBool2 = new VariantHolder();
			VariantHolder actualIds2 = new VariantHolder();
			if (!sysUserPaHome.
				examine( null, "INTERNAL_CONTRACT_VIEW",
						examBool2, actualIds2, error)) {
				throw new Exception(error.value);
			}            
			// INTERNAL_CONTRACT_VIEW limits the IBC part in the same way.
			if (!((Boolean) examBool2.value).booleanValue()) {
				BigDecimal[] ids = (BigDecimal[]) actualIds2.value;
				if (internalFilterSql.length() > 0) {
					internalFilterSql.append(" AND ");
				}
				StringBuffer idBuff = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						idBuff.append(",");
					}
					idBuff.append(ids[i]);
				}

				// INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD selects DELIVER (DELIV_WAREH_ID),
				// RECEIVER (RCV_WAREH_ID), DELIVER AND RECEIVER, and otherwise either one.
				String internalPrivilegeField = sysParameterHome
						.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

				internalFilterSql.append(" AND (");
				if (internalPrivilegeField.equals("DELIVER")) {
					internalFilterSql.append("A.DELIV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ")");
				}
				else if (internalPrivilegeField.equals("RECEIVER")) {
					internalFilterSql.append("A.RCV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ")");
				}
				else if (internalPrivilegeField.equals("DELIVER AND RECEIVER")) {
					internalFilterSql.append("A.DELIV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ") ");
					internalFilterSql.append("AND A.RCV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ")");
				}
				else {
					internalFilterSql.append("A.DELIV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ") ");
					internalFilterSql.append("OR A.RCV_WAREH_ID IN (");
					internalFilterSql.append(idBuff + ")");
				}
				internalFilterSql.append(")");
			}

			// 字段映射
			HashMap fieldMap = new HashMap();
			// fieldMap exposes box, class, document, receiver, job and vender fields to limitOrder
			// filters.
			fieldMap.put("BOX_CODE", "B1.BOX_CODE");
			fieldMap.put("PROD_CLS_ID", "B2.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "P.PROD_CLS_CODE");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			fieldMap.put("RCV_UNIT_NUM", "B.UNIT_NUM");
			fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			fieldMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
			fieldMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
			fieldMap.put("ORD_TYPE", "A.ORD_TYPE");
			fieldMap.put("VENDER_ID", "P1.VENDER_ID");
			fieldMap.put("VENDER_CODE", "P2.UNIT_CODE");
			fieldMap.put("VENDER_NAME", "P2.UNIT_NAME");

			// 出货子查询
			String sqlSales =
					"SELECT 'SLC' AS DOC_TYPE, A.UNIT_ID, A.SLC_NUM AS DOC_NUM, " +
					"B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
					"B.ORD_TYPE, 'SLO' AS JOB_DOC_TYPE, D.UNIT_ID AS JOB_DOC_UNIT_ID, " +
					"D.SLO_NUM AS JOB_DOC_NUM, C.PROGRESS " +
					"FROM $@ACCESS@((($SLC A INNER JOIN PSC B ON " +
					"(A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ LEFT OUTER JOIN PSO C " +
					"ON(B.PSC_NUM = C.PSC_NUM AND C.PROGRESS IN ('PG', 'CN') " +
					"AND C.CANCELLED = 'F'" +
					(planShared ? "" :
					 " AND C.OPR_ID = " + userId) +
					")$@ACCESS@)$ " +
					"LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D.PSO_NUM)$@ACCESS@)$ " +
					"WHERE A.UNIT_ID = " + ownerId +
					" AND B.IMPL_BY_INS = '" + "T" +
					"' AND B.PROGRESS = '" + "CK" +
					"' AND B.EFFECTIVE = '" + "T" + "'" +
					salesFilterSql.toString();

			// 进货子查询
			String sqlInternal =
					"SELECT 'IBC' AS DOC_TYPE, A.UNIT_ID, A.IBC_NUM AS DOC_NUM, " +
					"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
					"A.ORD_TYPE, 'IBO' AS JOB_DOC_TYPE, B.UNIT_ID AS JOB_DOC_UNIT_ID, " +
					"B.IBO_NUM AS JOB_DOC_NUM, B.PROGRESS " +
					"FROM $@ACCESS@($ IBC A LEFT OUTER JOIN IBO B ON " +
					"(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM " +
					"AND B.PROGRESS IN ('PG', 'CN') AND B.CANCELLED = 'F'" +
					(planShared ? "" :
					 " AND B.OPR_ID = " + userId) +
					")$@ACCESS@)$ WHERE A.UNIT_ID = " + ownerId +
					" AND A.IMPL_BY_INS = '" + "T" +
					"' AND A.PROGRESS = '" + "CK" +
					"' AND A.EFFECTIVE = '" + "T" + "' " +
					internalFilterSql.toString();

			// The union is grouped on every column except JOB_DOC_NUM, whose MAX is kept, so
			// several PG or CN jobs with the same progress collapse to the highest job number. The
			// vender columns come from UNIT_PROD_CLS for the owner, bound as :UNIT_ID.
			String sql =
					"SELECT A.DOC_TYPE, A.DOC_NUM, A.RCV_UNIT_ID, " +
					"B.UNIT_NUM AS RCV_UNIT_NUM, " +
					"C.UNIT_NAME AS RCV_UNIT_NAME, " +
					"A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, " +
					"E.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.ORD_TYPE, " +
					"A.JOB_DOC_TYPE, A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, B1.BOX_CODE, " +
					"B2.PROD_CLS_ID, P.PROD_CLS_CODE, P.PROD_NAME, " +
					"P1.VENDER_ID, P2.UNIT_CODE AS VENDER_CODE, P2.UNIT_NAME AS VENDER_NAME, " +
					"B2.COLOR_ID, B2.EDITION, B2.EGN_STR, B2.SAT_ID, S.SAT_NUM, B2.TTL_QTY " +
					"FROM $@ACCESS@((((((((((($(" +
					"SELECT A1.DOC_TYPE, A1.UNIT_ID, A1.DOC_NUM, A1.RCV_UNIT_ID, A1.RCV_WAREH_ID, " +
					"A1.ORD_TYPE, A1.JOB_DOC_TYPE, A1.JOB_DOC_UNIT_ID, A1.PROGRESS, MAX(A1.JOB_DOC_NUM) AS JOB_DOC_NUM " +
					"FROM (" + sqlSales + " UNION ALL " + sqlInternal + ")A1 " +
					"GROUP BY A1.DOC_TYPE, A1.UNIT_ID, A1.DOC_NUM, A1.RCV_UNIT_ID, " +
					"A1.RCV_WAREH_ID, A1.ORD_TYPE, A1.JOB_DOC_TYPE, A1.JOB_DOC_UNIT_ID, A1.PROGRESS" +
					") A INNER JOIN DOC_BOX B1 ON " +
					"(A.DOC_TYPE = B1.DOC_TYPE AND A.UNIT_ID = B1.DOC_UNIT_ID " +
					"AND A.DOC_NUM = B1.DOC_NUM)$@ACCESS@)$ " +
					"INNER JOIN BOX B2 ON (B1.BOX_CODE = B2.BOX_CODE)$@ACCESS@)$ " +
					"LEFT OUTER JOIN PROD_CLS P ON " + 
					"(B2.PROD_CLS_ID = P.PROD_CLS_ID)$@ACCESS@)$ " + 
					"LEFT OUTER JOIN UNIT_PROD_CLS P1 ON " +
					"(P1.UNIT_ID = :UNIT_ID AND P.PROD_CLS_ID = P1.PROD_CLS_ID)" +
					"$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT P2 " +
					"ON (P1.VENDER_ID = P2.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SAT S ON " +
					"(B2.SAT_ID = S.SAT_ID)$@ACCESS@)$ " +                    
					"LEFT OUTER JOIN SYS_UNIT_OWNER B ON " +
					"(A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT C ON " +
					"(A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN WAREH F ON " +
					"(A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER D ON " +
					"(F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT E ON " +
					"(A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ";

			String condition = "";

			// 只取尚未装入作业单据的未关闭箱
			condition += "B1.WAREH_ID = :WAREH_ID " +
					"AND B1.CLOSED = :CLOSED " +                    
					"AND NOT EXISTS(SELECT 1 " +
					"FROM DOC_BOX L " +
					"WHERE L.DOC_TYPE = A.JOB_DOC_TYPE " +
					"AND L.DOC_UNIT_ID = A.JOB_DOC_UNIT_ID " +
					"AND L.DOC_NUM = A.JOB_DOC_NUM " +
					"AND L.BOX_CODE = B1.BOX_CODE " +
					"AND L.CLOSED = 'F') ";

			// Example: keys {SLC, A1} and {IBC, B'2} append " AND ((B1.DOC_TYPE = 'SLC' AND
			// B1.DOC_NUM = 'A1') OR (B1.DOC_TYPE = 'IBC' AND B1.DOC_NUM = 'B''2')) ", with quotes
			// doubled. A null docKeys applies no restriction.
			if (docKeys != null) {
				condition += " AND (";
				for (int i = 0; i < docKeys.length; i++) {
					condition = condition + "(B1.DOC_TYPE = '" +
							String.valueOf(docKeys[i][0]).replace("'", "''") +
							"' AND B1.DOC_NUM = '" +
							String.valueOf(docKeys[i][1]).replace("'", "''") +
							"')";
					if (i == (docKeys.length - 1)) {
						condition += ") ";
					}
					else {
						condition += " OR ";
					}
				}
			}
			// Rows are ordered by document unless composeSql applies ordering from limitOrder.
			String orderBy = "A.DOC_TYPE, A.DOC_NUM";
			ProvideHelper.composeSql(statement, sql,
					condition, "", "", orderBy,
					limitOrder, fieldMap);
			// The names are bound after composeSql, so the condition and select texts must keep
			// :UNIT_ID, :WAREH_ID and :CLOSED.
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("WAREH_ID", warehId);
			statement.setString("CLOSED", "F");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Lists the open boxes in warehId that are already attached to uncancelled SLO and IBO jobs
	 * whose contracts are ready, one row per box ordered by BOX_CODE. DOC_BOX is joined on the job
	 * keys, so docKeys restricts by job order type and number.
	 */
	@Override
	public boolean listJobBox(BigDecimal warehId, Object[][] docKeys,
							  Object limitOrder, VariantHolder<Object> recordSet,
							  VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
				getTopic("OWNER_ID");

			// 字段映射
			HashMap fieldMap = new HashMap();
			fieldMap.put("BOX_CODE", "B1.BOX_CODE");
			fieldMap.put("PROD_CLS_ID", "B2.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "P.PROD_CLS_CODE");
			fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");

			fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
			fieldMap.put("RCV_UNIT_NUM", "B.UNIT_NUM");
			fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
			fieldMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
			fieldMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
			fieldMap.put("ORD_TYPE", "A.ORD_TYPE");
			fieldMap.put("VENDER_ID", "P1.VENDER_ID");
			fieldMap.put("VENDER_CODE", "P2.UNIT_CODE");
			fieldMap.put("VENDER_NAME", "P2.UNIT_NAME");

			// 出货子查询
			String sqlSales =
					"SELECT 'SLC' AS DOC_TYPE, D.UNIT_ID, D.SLC_NUM AS DOC_NUM, " + 
					"C.VENDEE_ID AS RCV_UNIT_ID, C.VDE_WAREH_ID AS RCV_WAREH_ID, "  +
					"C.ORD_TYPE, 'SLO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, "  +
					"A.SLO_NUM AS JOB_DOC_NUM, B.PROGRESS " + 
					"FROM $@ACCESS@((($SLO A INNER JOIN PSO B ON " + 
					"(A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ INNER JOIN PSC C ON"  +
					"(B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ INNER JOIN SLC D ON" +
					" (C.PSC_NUM = D.PSC_NUM)$@ACCESS@)$ " + 
					"WHERE A.UNIT_ID = " + ownerId +
					" AND C.IMPL_BY_INS = '" + "T" + 
					"' AND C.PROGRESS = '" + "CK" + 
					"' AND C.EFFECTIVE = '" + "T" + "' " + 
					"AND B.CANCELLED = '" + "F" + "'";

			// 进货子查询
			String sqlInternal =
					"SELECT 'IBC' AS DOC_TYPE, B.UNIT_ID, B.IBC_NUM AS DOC_NUM, " +
					"B.UNIT_ID AS RCV_UNIT_ID, B.RCV_WAREH_ID," +
					"B.ORD_TYPE, 'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
					"A.IBO_NUM AS JOB_DOC_NUM, A.PROGRESS " + 
					"FROM $@ACCESS@($ IBO A INNER JOIN IBC B ON " + 
					"(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + 
					"$@ACCESS@)$ WHERE A.UNIT_ID = " + ownerId + 
					" AND B.IMPL_BY_INS = '" + "T" + 
					"' AND B.PROGRESS = '" + "CK" + 
					"' AND B.EFFECTIVE = '" + "T" + "' " + 
					"AND A.CANCELLED = '" + "F" + "'";

			// Unlike listTaskBox, there is no grouping, so a box attached to a job appears once
			// for each matching source and job pair.
			String sql =
					"SELECT A.DOC_TYPE, A.DOC_NUM, A.RCV_UNIT_ID, " +
					"B.UNIT_NUM AS RCV_UNIT_NUM, " +
					"C.UNIT_NAME AS RCV_UNIT_NAME, " +
					"A.PROGRESS, A.RCV_WAREH_ID, " +
					"D.UNIT_NUM AS RCV_WAREH_NUM, " +
					"E.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.ORD_TYPE, " +
					"A.JOB_DOC_TYPE, A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, B1.BOX_CODE, " +
					"B2.PROD_CLS_ID, P.PROD_CLS_CODE, P1.VENDER_ID, P2.UNIT_CODE AS VENDER_CODE, P2.UNIT_NAME AS VENDER_NAME, " +
					"P.PROD_NAME, B2.COLOR_ID, B2.EDITION, B2.EGN_STR, B2.SAT_ID, S.SAT_NUM, B2.TTL_QTY " + 
					"FROM $@ACCESS@((((((((((($(" +
					sqlSales + " UNION ALL " + sqlInternal + ") A INNER JOIN DOC_BOX B1 ON " +
					"(A.JOB_DOC_TYPE = B1.DOC_TYPE AND A.JOB_DOC_UNIT_ID = B1.DOC_UNIT_ID " +
					"AND A.JOB_DOC_NUM = B1.DOC_NUM)$@ACCESS@)$ " + 
					"INNER JOIN BOX B2 ON (B1.BOX_CODE = B2.BOX_CODE)$@ACCESS@)$" +
					" LEFT OUTER JOIN PROD_CLS P ON" + 
					" (B2.PROD_CLS_ID = P.PROD_CLS_ID)$@ACCESS@)$ " + 
					"LEFT OUTER JOIN UNIT_PROD_CLS P1 ON (" + 
					"P1.UNIT_ID = :UNIT_ID AND P.PROD_CLS_ID = P1.PROD_CLS_ID)" + 
					"$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT P2 ON (P1.VENDER_ID = P2.UNIT_ID)" + 
					"$@ACCESS@)$ " + 
					"LEFT OUTER JOIN SAT S ON " +
					"(B2.SAT_ID = S.SAT_ID)$@ACCESS@)$ " +                    
					"LEFT OUTER JOIN SYS_UNIT_OWNER B ON" +
					" (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT C ON " +
					"(A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN WAREH F ON " +
					"(A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER D ON " +
					"(F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
					"LEFT OUTER JOIN SYS_UNIT E ON " +
					"(A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ";

			// Only boxes in this warehouse with CLOSED 'F' are listed.
			String condition = "";

			condition += "B1.WAREH_ID = :WAREH_ID " +
					"AND B1.CLOSED = :CLOSED";

			// The docKeys OR-list is built the same way as in listTaskBox, but here it matches SLO
			// or IBO keys.
			if (docKeys != null) {
				condition += " AND (";
				for (int i = 0; i < docKeys.length; i++) {
					condition = condition + "(B1.DOC_TYPE = '" +
							String.valueOf(docKeys[i][0]).replace("'", "''") +
							"' AND B1.DOC_NUM = '" +
							String.valueOf(docKeys[i][1]).replace("'", "''") +
							"')";
					if (i == (docKeys.length - 1)) {
						condition += ") ";
					}
					else {
						condition += " OR ";
					}
				}
			}
			// The default order is by box code.
			String orderBy = "B1.BOX_CODE";
			ProvideHelper.composeSql(statement, sql,
					condition, "", "", orderBy,
					limitOrder, fieldMap);

			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("WAREH_ID", warehId);
			statement.setString("CLOSED", "F");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			return false;
		}
	}

	/**
	 * Applies a delta of box assignments, where each row names a box (BOX_CODE), its source
	 * document and optionally its job order. Rows without a job reuse the document's existing job
	 * or start one. Then, for each source and job pair, boxes are attached or detached and the job
	 * order's quantity and box lines are adjusted by the boxes' contents. result.value receives
	 * the delta with job numbers filled in.
	 */
	public boolean flushJobBox(
		BigDecimal whId,
		Object delta,
		VariantHolder<Object> result,
		VariantHolder<String> message
	) throws RemoteException {
		SysUserPaHome sysUserHome = null;
		boolean isHasPasskey = false;

		try {
			sysUserHome = WaiterFactory.getWaiter(
				SysUserPaHome.class);

			if (!sysUserHome.validate(null, "DOCUMENT_ADMEASURE", whId,
						message) &&
					!sysUserHome.validate(null, "PRODUCT_ADMEASURE", whId,
						message)) {
				throw new Exception(message.value);
			}

			// delta must be a DeltaRecordSet whose rows carry DOC_TYPE, DOC_NUM, JOB_DOC_TYPE,
			// JOB_DOC_NUM and BOX_CODE.
			DeltaRecordSet drs = (DeltaRecordSet)delta;
			RecordSet header = new RecordSet();
			RecordSet entries = new RecordSet();
			RecordSet cls = new RecordSet();

			// An empty delta is rejected before any passkey is granted.
			if (drs.recordCount() == 0) {
				throw new IllegalArgumentException();
			}

			// The passkey is granted only after the rights check and the empty test pass.
			isHasPasskey = sysUserHome.hasPasskey();
			sysUserHome.grantPasskey();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
														 .getContext()
														 .getTopic("OWNER_ID");
			BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
			// jobDocs maps DOCTYPE;DOCNUM;JOBTYPE;JOBNUM to its four parts and drives the update
			// loop. jobDocsX maps DOCTYPE;DOCNUM to the first job key met, for example SLC;A1 ->
			// SLO;J7, for rows that have no job.
			HashMap jobDocs = new HashMap();
			HashMap jobDocsX = new HashMap();
			Object hdrWork = null;

			// Collect the job documents already linked to each source document
			for (int i = 0; i < drs.recordCount(); i++) {
				Record dr = drs.getNewRecord(i);
				String docKey = dr.getField("DOC_TYPE").getString() + ";" +
					dr.getField("DOC_NUM").getString();
				String jobDocKey = dr.getField("JOB_DOC_TYPE").getString() +
					";" + dr.getField("JOB_DOC_NUM").getString();
				String docJobsKey = docKey.concat(";").concat(jobDocKey);

				// Only the first job seen for a document is remembered, so later rows without a
				// job join that one.
				if ((jobDocsX.get(docKey) == null) &&
						!dr.getField("JOB_DOC_NUM").isNull() &&
						(dr.getField("JOB_DOC_NUM").getString().length() > 0)) {
					jobDocsX.put(docKey, jobDocKey);
				}

				// Each distinct source and job pair is registered once, whatever the number of
				// boxes.
				if (!dr.getField("JOB_DOC_NUM").isNull() &&
						(dr.getField("JOB_DOC_NUM").getString().length() > 0) &&
						(jobDocs.get(docJobsKey) == null)) {
					jobDocs.put(docJobsKey, docJobsKey.split(";"));
				}
			}

			// Assign a job document to records without one, starting a job when needed
			for (int i = 0; i < drs.recordCount(); i++) {
				Record dr = drs.getNewRecord(i);

				// A null or empty JOB_DOC_NUM both count as having no job.
				if (dr.getField("JOB_DOC_NUM").isNull() ||
						(dr.getField("JOB_DOC_NUM").getString().length() == 0)) {
					String docKey = dr.getField("DOC_TYPE").getString() + ";" +
						dr.getField("DOC_NUM").getString();
					String docType = null;
					String docNum = null;

					// The document's job is reused when another row already named it. Otherwise
					// one is started, and it is registered so that later rows of the same document
					// share it.
					if (jobDocsX.get(docKey) != null) {
						String[] jobDocs1 = ((String)jobDocsX.get(docKey)).split(
								";");
						docType = jobDocs1[0];
						docNum = jobDocs1[1];
					} else {
						HashMap topics = new HashMap();
						topics.put("WAREH_ID", whId);

						Object[][] docIds = new Object[][] {new Object[] { dr.getField(
									"DOC_TYPE").getString(), dr.getField("DOC_NUM")
																  .getString(), null }
						};
						VariantHolder result1 = new VariantHolder();
						Object[][] rids = new Object[1][3];
						result1.value = rids;

						// startJob is called with a one-row array and one-row key holder, and its
						// result row gives the new job.
						if (!WaiterFactory.getWaiter(
									AdmeasureUnitHome.class).startJob(docIds,
									topics, result1, message)) {
							throw new RemoteException(message.value);
						}

						docType = (String)rids[0][0];
						docNum = (String)rids[0][1];

						String newDocKey = docType + ";" + docNum;
						String newDocJobsKey = docKey.concat(";")
													 .concat(newDocKey);

						if (jobDocs.get(newDocJobsKey) == null) {
							jobDocs.put(newDocJobsKey,
								newDocJobsKey.split(";"));
						}

						if (jobDocsX.get(docKey) == null) {
							jobDocsX.put(docKey, newDocKey);
						}
					}

					// The assigned job is posted into the delta, so it shows in the result and
					// matches in the per-job loop.
					dr.getField("JOB_DOC_TYPE").setString(docType);
					dr.getField("JOB_DOC_NUM").setString(docNum);
					dr.post();
				}
			}

			SalesOrderHome salesOrderHome = null;
			InternalOrderHome internalOrderHome = null;
			VariantHolder hrs = new VariantHolder();
			VariantHolder drs1 = new VariantHolder();

			// Attach or detach boxes per job document and update its order
			for (Iterator iterator = jobDocs.keySet().iterator();
					iterator.hasNext();) {
				// HashMap iteration sets the order in which job orders are updated, and no
				// particular order is relied on.
				String jobDocKey = (String)iterator.next();
				String[] jobDocs1 = (String[])jobDocs.get(jobDocKey);
				String boxCodes = "";
				String codes = "";
				VariantHolder irs = new VariantHolder();

				// Only rows of exactly this source and job pair are applied.
				for (int i = 0; i < drs.recordCount(); i++) {
					String deliBoxCode = drs.getNewRecord(i)
						.getField("BOX_CODE").getString();

					if (drs.getNewRecord(i).getField("DOC_TYPE").getString()
							   .equals(jobDocs1[0]) &&
							drs.getNewRecord(i).getField("DOC_NUM").getString()
								   .equals(jobDocs1[1]) &&
							drs.getNewRecord(i).getField("JOB_DOC_TYPE")
								   .getString().equals(jobDocs1[2]) &&
							drs.getNewRecord(i).getField("JOB_DOC_NUM")
								   .getString().equals(jobDocs1[3])) {
						// Inserts attach the box, updates detach the old box and then attach the
						// new one, and deletes detach. Each call uses mode CM.
						if (drs.getState(i) == 1) {
							// boxCodes collects added boxes and codes collects removed ones,
							// joined with "', '" so they fit inside IN ('...'). For example, B1
							// and B2 give B1', 'B2.
							boxCodes += (boxCodes.length() > 0) ? "', '" : "";
							boxCodes = boxCodes + String.valueOf(deliBoxCode).replace("'", "''");

							if (!boxHome.attach(deliBoxCode, jobDocs1[2],
										unitId, jobDocs1[3], whId, "CM", true,
										message)) {
								throw new Exception(message.value);
							}
						} else if (drs.getState(i) == 2) {
							// For an update, the old BOX_CODE counts as removed and the new one as
							// added.
							String oldBoxCode = drs.getOldRecord(i)
												   .getField("BOX_CODE")
												   .getString();

							boxCodes += (boxCodes.length() > 0) ? "', '" : "";
							boxCodes = boxCodes + String.valueOf(deliBoxCode).replace("'", "''");
							codes += (codes.length() > 0) ? "', '" : "";
							codes = codes + String.valueOf(oldBoxCode).replace("'", "''");

							if (!boxHome.detach(oldBoxCode, jobDocs1[2],
										unitId, jobDocs1[3], whId, "CM",
										message)) {
								throw new Exception(message.value);
							}

							if (!boxHome.attach(deliBoxCode, jobDocs1[2],
										unitId, jobDocs1[3], whId, "CM", false,
										message)) {
								throw new Exception(message.value);
							}
						} else if (drs.getState(i) == 3) {
							codes += (codes.length() > 0) ? "', '" : "";
							codes = codes + String.valueOf(deliBoxCode).replace("'", "''");

							if (!boxHome.detach(deliBoxCode, jobDocs1[2],
										unitId, jobDocs1[3], whId, "CM",
										message)) {
								throw new Exception(message.value);
							}
						}
					}
				}

				// Job types other than SLO and IBO attach and detach boxes but update no order.
				if (jobDocs1[2].equals("SLO")) {
					hrs.value = new RecordSet[] { header, null, null };

					if (salesOrderHome == null) {
						salesOrderHome = WaiterFactory
							.getWaiter(SalesOrderHome.class);
					}

					if (!salesOrderHome.get(new Object[] { unitId, jobDocs1[3] },
								hrs, message)) {
						throw new Exception(message.value);
					}

					DeltaRecordSet[] drs1a = new DeltaRecordSet[3];
					// The header delta is an unchanged update, state 2 with identical copies, so
					// modify receives a header row.
					drs1a[0] = new DeltaRecordSet(header.getFormat());

					Record backupHeader = (Record)header.getRecord(0).clone();
					drs1a[0].append(0, 2, backupHeader,
						(Record)backupHeader.clone());

					// Net quantity per product: the contents of added boxes count plus and those
					// of removed boxes count minus. Example: an added box holding 6 and a removed
					// box holding 4 of the same product give +2.
					String xSql = "SELECT A.PROD_ID, SUM(A.QTY) AS QTY FROM " +
						"(SELECT B.PROD_ID, B.QTY " +
						"FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
						((boxCodes.length() > 0)
						? ("WHERE A.BOX_CODE IN ('" + boxCodes + "') ")
						: "WHERE 1 = 2 ") + "UNION ALL " +
						"SELECT B.PROD_ID, -B.QTY " +
						"FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
						((codes.length() > 0)
						? ("WHERE A.BOX_CODE IN ('" + codes + "') ")
						: "WHERE 1 = 2 ") + ") A GROUP BY A.PROD_ID ";
					// Each product in the net result is joined to the contract price B, used when
					// the order has no line for it, and to the order's existing line C. NEW_QTY is
					// the net plus the existing QTY.
					ns.prepare("SELECT A.PROD_ID, C.LINE_NUM, C.ROW_NUM, " +
						"$IIF$(C.PROD_ID IS NULL, B.UNIT_PRICE, C.UNIT_PRICE) AS UNIT_PRICE, " +
						"$IIF$(C.PROD_ID IS NULL, B.DISC_RATE, C.DISC_RATE) AS DISC_RATE, " +
						"$IIF$(C.PROD_ID IS NULL, B.FNL_PRICE, C.FNL_PRICE) AS FNL_PRICE, " +
						"$IIF$(C.PROD_ID IS NULL, B.TAX_RATE, C.TAX_RATE) AS TAX_RATE, " +
						"$IIF$(C.PROD_ID IS NULL, B.MK_UNIT_PRICE, C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
						"A.QTY + $IIF$(C.PROD_ID IS NULL, 0, C.QTY) AS NEW_QTY, C.QTY, " +
						"C.VAL, C.TAX, C.MKV, C.DELIV_QTY, C.DELIV_VAL, C.DELIV_TAX, " +
						"C.DELIV_MKV, C.RCV_QTY, C.RCV_VAL, C.RCV_TAX, C.RCV_MKV, " +
						"C.REMARKS " + "FROM $@ACCESS@(($" + "(" + xSql +
						") A LEFT OUTER JOIN " +
						"(SELECT N.PROD_ID, N.UNIT_PRICE, N.DISC_RATE, N.FNL_PRICE, N.TAX_RATE, N.MK_UNIT_PRICE " +
						"FROM $@ACCESS@((" +
						"$SLC L INNER JOIN PSC M ON (L.PSC_NUM = M.PSC_NUM)" +
						"$@ACCESS@" + ")$ " +
						"INNER JOIN PSC_DTL N ON (M.PSC_NUM = N.PSC_NUM)" +
						"$@ACCESS@" + ")$ " + "WHERE L.UNIT_ID = " + unitId +
						" AND L.SLC_NUM = '" + jobDocs1[1].replace("'", "''") + "') B " +
						"ON (A.PROD_ID = B.PROD_ID)" + "$@ACCESS@" + ")$ " +
						"LEFT OUTER JOIN " +
						"(SELECT Q.PROD_ID, Q.LINE_NUM, Q.ROW_NUM, Q.UNIT_PRICE, " +
						"Q.DISC_RATE, Q.FNL_PRICE, Q.TAX_RATE, Q.MK_UNIT_PRICE, Q.QTY, Q.VAL, " +
						"Q.TAX, Q.MKV, Q.DELIV_QTY, Q.DELIV_VAL, Q.DELIV_TAX, Q.DELIV_MKV, Q.RCV_QTY, " +
						"Q.RCV_VAL, Q.RCV_TAX, Q.RCV_MKV, Q.REMARKS " +
						"FROM $@ACCESS@((" +
						"$SLO O INNER JOIN PSO P ON (O.PSO_NUM = P.PSO_NUM)" +
						"$@ACCESS@" + ")$ " +
						"INNER JOIN PSO_DTL Q ON (P.PSO_NUM = Q.PSO_NUM)" +
						"$@ACCESS@" + ")$ " + "WHERE O.UNIT_ID = " + unitId +
						" AND O.SLO_NUM = '" + jobDocs1[3].replace("'", "''") + "') C " +
						"ON (A.PROD_ID = C.PROD_ID)" + "$@ACCESS@" + ")$ ");
					// Quantity rows are loaded into the entries set before the line delta is built
					// from them.
					RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						entries);
					drs1a[1] = new DeltaRecordSet(entries.getFormat());

					for (int i = 0; i < entries.recordCount(); i++) {
						Record backupEntry = (Record)entries.getRecord(i)
															.clone();

						// Example: an existing QTY of 12 and a net of +2 give NEW_QTY 14, written
						// as an update with VAL, TAX and MKV recomputed as in flushJobDetail. A
						// product not yet on the order becomes an insert, and NEW_QTY 0 removes
						// the line.
						if (entries.getRecord(i).getField("QTY").isNull() ||
								(entries.getRecord(i).getField("NEW_QTY")
											.getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							backupEntry.getField("QTY")
									   .setNumber(backupEntry.getField("NEW_QTY")
															 .getNumber());
							backupEntry.getField("VAL")
									   .setNumber(new BigDecimal(
									backupEntry.getField("FNL_PRICE")
											   .getDouble() *
									backupEntry.getField("QTY").getDouble())
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
							backupEntry.getField("TAX")
									   .setNumber(new BigDecimal(
									(backupEntry.getField("VAL").getDouble() *
									backupEntry.getField("TAX_RATE").getDouble()) / (1 +
									backupEntry.getField("TAX_RATE").getDouble()))
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
							backupEntry.getField("MKV")
									   .setNumber(new BigDecimal(
									backupEntry.getField("MK_UNIT_PRICE")
											   .getDouble() *
									backupEntry.getField("QTY").getDouble())
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
						}

						// The state follows the existing line: a null QTY means insert, a non-zero
						// NEW_QTY means update with the old copy, and otherwise the line is
						// removed.
						if (entries.getRecord(i).getField("QTY").isNull()) {
							drs1a[1].append(entries.getRecordId(i),
								1, backupEntry, null);
						} else if (entries.getRecord(i).getField("NEW_QTY")
								   .getNumber().compareTo(BigDecimal.ZERO) != 0) {
							drs1a[1].append(entries.getRecordId(i),
								2, backupEntry,
								(Record)entries.getRecord(i).clone());
						} else {
							drs1a[1].append(entries.getRecordId(i),
								3, backupEntry, null);
						}
					}

					// Box lines: each BXI_ENABLED box counts +1 when added and -1 when removed,
					// grouped by class, color, edition, EGN_STR, SAT_ID and its TTL_QTY as
					// UNIT_QTY.
					xSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX " +
						"FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS BOX " +
						"FROM BOX WHERE BXI_ENABLED = 'T'" +
						((boxCodes.length() > 0)
						? (" AND BOX_CODE IN ('" + boxCodes + "') ")
						: " AND 1 = 2 ") + "UNION ALL " +
						"SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, -1 AS BOX " +
						"FROM BOX WHERE BXI_ENABLED = '" +
						"T" + "'" +
						((codes.length() > 0)
						? (" AND BOX_CODE IN ('" + codes + "') ")
						: " AND 1 = 2 ") +
						") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY ";
					// NEW_BOX is the net box count plus the existing BOX, matched to the order's
					// box line on class, color, edition and EGN_STR. Rows are then inserted,
					// updated or removed as for quantity lines.
					ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX + $IIF$(C.PROD_CLS_ID IS NULL, 0, C.BOX) AS NEW_BOX, " +
						"C.LINE_NUM, C.BOX, C.DELIV_BOX, C.RCV_BOX, C.REMARKS " +
						"FROM (" + xSql + ") A LEFT OUTER JOIN " +
						"(SELECT Q.PROD_CLS_ID, Q.COLOR_ID, Q.EDITION, Q.EGN_STR, Q.SAT_ID, Q.UNIT_QTY, " +
						"Q.LINE_NUM, Q.BOX, Q.DELIV_BOX, Q.RCV_BOX, Q.REMARKS " +
						"FROM $@ACCESS@((" +
						"$SLO O INNER JOIN PSO P ON (O.PSO_NUM = P.PSO_NUM)" +
						"$@ACCESS@" + ")$ " +
						"INNER JOIN PSO_BXI Q ON (P.PSO_NUM = Q.PSO_NUM)" +
						"$@ACCESS@" + ")$ " + "WHERE O.UNIT_ID = " + unitId +
						" AND O.SLO_NUM = '" + jobDocs1[3].replace("'", "''") + "') C " +
						"ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " +
						"A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR) ");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), cls);
					drs1a[2] = new DeltaRecordSet(cls.getFormat());

					for (int i = 0; i < cls.recordCount(); i++) {
						Record backupCls = (Record)cls.getRecord(i).clone();

						// Box rows get only their BOX replaced, with no value recomputed.
						if (cls.getRecord(i).getField("BOX").isNull() ||
								(cls.getRecord(i).getField("NEW_BOX")
										.getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							backupCls.getField("BOX")
									 .setNumber(backupCls.getField("NEW_BOX")
														 .getNumber());
						}

						if (cls.getRecord(i).getField("BOX").isNull()) {
							drs1a[2].append(cls.getRecordId(i),
								1, backupCls, null);
						} else if (cls.getRecord(i).getField("NEW_BOX")
									  .getNumber().compareTo(BigDecimal.ZERO) != 0) {
							drs1a[2].append(cls.getRecordId(i),
								2, backupCls,
								(Record)cls.getRecord(i).clone());
						} else {
							drs1a[2].append(cls.getRecordId(i),
								3, backupCls, null);
						}
					}

					// The three deltas are saved together for this job.
					if (!salesOrderHome.modify(new Object[] { unitId, jobDocs1[3] },
								drs1a, irs, drs1, message)) {
						throw new Exception(message.value);
					}
				} else if (jobDocs1[2].equals("IBO")) {
					// The IBO branch repeats the steps with IBC and IBC_DTL prices and IBO_DTL and
					// IBO_BXI lines, keyed by unit and number.
					hrs.value = new RecordSet[] { header, null, null };

					if (internalOrderHome == null) {
						internalOrderHome = WaiterFactory
							.getWaiter(InternalOrderHome.class);
					}

					if (!internalOrderHome.get(new Object[] { unitId, jobDocs1[3] },
								hrs, message)) {
						throw new Exception(message.value);
					}

					DeltaRecordSet[] drs1a = new DeltaRecordSet[3];
					drs1a[0] = new DeltaRecordSet(header.getFormat());

					Record backupHeader = (Record)header.getRecord(0).clone();
					drs1a[0].append(0, 2, backupHeader,
						(Record)backupHeader.clone());

					// The net product quantities from the added and removed boxes are computed as
					// in the SLO branch.
					String xSql = "SELECT A.PROD_ID, SUM(A.QTY) AS QTY FROM " +
						"(SELECT B.PROD_ID, B.QTY " +
						"FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
						((boxCodes.length() > 0)
						? ("WHERE A.BOX_CODE IN ('" + boxCodes + "') ")
						: "WHERE 1 = 2 ") + "UNION ALL " +
						"SELECT B.PROD_ID, -B.QTY " +
						"FROM BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
						((codes.length() > 0)
						? ("WHERE A.BOX_CODE IN ('" + codes + "') ")
						: "WHERE 1 = 2 ") + ") A GROUP BY A.PROD_ID ";
					// Prices fall back to the IBC's IBC_DTL line when the IBO has no line for the
					// product.
					ns.prepare("SELECT A.PROD_ID, C.LINE_NUM, C.ROW_NUM, " +
						"$IIF$(C.PROD_ID IS NULL, B.UNIT_PRICE, C.UNIT_PRICE) AS UNIT_PRICE, " +
						"$IIF$(C.PROD_ID IS NULL, B.DISC_RATE, C.DISC_RATE) AS DISC_RATE, " +
						"$IIF$(C.PROD_ID IS NULL, B.FNL_PRICE, C.FNL_PRICE) AS FNL_PRICE, " +
						"$IIF$(C.PROD_ID IS NULL, B.TAX_RATE, C.TAX_RATE) AS TAX_RATE, " +
						"$IIF$(C.PROD_ID IS NULL, B.MK_UNIT_PRICE, C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
						"A.QTY + $IIF$(C.PROD_ID IS NULL, 0, C.QTY) AS NEW_QTY, C.QTY, " +
						"C.VAL, C.TAX, C.MKV, C.DELIV_QTY, C.DELIV_VAL, C.DELIV_TAX, " +
						"C.DELIV_MKV, C.RCV_QTY, C.RCV_VAL, C.RCV_TAX, C.RCV_MKV, " +
						"C.REMARKS " + "FROM $@ACCESS@(($" + "(" + xSql +
						") A LEFT OUTER JOIN " +
						"(SELECT M.PROD_ID, M.UNIT_PRICE, M.DISC_RATE, M.FNL_PRICE, M.TAX_RATE, M.MK_UNIT_PRICE " +
						"FROM IBC L INNER JOIN IBC_DTL M ON (L.UNIT_ID = M.UNIT_ID AND L.IBC_NUM = M.IBC_NUM) " +
						"WHERE L.UNIT_ID = " + unitId + " AND L.IBC_NUM = '" +
						jobDocs1[1].replace("'", "''") + "') B " + "ON (A.PROD_ID = B.PROD_ID)" +
						"$@ACCESS@" + ")$ " + "LEFT OUTER JOIN " +
						"(SELECT P.PROD_ID, P.LINE_NUM, P.ROW_NUM, P.UNIT_PRICE, " +
						"P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, P.QTY, P.VAL, " +
						"P.TAX, P.MKV, P.DELIV_QTY, P.DELIV_VAL, P.DELIV_TAX, P.DELIV_MKV, P.RCV_QTY, " +
						"P.RCV_VAL, P.RCV_TAX, P.RCV_MKV, P.REMARKS " +
						"FROM IBO O INNER JOIN IBO_DTL P ON (O.UNIT_ID = P.UNIT_ID AND O.IBO_NUM = P.IBO_NUM) " +
						"WHERE O.UNIT_ID = " + unitId + " AND O.IBO_NUM = '" +
						jobDocs1[3].replace("'", "''") + "') C " +
						"ON (A.PROD_ID = C.PROD_ID)" + "$@ACCESS@" + ")$ ");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						entries);
					drs1a[1] = new DeltaRecordSet(entries.getFormat());

					for (int i = 0; i < entries.recordCount(); i++) {
						Record backupEntry = (Record)entries.getRecord(i)
															.clone();

						if (entries.getRecord(i).getField("QTY").isNull() ||
								(entries.getRecord(i).getField("NEW_QTY")
											.getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							backupEntry.getField("QTY")
									   .setNumber(backupEntry.getField("NEW_QTY")
															 .getNumber());
							backupEntry.getField("VAL")
									   .setNumber(new BigDecimal(
									backupEntry.getField("FNL_PRICE")
											   .getDouble() *
									backupEntry.getField("QTY").getDouble())
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
							backupEntry.getField("TAX")
									   .setNumber(new BigDecimal(
									(backupEntry.getField("VAL").getDouble() *
									backupEntry.getField("TAX_RATE").getDouble()) / (1 +
									backupEntry.getField("TAX_RATE").getDouble()))
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
							backupEntry.getField("MKV")
									   .setNumber(new BigDecimal(
									backupEntry.getField("MK_UNIT_PRICE")
											   .getDouble() *
									backupEntry.getField("QTY").getDouble())
										   .setScale(2,
									BigDecimal.ROUND_HALF_UP));
						}

						if (entries.getRecord(i).getField("QTY").isNull()) {
							drs1a[1].append(entries.getRecordId(i),
								1, backupEntry, null);
						} else if (entries.getRecord(i).getField("NEW_QTY")
								   .getNumber().compareTo(BigDecimal.ZERO) != 0) {
							drs1a[1].append(entries.getRecordId(i),
								2, backupEntry,
								(Record)entries.getRecord(i).clone());
						} else {
							drs1a[1].append(entries.getRecordId(i),
								3, backupEntry, null);
						}
					}

					// Box counting is the same as in the SLO branch.
					xSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX " +
						"FROM (SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS BOX " +
						"FROM BOX WHERE BXI_ENABLED = 'T'" +
						((boxCodes.length() > 0)
						? (" AND BOX_CODE IN ('" + boxCodes + "') ")
						: " AND 1 = 2 ") + "UNION ALL " +
						"SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, -1 AS BOX " +
						"FROM BOX WHERE BXI_ENABLED = '" +
						"T" + "'" +
						((codes.length() > 0)
						? (" AND BOX_CODE IN ('" + codes + "') ")
						: " AND 1 = 2 ") +
						") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY ";
					ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX + $IIF$(C.PROD_CLS_ID IS NULL, 0, C.BOX) AS NEW_BOX, " +
						"C.LINE_NUM, C.BOX, C.DELIV_BOX, C.RCV_BOX, C.REMARKS " +
						"FROM (" + xSql + ") A LEFT OUTER JOIN " +
						"(SELECT P.PROD_CLS_ID, P.COLOR_ID, P.EDITION, P.EGN_STR, P.SAT_ID, P.UNIT_QTY, " +
						"P.LINE_NUM, P.BOX, P.DELIV_BOX, P.RCV_BOX, P.REMARKS " +
						"FROM IBO O INNER JOIN IBO_BXI P ON (O.UNIT_ID = P.UNIT_ID AND O.IBO_NUM = P.IBO_NUM) " +
						"WHERE O.UNIT_ID = " + unitId + " AND O.IBO_NUM = '" +
						jobDocs1[3].replace("'", "''") + "') C " +
						"ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND " +
						"A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR) ");
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), cls);
					drs1a[2] = new DeltaRecordSet(cls.getFormat());

					for (int i = 0; i < cls.recordCount(); i++) {
						Record backupCls = (Record)cls.getRecord(i).clone();

						if (cls.getRecord(i).getField("BOX").isNull() ||
								(cls.getRecord(i).getField("NEW_BOX")
										.getNumber().compareTo(BigDecimal.ZERO) != 0)) {
							backupCls.getField("BOX")
									 .setNumber(backupCls.getField("NEW_BOX")
														 .getNumber());
						}

						if (cls.getRecord(i).getField("BOX").isNull()) {
							drs1a[2].append(cls.getRecordId(i),
								1, backupCls, null);
						} else if (cls.getRecord(i).getField("NEW_BOX")
									  .getNumber().compareTo(BigDecimal.ZERO) != 0) {
							drs1a[2].append(cls.getRecordId(i),
								2, backupCls,
								(Record)cls.getRecord(i).clone());
						} else {
							drs1a[2].append(cls.getRecordId(i),
								3, backupCls, null);
						}
					}

					// The IBO order is saved with the same three-part delta.
					if (!internalOrderHome.modify(new Object[] { unitId, jobDocs1[3] },
								drs1a, irs, drs1, message)) {
						throw new Exception(message.value);
					}
				}
			}

			// The returned delta includes the job numbers assigned above, so the caller can
			// refresh its rows.
			DeltaRecordSet out = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, out);
			result.value = out;

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, message);
			TxUnit.setRollback();

			return false;
		} finally {
			if (!isHasPasskey) {
				sysUserHome.revokePasskey();
			}
		}
	}
}
