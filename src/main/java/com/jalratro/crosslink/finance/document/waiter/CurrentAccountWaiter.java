/*
 * Keeps a per-owner table of current accounts (CA) and reads the detail rows attached to each
 * account. Reads run ACCOUNT_SQL or a detail query with a WHERE clause appended. Each read hides
 * rows whose CA_STATUS is "D", the value that add and remove hand to ResolveHelper as a deleted
 * mark. Writes check the user's permission through SysUserPaHome, stamp operator and time from the
 * session, save through ResolveHelper on the TxUnit connection, and mark the transaction for
 * rollback on any failure. The owner and user come from session topics (OWNER_ID, USER_ID,
 * USER_CODE, USER_NAME, OWNER_CODE), so these methods expect a live WaiterFactory session.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Home waiter of CurrentAccount
 * 
 */
public class CurrentAccountWaiter implements CurrentAccountHome {

	/**
	 * Messages specific to current accounts, loaded from the "Res" bundle in this class's own
	 * package.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(CurrentAccountWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Base account query with no WHERE clause; callers append their own. X is the owning unit and
	 * B is the account unit. C and E are the owner's links to the account unit and the end unit,
	 * which supply CA_UNIT_NUM and END_UNIT_NUM as seen by that owner. D gives the end unit name
	 * and P the operator. Outer joins keep an account even when one of these rows is absent. The
	 * column aliases are the field names that listByUnit's column map refers to.
	 */
	private static final String ACCOUNT_SQL = "SELECT A.UNIT_ID, X.UNIT_CODE, X.UNIT_CODE AS UNIT_NUM, X.UNIT_NAME, A.CA_ID, A.CA_UNIT_ID, C.UNIT_NUM AS CA_UNIT_NUM, B.UNIT_NAME AS CA_UNIT_NAME, B.INPUT_CODE AS CA_INPUT_CODE, A.CA_TYPE, A.BAL_DIR, A.DB_BAL, A.CR_BAL, A.DB_MEMO_BAL, A.CR_MEMO_BAL, A.DB_MAX_BAL, A.DB_MIN_BAL, A.CR_MAX_BAL, A.CR_MIN_BAL, A.DB_ACC_BAL, A.CR_ACC_BAL, A.DB_FRZ_BAL, A.CR_FRZ_BAL, A.RVA_BAL, A.PYA_BAL, A.BLO_MODE, A.DB_IN_BAL, A.DB_DAILY_IR, A.DB_IN_BASE," + "A.CR_IN_BAL, A.CR_DAILY_IR, A.CR_IN_BASE, A.END_UNIT_ID, E.UNIT_NUM AS END_UNIT_NUM, D.UNIT_NAME AS END_UNIT_NAME, A.EX_AC_NUM, A.CA_STATUS, A.OPR_ID, P.PRSNL_CODE AS OPR_CODE, P.FULL_NAME AS OPR_NAME, A.UPD_TIME FROM ((((((CA A INNER JOIN SYS_UNIT X ON (A.UNIT_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT B ON (A.CA_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.CA_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.END_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.UNIT_ID = E.OWNER_ID AND A.END_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL P ON (A.OPR_ID = P.PRSNL_ID))";

	/**
	 * Accredit detail rows for an account, one per document, carrying debit and credit amounts;
	 * callers append the UNIT_ID/CA_ID filter.
	 */
	private static final String ACCREDIT_SQL = "SELECT A.UNIT_ID, A.CA_ID, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.DB_ACC_VAL, A.CR_ACC_VAL FROM CA_ACC A ";

	/**
	 * Frozen-amount detail rows for an account, shaped like the accredit rows; callers append the
	 * UNIT_ID/CA_ID filter.
	 */
	private static final String FROZEN_SQL = "SELECT A.UNIT_ID, A.CA_ID, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.DB_FRZ_VAL, A.CR_FRZ_VAL FROM CA_FRZ A ";

	/**
	 * Group memberships of an account, each with the group's number, name and its debit and credit
	 * limits; an outer join keeps a mapping even when its group row is missing.
	 */
	private static final String GROUP_SQL = "SELECT A.UNIT_ID, A.CA_ID, A.CA_GRP_ID, B.CA_GRP_NUM, B.CA_GRP_NAME, B.DB_MAX_BAL, B.DB_MIN_BAL, B.CR_MAX_BAL, B.CR_MIN_BAL FROM (CA_GRP_MAP A LEFT OUTER JOIN CA_GRP B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_GRP_ID = B.CA_GRP_ID))";

