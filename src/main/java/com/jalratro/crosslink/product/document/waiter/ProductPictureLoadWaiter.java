/*
 * Copies one binary picture field from each input row into the stored product data of that row's
 * product class. For each row the class is fetched by PROD_CLS_ID and the picture is set on the
 * first record of the third returned recordset. A record is appended if that set is empty. Class
 * and product deltas then go to ProductClassHome.modify. Any exception marks the transaction for
 * rollback and returns false with errorInfo filled.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductPictureLoadHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Has no fields; each load call uses only its arguments and the class home.
 */
public class ProductPictureLoadWaiter implements ProductPictureLoadHome {
    /**
     * o is cast to a HashMap whose FIELD entry names the binary column read from the input rows
     * and written to the product record; rs is cast to a RecordSet.
     */
    public boolean load(Object o, Object rs, VariantHolder<String> errorInfo) throws
            RemoteException {
        try {
            final HashMap params = (HashMap) o;
            final String field = (String) params.get("FIELD");
            final ProductClassHome classHome = WaiterFactory.
                    getWaiter(ProductClassHome.class);
            VariantHolder vh = new VariantHolder();
            VariantHolder changeOutput = new VariantHolder();
            changeOutput.value = new Object();
            DeltaRecordSet dProdCls = new DeltaRecordSet();
            DeltaRecordSet dProd = new DeltaRecordSet();
            RecordSet rsProdCls = new RecordSet();
            RecordSet rsProd = new RecordSet();
            RecordSet rsProdClsReturn = null;
            RecordSet rsProdReturn = null;
            Record wrecord = null;
            BigDecimal prodClsId = null;
            RecordSet rsProd_src = (RecordSet) rs;
            for (int i = 0; i < rsProd_src.recordCount(); i++) {
                wrecord = rsProd_src.getRecord(i);
                // 取得系列产品和产品主资料
                prodClsId = wrecord.getField("PROD_CLS_ID").getNumber();
                // Each row triggers its own fetch and modify, so several rows for one class update
                // it once per row, and the last row's picture stays.
                if (! (classHome.get(prodClsId,
                                     vh,
                                     (VariantHolder) errorInfo))) {
                    throw new Exception(errorInfo.value);
                }
                rsProdCls = ( (RecordSet[]) vh.value)[0];
                rsProd = ( (RecordSet[]) vh.value)[2];
                dProdCls = new DeltaRecordSet(rsProdCls.getFormat());
                // The product delta uses the format of the product recordset of the class.
                dProd = new DeltaRecordSet(rsProd.getFormat());
                RecordSetHelper.saveToDeltaRecordSet(rsProdCls, dProdCls);
                Record rc = rsProdCls.getRecord(0);
                // An unchanged class still goes into the delta as a pair of clones, appended with
                // tracing off.
                if (dProdCls.recordCount() <= 0) {
                    dProdCls.setTrace(false);
                    dProdCls.append(0, 2, (Record) rc.clone(),
                                          (Record) rc.clone());
                    dProdCls.setTrace(true);
                }
                Record rp = null;
                // Only the first product record receives the picture; an empty product set gets a
                // new record to hold it.
                if (rsProd.recordCount() > 0) {
                    rp = rsProd.getRecord(0);
                } else {
                    rp = rsProd.append();
                }
                rp.getField(field).
                        setBinary(wrecord.getField(field).getBinary());
                rsProd.post();
                RecordSetHelper.saveToDeltaRecordSet(rsProd, dProd);
                // The second delta slot is null, so only the class and product sets are sent, and
                // no result holder is passed.
                if (! (classHome.modify(prodClsId,
                                         new DeltaRecordSet[] {
                                         dProdCls, null, dProd},
                                         changeOutput,
                                         null, 
                                         (VariantHolder) errorInfo))) {
                    throw new Exception(errorInfo.value);
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                                   errorInfo);
            TxUnit.setRollback();
            return false;
        }

    }
}
