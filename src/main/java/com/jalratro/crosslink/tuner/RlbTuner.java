/*
 * Fills the parameter map of a retail bill printout with customer, seller and payment figures
 * fetched from remote services. tune reads the bill number, shop id and card number from the map
 * and the seller id from the data source's current row. It then runs up to three independent
 * lookups in order: card, then seller, then bill totals. Each lookup calls a stub built on the
 * default consumer session. The results are written back into the same map under fixed keys, and
 * any failure surfaces as a RuntimeException.
 */
package com.jalratro.crosslink.tuner;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.retail.document.intf.SellerGroup;
import com.jalratro.crosslink.saintAngelo.engine.intf.RlbPrintExt;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.document.intf.SysPersonnel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RlbTuner implements Report.Tuner {
    /**
     * Requires RLB_NUM and CARD_NUM to be Strings, SHOP_ID to be a BigDecimal and dataSource to be
     * a StorageDataSet; a wrong type fails with a cast error, which the catch below rewraps.
     */
    public void tune(String arg, HashMap<String, Object> parameters, Object dataSource) {
        try {
            String rlbNum       = (String)parameters.get("RLB_NUM");
            BigDecimal shopId   = (BigDecimal)parameters.get("SHOP_ID");
            String cardNum      = (String)parameters.get("CARD_NUM");
            BigDecimal sellerId = ((StorageDataSet)dataSource).getBigDecimal("SELLER_ID");
            // The customer values stay null when no card is given, while payVal and expdVal start
            // at zero so the map still gets numbers when the bill lookup is skipped.
            String custName     = null;
            BigDecimal pntVal      = null;
            BigDecimal pntAddUp    = null;
            BigDecimal custId = null;
            BigDecimal ownerId = null;
            String sellerName = "";
            BigDecimal payVal = new BigDecimal(0);
            BigDecimal expdVal = new BigDecimal(0);

            // A null or blank card number skips both customer calls, leaving CUST_NAME, PNT_AVL
            // and PNT_ADD_UP null in the map.
            if (cardNum != null && cardNum.trim().length() > 0) {
                Card card = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Card.class);
                VariantHolder<Object> data = new VariantHolder<Object>();
                VariantHolder<String> errMsg = new VariantHolder<String>();

                data.value = new TransientRecordSet();

                if (!card.get(cardNum, data, errMsg))
                    throw new Exception(errMsg.value);

                // Reads record 0 directly, so a successful card.get is expected to return at least
                // one row.
                custId  = ((RecordSet)data.value).getRecord(0).getField("CUST_ID").getNumber();
                ownerId = ((RecordSet)data.value).getRecord(0).getField("OWNER_ID").getNumber();

                RlbPrintExt rlbPrintExt = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(RlbPrintExt.class);
                // The holder is reset before reuse so the customer info call fills a new record
                // set instead of the one holding the card row.
                data.value = new TransientRecordSet();

                if (!rlbPrintExt.getCustomerInfo(new Object[] {custId, ownerId}, data, errMsg))
                    throw new Exception(errMsg.value);


                RecordSet custData = (RecordSet)data.value;
                custName = custData.getRecord(0).getField("CUST_NAME").getString();
                pntVal = custData.getRecord(0).getField("PNT_AVL").getNumber();
                pntAddUp = custData.getRecord(0).getField("PNT_ADD_UP").getNumber();
            }

            // Seller lookup runs only when the current data source row carries a SELLER_ID.
            if (sellerId != null) {
                SysPersonnel prsnl = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(SysPersonnel.class);

                // This one holder is passed to every prsnl.get call below, so each call overwrites
                // the previous personnel result before it is read.
                VariantHolder<Object> prsnlData = new VariantHolder<Object>();
                prsnlData.value = new TransientRecordSet();


                SellerGroup sg = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(SellerGroup.class);
                VariantHolder<Object> sgData = new VariantHolder<Object>();
                sgData.value = new TransientRecordSet();
                VariantHolder<String> errMsg = new VariantHolder<String>();

                HashMap<String, Object> filter = new HashMap<String, Object>();
                ConditionTree filterTree = new ConditionTree();
                filterTree.setRoot(new ConditionJointNode("AND"));

                // Builds a one-leaf AND tree so that sg.list returns only rows matching the
                // current SHOP_ID.
                ConditionLeafNode node = new ConditionLeafNode("SHOP_ID", 22, "LK");
                node.setNumber(shopId);
                filterTree.addChildLast(filterTree.getRoot(), node);
                filter.put("filter", filterTree);

                if (!sg.list(filter, sgData, errMsg))
                    throw new Exception(errMsg.value);

                RecordSet sgRecordSet = (RecordSet)sgData.value;
                // If SELLER_ID is found among the listed SG_ID values, the seller group path runs;
                // otherwise the id is passed to prsnl.get as a personnel id.
                int index = sgRecordSet.locate(0, "SG_ID", sellerId, 0);
                if (index >= 0) {
                    VariantHolder<Object> data = new VariantHolder<Object>();
                    // sg.get fills two record sets; the one at index 1 holds the detail rows read
                    // for EMPL_NAME.
                    data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

                    Object sgKey = new Object[] { shopId, sellerId };

                    if (!sg.get(sgKey, data, errMsg))
                        throw new Exception(errMsg.value);

                    RecordSet dtlRs = ((RecordSet[])data.value)[1];

                    // Names are appended, each followed by a space, so rows "A" and "B" give "A B
                    // ".
                    if (dtlRs.recordCount() > 0) {
                        for (int i = 0; i < dtlRs.recordCount(); i++)
                            sellerName = sellerName
                                    + dtlRs.getRecord(i).getField("EMPL_NAME").getString()
                                    + " ";
                    } else {
                        // A group with no detail rows falls back to the seller rows stored on the
                        // bill itself.
                        RetailBill retailBill = new RMIProxy(Consumer.getDefaultConsumer()
                                .getSession()).newStub(RetailBill.class);
                        VariantHolder<Object> dataBackfill = new VariantHolder<Object>();
                        // retailBill.get here fills five record sets; index 4 holds the rows
                        // carrying SELLER_ID.
                        dataBackfill.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet() };
                        Object key = new Object[] { shopId, rlbNum};

                        if (!retailBill.get(key, dataBackfill, errMsg))
                            throw new Exception(errMsg.value);

                        RecordSet slrRs = ((RecordSet[])dataBackfill.value)[4];
                        if (slrRs.recordCount() > 0) {
                            // Seller ids already named are tracked by int value, so ids 7, 7, 9
                            // trigger two personnel lookups and two names, not three.
                            List<Integer> slrList = new ArrayList<Integer>();
                            for (int i = 0; i < slrRs.recordCount(); i++) {
                                BigDecimal slrId = slrRs.getRecord(i).getField("SELLER_ID").getNumber();
                                if (!slrList.contains(slrId.intValue())) {
                                    slrList.add(slrId.intValue());
                                    if (!prsnl.get(slrId, prsnlData, errMsg))
                                        throw new Exception(errMsg.value);

                                    RecordSet prsnlRs = (RecordSet)prsnlData.value;
                                    sellerName = sellerName
                                            + prsnlRs.getRecord(0).getField("FULL_NAME").getString()
                                            + " ";
                                }
                            }
                        }
                    }
                } else {
                    // On this path the single personnel name replaces sellerName rather than being
                    // appended.
                    if (!prsnl.get(sellerId, prsnlData, errMsg))
                        throw new Exception(errMsg.value);

                    RecordSet prsnlRs = (RecordSet)prsnlData.value;
                    sellerName = prsnlRs.getRecord(0).getField("FULL_NAME").getString();
                }
            }

            // The payment total and EXPD_VAL are fetched only when both the shop id and the bill
            // number are present.
            if ((shopId != null) && (rlbNum != null)) {
                RetailBill retail = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(RetailBill.class);

                VariantHolder<Object> data = new VariantHolder<Object>();
                // This call fills three record sets; index 2 holds the payment rows.
                data.value = new TransientRecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet() };

                VariantHolder<String> errMsg = new VariantHolder<String>();

                if (!retail.get(new Object[] {shopId, rlbNum}, data, errMsg))
                    throw new Exception(errMsg.value);

                RecordSet payDs = ((RecordSet[])data.value)[2];
                // The payment mode table maps each PAY_MODE_ID to its PAY_MODE_CODE; payment rows
                // whose id is not in it are skipped.
                RecordSet pmRecordSet = PaymentModeHelper.getRecordSet();
                for (int i = 0; i < payDs.recordCount(); i++) {
                    BigDecimal payModeId = payDs.getRecord(i).getField("PAY_MODE_ID").getNumber();
                    int index = pmRecordSet.locate(0, "PAY_MODE_ID", payModeId, 0);
                    if (index >= 0) {
                        String payModeCode = pmRecordSet.getRecord(index).getField("PAY_MODE_CODE").getString();
                        // Only codes "BC" and "CS" count toward PAY_VAL: rows BC 30, CS 20 and
                        // another code 50 give 50.
                        if (payModeCode.equals("BC")) {
                            payVal = payVal.add(payDs.getRecord(i).getField("PAY_VAL").getNumber());
                        } else if (payModeCode.equals("CS")) {
                            payVal = payVal.add(payDs.getRecord(i).getField("PAY_VAL").getNumber());
                        }
                    }
                }

                RlbPrintExt rlbPrintExt = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(RlbPrintExt.class);
                // rlbPrintExt.get fills a single record set, so the three-set array from the bill
                // call is replaced.
                data.value = new TransientRecordSet();

                if (!rlbPrintExt.get(new Object[] {shopId, rlbNum}, data, errMsg))
                    throw new Exception(errMsg.value);

                RecordSet expdDs = (RecordSet)data.value;
                // Only the first returned row supplies EXPD_VAL.
                expdVal = expdDs.getRecord(0).getField("EXPD_VAL").getNumber();
            }

            // SELLER_NAME is written only when some name was built, so with no seller the map
            // keeps whatever value it already had.
            if (sellerName != null && sellerName.length() > 0)
                parameters.put("SELLER_NAME" , sellerName);

            // These five keys are always written, possibly as null for the customer values when no
            // card was given.
            parameters.put("CUST_NAME" , custName);
            parameters.put("PNT_AVL"   , pntVal);
            parameters.put("PNT_ADD_UP", pntAddUp);
            parameters.put("PAY_VAL"   , payVal);
            parameters.put("EXPD_VAL"  , expdVal);
        } catch (Exception e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.getMessage());
        }
    }
}
