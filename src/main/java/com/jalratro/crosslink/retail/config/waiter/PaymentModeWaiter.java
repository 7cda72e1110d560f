/*
 * Maintains payment modes in PAY_MODE together with the currencies each mode accepts in
 * PAY_MODE_CURR. Results and deltas travel as two-element arrays: slot 0 holds mode records and
 * slot 1 holds currency records. Reads return only rows whose DELETED flag is 'F'. add takes a new
 * PAY_MODE_ID from SysRefNumberHome, and remove passes DELETED = 'T' as the delete mark. Each
 * write checks a user right first and registers a PAYMENT_MODE download with
 * SysDownloadControlHome. Any failed write marks the transaction for rollback, and remove also
 * writes an audit entry.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class PaymentModeWaiter
      implements PaymentModeHome {
	/**
	 * There is no trailing space here, so every appended clause starts with its own space.
	 */
	private static final String modeSql =
	  "SELECT PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME, EX_PMTD, GIVE_CHG, FIXED FROM PAY_MODE";
	/**
	 * The inner join with CURR_TYPE keeps only currency links whose CURR_ID exists in CURR_TYPE.
	 */
	private static final String currencySql =
	  "SELECT A.PAY_MODE_ID, A.CURR_ID FROM PAY_MODE_CURR A INNER JOIN CURR_TYPE B ON (A.CURR_ID = B.CURR_ID)";

	public boolean getStructure(VariantHolder<Object> result,
	                            VariantHolder<String> errorMessage) {
		try {
			// result.value must be a RecordSet[] with two slots, and a null slot skips loading
			// that structure.
			RecordSet[] rs  = (RecordSet[])result.value;
			RecordSet   rsP = rs[0];
			RecordSet   rsC = rs[1];
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			ResultSet   rs0;
			// The condition 1 = 2 returns no rows, so only the column layout is loaded.
			String      sql = modeSql + " WHERE 1 = 2";

			stat.prepare(sql);
			rs0 = stat.executeQuery();

			if (rsP != null) {
				RecordSetHelper.loadFromResultSet(rs0, rsP);
			}

			// The same statement is prepared again for the currency query.
			if (rsC != null) {
				sql = currencySql + " WHERE 1 = 2";
				stat.prepare(sql);
				rs0 = stat.executeQuery();
				RecordSetHelper.loadFromResultSet(rs0, rsC);
			}

			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}
	public boolean get(Object        key,
	                   VariantHolder<Object> result,
	                   VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// A null value gets two fresh record sets. A null result leaves both slots unset, and
			// get then only checks existence.
			if ((result != null) && (result.value == null)) {
				result.value = new RecordSet[] { new TransientRecordSet(),
				                                 new TransientRecordSet() };
			}

			RecordSet rs  = (result != null) ? ((RecordSet[])result.value)[0]
			                                 : null;
			RecordSet rsC = (result != null) ? ((RecordSet[])result.value)[1]
			                                 : null;

			// When there is no mode record set to fill, a scratch RecordSet is loaded so that
			// found can still be computed.
			if (rs == null) {
				rs = new RecordSet();
			}

			String   sql = "";
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			ResultSet   rs0;
			String      tail =
			  " WHERE DELETED = :DELETED AND ";

			sql = modeSql + tail;

			// The type of the key chooses the column: a BigDecimal searches PAY_MODE_ID and a
			// String searches PAY_MODE_CODE. The same test is repeated below when binding.
			if (key instanceof BigDecimal) {
				sql = sql + "PAY_MODE_ID = :PAY_MODE_ID";
			} else if (key instanceof String) {
				sql = sql + "PAY_MODE_CODE = :PAY_MODE_CODE";
			}

			stat.prepare(sql);
			stat.setString("DELETED", "F");
			if (key instanceof BigDecimal) {
				stat.setBigDecimal("PAY_MODE_ID", (BigDecimal)key);
			} else if (key instanceof String) {
				stat.setString("PAY_MODE_CODE", (String)key);
			}

			rs0 = stat.executeQuery();

			RecordSetHelper.loadFromResultSet(rs0, rs);

			boolean found = rs.recordCount() > 0;

			if (!found) {
				// The caption in the message matches the kind of key, so a code lookup names the
				// code column and shows the code.
				errorMessage.value =
				  MessageFormat
				    .format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
				            (key instanceof BigDecimal) ?
				                DataModel.getDefault().getCaption("PAY_MODE.PAY_MODE_ID")
				                : DataModel.getDefault().getCaption("PAY_MODE.PAY_MODE_CODE"),
				            key);
			}

			if (found && (rsC != null)) { // 获取币种
				// Currencies are fetched for the id of the first mode row found, so a lookup by
				// code works the same way. Links to CURR_TYPE rows not marked 'F' are left out.
				tail =
				  " WHERE A.PAY_MODE_ID = :PAY_MODE_ID AND B.DELETED = :DELETED ORDER BY A.PAY_MODE_ID";
				sql = currencySql + tail;

				stat.prepare(sql);
				stat.setBigDecimal("PAY_MODE_ID",
				                   rs.getRecord(0).getField("PAY_MODE_ID")
				                     .getNumber());
				stat.setString("DELETED", "F");

				rs0 = stat.executeQuery();
				RecordSetHelper.loadFromResultSet(rs0, rsC);
			}

			stat.close();
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	public boolean list(Object        criteria,
	                    VariantHolder<Object> result,
	                    VariantHolder<String> errorMessage) {
		try {
			// The caller must supply the RecordSet to fill.
			RecordSet rs   = (RecordSet)result.value;
			NamedStatement stat = 
			  new NamedStatement(TxUnit.getConnection());
			String sql = modeSql;
			String orderBy =
			  "PAY_MODE_CODE";

			// Deleted modes are excluded by the fixed DELETED condition, which is combined with
			// the caller's criteria and passes PAY_MODE_CODE as the ordering column.
			ProvideHelper.composeSql(stat, sql, "DELETED = :DELETED", "", "", orderBy,
			                         criteria, null);
			stat.setString("DELETED", "F");

			ResultSet rs0 = stat.executeQuery();

			RecordSetHelper.loadFromResultSet(rs0, rs);
			stat.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}
	public boolean add(Object        key,
	                   Object        deltas,
	                   VariantHolder<Object> newKey,
	                   VariantHolder<Object> resultDeltas,
	                   VariantHolder<String> errorMessage) {
		try {
			// The add right is checked before any id is reserved or any row written.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
			        .validate(null, "PAYMENT_MODE_ADD", Global.UNKNOWN_ID,
			                  errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db               = TxUnit.getConnection();
			rh.table            = "PAY_MODE";
			rh.childTables      = new String[] { "PAY_MODE_CURR" };
			rh.option           = 1;

			SysRefNumberHome       rn  = WaiterFactory.getWaiter(SysRefNumberHome.class);
			// The new PAY_MODE_ID is fetched under the global id before anything is saved and is
			// returned through newKey.
			BigDecimal             idV = (BigDecimal)rn.fetch("PAY_MODE_ID", Global.GLOBAL_ID, 1);

			newKey.value = idV;

			DeltaRecordSet         drP = ((DeltaRecordSet[])deltas)[0];
			DeltaRecordSet         drC = ((DeltaRecordSet[])deltas)[1];

			// Only the first new record in slot 0 receives the id, so this delta is expected to
			// carry a single new mode at index 0.
			drP.getNewRecord(0).getField("PAY_MODE_ID").setNumber(idV);

			HashMap foreignKeyValues = new HashMap();

			// PAY_MODE_ID is passed as the foreign-key value, which ties the PAY_MODE_CURR rows
			// saved below to the new id.
			foreignKeyValues.put("PAY_MODE_ID", newKey.value);
			rh.foreignKeyValues = foreignKeyValues;
			
			HashMap initValues = new HashMap();
			// DELETED is supplied as 'F' through initValues; get and list read only rows carrying
			// that value.
			initValues.put("DELETED", "F");
			rh.initValues = initValues;
			
			// The parent is saved before the currency rows. The helper is then reused with its
			// table switched and childTables cleared, while foreignKeyValues stays the same.
			rh.save(drP);
			rh.table       = "PAY_MODE_CURR";
			rh.childTables = null;
			rh.save(drC);

			// resultDeltas is optional; when it is present, copies of both delta sets are returned
			// in the same slot order.
			if (resultDeltas != null) {
				DeltaRecordSet[] drs = new DeltaRecordSet[] { new DeltaRecordSet(),
				                                              new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(drP, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(drC, drs[1]);
				resultDeltas.value = drs;
			}
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
			      null, Global.GLOBAL_ID, "PAYMENT_MODE", "*", "*", "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}
	public boolean modify(Object        key,
	                      Object        deltas,
	                      VariantHolder<Object> newKey,
	                      VariantHolder<Object> resultDeltas,
	                      VariantHolder<String> errorMessage) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
			        .validate(null, "PAYMENT_MODE_MODIFY", Global.UNKNOWN_ID,
			                  errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db               = TxUnit.getConnection();
			rh.table            = "PAY_MODE";
			rh.childTables      = new String[] { "PAY_MODE_CURR" };
			rh.option           = 1;
			// A modify never changes the key; the key is echoed back and used as the PAY_MODE_ID
			// for the currency rows.
			newKey.value        = key;

			DeltaRecordSet drP = ((DeltaRecordSet[])deltas)[0];
			DeltaRecordSet drC = ((DeltaRecordSet[])deltas)[1];
			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("PAY_MODE_ID", newKey.value);
			rh.foreignKeyValues = foreignKeyValues;
			// DELETED is listed in omitFields, which keeps the flag out of what a modify saves.
			rh.omitFields       = new String[] { "DELETED" };
			rh.save(drP);
			rh.table       = "PAY_MODE_CURR";
			rh.childTables = null;
			rh.save(drC);
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
			      null, Global.GLOBAL_ID, "PAYMENT_MODE", "*", "*", "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}
	public boolean remove(Object key, VariantHolder<String> errorMessage) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
			        .validate(null, "PAYMENT_MODE_DELETE", Global.UNKNOWN_ID,
			                  errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db               = TxUnit.getConnection();
			rh.table            = "PAY_MODE";
			rh.childTables      = new String[] { "PAY_MODE_CURR" };
			rh.option = 1;

			HashMap deleteMark = new HashMap();

			// removeByKey is given DELETED = 'T' as the delete mark, and the reads in this class
			// skip any row whose DELETED is not 'F'.
			deleteMark.put("DELETED", "T");
			rh.deletedMarks = deleteMark;
			rh.removeByKey(key);
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
			      null, Global.GLOBAL_ID, "PAYMENT_MODE", "*", "*", "O");
			PaymentModeHome paymentMode =   WaiterFactory.getWaiter(PaymentModeHome.class);
			VariantHolder v = new VariantHolder();
			// Only the mode record set is wanted; the currency slot stays empty
			v.value = new TransientRecordSet[] {new TransientRecordSet(), null};
			// If get finds no row, name stays empty and the key's text is used instead; for
			// example, key 12 is audited as "12".
			String name = "";
			if(paymentMode.get(key, v, errorMessage))
			 name = ((RecordSet[])v.value)[0].getRecord(0).getField("PAY_MODE_NAME").getString();
			if (name.length() == 0)
				name = key.toString();
			SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);
			// The audit entry records the action and the mode's name or key.
			sysAudit.audit(null, "PAYMENT_MODE_DELETE", name);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}
	public boolean listCurrency(Object        criteria,
	                            VariantHolder<Object> result,
	                            VariantHolder<String> errorMessage)
	                     throws RemoteException {
		try {
			RecordSet rs   = (RecordSet)result.value;
			NamedStatement stat = 
			  new NamedStatement(TxUnit.getConnection());
			// PAY_MODE is joined as well so that currency links of modes not marked 'F' are
			// filtered out. The list passed to ProvideHelper is the mode id followed by the
			// currency id.
			String sql ="SELECT A.PAY_MODE_ID, A.CURR_ID FROM (PAY_MODE_CURR A INNER JOIN CURR_TYPE B ON (A.CURR_ID = B.CURR_ID)) INNER JOIN PAY_MODE C ON (A.PAY_MODE_ID = C.PAY_MODE_ID)";
			String tail =
			  "C.DELETED = :DELETED";

			ProvideHelper.composeSql(stat, sql, tail, "", "",
			                         "A.PAY_MODE_ID, A.CURR_ID", criteria, null);
			stat.setString("DELETED", "F");

			ResultSet rs0 = stat.executeQuery();

			RecordSetHelper.loadFromResultSet(rs0, rs);
			stat.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}
}
