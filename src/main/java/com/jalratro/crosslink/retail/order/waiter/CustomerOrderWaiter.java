/*
 * Serves the customer order document to clients, and to the delivery, return and payment documents
 * that report back to it. Reads join each order's master to its units, people, card and shops,
 * then load lines, fees and payment lines into the caller's record sets. Writes go through
 * ResolveHelper or through direct UPDATEs on CUO and CUO_DTL. Each state change is one UPDATE
 * whose WHERE clause holds the allowed source states, so its row count decides whether the move
 * was allowed, and any failure marks the transaction for rollback. Line totals are summed into the
 * master after every change of lines, and measure chooses between AG and AD from the open
 * quantities.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The customer order (CUO): a customer's order taken at a shop, delivered by customer delivery
 * orders (CDO) and paid by customer payment orders (CPO). Key: CUO_NUM. Record sets: [0] CUO,
 * [1] CUO_DTL, [2] CUO_MISC_FEE, [3] the payment lines of the order's own CPO (CPO_NUM); a null or
 * missing slot is not read. Progress: PG -> CN (confirm) -> SB (submit, effective) -> AG (a delivery
 * order is being made) -> AD (checked delivery orders hold every open line) -> FN (all delivered)
 * -> SO (signed off); SUSPENDED, CANCELLED and CLOSED are flags beside it. An order with a
 * BASE_CUO_NUM adjusts its base order: its lines (quantities may be negative) are added to the
 * base's when it is submitted.
 */
public class CustomerOrderWaiter implements CustomerOrderHome {
	/**
	 * Aliases are written as " AS " in upper case because the static block splits on exactly that
	 * text to build FIELDS. A column added here without an alias is named in FIELDS by what
	 * follows its two-character table prefix.
	 */
	private static final String MASTER_SQL = "SELECT A.CUO_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, "
		+ "B.UNIT_NAME, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.RCC_ID, E.RCC_NAME, "
		+ "A.FSCL_UNIT_ID, F.UNIT_CODE AS FSCL_UNIT_CODE, F.UNIT_NAME AS FSCL_UNIT_NAME, A.EX_SYS_ID, A.EX_CUO_NUM, "
		+ "A.EX_CUST_CODE, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, G.UNIT_CODE AS SRC_DOC_UNIT_CODE, "
		+ "G.UNIT_NAME AS SRC_DOC_UNIT_NAME, A.SRC_DOC_NUM, A.CUST_ID, H.PRSNL_CODE AS CUST_CODE, "
		+ "I.PRSNL_NUM AS CUST_NUM, A.CUST_OWNER_ID, A.CARD_NUM, Z.CARD_PSWD, A.CUST_VALD, A.REQD_DATE, A.EXPD_DATE, "
		+ "A.ALLOC_INVD, A.DELIV_WAY, A.RTN_WAY, A.FCH_UNIT_ID, A.FCH_SHOP_ID, J.UNIT_NUM AS FCH_SHOP_NUM, "
		+ "K.UNIT_NAME AS FCH_SHOP_NAME, A.FWDR_ID, L.UNIT_NUM AS FWDR_NUM, M.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD, "
		+ "A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, "
		+ "A.STL_WAY, A.CIV_REQD, A.CIV_TITLE, A.CIV_CNT, A.TTL_INIT_QTY, A.TTL_INIT_VAL, A.TTL_QTY, A.TTL_VAL, "
		+ "A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.TTL_RPL_QTY, A.TTL_RPL_VAL, "
		+ "A.TTL_MISC_FEE, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.FREE_PSTG, A.FREIGHT, A.OPR_ID, N.PRSNL_NUM AS OPR_NUM, "
		+ "O.FULL_NAME AS OPR_NAME, A.OP_TIME, A.SMTR_ID, P.PRSNL_NUM AS SMTR_NUM, Q.FULL_NAME AS SMTR_NAME, "
		+ "A.SMT_TIME, A.CLSR_ID, R.PRSNL_NUM AS CLSR_NUM, S.FULL_NAME AS CLSR_NAME, A.CLS_TIME, A.EFFECTIVE, "
		+ "A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.CLOSED, A.AUTO_ADM, A.ADM_TIMES, A.LAST_ADM_TIME, A.AP_BAL, "
		+ "A.AP_TH_RATE, A.AP_TH_BAL, A.CPO_NUM, A.REMARKS, A.SLR_MSG, A.BYR_MSG, A.BASE_CUO_NUM, A.CUO_ATTR_1, "
		+ "A.CUO_ATTR_2 FROM CUO A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID) LEFT OUTER JOIN RCC E ON (A.RCC_ID = E.RCC_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT F ON (A.FSCL_UNIT_ID = F.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT G ON (A.SRC_DOC_UNIT_ID = G.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CUST_ID = I.PRSNL_ID AND A.CUST_OWNER_ID = I.OWNER_ID) "
		+ "LEFT OUTER JOIN CARD Z ON (A.CARD_NUM = Z.CARD_NUM AND Z.CARD_NUM IS NULL) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.FCH_SHOP_ID = J.UNIT_ID AND A.FCH_UNIT_ID = J.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FCH_SHOP_ID = K.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.FWDR_ID = L.UNIT_ID AND A.UNIT_ID = L.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT M ON (A.FWDR_ID = M.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.OPR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.OPR_ID = O.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.SMTR_ID = P.PRSNL_ID AND A.UNIT_ID = P.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL Q ON (A.SMTR_ID = Q.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.CLSR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL S ON (A.CLSR_ID = S.PRSNL_ID)";

	/**
	 * Has no WHERE clause of its own: load appends the CUO_NUM condition on alias A and orders by
	 * LINE_NUM. X is joined only to find the order's unit, which the seller's number is looked up
	 * under.
	 */
	private static final String DETAIL_SQL = "SELECT A.PROD_ID, A.EX_PROD_CODE, B.PROD_CODE, C.PROD_CLS_ID, "
		+ "C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, C.UID_ADOPTED, B.COLOR_ID, D.COLOR_CODE, "
		+ "D.COLOR_NAME, B.SPEC_ID, E.SPEC_CODE, E.SPEC_NUM, E.SPEC_NAME, B.EDITION, A.LINE_NUM, A.ROW_NUM, "
		+ "A.INIT_UNIT_PRICE, A.INIT_DISC_RATE, A.INIT_FNL_PRICE, A.INIT_QTY, A.INIT_VAL, A.UNIT_PRICE, A.DISC_RATE, "
		+ "A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.RPL_QTY, A.RPL_VAL, "
		+ "A.SELLER_ID, F.PRSNL_NUM AS SELLER_NUM, G.FULL_NAME AS SELLER_NAME, A.REMARKS, A.CUO_DTL_ATTR_1, "
		+ "A.CUO_DTL_ATTR_2 FROM CUO_DTL A INNER JOIN CUO X ON (A.CUO_NUM = X.CUO_NUM) "
		+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
		+ "LEFT OUTER JOIN COLOR D ON (B.COLOR_ID = D.COLOR_ID) "
		+ "LEFT OUTER JOIN SPEC E ON (C.SPEC_GRP_ID = E.SPEC_GRP_ID AND B.SPEC_ID = E.SPEC_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.SELLER_ID = F.PRSNL_ID AND X.UNIT_ID = F.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL G ON (A.SELLER_ID = G.PRSNL_ID) ";

