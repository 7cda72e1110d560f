/*
 * Lists orders for one chosen warehouse and task document type, lets the user select them in
 * batches, and asks the ScatteredOrderReceive service to generate documents from their numbers.
 * prepareData gathers code lists and a UI parameter, and prepared loads them, keeps only the CRO
 * document type and applies the stored options. The one-row option dataset warehDataSet feeds the
 * filter built in beforeRefresh, the list call in listEntity and the generate and detail actions.
 * Changing its warehouse or type empties the list. After a successful generate, the source rows
 * leave the list and the results can be opened as GRN documents.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.receiving.intf.ScatteredOrderReceive;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Read-only list frame: checkPrivileges turns off insert, modify and delete, and initComponents
 * hides those toolbar buttons. Work is done through the select, generate and detail actions added
 * to the toolbar.
 */
public class ScatteredOrderReceiveFrame extends SingleDataSetFrame {
    
    private javax.swing.JPanel footerFillerPanel;
    private com.borland.dbswing.JdbLabel totalValueLabel;
    private javax.swing.JLabel totalValueTitleLabel;
    private com.borland.dbswing.JdbLabel totalQtyLabel;
    private javax.swing.JLabel totalQtyTitleLabel;
    private com.borland.dbswing.JdbButton warehFindButton;
    private com.borland.dbswing.JdbTextField warehNumField;
    private javax.swing.JPanel warehNumPanel;
    private javax.swing.JLabel warehNumLabel;
    private javax.swing.JLabel warehNameLabel;
    private com.borland.dbswing.JdbTextField warehNameField;
    private javax.swing.JCheckBox displayAfterGenCheckBox;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton generateButton;
    private javax.swing.JButton detailButton;
    private javax.swing.JLabel docTypeLabel;
    private com.borland.dbswing.JdbComboBox docTypeComboBox;
    private javax.swing.JCheckBox autoReceiveCheckBox;
    private javax.swing.JLabel batchSizeLabel;
    private javax.swing.JSpinner batchSizeSpinner;
    private javax.swing.JButton selectButton;
    /**
     * One-row option record holding the chosen warehouse (WAREH_ID, WAREH_NUM, WAREH_NAME) and the
     * task document type with its description; everything that queries or generates reads WAREH_ID
     * and TASK_DOC_TYPE from here.
     */
    private StorageDataSet warehDataSet;
    /**
     * Lookup datasets loaded in prepared; the exSys, docType, rcc and rtnWay sets are the sources
     * of the pick lists that turn stored codes and ids into descriptions.
     */
    private StorageDataSet exSysDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet docTypeDataSet;
    private StorageDataSet rccDataSet;
    private StorageDataSet rtnWayDataSet;
    
    /**
     * Copy of canView taken in checkPrivileges; showStatus needs it before it will enable generate
     * or detail.
     */
    private boolean hasViewPriv = false;
    
    /**
     * Hand-off between the warehouse custom edit dialog and the WAREH_NUM validator: the dialog
     * stores the picked record here, and validate consumes it and sets it back to null.
     */
    private Record selectedWarehRecord = null;
    
    /**
     * Raw UI_SCATTERED_ORDER_RECEIVE parameter, a semicolon-separated list of KEY=VALUE pairs
     * parsed in prepared.
     */
    private String uiConfig;
    
    /**
     * Stays -1 unless DEFAULT_DAYS_IN_DOC_FILTER parses as an integer; initializeFilter applies a
     * date range only when this is above zero.
     */
    private int defaultDays = -1;
    
    private static ResourceBundle resourceBundle;
    
    static {
        // The bundle is named after this class's package plus ".Res" and is loaded once, when the
        // class is initialised; a missing bundle makes ResourceBundle.getBundle throw at that
        // point.
        resourceBundle = ResourceBundle.getBundle(ScatteredOrderReceiveFrame.class.getPackage()
                .getName()
                + ".Res");
    }
    
    /**
     * Field initialisers run before the constructor body, so these actions already exist when
     * initComponents attaches them to toolbar buttons and when showStatus enables them.
     */
    private SelectRowsAction selectRowsAction = new SelectRowsAction();
    private GenerateAction generateAction = new GenerateAction();
    private ShowDetailAction showDetailAction = new ShowDetailAction();
    
    /**
     * An exception from initComponents is only printed, so the frame is still packed and returned
     * even if some components were not built.
     */
    public ScatteredOrderReceiveFrame() {
        setBounds(0, 0, 750, 540);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack resizes the window to its preferred size, replacing the 750x540 bounds set above;
        // the list pane's preferred size from initComponents mostly drives the result.
        pack();
    }
    
    @Override
    protected Object prepareData() throws Exception {
        
        entityClass = ScatteredOrderReceive.class;
        
        // Any failure here, whether the parameter is absent or not a number, is swallowed and
        // leaves defaultDays at -1, which means no default date range.
        try {
            defaultDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // Do nothing
        }
        
        // prepared reads this array by position: 0 BOOLEAN codes, 1 DOC_TYPE codes, 2 the joined
        // retail circle set, 3 CUO_RTN_WAY codes, 4 EX_SYS_ID codes; reordering it means changing
        // the indexes there too.
        Object[] data = new Object[] {
            SysCodeHelper.getRecordSet("BOOLEAN"),
            SysCodeHelper.getRecordSet("DOC_TYPE"),
            RetailCircleHelper.getJoinedRecordSet(),
            SysCodeHelper.getRecordSet("CUO_RTN_WAY"),
            SysCodeHelper.getRecordSet("EX_SYS_ID")
        };
        
        uiConfig = SysParameterHelper.getValue("UI_SCATTERED_ORDER_RECEIVE");
        
        return data;
        
    }
    
