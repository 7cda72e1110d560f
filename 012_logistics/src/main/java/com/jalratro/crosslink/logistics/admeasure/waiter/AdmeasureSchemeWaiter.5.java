package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {

    /**
     * Builds sales or internal orders from an allocation scheme, one order per (warehouse, doc
     * type, doc num) group that has nonzero lines. vKey is an Object[] of {unit id as BigDecimal,
     * adm num as String}, and vOption is a HashMap whose "PROGRESS" entry picks whether each order
     * is also confirmed and checked. Any failure formats the exception into messageH, marks the
     * transaction for rollback and returns false, so orders already added in this call are undone
     * with it.
     */
    public boolean generate(Object vKey, Object vOption, VariantHolder<String> messageH)
            throws RemoteException {
        SysUserPaHome sysUserPaHome = null;
        boolean hasPasskeyBeforeValidate = false;
        try {
            BigDecimal mdUnitId = (BigDecimal) ((Object[]) vKey)[0];
            String admNum = (String) ((Object[]) vKey)[1];
            sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "MD_ADMEASURE",
                    mdUnitId, messageH)) {
                throw new Exception((String) messageH.value);
            }
            // Captured after validation so the finally block only revokes a passkey that this call
            // granted. If the caller already held one, it is left in place.
            hasPasskeyBeforeValidate = sysUserPaHome.hasPasskey();
            String progressType = (String) ((HashMap) vOption)
                    .get("PROGRESS");
            NamedStatement admeasureStmt = new NamedStatement(TxUnit
                    .getConnection());
            admeasureStmt
                    .prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            admeasureStmt.setBigDecimal("UNIT_ID", mdUnitId);
            admeasureStmt.setString("ADM_NUM", admNum);
            ResultSet admeasureRS = admeasureStmt.executeQuery();
            // The result of next() is not checked. If the scheme row is missing, the getString
            // below throws and the method returns false through the catch.
            admeasureRS.next();
            boolean bxiEnabled = BoolStr.getBoolean(admeasureRS
                    .getString("BXI_ENABLED"));
            admeasureRS.close();
            AdmeasureSchemeHome admeasureSchemeHome = (AdmeasureSchemeHome) WaiterFactory
                    .getWaiter(AdmeasureSchemeHome.class);
            VariantHolder admeasureCommodityH = new VariantHolder();
            // Only the slot matching the scheme's mode gets a record set and the other stays null.
            // bxiEnabled picks slot 1 for box lines and slot 0 for quantity lines, and the same
            // index is read back below.
            admeasureCommodityH.value = new RecordSet[] {
                    !bxiEnabled ? new TransientRecordSet() : null,
                    bxiEnabled ? new TransientRecordSet() : null };
            if (admeasureSchemeHome.listAlloc(vKey, null,
                    admeasureCommodityH, messageH) == false) {
                // No message is set here. The message filled in by listAlloc reaches the caller
                // through the catch.
                throw new Exception();
            }
            RecordSet adm = ((RecordSet[]) admeasureCommodityH.value)[bxiEnabled ? 1
                    : 0];
            // With no allocation lines there is nothing to build, so the method returns true
            // without granting the passkey or opening any order home.
            if (adm.recordCount() == 0) {
                return true;
            }
            NamedStatement docStatement;
            // Reuses the statement that read ADM, so the ADM result set must already be closed
            // before this prepare.
            docStatement = admeasureStmt;
            docStatement
                    .prepare("SELECT DISTINCT WAREH_ID, DOC_TYPE, DOC_NUM FROM "
                            + (bxiEnabled ? "ADM_BXI_ALLOC"
                                    : "ADM_DTL_ALLOC")
                            + " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
            docStatement.setBigDecimal("UNIT_ID", mdUnitId);
            docStatement.setString("ADM_NUM", admNum);
            // Each distinct (warehouse, doc type, doc num) row becomes at most one order in the
            // loop below.
            RecordSet doc = new RecordSet();
            com.jalratro.econnect.dataformat.RecordSetHelper
                    .loadFromResultSet(docStatement.executeQuery(), doc);
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            VariantHolder keyH = new VariantHolder();
            // 价格计算参数
            HashMap<String, Object> p = new HashMap<String, Object>();
            String internalPriceSource = sysParameterHome.getValue(
                    "INTERNAL_BUSINESS_PRICE_SOURCE").toString();
            // The three optional parameters fall back to false, false and zero when they are
            // absent or unparsable. INTERNAL_BUSINESS_PRICE_SOURCE has no such fallback, so a
            // missing value stops the run.
            boolean internalPriceAbsentable;
            try {
                internalPriceAbsentable = BoolStr.getBoolean(SysParameterHelper
                        .getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
            } catch (Exception ex1) {
                internalPriceAbsentable = false;
            }
            boolean salesPriceAbsentable;
            try {
                salesPriceAbsentable = BoolStr.getBoolean(SysParameterHelper
                        .getValue("SALES_PRICE_ABSENTABLE"));
            } catch (Exception ex2) {
                salesPriceAbsentable = false;
            }
            BigDecimal defaultTaxRate;
            try {
                defaultTaxRate = new BigDecimal(SysParameterHelper
                        .getValue("DEFAULT_TAX_RATE"));
            } catch (Exception ex3) {
                defaultTaxRate = BigDecimal.ZERO;
            }
            p.put("INTERNAL_BUSINESS_PRICE_ABSENTABLE", internalPriceAbsentable);
            p.put("DEFAULT_TAX_RATE", defaultTaxRate);
            p.put("INTERNAL_BUSINESS_PRICE_SOURCE", internalPriceSource);
            p.put("SALES_PRICE_ABSENTABLE", salesPriceAbsentable);
            // The passkey is granted only after every read that could fail early. From here on the
            // finally block revokes it unless the caller held one before.
            sysUserPaHome.grantPasskey();
            // Groups the allocation lines by the same three columns read from the distinct
            // document query, so each doc row can fetch its own lines.
            Index nbi = new Index(new String[] { "DOC_TYPE", "DOC_NUM",
                    "WAREH_ID" });
            nbi.build(adm);
            String psoKind = null;
            try {
                psoKind = sysParameterHome.getValue("PSO_DEFAULT_KIND");
            } catch (Exception ex4) {
                psoKind = "T";
            }
            // "T" is used both when the lookup throws and when it returns null.
            if (psoKind == null) {
                psoKind = "T";
            }
            VariantHolder messageH2 = new VariantHolder();
            SalesOrderHome sos = null;
            InternalOrderHome ibos = null;
            RecordSet dSo = null;
            RecordSet dtlEx = null;
            RecordSet dtlBi = null;
            RecordSet dIo = null;
            RecordSet dtlNbi = null;
            RecordSet dtlIoBi = null;
            // Picks the amount column that decides whether a line is empty: BOX in box mode, QTY
            // otherwise.
            String boxQty = bxiEnabled ? "BOX" : "QTY";
            // The third prepare on the same statement object, after which it stays fixed for every
            // SLC document in the loop.
            NamedStatement setMsNs = admeasureStmt;
            setMsNs
                    .prepare("SELECT A.PSC_NUM, B.PSC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, B.BXI_ENABLED, B.IS_CMS, B.IS_SPOT, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR, B.REMARKS FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
            NamedStatement ibcNS = null;
            for (int i = 0; i < doc.recordCount(); i++) {
                String docType = doc.getRecord(i).getField("DOC_TYPE")
                        .getString();
                String docNum = doc.getRecord(i).getField("DOC_NUM")
                        .getString();
                BigDecimal allocWarehId = doc.getRecord(i).getField("WAREH_ID")
                        .getNumber();
                Record[] key = nbi.list(new Object[] { docType, docNum,
                        allocWarehId });
                // A document that has no indexed allocation lines is skipped.
                if (key == null) {
                    continue;
                }
                if (docType.equals("SLC")) {
                    // 生成出库订单
                    if (sos == null) {
                        VariantHolder recordH = new VariantHolder();
                        recordH.value = new RecordSet[] { new RecordSet(),
                                new RecordSet(), new RecordSet() };
                        sos = (SalesOrderHome) WaiterFactory
                                .getWaiter(SalesOrderHome.class);
                        if (sos.getStructure(recordH, messageH) == false) {
                            throw new Exception((String) messageH.value);
                        }
                        dSo = ((RecordSet[]) recordH.value)[0];
                        dtlEx = ((RecordSet[]) recordH.value)[1];
                        dtlBi = ((RecordSet[]) recordH.value)[2];
                    }
                    // All three sets are cleared so lines from the previous document never carry
                    // into this order.
                    dSo.clear();
                    dtlBi.clear();
                    dtlEx.clear();
                    // 填充订单明细
                    for (int j = 0; j < key.length; j++) {
                        // Zero-amount lines are left out. LINE_NUM still uses the position j, so
                        // the numbers can have gaps.
                        if (key[j].getField(boxQty).getNumber().compareTo(
                                BigDecimal.ZERO) != 0) {
                            Record x = bxiEnabled ? dtlBi.append() : dtlEx
                                    .append();
                            x.copyFrom(key[j], null);
                            x.getField("LINE_NUM").setNumber(
                                    new BigDecimal(j));
                            if (!bxiEnabled) {
                                // Only quantity lines get values here. VAL is FNL_PRICE times QTY,
                                // and TAX treats VAL as tax-inclusive, VAL times rate over (1 +
                                // rate) rounded half-up to 2 places. For example, VAL 113 at rate
                                // 0.13 gives 14.69 ÷ 1.13 = 13.00.
                                x.getField("VAL").setNumber(
                                        x.getField("FNL_PRICE").getNumber()
                                                .multiply(
                                                        x.getField(boxQty)
                                                                .getNumber()));
                                x.getField("TAX").setNumber(
                                        x.getField("VAL")
                                                .getNumber()
                                                .multiply(
                                                        x.getField("TAX_RATE")
                                                                .getNumber())
                                                .divide(
                                                        x.getField("TAX_RATE")
                                                                .getNumber()
                                                                .add(
                                                                        BigDecimal.ONE),
                                                        2,
                                                        BigDecimal.ROUND_HALF_UP));
                            }
                            x.post();
                        }
                    }
                    // When every line of the document was zero, no order header is written and
                    // nothing is added.
                    if ((bxiEnabled ? dtlBi.recordCount() : dtlEx
                            .recordCount()) > 0) {
                        setMsNs.setBigDecimal("UNIT_ID", mdUnitId);
                        setMsNs.setString("SLC_NUM", docNum);
                        ResultSet rsMs = setMsNs.executeQuery();
                        // Assumes the SLC/PSC join returns a row. If it does not, the next getter
                        // throws and the whole run rolls back.
                        rsMs.next();
                        BigDecimal oWarehId = rsMs.getBigDecimal("RCV_WAREH_ID");
                        String pscNum = rsMs.getString("PSC_NUM");
                        String pscType = rsMs.getString("PSC_TYPE");
                        String delivMthd = rsMs.getString("DELIV_MTHD");
                        String delivPstd = rsMs.getString("DELIV_PSTD");
                        String delivAddr = rsMs.getString("DELIV_ADDR");
                        BigDecimal rcvUnitId = rsMs.getBigDecimal("RCV_UNIT_ID");
                        boolean isCms = com.jalratro.workbench.types.BoolStr
                                .getBoolean(rsMs.getString("IS_CMS"));
                        boolean isSpot = com.jalratro.workbench.types.BoolStr
                                .getBoolean(rsMs.getString("IS_SPOT"));
                        rsMs.close();
                        Record w = dSo.append();
                        w.getField("PSC_NUM").setString(pscNum);
                        w.getField("DELIV_WAREH_ID").setNumber(allocWarehId);
                        w.getField("RCV_WAREH_ID").setNumber(oWarehId);
                        w.getField("PSO_KIND").setString(psoKind);
                        w.getField("BXI_ENABLED").setString(
                                com.jalratro.workbench.types.BoolStr
                                        .getString(bxiEnabled));
                        w.getField("DELIV_MTHD").setString(delivMthd);
                        w.getField("DELIV_PSTD").setString(delivPstd);
                        w.getField("DELIV_ADDR").setString(delivAddr);
                        w.post();
                        // In box mode the prices are filled by fillPrices using the shared map.
                        // The keys put here overwrite those left by earlier documents, so each
                        // call sees the current receiver and document.
                        if (bxiEnabled) {
                            p.put("RCV_ID", rcvUnitId);
                            p.put("DOC_TYPE", docType);
                            p.put("VDR_WAREH_ID", allocWarehId);
                            p.put("PSC_TYPE", pscType);
                            p.put("XP_TYPE", isCms ? "CM" : (isSpot ? "SP"
                                    : "FT"));
                            fillPrices(dtlBi, dtlEx, p);
                        }
                        // The slot order is header, quantity lines, box lines, the same layout
                        // that getStructure returned.
                        DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet() };

                        RecordSetHelper.saveToDeltaRecordSet(dSo,
                                deltaRecordSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlEx,
                                deltaRecordSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlBi,
                                deltaRecordSets[2]);
                        // keyH receives the new order's key, which confirm and check use below.
                        // messageH2 is passed as a separate holder and is not read afterwards.
                        if (!sos.add(null, deltaRecordSets, keyH, messageH2,
                                messageH)) {
                            throw new Exception((String) messageH.value);
                        }
                        // 需要一次性确认并审核
                        if (progressType.equals("T")) {
                            if (sos.confirm(keyH.value, null, messageH)) {// 执行确认操作
                                if (sos.check(keyH.value, null, messageH)) {// 执行审核操作
                                } else {
                                    throw new Exception((String) messageH.value);
                                }
                            } else {
                                throw new Exception((String) messageH.value);
                            }
                        }
                    }
                } else {
                    // 生成内调订单
                    if (ibos == null) {
                        VariantHolder recordH = new VariantHolder();
                        recordH.value = new RecordSet[] { new RecordSet(),
                                new RecordSet(), new RecordSet() };
                        ibos = (InternalOrderHome) WaiterFactory
                                .getWaiter(InternalOrderHome.class);
                        if (ibos.getStructure(recordH, messageH) == false) {
                            throw new Exception((String) messageH.value);
                        }
                        dIo = ((RecordSet[]) recordH.value)[0];
                        dtlNbi = ((RecordSet[]) recordH.value)[1];
                        dtlIoBi = ((RecordSet[]) recordH.value)[2];
                        // Gets its own statement instead of reusing admeasureStmt, because that
                        // one is still prepared for the SLC lookup, which later SLC documents
                        // need.
                        ibcNS = new NamedStatement(TxUnit.getConnection());
                        ibcNS
                                .prepare("SELECT A.IBC_NUM, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID FROM IBC A WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM");
                    }
                    dIo.clear();
                    dtlIoBi.clear();
                    dtlNbi.clear();
                    // 填充明细
                    for (int j = 0; j < key.length; j++) {
                        // Unlike the sales branch, a record is appended before the zero check. For
                        // a zero line it is never posted.
                        Record x = bxiEnabled ? dtlIoBi.append() : dtlNbi
                                .append();
                        if (key[j].getField(boxQty).getNumber().compareTo(
                                BigDecimal.ZERO) != 0) {
                            x.copyFrom(key[j], null);
                            x.getField("LINE_NUM").setNumber(
                                    new BigDecimal(j));
                            if (!bxiEnabled) {
                                x.getField("VAL").setNumber(
                                        x.getField("FNL_PRICE").getNumber()
                                                .multiply(
                                                        x.getField(boxQty)
                                                                .getNumber()));
                                x.getField("TAX").setNumber(
                                        x.getField("VAL")
                                                .getNumber()
                                                .multiply(
                                                        x.getField("TAX_RATE")
                                                                .getNumber())
                                                .divide(
                                                        x.getField("TAX_RATE")
                                                                .getNumber()
                                                                .add(
                                                                        BigDecimal.ONE),
                                                        2,
                                                        BigDecimal.ROUND_HALF_UP));
                            }
                            x.post();
                        }
                    }
                    if ((bxiEnabled ? dtlIoBi.recordCount() : dtlNbi
                            .recordCount()) > 0) {
                        ibcNS.setBigDecimal("UNIT_ID", mdUnitId);
                        ibcNS.setString("IBC_NUM", docNum);
                        ResultSet rsMs = ibcNS.executeQuery();
                        rsMs.next();
                        BigDecimal oWarehId = rsMs.getBigDecimal("RCV_WAREH_ID");
                        BigDecimal oUnitId = rsMs.getBigDecimal("RCV_UNIT_ID");
                        rsMs.close();
                        // 内调订单头记录
                        Record d = dIo.append();
                        d.getField("IBC_NUM").setString(docNum);
                        d.getField("DELIV_WAREH_ID").setNumber(allocWarehId);
                        d.getField("RCV_WAREH_ID").setNumber(oWarehId);
                        // Internal orders always use kind "T" and do not take PSO_DEFAULT_KIND.
                        d.getField("IBO_KIND").setString("T");
                        d.getField("BXI_ENABLED").setString(
                                com.jalratro.workbench.types.BoolStr
                                        .getString(bxiEnabled));
                        d.post();
                        if (bxiEnabled) {
                            p.put("RCV_ID", oUnitId);
                            p.put("DOC_TYPE", docType);
                            // This branch sets RCV_WAREH_ID, while the sales branch sets
                            // VDR_WAREH_ID and PSC_TYPE. Values already in the map from an earlier
                            // sales document stay there.
                            p.put("RCV_WAREH_ID", oWarehId);
                            fillPrices(dtlIoBi, dtlNbi, p);
                        }
                        DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet() };
                        RecordSetHelper
                                .saveToDeltaRecordSet(dIo, deltaRecordSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlNbi,
                                deltaRecordSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(dtlIoBi,
                                deltaRecordSets[2]);
                        if (!ibos.add(null, deltaRecordSets, keyH, messageH2,
                                messageH)) {
                            throw new Exception((String) messageH.value);
                        }
                        // 需要一次性确认并审核
                        if (progressType.equals("T")) {
                            if (ibos.confirm(keyH.value, null, messageH)) {// 执行确认操作
                                if (ibos.check(keyH.value, null, messageH)) {// 执行审核操作
                                } else {
                                    throw new Exception((String) messageH.value);
                                }
                            } else {
                                throw new Exception((String) messageH.value);
                            }
                        }
                    }
                }
            }
            // The statements are only closed on the success path.
            admeasureStmt.close();
            if (ibcNS != null) {
                ibcNS.close();
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, messageH);
            TxUnit.setRollback();
            return false;
        } finally {
            if (!hasPasskeyBeforeValidate && sysUserPaHome != null) {
                sysUserPaHome.revokePasskey();
            }
        }
    }

}