	/**
	 * Carries its own WHERE on :CUO_NUM, so load uses it unchanged. A null number matches no row,
	 * because an SQL comparison with NULL is never true.
	 */
	private static final String MISC_FEE_SQL = "SELECT A.LINE_NUM, A.FEE_ITEM, A.MISC_FEE, A.OPR_ID, "
		+ "B.PRSNL_NUM AS OPR_NUM, C.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM CUO_MISC_FEE A "
		+ "INNER JOIN CUO X ON (A.CUO_NUM = X.CUO_NUM) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.OPR_ID = B.PRSNL_ID AND X.UNIT_ID = B.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID) WHERE A.CUO_NUM = :CUO_NUM ORDER BY A.LINE_NUM";

	/**
	 * Reaches CPO_PAY through the order's CPO_NUM, so an order with no payment order (CPO_NUM
	 * null) yields no payment lines.
	 */
	private static final String PAYMENT_SQL = "SELECT A.LINE_NUM, A.PAY_MODE_ID, B.PAY_MODE_CODE, B.PAY_MODE_NAME, "
		+ "A.CURR_ID, A.CARD_NUM, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, A.CARD_VALD "
		+ "FROM CUO X INNER JOIN CPO_PAY A ON (X.CPO_NUM = A.CPO_NUM) "
		+ "LEFT OUTER JOIN PAY_MODE B ON (A.PAY_MODE_ID = B.PAY_MODE_ID) WHERE X.CUO_NUM = :CUO_NUM ORDER BY A.LINE_NUM";

	/** Lines whose ordered quantity is neither delivered nor held by a checked, undertaken or delivering CDO. */
	private static final String OPEN_LINES_SQL = "SELECT COUNT(*) FROM CUO_DTL B LEFT OUTER JOIN (SELECT D.PROD_ID, "
		+ "SUM(D.QTY) AS QTY FROM CDO C INNER JOIN CDO_DTL D ON (C.CDO_NUM = D.CDO_NUM) WHERE C.CUO_NUM = :CUO_NUM "
		+ "AND C.PROGRESS IN ('CK', 'DG', 'UT') AND C.CANCELLED = 'F' AND C.RFS_KIND IS NULL GROUP BY D.PROD_ID) E "
		+ "ON (B.PROD_ID = E.PROD_ID) WHERE B.CUO_NUM = :CUO_NUM AND B.QTY + COALESCE(B.RPL_QTY, 0) "
		+ "- COALESCE(B.DELIV_QTY, 0) - COALESCE(E.QTY, 0) > 0";

	/**
	 * Counts the lines that still owe goods: QTY plus the replaced quantity minus the delivered
	 * quantity. Example: QTY 5, RPL_QTY 1 and DELIV_QTY 6 give 0, so that line is done. Callers
	 * turn this into an EXISTS test by swapping its SELECT COUNT(*) prefix for SELECT 1.
	 */
	private static final String UNDELIVERED_LINES_SQL = "SELECT COUNT(*) FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM "
		+ "AND QTY + COALESCE(RPL_QTY, 0) - COALESCE(DELIV_QTY, 0) > 0";

