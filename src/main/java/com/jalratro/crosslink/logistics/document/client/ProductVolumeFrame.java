/*
 * Shows and edits the standard location capacity of each product class for one warehouse, as a
 * table backed by the inherited single data set. bindParent supplies the warehouse ID and
 * registers the frame in a shared frame list. prepareData and prepared fill four lookup sets that
 * turn code and ID columns into readable descriptions, and listEntity and flushEntity pass the
 * warehouse ID with each list or save call to a ProductVolume server stub. Entering a product
 * class code, typed or picked in a dialog, looks up the class and copies its ID, name, color, spec
 * and edition values into the row. The productClassRecord field carries a dialog choice over to
 * the change listener.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.ProductVolume;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ProductVolumeFrame extends SingleDataSetFrame {
    private JTextField warehNameField;
    private JLabel warehNameLabel;
    private JTextField warehNumField;
    private JLabel warehNumLabel;
    private JCheckBox notSetProductCheckBox;
    /**
     * Lookup source for the three Y/N-style description columns, filled from the "BOOLEAN" system
     * codes in prepared.
     */
    private StorageDataSet booleanSet;
    /**
     * Lookup sources for color names, spec names and edition descriptions, filled in prepared in
     * the same order prepareData returns them.
     */
    private StorageDataSet colorSet;
    private StorageDataSet specSet;
    private StorageDataSet editionSet;
    /**
     * Warehouse whose rows are listed and flushed; set only in bindParent, so a list or flush call
     * before bindParent passes null to the server.
     */
    private BigDecimal warehId;
    /**
     * Frame list shared with the opener; this frame adds itself in bindParent and removes itself
     * when closed.
     */
    private ArrayList<JInternalFrame> parentFrames;
    /**
     * Hands a product class chosen in the dialog from customEdit to validate, which then skips its
     * own lookup; validate clears it after each non-empty code.
     */
    private Record productClassRecord;

    /**
     * Loads the "Res" bundle from this class's package; it supplies the check box caption.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            ProductVolumeFrame.class.getPackage().getName() + ".Res");

    /**
     * 构造器
     */
    public ProductVolumeFrame() {
        super();

        // pack() below replaces this size with the preferred size of the contents, which
        // initComponents sets from the table row height.
        this.setBounds(0, 0, 500, 375);

        try {
            this.initComponents();
        } catch (Exception e) {
        }

        this.pack();

        // Makes PROD_CLS_CODE editable only on a row still being inserted, since changing it would
        // rewrite PROD_CLS_ID, the column prepareData names as the update key; every other column
        // is left to its own editable setting.
        this.listTable.addEditableChecker(new JdbTable.EditableChecker () {
            public boolean isEditable(int row, String colName) {
                if (colName.equals("PROD_CLS_CODE") &&
                    !listTable.getDataSet().isEditingNewRow()) {
                    return false;
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * Initialize the page componets
     * @throws Exception
     */
    private void initComponents() throws Exception {
        // These four sets must exist before the pick lists below are built, because each
        // PickListDescriptor is given the set object itself; their rows only arrive later in
        // prepared.
        this.booleanSet = new StorageDataSet();
        this.colorSet = new StorageDataSet();
        this.specSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();

        com.borland.dx.dataset.Column PRODCLSIDColumn = new com.borland.dx.dataset.
            Column();
        // Each model string pairs a table with a column; the rest of the code addresses these
        // columns by the part after the dot, such as "PROD_CLS_ID".
        PRODCLSIDColumn.setModel("PROD_CLS.PROD_CLS_ID");
        PRODCLSIDColumn.setVisible(0);

        com.borland.dx.dataset.Column PRODCLSCODEColumn = new com.borland.dx.dataset.
            Column();
        PRODCLSCODEColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        // Custom editing opens the product class dialog through the custom edit listener, and
        // every new value, typed or picked, passes through the change listener's validate.
        PRODCLSCODEColumn.setCustomEditable(true);
        PRODCLSCODEColumn.addColumnChangeListener(
            new DataSetProdClsCodeColumnChangeListener());
        PRODCLSCODEColumn.addColumnCustomEditListener(
            new DataSetProdClsCodeColumnCustomEditListener());

        com.borland.dx.dataset.Column PRODNAMEColumn = new com.borland.dx.dataset.
            Column();
        PRODNAMEColumn.setModel("PROD_CLS.PROD_NAME");
        PRODNAMEColumn.setEditable(false);

        com.borland.dx.dataset.Column MULTICOLORColumn = new com.borland.dx.dataset.
            Column();
        MULTICOLORColumn.setModel("PROD_CLS.MULTI_COLOR");
        MULTICOLORColumn.setVisible(0);

        com.borland.dx.dataset.Column MULTICOLORDESCColumn = new com.borland.dx.dataset.
            Column();
        MULTICOLORDESCColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
        MULTICOLORDESCColumn.setEditable(false);
        // Displays the DESCRIPTION of the booleanSet row whose CODE matches this row's
        // MULTI_COLOR; MULTI_SPEC and MULTI_EDITION use the same set the same way further down.
        MULTICOLORDESCColumn.setPickList(new com.borland.dx.dataset.
                                         PickListDescriptor(
                                                 this.booleanSet,
                                                 new String[] {
                                                 "CODE"},
                                                 new String[] {
                                                 "DESCRIPTION"},
                                                 new String[] {
                                                 "MULTI_COLOR"},
                                                 "DESCRIPTION", true));

        com.borland.dx.dataset.Column COLORIDColumn = new com.borland.dx.dataset.
            Column();
        COLORIDColumn.setModel("PROD_CLS.COLOR_ID");
        COLORIDColumn.setVisible(0);

        com.borland.dx.dataset.Column COLORNAMEColumn = new com.borland.dx.dataset.
            Column();
        COLORNAMEColumn.setModel("COLOR.COLOR_NAME");
        COLORNAMEColumn.setEditable(false);
        // Turns the COLOR_ID filled from the product class into a readable COLOR_NAME through
        // colorSet.
        COLORNAMEColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.colorSet, new String[] {"COLOR_ID"},
                new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME", true));

        com.borland.dx.dataset.Column MULTISPECColumn = new com.borland.dx.dataset.
            Column();
        MULTISPECColumn.setModel("PROD_CLS.MULTI_SPEC");
        MULTISPECColumn.setVisible(0);

        com.borland.dx.dataset.Column MULTISPECDESCColumn = new com.borland.dx.dataset.
            Column();
        MULTISPECDESCColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
        MULTISPECDESCColumn.setEditable(false);
        MULTISPECDESCColumn.setPickList(new com.borland.dx.dataset.
                                        PickListDescriptor(
                                                this.booleanSet,
                                                new String[] {
                                                "CODE"},
                                                new String[] {
                                                "DESCRIPTION"},
                                                new String[] {
                                                "MULTI_SPEC"},
                                                "DESCRIPTION", true));

        com.borland.dx.dataset.Column SPECIDColumn = new com.borland.dx.dataset.
            Column();
        SPECIDColumn.setModel("PROD_CLS.SPEC_ID");
        SPECIDColumn.setVisible(0);

        com.borland.dx.dataset.Column SPECNAMEColumn = new com.borland.dx.dataset.
            Column();
        SPECNAMEColumn.setModel("SPEC.SPEC_NAME");
        SPECNAMEColumn.setEditable(false);
        // Same lookup for specs: SPEC_ID from the row is matched in specSet to show SPEC_NAME.
        SPECNAMEColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"},
                "SPEC_NAME",
                true));

        com.borland.dx.dataset.Column MULTIEDITIONColumn = new com.borland.
            dx.dataset.Column();
        MULTIEDITIONColumn.setModel("PRODUCT.MULTI_EDITION");
        MULTIEDITIONColumn.setVisible(0);

        com.borland.dx.dataset.Column MULTIEDITIONDESCColumn = new com.borland.
            dx.dataset.Column();
        MULTIEDITIONDESCColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
        MULTIEDITIONDESCColumn.setEditable(false);
        MULTIEDITIONDESCColumn.setPickList(new com.borland.dx.dataset.
                                           PickListDescriptor(
                                                   this.booleanSet,
                                                   new String[] {
                                                   "CODE"},
                                                   new String[] {
                                                   "DESCRIPTION"},
                                                   new String[] {
                                                   "MULTI_EDITION"},
                                                   "DESCRIPTION",
                                                   true));

        com.borland.dx.dataset.Column EDITIONColumn = new com.borland.dx.dataset.
            Column();
        EDITIONColumn.setModel("PRODUCT.EDITION");
        EDITIONColumn.setVisible(0);

        com.borland.dx.dataset.Column EDITIONDESCColumn = new com.borland.dx.dataset.
            Column();
        EDITIONDESCColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        EDITIONDESCColumn.setEditable(false);
        // Edition codes come from their own set, loaded from the "EDITION" system codes, not from
        // booleanSet.
        EDITIONDESCColumn.setPickList(new com.borland.dx.dataset.
                                      PickListDescriptor(
                                              this.editionSet, new String[] {
                                              "CODE"},
                                              new String[] {
                                              "DESCRIPTION"},
                                              new String[] {
                                              "EDITION"},
                                              "DESCRIPTION", true));

        com.borland.dx.dataset.Column STDLOCCAPColumn = new com.borland.dx.dataset.
            Column();
        // The only column with no listener and no editable flag set, so it is the value the user
        // types directly for each product class.
        STDLOCCAPColumn.setModel("WAREH_PROD_VOL.STD_LOC_CAP");

        // Installs all sixteen columns at once; the ID and flag columns must be present because
        // validate writes to them by name.
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] {
                                PRODCLSIDColumn, PRODCLSCODEColumn, PRODNAMEColumn,
                                MULTICOLORColumn, MULTICOLORDESCColumn, COLORIDColumn,
                                COLORNAMEColumn,
                                MULTISPECColumn, MULTISPECDESCColumn, SPECIDColumn,
                SPECNAMEColumn,
                MULTIEDITIONColumn, MULTIEDITIONDESCColumn, EDITIONColumn,
                EDITIONDESCColumn,
                STDLOCCAPColumn});

        // Pairs with bindParent: the listener removes this frame from the shared list once it
        // closes.
        this.addInternalFrameListener(new ThisInternalFrameListener());

        // mainToolbar
        this.notSetProductCheckBox = new JCheckBox();
        this.notSetProductCheckBox.setText(resourceBundle.
                                           getString("NOT_SET_PRODUCT_INCLUDED"));
        // The check box is read only in beforeRefresh, so toggling it takes effect at the next
        // refresh.
        this.mainToolBar.add(this.notSetProductCheckBox);

        // titlePanel
        this.titlePanel.setBorder(new TitledBorder(null,
                                                   DataModel.getDefault().
                                                   getCaption("INFO"),
                                                   TitledBorder.DEFAULT_JUSTIFICATION,
                                                   TitledBorder.DEFAULT_POSITION,
                                                   null, null));
        this.titlePanel.setVisible(true);

        // this
        this.setTitle(DataModel.getDefault().getCaption("WAREH_PROD_VOL"));

        // listTablePane
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.
                getRowHeight() * 32, this.listTable.getRowHeight() * 15));

        // titlePane
        GridBagLayout layout = new GridBagLayout();
        // Columns 0 and 3 are 5-pixel spacers around the label and field pairs, and row 1 leaves a
        // 5-pixel gap under them.
        layout.rowHeights = new int[] {0, 5};
        layout.columnWidths = new int[] {5, 0, 5, 5, 5, 5, 5};
        this.titlePanel.setLayout(layout);

        // warehNumLabel
        this.warehNumLabel = new JLabel();
        this.warehNumLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NUM"));
        this.titlePanel.add(this.warehNumLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));

        // warehNumField
        this.warehNumField = new JTextField();
        this.warehNumField.setColumns(10);
        this.warehNumField.setEditable(false);
        this.titlePanel.add(this.warehNumField,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

        // warehNameLabel
        this.warehNameLabel = new JLabel();
        this.warehNameLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NAME"));
        this.titlePanel.add(this.warehNameLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));

        // warehNameField
        this.warehNameField = new JTextField();
        this.warehNameField.setEditable(false);
        // Weight 1.0 gives the warehouse name field all spare width, since every other cell has
        // weight 0.
        this.titlePanel.add(this.warehNameField,
                            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * 准备数据
     * @throws Exception
     * @return Object
     */
    protected Object prepareData() throws Exception {
        // The key and unique column names must match columns installed in initComponents.
        this.entityClass = ProductVolume.class;
        this.keyColumns = new String[] {"PROD_CLS_ID"}; // Update Keys
        this.uniqueColumns = new String[] {"PROD_CLS_CODE"};

        // prepared reads this array by position, so the order boolean, color, spec, edition must
        // stay in step with the indexes there.
        return new RecordSet[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                ColorHelper.getRecordSet(),
                SpecHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION")};
    }

    /**
     *
     * @param data Object
     */
    protected void prepared(Object data) {
        // Fills the lookup sets given to the pick lists in initComponents; until this runs the
        // description columns have nothing to match against.
        DataSetHelper.loadFromRecordSet(this.booleanSet,
                                        ((RecordSet[]) data)[0]);
        DataSetHelper.loadFromRecordSet(this.colorSet,
                                        ((RecordSet[]) data)[1]);
        DataSetHelper.loadFromRecordSet(this.specSet,
                                        ((RecordSet[]) data)[2]);
        DataSetHelper.loadFromRecordSet(this.editionSet,
                                        ((RecordSet[]) data)[3]);
    }

    /**
     * 检查权限
     * @throws Exception
     */
    protected void checkPrivileges() throws Exception {
        // One holder serves both checks below; its contents are not read afterwards.
        VariantHolder allowed = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
                                                Global.UNKNOWN_ID, allowed);
        // Insert, modify and delete all follow the single WAREHOUSE_MODIFY check, so a user who
        // may modify may also add and remove rows.
        this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
                                                  Global.UNKNOWN_ID, allowed);
        this.canModify = this.canInsert;
        this.canDelete = this.canInsert;
    }

    /**
     * 刷新前
     * @return boolean
     */
    protected boolean beforeRefresh() {
        // Clearing first keeps conditions from piling up over refreshes; with the box checked the
        // tree stays empty and no SETTING_ID condition is sent.
        this.boundTree.clear();

        if (!this.notSetProductCheckBox.isSelected()) {
            boundTree.setRoot(new ConditionLeafNode("SETTING_ID",
                    1,
                    "INN"));
        }

        // Always lets the refresh go ahead.
        return true;
    }

    /**
     * 实体可刷新
     * @return boolean
     */
    protected boolean isEntityFlushable() {
        return true;
    }

    /**
     * Call server to list entities
     * @param condition Object
     * @throws Exception
     * @return Object
     */
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder records = new VariantHolder();
        // Starts the holder with an empty record set, so the server stub has an object to fill.
        records.value = new TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();
        ProductVolume server = new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession()).
                        newStub(ProductVolume.class);

        // A false result becomes a RemoteException carrying the server's message text, which stops
        // the list.
        if (!server.list(this.warehId, condition, records, errorMessage)) {
            throw new RemoteException((String) errorMessage.value);
        }

        return records.value;
    }

    /**
     * Call server to flush entities
     * @param data Object
     * @throws Exception
     * @return Object
     */
    protected Object flushEntity(Object data) throws Exception {
        // Unlike listEntity, the holder starts empty, so the result is whatever the server leaves
        // in it, null if it sets nothing.
        VariantHolder records = new VariantHolder();

        VariantHolder errorMessage = new VariantHolder();
        ProductVolume server = new RMIProxy(Consumer.getDefaultConsumer().
                                              getSession()).
                        newStub(ProductVolume.class);

        // Save failures surface the same way as list failures: the server's message becomes a
        // RemoteException.
        if (!server.flush(this.warehId, data, records, errorMessage)) {
            throw new RemoteException((String) errorMessage.value);
        }

        return records.value;
    }

    /**
     * 绑定父窗体
     * @param parentFrames ArrayList
     * @param warehouseSet StorageDataSet
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames,
                           StorageDataSet warehouseSet) {
        // The frame joins the caller's list before it is shown, and the ThisInternalFrameListener
        // removes it again on close.
        this.parentFrames = parentFrames;
        this.parentFrames.add(this);
        Workbench.workArea.add(this);

        this.show();

        // Reads the current row of warehouseSet; later changes to that set are not seen here,
        // since the ID and texts are copied once.
        this.warehId = warehouseSet.getBigDecimal("WAREH_ID");
        this.warehNumField.setText(warehouseSet.getString("WAREH_NUM"));
        this.warehNameField.setText(warehouseSet.getString("WAREH_NAME"));
    }

    /**
     * Keeps the derived columns of a row in step with its PROD_CLS_CODE each time that code
     * changes.
     */
    private class DataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         *
         * @param dataset DataSet
         * @param column Column
         * @param variant Variant
         * @throws Exception
         */
        public void validate(DataSet dataset, Column column, Variant variant) throws
                Exception {
            // Fields are filled here whether or not a product class record is pending; a record chosen
            // in the dialog is still held in productClassRecord when this runs.
            {
                // Example: picking class "A01" in the dialog leaves its record pending, so
                // validate sees an equal code, skips the lookup and copies that record's fields.
                // Typing "A01" instead has no pending record, so the class is fetched by code
                // first.
                String newValue = variant.getString();

                // An emptied code clears every derived value so no stale ID or name from the
                // previous class stays in the row.
                if (newValue.length() == 0) {
                    dataset.setAssignedNull("PROD_CLS_ID");
                    dataset.setAssignedNull("PROD_NAME");
                    dataset.setAssignedNull("MULTI_COLOR");
                    dataset.setAssignedNull("COLOR_ID");
                    dataset.setAssignedNull("MULTI_SPEC");
                    dataset.setAssignedNull("SPEC_ID");
                    dataset.setAssignedNull("MULTI_EDITION");
                    dataset.setAssignedNull("EDITION");
                } else {
                    if ((productClassRecord != null) &&
                        productClassRecord.getField("PROD_CLS_CODE").
                        getString().equals(newValue)) {
                        // Do nothing
                    } else {
                        VariantHolder records = new VariantHolder();
                        records.value = new TransientRecordSet[] {new
                                TransientRecordSet(), null};
                        VariantHolder errorMessage = new VariantHolder();
                        // A failed lookup throws with the helper's message, which rejects the new
                        // value and leaves the row unchanged.
                        if (!ProductClassHelper.get(newValue, true,
                                                    ProductVolumeFrame.this,
                                                    records, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        // Only the first record of the first returned set is used, even if more
                        // come back.
                        productClassRecord = ((RecordSet[]) records.value)[0].
                                             getRecord(0);

                        // Writes the found record's own code back into the value being stored, so
                        // the column holds the code as the record has it rather than as typed.
                        variant.setString(productClassRecord.getField(
                                "PROD_CLS_CODE").getString());
                    }

                    try {
                        dataset.setBigDecimal("PROD_CLS_ID",
                                              productClassRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataset.setString("PROD_NAME",
                                          productClassRecord.getField(
                                "PROD_NAME").getString());
                        dataset.setString("MULTI_COLOR",
                                          productClassRecord.getField(
                                "MULTI_COLOR").getString());
                        dataset.setBigDecimal("COLOR_ID",
                                              productClassRecord.getField(
                                "COLOR_ID").getNumber());
                        dataset.setString("MULTI_SPEC",
                                          productClassRecord.getField(
                                "MULTI_SPEC").getString());
                        dataset.setBigDecimal("SPEC_ID",
                                              productClassRecord.getField(
                                "SPEC_ID").getNumber());
                        dataset.setString("MULTI_EDITION",
                                          productClassRecord.getField(
                                "MULTI_EDITION").getString());
                        dataset.setString("EDITION",
                                          productClassRecord.getField(
                                "EDITION").getString());
                    } finally {
                        // Clearing here, even when a copy throws, keeps a stale dialog choice from
                        // matching a later code and bypassing the lookup.
                        productClassRecord = null;
                    }
                }
            }
        }
    }

    private class DataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         *
         * @param dataset DataSet
         * @param column Column
         * @return Variant
         */
        public Variant customEdit(DataSet dataset, Column column) {
            // Opens the product class selection dialog over this frame; the chosen record is kept
            // in productClassRecord for validate to reuse.
            RecordSet productClassRecordSet = ProductClassSelectDialog.select(
                ProductVolumeFrame.this, null, false, false);

            if (productClassRecordSet != null) {
                productClassRecord = productClassRecordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(productClassRecord.getField("PROD_CLS_CODE").
                                   getString());

                return newValue;
            } else {
                // No record set from the dialog gives no new value and leaves productClassRecord
                // as it was.
                return null;
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        /**
         *
         * @param e InternalFrameEvent
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            // Keeps the shared list holding only open frames, undoing the add in bindParent.
            parentFrames.remove(ProductVolumeFrame.this);
        }
    }
}
