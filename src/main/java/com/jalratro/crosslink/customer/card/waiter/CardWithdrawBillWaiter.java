/*
 * Handles card withdrawal bills on the server side. A bill is one master row in CWB and detail
 * rows in CWB_DTL, and each detail row holds a card number range and a quantity. A bill is keyed
 * by owner unit id and bill number. getStructure, get and list read the bill through
 * masterSelectSql and detailSelectSql into RecordSets, while add and modify write client
 * DeltaRecordSets through ResolveHelper and recompute the totals. The other methods move a bill
 * through the PROGRESS codes PG, CN, CK and EX, or toggle SUSPENDED and CANCELLED, each with one
 * guarded UPDATE whose row count shows the bill was in an allowed state. Each writing method
 * checks a SysUserPaHome permission first, and on failure it formats the message and marks the
 * TxUnit transaction for rollback.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardWithdrawBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Keys passed in and out are two-element Object arrays, a BigDecimal unit id followed by a String
 * bill number. add returns a key in this shape, and get, remove and the status methods take the
 * same shape.
 */
public class CardWithdrawBillWaiter implements CardWithdrawBillHome {

	/**
	 * Joins each CWB row to its unit, its holder unit, its shop and three people: the operator,
	 * the checker and the executor. Every join after B is LEFT OUTER, so a bill whose holder, shop
	 * or person is null still appears, with null names. Person numbers come from SYS_PRSNL_OWNER
	 * matched on the bill's own UNIT_ID, and the shop number comes from SYS_UNIT_OWNER matched on
	 * the shop's OWNER_ID. The text ends in a space, so callers append a WHERE clause directly.
	 */
	private static final String masterSelectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CWB_NUM, A.DOC_DATE, " +
                "A.HOLD_UNIT_ID, C.UNIT_CODE AS HOLD_UNIT_CODE, C.UNIT_NAME AS HOLD_UNIT_NAME, " +
                " A.SHOP_ID, K.UNIT_NUM AS SHOP_NUM, L.UNIT_NAME AS SHOP_NAME, A.PAR_VAL, A.TTL_QTY , A.TTL_PAR_VAL, " +
                "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
                "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " +
                "A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
                "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
                "FROM (((((((((((CWB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT C ON (A.HOLD_UNIT_ID = C.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "+
                 "LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (D.SHOP_ID = K.UNIT_ID AND D.OWNER_ID = K.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT L ON (A.SHOP_ID = L.UNIT_ID)) ";

  /**
   * Selects the detail columns of each line: the first and last card number of a range and its
   * quantity. Callers append a WHERE on UNIT_ID and CWB_NUM and rely on the trailing space.
   */
  private static final String detailSelectSql =
      "SELECT A.UNIT_ID, A.CWB_NUM, A.FROM_CARD_NUM, A.TO_CARD_NUM, A.LINE_NUM, A.QTY, " +
      "A.REMARKS FROM CWB_DTL A ";

