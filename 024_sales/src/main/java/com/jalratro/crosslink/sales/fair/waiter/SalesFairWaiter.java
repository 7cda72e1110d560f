package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesFairWaiter implements SalesFairHome {
  /**
   * The vendor join is inner, so a fair whose vendor unit is missing is never returned. The
   * checker number is looked up per vendor through SYS_PRSNL_OWNER.
   */
  private static final String headerQuery = "SELECT A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, A.PRLN_REQD, A.WGT_ENABLED, A.RVT_ENABLED, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION FROM ((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ";

  /**
   * PRODUCT is outer-joined on class, colour, edition and spec, so PROD_ID and PROD_CODE are null
   * for a detail line with no matching product.
   */
  private static final String detailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.MK_UNIT_PRICE, A.DELIV_DATE, A.WAVE_NUM, A.SCP_CTRL, A.IDX_REL, A.PREELECTED, A.ELECTED, A.CANCELLED, A.SMPD_CODE, A.SAM_QTY, A.SEQ_NUM, A.REMARKS FROM (((TFR_DTL A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  private static final String scpDetailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.PROD_PGP_NUM FROM (((TFR_DTL_SCP A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  private static final String dvdDetailQuery = "SELECT A.TFR_NUM, C.PROD_ID, C.PROD_CODE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.DVD_PGP_NUM, A.DELIV_DATE, A.WAVE_NUM FROM (((TFR_DTL_DVD A INNER JOIN TFR D ON (A.TFR_NUM = D.TFR_NUM)) INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID)) ";

  /**
   * The inner subquery carries the fair's VENDER_ID into each participant row so that the owner
   * joins can use it. Because these are inner joins, a participant with no owner record or no
   * control unit drops out of the result.
   */
  private static final String ptpQuery = "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED FROM ((((((SELECT A.VENDER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT B ON (A.PTP_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (A.PTP_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

  /**
   * Participants are limited to the units listed in the fair's unit hierarchy, and the HIERARCHY
   * column comes from that list.
   */
  private static final String ptpHierarchyQuery = "SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, B.UNIT_CODE AS PTP_CODE, C.UNIT_NUM AS PTP_NUM, B.UNIT_NAME AS PTP_NAME, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, A.ORD_TYPE, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.PROD_PGP_NUM, A.SPCT_PGP_NUM, A.WAVE_PGP_NUM, A.DVD_PGP_NUM, A.FINISHED, Z.HIERARCHY FROM (((((((SELECT A.UNIT_HIER_ID, B.* FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_HIER_ID = Z.UNIT_HIER_ID AND A.PTP_ID = Z.UNIT_ID)) INNER JOIN SYS_UNIT B ON (Z.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (Z.UNIT_ID = C.UNIT_ID AND Z.OWNER_ID = C.OWNER_ID)) INNER JOIN SYS_UNIT D ON (B.CTRL_UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.PTP_ID = F.OWNER_ID AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

  private static final String pgpQuery = "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE FROM (TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  private static final String waveQuery = "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, A.TO_DATE FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  private static final String spctQuery = "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID, A.BEST_RTO, A.MAX_RTO, A.MIN_RTO FROM (TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  /**
   * $IIF$ is left for the statement layer to replace. FUD is 'T' only when the participant has its
   * own row for that size group, so the participant ratios override the defaults. The subquery is
   * bound to one participant through TFR_NUM_1, PTP_TYPE, PTP_ID and ORD_TYPE.
   */
  private static final String spctPtpQuery = "SELECT A.TFR_NUM, A.SPCT_PGP_NUM, A.PROD_CAT_ID, A.GENDER, A.SPEC_SCP_ID, A.SPEC_ID, C.PTP_TYPE, C.PTP_ID, C.ORD_TYPE, D.SPEC_GRP_ID, A.BEST_RTO AS DFLT_BEST_RTO, A.MAX_RTO AS DFLT_MAX_RTO, A.MIN_RTO AS DFLT_MIN_RTO, C.BEST_RTO AS BEST_RTO, C.MAX_RTO AS MAX_RTO, C.MIN_RTO AS MIN_RTO, $IIF$(C.TFR_NUM IS NOT NULL, 'T', 'F') AS FUD FROM (((TFR_SPCT A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_TYPE, A.PTP_ID, A.ORD_TYPE, A.SPCT_PGP_NUM, B.PROD_CAT_ID, B.GENDER, B.SPEC_SCP_ID, B.SPEC_ID, B.BEST_RTO, B.MAX_RTO, B.MIN_RTO FROM TFR_PTP A INNER JOIN TFR_PTP_SPCT B ON (A.TFR_NUM = B.TFR_NUM AND A.PTP_TYPE = B.PTP_TYPE AND A.PTP_ID = B.PTP_ID AND A.ORD_TYPE = B.ORD_TYPE) WHERE  A.TFR_NUM = :TFR_NUM_1 AND A.PTP_TYPE = :PTP_TYPE AND A.PTP_ID = :PTP_ID AND A.ORD_TYPE = :ORD_TYPE) C ON (A.TFR_NUM = C.TFR_NUM AND A.SPCT_PGP_NUM = C.SPCT_PGP_NUM AND A.PROD_CAT_ID = C.PROD_CAT_ID AND A.GENDER = C.GENDER AND A.SPEC_SCP_ID = C.SPEC_SCP_ID AND A.SPEC_ID = C.SPEC_ID)) LEFT OUTER JOIN SPEC_SCP D ON(A.SPEC_SCP_ID = D.SPEC_SCP_ID))";

  private static final ResourceBundle messageBundle = ResourceBundle.
      getBundle(SalesFairWaiter.class.getPackage().getName() + ".Res");

  public boolean getStructure(VariantHolder<Object> s, VariantHolder<String> message) {
    try {
      // A caller may pass an empty holder; a new record set is created so that the structure has
      // somewhere to go.
      if (s.value == null)
        s.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) s.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_STRUCT>
      if (rs != null) {
        // The condition 1 = 2 matches no row, so only the header columns are loaded into the
        // record set and no data is read.
        st.prepare(headerQuery + " WHERE 1 = 2");
        ResultSet rset = st.executeQuery();
        RecordSetHelper.loadFromResultSet(rset, rs);
      }
      // </SENTENCE STMT_STRUCT>
      st.close();
      return true;
    }
    catch (Exception e) {
      // The error text is written into the message holder and the caller sees false instead of an
      // exception.
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean get(Object arg, VariantHolder<Object> aux, VariantHolder<String> message) throws
      RemoteException {
    try {
      String tfrNum = (String) arg;
      // aux may be null; then nothing is loaded and only existence is reported.
      if (aux != null) {
        if (aux.value == null)
          aux.value = new TransientRecordSet();
      }
      RecordSet rs = (aux != null) ? (RecordSet) aux.value : null;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_TFR>

      st.prepare(headerQuery + "WHERE A.VENDER_ID = :VENDER_ID AND A.TFR_NUM = :TFR_NUM");
      // </SENTENCE STMT_TFR>
      st.setString("TFR_NUM", tfrNum);
      // The vendor is taken from the session's OWNER_ID topic rather than from the caller, so a
      // fair number is found only when it belongs to the current owner.
      st.setBigDecimal("VENDER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));

      ResultSet rset = st.executeQuery();
      boolean exists = false;

      // When the caller passes a holder, the header row is loaded into it and existence is judged
      // by its record count.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        exists = rs.recordCount() > 0;
      }
      else {
        // With no holder this is an existence check only: one row advanced is enough, and the
        // cursor is closed here because it is not handed to a record set.
        exists = rset.next();
        rset.close();
      }
      st.close();
      // A missing fair still returns normally with false and a formatted message naming the
      // caption and the fair number.
      if (!exists) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().getCaption("TFR"),
                                               tfrNum);
      }
      return exists;
    }
    catch (Exception e) {
      // Unlike getStructure and list, a failure here is raised as a RemoteException instead of
      // being reported through the message holder.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object filter, VariantHolder<Object> list,
                      VariantHolder<String> message) {
    try {
      // Fails with an exception when the SALES.FAIR feature is not enabled, before the permission
      // check runs.
      AttributeJudger.checkEnabled("SALES.FAIR");
      RecordSet rs = (RecordSet) list.value;
      // Maps the filter's field names to qualified columns of the list query, so a filter on
      // OPR_NAME becomes a condition on E.FULL_NAME.
      HashMap fields = new HashMap();
      fields.put("VENDER_ID", "A.VENDER_ID");
      fields.put("VENDER_CODE", "B.UNIT_CODE");
      fields.put("VENDER_NAME", "B.UNIT_NAME");
      fields.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fields.put("TFR_NUM", "A.TFR_NUM");
      fields.put("TFR_NAME", "A.TFR_NAME");
      fields.put("FROM_DATE", "A.FROM_DATE");
      fields.put("TO_DATE", "A.TO_DATE");
      fields.put("PRLN_REQD", "A.PRLN_REQD");
      fields.put("MULTI_COLOR", "A.MULTI_COLOR");
      fields.put("MULTI_EDITION", "A.MULTI_EDITION");
      fields.put("MULTI_SPEC", "A.MULTI_SPEC");
      fields.put("WAVE_CTRL", "A.WAVE_CTRL");
      fields.put("DVD_CTRL", "A.DVD_CTRL");
      fields.put("DELIV_DATE", "A.DELIV_DATE");
      fields.put("OPR_ID", "A.OPR_ID");
      fields.put("OPR_CODE", "E.PRSNL_CODE");
      fields.put("OPR_NAME", "E.FULL_NAME");
      fields.put("OP_TIME", "A.OP_TIME");
      fields.put("CHKR_ID", "A.CHKR_ID");
      fields.put("CHKR_NUM", "F.PRSNL_NUM");
      fields.put("CHKR_NAME", "G.FULL_NAME");
      fields.put("CHK_TIME", "A.CHK_TIME");
      fields.put("DELETED", "A.DELETED");
      fields.put("CHECKED", "A.CHECKED");
      fields.put("DELETED", "A.DELETED");
      fields.put("DESCRIPTION", "A.DESCRIPTION");
      fields.put("WGT_ENABLED", "A.WGT_ENABLED");
      fields.put("RVT_ENABLED", "A.RVT_ENABLED");
      SysUserPaHome _authentication_ = (SysUserPaHome) WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // The SALES_FAIR_VIEW right is checked before any statement is built; a refusal turns the
      // validator's message into an exception, which the catch block writes back to the message
      // holder.
      if (!_authentication_.validate(null, "SALES_FAIR_VIEW", Global.UNKNOWN_ID,
                                     message)) {
        throw new Exception( (String) message.value);
      }
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // <SENTENCE STMT_LIST>
      ProvideHelper.composeSql(st,
                               "SELECT A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, A.UNIT_HIER_ID, A.TFR_NUM, A.TFR_NAME, A.FROM_DATE, A.TO_DATE, A.PRLN_REQD, A.WGT_ENABLED, A.RVT_ENABLED, A.PTS_CTRL, A.WAVE_CTRL, A.SW_ENABLED, A.DVD_CTRL, A.DELIV_DATE, A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC, A.TTL_CAND_QTY, A.TTL_PRLD_QTY, A.TTL_ELTD_QTY, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.DELETED, A.CHECKED, A.CLOSED, A.DESCRIPTION FROM ((((TFR A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.VENDER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ",
                               "A.VENDER_ID = :VENDER_ID", "", "",
                               "A.TFR_NUM", filter, fields);
      // The vendor parameter is bound after composeSql, because the fixed condition A.VENDER_ID =
      // :VENDER_ID only exists in the statement once it has been composed.
      st.setBigDecimal("VENDER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));

      // </SENTENCE STMT_LIST>
      ResultSet rset = st.executeQuery();
      RecordSetHelper.loadFromResultSet(rset, rs);
      st.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

}
