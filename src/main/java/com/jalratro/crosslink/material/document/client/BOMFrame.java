/*
 * Edits bill-of-materials records in a master-detail frame. Master rows are BOM headers, and
 * detail rows are components drawn as a JTree, linked by COMP_ID, PARN_COMP_ID and the nodesById
 * map. prepareData reads two system parameters and returns five code lists, which prepared loads
 * into the picklist sets. Tree selection moves the detail cursor, and the item actions change
 * rows, nodes and the map together, with the syncing flag muting listeners while the frame moves
 * the cursor itself. Check, uncheck and calculate run on the server through runAction and are then
 * mirrored locally, and the progress-control parameter decides what stays editable.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.material.document.intf.BOM;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ConditionExpression;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.ConditionTreeDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Maintenance frame for a BOM: the master list holds BOM headers and the detail set holds
 * component rows, which are also shown as a tree linked by COMP_ID and PARN_COMP_ID.
 */
public class BOMFrame extends MasterDetailFrame {
    /**
     * These five action instances are the ones bound to the menu items, the main toolbar button
     * and the detail toolbar buttons. runAction is handed one of the first three and picks the
     * remote operation by its class, so the check, uncheck and calculate kinds must remain
     * separate classes.
     */
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private CalculateAction calculateAction = new CalculateAction();
    private NewItemAction newItemAction = new NewItemAction();
    private NewSubItemAction newSubItemAction = new NewSubItemAction();
    private DeleteItemAction deleteItemAction = new DeleteItemAction();
    private ClearItemAction clearItemAction = new ClearItemAction();
    private JPanel footerLeftPanel;
    private JdbTextField subBomDescField;
    private JLabel subBomDescLabel;
    /**
     * Picklist sources. Each starts empty, gets one code list loaded in prepared, and is read by
     * the PickListDescriptor of one description column, which matches its CODE column and shows
     * DESCRIPTION.
     */
    private StorageDataSet mtrlSrcSet;
    private StorageDataSet bomQtyBaseSet;
    private StorageDataSet compTypeSet;
    private StorageDataSet bomStatusSet;
    private StorageDataSet calculatedSet;
    private JdbLabel updTimeLabel;
    private JLabel updTimeCaptionLabel;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JLabel oprLabel;
    private JdbButton clearItemButton;
    private JdbButton deleteItemButton;
    private JdbButton newSubItemButton;
    private JdbButton newItemButton;
    private JToolBar toolBar;
    private JdbTextField calculatedDescField;
    private JdbTextField descriptionField;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JPanel fillerPanel;
    private JdbTextField wstRateField;
    private JdbTextField compQtyField;
    private JLabel wstRateLabel;
    private JLabel compQtyLabel;
    private JdbButton subBomFindButton;
    private JdbTextField subBomNumField;
    private JPanel subBomNumPanel;
    private JLabel subBomNumLabel;
    private JdbComboBox mtrlSrcCombo;
    private JLabel mtrlSrcLabel;
    private JdbButton mtrlFindButton;
    private JdbTextField mtrlCodeField;
    private JPanel mtrlCodePanel;
    private JdbTextField mtrlNameField;
    private JLabel mtrlNameLabel;
    private JLabel mtrlCodeLabel;
    private JdbComboBox compTypeCombo;
    private JLabel bomQtyBaseLabel;
    private JdbComboBox bomQtyBaseCombo;
    private JLabel minBaseLabel;
    private JdbTextField minBaseField;
    private JLabel maxBaseLabel;
    private JdbTextField maxBaseField;
    private JLabel fltrCondLabel;
    private JdbTextField fltrCondField;
    private JLabel compTypeLabel;
    private JdbTextField compNameField;
    private JLabel compNameLabel;
    private JPanel detailFieldsPanel;
    private JTree structureTree;
    private JScrollPane treeScrollPane;
    private JPanel treePanel;
    private JSplitPane splitPane;
    private JLabel descriptionLabel;
    private JdbComboBox bomStatusCombo;
    private JLabel bomStatusLabel;
    private JLabel calculatedLabel;
    private JdbTextField bomNumField;
    private JLabel bomNumLabel;
    private JButton calculateToolButton;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JPanel fltrCondPanel;
    private JdbButton fltrCondButton;
    /**
     * Set while the code itself moves or edits the detail set. Tree selection, change listeners,
     * navigation and detail validation check it and skip their normal reactions so they do not
     * feed back into each other.
     */
    private boolean syncing = false;
    /**
     * New detail rows get negative temporary ids counting down from -1, so they cannot collide
     * with stored ids. After a store, DetailDataSetStoreListener rekeys the nodes to the real ids.
     */
    private int tempCompId = -1;
    /**
     * Read once in prepareData. When true, BOM_STATUS gates editing and the check workflow in
     * canModifyRow, showRowStatus and showDetailStatus, and it also sets the starting status given
     * to new master rows.
     */
    private boolean progressControlEnabled;
    /**
     * Parameter text passed unchanged to ConditionItemsHelper.load each time the filter condition
     * dialog opens, and it defines which condition items that dialog offers.
     */
    private String filterConditionFields;
    /**
     * Maps each COMP_ID to its tree node. The synthetic root is stored under 0, so rows with a
     * null PARN_COMP_ID hang under it. The map must be kept in step with the tree whenever nodes
     * are added, deleted, cleared or renumbered.
     */
    private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById = new HashMap<>();