	/**
	 * Fills RecordSets with the column layout only. sets.value becomes a new two-element array
	 * when it is null, and each non-null element is loaded from a query whose WHERE 1 = 2 matches
	 * no rows. An error goes into message and false is returned, with no rollback marked.
	 */
	public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> message) throws RemoteException {
		try {
			if (sets.value == null) {
				sets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet masterSet = ((RecordSet[]) sets.value)[0];
			RecordSet detailSet = ((RecordSet[]) sets.value)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			if (masterSet != null) {
				stmt.prepare(masterSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), masterSet);
			}

			if (detailSet != null) {
				stmt.prepare(detailSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailSet);
			}

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Loads one bill by its key, with the master going to sets.value[0] and the detail going to
	 * [1]. When sets is null, only existence is tested through rset.next() and the detail is
	 * skipped. A missing bill gives false plus a formatted not-found message. Unlike the other
	 * methods here, any error is rethrown as RemoteException.
	 */
	public boolean get(Object key, VariantHolder<Object> sets, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			RecordSet masterSet;
			RecordSet detailSet;
			// A holder whose value is null gets fresh TransientRecordSets back. A holder that
			// arrives with an array keeps it, and any null slot in that array is skipped.
			if (sets != null && sets.value == null) {
				sets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			masterSet = (sets != null ? ((RecordSet[])sets.value)[0] : null);
			detailSet = (sets != null ? ((RecordSet[])sets.value)[1] : null);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(masterSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CWB_NUM = :CWB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			ResultSet rset = stmt.executeQuery();
			boolean result = false;
			if (masterSet != null) {
				RecordSetHelper.loadFromResultSet(rset, masterSet);
				// The result depends on the master alone. The detail is still loaded, so a bill
				// with no lines gives true and an empty detail set.
				result = masterSet.recordCount() > 0;
			}
			else {
				result = rset.next();
			}

			if (detailSet != null) {
				stmt.prepare(detailSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CWB_NUM = :CWB_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("CWB_NUM", cwbNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailSet);
			}

			if (!result) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum });
			}

			return result;
		}
		catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the current unit's bills that match criteria, writing them into the single RecordSet
	 * in sets.value rather than an array as in get. The query is always limited to the session's
	 * OWNER_ID. When the user has a starting date, it is also limited to bills dated on or after
	 * that date.
	 */
	public boolean list(Object criteria, VariantHolder<Object> sets, VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet masterSet = (RecordSet)sets.value;
			// Maps the field names used in criteria to the aliased columns of masterSelectSql, so
			// composeSql can build conditions on them. For example, SHOP_NAME becomes L.UNIT_NAME
			// and OPR_NUM becomes G.PRSNL_NUM.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("CWB_NUM", "A.CWB_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");			
			fieldMap.put("HOLD_UNIT_ID", "A.HOLD_UNIT_ID");
			fieldMap.put("HOLD_UNIT_CODE", "C.UNIT_CODE");
			fieldMap.put("HOLD_UNIT_NAME", "C.UNIT_NAME");
			fieldMap.put("SHOP_ID", "A.SHOP_ID");
			fieldMap.put("SHOP_NUM", "K.UNIT_NUM");
			fieldMap.put("SHOP_NAME", "L.UNIT_NAME");
			fieldMap.put("PAR_VAL", "A.PAR_VAL");
			fieldMap.put("TTL_QTY", "A.TTL_QTY");
			fieldMap.put("TTL_PAR_VAL", "A.TTL_PAR_VAL");			
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "H.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "I.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "J.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("EXTR_ID", "A.EXTR_ID");
			fieldMap.put("EXTR_NUM", "E.PRSNL_NUM");
			fieldMap.put("EXTR_NAME", "F.FULL_NAME");
			fieldMap.put("EXEC_TIME", "A.EXEC_TIME");			
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("REMARKS", "A.REMARKS");
			StringBuffer wherePart = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			// The unit filter comes from the session context, not from anything in criteria.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The view permission is checked before any query runs. A refusal is turned into an
			// exception, and the catch below converts it into message and false.
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			VariantHolder startingDate = new VariantHolder();
			if (!waiter.getStartingDate(null, startingDate, message)) {
				throw new Exception(message.value);
			}

			// A null starting date means no lower bound. The date is written into the SQL as an
			// eight-digit year-month-day literal inside $STRTODATE$(...) instead of being bound.
			// The length test always passes because wherePart already holds the UNIT_ID condition.
			if (startingDate.value != null) {
				if (wherePart.length() > 0) {
					wherePart.append(" AND ");
				}

				wherePart.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value) + "'))");
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, masterSelectSql, wherePart.toString(), "", "", "CWB_NUM", criteria, fieldMap);
			// UNIT_ID is bound only after composeSql, because that call prepares the statement
			// text that contains :UNIT_ID.
			stmt.setBigDecimal("UNIT_ID", ownerId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), masterSet);
			return true;
		}
		catch (Exception e) {
		  ExceptionFormat.format(e, message);
		  return false;
		}
	}

	/**
	 * Inserts a new bill from sets, a two-element DeltaRecordSet array of master and detail, for
	 * the session's owner unit. It fills defaults and operator fields on the single master record,
	 * saves the master and then the detail, and sums the detail QTY into TTL_QTY. result receives
	 * the new key. contents receives copies of the saved master and detail in a three-element
	 * array whose last slot stays empty.
	 */
	public boolean add(Object key, Object sets, VariantHolder<Object> result, VariantHolder<Object> contents, VariantHolder<String> message) throws RemoteException {

    try {

      DeltaRecordSet master = ((DeltaRecordSet[])sets)[0];
      DeltaRecordSet detail = ((DeltaRecordSet[])sets)[1];

      // Exactly one master record is required and its state must be 1. Anything else is rejected
      // with a bare IllegalArgumentException, which ExceptionFormat turns into the message.
      if (master.recordCount() != 1 || master.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // The bill always belongs to the session's owner unit. The first element of key is never
      // read, so there is nothing to compare against OWNER_ID here.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      SysUserPaHome waiter = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!waiter.validate(null, "CARD_WITHDRAW_BILL_ADD", Global.UNKNOWN_ID,
                           message)) {
        throw new Exception(message.value);
      }

      // use the given bill number, or fetch a new one
      String cwbNum;
      // A null key, or a null second element, makes SysRefNumberHome issue the next CWB_NUM for
      // this owner. Otherwise the caller's number is used as given.
      if (key == null || ((Object[])key)[1] == null) {
        cwbNum = (String) WaiterFactory.
                           getWaiter(SysRefNumberHome.class).
            fetch("CWB_NUM", ownerId, 1);
      }
      else {
        cwbNum = (String)((Object[])key)[1];
      }

      result.value =
          new Object[] { ownerId, cwbNum };

      // One server time is read and reused for the default DOC_DATE and for OP_TIME, so the two
      // agree.
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

      BigDecimal ttlParVal = null;
      // total par value = sum of detail quantity times par value
      if (!master.getNewRecord(0).getField("PAR_VAL").isNull() && detail.recordCount() > 0) {
        // Each line is rounded to two places, half up, before it is added. For example, par value
        // 50 with quantities 3 and 2 gives 150.00 + 100.00 = 250.00.
        BigDecimal parVal = master.getNewRecord(0).getField("PAR_VAL").
            getNumber();
        BigDecimal qty;
        ttlParVal = new BigDecimal(0);
        for (int i = 0; i< detail.recordCount(); i++) {
          qty = detail.getNewRecord(i).getField("QTY").getNumber();
          ttlParVal = ttlParVal.add(new BigDecimal(qty.doubleValue()*parVal.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        master.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
      }
      else {
        // When there is no par value or no detail line, the total is cleared instead of being kept
        // as the client sent it.
        master.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(null);
      }

      // default the holder to the current owner unit
      if (master.getNewRecord(0).getField("HOLD_UNIT_ID").isNull()) {
        // Holder code and name are taken from the session so the returned contents show them
        // without a reload. They are filled only when the client left HOLD_UNIT_ID empty.
        master.getNewRecord(0).getField("HOLD_UNIT_ID").setNumber(ownerId);
        master.getNewRecord(0).getField("HOLD_UNIT_CODE").setString(((String)WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")));
        master.getNewRecord(0).getField("HOLD_UNIT_NAME").setString(((String)WaiterFactory.getSession().getContext().getTopic("OWNER_NAME")));
      }
      // default the document date to today
      if (master.getNewRecord(0).getField("DOC_DATE").isNull())
        master.getNewRecord(0).getField("DOC_DATE").setDate(now);


      if (!master.getNewRecord(0).getField("PAR_VAL").isNull() && detail.recordCount() > 0) {
        BigDecimal parVal = master.getNewRecord(0).getField("PAR_VAL").
            getNumber();
        BigDecimal qty;
        ttlParVal = new BigDecimal(0);
        for (int i = 0; i< detail.recordCount(); i++) {
          qty = detail.getNewRecord(i).getField("QTY").getNumber();
          ttlParVal = ttlParVal.add(new BigDecimal(qty.doubleValue()*parVal.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        master.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
      }
      else {
        master.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(null);
      }

      // TTL_QTY starts at zero, so a bill without detail lines is stored with 0. When lines exist,
      // the value is replaced by the database sum after they are saved.
      master.getNewRecord(0).getField("TTL_QTY").setNumber(new BigDecimal(0));


      // operator and initial state
      master.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      master.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      master.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      // New bills start not effective, in progress PG, and neither suspended nor cancelled. The
      // status methods below act only on rows holding these exact codes.
      master.getNewRecord(0).getField("EFFECTIVE").setString("F");
      master.getNewRecord(0).getField("PROGRESS").setString("PG");
      master.getNewRecord(0).getField("SUSPENDED").setString("F");
      master.getNewRecord(0).getField("CANCELLED").setString("F");
      // One ResolveHelper writes both tables. foreignKeyValues supplies the UNIT_ID and CWB_NUM
      // values for the saved rows. omitFields keeps the checker and executor columns out of the
      // insert; only check and execute set those columns.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      resolveHelper.table = "CWB";
      resolveHelper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("CWB_NUM", cwbNum);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};
      resolveHelper.save(master);

      // The detail is saved only after the master, and the aggregate runs after both, so the sum
      // includes the new lines. The aggregate sums QTY into CWB.TTL_QTY, and its first returned
      // value is copied into the master record so that contents matches the stored total.
      if (detail.recordCount() > 0) {
        resolveHelper.table = "CWB_DTL";
        resolveHelper.save(detail);
        Object[] sum = resolveHelper.aggregate(new ResolveHelper.
                                               Aggregate[] {
                                               new ResolveHelper.Aggregate(
                                               0, "QTY", "TTL_QTY")}, "CWB");
        if (master.recordCount() == 1)
          master.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) sum[0]);
      }

      // Master and detail are copied after all server-side changes, so the client sees the filled
      // defaults, the operator and the totals. The third set is returned empty.
      DeltaRecordSet[] contentSets =
          new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(master, contentSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, contentSets[1]);
      contents.value = contentSets;
      return true;
    }
    catch (Exception e) {
      // Any failure, including a refused permission or a bad master state, is reported through
      // message, and setRollback undoes whatever this transaction has written so far.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
	}

	/**
	 * Saves edits to an existing bill that is still PG and neither suspended nor cancelled. newKey
	 * is the key the client wants and currentKey is the stored one; when they differ, the key is
	 * changed in CWB and CWB_DTL first. After the save, TTL_QTY is re-aggregated, TTL_PAR_VAL is
	 * recomputed from it, and TTL_PAR_VAL is written with a second guarded UPDATE.
	 */
	public boolean modify(Object newKey, Object sets, VariantHolder<Object> currentKey, VariantHolder<Object> contents, VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[])sets)[0];
			DeltaRecordSet detail =  ((DeltaRecordSet[])sets)[1];
			// Only a single master record in state 2 is accepted.
			if (master.recordCount() != 1 || master.getState(0) != 2) {
			    throw new IllegalArgumentException();
			}

			BigDecimal keyUnitId =  (BigDecimal)((Object[])newKey)[0];
			// The unit in the target key must be the session's owner. BigDecimal.equals also
			// compares scale, so a key unit of 1.0 does not match an owner of 1.
			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(keyUnitId)) {
	
					throw new IllegalArgumentException();
			}
			BigDecimal ttlParVal = null;


			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// A null currentKey means the key does not change. Otherwise the unit ids are compared
			// with compareTo, which ignores scale, and the bill numbers with equals. On any
			// difference, changeKey rekeys the bill in CWB and its CWB_DTL rows, and childTables
			// is reset so the saves below touch one table at a time.
			if (currentKey.value == null) {
				currentKey.value = newKey;
			}
			else {
				BigDecimal unitId = (BigDecimal)((Object[])currentKey.value)[0];
				String cwbNum = (String)((Object[])currentKey.value)[1];
				if (!((((BigDecimal)((Object[])newKey)[0]).compareTo(unitId) == 0) && ((String)((Object[])newKey)[1]).equals(cwbNum))) {
					resolveHelper.table = "CWB";
					resolveHelper.childTables = new String[] { "CWB_DTL" };
					resolveHelper.changeKey(newKey, currentKey.value);
					resolveHelper.childTables = null;
				}
			}
			BigDecimal unitId = (BigDecimal)((Object[])currentKey.value)[0];
			String cwbNum = (String)((Object[])currentKey.value)[1];

			// This UPDATE sets PROGRESS to itself, so it changes nothing. It matches one row only
			// when the bill is PG and neither suspended nor cancelled, so any other count stops
			// the edit before anything is saved.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			// default the holder to the current owner unit
			if (master.getNewRecord(0).getField("HOLD_UNIT_ID").isNull()) {
				// The holder defaults to the key's unit id here. The owner check above makes this
				// equal in value to OWNER_ID.
				master.getNewRecord(0).getField("HOLD_UNIT_ID").setNumber(unitId);
				master.getNewRecord(0).getField("HOLD_UNIT_CODE").setString(((String)WaiterFactory.getSession().getContext().getTopic("OWNER_CODE")));
				master.getNewRecord(0).getField("HOLD_UNIT_NAME").setString(((String)WaiterFactory.getSession().getContext().getTopic("OWNER_NAME")));
			}

			if (master.getNewRecord(0).getField("DOC_DATE").isNull())
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);

			// Every edit records the current user and time as the operator, replacing the values
			// written when the bill was added.
			master.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			master.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			resolveHelper.table = "CWB";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("CWB_NUM", cwbNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// TTL_QTY is omitted along with the checker and executor fields, so the client's
			// master record never overwrites the stored quantity total. That total is left to the
			// aggregate below.
			resolveHelper.omitFields = new String[] {"TTL_QTY", "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};
			resolveHelper.save(master);
			// With an empty detail delta the aggregate is skipped, and TTL_QTY keeps whatever
			// value the master record carries. That value then drives TTL_PAR_VAL.
			if (detail.recordCount() > 0) {
				resolveHelper.table = "CWB_DTL";
				resolveHelper.save(detail);
				Object[] sum = resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY") }, "CWB");
				if (master.recordCount() == 1)
					master.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)sum[0]);
			}

			// total par value = par value times total quantity
			if (!master.getNewRecord(0).getField("PAR_VAL").isNull() && !master.getNewRecord(0).getField("TTL_QTY").isNull()) {
				// Here the total is par value times the whole quantity, rounded once. For example,
				// par value 50 and TTL_QTY 5 give 250.00. If either value is null, ttlParVal stays
				// null and the column is cleared.
				BigDecimal parVal = master.getNewRecord(0).getField("PAR_VAL").getNumber();
				ttlParVal = new BigDecimal((parVal.doubleValue() * master.getNewRecord(0).getField("TTL_QTY").getNumber().doubleValue())).setScale(2, BigDecimal.ROUND_HALF_UP);
			}

			master.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
			// TTL_PAR_VAL is stored with its own UPDATE after the aggregate. That UPDATE carries
			// the same state guard, which must still match exactly one row.
			stmt.prepare("UPDATE CWB SET TTL_PAR_VAL = :TTL_PAR_VAL WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setBigDecimal("TTL_PAR_VAL", ttlParVal);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			DeltaRecordSet[] contentSets = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(master, contentSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail, contentSets[1]);
			contents.value = contentSets;
			return true;
		}
		catch (Exception e) {
			// A failed state check, key change or save rolls back the whole edit, including a key
			// change that was already made.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a bill and its detail lines when the bill is PG or CN and neither suspended nor
	 * cancelled. It then writes an audit entry with the owner code and the bill number.
	 */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unitId)) {

					throw new IllegalArgumentException();
			}

			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_DELETE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// This no-op UPDATE confirms the bill is in an allowed state before removeByKey
			// deletes from CWB, with CWB_DTL as the child table. A checked or executed bill is
			// refused here.
			stmt.prepare("UPDATE CWB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "CWB";
			resolveHelper.childTables = new String[] { "CWB_DTL"};
			resolveHelper.removeByKey(key);
			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_DELETE", auditParams);
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from PG to CN, optionally refusing a bill that has no detail lines, and
	 * broadcasts CARD_WITHDRAW_BILL_CONFIRMED. When replacements is given, the bill is reloaded
	 * into it through the CardWithdrawBillHome waiter's get, so the caller sees the new state.
	 */
	public boolean confirm(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_CONFIRM", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			final SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// The parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a patterned code
			// table and looked up by the document code CWB. When it yields true, the bill must
			// have at least one CWB_DTL row.
			final PatternedCodeTable parameters = new PatternedCodeTable(parameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			if (BoolStr.getBoolean(parameters.get(new String[] { "CWB" }, null))) {
				stmt.prepare("SELECT COUNT(*) AS CNT FROM CWB_DTL WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("CWB_NUM", cwbNum);
				ResultSet rs = stmt.executeQuery();
				// A missing count row or a zero count fails with the empty-document message before
				// the status is touched.
				if (!rs.next() || rs.getInt("CNT") == 0) {
					message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum });
					throw new Exception(message.value);
				}
				rs.close();
			}

			stmt.prepare("UPDATE CWB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			// Zero rows means the bill was not PG, or was suspended or cancelled.
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}
			// The broadcast carries the owner unit, the bill number as its argument, and a key
			// string such as UNIT_ID=7;CWB_NUM=A001 for unit 7 and bill A001.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("CARD_WITHDRAW_BILL_CONFIRMED", unitId, Global.UNKNOWN_ID, new Object[] { cwbNum }, "UNIT_ID=" + unitId + ";CWB_NUM=" + cwbNum);
			// If the reload fails, get returns false with its message. No rollback is marked on
			// that path, so the status change stays.
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses a confirmation by moving a bill from CN back to PG, the only progress code that
	 * modify accepts. No broadcast or audit entry is made.
	 */
	public boolean redo(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_REDO", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CN to CK. It stamps CHKR_ID with the session user and CHK_TIME with the
	 * server time from SysInformationHome, then broadcasts CARD_WITHDRAW_BILL_CHECKED and writes
	 * an audit entry.
	 */
	public boolean check(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_CHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET PROGRESS = :NEW_PROGRESS, "+
                    " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("CARD_WITHDRAW_BILL_CHECKED", unitId, Global.UNKNOWN_ID, new Object[] { cwbNum }, "UNIT_ID=" + unitId + ";CWB_NUM=" + cwbNum);
			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_CHECK", auditParams);
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CK back to CN and clears CHKR_ID and CHK_TIME, so the next check stamps
	 * them again.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_UNCHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_UNCHECK", auditParams);
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T and leaves PROGRESS alone. Every progress update requires SUSPENDED = F,
	 * so a suspended bill cannot advance until resume clears the flag.
	 */
	public boolean suspend(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_SUSPEND", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The PROGRESS <> EX guard lets PG, CN and CK bills be suspended. An already suspended
			// or cancelled bill gives zero rows and an error.
			stmt.prepare("UPDATE CWB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "EX");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_SUSPEND", auditParams);
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED on a suspended bill that is not cancelled, without checking PROGRESS, so
	 * the bill returns to the step it was at.
	 */
	public boolean resume(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_RESUME", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_RESUME", auditParams);
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a bill in PG, CN or CK that is neither suspended nor cancelled. No method here sets
	 * CANCELLED back to F, and every other update requires CANCELLED = F, so a cancelled bill
	 * accepts no further changes.
	 */
	public boolean abolish(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_ABOLISH", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CWB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("PROG_3", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_ABOLISH", auditParams);
			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Performs the final step, from CK to EX. It marks the bill effective, records the executor
	 * and the time, then calls CardHome.withdraw once per detail range with the bill's par value,
	 * holder unit and shop. A failing withdraw throws, and setRollback undoes the status change
	 * along with the rest of this transaction.
	 */
	public boolean execute(Object key, VariantHolder<Object> replacements, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0];
			String cwbNum = (String)((Object[])key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();
			final SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!waiter.validate(null, "CARD_WITHDRAW_BILL_EXECUTE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			Date execTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			BigDecimal xtrId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");

			// change status
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The status changes before any card is touched. The guard makes a second execute of
			// the same bill fail with zero rows before any range is withdrawn again.
			stmt.prepare("UPDATE CWB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"+
                   "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "EX");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("EXTR_ID", xtrId);
			stmt.setTimestamp("EXEC_TIME", new Timestamp(execTime.getTime()));
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), new Object[] { DataModel.getDefault().getCaption("CWB"), cwbNum }));
			}

			// withdraw the card ranges listed in the detail lines
			stmt.prepare("SELECT PAR_VAL, HOLD_UNIT_ID, SHOP_ID FROM CWB WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			ResultSet rs = stmt.executeQuery();
			// The row exists because the UPDATE above has just matched it in this transaction, so
			// the result of next() is not tested.
			rs.next();
			BigDecimal parVal = rs.getBigDecimal("PAR_VAL");
			BigDecimal holdUnitId = rs.getBigDecimal("HOLD_UNIT_ID");
			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			final CardHome cardWaiter = WaiterFactory.getWaiter(CardHome.class);
			// One map is reused for every line. PAR_VAL, HOLD_UNIT_ID and OPEN_SHOP_ID stay fixed,
			// while FROM_CARD_NUM and TO_CARD_NUM are overwritten for each detail row before each
			// withdraw call.
			HashMap masterSets = new HashMap();
			masterSets.put("PAR_VAL", parVal);
			masterSets.put("HOLD_UNIT_ID", holdUnitId);
			masterSets.put("OPEN_SHOP_ID", shopId);

			stmt.prepare("SELECT FROM_CARD_NUM, TO_CARD_NUM FROM CWB_DTL WHERE UNIT_ID = :UNIT_ID AND CWB_NUM = :CWB_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("CWB_NUM", cwbNum);
			rs = stmt.executeQuery();
			while (rs.next()) {
				masterSets.put("FROM_CARD_NUM", rs.getString("FROM_CARD_NUM"));
				masterSets.put("TO_CARD_NUM", rs.getString("TO_CARD_NUM"));
				// withdraw fills message when it refuses a range. Throwing here stops at the first
				// failing range and skips the broadcast and audit.
				if (!cardWaiter.withdraw(masterSets, message)) {
					throw new Exception(message.value);
				}
			}
			rs.close();

			// broadcast
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("CARD_WITHDRAW_BILL_EXECUTED", unitId, Global.UNKNOWN_ID, new Object[] { cwbNum }, "UNIT_ID=" + unitId + ";CWB_NUM=" + cwbNum);
			Object[] auditParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cwbNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CARD_WITHDRAW_BILL_EXECUTE", auditParams);

			return replacements == null ? true : WaiterFactory.getWaiter(CardWithdrawBillHome.class).get(key, replacements, message);
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

  /**
   * Counts the owner's bills that wait for a step and returns the filter used. The suffix of
   * requestName picks the PROGRESS code: TO_CONFIRM gives PG, TO_CHECK gives CN, TO_EXECUTE gives
   * CK, and any other name adds an ISN condition with no value. Cancelled and suspended bills are
   * always excluded.
   */
  public boolean enquireTodo(Object criteria, String requestName,
                             BigDecimal[] data, VariantHolder<Integer> qty,
                             VariantHolder<String> message,
                             VariantHolder<String> sql) {
    try {
      // criteria is an Object array whose second element is the owner unit id. The first element
      // is not read here.
      BigDecimal ownerId = (BigDecimal) ((Object[]) criteria)[1];

      NamedStatement queStmt = new NamedStatement(TxUnit.getConnection());

      ConditionTree tree = new ConditionTree();
      ConditionJointNode rootNode = new ConditionJointNode("AND");
      tree.setRoot(rootNode);

      if (requestName.endsWith("TO_CONFIRM")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("PG");

        tree.addChildLast(tree.getRoot(), node);
      }
      else if (requestName.endsWith("TO_CHECK")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("CN");

        tree.addChildLast(tree.getRoot(), node);
      }
      else if (requestName.endsWith("TO_EXECUTE")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("CK");

        tree.addChildLast(tree.getRoot(), node);
      }
      else {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "ISN");

        tree.addChildLast(tree.getRoot(), node);
      }

      ConditionLeafNode nodeCandel = new ConditionLeafNode("CANCELLED", 22, "=");
      nodeCandel.setString("F");

      tree.addChildLast(tree.getRoot(), nodeCandel);

      ConditionLeafNode nodeSuspen = new ConditionLeafNode("SUSPENDED", 22, "=");
      nodeSuspen.setString("F");

      tree.addChildLast(tree.getRoot(), nodeSuspen);

      HashMap fieldMap = new HashMap();

      // The condition tree is stored under the key filter in a map that goes where list passes
      // criteria, with null in the field-map slot. The tree's field names match CWB column names
      // directly.
      fieldMap.put("filter", tree);

      ProvideHelper.composeSql(queStmt,
                               "SELECT COUNT(*) AS CNT FROM CWB",
                               "UNIT_ID = :UNIT_ID",
                               "", "", "", fieldMap, null);

      queStmt.setBigDecimal("UNIT_ID", ownerId);

      ResultSet rs = queStmt.executeQuery();

      // COUNT(*) returns a row whenever the query runs, so the zero branch covers only an empty
      // result.
      if (rs.next()) {
        qty.value = new Integer(rs.getInt("CNT"));
      }
      else {
        qty.value = new Integer(0);
      }

      queStmt.close();

      // sql receives the marshalled condition tree, not the composed statement text. It carries
      // the PROGRESS, CANCELLED and SUSPENDED conditions but not the UNIT_ID restriction.
      sql.value = new String(tree.marshal());

      return true;
    }
    catch (Exception e) {
      // Errors are swallowed here: false is returned, and neither message nor qty is set.
      return false;
    }
  }

}
