/*
 * Builds the text of an SQL subquery that selects product class ids from a fair's non-cancelled
 * detail rows. It first reads the fair's flags and, when PTP_ID is given, that entry's group
 * number. It then embeds the filter values as quoted literals. When no fair row matches, it
 * returns a subquery that selects nothing.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.product.document.waiter.ProductClassEr;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class SalesFairProductClassErParser implements ProductClassEr {

	@Override
	public String parse(Object parameterHolder) throws Exception {
		HashMap hashMap = (HashMap) parameterHolder;
		String tfr_num = (String) hashMap.get("TFR_NUM");
		// A null PREELECTED or ELECTED value drops that filter from the result.
		String prelected = (String) hashMap.get("PREELECTED");
		String elected = (String) hashMap.get("ELECTED");
		BigDecimal ptpId = (BigDecimal) hashMap.get("PTP_ID");
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		
		// When PTP_ID is present, the fair is joined to TFR_PTP to fetch the entry's PROD_PGP_NUM.
		// Without it, only the four fair flags are read.
		statement
			.prepare("SELECT A.PRLN_REQD, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC"
					+ (ptpId != null ?  ", B.PROD_PGP_NUM" : "") + " "
					+ "FROM TFR A "
					+ (ptpId != null ? " INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)" :"")
					+ "WHERE A.TFR_NUM = :TFR_NUM"
					+ (ptpId != null ? " AND B.PTP_ID = :PTP_ID" : ""));
		statement.setString("TFR_NUM", tfr_num);
		if (ptpId != null) {
			statement.setBigDecimal("PTP_ID", ptpId);
		}
		ResultSet hResult = statement.executeQuery();
		String sql;
		// Only the first matching row is used.
		if (hResult.next()) {
			boolean needElection = (BoolStr.getBoolean(hResult
					.getString("PRLN_REQD")));
			boolean multiColor = BoolStr.getBoolean(hResult
					.getString("MULTI_COLOR"));
			boolean multiEdition = BoolStr.getBoolean(hResult
					.getString("MULTI_EDITION"));
			boolean multiSpec = BoolStr.getBoolean(hResult
					.getString("MULTI_SPEC"));
			String prodPgpNum = null;
			if (ptpId != null) {
				prodPgpNum = hResult.getString("PROD_PGP_NUM");
			}
			sql = 	"(" 
				+ "SELECT " 
				+ (multiColor == false && multiEdition == false && multiSpec == false ? "" : "DISTINCT ") + "A.PROD_CLS_ID "
				+ "FROM TFR_DTL A "
				+ (ptpId != null ? " LEFT OUTER JOIN TFR_DTL_SCP B ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID AND B.PROD_PGP_NUM = '" + escape(prodPgpNum) + "') " : "")
				+ "WHERE A.TFR_NUM = '" + escape(tfr_num) + "'"
				+ " AND A.CANCELLED = '" + "F" + "'"
				+ ((needElection && prelected != null) ? 
					" AND A.PREELECTED = '" + escape(prelected) + "'"
					: "")
				+ (elected != null ?
					" AND A.ELECTED = '" + escape(elected) + "'"
					: "")
				+ (ptpId != null ?
					" AND (A.SCP_CTRL = 'F' OR B.PROD_PGP_NUM IS NOT NULL)"
					: "")
				+ ")" 
				;
		}else{
			// The condition 1 = 2 is never true, so this yields an empty PROD_CLS_ID column that
			// callers can embed the same way.
			sql = "(SELECT PROD_CLS_ID FROM PROD_CLS WHERE 1 = 2)";
		}
		hResult.close();
		statement.close();
		return sql;
	}

	// Doubles single quotes so a value can be embedded in an SQL string literal.
	private static String escape(String value) {
		// A null value stays null. For example, a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

}
