package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class InternalOrderWaiter implements InternalOrderHome {

  /*
   * Lists internal orders of the current owner, restricted by the user's
   * warehouse privileges and starting date.
   */
  @Override
  public boolean list(Object key, VariantHolder<Object> rs /*
                                                            * RecordSet
                                                            * OUT
                                                            */, VariantHolder<String> errMsg /*
                                                                                             * String
                                                                                             * OUT
                                                                                             */)
      throws RemoteException {
    try {
      RecordSet rsl = (RecordSet) rs.value;
      // Build field map...
      HashMap fieldMap = new HashMap();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("IBO_NUM", "A.IBO_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("IBC_NUM", "A.IBC_NUM");
      fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "F.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "G.UNIT_NAME");
      fieldMap.put("DR_DIFF_JGD", "C.DR_DIFF_JGD");
      fieldMap.put("MULTI_IMPL", "C.MULTI_IMPL");
      fieldMap.put("IMPL_BY_INS", "C.IMPL_BY_INS");
      fieldMap.put("IS_SPOT", "C.IS_SPOT");
      fieldMap.put("SPL_ENABLED", "C.SPL_ENABLED");
      fieldMap.put("DELIV_MTHD", "A.DELIV_MTHD");
      fieldMap.put("DELIV_PSTD", "A.DELIV_PSTD");
      fieldMap.put("DELIV_PVN", "A.DELIV_PVN");
      fieldMap.put("DELIV_CTY", "A.DELIV_CTY");
      fieldMap.put("DELIV_DIST", "A.DELIV_DIST");
      fieldMap.put("DELIV_ADDR", "A.DELIV_ADDR");
      fieldMap.put("RCVR_NAME", "A.RCVR_NAME");
      fieldMap.put("RCVR_TEL_NUM", "A.RCVR_TEL_NUM");
      fieldMap.put("BXI_ENABLED", "A.BXI_ENABLED");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_BOX", "A.TTL_BOX");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("TTL_TAX", "A.TTL_TAX");
      fieldMap.put("TTL_MKV", "A.TTL_MKV");
      fieldMap.put("TTL_WGT", "A.TTL_WGT");
      fieldMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
      fieldMap.put("TTL_DELIV_BOX", "A.TTL_DELIV_BOX");
      fieldMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
      fieldMap.put("TTL_DELIV_TAX", "A.TTL_DELIV_TAX");
      fieldMap.put("TTL_DELIV_MKV", "A.TTL_DELIV_MKV");
      fieldMap.put("TTL_DELIV_WGT", "A.TTL_DELIV_WGT");
      fieldMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
      fieldMap.put("TTL_RCV_BOX", "A.TTL_RCV_BOX");
      fieldMap.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
      fieldMap.put("TTL_RCV_TAX", "A.TTL_RCV_TAX");
      fieldMap.put("TTL_RCV_MKV", "A.TTL_RCV_MKV");
      fieldMap.put("TTL_RCV_WGT", "A.TTL_RCV_WGT");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "J.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "K.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "L.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "M.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      StringBuffer conds = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      VariantHolder allExamined = new VariantHolder();
      VariantHolder exaResults = new VariantHolder();
      SysUserPaHome userPA = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      // add data privilege
      if (!userPA.examine(null, "INTERNAL_ORDER_VIEW", allExamined, exaResults, errMsg)) {
        // A failed privilege lookup aborts the list with the lookup's own message.
        throw new Exception((String) errMsg.value);
      }

      if (!(Boolean) allExamined.value) {
        BigDecimal[] ids = (BigDecimal[]) exaResults.value;

        // conds always starts with the UNIT_ID term, so this check always adds the AND.
        if (conds.length() > 0) {
          conds.append(" AND ");
        }

        StringBuffer bfIds = new StringBuffer();

        // An empty id array leaves bfIds empty and produces "IN ()" in the condition, which the
        // database is likely to reject.
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) {
            bfIds.append(",");
          }

          bfIds.append(ids[i]);
        }

        String fieldName = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
            .getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

        // The privilege terms are wrapped in parentheses so that the OR branch cannot escape the
        // UNIT_ID condition and the date condition joined to it by AND.
        conds.append("(");

        if (fieldName.equals("DELIVER")) {
          conds.append("A.DELIV_WAREH_ID IN (");
          conds.append(bfIds + ")");
        } else if (fieldName.equals("RECEIVER")) {
          conds.append("A.RCV_WAREH_ID IN (");
          conds.append(bfIds + ")");
        } else if (fieldName.equals("DELIVER AND RECEIVER")) {
          conds.append("A.DELIV_WAREH_ID IN (");
          conds.append(bfIds + ") ");
          conds.append("AND A.RCV_WAREH_ID IN (");
          conds.append(bfIds + ")");
        } else { // any other value: deliver or receiver
          conds.append("A.DELIV_WAREH_ID IN (");
          conds.append(bfIds + ") ");
          conds.append("OR A.RCV_WAREH_ID IN (");
          conds.append(bfIds + ")");
        }

        conds.append(")");
      }

      // add date privilege
      VariantHolder result = new VariantHolder();

      // The user's starting date limits the list to documents dated on or after it. A null date
      // leaves the date unrestricted.
      if (!userPA.getStartingDate(null, result, errMsg)) {
        throw new Exception((String) errMsg.value);
      }

      Date start_date = (Date) result.value;

      if (start_date != null) {
        if (conds.length() > 0) {
          conds.append(" AND ");
        }

        // The date is embedded as a yyyyMMdd literal, for example 20240105, and converted by the
        // $STRTODATE$ macro instead of a bound parameter.
        conds.append("(A.DOC_DATE >= $STRTODATE$('"
            + new SimpleDateFormat("yyyyMMdd").format(start_date)
            + "'))");
      }

      // fieldMap lets the filter and order keys supplied in key refer to the output column names;
      // each one maps to the qualified source column.
      ProvideHelper
          .composeSql(
              ns,
              "SELECT A.UNIT_ID,"
                  + " B.UNIT_CODE,"
                  + " B.UNIT_NAME,"
                  + " A.IBO_NUM,"
                  + " A.DOC_DATE,"
                  + " A.IBC_NUM,"
                  + " A.DELIV_WAREH_ID,"
                  + " D.UNIT_NUM AS DELIV_WAREH_NUM,"
                  + " E.UNIT_NAME AS DELIV_WAREH_NAME,"
                  + " E1.OWNER_ID AS DELIV_WAREH_OWNER_ID,"
                  + " A.RCV_WAREH_ID,"
                  + " F.UNIT_NUM AS RCV_WAREH_NUM,"
                  + " G.UNIT_NAME AS RCV_WAREH_NAME,"
                  + " A.IBO_KIND,"
                  + " C.DR_DIFF_JGD,"
                  + " C.MULTI_IMPL,"
                  + " C.IMPL_BY_INS,"
                  + " C.IS_SPOT,"
                  + " C.SPL_ENABLED,"
                  + " A.DELIV_MTHD,"
                  + " A.DELIV_PSTD,"
                  + " A.DELIV_PVN,"
                  + " A.DELIV_CTY,"
                  + " A.DELIV_DIST,"
                  + " A.DELIV_ADDR,"
                  + " A.RCVR_NAME,"
                  + " A.RCVR_TEL_NUM,"
                  + " C.PLAN_CTRL,"
                  + " A.BXI_ENABLED,"
                  + " A.TTL_QTY,"
                  + " A.TTL_BOX,"
                  + " A.TTL_VAL,"
                  + " A.TTL_TAX,"
                  + " A.TTL_MKV,"
                  + " A.TTL_WGT,"
                  + " A.TTL_DELIV_QTY,"
                  + " A.TTL_DELIV_BOX,"
                  + " A.TTL_DELIV_VAL,"
                  + " A.TTL_DELIV_TAX,"
                  + " A.TTL_DELIV_MKV,"
                  + " A.TTL_DELIV_WGT,"
                  + " A.TTL_RCV_QTY,"
                  + " A.TTL_RCV_BOX,"
                  + " A.TTL_RCV_VAL,"
                  + " A.TTL_RCV_TAX,"
                  + " A.TTL_RCV_MKV,"
                  + " A.TTL_RCV_WGT,"
                  + " A.OPR_ID,"
                  + " J.PRSNL_NUM AS OPR_NUM,"
                  + " K.FULL_NAME AS OPR_NAME,"
                  + " A.OP_TIME,"
                  + " A.CHKR_ID,"
                  + " L.PRSNL_NUM AS CHKR_NUM,"
                  + " M.FULL_NAME AS CHKR_NAME,"
                  + " A.CHK_TIME,"
                  + " A.EFFECTIVE,"
                  + " A.PROGRESS,"
                  + " A.SUSPENDED,"
                  + " A.CANCELLED,"
                  + " A.REMARKS"
                  + " FROM (((((((("
                  + "((((IBO A"
                  + " INNER JOIN SYS_UNIT B"
                  + " ON (A.UNIT_ID = B.UNIT_ID)) "
                  + "LEFT OUTER JOIN IBC C"
                  + " ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) "
                  + "LEFT OUTER JOIN "
                  + "WAREH E1"
                  + " ON (A.DELIV_WAREH_ID = E1.WAREH_ID)) "
                  + "LEFT OUTER JOIN SYS_UNIT_OWNER D"
                  + " ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) "
                  + "LEFT OUTER JOIN SYS_UNIT E"
                  + " ON (A.DELIV_WAREH_ID = E.UNIT_ID)) "
                  + "LEFT OUTER JOIN "
                  + "WAREH G1"
                  + " ON (A.RCV_WAREH_ID = G1.WAREH_ID)) "
                  + "LEFT OUTER JOIN SYS_UNIT_OWNER F"
                  + " ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) "
                  + "LEFT OUTER JOIN SYS_UNIT G"
                  + " ON (A.RCV_WAREH_ID = G.UNIT_ID)) "
                  + "LEFT OUTER JOIN SYS_PRSNL_OWNER J"
                  + " ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) "
                  + "LEFT OUTER JOIN SYS_PRSNL K"
                  + " ON (A.OPR_ID = K.PRSNL_ID)) "
                  + "LEFT OUTER JOIN SYS_PRSNL_OWNER L"
                  + " ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID)) "
                  + "LEFT OUTER JOIN SYS_PRSNL M"
                  + " ON (A.CHKR_ID = M.PRSNL_ID))", conds.toString(), "", "",
              "IBO_NUM", key, fieldMap);
      // UNIT_ID is bound to the session owner, so only the current owner's orders are ever listed.
      ns.setBigDecimal("UNIT_ID",
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsl);
      ns.close();

      return true;
    } catch (Exception ex) {
      // Errors are reported through errMsg and a false return. The list performs no writes, so
      // nothing is rolled back here.
      ExceptionFormat.format(ex, errMsg);
    }

    return false;
  }

  /*
   * Checks the user's privilege, numbers and saves a new order with its detail,
   * BXI and attribute records, then starts the contract's admeasurement.
   */
  @Override
  public boolean add(Object fixas /* UnitIdDocNum */, Object rs /* DeltaRecordSet[4] IN */, VariantHolder<Object> fix /*
                                                                                                                               * UnitIdDocNum
                                                                                                                               * OUT
                                                                                                                               */, VariantHolder<Object> saveResult /* DeltaRecordSet[4] OUT */, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      // A fourth attribute set is optional; arrays of length 3 leave drsattr null, and attributes
      // are then skipped.
      DeltaRecordSet drsmaster = ((DeltaRecordSet[]) rs)[0], drsdetail = ((DeltaRecordSet[]) rs)[1], drsbxi = ((DeltaRecordSet[]) rs)[2], drsattr =
          ((DeltaRecordSet[]) rs).length > 3 ? ((DeltaRecordSet[]) rs)[3] : null;

      // The master set must hold exactly one row in state 1; every later step reads and writes row
      // 0 of its new record, so any other shape is rejected before anything is saved.
      if (drsmaster.recordCount() != 1 || drsmaster.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      //判断当前用户是否有新增权限
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      String fieldName = sysParameterHome
          .getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

      if (fieldName
          .equals("DELIVER")) {
        if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
            0).getField("DELIV_WAREH_ID").getNumber(), errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (fieldName.equals("RECEIVER")) {
        if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
            0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (fieldName.equals("DELIVER AND RECEIVER")) {
        // With the short-circuit OR, the receiving warehouse is checked only after the delivering
        // one passes, so errMsg reports the first failure.
        if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
            0).getField("DELIV_WAREH_ID").getNumber(), errMsg)
            || !sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster
              .getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
          throw new Exception((String) errMsg.value);
        }
      } else if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
          0).getField("DELIV_WAREH_ID").getNumber(), errMsg)
          && !sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster
            .getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
        throw new Exception((String) errMsg.value);
      }

      BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      String doc_num = null;

      // A caller-supplied document number in fixas[1] takes precedence; otherwise the next IBO_NUM
      // for the owner is fetched. fixas[0] is ignored, and the owner always comes from the
      // session.
      if (fixas != null && ((Object[]) fixas)[1] != null) {
        doc_num = (String) ((Object[]) fixas)[1];
      } else {
        doc_num = (String) ((SysRefNumberHome) WaiterFactory
            .getWaiter(SysRefNumberHome.class)).fetch("IBO_NUM", owner_id, 1);
      }

      // The key is handed back before saving, so the caller sees it even though a later failure
      // rolls the transaction back.
      fix.value = new Object[] { owner_id, doc_num };

      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

      // Only DOC_DATE and BXI_ENABLED keep client values when they are given; the operator, time
      // and status fields below are always overwritten.
      if (drsmaster.getNewRecord(0).getField("DOC_DATE").isNull()) {
        drsmaster.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      if (drsmaster.getNewRecord(0).getField("BXI_ENABLED").isNull()) {
        drsmaster.getNewRecord(0).getField("BXI_ENABLED").setString("F");
      }

      // Totals start at zero so that a new order without detail or box rows is stored with zero
      // totals instead of the client's values.
      drsmaster.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      drsmaster.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      drsmaster.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      drsmaster.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
      drsmaster.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
      // weight total is optional in the record
      RecordField f = drsmaster.getNewRecord(0).getField("TTL_WGT");

      // The same RecordField reference f is reused when the weight is set after the detail save.
      if (f != null) {
        f.setNumber(BigDecimal.ZERO);
      }

      drsmaster.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      drsmaster.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession()
          .getContext().getTopic("USER_NUMBER"));
      drsmaster.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession()
          .getContext().getTopic("USER_NAME"));
      drsmaster.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      drsmaster.getNewRecord(0).getField("EFFECTIVE").setString("F");
      // A new order always starts as not effective, in progress "PG", not suspended and not
      // cancelled.
      drsmaster.getNewRecord(0).getField("PROGRESS").setString("PG");
      drsmaster.getNewRecord(0).getField("SUSPENDED").setString("F");
      drsmaster.getNewRecord(0).getField("CANCELLED").setString("F");

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();

      rh.table = "IBO";
      rh.option = 1;

      HashMap foreignKeyValues = new HashMap();

      foreignKeyValues.put("UNIT_ID", owner_id);
      foreignKeyValues.put("IBO_NUM", doc_num);
      rh.foreignKeyValues = foreignKeyValues;

      // Delivery, receipt and checker values are left out of the insert. They are not taken from
      // the client when an order is created.
      rh.omitFields = new String[] { "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
          "TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_WGT", "TTL_RCV_QTY", "TTL_RCV_BOX",
          "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_WGT", "CHKR_ID", "CHK_TIME" };

      rh.save(drsmaster);

      if (drsdetail.recordCount() > 0) {
        rh.table = "IBO_DTL";
        rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
            "RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV" };
        rh.save(drsdetail);

        ResolveHelper.Aggregate[] ags =
            new ResolveHelper.Aggregate[] {
                new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
                new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
                new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV")
            };

        // Aggregates run after the detail rows are saved, so the sums come from the stored IBO_DTL
        // rows of this order. vals follow the order of ags: QTY, VAL, TAX, MKV.
        Object[] vals = rh.aggregate(ags, "IBO");

        // The weight is computed separately from the saved detail quantities and written to
        // TTL_WGT only when the record has that field.
        BigDecimal wgt =
            DocumentCalculator.weigh(TxUnit.getConnection(), "IBO", "IBO_DTL", new String[] {
                "UNIT_ID", "IBO_NUM" }, new Object[] {
                owner_id, doc_num }, "TTL_WGT", "QTY");

        // The totals written here go only into the in-memory master record returned to the caller.
        // The row already saved to IBO is not rewritten by this assignment.
        if (drsmaster.recordCount() == 1) {
          drsmaster.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vals[0]);
          drsmaster.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) vals[1]);
          drsmaster.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) vals[2]);
          drsmaster.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) vals[3]);

          if (f != null) {
            f.setNumber(wgt);
          }
        }
      }

      if (drsbxi.recordCount() > 0) {
        rh.table = "IBO_BXI";
        rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };
        // The listener is attached only while the box rows are saved and then cleared, so the
        // later DOC_ATTR save runs without it.
        rh.listener =
            ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
        rh.save(drsbxi);
        rh.listener = null;

        ResolveHelper.Aggregate[] ags =
            new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "BOX",
                "TTL_BOX") };

        Object[] vals = rh.aggregate(ags, "IBO");

        if (drsmaster.recordCount() == 1) {
          drsmaster.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vals[0]);
        }
      }

      // Save Document Attribute
      if (drsattr != null && drsattr.recordCount() > 0) {
        rh.table = "DOC_ATTR";

        // The same map object is still held by rh, so it is cleared and refilled with the
        // attribute keys. Detail and box rows have already been saved with UNIT_ID and IBO_NUM.
        foreignKeyValues.clear();
        foreignKeyValues.put("DOC_TYPE", "IBO");
        foreignKeyValues.put("DOC_UNIT_ID", owner_id);
        foreignKeyValues.put("DOC_NUM", doc_num);
        rh.foreignKeyValues = foreignKeyValues;
        rh.save(drsattr);
      }

      // 启动对账的业务逻辑 begin...
      String ibcNum = drsmaster.getNewRecord(0).getField("IBC_NUM").getString();

      // The contract admeasurement for this order's IBC_NUM starts inside the same transaction, so
      // its failure rolls back the whole add.
      if (!((InternalContractHome) WaiterFactory.getWaiter(InternalContractHome.class))
          .startAdmeasure(new Object[] { owner_id, ibcNum }, false, errMsg)) {
        throw new Exception((String) errMsg.value);
      }
      // 启动对账的业务逻辑 end...

      WedgeManager.run(InternalOrderWaiter.class.getName() + ".add", fix.value);

      // saveResult is optional. The attribute slot stays an empty DeltaRecordSet when no attribute
      // set was passed.
      if (saveResult != null) {
        DeltaRecordSet[] drss =
            new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet()
            };

        RecordSetHelper.saveToDeltaRecordSet(drsmaster, drss[0]);
        RecordSetHelper.saveToDeltaRecordSet(drsdetail, drss[1]);
        RecordSetHelper.saveToDeltaRecordSet(drsbxi, drss[2]);

        if (drsattr != null) {
          RecordSetHelper.saveToDeltaRecordSet(drsattr, drss[3]);
        }

        saveResult.value = drss;
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      // Any failure, including a refused privilege, marks the transaction for rollback so that no
      // partially saved order remains.
      TxUnit.setRollback();
    }

    return false;
  }
}
