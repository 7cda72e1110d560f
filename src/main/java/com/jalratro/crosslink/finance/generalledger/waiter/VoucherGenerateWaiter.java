/*
 * Turns the output of pluggable voucher generators into saved vouchers, and records each
 * generation run so that it can be cancelled later. listGenerator builds a VCH_GNR record set from
 * the semicolon-separated VOUCHER_GENERATORS parameter, creating each generator through
 * VoucherGeneratorFactory. generate runs one generator and copies its header, detail and item
 * rows, grouped by VCH_NUM, into the voucher structure. It adds each voucher under the unit's
 * owner id, advances it to the requested progress, and then writes a VCH_GEN row with its
 * source-document and result rows. ungenerate flags that row cancelled, then reverses and
 * abolishes the vouchers it produced. Every failure formats the exception into toast, marks the
 * transaction for rollback and returns false.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherGenerateHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherGenerateLogHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class VoucherGenerateWaiter implements VoucherGenerateHome {
    /**
     * Returns in list a VCH_GNR record set with one VGR_ID/VGR_NAME row per configured generator
     * id. Each id is loaded through VoucherGeneratorFactory, so one missing or bad .vgr
     * configuration fails the whole listing instead of skipping that entry.
     */
    public boolean listGenerator(VariantHolder<Object> list, VariantHolder<String> toast) throws RemoteException {
        try {
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
                    SysParameterHome.class);
            String voucherGenerators = sysParameterHome.getValue("VOUCHER_GENERATORS");

            // Works on a clone of the VCH_GNR format from the shared format table, not on the
            // table's own instance.
            RecordFormat rf = (RecordFormat) DataModel.getDefault().getFormatTable().getRecord(
                    "VCH_GNR").clone();
            RecordSet rs = new RecordSet(rf);

            if (voucherGenerators.length() > 0) {
                // For example "A;B" gives two rows, A then B; String.split drops trailing empty
                // parts, so a trailing semicolon adds no row.
                String generators[] = voucherGenerators.split(";");
                Record rec = null;
                rs.setTrace(false);

                for (String g : generators) {
                    rec = rs.append();

                    VoucherGenerator vg = VoucherGeneratorFactory.getDevice(g);
                    rec.getField("VGR_ID").setString(vg.getId());
                    rec.getField("VGR_NAME").setString(vg.getName());
                    rec.post();
                }

                rs.setTrace(true);
                rs.applyUpdates();

            }
            // list is set even when no generators are configured, and then holds the empty set.
            list.value = rs;
            return true;

        } catch (Exception ex) {
            ExceptionFormat.format(ex, toast);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Runs generator generator_id over params, which must be a HashMap and is changed in place.
     * The generator must fill srcDocs with an Object[][] and rss with three record sets (headers,
     * details, items), where details and items carry VCH_NUM. Returns true only when every voucher
     * and all VCH_GEN log rows are written.
     */
    public boolean generate(BigDecimal unit_id, String generator_id, Object params,
            VariantHolder<String> toast) throws RemoteException {
        try {
            // Runs the FINANCE.GENERAL-LEDGER check before any generator is loaded; an exception
            // from it ends in the catch below.
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

            VoucherGenerator vg = VoucherGeneratorFactory.getDevice(generator_id);
            HashMap map = (HashMap) params;
            // Put after the caller's entries, so UNIT_ID always equals the unit_id argument even
            // if params already held one.
            map.put("UNIT_ID", unit_id);
            VariantHolder srcDocs = new VariantHolder();
            VariantHolder rss = new VariantHolder();

            vg.generate(map, srcDocs, rss);
            // Calling toString makes a missing PROGRESS entry fail here; the catch then turns that
            // into a false result.
            String progress = map.get("PROGRESS").toString();
            // Headers drive the loop below, so detail or item rows whose VCH_NUM matches no header
            // are never saved.
            RecordSet headers = ((RecordSet[]) rss.value)[0];

            // Details and items are indexed by VCH_NUM, so each header's lines are fetched by
            // lookup instead of by scanning.
            Index dt_index = new Index(new String[] { "VCH_NUM" });
            dt_index.build(((RecordSet[]) rss.value)[1]);
            Index it_index = new Index(new String[] { "VCH_NUM" });
            it_index.build(((RecordSet[]) rss.value)[2]);

            VariantHolder refForm = new VariantHolder();
            VoucherHome vHome = WaiterFactory.getWaiter(VoucherHome.class);
            // The three record sets built for each voucher take their formats from this structure:
            // element 0 is the header, 1 the detail and 2 the item.
            boolean flag = vHome.getStructure(refForm, toast);
            if (!flag) {
                throw new RemoteException(toast.value);
            }
            RecordSet[] refrset = (RecordSet[]) refForm.value;

            // One slot per header, later holding the key returned by vHome.add; element 1 of that
            // key is the voucher number written to VCH_GEN_RSLT.
            Object vchArr[] = new Object[headers.recordCount()];

            for (int i = 0; i < headers.recordCount(); i++) {
                String vchNum = headers.getRecord(i).getField("VCH_NUM").getString();

                RecordSet mh_rs = new RecordSet(refrset[0].getFormat());
                RecordSet dt_rs = new RecordSet(refrset[1].getFormat());
                RecordSet it_rs = new RecordSet(refrset[2].getFormat());
                // The header is cloned and its DOC_DATE cleared, so the saved voucher gets no
                // generator-supplied document date. FSCL_DATE is cleared only when the format has
                // that field.
                Record rec = (Record) headers.getRecord(i).clone();
                rec.getField("DOC_DATE").clear();
                if (rec.getField("FSCL_DATE") != null) {
                    rec.getField("FSCL_DATE").clear();
                }
                mh_rs.append(rec);

                NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                ResultSet acct_rs = null;

                // Detail lines for this voucher number, in index order; each gets its AC_ID from
                // ACCOUNT by AC_NUM.
                Record[] dc_recs = dt_index.list(vchNum);

                for (Record dc_rec : dc_recs) {
                    ns
                            .prepare("SELECT AC_ID FROM ACCOUNT WHERE AC_NUM =:AC_NUM");
                    ns.setString("AC_NUM", dc_rec.getField("AC_NUM").getString());
                    acct_rs = ns.executeQuery();
                    BigDecimal acid = null;

                    // An AC_NUM with no ACCOUNT row stops the whole generation with the
                    // invalid-field message, and the catch marks the transaction for rollback.
                    if (!acct_rs.next()) {
                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence("MSG_FIELD_IS_INVALID"), DataModel
                                .getDefault().getCaption("ACCOUNT.AC_NUM")));
                    }

                    // If AC_NUM matches several rows, only the first row's AC_ID is used, and it
                    // overwrites any AC_ID on the cloned line.
                    acid = acct_rs.getBigDecimal("AC_ID");
                    dt_rs.append((Record) dc_rec.clone());
                    dt_rs.getCurrentRecord().getField("AC_ID").setNumber(acid);
                }

                Record[] i_recs = it_index.list(vchNum);
                // A voucher with no item lines keeps it_rs empty, which gives an empty item delta.
                if (i_recs != null) {
                    it_rs.clear();
                    for (Record r : i_recs) {
                        it_rs.append((Record) r.clone());
                    }
                }

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet() };

                // Each record set becomes a DeltaRecordSet, the form vHome.add takes, in the same
                // header, detail, item order as the structure.
                RecordSetHelper.saveToDeltaRecordSet(mh_rs, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(dt_rs, deltas[1]);
                RecordSetHelper.saveToDeltaRecordSet(it_rs, deltas[2]);

                // Detail lines are renumbered from 1 in delta order, replacing any LINE_NUM from
                // the generator; for example, three lines get 1, 2 and 3.
                for (int j = 0; j < deltas[1].recordCount(); j++) {
                    deltas[1].getNewRecord(j).getField("LINE_NUM").
                            setNumber(BigDecimal.valueOf(j + 1));
                }
                
                VariantHolder ret = new VariantHolder();
                SysUserPaHome sysUserPaHome = 
                	WaiterFactory.getWaiter(SysUserPaHome.class);
                // The caller's OWNER_ID and passkey state are captured first, so the finally block
                // can restore both even when add, confirm, check or post fails.
                BigDecimal old_owner_id = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                
                try {
                	sysUserPaHome.grantPasskey();
                	
                	// Voucher is added on behalf of the generating unit
	                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unit_id);
	
	                // vHome.add returns the new voucher's key in ret. add and the status steps run
	                // with the granted passkey and with unit_id as OWNER_ID.
	                if (!vHome.add(null, deltas, ret, null, toast)) {
	                    throw new RemoteException(toast.value);
	                }
	                vchArr[i] = ret.value;
	                // Advances the voucher by progress. CN confirms it; CK confirms then checks
	                // it; PS confirms, checks and then posts it; any other value leaves it as
	                // added.
	                if (progress != null) {
	                    if (progress.equals("CN")) {
	                        if (!vHome.confirm(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                    }else if (progress.equals("CK")) {
	                        if (!vHome.confirm(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                        if (!vHome.check(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                    } else if (progress.equals("PS")) {
	                        if (!vHome.confirm(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                        if (!vHome.check(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                        if (!vHome.post(vchArr[i], null, toast)) {
	                            throw new Exception(toast.value);
	                        }
	                    }
	                }
                }
                finally {
	                // The passkey is revoked only if it was granted here, so a caller that already
	                // held one keeps it.
	                if (!hasPasskey) {
	                	sysUserPaHome.revokePasskey();
	                }
	                
	                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", old_owner_id);
                }
            }

            // Log rows are written only after every voucher has succeeded. One new VCH_GEN_ID,
            // fetched from SysRefNumberHome under the VCH_GEN_ID key for this unit, links the run
            // row to its source and result rows.
            NamedStatement vgStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement vgs = new NamedStatement(TxUnit.getConnection());
            NamedStatement vgr = new NamedStatement(TxUnit.getConnection());
            SysInformationHome sim = WaiterFactory.getWaiter(SysInformationHome.class);
            Date optime = sim.now();

            vgStmt
                    .prepare("INSERT INTO VCH_GEN(UNIT_ID,VCH_GEN_ID,OPR_ID,OP_TIME,CANCELLED,MDR_ID,REMARKS) VALUES(:UNIT_ID,:VCH_GEN_ID,:OPR_ID,:OP_TIME,:CANCELLED,:MDR_ID,:REMARKS)");
            SysRefNumberHome sysRefNumberWaiterHome = WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            BigDecimal vchGenId = (BigDecimal) sysRefNumberWaiterHome.fetch(
                    "VCH_GEN_ID", unit_id, 1);
            vgStmt.setBigDecimal("UNIT_ID", unit_id);
            vgStmt.setBigDecimal("VCH_GEN_ID", vchGenId);
            vgStmt.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            vgStmt.setTimestamp("OP_TIME", new Timestamp(optime.getTime()));
            // CANCELLED starts as F; ungenerate later sets it to T and fills MDR_ID with the
            // cancelling user.
            vgStmt.setString("CANCELLED", "F");
            vgStmt.setBigDecimal("MDR_ID", null);
            vgStmt.setString("REMARKS", null);
            vgStmt.executeUpdate();

            vgs
                    .prepare("INSERT INTO VCH_GEN_SRC(UNIT_ID,VCH_GEN_ID,SRC_DOC_TYPE,SRC_DOC_UNIT_ID,SRC_DOC_NUM) VALUES(:UNIT_ID,:VCH_GEN_ID,:SRC_DOC_TYPE,:SRC_DOC_UNIT_ID,:SRC_DOC_NUM)");

            // One VCH_GEN_SRC row per srcDocs entry; each entry is {SRC_DOC_TYPE, SRC_DOC_UNIT_ID,
            // SRC_DOC_NUM}, and null elements are written as null.
            for (int i = 0; i < ((Object[][]) srcDocs.value).length; i++) {
                vgs.setBigDecimal("UNIT_ID", unit_id);
                vgs.setBigDecimal("VCH_GEN_ID", vchGenId);
                vgs
                        .setString("SRC_DOC_TYPE", ((Object[][]) srcDocs.value)[i][0] != null ? (String) ((Object[][]) srcDocs.value)[i][0]
                                : null);
                vgs
                        .setBigDecimal("SRC_DOC_UNIT_ID", ((Object[][]) srcDocs.value)[i][1] != null ? (BigDecimal) ((Object[][]) srcDocs.value)[i][1]
                                : null);
                vgs
                        .setString("SRC_DOC_NUM", ((Object[][]) srcDocs.value)[i][2] != null ? (String) ((Object[][]) srcDocs.value)[i][2]
                                : null);
                vgs.executeUpdate();
            }

            vgr
                    .prepare("INSERT INTO VCH_GEN_RSLT(UNIT_ID,VCH_GEN_ID,VCH_UNIT_ID,VCH_NUM) VALUES(:UNIT_ID,:VCH_GEN_ID,:VCH_UNIT_ID,:VCH_NUM)");

            for (int i = 0; i < headers.recordCount(); i++) {
                vgr.setBigDecimal("UNIT_ID", unit_id);
                vgr.setBigDecimal("VCH_GEN_ID", vchGenId);
                // The vouchers were added with unit_id as owner, so the result row records unit_id
                // as the voucher's unit too.
                vgr.setBigDecimal("VCH_UNIT_ID", unit_id);
                vgr.setString("VCH_NUM", (String) ((Object[]) vchArr[i])[1]);
                vgr.executeUpdate();
            }

            vgStmt.close();
            vgs.close();
            vgr.close();
            return true;

        } catch (Exception ex) {
            ExceptionFormat.format(ex, toast);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Cancels one generation run, where params is Object[]{unit id, VCH_GEN_ID}. The user must
     * pass the VOUCHER_UNGENERATE check for that unit. The VCH_GEN row is then flagged cancelled,
     * and each voucher in the run's result rows is reversed if posted, then abolished.
     */
    public boolean ungenerate(Object params, VariantHolder<String> toast)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            BigDecimal vchGenId = (BigDecimal) ((Object[]) params)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "VOUCHER_UNGENERATE", unitId, toast)) {
                throw new Exception(toast.value);
            }

            NamedStatement vg = new NamedStatement(TxUnit.getConnection());

            vg
                    .prepare("UPDATE VCH_GEN SET CANCELLED = :CANCELLED, MDR_ID=:MDR_ID WHERE UNIT_ID = :UNIT_ID AND VCH_GEN_ID = :VCH_GEN_ID");
            vg.setString("CANCELLED", "T");
            vg.setBigDecimal("MDR_ID", (BigDecimal)WaiterFactory.getSession().
                    getContext().getTopic("USER_ID"));
            vg.setBigDecimal("UNIT_ID", unitId);
            vg.setBigDecimal("VCH_GEN_ID", vchGenId);
            // No updated row means no run with that id exists for the unit, so the call fails with
            // the cannot-be-redone message naming the id.
            if(vg.executeUpdate()==0){
            	throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().
                        getCaption("VCH_GEN"), vchGenId));
            }

            VoucherGenerateLogHome vl = WaiterFactory
                    .getWaiter(VoucherGenerateLogHome.class);
            VariantHolder rss = new VariantHolder();
            // vl.get loads the run's log; record set 2 holds the result vouchers, read here by
            // UNIT_ID and VCH_NUM.
            if (!vl.get(params, rss, toast)) {
                throw new Exception(toast.value);
            }
            RecordSet vgr = ((RecordSet[]) rss.value)[2];
            ResultSet rs = null;
            String vchNum = "";
            VoucherHome vh = WaiterFactory
                    .getWaiter(VoucherHome.class);
            VariantHolder mhDataSet = new VariantHolder();
            for (int i = 0; i < vgr.recordCount(); i++) {
                BigDecimal vchUnitid = vgr.getRecord(i).getField("UNIT_ID")
                        .getNumber();
                vchNum = vgr.getRecord(i).getField("VCH_NUM").getString();

                // mhDataSet is refilled by each get and then passed to reverse and abolish for
                // that same voucher.
                if (!vh.get(new Object[] { vchUnitid, vchNum }, mhDataSet,
                        toast)) {
                    throw new Exception(toast.value);
                }
                // Posted vouchers must be reversed before they can be abolished
                if (((RecordSet[]) mhDataSet.value)[0].getRecord(0)
                        .getField("PROGRESS").getString().equals("PS")) {

                    VariantHolder nullDataSet = new VariantHolder();
                    if (!vh.reverse(new Object[] { vchUnitid, vchNum },
                            mhDataSet, nullDataSet, toast)) {
                        throw new Exception(toast.value);
                    }
                }

                if (!vh.abolish(new Object[] { vchUnitid, vchNum }, mhDataSet,
                        toast)) {
                    throw new Exception(toast.value);
                }
            }
        } catch (Exception ex) {
            ExceptionFormat.format(ex, toast);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
}
