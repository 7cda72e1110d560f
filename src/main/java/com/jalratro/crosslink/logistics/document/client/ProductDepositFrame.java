/*
 * Lists and edits one warehouse's default deposit settings, where each row ties a product (at
 * product, product-class or product-color level) to a default zone and location. prepareData reads
 * the level parameter and fetches four code tables. prepared then loads them into lookup datasets
 * and hides the columns the level does not use. listEntity and flushEntity call the remote
 * ProductDeposit service with the warehouse id that bindParent stores. Each custom-edit listener
 * stores the record picked in a dialog in a field; the matching column-change listener copies that
 * record into the row, or fetches one by the typed code, and then clears the field.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.ProductDeposit;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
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
import java.util.TooManyListenersException;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Column-change listeners share the record fields below with the custom-edit listeners, so a code
 * typed by hand and a code picked from a dialog end in the same row writes.
 */
public class ProductDepositFrame extends SingleDataSetFrame {
    /**
     * BOOLEAN system codes, used as the pick list that turns the MULTI_COLOR, MULTI_SPEC and
     * MULTI_EDITION codes into the shown descriptions.
     */
    private StorageDataSet sysCodeSet;

    /**
     * Color table, used as the COLOR_NAME pick list and, at PROD_COLOR level, as the source of
     * COLOR_CODE when rows load.
     */
    private StorageDataSet colorSet;

    /**
     * Spec table, used as the SPEC_NAME pick list keyed by SPEC_ID.
     */
    private StorageDataSet specSet;

    /**
     * EDITION system codes, used as the EDITION_DESC pick list.
     */
    private StorageDataSet editionSet;

    private JTextField warehNameField;

    private JLabel warehNameLabel;

    private JTextField warehNumField;

    private JLabel warehNumLabel;

    /**
     * When checked, beforeRefresh leaves out the SETTING_ID condition, so the list is not narrowed
     * by it.
     */
    private JCheckBox notSetCheckBox;

    /**
     * Warehouse every remote list, flush, zone and location call is scoped to; bindParent sets it
     * from the warehouse row.
     */
    private BigDecimal warehId;

    /**
     * List shared with the opener; this frame adds itself in bindParent and removes itself when
     * closed.
     */
    private ArrayList<JInternalFrame> parentFrames;

    /**
     * Product picked in the dialog, waiting for the PROD_CODE change listener; while it is set,
     * the class and color change listeners skip their own lookups.
     */
    private Record productRecord;

    /**
     * Product class picked in the dialog; the PROD_CLS_CODE change listener uses it only if its
     * code equals the new value, then clears it.
     */
    private Record prodClsRecord;

    /**
     * Color picked in the dialog; while it is set, the PROD_CLS_CODE change listener does nothing,
     * and the COLOR_CODE change listener uses it without a server lookup.
     */
    private Record colorRecord;

    /**
     * Zone picked in the dialog, reused by the zone change listener when its ZONE_NUM equals the
     * typed value.
     */
    private Record zoneRecord;

    /**
     * Location picked in the dialog, reused by the location change listener when its LOC_NUM
     * equals the typed value.
     */
    private Record locRecord;

    /**
     * Locate row keyed on COLOR_ID, created once in prepared and refilled for each loaded row.
     */
    private DataRow colorRow = null;

    /**
     * One of PRODUCT, PROD_COLOR or PROD_CLS after prepareData; it decides the visible columns,
     * the unique columns and which change listeners act.
     */
    private String productLevel;

