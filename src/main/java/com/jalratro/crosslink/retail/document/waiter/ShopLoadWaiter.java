/*
 * Imports shop rows in bulk. Each row of an input RecordSet is either merged into an existing shop
 * loaded through ShopHome.get or placed in a new row from ShopHome.getStructure. The row is then
 * turned into a delta and passed to ShopHome.modify or ShopHome.add. The SHOP_LOAD permission is
 * checked once before the loop, and a passkey is held for the loop and revoked afterwards only if
 * the caller did not already have one. Any failure marks the current transaction for rollback and
 * is reported through msg with a false return.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopLoadHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

public class ShopLoadWaiter implements ShopLoadHome {
    public ShopLoadWaiter() {
    }

    /**
     * params is not read. input must be a RecordSet of shop columns, and true is returned only
     * after every row has been added or modified.
     */
    public boolean generate(Object params, Object input, VariantHolder<String> msg)
        throws RemoteException {
        try {
            RecordSet srcInput = (RecordSet) input;
            SysUserPaHome userPa = WaiterFactory.
                                   getWaiter(SysUserPaHome.class);

            // A refusal is rethrown so that the catch below sets rollback and formats msg.
            if (!userPa.validate(null, "SHOP_LOAD", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            VariantHolder structures = new VariantHolder();
            // Eight slots are allocated but only slot 0 is filled. get and getStructure fill
            // structures.value, and index 0 of that array is read as the shop rows.
            TransientRecordSet[] newStructures = new TransientRecordSet[8];
            //Bill
            newStructures[0] = new TransientRecordSet();
            structures.value = newStructures;

            VariantHolder keys = new VariantHolder();
            VariantHolder rtns = new VariantHolder();

            ShopHome shopBill = WaiterFactory.getWaiter(ShopHome.class);

            //RecordSetStore
            int row = 0;
            Record keyRcd = null;
            RecordSet shopBillRcdset = null;

            //Update
            DeltaRecordSet shopBillDeltaRcdset = new DeltaRecordSet();

            // Remembered so that the finally block revokes only a passkey this method granted,
            // leaving a caller's existing passkey in place.
            boolean passkeyHas = userPa.hasPasskey();
            try {
                userPa.grantPasskey();
                for (row = 0; row < srcInput.recordCount(); row++) {
                    //Check exist
                    boolean exist = false;

                    //ShopId
                    BigDecimal shopId = null;
                    // A row with a null SHOP_ID skips the lookup, so it is always added as a new
                    // shop.
                    if (srcInput.getRecord(row).getField("SHOP_ID").isNull() == false) {
                        shopId = srcInput.getRecord(row).getField("SHOP_ID").
                                 getNumber();
                    }

                    // On a hit, SHOP_ID is re-read from the loaded row, so modify receives the key
                    // as stored rather than as typed in the input.
                    if (shopId != null &&
                        shopBill.get(shopId, structures, msg) == true) {
                        //Get ShopId from table
                        exist = true;
                        shopBillRcdset = ( (RecordSet[]) structures.value)[0];
                        shopId = shopBillRcdset.getRecord(0).getField("SHOP_ID").
                                 getNumber();
                    } else {
                        exist = false;
                        // For a new shop, getStructure supplies an empty RecordSet of the shop
                        // format, and append adds the one row that record 0 refers to below.
                        if (shopBill.getStructure(structures, msg) == false) {
                            throw new Exception(msg.value);
                        }
                        shopBillRcdset = ( (RecordSet[]) structures.value)[0];
                        shopBillRcdset.append();
                    }

                    //All column allow empty
                    shopBillRcdset.getRecord(0).copyFrom(srcInput.getRecord(row),
                        null);

                    //Generate delta RecordSet
                    shopBillDeltaRcdset.clear(shopBillRcdset.getFormat());
                    // The delta is cleared to the current format on each row, so it carries only
                    // this row's changes when filled from shopBillRcdset.
                    RecordSetHelper.saveToDeltaRecordSet(shopBillRcdset,
                                                         shopBillDeltaRcdset);

                    //Add, Update
                    if (exist == true) {
                        //Update
                        if (shopBillDeltaRcdset.recordCount() <= 0) {
                            //Add empty delta record
                            shopBillDeltaRcdset.setTrace(false);
                            // If copying changed nothing on an existing shop, the delta is empty.
                            // A row in state 2 with identical old and new clones is appended, with
                            // tracing off, so that modify still gets one record.
                            Record rcd = shopBillRcdset.getRecord(0);
                            shopBillDeltaRcdset.append(0, 2, (Record) rcd.clone(),
                                (Record) rcd.clone());
                            shopBillDeltaRcdset.setTrace(true);
                        }

                        // One shop delta plus seven more, matching the eight structure slots.
                        // Slots 1 to 7 are empty DeltaRecordSets rather than null.
                        DeltaRecordSet[] deltaInputs = new DeltaRecordSet[
                            1 +
                            7];
                        deltaInputs[0] = shopBillDeltaRcdset;
                        for (int i = 1; i < deltaInputs.length; i++) {
                            deltaInputs[i] = new DeltaRecordSet();
                        }
                        if (shopBill.modify(shopId,
                                            deltaInputs,
                                            rtns, keys, msg) == false) {
                            // Thrown as RemoteException but caught by the outer handler, which
                            // turns it into rollback and a false return.
                            throw new RemoteException(msg.value);
                        }
                    } else {
                        //Add
                        DeltaRecordSet[] deltaInputs = new DeltaRecordSet[
                            1 +
                            7];
                        deltaInputs[0] = shopBillDeltaRcdset;
                        for (int i = 1; i < deltaInputs.length; i++) {
                            deltaInputs[i] = new DeltaRecordSet();
                        }
                        // shopId is null here for rows without SHOP_ID. rtns and keys are reused
                        // for every row and are never read by this method.
                        if (shopBill.add(shopId,
                                         deltaInputs,
                                         rtns, keys, msg) == false) {
                            throw new RemoteException(msg.value);
                        }
                    }
                }

                return true;
            } finally {
                // Runs on success and on failure, so a passkey granted here never outlives the
                // call.
                if (passkeyHas == false) {
                    userPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            // Covers every failure, including the permission refusal that happens before the loop.
            TxUnit.setRollback();
            ExceptionFormat.format(e, msg);
            return false;
        }
    }
}
