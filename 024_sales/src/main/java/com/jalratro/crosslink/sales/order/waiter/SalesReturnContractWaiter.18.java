package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

    public boolean listCandidate(final Object filter,
            final VariantHolder<Object> resultHolder,
            final VariantHolder<String> errorMessage) throws RemoteException {
        try {
            // Get RecordSet
            final RecordSet records = (RecordSet) resultHolder.value;
            // Field map
            final HashMap fieldMap = new HashMap();
            fieldMap.put("RTC_NUM", "A.RTC_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
            fieldMap.put("VENDEE_NUM", "B1.UNIT_NUM");
            fieldMap.put("VENDEE_NAME", "B.UNIT_NAME");
            fieldMap.put("VDE_WAREH_ID", "A.VDE_WAREH_ID");
            fieldMap.put("VDE_WAREH_NUM", "E.UNIT_NUM ");
            fieldMap.put("VDE_WAREH_NAME", "F.UNIT_NAME");
            fieldMap.put("VDR_WAREH_ID", "A.VDR_WAREH_ID");
            fieldMap.put("VDR_WAREH_NUM", "C.UNIT_NUM");
            fieldMap.put("VDR_WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("TTL_TAX", "A.TTL_TAX");
            fieldMap.put("TTL_MKV", "A.TTL_MKV");
            fieldMap.put("REMARKS", "A.REMARKS");
            // Candidate list SQL
            final String SQL =
                    "SELECT A.RTC_NUM, A.DOC_DATE, A.VENDEE_ID, B1.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, "
                            +
                            "A.VDR_WAREH_ID, C.UNIT_NUM AS VDR_WAREH_NUM, D.UNIT_NAME AS VDR_WAREH_NAME, "
                            +
                            "A.VDE_WAREH_ID, E.UNIT_NUM AS VDE_WAREH_NUM, F.UNIT_NAME AS VDE_WAREH_NAME, "
                            +
                            "A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV, A.REMARKS "
                            +
                            "FROM ((((((RTC A  LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID)) "
                            +
                            "LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) "
                            +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.OWNER_ID AND A.VDR_WAREH_ID = C.UNIT_ID)) "
                            +
                            "LEFT OUTER JOIN SYS_UNIT D ON (A.VDR_WAREH_ID = D.UNIT_ID)) "
                            +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.VENDEE_ID = E.OWNER_ID AND A.VDE_WAREH_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT F ON (A.VDE_WAREH_ID = F.UNIT_ID))";
            String WHERE =
                    " A.VENDER_ID = :VENDER_ID AND A.VDR_INVD = :VDR_INVD AND " +
                    "A.SRC_GEN = :SRC_GEN AND A.PROGRESS = :PROGRESS AND " +
                    "A.CANCELLED = :CANCELLED";

            // 建立连接与查询
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            final String privilegeField = ((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).
                    getValue("SALES_DATA_PRIVILEGE_FIELD");
            // Restrict rows to the units the user may view
            StringBuffer otherWhere = new StringBuffer();
            VariantHolder<Object> vhBVisible = new VariantHolder<Object>();
            VariantHolder<Object> vhKeys = new VariantHolder<Object>();
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
                    examine(null, "SALES_RETURN_CONTRACT_VIEW", vhBVisible, vhKeys, errorMessage)){
                throw new Exception(errorMessage.value);
            }
            // When bVisible is true the user sees all units and no extra restriction is added.
            Boolean bVisible = (Boolean) vhBVisible.value;
            if (!bVisible.booleanValue()){
                BigDecimal[] keys = ((BigDecimal[])vhKeys.value);
                if (otherWhere.length() > 0) {
                    otherWhere.append(" AND ");
                }

                StringBuffer where = new StringBuffer();

                // Keys are joined into a comma list, e.g. {3, 17} gives "3,17". An empty key array
                // yields "IN ()".
                for (int i = 0; i < keys.length; i++) {
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append(keys[i]);
                }
                otherWhere.append("(");
                // Each privilege mode must match the one used in confirmCandidate, or a user could
                // list contracts they cannot confirm. Any unrecognised value falls back to
                // allowing a row whose vendee or warehouse is visible.
                if (privilegeField.equals("VENDEE")){
                    otherWhere.append("A.VENDEE_ID IN (");
                    otherWhere.append(where + ")");
                } else if (privilegeField.equals("WAREHOUSE")){
                    otherWhere.append("A.VDR_WAREH_ID IN (");
                    otherWhere.append(where + ")");
                } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                    otherWhere.append("A.VENDEE_ID IN (");
                    otherWhere.append(where + ") ");
                    otherWhere.append("AND A.VDR_WAREH_ID IN (");
                    otherWhere.append(where + ")");
                } else {
                    otherWhere.append("A.VENDEE_ID IN (");
                    otherWhere.append(where + ") ");
                    otherWhere.append("OR A.VDR_WAREH_ID IN (");
                    otherWhere.append(where + ")");
                }
                otherWhere.append(")");
                // The fragment ends with "AND" because the fixed WHERE clause is appended directly
                // after it; without the trailing AND the two conditions would run together.
                otherWhere.append(" AND");
            }

            ProvideHelper.composeSql(stmt, SQL, otherWhere.toString() + WHERE,
                    "", "",
                    "A.RTC_NUM", filter, fieldMap);
            // Set host ID
            stmt.setBigDecimal("VENDER_ID",
                               (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic("OWNER_ID"));
            // VDR_INVD = 'T'
            stmt.setString("VDR_INVD", "T");
            // SRC_GEN为假，未生成对应的SRC
            stmt.setString("SRC_GEN", "F");
            // PROGRESS = 'CN'
            stmt.setString("PROGRESS", "CN");
            // CANCELLED = 'F'
            stmt.setString("CANCELLED", "F");
            // Fill data
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

            return true;
        } catch (final Exception e) {
            ExceptionFormat.format(e, errorMessage);
            // Any failure marks the transaction for rollback, so the SRC_GEN claim and partial
            // inserts in the same unit are undone.
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean confirmCandidate(final Object key,
                                    final VariantHolder<Object> result,
                                    final VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            // 生成SRC
            // 建立连接
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ResultSet res = null;

            // 更新RTC，并锁定；如果已生成对应的SRC，那么此更新语句不会成功
            final String RTC_NUM = (String) key;
            stmt.prepare("UPDATE RTC SET SRC_GEN = :NEW_SRC_GEN WHERE RTC_NUM " +
                         "= :RTC_NUM AND PROGRESS = :PROGRESS AND " +
                         "VDR_INVD = :VDR_INVD AND SRC_GEN = :SRC_GEN");
            stmt.setString("NEW_SRC_GEN", "T");
            // RTC_NUM
            stmt.setString("RTC_NUM", RTC_NUM);
            // PROGRESS = 'CN'
            stmt.setString("PROGRESS", "CN");
            // Vendor Invoiced = 真
            stmt.setString("VDR_INVD", "T");
            // SRC_GEN = 假
            stmt.setString("SRC_GEN", "F");
            // The update only matches while SRC_GEN is 'F', so it claims the contract; a second
            // confirm of the same RTC updates zero rows and fails here instead of inserting a
            // duplicate SRC.
            if (stmt.executeUpdate() == 0){
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("RTC"), RTC_NUM,
                        DataModel.getDefault().getCaption("SRC")));
            }
            // Query RTC for VENDER_ID and related...
            stmt.prepare(
                    "SELECT A.VENDER_ID, A.VDR_WAREH_ID, A.VENDEE_ID, B.SRC_TYPE, B.SR_BRDG_MODE, B.AF_REQD " +
                    "FROM RTC A LEFT OUTER JOIN SRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE) WHERE RTC_NUM = :RTC_NUM");
            // RTC_NUM
            stmt.setString("RTC_NUM", RTC_NUM);
            // VENDEE_ID 和 SRC_TYPE
            res = stmt.executeQuery();
            // The row is expected to exist because the update above just matched it by RTC_NUM.
            res.next();
            final BigDecimal VENDER_ID = res.getBigDecimal("VENDER_ID");
            final BigDecimal VDR_WAREH_ID = res.getBigDecimal("VDR_WAREH_ID");
            final BigDecimal VENDEE_ID = res.getBigDecimal("VENDEE_ID");
            final String SRC_TYPE = res.getString("SRC_TYPE");
            final String SR_BRDG_MODE = res.getString("SR_BRDG_MODE");
            final String AF_REQD = res.getString("AF_REQD");
            res.close();
            // A null VENDER_ID means the RTC row was not found, so generation is rejected with the
            // same message as a failed claim.
            if (VENDER_ID == null){
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("RTC"), RTC_NUM,
                        DataModel.getDefault().getCaption("SRC")));
            }
            SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
            String privilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            if(privilegeField.equals("VENDEE")){
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage)){
                        throw new Exception(errorMessage.value);
                }
            } else if(privilegeField.equals("WAREHOUSE")){
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
                        throw new Exception(errorMessage.value);
                }
            } else if(privilegeField.equals("VENDEE AND WAREHOUSE")){
                // Both the vendee and the warehouse must validate; the second check runs only if
                // the first passes.
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage) ||
                        !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
                        throw new Exception(errorMessage.value);
                }
            } else{
                // Fallback mode: the check fails only when neither the vendee nor the warehouse
                // validates, mirroring the OR filter in listCandidate.
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VENDEE_ID, errorMessage) &&
                        !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_ADD", VDR_WAREH_ID, errorMessage)){
                        throw new Exception(errorMessage.value);
                }
            }
           // 校验VENDER是否允许该SRC类别
            if (!((UnitBusinessTypeHome)WaiterFactory.getWaiter(
                    UnitBusinessTypeHome.class)).validate(VENDER_ID, "SRC",
                    SRC_TYPE,
                    errorMessage)) {
                throw new Exception(errorMessage.value);
            }
            // 生成对应SRC
            SysRefNumberHome srnh = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.
                    class);
            String SRC_NUM = "";
            // When document numbers are shared, the SRC reuses the RTC number; otherwise a new
            // number is drawn per vender.
            if (BoolStr.getBoolean(sysParameterHome.getValue(
                    "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                SRC_NUM = RTC_NUM;
            }
            else {
                SRC_NUM = (String) srnh.fetch("SRC_NUM", VENDER_ID, 1);
            }
            // The result holds the new SRC key as {UNIT_ID, SRC_NUM}, the same shape getPeerKey
            // expects as innerKey.
            result.value = new Object[] {VENDER_ID, SRC_NUM};
            // 添加SRC头
            stmt.prepare(
                    "INSERT INTO SRC (UNIT_ID, SRC_NUM, RTC_NUM, SRC_TYPE, SR_BRDG_MODE, SUSPENDED, AF_REQD, AF_BND, PR_FWDD) "
                    +
                    "VALUES (:UNIT_ID, :SRC_NUM, :RTC_NUM, :SRC_TYPE, :SR_BRDG_MODE, :SUSPENDED, :AF_REQD, :AF_BND, :PR_FWDD)");
            // UNIT_ID
            stmt.setBigDecimal("UNIT_ID", VENDER_ID);
            // SRC_NUM
            stmt.setString("SRC_NUM", SRC_NUM);
            // RTC_NUM
            stmt.setString("RTC_NUM", RTC_NUM);
            // SRC_TYPE
            stmt.setString("SRC_TYPE", SRC_TYPE);
            // SR_BRDG_MODE
            if (SR_BRDG_MODE == null) {
                // A missing SRC_TYPE row leaves the bridge mode null, so 'D' is used as the
                // default.
                stmt.setString("SR_BRDG_MODE", "D");
            } else {
                stmt.setString("SR_BRDG_MODE", SR_BRDG_MODE);
            }
            // SUSPENDED = F
            stmt.setString("SUSPENDED", "F");
            // AF_REQD
            if (SRC_TYPE == null) {
                stmt.setString("AF_REQD", "F");
            } else {
                stmt.setString("AF_REQD", AF_REQD);
            }
            // AF_BND = F
            stmt.setString("AF_BND", "F");
            // PR_FWDD = F
            stmt.setString("PR_FWDD", "F");
            stmt.executeUpdate();

            return true;
        } catch (final Exception e) {
            ExceptionFormat.format(e, errorMessage);
            // Rolling back here also releases the SRC_GEN claim made at the start, so the contract
            // can be confirmed again.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * The peer document of a sales return contract is a purchase return contract.
     */
    public String getPeerType() throws RemoteException {
        return "PRC";
    }

    /**
     * Maps an SRC key {UNIT_ID, SRC_NUM} to its RTC and then to the purchase-side key for that
     * RTC.
     */
    public Object getPeerKey(final Object innerKey) throws RemoteException {
        try {
            //取出UNIT_ID和SRC_NUM
            BigDecimal UNIT_ID = (BigDecimal)((Object[])innerKey)[0];
            String SRC_NUM = (String)((Object[])innerKey)[1];
            //建立连接
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //查询SRC
            stmt.prepare("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
            stmt.setBigDecimal("UNIT_ID",UNIT_ID);
            stmt.setString("SRC_NUM",SRC_NUM);
            ResultSet res = stmt.executeQuery();
            res.next();
            final String RTC_NUM = res.getString("RTC_NUM");
            return ((PurchaseReturnContractHome)WaiterFactory.getWaiter(PurchaseReturnContractHome.class)).getKeyByInnerId((Object)RTC_NUM);
        }
        catch (final Exception e) {
            // Any failure, including a missing SRC row or a key of the wrong shape, is reported as
            // null rather than as an error.
            return null;
        }
    }

    /**
     * Looks up the SRC generated from an RTC; returns null when none exists or on any error.
     */
    public Object getKeyByInnerId(final Object innerId) throws RemoteException {
        try {
            // RTC_NUM
            final String RTC_NUM = (String) innerId;
            //建立连接
            Object[] key = null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //查询SRC_NUM
            stmt.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
            stmt.setString("RTC_NUM", RTC_NUM);
            final ResultSet res = stmt.executeQuery();
            // Only the first row is used if several SRC rows share an RTC_NUM.
            if (res.next()) {
                final BigDecimal UNIT_ID = res.getBigDecimal("UNIT_ID");
                final String SRC_NUM = res.getString("SRC_NUM");
                key = new Object[] {UNIT_ID, SRC_NUM};
            }
            res.close();
            stmt.close();
            return key;
        } catch (final Exception e) {
            return null;
        }
    }

}
