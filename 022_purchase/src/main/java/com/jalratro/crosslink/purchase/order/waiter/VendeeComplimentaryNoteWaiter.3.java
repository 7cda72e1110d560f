package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 客户采购赠品单Waiter实现类。
 */

public class VendeeComplimentaryNoteWaiter implements
    VendeeComplimentaryNoteHome {
  public boolean list(Object key, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // ------------------------------------------------| 取上下文、变量声明和初始化 |------------------------------------------------

      RecordSet rs = (RecordSet) recordSetHolder.value;

      // ------------------------------------------------| 缺省字段映射配置 |----------------------------------------------------

      HashMap fieldMap = new HashMap();

      // Maps each result column name to its qualified source expression so that conditions in key
      // can be written with the plain names; the aliases must match the joins in the SELECT below.
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("CPE_NUM", "A.CPE_NUM");
      fieldMap.put("CPN_NUM", "A.CPN_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("CPE_TYPE", "A.CPE_TYPE");
      fieldMap.put("CPN_TYPE", "B.CPN_TYPE");

      fieldMap.put("VENDER_ID", "B.VENDER_ID");
      fieldMap.put("VENDER_NUM", "R.UNIT_NUM");
      fieldMap.put("VENDER_NAME", "F.UNIT_NAME");

      fieldMap.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
      fieldMap.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
      fieldMap.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");
      fieldMap.put("VDE_INVD", "B.VDE_INVD");

      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN");
      fieldMap.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK");
      fieldMap.put("CPE_GEN", "B.CPE_GEN");

      fieldMap.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
      fieldMap.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
      fieldMap.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
      fieldMap.put("VDR_INVD", "B.VDR_INVD");
      fieldMap.put("CPR_GEN", "B.CPR_GEN");
      fieldMap.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN");
      fieldMap.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK");
      fieldMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
      fieldMap.put("DELIV_MTHD", "B.DELIV_MTHD");
      fieldMap.put("DELIV_PSTD", "B.DELIV_PSTD");
      fieldMap.put("DELIV_ADDR", "B.DELIV_ADDR");
      fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");

      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_BOX", "B.TTL_BOX");
      fieldMap.put("TTL_VAL", "B.TTL_VAL");
      fieldMap.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
      fieldMap.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
      fieldMap.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
      fieldMap.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
      fieldMap.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
      fieldMap.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");

      fieldMap.put("OPR_ID", "B.OPR_ID");
      fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "B.OP_TIME");
      fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMap.put("PROGRESS", "B.PROGRESS");
      fieldMap.put("CANCELLED", "B.CANCELLED");
      fieldMap.put("REMARKS", "B.REMARKS");

      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");

      SysParameterHome sysParameterWaiter = (SysParameterHome)
          WaiterFactory.getWaiter(SysParameterHome.class);

      String dataPrivilegeField = sysParameterWaiter.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      // ------------------------------------------------| 数据选择 |------------------------------------------------------------

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Every query is limited to the session owner's unit; the :UNIT_ID parameter is bound just
      // before execution.
      StringBuffer filter = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

      VariantHolder allHolder = new VariantHolder();
      VariantHolder idsHolder = new VariantHolder();

      SysUserPaHome sysUserPaWaiter = (SysUserPaHome)
          WaiterFactory.getWaiter(SysUserPaHome.class);

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // Fails the whole listing if the view privilege check itself fails; allHolder and idsHolder
      // are only read after a successful check.
      if (! sysUserPaWaiter.examine(null, "VENDEE_COMPLIMENTARY_NOTE_VIEW",
                                    allHolder, idsHolder, errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      // When the user may view all data, no ID restriction is added and only the owner unit and
      // starting-date filters apply.
      if (! ( (Boolean) allHolder.value).booleanValue()) {
        BigDecimal[] ids = (BigDecimal[]) idsHolder.value;

        // The filter always starts with the UNIT_ID condition, so this length check is always true
        // here; it keeps the AND joining correct if that base condition is ever removed.
        if (filter.length() > 0) {
          filter.append(" AND ");
        }

        StringBuffer buf = new StringBuffer();

        // Joins the permitted IDs with commas, e.g. {3, 7, 12} gives "3,7,12". An empty array
        // yields "IN ()", which the database will reject or match nothing, so the caller's
        // privilege setup decides whether a restricted user sees any rows.
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) {
            buf.append(",");
          }

          buf.append(ids[i]);
        }

        filter.append("(");

        // The default branch ORs the two ID lists, so any setting other than these three strings
        // grants rows matching either column; "VENDER AND WAREHOUSE" instead requires both columns
        // to be in the same ID list. dataPrivilegeField must not be null here, since equals is
        // called on it.
        if (dataPrivilegeField.equals("VENDER")) {
          filter.append("B.VENDER_ID IN (");
          filter.append(buf+")");
        } else if (dataPrivilegeField.equals("WAREHOUSE")) {
          filter.append("B.RCV_WAREH_ID IN (");
          filter.append(buf+")");
        } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
          filter.append("B.VENDER_ID IN (");
          filter.append(buf+") ");
          filter.append("AND B.RCV_WAREH_ID IN (");
          filter.append(buf+")");
        } else { // any other value: vender or warehouse
          filter.append("B.VENDER_ID IN (");
          filter.append(buf+") ");
          filter.append("OR B.RCV_WAREH_ID IN (");
          filter.append(buf+")");
        }

        filter.append(")");
      }

      VariantHolder dateHolder = new VariantHolder();

      if (! sysUserPaWaiter.getStartingDate(null, dateHolder, errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      // A null starting date means no lower bound on document date.
      if (dateHolder.value != null) {
        if (filter.length() > 0) {
          filter.append(" AND ");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        // The starting date is formatted as yyyyMMdd, e.g. a date in March 5 of some year becomes
        // its eight digits like 20xx0305, and wrapped in the $STRTODATE$ macro, which composeSql
        // is expected to turn into the database's own string-to-date call.
        filter.append("(B.DOC_DATE >= $STRTODATE$('");
        filter.append(sdf.format( (Date) dateHolder.value));
        filter.append("'))");
      }

      // Each LEFT OUTER JOIN keeps the row when the lookup is missing, so descriptive columns such
      // as names and numbers may come back null; only CPN and the owner unit C are required by
      // INNER JOINs. The nested parentheses count must equal the number of joins.
      ProvideHelper.composeSql(
          ns,
          "SELECT A.UNIT_ID, " +
          "C.UNIT_CODE, " +
          "C.UNIT_NAME, " +
          "A.CPE_NUM, " +
          "A.CPN_NUM, " +
          "B.DOC_DATE, " +
          "A.CPE_TYPE, " +
          "B.CPN_TYPE, " +

          "B.VENDER_ID, " +
          "F.UNIT_NAME AS VENDER_NAME, " +
          "R.UNIT_NUM AS VENDER_NUM, " +

          "B.VDE_FSCL_UNIT_ID, " +
          "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
          "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
          "B.RCV_WAREH_ID, " +
          "D.UNIT_NUM AS RCV_WAREH_NUM, " +
          "E.UNIT_NAME AS RCV_WAREH_NAME, " +
          "B.VDE_INVD, " +
          "B.CPE_AUTO_GEN, " +
          "B.CPE_GEN, " +
          "B.CPE_AUTO_CHK, " +

          "B.VDR_FSCL_UNIT_ID, " +
          "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
          "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
          "B.DELIV_WAREH_ID, " +
          "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
          "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
          "B.VDR_INVD, " +
          "B.CPR_GEN, " +
          "B.CPR_AUTO_GEN, " +
          "B.CPR_AUTO_CHK, " +
          "B.DR_DIFF_JGD, " +
          "B.DELIV_MTHD, " +
          "B.DELIV_PSTD, " +
          "B.DELIV_ADDR, " +
          "B.BXI_ENABLED, " +

          "B.TTL_QTY, " +
          "B.TTL_BOX, " +
          "B.TTL_VAL, " +
          "B.TTL_DELIV_QTY, " +
          "B.TTL_DELIV_BOX, " +
          "B.TTL_DELIV_VAL, " +
          "B.TTL_RCV_QTY, " +
          "B.TTL_RCV_BOX, " +
          "B.TTL_RCV_VAL, " +

          "B.OPR_ID, " +
          "J.PRSNL_CODE AS OPR_CODE, " +
          "J.FULL_NAME AS OPR_NAME, " +
          "B.OP_TIME, " +
          "B.EFFECTIVE, " +
          "B.PROGRESS, " +
          "B.CANCELLED, " +
          "B.REMARKS, " +

          "A.CHKR_ID, " +
          " K.PRSNL_NUM AS CHKR_NUM, " +
          "L.FULL_NAME AS CHKR_NAME, " +
          "A.CHK_TIME, " +
          "A.SUSPENDED " +
          " FROM ((((((((((((((( " +
          "CPE A " +
          "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
          "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +

          "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +

          "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) " +

          "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +

          "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +

          "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))",
          // select ... from
          filter.toString(), // where
          "", // start with
          "", // connect by
          "A.CPE_NUM", // order by
          key, // where key
          fieldMap // field map
          );

      // Bound after composeSql because the named parameter only exists once the statement text has
      // been built.
      ns.setBigDecimal("UNIT_ID", ownerId);

      ResultSet resultSet = ns.executeQuery();

      // Results go into the RecordSet the caller passed in recordSetHolder; no new set is created.
      RecordSetHelper.loadFromResultSet(resultSet, rs);

      // ------------------------------------------------| 返回成功 |--------------------------------------------------

      return true;
    } catch (Exception e) {
      // Any failure, including privilege or parameter errors, is reported through errorHolder with
      // a false return rather than thrown.
      ExceptionFormat.format(e, errorHolder);

      return false;
    }
  }
}
