package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;

/**
 * Client frame for goods delivery notes: a master row with detail products, box items (bxiDataSet)
 * and boxes (boxDataSet). Editability of the detail and box-item grids depends on master flags and
 * gdnControl.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
    private JdbTextArea jdbTextArea;
    private JLabel statusLabel2;
    private JLabel warehouseLinkLabel;
    private JLabel infoLabel;
    private JLabel warehouseLabel;
    private JdbComboBox delivModeCombo;
    private JdbTable boxTable;
    private JdbTable bxiTable;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private BoxInputPanel boxInputPanel;
    private StorageDataSet boxDataSet;
    private StorageDataSet delivModeDataSet;
    private StorageDataSet uidDataSet;
    private RecordSet deliveryModeLookup;
    private PropertyListPanel propertyListPanel;
    private TdDataSet bxiDataSet;
    // Record currently being added from the product input panel
    private Record productRecord = null;
    // Record currently being added from the box-item input panel
    private Record currentBxiRecord = null;
    private GdnControl gdnControl = new GdnControl();
    private boolean detailStatusEnabled = true;
    private String cachedValue = null;
    private boolean taxEditable = false;
    private boolean docTaxRateEditableByUnitPrice = false;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private UIDClearAction uidClearAction = new UIDClearAction();

    private class DetailDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet set) {
            // Skip the cascade while it is already running, or while the detail set is being
            // loaded, so that loading rows never removes their identifiers.
            if (deleteSuppressed || (Boolean) detailLoadings.get(detailDataSet)) {
                return;
            }
            try {
                // Set before any deleteRow on uidDataSet so that nested delete events return at
                // the guard above. It is reset in finally even when a delete throws.
                deleteSuppressed = true;
                // Remove the unique identifiers registered for the deleted product
                DataRow uidDataRow = new DataRow(uidDataSet, "PROD_ID");
                uidDataRow.setBigDecimal("PROD_ID", set.getBigDecimal("PROD_ID"));
                // Repeat the locate until no identifier row for this product is left, since one
                // product can own many identifier rows. Each deleteRow moves the cursor, so the
                // locate starts again every pass.
                while (uidDataSet.locate(uidDataRow, 32)) {
                    uidDataSet.deleteRow();
                }
            } finally {
                deleteSuppressed = false;
            }
        }
    }

    protected void prepareConditions() {
        // One picker serves all listed condition fields. Each branch opens a unit or personnel
        // dialog and returns a single string, or a String array when several rows are chosen.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[]{"WAREH_NUM", "FSCL_UNIT_CODE", "LGC_WAREH_NUM", "END_UNIT_CODE", "END_WAREH_NUM",
                             "SRC_DOC_UNIT_CODE", "RCV_UNIT_CODE", "RCV_WAREH_CODE", "RCV_FSCL_UNIT_CODE", "FTCHR_NUM", "DLVR_NUM",
                             "CNGNR_NUM", "OPR_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object value = null;

                if (item.name.equals("WAREH_NUM") || item.name.equals("LGC_WAREH_NUM")) {
                    RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
                            ownerId, "WH", null, true, true);

                    // A null selection means the dialog was cancelled. value then stays null and
                    // the holder keeps its old content.
                    if (selection != null) {
                        if (selection.recordCount() > 1) {
                            value = new String[selection.recordCount()];
                            for (int i = 0; i < selection.recordCount(); ++i) {
                                Record record = selection.getRecord(i);
                                ((String[]) value)[i] = record.getField("UNIT_NUM").getString();
                            }
                        } else {
                            Record record = selection.getRecord(0);
                            value = record.getField("UNIT_NUM").getString();
                        }
                    }
                } else if (item.name.equals("FSCL_UNIT_CODE") || item.name.equals("RCV_UNIT_CODE")) {
                    RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
                            ownerId, null, true, true);

                    if (selection != null) {
                        if (selection.recordCount() > 1) {
                            value = new String[selection.recordCount()];
                            for (int i = 0; i < selection.recordCount(); ++i) {
                                Record record = selection.getRecord(i);
                                ((String[]) value)[i] = record.getField("UNIT_CODE").getString();
                            }
                        } else {
                            Record record = selection.getRecord(0);
                            value = record.getField("UNIT_CODE").getString();
                        }
                    }
                } else if (item.name.equals("END_UNIT_CODE") || item.name.equals("SRC_DOC_UNIT_CODE") || item.name.equals("RCV_FSCL_UNIT_CODE")) {
                    RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
                            ownerId, null, true, true);

                    if (selection != null) {
                        if (selection.recordCount() > 1) {
                            value = new String[selection.recordCount()];
                            for (int i = 0; i < selection.recordCount(); ++i) {
                                Record record = selection.getRecord(i);
                                ((String[]) value)[i] = record.getField("UNIT_CODE").getString();
                            }
                        } else {
                            Record record = selection.getRecord(0);
                            value = record.getField("UNIT_CODE").getString();
                        }
                    }
                } else if (item.name.equals("END_WAREH_NUM") || item.name.equals("RCV_WAREH_CODE")) {
                    RecordSet selection = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
                            ownerId, "WH", null, true, true);

                    if (selection != null) {
                        // The same warehouse dialog feeds two conditions that match on different
                        // keys. The receiving warehouse uses the unit code, the end warehouse uses
                        // the unit number.
                        String fieldName = item.name.equals("RCV_WAREH_CODE") ? "UNIT_CODE" : "UNIT_NUM";
                        if (selection.recordCount() > 1) {
                            value = new String[selection.recordCount()];
                            for (int i = 0; i < selection.recordCount(); ++i) {
                                Record record = selection.getRecord(i);
                                ((String[]) value)[i] = record.getField(fieldName).getString();
                            }
                        } else {
                            Record record = selection.getRecord(0);
                            value = record.getField(fieldName).getString();
                        }
                    }
                } else if (item.name.equals("FTCHR_NUM") || item.name.equals("DLVR_NUM") ||
                        item.name.equals("CNGNR_NUM") || item.name.equals("OPR_NUM")) {
                    RecordSet selection = SysOwnerPersonnelSelectDialog.select(GoodsDeliveryNoteFrame.this,
                            ownerId, "US", null, true, true);

                    if (selection != null) {
                        if (selection.recordCount() > 1) {
                            value = new String[selection.recordCount()];
                            for (int i = 0; i < selection.recordCount(); ++i) {
                                Record record = selection.getRecord(i);
                                ((String[]) value)[i] = record.getField("PRSNL_NUM").getString();
                            }
                        } else {
                            Record record = selection.getRecord(0);
                            value = record.getField("PRSNL_NUM").getString();
                        }
                    }
                }
                // Only write the holder when something was picked. The return value tells the
                // caller whether a pick happened.
                if (value != null) {
                    holder.value = value;
                }
                return value != null;
            }
        });
    }

    protected boolean beforeCancel() {
        // Only a new, unsaved master row can have changed the delivery-mode list, so the list is
        // reloaded from the cached lookup only in that case.
        if (masterDataSet.isEditingNewRow()) {//inserting and cancel
            delivModeDataSet.empty();
            DataSetHelper.loadFromRecordSet(delivModeDataSet, this.deliveryModeLookup);
        }
        return true;
    }
    protected void afterSave() {
        // After a save the delivery-mode list is rebuilt from the lookup and the combo is bound to
        // the description column again.
        delivModeDataSet.empty();
        DataSetHelper.loadFromRecordSet(delivModeDataSet, this.deliveryModeLookup);
        delivModeCombo.setColumnName("DELIV_MODE_DESC");
    }
    public GoodsDeliveryNoteFrame() {
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adjust the frame layout dimension
        setBounds(0, 0, 800, 600);
        pack();

        // Prepare the property-list panel
        propertyListPanel.propertiesPerRow = 2;
        propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Editing any property marks the document as modified, so a save or cancel prompt
                // is offered.
                setModified(true);
            }
        });


        // Add editable checkers
        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                // The price columns follow only fixedUnitPrice. TAX_RATE and TAX also depend on
                // the two tax flags, and REMARKS is always editable. Every other column is locked
                // when the master uses box items, picking, racking, box requirement or box
                // scheduling.
                boolean fixedUnitPrice =  gdnControl.fixedUnitPrice;
                boolean masterBxiEnabled = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
                boolean masterBoxSchd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
                boolean masterPickReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("PICK_REQD"));
                boolean masterRckReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("RCK_REQD"));
                boolean masterBoxReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

                boolean uidAdopted = masterDataSet.isOpen()?BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")):false;
                // rc is true when quantities come from identifiers or a detail status, and no
                // master workflow flag is set. In that case the other columns are read-only.
                boolean rc = (uidAdopted || detailStatusEnabled);
                rc =  rc &&  !masterBxiEnabled &&  !masterPickReqd && !masterRckReqd && !masterBoxReqd;
                boolean detailBoxSchd = masterBoxSchd;
                if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if (columnName.equals("TAX_RATE")) {
                    // The tax rate is locked only when both the unit price is fixed and the
                    // document tax rate follows the unit price.
                    return !(fixedUnitPrice && docTaxRateEditableByUnitPrice);
                } else if (columnName.equals("TAX")) {
                    // Tax is editable only if taxEditable is set and the tax rate is not tied to a
                    // fixed unit price.
                    return !((fixedUnitPrice && docTaxRateEditableByUnitPrice) || !taxEditable);
                } else if (columnName.equals("REMARKS")) {
                    return true;
                } else {
                    return !rc && !detailBoxSchd;
                }
            }
        });
        bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                boolean fixedUnitPrice =  gdnControl.fixedUnitPrice;
                if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if (columnName.equals("TAX_RATE")) {
                    return !(fixedUnitPrice && docTaxRateEditableByUnitPrice);
                }
                return true;
            }
        });

        // Set up the hyperlink controls
        UIHelper.enableHyperlink(warehouseLabel, true);
        UIHelper.enableHyperlink(warehouseLinkLabel, true);
        UIHelper.enableHyperlink(statusLabel2, true);

        // Intercept master and detail data-set events
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        detailDataSet.addEditListener(new DetailDataSetEditListener());

        // Supply the additional listeners
        detailPane.addChangeListener(new ThisDetailPaneChangeListener());
        // Set up the product input panel
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet productSelection) {
                // Input is accepted when the grid is editable or when identifier entry is open. In
                // the second case rows are still added to a grid the user cannot edit.
                if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
                    return;
                }
                // Commit any pending cell edit and post the current row first, so that the locate
                // below sees current data and insertRow does not drop an edit.
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }
                detailTable.getDataSet().post();
                // Prepare the data row for locating the existing detail
                DataRow productDataRow = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulate = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < productSelection.recordCount(); ++i) {
                    // productRecord points to the record now being applied. Listeners on the
                    // detail set may read it while the row is posted, and it is cleared once a row
                    // is merged into an existing one.
                    productRecord = productSelection.getRecord(i);
                    String prodCode =  productRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();
                    boolean located = false;
                    productDataRow.setString("PROD_CODE", prodCode);
                    if (detailDataSet.locate(productDataRow, 32)) {
                        // When a product code already exists and the panel neither adds to nor
                        // replaces quantities, the whole input stops with an "already exists"
                        // error. Rows applied earlier in this loop stay in place.
                        if (!accumulate && !overwrite) {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode));
                        } else {
                            located = true;
                            detailDataSet.editRow();
                            // In accumulate mode the quantity is added, for example an existing 3
                            // plus an input of 2 gives 5. In overwrite mode the input replaces it.
                            // If both are set, accumulate wins.
                            detailDataSet.setBigDecimal("QTY", accumulate? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                            detailDataSet.post();
                            productRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        }
                    }

                    if (!located) {
                        // Insertion may be switched off for the grid. It is allowed for the moment
                        // of this input and restored in finally, even when the post fails.
                        boolean enableInsert = detailDataSet.isEnableInsert();
                        if (!enableInsert) {
                            detailDataSet.setEnableInsert(true);
                        }
                        try {
                            detailDataSet.insertRow(false);
                            // The record is set again after insertRow, because insert listeners
                            // may have cleared it.
                            productRecord = productSelection.getRecord(i);
                            detailDataSet.setString("PROD_CODE", prodCode);
                            detailDataSet.setBigDecimal("QTY", qty);
                            detailDataSet.post();
                        } finally {
                            if (!enableInsert) {
                                detailDataSet.setEnableInsert(false);
                            }
                        }
                    }
                }
            }
        };
        // Identifiers entered in the panel are checked against and stored in uidDataSet by
        // PROD_UID. The delete listener above removes them by PROD_ID.
        productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
        productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "QTY");
        productInputPanel.setDocType("GDN");
        productInputPanel.setUIDOpen(false);
        productInputPanel.setUIDOnly(false);
        // Set up the box-item input panel
        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet productSelection) {
                if (!bxiTable.isEditable()) {
                    return;
                }
                bxiDataSet.post();
                // Prepare the data row for locating the existing box item
                DataRow bxiDataRow = new DataRow(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
                boolean accumulate = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < productSelection.recordCount(); ++i) {
                    currentBxiRecord = productSelection.getRecord(i);
                    String prodClsCode =  currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
                    String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
                    String edition = currentBxiRecord.getField("EDITION").getString();
                    String egnStr = currentBxiRecord.getField("EGN_STR").getString();
                    String satNum = currentBxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal box = currentBxiRecord.getField("BOX").getNumber();

                    boolean located = false;
                    bxiDataRow.setString("PROD_CLS_CODE", prodClsCode);
                    bxiDataRow.setBigDecimal("COLOR_ID", colorId);
                    bxiDataRow.setString("EDITION", edition);
                    bxiDataRow.setString("EGN_STR", egnStr);
                    if (bxiDataSet.locate(bxiDataRow, 32)) {
                        if (!accumulate && !overwrite) {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr));
                        } else {
                            located = true;
                            bxiDataSet.editRow();
                            // Accumulate adds to the box count, for example 4 plus 1 gives 5, and
                            // overwrite replaces it.
                            bxiDataSet.setBigDecimal("BOX", accumulate? bxiDataSet.getBigDecimal("BOX").add(box) : box);
                            bxiDataSet.post();
                            bxiDataSet.goToRow(bxiDataSet.getRow());
                        }
                    }
                    if (!located) {
                        bxiDataSet.insertRow(false);
                        currentBxiRecord = productSelection.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        currentBxiRecord = productSelection.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", egnStr);

                        // Set the product description fields according to eigen string
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                        }

                        // Set the input box count
                        bxiDataSet.setBigDecimal("BOX", box);
                        bxiDataSet.post();
                    }
                }
            }
        };
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet boxSelection) {
                if (!boxTable.isEditable()) {
                    return;
                }
                // Post any pending box row first. Every selected box is inserted as a new row
                // without a duplicate check. Rows after the first are not posted here, since each
                // insertRow posts the row before it.
                boxDataSet.post();
                for (int i = 0; i < boxSelection.recordCount(); ++i) {
                    String boxCode = boxSelection.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal box = boxSelection.getRecord(i).getField("BOX").getNumber();
                    boxDataSet.insertRow(false);
                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("BOX",  box);
                }
            }
        };
    }

}
