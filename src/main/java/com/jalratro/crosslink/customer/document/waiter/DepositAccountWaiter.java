/*
 * Serves deposit-account records in the DA table: it reads them through one shared joined query,
 * creates and edits them, retires them, and attaches them to or detaches them from customers. Each
 * operation takes its connection from TxUnit and runs NamedStatement SQL with named parameters.
 * The write operations and list first check a SysUserPaHome permission code. Results travel back
 * through VariantHolder out-parameters: a RecordSet or DeltaRecordSet in the record-set holder, a
 * formatted message in the error holder, and a boolean for success. Write methods call
 * TxUnit.setRollback on any failure, and add, bind and unbind report their completion to
 * WedgeManager under the class name plus the operation name.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.customer.types.CustomerServiceScopeParser;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every method except get catches its own exceptions and turns them into an error message and a
 * false return. get instead rethrows them as RemoteException, so its false return means only that
 * no matching row was found.
 */
public class DepositAccountWaiter implements DepositAccountHome {
  /**
   * Class-specific messages come from the bundle named after this package plus ".Res", loaded once
   * at class initialization; a missing bundle makes the class fail to initialize.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(DepositAccountWaiter.class.getPackage().getName() + ".Res");
  /**
   * Shared projection used by every read. All joins are outer, so an account with no customer,
   * unit or person rows still appears, with nulls in those columns. B links the customer by both
   * id and CUST_OWNER_ID. C supplies the customer number and D the customer name. E, BO and W
   * resolve the operator, booker and waiter, and R and S the two units. F keeps only cards in
   * status 'A', so an account with two such cards yields two rows, and one with none has a null
   * CARD_NUM.
   */
  private static final String selectSql =
     "SELECT A.DA_ID, A.CUST_ID, A.OWNER_ID, A.UNIT_HIER_ID, C.PRSNL_NUM AS " +
     "CUST_NUM, D.FULL_NAME AS CUST_NAME, A.CUST_OWNER_ID, A.DA_SN, " +
     "F.CARD_NUM, A.DA_TYPE, A.OPEN_DATE, A.EXPD_DATE, " +
     "A.INIT_BAL, A.BALANCE, A.EGC_BAL, A.MAX_BAL, A.MIN_BAL, " +
     "A.MAX_DEP_CNT, A.MAX_PAY_CNT, A.DEP_CNT, A.PAY_CNT, " +
     "A.TH_VAL, A.TH_RATE, A.LAST_TX_DATE, " +
     "A.DA_STATUS, A.REG_UNIT_ID, R.UNIT_CODE AS REG_UNIT_CODE, " +
     "R.UNIT_NAME AS REG_UNIT_NAME, A.BOOKER_ID, BO.PRSNL_CODE AS BOOKER_CODE, " +
     "BO.FULL_NAME AS BOOKER_NAME, A.SV_UNIT_ID, S.UNIT_CODE AS SV_UNIT_CODE, " +
     "S.UNIT_NAME AS SV_UNIT_NAME, A.WAITER_ID, W.PRSNL_CODE AS WAITER_CODE, " +
     "W.FULL_NAME AS WAITER_NAME, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, " +
     "E.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS " +
     "FROM ((((((((DA A " +
     "LEFT OUTER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND " +
     "A.CUST_OWNER_ID = B.OWNER_ID)) " +
     "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND " +
     "A.CUST_OWNER_ID = C.OWNER_ID)) " +
     "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID)) " +
     "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " +
     "LEFT OUTER JOIN SYS_UNIT R ON (A.REG_UNIT_ID = R.UNIT_ID)) " +
     "LEFT OUTER JOIN SYS_UNIT S ON (A.SV_UNIT_ID = S.UNIT_ID)) " +
     "LEFT OUTER JOIN SYS_PRSNL BO ON (A.BOOKER_ID = BO.PRSNL_ID)) " +
     "LEFT OUTER JOIN SYS_PRSNL W ON (A.WAITER_ID = W.PRSNL_ID)) " +
     "LEFT OUTER JOIN CARD F ON (A.DA_ID = F.DA_ID AND F.CARD_STATUS = 'A')";

  /**
   * Fills the holder with an empty record set that carries the columns of selectSql. A null holder
   * value is replaced by a new TransientRecordSet first, so callers may pass an empty holder.
   */
  public boolean getStructure(VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      if (recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The always-false condition returns no rows, so only the column layout of the query reaches
      // the record set.
      ns.prepare(selectSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(),recordSet);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      return false;
    }
  }