	@Override
	public boolean getStructure(VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		try {

			// A caller may pass an empty holder; a TransientRecordSet is created here so the
			// column layout has somewhere to go.
			if (recordSet.value == null) {

				recordSet.value = new TransientRecordSet();

			}

			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The condition 1 = 2 is never true, so the query yields only the column metadata of
			// ACCOUNT_SQL and no rows.
			ns.prepare(ACCOUNT_SQL + " WHERE 1 = 2");

			ResultSet rsQ = ns.executeQuery();

			RecordSetHelper.loadFromResultSet(rsQ, rs);

			ns.close();

			return true;

		} catch (Exception ex) {

			// Failures are written into error and reported as false instead of being thrown.
			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	@Override
	public boolean get(Object key, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		boolean result = true;

		try {

			// Two key shapes are accepted: {owner, CA_ID} or {owner, unit, type}. In the second
			// shape the unit is a BigDecimal matched against CA_UNIT_ID, or a String matched
			// against the owner-scoped C.UNIT_NUM.
			Object[] keys = (Object[]) key;

			BigDecimal owner = (BigDecimal) keys[0];

			Object ca = keys[1];

			String type = null;

			if (keys.length == 3) {

				type = (String) keys[2];

			}

			// A null holder means the caller only wants to know whether the account exists; no
			// rows are loaded in that case.
			if (recordSet != null && recordSet.value == null) {

				recordSet.value = new TransientRecordSet();

			}

			RecordSet rs = (recordSet != null) ? (RecordSet) recordSet.value : null;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (keys.length == 3) {

				if (ca instanceof BigDecimal) {

					ns.prepare(ACCOUNT_SQL + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CA_UNIT_ID = :CA_UNIT_ID" + " AND A.CA_TYPE = :CA_TYPE" + " AND A.CA_STATUS <> :CA_STATUS");

					ns.setBigDecimal("CA_UNIT_ID", (BigDecimal) ca);

					ns.setString("CA_TYPE", type);

				} else {

					// Example: key {10, "U01", "X"} selects the live account of owner 10 whose
					// unit number, as seen by owner 10, is U01 and whose type is X.
					ns.prepare(ACCOUNT_SQL + " WHERE A.UNIT_ID = :UNIT_ID" + " AND C.UNIT_NUM = :CA_UNIT_NUM" + " AND A.CA_TYPE = :CA_TYPE" + " AND A.CA_STATUS <> :CA_STATUS");

					ns.setString("CA_UNIT_NUM", (String) ca);

					ns.setString("CA_TYPE", type);

				}

			} else {

				ns.prepare(ACCOUNT_SQL + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CA_ID = :CA_ID" + " AND A.CA_STATUS <> :CA_STATUS");

				ns.setBigDecimal("CA_ID", (BigDecimal) ca);

			}

			ns.setBigDecimal("UNIT_ID", owner);

			// Removed accounts carry status "D" and are excluded here.
			ns.setString("CA_STATUS", "D");

			ResultSet rsQ = ns.executeQuery();

			if (rs != null) {

				RecordSetHelper.loadFromResultSet(rsQ, rs);

				if (rs.recordCount() <= 0) {

					result = false;

				}

			} else {

				// Existence-only path: one next() answers the question, and the result set is
				// closed by hand because nothing reads it.
				result = rsQ.next();

				rsQ.close();

			}

			ns.close();

			if (!result) {

				// For the key {10, "U01", "X"} the shown object is "U01:X"; for a two-part key it
				// is the CA_ID alone.
				error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("CA"), ca + (type == null ? "" : (":" + type)));

			}

			return result;

		} catch (Exception ex) {

			// Unlike most methods here, get turns any failure into a RemoteException instead of
			// returning false.
			throw new RemoteException(ExceptionFormat.format(ex));

		}

	}

	/**
	 * Delegates to listByUnit, so the same CURRENT_ACCOUNT_VIEW unit restriction applies.
	 */
	@Override
	public boolean list(Object example, VariantHolder<Object> recordSet, VariantHolder<String> error) {

		// Lists the accounts of the owner taken from the current session, using the given
		// example.
		return listByUnit((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), example, recordSet, error);

	}

	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData, VariantHolder<String> error) throws RemoteException {

		try {

			DeltaRecordSet dataDeltaRecordSet = (DeltaRecordSet) data;

			// Exactly one record in state 1 is accepted; any other delta raises
			// IllegalArgumentException, which the catch turns into an error and a rollback.
			if (dataDeltaRecordSet.recordCount() == 1 && dataDeltaRecordSet.getState(0) == 1) {

				BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

				SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

				// On refusal, validate leaves its message in error, and the else branch rethrows
				// that message so it passes through the common catch.
				if (sysUserPaHome.validate(null, "CURRENT_ACCOUNT_ADD", Global.UNKNOWN_ID, error)) {

					// Setting an end unit requires monitoring. If CA_UNIT_ID has an account book
					// whose AB_STATUS is set and is not "C", the owner must also have a monitored
					// account book for that unit. Otherwise the add fails with
					// MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED.
					if (!dataDeltaRecordSet.getNewRecord(0).getField("END_UNIT_ID").isNull()) {

						BigDecimal accountUnit = dataDeltaRecordSet.getNewRecord(0).getField("CA_UNIT_ID").getNumber();

						AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);

						VariantHolder<Object> holder1 = new VariantHolder<Object>();
						// The account book result is delivered as three RecordSets; only slot 0 is
						// prepared here, and only slot 0 is read below.
						holder1.value = new RecordSet[3];
						((RecordSet[]) holder1.value)[0] = new RecordSet();

						MonitoredAccountBookHome monitoredAccountBookHome = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);

						VariantHolder<Object> holder2 = new VariantHolder<Object>();
						holder2.value = new RecordSet();

						// When no account book exists for the unit, get returns false and the
						// monitoring check is skipped.
						if (accountBookHome.get(accountUnit, holder1, error)) {

							if (!((RecordSet[]) holder1.value)[0].getRecord(0).getField("AB_STATUS").isNull() && !((RecordSet[]) holder1.value)[0].getRecord(0).getField("AB_STATUS").getString().equals("C")) {

								if (!monitoredAccountBookHome.get(new Object[] { owner, accountUnit }, holder2, error)) {

									throw new Exception(MESSAGES.getString("MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));

								}

							}

						}

					}

					SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

					// A new CA_ID is drawn from the reference-number sequence kept for each owner.
					// The new key becomes owner plus CA_ID.
					BigDecimal caID = (BigDecimal) sysRefNumberHome.fetch("CA_ID", owner, 1);

					// The key is set before saving so that UNIT_ID and CA_ID in the record match
					// the key returned to the caller.
					newKey.value = new Object[2];

					((Object[]) newKey.value)[0] = owner;

					((Object[]) newKey.value)[1] = caID;

					dataDeltaRecordSet.getNewRecord(0).getField("UNIT_ID").setNumber(owner);

					dataDeltaRecordSet.getNewRecord(0).getField("CA_ID").setNumber(caID);

					SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);

					// Operator fields come from the session, not from the client record, so the
					// client cannot choose who is recorded as operator.
					dataDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));

					dataDeltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));

					dataDeltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

					dataDeltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(new Timestamp(sysInformationHome.now().getTime()));

					// All twelve balance and interest-base fields are forced to zero, whatever the
					// client sent. These are the same twelve that remove requires to be zero.
					dataDeltaRecordSet.getNewRecord(0).getField("DB_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("CR_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("DB_MEMO_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("CR_MEMO_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("DB_ACC_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("CR_ACC_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("DB_FRZ_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("CR_FRZ_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("RVA_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("PYA_BAL").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("DB_IN_BASE").setNumber(BigDecimal.ZERO);

					dataDeltaRecordSet.getNewRecord(0).getField("CR_IN_BASE").setNumber(BigDecimal.ZERO);

					ResolveHelper resolveHelper = new ResolveHelper();

					resolveHelper.db = TxUnit.getConnection();

					resolveHelper.table = "CA";

					// The save writes to table CA using option 1 and the "D" deleted mark; the
					// same mark is used in remove.
					resolveHelper.option = 1;

					HashMap deletedMarks = new HashMap();

					deletedMarks.put("CA_STATUS", "D");

					resolveHelper.deletedMarks = deletedMarks;

					resolveHelper.save(dataDeltaRecordSet);

					DeltaRecordSet deltaRecordSet = new DeltaRecordSet();

					// The saved delta, including the generated key and stamped fields, is copied
					// into a new DeltaRecordSet for the caller.
					RecordSetHelper.saveToDeltaRecordSet(dataDeltaRecordSet, deltaRecordSet);

					newData.value = deltaRecordSet;

				} else {

					throw new Exception(error.value);

				}

				return true;

			} else {

				throw new IllegalArgumentException();

			}

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			// Rolling back undoes this transaction's work, so a failed add leaves the table as it
			// was before the call.
			TxUnit.setRollback();

			return false;

		}

	}

	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData, VariantHolder<String> error) throws RemoteException {

		try {

			// The key never changes on modify, so it is echoed back as the new key before any
			// check runs.
			newKey.value = key;

			DeltaRecordSet dataDeltaRecordSet = (DeltaRecordSet) data;

			// Only a single record in state 2 is accepted; anything else fails the same way as in
			// add.
			if (dataDeltaRecordSet.recordCount() == 1 && dataDeltaRecordSet.getState(0) == 2) {

				SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

				if (sysUserPaHome.validate(null, "CURRENT_ACCOUNT_MODIFY", Global.UNKNOWN_ID, error)) {

					BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

					// Unlike add, this path does not look at AB_STATUS. Whenever the account unit
					// has an account book, the owner must also have a monitored book for that
					// unit.
					if (!dataDeltaRecordSet.getNewRecord(0).getField("END_UNIT_ID").isNull()) {

						BigDecimal accountUnit = dataDeltaRecordSet.getNewRecord(0).getField("CA_UNIT_ID").getNumber();

						AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);

						VariantHolder<Object> holder1 = new VariantHolder<Object>();
						holder1.value = new RecordSet[3];
						((RecordSet[]) holder1.value)[0] = new RecordSet();

						MonitoredAccountBookHome monitoredAccountBookHome = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);

						VariantHolder<Object> holder2 = new VariantHolder<Object>();
						holder2.value = new RecordSet();

						if (accountBookHome.get(accountUnit, holder1, error)) {

							if (!monitoredAccountBookHome.get(new Object[] { owner, accountUnit }, holder2, error)) {

								throw new Exception(MESSAGES.getString("MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));

							}

						}

					}

					SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);

					dataDeltaRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));

					dataDeltaRecordSet.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));

					dataDeltaRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

					dataDeltaRecordSet.getNewRecord(0).getField("UPD_TIME").setTimestamp(new Timestamp(sysInformationHome.now().getTime()));

					ResolveHelper resolveHelper = new ResolveHelper();

					resolveHelper.db = TxUnit.getConnection();

					resolveHelper.table = "CA";

					resolveHelper.option = 1;

					// omitFields names CA_UNIT_ID and the twelve balance fields that add zeroes,
					// so a modify delta is not saved with those fields.
					resolveHelper.omitFields = new String[] { "CA_UNIT_ID", "DB_BAL", "CR_BAL", "DB_MEMO_BAL", "CR_MEMO_BAL", "DB_ACC_BAL", "CR_ACC_BAL", "DB_FRZ_BAL", "CR_FRZ_BAL", "RVA_BAL", "PYA_BAL", "DB_IN_BASE", "CR_IN_BASE" };

					resolveHelper.save(dataDeltaRecordSet);

					// newData may be null here, for callers that do not want the saved record
					// back.
					if (newData != null) {

						DeltaRecordSet deltaRecordSet = new DeltaRecordSet();

						RecordSetHelper.saveToDeltaRecordSet(dataDeltaRecordSet, deltaRecordSet);

						newData.value = deltaRecordSet;

					}

