/*
 * Serves the verdict step of a sales fair. list returns a fair's preelected detail lines together
 * with the quantity and value sold against them. flush saves the edited detail rows and then
 * recounts the elected lines into the fair header. Both methods first check a permission through
 * SysUserPaHome, and on failure return false with a message in msg instead of throwing. list reads
 * the fair's MULTI_COLOR, MULTI_EDITION and MULTI_SPEC flags before it builds its SQL, because
 * those flags decide how finely the sales totals are matched to detail lines.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairVerdictHome;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesFairVerdictWaiter implements SalesFairVerdictHome {
	
	/**
	 * Fills the RecordSet that the caller passes in list.value with the verdict rows for tfrNum.
	 * Any other object there fails the cast, which is reported as false with a message.
	 */
	@Override
	public boolean list(String tfrNum, Object filter,
			VariantHolder<Object> list, VariantHolder<String> msg)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("SALES.FAIR");
			RecordSet rs = (RecordSet) list.value;
			// QTY and VAL map to the same zero-defaulting expressions used in the SELECT, so a
			// filter on them treats a line without sales as 0.
			HashMap<String, Object> columns = new HashMap<String, Object>();
			
			columns.put("TFR_NUM", "A.TFR_NUM");
			columns.put("PROD_ID", "A.PROD_ID");
			columns.put("PROD_CODE", "A.PROD_CODE");
			columns.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			columns.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			columns.put("PROD_NAME", "A.PROD_NAME");
			columns.put("PROD_CAT_ID", "A.PROD_CAT_ID");
			columns.put("MODEL", "A.MODEL");
			columns.put("COLOR_ID", "A.COLOR_ID");
			columns.put("EDITION", "A.EDITION");
			columns.put("SPEC_ID", "A.SPEC_ID");
			columns.put("MULTI_COLOR", "A.MULTI_COLOR");
			columns.put("MULTI_SPEC", "A.MULTI_SPEC");
			columns.put("MK_UNIT_PRICE", "A.MK_UNIT_PRICE");
			columns.put("DELIV_DATE", "A.DELIV_DATE");
			columns.put("PREELECTED", "A.PREELECTED");
			columns.put("ELECTED", "A.ELECTED");
			columns.put("REMARKS", "A.REMARKS");
			columns.put("QTY", "$IIF$(D.QTY IS NULL, " + BigDecimal.ZERO + ", D.QTY)");
			columns.put("VAL", "$IIF$(D.VAL IS NULL, " + BigDecimal.ZERO + ", D.VAL)");
			
			// check access right
	        SysUserPaHome paHome = WaiterFactory.
	        	getWaiter(SysUserPaHome.class);
	        // The view right is checked before any query runs. A refusal ends the call through the
	        // catch block with the validator's message.
	        if (!paHome.validate(null, "SALES_FAIR_VERDICT_VIEW", Global.UNKNOWN_ID, msg))
	        	throw new Exception(msg.value);
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			// Default to matching by product class only when the fair row is missing.
			boolean MULTI_COLOR = false;
			boolean MULTI_EDITION = false;
			boolean MULTI_SPEC = false;
			
			// Only the first row is read. Each stored flag is turned into a boolean by
			// BoolStr.getBoolean.
			statement.prepare("SELECT MULTI_COLOR, MULTI_EDITION, MULTI_SPEC " +
					"FROM TFR " +
					"WHERE TFR_NUM = :TFR_NUM");
			statement.setString("TFR_NUM", tfrNum);
			ResultSet set = statement.executeQuery();
			if (set.next()){
				MULTI_COLOR = BoolStr.getBoolean(set.getString("MULTI_COLOR"));
				MULTI_EDITION = BoolStr.getBoolean(set.getString("MULTI_EDITION"));
				MULTI_SPEC = BoolStr.getBoolean(set.getString("MULTI_SPEC"));
			}
			
			// Closed here because the same statement object is reused for the main query below.
			set.close();
			
			// Extra grouping columns follow the fair's MULTI_* flags and are used in both the
			// SELECT list and the GROUP BY of subquery D, so the two must stay identical.
			StringBuilder sb = new StringBuilder();
			// For example, with MULTI_COLOR and MULTI_SPEC true and MULTI_EDITION false, sb
			// becomes ", P.COLOR_ID, P.SPEC_ID". D then groups by fair, class, color and spec, and
			// the join matches on those columns as well. With all three flags false, the sales of
			// every variant of a class go into one D row, and each listed line of that class shows
			// that same total.
			sb.append(MULTI_COLOR ? ", P.COLOR_ID" : "");
			sb.append(MULTI_EDITION ? ", P.EDITION" : "");
			// In D, the PSI and IBI totals for a product are stacked by UNION ALL and then summed
			// again per group, so PSI quantity 5 plus IBI quantity 3 gives QTY 8. PSI lines count
			// only through an inner join to an SLI row with SUSPENDED 'F'. Sales whose PROD_ID has
			// no PRODUCT row get a null class and match no line.
			sb.append(MULTI_SPEC ? ", P.SPEC_ID" : "");
			
			// Lists only preelected, not-cancelled lines of checked fairs. QTY and VAL total
			// quantity and value from PSI and IBI documents that are at progress CK, not cancelled
			// and not suspended, rolled up to the same grain as the fair's matching flags; missing
			// totals show 0.
			String sql = (new StringBuilder())
			.append("SELECT A.TFR_NUM, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID,")
			.append(" A.PROD_CLS_CODE, A.PROD_NAME, A.PROD_CAT_ID, A.MODEL, A.SUB_MODEL,")
			.append(" A.COLOR_ID, A.EDITION, A.SPEC_ID, A.MULTI_COLOR, A.MULTI_EDITION, ")
			.append("A.MULTI_SPEC, A.MK_UNIT_PRICE, ")
			.append("A.DELIV_DATE, A.PREELECTED,")
			.append(" A.ELECTED, A.REMARKS, $IIF$(D.QTY IS NULL, ")
			.append(BigDecimal.ZERO)
			.append(", D.QTY) AS QTY ,")
			.append("$IIF$(D.VAL IS NULL, ")
			.append(BigDecimal.ZERO)
			.append(", D.VAL) AS VAL ")
			.append("FROM (")
			.append("(")
			.append("SELECT ")
			.append("A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, ")
			.append("B.PROD_CAT_ID, B.MODEL, B.SUB_MODEL, A.COLOR_ID, A.EDITION, A.SPEC_ID, ")
			.append("E.MULTI_COLOR, E.MULTI_EDITION, E.MULTI_SPEC, A.MK_UNIT_PRICE, A.DELIV_DATE, ")
			.append("A.PREELECTED, A.CANCELLED, A.ELECTED, A.REMARKS ")
			.append("FROM (((TFR_DTL A ")
			.append("INNER JOIN TFR E ON(A.TFR_NUM = E.TFR_NUM AND E.CHECKED = '")
			.append("T")
			.append("'))")
			.append("INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) ")
			.append("LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND ")
			.append("A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ")
			.append("WHERE A.PREELECTED = '")
			.append("T")
			.append("' AND A.CANCELLED = '")
			.append("F")
			.append("')")
			.append("A ")
			.append("LEFT OUTER JOIN ")
			.append("(")
			.append("SELECT X.TFR_NUM, P.PROD_CLS_ID").append(sb.toString())
			.append(", SUM(X.QTY) AS QTY, SUM(X.VAL) AS VAL ")
			.append("FROM((")
			.append("SELECT F.TFR_NUM, E.PROD_ID, SUM(E.QTY) AS QTY, SUM(E.VAL) AS VAL ")
			.append("FROM ((PSI_DTL E ")
			.append("INNER JOIN PSI F ON (E.PSI_NUM = F.PSI_NUM)) ")
			.append("INNER JOIN SLI G ON (G.PSI_NUM = E.PSI_NUM)) ")
			.append("WHERE (F.SRC_DOC_NUM <> '")
			.append("*")
			.append("' OR (F.SRC_DOC_NUM IS NULL OR $STRLEN$(F.SRC_DOC_NUM) = 0) ) ")
			.append("AND F.PROGRESS = '")
			.append("CK")
			.append("' AND F.CANCELLED = '")
			.append("F")
			.append("' AND G.SUSPENDED = '")
			.append("F")
			.append("' ")
			.append("GROUP BY F.TFR_NUM, E.PROD_ID")
			.append(" UNION ALL ")
			.append("SELECT F.TFR_NUM, E.PROD_ID, SUM(E.QTY) AS QTY, SUM(E.VAL) AS VAL ")
			.append("FROM (IBI_DTL E ")
			.append("INNER JOIN IBI F ON (E.IBI_NUM = F.IBI_NUM)) ")
			.append("WHERE (F.SRC_DOC_NUM <> '")
			.append("*")
			.append("' OR (F.SRC_DOC_NUM IS NULL OR $STRLEN$(F.SRC_DOC_NUM) = 0)) ")
			.append("AND F.PROGRESS = '")
			.append("CK")
			.append("' AND F.CANCELLED = '")
			.append("F")
			.append("' AND F.SUSPENDED = '")
			.append("F")
			.append("' ")
			.append("GROUP BY F.TFR_NUM, E.PROD_ID")
			.append(") X ")
			.append("LEFT OUTER JOIN PRODUCT P ON (X.PROD_ID = P.PROD_ID)) ")
			.append("GROUP BY X.TFR_NUM, P.PROD_CLS_ID").append(sb.toString())
			.append(")")
			.append("D ON (A.TFR_NUM = D.TFR_NUM AND A.PROD_CLS_ID = D.PROD_CLS_ID ")
			.append(MULTI_COLOR ? "AND A.COLOR_ID = D.COLOR_ID " : "")
			.append(MULTI_EDITION ? "AND A.EDITION = D.EDITION " : "")
			.append(MULTI_SPEC ? "AND A.SPEC_ID = D.SPEC_ID " : "")
			.append(")) ")
			.toString();
			
			// The same columns map drives filtering, so any new output column that is filtered on
			// needs an entry above.
			ProvideHelper.composeSql(statement, sql, "A.TFR_NUM = :TFR_NUM", "", "", "A.TFR_NUM", filter, columns);
			
			// The :TFR_NUM placeholder comes from the fixed condition passed to composeSql, so its
			// value is bound after that call.
			statement.setString("TFR_NUM", tfrNum);
			
			ResultSet data = statement.executeQuery();
			RecordSetHelper.loadFromResultSet(data, rs);
			statement.close();
			
			return true;
		} catch (Exception e) {
			// list writes nothing, so unlike flush it does not mark the transaction for rollback.
			ExceptionFormat.format(e, msg);
			return false;
		}
	}

	/**
	 * Saves the changed TFR_DTL rows of fair tfrNum, then writes the number of its elected lines
	 * into the TFR header's TTL_ELTD_QTY.
	 */
	@Override
	public boolean flush(String tfrNum, Object deltaRecordSet,
			VariantHolder<Object> list, VariantHolder<String> msg)
			throws RemoteException {
		try {
			DeltaRecordSet data = (DeltaRecordSet) deltaRecordSet;
			// Verify access right
			SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Saving needs SALES_FAIR_VERDICT, which is separate from the view right checked by
			// list, so a user who can only view cannot save.
			if (!suph.validate(null, "SALES_FAIR_VERDICT", Global.UNKNOWN_ID, msg))
				throw new Exception(msg.value);

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "TFR_DTL";
			// Unlike the tally flush, ELECTED is neither defaulted nor omitted, so edits to it are
			// saved.
			helper.option = 1;

			// TFR_NUM is handed to ResolveHelper as a foreign key value taken from the tfrNum
			// argument.
			HashMap<String, String> fkValues = new HashMap<String, String>();
			fkValues.put("TFR_NUM", tfrNum);
			helper.foreignKeyValues = fkValues;
			
			// An empty delta skips the save but still recounts, so a flush with no changes only
			// refreshes TTL_ELTD_QTY.
			if (data.recordCount() > 0)
				helper.save(data);
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			// Counts every detail line of the fair with ELECTED 'T', including lines that list
			// does not show because they are not preelected or are cancelled. For example, three
			// such lines store 3.
			statement.prepare("SELECT COUNT(*) AS ELECTED_NUM " +
					"FROM TFR_DTL " +
					"WHERE TFR_NUM = :TFR_NUM " +
					"AND ELECTED = :ELECTED");
			statement.setString("TFR_NUM", tfrNum);
			statement.setString("ELECTED", "T");
			
			ResultSet rs = statement.executeQuery();
			// COUNT(*) always yields one row.
			rs.next();
			BigDecimal ELECTED_NUM = rs.getBigDecimal("ELECTED_NUM");
			rs.close();
			
			// Reuses the same statement; the count's result set has been closed first.
			statement.prepare("UPDATE TFR SET TTL_ELTD_QTY = :TTL_ELTD_QTY " +
					"WHERE TFR_NUM = :TFR_NUM ");
			statement.setBigDecimal("TTL_ELTD_QTY", ELECTED_NUM);
			statement.setString("TFR_NUM", tfrNum);
			
			
			// Zero updated rows means the fair header is missing; the error triggers the rollback
			// below, which undoes the detail save.
			if (statement.executeUpdate() == 0) {
				MessageFormat mf = new MessageFormat(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"));
				throw new IllogicException(mf.format(new Object[] {
						DataModel.getDefault().getCaption("TFR"), tfrNum }));
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			// Any failure marks the transaction for rollback, including a permission refusal that
			// happens before anything is saved.
			TxUnit.setRollback();
			return false;
		}
	}

}