  /**
   * Looks up one account that is not in status 'D'. objKey may be a BigDecimal account id, a
   * String card number, or an Object[] of {customer id or customer number or null, unit hierarchy
   * id String or owner BigDecimal, account sequence number}. With a null holder it only tests
   * whether the account exists.
   */
  public boolean get(Object objKey,VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // The OFFLINE system parameter decides whether the lookup runs on this database or is
      // forwarded to another server.
      boolean offline = BoolStr.getBoolean(sysParameterHome.getValue("OFFLINE"));

      // A holder whose value is null gets a fresh record set. A null holder is left alone, and the
      // local branch then falls back to a plain existence test.
      if (recordSetHolder != null && recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }

      // Forwards the same arguments to the remote DepositAccount obtained through the agent
      // session named by CUSTOMER_SYSTEM_AGENT_NAME, and returns its answer unchanged.
      if (offline) {
        String agentName = sysParameterHome.getValue("CUSTOMER_SYSTEM_AGENT_NAME");
        ClientSession clientSession = Agency.getSession(agentName);
        try {
          DepositAccount depositAccount = new RMIProxy(clientSession).
              newStub(DepositAccount.class);
          return depositAccount.get(objKey,recordSetHolder, errorHolder);
        } finally {
          // Runs in finally, so the pooled session goes back to the agency even when the remote
          // call throws.
          Agency.returnSession(agentName,clientSession);
        }
      } else {
        RecordSet recordSet = null;
        if (recordSetHolder != null) {
          recordSet = (RecordSet) recordSetHolder.value;
        }
        BigDecimal accountId = null;
        BigDecimal custId = null;
        String custNum = null;
        BigDecimal ownerId = null;
        Object unitHier = null;
        BigDecimal accountSN = null;
        String msgParam = "";
        // The type of the key chooses the lookup. An id or card number becomes a direct DA_ID
        // match. The array form becomes a match on customer, owner and sequence number.
        if (objKey instanceof BigDecimal) {
          accountId = (BigDecimal) objKey;
          msgParam = accountId.toString();
        } else if (objKey instanceof String) {
          // A card number is resolved through CardHome. If the card is unknown, CardHome's message
          // is rethrown, and the catch below wraps it in a RemoteException.
          CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
          VariantHolder holder = new VariantHolder();
          holder.value = new RecordSet();
          if (!cardHome.get(objKey,holder,errorHolder)) {
            throw new Exception(errorHolder.value);
          }
          // Only the first card record is used to find the account id.
          accountId = ((RecordSet)holder.value).getRecord(0).getField("DA_ID").
              getNumber();
          msgParam = (String)objKey;
        } else {

          // Element 0 decides how the customer is matched: a BigDecimal matches CUST_ID and a
          // String matches the customer number in C.PRSNL_NUM.
          if (((Object[])objKey)[0] != null) {
            if (((Object[])objKey)[0] instanceof BigDecimal) {
              custId = (BigDecimal) ((Object[])objKey)[0];
              msgParam = custId.toString();
            } else {
              custNum = (String) ((Object[])objKey)[0];
              msgParam = custNum;
            }
          } else {
            // A null customer means the global, anonymous customer. msgParam stays empty in that
            // case, so the message shows only the hierarchy and the sequence number.
            custId = Global.GLOBAL_ID;
          }
          unitHier = ((Object[])objKey)[1];
          accountSN = (BigDecimal) ((Object[])objKey)[2];
          // Builds the text shown when nothing is found. For example, {"C01", "H1", 3} gives
          // "C01:H1:3", and {null, "H1", 3} gives "H1:3".
          msgParam = (msgParam.equals("") ? "" : msgParam + ":") +
              unitHier + ":" + accountSN.toString();
        }
        String sql = null;
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        // Converts the hierarchy element into the OWNER_ID to match. A String hierarchy id
        // resolves to the UNIT_ID of its detail row whose OWNER_ID is null. A BigDecimal is used
        // directly as the owner. A null element leaves ownerId null.
        if (unitHier != null) {
          if (unitHier instanceof String) {
            ns.prepare("SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL WHERE " +
                "UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID IS NULL");
            ns.setString("UNIT_HIER_ID",(String)unitHier);
            ResultSet rs = ns.executeQuery();
            if (rs.next()) {
              ownerId = rs.getBigDecimal("UNIT_ID");
            } else {
              // If the hierarchy has no such row, the session's current OWNER_ID is used instead.
              ownerId = (BigDecimal)
                  WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            }
            rs.close();
          } else {
            ownerId = (BigDecimal) unitHier;
          }
        }
        // Rows pass when the account has no customer, belongs to the global customer, or its
        // customer's status is not 'D'. A missing CUST row makes B.CUST_STATUS null, and that
        // comparison is never true, so such rows pass only through the first two tests.
        String customerPart =
            "(A.CUST_ID IS NULL OR A.CUST_ID = :GLOBAL_CUST_ID OR B.CUST_STATUS <> :CUST_STATUS) AND ";
        if (accountId != null) {
          sql = selectSql + " WHERE " + "A.DA_STATUS <> :DA_STATUS AND " + customerPart + "A.DA_ID = :DA_ID";
        } else {
          if (custId != null) {
            // The global customer also matches accounts whose CUST_ID is null, so anonymous
            // accounts are found whichever way they were stored.
            if (custId.compareTo(Global.GLOBAL_ID) == 0) {
              sql = selectSql + " WHERE " + "A.DA_STATUS <> :DA_STATUS AND " + customerPart +
                  "(A.CUST_ID = :CUST_ID OR A.CUST_ID IS NULL)";
            } else {
              sql = selectSql + " WHERE " + "A.DA_STATUS <> :DA_STATUS AND " + customerPart +
                  "A.CUST_ID = :CUST_ID";
            }
          } else {
            sql = selectSql + " WHERE " + "A.DA_STATUS <> :DA_STATUS AND " + customerPart +
                "C.PRSNL_NUM = :CUST_NUM";
          }
          // The array form always narrows the match by owner and sequence number. The same
          // customer can hold accounts with equal sequence numbers under different owners.
          sql += " AND A.OWNER_ID = :OWNER_ID AND A.DA_SN = :DA_SN";
        }
        ns.prepare(sql);
        // GLOBAL_CUST_ID, DA_STATUS and CUST_STATUS appear in every variant of the SQL above, so
        // they are bound before the branch-specific parameters.
        ns.setBigDecimal("GLOBAL_CUST_ID", Global.GLOBAL_ID);
        ns.setString("DA_STATUS", "D");
        ns.setString("CUST_STATUS", "D");
        if (accountId != null) {
          ns.setBigDecimal("DA_ID", accountId);
        } else {
          if (custId != null) {
            ns.setBigDecimal("CUST_ID", custId);
          } else if (custNum != null) {
            ns.setString("CUST_NUM", custNum);
          }
          ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setBigDecimal("DA_SN", accountSN);
        }
        ResultSet rs = ns.executeQuery();
        boolean ret = false;
        // With a record set, success means at least one row was loaded. Without one, success means
        // the cursor found a first row.
        if (recordSet != null) {
          RecordSetHelper.loadFromResultSet(rs,recordSet);
          ret = recordSet.recordCount() > 0;
        } else {
          ret = rs.next();
        }
        // A failed lookup leaves the "unknown object" sentence in errorHolder, filled with the DA
        // caption and msgParam.
        if (!ret) {
          errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_UNKNOWN_OBJECT"),
              DataModel.getDefault().getCaption("DA"), msgParam);
        }
        ns.close();
        return ret;
      }
    } catch (Exception e) {
      // Database and remote failures surface as RemoteException here rather than as a false
      // return.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Returns the accounts visible to the session's owner that match criteria, loading them into the
   * caller's record set. The holder must already contain a RecordSet. The CUSTOMER.DEPOSIT feature
   * and the DEPOSIT_ACCOUNT_VIEW permission are checked before any query runs.
   */
  public boolean list(Object criteria,VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");

      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      BigDecimal topicOwner = (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_VIEW",Global.UNKNOWN_ID
          ,errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // The base filter repeats get's rule: accounts in status 'D' are hidden, and so are accounts
      // of customers in status 'D' unless the account is anonymous.
      StringBuffer param = new StringBuffer(
          "A.DA_STATUS <> :DA_STATUS AND (A.CUST_ID IS NULL OR " +
          "A.CUST_ID = :CUST_ID OR B.CUST_STATUS <> :CUST_STATUS)");
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // The scope parser returns a flag at index 1 that says whether visibility is limited by
      // hierarchy, and at index 2 the hierarchy ids the scope names. A null list of ids means
      // every hierarchy of the owner counts.
      Object[] result = CustomerServiceScopeParser.parse(sysParameterHome.getValue(
          "CUSTOMER_SERVICE_SCOPE"),"D");
      boolean limited = (Boolean) result[1];
      String unitHiers[] = (String[]) result[2];
      String authorizedHiers = "";

      // Collects, as quoted SQL literals, the hierarchies the owner joins that also appear in the
      // scope list, comparing ids without regard to case. For example, joined H1, H2, H3 with
      // scope "h2,H3" gives 'H2','H3'.
      if (limited) {
        SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
        VariantHolder unitHierHolder = new VariantHolder();
        unitHierHolder.value = new RecordSet();
        if (!sysUnitHierarchyHome.listJoined(topicOwner,unitHierHolder,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        RecordSet unitHierRecordSet = (RecordSet) unitHierHolder.value;
        for (int i = 0; i < unitHierRecordSet.recordCount(); i++) {
          String unitHier = unitHierRecordSet.getRecord(i).getField(
              "UNIT_HIER_ID").
              getString();
          if (unitHiers != null) {
            boolean qualified = false;
            for (String unitHier2 : unitHiers) {
              if (unitHier2.equalsIgnoreCase(unitHier)) {
                qualified = true;
                break;
              }
            }
            if (!qualified) {
              continue;
            }
          }
          if (authorizedHiers.length() > 0) {
            authorizedHiers += ",";
          }
          authorizedHiers += "'" + unitHier + "'";
        }
      }
      // With 'H2','H3' authorized, the clause becomes "(A.OWNER_ID = :OWNER_ID_1 OR
      // (F.HOLD_UNIT_ID = :OWNER_ID_2 AND A.UNIT_HIER_ID IN ('H2','H3')))". So accounts owned
      // elsewhere show up when their card is held by this owner and their hierarchy is authorized.
      // With nothing authorized, only the owner's own accounts qualify.
      param.append(" AND (A.OWNER_ID = :OWNER_ID_1" +
          (authorizedHiers.length() > 0 ?
          " OR (F.HOLD_UNIT_ID = :OWNER_ID_2 AND A.UNIT_HIER_ID IN (" +
          authorizedHiers + "))" : "") +
          ")");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Keys are the field names of the result and values are the aliased selectSql columns that
      // produce them. composeSql receives this map along with the caller's criteria.
      HashMap map = new HashMap();
      map.put("CUST_ID", "A.CUST_ID");
      map.put("OWNER_ID", "A.OWNER_ID");
      map.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      map.put("CUST_NUM", "C.PRSNL_NUM");
      map.put("CUST_NAME", "D.FULL_NAME");
      map.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
      map.put("DA_SN", "A.DA_SN");
      map.put("CARD_NUM", "F.CARD_NUM");
      map.put("INIT_BAL", "A.INIT_BAL");
      map.put("DA_TYPE", "A.DA_TYPE");
      map.put("OPEN_DATE", "A.OPEN_DATE");
      map.put("EXPD_DATE", "A.EXPD_DATE");
      map.put("BALANCE", "A.BALANCE");
      map.put("EGC_BAL", "A.EGC_BAL");
      map.put("MIN_BAL", "A.MIN_BAL");
      map.put("MAX_BAL", "A.MAX_BAL");
      map.put("MAX_DEP_CNT", "A.MAX_DEP_CNT");
      map.put("MAX_PAY_CNT", "A.MAX_PAY_CNT");
      map.put("DEP_CNT", "A.DEP_CNT");
      map.put("PAY_CNT", "A.PAY_CNT");
      map.put("TH_VAL", "A.TH_VAL");
      map.put("TH_RATE", "A.TH_RATE");
      map.put("LAST_TX_DATE", "A.LAST_TX_DATE");
      map.put("REG_UNIT_ID", "A.REG_UNIT_ID");
      map.put("REG_UNIT_CODE", "R.UNIT_CODE");
      map.put("REG_UNIT_NAME", "R.UNIT_NAME");
      map.put("BOOKER_ID", "A.BOOKER_ID");
      map.put("BOOKER_CODE", "BO.PRSNL_CODE");
      map.put("BOOKER_NAME", "BO.FULL_NAME");
      map.put("SV_UNIT_ID", "A.SV_UNIT_ID");
      map.put("SV_UNIT_CODE", "S.UNIT_CODE");
      map.put("SV_UNIT_NAME", "S.UNIT_NAME");
      map.put("WAITER_ID", "A.WAITER_ID");
      map.put("WAITER_CODE", "W.PRSNL_CODE");
      map.put("WAITER_NAME", "W.FULL_NAME");
      map.put("DA_STATUS", "A.DA_STATUS");
      map.put("OPR_ID", "A.OPR_ID");
      map.put("OPR_CODE", "E.PRSNL_CODE");
      map.put("OPR_NAME", "E.FULL_NAME");
      map.put("UPD_TIME", "A.UPD_TIME");

      ProvideHelper.composeSql(ns,selectSql,param.toString(),"","","C.PRSNL_NUM, F.CARD_NUM",criteria,map);

      ns.setString("DA_STATUS", "D");
      ns.setString("CUST_STATUS", "D");
      // :CUST_ID in the base filter stands for the global customer, not for a criterion value.
      ns.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("OWNER_ID_1", topicOwner);
      // OWNER_ID_2 exists in the SQL only when the hierarchy clause was added, so it is bound
      // under the same condition.
      if (authorizedHiers.length() > 0) {
        ns.setBigDecimal("OWNER_ID_2", topicOwner);
      }
      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs,recordSet);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      return false;
    }
  }

  /**
   * Inserts one new account from a single-record delta. It assigns the id, owner and sequence
   * number, fills limits from configuration, sets the balances, counters, dates and operator
   * itself, and returns the new id in keyHolder.
   */
  public boolean add(Object session,Object deltaRecordSet,
      VariantHolder<Object> keyHolder,VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
      // The delta must hold exactly one record in state 1. modify uses state 2 for the same check.
      if (drs.recordCount() != 1 || drs.getState(0) != 1) {
        throw new IllegalArgumentException();
      }
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_ADD",
          Global.UNKNOWN_ID,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      // The account id comes from the DA_ID reference-number counter kept under the global scope,
      // one number per call.
      BigDecimal accountId = (BigDecimal) sysRefNumberHome.fetch("DA_ID",
          Global.GLOBAL_ID, 1);
      // The key is published before the insert. A later failure still returns false and rolls the
      // transaction back, but keyHolder keeps the id.
      keyHolder.value = accountId;

      // Fill defaults
      if (drs.getNewRecord(0).getField("CUST_ID").isNull()) {
        drs.getNewRecord(0).getField("CUST_ID").setNumber(Global.GLOBAL_ID);
      }

      if (drs.getNewRecord(0).getField("CUST_OWNER_ID").isNull()) {
        drs.getNewRecord(0).getField("CUST_OWNER_ID").setNumber(Global.
            GLOBAL_ID);
      }

      // A non-empty UNIT_HIER_ID makes the root unit of that hierarchy the owner. Otherwise the
      // session's current OWNER_ID is the owner.
      if (drs.getNewRecord(0).getField("UNIT_HIER_ID").getString().length() > 0) {
        SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
        VariantHolder unitHierHolder = new VariantHolder();
        unitHierHolder.value = new RecordSet();
        if (!sysUnitHierarchyHome.getRoot(drs.getNewRecord(0).getField("UNIT_HIER_ID").getString(),unitHierHolder,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        drs.getNewRecord(0).getField("OWNER_ID").setNumber(((RecordSet)unitHierHolder.value).getRecord(0).getField("UNIT_ID").getNumber());
      } else {
        drs.getNewRecord(0).getField("OWNER_ID").setNumber(((BigDecimal)
            WaiterFactory.getSession().getContext().getTopic("OWNER_ID")));
      }
      // True when either the owner or the customer is the global one
      boolean sameOwner =
          drs.getNewRecord(0).getField("OWNER_ID").getNumber().compareTo(Global.
          GLOBAL_ID) ==
          0 || drs.getNewRecord(0).getField("CUST_ID").getNumber().compareTo(Global.
          GLOBAL_ID) == 0;

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      HashMap context = new HashMap();
      // Configuration lookups below are evaluated for the customer's owner, not for the account's
      // owner.
      context.put("OWNER_ID", drs.getNewRecord(0).getField("CUST_OWNER_ID").getNumber());
      // An account that ties a real customer to a real owner is refused unless
      // CUSTOMER_DEPOSIT_ALLOWED is true for the customer's owner.
      if (!sameOwner && !BoolStr.getBoolean(sysParameterHome.getValueByEnv(
          "CUSTOMER_DEPOSIT_ALLOWED",context))) {
        throw new Exception(resourceBundle.getString(
            "MSG_CUSTOMER_DEPOSIT_IS_NOT_ALLOWD"));
      }


      BigDecimal got;
      // Per-type limits come from a pattern table read from DA_TYPE_PROPERTY_FORMULA and are
      // looked up by {property name, DA_TYPE}.
      PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
          sysParameterHome.getValueByEnv(
          "DA_TYPE_PROPERTY_FORMULA",context));
      String daType = drs.getNewRecord(0).getField("DA_TYPE").getString();
      // fill MAX_BAL
      if (drs.getNewRecord(0).getField("MAX_BAL").isNull()) {
        got = null;
        try {
          // If the lookup yields no value or a non-numeric one, the BigDecimal constructor throws
          // and the empty catch leaves got null, so MAX_BAL stays null. MIN_BAL behaves the same
          // way until the fallback further down.
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MAX_BAL",daType}, null));
        } catch (Exception e) {
        }
        if (got != null) {
          drs.getNewRecord(0).getField("MAX_BAL").setNumber(got);
        }
      }

      // fill MIN_BAL
      if (drs.getNewRecord(0).getField("MIN_BAL").isNull()) {
        got = null;
        try {
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MIN_BAL",daType}, null));
        } catch (Exception e) {
        }
        if (got != null) {
          drs.getNewRecord(0).getField("MIN_BAL").setNumber(got);
        }
      }

      // fill MAX_DEP_CNT
      if (drs.getNewRecord(0).getField("MAX_DEP_CNT").isNull()) {
        // The counts start at 99999999. A successful lookup replaces that value, and a failed one
        // keeps it, so these fields are never left null.
        got = new BigDecimal("99999999");
        try {
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MAX_DEP_CNT",daType}, null));
        } catch (Exception e) {
        }
        drs.getNewRecord(0).getField("MAX_DEP_CNT").setNumber(got);
      }

      // fill MAX_PAY_CNT
      if (drs.getNewRecord(0).getField("MAX_PAY_CNT").isNull()) {
        got = new BigDecimal("99999999");
        try {
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MAX_PAY_CNT",daType}, null));
        } catch (Exception e) {
        }
        drs.getNewRecord(0).getField("MAX_PAY_CNT").setNumber(got);
      }

      // fill MIN_BAL
      if (drs.getNewRecord(0).getField("MIN_BAL").isNull()) {
           // Runs after the type lookup, so MIN_BAL ends as zero only when neither the client nor
           // the pattern table supplied a value.
           drs.getNewRecord(0).getField("MIN_BAL").setNumber(BigDecimal.ZERO);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      BigDecimal accountSN;
      // Anonymous or globally owned accounts take their sequence number from the DA_SN counter of
      // the owner. Customer accounts are numbered per customer instead.
      if (sameOwner) {
        accountSN = (BigDecimal) sysRefNumberHome.fetch("DA_SN",
            drs.getNewRecord(0).getField("OWNER_ID").getNumber(), 1);
      } else {
        accountSN = null;
        // The customer's next number is one past the highest existing one. For example, existing 1
        // and 3 give 4. With no accounts, MAX returns null and the number becomes 1.
        ns.prepare("SELECT MAX(DA_SN) AS MAX_DA_SN FROM DA WHERE " +
                   "CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID");
        ns.setBigDecimal("CUST_ID", drs.getNewRecord(0).getField("CUST_ID").getNumber());
        ns.setBigDecimal("CUST_OWNER_ID", drs.getNewRecord(0).getField("CUST_OWNER_ID").getNumber());
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
          accountSN = rs.getBigDecimal("MAX_DA_SN");
        }
        if (accountSN != null) {
          accountSN = accountSN.add(BigDecimal.ONE);
        } else {
          accountSN = BigDecimal.ONE;
        }
      }

      // These fields are always set here, overriding whatever the client sent.
      drs.getNewRecord(0).getField("DA_ID").setNumber(accountId);
      drs.getNewRecord(0).getField("DA_SN").setNumber(accountSN);
      drs.getNewRecord(0).getField("OPEN_DATE").setDate(sysInformationHome
            .date());
      // Balances and counters start at zero and TH_RATE at one, whatever the delta carried.
      drs.getNewRecord(0).getField("INIT_BAL").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("BALANCE").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("EGC_BAL").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("DEP_CNT").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("PAY_CNT").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("TH_VAL").setNumber(BigDecimal.ZERO);
      drs.getNewRecord(0).getField("TH_RATE").setNumber(BigDecimal.ONE);
      // The operator fields and UPD_TIME come from the session user and the system clock.
      drs.getNewRecord(0).getField("OPR_ID").setNumber(((BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID")));
      drs.getNewRecord(0).getField("OPR_CODE").setString(((String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE")));
      drs.getNewRecord(0).getField("OPR_NAME").setString(((String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME")));
      drs.getNewRecord(0).getField("UPD_TIME").setTimestamp(sysInformationHome
            .now());

      // Save to database
      resolveHelper.table = "DA";
      // Saves the single new record into DA with the shared transaction connection.
      resolveHelper.save(drs);

      // When a real customer's account is owned by the customer's own owner, the account becomes
      // the customer's BS_DA_ID. The IS NULL test means only the first such account is recorded
      // and later ones leave it unchanged.
      if (!sameOwner && drs.getNewRecord(0).getField("OWNER_ID").getNumber().equals(drs.getNewRecord(0).getField(
          "CUST_OWNER_ID").
          getNumber())) {
        ns.prepare("UPDATE CUST SET BS_DA_ID = :BS_DA_ID WHERE " +
                   "CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BS_DA_ID IS NULL");
        ns.setBigDecimal("BS_DA_ID", accountId);
        ns.setBigDecimal("CUST_ID", drs.getNewRecord(0).getField("CUST_ID").getNumber());
        ns.setBigDecimal("OWNER_ID", drs.getNewRecord(0).getField("CUST_OWNER_ID").
                         getNumber());
        ns.executeUpdate();
      }

      ns.close();

      // The caller gets a fresh delta copy, which includes every server-filled field.
      if (recordSetHolder != null) {
        DeltaRecordSet drs1 = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(drs,drs1);
        recordSetHolder.value = drs1;
      }

      // Runs after the insert, so whatever WedgeManager runs under "<class>.add" can already read
      // the new row by its id.
      WedgeManager.run(DepositAccountWaiter.class.getName() + ".add",keyHolder.value);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      // Marking rollback undoes the insert, the sequence fetch and the BS_DA_ID update made in
      // this transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves changes to one existing account. Missing count limits are refilled, the operator stamp
   * is refreshed, and ownership, numbering, balances, counters and the opening date are kept out
   * of the save.
   */
  public boolean modify(Object session,Object deltaRecordSet,
      VariantHolder<Object> keyHolder,VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // The session argument is echoed back as the key.
      keyHolder.value = session;
      DeltaRecordSet drs = (DeltaRecordSet) deltaRecordSet;
      // Exactly one record in state 2 is accepted.
      if (drs.recordCount() != 1 || drs.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_MODIFY",
          Global.UNKNOWN_ID,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      HashMap context = new HashMap();
      // As in add, type limits are read for the customer's owner taken from the new record.
      context.put("OWNER_ID",drs.getNewRecord(0).getField("CUST_OWNER_ID").getNumber());
      BigDecimal got;
      PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
          sysParameterHome.getValueByEnv(
          "DA_TYPE_PROPERTY_FORMULA",context));
      String daType = drs.getNewRecord(0).getField("DA_TYPE").getString();

      // fill MAX_DEP_CNT
      if (drs.getNewRecord(0).getField("MAX_DEP_CNT").isNull()) {
        got = new BigDecimal("99999999");
        try {
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MAX_DEP_CNT",daType}, null));
        } catch (Exception e) {
        }
        drs.getNewRecord(0).getField("MAX_DEP_CNT").setNumber(got);
      }

      // fill MAX_PAY_CNT
      if (drs.getNewRecord(0).getField("MAX_PAY_CNT").isNull()) {
        got = new BigDecimal("99999999");
        try {
          got = new BigDecimal(patternedCodeTable.get(new String[] {
                               "MAX_PAY_CNT",daType}, null));
        } catch (Exception e) {
        }
        drs.getNewRecord(0).getField("MAX_PAY_CNT").setNumber(got);
      }

      drs.getNewRecord(0).getField("OPR_ID").setNumber(((BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID")));
      drs.getNewRecord(0).getField("OPR_CODE").setString(((String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE")));
      drs.getNewRecord(0).getField("OPR_NAME").setString(((String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME")));
      drs.getNewRecord(0).getField("UPD_TIME").setTimestamp(sysInformationHome
            .now());

      // Save to database
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "DA";
      // Lists the columns left out of the save, so balances, counters, ownership and numbering are
      // not rewritten from the delta.
      resolveHelper.omitFields = new String[] {"OWNER_ID" ,"UNIT_HIER_ID" ,
          "CUST_ID" ,"CUST_OWNER_ID" ,"DA_SN" ,
          "OPEN_DATE" ,"INIT_BAL" ,"BALANCE" ,"EGC_BAL" ,
          "DEP_CNT" ,"PAY_CNT" ,"TH_VAL" ,"TH_RATE" ,"LAST_TX_DATE"
      };
      resolveHelper.save(drs);

      DeltaRecordSet drs1 = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs,drs1);
      // recordSetHolder must be non-null here, unlike in add.
      recordSetHolder.value = drs1;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Retires an account by setting its status to 'D' instead of deleting the row. get, list and
   * listByCustomer then no longer return it. The change is audited.
   */
  public boolean remove(Object keyObject,VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_DELETE",
          Global.UNKNOWN_ID,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      DepositAccountHome depositAccountHome = WaiterFactory.getWaiter(DepositAccountHome.class);
      VariantHolder recordSetHolder = new VariantHolder();
      recordSetHolder.value = new RecordSet();
      // The customer number and sequence number are read through get before the update, because
      // the audit entry needs them.
      if (!depositAccountHome.get(keyObject,recordSetHolder,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      String CUST_NUM = ((RecordSet)recordSetHolder.value).getRecord(0).getField("CUST_NUM").getString();
      BigDecimal DA_SN = ((RecordSet)recordSetHolder.value).getRecord(0).getField("DA_SN").getNumber();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Only an account with both BALANCE and EGC_BAL at zero is retired. Otherwise no row changes
      // and the "delete failed" sentence is raised.
      ns.prepare("UPDATE DA SET DA_STATUS = :DA_STATUS WHERE DA_ID = :DA_ID " +
                 "AND BALANCE = 0 AND EGC_BAL = 0");
      ns.setString("DA_STATUS", "D");
      // The update needs the key as a BigDecimal account id.
      ns.setBigDecimal("DA_ID", (BigDecimal) keyObject);
      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DELETE_OBJECT_FAILED"),
            DataModel.getDefault().getCaption("DA")));
      }

      // The audit entry holds the session's OWNER_CODE, the customer number and the sequence
      // number, in that order.
      Object audit[] = new Object[] {WaiterFactory.getSession().getContext().
          getTopic("OWNER_CODE"),
          CUST_NUM, DA_SN};
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null,"DEPOSIT_ACCOUNT_DELETE",audit);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Attaches an anonymous account and its cards to a customer, giving the account the customer's
   * next sequence number. Requires the CUSTOMER.DEPOSIT feature and the DEPOSIT_ACCOUNT_BIND
   * permission.
   */
  public boolean bind(Object accountObject,BigDecimal custId,
                      BigDecimal custOwnerId,VariantHolder<String> errorHolder) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
      BigDecimal accountId = (BigDecimal) accountObject;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_BIND",
          Global.UNKNOWN_ID,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // The update changes nothing; its affected-row count only shows whether the account exists
      // with a global or null customer. Zero rows means the account is not anonymous.
      ns.prepare("UPDATE DA SET DA_STATUS = DA_STATUS WHERE DA_ID = :DA_ID AND " +
                 "(CUST_ID = :GLOBAL_ID OR CUST_ID IS NULL)");
      ns.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("DA_ID",accountId);
      if (ns.executeUpdate() == 0) {
        throw new Exception(
            resourceBundle.getString("MSG_DEPOSIT_ACCOUNT_MUST_BE_ANONYMOUS"));
      }
      BigDecimal accountSN = null;
      // The sequence number is one past the customer's highest, or 1 when the customer has no
      // accounts, as in add.
      ns.prepare("SELECT MAX(DA_SN) AS MAX_DA_SN FROM DA WHERE " +
                 "CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID");
      ns.setBigDecimal("CUST_ID", custId);
      ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        accountSN = rs.getBigDecimal("MAX_DA_SN");
      }
      if (accountSN != null) {
        accountSN = accountSN.add(BigDecimal.ONE);
      } else {
        accountSN = BigDecimal.ONE;
      }
      rs.close();
      ns.prepare("UPDATE DA SET CUST_ID = :CUST_ID, CUST_OWNER_ID = "
                 + ":CUST_OWNER_ID, DA_SN = :DA_SN WHERE DA_ID "
                 + "= :DA_ID");
      ns.setBigDecimal("CUST_ID",custId);
      ns.setBigDecimal("CUST_OWNER_ID",custOwnerId);
      ns.setBigDecimal("DA_SN",accountSN);
      ns.setBigDecimal("DA_ID",accountId);
      ns.executeUpdate();
      // Every card of the account follows it to the new customer, and the card's OWNER_ID is set
      // to the customer's owner.
      ns.prepare(
          "UPDATE CARD SET CUST_ID = :CUST_ID, OWNER_ID = :OWNER_ID WHERE " +
          "DA_ID = :DA_ID");
      ns.setBigDecimal("CUST_ID",custId);
      ns.setBigDecimal("OWNER_ID",custOwnerId);
      ns.setBigDecimal("DA_ID",accountId);
      ns.executeUpdate();
      ns.close();
      WedgeManager.run(DepositAccountWaiter.class.getName() + ".bind",
                       accountObject);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Detaches an account from its customer and returns it and its cards to the global customer.
   * Requires the CUSTOMER.DEPOSIT feature and the DEPOSIT_ACCOUNT_UNBIND permission.
   */
  public boolean unbind(Object accountObject,VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
      BigDecimal accountId = (BigDecimal) accountObject;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if(!sysUserPaHome.validate(null,"DEPOSIT_ACCOUNT_UNBIND",
          Global.UNKNOWN_ID,errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // This no-op update succeeds only when exactly one row has a real, non-global customer,
      // which proves the account is bound.
      ns.prepare(
          "UPDATE DA SET DA_STATUS = DA_STATUS WHERE DA_ID = :DA_ID AND " +
          "CUST_ID IS NOT NULL AND CUST_ID <> :GLOBAL_ID");
      ns.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("DA_ID",accountId);
      if (ns.executeUpdate() != 1) {
        throw new Exception(
            resourceBundle.getString("MSG_DEPOSIT_ACCOUNT_MUST_NOT_BE_ANONYMOUS"));
      }
      // Runs before any change, so what runs under "beforeUnbind" still sees the account with its
      // customer.
      WedgeManager.run(DepositAccountWaiter.class.getName() + ".beforeUnbind",
                       accountObject);
      ns.prepare("SELECT OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
      ns.setBigDecimal("DA_ID", accountId);
      ResultSet rs = ns.executeQuery();
      BigDecimal ownerId = null;
      if (rs.next()) {
        ownerId = rs.getBigDecimal("OWNER_ID");
      }
      rs.close();
      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      // An anonymous account is numbered from the owner's DA_SN counter, matching how add numbers
      // accounts with a global customer.
      BigDecimal accountSN = (BigDecimal)
          sysRefNumberHome.fetch("DA_SN", ownerId, 1);
      ns.prepare("UPDATE DA SET CUST_ID = :CUST_ID, CUST_OWNER_ID = "
                 + ":CUST_OWNER_ID, DA_SN = :DA_SN WHERE DA_ID "
                 + "= :DA_ID");
      // Both the customer and the customer owner become the global id, and the cards below get the
      // same values.
      ns.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("CUST_OWNER_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("DA_SN",accountSN);
      ns.setBigDecimal("DA_ID",accountId);
      ns.executeUpdate();
      ns.prepare(
          "UPDATE CARD SET CUST_ID = :CUST_ID, OWNER_ID = :OWNER_ID WHERE " +
          "DA_ID = :DA_ID");
      ns.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("OWNER_ID", Global.GLOBAL_ID);
      ns.setBigDecimal("DA_ID",accountId);
      ns.executeUpdate();
      ns.close();
      WedgeManager.run(DepositAccountWaiter.class.getName() + ".unbind",accountObject);
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Loads the customer's accounts, ordered by customer number, leaving out accounts in status 'D'.
   * This method checks no feature or permission.
   */
  public boolean listByCustomer(BigDecimal CUST_ID, BigDecimal CUST_OWNER_ID,
                                VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Unlike get and list, this compares B.CUST_STATUS with no anonymous exception. An account
      // whose CUST row is missing gets a null status and is never returned.
      ns.prepare(selectSql +
                 " WHERE A.CUST_ID = :CUST_ID AND A.CUST_OWNER_ID = :CUST_OWNER_ID AND " +
                 "A.DA_STATUS <> :DA_STATUS AND B.CUST_STATUS <> :CUST_STATUS ORDER BY C.PRSNL_NUM");
      ns.setString("DA_STATUS", "D");
      ns.setString("CUST_STATUS", "D");
      ns.setBigDecimal("CUST_ID",CUST_ID);
      ns.setBigDecimal("CUST_OWNER_ID",CUST_OWNER_ID);
      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs,recordSet);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e,errorHolder);
      return false;
    }
  }
}
