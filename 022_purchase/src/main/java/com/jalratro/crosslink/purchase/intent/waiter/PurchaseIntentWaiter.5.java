package com.jalratro.crosslink.purchase.intent.waiter;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Server-side handler for the purchase intent document. Each document is kept as a PSI row plus a
 * PUI row, with PSI_DTL detail lines and PSI_BXI box lines keyed by PSI_NUM. Both methods return
 * false and mark the transaction for rollback on any failure, so partial saves are never
 * committed.
 */
public class PurchaseIntentWaiter implements PurchaseIntentHome {

    /**
     * Creates a purchase intent. records must be a DeltaRecordSet array of head, detail and box,
     * in that order. key may be null or an array whose second element is a preset PUI number. The
     * key actually used is returned in storedKey as { unit id, PUI number }.
     */
    public boolean add(Object key, Object records, VariantHolder<Object> storedKey,
            VariantHolder<Object> retrievedRecords, VariantHolder<String> error)
            throws RemoteException {
        try {
            DeltaRecordSet head = ((DeltaRecordSet[]) records)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) records)[1];
            DeltaRecordSet box = ((DeltaRecordSet[]) records)[2];

            // The head must hold exactly one record in state 1. The rest of the method reads and
            // writes only record 0.
            if (head.recordCount() != 1 || head.getState(0) != 1)
                throw new IllegalArgumentException();
            
