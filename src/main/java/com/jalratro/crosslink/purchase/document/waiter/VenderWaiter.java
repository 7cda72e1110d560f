/*
 * Maintains the current owner's venders: reading the joined vender view with its VDR_ATTR rows,
 * listing with permission filters, adding, modifying, removing, and confirming candidate units as
 * venders. Every write goes through PartnerHome first, so that the partner row and the VENDER_*
 * fields agree. ResolveHelper then saves VENDER and VDR_ATTR under one VENDER_ID and OWNER_ID
 * pair. The owner is taken from the session topic OWNER_ID; steps that switch this topic always
 * restore it in a finally block. Writing methods check a permission, hold a passkey only for the
 * inner calls, and mark the transaction for rollback on failure. Both add and confirmCandidate
 * finish by calling ensureCurrentAccount, which copies current accounts from a configured template
 * vender.
 */
package com.jalratro.crosslink.purchase.document.waiter;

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
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state. Every method reads the session context and obtains the other homes
 * through WaiterFactory on each call.
 */
public class VenderWaiter implements VenderHome {
  /**
   * Has no WHERE clause and ends in a space, so callers append their own condition. PARTNER and
   * the SYS_UNIT/SYS_UNIT_OWNER derived table D are inner joins, so a VENDER row without a
   * matching partner or unit-owner row for the same owner never appears. Each warehouse or
   * forwarder is joined twice: SYS_UNIT_OWNER supplies its number and SYS_UNIT supplies its name.
   * Vender-level warehouses are scoped by A.OWNER_ID, while the company defaults are scoped by
   * C.COMPANY_ID.
   */
  private static final String SQL_VENDER_SELECT =
      "SELECT A.OWNER_ID, A.VENDER_ID, D.UNIT_CODE AS VENDER_CODE, " +
      "D.UNIT_NAME AS VENDER_NAME, D.UNIT_NUM AS VENDER_NUM, " +
      "A.PSA_CTLR, A.MAJOR_PROD, " +
      "A.VDR_STATUS, A.UPD_TIME, A.CPD_PU_WAREH_ID, E.UNIT_NUM AS " +
      "CPD_PU_WAREH_NUM, F.UNIT_NAME AS CPD_PU_WAREH_NAME, A.CPD_RP_WAREH_ID, G.UNIT_NUM AS CPD_RP_WAREH_NUM, " +
      "H.UNIT_NAME AS CPD_RP_WAREH_NAME, A.CMSD_WAREH_ID, G1.UNIT_NUM " +
      "AS CMSD_WAREH_NUM, H1.UNIT_NAME AS CMSD_WAREH_NAME, " +
      "A.OPR_ID, I.PRSNL_CODE AS OPR_CODE, I.FULL_NAME AS OPR_NAME, " +
      "B.PCR_LVL, B.MAN_COND, B.DFLT_DELIV_MTHD, B.PTNR_STATUS, B.DFLT_FWDR_ID, Y.UNIT_NUM AS DFLT_FWDR_NUM, " +
      "J.UNIT_NAME AS DFLT_FWDR_NAME, " +
      "C.NAT_TAX_NUM, C.LOC_TAX_NUM, C.REG_FUND, C.BANK, C.SD_PLCY_ID,C.BANK_AC_NUM, C.FSCL_UNIT_ID," +
      "C.DFLT_PU_WAREH_ID, L.UNIT_NUM AS DFLT_PU_WAREH_NUM, M.UNIT_NAME AS DFLT_PU_WAREH_NAME, " +
      "C.DFLT_RP_WAREH_ID, N.UNIT_NUM AS DFLT_RP_WAREH_NUM, O.UNIT_NAME AS DFLT_RP_WAREH_NAME, " +
      "C.DFLT_SL_WAREH_ID, P.UNIT_NUM AS DFLT_SL_WAREH_NUM, Q.UNIT_NAME AS DFLT_SL_WAREH_NAME, " +
      "C.DFLT_RS_WAREH_ID, R.UNIT_NUM AS DFLT_RS_WAREH_NUM, S.UNIT_NAME AS DFLT_RS_WAREH_NAME, " +
      "C.DFLT_INF_WAREH_ID, T.UNIT_NUM AS DFLT_INF_WAREH_NUM, U.UNIT_NAME AS DFLT_INF_WAREH_NAME, " +
      "C.DFLT_TRAN_WAREH_ID, Z1.UNIT_NUM AS DFLT_TRAN_WAREH_NUM, Y1.UNIT_NAME AS DFLT_TRAN_WAREH_NAME, " +
      "C.DFLT_REP_WAREH_ID, RP.UNIT_NUM AS DFLT_REP_WAREH_NUM, RP1.UNIT_NAME AS DFLT_REP_WAREH_NAME, " +
      "C.DFLT_RHD_WAREH_ID, RD.UNIT_NUM AS DFLT_RHD_WAREH_NUM, RD1.UNIT_NAME AS DFLT_RHD_WAREH_NAME, " +
      "D.INPUT_CODE, D.LIC_TYPE, D.LIC_NUM, D.TEL_NUM, D.FAX_NUM, " +
      "D.EMAIL_ADDR, D.POSTCODE, D.PROVINCE, D.CITY, D.DISTRICT, " +
      "D.UNIT_STATUS, D.REMARKS," +
      "D.ADDRESS, D.WEBSITE, D.SHARED, D.RECRUITABLE, D.SEQ_NUM, D.LM_ID, W.PRSNL_CODE AS LM_CODE, " +
      "W.FULL_NAME AS LM_NAME, D.CTRL_UNIT_ID, X.UNIT_CODE AS CTRL_UNIT_CODE, X.UNIT_NAME AS CTRL_UNIT_NAME " +
      " FROM ((((((((((((((((((((((((((((((VENDER A " +
      " INNER JOIN PARTNER B ON (A.VENDER_ID = B.PTNR_ID AND A.OWNER_ID = B.OWNER_ID)) " +
      " LEFT OUTER JOIN COMPANY C ON (A.VENDER_ID = C.COMPANY_ID)) " +
      "INNER JOIN (SELECT A.*, B.OWNER_ID, B.UNIT_NUM FROM SYS_UNIT A INNER JOIN " +
      "SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID)) D ON (A.OWNER_ID = D.OWNER_ID AND A.VENDER_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL W ON (D.LM_ID = W.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT X ON (D.CTRL_UNIT_ID = X.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.CPD_PU_WAREH_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT F ON (A.CPD_PU_WAREH_ID = F.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.CPD_RP_WAREH_ID = G.UNIT_ID AND A.OWNER_ID = G.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (A.CPD_RP_WAREH_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G1 ON (A.CMSD_WAREH_ID = G1.UNIT_ID AND A.OWNER_ID = G1.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H1 ON (A.CMSD_WAREH_ID = H1.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER Y ON (B.DFLT_FWDR_ID = Y.UNIT_ID AND B.OWNER_ID = Y.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT J ON (B.DFLT_FWDR_ID = J.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (C.DFLT_PU_WAREH_ID = L.UNIT_ID AND C.COMPANY_ID = L.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT M ON (C.DFLT_PU_WAREH_ID = M.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (C.DFLT_RP_WAREH_ID = N.UNIT_ID AND C.COMPANY_ID = N.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT O ON (C.DFLT_RP_WAREH_ID = O.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER P ON (C.DFLT_SL_WAREH_ID = P.UNIT_ID AND C.COMPANY_ID = P.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT Q ON (C.DFLT_SL_WAREH_ID = Q.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (C.DFLT_RS_WAREH_ID = R.UNIT_ID AND C.COMPANY_ID = R.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT S ON (C.DFLT_RS_WAREH_ID = S.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER T ON (C.DFLT_INF_WAREH_ID = T.UNIT_ID AND C.COMPANY_ID = T.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT U ON (C.DFLT_INF_WAREH_ID = U.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER Z1 ON (C.DFLT_TRAN_WAREH_ID = Z1.UNIT_ID AND C.COMPANY_ID = Z1.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT Y1 ON (C.DFLT_TRAN_WAREH_ID = Y1.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER RP ON (C.DFLT_REP_WAREH_ID = RP.UNIT_ID AND C.COMPANY_ID = RP.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT RP1 ON (C.DFLT_REP_WAREH_ID = RP1.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER RD ON (C.DFLT_RHD_WAREH_ID = RD.UNIT_ID AND C.COMPANY_ID = RD.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT RD1 ON (C.DFLT_RHD_WAREH_ID = RD1.UNIT_ID)) ";

