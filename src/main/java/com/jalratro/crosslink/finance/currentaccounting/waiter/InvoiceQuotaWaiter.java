/*
 * Keeps invoice quota rows in INV_QTA, one per UNIT_ID, STB_UNIT_ID and STB_NUM, and per-invoice
 * consumption rows in INV_QTA_USED, and answers queries over them. register creates a quota row
 * with USED_QTA zero and CLOSED 'F'. consume adds an invoice's amount to USED_QTA, records it
 * against the invoice and recomputes CLOSED. deregister removes or zeroes the row only while
 * USED_QTA is zero, and checkProductClass compares an invoice's product-class totals with the
 * signed STB_DTL totals. Apart from get, which rethrows as RemoteException, failures return false
 * with text in errorHolder, and deregister and consume also call TxUnit.setRollback.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class InvoiceQuotaWaiter implements InvoiceQuotaHome {

	/**
	 * Each INV_QTA row is inner-joined to a derived table over STB, GDN and GRN, so quota rows
	 * with no matching STB row are dropped. That table's CA_UNIT_ID takes GDN's RCV_FSCL_UNIT_ID
	 * when present and otherwise GRN's DELIV_FSCL_UNIT_ID. The SYS_UNIT and SYS_UNIT_OWNER joins
	 * are outer, so a missing unit gives nulls rather than losing the row. NET_QTA is the
	 * remaining quota: INV_QTA 1000 and USED_QTA 250 give 750. The text ends in a space so callers
	 * can append a WHERE clause.
	 */
	private static final String listQuery =
		  "SELECT A.UNIT_ID, A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, B.DR_TYPE, B.CA_UNIT_ID, B.FSCL_DATE,"
		+ " D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.INV_QTA, A.USED_QTA, (A.INV_QTA - A.USED_QTA)"
		+ " AS NET_QTA, A.CLOSED FROM $@ACCESS@((($INV_QTA A"
		+ " INNER JOIN (SELECT A.UNIT_ID, A.STB_NUM, A.DR_TYPE, A.FSCL_DATE, $IIF$(B.RCV_FSCL_UNIT_ID IS NOT NULL, B.RCV_FSCL_UNIT_ID, C.DELIV_FSCL_UNIT_ID) AS CA_UNIT_ID"
		+ " FROM ((STB A LEFT OUTER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN GRN C ON (A.UNIT_ID = C.UNIT_ID"
		+ " AND A.STB_NUM = C.GRN_NUM))) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)$@ACCESS@)$"
		+ " LEFT OUTER JOIN SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)$@ACCESS@)$"
		+ " LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)$@ACCESS@)$"
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.CA_UNIT_ID = D.UNIT_ID) ";

	/**
	 * Ends in spaces because listUsed appends "WHERE ..." with no leading space; without them the
	 * SQL would read INV_QTA_USEDWHERE.
	 */
	private static final String usedQuery =
		"SELECT UNIT_ID, STB_UNIT_ID, STB_NUM, INV_NUM, VAL  FROM INV_QTA_USED  ";

	/**
	 * Loaded once at class initialisation from the Res bundle in this class's package; holds the
	 * MSG_ texts that deregister, consume and checkProductClass format with the STB number or
	 * product class codes.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(InvoiceQuotaWaiter.class.getPackage().getName() + ".Res");

	public InvoiceQuotaWaiter() {
	}

	/**
	 * Looks up one quota row by an Object[] criteria of UNIT_ID, STB_UNIT_ID and STB_NUM, in that
	 * order. With a holder the rows are loaded into its record set and the result is whether any
	 * arrived; with a null holder only existence is probed. A missing row returns false and sets
	 * errorHolder, while any exception, unlike in the other methods, is rethrown as
	 * RemoteException.
	 */
	public boolean get(
		Object criteria,
		VariantHolder<Object> recordSetHolder,
		VariantHolder<String> errorHolder)
		throws RemoteException {
		boolean $result = false;

		try {
			BigDecimal unitId = (BigDecimal)((Object[])criteria)[0];
			BigDecimal stbUnitId = (BigDecimal)((Object[])criteria)[1];
			String stbNum = (String)((Object[])criteria)[2];

			// An empty holder gets a new TransientRecordSet, which stays in the holder for the
			// caller to read.
			if (recordSetHolder != null
				&& (recordSetHolder.value == null)) {
				recordSetHolder.value = new TransientRecordSet();
			}

			RecordSet recordSet = (recordSetHolder != null) ? (RecordSet)recordSetHolder.value : null;

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			stmt.prepare(listQuery + " WHERE A.UNIT_ID = :UNIT_ID"
						 + " AND A.STB_UNIT_ID = :STB_UNIT_ID AND A.STB_NUM = :STB_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);

			ResultSet rset = stmt.executeQuery();

			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(rset, recordSet);
				$result = (recordSet.recordCount() > 0);
			}
			else {
				$result = rset.next();
				rset.close();
			}

			stmt.close();

			// Not finding the row is not an exception here: the message combines the
			// MSG_UNKNOWN_OBJECT sentence with the INV_QTA caption and stbNum.
			if (!$result) {
				errorHolder.value =
					MessageFormat.format(
						DataModel.getDefault().getSentence(
							"MSG_UNKNOWN_OBJECT"
						),
						DataModel
						.getDefault().getCaption("INV_QTA"),
						stbNum
					);
			}
		}
		catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}

		return $result;
	}

	/**
	 * Lists the session owner's quota rows filtered by criteria. The FINANCE.INVOICE attribute
	 * check and the INVOICE_QUOTA_VIEW validation run first. A failed validate is thrown with its
	 * own errorHolder text, so the catch reformats it and the method returns false.
	 * recordSetHolder.value must already hold a RecordSet.
	 */
	public boolean list(
		Object criteria,
		VariantHolder<Object> recordSetHolder,
		VariantHolder<String> errorHolder) throws RemoteException {
		boolean $result = false;

		try {
			AttributeJudger.checkEnabled("FINANCE.INVOICE");


			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
				.validate(null, "INVOICE_QUOTA_VIEW", Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Keys are the aliases selected by listQuery and each value is the expression behind
			// that alias, e.g. NET_QTA maps to (A.INV_QTA - A.USED_QTA); composeSql receives this
			// map together with criteria.
			Map<String,String> fieldName2ColExpr =
				new HashMap<String, String>();

			fieldName2ColExpr.put("UNIT_ID",
								  "A.UNIT_ID");
			fieldName2ColExpr.put("STB_UNIT_ID",
								  "A.STB_UNIT_ID");
			fieldName2ColExpr.put("STB_UNIT_NUM",
								  "S.UNIT_CODE");
			fieldName2ColExpr.put("STB_NUM",
								  "A.STB_NUM");
			fieldName2ColExpr.put("DR_TYPE",
								  "B.DR_TYPE");
			fieldName2ColExpr.put("CA_UNIT_ID",
								  "B.CA_UNIT_ID");
			fieldName2ColExpr.put("FSCL_DATE",
								  "B.FSCL_DATE");
			fieldName2ColExpr.put("CA_UNIT_NUM",
								  "D.UNIT_NUM");
			fieldName2ColExpr.put("CA_UNIT_NAME",
								  "C.UNIT_NAME");
			fieldName2ColExpr.put("INV_QTA",
								  "A.INV_QTA");
			fieldName2ColExpr.put("USED_QTA",
								  "A.USED_QTA");
			fieldName2ColExpr.put("NET_QTA",
								  "(A.INV_QTA - A.USED_QTA)");
			fieldName2ColExpr.put("CLOSED",
								  "A.CLOSED");

			// The session context's OWNER_ID topic is bound to the fixed A.UNIT_ID condition, so
			// only that owner's quota rows are listed.
			BigDecimal ownerId =
				(BigDecimal) WaiterFactory.getSession().getContext().
					getTopic("OWNER_ID");

			RecordSet recordSet = (RecordSet)recordSetHolder.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			ProvideHelper.composeSql(stmt,
									 listQuery,
									 "A.UNIT_ID = :UNIT_ID", "",
									 "A.STB_NUM", "A.STB_NUM", criteria,
									 fieldName2ColExpr);

			stmt.setBigDecimal("UNIT_ID", ownerId);

			ResultSet rset = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rset, recordSet);
			stmt.close();

			$result = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}

		return $result;
	}

	/**
	 * Loads the INV_QTA_USED rows that consume writes per invoice number for one quota. The quota
	 * is chosen by the same three-element criteria array as get. The holder must already contain a
	 * RecordSet.
	 */
	public boolean listUsed(
		Object criteria,
		VariantHolder<Object> recordSetHolder,
		VariantHolder<String> errorHolder)
		throws RemoteException {
		boolean $result = false;

		try {
			BigDecimal unitId = (BigDecimal)((Object[])criteria)[0];
			BigDecimal stbUnitId = (BigDecimal)((Object[])criteria)[1];
			String stbNum = (String)((Object[])criteria)[2];

			RecordSet recordSet = (RecordSet)recordSetHolder.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			stmt.prepare(usedQuery + "WHERE UNIT_ID = :UNIT_ID"
						 + " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
											  recordSet);
			stmt.close();

			$result = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}

		return $result;
	}

	/**
	 * Inner A groups the STB_DTL lines of open (CLOSED = 'F') quota rows for :UNIT_ID_1 and
	 * :CA_UNIT_ID_1 by product class. QTY and VAL are positive when DR_TYPE is 'D' and negative
	 * otherwise. Prices use unsigned sums: price 10 qty 3 val 27 plus price 20 qty 1 val 20 give
	 * UNIT_PRICE 50/4 = 12.5, DISC_RATE 47/50 = 0.94 and FNL_PRICE 47/4 = 11.75. DISC_RATE is 1
	 * when the gross is 0. HAVING drops groups whose quantity sums to zero, the divisor of two
	 * prices. B sums effective invoices' INV_PC lines, and NET_QTY is A.QTY less B.QTY or 0: 4
	 * less 1 gives 3.
	 */
	private static final String listProductClassQuery =
		  "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, A.WAREH_ID, E.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME,"
		+ " A.FSCL_DATE, A.DR_TYPE, A.PROD_CLS_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, C.PROD_CLS_CODE, C.PROD_CAT_ID,"
		+ " C.PROD_NAME, C.BRAND_ID, A.QTY, A.VAL, B.QTY AS USED_QTY, B.VAL AS USED_VAL, A.QTY - $IIF$(B.QTY IS NULL,"
		+ " 0, B.QTY) AS NET_QTY, A.VAL - $IIF$(B.VAL IS NULL, 0, B.VAL) AS NET_VAL, A.DELIV_MODE, A.RCV_MODE"
		+ " FROM $@ACCESS@(((((($( SELECT A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.WAREH_ID, B.FSCL_DATE, B.DR_TYPE,"
		+ " B.DELIV_MODE, B.RCV_MODE, D.PROD_CLS_ID, SUM($IIF$(B.DR_TYPE = 'D', C.QTY, - C.QTY)) AS QTY,"
		+ " SUM($IIF$(B.DR_TYPE = 'D', C.VAL, - C.VAL)) AS VAL, $ROUND$(SUM(C.UNIT_PRICE * C.QTY)"
		+ " / SUM(C.QTY), 4) AS UNIT_PRICE, $IIF$(SUM(C.UNIT_PRICE * C.QTY) = 0, 1, $ROUND$(SUM(C.VAL)"
		+ " / SUM(C.UNIT_PRICE * C.QTY), 4)) AS DISC_RATE,"
		+ " $ROUND$(SUM(C.VAL) / SUM(C.QTY), 4) AS FNL_PRICE"
		+ " FROM $@ACCESS@((($INV_QTA A"
		+ " INNER JOIN ( SELECT A.UNIT_ID, A.STB_NUM,  A.WAREH_ID, A.FSCL_DATE, A.DR_TYPE, B.DELIV_MODE, C.RCV_MODE, $IIF$(B.RCV_FSCL_UNIT_ID IS NOT NULL, B.RCV_FSCL_UNIT_ID, C.DELIV_FSCL_UNIT_ID) AS CA_UNIT_ID"
		+ " FROM ((STB A LEFT OUTER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) LEFT OUTER JOIN GRN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GRN_NUM))) B"

		+ " ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)$@ACCESS@)$"
		+ " INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)$@ACCESS@)$"
		+ " INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)$@ACCESS@)$"
		+ " WHERE A.UNIT_ID = :UNIT_ID_1 AND A.CLOSED = 'F' AND B.CA_UNIT_ID = :CA_UNIT_ID_1"
		+ " GROUP BY A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.WAREH_ID, B.FSCL_DATE, B.DR_TYPE, D.PROD_CLS_ID, B.DELIV_MODE, B.RCV_MODE HAVING SUM(C.QTY) <> 0) A"
		+ " LEFT OUTER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS VAL"
		+ " FROM INV A INNER JOIN INV_PC B ON (A.UNIT_ID = B.UNIT_ID AND A.INV_NUM = B.INV_NUM) WHERE A.UNIT_ID = :UNIT_ID_2"
		+ " AND A.EFFECTIVE = 'T' GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B"
		+ " ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$"
		+ " INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$"
		+ " LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)$@ACCESS@)$"
		+ " LEFT OUTER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)$@ACCESS@)$"
		+ " LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)$@ACCESS@)$"
		+ " LEFT OUTER JOIN SYS_UNIT F ON (A.WAREH_ID = F.UNIT_ID)$@ACCESS@)$ ";

	/**
	 * Lists the session owner's open quota product classes whose CA_UNIT_ID is caUnitId, filtered
	 * by criteria. The fixed condition keeps only classes with quantity left to invoice, so a
	 * class with QTY 4 and 4 already invoiced drops out. Both owner parameters take the same
	 * OWNER_ID, so the quota rows and the invoices summed against them belong to one owner.
	 */
	public boolean listProductClassByVendee(BigDecimal caUnitId,
			Object criteria, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		boolean $result = false;
		try {
			// Only these names are mapped; NET_QTY, NET_VAL and the price columns selected by the
			// query have no entry here.
			Map<String, String> fieldName2ColExpr = new HashMap<String, String>();
			fieldName2ColExpr.put("STB_UNIT_ID", "A.STB_UNIT_ID");
			fieldName2ColExpr.put("STB_NUM", "A.STB_NUM");
			fieldName2ColExpr.put("WAREH_ID", "A.WAREH_ID");
			fieldName2ColExpr.put("WAREH_NUM", "E.UNIT_NUM");
			fieldName2ColExpr.put("WAREH_NAME", "F.UNIT_NAME");
			fieldName2ColExpr.put("FSCL_DATE", "A.FSCL_DATE");
			fieldName2ColExpr.put("DR_TYPE", "A.DR_TYPE");
			fieldName2ColExpr.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldName2ColExpr.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldName2ColExpr.put("PROD_CAT_ID", "C.PROD_CAT_ID");
			fieldName2ColExpr.put("PROD_NAME", "C.PROD_NAME");
			fieldName2ColExpr.put("BRAND_ID", "C.BRAND_ID");
			fieldName2ColExpr.put("QTY", "A.QTY");
			fieldName2ColExpr.put("VAL", "A.VAL");
			fieldName2ColExpr.put("USED_QTY", "B.QTY");
			fieldName2ColExpr.put("USED_VAL", "B.VAL");
			fieldName2ColExpr.put("DELIV_MODE", "A.DELIV_MODE");
			fieldName2ColExpr.put("RCV_MODE", "A.RCV_MODE");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			NamedStatement stmt;
			stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, listProductClassQuery,
					"A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) <> 0", "",
					"A.STB_NUM", "A.STB_NUM", criteria, fieldName2ColExpr);
			stmt.setBigDecimal("UNIT_ID_1", ownerId);
			stmt.setBigDecimal("CA_UNIT_ID_1", caUnitId);
			stmt.setBigDecimal("UNIT_ID_2", ownerId);
			RecordSetHelper
					.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			$result = true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}
		return $result;
	}

	/**
	 * Creates the quota row for one STB with INV_QTA invQta, USED_QTA zero and CLOSED 'F'. This
	 * happens only when the INVOICE_QUOTA_CONTROL parameter is on; otherwise nothing is written
	 * and the method still returns true.
	 */
	public boolean register(BigDecimal unitId, BigDecimal stbUnitId, String stbNum,
							BigDecimal invQta, VariantHolder<String> errorHolder) {
		boolean $result = false;

		try {
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

			boolean invoiceQuotaControl =
				BoolStr.getBoolean(sysParameterHome.getValue("INVOICE_QUOTA_CONTROL"));
			boolean invoiceQuotaZeroValueEnabled =
				BoolStr.getBoolean(sysParameterHome.getValue("INVOICE_QUOTA_ZERO_VALUE_ENABLED"));

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			boolean isInvoiceQuota = invoiceQuotaControl;
			// A zero quota with INVOICE_QUOTA_ZERO_VALUE_ENABLED on is registered only if at least
			// one STB_DTL line has non-zero QTY; with that parameter off a zero quota is inserted
			// like any other. compareTo counts 0.00 as zero, which equals would not.
			if (isInvoiceQuota && (invQta.compareTo(BigDecimal.ZERO) == 0) && invoiceQuotaZeroValueEnabled) {
				stmt.prepare("SELECT COUNT(*) AS CNT FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY<>0");
				// STB_DTL rows are matched on the STB's own unit, so stbUnitId rather than unitId
				// is bound here.
				stmt.setBigDecimal("UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);
				ResultSet stbDtlRset = stmt.executeQuery();
				isInvoiceQuota = stbDtlRset.next() && (stbDtlRset.getInt("CNT") > 0);
				stbDtlRset.close();
			}

			if (isInvoiceQuota) {
				stmt.prepare("INSERT INTO INV_QTA"
							 + " (UNIT_ID, STB_UNIT_ID, STB_NUM, INV_QTA, USED_QTA, CLOSED"
							 + " ) VALUES ("
							 + ":UNIT_ID, :STB_UNIT_ID, :STB_NUM, :INV_QTA, :USED_QTA, :CLOSED ) ");

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.setBigDecimal("INV_QTA", invQta);
				stmt.setBigDecimal("USED_QTA", BigDecimal.ZERO);
				stmt.setString("CLOSED", "F");
				stmt.executeUpdate();
				stmt.close();
			}

			$result = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}
		return $result;
	}

	/**
	 * Removes an unused quota row, or sets its INV_QTA to zero while INV_QTA_USED rows still refer
	 * to it. It fails with MSG_INV_QTA_HAS_BEEN_USED when USED_QTA is non-zero. Any failure marks
	 * the transaction for rollback.
	 */
	public boolean deregister(BigDecimal unitId, BigDecimal stbUnitId, String stbNum,
							  VariantHolder<String> errorHolder) {
		boolean $result = false;

		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// No-op update: locks the quota row and tells whether it exists.
			stmt.prepare("UPDATE INV_QTA SET USED_QTA = USED_QTA"
						 + " WHERE UNIT_ID = :UNIT_ID"
						 + " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
						 );

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);

			// Only an update count of exactly one continues; zero rows, or more than one, skip
			// every step and the method still returns true.
			if (stmt.executeUpdate() == 1) {
				stmt.prepare(
					"SELECT USED_QTA FROM INV_QTA WHERE UNIT_ID = :UNIT_ID"
					+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
					);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);

				ResultSet rset = ( stmt.executeQuery());

				rset.next();

				// compareTo makes a stored 0.00 count as unused.
				if (rset.getBigDecimal("USED_QTA").compareTo(BigDecimal.ZERO) != 0) {

					throw new Exception(
						MessageFormat.format(
							messages.getString("MSG_INV_QTA_HAS_BEEN_USED"
										   ),
							stbNum
						)
					);
				}

				// Another no-op update, here only to learn whether any INV_QTA_USED row exists for
				// this quota.
				stmt.prepare(
					"UPDATE INV_QTA_USED SET VAL = VAL"
					+ " WHERE UNIT_ID = :UNIT_ID"
					+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
					);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);

				// USED_QTA can be zero while per-invoice rows remain, e.g. invoice X used 100 and
				// invoice Y used -100. In that case the quota row is kept with INV_QTA zero
				// instead of being deleted.
				if (stmt.executeUpdate() == 0) {

					stmt.prepare(
						"DELETE FROM INV_QTA WHERE UNIT_ID = :UNIT_ID"
						+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM");

					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
					stmt.setString("STB_NUM", stbNum);

					stmt.executeUpdate();
				}
				else {

					stmt.prepare(
						"UPDATE INV_QTA SET INV_QTA = :INV_QTA"
						+ " WHERE UNIT_ID = :UNIT_ID"
						+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
						);

					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
					stmt.setString("STB_NUM", stbNum);
					stmt.setBigDecimal("INV_QTA", BigDecimal.ZERO);

					stmt.executeUpdate();
				}
			}

			stmt.close();

			$result = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
  		}

		return $result;
	}

	/**
	 * Adds usedQta, rounded to two decimals, to the quota's USED_QTA, records it against invNum in
	 * INV_QTA_USED and rewrites CLOSED. A negative amount reverses earlier use and can reopen a
	 * closed quota. A failed limit check, or any other failure, marks the transaction for rollback
	 * after the USED_QTA update has already run.
	 */
	public boolean consume(BigDecimal unitId, BigDecimal stbUnitId, String stbNum,
						   String invNum, BigDecimal usedQta,
						   VariantHolder<String> errorHolder) {
		boolean $result = false;

		try {
			// HALF_UP at scale 2: 12.345 becomes 12.35 and -12.345 becomes -12.35.
			BigDecimal usedVal = usedQta.setScale(2, BigDecimal.ROUND_HALF_UP);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (usedVal == null){
				usedVal = BigDecimal.ZERO;
			}

			stmt.prepare("UPDATE INV_QTA SET USED_QTA = USED_QTA + :USED_QTA"
						 + " WHERE UNIT_ID = :UNIT_ID"
						 + " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);
			stmt.setBigDecimal("USED_QTA", usedVal);

			// An update count of zero means no quota row exists for the key.
			if (stmt.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						messages.getString("MSG_INV_USED_QTA_EXCEEDS_LIMIT"
										   ),
						stbNum
					)
				);
			}

			stmt.prepare(
				"SELECT INV_QTA, USED_QTA FROM INV_QTA WHERE UNIT_ID = :UNIT_ID"
				+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM "
				);

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);

			ResultSet rset = (stmt.executeQuery());

            rset.next();

			// Both totals are re-read after the update and scaled to two decimals before the limit
			// test.
			BigDecimal invQta = rset.getBigDecimal("INV_QTA").setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal usedQta1 = rset.getBigDecimal("USED_QTA").setScale(2, BigDecimal.ROUND_HALF_UP);

			rset.close();

			// Use must stay on the quota's side of zero and within its size. Quota 100 with use
			// 120 fails on size, quota -50 with use 10 fails on sign, and quota 0 with use 0
			// passes.
			if ( (invQta.signum() * usedQta1.signum() < 0)
				|| (invQta.abs().compareTo(usedQta1.abs()) < 0) ) {
				throw new Exception(
					MessageFormat.format(
						messages.getString("MSG_USED_QTA_EXCEEDS_LIMIT"),
						stbNum
					)
				);
			}

			stmt.prepare(
				"UPDATE INV_QTA_USED SET VAL = VAL + :VAL"
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM AND INV_NUM = :INV_NUM");

			stmt.setBigDecimal("VAL", usedVal);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);
			stmt.setString("INV_NUM", invNum);

			// Update first and insert only when this invoice has no row yet, so repeated calls for
			// one invoice accumulate into a single row.
			if (stmt.executeUpdate() == 0) {
				stmt.prepare(
					"INSERT INTO INV_QTA_USED"
					+ " (UNIT_ID, STB_UNIT_ID, STB_NUM, INV_NUM, VAL)"
					+ " VALUES (:UNIT_ID, :STB_UNIT_ID, :STB_NUM, :INV_NUM, :VAL)");

				stmt.setBigDecimal("VAL", usedVal);
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.setString("INV_NUM", invNum);
				stmt.executeUpdate();
			}
			else {
				// A row brought back to zero, e.g. +30 then -30 for the same invoice, is deleted,
				// so it no longer keeps deregister from removing the quota.
				stmt.prepare(
					"DELETE FROM INV_QTA_USED WHERE UNIT_ID = :UNIT_ID"
					+ " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM"
					+ " AND INV_NUM = :INV_NUM AND VAL = 0"
					);

				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);
				stmt.setString("INV_NUM", invNum);

				stmt.executeUpdate();
			}

			// Closed when use equals the quota, e.g. 100.00 used of 100.00.
			boolean closed =
				(invQta.compareTo(usedQta1) == 0);

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

			boolean invoiceQuotaZeroValueEnabled =
					BoolStr.getBoolean(sysParameterHome.getValue("INVOICE_QUOTA_ZERO_VALUE_ENABLED"));

			// With zero-value quotas enabled, equality alone is not enough. The count query finds
			// product classes of this quota whose signed STB_DTL quantity minus effective invoiced
			// quantity is not zero. The quota closes only when there are none; when closed is
			// already false the check does not run.
			if (closed && invoiceQuotaZeroValueEnabled) {

				stmt.prepare(
					"SELECT COUNT(*) AS CNT FROM $@ACCESS@(($( SELECT A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.DR_TYPE,"
					+ " D.PROD_CLS_ID, SUM($IIF$(B.DR_TYPE = 'D', C.QTY, - C.QTY)) AS QTY, SUM($IIF$(B.DR_TYPE = 'D', C.VAL, - C.VAL)) AS VAL"
					+ " FROM $@ACCESS@((($INV_QTA A INNER JOIN ( SELECT A.UNIT_ID, A.STB_NUM, A.DR_TYPE FROM STB A ) B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)$@ACCESS@)$"
					+ " INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)$@ACCESS@)$ INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)$@ACCESS@)$"
					+ " WHERE A.UNIT_ID = :UNIT_ID_1 AND A.STB_UNIT_ID = :STB_UNIT_ID_1 AND A.STB_NUM = :STB_NUM_1 GROUP BY A.UNIT_ID, A.STB_UNIT_ID, A.STB_NUM, B.DR_TYPE,"
					+ " D.PROD_CLS_ID) A LEFT OUTER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS VAL"
					+ " FROM INV A INNER JOIN INV_PC B ON (A.UNIT_ID = B.UNIT_ID AND A.INV_NUM = B.INV_NUM) WHERE A.UNIT_ID = :UNIT_ID_2 AND A.EFFECTIVE = 'T'"
					+ " GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$"
					+ " INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ WHERE A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) <> 0 AND A.UNIT_ID = :UNIT_ID"
					+ " AND A.STB_UNIT_ID = :STB_UNIT_ID AND A.STB_NUM = :STB_NUM"
					);

				// UNIT_ID, UNIT_ID_1 and UNIT_ID_2 all take unitId, so the quota rows and the
				// invoices counted against them share one unit; the outer STB filters repeat the
				// inner ones.
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("UNIT_ID_1", unitId);
				stmt.setBigDecimal("UNIT_ID_2", unitId);
				stmt.setBigDecimal("STB_UNIT_ID_1", stbUnitId);
				stmt.setString("STB_NUM_1", stbNum);
				stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
				stmt.setString("STB_NUM", stbNum);

				ResultSet rset0 = ( stmt.executeQuery());

                int cnt = 0;
                if (rset0.next()){
                    cnt = rset0.getInt("CNT");
                }

				if (cnt == 0) {
				    closed = true;
				}
				else {
				    closed = false;
				}

				rset0.close();
			}


			stmt.prepare("UPDATE INV_QTA SET CLOSED = :CLOSED"
						 + " WHERE UNIT_ID = :UNIT_ID"
						 + " AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM ");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("STB_UNIT_ID", stbUnitId);
			stmt.setString("STB_NUM", stbNum);
			// Every successful call rewrites CLOSED as 'T' or 'F', so a quota can move back to
			// open.
			stmt.setString("CLOSED", closed ? "T" : "F");

			stmt.executeUpdate();
			stmt.close();

			$result = true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
  		}

		return $result;
	}

	/**
	 * Checks that invoice invNum, together with all effective invoices, takes no more of any
	 * product class from this STB than its signed STB_DTL totals. It returns true when nothing
	 * exceeds. Otherwise it returns false with MSG_PRODUCT_EXCEEDS_LIMIT naming the offending
	 * class codes; an exception also returns false.
	 */
	public boolean checkProductClass(BigDecimal unitId, BigDecimal stbUnitId, String stbNum,
							  String invNum, VariantHolder<String> errorHolder) {
		boolean $result = false;

		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// B counts invNum's lines whether or not that invoice is effective. A class is
			// reported when its quantity or value goes past the STB total in that total's
			// direction, with a missing total taken as 0. Total 5 with 6 invoiced fails, total -5
			// with -6 fails, and total -5 with -4 passes.
			String selectQuery =
				  ("SELECT A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME"
				+ " FROM $@ACCESS@((($INV_PC A"
				+ " INNER JOIN ( SELECT B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID, SUM(B.INV_VAL) AS VAL, SUM(B.QTY) AS QTY FROM INV A INNER JOIN INV_PC B"
				+ " ON (A.UNIT_ID = B.UNIT_ID AND A.INV_NUM = B.INV_NUM) WHERE A.UNIT_ID = :UNIT_ID_1"
				+ " AND (A.EFFECTIVE = 'T' OR A.INV_NUM = :INV_NUM_1) GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.PROD_CLS_ID) B"
				+ " ON (A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$"
				+ " LEFT OUTER JOIN ( SELECT B.UNIT_ID, B.STB_NUM, C.PROD_CLS_ID, SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) AS QTY,"
				+ " SUM($IIF$(A.DR_TYPE = 'D', B.VAL, - B.VAL)) AS VAL FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM))"
				+ " INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) GROUP BY B.UNIT_ID, B.STB_NUM, C.PROD_CLS_ID) C"
				+ " ON (A.STB_UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$"
				+ " INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ WHERE A.UNIT_ID = :UNIT_ID_2 AND A.INV_NUM = :INV_NUM_2"
				+ " AND  A.STB_UNIT_ID = :STB_UNIT_ID_2 AND A.STB_NUM = :STB_NUM_2"
				+ " AND("
				+ "($IIF$(C.QTY IS NULL, 0, C.QTY) >= 0 AND (B.QTY > $IIF$(C.QTY IS NULL, 0, C.QTY))) OR"
				+ " ($IIF$(C.QTY IS NULL, 0, C.QTY) < 0 AND (B.QTY < $IIF$(C.QTY IS NULL, 0, C.QTY))) OR"
				+ " ($IIF$(C.VAL IS NULL, 0, C.VAL) >= 0 AND (B.VAL > $IIF$(C.VAL IS NULL, 0, C.VAL))) OR"
				+ " ($IIF$(C.VAL IS NULL, 0, C.VAL) < 0 AND (B.VAL < $IIF$(C.VAL IS NULL, 0, C.VAL)))"
				+ ") ");

			stmt.prepare(selectQuery);

			stmt.setBigDecimal("UNIT_ID_1", unitId);
			stmt.setBigDecimal("UNIT_ID_2", unitId);

			stmt.setString("INV_NUM_1", invNum);
			stmt.setString("INV_NUM_2", invNum);
			stmt.setBigDecimal("STB_UNIT_ID_2", stbUnitId);
			stmt.setString("STB_NUM_2", stbNum);

            ResultSet rset = (stmt.executeQuery());

            boolean hasNext = rset.next();

			// Codes are joined with ';', so two offending classes give "CODE1;CODE2".
			if (hasNext){
			    String prodClsCode = rset.getString("PROD_CLS_CODE");
			    while (rset.next()){
			        prodClsCode = prodClsCode + ";";
			        prodClsCode = prodClsCode + rset.getString("PROD_CLS_CODE");
			    }

				errorHolder.value =
					MessageFormat.format(
							messages.getString("MSG_PRODUCT_EXCEEDS_LIMIT"),
							prodClsCode);

			}

			rset.close();
			stmt.close();
			// True only when the query returned no row.
			$result = !hasNext;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}

		return $result;
	}

}
