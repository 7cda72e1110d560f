package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PickingNoteFrame extends MasterDetailFrame
{
	private static ResourceBundle resourceBundle = ResourceBundle
	                                               .getBundle(PickingNoteFrame.class
	                                                                          .getPackage()
	                                                                          .getName() +
	                                                          ".Res");
    private PickingNoteFrame.AbolishAction abolishAction = new PickingNoteFrame.
        AbolishAction();
    private PickingNoteFrame.BxiClearAction bxiClearAction = new PickingNoteFrame.
        BxiClearAction();
    private PickingNoteFrame.DtlSplitAction dtlSplitAction = new PickingNoteFrame.
        DtlSplitAction();

    private JLabel infoLabel;

    private JdbTextField gdnNumField;

    private JLabel labelProduct;
    private ProductInputPanel productInputPanel;
    private JPanel bxiAssisPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel boxAssisPanel;
    private LocationInputPanel boxLocationInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox bxiAssisCheck;
    private JCheckBox secondCheckBox;
    private JPanel firstPanel;
    private JCheckBox checkBoxUrgent;
    private JCheckBox checkBoxFinal;
    private JPanel secondPanel;
    private JdbTable boxTable;
    private JButton actionButton;
    private StorageDataSet boxDataSet;
    private TdDataSet bxiDataSet;
    private TdDataSet boxDataSet2;
    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    private RecordSet gdnRecordSet = null;
    private String dataCollectorDocDtl = null;
    private String docBoxLocation = null;
    private BigDecimal lastWarehId = Global.UNKNOWN_ID;
    private String scopeType = "";

    /**
     * Checks that a product appears on the delivery note named in GDN_NUM. The note lines are
     * fetched once and cached in gdnRecordSet until the next navigation clears them.
     */
    private void verifyProductInNote(String productCode)
                              throws Exception
    {
        if (this.gdnRecordSet == null) {
            // Without a note number there is nothing to look up. Focus moves to the field so the
            // user can fill it in.
            if (this.masterDataSet.isNull("GDN_NUM")) {
                this.gdnNumField.requestFocusInWindow();
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                         new Object[] {
                                                             DataModel.getDefault()
                                                                 .getCaption("PKN.GDN_NUM")}));
            }

            GoodsDeliveryNote goodsDeliveryNote = (GoodsDeliveryNote)new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
            VariantHolder dtlHolder = new VariantHolder();

            // Only the second slot is allocated, so only the note's detail lines are requested.
            dtlHolder.value = (new TransientRecordSet[] {
                              null, new TransientRecordSet(), null, null});
            VariantHolder stmtHolder = new VariantHolder();

            if (goodsDeliveryNote.get(new Object[] {
                                  this.masterDataSet.getBigDecimal("UNIT_ID"),
                                  this.masterDataSet.getString("GDN_NUM")},
                                      dtlHolder, stmtHolder)) {
                this.gdnRecordSet = ((RecordSet[])dtlHolder.value)[1];
            }

        }

        // An unknown product code raises an error naming the note and the code.
        if (this.gdnRecordSet.locate(0,
                                     "PROD_CODE",
                                     productCode, 0) < 0) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                                     new Object[] {
                                                         DataModel.getDefault()
                                                             .getCaption("GDN"),
                                                         this.masterDataSet.
                                                             getString("GDN_NUM"),
                                                         productCode}));
        }

    }

    /**
     * Sends the stock-info panel a query only when the final box is ticked. With the urgent box
     * ticked it sends the box's class, color and edition; otherwise it sends the current detail
     * product.
     */
    private void sendScopeEvent() {
        if (this.checkBoxFinal.isSelected()) {
            HashMap map = new HashMap();

            if (this.checkBoxUrgent.isSelected()) {
                map.put("PROD_CLS_ID", this.boxDataSet2.getBigDecimal(
                    "PROD_CLS_ID"));
                map.put("COLOR_ID", this.boxDataSet2.getBigDecimal("COLOR_ID"));
                map.put("EDITION", this.boxDataSet2.getString("EDITION"));

            } else {
                map.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
            }

            this.pssInfoPanel.sendEvent(map);
        }
    }

    /**
     * Rebuilds the company and warehouse scope shown by the info and product panels. This happens
     * on first use, or when the warehouse changes and the scope type is not "C".
     */
    private void updateScope() {
        BigDecimal warehId = Global.UNKNOWN_ID;

        if (!this.masterDataSet.isNull("WAREH_ID")) {
            warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
        }

        BigDecimal userId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");
        boolean requireUpdate = false;

        if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
            this.pssInfoPanel.addCompany(userId);
            requireUpdate = true;

        } else if ((warehId.compareTo(this.lastWarehId) != 0) &&
                       !this.scopeType.equals("C")) {
            requireUpdate = true;
        }

        if (requireUpdate) {
            this.pssInfoPanel.removeWarehouses(userId);

            // Because && binds tighter than ||, scope type "W" always takes the note's warehouse,
            // even when WAREH_ID is null. Type "D" takes it only when it is set. Every other case
            // uses all of the user's warehouses.
            if (this.scopeType.equals("W") ||
                    this.scopeType.equals("D") &&
                        !this.masterDataSet.isNull("WAREH_ID")) {
                this.pssInfoPanel.addWarehouses(new BigDecimal[] {
                                                this.masterDataSet.
                                                    getBigDecimal("WAREH_ID")});

            } else {
                this.pssInfoPanel.addWarehouses(userId);
            }

            this.pssInfoPanel.refreshUnitScope();
            // The product panels share the info panel's scope, so they are refreshed after it.
            this.productInputPanel.setUnitScope(this.pssInfoPanel.
                                                getUnitScope());
            this.productInputPanel.refreshUnitScope();
            this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.
                getUnitScope());
            this.productBxiInputPanel.refreshUnitScope();

            // A warehouse is pushed only when there is a current row or a new row being edited.
            if ((!this.masterDataSet.isEmpty() ||
                 this.masterDataSet.isEditingNewRow()) &&
                    !this.masterDataSet.isNull("WAREH_ID")) {
                this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal(
                                            "WAREH_ID"));
                this.productInputPanel.setUnitId(this.masterDataSet.
                                                 getBigDecimal("WAREH_ID"));
                this.productBxiInputPanel.setUnitId(this.masterDataSet.
                    getBigDecimal("WAREH_ID"));
            }

        }

        // The warehouse is remembered even when no rebuild happened, so the next call compares
        // against the latest value.
        this.lastWarehId = warehId;
    }

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // Cached note lines belong to the previous note and must be dropped on every navigation.
        this.gdnRecordSet = null;
    }

    private class AbolishAction extends AbstractAction
    {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);

        }

        public void actionPerformed(ActionEvent e) {
            // Abolishing goes ahead only when the confirm dialog returns 0.
            if (JOptionPane
                .showConfirmDialog(PickingNoteFrame.this,
                                   MessageFormat.format(DataModel.getDefault().
                                       getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                       new Object[] {
                                                        DataModel.getDefault().
                                                            getCaption("PKN"
                )}),
                                   PickingNoteFrame.this.getTitle(),
                                   0,
                                   3) !=
                0) {
                return;
            }

            PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.
                                                   abolishAction);
        }
    }

    private class BoxAssisInputCheckItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e) {

            PickingNoteFrame.this.boxAssisPanel.setVisible(PickingNoteFrame.
                this.secondCheckBox.isSelected());
        }
    }

    private class BoxClearAction extends AbstractAction
    {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass().getClassLoader().
                                            getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            PickingNoteFrame.this.boxDataSet.deleteAllRows();
        }
    }

    private class BoxDataSetActBoxColumnChangeListener extends
        ColumnChangeAdapter
    {
        public void validate(DataSet dataSet, Column column, Variant value) {

            // ACT_BOX is clamped to the range -1 to 1. A value of 5 is stored as 1, and -3 is
            // stored as -1.
            if (value.getAsBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                value.setBigDecimal(BigDecimal.ONE);

            } else if (value.getAsBigDecimal().compareTo(BigDecimal.ONE
                .negate()) < 0) {
                value.setBigDecimal(BigDecimal.ONE.negate());
            }
        }
    }

    private class BoxDataSetBoxCodeColumnChangeListener extends
        ColumnChangeAdapter
    {
        public void validate(DataSet dataSet, Column column, Variant value)
                      throws Exception {
            // An empty code clears the code and every value derived from the box, so no stale box
            // data stays on the row.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");
                dataSet.setAssignedNull("ALLOC_BOX");
                dataSet.setAssignedNull("ACT_BOX");

            } else {

                try {
                    Box box = (Box)new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Box.class);
                    VariantHolder stmtHolder = new VariantHolder();

                    stmtHolder.value = (new TransientRecordSet[] {
                                      new TransientRecordSet(),
                                      new TransientRecordSet(), null});
                    VariantHolder dtlHolder = new VariantHolder();

                    // On failure the second holder carries the error text, which is rethrown as a
                    // RemoteException.
                    if (!box.get(value.getString(), stmtHolder, dtlHolder)) {
                        throw new RemoteException((String)dtlHolder.value);
                    }

                    PickingNoteFrame.this.boxRecord = ((RecordSet[])stmtHolder.
                        value)[0].getRecord(0);
                    PickingNoteFrame.this.boxRecordSet = ((RecordSet[])
                        stmtHolder.value)[1];

                    // A note whose actual stock form is assorted-boxed accepts only boxes whose
                    // BXI_ENABLED flag is true.
                    if (PickingNoteFrame.this.masterDataSet.getString(
                            "ACT_STK_FORM").equals(StockForm.ASSORTED_BOXED) &&
                            !BoolStr.getBoolean(PickingNoteFrame.this.
                                                boxRecord.getField("BXI_ENABLED").
                                                toString())) {
                        throw new Exception(MessageFormat.format(DataModel.
                            getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                            new Object[] {DataModel.getDefault().getCaption(
                            "BOX"),
                                                      value.getString(),
                                                      DataModel.getDefault().
                                                      getCaption("ASSORTED_BOX")}));
                    }

                    dataSet.setString("BXI_ENABLED",
                                      PickingNoteFrame.this.boxRecord.getField(
                                          "BXI_ENABLED").
                                      getString());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                          PickingNoteFrame.this.boxRecord.
                                          getField("PROD_CLS_ID").getNumber());
                    dataSet.setBigDecimal("COLOR_ID",
                                          PickingNoteFrame.this.boxRecord.
                                          getField("COLOR_ID").getNumber());

                    if (!PickingNoteFrame.this.boxRecord.getField("SAT_ID").
                        isNull()) {
                        dataSet.setBigDecimal("SAT_ID",
                                              PickingNoteFrame.this.boxRecord.
                                              getField("SAT_ID").getNumber());
                    }

                    dataSet.setString("EGN_STR",
                                      PickingNoteFrame.this.boxRecord.
                                      getField("EGN_STR").
                                      getString());
                    // A newly scanned box starts as one picked box with nothing allocated yet.
                    dataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
                    dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
                } finally {

                    // This runs even when the lookup fails. boxRecord is kept only for a box-item
                    // box and is otherwise cleared.
                    if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                        PickingNoteFrame.this.boxRecord = null;
                    }

                }
            }
        }
    }

    private class BoxDataSetEditListener extends EditAdapter
    {
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            if (dataSet.getString("BOX_CODE").length() > 0) {
                String[] statusFields = {
                                        "LOC_ID", "LOC_NUM"};
                Object[] statusValues = {
                                        dataSet.getBigDecimal("LOC_ID"),
                                        dataSet.getString("LOC_NUM")};
                String[] completedFields = {
                                           "ALLOC_QTY"};
                String[] countCompletedFields = {
                                                "ALLOC_BOX"};

                boolean increase = true;

                // Only exactly -1 counts as a reversal. Since validation clamps ACT_BOX, the only
                // other values are 0 and 1.
                if (dataSet.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE.
                        negate()) == 0) {
                    increase = false;
                }

                if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                    BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"),
                                        increase,
                                        PickingNoteFrame.this.bxiDataSet,
                                        "ACT_BOX",
                                        new String[] {
                                        "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
                                        "LOC_ID"}, statusFields, statusValues,
                                        null, countCompletedFields);
                }

                BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"),
                                       increase,
                                       PickingNoteFrame.this.detailDataSet,
                                       "ACT_QTY",
                                       new String[] {
                                       "PROD_ID", "LOC_ID"}, statusFields,
                                       statusValues, null, completedFields);
            }
        }
    }

    private class BoxDataSetLocNumColumnChangeListener extends
        ColumnChangeAdapter
    {
        public void validate(DataSet dataSet, Column column, Variant value)
                      throws DataSetException, Exception {
            // The box grid reuses the detail grid's location validation, so a location is checked
            // the same way in both grids.
            PickingNoteFrame.this.detailDataSet.getColumn("LOC_NUM").
                getColumnChangeListener().validate(dataSet, column, value);
        }
    }

    private class BoxDataSetLocNumColumnCustomEditListener implements
        ColumnCustomEditListener
    {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Location picking is delegated to the detail grid's editor so both grids offer the
            // same chooser.
            return PickingNoteFrame.this.detailDataSet.getColumn("LOC_NUM").
                getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BoxDataSetNavigationListener
        implements NavigationListener
    {
        public void navigated(NavigationEvent e){
            PickingNoteFrame.this.showDetailStatus();
        }
    }

    private class BoxDeleteAction extends AbstractAction
    {
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass().getClassLoader().
                                            getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            PickingNoteFrame.this.boxDataSet.deleteRow();
        }
    }

    private class BoxImportFromDcAction extends AbstractAction
    {
        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass().getClassLoader().
                                            getResource("com/jalratro/workbench/resources/buttons/import.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A pending edit is posted first so imported rows do not mix with an unfinished row.
            if (PickingNoteFrame.this.boxDataSet.isEditing()) {
                PickingNoteFrame.this.boxDataSet.post();
            }

            final boolean locAdopted = BoolStr.getBoolean(PickingNoteFrame.
                this.masterDataSet.getString("LOC_ADOPTED"));
            // stateHolder is shared with the processing dialog. It starts at 0, meaning running or
            // no answer yet, and the dialog sets it to the user's choice.
            final ObjectHolder stateHolder = new ObjectHolder();

            stateHolder.object = Integer.valueOf(0);

            final ProcessingDialog dialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;

                    try {
                        String path = DataCollectorFactory
                                      .getDevice(PickingNoteFrame.this.
                                dataCollectorDocDtl).uploadFile();
                        InputStream in = ResourceLocater
                                         .loadStream(PickingNoteFrame.
                                                     this.docBoxLocation +
                                                     ".format");
                        // The format definition is loaded from the docBoxLocation resource, and
                        // that format then parses the uploaded device file.
                        FormattedData formattedData = new FormattedData(in);

                        in.close();
                        in = new FileInputStream(path);
                        formattedData.load(in);
                        in.close();

                        final RecordSet dataRecords = formattedData.getData();

                        // Locations are needed only when the note adopts them. They can come from
                        // a LOC_NUM field in the data file or from the location panel. Without
                        // either, the import stops before any row is changed.
                        if ((locAdopted) &&
                                (dataRecords.getFormat().getField("LOC_NUM") ==
                                     null) &&
                                (PickingNoteFrame.this.boxLocationInputPanel.
                                 getLocationData() == null)) {

                            throw new Exception(PickingNoteFrame.resourceBundle
                                                .getString(
                                                    "MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));

                        }

                        final DataRow lookupRow = new DataRow(PickingNoteFrame.
                                this.boxDataSet, "BOX_CODE");
                        int i = 0;

                        // Each record is applied on the Swing thread and then handled on this
                        // worker thread. The index only advances on success or on an explicit
                        // skip, so a retry runs the same record again.
                        while (i < dataRecords.recordCount()) {
                            // A nonzero state here means the dialog was answered or cancelled
                            // outside an error pause. The import stops before touching the next
                            // record.
                            if (((Integer)stateHolder.object).intValue() !=
                                    0) {
                                break;
                            }

                            final ObjectHolder continueHolder = new ObjectHolder();

                            continueHolder.object = Boolean.valueOf(true);

                            final Record dcRecord = dataRecords.getRecord(i);

                            // Dataset edits must run on the event thread. invokeAndWait makes the
                            // worker wait, so continueHolder is set before it is read below.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String boxCode = dcRecord.getField(
                                            "BOX_CODE").getString();
                                        String locNum = null;

                                        if (locAdopted) {
                                            if (dataRecords.getFormat().
                                                getField("LOC_NUM") != null) {
                                                locNum = dcRecord.getField(
                                                    "LOC_NUM").getString();
                                            } else {
                                                locNum = PickingNoteFrame.this.
                                                    boxLocationInputPanel.
                                                    getLocationData().getField(
                                                    "LOC_NUM").getString();
                                            }
                                        }

                                        lookupRow.setString("BOX_CODE", boxCode);

                                        // Box code is the lookup key. A box already in the grid
                                        // only has ACT_BOX set back to 1 and keeps its row and
                                        // location. A new box gets a full inserted row.
                                        if (PickingNoteFrame.this.boxDataSet.
                                            locate(lookupRow,
                                                   32)) {
                                            PickingNoteFrame.this.boxDataSet.
                                                editRow();
                                            PickingNoteFrame.this.boxDataSet.
                                                setBigDecimal("ACT_BOX",
                                                              BigDecimal.ONE);

                                        } else {
                                            // Setting BOX_CODE first runs its column validator.
                                            // That fills the box attributes from the server before
                                            // the location and ACT_BOX are written.
                                            PickingNoteFrame.this.boxDataSet.
                                                insertRow(false);
                                            PickingNoteFrame.this.boxDataSet.
                                                setString("BOX_CODE", boxCode);

                                            if (locAdopted) {
                                                PickingNoteFrame.this.
                                                    boxDataSet.setString(
                                                    "LOC_NUM", locNum);
                                            }

                                            PickingNoteFrame.this.boxDataSet.
                                                setBigDecimal("ACT_BOX",
                                                              BigDecimal.ONE);
                                            PickingNoteFrame.this.boxDataSet.
                                                post();
                                        }
                                    } catch (Exception ex) {
                                        // Cancel drops the half-edited row so a retry or skip
                                        // starts from a clean dataset. The message is then handed
                                        // to the dialog for the user's choice.
                                        PickingNoteFrame.this.boxDataSet.
                                            cancel();
                                        dialog.request(ex.getMessage());
                                        continueHolder.object = Boolean.valueOf(false);
                                    }
                                }
                            });

                            if (((Boolean)continueHolder.object).
                                booleanValue()) {
                                i++;
                                continue;
                            }

                            // Wait for the user's answer in the processing dialog:
                            // 2 retries the record, 3 skips it, anything else stops.
                            synchronized (stateHolder) {

                                while (((Integer)stateHolder.object).
                                       intValue() == 0) {
                                    try {
                                        stateHolder.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }

                            }

                            // A retry resets the state to 0 and loops without advancing i.
                            if (((Integer)stateHolder.object).intValue() == 2) {
                                stateHolder.object = Integer.valueOf(0);
                                continue;
                            }

                            // Any answer other than retry or skip, including an interrupted wait,
                            // is stored as 4 and ends the loop.
                            if (((Integer)stateHolder.object).intValue() !=
                                    3) {
                                stateHolder.object = Integer.valueOf(4);
                                break;
                            }

                            // A skip resets the state to 0 so the next record runs normally.
                            stateHolder.object = Integer.valueOf(0);

                            i++;
                        }
                    }
                   catch (Exception ex) {
                       // An interrupted import is treated as a user stop and shows no error.
                       if (!(ex instanceof InterruptedException)) {
                           errorMessage = ExceptionFormat.format(ex);
                       }

                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                // Moving to the current row again fires navigation, which
                                // refreshes the detail status after the bulk edits.
                                PickingNoteFrame.this.boxDataSet.goToRow(
                                    PickingNoteFrame.this.boxDataSet.getRow());
                            }
                        });
                    } catch (Exception ex) {}

                    if (errorMessage != null) {
                        final String message = errorMessage;

                        // invokeLater lets the processing dialog close first, so the error box is
                        // not shown underneath it.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                                              message,
                                                              PickingNoteFrame.this.
                                                              getTitle(),
                                                              0);
                            }
                        });
                    }
                }
            });

            dialog.start(PickingNoteFrame.this,
                         stateHolder,
                         PickingNoteFrame.resourceBundle.getString(
                             "MSG_LOADING_FROM_DATA_COLLECTOR"),
                         thread);
        }
    }

    private class BoxNewAction extends AbstractAction
    {
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue("SmallIcon",
                              new ImageIcon(this.getClass().getClassLoader().
                                            getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription",
                          DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {

            try {
                PickingNoteFrame.this.boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().
                        dispatch(new ExceptionEvent(PickingNoteFrame.this.
                                                    boxDataSet,
                                                    PickingNoteFrame.this.
                                                    boxTable, ex));
                } else {
                    // With no registered exception listeners the failure is rethrown to the
                    // caller.
                    throw ex;
                }
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e) {
            PickingNoteFrame.this.bxiAssisPanel.setVisible(PickingNoteFrame.
                this.bxiAssisCheck.isSelected());

            // The scope is refreshed only when the box-item panel becomes visible.
            if (PickingNoteFrame.this.bxiAssisPanel.isVisible()) {
                PickingNoteFrame.this.updateScope();
            }

        }
    }

}
