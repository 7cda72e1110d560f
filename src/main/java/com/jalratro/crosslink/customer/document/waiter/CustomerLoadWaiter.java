/*
 * Loads a batch of customer rows one input record at a time. For each record it checks the unit
 * hierarchy against the owner and looks the customer up by code and owner. It then modifies or
 * adds the customer through CustomerHome using delta record sets. When the card number is
 * non-empty, it registers the card and then opens it through CardHome. The CUSTOMER_LOAD
 * permission is checked first, and a passkey is held for the whole loop. Any exception marks the
 * transaction for rollback and returns false with the formatted message.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerLoadHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Waiter:CustomerLoad 资料加载
 *
 */
public class CustomerLoadWaiter implements CustomerLoadHome {

	/**
	 * CustomerRatingWaiter is named without an import, so it is in this package, and messages come
	 * from this package's Res bundle.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(CustomerRatingWaiter.class.getPackage().getName()
					+ ".Res");

	/** @see CustomerLoadHome#generate(Object, Object, VariantHolder) */
	public boolean generate(Object key, Object data,
			VariantHolder<String> message) throws RemoteException {
		try {

			// The data argument must be a RecordSet; any other type fails the cast, and the call
			// returns false.
			RecordSet dataRec = (RecordSet) data;

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked before anything is written; if it is refused, the validator's
			// message becomes the error.
			if (!userPaHome.validate(null, "CUSTOMER_LOAD", Global.UNKNOWN_ID,
					message)) {
				throw new Exception(message.value);
			}

			// Maps each hierarchy id to its root unit id, so repeated hierarchy ids across records
			// skip the lookup.
			HashMap unitRootIds = new HashMap();
			VariantHolder unitHierarchy = new VariantHolder();
			RecordSet[] unitRtnData = new RecordSet[2];
			unitRtnData[0] = new RecordSet();
			unitHierarchy.value = unitRtnData;
			SysUnitHierarchyHome unitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);

			DeltaRecordSet custDelta = new DeltaRecordSet();
			DeltaRecordSet custDetailDelta = new DeltaRecordSet();
			DeltaRecordSet custRespDelta = new DeltaRecordSet();
			DeltaRecordSet custAddrDelta = new DeltaRecordSet();
			// This holder is reused for every record. CustomerHome.get or getStructure fills it,
			// and slots 0 to 3 are read as the cust, detail, resp and addr sets.
			VariantHolder custStructure = new VariantHolder();
			TransientRecordSet[] custRecs = new TransientRecordSet[7];
			custRecs[0] = new TransientRecordSet();
			custRecs[1] = new TransientRecordSet();
			custRecs[2] = new TransientRecordSet();
			custRecs[3] = new TransientRecordSet();
			custStructure.value = custRecs;
			VariantHolder keys = new VariantHolder();
			VariantHolder rest = new VariantHolder();
			CustomerHome custHome = WaiterFactory.getWaiter(CustomerHome.class);
			HashMap regCardTopics = new HashMap();
			CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
			BigDecimal custId = null;
			BigDecimal ownerId = null;

			// Records whether a passkey was already held, so that finally revokes only a passkey
			// this call introduced.
			boolean alreadyGranted = userPaHome.hasPasskey();
			try {
				userPaHome.grantPasskey();

				int count = dataRec.recordCount();
				for (int n = 0; n < count; n++) {
					// A null CUST_ID leaves custId null until the stored id or the id generated by
					// add replaces it.
					if (!dataRec.getRecord(n).getField("CUST_ID").isNull()) {
						custId = dataRec.getRecord(n).getField("CUST_ID").getNumber();
					} else {
						custId = null;
					}

					if (dataRec.getRecord(n).getField("OWNER_ID").isNull()) {
						// A null OWNER_ID falls back to the OWNER_ID topic of the session context.
						ownerId = (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
					} else {
						ownerId = dataRec.getRecord(n).getField("OWNER_ID").getNumber();
					}
					String custCode = dataRec.getRecord(n).getField("CUST_CODE").getString();
					String cardNum = dataRec.getRecord(n).getField("CARD_NUM").getString();

					String unitHierId = dataRec.getRecord(n).getField("UNIT_HIER_ID").getString();
					// An empty UNIT_HIER_ID skips the hierarchy check.
					if (unitHierId.length() > 0) {
						BigDecimal rootUnitId = (BigDecimal) (unitRootIds.get(unitHierId));
						if (rootUnitId == null) {
							if (!unitHierarchyHome.get(unitHierId, unitHierarchy,
									message)) {
								throw new Exception(message.value);
							}
							// ROOT_UNIT_ID is read from the first record of the slot 0 set that
							// the hierarchy lookup fills.
							rootUnitId = ((RecordSet[]) unitHierarchy.value)[0].getRecord(0).getField("ROOT_UNIT_ID").getNumber();
							unitRootIds.put(unitHierId, rootUnitId);
						}

						// The root unit must equal the owner. For example, root 100 with owner 200
						// stops the whole load with a message naming the customer code and the
						// hierarchy id.
						if (rootUnitId.compareTo(ownerId) != 0) {
							throw new Exception(MessageFormat.format(messageBundle.getString("MSG_INVALID_UNIT_HIERARCHY_IN_CUSTOMER_DATA_LOADED"), custCode, unitHierId));
						}
					}

					boolean existCust = false;
					RecordSet custRec = null;
					RecordSet custDetailRec = null;
					RecordSet custRespRec = null;
					RecordSet custAddrRec = null;

					// 检查及建立客户
					if (!custHome.get(new Object[] { custCode, ownerId },
							custStructure, message)) {
						// When no customer matches the code and owner, a fresh empty structure is
						// fetched and one customer row is appended.
						existCust = false;
						if (!custHome.getStructure(custStructure, message)) {
							throw new Exception(message.value);
						}
						custRec = ((RecordSet[]) custStructure.value)[0];
						custDetailRec = ((RecordSet[]) custStructure.value)[1];
						custRespRec = ((RecordSet[]) custStructure.value)[2];
						custAddrRec = ((RecordSet[]) custStructure.value)[3];
						custRec.append();
						// A detail row is added only when ITEM_TYPE and ITEM_CODE are both
						// non-empty; it is copied from the input record.
						if (dataRec.getRecord(n).getField("ITEM_TYPE").getString().length() > 0
								&& dataRec.getRecord(n).getField("ITEM_CODE").getString().length() > 0) {
							custDetailRec.append();
							custDetailRec.getRecord(0).copyFrom(dataRec.getRecord(n), null);
						}
					} else {
						existCust = true;
						custRec = ((RecordSet[]) custStructure.value)[0];
						custDetailRec = ((RecordSet[]) custStructure.value)[1];
						custRespRec = ((RecordSet[]) custStructure.value)[2];
						custAddrRec = ((RecordSet[]) custStructure.value)[3];
						// For an existing customer, the stored CUST_ID replaces any id taken from
						// the input.
						custId = custRec.getRecord(0).getField("CUST_ID").getNumber();
					}
					// Input fields are copied onto the customer row for both new and existing
					// customers.
					custRec.getRecord(0).copyFrom(dataRec.getRecord(n), null);

					// The four deltas are reused across records, so each is cleared with its set's
					// current format before saving.
					custDelta.clear(custRec.getFormat());
					custDetailDelta.clear(custDetailRec.getFormat());
					custRespDelta.clear(custRespRec.getFormat());
					custAddrDelta.clear(custAddrRec.getFormat());
					RecordSetHelper.saveToDeltaRecordSet(custRec, custDelta);
					RecordSetHelper.saveToDeltaRecordSet(custDetailRec,	custDetailDelta);
					RecordSetHelper.saveToDeltaRecordSet(custRespRec, custRespDelta);
					RecordSetHelper.saveToDeltaRecordSet(custAddrRec, custAddrDelta);

					if (existCust) {
						// If the saved delta holds no customer row, one is appended with tracing
						// switched off, using two clones of the current row, so modify still
						// receives the customer.
						if (custDelta.recordCount() <= 0) {
							custDelta.setTrace(false);
							Record custDeltaRec = custRec.getRecord(0);
							custDelta.append(0, 2,
									(Record) custDeltaRec.clone(),
									(Record) custDeltaRec.clone());
							custDelta.setTrace(true);
						}
						if (!custHome.modify(
								new Object[] { custId, ownerId },
								new DeltaRecordSet[] { custDelta, custDetailDelta, custRespDelta, custAddrDelta,	new DeltaRecordSet(), new DeltaRecordSet() }, keys, rest, message)) {
							throw new Exception(message.value);
						}
					} else {
						// Only a new customer gets the card number written into its new row before
						// add.
						if (cardNum.length() > 0) {
							custDelta.getNewRecord(0).getField("CARD_NUM").setString(cardNum);
						}
						if (!custHome.add(
								new Object[] { custId, ownerId },
								new DeltaRecordSet[] { custDelta, custDetailDelta, custRespDelta, custAddrDelta,new DeltaRecordSet(), new DeltaRecordSet() }, keys, rest, message)) {
							throw new Exception(message.value);
						}
						// Element 0 of the keys returned by add becomes custId for the card steps
						// below.
						Object[] tmpKey = (Object[]) keys.value;
						custId = (BigDecimal) tmpKey[0];
					}

					// The card is first registered as a range from the card number to itself with
					// status B, then opened and bound to the customer and owner.
					if (cardNum.length() > 0) {
						// 建卡，开卡
						regCardTopics.clear();
						regCardTopics.put("FROM_CARD_NUM", cardNum);
						regCardTopics.put("TO_CARD_NUM", cardNum);
						regCardTopics.put("CARD_STATUS", "B");
						if (!cardHome.register(regCardTopics, message)) {
							throw new Exception(message.value);
						}

						regCardTopics.clear();
						regCardTopics.put("CUST_ID", custId);
						regCardTopics.put("OWNER_ID", ownerId);
						regCardTopics.put("CARD_TYPE", dataRec.getRecord(n).getField("CARD_TYPE").getString());
						regCardTopics.put("CARD_PSWD", dataRec.getRecord(n).getField("CARD_PSWD").getString());
						// Optional fields are added to the topics only when they are non-null in
						// the input.
						if (!dataRec.getRecord(n).getField("OPEN_SHOP_ID").isNull()) {
							regCardTopics.put("OPEN_SHOP_ID", dataRec.getRecord(n).getField("OPEN_SHOP_ID").getNumber());
						}
						if (!dataRec.getRecord(n).getField("OPEN_DATE").isNull()) {
							regCardTopics.put("OPEN_DATE", dataRec.getRecord(n).getField("OPEN_DATE").getDate());
						}
						if (!dataRec.getRecord(n).getField("PAR_VAL").isNull()) {
							regCardTopics.put("PAR_VAL", dataRec.getRecord(n).getField("PAR_VAL").getNumber());
						}
						if (!dataRec.getRecord(n).getField("EXPD_DATE").isNull()) {
							regCardTopics.put("EXPD_DATE", dataRec.getRecord(n).getField("EXPD_DATE").getDate());
						}
						if (!cardHome.open(cardNum, regCardTopics, message)) {
							throw new Exception(message.value);
						}
					}
				}// end of for

			} finally {
				// A passkey the caller already held survives; only one this call added is revoked.
				if (!alreadyGranted) {
					userPaHome.revokePasskey();
				}
			}

		} catch (Exception e) {
			// A failure in any record marks the transaction for rollback, and the method reports
			// false through message.
			TxUnit.setRollback();
			ExceptionFormat.format(e, message);
			return false;
		}
		return true;
	}
}
