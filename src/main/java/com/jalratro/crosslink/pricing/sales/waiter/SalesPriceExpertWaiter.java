/*
 * Clones a vendee's current price list into new sales pricing notes for a set of target vendees,
 * one note per price type. After a permission check it collects the types to copy, loads the note
 * structure, and fills relation rows once for all targets. For each type it builds one head row,
 * copies the unexpired price rows as details, adds the note and advances it to the requested
 * progress under a granted passkey. Any failure formats the message, marks the transaction for
 * rollback and returns false.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceExpertHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SalesPriceExpertWaiter implements SalesPriceExpertHome {

    @Override
    public boolean clonePriceList(BigDecimal venderId, BigDecimal vendeeId, BigDecimal[] vendeeIds,
                                  HashMap<String, Object> options, VariantHolder<String[]> result, VariantHolder<String> message) throws RemoteException {
        try {
            // The owner id for the permission check comes from the session context topic OWNER_ID,
            // not from the arguments.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            String xpType = (String) options.get("XP_TYPE");
            String rsvUnit = (String) options.get("RSV_UNIT");
            String unitHierId = (String) options.get("UNIT_HIER_ID");
            String handOn = (String) options.get("HAND_ON");
            String prcRsn = (String) options.get("PRC_RSN");
            Date effDate = (Date) options.get("EFF_DATE");
            Date expdDate = (Date) options.get("EXPD_DATE");
            String progress = (String) options.get("PROGRESS");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The caller needs the SALES_PRICE_CLONE right for that owner; otherwise validate's
            // message becomes the exception text.
            if (!sysUserPa.validate(null, "SALES_PRICE_CLONE", ownerId, message)) {
                throw new Exception(message.value);
            }
            // The server time decides which price rows count as unexpired in both queries below.
            Date date = WaiterFactory.getWaiter(SysInformationHome.class).now();
            Set xpTypes = new HashSet();
            // With no type given, each distinct type the source vendee has in a row without expiry
            // or expiring after today is cloned; if there are none, no notes are built and true is
            // still returned.
            if (xpType == null || xpType.length() == 0) {
                ns.prepare("SELECT DISTINCT A.XP_TYPE" +
                        " FROM XPL A WHERE A.VENDEE_ID = :VENDEE_ID" +
                        " AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('" +
                        new SimpleDateFormat("yyyyMMdd").format(date) + "'))");
                ns.setBigDecimal("VENDEE_ID", vendeeId);
                ResultSet rs = ns.executeQuery();
                while (rs.next()) {
                    xpTypes.add(rs.getString("XP_TYPE"));
                }
                rs.close();
            } else {
                // A given type is used as is, even if the vendee has no rows for it, which yields
                // a note with a head and no details.
                xpTypes.add(xpType);
            }
            SalesPricingNoteHome salesPricingNote = WaiterFactory.getWaiter(SalesPricingNoteHome.class);
            VariantHolder vHolder = new VariantHolder();
            // The three slots are read back below as the head, detail and relation sets, in that
            // order.
            vHolder.value = new TransientRecordSet[]{
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()
            };
            if (!salesPricingNote.getStructure(vHolder, message)) {
                throw new Exception(message.value);
            }
            RecordSet headRs = ((RecordSet[]) vHolder.value)[0];
            RecordSet detailRs = ((RecordSet[]) vHolder.value)[1];
            RecordSet relationRs = ((RecordSet[]) vHolder.value)[2];
            Record relationRc;
            // Relation rows are built once, one per target vendee, and stay for every note; for
            // example, three vendeeIds and two types give two notes, each linked to the same three
            // vendees.
            for (int i = 0; i < vendeeIds.length; i++) {
                relationRc = relationRs.append();
                relationRc.getField("VENDEE_ID").setNumber(vendeeIds[i]);
                relationRc.getField("VENDER_ID").setNumber(venderId);
                relationRc.post();
            }
            Record headRc;
            for (Object xpTypeObj : xpTypes) {
                String xpTypeKey = (String) xpTypeObj;
                headRc = headRs.append();
                headRc.getField("XP_TYPE").setString(xpTypeKey);
                // The price scope is fixed to U on every cloned head; the other head fields come
                // straight from options.
                headRc.getField("PRC_SCP").setString("U");
                headRc.getField("RSV_UNIT").setString(rsvUnit);
                headRc.getField("UNIT_HIER_ID").setString(unitHierId);
                headRc.getField("HAND_ON").setString(handOn);
                headRc.getField("PRC_RSN").setString(prcRsn);
                headRc.getField("EFF_DATE").setDate(effDate);
                headRc.getField("EXPD_DATE").setDate(expdDate);
                headRc.post();
                RecordSet t = new RecordSet();
                // Only rows of this vendee and type that are unexpired on the server date are
                // copied; the date is inlined as a yyyyMMdd literal, while vendee and type are
                // bound.
                ns.prepare("SELECT A.PROD_CLS_ID, A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.SPEC_OFR" +
                        " FROM XPL A WHERE A.VENDEE_ID = :VENDEE_ID" +
                        " AND A.XP_TYPE = :XP_TYPE" +
                        " AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > $STRTODATE$('" +
                        new SimpleDateFormat("yyyyMMdd").format(date) + "'))");
                ns.setBigDecimal("VENDEE_ID", vendeeId);
                ns.setString("XP_TYPE", xpTypeKey);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), t);
                Record r;
                for (int i = 0; i < t.recordCount(); i++) {
                    r = detailRs.append();
                    r.copyFrom(t.getRecord(i), null);
                    r.post();
                }
                DeltaRecordSet[] dt = new DeltaRecordSet[]{
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet()
                };
                RecordSetHelper.saveToDeltaRecordSet(headRs, dt[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailRs, dt[1]);
                RecordSetHelper.saveToDeltaRecordSet(relationRs, dt[2]);
                VariantHolder contextsHolder = new VariantHolder();
                VariantHolder keysHolder = new VariantHolder();
                try {
                    // The finally block revokes the passkey even when add or a progress step
                    // fails.
                    sysUserPa.grantPasskey();
                    if (!salesPricingNote.add(null, dt, keysHolder, contextsHolder, message)) {
                        throw new Exception(message.value);
                    }
                    // PROGRESS sets how far the note goes: CN confirms, CK confirms then checks,
                    // and EX also executes; any other value, such as PG, leaves it as added.
                    if (progress.equals("CN")) {
                        if (!salesPricingNote.confirm(keysHolder.value, null, message)) {
                            throw new Exception(message.value);
                        }
                    }
                    if (progress.equals("CK")) {
                        // The || chain stops at the first step that returns false, so message
                        // holds that step's reason.
                        if (!salesPricingNote.confirm(keysHolder.value, null, message)
                                || !salesPricingNote.check(keysHolder.value, null, message)) {
                            throw new Exception(message.value);
                        }
                    }
                    if (progress.equals("EX")) {
                        if (!salesPricingNote.confirm(keysHolder.value, null, message)
                                || !salesPricingNote.check(keysHolder.value, null, message)
                                || !salesPricingNote.execute(keysHolder.value, null, message)) {
                            throw new Exception(message.value);
                        }
                    }
                } finally {
                    sysUserPa.revokePasskey();
                }
                // Clearing head and detail keeps this type's rows out of the next type's note,
                // while the relation rows remain.
                headRs.clear();
                detailRs.clear();
            }
            relationRs.clear();
            ns.close();
        } catch (Exception e) {
            // Failures from any step, validation included, become message text, and the
            // transaction is marked for rollback before false is returned.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

}
