/*
 * Delivers a dynamic id string to a mobile number by adding an SMS record. After the
 * CUSTOMER_SMS_VALIDATE permission check, it finds a card of type M and status A under the owner
 * whose customer's personnel mobile number matches. CardHome supplies that card's dynamic id
 * string, and SmsHome stores it as the SMS content. Any failure returns false with the formatted
 * message.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerValidatorHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Waiter:CustomerValidator 客户校验
 *
 */
public class CustomerValidatorWaiter implements CustomerValidatorHome {

	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(CustomerValidatorWaiter.class.getPackage().getName()
					+ ".Res");

	/** @see CustomerValidatorHome#smsDynamicIdString(BigDecimal, String, VariantHolder) */
	public boolean smsDynamicIdString(BigDecimal ownerId, String mobileNum,
			VariantHolder<String> message) throws RemoteException {
		try {

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "CUSTOMER_SMS_VALIDATE", ownerId,
					message)) {
				throw new Exception(message.value);
			}

			// Customers are joined to personnel on CUST_ID equal to PRSNL_ID, and cards must match
			// both the customer and the owner.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String cardNum = null;
			stmt
					.prepare("SELECT C.CARD_NUM FROM (CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) INNER JOIN CARD C ON (A.CUST_ID = C.CUST_ID AND A.OWNER_ID = C.OWNER_ID) WHERE A.OWNER_ID = :OWNER_ID AND B.MOBILE_NUM = :MOBILE_NUM AND C.CARD_TYPE = :CARD_TYPE AND C.CARD_STATUS = :CARD_STATUS");
			stmt.setBigDecimal("OWNER_ID", ownerId);
			stmt.setString("MOBILE_NUM", mobileNum);
			stmt.setString("CARD_TYPE", "M");
			stmt.setString("CARD_STATUS", "A");
			ResultSet rs = stmt.executeQuery();
			// When several cards qualify, only the first row returned is used.
			if (rs.next()) {
				cardNum = rs.getString("CARD_NUM");
			}
			rs.close();
			stmt.close();
			// If no qualifying card is found, the call ends with a not-found message naming the
			// mobile number.
			if (cardNum == null) {
				throw new Exception(MessageFormat.format(messageBundle.getString("MSG_CARD_BOUND_WITH_MOBILE_NUMBER_NOT_FOUND"), mobileNum));
			}
			boolean alreadyGranted = userPaHome.hasPasskey();
			try {
				// A passkey is granted only when none is held, and finally revokes it only in that
				// same case.
				if (!alreadyGranted) {
					userPaHome.grantPasskey();
				}

				CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
				VariantHolder dynamicId = new VariantHolder();
				if (!cardHome.getDynamicIdString(cardNum, dynamicId, message)) {
					throw new Exception(message.value);
				}

				SmsHome smsHome = WaiterFactory.getWaiter(SmsHome.class);
				VariantHolder smsStructure = new VariantHolder();
				// The holder is primed with an empty RecordSet before getStructure fills it.
				smsStructure.value = new RecordSet();
				if (!smsHome.getStructure(smsStructure, message)) {
					throw new Exception(message.value);
				}
				RecordSet smsRec = (RecordSet) smsStructure.value;
				// One row gets the recipient, the dynamic id as content and SENT set to T, and is
				// posted before being turned into a delta.
				Record smsRecord = smsRec.append();
				smsRecord.getField("TO_NUM").setString(mobileNum);
				smsRecord.getField("CONTENT").setString(
						(String) dynamicId.value);
				smsRecord.getField("SENT").setString("T");
				smsRecord.post();

				DeltaRecordSet smsDelta = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(smsRec, smsDelta);
				// No key is passed, and the key and rest holders that come back are discarded.
				if (!smsHome.add(null, smsDelta, new VariantHolder(),
						new VariantHolder(), message)) {
					throw new Exception(message.value);
				}
			} finally {
				if (!alreadyGranted) {
					userPaHome.revokePasskey();
				}
			}

		} catch (Exception e) {
			// Failures here only format the message; no rollback is requested.
			ExceptionFormat.format(e, message);
			return false;
		}
		return true;
	}
}
