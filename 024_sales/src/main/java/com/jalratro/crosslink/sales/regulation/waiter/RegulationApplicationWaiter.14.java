package com.jalratro.crosslink.sales.regulation.waiter;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 
 * A service waiter implementing the RegulationApplicationHome interface.
 * 
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {

	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(RegulationApplicationWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Reverses an application's allocations against the linked RIQ and ROQ documents, then
	 * abolishes every RGO created from it that is not yet cancelled. Returns false with the
	 * formatted error in message and marks the transaction for rollback on any failure, so partial
	 * updates are never committed on their own.
	 */
	private boolean abolishApplication(Object id, VariantHolder<String> message) {
		try {
			String gbaNum = (String) id;

			// take referred document info
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("SELECT C.UNIT_ID, C.RGA_NUM, B.RIQ_BND, "
					+ "B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, "
					+ "B.SRC_UNIT_ID, B.DEST_UNIT_ID, " + "B.BXI_ENABLED "
					+ "FROM GBA B INNER JOIN RGA C "
					+ "ON (B.GBA_NUM = C.GBA_NUM) "
					+ "WHERE B.GBA_NUM = :GBA_NUM");
			st.setString("GBA_NUM", gbaNum);
			ResultSet rs = st.executeQuery();
			// The result of next() is not checked, so a GBA_NUM with no matching GBA and RGA row
			// fails on the following getString and ends up in the catch block.
			rs.next();
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean destUnitInvd = BoolStr.getBoolean(rs
					.getString("DEST_UNIT_INVD"));
			boolean srcUnitInvd = BoolStr.getBoolean(rs
					.getString("SRC_UNIT_INVD"));
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			String rgaNum = rs.getString("RGA_NUM");
			rs.close();
			// common
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.option = 1;
			HashMap foreignKeyValues = new HashMap();
			ResolveHelper.Aggregate[] aggr = new ResolveHelper.Aggregate[2];
			// update dest unit related docs
			if (destUnitInvd) {
				RecordSet rset = new RecordSet();
				st
						.prepare("SELECT RIQ_NUM, PROD_ID, ALLOC_QTY "
								+ "FROM RIQ_DTL_ALLOC "
								+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
								+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				st.setBigDecimal("UNIT_ID", destUnitId);
				st.setBigDecimal("DOC_UNIT_ID", unitId);
				st.setString("DOC_NUM", rgaNum);
				st.setString("DOC_TYPE", "RGA");
				// The allocation rows must be read before the UPDATE below zeroes ALLOC_QTY;
				// reading them afterwards would move nothing into the detail rows.
				RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
				st
						.prepare("UPDATE RIQ_DTL_ALLOC "
								+ "SET FRZ_QTY = ALLOC_QTY, ALLOC_QTY = 0 "
								+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
								+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				st.setBigDecimal("UNIT_ID", destUnitId);
				st.setBigDecimal("DOC_UNIT_ID", unitId);
				st.setString("DOC_NUM", rgaNum);
				st.setString("DOC_TYPE", "RGA");
				st.executeUpdate();
				// update dest unit related docs detail
				BigDecimal allocQty;
				Record r = null;
				for (int i = 0; i < rset.recordCount(); i++) {
					r = rset.getRecord(i);
					allocQty = r.getField("ALLOC_QTY").getNumber();
					st
							.prepare("UPDATE RIQ_DTL SET "
									+ "FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :ALLOC_QTY1, "
									+ "ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) - :ALLOC_QTY2 "
									+ "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setString("RIQ_NUM", r.getField("RIQ_NUM").getString());
					st.setBigDecimal("PROD_ID", r.getField("PROD_ID")
							.getNumber());
					// The same amount is bound twice because each named parameter appears once in
					// the statement.
					st.setBigDecimal("ALLOC_QTY1", allocQty);
					st.setBigDecimal("ALLOC_QTY2", allocQty);
					st.executeUpdate();
				}
				// update dest unit related docs header
				if (rset.recordCount() > 0) {
					rh.table = "RIQ_DTL";
					foreignKeyValues.put("UNIT_ID", destUnitId);
					foreignKeyValues.put("RIQ_NUM", r.getField("RIQ_NUM")
							.getString());
					// This foreignKeyValues map is reused for the box totals below, so RIQ_BXI is
					// summed under the same UNIT_ID and RIQ_NUM as RIQ_DTL.
					rh.foreignKeyValues = foreignKeyValues;
					aggr[0] = new ResolveHelper.Aggregate(
							0, "FRZ_QTY",
							"TTL_FRZ_QTY");
					aggr[1] = new ResolveHelper.Aggregate(
							0, "ALLOC_QTY",
							"TTL_ALLOC_QTY");
					// The detail FRZ_QTY and ALLOC_QTY are summed into the header's TTL_FRZ_QTY
					// and TTL_ALLOC_QTY.
					rh.aggregate(aggr, "RIQ");
				}
				// Box quantities are reversed only when the document has box detail enabled. The
				// steps match the item-level ones, keyed by class, color, edition and EGN_STR
				// instead of product.
				if (bxiEnabled) {
					rset = new RecordSet();
					st
							.prepare("SELECT RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, ALLOC_BOX "
									+ "FROM RIQ_BXI_ALLOC "
									+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
									+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setBigDecimal("DOC_UNIT_ID", unitId);
					st.setString("DOC_NUM", rgaNum);
					st.setString("DOC_TYPE", "RGA");
					// This read must also happen before ALLOC_BOX is zeroed below.
					RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
					st
							.prepare("UPDATE RIQ_BXI_ALLOC "
									+ "SET FRZ_BOX = ALLOC_BOX, ALLOC_BOX = 0 "
									+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
									+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					st.setBigDecimal("UNIT_ID", destUnitId);
					st.setBigDecimal("DOC_UNIT_ID", unitId);
					st.setString("DOC_NUM", rgaNum);
					st.setString("DOC_TYPE", "RGA");
					st.executeUpdate();
					// update dest unit related docs detail
					BigDecimal allocBox;
					Record r2;
					for (int i = 0; i < rset.recordCount(); i++) {
						r2 = rset.getRecord(i);
						allocBox = r2.getField("ALLOC_BOX").getNumber();
						st
								.prepare("UPDATE RIQ_BXI SET "
										+ "FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :ALLOC_BOX1, "
										+ "ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) - :ALLOC_BOX2 "
										+ "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM "
										+ "AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID "
										+ "AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
						st.setBigDecimal("UNIT_ID", destUnitId);
						st.setString("RIQ_NUM", r2.getField("RIQ_NUM")
								.getString());
						st.setBigDecimal("PROD_CLS_ID", r2.getField(
								"PROD_CLS_ID").getNumber());
						st.setBigDecimal("COLOR_ID", r2
								.getField("COLOR_ID").getNumber());
						st.setString("EDITION", r2.getField("EDITION")
								.getString());
						st.setString("EGN_STR", r2.getField("EGN_STR")
								.getString());
						st.setBigDecimal("ALLOC_BOX1", allocBox);
						st.setBigDecimal("ALLOC_BOX2", allocBox);
						st.executeUpdate();
					}
					// foreignKeyValues is not reset here and still holds the RIQ key set above.
					// The records read in this block are not used for it.
					if (rset.recordCount() > 0) {
						rh.table = "RIQ_BXI";
						aggr[0] = new ResolveHelper.Aggregate(
								0, "FRZ_BOX",
								"TTL_FRZ_BOX");
						aggr[1] = new ResolveHelper.Aggregate(
								0, "ALLOC_BOX",
								"TTL_ALLOC_BOX");
						rh.aggregate(aggr, "RIQ");
					}
				}
			}
			// update src unit related docs
			if (srcUnitInvd) {
				RecordSet rset = new RecordSet();
				st
						.prepare("SELECT ROQ_NUM, PROD_ID, ALLOC_QTY "
								+ "FROM ROQ_DTL_ALLOC "
								+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
								+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				st.setBigDecimal("UNIT_ID", srcUnitId);
				st.setBigDecimal("DOC_UNIT_ID", unitId);
				st.setString("DOC_NUM", rgaNum);
				st.setString("DOC_TYPE", "RGA");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
				st
						.prepare("UPDATE ROQ_DTL_ALLOC "
								+ "SET FRZ_QTY = ALLOC_QTY, ALLOC_QTY = 0 "
								+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
								+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				st.setBigDecimal("UNIT_ID", srcUnitId);
				st.setBigDecimal("DOC_UNIT_ID", unitId);
				st.setString("DOC_NUM", rgaNum);
				st.setString("DOC_TYPE", "RGA");
				st.executeUpdate();
				// update src unit related docs detail
				BigDecimal allocQty;
				Record r = null;
				for (int i = 0; i < rset.recordCount(); i++) {
					r = rset.getRecord(i);
					allocQty = r.getField("ALLOC_QTY").getNumber();
					st
							.prepare("UPDATE ROQ_DTL SET "
									+ "FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :ALLOC_QTY1, "
									+ "ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) - :ALLOC_QTY2 "
									+ "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");
					st.setBigDecimal("UNIT_ID", srcUnitId);
					st.setString("ROQ_NUM", r.getField("ROQ_NUM").getString());
					st.setBigDecimal("PROD_ID", r.getField("PROD_ID")
							.getNumber());
					st.setBigDecimal("ALLOC_QTY1", allocQty);
					st.setBigDecimal("ALLOC_QTY2", allocQty);
					st.executeUpdate();
				}
				// update src unit related docs header
				if (rset.recordCount() > 0) {
					// The map is cleared because it may still hold the RIQ_NUM key from the
					// destination block. Leaving it would add a foreign key column that ROQ_DTL
					// does not use.
					foreignKeyValues.clear();
					rh.table = "ROQ_DTL";
					foreignKeyValues.put("UNIT_ID", srcUnitId);
					foreignKeyValues.put("ROQ_NUM", r.getField("ROQ_NUM")
							.getString());
					rh.foreignKeyValues = foreignKeyValues;
					aggr[0] = new ResolveHelper.Aggregate(
							0, "FRZ_QTY",
							"TTL_FRZ_QTY");
					aggr[1] = new ResolveHelper.Aggregate(
							0, "ALLOC_QTY",
							"TTL_ALLOC_QTY");
					rh.aggregate(aggr, "ROQ");
				}
				// As on the destination side, the ROQ_BXI totals reuse the ROQ key set just above
				// rather than the box records.
				if (bxiEnabled) {
					rset = new RecordSet();
					st
							.prepare("SELECT ROQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, ALLOC_BOX "
									+ "FROM ROQ_BXI_ALLOC "
									+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
									+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					st.setBigDecimal("UNIT_ID", srcUnitId);
					st.setBigDecimal("DOC_UNIT_ID", unitId);
					st.setString("DOC_NUM", rgaNum);
					st.setString("DOC_TYPE", "RGA");
					RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
					st
							.prepare("UPDATE ROQ_BXI_ALLOC "
									+ "SET FRZ_BOX = ALLOC_BOX, ALLOC_BOX = 0 "
									+ "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
									+ "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					st.setBigDecimal("UNIT_ID", srcUnitId);
					st.setBigDecimal("DOC_UNIT_ID", unitId);
					st.setString("DOC_NUM", rgaNum);
					st.setString("DOC_TYPE", "RGA");
					st.executeUpdate();
					// update src unit related docs detail
					BigDecimal allocBox;
					Record r2;
					for (int i = 0; i < rset.recordCount(); i++) {
						r2 = rset.getRecord(i);
						allocBox = r2.getField("ALLOC_BOX").getNumber();
						st
								.prepare("UPDATE ROQ_BXI SET "
										+ "FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :ALLOC_BOX1, "
										+ "ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) - :ALLOC_BOX2 "
										+ "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM "
										+ "AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID "
										+ "AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
						st.setBigDecimal("UNIT_ID", srcUnitId);
						st.setString("ROQ_NUM", r2.getField("ROQ_NUM")
								.getString());
						st.setBigDecimal("PROD_CLS_ID", r2.getField(
								"PROD_CLS_ID").getNumber());
						st.setBigDecimal("COLOR_ID", r2
								.getField("COLOR_ID").getNumber());
						st.setString("EDITION", r2.getField("EDITION")
								.getString());
						st.setString("EGN_STR", r2.getField("EGN_STR")
								.getString());
						st.setBigDecimal("ALLOC_BOX1", allocBox);
						st.setBigDecimal("ALLOC_BOX2", allocBox);
						st.executeUpdate();
					}
					if (rset.recordCount() > 0) {
						rh.table = "ROQ_BXI";
						aggr[0] = new ResolveHelper.Aggregate(
								0, "FRZ_BOX",
								"TTL_FRZ_BOX");
						aggr[1] = new ResolveHelper.Aggregate(
								0, "ALLOC_BOX",
								"TTL_ALLOC_BOX");
						rh.aggregate(aggr, "ROQ");
					}
				}
			}
			// cancel the related RGO documents
			RecordSet rset = new RecordSet();
			// Only RGO documents generated from this application and still uncancelled are
			// abolished, so running this again skips ones already cancelled.
			st
					.prepare("SELECT UNIT_ID, RGO_NUM "
							+ "FROM RGO "
							+ "WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE "
							+ "AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM "
							+ "AND CANCELLED = :CANCELLED");
			st.setString("SRC_DOC_TYPE", "RGA");
			st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
			st.setString("SRC_DOC_NUM", rgaNum);
			st.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
			if (rset.recordCount() > 0) {
				RegulationOrderHome rgorw = (RegulationOrderHome) WaiterFactory
						.getWaiter(RegulationOrderHome.class);
				for (int i = 0; i < rset.recordCount(); i++) {
					// Each RGO is abolished through the RegulationOrderHome waiter inside the same
					// transaction. The first failure stops the loop and rethrows its message,
					// which rolls back everything done so far.
					if (!rgorw.abolish(new Object[] {
							rset.getRecord(i).getField("UNIT_ID").getNumber(),
							rset.getRecord(i).getField("RGO_NUM").getString() },
							null, message)) {
						throw new Exception((String) message.value);
					}
				}
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rollback is requested instead of thrown, so callers must check the returned false
			// and the message to see the failure.
			TxUnit.setRollback();
			return false;
		}
	}
}
