/*
 * Reads, lists, inserts, edits, deletes and moves SDR document rows through a status workflow,
 * keyed by a unit id plus an SDR_NUM string. Most status steps first read the row's SHOP_ID and
 * ask SysUserPaHome to validate the user's right for that shop. Each then runs a guarded UPDATE
 * whose WHERE clause lists the allowed starting PROGRESS, SUSPENDED and CANCELLED values, so a
 * zero row count means the document is in the wrong state. PROGRESS moves PG to CN (confirm) and
 * back (redo), CN to CK (check) and back (uncheck), and CK to PS (post) and back (unpost); post
 * and unpost also book the amounts into shop cash and an optional cash account. The writing
 * methods report failures through the exception holder and mark the TxUnit transaction for
 * rollback, and each status step can reload the row through get.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopDrBillHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Every method that takes a key expects an Object[] whose element 0 is the BigDecimal UNIT_ID and
 * element 1 the String SDR_NUM, matching the two columns used in every WHERE clause against SDR.
 */
public class ShopDrBillWaiter implements ShopDrBillHome {
	/**
	 * Fills the holder with the column layout of the document query but no rows, creating a
	 * TransientRecordSet when the holder is empty. Any exception is formatted into xceptionHolder
	 * and reported as false, without marking a rollback.
	 */
	public boolean getStructure(VariantHolder<Object> oHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			if (oHolder.value == null)
				oHolder.value = new TransientRecordSet();
			RecordSet rs = (RecordSet) oHolder.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			if (rs != null) {
				// The condition 1 = 2 matches no row, so loadFromResultSet receives only the
				// result metadata: the same 36-column joined shape that get, post and listLower
				// return.
				stmt
						.prepare(
								"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SDR_NUM, A.DOC_DATE, A.FSCL_DATE, A.SDR_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.SDR_RSN, A.SDR_PROP, A.CF_CODE, A.CPD_CF_CODE, A.CURR_ID, A.CPD_HA_ID, H1.HA_NUM AS CPD_HA_NUM, A.RCV_VAL, A.PAY_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SDR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN HA H1 ON (A.CPD_HA_ID = H1.HA_ID AND A.UNIT_ID = H1.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID)) WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			return false;
		}
	}

	/**
	 * Loads one document by key into oHolder, or, when oHolder is null, only tests whether the row
	 * exists. Status methods call it through WaiterFactory to hand the caller a fresh copy of the
	 * row after they change it.
	 */
	public boolean get(Object key, VariantHolder<Object> oHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			// A key that is not an Object[] of at least two elements, or whose elements have other
			// types, throws here and reaches the catch below as a RemoteException.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];
			// With a non-null holder whose value is null, a new TransientRecordSet is created, so
			// callers may pass an empty holder and get a filled one back.
			if (oHolder != null && oHolder.value == null)
				oHolder.value = new TransientRecordSet();
			RecordSet rs = (oHolder != null ? (RecordSet) oHolder.value : null);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Same joined SELECT as getStructure: outer joins keep the document even when the hash
			// account, shop owner number or any of the operator, checker or posting person rows
			// are missing, leaving those display columns null.
			stmt
					.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SDR_NUM, A.DOC_DATE, A.FSCL_DATE, A.SDR_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.SDR_RSN, A.SDR_PROP, A.CF_CODE, A.CPD_CF_CODE, A.CURR_ID, A.CPD_HA_ID, H1.HA_NUM AS CPD_HA_NUM, A.RCV_VAL, A.PAY_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SDR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN HA H1 ON (A.CPD_HA_ID = H1.HA_ID AND A.UNIT_ID = H1.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDR_NUM = :SDR_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rslt = stmt.executeQuery();
			boolean ok;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rslt, rs);
				ok = rs.recordCount() > 0;
			} else {
				ok = rslt.next();
			}
			// A missing row is not an exception here: the method sets the "does not exist"
			// sentence, filled with the SDR caption as argument 0 and the number as argument 1,
			// and returns false. xceptionHolder must therefore be non-null whenever the row may be
			// absent.
			if (!ok) {
				xceptionHolder.value = MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM);
			}

