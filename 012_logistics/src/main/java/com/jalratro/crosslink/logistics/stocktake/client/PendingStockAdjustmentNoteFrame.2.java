package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.TooManyListenersException;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Client frame for a stock adjustment note with three detail grids: products (detailDataSet),
 * product batch lines (bxiDataSet) and boxes (boxDataSet). Each grid has its own input panel, and
 * when the note adopts locations, each takes its location from its own location panel.
 */
public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {


    private TdDataSet bxiDataSet;
    private TdDataSet spreadDataSet;

    /**
     * Starts as Global.UNKNOWN_ID so that the first call to refreshWarehouseScope compares against
     * a value no real warehouse id matches.
     */
    private BigDecimal lastWarehId = Global.UNKNOWN_ID;
    /**
     * Selects which warehouses go into the unit scope: "W" uses only the note's warehouse, "D"
     * does the same when a warehouse is set, and "C" stops warehouse changes from forcing a
     * rebuild. Any other value uses all of the owner's warehouses.
     */
    private String filterText = "";

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private JLabel boxLabel;
    private JdbTable boxTable;
    private JLabel bxiLineCountValueLabel;
    private JdbTable bxiTable;
    private JCheckBox spreadCheckBox;
    private JCheckBox assisInfoCheckBox;
    private JdbButton jdbButton;
    private ProductInputPanel productInputPanel;
    private LocationInputPanel locationInputPanel;
    private PssInfoPanel pssInfoPanel;
    private StorageDataSet boxDataSet;
    private StorageDataSet storageDataSet;
    private ProductBxiInputPanel productBxiInputPanel;
    private LocationInputPanel bxiLocationPanel;
    private BoxInputPanel boxInputPanel;
    private LocationInputPanel boxLocationPanel;

    /**
     * Rebuilds the unit scope of the info and input panels when the warehouse changes.
     */
    private void refreshWarehouseScope() {
    	// A note with no warehouse counts as UNKNOWN_ID, so clearing the warehouse is still seen
    	// as a change by the comparison below.
    	BigDecimal warehId = Global.UNKNOWN_ID;
    	if(!masterDataSet.isNull("WAREH_ID")){
    		warehId = masterDataSet.getBigDecimal("WAREH_ID");

    	}

        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                getEnv("OWNER_ID");

        boolean refreshion = false;

        // An empty scope means this is the first call, so the owner company is added once here and
        // a rebuild is forced whatever the filter is.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            refreshion = true;
        } else if (warehId.compareTo(lastWarehId) != 0 && !filterText.equals("C")) {
            refreshion = true;
        }

        if (refreshion) {
            // The old warehouses are dropped before new ones are added, so the scope never holds
            // the previous warehouse alongside the new one.
            pssInfoPanel.removeWarehouses(ownerId);


            if (filterText.equals("W") || (filterText.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[] {masterDataSet.getBigDecimal("WAREH_ID")});
            } else {
                pssInfoPanel.addWarehouses(ownerId);
            }


            // The info panel's scope must be refreshed first, because both input panels are then
            // given that same scope object.
            pssInfoPanel.refreshUnitScope();

            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();

            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();

            // The unit is set only when there is a current row, either an existing one or a new
            // row being edited. Otherwise reading WAREH_ID would have no row to read from.
            if ((!masterDataSet.isEmpty()) ||
                masterDataSet.isEditingNewRow()) {
                if (!masterDataSet.isNull("WAREH_ID")) {
                    pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                    productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                    productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));

                }
            }
        }

        // This is recorded even when nothing was rebuilt, so the next call compares against the
        // latest warehouse and not the one from the last rebuild.
        lastWarehId = warehId;
    }

    /**
     * Sends the focused row's key to the info panel, but only when the assistant info box is
     * ticked. In spread view the key is class, colour and edition taken from spreadDataSet;
     * otherwise it is the product id of the current detail row.
     */
    private void sendSelectionEvent() {
        if (assisInfoCheckBox.isSelected()) {
            HashMap map = new HashMap();

            if (spreadCheckBox.isSelected()) {
                map.put("PROD_CLS_ID", spreadDataSet.getBigDecimal("PROD_CLS_ID"));
                map.put("COLOR_ID", spreadDataSet.getBigDecimal("COLOR_ID"));
                map.put("EDITION", spreadDataSet.getString("EDITION"));
            } else {
                map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(map);
        }
    }


    public PendingStockAdjustmentNoteFrame() {
       try {
             // Errors from jbInit are only printed, so the frame still opens even if a listener or
             // data set failed to set up.
             try {
                 jbInit();
             } catch (TooManyListenersException ex1) {
                 ex1.printStackTrace();
             }
         } catch (DataSetException ex1) {
             ex1.printStackTrace();
         }
        setBounds(0, 0, 800, 600);
        pack();

        // Chains focus so that entering a location moves the cursor straight to the matching item
        // input panel.
        locationInputPanel.setNextComponent(productInputPanel);
        bxiLocationPanel.setNextComponent(productBxiInputPanel);
        boxLocationPanel.setNextComponent(boxInputPanel);

        productInputPanel.quantityLoader =
                new com.jalratro.crosslink.assistant.client.
                ProductInputPanel.QuantityLoadable() {
            // Returns the quantity already entered for prodId, or null if the product has no row
            // yet or its QTY is empty. When locations are adopted, only rows at the location
            // currently chosen in the panel count.
            public BigDecimal load(BigDecimal prodId) {
                Variant temp = new Variant();
                BigDecimal locId = null;

                // This reads LOC_ID from the location panel without a null check, unlike the input
                // listener, which first checks that a location has been chosen.
                if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
                    locId = locationInputPanel.getLocationData().getField(
                        "LOC_ID").getNumber();
                }

                for (int i = 0; i < detailDataSet.getRowCount(); i++) {
                    if (locId != null) {
                        detailDataSet.getVariant("LOC_ID", i, temp);
                        if (temp.getBigDecimal().compareTo(locId) != 0) {
                            continue;
                        }
                    }

                    detailDataSet.getVariant("PROD_ID", i, temp);
                    if (temp.getBigDecimal().compareTo(prodId) == 0) {
                        Variant quantity = new Variant();
                        detailDataSet.getVariant("QTY", i, quantity);

                        return quantity.isNull() ? null :
                                quantity.getBigDecimal();
                    }
                }

                return null;
            }
        };

        productInputPanel.listener =
                new com.jalratro.crosslink.assistant.client.
                ProductInputListener() {
            // Adds the scanned product records to the detail grid. A product already present,
            // matched by code and also by location when locations are adopted, is either added to,
            // overwritten, or rejected, depending on the panel's mode.
            public void input(RecordSet records) {
                if (!detailTable.isEditable()) {
                    return;
                }

                Boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
                String locNum = null;

                // When locations are adopted a location must be chosen first; otherwise the whole
                // batch is refused with a message and nothing is changed.
                if (locAdopted) {
                    if (locationInputPanel.getLocationData() == null) {
                        JOptionPane.showMessageDialog(
                                PendingStockAdjustmentNoteFrame.this,
                                MessageFormat.format(DataModel.getDefault().
                                                     getSentence(
                                                             "MSG_FIELD_IS_REQUIRED"),
                                                     DataModel.getDefault().
                                                     getCaption(
                                "WAREH_LOC.LOC_NUM")),
                                getTitle(), JOptionPane.ERROR_MESSAGE);

                        return;
                    }

                    locNum = locationInputPanel.getLocationData().getField(
                            "LOC_NUM").getString();
                }

                // A cell edit that is still open is committed and posted first, so the locate
                // below also sees the value being typed.
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }

                detailTable.getDataSet().post();

                Variant v = null;
                DataRow row = null;

                if (locAdopted) {
                    row = new DataRow(detailDataSet,
                                      new String[] {"PROD_CODE", "LOC_NUM"});
                } else {
                    row = new DataRow(detailDataSet,
                                      new String[] {"PROD_CODE"});
                }

                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); i++) {
                    productRecord = records.getRecord(i);

                    String prodCode = productRecord.getField("PROD_CODE").
                                      getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();

                    boolean has = false;

                    row.setString("PROD_CODE", prodCode);

                    if (locAdopted) {
                        row.setString("LOC_NUM", locNum);
                    }

                    // Option 32 is passed straight to DataSet.locate as its search option.
                    if (detailDataSet.locate(row, 32)) {
                        // In accumulative mode the scanned quantity is added to the stored one,
                        // for example 5 + 3 = 8. In overwrite mode the stored quantity is
                        // replaced, giving 3. If neither mode is on, a duplicate throws and the
                        // remaining records are not processed.
                        if (accumulative || overwrite) {
                            has = true;

                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY",
                                                        accumulative ?
                                                        detailDataSet.
                                    getBigDecimal(
                                    "QTY").add(qty) : qty);
                            detailDataSet.post();
                            productRecord = null;

                            detailDataSet.goToRow(detailDataSet.getRow());

                            continue;
                        }

                        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_OBJECT_HAS_EXISTED"),
                                DataModel.getDefault().
                                getCaption(
                                "PRODUCT.PROD_CODE"),
                                prodCode));
                    }

                    if (!has) {
                        // A new row is inserted but left unposted here. It is posted by the next
                        // post call or by the next insertRow moving off it.
                        detailDataSet.insertRow(false);
                        productRecord = records.getRecord(i);

                        detailDataSet.setString("PROD_CODE", prodCode);
                        detailDataSet.setBigDecimal("QTY", qty);

                        if (locAdopted) {
                            detailDataSet.setString("LOC_NUM", locNum);
                        }
                    }
                }

                v = null;
                row = null;
            }
        };

        productBxiInputPanel.quantityLoader =
                new com.jalratro.crosslink.assistant.client.
                ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
                null, null, null, null, null,
                new ProductBxiInputPanel.QuantityRowFilterable() {
            // With locations adopted, a batch row counts toward the loaded quantity only if it is
            // at the location chosen in the batch location panel. With no location chosen, no row
            // matches.
            public boolean match(int row) {
                Boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

                if (!locAdopted) {
                    return true;
                }

                BigDecimal locId = null;

                if (bxiLocationPanel.getLocationData() == null) {
                    return false;
                } else {
                    locId = bxiLocationPanel.getLocationData().getField(
                            "LOC_ID").getNumber();
                }

                Variant v = new Variant();
                bxiDataSet.getVariant("LOC_ID", row, v);

                if (v.getBigDecimal().compareTo(locId) == 0) {
                    return true;
                }

                return false;
            }
        });

        productBxiInputPanel.listener =
                new com.jalratro.crosslink.assistant.client.
                ProductBxiInputListener() {
            // Adds batch records to bxiDataSet. A row's identity is class code, colour id, edition
            // and size string (EGN_STR), and duplicates follow the same accumulate, overwrite or
            // reject rule as for products, applied to BOX.
            public void input(RecordSet records) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                bxiDataSet.post();

                DataRow row = new DataRow(bxiDataSet,
                                          new String[] {"PROD_CLS_CODE",
                                          "COLOR_ID", "EDITION", "EGN_STR"});

                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); i++) {
                    batchRecord = records.getRecord(i);

                    String prodClsCode = batchRecord.getField("PROD_CLS_CODE").
                                         getString();
                    BigDecimal colorId = batchRecord.getField("COLOR_ID").
                                         getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE").
                                       getString();
                    String edition = batchRecord.getField("EDITION").getString();
                    String egnStr = batchRecord.getField("EGN_STR").getString();
                    String satNum = batchRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM").
                                        getString();
                    BigDecimal box = batchRecord.getField("BOX").getNumber();

                    boolean has = false;

                    row.setString("PROD_CLS_CODE",
                                  prodClsCode);
                    row.setBigDecimal("COLOR_ID", colorId);
                    row.setString("EDITION", edition);
                    row.setString("EGN_STR", egnStr);

                    if (bxiDataSet.locate(row,
                                          32)) {
                        if (accumulative || overwrite) {
                            has = true;

                            bxiDataSet.editRow();
                            bxiDataSet.setBigDecimal("BOX",
                                                     accumulative ?
                                                     bxiDataSet.
                                    getBigDecimal(
                                    "BOX").add(box) : box);
                            bxiDataSet.post();

                            bxiDataSet.goToRow(bxiDataSet.getRow());

                            continue;
                        }

                        // The message shows the key as class code, colour code, edition and size
                        // string joined with no separator.
                        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_OBJECT_HAS_EXISTED"),
                                DataModel.getDefault().
                                getCaption(
                                "BXI"),
                                prodClsCode + colorCode +
                                edition + egnStr));
                    }

                    if (!has) {
                        bxiDataSet.insertRow(false);

                        batchRecord = records.getRecord(i);

                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);

                        batchRecord = records.getRecord(i);

                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID",
                                                 colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", egnStr);

                        // Size data comes from the first non-empty source: SAT_NUM, then
                        // BLK_SPEC_NUM, and only if both are empty is it expanded from the size
                        // string into QTY columns by SpecHelper.
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM",
                                                 satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM",
                                    blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, bxiDataSet,
                                    "QTY", true);
                        }

                        bxiDataSet.setBigDecimal("BOX", box);
                        // Unlike the product grid, each new batch row is posted right away.
                        bxiDataSet.post();
                    }
                }
            }
        };

        boxInputPanel.listener =
                new com.jalratro.crosslink.assistant.client.BoxInputListener() {
            // Every box record becomes a new row, with no duplicate check. When locations are
            // adopted, each row takes the location from the box location panel.
            public void input(RecordSet records) {
                if (!boxTable.isEditable()) {
                    return;
                }

                Boolean locAdopted = BoolStr.getBoolean(
                        masterDataSet.getString("LOC_ADOPTED"));
                String locNum = null;

                if (locAdopted) {
                    if (boxLocationPanel.getLocationData() == null) {
                        JOptionPane.showMessageDialog(
                                PendingStockAdjustmentNoteFrame.this,
                                MessageFormat.format(DataModel.getDefault().
                                                     getSentence(
                                                             "MSG_FIELD_IS_REQUIRED"),
                                                     DataModel.getDefault().
                                                     getCaption(
                                "WAREH_LOC.LOC_NUM")),
                                getTitle(), JOptionPane.ERROR_MESSAGE);

                        return;
                    }

                    locNum = boxLocationPanel.getLocationData().getField(
                            "LOC_NUM").getString();
                }

                boxDataSet.post();

                for (int i = 0; i < records.recordCount(); i++) {

                    String boxCode = records.getRecord(i).getField("BOX_CODE").
                                     getString();
                    BigDecimal box = records.getRecord(i).getField("BOX").
                                     getNumber();


                    boxDataSet.insertRow(false);

                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("BOX", box);

                    if (locAdopted) {
                        boxDataSet.setString("LOC_NUM", locNum);
                    }
                }
            }
        };
    }

    /**
     * Link the detail data sets.
     */
    @Override
	protected void linkDetailDataSets() {
        // The base class registers the main detail grid first; the batch and box grids are added
        // after it so the framework handles all three.
        super.linkDetailDataSets();

        this.detailDataSets.add(this.bxiDataSet);

        this.detailNewActions.put(this.bxiDataSet, this.bxiNewAction);
        this.detailBatchActions.put(this.bxiDataSet, this.bxiBatchAction);
        this.detailDeleteActions.put(this.bxiDataSet, this.bxiDeleteAction);
        this.detailClearActions.put(this.bxiDataSet, this.bxiClearAction);
        this.detailRowCountLabels.put(this.bxiDataSet, this.bxiLineCountValueLabel);

        this.detailDataSets.add(this.boxDataSet);
        // The box grid is given no batch action, so batch entry is offered only for the batch
        // grid.
        this.detailNewActions.put(this.boxDataSet, this.boxNewAction);
        this.detailDeleteActions.put(this.boxDataSet, this.boxDeleteAction);
        this.detailClearActions.put(this.boxDataSet, this.boxClearAction);
        this.detailRowCountLabels.put(this.boxDataSet, this.boxLabel);
    }

    private Record currentRecord = null;
    /**
     * Holds the record being processed by the product input listener. It is set back to null after
     * a row is updated in place.
     */
    private Record productRecord = null;
    private Record batchRecord = null;
}
