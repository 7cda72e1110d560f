package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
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
import javax.swing.JTabbedPane;

public class BoxUpFrame extends FunctionFrame {
    protected StorageDataSet detailDataSet;
    protected StorageDataSet optionsDataSet;
    protected ProductInputPanel productInputPanel;
    protected JdbTable detailTable;
    protected JdbTextField warehNumField;
    protected JPanel uidPanel;
    protected StorageDataSet uidDataSet;
    protected JTabbedPane detailPane;
    protected JdbComboBox relDocTypeCombo;
    protected Record warehRecord = null;
    protected Record locRecord = null;
    protected ConditionTree filterTree = new ConditionTree();
    protected String boxReason;
    protected String privilegeId;
    protected Record relDocRc = null;
    protected SaveAction saveAction = new SaveAction();
    protected ResumeAction resumeAction = new ResumeAction();
    protected ReprintAction reprintAction = new ReprintAction();
    protected ReprintLastAction reprintLastAction = new ReprintLastAction();

    protected class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/save.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent arg0) {
            saveBox(saveAction);
        }
    }

    protected class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/resume.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESUME"));
        }

        public void actionPerformed(ActionEvent arg0) {
            loadBox(resumeAction);
        }
    }

    protected class ReprintAction extends AbstractAction {
        ReprintAction() {
            super(DataModel.getDefault().getCaption("REPRINT"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/reprint.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPRINT"));
        }

        public void actionPerformed(ActionEvent arg0) {
            loadBox(reprintAction);
        }
    }

    protected class ReprintLastAction extends AbstractAction {
        ReprintLastAction() {
            super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/reprintLast.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPRINT_LAST"));
        }

        public void actionPerformed(ActionEvent arg0) {
            loadBox(reprintLastAction);
        }
    }

    protected class ResetAction extends AbstractAction {
        ResetAction() {
            super(DataModel.getDefault().getCaption("RESET"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clear.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET"));
        }

        public void actionPerformed(ActionEvent arg0) {
            reset();
        }
    }

    protected class ShowDetailAction extends AbstractAction {
        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/detail.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Opens the related document identified by type, owning unit and number from the
            // current options row.
            String docType = optionsDataSet.getString("REL_DOC_TYPE");
            BigDecimal unitId = optionsDataSet.getBigDecimal("REL_DOC_UNIT_ID");
            String docNum = optionsDataSet.getString("REL_DOC_NUM");

            DocHelper.showByKey(BoxUpFrame.this, docType, new Object[] { unitId,
                    docNum });
        }
    }

    private class RelDocNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() >= 2) {
                String docType = optionsDataSet.getString("REL_DOC_TYPE");
                BigDecimal unitId = optionsDataSet
                        .getBigDecimal("REL_DOC_UNIT_ID");
                String docNum = optionsDataSet.getString("REL_DOC_NUM");

                // The document is opened only when both the type and the number are non-empty.
                if ((docType.length() > 0) && (docNum.length() > 0)) {
                    DocHelper.showByKey(BoxUpFrame.this, docType, new Object[] {
                            unitId, docNum });
                }
            }
        }
    }

    private class OptionsDataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet ds, Column col, Variant varNew)
                throws Exception {
            // Any change to the warehouse invalidates the related document, because the document
            // lookup filters on WAREH_ID.
            optionsDataSet.setAssignedNull("REL_DOC_NUM");

            // An empty entry clears the warehouse and every location field that depends on it, and
            // stores null instead of the empty string.
            if (varNew.getString().length() == 0) {
                varNew.setNull(1);

                ds.setAssignedNull("WAREH_ID");
                ds.setAssignedNull("WAREH_NAME");
                ds.setAssignedNull("LOC_ADOPTED");
                ds.setAssignedNull("LOC_ID");
                ds.setAssignedNull("LOC_NUM");
            } else {
                VariantHolder rcsTmp = new VariantHolder();

                rcsTmp.value = new TransientRecordSet();

                VariantHolder messageOut = new VariantHolder();

                // warehRecord is reused only when it already matches the typed number, as after a
                // pick from the selection dialog; otherwise the number is resolved again through
                // SysUnitHelper.
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString().equals(
                                varNew.getString())) {
                    try {
                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                                varNew.toString(), "WH", true,
                                BoxUpFrame.this, rcsTmp, messageOut)) {
                            throw new Exception((String) messageOut.value);
                        }

                        warehRecord = ((RecordSet) rcsTmp.value).getRecord(0);

                        // The value is replaced with the resolved UNIT_NUM, so the column holds
                        // the number as the lookup returned it rather than the raw text typed.
                        varNew.setString(warehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Lookup failures are rethrown with the column and warehNumField, so the
                        // error stays on the field being edited.
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), col, warehNumField);
                    }
                }

                RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession());
                Warehouse warehouse = (Warehouse) proxy
                        .newStub(Warehouse.class);

                rcsTmp.value = new TransientRecordSet();
                // The warehouse record supplies LOC_ADOPTED, the default location ids and
                // BOX_UID_REQD, none of which the unit record carries.
                if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(),
                        rcsTmp, messageOut)) {
                    throw new Exception((String) messageOut.value);
                }

                Record rc = ((RecordSet) rcsTmp.value).getRecord(0);

                ds.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
                        .getNumber());
                ds.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
                        .getString());
                ds.setString("LOC_ADOPTED", rc.getField("LOC_ADOPTED")
                        .getString());

                // A default location is looked up only when the warehouse adopts locations and the
                // chosen column is not null.
                if (BoolStr.getBoolean(rc.getField("LOC_ADOPTED").toString())) {
                    String locIdField = null;

                    // The default location depends on why the box is made up
                    if (boxReason.equals("D")) {
                        locIdField = "DELIV_LOC_ID";
                    } else if (boxReason.equals("R")) {
                        locIdField = "RCV_LOC_ID";
                    } else {
                        locIdField = "PCK_LOC_ID";
                    }

                    if (!rc.getField(locIdField).isNull()) {
                        proxy = new RMIProxy(Consumer.getDefaultConsumer()
                                .getSession());

                        Location location = (Location) proxy
                                .newStub(Location.class);

                        rcsTmp.value = new TransientRecordSet();
                        if (!location
                                .get(ds.getBigDecimal("WAREH_ID"), rc
                                        .getField(locIdField).getNumber(),
                                        rcsTmp, messageOut)) {
                            throw new Exception((String) messageOut.value);
                        }

                        locRecord = ((RecordSet) rcsTmp.value).getRecord(0);

                        ds.setString("LOC_NUM", locRecord.getField("LOC_NUM")
                                .getString());
                    }
                }

                // Setting UID_ENABLED fires the UID-enabled listener, which switches the detail
                // entry mode.
                ds.setString("UID_ENABLED", rc.getField("BOX_UID_REQD")
                        .getString());

                // Cleared after use, so the next validation resolves the number again unless the
                // dialog has just set a fresh record.
                warehRecord = null;

                showStatus();
            }
        }
    }

    private class OptionsDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the warehouse picker; the selected record is kept in warehRecord so that
         * validation can skip a second lookup. Returns null when the dialog yields no result.
         */
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet rcsResult = SysOwnerUnitSelectDialog.select(
                    BoxUpFrame.this, ds.getBigDecimal("UNIT_ID"), "WH",
                    null, false, true, privilegeId);

            if (rcsResult != null) {
                warehRecord = rcsResult.getRecord(0);

                Variant varRet = new Variant(Variant.STRING);

                varRet
                        .setString(warehRecord.getField("UNIT_NUM").getString());

                return varRet;
            } else {
                return null;
            }
        }
    }

    private class OptionsDataSetRelDocTypeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * A different document type makes the current document number meaningless, so the number
         * is cleared.
         */
        public void changed(DataSet ds, Column col, Variant varOld) {
            ds.setAssignedNull("REL_DOC_NUM");
        }
    }

    private class OptionsDataSetUidEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant varNew) {
            // While loading is true, listeners that watch it can skip their own reactions to the
            // row deletions made below; the finally block clears it even if a deletion throws.
            loading = true;
            try {
                boolean uidEnabled = BoolStr.getBoolean(varNew.getString());

                if (uidEnabled) {
                    // The UID tab is enabled, the grid made read-only and the product panel
                    // switched to UID-only entry, so every detail line has to come from a scanned
                    // UID.
                    detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel),
                            true);
                    detailTable.setEditable(false);
                    productInputPanel.setUIDOpen(true);
                    productInputPanel.setUIDOnly(true);
                } else {
                    // If the UID tab is currently selected, selection is moved away before the tab
                    // is disabled below.
                    if (detailPane.getSelectedIndex() == detailPane
                            .indexOfComponent(uidPanel)) {
                        detailPane.setSelectedIndex(detailPane
                                .indexOfComponent(detailPane));
                    }
                    detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel),
                            false);
                    detailTable.setEditable(true);
                    productInputPanel.setUIDOpen(false);
                    productInputPanel.setUIDOnly(false);
                }

                // Details are entered by UID only, so the manual ones are dropped
                if (uidEnabled) {
                    detailDataSet.deleteAllRows();
                }

                // UID rows are cleared on every switch, in both directions, so no UIDs stay behind
                // from the previous mode.
                uidDataSet.deleteAllRows();
            } finally {
                loading = false;
            }

            // Runs after loading is reset, so the status reflects the cleared data sets.
            showStatus();
        }
    }

    private class OptionsDataSetRelDocNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            // Both the warehouse and the document type are required before the picker opens; a
            // missing one shows a message, focuses that field and returns null, leaving the value
            // unchanged.
            if (ds.getString("WAREH_NUM").length() == 0) {
                JOptionPane.showMessageDialog(BoxUpFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
                        getTitle(), 0);

                warehNumField.requestFocusInWindow();

                return null;
            }

            String docType = ds.getString("REL_DOC_TYPE");

            if (docType.length() == 0) {
                JOptionPane.showMessageDialog(BoxUpFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "BXN.REL_DOC_TYPE")), getTitle(),
                        0);

                relDocTypeCombo.requestFocusInWindow();

                return null;
            }

            String docNumFld = "";

            // The filter is rebuilt from scratch each time: same unit, not cancelled, and per-type
            // progress conditions.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode node = new ConditionLeafNode("UNIT_ID",
                    1, "=");

            node.setNumber(ds.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), node);

            node = new ConditionLeafNode("CANCELLED", 22, "=");
            node.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), node);

            // GDN and GRN also need BOX_REQD set to "T" and a matching warehouse. The other listed
            // types only filter on progress "CK".
            if (docType.equals("GDN")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("FI");
                filterTree.addChildLast(filterTree.getRoot(), node);

                node = new ConditionLeafNode("BOX_REQD", 22, "=");
                node.setString("T");
                filterTree.addChildLast(filterTree.getRoot(), node);

                node = new ConditionLeafNode("WAREH_ID", 1,
                        "=");
                node
                        .setNumber(optionsDataSet
                                .getBigDecimal("WAREH_ID"));
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "GDN_NUM";
            } else if (docType.equals("GRN")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("TI");
                filterTree.addChildLast(filterTree.getRoot(), node);

                node = new ConditionLeafNode("BOX_REQD", 22, "=");
                node.setString("T");
                filterTree.addChildLast(filterTree.getRoot(), node);

                node = new ConditionLeafNode("WAREH_ID", 1,
                        "=");
                node
                        .setNumber(optionsDataSet
                                .getBigDecimal("WAREH_ID"));
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "GRN_NUM";
            } else if (docType.equals("SLC")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "SLC_NUM";
            } else if (docType.equals("PRC")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "PRC_NUM";
            } else if (docType.equals("CPR")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "CPR_NUM";
            } else if (docType.equals("IBC")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "IBC_NUM";
            } else if (docType.equals("IRC")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "IRC_NUM";
            } else if (docType.equals("TFN")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), node);

                docNumFld = "TFN_NUM";
            }

            RecordSet rcsResult;

            if ((rcsResult = DocHelper.select(BoxUpFrame.this, docType,
                    filterTree, false, true)) != null) {
                Variant varRet = new Variant(Variant.STRING);

                varRet.setString(rcsResult.getRecord(0).getField(docNumFld)
                        .getString());

                // Only GDN and GRN results are kept in relDocRc. For other types relDocRc keeps
                // whatever record it held before.
                if (docType.equals("GDN") || docType.equals("GRN")) {
                    relDocRc = rcsResult.getRecord(0);
                }

                return varRet;
            } else {
                return null;
            }
        }
    }

    protected boolean loading = false;
}