					return true;

				} else {

					throw new Exception(error.value);

				}

			} else {

				throw new IllegalArgumentException();

			}

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;

		}

	}

	@Override
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {

		try {

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (sysUserPaHome.validate(null, "CURRENT_ACCOUNT_DELETE", Global.UNKNOWN_ID, error)) {

				// The account is read through the CurrentAccountHome waiter, so key takes any of
				// get's shapes. The unit number and type are captured now because the audit entry
				// below needs them once the row is gone.
				CurrentAccountHome currentAccountHome = WaiterFactory.getWaiter(CurrentAccountHome.class);

				VariantHolder<Object> dataVariantHolder = new VariantHolder<Object>();
				dataVariantHolder.value = new RecordSet();

				if (currentAccountHome.get(key, dataVariantHolder, error)) {

					// The RecordSet was passed in already created, so get fills it and row 0 is
					// the single account matched.
					String currentAccount = ((RecordSet) dataVariantHolder.value).getRecord(0).getField("CA_UNIT_NUM").getString();

					String currentAccountType = ((RecordSet) dataVariantHolder.value).getRecord(0).getField("CA_TYPE").getString();

					ResolveHelper resolveHelper = new ResolveHelper();

					resolveHelper.db = TxUnit.getConnection();

					resolveHelper.table = "CA";

					HashMap deletedMarks = new HashMap();

					deletedMarks.put("CA_STATUS", "D");

					resolveHelper.deletedMarks = deletedMarks;

					// The listener vetoes the removal of any account with a non-zero balance.
					// Example: DB_BAL 0 and CR_FRZ_BAL 15.00 throws
					// MSG_NON_EMPTY_CURRENT_ACCOUNT_CAN_NOT_BE_DELETED. That throw ends
					// removeByKey and reaches the catch, which rolls back.
					resolveHelper.listener = new ResolveAdapter() {

						@Override
						public boolean beforeDelete(Record rec) throws DataException {

							if (rec.getField("DB_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("CR_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("DB_MEMO_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("CR_MEMO_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0
									|| rec.getField("DB_ACC_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("CR_ACC_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("DB_FRZ_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("CR_FRZ_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0
									|| rec.getField("RVA_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("PYA_BAL").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("DB_IN_BASE").getNumber().compareTo(BigDecimal.ZERO) != 0 || rec.getField("CR_IN_BASE").getNumber().compareTo(BigDecimal.ZERO) != 0) {

								throw new DataException(MESSAGES.getString("MSG_NON_EMPTY_CURRENT_ACCOUNT_CAN_NOT_BE_DELETED"));

							}

							return false;

						}

					};

					// removeByKey is given the same key as get. The deleted mark maps CA_STATUS to
					// "D", the value every read in this class filters out.
					resolveHelper.removeByKey(key);

					SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);

					// The audit entry records the owner code, the account unit number and the
					// type's description looked up from the CA_TYPE code list.
					String accountTypeName = sysCodeHome.getCodeDescription("CA_TYPE", currentAccountType);

					Object ownerCode = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");

					Object[] args = new Object[] { ownerCode, currentAccount, accountTypeName };

					SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);

					sysAuditHome.audit(null, "CURRENT_ACCOUNT_DELETE", args);

					return true;

				} else {

					throw new Exception(error.value);

				}

			} else {

				throw new Exception(error.value);

			}

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			TxUnit.setRollback();

			return false;

		}

	}

	@Override
	public boolean getByUnit(BigDecimal owner, BigDecimal unit, String type, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		boolean result = true;

		try {

			// A null or empty type falls back to the PS_CA_TYPE system parameter. The resolved
			// value is used in both the query and the not-found message.
			if (type == null || type.length() == 0) {

				SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

				type = sysParameterHome.getValue("PS_CA_TYPE");

			}

			// recordSet.value may be null, which selects the existence-only path below.
			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(ACCOUNT_SQL + "WHERE A.CA_STATUS <> :CA_STATUS AND A.UNIT_ID = :UNIT_ID AND A.CA_UNIT_ID = :CA_UNIT_ID AND A.CA_TYPE = :CA_TYPE");

			ns.setString("CA_STATUS", "D");

			ns.setBigDecimal("UNIT_ID", owner);

			ns.setBigDecimal("CA_UNIT_ID", unit);

			ns.setString("CA_TYPE", type);

			ResultSet rsQ = ns.executeQuery();

			if (rs != null) {

				RecordSetHelper.loadFromResultSet(rsQ, rs);

				if (rs.recordCount() <= 0) {

					result = false;

				}

			} else {

				result = rsQ.next();

				rsQ.close();

			}

			// The not-found message shows the owner and unit by their codes from SysUnitHome
			// rather than by id.
			if (!result) {

				SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);

				String ownerCode = sysUnitHome.getCode(owner);

				String unitCode = sysUnitHome.getCode(unit);

				error.value = MessageFormat.format(MESSAGES.getString("MSG_CA_NOT_FOUND"), ownerCode, unitCode, type);

			}

			ns.close();

			return result;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	/**
	 * Loads the accredit rows of account {owner, CA_ID}. It returns false when there are none, and
	 * leaves error unset in that case.
	 */
	@Override
	public boolean listAccredit(Object key, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		boolean result = true;

		try {

			RecordSet rs = (RecordSet) recordSet.value;

			BigDecimal owner = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ca = (BigDecimal) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(ACCREDIT_SQL + " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID");

			ns.setBigDecimal("UNIT_ID", owner);

			ns.setBigDecimal("CA_ID", ca);

			ResultSet rsQ = ns.executeQuery();

			if (rs != null) {

				RecordSetHelper.loadFromResultSet(rsQ, rs);

				if (rs.recordCount() <= 0) {

					result = false;

				}

			} else {

				result = rsQ.next();

				rsQ.close();

			}

			ns.close();

			return result;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	/**
	 * Loads the frozen rows of account {owner, CA_ID}. An empty result gives false without setting
	 * error.
	 */
	@Override
	public boolean listFrozen(Object key, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		boolean result = true;

		try {

			RecordSet rs = (RecordSet) recordSet.value;

			BigDecimal owner = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ca = (BigDecimal) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(FROZEN_SQL + " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID");

			ns.setBigDecimal("UNIT_ID", owner);

			ns.setBigDecimal("CA_ID", ca);

			ResultSet rsQ = ns.executeQuery();

			if (rs != null) {

				RecordSetHelper.loadFromResultSet(rsQ, rs);

				if (rs.recordCount() <= 0) {

					result = false;

				}

			} else {

				result = rsQ.next();

				rsQ.close();

			}

			ns.close();

			return result;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	/**
	 * Loads the group memberships of account {owner, CA_ID}. An empty result gives false without
	 * setting error.
	 */
	@Override
	public boolean listGroup(Object key, VariantHolder<Object> recordSet, VariantHolder<String> error) throws RemoteException {

		boolean result = true;

		try {

			RecordSet rs = (RecordSet) recordSet.value;

			BigDecimal owner = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ca = (BigDecimal) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare(GROUP_SQL + " WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID");

			ns.setBigDecimal("UNIT_ID", owner);

			ns.setBigDecimal("CA_ID", ca);

			ResultSet rsQ = ns.executeQuery();

			if (rs != null) {

				RecordSetHelper.loadFromResultSet(rsQ, rs);

				if (rs.recordCount() <= 0) {

					result = false;

				}

			} else {

				result = rsQ.next();

				rsQ.close();

			}

			ns.close();

			return result;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	@Override
	public boolean listByUnit(BigDecimal owner, Object example, VariantHolder<Object> recordSet, VariantHolder<String> error) {

		try {

			RecordSet rs = (RecordSet) recordSet.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Maps each field name the example can refer to onto the SQL expression behind it in
			// ACCOUNT_SQL. Both UNIT_CODE and UNIT_NUM point to X.UNIT_CODE, as in the select
			// list.
			HashMap columnMap = new HashMap();

			columnMap.put("UNIT_ID", "A.UNIT_ID");

			columnMap.put("UNIT_CODE", "X.UNIT_CODE");

			columnMap.put("UNIT_NUM", "X.UNIT_CODE");

			columnMap.put("UNIT_NAME", "X.UNIT_NAME");

			columnMap.put("CA_ID", "A.CA_ID");

			columnMap.put("CA_UNIT_ID", "A.CA_UNIT_ID");

			columnMap.put("CA_UNIT_NUM", "C.UNIT_NUM");

			columnMap.put("CA_UNIT_NAME", "B.UNIT_NAME");

			columnMap.put("CA_TYPE", "A.CA_TYPE");

			columnMap.put("BAL_DIR", "A.BAL_DIR");

			columnMap.put("DB_BAL", "A.DB_BAL");

			columnMap.put("CR_BAL", "A.CR_BAL");

			columnMap.put("DB_MEMO_BAL", "A.DB_MEMO_BAL");

			columnMap.put("CR_MEMO_BAL", "A.CR_MEMO_BAL");

			columnMap.put("DB_MAX_BAL", "A.DB_MAX_BAL");

			columnMap.put("DB_MIN_BAL", "A.DB_MIN_BAL");

			columnMap.put("CR_MAX_BAL", "A.CR_MAX_BAL");

			columnMap.put("CR_MIN_BAL", "A.CR_MIN_BAL");

			columnMap.put("DB_ACC_BAL", "A.DB_ACC_BAL");

			columnMap.put("CR_ACC_BAL", "A.CR_ACC_BAL");

			columnMap.put("DB_FRZ_BAL", "A.DB_FRZ_BAL");

			columnMap.put("CR_FRZ_BAL", "A.CR_FRZ_BAL");

			columnMap.put("RVA_BAL", "A.RVA_BAL");

			columnMap.put("PYA_BAL", "A.PYA_BAL");

			columnMap.put("BLO_MODE", "A.BLO_MODE");

			columnMap.put("DB_IN_BAL", "A.DB_IN_BAL");

			columnMap.put("DB_DAILY_IR", "A.DB_DAILY_IR");

			columnMap.put("DB_IN_BASE", "A.DB_IN_BASE");

			columnMap.put("CR_IN_BAL", "A.CR_IN_BAL");

			columnMap.put("CR_DAILY_IR", "A.CR_DAILY_IR");

			columnMap.put("CR_IN_BASE", "A.CR_IN_BASE");

			columnMap.put("EX_AC_NUM", "A.EX_AC_NUM");

			columnMap.put("END_UNIT_ID", "A.END_UNIT_ID");

			columnMap.put("END_UNIT_NUM", "E.UNIT_NUM");

			columnMap.put("END_UNIT_NAME", "D.UNIT_NAME");

			columnMap.put("CA_STATUS", "A.CA_STATUS");

			columnMap.put("OPR_ID", "A.OPR_ID");

			columnMap.put("OPR_CODE", "P.PRSNL_CODE");

			columnMap.put("OPR_NAME", "P.FULL_NAME");

			columnMap.put("UPD_TIME", "A.UPD_TIME");

			// The base filter always holds live accounts of the given owner; the permission filter
			// below is ANDed onto it.
			StringBuffer where = new StringBuffer("A.CA_STATUS <> :CA_STATUS AND A.UNIT_ID = :UNIT_ID");

			VariantHolder allowAllVH = new VariantHolder();

			VariantHolder unitsVH = new VariantHolder();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// examine reports whether the user may view every unit. If not, it gives the
			// BigDecimal unit ids the user may view.
			if (sysUserPaHome.examine(null, "CURRENT_ACCOUNT_VIEW", allowAllVH, unitsVH, error)) {

				if (!(Boolean) allowAllVH.value) {

					// The permitted ids are written into the SQL text. Example: units {5, 7}
					// append " AND (A.CA_UNIT_ID IN (5,7))".
					BigDecimal[] units = (BigDecimal[]) unitsVH.value;

					if (where.length() > 0) {

						where.append(" AND ");

					}

					where.append("(A.CA_UNIT_ID IN (");

					for (int i = 0; i < units.length; i++) {

						if (i > 0) {

							where.append(",");

						}

						where.append(units[i]);

					}

					where.append("))");

				}

			} else {

				throw new Exception(error.value);

			}

			// composeSql builds the statement on ns from ACCOUNT_SQL, the where text, the example
			// and the column map, ordering by C.UNIT_NUM.
			ProvideHelper.composeSql(ns, ACCOUNT_SQL, where.toString(), "", "", "C.UNIT_NUM", example, columnMap);

			// Named parameters are bound only after composeSql has built the statement on ns.
			ns.setBigDecimal("UNIT_ID", owner);

			ns.setString("CA_STATUS", "D");

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			ns.close();

			return true;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

	/**
	 * Lists accounts of the current owner and of every unit below it in unit hierarchy uchID.
	 * Reach is decided by each unit's HIERARCHY path in SYS_UNIT_HIER_DTL.
	 */
	@Override
	public boolean listLower(String uchID, Object example, VariantHolder<Object> recordSet, VariantHolder<String> error) {

		try {

			VariantHolder allowAllVH = new VariantHolder();

			VariantHolder unitsVH = new VariantHolder();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// The permission check runs first, so nothing is queried for a user who may not view
			// accounts.
			if (sysUserPaHome.examine(null, "CURRENT_ACCOUNT_VIEW", allowAllVH, unitsVH, error)) {

				RecordSet rs = (RecordSet) recordSet.value;

				NamedStatement ns = new NamedStatement(TxUnit.getConnection());

				BigDecimal owner = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

				String hierarchy;

				RecordSet units = null;

				// The owner's own HIERARCHY path in this hierarchy is read first. It becomes the
				// prefix that picks out its descendants.
				ns.prepare("SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");

				ns.setString("UNIT_HIER_ID", uchID);

				ns.setBigDecimal("UNIT_ID", owner);

				ResultSet rsQ = ns.executeQuery();

				if (rsQ.next()) {

					// Example: HIERARCHY "|1|3|" with owner 12 gives "|1|3|12|%", which matches
					// any unit whose path begins there.
					hierarchy = rsQ.getString("HIERARCHY") + owner + '|' + '%';

				} else {

					// With no hierarchy row for the owner, the pattern has no wildcard and matches
					// only a HIERARCHY equal to it. The owner's own row is still selected by
					// A.UNIT_ID.
					hierarchy = '#' + "";

				}

				// ns is reused by the next prepare, so this result set is closed first.
				rsQ.close();

				StringBuffer where = new StringBuffer("Z.CA_STATUS <> :CA_STATUS AND A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");

				// A restricted user sees accounts whose CA_UNIT_ID is permitted, or that sit under
				// a permitted unit. Each permitted unit found in the hierarchy adds its own OR
				// terms.
				if (!(Boolean) allowAllVH.value) {

					BigDecimal[] unitsA = (BigDecimal[]) unitsVH.value;

					where.append(" AND (");

					where.append("Z.CA_UNIT_ID IN (");

					for (int i = 0; i < unitsA.length; i++) {

						if (i > 0) {

							where.append(",");

						}

						where.append(unitsA[i]);

					}

					where.append(")");

					StringBuffer sb = new StringBuffer();

					sb.append("SELECT A.UNIT_ID, A.HIERARCHY ");

					sb.append("FROM SYS_UNIT_HIER_DTL A ");

					sb.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");

					for (int i = 0; i < unitsA.length; i++) {

						if (i > 0) {

							sb.append(",");

						}

						sb.append(unitsA[i]);

					}

					sb.append(")");

					// Fetches the HIERARCHY path of each permitted unit within uchID. A permitted
					// unit with no row there adds no subtree clause.
					ns.prepare(sb.toString());

					ns.setString("UNIT_HIER_ID", uchID);

					units = new RecordSet();

					RecordSetHelper.loadFromResultSet(ns.executeQuery(), units);

					// Example: unit 5 with path "|1|" appends " OR A.UNIT_ID = 5 OR A.HIERARCHY
					// LIKE '|1|5|%'". The group opened with " AND (" is closed after the loop.
					for (int i = 0; i < units.recordCount(); i++) {

						BigDecimal unit = units.getRecord(i).getField("UNIT_ID").getNumber();

						String hier = units.getRecord(i).getField("HIERARCHY").getString();

						where.append(" OR A.UNIT_ID = " + unit + " OR A.HIERARCHY LIKE '" + hier + unit + '|' + '%' + "'");

					}

					where.append(")");

				}

				// Same field names as listByUnit, but over aliases A, B, C, Z, I, J and P.
				// UNIT_NUM falls back to B.UNIT_CODE when the owner link C has no number.
				HashMap columnMap = new HashMap();

				columnMap.put("UNIT_ID", "A.UNIT_ID");

				columnMap.put("UNIT_CODE", "B.UNIT_CODE");

				columnMap.put("UNIT_NUM", "$IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM)");

				columnMap.put("UNIT_NAME", "B.UNIT_NAME");

				columnMap.put("CA_ID", "Z.CA_ID");

				columnMap.put("CA_UNIT_ID", "Z.CA_UNIT_ID");

				columnMap.put("CA_UNIT_NUM", "J.UNIT_NUM");

				columnMap.put("CA_UNIT_NAME", "I.UNIT_NAME");

				columnMap.put("CA_TYPE", "Z.CA_TYPE");

				columnMap.put("BAL_DIR", "Z.BAL_DIR");

				columnMap.put("DB_BAL", "Z.DB_BAL");

				columnMap.put("CR_BAL", "Z.CR_BAL");

				columnMap.put("DB_MEMO_BAL", "Z.DB_MEMO_BAL");

				columnMap.put("CR_MEMO_BAL", "Z.CR_MEMO_BAL");

				columnMap.put("DB_MAX_BAL", "Z.DB_MAX_BAL");

				columnMap.put("DB_MIN_BAL", "Z.DB_MIN_BAL");

				columnMap.put("CR_MAX_BAL", "Z.CR_MAX_BAL");

				columnMap.put("CR_MIN_BAL", "Z.CR_MIN_BAL");

				columnMap.put("DB_ACC_BAL", "Z.DB_ACC_BAL");

				columnMap.put("CR_ACC_BAL", "Z.CR_ACC_BAL");

				columnMap.put("DB_FRZ_BAL", "Z.DB_FRZ_BAL");

				columnMap.put("CR_FRZ_BAL", "Z.CR_FRZ_BAL");

				columnMap.put("RVA_BAL", "Z.RVA_BAL");

				columnMap.put("PYA_BAL", "Z.PYA_BAL");

				columnMap.put("BLO_MODE", "Z.BLO_MODE");

				columnMap.put("DB_IN_BAL", "Z.DB_IN_BAL");

				columnMap.put("DB_DAILY_IR", "Z.DB_DAILY_IR");

				columnMap.put("DB_IN_BASE", "Z.DB_IN_BASE");

				columnMap.put("CR_IN_BAL", "Z.CR_IN_BAL");

				columnMap.put("CR_DAILY_IR", "Z.CR_DAILY_IR");

				columnMap.put("CR_IN_BASE", "Z.CR_IN_BASE");

				columnMap.put("EX_AC_NUM", "Z.EX_AC_NUM");

				columnMap.put("CA_STATUS", "Z.CA_STATUS");

				columnMap.put("OPR_ID", "Z.OPR_ID");

				columnMap.put("OPR_CODE", "P.PRSNL_CODE");

				columnMap.put("OPR_NAME", "P.FULL_NAME");

				columnMap.put("UPD_TIME", "Z.UPD_TIME");

				// Walks the hierarchy rows joined to their units and accounts, ordered by
				// hierarchy path and then unit code. It re-prepares ns, replacing the
				// permitted-units query run above.
				ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, B.UNIT_CODE, $IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM) AS UNIT_NUM, B.UNIT_NAME, Z.CA_ID, Z.CA_UNIT_ID, J.UNIT_NUM AS CA_UNIT_NUM, I.UNIT_NAME AS CA_UNIT_NAME, Z.CA_TYPE, Z.BAL_DIR, Z.DB_BAL, Z.CR_BAL, Z.DB_MEMO_BAL, Z.CR_MEMO_BAL, Z.DB_MAX_BAL, Z.DB_MIN_BAL, Z.CR_MAX_BAL, Z.CR_MIN_BAL, Z.DB_ACC_BAL, Z.CR_ACC_BAL, Z.DB_FRZ_BAL, Z.CR_FRZ_BAL, Z.RVA_BAL, Z.PYA_BAL, Z.BLO_MODE, Z.DB_IN_BAL, Z.DB_DAILY_IR, Z.DB_IN_BASE, Z.CR_IN_BAL, Z.CR_DAILY_IR, Z.CR_IN_BASE, Z.EX_AC_NUM, Z.CA_STATUS, Z.OPR_ID, P.PRSNL_CODE AS OPR_CODE, P.FULL_NAME AS OPR_NAME, Z.UPD_TIME FROM ((((((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.UNIT_ID)) INNER JOIN CA Z ON (A.UNIT_ID = Z.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (Z.CA_UNIT_ID = I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER J ON (Z.UNIT_ID = J.OWNER_ID AND Z.CA_UNIT_ID = J.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL P ON (Z.OPR_ID = P.PRSNL_ID)) ", where.toString(), "", "", "A.HIERARCHY, B.UNIT_CODE ", example, columnMap);

				ns.setString("UNIT_HIER_ID", uchID);

				ns.setString("CA_STATUS", "D");

				ns.setBigDecimal("UNIT_ID", owner);

				// HIERARCHY is bound as a plain LIKE pattern built from the owner's path.
				ns.setString("HIERARCHY", hierarchy);

				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

				ns.close();

			} else {

				throw new Exception(error.value);

			}

			return true;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, error);

			return false;

		}

	}

}
