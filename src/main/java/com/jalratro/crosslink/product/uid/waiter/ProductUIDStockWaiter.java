/*
 * Tracks where each product UID sits and which UIDs are in conflict, using PROD_UID_FILE for one
 * warehouse per UID, PROD_UID_CNFL for per-warehouse quantities of conflicted UIDs, and
 * PROD_UID_TX as a movement log. list reads this stock back, limited to the brands that
 * UserBrandHome validates for the caller. update applies or reverses one stock document (GRN and
 * GDN rows come from STB/STB_UID, UAN rows from UAN/UAN_UID) through an ordered series of
 * statements on the connection from TxUnit.getConnection(). A system parameter decides whether a
 * UID whose movement contradicts the file is moved into PROD_UID_CNFL or makes the whole update
 * fail.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Both methods report failure by returning false with the error text placed in the error holder,
 * not by throwing.
 */
public class ProductUIDStockWaiter implements ProductUIDStockHome {

	/**
	 * Holds the messages of the package's Res bundle; update formats MSG_PROD_UID_CONFLICTED from
	 * it with the offending UID as argument.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(ProductUIDStockWaiter.class.getPackage().getName()
			+ ".Res");

	/**
	 * Derived table C yields one stock row per UID: a UID with a warehouse on file gives that
	 * warehouse with QTY 1, while a UID with a null warehouse gives one row per PROD_UID_CNFL
	 * entry with that entry's warehouse and quantity. A null-warehouse UID with no PROD_UID_CNFL
	 * rows gets a null WAREH_ID and is dropped by the inner join to WAREH.
	 */
	private String listSql = "SELECT C.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, G.PROD_ID, G.PROD_CODE, H.PROD_NAME, H.BRAND_ID, G.COLOR_ID, G.EDITION, G.SPEC_ID, C.PROD_UID, C.QTY FROM "
			+ " ((((((SELECT B.PROD_UID, A.PROD_ID, $IIF$(A.WAREH_ID IS NULL , B.WAREH_ID, A.WAREH_ID) AS WAREH_ID, $IIF$(A.WAREH_ID IS NULL, B.QTY, 1) AS QTY"
			+ " FROM PROD_UID_FILE A LEFT OUTER JOIN PROD_UID_CNFL B ON (A.WAREH_ID IS NULL AND A.PROD_UID = B.PROD_UID)) C"
			+ " INNER JOIN WAREH D ON (C.WAREH_ID = D.WAREH_ID))"
			+ " INNER JOIN SYS_UNIT E ON (D.WAREH_ID = E.UNIT_ID))"
			+ " INNER JOIN SYS_UNIT_OWNER F ON (D.WAREH_ID = F.UNIT_ID AND D.OWNER_ID = F.OWNER_ID))"
			+ " INNER JOIN PRODUCT G ON (C.PROD_ID = G.PROD_ID))"
			+ " INNER JOIN PROD_CLS H ON (G.PROD_CLS_ID = H.PROD_CLS_ID)) ";

	/**
	 * Loads the stock rows selected by keyValue into the RecordSet the caller passes in
	 * recordSet.value; the holder's value must already be a RecordSet, or the cast fails and false
	 * is returned.
	 */
	@Override
	public boolean list(Object keyValue, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) recordSet.value;
			// Maps each output column name to the qualified column behind it, so that
			// ProvideHelper.composeSql can turn the caller's column names into SQL against
			// listSql.
			HashMap<String, String> columnMaps = new HashMap<String, String>();
			columnMaps.put("WAREH_ID", "C.WAREH_ID");
			columnMaps.put("WAREH_NUM", "F.UNIT_NUM");
			columnMaps.put("WAREH_NAME", "E.UNIT_NAME");
			columnMaps.put("PROD_ID", "G.PROD_ID");
			columnMaps.put("PROD_CODE", "G.PROD_CODE");
			columnMaps.put("PROD_NAME", "H.PROD_NAME");
			columnMaps.put("BRAND_ID", "H.BRAND_ID");
			columnMaps.put("COLOR_ID", "G.COLOR_ID");
			columnMaps.put("EDITION", "G.EDITION");
			columnMaps.put("SPEC_ID", "G.SPEC_ID");
			columnMaps.put("PROD_UID", "C.PROD_UID");
			columnMaps.put("QTY", "C.QTY");

