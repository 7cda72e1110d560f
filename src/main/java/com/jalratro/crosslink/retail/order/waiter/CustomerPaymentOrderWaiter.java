/*
 * Serves customer payment orders: a CPO header row with CPO_PAY payment lines, always handled as a
 * two-slot record-set array with the header at index 0 and the lines at index 1. getStructure, get
 * and list read them through the shared orderHeaderSql and orderPayLineSql queries, while add,
 * modify and remove write them while PROGRESS is PG. confirm moves PG to CN, redo moves CN back to
 * PG, and execute moves CN to EX, posting the lines to deposit, EGC, point and cashier-cash
 * accounts, queueing a customer message and paying a linked order. reverse builds a negated copy
 * of an executed order and feeds it to add, which then runs confirm and execute on it. The writing
 * methods report failure by returning false with vh_message filled and flagging TxUnit for
 * rollback.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

public class CustomerPaymentOrderWaiter implements CustomerPaymentOrderHome {
	/**
	 * Messages for this package's own errors, loaded once from the Res bundle beside this class;
	 * the document-state errors come from DataModel sentences instead.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(CustomerPaymentOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Fills the column layout of the header and pay-line record sets without reading rows: each
	 * query gets WHERE 1 = 2, which is never true, so the result set carries only column metadata.
	 * vh_recordset itself must not be null; when its value is null a fresh pair of
	 * TransientRecordSet is created, and a null slot in a supplied array is left alone. Failures
	 * come back as false with the formatted message rather than as an exception.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) {
		try {
			if (vh_recordset.value == null) {
				vh_recordset.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet orderRs = ((RecordSet[]) vh_recordset.value)[0];
			RecordSet orderPayRs = ((RecordSet[]) vh_recordset.value)[1];

			NamedStatement cmd = new NamedStatement(TxUnit.getConnection());

			// Step 1. 取orderHeaderSql和orderPayLineSql的结构
			if (orderRs != null) {
				cmd.prepare(orderHeaderSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(cmd.executeQuery(), orderRs);
			}
			if (orderPayRs != null) {
				cmd.prepare(orderPayLineSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(cmd.executeQuery(), orderPayRs);
			}

			cmd.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			return false;
		}
	}

	/**
	 * Loads one order by CPO_NUM into the header slot and the pay-line slot and returns whether
	 * the header exists. vh_recordset may be null, in which case only existence is tested and
	 * nothing is filled. Unlike the other methods here, failures are thrown as RemoteException
	 * instead of being returned as false.
	 */
	@Override
	public boolean get(Object p_cpoNum, VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) throws RemoteException {
		try {
			String cpoNum = (String) p_cpoNum;

			if (vh_recordset != null && vh_recordset.value == null) {
				vh_recordset.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// Both slots come from the same array, so a caller that wants only the header must
			// pass an array whose index 1 is null to skip the pay-line query.
			RecordSet orderRs = vh_recordset != null ? ((RecordSet[]) vh_recordset.value)[0]
					: null;
			RecordSet orderPayRs = vh_recordset != null ? ((RecordSet[]) vh_recordset.value)[1]
					: null;
			boolean bRetVal = true;

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			// Step 1. 取orderHeaderSql和orderPayLineSql

			cmd.prepare(orderHeaderSql + "WHERE A.CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);

			// The header result set is consumed once: either loaded into orderRs, where the record
			// count decides the result, or stepped once with next() when no record set was
			// supplied.
			ResultSet headerRs = cmd.executeQuery();
			if (orderRs != null) {
				RecordSetHelper.loadFromResultSet(headerRs, orderRs);
				bRetVal = orderRs.recordCount() > 0;
			} else
				bRetVal = headerRs.next();

			// Pay lines are read only when the caller supplied a slot for them; their absence does
			// not affect the return value.
			if (orderPayRs != null) {
				cmd.prepare(orderPayLineSql
						+ " WHERE A.CPO_NUM = :CPO_NUM");
				cmd.setString("CPO_NUM", cpoNum);
				RecordSetHelper.loadFromResultSet(cmd.executeQuery(), orderPayRs);
			}

			// A missing order is not an exception: the method returns false with
			// MSG_DOC_DOES_NOT_EXIST naming the CPO caption and the number, and remove turns that
			// into its own failure.
			if (!bRetVal)
				vh_message.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), DataModel
								.getDefault().getCaption("CPO"), cpoNum);

			return bRetVal;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Shared header query for getStructure, get and list, each of which appends its own WHERE; the
	 * string ends in a space, which get relies on when it appends WHERE without one. Every join is
	 * a left outer join, so a header still appears when a unit, shop, circle, person or owner row
	 * is missing, with those columns null. B1, C1, E1, G1, H1 and J1 pick the owner-specific
	 * number of each unit or person. The CARD join pairs A.CARD_NUM = M.CARD_NUM with M.CARD_NUM
	 * IS NULL, which no row satisfies, so CARD_PSWD always comes back null but keeps its place in
	 * the layout.
	 */
	private final static String orderHeaderSql = "SELECT  A.CPO_NUM, A.DOC_DATE, A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, B1.UNIT_NUM, "
			+ "B.UNIT_NAME,  A.SHOP_ID, C1.UNIT_NUM AS SHOP_NUM, C2.UNIT_CODE AS SHOP_CODE, C2.UNIT_NAME AS SHOP_NAME, A.RCC_ID, D.RCC_NAME, "
			+ " A.FSCL_UNIT_ID, E1.UNIT_NUM AS FSCL_UNIT_NUM, E.UNIT_CODE AS FSCL_UNIT_CODE, E.UNIT_NAME AS FSCL_UNIT_NAME, "
			+ " A.EX_SYS_ID, A.EX_CPO_NUM, A.EX_CUST_CODE, "
			+ " A.CUST_ID, F.PRSNL_NUM AS CUST_NUM, F1.PRSNL_CODE AS CUST_CODE, F1.FULL_NAME AS CUST_NAME, "
			+ " A.CUST_OWNER_ID, G1.UNIT_NUM AS CUST_OWNER_NUM,G.UNIT_CODE AS CUST_OWNER_CODE, G.UNIT_NAME AS CUST_OWNER_NAME, "
			+ " A.CARD_NUM, M.CARD_PSWD, A.CUST_VALD, A.REL_DOC_TYPE, A.REL_DOC_NUM, A.TTL_VAL, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.PNT_ENC, "
			+ " A.OPR_ID, H1.PRSNL_NUM AS OPR_NUM, H.PRSNL_CODE AS OPR_CODE, H.FULL_NAME AS OPR_NAME, "
			+ " A.OP_TIME, A.EXTR_ID, J1.PRSNL_NUM AS EXTR_NUM, J.PRSNL_CODE AS EXTR_CODE, J.FULL_NAME AS EXTR_NAME, "
			+ " A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.REVERSED, A.IS_REV, A.ORG_CPO_NUM, A.REMARKS "
			+ " FROM (((((((((((((((((CPO A "
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (B.UNIT_ID = B1.UNIT_ID AND B.CTRL_UNIT_ID = B1.OWNER_ID)) "
			+ " LEFT OUTER JOIN SHOP C ON (A.SHOP_ID = C.SHOP_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C1 ON (C.SHOP_ID = C1.UNIT_ID AND C.OWNER_ID = C1.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT C2 ON (A.SHOP_ID = C2.UNIT_ID)) "
			+ " LEFT OUTER JOIN RCC D ON (A.RCC_ID = D.RCC_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER E1 ON (E.UNIT_ID = E1.UNIT_ID AND E.CTRL_UNIT_ID = E1.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CUST_ID = F.PRSNL_ID AND A.CUST_OWNER_ID = "
			+ " F.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL F1 ON (A.CUST_ID = F1.PRSNL_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT G ON (A.CUST_OWNER_ID = G.UNIT_ID)) "
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER G1 ON (G.UNIT_ID = G1.UNIT_ID AND G.CTRL_UNIT_ID = G1.OWNER_ID)) "
			+ " LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER H1 ON (H.PRSNL_ID = H1.PRSNL_ID AND H.CTRL_UNIT_ID = H1.OWNER_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL J ON (A.EXTR_ID = J.PRSNL_ID)) "
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER J1 ON (J.PRSNL_ID = J1.PRSNL_ID AND J.CTRL_UNIT_ID = J1.OWNER_ID)) ";

	/**
	 * Pay-line query: M is the same never-matching CARD join as in orderHeaderSql, so CARD_PSWD is
	 * always null, while B is an ordinary join on the card number that supplies the card's
	 * CUST_ID, OWNER_ID and DA_ID, all null when the number is not in CARD. Callers append a WHERE
	 * on A.CPO_NUM.
	 */
	private static final String orderPayLineSql = "SELECT A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, A.CARD_NUM, M.CARD_PSWD, B.CUST_ID, B.OWNER_ID, B.DA_ID, A.ORG_PAY_VAL, A.EXCH_RATE, A.PAY_VAL, A.TH_RATE, A.REF_NUM, A.SWF_NUM, A.CARD_VALD FROM ((CPO_PAY A LEFT OUTER JOIN CARD M ON (A.CARD_NUM = M.CARD_NUM AND M.CARD_NUM IS NULL)) LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))";

	/**
	 * Lists headers matching p_condition, limited to what the logged-in user may see;
	 * vh_recordset.value must already hold the RecordSet to fill. The extra condition has three
	 * independent parts joined by AND: the shops allowed by the CUSTOMER_PAYMENT_ORDER_VIEW scope,
	 * the retail circles the login owner has joined, and the user's starting date. For example,
	 * scopes 3 and 7 with circles R1 and R2 give (A.SHOP_ID IN (3,7)) AND (A.RCC_ID IN
	 * ('R1','R2')), followed by a DOC_DATE clause when a starting date exists.
	 */
	@Override
	public boolean list(Object p_condition, VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");

			RecordSet recordset = (RecordSet) vh_recordset.value;
			// Maps the column names callers use in p_condition to the aliased columns of
			// orderHeaderSql, e.g. SHOP_NAME to C2.UNIT_NAME and CUST_NUM to F.PRSNL_NUM, so the
			// same name can be used whichever joined table holds it.
			HashMap<String, String> fieldMap = new HashMap<String, String>();

			fieldMap.put("CPO_NUM", "A.CPO_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NUM", "B1.UNIT_NUM");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("SHOP_ID", "A.SHOP_ID");
			fieldMap.put("SHOP_NUM", "C1.UNIT_NUM");
			fieldMap.put("SHOP_CODE", "C2.UNIT_CODE");
			fieldMap.put("SHOP_NAME", "C2.UNIT_NAME");
			fieldMap.put("RCC_ID", "A.RCC_ID");
			fieldMap.put("RCC_NAME", "D.RCC_NAME");
			fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
			fieldMap.put("FSCL_UNIT_NUM", "E1.UNIT_NUM");
			fieldMap.put("FSCL_UNIT_CODE", "E.UNIT_CODE");
			fieldMap.put("FSCL_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("EX_SYS_ID", "A.EX_SYS_ID");
			fieldMap.put("EX_CPO_NUM", "A.EX_CPO_NUM");
			fieldMap.put("EX_CUST_CODE", "A.EX_CUST_CODE");
			fieldMap.put("CUST_ID", "A.CUST_ID");
			fieldMap.put("CUST_NUM", "F.PRSNL_NUM");
			fieldMap.put("CUST_CODE", "F1.PRSNL_CODE");
			fieldMap.put("CUST_NAME", "F1.FULL_NAME");
			fieldMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
			fieldMap.put("CUST_OWNER_NUM", "G1.UNIT_NUM");
			fieldMap.put("CUST_OWNER_CODE", "G.UNIT_CODE");
			fieldMap.put("CUST_OWNER_NAME", "G.UNIT_NAME");
			fieldMap.put("CARD_NUM", "A.CARD_NUM");
			fieldMap.put("CUST_VALD", "A.CUST_VALD");
			fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
			fieldMap.put("TTL_VAL", "A.TTL_VAL");
			fieldMap.put("TTL_PAY_VAL", "A.TTL_PAY_VAL");
			fieldMap.put("PAY_TH_VAL", "A.PAY_TH_VAL");
			fieldMap.put("PNT_ENC", "A.PNT_ENC");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "H1.PRSNL_NUM");
			fieldMap.put("OPR_CODE", "H.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "H.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("EXTR_ID", "A.EXTR_ID");
			fieldMap.put("EXTR_NUM", "J1.PRSNL_NUM");
			fieldMap.put("EXTR_CODE", "J.PRSNL_CODE");
			fieldMap.put("EXTR_NAME", "J.FULL_NAME");
			fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("REVERSED", "A.REVERSED");
			fieldMap.put("IS_REV", "A.IS_REV");
			fieldMap.put("ORG_CPO_NUM", "A.ORG_CPO_NUM");
			fieldMap.put("REMARKS", "A.REMARKS");

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());
			// OWNER_ID from the session context decides which retail circles count as joined for
			// this list.
			BigDecimal loginOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			StringBuffer queryCondition = new StringBuffer();
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			VariantHolder<Object> vh_result = new VariantHolder<Object>();
			VariantHolder<Object> vh_scopes = new VariantHolder<Object>();

			// examine reports in vh_result whether the user has unrestricted view rights, and in
			// vh_scopes the shop IDs allowed otherwise; an error from examine aborts the list.
			if (!userPaHome.examine(null, "CUSTOMER_PAYMENT_ORDER_VIEW",
					(VariantHolder) vh_result, (VariantHolder) vh_scopes, vh_message)) {
				throw new Exception(vh_message.value);
			}
			// Only a restricted user gets the shop filter; shop IDs are numbers, so they are
			// written into the IN list unquoted.
			if (!((Boolean) vh_result.value).booleanValue()) {
				BigDecimal[] shopIds = (BigDecimal[]) vh_scopes.value;
				if (queryCondition.length() > 0)
					queryCondition.append(" AND  ");

				queryCondition.append("(A.SHOP_ID IN (");
				for (int i = 0; i < shopIds.length; ++i) {
					if (i > 0)
						queryCondition.append(",");
					queryCondition.append(shopIds[i]);
				}
				queryCondition.append("))");
			}

			RetailCircleHome circleHome = WaiterFactory
					.getWaiter(RetailCircleHome.class);
			VariantHolder<Object> vh_circles = new VariantHolder<Object>();
			vh_circles.value = new TransientRecordSet();

			if (!circleHome.listJoined(loginOwnerId, vh_circles, vh_message)) {
				throw new Exception(vh_message.value);
			}
			// RCC_ID values are strings, so each is wrapped in single quotes; with no joined
			// circle the clause is left out and circles do not narrow the list.
			RecordSet circleRs = (RecordSet) vh_circles.value;
			String str_rccIds = "";
			for (int i = 0; i < circleRs.recordCount(); ++i) {
				String rccId = circleRs.getRecord(i).getField("RCC_ID")
						.getString();
				if (str_rccIds.length() > 0)
					str_rccIds += ",";
				str_rccIds += "'" + rccId + "'";
			}

			// AND is added only when both sides are non-empty, so queryCondition never starts or
			// ends with a bare AND.
			if (queryCondition.length() > 0 && str_rccIds.length() > 0)
				queryCondition.append(" AND ");

			queryCondition.append((str_rccIds.length() > 0) ? "(A.RCC_ID IN ("
					+ str_rccIds + "))" : "");

			VariantHolder<Object> vh_startingDate = new VariantHolder<Object>();
			if (!userPaHome.getStartingDate(null, (VariantHolder) vh_startingDate, vh_message)) {
				throw new Exception(vh_message.value);
			}
			// A null starting date means no lower date bound; otherwise the date is written as
			// yyyyMMdd inside the $STRTODATE$ macro.
			if (vh_startingDate.value != null) {
				if (queryCondition.length() > 0)
					queryCondition.append(" AND ");

				queryCondition
						.append("(A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) vh_startingDate.value)
								+ "'))");
			}

			// composeSql combines the base query, the access condition and p_condition, using
			// fieldMap to resolve caller column names, with CPO_NUM passed as the key-column
			// argument.
			ProvideHelper.composeSql(
					cmd,
					orderHeaderSql,
					queryCondition.toString(), "", "", "CPO_NUM", p_condition,
					fieldMap);

			RecordSetHelper.loadFromResultSet(cmd.executeQuery(), recordset);

			cmd.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			return false;
		}
	}

	/**
	 * Inserts a new order from two delta record sets and returns its number in vh_pprNum and the
	 * resulting rows in vh_deltaRecordSets. The steps run in order: online and permission checks,
	 * defaults and operator fields, card password checks, saving the header and then the lines,
	 * recomputing TTL_PAY_VAL, and finally an optional confirm or confirm-and-execute chosen by
	 * the PROGRESS the caller supplied. Any failure flags TxUnit for rollback and returns false.
	 */
	@Override
	public boolean add(Object p_pprNum,
			Object p_deltaRecordSets, VariantHolder<Object> vh_pprNum,
			VariantHolder<Object> vh_deltaRecordSets,
			VariantHolder<String> vh_message) {
		try {
			DeltaRecordSet orderRs = ((DeltaRecordSet[]) p_deltaRecordSets)[0];
			DeltaRecordSet orderPayRs = ((DeltaRecordSet[]) p_deltaRecordSets)[1];
			String cpoNum;
			boolean bRetVal = true;

			// Anything other than exactly one header row in state 1, the state reverse also
			// assigns before calling this, is rejected before any lookup or write.
			if (orderRs.recordCount() != 1
					|| orderRs.getState(0) != 1)
				throw new IllegalArgumentException();

			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The three parameters are read once and shared by the online check and both card
			// checks below.
			HashMap<String, String> parameterMap = parameterHome
					.getKeysMap(new String[] { "OFFLINE",
							"VIP_PASSWORD_VALIDATION",
							"CUSTOMER_SYSTEM_AGENT_NAME" });
			// When OFFLINE is false the shop's subsystem must be online-enabled and cards are
			// checked through the local CardHome; when true, card checks go to the remote system
			// named by CUSTOMER_SYSTEM_AGENT_NAME.
			final boolean offline = BoolStr.getBoolean(parameterMap
					.get("OFFLINE"));

			// Step 2. 检查当前模式和业务单元的匹配性

			if (!offline
					&& !WaiterFactory
							.getWaiter(SysSubSystemHome.class).isOnlineEnabled(
							orderRs.getNewRecord(0).getField("SHOP_ID")
									.getNumber(), vh_message))
				throw new Exception(vh_message.value);

			// Step 3. 检查当前操作员是否拥有相应的操作权限

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_ADD", orderRs
							.getNewRecord(0).getField("SHOP_ID").getNumber(),
							vh_message))
				throw new Exception(vh_message.value);

			// Step 4. 填写缺省信息

			if (p_pprNum == null) {
				// With no number supplied, a new one is drawn from the CPO_NUM sequence under
				// Global.GLOBAL_ID; reverse always takes this path because it passes null.
				SysRefNumberHome refNoHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				cpoNum = (String) refNoHome.fetch("CPO_NUM", Global.GLOBAL_ID, 1);
			} else
				cpoNum = (String) p_pprNum;

			// The number is published before saving so it is available to WedgeManager.run and to
			// confirm or execute at the end of this method.
			vh_pprNum.value = cpoNum;

			// now comes from SysInformationHome, so DOC_DATE and OP_TIME share one server time.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Only empty values get defaults: DOC_DATE becomes now, and TTL_VAL, TTL_PAY_VAL and
			// PNT_ENC become zero; TTL_PAY_VAL is recomputed from the lines anyway whenever any
			// line exists.
			if (orderRs.getNewRecord(0).getField("DOC_DATE").isNull())
				orderRs.getNewRecord(0).getField("DOC_DATE").setDate(now);

			if (orderRs.getNewRecord(0).getField("TTL_VAL").isNull())
				orderRs.getNewRecord(0).getField("TTL_VAL")
						.setNumber(BigDecimal.ZERO);

			if (orderRs.getNewRecord(0).getField("TTL_PAY_VAL").isNull())
				orderRs.getNewRecord(0).getField("TTL_PAY_VAL")
						.setNumber(BigDecimal.ZERO);

			if (orderRs.getNewRecord(0).getField("PNT_ENC").isNull())
				orderRs.getNewRecord(0).getField("PNT_ENC")
						.setNumber(BigDecimal.ZERO);

			// The operator fields are always overwritten from the session, whatever the client
			// sent.
			orderRs.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			orderRs.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			orderRs.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			orderRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// A new row is never stored as effective or reversed; in the code shown, only execute
			// sets EFFECTIVE to T and only reverse sets REVERSED to T.
			orderRs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			// The caller's PROGRESS is kept as the target before the stored row is forced to PG; a
			// client sending EX gets a PG row that confirm and then execute advance at the end of
			// this method.
			String targetProgress = orderRs.getNewRecord(0).getField("PROGRESS")
					.getString();
			orderRs.getNewRecord(0).getField("PROGRESS").setString("PG");
			orderRs.getNewRecord(0).getField("REVERSED").setString("F");

			// IS_REV defaults to F; an ordinary order has ORG_CPO_NUM cleared, while a reversing
			// order must name the order it reverses or the add fails with MSG_FIELD_IS_REQUIRED.
			if (orderRs.getNewRecord(0).getField("IS_REV").isNull())
				orderRs.getNewRecord(0).getField("IS_REV").setString("F");

			if (orderRs.getNewRecord(0).getField("IS_REV").getString()
					.equals("F"))
				orderRs.getNewRecord(0).getField("ORG_CPO_NUM").setString(null);
			else if (orderRs.getNewRecord(0).getField("ORG_CPO_NUM").isNull())
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
						.getDefault().getCaption("CPO.ORG_CPO_NUM")));

			// CUST_VALD starts as F and becomes T only after a successful VIP password check
			// below.
			orderRs.getNewRecord(0).getField("CUST_VALD").setString("F");

			// card, session and cardOwnerSystemName are shared by the VIP check and the pay-line
			// checks, so at most one Card is obtained per call and a borrowed session is returned
			// once in the finally block.
			Card card = null;
			ClientSession session = null;
			String cardOwnerSystemName = null;
			try {
				// Step 5. 验证VIP卡密码.
				if (!orderRs.getNewRecord(0).getField("CUST_ID").isNull()
						&& BoolStr
								.getBoolean(parameterMap
										.get("VIP_PASSWORD_VALIDATION"))) {
					// VIP validation runs only for orders with a CUST_ID and with
					// VIP_PASSWORD_VALIDATION on; a wrong password only leaves CUST_VALD at F and
					// does not fail the add.
					String vipPswd = orderRs.getNewRecord(0).getField(
							"CARD_PSWD").getString();
					String vipNum = orderRs.getNewRecord(0).getField(
							"CARD_NUM").getString();

					// The card service is obtained lazily: offline mode builds an RMI stub over a
					// session borrowed from Agency, online mode uses the local CardHome waiter
					// cast to Card.
					if (card == null) {
						if (offline) {
							cardOwnerSystemName = parameterMap
									.get("CUSTOMER_SYSTEM_AGENT_NAME");
							session = Agency.getSession(cardOwnerSystemName);
							RMIProxy rmiProxy = new RMIProxy(session);
							card = rmiProxy.newStub(Card.class);
						} else
							card = (Card) WaiterFactory.getWaiter(CardHome.class);
					}

					if (card.validatePassword(vipNum, vipPswd, vh_message))
						orderRs.getNewRecord(0).getField("CUST_VALD")
								.setString("T");
				}

				// Every line is reset to CARD_VALD F; a line with no card number, a blank one or a
				// lone * keeps F without a check, and any other becomes T only when
				// validatePassword succeeds. confirm later refuses unvalidated lines in point,
				// deposit or EGC modes.
				for (int i = 0; i < orderPayRs.recordCount(); ++i) {
					String depositNum = orderPayRs.getNewRecord(i).getField(
							"CARD_NUM").getString();

					orderPayRs.getNewRecord(i).getField("CARD_VALD")
							.setString("F");

					if (depositNum == null || depositNum.trim().length() <= 0
							|| depositNum.trim().equals("*"))
						continue;

					// Step 6. 验证支付卡密码
					if (card == null) {
						if (offline) {
							cardOwnerSystemName = parameterMap
									.get("CUSTOMER_SYSTEM_AGENT_NAME");
							session = Agency.getSession(cardOwnerSystemName);
							RMIProxy rmiProxy = new RMIProxy(session);
							card = rmiProxy.newStub(Card.class);
						} else
							card = (Card) WaiterFactory.getWaiter(CardHome.class);
					}

					if (card.validatePassword(depositNum, orderPayRs
							.getNewRecord(i).getField("CARD_PSWD").getString(),
							vh_message))
						orderPayRs.getNewRecord(i).getField("CARD_VALD")
								.setString("T");
				}
			} finally {
				// The session is returned only when one was borrowed, which happens only in
				// offline mode; the finally block also runs when validation throws.
				if (cardOwnerSystemName != null && session != null)
					Agency.returnSession(cardOwnerSystemName, session);
			}
			// The header is saved to CPO with CPO_PAY declared as its child, then the same helper
			// is pointed at CPO_PAY for the lines; cpoNum is given as the CPO_NUM key value for
			// both saves.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CPO";
			resolveHelper.childTables = new String[] { "CPO_PAY" };
			resolveHelper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("CPO_NUM", cpoNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// EXTR_ID and EXEC_TIME are left out of the insert because execute is the method that
			// writes them.
			resolveHelper.omitFields = new String[] { "EXTR_ID", "EXEC_TIME" };
			resolveHelper.save(orderRs);

			// With no lines, the header keeps the TTL_PAY_VAL set above, zero by default.
			if (orderPayRs.recordCount() > 0) {
				resolveHelper.table = "CPO_PAY";
				resolveHelper.childTables = null;
				resolveHelper.save(orderPayRs);

				// PAY_VAL of the saved lines is totalled into TTL_PAY_VAL on CPO and copied into
				// the in-memory header so the returned delta matches the stored row; lines of 100
				// and -10 give 90.
				Object[] totals = resolveHelper.aggregate(
						new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
								0, "PAY_VAL",
								"TTL_PAY_VAL") }, "CPO");

				if (orderRs.recordCount() == 1)
					orderRs.getNewRecord(0).getField("TTL_PAY_VAL")
							.setNumber((BigDecimal) totals[0]);
			}

			// The add wedge runs after both saves and before any confirm or execute, keyed by the
			// class-qualified method name.
			WedgeManager.run(
					CustomerPaymentOrderWaiter.class.getName() + ".add", vh_pprNum.value);

			DeltaRecordSet[] sets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			VariantHolder<Object> vh_result = new VariantHolder<Object>();
			vh_result.value = new RecordSet[] { new RecordSet(),
					new RecordSet() };

			// For target CN or EX the returned rows come from the get that confirm and execute
			// perform into vh_result, so they show the order after those steps; for any other
			// target the delta sets are built from the rows just saved.
			if (targetProgress != null && targetProgress.equals("CN")) {
				if (!WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class).confirm(
						vh_pprNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				RecordSetHelper.saveToDeltaRecordSet(
						((RecordSet[]) vh_result.value)[0], sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(
						((RecordSet[]) vh_result.value)[1], sets[1]);
			} else if (targetProgress != null && targetProgress.equals("EX")) {
				CustomerPaymentOrderHome orderHome = WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class);
				if (!orderHome.confirm(vh_pprNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				if (!orderHome.execute(vh_pprNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				RecordSetHelper.saveToDeltaRecordSet(
						((RecordSet[]) vh_result.value)[0], sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(
						((RecordSet[]) vh_result.value)[1], sets[1]);
			} else {
				RecordSetHelper.saveToDeltaRecordSet(orderRs, sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(orderPayRs, sets[1]);
			}

			// vh_deltaRecordSets may be null; reverse passes its own holder through so its caller
			// receives the counter-order's rows.
			if (vh_deltaRecordSets != null)
				vh_deltaRecordSets.value = sets;

			return bRetVal;
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates an order still in PG from delta sets, optionally renaming it, and may then confirm
	 * or execute it. The header set must hold one record in state 2. vh_cpoNum carries the new
	 * number: null keeps p_cpoNum, while a different value renames the order first. EFFECTIVE and
	 * PROGRESS are never written by the save here, so the PROGRESS in the record only chooses
	 * whether confirm or execute runs afterwards.
	 */
	@Override
	public boolean modify(Object p_cpoNum, Object p_deltaRecordSets,
			VariantHolder<Object> vh_cpoNum, VariantHolder<Object> vh_deltaRecordSets,
			VariantHolder<String> vh_message) {
		try {
			DeltaRecordSet orderRs = ((DeltaRecordSet[]) p_deltaRecordSets)[0];
			DeltaRecordSet orderPayRs = ((DeltaRecordSet[]) p_deltaRecordSets)[1];
			boolean bRetVal = true;

			// Step 1. 检查参数，当前客户数据中只能操作当前客户的记录
			if (orderRs.recordCount() != 1
					|| orderRs.getState(0) != 2)
				throw new IllegalArgumentException();

			BigDecimal customerId = orderRs.getNewRecord(0).getField("UNIT_ID")
					.getNumber();
			// The order's UNIT_ID must equal the session OWNER_ID, so a session can change only
			// its own owner's orders.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(customerId))
				throw new IllegalArgumentException();

			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap<String, String> parameterMap = parameterHome
					.getKeysMap(new String[] { "OFFLINE",
							"VIP_PASSWORD_VALIDATION",
							"CUSTOMER_SYSTEM_AGENT_NAME" });

			// Step 2. 检查当前操作员是否拥有相应的操作权限

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_MODIFY", orderRs
							.getNewRecord(0).getField("SHOP_ID").getNumber(),
							vh_message))
				throw new Exception(vh_message.value);

			// Step 3. 处理单号变更并检查单据状态

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// changeKey renames the order in CPO and its CPO_PAY children before the PG test, so
			// the test and the saves below use the new number; a later failure flags the rename
			// for rollback together with everything else.
			if (vh_cpoNum.value == null) {
				vh_cpoNum.value = p_cpoNum;
			} else if (!((String) p_cpoNum).equals((String) vh_cpoNum.value)) { /*
																				 * 主键内容发生了变化
																				 */
				resolveHelper.table = "CPO";
				resolveHelper.childTables = new String[] { "CPO_PAY" };
				resolveHelper.changeKey(p_cpoNum, vh_cpoNum.value);
			}

			String cpoNum = (String) vh_cpoNum.value;

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());
			// The update changes nothing; it touches exactly one row only when the order exists
			// and is still PG, so confirmed or executed orders cannot be modified.
			cmd.prepare("UPDATE CPO SET PROGRESS = PROGRESS WHERE CPO_NUM = :CPO_NUM AND PROGRESS = :PROGRESS ");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("PROGRESS", "PG");
			if (cmd.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Same defaults and operator stamping as in add, except that DOC_DATE is not defaulted
			// and EFFECTIVE and PROGRESS are not touched.
			if (orderRs.getNewRecord(0).getField("TTL_VAL").isNull())
				orderRs.getNewRecord(0).getField("TTL_VAL")
						.setNumber(BigDecimal.ZERO);

			if (orderRs.getNewRecord(0).getField("TTL_PAY_VAL").isNull())
				orderRs.getNewRecord(0).getField("TTL_PAY_VAL")
						.setNumber(BigDecimal.ZERO);

			if (orderRs.getNewRecord(0).getField("PNT_ENC").isNull())
				orderRs.getNewRecord(0).getField("PNT_ENC")
						.setNumber(BigDecimal.ZERO);

			orderRs.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			orderRs.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			orderRs.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			orderRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			orderRs.getNewRecord(0).getField("REVERSED").setString("F");

			if (orderRs.getNewRecord(0).getField("IS_REV").isNull())
				orderRs.getNewRecord(0).getField("IS_REV").setString("F");

			if (orderRs.getNewRecord(0).getField("IS_REV").getString()
					.equals("F"))
				orderRs.getNewRecord(0).getField("ORG_CPO_NUM").setString(null);
			else if (orderRs.getNewRecord(0).getField("ORG_CPO_NUM").isNull())
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
						.getDefault().getCaption("CPO.ORG_CPO_NUM")));

			Card card = null;
			ClientSession session = null;
			String cardOwnerSystemName = null;
			final boolean offline = BoolStr.getBoolean(parameterMap
					.get("OFFLINE"));

			try {
				// Step 4. 验证VIP卡密码.
				if (!orderRs.getNewRecord(0).getField("CUST_ID").isNull()
						&& BoolStr
								.getBoolean(parameterMap
										.get("VIP_PASSWORD_VALIDATION"))) {
					// Unlike add, CUST_VALD is set only when the VIP check runs, to T or F by its
					// result; otherwise the value sent by the client is saved.
					String vipPswd = orderRs.getNewRecord(0).getField(
							"CARD_PSWD").getString();
					String vipNum = orderRs.getNewRecord(0).getField(
							"CARD_NUM").getString();

					if (card == null) {
						if (offline) {
							cardOwnerSystemName = parameterMap
									.get("CUSTOMER_SYSTEM_AGENT_NAME");
							session = Agency.getSession(cardOwnerSystemName);
							RMIProxy rmiProxy = new RMIProxy(session);
							card = rmiProxy.newStub(Card.class);
						} else
							card = (Card) WaiterFactory.getWaiter(CardHome.class);
					}

					if (!card.validatePassword(vipNum, vipPswd, vh_message))
						orderRs.getNewRecord(0).getField("CUST_VALD")
								.setString("F");
					else
						orderRs.getNewRecord(0).getField("CUST_VALD")
								.setString("T");
				}

				// Lines in state 3 are skipped and keep their CARD_VALD; every other line is reset
				// to F and set to T only after a successful password check, as in add.
				for (int i = 0; i < orderPayRs.recordCount(); ++i) {
					if (orderPayRs.getState(i) == 3)
						continue;

					String pswd = orderPayRs.getNewRecord(i).getField(
							"CARD_NUM").getString();

					orderPayRs.getNewRecord(i).getField("CARD_VALD")
							.setString("F");

					if (pswd != null && pswd.trim().length() > 0
							&& !pswd.equals("*")) {
						if (card == null) {
							if (offline) {
								cardOwnerSystemName = parameterMap
										.get("CUSTOMER_SYSTEM_AGENT_NAME");
								session = Agency
										.getSession(cardOwnerSystemName);
								RMIProxy rmiProxy = new RMIProxy(session);
								card = rmiProxy.newStub(Card.class);
							} else
								card = (Card) WaiterFactory.getWaiter(CardHome.class);
						}

						if (card.validatePassword(pswd,
								orderPayRs.getNewRecord(i).getField("CARD_PSWD")
										.getString(), vh_message))
							orderPayRs.getNewRecord(i).getField("CARD_VALD")
									.setString("T");
					}
				}
			} finally {
				if (cardOwnerSystemName != null && session != null)
					Agency.returnSession(cardOwnerSystemName, session);
			}

			// The saves reuse the helper that may have run changeKey, now configured with option 1
			// and cpoNum as the CPO_NUM key value.
			resolveHelper.table = "CPO";
			resolveHelper.childTables = new String[] { "CPO_PAY" };
			resolveHelper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("CPO_NUM", cpoNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// EFFECTIVE and PROGRESS are also omitted, so the stored state only moves through
			// confirm, redo, execute and reverse.
			resolveHelper.omitFields = new String[] { "EXTR_ID", "EXEC_TIME",
					"EFFECTIVE", "PROGRESS" };
			resolveHelper.save(orderRs);

			if (orderPayRs.recordCount() > 0) {
				resolveHelper.table = "CPO_PAY";
				resolveHelper.childTables = null;
				resolveHelper.save(orderPayRs);

				Object[] totals = resolveHelper.aggregate(
						new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
								0, "PAY_VAL",
								"TTL_PAY_VAL") }, "CPO");

				if (orderRs.recordCount() == 1)
					orderRs.getNewRecord(0).getField("TTL_PAY_VAL")
							.setNumber((BigDecimal) totals[0]);
			}

			// PROGRESS is read after the save purely as a target: CN runs confirm, EX runs confirm
			// then execute, and anything else leaves the order in PG.
			String targetProgress = orderRs.getNewRecord(0).getField("PROGRESS")
					.getString();
			VariantHolder<Object> vh_result = new VariantHolder<Object>();
			vh_result.value = new RecordSet[] { new RecordSet(),
					new RecordSet() };

			if (targetProgress != null && targetProgress.equals("CN")) {
				if (!WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class).confirm(
						vh_cpoNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				((RecordSet[]) vh_result.value)[0].getRecord(0).copyTo(
						orderRs.getNewRecord(0), null);
				// After confirm or execute, the reloaded header replaces the new record and
				// refreshPayLines copies the reloaded lines over the matching delta rows, so the
				// returned delta carries values those steps wrote, such as FSCL_DATE and TH_RATE.
				refreshPayLines(((RecordSet[]) vh_result.value)[1], orderPayRs);
			} else if (targetProgress != null && targetProgress.equals("EX")) {
				CustomerPaymentOrderHome orderHome = WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class);
				if (!orderHome.confirm(vh_cpoNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				if (!orderHome.execute(vh_cpoNum.value, vh_result, vh_message))
					throw new Exception(vh_message.value);

				((RecordSet[]) vh_result.value)[0].getRecord(0).copyTo(
						orderRs.getNewRecord(0), null);
				refreshPayLines(((RecordSet[]) vh_result.value)[1], orderPayRs);
			}

			DeltaRecordSet[] sets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };

			// The delta sets are always built from orderRs, which is how the copies above reach
			// the caller.
			RecordSetHelper.saveToDeltaRecordSet(orderRs, sets[0]);
			RecordSetHelper.saveToDeltaRecordSet(orderPayRs, sets[1]);
			vh_deltaRecordSets.value = sets;

			return bRetVal;
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Copies each reloaded pay line onto the delta row with the same LINE_NUM. Rows in state 3 and
	 * rows without a LINE_NUM are skipped, as are rows with no reloaded match, which keep their
	 * own values. Numbers are compared with compareTo, so 2 and 2.00 count as the same line, and
	 * each target row takes the first matching source.
	 */
	private static void refreshPayLines(RecordSet p_source,
			DeltaRecordSet p_target) throws Exception {
		for (int i = 0; i < p_target.recordCount(); ++i) {
			if (p_target.getState(i) == 3)
				continue;
			BigDecimal lineNum = p_target.getNewRecord(i).getField("LINE_NUM")
					.getNumber();
			if (lineNum == null)
				continue;
			for (int j = 0; j < p_source.recordCount(); ++j) {
				BigDecimal srcLineNum = p_source.getRecord(j)
						.getField("LINE_NUM").getNumber();
				if (srcLineNum != null && lineNum.compareTo(srcLineNum) == 0) {
					p_source.getRecord(j).copyTo(p_target.getNewRecord(i), null);
					break;
				}
			}
		}
	}

	/**
	 * Deletes an order and its pay lines when the stored UNIT_ID is the session OWNER_ID, the user
	 * holds CUSTOMER_PAYMENT_ORDER_DELETE for its shop, and PROGRESS is PG or CN, so executed
	 * orders cannot be removed. The order is first read through get, so a missing number fails
	 * there, before the state test, removeByKey and the audit entry.
	 */
	@Override
	public boolean remove(Object p_cpoNum, VariantHolder<String> vh_message) {
		try {
			String cpoNum = (String) p_cpoNum;
			final VariantHolder<Object> vh_result = new VariantHolder<Object>();
			vh_result.value = new RecordSet[] { new RecordSet(),
					new RecordSet() };
			if (!WaiterFactory
					.getWaiter(CustomerPaymentOrderHome.class).get(p_cpoNum,
					vh_result, vh_message))
				throw new RemoteException(vh_message.value);

			BigDecimal cpoUnitId = ((RecordSet[]) vh_result.value)[0]
					.getRecord(0).getField("UNIT_ID").getNumber();

			// Same ownership rule as modify, but tested on the stored UNIT_ID rather than on
			// client data.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(cpoUnitId))
				throw new IllegalArgumentException();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_DELETE",
							((RecordSet[]) vh_result.value)[0].getRecord(0)
									.getField("SHOP_ID").getNumber(), vh_message))
				throw new Exception(vh_message.value);

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			// The no-op update counts one row only for a PG or CN order, which gates the delete.
			cmd.prepare("UPDATE CPO SET PROGRESS = PROGRESS WHERE CPO_NUM = :CPO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) ");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("PROG_1", "PG");
			cmd.setString("PROG_2", "CN");
			if (cmd.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CPO";
			resolveHelper.childTables = new String[] { "CPO_PAY" };
			// removeByKey is given CPO_PAY as child table, so the lines are removed with the
			// header.
			resolveHelper.removeByKey(p_cpoNum);

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_PAYMENT_ORDER_DELETE", new Object[] { cpoNum });

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves an order from PG to CN and prepares it for execution. The state update runs first and
	 * the permission check for the order's shop after it, so a refused user ends in rollback of
	 * the update. The order may then be rejected for having no lines, for naming another
	 * customer's card, or for an unvalidated card line. It also fixes FSCL_DATE and FSCL_UNIT_ID
	 * and may fold a change line into its paying line. With vh_recordset given, the result is the
	 * reloaded order.
	 */
	public boolean confirm(Object p_ppaNum, VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) {
		try {
			String cpoNum = (String) p_ppaNum;

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			cmd.prepare("UPDATE CPO SET PROGRESS = :NEW_PROGRESS WHERE CPO_NUM = :CPO_NUM AND PROGRESS = :PROGRESS ");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("PROGRESS", "PG");
			cmd.setString("NEW_PROGRESS", "CN");
			if (cmd.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			// SHOP_ID is read after the update, so the row is known to exist because the update
			// just touched it.
			cmd.prepare("SELECT SHOP_ID FROM CPO WHERE CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);
			ResultSet rs = cmd.executeQuery();
			rs.next();
			BigDecimal ppaShopId = rs.getBigDecimal("SHOP_ID");
			rs.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_CONFIRM",
							ppaShopId, vh_message))
				throw new Exception(vh_message.value);

			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is a patterned code table looked up with the
			// key CPO; when it yields true, an order with no CPO_PAY rows cannot be confirmed.
			boolean emptyDetailCheck = BoolStr
					.getBoolean(new PatternedCodeTable(parameterHome
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "CPO" }, null));

			if (emptyDetailCheck) {
				cmd.prepare("SELECT COUNT(*) AS CNT FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM");
				cmd.setString("CPO_NUM", cpoNum);
				rs = cmd.executeQuery();
				if (!rs.next() || rs.getInt("CNT") == 0) {
					vh_message.value = MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("CPO"), cpoNum);
					throw new Exception(vh_message.value);
				}
				rs.close();
			}

			// The inner join yields a row only when CARD_NUM exists in CARD; then a customer or
			// owner set on the order must equal the card's, otherwise
			// CARD_NUM_EXCEEDS_CUSTOMER_RANGE. An order without customer or owner passes whatever
			// card it names.
			cmd.prepare("SELECT A.CUST_ID, A.CUST_OWNER_ID, B.CUST_ID AS CUST_ID_1, B.OWNER_ID AS CUST_OWNER_ID_1 FROM CPO A INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM) WHERE A.CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);
			rs = cmd.executeQuery();
			if (rs.next()) {
				BigDecimal cpoCustId = rs.getBigDecimal("CUST_ID");
				BigDecimal cpoCustOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
				BigDecimal depositCustId = rs.getBigDecimal("CUST_ID_1");
				BigDecimal depositCustOwnerId = rs.getBigDecimal("CUST_OWNER_ID_1");

				rs.close();

				if (cpoCustId != null && !cpoCustId.equals(depositCustId)
						|| cpoCustOwnerId != null
						&& !cpoCustOwnerId.equals(depositCustOwnerId))
					throw new Exception(
							messageBundle.getString("CARD_NUM_EXCEEDS_CUSTOMER_RANGE"));
			}

			// TTL_PAY_VAL and IS_REV read here drive the card check and the change-line merge
			// below.
			cmd.prepare("SELECT A.SHOP_ID, A.FSCL_DATE, A.TTL_VAL, A.TTL_PAY_VAL, A.PNT_ENC, A.IS_REV, A.CUST_ID, A.CUST_OWNER_ID, B.CUST_GRD, B.BIRTHDAY, "
					+ "B.DAY_1, B.DAY_2 "
					+ "FROM (CPO A "
					+ " LEFT OUTER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID))"
					+ "WHERE "
					+ " A.CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);

			rs = cmd.executeQuery();
			rs.next();
			BigDecimal cpoShopId = rs.getBigDecimal("SHOP_ID");
			BigDecimal ttlPayVal = rs.getBigDecimal("TTL_PAY_VAL");
			String isRev = rs.getString("IS_REV");

			rs.close();

			VariantHolder<Object> vh_shop = new VariantHolder<Object>();
			ShopHome shopHome = WaiterFactory
					.getWaiter(ShopHome.class);
			vh_shop.value = new RecordSet[] { new RecordSet(), null, null, null, null, null };

			if (!shopHome.get(cpoShopId, vh_shop, vh_message))
				throw new Exception(vh_message.value);

			// The fiscal unit always comes from the shop's current FSCL_UNIT_ID, overwriting the
			// stored one, while FSCL_DATE falls back to DOC_DATE only when empty.
			BigDecimal cpoUnitId = ((RecordSet[]) vh_shop.value)[0].getRecord(0)
					.getField("FSCL_UNIT_ID").getNumber();

			cmd.prepare("UPDATE CPO SET FSCL_DATE = $IIF$(FSCL_DATE IS NULL, DOC_DATE, FSCL_DATE), FSCL_UNIT_ID = :FSCL_UNIT_ID WHERE CPO_NUM = :CPO_NUM");
			cmd.setBigDecimal("FSCL_UNIT_ID", cpoUnitId);
			cmd.setString("CPO_NUM", cpoNum);
			cmd.executeUpdate();

			VariantHolder<Object> vh_payMode = new VariantHolder<Object>();
			PaymentModeHome paymentModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);
			vh_payMode.value = new RecordSet[] { new RecordSet(), null };
			// pointPayModeId stays Global.UNKNOWN_ID when POINT_PAY_MODE_CODE is empty, and then
			// no point mode joins the checked list below.
			BigDecimal pointPayModeId = Global.UNKNOWN_ID;

			String pointPayModeCode = parameterHome
					.getValue("POINT_PAY_MODE_CODE");
			if (pointPayModeCode.length() > 0) {
				if (!paymentModeHome.get(pointPayModeCode, vh_payMode,
						vh_message))
					throw new Exception(vh_message.value);

				pointPayModeId = ((RecordSet[]) vh_payMode.value)[0]
						.getRecord(0).getField("PAY_MODE_ID").getNumber();
			}

			// Reversing orders (IS_REV true) skip this card check entirely.
			if (!BoolStr.getBoolean(isRev)) {
				ArrayList<BigDecimal> depositPayModeIds = new ArrayList<BigDecimal>();

				String depositPayModeCodes = parameterHome
						.getValue("DEPOSIT_PAY_MODE_CODE");
				String egcPayModeCode = parameterHome
						.getValue("EGC_PAY_MODE_CODE");

				if (pointPayModeId.compareTo(Global.UNKNOWN_ID) != 0)
					depositPayModeIds.add(pointPayModeId);

				// DEPOSIT_PAY_MODE_CODE is a ;-separated list whose entries may carry =value after
				// the code; only the trimmed code before = is used and blank entries are skipped,
				// so ' DA = 1;;DB' yields DA and DB.
				for (String exchangeRateDescribe : depositPayModeCodes
						.split(";")) {
					String depositPayModeCode = exchangeRateDescribe.split("=")[0]
							.trim();
					if (depositPayModeCode.length() == 0)
						continue;

					if (!paymentModeHome.get(depositPayModeCode, vh_payMode,
							vh_message))
						throw new Exception(vh_message.value);

					depositPayModeIds.add(((RecordSet[]) vh_payMode.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber());
				}

				if (egcPayModeCode.length() > 0) {
					if (!paymentModeHome.get(egcPayModeCode, vh_payMode,
							vh_message))
						throw new Exception(vh_message.value);

					depositPayModeIds.add(((RecordSet[]) vh_payMode.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber());
				}

				// Pay-mode IDs are numbers written straight into the IN list, e.g. 11,12,15; any
				// line in those modes whose CARD_VALD is not T blocks the confirm with
				// MSG_CARD_MUST_BE_VALIDATED.
				if (depositPayModeIds.size() > 0) {
					String str_modeIds = "";
					for (BigDecimal payModeId : depositPayModeIds) {
						if (str_modeIds.length() > 0)
							str_modeIds += ",";
						str_modeIds += payModeId;
					}

					cmd.prepare("SELECT LINE_NUM FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM AND "
							+ " PAY_MODE_ID IN ("
							+ str_modeIds
							+ ") AND CARD_VALD <> :CARD_VALD");
					cmd.setString("CPO_NUM", cpoNum);
					cmd.setString("CARD_VALD", "T");
					rs = cmd.executeQuery();
					if (rs.next())
						throw new Exception(
								messageBundle.getString("MSG_CARD_MUST_BE_VALIDATED"));
					rs.close();
				}
			}

			// Unless CPO_PAY_CHANGE_SAVED is true, a change line is folded into a paying line. The
			// first returned line with the sign opposite to TTL_PAY_VAL is the change; it is added
			// to the first returned line with the same pay mode, currency and the total's sign,
			// and then deleted. For example, TTL_PAY_VAL 90 with cash lines of 100 and -10 leaves
			// one cash line of 90. A zero total skips the step, and nothing changes when no such
			// paying line exists.
			if (!BoolStr.getBoolean(parameterHome
					.getValue("CPO_PAY_CHANGE_SAVED"))
					&& ttlPayVal.compareTo(BigDecimal.ZERO) != 0) {
				String sql = "SELECT LINE_NUM, PAY_MODE_ID, CURR_ID, ORG_PAY_VAL, PAY_VAL FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM";

				if (ttlPayVal.compareTo(BigDecimal.ZERO) > 0)
					sql += " AND PAY_VAL < 0";
				else
					sql += " AND PAY_VAL > 0";

				cmd.prepare(sql);
				cmd.setString("CPO_NUM", cpoNum);

				rs = cmd.executeQuery();

				BigDecimal changeLineNum = null;
				BigDecimal changePayModeId = null;
				BigDecimal changeCurrId = null;
				BigDecimal changeOrgPayVal = null;
				BigDecimal changePayVal = null;

				if (rs.next()) {
					changeLineNum = rs.getBigDecimal("LINE_NUM");
					changePayModeId = rs.getBigDecimal("PAY_MODE_ID");
					changeCurrId = rs.getBigDecimal("CURR_ID");
					changeOrgPayVal = rs.getBigDecimal("ORG_PAY_VAL");
					changePayVal = rs.getBigDecimal("PAY_VAL");
				}

				rs.close();

				sql = "SELECT LINE_NUM FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM AND PAY_MODE_ID = :PAY_MODE_ID AND CURR_ID = :CURR_ID";
				if (ttlPayVal.compareTo(BigDecimal.ZERO) > 0)
					sql += " AND PAY_VAL > 0";
				else
					sql += " AND PAY_VAL < 0";

				cmd.prepare(sql);
				cmd.setString("CPO_NUM", cpoNum);
				cmd.setBigDecimal("PAY_MODE_ID", changePayModeId);
				cmd.setBigDecimal("CURR_ID", changeCurrId);

				RecordSet recordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(cmd.executeQuery(), recordSet);

				if (recordSet.recordCount() > 0) {
					cmd.prepare("UPDATE CPO_PAY SET ORG_PAY_VAL = ORG_PAY_VAL + :ORG_PAY_VAL, PAY_VAL = PAY_VAL + :PAY_VAL "
							+ " WHERE CPO_NUM = :CPO_NUM AND LINE_NUM = :LINE_NUM");

					cmd.setBigDecimal("ORG_PAY_VAL", changeOrgPayVal);
					cmd.setBigDecimal("PAY_VAL", changePayVal);
					cmd.setString("CPO_NUM", cpoNum);
					cmd.setBigDecimal("LINE_NUM", recordSet.getRecord(0)
							.getField("LINE_NUM").getNumber());

					cmd.executeUpdate();
					cmd.prepare("DELETE FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM AND LINE_NUM = :LINE_NUM");
					cmd.setString("CPO_NUM", cpoNum);
					cmd.setBigDecimal("LINE_NUM", changeLineNum);
					cmd.executeUpdate();
				}
			}

			// With vh_recordset null the method returns true without reading; otherwise it returns
			// get's result, fetched through the CustomerPaymentOrderHome waiter.
			return vh_recordset == null ? true
					: WaiterFactory.getWaiter(CustomerPaymentOrderHome.class).get(p_ppaNum, vh_recordset, vh_message);
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a confirmed order from CN back to PG so it can be modified again; the permission check
	 * for its shop runs after the update, so a refusal is undone through the rollback flag. Only
	 * PROGRESS changes: FSCL_UNIT_ID, FSCL_DATE and any merged change line keep what confirm
	 * wrote.
	 */
	public boolean redo(Object p_ppaNum, VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) {
		try {
			String cpoNum = (String) p_ppaNum;

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			cmd.prepare("UPDATE CPO SET PROGRESS = :NEW_PROGRESS WHERE  CPO_NUM = :CPO_NUM AND PROGRESS = :PROGRESS ");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("PROGRESS", "CN");
			cmd.setString("NEW_PROGRESS", "PG");
			if (cmd.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			cmd.prepare("SELECT SHOP_ID FROM CPO WHERE CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);
			ResultSet rs = cmd.executeQuery();
			rs.next();
			BigDecimal ppaShopId = rs.getBigDecimal("SHOP_ID");
			rs.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_REDO",
							ppaShopId, vh_message))
				throw new Exception(vh_message.value);

			return vh_recordset == null ? true
					: WaiterFactory.getWaiter(CustomerPaymentOrderHome.class)
							.get(p_ppaNum, vh_recordset, vh_message);
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves an order from CN to EX, marks it EFFECTIVE, stamps the executor and time, and posts
	 * its pay lines: deposit-mode lines update deposit balances, EGC-mode lines consume, recover
	 * or generate EGC, point-mode lines update point balances, and shops with CC_ENABLED book
	 * per-mode totals to cashier cash. It then computes PAY_TH_VAL, may queue a customer message,
	 * and pays a linked CUO order. A failure at any step flags TxUnit for rollback after the state
	 * change and earlier bookings have been issued.
	 */
	public boolean execute(Object p_ppaNum/*
											 * cpoNum
											 */, VariantHolder<Object> vh_recordset,
			VariantHolder<String> vh_message) {
		try {
			// The execute permission is checked against Global.UNKNOWN_ID rather than the order's
			// shop, unlike the other state changes.
			String cpoNum = (String) p_ppaNum;

			// Step 0. 检查当前操作员是否拥有相应的操作权限
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_EXECUTE",
							Global.UNKNOWN_ID, vh_message))
				throw new Exception(vh_message.value);

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			// Step 1. 改变CPO的记录状态，补上执行人，执行日期和生效标记
			cmd.prepare("UPDATE CPO SET PROGRESS = :NEW_PROGRESS, "
					+ "EFFECTIVE = :NEW_EFFECTIVE,"
					+ "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME "
					+ "WHERE CPO_NUM = :CPO_NUM AND PROGRESS = :PROGRESS ");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("PROGRESS", "CN");
			cmd.setString("NEW_PROGRESS", "EX");
			cmd.setString("NEW_EFFECTIVE", "T");
			cmd.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			cmd.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
			// The update both tests and changes state: zero rows means the order is not CN, and
			// the order cannot be executed twice.
			if (cmd.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			cmd.prepare("SELECT A.FSCL_DATE, A.FSCL_UNIT_ID, A.UNIT_ID, A.SHOP_ID, A.RCC_ID, A.CARD_NUM, "
					+ "$IIF$(A.CUST_ID IS NULL, B.CUST_ID, A.CUST_ID) AS CUST_ID, "
					+ "$IIF$(A.CUST_OWNER_ID IS NULL, B.OWNER_ID, A.CUST_OWNER_ID) AS CUST_OWNER_ID, "
					+ "A.IS_REV, A.ORG_CPO_NUM, A.REMARKS "
					+ "FROM CPO A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM) "
					+ "WHERE A.CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);

			ResultSet rs = cmd.executeQuery();
			rs.next();
			// docDate is the order's FSCL_DATE, which confirm filled from DOC_DATE when it was
			// empty; every booking below uses it as the posting date.
			Date docDate = rs.getDate("FSCL_DATE");
			BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");
			String rccId = rs.getString("RCC_ID");
			String isReversed = rs.getString("IS_REV");
			String orgCPONum = rs.getString("ORG_CPO_NUM");

			rs.close();

			VariantHolder<Object> vh_shop = new VariantHolder<Object>();
			ShopHome shopHome = WaiterFactory
					.getWaiter(ShopHome.class);
			// Only slot 0 of the six-slot array gets a RecordSet, since only the shop header is
			// read here.
			vh_shop.value = new RecordSet[] { new RecordSet(), null, null, null, null, null };

			if (!shopHome.get(shopId, vh_shop, vh_message))
				throw new Exception(vh_message.value);

			// Step 2. 检查会计日期是否在店铺的会计日期范围内

			if (docDate.compareTo(((RecordSet[]) vh_shop.value)[0]
					.getRecord(0).getField(
							"FSCL_DATE").getDate()) < 0)
				throw new Exception(
						messageBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));

			// SHOP_FISCAL_DATE_RANGE holds 'min,max' day offsets from today's date part; '-3,0'
			// accepts a fiscal date from three days ago up to today. A blank value or one without
			// a comma disables the check, and a non-integer part throws NumberFormatException and
			// fails the execute.
			String fscdDateRange = parameterHome
					.getValue("SHOP_FISCAL_DATE_RANGE"); // min,max
			if (fscdDateRange != null && fscdDateRange.trim().length() > 0) {
				String[] minmax = fscdDateRange.trim().split(",");
				if (minmax.length > 1) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(DateUtilities.getDateSection(now));
					calendar.add(Calendar.DATE, Integer.parseInt(minmax[0]));
					Date min = calendar.getTime();

					calendar.setTime(DateUtilities.getDateSection(now));
					calendar.add(Calendar.DATE, Integer.parseInt(minmax[1]));
					Date max = calendar.getTime();

					if (docDate.compareTo(min) < 0 || docDate.compareTo(max) > 0)
						throw new Exception(
								messageBundle
										.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
				}
			}

			// The shop must be in status A at execution time, checked after the fiscal-date
			// limits.
			if (!((RecordSet[]) vh_shop.value)[0].getRecord(0).getField(
					"SHOP_STATUS").getString().equals("A"))
				throw new Exception(
						messageBundle.getString("MSG_SHOP_MUST_BE_ACTIVE"));

			// Step 3. 检查RCC的日期范围

			if (!WaiterFactory
					.getWaiter(RetailSettleHome.class).checkStatus(rccId,
					fsclUnitId, docDate, vh_message))
				throw new Exception(vh_message.value);

			// Step 4. 取表头信息
			cmd.prepare("SELECT CUST_ID, CUST_OWNER_ID, REL_DOC_TYPE, REL_DOC_NUM, TTL_VAL, OPR_ID, REMARKS FROM CPO WHERE CPO_NUM = :CPO_NUM ");
			// REMARKS is copied into every balance posting below, and OPR_ID, the order's operator
			// rather than the executor, is used as the cashier for cash bookings.
			cmd.setString("CPO_NUM", cpoNum);
			rs = cmd.executeQuery();
			rs.next();
			String relDocType = rs.getString("REL_DOC_TYPE");
			String relDocNum = rs.getString("REL_DOC_NUM");
			BigDecimal cpoCustId = rs.getBigDecimal("CUST_ID");
			BigDecimal cpoCustOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
			BigDecimal cpoTtlVal = rs.getBigDecimal("TTL_VAL");
			BigDecimal cpoOprId = rs.getBigDecimal("OPR_ID");
			String cpoRemarks = rs.getString("REMARKS");

			rs.close();

			// Step 5. 检查各种支付模式的设定
			VariantHolder<Object> vh_payMode = new VariantHolder<Object>();
			PaymentModeHome paymentModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);
			// payModeCodes catches one code configured in two roles: HashSet.add returns false for
			// a duplicate, which clears bRet. POINT_PAY_MODE_CODE P with DEPOSIT_PAY_MODE_CODE
			// 'D;P' ends in MSG_ERROR_IN_PAY_MODE_SETTING.
			HashSet<String> payModeCodes = new HashSet<String>();
			boolean bRet = true;
			BigDecimal pointPayModeId = Global.UNKNOWN_ID;

			String pointPayModeCode = parameterHome
					.getValue("POINT_PAY_MODE_CODE");
			if (pointPayModeCode.length() > 0) {
				vh_payMode.value = new RecordSet[] { new RecordSet(), null };

				if (!paymentModeHome.get(pointPayModeCode, vh_payMode,
						vh_message))
					throw new Exception(vh_message.value);

				pointPayModeId = ((RecordSet[]) vh_payMode.value)[0]
						.getRecord(0).getField("PAY_MODE_ID").getNumber();
				bRet &= payModeCodes.add(pointPayModeCode);
			}

			ArrayList<BigDecimal> depositPayModeIds = new ArrayList<BigDecimal>();
			for (String exchangeRateDescribe : parameterHome
					.getValue("DEPOSIT_PAY_MODE_CODE").split(";")) {
				String depositPayModeCode = exchangeRateDescribe.split("=")[0]
						.trim();
				if (depositPayModeCode.length() == 0)
					continue;

				if (!paymentModeHome.get(depositPayModeCode, vh_payMode,
						vh_message))
					throw new Exception(vh_message.value);

				depositPayModeIds.add(((RecordSet[]) vh_payMode.value)[0]
						.getRecord(0).getField("PAY_MODE_ID").getNumber());
				bRet &= payModeCodes.add(depositPayModeCode);
			}

			// egcPayModeId stays Global.UNKNOWN_ID when EGC_PAY_MODE_CODE is empty.
			BigDecimal egcPayModeId = Global.UNKNOWN_ID;
			String egcPayModeCode = parameterHome
					.getValue("EGC_PAY_MODE_CODE");
			if (egcPayModeCode.length() > 0) {
				if (!paymentModeHome.get(egcPayModeCode, vh_payMode,
						vh_message))
					throw new Exception(vh_message.value);

				egcPayModeId = ((RecordSet[]) vh_payMode.value)[0].getRecord(0)
						.getField("PAY_MODE_ID").getNumber();
				bRet &= payModeCodes.add(egcPayModeCode);
			}

			if (!bRet)
				throw new Exception(
						messageBundle.getString("MSG_ERROR_IN_PAY_MODE_SETTING"));

			// Lines are read once together with the card's customer, owner and DA_ID and the
			// customer's BRAND_ID, and every posting loop below walks this same set.
			RecordSet orderPayRs = new RecordSet();
			cmd.prepare("SELECT A.*, B.CUST_ID, B.OWNER_ID, B.DA_ID, C.BRAND_ID FROM ((CPO_PAY A "
					+ "LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) "
					+ "LEFT OUTER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.OWNER_ID = C.OWNER_ID)) WHERE A.CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);
			RecordSetHelper.loadFromResultSet(cmd.executeQuery(), orderPayRs);

			// Step 6. 增减预付款账户余额
			DepositAccountBookerHome depositHome = WaiterFactory
					.getWaiter(DepositAccountBookerHome.class);
			// Only lines whose mode is in depositPayModeIds are posted here, and that list holds
			// the DEPOSIT_PAY_MODE_CODE entries only, not the point or EGC modes. Each line posts
			// ORG_PAY_VAL to the card's DA_ID account and writes the TH_RATE returned by
			// updateBalance back onto that line.
			for (int i = 0; i < orderPayRs.recordCount(); ++i) {
				Record rorderPay = orderPayRs.getRecord(i);

				boolean isDepositPayMode = false;
				BigDecimal payModeId = rorderPay.getField("PAY_MODE_ID")
						.getNumber();
				for (BigDecimal depositPayModeId : depositPayModeIds) {
					if (depositPayModeId.compareTo(payModeId) == 0) {
						isDepositPayMode = true;
						break;
					}
				}

				if (!isDepositPayMode)
					continue;

				VariantHolder<Object> vh_th_rate = new VariantHolder<Object>();
				if (!depositHome
						.updateBalance(
								unitId,
								rorderPay.getField("DA_ID").getNumber(),
								fsclUnitId,
								docDate,
								rorderPay.getField("CARD_NUM").getString(),
								"CPO", Global.GLOBAL_ID, cpoNum,
								BigDecimal.ZERO, null,
								rorderPay.getField("ORG_PAY_VAL").getNumber(),
								cpoRemarks, (VariantHolder) vh_th_rate, vh_message))
					throw new Exception(vh_message.value);

				cmd.prepare("UPDATE CPO_PAY SET TH_RATE = :TH_RATE "
						+ "WHERE CPO_NUM = :CPO_NUM AND LINE_NUM = :LINE_NUM");
				cmd.setBigDecimal("TH_RATE", (BigDecimal) vh_th_rate.value);
				cmd.setString("CPO_NUM", cpoNum);
				cmd.setBigDecimal("LINE_NUM",
						orderPayRs.getRecord(i).getField("LINE_NUM")
								.getNumber());
				cmd.executeUpdate();

			}

			// Step 6.1 处理电子券账户
			for (int i = 0; i < orderPayRs.recordCount(); ++i) {
				// EGC lines are routed by the sign of ORG_PAY_VAL: positive calls consumeEgc,
				// passing SWF_NUM as a single ID when it is non-empty; negative on a reversing
				// order calls recoverEgc with ORG_CPO_NUM as the original document; negative on an
				// ordinary order calls generateEgc with the negated amount, so -50 becomes 50. A
				// zero amount books nothing.
				Record rorderPay = orderPayRs.getRecord(i);

				if (!(rorderPay.getField("PAY_MODE_ID").getNumber()
						.compareTo(egcPayModeId) == 0))
					continue;

				VariantHolder<Object> vh_trxNo = new VariantHolder<Object>();
				int compareResult = rorderPay.getField("ORG_PAY_VAL")
						.getNumber().compareTo(BigDecimal.ZERO);
				if (compareResult > 0) {
					if (!depositHome
							.consumeEgc(
									unitId,
									rorderPay.getField("DA_ID").getNumber(),
									rorderPay.getField("SWF_NUM").getString()
											.length() == 0 ? null
											: new BigDecimal[] { new BigDecimal(
													rorderPay.getField(
															"SWF_NUM")
															.getString()) },
									fsclUnitId,
									docDate,
									rorderPay.getField("CARD_NUM").getString(),
									"DPB", shopId, cpoNum,
									rorderPay.getField("ORG_PAY_VAL")
											.getNumber(), cpoRemarks,
									(VariantHolder) vh_trxNo, vh_message))
						throw new Exception(vh_message.value);
				} else if (compareResult < 0
						&& BoolStr.getBoolean(isReversed)) {
					if (!depositHome.recoverEgc(unitId,
							rorderPay.getField("DA_ID").getNumber(),
							fsclUnitId, docDate, rorderPay.getField(
									"CARD_NUM").getString(), "DPB",
							shopId, cpoNum, shopId, orgCPONum, (VariantHolder) vh_trxNo,
							vh_message))
						throw new Exception(vh_message.value);
				} else if (compareResult < 0
						&& !BoolStr.getBoolean(isReversed)) {
					if (!depositHome
							.generateEgc(unitId, rorderPay.getField("DA_ID")
									.getNumber(), fsclUnitId, docDate,
									null, rorderPay.getField("CARD_NUM")
											.getString(), "DPB", shopId,
									cpoNum, rorderPay.getField("ORG_PAY_VAL")
											.getNumber().negate(),
									cpoRemarks, (VariantHolder) vh_trxNo, vh_message))
						throw new Exception(vh_message.value);
				}
			}

			// Step 7. 增减积分账户的积分
			boolean brandControl = BoolStr.getBoolean(parameterHome
					.getValue("CUSTOMER_BRAND_CONTROL"));
			// The CPO_BRAND insert is prepared once before the loop with CPO_NUM bound, and only
			// BRAND_ID and PNT_ENC are rebound per line; cmd is not re-prepared inside the loop,
			// so the insert stays valid across iterations.
			PointAccountBookerHome pointHome = WaiterFactory
					.getWaiter(PointAccountBookerHome.class);

			cmd.prepare("INSERT INTO CPO_BRAND(CPO_NUM, BRAND_ID, PNT_ENC) "
					+ "VALUES(:CPO_NUM, :BRAND_ID, :PNT_ENC)");
			cmd.setString("CPO_NUM", cpoNum);

			for (int i = 0; i < orderPayRs.recordCount(); ++i) {
				Record rorderPay = orderPayRs.getRecord(i);

				if (!(rorderPay.getField("PAY_MODE_ID").getNumber()
						.compareTo(pointPayModeId) == 0))
					continue;

				// Point lines post ORG_PAY_VAL to the card's customer and owner; with
				// CUSTOMER_BRAND_CONTROL on, the customer's BRAND_ID is passed and a CPO_BRAND row
				// records the amount for each line.
				if (!pointHome.updateBalance(unitId, rorderPay.getField(
						"CUST_ID").getNumber(), rorderPay.getField(
						"OWNER_ID").getNumber(), brandControl ? rorderPay
						.getField("BRAND_ID").getString() : null, fsclUnitId,
						docDate, rorderPay.getField("CARD_NUM").getString(),
						"CPO", Global.GLOBAL_ID, cpoNum,
						BigDecimal.ZERO, rorderPay.getField("ORG_PAY_VAL")
								.getNumber(), cpoRemarks, vh_message))
					throw new Exception(vh_message.value);
				if (brandControl) {
					cmd.setString("BRAND_ID", rorderPay.getField("BRAND_ID")
							.getString());
					cmd.setBigDecimal("PNT_ENC", rorderPay.getField(
							"ORG_PAY_VAL").getNumber());
					cmd.executeUpdate();
				}
			}

			// Step 8. 更新收银现金账户的余额
			boolean ccEnabled = false;
			// A missing shop row or a CC_ENABLED value that is not true skips the cashier-cash
			// booking.
			cmd.prepare("SELECT CC_ENABLED FROM SHOP WHERE SHOP_ID = :SHOP_ID");
			cmd.setBigDecimal("SHOP_ID", shopId);
			rs = cmd.executeQuery();
			if (rs.next())
				ccEnabled = BoolStr.getBoolean(rs.getString("CC_ENABLED"));
			rs.close();

			if (ccEnabled) {
				String excludedPayModeIds = "";

				// CASHIER_CASH_EXCLUDED_PAY_MODES is a ;-separated list of codes; each entry is
				// looked up as given and its ID excluded from the sums below.
				String excludedPayModeCodes = parameterHome
						.getValue("CASHIER_CASH_EXCLUDED_PAY_MODES");
				if (excludedPayModeCodes.length() > 0) {
					vh_payMode.value = new RecordSet[] { new RecordSet(), null };

					for (String payModeCode : excludedPayModeCodes.split(";")) {
						if (!paymentModeHome.get(payModeCode, vh_payMode,
								vh_message))
							throw new Exception(vh_message.value);

						BigDecimal payModeId = ((RecordSet[]) vh_payMode.value)[0]
								.getRecord(0).getField("PAY_MODE_ID")
								.getNumber();
						if (excludedPayModeIds.length() > 0)
							excludedPayModeIds += ",";

						excludedPayModeIds += payModeId;
					}
				}

				CashierCashBookerHome cashierCashHome = WaiterFactory
						.getWaiter(CashierCashBookerHome.class);
				// ORG_PAY_VAL is summed per pay mode and currency, so cash lines of 60 and 40 in
				// one currency book a single amount of 100.
				cmd.prepare("SELECT A.PAY_MODE_ID, A.CURR_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL "
						+ "FROM CPO_PAY A "
						+ "WHERE A.CPO_NUM = :CPO_NUM "
						+ (excludedPayModeIds.length() > 0 ? "AND A.PAY_MODE_ID NOT IN ("
								+ excludedPayModeIds + ") "
								: "") + "GROUP BY A.PAY_MODE_ID, A.CURR_ID");
				cmd.setString("CPO_NUM", cpoNum);
				rs = cmd.executeQuery();
				while (rs.next()) {
					if (!cashierCashHome.updateBalance(shopId,
							cpoOprId, rs.getBigDecimal("PAY_MODE_ID"),
							rs.getBigDecimal("CURR_ID"),
							rs.getBigDecimal("PAY_VAL"), vh_message))
						throw new Exception(vh_message.value);
				}
				rs.close();
			}

			// Step 9. 计算 PAY_TH_VAL
			DocumentCalculator.paymentTakeHome(TxUnit.getConnection(),
					shopId, "CPO", "CPO_PAY",
					new String[] { "CPO_NUM" },
					new Object[] { cpoNum }, "PAY_TH_VAL");

			// Step 10. 发送短消息
			if (cpoCustId != null && cpoCustId.compareTo(Global.GLOBAL_ID) != 0) {
				// Messaging runs only for an order with a customer other than Global.GLOBAL_ID,
				// and its parameters are looked up with the customer's owner as qualifier.
				HashMap<String, Object> qualifiers = new HashMap<String, Object>();
				qualifiers.put("OWNER_ID", cpoCustOwnerId);

				// A ; is appended so that searching for ORDER_PAY; matches a whole entry:
				// 'sale;order_pay' becomes 'SALE;ORDER_PAY;', which contains it.
				String triggerTiming = parameterHome.getValueByEnv(
						"CUSTOMER_SMS_TRIGGER_POINTS", qualifiers)
						.toUpperCase()
						+ ';';

				String trigerName = "ORDER_PAY";

				if (triggerTiming.indexOf(trigerName + ';') >= 0) {
					String ways = new PatternedCodeTable(parameterHome
							.getValueByEnv("CUSTOMER_SMS_WAYS", qualifiers)).get(
							new String[] { trigerName }, null);
					// CUSTOMER_SMS_WAYS gives the channels for ORDER_PAY joined by +, defaulting
					// to SMS; 'SMS+EMAIL' sends to the mobile number and to the customer's EMAIL
					// entry from CUST_EA.
					if (ways == null || ways.length() == 0)
						ways = "SMS";

					String[] waysArray = ways.split("\\+");

					cmd.prepare("SELECT A.SMS_ENABLED, A.REG_UNIT_ID, A.PNT_AVL, A.RATING_PNT, "
							+ "B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME, "
							+ "D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM "
							+ "FROM ((CUST A "
							+ "LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "
							+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
					cmd.setBigDecimal("CUST_ID", cpoCustId);
					cmd.setBigDecimal("OWNER_ID", cpoCustOwnerId);

					rs = cmd.executeQuery();
					String mobileNum = null;
					String custNum = null;
					String custName = null;
					String svUnitCode = null;
					String svTelNum = null;
					BigDecimal pntAvl = null;
					BigDecimal ratingPnt = null;

					BigDecimal regUnitId = null;
					StringBuffer addresses = new StringBuffer();
					// The mobile number is kept only when SMS_ENABLED is true; the other customer
					// fields are read either way.
					if (rs.next()) {
						if (BoolStr.getBoolean(rs.getString("SMS_ENABLED")))
							mobileNum = rs.getString("MOBILE_NUM");
						custNum = rs.getString("CUST_NUM");
						custName = rs.getString("CUST_NAME");
						pntAvl = rs.getBigDecimal("PNT_AVL");
						ratingPnt = rs.getBigDecimal("RATING_PNT");

						regUnitId = rs.getBigDecimal("REG_UNIT_ID");
						svUnitCode = rs.getString("SV_UNIT_CODE");
						svTelNum = rs.getString("SV_TEL_NUM");
					}
					rs.close();

					RecordSet eaRecordSet = new RecordSet();
					cmd.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
					cmd.setBigDecimal("CUST_ID", cpoCustId);
					cmd.setBigDecimal("OWNER_ID", cpoCustOwnerId);
					RecordSetHelper
							.loadFromResultSet(cmd.executeQuery(), eaRecordSet);

					int index = -1;
					// Addresses are joined with ;, SMS entries as bare numbers and other channels
					// as channel:address, e.g. <mobile>;EMAIL:<address>; a channel with no CUST_EA
					// row for the customer is skipped.
					for (String way : waysArray) {
						if (way.equals("SMS")) {
							if (mobileNum != null && mobileNum.length() > 0) {
								addresses
										.append(addresses.length() > 0 ? ";" : "");
								addresses.append(mobileNum);
							}
							continue;
						}

						index = eaRecordSet.locate(0, "EA_TYPE", way, 0);
						if (index >= 0) {
							String address = eaRecordSet.getRecord(index)
									.getField("EA_ID")
									.getString();
							addresses
									.append(addresses.length() > 0 ? ";" : "");
							addresses.append(way).append(":").append(address);
						}
					}
					if (addresses != null && addresses.toString().length() > 0) {
						// PNT_ENC in the message is the sum of point-mode lines, zero when there
						// are none or the sum is null.
						BigDecimal pntEnc = BigDecimal.ZERO;
						cmd.prepare("SELECT SUM(ORG_PAY_VAL) AS VAL FROM CPO_PAY WHERE CPO_NUM = :CPO_NUM AND PAY_MODE_ID = :PAY_MODE_ID");
						cmd.setString("CPO_NUM", cpoNum);
						cmd.setBigDecimal("PAY_MODE_ID", pointPayModeId);
						rs = cmd.executeQuery();
						if (rs.next()) {
							pntEnc = rs.getBigDecimal("VAL");
							if (pntEnc == null)
								pntEnc = BigDecimal.ZERO;
						}
						rs.close();

						String senderRole = new PatternedCodeTable(
								parameterHome.getValueByEnv(
										"CUSTOMER_SMS_SENDER", qualifiers)).get(
								new String[] { trigerName }, null);
						// CUSTOMER_SMS_SENDER for ORDER_PAY chooses the sending unit: BIZ_UNIT_SA
						// uses the order's UNIT_ID, REG_UNIT_SA the customer's registration unit
						// or the owner when that is null, and any other value falls back to
						// OWNER_SA, the customer's owner.
						if (senderRole == null
								|| !(senderRole.equalsIgnoreCase("REG_UNIT_SA") || senderRole
										.equalsIgnoreCase("BIZ_UNIT_SA")))
							senderRole = "OWNER_SA";
						if (regUnitId == null)
							regUnitId = cpoCustOwnerId;

						BigDecimal senderUnitId = senderRole
								.equalsIgnoreCase("BIZ_UNIT_SA") ? unitId
								: senderRole.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId
										: cpoCustOwnerId; // OWNER_SA

						SmsQueueHome smsQueueHome = WaiterFactory
								.getWaiter(SmsQueueHome.class);
						HashMap<String, Object> inputRecord = new HashMap<String, Object>();
						VariantHolder<Object> vh_smsQueue = new VariantHolder<Object>();

						HashMap<String, Object> symbols = new HashMap<String, Object>();
						symbols.put("CUST_NUM", custNum);
						symbols.put("CUST_NAME", custName);
						symbols.put("SV_UNIT_CODE", svUnitCode);
						symbols.put("SV_TEL_NUM", svTelNum);
						symbols.put("TX_TIME",
								new SimpleDateFormat("yyyy-MM-dd kk:mm:ss")
										.format(now));
						// Amounts are rounded half-up to two places, so 12.345 shows as 12.35.
						symbols.put("TTL_VAL", cpoTtlVal.setScale(2,
								BigDecimal.ROUND_HALF_UP));
						symbols.put("PNT_ENC", pntEnc.setScale(2,
								BigDecimal.ROUND_HALF_UP));
						symbols.put("PNT_AVL", pntAvl);
						symbols.put("RATING_PNT", ratingPnt);

						String templet = WaiterFactory
								.getWaiter(SysCodeHome.class).getCodeDescription(
								"CUST_SMS_TEMPLET", trigerName);

						// Each {NAME} in the CUST_SMS_TEMPLET text for ORDER_PAY is replaced by
						// its symbol value, names with no or null value vanish, and the text
						// between symbols is copied as is. 'Paid {TTL_VAL}{X}' with TTL_VAL 12.345
						// gives 'Paid 12.35'.
						SymbolParser sp = new SymbolParser(templet, '{', '}');
						int startIndex = 0;
						String content = "";
						while (sp.find()) {
							content += templet.substring(startIndex, sp
									.getBeginIndex());
							Object symbolValue = symbols.get(sp.getNet());
							if (symbolValue != null)
								content += symbolValue;

							startIndex = sp.getEndIndex();
						}
						content += templet.substring(startIndex);

						// SNDR_ID is left null and TO_NUM carries the whole ;-joined address list,
						// so one queue entry serves every channel.
						inputRecord.put("UNIT_ID", senderUnitId);
						inputRecord.put("SNDR_ID", null);
						inputRecord.put("TO_NUM", addresses.toString());
						inputRecord.put("CONTENT", content);

						smsQueueHome.post(inputRecord, vh_smsQueue, vh_message);
					}
				}
			}

			// Step 11. 支付客户订单
			if ("CUO".equals(relDocType) && relDocNum != null && relDocNum.length() > 0) {
				// The related order is paid only when REL_DOC_TYPE is CUO and a number is set; the
				// CPO row is reloaded so CustomerOrderHome.pay sees the PAY_TH_VAL computed in
				// step 9.
				RecordSet rs_orderPaid = new RecordSet();
				cmd.prepare("SELECT CPO_NUM, TTL_PAY_VAL, PAY_TH_VAL FROM CPO WHERE CPO_NUM = :CPO_NUM");
				cmd.setString("CPO_NUM", cpoNum);
				RecordSetHelper.loadFromResultSet(cmd.executeQuery(), rs_orderPaid);

				if (!WaiterFactory.getWaiter(CustomerOrderHome.class).pay(relDocNum, rs_orderPaid, vh_message))
					throw new Exception(vh_message.value);
			}

			// The audit entry and the execute wedge run only after every booking has succeeded.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_PAYMENT_ORDER_EXECUTE", new Object[] { cpoNum });

			WedgeManager.run(
					CustomerPaymentOrderWaiter.class.getName() + ".execute", p_ppaNum);

			return vh_recordset == null ? true
					: WaiterFactory
							.getWaiter(CustomerPaymentOrderHome.class).get(
							p_ppaNum, vh_recordset, vh_message);
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses an executed order by marking it REVERSED and adding a counter-order. The mark is
	 * set only when REVERSED is F and EFFECTIVE is T, so an order is reversed at most once and
	 * only after execute. The counter-order is the original read through get with amounts negated,
	 * PAY_TH_VAL zeroed, REF_NUM cleared, IS_REV T and ORG_CPO_NUM pointing back. p_filter must
	 * not be null; a non-empty REMARKS in it replaces the copied remarks.
	 */
	@Override
	public boolean reverse(Object p_cpoNum, HashMap<String, Object> p_filter,
			VariantHolder<Object> vh_result, VariantHolder<Object> vh_deltaRecordSets,
			VariantHolder<String> vh_message) {
		try {
			String cpoNum = (String) p_cpoNum;

			NamedStatement cmd = new NamedStatement(
					TxUnit.getConnection());

			cmd.prepare("SELECT SHOP_ID FROM CPO WHERE CPO_NUM = :CPO_NUM");
			cmd.setString("CPO_NUM", cpoNum);
			ResultSet rs = cmd.executeQuery();
			rs.next();
			BigDecimal ppaShopId = rs.getBigDecimal("SHOP_ID");
			rs.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "CUSTOMER_PAYMENT_ORDER_REVERSE",
							ppaShopId, vh_message))
				throw new Exception(vh_message.value);

			// Step 2. 修改本单据的反冲标记
			cmd.prepare("UPDATE CPO SET REVERSED = :NEW_REVERSED WHERE CPO_NUM = :CPO_NUM AND REVERSED = :REVERSED AND EFFECTIVE = :EFFECTIVE");
			cmd.setString("CPO_NUM", cpoNum);
			cmd.setString("NEW_REVERSED", "T");
			cmd.setString("REVERSED", "F");
			cmd.setString("EFFECTIVE", "T");
			if (cmd.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REVERSED"), DataModel
						.getDefault().getCaption("CPO"), cpoNum));

			CustomerPaymentOrderHome cpoHome = WaiterFactory
					.getWaiter(CustomerPaymentOrderHome.class);
			VariantHolder<Object> vh_recordsets = new VariantHolder<Object>();
			vh_recordsets.value = new RecordSet[] { new RecordSet(),
					new RecordSet() };

			if (cpoHome.get(p_cpoNum, vh_recordsets, vh_message)) {
				RecordSet cpoHeaderRs = ((RecordSet[]) vh_recordsets.value)[0];
				RecordSet cpoItemRs = ((RecordSet[]) vh_recordsets.value)[1];
				Date now = WaiterFactory
						.getWaiter(SysInformationHome.class).now();

				// Negation turns a TTL_PAY_VAL of 90 into -90 and a 100 line into -100, so execute
				// books each amount back with the opposite sign, and a negative EGC line on this
				// reversing order goes to recoverEgc.
				cpoHeaderRs.getRecord(0)
						.getField("TTL_VAL")
						.setNumber(
								cpoHeaderRs.getRecord(0).getField("TTL_VAL")
										.getNumber().negate());
				cpoHeaderRs
						.getRecord(0)
						.getField("TTL_PAY_VAL")
						.setNumber(
								cpoHeaderRs.getRecord(0)
										.getField("TTL_PAY_VAL").getNumber()
										.negate());
				if (!cpoHeaderRs.getRecord(0).getField("PAY_TH_VAL").isNull())
					cpoHeaderRs.getRecord(0).getField("PAY_TH_VAL")
							.setNumber(BigDecimal.ZERO);
				cpoHeaderRs.getRecord(0).getField("PNT_ENC")
						.setNumber(
								cpoHeaderRs.getRecord(0).getField("PNT_ENC")
										.getNumber().negate());
				cpoHeaderRs.getRecord(0).getField("REVERSED").setString("F");
				cpoHeaderRs.getRecord(0).getField("IS_REV").setString("T");
				cpoHeaderRs.getRecord(0).getField("ORG_CPO_NUM")
						.setString(cpoNum);
				// PROGRESS EX is the target that add reads before storing the row as PG and then
				// running confirm and execute.
				cpoHeaderRs.getRecord(0).getField("PROGRESS").setString("EX");
				cpoHeaderRs
						.getRecord(0)
						.getField("OPR_ID")
						.setNumber(
								(BigDecimal) WaiterFactory.getSession()
										.getContext().getTopic("USER_ID"));
				cpoHeaderRs
						.getRecord(0)
						.getField("OPR_NUM")
						.setString(
								(String) WaiterFactory.getSession().getContext()
										.getTopic("USER_NUMBER"));
				cpoHeaderRs
						.getRecord(0)
						.getField("OPR_NAME")
						.setString(
								(String) WaiterFactory.getSession().getContext()
										.getTopic("USER_NAME"));
				cpoHeaderRs.getRecord(0).getField("OP_TIME").setTimestamp(now);

				String remarks = (String) p_filter.get("REMARKS");
				if (remarks != null && remarks.length() > 0)
					cpoHeaderRs.getRecord(0).getField("REMARKS")
							.setString(remarks);

				Record cpoItem = null;
				for (int i = 0; i < cpoItemRs.recordCount(); ++i) {
					cpoItem = cpoItemRs.getRecord(i);
					cpoItem.getField("ORG_PAY_VAL").setNumber(
							cpoItem.getField("ORG_PAY_VAL").getNumber()
									.negate());
					cpoItem.getField("PAY_VAL").setNumber(
							cpoItem.getField("PAY_VAL").getNumber().negate());
					cpoItem.getField("REF_NUM").clear();
				}

				DeltaRecordSet[] sets = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper
						.saveToDeltaRecordSet(cpoHeaderRs, sets[0]);
				// Every row is put in state 1, which add requires, and add is called with a null
				// number so it draws a fresh CPO_NUM; confirm skips its card check for this IS_REV
				// copy.
				sets[0].setState(0, 1);
				RecordSetHelper.saveToDeltaRecordSet(cpoItemRs, sets[1]);
				for (int i = 0; i < sets[1].recordCount(); ++i)
					(sets[1]).setState(i, 1);

				if (!cpoHome.add(null, sets, new VariantHolder<Object>(), vh_deltaRecordSets, vh_message))
					throw new Exception(vh_message.value);
			}

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "CUSTOMER_PAYMENT_ORDER_REVERSE", new Object[] { cpoNum });

			// vh_result receives the original order, now marked REVERSED, while the
			// counter-order's rows go to vh_deltaRecordSets.
			return vh_result == null ? true
					: WaiterFactory
							.getWaiter(CustomerPaymentOrderHome.class).get(
							p_cpoNum, vh_result, vh_message);
		} catch (Exception e) {
			ExceptionFormat.format(e, vh_message);
			TxUnit.setRollback();
			return false;
		}
	}
}