    @Override
    protected void prepared(Object data) throws RemoteException {
        
        // Expects the five-element array built in prepareData, in the same order.
        Object[] datas = (Object[]) data;
        
        DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) datas[0]);
        DataSetHelper.loadFromRecordSet(rccDataSet, (RecordSet) datas[2]);
        DataSetHelper.loadFromRecordSet(rtnWayDataSet, (RecordSet) datas[3]);
        
        RecordSet exSysRecordSet = (RecordSet) datas[4];
        DataSetHelper.loadFromRecordSet(exSysDataSet, exSysRecordSet);
        
        // The clone lets the deletions below act on a copy instead of on the record set that was
        // passed in.
        RecordSet docTypeRecordSet = (RecordSet) ((RecordSet) datas[1]).clone();
        
        // Walking backwards keeps unvisited indexes stable while deleting: with codes A, CRO, B,
        // i=2 deletes B, i=1 keeps CRO and i=0 deletes A, whereas a forward loop would skip the
        // record that shifts into a deleted slot.
        for (int i = docTypeRecordSet.recordCount() - 1; i >= 0; i--) {
            if (!docTypeRecordSet.getRecord(i).getField("CODE").toString().equals(
                    "CRO")) {
                docTypeRecordSet.delete(i);
            }
        }
        
        // docTypeDataSet now holds only CRO rows, or none, and it is the pick-list source behind
        // the document type combo box.
        DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRecordSet);
        
        // The combo box is bound to TASK_DOC_TYPE_DESC, whose pick list copies CODE into
        // TASK_DOC_TYPE, so selecting index 0 fills the document type that listing and generating
        // need; it is deferred with invokeLater and skipped when no CRO row exists.
        if (docTypeDataSet.rowCount() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    // Select the first DocType if any exists
                    docTypeComboBox.setSelectedIndex(0);
                }
                
            });
        }
        
        // Example: "ROWS_PER_BATCH=20;AUTO_RCV=" sets the spinner to 20 and skips AUTO_RCV because
        // its value is blank; keys other than the three below are ignored.
        if (uiConfig != null && uiConfig.trim().length() > 0) {
            String[] c = uiConfig.split(";");
            for (String s : c) {
                // The limit of -1 keeps a trailing empty value, so "AUTO_RCV=" splits into two
                // elements with an empty second element instead of one element.
                String[] sws = s.split("=", -1);
                if (sws[1].trim().length() == 0) {
                    continue;
                }
                if (sws[0].equals("ROWS_PER_BATCH")) {
                    batchSizeSpinner.setValue(Integer.parseInt(sws[1]));
                } else if (sws[0].equals("AUTO_RCV")) {
                    autoReceiveCheckBox.setSelected(BoolStr.getBoolean(sws[1]));
                } else if (sws[0].equals("DISP_AFTER_GEN")) {
                    displayAfterGenCheckBox.setSelected(BoolStr.getBoolean(sws[1]));
                }
            }
        }
        
        // Multiple-interval selection lets the select action add a whole batch of rows and lets
        // generate act on all selected rows at once.
        listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // The filter panel is given this screen's privilege code under both the PRIV_SHOP and
        // PRIV_FWDR variable names.
        dataSetFilterPanel.getVariables().put("PRIV_SHOP", "SCATTERED_ORDER_RECEIVE");
        dataSetFilterPanel.getVariables().put("PRIV_FWDR", "SCATTERED_ORDER_RECEIVE");
        
        // Runs once the lookups and options are in place, so action enablement reflects the
        // initial, still empty, list.
        showStatus();
        
    }
    
    @Override
    protected void checkPrivileges() throws Exception {
        
        VariantHolder message = new VariantHolder();
        
        // Only view access is checked, against the SCATTERED_ORDER_RECEIVE privilege with
        // Global.UNKNOWN_ID; the message filled into the holder is not used here.
        canView = SysUserPaHelper.validate(null,
                "SCATTERED_ORDER_RECEIVE",
                Global.UNKNOWN_ID,
                message);
        
        hasViewPriv = canView;
        
        // The list is never edited by the user; rows are removed only by the generate hook, which
        // switches deletion on briefly.
        canInsert = false;
        canModify = false;
        canDelete = false;
        
    }
    
    @Override
    protected void showStatus() {
        super.showStatus();
        
        // After a refresh the table can have rows but no selection, so the current dataset row is
        // selected to give generate and detail a target.
        if (dataSet.getRowCount() > 0 && listTable.getSelectedRow() == -1) {
            listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(),
                    dataSet.getRow());
        }
        
        boolean optionCompleted = true;
        
        int[] selectRows = listTable.getSelectedRows();
        
        // True only when the list has rows and the table has at least one selected row.
        boolean hasSelections = optionCompleted 
                && dataSet.getRowCount() > 0 
                && listTable.getSelectedRow() != -1;
        
        generateAction.setEnabled(hasSelections && hasViewPriv);
        // Detail opens the current row's document, so it is enabled only when exactly one row is
        // selected and view access is held.
        showDetailAction.setEnabled(hasSelections 
                && hasViewPriv 
                && selectRows.length == 1);
        selectRowsAction.setEnabled(selectRows.length > 0);
        
    }
    
    @Override
    protected Object listEntity(Object filter) throws Exception {
        
        // A fresh stub is made on the default consumer's session for each listing call.
        ScatteredOrderReceive scatteredOrderReceive = new RMIProxy(Consumer
                .getDefaultConsumer()
                .getSession()).newStub(ScatteredOrderReceive.class);
        
        // The result holder starts as an empty TransientRecordSet, and that object is returned if
        // the call succeeds without replacing it.
        VariantHolder listResultHolder = new VariantHolder();
        listResultHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        
        // TASK_DOC_TYPE comes from the option row; a false return turns the server message into an
        // exception that ends the listing.
        if (!scatteredOrderReceive.list(warehDataSet.getString("TASK_DOC_TYPE"),
                filter,
                listResultHolder,
                messageHolder)) {
            throw new Exception((String) messageHolder.value);
        }
        
        return listResultHolder.value; 
    }
    
    @Override
    protected void initializeFilter(DataSet filterDataSet) {
        
        // Example with defaultDays=7 and today the 10th: TO_DATE is set to the 10th, then the
        // calendar moves back 6 days and FROM_DATE becomes the 4th, an inclusive 7-day range. With
        // defaultDays=1 both dates are today.
        if (defaultDays > 0) {
            Calendar today = Calendar.getInstance();
            String columnName = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                // TO_DATE is written before the calendar is moved, because Calendar.add changes
                // today in place.
                filterDataSet.setDate(columnName, new java.sql.Date(today.getTimeInMillis()));
            }
            columnName = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                today.add(Calendar.DATE, -(defaultDays - 1));
                filterDataSet.setDate(columnName, new java.sql.Date(today.getTimeInMillis()));
            }
        }
        
    }
    
    @Override
    protected boolean beforeRefresh() {
        
        // Listing without a warehouse is refused: the exception names the WAREH_NUM column and its
        // field, so the refresh stops before any server call.
        if (warehDataSet.isNull("WAREH_ID")) {
            throw new ColumnRequiredException(warehDataSet.getColumn("WAREH_NUM"),
                    warehNumField);
        }
        
        // A copy of the user's conditions is taken first because the root is replaced on the next
        // line; when the tree is empty there is nothing to keep.
        final ConditionTree preFilterTree = filterTree.isEmpty() ? null : filterTree.derive(filterTree
                .getRoot()); // Retain original Filter Tree
        
        filterTree.setRoot(new ConditionJointNode("AND"));
        
        // With WAREH_ID 12, the result is AND(OR(RCV_WAREH_ID=12, PHY_WAREH_ID=12), user
        // conditions), so an order matches if either its receiving or its physical warehouse is
        // the chosen one.
        final ConditionJointNode warehFilterNode = new ConditionJointNode("OR");
        filterTree.addChildFirst(filterTree.getRoot(), warehFilterNode);
        
        final ConditionLeafNode rcvWarehFilterNode = new ConditionLeafNode("RCV_WAREH_ID",
                RecordFieldFormat.NUMBER,
                "=");
        rcvWarehFilterNode.setNumber(warehDataSet.getBigDecimal("WAREH_ID"));
        filterTree.addChildLast(warehFilterNode, rcvWarehFilterNode);
        
        final ConditionLeafNode phyWarehFilterNode = new ConditionLeafNode("PHY_WAREH_ID",
                RecordFieldFormat.NUMBER,
                "=");
        phyWarehFilterNode.setNumber(warehDataSet.getBigDecimal("WAREH_ID"));
        filterTree.addChildLast(warehFilterNode, phyWarehFilterNode);
        
        // The saved user conditions go in as the AND root's last child, after the warehouse OR
        // node, which was added first.
        if (preFilterTree != null) {
            filterTree.addChildLast(filterTree.getRoot(),
                    preFilterTree,
                    preFilterTree.getRoot());
        }
        
        // Each call starts from the user's conditions, which the refresh has just rebuilt
        // (buildFilter), so no earlier warehouse node is nested again; shear runs last so the tree
        // is simplified before the base class uses it.
        filterTree.shear();
        
        return super.beforeRefresh();
    }
    
    private void initComponents() throws Exception {
        booleanDataSet = new StorageDataSet();
        warehDataSet = new StorageDataSet();
        exSysDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        rtnWayDataSet = new StorageDataSet();
        
        // Columns of the one-row option dataset; their models point at WAREH and WAREH_RCV_TASK
        // fields.
        Column c_WAREH_ID = new Column();
        c_WAREH_ID.setModel("WAREH.WAREH_ID");
        
        Column c_WAREH_NUM = new Column();
        // The change listener resolves the typed or picked number into WAREH_ID and WAREH_NAME and
        // empties the list; the custom edit listener opens the warehouse selection dialog.
        c_WAREH_NUM.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
        c_WAREH_NUM.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
        c_WAREH_NUM.setModel("WAREH.WAREH_NUM");
        
        Column c_WAREH_NAME = new Column();
        c_WAREH_NAME.setModel("WAREH.WAREH_NAME");
        
        Column c_TASK_DOC_TYPE = new Column();
        c_TASK_DOC_TYPE.setVisible(0);
        c_TASK_DOC_TYPE.setModel("WAREH_RCV_TASK.TASK_DOC_TYPE");
        // Changing the document type empties the list, so rows listed under one type are not
        // generated under another.
        c_TASK_DOC_TYPE.addColumnChangeListener(new OptionDataSetDocTypeColumnChangeListner());
        
        Column c_TASK_DOC_TYPE_DESC = new Column();
        // Choosing a description copies the matching CODE from docTypeDataSet into TASK_DOC_TYPE,
        // which is the value that listing and generating send.
        c_TASK_DOC_TYPE_DESC.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "TASK_DOC_TYPE"
                },
                "DESCRIPTION",
                true));
        c_TASK_DOC_TYPE_DESC.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
        
        warehDataSet.setColumns(new Column[] {
            c_WAREH_ID,
            c_WAREH_NUM,
            c_WAREH_NAME,
            c_TASK_DOC_TYPE,
            c_TASK_DOC_TYPE_DESC
        });
        warehDataSet.open();
        
        // List columns; the hidden id and code columns are kept so the visible name and
        // description columns can be resolved from them.
        Column c_DOC_TYPE = new Column();
        c_DOC_TYPE.setModel("DOC.DOC_TYPE");
        c_DOC_TYPE.setVisible(0);
        
        Column c_DOC_NUM = new Column();
        c_DOC_NUM.setModel("DOC.DOC_NUM");
        
        Column c_DOC_DATE = new Column();
        c_DOC_DATE.setModel("CRO.DOC_DATE");
        
        Column c_DOC_UNIT_ID = new Column();
        c_DOC_UNIT_ID.setModel("DOC.DOC_UNIT_ID");
        c_DOC_UNIT_ID.setVisible(0);
        
        Column c_UNIT_NUM = new Column();
        c_UNIT_NUM.setModel("SYS_UNIT.UNIT_CODE");
        c_UNIT_NUM.setVisible(0);
        
        Column c_UNIT_NAME = new Column();
        c_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
        c_UNIT_NAME.setVisible(0);
        
        Column c_SHOP_ID = new Column();
        c_SHOP_ID.setModel("CUO.SHOP_ID");
        c_SHOP_ID.setVisible(0);
        
        Column c_SHOP_NUM = new Column();
        c_SHOP_NUM.setModel("SHOP.SHOP_NUM");
        
        Column c_SHOP_NAME = new Column();
        c_SHOP_NAME.setModel("SHOP.SHOP_NAME");
        
        Column c_RCC_ID = new Column();
        c_RCC_ID.setModel("CUO.RCC_ID");
        c_RCC_ID.setVisible(0);
        
        Column c_RCC_NAME = new Column();
        // This pick list shows the RCC_NAME that rccDataSet holds for the row's RCC_ID;
        // EX_SYS_DESC and RTN_WAY_DESC below work the same way against their code datasets.
        c_RCC_NAME.setPickList(new PickListDescriptor(rccDataSet,
                new String[] {
                    "RCC_ID"
                },
                new String[] {
                    "RCC_NAME"
                },
                new String[] {
                    "RCC_ID"
                },
                "RCC_NAME",
                true));
        c_RCC_NAME.setModel("RCC.RCC_NAME");
        
        Column c_RCV_WAREH_ID = new Column();
        c_RCV_WAREH_ID.setVisible(0);
        c_RCV_WAREH_ID.setModel("CRO.RCV_WAREH_ID");
        
        Column c_RCV_WAREH_NUM = new Column();
        c_RCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");
        
        Column c_RCV_WAREH_NAME = new Column();
        c_RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");
        
        Column c_EX_SYS_ID = new Column();
        c_EX_SYS_ID.setVisible(0);
        c_EX_SYS_ID.setModel("CUO.EX_SYS_ID");
        
        Column c_EX_SYS_DESC = new Column();
        c_EX_SYS_DESC.setPickList(new PickListDescriptor(exSysDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "EX_SYS_ID"
                },
                "DESCRIPTION",
                true));
        c_EX_SYS_DESC.setModel("SYS_CODE_DESC.EX_SYS_DESC");
        
        Column c_FWDR_ID = new Column();
        c_FWDR_ID.setVisible(0);
        c_FWDR_ID.setModel("CRO.FWDR_ID");
        
        Column c_FWDR_NUM = new Column();
        c_FWDR_NUM.setModel("FORWARDER.FWDR_NUM");
        
        Column c_FWDR_NAME = new Column();
        c_FWDR_NAME.setModel("FORWARDER.FWDR_NAME");
        
        Column c_RTN_WAY = new Column();
        c_RTN_WAY.setVisible(0);
        c_RTN_WAY.setModel("CRO.RTN_WAY");
        
        Column c_RTN_WAY_DESC = new Column();
        c_RTN_WAY_DESC.setModel("SYS_CODE_DESC.RTN_WAY_DESC");
        c_RTN_WAY_DESC.setPickList(new PickListDescriptor(rtnWayDataSet,
                new String[] {
                    "CODE"
                },
                new String[] {
                    "DESCRIPTION"
                },
                new String[] {
                    "RTN_WAY"
                },
                "DESCRIPTION",
                true));
        
        Column c_FCH_UNIT_ID = new Column();
        c_FCH_UNIT_ID.setVisible(0);
        c_FCH_UNIT_ID.setModel("CUO.FCH_UNIT_ID");
        
        Column c_FCH_SHOP_ID = new Column();
        c_FCH_SHOP_ID.setVisible(0);
        c_FCH_SHOP_ID.setModel("CUO.FCH_SHOP_ID");
        
        Column c_FCH_SHOP_NUM = new Column();
        c_FCH_SHOP_NUM.setModel("FCH_SHOP.FCH_SHOP_NUM");
        
        Column c_FCH_SHOP_NAME = new Column();
        c_FCH_SHOP_NAME.setModel("FCH_SHOP.FCH_SHOP_NAME");
        
        Column c_TTL_QTY = new Column();
        c_TTL_QTY.setModel("CRO.TTL_QTY");
        
        Column c_TTL_VAL = new Column();
        c_TTL_VAL.setModel("CRO.TTL_VAL");
        
        Column c_TTL_RCV_QTY = new Column();
        c_TTL_RCV_QTY.setModel("CRO.TTL_RCV_QTY");
        
        Column c_TTL_RCV_VAL = new Column();
        c_TTL_RCV_VAL.setModel("CRO.TTL_RCV_VAL");
        
        Column c_OPR_ID = new Column();
        c_OPR_ID.setModel("CRO.OPR_ID");
        c_OPR_ID.setVisible(0);
        
        Column c_OPR_NUM = new Column();
        c_OPR_NUM.setModel("OPR.OPR_NUM");
        
        Column c_OPR_NAME = new Column();
        c_OPR_NAME.setModel("OPR.OPR_NAME");
        
        Column c_OP_TIME = new Column();
        c_OP_TIME.setModel("CRO.OP_TIME");
        
        Column c_EXTR_ID = new Column();
        c_EXTR_ID.setModel("CRO.EXTR_ID");
        c_EXTR_ID.setVisible(0);
        
        Column c_EXTR_NUM = new Column();
        c_EXTR_NUM.setModel("EXTR.EXTR_NUM");
        
        Column c_EXTR_NAME = new Column();
        c_EXTR_NAME.setModel("EXTR.EXTR_NAME");
        
        Column c_EXEC_TIME = new Column();
        c_EXEC_TIME.setModel("CRO.EXEC_TIME");
        
        Column c_REMARKS = new Column();
        c_REMARKS.setModel("CRO.REMARKS");
        
        // Aggregated column: with no grouping columns, SumAggOperator sums TTL_QTY over all list
        // rows, e.g. rows of 3 and 5 give 8, and totalQtyLabel in the footer shows it. TTL_VAL_SUM
        // below does the same for TTL_VAL.
        Column c_TTL_QTY_SUM = new Column();
        c_TTL_QTY_SUM.setModel("CRO.TTL_QTY");
        c_TTL_QTY_SUM.setColumnName("TTL_QTY_SUM");
        c_TTL_QTY_SUM.setAgg(new AggDescriptor(null,
                "TTL_QTY",
                new SumAggOperator()));
        c_TTL_QTY_SUM.setCalcType(2);
        
        Column c_TTL_VAL_SUM = new Column();
        c_TTL_VAL_SUM.setModel("CRO.TTL_VAL");
        c_TTL_VAL_SUM.setColumnName("TTL_VAL_SUM");
        c_TTL_VAL_SUM.setAgg(new AggDescriptor(null,
                "TTL_VAL",
                new SumAggOperator()));
        c_TTL_VAL_SUM.setCalcType(2);
        
        // Every column the list or the footer labels refer to by name must be in this array.
        dataSet.setColumns(new Column[] {
            c_DOC_TYPE,
            c_DOC_NUM,
            c_DOC_DATE,
            c_DOC_UNIT_ID,
            c_UNIT_NUM,
            c_UNIT_NAME,
            c_SHOP_ID,
            c_SHOP_NUM,
            c_SHOP_NAME,
            c_RCC_ID,
            c_RCC_NAME,
            c_RCV_WAREH_ID,
            c_RCV_WAREH_NUM,
            c_RCV_WAREH_NAME,
            c_EX_SYS_ID,
            c_EX_SYS_DESC,
            c_FWDR_ID,
            c_FWDR_NUM,
            c_FWDR_NAME,
            c_RTN_WAY,
            c_RTN_WAY_DESC,
            c_FCH_UNIT_ID,
            c_FCH_SHOP_ID,
            c_FCH_SHOP_NUM,
            c_FCH_SHOP_NAME,
            c_TTL_QTY,
            c_TTL_VAL,
            c_TTL_RCV_QTY,
            c_TTL_RCV_VAL,
            c_REMARKS,
            c_OPR_ID,
            c_OPR_NUM,
            c_OPR_NAME,
            c_OP_TIME,
            c_EXTR_ID,
            c_EXTR_NUM,
            c_EXTR_NAME,
            c_EXEC_TIME,
            c_TTL_QTY_SUM,
            c_TTL_VAL_SUM
        });
        
        dataSet.open();
        
        // Size is expressed in row heights, so it scales with the font: with a 16-pixel row height
        // the pane asks for 608 by 256 pixels.
        this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38,
                listTable.getRowHeight() * 16));
        
        // Double-clicking a row opens its document, subject to the detail action being enabled.
        this.listTable.addMouseListener(new ListTableMouseListener());
        this.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        this.setTitle(resourceBundle.getString("SCATTERED_ORDER_RECEIVE"));
        
        // Columns 0, 3 and 6 are 5-pixel spacers; the totals sit in row 1, columns 1, 2, 4 and 5,
        // and the filler in column 6 takes the spare width.
        java.awt.GridBagLayout gridBagLayout36 = new java.awt.GridBagLayout();
        gridBagLayout36.rowHeights = new int[] {
            5,
            0,
            5
        };
        gridBagLayout36.columnWidths = new int[] {
            5,
            0,
            0,
            5,
            0,
            0,
            5
        };
        footerExtendedPanel.setLayout(gridBagLayout36);
        
        // Option
        titlePanel.setBorder(new javax.swing.border.TitledBorder(null,
                DataModel.getDefault().getCaption("OPTION"),
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION,
                null,
                null));
        // Twelve 5-pixel minimum columns; the components use columns 1, 2, 4, 5, 7, 8, 10 and 11,
        // and the even columns between them act as gaps.
        java.awt.GridBagLayout gridBagLayout47 = new java.awt.GridBagLayout();
        gridBagLayout47.rowHeights = new int[] {
            5,
            5
        };
        gridBagLayout47.columnWidths = new int[] {
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5,
            5
        };
        titlePanel.setLayout(gridBagLayout47);
        
        //---- warehNumLabel ----
        warehNumLabel = new javax.swing.JLabel();
        // The activeCaption colour marks the two options that generate requires, the warehouse
        // number here and the document type below.
        warehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        titlePanel.add(warehNumLabel,
                new GridBagConstraints(1,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- warehNumPanel ----
        warehNumPanel = new javax.swing.JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        titlePanel.add(warehNumPanel,
                new GridBagConstraints(2,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- warehNumField ----
        warehNumField = new JdbTextField();
        // The text field and the find button are both bound to WAREH_NUM in the option dataset,
        // and the button sits on the east side of the same panel as the field.
        warehNumField.setColumns(8);
        warehNumField.setDataSet(warehDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);
        
        //---- warehFindButton ----
        warehFindButton = new JdbButton();
        warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        warehFindButton.setDataSet(warehDataSet);
        warehFindButton.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehFindButton, "East");
        warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        
        //---- warehNameLabel ----
        warehNameLabel = new javax.swing.JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        titlePanel.add(warehNameLabel,
                new GridBagConstraints(4,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- warehNameField ----
        warehNameField = new JdbTextField();
        warehNameField.setDataSet(warehDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(16);
        // The name is filled only by the WAREH_NUM validator, so the user cannot edit it.
        warehNameField.setEditable(false);
        titlePanel.add(warehNameField,
                new GridBagConstraints(5,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- docTypeLabel ----
        docTypeLabel = new javax.swing.JLabel();
        docTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
        docTypeLabel.setText(DataModel.getDefault().getLabel("WAREH_RCV_TASK.TASK_DOC_TYPE"));
        titlePanel.add(docTypeLabel,
                new GridBagConstraints(7,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- docTypeComboBox ----
        docTypeComboBox = new JdbComboBox();
        // The prototype of ten 'A' characters fixes the combo's width, whatever the description
        // lengths.
        docTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                10));
        docTypeComboBox.setDataSet(warehDataSet);
        docTypeComboBox.setColumnName("TASK_DOC_TYPE_DESC");
        // Any change of selection in the combo box also clears the list.
        docTypeComboBox.addItemListener(new DocTypeComboItemListener());
        titlePanel.add(docTypeComboBox,
                new GridBagConstraints(8,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        autoReceiveCheckBox = new JCheckBox();
        titlePanel.add(autoReceiveCheckBox,
                new GridBagConstraints(10,
                        0,
                        1,
                        1,
                        0,
                        0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        autoReceiveCheckBox.setText(resourceBundle.getString("AUTO_RECEIVE"));
        
        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new java.awt.FlowLayout());
        titlePanel.add(buttonPanel,
                new GridBagConstraints(11,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- newButton ----
        newButton.setVisible(false);
        
        //---- saveButton ----
        saveButton.setVisible(false);
        
        //---- deleteButton ----
        deleteButton.setVisible(false);
        
        //---- cancelButton ----
        cancelButton.setVisible(false);
        
        // Also hides the toolbar component placed right after cancelButton.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
                .setVisible(false);
        
        batchSizeLabel = new javax.swing.JLabel();
        mainToolBar.add(batchSizeLabel);
        batchSizeLabel.setText(DataModel.getDefault().getLabel("TASKS_PER_BATCH"));
        
        batchSizeSpinner = new javax.swing.JSpinner();
        // Minimum 1, step 1 and no maximum; the value is how many rows one press of the select
        // action adds to the selection.
        batchSizeSpinner.setModel(new javax.swing.SpinnerNumberModel(new Integer(1),
                new Integer(1),
                (java.lang.Comparable) null,
                new Integer(1)));
        ((JSpinner.DefaultEditor) batchSizeSpinner.getEditor()).getTextField().setColumns(3);
        
        mainToolBar.add(batchSizeSpinner);
        
        selectButton = new javax.swing.JButton();
        selectButton.setAction(selectRowsAction);
        // setAction copies the action's name into the button text, so the text is cleared
        // afterwards to leave icon-only buttons; the tooltip still comes from SHORT_DESCRIPTION.
        selectButton.setText("");
        mainToolBar.add(selectButton);
        
        mainToolBar.addSeparator();
        
        generateButton = new javax.swing.JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        mainToolBar.add(generateButton);
        
        mainToolBar.addSeparator();
        
        detailButton = new javax.swing.JButton();
        detailButton.setAction(showDetailAction);
        detailButton.setText("");
        mainToolBar.add(detailButton);
        
        mainToolBar.addSeparator();
        
        displayAfterGenCheckBox = new javax.swing.JCheckBox();
        displayAfterGenCheckBox.setText(DataModel.getDefault()
                .getCaption("DISPLAY_AFTER_GENERATED"));
        mainToolBar.add(displayAfterGenCheckBox);
        
        //---- totalQtyTitleLabel ----
        totalQtyTitleLabel = new javax.swing.JLabel();
        totalQtyTitleLabel.setText(DataModel.getDefault()
                .getLabel("WAREH_RCV_TASK.TTL_QTY"));
        footerExtendedPanel.add(totalQtyTitleLabel,
                new GridBagConstraints(1,
                        1,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- totalQtyLabel ----
        totalQtyLabel = new JdbLabel();
        // Bound to the aggregated TTL_QTY_SUM column; "0" is only the text shown before the
        // dataset supplies a value.
        totalQtyLabel.setDataSet(dataSet);
        totalQtyLabel.setColumnName("TTL_QTY_SUM");
        totalQtyLabel.setText("0");
        footerExtendedPanel.add(totalQtyLabel,
                new GridBagConstraints(2,
                        1,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- totalValueTitleLabel ----
        totalValueTitleLabel = new javax.swing.JLabel();
        totalValueTitleLabel.setText(DataModel.getDefault()
                .getLabel("WAREH_RCV_TASK.TTL_VAL"));
        footerExtendedPanel.add(totalValueTitleLabel,
                new GridBagConstraints(4,
                        1,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- totalValueLabel ----
        totalValueLabel = new JdbLabel();
        totalValueLabel.setDataSet(dataSet);
        totalValueLabel.setColumnName("TTL_VAL_SUM");
        totalValueLabel.setText("0");
        footerExtendedPanel.add(totalValueLabel,
                new GridBagConstraints(5,
                        1,
                        1,
                        1,
                        0.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
        //---- footerFillerPanel ----
        footerFillerPanel = new javax.swing.JPanel();
        // The filler's weightx of 1.0 takes up the leftover width, which keeps the totals packed
        // to the left.
        footerExtendedPanel.add(footerFillerPanel,
                new GridBagConstraints(6,
                        1,
                        1,
                        1,
                        1.0,
                        0.0,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
        
    }
    
    /**
     * Select the first batch of rows in the list
     */
    private class SelectRowsAction extends AbstractAction {
        
        SelectRowsAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
            // The icon resource is loaded only outside design time, when the class loader can
            // reach the workbench images.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/select.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("SELECT"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Moves the cursor to the first row; the batch always starts at row 0, whatever is
            // selected now.
            dataSet.goToRow(0);
            
            // Example: batch size 20 with 7 rows gives 7 and selects rows 0 to 6; batch size 5
            // with 50 rows selects rows 0 to 4.
            int selectRows = Math.min(Integer.parseInt(batchSizeSpinner.getValue()
                    .toString()), dataSet.rowCount());
            
            // addSelectionInterval adds to the existing selection rather than replacing it, so
            // rows selected earlier stay selected.
            listTable.getSelectionModel().addSelectionInterval(0,
                    (selectRows == 0) ? dataSet.rowCount() - 1 : selectRows - 1);
            
        }
        
    }
    
    /**
     * Generate receipts for the selected orders
     */
    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/pass.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("GENERATE"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Both checks run on the option row before anything is collected; a missing warehouse
            // or type only shows a message and no remote call is made.
            if (warehDataSet.isNull("WAREH_NUM")) {
                JOptionPane.showMessageDialog(ScatteredOrderReceiveFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            if (warehDataSet.isNull("TASK_DOC_TYPE")) {
                JOptionPane.showMessageDialog(ScatteredOrderReceiveFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault()
                                        .getCaption("WAREH_RCV_TASK.TASK_DOC_TYPE")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            final ArrayList<Long> selectedList = new ArrayList<Long>();
            final ArrayList<String> docNumList = new ArrayList<String>();
            
            // Each selected row is visited to record its DOC_NUM and its internal row id, with
            // loading raised during the walk and lowered after it.
            loading = true;
            int[] selectRows = listTable.getSelectedRows();
            for (int i = 0; i < selectRows.length; i++) {
                dataSet.goToRow(selectRows[i]);
                
                docNumList.add(dataSet.getString("DOC_NUM"));
                // The internal row id is kept instead of the visible index because the hook
                // deletes rows one by one, which shifts the positions of the rows after each
                // deleted one.
                selectedList.add(dataSet.getInternalRow());
            }
            loading = false;
            // The numbers are frozen into a final array here because the worker and the hook both
            // use them later.
            final String[] docNums = docNumList.toArray(new String[0]);
            
            worker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    
                    // The options map carries the warehouse id and PROGRESS, which is "RD" only
                    // when the auto-receive box is both enabled and ticked, and "CN" otherwise.
                    HashMap<String, Object> optionMap = new HashMap<String, Object>();
                    optionMap.put("WAREH_ID", warehDataSet.getBigDecimal("WAREH_ID"));
                    optionMap.put("PROGRESS",
                            (autoReceiveCheckBox.isEnabled() && autoReceiveCheckBox.isSelected()) ? "RD"
                                    : "CN");
                    
                    VariantHolder messageHolder = new VariantHolder();
                    
                    ScatteredOrderReceive scatteredOrderReceive = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(ScatteredOrderReceive.class);
                    
                    VariantHolder result = new VariantHolder();
                    // A false return becomes a RemoteException carrying the server message; on
                    // success the value placed in result is handed to the hook.
                    if (!scatteredOrderReceive.generate(warehDataSet.getString("TASK_DOC_TYPE"),
                            docNums,
                            optionMap,
                            result,
                            messageHolder)) {
                        throw new RemoteException((String) messageHolder.value);
                    }
                    return result.value;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    
                    // The worker is the frame's shared instance, so hook, corrector and resumer
                    // are cleared first to keep this job's callbacks from running for the next
                    // job.
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    
                    loading = true;
                    try {
                        
                        // Deletion is switched on only for this loop. Example: internal rows 4 and
                        // 9 are removed by jumping to each id in turn, which still finds row 9
                        // after row 4 is gone.
                        dataSet.setEnableDelete(true);
                        for (long row : selectedList) {
                            dataSet.goToInternalRow(row);
                            dataSet.deleteRow();
                        }
                        dataSet.setEnableDelete(false);
                        
                    } finally {
                        // loading is lowered in finally, so it does not stay raised if a delete
                        // throws.
                        loading = false;
                    }
                    
                    // When the display option is off, the only feedback is a done message; the
                    // generated documents are not opened.
                    if (!displayAfterGenCheckBox.isSelected()) {
                        JOptionPane.showMessageDialog(ScatteredOrderReceiveFrame.this,
                                DataModel.getDefault().getSentence("MSG_DONE"));
                    } else {
                        
                        // With several source orders, result is read as a semicolon-separated list
                        // of GRN numbers; with exactly one, result itself is used as the key of
                        // the document to open.
                        if (docNums.length != 1) {
                            
                            // This local docNums hides the captured array of source order numbers
                            // inside this branch. Example: "A1;A2" gives two GRN_NUM conditions.
                            String[] docNums = result.toString().split(String.valueOf(';'));
                            
                            // A separate tree builds the receipt query, so the screen's order
                            // filter is left as it was.
                            ConditionTree filterTree = new ConditionTree();
                            
                            // 单据过滤
                            filterTree.setRoot(new ConditionJointNode("AND"));
                            // The query is AND(UNIT_ID = the session's OWNER_ID, OR(GRN_NUM = each
                            // returned number)).
                            ConditionLeafNode unitIdFilter = new ConditionLeafNode("UNIT_ID",
                                    RecordFieldFormat.NUMBER,
                                    "=");
                            unitIdFilter.setNumber((BigDecimal) Consumer.getDefaultConsumer()
                                    .getEnv("OWNER_ID"));
                            filterTree.addChildLast(filterTree.getRoot(), unitIdFilter);
                            
                            ConditionJointNode node = new ConditionJointNode("OR");
                            filterTree.addChildLast(filterTree.getRoot(), node);
                            
                            for (int i = 0; i < docNums.length; i++) {
                                ConditionLeafNode filter = new ConditionLeafNode("GRN_NUM",
                                        RecordFieldFormat.STRING,
                                        "=");
                                filter.setString(docNums[i]);
                                
                                filterTree.addChildLast(node, filter);
                            }
                            
                            // 打开单据
                            DocHelper.show(ScatteredOrderReceiveFrame.this,
                                    "GRN",
                                    filterTree);
                        } else {
                            // 打开单据
                            DocHelper.showByKey((Workbench.singleTask) ? ScatteredOrderReceiveFrame.this
                                    : Workbench.workArea,
                                    "GRN",
                                    result);
                        }
                        
                    }
                    
                    // Re-evaluates action enablement now that the generated rows have left the
                    // list.
                    showStatus();
                }
            });
            worker.start();
        }
    }
    
    /**
     * Display the selected document
     */
    private class ShowDetailAction extends AbstractAction {
        
        ShowDetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/log.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DETAIL"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Guards an empty list; otherwise the current row's DOC_NUM is opened using the
            // document type chosen in the option row.
            if (dataSet.isEmpty()) {
                return;
            }
            
            DocHelper.showByKey((Workbench.singleTask) ? ScatteredOrderReceiveFrame.this
                    : Workbench.workArea,
                    warehDataSet.getString("TASK_DOC_TYPE"),
                    dataSet.getString("DOC_NUM"));
        }
    }
    
    /**
     * Clears the listed rows whenever the document type combo reports a selection change, so rows
     * listed under one type are not acted on under another.
     */
    private class DocTypeComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Clear record set
            dataSet.reset();
            dataSet.empty();
        }
    }
    
    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Double-click follows the detail action's enablement, so it works only with view
            // access and exactly one selected row; a blank DOC_NUM is also ignored.
            if (!showDetailAction.isEnabled()) {
                return;
            }
            if (e.getClickCount() >= 2) {
                if (dataSet.getRowCount() > 0 && dataSet.getString("DOC_NUM")
                        .trim()
                        .length() > 0) {
                    DocHelper.showByKey((Workbench.singleTask) ? ScatteredOrderReceiveFrame.this
                            : Workbench.workArea,
                            warehDataSet.getString("TASK_DOC_TYPE"),
                            dataSet.getString("DOC_NUM"));
                }
            }
        }
    }
    
    /**
     * Fires after TASK_DOC_TYPE changes in the option row; it empties the frame's list dataset,
     * not the option dataset passed in.
     */
    private class OptionDataSetDocTypeColumnChangeListner extends ColumnChangeAdapter {
        @Override
        public void changed(DataSet dataSet, Column column, Variant value) {
            ScatteredOrderReceiveFrame.this.dataSet.empty();
        }
    }
    
    /**
     * Opens the owner-unit selection dialog for units of type "WH" belonging to the session's
     * OWNER_ID. The first picked record is stored in selectedWarehRecord and its UNIT_NUM is
     * returned as the new column value; null is returned when the dialog returns null.
     */
    private class OptionDataSetWarehNumColumnCustomEditListener
            implements
            ColumnCustomEditListener {
        
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            
            RecordSet rs;
            
            if ((rs = SysOwnerUnitSelectDialog.select(ScatteredOrderReceiveFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "WH",
                    null,
                    false,
                    true,
                    "SCATTERED_ORDER_RECEIVE")) != null) {
                selectedWarehRecord = rs.getRecord(0);
                Variant value = new Variant(16);
                value.setString(selectedWarehRecord.getField("UNIT_NUM").getString());
                return value;
            }
            
            return null;
        }
    }
    
    /**
     * Resolves WAREH_NUM into WAREH_ID and WAREH_NAME. Example: picking W01 in the dialog stores
     * its record, and the value "W01" matches it, so no lookup is made; typing W02 by hand does
     * not match, so SysUnitHelper.get looks it up and the value is replaced by the found UNIT_NUM.
     */
    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant value) {
            
            // An empty number nulls the value and clears both the id and the name, which is the
            // state that beforeRefresh and generate refuse.
            if (value.getString().length() == 0) { // Set to NULL
                value.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                if (selectedWarehRecord == null || !selectedWarehRecord.getField("UNIT_NUM")
                        .getString()
                        .equals(value.getString())) { // Manually editing
                    VariantHolder resultHolder = new VariantHolder();
                    resultHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();
                    
                    try {
                        if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"),
                                value.toString(),
                                "WH",
                                true,
                                ScatteredOrderReceiveFrame.this,
                                resultHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }
                        
                        selectedWarehRecord = ((RecordSet) resultHolder.value).getRecord(0);
                        value.setString(selectedWarehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // A lookup failure is rethrown as a DataAwareException tied to the column
                        // and warehNumField, which rejects the edit with the lookup's message.
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                warehNumField);
                    }
                }
                
                warehDataSet.setBigDecimal("WAREH_ID",
                        selectedWarehRecord.getField("UNIT_ID").getNumber());
                warehDataSet.setString("WAREH_NAME",
                        selectedWarehRecord.getField("UNIT_NAME").getString());
                // Cleared after use, so the next value is matched against a fresh dialog pick or
                // looked up again.
                selectedWarehRecord = null;
            }
        }
        
        @Override
        public void changed(DataSet dataSet, Column column, Variant value) {
            // A new warehouse empties the listed rows, so orders listed for the previous warehouse
            // cannot be generated with the new WAREH_ID.
            ScatteredOrderReceiveFrame.this.dataSet.empty();
        }
    }
    
}
