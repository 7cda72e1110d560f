package com.jalratro.crosslink.logistics.stocktake.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class StocktakeListFrame extends MasterDetailFrame {
    private JPanel assistInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox assistInputCheckBox;
    private JCheckBox detailAssisInfoCheckBox;

    private boolean detailSyncing=false;

    private JPanel boxRightPanel;

    private Record colorRecord=null;
    private Record blkSpecRecord=null;
    private Record productRecord=null;
    private Record currentBxiRecord=null;
    private Record editionRecord=null;
    private Record locationRecord=null;

    private StorageDataSet bxiDataSet2;
    private TdDataSet detailTdDataSet;
    private boolean allowNegativeQty=false;
    private StorageDataSet uidDataSet;
    private String docType;
    private ConfirmAction confirmAction = new ConfirmAction();
    
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) {
            // Edits made by the frame while syncing detail and UID rows skip all validation so
            // derived columns are not rewritten.
            if (detailSyncing) {
                return;
            }
            if (column.getColumnName().equals("SAT_NUM")) {
                // Any change of assortment number first drops the old SAT_ID, so an empty number
                // leaves the row with no assortment at all.
                dataSet.setAssignedNull("SAT_ID");
                if (newValue.getString().length()==0) {
                    return;
                }
                // Choosing an assortment replaces a block spec; the spec number text is cleared
                // only when a block spec id exists.
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                }
                Record satRecord = SatHelper.getBySatNumber(
                        dataSet.getString("SPEC_GRP_ID"),
                        newValue.getString()
                );
                String egnStr= satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(egnStr,dataSet,"QTY",true);
                dataSet.setBigDecimal("SAT_ID",satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                if (newValue.isNull()||newValue.getString().length()==0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // The UNKNOWN_ID marker is only meaningful while a block spec is set, so
                    // clearing the block spec also clears SAT_ID; a real assortment id is kept.
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                } else {
                    if (blkSpecRecord==null) {
                        VariantHolder productsHolder = new VariantHolder();
                        productsHolder.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(
                                    new Object[] {
                                    dataSet.getString("PROD_CLS_CODE"),
                                    dataSet.getString("COLOR_CODE"),
                                    "#"+newValue.getString(),
                                    dataSet.getString("EDITION")
                                    },
                                    false, null,
                                    productsHolder,
                                    message)) {
                                throw new Exception((String)message.value);
                            }

                            blkSpecRecord= ((RecordSet)productsHolder.value).getRecord(0);
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }
                    // The block spec record is consumed once: it is read here and then cleared, so
                    // the next edit looks it up again unless a selection has just set it.
                    BigDecimal blkSpecId=blkSpecRecord.getField("SPEC_ID").getNumber();
                    blkSpecRecord = null;
                    dataSet.setAssignedNull("SAT_NUM");
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // A block spec is stored as a one-entry eigen string "specId=1"; for spec id
                    // 42 it becomes "42=1", which fillInEigenString spreads into the QTY$ columns.
                    String egnStr=blkSpecId+"=1";
                    SpecHelper.fillInEigenString(egnStr,dataSet,"QTY",true);
                    // Global.UNKNOWN_ID in SAT_ID marks a row whose quantities come from a block
                    // spec rather than an assortment; loadRow and the BLK_SPEC_NUM clearing branch
                    // both test for this marker.
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR",egnStr);
                    dataSet.setBigDecimal("BLK_SPEC_ID",blkSpecId);
                }
            } else if (column.getColumnName().startsWith("QTY$")) {
                // A quantity cell edited away from the size-assortment breakdown breaks the link
                // to that assortment (or block spec), so SAT_ID and its display numbers are
                // cleared; a value equal to the stored one, with the same nullness, leaves them in
                // place.
                if (!dataSet.isNull("SAT_ID")) {
                    if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName()))!=0||newValue.isNull()!=dataSet.isNull(column.getColumnName())) {
                        dataSet.setAssignedNull("SAT_ID");
                        dataSet.setAssignedNull("SAT_NUM");
                        if (!dataSet.isNull("BLK_SPEC_ID")) {
                            dataSet.setAssignedNull("BLK_SPEC_NUM");
                        }
                    }
                }
            } else  if (column.getColumnName().equals("BOX")) {
                // Negative box counts are rejected unless allowNegativeQty is set; null is always
                // accepted.
                if (!newValue.isNull()&&!allowNegativeQty&&newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <0) {
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("STL_BXI.BOX"),
                                    0));
                }
            }
        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowNum, ReadWriteRow loadRow) {
            try {
                // A color lookup failure leaves COLOR_CODE unset and does not stop the row from
                // loading.
                loadRow.setString("COLOR_CODE", ColorHelper.getByColorId(loadRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }

            String egnStr=loadRow.getString("EGN_STR");
            SpecHelper.fillInEigenString(egnStr, loadRow, "QTY",true);


            if (loadRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
                // For block-spec rows the spec id is recovered from the part before "=" in
                // EGN_STR, matching the "specId=1" form written on edit; a string with any other
                // leading text makes the BigDecimal parse fail.
                BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
                loadRow.setBigDecimal("BLK_SPEC_ID",blkSpecId);
                loadRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
            } else {
                loadRow.setAssignedNull("BLK_SPEC_ID");
                loadRow.setAssignedNull("BLK_SPEC_NUM");
            }

            // The secondary box dataset is reset with its events off so the reset does not fire
            // listeners while a row is loading or after a store.
            bxiDataSet2.enableDataSetEvents(false);
                try {
                    bxiDataSet2.reset();
                } finally {
                    bxiDataSet2.enableDataSetEvents(true);
                }
        }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally { 
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // Key validation is delegated to the detail dataset so both datasets enforce the same
            // key rules.
            detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }
        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The info panel is refreshed only when it becomes visible; hiding it does no work.
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                refreshAssistPanel();
                refreshDetailView();
            }
        }
    }
    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            assistInputPanel.setVisible(assistInputCheckBox.isSelected());
            if (assistInputPanel.isVisible()) {
                refreshAssistPanel();
            }
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {

            RecordSet products;
            if (dataSet.isNull("PROD_CLS_ID")) {
                products = ProductColorSelectDialog.select(
                        StocktakeListFrame.this,
                        null,
                        false, false);
            } else {
                products = ColorInProductSelectDialog.select(
                        StocktakeListFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"),
                        false);
            }
            if (products != null) {
                Variant newValue;
                // The picked color record is kept so the COLOR_ID change listener can use it
                // without a second lookup; that listener clears it afterwards.
                colorRecord = products.getRecord(0);
                newValue =
                        new Variant(Variant.STRING);
                newValue.
                        setString(
                                colorRecord.
                                        getField("COLOR_CODE").
                                        getString());
                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) throws RemoteException {
            // While a product or product class record is pending from a selection, the color
            // listener does nothing, since that path fills the row itself.
            if (productRecord!=null) {
                return;
            }
            if (currentBxiRecord != null) {
                return;
            }
            if (newValue.isNull()) {
                return;
            }
            try {
                if (colorRecord == null) {
                    // Without a product class a typed color cannot be resolved, so the product
                    // class code is reported as required.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                    }
                    VariantHolder produtColorsHolder = new VariantHolder();
                    VariantHolder message = new VariantHolder();
                    if (ProductColorHelper.get(new Object[] {
                            dataSet.getBigDecimal("PROD_CLS_ID"),
                            newValue.getBigDecimal()},
                            produtColorsHolder, message)) {
                        colorRecord = ((RecordSet)produtColorsHolder.value).getRecord(0);
                    } else {
                        throw new RuntimeException((String)message.value);
                    }
                }
                // A color chosen before the product class fills in the product class columns from
                // the color record.
                if (dataSet.isNull("PROD_CLS_ID")) {
                    dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.
                                          getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                                      colorRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                                      colorRecord.getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID",
                                      colorRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                          colorRecord.getField("QTY_DIGIT").getNumber());
                }
                // The edition is copied from the color record only for single-edition products
                // whose edition is set and differs from the row's current one.
                String edition=
                        !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) &&
                        !colorRecord.getField("EDITION").isNull() &&
                        !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
                        colorRecord.getField("EDITION").getString() : null;
                if (edition!=null) {
                    dataSet.setString("EDITION", edition);
                }
            } finally {
            // The color record is always cleared, even on failure, so a stale selection is never
            // reused on the next edit.
            colorRecord = null;
            }
        }
    }

    private class DetailDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) {
            // 如果删除已经被确认的明细记录, 则同步删除已被确认的UID记录
            if (!detailSyncing&&!(Boolean) detailLoadings.get(detailDataSet)) {
                try {
                    detailSyncing=true;
                    DataRow detailLocator = new DataRow(uidDataSet,"LINE_NUM");
                    detailLocator.setBigDecimal("LINE_NUM",dataSet.getBigDecimal("LINE_NUM"));
                    // The count caps deletions at the line's quantity; a QTY of 0 or less deletes
                    // no UID rows.
                    for(int count=dataSet.getBigDecimal("QTY").intValue();uidDataSet.locate(detailLocator, 32)&&count>0;count--) {
                        uidDataSet.deleteRow();
                    }
                } finally {
                    detailSyncing=false;
                }
            }
        }
    }

    private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.isNull("PROD_CLS_ID")) {
                return null;
            }

            RecordSet products = EditionInProductSelectDialog.select(
                    StocktakeListFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"),
                    false);
            if (products != null) {
                Variant newValue;
                // The picked edition record is stored in editionRecord when a selection is made.
                editionRecord = products.getRecord(0);
                newValue = new Variant(Variant.STRING);
                newValue.setString(editionRecord.getField("EDITION").
                        getString());
                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) throws Exception {
            if (detailSyncing) {
                return;
            }
            // Location numbers are only resolved when the master document uses locations;
            // otherwise the text is kept without a LOC_ID.
            if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
                String locNum=newValue.getString();
                if (locNum.length()==0) {
                    newValue.setNull(1);
                    dataSet.setAssignedNull("LOC_ID");
                } else {
                    // "*" stands for all locations and maps to Global.GLOBAL_ID without a server
                    // lookup.
                    if (locNum.equals("*")) {
                        dataSet.setBigDecimal("LOC_ID",Global.GLOBAL_ID);
                    } else {
                        // A record from the location dialog whose number matches the typed one is
                        // reused; otherwise the location is fetched for the master's warehouse.
                        if (locationRecord==null||!locationRecord.getField("LOC_NUM").getString().equals(locNum)) {
                            Location locationStub = (Location)new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).
                                    newStub(Location.class);
                            VariantHolder locationsHolder = new VariantHolder();
                            locationsHolder.value = new TransientRecordSet();
                            VariantHolder message = new VariantHolder();
                            try {
                                if (!locationStub.
                                        get(
                                        masterDataSet.getBigDecimal("WAREH_ID"),
                                        locNum, locationsHolder, message)) {
                                    throw new Exception((String) message.value);
                                }

                                locationRecord = ((RecordSet) locationsHolder.
                                        value).getRecord(0);
                            } catch (Exception e) {
                                throw new DataAwareException(1004, e.getMessage(), column,
                                        detailTable);
                            }
                        }
                        dataSet.setBigDecimal("LOC_ID",locationRecord.getField("LOC_ID").getNumber());
                    }
                    // The location record is cleared after each use so a later typed number is
                    // always looked up again.
                    locationRecord=null;
                }
            }
        }
    }

    private class DetailDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet locations;
            if ((locations = LocationSelectDialog.select(
                        StocktakeListFrame.this,
                        masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
                // The chosen location is kept so the LOC_NUM change listener can skip its server
                // lookup.
                locationRecord = locations.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(locationRecord.getField("LOC_NUM").getString());
                return newValue;
            }
            return null;
        }
    }

    private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            // In spread view the detail view is not refreshed on each navigation.
            if(!spreadCheckBox.isSelected()) {
                refreshDetailView();
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                             Variant newValue) throws Exception {
            // 根据货号的代码填入相应的货号信息
            if (productRecord!=null) {
                return;
            }
            // When a color or product selection is driving the row, the product class listener
            // leaves the columns to that path.
            if (colorRecord!=null) {
                return;
            }
            if (detailSyncing) {
                return;
            }
            String productClassCode = newValue.getString();
            // An empty product class code clears every dependent column, including extended ones,
            // color and edition.
            if (productClassCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.
                clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A product class record from the selection dialog is reused when its code
                // matches; otherwise the code is looked up, and the typed value is replaced by the
                // canonical code returned.
                if (currentBxiRecord==null||!currentBxiRecord.getField("PROD_CLS_CODE").getString().equals(productClassCode)) {
                    VariantHolder productClassesHolder = new VariantHolder();
                    TransientRecordSet[] productClassSets = new TransientRecordSet[2];
                    productClassSets[0] = new TransientRecordSet();
                    productClassesHolder.value = productClassSets;
                    VariantHolder message = new VariantHolder();
                    if (!ProductClassHelper.get(productClassCode, true,
                                                StocktakeListFrame.this,
                                                productClassesHolder, message)
                        ) {
                        throw new Exception((String) message.value);
                    }

                    currentBxiRecord = ((RecordSet[]) productClassesHolder.value)[0].
                                       getRecord(0);
                    newValue.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
                }
                try {
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                          currentBxiRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_NAME",
                                      currentBxiRecord.getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID",
                                      currentBxiRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                          currentBxiRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setBigDecimal("LST_PRICE",
                                          currentBxiRecord.getField("LST_PRICE").getNumber());
                    DocProductClassColumnsExtender.
                    fillInExtendedColumnValues(docType, (StorageDataSet) dataSet,
                            currentBxiRecord);

                    // Color and edition are filled in only when the product class has exactly one
                    // of them; multi-color or multi-edition classes leave the user's choice alone.
                    BigDecimal colorId=
                            !BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) &&
                            !currentBxiRecord.getField("COLOR_ID").isNull() ?
                            currentBxiRecord.getField("COLOR_ID").getNumber(): null;
                    String edition=
                        !BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString())&&
                        !currentBxiRecord.getField("EDITION").isNull() ?
                        currentBxiRecord.getField("EDITION").getString() : null;
                    if (colorId!=null) {
                        dataSet.setBigDecimal("COLOR_ID",colorId);
                    }
                    if (edition!=null) {
                        dataSet.setString("EDITION", edition);
                    }
                } finally {
                    // The product class record is always cleared so the next edit does a fresh
                    // lookup.
                    currentBxiRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet productClasses;
            if((productClasses
                = ProductClassSelectDialog.select(
                    StocktakeListFrame.this, null, false, false)) != null) {
                // The chosen product class is kept for the PROD_CLS_CODE change listener to apply
                // without a lookup.
                currentBxiRecord =
                    productClasses.getRecord(0);
                Variant newValue =
                    new Variant(Variant.STRING);
                newValue.setString(
                    currentBxiRecord.getField(
                        "PROD_CLS_CODE").getString());
                return newValue;
            }
            return null;
        }
    }

}