  /**
   * Returns one row per VENDEE row whose VENDEE_ID is the current owner, with that row's OWNER_ID
   * reported as VENDER_ID. The VENDER join swaps the two ids, so a row is kept only when the owner
   * has no VENDER row for that unit, or has one with status :VDR_STATUS. Example: unit 30 lists
   * owner 7 as its vendee, and owner 7 has no VENDER row for unit 30, so unit 30 is a candidate of
   * owner 7.
   */
  public static String SQL_CANDIDATE =
      "SELECT A.OWNER_ID AS VENDER_ID, C.UNIT_CODE AS VENDER_CODE, " +
      "C.UNIT_NAME AS VENDER_NAME, A.PSA_CTLR " +
      "FROM ((VENDEE A " +
      "LEFT OUTER JOIN VENDER B ON (A.VENDEE_ID = B.OWNER_ID AND A.OWNER_ID = B.VENDER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT C ON (A.OWNER_ID = C.UNIT_ID)) " +
      "WHERE A.VENDEE_ID = :OWNER_ID " +
      "AND (B.VENDER_ID IS NULL OR B.VDR_STATUS = :VDR_STATUS)";

  /**
   * Like SQL_VENDER_SELECT, it ends in a space so that a WHERE clause can be appended.
   */
  private static final String SQL_VDR_ATTR =
      "SELECT ATTR_TYPE, ATTR_VAL FROM VDR_ATTR ";

  // Copies the current accounts of the template vender to the given vender and,
  // if configured, adds the general current account of type PS_CA_TYPE.
  private void ensureCurrentAccount(BigDecimal venderId) throws Exception {
      // The caller's owner is read once here. It is restored into the session after the template
      // lookup and becomes the UNIT_ID of every copied account.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      VariantHolder holder = new VariantHolder();
      VariantHolder holdMsg = new VariantHolder();
      CurrentAccountHome currentAccountHome = WaiterFactory.getWaiter(CurrentAccountHome.class);
      VariantHolder ids = new VariantHolder();

      holder.value = new RecordSet();
      // getStructure leaves an empty record set in holder, and its format builds
      // rsetCurrentAccount, a scratch set reused for every account added below.
      if (!currentAccountHome.getStructure(holder, holdMsg)) {
          throw new Exception((String)holdMsg.value);
      }
      RecordSet rsetCurrentAccount = new RecordSet(((RecordSet) holder.value).getFormat());
      VariantHolder deltas = new VariantHolder();
      DeltaRecordSet rtnModel = new DeltaRecordSet();

      // Both template parameters are optional. With an empty TEMPLET_DOMAIN_ID the template
      // accounts are read under the current owner. With an empty TEMPLET_VENDER_CODE, or one
      // SysUnitHome cannot find, lVenderUnitID stays null and nothing is copied.
      String strDomainCode = sysParameterHome.getValue("TEMPLET_DOMAIN_ID");
      String strVenderCode = sysParameterHome.getValue("TEMPLET_VENDER_CODE");
      BigDecimal lVendeeUnitID = ownerId;
      if (strDomainCode.length() > 0) {
          SysDomainHome sysDomainHome = WaiterFactory.getWaiter(SysDomainHome.class);
          holder.value = new RecordSet();
          if (sysDomainHome.get(strDomainCode, holder, holdMsg)) {
              // The domain's UNIT_ID replaces the owner only when the lookup succeeds; a failed
              // lookup silently keeps ownerId.
              lVendeeUnitID = ((RecordSet) holder.value).getRecord(0).getField("UNIT_ID").getNumber();
          }
      }
      BigDecimal lVenderUnitID = null;
      if (strVenderCode.length() > 0) {
          SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
          holder.value = new RecordSet();
          if (sysUnitHome.get(strVenderCode, holder, holdMsg)) {
              lVenderUnitID = ((RecordSet) holder.value).getRecord(0).getField("UNIT_ID").getNumber();
          }
      }
      RecordSet rsetVendeeCa = null;
      if ((lVendeeUnitID != null) && (lVenderUnitID != null)) {
        // The listing below is run with the OWNER_ID topic set to the template domain's unit. The
        // finally block puts the caller's owner back even when list throws, so later calls in this
        // session see the original owner.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", lVendeeUnitID);
        try {
          ConditionTree condTree = new ConditionTree();
          ConditionLeafNode caUnitIdNode = new ConditionLeafNode(
              "CA_UNIT_ID",
              RecordFieldFormat.NUMBER,
              "=");
          // Filters to accounts whose counterparty is the template vender. Example: with template
          // domain unit 10 and template vender unit 5001, every account of domain 10 with
          // CA_UNIT_ID 5001 is listed.
          caUnitIdNode.setNumber(lVenderUnitID);

          condTree.setRoot(caUnitIdNode);

          HashMap provideContext = new HashMap();
          provideContext.put("filter", condTree);
          holder.value = new RecordSet();
          if (!currentAccountHome.list(provideContext, holder, holdMsg)) {
            // Returning here ends the whole method. No account is copied, the CA_AUTO_GENERATE
            // step below is also skipped, and no error is reported.
            return;
          }
          rsetVendeeCa = (RecordSet) holder.value;
        }
        finally {
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
        }
      }

      if (rsetVendeeCa != null) {
        for (int i = 0; i < rsetVendeeCa.recordCount(); i++) {
          // The key {ownerId, venderId, CA_TYPE} is looked up first. A template account is copied
          // only for a CA_TYPE the vender does not have yet, so calling this twice adds nothing
          // twice.
          Object[] keys = new Object[] {ownerId, venderId, rsetVendeeCa.getRecord(i).getField("CA_TYPE").getString()};
          holder.value = new RecordSet();
          if (!currentAccountHome.get(keys, holder, holdMsg)) {
            //new record,copy it.
            rsetCurrentAccount.clear();
            // Clearing both the scratch set and the delta before each append means every add call
            // carries exactly one new record; otherwise earlier copies would be sent again.
            rtnModel.clear();
            rsetCurrentAccount.append();
            rsetCurrentAccount.getRecord(0).copyFrom(rsetVendeeCa.getRecord(i), null);
            // After the template account is copied in, UNIT_ID and CA_UNIT_ID are overwritten, so
            // the copy belongs to the current owner and points at the new vender rather than the
            // template one.
            rsetCurrentAccount.getRecord(0).getField("UNIT_ID").setNumber(ownerId);
            rsetCurrentAccount.getRecord(0).getField("CA_UNIT_ID").setNumber(venderId);

            rsetCurrentAccount.post();

            RecordSetHelper.saveToDeltaRecordSet(rsetCurrentAccount, rtnModel);
            // A failed add throws with the home's message. The caller's catch block then rolls
            // back the whole operation.
            if (!currentAccountHome.add(null,
                                        rtnModel,
                                        deltas,ids,holdMsg))
                throw new Exception((String) holdMsg.value);
          }
        }
      }
      //add a ps_general_current_account
      boolean isAutoGenCA = BoolStr.getBoolean(sysParameterHome.
                                               getValue(
            "CA_AUTO_GENERATE"));
        // When enabled, one account of type PS_CA_TYPE is created if the vender lacks it. This
        // runs whether or not template accounts were copied, but not after the early return above.
        if (isAutoGenCA) {
          String psCaType = sysParameterHome.getValue("PS_CA_TYPE");
          Object[] keys = new Object[] {ownerId, venderId, psCaType};
          // A fresh holder is passed because only whether the account exists matters here.
          if (!currentAccountHome.get(keys, new VariantHolder(), holdMsg)) {
            //new record
            rsetCurrentAccount.clear();
            rtnModel.clear();
            rsetCurrentAccount.append();
            rsetCurrentAccount.getRecord(0).getField("CA_UNIT_ID").setNumber(
                venderId);
            rsetCurrentAccount.getRecord(0).getField("CA_TYPE").setString(
                psCaType);
            // BAL_DIR, BLO_MODE and CA_STATUS get fixed initial values; the other fields stay as
            // append left them.
            rsetCurrentAccount.getRecord(0).getField("BAL_DIR").setString("D");
            rsetCurrentAccount.getRecord(0).getField("BLO_MODE").setString("A");
            rsetCurrentAccount.getRecord(0).getField("CA_STATUS").setString("A");

            RecordSetHelper.saveToDeltaRecordSet(rsetCurrentAccount, rtnModel);
            if (!currentAccountHome.add(null,
                                        rtnModel,
                                        deltas,ids,holdMsg))
              throw new Exception( (String) holdMsg.value);
          }
        }

  }


