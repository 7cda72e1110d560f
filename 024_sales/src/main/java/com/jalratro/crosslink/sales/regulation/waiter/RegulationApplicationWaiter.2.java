package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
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

public class RegulationApplicationWaiter implements RegulationApplicationHome {

    @Override
    public boolean add(Object key, Object d, VariantHolder<Object> r, VariantHolder<Object> er,
            VariantHolder<String> error) throws RemoteException {
        try {
            // The data array holds the header, detail and box sets in that fixed order; the header
            // must hold exactly one inserted record.
            final DeltaRecordSet RGA = (DeltaRecordSet) ((DeltaRecordSet[]) d)[0];
            final DeltaRecordSet RGA_DTL = (DeltaRecordSet) ((DeltaRecordSet[]) d)[1];
            final DeltaRecordSet RGA_BXI = (DeltaRecordSet) ((DeltaRecordSet[]) d)[2];

            if (RGA.recordCount() != 1
                    || RGA.getState(0) != 1)
                throw new IllegalArgumentException();

            // Check privilege
            SysParameterHome sysParameterRemote = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            BigDecimal destUnitId = RGA.getNewRecord(0).getField("DEST_UNIT_ID").getNumber();
            BigDecimal srcUnitId = RGA.getNewRecord(0).getField("SRC_UNIT_ID").getNumber();
            BigDecimal userGroupId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPaRemote = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            String dataPrivilegeField = sysParameterRemote.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            // The parameter decides whose unit the user must hold the add privilege for: source
            // only, destination only, both, or, for any other value, either one.
            if (dataPrivilegeField.equals("DELIVER")) { //--供货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("RECEIVER")) { //--收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) { //-- 同时具有供货方和收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)
                        || !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else /*--双方其一权限*/ {
                // With either-side privilege the destination is validated only when the source
                // fails, so error holds the destination message when both fail.
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)
                        && !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            }

            // Generate RGA_NUM & GBA_NUM
            String psGbaNum = "";
            boolean psDocumentUniqNumbered = BoolStr.getBoolean(sysParameterRemote.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
            SysRefNumberHome sysRefNumberRemote = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
            String gbaNum = (String) sysRefNumberRemote.fetch("GBA_NUM", Global.GLOBAL_ID, 1);
            String rgaNum = null;
            // A caller-supplied RGA number in key[1] wins; when unique numbering is on, the GBA
            // number is then made equal to it, so the GBA number fetched first is discarded.
            if (key != null && ((Object[]) key)[1] != null) {
                rgaNum = (String) ((Object[]) key)[1];
                if (psDocumentUniqNumbered) {
                    gbaNum = rgaNum;
                }
            } else {
                // With no supplied number and unique numbering on, both documents share the global
                // GBA number; otherwise the RGA number comes from the owner unit's own sequence.
                if (psDocumentUniqNumbered) {
                    rgaNum = gbaNum;
                } else {
                    rgaNum = (String) sysRefNumberRemote.fetch("RGA_NUM", userGroupId, 1);
                }
            }
            // The returned key is the owner unit plus RGA number, which is the key shape check
            // expects.
            r.value = new Object[]{userGroupId, rgaNum};
            Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

            // Save RGA
            RGA.getNewRecord(0).getField("GBA_NUM").setString(gbaNum);
            RGA.getNewRecord(0).getField("RGA_AUTO_GEN").setString("F");
            RGA.getNewRecord(0).getField("RGA_AUTO_CHK").setString("F");
            RGA.getNewRecord(0).getField("RGA_GEN").setString("T");
            RGA.getNewRecord(0).getField("RIA_GEN").setString("F");
            RGA.getNewRecord(0).getField("ROA_GEN").setString("F");
            VariantHolder vhTmp = new VariantHolder();
            vhTmp.value = null;
            SysDomainHome sysDomainRemote = (SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class);
            // The domain lookup result marks whether the destination unit is invoiced; when it is
            // not, income application generation, auto check and binding are forced off.
            boolean invoiced = sysDomainRemote.get(destUnitId, vhTmp, error);
            RGA.getNewRecord(0).getField("DEST_UNIT_INVD").setString(BoolStr.getString(invoiced));
            if (!invoiced) {
                RGA.getNewRecord(0).getField("RIA_AUTO_GEN").setString("F");
                RGA.getNewRecord(0).getField("RIA_AUTO_CHK").setString("F");
                RGA.getNewRecord(0).getField("RIQ_BND").setString("F");
            }
            // The same holder is reused for the source unit; only the boolean result is used here.
            invoiced = sysDomainRemote.get(srcUnitId, vhTmp, error);
            RGA.getNewRecord(0).getField("SRC_UNIT_INVD").setString(BoolStr.getString(invoiced));
            if (!invoiced) {
                RGA.getNewRecord(0).getField("ROA_AUTO_GEN").setString("F");
                RGA.getNewRecord(0).getField("ROA_AUTO_CHK").setString("F");
                RGA.getNewRecord(0).getField("ROQ_BND").setString("F");
            }
            if (RGA.getNewRecord(0).getField("DOC_DATE").isNull()) {
                RGA.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            RGA.getNewRecord(0).getField("TRAN_UNIT_ID").setNumber(userGroupId);
            if (RGA.getNewRecord(0).getField("TRAN_WAREH_ID").isNull()) {
                RGA.getNewRecord(0).getField("TRAN_WAREH_ID").setNumber(userGroupId);
            }
            // Totals start at zero and are replaced below by the sums of saved detail and box
            // rows.
            RGA.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            RGA.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            RGA.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            RGA.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            RGA.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            RGA.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            RGA.getNewRecord(0).getField("EFFECTIVE").setString("F");
            RGA.getNewRecord(0).getField("CHECKED").setString("F");
            RGA.getNewRecord(0).getField("PROGRESS").setString("PG");
            RGA.getNewRecord(0).getField("SUSPENDED").setString("F");
            RGA.getNewRecord(0).getField("CANCELLED").setString("F");
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            HashMap fkvs = new HashMap();
            fkvs.put("UNIT_ID", userGroupId);
            fkvs.put("RGA_NUM", rgaNum);
            // The same foreign key map is handed to the helper, so the later clear and put calls
            // change the keys used for detail and box rows.
            rh.foreignKeyValues = fkvs;
            // The header is written twice from one record set, first as GBA and then as RGA;
            // checker fields are omitted because a new document is unchecked.
            rh.table = "GBA";
            rh.option = 1;
            rh.omitFields = new String[]{"CHKR_ID", "CHK_TIME"};
            rh.save(RGA);
            rh.table = "RGA";
            rh.save(RGA);

            if (RGA_DTL.recordCount() > 0) { //--明细表
                rh.table = "GBA_DTL";
                fkvs.clear();
                fkvs.put("GBA_NUM", gbaNum);
                rh.save(RGA_DTL);
                // QTY of the saved detail rows is summed into TTL_QTY of the GBA header.
                ResolveHelper.Aggregate[] aggregate = new ResolveHelper.Aggregate[]{new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")};
                Object[] ttl = rh.aggregate(aggregate, "GBA");
                if (RGA.recordCount() == 1) {
                    RGA.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) ttl[0]);
                }
            }

            if (RGA_BXI.recordCount() > 0) {//--箱码表
                rh.table = "GBA_BXI";
                fkvs.clear();
                fkvs.put("GBA_NUM", gbaNum);
                EigenStringHome eigenStringRemote = (EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class);
                // The box rows are saved through the eigen string listener, which is cleared right
                // after so later saves with this helper do not use it.
                rh.listener = eigenStringRemote.getResolveListener();
                rh.save(RGA_BXI);
                rh.listener = null;
                ResolveHelper.Aggregate[] aggBxi = new ResolveHelper.Aggregate[]{new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")};
                Object[] bxiTmp = rh.aggregate(aggBxi, "GBA");
                if (RGA.recordCount() == 1) {
                    RGA.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) bxiTmp[0]);
                }
            }

            if (er != null) {
                // Five sets are allocated but only the first three are filled, mirroring the
                // header, detail and box layout of the input.
                DeltaRecordSet as[] = new DeltaRecordSet[]{new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(RGA, as[0]);
                RecordSetHelper.saveToDeltaRecordSet(RGA_DTL, as[1]);
                RecordSetHelper.saveToDeltaRecordSet(RGA_BXI, as[2]);
                er.value = as;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Any failure marks the whole transaction for rollback, so a partially saved header or
            // detail row is never committed; the error text goes back through error.
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean check(Object key, VariantHolder<Object> r, VariantHolder<String> error) throws RemoteException {
        try {
            final BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            final String rgaNum = (String) ((Object[]) key)[1];
            Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The SUSPENDED condition makes a suspended document fail here with zero rows updated,
            // which is reported as not checkable.
            ns.prepare("UPDATE RGA "
                    + "SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME, CHECKED = :CHECKED "
                    + "WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM "
                    + "AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("CHECKED", "T");
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, "
                    + "B.SRC_UNIT_ID, B.DEST_UNIT_ID, "
                    + "C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE "
                    + "FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) "
                    + "LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ResultSet rs = ns.executeQuery();
            // The row is assumed to exist because the update above matched the same UNIT_ID and
            // RGA_NUM; the inner join also needs the linked GBA row.
            rs.next();
            String gbaNum = rs.getString("GBA_NUM");
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            boolean src_invd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
            boolean dest_invd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
            String src_unit_code = rs.getString("SRC_UNIT_CODE");
            String dest_unit_code = rs.getString("DEST_UNIT_CODE");
            rs.close();

            // Check privilege
            SysUserPaHome sysUserPaRemote = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterRemote = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String dataPrivilegeField = sysParameterRemote.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            if (dataPrivilegeField.equals("DELIVER")) { //--供货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("RECEIVER")) { //--收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) { //-- 同时具有供货方和收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)
                        || !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else /*--双方其一权限*/ {
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)
                        && !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            }

            // The update changes nothing; it only confirms the GBA row is still at progress CN or
            // CI and not cancelled, and it takes a row lock so no parallel check or cancel can
            // slip in before the progress is rewritten below.
            ns.prepare("UPDATE GBA SET PROGRESS = PROGRESS "
                    + "WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN "
                    + "(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROG_1", "CN");
            ns.setString("PROG_2", "CI");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            if (dest_invd) {
                ns.prepare("SELECT B.RIA_NUM, B.UNIT_ID, A.RIA_AUTO_CHK, B.CHECKED "
                        + "FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                ResultSet rs_ria = ns.executeQuery();
                if (rs_ria.next()) {
                    String ria_num = rs_ria.getString("RIA_NUM");
                    BigDecimal ria_unit_id = rs_ria.getBigDecimal("UNIT_ID");
                    boolean ria_checked = BoolStr.getBoolean(rs_ria.getString("CHECKED"));
                    boolean ria_auto_chk = BoolStr.getBoolean(rs_ria.getString("RIA_AUTO_CHK"));
                    rs_ria.close();
                    // An income application is checked here only when the header asks for
                    // automatic checking and it is still unchecked; with no RIA row the left join
                    // yields nulls, which read as false, so nothing is attempted.
                    if (ria_auto_chk && !ria_checked) {
                        // The passkey state is read first so the finally block revokes it only if
                        // this method granted it; a caller that already held a passkey keeps it.
                        boolean m = sysUserPaRemote.hasPasskey();
                        try {
                            sysUserPaRemote.grantPasskey();
                            // The nested check runs as the owner unit of the RIA, so OWNER_ID is
                            // switched for its duration and restored to the RGA unit in finally,
                            // even when the nested check fails.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ria_unit_id);
                            RegulationIncomeApplicationHome riaRemote = (RegulationIncomeApplicationHome) WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class);
                            if (!riaRemote.check(new Object[]{ria_unit_id, ria_num}, null, error)) {
                                throw new Exception(error.value);
                            }
                        } finally {
                            if (!m) {
                                sysUserPaRemote.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs_ria.close();
                }
            }

            if (src_invd) {
                ns.prepare("SELECT A.ROA_AUTO_CHK, B.UNIT_ID, B.ROA_NUM, B.CHECKED "
                        + "FROM GBA A LEFT OUTER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                ResultSet rs2 = ns.executeQuery();
                boolean roaAutoChk = false;
                String roaNum = null;
                BigDecimal unitIdRoa = null;
                boolean roaChecked = false;
                if (rs2.next()) {
                    roaAutoChk = BoolStr.getBoolean(rs2.getString("ROA_AUTO_CHK"));
                    roaNum = rs2.getString("ROA_NUM");
                    unitIdRoa = rs2.getBigDecimal("UNIT_ID");
                    roaChecked = BoolStr.getBoolean(rs2.getString("CHECKED"));
                    rs2.close();
                    // Same rule as the income side: only an auto-check ROA that is still unchecked
                    // is checked, under the ROA unit as owner, with the passkey and OWNER_ID
                    // restored afterwards.
                    if (roaAutoChk && !roaChecked) {
                        boolean m = sysUserPaRemote.hasPasskey();
                        try {
                            sysUserPaRemote.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitIdRoa);
                            RegulationOutgoApplicationHome roaRemote = (RegulationOutgoApplicationHome) WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class);
                            if (!roaRemote.check(new Object[]{unitIdRoa, roaNum}, null, error)) {
                                throw new Exception(error.value);
                            }
                        } finally {
                            if (!m) {
                                sysUserPaRemote.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs2.close();
                }
            }

            // Progress and the check flags are read again because the nested RIA and ROA checks
            // above may have changed them inside this same transaction.
            ns.prepare("SELECT B.PROGRESS, C.CHECKED AS RIA_CHECKED, D.CHECKED AS ROA_CHECKED "
                    + "FROM ((GBA B LEFT OUTER JOIN RIA C ON (B.GBA_NUM = C.GBA_NUM)) "
                    + "LEFT OUTER JOIN ROA D ON (B.GBA_NUM = D.GBA_NUM))"
                    + " WHERE B.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);
            ResultSet rs_progress = ns.executeQuery();
            rs_progress.next();
            String progress = rs_progress.getString("PROGRESS");
            boolean ria_checked = BoolStr.getBoolean(rs_progress.getString("RIA_CHECKED"));
            boolean roa_checked = BoolStr.getBoolean(rs_progress.getString("ROA_CHECKED"));
            rs_progress.close();
            if (progress.equals("CN") || progress.equals("CI")) {
                ns.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                // The document stays CI and not effective while any side that is invoiced still
                // has an unchecked application; a side that is not invoiced never blocks. Only
                // when every required side is checked does it become CK and effective.
                if ((dest_invd && !ria_checked) || (src_invd && !roa_checked)) {
                    ns.setString("PROGRESS", "CI");
                    ns.setString("EFFECTIVE", "F");
                    ns.executeUpdate();
                } else {
                    ns.setString("PROGRESS", "CK");
                    ns.setString("EFFECTIVE", "T");
                    ns.executeUpdate();
                    // Allocations are released and orders generated only on the transition to CK;
                    // a failure rolls back the whole check through the catch below.
                    if (!this.releaseAllocationsAndAutoGenerateOrder(gbaNum, error)) {
                        throw new Exception(error.value);
                    }
                }
            }

            ns.close();

            // Registered wedges run after all status changes so they see the final progress, and
            // before the message, audit and result fetch.
            WedgeManager.run(RegulationApplicationWaiter.class.getName() + ".check", key);

            SysMessageHome sysMessageRemote = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
            sysMessageRemote.broadcast("REGULATION_APPLICATION_CHECKED", unitId, Global.GLOBAL_ID,
                    new Object[]{rgaNum, src_unit_code, dest_unit_code}, "UNIT_ID=" + unitId + ";RGA_NUM=" + rgaNum);

            // Audit
            Object[] auditArgs = new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), rgaNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "REGULATION_APPLICATION_CHECK", auditArgs);

            // With a null holder the caller wants no result; otherwise the refreshed document is
            // read back through the home interface.
            return r == null ? true
                    : ((RegulationApplicationHome) WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(key, r, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

}
