/*
 * Settles the interest accrued on a unit's active current accounts up to TO_DATE; the unit comes
 * from the session's OWNER_ID topic. It first checks permission, then checks TO_DATE against the
 * system date and against the unit's last settlement date in IN_CTRL, creating the IN_CTRL row if
 * it is absent. It then brings interest accumulation up to TO_DATE or, if accumulation already ran
 * past it, calculates the part after TO_DATE. Each account's stored base is reset to that
 * carried-over part or to zero. Interest on the rest, base times daily rate, is posted as a debit
 * and/or a credit voucher per account, and IN_CTRL's settlement dates become TO_DATE.
 */
package com.jalratro.crosslink.finance.interest.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateHome;
import com.jalratro.crosslink.finance.interest.homeintf.InterestSettleHome;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class InterestSettleWaiter implements InterestSettleHome {
	/**
	 * Message bundle of this package, used here only for the LAST_IS_DATE caption in the date
	 * check.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(InterestSettleWaiter.class.getPackage().getName()
					+ ".Res");

	public boolean settle(Object EJBObject, VariantHolder<String> holder)
			throws RemoteException {
		try {
			Date date = (Date) ((HashMap) EJBObject).get("TO_DATE");
			BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			Date last_ib_date = null;
			Date last_is_date = null;

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);

			Date system_date = sysInformationHome.date();

			InterestAccumulateHome interestAccumulateHome = WaiterFactory
					.getWaiter(InterestAccumulateHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Checks INTEREST_SETTLE permission for the unit before anything is read or written.
			if (!sysUserPaHome.validate(null, "INTEREST_SETTLE", owner_id,
					holder)) {
				throw new Exception(holder.value);
			}

			// TO_DATE must be strictly before the system date: with a system date of the 10th, a
			// TO_DATE of the 10th is rejected and the 9th is accepted.
			if (date.compareTo(system_date) >= 0) {
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
								DataModel.getDefault().getCaption("TO_DATE"),
								MessageFormat.format(DataModel.getDefault()
										.getCaption("CURRENT_OBJECT"),
										DataModel.getDefault().getCaption(
												"DATE"))));
			}

			// Only the debit-side dates are read; they alone drive the checks and the accumulation
			// decision below.
			statement
					.prepare("SELECT A.DB_LAST_IB_DATE, A.DB_LAST_IS_DATE FROM IN_CTRL A WHERE A.UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", owner_id);

			ResultSet resultSet1 = statement.executeQuery();

			if (resultSet1.next()) {
				last_ib_date = resultSet1.getDate("DB_LAST_IB_DATE");
				last_is_date = resultSet1.getDate("DB_LAST_IS_DATE");
			} else {
				// First settlement for a unit: inserts an IN_CTRL row with a zero debit daily rate
				// and all dates null, stamped with the session user and the system date. Both
				// local dates then stay null.
				statement
						.prepare("INSERT INTO IN_CTRL(UNIT_ID, DB_DAILY_IR, DB_IR_PERD, DB_LAST_IB_DATE, DB_LAST_IS_DATE, CR_DAILY_IR, CR_IR_PERD, CR_LAST_IB_DATE, CR_LAST_IS_DATE, OPR_ID, OP_TIME, REMARKS) VALUES (:UNIT_ID, :DB_DAILY_IR, null, null, null, null, null, null, null, :OPR_ID, :OP_TIME, null)");
				statement.setBigDecimal("UNIT_ID", owner_id);
				statement.setBigDecimal("DB_DAILY_IR", BigDecimal.ZERO);
				statement.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic("USER_ID"));
				statement
						.setTimestamp("OP_TIME", new Timestamp(
								system_date.getTime()));
				statement.executeUpdate();
			}

			// Null dates become the epoch, so a unit that was never accumulated or settled
			// compares earlier than any TO_DATE.
			if (last_ib_date == null) {
				last_ib_date = new Date(0);
			}

			if (last_is_date == null) {
				last_is_date = new Date(0);
			}

			// TO_DATE must be strictly after the last settlement: a unit last settled to the 31st
			// rejects a TO_DATE of the 31st.
			if (date.compareTo(last_is_date) <= 0) {
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								DataModel.getDefault().getCaption("TO_DATE"),
								messageBundle.getString("LAST_IS_DATE")));
			}

			// Accumulation lags behind TO_DATE, so it is run up to TO_DATE with the same
			// parameters. The passkey is granted for the call and revoked afterwards only if it
			// was not already held, the same pattern as every other privileged call here.
			// last_ib_date is not re-read, so the carry-over branch below is skipped in this case.
			if (last_ib_date.compareTo(date) < 0) {
				boolean passkey = sysUserPaHome.hasPasskey();

				sysUserPaHome.grantPasskey();

				try {
					if (!interestAccumulateHome.accumulate(EJBObject, holder)) {
						throw new Exception(holder.value);
					}
				} finally {
					if (!passkey) {
						sysUserPaHome.revokePasskey();
					}
				}
			}

			// Loaded after accumulation so the bases include it; the CA_ID order is kept for the
			// voucher loop.
			RecordSet ca = new RecordSet();

			statement
					.prepare("SELECT * FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_STATUS = :CA_STATUS ORDER BY CA_ID");
			statement.setBigDecimal("UNIT_ID", owner_id);
			statement.setString("CA_STATUS", "A");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), ca);

			// Starts empty, so when no carry-over is calculated the lookups find nothing and every
			// base is reset to zero.
			VariantHolder temp1 = new VariantHolder();

			temp1.value = new RecordSet();

			// When accumulation has already run past TO_DATE, the part from TO_DATE to
			// last_ib_date is calculated so it can be carried into the next period as the new
			// base.
			if (last_ib_date.compareTo(date) > 0) {
				HashMap parameters = new HashMap();

				// The window runs from TO_DATE to the last accumulation date; calculate fills
				// temp1 with per-account DB_IN_BASE and CR_IN_BASE, which are looked up below by
				// UNIT_ID and CA_ID.
				parameters.put("LAST_IB_DATE", date);
				parameters.put("TO_DATE", last_ib_date);

				boolean passkey = sysUserPaHome.hasPasskey();

				sysUserPaHome.grantPasskey();

				try {
					if (!interestAccumulateHome.calculate(parameters, temp1,
							holder)) {
						throw new Exception(holder.value);
					}
				} finally {
					if (!passkey) {
						sysUserPaHome.revokePasskey();
					}
				}
			}

			RecordSet lib = (RecordSet) temp1.value;
			// statement2 and statement3 run the same UPDATE; one is bound with carried-over bases,
			// the other with zeros, and UNIT_ID is bound once for all accounts.
			NamedStatement statement2 = new NamedStatement(
					TxUnit.getConnection());

			statement2
					.prepare("UPDATE CA SET DB_IN_BASE = :DB_IN_BASE, CR_IN_BASE = :CR_IN_BASE WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
			statement2.setBigDecimal("UNIT_ID", owner_id);

			NamedStatement statement3 = new NamedStatement(
					TxUnit.getConnection());

			statement3
					.prepare("UPDATE CA SET DB_IN_BASE = :DB_IN_BASE, CR_IN_BASE = :CR_IN_BASE WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
			statement3.setBigDecimal("UNIT_ID", owner_id);

			// Iterates backwards so that deleting record i does not shift the records still to be
			// visited. The values read here are the bases before the update, and the in-memory ca
			// keeps them for the voucher loop.
			for (int i = ca.recordCount() - 1; i >= 0; i--) {
				BigDecimal ca_id = ca.getRecord(i).getField("CA_ID")
						.getNumber();
				BigDecimal db_in_base = ca.getRecord(i).getField("DB_IN_BASE")
						.getNumber();
				BigDecimal cr_in_base = ca.getRecord(i).getField("CR_IN_BASE")
						.getNumber();
				BigDecimal db_daily_ir = ca.getRecord(i)
						.getField("DB_DAILY_IR").getNumber();
				BigDecimal cr_daily_ir = ca.getRecord(i)
						.getField("CR_DAILY_IR").getNumber();
				int j = -1;

				// With no carry-over rows the lookup is skipped and j stays -1, which sends the
				// account to the zero update.
				if (lib.recordCount() > 0) {
					j = lib.locate(0, new String[] { "UNIT_ID", "CA_ID" },
							new Object[] { owner_id, ca_id }, 0);
				}

				if (j >= 0) {
					statement2.setBigDecimal("DB_IN_BASE", lib.getRecord(j)
							.getField("DB_IN_BASE").getNumber());
					statement2.setBigDecimal("CR_IN_BASE", lib.getRecord(j)
							.getField("CR_IN_BASE").getNumber());
					statement2.setBigDecimal("CA_ID", ca_id);
					statement2.executeUpdate();
				} else {
					statement3.setBigDecimal("DB_IN_BASE", BigDecimal.ZERO);
					statement3.setBigDecimal("CR_IN_BASE", BigDecimal.ZERO);
					statement3.setBigDecimal("CA_ID", ca_id);
					statement3.executeUpdate();
				}

				// Accounts whose base times daily rate is zero on both sides are dropped from the
				// in-memory list so no voucher is attempted; their database row was already
				// updated above.
				if (db_in_base.multiply(db_daily_ir).compareTo(BigDecimal.ZERO) == 0
						&& cr_in_base.multiply(cr_daily_ir).compareTo(
								BigDecimal.ZERO) == 0) {
					ca.delete(i);
				}
			}

			SysParameterHome sysParameterRemote = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Both kinds of voucher take their current-account transaction type from the
			// INTEREST_SETTLE_CA_TX_TYPE system parameter.
			String ca_tx_type = sysParameterRemote
					.getValue("INTEREST_SETTLE_CA_TX_TYPE");
			CurrentAccountVoucherHome currentAccountVoucherHome = WaiterFactory
					.getWaiter(CurrentAccountVoucherHome.class);
			VariantHolder caVoucherStructure = new VariantHolder();

			for (int i = 0; i < ca.recordCount(); i++) {
				BigDecimal ca_id = ca.getRecord(i).getField("CA_ID")
						.getNumber();
				BigDecimal db_in_base = ca.getRecord(i).getField("DB_IN_BASE")
						.getNumber();
				BigDecimal cr_in_base = ca.getRecord(i).getField("CR_IN_BASE")
						.getNumber();
				BigDecimal db_daily_ir = ca.getRecord(i)
						.getField("DB_DAILY_IR").getNumber();
				BigDecimal cr_daily_ir = ca.getRecord(i)
						.getField("CR_DAILY_IR").getNumber();
				// The part accumulated past TO_DATE is carried into the next period as the new base,
				// so it is not settled now.
				int j = lib.recordCount() > 0 ? lib.locate(0, new String[] {
						"UNIT_ID", "CA_ID" }, new Object[] { owner_id, ca_id }, 0) : -1;
				// Worked example: a debit base of 1000 with 200 carried past TO_DATE and a daily
				// rate of 0.0005 settles (1000 - 200) x 0.0005 = 0.4 now, while the stored base
				// became 200 above.
				if (j >= 0) {
					db_in_base = db_in_base.subtract(lib.getRecord(j)
							.getField("DB_IN_BASE").getNumber());
					cr_in_base = cr_in_base.subtract(lib.getRecord(j)
							.getField("CR_IN_BASE").getNumber());
				}
				BigDecimal db_val = db_in_base.multiply(db_daily_ir);
				BigDecimal cr_val = cr_in_base.multiply(cr_daily_ir);

				// A debit voucher of kind OO is built only for a non-zero debit amount; an account
				// can still come to zero here once the carry-over is subtracted.
				if (db_val.compareTo(BigDecimal.ZERO) != 0) {
					// The holder is reset to a fresh header and item pair each time, and
					// getStructure fills it in before one header record and one item line carrying
					// the amount are appended.
					caVoucherStructure.value = new RecordSet[] { new RecordSet(),
							new RecordSet() };

					if(!currentAccountVoucherHome.getStructure(caVoucherStructure, holder)){
						throw new RemoteException(holder.value);
					}

					RecordSet caVoucherHeaderRS = ((RecordSet[]) caVoucherStructure.value)[0];
					RecordSet caVoucherItemRS = ((RecordSet[]) caVoucherStructure.value)[1];

					Record caVoucherHeaderRecord = caVoucherHeaderRS.append();

					caVoucherHeaderRecord.getField("CA_VAL_FORM").setString(
							"BL");
					caVoucherHeaderRecord.getField("IS_MEMO").setString("F");
					caVoucherHeaderRecord.getField("CA_TX_KIND").setString("OO");
					caVoucherHeaderRecord.getField("CA_TX_TYPE").setString(
							ca_tx_type);
					caVoucherHeaderRecord.post();

					Record caVoucherItemRecord = caVoucherItemRS.append();

					caVoucherItemRecord.getField("CA_ID").setNumber(ca_id);
					caVoucherItemRecord.getField("LINE_NUM").setNumber(
							BigDecimal.ONE);
					caVoucherItemRecord.getField("DB_VAL").setNumber(db_val);
					caVoucherItemRecord.getField("CR_VAL").setNumber(
							BigDecimal.ZERO);
					caVoucherItemRecord.post();

					// The appended records are turned into delta record sets, the form that add
					// takes.
					DeltaRecordSet caVoucherDeltaRS[] = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(caVoucherHeaderRS,
							caVoucherDeltaRS[0]);
					RecordSetHelper.saveToDeltaRecordSet(caVoucherItemRS,
							caVoucherDeltaRS[1]);

					boolean passkey = sysUserPaHome.hasPasskey();

					sysUserPaHome.grantPasskey();

					try {
						VariantHolder vh = new VariantHolder();

						// add, confirm, check and post run in order and stop at the first failure;
						// vh receives from add the value that the other three are given.
						if (!currentAccountVoucherHome.add(null,
								caVoucherDeltaRS, vh, null, holder)
								|| !currentAccountVoucherHome.confirm(vh.value,
										null, holder)
								|| !currentAccountVoucherHome.check(vh.value,
										null, holder)
								|| !currentAccountVoucherHome.post(vh.value,
										null, holder)) {
							throw new Exception(holder.value);
						}
					} finally {
						if (!passkey) {
							sysUserPaHome.revokePasskey();
						}
					}
				}

				// Mirrors the debit branch for the credit side, with kind OI and the amount in
				// CR_VAL; this product equals cr_val.
				if (cr_in_base.multiply(cr_daily_ir).compareTo(BigDecimal.ZERO) != 0) {
					caVoucherStructure.value = new RecordSet[] { new RecordSet(),
							new RecordSet() };

					if(!currentAccountVoucherHome.getStructure(caVoucherStructure, holder)){
						throw new RemoteException(holder.value);
					}

					RecordSet caVoucherHeaderRS = ((RecordSet[]) caVoucherStructure.value)[0];
					RecordSet caVoucherItemRS = ((RecordSet[]) caVoucherStructure.value)[1];

					Record caVoucherHeaderRecord = caVoucherHeaderRS.append();

					caVoucherHeaderRecord.getField("CA_VAL_FORM").setString(
							"BL");
					caVoucherHeaderRecord.getField("IS_MEMO").setString("F");
					caVoucherHeaderRecord.getField("CA_TX_KIND").setString("OI");
					caVoucherHeaderRecord.getField("CA_TX_TYPE").setString(
							ca_tx_type);
					caVoucherHeaderRecord.post();

					Record caVoucherItemRecord = caVoucherItemRS.append();

					caVoucherItemRecord.getField("CA_ID").setNumber(ca_id);
					caVoucherItemRecord.getField("LINE_NUM").setNumber(
							BigDecimal.ONE);
					caVoucherItemRecord.getField("DB_VAL").setNumber(
							BigDecimal.ZERO);
					caVoucherItemRecord.getField("CR_VAL").setNumber(cr_val);
					caVoucherItemRecord.post();

					DeltaRecordSet caVoucherDeltaRS[] = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet() };

					RecordSetHelper.saveToDeltaRecordSet(caVoucherHeaderRS,
							caVoucherDeltaRS[0]);
					RecordSetHelper.saveToDeltaRecordSet(caVoucherItemRS,
							caVoucherDeltaRS[1]);
					
					boolean passkey = sysUserPaHome.hasPasskey();

					sysUserPaHome.grantPasskey();

					try {
						VariantHolder vh = new VariantHolder();

						if (!currentAccountVoucherHome.add(null,
								caVoucherDeltaRS, vh, null, holder)
								|| !currentAccountVoucherHome.confirm(vh.value,
										null, holder)
								|| !currentAccountVoucherHome.check(vh.value,
										null, holder)
								|| !currentAccountVoucherHome.post(vh.value,
										null, holder)) {
							throw new Exception(holder.value);
						}
					} finally {
						if (!passkey) {
							sysUserPaHome.revokePasskey();
						}
					}
				}
			}

			// Both the debit and credit settlement dates move to TO_DATE, so a later call needs a
			// later TO_DATE, and the job query skips this unit until its cut-off passes TO_DATE.
			statement
					.prepare("UPDATE IN_CTRL SET DB_LAST_IS_DATE = :DB_LAST_IS_DATE, CR_LAST_IS_DATE = :CR_LAST_IS_DATE WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", owner_id);
			statement.setDate("DB_LAST_IS_DATE", new java.sql.Date(date.getTime()));
			statement.setDate("CR_LAST_IS_DATE", new java.sql.Date(date.getTime()));
			statement.executeUpdate();

			statement.close();
			statement2.close();
			statement3.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, holder);
			// Requests rollback of the surrounding transaction as well as reporting the error
			// through holder.
			TxUnit.setRollback();

			return false;
		}
	}
}
