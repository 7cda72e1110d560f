/*
 * Presents a grid of per-location, per-product maximum and minimum stock limits for one warehouse,
 * opened from a parent window. bindParent must be called after construction: it adds the frame to
 * the caller's shared list of open frames, shows it on the workbench, and copies the warehouse id,
 * number and name from the parent data set. prepareData returns the colour and specification
 * record sets, and prepared loads them into the data sets behind the two pick lists. listEntity
 * and flushEntity read and save rows through a remote stub, both scoped by the stored warehouse
 * id. Closing the frame removes it from the shared list again.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.LocationStockLimit;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public
class LocationStockLimitFrame extends SingleDataSetFrame {

    //~ Instance fields --------------------------------------------------------

    private JTextField warehouseNameField;
    private JLabel warehouseNameLabel;
    private JTextField warehouseNumField;
    private JLabel warehouseNumLabel;
    /**
     * Lookup rows for the colour pick list; they stay empty until prepared loads the first element
     * of prepareData's result.
     */
    private StorageDataSet colorDataSet;
    /**
     * Lookup rows for the specification pick list, loaded from the second element of prepareData's
     * result.
     */
    private StorageDataSet specDataSet;
    /**
     * Id of the parent warehouse, set only in bindParent; it is passed to every list and flush
     * call and stored as the WAREH_ID filter variable.
     */
    private BigDecimal warehouseId;
    /**
     * List owned by the opener; this frame adds itself in bindParent and removes itself when
     * closed.
     */
    private ArrayList<JInternalFrame> parentFrames;

    //~ Constructors -----------------------------------------------------------

    public
    LocationStockLimitFrame() {
        super();
        // Initial size only; pack below recomputes the size from the preferred sizes set in
        // buildUi.
        this.setBounds(0, 0, 500, 375);
        this.buildUi();
        this.pack();
    }

    //~ Methods ----------------------------------------------------------------

    private void
    buildUi() {
        // Created before the columns because the pick-list descriptors below point at these data
        // sets.
        this.colorDataSet = new StorageDataSet();
        this.specDataSet = new StorageDataSet();

        // Each column binds to a TABLE.COLUMN model name; id columns are hidden, and among the
        // visible columns only MAX_STK and MIN_STK are not marked read-only.
        Column locId = new Column();

        locId.setVisible(0);
        locId.setModel("LOC_STK_LMT.LOC_ID");

        Column locNum = new Column();

        locNum.setModel("WAREH_LOC.LOC_NUM");
        locNum.setEditable(false);

        Column prodId = new Column();

        prodId.setModel("LOC_STK_LMT.PROD_ID");
        prodId.setVisible(0);

        Column prodCode = new Column();

        prodCode.setModel("PRODUCT.PROD_CODE");
        prodCode.setEditable(false);

        Column prodName = new Column();

        prodName.setModel("PROD_CLS.PROD_NAME");
        prodName.setEditable(false);

        Column colorId = new Column();

        colorId.setModel("PRODUCT.COLOR_ID");
        colorId.setVisible(0);

        Column colorName = new Column();

        colorName.setModel("COLOR.COLOR_NAME");
        colorName.setEditable(false);
        // The pick list finds this row's COLOR_ID in colorDataSet and displays the matching
        // COLOR_NAME, so the name appears even though the column is read-only.
        colorName.setPickList(new PickListDescriptor(this.colorDataSet,
                                                     new String[] { "COLOR_ID" },
                                                     new String[] { "COLOR_NAME" },
                                                     new String[] { "COLOR_ID" },
                                                     "COLOR_NAME", true));

        Column specId = new Column();

        specId.setModel("PRODUCT.SPEC_ID");
        specId.setVisible(0);

        Column specName = new Column();

        specName.setModel("SPEC.SPEC_NAME");
        specName.setEditable(false);
        // Same lookup as colour: the row's SPEC_ID is matched in specDataSet and SPEC_NAME is
        // displayed.
        specName.setPickList(new PickListDescriptor(this.specDataSet,
                                                    new String[] { "SPEC_ID" },
                                                    new String[] { "SPEC_NAME" },
                                                    new String[] { "SPEC_ID" },
                                                    "SPEC_NAME", true));

        Column maxStk = new Column();

        maxStk.setModel("LOC_STK_LMT.MAX_STK");

        Column minStk = new Column();

        minStk.setModel("LOC_STK_LMT.MIN_STK");
        // The order of this array is the grid's column order.
        this.dataSet.setColumns(new Column[] {
            locId, locNum, prodId, prodCode, prodName, colorId, colorName,
            specId, specName, maxStk, minStk
        });
        // Rows are neither created nor deleted from this frame, since both the new and delete
        // buttons are hidden.
        this.newButton.setVisible(false);
        // The listener keeps parentFrames in step when the frame closes.
        this.addInternalFrameListener(new ThisInternalFrameListener());
        // The header panel is framed with the INFO caption and holds the read-only warehouse
        // number and name.
        this.titlePanel.setBorder(new TitledBorder(null,
                                                   DataModel.getDefault()
                                                            .getCaption("INFO"),
                                                   TitledBorder.DEFAULT_JUSTIFICATION,
                                                   TitledBorder.DEFAULT_POSITION, null,
                                                   null));
        this.deleteButton.setVisible(false);
        // The CONFIGURER_OF caption is used as a MessageFormat pattern, with the LOC_STK_LMT
        // caption as argument 0.
        this.setTitle(MessageFormat.format(DataModel.getDefault()
                                                    .getCaption("CONFIGURER_OF"),
                                           DataModel.getDefault()
                                                    .getCaption(
                                                         "LOC_STK_LMT")));
        // Sized in row-height units, so with a row height of 20 pixels the pane asks for 600 by
        // 300.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable
                                                              .getRowHeight()
                                                          * 30,
                                                          this.listTable
                                                              .getRowHeight()
                                                          * 15));

        // The 5-pixel entries make columns 0, 3 and 6 spacers around two label and field pairs at
        // columns 1-2 and 4-5; the second 5-pixel row leaves a gap under them.
        GridBagLayout gridBagLayout1 = new GridBagLayout();

        gridBagLayout1.rowHeights = new int[] {
            0, 5
        };
        gridBagLayout1.columnWidths = new int[] {
            5, 0, 0, 5, 0, 0, 5
        };
        this.titlePanel.setLayout(gridBagLayout1);
        this.warehouseNumLabel = new JLabel();
        this.warehouseNumLabel.setText(DataModel.getDefault()
                                                .getLabel("WAREH.WAREH_NUM"));
        this.titlePanel.add(this.warehouseNumLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
        this.warehouseNumField = new JTextField();
        this.warehouseNumField.setColumns(10);

        // Header fields are display-only; bindParent fills them from the parent row.
        this.warehouseNumField.setEditable(false);
        this.titlePanel.add(this.warehouseNumField,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints
                                                       .HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
        this.warehouseNameLabel = new JLabel();
        this.warehouseNameLabel.setText(DataModel.getDefault()
                                                 .getLabel("WAREH.WAREH_NAME"));
        this.titlePanel.add(this.warehouseNameLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
        this.warehouseNameField = new JTextField();

        this.warehouseNameField.setEditable(false);
        // Only this field has weightx 1.0, so any extra header width goes to the warehouse name.
        this.titlePanel.add(this.warehouseNameField,
                            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints
                                                       .HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));
    }

    protected Object
    prepareData() throws Exception {
        // Rows are keyed by the pair LOC_ID and PROD_ID, so there is one limit row per product per
        // location.
        this.entityClass = LocationStockLimit.class;
        this.keyColumns = new String[] { "LOC_ID", "PROD_ID" };

        // Order matters: prepared reads colours from index 0 and specifications from index 1.
        return new Object[] { ColorHelper.getRecordSet(),
                              SpecHelper.getRecordSet() };
    }

    protected void
    prepared(final Object data) {
        // data is the two-element array built by prepareData.
        Object[] dataArray = (Object[]) data;

        DataSetHelper.loadFromRecordSet(this.colorDataSet,
                                        (RecordSet) dataArray[0]);
        DataSetHelper.loadFromRecordSet(this.specDataSet,
                                        (RecordSet) dataArray[1]);
    }

    protected void
    checkPrivileges() throws Exception {
        VariantHolder argValue = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
                                                Global.UNKNOWN_ID, argValue);
        this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
                                                  Global.UNKNOWN_ID, argValue);
        // View needs WAREHOUSE_VIEW, while insert, modify and delete all follow the single
        // WAREHOUSE_MODIFY check.
        this.canModify = this.canInsert;
        this.canDelete = this.canInsert;
    }

    protected Object
    listEntity(final Object apiArgs) throws Exception {
        VariantHolder listResultSet = new VariantHolder();

        // The result holder starts with an empty TransientRecordSet rather than null, and the rows
        // are read back from the same holder.
        listResultSet.value = new TransientRecordSet();

        VariantHolder errorMessage = new VariantHolder();

        // The stub for LocationStockLimit runs on the default consumer's session; the warehouse id
        // scopes the rows and apiArgs is passed through unchanged. A false return means failure,
        // with its text in errorMessage.
        if (!new RMIProxy(Consumer.getDefaultConsumer()
                                                        .getSession())
                  .newStub(
                       LocationStockLimit.class).list(this.warehouseId,
                                                       apiArgs, listResultSet,
                                                       errorMessage)) {
            // The remote error text becomes a RemoteException for the caller to handle.
            throw new RemoteException((String) errorMessage.value);
        }

        return listResultSet.value;
    }

    protected Object
    flushEntity(final Object recordSetToFlush) throws Exception {
        VariantHolder flushResultSet = new VariantHolder();
        VariantHolder errorMessage = new VariantHolder();

        // Sends the changed rows for the same warehouse; unlike listEntity the result holder
        // starts empty, and whatever the stub puts there is returned.
        if (!new RMIProxy(Consumer.getDefaultConsumer()
                                                        .getSession())
                  .newStub(
                       LocationStockLimit.class).flush(this.warehouseId,
                                                        recordSetToFlush,
                                                        flushResultSet,
                                                        errorMessage)) {
            throw new RemoteException((String) errorMessage.value);
        }

        return flushResultSet.value;
    }

    /**
     * Attaches the frame to its opener; the parent data set must be positioned on the warehouse
     * row whose WAREH_ID, WAREH_NUM and WAREH_NAME are read.
     */
    public void
    bindParent(final ArrayList<JInternalFrame> parentFrames,
               final StorageDataSet parentDataSet) {
        this.parentFrames = parentFrames;
        // Registered before the frame is shown, so the opener's list already contains it while it
        // is open.
        this.parentFrames.add(this);
        Workbench.workArea.add(this);
        this.show();
        this.warehouseId = parentDataSet.getBigDecimal("WAREH_ID");
        this.warehouseNumField.setText(parentDataSet.getString("WAREH_NUM"));
        this.warehouseNameField.setText(parentDataSet.getString("WAREH_NAME"));
        // Stores the id as the WAREH_ID filter variable so the filter panel can use the same
        // warehouse as the list and flush calls.
        this.dataSetFilterPanel.getVariables()
         .put("WAREH_ID", this.warehouseId);
    }

    //~ Inner Classes ----------------------------------------------------------

    private
    class ThisInternalFrameListener extends InternalFrameAdapter {

        /**
         * parentFrames is set only in bindParent, which is why removal happens here rather than in
         * the constructor's setup.
         */
        @Override
        public void
        internalFrameClosed(InternalFrameEvent invocationEvent) {
            LocationStockLimitFrame.this.parentFrames
             .remove(LocationStockLimitFrame.this);
        }
    }
}