  /**
   * Gets the structure of the tables VENDER and VDR_ATTR into the dynamic record sets.
   * @param content The element 0 of the array is the dynamic record set
   * that represents the table VENDER, the element 1 is the dynamic record set that represents
   * the table VDR_ATTR.
   * @param Msg Error information if the operation fails.
   * @return If the operation is success, return true. otherwise false.
   * @throws RemoteException If a remote communication error occurs during the call.
   */

  public boolean getStructure(VariantHolder<Object> content,VariantHolder<String> Msg) throws RemoteException {
    try {
      // A null content gets two fresh transient sets. A caller passing its own array can set
      // either element to null to skip that table.
      if(content.value==null)
      content.value= new RecordSet[]{new TransientRecordSet(),new TransientRecordSet()};
      RecordSet rs1=((RecordSet[])content.value)[0];
    RecordSet rs2=((RecordSet[])content.value)[1];
    
   
        NamedStatement stmt=new NamedStatement(TxUnit.getConnection());
        if(rs1!=null){
        // The condition 1 = 2 never matches, so the query returns no rows and loadFromResultSet
        // gives rs1 only the column layout of the joined select.
        stmt.prepare(SQL_VENDER_SELECT + "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
        }
        if(rs2!=null){
          // The same statement object is prepared again for the VDR_ATTR layout; it is closed
          // once, after both queries.
          stmt.prepare(SQL_VDR_ATTR + "WHERE 1 = 2");
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs2);
        }
        stmt.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, Msg);
      return false;
    }
  }

  /**
   * Gets a record of the table VENDER and its records of the table VDR_ATTR.
   * @param key <code>Object[]{vender id or vender number, owner id}</code>.
   * @param content A <code>RecordSet[]</code> of two record sets for VENDER and VDR_ATTR,
   * or a single record set for VENDER only.
   * @param Msg If the record is not found, the error information.
   * @return If the record is retrieved, Return true. False otherwise.
   * @throws RemoteException If an error occurs during the call.
   */
  public boolean get(Object key,VariantHolder<Object> content,VariantHolder<String> Msg) throws RemoteException {
    try {
      RecordSet rs1=null;
      RecordSet rs2=null;
      
      // A null content holder means the caller only wants to know whether the vender exists. A
      // holder with a null value receives two new sets. An array fills both VENDER and VDR_ATTR,
      // while a single RecordSet fills VENDER only and VDR_ATTR is never read.
      if(content!=null&&content.value==null){
        content.value= new RecordSet[]{new TransientRecordSet(),new TransientRecordSet()};
     }
      if(content!=null&&content.value!=null){
          if (content.value.getClass().isArray()) {
              rs1=((RecordSet[])content.value)[0];
              rs2=((RecordSet[])content.value)[1];
            }else{
              rs1=(RecordSet)content.value;
            }
          }
        NamedStatement stmt=new NamedStatement(TxUnit.getConnection());
        // Rows whose vender, partner or unit status is 'D' are excluded, so get fails for removed
        // venders. The key's first element picks the column. Example: {42, 7} with 42 a BigDecimal
        // matches VENDER_ID 42 of owner 7. {"V001", 7} is cast to String and matched against
        // D.UNIT_NUM "V001".
        String sql = SQL_VENDER_SELECT+" WHERE A.VDR_STATUS <> :VDR_STATUS AND B.PTNR_STATUS <> :PTNR_STATUS AND D.UNIT_STATUS <> :UNIT_STATUS AND ";
        
        // the key is either the vender id or the vender number
        if (((Object[]) key)[0] instanceof java.math.BigDecimal) {
          sql += "A.VENDER_ID = :VENDER_ID";
        }
        else {
          sql += "D.UNIT_NUM = :VENDER_NUM";
        }
        sql += " AND A.OWNER_ID = :OWNER_ID";
        // The second key element must be a BigDecimal owner id; any other type fails the cast and
        // surfaces as a RemoteException from the catch block.
        BigDecimal ownerId = (BigDecimal) ((Object[]) key)[1];
        BigDecimal venderId = null;
        stmt.prepare(sql);
        if (((Object[]) key)[0] instanceof java.math.BigDecimal) {
          stmt.setBigDecimal("VENDER_ID", (BigDecimal) ((Object[]) key)[0]);
        }
        else {
          stmt.setString("VENDER_NUM", (String) ((Object[]) key)[0]);
        }
        stmt.setBigDecimal("OWNER_ID", ownerId);
        stmt.setString("VDR_STATUS", "D");
        stmt.setString("PTNR_STATUS", "D");
        stmt.setString("UNIT_STATUS", "D");
      
        ResultSet rset = stmt.executeQuery();
        boolean result = false;
    
      // With a target set, all matching rows are loaded into rs1 and the id comes from its first
      // record.
      if (rs1 != null) {
        RecordSetHelper.loadFromResultSet(rset, rs1);
        result = rs1.recordCount() > 0;
        if (result) {
          venderId = rs1.getRecord(0).getField("VENDER_ID").getNumber();
        }
      }
      else {
        // Without a target set, only the first row is checked through rset.next, and the result
        // set is closed here because nothing else reads it.
        result = rset.next();
        if (result) {
          venderId = rset.getBigDecimal("VENDER_ID");
        }
        rset.close();
      }
    
      // VDR_ATTR rows are read only when the vender was found and the caller supplied a second
      // set. They are selected by the resolved VENDER_ID, so a lookup by number still loads
      // attributes by id.
      if (result && (rs2 != null)) {
        stmt.
            prepare(
              SQL_VDR_ATTR +
              " WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
        stmt.setBigDecimal("VENDER_ID", venderId);
        stmt.setBigDecimal("OWNER_ID", ownerId);
        rset = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rset, rs2);
      }
      stmt.close();
      
      // For the not-found message, an id key is turned into a code through SysUnitHome.getCode,
      // and a number key is used as given. The message is then formatted with MSG_UNKNOWN_OBJECT
      // and the VENDER caption. Msg must be non-null on this path.
      if (!result) {
        String unitNum = null;
        if (((Object[]) key)[0] instanceof java.math.BigDecimal) {
          SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
          unitNum = sysUnitHome.getCode((BigDecimal) ((Object[]) key)[0]);
        }
        else {
          unitNum = (String) ((Object[]) key)[0];
        }
        Msg.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("VENDER"), unitNum);
      }
      return result;
    } catch (Exception ex) {
      // Any failure, including a key of the wrong shape, becomes a RemoteException. This differs
      // from list and getStructure, which return false with a message.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
   
  }

  /**
   * Lists the venders of the current owner that the user may view.
   * @param context The provide parameters (filter, paging etc.), passed to ProvideHelper.
   * @param dataset The Recordset of the result set.
   * @param msg If returned is false then return reason.
   * @return The operation is success return true. other false.
   * @throws RemoteException If a remote communication error occurs during the call.
   */
  public boolean list(Object context,VariantHolder<Object> dataset,VariantHolder<String> msg) throws RemoteException {
    try {
      // The owner comes from the session, not from context, so a caller cannot list another
      // owner's venders through the filter.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      StringBuffer sqlWhere = new StringBuffer(
            "A.VDR_STATUS <> :VDR_STATUS AND B.PTNR_STATUS <> :PTNR_STATUS AND D.UNIT_STATUS <> :UNIT_STATUS AND A.OWNER_ID = :OWNER_ID");
      // 判断权限,查询权限
      VariantHolder isAll = new VariantHolder();
      VariantHolder accessUnits = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine reports through isAll whether the user may view every vender of the owner;
      // otherwise accessUnits holds the allowed vender ids.
      if (!sysUserPaHome.examine(null, "VENDER_VIEW", isAll,accessUnits,msg))
        throw new Exception(msg.value);

      // Restricts the query to the allowed ids. Example: ids {101, 205} append " AND (A.VENDER_ID
      // IN (101,205))".
      if(!(Boolean)isAll.value){
        BigDecimal[] venderIds = (BigDecimal[])accessUnits.value;
        if(sqlWhere.length()>0){
          sqlWhere.append(" AND ");
        }
        sqlWhere.append("(A.VENDER_ID IN (");
        // An empty id array yields IN (NULL), which matches no row. A user with no accessible
        // venders therefore gets an empty list instead of a syntax error from "IN ()".
        if(venderIds.length==0){
          sqlWhere.append("NULL");
        }
        for(int i=0;i<venderIds.length;i++)
        {
          if(i>0){
            sqlWhere.append(",");
        }
        // The ids are written into the SQL text as BigDecimal strings, not bound as parameters.
        sqlWhere.append(venderIds[i]);
        }
        sqlWhere.append("))");
      }

      // dataset.value must already hold a RecordSet; it is filled in place and never replaced.
      RecordSet resultSet=(RecordSet)dataset.value;
      NamedStatement stmt=new NamedStatement(TxUnit.getConnection());

      // Each key is a result column name of SQL_VENDER_SELECT and each value is the qualified
      // expression behind it, and the map is handed to composeSql together with context. A column
      // added to the select without an entry here has no mapping passed to composeSql.
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      fieldMap.put("OWNER_ID","A.OWNER_ID");
      fieldMap.put("VENDER_ID","A.VENDER_ID");
      fieldMap.put("VENDER_CODE","D.UNIT_CODE");
      fieldMap.put("VENDER_NAME","D.UNIT_NAME");
      fieldMap.put("VENDER_NUM","D.UNIT_NUM");
      fieldMap.put("PSA_CTLR","A.PSA_CTLR");
      fieldMap.put("MAJOR_PROD","A.MAJOR_PROD");
      fieldMap.put("VDR_STATUS","A.VDR_STATUS");
      fieldMap.put("UPD_TIME","A.UPD_TIME");
      fieldMap.put("CPD_PU_WAREH_ID","A.CPD_PU_WAREH_ID");
      fieldMap.put("CPD_PU_WAREH_NUM","E.UNIT_NUM");
      fieldMap.put("CPD_PU_WAREH_NAME","F.UNIT_NAME");
      fieldMap.put("CPD_RP_WAREH_ID","A.CPD_RP_WAREH_ID");
      fieldMap.put("CPD_RP_WAREH_NUM","G.UNIT_NUM");
      fieldMap.put("CPD_RP_WAREH_NAME","H.UNIT_NAME");
      fieldMap.put("CMSD_WAREH_ID","A.CMSD_WAREH_ID");
      fieldMap.put("CMSD_WAREH_NUM","G1.UNIT_NUM");
      fieldMap.put("CMSD_WAREH_NAME","H1.UNIT_NAME");
      fieldMap.put("OPR_ID","A.OPR_ID");
      fieldMap.put("OPR_CODE","I.PRSNL_CODE");
      fieldMap.put("OPR_NAME","I.FULL_NAME");
      fieldMap.put("PCR_LVL","B.PCR_LVL");
      fieldMap.put("MAN_COND","B.MAN_COND");
      fieldMap.put("DFLT_DELIV_MTHD","B.DFLT_DELIV_MTHD");
      fieldMap.put("PTNR_STATUS","B.PTNR_STATUS");
      fieldMap.put("DFLT_FWDR_ID","B.DFLT_FWDR_ID");
      fieldMap.put("DFLT_FWDR_NUM","Y.UNIT_NUM");
      fieldMap.put("DFLT_FWDR_NAME","J.UNIT_NAME");
      fieldMap.put("NAT_TAX_NUM","C.NAT_TAX_NUM");
      fieldMap.put("LOC_TAX_NUM","C.LOC_TAX_NUM");
      fieldMap.put("REG_FUND","C.REG_FUND");
      fieldMap.put("BANK","C.BANK");
      fieldMap.put("SD_PLCY_ID","C.SD_PLCY_ID");
      fieldMap.put("BANK_AC_NUM","C.BANK_AC_NUM");
      fieldMap.put("FSCL_UNIT_ID","C.FSCL_UNIT_ID");
      fieldMap.put("DFLT_PU_WAREH_ID","C.DFLT_PU_WAREH_ID");
      fieldMap.put("DFLT_PU_WAREH_NUM","L.UNIT_NUM");
      fieldMap.put("DFLT_PU_WAREH_NAME","M.UNIT_NAME");
      fieldMap.put("DFLT_RP_WAREH_ID","C.DFLT_RP_WAREH_ID");
      fieldMap.put("DFLT_RP_WAREH_NUM","N.UNIT_NUM");
      fieldMap.put("DFLT_RP_WAREH_NAME","O.UNIT_NAME");
      fieldMap.put("DFLT_SL_WAREH_ID","C.DFLT_SL_WAREH_ID");
      fieldMap.put("DFLT_SL_WAREH_NUM","P.UNIT_NUM");
      fieldMap.put("DFLT_SL_WAREH_NAME","Q.UNIT_NAME");
      fieldMap.put("DFLT_RS_WAREH_ID","C.DFLT_RS_WAREH_ID");
      fieldMap.put("DFLT_RS_WAREH_NUM","R.UNIT_NUM");
      fieldMap.put("DFLT_RS_WAREH_NAME","S.UNIT_NAME");
      fieldMap.put("DFLT_INF_WAREH_ID","C.DFLT_INF_WAREH_ID");
      fieldMap.put("DFLT_INF_WAREH_NUM","T.UNIT_NUM");
      fieldMap.put("DFLT_INF_WAREH_NAME","U.UNIT_NAME");
      fieldMap.put("DFLT_TRAN_WAREH_ID","C.DFLT_TRAN_WAREH_ID");
      fieldMap.put("DFLT_TRAN_WAREH_NUM","Z1.UNIT_NUM");
      fieldMap.put("DFLT_TRAN_WAREH_NAME","Y1.UNIT_NAME");
      fieldMap.put("DFLT_REP_WAREH_ID","C.DFLT_REP_WAREH_ID");
      fieldMap.put("DFLT_REP_WAREH_NUM","RP.UNIT_NUM");
      fieldMap.put("DFLT_REP_WAREH_NAME","RP1.UNIT_NAME");
      fieldMap.put("DFLT_RHD_WAREH_ID","C.DFLT_RHD_WAREH_ID");
      fieldMap.put("DFLT_RHD_WAREH_NUM","RD.UNIT_NUM");
      fieldMap.put("DFLT_RHD_WAREH_NAME","RD1.UNIT_NAME");
      fieldMap.put("INPUT_CODE","D.INPUT_CODE");
      fieldMap.put("LIC_TYPE","D.LIC_TYPE");
      fieldMap.put("LIC_NUM","D.LIC_NUM");
      fieldMap.put("TEL_NUM","D.TEL_NUM");
      fieldMap.put("FAX_NUM","D.FAX_NUM");
      fieldMap.put("EMAIL_ADDR","D.EMAIL_ADDR");
      fieldMap.put("POSTCODE","D.POSTCODE");
      fieldMap.put("PROVINCE","D.PROVINCE");
      fieldMap.put("CITY","D.CITY");
      fieldMap.put("DISTRICT","D.DISTRICT");
      fieldMap.put("UNIT_STATUS","D.UNIT_STATUS");
      fieldMap.put("REMARKS","D.REMARKS");
      fieldMap.put("ADDRESS","D.ADDRESS");
      fieldMap.put("WEBSITE","D.WEBSITE");
      fieldMap.put("SHARED","D.SHARED");
      fieldMap.put("RECRUITABLE","D.RECRUITABLE");
      fieldMap.put("SEQ_NUM","D.SEQ_NUM");
      fieldMap.put("LM_ID","D.LM_ID");
      fieldMap.put("LM_CODE","W.PRSNL_CODE");
      fieldMap.put("LM_NAME","W.FULL_NAME");
      fieldMap.put("CTRL_UNIT_ID","D.CTRL_UNIT_ID");
      fieldMap.put("CTRL_UNIT_CODE","X.UNIT_CODE");
      fieldMap.put("CTRL_UNIT_NAME","X.UNIT_NAME");

      ProvideHelper.composeSql(stmt, SQL_VENDER_SELECT, sqlWhere.toString(),
                               "", "", "D.UNIT_NUM", context, fieldMap);
      // The named parameters are bound after composeSql because they appear in sqlWhere, which
      // composeSql places into the statement it prepares.
      stmt.setString("VDR_STATUS", "D");
      stmt.setString("PTNR_STATUS", "D");
      stmt.setString("UNIT_STATUS", "D");
      stmt.setBigDecimal("OWNER_ID", ownerId);

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),resultSet);
      stmt.close();

      return true;
    }catch(Exception ex){
      ExceptionFormat.format(ex, msg);
      return false;
    }
 }




  /**
   * Add a new record to VENDER, together with its partner record and VDR_ATTR records.
   * @param key The primary key of VENDER; its first element is the vender id.
   * @param content <code>DeltaRecordSet[]</code> array: the first element is
   * the parameter for VENDER, the second is the parameter of the VDR_ATTR.
   * @param newKey Returns the primary key of the new record.
   * @param backfill Returns a <code>DeltaRecordSet[]</code> array with the saved data of VENDER and VDR_ATTR.
   * @param Msg  If the operation is unsuccess, return error information.
   * @return If the operation is successfuly, return true, otherwise false.
   * @throws RemoteException If a remote communication error occurs during the call.
   */
        public boolean add(Object key,Object content,VariantHolder<Object> newKey,VariantHolder<Object> backfill,VariantHolder<String> Msg) throws RemoteException {
    try {
      // content must be an array of two DeltaRecordSets. New record 0 of the first is the vender
      // being added; the second carries its VDR_ATTR rows.
      DeltaRecordSet rset1 = ((DeltaRecordSet[])content)[0];
      DeltaRecordSet rset2 = ((DeltaRecordSet[])content)[1];

        BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

        // 判断权限，取加入权
        if (!sysUserPaHome.validate(null, "VENDER_ADD",
                                    Global.UNKNOWN_ID, Msg))
            throw new Exception(Msg.value);

        // A null first key element means no unit exists yet, so a new partner is created and its
        // key becomes the vender's key.
        BigDecimal venderId = (BigDecimal) ((Object[]) key)[0];

        ResolveHelper resolver = new ResolveHelper();
        resolver.db = TxUnit.getConnection();

        SysInformationHome sysInfoHome = WaiterFactory.
            getWaiter(SysInformationHome.class);
        SysParameterHome sysParameterHome = WaiterFactory.
            getWaiter(SysParameterHome.class);

        // The prior passkey state is captured first. The finally block revokes the passkey only if
        // the caller did not already hold one, so a caller's own passkey survives this call.
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();

          PartnerHome partnerHome = WaiterFactory.getWaiter(
              PartnerHome.class);
          VariantHolder holder = new VariantHolder();
          holder.value = new RecordSet();
          VariantHolder ids = new VariantHolder();
          RecordSet recordSet = null;
          DeltaRecordSet rtnModel = new DeltaRecordSet();

          // partVen pairs each partner field with its vender counterpart. The same map is used to
          // copy vender values into the partner record and to copy the saved partner values back.
          HashMap<String, String> partVen = new HashMap<String, String>();
          partVen.put("PTNR_ID", "VENDER_ID");
          partVen.put("PTNR_NUM", "VENDER_NUM");
          partVen.put("PTNR_CODE", "VENDER_CODE");
          partVen.put("PTNR_NAME", "VENDER_NAME");

          if (venderId == null) {
            // no vender id given: add a new partner
            if (!partnerHome.getStructure(holder, Msg))
              throw new IllogicException(Msg.value);

            ( (RecordSet) holder.value).append();
            recordSet = (RecordSet) holder.value;
            recordSet.getRecord(0).
                copyFrom(rset1.getNewRecord(0), partVen);

            RecordSetHelper.saveToDeltaRecordSet(recordSet, rtnModel);
            // partnerHome.add fills newKey with the new partner's key, whose first element later
            // becomes VENDER_ID. The backfill copies the values returned in ids into recordSet, so
            // the copyTo below carries them into the vender record.
            if (!partnerHome.add(key, rtnModel, newKey, ids, Msg))
              throw new IllogicException(Msg.value);

            RecordSetHelper.backfillFromDeltaRecordSet(recordSet,
                (DeltaRecordSet) ids.value);
          }
          else {
            // vender id given: update the existing partner or add a new one
            newKey.value = key;
            if (partnerHome.get(key, holder, Msg)) { // exist partner
              recordSet = (RecordSet) holder.value;
              recordSet.getRecord(0).
                  copyFrom(rset1.getNewRecord(0), partVen);
              RecordSetHelper.saveToDeltaRecordSet(recordSet, rtnModel);

              // only a partner controlled by the current owner is modified
              boolean canModify = (recordSet.getRecord(0).getField(
                  "CTRL_UNIT_ID").equals(ownerId));
              // The partner is changed only when the delta holds exactly one record and the owner
              // controls it. Otherwise the partner is left as it was, but its fields are still
              // copied into the vender record below.
              if ( (rtnModel.recordCount() == 1) && (canModify)) {
                if (!partnerHome.modify(key, rtnModel, newKey, ids, Msg))
                  throw new IllogicException(Msg.value);

                RecordSetHelper.backfillFromDeltaRecordSet(recordSet,
                    (DeltaRecordSet) ids.value);
              }
            }
            else { // partner not found, add a new partner
              if (!partnerHome.getStructure(holder, Msg))
                throw new IllogicException(Msg.value);

              ( (RecordSet) holder.value).append();
              recordSet = (RecordSet) holder.value;
              recordSet.getRecord(0).
                  copyFrom(rset1.getNewRecord(0), partVen);
              RecordSetHelper.saveToDeltaRecordSet(recordSet, rtnModel);

              if (!partnerHome.add(key, rtnModel, newKey, ids, Msg))
                throw new IllogicException(Msg.value);

              RecordSetHelper.backfillFromDeltaRecordSet(recordSet,
                  (DeltaRecordSet) ids.value);
            }
          }

          // The partner's id, number, code and name, including any generated by partnerHome,
          // overwrite the matching VENDER_* fields, so the saved vender always agrees with its
          // partner row.
          recordSet.getRecord(0).copyTo(rset1.getNewRecord(0), partVen);

          // The operator and update time always come from the session user and server time,
          // overriding whatever the client sent.
          rset1.getNewRecord(0).getField("OPR_ID").setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "USER_ID"));
          rset1.getNewRecord(0).getField("OPR_CODE").setString(
              (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_CODE"));
          rset1.getNewRecord(0).getField("OPR_NAME").setString(
              (String) WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME"));
          rset1.getNewRecord(0).getField("UPD_TIME").setTimestamp(sysInfoHome.now());

          resolver.table = "VENDER";
          resolver.option = 1;

          HashMap<String,BigDecimal> fk = new HashMap<String,BigDecimal>();
          // The key values come from newKey rather than key, because on the new-partner path only
          // newKey holds the generated id.
          fk.put("VENDER_ID", (BigDecimal) ( (Object[]) newKey.value)[0]);
          fk.put("OWNER_ID", ownerId);
          resolver.foreignKeyValues = fk;

          // rows with VDR_STATUS 'D' are marked as deleted
          HashMap<String,String> v = new HashMap<String,String>();
          v.put("VDR_STATUS", "D");
          resolver.deletedMarks = v;

          resolver.save(rset1);

          // deletedMarks is cleared so VDR_ATTR is saved without the VENDER status rule.
          // foreignKeyValues is left as set, so the attribute rows get the same VENDER_ID and
          // OWNER_ID.
          resolver.deletedMarks = null;
          resolver.table = "VDR_ATTR";
          resolver.childTables = null;
          resolver.save(rset2);

          DeltaRecordSet[] arr = new DeltaRecordSet[] {new DeltaRecordSet(),
              new DeltaRecordSet()};
          // The returned deltas are rebuilt from the two sets after they have been saved, not from
          // the client's input.
          RecordSetHelper.saveToDeltaRecordSet(rset1, arr[0]);
          RecordSetHelper.saveToDeltaRecordSet(rset2, arr[1]);

          if (backfill != null)
            backfill.value = arr;

          SysUnitTypeHome sysUnitTypeHome = WaiterFactory.
              getWaiter(SysUnitTypeHome.class);
          // Records the unit type "VD" for the new vender under the current owner.
          sysUnitTypeHome.add( (BigDecimal) ( (Object[]) newKey.value)[0],
                              ownerId, "VD");

          //add a ps_general_current_account
          venderId = (BigDecimal) ( (Object[]) newKey.value)[0];
          this.ensureCurrentAccount(venderId);

          //--------------------auto generate vendee for new vender ------//
          boolean vendeeAsDomainByDefault =
              BoolStr.getBoolean(sysParameterHome.getValue(
              "VENDER_AS_DOMAIN_BY_DEFAULT"));
          SysDomainHome sysDomainHome = WaiterFactory.
              getWaiter(SysDomainHome.class);
          // ready tells whether the vender already exists as a domain. With
          // VENDER_AS_DOMAIN_BY_DEFAULT set and no domain yet, confirmCandidate creates one, and a
          // failure aborts the add.
          boolean ready = sysDomainHome.get(venderId, null, Msg);
          if (vendeeAsDomainByDefault && !ready) {
            boolean result = sysDomainHome.confirmCandidate(venderId, Msg);
            if (!result)
              throw new Exception(Msg.value);

            ready = true;
          }

          boolean autoGenerateVendeeFromVender =
              BoolStr.getBoolean(sysParameterHome.getValue(
              "VENDEE_AUTO_GENERATE_FROM_VENDER"));

          // When enabled and the vender is a domain, OWNER_ID is switched to the vender and
          // vendeeHome.confirmCandidate is called with the original owner. Example: owner 7 adds
          // vender 30, so within domain 30 owner 7 is confirmed as a vendee. The finally block
          // restores owner 7.
          if (autoGenerateVendeeFromVender) {
            if (ready) {
              //change to new domain
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                  venderId);
              try {
                VendeeHome vendeeHome = WaiterFactory.getWaiter(
                    VendeeHome.class);
                boolean result = vendeeHome.confirmCandidate(ownerId, Msg);
                if (!result)
                  throw new Exception(Msg.value);
              }
              finally {
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    ownerId);
              }
            }
          }
          //--------------------auto generate vendee for new vender end----//
        }
        finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
        }
        // Runs only after every step has succeeded and the passkey has been handled, with the new
        // key as its argument.
        WedgeManager.run(VenderWaiter.class.getName()+".add",newKey.value);
        return true;
      }
      catch (Exception ex) {
            ExceptionFormat.format(ex, Msg);
            // Any failure, including partner or account errors thrown above, marks the transaction
            // for rollback, so no partial partner, vender or account rows remain.
            TxUnit.setRollback();
            return false;
      }
  }

  /**
   * Modify a record to table VENDER, together with its partner record and VDR_ATTR records.
   * @param key The primary key of VENDER: <code>{vender id, owner id}</code>.
   * @param content <code>DeltaRecordSet[]</code> array: the first element is
   * the parameter for VENDER, the second is the parameter of the VDR_ATTR.
   * @param newKey Returns the argument <code>key</code>.
   * @param backfill Returns a <code>DeltaRecordSet[]</code> array with the saved data of VENDER and VDR_ATTR.
   * @param Msg If the operation is unsuccess, return error information.
   * @return If the operation is successfully, return true, otherwise false.
   * @throws RemoteException If a remote communication error occurs during the call.
   */

  public boolean modify(Object key,Object content,VariantHolder<Object> newKey,VariantHolder<Object> backfill,VariantHolder<String> Msg) throws RemoteException {
    try {
      DeltaRecordSet rset1 = ((DeltaRecordSet[])content)[0];
      DeltaRecordSet rset2 = ((DeltaRecordSet[])content)[1];
      // The key's order is [vender id, owner id]. The foreign keys below take the owner from
      // key[1], not from the session.
      newKey.value = key;

        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

        // 判断权限
        if(!sysUserPaHome.validate(null, "VENDER_MODIFY", Global.UNKNOWN_ID, Msg))
          throw new Exception(Msg.value);

        ResolveHelper resolver= new ResolveHelper();
        resolver.db=TxUnit.getConnection();

        HashMap<String, String>partVen=new HashMap<String, String>();
        partVen.put("PTNR_ID", "VENDER_ID");
        partVen.put("PTNR_NUM", "VENDER_NUM");
        partVen.put("PTNR_CODE", "VENDER_CODE");
        partVen.put("PTNR_NAME", "VENDER_NAME");


        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();

          PartnerHome partnerHome = WaiterFactory.getWaiter(PartnerHome.class);
          VariantHolder holder = new VariantHolder();
          holder.value = new RecordSet();
          VariantHolder ids = new VariantHolder();
          RecordSet recordSet = null;


          // Unlike add, modify requires the partner to exist. A missing partner throws and rolls
          // back instead of creating one.
          if (!partnerHome.get(key, holder, Msg))
            throw new IllogicException(Msg.value);

            recordSet = (RecordSet) holder.value;
            recordSet.getRecord(0).copyFrom(rset1.getNewRecord(0),partVen);

            DeltaRecordSet rtnModel = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(recordSet, rtnModel);

            // partnerHome.modify is called only when the delta holds exactly one record. The
            // partner fields are copied into the vender record either way.
            if(rtnModel.recordCount()==1){
              if (!partnerHome.modify(key, rtnModel, newKey, ids, Msg))
              throw new IllogicException(Msg.value);

            RecordSetHelper.backfillFromDeltaRecordSet(recordSet,
                (DeltaRecordSet) ids.value);
            }

            recordSet.getRecord(0).copyTo(rset1.getNewRecord(0), partVen);


          resolver.table="VENDER";
          resolver.option= 1;

          HashMap<String, BigDecimal>fk=new HashMap<String, BigDecimal>();
          fk.put("OWNER_ID", (BigDecimal) ((Object[])newKey.value)[1]);
          fk.put("VENDER_ID", (BigDecimal) ((Object[])newKey.value)[0]);
          resolver.foreignKeyValues=fk;


          resolver.save(rset1);

          // Attribute rows are saved only when the second set is present and non-empty, using the
          // same foreign keys as the vender row.
          if((rset2!=null)&&(rset2.recordCount()>0)){
            resolver.deletedMarks=null;
            resolver.table="VDR_ATTR";
            resolver.childTables=null;
            resolver.foreignKeyValues=fk;

            resolver.save(rset2);
          }

          DeltaRecordSet[] arr=new DeltaRecordSet[]{
            new DeltaRecordSet(),
            new DeltaRecordSet()
          };
          // As in add, the returned deltas are built from the sets after saving.
          RecordSetHelper.saveToDeltaRecordSet(rset1,arr[0]);
          RecordSetHelper.saveToDeltaRecordSet(rset2,arr[1]);

          if(backfill!=null) backfill.value=arr;
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
        }
        // Runs only on success, after the passkey has been handled, with the original key.
        WedgeManager.run(VenderWaiter.class.getName()+".modify",key);
        return true;
      } catch (Exception ex) {
            ExceptionFormat.format(ex, Msg);
            TxUnit.setRollback();
            return false;
      }
    }

  /**
   * Remove record Of VENDER.
   * @param key The primary key of the table VENDER: <code>{vender id, owner id}</code>.
   * @param Msg  If the operation is unsuccess, return error information.
   * @return If the operation is successfully, return true, otherwise false .
   * @throws RemoteException If a remote communication error occurs during the call.
   */

  public boolean remove(Object key,VariantHolder<String> Msg) throws RemoteException {
    try {
        // The key must be {vender id, owner id} as BigDecimals; both are reused below for the
        // unit-type, partner and unit-owner calls.
        BigDecimal venderId = (BigDecimal) ( (Object[]) key)[0];
        BigDecimal ownerId = (BigDecimal) ( (Object[]) key)[1];
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

        // 判断权限
        if (!sysUserPaHome.validate(null, "VENDER_DELETE",
                                    Global.UNKNOWN_ID, Msg))
            throw new Exception(Msg.value);

         ResolveHelper resolver= new ResolveHelper();
        resolver.db=TxUnit.getConnection();
        resolver.table="VENDER";

        // rows with VDR_STATUS 'D' are marked as deleted
        HashMap<String,String> v=new HashMap<String,String>();
        v.put("VDR_STATUS","D");
        resolver.deletedMarks=v;

        resolver.removeByKey(key);
       SysUnitTypeHome sysUnitTypeHomeHome = WaiterFactory.
           getWaiter(SysUnitTypeHome.class);
       // The "VD" type is removed first, so the list below shows only the types this unit still
       // has under this owner.
       sysUnitTypeHomeHome.remove(venderId, ownerId, "VD");

       VariantHolder holdRst = new VariantHolder();
       holdRst.value = new RecordSet();
       if (!sysUnitTypeHomeHome.list(venderId, ownerId, holdRst, Msg))
         throw new Exception(Msg.value);
       // the partner is kept while the unit is still a vender, vendee or forwarder
       boolean deleteOtherCA = false;
       // The loop stops at the first remaining "VD", "VE" or "FW" type.
       for(int i=0;i<((RecordSet)holdRst.value).recordCount();i++){
         if(((RecordSet)holdRst.value).getRecord(i).getField("UNIT_TYPE").getString().equals("VD")
            || ((RecordSet)holdRst.value).getRecord(i).getField("UNIT_TYPE").getString().equals("VE")
            || ((RecordSet)holdRst.value).getRecord(i).getField("UNIT_TYPE").getString().equals("FW")){
           deleteOtherCA = true;
           break;
         }
       }

       // When none of those types remain, the accounts with CA_UNIT_ID = venderId are listed under
       // the session owner and the partner {venderId, ownerId} is removed. A failure in either
       // step throws and rolls back the VENDER removal too.
       if (!deleteOtherCA) {
         ConditionTree condTree = new ConditionTree();

         // An AND root holding a single leaf filters the same as the bare leaf that
         // ensureCurrentAccount uses as its root.
         ConditionJointNode rootNode = new ConditionJointNode("AND");
         condTree.setRoot(rootNode);

         ConditionLeafNode fieldNode = new ConditionLeafNode("CA_UNIT_ID",
             RecordFieldFormat.NUMBER, "=");

         fieldNode.setNumber(venderId);

         condTree.addChildLast(condTree.getRoot(), fieldNode);

         HashMap provideContext = new HashMap();
         provideContext.put("filter", condTree);

         CurrentAccountHome currentAccountHome = WaiterFactory.
             getWaiter(CurrentAccountHome.class);
         VariantHolder resultSet = new VariantHolder();
         resultSet.value = new RecordSet();
         if (!currentAccountHome.list(provideContext, resultSet, Msg))
           throw new Exception(Msg.value);

           boolean result = WaiterFactory.getWaiter(PartnerHome.
               class).
              remove(new BigDecimal[] {venderId,ownerId}, Msg);
             if(!result)
               throw new Exception(Msg.value);

       }

       SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);

       // The unit-owner link is removed only when no unit type remains at all. Example: a unit
       // left with only type "PT" loses its partner above but keeps its owner link.
       if(((RecordSet)holdRst.value).recordCount()==0){
         sysUnitOwnerHome.remove(venderId, ownerId);
       }
       // The number is read after any removal of the unit-owner link and is written to the
       // VENDER_DELETE audit entry together with the session's OWNER_CODE.
       String venderCode = sysUnitOwnerHome.getNumber(venderId, ownerId);

       Object[] aps = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
           venderCode};
       WaiterFactory.getWaiter(SysAuditHome.class).
           audit(null, "VENDER_DELETE", aps);

        return true;
      } catch (Exception ex) {
            ExceptionFormat.format(ex, Msg);
            TxUnit.setRollback();
            return false;
      }

  }

  /**
   * Lists units that could become venders of the current owner, using SQL_CANDIDATE with status
   * 'D'. It requires the VENDER_ADD permission and fills resultSet.value, which must already hold
   * a RecordSet. Failures return false with a message and, since nothing is written, do not mark a
   * rollback.
   */
  public boolean listCandidate(VariantHolder<Object> resultSet, VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "VENDER_ADD", Global.UNKNOWN_ID, errMsg))
          throw new Exception(errMsg.value);

      RecordSet rset = (RecordSet)resultSet.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(SQL_CANDIDATE);
      stmt.setBigDecimal("OWNER_ID", ownerId);
      stmt.setString("VDR_STATUS","D");

      ResultSet result = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(result, rset);
      stmt.close();

      return true;
    }catch(Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }

  }

  /**
   * Makes vendeeId an active vender of the session owner. It upserts the PARTNER and VENDER rows
   * with status 'A', ensures the unit-owner link and the "PT" and "VD" unit types, then copies
   * template accounts. The caller needs the VENDER_ADD permission. Any failure marks the
   * transaction for rollback, which undoes the upserts.
   */
  public boolean confirmCandidate(BigDecimal vendeeId, VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "VENDER_ADD", Global.UNKNOWN_ID, errMsg))
          throw new Exception(errMsg.value);

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      SysUnitHome sysUnitHomeHome = WaiterFactory.getWaiter(SysUnitHome.class);
      SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory.getWaiter(SysUnitOwnerHome.class);
      SysUnitTypeHome sysUnitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);

      VendeeHome VendeeHome = WaiterFactory.getWaiter(VendeeHome.class);
      BigDecimal userId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
      Date today = sysInformationHome.now();
      Timestamp now = new Timestamp(today.getTime());

      VariantHolder holder = new VariantHolder();
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare("UPDATE PARTNER SET PTNR_STATUS = :PTNR_STATUS " +
                   " WHERE PTNR_ID = :PTNR_ID AND OWNER_ID = :OWNER_ID ");

      stmt.setBigDecimal("OWNER_ID", ownerId);
      stmt.setBigDecimal("PTNR_ID", vendeeId);
      stmt.setString("PTNR_STATUS", "A");

      // The update runs first and the insert only when no row changed. Confirming a unit whose
      // partner row exists, for example one with status 'D', reactivates it instead of inserting a
      // second row.
      if (stmt.executeUpdate() == 0) {
        stmt.prepare(
            "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES " +
            "(:PTNR_ID, :OWNER_ID, :PTNR_STATUS)");

        stmt.setBigDecimal("OWNER_ID", ownerId);
        stmt.setBigDecimal("PTNR_ID", vendeeId);
        stmt.setString("PTNR_STATUS", "A");
        stmt.executeUpdate();
      }

      holder.value = new RecordSet();
      // PSA_CTLR comes from the record VendeeHome.get returns for {ownerId, vendeeId}. It is used
      // only when a new VENDER row is inserted, and a failed get aborts before VENDER is touched.
      if (!VendeeHome.get(new Object[]{ownerId, vendeeId}, holder, errMsg))
        throw new Exception(errMsg.value);

      String psaCtrlr = ((RecordSet) holder.value).getRecord(0).getField(
          "PSA_CTLR").getString();

      stmt.prepare("UPDATE VENDER SET VDR_STATUS = :VDR_STATUS, OPR_ID = " +
                   ":OPR_ID, UPD_TIME = :UPD_TIME WHERE " +
                   "VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID ");

      stmt.setString("VDR_STATUS", "A");
      stmt.setBigDecimal("OPR_ID", userId);
      stmt.setTimestamp("UPD_TIME", now);
      stmt.setBigDecimal("OWNER_ID", ownerId);
      stmt.setBigDecimal("VENDER_ID", vendeeId);

      // An existing VENDER row only gets its status, operator and time reset and keeps its own
      // PSA_CTLR; the insert runs only when the update matched no row.
      if (stmt.executeUpdate() == 0) {
        stmt.prepare("INSERT INTO VENDER (OWNER_ID, VENDER_ID, PSA_CTLR, " +
                     "VDR_STATUS, OPR_ID, UPD_TIME) VALUES " +
                     "(:OWNER_ID, :VENDER_ID, :PSA_CTLR, :VDR_STATUS, :OPR_ID, :UPD_TIME)");
        stmt.setBigDecimal("OWNER_ID", ownerId);
        stmt.setBigDecimal("VENDER_ID", vendeeId);
        stmt.setString("PSA_CTLR", psaCtrlr);
        stmt.setString("VDR_STATUS", "A");
        stmt.setBigDecimal("OPR_ID", userId);
        stmt.setTimestamp("UPD_TIME", now);

        stmt.executeUpdate();
      }

      boolean hasPasskey = sysUserPaHome.hasPasskey();
      try {
        // The passkey covers only the unit-owner, unit-type and account calls. The finally block
        // revokes it only if the caller did not already hold one.
        sysUserPaHome.grantPasskey();
        holder.value = new RecordSet();
        if (!sysUnitOwnerHome.list(vendeeId, holder, errMsg))
          throw new Exception(errMsg.value);
        // locate returns a negative row when the owner is absent. The link is then added with the
        // unit's code from SysUnitHome.
        int row = ((RecordSet)holder.value).locate(0, "OWNER_ID", ownerId, 0);
        if (row < 0)
          sysUnitOwnerHome.add(vendeeId, ownerId, sysUnitHomeHome.getCode(vendeeId));

        holder.value = new RecordSet();
        if (!sysUnitTypeHome.list(vendeeId, ownerId, holder, errMsg))
          throw new Exception(errMsg.value);

        RecordSet typeRecordSet = (RecordSet) holder.value;
        // Both type checks use the one list fetched before any add, so each type is added at most
        // once per call.
        row = typeRecordSet.locate(0, "UNIT_TYPE", "PT", 0);
        if (row < 0)
          sysUnitTypeHome.add(vendeeId, ownerId, "PT");

        row = typeRecordSet.locate(0, "UNIT_TYPE", "VD", 0);
        if (row < 0)
          sysUnitTypeHome.add(vendeeId, ownerId, "VD");

        // Account copying runs under the unchanged session owner, the same ownerId used for the
        // PARTNER and VENDER rows.
        this.ensureCurrentAccount(vendeeId);
      } finally {
        if (! hasPasskey)
          sysUserPaHome.revokePasskey();
      }

      // The single statement object served all four SQL commands and is closed only after the
      // passkey section has finished.
      stmt.close();

      return true;
    }catch(Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
