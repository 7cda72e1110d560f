/*
 * Keeps customer (VENDEE) records for an owner domain. It reads them through one wide join, lists
 * them with a filter and an access limit, and adds, changes, removes or confirms them. Each write
 * keeps the partner record, the unit type marks, the unit owner row and the current accounts in
 * step with the customer. `get` takes the owner from its key, while `list`, `add`, `listCandidate`
 * and `confirmCandidate` read the session's OWNER_ID topic. The write methods first check a
 * passport right, and `add`, `modify` and `confirmCandidate` also grant a passkey around nested
 * calls, revoking it in a finally block only if the caller did not hold one before. `add` and
 * `confirmCandidate` both end in `ensureCurrentAccounts`, and a failure in any write method
 * becomes an error message plus a rollback mark on the transaction.
 */
package com.jalratro.crosslink.sales.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.partner.document.homeintf.PartnerHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * 客户档案服务：维护客户及其附加属性，并同步伙伴、单位类别与往来账户
 */
public class VendeeWaiter implements VendeeHome {

  /**
   * Base query with no WHERE clause; callers append their own. Each row is one VENDEE joined by
   * inner join to its PARTNER row and to the unit with its per-owner number, so a customer missing
   * either of those is not returned. COMPANY is a left join, so its columns come back null when
   * there is no company row. Each warehouse or forwarder id is joined twice: SYS_UNIT_OWNER gives
   * the number and SYS_UNIT gives the name. Company warehouses are numbered under B.COMPANY_ID,
   * while the CPD and CMS warehouses and the forwarder use the vendee's own owner. Column aliases
   * here must match the keys in `list`'s composerMap.
   */
  private static final String SQL_VENDEE_DETAIL = "SELECT "
      + "O.OWNER_ID, O.VENDEE_ID, C.UNIT_CODE AS VENDEE_CODE, "
      + "C.UNIT_NAME AS VENDEE_NAME, "
      + " O.PSA_CTLR, C.UNIT_NUM AS VENDEE_NUM, "
      + "O.CPD_SL_WAREH_ID, P1.UNIT_NUM AS CPD_SL_WAREH_NUM, "
      + "P.UNIT_NAME AS CPD_SL_WAREH_NAME, "
      + "O.CPD_RS_WAREH_ID, Q1.UNIT_NUM AS CPD_RS_WAREH_NUM, "
      + "Q.UNIT_NAME AS CPD_RS_WAREH_NAME, "
      + "O.CMS_WAREH_ID, G1.UNIT_NUM AS CMS_WAREH_NUM, "
      + "H1.UNIT_NAME AS CMS_WAREH_NAME, " + "O.ADM_WGT, " + "O.VDE_STATUS, "
      + "O.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, "
      + "O.UPD_TIME, " + "A.PCR_LVL, " + "A.MAN_COND, " + "A.DFLT_FWDR_ID, "
      + "N1.UNIT_NUM AS DFLT_FWDR_NUM, "
      + "N.UNIT_NAME AS DFLT_FWDR_NAME, " + "A.DFLT_DELIV_MTHD, "
      + "A.PTNR_STATUS, " + "B.FSCL_UNIT_ID,"
      + "B.NAT_TAX_NUM, B.LOC_TAX_NUM, B.REG_FUND, B.BANK, "
      + "B.SD_PLCY_ID, " + "B.BANK_AC_NUM,"
      + "B.DFLT_PU_WAREH_ID, I1.UNIT_NUM AS DFLT_PU_WAREH_NUM, "
      + "I.UNIT_NAME AS DFLT_PU_WAREH_NAME, "
      + "B.DFLT_RP_WAREH_ID, J1.UNIT_NUM AS DFLT_RP_WAREH_NUM, "
      + "J.UNIT_NAME AS DFLT_RP_WAREH_NAME, "
      + "B.DFLT_SL_WAREH_ID, K1.UNIT_NUM AS DFLT_SL_WAREH_NUM, "
      + "K.UNIT_NAME AS DFLT_SL_WAREH_NAME, "
      + "B.DFLT_RS_WAREH_ID, L1.UNIT_NUM AS DFLT_RS_WAREH_NUM, "
      + "L.UNIT_NAME AS DFLT_RS_WAREH_NAME, "
      + "B.DFLT_INF_WAREH_ID, M1.UNIT_NUM AS DFLT_INF_WAREH_NUM, "
      + "M.UNIT_NAME AS DFLT_INF_WAREH_NAME, "
      + "B.DFLT_TRAN_WAREH_ID, S1.UNIT_NUM AS DFLT_TRAN_WAREH_NUM, "
      + "S.UNIT_NAME AS DFLT_TRAN_WAREH_NAME, "
      + "B.DFLT_REP_WAREH_ID, RP.UNIT_NUM AS DFLT_REP_WAREH_NUM, "
      + "RP1.UNIT_NAME AS DFLT_REP_WAREH_NAME, "
      + "B.DFLT_RHD_WAREH_ID, RD.UNIT_NUM AS DFLT_RHD_WAREH_NUM, "
      + "RD1.UNIT_NAME AS DFLT_RHD_WAREH_NAME, " + "C.INPUT_CODE, "
      + "C.LIC_TYPE, " + "C.LIC_NUM, " + "C.TEL_NUM, " + "C.FAX_NUM, "
      + "C.EMAIL_ADDR, " + "C.POSTCODE, " + "C.PROVINCE, " + "C.CITY, "
      + "C.DISTRICT, " + "C.ADDRESS, " + "C.WEBSITE, " + "C.LM_ID, "
      + "F.PRSNL_CODE AS LM_CODE, " + "F.FULL_NAME AS LM_NAME, "
      + "C.SHARED, " + "C.CTRL_UNIT_ID, "
      + "G.UNIT_CODE AS CTRL_UNIT_CODE, "
      + "G.UNIT_NAME AS CTRL_UNIT_NAME, " + "C.RECRUITABLE, "
      + "C.SEQ_NUM, " + "C.UNIT_STATUS, " + "C.REMARKS " + "FROM "
      + "((((((((((((((((((((((((((((((VENDEE O "
      + "INNER JOIN PARTNER A ON (O.VENDEE_ID = A.PTNR_ID AND O.OWNER_ID = A.OWNER_ID)) "
      + "LEFT OUTER JOIN COMPANY B ON (O.VENDEE_ID = B.COMPANY_ID)) "
      + "INNER JOIN (SELECT A.*, B.OWNER_ID, B.UNIT_NUM FROM "
      + "SYS_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID)) C "
      + "ON (O.OWNER_ID = C.OWNER_ID AND O.VENDEE_ID = C.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL E ON (O.OPR_ID = E.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL F ON (C.LM_ID = F.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT G ON (C.CTRL_UNIT_ID = G.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER I1 ON "
      + "(B.DFLT_PU_WAREH_ID = I1.UNIT_ID AND B.COMPANY_ID = I1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT I ON (B.DFLT_PU_WAREH_ID = I.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER J1 ON "
      + "(B.DFLT_RP_WAREH_ID = J1.UNIT_ID AND B.COMPANY_ID = J1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT J ON (B.DFLT_RP_WAREH_ID = J.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER K1 ON "
      + "(B.DFLT_SL_WAREH_ID = K1.UNIT_ID AND B.COMPANY_ID = K1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT K ON (B.DFLT_SL_WAREH_ID = K.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER L1 ON "
      + "(B.DFLT_RS_WAREH_ID = L1.UNIT_ID AND B.COMPANY_ID = L1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT L ON (B.DFLT_RS_WAREH_ID = L.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER M1 ON "
      + "(B.DFLT_INF_WAREH_ID = M1.UNIT_ID AND B.COMPANY_ID = M1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT M ON (B.DFLT_INF_WAREH_ID = M.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON "
      + "(B.COMPANY_ID = S1.OWNER_ID AND B.DFLT_TRAN_WAREH_ID = S1.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT S ON (B.DFLT_TRAN_WAREH_ID = S.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER N1 ON "
      + "(A.DFLT_FWDR_ID = N1.UNIT_ID AND A.OWNER_ID = N1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT N ON (A.DFLT_FWDR_ID = N.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER P1 ON "
      + "(O.CPD_SL_WAREH_ID = P1.UNIT_ID AND O.OWNER_ID = P1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT P ON (O.CPD_SL_WAREH_ID = P.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER Q1 ON "
      + "(O.CPD_RS_WAREH_ID = Q1.UNIT_ID AND O.OWNER_ID = Q1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT Q ON (O.CPD_RS_WAREH_ID = Q.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER G1 ON "
      + "(O.CMS_WAREH_ID = G1.UNIT_ID AND O.OWNER_ID = G1.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT H1 ON (O.CMS_WAREH_ID = H1.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER RP ON "
      + "(B.DFLT_REP_WAREH_ID = RP.UNIT_ID AND B.COMPANY_ID = RP.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT RP1 ON (B.DFLT_REP_WAREH_ID = RP1.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER RD ON "
      + "(B.DFLT_RHD_WAREH_ID = RD.UNIT_ID AND B.COMPANY_ID = RD.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT RD1 ON (B.DFLT_RHD_WAREH_ID = RD1.UNIT_ID)) ";

