/*
 * Looks up and lists return rates by joining PSA rows with product classes, unit names,
 * product-level rates (PROD_RTR) and PSA-level rates (PSA_RTR). Both methods build the same
 * precedence expression: the product rate wins, then the PSA rate, then the PSA default. get binds
 * a single vender, vendee, class and PSC type and reads one row; list hands the base query to
 * ProvideHelper.composeSql and loads every row into the caller's RecordSet. Both report exceptions
 * through the message holder and return false.
 */
package com.jalratro.crosslink.sales.returnable.waiter;

import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtRateHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class SalesRtRateWaiter implements SalesRtRateHome{
	@Override
	public boolean get(BigDecimal venderId, BigDecimal vendeeId, String pscType, BigDecimal prodClsId, VariantHolder<BigDecimal> rtnaRate, VariantHolder<String> message) throws RemoteException {
		
		// With no vender given, the session's OWNER_ID topic is used, the same value list always
		// uses.
		if (venderId == null)
			venderId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		try
		{
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The derived table A pairs every PSA with every product class, and WHERE narrows it
			// to one pair. For example, D.RTNA_RATE null, E.RTNA_RATE 0.05 and default 0.10 yields
			// RTNA_RATE 0.05. PSA_RTR rows match when their category is "*" or equals the class's
			// category.
			ns.prepare(
				  " SELECT A.VENDEE_ID, C.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME,"
				+ " E.PSC_TYPE, A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, E.RTNA_RATE AS PSA_RTNA_RATE, D.RTNA_RATE AS PROD_RTNA_RATE,"
				+ " $IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, A.DFLT_RTNA_RATE, E.RTNA_RATE),  D.RTNA_RATE) AS RTNA_RATE"
				+ " FROM (((("
				+ " SELECT A.DFLT_DISC_RATE, A.VENDER_ID, A.VENDEE_ID, B.PROD_CLS_ID,  B.PROD_CAT_ID, A.PSA_CTLR, B.PROD_CLS_CODE, B.PROD_NAME, A.DFLT_RTNA_RATE "
				+ " FROM PSA A, PROD_CLS B ) A"
				+ " LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID))"
				+ " LEFT OUTER JOIN PROD_RTR D ON (A.VENDEE_ID = D.VENDEE_ID AND A.VENDER_ID = D.VENDER_ID AND A.PSA_CTLR = D.PSA_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID))"
				+ " LEFT OUTER JOIN PSA_RTR E ON (A.VENDEE_ID = E.VENDEE_ID AND A.VENDER_ID = E.VENDER_ID AND A.PSA_CTLR = E.PSA_CTLR "
				+ " AND E.PSC_TYPE = :PSC_TYPE AND (E.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = E.PROD_CAT_ID)) "
				+ "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID "
				+ "ORDER BY $IIF$(E.PROD_CAT_ID = :GLOBAL_STRING_ID, 1, 0)"
				);
			ns.setBigDecimal("VENDER_ID", venderId);
			ns.setBigDecimal("VENDEE_ID", vendeeId);
			// "*" marks the global PSA_RTR category, used both in the join and in the ORDER BY.
			ns.setString("GLOBAL_STRING_ID", "*");
			// Only PSA rows with controller "R" are read, and the PROD_RTR and PSA_RTR joins
			// require the same controller value.
			ns.setString("PSA_CTLR", "R");
			ns.setBigDecimal("PROD_CLS_ID", prodClsId);
			ns.setString("PSC_TYPE", pscType);
			
			ResultSet rs = ns.executeQuery();
			// Only the first row is used. If both a "*" row and a category row match, the category
			// row is ordered first.
			if (rs.next())
			{
				// A null rate, meaning all three sources are empty, becomes zero, and so does
				// having no row at all, so callers cannot tell a missing PSA from a zero rate.
				rtnaRate.value = rs.getBigDecimal("RTNA_RATE");
				if (rtnaRate.value == null)
					rtnaRate.value = BigDecimal.ZERO;
			}
			else
				rtnaRate.value = BigDecimal.ZERO;
			rs.close();
			ns.close();
			return true;
		}
		catch (Exception e)
		{
			// Any exception, including a failed query, is written into message and the method
			// returns false.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean list(Object vendeeId, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException {
		// The vender always comes from the session here; callers cannot pass one.
		BigDecimal venderId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// This cast sits before the try, so a non-RecordSet value throws instead of being reported
		// through message.
		RecordSet rs = (RecordSet)recordSet.value;
		try {
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Gives composeSql the SQL expression behind each output column; RTNA_RATE maps to the
			// full precedence expression, not to a stored column.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
			fieldMap.put("VENDEE_NUM", "C.UNIT_NUM");
			fieldMap.put("VENDEE_NAME", "B.UNIT_NAME");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "A.PROD_NAME");
			fieldMap.put("PSC_TYPE", "E.PSC_TYPE");
			fieldMap.put("DFLT_RTNA_RATE", "A.DFLT_RTNA_RATE");
			fieldMap.put("PSA_RTNA_RATE", "E.RTNA_RATE");
			fieldMap.put("PROD_RTNA_RATE", "D.RTNA_RATE");
			fieldMap.put("RTNA_RATE", "$IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, A.DFLT_RTNA_RATE, E.RTNA_RATE), D.RTNA_RATE)");
			
			// Unlike get, the PSA_RTR join here has no PSC_TYPE condition and the query has no
			// PSA_CTLR filter, so one product class can produce a row for each matching PSA_RTR
			// entry.
			ProvideHelper.composeSql(
				ns,
				" SELECT A.VENDEE_ID, C.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, E.PSC_TYPE, A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, E.RTNA_RATE AS PSA_RTNA_RATE, D.RTNA_RATE AS PROD_RTNA_RATE, $IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, A.DFLT_RTNA_RATE, E.RTNA_RATE),  D.RTNA_RATE) AS RTNA_RATE FROM ((((( SELECT A.DFLT_DISC_RATE, A.VENDER_ID, A.VENDEE_ID, B.PROD_CLS_ID,  B.PROD_CAT_ID, A.PSA_CTLR, B.PROD_CLS_CODE, B.PROD_NAME, A.DFLT_RTNA_RATE  FROM PSA A, PROD_CLS B ) A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) LEFT OUTER JOIN PROD_RTR D ON (A.VENDEE_ID = D.VENDEE_ID AND A.VENDER_ID = D.VENDER_ID AND A.PSA_CTLR = D.PSA_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN PSA_RTR E ON (A.VENDEE_ID = E.VENDEE_ID AND A.VENDER_ID = E.VENDER_ID AND A.PSA_CTLR = E.PSA_CTLR AND  (E.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = E.PROD_CAT_ID)))", "A.VENDER_ID = :VENDER_ID", "",
				"",
				"A.VENDEE_ID", vendeeId, fieldMap);
			// Only these two named parameters are bound after composing; vendeeId goes to
			// composeSql instead.
			ns.setBigDecimal("VENDER_ID", venderId);
			ns.setString("GLOBAL_STRING_ID", "*");
			
			
			// Rows are loaded into the RecordSet the caller passed in recordSet.value.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			return true;
		}
		catch (Exception e)
		{
			ExceptionFormat.format(e, message);
			return false;
		}
	}

}
