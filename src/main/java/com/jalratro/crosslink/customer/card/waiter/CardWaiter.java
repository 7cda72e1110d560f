package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.Des;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.CkcUnit;
import com.jalratro.workbench.util.CodeInRangeGenerator;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public class CardWaiter implements CardHome{

	/**
	 * Message texts come from the Res bundle in this class's package. Every user-facing error
	 * below is looked up here by key. A missing key makes getString throw, and the surrounding
	 * catch then reports that exception instead of the intended text.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(CardWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Shared card query. CARD is A, joined to its customer (R), deposit account (C), customer
	 * person (D, E), holding unit (F), opening shop (B, G, H), opener (K, L), closing shop (I, M,
	 * N) and closer (P, Q). All joins are left outer joins, so a card with no customer or account
	 * still yields one row. doList's screenFields and get rely on these aliases. Callers append
	 * their own WHERE clause, which is why the string ends right after the last join.
	 */
	private static final String cardSelectSql = 
		"SELECT A.CARD_NUM, " +
		"A.CUST_ID, A.OWNER_ID, R.UNIT_HIER_ID, R.CUST_STATUS, D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME, E.MOBILE_NUM, " +
		"A.DA_ID, C.DA_SN, C.OWNER_ID AS DA_OWNER_ID, C.UNIT_HIER_ID AS DA_UNIT_HIER_ID, " +
		"A.CARD_TYPE, A.HOLD_UNIT_ID, F.UNIT_CODE AS HOLD_UNIT_CODE, F.UNIT_NAME AS HOLD_UNIT_NAME," +
		"A.OPEN_SHOP_ID, G.UNIT_NUM AS OPEN_SHOP_NUM, H.UNIT_NAME AS OPEN_SHOP_NAME, " +
		"A.OPENER_ID, K.PRSNL_NUM AS OPENER_NUM, L.FULL_NAME AS OPENER_NAME, " +
		"A.OPEN_DATE, A.PAR_VAL, A.EXPD_DATE, " +
		"A.CLS_SHOP_ID, M.UNIT_NUM AS CLS_SHOP_NUM, N.UNIT_NAME AS CLS_SHOP_NAME, " +
		" A.CLSR_ID, P.PRSNL_NUM AS CLSR_NUM, Q.FULL_NAME AS CLSR_NAME, " +
		"A.CLS_DATE, A.HW_SN, A.CARD_STATUS " +
		"FROM (((((((((((((((" +
		"CARD A " +
		"LEFT OUTER JOIN CUST R ON (A.CUST_ID = R.CUST_ID AND A.OWNER_ID = R.OWNER_ID)) " +
		"LEFT OUTER JOIN DA C ON (A.DA_ID = C.DA_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.CUST_ID = D.PRSNL_ID AND A.OWNER_ID = D.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL E ON (A.CUST_ID = E.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT F ON (A.HOLD_UNIT_ID = F.UNIT_ID)) " +
		"LEFT OUTER JOIN SHOP B ON (A.OPEN_SHOP_ID = B.SHOP_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.SHOP_ID = G.UNIT_ID AND B.OWNER_ID = G.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT H ON (A.OPEN_SHOP_ID = H.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPENER_ID = K.PRSNL_ID AND A.HOLD_UNIT_ID = K.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL L ON (A.OPENER_ID = L.PRSNL_ID)) " +
		"LEFT OUTER JOIN SHOP I ON (A.CLS_SHOP_ID = I.SHOP_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (I.SHOP_ID = M.UNIT_ID AND I.OWNER_ID = M.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT N ON (A.CLS_SHOP_ID = N.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.CLSR_ID = P.PRSNL_ID AND A.HOLD_UNIT_ID = P.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL Q ON (A.CLSR_ID = Q.PRSNL_ID)) ";
	
	private static final String virtualCardSelectSql =
		"SELECT @CARD_NUM@ AS CARD_NUM, " +
		"A.CUST_ID, A.OWNER_ID, A.UNIT_HIER_ID, D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME, E.MOBILE_NUM, " +
		"A.DA_ID, C.DA_SN, C.OWNER_ID AS DA_OWNER_ID, C.UNIT_HIER_ID AS DA_UNIT_HIER_ID, " +
		"A.CARD_TYPE, A.HOLD_UNIT_ID, F.UNIT_CODE AS HOLD_UNIT_CODE, F.UNIT_NAME AS HOLD_UNIT_NAME," +
		"A.OPEN_SHOP_ID, G.UNIT_NUM AS OPEN_SHOP_NUM, H.UNIT_NAME AS OPEN_SHOP_NAME, " +
		"A.OPENER_ID, K.PRSNL_NUM AS OPENER_NUM, L.FULL_NAME AS OPENER_NAME, " +
		"A.OPEN_DATE, A.PAR_VAL, A.EXPD_DATE, " +
		"A.CLS_SHOP_ID, M.UNIT_NUM AS CLS_SHOP_NUM, N.UNIT_NAME AS CLS_SHOP_NAME, " +
		" A.CLSR_ID, P.PRSNL_NUM AS CLSR_NUM, Q.FULL_NAME AS CLSR_NAME, " +
		"A.CLS_DATE, A.HW_SN, A.CARD_STATUS " +
		"FROM (((((((((((((((" +
		"SELECT A.CUST_ID, A.OWNER_ID, A.BS_DA_ID AS DA_ID, 'M' AS CARD_TYPE, B.HOLD_UNIT_ID, B.OPEN_SHOP_ID, B.OPENER_ID, B.OPEN_DATE, B.PAR_VAL, B.EXPD_DATE, B.CLS_SHOP_ID, B.CLSR_ID, B.CLS_DATE, B.HW_SN, 'A' AS CARD_STATUS, A.UNIT_HIER_ID, A.CUST_STATUS " +
		"FROM CUST A LEFT OUTER JOIN CARD B ON (A.CUST_ID = B.CUST_ID AND A.OWNER_ID = B.OWNER_ID AND B.CARD_NUM IS NULL)) A " +
		"LEFT OUTER JOIN DA C ON (A.DA_ID = C.DA_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.CUST_ID = D.PRSNL_ID AND A.OWNER_ID = D.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL E ON (A.CUST_ID = E.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT F ON (A.HOLD_UNIT_ID = F.UNIT_ID)) " +
		"LEFT OUTER JOIN SHOP B ON (A.OPEN_SHOP_ID = B.SHOP_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.SHOP_ID = G.UNIT_ID AND B.OWNER_ID = G.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT H ON (A.OPEN_SHOP_ID = H.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPENER_ID = K.PRSNL_ID AND A.HOLD_UNIT_ID = K.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL L ON (A.OPENER_ID = L.PRSNL_ID)) " +
		"LEFT OUTER JOIN SHOP I ON (A.CLS_SHOP_ID = I.SHOP_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER M ON (I.SHOP_ID = M.UNIT_ID AND I.OWNER_ID = M.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT N ON (A.CLS_SHOP_ID = N.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.CLSR_ID = P.PRSNL_ID AND A.HOLD_UNIT_ID = P.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL Q ON (A.CLSR_ID = Q.PRSNL_ID)) ";

	/**
	 * Length of the static check code that getIdString appends and getKeyFromIdString strips.
	 */
	private final int staticIdLength = 8;
	/**
	 * Length of the time-dependent check code used by getDynamicIdString and getKeyFromIdString.
	 * An id string must be longer than this to be treated as carrying one.
	 */
	private final int dynamicIdLength = 10;
	
	/**
	 * cardNum
	 * custId
	 * ownerId
	 * daId
	 * cardType:
	 * 		M:master card
	 * [cardPswd]
	 * openDate
	 * [expdDate]
	 */
	public boolean open(Object cardNumArg, HashMap<String, Object> fields, VariantHolder<String> messageHolder) throws RemoteException {
		// Opens a status B card for a customer and/or deposit account and sets it to A. The checks
		// all run before any write: permission, service range, per-customer and master-card
		// limits, account ownership and the per-account limit. Then the card is found or
		// auto-registered, its status and holding unit are checked, and one UPDATE fills the
		// opening columns. Any exception, including a ClassCastException from a wrongly typed
		// field, ends in a false return with rollback.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_OPEN", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			// Operator's unit from the session context. It feeds the service-range check and is
			// the default owner of the opened card.
			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			BigDecimal openOwnerId = (BigDecimal)fields.get("OWNER_ID");
			BigDecimal custId = (BigDecimal)fields.get("CUST_ID");
			BigDecimal daId = (BigDecimal)fields.get("DA_ID");
			// A missing owner defaults to the operator's own unit. A missing customer defaults to
			// Global.GLOBAL_ID, which the checks below treat as no customer.
			if (openOwnerId == null)
				openOwnerId = operatorOwnerId;
			if (custId == null)
				custId = Global.GLOBAL_ID;
			BigDecimal openShopId = (BigDecimal)fields.get("OPEN_SHOP_ID");
			SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
			Date openDate = (Date)fields.get("OPEN_DATE");
			// The open date defaults to the system date from SysInformationHome. It is also the
			// base for the default expiry further down.
			if (openDate == null)
				openDate = sysInformationHome.date();
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			Connection conn = TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(conn);
			
			// Runs before anything is written. With custId at GLOBAL_ID the customer lookup is
			// skipped, so the check passes only if the operator's unit equals openOwnerId or owns
			// the deposit account.
			checkServiceRange(operatorOwnerId, custId, openOwnerId, daId);
			
			String cardType = (String)fields.get("CARD_TYPE");
			// A blank card type is stored as NULL and is exempt from the master-card check.
			if (cardType != null && cardType.trim().length() == 0)
				cardType = null;
			// The limits apply only to a real customer. An anonymous card skips both counts.
			if (custId.compareTo(Global.GLOBAL_ID) != 0){
				HashMap params = new HashMap();
				params.put("OWNER_ID", openOwnerId);
				if (!BoolStr.getBoolean(sysParameterHome.getValueByEnv("MULTI_CARD_PER_CUSTOMER_ALLOWED", params))){
					namedStatement.prepare("SELECT COUNT(*) AS CNT FROM CARD WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CARD_STATUS IN (:CARD_STATUS_1, :CARD_STATUS_2)");
					namedStatement.setBigDecimal("CUST_ID", custId);
					namedStatement.setBigDecimal("OWNER_ID", openOwnerId);
					namedStatement.setString("CARD_STATUS_1", "A");
					namedStatement.setString("CARD_STATUS_2", "I");
					ResultSet rs = namedStatement.executeQuery();
					int cardCount = 0;
					if (rs.next())
						cardCount = rs.getInt("CNT");
					namedStatement.close();
					if (cardCount > 0)
						throw new Exception(messages.getString("MSG_MULTI_CARD_PER_CUSTOMER_IS_NOT_ALLOWED"));
				}
				
				// A customer may hold only one live master card (type M, status A or I) per owner,
				// whatever the multi-card parameter says.
				if (cardType != null && cardType.equals("M")){
					namedStatement.prepare("SELECT COUNT(*) AS CNT FROM CARD WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CARD_TYPE = :CARD_TYPE AND CARD_STATUS IN (:CARD_STATUS_1, :CARD_STATUS_2)");
					namedStatement.setBigDecimal("CUST_ID", custId);
					namedStatement.setBigDecimal("OWNER_ID", openOwnerId);
					namedStatement.setString("CARD_TYPE", "M");
					namedStatement.setString("CARD_STATUS_1", "A");
					namedStatement.setString("CARD_STATUS_2", "I");
					ResultSet rs = namedStatement.executeQuery();
					int cardCount = 0;
					if (rs.next())
						cardCount = rs.getInt("CNT");
					namedStatement.close();
					if (cardCount > 0)
						throw new Exception(messages.getString("MSG_MASTER_CARD_HAS_EXISTED"));
				}
			}
			
			// Account checks. When no DA row exists, dOwnerId stays null and the per-account limit
			// below is skipped.
			if (daId != null){
				namedStatement.prepare("SELECT OWNER_ID, CUST_ID, CUST_OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
				namedStatement.setBigDecimal("DA_ID", daId);
				ResultSet rs = namedStatement.executeQuery();
				BigDecimal dOwnerId = null;
				BigDecimal dCustId = null, dCustOwnerId = null;
				if (rs.next()){
					dOwnerId = rs.getBigDecimal("OWNER_ID");
					dCustId = rs.getBigDecimal("CUST_ID");
					dCustOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
				}
				rs.close();
				// An account with no customer is set to GLOBAL_ID, so the comparisons below never
				// see null.
				if (dCustId == null)
					dCustId = Global.GLOBAL_ID;
				if (dCustOwnerId == null)
					dCustOwnerId = Global.GLOBAL_ID;
				if (dCustId.compareTo(Global.GLOBAL_ID) != 0 || dCustId.compareTo(Global.GLOBAL_ID) != 0){
					// An account tied to a customer accepts only that customer under the same
					// owner. Example: an account for customer 7 under owner 3 is requested for
					// customer 7 under owner 4, so the open fails.
					if (dCustId.compareTo(custId) != 0 || dCustOwnerId.compareTo(openOwnerId) != 0)
						throw new Exception(messages.getString("MSG_DA_DOES_NOT_BELONG_TO_CUST"));
				}
				
				HashMap params = new HashMap();
				params.put("OWNER_ID", dOwnerId);
				// MULTI_CARD_PER_DA_ALLOWED is resolved for the account's owner, not the opener's.
				// When false, any live card (A or I) on the account blocks the open.
				if (dOwnerId != null && !BoolStr.getBoolean(sysParameterHome.getValueByEnv("MULTI_CARD_PER_DA_ALLOWED", params))){
					namedStatement.prepare("SELECT COUNT(*) AS CNT FROM CARD WHERE DA_ID = :DA_ID AND CARD_STATUS IN (:CARD_STATUS_1, :CARD_STATUS_2)");
					namedStatement.setBigDecimal("DA_ID", daId);
					namedStatement.setString("CARD_STATUS_1", "A");
					namedStatement.setString("CARD_STATUS_2", "I");
					ResultSet rs2 = namedStatement.executeQuery();
					int cardCount = 0;
					if (rs2.next())
						cardCount = rs2.getInt("CNT");
					namedStatement.close();
					if (cardCount > 0)
						throw new Exception(messages.getString("MSG_MULTI_CARD_PER_DA_IS_NOT_ALLOWED"));
				}
			}
			
			// The session's OWNER_ID is read again here. The check below compares it with the
			// card's holding unit.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String cardNum = (String)cardNumArg;
			// The explicit argument wins over CARD_NUM in fields. If both are null, trim throws
			// and the open is reported as failed.
			if (cardNum == null)
				cardNum = (String)fields.get("CARD_NUM");
			cardNum = cardNum.trim();
			
			/** If card num is not registered & auto register parameter is set, auto register the card, or throw an exception **/
			namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
			// This update writes the status onto itself, so its row count tests whether the card
			// exists. Within the transaction it also takes the row's write lock before the later
			// read and update.
			namedStatement.setString("CARD_NUM", cardNum);
			if (namedStatement.executeUpdate() == 0){
				// With CARD_AUTO_REGISTER on, an unknown number is registered on the spot in
				// status B through CardHome.register, after the same length rule register applies.
				// With it off, the open fails as an unknown card.
				if (BoolStr.getBoolean(sysParameterHome.getValue("CARD_AUTO_REGISTER"))){
					PatternedCodeTable validTable = new PatternedCodeTable(sysParameterHome.getValue("CARD_NUMBER_LENGTH"));
					int cardNumberLength = 0;
					try{
						// CARD_NUMBER_LENGTH is a pattern table keyed by the card number. A
						// non-numeric result leaves the length at 0, which disables the check.
						// Example: the table yields 16 for a 12 character number, so the open
						// fails.
						cardNumberLength = Integer.parseInt(validTable.get(new String[]{cardNum}, null));
					}catch(NumberFormatException e){
					}
					if (cardNumberLength > 0 && cardNumberLength != cardNum.length())
						throw new Exception(messages.getString("MSG_INVALID_CARD_NUMBER_LENGTH"));
					CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
					HashMap f = new HashMap();
					f.put("CARD_STATUS", "B");
					f.put("FROM_CARD_NUM", cardNum);
					f.put("TO_CARD_NUM", cardNum);
					// register receives this number as both ends of its range, so only this card
					// is created, held by the operator's unit.
					if (!cardHome.register(f, messageHolder))
						throw new Exception(messageHolder.value);
				}else
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), cardNum));
			}
			
			namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID, OPEN_SHOP_ID FROM CARD WHERE CARD_NUM = :CARD_NUM");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			// The row exists at this point, either found by the lock update or just registered, so
			// the result of next() is not tested.
			rs.next();
			String crtCardStatus = rs.getString("CARD_STATUS");
			BigDecimal holdUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
			BigDecimal cardOpenShopId = rs.getBigDecimal("OPEN_SHOP_ID");
			rs.close();
			// Only status B cards can be opened. issue, recycle and registration with status B put
			// cards into that state.
			if (!crtCardStatus.equals("B"))
				throw new Exception(MessageFormat.format(messages.getString("MSG_INVALID_CARD_STATUS"), cardNum));
			// The card must be held by the operator's unit. When both sides name an opening shop,
			// it must also be assigned to the requested one. A null on either side skips that
			// comparison.
			if ((ownerId != null && holdUnitId != null && ownerId.compareTo(holdUnitId) != 0) || 
				(openShopId != null && cardOpenShopId != null && openShopId.compareTo(cardOpenShopId) != 0))
				throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_SOURCE_SHOP"), cardNum));
			
			namedStatement.prepare("UPDATE CARD SET CUST_ID = :CUST_ID, OWNER_ID = :OWNER_ID, DA_ID = :DA_ID, CARD_TYPE = :CARD_TYPE, CARD_PSWD = :CARD_PSWD, OPEN_SHOP_ID = :OPEN_SHOP_ID, OPENER_ID = :OPENER_ID, OPEN_DATE = :OPEN_DATE, EXPD_DATE = :EXPD_DATE, CARD_STATUS = :CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setBigDecimal("CUST_ID", custId);
			namedStatement.setBigDecimal("OWNER_ID", openOwnerId);
			namedStatement.setBigDecimal("DA_ID", daId);
			namedStatement.setString("CARD_TYPE", cardType);
			// The password is stored encrypted. replace decrypts the old card's value before
			// passing it in here, so it is encrypted only once.
			namedStatement.setString("CARD_PSWD", Encrypter.encrypt((String)fields.get("CARD_PSWD")));
			// When the caller names no shop, the card keeps the shop that draw set.
			namedStatement.setBigDecimal("OPEN_SHOP_ID", openShopId != null ? openShopId : cardOpenShopId);
			namedStatement.setBigDecimal("OPENER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			namedStatement.setDate("OPEN_DATE", new java.sql.Date(openDate.getTime()));
			Date expdDate = (Date)fields.get("EXPD_DATE");
			// Without an explicit expiry, CARD_VALID_PERIOD (trimmed and upper-cased) is applied
			// by DateUtilities.skip to the date part of the open date. An empty parameter leaves
			// the card without an expiry.
			if (expdDate == null){
				String enddatePatterns = sysParameterHome.getValue("CARD_VALID_PERIOD").trim().toUpperCase();
				if (enddatePatterns.length() > 0)
					expdDate = new java.sql.Date((DateUtilities.skip(DateUtilities.getDateSection(openDate), enddatePatterns, true)).getTime());
			}
			namedStatement.setDate("EXPD_DATE", expdDate == null ? null : new java.sql.Date(expdDate.getTime()));
			namedStatement.setString("CARD_STATUS", "A");
			namedStatement.executeUpdate();
			namedStatement.close();

			// Runs whatever hook is registered under this class name plus .open. At that point the
			// card is already active within the transaction, and a failure in the hook rolls the
			// open back.
			WedgeManager.run(CardWaiter.class.getName() + ".open", cardNum);
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean close(Object cardNumArg, HashMap<String, Object> fields, VariantHolder<String> messageHolder) throws RemoteException {
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_CLOSE", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			Date clsDate = WaiterFactory.getWaiter(SysInformationHome.class).now();
			BigDecimal clsShopId = (BigDecimal)fields.get("CLS_SHOP_ID");
			// The closer comes from the session's USER_ID. The closing shop is whatever the caller
			// passes, null included.
			BigDecimal clsrId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :CARD_STATUS, CLS_SHOP_ID = :CLS_SHOP_ID, CLSR_ID = :CLSR_ID, CLS_DATE = :CLS_DATE WHERE CARD_NUM = :CARD_NUM AND (CARD_STATUS = :CARD_STATUS_1 OR CARD_STATUS = :CARD_STATUS_2)");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setString("CARD_STATUS", "C");
			namedStatement.setBigDecimal("CLS_SHOP_ID", clsShopId);
			namedStatement.setBigDecimal("CLSR_ID", clsrId);
			namedStatement.setDate("CLS_DATE", new java.sql.Date(clsDate.getTime()));
			namedStatement.setString("CARD_STATUS_1", "A");
			namedStatement.setString("CARD_STATUS_2", "I");
			if (namedStatement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_CLOSED"), cardNum));
			
			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			// An anonymous card on a deposit account may close only if another card of that
			// account is still active or the account balance is zero. Example: the only card on an
			// account holding 50 finds no row, so the close fails.
			if (custId == null && daId != null){
				namedStatement.prepare("SELECT A.CARD_NUM FROM (CARD A LEFT OUTER JOIN DA B ON (A.DA_ID = B.DA_ID)) WHERE B.DA_ID = :DA_ID AND ((A.CARD_NUM <> :CARD_NUM_1 AND A.CARD_STATUS = :CARD_STATUS) OR (A.CARD_NUM = :CARD_NUM_2 AND B.BALANCE = 0))");
				namedStatement.setBigDecimal("DA_ID", daId);
				namedStatement.setString("CARD_NUM_1", cardNum);
				namedStatement.setString("CARD_NUM_2", cardNum);
				namedStatement.setString("CARD_STATUS", "A");
				rs = namedStatement.executeQuery();
				if (!rs.next()){
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BE_CLOSED_WHEN_BALANCE_IS_NOT_ZERO"), cardNum));
				}
			}
			rs.close();

			namedStatement.close();
			
			// The audit records the card number as the caller gave it.
			Object auditEntries[] = { cardNumArg };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_CLOSE", auditEntries);
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * daId
	 */
	public boolean bindDepositAccount(Object cardNumArg, BigDecimal daId, VariantHolder<String> messageHolder) throws RemoteException{
		// Attaches an account to an active card of a real customer that has no account yet. If any
		// condition in the WHERE fails, 0 rows change and IllogicException is raised. The
		// follow-up join then requires the account's customer and customer owner to equal the
		// card's. If they differ, the rollback undoes the binding just written.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_BIND_DEPOSIT_ACCOUNT", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET DA_ID = :DA_ID WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS AND CUST_ID IS NOT NULL AND CUST_ID <> :CUST_ID AND OWNER_ID IS NOT NULL AND DA_ID IS NULL");
			namedStatement.setBigDecimal("DA_ID", daId);
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setString("CARD_STATUS", "A");
			namedStatement.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
			if (namedStatement.executeUpdate() == 0)
				throw new IllogicException();
			namedStatement.prepare("SELECT A.DA_ID FROM CARD A INNER JOIN DA B ON (A.DA_ID = B.DA_ID) WHERE A.CARD_NUM = :CARD_NUM AND B.DA_ID = :DA_ID AND A.CUST_ID = B.CUST_ID AND A.OWNER_ID = B.CUST_OWNER_ID");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setBigDecimal("DA_ID", daId);
			ResultSet rs = namedStatement.executeQuery();
			if (!rs.next()){
				rs.close();
				throw new IllogicException();
			}
			rs.close();
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean unbindDepositAccount(Object cardNumArg, VariantHolder<String> messageHolder) throws RemoteException{
		// Clears the account of any card held by a real customer, whatever its status. A card with
		// no account or no customer just updates nothing, and the method still returns true.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_UNBIND_DEPOSIT_ACCOUNT", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET DA_ID = NULL WHERE CARD_NUM = :CARD_NUM AND CUST_ID IS NOT NULL AND CUST_ID <> :CUST_ID AND OWNER_ID IS NOT NULL");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
			namedStatement.executeUpdate();
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean freeze(Object cardNumArg, VariantHolder<String> messageHolder) {
		// Moves a card from A to I; exactly one row must change. The service-range check runs
		// after the update and relies on rollback to undo it when the operator is out of range.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_MAINTAIN", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :NEW_CARD_STATUS WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS ");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setString("NEW_CARD_STATUS", "I");
			namedStatement.setString("CARD_STATUS", "A");
			if (namedStatement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_HAS_NOT_BEEN_FROZE"), cardNum));

			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			rs.close();
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean defreeze(Object cardNumArg, VariantHolder<String> messageHolder) {
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_MAINTAIN", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :NEW_CARD_STATUS WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS ");
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.setString("NEW_CARD_STATUS", "A");
			namedStatement.setString("CARD_STATUS", "I");
			if (namedStatement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_HAS_NOT_BEEN_DEFROZE"), cardNum));

			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			rs.close();
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean doList(String mode, Object criteria, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) {
		// Shared body of list (mode L) and search (mode S). It checks CARD_VIEW and decides which
		// unit hierarchies beyond the operator's own ownership may be seen. It then runs
		// cardSelectSql through ProvideHelper.composeSql with the caller's criteria and loads the
		// RecordSet already in recordSetHolder. Failures are reported without rollback, since
		// nothing is written.
		try{
			// Maps criteria field names to column expressions on cardSelectSql's aliases. For
			// example, a criterion on CUST_NAME filters on E.FULL_NAME.
			final HashMap screenFields = new HashMap();
			screenFields.put("CARD_NUM", "A.CARD_NUM");
			screenFields.put("CUST_ID", "A.CUST_ID");
			screenFields.put("CUST_NUM", "D.PRSNL_NUM");
			screenFields.put("CUST_NAME", "E.FULL_NAME");
			screenFields.put("MOBILE_NUM", "E.MOBILE_NUM");
			screenFields.put("OWNER_ID", "A.OWNER_ID");
			screenFields.put("UNIT_HIER_ID", "R.UNIT_HIER_ID");
			screenFields.put("CUST_STATUS", "R.CUST_STATUS");
			screenFields.put("DA_ID", "A.DA_ID");
			screenFields.put("DA_SN", "C.DA_SN");
			screenFields.put("DA_UNIT_HIER_ID", "C.UNIT_HIER_ID");
			screenFields.put("CARD_TYPE", "A.CARD_TYPE");
			screenFields.put("HOLD_UNIT_ID", "A.HOLD_UNIT_ID");
			screenFields.put("HOLD_UNIT_CODE", "F.UNIT_CODE");
			screenFields.put("HOLD_UNIT_NAME", "F.UNIT_NAME");			
			screenFields.put("OPEN_SHOP_ID", "A.OPEN_SHOP_ID");
			screenFields.put("OPEN_SHOP_NUM", "G.UNIT_NUM");
			screenFields.put("OPEN_SHOP_NAME", "H.UNIT_NAME");
			screenFields.put("OPENER_ID", "A.OPENER_ID");
			screenFields.put("OPENER_NUM", "K.PRSNL_NUM");
			screenFields.put("OPENER_NAME", "L.FULL_NAME");
			screenFields.put("OPEN_DATE", "A.OPEN_DATE");
			screenFields.put("PAR_VAL", "A.PAR_VAL");
			screenFields.put("EXPD_DATE", "A.EXPD_DATE");
			screenFields.put("CLS_SHOP_ID", "A.CLS_SHOP_ID");
			screenFields.put("CLS_SHOP_NUM", "M.UNIT_NUM");
			screenFields.put("CLS_SHOP_NAME", "N.UNIT_NAME");
			screenFields.put("CLSR_ID", "A.CLSR_ID");
			screenFields.put("CLSR_NUM", "P.PRSNL_NUM");
			screenFields.put("CLSR_NAME", "Q.FULL_NAME");
			screenFields.put("CLS_DATE", "A.CLS_DATE");
			screenFields.put("HW_SN", "A.HW_SN");
			screenFields.put("CARD_STATUS", "A.CARD_STATUS");

			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_VIEW", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String customerServiceScope = sysParameterHome.getValue("CUSTOMER_SERVICE_SCOPE");
			// The scope is parsed twice, for customers (C) and for deposit accounts (D). Element 1
			// tells whether units are specified and element 2 lists them; a null list applies no
			// filter.
			Object[] tmp = CustomerServiceScopeParser.parse(customerServiceScope, "C");
			final boolean specifiedCustomerUnits = (Boolean)tmp[1];
			final String[] customerUnits = (String[])tmp[2];
			tmp = CustomerServiceScopeParser.parse(customerServiceScope, "D");
			final boolean specifiedDaUnits = (Boolean)tmp[1];
			final String[] daUnits = (String[])tmp[2];
			
			// CARD_GLOBAL_VISIBLE is a pattern table looked up by mode, so list and search can
			// differ. An empty parameter means T for both.
			String cardAllVisible = sysParameterHome.getValue("CARD_GLOBAL_VISIBLE");
			if (cardAllVisible.length() == 0)
				cardAllVisible = "T";
			boolean allVisible = BoolStr.getBoolean(new PatternedCodeTable(cardAllVisible).get(new String[] { mode }, null));
			String custUnitHierIds = "";
			String daUnitHierIds = "";
			// Hierarchy ids are collected only when visibility is on and the scope names units for
			// customers or accounts. Otherwise both lists stay empty.
			if (allVisible){
				if (specifiedCustomerUnits || specifiedDaUnits){
					SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
					VariantHolder<Object> vrs2 = new VariantHolder<Object>();
				    vrs2.value = new RecordSet();
				    if (!sysUnitHierarchyHome.listJoined(operatorOwnerId, vrs2, messageHolder))
				    	throw new Exception(messageHolder.value);
				    RecordSet rs2 = (RecordSet)vrs2.value;
					// Each hierarchy joined to the operator is kept if there is no customer unit
					// list or the list contains it, ignoring case. Example: joined H1, H2 and H3
					// with customer units {h2} give custUnitHierIds 'H2'.
					for (int i = 0; i < rs2.recordCount(); i++){
						String unitHierId = rs2.getRecord(i).getField("UNIT_HIER_ID").getString();
						if (customerUnits != null){
							boolean unitHierVisible = false;
							for (String cu : customerUnits)
								if (cu.equalsIgnoreCase(unitHierId)){
									unitHierVisible = true;
									break;
								}
							if (!unitHierVisible)
								continue;
						}
						if (custUnitHierIds.length() > 0)
							custUnitHierIds += ",";
						custUnitHierIds += "'" + unitHierId + "'";
					}
					// Same filter for deposit-account hierarchies, checked against daUnits and
					// building daUnitHierIds.
					for (int i = 0; i < rs2.recordCount(); i++){
						String unitHierId = rs2.getRecord(i).getField("UNIT_HIER_ID").getString();
						if (daUnits != null){
							boolean unitHierVisible = false;
							for (String cu : daUnits)
								if (cu.equalsIgnoreCase(unitHierId)){
									unitHierVisible = true;
									break;
								}
							if (!unitHierVisible)
								continue;
						}
						if (daUnitHierIds.length() > 0)
							daUnitHierIds += ",";
						daUnitHierIds += "'" + unitHierId + "'";
					}
				}
			}

			final RecordSet rs = (RecordSet)recordSetHolder.value;
			final Connection conn = TxUnit.getConnection();
			final NamedStatement namedStatement = new NamedStatement(conn);
			// Base condition: the card's owner, the account's owner or the holding unit is the
			// operator's unit. When the hierarchy lists are non-empty, IN clauses on the
			// customer's and the account's hierarchy widen it. Example: custUnitHierIds 'H2' adds
			// OR R.UNIT_HIER_ID IN ('H2').
			final String full_conditions = "A.OWNER_ID = :CUST_OWNER_ID OR C.OWNER_ID = :DA_OWNER_ID OR A.HOLD_UNIT_ID = :HOLD_UNIT_ID" + 
						(custUnitHierIds.length() > 0 ? " OR R.UNIT_HIER_ID IN (" + custUnitHierIds + ")" : "") + 
						(daUnitHierIds.length() > 0 ? " OR C.UNIT_HIER_ID IN (" + daUnitHierIds + ")" : "");
			ProvideHelper.composeSql(namedStatement, cardSelectSql, full_conditions, "", "", "CARD_NUM", criteria, screenFields);
			// All three ownership parameters carry the operator's OWNER_ID.
			namedStatement.setBigDecimal("CUST_OWNER_ID", operatorOwnerId);
			namedStatement.setBigDecimal("DA_OWNER_ID", operatorOwnerId);
			namedStatement.setBigDecimal("HOLD_UNIT_ID", operatorOwnerId);
			ResultSet resultSet = namedStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, rs);
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}
	
	public boolean list(Object criteria, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) {
		// Mode L selects the list entry of CARD_GLOBAL_VISIBLE inside doList.
		return doList("L", criteria, recordSetHolder, messageHolder);
	}
	
	public boolean search(Object criteria, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) {
		// Same as list, but under mode S.
		return doList("S", criteria, recordSetHolder, messageHolder);
	}
	
	public boolean modify(Object cardNumArg, DeltaRecordSet criteria, VariantHolder<String> messageHolder) throws RemoteException {
		// Edits a card's editable columns through ResolveHelper after the service-range check. The
		// identifying, ownership, lifecycle and password columns are in omitFields; this class's
		// dedicated operations maintain each of them. The card row is read first with no existence
		// test, so an unknown number makes the first getBigDecimal throw.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_MODIFY", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			rs.close();
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CARD";
			resolveHelper.option = 1;
			
			HashMap foreignKeyValues = new HashMap();
			// The row to update is identified by CARD_NUM, passed as foreignKeyValues.
			foreignKeyValues.put("CARD_NUM", cardNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			String[] omitFields = {"CARD_NUM", "CUST_ID", "OWNER_ID", "DA_ID", "CARD_PSWD", "HOLD_UNIT_ID", "OPEN_SHOP_ID", "OPEN_DATE", "OPENER_ID", "PAR_VAL", "CLS_SHOP_ID", "CLSR_ID", "CLS_DATE", "CARD_STATUS"};
			resolveHelper.omitFields = omitFields;	
			
			String cardStatus = criteria.getNewRecord(0).getField("CARD_STATUS").getString();
			if (!cardStatus.equals("A") || !cardStatus.equals("I"))
				criteria.getNewRecord(0).getField("CARD_STATUS").setString("I");
			// A delta is saved only when it holds exactly one record. Any other count returns true
			// without writing.
			if (criteria.recordCount() == 1)
				resolveHelper.save(criteria);
			
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * new cardNum
	 */
	public boolean replace(Object oldCardNumArg, Object newCardNumArg, VariantHolder<String> messageHolder) {
		// Swaps a card for a new number. The old card is closed, then the new one is opened with
		// the old card's customer, owner, account, type, password, expiry and shop. Both steps go
		// through the CardHome waiter, so they also require CARD_CLOSE and CARD_OPEN and run every
		// open check. A failure in either rolls both back, and the new card must already exist in
		// B or be auto-registrable.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_MAINTAIN", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			String oldCardNum = (String)oldCardNumArg;
			// Only the new number is trimmed. The old one must match the stored value exactly.
			String newCardNum = ((String)newCardNumArg).trim();
			Connection conn = TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(conn);
			namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
			namedStatement.setString("CARD_NUM", oldCardNum);
			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), oldCardNum));

			namedStatement.prepare("SELECT A.CARD_NUM, A.CUST_ID, A.OWNER_ID, A.DA_ID, A.CARD_PSWD, A.CARD_TYPE, A.OPEN_DATE, A.HOLD_UNIT_ID," +
								   "A.OPEN_SHOP_ID, A.EXPD_DATE, A.CARD_STATUS FROM CARD A " +
								   "WHERE A.CARD_NUM = :CARD_NUM");
			namedStatement.setString("CARD_NUM", oldCardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			String cardType = rs.getString("CARD_TYPE");
			// Decrypted so that open, which encrypts whatever it receives, stores the same
			// password on the new card.
			String cardPswd = Encrypter.decrypt(rs.getString("CARD_PSWD"));
			BigDecimal holdUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
			BigDecimal openShopId = rs.getBigDecimal("OPEN_SHOP_ID");
			java.sql.Date expdDate = rs.getDate("EXPD_DATE");
			rs.close();
			namedStatement.close();
			
			CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
			HashMap fields = new HashMap();
			// The old card's closing shop is its own opening shop.
			fields.put("CLS_SHOP_ID", openShopId);
			if (!cardHome.close(oldCardNum, fields, messageHolder))
				throw new Exception(messageHolder.value);
			fields.clear();
			// OPEN_DATE is not passed, so the new card opens on today's date. The old EXPD_DATE is
			// copied and suppresses the default validity period, unless it was null.
			fields.put("CARD_NUM", newCardNum);
			fields.put("CUST_ID", custId);
			fields.put("OWNER_ID", ownerId);
			fields.put("DA_ID", daId);
			fields.put("CARD_TYPE", cardType);
			fields.put("CARD_PSWD", cardPswd);
			fields.put("EXPD_DATE", expdDate);
			fields.put("HOLD_UNIT_ID", holdUnitId);
			fields.put("OPEN_SHOP_ID", openShopId);
			if (!cardHome.open(newCardNum, fields, messageHolder))
				throw new Exception(messageHolder.value);
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * oldPassword
	 * newPassword
	 */
	public boolean changePassword(Object cardNumArg, String oldPassword, String newPassword, VariantHolder<String> messageHolder) throws RemoteException {
		// Requires CARD_PASSWORD_CHANGE and the current password, checked through
		// CardHome.validatePassword, which asks the remote system when OFFLINE is set. The new
		// password is written before the service-range check, so a failed check rolls it back. The
		// change is audited with the card number.
		try{			
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_PASSWORD_CHANGE", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			String cardNum = (String)cardNumArg;
			CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
			if (!cardHome.validatePassword(cardNum, oldPassword, messageHolder))
				throw new Exception(messageHolder.value);
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET CARD_PSWD = :NEW_CARD_PSWD WHERE CARD_NUM = :CARD_NUM");
			namedStatement.setString("NEW_CARD_PSWD", Encrypter.encrypt(newPassword));
			namedStatement.setString("CARD_NUM", cardNum);
			namedStatement.executeUpdate();
			
			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			rs.close();
			namedStatement.close();
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			
			Object auditEntries[] = { cardNumArg };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_PASSWORD_CHANGE", auditEntries);
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * newPassword
	 */
	public boolean resetPassword(Object cardNumArg, String newPassword, VariantHolder<String> messageHolder) throws RemoteException {
		// Sets a new password without the old one, under CARD_PASSWORD_RESET. An unknown number
		// makes the update hit 0 rows, so the reset fails. As in changePassword, the range check
		// follows the write and relies on rollback.
		try{
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "CARD_PASSWORD_RESET", Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			String cardNum = (String)cardNumArg;
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("UPDATE CARD SET CARD_PSWD = :NEW_CARD_PSWD WHERE CARD_NUM = :CARD_NUM");
			namedStatement.setString("NEW_CARD_PSWD", Encrypter.encrypt(newPassword));
			namedStatement.setString("CARD_NUM", cardNum);
			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), cardNum));
			
			BigDecimal operatorOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			namedStatement.prepare("SELECT CUST_ID, OWNER_ID, DA_ID, CARD_PSWD FROM CARD WHERE CARD_NUM = :CARD_NUM ");
			namedStatement.setString("CARD_NUM", cardNum);
			ResultSet rs = namedStatement.executeQuery();
			rs.next();
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal daId = rs.getBigDecimal("DA_ID");
			BigDecimal crtOwnerId = rs.getBigDecimal("OWNER_ID");
			rs.close();
			namedStatement.close();
			checkServiceRange(operatorOwnerId, custId, crtOwnerId, daId);
			
			Object auditEntries[] = { cardNumArg };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_PASSWORD_RESET", auditEntries);
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	public boolean validatePassword(Object cardNumArg, String cardPswd, VariantHolder<String> messageHolder) throws RemoteException{
		// Compares by encrypting the supplied password and matching the result against the stored
		// value, so nothing is decrypted here. With OFFLINE set, the check goes to the Card
		// service reached through the CUSTOMER_SYSTEM_AGENT_NAME session. That session is handed
		// back through Agency.returnSession in finally, even when the remote call fails.
		try{
			String cardNum = (String)cardNumArg;
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String offline = sysParameterHome.getValue("OFFLINE");
			if (BoolStr.getBoolean(offline)){
				String agentName = sysParameterHome.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
				ClientSession cs = Agency.getSession(agentName);
				try{
					Card stub = (new RMIProxy(cs)).newStub(Card.class);
					if (!stub.validatePassword(cardNumArg, cardPswd, messageHolder))
						throw new Exception(messageHolder.value);
				}finally{
					Agency.returnSession(agentName, cs);
				}
			}else{
				String encryptedCardPswd = Encrypter.encrypt(cardPswd);
				String crtCardPswd = null;
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				namedStatement.prepare("SELECT CARD_PSWD FROM CARD WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", cardNum);
				RecordSet rs = new RecordSet();
				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rs);
				// A number with no CARD row can still be a virtual card found by get, and its
				// stored password then counts as the empty string. If get fails too, crtCardPswd
				// stays null and the card is reported as unknown.
				if (rs.recordCount() == 0){
					CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
					if (cardHome.get(cardNum, null, messageHolder))
						crtCardPswd = "";
				}else
					crtCardPswd = rs.getRecord(0).getField("CARD_PSWD").getString();
				if (crtCardPswd == null)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), cardNum));
				if (!crtCardPswd.equals(encryptedCardPswd))
					throw new Exception(messages.getString("MSG_INVALID_CARD_PASSWORD"));
				namedStatement.close();
			}
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}
	
	public boolean getStructure(VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
		// Returns only column metadata. WHERE 1 = 2 yields no rows, so the RecordSet receives the
		// columns of cardSelectSql and no records.
		try{
			if (recordSetHolder.value == null)
				recordSetHolder.value = new TransientRecordSet();
			RecordSet rs = (RecordSet)recordSetHolder.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement namedStatement = new NamedStatement(conn);
			namedStatement.prepare(cardSelectSql + "WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rs);
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}
	
	public boolean get(Object cardNumArg, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
		// Loads one card into recordSetHolder; with a null holder it only tests existence. In
		// OFFLINE mode the whole call goes to the remote Card service. Otherwise a CARD row is
		// looked up first, then the virtual card rules. It returns true when either finds a row; a
		// miss leaves the unknown-card text in messageHolder. Unlike the other methods, errors are
		// thrown as RemoteException.
		try{
			String cardNum = (String)cardNumArg;
			if (recordSetHolder != null)
				if (recordSetHolder.value == null)
					recordSetHolder.value = new TransientRecordSet();
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean offline = BoolStr.getBoolean(sysParameterHome.getValue("OFFLINE"));
			if (offline){
				String agentName = sysParameterHome.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
				ClientSession cs = Agency.getSession(agentName);
				try{
				Card stub = (new RMIProxy(cs)).newStub(Card.class);
					return stub.get(cardNumArg, recordSetHolder, messageHolder);
				}finally{
					Agency.returnSession(agentName, cs);
				}
			}else{
				RecordSet rs = recordSetHolder == null ? null : (RecordSet)recordSetHolder.value;
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				namedStatement.prepare(cardSelectSql + "WHERE A.CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", cardNum);
				ResultSet resultSet = namedStatement.executeQuery();
				boolean ok = false;
				if (rs != null){
					RecordSetHelper.loadFromResultSet(resultSet, rs);
					ok = rs.recordCount() > 0;
				}else{
					ok = resultSet.next();
					resultSet.close();
				}
				if (!ok){
					// Not a registered card: try to match a customer by the configured virtual card rules
					String virtualCardRule = sysParameterHome.getValue("CUSTOMER_VIRTUAL_CARD_RULE");
					// Rules are column names separated by semicolons, tried in order until one
					// matches. A SYS_PRSNL. prefix selects alias E, SYS_PRSNL_OWNER. selects alias
					// D, and a bare name defaults to E. Example:
					// SYS_PRSNL_OWNER.PRSNL_NUM;MOBILE_NUM tries D.PRSNL_NUM, then E.MOBILE_NUM.
					String[] virtualCardRules = virtualCardRule.split(";");
					for (String rl : virtualCardRules){
						if (rl.trim().length() == 0)
							continue;
						String fieldName = null;
						if (rl.startsWith("SYS_PRSNL."))
							fieldName = "E." + rl.substring("SYS_PRSNL.".length());
						else if (rl.startsWith("SYS_PRSNL_OWNER."))
							fieldName = "D." + rl.substring("SYS_PRSNL_OWNER.".length());
						else
							fieldName = "E." + rl;
						// The matched column also becomes the CARD_NUM output. Only customers with
						// CUST_STATUS A qualify.
						String vsql = virtualCardSelectSql.replace("@CARD_NUM@", fieldName) + 
									"WHERE " + fieldName + " = :CARD_NUM AND A.CUST_STATUS = '" + "A" + "'";
						namedStatement.prepare(vsql);
						namedStatement.setString("CARD_NUM", cardNum);
						boolean foundFlag = false;
						resultSet = namedStatement.executeQuery();
						if (rs != null){
							// Cleared before each rule, so only the matching rule's rows remain.
							rs.clear();
							RecordSetHelper.loadFromResultSet(resultSet, rs);
							foundFlag = rs.recordCount() > 0;
						}else{
							foundFlag = resultSet.next();
							resultSet.close();
						}
						if (foundFlag){
							ok = true;
							break;
						}
					}
					if (!ok)
						messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("CARD"), cardNum);
				}
				namedStatement.close();
				return ok;
			}
		}catch(Exception e){
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean flush(Object criteria, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
		// Saves a batch of inserted, modified and deleted card rows from a DeltaRecordSet. Each
		// state's permission is checked once, on the first record in that state: state 1 needs
		// CARD_ADD, 2 needs CARD_MODIFY and 3 needs CARD_DELETE. Every record's number must pass
		// the CARD_NUMBER_LENGTH rule. ResolveHelper then writes the batch, with CardAdapter
		// vetting inserts and deletes.
		try{
			boolean addChecked = false;
			boolean modifyChecked = false;
			boolean deleteChecked = false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet)criteria;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			PatternedCodeTable validTable = new PatternedCodeTable(sysParameterHome.getValue("CARD_NUMBER_LENGTH"));

			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 1 && !addChecked) {
					if (!sysUserPaHome.validate(null, "CARD_ADD", Global.UNKNOWN_ID, messageHolder))
						throw new Exception(messageHolder.value);
					addChecked = true;
				}
				if (deltaRecordSet.getState(i) == 2) {
					if (!modifyChecked) {
						if (!sysUserPaHome.validate(null, "CARD_MODIFY", Global.UNKNOWN_ID, messageHolder))
							throw new Exception(messageHolder.value);
						modifyChecked = true;
					}
					// A modified row keeps its old number, so CARD_NUM cannot be changed through
					// this path.
					deltaRecordSet.getNewRecord(i).getField("CARD_NUM").setString(
							deltaRecordSet.getOldRecord(i).getField("CARD_NUM").getString());
				}
				if (deltaRecordSet.getState(i) == 3) {
					if (!deleteChecked) {
						if (!sysUserPaHome.validate(null, "CARD_DELETE", Global.UNKNOWN_ID, messageHolder))
							throw new Exception(messageHolder.value);
						deleteChecked = true;
					}
					// Deletions are audited before the save, inside the same transaction, so a
					// failed save also discards the audit.
					sysAuditHome.audit(null, "CARD_DELETE", new Object[]{deltaRecordSet.getNewRecord(i).getField("CARD_NUM").getString()});
				}
				// The length rule reads the new record for every state, deletions included.
				String newCardNum = deltaRecordSet.getNewRecord(i).getField("CARD_NUM").getString();
				int cardNumberLength = 0;
				try{
					cardNumberLength = Integer.parseInt(validTable.get(new String[]{newCardNum}, null));
				}catch(NumberFormatException e){
				}
				if (cardNumberLength > 0 && cardNumberLength != newCardNum.length())
						throw new Exception(messages.getString("MSG_INVALID_CARD_NUMBER_LENGTH"));
			}
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CARD";
			resolveHelper.option = 1;
			// CardAdapter admits inserts and deletes only for cards in status E or B.
			resolveHelper.listener = new CardAdapter();
			
			HashMap initValues = new HashMap();
			// New rows default HOLD_UNIT_ID to the operator's unit.
			initValues.put("HOLD_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			resolveHelper.initValues = initValues;
			// Each of these columns is set by the lifecycle operations of this class, such as
			// open, close, draw and issue, rather than by a flushed row.
			String[] omitFields = {"CUST_ID", "OWNER_ID", "DA_ID", "CARD_PSWD", "HOLD_UNIT_ID",
								   "OPEN_SHOP_ID", "OPEN_DATE", "OPENER_ID", "PAR_VAL", "CLS_SHOP_ID",
								   "CLSR_ID", "CLS_DATE"};
			resolveHelper.omitFields = omitFields;	
			
			// After the save, the delta is copied into a fresh DeltaRecordSet and returned through
			// recordSetHolder.
			resolveHelper.save((DeltaRecordSet)criteria);
			DeltaRecordSet tempRecordSet = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet)criteria, tempRecordSet);
			recordSetHolder.value = tempRecordSet;

			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * fromCardNum
	 * toCardNum
	 * cardStatus
	 * parVal
	 */
	public boolean register(Object criteria, VariantHolder<String> messageHolder){
		// Creates every card in the range FROM_CARD_NUM to TO_CARD_NUM that CodeInRangeGenerator
		// produces. Each is held by the operator's unit with the given par value and status. Only
		// the first number is checked against CARD_NUMBER_LENGTH. An existing number is an error
		// unless CARD_REUSABLE is on and the card is in R; then that row takes the new unit, par
		// value and status. The first failure stops the loop and rolls back the batch.
		try{
			HashMap fields = (HashMap)criteria;
			String fromCardNum = ((String)fields.get("FROM_CARD_NUM")).trim();
			String toCardNum = ((String)fields.get("TO_CARD_NUM")).trim();
			BigDecimal parVal = (BigDecimal)fields.get("PAR_VAL");
			String cardStatus = (String)fields.get("CARD_STATUS");
			NamedStatement namedStatementUpdate = new NamedStatement(TxUnit.getConnection());
			NamedStatement namedStatementInsert = new NamedStatement(TxUnit.getConnection());
			NamedStatement namedStatementReregistrated = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			PatternedCodeTable validTable = new PatternedCodeTable(sysParameterHome.getValue("CARD_NUMBER_LENGTH"));
			int cardNumberLength = 0;
			try{
				cardNumberLength = Integer.parseInt(validTable.get(new String[]{fromCardNum}, null));
			}catch(NumberFormatException e){
			}
			if (cardNumberLength > 0 && cardNumberLength != fromCardNum.length())
					throw new Exception(messages.getString("MSG_INVALID_CARD_NUMBER_LENGTH"));
			boolean reregistratedFlagParam = BoolStr.getBoolean(sysParameterHome.getValue("CARD_REUSABLE"));
			// The statements are prepared and their shared parameters bound once. Only CARD_NUM is
			// rebound for each number.
			namedStatementUpdate.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
			namedStatementInsert.prepare("INSERT INTO CARD (CARD_NUM, HOLD_UNIT_ID, PAR_VAL, CARD_STATUS) VALUES (:CARD_NUM, :HOLD_UNIT_ID, :PAR_VAL, :CARD_STATUS)");
			namedStatementInsert.setBigDecimal("HOLD_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			namedStatementInsert.setBigDecimal("PAR_VAL", parVal);
			namedStatementInsert.setString("CARD_STATUS", cardStatus);
			namedStatementReregistrated.prepare("UPDATE CARD SET HOLD_UNIT_ID = :HOLD_UNIT_ID, PAR_VAL = :PAR_VAL, CARD_STATUS = :CARD_STATUS WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS2");
			namedStatementReregistrated.setBigDecimal("HOLD_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			namedStatementReregistrated.setBigDecimal("PAR_VAL", parVal);
			namedStatementReregistrated.setString("CARD_STATUS", cardStatus);
			namedStatementReregistrated.setString("CARD_STATUS2", "R");

			boolean reregistratedFlag;
			CodeInRangeGenerator codeInRangeGenerator = new CodeInRangeGenerator(fromCardNum, toCardNum);
			String sn = null;
			while ((sn = codeInRangeGenerator.fetch()) != null){
				reregistratedFlag = false;
				namedStatementUpdate.setString("CARD_NUM", sn);
				// This lock update returns 1 when the number is already in CARD.
				if (namedStatementUpdate.executeUpdate() == 1){
					if (reregistratedFlagParam){
						namedStatementReregistrated.setString("CARD_NUM", sn);
						if (namedStatementReregistrated.executeUpdate() == 1)
							reregistratedFlag = true;
					}
					if (!reregistratedFlag)
						throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_HAS_EXISTED"), sn));
					continue;
				}
				namedStatementInsert.setString("CARD_NUM", sn);
				namedStatementInsert.executeUpdate();
			}
			namedStatementUpdate.close();
			namedStatementInsert.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * fromCardNum
	 * toCardNum
	 * parVal
	 */
	public boolean issue(Object criteria, VariantHolder<String> messageHolder){
		// Turns each card of the range from E into B and fixes its par value. Each card must
		// exist, be in E and be held by the operator's unit. The first failing card stops the loop
		// and rolls back the earlier cards.
		try{
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap fields = (HashMap)criteria;
			String fromCardNum = (String)fields.get("FROM_CARD_NUM");
			String toCardNum = (String)fields.get("TO_CARD_NUM");
			BigDecimal parVal = (BigDecimal)fields.get("PAR_VAL");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			
			CodeInRangeGenerator codeInRangeGenerator = new CodeInRangeGenerator(fromCardNum, toCardNum);
			String sn = null;
			while ((sn = codeInRangeGenerator.fetch()) != null){
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), sn));
				namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID, PAR_VAL FROM CARD WHERE CARD_NUM = :CARD_NUM ");
				namedStatement.setString("CARD_NUM", sn);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String cardStatus = rs.getString("CARD_STATUS");
				BigDecimal holdUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
				BigDecimal oldParVal = rs.getBigDecimal("PAR_VAL");
				rs.close();
				if (!cardStatus.equals("E"))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_EMPTY"), sn));
				if (!holdUnitId.equals(ownerId))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), sn));
				// A card with no par value accepts any requested value, null included. A card with
				// a value needs the same value. Example: stored 100 with 50 or null requested
				// fails; stored null with 50 requested stores 50.
				if ((parVal == null && oldParVal != null) || (parVal != null && oldParVal != null && !parVal.equals(oldParVal)))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_PAR_VALUE_MUST_BE_MATCHED"), sn));
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :CARD_STATUS, PAR_VAL = :PAR_VAL WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				namedStatement.setString("CARD_STATUS", "B");
				namedStatement.setBigDecimal("PAR_VAL", parVal);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_ISSUED"), sn));
			}
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * fromCardNum
	 * toCardNum
	 * holdUnitId
	 * [openShopId]
	 * [parVal]
	 */
	public boolean draw(Object criteria, VariantHolder<String> messageHolder){
		// Hands B cards of the range, held by the operator's unit, over to HOLD_UNIT_ID and
		// OPEN_SHOP_ID. The status stays B, so open can later activate them at the receiving unit.
		try{
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap fields = (HashMap)criteria;
			String fromCardNum = (String)fields.get("FROM_CARD_NUM");
			String toCardNum = (String)fields.get("TO_CARD_NUM");
			BigDecimal holdUnitId = (BigDecimal)fields.get("HOLD_UNIT_ID");
			BigDecimal openShopId = (BigDecimal)fields.get("OPEN_SHOP_ID");
			BigDecimal parVal = (BigDecimal)fields.get("PAR_VAL");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			
			CodeInRangeGenerator codeInRangeGenerator = new CodeInRangeGenerator(fromCardNum, toCardNum);
			String sn = null;
			while ((sn = codeInRangeGenerator.fetch()) != null){
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), sn));
				namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID, PAR_VAL FROM CARD WHERE CARD_NUM = :CARD_NUM ");
				namedStatement.setString("CARD_NUM", sn);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String cardStatus = rs.getString("CARD_STATUS");
				BigDecimal crtHoldUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
				BigDecimal oldParVal = rs.getBigDecimal("PAR_VAL");
				rs.close();
				if (!cardStatus.equals("B"))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_BUILT"), sn));
				if (!crtHoldUnitId.equals(ownerId))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), sn));
				// The par value must match exactly, and null equals only null. Example: stored 100
				// with nothing requested fails here, although issue would accept a null stored
				// value.
				if ((parVal != null && oldParVal == null) || (parVal == null && oldParVal != null) || (parVal != null && oldParVal != null && !parVal.equals(oldParVal)))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_PAR_VALUE_MUST_BE_MATCHED"), sn));
				
				namedStatement.prepare("UPDATE CARD SET HOLD_UNIT_ID = :HOLD_UNIT_ID, OPEN_SHOP_ID = :OPEN_SHOP_ID WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				namedStatement.setBigDecimal("HOLD_UNIT_ID", holdUnitId);
				// A null OPEN_SHOP_ID clears the shop. open then accepts any requested shop for
				// these cards.
				namedStatement.setBigDecimal("OPEN_SHOP_ID", openShopId);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_DRAWED"), sn));
			}
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * fromCardNum
	 * toCardNum
	 * holdUnitId
	 * [openShopId]
	 * [parVal]
	 */
	public boolean withdraw(Object criteria, VariantHolder<String> messageHolder){
		// Reverse of draw. B cards held by HOLD_UNIT_ID and assigned to OPEN_SHOP_ID (both null or
		// equal) return to the operator's unit with no shop. Example: a card drawn to shop 12 can
		// be withdrawn only with OPEN_SHOP_ID 12; passing null fails.
		try{
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap fields = (HashMap)criteria;
			String fromCardNum = (String)fields.get("FROM_CARD_NUM");
			String toCardNum = (String)fields.get("TO_CARD_NUM");
			BigDecimal holdUnitId = (BigDecimal)fields.get("HOLD_UNIT_ID");
			BigDecimal openShopId = (BigDecimal)fields.get("OPEN_SHOP_ID");
			BigDecimal parVal = (BigDecimal)fields.get("PAR_VAL");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			
			CodeInRangeGenerator codeInRangeGenerator = new CodeInRangeGenerator(fromCardNum, toCardNum);
			String sn = null;
			while ((sn = codeInRangeGenerator.fetch()) != null){
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), sn));
				namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID, OPEN_SHOP_ID, PAR_VAL FROM CARD WHERE CARD_NUM = :CARD_NUM ");
				namedStatement.setString("CARD_NUM", sn);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String cardStatus = rs.getString("CARD_STATUS");
				BigDecimal crtHoldUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
				BigDecimal crtOpenShopId = rs.getBigDecimal("OPEN_SHOP_ID");
				BigDecimal oldParVal = rs.getBigDecimal("PAR_VAL");
				rs.close();
				if (!cardStatus.equals("B"))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_BUILT"), sn));
				if (!crtHoldUnitId.equals(holdUnitId))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), sn));
				if ((openShopId != null && crtOpenShopId == null) || (openShopId == null && crtOpenShopId != null) ||
					(openShopId != null && crtOpenShopId != null && !openShopId.equals(crtOpenShopId)))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_SOURCE_SHOP"), sn));
				// The par value must match the same exact way as in draw.
				if ((parVal != null && oldParVal == null) || (parVal == null && oldParVal != null) || (parVal != null && oldParVal != null && !parVal.equals(oldParVal)))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_PAR_VALUE_MUST_BE_MATCHED"), sn));
				
				namedStatement.prepare("UPDATE CARD SET HOLD_UNIT_ID = :HOLD_UNIT_ID, OPEN_SHOP_ID = NULL WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				namedStatement.setBigDecimal("HOLD_UNIT_ID", ownerId);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_WITHDRAWED"), sn));
			}
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * cardNumList
	 */
	public boolean reclaim(Object criteria, VariantHolder<String> messageHolder){
		// Takes closed (C) cards listed in CARD_NUM_LIST back into stock as R. Each moves from
		// HOLD_UNIT_ID and OPEN_SHOP_ID to the operator's unit with no shop, and par values are
		// not checked. A null list makes the length read throw, which is reported as a failure.
		try{
			HashMap fields = (HashMap)criteria;
			String[] cardNumList = (String[])fields.get("CARD_NUM_LIST");
			BigDecimal holdUnitId = (BigDecimal)fields.get("HOLD_UNIT_ID");
			BigDecimal openShopId = (BigDecimal)fields.get("OPEN_SHOP_ID");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String sn = "";
			for (int i = 0; i < cardNumList.length; i++){
				sn = cardNumList[i];
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), sn));
				namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID, OPEN_SHOP_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
				namedStatement.setString("CARD_NUM", sn);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String cardStatus = rs.getString("CARD_STATUS");
				BigDecimal crtHoldUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
				BigDecimal crtOpenShopId = rs.getBigDecimal("OPEN_SHOP_ID");
				rs.close();
				if (!cardStatus.equals("C"))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_CLOSED"), sn));
				// The holding unit compared here is the caller's HOLD_UNIT_ID, not the operator's
				// unit.
				if (!crtHoldUnitId.equals(holdUnitId))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), sn));
				if ((openShopId != null && crtOpenShopId == null) || (openShopId == null && crtOpenShopId != null) ||
					(openShopId != null && crtOpenShopId != null && !openShopId.equals(crtOpenShopId)))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_SOURCE_SHOP"), sn));

				
				BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :CARD_STATUS, HOLD_UNIT_ID = :HOLD_UNIT_ID, OPEN_SHOP_ID = NULL WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				namedStatement.setString("CARD_STATUS", "R");
				namedStatement.setBigDecimal("HOLD_UNIT_ID", ownerId);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_RECLAIMED"), sn));
			}
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * cardNumList
	 */
	public boolean recycle(Object criteria, VariantHolder<String> messageHolder){
		// Returns listed R cards held by the operator's unit to B, ready for open again. The hold
		// unit and shop stay as reclaim left them.
		try{
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			HashMap fields = (HashMap)criteria;
			String[] cardNumList = (String[])fields.get("CARD_NUM_LIST");
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String sn = "";
			for (int i = 0; i < cardNumList.length; i++){
				sn = cardNumList[i];
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CARD"), sn));
				namedStatement.prepare("SELECT CARD_STATUS, HOLD_UNIT_ID FROM CARD WHERE CARD_NUM = :CARD_NUM ");
				namedStatement.setString("CARD_NUM", sn);
				ResultSet rs = namedStatement.executeQuery();
				rs.next();
				String cardStatus = rs.getString("CARD_STATUS");
				BigDecimal crtHoldUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
				rs.close();
				if (!cardStatus.equals("R"))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_RECLAIMED"), sn));
				if (!crtHoldUnitId.equals(ownerId))
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), sn));
				
				
				namedStatement.prepare("UPDATE CARD SET CARD_STATUS = :CARD_STATUS WHERE CARD_NUM = :CARD_NUM");
				namedStatement.setString("CARD_NUM", sn);
				namedStatement.setString("CARD_STATUS", "B");
				if (namedStatement.executeUpdate() != 1)
					throw new Exception(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BEEN_RECYCLED"), sn));
			}
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean checkUsable(Object cardNumArg, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
		// Creates a private RecordSet when the caller supplies none, so the status and expiry can
		// be read even if the caller does not want the record.
		if (recordSetHolder == null || recordSetHolder.value == null){
			recordSetHolder = new VariantHolder<Object>();
			recordSetHolder.value = new RecordSet();
		}
		// get decides existence, virtual cards included. A usable card must also be in status A
		// and, when it has an expiry, the system date must be before that expiry.
		boolean usable = get(cardNumArg, recordSetHolder, messageHolder);
		if (usable){
			RecordSet rs = (RecordSet)recordSetHolder.value;
			if (!rs.getRecord(0).getField("CARD_STATUS").getString().equals("A")){
				messageHolder.value = messages.getString("MSG_ILLEGAL_CARD");
				usable = false;
			}
			if (!rs.getRecord(0).getField("EXPD_DATE").isNull()){
				try{
					SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
					// A card expiring on day D is already unusable on D, since equality counts as
					// expired. An error while reading the date also marks the card unusable, with
					// the exception message as the reason.
					if (sysInformationHome.date().compareTo(rs.getRecord(0).getField("EXPD_DATE").getDate()) >= 0){
						messageHolder.value = messages.getString("MSG_ILLEGAL_CARD");
						usable = false;
					}
				}catch(Exception e){
					messageHolder.value = e.getMessage();
					usable = false;
				}
			}
		}
		return usable;
	}
	
	/**
	 * Resolver listener that flush installs to vet rows before ResolveHelper writes them.
	 */
	private class CardAdapter extends ResolveAdapter{
		public boolean beforeInsert(Record record) throws DataException{
			try{
				// Clears OPEN_DATE on every inserted row, so an insert never carries an opening
				// date; open sets it. Status E or B lets the insert proceed. Any other status
				// throws, and the catch re-wraps the error as a DataException with the same
				// message.
				record.getField("OPEN_DATE").setDate(null);
				if (record.getField("CARD_STATUS").toString().equals("E") || record.getField("CARD_STATUS").toString().equals("B"))
					return false;
				else
					throw new DataException(MessageFormat.format(messages.getString("MSG_CARD_STATUS_MUST_BE_EMPTY_OR_BUILT"), record.getField("CARD_NUM").getString()));
			}catch(Exception e){
				throw new DataException(e.getMessage());
			}
		}
		
		public boolean beforeDelete(Record record){
			try{
				String sn = record.getField("CARD_NUM").toString();
				// Deletion is allowed only for cards in status E or B. Others throw; the catch
				// re-wraps the error as a DataException, which the method may throw without a
				// throws clause.
				if (record.getField("CARD_STATUS").toString().equals("E") || record.getField("CARD_STATUS").toString().equals("B"))
					return false;
				else
					throw new DataException(MessageFormat.format(messages.getString("MSG_CARD_CAN_NOT_BE_DELETED"), sn));
			}catch(Exception e){
				throw new DataException(e.getMessage());
			}
		}
	}
	
	/**
	 * Throws unless the operator's unit may act on the customer or deposit account. It passes when
	 * the operator's OWNER_ID equals the customer's owner or the account's owner. Otherwise it
	 * passes when the customer's or account's unit hierarchy is among those
	 * SysUnitHierarchyHome.listJoined returns for the operator. Example: operator 5 with a
	 * customer owned by 3 in hierarchy H2 passes when listJoined(5) contains H2.
	 */
	private void checkServiceRange(BigDecimal operatorOwnerId, BigDecimal inputCustId, BigDecimal inputCustOwnerId, BigDecimal daId) throws Exception{
		VariantHolder<Object> vrs = new VariantHolder<Object>();
	    VariantHolder<String> vms = new VariantHolder<String>();
		String crtCustUnitHierId = null, crtDaUnitHierId = null;
		BigDecimal dCustOwnerId = null;
		// A real customer's owner is confirmed by loading the customer. If it cannot be loaded,
		// the owner is dropped and only the account can grant access. With custId null or
		// GLOBAL_ID, the given owner is compared as it is.
		if (inputCustOwnerId != null)
			if (inputCustId != null && inputCustId.compareTo(Global.GLOBAL_ID) != 0){
				CustomerHome customerHome = WaiterFactory.getWaiter(CustomerHome.class);
				// CustomerHome.get fills an array of three record sets. Only the first, which
				// holds the customer row, is read.
				vrs.value = new RecordSet[]{new RecordSet(), null, null};
				if (customerHome.get(new Object[]{inputCustId, inputCustOwnerId}, vrs, vms)){
					crtCustUnitHierId = ((RecordSet[])vrs.value)[0].getRecord(0).getField("UNIT_HIER_ID").getString();
				}else
					inputCustOwnerId = null;
			}
		if (daId != null){
			DepositAccountHome depositAccountHome = WaiterFactory.getWaiter(DepositAccountHome.class);
			vrs.value = new RecordSet();
			// An account that cannot be loaded adds nothing, so the check then rests on the
			// customer alone.
			if (depositAccountHome.get(daId, vrs, vms)){
				dCustOwnerId = ((RecordSet)vrs.value).getRecord(0).getField("OWNER_ID").getNumber();
				crtDaUnitHierId = ((RecordSet)vrs.value).getRecord(0).getField("UNIT_HIER_ID").getString();
			}
		}
		
		boolean okFlag = (inputCustOwnerId != null && operatorOwnerId.compareTo(inputCustOwnerId) == 0) ||
						 (dCustOwnerId != null && operatorOwnerId.compareTo(dCustOwnerId) == 0); 
		if (!okFlag){
			// The hierarchy lookup runs only when there is a hierarchy id to look for. With
			// neither id, the check fails at once.
			if ((crtCustUnitHierId != null && crtCustUnitHierId.length() > 0) || 
				(crtDaUnitHierId != null && crtDaUnitHierId.length() > 0)){
				SysUnitHierarchyHome unitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
				vrs.value = new RecordSet();
				if (!unitHierarchyHome.listJoined(operatorOwnerId, vrs, vms))
					throw new Exception(vms.value);
				RecordSet rs = (RecordSet)vrs.value;
				// A non-negative result from locate is taken as the hierarchy being found among
				// the operator's joined hierarchies.
				okFlag = 	 (crtCustUnitHierId != null && crtCustUnitHierId.length() > 0 && rs.locate(0, "UNIT_HIER_ID", crtCustUnitHierId, 0) >= 0) || 
							 (crtDaUnitHierId != null && crtDaUnitHierId.length() > 0 && rs.locate(0, "UNIT_HIER_ID", crtDaUnitHierId, 0) >= 0);
			}
		}
		
		if (!okFlag){
			throw new Exception(messages.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
		}
	}

	// Check code of the older scheme, accepted when CARD_CKC_BACKWARD_COMPATIBLE is set
	private String computeBackwardCompatibleCkc(String key, String cardNum){
		// Numbers shorter than 8 are padded with F to 8 characters; for example, 1234 becomes
		// 1234FFFF.
		if (cardNum.length() < 8)
			cardNum = cardNum + StringUtilities.stringOfChar('F', 8 - cardNum.length());
		int cardNumLength = cardNum.length();
		byte[] digest = new byte[8];
		// Folds the number into 8 bytes. Byte i sums the character codes at positions i, i+8, i+16
		// and so on, truncated to a byte. For a 12 character number, byte 0 is the sum of
		// characters 0 and 8, and byte 4 is character 4 alone.
		for (int i = 0; i < 8; i++){
			int sum = 0;
			for (int j = i; j < cardNumLength; j += 8)
				sum += cardNum.charAt(j);
			digest[i] = (byte)sum;
		}
		// The 8 bytes are DES-encrypted with the key and turned into a string by StringUtilities.
		// The loop below reads at least 12 characters of it.
		String encrypted = StringUtilities.encodeObfuscatedString(new Des(key).encrypt(digest));
		StringBuffer buf = new StringBuffer();
		// Builds ten digits, each taken modulo 10. Digit 1 comes from characters 0 and 1 summed,
		// digits 2 to 9 from characters 2 to 9, and digit 10 from characters 10 and 11 summed. The
		// code is therefore 10 characters long, matching the 10 that getKeyFromIdString strips.
		for (int i = 1; i < 11; i++){
			byte b;
			if (i == 1)
				b = (byte)(((byte)encrypted.charAt(0) + (byte)encrypted.charAt(1)) % 10);
			else if (i == 10)
				b = (byte)(((byte)encrypted.charAt(10) + (byte)encrypted.charAt(11)) % 10);
			else
				b = (byte)((byte)encrypted.charAt(i) % 10);
			buf.append((char)('0' + b));
		}
		return buf.toString();
	}
	
	public boolean getIdString(Object criteria, VariantHolder<String> idStringHolder, VariantHolder<String> messageHolder){
		// Builds the id string for a card number. It is the number itself, plus an 8 character
		// static check code when CARD_CKC_ENABLED, looked up by the number, yields M or a true
		// value. The key is CARD_CKC_KEY after decryption.
		try{
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String cardCkcEnabled = sysParameterHome.getValue("CARD_CKC_ENABLED");
		    PatternedCodeTable table = new PatternedCodeTable(cardCkcEnabled);
			String ckcMode = table.get(new String[]{(String)criteria}, null);
			boolean ckcEnabled = ckcMode.equalsIgnoreCase("M") || BoolStr.getBoolean(ckcMode);
			if (ckcEnabled){
				String key = Encrypter.decrypt(sysParameterHome.getValue("CARD_CKC_KEY"));
				idStringHolder.value = (String)criteria + CkcUnit.generateStatic(key, (String)criteria, staticIdLength);
			}else
				idStringHolder.value = (String)criteria;
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	public boolean getDynamicIdString(Object criteria, VariantHolder<String> idStringHolder, VariantHolder<String> messageHolder){
		// Always appends a 10 character code from CkcUnit.generateDynamic, whatever
		// CARD_CKC_ENABLED says. The code is computed from the key, the number, the current system
		// time and CARD_DYNAMIC_CKC_VALID_PERIOD.
		try{
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			HashMap parameter = sysParameterHome.getKeysMap(new String[]{"CARD_CKC_KEY", "CARD_DYNAMIC_CKC_VALID_PERIOD"});
			
			SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			String key = Encrypter.decrypt((String)parameter.get("CARD_CKC_KEY"));
			idStringHolder.value = (String)criteria + CkcUnit.generateDynamic(key, (String)criteria, now, dynamicIdLength, (String)parameter.get("CARD_DYNAMIC_CKC_VALID_PERIOD"));
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	public boolean getKeyFromIdString(String idString, VariantHolder<Object> keyHolder, VariantHolder<String> messageHolder) throws RemoteException{
		// Recovers the card number from an id string and verifies any check code it carries. The
		// dynamic form is tried first, then the static form. An id with no recognised code is
		// accepted as the number itself, unless CARD_CKC_ENABLED yields M for it.
		try{
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			HashMap parameter = sysParameterHome.getKeysMap(new String[]{"CARD_CKC_ENABLED", "CARD_ID_STRING_WITH_CKC_MATCHING_RULE", "CARD_ID_STRING_WITH_DYNAMIC_CKC_MATCHING_RULE", "CARD_NUMBER_LENGTH", "CARD_CKC_KEY", "CARD_CKC_BACKWARD_COMPATIBLE"});
			String cardCkcEnabled = (String)parameter.get("CARD_CKC_ENABLED");
		    PatternedCodeTable table = new PatternedCodeTable(cardCkcEnabled);
			// Here only M makes a code mandatory, whereas getIdString also appends a code for a
			// true value.
			boolean ckcEnabled = table.get(new String[]{idString}, null).equalsIgnoreCase("M");
			
			boolean hasDynamicCkc = false;
			String regex = (String)parameter.get("CARD_ID_STRING_WITH_DYNAMIC_CKC_MATCHING_RULE");
			// A dynamic code is assumed only when the dynamic rule is set, the string is longer
			// than 10 characters and the whole string matches the rule.
			if (regex != null && regex.length() > 0 && idString.length() > dynamicIdLength && Pattern.compile(regex).matcher(idString).matches())
				hasDynamicCkc = true;
			
			boolean hasCkc = false;
			if (!hasDynamicCkc){
				regex = (String)parameter.get("CARD_ID_STRING_WITH_CKC_MATCHING_RULE");
				// A static code is assumed when its own rule matches a string longer than 10
				// characters. It is also assumed when the string is longer than the configured
				// card number length; for example, length 12 and a 20 character id string.
				if (regex != null && regex.length() > 0 && idString.length() > 10 && Pattern.compile(regex).matcher(idString).matches())
					hasCkc = true;
				
				if (!hasCkc){
					PatternedCodeTable validTable = new PatternedCodeTable((String)parameter.get("CARD_NUMBER_LENGTH"));
					int cardNumberLength = 0;
					try{
						cardNumberLength = Integer.parseInt(validTable.get(new String[]{idString}, null));
					}catch(NumberFormatException e){
					}
					if (cardNumberLength > 0 && idString.length() > cardNumberLength)
						hasCkc = true;
				}
			}
			
			if (hasDynamicCkc){
				// The last 10 characters are the dynamic code, validated against the current
				// system time. The rest is the number.
				String sn = idString.substring(0, idString.length() - dynamicIdLength);
				String ckc = idString.substring(idString.length() - dynamicIdLength);
				String key = Encrypter.decrypt((String)parameter.get("CARD_CKC_KEY"));
				SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
				Date crtDate = sysInformationHome.now();
				if (!CkcUnit.validateDynamic(key, sn, ckc, crtDate))
					throw new Exception(messages.getString("MSG_ILLEGAL_CARD"));
				keyHolder.value = sn;
			}else if (hasCkc){
				// Strips the last 8 characters and regenerates them from the rest. The string is
				// accepted if number plus regenerated code reproduces it exactly. Example: a 20
				// character string gives a 12 character number.
				String sn = idString.substring(0, idString.length() - staticIdLength);
				String key = Encrypter.decrypt((String)parameter.get("CARD_CKC_KEY"));
				String ckc = CkcUnit.generateStatic(key, sn, staticIdLength);
				boolean foundFlag = ((sn + ckc).equals(idString));
				if (!foundFlag){
					boolean backwardCompatibleFlag = BoolStr.getBoolean((String)parameter.get("CARD_CKC_BACKWARD_COMPATIBLE"));
					// On a mismatch with CARD_CKC_BACKWARD_COMPATIBLE on, the last 10 characters
					// are tried as an older-scheme code instead. That same 20 character string
					// then gives a 10 character number.
					if (backwardCompatibleFlag && idString.length() > 10){
						sn = idString.substring(0, idString.length() - 10);
						foundFlag = (sn + computeBackwardCompatibleCkc(key, sn)).equals(idString);
					}
				}
				if (!foundFlag)
					throw new Exception(messages.getString("MSG_ILLEGAL_CARD"));
				keyHolder.value = sn;
			}else if (ckcEnabled)
				throw new Exception(messages.getString("MSG_CARD_ID_STRING_SHOULD_INCLUDE_CKC"));
			else
				keyHolder.value = idString;
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}

	public boolean listByCustomer(BigDecimal custId, BigDecimal ownerId, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
		// Loads every card of one customer under one owner, in any status, into the RecordSet
		// already in recordSetHolder.
		try{
			final RecordSet rs = (RecordSet)recordSetHolder.value;
			final Connection conn = TxUnit.getConnection();
			final NamedStatement namedStatement = new NamedStatement(conn);
			String sql1 = cardSelectSql + " WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID";
			
			namedStatement.prepare(sql1);
			namedStatement.setBigDecimal("CUST_ID", custId);
			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rs);
			namedStatement.close();
			return true;
		}catch(Exception e){
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}
}
