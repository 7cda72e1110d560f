package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class DeliveringAllocateFrame extends FunctionFrame {
    private JButton perspectiveButton;
    private JComboBox planComboBox;
    private JComboBox gdnComboBox;
    private JPopupMenu perspectiveMenu;
    private JMenuItem allocatingMenuItem;
    private JMenuItem detailMenuItem;
    private JPanel mainPanel;
    private JdbTextField rcvUnitNumField;
    private JdbTextField productCodeField;
    private JCheckBox filterCheckBox;
    private JTabbedPane mainTabbedPane;
    private JSplitPane allocatingSplitPane;
    private JCheckBox slcCheckBox;
    private JCheckBox sloCheckBox;
    private JCheckBox prcCheckBox;
    private JCheckBox ibcCheckBox;
    private JCheckBox iboCheckBox;
    private JCheckBox ircCheckBox;
    private JCheckBox pucCheckBox;
    private JdbTable destinationTable;
    private JdbTable allocTable;
    private JPanel detailPanel;
    private JButton optionButton;
    private JLabel infoLabel;
    private StorageDataSet masterDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet allocDetailDataSet;
    private StorageDataSet detailDataSet;
    private TdDataSet boxDataSet;
    private StorageDataSet allocDataSet2;
    private TdDataSet clsColorDataSet;
    private StorageDataSet boxAllocDataSet;
    private TdDataSet boxAllocDetailDataSet;
    private boolean modified = false;
    private boolean allocateMode = false;
    private Record deliveryRecord = null;
    private RecordSet batchRecords;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Read once when the frame is built; every server call and GDN query is keyed by this owner.
     */
    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private String currentCode = null;

    private class PerspectiveAction extends AbstractAction {

        public PerspectiveAction() {
            super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons"
                                        + "/functions.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PERSPECTIVE"));
        }

        public void actionPerformed(ActionEvent e) {
            perspectiveMenu.show(perspectiveButton, 0, perspectiveButton.getHeight());
        }
    }

    private class PerspectiveMenuItemActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Any item other than allocatingMenuItem selects the detail tab.
            mainTabbedPane.setSelectedComponent(e.getSource() == allocatingMenuItem
                    ? allocatingSplitPane : detailPanel);
        }
    }

    private class NewAction extends AbstractAction {

        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons"
                                        + "/add.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW"));
        }

        public void actionPerformed(ActionEvent e) {
            // New does nothing until the master data set has been opened.
            if (!masterDataSet.isOpen()) {
                return;
            }

            planComboBox.setSelectedIndex(0);

            masterDataSet.empty();
            masterDataSet.reset();

            allocDataSet.empty();
            allocDataSet.reset();

            allocDetailDataSet.empty();
            allocDetailDataSet.reset();

            detailDataSet.empty();
            detailDataSet.reset();

            boxDataSet.empty();
            boxDataSet.reset();

            allocDataSet2.empty();
            allocDataSet2.reset();

            clsColorDataSet.empty();
            clsColorDataSet.reset();

            boxAllocDataSet.empty();
            boxAllocDataSet.reset();

            boxAllocDetailDataSet.empty();
            boxAllocDetailDataSet.reset();

            // All data sets are emptied before one blank master row is inserted, so no detail from
            // the previous plan outlives it.
            masterDataSet.insertRow(false);

            modified = true;

            updateControlStates();
        }
    }

    private class PreprocessAction extends AbstractAction {

        public PreprocessAction() {
            super(DataModel.getDefault().getCaption("PREPROCESS"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons"
                                        + "/apply.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PREPROCESS"));
        }

        public void actionPerformed(ActionEvent e) {
            // Index 0 is not a real plan, so there is nothing to preprocess.
            if (planComboBox.getSelectedIndex() <= 0) {
                return;
            }

            wireWorker.setWorker(new WireWorker.Worker() {

                public Object work() throws Throwable {
                    DeliverPlan deliverPlan = (DeliverPlan) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(DeliverPlan.class);

                    Object[] planKeys = new Object[] { ownerId,
                            planComboBox.getSelectedItem().toString() };

                    HashMap<String, Boolean> selectionMap = new HashMap<String, Boolean>();
                    selectionMap.put("SLC", slcCheckBox.isSelected());
                    selectionMap.put("SLO", sloCheckBox.isSelected());
                    selectionMap.put("PRC", prcCheckBox.isSelected());
                    selectionMap.put("IBC", ibcCheckBox.isSelected());
                    selectionMap.put("IBO", iboCheckBox.isSelected());
                    selectionMap.put("IRC", ircCheckBox.isSelected());
                    selectionMap.put("PUC", pucCheckBox.isSelected());

                    VariantHolder batchRecordsHolder = new VariantHolder();
                    batchRecordsHolder.value = new TransientRecordSet();
                    VariantHolder errorMessageHolder = new VariantHolder();

                    // The server fills batchRecords on success; on failure its message becomes the
                    // worker's exception.
                    if (deliverPlan.listRequirement(planKeys, selectionMap,
                            null, batchRecordsHolder, errorMessageHolder)) {
                        batchRecords = (RecordSet) batchRecordsHolder.value;
                    } else {
                        throw new Exception((String) errorMessageHolder.value);
                    }

                    Index index;
                    // The sort key depends on the master row's BXI_ENABLED flag: with it set, rows
                    // group by class, color, edition and EGN_STR; without it, they group by
                    // PROD_ID.
                    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
                        index = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR", "REQD_DATE", "DOC_DATE",
                                "SRC_DOC_TYPE", "SRC_DOC_NUM" });
                    } else {
                        index = new Index(new String[] { "PROD_ID", "REQD_DATE", 
                                "DOC_DATE", "SRC_DOC_TYPE", "SRC_DOC_NUM" });
                    }
                    index.build(batchRecords);
                    
                    // Cloned because the record array is rebuilt from batchRecords, which is
                    // cleared next; the copy keeps the sorted order once the set is emptied.
                    Record[] indexedRecords = ((Record[]) index.list().clone());
                    
                    // Refill batchRecords in index order so the rows follow the key columns above.
                    // With two rows keyed by REQD_DATE, the earlier date now comes first whatever
                    // order the server sent.
                    batchRecords.clear();
                    
                    for (int i = 0; i < indexedRecords.length; i++) {
                        // Each record is cloned before appending so the new rows do not share
                        // objects with the records that clear() just dropped.
                        batchRecords.append((Record) indexedRecords[i].clone());
                    }
                    
                    batchRecords.applyUpdates();
                    
                    return null;
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {

                public void hook(Object result) {
                    // The hook runs once and then clears itself, so a later worker run does not
                    // fire it again.
                    wireWorker.setHook(null);

                    allocateMode = true;

                    // Re-enter the current row so dependent views refresh after the data changes;
                    // skipped when the table is empty.
                    if (DeliveringAllocateFrame.this.allocTable.getDataSet()
                            .getRowCount() > 0) {
                        DeliveringAllocateFrame.this.allocTable.getDataSet()
                                .goToRow(DeliveringAllocateFrame.this.allocTable
                                        .getDataSet().getRow());
                    }

                    updateControlStates();
                }
            });

            wireWorker.start();
        }
    }

    private class GenerateAction extends AbstractAction {

        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons"
                                        + "/generate.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            wireWorker.setWorker(new WireWorker.Worker() {

                public Object work() throws Throwable {
                    HashMap<String, Object> sessions = new HashMap<String, Object>();
                    // PROGRESS is sent only when filtering is on; otherwise it stays null.
                    sessions.put("PROGRESS", filterCheckBox.isSelected()
                            ? ((CodeValue) gdnComboBox.getSelectedItem()).code.toString()
                            : null);

                    VariantHolder warehNumHolder = new VariantHolder();
                    VariantHolder gdnNumVectorHolder = new VariantHolder();

                    if (((DeliverPlan) new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(DeliverPlan.class)).generate(
                            new Object[] { ownerId, planComboBox
                                    .getSelectedItem().toString() }, sessions,
                            gdnNumVectorHolder, warehNumHolder)) {
                        return gdnNumVectorHolder.value;
                    } else {
                        // On failure the message is taken from the holder passed fourth to
                        // generate().
                        throw new Exception((String) warehNumHolder.value);
                    }
                }
            });

            wireWorker.setHook(new WireWorker.Hook() {

                public void hook(Object result) {
                    wireWorker.setHook(null);

                    ArrayList gdnNumList = (ArrayList) result;
                    // Open the GDN documents just generated, found by an OR of (UNIT_ID = owner
                    // AND GDN_NUM = number) for each number.
                    if (gdnNumList.size() > 0) {
                        ConditionTree conditionTree = new ConditionTree();
                        conditionTree.setRoot(new ConditionJointNode("OR"));
                        for (int i = 0; i < gdnNumList.size(); i++) {
                            ConditionJointNode andNode = new ConditionJointNode(
                                    "AND");
                            conditionTree.addChildLast(conditionTree.getRoot(),
                                    andNode);

                            ConditionLeafNode ownerIdNode = new ConditionLeafNode(
                                    "UNIT_ID", 1, "=");
                            ownerIdNode.setNumber(ownerId);
                            conditionTree.addChildLast(andNode, ownerIdNode);

                            ConditionLeafNode gdnNumNode = new ConditionLeafNode(
                                    "GDN_NUM", 22, "=");
                            gdnNumNode.setString((String) gdnNumList.get(i));
                            conditionTree.addChildLast(andNode, gdnNumNode);
                        }

                        DocHelper.show(DeliveringAllocateFrame.this, "GDN",
                                conditionTree);
                    }

                    // The generated plan is removed from the list; index 0 appears to be a
                    // placeholder entry, because NewAction selects it and PreprocessAction ignores
                    // it.
                    int selectedIndex = planComboBox.getSelectedIndex();
                    ((DefaultComboBoxModel) planComboBox.getModel())
                            .removeElementAt(selectedIndex);
                    // Reselect only if some real plan is left beyond index 0.
                    if (planComboBox.getItemCount() > 1) {
                        // Stay on the same position, or on the last plan if the removed one was last
                        planComboBox.setSelectedIndex(Math.min(selectedIndex,
                                planComboBox.getItemCount() - 1));
                    }
                }
            });

            wireWorker.start();
        }
    }

    private class GenerateGdnCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                gdnComboBox.setEnabled(true);
                sloCheckBox.setEnabled(true);
                iboCheckBox.setEnabled(true);
                prcCheckBox.setEnabled(true);
                ircCheckBox.setEnabled(true);
            } else {
                // When generation is turned off, these options are also deselected so
                // preprocessing does not send stale true values for them.
                gdnComboBox.setEnabled(false);
                sloCheckBox.setEnabled(false);
                iboCheckBox.setEnabled(false);
                prcCheckBox.setEnabled(false);
                ircCheckBox.setEnabled(false);

                sloCheckBox.setSelected(false);
                iboCheckBox.setSelected(false);
                prcCheckBox.setSelected(false);
                ircCheckBox.setSelected(false);
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            if (newValue.getString().length() != 0) {
                BigDecimal rcvUnitId = dataSet.getBigDecimal("RCV_UNIT_ID");
                // A receiving unit is required first; a null or zero id counts as missing and
                // focus moves to the unit field.
                if (rcvUnitId == null || rcvUnitId.intValue() == 0) {
                    rcvUnitNumField.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
                            .getDefault().getCaption("RCV_UNIT.RCV_UNIT_NUM")));
                }

                // Skip the lookup when deliveryRecord already holds this warehouse, as happens
                // right after the custom-edit dialog picked it; otherwise fetch it by number under
                // the receiving unit.
                if (deliveryRecord == null
                        || !deliveryRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder recordSetHolder = new VariantHolder();
                    recordSetHolder.value = new TransientRecordSet();
                    VariantHolder errorMessageHolder = new VariantHolder();
                    try {
                        if (SysUnitHelper.get(rcvUnitId, newValue.toString(),
                                "WH", true, DeliveringAllocateFrame.this,
                                recordSetHolder, errorMessageHolder)) {
                            deliveryRecord = ((RecordSet) recordSetHolder.value)
                                    .getRecord(0);
                            // Replace the typed value with the stored UNIT_NUM so the column holds
                            // the exact number that was found.
                            newValue.setString(deliveryRecord.getField(
                                    "UNIT_NUM").getString());
                        } else {
                            throw new Exception(
                                    (String) errorMessageHolder.value);
                        }
                    } catch (Exception ex) {
                        // Any lookup failure is rethrown as a DataAwareException carrying the
                        // column, so the error is linked to the field being edited.
                        throw new DataAwareException(
                                1004,
                                ex.getMessage(), column, productCodeField);
                    }
                }

                dataSet.setBigDecimal("RCV_WAREH_ID", deliveryRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME", deliveryRecord.getField(
                        "UNIT_NAME").getString());

                // Cleared after use so the next edit does a fresh lookup instead of reusing a
                // stale warehouse.
                deliveryRecord = null;
            } else {
                // An empty number clears the warehouse id and name together, so they never
                // disagree with the number column.
                newValue.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal rcvUnitId = dataSet.getBigDecimal("RCV_UNIT_ID");
            // Without a receiving unit there is no warehouse list to pick from, so the dependent
            // fields are cleared and the user is sent to the unit field.
            if (rcvUnitId == null || rcvUnitId.intValue() == 0) {
                dataSet.setAssignedNull("RCV_UNIT_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");

                JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                                .getCaption("RCV_UNIT.RCV_UNIT_NUM")),
                        DeliveringAllocateFrame.this.getTitle(),
                        0);
                rcvUnitNumField.requestFocusInWindow();

                return null;
            }

            RecordSet recordSet;
            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    DeliveringAllocateFrame.this, rcvUnitId, "WH", null, false,
                    true)) != null) {
                // The chosen record is cached so validate() can accept the returned number without
                // looking it up again.
                deliveryRecord = recordSet.getRecord(0);

                Variant result = new Variant(16);
                result.setString(deliveryRecord.getField("UNIT_NUM").getString());

                return result;
            }

            return null;
        }
    }

    private class DtlAllocDeleteAction extends AbstractAction {

        DtlAllocDeleteAction() {
            super(DataModel.getDefault().getPopUp("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons"
                                        + "/deleteDetail.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            long[] rows;
            if (destinationTable.getSelectedRowCount() > 1) {
                // Multi-row selection: convert every visible index to a stable internal row id
                // before any row is removed.
                int[] rowIndexes = destinationTable.getSelectedRows();

                rows = new long[rowIndexes.length];
                for (int i = 0; i < rowIndexes.length; i++) {
                    destinationTable.getDataSet().goToRow(rowIndexes[i]);
                    rows[i] = destinationTable.getDataSet().getInternalRow();
                }
            } else {
                // With one or no rows selected, only the current row is deleted.
                rows = new long[] { destinationTable.getDataSet()
                        .getInternalRow() };
            }

            for (long row : rows) {
                // Row positions shift as rows are deleted, so the targets were captured as
                // internal row ids and each one is moved to by id before its delete.
                if (destinationTable.getDataSet().getInternalRow() != row) {
                    destinationTable.getDataSet().goToInternalRow(row);
                }

                destinationTable.getDataSet().deleteRow();
            }

            // Post once after all deletes so they are committed together.
            destinationTable.getDataSet().post();
        }
    }
}
