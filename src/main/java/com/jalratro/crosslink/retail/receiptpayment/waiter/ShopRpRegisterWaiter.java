/*
 * Registers cashier takings by grouping receipt and payment rows by shop and adding one
 * receipt-payment bill per shop, then advancing each bill as far as the requested progress. The
 * caller's register right is examined first. If that right is limited to certain shops, every
 * row's shop must be in the allowed list or pass a per-shop validation. Bills are created while a
 * passkey is granted, and the passkey is revoked in finally. On any failure the message goes to
 * error, a rollback is requested and false is returned.
 */
package com.jalratro.crosslink.retail.receiptpayment.waiter;

import com.jalratro.crosslink.retail.receiptpayment.homeintf.ShopRegisterHome;
import com.jalratro.crosslink.retail.receiptpayment.homeintf.ShopRpBillHome;
import com.jalratro.crosslink.retail.receiptpayment.types.SrpProgress;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class ShopRpRegisterWaiter implements ShopRegisterHome {
    public ShopRpRegisterWaiter() {
    }

    /**
     * items carries header values shared by all bills, the SR_ITEM and SP_ITEM codes and PROGRESS;
     * rcvDelta and payDelta must be RecordSets whose rows hold SHOP_ID with RCV_VAL or PAY_VAL.
     */
    public boolean register(HashMap<String, Object> items, Object rcvDelta,
                            Object payDelta, VariantHolder<String[]> idsAdded,
                            VariantHolder<String> error) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("RETAIL.RECEIPT-PAYMENT");

            // A non-RecordSet argument throws ClassCastException here, which the outer catch turns
            // into a false result.
            RecordSet rcvSet = (RecordSet)rcvDelta;
            RecordSet paySet = (RecordSet)payDelta;

            VariantHolder passkey = new VariantHolder();
            VariantHolder arguments = new VariantHolder();
            SysUserPaHome userHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The casts below rely on examine filling passkey with a Boolean for "all shops" and,
            // otherwise, arguments with the allowed shop IDs as a BigDecimal array.
            if (!userHome.examine(null, "SHOP_RP_REGISTER", passkey, arguments, error)) {
                throw new Exception(error.value);
            }

            boolean allShops = ((Boolean) passkey.value).booleanValue();
            int shopId;
            BigDecimal temp = new BigDecimal(0);
            // compareTo matches by value, so shop IDs 5 and 5.0 count as equal in this check.
            if (!allShops) {
                BigDecimal[] shopIds = (BigDecimal[]) arguments.value;
                // shopId is only a row index in these loops. Example: allowed IDs {1, 2} and
                // receipt rows for shops 1 and 3 accept shop 1 from the list and send shop 3 to
                // validate, which must succeed or the whole call fails.
                for (shopId = 0; shopId < rcvSet.recordCount(); ++shopId) {
                    temp = rcvSet.getRecord(shopId).getField("SHOP_ID").getNumber();
                    boolean isAllowed = false;
                    for (int j = 0; j < shopIds.length; j++) {
                        if (temp.compareTo(shopIds[j]) == 0) {
                            isAllowed = true;
                            break;
                        }
                    }
                    if (!isAllowed && !userHome.validate(null, "SHOP_RP_REGISTER", temp, error)) {
                        throw new Exception(error.value);
                    }
                }
                // Payment rows get the same check, so a shop that appears only on the payment side
                // is still vetted.
                for (shopId = 0; shopId < paySet.recordCount(); ++shopId) {
                    temp = paySet.getRecord(shopId).getField("SHOP_ID").getNumber();
                    boolean isAllowed = false;
                    for (int j = 0; j < shopIds.length; j++) {
                        if (temp.compareTo(shopIds[j]) == 0) {
                            isAllowed = true;
                            break;
                        }
                    }
                    if (!isAllowed && !userHome.validate(null, "SHOP_RP_REGISTER", temp, error)) {
                        throw new Exception(error.value);
                    }
                }
            }
            try {
                // The passkey is granted only after every shop passes the check.
                userHome.grantPasskey();

                // Collects distinct shop IDs in first-seen order, receipt rows before payment
                // rows. Example: receipt shops 1, 2, 1 and payment shops 3, 2 give targets 1, 2,
                // 3, so three bills are made.
                java.util.ArrayList<BigDecimal> targets = new java.util.ArrayList<BigDecimal>();
                for (shopId = 0; shopId < rcvSet.recordCount(); ++shopId) {
                    temp = rcvSet.getRecord(shopId).getField("SHOP_ID").getNumber();
                    if (targets.indexOf(temp) < 0) {
                        targets.add(temp);
                    }
                }

                for (shopId = 0; shopId < paySet.recordCount(); ++shopId) {
                    temp = paySet.getRecord(shopId).getField("SHOP_ID").getNumber();
                    if (targets.indexOf(temp) < 0) {
                        targets.add(temp);
                    }
                }

                String[] result = new String[targets.size()];

                RecordSet recordSet;
                DeltaRecordSet[] deltaRecordSets;
                ShopRpBillHome srpWaiter = WaiterFactory.
                                           getWaiter(ShopRpBillHome.class);
                for (int i = 0; i < targets.size(); i++) {
                    // The structure is fetched again for each shop, giving header, receipt-item
                    // and payment-item sets at indexes 0, 1 and 2.
                    VariantHolder holder = new VariantHolder();
                    holder.value = new RecordSet[] {
                                    new RecordSet(), new RecordSet(),
                                    new RecordSet()};
                    deltaRecordSets = new DeltaRecordSet[]
                                      {
                                      new DeltaRecordSet(),
                                      new DeltaRecordSet(),
                                      new DeltaRecordSet()};
                    if (!srpWaiter.getStructure(holder, error)) {
                        throw new Exception(error.value);
                    }
                    RecordSet[] struc = (RecordSet[]) holder.value;
                    recordSet = struc[0];
                    RecordSet rcvItems = struc[1];
                    RecordSet payItems = struc[2];

                    recordSet.clear();
                    Record header = recordSet.append();
                    // UNIT_ID comes from the session's OWNER_ID topic. The other header fields are
                    // copied from items, so bills in one call differ only in SHOP_ID.
                    header.getField("UNIT_ID").setNumber( (BigDecimal)
                            WaiterFactory.getSession().getContext().
                            getTopic("OWNER_ID"));
                    header.getField("SHOP_ID").setNumber(targets.get(i));
                    header.getField("FSCL_DATE").setDate((java.util.Date)items.get("FSCL_DATE"));
                    header.getField("SRP_TYPE").setString( (String)items.get("SRP_TYPE"));
                    header.getField("SRP_KIND").setString( (String)items.get("SRP_KIND"));
                    header.getField("REL_UNIT_ID").setNumber( (BigDecimal) items
                            .get("REL_UNIT_ID"));
                    header.getField("HA_ID").setNumber( (BigDecimal) items.get("HA_ID"));
                    // SC_INV, and SP_ITEM below, are read through toString, so a missing key
                    // throws NullPointerException and fails the call.
                    header.getField("SC_INV")
                            .setString(items.get("SC_INV").toString());
                    header.getField("CURR_ID").setNumber( (BigDecimal) items
                            .get("CURR_ID"));
                    header.getField("EXCH_RATE").setNumber( (BigDecimal) items
                            .get("EXCH_RATE"));
                    recordSet.post();

                    RecordSetHelper.saveToDeltaRecordSet(recordSet,
                            deltaRecordSets[0]);

                    rcvItems.clear();
                    // Because of the break, only the first receipt row for this shop becomes an
                    // item. A shop that appears only in payment rows gets a bill with no receipt
                    // item.
                    for (int j = 0; j < rcvSet.recordCount(); j++) {
                        if (rcvSet.getRecord(j).getField("SHOP_ID").getNumber().
                            compareTo(targets.get(i)) == 0) {
                            Record item = rcvItems.append();
                            item.getField("SR_ITEM").setString( (String)items.get("SR_ITEM"));
                            item.getField("RCV_VAL").setNumber(rcvSet.getRecord(j).getField("RCV_VAL").getNumber());
                            rcvItems.post();
                            break;
                        }
                    }
                    RecordSetHelper.saveToDeltaRecordSet(rcvItems,
                            deltaRecordSets[1]);

                    payItems.clear();
                    // Payments follow the same rule: at most one item, taking PAY_VAL from the
                    // first matching row.
                    for (int j = 0; j < paySet.recordCount(); j++) {
                        if (paySet.getRecord(j).getField("SHOP_ID").getNumber().
                            compareTo(targets.get(i)) == 0) {
                            Record item = payItems.append();
                            item.getField("SP_ITEM")
                                    .setString(items.get("SP_ITEM").toString());
                            item.getField("PAY_VAL").setNumber(paySet.getRecord(j).getField("PAY_VAL").getNumber());
                            payItems.post();
                            break;
                        }
                    }
                    RecordSetHelper.saveToDeltaRecordSet(payItems,
                                                         deltaRecordSets[2]);
                    VariantHolder vh = new VariantHolder();
                    vh.value = new RecordSet[] {
                                new RecordSet(), new RecordSet(),
                                new RecordSet()};
                    // vh1 receives the new bill's key. That key drives the progress calls below.
                    VariantHolder vh1 = new VariantHolder();
                    /**
                     * 新增单据
                     */
                    if (!srpWaiter.add(null, deltaRecordSets, vh1, vh, error)) {
                        throw new RemoteException(error.value);
                    }
                    // PROGRESS must be present because equals is called on it. CONFIRMED runs
                    // confirm only. CHECKED runs confirm then check. POSTED runs confirm, check
                    // and post in that order. PENDING or any other code leaves the bill just
                    // added.
                    String progress = (String)items.get("PROGRESS");
                    if(progress.equals(SrpProgress.CONFIRMED) || progress.equals(SrpProgress.CHECKED) || progress.equals(SrpProgress.POSTED)){
                        if (!srpWaiter.confirm(vh1.value, null, error)) {
                            throw new RemoteException(error.value);
                        }
                    }
                    if(progress.equals(SrpProgress.CHECKED) || progress.equals(SrpProgress.POSTED)){
                        if (!srpWaiter.check(vh1.value, null, error)) {
                            throw new RemoteException(error.value);
                        }
                    }
                    if(progress.equals(SrpProgress.POSTED)){
                        if (!srpWaiter.post(vh1.value, null, error)) {
                            throw new RemoteException(error.value);
                        }
                    }
                    // The key is treated as an Object array, and its second element becomes the ID
                    // reported for this shop.
                    result[i] = ( ( Object[]) vh1.value)[1].toString();
                }
                // Set only after every shop's bill is complete, so a failure leaves idsAdded
                // unchanged.
                idsAdded.value = result;
            }
            finally {
                userHome.revokePasskey();
            }
        }
        catch (Exception ex) {
            // Casts, denied shops and refused bill steps all end here. Because the method returns
            // false instead of throwing, the rollback request that follows is what discards bills
            // already added for earlier shops.
            ExceptionFormat.format(ex, error);
            /**
             * 手工回滚
             */
            TxUnit.setRollback();
            return false;
        }
        return true;
    }



}
