package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RepairSettleOrderWaiter implements RepairSettleOrderHome {

  private static final ResourceBundle resources = ResourceBundle.getBundle(
    RepairSettleOrderWaiter.class.getPackage().getName() + ".Res");
  private static final String headerSql =
    "SELECT "
      + "A.UNIT_ID, "
      + "B.UNIT_CODE, "
      + "B.UNIT_NAME, "
      + "A.RPS_NUM, "
      + "A.DOC_DATE, "
      + "A.UNIT_HIER_ID, "
      + "A.DS_INCLD, "
      + "A.RT_INCLD, "
      + "A.FEE_INCLD, "
      + "A.MON_INCLD, "
      + "A.IS_REV, "
      + "A.TTL_DOC, "
      + "A.OPR_ID, "
      + "I.PRSNL_NUM AS OPR_NUM, "
      + "J.FULL_NAME AS OPR_NAME, "
      + "A.OP_TIME, "
      + "A.CHKR_ID, "
      + "K.PRSNL_NUM AS CHKR_NUM, "
      + "L.FULL_NAME AS CHKR_NAME, "
      + "A.CHK_TIME, "
      + "A.EXTR_ID, "
      + "M.PRSNL_NUM AS EXTR_NUM, "
      + "N.FULL_NAME AS EXTR_NAME, "
      + "A.EXEC_TIME, "
      + "A.EFFECTIVE, "
      + "A.PROGRESS, "
      + "A.SUSPENDED, "
      + "A.CANCELLED, "
      + "A.REMARKS "
    + "FROM "
      + "(((((((RPS A "
        + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.EXTR_ID = M.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";
  private static final String detailQuery =
    "SELECT "
      + "A.RPO_NUM, "
      + "A.REMARKS "
    + "FROM RPS_DTL A ";

  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> msg)
      throws RemoteException {
    try {
      // When the caller passes no holder contents, two empty sets are created: index 0 is the
      // header, index 1 is the detail. Callers rely on this order.
      if (data.value == null)
        data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

      RecordSet header = ((RecordSet[])data.value)[0];
      RecordSet detail = ((RecordSet[])data.value)[1];

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Appending an always-false predicate returns no rows, so only the column metadata is loaded
      // and the header takes the query's shape without reading the table.
      ns.prepare(headerSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), header);

      ns.prepare(detailQuery + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detail);

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  public boolean get(
    Object key,
    VariantHolder<Object> data,
    VariantHolder<String> msg)
      throws RemoteException {
    try {
      // The key must be an Object array holding the unit id at index 0 and the document number at
      // index 1; any other shape fails the cast and is reported through msg.
      BigDecimal oid = (BigDecimal)((Object[])key)[0];
      String num = (String)((Object[])key)[1];
      RecordSet header = null;
      RecordSet detail = null;

      // A null data holder means the caller only wants to know whether the document exists, so no
      // records are loaded and found comes from rs.next().
      if (data != null && data.value == null)
        data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      if (data != null) {
        header = ((RecordSet[])data.value)[0];
        detail = ((RecordSet[])data.value)[1];
      }

      boolean found = false;
      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      ns.prepare(headerSql + " WHERE A.UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM");
      ns.setBigDecimal("UNIT_ID", oid);
      ns.setString("RPS_NUM", num);

      ResultSet rs = ns.executeQuery();

      if (header != null) {

        RecordSetHelper.loadFromResultSet(rs, header);
        found = header.recordCount() > 0;
      }
      else {
        found = rs.next();
      }

      if (detail != null) {
        // The detail query is widened with product class columns for the "RTO" formula under alias
        // "C" before the filter is appended, so the WHERE clause must come after the extension.
        ns.prepare(DocProductClassSQLExtender.extend(
          DocProductClassSQLExtender.getFormula("RTO"), detailQuery, "C") +
          " WHERE A.UNIT_ID = :UNIT_ID AND A.RPS_NUM = :RPS_NUM");
        ns.setBigDecimal("UNIT_ID", oid);
        ns.setString("RPS_NUM", num);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          detail);
      }
      // A missing header still returns false with a formatted message even if detail rows were
      // loaded.
      if (!found) msg.value = MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), num);

      ns.close();

      return found;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  public boolean list(
    Object options,
    VariantHolder<Object> data,
    VariantHolder<String> msg)
      throws RemoteException {
    try {
      AttributeJudger.checkEnabled("RETAIL.REPAIR");
      RecordSet rs = (RecordSet)data.value;
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("RPS_NUM", "A.RPS_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fieldMap.put("DS_INCLD", "A.DS_INCLD");
      fieldMap.put("RT_INCLD", "A.RT_INCLD");
      fieldMap.put("FEE_INCLD", "A.FEE_INCLD");
      fieldMap.put("MON_INCLD", "A.MON_INCLD");
      fieldMap.put("IS_REV", "A.IS_REV");
      fieldMap.put("TTL_DOC", "A.TTL_DOC");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "I.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EXTR_ID", "A.EXTR_ID");
      fieldMap.put("EXTR_NUM", "M.PRSNL_NUM");
      fieldMap.put("EXTR_NAME", "N.FULL_NAME");
      fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");

      // The condition always starts with the unit filter, so the length check before appending "
      // AND " is always true here.
      StringBuffer condBuf = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      BigDecimal oid = (BigDecimal)WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");

      SysUserPaHome sah = (SysUserPaHome)WaiterFactory.getWaiter(
        SysUserPaHome.class);

      // Viewing is checked against the session owner; a failed check is turned into an exception
      // so the catch block reports the message.
      if (!sah.validate(null, "REPAIR_SETTLE_ORDER_VIEW", oid, msg)) {
        throw new Exception( (String)msg.value);
      }
      VariantHolder stdt = new VariantHolder();
      if (!sah.getStartingDate(null, stdt, msg)) {
        throw new Exception( (String)msg.value);
      }
      // A starting date restricts the list to documents dated on or after it; for example 2 March
      // 2024 becomes '20240302', which is passed through the $STRTODATE$ placeholder.
      if (stdt.value != null) {
        if (condBuf.length() > 0) {
          condBuf.append(" AND ");
        }
        condBuf.append(
          "(A.DOC_DATE >= $STRTODATE$('" +
          new SimpleDateFormat("yyyyMMdd").
          format( (Date)stdt.value) + "'))");
      }

      NamedStatement ns = new NamedStatement(
        TxUnit.getConnection());

      // Results are ordered by A.RPS_NUM; fieldMap turns the caller's field names in options into
      // qualified columns from the joined tables.
      ProvideHelper.composeSql(ns, headerSql,
                               condBuf.toString(), "",
                               "", "A.RPS_NUM", options,
                               fieldMap);
      ns.setBigDecimal("UNIT_ID", oid);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

  public boolean add(
    Object key,
    Object data,
    VariantHolder<Object> res,
    VariantHolder<Object> recs,
    VariantHolder<String> msg)
      throws RemoteException {
    try {

      DeltaRecordSet header =
        ((DeltaRecordSet[])data)[0];
      DeltaRecordSet detail =
        ((DeltaRecordSet[])data)[1];

      // Exactly one header row in the inserted state (1) is required; anything else is rejected
      // before any numbering or writes happen.
      if (header.recordCount() != 1
          || header.getState(0) != 1) {
        throw new IllegalArgumentException();
      }
      BigDecimal oid = (BigDecimal)WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");

      SysUserPaHome sah = (SysUserPaHome)WaiterFactory.getWaiter(
        SysUserPaHome.class);

      // Adding is checked against Global.UNKNOWN_ID rather than the owner, unlike listing.
      if (!sah.validate(null, "REPAIR_SETTLE_ORDER_ADD", Global.UNKNOWN_ID, msg)) {
        throw new Exception( (String)msg.value);
      }
      String num = null;

      // A number supplied in key[1] is used as is; otherwise one is fetched from the "RPS_NUM"
      // sequence for the owner, which consumes it even if the save later fails.
      if (key != null && ((Object[])key)[1] != null) {
        num = (String)((Object[])key)[1];
      }
      else {
        SysRefNumberHome srh = (SysRefNumberHome)WaiterFactory.getWaiter(
          SysRefNumberHome.class);
        num = (String)srh.fetch("RPS_NUM", oid, 1);

      }
      // The new key is returned as {owner id, number}, the same shape get() expects.
      res.value = new Object[] {oid, num};
      Date currTime = ( (SysInformationHome)WaiterFactory.getWaiter(
        SysInformationHome.class)
                       ).now();

      // The document date is filled with the server time only when the client left it empty.
      if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
        header.getNewRecord(0).getField("DOC_DATE").setDate(currTime);
      }

      // Operator fields come from the session, overriding anything the client sent, and the new
      // document starts not effective, not suspended, not cancelled, with progress "PG".
      header.getNewRecord(0).getField("OPR_ID").setNumber(
        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      header.getNewRecord(0).getField("OPR_NUM").setString(
        (String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      header.getNewRecord(0).getField("OPR_NAME").setString(
        (String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      header.getNewRecord(0).getField("OP_TIME").setTimestamp(currTime);
      header.getNewRecord(0).getField("EFFECTIVE").setString("F");
      header.getNewRecord(0).getField("SUSPENDED").setString("F");
      header.getNewRecord(0).getField("PROGRESS").setString("PG");
      header.getNewRecord(0).getField("CANCELLED").setString("F");

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      HashMap fieldValueMap = new HashMap();

      fieldValueMap.put("UNIT_ID", oid);
      fieldValueMap.put("RPS_NUM", num);

      rh.foreignKeyValues = fieldValueMap;
      rh.table = "RPS";
      rh.option = 1;
      // Checker and executor fields are left out of the insert because they belong to later steps.
      rh.omitFields = new String[] {
        "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};

      rh.save(header);

      // The same helper is reused for the detail table; the foreign key map is refilled so every
      // detail row gets the header's unit id and number.
      if (detail.recordCount() > 0) {
        rh.table = "RPS_DTL";
        fieldValueMap.clear();
        fieldValueMap.put("UNIT_ID", oid);
        fieldValueMap.put("RPS_NUM", num);
        rh.foreignKeyValues = fieldValueMap;

        rh.save(detail);
      }

      // The saved header and detail are copied into fresh delta sets so the caller receives the
      // values set on the server, such as the operator and status fields.
      DeltaRecordSet[] dataDrs = new DeltaRecordSet[] {
        new DeltaRecordSet(), new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(header, dataDrs[0]);
      RecordSetHelper.saveToDeltaRecordSet(detail, dataDrs[1]);

      recs.value = dataDrs;

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      return false;
    }
  }

}