            BigDecimal unitID = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            SysParameterHome parameter = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            /**
             * Check Data Privilege
             */
            String dataPrivilegeField = parameter
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            BigDecimal venderID = head.getNewRecord(0).getField("VENDER_ID")
                    .getNumber();
            BigDecimal warehouseID = head.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
            SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // The privilege parameter picks which ids the user must be granted. VENDER and
            // WAREHOUSE check one id each, and "VENDER AND WAREHOUSE" requires both. Any other
            // value, including an unknown one, accepts either id. A null parameter value throws
            // here and fails the add.
            if (dataPrivilegeField.equals("VENDER")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
                        error))
                    throw new Exception((String) error.value);
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_ADD",
                        warehouseID, error))
                    throw new Exception((String) error.value);
            } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
                        error)
                        || !userPa.validate(null, "PURCHASE_INTENT_ADD",
                                warehouseID, error))
                    throw new Exception((String) error.value);
            } else {
                // Fallback: rejected only when both checks fail. error then holds the message from
                // the warehouse check.
                if (!userPa.validate(null, "PURCHASE_INTENT_ADD", venderID,
                        error)
                        && !userPa.validate(null, "PURCHASE_INTENT_ADD",
                                warehouseID, error))
                    throw new Exception((String) error.value);
            }

            /**
             * Fetch number
             */
            boolean uniqueNumbered = BoolStr.getBoolean(parameter
                    .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
            SysRefNumberHome refNumber = (SysRefNumberHome) WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            // A PSI number is always drawn from the global sequence, even when it is then replaced
            // by the caller's or the PUI number.
            String psiNum = (String) refNumber.fetch("PSI_NUM", Global.GLOBAL_ID, 1);
            String puiNum;
            // With unique numbering, PSI and PUI share one number. A caller-supplied PUI number
            // overrides the fetched PSI number. Without a caller number, the fetched PSI number is
            // reused as the PUI number. Otherwise the PUI number comes from the unit's own
            // sequence.
            if (key != null && ((Object[]) key)[1] != null) {
                puiNum = (String) ((Object[]) key)[1];
                if (uniqueNumbered)
                    psiNum = puiNum;
            } else if (uniqueNumbered) {
                puiNum = psiNum;
            } else {
                puiNum = (String) refNumber.fetch("PUI_NUM", unitID, 1);
            }
            // Set before saving so the caller learns the key even if a later step fails.
            storedKey.value = new Object[] { unitID, puiNum };

            /**
             * Retrieve sytem date
             */
            Date now = ((SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class)).now();
            // A client-supplied document date is kept. Only a missing one defaults to the server
            // time.
            if (head.getNewRecord(0).getField("DOC_DATE").isNull()) {
                head.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            /**
             * Set purchase intent number
             */
            head.getNewRecord(0).getField("PSI_NUM").setString(psiNum);
            /**
             * Set vender invoiced
             */
            VariantHolder isDomainPart = new VariantHolder();
            isDomainPart.value = null;
            // The result decides VDR_INVD. isDomainPart is not read afterwards.
            boolean venderInvoiced = ((SysDomainHome) WaiterFactory
                    .getWaiter(SysDomainHome.class)).get(venderID,
                            isDomainPart, error);
            head.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(venderInvoiced));

            /**
             * Set automatic register slip to false if vender invoiced is false
             */
            if ( !venderInvoiced) {
                head.getNewRecord(0).getField("SLI_AUTO_GEN")
                        .setString("F");
                head.getNewRecord(0).getField("SLI_AUTO_CHK")
                .setString("F");
            }
            /**
             * Set invoice not generated
             */
            head.getNewRecord(0).getField("SLI_GEN").setString("F");

            /**
             * Set purchase intent generated
             */
            head.getNewRecord(0).getField("PUI_GEN").setString("T");

            /**
             * Reset totals
             */
            head.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            head.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            head.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            head.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
            head.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);

            /**
             * Set operator and operation time
             */
            head.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            head.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession()
                    .getContext().getTopic("USER_CODE"));
            head.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
                    .getContext().getTopic("USER_NAME"));
            head.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            /**
             * Set effective false
             */
            head.getNewRecord(0).getField("EFFECTIVE").setString("F");
            head.getNewRecord(0).getField("PROGRESS").setString("PG");
            head.getNewRecord(0).getField("SUSPENDED")
                    .setString("F");
            head.getNewRecord(0).getField("CANCELLED")
                    .setString("F");

            // One helper is reused for every table. Its table, foreignKeyValues, omitFields and
            // listener persist between saves, so each save below depends on what the previous step
            // left set.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            HashMap map = new HashMap();

            /*
             * Save PSI and PUI
             */
            map.put("UNIT_ID", unitID);
            map.put("PUI_NUM", puiNum);
            map.put("VENDEE_ID", unitID);
            map.put("VDE_INVD", "T");
            helper.foreignKeyValues = map;
            helper.table = "PSI";
            helper.option = 1;
            // Checker fields are left out so a new document starts unchecked.
            helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
            helper.save(head);

            // Same head record, same key map and omit list, written a second time as the PUI row.
            helper.table = "PUI";
            helper.save(head);

            /**
             * Save detail
             */
            Object[] aggregates = null;
            if (detail.recordCount() > 0) {
                helper.table = "PSI_DTL";
                // map is still the helper's foreignKeyValues object, so clearing and refilling it
                // switches the key for the line saves. Lines are tied to the document through
                // PSI_NUM.
                map.clear();
                map.put("PSI_NUM", psiNum);
                helper.save(detail);
                ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[4];
                ratios[0] = new ResolveHelper.Aggregate(0,
                        "QTY", "TTL_QTY");
                ratios[1] = new ResolveHelper.Aggregate(0,
                        "VAL", "TTL_VAL");
                ratios[2] = new ResolveHelper.Aggregate(0,
                        "TAX", "TTL_TAX");
                ratios[3] = new ResolveHelper.Aggregate(0,
                        "MKV", "TTL_MKV");
                // Sums the saved detail columns into PSI totals, for example line QTY values 3 and
                // 5 give TTL_QTY 8. Results come back in the order of ratios, and are copied to
                // the head so the returned record matches the stored totals.
                aggregates = helper.aggregate(ratios, "PSI");
                // Always true given the check at the top. It guards the getNewRecord(0) access.
                if (head.recordCount() == 1) {
                    head.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) aggregates[0]);
                    head.getNewRecord(0).getField("TTL_VAL").setNumber(
                            (BigDecimal) aggregates[1]);
                    head.getNewRecord(0).getField("TTL_TAX").setNumber(
                            (BigDecimal) aggregates[2]);
                    head.getNewRecord(0).getField("TTL_MKV").setNumber(
                            (BigDecimal) aggregates[3]);
                }
            }

            /**
             * Save box
             */
            if (box.recordCount() > 0) {
                helper.table = "PSI_BXI";
                map.clear();
                map.put("PSI_NUM", psiNum);
                // The listener is set only around the box save and cleared right after. If it
                // stayed, later saves on this helper would still call it.
                helper.listener = ((EigenStringHome) WaiterFactory
                                .getWaiter(EigenStringHome.class))
                                .getResolveListener();
                helper.save(box);
                helper.listener = null;
                ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[1];
                ratios[0] = new ResolveHelper.Aggregate(0,
                        "BOX", "TTL_BOX");
                // aggregates is overwritten here. The detail totals were already copied to the
                // head.
                aggregates = helper.aggregate(ratios, "PSI");
                if (head.recordCount() == 1) {
                    head.getNewRecord(0).getField("TTL_BOX").setNumber(
                            (BigDecimal) aggregates[0]);
                }
            }
            // Returns copies of the three sets as saved, including the filled-in numbers and
            // totals, only when the caller asked for them.
            if (retrievedRecords != null) {
                DeltaRecordSet[] recordSets = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(head, recordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(detail, recordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(box, recordSets[2]);
                retrievedRecords.value = recordSets;
            }

        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Updates a purchase intent. The head must be a single record in state 2. key is the new {
     * unit id, PUI number }, and storedKey, if set, is the key the document currently has.
     */
    public boolean modify(Object key, Object records, VariantHolder<Object> storedKey,
            VariantHolder<Object> retrievedRecords, VariantHolder<String> error)
            throws RemoteException {
        try {
            DeltaRecordSet head = ((DeltaRecordSet[]) records)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) records)[1];
            DeltaRecordSet box = ((DeltaRecordSet[]) records)[2];
            if (head.recordCount() != 1 || head.getState(0) != 2)
                throw new IllegalArgumentException();
            SysParameterHome parameter = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            BigDecimal venderID = head.getNewRecord(0).getField("VENDER_ID")
                    .getNumber();
            String puiNum = (String) ((Object[]) key)[1];
            String psiNum = null;
            /**
             * Change key if the stored key differs
             */
            if (storedKey.value == null) {
                storedKey.value = key;
            } else {
                BigDecimal oldUnitID = (BigDecimal) ((Object[]) storedKey.value)[0];
                String oldPUINum = (String) ((Object[]) storedKey.value)[1];
                // The key changed, so the PUI row is renamed first. Under unique numbering the PSI
                // number equals the PUI number, so PSI and its SLI, PSI_DTL and PSI_BXI children
                // are renamed too. An existing slip, keyed by vendor and number, is also renamed.
                if (((BigDecimal) ((Object[]) key)[0]).compareTo(oldUnitID) != 0
                        || !puiNum.equals(oldPUINum)) {
                    helper.table = "PUI";
                    helper.changeKey(key, storedKey.value);
                    boolean uniqueNumberd = BoolStr.getBoolean(
                            parameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
                    if (uniqueNumberd) {
                        helper.table = "PSI";
                        helper.childTables = new String[] { "SLI", "PSI_DTL",
                                "PSI_BXI" };
                        helper.changeKey(puiNum, oldPUINum);
                        // Holds the old PUI number, which becomes the PSI number written below.
                        // This relies on changeKey taking the new key first and the old one
                        // second.
                        psiNum = oldPUINum;
                        helper.childTables = null;
                        String ttlSlip = head.getOldRecord(0).getField(
                                "SLI_GEN").getString();
                        if (BoolStr.getBoolean(ttlSlip)) {
                            helper.table = "SLI";
                            helper.changeKey(new Object[] { venderID, puiNum },
                                    new Object[] { venderID, oldPUINum });
                        }

                    }

                }
            }
            // From here on the stored key decides which PUI row is updated and checked.
            BigDecimal unitID = (BigDecimal) ((Object[]) storedKey.value)[0];
            puiNum = (String) ((Object[]) storedKey.value)[1];
            // Without a rename the PSI number stays as loaded. The client cannot redirect the head
            // to another PSI.
            psiNum = psiNum != null ? psiNum : head.getOldRecord(0).getField(
                    "PSI_NUM").getString();
            head.getNewRecord(0).getField("PSI_NUM").setString(psiNum);

            // Only the owning unit may modify. An unset OWNER_ID throws a NullPointerException,
            // which is also caught and reported.
            if (!WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID").equals(unitID))
                throw new IllegalArgumentException();

            /**
             * Check Data Privilege
             */
            String dataPrivilegeField = parameter
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            BigDecimal warehouseID = head.getNewRecord(0).getField("RCV_WAREH_ID")
                    .getNumber();
            if (dataPrivilegeField.equals("VENDER")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                        venderID, error))
                    throw new Exception((String) error.value);
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                        warehouseID, error))
                    throw new Exception((String) error.value);
            } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                        venderID, error)
                        || !userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                                warehouseID, error))
                    throw new Exception((String) error.value);
            } else {
                if (!userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                        venderID, error)
                        && !userPa.validate(null, "PURCHASE_INTENT_MODIFY",
                                warehouseID, error))
                    throw new Exception((String) error.value);
            }

            /**
             * PUI SUSPENDED is false?
             */
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // A no-op update is used as a check and also locks the row. Exactly one row must
            // match, so a suspended or missing PUI cannot be modified.
            stmt
                    .prepare("UPDATE PUI SET SUSPENDED = SUSPENDED"
                            + " WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("PUI_NUM", puiNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("PUI"), puiNum));
            /**
             * PSI is only progress and not cancelled?
             */
            stmt
                    .prepare("UPDATE PSI SET PROGRESS = PROGRESS"
                            + " WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stmt.setString("PSI_NUM", psiNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                DataModel.getDefault().getCaption("PUI"),
                                puiNum));

            /**
             * Retrieve system date
             */
            Date now = ((SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class)).now();
            if (head.getNewRecord(0).getField("DOC_DATE").isNull()) {
                head.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            /**
             * Set operator and operation time
             */
            head.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            head.getNewRecord(0).getField("OPR_CODE").setString((String)WaiterFactory.getSession()
                    .getContext().getTopic("USER_CODE"));
            head.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
                    .getContext().getTopic("USER_NAME"));
            head.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            VariantHolder isDomainPart = new VariantHolder();
            isDomainPart.value = null;
            // Vendor invoicing is recomputed because the vendor may have changed in this edit.
            boolean venderInvoiced = ((SysDomainHome) WaiterFactory
                    .getWaiter(SysDomainHome.class)).get(venderID,
                            isDomainPart, error);
            head.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(venderInvoiced));
            if ( !venderInvoiced) {
                head.getNewRecord(0).getField("SLI_AUTO_GEN")
                        .setString("F");
                head.getNewRecord(0).getField("SLI_AUTO_CHK")
                .setString("F");
            }
            
            helper.table = "PSI";
            helper.option = 1;
            HashMap map = new HashMap();
            map.put("PSI_NUM", psiNum);
            helper.foreignKeyValues = map;
            // The omitted fields are the status, progress, generation and checker fields that add
            // sets. Edits cannot overwrite them.
            helper.omitFields = new String[] { "VENDEE_ID", "VDE_INVD",
                    "PUI_AUTO_GEN", "PUI_GEN", "PUI_AUTO_CHK",
                    "SLI_GEN", "SLI_AUTO_CHK", "CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
            helper.save(head);
            map.clear();
            // PUI is saved with its own unit and number as key. The PSI omit list stays in effect.
            map.put("UNIT_ID", unitID);
            map.put("PUI_NUM", puiNum);
            helper.foreignKeyValues = map;
            helper.table = "PUI";
            helper.save(head);
            Object[] aggregates = null;
            if (detail.recordCount() > 0) {
                helper.table = "PSI_DTL";
                map.clear();
                // The line and box saves and aggregates below mirror add. Totals are recomputed
                // from the stored lines after this edit.
                map.put("PSI_NUM", psiNum);
                helper.save(detail);
                ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[4];
                ratios[0] = new ResolveHelper.Aggregate(0,
                        "QTY", "TTL_QTY");
                ratios[1] = new ResolveHelper.Aggregate(0,
                        "VAL", "TTL_VAL");
                ratios[2] = new ResolveHelper.Aggregate(0,
                        "TAX", "TTL_TAX");
                ratios[3] = new ResolveHelper.Aggregate(0,
                        "MKV", "TTL_MKV");
                aggregates = helper.aggregate(ratios, "PSI");
                if (head.recordCount() == 1) {
                    head.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) aggregates[0]);
                    head.getNewRecord(0).getField("TTL_VAL").setNumber(
                            (BigDecimal) aggregates[1]);
                    head.getNewRecord(0).getField("TTL_TAX").setNumber(
                            (BigDecimal) aggregates[2]);
                    head.getNewRecord(0).getField("TTL_MKV").setNumber(
                            (BigDecimal) aggregates[3]);
                }
            }
            if (box.recordCount() > 0) {
                helper.table = "PSI_BXI";
                map.clear();
                map.put("PSI_NUM", psiNum);
                helper.listener = ((EigenStringHome) WaiterFactory
                                .getWaiter(EigenStringHome.class))
                                .getResolveListener();
                helper.save(box);
                helper.listener = null;
                ResolveHelper.Aggregate[] ratios = new ResolveHelper.Aggregate[1];
                ratios[0] = new ResolveHelper.Aggregate(0,
                        "BOX", "TTL_BOX");
                aggregates = helper.aggregate(ratios, "PSI");
                if (head.recordCount() == 1) {
                    head.getNewRecord(0).getField("TTL_BOX").setNumber(
                            (BigDecimal) aggregates[0]);
                }
            }
            if (retrievedRecords != null) {
                DeltaRecordSet[] recordSets = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(head, recordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(detail, recordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(box, recordSets[2]);
                retrievedRecords.value = recordSets;
            }
            // Reached only on success. On failure the statement is left open.
            stmt.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
    
}
