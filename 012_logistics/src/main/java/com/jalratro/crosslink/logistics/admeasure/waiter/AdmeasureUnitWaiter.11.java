package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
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
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Lists boxes in a warehouse for admeasure planning: listTaskBox gives boxes on sales (SLC) and
 * internal (IBC) contracts, listJobBox gives boxes on their job documents (SLO/IBO).
 */
public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

    @Override
    public boolean listTaskBox(BigDecimal warehId, Object[][] docKeys,
                               Object limitOrder, VariantHolder<Object> recordSet,
                               VariantHolder<String> error) throws RemoteException {
        try {
            // Returns true with the rows loaded into the caller's RecordSet; any failure is caught
            // below, formatted into error, and gives false instead of propagating.
            RecordSet rs = (RecordSet) recordSet.value;

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());

            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID");

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.
                getWaiter(SysParameterHome.class);
            
            // 从系统参数表获取系统参数
            boolean planShared = BoolStr.getBoolean(sysParameterHome
                    .getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));
            String salesPrivilegeField = sysParameterHome
                    .getValue("SALES_DATA_PRIVILEGE_FIELD");

            // 出货过滤条件
            StringBuffer salesFilterSql = new StringBuffer("");
            VariantHolder examBool = new VariantHolder();
            VariantHolder actualIds = new VariantHolder();
            // 查看用户对出货业务单据的查看权限
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.
                getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.
                examine( null, "SALES_CONTRACT_VIEW",
                        examBool, actualIds, error)) {
                throw new Exception((String) error.value);
            }
            // A false examBool means the user's view right is limited to the ids in actualIds; a
            // true one adds no filter.
            if (!((Boolean) examBool.value).booleanValue()){
                BigDecimal[] ids = (BigDecimal[]) actualIds.value;
                StringBuffer idBuff = new StringBuffer();
                // Joins the ids into a comma list, e.g. ids 3 and 7 give "3,7", so the clause
                // reads "B.VENDEE_ID IN (3,7)".
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        idBuff.append(",");
                    }
                    idBuff.append(ids[i]);
                }
                salesFilterSql.append(" AND (");
                // The parameter chooses which columns the ids restrict; any value other than the
                // three named ones falls to the last branch, which accepts a match on either
                // column.
                if (salesPrivilegeField.equals("VENDEE")) {
                    salesFilterSql.append("B.VENDEE_ID IN (");
                    salesFilterSql.append(idBuff + ")");
                }
                else if (salesPrivilegeField.equals("WAREHOUSE")) {
                    salesFilterSql.append("B.VDR_WAREH_ID IN (");
                    salesFilterSql.append(idBuff + ")");
                }
                else if (salesPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                    salesFilterSql.append("B.VENDEE_ID IN (");
                    salesFilterSql.append(idBuff + ") ");
                    salesFilterSql.append("AND B.VDR_WAREH_ID IN (");
                    salesFilterSql.append(idBuff + ")");
                }
                else {
                    salesFilterSql.append("B.VENDEE_ID IN (");
                    salesFilterSql.append(idBuff + ") ");
                    salesFilterSql.append("OR B.VDR_WAREH_ID IN (");
                    salesFilterSql.append(idBuff + ")");
                }
                // The whole clause is wrapped in parentheses so its OR form cannot bind with the
                // preceding AND conditions of the sales subquery.
                salesFilterSql.append(")");
            }

            // 进货过滤条件
            StringBuffer internalFilterSql = new StringBuffer("");
            VariantHolder examBool2 = new VariantHolder();
            VariantHolder actualIds2 = new VariantHolder();
            if (!sysUserPaHome.
                examine( null, "INTERNAL_CONTRACT_VIEW",
                        examBool2, actualIds2, error)) {
                throw new Exception((String) error.value);
            }            
            if (!((Boolean) examBool2.value).booleanValue()) {
                BigDecimal[] ids = (BigDecimal[]) actualIds2.value;
                if (internalFilterSql.length() > 0) {
                    internalFilterSql.append(" AND ");
                }
                StringBuffer idBuff = new StringBuffer();
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        idBuff.append(",");
                    }
                    idBuff.append(ids[i]);
                }

                // Read only when the user's internal view right is limited, because the field
                // choice matters only then.
                String internalPrivilegeField = sysParameterHome
                        .getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

                internalFilterSql.append("(");
                // Same scheme as the sales filter, but on the internal contract's delivering and
                // receiving warehouses; an unlisted value gives the OR form.
                if (internalPrivilegeField.equals("DELIVER")) {
                    internalFilterSql.append("A.DELIV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ")");
                }
                else if (internalPrivilegeField.equals("RECEIVER")) {
                    internalFilterSql.append("A.RCV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ")");
                }
                else if (internalPrivilegeField.equals("DELIVER AND RECEIVER")) {
                    internalFilterSql.append("A.DELIV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ") ");
                    internalFilterSql.append("AND A.RCV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ")");
                }
                else {
                    internalFilterSql.append("A.DELIV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ") ");
                    internalFilterSql.append("OR A.RCV_WAREH_ID IN (");
                    internalFilterSql.append(idBuff + ")");
                }
                internalFilterSql.append(")");
            }

            // 字段映射
            HashMap fieldMap = new HashMap();
            fieldMap.put("BOX_CODE", "B1.BOX_CODE");
            fieldMap.put("PROD_CLS_ID", "B2.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "P.PROD_CLS_CODE");
            fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
            fieldMap.put("DOC_NUM", "A.DOC_NUM");

            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            fieldMap.put("RCV_UNIT_NUM", "B.UNIT_NUM");
            fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            fieldMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
            fieldMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
            fieldMap.put("ORD_TYPE", "A.ORD_TYPE");
            fieldMap.put("VENDER_ID", "P1.VENDER_ID");
            fieldMap.put("VENDER_CODE", "P2.UNIT_CODE");
            fieldMap.put("VENDER_NAME", "P2.UNIT_NAME");

            // 出货子查询
            String sqlSales =
                    "SELECT 'SLC' AS DOC_TYPE, A.UNIT_ID, A.SLC_NUM AS DOC_NUM, " +
                    "B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                    "B.ORD_TYPE, 'SLO' AS JOB_DOC_TYPE, D.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                    "D.SLO_NUM AS JOB_DOC_NUM, C.PROGRESS " +
                    "FROM $@ACCESS@((($SLC A INNER JOIN PSC B ON " +
                    "(A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ LEFT OUTER JOIN PSO C " +
                    "ON(B.PSC_NUM = C.PSC_NUM AND C.PROGRESS IN ('PG', 'CN') " +
                    "AND C.CANCELLED = 'F'" +
                    (planShared ? "" :
                     " AND C.OPR_ID = " + userId) +
                    ")$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SLO D ON (C.PSO_NUM = D.PSO_NUM)$@ACCESS@)$ " +
                    "WHERE A.UNIT_ID = " + ownerId +
                    " AND B.IMPL_BY_INS = '" + "T" +
                    "' AND B.PROGRESS = '" + "CK" +
                    "' AND B.EFFECTIVE = '" + "T" + "'" +
                    salesFilterSql.toString();

            // 进货子查询
            String sqlInternal =
                    "SELECT 'IBC' AS DOC_TYPE, A.UNIT_ID, A.IBC_NUM AS DOC_NUM, " +
                    "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
                    "A.ORD_TYPE, 'IBO' AS JOB_DOC_TYPE, B.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                    "B.IBO_NUM AS JOB_DOC_NUM, B.PROGRESS " +
                    "FROM $@ACCESS@($ IBC A LEFT OUTER JOIN IBO B ON " +
                    "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM " +
                    "AND B.PROGRESS IN ('PG', 'CN') AND B.CANCELLED = 'F'" +
                    (planShared ? "" :
                     " AND B.OPR_ID = " + userId) +
                    ")$@ACCESS@)$ WHERE A.UNIT_ID = " + ownerId +
                    " AND A.IMPL_BY_INS = '" + "T" +
                    "' AND A.PROGRESS = '" + "CK" +
                    "' AND A.EFFECTIVE = '" + "T" + "' " +
                    internalFilterSql.toString();

            // The inner GROUP BY with MAX(JOB_DOC_NUM) leaves one row per contract and progress
            // even when several job documents match it, so each box is joined once per contract
            // row instead of once per job document.
            String sql =
                    "SELECT A.DOC_TYPE, A.DOC_NUM, A.RCV_UNIT_ID, " +
                    "B.UNIT_NUM AS RCV_UNIT_NUM, " +
                    "C.UNIT_NAME AS RCV_UNIT_NAME, " +
                    "A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, " +
                    "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "A.ORD_TYPE, " +
                    "A.JOB_DOC_TYPE, A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, B1.BOX_CODE, " +
                    "B2.PROD_CLS_ID, P.PROD_CLS_CODE, P.PROD_NAME, " +
                    "P1.VENDER_ID, P2.UNIT_CODE AS VENDER_CODE, P2.UNIT_NAME AS VENDER_NAME, " +
                    "B2.COLOR_ID, B2.EDITION, B2.EGN_STR, B2.SAT_ID, S.SAT_NUM, B2.TTL_QTY " +
                    "FROM $@ACCESS@((((((((((($(" +
                    "SELECT A1.DOC_TYPE, A1.UNIT_ID, A1.DOC_NUM, A1.RCV_UNIT_ID, A1.RCV_WAREH_ID, " +
                    "A1.ORD_TYPE, A1.JOB_DOC_TYPE, A1.JOB_DOC_UNIT_ID, A1.PROGRESS, MAX(A1.JOB_DOC_NUM) AS JOB_DOC_NUM " +
                    "FROM (" + sqlSales + " UNION ALL " + sqlInternal + ")A1 " +
                    "GROUP BY A1.DOC_TYPE, A1.UNIT_ID, A1.DOC_NUM, A1.RCV_UNIT_ID, " +
                    "A1.RCV_WAREH_ID, A1.ORD_TYPE, A1.JOB_DOC_TYPE, A1.JOB_DOC_UNIT_ID, A1.PROGRESS" +
                    ") A INNER JOIN DOC_BOX B1 ON " +
                    "(A.DOC_TYPE = B1.DOC_TYPE AND A.UNIT_ID = B1.DOC_UNIT_ID " +
                    "AND A.DOC_NUM = B1.DOC_NUM)$@ACCESS@)$ " +
                    "INNER JOIN BOX B2 ON (B1.BOX_CODE = B2.BOX_CODE)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN PROD_CLS P ON " + 
                    "(B2.PROD_CLS_ID = P.PROD_CLS_ID)$@ACCESS@)$ " + 
                    "LEFT OUTER JOIN UNIT_PROD_CLS P1 ON " +
                    "(P1.UNIT_ID = :UNIT_ID AND P.PROD_CLS_ID = P1.PROD_CLS_ID)" +
                    "$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT P2 " +
                    "ON (P1.VENDER_ID = P2.UNIT_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SAT S ON " +
                    "(B2.SAT_ID = S.SAT_ID)$@ACCESS@)$ " +                    
                    "LEFT OUTER JOIN SYS_UNIT_OWNER B ON " +
                    "(A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT C ON " +
                    "(A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN WAREH F ON " +
                    "(A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON " +
                    "(F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT E ON " +
                    "(A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ";

            String condition = "";

            // 只取尚未装入作业单据的未关闭箱
            condition += "B1.WAREH_ID = :WAREH_ID " +
                    "AND B1.CLOSED = :CLOSED " +                    
                    "AND NOT EXISTS(SELECT 1 " +
                    "FROM DOC_BOX L " +
                    "WHERE L.DOC_TYPE = A.JOB_DOC_TYPE " +
                    "AND L.DOC_UNIT_ID = A.JOB_DOC_UNIT_ID " +
                    "AND L.DOC_NUM = A.JOB_DOC_NUM " +
                    "AND L.BOX_CODE = B1.BOX_CODE " +
                    "AND L.CLOSED = 'F') ";

            // Null docKeys means no document filter. Each row is {docType, docNum}; single quotes
            // are doubled, so {"SLC", "A'1"} becomes (B1.DOC_TYPE = 'SLC' AND B1.DOC_NUM =
            // 'A''1'). Rows are ORed and the group is closed after the last one.
            if (docKeys != null) {
                condition += " AND (";
                for (int i = 0; i < docKeys.length; i++) {
                    condition = condition + "(B1.DOC_TYPE = '" +
                            String.valueOf(docKeys[i][0]).replace("'", "''") +
                            "' AND B1.DOC_NUM = '" +
                            String.valueOf(docKeys[i][1]).replace("'", "''") +
                            "')";
                    if (i == (docKeys.length - 1)) {
                        condition += ") ";
                    }
                    else {
                        condition += " OR ";
                    }
                }
            }
            String orderBy = "A.DOC_TYPE, A.DOC_NUM";
            // The statement text is built here, so the named parameters can only be bound after
            // this call.
            ProvideHelper.composeSql(statement, sql,
                    condition, "", "", orderBy,
                    limitOrder, fieldMap);
            // UNIT_ID selects the owner's vendor mapping in UNIT_PROD_CLS; CLOSED "F" restricts to
            // open boxes.
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("CLOSED", "F");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /**
     * Lists boxes already placed on sales and internal job documents of the owner, for the same
     * warehouse and open state as listTaskBox.
     */
    @Override
    public boolean listJobBox(BigDecimal warehId, Object[][] docKeys,
                              Object limitOrder, VariantHolder<Object> recordSet,
                              VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) recordSet.value;

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());

            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");

            // 字段映射
            HashMap fieldMap = new HashMap();
            fieldMap.put("BOX_CODE", "B1.BOX_CODE");
            fieldMap.put("PROD_CLS_ID", "B2.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "P.PROD_CLS_CODE");
            fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
            fieldMap.put("DOC_NUM", "A.DOC_NUM");

            fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            fieldMap.put("RCV_UNIT_NUM", "B.UNIT_NUM");
            fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            fieldMap.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
            fieldMap.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
            fieldMap.put("ORD_TYPE", "A.ORD_TYPE");
            fieldMap.put("VENDER_ID", "P1.VENDER_ID");
            fieldMap.put("VENDER_CODE", "P2.UNIT_CODE");
            fieldMap.put("VENDER_NAME", "P2.UNIT_NAME");

            // 出货子查询
            String sqlSales =
                    "SELECT 'SLC' AS DOC_TYPE, D.UNIT_ID, D.SLC_NUM AS DOC_NUM, " + 
                    "C.VENDEE_ID AS RCV_UNIT_ID, C.VDE_WAREH_ID AS RCV_WAREH_ID, "  +
                    "C.ORD_TYPE, 'SLO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, "  +
                    "A.SLO_NUM AS JOB_DOC_NUM, B.PROGRESS " + 
                    "FROM $@ACCESS@((($SLO A INNER JOIN PSO B ON " + 
                    "(A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$ INNER JOIN PSC C ON"  +
                    "(B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$ INNER JOIN SLC D ON" +
                    " (C.PSC_NUM = D.PSC_NUM)$@ACCESS@)$ " + 
                    "WHERE A.UNIT_ID = " + ownerId +
                    " AND C.IMPL_BY_INS = '" + "T" + 
                    "' AND C.PROGRESS = '" + "CK" + 
                    "' AND C.EFFECTIVE = '" + "T" + "' " + 
                    "AND B.CANCELLED = '" + "F" + "'";

            // 进货子查询
            String sqlInternal =
                    "SELECT 'IBC' AS DOC_TYPE, B.UNIT_ID, B.IBC_NUM AS DOC_NUM, " +
                    "B.UNIT_ID AS RCV_UNIT_ID, B.RCV_WAREH_ID," +
                    "B.ORD_TYPE, 'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                    "A.IBO_NUM AS JOB_DOC_NUM, A.PROGRESS " + 
                    "FROM $@ACCESS@($ IBO A INNER JOIN IBC B ON " + 
                    "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)" + 
                    "$@ACCESS@)$ WHERE A.UNIT_ID = " + ownerId + 
                    " AND B.IMPL_BY_INS = '" + "T" + 
                    "' AND B.PROGRESS = '" + "CK" + 
                    "' AND B.EFFECTIVE = '" + "T" + "' " + 
                    "AND A.CANCELLED = '" + "F" + "'";

            // DOC_BOX is joined on the job document keys, not the contract keys, so the listed
            // boxes are the ones on the job documents. There is no grouping, so a box appears once
            // per job document row.
            String sql =
                    "SELECT A.DOC_TYPE, A.DOC_NUM, A.RCV_UNIT_ID, " +
                    "B.UNIT_NUM AS RCV_UNIT_NUM, " +
                    "C.UNIT_NAME AS RCV_UNIT_NAME, " +
                    "A.PROGRESS, A.RCV_WAREH_ID, " +
                    "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                    "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "A.ORD_TYPE, " +
                    "A.JOB_DOC_TYPE, A.JOB_DOC_UNIT_ID, A.JOB_DOC_NUM, B1.BOX_CODE, " +
                    "B2.PROD_CLS_ID, P.PROD_CLS_CODE, P1.VENDER_ID, P2.UNIT_CODE AS VENDER_CODE, P2.UNIT_NAME AS VENDER_NAME, " +
                    "P.PROD_NAME, B2.COLOR_ID, B2.EDITION, B2.EGN_STR, B2.SAT_ID, S.SAT_NUM, B2.TTL_QTY " + 
                    "FROM $@ACCESS@((((((((((($(" +
                    sqlSales + " UNION ALL " + sqlInternal + ") A INNER JOIN DOC_BOX B1 ON " +
                    "(A.JOB_DOC_TYPE = B1.DOC_TYPE AND A.JOB_DOC_UNIT_ID = B1.DOC_UNIT_ID " +
                    "AND A.JOB_DOC_NUM = B1.DOC_NUM)$@ACCESS@)$ " + 
                    "INNER JOIN BOX B2 ON (B1.BOX_CODE = B2.BOX_CODE)$@ACCESS@)$" +
                    " LEFT OUTER JOIN PROD_CLS P ON" + 
                    " (B2.PROD_CLS_ID = P.PROD_CLS_ID)$@ACCESS@)$ " + 
                    "LEFT OUTER JOIN UNIT_PROD_CLS P1 ON (" + 
                    "P1.UNIT_ID = :UNIT_ID AND P.PROD_CLS_ID = P1.PROD_CLS_ID)" + 
                    "$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT P2 ON (P1.VENDER_ID = P2.UNIT_ID)" + 
                    "$@ACCESS@)$ " + 
                    "LEFT OUTER JOIN SAT S ON " +
                    "(B2.SAT_ID = S.SAT_ID)$@ACCESS@)$ " +                    
                    "LEFT OUTER JOIN SYS_UNIT_OWNER B ON" +
                    " (A.RCV_UNIT_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT C ON " +
                    "(A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN WAREH F ON " +
                    "(A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON " +
                    "(F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN SYS_UNIT E ON " +
                    "(A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ";

            String condition = "";

            condition += "B1.WAREH_ID = :WAREH_ID " +
                    "AND B1.CLOSED = :CLOSED";

            // B1 here is the job document's box line, so docKeys must name job documents (SLO/IBO)
            // rather than contracts. Quotes are doubled as in listTaskBox.
            if (docKeys != null) {
                condition += " AND (";
                for (int i = 0; i < docKeys.length; i++) {
                    condition = condition + "(B1.DOC_TYPE = '" +
                            String.valueOf(docKeys[i][0]).replace("'", "''") +
                            "' AND B1.DOC_NUM = '" +
                            String.valueOf(docKeys[i][1]).replace("'", "''") +
                            "')";
                    if (i == (docKeys.length - 1)) {
                        condition += ") ";
                    }
                    else {
                        condition += " OR ";
                    }
                }
            }
            // Ordered by box code, while listTaskBox orders by document.
            String orderBy = "B1.BOX_CODE";
            ProvideHelper.composeSql(statement, sql,
                    condition, "", "", orderBy,
                    limitOrder, fieldMap);

            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("CLOSED", "F");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

}
