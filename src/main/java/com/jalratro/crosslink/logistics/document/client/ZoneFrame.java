/*
 * Provides an internal frame for editing the zones of one warehouse as master rows and each zone's
 * storage locations as detail rows, on top of MasterDetailFrame. buildComponents defines the
 * columns of both data sets, fills a pick list from location property codes and lays out form
 * fields bound to the master data set; prepareData and prepared load those codes into
 * locPropDataSet. Each remote call in fetchEntity, listEntity, addEntity, modifyEntity and
 * removeEntity builds a Zone stub over the default consumer session and passes warehId as its
 * first argument. bindParent sets warehId from the parent warehouse row; before it runs, that
 * argument is null. detailBatch turns dialog input into a numbered run of location rows, and the
 * frame adds itself to a shared openFrames list and removes itself when closed.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ZoneFrame extends MasterDetailFrame {
    private JTextField warehNameField;

    private JLabel warehNameLabel;

    private JTextField warehNumField;

    private JLabel warehNumLabel;

    private JdbTextField descriptionField;

    private JLabel descriptionLabel;

    private JdbTextField locationField;

    private JLabel locationLabel;

    private JdbTextField floorField;

    private JLabel floorLabel;

    private JdbTextField zoneNameField;

    private JLabel zoneNameLabel;

    private JdbTextField zoneNumField;

    private JLabel zoneNumLabel;

    /**
     * Code and description rows for the LOC_PROP system code; filled in prepared and used as the
     * pick list source for the location property column of the detail grid.
     */
    private StorageDataSet locPropDataSet;

    /**
     * Key of the parent warehouse, taken from the parent's current row in bindParent and sent with
     * every Zone call so the server scopes zones to that warehouse.
     */
    private BigDecimal warehId;

    /**
     * List shared with the caller of bindParent; this frame adds itself there and
     * ThisInternalFrameListener removes it on close.
     */
    private ArrayList<JInternalFrame> openFrames;

    public ZoneFrame() {
        super();

        // pack at the end of the constructor resizes the frame to its contents' preferred sizes,
        // so only the position set here is sure to remain.
        this.setBounds(0, 0, 600, 375);

        try {
            // A failure while building is only printed, so the frame can still be created with
            // part of its components missing.
            this.buildComponents();
        } catch (final java.lang.Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    private void buildComponents() {
        final StorageDataSet masterDataSet = this.masterDataSet;

        this.locPropDataSet = new com.borland.dx.dataset.StorageDataSet();

        // ZONE_ID and DELETED are hidden; the other master columns appear in the list grid with
        // their labels taken from the data model entries named in setModel.
        final Column column = new Column();
        column.setModel("WAREH_ZONE.ZONE_ID");
        column.setVisible(0);
        final Column column1 = new Column();
        column1.setModel("WAREH_ZONE.ZONE_NUM");
        final Column column2 = new Column();
        column2.setModel("WAREH_ZONE.ZONE_NAME");
        final Column column3 = new Column();
        column3.setModel("WAREH_ZONE.FLOOR");
        final Column column4 = new Column();
        column4.setModel("WAREH_ZONE.LOCATION");
        final Column column5 = new Column();
        column5.setModel("WAREH_ZONE.DESCRIPTION");
        final Column column6 = new Column();
        column6.setModel("WAREH_ZONE.DELETED");
        column6.setVisible(0);
        masterDataSet.setColumns(new Column[] { column, column1, column2,
                column3, column4, column5, column6 });
        // The master data set is opened here once its columns are set; the detail data set only
        // gets its columns in this method.
        masterDataSet.open();

        final Column column7 = new Column();
        column7.setModel("WAREH_LOC.LOC_ID");
        column7.setVisible(0);
        final Column column8 = new Column();
        column8.setModel("WAREH_LOC.LOC_NUM");
        // Headers drawn in activeCaption mark the columns that validateDetail requires: LOC_NUM,
        // the property description and DIMENSION.
        column8.setHeaderForeground(java.awt.SystemColor.activeCaption);
        final Column column9 = new Column();
        column9.setModel("WAREH_LOC.LOC_NAME");
        final Column column10 = new Column();
        column10.setModel("WAREH_LOC.LOC_PROP");
        column10.setVisible(0);
        final Column column11 = new Column();
        column11.setModel("SYS_CODE_DESC.LOC_PROP_DESC");
        column11.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // The pick list looks up locPropDataSet by CODE, copies the chosen CODE into the hidden
        // LOC_PROP column and shows DESCRIPTION here; the final true makes the list enforce
        // integrity, so only codes from the list can be picked.
        column11
                .setPickList(new PickListDescriptor(this.locPropDataSet,
                        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                        new String[] { "LOC_PROP" }, "DESCRIPTION", true));
        final Column column12 = new Column();
        column12.setModel("WAREH_LOC.DIMENSION");
        column12.setHeaderForeground(java.awt.SystemColor.activeCaption);
        final Column column13 = new Column();
        column13.setModel("WAREH_LOC.LOCATION");
        final Column column14 = new Column();
        column14.setModel("WAREH_LOC.DESCRIPTION");
        final Column column15 = new Column();
        column15.setModel("WAREH_LOC.DELETED");
        column15.setVisible(0);
        this.detailDataSet.setColumns(new Column[] { column7, column8, column9,
                column10, column11, column12, column13, column14, column15 });

        this.titlePanel.setVisible(true);
        this.addInternalFrameListener(new ThisInternalFrameListener());

        this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        final GridBagLayout layout = new GridBagLayout();
        // Rows 0, 2 and 4 hold the fields with 5-pixel spacer rows between them; columns 0, 3 and
        // 6 are 5-pixel gutters around two label and field pairs in columns 1-2 and 4-5.
        layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.masterPanel.setLayout(layout);

        // The WAREH_ZONE caption serves as the MessageFormat pattern and the WAREH_LOC caption as
        // its argument.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("WAREH_ZONE"), DataModel.getDefault().getCaption("WAREH_LOC")));

        // Sizes are given in multiples of the row height: the list pane is 10 by 10 rows and the
        // detail pane 15 rows wide by 10 high.
        this.listTablePane.setPreferredSize(new java.awt.Dimension(
                this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 10));
        this.detailTablePane.setPreferredSize(new java.awt.Dimension(
                this.detailTable.getRowHeight() * 15, this.detailTable.getRowHeight() * 10));

        this.formPane.setResizeWeight(0);

        this.zoneNumLabel = new JLabel();
        this.zoneNumLabel.setText(DataModel.getDefault().getLabel(
                "WAREH_ZONE.ZONE_NUM"));
        // Colored like the required detail headers because validateMaster rejects an empty zone
        // number.
        this.zoneNumLabel.setForeground(java.awt.SystemColor.activeCaption);
        this.masterPanel.add(this.zoneNumLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.zoneNumField = new JdbTextField();
        this.zoneNumField.setColumns(10);
        this.zoneNumField.setDataSet(masterDataSet);
        this.zoneNumField.setColumnName("ZONE_NUM");
        this.masterPanel.add(this.zoneNumField, new GridBagConstraints(2, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.zoneNameLabel = new JLabel();
        this.zoneNameLabel.setText(DataModel.getDefault().getLabel(
                "WAREH_ZONE.ZONE_NAME"));
        this.masterPanel.add(this.zoneNameLabel, new GridBagConstraints(4, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.zoneNameField = new JdbTextField();
        this.zoneNameField.setColumns(10);
        this.zoneNameField.setDataSet(masterDataSet);
        this.zoneNameField.setColumnName("ZONE_NAME");
        // A weightx of 1.0 makes column 5 take all extra width when the frame is widened.
        this.masterPanel.add(this.zoneNameField, new GridBagConstraints(5, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.floorLabel = new JLabel();
        this.floorLabel.setText(DataModel.getDefault().getLabel(
                "WAREH_ZONE.FLOOR"));
        this.masterPanel.add(this.floorLabel, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.floorField = new JdbTextField();
        this.floorField.setDataSet(masterDataSet);
        this.floorField.setColumnName("FLOOR");
        this.masterPanel.add(this.floorField, new GridBagConstraints(2, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.locationLabel = new JLabel();
        this.locationLabel.setText(DataModel.getDefault().getLabel(
                "WAREH_ZONE.LOCATION"));
        this.masterPanel.add(this.locationLabel, new GridBagConstraints(4, 2,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.locationField = new JdbTextField();
        this.locationField.setDataSet(masterDataSet);
        this.locationField.setColumnName("LOCATION");
        this.masterPanel.add(this.locationField, new GridBagConstraints(5, 2,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.descriptionLabel = new JLabel();
        this.descriptionLabel.setText(DataModel.getDefault().getLabel(
                "WAREH_ZONE.DESCRIPTION"));
        this.masterPanel.add(this.descriptionLabel,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.descriptionField = new JdbTextField();
        this.descriptionField.setDataSet(masterDataSet);
        this.descriptionField.setColumnName("DESCRIPTION");
        // Spans columns 2 to 5, covering the second pair's columns so the description runs the
        // full width of the panel.
        this.masterPanel.add(this.descriptionField,
                new GridBagConstraints(2, 4, 4, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        final GridBagLayout layout1 = new GridBagLayout();
        // The title panel holds one row of warehouse number and name in the same column pattern as
        // the master panel.
        layout1.rowHeights = new int[] { 0, 5 };
        layout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.titlePanel.setLayout(layout1);

        this.warehNumLabel = new JLabel();
        this.warehNumLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NUM"));
        this.titlePanel.add(this.warehNumLabel, new GridBagConstraints(1,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.warehNumField = new JTextField();
        this.warehNumField.setColumns(10);
        // Warehouse fields are plain text fields with no data set binding; bindParent fills them
        // once and the user cannot edit them.
        this.warehNumField.setEditable(false);
        this.titlePanel.add(this.warehNumField, new GridBagConstraints(2,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.warehNameLabel = new JLabel();
        this.warehNameLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NAME"));
        this.titlePanel.add(this.warehNameLabel, new GridBagConstraints(
                4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.warehNameField = new JTextField();
        this.warehNameField.setEditable(false);
        this.titlePanel.add(this.warehNameField, new GridBagConstraints(5,
                0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    }

    @Override
    protected Object prepareData() throws Exception {
        // ZONE_ID identifies master rows and LOC_NUM identifies rows of the detail data set; the
        // returned LOC_PROP record set is what prepared casts and loads.
        this.entityClass = Zone.class;
        this.keyColumns = new String[] { "ZONE_ID" };
        this.detailKeyColumns.put(this.detailDataSet, new String[] { "LOC_NUM" });
        return SysCodeHelper.getRecordSet("LOC_PROP");
    }

    @Override
    protected void prepared(final Object result) {
        final RecordSet recordSet = (RecordSet) result;

        DataSetHelper.loadFromRecordSet(this.locPropDataSet, recordSet);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        final VariantHolder resultHolder = new VariantHolder();
        // Viewing needs WAREHOUSE_VIEW; a single WAREHOUSE_MODIFY check then grants or denies
        // insert, modify and delete together, and the same resultHolder is reused for both checks.
        this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
                Global.UNKNOWN_ID, resultHolder);
        this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
                Global.UNKNOWN_ID, resultHolder);
        this.canModify = this.canInsert;
        this.canDelete = this.canInsert;
    }

    @Override
    protected void validateMaster(final ReadWriteRow row, final ReadRow oldRow)
            throws Exception {
        // Only the zone number is required; the exception carries zoneNumField so the error can
        // point at that field.
        if (row.getString("ZONE_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ZONE_NUM"),
                    this.zoneNumField);
        }
    }

    @Override
    protected void validateDetail(final DataSet dataSet, final ReadWriteRow row,
            final ReadRow oldRow) throws Exception {
        // Rules apply only to the location grid, so any other detail data set passes unchecked.
        if (dataSet == this.detailDataSet) {
            if (row.getString("LOC_NUM").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
                        this.detailTable);
            }

            if (row.getString("LOC_PROP").length() == 0) {
                throw new ColumnRequiredException(row.getColumn("LOC_PROP"),
                        this.detailTable);
            }

            // DIMENSION is numeric, so it is tested for null rather than for an empty string.
            if (row.isNull("DIMENSION")) {
                throw new ColumnRequiredException(row.getColumn("DIMENSION"),
                        this.detailTable);
            }
        }
    }

    @Override
    protected Object fetchEntity(final Object criteria) throws Exception {
        final VariantHolder entityHolder = new VariantHolder();

        // The holder is pre-filled with empty record sets for the stub to fill: one for the master
        // plus one per detail data set, so a single detail set gives an array of two; with no
        // detail sets it holds one record set.
        if (this.detailDataSets.size() != 0) {
            entityHolder.value = new RecordSet[this.detailDataSets.size() + 1];

            for (int i = 0; i < this.detailDataSets.size() + 1; i++) {
                ((RecordSet[]) entityHolder.value)[i] = new TransientRecordSet();
            }
        } else {
            entityHolder.value = new TransientRecordSet();
        }

        final VariantHolder errorMessageHolder = new VariantHolder();
        final RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());

        final Zone stub = rmiProxy.newStub(Zone.class);

        // A false return means the server refused; its message becomes a RemoteException so the
        // caller sees the failure instead of an empty result.
        if (!stub.get(this.warehId, criteria, entityHolder, errorMessageHolder)) {
            throw new RemoteException((String) errorMessageHolder.value);
        }

        return entityHolder.value;
    }

    @Override
    protected Object listEntity(final Object criteria) throws Exception {
        final VariantHolder recordSetHolder = new VariantHolder();

        // The list call fills one record set with the zones matching criteria for the current
        // warehouse.
        recordSetHolder.value = new TransientRecordSet();

        final VariantHolder errorMessageHolder = new VariantHolder();
        final RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());

        final Zone stub = rmiProxy.newStub(Zone.class);

        if (!stub
                .list(this.warehId, criteria, recordSetHolder, errorMessageHolder)) {
            throw new RemoteException((String) errorMessageHolder.value);
        }

        return recordSetHolder.value;
    }

    @Override
    protected Object addEntity(final Object key, final Object data)
            throws Exception {
        final VariantHolder errorMessageHolder = new VariantHolder();
        final VariantHolder entityHolder = new VariantHolder();
        final VariantHolder keyHolder = new VariantHolder();
        final RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
        final Zone stub = rmiProxy.newStub(Zone.class);

        // The server returns the stored key and entity through the holders; they come back as a
        // two-element array, key first.
        if (!stub.add(this.warehId, key, data, keyHolder, entityHolder,
                errorMessageHolder)) {
            throw new RemoteException((String) errorMessageHolder.value);
        }

        return new Object[] { keyHolder.value, entityHolder.value };
    }

    @Override
    protected Object modifyEntity(final Object key, final Object data,
            final Object appendKey) throws Exception {
        final VariantHolder errorMessageHolder = new VariantHolder();
        final VariantHolder entityHolder = new VariantHolder();
        final VariantHolder appendKeyHolder = new VariantHolder();

        // appendKey goes in and out through its holder, so the returned array carries the value
        // the server left there, followed by the updated entity.
        appendKeyHolder.value = appendKey;

        final RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
        final Zone stub = rmiProxy.newStub(Zone.class);

        if (!stub.modify(this.warehId, key, data, appendKeyHolder, entityHolder,
                errorMessageHolder)) {
            throw new RemoteException((String) errorMessageHolder.value);
        }

        return new Object[] { appendKeyHolder.value, entityHolder.value };
    }

    @Override
    protected void removeEntity(final Object key) throws Exception {
        final VariantHolder errorMessageHolder = new VariantHolder();
        final RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
        final Zone stub = rmiProxy.newStub(Zone.class);

        // Only the key and warehId are sent; no data comes back, and failure is reported as a
        // RemoteException.
        if (!stub.remove(this.warehId, key, errorMessageHolder)) {
            throw new RemoteException((String) errorMessageHolder.value);
        }
    }

    public void bindParent(final ArrayList<JInternalFrame> openFrames,
            final StorageDataSet warehDataSet) {
        // The frame is registered, placed in the workbench area and shown before warehId and the
        // header fields are read from the parent's current row.
        this.openFrames = openFrames;
        openFrames.add(this);
        Workbench.workArea.add(this);
        this.show();
        // Reads the parent data set's current row; the fields keep these values even if the parent
        // later moves to another row.
        this.warehId = warehDataSet.getBigDecimal("WAREH_ID");
        this.warehNumField.setText(warehDataSet.getString("WAREH_NUM"));
        this.warehNameField.setText(warehDataSet.getString("WAREH_NAME"));
    }

    @Override
    protected void detailBatch() {
        final HashMap map = new HashMap();

        // Rows are generated only when the dialog returns true after filling map.
        if (LocationBatchGenDialog.batchGen(this, map)) {
            // A pending new row with no LOC_NUM is discarded; any other pending edit is posted
            // before generated rows are inserted.
            if (this.detailDataSet.isEditingNewRow()
                    && this.detailDataSet.isNull("LOC_NUM")) {
                this.detailDataSet.cancel();
            } else {
                this.detailDataSet.post();
            }

            // All seven keys are read from the map the dialog filled; a missing key throws
            // NullPointerException and a non-numeric number throws NumberFormatException here.
            final String leadStr = map.get("LEAD_STR").toString();
            final int formNum = Integer.parseInt(map.get("FORM_NUM").toString());
            // times is the count of rows minus one; with FORM_NUM 8 and TO_NUM 12 it is 4, so the
            // loop below makes five rows, and when FORM_NUM exceeds TO_NUM it is negative and no
            // row is made.
            final int times = -formNum
                    + Integer.parseInt(map.get("TO_NUM").toString());
            // The padding width is the character length of TO_NUM as typed, so a TO_NUM of 12 pads
            // to two digits and one of 012 pads to three.
            final int numLeng = map.get("TO_NUM").toString().length();
            final String locProp = map.get("LOC_PROP").toString();
            final BigDecimal dimension = new BigDecimal(map.get("DIMENSION")
                    .toString());
            final String location = map.get("LOCATION").toString();
            final String description = map.get("DESCRIPTION").toString();
            final StringBuffer sb = new StringBuffer();

            for (int i = 0; i <= times; i++) {
                String addStr = String.valueOf(formNum + i);

                // Pad with leading zeros to the width of TO_NUM
                for (int ii = 0; ii < numLeng - addStr.length(); ii++) {
                    sb.append("0");
                }

                // With LEAD_STR A- and the range 8 to 12, this yields A-08, A-09, A-10, A-11 and
                // A-12.
                final String locNum = leadStr + sb.toString() + addStr;
                // The buffer is cleared so the next number starts with no padding left over.
                sb.setLength(0);

                // Each generated row is filled and posted at once, so it goes through
                // validateDetail like a typed row and carries the same property, dimension,
                // location and description.
                this.detailDataSet.insertRow(false);
                this.detailDataSet.setString("LOC_NUM", locNum);
                this.detailDataSet.setString("LOC_PROP", locProp);
                this.detailDataSet.setBigDecimal("DIMENSION", dimension);
                this.detailDataSet.setString("LOCATION", location);
                this.detailDataSet.setString("DESCRIPTION", description);
                this.detailDataSet.post();
            }
        }
    }

    /**
     * Added to the frame in buildComponents; keeps the shared openFrames list free of frames that
     * have closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public ThisInternalFrameListener() {
            super();
        }

        @Override
        public void internalFrameClosed(final InternalFrameEvent event) {
            ZoneFrame.this.openFrames.remove(ZoneFrame.this);
        }
    }
}
