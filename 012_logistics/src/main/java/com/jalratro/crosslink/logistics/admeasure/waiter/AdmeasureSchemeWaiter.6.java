package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {
    /**
     * 装入一个空的分配数据结构
     * @param result VariantHolder 分配数据, Object[]{<p>
     *      明细分配, <p> 包装分配</p>}
     * @return boolean
     */
    public boolean getAllocStructure(VariantHolder<Object> result,
                                     VariantHolder<String> errString) throws
            RemoteException {
        try {
            if (result.value == null) {
                result.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet dtlRS = ((RecordSet[]) result.value)[0];
            RecordSet bxiRS = ((RecordSet[]) result.value)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            BigDecimal ownerUnitId = (BigDecimal)WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");

            if (dtlRS != null) {
                stmt.prepare(
                    "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS "+
                    "FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                    " WHERE 1 = 2");
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlRS);
            }

            if (bxiRS != null) {
                stmt.prepare(
                    "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME "+
                    "FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))  " +
                    "WHERE 1 = 2");
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errString);
            return false;
        }
    }

    /**
     * 获取一个验收单的分配明细
     * @param key Object 验收单, 由Object[]{<p>
     *      验收方单位ID(BigDecimal), <p> 验收单号(String)</p>组成
     * @param params Object 预留
     * @param result VariantHolder 验收单记录集, Object[]{<p>
     *      明细分配, <p> 包装分配</p>}
     * @return boolean
     */
    public boolean listAlloc(Object key, Object params,
                             VariantHolder<Object> result,
                             VariantHolder<String> errString) throws RemoteException {
        try {
            BigDecimal ownerUnitId = (BigDecimal) ((Object[]) key)[0];
            String admNum = (String) ((Object[]) key)[1];

            if (result != null && result.value == null) {
                result.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet dtlRS = ((RecordSet[]) result.value)[0];
            RecordSet bxiRS = ((RecordSet[]) result.value)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            if (dtlRS != null) {
                stmt.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS "+
                    "FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "+
                    " WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                stmt.setBigDecimal("UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                stmt.setString("ADM_NUM", admNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlRS);
            }

            if (bxiRS != null) {
                stmt.prepare(
                        "SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME "+
                    "FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T' UNION ALL SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))  " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.ADM_NUM = :ADM_NUM ");
                stmt.setBigDecimal("UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("SLC_UNIT_ID", ownerUnitId);
                stmt.setBigDecimal("IBC_UNIT_ID", ownerUnitId);
                stmt.setString("ADM_NUM", admNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errString);

            return false;
        }
    }

    /**
     * 存盘一个验收单的分配明细
     * @param key Object 验收单, 由Object[]{<p>
     *      验收单位ID(BigDecimal), <p> 验收单号(String)</p>组成
     * @param delta Object DeltaRecordSet[]{<p>
     *      明细分配, <p> 包装分配</p>}, 其中DeltaRecordSet 可为null
     * @param data Object 修正返回, 由Object[]{<p>
     *      明细分配Delta, <p> 包装分配Delta</p>}组成, 其中Delta可能为null
     * @return boolean
     */
    public boolean flush(Object key, Object delta,
                         VariantHolder<Object> data,
                         VariantHolder<String> errString) throws RemoteException {
        try {
            BigDecimal ownerUnitId = (BigDecimal) ((Object[]) key)[0];
            String admNum = (String) ((Object[]) key)[1];
            DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) delta)[0];
            DeltaRecordSet bxiDelta = ((DeltaRecordSet[]) delta)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerUnitId)) {
                throw new IllegalArgumentException();
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.option = 1;

            HashMap fk = new HashMap();
            fk.put("UNIT_ID", ownerUnitId);
            fk.put("ADM_NUM", admNum);
            helper.foreignKeyValues = fk;

            if ((dtlDelta != null) && (dtlDelta.recordCount() > 0)) {
                helper.table = "ADM_DTL_ALLOC";
                helper.save(dtlDelta);
            }

            if ((bxiDelta != null) && (bxiDelta.recordCount() > 0)) {
                helper.table = "ADM_BXI_ALLOC";
                helper.save(bxiDelta);
            }

            if (data != null) {
                DeltaRecordSet dtlDeltaBack = null;
                DeltaRecordSet bxiDeltaBack = null;

                if (dtlDelta != null) {
                    dtlDeltaBack = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(dtlDelta, dtlDeltaBack);
                }

                if (bxiDelta != null) {
                    bxiDeltaBack = new DeltaRecordSet();
                    RecordSetHelper.saveToDeltaRecordSet(bxiDelta, bxiDeltaBack);
                }

                data.value = new DeltaRecordSet[] {
                    dtlDeltaBack, bxiDeltaBack};
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errString);
            TxUnit.setRollback();

            return false;
        }
    }

}
