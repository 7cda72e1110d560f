/*
 * Handles electronic card issuance for deposit accounts: finding cards eligible for issue,
 * recording an issue, sending the card identifier by SMS, resending it, and reclaiming an issued
 * card. A card is eligible when it is active, has no customer or Global.GLOBAL_ID as customer,
 * belongs to an active account of the owner, and has no EC_ISS_LOG row. log writes that row, so
 * the card drops out of eligibility; reclaim deletes it, so the card becomes eligible again. The
 * batch methods check a permission, work through a RecordSet and report errors through
 * errorHolder; issue and reclaim also call TxUnit.setRollback on failure.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.deposit.homeintf.EletronicCardIssueHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class EletronicCardIssueWaiter implements EletronicCardIssueHome {

    /**
     * User-facing message texts come from the Res bundle in this class's package.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
		EletronicCardIssueWaiter.class.getPackage().getName() + ".Res");

	@Override
	public boolean validate(
			BigDecimal ownerId,
			String kardNum,
			VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet)recordHolder.value;
			NamedStatement namedStatement =
				new NamedStatement(TxUnit.getConnection());
			// The left outer join to EC_ISS_LOG with C.CARD_NUM IS NULL keeps only cards with no
			// issue log row yet. The inner join to DA drops cards that have no account.
			namedStatement.prepare(
				"SELECT A.CARD_NUM, A.DA_ID, B.OWNER_ID, B.DA_TYPE, B.BALANCE, B.LAST_TX_DATE " +
				"FROM ((CARD A INNER JOIN DA B ON (A.DA_ID = B.DA_ID)) " +
				"LEFT OUTER JOIN EC_ISS_LOG C ON (A.CARD_NUM = C.CARD_NUM)) " +
				"WHERE (A.CUST_ID IS NULL OR A.CUST_ID = :GLOBAL_ID) " +
				"AND A.CARD_STATUS = :CARD_STATUS AND B.OWNER_ID = :OWNER_ID " +
				"AND B.DA_STATUS = :DA_STATUS " +
				"AND C.CARD_NUM IS NULL AND A.CARD_NUM = :CARD_NUM"
				);
			namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
			namedStatement.setString("CARD_STATUS", "A");
			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			namedStatement.setString("DA_STATUS", "A");
			namedStatement.setString("CARD_NUM", kardNum);
			ResultSet rs = namedStatement.executeQuery();
			boolean valid;
			// With a RecordSet the matching row is loaded for the caller. With null only existence
			// is tested, so the result set is closed here.
			if (recordSet != null) {
		        RecordSetHelper.loadFromResultSet(rs, recordSet);
		        valid = recordSet.recordCount() > 0;
			} else {
				valid = rs.next();
				rs.close();
			}
			namedStatement.close();
			// The card number is formatted into the message. The catch below turns the exception
			// into a false return with that text in errorHolder.
			if (!valid) {
				throw new Exception(MessageFormat.format(
					messages.getString("MSG_INVALID_ELETRONIC_CARD"),
					kardNum));
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	@Override
	public boolean listCandidate(
			BigDecimal ownerId,
			Object condition,
			VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) {
		try {
			AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
			RecordSet recordSet = (RecordSet)recordHolder.value;
			NamedStatement namedStatement =
				new NamedStatement(TxUnit.getConnection());
			HashMap<String, String> columnMap = new HashMap<String, String>();
			columnMap.put("CARD_NUM", "A.CARD_NUM");
			columnMap.put("DA_ID", "A.DA_ID");
			columnMap.put("OWNER_ID", "B.OWNER_ID");
			columnMap.put("DA_TYPE", "B.DA_TYPE");
			columnMap.put("BALANCE", "B.BALANCE");
			columnMap.put("LAST_TX_DATE", "B.LAST_TX_DATE");
			// Applies the same eligibility rules as validate, without the single-card filter, plus
			// the caller's condition. DA is left-joined, but the B.OWNER_ID and B.DA_STATUS tests
			// in the where clause still exclude cards without an account.
			ProvideHelper.composeSql
			    (namedStatement,
			     "SELECT A.CARD_NUM, A.DA_ID, B.OWNER_ID, B.DA_TYPE, B.BALANCE, B.LAST_TX_DATE " +
			     "FROM ((CARD A LEFT OUTER JOIN DA B ON (A.DA_ID = B.DA_ID)) " +
			     "LEFT OUTER JOIN EC_ISS_LOG C ON (A.CARD_NUM = C.CARD_NUM))",
			     "(A.CUST_ID IS NULL OR A.CUST_ID = :GLOBAL_ID) " +
			     "AND A.CARD_STATUS = :CARD_STATUS AND B.OWNER_ID = :OWNER_ID " +
			     "AND B.DA_STATUS = :DA_STATUS " +
			     "AND C.CARD_NUM IS NULL",
			     "", "", "A.CARD_NUM", condition, columnMap);
			// Parameters are bound only after composeSql has prepared the statement; their names
			// must match the placeholders in the fixed where clause.
			namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
			namedStatement.setString("CARD_STATUS", "A");
			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			namedStatement.setString("DA_STATUS", "A");
			ResultSet rs = namedStatement.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, recordSet);
			namedStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	@Override
	public boolean issue(
			BigDecimal ownerId,
			HashMap<String, Object> params,
			Object input,
			VariantHolder<String> errorHolder) {
		try {
			// The input's field names become map keys. log and send read CARD_NUM, CUST_ID,
			// CUST_OWNER_ID, CUST_BND, ISS_MODE and DEST_ADDR from them, with the types their
			// casts expect.
			RecordSet recordSet = (RecordSet)input;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "ELETRONIC_CARD_ISSUE", Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);
			EletronicCardIssueHome eletronicCardIssueHome = WaiterFactory.getWaiter(EletronicCardIssueHome.class);
			NamedStatement cardNamedStatement =
				new NamedStatement(TxUnit.getConnection());
			// Same eligibility query as validate; it is prepared once and rebound for each record.
			cardNamedStatement.prepare(
				"SELECT A.CARD_NUM, A.DA_ID " +
				"FROM ((CARD A INNER JOIN DA B ON (A.DA_ID = B.DA_ID)) " +
				"LEFT OUTER JOIN EC_ISS_LOG C ON (A.CARD_NUM = C.CARD_NUM)) " +
				"WHERE (A.CUST_ID IS NULL OR A.CUST_ID = :GLOBAL_ID) " +
				"AND A.CARD_STATUS = :CARD_STATUS AND B.OWNER_ID = :OWNER_ID " +
				"AND B.DA_STATUS = :DA_STATUS " +
				"AND C.CARD_NUM IS NULL AND A.CARD_NUM = :CARD_NUM"
				);
			HashMap<String, Object> logParamMap = new HashMap<String, Object>();
			// The first pass checks and logs every record before any message is sent. A card that
			// fails the check throws, so this method posts no SMS for the batch.
			for (int i = 0; i < recordSet.recordCount(); i++) {
				// The map is reused, so it is cleared to keep fields of the previous record out.
				// TEMPLET is put first, so a record field with the same name would replace it.
				logParamMap.clear();
				logParamMap.put("TEMPLET", params.get("TEMPLET"));
				for (int j = 0; j < recordSet.getFormat().getFields().size(); j++) {
					RecordFieldFormat recordFieldFormat = recordSet.getFormat().getFields().get(j);
					String name = recordFieldFormat.getName();
					logParamMap.put(name, recordSet.getRecord(i).getField(name).getAsObject());
				}
				String cardNum = (String)logParamMap.get("CARD_NUM");
				cardNamedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
				cardNamedStatement.setString("CARD_STATUS", "A");
				cardNamedStatement.setBigDecimal("OWNER_ID", ownerId);
				cardNamedStatement.setString("DA_STATUS", "A");
				cardNamedStatement.setString("CARD_NUM", cardNum);
				ResultSet rs = cardNamedStatement.executeQuery();
				if (!rs.next()) {
					rs.close();
					throw new Exception(MessageFormat.format(
						messages.getString("MSG_INVALID_ELETRONIC_CARD"),
						cardNum));
				}
				// DA_ID is taken from the card's own row and replaces any DA_ID copied from the
				// record, so log binds the account actually linked to the card.
				logParamMap.put("DA_ID", rs.getBigDecimal("DA_ID"));
				rs.close();
				eletronicCardIssueHome.log(logParamMap);
			}
			cardNamedStatement.close();
			// The map is rebuilt for each send because send overwrites CARD_NUM in the map it
			// receives.
			for (int i = 0; i < recordSet.recordCount(); i++) {
				logParamMap.clear();
				logParamMap.put("TEMPLET", params.get("TEMPLET"));
				for (int j = 0; j < recordSet.getFormat().getFields().size(); j++) {
					RecordFieldFormat recordFieldFormat = recordSet.getFormat().getFields().get(j);
					String name = recordFieldFormat.getName();
					logParamMap.put(name, recordSet.getRecord(i).getField(name).getAsObject());
				}
				eletronicCardIssueHome.send(logParamMap);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean reclaim(
			BigDecimal ownerId,
			HashMap<String, Object> params,
			Object input,
			VariantHolder<String> errorHolder) {
		try {
			RecordSet recordSet = (RecordSet)input;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			DepositAccountHome depositAccountHome = WaiterFactory.getWaiter(DepositAccountHome.class);
			NamedStatement findNamedStatement =
				new NamedStatement(TxUnit.getConnection());
			NamedStatement deleteNamedStatement =
				new NamedStatement(TxUnit.getConnection());
			if (!sysUserPaHome.validate(null, "ELETRONIC_CARD_RECLAIM", Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);
			// A card can be reclaimed only if it has a log row, the card and its account both have
			// status "A", and the account's PAY_CNT is 0.
			findNamedStatement.prepare(
				"SELECT A.CARD_NUM, A.CUST_BND, C.DA_ID " +
				"FROM ((EC_ISS_LOG A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
				"LEFT OUTER JOIN DA C ON (B.DA_ID = C.DA_ID)) " +
				"WHERE A.CARD_NUM = :CARD_NUM AND B.CARD_STATUS = :CARD_STATUS AND C.DA_STATUS = :DA_STATUS AND C.PAY_CNT = 0"
				);
			deleteNamedStatement.prepare(
				"DELETE FROM EC_ISS_LOG WHERE CARD_NUM = :CARD_NUM"
				);
			// Records whether the passkey was already held, so the finally block revokes only a
			// passkey granted here. A caller's own passkey survives even when an exception is
			// thrown.
			boolean passkey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					String cardNum = recordSet.getRecord(i).getField("CARD_NUM").getString();
					findNamedStatement.setString("CARD_NUM", cardNum);
					findNamedStatement.setString("CARD_STATUS", "A");
					findNamedStatement.setString("DA_STATUS", "A");
					ResultSet rs = findNamedStatement.executeQuery();
					if (rs.next()) {
						// CUST_BND, stored at issue time, says whether log bound the account to
						// the customer; only then is it unbound.
						if (BoolStr.getBoolean(rs.getString("CUST_BND"))) {
							if (!depositAccountHome.unbind(rs.getBigDecimal("DA_ID"), errorHolder))
								throw new Exception(errorHolder.value);
						}
					} else {
						throw new Exception(messages.getString("MSG_ELETRONIC_CARD_CAN_NOT_BE_RECLAIMED"));
					}
					rs.close();
					// Deleting the log row makes the card eligible for issue again.
					deleteNamedStatement.setString("CARD_NUM", cardNum);
					deleteNamedStatement.executeUpdate();
				}
			} finally {
				if (!passkey)
					sysUserPaHome.revokePasskey();
			}
			findNamedStatement.close();
			deleteNamedStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public void log(HashMap<String, Object> params) throws Exception {
		VariantHolder<String> errorHolder = new VariantHolder<String>();
		// DA_ID is set by issue from the card lookup; the other values come from the input record.
		// A value of another type fails its cast with ClassCastException.
		BigDecimal daId = (BigDecimal)params.get("DA_ID");
		String cardNum = (String)params.get("CARD_NUM");
		BigDecimal custId = (BigDecimal)params.get("CUST_ID");
		BigDecimal custOwnerId = (BigDecimal)params.get("CUST_OWNER_ID");
		String custBnd = (String)params.get("CUST_BND");
		String issMode = (String)params.get("ISS_MODE");
		String destAddr = (String)params.get("DEST_ADDR");
		SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
		SysInformationHome sysInformationHome =
			WaiterFactory.getWaiter(SysInformationHome.class);
		Date dateNow = sysInformationHome.now();
		NamedStatement namedStatement =
			new NamedStatement(TxUnit.getConnection());
		namedStatement.prepare(
			"INSERT INTO EC_ISS_LOG (CARD_NUM, CUST_ID, CUST_OWNER_ID, CUST_BND, ISS_MODE, DEST_ADDR, OPR_ID, OP_TIME) " +
			"VALUES (:CARD_NUM, :CUST_ID, :CUST_OWNER_ID, :CUST_BND, :ISS_MODE, :DEST_ADDR, :OPR_ID, :OP_TIME)"
			);
		namedStatement.setString("CARD_NUM", cardNum);
		namedStatement.setBigDecimal("CUST_ID", custId);
		namedStatement.setBigDecimal("CUST_OWNER_ID", custOwnerId);
		namedStatement.setString("CUST_BND", custBnd);
		namedStatement.setString("ISS_MODE", issMode);
		namedStatement.setString("DEST_ADDR", destAddr);
		// The operator is the session's USER_ID, and the time comes from SysInformationHome.now
		// instead of the local clock.
		namedStatement.setBigDecimal("OPR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
		namedStatement.setTimestamp("OP_TIME", new Timestamp(dateNow.getTime()));
		namedStatement.executeUpdate();
		namedStatement.close();
		// The account is bound to the customer only when BoolStr reads CUST_BND as true. The
		// passkey is granted and restored as in reclaim.
		if (BoolStr.getBoolean(custBnd)) {
			boolean passkey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();
				DepositAccountHome depositAccountHome =
					WaiterFactory.getWaiter(DepositAccountHome.class);
				if (!depositAccountHome.bind(daId, custId, custOwnerId, errorHolder))
					throw new Exception(errorHolder.value);
			} finally {
				if (!passkey)
					sysUserPaHome.revokePasskey();
			}
		}
	}

	@Override
	public void send(HashMap<String, Object> params) throws Exception {
		VariantHolder<String> errorHolder = new VariantHolder<String>();
		String cardNum = (String)params.get("CARD_NUM");
		String destAddr = (String)params.get("DEST_ADDR");
		// The SMS unit is the session's OWNER_ID, not the ownerId passed to issue or resend.
		BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
		VariantHolder<String> kardId = new VariantHolder<String>();
		// The message carries the identifier string CardHome returns for the card number, not the
		// card number itself.
		if (!cardHome.getIdString(cardNum, kardId, errorHolder))
			throw new Exception(errorHolder.value);
		String templet = (String)params.get("TEMPLET");
		// A null template counts as empty, so the message is then just the identifier string.
		if (templet == null)
			templet = "";
		String cardInfo = "";
		String content;
		if (templet.length() > 0) {
			// Overwrites CARD_NUM in the caller's map, so {CARD_NUM} expands to the identifier
			// string.
			params.put("CARD_NUM", kardId.value);
			SymbolParser symbolParser = new SymbolParser(templet, '{', '}');
			int lastIndex = 0;
			// Example: with template "Card {CARD_NUM}" and identifier "K9" the content is "Card
			// K9". A placeholder whose value is missing or null expands to nothing. Text after the
			// last placeholder is appended after the loop.
			while (symbolParser.find()) {
				cardInfo += templet.substring(lastIndex, symbolParser.getBeginIndex());
				Object value = params.get(symbolParser.getNet());
				if (value != null)
					cardInfo += value;
				lastIndex = symbolParser.getEndIndex();
			}
			cardInfo += templet.substring(lastIndex);
			content = cardInfo;
		} else {
			content = kardId.value;
		}
		SmsQueueHome smsQueueHome = WaiterFactory.getWaiter(SmsQueueHome.class);
		HashMap<String, Object> tempParamMap = new HashMap<String, Object>();
		VariantHolder<BigDecimal> msgIdHolder = new VariantHolder<BigDecimal>();
		tempParamMap.put("UNIT_ID", ownerId);
		tempParamMap.put("SNDR_ID", null);
		tempParamMap.put("TO_NUM", destAddr);
		tempParamMap.put("CONTENT", content);
		// A failed post throws with the reason. issue and resend catch it and report it through
		// errorHolder.
		if (!smsQueueHome.post(tempParamMap, (VariantHolder) msgIdHolder, errorHolder))
			throw new Exception(errorHolder.value);
	}

	@Override
	public boolean resend(
			BigDecimal ownerId,
			HashMap<String, Object> params,
			Object input,
			VariantHolder<String> errorHolder) {
		try {
			RecordSet recordSet = (RecordSet)input;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "ELETRONIC_CARD_RESEND", Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);
			EletronicCardIssueHome eletronicCardIssueHome = WaiterFactory.getWaiter(EletronicCardIssueHome.class);
			NamedStatement cardNamedStatement =
				new NamedStatement(TxUnit.getConnection());
			// Resend requires an existing log row whose card's account belongs to ownerId. Card
			// and account statuses are not checked here.
			cardNamedStatement.prepare(
				"SELECT A.CARD_NUM " +
				"FROM ((EC_ISS_LOG A INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
				"INNER JOIN DA C ON (B.DA_ID = C.DA_ID)) " +
				"WHERE C.OWNER_ID = :OWNER_ID AND A.CARD_NUM = :CARD_NUM"
				);
			HashMap<String, Object> logParamMap = new HashMap<String, Object>();
			for (int i = 0; i < recordSet.recordCount(); i++) {
				logParamMap.clear();
				logParamMap.put("TEMPLET", params.get("TEMPLET"));
				for (int j = 0; j < recordSet.getFormat().getFields().size(); j++) {
					RecordFieldFormat recordFieldFormat = recordSet.getFormat().getFields().get(j);
					String name = recordFieldFormat.getName();
					logParamMap.put(name, recordSet.getRecord(i).getField(name).getAsObject());
				}
				String cardNum = (String)logParamMap.get("CARD_NUM");
				cardNamedStatement.setBigDecimal("OWNER_ID", ownerId);
				cardNamedStatement.setString("CARD_NUM", cardNum);
				ResultSet rs = cardNamedStatement.executeQuery();
				boolean found = rs.next();
				rs.close();
				if (!found) {
					throw new Exception(MessageFormat.format(
						messages.getString("MSG_INVALID_ELETRONIC_CARD"),
						cardNum));
				}
				// Only send is called, and no log row is written, so repeating resend just posts
				// more messages.
				eletronicCardIssueHome.send(logParamMap);
			}
			cardNamedStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}
}
