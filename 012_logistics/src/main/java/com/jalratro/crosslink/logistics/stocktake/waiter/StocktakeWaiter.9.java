package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Server-side implementation of StocktakeHome that records counted quantities against an open
 * stocktake.
 */
public class StocktakeWaiter implements StocktakeHome {
	private static final ResourceBundle G = ResourceBundle
			.getBundle(StocktakeWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Adds counted quantities to a stocktake. keyArgs is {unit id, stocktake number}. dataArgs is
	 * {location-stock records, AST records, BST records}. When negate is true, every quantity is
	 * subtracted instead of added. Errors are reported through errorHolder with a false return
	 * rather than thrown.
	 */
	@Override
	public boolean fillIn(Object keyArgs, Object dataArgs, Boolean negate,
			VariantHolder<String> errorHolder) throws Exception {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) keyArgs)[0];
			String sttNum = (String) ((Object[]) keyArgs)[1];
			RecordSet locRecords = ((RecordSet[]) dataArgs)[0];
			RecordSet astRecords = ((RecordSet[]) dataArgs)[1];
			RecordSet bstRecords = ((RecordSet[]) dataArgs)[2];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Locks the stocktake row and checks that it is still open for counting
			stmt.prepare("UPDATE STT SET PROGRESS = PROGRESS"
					+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
					+ " AND PROGRESS = :PROGRESS"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STT_NUM", sttNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						G.getString("MSG_STT_CAN_NOT_BE_FILLED_IN"),
						sttNum));
			}

			stmt.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, A.AST_ADOPTED,"
					+ " A.BST_ADOPTED, A.STT_AREA_SCP, A.STT_PROD_SCP"
					+ ", B.STK_ADOPTED"
					+ " FROM STT A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)"
					+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("STT_NUM", sttNum);
			ResultSet sttRow = stmt.executeQuery();
			sttRow.next();
			boolean locAdopted = BoolStr.getBoolean(sttRow
					.getString("LOC_ADOPTED"));
			boolean astAdopted = BoolStr.getBoolean(sttRow
					.getString("AST_ADOPTED"));
			boolean bstAdopted = BoolStr.getBoolean(sttRow
					.getString("BST_ADOPTED"));
			boolean stkAdopted = BoolStr.getBoolean(sttRow
					.getString("STK_ADOPTED"));
			String areaScp = sttRow.getString("STT_AREA_SCP");
			String prodScp = sttRow.getString("STT_PROD_SCP");
			sttRow.close();

			// Everything below runs only when the warehouse adopts stock and at least one location
			// record was sent. AST and BST records are therefore ignored when locRecords is empty,
			// even if they hold data.
			if (stkAdopted && locRecords.recordCount() > 0) {
				// Null counts become 0 first, because in SQL ACT_QTY + :ACT_QTY on a NULL ACT_QTY
				// stays NULL and the count would be lost.
				stmt.prepare("UPDATE STT_STK SET ACT_QTY = 0"
						+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
						+ " AND ACT_QTY IS NULL");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STT_NUM", sttNum);
				stmt.executeUpdate();

				NamedStatement updStk = new NamedStatement(
						TxUnit.getConnection());
				updStk.prepare("UPDATE STT_STK SET ACT_QTY = ACT_QTY + :ACT_QTY"
						+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
						+ " AND LOC_ID = :LOC_ID AND PROD_ID = :PROD_ID");
				updStk.setBigDecimal("UNIT_ID", unitId);
				updStk.setString("STT_NUM", sttNum);
				NamedStatement insStk = new NamedStatement(
						TxUnit.getConnection());
				insStk.prepare("INSERT INTO STT_STK"
						+ " (UNIT_ID, STT_NUM, PROD_ID, LOC_ID, EXPD_QTY, ACT_QTY)"
						+ " VALUES (:UNIT_ID, :STT_NUM, :PROD_ID, :LOC_ID, 0, :ACT_QTY)");
				insStk.setBigDecimal("UNIT_ID", unitId);
				insStk.setString("STT_NUM", sttNum);
				NamedStatement delStk = new NamedStatement(
						TxUnit.getConnection());
				// Prepared here but run only after the loop. It drops rows whose expected and
				// actual quantities are both zero, such as a row a negated fill-in brought back to
				// zero.
				delStk.prepare("DELETE FROM STT_STK"
						+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
						+ " AND EXPD_QTY = 0 AND ACT_QTY = 0");
				delStk.setBigDecimal("UNIT_ID", unitId);
				delStk.setString("STT_NUM", sttNum);

				NamedStatement prodClsStmt = null;
				NamedStatement prodCatStmt = null;
				NamedStatement brandStmt = null;
				for (int i = 0; i < locRecords.recordCount(); i++) {
					Record record = locRecords.getRecord(i);

					BigDecimal prodId = record.getField("PROD_ID").getNumber();
					BigDecimal locId = record.getField("LOC_ID").getNumber();
					BigDecimal qty = null;
					if (negate) {
						// Location quantities are rounded to 4 decimals half-up, so 1.23456
						// becomes 1.2346. AST and BST quantities below are not rescaled.
						qty = record.getField("QTY").getNumber().negate()
								.setScale(4, BigDecimal.ROUND_HALF_UP);
					} else {
						qty = record.getField("QTY").getNumber()
								.setScale(4, BigDecimal.ROUND_HALF_UP);
					}

					// Product scope P checks product class, C checks category, B checks brand, and
					// X checks both category and brand. Any other scope checks nothing. The first
					// product outside the scope aborts the whole fill-in.
					if (prodScp.equals("P")) {
						// The scope statements are prepared lazily, once per call, and reused for
						// every record by only rebinding PROD_ID.
						if (prodClsStmt == null) {
							prodClsStmt = new NamedStatement(
									TxUnit.getConnection());
							prodClsStmt
									.prepare("SELECT A.PROD_CLS_ID FROM STT_PROD_CLS A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
											+ " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.PROD_ID = :PROD_ID");
							prodClsStmt.setBigDecimal("UNIT_ID", unitId);
							prodClsStmt.setString("STT_NUM", sttNum);
						}
						prodClsStmt.setBigDecimal("PROD_ID", prodId);
						ResultSet checkRows = prodClsStmt.executeQuery();
						if (!checkRows.next()) {
							throw new Exception(MessageFormat.format(G
									.getString("MSG_PROD_IS_NOT_IN_STT_PROD_CLS"),
									((ProductHome) WaiterFactory
											.getWaiter(ProductHome.class))
											.getCode(prodId)));
						}
						checkRows.close();
					} else if (prodScp.equals("C") || prodScp.equals("X")) {
						if (prodCatStmt == null) {
							prodCatStmt = new NamedStatement(
									TxUnit.getConnection());
							prodCatStmt
									.prepare("SELECT A.PROD_CAT_ID FROM (STT_PROD_CAT A INNER JOIN PROD_CLS B ON (A.PROD_CAT_ID = B.PROD_CAT_ID))"
											+ " INNER JOIN PRODUCT C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)"
											+ " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND C.PROD_ID = :PROD_ID");
							prodCatStmt.setBigDecimal("UNIT_ID", unitId);
							prodCatStmt.setString("STT_NUM", sttNum);
						}
						prodCatStmt.setBigDecimal("PROD_ID", prodId);
						ResultSet checkRows = prodCatStmt.executeQuery();
						if (!checkRows.next()) {
							throw new Exception(MessageFormat.format(G
									.getString("MSG_PROD_IS_NOT_IN_STT_PROD_CAT"),
									((ProductHome) WaiterFactory
											.getWaiter(ProductHome.class))
											.getCode(prodId)));
						}
						checkRows.close();
					}
					if (prodScp.equals("B") || prodScp.equals("X")) {
						if (brandStmt == null) {
							brandStmt = new NamedStatement(TxUnit.getConnection());
							brandStmt
									.prepare("SELECT A.BRAND_ID FROM (((STT_BRAND A INNER JOIN BRAND B ON (A.BRAND_ID = B.BRAND_ID))"
											+ " INNER JOIN PROD_CLS C ON (A.BRAND_ID = C.BRAND_ID))"
											+ " INNER JOIN PRODUCT D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
											+ " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND D.PROD_ID = :PROD_ID");
							brandStmt.setBigDecimal("UNIT_ID", unitId);
							brandStmt.setString("STT_NUM", sttNum);
						}
						brandStmt.setBigDecimal("PROD_ID", prodId);
						ResultSet checkRows = brandStmt.executeQuery();
						if (!checkRows.next()) {
							throw new Exception(MessageFormat.format(G
									.getString("MSG_PROD_IS_NOT_IN_STT_BRAND"),
									((ProductHome) WaiterFactory
											.getWaiter(ProductHome.class))
											.getCode(prodId)));
						}
						checkRows.close();
					}

					// Area scope is enforced only when the stocktake adopts locations. Z checks
					// the location's zone and L checks the location list.
					if (locAdopted && areaScp.equals("Z")) {
						stmt.prepare("SELECT A.ZONE_ID FROM STT_ZONE A INNER JOIN WAREH_LOC B ON (A.ZONE_ID = B.ZONE_ID)"
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.LOC_ID = :LOC_ID");
						stmt.setBigDecimal("UNIT_ID", unitId);
						stmt.setString("STT_NUM", sttNum);
						stmt.setBigDecimal("LOC_ID", locId);
						ResultSet checkRows = stmt.executeQuery();
						if (!checkRows.next()) {
							throw new Exception(MessageFormat.format(G
									.getString("MSG_LOC_IS_NOT_IN_STT_ZONE"),
									((LocationHome) WaiterFactory
											.getWaiter(LocationHome.class))
											.getNumber(locId)));
						}
						checkRows.close();
					} else if (locAdopted && areaScp.equals("L")) {
						stmt.prepare("SELECT A.LOC_ID FROM STT_LOC A"
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND A.LOC_ID = :LOC_ID");
						stmt.setBigDecimal("UNIT_ID", unitId);
						stmt.setString("STT_NUM", sttNum);
						stmt.setBigDecimal("LOC_ID", locId);
						ResultSet checkRows = stmt.executeQuery();
						if (!checkRows.next()) {
							throw new Exception(MessageFormat.format(G
									.getString("MSG_LOC_IS_NOT_IN_STT_LOC"),
									((LocationHome) WaiterFactory
											.getWaiter(LocationHome.class))
											.getNumber(locId)));
						}
						checkRows.close();
					}

					updStk.setBigDecimal("LOC_ID", locId);
					updStk.setBigDecimal("PROD_ID", prodId);
					updStk.setBigDecimal("ACT_QTY", qty);
					// This is an update-then-insert upsert, so several records for the same
					// location and product accumulate into one row. An inserted row starts with
					// EXPD_QTY 0, which means it was not expected.
					if (updStk.executeUpdate() == 0) {
						insStk.setBigDecimal("LOC_ID", locId);
						insStk.setBigDecimal("PROD_ID", prodId);
						insStk.setBigDecimal("ACT_QTY", qty);
						insStk.executeUpdate();
					}
				}
				// This runs after all additions so that rows netted to zero within this call are
				// also removed.
				delStk.executeUpdate();

				if (prodClsStmt != null) {
					prodClsStmt.close();
				}

				if (prodCatStmt != null) {
					prodCatStmt.close();
				}

				if (brandStmt != null) {
					brandStmt.close();
				}

				stmt.prepare("SELECT SUM(ACT_QTY) AS TTL_ACT_QTY FROM STT_STK WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STT_NUM", sttNum);
				ResultSet sumRows = stmt.executeQuery();
				sumRows.next();
				// SUM returns NULL when no STT_STK rows remain, so the total is stored as 0
				// instead.
				BigDecimal ttlActQty = sumRows.getBigDecimal("TTL_ACT_QTY");
				if (ttlActQty == null) {
					ttlActQty = BigDecimal.ZERO;
				}
				sumRows.close();
				stmt.prepare("UPDATE STT SET TTL_ACT_QTY = :TTL_ACT_QTY WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("STT_NUM", sttNum);
				stmt.setBigDecimal("TTL_ACT_QTY", ttlActQty);
				stmt.executeUpdate();

				// AST requires a non-null record set, adoption on the stocktake, and at least one
				// record.
				if (astRecords != null && astAdopted
						&& astRecords.recordCount() > 0) {
					// As with ACT_QTY, null box counts are zeroed so the additive update below is
					// not lost.
					stmt.prepare("UPDATE STT_AST SET ACT_BOX = 0"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
							+ " AND ACT_BOX IS NULL");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("STT_NUM", sttNum);
					stmt.executeUpdate();

					// The three statements from the stock step are re-prepared for STT_AST.
					// UNIT_ID and STT_NUM must be bound again after each prepare.
					updStk.prepare("UPDATE STT_AST SET ACT_BOX = ACT_BOX + :ACT_BOX"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND LOC_ID = :LOC_ID"
							+ " AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID"
							+ " AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
					updStk.setBigDecimal("UNIT_ID", unitId);
					updStk.setString("STT_NUM", sttNum);
					insStk.prepare("INSERT INTO STT_AST (UNIT_ID, STT_NUM, LOC_ID, PROD_CLS_ID"
							+ ", COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY"
							+ ", EXPD_BOX, ACT_BOX)"
							+ " VALUES (:UNIT_ID, :STT_NUM, :LOC_ID, :PROD_CLS_ID"
							+ ", :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, 0, :ACT_BOX)");
					insStk.setBigDecimal("UNIT_ID", unitId);
					insStk.setString("STT_NUM", sttNum);
					delStk.prepare("DELETE FROM STT_AST"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
							+ " AND EXPD_BOX = 0 AND ACT_BOX = 0");
					delStk.setBigDecimal("UNIT_ID", unitId);
					delStk.setString("STT_NUM", sttNum);
					for (int i = 0; i < astRecords.recordCount(); i++) {
						Record record = astRecords.getRecord(i);

						BigDecimal qty;
						if (negate) {
							qty = record.getField("QTY").getNumber().negate();
						} else {
							qty = record.getField("QTY").getNumber();
						}

						updStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
								.getNumber());
						updStk.setBigDecimal("PROD_CLS_ID", record.getField(
								"PROD_CLS_ID").getNumber());
						updStk.setBigDecimal("COLOR_ID", record.getField(
								"COLOR_ID").getNumber());
						updStk.setString("EDITION", record.getField("EDITION")
								.getString());
						updStk.setString("EGN_STR", record.getField("EGN_STR")
								.getString());
						updStk.setBigDecimal("ACT_BOX", qty);
						
						// A new AST row is inserted only when nothing matched and SAT_ID is null
						// or differs from Global.UNKNOWN_ID. A record that matched nothing but
						// carries UNKNOWN_ID is dropped without an error.
						if (updStk.executeUpdate() == 0 &&
								(record.getField("SAT_ID").isNull() || 
								record.getField("SAT_ID").getNumber().compareTo(Global.UNKNOWN_ID) != 0)) {
							insStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
									.getNumber());
							insStk.setBigDecimal("PROD_CLS_ID", record.getField(
									"PROD_CLS_ID").getNumber());
							insStk.setBigDecimal("COLOR_ID", record.getField(
									"COLOR_ID").getNumber());
							insStk.setString("EDITION", record.getField("EDITION")
									.getString());
							insStk.setString("EGN_STR", record.getField("EGN_STR")
									.getString());
							// A null SAT_ID is stored as NULL rather than read as a number.
							BigDecimal satId = null;
							if(!record.getField("SAT_ID").isNull()){
								satId = record.getField("SAT_ID").getNumber();
							}
							insStk.setBigDecimal("SAT_ID", satId);
							insStk.setBigDecimal("UNIT_QTY", record.getField("UNIT_QTY").getNumber());
							insStk.setBigDecimal("ACT_BOX", qty);
							insStk.executeUpdate();
						}
					}
					delStk.executeUpdate();

					stmt.prepare("SELECT SUM(ACT_BOX) AS TTL_ACT_BOX FROM STT_AST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("STT_NUM", sttNum);
					ResultSet astSumRows = stmt.executeQuery();
					// As with the stock total, a SUM over no rows gives NULL, which is stored as
					// 0.
					astSumRows.next();
					BigDecimal ttlActBox = astSumRows.getBigDecimal("TTL_ACT_BOX");
					if (ttlActBox == null) {
						ttlActBox = BigDecimal.ZERO;
					}
					astSumRows.close();
					stmt.prepare("UPDATE STT SET TTL_ACT_BOX = :TTL_ACT_BOX WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("STT_NUM", sttNum);
					stmt.setBigDecimal("TTL_ACT_BOX", ttlActBox);
					stmt.executeUpdate();
				}

				// BST uses the same gate and the same zero, upsert, and delete pattern, keyed by
				// location and box code.
				if (bstRecords != null && bstAdopted
						&& bstRecords.recordCount() > 0) {
					stmt.prepare("UPDATE STT_BST SET ACT_BOX = 0"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
							+ " AND ACT_BOX IS NULL");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("STT_NUM", sttNum);
					stmt.executeUpdate();

					updStk.prepare("UPDATE STT_BST SET ACT_BOX = ACT_BOX + :ACT_BOX"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND LOC_ID = :LOC_ID"
							+ " AND BOX_CODE = :BOX_CODE");
					updStk.setBigDecimal("UNIT_ID", unitId);
					updStk.setString("STT_NUM", sttNum);
					insStk.prepare("INSERT INTO STT_BST (UNIT_ID, STT_NUM, BOX_CODE"
							+ ", LOC_ID, EXPD_BOX, ACT_BOX)"
							+ " VALUES (:UNIT_ID, :STT_NUM, :BOX_CODE, :LOC_ID, 0, :ACT_BOX)");
					insStk.setBigDecimal("UNIT_ID", unitId);
					insStk.setString("STT_NUM", sttNum);
					delStk.prepare("DELETE FROM STT_BST"
							+ " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
							+ " AND EXPD_BOX = 0 AND ACT_BOX = 0");
					delStk.setBigDecimal("UNIT_ID", unitId);
					delStk.setString("STT_NUM", sttNum);
					for (int i = 0; i < bstRecords.recordCount(); i++) {
						Record record = bstRecords.getRecord(i);

						String boxCode = record.getField("BOX_CODE").getString();
						BigDecimal qty;
						if (negate) {
							qty = record.getField("QTY").getNumber().negate();
						} else {
							qty = record.getField("QTY").getNumber();
						}

						// Unless the product scope is A (not limited), every box must have
						// BXI_ENABLED set. Otherwise the whole fill-in is rejected with the box
						// code.
						if (!prodScp.equals("A")
								&& !BoolStr.getBoolean(record.getField(
										"BXI_ENABLED").getString())) {
							throw new Exception(
									MessageFormat
											.format(G
													.getString("MSG_LIMIT_PROD_SCP_CANNOT_USE_BULK_BOX"),
													boxCode));
						}

						updStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
								.getNumber());
						updStk.setString("BOX_CODE", boxCode);
						updStk.setBigDecimal("ACT_BOX", qty);
						if (updStk.executeUpdate() == 0) {
							insStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
									.getNumber());
							insStk.setString("BOX_CODE", boxCode);
							insStk.setBigDecimal("ACT_BOX", qty);
							insStk.executeUpdate();
						}
					}
					delStk.executeUpdate();
				}

				insStk.close();
				updStk.close();
				delStk.close();
			}

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

}
