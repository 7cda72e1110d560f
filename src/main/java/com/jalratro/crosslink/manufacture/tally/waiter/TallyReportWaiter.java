/*
 * Builds and runs the tally report query. It first passes the MANUFACTURE feature check and a
 * TALLY_REPORT privilege check. It then assembles a grouped SUM query over TLN notes and their
 * TLN_DTL lines, joined to the WRK_GRP, SWP, PROD_CLS and personnel tables. The rows are loaded
 * into the RecordSet the caller must already have placed in result. Three string flags in the
 * criteria map decide which leading columns are selected and grouped: document date, work group
 * and worker. Any failure becomes a false return with its text in errMsgHolder.
 */
package com.jalratro.crosslink.manufacture.tally.waiter;

import com.jalratro.crosslink.manufacture.tally.homeintf.TallyReportHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.sql.ResultSet;
import java.util.HashMap;

public class TallyReportWaiter implements TallyReportHome {

	public TallyReportWaiter() {

	}

	public boolean report(Object criteria, Object condition,
			VariantHolder<Object> result, VariantHolder<String> errMsgHolder)
			throws RemoteException {

		try {
			// Checking the authorization value.
			AttributeJudger.checkEnabled("MANUFACTURE");

			// Checking privilege
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// validate reports a refusal through errMsgHolder. Rethrowing that text routes it
			// through the shared catch, so the caller still gets false.
			if (!sysUserPaHome.validate(null, "TALLY_REPORT",
					Global.UNKNOWN_ID, errMsgHolder)) {
				throw new Exception(errMsgHolder.value);
			}

			// Fetching the data
			RecordSet recordSet = (RecordSet) result.value;
			// Maps report column names to the qualified columns they come from, including aliased
			// ones such as WORKER_NUM to F.PRSNL_NUM. The map is handed to composeSql together
			// with the condition.
			HashMap fieldMap = new HashMap();
			fieldMap.put("MFO_NUM", "A.MFO_NUM");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "E.PROD_NAME");
			fieldMap.put("EDITION", "E.EDITION");
			fieldMap.put("SWP_ID", "B.SWP_ID");
			fieldMap.put("SWP_NUM", "D.SWP_NUM");
			fieldMap.put("SWP_NAME", "D.SWP_NAME");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("WG_ID", "A.WG_ID");
			fieldMap.put("WG_NUM", "C.WG_NUM");
			fieldMap.put("WG_NAME", "C.WG_NAME");
			fieldMap.put("WORKER_ID", "B.WORKER_ID");
			fieldMap.put("WORKER_NUM", "F.PRSNL_NUM");
			fieldMap.put("WORKER_NAME", "G.FULL_NAME");
			NamedStatement sqlText = new NamedStatement(TxUnit.getConnection());
			HashMap criteriaMap = (HashMap) criteria;
			// Each flag must be present in criteria as a String. A missing key makes the toString
			// call throw, and the catch turns that into a false return.
			Boolean dateChecked = BoolStr.getBoolean(((String) criteriaMap.get(
					"DATE_CHECKED")).toString());
			Boolean wgChecked = BoolStr.getBoolean(((String) criteriaMap.get("WG_CHECKED"))
					.toString());
			Boolean workerChecked = BoolStr.getBoolean(((String) criteriaMap.get(
					"WORKER_CHECKED")).toString());
			// Every join is LEFT OUTER from TLN A, so a note with no detail rows still gives a
			// row, with null detail columns and null sums.
			String fromText = "FROM ((((((TLN A LEFT OUTER JOIN TLN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.TLN_NUM = B.TLN_NUM)) LEFT OUTER JOIN WRK_GRP C ON (A.UNIT_ID = C.UNIT_ID AND A.WG_ID = C.WG_ID)) LEFT OUTER JOIN SWP D ON (B.UNIT_ID = D.UNIT_ID AND B.SWP_ID = D.SWP_ID)) LEFT OUTER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (B.WORKER_ID = F.PRSNL_ID AND B.UNIT_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (B.WORKER_ID = G.PRSNL_ID)) ";
			String date = "A.DOC_DATE,";
			String wk = "A.WG_ID, C.WG_NUM, C.WG_NAME, ";
			String worker = "B.WORKER_ID, F.PRSNL_NUM AS WORKER_NUM, G.FULL_NAME AS WORKER_NAME, ";
			String groupBy = "";
			String selectText = "A.MFO_NUM,  A.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.EDITION, B.SWP_ID, D.SWP_NUM, D.SWP_NAME, SUM(B.WORK_PNT) AS WORK_PNT, SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL ";
			String groupByText = "A.MFO_NUM,  A.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.EDITION, B.SWP_ID, D.SWP_NUM, D.SWP_NAME ";
			String distinctText = "";
			// Optional leading columns, chosen by the report options
			String executionText = distinctText
					+ (dateChecked.booleanValue() ? date : "")
					+ (wgChecked.booleanValue() ? wk : "")
					+ (workerChecked.booleanValue() ? worker : "");
			// Example: with only DATE_CHECKED and WORKER_CHECKED true, the select begins "SELECT
			// A.DOC_DATE,B.WORKER_ID, F.PRSNL_NUM AS WORKER_NUM, G.FULL_NAME AS WORKER_NAME,
			// A.MFO_NUM, ...", followed by the three sums and the FROM clause.
			executionText = "SELECT " + executionText;
			selectText = executionText + selectText + fromText;
			// Repeats the optional columns in the same order but gives the worker columns without
			// their AS aliases. This way every selected column that is not summed is also grouped.
			groupBy = groupBy
					+ (dateChecked.booleanValue() ? date : "")
					+ (wgChecked.booleanValue() ? wk : "")
					+ (workerChecked.booleanValue() ? ("B.WORKER_ID, F.PRSNL_NUM, G.FULL_NAME, ")
							: "")
					+ groupByText;
			ProvideHelper.composeSql(sqlText, selectText, "", groupBy, "",
					groupBy, condition, fieldMap);
			ResultSet rs = sqlText.executeQuery();
			// Rows are loaded into the caller's existing RecordSet; result itself is never
			// reassigned.
			RecordSetHelper.loadFromResultSet(rs, recordSet);

			return true;
		} catch (Exception ex) {
			// Falls back to toString when the exception has no message, so a failure here never
			// leaves errMsgHolder null.
			errMsgHolder.value = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			return false;
		}
	}
}