  /**
   * Finds units that record the session owner as their vender (A.VENDER_ID = :OWNER_ID). The
   * candidate id is the vender row's OWNER_ID, and the reverse VENDEE row is matched with the two
   * columns swapped. A candidate is kept when it has no VENDEE row, or one whose status equals the
   * bound :VDE_STATUS; `listCandidate` binds "D". PSA_CTLR is taken from the vender row, not from
   * VENDEE.
   */
  public static String SQL_CANDIDATE =
  // 候选客户查询语句
      "SELECT "
          + "A.OWNER_ID AS VENDEE_ID, "
          + "C.UNIT_CODE AS VENDEE_CODE, "
          + "C.UNIT_NAME AS VENDEE_NAME, "
          + "A.PSA_CTLR "
          + "FROM (VENDER A LEFT OUTER JOIN VENDEE B ON (A.VENDER_ID = B.OWNER_ID AND A.OWNER_ID = B.VENDEE_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT C ON (A.OWNER_ID = C.UNIT_ID) "
          + "WHERE A.VENDER_ID = :OWNER_ID AND "
          + "(B.VENDEE_ID IS NULL OR B.VDE_STATUS = :VDE_STATUS)";

  /**
   * VDE_ATTR附表查询语句
   */
  private static final String SQL_VENDEE_ATTR = "SELECT "
      + "ATTR_TYPE, ATTR_VAL " + "FROM VDE_ATTR ";

  /**
   * Construct this waiter
   */
  public VendeeWaiter() {
  }

