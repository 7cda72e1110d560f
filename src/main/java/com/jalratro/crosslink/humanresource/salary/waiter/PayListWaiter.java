/*
 * Serves the salary pay list document, a header row in PYL with its detail rows in PYL_DTL, over a
 * transactional connection from TxUnit. getStructure, get and list read through the shared
 * masterSql and detailSql joins into caller-supplied record sets, while add, modify and remove
 * write the header and its details through ResolveHelper. The remaining methods move a header
 * through its PROGRESS codes with one guarded UPDATE each: PG to CN by confirm, CN to CK by check
 * and CK to PS by post, with redo, uncheck and unpost reversing each step. SUSPENDED and CANCELLED
 * are separate flags that block most of these moves. Every write first asks SysUserPaHome.validate
 * for a named right, and on any failure marks the transaction for rollback and reports the reason
 * through reasonHolder.
 */
package com.jalratro.crosslink.humanresource.salary.waiter;

import com.jalratro.crosslink.humanresource.salary.homeintf.PayListHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Keys passed to get, remove and the state methods are an Object[] of {BigDecimal unit id, String
 * pay list number}; the record set arrays are always two long, with the header at index 0 and the
 * details at index 1.
 */
public class PayListWaiter implements PayListHome {
	/**
	 * The header rows come back with the unit's code and name plus number and name for the
	 * operator, checker and poster. The person joins are LEFT OUTER, so a header that has no
	 * checker or poster yet still returns one row with those columns null. The owner joins also
	 * match on UNIT_ID, so the person numbers are the ones held inside this unit. The string ends
	 * with a space so that a WHERE clause can be appended straight after it.
	 */
	private static final String masterSql =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PYL_NUM, A.DOC_DATE, A.YEAR_VAL, A.MONTH_VAL, A.TTL_VAL, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, D.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, F.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, G.PRSNL_NUM AS ACCK_NUM, H.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS," +
		"A.SUSPENDED, A.CANCELLED, A.REMARKS " +
        " FROM " +
		"(((((((PYL A INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OPR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CHKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL F ON (A.CHKR_ID = F.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.ACCK_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL H ON (A.ACCK_ID = H.PRSNL_ID)) ";
  /**
   * Detail rows use INNER joins to SYS_PRSNL and SYS_PRSNL_OWNER, so a detail whose employee has
   * no person record, or no owner record in the same unit, is left out of the result. The salary
   * item join is LEFT OUTER, so an unknown item still appears with a null number and name.
   */
  private static final String detailSql =
	  "SELECT A.EMPL_ID, B.PRSNL_CODE AS EMPL_CODE, C.PRSNL_NUM AS EMPL_NUM, B.FULL_NAME AS EMPL_NAME, A.SAL_ITEM_ID, D.SAL_ITEM_NUM, D.SAL_ITEM_NAME, A.SAL_ITEM_SAL FROM " +
	  "(((PYL_DTL A INNER JOIN SYS_PRSNL B ON(A.EMPL_ID = B.PRSNL_ID)) " +
	  "INNER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID)) " +
	  "LEFT OUTER JOIN SAL_ITEM D ON(A.UNIT_ID = D.UNIT_ID AND A.SAL_ITEM_ID = D.SAL_ITEM_ID)) ";
  /**
   * getStructure
   *
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean getStructure(VariantHolder<Object> resultHolder,
			      VariantHolder<String> reasonHolder) throws
	  RemoteException {
    // Fills the record sets with column layout only, so a client can build empty forms; failures
    // are returned as false with a reason rather than thrown.
    try {
      // A null holder gets a fresh pair of transient sets; a caller can instead pass an array with
      // one slot null to skip loading that set.
      if (resultHolder.value == null)
	resultHolder.value = new RecordSet[] {
	    new TransientRecordSet(), new TransientRecordSet()};
      RecordSet pyl = ((RecordSet[]) resultHolder.value)[0];
      RecordSet pyl_dtl = ((RecordSet[]) resultHolder.value)[1];

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      if (pyl != null) {
	// "1 = 2" never matches, so the query returns no rows but still carries the full column
	// metadata that loadFromResultSet copies into the set.
	sql.prepare(masterSql + " WHERE 1 = 2");
	ResultSet rs = sql.executeQuery();
	RecordSetHelper.loadFromResultSet(rs, pyl);
      }
      if (pyl_dtl != null) {
	sql.prepare(detailSql + " WHERE 1 = 2");
	ResultSet rs = sql.executeQuery();
	RecordSetHelper.loadFromResultSet(rs, pyl_dtl);
      }
      // The same NamedStatement is re-prepared for the detail query, so one close releases both.
      sql.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      return false;
    }
  }

  /**
   * get
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean get(Object keyValues, VariantHolder<Object> resultHolder,
		     VariantHolder<String> reasonHolder) throws RemoteException {
    // Loads one pay list by key; unlike the other methods, errors here surface as a
    // RemoteException and are not reported through reasonHolder.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues)[0];
      String pyl_num = (String) ( (Object[]) keyValues)[1];

      // With a null resultHolder the method only tests whether the header exists, and then no
      // detail query runs at all.
      if (resultHolder != null && resultHolder.value == null)
	resultHolder.value = new RecordSet[] {
	    new TransientRecordSet(), new TransientRecordSet()};
      RecordSet pyl = resultHolder != null ?
			   ( (RecordSet[]) resultHolder.value) [0] : null;
      RecordSet pyl_dtl = resultHolder != null ?
			       ( (RecordSet[]) resultHolder.value) [1] : null;

      boolean bool;
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      // masterSql ends in a space, which keeps this appended WHERE clause from running into the
      // last join.
      sql.prepare(masterSql
		  +
		  "WHERE A.UNIT_ID = :UNIT_ID AND A.PYL_NUM = :PYL_NUM");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      ResultSet rs = sql.executeQuery();
      // The result depends only on the header: a pay list with no detail rows is still found, and
      // details are loaded even when no header matched.
      if (pyl != null) {
	RecordSetHelper.loadFromResultSet(rs, pyl);
	bool = pyl.recordCount() > 0;
      }
      else {
	// The existence test advances the cursor once and closes it, because no record set is there to
	// consume the rows.
	bool = rs.next();
	rs.close();
      }
      if (pyl_dtl != null) {
	sql.prepare(detailSql
		    +
		    "WHERE A.UNIT_ID = :UNIT_ID AND A.PYL_NUM = :PYL_NUM");
	sql.setBigDecimal("UNIT_ID", unit_id);
	sql.setString("PYL_NUM", pyl_num);
	rs = sql.executeQuery();
	RecordSetHelper.loadFromResultSet(rs, pyl_dtl);
      }
      sql.close();
      // A missing document is not an error: the method returns false with a formatted "unknown
      // object" message that carries the requested number.
      if (!bool)
	reasonHolder.value = MessageFormat.format(DataModel.getDefault().
						  getSentence(
	    "MSG_UNKNOWN_OBJECT"),
	    DataModel.getDefault().
	    getCaption("PLY"), pyl_num);
      return bool;
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * list
   *
   * @param condition Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean list(Object condition, VariantHolder<Object> resultHolder,
		      VariantHolder<String> reasonHolder) throws RemoteException {
    // Lists the headers of the session's unit that the current user may see, into the single
    // RecordSet held in resultHolder.value.
    try {
      RecordSet pyl_l = (RecordSet) resultHolder.value;

      // Maps each column name a client may filter on to its qualified expression in masterSql, so
      // that unit, operator, checker and poster columns resolve to the right joined table alias.
      HashMap<String, String> fieldNameMap = new HashMap<String, String>();
      fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
      fieldNameMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldNameMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldNameMap.put("PYL_NUM", "A.PYL_NUM");
      fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
      fieldNameMap.put("YEAR_VAL", "A.YEAR_VAL");
      fieldNameMap.put("MONTH_VAL", "A.MONTH_VAL");
      fieldNameMap.put("TTL_VAL", "A.TTL_VAL");
      fieldNameMap.put("OPR_ID", "A.OPR_ID");
      fieldNameMap.put("OPR_NUM", "C.PRSNL_NUM");
      fieldNameMap.put("OPR_NAME", "D.FULL_NAME");
      fieldNameMap.put("OP_TIME", "A.OP_TIME");
      fieldNameMap.put("CHKR_ID", "A.CHKR_ID");
      fieldNameMap.put("CHKR_NUM", "E.PRSNL_NUM");
      fieldNameMap.put("CHKR_NAME", "F.FULL_NAME");
      fieldNameMap.put("CHK_TIME", "A.CHK_TIME");
      fieldNameMap.put("ACCK_ID", "A.ACCK_ID");
      fieldNameMap.put("ACCK_NUM", "G.PRSNL_NUM");
      fieldNameMap.put("ACCK_NAME", "H.FULL_NAME");
      fieldNameMap.put("POST_TIME", "A.POST_TIME");
      fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldNameMap.put("PROGRESS", "A.PROGRESS");
      fieldNameMap.put("SUSPENDED", "A.SUSPENDED");
      fieldNameMap.put("CANCELLED", "A.CANCELLED");
      fieldNameMap.put("REMARKS", "A.REMARKS");

      // Every listing is restricted to the unit bound below from the session topic OWNER_ID,
      // whatever the client condition says.
      StringBuffer condStr = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // A user without the PAY_LIST_VIEW right gets false and the validator's reason; nothing is
      // queried.
      if (!userPa.validate(null, "PAY_LIST_VIEW", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);
      VariantHolder startingDate = new VariantHolder();
      if (!userPa.getStartingDate(null, startingDate, reasonHolder))
        throw new Exception(reasonHolder.value);
      // When the user has a starting date, headers dated before it are hidden. Because condStr
      // always begins with the unit clause, the AND is always added.
      if (startingDate.value != null) {
        if (condStr.length() > 0) condStr.append(" AND ");
        // The date is written into the SQL as an eight-digit yyyyMMdd literal inside the
        // $STRTODATE$ marker rather than bound as a parameter.
        condStr.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((java.util.Date)startingDate.value) + "'))");
      }

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      // composeSql merges masterSql, the fixed unit and date clause, the client condition
      // translated through fieldNameMap, and PYL_NUM as the last clause argument into the prepared
      // statement.
      ProvideHelper.composeSql(sql, masterSql, condStr.toString(), "",
			       "", "PYL_NUM", condition, fieldNameMap);
      sql.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().
			getContext().getTopic("OWNER_ID"));
      ResultSet rs = sql.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, pyl_l);
      sql.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      return false;
    }
  }

  /**
   * add
   *
   * @param keyValues Object
   * @param deltaRecordSets Object
   * @param newKeyValuesHolder VariantHolder
   * @param deltaRecordSetsHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean add(Object keyValues, Object deltaRecordSets,
		     VariantHolder<Object> newKeyValuesHolder,
		     VariantHolder<Object> deltaRecordSetsHolder,
		     VariantHolder<String> reasonHolder) throws RemoteException {
    // Inserts one new pay list with any details, stamping defaults onto the header, and returns
    // the saved deltas and the final key.
    try {
      DeltaRecordSet pyl = ( (DeltaRecordSet[]) deltaRecordSets) [0];
      DeltaRecordSet pyl_dtl = ((DeltaRecordSet[])deltaRecordSets)[1];
      // Exactly one header record in state 1 is accepted; an empty set, several headers or a
      // header in any other state fails with IllegalArgumentException, which the catch turns into
      // false plus a rollback.
      if (pyl.recordCount() != 1 ||
	  pyl.getState(0) != 1)
	throw new IllegalArgumentException();

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_ADD", Global.UNKNOWN_ID, reasonHolder)){
        throw new Exception(reasonHolder.value);
      }

      // The unit always comes from the session, so any unit a caller puts in keyValues[0] is
      // ignored.
      BigDecimal unit_id = (BigDecimal) WaiterFactory.getSession().getContext().
	  getTopic("OWNER_ID");
      String pyl_num = null;
      // Without a caller-supplied number, the next value of the PYL_NUM sequence for this unit is
      // drawn from SysRefNumberHome.
      if (keyValues == null || ( (Object[]) keyValues) [1] == null)
	pyl_num = (String) WaiterFactory.getWaiter(
						 SysRefNumberHome.class).
	    fetch("PYL_NUM", unit_id, 1);
      else
	pyl_num = (String) ( (Object[]) keyValues) [1];
      // The key is handed back before the save, so a caller must rely on the boolean result rather
      // than on this holder being empty after a failure.
      newKeyValuesHolder.value = new Object[] {unit_id, pyl_num};

      // The same server time fills both DOC_DATE, when the client left it empty, and OP_TIME.
      Date timestamp = WaiterFactory.getWaiter(SysInformationHome.class).now();
      if (pyl.getNewRecord(0).getField("DOC_DATE").isNull())
	pyl.getNewRecord(0).getField("DOC_DATE").setDate(timestamp);
      // The total starts at zero and is replaced below only when detail rows are saved, so a pay
      // list without details keeps a total of zero.
      pyl.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      // The operator is the session user, with the number and name copied in too, so the returned
      // delta shows them without a reload.
      pyl.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      pyl.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      pyl.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      pyl.getNewRecord(0).getField("OP_TIME").setTimestamp(timestamp);
      // Every new document starts not effective, in progress PG, not suspended and not cancelled;
      // the state methods' guarded updates all rely on these starting values.
      pyl.getNewRecord(0).getField("EFFECTIVE").setString("F");
      pyl.getNewRecord(0).getField("PROGRESS").setString("PG");
      pyl.getNewRecord(0).getField("SUSPENDED").setString("F");
      pyl.getNewRecord(0).getField("CANCELLED").setString("F");

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "PYL";
      helper.option = 1;
      // foreignKeyValues puts the final unit and number onto the saved rows, whatever key columns
      // the client sent.
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unit_id);
      foreignKeyValues.put("PYL_NUM", pyl_num);
      helper.foreignKeyValues = foreignKeyValues;
      // Checker and poster columns are left out of the insert, so they are set only by check and
      // post.
      helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME"};
      helper.save(pyl);

      // The helper keeps its connection, foreignKeyValues and omitFields, so detail rows are
      // stamped with the same unit and number as the header.
      if (pyl_dtl.recordCount() > 0) {
	helper.table = "PYL_DTL";
	helper.save(pyl_dtl);
	// The aggregate runs after the detail save so that it includes the rows just written; it
	// derives the header's TTL_VAL from the details' SAL_ITEM_SAL, and the result is copied into
	// the in-memory header so that the returned delta carries the stored total.
	ResolveHelper.Aggregate[] aggregates = {
	  new ResolveHelper.Aggregate(0,
				      "SAL_ITEM_SAL", "TTL_VAL")};
	Object[] values = helper.aggregate(aggregates, "PYL");
	if (pyl.recordCount() == 1) {
          pyl.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) values[0]);
	}
      }

      // The deltas are copied into fresh DeltaRecordSet objects and returned through
      // deltaRecordSetsHolder.
      DeltaRecordSet[] dataSets = new DeltaRecordSet[] {
	  new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(pyl, dataSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(pyl_dtl, dataSets[1]);

      deltaRecordSetsHolder.value = dataSets;
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      // Any failure, including a refused right, marks the whole transaction for rollback, so a
      // partly saved header or detail set is not committed.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * modify
   *
   * @param oldKeyValues Object
   * @param deltaRecordSets Object
   * @param newKeyValuesHolder VariantHolder
   * @param deltaRecordSetsHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean modify(Object oldKeyValues, Object deltaRecordSets,
			VariantHolder<Object> newKeyValuesHolder,
			VariantHolder<Object> deltaRecordSetsHolder,
			VariantHolder<String> reasonHolder) throws RemoteException {
    // Saves edits to one existing pay list, optionally moving it to a new key, while it is still
    // in progress PG.
    try {
      DeltaRecordSet pyl = ( (DeltaRecordSet[]) deltaRecordSets) [0];
      DeltaRecordSet pyl_dtl = ( (DeltaRecordSet[]) deltaRecordSets) [1];
      // Only a single header record in state 2 is accepted here; add is the path for state 1.
      if (pyl.recordCount() != 1 ||
	  pyl.getState(0) != 2)
	throw new IllegalArgumentException();

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_MODIFY", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      // A null new key means the key is unchanged. Otherwise old_unit_id and old_pyl_num hold the
      // requested new key and are compared with oldKeyValues.
      if (newKeyValuesHolder.value == null)
	newKeyValuesHolder.value = oldKeyValues;
      else {
	BigDecimal old_unit_id = (BigDecimal)((Object[])newKeyValuesHolder.value)[0];
	String old_pyl_num = (String)((Object[])newKeyValuesHolder.value)[1];

	// The unit is compared with compareTo, which ignores BigDecimal scale, and the number with
	// String.equals; changeKey runs only when one of them differs.
	if ((((BigDecimal)((Object[])oldKeyValues)[0]).compareTo(old_unit_id) != 0) ||
	    !((String)((Object[])oldKeyValues)[1]).equals(old_pyl_num)) {
	  // changeKey moves the header and its PYL_DTL rows together; childTables is cleared
	  // afterwards so that the later save calls touch only the table named at the time.
	  helper.table = "PYL";
	  helper.childTables = new String[] {"PYL_DTL"};
	  helper.changeKey(oldKeyValues, newKeyValuesHolder.value);
	  helper.childTables = null;
	}
      }

      BigDecimal unit_id = (BigDecimal)((Object[])newKeyValuesHolder.value)[0];
      String pyl_num = (String)((Object[])newKeyValuesHolder.value)[1];
      // The document must belong to the session's unit. BigDecimal.equals also compares scale, so
      // 5 and 5.0 would not match here; any throw after changeKey ends in setRollback, which
      // covers the key change as well.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
	  equals(unit_id))
	throw new IllegalArgumentException();

      // The self-assignment of PROGRESS changes nothing but counts the rows that still match the
      // guard; anything other than exactly one row, meaning the document is missing, past PG,
      // suspended or cancelled, aborts with a "cannot be modified" message.
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PYL_NUM = :PYL_NUM" +
		  " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "PG");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      if (sql.executeUpdate() != 1)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Date timestamp = WaiterFactory.getWaiter(SysInformationHome.class).now();
      if (pyl.getNewRecord(0).getField("DOC_DATE").isNull())
	pyl.getNewRecord(0).getField("DOC_DATE").setDate(timestamp);
      // Editing makes the session user the operator again and restamps OP_TIME with the server
      // time.
      pyl.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      pyl.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      pyl.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      pyl.getNewRecord(0).getField("OP_TIME").setTimestamp(timestamp);

      helper.table = "PYL";
      helper.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unit_id);
      foreignKeyValues.put("PYL_NUM", pyl_num);
      helper.foreignKeyValues = foreignKeyValues;
      // Compared with add, the four state flags are also left out, so modify cannot change
      // EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED whatever the client sends.
      helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME",
		"EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
      helper.save(pyl);
      // The total is recomputed only when the detail delta has rows; an edit to the header alone
      // keeps the stored TTL_VAL.
      if (pyl_dtl.recordCount() > 0) {
	helper.table = "PYL_DTL";
	helper.save(pyl_dtl);
	ResolveHelper.Aggregate[] aggregates = {
	  new ResolveHelper.Aggregate(0,
				      "SAL_ITEM_SAL", "TTL_VAL")};
	Object[] values = helper.aggregate(aggregates, "PYL");
	    pyl.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) values[0]);
      }

      DeltaRecordSet[] dataSets = new DeltaRecordSet[] {
	  new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(pyl, dataSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(pyl_dtl, dataSets[1]);

      deltaRecordSetsHolder.value = dataSets;
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * remove
   *
   * @param keyValues Object
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean remove(Object keyValues, VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Deletes a pay list and its details, but only for the session's unit and only in progress PG
    // or CN.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];
      // The unit check comes before the permission check, so a foreign key fails with
      // IllegalArgumentException before any right is looked up.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
	  equals(unit_id))
	throw new IllegalArgumentException();

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!userPa.validate(null, "PAY_LIST_DELETE", Global.UNKNOWN_ID, reasonHolder))
	throw new Exception(reasonHolder.value);

      // A no-op update that matches only a row in PG or CN that is neither suspended nor
      // cancelled; any count other than one aborts the delete.
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PYL_NUM = :PYL_NUM" +
		  " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROG_1", "PG");
      sql.setString("PROG_2", "CN");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      if (sql.executeUpdate() != 1)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "PYL";
      helper.childTables = new String[] {"PYL_DTL"};
      // removeByKey deletes the PYL row and, through childTables, its PYL_DTL rows within the same
      // transaction.
      helper.removeByKey(keyValues);

      // Audit entries identify the document by the session's OWNER_CODE and the pay list number
      // rather than by the numeric unit id.
      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_DELETE", ids);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * confirm
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean confirm(Object keyValues, VariantHolder<Object> resultHolder,
			 VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Moves a document from PG to CN, notifies listeners and optionally returns the reloaded
    // document.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_CONFIRM", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PYL_NUM = :PYL_NUM" +
		  " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "PG");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "CN");
      // A count of zero means the document was not in PG, was suspended or cancelled, or did not
      // exist; the state is tested inside the UPDATE itself, so no separate read is made first.
      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      // The broadcast carries the pay list number as a message argument and a
      // "UNIT_ID=...;PYL_NUM=..." string built from the key.
      WaiterFactory.getWaiter(SysMessageHome.class).
	  broadcast("PAY_LIST_CONFIRMED", unit_id, Global.UNKNOWN_ID, new Object[] {pyl_num},
		    "UNIT_ID=" + unit_id + ";PYL_NUM=" + pyl_num);
      // The reload goes through the factory's PayListHome rather than this instance. If that get
      // finds nothing it returns false without calling setRollback, so the state change stays in
      // the transaction.
      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * redo
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean redo(Object keyValues, VariantHolder<Object> resultHolder,
		      VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Reverses confirm, moving a document from CN back to PG so it can be edited again; no message
    // or audit entry is written.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_REDO", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PYL_NUM = :PYL_NUM" +
		  " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "CN");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "PG");
      // Zero rows means the document was not in CN, or was suspended or cancelled.
      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * check
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean check(Object keyValues, VariantHolder<Object> resultHolder,
		       VariantHolder<String> reasonHolder) throws RemoteException {
    // Moves a document from CN to CK, makes it effective and records the session user and server
    // time as checker.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_CHECK", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      Date timestamp = WaiterFactory.getWaiter(SysInformationHome.class).now();
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      // Progress, EFFECTIVE and the checker columns change in one guarded statement, so a document
      // can never be in CK without a checker recorded.
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
	  " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED" +
	  " AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "CN");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "CK");
      sql.setString("NEW_EFFECTIVE", "T");
      sql.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().
			getContext().getTopic("USER_ID"));
      // The server's time is converted to a Timestamp, so CHK_TIME keeps the time of day as well
      // as the date.
      sql.setTimestamp("CHK_TIME", new Timestamp(timestamp.getTime()));

      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      // A successful check is both broadcast to listeners and audited, in that order, before the
      // reload.
      WaiterFactory.getWaiter(SysMessageHome.class).
	  broadcast("PAY_LIST_CHECKED", unit_id, Global.UNKNOWN_ID, new Object[] {pyl_num},
		    "UNIT_ID=" + unit_id + ";PYL_NUM=" + pyl_num);

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_CHECK", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * uncheck
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean uncheck(Object keyValues, VariantHolder<Object> resultHolder,
			 VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Reverses check, moving CK back to CN, making the document not effective and clearing CHKR_ID
    // and CHK_TIME in SQL.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_UNCHECK", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
	  " CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED" +
	  " AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "CK");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "CN");
      sql.setString("NEW_EFFECTIVE", "F");

      // Zero rows means the document was not in CK, or was suspended or cancelled; only then is
      // the reason message built.
      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_UNCHECK", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * suspend
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean suspend(Object keyValues, VariantHolder<Object> resultHolder,
			 VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Sets SUSPENDED to T on a document that is not yet suspended or cancelled and is in any
    // progress except PS.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_SUSPEND", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED" +
	  " AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      // The guard is an inequality, so documents in PG, CN or CK can be suspended, but posted ones
      // cannot.
      sql.setString("PROGRESS", "PS");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_SUSPENDED", "T");

      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_SUSPEND", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * resume
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean resume(Object keyValues, VariantHolder<Object> resultHolder,
			VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Clears SUSPENDED on a suspended, uncancelled document at any progress, without looking at
    // PROGRESS.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_RESUME", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND SUSPENDED = :SUSPENDED" +
	  " AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("SUSPENDED", "T");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_SUSPENDED", "F");

      // Zero rows means the document was not suspended, was cancelled, or did not exist.
      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_RESUME", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * abolish
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean abolish(Object keyValues, VariantHolder<Object> resultHolder,
			 VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Cancels a document in PG, CN or CK that is not suspended, and sets EFFECTIVE to F as well,
    // so an abolished checked document stops being effective.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_ABOLISH", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      sql.prepare(
	  "UPDATE PYL SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE" +
	  " WHERE UNIT_ID = :UNIT_ID AND PYL_NUM = :PYL_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)" +
	  " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROG_1", "PG");
      sql.setString("PROG_2", "CN");
      sql.setString("PROG_3", "CK");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_CANCELLED", "T");
      sql.setString("NEW_EFFECTIVE", "F");

      // A posted, suspended or already cancelled document matches nothing, which yields the
      // "cannot be abolished" message.
      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_ABOLISH", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * post
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean post(Object keyValues, VariantHolder<Object> resultHolder,
		      VariantHolder<String> reasonHolder) throws RemoteException {
    // Moves a document from CK to PS, making it effective and recording the session user and
    // server time as poster.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_POST", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      Date timestamp = WaiterFactory.getWaiter(SysInformationHome.class).now();
      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      // The poster columns are set only here and cleared only by unpost; add and modify leave them
      // out of their saves.
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
	  " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "CK");
      sql.setString("SUSPENDED", "F");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "PS");
      sql.setString("NEW_EFFECTIVE", "T");
      sql.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory.getSession().
			getContext().getTopic("USER_ID"));
      sql.setTimestamp("POST_TIME", new Timestamp(timestamp.getTime()));

      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_POST", ids);

      // Unlike check, post writes the audit entry before the broadcast.
      WaiterFactory.getWaiter(SysMessageHome.class).
	  broadcast("PAY_LIST_POSTED", unit_id, Global.UNKNOWN_ID, new Object[] {pyl_num},
		    "UNIT_ID=" + unit_id + ";PYL_NUM=" + pyl_num);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * unpost
   *
   * @param keyValues Object
   * @param resultHolder VariantHolder
   * @param reasonHolder VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean unpost(Object keyValues, VariantHolder<Object> resultHolder,
			VariantHolder<String> reasonHolder) throws
      RemoteException {
    // Reverses post, moving PS back to CK and setting EFFECTIVE to F.
    try {
      BigDecimal unit_id = (BigDecimal) ( (Object[]) keyValues) [0];
      String pyl_num = (String) ( (Object[]) keyValues) [1];

      SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!userPa.validate(null, "PAY_LIST_UNPOST", Global.UNKNOWN_ID, reasonHolder))
        throw new Exception(reasonHolder.value);

      NamedStatement sql = new NamedStatement(TxUnit.getConnection());
      // This guard has no SUSPENDED test, so a posted document can be unposted whether or not it
      // is suspended.
      sql.prepare(
	  "UPDATE PYL SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
	  " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID" +
	  " AND PYL_NUM = :PYL_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      sql.setBigDecimal("UNIT_ID", unit_id);
      sql.setString("PYL_NUM", pyl_num);
      sql.setString("PROGRESS", "PS");
      sql.setString("CANCELLED", "F");
      sql.setString("NEW_PROGRESS", "CK");
      sql.setString("NEW_EFFECTIVE", "F");
      // The poster columns are cleared by binding null values rather than by writing NULL into the
      // SQL as uncheck does.
      sql.setBigDecimal("ACCK_ID", null);
      sql.setTimestamp("POST_TIME", null);

      if (sql.executeUpdate() == 0)
	throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"), DataModel.getDefault().getCaption("PYL"), pyl_num));

      Object[] ids = new Object[] {WaiterFactory.getSession().getContext().
						  getTopic("OWNER_CODE"),
						  pyl_num};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
	  "PAY_LIST_UNPOST", ids);

      return resultHolder == null ? true :
	  WaiterFactory.getWaiter(PayListHome.class).get(
	  keyValues, resultHolder, reasonHolder);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, reasonHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * enquireTodo
   *
   * @param keyValues Object
   * @param path String
   * @param rightIds BigDecimal[]
   * @param todo VariantHolder
   * @param tips VariantHolder
   * @param title VariantHolder
   * @return boolean
   */
  public boolean enquireTodo(Object keyValues, String path,
			     BigDecimal[] rightIds, VariantHolder<Integer> todo,
			     VariantHolder<String> tips, VariantHolder<String> title) {
    try {
      // The second key element is bound to UNIT_ID below, so it is the unit to count for, whatever
      // the variable name says.
      BigDecimal user_id = (BigDecimal) ( (Object[]) keyValues) [1];
      // 初始化Sql对象
      NamedStatement nsql = new NamedStatement(TxUnit.getConnection());
      // Builds a filter tree of AND-joined conditions: one progress condition chosen by the path,
      // then fixed CANCELLED and SUSPENDED conditions, then a DOC_DATE window.
      ConditionTree wc = new ConditionTree();
      ConditionJointNode root = new ConditionJointNode("AND");
      wc.setRoot(root);
      ConditionLeafNode cleaf = null;
      // The path suffix picks the step to count: TO_CONFIRM counts PG, TO_CHECK counts CN and
      // TO_POST counts CK.
      if (path.endsWith("TO_CONFIRM")) {
	cleaf = new ConditionLeafNode("PROGRESS", 22,
				      "=");
	cleaf.setString("PG");
	wc.addChildLast(wc.getRoot(), cleaf);
      }
      else if (path.endsWith("TO_CHECK")) {
	cleaf = new ConditionLeafNode("PROGRESS", 22,
				      "=");
	cleaf.setString("CN");
	wc.addChildLast(wc.getRoot(), cleaf);
      }
      else if (path.endsWith("TO_POST")) {
	cleaf = new ConditionLeafNode("PROGRESS", 22,
				      "=");
	cleaf.setString("CK");
	wc.addChildLast(wc.getRoot(), cleaf);
      }
      else {
	// Any other path adds a PROGRESS condition with the "ISN" operator and no value, instead of
	// matching one progress code.
	cleaf = new ConditionLeafNode("PROGRESS", 22,
				      "ISN");
	wc.addChildLast(wc.getRoot(), cleaf);
      }
      // Cancelled or suspended documents are never counted, whichever step is asked for.
      cleaf = new ConditionLeafNode("CANCELLED", 22,
				    "=");
      cleaf.setString("F");
      wc.addChildLast(wc.getRoot(), cleaf);
      cleaf = new ConditionLeafNode("SUSPENDED", 22,
				    "=");
      cleaf.setString("F");
      wc.addChildLast(wc.getRoot(), cleaf);
      // 待办事宜的追溯天数，取不到参数时默认3天
      SysParameterHome sph = WaiterFactory.getWaiter(
	  SysParameterHome.class);
      Integer days = 3;
      try {
	PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("TODO_TRACE_DAYS"));
	days = new Integer(pct.get(new String[] {"PYL"}, null));
      }
      catch (Exception ex) {
      }
      java.util.Date thisDate = WaiterFactory.getWaiter(SysInformationHome.class).now();
      java.util.Calendar calDate = Calendar.getInstance();
      calDate.setTime(thisDate);
      // Going back days calendar days from the server's current time: with 3 days the cut-off is
      // the same time of day three days earlier, and because the condition below uses ">", a
      // document dated exactly at that instant is left out.
      calDate.add(Calendar.DATE, -days.intValue());
      java.util.Date markDate = calDate.getTime();
      ConditionLeafNode dleaf = new ConditionLeafNode("DOC_DATE",
	  11,
	  ">");
      dleaf.setDate(markDate);
      wc.addChildLast(wc.getRoot(), dleaf);
      // The tree is passed to composeSql under the "filter" key, with the unit restriction as the
      // fixed clause and no field name map, so the tree's column names are used as they stand on
      // PYL.
      HashMap m = new HashMap();
      m.put("filter", wc);
      ProvideHelper.composeSql(nsql, "SELECT COUNT(*) AS CNT FROM PYL",
			       "UNIT_ID = :UNIT_ID", "", "", "", m, null);
      nsql.setBigDecimal("UNIT_ID", user_id);
      // 查询并返回结果
      ResultSet rs = nsql.executeQuery();
      // COUNT(*) always yields a row; the else branch only guards an empty result set by reporting
      // zero.
      if (rs.next()) {
	todo.value = rs.getInt("CNT");
      }
      else {
	todo.value = 0;
      }
      nsql.close();
      // 当用户选中本待办事宜栏目时返回的待办事宜条件
      tips.value = new String(wc.marshal());
      return true;
    }
    catch (Exception ex) {
      // Any failure, including a missing unit or database error, returns false without a count or
      // reason, and no rollback is requested since nothing was written.
      return false;
    }
  }
}
