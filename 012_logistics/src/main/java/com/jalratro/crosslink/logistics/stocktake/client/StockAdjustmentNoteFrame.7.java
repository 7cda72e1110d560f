package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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

public class StockAdjustmentNoteFrame extends MasterDetailFrame {
    private boolean filling = false;

    private TdDataSet detailTdDataSet;

    private Record warehRecord = null;

    private Record productRecord = null;

    private Record productClassRecord = null;

    private Record batchRecord = null;

    private Record locationRecord = null;
    private String extenderKey;
    private Record bxiRecord = null;
    private Record boxRecord2 = null;

    private boolean allowNegativeBox = false;

    private ConfirmAction confirmAction = new ConfirmAction();
    private CheckAction checkAction = new CheckAction();
    private JCheckBox spreadCheckBox;
    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox detailAssisCheckBox;
    private JPanel contentPanel;
    private JPanel detailAssisInputPanel;
    private PssInfoPanel pssInfoPanel;
    private StorageDataSet adjustDataSet;



    private class DataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    StockAdjustmentNoteFrame.this, dataSet
                            .getBigDecimal("UNIT_ID"), "WH", null,
                    false, true, "STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
                warehRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(recordSet.getRecord(0).getField("UNIT_NUM")
                        .getString());

                return value;
            }

            return null;
        }

    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(
                        StockAdjustmentNoteFrame.this,
                        null, false,
                        false
                );
            } else {
                recordSet = ColorInProductSelectDialog.select(
                        StockAdjustmentNoteFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false
                );
            }

            if (recordSet != null) {
                bxiRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(bxiRecord.getField("COLOR_CODE").getString());

                return value;
            }

            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant value)
                throws RemoteException {
            // Runs only when the code was typed, not picked: no product or product class record is
            // pending, so the color must be looked up against the row's product class.
            if (productRecord == null && productClassRecord == null
                    && !value.isNull()) {
                // A record chosen in the color dialog is used as is; with none, the product class
                // must already be set, or the edit fails as a required PROD_CLS_CODE.
                if (bxiRecord == null) {
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataSet
                                .getColumn("PROD_CLS_CODE"));
                    }

                    VariantHolder recordSetHolder = new VariantHolder();
                    VariantHolder errorMsgHolder = new VariantHolder();

                    // prodClsId, colorId
                    if (!ProductColorHelper.get(new Object[]{
                                    dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()},
                            recordSetHolder, errorMsgHolder)) {
                        throw new RuntimeException((String) errorMsgHolder.value);
                    }

                    // The lookup's first record stands in for a dialog pick, so the rest of this
                    // method handles typed and picked colors the same way.
                    bxiRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                }

                // The finally below clears bxiRecord even when a set fails, so a stale pick is
                // never applied to a later edit.
                try {
                    // Product class fields are copied from the color record only when the row has
                    // no class yet; an existing class is never overwritten here.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", bxiRecord.getField(
                                "PROD_CLS_CODE").getString());
                        dataSet
                                .setString("PROD_NAME", bxiRecord.getField(
                                        "PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", bxiRecord.getField(
                                "SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField(
                                "QTY_DIGIT").getNumber());
                    }

                    // The edition is copied only when the color record has a single, non-null
                    // edition that differs from the row's; multi-edition colors leave EDITION
                    // untouched.
                    String edition = (BoolStr.getBoolean(bxiRecord.getField(
                            "MULTI_EDITION").getString())
                            || bxiRecord.getField("EDITION").isNull() || (bxiRecord
                                    .getField("EDITION").getString().equals(dataSet
                                            .getString("EDITION")))) ? null : bxiRecord.getField(
                                                    "EDITION").getString();

                    if (edition != null) {
                        dataSet.setString("EDITION", edition);
                    }
                } finally {
                    bxiRecord = null;
                }
            }
        }

    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.isNull("PROD_CLS_ID")) {
                return null;
            } else {
                RecordSet recordSet = EditionInProductSelectDialog.select(
                        StockAdjustmentNoteFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false
                );
                if (recordSet != null) {
                    batchRecord = recordSet.getRecord(0);

                    Variant value = new Variant(Variant.STRING);
                    value
                            .setString(batchRecord.getField("EDITION")
                                    .getString());

                    return value;
                }
            }

            return null;
        }
    }

    private class DetailDataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Location numbers are checked only when the master note adopts locations, and never
            // while rows are being filled in bulk.
            if (filling
                    || !BoolStr.getBoolean(masterDataSet
                            .getString("LOC_ADOPTED"))) {
                return;
            }

            // An empty location number is stored as null and clears LOC_ID, so a blank cell never
            // keeps an old location.
            if (value.getString().length() == 0) {
                value.setNull(1);

                dataSet.setAssignedNull("LOC_ID");
            } else {

                // A record from the location dialog is reused only if its LOC_NUM still equals the
                // typed value; otherwise the number is looked up in the master's warehouse.
                if (locationRecord == null
                        || !locationRecord.getField("LOC_NUM").getString()
                                .equals(value.getString())) {
                    Location location = (Location) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(Location.class);

                    VariantHolder recordSetHolder = new VariantHolder();

                    recordSetHolder.value = new TransientRecordSet();

                    VariantHolder errorMsgHolder = new VariantHolder();

                    try {
                        // warehId, locNum
                        if (!location.get(masterDataSet.getBigDecimal("WAREH_ID"),
                                value.getString(), recordSetHolder, errorMsgHolder)) {
                            throw new Exception((String) errorMsgHolder.value);
                        }

                        locationRecord = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                    } catch (Exception e) {
                        // Lookup failures are rethrown as a data-aware error tied to this column
                        // and the detail table, with code 1004.
                        throw new DataAwareException(
                                1004, e
                                .getMessage(), column, detailTable);
                    }
                }

                dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
                        "LOC_ID").getNumber());

                // Cleared after use so the next edit does not see this pick.
                locationRecord = null; // clear
            }
        }
    }

    private class DetailDataSetLocNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = LocationSelectDialog.select(
                    StockAdjustmentNoteFrame.this, masterDataSet
                            .getBigDecimal("WAREH_ID"), null, false,
                    false
            )) != null) {
                locationRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(locationRecord.getField("LOC_NUM").getString());

                return value;
            }

            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Skipped while a product or color pick is being applied, since those paths set the
            // product class fields themselves, and while filling.
            if (productRecord != null || bxiRecord != null || filling) {
                return;
            }

            String prodClsCode = value.getString();

            // Clearing the code clears every field derived from the class, including extended
            // columns, color and edition.
            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");

                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        extenderKey, (StorageDataSet) dataSet);

                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A record picked in a dialog is used directly; a typed code is resolved first and
                // the value is replaced by the canonical PROD_CLS_CODE from the lookup.
                if (productClassRecord == null) {
                    VariantHolder recordSetArrayHolder = new VariantHolder();

                    recordSetArrayHolder.value = new TransientRecordSet[]{
                        new TransientRecordSet(), null};

                    VariantHolder errorMsgHolder = new VariantHolder();

                    if (!ProductClassHelper.get(prodClsCode, true,
                            StockAdjustmentNoteFrame.this, recordSetArrayHolder,
                            errorMsgHolder)) {
                        throw new Exception((String) errorMsgHolder.value);
                    }

                    productClassRecord = ((RecordSet[]) recordSetArrayHolder.value)[0]
                            .getRecord(0);

                    value.setString(productClassRecord.getField("PROD_CLS_CODE")
                            .getString());
                }

                try {
                    dataSet.setBigDecimal("PROD_CLS_ID",
                            productClassRecord.getField("PROD_CLS_ID")
                                    .getNumber());
                    dataSet.setString("PROD_NAME", productClassRecord.getField(
                            "PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID", productClassRecord.getField(
                            "SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", productClassRecord
                            .getField("QTY_DIGIT").getNumber());

                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            extenderKey, (StorageDataSet) dataSet,
                            productClassRecord);

                    // Color and edition are defaulted only when the class has exactly one non-null
                    // value; otherwise the row's current values stay.
                    BigDecimal colorId = (BoolStr
                            .getBoolean(productClassRecord.getField("MULTI_COLOR")
                                    .getString())
                            || productClassRecord.getField("COLOR_ID")
                                    .isNull()) ? null : productClassRecord
                                            .getField("COLOR_ID").getNumber();

                    String edition = (BoolStr
                            .getBoolean(productClassRecord.getField(
                                    "MULTI_EDITION").getString())
                            || productClassRecord.getField("EDITION").isNull()) ? null
                                    : productClassRecord.getField("EDITION").getString();

                    if (colorId != null) {
                        dataSet.setBigDecimal("COLOR_ID", colorId);
                    }
                    if (edition != null) {
                        dataSet.setString("EDITION", edition);
                    }
                } finally {
                    productClassRecord = null;
                }
            }
        }

    }
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            // Both actions hand themselves to runAction, which decides by the action instance what
            // to run.
            runAction(confirmAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            runAction(checkAction);
        }
    }
    private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            // With spreading off, each row move sends a scope event so dependent panels follow the
            // current detail row.
            if (!spreadCheckBox.isSelected()) {
                sendScopeEvent();
            }
        }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
        @Override
        public void dataStored(StoreEvent event) {
            // Events are switched off during the reset so clearing adjustDataSet does not fire
            // listeners mid-store; the finally turns them back on even if reset fails.
            adjustDataSet.enableDataSetEvents(false);
            try {
                adjustDataSet.reset();
            } finally {
                adjustDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        @Override
        public void loadRow(int rowNum, ReadWriteRow readWriteRow) {
            try {
                // A color that cannot be resolved leaves COLOR_CODE unset instead of stopping the
                // row load.
                readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).
                        getField("COLOR_CODE").getString());
            } catch (Exception ex) {}
            String egnStr = readWriteRow.getString("EGN_STR");

            SpecHelper.fillInEigenString(egnStr, readWriteRow, "QTY", true);

            // An unknown SAT id marks a single-spec row: its eigen string starts with the spec id
            // before "=", e.g. "123=1" gives spec 123.
            if (readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
                readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
                readWriteRow.setString("BLK_SPEC_NUM",
                                       SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
                readWriteRow.setAssignedNull("BXI_UNIT_CODE");
            } else {
                readWriteRow.setAssignedNull("BLK_SPEC_ID");
                readWriteRow.setAssignedNull("BLK_SPEC_NUM");
            }
            // adjustDataSet is reset after each loaded row with events off, for the same reason as
            // after a store.
            adjustDataSet.enableDataSetEvents(false);
            try {
                adjustDataSet.reset();
            } finally {
                adjustDataSet.enableDataSetEvents(true);
            }
        }
    }
    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            detailAssisInputPanel.setVisible(detailAssisInputCheckBox.isSelected());

            if (detailAssisInputPanel.isVisible()) {
                refreshAssisPanel();
            }
        }
    }

    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisCheckBox.isSelected());

            if (pssInfoPanel.isVisible()) {
                refreshAssisPanel();
                sendScopeEvent();
            }
        }
    }
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (filling) {
                return;
            }
            // Entering a SAT number drops the previous SAT id first, so an empty or failing number
            // leaves the row with no SAT.
            if (column.getColumnName().equals("SAT_NUM")) {
                dataSet.setAssignedNull("SAT_ID");

                if (value.getString().length() == 0) {
                    return;
                }

                // A single-spec row loses its spec number when a SAT replaces it.
                if (!dataSet.isNull("BLK_SPEC_ID")) {
                    dataSet.setAssignedNull("BLK_SPEC_NUM");
                }

                Record satRecord = SatHelper.getBySatNumber(
                        dataSet.getString("SPEC_GRP_ID"),
                        value.getString());

                String egnStr = satRecord.getField("EGN_STR").getString();

                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);

                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                // Clearing the spec number also clears SAT_ID when it was only the single-spec
                // marker, leaving a real SAT in place.
                if (value.isNull() || value.getString().length() == 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                    return;
                }
                // The spec number is resolved as a product number prefixed with "#" within the
                // row's class, color and edition; a lookup error becomes a DataSetException.
                if (boxRecord2 == null) {
                    VariantHolder recordSetHolder = new VariantHolder();

                    recordSetHolder.value = new TransientRecordSet();

                    VariantHolder errorMsgHolder = new VariantHolder();

                    try {
                        // prodClsCode, colorCode, prodNum, edition
                        if (!ProductHelper
                            .getByNumber(
                                    new Object[]{
                                    dataSet.getString("PROD_CLS_CODE"),
                                    dataSet.getString("COLOR_CODE"),
                                    "#" + value.getString(),
                                    dataSet.getString("EDITION")}, false,
                            null,
                            recordSetHolder, errorMsgHolder)) {
                            throw new Exception((String) errorMsgHolder.value);
                        }

                        boxRecord2 = ((RecordSet) recordSetHolder.value)
                                .getRecord(0);
                    } catch (Exception e) {
                        throw new DataSetException(e.getMessage());
                    }
                }
                BigDecimal specId = boxRecord2.getField("SPEC_ID").getNumber();
                boxRecord2 = null;

                // SAT_NUM and BLK_SPEC_ID are cleared before the new quantities are filled; the
                // spec id is set again afterwards.
                dataSet.setAssignedNull("SAT_NUM");
                dataSet.setAssignedNull("BLK_SPEC_ID");

                // The row becomes one unit of this spec, e.g. spec 45 gives the eigen string
                // "45=1".
                String newEgnStr = specId + "=1";
                SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY", true);
                // a single-spec row is marked by the unknown SAT id
                dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                dataSet.setString("EGN_STR", newEgnStr);
                dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                dataSet.setAssignedNull("BXI_UNIT_CODE");

            } else if (column.getColumnName().startsWith("QTY$")) {
                // Changing any size quantity by value or nullness breaks the match with the chosen
                // SAT, so the SAT and its number are cleared.
                if (!dataSet.isNull("SAT_ID")
                    && (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0
                    || value.isNull() != dataSet.isNull(column.getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");
                    if (!dataSet.isNull("BLK_SPEC_ID")) {
                        dataSet.setAssignedNull("BLK_SPEC_NUM");
                    }
                }
            } else if (column.getColumnName().equals("BOX") && !value.isNull()) {
                // BOX may be negative only when allowNegativeBox is set; otherwise values below
                // zero are rejected.
                if (!allowNegativeBox && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("SAN_BXI.BOX"), 0));
                }
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

        @Override
        public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
            // Key checks for these rows are delegated to the detail dataset's own validator so
            // both apply the same rule.
            detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
        }
    }
}
