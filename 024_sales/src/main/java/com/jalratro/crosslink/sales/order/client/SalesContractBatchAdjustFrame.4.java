package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.InternalFrameEvent;

public class SalesContractBatchAdjustFrame
	extends FunctionFrame
{
	private JTabbedPane tabbedPane;

    private boolean closeOnLoad = true;

    private StorageDataSet resultDataSet;

    private TdDataSet adjustTdSet;

    private HashMap<String,RecordSet[]> recordCache = new HashMap<String,RecordSet[]>();

    private BigDecimal defaultTaxRate;

    private JLabel statusLabel;

    private JdbTable resultTable;
    private JPanel contentPanel;
    private JLabel infoLabel;
    private JLabel captionLabel14;

    private String currentKey = null;
    private boolean busy = false;
    private boolean confirmed = true;
    private boolean bindVendeeOnFreeBxi = false;
    private boolean bindVendeeOnSat = false;
    private String assortedUnitUnbinding = null;
    private boolean changing = false;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    protected void validateResult(DataSet resultDataSet, ReadWriteRow adjustTdSet, ReadRow aRow2) throws Exception {
        if (this.changing) {
            return;
        }

        Component con = this.tabbedPane.getSelectedComponent();

        // Only the result grid and the base worksheet are checked; rows of any other data set pass
        // through unchanged. The guard above skips all checks while the changing flag is set.
        if (resultDataSet == this.resultDataSet) {
            if (adjustTdSet.getString("SLC_NUM").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("SLC_NUM"), this.resultTable);
            }
            if (adjustTdSet.getString("PROD_CODE").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("PROD_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("UNIT_PRICE"), this.resultTable);
            }
            if (adjustTdSet.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("DISC_RATE"), this.resultTable);
            }
            // A missing return rate defaults to 1 and a missing tax rate to 0 instead of being
            // rejected. Price, discount and quantity stay mandatory.
            if (adjustTdSet.isNull("RTNA_RATE")) {
                adjustTdSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (adjustTdSet.isNull("TAX_RATE")) {
                adjustTdSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }
            if (adjustTdSet.isNull("QTY")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("QTY"), this.resultTable);
            }
        }

        //检查基础工作表相关列
        if (resultDataSet == this.adjustTdSet) {
            if (adjustTdSet.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("PROD_CLS_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("COLOR_ID")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("COLOR_CODE"), this.resultTable);
            }
            if (adjustTdSet.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("UNIT_PRICE"), this.resultTable);
            }
            if (adjustTdSet.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("DISC_RATE"), this.resultTable);
            }
            if (adjustTdSet.isNull("RTNA_RATE")) {
                adjustTdSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
            if (adjustTdSet.isNull("TAX_RATE")) {
                adjustTdSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
            }
            if (adjustTdSet.isNull("BOX")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("BOX"), this.resultTable);
            }
            // A row without SAT_ID is only rejected when the confirmed flag is false. With
            // confirmed left at its initial true, such a row falls through and gets its spec
            // string computed from the per-spec QTY columns.
            if (!this.confirmed && adjustTdSet.isNull("SAT_ID")) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("SAT_NUM"), this.resultTable);
            }
            String str = adjustTdSet.getString("EGN_STR");
            // Without SAT_ID the spec string is rebuilt from the SPEC_GRP_ID layout and QTY
            // values. With SAT_ID the stored string is kept, minus any owner binding, so it can be
            // rebound below.
            str = adjustTdSet.isNull("SAT_ID") ? SpecHelper.calculateEigenString(adjustTdSet, "SPEC_GRP_ID", "QTY") :
                    SpecHelper.stripEigenStringOwner(str);
            // An empty spec string means no quantities were entered, so the row is rejected as if
            // EGN_STR were missing.
            if (str.length() == 0) {
                throw new ColumnRequiredException(adjustTdSet.getColumn("EGN_STR"), this.resultTable);
            }
            // UNIT_QTY takes the summed quantity, and it must be set before checkFreeBxi below,
            // which reads it.
            adjustTdSet.setBigDecimal("UNIT_QTY", adjustTdSet.getBigDecimal("QTY$SUM"));

            //绑定合同的所属单位，若合同原先已经绑定过所属单位，则继续使用原先的所属单位，除非允许进行修改
            BigDecimal ownerId = SpecHelper.getEigenStringOwner(adjustTdSet.getString("EGN_STR"));
            // The previous owner is kept when unbinding is not configured (null) or is "N". Under
            // "S" it is kept only when it differs from the current owner; an owner equal to the
            // current one falls through and may be rebound to the vendee.
            if (ownerId != null && (this.assortedUnitUnbinding == null || this.assortedUnitUnbinding.equalsIgnoreCase("N") ||
                                    this.assortedUnitUnbinding.equalsIgnoreCase("S") && ownerId.compareTo(this.ownerId) != 0)) {
                str = SpecHelper.bindEigenStringOwner(str, ownerId);
            }
            else if (adjustTdSet.isNull("SAT_ID")) {
                SpecHelper.checkFreeBxi(adjustTdSet.getBigDecimal("UNIT_QTY"));
                if (this.bindVendeeOnFreeBxi) {
                    str = SpecHelper.bindEigenStringOwner(str, this.adjustTdSet.getBigDecimal("VENDEE_ID"));
                }
            }
            else if (this.bindVendeeOnSat) {
                str = SpecHelper.bindEigenStringOwner(str, this.adjustTdSet.getBigDecimal("VENDEE_ID"));
            }
            adjustTdSet.setString("EGN_STR", str);
        }

        // Validating can switch the selected tab, for example when a required-column exception is
        // raised or focus moves. The tab that was active on entry is restored.
        if (this.tabbedPane.getSelectedComponent() != con) {
            this.tabbedPane.setSelectedComponent(con);
        }
    }
    /**
     * Close button: its caption and tooltip come from DataModel. The icon is loaded only outside
     * design time, so the form designer does not need the resource on its classpath.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), (javax.swing.Icon) null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Closing goes through INTERNAL_FRAME_CLOSING so that the frame's normal close
            // handling runs, rather than disposing of the frame directly.
            fireInternalFrameEvent(InternalFrameEvent.
                                   INTERNAL_FRAME_CLOSING);
        }
    }
    private void checkUserPermission() throws Exception {
        VariantHolder paResult = new VariantHolder();

        // The validation result is stored in closeOnLoad. The detail written to paResult is not
        // used afterwards.
        closeOnLoad = SysUserPaHelper.
                      validate(null, "SALES_CONTRACT_BATCH_ADJUST",
                               Global.UNKNOWN_ID, paResult);
    }
    /**
     * @param byCls  是否按商品类型处理，否则按商品处理。
     */
    private Record loadProductRecord(String docNum, BigDecimal prodId, BigDecimal prodClsId, boolean byCls) throws Exception {
        RecordSet[] recordSets = this.recordCache.get(docNum);

        Record newRcd = null;

        if (recordSets != null) {
            RecordSet rs = (RecordSet) recordSets[1];
            for (int i = 0; i < rs.recordCount(); i++) {
                BigDecimal tmpProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
                // A null prodId never matches, so in class mode the search always falls through to
                // the class lookup below.
                if (prodId != null && tmpProdId.compareTo(prodId) == 0) {
                    newRcd = (Record) (rs.getRecord(i)).clone();
                    break;
                }
            }
        }
        else {
            VariantHolder wrsHolder = new VariantHolder();
            wrsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), null};
            VariantHolder vhDescription = new VariantHolder();

            SalesContract salesContract = (SalesContract) new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(SalesContract.class);
            if ( (salesContract.get(new Object[] {this.ownerId, docNum}, wrsHolder, vhDescription) == true)) {
                // The contract is cached only when the fetch succeeds. A failed fetch throws and
                // leaves the cache untouched, so the next call retries.
                this.recordCache.put(docNum, (RecordSet[]) wrsHolder.value);
                RecordSet rs = (RecordSet) (((RecordSet[]) wrsHolder.value)[1]);
                for (int i = 0; i < rs.recordCount(); i++) {
                    BigDecimal tmpProdId = rs.getRecord(i).getField("PROD_ID").getNumber();
                    if (prodId != null && tmpProdId.compareTo(prodId) == 0) {
                        newRcd = (Record) (rs.getRecord(i).
                                           clone());
                        break;
                    }
                }
            }
            else {
                throw new RuntimeException( (String) vhDescription.value);
            }
        }
        if (newRcd == null) {
            recordSets = this.recordCache.get(docNum);
            // This assumes the contract has a master record and at least one product line, since
            // the format of line 0 is used as the template for the new line.
            Record masterRecord = (Record) recordSets[0].getRecord(0);
            RecordFormat prodFormat = (RecordFormat) recordSets[1].getRecord(0).getFormat().clone();
            newRcd = new Record(prodFormat);
            boolean found = false;

            // If another line of the same class exists, it is cloned so that its pricing is
            // reused. The code and name fields below then overwrite the identity part.
            for (int i = 0; i < recordSets[1].recordCount(); i++) {
                BigDecimal tmpClsId = recordSets[1].getRecord(i).getField("PROD_CLS_ID").getNumber();
                if (tmpClsId.compareTo(prodClsId) == 0) {
                    found = true;
                    newRcd = (Record) (recordSets[1].getRecord(i).
                                       clone());
                    break;
                }
            }
            VariantHolder wrsHolder = new VariantHolder();
            VariantHolder vhDescription = new VariantHolder();
            // In class mode only the class id, code and name are set; the product id and spec
            // fields keep whatever the cloned line or empty template held.
            if (byCls) {
                wrsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                                  new TransientRecordSet(), new TransientRecordSet()};
                ProductClass productClass = (ProductClass) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(ProductClass.class);
                if (productClass.get(prodClsId, wrsHolder, vhDescription) == true) {
                    Record srcRecord = ((RecordSet[]) wrsHolder.value)[0].getRecord(0);
                    newRcd.getField("PROD_CLS_ID").setNumber(prodClsId);
                    newRcd.getField("PROD_CLS_CODE").setString(srcRecord.getField("PROD_CLS_CODE").getString());
                    newRcd.getField("PROD_NAME").setString(srcRecord.getField("PROD_NAME").getString());
                }
                else {
                    throw new Exception( (String) vhDescription.value);
                }
            }
            else {
                wrsHolder.value = new TransientRecordSet();
                Product product = (Product) new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession()).newStub(Product.class);
                if (product.get(prodId, wrsHolder, vhDescription) == true) {
                    Record srcRecord = ((RecordSet) wrsHolder.value).getRecord(0);
                    newRcd.getField("PROD_ID").setNumber(prodId);
                    newRcd.getField("PROD_CLS_ID").setNumber(prodClsId);
                    newRcd.getField("PROD_CODE").setString(srcRecord.getField("PROD_CODE").getString());
                    newRcd.getField("PROD_CLS_CODE").setString(srcRecord.getField("PROD_CLS_CODE").getString());
                    newRcd.getField("PROD_NAME").setString(srcRecord.getField("PROD_NAME").getString());
                    newRcd.getField("QTY_DIGIT").setNumber(srcRecord.getField("QTY_DIGIT").getNumber());
                    newRcd.getField("COLOR_ID").setNumber(srcRecord.getField("COLOR_ID").getNumber());
                    newRcd.getField("SPEC_GRP_ID").setString(srcRecord.getField("SPEC_GRP_ID").getString());
                    newRcd.getField("SPEC_ID").setNumber(srcRecord.getField("SPEC_ID").getNumber());
                    newRcd.getField("EDITION").setString(srcRecord.getField("EDITION").getString());
                }
                else {
                    throw new Exception( (String) vhDescription.value);
                }
            }

            if (!found) {
                BigDecimal vendeeId = masterRecord.getField("VENDEE_ID").getNumber();
                // The price scheme type is picked in order: CM when IS_CMS is true, else SP when
                // IS_SPOT is true, else FT.
                String psType = BoolStr.getBoolean(masterRecord.getField("IS_CMS").getString()) ? "CM" :
                                (BoolStr.getBoolean(masterRecord.getField("IS_SPOT").getString()) ? "SP" : "FT");
                String pscType = masterRecord.getField("PSC_TYPE").getString();

                SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SalesPrice.class);

                VariantHolder priceHolder = new VariantHolder();
                priceHolder.value = new PriceValue();
                if ((salesPrice.get(null, vendeeId, psType, pscType,
                                    prodClsId,
                                    priceHolder, vhDescription)) == false) {
                    // When no sales price is found the call fails, unless busy is set. In that
                    // case a zero price, discount 1 and the default tax rate are used so that
                    // batch work can go on.
                    if ( (this.busy == false)) {
                        throw new Exception( (String) vhDescription.value);
                    }
                    else {
                        ( (PriceValue) priceHolder.value).prodClsId = prodClsId;
                        ( (PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).taxRate = this.defaultTaxRate;
                    }
                }

                PsRtRate psRtRate = (PsRtRate) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(PsRtRate.class);
                VariantHolder rateHolder = new VariantHolder();

                if (psRtRate.getByVender(null, vendeeId, pscType,
                                         prodClsId,
                                         rateHolder, vhDescription) == false) {
                    throw new Exception( (String) vhDescription.value);
                }

                BigDecimal warehouseId, pbVendeeId;
                // Key "E" takes the list price from the vendee and its warehouse. Any other key
                // uses the selling unit and its warehouse. A missing warehouse falls back to
                // GLOBAL_ID. This dereferences currentKey, so it must be set before any new class
                // is priced.
                if (this.currentKey.equals("E")) {
                    pbVendeeId = vendeeId;
                    warehouseId = masterRecord.getField("VDE_WAREH_ID").isNull() ? Global.GLOBAL_ID :
                                  masterRecord.getField("VDE_WAREH_ID").getNumber();
                }
                else {
                    pbVendeeId = masterRecord.getField("UNIT_ID").getNumber();
                    warehouseId = masterRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID :
                                  masterRecord.getField("VDR_WAREH_ID").getNumber();
                }
                VariantHolder PbPriceHolder = new VariantHolder();
                RetailPrice retailPbPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(RetailPrice.class);
                // The result of the PB retail price lookup is ignored. MK_UNIT_PRICE is set only
                // when a price comes back.
                retailPbPrice.get(pbVendeeId, warehouseId, "PB",
                                  prodClsId,
                                  PbPriceHolder, vhDescription);

                // With no return rate configured, the rate defaults to 1.
                if ( (rateHolder.value == null)) {
                    newRcd.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
                }
                else {
                    newRcd.getField("RTNA_RATE").setNumber( (BigDecimal) rateHolder.value);
                }
                newRcd.getField("UNIT_PRICE").setNumber( ( (PriceValue) priceHolder.value).unitPrice);
                newRcd.getField("DISC_RATE").setNumber( ( (PriceValue) priceHolder.value).discountRate);
                newRcd.getField("FNL_PRICE").setNumber( ( (PriceValue) priceHolder.value).finalPrice);
                newRcd.getField("TAX_RATE").setNumber( ( (PriceValue) priceHolder.value).taxRate);
                if (PbPriceHolder.value != null) {
                    newRcd.getField("MK_UNIT_PRICE").setNumber( ( (PriceValue) PbPriceHolder.value).finalPrice);
                }
            }
        }
        newRcd.getField("QTY").setNumber(BigDecimal.ZERO);
        newRcd.getField("VAL").setNumber(BigDecimal.ZERO);
        return newRcd;
    }

    /**
     * Returns a fresh spec line, with BOX set to 0, matched on class, colour, edition and spec
     * string in record set 2 of the cached contract. A null colour is treated as UNKNOWN_ID, so
     * that it can match the stored lines. It has the same cache-or-fetch behaviour as
     * loadProductRecord.
     */
    private Record loadSpecRecord(String docNum, BigDecimal prodClsId, BigDecimal colorId, String edition, String eigenString) throws Exception {
        if (colorId == null) {
            colorId = Global.UNKNOWN_ID;
        }
        RecordSet[] recordSets = this.recordCache.get(docNum);

        Record newRcd = null;
        int row = -1;

        if (recordSets != null) {
            RecordSet rs = (RecordSet) recordSets[2];
            row = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                            new Object[] {prodClsId, colorId, edition, eigenString},
                            0);
            if (row >= 0) {
                newRcd = (Record) (rs.getRecord(row).clone());
            }
        }
        else {
            VariantHolder wrsHolder = new VariantHolder();
            wrsHolder.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), null};
            VariantHolder vhDescription = new VariantHolder();

            SalesContract salesContract = (SalesContract) new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(SalesContract.class);
            if ( (salesContract.get(new Object[] {this.ownerId, docNum}, wrsHolder, vhDescription) == true)) {
                this.recordCache.put(docNum, (RecordSet[]) wrsHolder.value);
                RecordSet rs = (RecordSet) (((RecordSet[]) wrsHolder.value)[2]);
                row = rs.locate(0, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                new Object[] {prodClsId, colorId, edition, eigenString},
                                0);
                if (row >= 0) {
                    newRcd = (Record) (rs.getRecord(row).clone());
                }
            }
            else {
                throw new RuntimeException( (String) vhDescription.value);
            }
        }
        if (newRcd == null) {
            recordSets = this.recordCache.get(docNum);
            Record masterRecord = (Record) recordSets[0].getRecord(0);
            // The new spec line takes the format of spec line 0, so the contract must already hold
            // at least one spec line.
            RecordFormat prodFormat = (RecordFormat) recordSets[2].getRecord(0).getFormat().clone();
            newRcd = new Record(prodFormat);
            boolean found = false;
            Record productRecord = null;

            for (int i = 0; i < recordSets[1].recordCount(); i++) {
                BigDecimal tmpClsId = recordSets[1].getRecord(i).getField("PROD_CLS_ID").getNumber();
                if (tmpClsId.compareTo(prodClsId) == 0) {
                    found = true;
                    productRecord = (Record) (recordSets[1].getRecord(i).clone());
                    break;
                }
            }
            VariantHolder wrsHolder = new VariantHolder();
            VariantHolder vhDescription = new VariantHolder();
            wrsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                              new TransientRecordSet(), new TransientRecordSet()};
            ProductClass productClass = (ProductClass) new RMIProxy(Consumer.getDefaultConsumer().
                    getSession()).newStub(ProductClass.class);
            if (productClass.get(prodClsId, wrsHolder, vhDescription) == true) {
                Record clsRecord = (Record) (((RecordSet[]) wrsHolder.value)[0].getRecord(0));
                // The product class record fills matching fields first. Pricing is then taken from
                // an existing product line of the class when there is one, so spec lines stay
                // consistent with their product line. Otherwise the class is priced the same way
                // as in loadProductRecord.
                newRcd.copyFrom(clsRecord, null);
            }
            else {
                throw new Exception( (String) vhDescription.value);
            }
            if (found) {
                newRcd.getField("RTNA_RATE").setNumber(productRecord.getField("RTNA_RATE").getNumber());
                newRcd.getField("UNIT_PRICE").setNumber(productRecord.getField("UNIT_PRICE").getNumber());
                newRcd.getField("DISC_RATE").setNumber(productRecord.getField("DISC_RATE").getNumber());
                newRcd.getField("FNL_PRICE").setNumber(productRecord.getField("FNL_PRICE").getNumber());
                newRcd.getField("TAX_RATE").setNumber(productRecord.getField("TAX_RATE").getNumber());
                newRcd.getField("MK_UNIT_PRICE").setNumber(productRecord.getField("MK_UNIT_PRICE").getNumber());
            }
            else {
                BigDecimal vendeeId = masterRecord.getField("VENDEE_ID").getNumber();
                String psType = BoolStr.getBoolean(masterRecord.getField("IS_CMS").getString()) ? "CM" :
                                (BoolStr.getBoolean(masterRecord.getField("IS_SPOT").getString()) ? "SP" : "FT");
                String pscType = masterRecord.getField("PSC_TYPE").getString();

                SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SalesPrice.class);

                VariantHolder priceHolder = new VariantHolder();
                priceHolder.value = new PriceValue();
                if ((salesPrice.get(null, vendeeId, psType, pscType,
                                    prodClsId,
                                    priceHolder, vhDescription)) == false) {
                    if ( (this.busy == false)) {
                        throw new Exception( (String) vhDescription.value);
                    }
                    else {
                        ( (PriceValue) priceHolder.value).prodClsId = prodClsId;
                        ( (PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
                        ( (PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
                        ( (PriceValue) priceHolder.value).taxRate = this.defaultTaxRate;
                    }
                }

                PsRtRate psRtRate = (PsRtRate) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(PsRtRate.class);
                VariantHolder rateHolder = new VariantHolder();

                if (psRtRate.getByVender(null, vendeeId, pscType,
                                         prodClsId,
                                         rateHolder, vhDescription) == false) {
                    throw new Exception( (String) vhDescription.value);
                }
                BigDecimal warehouseId, pbVendeeId;
                if (this.currentKey.equals("E")) {
                    pbVendeeId = vendeeId;
                    warehouseId = masterRecord.getField("VDE_WAREH_ID").isNull() ?
                                  Global.GLOBAL_ID : masterRecord.getField("VDE_WAREH_ID").getNumber();
                }
                else {
                    pbVendeeId = masterRecord.getField("UNIT_ID").getNumber();
                    warehouseId = masterRecord.getField("VDR_WAREH_ID").isNull() ?
                                  Global.GLOBAL_ID : masterRecord.getField("VDR_WAREH_ID").getNumber();
                }
                VariantHolder PbPriceHolder = new VariantHolder();
                RetailPrice retailPbPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(RetailPrice.class);
                retailPbPrice.get(pbVendeeId, warehouseId, "PB",
                                  prodClsId,
                                  PbPriceHolder, vhDescription);

                if ( (rateHolder.value == null)) {
                    newRcd.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
                }
                else {
                    newRcd.getField("RTNA_RATE").setNumber( (BigDecimal) rateHolder.value);
                }
                newRcd.getField("UNIT_PRICE").setNumber( ( (PriceValue) priceHolder.value).unitPrice);
                newRcd.getField("DISC_RATE").setNumber( ( (PriceValue) priceHolder.value).discountRate);
                newRcd.getField("FNL_PRICE").setNumber( ( (PriceValue) priceHolder.value).finalPrice);
                newRcd.getField("TAX_RATE").setNumber( ( (PriceValue) priceHolder.value).taxRate);
                if (PbPriceHolder.value != null) {
                    newRcd.getField("MK_UNIT_PRICE").setNumber( ( (PriceValue) PbPriceHolder.value).finalPrice);
                }
            }
        }

        newRcd.getField("BOX").setNumber(BigDecimal.ZERO);
        return newRcd;
    }
}
