package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class PurchaseReturnContractWaiter
    implements PurchaseReturnContractHome {
  /**
   * Messages are read from the Res bundle in this class's package.
   */
  private final static java.util.ResourceBundle resourceBundle =
      java.util.ResourceBundle.getBundle(
          com.jalratro.crosslink.purchase.order.waiter.PurchaseReturnContractWaiter.class.
          getPackage().getName() + ".Res");

  public boolean listCandidate(Object oCriterion,
                               VariantHolder<Object> oRecordSetHolder,
                               VariantHolder<String> oMessageHolder) throws
      RemoteException {
    try {
      RecordSet rs = (RecordSet) oRecordSetHolder.value;

      // This maps criterion field names to the qualified columns of the FROM clause below, so user
      // filters and sorts resolve to the right join alias. Keep it in step with the aliases in
      // strSelect.
      java.util.HashMap mapNameToField = new HashMap();
      mapNameToField.put("RTC_NUM", "A.RTC_NUM");
      mapNameToField.put("DOC_DATE", "A.DOC_DATE");
      mapNameToField.put("VENDER_ID", "A.VENDER_ID");
      mapNameToField.put("VENDER_NUM", "B1.UNIT_NUM");;
      mapNameToField.put("VENDER_NAME", "B.UNIT_NAME");;
      mapNameToField.put("VDE_WAREH_ID", "A.VDE_WAREH_ID");
      mapNameToField.put("VDE_WAREH_NUM", "E.UNIT_NUM ");
      mapNameToField.put("VDE_WAREH_NAME", "F.UNIT_NAME");
      mapNameToField.put("VDR_WAREH_ID", "A.VDR_WAREH_ID");
      mapNameToField.put("VDR_WAREH_NUM", "C.UNIT_NUM");
      mapNameToField.put("VDR_WAREH_NAME", "D.UNIT_NAME");

      mapNameToField.put("TTL_QTY", "A.TTL_QTY");
      mapNameToField.put("TTL_BOX", "A.TTL_BOX");
      mapNameToField.put("TTL_VAL", "A.TTL_VAL");
      mapNameToField.put("TTL_TAX", "A.TTL_TAX");
      mapNameToField.put("TTL_MKV", "A.TTL_MKV");
      mapNameToField.put("REMARKS", "A.REMARKS");

      // Vendor and warehouse codes come from SYS_UNIT_OWNER, keyed by owner, and names come from
      // SYS_UNIT. Every join is outer, so a contract with a missing vendor or warehouse still
      // lists, with null codes and names.
      String strFrom =
          "FROM ((((((((RTC A  " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDEE_ID = B1.OWNER_ID AND A.VENDER_ID = B1.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH D1 ON (A.VDR_WAREH_ID = D1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT D ON (A.VDR_WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH F1 ON (A.VDE_WAREH_ID = F1.WAREH_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT F ON (A.VDE_WAREH_ID = F.UNIT_ID))";

      String strSelect =
          "SELECT A.RTC_NUM, A.DOC_DATE, A.VENDER_ID, B1.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME, " +
          "A.VDR_WAREH_ID, C.UNIT_NUM AS VDR_WAREH_NUM, D.UNIT_NAME AS VDR_WAREH_NAME, " +
          "A.VDE_WAREH_ID, E.UNIT_NUM AS VDE_WAREH_NUM, F.UNIT_NAME AS VDE_WAREH_NAME, " +
          "A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS ";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      SysParameterHome sysParameterHome = (SysParameterHome)
          WaiterFactory.getWaiter(SysParameterHome.class);

      String sysParamPurchaseDataPrivilegeField =
          sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      StringBuffer sbPrivilegeWhere = new StringBuffer();

      VariantHolder oAllHolder = new VariantHolder();
      VariantHolder oUnitsHolder = new VariantHolder();

      SysUserPaHome sysUserPaHome = (SysUserPaHome)
          WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.examine(null, "PURCHASE_RETURN_CONTRACT_VIEW",
                                 oAllHolder, oUnitsHolder, oMessageHolder)) {
        throw new Exception( (String) oMessageHolder.value);
      }

      // Users without the view-all right only see contracts whose vendor or vendee warehouse is
      // among the unit IDs returned by the privilege check. PURCHASE_DATA_PRIVILEGE_FIELD chooses
      // which column is tested; any value other than the three named ones tests either column.
      if (!( (Boolean) oAllHolder.value).booleanValue()) { //if not privilege user
        BigDecimal[] bdSysUserUnitID = (BigDecimal[]) oUnitsHolder.value;

        if (sbPrivilegeWhere.length() > 0) {
          sbPrivilegeWhere.append(" AND ");
        }

        StringBuffer sbUnitIdIn = new StringBuffer();

        for (int i = 0; i < bdSysUserUnitID.length; i++) {
          if (i > 0) {
            sbUnitIdIn.append(",");
          }
          sbUnitIdIn.append(bdSysUserUnitID[i]);
        }

        sbPrivilegeWhere.append("(");

        // The same unit ID list is used for both the vendor and the warehouse test. For example,
        // units {7, 9} give "A.VENDER_ID IN (7,9) OR A.VDE_WAREH_ID IN (7,9)" under the default
        // branch.
        if (sysParamPurchaseDataPrivilegeField.equals("VENDER")) {
          sbPrivilegeWhere.append("A.VENDER_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ")");
        } else if (sysParamPurchaseDataPrivilegeField.equals("WAREHOUSE")) {
          sbPrivilegeWhere.append("A.VDE_WAREH_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ")");
        } else if (sysParamPurchaseDataPrivilegeField.equals(
            "VENDER AND WAREHOUSE")) {
          sbPrivilegeWhere.append("A.VENDER_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ") ");
          sbPrivilegeWhere.append("AND A.VDE_WAREH_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ")");
        } else {
          sbPrivilegeWhere.append("A.VENDER_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ") ");
          sbPrivilegeWhere.append("OR A.VDE_WAREH_ID IN (");
          sbPrivilegeWhere.append(sbUnitIdIn + ")");
        }

        sbPrivilegeWhere.append(")");
      }

      // The fixed filters limit the list to candidates for this owner that are invoiced, have no
      // purchase return contract generated yet, are at progress CN and are not cancelled. Results
      // are ordered by A.RTC_NUM.
      ProvideHelper.composeSql(
          ns,
          strSelect + strFrom, sbPrivilegeWhere.toString() +
          " A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " +
          "A.PRC_GEN = :PRC_GEN AND A.PROGRESS = :PROGRESS AND " +
          "A.CANCELLED = :CANCELLED", "", "",
          "A.RTC_NUM", oCriterion, mapNameToField
          );
      // The vendee is always the session's OWNER_ID topic, so the list never crosses owners
      // whatever criterion is passed.
      ns.setBigDecimal("VENDEE_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      ns.setString("VDE_INVD", "T");
      ns.setString("PRC_GEN", "F");
      ns.setString("PROGRESS", "CN");
      ns.setString("CANCELLED", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }

  }

  /**
   * SRC is the peer document type matching getPeerKey, which returns sales return contract keys.
   */
  public String getPeerType() throws RemoteException {
    return "SRC";
  }

  /**
   * The peer key is the sales return contract key. It is found through the RTC number stored on
   * this PRC. Any failure, including no matching row, yields null rather than an error message.
   */
  public Object getPeerKey(Object oKey) throws RemoteException {

    try {
      BigDecimal bdUnitId = (BigDecimal) ( (Object[]) oKey)[0];
      String strPrcNum = (String) ( (Object[]) oKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "SELECT RTC_NUM " +
          "FROM PRC " +
          "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
      ns.setBigDecimal("UNIT_ID", bdUnitId);
      ns.setString("PRC_NUM", strPrcNum);

      ResultSet rs = ns.executeQuery();
      rs.next();

      String strRTCNum = rs.getString("RTC_NUM");

      SalesReturnContractHome srcHome = (SalesReturnContractHome)
          WaiterFactory.getWaiter(SalesReturnContractHome.class);

      return srcHome.getKeyByInnerId(strRTCNum);
    }
    catch (Exception ex) {
      return null;
    }

  }

  /**
   * This maps an RTC number back to its {UNIT_ID, PRC_NUM} key. It returns null when no PRC
   * references the RTC, or on any error. When several PRCs reference it, the first row wins.
   */
  public Object getKeyByInnerId(Object oInnerId) throws RemoteException {
    try {
      String strRTCNum = (String) oInnerId;
      Object[] oKey = null;

      //From RTC get PRC_NUM
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "SELECT UNIT_ID, PRC_NUM " +
          "FROM PRC " +
          "WHERE RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
        String strPRCNum = rs.getString("PRC_NUM");
        oKey = new Object[] {
            bdUnitId, strPRCNum};
      }
      rs.close();
      ns.close();

      return oKey;
    }
    catch (Exception ex) {
      return null;
    }

  }

  public boolean venderChecked(Object oKey, VariantHolder<String> oMessageHolder) {
    try {
      String strRTCNum = (String) oKey;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This expects exactly one PRC row linked to the RTC. The first row is read without testing
      // next(), so if no PRC row exists, reading it throws and the call returns false with a
      // rollback.
      ns.prepare("SELECT B.UNIT_ID, B.PRC_NUM, A.VENDER_ID, A.PRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.IS_SR_ITMD, A.IS_PR_ITMD " +
                 "FROM (RTC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM))" +
                 "WHERE A.RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();
      rs.next();

      boolean bPRCAutoCHK = BoolStr.getBoolean(rs.getString("PRC_AUTO_CHK"));
      String strProgress = rs.getString("PROGRESS");
      BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
      String strPrcNum = rs.getString("PRC_NUM");
      BigDecimal bdVenderID = rs.getBigDecimal("VENDER_ID");
      boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

      rs.close();

      Object[] o = new Object[] {
          bdUnitId, strPrcNum};

      // RK means the vendor has just checked the contract. With auto check on, the purchase side
      // is checked at once; otherwise the vendee is notified and checks by hand.
      if (strProgress.equals("RK")) {
        if (bPRCAutoCHK) {
          PurchaseReturnContractHome prch =
              (PurchaseReturnContractHome)
              WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
          // The check goes through the home interface rather than a direct call, so it runs the
          // full checking logic. A false result aborts and rolls back.
          if (!prch.check(o, null, oMessageHolder)) {
            throw new Exception( (String) oMessageHolder.value);
          }
        }
        else {
          SysMessageHome smh = (SysMessageHome)
              WaiterFactory.getWaiter(SysMessageHome.class);
          smh.broadcast("PURCHASE_RETURN_CONTRACT_VENDER_CHECKED",
                        bdUnitId, bdVenderID,
                        new Object[] {
                        strPrcNum},
                        "UNIT_ID=" + bdUnitId + ";" +
                        "PRC_NUM=" + strPrcNum);
        }
      }
      else if (!bISSRITMD && !bISPRITMD && strProgress.equals("CK")) {
        registerDeliveryTask(o, null);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This links the sales-side return contract (oInnerId) to the purchase contract's own RTC. ST_*
   * on that RTC records the linked contract number, its vendee and its vendee warehouse. The PRC
   * is marked SR_FWDD = T, and its delivery task is dropped because delivery now follows the
   * linked contract.
   */
  public boolean attach(Object oKey, Object oInnerId,
                        VariantHolder<String> oMessageHolder) {
    try {
      BigDecimal bdPRCUnitId = (BigDecimal) ( (Object[]) oKey)[0];
      String strPRCNum = (String) ( (Object[]) oKey)[1];
      String strRTCNum = (String) oInnerId;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT RTC_NUM " +
                 "FROM PRC " +
                 "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");

      ns.setBigDecimal("UNIT_ID", bdPRCUnitId);
      ns.setString("PRC_NUM", strPRCNum);

      ResultSet rsPRC_RTC_NUM = ns.executeQuery();
      rsPRC_RTC_NUM.next();
      String strPRC_RTC_NUM = rsPRC_RTC_NUM.getString("RTC_NUM");
      rsPRC_RTC_NUM.close();

      ns.prepare("SELECT VENDEE_ID, VDE_WAREH_ID FROM RTC WHERE RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);

      ResultSet rsRTC = ns.executeQuery();
      rsRTC.next();
      BigDecimal bdVendeeID = rsRTC.getBigDecimal("VENDEE_ID");
      BigDecimal bdVdeWarehID = rsRTC.getBigDecimal("VDE_WAREH_ID");
      rsRTC.close();

      // The values are read from the linked RTC, but they are written to the PRC's own RTC
      // (strPRC_RTC_NUM).
      ns.prepare("UPDATE RTC SET ST_RTC_NUM = :ST_RTC_NUM, ST_UNIT_ID = :ST_UNIT_ID, ST_WAREH_ID = :ST_WAREH_ID WHERE RTC_NUM = :RTC_NUM");
      ns.setString("ST_RTC_NUM", strRTCNum);
      ns.setBigDecimal("ST_UNIT_ID", bdVendeeID);
      ns.setBigDecimal("ST_WAREH_ID", bdVdeWarehID);
      ns.setString("RTC_NUM", strPRC_RTC_NUM);

      ns.executeUpdate();
      ns.close();

      ns.prepare(
          "UPDATE PRC SET SR_FWDD = :SR_FWDD " +
          "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");

      ns.setBigDecimal("UNIT_ID", bdPRCUnitId);
      ns.setString("PRC_NUM", strPRCNum);
      ns.setString("SR_FWDD", "T");

      ns.executeUpdate();
      ns.close();

      deregisterDeliveryTask(oKey);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This reverses attach. The link is cleared, and SR_FWDD is reset except when the RTC itself
   * came from an SRC document. An effective contract gets its delivery task back.
   */
  public boolean detach(Object oKey,
                        VariantHolder<String> oMessageHolder) {

    try {
      BigDecimal bdUnitId = (BigDecimal) ( (Object[]) oKey)[0];
      String strPRCNum = (String) ( (Object[]) oKey)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(
          "SELECT A.RTC_NUM, B.EFFECTIVE, B.SRC_DOC_TYPE " +
          "FROM PRC A " +
          "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");

      ns.setBigDecimal("UNIT_ID", bdUnitId);
      ns.setString("PRC_NUM", strPRCNum);

      ResultSet rsPRC_RTC_NUM = ns.executeQuery();
      rsPRC_RTC_NUM.next();
      String strPRCRTCNum = rsPRC_RTC_NUM.getString("RTC_NUM");
      Boolean bEffective = BoolStr.getBoolean(rsPRC_RTC_NUM.getString(
          "EFFECTIVE"));
      String strSrcDocType = rsPRC_RTC_NUM.getString("SRC_DOC_TYPE");
      rsPRC_RTC_NUM.close();

      ns.prepare("UPDATE RTC SET ST_RTC_NUM = NULL WHERE RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strPRCRTCNum);

      ns.executeUpdate();
      ns.close();

      // A null SRC_DOC_TYPE counts as not SRC, so the flag is reset in that case too.
      if (strSrcDocType == null || !strSrcDocType.equals("SRC")) {
        ns.prepare(
            //Mark SR_FWDD = FALSE
            "UPDATE PRC SET SR_FWDD = :SR_FWDD " +
            "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM");
        ns.setBigDecimal("UNIT_ID", bdUnitId);
        ns.setString("PRC_NUM", strPRCNum);
        ns.setString("SR_FWDD", "F");

        ns.executeUpdate();
        ns.close();
      }

      // bEffective is unboxed here. A null EFFECTIVE value would throw only if BoolStr.getBoolean
      // returned null.
      if (bEffective) {
        registerDeliveryTask(oKey, Boolean.valueOf(false));
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean venderUnchecked(Object oKey, VariantHolder<String> oMessageHolder) {

    try {
      String strRTCNum = (String) oKey;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT  B.UNIT_ID, B.PRC_NUM, A.PRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.IS_SR_ITMD, A.IS_PR_ITMD " +
                 "FROM (RTC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM))" +
                 "WHERE A.RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();
      rs.next();

      boolean bPRCAutoCHK = BoolStr.getBoolean(rs.getString("PRC_AUTO_CHK"));
      String strProgress = rs.getString("PROGRESS");
      BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
      String strPrcNum = rs.getString("PRC_NUM");
      boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object[] o = new Object[] {
          bdUnitId, strPrcNum};

      // Auto-checked contracts at EK are unchecked through the home interface. Otherwise, when
      // neither intermediary flag is set, only the delivery task is removed.
      if (bPRCAutoCHK && strProgress.equals("EK")) {
        PurchaseReturnContractHome prch =
            (PurchaseReturnContractHome)
            WaiterFactory.getWaiter(PurchaseReturnContractHome.class);

        if (!prch.uncheck(o, null, oMessageHolder)) {
          throw new Exception( (String) oMessageHolder.value);
        }

      }
      else if (!bISSRITMD && !bISPRITMD) {
        deregisterDeliveryTask(o);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Receipt events need no purchase-side action and always succeed.
   */
  public boolean venderReceived(Object oKey, Object oInnerId,
                                VariantHolder<String> oMessageHolder) {
    return true;
  }

  public boolean venderReverseReceived(Object oKey, Object oInnerId,
                                       VariantHolder<String> oMessageHolder) {
    return true;
  }

  /**
   * Closing happens only for contracts without either intermediary flag. A false result from
   * closeReturnContract aborts with its message.
   */
  public boolean venderClosed(Object oKey, VariantHolder<String> oMessageHolder) {
    try {
      String strRTCNum = (String) oKey;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD  " +
                 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
                 "WHERE A.RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();
      rs.next();

      BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
      String strPRCNum = rs.getString("PRC_NUM");
      boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object[] o = new Object[] {
          bdUnitId, strPRCNum};

        if (!bISSRITMD && !bISPRITMD) {
          if (!closeReturnContract(o, oMessageHolder)) {
            throw new Exception( (String) oMessageHolder.value);
          }
        }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reuse settles the contract under the same intermediary rule as venderClosed.
   */
  public boolean venderReused(Object oKey, VariantHolder<String> oMessageHolder) {
    try {
      String strRTCNum = (String) oKey;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD " +
                 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
                 "WHERE A.RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();
      rs.next();

      BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
      String strPRCNum = rs.getString("PRC_NUM");
      boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object[] o = new Object[] {
          bdUnitId, strPRCNum};

      if (!bISSRITMD && !bISPRITMD) {
        if (!settleReturnContract(o, oMessageHolder)) {
          throw new Exception( (String) oMessageHolder.value);
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Abolishing undoes the contract under the same intermediary rule as venderClosed.
   */
  public boolean venderAbolished(Object oKey, VariantHolder<String> oMessageHolder) {
    try {
      String strRTCNum = (String) oKey;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT A.UNIT_ID, A.PRC_NUM, B.IS_SR_ITMD, B.IS_PR_ITMD " +
                 "FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) " +
                 "WHERE A.RTC_NUM = :RTC_NUM");
      ns.setString("RTC_NUM", strRTCNum);
      ResultSet rs = ns.executeQuery();
      rs.next();

      BigDecimal bdUnitId = rs.getBigDecimal("UNIT_ID");
      String strPRCNum = rs.getString("PRC_NUM");
      boolean bISSRITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean bISPRITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object[] o = new Object[] {
          bdUnitId, strPRCNum};

      if (!bISSRITMD && !bISPRITMD) {
        if (!undoReturnContract(o, oMessageHolder)) {
          throw new Exception( (String) oMessageHolder.value);
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, oMessageHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
