/*
 * Serves invoice documents stored in INV and four detail tables (INV_STB, INV_DDT, INV_PERD,
 * INV_PC), always exchanged as a five-slot record-set array in that order. Reads fill the slots
 * from fixed SELECT texts. add and modify save client deltas through ResolveHelper, re-sum the
 * detail lines into header totals net of the deduction lines, and write those totals back.
 * Workflow calls move PROGRESS among PG, CN, CK and PS, or set SUSPENDED and CANCELLED, each
 * through one guarded UPDATE whose row count doubles as the state test, and then check the user's
 * right against the vendee or the shop. Failures fill errorMessage, call TxUnit.setRollback and
 * return false.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The class has no instance fields. Every method takes its connection from TxUnit.getConnection()
 * and its owner, user and code values from WaiterFactory.getSession().getContext(), so calls share
 * nothing but the current transaction. The key used by every method is an Object[] of { UNIT_ID as
 * BigDecimal, INV_NUM as String }, except enquireTodo, which reads the unit from the second
 * element.
 */
public class InvoiceWaiter implements InvoiceHome {
	/**
	 * Header query with no WHERE clause; callers append their own filter or " WHERE 1 = 2". Every
	 * join is a LEFT OUTER JOIN, so an invoice row is kept even when its operator, checker,
	 * posting person (ACCK), vendee or shop has no matching row, and those columns then come back
	 * null. The per-owner person and unit numbers (C, E, K, H) are matched under the invoice's own
	 * UNIT_ID. The shop number (J) is matched under the shop's OWNER_ID taken from SHOP, so it can
	 * belong to a different owner.
	 */
	private static final String invoiceSelectSql =
      "SELECT A.UNIT_ID, A.INV_NUM, A.DOC_DATE, A.FSCL_DATE, "+ 
      "A.INV_TYPE, A.INV_RCVR_TYPE, A.VENDEE_ID, H.UNIT_NUM AS VENDEE_NUM, "+
      "G.UNIT_NAME AS VENDEE_NAME, A.SHOP_ID, J.UNIT_NUM AS SHOP_NUM, "+ 
      "I.UNIT_NAME AS SHOP_NAME, J.OWNER_ID AS SHOP_OWNER, "+
      "A.INV_DTL_TYPE, A.TTL_QTY, A.TTL_SELL_VAL, A.TTL_DDT_VAL, "+
      "A.TTL_INV_VAL, A.TTL_BILL_VAL, A.TTL_ADJ_VAL, A.TAX_RATE, A.TTL_TAX, "+
      "A.EX_INV_NUM, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, "+ 
      "A.OP_TIME, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, D.FULL_NAME AS CHKR_NAME, "+ 
      "A.CHK_TIME, A.ACCK_ID, K.PRSNL_NUM AS ACCK_NUM, F.FULL_NAME AS ACCK_NAME, "+ 
      "A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "+
      "FROM (((((((((((INV A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL D ON (A.CHKR_ID = D.PRSNL_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.UNIT_ID = E.OWNER_ID AND A.CHKR_ID = E.PRSNL_ID)) "+
      "LEFT OUTER JOIN SYS_PRSNL F ON (A.ACCK_ID = F.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.ACCK_ID = K.PRSNL_ID))" +
      "LEFT OUTER JOIN SYS_UNIT G ON (A.VENDEE_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (A.UNIT_ID = H.OWNER_ID AND A.VENDEE_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SHOP L ON (A.SHOP_ID = L.SHOP_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT I ON (A.SHOP_ID = I.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (L.OWNER_ID = J.OWNER_ID AND L.SHOP_ID = J.UNIT_ID))";
  /**
   * Detail lines for SB-type invoices: one INV_STB row per STB document, with that document's
   * DR_TYPE and FSCL_DATE and its unit code joined in. Filters are appended with the A. alias, as
   * in get and in post's and unpost's quota loops.
   */
  private static final String invoiceStbSelectSql =
      "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, B.DR_TYPE, "+ 
      "B.FSCL_DATE, A.BILL_VAL, A.ADJ_VAL, A.INV_VAL, A.SELL_VAL, A.DISC_RATE, "+
      "A.TAX, A.REMARKS FROM ((INV_STB A LEFT OUTER JOIN SYS_UNIT S ON "+
      "(A.STB_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN STB B ON "+
      "(A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM ))";
  /**
   * Deduction lines. There is no alias, so callers filter on the bare UNIT_ID and INV_NUM columns.
   * The query selects neither key column, so the rows carry only the line data.
   */
  private static final String invoiceDdtSelectSql = 
      "SELECT LINE_NUM, DDT_TYPE, DDT_VAL, BILL_VAL, ADJ_VAL, DDT_DATE, DDT_MTHD, TAX, REMARKS FROM INV_DDT ";
  /**
   * Period lines, with the same unaliased filtering as the deduction query and no key columns in
   * the result.
   */
  private static final String invoicePerdSelectSql = 
      "SELECT FROM_DATE, TO_DATE, SELL_VAL, DISC_RATE, INV_VAL, BILL_VAL, ADJ_VAL, TAX, REMARKS FROM INV_PERD ";
  /**
   * Product-class lines per STB document. PROD_CLS is aliased C, and get passes that alias to
   * DocProductClassSQLExtender when it widens this text.
   */
  private static final String invoicePcSelectSql = 
      "SELECT A.STB_UNIT_ID, S.UNIT_CODE AS STB_UNIT_NUM, A.STB_NUM, B.DR_TYPE, "+ 
      "B.FSCL_DATE, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.BRAND_ID, "+
      "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.BILL_VAL, A.ADJ_VAL, "+
      "A.SELL_VAL, A.INV_VAL, A.QTY, A.TAX, A.REMARKS FROM (((INV_PC A "+
      "LEFT OUTER JOIN SYS_UNIT S ON (A.STB_UNIT_ID = S.UNIT_ID)) "+
      "LEFT OUTER JOIN STB B ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM )) "+
      "LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))";

