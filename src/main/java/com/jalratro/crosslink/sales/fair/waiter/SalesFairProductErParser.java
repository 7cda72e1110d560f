/*
 * Builds, as a string, a parenthesized SQL subquery that selects the PROD_ID values matching the
 * detail rows of one TFR. A first query reads the TFR's flags, and the PROD_PGP_NUM when a PTP_ID
 * is given. Those values decide which columns join TFR_DTL to PRODUCT and which filters apply.
 * Values are inlined into the returned text through quote rather than bound as parameters.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.product.document.waiter.ProductEr;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class SalesFairProductErParser implements ProductEr {

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.product.document.waiter.ProductEr#parse(java.lang.Object)
	 */
	@Override
	public String parse(Object parameters) throws Exception {
		// The parameters must be a HashMap keyed by the upper-case names read below; PTP_ID,
		// PREELECTED and ELECTED may be absent.
		HashMap<String, Object> map = (HashMap<String, Object>)parameters;
		
		String tfrNum = (String) map.get("TFR_NUM");
		String preelected = (String) map.get("PREELECTED");
		String elected = (String) map.get("ELECTED");
		BigDecimal ptpId = (BigDecimal) map.get("PTP_ID");
		
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT A.PRLN_REQD, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC");
		// The TFR_PTP join, its PROD_PGP_NUM column and its PTP_ID filter are added together, so
		// all three depend on the same null check.
		sb.append(ptpId != null ? ", B.PROD_PGP_NUM" : "").append(" ");
		sb.append("FROM TFR A ");
		sb.append(ptpId != null ? 
				" INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)" : "");
		sb.append("WHERE A.TFR_NUM = :TFR_NUM");
		sb.append(ptpId != null ? " AND B.PTP_ID = :PTP_ID" : "");
		statement.prepare(sb.toString());
		
		statement.setString("TFR_NUM", tfrNum);
		if (ptpId != null) {
			statement.setBigDecimal("PTP_ID", ptpId);
		}
		
		ResultSet rs = statement.executeQuery();
		String sql;
		if (rs.next()) {
			// These flags choose which product attributes take part in matching. For example, with
			// only MULTI_COLOR set, a detail row matches every product of its class and color,
			// whatever its edition or spec.
			boolean PRLN_REQD = BoolStr.getBoolean(rs.getString("PRLN_REQD"));
			boolean MULTI_COLOR = BoolStr.getBoolean(rs.getString("MULTI_COLOR"));
			boolean MULTI_EDITION = BoolStr.getBoolean(rs.getString("MULTI_EDITION"));
			boolean MULTI_SPEC = BoolStr.getBoolean(rs.getString("MULTI_SPEC"));
			String proProdPgpNum = ptpId != null ? rs.getString("PROD_PGP_NUM")
					: null;
			
			sb = new StringBuilder();
			sb.append("(");
			sb.append("SELECT B.PROD_ID ");
			sb.append("FROM (TFR_DTL A ");
			sb.append("INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID");
			sb.append(MULTI_COLOR ? " AND A.COLOR_ID = B.COLOR_ID" : "");
			sb.append(MULTI_EDITION ? " AND A.EDITION = B.EDITION" : "");
			sb.append(MULTI_SPEC ? " AND A.SPEC_ID = B.SPEC_ID" : "");
			sb.append(")) ");
			// The outer join keeps detail rows that have no scope row for this product group, so
			// the SCP_CTRL filter below can decide on them.
			sb.append(ptpId != null ? " LEFT OUTER JOIN TFR_DTL_SCP C ON (" +
					"A.TFR_NUM = C.TFR_NUM " +
					"AND A.PROD_CLS_ID = C.PROD_CLS_ID " +
					"AND A.COLOR_ID = C.COLOR_ID " +
					"AND A.EDITION = C.EDITION " +
					"AND A.SPEC_ID = C.SPEC_ID " +
					"AND C.PROD_PGP_NUM = '" + quote(proProdPgpNum) + "') " : "");
			sb.append("WHERE A.TFR_NUM = '" + quote(tfrNum) + "' ");
			sb.append("AND A.CANCELLED = '" + "F" + "'");
			// PREELECTED filters only when the TFR requires preelection; a PREELECTED value passed
			// for a TFR without that flag is ignored.
			sb.append(PRLN_REQD && preelected != null ?
					" AND A.PREELECTED = '" + quote(preelected) + "'" : "");
			sb.append(elected != null ?
					" AND A.ELECTED = '" + quote(elected) + "'" : "");
			// A detail row passes if it is not under scope control or has a scope row for the
			// group's PROD_PGP_NUM.
			sb.append(ptpId != null ?
					" AND (A.SCP_CTRL = 'F' OR C.PROD_PGP_NUM IS NOT NULL)" : "");
			sb.append(")");
			sql = sb.toString();
		} else {
			// An unknown TFR, or no TFR_PTP row for the given PTP_ID, still yields a valid
			// subquery, but WHERE 1 = 2 makes it return no products.
			sb = new StringBuilder();
			sb.append("(");
			sb.append("SELECT PROD_ID ");
			sb.append("FROM PRODUCT ");
			sb.append("WHERE 1 = 2");
			sb.append(")");
			sql = sb.toString();
		}
		
		rs.close();
		statement.close();
		
		return sql;
	}

	/** Doubles single quotes so the value can sit inside an SQL string literal. */
	private static String quote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