			return ok;
		} catch (Exception e) {
			// Unlike the other methods, failures here are thrown as RemoteException rather than
			// written into the holder; callers such as confirm catch it in their own handler and
			// mark the rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists documents of the session owner's unit only; passing a null hierarchy id makes
	 * listLower filter on A.UNIT_ID instead of joining the unit hierarchy.
	 */
	public boolean list(Object filter, VariantHolder<Object> oHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		return listLower(null, filter, oHolder, xceptionHolder);
	}

	/**
	 * Inserts one new document, assigns its number, fills server-side defaults and returns the key
	 * in pkHolder and a delta copy of the saved packet in undoHolder.
	 */
	public boolean add(Object units, Object dataPacket,
			VariantHolder<Object> pkHolder, VariantHolder<Object> undoHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			DeltaRecordSet ds = (DeltaRecordSet) dataPacket;

			// exactly one new record is expected
			if (ds.recordCount() != 1 || ds.getState(0) != 1)
				throw new IllegalArgumentException();

			// Both ids come from the incoming record; the right is checked against the shop the
			// client asks for, before any number is reserved or row written.
			BigDecimal UNIT_ID = ds.getNewRecord(0).getField("UNIT_ID").getNumber();
			BigDecimal SHOP_ID = ds.getNewRecord(0).getField("SHOP_ID").getNumber();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_ADD", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// A caller-supplied number in units[1] is used as is; otherwise the next value of the
			// "SDR_NUM" sequence is fetched for this unit with the argument 1.
			String SDR_NUM = null;
			if (units != null && ((Object[]) units)[1] != null) {
				SDR_NUM = (String) ((Object[]) units)[1];
			} else {
				SDR_NUM = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("SDR_NUM",
						UNIT_ID, 1);
			}
			// The key is published before the save, so if the insert fails afterwards pkHolder
			// still holds it while the method returns false.
			pkHolder.value = new Object[] { UNIT_ID, SDR_NUM };

			SysInformationHome sys = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// The server clock from SysInformationHome, not the client's, supplies the default
			// DOC_DATE and FSCL_DATE and the OP_TIME stamp.
			Date now = sys.now();
			if (ds.getNewRecord(0).getField("DOC_DATE").isNull())
				ds.getNewRecord(0).getField("DOC_DATE").setDate(now);
			if (ds.getNewRecord(0).getField("FSCL_DATE").isNull())
				ds.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			// Operator id, number and name always come from the session topics USER_ID,
			// USER_NUMBER and USER_NAME, overwriting whatever the client sent.
			ds.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			ds.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			ds.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			ds.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// A new document always starts effective F, in progress PG, not suspended and not
			// cancelled, which is the only state that confirm, modify and remove accept.
			ds.getNewRecord(0).getField("EFFECTIVE").setString("F");
			ds.getNewRecord(0).getField("PROGRESS").setString("PG");
			ds.getNewRecord(0).getField("SUSPENDED").setString("F");
			ds.getNewRecord(0).getField("CANCELLED").setString("F");

			// helper.foreignKeyValues carries the final UNIT_ID and SDR_NUM so the saved row uses
			// the number chosen above rather than any key in the packet.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SDR";
			helper.option = 1;
			HashMap pkMap = new HashMap();
			pkMap.put("UNIT_ID", UNIT_ID);
			pkMap.put("SDR_NUM", SDR_NUM);
			helper.foreignKeyValues = pkMap;
			// Checker and posting columns are never written on insert; in this class they are set
			// only by the check and post UPDATE statements and cleared by uncheck and unpost.
			helper.omitFields = new String[] { "ACCK_ID", "POST_TIME",
					"CHKR_ID", "CHK_TIME" };

			helper.save(ds);

			// The undo copy is built after save, so it reflects the defaults filled in above.
			if (undoHolder != null) {
				// undo packet는 delta packet으로 지정
				DeltaRecordSet undoPkt = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(ds, undoPkt);

				undoHolder.value = undoPkt;
			}

			return true;
		} catch (Exception e) {
			// Any failure, including a denied right or a packet that is not a single inserted
			// record, leaves a message in xceptionHolder and marks the transaction for rollback.
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates one existing document while it is still in progress PG, not suspended and not
	 * cancelled, checking the user's right on both the new and the stored shop.
	 */
	public boolean modify(Object key, Object dataPacket,
			VariantHolder<Object> undoKeyHolder,
			VariantHolder<Object> undoHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			DeltaRecordSet ds = (DeltaRecordSet) dataPacket;

			// exactly one modified record is expected
			if (ds.recordCount() != 1 || ds.getState(0) != 2)
				throw new IllegalArgumentException();
            
			
            // The right is checked first on the shop the client is changing the document to; the
            // stored shop is checked further down once the row key is settled.
            BigDecimal SHOP_ID = ds.getNewRecord(0).getField("SHOP_ID").getNumber();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_MODIFY", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// undoKeyHolder carries the key the row is stored under. On the first call it is
			// simply the incoming key; on later calls a different key makes changeKey run with the
			// incoming key and the stored key before anything else.
			if (undoKeyHolder.value == null) {
				undoKeyHolder.value = key;  
			} else {
				BigDecimal UNIT_ID = (BigDecimal) ((Object[]) undoKeyHolder.value)[0];
				String SDR_NUM = (String) ((Object[]) undoKeyHolder.value)[1];

				if (((BigDecimal) ((Object[]) key)[0]).compareTo(UNIT_ID) != 0
						|| !((String) ((Object[]) key)[1]).equals(SDR_NUM)) {
					helper.table = "SDR";
					helper.changeKey(key, undoKeyHolder.value);
				}
			}
			// From here on the row is always addressed by the undoKeyHolder key, not by the key
			// argument.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) undoKeyHolder.value)[0];
			String SDR_NUM = (String) ((Object[]) undoKeyHolder.value)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The shop stored on the document must also be one the user may modify.
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			// When no row matches, the second right check is skipped, but the guarded update below
			// then finds no row and the count check rejects the edit.
			if (rs6.next()) {
				BigDecimal OLD_SHOP_ID = rs6.getBigDecimal("SHOP_ID");
				rs6.close();
				if (!WaiterFactory.getWaiter(SysUserPaHome.class)
						.validate(null, "SHOP_DR_BILL_MODIFY", OLD_SHOP_ID,
								xceptionHolder))
					throw new Exception(xceptionHolder.value);
			} else {
				rs6.close();
			}
			// Setting PROGRESS to itself changes nothing; the statement exists so its row count
			// shows whether the document is still PG, unsuspended and uncancelled.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			int count = stmt.executeUpdate();
			// Exactly one affected row is required; zero means wrong state or missing row and
			// stops the edit with the "cannot be modified" sentence.
			if (count != 1)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));
			SysInformationHome sys = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sys.now();
			if (ds.getNewRecord(0).getField("DOC_DATE").isNull())
				ds.getNewRecord(0).getField("DOC_DATE").setDate(now);
			if (ds.getNewRecord(0).getField("FSCL_DATE").isNull())
				ds.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			// As in add, the operator fields and OP_TIME are reset to the current session user and
			// server time, so the last editor replaces the creator.
			ds.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			ds.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			ds.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			ds.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			helper.table = "SDR";
			helper.option = 1;
			HashMap pkMap = new HashMap();
			pkMap.put("UNIT_ID", UNIT_ID);
			pkMap.put("SDR_NUM", SDR_NUM);
			helper.foreignKeyValues = pkMap;
			// Besides the checker and posting columns, the status flags are omitted, so an edit
			// can never change PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED; only the status
			// methods move them.
			helper.omitFields = new String[] { "ACCK_ID", "POST_TIME",
					"CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED" };

			helper.save(ds);

			if (undoHolder != null) {
				// undo packet는 delta packet으로 지정
				DeltaRecordSet undoPkt = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(ds, undoPkt);

				undoHolder.value = undoPkt;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

        /**
         * Deletes a document in PG or CN that is neither suspended nor cancelled, after checking
         * the delete right on its stored shop, then writes an audit entry.
         */
        public boolean remove(Object key, VariantHolder<String> xceptionHolder)
                        throws RemoteException {
                try {
                        BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
                        String SDR_NUM = (String) ((Object[]) key)[1];

                        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
                        stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
                        stmt.setBigDecimal("UNIT_ID", UNIT_ID);
                        stmt.setString("SDR_NUM", SDR_NUM);
                        ResultSet rs6 = stmt.executeQuery();
                        // The row is assumed to exist; if next() finds none, reading SHOP_ID
                        // throws and the catch reports the failure and marks the rollback.
                        rs6.next();

                        BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
                        rs6.close();

                        if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                                        .validate(null, "SHOP_DR_BILL_DELETE", SHOP_ID, xceptionHolder))
                                throw new Exception(xceptionHolder.value);

                        // Delete is allowed from two progress values, PG or CN; a checked (CK) or
                        // posted (PS) document is refused with the "cannot be deleted" sentence.
                        stmt.prepare("UPDATE SDR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
                        stmt.setBigDecimal("UNIT_ID", UNIT_ID);
                        stmt.setString("SDR_NUM", SDR_NUM);
                        stmt.setString("PROG_1", "PG");
                        stmt.setString("PROG_2", "CN");
                        stmt.setString("SUSPENDED", "F");
                        stmt.setString("CANCELLED", "F");
                        int count = stmt.executeUpdate();
                        if (count != 1)
                                throw new Exception(MessageFormat.format(DataModel
                                                .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                DataModel.getDefault().getCaption("SDR"), SDR_NUM));

                        ResolveHelper helper = new ResolveHelper();
                        helper.db = TxUnit.getConnection();
                        helper.table = "SDR";

                        // The row is removed by the key argument; SHOP_ID was read beforehand
                        // because it is still needed for the audit text after the row is gone.
                        helper.removeByKey(key);
                        // The audit records the shop's number as seen by the session owner plus
                        // the document number, for example {shop number, "SDR001"}.
                        String UNIT_NUM = WaiterFactory
                                        .getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
                                        (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                                                        "OWNER_ID"));
                        Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
                        WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                                        "SHOP_DR_BILL_DELETE", args);

                        return true;
                } catch (Exception e) {
                        ExceptionFormat.format(e, xceptionHolder);
                        TxUnit.setRollback();
                        return false;
                }
        }

	/**
	 * Moves a document from PG to CN, then broadcasts SHOP_DR_BILL_CONFIRMED; no audit entry is
	 * written for this step.
	 */
	public boolean confirm(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_CONFIRM", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// The update both checks and changes the state in one statement, so a concurrent
			// change to PROGRESS, SUSPENDED or CANCELLED makes it match zero rows.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			int count = stmt.executeUpdate();
			// Only zero affected rows is treated as failure here, whereas modify and remove
			// require exactly one.
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			SysMessageHome msg = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// The last argument packs the key as text, for example UNIT_ID=7;SDR_NUM=SDR001 for
			// unit 7 and number SDR001.
			msg.broadcast("SHOP_DR_BILL_CONFIRMED", UNIT_ID, SHOP_ID,
					new Object[] { SDR_NUM },
					"UNIT_ID=" + UNIT_ID + ";SDR_NUM=" + SDR_NUM);

			// With no newKeyHolder the step succeeds without reloading; otherwise the result of
			// get decides the return value, so a reload failure also ends in the catch and the
			// rollback.
			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm, moving CN back to PG so the document can be edited again; it neither
	 * broadcasts nor audits.
	 */
	public boolean redo(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_REDO", SHOP_ID, xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// Only a confirmed, unsuspended, uncancelled document matches; a checked one must
			// first go through uncheck.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("SDR"), SDR_NUM));

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a document from CN to CK, stamping the current user as checker with the server time,
	 * then broadcasts and audits.
	 */
	public boolean check(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			// The time is fetched before the right check so the same value is used for CHK_TIME.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_CHECK", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// Checker id and time are written in the same statement as the state change, so a
			// document in CK always has them set through this path.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			// java.util.Date is converted to java.sql.Timestamp to keep the time of day; a
			// java.sql.Date would drop it.
			stmt.setTimestamp("CHK_TIME", new java.sql.Timestamp(now.getTime()));
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			SysMessageHome msg = WaiterFactory
					.getWaiter(SysMessageHome.class);
			msg.broadcast("SHOP_DR_BILL_CHECKED", UNIT_ID, SHOP_ID,
					new Object[] { SDR_NUM },
					"UNIT_ID=" + UNIT_ID + ";SDR_NUM=" + SDR_NUM);

			// The shop number for the audit is looked up under the session owner, as in remove.
			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_CHECK", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check, moving CK back to CN and clearing the checker id and time, then audits.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_UNCHECK", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// Clearing CHKR_ID and CHK_TIME with literal NULLs means a later check stamps a fresh
			// checker rather than keeping the old one.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_UNCHECK", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Marks an unsuspended, uncancelled document as suspended unless it is posted, then audits.
	 * Every guard in this class except resume requires SUSPENDED = F, so a suspended document is
	 * frozen until resumed.
	 */
	public boolean suspend(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_SUSPEND", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// PROGRESS <> PS admits PG, CN and CK; a posted document cannot be suspended and must
			// be unposted first.
			stmt
					.prepare("UPDATE SDR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "PS");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));
			
			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_SUSPEND", args);
			
			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears the suspended flag of any uncancelled document whatever its progress, then audits.
	 */
	public boolean resume(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs6 = stmt.executeQuery();
			rs6.next();

			BigDecimal SHOP_ID = rs6.getBigDecimal("SHOP_ID");
			rs6.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_RESUME", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// There is no PROGRESS condition, so the document returns to the exact step it was
			// suspended in.
			stmt
					.prepare("UPDATE SDR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "F");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_RESUME", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a document in PG, CN or CK that is not suspended, then audits. Every guard in this
	 * class requires CANCELLED = F, so no method here can act on an abolished document afterwards.
	 */
	public boolean abolish(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT SHOP_ID FROM SDR WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet rs5 = stmt.executeQuery();
			rs5.next();

			BigDecimal SHOP_ID = rs5.getBigDecimal("SHOP_ID");
			rs5.close();

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "SHOP_DR_BILL_ABOLISH", SHOP_ID,
							xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// The three allowed progress values exclude PS, so a posted document has to be
			// unposted before it can be abolished.
			stmt
					.prepare("UPDATE SDR SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("PROG_3", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_ABOLISH", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a checked document to PS, marks it effective, stamps the posting user and time, then
	 * books the amounts into shop cash and, when an account is set, into that cash account under
	 * the document's unit.
	 */
	public boolean post(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			// The session owner is saved here so it can be restored after the bookings temporarily
			// switch OWNER_ID to the document's unit.
			BigDecimal SYS_OWNER_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome up = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Unlike the other status steps, the state change runs before the right check; the
			// later check failing still undoes it, because the catch marks the rollback.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PS");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("POST_TIME", new java.sql.Timestamp(now.getTime()));
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			// The full row is reread after the update to get the shop, currency, fiscal date,
			// amounts, account and cash flow code for the bookings.
			stmt
					.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SDR_NUM, A.DOC_DATE, A.FSCL_DATE, A.SDR_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.SDR_RSN, A.SDR_PROP, A.CF_CODE, A.CPD_CF_CODE, A.CURR_ID, A.CPD_HA_ID, H1.HA_NUM AS CPD_HA_NUM, A.RCV_VAL, A.PAY_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SDR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN HA H1 ON (A.CPD_HA_ID = H1.HA_ID AND A.UNIT_ID = H1.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SDR_NUM = :SDR_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet trgt = stmt.executeQuery();
			trgt.next();

			BigDecimal SHOP_ID = trgt.getBigDecimal("SHOP_ID");
			BigDecimal CURR_ID = trgt.getBigDecimal("CURR_ID");
			String REMARKS = trgt.getString("REMARKS");
			java.sql.Date FSCL_DATE = trgt.getDate("FSCL_DATE");
			// RCV_VAL is passed as the to-account amount and PAY_VAL as the from-account amount of
			// the shop booking.
			BigDecimal TO_ACCT_AMT = trgt.getBigDecimal("RCV_VAL");
			BigDecimal FM_ACCT_AMT = trgt.getBigDecimal("PAY_VAL");
			// A null CPD_HA_ID means the document is booked to the shop only and the cash account
			// step below is skipped.
			BigDecimal HA_ID = (trgt.getBigDecimal("CPD_HA_ID") == null ? null
					: trgt.getBigDecimal("CPD_HA_ID"));
			String CF_CODE = trgt.getString("CF_CODE");

			// The post right is checked against the stored shop, read from the row rather than
			// from the key.
			if (!up.validate(null, "SHOP_DR_BILL_POST", SHOP_ID,
					xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// book under the document's unit, then restore the session owner
			if (UNIT_ID.compareTo(SYS_OWNER_ID) != 0)
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", UNIT_ID);
			try {
				// Both bookings run with OWNER_ID set to the document's unit, for example 7 while
				// the session owner is 5, and the unit id is also passed as the document owner
				// with source "SDR".
				if (!WaiterFactory
						.getWaiter(ShopCashBookerHome.class).updateBalance(
						UNIT_ID, SHOP_ID, FSCL_DATE, "SDR", UNIT_ID, SDR_NUM,
						CURR_ID, TO_ACCT_AMT, FM_ACCT_AMT, CF_CODE, REMARKS,
						xceptionHolder))
					throw new Exception(xceptionHolder.value);

				// The cash account receives the same two amounts in swapped order and no cash flow
				// code, so a receipt of 100 with pay 0 gives the shop (100, 0) and the account (0,
				// 100).
				if (HA_ID != null)
					if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
							UNIT_ID, HA_ID, FSCL_DATE, "SDR", UNIT_ID, SDR_NUM,
							CURR_ID, FM_ACCT_AMT, TO_ACCT_AMT, REMARKS,
							xceptionHolder))
						throw new Exception(xceptionHolder.value);
			} finally {
				// The finally block restores the saved owner even when a booking throws, so the
				// session never keeps the document's unit as its owner after this call.
				if (UNIT_ID.compareTo(SYS_OWNER_ID) != 0)
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", SYS_OWNER_ID);
			}
			// The hook is run with this method's qualified name and the key only after both
			// bookings succeed and the owner is restored.
			WedgeManager.run(
					"com.jalratro.crosslink.retail.counter.waiter.ShopDrBillWaiter.post",
					key);

			SysMessageHome msg = WaiterFactory
					.getWaiter(SysMessageHome.class);
			msg.broadcast("SHOP_DR_BILL_POSTED", UNIT_ID, SHOP_ID,
					new Object[] { SDR_NUM },
					"UNIT_ID=" + UNIT_ID + ";SDR_NUM=" + SDR_NUM);

			// Here the shop number is looked up under the document's unit id directly rather than
			// the session owner.
			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					UNIT_ID);
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_POST", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses post, moving PS back to CK, clearing EFFECTIVE, the posting user and time, and
	 * booking the negated amounts, then audits without a broadcast.
	 */
	public boolean unpost(Object key, VariantHolder<Object> newKeyHolder,
			VariantHolder<String> xceptionHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String SDR_NUM = (String) ((Object[]) key)[1];

			BigDecimal SYS_OWNER_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome up = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// As in post, the state change comes before the right check and relies on the rollback
			// marker if the check or a booking fails.
			stmt
					.prepare("UPDATE SDR SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = NULL, POST_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SDR_NUM = :SDR_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			stmt.setString("PROGRESS", "PS");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("NEW_EFFECTIVE", "F");
			int count = stmt.executeUpdate();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
						DataModel.getDefault().getCaption("SDR"), SDR_NUM));

			stmt
					.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SDR_NUM, A.DOC_DATE, A.FSCL_DATE, A.SDR_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.SDR_RSN, A.SDR_PROP, A.CF_CODE, A.CPD_CF_CODE, A.CURR_ID, A.CPD_HA_ID, H1.HA_NUM AS CPD_HA_NUM, A.RCV_VAL, A.PAY_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SDR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN HA H1 ON (A.CPD_HA_ID = H1.HA_ID AND A.UNIT_ID = H1.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SDR_NUM = :SDR_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("SDR_NUM", SDR_NUM);
			ResultSet trgt = stmt.executeQuery();
			trgt.next();

			BigDecimal SHOP_ID = trgt.getBigDecimal("SHOP_ID");
			BigDecimal CURR_ID = trgt.getBigDecimal("CURR_ID");
			String REMARKS = trgt.getString("REMARKS");
			java.sql.Date FSCL_DATE = trgt.getDate("FSCL_DATE");
			// Negating both amounts reverses the post bookings: a receipt of 100 is booked as -100
			// in the same slots. Both columns must be non-null, since negate on a null value
			// throws and the catch rolls back.
			BigDecimal TO_ACCT_AMT = trgt.getBigDecimal("RCV_VAL").negate();
			BigDecimal FM_ACCT_AMT = trgt.getBigDecimal("PAY_VAL").negate();
			BigDecimal HA_ID = (trgt.getBigDecimal("CPD_HA_ID") == null ? null
					: trgt.getBigDecimal("CPD_HA_ID"));
			String CF_CODE = trgt.getString("CF_CODE");

			if (!up.validate(null, "SHOP_DR_BILL_UNPOST", SHOP_ID,
					xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// book under the document's unit, then restore the session owner
			if (UNIT_ID.compareTo(SYS_OWNER_ID) != 0)
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", UNIT_ID);
			try {
				if (!WaiterFactory
						.getWaiter(ShopCashBookerHome.class).updateBalance(
						UNIT_ID, SHOP_ID, FSCL_DATE, "SDR", UNIT_ID, SDR_NUM,
						CURR_ID, TO_ACCT_AMT, FM_ACCT_AMT, CF_CODE, REMARKS,
						xceptionHolder))
					throw new Exception(xceptionHolder.value);

				// Same swapped order as in post, so each ledger gets exactly the negation of what
				// post booked.
				if (HA_ID != null)
					if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
							UNIT_ID, HA_ID, FSCL_DATE, "SDR", UNIT_ID, SDR_NUM,
							CURR_ID, FM_ACCT_AMT, TO_ACCT_AMT, REMARKS,
							xceptionHolder))
						throw new Exception(xceptionHolder.value);
			} finally {
				if (UNIT_ID.compareTo(SYS_OWNER_ID) != 0)
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", SYS_OWNER_ID);
			}
			// The owner has been restored by the finally block, so this lookup uses the session
			// owner, unlike the lookup at the end of post.
			String UNIT_NUM = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class).getNumber(SHOP_ID,
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
							"OWNER_ID"));
			Object[] args = new Object[] { UNIT_NUM, SDR_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"SHOP_DR_BILL_UNPOST", args);

			boolean ok = (newKeyHolder == null ? true
					: WaiterFactory
							.getWaiter(ShopDrBillHome.class).get(key, newKeyHolder,
							xceptionHolder));

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Lists documents the user may view, either for the session owner's unit (unitHierId null) or
	 * for all shops below the session owner in the given unit hierarchy, narrowed by the caller's
	 * filter and the user's starting date.
	 */
	public boolean listLower(final String unitHierId, Object filter,
			VariantHolder<Object> oHolder, VariantHolder<String> xceptionHolder)
			throws RemoteException {
		try {
			// examine fills isSysMgrHolder with a Boolean and vHolder with the BigDecimal array of
			// shop ids the user may view; both are read further down.
			VariantHolder isSysMgrHolder = new VariantHolder();
			VariantHolder vHolder = new VariantHolder();

			SysUserPaHome up = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!up.examine(null, "SHOP_DR_BILL_VIEW", isSysMgrHolder,
					vHolder, xceptionHolder))
				throw new Exception(xceptionHolder.value);

			// oHolder.value must already hold a RecordSet; unlike get, no new record set is
			// created here.
			RecordSet rs = (RecordSet) oHolder.value;
			// Maps each client field name to the qualified column or joined column it comes from,
			// so composeSql can turn filter terms on fields such as SHOP_NUM into C.UNIT_NUM.
			HashMap aliases = new HashMap();
			aliases.put("UNIT_ID", "A.UNIT_ID");
			aliases.put("UNIT_CODE", "B.UNIT_CODE");
			aliases.put("UNIT_NAME", "B.UNIT_NAME");
			aliases.put("SDR_NUM", "A.SDR_NUM");
			aliases.put("DOC_DATE", "A.DOC_DATE");
			aliases.put("FSCL_DATE", "A.FSCL_DATE");
			aliases.put("SDR_TYPE", "A.SDR_TYPE");
			aliases.put("SHOP_ID", "A.SHOP_ID");
			aliases.put("SHOP_NUM", "C.UNIT_NUM");
			aliases.put("SHOP_NAME", "D.UNIT_NAME");
			aliases.put("SDR_RSN", "A.SDR_RSN");
			aliases.put("SDR_PROP", "A.SDR_PROP");
			aliases.put("CF_CODE", "A.CF_CODE");
			aliases.put("CPD_CF_CODE", "A.CPD_CF_CODE");
			aliases.put("CURR_ID", "A.CURR_ID");
			aliases.put("CPD_HA_ID", "A.CPD_HA_ID");
			aliases.put("CPD_HA_NUM", "H1.HA_NUM");
			aliases.put("RCV_VAL", "A.RCV_VAL");
			aliases.put("PAY_VAL", "A.PAY_VAL");
			aliases.put("OPR_ID", "A.OPR_ID");
			aliases.put("OPR_NUM", "G.PRSNL_NUM");
			aliases.put("OPR_NAME", "H.FULL_NAME");
			aliases.put("OP_TIME", "A.OP_TIME");
			aliases.put("CHKR_ID", "A.CHKR_ID");
			aliases.put("CHKR_NUM", "I.PRSNL_NUM");
			aliases.put("CHKR_NAME", "J.FULL_NAME");
			aliases.put("CHK_TIME", "A.CHK_TIME");
			aliases.put("ACCK_ID", "A.ACCK_ID");
			aliases.put("ACCK_NUM", "K.PRSNL_NUM");
			aliases.put("ACCK_NAME", "L.FULL_NAME");
			aliases.put("POST_TIME", "A.POST_TIME");
			aliases.put("EFFECTIVE", "A.EFFECTIVE");
			aliases.put("PROGRESS", "A.PROGRESS");
			aliases.put("SUSPENDED", "A.SUSPENDED");
			aliases.put("CANCELLED", "A.CANCELLED");
			aliases.put("REMARKS", "A.REMARKS");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The session owner is the root of the listing: either the unit matched on A.UNIT_ID
			// or the hierarchy node whose descendants are listed.
			BigDecimal SYS_OWNER_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			String hier = null;

			// With a hierarchy id, the extra inner join keeps only documents whose shop appears in
			// SYS_UNIT_HIER_DTL; the hierarchy id itself is restricted in the WHERE text below.
			String sql2 = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SDR_NUM, A.DOC_DATE, A.FSCL_DATE, A.SDR_TYPE, A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.SDR_RSN, A.SDR_PROP, A.CF_CODE, A.CPD_CF_CODE, A.CURR_ID, A.CPD_HA_ID, H1.HA_NUM AS CPD_HA_NUM, A.RCV_VAL, A.PAY_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, L.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM (((((((((((SDR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN HA H1 ON (A.CPD_HA_ID = H1.HA_ID AND A.UNIT_ID = H1.UNIT_ID)) LEFT OUTER JOIN SHOP D1 ON (A.SHOP_ID = D1.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.SHOP_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.ACCK_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.ACCK_ID = L.PRSNL_ID))" + (unitHierId == null ? "" : " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)");

			StringBuffer where = new StringBuffer();
			// Without a hierarchy the base condition is the owner's unit; with one it is a LIKE on
			// the hierarchy path, bound after composeSql.
			if (unitHierId == null) {
				where.append("A.UNIT_ID = :UNIT_ID");
			} else {
				// Looks up the session owner's own path in the hierarchy; when no row matches,
				// hier stays null and is concatenated as such into the pattern below.
				stmt
						.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				stmt.setString("UNIT_HIER_ID", unitHierId);
				stmt.setBigDecimal("UNIT_ID", SYS_OWNER_ID);
				ResultSet rs5 = stmt.executeQuery();
				if (rs5.next())
					hier = rs5.getString("HIERARCHY");
				rs5.close();

				where
						.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
			}

			// restrict to the shops the user may view
			if (!((Boolean) isSysMgrHolder.value).booleanValue()) {
				// For a user who is not a system manager the condition becomes, for shop ids 3 and
				// 8, (A.SHOP_ID IN (3,8)) possibly followed by OR clauses before the closing
				// parenthesis.
				BigDecimal OWNER_IDs[] = (BigDecimal[]) vHolder.value;

				if (where.length() > 0)
					where.append(" AND ");
				where.append("(A.SHOP_ID IN (");
				// The ids are written into the SQL text as numbers rather than bound, so the list
				// can have any length.
				for (int i = 0; i < OWNER_IDs.length; i++) {
					if (i > 0)
						where.append(",");
					where.append(OWNER_IDs[i]);
				}
				where.append(")");

				// In hierarchy mode the user may also see shops below any permitted unit that is
				// itself a parent in this hierarchy.
				if (unitHierId != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("SELECT A.UNIT_ID, A.HIERARCHY ");
					sb.append("FROM SYS_UNIT_HIER_DTL A ");
					sb
							.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
					for (int i = 0; i < OWNER_IDs.length; i++) {
						if (i > 0)
							sb.append(",");
						sb.append(OWNER_IDs[i]);
					}
					sb.append(")");
					// The EXISTS keeps only permitted units that appear as OWNER_ID of some row in
					// the same hierarchy, that is units with children.
					sb.append(" AND EXISTS (");
					sb.append("SELECT 1 FROM SYS_UNIT_HIER_DTL B ");
					sb
							.append("WHERE A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)");

					stmt.prepare(sb.toString());
					stmt.setString("UNIT_HIER_ID", unitHierId);
					RecordSet hierRs = new RecordSet();
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), hierRs);
					// Each such unit adds a prefix match on its own path: a row with HIERARCHY
					// 1|4| and UNIT_ID 3 adds OR Z.HIERARCHY LIKE '1|4|3|%'.
					for (int i = 0; i < hierRs.recordCount(); i++)
						where.append(" OR Z.HIERARCHY LIKE '"
								+ hierRs.getRecord(i).getField("HIERARCHY").getString()
								+ hierRs.getRecord(i).getField("UNIT_ID").getNumber()
								+ '|' + "%'");
				}

				where.append(")");
			}

			// When the user has a starting date, documents dated before it are dropped; the date
			// is written as eight digits in yyyyMMdd form inside the $STRTODATE$ token.
			VariantHolder minBegDateHolder = new VariantHolder();
			if (!up.getStartingDate(null, minBegDateHolder, xceptionHolder))
				throw new Exception(xceptionHolder.value);
			if (minBegDateHolder.value != null) {
				if (where.length() > 0)
					where.append(" AND ");
				where.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd")
								.format((Date) minBegDateHolder.value) + "'))");
			}

			// composeSql receives the statement, base SQL, WHERE text, the caller's filter and the
			// aliases, with SDR_NUM as its sixth argument; parameters are bound only afterwards
			// because it is given the statement to build into.
			ProvideHelper.composeSql(stmt, sql2, where.toString(), "", "",
					"SDR_NUM", filter, aliases);

			// Exactly the named parameters used in the chosen WHERE branch are bound: UNIT_ID for
			// the unit listing, UNIT_HIER_ID and HIERARCHY for the hierarchy listing.
			if (unitHierId == null)
				stmt.setBigDecimal("UNIT_ID", SYS_OWNER_ID);
			else {
				stmt.setString("UNIT_HIER_ID", unitHierId);
				// The pattern matches the owner's descendants: with hier 1| and owner 9 it is
				// 1|9|%, which matches paths such as 1|9|12|.
				stmt.setString("HIERARCHY", hier + SYS_OWNER_ID + '|'
						+ "%");
			}

			// Rows are appended into the caller's record set, whose layout matches getStructure.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, xceptionHolder);
			return false;
		}
	}

	/**
	 * Counts the documents of one unit waiting at the workflow step named by menuId's suffix,
	 * optionally limited to given shops, and returns the count plus the marshalled filter in
	 * commandHolder. keywordHolder is never set.
	 */
	public boolean enquireTodo(Object obj, String menuId, BigDecimal[] shopIds,
			VariantHolder<Integer> countHolder,
			VariantHolder<String> commandHolder,
			VariantHolder<String> keywordHolder)
	
	{
		try {
			// Only element 1 of obj is used, as the BigDecimal unit id bound to UNIT_ID.
			BigDecimal sysUnitId=(BigDecimal)((Object[])obj)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ConditionTree filter = new ConditionTree();

			// All conditions hang under one AND root, so each added leaf narrows the count.
			ConditionJointNode and = new ConditionJointNode("AND");
			filter.setRoot(and);

			// The suffix picks the state a document must be in: TO_CONFIRM counts PG, TO_CHECK
			// counts CN and TO_POST counts CK; for example SHOP_DR_BILL_TO_CHECK yields PROGRESS =
			// CN.
			if (menuId.endsWith("TO_CONFIRM")) {

				ConditionLeafNode pgNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				pgNode.setString("PG");
				filter.addChildLast(filter.getRoot(), pgNode);
			} else if (menuId.endsWith("TO_CHECK")) {

				ConditionLeafNode cfNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				cfNode.setString("CN");
				filter.addChildLast(filter.getRoot(), cfNode);
			} else if (menuId.endsWith("TO_POST")) {

				ConditionLeafNode ckNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				ckNode.setString("CK");
				filter.addChildLast(filter.getRoot(), ckNode);
			} else {

				// Any other menu id adds a PROGRESS leaf with the operator ISN and no value set.
				ConditionLeafNode rdNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				filter.addChildLast(filter.getRoot(), rdNode);
			}

			// Cancelled and suspended documents are never counted, matching the guards that block
			// them in every status step except resume.
			ConditionLeafNode pfNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			pfNode.setString("F");
			filter.addChildLast(filter.getRoot(), pfNode);

			ConditionLeafNode sfNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			sfNode.setString("F");
			filter.addChildLast(filter.getRoot(), sfNode);

			// Multiple shops are ORed inside their own joint node, so a document matches if it
			// belongs to any of them; a null or empty array applies no shop limit.
			if (shopIds != null && shopIds.length > 0) {
				ConditionJointNode or = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), or);

				for (int i = 0; i < shopIds.length; i++) {
					ConditionLeafNode shopIdNode = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
					shopIdNode.setNumber(shopIds[i]);
					filter.addChildLast(or, shopIdNode);
				}
			}

			HashMap filterMap = new HashMap();
			filterMap.put("filter", filter);
			// The filter travels inside a map under the key "filter", and no aliases are needed
			// because the conditions name SDR columns directly.
			ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM SDR", "UNIT_ID = :UNIT_ID",
									"", "", "", filterMap, null);
			stmt.setBigDecimal("UNIT_ID", sysUnitId);

			ResultSet rs = stmt.executeQuery();
			// COUNT(*) always yields one row, so the else branch only sets zero when the driver
			// returns none.
			if (rs.next())
				countHolder.value = rs.getInt("CNT");
			else
				countHolder.value = 0;
			stmt.close();
			// The marshalled filter is returned so the caller can reopen the same selection as a
			// list command.
			commandHolder.value = new String(filter.marshal());

			return true;
		} catch (Exception e) {
			// Any exception makes the method return false with no message, since it has no
			// exception holder, and leaves countHolder and commandHolder as they were.
			return false;
		}
	}
}
