package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BoxNoteFrame extends MasterDetailFrame {

    private JdbComboBox boxRsnCombo;
    private JdbButton actionButton;
    private JdbTextField warehNumField;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JdbComboBox relDocTypeComboBox;
    private JdbTextField locNumField;

    private JdbTable uidTable;
    private StorageDataSet uidDataSet;
    private JPanel panel;

    private Record masterRecord = null;
    private Record relDocRecord = null;

    // Guards against re-entrant updates between the UID and detail data sets.
    private boolean adjusting = false;

    @SuppressWarnings("unused")
    private class UidDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) {
            // Skips mirroring when this deletion was itself caused by a detail change, or while
            // the UID rows are being loaded, so the detail QTY is not decremented twice or during
            // a load.
            if (adjusting || ((Boolean)detailLoadings.get(uidDataSet)).booleanValue()) {
                return;
            }

            try {
                // The flag stays set while the detail row is edited or deleted, so that detail
                // listeners do not push the change back into the UID set; finally clears it even
                // if the locate or edit throws.
                adjusting = true;

                DataRow locationRow = new DataRow(detailDataSet, "PROD_ID");
                locationRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));

                // A UID row stands for one unit of a product, so deleting it takes one off that
                // product's detail QTY. The detail row is removed outright when the QTY drops from
                // 1 to 0, so no zero-quantity line is left behind.
                if (detailDataSet.locate(locationRow, 32)) {
                    if (detailDataSet.getBigDecimal("QTY")
                                .compareTo(BigDecimal.ONE) == 0) {

                        detailDataSet.deleteRow();
                    }
                    else {
                        detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY")
                                    .subtract(BigDecimal.ONE));
                    }
                }
            }
            finally {
                adjusting = false;
            }
        }

    }

    @SuppressWarnings("unused")
    private class UIDDeleteAction extends AbstractAction {

        UIDDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                            .getClassLoader()
                            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                        .getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With no multi-selection only the current row is deleted, which is why a single
            // selection needs no id collection.
            if (uidTable.getSelectedRowCount() > 1) {
                int[] rows = uidTable.getSelectedRows();
                long[] internalRows = new long[rows.length];

                // Selected view rows are turned into internal row ids before anything is deleted.
                // Each deleteRow shifts the later view positions, so deleting by the positions
                // alone would hit the wrong rows.
                for (int i = 0; i < rows.length; i++) {
                    uidDataSet.goToRow(rows[i]);
                    internalRows[i] = uidDataSet.getInternalRow();
                }

                for (long internalRow : internalRows) {
                    uidDataSet.goToInternalRow(internalRow);
                    uidDataSet.deleteRow();
                }
            }
            else {
                uidDataSet.deleteRow();
            }
        }

    }

    @SuppressWarnings("unused")
    private class UIDClearAction extends AbstractAction {

        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                            .getClassLoader()
                            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                        .getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {
            uidDataSet.deleteAllRows();
        }

    }

    private RedoAction redoAction = new RedoAction();
    @SuppressWarnings("unused")
    private PackAction packAction = new PackAction();

    @SuppressWarnings("unused")
    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }

    }

    @SuppressWarnings("unused")
    private class PackAction extends AbstractAction {

        PackAction() {
            super(DataModel.getDefault().getCaption("PACK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(packAction);
        }

    }

    @SuppressWarnings("unused")
    private class MasterDataSetUidEnabledColumnChangeListener extends
                ColumnChangeAdapter {

        /**
         * Switching UID capture on or off makes the scanned UIDs meaningless, so all of them are
         * dropped; their delete listener brings the detail quantities down to match.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
            uidDataSet.deleteAllRows();
            showRowStatus();
        }
    }

    @SuppressWarnings("unused")
    private class MasterDataSetWarehNumColumnChangeListener extends
                ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value) throws
                Exception {
            // An empty warehouse number is stored as null, and every field derived from the
            // warehouse is cleared with it.
            if (value.getString().length() == 0) {
                value.setNull(1);

                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
                dataSet.setAssignedNull("LOC_ADOPTED");
                dataSet.setAssignedNull("LOC_ID");
                dataSet.setAssignedNull("LOC_NUM");
            }
            else {
                VariantHolder record = new VariantHolder();
                record.value = new TransientRecordSet();

                VariantHolder error = new VariantHolder();

                // masterRecord is already set when the value came from the selection dialog in
                // customEdit. The lookup by number is only done when nothing was picked or the
                // typed number differs from the picked one.
                if ((masterRecord == null)
                            || !masterRecord.getField("UNIT_NUM")
                                    .getString()
                                    .equals(value.getString())) {
                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                                  value.toString(), "WH", true,
                                                  BoxNoteFrame.this, record,
                                                  error)) {

                            throw new Exception((String)error.value);
                        }

                        masterRecord = ((RecordSet)record.value).getRecord(0);

                        value.setString(masterRecord.getField("UNIT_NUM")
                                    .getString());
                    }
                    catch (Exception ex) {
                        // The error is wrapped so the message is tied to the warehouse column and
                        // focus goes back to warehNumField.
                        throw new DataAwareException(
                                    1004, ex.getMessage(),
                                    column, warehNumField);
                    }
                }

                dataSet.setBigDecimal("WAREH_ID",
                                      masterRecord.getField("UNIT_ID")
                                                  .getNumber());
                dataSet.setString("WAREH_NAME",
                                  masterRecord.getField("UNIT_NAME").getString());

                // A second server call reads the warehouse's own settings (location use, default
                // locations, UID requirement), which the unit lookup does not return.
                Warehouse stub = (Warehouse)new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(Warehouse.class);

                // A fresh holder is used so the warehouse result is not read from the unit-lookup
                // result set.
                record.value = new TransientRecordSet();

                if (!stub.get(masterRecord.getField("UNIT_ID").getNumber(),
                              record, error)) {
                    throw new Exception((String)error.value);
                }

                Record warehousePro = ((RecordSet)record.value).getRecord(0);

                if (BoolStr.getBoolean(warehousePro.getField("LOC_ADOPTED")
                                    .getString())) {

                    dataSet.setString("LOC_ADOPTED", "T");

                    // The default location depends on the box reason: D uses the delivery
                    // location, R the receive location, L the packing location. For any other or
                    // empty reason, LOC_ID and LOC_NUM are left unchanged.
                    if (dataSet.getString("BOX_RSN").length() > 0) {
                        try {
                            // Set while LOC_ID and LOC_NUM are written, so other listeners that
                            // check the flag ignore these programmatic changes.
                            adjusting = true;

                            if (dataSet.getString("BOX_RSN").equals("D")) {
                                dataSet.setBigDecimal("LOC_ID",
                                        warehousePro.getField("DELIV_LOC_ID").getNumber());

                                dataSet.setString("LOC_NUM",
                                        warehousePro.getField("DELIV_LOC_NUM").getString());
                            }

                            if (dataSet.getString("BOX_RSN").equals("R")) {
                                dataSet.setBigDecimal("LOC_ID",
                                        warehousePro.getField("RCV_LOC_ID").getNumber());

                                dataSet.setString("LOC_NUM",
                                        warehousePro.getField("RCV_LOC_NUM").getString());
                            }

                            if (dataSet.getString("BOX_RSN").equals("L")) {
                                dataSet.setBigDecimal("LOC_ID",
                                        warehousePro.getField("PCK_LOC_ID").getNumber());

                                dataSet.setString("LOC_NUM",
                                        warehousePro.getField("PCK_LOC_NUM").getString());
                            }
                        }
                        finally {
                            adjusting = false;
                        }
                    }
                }
               else {
                   dataSet.setString("LOC_ADOPTED", "F");
               }

               // UID capture follows the warehouse's BOX_UID_REQD flag, so changing the warehouse
               // can fire the UID_ENABLED listener and clear the scanned UIDs.
               dataSet.setString("UID_ENABLED", warehousePro.getField("BOX_UID_REQD").getString());

               // Reset so that the next validate looks the warehouse up again instead of reusing
               // this selection.
               masterRecord = null;

               // Product entry panels are scoped to the chosen warehouse, so products are looked
               // up against it.
               productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
               productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
            }
        }

        public void changed(DataSet dataSet, Column column, Variant value) {
            // The unit scope is only refreshed while a panel that uses it is shown.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                updateUnitScope();
            }

            showRowStatus();
        }

    }

    @SuppressWarnings("unused")
    private class MasterDataSetWarehNumColumnCustomEditListener implements
                ColumnCustomEditListener {

        /**
         * Opens the warehouse picker and keeps the chosen record in masterRecord, so validate can
         * use it without a second lookup. A cancelled dialog returns null and leaves the field as
         * it was.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selected = SysOwnerUnitSelectDialog.select(BoxNoteFrame.this,
                                                    dataSet.getBigDecimal("UNIT_ID"),
                                                    "WH", null, false, true,
				                                    "BOX_NOTE_VIEW");                                                    

            if (selected != null) {
                masterRecord = selected.getRecord(0);

                Variant result = new Variant(Variant.STRING);

                result.setString(masterRecord.getField("UNIT_NUM").getString());

                return result;
            }

            return null;
        }

    }

    @SuppressWarnings("unused")
    private class MasterDataSetRelDocTypeColumnChangeListener extends
                ColumnChangeAdapter {

        /**
         * A related document number only has meaning for its type, so changing the type clears it.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
            dataSet.setAssignedNull("REL_DOC_NUM");
        }

        /**
         * A box reason must be chosen before the related document type. The error message uses the
         * BXN.UNBOX_RSN caption.
         */
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            if (dataSet.getString("BOX_RSN").length() == 0) {
                boxRsnCombo.requestFocusInWindow();

                throw new Exception(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                         DataModel.getDefault()
                            .getCaption("BXN.UNBOX_RSN")));
            }
        }

    }

    @SuppressWarnings("unused")
    private class MasterDataSetRelDocNumColumnCustomEditListener implements
                ColumnCustomEditListener {

        /**
         * Both the warehouse and the document type must be set before the picker opens, because
         * the type decides which list and number field are used.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.getString("WAREH_NUM").length() == 0) {
                JOptionPane.showMessageDialog(BoxNoteFrame.this,
                                              MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                                   DataModel.getDefault()
                            .getCaption("WAREH.WAREH_NUM")), getTitle(),
                                              0);

                warehNumField.requestFocusInWindow();

                return null;
            }

            String relDocType = dataSet.getString("REL_DOC_TYPE");

            if (relDocType.length() == 0) {
                JOptionPane.showMessageDialog(BoxNoteFrame.this,
                                              MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                                   DataModel.getDefault()
                            .getCaption("BXN.REL_DOC_TYPE")), getTitle(),
                                              0);

                relDocTypeComboBox.requestFocusInWindow();

                return null;
            }

            String numFieldStatic = "";

            // The shared filter tree is rebuilt on each call, which resets any conditions left
            // from an earlier pick. Every type is limited to this unit's documents that are not
            // cancelled.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode unitIDNode = new ConditionLeafNode("UNIT_ID",
                    1, "=");
            unitIDNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), unitIDNode);

            ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
                    22, "=");
            cancelledNode.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), cancelledNode);

            // GDN and GRN documents are also limited to those with BOX_REQD set and to progress FI
            // and TI respectively. The other listed types only need progress CK.
            if (relDocType.equals("GDN")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("FI");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                ConditionLeafNode boxReqdNode = new ConditionLeafNode("BOX_REQD",
                        22, "=");
                boxReqdNode.setString("T");
                filterTree.addChildLast(filterTree.getRoot(), boxReqdNode);

                numFieldStatic = "GDN_NUM";
            }
            else if (relDocType.equals("GRN")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("TI");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                ConditionLeafNode boxReqdNode = new ConditionLeafNode("BOX_REQD",
                        22, "=");
                boxReqdNode.setString("T");
                filterTree.addChildLast(filterTree.getRoot(), boxReqdNode);

                numFieldStatic = "GRN_NUM";
            }
            else if (relDocType.equals("SLC")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "SLC_NUM";
            }
            else if (relDocType.equals("PRC")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "PRC_NUM";
            }
            else if (relDocType.equals("CPR")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "CPR_NUM";
            }
            else if (relDocType.equals("IBC")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "IBC_NUM";
            }
            else if (relDocType.equals("IRC")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "IRC_NUM";
            }
            else if (relDocType.equals("TFN")) {
                ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                        22, "=");
                progressNode.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), progressNode);

                numFieldStatic = "TFN_NUM";
            }

            // A type outside the listed ones keeps numFieldStatic empty, so it gets only the unit
            // and cancelled filters.
            RecordSet r = null;

            if ((r = DocHelper.select(BoxNoteFrame.this, relDocType, filterTree,
                                      false, true)) != null) {
                // The chosen document is kept in relDocRecord for later use; only its number goes
                // into the field.
                relDocRecord = r.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                // The number is read from the type-specific field, for example GDN_NUM for a GDN.
                v.setString(relDocRecord.getField(numFieldStatic).getString());

                return v;
            }
            else {
                return null;
            }
        }

    }

    @SuppressWarnings("unused")
    private class RelDocNumMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // On a double click the related document opens only when a row exists, a type is set,
            // the document belongs to the current owner (OWNER_ID) and a number is present.
            if (mouseEvent.getClickCount() >= 2) {
                if (masterDataSet.getRowCount() > 0) {
                    String modName = masterDataSet.getString("REL_DOC_TYPE");
                    BigDecimal ownerID = masterDataSet.getBigDecimal("REL_DOC_UNIT_ID");
                    String docNum = masterDataSet.getString("REL_DOC_NUM");

                    if (modName.length() > 0) {
                        // ownerID is compared without a null check, so REL_DOC_UNIT_ID is expected
                        // to be set whenever REL_DOC_TYPE is non-empty.
                        if (ownerID.compareTo((BigDecimal)Consumer
                                    .getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
                            if (docNum.length() > 0) {
                                DocHelper.showByKey(BoxNoteFrame.this, modName,
                                                    new Object[] {
                                                    ownerID,
                                                    docNum
                                });
                            }
                        }
                    }
                }
            }
        }
    }
}
