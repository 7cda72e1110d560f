/*
 * Serves the IBI document: it reads the header, detail lines, box lines and document attributes
 * into record sets, saves client edits from delta record sets, and moves the document through a
 * status life cycle. Every read and write goes through NamedStatement or ResolveHelper on TxUnit's
 * connection, so all calls in one request share that connection. Each mutating method calls
 * TxUnit.setRollback when it fails. PROGRESS follows 'PG', 'CN', 'CK', 'CL': confirm and redo move
 * between PG and CN, check and uncheck between CN and CK, and close and reuse between CK and CL.
 * SUSPENDED and CANCELLED are separate 'T'/'F' flags that block those moves. Rights are validated
 * per warehouse according to the INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD parameter, and most
 * actions end with audits or broadcasts, a WedgeManager call and an optional reload through get.
 */
package com.jalratro.crosslink.internalbusiness.intent.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.econnect.util.WedgeManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state. Every method takes its key as Object[]{unit id BigDecimal, document
 * number String} and opens its own NamedStatement. Failure is reported through the error holder
 * and a false result, except in get, which throws RemoteException.
 */
public class InternalIntentWaiter implements InternalIntentHome {

  /**
   * Header query for IBI with display columns joined in: the unit's code and name, and each
   * warehouse's number and name. A warehouse number comes from SYS_UNIT_OWNER, matched on the
   * warehouse's own OWNER_ID. Operator and checker numbers match the document's UNIT_ID as owner.
   * All joins after the unit are outer, so a missing warehouse, person, TFR or category leaves
   * those columns null instead of dropping the row. The string ends in a space and has no WHERE,
   * so each caller appends its own.
   */
  private static final String HEADER_SQL =
    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.IBI_NUM, A.DOC_DATE,"
      + " A.IBI_TYPE, A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM,"
      + " D.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID,"
      + " E.UNIT_NUM AS RCV_WAREH_NUM, F.UNIT_NAME AS RCV_WAREH_NAME,"
      + " A.TFR_NUM, O.TFR_NAME, O.TTL_ELTD_QTY, A.RQD_CTRL, A.REQD_DATE, "
      + " A.BXI_ENABLED, A.PROD_CAT_ID, CA.PROD_CAT_NAME, A.ORD_TYPE, A.TTL_QTY,"
      + " A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.OPR_ID,"
      + " K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME,"
      + " A.CHKR_ID, M.PRSNL_NUM AS CHKR_NUM, N.FULL_NAME AS CHKR_NAME,"
      + " A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED,"
      + " A.REMARKS, A.IBC_ATTR_1, A.IBC_ATTR_2"
      + " FROM (((((((((((((IBI A INNER JOIN SYS_UNIT B ON"
      + " (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH D1 ON"
      + " (A.DELIV_WAREH_ID = D1.WAREH_ID))"
      + " LEFT OUTER JOIN SYS_UNIT_OWNER C ON"
      + " (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID))"
      + " LEFT OUTER JOIN SYS_UNIT D ON"
      + " (A.DELIV_WAREH_ID = D.UNIT_ID))"
      + " LEFT OUTER JOIN WAREH F1 ON"
      + " (A.RCV_WAREH_ID = F1.WAREH_ID))"
      + " LEFT OUTER JOIN SYS_UNIT_OWNER E ON"
      + " (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID = E.OWNER_ID))"
      + " LEFT OUTER JOIN SYS_UNIT F ON"
      + " (A.RCV_WAREH_ID = F.UNIT_ID))"
      + " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON"
      + " (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID))"
      + " LEFT OUTER JOIN SYS_PRSNL L ON"
      + " (A.OPR_ID = L.PRSNL_ID))"
      + " LEFT OUTER JOIN SYS_PRSNL_OWNER M ON"
      + " (A.CHKR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID))"
      + " LEFT OUTER JOIN SYS_PRSNL N ON"
      + " (A.CHKR_ID = N.PRSNL_ID))"
      + " LEFT OUTER JOIN TFR O ON" + " (A.TFR_NUM = O.TFR_NUM))"
      + " LEFT OUTER JOIN PROD_CAT CA ON" + " (A.PROD_CAT_ID = CA.PROD_CAT_ID)) ";

  /**
   * Detail-line query with product and class columns plus ELECTED from the TFR bound to :TFR_NUM.
   * Subquery E lists that TFR's lines, and a detail row joins when the class matches and, for each
   * of color, edition and spec, either the values agree or the TFR's MULTI_ flag is 'F', which
   * drops that attribute from the match. With TFR_NUM null, E is empty and ELECTED comes back null
   * on every row.
   */
  private static final String DETAIL_SQL =
    "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE,"
      + " C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
      + " A.LINE_NUM, A.ROW_NUM, A.REQD_DATE, A.UNIT_PRICE, A.TAX_RATE, A.FNL_PRICE, A.DISC_RATE, A.MK_UNIT_PRICE,"
      + " A.QTY, A.VAL, A.TAX, A.MKV, A.REMARKS, E.ELECTED"
      + " FROM ((((IBI_DTL A INNER JOIN PRODUCT B ON" + " (A.PROD_ID = B.PROD_ID))"
      + " INNER JOIN PROD_CLS C ON" + " (B.PROD_CLS_ID = C.PROD_CLS_ID))"
      + " LEFT OUTER JOIN IBI D ON" + " (A.UNIT_ID = D.UNIT_ID AND "
      + " A.IBI_NUM = D.IBI_NUM)) LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, "
      + "A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM ("
      + "TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E "
      + "ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') "
      + "AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR "
      + "E.MULTI_SPEC = 'F')))";