	/** The master's fields as list conditions name them, mapped to their SQL expressions. */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		// Index 7 skips "SELECT " and the end index stops before the FROM, which leaves the
		// comma-separated column list. Items run across the concatenated lines, hence the trim.
		for (String item : MASTER_SQL.substring(7, MASTER_SQL.indexOf(" FROM CUO A")).split(", ")) {
			String[] parts = item.trim().split(" AS ");
			// Example: "C.UNIT_NUM AS SHOP_NUM" maps SHOP_NUM to C.UNIT_NUM, and "A.CUO_NUM" maps
			// CUO_NUM to itself once "A." is dropped. A name that appeared twice would keep the
			// last expression, since HashMap.put replaces the earlier one.
			FIELDS.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
		}
	}

	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			// A null number makes load run each query with WHERE 1 = 2 or with an unmatched key,
			// so the four sets receive their columns but no rows.
			load(null, OrderSupport.sets(data, 4));
			return true;
		} catch (Exception e) {
			// Errors are reported through message and a false result rather than thrown, unlike
			// get below.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			// load returns false only when no CUO row has this number; the master set then holds
			// no row.
			if (load((String) key, OrderSupport.sets(data, 4))) {
				return true;
			}
			message.value = OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CUO", key, null);
			return false;
		} catch (Exception e) {
			// Unlike an unknown number, any exception leaves as a RemoteException. step calls get
			// after a change, so it catches this and rolls that change back.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * The orders of the shops the user may view (CUSTOMER_ORDER_VIEW, as the taking or the
	 * fetching shop) in the retail circles joined by the session owner, from the user's starting
	 * date on.
	 */
	public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> shopIds = new VariantHolder<BigDecimal[]>();
			// examine fills unlimited and shopIds for the CUSTOMER_ORDER_VIEW privilege; a false
			// result ends the call with its message.
			if (!userPa.examine(null, "CUSTOMER_ORDER_VIEW", unlimited, shopIds, message)) {
				throw new IllogicException(message.value);
			}
			// Starting from 1 = 1 lets every later filter begin with AND, whichever of them apply.
			StringBuilder where = new StringBuilder("1 = 1");
			if (!Boolean.TRUE.equals(unlimited.value)) {
				// The permitted shops are ids of the privilege table, written into the SQL.
				StringBuilder ids = new StringBuilder("NULL");
				for (BigDecimal id : shopIds.value) {
					ids.append(", ").append(id.toPlainString());
				}
				where.append(" AND (A.SHOP_ID IN (").append(ids).append(") OR A.FCH_SHOP_ID IN (").append(ids)
					.append("))");
			}
			VariantHolder<Object> circles = new VariantHolder<Object>(new TransientRecordSet());
			// The circles are those the session owner joined. Their ids are bound as :RCC_0,
			// :RCC_1 and so on after the statement is composed.
			if (!WaiterFactory.getWaiter(RetailCircleHome.class).listJoined(Sql.ownerId(), circles,
					message)) {
				throw new IllogicException(message.value);
			}
			RecordSet joined = (RecordSet) circles.value;
			// When no circle is joined, neither the IN list nor its closing bracket is written, so
			// circles then do not limit the result.
			for (int i = 0; i < joined.recordCount(); i++) {
				where.append(i == 0 ? " AND A.RCC_ID IN (" : ", ").append(":RCC_").append(i);
			}
			where.append(joined.recordCount() > 0 ? ")" : "");
			VariantHolder<Date> startingDate = new VariantHolder<Date>();
			if (!userPa.getStartingDate(null, startingDate, message)) {
				throw new IllogicException(message.value);
			}
			// A null starting date sets no lower bound. Otherwise the date is written as eight
			// digits (year, month, day) into the $STRTODATE$ call.
			if (startingDate.value != null) {
				where.append(" AND A.DOC_DATE >= $STRTODATE$('")
					.append(new SimpleDateFormat("yyyyMMdd").format(startingDate.value)).append("')");
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// FIELDS lets the names used in condition resolve to MASTER_SQL expressions, such as
			// SHOP_NUM to C.UNIT_NUM.
			ProvideHelper.composeSql(statement, MASTER_SQL, where.toString(), "", "", "A.CUO_NUM", condition, FIELDS);
			// Binding happens after composeSql because the statement only holds the :RCC_ names
			// once the SQL is composed.
			for (int i = 0; i < joined.recordCount(); i++) {
				statement.setString("RCC_" + i, joined.getRecord(i).getField("RCC_ID").getString());
			}
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), Sql.target(data));
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Adds an order from its deltas: [0] the new master, [1] its lines, [2] (optional) payment
	 * lines in CPO_PAY form, paid at once by an executed customer payment order. The number is key
	 * or the next CUO_NUM. A master sent with PROGRESS CN or SB is confirmed or also submitted.
	 * newKey gets the number, newData the deltas with the values the server set.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			// Exactly one master row, in state 1, is accepted. A batch, or a row in any other
			// state, throws IllegalArgumentException with no message.
			if (deltas[0].recordCount() != 1 || deltas[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record master = deltas[0].getNewRecord(0);
			BigDecimal shopId = master.getField("SHOP_ID").getNumber();
			// A BASE_CUO_NUM field that is present and not null makes this an adjusting order. It
			// then needs CUSTOMER_ORDER_ADJUST on the shop instead of CUSTOMER_ORDER_ADD.
			boolean adjusting = master.getField("BASE_CUO_NUM") != null && !master.getField("BASE_CUO_NUM").isNull();
			OrderSupport.validate(adjusting ? "CUSTOMER_ORDER_ADJUST" : "CUSTOMER_ORDER_ADD", shopId, message);
			// A key given by the caller is used as is; otherwise one number is drawn from the
			// global CUO_NUM sequence of SysRefNumberHome.
			String num = key != null ? (String) key
				: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("CUO_NUM",
					Global.GLOBAL_ID, 1);
			// The requested progress is read before PROGRESS is set to PG below, so the confirm
			// and submit steps further down know where to take the new order.
			String target = master.getField("PROGRESS") == null ? "" : master.getField("PROGRESS").getString();

			// init gathers the values set by the server for the resolver's initValues, so they
			// reach the saved row together with the master delta.
			Map<String, Object> init = new HashMap<String, Object>();
			OrderSupport.set(master, init, "UNIT_ID", Sql.ownerId(), false);
			OrderSupport.set(master, init, "DOC_DATE", OrderSupport.today(), false);
			// The shop's fiscal date and its warehouse's fiscal unit are looked up first. The two
			// calls after this block supply today and the owner unit for the same fields.
			RecordSet shop = Sql.load(null, "SELECT A.FSCL_DATE, B.FSCL_UNIT_ID FROM SHOP A LEFT OUTER JOIN WAREH B "
				+ "ON (A.SHOP_ID = B.WAREH_ID) WHERE A.SHOP_ID = :SHOP_ID", "SHOP_ID", shopId);
			if (shop.recordCount() > 0) {
				OrderSupport.set(master, init, "FSCL_DATE", shop.getRecord(0).getField("FSCL_DATE").getDate(), false);
				OrderSupport.set(master, init, "FSCL_UNIT_ID", shop.getRecord(0).getField("FSCL_UNIT_ID").getNumber(), false);
			}
			OrderSupport.set(master, init, "FSCL_DATE", OrderSupport.today(), false);
			OrderSupport.set(master, init, "FSCL_UNIT_ID", master.getField("UNIT_ID").getNumber(), false);
			OrderSupport.set(master, init, "AUTO_ADM", "F", false);
			for (String flag : new String[] {"EFFECTIVE", "SUSPENDED", "CANCELLED", "CLOSED"}) {
				OrderSupport.set(master, init, flag, "F", true);
			}
			OrderSupport.set(master, init, "PROGRESS", "PG", true);
			OrderSupport.set(master, init, "ADM_TIMES", BigDecimal.ZERO, true);
			// CUST_VALD records, in BoolStr form, whether the card password sent with the master
			// passed validateCard.
			OrderSupport.set(master, init, "CUST_VALD", BoolStr.getString(validateCard(master)), true);
			OrderSupport.set(master, init, "OPR_ID", OrderSupport.userId(), true);
			OrderSupport.set(master, init, "OP_TIME", OrderSupport.now(), true);
			for (String total : new String[] {"TTL_MISC_FEE", "TTL_PAY_VAL", "PAY_TH_VAL", "AP_BAL", "AP_TH_BAL"}) {
				OrderSupport.set(master, init, total, BigDecimal.ZERO, true);
			}
			// The payment, submit, close and admeasure fields start empty; pay, submit and close
			// fill them later.
			for (String cleared : new String[] {"CPO_NUM", "SMTR_ID", "SMT_TIME", "CLSR_ID", "CLS_TIME", "AP_TH_RATE",
				"LAST_ADM_TIME"}) {
				OrderSupport.set(master, init, cleared, null, true);
			}
			// The initial figures of a line are the ordered ones; an adjusting order's lines are changes.
			for (int i = 0; !adjusting && deltas.length > 1 && deltas[1] != null && i < deltas[1].recordCount(); i++) {
				Record line = deltas[1].getNewRecord(i);
				for (String field : new String[] {"UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "QTY", "VAL"}) {
					OrderSupport.set(line, new HashMap<String, Object>(), "INIT_" + field, line.getField(field).getAsObject(), false);
				}
			}
			ResolveHelper helper = OrderSupport.resolver("CUO", "CUO_NUM", num);
			helper.initValues = init;
			// The master row is saved before the lines, so that saveLines has a master row to
			// total into.
			helper.save(deltas[0]);
			saveLines(num, deltas);
			// Confirmation runs for both CN and SB because submit only moves an order out of CN.
			// The six-argument step with the plain PG condition skips the source-document test
			// that the public confirm makes.
			if (target.equals("CN") || target.equals("SB")) {
				OrderSupport.validate("CUSTOMER_ORDER_CONFIRM", shopId, message);
				step(num, "PROGRESS = 'CN'", "PROGRESS = 'PG'", "MSG_DOC_CAN_NOT_BE_CONFIRMED", null, "confirm");
			}
			if (target.equals("SB")) {
				OrderSupport.validate("CUSTOMER_ORDER_SUBMIT", shopId, message);
				// Submitting here also applies an adjusting order to its base order; see the
				// private submit.
				submit(num);
			}
			// Payment comes after submission, so the payment order's due value uses the totals
			// that saveLines wrote.
			if (deltas.length > 2 && deltas[2] != null && deltas[2].recordCount() > 0) {
				pay(num, master, deltas[2], message);
			}
			// The master delta takes the stored values (totals, state, operator) back to the caller.
			RecordSet stored = Sql.load(null, MASTER_SQL + " WHERE A.CUO_NUM = :CUO_NUM", "CUO_NUM", num);
			master.copyFrom(stored.getRecord(0), null);
			// WedgeManager is given the method's qualified name and the new number; step and
			// submit run it the same way for their own actions.
			WedgeManager.run(CustomerOrderWaiter.class.getName() + ".add", num);
			if (newKey != null) {
				newKey.value = num;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Any failure marks the whole transaction for rollback. That covers the master, the
			// lines and any payment order already added.
			TxUnit.setRollback();
			return false;
		}
	}

	/** Saves the changes of a pending order (PG, not suspended or cancelled); newKey may hold a new number. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			String num = (String) key;
			OrderSupport.validate("CUSTOMER_ORDER_MODIFY", shopId(num), message);
			// The UPDATE stamps the operator and, in the same statement, proves the order is
			// pending, not suspended and not cancelled. Its row count goes to expect along with
			// the sentence for the case where no row matched.
			OrderSupport.expect(Sql.update("UPDATE CUO SET OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE CUO_NUM = :CUO_NUM "
				+ "AND PROGRESS = 'PG' AND SUSPENDED = 'F' AND CANCELLED = 'F'", "OPR_ID", OrderSupport.userId(),
				"OP_TIME", OrderSupport.now(), "CUO_NUM", num), "MSG_DOC_CAN_NOT_BE_MODIFIED", "CUO", num, null);
			// A different number in newKey renumbers the order, together with its CUO_DTL and
			// CUO_MISC_FEE rows, before the deltas are saved under the new number.
			if (newKey != null && newKey.value != null && !num.equals(newKey.value)) {
				ResolveHelper helper = OrderSupport.resolver("CUO", "CUO_NUM", null);
				helper.foreignKeyValues = null;
				helper.childTables = new String[] {"CUO_DTL", "CUO_MISC_FEE"};
				helper.changeKey(num, newKey.value);
				num = (String) newKey.value;
			}
			// This is read after the renumbering, so the new number is queried. An adjusting order
			// keeps its INIT_ fields as they are.
			boolean adjusting = Sql.string("SELECT BASE_CUO_NUM FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num) != null;
			for (int i = 0; !adjusting && deltas.length > 1 && deltas[1] != null && i < deltas[1].recordCount(); i++) {
				Record line = deltas[1].getNewRecord(i);
				for (String field : new String[] {"UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "QTY", "VAL"}) {
					// Only fields present in the delta record are copied, so a delta that sends
					// only some of a line's columns leaves the others alone.
					if (line.getField("INIT_" + field) != null && line.getField(field) != null) {
						line.getField("INIT_" + field).setAsObject(line.getField(field).getAsObject());
					}
				}
			}
			if (deltas[0] != null && deltas[0].recordCount() > 0) {
				// BASE_CUO_NUM and CUST_VALD are omitted too, so a modification can neither turn
				// an order into an adjustment nor set the card check.
				ResolveHelper helper = OrderSupport.resolver("CUO", "CUO_NUM", num);
				// State, totals and stamps change only through the order's own calls.
				helper.omitFields = new String[] {"UNIT_ID", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED",
					"CLOSED", "CPO_NUM", "TTL_MISC_FEE", "TTL_PAY_VAL", "PAY_TH_VAL", "AP_BAL", "AP_TH_BAL",
					"AP_TH_RATE", "OPR_ID", "OP_TIME", "SMTR_ID", "SMT_TIME", "CLSR_ID", "CLS_TIME", "ADM_TIMES",
					"LAST_ADM_TIME", "BASE_CUO_NUM", "CUST_VALD"};
				helper.save(deltas[0]);
			}
			// Line totals are recomputed even when only the master changed.
			saveLines(num, deltas);
			if (newKey != null) {
				newKey.value = num;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Deletes a pending or confirmed order not made from a source document, with its lines and fees. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			OrderSupport.validate("CUSTOMER_ORDER_DELETE", shopId((String) key), message);
			// SET PROGRESS = PROGRESS changes nothing. The update only counts the rows that meet
			// the delete condition: pending or confirmed, not suspended or cancelled, and with no
			// source document number.
			OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = PROGRESS WHERE CUO_NUM = :CUO_NUM AND PROGRESS IN "
				+ "('PG', 'CN') AND SUSPENDED = 'F' AND CANCELLED = 'F' AND (SRC_DOC_NUM IS NULL OR SRC_DOC_NUM = '')",
				"CUO_NUM", key), "MSG_DOC_CAN_NOT_BE_DELETED", "CUO", key, null);
			ResolveHelper helper = OrderSupport.resolver("CUO", "CUO_NUM", null);
			helper.foreignKeyValues = null;
			helper.childTables = new String[] {"CUO_DTL", "CUO_MISC_FEE"};
			// removeByKey also takes the rows of the two child tables named above.
			helper.removeByKey(key);
			// The audit entry is written only after the rows are gone, under the same name as the
			// privilege check.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CUSTOMER_ORDER_DELETE",
				new Object[] {key});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// The source-document test keeps orders made from another document from being confirmed
		// through this call.
		return step(key, "CUSTOMER_ORDER_CONFIRM", "PROGRESS = 'CN'", "PROGRESS = 'PG' AND SUSPENDED = 'F' AND "
			+ "CANCELLED = 'F' AND (SRC_DOC_NUM IS NULL OR SRC_DOC_NUM = '')", "MSG_DOC_CAN_NOT_BE_CONFIRMED", null,
			"confirm", data, message);
	}

	public boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// redo takes a confirmed order back to pending so that it can be modified again.
		return step(key, "CUSTOMER_ORDER_REDO", "PROGRESS = 'PG'", "PROGRESS = 'CN' AND SUSPENDED = 'F' AND "
			+ "CANCELLED = 'F'", "MSG_DOC_CAN_NOT_BE_REDONE", null, "redo", data, message);
	}

	/** CN -> SB: the order takes effect; an adjusting order's lines are added to its base order. */
	public boolean submit(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			OrderSupport.validate("CUSTOMER_ORDER_SUBMIT", shopId((String) key), message);
			submit((String) key);
			// When data is given, the order is read back. A failed read throws out of get, and the
			// catch then rolls back the submission.
			return data == null || get(key, data, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Closes a submitted or admeasured order: what is not delivered yet will not be. */
	public boolean close(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// No privilege is checked. The clause lets only base orders close, not adjusting ones, and
		// sets the closer and time through :USER_ID and :NOW.
		return step(key, null, "CLOSED = 'T', CLSR_ID = :USER_ID, CLS_TIME = :NOW", "PROGRESS IN ('SB', 'AD') AND "
			+ "CLOSED = 'F' AND SUSPENDED = 'F' AND CANCELLED = 'F' AND BASE_CUO_NUM IS NULL",
			"MSG_DOC_CAN_NOT_BE_CLOSED", null, "close", data, message);
	}

	public boolean reuse(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// Clears the closer and the close time along with the flag.
		return step(key, null, "CLOSED = 'F', CLSR_ID = NULL, CLS_TIME = NULL", "CLOSED = 'T' AND SUSPENDED = 'F' AND "
			+ "CANCELLED = 'F' AND BASE_CUO_NUM IS NULL", "MSG_DOC_CAN_NOT_BE_REUSED", null, "reuse", data, message);
	}

	/** Abolishes a pending, confirmed or submitted order that nothing was delivered for yet. */
	public boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// EFFECTIVE is cleared together with CANCELLED, so an abolished submitted order no longer
		// counts as effective.
		return step(key, "CUSTOMER_ORDER_ABOLISH", "CANCELLED = 'T', EFFECTIVE = 'F'", "PROGRESS IN ('PG', 'CN', 'SB') "
			+ "AND SUSPENDED = 'F' AND CANCELLED = 'F' AND BASE_CUO_NUM IS NULL", "MSG_DOC_CAN_NOT_BE_ABOLISHED", null,
			"abolish", data, message);
	}

	public boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// A closed order cannot be suspended; its progress does not matter.
		return step(key, "CUSTOMER_ORDER_SUSPEND", "SUSPENDED = 'T'", "SUSPENDED = 'F' AND CANCELLED = 'F' AND "
			+ "CLOSED = 'F' AND BASE_CUO_NUM IS NULL", "MSG_DOC_CAN_NOT_BE_SUSPENDED", null, "suspend", data, message);
	}

	public boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_ORDER_RESUME", "SUSPENDED = 'F'", "SUSPENDED = 'T' AND CANCELLED = 'F' AND "
			+ "BASE_CUO_NUM IS NULL", "MSG_DOC_CAN_NOT_BE_RESUMED", null, "resume", data, message);
	}

	public boolean enableAutoAdmeasure(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// Uses the modify privilege. The AUTO_ADM <> 'T' test makes a second enable fail, reported
		// as MSG_DOC_CAN_NOT_ACTION with the action ENABLE_AUTO_ADMEASURE.
		return step(key, "CUSTOMER_ORDER_MODIFY", "AUTO_ADM = 'T'", "AUTO_ADM <> 'T' AND PROGRESS IN ('PG', 'CN', "
			+ "'SB') AND SUSPENDED = 'F' AND CANCELLED = 'F' AND CLOSED = 'F'", "MSG_DOC_CAN_NOT_ACTION",
			"ENABLE_AUTO_ADMEASURE", "enableAutoAdmeasure", data, message);
	}

	public boolean disableAutoAdmeasure(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// Disabling requires the flag to be 'T'; the same modify privilege and the same state
		// limits apply.
		return step(key, "CUSTOMER_ORDER_MODIFY", "AUTO_ADM = 'F'", "AUTO_ADM = 'T' AND PROGRESS IN ('PG', 'CN', "
			+ "'SB') AND SUSPENDED = 'F' AND CANCELLED = 'F' AND CLOSED = 'F'", "MSG_DOC_CAN_NOT_ACTION",
			"DISABLE_AUTO_ADMEASURE", "disableAutoAdmeasure", data, message);
	}

	/** The miscellaneous fees of the order clue (its CUO_NUM). */
	public boolean listMiscFee(Object clue, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			// No privilege or existence check is made; an unknown number gives an empty set.
			Sql.load(Sql.target(data), MISC_FEE_SQL, "CUO_NUM", clue);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Saves the fee changes (action: a DeltaRecordSet of CUO_MISC_FEE rows) of the order
	 * miscFeeKey, stamped with the user and time, and keeps TTL_MISC_FEE their total. data gets
	 * the deltas with the stamps.
	 */
	public boolean flushMiscFee(Object miscFeeKey, Object action, VariantHolder<Object> data,
			VariantHolder<String> message) {
		try {
			String num = (String) miscFeeKey;
			OrderSupport.validate("CUSTOMER_ORDER_MISC_FEE_REGISTER", shopId(num), message);
			// The no-op update checks that the order exists and is not cancelled. Fees may be
			// changed at any progress.
			OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = PROGRESS WHERE CUO_NUM = :CUO_NUM AND CANCELLED = 'F'",
				"CUO_NUM", num), "MSG_DOC_CAN_NOT_ACTION", "CUO", num, "MISC_FEE");
			DeltaRecordSet fees = (DeltaRecordSet) action;
			for (int i = 0; i < fees.recordCount(); i++) {
				// Rows in states 1 and 2 get a new OPR_ID and OP_TIME; all other rows pass to
				// saveRows unstamped.
				if (fees.getState(i) == 1 || fees.getState(i) == 2) {
					Record fee = fees.getNewRecord(i);
					OrderSupport.set(fee, new HashMap<String, Object>(), "OPR_ID", OrderSupport.userId(), true);
					OrderSupport.set(fee, new HashMap<String, Object>(), "OP_TIME", OrderSupport.now(), true);
				}
			}
			// saveRows keys fee rows by LINE_NUM within the order.
			OrderSupport.saveRows("CUO_MISC_FEE", "CUO_NUM", num, "LINE_NUM", fees);
			// The total is summed from the table after saving, so removed fees drop out. Example:
			// fees of 10 and 5.5 give 15.5, and no fees give 0.
			Sql.update("UPDATE CUO SET TTL_MISC_FEE = (SELECT COALESCE(SUM(MISC_FEE), 0) FROM CUO_MISC_FEE WHERE "
				+ "CUO_NUM = :CUO_NUM) WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
			if (data != null) {
				data.value = fees;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A delivery order of the submitted order was made: SB -> AG. */
	public boolean startAdmeasure(Object coKey, VariantHolder<String> errMsg) {
		try {
			// Only a submitted order that is not suspended, cancelled or closed can move here. An
			// order already at AG matches no row, and expect reports ADMEASURE.
			OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = 'AG' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'SB' AND "
				+ "SUSPENDED = 'F' AND CANCELLED = 'F' AND CLOSED = 'F'", "CUO_NUM", coKey), "MSG_DOC_CAN_NOT_START_ACTION",
				"CUO", coKey, "ADMEASURE");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** The last live delivery order of the order went (removed, abolished, refused): AG -> SB. */
	public boolean stopAdmeasure(Object coKey, VariantHolder<String> errMsg) {
		try {
			// There is no expect call: while a live delivery order (not cancelled, not refused)
			// remains, the update changes nothing and the call still returns true.
			Sql.update("UPDATE CUO SET PROGRESS = 'SB' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'AG' AND NOT EXISTS (SELECT 1 "
				+ "FROM CDO C WHERE C.CUO_NUM = :CUO_NUM AND C.CANCELLED = 'F' AND C.RFS_KIND IS NULL)", "CUO_NUM", coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A delivery order of the order was checked: AD when checked delivery orders hold every open line. */
	public boolean admeasure(Object coKey, Object invoiceTime, VariantHolder<String> errMsg) {
		try {
			// Moving SB, AG or AD to AG first lets measure decide the result, since measure only
			// touches AG and AD. Example: an SB order whose checked delivery orders cover every
			// open line ends at AD.
			OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = 'AG' WHERE CUO_NUM = :CUO_NUM AND PROGRESS IN ('SB', "
				+ "'AG', 'AD') AND SUSPENDED = 'F' AND CANCELLED = 'F'", "CUO_NUM", coKey), "MSG_DOC_CAN_NOT_ACTION",
				"CUO", coKey, "ADMEASURE");
			measure((String) coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A checked delivery order of the order was unchecked: AD -> AG. */
	public boolean reverseAdmeasure(Object coKey, Object invoiceDate, VariantHolder<String> errMsg) {
		// The invoice date and a false paidOff pass to postAdmeasure, which measures the order
		// again.
		return postAdmeasure(coKey, invoiceDate, false, errMsg);
	}

	/** A delivery differed from its delivery order: the admeasured state (AG or AD) is measured again. */
	public boolean postAdmeasure(Object coKey, Object invoiceTime, boolean paidOff, VariantHolder<String> errMsg) {
		try {
			// measure changes nothing unless the order is at AG or AD.
			measure((String) coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Books delivered goods (disburseTime: RecordSet[] whose [0] holds PROD_ID, QTY and VAL) on the
	 * order's lines; an order with nothing left to deliver is finished (FN).
	 */
	public boolean takeAway(Object coKey, Object disburseTime, VariantHolder<String> errMsg) {
		try {
			// Delivered quantities and values are added to DELIV_QTY and DELIV_VAL of the matching
			// lines, and the master totals are rebuilt.
			book((String) coKey, "DELIV", disburseTime);
			// FN is set only when no line owes goods any more; after a partial delivery the
			// progress stays as it was.
			Sql.update("UPDATE CUO SET PROGRESS = 'FN' WHERE CUO_NUM = :CUO_NUM AND PROGRESS IN ('SB', 'AG', 'AD') AND NOT "
				+ "EXISTS (" + UNDELIVERED_LINES_SQL.replace("SELECT COUNT(*)", "SELECT 1") + ")", "CUO_NUM", coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Takes back delivered goods (the same sets, negated); a finished order is admeasuring again. */
	public boolean reverseTakeAway(Object coKey, Object reverseDisburseTime, VariantHolder<String> errMsg) {
		try {
			// book passes negated quantities through unchanged, so they subtract from DELIV_QTY
			// and DELIV_VAL.
			book((String) coKey, "DELIV", reverseDisburseTime);
			// Only an order that was at FN goes back to AG and is measured again; an order at AG
			// or AD keeps its progress.
			if (Sql.update("UPDATE CUO SET PROGRESS = 'AG' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'FN'", "CUO_NUM",
					coKey) > 0) {
				measure((String) coKey);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Books returned goods (giveBackTime: RecordSet[] whose [0] holds PROD_ID, QTY, VAL and, for
	 * goods to be replaced, RPL_QTY and RPL_VAL); replaced goods are to be delivered again.
	 */
	public boolean giveBack(Object coKey, Object giveBackTime, VariantHolder<String> errMsg) {
		try {
			// The private giveBack books RTN and RPL and may reopen a finished order.
			giveBack((String) coKey, giveBackTime);
			// Returning more of a product than was delivered throws, so the whole return rolls
			// back. Example: DELIV_QTY 3 with RTN_QTY 4 fails.
			if (Sql.number("SELECT COUNT(*) FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND COALESCE(RTN_QTY, 0) > "
				+ "COALESCE(DELIV_QTY, 0)", "CUO_NUM", coKey).signum() > 0) {
				throw new IllogicException(OrderSupport.sentence("MSG_DOC_CAN_NOT_ACTION", "CUO", coKey, "GIVE_BACK"));
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Takes back returned goods (the same sets, negated). */
	public boolean reverseGiveBack(Object coKey, Object reverseGiveBackTime, VariantHolder<String> errMsg) {
		try {
			// This path makes no check of returned against delivered quantities.
			giveBack((String) coKey, reverseGiveBackTime);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A delivery order was signed off: a finished order none of whose deliveries awaits signing is SO. */
	public boolean signOff(Object coKey, VariantHolder<String> errMsg) {
		try {
			// Only a finished order moves. Any live home delivery (DELIV_WAY D) still at DD keeps
			// the order at FN until that delivery is signed off too.
			Sql.update("UPDATE CUO SET PROGRESS = 'SO' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'FN' AND NOT EXISTS (SELECT 1 "
				+ "FROM CDO C WHERE C.CUO_NUM = :CUO_NUM AND C.CANCELLED = 'F' AND C.RFS_KIND IS NULL AND "
				+ "C.DELIV_WAY = 'D' AND C.PROGRESS = 'DD')", "CUO_NUM", coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseSignOff(Object coKey, VariantHolder<String> errMsg) {
		try {
			// Any order at SO returns to FN; no delivery order is looked at.
			Sql.update("UPDATE CUO SET PROGRESS = 'FN' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'SO'", "CUO_NUM", coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * An executed payment order paid for the order (payTime: a RecordSet of CPO rows with
	 * TTL_PAY_VAL and PAY_TH_VAL): paid totals and the balance to settle deliveries against grow,
	 * and AP_TH_RATE becomes the take-home part of what was paid.
	 */
	public boolean pay(Object coKey, Object payTime, VariantHolder<String> errMsg) {
		try {
			RecordSet paid = (RecordSet) payTime;
			// Each CPO row adds its paid and take-home values to both the paid totals and the open
			// balances. A cancelled order matches no row, and expect reports PAY.
			for (int i = 0; i < paid.recordCount(); i++) {
				OrderSupport.expect(Sql.update("UPDATE CUO SET TTL_PAY_VAL = COALESCE(TTL_PAY_VAL, 0) + :PAY, PAY_TH_VAL = "
					+ "COALESCE(PAY_TH_VAL, 0) + :TH, AP_BAL = COALESCE(AP_BAL, 0) + :PAY, AP_TH_BAL = COALESCE(AP_TH_BAL, 0) "
					+ "+ :TH WHERE CUO_NUM = :CUO_NUM AND CANCELLED = 'F'", "PAY",
					OrderSupport.zero(paid.getRecord(i).getField("TTL_PAY_VAL").getNumber()), "TH",
					OrderSupport.zero(paid.getRecord(i).getField("PAY_TH_VAL").getNumber()), "CUO_NUM", coKey),
					"MSG_DOC_CAN_NOT_ACTION", "CUO", coKey, "PAY");
			}
			// The rate is taken from the running totals, not from the rows of this call alone.
			RecordSet totals = Sql.load(null, "SELECT TTL_PAY_VAL, PAY_TH_VAL FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM",
				coKey);
			BigDecimal payVal = OrderSupport.zero(totals.getRecord(0).getField("TTL_PAY_VAL").getNumber());
			// Example: TTL_PAY_VAL 300 and PAY_TH_VAL 45 give 0.150000, six places rounded half
			// up. A zero total stores null instead of dividing by zero.
			Sql.update("UPDATE CUO SET AP_TH_RATE = :RATE WHERE CUO_NUM = :CUO_NUM", "RATE", payVal.signum() == 0 ? null
				: OrderSupport.zero(totals.getRecord(0).getField("PAY_TH_VAL").getNumber()).divide(payVal, 6,
					RoundingMode.HALF_UP), "CUO_NUM", coKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Loads the order num (null: only the structure) into the non-null sets; false when it is unknown. */
	private boolean load(String num, RecordSet[] sets) throws Exception {
		// WHERE 1 = 2 returns the column structure without rows when num is null.
		String where = num == null ? " WHERE 1 = 2" : " WHERE A.CUO_NUM = :CUO_NUM";
		// With no master set, existence is tested directly, and a null num is then reported as not
		// found.
		boolean found = sets[0] != null ? Sql.load(sets[0], MASTER_SQL + where, "CUO_NUM", num).recordCount() > 0
			: num != null && Sql.value("SELECT 1 FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num) != null;
		if (sets[1] != null) {
			// DocProductClassSQLExtender.extend works on DETAIL_SQL with the CUO formula and the C
			// alias before the order condition and the LINE_NUM ordering are appended.
			Sql.load(sets[1], DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("CUO"), DETAIL_SQL,
				"C") + where + " ORDER BY A.LINE_NUM", "CUO_NUM", num);
		}
		if (sets[2] != null) {
			// The fee and payment queries carry their own CUO_NUM condition, so a structure-only
			// call gets no rows from them either.
			Sql.load(sets[2], MISC_FEE_SQL, "CUO_NUM", num);
		}
		if (sets[3] != null) {
			Sql.load(sets[3], PAYMENT_SQL, "CUO_NUM", num);
		}
		return found;
	}

	/** Saves the line deltas ([1]) and takes the order's quantity and value totals from its lines. */
	private void saveLines(String num, DeltaRecordSet[] deltas) throws Exception {
		if (deltas.length > 1 && deltas[1] != null) {
			// Lines are keyed by PROD_ID, so an order holds one line per product; book and submit
			// find lines the same way.
			OrderSupport.saveRows("CUO_DTL", "CUO_NUM", num, "PROD_ID", deltas[1]);
		}
		// Totals are recomputed even when no line deltas were sent.
		totals(num);
	}

	private void totals(String num) throws Exception {
		StringBuilder set = new StringBuilder();
		for (String column : new String[] {"INIT_QTY", "INIT_VAL", "QTY", "VAL", "DELIV_QTY", "DELIV_VAL", "RTN_QTY",
			"RTN_VAL", "RPL_QTY", "RPL_VAL"}) {
			// Each column yields a TTL_ column from a summing subquery, for example TTL_QTY =
			// (SELECT COALESCE(SUM(QTY), 0) ...). An order with no lines gets zeros.
			set.append(set.length() == 0 ? "" : ", ").append("TTL_").append(column).append(" = (SELECT COALESCE(SUM(")
				.append(column).append("), 0) FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM)");
		}
		Sql.update("UPDATE CUO SET " + set + " WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
	}

	/**
	 * Adds the QTY and VAL of the lines in sets[0] (RecordSet[] or RecordSet) to the order lines'
	 * column_QTY and column_VAL (a missing VAL counts at the line's final price).
	 */
	private void book(String num, String column, Object sets) throws Exception {
		// A RecordSet[] from a delivery or return contributes only its first set; giveBack passes
		// a plain RecordSet of replaced goods.
		RecordSet lines = sets instanceof RecordSet[] ? ((RecordSet[]) sets)[0] : (RecordSet) sets;
		for (int i = 0; lines != null && i < lines.recordCount(); i++) {
			Record line = lines.getRecord(i);
			// The VAL field may be absent, which leaves :VAL null and books QTY times the line's
			// FNL_PRICE. Example: QTY 2 at FNL_PRICE 19.90 books 39.80.
			RecordField val = line.getField("VAL");
			// column is DELIV, RTN or RPL. A product that is not on the order updates no row, and
			// expect reports it as MSG_INVALID_OBJECT.
			OrderSupport.expect(Sql.update("UPDATE CUO_DTL SET " + column + "_QTY = COALESCE(" + column + "_QTY, 0) + :QTY, "
				+ column + "_VAL = COALESCE(" + column + "_VAL, 0) + COALESCE(:VAL, :QTY * FNL_PRICE) WHERE CUO_NUM = "
				+ ":CUO_NUM AND PROD_ID = :PROD_ID", "QTY", OrderSupport.zero(line.getField("QTY").getNumber()), "VAL",
				val == null ? null : val.getNumber(), "CUO_NUM", num, "PROD_ID", line.getField("PROD_ID").getNumber()),
				"MSG_INVALID_OBJECT", "PRODUCT", line.getField("PROD_ID").getNumber(), null);
		}
		// Totals are rebuilt once, after all lines are booked.
		totals(num);
	}

	/** Books returned and replaced goods; a finished order with goods to deliver again admeasures again. */
	private void giveBack(String num, Object sets) throws Exception {
		// Returned goods are always added to RTN_QTY and RTN_VAL first.
		book(num, "RTN", sets);
		RecordSet lines = sets instanceof RecordSet[] ? ((RecordSet[]) sets)[0] : (RecordSet) sets;
		// Replacements are booked only when the sent set's format contains an RPL_QTY column.
		if (lines != null && lines.getFormat().indexOf("RPL_QTY") >= 0) {
			RecordSet replaced = new RecordSet();
			// The empty query gives replaced the PROD_ID, QTY and VAL columns that book reads;
			// each line's RPL_QTY and RPL_VAL become its QTY and VAL.
			Sql.load(replaced, "SELECT PROD_ID, 0 AS QTY, 0 AS VAL FROM CUO_DTL WHERE 1 = 2");
			for (int i = 0; i < lines.recordCount(); i++) {
				Record line = replaced.append();
				line.getField("PROD_ID").setNumber(lines.getRecord(i).getField("PROD_ID").getNumber());
				line.getField("QTY").setNumber(OrderSupport.zero(lines.getRecord(i).getField("RPL_QTY").getNumber()));
				line.getField("VAL").setNumber(OrderSupport.zero(lines.getRecord(i).getField("RPL_VAL").getNumber()));
			}
			// Booking RPL raises what each line owes, since QTY + RPL_QTY - DELIV_QTY counts as
			// still due.
			book(num, "RPL", replaced);
		}
		// A finished or signed-off order that now owes goods goes back to AG and is measured;
		// otherwise its progress stays.
		if (Sql.update("UPDATE CUO SET PROGRESS = 'AG' WHERE CUO_NUM = :CUO_NUM AND PROGRESS IN ('FN', 'SO') AND EXISTS ("
			+ UNDELIVERED_LINES_SQL.replace("SELECT COUNT(*)", "SELECT 1") + ")", "CUO_NUM", num) > 0) {
			measure(num);
		}
	}

	/** Sets an admeasuring or admeasured order to AG or AD by whether open lines are left. */
	private void measure(String num) throws Exception {
		// Example of an open line: QTY 10, DELIV_QTY 4 and checked delivery orders holding 5 leave
		// 1 open, so the order stays at AG. With 6 held the line is no longer open, and when no
		// line is open the order becomes AD.
		boolean open = Sql.number(OPEN_LINES_SQL, "CUO_NUM", num).signum() > 0;
		// Orders outside AG and AD are left untouched, so callers move an order to AG first when
		// it must be measured.
		Sql.update("UPDATE CUO SET PROGRESS = :PROGRESS WHERE CUO_NUM = :CUO_NUM AND PROGRESS IN ('AG', 'AD')", "PROGRESS",
			open ? "AG" : "AD", "CUO_NUM", num);
	}

	/**
	 * CN -> SB, effective, submitted by the user now. An adjusting order's lines are added to its
	 * base order (which must be effective and open), whose admeasured state is then measured again.
	 */
	private void submit(String num) throws Exception {
		// Submission needs a confirmed order that is neither suspended nor cancelled; the
		// submitter and time are stamped in the same update.
		OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = 'SB', EFFECTIVE = 'T', SMTR_ID = :USER_ID, SMT_TIME = "
			+ ":NOW WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'CN' AND SUSPENDED = 'F' AND CANCELLED = 'F'", "USER_ID",
			OrderSupport.userId(), "NOW", OrderSupport.now(), "CUO_NUM", num), "MSG_DOC_CAN_NOT_ACTION", "CUO", num,
			"SUBMIT");
		String base = Sql.string("SELECT BASE_CUO_NUM FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
		if (base != null) {
			// A no-op update checks that the base order is effective and neither suspended,
			// cancelled nor closed.
			OrderSupport.expect(Sql.update("UPDATE CUO SET PROGRESS = PROGRESS WHERE CUO_NUM = :CUO_NUM AND EFFECTIVE = 'T' "
				+ "AND SUSPENDED = 'F' AND CANCELLED = 'F' AND CLOSED = 'F'", "CUO_NUM", base), "MSG_DOC_CAN_NOT_ACTION",
				"CUO", base, "ADJUST");
			RecordSet changes = Sql.load(null, "SELECT * FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
			// New lines on the base are numbered after its highest LINE_NUM, starting at 1 for a
			// base with no lines.
			BigDecimal lineNum = Sql.number("SELECT COALESCE(MAX(LINE_NUM), 0) FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM",
				"CUO_NUM", base);
			for (int i = 0; i < changes.recordCount(); i++) {
				Record change = changes.getRecord(i);
				BigDecimal qty = OrderSupport.zero(change.getField("QTY").getNumber());
				// Example: a base line of QTY 10 and VAL 100 with a change of QTY -2 and VAL -20
				// becomes QTY 8, VAL 80 and FNL_PRICE 10. When the new quantity is 0, the old
				// price stays, so no division by zero occurs.
				BigDecimal val = OrderSupport.zero(change.getField("VAL").getNumber());
				// The final price follows the changed value and quantity (assignments run left to right).
				if (Sql.update("UPDATE CUO_DTL SET FNL_PRICE = CASE WHEN QTY + :QTY = 0 THEN FNL_PRICE ELSE (VAL + :VAL) / "
					+ "(QTY + :QTY) END, QTY = QTY + :QTY, VAL = VAL + :VAL WHERE CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID",
					"QTY", qty, "VAL", val, "CUO_NUM", base, "PROD_ID", change.getField("PROD_ID").getNumber()) == 0) {
					// A product the base order lacks is a new line of it, ordered by no one at first.
					lineNum = lineNum.add(BigDecimal.ONE);
					// The change row becomes a base line: it takes the base number, the next
					// LINE_NUM and zero initial figures, and is saved through the resolver as a
					// one-row set.
					change.getField("CUO_NUM").setString(base);
					change.getField("LINE_NUM").setNumber(lineNum);
					change.getField("INIT_QTY").setNumber(BigDecimal.ZERO);
					change.getField("INIT_VAL").setNumber(BigDecimal.ZERO);
					RecordSet added = new RecordSet(changes.getFormat());
					added.append().copyFrom(change, null);
					OrderSupport.resolver("CUO_DTL", "CUO_NUM", base).save(added);
				}
			}
			// Any base line with a negative quantity, or with less ordered than already delivered,
			// fails the submission and rolls back the adjustment.
			if (Sql.number("SELECT COUNT(*) FROM CUO_DTL WHERE CUO_NUM = :CUO_NUM AND (QTY < 0 OR QTY < COALESCE(DELIV_QTY, "
				+ "0))", "CUO_NUM", base).signum() > 0) {
				throw new IllogicException(OrderSupport.sentence("MSG_DOC_CAN_NOT_ACTION", "CUO", base, "ADJUST"));
			}
			// The base totals are rebuilt and its AG or AD state is measured again; a finished
			// base that now owes goods is then set back to AG.
			totals(base);
			measure(base);
			Sql.update("UPDATE CUO SET PROGRESS = 'AG' WHERE CUO_NUM = :CUO_NUM AND PROGRESS = 'FN' AND EXISTS ("
				+ UNDELIVERED_LINES_SQL.replace("SELECT COUNT(*)", "SELECT 1") + ")", "CUO_NUM", base);
		}
		// Runs for every submission, adjusting or not, including the one made inside add.
		WedgeManager.run(CustomerOrderWaiter.class.getName() + ".submit", num);
	}

	/**
	 * Changes the order's state: set where the order meets condition (else the sentence about the
	 * action), after the privilege on its shop (none when null); data, when given, gets the order
	 * as it is now. The set may use :USER_ID and :NOW.
	 */
	private boolean step(Object key, String privilege, String set, String condition, String sentence, String action,
			String wedge, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			// A null privilege, as passed by close and reuse, skips validation.
			if (privilege != null) {
				OrderSupport.validate(privilege, shopId((String) key), message);
			}
			step((String) key, set, condition, sentence, action, wedge);
			// Reading the order back counts as part of the step, so a failed read rolls the change
			// back as well.
			return data == null || get(key, data, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	private void step(String num, String set, String condition, String sentence, String action, String wedge)
			throws Exception {
		// USER_ID and NOW are bound on every call whether or not set uses them. The sentence and
		// the action go to expect for the case of a zero row count.
		OrderSupport.expect(Sql.update("UPDATE CUO SET " + set + " WHERE CUO_NUM = :CUO_NUM AND " + condition, "USER_ID",
			OrderSupport.userId(), "NOW", OrderSupport.now(), "CUO_NUM", num), sentence, "CUO", num, action);
		// The wedge name is this class's name plus the given suffix, such as ".confirm".
		WedgeManager.run(CustomerOrderWaiter.class.getName() + "." + wedge, num);
	}

	/**
	 * Pays the new order num with an executed customer payment order of the payment lines (its
	 * due value the order's value and freight), and keeps its number in CPO_NUM.
	 */
	private void pay(String num, Record master, DeltaRecordSet payments, VariantHolder<String> message) throws Exception {
		CustomerPaymentOrderHome cpo = WaiterFactory.getWaiter(CustomerPaymentOrderHome.class);
		// Only the head structure is requested; the second slot is left null.
		VariantHolder<Object> structure = new VariantHolder<Object>(new RecordSet[] {new RecordSet(), null});
		if (!cpo.getStructure(structure, message)) {
			throw new IllogicException(message.value);
		}
		RecordSet order = Sql.load(null, "SELECT * FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
		RecordSet head = ((RecordSet[]) structure.value)[0];
		Record record = head.append();
		// The stored order row's fields are copied onto the payment order's head record.
		record.copyFrom(order.getRecord(0), null);
		// The card password comes from the master the caller sent, when that master has such a
		// field.
		if (master.getField("CARD_PSWD") != null) {
			record.getField("CARD_PSWD").setString(master.getField("CARD_PSWD").getString());
		}
		// A null CPO_NUM leaves the numbering to the payment order waiter; REL_DOC_TYPE and
		// REL_DOC_NUM tie the payment order back to this order.
		record.getField("CPO_NUM").setString(null);
		record.getField("REL_DOC_TYPE").setString("CUO");
		record.getField("REL_DOC_NUM").setString(num);
		// Due value example: TTL_VAL 250 and FREIGHT 15 make 265.
		record.getField("TTL_VAL").setNumber(OrderSupport.zero(order.getRecord(0).getField("TTL_VAL").getNumber())
			.add(OrderSupport.zero(order.getRecord(0).getField("FREIGHT").getNumber())));
		// The payment order is added with progress EX, as an executed one.
		record.getField("PROGRESS").setString("EX");
		DeltaRecordSet[] sets = new DeltaRecordSet[] {new DeltaRecordSet(), payments};
		// The head becomes the first delta set, and the client's payment lines form the second.
		RecordSetHelper.saveToDeltaRecordSet(head, sets[0]);
		VariantHolder<Object> cpoNum = new VariantHolder<Object>();
		if (!cpo.add(null, sets, cpoNum, new VariantHolder<Object>(), message)) {
			throw new IllogicException(message.value);
		}
		// The payment order number is stored so that PAYMENT_SQL can find its lines.
		Sql.update("UPDATE CUO SET CPO_NUM = :CPO_NUM WHERE CUO_NUM = :CUO_NUM", "CPO_NUM", cpoNum.value, "CUO_NUM", num);
	}

	/** Whether the customer's card password in the master passes (when VIP_PASSWORD_VALIDATION asks for it). */
	private static boolean validateCard(Record master) throws Exception {
		HashMap parameters = WaiterFactory.getWaiter(SysParameterHome.class).getKeysMap(
			new String[] {"VIP_PASSWORD_VALIDATION", "OFFLINE", "CUSTOMER_SYSTEM_AGENT_NAME"});
		// Returns false without any lookup when the customer is missing, no password field was
		// sent, or VIP_PASSWORD_VALIDATION is off.
		if (master.getField("CUST_ID").isNull() || master.getField("CARD_PSWD") == null
				|| !BoolStr.getBoolean((String) parameters.get("VIP_PASSWORD_VALIDATION"))) {
			return false;
		}
		VariantHolder<String> message = new VariantHolder<String>();
		// When not offline, the local CardHome waiter, cast to Card, checks the password.
		if (!BoolStr.getBoolean((String) parameters.get("OFFLINE"))) {
			return ((Card) WaiterFactory.getWaiter(CardHome.class)).validatePassword(master.getField("CARD_NUM")
				.getString(), master.getField("CARD_PSWD").getString(), message);
		}
		String agent = (String) parameters.get("CUSTOMER_SYSTEM_AGENT_NAME");
		// When offline, a session from the agent named by CUSTOMER_SYSTEM_AGENT_NAME calls Card
		// remotely through an RMIProxy stub. The finally returns the session even when the call
		// throws.
		ClientSession session = Agency.getSession(agent);
		try {
			return new RMIProxy(session).newStub(Card.class).validatePassword(master.getField("CARD_NUM").getString(),
				master.getField("CARD_PSWD").getString(), message);
		} finally {
			Agency.returnSession(agent, session);
		}
	}

	private static BigDecimal shopId(String num) throws Exception {
		BigDecimal shopId = Sql.number("SELECT SHOP_ID FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num);
		// A null SHOP_ID may mean either a missing order or an order with no shop. The second
		// query tells the two apart: only a missing order throws, and an order with no shop
		// returns null.
		if (shopId == null && Sql.value("SELECT 1 FROM CUO WHERE CUO_NUM = :CUO_NUM", "CUO_NUM", num) == null) {
			throw new IllogicException(OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CUO", num, null));
		}
		return shopId;
	}

}