			VariantHolder<Object> allValue = new VariantHolder<Object>();
			VariantHolder<Object> brandIdValue = new VariantHolder<Object>();
			StringBuffer brandScript = new StringBuffer();
			// allValue receives a Boolean saying whether every brand is allowed, and brandIdValue
			// receives the allowed brand ids as a String array when it is not.
			if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null, (VariantHolder) allValue, brandIdValue, error)) {
				throw new Exception(error.value);
			}
			// When brands are limited, products whose class has no brand stay visible in both
			// branches.
			if (!(Boolean) allValue.value) {
				String[] brandIds = (String[]) brandIdValue.value;
				if (brandIds.length > 0) {
					brandScript.append(" AND").append("(H.BRAND_ID IS NULL OR H.BRAND_ID IN (");
					for (int i = 0; i < brandIds.length; i++) {
						if (i > 0)
							brandScript.append(",");
						// Each brand id is quoted as a literal with any single quote doubled, so
						// an id such as O'K becomes 'O''K'.
						brandScript.append("'").append(brandIds[i].replace("'", "''")).append("'");
					}
					brandScript.append("))");
				} else {
					// An empty brand list leaves only products whose class has no brand.
					brandScript.append(" AND H.BRAND_ID IS NULL ");
				}
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The brand condition is passed as extra filter text, G.PROD_ID as a further column
			// argument, and keyValue and the column map as the caller's selection.
			ProvideHelper.composeSql(ns, listSql, brandScript.toString(), "", "", "G.PROD_ID", keyValue, columnMaps);
			ResultSet rs1 = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs1, rs);
			ns.close();
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, error);
			return false;
		}
	}

	/**
	 * Applies one stock document to the UID stock, or reverses it when back is true; the steps
	 * must run in the order shown, because each later statement selects on the CONFLICTED and
	 * WAREH_ID values that the earlier ones leave behind.
	 */
	@Override
	public boolean update(String docType, BigDecimal unitId, String docNum, boolean back, VariantHolder<String> error) {
		try {
			SysParameterHome sysParamternHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// When UID stock is not enabled the method succeeds without touching any table.
			boolean adopted = BoolStr.getBoolean(sysParamternHome.getValue("PRODUCT_UID_STOCK_ADOPTED"));
			if (!adopted)
				return true;

			// The response code is upper-cased so that a lower-case a also selects conflict
			// recording; any other value, including an empty one, selects the strict mode that
			// fails on the first conflict.
			String conflictedRes = sysParamternHome.getValue("PRODUCT_UID_CONFLICTED_RESPONSE");
			conflictedRes = conflictedRes.toUpperCase();

			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			BigDecimal warehId = null;
			boolean warehUidAdopted = false;
			// Reads the document's warehouse and whether that warehouse tracks UIDs; GRN and GDN
			// share the STB header table.
			if (docType.equals("GRN") || docType.equals("GDN")) {
				s.prepare("SELECT A.WAREH_ID, B.UID_ADOPTED FROM " + "STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) "
						+ // Common
						"WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM");
			} else if (docType.equals("UAN")) {
				s.prepare("SELECT A.WAREH_ID, B.UID_ADOPTED FROM " + "UAN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) "
						+ // Common
						"WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM");
			} else {
				// Any other document type ends up in the catch block, so the caller gets false and
				// a rollback request.
				throw new IllegalArgumentException();
			}
			s.setBigDecimal("UNIT_ID", unitId);
			s.setString("DOC_NUM", docNum);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				warehId = rs.getBigDecimal("WAREH_ID");
				warehUidAdopted = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
			}
			rs.close();

			// A document that is not found, or whose warehouse does not track UIDs, leaves every
			// table unchanged and still returns true.
			if (warehId != null && warehUidAdopted) {
				if (docType.equals("GRN") || docType.equals("GDN")) {
					// The sign prefix gives each line an effective quantity: +QTY for a GRN posted
					// or a GDN reversed, -QTY otherwise, so a GDN line with QTY 1 posted forward
					// counts as -1, an item leaving. This first step takes such leaving UIDs off
					// the file when the file puts them in the document's warehouse.
					s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = NULL " + // Common
							"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NOT NULL AND EXISTS ( "
							+ "SELECT 1 FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND "
							+ (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-") + " B.QTY = -1 AND "
							+ "A.WAREH_ID = PROD_UID_FILE.WAREH_ID AND B.PROD_UID = PROD_UID_FILE.PROD_UID)");
				} else {
					s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = NULL " + // Common
							"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NOT NULL AND EXISTS ( "
							+ "SELECT 1 FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-") + " B.QTY = -1 AND "
							+ "A.WAREH_ID = PROD_UID_FILE.WAREH_ID AND B.PROD_UID = PROD_UID_FILE.PROD_UID)");
				}
				// Only unconflicted UIDs are moved by this step; conflicted ones are settled later
				// through PROD_UID_CNFL.
				s.setString("CONFLICTED", "F"); // Common
				s.setBigDecimal("UNIT_ID", unitId);
				s.setString("DOC_NUM", docNum);
				s.executeUpdate();

				// The remaining outgoing UIDs still on file are conflicts: their effective
				// quantity is not -1, or the file puts them in another warehouse.
				if (conflictedRes.equals("A")) {
					if (docType.equals("GRN") || docType.equals("GDN")) {
						// Moves each such UID's file position into PROD_UID_CNFL, writing the
						// document's effective quantity against the warehouse currently on file.
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, C.WAREH_ID, "
								+ (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY "
								+ // Common
								"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND ("
								+ (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-") + " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND "
								+ "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL");
					} else {
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, C.WAREH_ID, " + (!back ? "" : "-") + " B.QTY " + // Common
								"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND (" + (!back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL");
					}
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();

					if (docType.equals("GRN") || docType.equals("GDN")) {
						// Adds a zero-quantity row for the document's warehouse unless one already
						// exists, so the UID has an entry for the warehouse this document touches.
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, A.WAREH_ID, 0 " + // Common
								"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND (" + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL AND "
								+ "NOT EXISTS (" + "SELECT 1 FROM PROD_UID_CNFL F " + "WHERE A.WAREH_ID = F.WAREH_ID AND C.PROD_UID = F.PROD_UID)");
					} else {
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, A.WAREH_ID, 0 " + // Common
								"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND (" + (!back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL AND "
								+ "NOT EXISTS (" + "SELECT 1 FROM PROD_UID_CNFL F " + "WHERE A.WAREH_ID = F.WAREH_ID AND C.PROD_UID = F.PROD_UID)");
					}
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();

					if (docType.equals("GRN") || docType.equals("GDN")) {
						// Only now are these UIDs flagged T with the warehouse cleared; running
						// this before the two inserts would leave them nothing to select, since
						// both require CONFLICTED F and a non-null warehouse.
						s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = NULL, CONFLICTED = :NEW_CONFLICTED " + // Common
								"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NOT NULL AND EXISTS ( "
								+ "SELECT 1 FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND (" + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> PROD_UID_FILE.WAREH_ID) AND " + "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
					} else {
						s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = NULL, CONFLICTED = :NEW_CONFLICTED " + // Common
								"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NOT NULL AND EXISTS ( "
								+ "SELECT 1 FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND (" + (!back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> PROD_UID_FILE.WAREH_ID) AND " + "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
					}
					s.setString("NEW_CONFLICTED", "T");
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();
				} else {
					// Strict mode runs the same conflict test only to find the lowest conflicting
					// UID.
					if (docType.equals("GRN") || docType.equals("GDN")) {
						s.prepare("SELECT MIN(B.PROD_UID) AS PROD_UID " + // Common
								"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND (" + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL");
					} else {
						s.prepare("SELECT MIN(B.PROD_UID) AS PROD_UID " + // Common
								"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND (" + (!back ? "" : "-")
								+ " B.QTY <> -1 OR A.WAREH_ID <> C.WAREH_ID) AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NOT NULL");
					}
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					rs = s.executeQuery();
					// MIN over no rows still returns one row holding null, so a null value means
					// no conflict was found.
					if (rs.next()) {
						String prodUID = rs.getString("PROD_UID");
						if (prodUID != null)
							throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PROD_UID_CONFLICTED"), prodUID));
					}
					rs.close();
				}

				// Incoming UIDs (effective +1) that are unconflicted and in no warehouse are
				// placed in the document's warehouse; this includes UIDs the first step just
				// removed from it.
				if (docType.equals("GRN") || docType.equals("GDN")) {
					s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = :NEW_WAREH_ID " + // Common
							"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NULL AND EXISTS ( "
							+ "SELECT 1 FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-") + " B.QTY = 1 AND "
							+ "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
				} else {
					s.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = :NEW_WAREH_ID " + // Common
							"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NULL AND EXISTS ( "
							+ "SELECT 1 FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-") + " B.QTY = 1 AND "
							+ "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
				}
				s.setBigDecimal("NEW_WAREH_ID", warehId);
				s.setString("CONFLICTED", "F"); // Common
				s.setBigDecimal("UNIT_ID", unitId);
				s.setString("DOC_NUM", docNum);
				s.executeUpdate();

				// Any UID left without a warehouse whose effective quantity is not +1, such as one
				// leaving stock it was never in, is a conflict of the second kind.
				if (conflictedRes.equals("A")) {
					if (docType.equals("GRN") || docType.equals("GDN")) {
						// Gives each such UID a zero-quantity row for the document's warehouse;
						// there is no NOT EXISTS check here, unlike the earlier zero-row insert.
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, A.WAREH_ID, 0 " + // Common
								"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY <> 1 AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NULL");
					} else {
						s.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
								+ "SELECT C.PROD_UID, A.WAREH_ID, 0 " + // Common
								"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-") + " B.QTY <> 1 AND "
								+ "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NULL");
					}
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();

					if (docType.equals("GRN") || docType.equals("GDN")) {
						// Flags the same UIDs as conflicted; their warehouse is already null, so
						// only CONFLICTED changes.
						s.prepare("UPDATE PROD_UID_FILE SET CONFLICTED = :NEW_CONFLICTED " + // Common
								"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NULL AND EXISTS ( "
								+ "SELECT 1 FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-") + " B.QTY <> 1 AND "
								+ "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
					} else {
						s.prepare("UPDATE PROD_UID_FILE SET CONFLICTED = :NEW_CONFLICTED " + // Common
								"WHERE CONFLICTED = :CONFLICTED AND WAREH_ID IS NULL AND EXISTS ( "
								+ "SELECT 1 FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-") + " B.QTY <> 1 AND "
								+ "B.PROD_UID = PROD_UID_FILE.PROD_UID)");
					}
					s.setString("NEW_CONFLICTED", "T");
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();
				} else {
					// Strict mode again reports the lowest conflicting UID by throwing, which
					// rolls back every earlier step.
					if (docType.equals("GRN") || docType.equals("GDN")) {
						s.prepare("SELECT MIN(B.PROD_UID) AS PROD_UID " + // Common
								"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
								+ " B.QTY <> 1 AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NULL");
					} else {
						s.prepare("SELECT MIN(B.PROD_UID) AS PROD_UID " + // Common
								"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "INNER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-")
								+ " B.QTY <> 1 AND " + "C.CONFLICTED = :CONFLICTED AND C.WAREH_ID IS NULL");
					}
					s.setString("CONFLICTED", "F"); // Common
					s.setBigDecimal("UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					rs = s.executeQuery();
					if (rs.next()) {
						String prodUID = rs.getString("PROD_UID");
						if (prodUID != null)
							throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PROD_UID_CONFLICTED"), prodUID));
					}
					rs.close();
				}

				// UIDs seen for the first time are created in the document's warehouse, but only
				// for effective +1 lines, since C.PROD_UID IS NULL keeps only UIDs with no file
				// row.
				if (docType.equals("GRN") || docType.equals("GDN")) {
					s.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, WAREH_ID, CONFLICTED) "
							+ "SELECT B.PROD_UID, B.PROD_ID, A.WAREH_ID, 'F' " + // Common
							"FROM (STB A INNER JOIN STB_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
							+ "LEFT OUTER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + (docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
							+ " B.QTY = 1 AND " + "C.PROD_UID IS NULL");
				} else {
					s.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, WAREH_ID, CONFLICTED) "
							+ "SELECT B.PROD_UID, B.PROD_ID, A.WAREH_ID, 'F' " + // Common
							"FROM (UAN A INNER JOIN UAN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
							+ "LEFT OUTER JOIN PROD_UID_FILE C ON (B.PROD_UID = C.PROD_UID) " + "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND " + (!back ? "" : "-")
							+ " B.QTY = 1 AND " + "C.PROD_UID IS NULL");
				}
				s.setBigDecimal("UNIT_ID", unitId); // Common
				s.setString("DOC_NUM", docNum);
				s.executeUpdate();

				// Collects the lines whose quantities must go into PROD_UID_CNFL: UIDs equal to
				// their product code, and UIDs now flagged conflicted. A UID with no file row has
				// a null D.CONFLICTED and matches only through the product code.
				if (docType.equals("GRN") || docType.equals("GDN")) {
					s.prepare("SELECT B.PROD_UID, B.PROD_ID, C.PROD_CODE, " + // Common
							(docType.equals("GRN") && !back || docType.equals("GDN") && back ? "" : "-")
							+ "B.QTY AS QTY "
							+ "FROM ((STB A INNER JOIN STB_UID B " + "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
							+ "LEFT OUTER JOIN PROD_UID_FILE D ON (B.PROD_UID = D.PROD_UID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM AND " + "(B.PROD_UID = C.PROD_CODE OR D.CONFLICTED = :CONFLICTED)");
				} else {
					s.prepare("SELECT B.PROD_UID, B.PROD_ID, C.PROD_CODE, " + // Common
							(!back ? "" : "-") + "B.QTY AS QTY "
							+ "FROM ((UAN A INNER JOIN UAN_UID B " + "ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
							+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
							+ "LEFT OUTER JOIN PROD_UID_FILE D ON (B.PROD_UID = D.PROD_UID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM AND "
							+ "(B.PROD_UID = C.PROD_CODE OR D.CONFLICTED = :CONFLICTED)");
				}
				// The conflicted test here looks for T, while every earlier statement looked for
				// F.
				s.setString("CONFLICTED", "T"); // Common
				s.setBigDecimal("UNIT_ID", unitId);
				s.setString("DOC_NUM", docNum);
				rs = s.executeQuery();
				RecordSet docRS = new RecordSet();
				RecordSetHelper.loadFromResultSet(rs, docRS);

				// These statements are prepared once and reused for each document line; WAREH_ID
				// is bound to the document's warehouse here, and only PROD_UID and QTY change per
				// line.
				NamedStatement uidCnfl = new NamedStatement(TxUnit.getConnection());
				uidCnfl.prepare("UPDATE PROD_UID_CNFL SET QTY = QTY + :QTY " + "WHERE PROD_UID = :PROD_UID AND WAREH_ID = :WAREH_ID");
				uidCnfl.setBigDecimal("WAREH_ID", warehId);
				NamedStatement insertCnfl = new NamedStatement(TxUnit.getConnection());
				insertCnfl.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
						+ "VALUES (:PROD_UID, :WAREH_ID, :QTY)");
				insertCnfl.setBigDecimal("WAREH_ID", warehId);
				NamedStatement deleteCnfl = new NamedStatement(TxUnit.getConnection());
				deleteCnfl.prepare("DELETE FROM PROD_UID_CNFL WHERE PROD_UID = :PROD_UID AND WAREH_ID = :WAREH_ID AND QTY = 0");
				deleteCnfl.setBigDecimal("WAREH_ID", warehId);
				NamedStatement selectCnfl = new NamedStatement(TxUnit.getConnection());
				// Summarises all PROD_UID_CNFL rows of one UID: how many there are, their total
				// quantity, and the lowest warehouse id, which is the only one when the count is
				// 1.
				selectCnfl.prepare("SELECT MIN(A.WAREH_ID) AS WAREH_ID, COUNT(*) AS CNT, SUM(A.QTY) AS SUM_QTY "
						+ "FROM PROD_UID_CNFL A WHERE A.PROD_UID = :PROD_UID");
				NamedStatement deleteCnfl2 = new NamedStatement(TxUnit.getConnection());
				deleteCnfl2.prepare("DELETE FROM PROD_UID_CNFL WHERE PROD_UID = :PROD_UID");
				NamedStatement updateUIDFile = new NamedStatement(TxUnit.getConnection());
				updateUIDFile.prepare("UPDATE PROD_UID_FILE SET WAREH_ID = :WAREH_ID, CONFLICTED = :CONFLICTED "
						+ "WHERE PROD_UID = :PROD_UID");
				NamedStatement deleteCnfl3 = new NamedStatement(TxUnit.getConnection());
				deleteCnfl3.prepare("DELETE FROM PROD_UID_CNFL WHERE PROD_UID = :PROD_UID");

				// For each line the effective quantity is added to the UID's row for the
				// document's warehouse, then the UID's rows are checked to see whether its
				// position can go back onto the file.
				for (int i = 0; i < docRS.recordCount(); i++) {
					Record record = docRS.getRecord(i);
					uidCnfl.setString("PROD_UID", record.getField("PROD_UID").getString());
					uidCnfl.setBigDecimal("QTY", record.getField("QTY").getNumber());
					// Zero updated rows means the UID had no entry for this warehouse yet, so one
					// is inserted with the line's quantity.
					if (uidCnfl.executeUpdate() == 0) {
						insertCnfl.setString("PROD_UID", record.getField("PROD_UID").getString());
						insertCnfl.setBigDecimal("QTY", record.getField("QTY").getNumber());
						insertCnfl.executeUpdate();
					} else {
						// After an addition the row is deleted if it reached zero; for example 1
						// plus -1 leaves no row for that warehouse.
						deleteCnfl.setString("PROD_UID", record.getField("PROD_UID").getString());
						deleteCnfl.executeUpdate();
					}

					// These defaults apply only if the summary returns no row.
					int cnt = 0;
					BigDecimal sumQty = BigDecimal.ZERO;
					BigDecimal warehId2 = BigDecimal.ZERO;
					selectCnfl.setString("PROD_UID", record.getField("PROD_UID").getString());
					rs = selectCnfl.executeQuery();
					if (rs.next()) {
						cnt = rs.getInt("CNT");
						warehId2 = rs.getBigDecimal("WAREH_ID");
						sumQty = rs.getBigDecimal("SUM_QTY");
					}
					rs.close();
					// With no conflict rows left, the UID goes back on the file as unconflicted,
					// in the document's warehouse if the line's effective quantity is exactly 1
					// and in no warehouse otherwise.
					if (cnt == 0 && !record.getField("PROD_UID").getString().equals(record.getField("PROD_CODE").getString())) {
						updateUIDFile.setString("PROD_UID", record.getField("PROD_UID").getString());
						// compareTo is used rather than equals so that a quantity such as 1.00
						// still counts as one.
						if (record.getField("QTY").getNumber().compareTo(BigDecimal.ONE) == 0) {
							updateUIDFile.setBigDecimal("WAREH_ID", warehId);
						} else {
							updateUIDFile.setBigDecimal("WAREH_ID", null);
						}
						updateUIDFile.setString("CONFLICTED", "F");
						updateUIDFile.executeUpdate();
					} else if (cnt == 0 && record.getField("PROD_UID").getString().equals(record.getField("PROD_CODE").getString())) {
						deleteCnfl3.setString("PROD_UID", record.getField("PROD_UID").getString());
						deleteCnfl3.executeUpdate();
					} else if (cnt == 1 && !record.getField("PROD_UID").getString().equals(record.getField("PROD_CODE").getString())
							&& sumQty.compareTo(BigDecimal.ONE) == 0) {
						// A single remaining row with quantity 1 is settled: with rows W1=1 and
						// W2=1, a GDN posted at W2 takes W2 to 0 and deletes it, leaving W1=1, so
						// the conflict rows are removed and the file puts the UID in W1. The loop
						// never writes PROD_UID_FILE for a UID equal to its product code.
						deleteCnfl2.setString("PROD_UID", record.getField("PROD_UID").getString());
						deleteCnfl2.executeUpdate();
						updateUIDFile.setString("PROD_UID", record.getField("PROD_UID").getString());
						updateUIDFile.setBigDecimal("WAREH_ID", warehId2);
						updateUIDFile.setString("CONFLICTED", "F");
						updateUIDFile.executeUpdate();
					}
				}

				// Posting logs every line of the document in PROD_UID_TX; reversing deletes the
				// log rows posted for the same document.
				if (!back) {
					SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
					Date now = sysInformationHome.now();
					// The time comes from SysInformationHome.now() and is written as fourteen
					// digits, year through seconds, for the $STRTODATETIME$ expression.
					String txTime = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
					if (docType.equals("GRN") || docType.equals("GDN")) {
						// docType can only be GRN, GDN or UAN here, because any other value threw
						// before reaching this point. TX_QTY is negated for GDN only, and UAN
						// lines are logged with their quantity unchanged.
						s.prepare("INSERT INTO PROD_UID_TX (PROD_UID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, " + "WAREH_ID, TX_TIME, TX_QTY) "
								+ "SELECT B.PROD_UID, '" + docType + "', A.UNIT_ID, A.STB_NUM, A.WAREH_ID, " + "$STRTODATETIME$('" + txTime + "') AS TX_TIME, "
								+ (docType.equals("GRN") ? "" : "-") + "B.QTY "
								+ "FROM (STB A INNER JOIN STB_UID B " + "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :DOC_NUM");
					} else {
						s.prepare("INSERT INTO PROD_UID_TX (PROD_UID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, " + "WAREH_ID, TX_TIME, TX_QTY) "
								+ "SELECT B.PROD_UID, '" + docType + "', A.UNIT_ID, A.UAN_NUM, A.WAREH_ID, " + "$STRTODATETIME$('" + txTime + "') AS TX_TIME, " + "B.QTY "
								+ "FROM (UAN A INNER JOIN UAN_UID B " + "ON (A.UNIT_ID = B.UNIT_ID AND A.UAN_NUM = B.UAN_NUM)) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :DOC_NUM");
					}
					s.setBigDecimal("UNIT_ID", unitId); // Common
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();
				} else {
					// The log rows are found by document type, unit and number, the same values
					// the forward posting wrote.
					s.prepare("DELETE FROM PROD_UID_TX "
							+ "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
					s.setString("DOC_TYPE", docType);
					s.setBigDecimal("DOC_UNIT_ID", unitId);
					s.setString("DOC_NUM", docNum);
					s.executeUpdate();
				}

				// The statements are closed only at the end of this branch; the early returns and
				// the exception path skip these calls.
				s.close();
				uidCnfl.close();
				insertCnfl.close();
				deleteCnfl.close();
				selectCnfl.close();
				deleteCnfl2.close();
				updateUIDFile.close();
				deleteCnfl3.close();
			}

			return true;
		} catch (Exception x) {
			// The exception text is placed into the caller's error holder.
			ExceptionFormat.format(x, error);
			// TxUnit.setRollback is called here so that, with false returned, the caller's
			// transaction does not keep any of the steps already executed.
			TxUnit.setRollback();
			return false;
		}
	}
}
