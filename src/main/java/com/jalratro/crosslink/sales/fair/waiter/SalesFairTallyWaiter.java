/*
 * Serves the sales fair tally for one TFR. list reads its detail rows, with product data and vote
 * tickets, into the caller's record set. flush saves edited detail rows and then recounts the
 * preelected rows into TFR.TTL_PRLD_QTY. Both methods first check an access right through
 * SysUserPaHome. On any failure they write the error into msg and return false; flush also sets
 * the transaction unit to roll back.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairTallyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesFairTallyWaiter implements SalesFairTallyHome {
	
	/**
	 * The D subquery sums WEIGHT * QTY per TFR and product key over TFB ballots with VOTED 'T' and
	 * CANCELLED 'F'. For example, ballots of weight 2 with quantity 3 and weight 1 with quantity 5
	 * give 11 tickets. Details with no matching ballot get 0 instead of null. PRODUCT is outer
	 * joined, so PROD_ID and PROD_CODE are null when no product exists for the class, color,
	 * edition and spec.
	 */
	private static final String tallyListSql = 
		(new StringBuilder())
		.append("SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID,")
		.append(" B.PROD_CLS_CODE, B.PROD_NAME, B.PROD_CAT_ID, B.MODEL, A.COLOR_ID,")
		.append(" A.EDITION, A.SPEC_ID, A.MK_UNIT_PRICE, A.DELIV_DATE, A.PREELECTED,")
		.append(" A.ELECTED, A.REMARKS, $IIF$(D.TICKETS IS NULL, ")
		.append(BigDecimal.ZERO)
		.append(", D.TICKETS) AS TICKETS ")
		.append("FROM (((TFR_DTL A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) ")
		.append("LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND ")
		.append("A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID))")
		.append("LEFT OUTER JOIN ")
		.append("(")
		.append("SELECT F.TFR_NUM AS TFR_NUM, E.PROD_CLS_ID, E.COLOR_ID, E.EDITION, E.SPEC_ID, ")
		.append("SUM(F.WEIGHT * E.QTY) AS TICKETS FROM (TFB_DTL E ")
		.append("INNER JOIN TFB F ON (E.TFB_NUM = F.TFB_NUM)) ")
		.append("WHERE (F.VOTED = '")
		.append("T")
		.append("' AND CANCELLED = '")
		.append("F")
		.append("') ")
		.append("GROUP BY F.TFR_NUM, E.PROD_CLS_ID,")
		.append(" E.COLOR_ID, E.EDITION, E.SPEC_ID")
		.append(")D ON (A.TFR_NUM = D.TFR_NUM AND A.PROD_CLS_ID = D.PROD_CLS_ID ")
		.append("AND A.COLOR_ID = D.COLOR_ID AND A.EDITION = D.EDITION AND A.SPEC_ID = D.SPEC_ID))")
		.toString();

	@Override
	public boolean list(String tfrNum, Object filter,
			VariantHolder<Object> list, VariantHolder<String> msg)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("SALES.FAIR");
			RecordSet rs = (RecordSet) list.value;
			// Maps each client field name to its SQL expression, and is passed with the filter to
			// composeSql. TICKETS maps to the full expression because standard SQL cannot use a
			// select alias in WHERE.
			HashMap<String, Object> columns = new HashMap<String, Object>();
			
			columns.put("TFR_NUM", "A.TFR_NUM");
			columns.put("PROD_ID", "C.PROD_ID");
			columns.put("PROD_CODE", "C.PROD_CODE");
			columns.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			columns.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
			columns.put("PROD_NAME", "B.PROD_NAME");
			columns.put("PROD_CAT_ID", "B.PROD_CAT_ID");
			columns.put("MODEL", "B.MODEL");
			columns.put("COLOR_ID", "A.COLOR_ID");
			columns.put("EDITION", "A.EDITION");
			columns.put("SPEC_ID", "A.SPEC_ID");
			columns.put("MK_UNIT_PRICE", "A.MK_UNIT_PRICE");
			columns.put("DELIV_DATE", "A.DELIV_DATE");
			columns.put("PREELECTED", "A.PREELECTED");
			columns.put("ELECTED", "A.ELECTED");
			columns.put("REMARKS", "A.REMARKS");
			columns.put("TICKETS", "$IIF$(D.TICKETS IS NULL, " + BigDecimal.ZERO + ", D.TICKETS)");
			
			// check access right
	        SysUserPaHome paHome = WaiterFactory.
	        	getWaiter(SysUserPaHome.class);
	        if (!paHome.validate(null, "SALES_FAIR_TALLY_VIEW", Global.UNKNOWN_ID, msg))
	        	throw new Exception(msg.value);
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			// The TFR_NUM condition is always applied, and the results are ordered by A.TFR_NUM.
			ProvideHelper.composeSql(statement, tallyListSql, "A.TFR_NUM = :TFR_NUM", "", "", "A.TFR_NUM", filter, columns);
			
			statement.setString("TFR_NUM", tfrNum);
			
			ResultSet data = statement.executeQuery();
			// Rows go into the RecordSet the caller placed in list.value; nothing new is assigned
			// to list.
			RecordSetHelper.loadFromResultSet(data, rs);
			statement.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			return false;
		}
	}

	@Override
	public boolean flush(String tfrNum, Object deltaRecordSet,
			VariantHolder<Object> list, VariantHolder<String> msg)
			throws RemoteException {
		try {
			// The cast fails for any other type, and that failure takes the catch path like a
			// denied right.
			DeltaRecordSet data = (DeltaRecordSet) deltaRecordSet;
			// Verify access right
			SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!suph.validate(null, "SALES_FAIR_TALLY", Global.UNKNOWN_ID, msg))
				throw new Exception(msg.value);

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			// Detail rows are saved with TFR_NUM taken from the argument, and ELECTED is set up
			// both as an initial value of 'F' and as an omitted field.
			helper.table = "TFR_DTL";
			helper.option = 1;

			HashMap<String, String> fkValues = new HashMap<String, String>();
			fkValues.put("TFR_NUM", tfrNum);
			helper.foreignKeyValues = fkValues;
			HashMap<String, String> initValues = new HashMap<String, String>();
			initValues.put("ELECTED", "F");
			helper.initValues = initValues;
			helper.omitFields = new String[]{"ELECTED"};
			// An empty delta skips the save, but the count and the total update below still run.
			if (data.recordCount() > 0)
				helper.save(data);
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			statement.prepare("SELECT COUNT(*) AS PREELECTED_NUM " +
					"FROM TFR_DTL " +
					"WHERE TFR_NUM = :TFR_NUM " +
					"AND PREELECTED = :PREELECTED");
			statement.setString("TFR_NUM", tfrNum);
			statement.setString("PREELECTED", "T");
			
			ResultSet rs = statement.executeQuery();
			// COUNT(*) without GROUP BY always returns one row, so next() is not checked. For
			// example, three details with PREELECTED 'T' set TTL_PRLD_QTY to 3.
			rs.next();
			BigDecimal PREELECTED_NUM = rs.getBigDecimal("PREELECTED_NUM");
			rs.close();
			
			statement.prepare("UPDATE TFR SET TTL_PRLD_QTY = :TTL_PRLD_QTY " +
					"WHERE TFR_NUM = :TFR_NUM ");
			statement.setBigDecimal("TTL_PRLD_QTY", PREELECTED_NUM);
			statement.setString("TFR_NUM", tfrNum);
			
			
			// No updated row means no TFR has this number, so the call fails with the
			// document-not-modifiable message, formatted with the TFR caption and number.
			if (statement.executeUpdate() == 0) {
				MessageFormat mf = new MessageFormat(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"));
				throw new IllogicException(mf.format(new Object[] {
						DataModel.getDefault().getCaption("TFR"), tfrNum }));
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			// Unlike list, flush writes data, so a failure after save marks the transaction unit
			// for rollback.
			TxUnit.setRollback();
			return false;
		}
	}

}