  /**
   * Makes sure the customer has current accounts under the session owner, in two steps. First it
   * adds one account per template account found for the template customer in the template domain,
   * copying its fields. Then, when CA_AUTO_GENERATE is true, it adds one account of type
   * PS_CA_TYPE. Each account is looked up by (owner, customer, type) first and skipped if it
   * exists, so a repeat call adds nothing. A failed template list returns at once and also skips
   * the second step; a failed add throws.
   */
  private void ensureCurrentAccounts(BigDecimal vendeeId) throws Exception {
    // Read before the topic is switched below, so it can be restored afterwards and used as the
    // owner of every new account.
    BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
        .getTopic("OWNER_ID");
    SysParameterHome sysParameter = WaiterFactory.getWaiter(
        SysParameterHome.class);
    VariantHolder dataHolder = new VariantHolder();
    VariantHolder error = new VariantHolder();
    CurrentAccountHome currentAccount = WaiterFactory
        .getWaiter(CurrentAccountHome.class);
    VariantHolder retValHolder = new VariantHolder();

    RecordSet template = null, opc = null;
    dataHolder.value = new RecordSet();
    // The account service fills the holder with an empty record set; only its format is used, to
    // build `opc`.
    if (!currentAccount.getStructure(dataHolder, error))
      throw new Exception((String) error.value);

    // One-record scratch set in the account format. It is cleared, refilled and turned into a
    // delta for each account added.
    opc = new RecordSet(((RecordSet) dataHolder.value).getFormat());
    VariantHolder keyHolder = new VariantHolder();
    DeltaRecordSet deltas = new DeltaRecordSet();

    /************************
     * generate accounts from the templet vendee
     ************************/
    String templateDomainId = sysParameter.getValue("TEMPLET_DOMAIN_ID");
    // If either parameter is empty its id keeps the default. The domain id falls back to the
    // session owner, and the template customer id stays null, which turns off the template step.
    String templateVendeeCode = sysParameter.getValue("TEMPLET_VENDEE_CODE");
    // Example: TEMPLET_DOMAIN_ID empty and TEMPLET_VENDEE_CODE set means the template customer's
    // accounts are read inside the session owner's own domain.
    BigDecimal templetDoaminUnitId = ownerId, templateVendeeUnitId = null;
    if (templateDomainId.length() > 0) {
      SysDomainHome sysDomain = WaiterFactory.getWaiter(
          SysDomainHome.class);
      dataHolder.value = new RecordSet();
      // A failed domain lookup is not reported; the session owner is then used as the template
      // domain.
      if (sysDomain.get(templateDomainId, dataHolder, error))
        templetDoaminUnitId = ((RecordSet) dataHolder.value)
            .getRecord(0).getField("UNIT_ID").getNumber();
    }
    if (templateVendeeCode.length() > 0) {
      SysUnitHome sysUnit = WaiterFactory.getWaiter(
          SysUnitHome.class);
      dataHolder.value = new RecordSet();
      // If the code is unknown, the template customer id stays null and no accounts are copied.
      // The copy-by-type step can still run.
      if (sysUnit.get(templateVendeeCode, dataHolder, error))
        templateVendeeUnitId = ((RecordSet) dataHolder.value)
            .getRecord(0).getField("UNIT_ID").getNumber();
    }

    if (templetDoaminUnitId != null && templateVendeeUnitId != null) {
      // List current account
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          templetDoaminUnitId);
      // `list` reads its owner from the session, so OWNER_ID is pointed at the template domain for
      // this call only. The finally block restores it even when `list` throws or returns false.
      try {
        ConditionTree conditionTree = new ConditionTree();
        // Selects the template accounts whose CA_UNIT_ID is the template customer.
        ConditionLeafNode leaf = new ConditionLeafNode("CA_UNIT_ID", 1, "=");
        leaf.setNumber(templateVendeeUnitId);
        conditionTree.setRoot(leaf);
        HashMap param = new HashMap();
        param.put("filter", conditionTree);

        dataHolder.value = new RecordSet();
        // Returning here leaves the method entirely; the finally block still restores the owner.
        if (!currentAccount.list(param, dataHolder, error)) {
          return;
        }
        template = (RecordSet) dataHolder.value;
      } finally {
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);
      }
    }

    if (template != null) {
      for (int i = 0; i < template.recordCount(); i++) {
        // The key order (owner, customer, type) is how this method looks up an account. Only the
        // type is taken from the template row.
        Object[] key = new Object[] {
            ownerId, vendeeId,
            template.getRecord(i).getField("CA_TYPE").getString()};
        dataHolder.value = new RecordSet();
        // A successful get means the account already exists, so it is left untouched.
        if (!currentAccount.get(key, dataHolder, error)) {
          opc.clear();
          deltas.clear();
          opc.append();

          // Takes all fields from the template account, then overwrites owner and customer so the
          // copy belongs to this customer. Fields such as CA_TYPE keep the template's values.
          opc.getRecord(0).copyFrom(template.getRecord(i), null);
          opc.getRecord(0).getField("UNIT_ID").setNumber(ownerId);
          opc.getRecord(0).getField("CA_UNIT_ID").setNumber(vendeeId);
          // The record is posted before being turned into a delta.
          opc.post();
          RecordSetHelper.saveToDeltaRecordSet(opc, deltas);
          // Any failed add throws, which makes the calling `add` or `confirmCandidate` fail and
          // roll back.
          if (!currentAccount.add(null, deltas, keyHolder,
              retValHolder, error)) {
            throw new Exception((String) error.value);
          }
        }
      }
    }

    /************************
     * generate accounts with specify type
     ************************/
    if (BoolStr.getBoolean(sysParameter.getValue("CA_AUTO_GENERATE"))) {
      // The account type used for the automatic account.
      String caType = sysParameter.getValue("PS_CA_TYPE");
      // A throwaway holder is passed because only existence matters here; `dataHolder` keeps its
      // last value.
      if (!currentAccount.get(new Object[] {
          ownerId, vendeeId, caType}, new VariantHolder(), error)) {
        opc.clear();
        deltas.clear();
        opc.append();

        // Fills customer and type, plus fixed codes for balance direction, block mode and status.
        // The remaining fields keep whatever the fresh record holds.
        opc.getRecord(0).getField("CA_UNIT_ID").setNumber(vendeeId);
        opc.getRecord(0).getField("CA_TYPE").setString(caType);
        opc.getRecord(0).getField("BAL_DIR").setString("C");
        opc.getRecord(0).getField("BLO_MODE").setString("A");
        opc.getRecord(0).getField("CA_STATUS").setString("A");
        RecordSetHelper.saveToDeltaRecordSet(opc, deltas);
        if (!currentAccount.add(null, deltas, keyHolder,
            retValHolder, error)) {
          throw new Exception((String) error.value);
        }
      }
    }

  }

  /**
   * 获取客户的数据结构
   * 
   * @param structureHolder
   *            用来装载客户及其附表的数据集结构对象的引用
   * @param errorHolder
   *            用来装载错误信息的字符对象的引用
   * @return 获取相应形状的数据集结构对象的结果，正常为返回真(<code>true</code>)，异常为返回假(
   *         <code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean getStructure(VariantHolder<Object> structureHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // A null value is replaced by two transient sets: index 0 for the customer row, index 1 for
      // its attribute rows. A caller can pass an array with a null slot to skip that part.
      if (structureHolder.value == null) {
        structureHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()};
      }

      RecordSet structureRecord = ((RecordSet[]) structureHolder.value)[0];
      RecordSet structureAttrSet = ((RecordSet[]) structureHolder.value)[1];

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      if (structureRecord != null) {
        // The condition 1 = 2 returns no rows, so only the column layout is loaded into the set.
        // The base SQL ends in a space, so no extra space is needed before WHERE.
        statement.prepare(SQL_VENDEE_DETAIL + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            structureRecord);
      }
      if (structureAttrSet != null) {
        // Same no-row trick for the attribute table.
        statement.prepare(SQL_VENDEE_ATTR + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            structureAttrSet);
      }
      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * 获取一个客户
   * 
   * @param key
   *            查询主键，为 VENDEE_ID(或 VENDEE_NUM), OWNER_ID形状的主键对象数组
   * @param dataHolder
   *            用来装载客户数据集对象引用，其值为
   *            <code>null</code>时创建新的数据集对象
   * @param errorHolder
   *            用来装载错误信息的字符串对象的引用
   * @return 获取操作结果，正常为返回真(<code>true</code>)，为系统中不存在这样的该对象时返回假(
   *         <code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean get(Object key, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {

    // Stays false when no row matches. The caller then gets false plus a message rather than an
    // exception.
    boolean hasRecord = false;

    try {
      RecordSet structureRecord = null;
      RecordSet structureAttrRecord = null;

      // A null `dataHolder` is allowed; both sets stay null and the method only tests whether the
      // customer exists.
      if (dataHolder != null && dataHolder.value == null) {
        structureRecord = new TransientRecordSet();
        structureAttrRecord = new TransientRecordSet();
        dataHolder.value = new RecordSet[] {
            structureRecord, structureAttrRecord};
      }

      if (dataHolder != null && dataHolder.value != null) {
        // An array yields both customer and attributes. A single RecordSet yields only the
        // customer row; its attribute set stays null and the second query is skipped.
        if (dataHolder.value.getClass().isArray()) {
          structureRecord = ((RecordSet[]) dataHolder.value)[0];
          structureAttrRecord = ((RecordSet[]) dataHolder.value)[1];
        } else {
          structureRecord = (RecordSet) dataHolder.value;
        }
      }

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // 查询VENDEE
      StringBuffer condition = new StringBuffer(SQL_VENDEE_DETAIL);
      // Excludes rows where the vendee, partner or unit status equals the value bound below ("D").
      condition.append(" WHERE ");
      condition.append("O.VDE_STATUS <> :VDE_STATUS AND ");
      condition.append("A.PTNR_STATUS <> :PTNR_STATUS AND ");
      condition.append("C.UNIT_STATUS <> :UNIT_STATUS AND ");
      // The type of key[0] picks the lookup. A BigDecimal matches the unit id; anything else is
      // cast to String and matched against the per-owner unit number. Example: {"C001", owner}
      // produces C.UNIT_NUM = :VENDEE_NUM.
      if (((Object[]) key)[0] instanceof BigDecimal) {
        condition.append("O.VENDEE_ID = :VENDEE_ID");
      } else {
        condition.append("C.UNIT_NUM = :VENDEE_NUM");
      }
      condition.append(" AND O.OWNER_ID = :OWNER_ID");
      BigDecimal vendeeId = null;
      // The owner comes from key[1], not from the session, so any owner's customer can be read.
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[1];

      statement.prepare(condition.toString());

      if (((Object[]) key)[0] instanceof BigDecimal)
        statement.setBigDecimal("VENDEE_ID",
            (BigDecimal) ((Object[]) key)[0]);
      else
        statement.setString("VENDEE_NUM", (String) ((Object[]) key)[0]);

      statement.setBigDecimal("OWNER_ID", ownerId);

      statement.setString("VDE_STATUS", "D");
      statement.setString("PTNR_STATUS", "D");
      statement.setString("UNIT_STATUS", "D");

      ResultSet resultSet = statement.executeQuery();

      // With a set to fill, the rows are loaded and the first row's id is kept. Without one, only
      // the cursor is advanced and closed.
      if (structureRecord != null) {
        RecordSetHelper.loadFromResultSet(resultSet, structureRecord);
        hasRecord = structureRecord.recordCount() > 0;
        if (hasRecord)
          vendeeId = structureRecord.getRecord(0).getField("VENDEE_ID")
              .getNumber();
      } else {
        hasRecord = resultSet.next();
        if (hasRecord)
          vendeeId = resultSet.getBigDecimal("VENDEE_ID");
        resultSet.close();
      }

      // 查询VDE_ATTR
      if (hasRecord) {
        // Attributes are read by the resolved customer id, so a lookup by number still finds them.
        if (structureAttrRecord != null) {
          statement.prepare(SQL_VENDEE_ATTR + " WHERE VENDEE_ID = :VENDEE_ID"
              + " AND OWNER_ID = :OWNER_ID");
          statement.setBigDecimal("VENDEE_ID", vendeeId);
          statement.setBigDecimal("OWNER_ID", ownerId);
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
              structureAttrRecord);
        }
      }

      statement.close();

      // Builds the not-found message. For an id key the unit code is fetched from SysUnitHome; for
      // a number key the number itself is shown.
      if (!hasRecord) {
        String vendeeCode;
        if (((Object[]) key)[0] instanceof BigDecimal) {
          vendeeCode = WaiterFactory.getWaiter(
              SysUnitHome.class)
              .getCode((BigDecimal) ((Object[]) key)[0]);
        } else {
          vendeeCode = (String) ((Object[]) key)[0];
        }
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("VENDEE"), vendeeCode);
      }

      return hasRecord;
    } catch (Exception e) {
      // Unexpected errors become a RemoteException here, unlike `getStructure` and `list`, which
      // return false.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * 获取客户列表
   * 
   * @param filter
   *            查询条件对象，可按结果集中的列名(如 VENDEE_ID、VENDEE_NUM、VENDEE_NAME)过滤
   * @param dataHolder
   *            用来装载客户数据集的对象
   * @param errorHolder
   *            用来装载错误信息的字符串对象的引用
   * @return 获取数据集的操作结果，正常为返回真(<code>true</code>)，异常为返回假(<code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean list(Object filter, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {

    try {
      // `dataHolder.value` must be a single RecordSet. Only customer rows are listed; attributes
      // are not loaded.
      RecordSet structureRecord = (RecordSet) dataHolder.value;

      // Unlike `get`, the owner comes from the session.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      StringBuffer baseCondition = new StringBuffer();

      baseCondition.append("O.VDE_STATUS <> :VDE_STATUS AND ");
      baseCondition.append("A.PTNR_STATUS <> :PTNR_STATUS AND ");
      baseCondition.append("C.UNIT_STATUS <> :UNIT_STATUS AND ");
      baseCondition.append("O.OWNER_ID = :OWNER_ID");

      // passport
      VariantHolder allowed = new VariantHolder();
      VariantHolder coveredIds = new VariantHolder();
      // A user without the full VENDEE_VIEW right is limited to the ids covered by the passport.
      // The ids are written straight into the SQL; an empty array gives "IN (NULL)", so no rows.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .examine(null, "VENDEE_VIEW", allowed, coveredIds, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // A false `allowed` limits the result to the covered ids.
      if (!(Boolean) allowed.value) {
        BigDecimal ids[] = (BigDecimal[]) coveredIds.value;
        // `baseCondition` is never empty at this point, so the AND is always added.
        if (baseCondition.length() > 0)
          baseCondition.append(" AND ");
        baseCondition.append("(O.VENDEE_ID IN (");
        if (ids.length == 0)
          baseCondition.append("NULL");
        // Example: ids [7, 9] append "(O.VENDEE_ID IN (7,9))".
        for (int i = 0; i < ids.length; i++)
          baseCondition.append(i > 0 ? "," : "").append(ids[i]);
        baseCondition.append("))");
      }

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // Maps each output column name to its SQL expression in SQL_VENDEE_DETAIL, so a filter
      // written against result names can be applied. A column added to the query needs a matching
      // entry here to be filterable.
      HashMap composerMap = new HashMap();
      composerMap.put("OWNER_ID", "O.OWNER_ID");
      composerMap.put("VENDEE_ID", "O.VENDEE_ID");
      composerMap.put("VENDEE_CODE", "C.UNIT_CODE");
      composerMap.put("VENDEE_NAME", "C.UNIT_NAME");
      composerMap.put("PSA_CTLR", "O.PSA_CTLR");
      composerMap.put("VENDEE_NUM", "C.UNIT_NUM");
      composerMap.put("CPD_SL_WAREH_ID", "O.CPD_SL_WAREH_ID");
      composerMap.put("CPD_SL_WAREH_NUM", "P1.UNIT_NUM");
      composerMap.put("CPD_SL_WAREH_NAME", "P.UNIT_NAME");
      composerMap.put("CPD_RS_WAREH_ID", "O.CPD_RS_WAREH_ID");
      composerMap.put("CPD_RS_WAREH_NUM", "Q1.UNIT_NUM");
      composerMap.put("CPD_RS_WAREH_NAME", "Q.UNIT_NAME");
      composerMap.put("CMS_WAREH_ID", "O.CMS_WAREH_ID");
      composerMap.put("CMS_WAREH_NUM", "G1.UNIT_NUM");
      composerMap.put("CMS_WAREH_NAME", "H1.UNIT_NAME");
      composerMap.put("VDE_STATUS", "O.VDE_STATUS");
      composerMap.put("OPR_ID", "O.OPR_ID");
      composerMap.put("OPR_CODE", "E.PRSNL_CODE");
      composerMap.put("OPR_NAME", "E.FULL_NAME");
      composerMap.put("UPD_TIME", "O.UPD_TIME");
      composerMap.put("PCR_LVL", "A.PCR_LVL");
      composerMap.put("MAN_COND", "A.MAN_COND");
      composerMap.put("DFLT_FWDR_ID", "A.DFLT_FWDR_ID");
      composerMap.put("DFLT_FWDR_NUM", "N1.UNIT_NUM");
      composerMap.put("DFLT_FWDR_NAME", "N.UNIT_NAME");
      composerMap.put("DFLT_DELIV_MTHD", "A.DFLT_DELIV_MTHD");
      composerMap.put("PTNR_STATUS", "A.PTNR_STATUS");
      composerMap.put("FSCL_UNIT_ID", "B.FSCL_UNIT_ID");
      composerMap.put("NAT_TAX_NUM", "B.NAT_TAX_NUM");
      composerMap.put("LOC_TAX_NUM", "B.LOC_TAX_NUM");
      composerMap.put("REG_FUND", "B.REG_FUND");
      composerMap.put("BANK", "B.BANK");
      composerMap.put("SD_PLCY_ID", "B.SD_PLCY_ID");
      composerMap.put("BANK_AC_NUM", "B.BANK_AC_NUM");
      composerMap.put("DFLT_PU_WAREH_ID", "B.DFLT_PU_WAREH_ID");
      composerMap.put("DFLT_PU_WAREH_NUM", "I1.UNIT_NUM");
      composerMap.put("DFLT_PU_WAREH_NAME", "I.UNIT_NAME");
      composerMap.put("DFLT_RP_WAREH_ID", "B.DFLT_RP_WAREH_ID");
      composerMap.put("DFLT_RP_WAREH_NUM", "J1.UNIT_NUM");
      composerMap.put("DFLT_RP_WAREH_NAME", "J.UNIT_NAME");
      composerMap.put("DFLT_SL_WAREH_ID", "B.DFLT_SL_WAREH_ID");
      composerMap.put("DFLT_SL_WAREH_NUM", "K1.UNIT_NUM");
      composerMap.put("DFLT_SL_WAREH_NAME", "K.UNIT_NAME");
      composerMap.put("DFLT_RS_WAREH_ID", "B.DFLT_RS_WAREH_ID");
      composerMap.put("DFLT_RS_WAREH_NUM", "L1.UNIT_NUM");
      composerMap.put("DFLT_RS_WAREH_NAME", "L.UNIT_NAME");
      composerMap.put("DFLT_INF_WAREH_ID", "B.DFLT_INF_WAREH_ID");
      composerMap.put("DFLT_INF_WAREH_NUM", "M1.UNIT_NUM");
      composerMap.put("DFLT_INF_WAREH_NAME", "M.UNIT_NAME");
      composerMap.put("DFLT_TRAN_WAREH_ID", "B.DFLT_TRAN_WAREH_ID");
      composerMap.put("DFLT_TRAN_WAREH_NUM", "S1.UNIT_NUM");
      composerMap.put("DFLT_TRAN_WAREH_NAME", "S.UNIT_NAME");
      composerMap.put("DFLT_REP_WAREH_ID", "B.DFLT_REP_WAREH_ID");
      composerMap.put("DFLT_REP_WAREH_NUM", "RP.UNIT_NUM");
      composerMap.put("DFLT_REP_WAREH_NAME", "RP1.UNIT_NAME");
      composerMap.put("DFLT_RHD_WAREH_ID", "B.DFLT_RHD_WAREH_ID");
      composerMap.put("DFLT_RHD_WAREH_NUM", "RD.UNIT_NUM");
      composerMap.put("DFLT_RHD_WAREH_NAME", "RD1.UNIT_NAME");
      composerMap.put("INPUT_CODE", "C.INPUT_CODE");
      composerMap.put("LIC_TYPE", "C.LIC_TYPE");
      composerMap.put("LIC_NUM", "C.LIC_NUM");
      composerMap.put("TEL_NUM", "C.TEL_NUM");
      composerMap.put("FAX_NUM", "C.FAX_NUM");
      composerMap.put("EMAIL_ADDR", "C.EMAIL_ADDR");
      composerMap.put("POSTCODE", "C.POSTCODE");
      composerMap.put("PROVINCE", "C.PROVINCE");
      composerMap.put("CITY", "C.CITY");
      composerMap.put("DISTRICT", "C.DISTRICT");
      composerMap.put("ADDRESS", "C.ADDRESS");
      composerMap.put("WEBSITE", "C.WEBSITE");
      composerMap.put("LM_ID", "C.LM_ID");
      composerMap.put("LM_CODE", "F.PRSNL_CODE");
      composerMap.put("LM_NAME", "F.FULL_NAME");
      composerMap.put("SHARED", "C.SHARED");
      composerMap.put("CTRL_UNIT_ID", "C.CTRL_UNIT_ID");
      composerMap.put("CTRL_UNIT_CODE", "G.UNIT_CODE");
      composerMap.put("CTRL_UNIT_NAME", "G.UNIT_NAME");
      composerMap.put("RECRUITABLE", "C.RECRUITABLE");
      composerMap.put("SEQ_NUM", "C.SEQ_NUM");
      composerMap.put("UNIT_STATUS", "C.UNIT_STATUS");
      composerMap.put("REMARKS", "C.REMARKS");

      // Prepares the statement from the base SQL, the fixed condition and the caller's filter. The
      // named parameters in `baseCondition` are bound only afterwards, so they must be set after
      // this call.
      ProvideHelper.composeSql(statement, SQL_VENDEE_DETAIL,
          baseCondition.toString(), "", "", "C.UNIT_NUM", filter,
          composerMap);

      statement.setString("VDE_STATUS", "D");
      statement.setString("PTNR_STATUS", "D");
      statement.setString("UNIT_STATUS", "D");
      statement.setBigDecimal("OWNER_ID", ownerId);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
          structureRecord);
      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * 增加一个客户
   * 
   * @param key
   *            主键，为 VENDEE_ID, OWNER_ID形状的主键对象数组对象，VENDEE_ID 为 <code>null</code> 时新建伙伴
   * @param deltas
   *            包含客户及其附表的增量数据集对象数组
   * @param keyHolder
   *            用来接收主键的引用
   * @param setsHolder
   *            用来接收返回的客户及其附表增量数据集的引用
   * @param errorHolder
   *            用来装载错误信息的字符串对象的引用
   * @return 增加操作结果，正常为返回真(<code>true</code>)，异常为返回假(<code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean add(Object key, Object deltas,
      VariantHolder<Object> keyHolder, VariantHolder<Object> setsHolder,
      VariantHolder<String> errorHolder) throws RemoteException {

    try {
      // `deltas` must be a two-element DeltaRecordSet array: customer delta first, attribute delta
      // second. New record 0 of the first is the customer being added.
      DeltaRecordSet structureRecord = ((DeltaRecordSet[]) deltas)[0];
      DeltaRecordSet structureAttrSet = ((DeltaRecordSet[]) deltas)[1];

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      SysUserPaHome sysPassport = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Needs the VENDEE_ADD right before anything is written.
      if (!sysPassport.validate(null, "VENDEE_ADD", Global.UNKNOWN_ID,
          errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // `key` must be an Object array. A null id means a new partner is created and its key
      // becomes the customer's key.
      BigDecimal vendeeId = (BigDecimal) ((Object[]) key)[0];
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      SysInformationHome sysInformation = WaiterFactory
          .getWaiter(SysInformationHome.class);
      SysParameterHome sysParameter = WaiterFactory
          .getWaiter(SysParameterHome.class);

      // Remembers whether the caller already held a passkey, so the finally block only revokes one
      // granted here.
      boolean hasPasskey = sysPassport.hasPasskey();

      try {
        sysPassport.grantPasskey();

        PartnerHome partner = WaiterFactory.getWaiter(
            PartnerHome.class);
        VariantHolder partnerDataHolder = new VariantHolder();
        RecordSet partnerData = new RecordSet();
        partnerDataHolder.value = new RecordSet();
        VariantHolder partnerRetVal = new VariantHolder();
        DeltaRecordSet partnerDelta = new DeltaRecordSet();
        // Maps partner column names to customer column names. The same map copies customer input
        // into the partner record and later copies the partner's values back.
        HashMap partnerMap = new HashMap();
        partnerMap.put("PTNR_ID", "VENDEE_ID");
        partnerMap.put("PTNR_NUM", "VENDEE_NUM");
        partnerMap.put("PTNR_CODE", "VENDEE_CODE");
        partnerMap.put("PTNR_NAME", "VENDEE_NAME");

        // Three paths. A null id creates a partner. An id whose partner exists may modify that
        // partner. An id with no partner creates one under the given key.
        if (vendeeId == null) {
          if (!partner.getStructure(partnerDataHolder, errorHolder))
            throw new IllogicException(errorHolder.value);
          ((RecordSet) partnerDataHolder.value).append();
          partnerData = ((RecordSet) partnerDataHolder.value);
          partnerData.getRecord(0).copyFrom(structureRecord.getNewRecord(0),
              partnerMap);
          RecordSetHelper.saveToDeltaRecordSet(partnerData, partnerDelta);
          // `partner.add` fills `keyHolder` with the partner key, and later steps read the
          // VENDEE_ID from it.
          if (!partner.add(key, partnerDelta, keyHolder, partnerRetVal,
              errorHolder))
            throw new IllogicException(errorHolder.value);
          // Pulls values produced by the add, such as generated ids, into `partnerData` before
          // they are copied back to the customer.
          RecordSetHelper.backfillFromDeltaRecordSet(partnerData,
              (DeltaRecordSet) partnerRetVal.value);
        } else {
          // For existing ids the caller's key is used as-is, unless `partner.modify` below
          // replaces it.
          keyHolder.value = key;
          if (partner.get(key, partnerDataHolder, errorHolder)) {
            partnerData = ((RecordSet) partnerDataHolder.value);
            partnerData.getRecord(0)
                .copyFrom(structureRecord.getNewRecord(0), partnerMap);
            RecordSetHelper.saveToDeltaRecordSet(partnerData, partnerDelta);
            // The partner is modified only when the copy produced a changed row and the partner's
            // CTRL_UNIT_ID is the session owner. Otherwise the partner keeps its values, and the
            // copy-back below overwrites the customer's input for the mapped fields.
            if ((partnerDelta.recordCount() == 1)
                && ownerId.equals(partnerData.getRecord(0).getField("CTRL_UNIT_ID")
                    .getNumber())) {
              if (!partner.modify(key, partnerDelta, keyHolder, partnerRetVal,
                  errorHolder))
                throw new IllogicException(errorHolder.value);
              RecordSetHelper.backfillFromDeltaRecordSet(partnerData,
                  (DeltaRecordSet) partnerRetVal.value);
            }
          } else {
            if (!partner.getStructure(partnerDataHolder, errorHolder))
              throw new IllogicException(errorHolder.value);
            ((RecordSet) partnerDataHolder.value).append();
            partnerData = ((RecordSet) partnerDataHolder.value);
            partnerData.getRecord(0).copyFrom(structureRecord.getNewRecord(0),
                partnerMap);
            RecordSetHelper.saveToDeltaRecordSet(partnerData, partnerDelta);
            if (!partner.add(key, partnerDelta, keyHolder, partnerRetVal,
                errorHolder))
              throw new IllogicException(errorHolder.value);
            RecordSetHelper.backfillFromDeltaRecordSet(partnerData,
                (DeltaRecordSet) partnerRetVal.value);
          }
        }

        // 将伙伴数据回写到客户增量
        partnerData.getRecord(0).copyTo(structureRecord.getNewRecord(0),
            partnerMap);
        // After the partner values are copied back, the operator fields are stamped from the
        // session's USER_ID, USER_CODE and USER_NAME topics.
        structureRecord.getNewRecord(0).getField("OPR_ID").setNumber(
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "USER_ID"));
        structureRecord.getNewRecord(0).getField("OPR_CODE").setString(
            (String) WaiterFactory.getSession().getContext().getTopic(
                "USER_CODE"));
        structureRecord.getNewRecord(0).getField("OPR_NAME").setString(
            (String) WaiterFactory.getSession().getContext().getTopic(
                "USER_NAME"));
        // The update time comes from SysInformationHome rather than the local clock.
        structureRecord.getNewRecord(0).getField("UPD_TIME").setTimestamp(
            sysInformation.now());

        helper.table = "VENDEE"; // 设置数据表
        helper.option = 1;
        HashMap foreignKeyValues = new HashMap();
        // OWNER_ID comes from the session. VENDEE_ID comes from `keyHolder`, which may hold a key
        // just created by `partner.add`.
        foreignKeyValues.put("OWNER_ID", ownerId);
        foreignKeyValues.put("VENDEE_ID", (BigDecimal) ((Object[]) keyHolder.value)[0]);
        helper.foreignKeyValues = foreignKeyValues;
        HashMap deletedMarks = new HashMap();
        // "D" is the VDE_STATUS mark given to the resolver for VENDEE only. It is cleared right
        // after so the attribute save does not use it.
        deletedMarks.put("VDE_STATUS", "D");
        helper.deletedMarks = deletedMarks;
        helper.save(structureRecord);
        helper.deletedMarks = null;

        // Reuses the same foreign key values, so attribute rows get the same owner and customer
        // id.
        helper.table = "VDE_ATTR"; // 设置数据表
        helper.childTables = null;
        helper.save(structureAttrSet);

        // 返回值
        DeltaRecordSet[] retSetsDeltas = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet()};
        // Returned deltas are built after saving, so they carry whatever the save wrote back into
        // the sets.
        RecordSetHelper.saveToDeltaRecordSet(structureRecord,
            retSetsDeltas[0]);
        RecordSetHelper.saveToDeltaRecordSet(structureAttrSet,
            retSetsDeltas[1]);

        if (setsHolder != null)
          setsHolder.value = retSetsDeltas;

        SysUnitTypeHome sysUnitTypeHome = WaiterFactory
            .getWaiter(SysUnitTypeHome.class);
        // Marks the unit with type "VE" under the session owner.
        sysUnitTypeHome.add((BigDecimal) ((Object[]) keyHolder.value)[0],
            ownerId, "VE");

        /*******************
         * 生成往来账户；若参数 VENDEE_AS_DOMAIN_BY_DEFAULT 为真，
         * 则将该客户确认为核算域
         *********************/
        BigDecimal vendeeUnitId = (BigDecimal) ((Object[]) keyHolder.value)[0];
        // Runs after the VENDEE row is written and under the session owner. Any account failure
        // throws and rolls back the whole add.
        this.ensureCurrentAccounts(vendeeUnitId);

        boolean confirmAsDomain = BoolStr.getBoolean(sysParameter
            .getValue("VENDEE_AS_DOMAIN_BY_DEFAULT"));
        SysDomainHome domain = WaiterFactory.getWaiter(
            SysDomainHome.class);
        // A null holder makes this an existence check only.
        boolean isDomain = domain.get(vendeeUnitId, null, errorHolder);
        // Example: parameter true and no domain yet means the customer is confirmed as a domain
        // and `isDomain` becomes true. Parameter false leaves `isDomain` as found.
        if (confirmAsDomain && !isDomain) {
          if (!domain.confirmCandidate(vendeeUnitId, errorHolder)) {
            throw new Exception(errorHolder.value);
          }
          isDomain = true;
        }

        /**********************************
         * 如果参数设置成由客户自动生成供应商，则自动生成之
         **********************************/
        if (BoolStr
            .getBoolean(sysParameter
                .getValue("VENDER_AUTO_GENERATE_FROM_VENDEE"))) {
          // Only a customer that is a domain gets the reverse vender entry. OWNER_ID is switched
          // to the customer so `VenderHome.confirmCandidate` records the current owner as a vender
          // inside that domain; the finally block switches back.
          if (isDomain) {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                vendeeUnitId); // 进入其核算域
            try {
              if (!WaiterFactory.getWaiter(VenderHome.class)
                  .confirmCandidate(ownerId, errorHolder))
                throw new Exception(errorHolder.value);
            } finally {
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  ownerId);// 退出其核算域
            }
          }
        }

      } finally {
        // Runs on success and failure alike, and only drops a passkey granted in this call.
        if (!hasPasskey)
          sysPassport.revokePasskey();
      }

      // Called with the final key only after every step above succeeded. An exception from it
      // still reaches the catch and rolls back.
      WedgeManager.run(VendeeWaiter.class.getName() + ".add",
          keyHolder.value);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // Marks the whole transaction for rollback, including the partner, type and account changes
      // made above.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 修改一个客户
   * 
   * @param key
   *            客户的主键，为 VENDEE_ID, OWNER_ID形状的主键对象
   * @param deltas
   *            包含客户及其附表的增量数据集对象数组
   * @param keyHolder
   *            客户的主键的引用
   * @param setsHolder
   *            用来接收返回的客户及其附表数据集变化对象的引用
   * @param errorHolder
   *            用来装载错误信息的字符串对象的引用
   * @return 修改操作结果，正常为返回真(<code>true</code>)，异常为返回假(<code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean modify(Object key, Object deltas,
      VariantHolder<Object> keyHolder, VariantHolder<Object> setsHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // Same two-element delta array as in `add`; new record 0 of the first set is read as the
      // edited customer.
      DeltaRecordSet structureRecord = ((DeltaRecordSet[]) deltas)[0];
      DeltaRecordSet structureAttrSet = ((DeltaRecordSet[]) deltas)[1];

      // Set before the partner call, which may overwrite it through its own keyHolder argument.
      keyHolder.value = key;

      SysUserPaHome sysPassport = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Needs the VENDEE_MODIFY right.
      if (!sysPassport.validate(null, "VENDEE_MODIFY", Global.UNKNOWN_ID,
          errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();

      HashMap partnerMap = new HashMap();
      partnerMap.put("PTNR_ID", "VENDEE_ID");
      partnerMap.put("PTNR_NUM", "VENDEE_NUM");
      partnerMap.put("PTNR_CODE", "VENDEE_CODE");
      partnerMap.put("PTNR_NAME", "VENDEE_NAME");

      boolean hasPasskey = sysPassport.hasPasskey();
      try {
        sysPassport.grantPasskey();

        PartnerHome partner = WaiterFactory.getWaiter(
            PartnerHome.class);

        VariantHolder partnerDataHolder = new VariantHolder();// 传入参数
        partnerDataHolder.value = new RecordSet();

        // 更新伙伴主数据
        if (!partner.get(key, partnerDataHolder, errorHolder)) {
          // Unlike `add`, a missing partner is an error; no partner is created here.
          throw new IllogicException(errorHolder.value);
        }
        RecordSet partnerData = (RecordSet) partnerDataHolder.value;// 获得数据
        partnerData.getRecord(0).copyFrom(structureRecord.getNewRecord(0),
            partnerMap);// 拷贝修改的字段
        DeltaRecordSet partnerDelta = new DeltaRecordSet();// 最终数据
        RecordSetHelper.saveToDeltaRecordSet(partnerData, partnerDelta);

        VariantHolder partnerRetVal = new VariantHolder();
        // One delta record means the copy changed something. There is no CTRL_UNIT_ID check here,
        // unlike `add`.
        if (partnerDelta.recordCount() == 1) {
          if (!partner.modify(key, partnerDelta, keyHolder, partnerRetVal,
              errorHolder)) {
            throw new IllogicException(errorHolder.value);
          }
          RecordSetHelper.backfillFromDeltaRecordSet(partnerData,
              (DeltaRecordSet) partnerRetVal.value);
        }
        // 将伙伴数据回写到客户增量
        partnerData.getRecord(0).copyTo(structureRecord.getNewRecord(0),
            partnerMap);

        // The helper is new, so no deleted mark is set for VENDEE on modify.
        helper.table = "VENDEE";
        helper.option = 1;
        HashMap foreignKeyValues = new HashMap();
        // Both key parts come from `keyHolder` (the caller's key or the partner's returned key),
        // not from the session.
        foreignKeyValues.put("VENDEE_ID", (BigDecimal) ((Object[]) keyHolder.value)[0]);
        foreignKeyValues.put("OWNER_ID", (BigDecimal) ((Object[]) keyHolder.value)[1]);
        helper.foreignKeyValues = foreignKeyValues;
        helper.save(structureRecord);

        // Attributes are saved only when the delta holds records. The same foreign key values tie
        // them to this customer.
        if ((structureAttrSet != null) && (structureAttrSet.recordCount() > 0)) {
          helper.deletedMarks = null;
          helper.table = "VDE_ATTR";
          helper.childTables = null;
          helper.foreignKeyValues = foreignKeyValues;
          helper.save(structureAttrSet);
        }

        // 返回值
        DeltaRecordSet[] retSetsDeltas = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(structureRecord,
            retSetsDeltas[0]);
        RecordSetHelper.saveToDeltaRecordSet(structureAttrSet,
            retSetsDeltas[1]);

        if (setsHolder != null)
          setsHolder.value = retSetsDeltas;
      } finally {
        if (!hasPasskey)
          sysPassport.revokePasskey();
      }

      // Called with the caller's original key, not `keyHolder`.
      WedgeManager.run(VendeeWaiter.class.getName() + ".modify", key);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 删除一个客户
   * 
   * @param key
   *            客户的主键，为 VENDEE_ID, OWNER_ID形状的主键对象
   * @param errorHolder
   *            用来装载错误信息的字符串对象的引用
   * @return 删除的操作结果，正常时为返回真(<code>true</code>)，异常时为返回假(<code>false</code>)
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean remove(Object key, VariantHolder<String> errorHolder)
      throws RemoteException {
    try {
      // `key` is (customer id, owner id); the owner comes from the key, not the session.
      BigDecimal vendeeId = (BigDecimal) ((Object[]) key)[0];
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[1];
      // Needs the VENDEE_DELETE right. No passkey is granted in this method.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "VENDEE_DELETE", Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();

      helper.table = "VENDEE";
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("VDE_STATUS", "D");
      helper.deletedMarks = deletedMarks;
      // "D" is passed as the VDE_STATUS deleted mark, the same value that `get`, `list` and the
      // candidate query compare against.
      helper.removeByKey(key);

      // 去除客户类别
      SysUnitTypeHome sysUnitTypeHome = WaiterFactory
          .getWaiter(SysUnitTypeHome.class);
      // "VE" is removed first, so the list below holds only the unit's remaining types.
      sysUnitTypeHome.remove(vendeeId, ownerId, "VE");
      VariantHolder sysUnitTypeRVal = new VariantHolder();
      sysUnitTypeRVal.value = new RecordSet();
      // 检查是否仍有 VD、VE 或 FW 类别
      if (!sysUnitTypeHome.list(vendeeId, ownerId, sysUnitTypeRVal, errorHolder))
        throw new Exception(errorHolder.value);
      boolean hasVenderOrVendee = false;
      // Stops at the first "VD", "VE" or "FW" type found.
      for (int i = 0; i < ((RecordSet) sysUnitTypeRVal.value).recordCount(); i++) {
        if (((RecordSet) sysUnitTypeRVal.value).getRecord(i)
            .getField("UNIT_TYPE").getString().equals("VD")
            || ((RecordSet) sysUnitTypeRVal.value).getRecord(i)
                .getField("UNIT_TYPE").getString().equals("VE")
            || ((RecordSet) sysUnitTypeRVal.value).getRecord(i)
                .getField("UNIT_TYPE").getString().equals("FW")) {
          hasVenderOrVendee = true;
          break;
        }
      }
      // The partner is removed only when none of those three types remain. The account list just
      // before only needs to succeed; its rows are not read.
      if (!hasVenderOrVendee) {
        // 没有其它往来身份时，解除伙伴关系
        ConditionTree conditionTree = new ConditionTree();
        conditionTree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode venderIdLeaf = new ConditionLeafNode("CA_UNIT_ID",
            1, "=");
        venderIdLeaf.setNumber(vendeeId);
        conditionTree.addChildLast(conditionTree.getRoot(), venderIdLeaf);
        HashMap extraParams = new HashMap();
        extraParams.put("filter", conditionTree);
        CurrentAccountHome currentAccountHome = WaiterFactory
            .getWaiter(CurrentAccountHome.class);
        VariantHolder test = new VariantHolder();
        test.value = new RecordSet();
        if (!currentAccountHome.list(extraParams, test, errorHolder))
          throw new Exception(errorHolder.value);
        PartnerHome partnerHome = WaiterFactory.getWaiter(
            PartnerHome.class);
        // The partner key order is (customer id, owner id).
        if (!partnerHome.remove(new BigDecimal[] {
            vendeeId, ownerId,}, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }

      // 当最后一个标识去掉时，删除其登记簿名称对应表
      SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
          .getWaiter(SysUnitOwnerHome.class);
      // The owner row is removed only when no type at all remains. Example: with only "PT" left,
      // the partner is removed but the owner row stays, because the list is not empty.
      if (((RecordSet) sysUnitTypeRVal.value).recordCount() == 0) {// 该单位没有其它标识
        sysUnitOwnerHome.remove(vendeeId, ownerId);
      }

      // 写审计记录
      String vendeeNumber = sysUnitOwnerHome.getNumber(vendeeId, ownerId);
      // Audit arguments are the session's OWNER_CODE and the unit number read just above.
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          vendeeNumber};
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      sysAuditHome.audit(null, "VENDEE_DELETE", args);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 产生一个客户候选名单。
   * 
   * @param dataHolder
   *            传出记录集
   * @return 是否成功
   * @throws RemoteException
   */
  public boolean listCandidate(VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // 认证测试
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      // Uses the VENDEE_ADD right, the same one that `confirmCandidate` needs.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "VENDEE_ADD", Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      // `dataHolder.value` must be an existing RecordSet; it is filled in place.
      RecordSet recordSet = (RecordSet) dataHolder.value;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(SQL_CANDIDATE);
      statement.setBigDecimal("OWNER_ID", ownerId);
      // Binding "D" keeps candidates with no VENDEE row or one whose status is "D"; any other
      // status drops the unit.
      statement.setString("VDE_STATUS", "D");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * 确认一个候选客户
   * 
   * @param unitId
   *            VENDEE_ID 客户单位ID
   * @param errorHolder
   *            错误信息
   * @return 操作结果
   * @throws RemoteException
   *             远程调用异常
   */
  public boolean confirmCandidate(BigDecimal unitId,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // The customer is confirmed into the session owner's domain.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      SysUserPaHome sysPassport = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysPassport.validate(null, "VENDEE_ADD", Global.UNKNOWN_ID,
          errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      SysInformationHome sysInformation = WaiterFactory
          .getWaiter(SysInformationHome.class);
      SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
          SysUnitHome.class);
      SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
          .getWaiter(SysUnitOwnerHome.class);
      SysUnitTypeHome sysUnitTypeHome = WaiterFactory
          .getWaiter(SysUnitTypeHome.class);
      VenderHome venderHome = WaiterFactory.getWaiter(
          VenderHome.class);
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID");
      // One timestamp is shared by the UPDATE and the INSERT, so either path writes the same time.
      Timestamp systemDateTime = new Timestamp(sysInformation.now().getTime());

      VariantHolder recordSetHolder = new VariantHolder();
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // 写入基础表
      // 更新PARTNER表的PTNR_STATUS字段
      statement
          .prepare("UPDATE PARTNER SET PTNR_STATUS = :PTNR_STATUS "
              + " WHERE PTNR_ID = :PTNR_ID AND OWNER_ID = :OWNER_ID ");
      // Update-then-insert: a zero update count means no PARTNER row exists, so one is inserted
      // with the same values. Parameters are bound again after each prepare.
      statement.setBigDecimal("OWNER_ID", ownerId);
      statement.setBigDecimal("PTNR_ID", unitId);
      statement.setString("PTNR_STATUS", "A");
      // 如果没有则写入PARTNER表
      if (statement.executeUpdate() == 0) {
        statement
            .prepare("INSERT INTO PARTNER "
                + "(PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES "
                + "(:PTNR_ID, :OWNER_ID, :PTNR_STATUS)");
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setBigDecimal("PTNR_ID", unitId);
        statement.setString("PTNR_STATUS", "A");
        statement.executeUpdate();
      }

      // 取供方记录中的 PSA_CTLR
      recordSetHolder.value = new RecordSet();
      // Requires the vender record keyed (owner, unit); if it is missing, the confirmation fails
      // and rolls back. PSA_CTLR from that record is written only when a new VENDEE row is
      // inserted; an updated row keeps its own.
      if (!venderHome.get(new Object[] {
          ownerId, unitId}, recordSetHolder, errorHolder))
        throw new Exception(errorHolder.value);
      String psaCtlr = ((RecordSet) recordSetHolder.value).getRecord(0)
          .getField("PSA_CTLR").getString();

      // 更新客户
      statement
          .prepare("UPDATE VENDEE SET "
              + "VDE_STATUS = :VDE_STATUS, "
              + "OPR_ID = :OPR_ID, "
              + "UPD_TIME = :UPD_TIME "
              + "WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID ");
      // Reactivates an existing VENDEE row and stamps operator and time. The update count decides
      // whether to insert instead.
      statement.setString("VDE_STATUS", "A");
      statement.setBigDecimal("OPR_ID", userId);
      statement.setTimestamp("UPD_TIME", systemDateTime);
      statement.setBigDecimal("OWNER_ID", ownerId);
      statement.setBigDecimal("VENDEE_ID", unitId);

      // 如果没有则插入之
      if (statement.executeUpdate() == 0) {
        statement
            .prepare("INSERT INTO VENDEE ("
                + "OWNER_ID, VENDEE_ID, PSA_CTLR, VDE_STATUS, OPR_ID, UPD_TIME) VALUES ("
                + ":OWNER_ID, :VENDEE_ID, :PSA_CTLR, :VDE_STATUS, :OPR_ID, :UPD_TIME)");
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setBigDecimal("VENDEE_ID", unitId);
        statement.setString("PSA_CTLR", psaCtlr);
        statement.setString("VDE_STATUS", "A");
        statement.setBigDecimal("OPR_ID", userId);
        statement.setTimestamp("UPD_TIME", systemDateTime);
        statement.executeUpdate();
      }

      // The passkey covers only the owner, type and account steps; the PARTNER and VENDEE writes
      // above run without it.
      boolean hasPasskey = sysPassport.hasPasskey();

      try {
        sysPassport.grantPasskey();
        // 写入标识表系统
        recordSetHolder.value = new RecordSet();
        if (!sysUnitOwnerHome.list(unitId, recordSetHolder, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        // A negative `locate` result means the unit has no owner row for this owner, so one is
        // added using the unit's code.
        if (((RecordSet) recordSetHolder.value).locate(0, "OWNER_ID", ownerId,
            0) < 0) {
          sysUnitOwnerHome.add(unitId, ownerId, sysUnitHome.getCode(unitId));
        }

        // 写入伙伴类别表
        recordSetHolder.value = new RecordSet();
        if (!sysUnitTypeHome.list(unitId, ownerId, recordSetHolder, errorHolder)) {
          throw new Exception(errorHolder.value);
        }
        RecordSet recordSet = (RecordSet) recordSetHolder.value;
        // "PT" and "VE" are each added only when missing, checked against the one list read above.
        if (recordSet.locate(0, "UNIT_TYPE", "PT", 0) < 0) {
          sysUnitTypeHome.add(unitId, ownerId, "PT");
        }

        if (recordSet.locate(0, "UNIT_TYPE", "VE", 0) < 0) {
          sysUnitTypeHome.add(unitId, ownerId, "VE");
        }

        // Same account step as in `add`, run after the types are in place.
        this.ensureCurrentAccounts(unitId);
      } finally {
        if (!hasPasskey) {
          sysPassport.revokePasskey();
        }
      }

      // Reached only when every step succeeded; on an exception the catch handles the error and
      // marks the rollback.
      statement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