    /**
     * Runs the check, uncheck or calculate operation on the server for the selected rows.
     */
    private void runAction(final Action action) {
        // The selection is captured on the event thread before the worker starts. Both the worker
        // and the hook walk these same view indexes.
        final int[] selectedRows = listTable.getSelectedRows();
        // This is an internal row id rather than a view index. The finally blocks in both the
        // worker and the hook return the cursor to it with goToInternalRow after visiting the
        // selected rows.
        final long savedRow = masterDataSet.getInternalRow();
        // This is null for a single selection, and that value chooses the one-row path in both the
        // worker and the hook.
        final long[] rowIds = selectedRows.length > 1 ? new long[selectedRows.length] : null;

        // The worker only makes the remote calls and writes no column values. The status change is
        // applied to the local rows by the hook set below.
        worker.setWorker(new WireWorker.Worker() {
            @Override
            public Object work() throws Throwable {
                String opName = "";

                if (action instanceof CheckAction) {
                    opName = "check";
                } else if (action instanceof UncheckAction) {
                    opName = "uncheck";
                } else if (action instanceof CalculateAction) {
                    opName = "calculate";
                }

                // The three remote operations share the signature (Object key, VariantHolder
                // message) and return Boolean false on failure, with the message in the holder. If
                // action is none of the three, opName stays "" and getMethod throws.
                Method method = BOM.class.getMethod(opName, Object.class, VariantHolder.class);
                // One holder is shared by every call in the run. When a call fails, the holder
                // carries the message from that failing call, and that message becomes the
                // RemoteException text.
                VariantHolder holder = new VariantHolder();
                // A new stub is built from the default consumer's session for each run, and the
                // same stub serves every selected row.
                BOM remote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BOM.class);

                // For several rows, the server is called once per row. buildKey() reads the
                // current row, so the cursor is moved to each selected row with events muted.
                if (rowIds != null) {
                    // masterLoading is saved and put back rather than simply cleared afterwards,
                    // so a run that begins while the flag is already set leaves it set.
                    boolean savedLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowIds.length; ++i) {
                            // Example: with view rows 2 and 5 selected, the cursor moves to row 2
                            // and its key is sent, then to row 5, and the finally block returns it
                            // to savedRow.
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();

                            // The first failure aborts the loop. Rows already processed on the
                            // server stay processed, but the hook that updates them locally is not
                            // reached.
                            if (!(Boolean) method.invoke(remote, buildKey(), holder)) {
                                throw new RemoteException((String) holder.value);
                            }
                        }
                    } finally {
                        // The cursor, the loading flag and dataset events are always restored,
                        // even when a remote call fails.
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // With a single selection, the current master row is already the selected one,
                    // so buildKey() is called without moving the cursor or muting events.
                    if (!(Boolean) method.invoke(remote, buildKey(), holder)) {
                        throw new RemoteException((String) holder.value);
                    }
                }

                // The worker's result is not used, because the hook ignores its data argument.
                return null;
            }
        });
        // The hook clears itself from the shared worker first. After it has run once, this
        // closure, with its captured action and row indexes, is no longer registered on the
        // worker.
        worker.setHook(new WireWorker.Hook() {
            @Override
            public void hook(Object data) {
                worker.setHook(null);

                // This mirrors the server result locally, then merges the changes so the edited
                // status is treated as stored rather than as a pending user change.
                if (rowIds != null) {
                    boolean savedLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowIds.length; ++i) {
                            // The view indexes captured before the run started are reused here, so
                            // the hook relies on the list's order and contents being unchanged
                            // since then.
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();

                            // Update is forced on for the duration of the change, because
                            // canModifyRow can block edits of checked BOMs.
                            masterDataSet.setEnableUpdate(true);

                            if (action instanceof CheckAction) {
                                // "A" and "I" are the two BOM_STATUS codes this frame uses. Under
                                // progress control, only "I" rows may be edited or checked, and
                                // only "A" rows may be unchecked.
                                masterDataSet.setString("BOM_STATUS", "A");
                            } else if (action instanceof UncheckAction) {
                                masterDataSet.setString("BOM_STATUS", "I");
                            } else if (action instanceof CalculateAction) {
                                masterDataSet.setString("CALCULATED", "T");
                            }

                            masterDataSet.setEnableUpdate(true);
                            masterDataSet.post();
                        }

                        // The merge runs once after all rows are posted, and setModified(false)
                        // prevents a save prompt for changes the server has already made.
                        masterDataSet.mergeChanges(false);
                        setModified(false);
                    } finally {
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = savedLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // The one-row path writes, posts and merges on the current row in place. It
                    // does not move the cursor or mute dataset events, so listeners do see this
                    // change.
                    masterDataSet.setEnableUpdate(true);

                    if (action instanceof CheckAction) {
                        masterDataSet.setString("BOM_STATUS", "A");
                    } else if (action instanceof UncheckAction) {
                        masterDataSet.setString("BOM_STATUS", "I");
                    } else if (action instanceof CalculateAction) {
                        masterDataSet.setString("CALCULATED", "T");
                    }

                    masterDataSet.setEnableUpdate(true);
                    masterDataSet.post();
                    masterDataSet.mergeChanges(false);
                    setModified(false);
                }

                // Re-going to the current row refreshes the bound controls and the row-dependent
                // enabling.
                masterDataSet.goToRow(masterDataSet.getRow());
                // showStatus is called afterwards so that action enabling reflects the status just
                // written to the row.
                showStatus();
            }
        });

        worker.start();
    }

    @SuppressWarnings("unchecked")
    protected void prepareConditions() {
        // This attaches a personnel picker to the OPR_CODE condition. A multi-row pick gives a
        // String[] and a single pick gives a String. If the dialog is cancelled, the value is left
        // untouched and false is returned.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "OPR_CODE"
        }, new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object pickedValue = null;
                RecordSet recordSet;

                // The name is tested again inside the picker. Any other item that ends up using
                // this picker produces no value and a false result.
                if (item.name.equals("OPR_CODE")) {
                    // OWNER_ID from the consumer's environment is cast to BigDecimal, so the cast
                    // fails before the dialog opens if the session holds another type under that
                    // name.
                    recordSet = SysOwnerPersonnelSelectDialog.select(BOMFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);

                    if (recordSet != null) {
                        // More than one selected person becomes an array value, so the condition
                        // can match any of them.
                        if (recordSet.recordCount() > 1) {
                            // Example: picking three people yields a String array holding their
                            // three PRSNL_CODE values, in the order of the returned records.
                            pickedValue = new String[recordSet.recordCount()];

                            for (int i = 0; i < recordSet.recordCount(); ++i) {
                                ((String[]) pickedValue)[i] = recordSet.getRecord(i).getField("PRSNL_CODE")
                                        .getString();
                            }
                        } else {
                            // Exactly one returned record gives a plain String rather than a
                            // one-element array.
                            pickedValue = recordSet.getRecord(0).getField("PRSNL_CODE").getString();
                        }
                    }
                }

                if (pickedValue != null) {
                    value.value = pickedValue;
                }

                return (pickedValue != null) ? true : false;
            }
        });
    }

    @Override
    protected void afterNavigate() {
        // Skipped while the tree itself is moving the detail cursor, otherwise every tree click
        // would rebuild the tree.
        if (syncing) {
            return;
        }

        // Any tree built for the previous master is discarded. rebuildTree also clears nodesById,
        // so stale node ids from the old BOM cannot be found afterwards.
        rebuildTree();
        showStatus();
    }

    @Override
    protected void showStatus() {
        // The base status update runs first, so the disables below override whatever it left
        // enabled. This override never enables an action itself.
        super.showStatus();

        // With no master rows and no new row being entered, there is nothing to act on, so the
        // server operations are disabled after the base status update.
        if (!(masterDataSet.isEditingNewRow()) && masterDataSet.isEmpty()) {
            calculateAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
        }
    }

    /**
     * Under progress control, only BOMs in status "I" may be edited. Without progress control,
     * every row is editable.
     */
    protected boolean canModifyRow() {
        if (progressControlEnabled) {
            if (!masterDataSet.getString("BOM_STATUS").equals("I")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides which of check, uncheck and calculate are enabled. With progress control on and
     * several rows selected, an action is enabled only if every selected row qualifies and the
     * user holds the privilege. Nothing is enabled while there are unsaved changes.
     */
    protected void showRowStatus() {
        // All three flags start false. Under progress control they stay false while isModified()
        // is true, because the scan below is skipped.
        boolean allowCheck = false;
        boolean allowUncheck = false;
        boolean allowCalculate = false;

        if (progressControlEnabled) {
            bomStatusCombo.setEnabled(false);
            // The denial message that each validate call writes is not read anywhere in this
            // method.
            VariantHolder userMessage = new VariantHolder();
            // CALCULATE privileges are checked against this unit, while CHECK and UNCHECK use
            // Global.UNKNOWN_ID.
            BigDecimal selectedUnitId = masterDataSet.getBigDecimal("UNIT_ID");

            if (!isModified()) {
                if (listTable.getSelectedRowCount() > 1) {
                    boolean savedLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    // The view row is saved so the scan over the selected rows can put the cursor
                    // back.
                    int savedRow = masterDataSet.getRow();

                    try {
                        allowCheck = true;
                        allowUncheck = true;
                        allowCalculate = true;

                        int[] selectedRows = listTable.getSelectedRows();

                        // The && chains short-circuit. Once a flag is false, later rows skip both
                        // its status test and its privilege call.
                        for (int rowIndex : selectedRows) {
                            masterDataSet.goToRow(rowIndex);

                            allowCheck = allowCheck && masterDataSet.getString("BOM_STATUS").equals("I")
                                    && SysUserPaHelper.validate(null, "BOM_CHECK", Global.UNKNOWN_ID, userMessage);
                            allowUncheck = allowUncheck && masterDataSet.getString("BOM_STATUS").equals("A")
                                    && SysUserPaHelper.validate(null, "BOM_UNCHECK", Global.UNKNOWN_ID, userMessage);
                            // selectedUnitId was read from the row that was current before the
                            // scan, so every selected row is checked for calculate against that
                            // one unit.
                            allowCalculate = allowCalculate && masterDataSet.getString("BOM_STATUS").equals("I")
                                    && SysUserPaHelper.validate(null, "BOM_CALCULATE", selectedUnitId, userMessage);
                        }
                    } finally {
                        // The cursor is restored by view index here, whereas runAction restores it
                        // by internal row id.
                        masterDataSet.goToRow(savedRow);
                        masterDataSet.enableDataSetEvents(true);
                        masterLoading = savedLoading;
                    }
                } else {
                    allowCheck = masterDataSet.getString("BOM_STATUS").equals("I")
                            && SysUserPaHelper.validate(null, "BOM_CHECK", Global.UNKNOWN_ID, userMessage);
                    allowUncheck = masterDataSet.getString("BOM_STATUS").equals("A")
                            && SysUserPaHelper.validate(null, "BOM_UNCHECK", Global.UNKNOWN_ID, userMessage);
                    allowCalculate = masterDataSet.getString("BOM_STATUS").equals("I")
                            && SysUserPaHelper.validate(null, "BOM_CALCULATE", selectedUnitId, userMessage);
                }
            }

            // Each action is toggled to the opposite state first and then to the real one. This
            // forces a property change even when the state is unchanged, so bound controls
            // refresh.
            checkAction.setEnabled(!allowCheck);
            checkAction.setEnabled(allowCheck);
            uncheckAction.setEnabled(!allowUncheck);
            uncheckAction.setEnabled(allowUncheck);
            calculateAction.setEnabled(!allowCalculate);
            calculateAction.setEnabled(allowCalculate);
        } else {
            // Without progress control, the status combo stays editable and the check workflow is
            // off whatever the row holds. Check and uncheck are disabled, and calculate is
            // enabled.
            bomStatusCombo.setEnabled(true);

            allowCheck = false;
            allowUncheck = false;
            allowCalculate = true;

            checkAction.setEnabled(allowCheck);
            uncheckAction.setEnabled(allowUncheck);
            calculateAction.setEnabled(allowCalculate);
        }
    }

    public BOMFrame() {
        setBounds(0, 0, 650, 575);

        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty model with a null root replaces JTree's default sample contents until
        // rebuildTree supplies a real root.
        structureTree.setModel(new DefaultTreeModel(null, true));

        // pack() after setBounds resizes the window to the preferred sizes of its contents, so the
        // 650 by 575 size set above is replaced.
        pack();
    }

    private void initComponents() throws Exception {
        // The lookup sets are created before any column, because each PickListDescriptor below
        // takes a reference to its set. They remain empty until prepared loads them.
        calculatedSet = new StorageDataSet();
        bomStatusSet = new StorageDataSet();
        compTypeSet = new StorageDataSet();
        mtrlSrcSet = new StorageDataSet();
        bomQtyBaseSet = new StorageDataSet();

        Column masterDataSetUnitId;
        Column masterDataSetBomId;
        Column masterDataSetBomNum;
        Column masterDataSetDescription;
        Column masterDataSetCalculated;
        Column masterDataSetCalculatedDesc;
        Column masterDataSetBomStatus;
        Column masterDataSetBomStatusDesc;
        Column masterDataSetOprId;
        Column masterDataSetOprCode;
        Column masterDataSetOprName;
        Column masterDataSetUpdTime;
        Column masterDataSetChkrId;
        Column masterDataSetChkrNum;
        Column masterDataSetChkrName;
        Column masterDataSetChkTime;
        Column masterDataSetRemarks;
        Column detailDataSetCompId;
        Column detailDataSetOldCompId;
        Column detailDataSetCompName;
        Column detailDataSetParnCompId;
        Column detailDataSetCompLvl;
        Column detailDataSetCompType;
        Column detailDataSetCompTypeDesc;
        Column detailDataSetMtrlId;
        Column detailDataSetMtrlCode;
        Column detailDataSetMtrlName;
        Column detailDataSetMtrlSrc;
        Column detailDataSetMtrlSrcDesc;
        Column detailDataSetSubBomId;
        Column detailDataSetSubBomNum;
        Column detailDataSetSubBomDesc;
        Column detailDataSetFltrCond;
        Column detailDataSetBomQtyBase;
        Column detailDataSetBomQtyBaseDesc;
        Column detailDataSetMinBase;
        Column detailDataSetMaxBase;
        Column detailDataSetCompQty;
        Column detailDataSetWstRate;

        masterDataSetUnitId = new Column();
        masterDataSetUnitId.setModel("BOM.UNIT_ID");
        masterDataSetUnitId.setVisible(0);

        masterDataSetBomId = new Column();
        masterDataSetBomId.setModel("BOM.BOM_ID");
        masterDataSetBomId.setVisible(0);

        masterDataSetBomNum = new Column();
        masterDataSetBomNum.setModel("BOM.BOM_NUM");

        masterDataSetDescription = new Column();
        masterDataSetDescription.setModel("BOM.DESCRIPTION");

        masterDataSetCalculated = new Column();
        masterDataSetCalculated.setModel("BOM.CALCULATED");
        masterDataSetCalculated.setVisible(0);

        masterDataSetCalculatedDesc = new Column();
        masterDataSetCalculatedDesc.setModel("SYS_CODE_DESC.CALCULATED_DESC");
        // Picking a DESCRIPTION from calculatedSet writes the matching CODE into the hidden
        // CALCULATED column, and the description column shows the text for the stored code.
        // BOM_STATUS, COMP_TYPE, MTRL_SRC and BOM_QTY_BASE use the same pattern below.
        masterDataSetCalculatedDesc.setPickList(new PickListDescriptor(calculatedSet, new String[] {
                "CODE"
        }, new String[] {
                "DESCRIPTION"
        }, new String[] {
                "CALCULATED"
        }, "DESCRIPTION", true));

        masterDataSetBomStatus = new Column();
        masterDataSetBomStatus.setModel("BOM.BOM_STATUS");
        masterDataSetBomStatus.setVisible(0);

        masterDataSetBomStatusDesc = new Column();
        masterDataSetBomStatusDesc.setModel("SYS_CODE_DESC.BOM_STATUS_DESC");
        masterDataSetBomStatusDesc.setPickList(new PickListDescriptor(bomStatusSet, new String[] {
                "CODE"
        }, new String[] {
                "DESCRIPTION"
        }, new String[] {
                "BOM_STATUS"
        }, "DESCRIPTION", true));

        masterDataSetOprId = new Column();
        masterDataSetOprId.setModel("BOM.OPR_ID");
        masterDataSetOprId.setVisible(0);

        masterDataSetOprCode = new Column();
        masterDataSetOprCode.setModel("OPR.OPR_CODE");

        masterDataSetOprName = new Column();
        masterDataSetOprName.setModel("OPR.OPR_NAME");

        masterDataSetUpdTime = new Column();
        masterDataSetUpdTime.setModel("BOM.UPD_TIME");

        masterDataSetChkrId = new Column();
        masterDataSetChkrId.setVisible(0);
        masterDataSetChkrId.setModel("BOM.CHKR_ID");

        masterDataSetChkrNum = new Column();
        masterDataSetChkrNum.setModel("CHKR.CHKR_NUM");

        masterDataSetChkrName = new Column();
        masterDataSetChkrName.setModel("CHKR.CHKR_NAME");

        masterDataSetChkTime = new Column();
        masterDataSetChkTime.setModel("BOM.CHK_TIME");

        masterDataSetRemarks = new Column();
        masterDataSetRemarks.setModel("BOM.REMARKS");

        masterDataSet.setColumns(new Column[] {
                masterDataSetUnitId, masterDataSetBomId, masterDataSetBomNum, masterDataSetDescription,
                masterDataSetCalculated, masterDataSetCalculatedDesc, masterDataSetBomStatus,
                masterDataSetBomStatusDesc, masterDataSetOprId, masterDataSetOprCode, masterDataSetOprName,
                masterDataSetUpdTime, masterDataSetChkrId, masterDataSetChkrNum, masterDataSetChkrName,
                masterDataSetChkTime, masterDataSetRemarks
        });
        // New master rows get their starting BOM_STATUS from this listener, so validateMaster's
        // required-status check is met without any user input.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        detailDataSetCompId = new Column();
        detailDataSetCompId.setModel("BOM_DTL.COMP_ID");
        detailDataSetCompId.setVisible(0);

        // OLD_COMP_ID is a second column on the same model field. It keeps the id a row had when
        // created, so the node can be found again after storing assigns a new COMP_ID.
        detailDataSetOldCompId = new Column();
        detailDataSetOldCompId.setModel("BOM_DTL.COMP_ID");
        detailDataSetOldCompId.setVisible(0);
        detailDataSetOldCompId.setColumnName("OLD_COMP_ID");

        detailDataSetCompName = new Column();
        detailDataSetCompName.setModel("BOM_DTL.COMP_NAME");
        // Each committed name change relabels the selected tree node through this listener, so the
        // tree text follows the name field.
        detailDataSetCompName.addColumnChangeListener(new DataSetCompNameColumnChangeListener());

        detailDataSetParnCompId = new Column();
        detailDataSetParnCompId.setModel("BOM_DTL.PARN_COMP_ID");
        detailDataSetParnCompId.setVisible(0);

        detailDataSetCompLvl = new Column();
        detailDataSetCompLvl.setModel("BOM_DTL.COMP_LVL");

        detailDataSetCompType = new Column();
        detailDataSetCompType.setModel("BOM_DTL.COMP_TYPE");
        detailDataSetCompType.setVisible(0);

        detailDataSetCompTypeDesc = new Column();
        detailDataSetCompTypeDesc.setModel("SYS_CODE_DESC.COMP_TYPE_DESC");
        detailDataSetCompTypeDesc.setColumnName("COMP_TYPE_DESC");
        detailDataSetCompTypeDesc.setPickList(new PickListDescriptor(compTypeSet, new String[] {
                "CODE"
        }, new String[] {
                "DESCRIPTION"
        }, new String[] {
                "COMP_TYPE"
        }, "DESCRIPTION", true));

        detailDataSetMtrlId = new Column();
        detailDataSetMtrlId.setModel("BOM_DTL.MTRL_ID");
        detailDataSetMtrlId.setVisible(0);

        detailDataSetMtrlCode = new Column();
        detailDataSetMtrlCode.setModel("MTRL.MTRL_CODE");
        // The picker supplies a value through the custom edit listener. The change listener then
        // validates it and fills MTRL_ID and MTRL_NAME, and a code typed straight into the field
        // goes through the same change listener.
        detailDataSetMtrlCode.addColumnCustomEditListener(new DetailDataSetMtrlCodeColumnCustomEditListener());
        detailDataSetMtrlCode.addColumnChangeListener(new DetailDataSetMtrlCodeColumnChangeListener());

        detailDataSetMtrlName = new Column();
        detailDataSetMtrlName.setModel("MTRL.MTRL_NAME");

        detailDataSetMtrlSrc = new Column();
        detailDataSetMtrlSrc.setModel("BOM_DTL.MTRL_SRC");
        detailDataSetMtrlSrc.setVisible(0);

        detailDataSetMtrlSrcDesc = new Column();
        detailDataSetMtrlSrcDesc.setModel("SYS_CODE_DESC.MTRL_SRC_DESC");
        detailDataSetMtrlSrcDesc.setColumnName("MTRL_SRC_DESC");
        detailDataSetMtrlSrcDesc.setPickList(new PickListDescriptor(mtrlSrcSet, new String[] {
                "CODE"
        }, new String[] {
                "DESCRIPTION"
        }, new String[] {
                "MTRL_SRC"
        }, "DESCRIPTION", true));

        detailDataSetSubBomId = new Column();
        detailDataSetSubBomId.setModel("BOM_DTL.SUB_BOM_ID");
        detailDataSetSubBomId.setWidth(8);
        detailDataSetSubBomId.setVisible(0);

        detailDataSetSubBomNum = new Column();
        detailDataSetSubBomNum.setModel("SUB_BOM.SUB_BOM_NUM");
        // Sub-BOMs use the same pairing. A BOM picker supplies the number, and the change listener
        // resolves SUB_BOM_ID and SUB_BOM_DESC for it.
        detailDataSetSubBomNum.addColumnCustomEditListener(new DetailDataSetSubBomNumColumnCustomEditListener());
        detailDataSetSubBomNum.addColumnChangeListener(new DetailDataSetSubBomNumColumnChangeListener());

        detailDataSetSubBomDesc = new Column();
        detailDataSetSubBomDesc.setModel("SUB_BOM.SUB_BOM_DESC");

        detailDataSetFltrCond = new Column();
        detailDataSetFltrCond.setModel("BOM_DTL.FLTR_COND");
        // FLTR_COND gets only a custom editor, the condition dialog. It has no change listener, so
        // text typed into the field is stored without being parsed here.
        detailDataSetFltrCond.addColumnCustomEditListener(new DetailDataSetFltrCondColumnCustomEditListener());

        detailDataSetBomQtyBase = new Column();
        detailDataSetBomQtyBase.setModel("BOM_DTL.BOM_QTY_BASE");
        detailDataSetBomQtyBase.setVisible(0);

        detailDataSetBomQtyBaseDesc = new Column();
        detailDataSetBomQtyBaseDesc.setPickList(new PickListDescriptor(bomQtyBaseSet, new String[] {
                "CODE"
        }, new String[] {
                "DESCRIPTION"
        }, new String[] {
                "BOM_QTY_BASE"
        }, "DESCRIPTION", true));
        detailDataSetBomQtyBaseDesc.setModel("SYS_CODE_DESC.BOM_QTY_BASE_DESC");

        detailDataSetMinBase = new Column();
        detailDataSetMinBase.setModel("BOM_DTL.MIN_BASE");

        detailDataSetMaxBase = new Column();
        detailDataSetMaxBase.setModel("BOM_DTL.MAX_BASE");

        detailDataSetCompQty = new Column();
        detailDataSetCompQty.setModel("BOM_DTL.COMP_QTY");

        detailDataSetWstRate = new Column();
        detailDataSetWstRate.setModel("BOM_DTL.WST_RATE");

        detailDataSet.setColumns(new Column[] {
                detailDataSetCompId, detailDataSetOldCompId, detailDataSetCompName, detailDataSetParnCompId,
                detailDataSetCompLvl, detailDataSetCompType, detailDataSetCompTypeDesc, detailDataSetMtrlId,
                detailDataSetMtrlCode, detailDataSetMtrlName, detailDataSetMtrlSrc, detailDataSetMtrlSrcDesc,
                detailDataSetSubBomId, detailDataSetSubBomNum, detailDataSetSubBomDesc, detailDataSetFltrCond,
                detailDataSetBomQtyBase, detailDataSetBomQtyBaseDesc, detailDataSetMinBase, detailDataSetMaxBase,
                detailDataSetCompQty, detailDataSetWstRate
        });
        // The detail set is opened here so its columns are available to the bound controls created
        // below.
        detailDataSet.open();
        // The store listener moves tree nodes from their temporary ids to the ids the rows carry
        // after a store.
        detailDataSet.addStoreListener(new DetailDataSetStoreListener());
        detailDataSet.addLoadListener(new DataSetLoadListener());

        GridBagLayout formFooterPanelLayout = new GridBagLayout();
        // Entries of 5 are empty spacer rows and columns of fixed size, and entries of 0 size to
        // their content. Controls are placed only at the 0 indexes, and the master and detail
        // field panels use the same scheme.
        formFooterPanelLayout.rowHeights = new int[] {
                5, 0, 5
        };
        formFooterPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5, 0, 5, 0, 0, 5
        };
        formFooterPanel.setLayout(formFooterPanelLayout);

        detailSummaryExtendedPanel.setLayout(new BorderLayout());

        setTitle(DataModel.getDefault().getCaption("BOM"));
        // The list pane is sized in table rows: about 10 rows wide by 15 tall.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));

        GridBagLayout masterPanelLayout = new GridBagLayout();
        masterPanelLayout.rowHeights = new int[] {
                0, 5, 0, 5
        };
        masterPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5
        };
        masterPanel.setLayout(masterPanelLayout);

        bomNumLabel = new JLabel();
        bomNumLabel.setForeground(SystemColor.activeCaption);
        bomNumLabel.setText(DataModel.getDefault().getLabel("BOM.BOM_NUM"));
        masterPanel.add(bomNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bomNumField = new JdbTextField();
        bomNumField.setColumns(8);
        bomNumField.setDataSet(masterDataSet);
        bomNumField.setColumnName("BOM_NUM");
        masterPanel.add(bomNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        bomStatusLabel = new JLabel();
        bomStatusLabel.setForeground(SystemColor.activeCaption);
        bomStatusLabel.setText(DataModel.getDefault().getLabel("BOM.BOM_STATUS"));
        masterPanel.add(bomStatusLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bomStatusCombo = new JdbComboBox();
        // The prototype of six A characters fixes the combo's preferred width without measuring
        // the picklist items.
        bomStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
        bomStatusCombo.setDataSet(masterDataSet);
        bomStatusCombo.setColumnName("BOM_STATUS_DESC");
        masterPanel.add(bomStatusCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        calculatedLabel = new JLabel();
        calculatedLabel.setText(DataModel.getDefault().getLabel("BOM.CALCULATED"));
        masterPanel.add(calculatedLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        calculatedDescField = new JdbTextField();
        calculatedDescField.setColumns(5);
        // The field is read-only. Within this frame, CALCULATED is written only by the calculate
        // hook in runAction.
        calculatedDescField.setEditable(false);
        calculatedDescField.setDataSet(masterDataSet);
        calculatedDescField.setColumnName("CALCULATED_DESC");
        masterPanel.add(calculatedDescField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        descriptionLabel = new JLabel();
        descriptionLabel.setText(DataModel.getDefault().getLabel("BOM.DESCRIPTION"));
        masterPanel.add(descriptionLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        descriptionField = new JdbTextField();
        descriptionField.setDataSet(masterDataSet);
        descriptionField.setColumnName("DESCRIPTION");
        masterPanel.add(descriptionField, new GridBagConstraints(2, 2, 7, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        detailPanel.add(splitPane);

        treePanel = new JPanel();
        treePanel.setBorder(
                new TitledBorder(null, DataModel.getDefault().getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));
        treePanel.setLayout(new BorderLayout());
        splitPane.setLeftComponent(treePanel);

        treeScrollPane = new JScrollPane();
        treePanel.add(treeScrollPane);

        structureTree = new JTree();
        structureTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
        // The synthetic root stays hidden, so top-level components show as the first visible rows.
        // NewItemAction treats them as children of that root.
        structureTree.setRootVisible(false);
        structureTree.setVisibleRowCount(15);
        // The tree pane is made square, using the preferred viewport height for both sides (15
        // visible rows).
        treeScrollPane.setPreferredSize(new Dimension(structureTree.getPreferredScrollableViewportSize().height,
                structureTree.getPreferredScrollableViewportSize().height));
        treeScrollPane.setViewportView(structureTree);

        detailFieldsPanel = new JPanel();
        detailFieldsPanel.setBorder(
                new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION, null, null));

        GridBagLayout detailFieldsPanelLayout = new GridBagLayout();
        detailFieldsPanelLayout.rowHeights = new int[] {
                0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5
        };
        detailFieldsPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5
        };
        detailFieldsPanel.setLayout(detailFieldsPanelLayout);
        splitPane.setRightComponent(detailFieldsPanel);

        compNameLabel = new JLabel();
        compNameLabel.setForeground(SystemColor.activeCaption);
        compNameLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.COMP_NAME"));
        detailFieldsPanel.add(compNameLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        compNameField = new JdbTextField();
        compNameField.setColumns(15);
        compNameField.setDataSet(detailDataSet);
        compNameField.setColumnName("COMP_NAME");
        detailFieldsPanel.add(compNameField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        compTypeLabel = new JLabel();
        compTypeLabel.setForeground(SystemColor.activeCaption);
        compTypeLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.COMP_TYPE"));
        detailFieldsPanel.add(compTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        compTypeCombo = new JdbComboBox();
        // An empty prototype keeps the combo's own preferred width small, so its width comes from
        // the horizontal fill of its grid cell instead.
        compTypeCombo.setPrototypeDisplayValue("");
        compTypeCombo.setDataSet(detailDataSet);
        compTypeCombo.setColumnName("COMP_TYPE_DESC");
        detailFieldsPanel.add(compTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        mtrlCodeLabel = new JLabel();
        mtrlCodeLabel.setText(DataModel.getDefault().getLabel("MTRL.MTRL_CODE"));
        detailFieldsPanel.add(mtrlCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        mtrlCodePanel = new JPanel();
        mtrlCodePanel.setLayout(new BorderLayout());
        detailFieldsPanel.add(mtrlCodePanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        mtrlCodeField = new JdbTextField();
        mtrlCodeField.setDataSet(detailDataSet);
        mtrlCodeField.setColumnName("MTRL_CODE");
        mtrlCodePanel.add(mtrlCodeField);

        mtrlFindButton = new JdbButton();
        mtrlFindButton.setMargin(new Insets(0, 0, 0, 0));
        mtrlFindButton.setIcon(
                new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        mtrlFindButton.setDataSet(detailDataSet);
        mtrlFindButton.setColumnName("MTRL_CODE");
        mtrlCodePanel.add(mtrlFindButton, BorderLayout.EAST);

        mtrlNameLabel = new JLabel();
        mtrlNameLabel.setText(DataModel.getDefault().getLabel("MTRL.MTRL_NAME"));
        detailFieldsPanel.add(mtrlNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        mtrlNameField = new JdbTextField();
        mtrlNameField.setColumns(15);
        mtrlNameField.setDataSet(detailDataSet);
        mtrlNameField.setColumnName("MTRL_NAME");
        // The field is read-only because MTRL_NAME is filled by the material code change listener
        // from the product lookup.
        mtrlNameField.setEditable(false);
        detailFieldsPanel.add(mtrlNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        mtrlSrcLabel = new JLabel();
        mtrlSrcLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.MTRL_SRC"));
        detailFieldsPanel.add(mtrlSrcLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        mtrlSrcCombo = new JdbComboBox();
        mtrlSrcCombo.setPrototypeDisplayValue("");
        mtrlSrcCombo.setDataSet(detailDataSet);
        mtrlSrcCombo.setColumnName("MTRL_SRC_DESC");
        detailFieldsPanel.add(mtrlSrcCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        subBomNumLabel = new JLabel();
        subBomNumLabel.setText(DataModel.getDefault().getLabel("SUB_BOM.SUB_BOM_NUM"));
        detailFieldsPanel.add(subBomNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        subBomNumPanel = new JPanel();
        subBomNumPanel.setLayout(new BorderLayout());
        detailFieldsPanel.add(subBomNumPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        subBomFindButton = new JdbButton();
        subBomFindButton.setMargin(new Insets(0, 0, 0, 0));
        subBomFindButton.setIcon(
                new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        subBomFindButton.setDataSet(detailDataSet);
        subBomFindButton.setColumnName("SUB_BOM_NUM");
        subBomNumPanel.add(subBomFindButton, BorderLayout.EAST);

        subBomNumField = new JdbTextField();
        subBomNumPanel.add(subBomNumField, BorderLayout.CENTER);
        subBomNumField.setDataSet(detailDataSet);
        subBomNumField.setColumnName("SUB_BOM_NUM");
        subBomNumField.setDataSet(detailDataSet);

        subBomDescLabel = new JLabel();
        subBomDescLabel.setText(DataModel.getDefault().getLabel("SUB_BOM.SUB_BOM_DESC"));
        detailFieldsPanel.add(subBomDescLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        subBomDescField = new JdbTextField();
        // The field is read-only because SUB_BOM_DESC is filled by the sub-BOM number change
        // listener.
        subBomDescField.setEditable(false);
        subBomDescField.setDataSet(detailDataSet);
        subBomDescField.setColumnName("SUB_BOM_DESC");
        detailFieldsPanel.add(subBomDescField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fltrCondLabel = new JLabel();
        fltrCondLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.FLTR_COND"));
        detailFieldsPanel.add(fltrCondLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fltrCondPanel = new JPanel();
        detailFieldsPanel.add(fltrCondPanel, new GridBagConstraints(2, 8, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        fltrCondPanel.setLayout(new BorderLayout(0, 0));

        fltrCondField = new JdbTextField();
        fltrCondPanel.add(fltrCondField);
        fltrCondField.setDataSet(detailDataSet);
        fltrCondField.setColumnName("FLTR_COND");

        fltrCondButton = new JdbButton();
        fltrCondButton.setDataSet(detailDataSet);
        fltrCondButton.setColumnName("FLTR_COND");
        fltrCondButton.setMargin(new Insets(0, 0, 0, 0));
        fltrCondButton.setIcon(new ImageIcon(
                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/edit.png")));
        fltrCondPanel.add(fltrCondButton, BorderLayout.EAST);

        bomQtyBaseLabel = new JLabel();
        bomQtyBaseLabel.setForeground(SystemColor.activeCaption);
        bomQtyBaseLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.BOM_QTY_BASE"));
        detailFieldsPanel.add(bomQtyBaseLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bomQtyBaseCombo = new JdbComboBox();
        bomQtyBaseCombo.setPrototypeDisplayValue("");
        bomQtyBaseCombo.setDataSet(detailDataSet);
        bomQtyBaseCombo.setColumnName("BOM_QTY_BASE_DESC");
        detailFieldsPanel.add(bomQtyBaseCombo, new GridBagConstraints(2, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        minBaseLabel = new JLabel();
        minBaseLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.MIN_BASE"));
        detailFieldsPanel.add(minBaseLabel, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        minBaseField = new JdbTextField();
        minBaseField.setDataSet(detailDataSet);
        minBaseField.setColumnName("MIN_BASE");
        detailFieldsPanel.add(minBaseField, new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        maxBaseLabel = new JLabel();
        maxBaseLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.MAX_BASE"));
        detailFieldsPanel.add(maxBaseLabel, new GridBagConstraints(4, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        maxBaseField = new JdbTextField();
        maxBaseField.setDataSet(detailDataSet);
        maxBaseField.setColumnName("MAX_BASE");
        detailFieldsPanel.add(maxBaseField, new GridBagConstraints(5, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        compQtyLabel = new JLabel();
        compQtyLabel.setForeground(SystemColor.activeCaption);
        compQtyLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.COMP_QTY"));
        detailFieldsPanel.add(compQtyLabel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        compQtyField = new JdbTextField();
        compQtyField.setDataSet(detailDataSet);
        compQtyField.setColumnName("COMP_QTY");
        detailFieldsPanel.add(compQtyField, new GridBagConstraints(2, 14, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        wstRateLabel = new JLabel();
        wstRateLabel.setForeground(SystemColor.activeCaption);
        wstRateLabel.setText(DataModel.getDefault().getLabel("BOM_DTL.WST_RATE"));
        detailFieldsPanel.add(wstRateLabel, new GridBagConstraints(4, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        wstRateField = new JdbTextField();
        wstRateField.setDataSet(detailDataSet);
        wstRateField.setColumnName("WST_RATE");
        detailFieldsPanel.add(wstRateField, new GridBagConstraints(5, 14, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fillerPanel = new JPanel();
        fillerPanel.setLayout(new BorderLayout());
        // The filler takes the panel's only vertical weight, so extra height collects below the
        // fields and they stay packed at the top.
        detailFieldsPanel.add(fillerPanel, new GridBagConstraints(1, 15, 3, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        // Remarks get their own tab in the detail pane, but the text area is bound to the master
        // row. There is one remark per BOM rather than one per component.
        detailPane.addTab(DataModel.getDefault().getCaption("BOM.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("DETAIL")));
        detailPanel.add(toolBar, BorderLayout.NORTH);

        newItemButton = new JdbButton();
        newItemButton.setAction(newItemAction);
        // Clearing the text after setAction leaves the toolbar button icon-only. The caption stays
        // available as the tooltip through the action's SHORT_DESCRIPTION.
        newItemButton.setText("");
        toolBar.add(newItemButton);

        newSubItemButton = new JdbButton();
        newSubItemButton.setAction(newSubItemAction);
        newSubItemButton.setText("");
        toolBar.add(newSubItemButton);

        deleteItemButton = new JdbButton();
        deleteItemButton.setAction(deleteItemAction);
        deleteItemButton.setText("");
        toolBar.add(deleteItemButton);

        clearItemButton = new JdbButton();
        clearItemButton.setAction(clearItemAction);
        clearItemButton.setText("");
        toolBar.add(clearItemButton);

        footerLeftPanel = new JPanel();
        footerLeftPanel.setLayout(new BorderLayout());
        formFooterPanel.add(footerLeftPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        oprLabel = new JLabel();
        formFooterPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprCodeLabel = new JdbLabel();
        formFooterPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprCodeLabel.setDataSet(masterDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");

        oprNameLabel = new JdbLabel();
        formFooterPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        updTimeCaptionLabel = new JLabel();
        formFooterPanel.add(updTimeCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("BOM.UPD_TIME"));
        updTimeLabel = new JdbLabel();
        formFooterPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        updTimeLabel.setDataSet(masterDataSet);
        updTimeLabel.setColumnName("UPD_TIME");

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        // setAction replaces the text just set with the action's own name, which here is the same
        // CHECK caption.
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);

        mainToolBar.addSeparator();
        calculateToolButton = new JButton();
        calculateToolButton.setAction(calculateAction);
        // As with the detail toolbar, the text is cleared so the main toolbar shows only the
        // calculate icon.
        calculateToolButton.setText("");
        mainToolBar.add(calculateToolButton);
    }

    protected Object prepareData() throws Exception {
        // entityClass and keyColumns are the frame's master settings: BOM is the remote interface,
        // and BOM_ID is the only master key column.
        entityClass = BOM.class;
        keyColumns = new String[] {
                "BOM_ID"
        };
        // Detail rows are keyed by COMP_NAME, so component names are expected to be unique within
        // a BOM.
        detailKeyColumns.put(detailDataSet, new String[] {
                "COMP_NAME"
        });

        // This parameter switches between the check workflow (new BOMs start in "I", editing is
        // locked once checked) and free editing (new BOMs start in "A").
        progressControlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("BOM_PROGRESS_CONTROL_ENABLED"));
        filterConditionFields = SysParameterHelper.getValue("BOM_FILTER_CONDITION_FIELDS");

        // BOOLEAN comes first and feeds the CALCULATED picklist. Each of the other four lists
        // feeds the description column of the matching name.
        return new RecordSet[] {
                SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("BOM_STATUS"),
                SysCodeHelper.getRecordSet("COMP_TYPE"), SysCodeHelper.getRecordSet("MTRL_SRC"),
                SysCodeHelper.getRecordSet("BOM_QTY_BASE")
        };
    }

    /**
     * The lookups arrive in the order prepareData built them: BOOLEAN, BOM_STATUS, COMP_TYPE,
     * MTRL_SRC, BOM_QTY_BASE. They must stay in step with the indexes below.
     */
    protected void prepared(Object data) {
        RecordSet[] recordSets = (RecordSet[]) data;

        // calculatedSet receives the BOOLEAN codes, so the T that the calculate hook writes into
        // CALCULATED is displayed through this list.
        DataSetHelper.loadFromRecordSet(calculatedSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(bomStatusSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(compTypeSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(mtrlSrcSet, recordSets[3]);
        DataSetHelper.loadFromRecordSet(bomQtyBaseSet, recordSets[4]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder userMessage = new VariantHolder();

        // Each flag uses its own privilege code, checked against Global.UNKNOWN_ID. canInsert and
        // canDelete also gate the detail item actions in showDetailStatus.
        canView = SysUserPaHelper.validate(null, "BOM_VIEW", Global.UNKNOWN_ID, userMessage);
        canInsert = SysUserPaHelper.validate(null, "BOM_ADD", Global.UNKNOWN_ID, userMessage);
        canModify = SysUserPaHelper.validate(null, "BOM_MODIFY", Global.UNKNOWN_ID, userMessage);
        canDelete = SysUserPaHelper.validate(null, "BOM_DELETE", Global.UNKNOWN_ID, userMessage);
    }

    protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception {
        // Checks run in order and the first failure wins, so an empty BOM_NUM is reported before a
        // missing status. The failing control gets focus before the exception is thrown.
        if (master.getString("BOM_NUM").length() == 0) {
            bomNumField.requestFocusInWindow();
            throw new ColumnRequiredException(master.getColumn("BOM_NUM"), bomNumField);
        }

        // The error names BOM_STATUS_DESC, the column the combo edits, because the code column
        // itself is hidden.
        if (master.getString("BOM_STATUS").length() == 0) {
            bomStatusCombo.requestFocusInWindow();
            throw new ColumnRequiredException(master.getColumn("BOM_STATUS_DESC"), bomStatusCombo);
        }
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
        // Skipped while the frame posts rows for its own tree bookkeeping, so those internal posts
        // are not blocked by incomplete user input.
        if (syncing) {
            return;
        }

        // Only rows of the detail set are checked. Rows of any other data set passed in are
        // accepted as they are.
        if (dataSet == detailDataSet) {
            if (row.getString("COMP_NAME").length() == 0) {
                compNameField.requestFocusInWindow();
                throw new ColumnRequiredException(row.getColumn("COMP_NAME"), compNameField);
            }

            // COMP_TYPE decides which extra field is required: M needs a material code, B needs a
            // sub-BOM number, and any other code needs neither.
            if (row.isNull("COMP_TYPE")) {
                compTypeCombo.requestFocusInWindow();
                throw new ColumnRequiredException(row.getColumn("COMP_TYPE_DESC"), compTypeCombo);
            } else if (row.getString("COMP_TYPE").equals("M")) {
                if (row.getString("MTRL_CODE").length() == 0) {
                    mtrlCodeField.requestFocusInWindow();
                    throw new ColumnRequiredException(row.getColumn("MTRL_CODE"), mtrlCodeField);
                }
            } else if (row.getString("COMP_TYPE").equals("B")) {
                if (row.getString("SUB_BOM_NUM").length() == 0) {
                    subBomNumField.requestFocusInWindow();
                    throw new ColumnRequiredException(row.getColumn("SUB_BOM_NUM"), subBomNumField);
                }
            }

            // Example: a row from addDetailRow already has type M, base S and a default name. Once
            // a material code and COMP_QTY are entered it passes, and a null WST_RATE is set to 0.
            if (row.isNull("BOM_QTY_BASE")) {
                bomQtyBaseCombo.requestFocusInWindow();
                throw new ColumnRequiredException(row.getColumn("BOM_QTY_BASE"), bomQtyBaseCombo);
            }

            if (row.isNull("COMP_QTY")) {
                compQtyField.requestFocusInWindow();
                throw new ColumnRequiredException(row.getColumn("COMP_QTY"), compQtyField);
            }

            // A missing waste rate defaults to zero instead of being rejected.
            if (row.isNull("WST_RATE")) {
                row.setBigDecimal("WST_RATE", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Rebuilds the structure tree from the rows of the detail data set.
     */
    private void rebuildTree() {
        // Rebuilds the tree from the detail rows with events muted. It assumes each row's parent
        // appears before the row itself, as in a depth-first order. Parent ids are cut to int
        // before lookup, so ids must fit in an int for the map keys to match.
        syncing = true;
        detailDataSet.enableDataSetEvents(false);

        try {
            nodesById.clear();

            NodeInfo rootInfo = new NodeInfo();

            // The synthetic root uses id 0, which is also what a null PARN_COMP_ID maps to.
            rootInfo.compId = new BigDecimal(0);
            rootInfo.label = DataModel.getDefault().getCaption("PART");

            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootInfo, true);

            nodesById.put(rootInfo.compId, rootNode);
            // The new model replaces the old one, so nodes from the previous build are dropped,
            // and their map entries were already cleared above.
            structureTree.setModel(new DefaultTreeModel(rootNode, true));

            DefaultMutableTreeNode parentNode = rootNode;
            BigDecimal parentId = rootInfo.compId;

            // The loop leaves the cursor on the last detail row. Selecting row 0 at the end moves
            // it to the first visible component through the selection listener.
            detailDataSet.first();

            for (int i = 0; i < detailDataSet.getRowCount(); ++i) {
                NodeInfo nodeInfo = new NodeInfo();

                // Example: a stored COMP_ID of 12.00 becomes key 12. BigDecimal.equals compares
                // scale, so ids are rebuilt from intValue so that keys like 12 and 12.00 match in
                // the map.
                nodeInfo.compId = new BigDecimal(detailDataSet.getBigDecimal("COMP_ID").intValue());
                nodeInfo.label = getCompName();

                BigDecimal parnCompId = new BigDecimal(detailDataSet.isNull("PARN_COMP_ID") ? 0
                        : detailDataSet.getBigDecimal("PARN_COMP_ID").intValue());

                // The last parent is reused while consecutive rows share it, and the map is only
                // consulted when the parent changes.
                if (!parnCompId.equals(parentId)) {
                    // Example: rows A (no parent), B (parent A), C (parent A) and D (no parent)
                    // put A under the root. B needs a map lookup, C reuses the cached parent, and
                    // D triggers a fresh lookup of the root.
                    parentNode = nodesById.get(parnCompId);

                    if (parentNode != null) {
                        parentId = parnCompId;
                        structureTree.expandPath(new TreePath(parentNode.getPath()));
                    }
                }

                // A row whose parent is not found gets no node, and the parent cache is cleared.
                if (parentNode == null) {
                    parentId = null;
                } else {
                    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(nodeInfo, true);

                    parentNode.insert(childNode, parentNode.getChildCount());
                    nodesById.put(nodeInfo.compId, childNode);
                }
                detailDataSet.next();
            }

            ((DefaultTreeModel) structureTree.getModel()).reload();

            // getRowCount grows as rows expand, so the loop also reaches rows opened by earlier
            // expansions and ends with the whole tree open.
            for (int i = 0; i < structureTree.getRowCount(); ++i) {
                structureTree.expandRow(i);
            }
        } finally {
            syncing = false;
            detailDataSet.enableDataSetEvents(true);
        }

        // The first visible row is selected, which moves the detail cursor to it through the
        // selection listener. With no rows, the status is refreshed directly.
        if (structureTree.getRowCount() > 0) {
            // syncing is already false here, so the selection listener locates the detail row of
            // this first component.
            structureTree.setSelectionRow(0);
            structureTree.expandPath(structureTree.getPathForRow(0));
        } else {
            showStatus();
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(DataSet dataSet) {
            // The starting status follows the workflow mode: "I" (editable, awaiting check) with
            // progress control, "A" without it.
            if (progressControlEnabled) {
                dataSet.setString("BOM_STATUS", "I");
            } else {
                dataSet.setString("BOM_STATUS", "A");
            }
        }
    }

    /**
     * After a store, server-assigned COMP_IDs replace the temporary negative ones. Each renumbered
     * row's node and map entry are moved from OLD_COMP_ID to the new id so tree selection keeps
     * finding its row.
     */
    private class DetailDataSetStoreListener implements StoreListener {
        @Override
        public void dataStored(StoreEvent event) {
            // Every detail row is scanned starting from the first, which leaves the cursor on the
            // last row before showStatus runs.
            detailDataSet.first();

            BigDecimal compId = null;
            BigDecimal oldCompId = null;

            // Example: a row added as -3 and stored as 57 reads COMP_ID 57 and OLD_COMP_ID -3, so
            // the node filed under -3 gets compId 57 and moves to key 57. Rows whose two ids match
            // are skipped.
            for (int i = 0; i < detailDataSet.rowCount(); ++i) {
                compId = detailDataSet.getBigDecimal("COMP_ID");
                oldCompId = detailDataSet.getBigDecimal("OLD_COMP_ID");

                // If a stored row has no COMP_ID, this call throws.
                if (!compId.equals(oldCompId)) {
                    DefaultMutableTreeNode node = nodesById.get(oldCompId);

                    // A renumbered row with no node under its old id is left alone. next() is
                    // called before continue, so the loop still advances.
                    if (node == null) {
                        detailDataSet.next();

                        continue;
                    }

                    ((NodeInfo) node.getUserObject()).compId = compId;
                    nodesById.remove(oldCompId);
                    nodesById.put(compId, node);
                }

                detailDataSet.next();
            }

            showStatus();
        }
    }

    private class DetailDataSetMtrlCodeColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRecordSet = null;

            // Only the first selected product is used, and its PROD_CODE becomes the new
            // MTRL_CODE. The change listener then resolves its id and name.
            if ((selectedRecordSet = ProductSelectDialog.select(BOMFrame.this, null, false, false)) != null) {
                Variant returnValue = new Variant(Variant.STRING);

                returnValue.setString(selectedRecordSet.getRecord(0).getField("PROD_CODE").getString());

                return returnValue;
            }

            // Returning null when the picker is cancelled leaves the column value unchanged.
            return null;
        }
    }

    private class DetailDataSetMtrlCodeColumnChangeListener extends ColumnChangeAdapter {
        @SuppressWarnings("unchecked")
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) {
            // An empty code clears the material id and name. Otherwise the code is looked up and
            // the value is replaced with the canonical PROD_CODE. Lookup failures surface as a
            // data-aware error on the material field.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("MTRL_ID");
                dataSet.setAssignedNull("MTRL_NAME");
            } else {
                VariantHolder content = new VariantHolder();
                // The holder is primed with an empty TransientRecordSet for
                // ProductHelper.getByNumber to fill. The first record of the result then supplies
                // the code, id and name.
                content.value = new TransientRecordSet();

                VariantHolder userMessage = new VariantHolder();

                try {
                    if (!ProductHelper.getByNumber(value.getString(), true, BOMFrame.this, content, userMessage)) {
                        throw new Exception((String) userMessage.value);
                    }

                    RecordSet recordSet = (RecordSet) content.value;

                    value.setString(recordSet.getRecord(0).getField("PROD_CODE").getString());
                    dataSet.setBigDecimal("MTRL_ID", recordSet.getRecord(0).getField("PROD_ID").getNumber());
                    dataSet.setString("MTRL_NAME", recordSet.getRecord(0).getField("PROD_NAME").getString());
                } catch (Exception e) {
                    // Any failure, including a false result from the lookup, becomes a
                    // DataAwareException bound to the column and mtrlCodeField, which rejects the
                    // new value.
                    throw new DataAwareException(1004, e.getMessage(), column, mtrlCodeField);
                }
            }
        }
    }

    private class DetailDataSetSubBomNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRecordSet = null;

            // A throwaway BOMFrame serves as the picker for the sub-BOM, and the picked BOM_NUM
            // becomes the value.
            if ((selectedRecordSet = new BOMFrame().select(BOMFrame.this, null, false)) != null) {
                Variant returnValue = new Variant(Variant.STRING);

                returnValue.setString(selectedRecordSet.getRecord(0).getField("BOM_NUM").getString());

                return returnValue;
            }

            return null;
        }
    }

    private class DetailDataSetSubBomNumColumnChangeListener extends ColumnChangeAdapter {
        @SuppressWarnings("unchecked")
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) {
            // An empty sub-BOM number clears the linked id and description. Otherwise the BOM is
            // fetched by number and the first record of the first returned set supplies them.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("SUB_BOM_ID");
                dataSet.setAssignedNull("SUB_BOM_DESC");
            } else {
                // The stub is created for each validation, so every sub-BOM number entered costs
                // one remote get call.
                BOM remote = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BOM.class);
                VariantHolder content = new VariantHolder();
                // The holder carries a two-slot array in which only the first slot is created. The
                // result is read back from whatever array the call leaves in the holder.
                TransientRecordSet[] transientRecordSet = new TransientRecordSet[2];

                transientRecordSet[0] = new TransientRecordSet();
                content.value = transientRecordSet;

                VariantHolder userMessage;

                userMessage = new VariantHolder();

                try {
                    if (!remote.get(value.getString(), content, userMessage)) {
                        throw new Exception((String) userMessage.value);
                    }

                    RecordSet[] recordSet = ((RecordSet[]) (content.value));

                    // The number itself is kept as entered, unlike the material code, which is
                    // replaced by the PROD_CODE returned from the lookup.
                    dataSet.setBigDecimal("SUB_BOM_ID", recordSet[0].getRecord(0).getField("BOM_ID").getNumber());
                    dataSet.setString("SUB_BOM_DESC", recordSet[0].getRecord(0).getField("DESCRIPTION").getString());
                } catch (Exception e) {
                    // The exception is tied to subBomNumField so the error is shown against the
                    // sub-BOM input.
                    throw new DataAwareException(0x3ec, e.getMessage(), column, subBomNumField);
                }
            }
        }
    }

    private class DetailDataSetFltrCondColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // The existing expression is parsed into a tree for the dialog, and the condition
            // items come from the BOM_FILTER_CONDITION_FIELDS parameter. Cancelling leaves the
            // column unchanged.
            ConditionTree conditionTree = ConditionExpression
                    .buildConditionTree(ConditionExpression.parse(dataSet.getString(column.getColumnName())));
            ArrayList conditionItemList = new ArrayList<>();

            ConditionItemsHelper.load(conditionItemList, filterConditionFields, BOMFrame.this, "PROD_CLS");

            // The dialog edits conditionTree in place. On confirm, the expression is rebuilt from
            // that same tree object.
            if (ConditionTreeDialog.show(BOMFrame.this, column.getCaption(), conditionItemList, conditionTree, true,
                    null)) {
                // The edited tree is rendered back to text by parse and getExpression. The stored
                // value therefore takes the form ConditionExpression produces, which can differ
                // from the text that was there before.
                String expression = ConditionExpression.getExpression(ConditionExpression.parse(conditionTree));
                Variant returnValue = new Variant(Variant.STRING);

                returnValue.setString(expression);

                return returnValue;
            }

            return null;
        }
    }

    private class DataSetLoadListener implements LoadListener {
        @Override
        public void dataLoaded(LoadEvent event) {
        }
    }

    private class ListTreeTreeSelectionListener implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent event) {
            // The listener fires both for user clicks and for selections the frame makes itself.
            // syncing decides which of them post edits and move the detail cursor.
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) structureTree
                    .getLastSelectedPathComponent();

            if (selectedNode == null) {
                return;
            }

            // A user selection first posts any pending detail edit. If that post fails, the
            // selection goes back to the old node and the error is reported, so the cursor never
            // leaves an invalid row.
            if (!syncing) {
                // Only an edit in progress needs posting. With nothing pending, the handler goes
                // straight to locating the selected node's row.
                if (detailDataSet.isEditing()) {
                    try {
                        syncing = true;

                        try {
                            detailDataSet.post();

                            // The old lead path is null on the first selection, so in that case
                            // there is no previous node to relabel.
                            if (event.getOldLeadSelectionPath() != null) {
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getOldLeadSelectionPath()
                                        .getLastPathComponent();
                                NodeInfo nodeInfo = (NodeInfo) node.getUserObject();

                                // The old node's label is refreshed from the row just posted,
                                // because the cursor is still on that row.
                                nodeInfo.label = getCompName();
                            }
                        } finally {
                            syncing = false;
                        }
                    } catch (DataSetException e) {
                        if (event.getOldLeadSelectionPath() != null) {
                            syncing = true;

                            try {
                                // Restoring the old selection re-enters this listener, and syncing
                                // makes that nested call return without posting or locating.
                                structureTree.setSelectionPath(event.getOldLeadSelectionPath());
                            } finally {
                                syncing = false;
                            }
                        }

                        // When exception listeners are registered, the error goes to them and the
                        // handler stops. Otherwise the error is rethrown to the caller of the
                        // listener.
                        if (DataSetException.getExceptionListeners() != null) {
                            DataSetException.getExceptionListeners()
                                    .dispatch(new ExceptionEvent(detailDataSet, null, e));

                            return;
                        }

                        throw e;
                    }
                }

                // This is reached after a successful post, or when nothing was pending. The node's
                // compId is the COMP_ID to find in the detail set.
                BigDecimal compId = ((NodeInfo) selectedNode.getUserObject()).compId;
                DataRow key = new DataRow(detailDataSet, "COMP_ID");

                key.setBigDecimal("COMP_ID", compId);
                // 32 is passed as the locate option when moving the detail cursor to the selected
                // component's row.
                detailDataSet.locate(key, Locate.FIRST);
            }
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each action passes its own field instance, and runAction picks both the remote
            // operation and the local status change from that instance's class.
            runAction(uncheckAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    private class CalculateAction extends AbstractAction {
        CalculateAction() {
            super(DataModel.getDefault().getCaption("CALCULATE"), null);

            // Icons are loaded only outside design time, so a GUI builder can create the action
            // without the image resources.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/calculate.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CALCULATE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(calculateAction);
        }
    }

    private class NewItemAction extends AbstractAction {
        NewItemAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                    DataModel.getDefault().getCaption("ITEM")), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/addItem.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                    DataModel.getDefault().getCaption("ITEM")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree.getLastSelectedPathComponent();

            // A new item is added as a sibling of the selected node, so the selected node's parent
            // is used. With no selection it goes under the root, but only when the tree shows no
            // rows.
            if (node != null) {
                // Example: with top-level component X selected, its parent is the hidden root, so
                // the new row becomes another top-level component. With a child of X selected, the
                // new row becomes another child of X.
                node = (DefaultMutableTreeNode) node.getParent();
            }

            if (node == null) {
                if (structureTree.getRowCount() != 0) {
                    return;
                }

                // A missing model or root gets a fresh synthetic root registered under id 0, the
                // same as rebuildTree.
                if (structureTree.getModel() == null || structureTree.getModel().getRoot() == null) {
                    NodeInfo nodeInfo = new NodeInfo();

                    nodeInfo.compId = new BigDecimal(0);
                    nodeInfo.label = DataModel.getDefault().getCaption("PART");
                    node = new DefaultMutableTreeNode(nodeInfo, true);
                    nodesById.put(nodeInfo.compId, node);
                    structureTree.setModel(new DefaultTreeModel(node, true));
                }

                node = (DefaultMutableTreeNode) structureTree.getModel().getRoot();
            }

            addDetailRow(node);
        }
    }

    private class NewSubItemAction extends AbstractAction {
        NewSubItemAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                    DataModel.getDefault().getCaption("SUB_ITEM")), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/addSubItem.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                    DataModel.getDefault().getCaption("SUB_ITEM")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree.getLastSelectedPathComponent();

            // A selected node is required, and it becomes the parent of the new row. Unlike
            // NewItemAction, there is no fallback to the root when nothing is selected.
            if (node == null) {
                return;
            }

            addDetailRow(node);
        }
    }

    private class DeleteItemAction extends AbstractAction {
        DeleteItemAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteItem.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree.getLastSelectedPathComponent();

            if (node == null) {
                return;
            }

            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

            // A node without a parent is the root, which this action never deletes.
            if (parentNode == null) {
                return;
            }

            // 0 and 3 are the option and message type codes passed to the confirmation dialog. Any
            // answer other than 0 cancels the delete.
            if (JOptionPane.showConfirmDialog(BOMFrame.this,
                    DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            // The whole subtree is collected first, so descendant rows are deleted along with the
            // node and no orphans remain.
            ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<>();

            // Example: deleting X, whose children are Y and Z, with W under Z, collects X, Y, Z, W
            // in that order. Each is located by COMP_ID, deleted if found, and dropped from
            // nodesById.
            collectSubtree(node, nodes);
            syncing = true;
            detailDataSet.enableDataSetEvents(false);

            try {
                // An unposted new row is cancelled first, since it cannot be located and deleted
                // like a stored row.
                if (detailDataSet.isEditingNewRow()) {
                    detailDataSet.cancel();
                }

                // One key row is reused for every node, and only its COMP_ID changes between
                // locates.
                DataRow key = new DataRow(detailDataSet, "COMP_ID");

                for (DefaultMutableTreeNode descendantNode : nodes) {
                    BigDecimal compId = ((NodeInfo) descendantNode.getUserObject()).compId;

                    key.setBigDecimal("COMP_ID", compId);

                    // A node with no matching row, such as one whose unposted row was just
                    // cancelled, still has its map entry removed.
                    if (detailDataSet.locate(key, Locate.FIRST)) {
                        detailDataSet.deleteRow();
                    }

                    nodesById.remove(compId);
                }
            } finally {
                syncing = false;
                detailDataSet.enableDataSetEvents(true);
            }

            // The next sibling, or else the previous one, gets the selection after removal. The
            // parent is selected first as a fallback, and only when it is not the root.
            DefaultMutableTreeNode selectNode = node.getNextSibling();

            if (selectNode == null) {
                selectNode = node.getPreviousSibling();
            }

            // Detaching the top node takes its descendants along with it, and reload then redraws
            // the whole model.
            parentNode.remove(node);
            ((DefaultTreeModel) structureTree.getModel()).reload();

            if (!parentNode.isRoot()) {
                structureTree.setSelectionPath(new TreePath(parentNode.getPath()));
            }

            if (selectNode != null) {
                structureTree.setSelectionPath(new TreePath(selectNode.getPath()));
            }

            detailDataSet.cancel();
            showStatus();
        }
    }

    private class ClearItemAction extends AbstractAction {
        ClearItemAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/clearItem.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing happens when the detail set is closed, or when it is empty and not entering
            // a new row.
            if (!detailDataSet.isOpen()
                    || detailDataSet.isEmpty() && !detailDataSet.isEditingNewRow()) {
                return;
            }

            // The model root is the node to empty. With no root there is nothing to clear.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree.getModel().getRoot();

            if (node == null) {
                return;
            }

            if (JOptionPane.showConfirmDialog(BOMFrame.this,
                    DataModel.getDefault().getSentence("MSG_CLEAR_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            // All detail rows, tree children and map entries are cleared together. The root's own
            // entry goes too, so the map no longer holds id 0 afterwards.
            detailDataSet.deleteAllRows();
            // removeAllChildren keeps the root as the model root, so a later NewItemAction on the
            // empty tree adds its row under this same root.
            node.removeAllChildren();
            ((DefaultTreeModel) structureTree.getModel()).reload();
            nodesById.clear();
        }
    }

    private class DataSetCompNameColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant value) {
            // Internal writes such as the default name in addDetailRow must not relabel whichever
            // node happens to be selected.
            if (syncing) {
                return;
            }

            refreshNodeLabel();
        }
    }

    /**
     * Tree node payload. The tree shows label through toString, and compId links the node to its
     * detail row.
     */
    private class NodeInfo {
        /**
         * compId is the key into nodesById. It is also the value located in COMP_ID when the node
         * is selected or deleted.
         */
        BigDecimal compId;
        String label;

        @Override
        public String toString() {
            return label;
        }
    }

    private String getCompName() {
        // This reads the current detail row, so callers must have the cursor on the row whose name
        // they want.
        return detailDataSet.getString("COMP_NAME");
    }

    private void refreshNodeLabel() {
        // The selected node is relabelled on the assumption that the detail cursor is on its row.
        // reload(node) then refreshes just that node and its subtree.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree.getLastSelectedPathComponent();

        if (node == null) {
            return;
        }

        NodeInfo nodeInfo = (NodeInfo) node.getUserObject();

        nodeInfo.label = getCompName();
        ((DefaultTreeModel) structureTree.getModel()).reload(node);
    }

    /**
     * Posts any pending edit, then inserts a child row under node. The child gets a temporary
     * negative id, a level one deeper than its parent (parent level 2 gives 3; a top-level row
     * gets 1), default type "M", base "S" and a placeholder name. It then selects the new child.
     */
    private void addDetailRow(DefaultMutableTreeNode node) {
        // Pending edits are posted first so inserting does not lose them. If the post fails, the
        // error goes to the exception listeners and nothing is inserted, or it is rethrown when
        // none are registered.
        if (detailDataSet.isEditing()) {
            try {
                detailDataSet.post();
            } catch (DataSetException e) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, null, e));

                    return;
                }

                throw e;
            }
        }

        boolean insertParent = node.isRoot();

        // For a non-root parent, the parent must be selected first, so the detail cursor sits on
        // its row and COMP_LVL below reads the parent's level.
        if (!insertParent && ((structureTree.getSelectionPath() == null) || (structureTree
                .getSelectionPath().getLastPathComponent() != node))) {
            // This selection runs through the listener while syncing is still false, so the
            // listener locates the parent's row in the detail set.
            structureTree.setSelectionPath(new TreePath(node.getPath()));
        }

        // From here, syncing stops the COMP_NAME listener from relabelling and the selection
        // listener from relocating while the new row is filled and selected. The finally block
        // clears it even if an insert step fails.
        syncing = true;

        try {
            BigDecimal parnCompLvl = new BigDecimal(0);

            if (!insertParent) {
                parnCompLvl = new BigDecimal(detailDataSet.getBigDecimal("COMP_LVL").intValue());
            }

            // insertRow(false) adds the row after the current one rather than before it.
            detailDataSet.insertRow(false);
            detailDataSet.setString("COMP_TYPE", "M");
            detailDataSet.setString("BOM_QTY_BASE", "S");
            // Example: the first new row gets COMP_ID -1 and the next gets -2. tempCompId keeps
            // counting down for the life of the frame, even across tree rebuilds.
            detailDataSet.setBigDecimal("COMP_ID", new BigDecimal(tempCompId--));
            // OLD_COMP_ID starts equal to COMP_ID, so the store listener only reacts when the
            // server changes the id.
            detailDataSet.setBigDecimal("OLD_COMP_ID", detailDataSet.getBigDecimal("COMP_ID"));

            if (!insertParent) {
                // Top-level rows keep a null PARN_COMP_ID, which rebuildTree maps to the root id
                // 0.
                detailDataSet.setBigDecimal("PARN_COMP_ID", ((NodeInfo) node.getUserObject()).compId);
            }

            detailDataSet.setBigDecimal("COMP_LVL", parnCompLvl.add(new BigDecimal(1)));
            detailDataSet.setString("COMP_NAME", MessageFormat.format(
                    DataModel.getDefault().getCaption("NEW_VALUE"), DataModel.getDefault().getCaption("PART")));

            NodeInfo nodeInfo = new NodeInfo();

            // The node key is rebuilt from intValue, the same scale-0 form rebuildTree uses, so
            // later lookups by this id match the map entry.
            nodeInfo.compId = new BigDecimal(detailDataSet.getBigDecimal("COMP_ID").intValue());
            nodeInfo.label = getCompName();

            DefaultMutableTreeNode mutableTreeNode = new DefaultMutableTreeNode(nodeInfo, true);

            node.insert(mutableTreeNode, node.getChildCount());
            ((DefaultTreeModel) structureTree.getModel()).reload(node);
            nodesById.put(nodeInfo.compId, mutableTreeNode);
            // The new node is selected while syncing is set, so the listener returns early and the
            // detail cursor stays on the inserted row.
            structureTree.setSelectionPath(new TreePath(mutableTreeNode.getPath()));
            showStatus();
        } finally {
            syncing = false;
        }
    }

    /**
     * Adds rootNode and then its descendants in depth-first pre-order.
     */
    private void collectSubtree(DefaultMutableTreeNode rootNode, ArrayList<DefaultMutableTreeNode> collected) {
        // Parents are added before their children, so the delete loop removes a node's row before
        // the rows of its descendants.
        collected.add(rootNode);

        for (int i = 0; i < rootNode.getChildCount(); ++i) {
            collectSubtree((DefaultMutableTreeNode) rootNode.getChildAt(i), collected);
        }
    }

    /**
     * Enables the detail actions and fields. Under progress control, detail editing is allowed
     * only while the BOM status is "I". Editing also needs the detail set to be open with an edit
     * in progress, an updatable non-empty master, or a new master row.
     */
    @Override
    protected void showDetailStatus() {
        super.showDetailStatus();

        boolean deteiledata = true;

        if (progressControlEnabled) {
            // Example: with progress control on and master status A, deteiledata is false. Every
            // flag below is then false and all detail inputs lock.
            deteiledata = masterDataSet.getString("BOM_STATUS").equals("I");
        }

        boolean modifiable = false;

        if (detailDataSet.isOpen()) {
            // Mask 6 tests the detail status bits that mark an edit in progress.
            modifiable = (((detailDataSet.getStatus() & 6) != 0)
                    || (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
                    || masterDataSet.isEditingNewRow()) && deteiledata;
        }

        boolean canInsertRow = canInsert && modifiable;
        // Sub-item and delete do not use modifiable. They need only the privilege, the status
        // gate, and at least one detail row or a new one.
        boolean canInsertSubRow = (canInsert && deteiledata)
                && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
        boolean canDeleteRow = (canDelete && deteiledata)
                && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
        boolean canClearRow = modifiable && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());
        boolean canEditRow = modifiable && (!detailDataSet.isEmpty() || detailDataSet.isEditingNewRow());

        // Each action is toggled to the opposite state first, so a property change always fires
        // and bound buttons refresh.
        newItemAction.setEnabled(!canInsertRow);
        newSubItemAction.setEnabled(!canInsertSubRow);
        deleteItemAction.setEnabled(!canDeleteRow);
        clearItemAction.setEnabled(!canClearRow);

        newItemAction.setEnabled(canInsertRow);
        newSubItemAction.setEnabled(canInsertSubRow);
        deleteItemAction.setEnabled(canDeleteRow);
        clearItemAction.setEnabled(canClearRow);

        // Type "M" locks the sub-BOM inputs, type "B" locks the material inputs, and any other
        // type locks both.
        if (detailDataSet.getString("COMP_TYPE").equals("M")) {
            mtrlCodeField.setEditable(canEditRow);
            mtrlFindButton.setEnabled(canEditRow);
            mtrlSrcCombo.setEnabled(canEditRow);
            subBomNumField.setEditable(false);
            subBomFindButton.setEnabled(false);
        } else if (detailDataSet.getString("COMP_TYPE").equals("B")) {
            subBomNumField.setEditable(canEditRow);
            subBomFindButton.setEnabled(canEditRow);
            mtrlCodeField.setEditable(false);
            mtrlFindButton.setEnabled(false);
            mtrlSrcCombo.setEnabled(false);
        } else {
            mtrlCodeField.setEditable(false);
            mtrlFindButton.setEnabled(false);
            mtrlSrcCombo.setEnabled(false);
            subBomNumField.setEditable(false);
            subBomFindButton.setEnabled(false);
        }

        // The inputs shared by all component types follow canEditRow alone.
        compNameField.setEditable(canEditRow);
        compTypeCombo.setEnabled(canEditRow);
        compQtyField.setEditable(canEditRow);
        wstRateField.setEditable(canEditRow);
        fltrCondField.setEditable(canEditRow);
        bomQtyBaseCombo.setEnabled(canEditRow);
        maxBaseField.setEditable(canEditRow);
        minBaseField.setEditable(canEditRow);

    }
}