    /**
     * Resource bundle named Res in this class's package, used for the check box text.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(ProductDepositFrame.class
            .getPackage().getName() + ".Res");

    /**
     * Builds the columns and header, then adds a rule that keeps the product-identity columns
     * read-only on rows that already exist.
     */
    public ProductDepositFrame() {
        super();

        this.setBounds(0, 0, 500, 375);

        // A failure in initComponents is only printed, so the frame is still built, possibly
        // without all of its columns or header fields.
        try {
            this.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();

        // PROD_CLS_CODE, COLOR_CODE and PROD_CODE can be edited only while the row is new; on a
        // stored row its product identity cannot be changed, and every other column stays
        // editable.
        this.listTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                if ((columnName.equals("PROD_CLS_CODE")
                        || columnName.equals("COLOR_CODE") || columnName
                        .equals("PROD_CODE"))
                        && !listTable.getDataSet().isEditingNewRow())
                    return false;

                return true;
            }
        });
    }

    /**
     * Defines the 22 data set columns in display order: each hidden id or code column comes just
     * before the column the user sees. It also adds the check box to the toolbar and lays out the
     * warehouse header.
     */
    private void initComponents() throws Exception {
        this.sysCodeSet = new StorageDataSet();
        this.colorSet = new StorageDataSet();
        this.specSet = new StorageDataSet();
        this.editionSet = new StorageDataSet();

        // Column models are given as TABLE.COLUMN names; the row itself refers to each column by
        // the part after the dot, such as PROD_ID.
        Column col1 = new Column();
        col1.setModel("PRODUCT.PROD_ID");
        col1.setVisible(0);

        Column col2 = new Column();
        col2.setModel("PRODUCT.PROD_CODE");
        // Custom-editable code columns open a selection dialog through their custom edit listener,
        // and their change listener fills the related hidden columns.
        col2.setCustomEditable(true);
        col2.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        col2.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());

        Column col3 = new Column();
        col3.setModel("PROD_CLS.PROD_CLS_ID");
        col3.setVisible(0);

        Column col4 = new Column();
        col4.setModel("PROD_CLS.PROD_CLS_CODE");
        col4.setCustomEditable(true);
        col4.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
        col4
                .addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());

        Column col5 = new Column();
        col5.setModel("PROD_CLS.PROD_NAME");
        col5.setEditable(false);

        Column col6 = new Column();
        col6.setModel("PROD_CLS.MULTI_COLOR");
        col6.setVisible(0);

        Column col7 = new Column();
        col7.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
        col7.setEditable(false);
        // Looks up the row's MULTI_COLOR value in sysCodeSet's CODE column and shows the matching
        // DESCRIPTION; the description column itself is read-only.
        col7.setPickList(new PickListDescriptor(sysCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));

        Column col8 = new Column();
        col8.setModel("PROD_CLS.COLOR_ID");
        col8.setVisible(0);

        Column col9 = new Column();
        col9.setCustomEditable(true);
        col9.addColumnCustomEditListener(new DataSetColorCodeColumnCustomEditListener());
        col9.addColumnChangeListener(new DataSetColorCodeColumnChangeListener());
        col9.setModel("COLOR.COLOR_CODE");

        Column col10 = new Column();
        col10.setModel("COLOR.COLOR_NAME");
        col10.setEditable(false);
        // Shows the color name for the row's COLOR_ID by matching it against colorSet.
        col10.setPickList(new PickListDescriptor(colorSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));

        Column col11 = new Column();
        col11.setModel("PROD_CLS.MULTI_SPEC");
        col11.setVisible(0);

        Column col12 = new Column();
        col12.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
        col12.setEditable(false);
        col12.setPickList(new PickListDescriptor(sysCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));

        Column col13 = new Column();
        col13.setModel("PROD_CLS.SPEC_ID");
        col13.setVisible(0);

        Column col14 = new Column();
        col14.setModel("SPEC.SPEC_NAME");
        col14.setEditable(false);
        col14.setPickList(new PickListDescriptor(specSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));

        Column col15 = new Column();
        col15.setModel("PRODUCT.MULTI_EDITION");
        col15.setVisible(0);

        Column col16 = new Column();
        col16.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
        col16.setEditable(false);
        col16.setPickList(new PickListDescriptor(sysCodeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));

        Column col17 = new Column();
        col17.setModel("PRODUCT.EDITION");
        col17.setVisible(0);

        Column col18 = new Column();
        col18.setModel("SYS_CODE_DESC.EDITION_DESC");
        col18.setEditable(false);
        // Edition descriptions come from editionSet rather than sysCodeSet, because EDITION holds
        // an edition code, not a boolean flag.
        col18.setPickList(new PickListDescriptor(editionSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column col19 = new Column();
        col19.setModel("WAREH_PROD_DEP.DFLT_ZONE_ID");
        col19.setVisible(0);

        Column col20 = new Column();
        col20.setModel("DFLT_ZONE.DFLT_ZONE_NUM");
        col20.setCustomEditable(true);
        col20.addColumnCustomEditListener(new DataSetZoneNumColumnCustomEditListener());
        col20.addColumnChangeListener(new DataSetZoneNumColumnChangeListener());

        Column col21 = new Column();
        col21.setModel("WAREH_PROD_DEP.DFLT_LOC_ID");
        col21.setVisible(0);

        Column col22 = new Column();
        col22.setModel("DFLT_LOC.DFLT_LOC_NUM");
        col22.setCustomEditable(true);
        col22.addColumnCustomEditListener(new DataSetLocNumColumnCustomEditListener());
        col22.addColumnChangeListener(new DataSetLocNumColumnChangeListener());

        // Replaces the data set's columns with this list; the change listeners refer to these
        // columns by name, so a renamed model breaks them at run time.
        this.dataSet.setColumns(
                new Column[] { col1, col2, col3, col4, col5, col6, col7, col8,
                        col9, col10, col11, col12, col13, col14, col15, col16,
                        col17, col18, col19, col20, col21, col22 });

        // Closing the frame takes it out of the parent list handed over in bindParent.
        this.addInternalFrameListener(new ThisInternalFrameListener());

        this.notSetCheckBox = new JCheckBox();
        this.notSetCheckBox.setText(bundle.getString("NOT_SET_PRODUCT_INCLUDED")); //$NON-NLS$
        this.mainToolBar.add(this.notSetCheckBox);

        this.titlePanel.setBorder(
                new TitledBorder(null, DataModel.getDefault()
                        .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS$
        this.titlePanel.setVisible(true);

        this.setTitle(DataModel.getDefault().getCaption("WAREH_PROD_DEP")); //$NON-NLS$

        // Sizes the list to about 35 row heights wide and 15 row heights high, so it scales with
        // the table's font.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable
                .getRowHeight() * 35, this.listTable.getRowHeight() * 15));

        GridBagLayout gbLayout;
        gbLayout = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel spacers; number and name label-field pairs sit in columns
        // 1–2 and 4–5, and only the name field (weightx 1.0) takes the extra width.
        gbLayout.rowHeights = new int[] { 0, 5 };
        gbLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

        this.titlePanel.setLayout(gbLayout);

        this.warehNumLabel = new JLabel();
        this.warehNumLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NUM"));
        this.titlePanel.add(
                this.warehNumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.warehNumField = new JTextField();
        this.warehNumField.setColumns(10);
        this.warehNumField.setEditable(false);
        this.titlePanel.add(
                this.warehNumField,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.warehNameLabel = new JLabel();
        this.warehNameLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NAME"));
        this.titlePanel.add(
                this.warehNameLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.warehNameField = new JTextField();
        this.warehNameField.setEditable(false);
        this.titlePanel.add(
                this.warehNameField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sets the entity class, key columns and unique columns from the configured level, and returns
     * the four record sets that prepared consumes by index.
     */
    protected Object prepareData() throws Exception {
        super.entityClass = ProductDeposit.class;

        // The level parameter is upper-cased, so a value such as prod_color is read as PROD_COLOR.
        this.productLevel = SysParameterHelper
                .getValue("WAREHOUSE_DEPOSIT_PRODUCT_LEVEL").toUpperCase(); //$NON-NLS$

        // Any value other than PRODUCT or PROD_COLOR falls back to PROD_CLS.
        if (!this.productLevel.equals("PRODUCT")
                && !this.productLevel.equals("PROD_COLOR"))
            this.productLevel = "PROD_CLS";

        // Key columns are the same at every level; only the unique columns below change.
        super.keyColumns = new String[] { "PROD_CLS_ID", "COLOR_ID",
                "EDITION", "SPEC_ID" };

        // Uniqueness follows the level: PROD_CODE for PRODUCT, PROD_CLS_CODE with COLOR_CODE for
        // PROD_COLOR, and PROD_CLS_CODE alone otherwise.
        super.uniqueColumns = this.productLevel.equals("PRODUCT") ? new String[] { "PROD_CODE" }
                : (this.productLevel.equals("PROD_COLOR") ? new String[] {
                        "PROD_CLS_CODE", "COLOR_CODE" } : new String[] { "PROD_CLS_CODE" }); //$NON-NLS$

        // Order matters: prepared reads index 0 as the boolean codes, 1 as colors, 2 as specs and
        // 3 as edition codes.
        RecordSet[] result = new RecordSet[4];

        result[0] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS$
        result[1] = ColorHelper.getRecordSet();
        result[2] = SpecHelper.getRecordSet();
        result[3] = SysCodeHelper.getRecordSet("EDITION"); //$NON-NLS$

        return result;
    }

    /**
     * Loads the lookup datasets, then hides the code columns that the chosen level does not edit.
     */
    protected void prepared(Object obj) {
        RecordSet sysCodeRecordSet = ((RecordSet[]) obj)[0];
        RecordSet colorRecordSet = ((RecordSet[]) obj)[1];
        RecordSet specRecordSet = ((RecordSet[]) obj)[2];

        DataSetHelper.loadFromRecordSet(this.sysCodeSet, sysCodeRecordSet);
        DataSetHelper.loadFromRecordSet(this.colorSet, colorRecordSet);
        DataSetHelper.loadFromRecordSet(this.specSet, specRecordSet);
        DataSetHelper.loadFromRecordSet(this.editionSet, ((RecordSet[]) obj)[3]);

        // At PRODUCT level only PROD_CODE is shown; at PROD_CLS level only PROD_CLS_CODE is shown.
        if (this.productLevel.equals("PRODUCT")) {
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
        } else if (this.productLevel.equals("PROD_COLOR")) {
            this.dataSet.getColumn("PROD_CODE").setVisible(0);

            try {
                // At PROD_COLOR level the row shows COLOR_CODE, which is filled from colorSet as
                // rows load.
                this.colorRow = new DataRow(this.colorSet, "COLOR_ID"); //$NON-NLS$

                // For each loaded row, copies the row's COLOR_ID into colorRow and looks it up in
                // colorSet; for example, COLOR_ID 7 finds the color with id 7 and copies its
                // COLOR_CODE. If no color matches, COLOR_CODE is left as loaded.
                this.dataSet.addLoadRowListener(new LoadRowListener() {
                    public void loadRow(int row, ReadWriteRow readWriteRow) {
                        colorRow.setBigDecimal("COLOR_ID", readWriteRow
                                .getBigDecimal("COLOR_ID")); //$NON-NLS$

                        // If the data set already has a load-row listener, the exception is
                        // ignored and this fill is not installed.
                        if (colorSet.locate(colorRow, Locate.FIRST))
                            readWriteRow.setString("COLOR_CODE", colorSet
                                    .getString("COLOR_CODE")); //$NON-NLS$
                    }
                });
            } catch (TooManyListenersException ex) {
            }
        } else {
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
        }
    }

    /**
     * View rights come from WAREHOUSE_VIEW; insert, modify and delete all share the result of one
     * WAREHOUSE_MODIFY check.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder hasPrivilege = new VariantHolder();

        super.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
                Global.UNKNOWN_ID, hasPrivilege); //$NON-NLS$
        // The same holder is passed to both checks; only the returned booleans are kept.
        super.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
                Global.UNKNOWN_ID, hasPrivilege); //$NON-NLS$
        super.canModify = super.canInsert;
        super.canDelete = super.canInsert;
    }

    /**
     * Rebuilds the refresh condition on each refresh, so toggling the check box takes effect on
     * the next refresh.
     */
    @Override
    protected boolean beforeRefresh() {
        super.boundTree.clear();

        // Unless the check box is selected, the tree gets a single SETTING_ID leaf with operator
        // INN; when it is selected, the tree stays empty.
        if (!this.notSetCheckBox.isSelected()) {
            ConditionLeafNode leaf = new ConditionLeafNode("SETTING_ID",
                    1, "INN");
            boundTree.setRoot(leaf);
        }

        return true;
    }

    protected boolean isEntityFlushable() {
        return true;
    }

    /**
     * Fetches the warehouse's deposit rows from the remote ProductDeposit service; a failed call
     * turns the returned error text into an exception.
     */
    protected Object listEntity(Object key) throws Exception {
        VariantHolder list = new VariantHolder();
        list.value = new TransientRecordSet();

        VariantHolder errInfo = new VariantHolder();

        // Each call builds a new stub from the default consumer's session.
        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(ProductDeposit.class).list(
                this.warehId, key, list, errInfo))
            throw new Exception((String) errInfo.value);

        return list.value;
    }

    /**
     * Sends the changed rows for the current warehouse and returns what the service puts in the
     * holder; a failure is raised as RemoteException with the service's text.
     */
    protected Object flushEntity(Object value) throws Exception {
        VariantHolder holder = new VariantHolder();
        VariantHolder info = new VariantHolder();

        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(ProductDeposit.class).flush(
                this.warehId, value, holder, info))
            throw new RemoteException((String) info.value);

        return holder.value;
    }

    /**
     * Registers the frame with the opener, puts it on the workbench desktop, shows it, and then
     * takes the warehouse id, number and name from the current row of the given dataset.
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet warehsoueDS) {
        this.parentFrames = parentFrames;
        // The frame puts itself in the shared list; ThisInternalFrameListener takes it out when
        // the frame closes.
        this.parentFrames.add(this);

        Workbench.workArea.add(this);

        this.show();

        // Read from the dataset's current row, so the caller must position it on the chosen
        // warehouse first.
        this.warehId = warehsoueDS.getBigDecimal("WAREH_ID"); //$NON-NLS$
        this.warehNumField.setText(warehsoueDS.getString("WAREH_NUM")); //$NON-NLS$
        this.warehNameField.setText(warehsoueDS.getString("WAREH_NAME")); //$NON-NLS$
    }

    /**
     * Keeps the shared parent list in step with the frames that are open.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            parentFrames.remove(ProductDepositFrame.this);
        }
    }

    /**
     * Opens the product selection dialog and returns the first chosen product's code as the new
     * cell value, or null if nothing is chosen.
     */
    private class DataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = ProductSelectDialog.select(
                    ProductDepositFrame.this, null, false, false);

            // The chosen record is kept so that the PROD_CODE change listener can use it without
            // fetching the product again.
            if (result != null) {
                productRecord = result.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS$

                return value;
            }

            return null;
        }
    }

    /**
     * Opens the product class dialog and returns the first chosen class code, keeping the record
     * for the PROD_CLS_CODE change listener.
     */
    private class DataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = ProductClassSelectDialog.select(
                    ProductDepositFrame.this, null, false, false);

            if (result != null) {
                prodClsRecord = result.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(prodClsRecord.getField("PROD_CLS_CODE")
                        .getString()); //$NON-NLS$

                return value;
            }

            return null;
        }
    }

    /**
     * Picks a color for the row, either from all product colors or from the colors of the row's
     * class.
     */
    private class DataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = null;

            // Without a product class on the row, the dialog lists all product colors, so the
            // class can come from the color; with one, it lists only that class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) //$NON-NLS$
                result = ProductColorSelectDialog.select(
                        ProductDepositFrame.this, null, false, false);
            else
                result = ColorInProductSelectDialog.select(
                        ProductDepositFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false); //$NON-NLS$

            if (result != null) {
                colorRecord = result.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value
                        .setString(colorRecord.getField("COLOR_CODE")
                                .getString()); //$NON-NLS$

                return value;
            }

            return null;
        }
    }

    /**
     * Picks a zone of the current warehouse and keeps the record for the zone change listener.
     */
    private class DataSetZoneNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // The dialog is limited to zones of warehId.
            RecordSet result = ZoneSelectDialog.select(
                    ProductDepositFrame.this, warehId, null, false, false);

            if (result != null) {
                zoneRecord = result.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value
                        .setString(zoneRecord.getField("ZONE_NUM")
                                .getString()); //$NON-NLS$

                return value;
            }

            return null;
        }
    }

    /**
     * Picks a location of the current warehouse, narrowed to the row's default zone when the row
     * has one.
     */
    private class DataSetLocNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));

            String relatedZoneNum = dataSet.getString("DFLT_ZONE_NUM");

            // Adds the zone condition under the AND root only when DFLT_ZONE_NUM is non-empty;
            // with no zone, the dialog gets an AND root with no children.
            if (relatedZoneNum.length() != 0) {
                ConditionLeafNode leaf = new ConditionLeafNode("ZONE_NUM",
                        22, "LL");
                leaf.setString(relatedZoneNum);

                tree.addChildLast(tree.getRoot(), leaf);
            }

            // Returns the first chosen location's LOC_NUM; locRecord keeps the record for the
            // location change listener.
            RecordSet result = LocationSelectDialog.select(
                    ProductDepositFrame.this, warehId, tree, false, false);

            if (result != null) {
                locRecord = result.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value
                        .setString(locRecord.getField("LOC_NUM").getString()); //$NON-NLS$

                return value;
            }

            return null;
        }
    }

    /**
     * Resolves a product code into the hidden product, class, color, spec and edition columns.
     */
    private class DataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String prodCode = newValue.getString();

            // An empty code clears every product-derived column, including the class code.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID"); //$NON-NLS$
                dataSet.setAssignedNull("PROD_CLS_ID"); //$NON-NLS$
                dataSet.setAssignedNull("PROD_CLS_CODE"); //$NON-NLS$
                dataSet.setAssignedNull("PROD_NAME"); //$NON-NLS$
                dataSet.setAssignedNull("MULTI_COLOR"); //$NON-NLS$
                dataSet.setAssignedNull("COLOR_ID"); //$NON-NLS$
                dataSet.setAssignedNull("MULTI_SPEC"); //$NON-NLS$
                dataSet.setAssignedNull("SPEC_ID"); //$NON-NLS$
                dataSet.setAssignedNull("MULTI_EDITION"); //$NON-NLS$
                dataSet.setAssignedNull("EDITION"); //$NON-NLS$
            } else {
                // A record picked in the dialog is reused only when its code equals the new value;
                // otherwise the product is fetched by number, and a failed lookup rejects the edit
                // with the service's message.
                if (productRecord == null
                        || !productRecord.getField("PROD_CODE").getString()
                                .equals(prodCode)) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();

                    VariantHolder errInfo = new VariantHolder();

                    if (!ProductHelper
                            .getByNumber(prodCode, true, ProductDepositFrame.this,
                                    holder, errInfo))
                        throw new Exception((String) errInfo.value);

                    // Replaces the typed text with the code stored on the fetched record.
                    productRecord = ((RecordSet) holder.value).getRecord(0);
                    newValue.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS$
                }

                // productRecord stays set during these writes, so the class and color listeners do
                // nothing when PROD_CLS_CODE and COLOR_ID change here. The finally block then
                // clears it, even if a write fails, so that the next edit starts a new lookup.
                try {
                    dataSet.setBigDecimal("PROD_ID", productRecord.getField(
                            "PROD_ID").getNumber()); //$NON-NLS$
                    dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
                            "PROD_CLS_ID").getNumber()); //$NON-NLS$
                    dataSet.setString("PROD_CLS_CODE", productRecord.getField(
                            "PROD_CLS_CODE").getString()); //$NON-NLS$
                    dataSet.setString("PROD_NAME", productRecord.getField(
                            "PROD_NAME").getString()); //$NON-NLS$
                    dataSet.setString("MULTI_COLOR", productRecord.getField(
                            "MULTI_COLOR").getString()); //$NON-NLS$
                    dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
                            "COLOR_ID").getNumber()); //$NON-NLS$
                    dataSet.setString("MULTI_SPEC", productRecord.getField(
                            "MULTI_SPEC").getString()); //$NON-NLS$
                    dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
                            "SPEC_ID").getNumber()); //$NON-NLS$
                    dataSet.setString("MULTI_EDITION", productRecord.getField(
                            "MULTI_EDITION").getString()); //$NON-NLS$
                    dataSet.setString("EDITION", productRecord.getField(
                            "EDITION").getString()); //$NON-NLS$
                } finally {
                    productRecord = null;
                }
            }
        }
    }

    /**
     * Resolves a product class code into the class-derived columns at PROD_CLS and PROD_COLOR
     * levels.
     */
    private class DataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Does nothing at PRODUCT level, or while a product or color record is being copied
            // in, because those listeners write PROD_CLS_CODE themselves.
            if (productRecord == null && colorRecord == null
                    && !productLevel.equals("PRODUCT")) {
                // At PROD_COLOR level, a new class clears the chosen color code; this happens
                // before the copies below, so COLOR_ID ends up with the class record's value.
                if (productLevel.equals("PROD_COLOR")) //$NON-NLS$
                    dataSet.setAssignedNull("COLOR_CODE"); //$NON-NLS$

                String prodClsCode = newValue.getString();

                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID"); //$NON-NLS$
                    dataSet.setAssignedNull("PROD_NAME"); //$NON-NLS$
                    dataSet.setAssignedNull("MULTI_COLOR"); //$NON-NLS$
                    dataSet.setAssignedNull("COLOR_ID"); //$NON-NLS$
                    dataSet.setAssignedNull("MULTI_SPEC"); //$NON-NLS$
                    dataSet.setAssignedNull("SPEC_ID"); //$NON-NLS$
                    dataSet.setAssignedNull("MULTI_EDITION"); //$NON-NLS$
                    dataSet.setAssignedNull("EDITION"); //$NON-NLS$
                } else {
                    // A dialog record is reused only if its code equals the new value; otherwise
                    // the class is fetched, and a failure rejects the edit.
                    if (prodClsRecord == null
                            || !prodClsRecord.getField("PROD_CLS_CODE")
                                    .getString().equals(prodClsCode)) {
                        VariantHolder holder = new VariantHolder();
                        // The helper is handed a two-slot array; only the first record set is read
                        // afterwards.
                        holder.value = new TransientRecordSet[] {
                                new TransientRecordSet(),
                                null };

                        VariantHolder errInfo = new VariantHolder();

                        if (!ProductClassHelper
                                .get(prodClsCode, true, ProductDepositFrame.this,
                                        holder, errInfo))
                            throw new Exception((String) errInfo.value);

                        // The first record of the first set is the class, and its stored code
                        // replaces the typed text.
                        prodClsRecord = ((RecordSet[]) holder.value)[0]
                                .getRecord(0);
                        newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString()); //$NON-NLS$
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
                                .getField("PROD_CLS_ID").getNumber()); //$NON-NLS$
                        dataSet.setString("PROD_NAME", prodClsRecord.getField(
                                "PROD_NAME").getString()); //$NON-NLS$
                        dataSet.setString("MULTI_COLOR", prodClsRecord.getField(
                                "MULTI_COLOR").getString()); //$NON-NLS$
                        dataSet.setBigDecimal("COLOR_ID", prodClsRecord
                                .getField("COLOR_ID").getNumber()); //$NON-NLS$
                        dataSet.setString("MULTI_SPEC", prodClsRecord.getField(
                                "MULTI_SPEC").getString()); //$NON-NLS$
                        dataSet.setBigDecimal("SPEC_ID", prodClsRecord
                                .getField("SPEC_ID").getNumber()); //$NON-NLS$
                        dataSet.setString("MULTI_EDITION", prodClsRecord
                                .getField("MULTI_EDITION").getString()); //$NON-NLS$
                        dataSet.setString("EDITION", prodClsRecord.getField(
                                "EDITION").getString()); //$NON-NLS$
                    } finally {
                        prodClsRecord = null;
                    }
                }

            }
        }
    }

    /**
     * Resolves a color code into COLOR_ID and, if the row has no product class yet, into the class
     * columns from the color's record.
     */
    private class DataSetColorCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Skipped at PRODUCT level and while a product record is being copied in.
            if (productRecord == null && !productLevel.equals("PRODUCT")) {
                String colorCode = newValue.getString();

                if (colorCode.length() == 0) {
                    dataSet.setAssignedNull("COLOR_ID"); //$NON-NLS$
                } else {
                    // A record left by the color dialog is used as is; otherwise the color is
                    // fetched by the row's PROD_CLS_ID and the typed code, and a failed lookup
                    // rejects the edit.
                    if (colorRecord == null) {
                        VariantHolder holder = new VariantHolder();
                        holder.value = new TransientRecordSet();

                        VariantHolder errInfo = new VariantHolder();

                        // PROD_CLS_ID may be null here when the class has not been chosen yet.
                        if (!ProductColorHelper.get(
                                new Object[] { dataSet
                                        .getBigDecimal("PROD_CLS_ID"),
                                        colorCode }, holder, errInfo))
                            throw new Exception((String) errInfo.value);

                        colorRecord = ((RecordSet) holder.value).getRecord(0);
                    }

                    try {
                        dataSet.setBigDecimal("COLOR_ID", colorRecord.getField(
                                "COLOR_ID").getNumber()); //$NON-NLS$

                        // The class columns are filled only when the row has no class. colorRecord
                        // is still set during these writes, so the class listener leaves them
                        // alone, and it is cleared in the finally block.
                        if (dataSet.isNull("PROD_CLS_ID")) { //$NON-NLS$
                            dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
                                    .getField("PROD_CLS_ID").getNumber()); //$NON-NLS$
                            dataSet.setString("PROD_CLS_CODE", colorRecord
                                    .getField("PROD_CLS_CODE").getString()); //$NON-NLS$
                            dataSet.setString("PROD_NAME", colorRecord.getField(
                                    "PROD_NAME").getString()); //$NON-NLS$
                            dataSet.setString("MULTI_COLOR", colorRecord
                                    .getField("MULTI_COLOR").getString()); //$NON-NLS$
                            dataSet.setString("MULTI_SPEC", colorRecord
                                    .getField("MULTI_SPEC").getString()); //$NON-NLS$
                            dataSet.setBigDecimal("SPEC_ID", colorRecord
                                    .getField("SPEC_ID").getNumber()); //$NON-NLS$
                            dataSet.setString("MULTI_EDITION", colorRecord
                                    .getField("MULTI_EDITION").getString()); //$NON-NLS$
                            dataSet.setString("EDITION", colorRecord.getField(
                                    "EDITION").getString()); //$NON-NLS$
                        }
                    } finally {
                        colorRecord = null;
                    }
                }

            }
        }
    }

    /**
     * Resolves a zone number into DFLT_ZONE_ID and clears the default location, which may belong
     * to another zone.
     */
    private class DataSetZoneNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The flag is set by the location listener while it writes the zone of a chosen
            // location; returning here keeps that location from being cleared again.
            if (loading)
                return;

            String zoneNum = newValue.getString();

            // An empty number stores an assigned null in both the cell and the zone id; the
            // location is kept.
            if (zoneNum.length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("DFLT_ZONE_ID"); //$NON-NLS$
            } else {
                // A dialog record is reused when its ZONE_NUM equals the new value; otherwise the
                // zone is fetched within warehId, and a failure is raised as RemoteException.
                if (zoneRecord == null
                        || !zoneRecord.getField("ZONE_NUM").getString().equals(
                                zoneNum)) {
                    Zone handler = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(Zone.class);

                    VariantHolder zoneSet = new VariantHolder();
                    // The zone service fills a two-slot array; only the first set's first record
                    // is used.
                    zoneSet.value = new TransientRecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet() };

                    VariantHolder errInfo = new VariantHolder();

                    if (!handler.get(warehId, newValue.toString(), zoneSet,
                            errInfo))
                        throw new RemoteException((String) errInfo.value);

                    zoneRecord = ((RecordSet[]) zoneSet.value)[0].getRecord(0);
                }

                // Any earlier default location is cleared because it was chosen under the previous
                // zone.
                dataSet.setBigDecimal("DFLT_ZONE_ID", zoneRecord.getField(
                        "ZONE_ID").getNumber()); //$NON-NLS$
                dataSet.setAssignedNull("DFLT_LOC_ID"); //$NON-NLS$
                dataSet.setAssignedNull("DFLT_LOC_NUM"); //$NON-NLS$

                zoneRecord = null;
            }
        }
    }

    /**
     * Resolves a location number into DFLT_LOC_ID and sets the row's default zone to that
     * location's zone.
     */
    private class DataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String locNum = newValue.getString();

            // An empty number clears only the location id and leaves the default zone as it is.
            if (locNum.length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("DFLT_LOC_ID"); //$NON-NLS$
            } else {
                // A dialog record is reused when its LOC_NUM equals the new value; otherwise the
                // location is fetched within warehId, and a failure is raised as RemoteException.
                if (locRecord == null
                        || !locRecord.getField("LOC_NUM").getString().equals(
                                locNum)) {
                    Location handler = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(Location.class);

                    VariantHolder locSet = new VariantHolder();
                    locSet.value = new TransientRecordSet();

                    VariantHolder errInfo = new VariantHolder();

                    if (!handler.get(warehId, newValue.toString(), locSet,
                            errInfo))
                        throw new RemoteException((String) errInfo.value);

                    locRecord = ((RecordSet) locSet.value).getRecord(0);
                }

                // loading makes the zone listener return early; without it, writing DFLT_ZONE_NUM
                // would clear DFLT_LOC_ID and DFLT_LOC_NUM. The finally block resets it even if a
                // write fails.
                loading = true;

                try {
                    dataSet.setBigDecimal("DFLT_ZONE_ID", locRecord.getField(
                            "ZONE_ID").getNumber()); //$NON-NLS$
                    dataSet.setString("DFLT_ZONE_NUM", locRecord.getField(
                            "ZONE_NUM").getString()); //$NON-NLS$
                    dataSet.setBigDecimal("DFLT_LOC_ID", locRecord.getField(
                            "LOC_ID").getNumber()); //$NON-NLS$
                } finally {
                    loading = false;
                }

                // Cleared after the writes, so the next location edit matches or fetches again.
                locRecord = null;
            }
        }
    }
}