  /**
   * Box-line query over IBI_BXI. Subquery D groups IBI_DTL by document and product class and takes
   * MAX of each price column, so a box row shows one price per class: two detail lines of one
   * class priced 10 and 12 give UNIT_PRICE 12. F joins TFR lines as DETAIL_SQL does, but never
   * compares spec and requires MULTI_SPEC = 'F'. G takes the text after the first '@' in EGN_STR
   * as a numeric unit id, so 'K@105' joins unit 105. Without '@' the key is NULL and the BXI_UNIT
   * columns stay null.
   */
  private static final String BXI_SQL =
    "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT,"
      + " B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY,"
      + " B.REQD_DATE, B.BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE,"
      + " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED"
      + " FROM ((((((IBI A INNER JOIN IBI_BXI B "
      + " ON (A.IBI_NUM = B.IBI_NUM))"
      + " INNER JOIN PROD_CLS C ON" + " (B.PROD_CLS_ID = C.PROD_CLS_ID))"
      + " LEFT OUTER JOIN (SELECT "
      + " A.IBI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE,"
      + " MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE,"
      + " MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV"
      + " FROM IBI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
      + " GROUP BY A.IBI_NUM, B.PROD_CLS_ID) D ON"
      + " (B.IBI_NUM = D.IBI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
      + " LEFT OUTER JOIN SAT E ON"
      + " (B.SAT_ID = E.SAT_ID))"
      + " LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, "
      + "A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM ("
      + "TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) F ON "
      + "(B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') "
      + "AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') "
      + "AND (F.MULTI_SPEC = 'F'))) "
      + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))";

  /**
   * Selects attribute pairs for any document type; callers append the WHERE that limits it to
   * DOC_TYPE 'IBI' and one document.
   */
  private static final String DOC_ATTR_SQL =
    "SELECT ATTR_TYPE, ATTR_VAL " + "FROM DOC_ATTR";

  /**
   * Fills record sets with column layouts only. Each query gets ' WHERE 1 = 2', which returns no
   * rows but still carries the metadata that loadFromResultSet copies. A null data.value is
   * replaced by four new TransientRecordSets. A caller's array may hold null entries to skip a
   * set, and may have just three entries, which skips the attribute layout.
   */
  public boolean getStructure(
      VariantHolder<Object> data, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      if (data.value == null)
        data.value =
            new RecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet()
            };
      RecordSet rs1 = ((RecordSet[]) data.value)[0];
      RecordSet rs2 = ((RecordSet[]) data.value)[1];
      RecordSet rs3 = ((RecordSet[]) data.value)[2];
      RecordSet rs4 = ((RecordSet[]) data.value).length > 3 ? ((RecordSet[]) data.value)[3] : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      if (rs1 != null) {
        ns.prepare(HEADER_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);
      }
      if (rs2 != null) {
        ns.prepare(DETAIL_SQL + " WHERE 1 = 2");
        // DETAIL_SQL and BXI_SQL use :TFR_NUM inside their subqueries, so the parameter must be
        // bound even though no row can come back.
        ns.setString("TFR_NUM", null);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs2);
      }
      if (rs3 != null) {
        ns.prepare(BXI_SQL + " WHERE 1 = 2");
        ns.setString("TFR_NUM", null);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs3);
      }
      if (rs4 != null) {
        ns.prepare(DOC_ATTR_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs4);
      }
      // One statement is re-prepared for each query and closed once, after the last load.
      ns.close();
      return true;
    } catch (Exception ex) {
      // Errors are returned as false with the formatted message in errorCode, not thrown.
      ExceptionFormat.format(ex, errorCode);
      return false;
    }
  }

  /**
   * Loads one document by key. When data is null it only tests whether the header exists.
   * Otherwise it fills the four record sets, loading details, boxes and attributes only if the
   * header was found. The header's TFR_NUM is read first because the detail and box queries need
   * it to fill ELECTED.
   */
  public boolean get(
      Object keyObject, VariantHolder<Object> data, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      // A null data.value gets the same four-set shape that getStructure builds.
      if (data != null && data.value == null)
        data.value =
            new RecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet()
            };
      RecordSet rs1 = (data != null) ? ((RecordSet[]) data.value)[0] : null;
      RecordSet rs2 = (data != null) ? ((RecordSet[]) data.value)[1] : null;
      RecordSet rs3 = (data != null) ? ((RecordSet[]) data.value)[2] : null;
      RecordSet rs4 =
          (data != null && ((RecordSet[]) data.value).length > 3)
              ? ((RecordSet[]) data.value)[3]
              : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      boolean result = false;
      String tfrNum = null;
      ns.prepare(HEADER_SQL + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rsh = ns.executeQuery();
      // With a header set, the rows are loaded and counted. Without one, the cursor is read
      // directly for existence and the first row's TFR_NUM, and it is closed here because nothing
      // else consumes it.
      if (rs1 != null) {
        RecordSetHelper.loadFromResultSet(rsh, rs1);
        result = rs1.recordCount() > 0;
        if (result) tfrNum = rs1.getRecord(0).getField("TFR_NUM").getString();
      } else {
        result = rsh.next();
        if (result) tfrNum = rsh.getString("TFR_NUM");
        rsh.close();
      }
      if (result && rs2 != null) {
        // The third argument names aliases C and B, which in DETAIL_SQL are PROD_CLS and PRODUCT;
        // the 'IBI' formula comes from DocProductClassSQLExtender.
        ns.prepare(DocProductClassSQLExtender.extend(
                DocProductClassSQLExtender.getFormula("IBI"), DETAIL_SQL, "C;B")
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        // tfrNum is null when the header has no TFR, so E matches nothing and ELECTED is null on
        // each line.
        ns.setString("TFR_NUM", tfrNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs2);
      }
      if (result && rs3 != null) {
        // Only alias C is passed here, because in BXI_SQL the alias B is IBI_BXI, not PRODUCT.
        ns.prepare(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("IBI"), BXI_SQL, "C")
            + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        ns.setString("TFR_NUM", tfrNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs3);
      }
      // Attributes are keyed by DOC_TYPE, DOC_UNIT_ID and DOC_NUM rather than by IBI's columns, so
      // they get their own WHERE with the fixed type 'IBI'.
      if (result && rs4 != null) {
        ns.prepare(DOC_ATTR_SQL
            + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        ns.setString("DOC_TYPE", "IBI");
        ns.setBigDecimal("DOC_UNIT_ID", unitId);
        ns.setString("DOC_NUM", docNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs4);
      }
      ns.close();
      // A missing document returns false with MSG_DOC_DOES_NOT_EXIST, filled with the IBI caption
      // and the number; no exception is raised for this case.
      if (!result)
        errorCode.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("IBI"),
            docNum);
      return result;
    } catch (Exception ex) {
      // Any other failure, including a key that is not Object[]{BigDecimal, String}, is rethrown
      // as RemoteException carrying the formatted message.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists headers for the session's unit, limited by the user's INTERNAL_INTENT_VIEW warehouse
   * rights, the user's starting date and the client's condition. data.value must already hold the
   * RecordSet to fill. The fixed filter is built as SQL text in sb. ProvideHelper.composeSql then
   * joins it with the condition, translating client names through fieldNameMap.
   */
  public boolean list(
      Object condition, VariantHolder<Object> data, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      RecordSet list = (RecordSet) data.value;
      // Maps each client field name to its aliased column in HEADER_SQL, so a condition on
      // TFR_NAME renders as O.TFR_NAME. DELETED, CHECKED and CLOSED are not selected by HEADER_SQL
      // and serve only as filters on the joined TFR.
      HashMap<String, String> fieldNameMap = new HashMap<>();
      fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
      fieldNameMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldNameMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldNameMap.put("IBI_NUM", "A.IBI_NUM");
      fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
      fieldNameMap.put("IBI_TYPE", "A.IBI_TYPE");
      fieldNameMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldNameMap.put("DELIV_WAREH_NUM", "C.UNIT_NUM");
      fieldNameMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
      fieldNameMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldNameMap.put("RCV_WAREH_NUM", "E.UNIT_NUM");
      fieldNameMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
      fieldNameMap.put("TFR_NUM", "A.TFR_NUM");
      fieldNameMap.put("TFR_NAME", "O.TFR_NAME");
      fieldNameMap.put("TTL_ELTD_QTY", "O.TTL_ELTD_QTY");
      fieldNameMap.put("DELETED", "O.DELETED");
      fieldNameMap.put("CHECKED", "O.CHECKED");
      fieldNameMap.put("CLOSED", "O.CLOSED");
      fieldNameMap.put("RQD_CTRL", "A.RQD_CTRL");
      fieldNameMap.put("REQD_DATE", "A.REQD_DATE");
      fieldNameMap.put("BXI_ENABLED", "A.BXI_ENABLED");
      fieldNameMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");
      fieldNameMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
      fieldNameMap.put("ORD_TYPE", "A.ORD_TYPE");
      fieldNameMap.put("TTL_QTY", "A.TTL_QTY");
      fieldNameMap.put("TTL_BOX", "A.TTL_BOX");
      fieldNameMap.put("TTL_VAL", "A.TTL_VAL");
      fieldNameMap.put("TTL_TAX", "A.TTL_TAX");
      fieldNameMap.put("TTL_MKV", "A.TTL_MKV");
      fieldNameMap.put("OPR_ID", "A.OPR_ID");
      fieldNameMap.put("OPR_NUM", "K.PRSNL_NUM");
      fieldNameMap.put("OPR_NAME", "L.FULL_NAME");
      fieldNameMap.put("OP_TIME", "A.OP_TIME");
      fieldNameMap.put("CHKR_ID", "A.CHKR_ID");
      fieldNameMap.put("CHKR_NUM", "M.PRSNL_NUM");
      fieldNameMap.put("CHKR_NAME", "N.FULL_NAME");
      fieldNameMap.put("CHK_TIME", "A.CHK_TIME");
      fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldNameMap.put("PROGRESS", "A.PROGRESS");
      fieldNameMap.put("SUSPENDED", "A.SUSPENDED");
      fieldNameMap.put("CANCELLED", "A.CANCELLED");
      fieldNameMap.put("REMARKS", "A.REMARKS");
      fieldNameMap.put("IBC_ATTR_1", "A.IBC_ATTR_1");
      fieldNameMap.put("IBC_ATTR_2", "A.IBC_ATTR_2");
      // Starts with the unit restriction; :UNIT_ID is bound after composeSql has built the
      // statement.
      StringBuffer sb = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      // Access control
      VariantHolder unlimited = new VariantHolder();
      VariantHolder idSeries = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine sets unlimited to a Boolean and, when the user is limited, sets idSeries to the
      // BigDecimal warehouse ids allowed. A false return aborts with its message.
      if (!sysUserPaHome.examine(null, "INTERNAL_INTENT_VIEW", unlimited, idSeries, errorCode))
        throw new Exception(errorCode.value);
      if (!(Boolean) unlimited.value) {
        BigDecimal[] ids = (BigDecimal[]) idSeries.value;
        if (sb.length() > 0) sb.append(" AND ");
        StringBuffer buffer = new StringBuffer();
        // Builds a comma list, e.g. ids 3 and 8 give '3,8'. The values go into the SQL text
        // directly as numbers.
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) buffer.append(",");
          buffer.append(ids[i]);
        }
        String internalBusinessPrivilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class)
              .getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
        // The rule is wrapped in parentheses so the OR form stays inside the surrounding AND. With
        // ids 3 and 8, DELIVER gives '(A.DELIV_WAREH_ID IN (3,8))' and RECEIVER uses RCV_WAREH_ID
        // instead. 'DELIVER AND RECEIVER' requires both columns in the list, and any other
        // parameter value accepts either column.
        sb.append("(");
        if (internalBusinessPrivilegeField.equals("DELIVER")) {
          sb.append("A.DELIV_WAREH_ID IN (");
          sb.append(buffer + ")");
        } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
          sb.append("A.RCV_WAREH_ID IN (");
          sb.append(buffer + ")");
        } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
          sb.append("A.DELIV_WAREH_ID IN (");
          sb.append(buffer + ") ");
          sb.append("AND A.RCV_WAREH_ID IN (");
          sb.append(buffer + ")");
        } else {
          sb.append("A.DELIV_WAREH_ID IN (");
          sb.append(buffer + ") ");
          sb.append("OR A.RCV_WAREH_ID IN (");
          sb.append(buffer + ")");
        }
        sb.append(")");
      }
      // Starting date
      VariantHolder startingDate = new VariantHolder();
      // A null starting date adds no limit. Otherwise documents dated before it are excluded, with
      // the date passed as eight-digit yyyyMMdd text.
      if (!sysUserPaHome.getStartingDate(null, startingDate, errorCode))
        throw new Exception(errorCode.value);
      if (startingDate.value != null) {
        if (sb.length() > 0) sb.append(" AND ");
        sb.append(
            String.format(
                "(A.DOC_DATE >= $STRTODATE$('%s'))",
                new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value)));
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(
          ns, HEADER_SQL, sb.toString(), "", "", "IBI_NUM", condition, fieldNameMap);
      // UNIT_ID is bound from the session's OWNER_ID, not taken from the client's condition.
      ns.setBigDecimal(
          "UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), list);
      ns.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCode);
      return false;
    }
  }

  /**
   * Return: {Object[] { INTEGER UNIT_ID, STRING IBI_NUM }}
   */
  public boolean add(
      Object options,
      Object data, VariantHolder<Object> keyObject,
      VariantHolder<Object> resultData, VariantHolder<String> errorCode)
      throws RemoteException {
    // Inserts a new document from four delta sets: header (exactly one record in state 1),
    // details, boxes and optional attributes. The header's warehouses are validated for
    // INTERNAL_INTENT_ADD, and the number comes from options[1] or the IBI_NUM sequence.
    // Server-side fields are filled, then rows are saved in the order header, details, boxes,
    // attributes. Client totals are discarded: they are zeroed and replaced by aggregates over the
    // saved lines.
    try {
      DeltaRecordSet d1 = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet d2 = ((DeltaRecordSet[]) data)[1];
      DeltaRecordSet d3 = ((DeltaRecordSet[]) data)[2];
      DeltaRecordSet d4 = ((DeltaRecordSet[]) data).length > 3 ? ((DeltaRecordSet[]) data)[3] : null;
      // Anything other than a single header record in state 1 fails with IllegalArgumentException;
      // modify runs the same test with state 2.
      if (d1.recordCount() != 1 || d1.getState(0) != 1)
        throw new IllegalArgumentException();
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      // The parameter selects the warehouse to validate. DELIVER checks DELIV_WAREH_ID and
      // RECEIVER checks RCV_WAREH_ID. 'DELIVER AND RECEIVER' needs both, and any other value
      // passes if either validates. The thrown message is errorCode as left by the last validate
      // that ran.
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(),
            errorCode)) throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(),
            errorCode)) throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(),
            errorCode) || !sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(),
            errorCode)) throw new Exception(errorCode.value);
      } else {
        if (!sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber(),
            errorCode) && !sup.validate(
            null,
            "INTERNAL_INTENT_ADD",
            d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(),
            errorCode)) throw new Exception(errorCode.value);
      }
      // The key's unit is the session's OWNER_ID, not a value taken from the header record.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      String docNum = null;
      // options is indexed only when non-null. A non-null options[1] is used as the number
      // unchanged; otherwise one number is fetched from the IBI_NUM sequence for this unit.
      if (options != null && ((Object[]) options)[1] != null)
        docNum = (String) ((Object[]) options)[1];
      else
        docNum =
            (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
                .fetch("IBI_NUM", unitId, 1);

      // The key is published before any save. On a later failure the transaction is marked for
      // rollback, but keyObject still holds this value.
      keyObject.value = new Object[] {unitId, docNum};

      SysInformationHome si =
          WaiterFactory.getWaiter(SysInformationHome.class);
      // A single server time fills DOC_DATE, only when it is empty, and OP_TIME, so the two agree
      // for a new document.
      Date opTime = si.now();

      if (d1.getNewRecord(0).getField("DOC_DATE").isNull())
        d1.getNewRecord(0).getField("DOC_DATE").setDate(opTime);

      // Totals start at zero and are overwritten only by the aggregates below. A document saved
      // without detail or box lines keeps zero totals.
      d1.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      d1.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      d1.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      d1.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
      d1.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);

      // Operator id, number and name come from the session, replacing anything the client sent.
      d1.getNewRecord(0)
          .getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      d1.getNewRecord(0)
          .getField("OPR_NUM")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      d1.getNewRecord(0)
          .getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      d1.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

      // A new document starts with EFFECTIVE 'F', PROGRESS 'PG', SUSPENDED 'F' and CANCELLED 'F'.
      // The status methods below test these exact values in their guarded updates.
      d1.getNewRecord(0).getField("EFFECTIVE").setString("F");
      d1.getNewRecord(0).getField("PROGRESS").setString("PG");
      d1.getNewRecord(0).getField("SUSPENDED").setString("F");
      d1.getNewRecord(0).getField("CANCELLED").setString("F");

      // One ResolveHelper serves every table. Only table, listener and the key map change between
      // saves, so option 1 and the connection stay the same throughout.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "IBI";
      rh.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("IBI_NUM", docNum);
      rh.foreignKeyValues = foreignKeyValues;
      // CHKR_ID and CHK_TIME are omitted from the header save; a checker is set only by check.
      rh.omitFields = new String[] {"CHKR_ID", "CHK_TIME"};
      rh.save(d1);
      if (d2.recordCount() > 0) {
        rh.table = "IBI_DTL";
        rh.save(d2);
        // aggregate returns one value per Aggregate in the same order, computed over the saved
        // detail column into the named IBI total. Those values are copied into d1 so resultData
        // reports them.
        Object[] aggregation =
            rh.aggregate(
                new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY"),
                    new ResolveHelper.Aggregate(
                        0, "VAL", "TTL_VAL"),
                    new ResolveHelper.Aggregate(
                        0, "TAX", "TTL_TAX"),
                    new ResolveHelper.Aggregate(
                        0, "MKV", "TTL_MKV")
                },
                "IBI");
        if (d1.recordCount() == 1) {
          d1.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregation[0]);
          d1.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregation[1]);
          d1.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) aggregation[2]);
          d1.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) aggregation[3]);
        }
      }
      if (d3.recordCount() > 0) {
        rh.table = "IBI_BXI";
        // The EigenStringHome listener is attached only for the box save and is cleared right
        // after, so the DOC_ATTR save does not use it.
        rh.listener =
            WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
        rh.save(d3);
        rh.listener = null;
        Object[] aggregation =
            rh.aggregate(
                new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX")
                },
                "IBI");
        if (d1.recordCount() == 1)
          d1.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregation[0]);
      }
      // DOC_ATTR is keyed by DOC_TYPE, DOC_UNIT_ID and DOC_NUM instead of IBI's columns, so the
      // shared key map is cleared and refilled. d4 is null when data has only three sets.
      if (d4 != null && d4.recordCount() > 0) {
        rh.table = "DOC_ATTR";
        foreignKeyValues.clear();
        foreignKeyValues.put("DOC_TYPE", "IBI");
        foreignKeyValues.put("DOC_UNIT_ID", unitId);
        foreignKeyValues.put("DOC_NUM", docNum);
        rh.foreignKeyValues = foreignKeyValues;
        rh.save(d4);
      }

      // resultData is optional. When present it receives copies of all four sets after the
      // server-side fills, with an empty fourth set when no attributes were passed.
      if (resultData != null) {
        DeltaRecordSet[] drs =
            new DeltaRecordSet[] {
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet()
            };
        RecordSetHelper.saveToDeltaRecordSet(d1, drs[0]);
        RecordSetHelper.saveToDeltaRecordSet(d2, drs[1]);
        RecordSetHelper.saveToDeltaRecordSet(d3, drs[2]);
        if (d4 != null) RecordSetHelper.saveToDeltaRecordSet(d4, drs[3]);
        resultData.value = drs;
      }

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".add", keyObject.value);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCode);
      // Rollback is requested on every failure, so rows saved before the failing step are not
      // meant to persist.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Input data: {Object[] { INTEGER UNIT_ID, STRING IBI_NUM }}
   */
  public boolean modify(
      Object keyObject,
      Object data, VariantHolder<Object> newKeyObjectHolder,
      VariantHolder<Object> afterData, VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    // Saves edits to an existing document while it is 'PG' and neither suspended nor cancelled. It
    // reads the stored warehouses to authorize both old and new values and renames the key if
    // asked. A guarded update confirms the state before the delta sets are saved as in add, but
    // status and checker fields are left out of the save. keyObject is the current key;
    // newKeyObjectHolder may carry a new one and afterwards holds the key used.
    try {
      DeltaRecordSet d1 = ((DeltaRecordSet[]) data)[0];
      DeltaRecordSet d2 = ((DeltaRecordSet[]) data)[1];
      DeltaRecordSet d3 = ((DeltaRecordSet[]) data)[2];
      DeltaRecordSet d4 = ((DeltaRecordSet[]) data).length > 3 ? ((DeltaRecordSet[]) data)[3] : null;
      if (d1.recordCount() != 1 || d1.getState(0) != 2)
        throw new IllegalArgumentException();
      BigDecimal storedRcvWarehId;
      BigDecimal storedDelivWarehId;
      {
        NamedStatement wns = new NamedStatement(TxUnit.getConnection());
        // The stored warehouses are read before anything changes. A missing row fails with the
        // can-not-be-modified message, and the cursor and statement are closed before throwing.
        wns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
        wns.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) keyObject)[0]);
        wns.setString("IBI_NUM", (String) ((Object[]) keyObject)[1]);
        ResultSet wrs = wns.executeQuery();
        if (!wrs.next()) {
          wrs.close();
          wns.close();
          throw new Exception(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                  DataModel.getDefault().getCaption("IBI"),
                  ((Object[]) keyObject)[1]));
        }
        storedRcvWarehId = wrs.getBigDecimal("RCV_WAREH_ID");
        storedDelivWarehId = wrs.getBigDecimal("DELIV_WAREH_ID");
        wrs.close();
        wns.close();
      }
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      // Under DELIVER the user needs rights on the new delivering warehouse and, if it changed, on
      // the stored one too: moving from 5 to 9 validates 9 and then 5.
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        BigDecimal newWarehouseId = d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
        BigDecimal oldWarehouseId = storedDelivWarehId;
        if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", newWarehouseId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
        if (!newWarehouseId.equals(oldWarehouseId))
          if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", oldWarehouseId, errorCodeHolder))
            throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        BigDecimal newWarehouseId = d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
        BigDecimal oldWarehouseId = storedRcvWarehId;
        if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", newWarehouseId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
        if (!newWarehouseId.equals(oldWarehouseId))
          if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", oldWarehouseId, errorCodeHolder))
            throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        // With both warehouses required, both new values must validate. If either warehouse
        // changed, both stored values must validate as well.
        BigDecimal newWarehouseId = d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
        BigDecimal oldWarehouseId = storedRcvWarehId;
        BigDecimal newDelivWarehId = d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
        if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", newWarehouseId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_MODIFY", newDelivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
        if (!java.util.Objects.equals(newWarehouseId, oldWarehouseId)
            || !java.util.Objects.equals(newDelivWarehId, storedDelivWarehId))
          if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", oldWarehouseId, errorCodeHolder)
              || !sup.validate(null, "INTERNAL_INTENT_MODIFY", storedDelivWarehId, errorCodeHolder))
            throw new Exception(errorCodeHolder.value);
      } else {
        // For any other parameter value, either new warehouse suffices. After a change of either,
        // one of the stored warehouses must also validate.
        BigDecimal newDelivWarehId = d1.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
        BigDecimal oldDelivWarehId = storedDelivWarehId;
        BigDecimal newRcvWarehId = d1.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
        if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", newDelivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_MODIFY", newRcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
        if (!java.util.Objects.equals(newDelivWarehId, oldDelivWarehId)
            || !java.util.Objects.equals(newRcvWarehId, storedRcvWarehId))
          if (!sup.validate(null, "INTERNAL_INTENT_MODIFY", oldDelivWarehId, errorCodeHolder)
              && !sup.validate(null, "INTERNAL_INTENT_MODIFY", storedRcvWarehId, errorCodeHolder)) {
            throw new Exception(errorCodeHolder.value);
          }
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      // A null new key keeps the old one. A different key is moved by changeKey across IBI,
      // IBI_DTL and IBI_BXI before saving, so the checks and saves below use the new key.
      // compareTo makes units such as 5 and 5.0 count as equal.
      if (newKeyObjectHolder.value == null) {
        newKeyObjectHolder.value = keyObject;
      } else {
        BigDecimal unitId = (BigDecimal) ((Object[]) newKeyObjectHolder.value)[0];
        String docNum = (String) ((Object[]) newKeyObjectHolder.value)[1];
        if (((BigDecimal) ((Object[]) keyObject)[0]).compareTo(unitId) != 0
            || !((String) ((Object[]) keyObject)[1]).equals(docNum)) {
          rh.table = "IBI";
          rh.childTables = new String[] {"IBI_DTL", "IBI_BXI"};
          rh.changeKey(keyObject, newKeyObjectHolder.value);
          rh.childTables = null;
        }
      }

      BigDecimal unitId = (BigDecimal) ((Object[]) newKeyObjectHolder.value)[0];
      String docNum = (String) ((Object[]) newKeyObjectHolder.value)[1];
      // The target unit must be the session's OWNER_ID, or the method fails with
      // IllegalArgumentException.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
        throw new IllegalArgumentException();

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // A no-op update whose row count proves the document exists in 'PG', not suspended and not
      // cancelled. Any count other than 1 aborts with the can-not-be-modified message.
      ns.prepare(
          "UPDATE IBI SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() != 1)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));

      SysInformationHome si =
          WaiterFactory.getWaiter(SysInformationHome.class);
      Date opTime = si.now();

      // As in add, an empty DOC_DATE and the operator fields are filled from the server time and
      // session, so the operator becomes whoever saved last.
      if (d1.getNewRecord(0).getField("DOC_DATE").isNull())
        d1.getNewRecord(0).getField("DOC_DATE").setDate(opTime);

      d1.getNewRecord(0)
          .getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      d1.getNewRecord(0)
          .getField("OPR_NUM")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      d1.getNewRecord(0)
          .getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      d1.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

      rh.table = "IBI";
      rh.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("IBI_NUM", docNum);
      rh.foreignKeyValues = foreignKeyValues;
      // Status and checker fields are omitted, so an edit cannot change the document's progress,
      // flags or checker.
      rh.omitFields =
          new String[] {"CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
      rh.save(d1);
      // Totals are recomputed only when the detail or box delta set has rows, using the same
      // aggregates as add.
      if (d2.recordCount() > 0) {
        rh.table = "IBI_DTL";
        rh.save(d2);
        Object[] aggregation =
            rh.aggregate(
                new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY"),
                    new ResolveHelper.Aggregate(
                        0, "VAL", "TTL_VAL"),
                    new ResolveHelper.Aggregate(
                        0, "TAX", "TTL_TAX"),
                    new ResolveHelper.Aggregate(
                        0, "MKV", "TTL_MKV")
                },
                "IBI");
        if (d1.recordCount() == 1) {
          d1.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregation[0]);
          d1.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregation[1]);
          d1.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) aggregation[2]);
          d1.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) aggregation[3]);
        }
      }
      if (d3.recordCount() > 0) {
        rh.table = "IBI_BXI";
        rh.listener =
            WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
        rh.save(d3);
        rh.listener = null;
        Object[] aggregation =
            rh.aggregate(
                new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX")
                },
                "IBI");
        if (d1.recordCount() == 1)
          d1.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregation[0]);
      }
      if (d4 != null && d4.recordCount() > 0) {
        rh.table = "DOC_ATTR";
        foreignKeyValues.clear();
        foreignKeyValues.put("DOC_TYPE", "IBI");
        foreignKeyValues.put("DOC_UNIT_ID", unitId);
        foreignKeyValues.put("DOC_NUM", docNum);
        rh.foreignKeyValues = foreignKeyValues;
        rh.save(d4);
      }
      // afterData is filled like add's resultData, with copies of the four sets after the
      // server-side fills.
      if (afterData != null) {
        DeltaRecordSet[] drs =
            new DeltaRecordSet[] {
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet(),
              new DeltaRecordSet()
            };
        RecordSetHelper.saveToDeltaRecordSet(d1, drs[0]);
        RecordSetHelper.saveToDeltaRecordSet(d2, drs[1]);
        RecordSetHelper.saveToDeltaRecordSet(d3, drs[2]);
        if (d4 != null) RecordSetHelper.saveToDeltaRecordSet(d4, drs[3]);
        afterData.value = drs;
      }

      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".modify", keyObject);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a document that is still 'PG' or 'CN', not suspended or cancelled, and owned by the
   * session's unit. The guarded no-op update confirms that state before the warehouses are read
   * and INTERNAL_INTENT_DELETE is validated. Attributes are deleted separately, then ResolveHelper
   * removes the header with its detail and box rows. An audit records the session's OWNER_CODE and
   * the number.
   */
  public boolean remove(Object keyObject, VariantHolder<String> errorCode)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
        throw new IllegalArgumentException();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = PROGRESS "
              + "WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      // Exactly one row must match the key and allowed states; otherwise the can-not-be-deleted
      // message is thrown.
      if (ns.executeUpdate() != 1)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      // next() is not tested because the update above has just matched this key.
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      ns.close();
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_DELETE", delivWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_DELETE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_DELETE", delivWarehId, errorCode)
            || !sup.validate(null, "INTERNAL_INTENT_DELETE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_DELETE", delivWarehId, errorCode)
            && !sup.validate(null, "INTERNAL_INTENT_DELETE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      }
      // DOC_ATTR is not among the childTables below, so its rows are deleted by this statement.
      // Finding no rows is not an error.
      ns.prepare("DELETE FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      ns.setString("DOC_TYPE", "IBI");
      ns.setBigDecimal("DOC_UNIT_ID", unitId);
      ns.setString("DOC_NUM", docNum);
      ns.executeUpdate();
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "IBI";
      // childTables names IBI_DTL and IBI_BXI so that removeByKey handles them together with the
      // IBI header.
      rh.childTables = new String[] {"IBI_DTL", "IBI_BXI"};
      rh.removeByKey(keyObject);

      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_DELETE", auditArgs);

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".remove", keyObject);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves PROGRESS from 'PG' to 'CN' after checks that may reject or trim the document. These are:
   * boxes against details when boxes are enabled, INTERNAL_INTENT_CONFIRM rights, the global
   * edition rule, optional removal of zero lines, and an optional empty check. It then broadcasts
   * INTERNAL_INTENT_CONFIRMED to both warehouses and, when data is given, reloads the document
   * into it.
   */
  public boolean confirm(Object keyObject, VariantHolder<Object> data, VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT BXI_ENABLED, RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      // next() is not tested. For a missing document, the column reads that follow throw, and the
      // catch reports that failure.
      rs.next();
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      ns.close();
      // When boxes are enabled, IBI_BXI's BOX is compared with IBI_DTL's QTY for this key. Any
      // exception from the checker ends the confirm through the catch.
      if (bxiEnabled) DocumentChecker.checkBxiAgainstDetail(
          TxUnit.getConnection(),
          "IBI_BXI",
          "IBI_DTL",
          new String[] {"UNIT_ID", "IBI_NUM"},
          new Object[] {unitId, docNum},
          new String[] {"BOX"},
          new String[] {"QTY"});
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CONFIRM", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CONFIRM", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CONFIRM", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_CONFIRM", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_CONFIRM", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_CONFIRM", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      // An empty PRODUCT_GLOBAL_EDITION turns the rule off. Otherwise, unless
      // DOC_GLOBAL_EDITION_ENABLED gives true for 'IBI', any detail whose product edition equals
      // that value blocks the confirm.
      String globalEdition = sp.getValue("PRODUCT_GLOBAL_EDITION");
      PatternedCodeTable editionEnabled = new PatternedCodeTable(sp.getValue("DOC_GLOBAL_EDITION_ENABLED"));
      boolean ignoreGlobalEditionCheck = BoolStr.getBoolean(editionEnabled.get(new String[] {"IBI"}, null));
      if (globalEdition.length() > 0 && !ignoreGlobalEditionCheck) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM IBI_DTL A INNER JOIN PRODUCT B "
            + "ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM AND B.EDITION = :EDITION");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        ns.setString("EDITION", globalEdition);
        ResultSet rsCount = ns.executeQuery();
        if (rsCount.next() && rsCount.getInt("CNT") > 0)
          throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
            DataModel.getDefault().getCaption("IBI"),
            docNum));
      }
      // Both switches are read per document type, looking up 'IBI' in PatternedCodeTables built
      // from system parameters.
      boolean clearZeroDetailLineWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sp.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
        .get(new String[] {"IBI"}, null));
      boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sp.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
        .get(new String[] {"IBI"}, null));
      // Zero-quantity details and zero-box boxes are deleted before the empty check. A document
      // whose lines were all zero therefore ends up empty and is rejected when that check is on.
      if (clearZeroDetailLineWhenConfirmed) {
        ns.prepare("DELETE FROM IBI_DTL WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM AND QTY = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        ns.executeUpdate();
        ns.prepare("DELETE FROM IBI_BXI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM AND BOX = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        ns.executeUpdate();
      }
      if (emptyDetailCheckWhenConfirmed) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM IBI_DTL WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("IBI_NUM", docNum);
        ResultSet rsCount = ns.executeQuery();
        int count = 0;
        if (rsCount.next()) count = rsCount.getInt("CNT");
        rsCount.close();
        if (count <= 0) {
          errorCodeHolder.value = MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("IBI"),
              docNum);
          throw new Exception(errorCodeHolder.value);
        }
      }
      // The guarded update makes the move only from 'PG'. A suspended, cancelled or already moved
      // document changes no row and gets the can-not-be-confirmed message, and the rollback covers
      // the deletions above.
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      // Send a broadcast
      SysMessageHome sm = WaiterFactory.getWaiter(SysMessageHome.class);
      // The same message goes once to the receiving and once to the delivering warehouse, with
      // text 'UNIT_ID=<unit>;IBI_NUM=<number>', e.g. 'UNIT_ID=12;IBI_NUM=A001'.
      sm.broadcast(
          "INTERNAL_INTENT_CONFIRMED",
          unitId,
          rcvWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());
      sm.broadcast(
          "INTERNAL_INTENT_CONFIRMED",
          unitId,
          delivWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".confirm", keyObject);

      // With data given, the new state is read through the InternalIntentHome waiter. Its get
      // throws instead of returning false, and the catch below handles that like any other
      // failure.
      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm, moving 'CN' back to 'PG' for a document that is not suspended or cancelled.
   * The update runs before the INTERNAL_INTENT_REDO rights check, so only a document in the right
   * state reaches the check, and a refusal rolls the change back. No broadcast or audit is sent.
   */
  public boolean redo(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      // next() is not tested because the update has just matched this key. The warehouse ids are
      // passed to validate as read, including null.
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REDO", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REDO", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REDO", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_REDO", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_REDO", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_REDO", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".redo", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * In one guarded update, moves 'CN' to 'CK', sets EFFECTIVE 'T', and stamps the session user and
   * server time as checker. If the document has a TFR_NUM, TFR_PTP must hold an unfinished row for
   * that TFR and the receiving warehouse, or the method fails with MSG_INVALID_OBJECT naming the
   * warehouse. Rights for INTERNAL_INTENT_CHECK are validated after that, followed by broadcasts
   * to both warehouses and an audit.
   */
  public boolean check(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      SysInformationHome si = WaiterFactory.getWaiter(SysInformationHome.class);
      Date opTime = si.now();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CK");
      ns.setString("NEW_EFFECTIVE", "T");
      ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // CHK_TIME is a SQL Timestamp built from the server time's milliseconds.
      ns.setTimestamp("CHK_TIME", new Timestamp(opTime.getTime()));
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID, TFR_NUM FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      String tfrNum = rs.getString("TFR_NUM");
      rs.close();
      if (tfrNum != null) {
        // COUNT(*) returns one row, which the loop reads. A result of 0 means the receiving
        // warehouse has no unfinished entry under this TFR, and the update is rolled back.
        ns.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID AND FINISHED = :FINISHED");
        ns.setString("TFR_NUM", tfrNum);
        ns.setBigDecimal("PTP_ID", rcvWarehId);
        ns.setString("FINISHED", "F");
        ResultSet rsCount = ns.executeQuery();
        int cnt = 0;
        while (rsCount.next())
          cnt = rsCount.getInt("CNT");
        rsCount.close();
        if (cnt == 0) {
          throw new Exception(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
                  DataModel.getDefault().getCaption("IBI.RCV_WAREH_ID"),
                  rcvWarehId));
        }
      }
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CHECK", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CHECK", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_CHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_CHECK", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_CHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      // Send a broadcast
      SysMessageHome sm = WaiterFactory.getWaiter(SysMessageHome.class);
      // INTERNAL_INTENT_CHECKED goes to the receiving warehouse and then to the delivering one,
      // with the same key text that confirm uses.
      sm.broadcast(
          "INTERNAL_INTENT_CHECKED",
          unitId,
          rcvWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());
      sm.broadcast(
          "INTERNAL_INTENT_CHECKED",
          unitId,
          delivWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());

      Object[] auditObjects = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_CHECK", auditObjects);
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".check", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: 'CK' goes back to 'CN', EFFECTIVE to 'F', and both checker fields are cleared
   * to NULL, for a document that is not suspended or cancelled. Rights for INTERNAL_INTENT_UNCHECK
   * are validated after the update, so a refusal rolls it back, and an audit entry records the
   * unit code and number.
   */
  public boolean uncheck(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL "
              + "WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      // A missing warehouse is validated as the document's own unit instead, so validate is not
      // given null here: RCV_WAREH_ID null in unit 12 validates 12. suspend, resume, abolish,
      // close and reuse apply the same fallback.
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_UNCHECK", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_UNCHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_UNCHECK", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_UNCHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_UNCHECK", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_UNCHECK", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_UNCHECK", auditArgs);
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".uncheck", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED 'T' on a document that is not yet suspended or cancelled and whose PROGRESS is
   * not 'DD'. While suspended, it fails the SUSPENDED = 'F' guard of modify, remove, abolish and
   * every progress move until resume clears it.
   */
  public boolean suspend(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROGRESS", "DD");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "T");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_SUSPEND", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_SUSPEND", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_SUSPEND", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_SUSPEND", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_SUSPEND", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_SUSPEND", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      // The audit records the session's OWNER_CODE with the number, after the rights check has
      // passed.
      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_SUSPEND", auditArgs);
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".suspend", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED back to 'F' for a suspended, non-cancelled document at any PROGRESS.
   * INTERNAL_INTENT_RESUME rights are validated after the update, so a refused user's change is
   * rolled back, and an audit entry is written.
   */
  public boolean resume(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_RESUME", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_RESUME", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_RESUME", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_RESUME", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_RESUME", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_RESUME", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_RESUME", auditArgs);
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".resume", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Cancels a document in 'PG', 'CN' or 'CK' that is not suspended, setting CANCELLED 'T' and
   * EFFECTIVE 'F'. No method in this class resets CANCELLED, and every other action requires 'F',
   * so afterwards the document can only be read or listed.
   */
  public boolean abolish(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("PROG_3", "CK");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_CANCELLED", "T");
      ns.setString("NEW_EFFECTIVE", "F");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;
      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_ABOLISH", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_ABOLISH", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_ABOLISH", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_ABOLISH", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_ABOLISH", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_ABOLISH", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      Object[] auditArgs = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_ABOLISH", auditArgs);
      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".abolish", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves 'CK' to 'CL' for a document that is not suspended or cancelled, validates
   * INTERNAL_INTENT_CLOSE, broadcasts INTERNAL_INTENT_CLOSED to both warehouses and audits. The
   * null-warehouse fallback runs before the broadcasts, so a document lacking a warehouse sends
   * that message to its own unit.
   */
  public boolean close(
      Object keyObject,
      VariantHolder<Object> data,
      VariantHolder<String> errorCodeHolder)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS = :PROGRESS");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CL");
      ns.setString("PROGRESS", "CK");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;

      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CLOSE", delivWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CLOSE", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_CLOSE", delivWarehId, errorCodeHolder)
            || !sup.validate(null, "INTERNAL_INTENT_CLOSE", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_CLOSE", delivWarehId, errorCodeHolder)
            && !sup.validate(null, "INTERNAL_INTENT_CLOSE", rcvWarehId, errorCodeHolder))
          throw new Exception(errorCodeHolder.value);
      }
      // Send a broadcast
      SysMessageHome sm = WaiterFactory.getWaiter(SysMessageHome.class);
      sm.broadcast(
          "INTERNAL_INTENT_CLOSED",
          unitId,
          rcvWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());
      sm.broadcast(
          "INTERNAL_INTENT_CLOSED",
          unitId,
          delivWarehId,
          new Object[] {docNum},
          new StringBuilder()
              .append("UNIT_ID=")
              .append(unitId)
              .append(";IBI_NUM=")
              .append(docNum)
              .toString());
      Object[] auditArgs = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), docNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_CLOSE", auditArgs);

      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".close", keyObject);

      return (data == null) ? true :
        WaiterFactory.getWaiter(InternalIntentHome.class)
          .get(keyObject, data, errorCodeHolder);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCodeHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Short form that closes without reloading the document. close with three arguments already
   * turns its failures into false, so this catch only handles what escapes that method.
   */
  public boolean close(Object keyObject, VariantHolder<String> errorCode) {
    try {
      return close(keyObject, null, errorCode);
    } catch (Exception e) {
      ExceptionFormat.format(e, errorCode);
      return false;
    }
  }

  /**
   * Reverses close: 'CL' goes back to 'CK' for a document that is not suspended or cancelled. It
   * then validates INTERNAL_INTENT_REUSE and writes an audit entry. It returns no document data;
   * callers can use get afterwards.
   */
  public boolean reuse(Object keyObject, VariantHolder<String> errorCode) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) keyObject)[0];
      String docNum = (String) ((Object[]) keyObject)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE IBI SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM "
              + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS = :PROGRESS");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("PROGRESS", "CL");
      ns.setString("NEW_PROGRESS", "CK");
      if (ns.executeUpdate() == 0)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                DataModel.getDefault().getCaption("IBI"),
                docNum));
      ns.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID FROM IBI WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("IBI_NUM", docNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();
      if (rcvWarehId == null) rcvWarehId = unitId;
      if (delivWarehId == null) delivWarehId = unitId;

      SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
      String internalBusinessPrivilegeField = sp.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      if (internalBusinessPrivilegeField.equals("DELIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REUSE", delivWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REUSE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else if (internalBusinessPrivilegeField.equals("DELIVER AND RECEIVER")) {
        if (!sup.validate(null, "INTERNAL_INTENT_REUSE", delivWarehId, errorCode)
            || !sup.validate(null, "INTERNAL_INTENT_REUSE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      } else {
        if (!sup.validate(null, "INTERNAL_INTENT_REUSE", delivWarehId, errorCode)
            && !sup.validate(null, "INTERNAL_INTENT_REUSE", rcvWarehId, errorCode))
          throw new Exception(errorCode.value);
      }

      Object[] auditArgs = new Object[] {
        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        docNum
      };
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "INTERNAL_INTENT_REUSE", auditArgs);

      ns.close();

      // Wedging
      WedgeManager.run(InternalIntentWaiter.class.getName() + ".reuse", keyObject);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorCode);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts to-do IBI documents for a function code and returns the filter it used as marshalled
   * text, so a caller can list the same rows. Codes ending in TO_CONFIRM count 'PG' and codes
   * ending in TO_CHECK count 'CN'; any other code adds a PROGRESS leaf with the 'ISN' operator.
   * Every code also requires not cancelled, not suspended and a DOC_DATE inside the trace window,
   * and options[1] is bound as UNIT_ID.
   */
  public boolean enquireTodo(Object options, String functionCode, BigDecimal[] ids,
                             VariantHolder<Integer> count, VariantHolder<String> filterString,
                             VariantHolder<String> errorCode) {
    try {
      BigDecimal userId = (BigDecimal) ((Object[]) options)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ConditionTree ct = new ConditionTree();
      ct.setRoot(new ConditionJointNode("AND"));
      if (functionCode.endsWith("TO_CONFIRM")) {
        ConditionLeafNode lf = new ConditionLeafNode("PROGRESS", 22, "=");
        lf.setString("PG");
        ct.addChildLast(ct.getRoot(), lf);
      } else if (functionCode.endsWith("TO_CHECK")) {
        ConditionLeafNode lf = new ConditionLeafNode("PROGRESS", 22, "=");
        lf.setString("CN");
        ct.addChildLast(ct.getRoot(), lf);
      } else {
        ConditionLeafNode lf = new ConditionLeafNode("PROGRESS", 22, "ISN");
        ct.addChildLast(ct.getRoot(), lf);
      }
      // These leaves are added for every function code, under the same AND root as the progress
      // leaf.
      ConditionLeafNode lf = new ConditionLeafNode("CANCELLED", 22, "=");
      lf.setString("F");
      ct.addChildLast(ct.getRoot(), lf);
      lf = new ConditionLeafNode("SUSPENDED", 22, "=");
      lf.setString("F");
      ct.addChildLast(ct.getRoot(), lf);

      SysParameterHome sp =
          WaiterFactory.getWaiter(SysParameterHome.class);
      Integer traceDays = 3;
      try {
        traceDays =
            new Integer(
                new PatternedCodeTable(sp.getValue("TODO_TRACE_DAYS"))
                    .get(new String[] {"IBI"}, null));
      } catch (Exception te) {
      }
      SysInformationHome sysinfo =
          WaiterFactory.getWaiter(SysInformationHome.class);
      Date date = sysinfo.now();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      // The window starts traceDays before the server time: with 3, documents dated strictly after
      // the same moment three days back are counted.
      calendar.add(Calendar.DATE, -traceDays);
      Date fromDate = calendar.getTime();
      lf = new ConditionLeafNode("DOC_DATE", 11, ">");
      lf.setDate(fromDate);
      ct.addChildLast(ct.getRoot(), lf);
      HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("filter", ct);
      // The tree goes in as the 'filter' parameter and is combined with 'UNIT_ID = :UNIT_ID'. No
      // field map is passed, and the leaf names are IBI column names.
      ProvideHelper.composeSql(
          ns, "SELECT COUNT(*) AS CNT FROM IBI", "UNIT_ID = :UNIT_ID", "", "", "",
          parameters, null);
      ns.setBigDecimal("UNIT_ID", userId);
      ResultSet rs = ns.executeQuery();
      // A query that yields no row reports a count of 0.
      if (rs.next()) count.value = rs.getInt("CNT");
      else count.value = 0;
      ns.close();
      // The marshalled tree holds only the progress, flag and date leaves, not the UNIT_ID
      // restriction.
      filterString.value = new String(ct.marshal());
      return true;
    } catch (Exception ex) {
      // Any failure returns false, and errorCode is left untouched.
      return false;
    }
  }
}
