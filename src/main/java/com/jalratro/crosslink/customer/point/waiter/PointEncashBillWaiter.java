/*
 * Serves a document whose header lives in table PEB, its lines in PEB_DTL and its unit rows in
 * PEB_UID, exchanged with callers as an array of up to three record sets in that order. Its write
 * paths move each document through a PROGRESS lifecycle: add and modify write while it is "PG",
 * confirm moves "PG" to "CN", redo moves it back, execute moves "CN" to "EX" and books points and
 * stock, abolish cancels, and reverse adds a negated copy. Each transition first runs a
 * conditional UPDATE and treats a zero or wrong row count as refusal. Every writing method catches
 * its exceptions, formats them into errorHolder and marks the TxUnit transaction for rollback.
 * Methods reach one another through WaiterFactory.getWaiter(PointEncashBillHome.class) rather than
 * calling this instance directly.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.GiftHome;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointEncashBillHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state; every method opens its own NamedStatement on TxUnit.getConnection(), so
 * all reads and writes of one call share the caller's transaction.
 */
public class PointEncashBillWaiter implements PointEncashBillHome {

	/**
	 * Texts not taken from DataModel sentences, such as MSG_CUSTOMER_MUST_BE_VALIDATED or
	 * MSG_GIFT_MUST_BE_ACTIVE, come from the bundle named after this package plus ".Res"; it is
	 * loaded once when the class initialises, so a missing bundle stops the class from loading at
	 * all.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PointEncashBillWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Header select with no WHERE clause; callers append their own filter on alias A. The two
	 * inner joins require the shop to exist in both SHOP and SYS_UNIT, while every other join is
	 * outer so a header row still comes back when a person, unit, card or user row is absent. Its
	 * column aliases are the field names that listLower maps to qualified columns.
	 */
	private final static String headerQuery = "SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, "
			+ "C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, "
			+ "A.PEB_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_ID, "
			+ "A.SHOP_TYPE, F.UID_ADOPTED, "
			+ "A.FSCL_UNIT_ID, R.UNIT_CODE AS FSCL_UNIT_CODE, "
			+ "R.UNIT_NAME AS FSCL_UNIT_NAME, A.COUNTER_ID, "
			+ "O.UNIT_NAME AS COUNTER_NAME, "
			+ "P.UNIT_NUM AS COUNTER_NUM, "
			+ "A.UNIT_HIER_ID, A.BRAND_ID, A.CUST_ID, "
			+ "D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME, "
			+ "A.CUST_OWNER_ID, A.CARD_NUM, M.CARD_PSWD, A.CUST_VALD, "
			+ "A.TTL_QTY, A.TTL_PNT, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
			+ "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.APV_REQD, "
			+ "A.APVR_ID, I.PRSNL_NUM AS APVR_NUM, J.FULL_NAME AS APVR_NAME, Q.USER_PSWD AS APVR_PSWD, "
			+ "A.OTA_ID, A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, "
			+ "L.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, "
			+ "A.PROGRESS, A.CANCELLED, A.REVERSED, A.IS_REV, A.ORG_PEB_NUM, A.REMARKS, A.REF_NUM, "
			+ "A.SYN_SN FROM ((((((((((((((((((PEB A "
			+ "INNER JOIN SHOP B1 ON (A.SHOP_ID = B1.SHOP_ID)) "
			+ "INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (B1.SHOP_ID = C.UNIT_ID AND B1.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT R ON (A.FSCL_UNIT_ID = R.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.CUST_ID = D.PRSNL_ID AND A.CUST_OWNER_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.CUST_ID = E.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.APVR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.APVR_ID = J.PRSNL_ID))"
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.EXTR_ID = L.PRSNL_ID)) "
			+ "LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL))"
			+ "LEFT OUTER JOIN CUST N ON (A.CUST_ID = N.CUST_ID AND A.CUST_OWNER_ID = N.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT O ON (A.COUNTER_ID = O.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER P ON (A.COUNTER_ID = P.UNIT_ID AND A.UNIT_ID = P.OWNER_ID)) "
			+ "LEFT OUTER JOIN WAREH F ON (A.SHOP_ID = F.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_USER Q ON (A.UNIT_ID = Q.OWNER_ID AND A.APVR_ID = Q.USER_ID AND Q.USER_ID IS NULL))";

	/**
	 * Line select built on a derived table A that joins PEB to PEB_DTL, so the header's UNIT_ID is
	 * at hand for the counter owner join E. The inner joins to PRODUCT and PROD_CLS drop any line
	 * whose product or class row is missing; callers append a WHERE on A.SHOP_ID and A.PEB_NUM.
	 */
	private final static String detailQuery = "SELECT A.COUNTER_ID, D.UNIT_NAME AS COUNTER_NAME, "
			+ "E.UNIT_NUM AS COUNTER_NUM, A.SHOP_ID, "
			+ "A.PEB_NUM, A.PROD_ID, B.PROD_CODE, "
			+ "C.PROD_CLS_ID, C.PROD_CLS_CODE, "
			+ "C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, "
			+ "B.COLOR_ID, C.SPEC_GRP_ID, B.SPEC_ID,B.EDITION, "
			+ "A.LINE_NUM, A.ROW_NUM, A.UNIT_PNT, "
			+ "A.QTY, A.PNT, A.REMARKS FROM (((( "
			+ "(SELECT X.SHOP_ID, X.PEB_NUM, X.UNIT_ID, Y.PROD_ID, Y.LINE_NUM, "
			+ "Y.ROW_NUM, Y.UNIT_PNT, Y.QTY, Y.PNT, Y.COUNTER_ID, Y.REMARKS "
			+ "FROM PEB X INNER JOIN PEB_DTL Y ON (X.SHOP_ID = Y.SHOP_ID AND X.PEB_NUM = Y.PEB_NUM)) A "
			+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.COUNTER_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.COUNTER_ID = E.UNIT_ID AND A.UNIT_ID = E.OWNER_ID)) ";

	/**
	 * Unit rows need no joins; get appends a filter on A.SHOP_ID and A.PEB_NUM, so those columns
	 * must exist in PEB_UID although they are not selected.
	 */
	private final static String uidQuery = "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM PEB_UID A";

	/**
	 * Fills the caller's record sets with column layout only, by running each query with an
	 * always-false condition so the result carries metadata but no rows. When data.value is null,
	 * three empty sets are created; a caller-supplied array may have only two, in which case the
	 * unit set is skipped. Errors come back as false with errorHolder filled, and no rollback is
	 * requested because nothing is written.
	 */
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (data.value == null)
				data.value = new RecordSet[] {
						new com.jalratro.econnect.dataformat.TransientRecordSet(),
						new com.jalratro.econnect.dataformat.TransientRecordSet(),
						new com.jalratro.econnect.dataformat.TransientRecordSet() };

			RecordSet header = ((RecordSet[]) data.value)[0];

			RecordSet detail = ((RecordSet[]) data.value)[1];

			// The unit set is optional: a two-element array leaves uid null and skips its query.
			RecordSet uid = ((RecordSet[]) data.value).length >= 3 ? ((RecordSet[]) data.value)[2]
					: null;

			// One NamedStatement serves all three queries; each prepare replaces the previous
			// statement.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (header != null) {
				// "WHERE 1 = 2" is false for every row, so only the result set's columns reach the
				// header set.
				ns.prepare(headerQuery + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), header);

			}

			if (detail != null) {
				ns.prepare(detailQuery + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detail);

			}

			if (uid != null) {
				ns.prepare(uidQuery + " WHERE 1 = 2");

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), uid);

			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Loads one document by key, an Object[] of {SHOP_ID as BigDecimal, PEB_NUM as String}. The
	 * result is true only when the header row exists; detail and unit rows are loaded whenever
	 * their sets are present, even for a missing header. data may be null to test existence only.
	 * Unlike the writing methods, any exception is rethrown as RemoteException instead of
	 * returning false.
	 */
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String code = (String) ((Object[]) key)[1];

			// Only a holder whose value is null gets fresh sets; a caller passing {header, null}
			// receives just the header, which is how confirm's callers and remove reload the
			// header cheaply.
			if (data != null && data.value == null)
				data.value = new RecordSet[] {
						new com.jalratro.econnect.dataformat.TransientRecordSet(),
						new com.jalratro.econnect.dataformat.TransientRecordSet(),
						new com.jalratro.econnect.dataformat.TransientRecordSet() };

			RecordSet header = data != null ? ((RecordSet[]) data.value)[0]
					: null;

			RecordSet detail = data != null ? ((RecordSet[]) data.value)[1]
					: null;

			RecordSet uid = data != null && ((RecordSet[]) data.value).length >= 3 ? ((RecordSet[]) data.value)[2]
					: null;

			boolean ret = false;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Both key columns are bound by name, so one composite key selects at most one header.
			ns.prepare(headerQuery + "WHERE A.SHOP_ID = :SHOP_ID AND "
					+ "A.PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("PEB_NUM", code);

			ResultSet rs = ns.executeQuery();

			// Without a header set the result set is only probed with next() and closed, giving an
			// existence check that loads nothing.
			if (header != null) {
				RecordSetHelper.loadFromResultSet(rs, header);

				ret = header.recordCount() > 0;
			} else {
				ret = rs.next();

				rs.close();
			}

			if (detail != null) {
				// The line query is first passed through DocProductClassSQLExtender with the
				// formula registered for "PEB" and "C", the alias of PROD_CLS in detailQuery,
				// before the key filter is appended.
				ns.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("PEB"),
						detailQuery, "C")
						+ "WHERE A.SHOP_ID = :SHOP_ID AND "
						+ "A.PEB_NUM = :PEB_NUM");

				// Parameters are bound again after each prepare, because each prepare starts a new
				// statement.
				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setString("PEB_NUM", code);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detail);

			}

			if (uid != null) {
				ns.prepare(uidQuery + " WHERE A.SHOP_ID = :SHOP_ID AND "
						+ "A.PEB_NUM = :PEB_NUM");

				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setString("PEB_NUM", code);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), uid);

			}

			// A missing header is reported through errorHolder with the "PEB" caption and the
			// number, while the method still returns false rather than throwing.
			if (!ret)
				errorHolder.value = java.text.MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("PEB"), code);
			return ret;
		} catch (Exception e) {
			// Wrapping keeps the formatted message of any failure, such as a ClassCastException
			// from a malformed key.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists with no hierarchy id, so listLower restricts rows to the session owner's UNIT_ID.
	 */
	public boolean list(Object filterGiver, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		return listLower(null, filterGiver, data, errorHolder);
	}


	/**
	 * Creates a document from deltas: deltas[0] must hold exactly one header in state 1, deltas[1]
	 * the lines and an optional deltas[2] the unit rows. The steps run in order: online check,
	 * right check, number assignment, header defaults, card and approver validation, saving
	 * header, lines and unit rows, then an optional automatic confirm or execute. key.value
	 * receives {shopId, number} and results.value a delta snapshot of all three sets. Any failure
	 * returns false with errorHolder set and the transaction marked for rollback.
	 */
	public boolean add(Object predefines, Object deltas,
			VariantHolder<Object> key, VariantHolder<Object> results,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];

			DeltaRecordSet detail = ((DeltaRecordSet[]) deltas)[1];

			DeltaRecordSet uid = ((DeltaRecordSet[]) deltas).length >= 3 ? ((DeltaRecordSet[]) deltas)[2]
					: null;

			// A wrong record count or state raises an IllegalArgumentException without a message;
			// the catch below still formats it into errorHolder.
			if (header.recordCount() != 1
					|| header.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal shopId = header.getNewRecord(0).getField("SHOP_ID")
					.getNumber();

			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// The OFFLINE parameter decides two things here: whether the subsystem online check
			// runs, and whether card validation goes to a remote agent session or to the local
			// CardHome waiter.
			boolean offline = BoolStr.getBoolean(parameterHome
					.getValue("OFFLINE"));

			if (!offline) {
				SysSubSystemHome subSystemHome = WaiterFactory
						.getWaiter(SysSubSystemHome.class);

				// Online only: the subsystem must allow online operation for this shop, otherwise
				// its own message is rethrown.
				if (!subSystemHome.isOnlineEnabled(shopId, errorHolder))
					throw new Exception(
							errorHolder.value);
			}
			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The right POINT_ENCASH_BILL_ADD is checked for the shop with null as the first
			// argument; a refusal aborts with the message validate left in errorHolder.
			if (!userHome.validate(null, "POINT_ENCASH_BILL_ADD",
					shopId, errorHolder))
				throw new Exception(
						errorHolder.value);
			String code = null;

			// predefines, when given, is an Object[] whose index 1 may supply the number;
			// otherwise the next value of the "PEB_NUM" sequence for this shop is fetched. reverse
			// passes null, so reversal copies always get a fresh number.
			if (predefines != null && ((Object[]) predefines)[1] != null) {
				code = (String) ((Object[]) predefines)[1];
			} else {
				code = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch(
						"PEB_NUM", shopId, 1);
			}

			// key.value is set before anything is saved because the automatic confirm and execute
			// below read the key from it.
			key.value = new Object[] { shopId, code };

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Dates left empty by the client default to server time from SysInformationHome, not
			// to the client clock.
			if (header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);

			if (header.getNewRecord(0).getField("FSCL_DATE").isNull())
				header.getNewRecord(0).getField("FSCL_DATE").setDate(now);

			// Totals start at zero and are recomputed only when lines were sent, so a header saved
			// without lines keeps zero totals.
			header.getNewRecord(0).getField("TTL_QTY")
					.setNumber(BigDecimal.ZERO);

			header.getNewRecord(0).getField("TTL_PNT")
					.setNumber(BigDecimal.ZERO);

			// Operator id, number and name always come from the session context topics,
			// overwriting anything the client sent.
			header.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));

			header.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));

			header.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));

			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			header.getNewRecord(0).getField("EFFECTIVE").setString("F");

			// The requested PROGRESS is read before being forced to "PG"; it later decides the
			// automatic transitions. For example, a client sending "EX" gets a row saved as "PG",
			// which confirm moves to "CN" and execute to "EX".
			String progress = header.getNewRecord(0).getField("PROGRESS")
					.getString();

			header.getNewRecord(0).getField("PROGRESS").setString("PG");

			// Cancellation and reversal flags always start as "F"; a new document can never be
			// created already cancelled or reversed.
			header.getNewRecord(0).getField("CANCELLED").setString("F");

			header.getNewRecord(0).getField("REVERSED").setString("F");

			// IS_REV defaults to "F". With "F", ORG_PEB_NUM is cleared; with any other value it
			// must be filled, otherwise MSG_FIELD_IS_REQUIRED is raised for the PEB.ORG_PEB_NUM
			// caption.
			if (header.getNewRecord(0).getField("IS_REV").isNull())
				header.getNewRecord(0).getField("IS_REV").setString("F");

			if (header.getNewRecord(0).getField("IS_REV").getString()
					.equals("F"))
				header.getNewRecord(0).getField("ORG_PEB_NUM").setString(null);
			else
				// is_rev = 'T'
				if (header.getNewRecord(0).getField("ORG_PEB_NUM").isNull())
					throw new Exception(
							java.text.MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption(
											"PEB.ORG_PEB_NUM")));

			// For an ordinary document CUST_VALD is reset so that only the card check below can
			// set it; a reversal copy keeps the value copied from the original.
			if (!BoolStr.getBoolean(header.getNewRecord(0).getField("IS_REV")
					.getString()))
				header.getNewRecord(0).getField("CUST_VALD").setString("F");

			String pswd = header.getNewRecord(0).getField("CARD_PSWD")
					.getString();

			String cardNum = header.getNewRecord(0).getField("CARD_NUM")
					.getString();

			String systemAgentName = null;

			com.jalratro.econnect.client.ClientSession systemSession = null;

			// try/finally ensures an agency session taken for offline mode is returned even when
			// validation throws.
			try {
				com.jalratro.crosslink.customer.card.intf.Card rec = null;

				// Offline, the Card interface is a remote stub created on the session named by the
				// CUSTOMER_SYSTEM_AGENT_NAME parameter; online it is the local CardHome waiter
				// cast to Card.
				if (offline) {
					systemAgentName = parameterHome
							.getValue("CUSTOMER_SYSTEM_AGENT_NAME");

					systemSession = com.jalratro.econnect.client.Agency
							.getSession(systemAgentName);

					com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
							systemSession);

					rec = proxy
							.newStub(com.jalratro.crosslink.customer.card.intf.Card.class);
				} else {
					rec = (com.jalratro.crosslink.customer.card.intf.Card) WaiterFactory
							.getWaiter(CardHome.class);
				}

				// The password check runs only while CUST_VALD is not already true. A failed check
				// does not abort the add: the document is simply saved unvalidated, though
				// errorHolder may keep the card message.
				if (!BoolStr.getBoolean(header.getNewRecord(0).getField(
						"CUST_VALD").getString())
						&& rec.validatePassword(cardNum, pswd, errorHolder))
					header.getNewRecord(0).getField("CUST_VALD")
							.setString("T");
			} finally {
				// Both values are non-null only on the offline path, so online calls never touch
				// the agency.
				if (systemAgentName != null && systemSession != null)
					com.jalratro.econnect.client.Agency.returnSession(
							systemAgentName, systemSession);
			}

			// When approval is required, the approver's password is checked against the user key
			// {APVR_ID, session OWNER_ID} before anything is written.
			if (BoolStr.getBoolean(header.getNewRecord(0).getField("APV_REQD")
					.getString())) {
				String apvrPswd = header.getNewRecord(0).getField("APVR_PSWD")
						.getString();

				BigDecimal apvrId = header.getNewRecord(0).getField("APVR_ID")
						.getNumber();

				BigDecimal topicId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

				SysUserHome uh = WaiterFactory
						.getWaiter(SysUserHome.class);

				if (!uh.validatePassword( new Object[] { apvrId, topicId }, apvrPswd, errorHolder))
					throw new Exception(
							errorHolder.value);
			}

			// The resolver writes the header to PEB. SHOP_ID and PEB_NUM are handed to it as
			// foreignKeyValues, and because the same rh is reused for PEB_DTL and PEB_UID, the
			// same key pair applies to those saves too.
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();

			rh.table = "PEB";

			rh.option = 1;

			HashMap<String, Object> fks = new HashMap<String, Object>();

			fks.put("SHOP_ID", header.getNewRecord(0).getField("SHOP_ID")
					.getNumber());

			fks.put("PEB_NUM", code);

			rh.foreignKeyValues = fks;

			// EXTR_ID and EXEC_TIME are left out of the header save; execute stamps them.
			rh.omitFields = new String[] { "EXTR_ID", "EXEC_TIME" };

			rh.save(header);

			// When lines exist they are saved, then rh.aggregate derives TTL_QTY from QTY and
			// TTL_PNT from PNT for PEB. aggregated[0] and aggregated[1] follow the order of the
			// aggregates array and are copied into the header record returned to the caller.
			if (detail.recordCount() > 0) {
				rh.table = "PEB_DTL";

				rh.save(detail);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];

				aggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");

				aggregates[1] = new ResolveHelper.Aggregate(
						0, "PNT", "TTL_PNT");

				Object[] aggregated = rh.aggregate(aggregates, "PEB");

				if (header.recordCount() == 1) {
					header.getNewRecord(0).getField("TTL_QTY")
							.setNumber((BigDecimal) aggregated[0]);

					header.getNewRecord(0).getField("TTL_PNT")
							.setNumber((BigDecimal) aggregated[1]);
				}
			}

			// With approval required, the approver's password is checked again and the approver
			// must also hold POINT_ENCASH_BILL_APPROVE for this shop; failure after the saves
			// rolls them back.
			if (BoolStr.getBoolean(header.getNewRecord(0).getField("APV_REQD")
					.getString())) {
				String apvrPswd2 = header.getNewRecord(0).getField("APVR_PSWD")
						.getString();

				BigDecimal apvrId2 = header.getNewRecord(0)
						.getField("APVR_ID").getNumber();

				BigDecimal ownerId2 = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");

				SysUserHome uh2 = WaiterFactory
						.getWaiter(SysUserHome.class);

				if (!uh2.validatePassword(
						new Object[] { apvrId2, ownerId2 },
						apvrPswd2, errorHolder))
					throw new Exception(
							errorHolder.value);

				if (!userHome.validate(new Object[] { apvrId2, ownerId2 },
						"POINT_ENCASH_BILL_APPROVE", shopId, errorHolder))
					throw new Exception(
							errorHolder.value);
			}

			// Unit rows are saved last, and only when a non-empty unit set was sent.
			if (uid != null && uid.recordCount() > 0) {
				rh.table = "PEB_UID";

				rh.save(uid);
			}

			// A requested "CN" triggers confirm; "EX" triggers confirm and then execute. Any other
			// requested value leaves the document at "PG".
			if (progress != null
					&& (progress.equals("CN") || progress.equals("EX"))) {
				VariantHolder<Object> confirmed = new VariantHolder<Object>();

				// The holder carries a header set and a null second slot, so get reloads only the
				// header after each transition.
				confirmed.value = new RecordSet[] { new RecordSet(), null };

				PointEncashBillHome peum = WaiterFactory
						.getWaiter(PointEncashBillHome.class);

				// Confirm and execute run inside the same transaction, so a refusal from either
				// rolls back the whole add.
				if (!peum.confirm(key.value, confirmed, errorHolder))
					throw new Exception(
							errorHolder.value);

				if (progress.equals("EX"))
					if (!peum.execute(key.value, confirmed, errorHolder))
						throw new Exception(
								errorHolder
										.value);
			
				// The reloaded header, which shows the new PROGRESS and EFFECTIVE and execute's
				// stamps, replaces the saved header's fields so the returned delta matches the
				// database.
				header.getNewRecord(0).copyFrom(
						((RecordSet[]) confirmed.value)[0].getRecord(0), null);
			}

			// Three delta sets are always returned; the third stays empty when no unit set was
			// given.
			DeltaRecordSet[] dataDeltas = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(header, dataDeltas[0]);

			RecordSetHelper.saveToDeltaRecordSet(detail, dataDeltas[1]);

			if (uid != null)
				RecordSetHelper.saveToDeltaRecordSet(uid, dataDeltas[2]);

			results.value = dataDeltas;

			return true;
		} catch (Exception e) {
			// Any failure, including the refusals raised above, ends here: errorHolder gets the
			// formatted message and the transaction is marked for rollback.
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates a document still at "PG" and not cancelled, optionally renaming its key. deltas[0]
	 * must hold one header in state 2. newKey.value, when non-null, is the target key; after the
	 * call it always holds the key in effect. Lifecycle columns are excluded from the save, while
	 * the incoming PROGRESS still triggers automatic confirm or execute as in add.
	 */
	public boolean modify(Object key, Object deltas,
			VariantHolder<Object> newKey, VariantHolder<Object> results,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];

			DeltaRecordSet detail = ((DeltaRecordSet[]) deltas)[1];

			DeltaRecordSet uid = ((DeltaRecordSet[]) deltas).length >= 3 ? ((DeltaRecordSet[]) deltas)[2]
					: null;

			if (header.recordCount() != 1
					|| header.getState(0) != 2)
				throw new IllegalArgumentException();

			// The right check below uses the shop from the old key, before any key change.
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_MODIFY", shopId, errorHolder))
				throw new Exception(
						errorHolder.value);
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();

			// A null newKey.value means the key stays. Otherwise the parts read into oldShopId and
			// oldCode are actually the new key's; when either differs, changeKey moves the PEB row
			// together with its PEB_DTL and PEB_UID rows. For example, key {10,"A001"} and newKey
			// {10,"A002"} differ in number and trigger the move.
			if (newKey.value == null) {
				newKey.value = key;
			} else {

				BigDecimal oldShopId = (BigDecimal) ((Object[]) newKey.value)[0];

				String oldCode = (String) ((Object[]) newKey.value)[1];

				if (((BigDecimal) ((Object[]) key)[0]).compareTo(oldShopId) != 0
						|| !((String) ((Object[]) key)[1]).equals(oldCode)) {
					rh.table = "PEB";

					rh.childTables = new String[] { "PEB_DTL", "PEB_UID" };

					rh.changeKey(key, newKey.value);

					// childTables is cleared so the later saves through the same rh do not cascade
					// to child tables.
					rh.childTables = null;
				}
			}

			// From here on, shopId and code refer to the key after any rename.
			shopId = (BigDecimal) ((Object[]) newKey.value)[0];

			String code = (String) ((Object[]) newKey.value)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// This no-op UPDATE acts as a guard: it touches exactly one row only when the document
			// at the current key is at "PG" and not cancelled. Any other count raises
			// MSG_DOC_CAN_NOT_BE_MODIFIED, and the rollback also undoes a key change made just
			// before.
			ns.prepare("UPDATE PEB SET PROGRESS = PROGRESS "
					+ "WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM "
					+ "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("PEB_NUM", code);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1)
				throw new Exception(
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("PEB"), code));

			// Unlike add, only DOC_DATE is defaulted here; FSCL_DATE and the totals keep the
			// incoming values.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			if (header.getNewRecord(0).getField("DOC_DATE").isNull())
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);

			header.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));

			header.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));

			header.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));

			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// REVERSED is forced to "F" on every modify; the IS_REV and ORG_PEB_NUM rules match
			// add.
			header.getNewRecord(0).getField("REVERSED").setString("F");

			if (header.getNewRecord(0).getField("IS_REV").isNull())
				header.getNewRecord(0).getField("IS_REV").setString("F");

			if (header.getNewRecord(0).getField("IS_REV").getString()
					.equals("F"))
				header.getNewRecord(0).getField("ORG_PEB_NUM").setString(null);
			else
				// is_rev = 'T'
				if (header.getNewRecord(0).getField("ORG_PEB_NUM").isNull())
					throw new Exception(
							java.text.MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_FIELD_IS_REQUIRED"),
									DataModel.getDefault().getCaption(
											"PEB.ORG_PEB_NUM")));

			// Unlike add, CUST_VALD is reset for reversal documents too and then revalidated
			// without condition, so every modify must present a valid card password again.
			header.getNewRecord(0).getField("CUST_VALD").setString("F");

			String pswd = header.getNewRecord(0).getField("CARD_PSWD")
					.getString();

			String cardNum = header.getNewRecord(0).getField("CARD_NUM")
					.getString();

			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			String systemAgentName = null;

			com.jalratro.econnect.client.ClientSession systemSession = null;

			boolean offline = BoolStr.getBoolean(parameterHome
					.getValue("OFFLINE"));

			// Same offline and online choice of Card implementation as in add, with the agency
			// session returned in finally.
			try {
				Card rec = null;

				if (offline) {
					systemAgentName = parameterHome
							.getValue("CUSTOMER_SYSTEM_AGENT_NAME");

					systemSession = com.jalratro.econnect.client.Agency
							.getSession(systemAgentName);

					com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
							systemSession);

					rec = proxy
							.newStub(com.jalratro.crosslink.customer.card.intf.Card.class);
				} else {
					rec = (com.jalratro.crosslink.customer.card.intf.Card) WaiterFactory
							.getWaiter(CardHome.class);
				}

				if (rec.validatePassword(cardNum, pswd, errorHolder))
					header.getNewRecord(0).getField("CUST_VALD").setString("T");
			} finally {
				if (systemAgentName != null && systemSession != null)
					com.jalratro.econnect.client.Agency.returnSession(systemAgentName, systemSession);
			}

			rh.table = "PEB";

			rh.option = 1;

			HashMap<String, Object> fks = new HashMap<String, Object>();

			fks.put("SHOP_ID", shopId);

			fks.put("PEB_NUM", code);

			rh.foreignKeyValues = fks;

			// Besides execute's stamps, EFFECTIVE, PROGRESS and CANCELLED are excluded, so a
			// modify cannot change lifecycle columns by writing them.
			rh.omitFields = new String[] { "EXTR_ID", "EXEC_TIME", "EFFECTIVE",
					"PROGRESS", "CANCELLED" };

			rh.save(header);

			// Totals are rederived only when lines were sent; a delta without lines keeps the
			// header's totals as sent.
			if (detail.recordCount() > 0) {
				rh.table = "PEB_DTL";

				rh.save(detail);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];

				aggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");

				aggregates[1] = new ResolveHelper.Aggregate(
						0, "PNT", "TTL_PNT");

				Object[] aggregated = rh.aggregate(aggregates, "PEB");

				header.getNewRecord(0).getField("TTL_QTY")
						.setNumber((BigDecimal) aggregated[0]);

				header.getNewRecord(0).getField("TTL_PNT")
						.setNumber((BigDecimal) aggregated[1]);
			}

			// The approver is checked after the saves, so a wrong password or missing right rolls
			// back the whole modify.
			if (BoolStr.getBoolean(header.getNewRecord(0).getField("APV_REQD")
					.getString())) {
				String aprPswd2 = header.getNewRecord(0).getField("APVR_PSWD")
						.getString();

				BigDecimal aprId2 = header.getNewRecord(0).getField("APVR_ID")
						.getNumber();

				BigDecimal aprownerId2 = (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic("OWNER_ID");

				SysUserHome uh2 = WaiterFactory
						.getWaiter(SysUserHome.class);

				if (!uh2.validatePassword(
						new Object[] { aprId2, aprownerId2 },
						aprPswd2, errorHolder))
					throw new Exception(
							errorHolder.value);

				if (!userHome.validate(new Object[] { aprId2, aprownerId2 },
						"POINT_ENCASH_BILL_APPROVE", shopId, errorHolder))
					throw new Exception(
							errorHolder.value);
			}
			// PROGRESS is read from the incoming record: it was not saved because of omitFields,
			// but it still drives the automatic transitions below.
			String progress = header.getNewRecord(0).getField("PROGRESS").getString();
			if (uid != null && uid.recordCount() > 0) {
				rh.table = "PEB_UID";

				rh.save(uid);
			}

			// Transitions use newKey.value, which holds the key after any rename.
			if (progress != null
					&& (progress.equals("CN") || progress.equals("EX"))) {
				VariantHolder<Object> confirmed = new VariantHolder<Object>();

				confirmed.value = new RecordSet[] { new RecordSet(), null };

				PointEncashBillHome peum = WaiterFactory
						.getWaiter(PointEncashBillHome.class);

				if (!peum.confirm(newKey.value, confirmed, errorHolder))
					throw new Exception(
							errorHolder.value);

				if (progress.equals("EX"))
					if (!peum.execute(newKey.value, confirmed, errorHolder))
						throw new Exception(
								errorHolder
										.value);
			
				header.getNewRecord(0).copyFrom(
						((RecordSet[]) confirmed.value)[0].getRecord(0), null);
			}

			DeltaRecordSet[] dataDeltas = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(header, dataDeltas[0]);

			RecordSetHelper.saveToDeltaRecordSet(detail, dataDeltas[1]);

			if (uid != null)
				RecordSetHelper.saveToDeltaRecordSet(uid, dataDeltas[2]);

			results.value = dataDeltas;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a document that is at "PG" or "CN" and not cancelled, together with its lines and
	 * unit rows, and records an audit entry tagged with the shop number and document number.
	 */
	public boolean remove(Object key, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			String code = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The no-op UPDATE guard matches one row only for PROGRESS "PG" or "CN" with CANCELLED
			// "F"; executed or cancelled documents raise MSG_DOC_CAN_NOT_BE_DELETED.
			ns.prepare("UPDATE PEB SET PROGRESS = PROGRESS "
					+ "WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");

			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("PEB_NUM", code);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1)
				throw new Exception(
						java.text.MessageFormat
								.format(DataModel.getDefault().getSentence(
										"MSG_DOC_CAN_NOT_BE_DELETED"),
										DataModel.getDefault()
												.getCaption("PEB"), code));

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The right check follows the guard; a refusal still rolls everything back.
			if (!userHome.validate(null, "POINT_ENCASH_BILL_DELETE", shopId, errorHolder))
				throw new Exception(
						errorHolder.value);
			PointEncashBillHome homeIntf = WaiterFactory
					.getWaiter(PointEncashBillHome.class);

			VariantHolder<Object> dataHolder = new VariantHolder<Object>();

			// Only the header is reloaded, to obtain SHOP_NUM for the audit tags.
			dataHolder.value = new RecordSet[] { new RecordSet(), null };

			if (!homeIntf.get(key, dataHolder, errorHolder))
				throw new Exception(
						errorHolder.value);

			// SHOP_NUM comes from the outer join C in headerQuery, so it can be null when the shop
			// has no owner row for its OWNER_ID.
			String shopCode = ((RecordSet[]) dataHolder.value)[0]
					.getRecord(0).getField("SHOP_NUM").getString();

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();

			rh.table = "PEB";

			// removeByKey deletes the PEB row and, through childTables, its PEB_DTL and PEB_UID
			// rows.
			rh.childTables = new String[] { "PEB_DTL", "PEB_UID" };

			rh.removeByKey(key);

			Object[] tags = new Object[] { shopCode, code };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "POINT_ENCASH_BILL_DELETE", tags);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a document from "PG" to "CN" and then runs every business check. Because the status
	 * UPDATE comes first, any failing check throws and the rollback restores "PG". The checks are:
	 * global edition, zero-line cleanup, empty document, card validation, customer service range,
	 * active gifts, required approver. A counter shared by all lines is then copied to the header.
	 * When data is non-null, the result is that of reloading it through get.
	 */
	public boolean confirm(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			String code = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The status change doubles as a guard: zero rows means the document is not at "PG" or
			// is cancelled, and MSG_DOC_CAN_NOT_BE_CONFIRMED is raised.
			ns.prepare("UPDATE PEB SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM "
					+ "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ns.setString("PROGRESS", "PG");

			ns.setString("CANCELLED", "F");

			ns.setString("NEW_" + "PROGRESS", "CN");

			if (ns.executeUpdate() == 0)
				throw new Exception(
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("PEB"), code));

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_CONFIRM", shopId, errorHolder))
				throw new Exception(
						errorHolder.value);
			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// When PRODUCT_GLOBAL_EDITION is set, any line whose product EDITION equals it blocks
			// confirmation with MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED.
			String globalEdition = parameterHome.getValue(
					"PRODUCT_GLOBAL_EDITION");

			if (globalEdition.length() > 0) {
				ns
						.prepare("SELECT COUNT(*) AS CNT FROM PEB_DTL A INNER JOIN PRODUCT B ON "
								+ "(A.PROD_ID = B.PROD_ID) WHERE A.SHOP_ID = :SHOP_ID AND A.PEB_NUM = :PEB_NUM "
								+ "AND B.EDITION = :EDITION");

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ns.setString("EDITION", globalEdition);

				ResultSet rset = ns.executeQuery();

				if (rset.next()) {
					if (rset.getInt("CNT") > 0)
						throw new Exception(
								java.text.MessageFormat.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
										DataModel.getDefault().getCaption(
												"PEB"), code));
				}
			}

			// Both switches are looked up under the "PEB" key in pattern tables held as parameter
			// values, then read as BoolStr flags.
			boolean clearZero = BoolStr
					.getBoolean(new PatternedCodeTable(
							parameterHome
									.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
							.get(new String[] { "PEB" }, null));

			boolean emptyCheck = BoolStr
					.getBoolean(new PatternedCodeTable(
							parameterHome
									.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "PEB" }, null));

			// Lines with QTY 0 are deleted before the empty check, so the two switches interact: a
			// document whose two lines both have QTY 0 loses both and then fails
			// MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED.
			if (clearZero) {
				ns
						.prepare("DELETE FROM PEB_DTL WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM AND QTY = 0");

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ns.executeUpdate();
			}

			if (emptyCheck) {
				ns
						.prepare("SELECT COUNT(*) AS CNT FROM PEB_DTL WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ResultSet rset = ns.executeQuery();

				// A missing count row and a zero count are treated alike as an empty document.
				if (!rset.next() || rset.getInt("CNT") == 0) {
					errorHolder.value = java.text.MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PEB"), code);

					throw new Exception(
							errorHolder.value);
				}

				rset.close();
			}

			// The row is known to exist because the guard UPDATE just matched it, so the result of
			// next() is not checked.
			ns
					.prepare("SELECT A.CUST_VALD, A.CUST_ID, A.CUST_OWNER_ID, A.APV_REQD, A.APVR_ID, A.IS_REV "
							+ "FROM PEB A WHERE A.SHOP_ID = :SHOP_ID AND "
							+ "A.PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("PEB_NUM", code);

			ResultSet rset = ns.executeQuery();

			rset.next();

			String custValid = rset.getString("CUST_VALD");

			String apvReq = rset.getString("APV_REQD");

			BigDecimal apvrId = rset.getBigDecimal("APVR_ID");

			BigDecimal custId = rset.getBigDecimal("CUST_ID");

			BigDecimal custOwnerId = rset.getBigDecimal("CUST_OWNER_ID");

			String is_rev = rset.getString("IS_REV");

			rset.close();
			
			// An unvalidated card is refused only for ordinary documents and only when
			// POINT_ENCASH_CARD_REQUIRED is on; reversal documents are exempt.
			if (!BoolStr.getBoolean(custValid)
					&& !BoolStr.getBoolean(is_rev)
					&& BoolStr.getBoolean(parameterHome
							.getValue("POINT_ENCASH_CARD_REQUIRED")))
				throw new Exception(
						messages
								.getString("MSG_CUSTOMER_MUST_BE_VALIDATED"));

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// When the customer belongs to another owner than the session, the customer record is
			// fetched, remotely when offline, and its UNIT_HIER_ID must appear among the
			// hierarchies joined by the session owner, otherwise
			// MSG_OPERATION_EXCEEDS_SERVICE_RANGE is raised.
			if (custOwnerId.compareTo(ownerId) != 0) {
				VariantHolder<Object> custHolder = new VariantHolder<Object>();

				String systemAgentName = null;

				com.jalratro.econnect.client.ClientSession systemSession = null;

				boolean offline = BoolStr.getBoolean(parameterHome
						.getValue("OFFLINE"));

				try {
					com.jalratro.crosslink.customer.document.intf.Customer rec = null;

					if (offline) {
						systemAgentName = parameterHome
								.getValue("CUSTOMER_SYSTEM_AGENT_NAME");

						systemSession = com.jalratro.econnect.client.Agency
								.getSession(systemAgentName);

						com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
								systemSession);

						rec = proxy
								.newStub(com.jalratro.crosslink.customer.document.intf.Customer.class);
					} else {
						rec = (Customer) WaiterFactory
								.getWaiter(CustomerHome.class);
					}

					// Only the first of four slots receives a record set; that is the one read
					// below for UNIT_HIER_ID.
					TransientRecordSet[] custSets = new TransientRecordSet[4];

					custSets[0] = new TransientRecordSet();

					custHolder.value = custSets;

					if (!rec.get(new Object[] { custId, custOwnerId }, custHolder,
							errorHolder))
						throw new Exception(
								errorHolder.value);

				} finally {
					// The agency session is returned only when one was taken, which happens on the
					// offline path alone.
					if (systemAgentName != null && systemSession != null)
						com.jalratro.econnect.client.Agency.returnSession(
								systemAgentName, systemSession);
				}

				String custUnitHierId = ((RecordSet) ((TransientRecordSet[]) custHolder.value)[0]).getRecord(0)
						.getField("UNIT_HIER_ID").getString();

				// A customer with no hierarchy id skips the range check entirely.
				if (custUnitHierId != null && custUnitHierId.length() > 0) {
					SysUnitHierarchyHome unitHierarchyHome = WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class);

					// The holder is reused for the hierarchy list that listJoined loads for the
					// session owner.
					custHolder.value = new TransientRecordSet();

					if (!unitHierarchyHome.listJoined(ownerId, custHolder,
							errorHolder))
						throw new Exception(
								errorHolder.value);

					RecordSet unitHs = (RecordSet) custHolder.value;

					int i = -1;

					// locate returns a negative index when no row has the customer's UNIT_HIER_ID.
					if ((i = unitHs.locate(0,
							new String[] { "UNIT_HIER_ID" },
							new Object[] { custUnitHierId }, 0)) < 0)
						throw new Exception(
								messages
										.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
				}
			}

			// Each distinct product class on the lines is validated as a gift for the session
			// owner and this shop; the first returned record must have ACTIVE "T", otherwise
			// MSG_GIFT_MUST_BE_ACTIVE names its GIFT_CODE.
			ns
					.prepare("SELECT DISTINCT C.PROD_CLS_ID, D.PROD_CLS_CODE FROM "
							+ "(((PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) "
							+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
							+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
							+ "WHERE A.SHOP_ID = :SHOP_ID AND A.PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("PEB_NUM", code);

			RecordSet classes = new RecordSet();
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), classes);

			GiftHome ih = WaiterFactory
					.getWaiter(GiftHome.class);

			VariantHolder<Object> giftHolder = new VariantHolder<Object>();
			for (int i = 0; i < classes.recordCount(); i++) {
				// A fresh set per class keeps the gift records of one class from mixing with the
				// next.
				giftHolder.value = new TransientRecordSet();

				if (!ih.validate(classes.getRecord(i).getField("PROD_CLS_ID")
								.getNumber(), 
								ownerId, 
								shopId, giftHolder,
						errorHolder))
					throw new Exception(
							errorHolder.value);
				
				RecordSet giftRecords = (RecordSet) giftHolder.value;
				
				if (!giftRecords.getRecord(0).getField("ACTIVE").getString().equals("T"))
					throw new Exception(java.text.MessageFormat.format(
							messages.getString("MSG_GIFT_MUST_BE_ACTIVE"), 
							giftRecords.getRecord(0).getField("GIFT_CODE").getString()));
			}

			// A document flagged as needing approval but lacking APVR_ID cannot be confirmed.
			if (apvrId == null && BoolStr.getBoolean(apvReq))
				throw new Exception(
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_MUST_BE_APPROVED"),
								DataModel.getDefault().getCaption("PEB"), code));

			// MAX and MIN over COUNTER_ID ignore nulls, so the header takes the counter whenever
			// all non-null line counters agree. For example, lines with counters 7 and 7, or 7 and
			// null, set 7; lines with 7 and 9, or only nulls, leave the header unchanged.
			ns
					.prepare("SELECT MAX(COUNTER_ID) AS MAX_ID, MIN(COUNTER_ID) AS MIN_ID "
							+ "FROM PEB_DTL WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			rset = ns.executeQuery();

			BigDecimal counterId = null;

			if (rset.next()) {
				BigDecimal maxCounterId = rset.getBigDecimal("MAX_ID");

				BigDecimal minCounterId = rset.getBigDecimal("MIN_ID");

				if (maxCounterId != null && minCounterId != null
						&& maxCounterId.equals(minCounterId))
					counterId = maxCounterId;
			}

			rset.close();

			if (counterId != null) {
				ns
						.prepare("UPDATE PEB SET COUNTER_ID = "
								+ ":COUNTER_ID WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ns.setBigDecimal("COUNTER_" + "ID", counterId);

				ns.executeUpdate();
			}

			ns.close();

			// Runs whatever WedgeManager has registered under this class name plus ".confirm",
			// passing the key; it runs inside the try, so an exception it throws rolls the
			// confirmation back.
			WedgeManager.run(
					PointEncashBillWaiter.class.getName() + ".confirm", key);

			// With a null data holder the method returns true without reloading; otherwise the
			// result is that of get.
			return data == null
					|| WaiterFactory
							.getWaiter(PointEncashBillHome.class).get(key,
							data, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a confirmed document back from "CN" to "PG" so it can be modified again; zero matched
	 * rows means it is not at "CN" or is cancelled and raises MSG_DOC_CAN_NOT_BE_REDONE. The right
	 * check follows the update, and a refusal rolls it back.
	 */
	public boolean redo(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			String code = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare("UPDATE PEB SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM "
							+ "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ns.setString("PROGRESS", "CN");

			ns.setString("CANCELLED", "F");

			ns.setString("NEW_" + "PROGRESS", "PG");

			if (ns.executeUpdate() == 0)
				throw new Exception(
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
								DataModel.getDefault().getCaption("PEB"), code));

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_REDO", shopId,
							errorHolder))
				throw new Exception(
						errorHolder.value);
			return data == null
					|| WaiterFactory
							.getWaiter(PointEncashBillHome.class).get(key,
							data, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Cancels a document at "PG" or "CN" by setting CANCELLED "T" and EFFECTIVE "F"; executed
	 * documents do not match the guard and raise MSG_DOC_CAN_NOT_BE_ABOLISHED. After the right
	 * check, the shop number is read for an audit entry.
	 */
	public boolean abolish(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			String code = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare("UPDATE PEB SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
							+ " WHERE SHOP_ID = :SHOP_ID AND "
							+ "PEB_NUM = :"
							+ "PEB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND "
							+ "CANCELLED = :CANCELLED");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ns.setString("PROG_1", "PG");

			ns.setString("PROG_2", "CN");

			ns.setString("CANCELLED", "F");

			ns.setString("NEW_" + "CANCELLED", "T");

			ns.setString("NEW_EFFECTIVE", "F");

			if (ns.executeUpdate() == 0)
				throw new Exception(java.text.MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("PEB"), code));

			SysUserPaHome userHome = WaiterFactory
			.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_ABOLISH", shopId,
					errorHolder))
				throw new Exception(
						errorHolder.value);

			ns.prepare(headerQuery + " WHERE A.SHOP_ID = :SHOP_ID AND "
					+ "A.PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ResultSet rs = ns.executeQuery();

			// The header must exist because the guard UPDATE matched it, so next() is not checked.
			rs.next();

			String shopCode = rs.getString("SHOP_NUM");

			rs.close();

			Object[] tags = new Object[] { shopCode, code };

			WaiterFactory
					.getWaiter(SysAuditHome.class).audit(null,
					"POINT_ENCASH_BILL_ABOLISH", tags);

			return data == null
					|| WaiterFactory
							.getWaiter(PointEncashBillHome.class).get(key,
							data, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}


	/**
	 * Executes a confirmed document. One guarded UPDATE moves it from "CN" to "EX", sets EFFECTIVE
	 * "T" and stamps the executor and time. The step then checks card validation, the shop's
	 * fiscal date and status, and gift quantity limits. It books the points, registers stock when
	 * online, queues a customer message when online, assigns a sync number when offline, writes
	 * audit entries and runs the execute wedge. Any failure rolls everything back, including the
	 * status change.
	 */
	public boolean execute(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

			String code = (String) ((Object[]) key)[1];

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The guard requires PROGRESS "CN", CANCELLED "F" and EFFECTIVE "F" together, so a
			// document cannot be executed twice.
			ns
					.prepare("UPDATE PEB SET EFFECTIVE = :NEW_EFFECTIVE, PROGRESS = :NEW_PROGRESS, "
							+ "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME "
							+ " WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM "
							+ "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED "
							+ "AND EFFECTIVE = :EFFECTIVE");

			ns.setString("NEW_" + "EFFECTIVE", "T");

			ns.setString("NEW_" + "PROGRESS", "EX");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ns.setString("PROGRESS", "CN");

			ns.setString("CANCELLED", "F");

			ns.setString("EFFECTIVE", "F");

			// The executor is the session's USER_ID, and the execution time comes from server time
			// converted to a SQL timestamp.
			ns.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));

			ns.setTimestamp("EXEC_TIME", new java.sql.Timestamp(now.getTime()));

			if (ns.executeUpdate() == 0)
				throw new Exception(java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), 
						DataModel.getDefault().getCaption("PEB"), code));

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_EXECUTE", shopId,
					errorHolder))
				throw new Exception(
						errorHolder.value);
			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// The header is reread after the status update; every value below comes from this
			// single row.
			ns.prepare(headerQuery + " WHERE A.SHOP_ID = :SHOP_ID AND "
					+ "A.PEB_NUM = :PEB_NUM");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ResultSet rs = ns.executeQuery();

			rs.next();

			BigDecimal custId = rs.getBigDecimal("CUST_ID");

			BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");

			String remarks = rs.getString("REMARKS");

			String brandId = rs.getString("BRAND_ID");

			String cardNum = rs.getString("CARD_NUM");

			BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");

			Date fsclDate = rs.getDate("FSCL_DATE");

			BigDecimal ttlPnt = rs.getBigDecimal("TTL_PNT");

			String custValid = rs.getString("CUST_VALD");

			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");

			String shopCode = rs.getString("SHOP_NUM");

			String shopType = rs.getString("SHOP_TYPE");

			String refNum = rs.getString("REF_NUM");

			String is_rev = rs.getString("IS_REV");

			boolean aprlRequired = BoolStr.getBoolean(rs
					.getString("APV_REQD"));

			BigDecimal otaId = rs.getBigDecimal("OTA_ID");

			rs.close();

			// A document linked to an OTA_ID closes it, identifying the document by a key string.
			// For example, shop 10 and number A001 give "SHOP_ID=10;PEB_NUM=A001".
			if (otaId != null) {
				SysOtaApplyHome soaih = WaiterFactory
						.getWaiter(SysOtaApplyHome.class);

				if (!soaih.close(otaId, "PEB", "SHOP_ID="
						+ shopId + ";" + "PEB_NUM" + "=" + code, errorHolder))
					throw new Exception(
							errorHolder.value);
			}

			// The card rule is checked again here, since execute can be called without going
			// through add.
			if (!BoolStr.getBoolean(custValid)
					&& !BoolStr.getBoolean(is_rev)
					&& BoolStr.getBoolean(parameterHome
							.getValue("POINT_ENCASH_CARD_REQUIRED")))
				throw new Exception(
						messages
								.getString("MSG_CUSTOMER_MUST_BE_VALIDATED"));
			
			ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
			
			VariantHolder<Object> shopHolder = new VariantHolder<Object>();
			
			// Only the first of six slots gets a set; the shop's main record in shopSets[0]
			// supplies FSCL_DATE, SHOP_STATUS and FSCL_UNIT_ID.
			RecordSet[] shopSets = new RecordSet[6];
			
			shopSets[0] = new RecordSet();
			
			shopHolder.value = shopSets;
			
			if (!shopHome.get(shopId, shopHolder, errorHolder))
				throw new Exception(errorHolder.value);
			
			// The document's fiscal date may not fall before the shop's own FSCL_DATE.
			if (fsclDate.compareTo(((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("FSCL_DATE").getDate()) < 0)
				throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
			
			// SHOP_FISCAL_DATE_RANGE holds two comma-separated day offsets from today's date. For
			// example, "-3,0" accepts fiscal dates from three days ago up to today, and a date
			// four days back raises MSG_FISCAL_DATE_EXCEEDS_LIMIT. An empty parameter disables the
			// check.
			String shopFiscalDateRange = parameterHome.getValue("SHOP_FISCAL_DATE_RANGE");
			
			if (shopFiscalDateRange != null && shopFiscalDateRange.trim().length() > 0) {
				String[] dayRange = shopFiscalDateRange.trim().split(",");
				
				if (dayRange.length > 0) {
					java.util.Calendar cal = java.util.Calendar.getInstance();
					
					cal.setTime(com.jalratro.econnect.util.DateUtilities.getDateSection(now));
					
					cal.add(java.util.Calendar.DATE, Integer.parseInt(dayRange[0]));
					
					Date leftDate = cal.getTime();
					
					cal.setTime(com.jalratro.econnect.util.DateUtilities.getDateSection(now));
					
					cal.add(java.util.Calendar.DATE, Integer.parseInt(dayRange[1]));
					
					Date rightDate = cal.getTime();
					
					if (fsclDate.compareTo(leftDate) < 0 || fsclDate.compareTo(rightDate) > 0)
						throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
				}
			}
			
			// Only a shop whose SHOP_STATUS is "A" may execute.
			if (!((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("SHOP_STATUS").getString().equals("A"))
				throw new Exception(messages.getString("MSG_SHOP_MUST_BE_ACTIVE"));
			
			// The document's FSCL_UNIT_ID is overwritten with the shop's current fiscal unit.
			ns.prepare("UPDATE PEB SET FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");
			
			ns.setBigDecimal("FSCL_UNIT_ID", ((RecordSet[]) shopHolder.value)[0].getRecord(0).getField("FSCL_UNIT_ID").getNumber());
			
			ns.setBigDecimal("SHOP_ID", shopId);
			
			ns.setString("PEB_NUM", code);
			
			ns.executeUpdate();
	
			boolean offline = BoolStr.getBoolean(parameterHome
					.getValue("OFFLINE"));

			// Gift limit check, run when offline or when no REF_NUM is set. For each gift class on
			// this document, it sums QTY over all effective, uncancelled documents of the same
			// customer whose gift owner is the customer's owner, and fails if a PS_QTY is below
			// the sum. This document already counts because its EFFECTIVE was set above. For
			// example, PS_QTY 5, earlier total 4 and 2 here give 6, which raises
			// MSG_PROD_CLS_EXCEED_PS_QTY.
			if (offline || refNum == null || refNum.length() == 0) {
				ns
						.prepare("SELECT D.PROD_CLS_CODE, E.PS_QTY, SUM(B.QTY) AS TTL_PS_QTY FROM (((("
								+ "PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) "
								+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
								+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
								+ "INNER JOIN GIFT E ON (C.PROD_CLS_ID = E.GIFT_ID)) "
								+ "WHERE A.EFFECTIVE = :EFFECTIVE AND A.CANCELLED = :CANCELLED AND E.PS_QTY IS NOT NULL AND "
								+ "EXISTS (SELECT 1 FROM (((("
								+ "PEB X INNER JOIN PEB_DTL Y ON (X.SHOP_ID = Y.SHOP_ID AND X.PEB_NUM = Y.PEB_NUM)) "
								+ "INNER JOIN PRODUCT Z ON (Y.PROD_ID = Z.PROD_ID)) "
								+ "INNER JOIN PROD_CLS W ON (Z.PROD_CLS_ID = W.PROD_CLS_ID)) "
								+ "INNER JOIN GIFT U ON (W.PROD_CLS_ID = U.GIFT_ID))"
								+ "WHERE X.SHOP_ID = :SHOP_ID"
								+ " AND X.PEB_NUM = :PEB_NUM"
								+ " AND A.CUST_ID = X.CUST_ID AND C.PROD_CLS_ID = Z.PROD_CLS_ID AND A.CUST_OWNER_ID = U.OWNER_ID) "
								+ "GROUP BY D.PROD_CLS_CODE, E.PS_QTY "
								+ "HAVING E.PS_QTY < SUM(B.QTY)");

				ns.setString("EFFECTIVE", "T");

				ns.setString("CANCELLED", "F");

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ResultSet rs2 = ns.executeQuery();

				if (rs2.next())
					throw new Exception(java.text.MessageFormat.format(messages
							.getString("MSG_PROD_CLS_EXCEED_PS_QTY"), rs2
							.getString("PROD_CLS_CODE"), rs2
							.getBigDecimal("PS_QTY")));

				rs2.close();
			}

			// Null or zero total points skip booking entirely.
			if (ttlPnt != null && ttlPnt.compareTo(BigDecimal.ZERO) != 0) {
				if (!offline) {
					// Online without REF_NUM, the points are booked locally through
					// PointAccountBookerHome with source "PEB" and this key; online with a
					// REF_NUM, the existing offline transaction is only checked.
					if (refNum == null || refNum.length() == 0) {
						if (!WaiterFactory
								.getWaiter(PointAccountBookerHome.class)
								.updateBalance(unitId, custId, custOwnerId, brandId,
										fsclUnitId, fsclDate, cardNum, "PEB",
										shopId, code, BigDecimal.ZERO,
										ttlPnt, remarks, errorHolder))
							throw new Exception(
									errorHolder.value);
					} else {
						if (!WaiterFactory.getWaiter(PointOfflineTransactionHome.class)
								.check(refNum, errorHolder))
							throw new Exception(
									errorHolder.value);

					}
				} else {
					// Offline, the booking goes to the remote PointTxGateway under the session's
					// domain, user number and password topics. It returns a reference number that
					// is stored in PEB.REF_NUM.
					String systemAgentName = parameterHome
							.getValue("CUSTOMER_SYSTEM_AGENT_NAME");

					HashMap<String, Object> overrode = new HashMap<String, Object>();

					Context context = WaiterFactory
							.getSession().getContext();

					overrode.put("domain", context.getTopic("DOMAIN_ID"));

					overrode.put("user", context.getTopic("USER_NUMBER"));

					overrode.put("password", context.getTopic("USER_PASSWORD"));

					com.jalratro.econnect.client.ClientSession systemSession = com.jalratro.econnect.client.Agency
							.getSession(systemAgentName);

					VariantHolder<Object> refNumHolder = new VariantHolder<Object>();

					try {
						com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
								systemSession);

						com.jalratro.crosslink.customer.point.intf.PointTxGateway rec = proxy
								.newStub(com.jalratro.crosslink.customer.point.intf.PointTxGateway.class);

						if (!rec.updateBalance(overrode, unitId, custId, custOwnerId,
								brandId, fsclUnitId, fsclDate, cardNum, "PEB",
								shopId, code, BigDecimal.ZERO, ttlPnt,
								remarks, (VariantHolder) refNumHolder, errorHolder))
							throw new Exception(
									errorHolder.value);

					} finally {
						// The agency session is returned in finally, whether or not the remote
						// booking succeeds.
						com.jalratro.econnect.client.Agency.returnSession(
								systemAgentName, systemSession);
					}

					refNum = (String) refNumHolder.value;

					ns.prepare("UPDATE PEB SET REF_NUM = :REF_NUM WHERE SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");

					ns.setString("REF_NUM", refNum);

					ns.setBigDecimal("SHOP_ID", shopId);

					ns.setString("PEB_NUM", code);

					ns.executeUpdate();
				}
			}

			// Stock registration runs online only; offline mode writes no stock.
			if (!offline) {
				RecordSet uids = new RecordSet();

				StockHome regesiterHome = WaiterFactory
						.getWaiter(StockHome.class);

				// For shop type "ML", lines are grouped by counter, with $IIF$ putting SHOP_ID in
				// place of a null COUNTER_ID. Each counter warehouse then registers its own lines.
				// For example, lines with counters null, 7 and 7 give two registrations, one for
				// the shop and one for counter 7.
				if (shopType.equals("ML")) {
					ns
							.prepare("SELECT A.COUNTER_ID, B.LOC_ADOPTED FROM ((SELECT DISTINCT "
									+ "$IIF$(A.COUNTER_ID IS NULL, A.SHOP_ID, A.COUNTER_ID) AS COUNTER_ID "
									+ "FROM PEB_DTL A "
									+ "WHERE A.SHOP_ID = :SHOP_ID AND A.PEB_NUM = :PEB_NUM) A "
									+ "INNER JOIN WAREH B ON (A.COUNTER_ID = B.WAREH_ID))");

					ns.setBigDecimal("SHOP_ID", shopId);

					ns.setString("PEB_NUM", code);

					RecordSet counterIds = new RecordSet();

					RecordSetHelper.loadFromResultSet(ns.executeQuery(),
							counterIds);

					for (int i = 0; i < counterIds.recordCount(); i++) {
						BigDecimal counterId = counterIds.getRecord(i).getField("COUNTER_ID").getNumber();

						boolean locAdopted = BoolStr.getBoolean(counterIds.getRecord(i).getField("LOC_ADOPTED").getString());

						// Warehouses with LOC_ADOPTED also group quantities by DELIV_LOC_ID and go
						// through registerLocationPending; the others register product totals
						// through registerPending.
						if (locAdopted) {
							// A counter equal to the shop stands for lines with no COUNTER_ID, so
							// that query filters on COUNTER_ID IS NULL instead of binding a value.
							if (counterId.compareTo(shopId) == 0) {
								ns.prepare("SELECT Y.DELIV_LOC_ID AS LOC_ID, "
										+ "X.PROD_ID, C.STK_ADOPTED, SUM(X.QTY) AS QTY FROM ("
										+ "(PEB_DTL X INNER JOIN WAREH Y ON (X.SHOP_ID = Y.WAREH_ID)) "
										+ "INNER JOIN PRODUCT B ON (X.PROD_ID = B.PROD_ID)) "
										+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
										+ "WHERE X.SHOP_ID = :SHOP_ID AND X.PEB_NUM = :PEB_NUM "
										+ "AND X.COUNTER_ID IS NULL "
										+ "GROUP BY Y.DELIV_LOC_ID, X.PROD_ID, C.STK_ADOPTED");

							} else {
								ns.prepare("SELECT Y.DELIV_LOC_ID AS LOC_ID, "
										+ "X.PROD_ID, C.STK_ADOPTED, SUM(X.QTY) AS QTY FROM ("
										+ "(PEB_DTL X INNER JOIN WAREH Y ON (X.COUNTER_ID = Y.WAREH_ID)) "
										+ "INNER JOIN PRODUCT B ON (X.PROD_ID = B.PROD_ID)) "
										+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
										+ "WHERE X.SHOP_ID = :SHOP_ID AND X.PEB_NUM = :PEB_NUM "
										+ "AND X.COUNTER_ID = :COUNTER_ID "
										+ "GROUP BY Y.DELIV_LOC_ID, X.PROD_ID, C.STK_ADOPTED");

								ns.setBigDecimal("COUNTER_ID", counterId);

							}

							ns.setBigDecimal("SHOP_ID", shopId);

							ns.setString("PEB_NUM", code);

							RecordSetHelper.loadFromResultSet(ns
									.executeQuery(), uids);

							if (!regesiterHome.registerLocationPending(
									counterId, "CM", "PEB", shopId,
									code, uids, false, errorHolder))
								throw new Exception(
										errorHolder.value);

						} else {
							if (counterId.compareTo(shopId) == 0) {
								ns.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, SUM(A.QTY) AS QTY FROM ("
										+ "PEB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
										+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
										+ "WHERE A.SHOP_ID = :SHOP_ID AND A.PEB_NUM = :PEB_NUM "
										+ "AND A.COUNTER_ID IS NULL "
										+ "GROUP BY A.PROD_ID, C.STK_ADOPTED");

							} else {
								ns.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, SUM(A.QTY) AS QTY FROM ("
										+ "PEB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
										+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
										+ "WHERE A.SHOP_ID = :SHOP_ID AND A.PEB_NUM = :PEB_NUM "
										+ "AND A.COUNTER_ID = :COUNTER_ID "
										+ "GROUP BY A.PROD_ID, C.STK_ADOPTED");

								ns.setBigDecimal("COUNTER_ID", counterId);

							}

							ns.setBigDecimal("SHOP_ID", shopId);

							ns.setString("PEB_NUM", code);

							RecordSetHelper.loadFromResultSet(ns
									.executeQuery(), uids);

							if (!regesiterHome.registerPending(counterId,
									"CM", "PEB", shopId, code, uids,
									false, errorHolder))
								throw new Exception(
										errorHolder.value);

						}
					}
				} else {
					// For other shop types the shop itself is the warehouse, and every line is
					// registered against it in one call.
					ns
							.prepare("SELECT LOC_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");

					ns.setBigDecimal("WAREH_ID", shopId);

					ResultSet rs3 = ns.executeQuery();

					// The shop's WAREH row is assumed to exist; a missing row makes getString
					// throw and rolls the execution back.
					rs3.next();

					boolean locAdopted = BoolStr.getBoolean(rs3
							.getString("LOC_ADOPTED"));

					rs3.close();

					if (locAdopted) {
						ns.prepare("SELECT Y.DELIV_LOC_ID AS LOC_ID, X.PROD_ID, "
								+ "U.STK_ADOPTED, SUM(X.QTY) AS QTY FROM (("
								+ "(PEB_DTL X INNER JOIN WAREH Y ON (X.SHOP_ID = Y.WAREH_ID)) "
								+ "INNER JOIN PRODUCT Z ON(X.PROD_ID = Z.PROD_ID)) "
								+ "INNER JOIN PROD_CLS U ON(Z.PROD_CLS_ID = U.PROD_CLS_ID)) "
								+ "WHERE X.SHOP_ID = :SHOP_ID AND X.PEB_NUM = :PEB_NUM "
								+ "GROUP BY Y.DELIV_LOC_ID, X.PROD_ID, U.STK_ADOPTED");

						ns.setBigDecimal("SHOP_ID", shopId);

						ns.setString("PEB_NUM", code);

						RecordSetHelper.loadFromResultSet(ns.executeQuery(),
								uids);

						if (!regesiterHome.registerLocationPending(shopId,
								"CM", "PEB", shopId, code, uids, false,
								errorHolder))
							throw new Exception(
									errorHolder.value);
					} else {
						ns.prepare("SELECT B.PROD_ID, D.STK_ADOPTED, SUM(B.QTY) AS QTY FROM ("
								+ "(PEB_DTL B INNER JOIN PRODUCT C ON(B.PROD_ID = C.PROD_ID)) "
								+ "INNER JOIN PROD_CLS D ON(C.PROD_CLS_ID = D.PROD_CLS_ID)) "
								+ "WHERE B.SHOP_ID = :SHOP_ID AND B.PEB_NUM = :PEB_NUM "
								+ "GROUP BY B.PROD_ID, D.STK_ADOPTED");

						ns.setBigDecimal("SHOP_ID", shopId);

						ns.setString("PEB_NUM", code);

						RecordSetHelper.loadFromResultSet(ns.executeQuery(),
								uids);

						if (!regesiterHome.registerPending(shopId, "CM",
								"PEB", shopId, code, uids, false, errorHolder))
							throw new Exception(
									errorHolder.value);
					}
				}
			}

			/* Message Sending */
			if (!offline) {

				HashMap<String, Object> overrode = new HashMap<String, Object>();

				overrode.put("OWNER_ID", custOwnerId);

				// The trigger list is uppercased and given a trailing ";" so that a search for
				// "POINT_ENCASH;" also matches the last entry. For example, "x;point_encash"
				// becomes "X;POINT_ENCASH;" and matches.
				String paramSmsActions = parameterHome.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", overrode)
						.toUpperCase()+";";

				String action = "POINT_ENCASH";

				String paramSmsByGroup = parameterHome
						.getValueByEnv("CUSTOMER_SMS_SENDER", overrode);

				// The sender kind is looked up for the action; any value other than REG_UNIT_SA or
				// BIZ_UNIT_SA, including none, falls back to OWNER_SA.
				String smsSnd = new PatternedCodeTable(paramSmsByGroup).get(new String[] { action }, null);

				if (smsSnd == null
						|| !(smsSnd.equalsIgnoreCase("REG_UNIT_SA") || smsSnd
								.equalsIgnoreCase("BIZ_UNIT_SA")))
					smsSnd = "OWNER_SA";
				
				if (paramSmsActions.indexOf(action+";") >= 0) {
					String paramSmsWays = parameterHome.getValueByEnv("CUSTOMER_SMS_WAYS", overrode);

					String smsWays = new PatternedCodeTable(paramSmsWays).get(new String[] { action }, null);

					// Delivery ways default to "SMS" and are split on "+", so "SMS+X" yields two
					// ways.
					if (smsWays == null || smsWays.length() == 0)
						smsWays = "SMS";
					
					final String[] ways = smsWays.split("\\+");
					
					SmsQueueHome sqih = WaiterFactory
							.getWaiter(SmsQueueHome.class);
					
					HashMap<String, Object> info = new HashMap<String, Object>();
					
					VariantHolder<Object> mh = new VariantHolder<Object>();
					
					HashMap<String, Object> args = new HashMap<String, Object>();
					
					ns.prepare("SELECT A.SMS_ENABLED, A.PNT_AVL, A.RATING_PNT, "
							+ "B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, "
							+ "B.FULL_NAME AS CUST_NAME, "
							+ "A.REG_UNIT_ID, D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM "
							+ "FROM ((CUST A "
							+ "LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) "
							+ "WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");

					ns.setBigDecimal("CUST_ID", custId);

					ns.setBigDecimal("OWNER_ID", custOwnerId);

					rs = ns.executeQuery();

					String smsOwnerSAMobileNum = null;
					
					StringBuffer toNum = new StringBuffer();

					BigDecimal regUnitId = null;
					
					if (rs.next()) {
						// The mobile number is used only when the customer has SMS_ENABLED;
						// REG_UNIT_ID falls back to the customer's owner.
						if (BoolStr.getBoolean(rs.getString("SMS_ENABLED")))
							smsOwnerSAMobileNum = rs.getString("MOBILE_NUM");

						regUnitId = rs.getBigDecimal("REG_UNIT_ID");
						
						if (regUnitId == null)
							regUnitId = custOwnerId;
						
						args.put("CUST_NUM", rs.getString("CUST_NUM"));
						
						args.put("CUST_NAME", rs.getString("CUST_NAME"));
						
						args.put("PNT_AVL", rs.getBigDecimal("PNT_AVL"));
						
						args.put("RATING_PNT", rs.getBigDecimal("RATING_PNT"));
						
						args.put("SV_UNIT_CODE", rs.getString("SV_UNIT_CODE"));
						
						args.put("SV_TEL_NUM", rs.getString("SV_TEL_NUM"));
					}

					rs.close();
					
					RecordSet eadtls = new RecordSet();

					ns.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE "
							+ "CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");

					ns.setBigDecimal("CUST_ID", custId);

					ns.setBigDecimal("OWNER_ID", custOwnerId);

					RecordSetHelper.loadFromResultSet(ns.executeQuery(), eadtls);

					int row = -1;

					// Each way adds one recipient, joined by ";": "SMS" adds the mobile number
					// when present, and any other way adds "WAY:EA_ID" from the first CUST_EA row
					// of that type. Ways with no address are skipped. For example, SMS+X with both
					// known gives "mobile;X:id".
					for (String snd : ways) {

						if (snd.equals("SMS")) {

							if (smsOwnerSAMobileNum != null && smsOwnerSAMobileNum.length() > 0) {
								toNum.append(toNum.length()>0 ? ";" : "");
								toNum.append(smsOwnerSAMobileNum);
							}
						} else if ((row = eadtls.locate(0, "EA_TYPE", snd, 0)) >= 0) {
							String sb = eadtls.getRecord(row).getField("EA_ID")
									.getString();

							toNum.append(toNum.length()>0 ? ";" : "");
							toNum.append(snd + ":" + sb);
						}
					}

					// The sending unit is the document's UNIT_ID for BIZ_UNIT_SA, the registration
					// unit for REG_UNIT_SA, and otherwise the customer's owner.
					BigDecimal sndId = smsSnd.equalsIgnoreCase("BIZ_UNIT_SA") ? unitId : smsSnd.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId : custOwnerId;
					
					// Without any recipient no message is built or queued.
					if (toNum != null && toNum.toString().length() > 0) {

						// The pattern "kk" prints hours 1 to 24, so midnight appears as 24.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
						
						args.put("TX_TIME", dateFormat.format(now));
						
						// Points are shown with two decimals, rounded half up; for example, 12.345
						// becomes 12.35 and 150 becomes 150.00.
						args.put("PNT_ENC", ttlPnt.setScale(2, BigDecimal.ROUND_HALF_UP));
						
						SysCodeHome cth = WaiterFactory
								.getWaiter(SysCodeHome.class);

						String template = cth
								.getCodeDescription("CUST_SMS_TEMPLET", action);

						SymbolParser parser = new SymbolParser(template, '{', '}');
						
						String sms = "";
						
						int lastEndIndex = 0;
						
						Object para;
						
						// replace each {name} placeholder in the template with its value from args
						while (parser.find()) {
							sms += template.substring(lastEndIndex, parser
									.getBeginIndex());
							
							// A placeholder with no value in args is dropped. For example, "No
							// {CUST_NUM}{X}." with CUST_NUM "C01" gives "No C01.".
							if ((para = args.get(parser.getNet())) != null)
								sms += para;
							
							lastEndIndex = parser.getEndIndex();
						}
						
						sms += template.substring(lastEndIndex);
						
						info.put("UNIT_ID", sndId);
						
						info.put("SNDR_ID", null);
						
						info.put("TO_NUM", toNum.toString());
						
						info.put("CONTENT", sms);
						
						// The result of post is not checked, so a message that fails to queue does
						// not undo the execution.
						sqih.post(info, mh, errorHolder);
					}
				}
					
			}

			// Offline, each executed document gets the next "PEB_SYN_SN" value for its shop in
			// SYN_SN.
			if (offline) {
				SysRefNumberHome sysRefNumberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);

				ns.prepare("UPDATE PEB SET SYN_SN = :SYN_SN WHERE "
						+ "SHOP_ID = :SHOP_ID AND PEB_NUM = :PEB_NUM");

				BigDecimal synSn = (BigDecimal) sysRefNumberHome.fetch("PEB_SYN_SN", shopId, 1);

				ns.setBigDecimal("SYN_SN", synSn);

				ns.setBigDecimal("SHOP_ID", shopId);

				ns.setString("PEB_NUM", code);

				ns.executeUpdate();
			}
			
			// Online, an APPROVE audit is written before the EXECUTE audit when approval was
			// required.
			if (!offline) {
				Object[] tags = new Object[] { shopCode, code };

				SysAuditHome auditHome = WaiterFactory
						.getWaiter(SysAuditHome.class);

				if (aprlRequired)
					auditHome.audit(null, "POINT_ENCASH_BILL_APPROVE", tags);

				auditHome.audit(null, "POINT_ENCASH_BILL_EXECUTE", tags);
			}		

			// Runs whatever WedgeManager has registered under this class name plus ".execute",
			// with the key, inside the same transaction.
			WedgeManager.run(
					PointEncashBillWaiter.class.getName() + ".execute", key);

			return data == null
					|| WaiterFactory
							.getWaiter(PointEncashBillHome.class).get(key,
							data, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Marks an effective document as reversed and adds a copy with negated quantities and points,
	 * requesting "EX" so that add confirms and executes it at once. Executing the copy books the
	 * negative points. The copy gets a fresh number, IS_REV "T" and the original number in
	 * ORG_PEB_NUM.
	 */
	public boolean reverse(Object key, VariantHolder<Object> newKey,
			VariantHolder<Object> results, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String code = (String) ((Object[]) key)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userHome.validate(null, "POINT_ENCASH_BILL_REVERSE", shopId,
					errorHolder))
				throw new Exception(
						errorHolder.value);
			// The guard matches only an effective document not yet reversed, so each document can
			// be reversed once; otherwise MSG_DOC_CAN_NOT_BE_REVERSED is raised.
			ns
					.prepare("UPDATE PEB SET REVERSED = :NEW_REVERSED WHERE SHOP_ID = :SHOP_ID AND "
							+ "PEB_NUM = :PEB_NUM AND REVERSED = :REVERSED AND EFFECTIVE = :EFFECTIVE");

			ns.setBigDecimal("SHOP_ID", shopId);

			ns.setString("PEB_NUM", code);

			ns.setString("NEW_" + "REVERSED", "T");

			ns.setString("REVERSED", "F");

			ns.setString("EFFECTIVE", "T");

			if (ns.executeUpdate() == 0)
				throw new Exception(
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_REVERSED"),
								DataModel.getDefault().getCaption("PEB"), code));

			PointEncashBillHome homeIntf = WaiterFactory
					.getWaiter(PointEncashBillHome.class);

			VariantHolder<Object> dataHolder = new VariantHolder<Object>();

			dataHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet() };

			// All three sets are reloaded. When get returns false, no copy is added and the method
			// goes on to the audit.
			if (homeIntf.get(key, dataHolder, errorHolder)) {
				RecordSet header = ((RecordSet[]) dataHolder.value)[0];
		        RecordSet detail = ((RecordSet[]) dataHolder.value)[1];
		        RecordSet uid = ((RecordSet[]) dataHolder.value)[2];

				// Totals are negated; for example, TTL_QTY 3 and TTL_PNT 150 become -3 and -150.
				header.getRecord(0).getField("TTL_QTY")
						.setNumber(
								header.getRecord(0).getField("TTL_QTY")
										.getNumber().negate());

				header.getRecord(0).getField("TTL_PNT")
						.setNumber(
								header.getRecord(0).getField("TTL_PNT")
										.getNumber().negate());

		        header.getRecord(0).getField("REVERSED").setString("F");

		        header.getRecord(0).getField("IS_REV").setString("T");

				header.getRecord(0).getField("ORG_PEB_NUM").setString(code);

		        // PROGRESS "EX" makes add confirm and then execute the copy; the cleared approval
		        // fields and SYN_SN keep the copy from needing an approver and give it a fresh
		        // sync number when offline.
		        header.getRecord(0).getField("PROGRESS").setString("EX");

				header.getRecord(0).getField("SYN_SN").setNumber(null);

				header.getRecord(0).getField("APV_REQD").setString("F");

				header.getRecord(0).getField("APVR_ID").clear();
				
				header.getRecord(0).getField("OTA_ID").clear();
				
				Record record;

				// Each line's QTY and PNT are negated, so a line with 2 and 100 becomes -2 and
				// -100; unit rows negate QTY only.
				for (int i = 0; i < detail.recordCount(); i++) {
					record = detail.getRecord(i);

					record.getField("QTY").setNumber(
							record.getField("QTY").getNumber().negate());

					record.getField("PNT").setNumber(
							record.getField("PNT").getNumber().negate());
				}

				for (int i = 0; i < uid.recordCount(); i++) {
					record = uid.getRecord(i);

					record.getField("QTY").setNumber(
							record.getField("QTY").getNumber().negate());
				}

		        com.jalratro.econnect.dataformat.DeltaRecordSet[] deltas 
		        	= new com.jalratro.econnect.dataformat.DeltaRecordSet[]{
			            new com.jalratro.econnect.dataformat.DeltaRecordSet(),
			            new com.jalratro.econnect.dataformat.DeltaRecordSet(),
			            new com.jalratro.econnect.dataformat.DeltaRecordSet()};
		        
		        RecordSetHelper.saveToDeltaRecordSet(header, deltas[0]);
		        // add accepts only a header in state 1, so the reloaded header's state is set to
		        // 1; the lines are marked the same way.
		        deltas[0].setState(0, 1);
		        RecordSetHelper.saveToDeltaRecordSet(detail, deltas[1]);
		        for (int i = 0; i < deltas[1].recordCount(); i++)
		        	deltas[1].setState(i, 1);
		        
		        // The unit delta takes the unit set's format, then receives clones in state 1 so
		        // the original records are not shared.
		        deltas[2].clear(uid.getFormat());
		        for (int i = 0; i < uid.recordCount(); i++)
		        	deltas[2].append(i, 1, (Record)uid.getRecord(i).clone(), null);

				// results sits in add's key position and so receives the copy's {shopId, number};
				// the delta snapshot goes to a throwaway holder. predefines is null, so a new
				// number is always fetched.
				if (!homeIntf.add(null, deltas, results,
						new VariantHolder<Object>(), errorHolder))
					throw new Exception(
							errorHolder.value);

			}

			// The shop number for the audit tags comes from SysUnitOwnerHome for the session
			// owner.
			String shopCode = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] tags = new Object[] { shopCode, code };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "POINT_ENCASH_BILL_REVERSE", tags);

			WedgeManager.run(
					PointEncashBillWaiter.class.getName() + ".reverse", key);

			// newKey serves as the data holder for get on the original key, so it receives the
			// original document reloaded with REVERSED "T".
			return newKey == null
					|| WaiterFactory
							.getWaiter(PointEncashBillHome.class).get(key,
							newKey, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Lists document headers into data.value, which must be a single RecordSet, unlike get's
	 * array. With no unitHierId the rows are limited to the session owner's UNIT_ID; with one,
	 * they are limited to shops under the owner in that hierarchy. Further limits come from the
	 * view right, the user's starting date and the caller's filter, translated through the
	 * field-to-column map.
	 */
	public boolean listLower(String unitHierId, Object filterGiver,
			VariantHolder<Object> data, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			VariantHolder<Boolean> holder = new VariantHolder<Boolean>();

			VariantHolder<BigDecimal[]> cargo = new VariantHolder<BigDecimal[]>();

			SysUserPaHome userHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// examine fills holder and cargo for POINT_ENCASH_BILL_VIEW; when holder comes back
			// false, the list is narrowed to the shop ids in cargo below.
			if (!userHome.examine(
							null, "POINT_ENCASH_BILL_VIEW", holder, cargo, errorHolder))
				throw new Exception(
						errorHolder.value);
			RecordSet record = (RecordSet) data.value;

			// The map translates result field names to qualified columns so the caller's filter
			// can refer to header fields by name.
			HashMap<String, String> maps = new HashMap<String, String>();

			maps.put("SHOP_ID", "A.SHOP_ID");

			maps.put("SHOP_" + "CODE", "B.UNIT_CODE");

			maps.put("SHOP_" + "NUM", "C.UNIT_NUM");

			maps.put("SHOP_" + "NAME", "B.UNIT_NAME");

			maps.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");

			maps.put("FSCL_UNIT_CODE", "R.UNIT_CODE");

			maps.put("FSCL_UNIT_NAME", "R.UNIT_NAME");

			maps.put("COUNTER_ID", "A.COUNTER_ID");

			maps.put("COUNTER_NUM", "P.UNIT_NUM");

			maps.put("COUNTER_NAME", "O.UNIT_NAME");

			maps.put("PEB_NUM", "A.PEB_NUM");

			maps.put("DOC_DATE", "A.DOC_DATE");

			maps.put("FSCL_DATE", "A.FSCL_DATE");

			maps.put("UNIT_ID", "A.UNIT_ID");

			maps.put("CUST_ID", "A.CUST_ID");

			maps.put("CUST_" + "NUM", "D.PRSNL_NUM");

			maps.put("CUST_" + "NAME", "E.FULL_NAME");

			maps.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");

			maps.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");

			maps.put("BRAND_ID", "A.BRAND_ID");

			maps.put("CARD_NUM", "A.CARD_NUM");

			maps.put("CARD_PSWD", "M.CARD_PSWD");

			maps.put("CUST_" + "VALD", "A.CUST_VALD");

			maps.put("TTL_QTY", "A.TTL_QTY");

			maps.put("TTL_PNT", "A.TTL_PNT");

			maps.put("OPR_ID", "A.OPR_ID");

			maps.put("OPR_" + "NUM", "G.PRSNL_NUM");

			maps.put("OPR_" + "NAME", "H.FULL_NAME");

			maps.put("OP_TIME", "A.OP_TIME");

			maps.put("APV_REQD", "A.APV_REQD");

			maps.put("APVR_ID", "A.APVR_ID");

			maps.put("APVR_" + "NUM", "I.PRSNL_NUM");

			maps.put("APVR_" + "NAME", "J.FULL_NAME");

			maps.put("APVR_PSWD", "M.CARD_PSWD");

			maps.put("EXTR_ID", "A.EXTR_ID");

			maps.put("EXTR_" + "NUM", "K.PRSNL_NUM");

			maps.put("EXTR_NAME", "L.FULL_NAME");

			maps.put("EXEC_TIME", "A.EXEC_TIME");

			maps.put("EFFECTIVE", "A.EFFECTIVE");

			maps.put("PROG" + "RESS", "A.PROGRESS");

			maps.put("CANCELLED", "A.CANCELLED");

			maps.put("REMARKS", "A.REMARKS");

			maps.put("REF_NUM", "A.REF_NUM");

			maps.put("SYN_SN", "A.SYN_SN");

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			String filterString = null;
			StringBuffer clause = new StringBuffer();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// With a hierarchy id, the hierarchy detail table is joined as Z on the shop.
			String statement = headerQuery + (unitHierId == null ? ""
					: " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)");

			if (unitHierId == null) {
				clause.append("A.UNIT_ID = :UNIT_ID");
			} else {
				// The owner's own HIERARCHY path is read first; shops below the owner have paths
				// starting with that path, then the owner id, then "|". For example, a path "1|5|"
				// with owner 8 gives the pattern "1|5|8|%".
				ns.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE "
						+ "UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");

				ns.setString("UNIT_HIER_ID", unitHierId);

				ns.setBigDecimal("UNIT_ID", ownerId);

				java.sql.ResultSet rs = ns.executeQuery();

				if (rs.next())
					filterString = rs.getString("HIERARCHY");

				rs.close();

				clause.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND "
						+ "Z.HIERARCHY LIKE :HIERARCHY");
			}

			// The permitted shop ids are written into the SQL text as numbers. With a hierarchy,
			// shops lying under any permitted unit that owns others are OR-ed in with their own
			// path patterns, and the whole group is parenthesised.
			if (!holder.value) {
				BigDecimal[] bigDecimals = cargo.value;
				if (clause.length() > 0)
					clause.append(" AND ");
				clause.append("(");
				clause.append("A.SHOP_ID IN (");
				for (int i = 0; i < bigDecimals.length; i++) {
					if (i > 0)
						clause.append(",");
					clause.append(bigDecimals[i]);

				}
				clause.append(")");

				if (unitHierId != null) {
					StringBuffer attenuation = new StringBuffer();
					attenuation.append("SELECT A.UNIT_ID, A.HIERARCHY ");
					attenuation.append("FROM SYS_UNIT_HIER_DTL A ");
					attenuation
							.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
					for (int i = 0; i < bigDecimals.length; i++) {
						if (i > 0)
							attenuation.append(",");
						attenuation.append(bigDecimals[i]);
					}
					attenuation.append(")");
					attenuation.append(" AND EXISTS (");
					attenuation.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
					attenuation
							.append("WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");

					ns.prepare(attenuation.toString());

					ns.setString("UNIT_HIER_ID", unitHierId);

					RecordSet hierSet = new RecordSet();

					RecordSetHelper
							.loadFromResultSet(ns.executeQuery(), hierSet);

					for (int i = 0; i < hierSet.recordCount(); i++)
						clause.append(" OR Z.HIERARCHY LIKE '"
										+ hierSet.getRecord(i).getField("HIERARCHY")
												.getString()
										+ hierSet.getRecord(i).getField("UNIT_ID")
										.getNumber() + '|' + "%'");
				}

				clause.append(")");
			}
		
			VariantHolder<java.util.Date> startDate = new VariantHolder<java.util.Date>();

			// A starting date from the user's profile hides documents dated earlier, written as
			// yyyyMMdd inside the $STRTODATE$ expression.
			if (!userHome.getStartingDate(null, startDate, errorHolder))
				throw new Exception(
						errorHolder.value);
			if (startDate.value != null) {
				if (clause.length() > 0)
					clause.append(" AND ");
				clause.append("(A.DOC_DATE >= $STRTODATE$('" + new java.text.SimpleDateFormat("yyyyMMdd").format(startDate.value)
							+ "'))");
			}

			// composeSql prepares ns afresh from the statement, the clause built here and
			// filterGiver, replacing the hierarchy query prepared earlier; this is why UNIT_ID,
			// UNIT_HIER_ID and HIERARCHY are bound only afterwards.
			ProvideHelper.composeSql(ns, statement, clause.toString(), "", "",
					"PEB_NUM", filterGiver, maps);

			if (unitHierId == null) {
				ns.setBigDecimal("UNIT_ID", ownerId);
			} else {
				ns.setString("UNIT_HIER_ID", unitHierId);

				ns.setString("HIERARCHY", filterString
								+ ownerId + '|' + "%");
			}

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), record);

			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

}