  /**
   * Fills each non-null slot with the column layout of its query and no rows, so a client can
   * build an empty invoice to edit. It returns false with errorMessage set on any exception, but
   * it never calls TxUnit.setRollback, since it writes nothing.
   */
  public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      // When the caller passes no array, five TransientRecordSet objects are created in the fixed
      // slot order. An array the caller supplies is used as given, so a null slot means that part
      // is skipped.
      if (recordSets.value == null) {
        recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), 
			                                 new TransientRecordSet(), new TransientRecordSet(), 
			                                 new TransientRecordSet() };
      }
      RecordSet invSet = ((RecordSet[])recordSets.value)[0];
      RecordSet stbSet = ((RecordSet[])recordSets.value)[1];
      RecordSet ddtSet = ((RecordSet[])recordSets.value)[2];
      RecordSet perdSet = ((RecordSet[])recordSets.value)[3];
      RecordSet pcSet = ((RecordSet[])recordSets.value)[4];
      
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The condition 1 = 2 is never true, so the query returns only metadata. loadFromResultSet
      // then gets the columns and types without loading any data.
      stmt.prepare(invoiceSelectSql + " WHERE 1 = 2");
      ResultSet rs = stmt.executeQuery();
      // The header query runs even when slot 0 is null; only loading its layout depends on the
      // slot.
      if (invSet != null) RecordSetHelper.loadFromResultSet(rs, invSet);
      if (stbSet != null) {
        stmt.prepare(invoiceStbSelectSql + " WHERE 1 = 2");
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, stbSet);
      }
      if (ddtSet != null) {
        stmt.prepare(invoiceDdtSelectSql + " WHERE 1 = 2");
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, ddtSet);
      }
      if (perdSet != null) {
        stmt.prepare(invoicePerdSelectSql + " WHERE 1 = 2");
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, perdSet);
      }
      if (pcSet != null) {
        stmt.prepare(invoicePcSelectSql + " WHERE 1 = 2");
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, pcSet);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  /**
   * Loads one invoice by key. The return value reports only whether the header row exists; the
   * detail slots are filled either way. recordSets itself may be null, in which case the method
   * only tests for existence. Unlike the write methods, it turns exceptions into a RemoteException
   * instead of returning false.
   */
  public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      // The array is created only when the holder exists but is empty. When recordSets is null,
      // every slot variable below stays null and no detail query runs.
      if (recordSets != null && recordSets.value == null) {
        recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), 
				                                 new TransientRecordSet(), new TransientRecordSet(), 
				                                 new TransientRecordSet() };
      }

      RecordSet invSet = recordSets != null ? ((RecordSet[])recordSets.value)[0] : null;
      RecordSet stbSet = recordSets != null ? ((RecordSet[])recordSets.value)[1] : null;
      RecordSet ddtSet = recordSets != null ? ((RecordSet[])recordSets.value)[2] : null;
      RecordSet perdSet = recordSets != null ? ((RecordSet[])recordSets.value)[3] : null;
      RecordSet pcSet = recordSets != null ? ((RecordSet[])recordSets.value)[4] : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          invoiceSelectSql +
          " WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      // With no header slot, a single rs.next() decides existence. With a slot, found is true when
      // at least one row was loaded.
      boolean found;
      if (invSet != null) {
        RecordSetHelper.loadFromResultSet(rs, invSet);
        found = invSet.recordCount() > 0;
      }
      else {
        found = rs.next();
      }
      
      // Each detail query rebinds both key parameters after prepare. The statement object is
      // reused for each query, and the parameters are set again every time.
      if (stbSet != null) {
        stmt.prepare(
            invoiceStbSelectSql +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, stbSet);
      }
      
      if (ddtSet != null) {
        stmt.prepare(invoiceDdtSelectSql + " WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, ddtSet);
      }

      if (perdSet != null) {
        stmt.prepare(invoicePerdSelectSql + " WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, perdSet);
      }
      
      if (pcSet != null) {
        // The product-class text is first passed through DocProductClassSQLExtender with the "INV"
        // formula and the alias "C", and only then does it get the key filter. Any text the
        // extender adds therefore comes before the WHERE.
        stmt.prepare(
        		DocProductClassSQLExtender.extend(
        				DocProductClassSQLExtender.getFormula("INV"), 
        				invoicePcSelectSql, 
          		"C") +
          " WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, pcSet);
      }
      
      // Not finding the header is a normal result, not an exception. The message is built from the
      // MSG_DOC_DOES_NOT_EXIST sentence with the INV caption and the requested number. Slot
      // contents loaded before this point stay in place.
      if (!found) {
        errorMessage.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("INV"), num);
      }

      return found;
    }
    catch (Exception ex) {
      // Callers of get receive a RemoteException carrying the formatted text. This is why the
      // workflow methods, which end by calling get, can see either a false result or an exception.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists invoice headers for the session's owner into a single RecordSet that the caller passes
   * in recordSets.value; no detail tables are read. The rows are limited by the user's view right,
   * by the starting date from SysUserPaHome and by the caller's queryTemplate.
   */
  public boolean list(Object queryTemplate, VariantHolder<Object> recordSets,
                      VariantHolder<String> errorMessage) throws RemoteException {
    try {
		// Runs before any query. An exception thrown here takes the catch path, so the caller gets
		// false with errorMessage filled.
		AttributeJudger.checkEnabled("FINANCE.INVOICE");
		
      RecordSet invSet = (RecordSet)recordSets.value;
      
      // Maps the field names a client uses in queryTemplate to the aliased columns of
      // invoiceSelectSql. The aliases are needed because several joined tables share column names
      // such as UNIT_NUM, PRSNL_NUM and FULL_NAME.
      HashMap fieldMap = new HashMap();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("INV_NUM", "A.INV_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap.put("INV_TYPE", "A.INV_TYPE");
      fieldMap.put("INV_RCVR_TYPE", "A.INV_RCVR_TYPE");
      fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
      fieldMap.put("VENDEE_NUM", "H.UNIT_NUM");
      fieldMap.put("VENDEE_NAME", "G.UNIT_NAME");
      fieldMap.put("SHOP_ID", "A.SHOP_ID");
      fieldMap.put("SHOP_NUM", "J.UNIT_NUM");
      fieldMap.put("SHOP_NAME", "I.UNIT_NAME");
      fieldMap.put("SHOP_OWNER", "J.OWNER_ID");
      fieldMap.put("INV_DTL_TYPE", "A.INV_DTL_TYPE");
      fieldMap.put("TTL_SELL_VAL", "A.TTL_SELL_VAL");
      fieldMap.put("TTL_DDT_VAL", "A.TTL_DDT_VAL");
      fieldMap.put("TTL_INV_VAL", "A.TTL_INV_VAL");
      fieldMap.put("TAX_RATE", "A.TAX_RATE");
      fieldMap.put("TTL_TAX", "A.TTL_TAX");
      fieldMap.put("EX_INV_NUM", "A.EX_INV_NUM");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "C.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "B.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "E.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "D.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("ACCK_ID", "A.ACCK_ID");
      fieldMap.put("ACCK_NUM", "K.PRSNL_NUM");
      fieldMap.put("ACCK_NAME", "F.FULL_NAME");
      fieldMap.put("POST_TIME", "A.POST_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // The owner comes from the session, not from a key. A user therefore only ever lists the
      // invoices of the unit they are signed in under.
      BigDecimal uid = (BigDecimal)(WaiterFactory.getSession().getContext()).
                         getTopic("OWNER_ID");
      SysUserPaHome obuh = WaiterFactory.getWaiter(SysUserPaHome.class);
      VariantHolder all = new VariantHolder();
      VariantHolder unitIds = new VariantHolder();
      // examine returns two things. all.value is a Boolean that says whether the user may see
      // every counterparty. unitIds.value is a BigDecimal[] of the counterparties allowed when
      // all.value is false.
      if (!obuh.examine(null, "INVOICE_VIEW", all, unitIds, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      // Restricts rows to the allowed counterparties, using VENDEE_ID when it is set and SHOP_ID
      // otherwise, the same choice the write methods use for permission checks. For example, uids
      // {101, 205} give "A.UNIT_ID = :UNIT_ID AND ($IIF$(A.VENDEE_ID IS NULL, A.SHOP_ID,
      // A.VENDEE_ID) IN (101,205))". The ids are written straight into the text, not bound as
      // parameters.
      if (!((Boolean)all.value).booleanValue()) {
        BigDecimal[] uids = (BigDecimal[])unitIds.value;
        if (where.length() > 0) where.append(" AND ");
        where.append("($IIF$(A.VENDEE_ID IS NULL, A.SHOP_ID, A.VENDEE_ID) IN (");
        for (int i = 0; i < uids.length; ++i) {
          if (i > 0) where.append(",");
          where.append(uids[i]);
        }
        where.append("))");
      }

      VariantHolder startingDate = new VariantHolder();
      // A null starting date adds no condition. Otherwise the date is formatted as yyyyMMdd and
      // handed to the $STRTODATE$ macro, so only documents dated on or after it are listed.
      if (!obuh.getStartingDate(null, startingDate, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      if (startingDate.value != null) {
        if (where.length() > 0) where.append(" AND ");
        where.append("(A.DOC_DATE >= $STRTODATE$('").append(
            new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value)).append("'))");
      }

      // composeSql merges the fixed WHERE text, "A.INV_NUM", the client's queryTemplate and
      // fieldMap into one statement prepared on stmt.
      ProvideHelper.composeSql(
        stmt,
        invoiceSelectSql,
        where.toString(), "", "", "A.INV_NUM", queryTemplate, fieldMap);
      // Bound only after composeSql, because the :UNIT_ID placeholder exists only in the composed
      // text.
      stmt.setBigDecimal("UNIT_ID", uid);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), invSet);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  /**
   * Creates one invoice from five delta sets: the header with exactly one new record, plus any
   * detail lines. It assigns the number, fills the header defaults, saves the header and then each
   * non-empty detail table, recomputes the totals and stores the final tax, bill and adjustment
   * totals with one UPDATE. newKey receives { owner, number }. When recordSets is given, it
   * receives copies of the delta sets with the computed totals.
   */
  public boolean add(Object key, Object deltaSets, VariantHolder<Object> newKey,
                     VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      DeltaRecordSet invSet = ((DeltaRecordSet[])deltaSets)[0];
      DeltaRecordSet stbSet = ((DeltaRecordSet[])deltaSets)[1];
      DeltaRecordSet ddtSet = ((DeltaRecordSet[])deltaSets)[2];
      DeltaRecordSet perdSet = ((DeltaRecordSet[])deltaSets)[3];
      DeltaRecordSet pcSet = ((DeltaRecordSet[])deltaSets)[4];

      // The header must be a single record in state 1, the state these methods treat as a new row;
      // modify expects state 2 instead. Anything else throws IllegalArgumentException, which the
      // catch turns into false plus a rollback.
      if (invSet.recordCount() != 1 || invSet.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // The new invoice always belongs to the session's OWNER_ID. The caller's key can supply at
      // most the number, in its second element.
      BigDecimal uid = (BigDecimal)(WaiterFactory.getSession().getContext()).
                         getTopic("OWNER_ID");
      BigDecimal id;
	  // The permission subject is the vendee when VENDEE_ID is set and the shop otherwise. The
	  // same rule appears in modify and, read back from INV, in every workflow method.
	  if (!(invSet.getNewRecord(0).getField("VENDEE_ID").isNull())) {
      	id = invSet.getNewRecord(0).getField("VENDEE_ID").getNumber();
      } else {
		id = invSet.getNewRecord(0).getField("SHOP_ID").getNumber();
      }
      
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_ADD", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      String iNum = null;
      // With no key, or a key whose number is null, the next number comes from SysRefNumberHome
      // under the INV_NUM sequence for this owner. Otherwise the caller's number is used as it
      // stands, and no check is made here against an existing invoice.
      if (key == null || ((Object[])key)[1] == null) {
        SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);
        iNum = (String)srnh.fetch("INV_NUM", uid, 1);
      }
      else {
      	iNum = (String)((Object[])key)[1];
      }
      newKey.value = new Object[] { uid, iNum };
      
      SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
      // One server time value is used for DOC_DATE, OP_TIME and, when empty, FSCL_DATE, so all
      // three agree.
      Date d = sih.now();
      invSet.getNewRecord(0).getField("DOC_DATE").setDate(d);
      // The totals start at zero so the header row can be inserted before any detail is saved. The
      // detail blocks below then overwrite the totals that apply.
      invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_DDT_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(BigDecimal.ZERO);
      invSet.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
      // The operator's id, number and name are copied from the session into the record, so a
      // client-supplied operator is replaced.
      invSet.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal)(WaiterFactory.getSession().getContext()).
          getTopic("USER_ID"));
      invSet.getNewRecord(0).getField("OPR_NUM").setString((String)
          (WaiterFactory.getSession().getContext()).
          getTopic("USER_NUMBER"));
      invSet.getNewRecord(0).getField("OPR_NAME").setString((String)
          (WaiterFactory.getSession().getContext()).
          getTopic("USER_NAME"));
      invSet.getNewRecord(0).getField("OP_TIME").setTimestamp(d);
      // A new invoice starts with PROGRESS "PG" and EFFECTIVE, SUSPENDED and CANCELLED all "F". PG
      // is the state that modify, confirm, remove and abolish accept.
      invSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      invSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      invSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      invSet.getNewRecord(0).getField("CANCELLED").setString("F");
      // Keeps a fiscal date the client supplied and falls back to the server time only when the
      // field is empty.
      if (invSet.getNewRecord(0).getField("FSCL_DATE").isNull()) {
        invSet.getNewRecord(0).getField("FSCL_DATE").setTimestamp(d);
      }

      // One helper is reused for every table. Only its table name changes between saves, while the
      // foreignKeyValues map set here for UNIT_ID and INV_NUM stays in place for the detail saves
      // too.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "INV";
      rh.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", uid);
      foreignKeyValues.put("INV_NUM", iNum);
      rh.foreignKeyValues = foreignKeyValues;
      // The header must be saved before the detail tables, and the detail saves and aggregates
      // below depend on the same key values.
      rh.save(invSet);
      
      BigDecimal ddt_tax = BigDecimal.ZERO;			// DDT的税总和
      BigDecimal ddt_adj_val = BigDecimal.ZERO;		// DDT的调整总和
      BigDecimal ddt_bill_val = BigDecimal.ZERO;   // DDT的开票总和

      // Each detail block runs only when its delta set has records. rh.initValues is replaced by
      // an empty map before the first detail save.
      if (stbSet.recordCount() > 0) {
        rh.table = "INV_STB";
        rh.initValues = new HashMap();
        rh.save(stbSet);

        // aggregate returns its values in the order of this array, so values[0] is the INV_VAL sum
        // for TTL_INV_VAL, values[1] is SELL_VAL and so on. Reordering the array without
        // reordering the setters below would put sums into the wrong fields.
        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
            new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
        };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[3]);
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[4]);
        }
      }
      
      // Deduction lines set only TTL_DDT_VAL on the header. Their tax, adjustment and bill sums
      // are kept aside and subtracted at the end instead of being written here.
      if (ddtSet.recordCount() > 0) {
        rh.table = "INV_DDT";
        rh.save(ddtSet);

        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "DDT_VAL", "TTL_DDT_VAL"),
          	new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL")
          };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_DDT_VAL").setNumber((BigDecimal)values[0]);
          ddt_tax = (BigDecimal)values[1];
           ddt_adj_val = (BigDecimal)values[2];
           ddt_bill_val = (BigDecimal)values[3];
        } 	
      }
      
      // The blocks run in the order STB, DDT, PERD, PC. When more than one of STB, PERD and PC has
      // rows, the last one to run sets the shared totals such as TTL_INV_VAL and TTL_TAX.
      if (perdSet.recordCount() > 0) {
        rh.table = "INV_PERD";
        rh.save(perdSet);

        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
            new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
          };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[3]);
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[4]);
        }
      }
      
      // Only the product-class lines contribute a quantity total. Here values[2] is QTY for
      // TTL_QTY, which shifts the adjustment, bill and tax sums to indexes 3, 4 and 5.
      if (pcSet.recordCount() > 0) {
        rh.table = "INV_PC";
        rh.save(pcSet);

        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
            new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
          };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[3]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[4]);
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[5]);
        }
      }
      NamedStatement stmt= new NamedStatement(TxUnit.getConnection());

      // Header totals exclude the deduction lines
      BigDecimal new_tax = invSet.getNewRecord(0).getField("TTL_TAX").getNumber().subtract(ddt_tax);
      // Example: STB lines with TAX 13 and 26 give TTL_TAX 39. A deduction line with TAX 4 leaves
      // a header TTL_TAX of 35. The bill and adjustment totals are netted the same way, and the
      // in-memory record is updated to match before the UPDATE.
      BigDecimal new_bill_val = invSet.getNewRecord(0).getField("TTL_BILL_VAL").getNumber().subtract(ddt_bill_val);
      BigDecimal new_adj_val = invSet.getNewRecord(0).getField("TTL_ADJ_VAL").getNumber().subtract(ddt_adj_val);
      invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(new_adj_val);
      invSet.getNewRecord(0).getField("TTL_TAX").setNumber(new_tax);
	  invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(new_bill_val);
	  
      // The explicit UPDATE writes only these three netted columns. The other totals set on the
      // record above are not part of this statement.
      stmt.prepare("UPDATE INV SET TTL_TAX = :TTL_TAX, TTL_BILL_VAL = :TTL_BILL_VAL" +
                   ", TTL_ADJ_VAL = :TTL_ADJ_VAL WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
      stmt.setBigDecimal("TTL_TAX", new_tax);
      stmt.setBigDecimal("TTL_BILL_VAL", new_bill_val);
      stmt.setBigDecimal("TTL_ADJ_VAL", new_adj_val);
      stmt.setBigDecimal("UNIT_ID",uid);
      stmt.setString("INV_NUM",iNum);
      stmt.executeUpdate();

      // recordSets is optional here. When it is given, each delta set is copied into a new
      // DeltaRecordSet, so the caller sees the assigned defaults and the totals without sharing
      // the input objects.
      if (recordSets != null) {
        DeltaRecordSet[] rss = new DeltaRecordSet[] {
                               new DeltaRecordSet(), new DeltaRecordSet(), 
                               new DeltaRecordSet(), new DeltaRecordSet(), 
                               new DeltaRecordSet() };
        RecordSetHelper.saveToDeltaRecordSet(invSet, rss[0]);
        RecordSetHelper.saveToDeltaRecordSet(stbSet, rss[1]);
        RecordSetHelper.saveToDeltaRecordSet(ddtSet, rss[2]);
        RecordSetHelper.saveToDeltaRecordSet(perdSet, rss[3]);
        RecordSetHelper.saveToDeltaRecordSet(pcSet, rss[4]);
        recordSets.value = rss;
      }
      
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves edits to an existing invoice. It can rename the key first, then checks ownership, the
   * user's right and that the invoice is still in PG and not cancelled. After that it saves each
   * non-empty delta set and recomputes the header totals from the stored rows of the table chosen
   * by INV_DTL_TYPE. The header row must be in state 2. The updated delta copies are always
   * returned in recordSets.
   */
  public boolean modify(Object newKey, Object deltaSets, VariantHolder<Object> key,
                        VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      DeltaRecordSet invSet = ((DeltaRecordSet[])deltaSets)[0];
      DeltaRecordSet stbSet = ((DeltaRecordSet[])deltaSets)[1];
      DeltaRecordSet ddtSet = ((DeltaRecordSet[])deltaSets)[2];
      DeltaRecordSet perdSet = ((DeltaRecordSet[])deltaSets)[3];
      DeltaRecordSet pcSet = ((DeltaRecordSet[])deltaSets)[4];

      // State 2 is the modified-row state. A new record (state 1) or more than one header record
      // is rejected here.
      if (invSet.recordCount() != 1 || invSet.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      // key.value holds the stored key and newKey the wanted key. With no stored key, the new one
      // is simply adopted. When either part differs, changeKey renames the INV row together with
      // its four detail tables before any other check runs. The catch block's rollback is what
      // undoes that rename if a later check fails.
      if (key.value == null) {
        key.value = newKey;
      }
      else {
        BigDecimal uid = (BigDecimal)((Object[])key.value)[0];
        String num = (String)((Object[])key.value)[1];
        if (((BigDecimal)((Object[])newKey)[0]).compareTo(uid) != 0 ||
            !((String)((Object[])newKey)[1]).equals(num)) {
          rh.table = "INV";
          rh.childTables = new String[] { "INV_STB", "INV_PERD", "INV_PC", "INV_DDT" };
          rh.changeKey(newKey, key.value);
          // Cleared so that the detail-table list applies only to the key change and not to the
          // save calls that follow on the same helper.
          rh.childTables = null;
        }
      }
      // From here on the method works with key.value, which after the branch above holds the new
      // key.
      BigDecimal uid = (BigDecimal)((Object[])key.value)[0];
      String num = (String)((Object[])key.value)[1];
	    
      // Object.equals is used, so for BigDecimal values the scale must match as well as the
      // number. This differs from the compareTo test used for the key change above.
      if (!(WaiterFactory.getSession().getContext().getTopic("OWNER_ID")).
          equals(uid)) {
        throw new IllegalArgumentException();
      }
      BigDecimal id;
	  if (!(invSet.getNewRecord(0).getField("VENDEE_ID").isNull())) {
      	id = invSet.getNewRecord(0).getField("VENDEE_ID").getNumber();
      } else {
		id = invSet.getNewRecord(0).getField("SHOP_ID").getNumber();
      }
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_MODIFY", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      // Setting PROGRESS to itself changes nothing, but the row matches only while it is in PG and
      // not cancelled. An affected count other than 1 therefore means the invoice is missing or
      // past editing, and that raises MSG_DOC_CAN_NOT_BE_MODIFIED.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "UPDATE INV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("INV"), num));
      }
      
      rh.table = "INV";
      rh.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", uid);
      foreignKeyValues.put("INV_NUM", num);
      rh.foreignKeyValues = foreignKeyValues;
      rh.save(invSet);
      // The detail type is read from the header record just saved. It decides below which detail
      // table supplies the totals.
      String dtl_type = invSet.getNewRecord(0).getField("INV_DTL_TYPE").getString();
      
      if (stbSet.recordCount() > 0) {
        rh.table = "INV_STB";
        rh.save(stbSet);
      }
      BigDecimal ddt_tax = BigDecimal.ZERO;			// DDT的税总和
      BigDecimal ddt_adj_val = BigDecimal.ZERO;		// DDT的调整总和
      BigDecimal ddt_bill_val = BigDecimal.ZERO;   // DDT的开票总和
      if (ddtSet.recordCount() > 0) {
        rh.table = "INV_DDT";
        rh.save(ddtSet);
      }
      if (perdSet.recordCount() > 0) {
        rh.table = "INV_PERD";
        rh.save(perdSet);
      }
      if (pcSet.recordCount() > 0) {
        rh.table = "INV_PC";
        rh.save(pcSet);
      }
      // SB takes the totals from INV_STB, PD from INV_PERD and PC from INV_PC. For any other value
      // the header keeps the totals the client sent. The aggregation runs over the stored rows
      // after all saves, so lines that did not change are counted too.
      if (dtl_type.equals("SB")) {
    	rh.table = "INV_STB";
        ResolveHelper.Aggregate[] aggregates = {
                    new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
                    new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
                    new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
                    new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
                    new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
                  };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[3]);	
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[4]);
        }
      }
      else if (dtl_type.equals("PD")) {
    	rh.table = "INV_PERD";
        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
            new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
          };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[3]);
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[4]);
        }
      }
      else if (dtl_type.equals("PC")) {
    	rh.table = "INV_PC";
        ResolveHelper.Aggregate[] aggregates = {
            new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
            new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
            new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL"),
            new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX")
          };
        Object[] values = rh.aggregate(aggregates, "INV");
        if (invSet.recordCount() == 1) {
          invSet.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)values[0]);
          invSet.getNewRecord(0).getField("TTL_INV_VAL").setNumber((BigDecimal)values[1]);
          invSet.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)values[2]);
          invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber((BigDecimal)values[3]);
          invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber((BigDecimal)values[4]);
          invSet.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal)values[5]);
        }
      }
      
      // Runs whether or not ddtSet had rows, so the deduction sums always reflect the INV_DDT rows
      // as they stand after the saves, and not only the lines in this delta.
      rh.table = "INV_DDT";
      ResolveHelper.Aggregate[] aggregates = {
         new ResolveHelper.Aggregate(0, "DDT_VAL", "TTL_DDT_VAL"),
       	 new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
         new ResolveHelper.Aggregate(0, "ADJ_VAL", "TTL_ADJ_VAL"),
         new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL")
       };
      Object[] va = rh.aggregate(aggregates, "INV");
      if (invSet.recordCount() == 1) {
         invSet.getNewRecord(0).getField("TTL_DDT_VAL").setNumber((BigDecimal)va[0]);
         ddt_tax = (BigDecimal)va[1];
         ddt_adj_val = (BigDecimal)va[2];
         ddt_bill_val = (BigDecimal)va[3];
      }
      // Header totals exclude the deduction lines
      BigDecimal new_tax = invSet.getNewRecord(0).getField("TTL_TAX").getNumber().subtract(ddt_tax);
      BigDecimal new_bill_val = invSet.getNewRecord(0).getField("TTL_BILL_VAL").getNumber().subtract(ddt_bill_val);
      BigDecimal new_adj_val = invSet.getNewRecord(0).getField("TTL_ADJ_VAL").getNumber().subtract(ddt_adj_val);
      invSet.getNewRecord(0).getField("TTL_BILL_VAL").setNumber(new_bill_val);
      invSet.getNewRecord(0).getField("TTL_ADJ_VAL").setNumber(new_adj_val);
      invSet.getNewRecord(0).getField("TTL_TAX").setNumber(new_tax);
      
      // The same three-column UPDATE as in add, this time for the possibly renamed key. The
      // netting works as in the worked example there: detail sum minus deduction sum.
      stmt.prepare("UPDATE INV SET TTL_TAX = :TTL_TAX, TTL_BILL_VAL = :TTL_BILL_VAL" +
               ", TTL_ADJ_VAL = :TTL_ADJ_VAL WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
      stmt.setBigDecimal("TTL_TAX", new_tax);
      stmt.setBigDecimal("TTL_BILL_VAL", new_bill_val);
      stmt.setBigDecimal("TTL_ADJ_VAL", new_adj_val);
      stmt.setBigDecimal("UNIT_ID",uid);
      stmt.setString("INV_NUM",num);
      stmt.executeUpdate();

      // Unlike add, recordSets is required here: the copies are assigned to recordSets.value
      // without a null check.
      DeltaRecordSet[] rss = new DeltaRecordSet[] {
                             new DeltaRecordSet(), new DeltaRecordSet(), 
                             new DeltaRecordSet(), new DeltaRecordSet(), 
                             new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(invSet, rss[0]);
      RecordSetHelper.saveToDeltaRecordSet(stbSet, rss[1]);
      RecordSetHelper.saveToDeltaRecordSet(ddtSet, rss[2]);
      RecordSetHelper.saveToDeltaRecordSet(perdSet, rss[3]);
      RecordSetHelper.saveToDeltaRecordSet(pcSet, rss[4]);
      recordSets.value = rss;
      
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes an invoice and all its detail rows. This is allowed only for the session's own unit,
   * while PROGRESS is PG or CN and CANCELLED is F, and only with the INVOICE_DELETE right on the
   * vendee or shop. The deletion is recorded with an audit entry.
   */
  public boolean remove(Object key, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];
	    
      if (!(WaiterFactory.getSession().getContext().getTopic("OWNER_ID")).
          equals(uid)) {
        throw new IllegalArgumentException();
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // A no-op update used as a guard. It matches only in the PG or CN states with CANCELLED "F",
      // so a checked or posted invoice gives a count of 0 and raises MSG_DOC_CAN_NOT_BE_DELETED.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("INV"), num));
      }

      // The counterparty is read only after the guard has proved the row exists, so rs.next() here
      // is expected to land on that row.
      stmt.prepare(
             "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  // A null VENDEE_ID falls back to SHOP_ID, as in add and modify, to pick whose right is
	  // checked.
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_DELETE", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
    
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "INV";
      rh.childTables = new String[] { "INV_STB", "INV_DDT", "INV_PERD", "INV_PC" };
      // With childTables set, removeByKey is given INV_STB, INV_DDT, INV_PERD and INV_PC along
      // with the INV key.
      rh.removeByKey(key);
      
      // Audit arguments are the session's OWNER_CODE and the invoice number. The workflow methods
      // that audit use the same pair.
      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_DELETE", args);
      
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves an invoice from PG to CN and checks the INVOICE_CONFIRM right. It can first drop
   * zero-quantity product-class lines. For PC invoices it also corrects rounding so the invoiced
   * value of a fully invoiced product class matches the STB value, recomputes bill and tax,
   * refreshes the header totals and rebuilds INV_STB from INV_PC. It then broadcasts
   * INVOICE_CONFIRMED and, when asked, reloads the invoice through get.
   */
  public boolean confirm(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];
      
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The UPDATE changes the state and tests it in one step. Only a PG, uncancelled row moves to
      // CN, and any other count raises MSG_DOC_CAN_NOT_BE_CONFIRMED. SUSPENDED is not part of the
      // condition.
      stmt.prepare(
            "UPDATE INV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
            "INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("INV"), num));
      }
    
	  stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID, INV_DTL_TYPE, TAX_RATE FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      String dtl_type = rs.getString("INV_DTL_TYPE");
      BigDecimal tax_rate = rs.getBigDecimal("TAX_RATE");
      rs.close();
      BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_CONFIRM", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
      // The system parameter is read as a pattern table keyed by document type "INV". When it
      // resolves to true, INV_PC lines with QTY = 0 are deleted for every detail type, not only
      // for PC.
      if (BoolStr.getBoolean((new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")))
          .get(new String[] { "INV" }, null))) {
		stmt.prepare("DELETE FROM INV_PC WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM AND QTY = 0");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        stmt.executeUpdate();
      } 
      // The rounding correction applies only to product-class invoices. SB and PD invoices skip
      // straight to the broadcast.
      if (dtl_type.equals("PC")) {
    	RecordSet aSet = new RecordSet();
        // For each STB document and product class on this invoice, the first subquery sums QTY and
        // INV_VAL over INV_PC lines of every invoice that is past PG and not cancelled; this one
        // now counts, being CN. The second subquery sums the STB_DTL quantity and value for the
        // same keys through PRODUCT. A row comes back only when the quantities match but the
        // values differ, with DIFF_VAL equal to the STB value minus the invoiced value.
        stmt.prepare(
        		"SELECT A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, B.VAL - A.INV_VAL AS DIFF_VAL " +
        		"FROM (SELECT A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, SUM(B.QTY) AS QTY, SUM(B.INV_VAL) AS INV_VAL " +
        		"FROM (INV_PC A INNER JOIN INV_PC B ON " +
        		"(A.STB_UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM AND " + 
        		"A.PROD_CLS_ID = B.PROD_CLS_ID)) INNER JOIN INV C ON " +
        		"(B.UNIT_ID = C.UNIT_ID AND B.INV_NUM = C.INV_NUM) " +
        		"WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM AND " +
        		"C.PROGRESS <> :PROGRESS AND C.CANCELLED = :CANCELLED " +
        		"GROUP BY A.STB_UNIT_ID, A.STB_NUM, A.PROD_CLS_ID) A INNER JOIN " +
        		"(SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, SUM(A.QTY) AS QTY, " +
        		"SUM(A.VAL) AS VAL FROM STB_DTL A INNER JOIN PRODUCT B ON " +
        		"(A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID ) B " + 
        		"ON (A.STB_UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID) " +
        		"WHERE A.QTY = B.QTY AND A.INV_VAL <> B.VAL");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        stmt.setString("PROGRESS", "PG");
        stmt.setString("CANCELLED", "F");
        // Example: an STB holds 10 units worth 100.00 in one class. An earlier invoice took 6
        // units for 59.99 and this one takes 4 for 40.00. The sums give quantity 10 but value
        // 99.99, so DIFF_VAL is 0.01, and the loop below raises this invoice's line to 40.01.
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), aSet);
        for (int i = 0; i < aSet.recordCount(); i++) {
          Record record = aSet.getRecord(i);
          String stb_num = record.getField("STB_NUM").getString();
          BigDecimal stb_unit_id = record.getField("STB_UNIT_ID").getNumber();
          BigDecimal prod_cls_id = record.getField("PROD_CLS_ID").getNumber();
          
          // The whole difference is put on this invoice's lines for that STB and class, so the
          // last invoice to complete a class absorbs the rounding of all earlier ones.
          stmt.prepare(
        		  "UPDATE INV_PC SET INV_VAL = INV_VAL + :DIFF_VAL " +
        		  "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM " +
        		  "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM " +
        		  "AND PROD_CLS_ID = :PROD_CLS_ID");
          stmt.setBigDecimal("UNIT_ID", uid);
          stmt.setString("INV_NUM", num);
          stmt.setBigDecimal("STB_UNIT_ID", stb_unit_id);
          stmt.setString("STB_NUM", stb_num);
          stmt.setBigDecimal("PROD_CLS_ID",prod_cls_id);
          stmt.setBigDecimal("DIFF_VAL",record.getField("DIFF_VAL").getNumber());
          stmt.executeUpdate();
          
          // Bill and tax are recomputed from the corrected INV_VAL, and the same rate is bound
          // under three names, one for each place it appears. Example: rate 0.13 and INV_VAL
          // 113.00 give BILL_VAL 100.00 and TAX 13.00, plus ADJ_VAL when it is not null, each
          // rounded to 2 places.
          stmt.prepare(
        		  "UPDATE INV_PC SET BILL_VAL = $ROUND$(INV_VAL / (1 + :TAX_RATE_1), 2)" +
        		  ", TAX = $ROUND$(((INV_VAL * :TAX_RATE_2) / (1 + :TAX_RATE_3)) + $IIF$(ADJ_VAL IS NULL, 0, ADJ_VAL), 2) " +
        		  "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM " +
        		  "AND STB_UNIT_ID = :STB_UNIT_ID AND STB_NUM = :STB_NUM " +
        		  "AND PROD_CLS_ID = :PROD_CLS_ID");
          stmt.setBigDecimal("UNIT_ID", uid);
          stmt.setString("INV_NUM", num);
          stmt.setBigDecimal("STB_UNIT_ID", stb_unit_id);
          stmt.setString("STB_NUM", stb_num);
          stmt.setBigDecimal("PROD_CLS_ID",prod_cls_id);
          stmt.setBigDecimal("TAX_RATE_1",tax_rate);
          stmt.setBigDecimal("TAX_RATE_2",tax_rate);
          stmt.setBigDecimal("TAX_RATE_3",tax_rate);
          stmt.executeUpdate();
        }
        ResolveHelper rh = new ResolveHelper();
        rh.db = TxUnit.getConnection();
        // The header totals are refreshed only when some line changed. Here only tax, INV_VAL and
        // bill are aggregated.
        if (aSet.recordCount() > 0) {
          rh.table = "INV_PC";
          HashMap foreignKeyValues = new HashMap();
          foreignKeyValues.put("UNIT_ID", uid);
          foreignKeyValues.put("INV_NUM", num);
          rh.foreignKeyValues = foreignKeyValues;
          ResolveHelper.Aggregate[] aggregates = {
              new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
              new ResolveHelper.Aggregate(0, "INV_VAL", "TTL_INV_VAL"),
              new ResolveHelper.Aggregate(0, "BILL_VAL", "TTL_BILL_VAL")
            };
          Object[] values = rh.aggregate(aggregates, "INV");
          // Header totals exclude the deduction lines
          stmt.prepare("SELECT SUM(TAX) AS TAX, SUM(BILL_VAL) AS BILL_VAL FROM INV_DDT " +
                       "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
          stmt.setBigDecimal("UNIT_ID", uid);
          stmt.setString("INV_NUM", num);
          rs = stmt.executeQuery();
          rs.next();
          // SUM over no rows yields SQL NULL, so an invoice without deduction lines gives null
          // here. The UPDATE below then uses the product-class sums unreduced.
          BigDecimal ddt_tax = rs.getBigDecimal("TAX");
          BigDecimal ddt_bill_val = rs.getBigDecimal("BILL_VAL");
          rs.close();
          stmt.prepare("UPDATE INV SET TTL_TAX = :TTL_TAX, TTL_BILL_VAL = :TTL_BILL_VAL " +
                       "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
          // values[0] is the TAX sum and values[2] the BILL_VAL sum, in the order of the
          // aggregates array above. values[1], the INV_VAL sum, is not written by this statement.
          stmt.setBigDecimal("TTL_TAX", ddt_tax == null ? (BigDecimal)values[0] :
                             ((BigDecimal)values[0]).subtract(ddt_tax));
          stmt.setBigDecimal("TTL_BILL_VAL", ddt_bill_val == null ? (BigDecimal)values[2] :
                             ((BigDecimal)values[2]).subtract(ddt_bill_val));
          stmt.setBigDecimal("UNIT_ID", uid);
          stmt.setString("INV_NUM", num);
          stmt.executeUpdate();
        }
        
        // Builds one summary row per STB document from the INV_PC lines. DISC_RATE is INV_VAL over
        // SELL_VAL rounded to 2 places, and 1 when the selling value sums to zero, which avoids a
        // division by zero. Example: SELL_VAL 200 and INV_VAL 180 give 0.90.
        aSet = new RecordSet();
        stmt.prepare(
        		"SELECT A.UNIT_ID, A.INV_NUM, A.STB_UNIT_ID, A.STB_NUM, SUM(A.SELL_VAL) AS SELL_VAL, " +
        	    "SUM(A.INV_VAL) AS INV_VAL, SUM(A.BILL_VAL) AS BILL_VAL, SUM(A.ADJ_VAL) AS ADJ_VAL, " +
        	    "$IIF$(SUM(A.SELL_VAL) = 0, 1, $ROUND$(SUM(A.INV_VAL)/SUM(A.SELL_VAL), 2)) AS DISC_RATE, " +
        	    "SUM(A.TAX) AS TAX FROM INV_PC A WHERE A.UNIT_ID = :UNIT_ID " +
        	    "AND A.INV_NUM = :INV_NUM GROUP BY A.UNIT_ID, A.INV_NUM, A.STB_UNIT_ID, A.STB_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), aSet);
        
        // The summary rows carry UNIT_ID and INV_NUM from the query itself. The INV_STB save
        // therefore does not depend on foreignKeyValues, which is set only when the rounding pass
        // found rows.
        if (aSet.recordCount() > 0) {
      	  rh.table = "INV_STB";
            DeltaRecordSet rSet = new DeltaRecordSet(aSet.getFormat());
            for (int i = 0; i < aSet.recordCount();++i) {
              rSet.setTrace(false);
              // Each row is appended in state 1, the new-row state, so saving inserts it into
              // INV_STB. redo deletes these rows for PC invoices, so a later confirm starts from
              // none.
              rSet.append(i,1,(Record)aSet.getRecord(i).clone(),null);
              rSet.setTrace(true);
            }
            rh.save(rSet);
        }
      }

      // The message is sent to both the owning unit and the counterparty, with the number as
      // argument and a "UNIT_ID=...;INV_NUM=..." key string.
      SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
      smh.broadcast("INVOICE_CONFIRMED", uid, id,
          new Object[] { num },
          "UNIT_ID=" + uid + ";INV_NUM=" + num);
      
      // Without a holder the call ends with true. Otherwise the result of a fresh get through the
      // factory is returned, and that call throws RemoteException rather than returning false on a
      // database error.
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a confirmed invoice from CN back to PG under the INVOICE_REDO right. For PC invoices it
   * also deletes the INV_STB rows that confirm built from the product-class lines.
   */
  public boolean redo(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Only a CN, uncancelled row moves back to PG. Any other count raises
      // MSG_DOC_CAN_NOT_BE_REDONE.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS AND " + 
          "CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("INV"), num));
      }
    
      stmt.prepare(
              "SELECT VENDEE_ID, SHOP_ID, INV_DTL_TYPE FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      String dtl_type = rs.getString("INV_DTL_TYPE");
      rs.close();
      BigDecimal id;
      if (max != null) {
          id = max;
      } else {
          id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_REDO", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      // Only the summary rows are removed. The INV_PC lines keep the INV_VAL, bill and tax values
      // confirm corrected, and nothing restores the earlier amounts.
      if (dtl_type.equals("PC")) {
    	stmt.prepare("DELETE FROM INV_STB WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID", uid);
        stmt.setString("INV_NUM", num);
        stmt.executeUpdate();
      }             

      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves an invoice from CN to CK, records the session user as checker and the server time as
   * CHK_TIME, checks the INVOICE_CHECK right, then broadcasts INVOICE_CHECKED and writes an audit
   * entry.
   */
  public boolean check(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
      Date d = sih.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Besides the state, the row must be neither suspended nor cancelled. A suspended CN invoice
      // therefore cannot be checked until resume clears the flag.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
          "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setBigDecimal("CHKR_ID", (BigDecimal)(WaiterFactory.getSession().
          getContext()).getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new Timestamp(d.getTime()));
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("INV"), num));
      }
      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_CHECK", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      // The broadcast and audit run only after the right check, so a refused user leaves no
      // message or audit entry. The state change itself goes through the catch block's rollback.
      SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
      smh.broadcast("INVOICE_CHECKED", uid, id,
          new Object[] { num },
          "UNIT_ID=" + uid + ";INV_NUM=" + num);

      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_CHECK", args);

      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: CK goes back to CN and the checker and check time are cleared. It needs the
   * INVOICE_UNCHECK right and writes an audit entry, but sends no broadcast.
   */
  public boolean uncheck(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The condition mirrors check's, including SUSPENDED "F", so a suspended checked invoice
      // cannot be unchecked either.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL " +
          "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS " + 
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("INV"), num));
      }

      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_UNCHECK", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      
      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_UNCHECK", args);
      
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to "T" on an uncancelled, unsuspended invoice in any state except PS, and
   * writes an INVOICE_SUSPEND audit entry once the right check passes.
   */
  public boolean suspend(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // PROGRESS <> PS lets PG, CN and CK invoices be suspended. A second suspend matches no row
      // because SUSPENDED must still be "F", and raises MSG_DOC_CAN_NOT_BE_SUSPENDED.
      stmt.prepare(
          "UPDATE INV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED " + 
          "AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "PS");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("INV"), num));
      }

      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_SUSPEND", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      
      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_SUSPEND", args);
      
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED under the INVOICE_RESUME right and writes an audit entry.
   */
  public boolean resume(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The only condition is SUSPENDED = "T". Unlike suspend, neither PROGRESS nor CANCELLED is
      // tested.
      stmt.prepare(
          "UPDATE INV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND SUSPENDED = :SUSPENDED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("SUSPENDED", "T");
      stmt.setString("NEW_SUSPENDED", "F");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("INV"), num));
      }

      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_RESUME", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      
      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_RESUME", args);

      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to "T" on an invoice in PG, CN or CK, checks the INVOICE_ABOLISH right and
   * writes an audit entry. After this, every guarded workflow UPDATE that requires CANCELLED "F"
   * matches no row.
   */
  public boolean abolish(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // PS is left out of the list, so a posted invoice cannot be abolished. Suspension is not
      // tested, so a suspended invoice can be.
      stmt.prepare(
          "UPDATE INV SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND " +
          "INV_NUM = :INV_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) " + 
          "AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("INV"), num));
      }
      
      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM ");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }	
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_ABOLISH", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_ABOLISH", args);
      
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a checked invoice to PS, marks it effective and records the posting user and time. It
   * checks the INVOICE_POST right and, for SB and PC invoices, draws the quota through
   * InvoiceQuotaHome. It then runs the registered wedge, broadcasts INVOICE_POSTED and writes an
   * audit entry. Any refusal fails the whole call and triggers the rollback.
   */
  public boolean post(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      SysInformationHome sih = WaiterFactory.getWaiter(SysInformationHome.class);
      Date d = sih.now();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Only a CK invoice that is neither suspended nor cancelled can post. EFFECTIVE becomes "T",
      // and unpost is the only method here that sets it back.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME  " +
          "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS " + 
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PS");
      stmt.setString("NEW_EFFECTIVE", "T");
      stmt.setBigDecimal("ACCK_ID", (BigDecimal)(WaiterFactory.getSession().getContext()).
          getTopic("USER_ID"));
      stmt.setTimestamp("POST_TIME", new Timestamp(d.getTime()));
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
            DataModel.getDefault().getCaption("INV"), num));
      }
      
      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID, INV_DTL_TYPE FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
  	  stmt.setBigDecimal("UNIT_ID", uid);
  	  stmt.setString("INV_NUM", num);
  	  ResultSet rs = stmt.executeQuery();
  	  rs.next();
  	  String dtl_type = rs.getString("INV_DTL_TYPE");
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
	  BigDecimal id;
	  if (max != null) {
        id = max;
      } else {
        id = mid;
      }
	  
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_POST", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      
      // Quota is handled only for SB and PC detail types. PD invoices post without any quota call.
      if (dtl_type.equals("SB") || (dtl_type.equals("PC"))) {
    	InvoiceQuotaHome quota_home = WaiterFactory.getWaiter(InvoiceQuotaHome.class);
        if (dtl_type.equals("PC")) {
          // For PC invoices each product-class line's STB is checked with checkProductClass before
          // any quota is consumed. An STB that appears on several lines is checked once for each
          // line.
          stmt.prepare("SELECT STB_UNIT_ID, STB_NUM FROM INV_PC WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
          stmt.setBigDecimal("UNIT_ID",uid);
          stmt.setString("INV_NUM",num);
          ResultSet stb_rs = stmt.executeQuery();
          while (stb_rs.next()) {
            if (!quota_home.checkProductClass(uid, 
            		stb_rs.getBigDecimal("STB_UNIT_ID"), stb_rs.getString("STB_NUM"), num, errorMessage)) {
            	throw new Exception(errorMessage.value);
            }
          }
        } 
        // Quota is consumed once per INV_STB row for its INV_VAL. For PC invoices those rows are
        // the summaries confirm built, which is why redo has to remove them.
        stmt.prepare(invoiceStbSelectSql +
            " WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM");
        stmt.setBigDecimal("UNIT_ID",uid);
        stmt.setString("INV_NUM",num);
        ResultSet stb_rs = stmt.executeQuery();
        while (stb_rs.next()) {
          if (!quota_home.consume(uid, stb_rs.getBigDecimal("STB_UNIT_ID"), 
        		  stb_rs.getString("STB_NUM"), num, stb_rs.getBigDecimal("INV_VAL"), errorMessage)) {
            throw new Exception(errorMessage.value);
          }  
        }      	
      }
      
      // The wedge is run under this method's fully qualified name with the invoice key. It runs
      // after the quota steps and before the broadcast, inside the same try, so its failure also
      // rolls the post back.
      WedgeManager.run(
          "com.jalratro.crosslink.finance.currentaccounting.waiter.InvoiceWaiter.post", key);

      SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
      smh.broadcast("INVOICE_POSTED", uid, id,
          new Object[] { num },
          "UNIT_ID=" + uid + ";INV_NUM=" + num);

      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_POST", args);
      
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses post: PS goes back to CK, EFFECTIVE is set to "F", and the posting user and time are
   * cleared. For SB and PC invoices the quota taken at posting is returned. It needs the
   * INVOICE_UNPOST right and writes an audit entry.
   */
  public boolean unpost(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      BigDecimal uid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Unlike post, SUSPENDED is not part of the condition. A posted invoice, which suspend
      // refuses anyway, only needs to be uncancelled.
      stmt.prepare(
          "UPDATE INV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = NULL, POST_TIME = NULL " +
          "WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM AND PROGRESS = :PROGRESS " + 
          "AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", uid);
      stmt.setString("INV_NUM", num);
      stmt.setString("PROGRESS", "PS");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setString("NEW_EFFECTIVE", "F");
      if (stmt.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
            DataModel.getDefault().getCaption("INV"), num));
      }
      
      stmt.prepare(
        "SELECT VENDEE_ID, SHOP_ID, INV_DTL_TYPE FROM INV WHERE UNIT_ID = :UNIT_ID AND INV_NUM = :INV_NUM");
  	  stmt.setBigDecimal("UNIT_ID", uid);
  	  stmt.setString("INV_NUM", num);
  	  ResultSet rs = stmt.executeQuery();
  	  rs.next();
  	  String dtl_type = rs.getString("INV_DTL_TYPE");
      BigDecimal max = rs.getBigDecimal("VENDEE_ID");
      BigDecimal mid = rs.getBigDecimal("SHOP_ID");
      rs.close();
  	  BigDecimal id;
  	  if (max != null) {
          id = max;
      } else {
          id = mid;
      }
  	  
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!uph.validate(null, "INVOICE_UNPOST", id, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      
      // The same INV_STB rows post consumed are read again and passed to consume with negated
      // values. Example: posting drew 500.00 for one STB, so this passes -500.00. No
      // checkProductClass step is needed on the way back.
      if (dtl_type.equals("SB") || (dtl_type.equals("PC"))) {
      	InvoiceQuotaHome quota_home = WaiterFactory.getWaiter(InvoiceQuotaHome.class);
          
          stmt.prepare(invoiceStbSelectSql +
              " WHERE A.UNIT_ID = :UNIT_ID AND A.INV_NUM = :INV_NUM");
          stmt.setBigDecimal("UNIT_ID",uid);
          stmt.setString("INV_NUM",num);
          ResultSet stb_rs = stmt.executeQuery();
          // Posting consumed the quota; give it back
          while (stb_rs.next()) {
            if (!quota_home.consume(uid, stb_rs.getBigDecimal("STB_UNIT_ID"), 
                  stb_rs.getString("STB_NUM"), num, stb_rs.getBigDecimal("INV_VAL").negate(), errorMessage)) {
              throw new Exception(errorMessage.value);
            }  
          }      	
        }
      
      Object[] args = new Object[] {
          (WaiterFactory.getSession().getContext()).getTopic("OWNER_CODE"),
          num
          };
      SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
      sah.audit(null, "INVOICE_UNPOST", args);
      
      return (recordSets == null) ? true : WaiterFactory.getWaiter(InvoiceHome.class).
             get(key, recordSets, errorMessage);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts the unit's invoices that wait for a workflow step and returns that count, along with
   * the filter used, as a marshalled condition tree. The tree lets a caller run the same filter
   * itself. Failures return false without filling errorMessage and without calling
   * TxUnit.setRollback, since nothing is written.
   */
  public boolean enquireTodo(Object key, String todo, BigDecimal[] ids,
                             VariantHolder<Integer> count, VariantHolder<String> condition,
                             VariantHolder<String> errorMessage) {
    try {
      // The unit id is taken from the key's second element, unlike the other methods, which read
      // it from the first.
      BigDecimal uid = (BigDecimal)((Object[])key)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node;
      // The step is chosen by suffix: TO_CONFIRM counts PG, TO_CHECK counts CN and TO_POST counts
      // CK. Matching uses endsWith, so any prefix before the suffix is accepted.
      if (todo.endsWith("TO_CONFIRM")) {
        node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("PG");
        tree.addChildLast(tree.getRoot(), node);
      }
      else if (todo.endsWith("TO_CHECK")) {
        node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("CN");
        tree.addChildLast(tree.getRoot(), node);
      }
      else if (todo.endsWith("TO_POST")) {
        node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("CK");
        tree.addChildLast(tree.getRoot(), node);
      }
      else {
        node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        tree.addChildLast(tree.getRoot(), node);
      }
      // Cancelled and suspended invoices are never counted, whatever the step, which matches the
      // workflow UPDATEs that refuse them.
      node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      node.setString("F");
      tree.addChildLast(tree.getRoot(), node);

      node = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      node.setString("F");
      tree.addChildLast(tree.getRoot(), node);

      HashMap queryTemplate = new HashMap();
      queryTemplate.put("filter", tree);
      
      // The fixed filter keeps the count to the unit, and the tree arrives through the "filter"
      // entry of the query template. No field map is passed, so the leaf names are used as the
      // bare INV columns.
      ProvideHelper.composeSql(
        stmt,
        "SELECT COUNT(*) AS CNT FROM INV",
        "UNIT_ID = :UNIT_ID", "", "", "", queryTemplate, null);
      stmt.setBigDecimal("UNIT_ID", uid);
      ResultSet rs = stmt.executeQuery();
      // COUNT(*) always yields one row, and the else branch only covers a result set that comes
      // back empty.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      }
      else {
        count.value = 0;
      }
      stmt.close();

      // The same tree used for the count is marshalled, so a client applying condition.value to
      // INV gets the rows that were counted, apart from the unit filter added separately above.
      condition.value = new String(tree.marshal());
      
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
}
