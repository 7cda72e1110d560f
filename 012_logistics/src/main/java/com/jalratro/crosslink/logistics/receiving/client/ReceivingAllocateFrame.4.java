package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class ReceivingAllocateFrame extends FunctionFrame {
    private JToolBar mainToolBar;
    private JButton closeButton;
    private JButton lookupButton;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton newButton;
    private JButton removeButton;
    private JButton preprocessButton;
    private JButton generateButton;
    private JLabel grnProgressLabel;
    private JComboBox progressCombo;
    private JPanel rcpLookupPanel;
    private JLabel rcpNumLabel;
    private JComboBox rcpNumCombo;
    private JButton perspectiveButton;
    private JPopupMenu perspectivePopupMenu;
    private JMenuItem allocatingMenuItem;
    private JMenuItem resultMenuItem;
    private JPanel rcpLookupFillerPanel;
    private JSplitPane mainSplitPane;
    private JPanel headerPanel;
    private JLabel warehNumLabel;
    private JPanel warehNumPanel;
    private JdbTextField warehNumField;
    private JdbButton warehNumButton;
    private JLabel warehNameLabel;
    private JdbTextField warehNameField;
    private JLabel delivUnitNumLabel;
    private JPanel delivUnitNumPanel;
    private JdbTextField delivUnitNumField;
    private JdbButton delivUnitNumButton;
    private JLabel delivUnitNameLabel;
    private JdbTextField delivUnitNameField;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehNameLabel;
    private JdbButton delivWarehNumButton;
    private JdbTextField delivWarehField;
    private JPanel delivWarehNumPanel;
    private JLabel delivWarehNumLabel;
    private JdbCheckBox bxiEnabledCheckBox;
    private JCheckBox generateGrnCheckBox;
    private JTabbedPane mainTabbedPane;
    private JSplitPane allocatingSplitPane;
    private JPanel contentPanel;
    private JPanel footerFillerPanel;
    private JPanel planPanel;
    private JToolBar detailToolBar;
    private JButton receiveNewButton;
    private JButton receiveBatchButton;
    private JButton receiveDeleteButton;
    private JButton receiveClearButton;
    private JButton receiveAllocateButton;
    private JButton receiveAllocateAllButton;
    private JButton receiveImportFromDcButton;
    private JCheckBox assisInputCheckBox;
    private JCheckBox receiveSpreadedCheckBox;
    private JCheckBox receiveFooterCheckBox;
    private TableScrollPane receiveScrollPane;
    private JdbTable receiveTable;
    private JPanel assisInputPanel;
    private CardLayout cardLayout;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel receiveSouthPanel;
    private JLabel totalRcvQtyCaptionLabel;
    private JdbLabel totalRcvQtyLabel;
    private JLabel totalAllocQtyCaptionLabel;
    private JdbLabel totalAllocQtyLabel;
    private JPanel footerPanel;
    private JLabel lineCountCaptionLabel;
    private JLabel lineCountLabel;
    private JPanel destinationPanel;
    private JToolBar destinationToolBar;
    private JButton dtlAllocDeleteButton;
    private JButton dtlAllocClearButton;
    private JCheckBox destinationSpreadedCheckBox;
    private JCheckBox pucCheckBox;
    private JCheckBox puoCheckBox;
    private JCheckBox srcCheckBox;
    private JPanel destinationTablePanel;
    private TableScrollPane destinationScrollPane;
    private JdbTable destinationTable;
    private JPanel resultPanel;
    private JToolBar resultToolBar;
    private JButton resultDeleteButton;
    private JButton resultClearButton;
    private JCheckBox resultShieldCheckBox;
    private JCheckBox resultSpreadedCheckBox;
    private JPanel resultListPanel;
    private TableScrollPane resultScrollPane;
    private JdbTable resultTable;
    private DataSetFilterPanel resultShieldPanel;
    private JPanel resultBottomPanel;
    private JPanel resultBottomFillerPanel;
    private JPanel rowCountPanel;
    private JLabel rowCountCaptionLabel;
    private JLabel rowCountLabel;
    private StorageDataSet masterDataSet;
    private StorageDataSet rcpDtlDataSet;
    private TdDataSet rcpDtlTdDataSet;
    private StorageDataSet rcpBxiDataSet;
    private TdDataSet rcpBxiTdDataSet;
    private StorageDataSet dtlAllocDataSet;
    private TdDataSet dtlAllocTdDataSet;
    private StorageDataSet bxiAllocDataSet;
    private TdDataSet bxiAllocTdDataSet;
    private StorageDataSet rcpDtlAllocDataSet;
    private TdDataSet rcpDtlAllocTdDataSet;
    private StorageDataSet rcpBxiAllocDataSet;
    private TdDataSet rcpBxiAllocTdDataSet;
    private StorageDataSet colorLookupDataSet;
    private StorageDataSet specLookupDataSet;
    private StorageDataSet editionLookupDataSet;
    private StorageDataSet auxLookupDataSet;
    private StorageDataSet srcDocTypeLookupDataSet;
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private RemoveAction removeAction = new RemoveAction();
    private PreprocessAction preprocessAction = new PreprocessAction();
    private GenerateAction generateAction = new GenerateAction();
    private PerspectiveAction perspectiveAction = new PerspectiveAction();
    private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();
    private ReceiveBatchAction receiveBatchAction = new ReceiveBatchAction();
    private ReceiveDeleteAction receiveDeleteAction = new ReceiveDeleteAction();
    private ReceiveClearAction receiveClearAction = new ReceiveClearAction();
    private ReceiveAllocateAction receiveAllocateAction = new ReceiveAllocateAction();
    private ReceiveImportFromDcAction receiveImportFromDcAction = new ReceiveImportFromDcAction();
    private ReceiveAllocateAllAction receiveAllocateAllAction = new ReceiveAllocateAllAction();
    private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
    private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();

    /**
     * Shows only the box allocation rows that have a positive box count.
     */
    private class BxiAllocDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // BigDecimal.compareTo ignores scale, so a BOX of 0.00 counts as zero and is filtered
            // out.
            if (row.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) > 0) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    /**
     * rcp lookup combo
     */
    private class RcpLookupComboItemListener implements ItemListener {
        /**
         * Swing sends an item event for the deselected entry as well as the selected one, so one
         * choice in the combo can click the lookup button twice.
         */
        public void itemStateChanged(ItemEvent event) {
            lookupButton.doClick();
        }
    }

    /**
     * initialize ui
     */
    private void initUi() throws Exception {
        // The lookup data sets must exist before any column's PickListDescriptor names them, so
        // they are created before all other data sets.
        colorLookupDataSet = new StorageDataSet();
        specLookupDataSet = new StorageDataSet();
        editionLookupDataSet = new StorageDataSet();
        auxLookupDataSet = new StorageDataSet();
        srcDocTypeLookupDataSet = new StorageDataSet();
        {
            //
            // masterDataSet
            //
            {
                masterDataSet = new StorageDataSet();
                // Change and edit listeners on the header data set are attached before its columns
                // are set and before it is opened.
                masterDataSet.addDataChangeListener(new RcpDataSetDataChangeListener());
                masterDataSet.addEditListener(new RcpDataSetEditListener());
                {
                    Column column;
                    // Array length must equal the number of columns filled in below; an unfilled
                    // slot would hand a null column to setColumns.
                    Column[] columns = new Column[15];

                    //
                    // masterDataSet.UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.UNIT_ID");
                        columns[0] = column;
                    }

                    //
                    // masterDataSet.RCP_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.RCP_NUM");
                        columns[1] = column;
                    }

                    //
                    // masterDataSet.WAREH_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.WAREH_ID");
                        columns[2] = column;
                    }

                    //
                    // masterDataSet.WAREH_NUM
                    //
                    {
                        column = new Column();
                        // The warehouse number column has both a custom edit listener and a change
                        // listener, which is what the lookup button bound to WAREH_NUM in the
                        // header works through.
                        column.addColumnCustomEditListener(new RcpDataSetWarehNumColumnCustomEditListener());
                        column.addColumnChangeListener(new RcpDataSetWarehNumColumnChangeListener());
                        column.setModel("WAREH.WAREH_NUM");
                        columns[3] = column;
                    }

                    //
                    // masterDataSet.WAREH_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("WAREH.WAREH_NAME");
                        columns[4] = column;
                    }

                    //
                    // masterDataSet.DELIV_UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.DELIV_UNIT_ID");
                        columns[5] = column;
                    }

                    //
                    // masterDataSet.DELIV_UNIT_NUM
                    //
                    {
                        column = new Column();
                        // Delivery unit numbers are kept in upper case, so typed lower-case
                        // letters are stored in upper case.
                        column.setCharacterCase(CharacterCase.upperCase);
                        column.addColumnCustomEditListener(new RcpDataSetDelivUnitNumColumnCustomEditListener());
                        column.addColumnChangeListener(new RcpDataSetDelivUnitNumColumnChangeListener());
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
                        columns[6] = column;
                    }

                    //
                    // masterDataSet.DELIV_UNIT_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
                        columns[7] = column;
                    }

                    //
                    // masterDataSet.DELIV_WAREH_ID
                    //
                    {
                        column = new Column();
                        column.setModel("TFN.DELIV_WAREH_ID");
                        column.setVisible(0);
                        columns[8] = column;
                    }

                    //
                    // masterDataSet.DELIV_WAREH_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
                        column.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
                        column.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
                        columns[9] = column;
                    }

                    //
                    // masterDataSet.DELIV_WAREH_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
                        columns[10] = column;
                    }

                    //
                    // masterDataSet.BXI_ENABLED
                    //
                    {
                        column = new Column();
                        column.addColumnChangeListener(new RcpDataSetBxiEnabledColumnChangeListener());
                        column.setModel("RCP.BXI_ENABLED");
                        columns[11] = column;
                    }

                    //
                    // masterDataSet.OPR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.OPR_ID");
                        columns[12] = column;
                    }

                    //
                    // masterDataSet.OP_TIME
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.OP_TIME");
                        columns[13] = column;
                    }

                    //
                    // masterDataSet.REMARKS
                    //
                    {
                        column = new Column();
                        column.setModel("RCP.REMARKS");
                        columns[14] = column;
                    }
                    // Column order in the array is the column order of the data set.
                    masterDataSet.setColumns(columns);
                }
                masterDataSet.open();
            }

            //
            // rcpDtlDataSet
            //
            {
                rcpDtlDataSet = new StorageDataSet();
                rcpDtlDataSet.addDataChangeListener(new RcpDtlDataSetDataChangeListener());
                {
                    Column column;
                    // Twenty-one slots: nineteen detail columns plus the two total columns at
                    // indexes 19 and 20.
                    Column[] columns = new Column[21];

                    //
                    // rcpDtlDataSet.PROD_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("RCP_DTL.PROD_ID");
                        columns[0] = column;
                    }

                    //
                    // rcpDtlDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_CODE");
                        // Product code is custom editable, so input goes through the custom edit
                        // listener as well as the change listener.
                        column.setCustomEditable(true);
                        column.addColumnCustomEditListener(new RcpDtlDataSetProdCodeColumnCustomEditListener());
                        column.addColumnChangeListener(new RcpDtlDataSetProdCodeColumnChangeListener());
                        columns[1] = column;
                    }

                    //
                    // rcpDtlDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("PROD_CLS.PROD_CLS_ID");
                        columns[2] = column;
                    }

                    //
                    // rcpDtlDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setCustomEditable(true);
                        column.addColumnCustomEditListener(new RcpDtlDataSetProdClsCodeColumnCustomEditListener());
                        column.addColumnChangeListener(new RcpDtlDataSetProdClsCodeColumnChangeListener());
                        column.setVisible(0);
                        columns[3] = column;
                    }

                    //
                    // rcpDtlDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_NAME");
                        column.setEditable(false);
                        columns[4] = column;
                    }

                    //
                    // rcpDtlDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[5] = column;
                    }

                    //
                    // rcpDtlDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[6] = column;
                    }

                    //
                    // rcpDtlDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.COLOR_ID");
                        column.addColumnChangeListener(new RcpDtlDataSetColorIdColumnChangeListener());
                        column.setVisible(0);
                        columns[7] = column;
                    }

                    //
                    // rcpDtlDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("COLOR.COLOR_CODE");
                        column.setCustomEditable(true);
                        column.addColumnCustomEditListener(new RcpDtlDataSetColorCodeColumnCustomEditListener());
                        // Pick list maps this row's COLOR_ID to a row of colorLookupDataSet and
                        // shows its COLOR_CODE; the same lookup set feeds COLOR_NAME below.
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setVisible(0);
                        columns[8] = column;
                    }

                    //
                    // rcpDtlDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("COLOR.COLOR_NAME");
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        columns[9] = column;
                    }

                    //
                    // rcpDtlDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[10] = column;
                    }

                    //
                    // rcpDtlDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_CODE");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setVisible(0);
                        columns[11] = column;
                    }

                    //
                    // rcpDtlDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_NUM");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setVisible(0);
                        columns[12] = column;
                    }

                    //
                    // rcpDtlDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_NAME");
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        columns[13] = column;
                    }

                    //
                    // rcpDtlDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.EDITION");
                        column.setVisible(0);
                        columns[14] = column;
                    }

                    //
                    // rcpDtlDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setEditable(false);
                        // Edition descriptions come from editionLookupDataSet matched on its CODE
                        // against this row's EDITION.
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        columns[15] = column;
                    }

                    //
                    // rcpDtlDataSet.RCV_QTY
                    //
                    {
                        column = new Column();
                        // Changes to the received quantity go through this listener; ALLOC_QTY
                        // next to it is read-only and only changed by code.
                        column.addColumnChangeListener(new RcpDtlDataSetRcvQtyColumnChangeListener());
                        column.setModel("RCP_DTL.RCV_QTY");
                        columns[16] = column;
                    }

                    //
                    // rcpDtlDataSet.ALLOC_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL.ALLOC_QTY");
                        column.setEditable(false);
                        columns[17] = column;
                    }

                    //
                    // rcpDtlDataSet.REMARKS
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL.REMARKS");
                        columns[18] = column;
                    }

                    //
                    // rcpDtlDataSet.TTL_ALLOC_QTY
                    //
                    {
                        // Uses the ALLOC_QTY model but is renamed, so it is a separate column
                        // holding the sum of ALLOC_QTY rather than a second copy of it.
                        column = new Column();
                        column.setModel("RCP_DTL.ALLOC_QTY");
                        column.setColumnName("TTL_ALLOC_QTY");
                        // Aggregate with no group columns (null), so the sum covers all rows of
                        // the data set; rows holding 3 and 5 give 8.
                        column.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
                        column.setCalcType(2);
                        columns[19] = column;
                    }

                    //
                    // rcpDtlDataSet.TTL_RCV_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL.RCV_QTY");
                        column.setColumnName("TTL_RCV_QTY");
                        // Same pattern as TTL_ALLOC_QTY: the sum of RCV_QTY over all rows, shown
                        // in the footer by totalRcvQtyLabel.
                        column.setAgg(new AggDescriptor(null, "RCV_QTY", new SumAggOperator()));
                        column.setCalcType(2);
                        columns[20] = column;
                    }
                    rcpDtlDataSet.setColumns(columns);
                }
                // Navigation and edit listeners are attached after open, unlike the data change
                // listener above, which is attached before the columns are set.
                rcpDtlDataSet.open();
                rcpDtlDataSet.addNavigationListener(new RcpDtlDataSetNavigationListener());
                rcpDtlDataSet.addEditListener(new RcpDtlDataSetEditListener());
            }

            //
            // rcpDtlTdDataSet
            //
            {
                rcpDtlTdDataSet = new TdDataSet();
                rcpDtlTdDataSet.addDataChangeListener(new RcpDtlTdDataSetDataChangeListener());
                rcpDtlTdDataSet.addColumnChangeListener(new RcpDtlTdDataSetColumnChangeListener());
                rcpDtlTdDataSet.addNavigationListener(new RcpDtlTdDataSetNavigationListener());
                rcpDtlTdDataSet.addKeysValidateListener(new RcpDtlTdDataSetTdKeysValidateListener());
                rcpDtlTdDataSet.open();
            }

            //
            // rcpBxiDataSet
            //
            {
                rcpBxiDataSet = new StorageDataSet();
                {
                    Column column;
                    // Twenty-six slots; the two total columns are stored at 24 and 25 in the
                    // reverse of the order they are built below.
                    Column[] columns = new Column[26];

                    //
                    // rcpBxiDataSet.PROD_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_ID");
                        column.setVisible(0);
                        columns[0] = column;
                    }

                    //
                    // rcpBxiDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_CODE");
                        column.setCustomEditable(true);
                        column.addColumnChangeListener(new RcpBxiDataSetProdCodeColumnChangeListener());
                        columns[1] = column;
                    }

                    //
                    // rcpBxiDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.PROD_CLS_ID");
                        column.setVisible(0);
                        columns[2] = column;
                    }

                    //
                    // rcpBxiDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setCustomEditable(true);
                        column.addColumnCustomEditListener(new RcpBxiDataSetProdClsCodeColumnCustomEditListener());
                        column.addColumnChangeListener(new RcpBxiDataSetProdClsCodeColumnChangeListener());
                        columns[3] = column;
                    }

                    //
                    // rcpBxiDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_NAME");
                        column.setEditable(false);
                        columns[4] = column;
                    }

                    //
                    // rcpBxiDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[5] = column;
                    }

                    //
                    // rcpBxiDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[6] = column;
                    }

                    //
                    // rcpBxiDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.COLOR_ID");
                        column.addColumnChangeListener(new RcpBxiDataSetColorIdColumnChangeListener());
                        column.setVisible(0);
                        columns[7] = column;
                    }

                    //
                    // rcpBxiDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        column.setCustomEditable(true);
                        column.addColumnCustomEditListener(new RcpBxiDataSetColorCodeColumnCustomEditListener());
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setModel("COLOR.COLOR_CODE");
                        columns[8] = column;
                    }

                    //
                    // rcpBxiDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        column.setModel("COLOR.COLOR_NAME");
                        column.setEditable(false);
                        columns[9] = column;
                    }

                    //
                    // rcpBxiDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.EDITION");
                        column.setVisible(0);
                        columns[10] = column;
                    }

                    //
                    // rcpBxiDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        columns[11] = column;
                    }

                    //
                    // rcpBxiDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[12] = column;
                    }

                    //
                    // rcpBxiDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setModel("SPEC.SPEC_CODE");
                        columns[13] = column;
                    }

                    //
                    // rcpBxiDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setModel("SPEC.SPEC_NUM");
                        columns[14] = column;
                    }

                    //
                    // rcpBxiDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        column.setModel("SPEC.SPEC_NAME");
                        columns[15] = column;
                    }

                    //
                    // rcpBxiDataSet.EGN_STR
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.EGN_STR");
                        column.setVisible(0);
                        columns[16] = column;
                    }

                    //
                    // rcpBxiDataSet.SAT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.SAT_ID");
                        column.setVisible(0);
                        columns[17] = column;
                    }

                    //
                    // rcpBxiDataSet.SAT_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SAT.SAT_NUM");
                        columns[18] = column;
                    }

                    //
                    // rcpBxiDataSet.QTY
                    //
                    {
                        column = new Column();
                        column.setModel("EGN_TBL_DTL.QTY");
                        column.addColumnChangeListener(new RcpBxiDataSetQtyColumnChangeListener());
                        columns[19] = column;
                    }

                    //
                    // rcpBxiDataSet.UNIT_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.UNIT_QTY");
                        column.setVisible(0);
                        columns[20] = column;
                    }

                    //
                    // rcpBxiDataSet.RCV_BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.RCV_BOX");
                        // Received box count changes go through this listener; ALLOC_BOX is
                        // read-only here.
                        column.addColumnChangeListener(new DlpBxiDataSetRcvBoxColumnChangeListener());
                        columns[21] = column;
                    }

                    //
                    // rcpBxiDataSet.ALLOC_BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.ALLOC_BOX");
                        column.setEditable(false);
                        columns[22] = column;
                    }

                    //
                    // rcpBxiDataSet.REMARKS
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.REMARKS");
                        columns[23] = column;
                    }

                    //
                    // rcpBxiDataSet.TTL_ALLOC_BOX (placed after TTL_RCV_BOX)
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.ALLOC_BOX");
                        column.setColumnName("TTL_ALLOC_BOX");
                        column.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
                        column.setCalcType(2);
                        // Slot 25, not 24, so TTL_RCV_BOX comes before TTL_ALLOC_BOX in the data
                        // set even though this block is built first.
                        columns[25] = column;
                    }

                    //
                    // rcpBxiDataSet.TTL_RCV_BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.RCV_BOX");
                        column.setColumnName("TTL_RCV_BOX");
                        column.setAgg(new AggDescriptor(null, "RCV_BOX", new SumAggOperator()));
                        column.setCalcType(2);
                        columns[24] = column;
                    }
                    rcpBxiDataSet.setColumns(columns);
                }
                rcpBxiDataSet.open();
            }

            //
            // rcpBxiTdDataSet
            //
            {
                rcpBxiTdDataSet = new TdDataSet();
                rcpBxiTdDataSet.addDataChangeListener(new RcpBxiTdDataSetDataChangeListener());
                rcpBxiTdDataSet.addEditListener(new RcpBxiTdDataSetEditListener());
                rcpBxiTdDataSet.addNavigationListener(new RcpBxiTdDataSetNavigationListener());
                rcpBxiTdDataSet.addColumnChangeListener(new RcpBxiTdDataSetColumnChangeListener());
                rcpBxiTdDataSet.addKeysValidateListener(new RcpBxiTdDataSetTdKeysValidateListener());
                rcpBxiTdDataSet.addLoadRowListener(new RcpBxiTdDataSetLoadRowListener());
                // The Td data set wraps rcpBxiDataSet; it is given the data set before open so it
                // opens over it.
                rcpBxiTdDataSet.setDataSet(rcpBxiDataSet);
                rcpBxiTdDataSet.open();
            }

            //
            // dtlAllocDataSet
            //
            {
                dtlAllocDataSet = new StorageDataSet();
                // The row filter listener is attached before columns are set, so it applies from
                // the first open.
                dtlAllocDataSet.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
                {
                    Column column;
                    Column[] columns = new Column[28];

                    //
                    // dtlAllocDataSet.SRC_DOC_UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_UNIT_ID");
                        column.setVisible(0);
                        columns[0] = column;
                    }

                    //
                    // dtlAllocDataSet.SRC_DOC_TYPE
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_TYPE");
                        column.setVisible(0);
                        columns[1] = column;
                    }

                    //
                    // dtlAllocDataSet.SRC_DOC_TYPE_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
                        column.setDataType(16);
                        column.setEditable(false);
                        // Source document type descriptions come from srcDocTypeLookupDataSet
                        // matched on CODE against this row's SRC_DOC_TYPE.
                        column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
                        columns[2] = column;
                    }

                    //
                    // dtlAllocDataSet.SRC_DOC_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_NUM");
                        columns[3] = column;
                    }

                    //
                    // dtlAllocDataSet.DELIV_UNIT_NUM
                    //
                    {
                        column = new Column();
                        column.setCharacterCase(CharacterCase.upperCase);
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
                        column.setEditable(false);
                        columns[4] = column;
                    }

                    //
                    // dtlAllocDataSet.DELIV_UNIT_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
                        column.setEditable(false);
                        columns[5] = column;
                    }

                    //
                    // dtlAllocDataSet.DELIV_WAREH_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("RCP.DELIV_WAREH_ID");
                        columns[6] = column;
                    }

                    //
                    // dtlAllocDataSet.DELIV_WAREH_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
                        columns[7] = column;
                    }

                    //
                    // dtlAllocDataSet.DELIV_WAREH_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
                        columns[8] = column;
                    }

                    //
                    // dtlAllocDataSet.REQD_DATE
                    //
                    {
                        column = new Column();
                        column.setDataType(13);
                        column.setModel("PSC.REQD_DATE");
                        column.setEditable(false);
                        columns[9] = column;
                    }

                    //
                    // dtlAllocDataSet.PROD_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("RCP_DTL_ALLOC.PROD_ID");
                        columns[10] = column;
                    }

                    //
                    // dtlAllocDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("PRODUCT.PROD_CODE");
                        columns[11] = column;
                    }

                    //
                    // dtlAllocDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("PROD_CLS.PROD_CLS_ID");
                        columns[12] = column;
                    }

                    //
                    // dtlAllocDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setVisible(0);
                        columns[13] = column;
                    }

                    //
                    // dtlAllocDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("PROD_CLS.PROD_NAME");
                        columns[14] = column;
                    }

                    //
                    // dtlAllocDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[15] = column;
                    }

                    //
                    // dtlAllocDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[16] = column;
                    }

                    //
                    // dtlAllocDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.COLOR_ID");
                        column.setVisible(0);
                        columns[17] = column;
                    }

                    //
                    // dtlAllocDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("COLOR.COLOR_CODE");
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setVisible(0);
                        columns[18] = column;
                    }

                    //
                    // dtlAllocDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("COLOR.COLOR_NAME");
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        columns[19] = column;
                    }

                    //
                    // dtlAllocDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[20] = column;
                    }

                    //
                    // dtlAllocDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_CODE");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setVisible(0);
                        columns[21] = column;
                    }

                    //
                    // dtlAllocDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_NUM");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setVisible(0);
                        columns[22] = column;
                    }

                    //
                    // dtlAllocDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("SPEC.SPEC_NAME");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        columns[23] = column;
                    }

                    //
                    // dtlAllocDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.EDITION");
                        column.setVisible(0);
                        columns[24] = column;
                    }

                    //
                    // dtlAllocDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        columns[25] = column;
                    }

                    //
                    // dtlAllocDataSet.QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL_ALLOC.QTY");
                        column.setEditable(false);
                        columns[26] = column;
                    }

                    //
                    // dtlAllocDataSet.ALLOC_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL.ALLOC_QTY");
                        // ALLOC_QTY is the only custom editable column of the destination list;
                        // the rest are read-only or hidden, so the user edits only the allocated
                        // quantity.
                        column.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListener());
                        column.setCustomEditable(true);
                        columns[27] = column;
                    }
                    dtlAllocDataSet.setColumns(columns);
                }
                dtlAllocDataSet.open();
                // Insert is disabled after open: destination rows cannot be added from the table
                // and are filled only by code.
                dtlAllocDataSet.setEnableInsert(false);
                dtlAllocDataSet.addEditListener(new DtlAllocDataSetEditListener());
            }

            //
            // dtlAllocTdDataSet
            //
            {
                dtlAllocTdDataSet = new TdDataSet();
            }

            //
            // bxiAllocDataSet
            //
            {
                bxiAllocDataSet = new StorageDataSet();
                // Hides box allocation rows whose BOX is not above zero; see
                // BxiAllocDataSetRowFilterListener.
                bxiAllocDataSet.addRowFilterListener(new BxiAllocDataSetRowFilterListener());
                {
                    Column column;
                    Column[] columns = new Column[33];

                    //
                    // bxiAllocDataSet.SRC_DOC_UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_UNIT_ID");
                        column.setVisible(0);
                        columns[0] = column;
                    }

                    //
                    // bxiAllocDataSet.SRC_DOC_TYPE
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setVisible(0);
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_TYPE");
                        columns[1] = column;
                    }

                    //
                    // bxiAllocDataSet.SRC_DOC_TYPE_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
                        column.setDataType(16);
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
                        columns[2] = column;
                    }

                    //
                    // bxiAllocDataSet.SRC_DOC_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_NUM");
                        columns[3] = column;
                    }

                    //
                    // bxiAllocDataSet.DELIV_UNIT_NUM
                    //
                    {
                        column = new Column();
                        column.setCharacterCase(CharacterCase.upperCase);
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
                        column.setEditable(false);
                        columns[4] = column;
                    }

                    //
                    // bxiAllocDataSet.DELIV_UNIT_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
                        column.setEditable(false);
                        columns[5] = column;
                    }

                    //
                    // bxiAllocDataSet.DELIV_WAREH_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("RCP.DELIV_WAREH_ID");
                        columns[6] = column;
                    }

                    //
                    // bxiAllocDataSet.DELIV_WAREH_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
                        columns[7] = column;
                    }

                    //
                    // bxiAllocDataSet.DELIV_WAREH_NAME
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
                        columns[8] = column;
                    }

                    //
                    // bxiAllocDataSet.REQD_DATE
                    //
                    {
                        column = new Column();
                        column.setDataType(13);
                        column.setModel("PSC.REQD_DATE");
                        column.setEditable(false);
                        columns[9] = column;
                    }

                    //
                    // bxiAllocDataSet.PROD_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_ID");
                        column.setVisible(0);
                        columns[10] = column;
                    }

                    //
                    // bxiAllocDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_CODE");
                        column.setEditable(false);
                        columns[11] = column;
                    }

                    //
                    // bxiAllocDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.PROD_CLS_ID");
                        column.setVisible(0);
                        columns[12] = column;
                    }

                    //
                    // bxiAllocDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setEditable(false);
                        columns[13] = column;
                    }

                    //
                    // bxiAllocDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_NAME");
                        column.setEditable(false);
                        columns[14] = column;
                    }

                    //
                    // bxiAllocDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[15] = column;
                    }

                    //
                    // bxiAllocDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[16] = column;
                    }

                    //
                    // bxiAllocDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.COLOR_ID");
                        column.setVisible(0);
                        columns[17] = column;
                    }

                    //
                    // bxiAllocDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        // The color code is a calculated lookup through the pick list, so it is
                        // filled from COLOR_ID and is read-only.
                        column.setCalcType(3);
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setModel("COLOR.COLOR_CODE");
                        column.setEditable(false);
                        columns[18] = column;
                    }

                    //
                    // bxiAllocDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        column.setModel("COLOR.COLOR_NAME");
                        column.setEditable(false);
                        columns[19] = column;
                    }

                    //
                    // bxiAllocDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.EDITION");
                        column.setEditable(false);
                        columns[20] = column;
                    }

                    //
                    // bxiAllocDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        column.setEditable(false);
                        columns[21] = column;
                    }

                    //
                    // bxiAllocDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[22] = column;
                    }

                    //
                    // bxiAllocDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setModel("SPEC.SPEC_CODE");
                        columns[23] = column;
                    }

                    //
                    // bxiAllocDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setModel("SPEC.SPEC_NUM");
                        columns[24] = column;
                    }

                    //
                    // bxiAllocDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        column.setModel("SPEC.SPEC_NAME");
                        columns[25] = column;
                    }

                    //
                    // bxiAllocDataSet.EGN_STR
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.EGN_STR");
                        column.setVisible(0);
                        columns[26] = column;
                    }

                    //
                    // bxiAllocDataSet.SAT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.SAT_ID");
                        column.setVisible(0);
                        columns[27] = column;
                    }

                    //
                    // bxiAllocDataSet.SAT_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SAT.SAT_NUM");
                        column.setEditable(false);
                        columns[28] = column;
                    }

                    //
                    // bxiAllocDataSet.QTY
                    //
                    {
                        column = new Column();
                        column.setModel("EGN_TBL_DTL.QTY");
                        column.setEditable(false);
                        columns[29] = column;
                    }

                    //
                    // bxiAllocDataSet.UNIT_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.UNIT_QTY");
                        column.setVisible(0);
                        columns[30] = column;
                    }

                    //
                    // bxiAllocDataSet.BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.BOX");
                        column.setEditable(false);
                        columns[31] = column;
                    }

                    //
                    // bxiAllocDataSet.ALLOC_BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.ALLOC_BOX");
                        columns[32] = column;
                    }
                    bxiAllocDataSet.setColumns(columns);
                }
                bxiAllocDataSet.open();
                // Insert is disabled after open, as for dtlAllocDataSet.
                bxiAllocDataSet.setEnableInsert(false);
            }

            //
            // bxiAllocTdDataSet
            //
            {
                bxiAllocTdDataSet = new TdDataSet();
                // Wraps bxiAllocDataSet; its edit and column change listeners sit on the Td data
                // set, not on bxiAllocDataSet itself.
                bxiAllocTdDataSet.setDataSet(bxiAllocDataSet);
                bxiAllocTdDataSet.addEditListener(new BxiAllocDataSetEditListener());
                bxiAllocTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
                bxiAllocTdDataSet.open();
            }

            //
            // rcpDtlAllocDataSet
            //
            {
                rcpDtlAllocDataSet = new StorageDataSet();
                rcpDtlAllocDataSet.addDataChangeListener(new RcpDtlAllocDataSetDataChangeListener());
                {
                    Column column;
                    Column[] columns = new Column[21];

                    //
                    // rcpDtlAllocDataSet.SRC_DOC_UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_UNIT_ID");
                        column.setVisible(0);
                        columns[0] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SRC_DOC_TYPE
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setVisible(0);
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_TYPE");
                        columns[1] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SRC_DOC_TYPE_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
                        column.setDataType(16);
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
                        columns[2] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SRC_DOC_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("RCP_DTL_ALLOC.SRC_DOC_NUM");
                        columns[3] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.PROD_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("RCP_DTL_ALLOC.PROD_ID");
                        columns[4] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_CODE");
                        columns[5] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setVisible(0);
                        column.setModel("PROD_CLS.PROD_CLS_ID");
                        columns[6] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setVisible(0);
                        columns[7] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_NAME");
                        columns[8] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[9] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[10] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.COLOR_ID");
                        column.setVisible(0);
                        columns[11] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("COLOR.COLOR_CODE");
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setVisible(0);
                        columns[12] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("COLOR.COLOR_NAME");
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        columns[13] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[14] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_CODE");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setVisible(0);
                        columns[15] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_NUM");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setVisible(0);
                        columns[16] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("SPEC.SPEC_NAME");
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        columns[17] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.EDITION");
                        column.setVisible(0);
                        columns[18] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        columns[19] = column;
                    }

                    //
                    // rcpDtlAllocDataSet.QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_DTL_ALLOC.QTY");
                        columns[20] = column;
                    }
                    rcpDtlAllocDataSet.setColumns(columns);
                }
                rcpDtlAllocDataSet.open();
                // The result list is read-only and rows cannot be inserted; it is only filled by
                // code.
                rcpDtlAllocDataSet.setEditable(false);
                rcpDtlAllocDataSet.setEnableInsert(false);
                // The row filter is attached after open, so it decides which result rows the
                // result table shows.
                rcpDtlAllocDataSet.addRowFilterListener(new RcpDtlAllocDataSetRowFilterListener());
                rcpDtlAllocDataSet.addEditListener(new RcpDtlAllocDataSetEditListener());
            }

            //
            // rcpDtlAllocTdDataSet
            //
            {
                rcpDtlAllocTdDataSet = new TdDataSet();
                rcpDtlAllocTdDataSet.setEnableInsert(false);
                rcpDtlAllocTdDataSet.open();
            }

            //
            // rcpBxiAllocDataSet
            //
            {
                rcpBxiAllocDataSet = new StorageDataSet();
                {
                    Column column;
                    // the source document columns (indexes 0 to 3) come first in the data set
                    Column[] columns = new Column[26];

                    //
                    // rcpBxiAllocDataSet.PROD_ID
                    //
                    {
                        // Product columns start at index 4 because slots 0 to 3 are filled by the
                        // source document blocks further down.
                        column = new Column();
                        column.setModel("PRODUCT.PROD_ID");
                        column.setVisible(0);
                        columns[4] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.PROD_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.PROD_CODE");
                        columns[5] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.PROD_CLS_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.PROD_CLS_ID");
                        column.setVisible(0);
                        columns[6] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.PROD_CLS_CODE
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_CLS_CODE");
                        column.setEditable(false);
                        columns[7] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.PROD_NAME
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.PROD_NAME");
                        column.setEditable(false);
                        columns[8] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.QTY_DIGIT
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.QTY_DIGIT");
                        column.setVisible(0);
                        columns[9] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SPEC_GRP_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PROD_CLS.SPEC_GRP_ID");
                        column.setVisible(0);
                        columns[10] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.COLOR_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.COLOR_ID");
                        column.setVisible(0);
                        columns[11] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.COLOR_CODE
                    //
                    {
                        column = new Column();
                        column.setCalcType(3);
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
                        column.setModel("COLOR.COLOR_CODE");
                        column.setEditable(false);
                        columns[12] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.COLOR_NAME
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
                        column.setModel("COLOR.COLOR_NAME");
                        column.setEditable(false);
                        columns[13] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.EDITION
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.EDITION");
                        column.setEditable(false);
                        columns[14] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.EDITION_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.EDITION_DESC");
                        column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
                        column.setEditable(false);
                        columns[15] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SPEC_ID
                    //
                    {
                        column = new Column();
                        column.setModel("PRODUCT.SPEC_ID");
                        column.setVisible(0);
                        columns[16] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SPEC_CODE
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
                        column.setModel("SPEC.SPEC_CODE");
                        columns[17] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SPEC_NUM
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
                        column.setModel("SPEC.SPEC_NUM");
                        columns[18] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SPEC_NAME
                    //
                    {
                        column = new Column();
                        column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
                        column.setModel("SPEC.SPEC_NAME");
                        columns[19] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.EGN_STR
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.EGN_STR");
                        column.setVisible(0);
                        columns[20] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SAT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("SAT.SAT_ID");
                        column.setVisible(0);
                        columns[21] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SAT_NUM
                    //
                    {
                        column = new Column();
                        column.setModel("SAT.SAT_NUM");
                        column.setEditable(false);
                        columns[22] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.QTY
                    //
                    {
                        column = new Column();
                        column.setModel("EGN_TBL_DTL.QTY");
                        // Shares the quantity change listener class of rcpBxiDataSet, although the
                        // column here is read-only.
                        column.addColumnChangeListener(new RcpBxiDataSetQtyColumnChangeListener());
                        column.setEditable(false);
                        columns[23] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.UNIT_QTY
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI.UNIT_QTY");
                        column.setVisible(0);
                        columns[24] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SRC_DOC_UNIT_ID
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_UNIT_ID");
                        column.setVisible(0);
                        // Filled after the other slots; every slot from 0 to 25 must be set before
                        // setColumns below.
                        columns[0] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SRC_DOC_TYPE
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setVisible(0);
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_TYPE");
                        columns[1] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SRC_DOC_TYPE_DESC
                    //
                    {
                        column = new Column();
                        column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
                        column.setDataType(16);
                        column.setEditable(false);
                        column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
                        columns[2] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.SRC_DOC_NUM
                    //
                    {
                        column = new Column();
                        column.setEditable(false);
                        column.setModel("RCP_BXI_ALLOC.SRC_DOC_NUM");
                        columns[3] = column;
                    }

                    //
                    // rcpBxiAllocDataSet.BOX
                    //
                    {
                        column = new Column();
                        column.setModel("RCP_BXI_ALLOC.BOX");
                        column.setEditable(false);
                        // Last slot; with it all twenty-six entries are set.
                        columns[25] = column;
                    }
                    rcpBxiAllocDataSet.setColumns(columns);
                }
                rcpBxiAllocDataSet.open();
                // Read-only and closed to insert, like rcpDtlAllocDataSet.
                rcpBxiAllocDataSet.setEditable(false);
                rcpBxiAllocDataSet.setEnableInsert(false);
            }

            //
            // rcpBxiAllocTdDataSet
            //
            {
                rcpBxiAllocTdDataSet = new TdDataSet();
                rcpBxiAllocTdDataSet.addDataChangeListener(new RcpBxiAllocTdDataSetDataChangeListener());
                rcpBxiAllocTdDataSet.setEnableInsert(false);
                rcpBxiAllocTdDataSet.addRowFilterListener(new RcpBxiAllocTdDataSetRowFilterListener());
                // Wraps rcpBxiAllocDataSet; the filter, data change, edit and load row listeners
                // act on the Td data set.
                rcpBxiAllocTdDataSet.setDataSet(rcpBxiAllocDataSet);
                rcpBxiAllocTdDataSet.addEditListener(new RcpBxiAllocTdDataSetEditListener());
                rcpBxiAllocTdDataSet.addLoadRowListener(new RcpBxiAllocTdDataSetLoadRowListener());
                rcpBxiAllocTdDataSet.open();
            }
        }

        //
        // this
        //
        {
            setTitle(DataModel.getDefault().getCaption("RECEIVING_ALLOCATE"));
            setResizable(true);
            setIconifiable(true);
            setMaximizable(true);
            setClosable(true);
            // Closing the frame does nothing by itself; the internal frame listener added next
            // decides what closing does.
            setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
            addInternalFrameListener(new ThisInternalFrameListener());
        }

        //
        // mainToolBar
        //
        {
            mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
            getContentPane().add(mainToolBar, BorderLayout.NORTH);
            {
                //
                // closeButton
                //
                {
                    closeButton = new JButton();
                    closeButton.setAction(closeAction);
                    // setAction copies the action's name onto the button, so the text is cleared
                    // afterwards to keep the toolbar icon-only; clearing before setAction would be
                    // undone.
                    closeButton.setText("");
                    mainToolBar.add(closeButton);
                }

                mainToolBar.addSeparator();

                //
                // lookupButton
                //
                {
                    lookupButton = new JButton();
                    lookupButton.setAction(refreshAction);
                    lookupButton.setText("");
                    mainToolBar.add(lookupButton);
                }

                mainToolBar.addSeparator();

                //
                // newButton
                //
                {
                    newButton = new JButton();
                    newButton.setAction(newAction);
                    newButton.setText("");
                    mainToolBar.add(newButton);
                }

                //
                // saveButton
                //
                {
                    saveButton = new JButton();
                    saveButton.setAction(saveAction);
                    saveButton.setText("");
                    mainToolBar.add(saveButton);
                }

                //
                // cancelButton
                //
                {
                    cancelButton = new JButton();
                    cancelButton.setAction(cancelAction);
                    cancelButton.setText("");
                    mainToolBar.add(cancelButton);
                }

                mainToolBar.addSeparator();

                //
                // removeButton
                //
                {
                    removeButton = new JButton();
                    removeButton.setAction(removeAction);
                    removeButton.setText("");
                    mainToolBar.add(removeButton);
                }

                mainToolBar.addSeparator();

                //
                // preprocessButton
                //
                {
                    preprocessButton = new JButton();
                    preprocessButton.setAction(preprocessAction);
                    preprocessButton.setText("");
                    mainToolBar.add(preprocessButton);
                }

                mainToolBar.addSeparator();

                //
                // generateButton
                //
                {
                    generateButton = new JButton();
                    generateButton.setAction(generateAction);
                    generateButton.setText("");
                    mainToolBar.add(generateButton);
                }

                mainToolBar.addSeparator();

                //
                // generateGrnCheckBox
                //
                {
                    // The caption is a format pattern with the GRN caption filled into its first
                    // placeholder.
                    generateGrnCheckBox = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption("GENERATE_OBJECT"),
                            DataModel.getDefault().getCaption("GRN")));
                    generateGrnCheckBox.addItemListener(new GenerateGrnCheckItemListener());
                    mainToolBar.add(generateGrnCheckBox);
                }

                //
                // grnProgressLabel
                //
                {
                    grnProgressLabel = new JLabel();
                    grnProgressLabel.setText(DataModel.getDefault().getLabel("GRN.PROGRESS"));
                    mainToolBar.add(grnProgressLabel);
                }

                //
                // progressCombo
                //
                {
                    progressCombo = new JComboBox();
                    mainToolBar.add(progressCombo);
                }

                mainToolBar.addSeparator();

                //
                // rcpLookupPanel
                //
                {
                    rcpLookupPanel = new JPanel();
                    GridBagLayout gbl_rcpLookupPanel = new GridBagLayout();
                    // The first column is a 5-pixel gap; the filler panel in it has weight 1.0 and
                    // pushes the label and combo to the right end of the toolbar.
                    gbl_rcpLookupPanel.columnWidths = new int[] { 5, 0, 0 };
                    rcpLookupPanel.setLayout(gbl_rcpLookupPanel);
                    mainToolBar.add(rcpLookupPanel);
                    {
                        //
                        // rcpLookupFillerPanel
                        //
                        {
                            rcpLookupFillerPanel = new JPanel();
                            rcpLookupFillerPanel.setLayout(new BorderLayout());
                            rcpLookupPanel.add(rcpLookupFillerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }

                        //
                        // rcpNumLabel
                        //
                        {
                            rcpNumLabel = new JLabel();
                            rcpNumLabel.setText(DataModel.getDefault().getLabel("RCP.RCP_NUM"));
                            rcpLookupPanel.add(rcpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }

                        //
                        // rcpNumCombo
                        //
                        {
                            rcpNumCombo = new JComboBox();
                            rcpNumCombo.addItemListener(new RcpLookupComboItemListener());
                            // A prototype of ten 'A' characters fixes the combo width no matter
                            // how long the receipt numbers in it are.
                            rcpNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
                            rcpLookupPanel.add(rcpNumCombo, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                    }
                }

                //
                // perspectiveButton
                //
                {
                    perspectiveButton = new JButton();
                    mainToolBar.add(perspectiveButton);
                    // setAction here comes after adding to the toolbar; the text is still cleared
                    // after it so the button stays icon-only.
                    perspectiveButton.setAction(perspectiveAction);
                    perspectiveButton.setText("");
                }

                //
                // perspectivePopupMenu
                //
                {
                    perspectivePopupMenu = new JPopupMenu();
                    {
                        //
                        // allocatingMenuItem
                        //
                        {
                            allocatingMenuItem = new JMenuItem();
                            allocatingMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
                            perspectivePopupMenu.add(allocatingMenuItem);
                            // Both menu items share one listener class, so it must tell the
                            // allocating and result views apart by the item that fired.
                            allocatingMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
                        }

                        //
                        // resultMenuItem
                        //
                        {
                            resultMenuItem = new JMenuItem();
                            resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
                            perspectivePopupMenu.add(resultMenuItem);
                            resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
                        }
                    }
                }
            }
        }

        //
        // mainSplitPane
        //
        {
            mainSplitPane = new JSplitPane();
            mainSplitPane.setOneTouchExpandable(true);
            mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            getContentPane().add(mainSplitPane, BorderLayout.CENTER);
            {
                //
                // headerPanel
                //
                {
                    headerPanel = new JPanel();
                    headerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
                            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                    mainSplitPane.setTopComponent(headerPanel);
                    {
                        GridBagLayout gbl_headerPanel = new GridBagLayout();
                        // Five-pixel gap columns between each label and field pair; labels sit at
                        // 1, 4, 7, 10 and fields at 2, 5, 8, 11, with the check box at 13.
                        gbl_headerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
                        // Rows 1 and 3 are 5-pixel gaps; the fields use rows 0 and 2.
                        gbl_headerPanel.rowHeights = new int[] { 0, 5, 0, 5 };
                        headerPanel.setLayout(gbl_headerPanel);
                        {
                            //
                            // warehNumLabel
                            //
                            {
                                warehNumLabel = new JLabel();
                                warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
                                // Only the warehouse number label is drawn in the active caption
                                // color.
                                warehNumLabel.setForeground(SystemColor.activeCaption);
                                headerPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // warehNumPanel
                            //
                            {
                                warehNumPanel = new JPanel();
                                warehNumPanel.setLayout(new BorderLayout());
                                headerPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                {
                                    //
                                    // warehNumField
                                    //
                                    {
                                        warehNumField = new JdbTextField();
                                        warehNumField.setColumns(8);
                                        warehNumField.setDataSet(masterDataSet);
                                        warehNumField.setColumnName("WAREH_NUM");
                                        warehNumPanel.add(warehNumField);
                                    }

                                    //
                                    // warehNumButton
                                    //
                                    {
                                        warehNumButton = new JdbButton();
                                        warehNumButton.setDataSet(masterDataSet);
                                        warehNumButton.setColumnName("WAREH_NUM");
                                        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
                                        warehNumButton.setIcon(new ImageIcon(
                                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                                        warehNumPanel.add(warehNumButton, BorderLayout.EAST);
                                    }
                                }
                            }

                            //
                            // warehNameLabel
                            //
                            {
                                warehNameLabel = new JLabel();
                                warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
                                headerPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // warehNameField
                            //
                            {
                                warehNameField = new JdbTextField();
                                warehNameField.setDataSet(masterDataSet);
                                warehNameField.setColumnName("WAREH_NAME");
                                warehNameField.setColumns(16);
                                warehNameField.setEditable(false);
                                headerPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivUnitNumLabel
                            //
                            {
                                delivUnitNumLabel = new JLabel();
                                delivUnitNumLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NUM"));
                                headerPanel.add(delivUnitNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivUnitNumPanel
                            //
                            {
                                delivUnitNumPanel = new JPanel();
                                delivUnitNumPanel.setLayout(new BorderLayout());
                                headerPanel.add(delivUnitNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                {
                                    //
                                    // delivUnitNumField
                                    //
                                    {
                                        delivUnitNumField = new JdbTextField();
                                        delivUnitNumField.setColumns(10);
                                        delivUnitNumField.setDataSet(masterDataSet);
                                        delivUnitNumField.setColumnName("DELIV_UNIT_NUM");
                                        delivUnitNumPanel.add(delivUnitNumField);
                                    }

                                    //
                                    // delivUnitNumButton
                                    //
                                    {
                                        delivUnitNumButton = new JdbButton();
                                        delivUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
                                        delivUnitNumButton.setDataSet(masterDataSet);
                                        delivUnitNumButton.setColumnName("DELIV_UNIT_NUM");
                                        delivUnitNumButton.setIcon(new ImageIcon(
                                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                                        delivUnitNumPanel.add(delivUnitNumButton, BorderLayout.EAST);
                                    }
                                }
                            }

                            //
                            // delivUnitNameLabel
                            //
                            {
                                delivUnitNameLabel = new JLabel();
                                delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
                                headerPanel.add(delivUnitNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivUnitNameField
                            //
                            {
                                delivUnitNameField = new JdbTextField();
                                delivUnitNameField.setDataSet(masterDataSet);
                                delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
                                delivUnitNameField.setColumns(16);
                                delivUnitNameField.setEditable(false);
                                headerPanel.add(delivUnitNameField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // bxiEnabledCheckBox
                            //
                            {
                                bxiEnabledCheckBox = new JdbCheckBox();
                                bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
                                bxiEnabledCheckBox.setDataSet(masterDataSet);
                                bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("RCP.BXI_ENABLED"));
                                // The check box writes "T" when checked and "F" when not into
                                // BXI_ENABLED, whose change listener reacts to the switch.
                                bxiEnabledCheckBox.setSelectedDataValue("T");
                                bxiEnabledCheckBox.setUnselectedDataValue("F");
                                headerPanel.add(bxiEnabledCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivWarehNumLabel
                            //
                            {
                                delivWarehNumLabel = new JLabel();
                                delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
                                headerPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivWarehNumPanel
                            //
                            {
                                delivWarehNumPanel = new JPanel();
                                delivWarehNumPanel.setLayout(new BorderLayout());
                                headerPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                {
                                    //
                                    // delivWarehField
                                    //
                                    {
                                        delivWarehField = new JdbTextField();
                                        delivWarehField.setDataSet(masterDataSet);
                                        delivWarehField.setColumnName("DELIV_WAREH_NUM");
                                        delivWarehNumPanel.add(delivWarehField);
                                    }

                                    //
                                    // delivWarehNumButton
                                    //
                                    {
                                        delivWarehNumButton = new JdbButton();
                                        delivWarehNumButton.setDataSet(masterDataSet);
                                        delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
                                        delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
                                        delivWarehNumButton.setIcon(new ImageIcon(
                                                getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                                        delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
                                    }
                                }
                            }

                            //
                            // delivWarehNameLabel
                            //
                            {
                                delivWarehNameLabel = new JLabel();
                                delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
                                headerPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            }

                            //
                            // delivWarehNameField
                            //
                            {
                                delivWarehNameField = new JdbTextField();
                                delivWarehNameField.setDataSet(masterDataSet);
                                delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
                                delivWarehNameField.setEditable(false);
                                headerPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                            }
                        }
                    }
                }

                //
                // mainTabbedPane
                //
                {
                    mainTabbedPane = new JTabbedPane();
                    mainSplitPane.setBottomComponent(mainTabbedPane);

                    //
                    // allocatingSplitPane
                    //
                    {
                        allocatingSplitPane = new JSplitPane();
                        allocatingSplitPane.setOneTouchExpandable(true);
                        allocatingSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                        mainTabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATING"), null, allocatingSplitPane, null);
                        {
                            //
                            // planPanel
                            //
                            planPanel = new JPanel();
                            planPanel.setLayout(new BorderLayout());
                            planPanel.setBorder(
                                    new TitledBorder(null, DataModel.getDefault().getCaption("PLAN"), TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION, null, null));
                            allocatingSplitPane.setTopComponent(planPanel);
                            {
                                //
                                // detailToolBar
                                //
                                {
                                    detailToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
                                    planPanel.add(detailToolBar, BorderLayout.NORTH);
                                    {
                                        //
                                        // receiveNewButton
                                        //
                                        {
                                            receiveNewButton = new JButton();
                                            detailToolBar.add(receiveNewButton);
                                            receiveNewButton.setAction(receiveNewAction);
                                            receiveNewButton.setText("");
                                        }

                                        //
                                        // receiveBatchButton
                                        //
                                        {
                                            receiveBatchButton = new JButton();
                                            detailToolBar.add(receiveBatchButton);
                                            receiveBatchButton.setAction(receiveBatchAction);
                                            receiveBatchButton.setText("");
                                        }

                                        //
                                        // receiveDeleteButton
                                        //
                                        {
                                            receiveDeleteButton = new JButton();
                                            detailToolBar.add(receiveDeleteButton);
                                            receiveDeleteButton.setAction(receiveDeleteAction);
                                            receiveDeleteButton.setText("");
                                        }

                                        //
                                        // receiveClearButton
                                        //
                                        {
                                            receiveClearButton = new JButton();
                                            detailToolBar.add(receiveClearButton);
                                            receiveClearButton.setAction(receiveClearAction);
                                            receiveClearButton.setText("");
                                        }

                                        detailToolBar.addSeparator();

                                        //
                                        // receiveAllocateButton
                                        //
                                        {
                                            receiveAllocateButton = new JButton();
                                            detailToolBar.add(receiveAllocateButton);
                                            receiveAllocateButton.setAction(receiveAllocateAction);
                                            receiveAllocateButton.setText("");
                                        }

                                        //
                                        // receiveAllocateAllButton
                                        //
                                        {
                                            receiveAllocateAllButton = new JButton();
                                            detailToolBar.add(receiveAllocateAllButton);
                                            receiveAllocateAllButton.setAction(receiveAllocateAllAction);
                                            receiveAllocateAllButton.setText("");
                                        }

                                        detailToolBar.addSeparator();

                                        //
                                        // receiveImportFromDcButton
                                        //
                                        {
                                            receiveImportFromDcButton = new JButton();
                                            receiveImportFromDcButton.setAction(receiveImportFromDcAction);
                                            receiveImportFromDcButton.setText("");
                                            detailToolBar.add(receiveImportFromDcButton);
                                        }

                                        detailToolBar.addSeparator();

                                        //
                                        // assisInputCheckBox
                                        //
                                        {
                                            assisInputCheckBox = new JCheckBox();
                                            assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
                                            assisInputCheckBox.addItemListener(new ReceiveAssisInputCheckItemListener());
                                            detailToolBar.add(assisInputCheckBox);
                                        }

                                        //
                                        // receiveSpreadedCheckBox
                                        //
                                        {
                                            receiveSpreadedCheckBox = new JCheckBox();
                                            receiveSpreadedCheckBox.addItemListener(new ReceiveSpreadedCheckItemListener());
                                            receiveSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                                            detailToolBar.add(receiveSpreadedCheckBox);
                                        }

                                        //
                                        // receiveFooterCheckBox
                                        //
                                        {
                                            receiveFooterCheckBox = new JCheckBox();
                                            receiveFooterCheckBox.addItemListener(new ReceiveDataFooterCheckItemListener());
                                            receiveFooterCheckBox.setText(DataModel.getDefault().getCaption("FOOTER"));
                                            detailToolBar.add(receiveFooterCheckBox);
                                        }
                                    }
                                }

                                //
                                // receiveScrollPane
                                //
                                {
                                    receiveScrollPane = new TableScrollPane();
                                    planPanel.add(receiveScrollPane);
                                    {
                                        //
                                        // receiveTable
                                        //
                                        receiveTable = new JdbTable();
                                        receiveTable.setName("receiveTable");
                                        receiveTable.setDataSet(rcpDtlDataSet);
                                        receiveScrollPane.setViewportView(receiveTable);
                                        // Preferred size is 30 rows wide and 8 rows tall in row
                                        // heights; with a row height of 16 that is 480 by 128
                                        // pixels.
                                        receiveScrollPane.setPreferredSize(new Dimension(receiveTable.getRowHeight() * 30, receiveTable.getRowHeight() * 8));
                                    }
                                }

                                //
                                // receiveSouthPanel
                                //
                                {
                                    receiveSouthPanel = new JPanel();
                                    receiveSouthPanel.setLayout(new BorderLayout());
                                    planPanel.add(receiveSouthPanel, BorderLayout.SOUTH);
                                    {
                                        //
                                        // assisInputPanel
                                        //
                                        {
                                            assisInputPanel = new JPanel();
                                            // Cards are added under their component names, so
                                            // showing a card must use the same names the panels
                                            // are given.
                                            assisInputPanel.setLayout(cardLayout = new CardLayout());
                                            receiveSouthPanel.add(assisInputPanel, BorderLayout.NORTH);
                                            {
                                                //
                                                // productInputPanel
                                                //
                                                productInputPanel = new ProductInputPanel();
                                                productInputPanel.setName("receiveProductInputPanel");
                                                assisInputPanel.add(productInputPanel, productInputPanel.getName());
                                            }

                                            {
                                                //
                                                // productBxiInputPanel
                                                //
                                                productBxiInputPanel = new ProductBxiInputPanel();
                                                productBxiInputPanel.setName("receiveProductBxiInputPanel");
                                                assisInputPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
                                            }
                                            // Hidden until assistance input is switched on by its
                                            // check box.
                                            assisInputPanel.setVisible(false);
                                        }

                                        //
                                        // footerPanel
                                        //
                                        {
                                            footerPanel = new JPanel();
                                            GridBagLayout gbl_footerPanel = new GridBagLayout();
                                            gbl_footerPanel.rowHeights = new int[] { 5, 0, 5 };
                                            gbl_footerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
                                            footerPanel.setLayout(gbl_footerPanel);
                                            receiveSouthPanel.add(footerPanel, BorderLayout.CENTER);

                                            // The footer with totals and line count stays hidden
                                            // until the footer check box is ticked.
                                            footerPanel.setVisible(false);
                                            {
                                                //
                                                // totalRcvQtyCaptionLabel
                                                //
                                                {
                                                    totalRcvQtyCaptionLabel = new JLabel();
                                                    footerPanel.add(totalRcvQtyCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    totalRcvQtyCaptionLabel.setText(MessageFormat
                                                            .format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                                                                    DataModel.getDefault().getLabel("RCP_DTL.RCV_QTY")));
                                                }

                                                //
                                                // totalRcvQtyLabel
                                                //
                                                {
                                                    totalRcvQtyLabel = new JdbLabel();
                                                    totalRcvQtyLabel.setDataSet(rcpDtlDataSet);
                                                    totalRcvQtyLabel.setColumnName("TTL_RCV_QTY");
                                                    footerPanel.add(totalRcvQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    // Shows 0 until the bound TTL_RCV_QTY total supplies
                                                    // a value.
                                                    totalRcvQtyLabel.setText("0");
                                                }

                                                //
                                                // totalAllocQtyCaptionLabel
                                                //
                                                {
                                                    totalAllocQtyCaptionLabel = new JLabel();
                                                    footerPanel.add(totalAllocQtyCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    totalAllocQtyCaptionLabel.setText(MessageFormat
                                                            .format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                                                                    DataModel.getDefault().getLabel("RCP_DTL.ALLOC_QTY")));
                                                }

                                                //
                                                // totalAllocQtyLabel
                                                //
                                                {
                                                    totalAllocQtyLabel = new JdbLabel();
                                                    totalAllocQtyLabel.setDataSet(rcpDtlDataSet);
                                                    totalAllocQtyLabel.setColumnName("TTL_ALLOC_QTY");
                                                    footerPanel.add(totalAllocQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    // Shows 0 until the bound TTL_ALLOC_QTY total
                                                    // supplies a value.
                                                    totalAllocQtyLabel.setText("0");
                                                }

                                                //
                                                // footerFillerPanel
                                                //
                                                {
                                                    footerFillerPanel = new JPanel();
                                                    footerPanel.add(footerFillerPanel, new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                }

                                                //
                                                // lineCountCaptionLabel
                                                //
                                                {
                                                    lineCountCaptionLabel = new JLabel();
                                                    footerPanel.add(lineCountCaptionLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                                                }

                                                //
                                                // lineCountLabel
                                                //
                                                {
                                                    lineCountLabel = new JLabel();
                                                    footerPanel.add(lineCountLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
                                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                    lineCountLabel.setText("0");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //
                        // destinationPanel
                        //
                        {
                            destinationPanel = new JPanel();
                            GridBagLayout gbl_destinationPanel = new GridBagLayout();
                            destinationPanel.setLayout(gbl_destinationPanel);
                            destinationPanel.setBorder(new TitledBorder(null,
                                    DataModel.getDefault().getCaption("DESTINATION").substring(0, 2), TitledBorder.DEFAULT_JUSTIFICATION,
                                    TitledBorder.DEFAULT_POSITION, null, null));
                            allocatingSplitPane.setBottomComponent(destinationPanel);
                            {
                                //
                                // destinationToolBar
                                //
                                {
                                    destinationToolBar = new JToolBar(DataModel.getDefault().getCaption("DESTINATION"));
                                    destinationPanel.add(destinationToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                    {
                                        //
                                        // dtlAllocDeleteButton
                                        //
                                        {
                                            dtlAllocDeleteButton = new JButton();
                                            destinationToolBar.add(dtlAllocDeleteButton);
                                            dtlAllocDeleteButton.setAction(dtlAllocDeleteAction);
                                            dtlAllocDeleteButton.setText("");
                                        }

                                        //
                                        // dtlAllocClearButton
                                        //
                                        {
                                            dtlAllocClearButton = new JButton();
                                            destinationToolBar.add(dtlAllocClearButton);
                                            dtlAllocClearButton.setAction(dtlAllocClearAction);
                                            dtlAllocClearButton.setText("");
                                        }

                                        destinationToolBar.addSeparator();

                                        //
                                        // pucCheckBox
                                        //
                                        {
                                            pucCheckBox = new JCheckBox();
                                            destinationToolBar.add(pucCheckBox);
                                            pucCheckBox.setSelected(false);
                                            pucCheckBox.setText(DataModel.getDefault().getCaption("PUC"));
                                        }

                                        //
                                        // puoCheckBox
                                        //
                                        {
                                            puoCheckBox = new JCheckBox();
                                            destinationToolBar.add(puoCheckBox);
                                            puoCheckBox.setSelected(false);
                                            puoCheckBox.setText(DataModel.getDefault().getCaption("PUO"));
                                        }

                                        //
                                        // srcCheckBox
                                        //
                                        {
                                            srcCheckBox = new JCheckBox();
                                            destinationToolBar.add(srcCheckBox);
                                            srcCheckBox.setSelected(false);
                                            srcCheckBox.setText(DataModel.getDefault().getCaption("SRC"));
                                        }

                                        destinationToolBar.addSeparator();

                                        //
                                        // destinationSpreadedCheckBox
                                        //
                                        {
                                            destinationSpreadedCheckBox = new JCheckBox();
                                            destinationSpreadedCheckBox.addItemListener(new DestinationSpreadedCheckItemListener());
                                            destinationSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                                            destinationToolBar.add(destinationSpreadedCheckBox);
                                        }
                                    }
                                }

                                //
                                // destinationTablePanel
                                //
                                {
                                    destinationTablePanel = new JPanel();
                                    destinationTablePanel.setLayout(new BorderLayout());
                                    destinationPanel.add(destinationTablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D,
                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                                    {
                                        //
                                        // destinationScrollPane
                                        //
                                        {
                                            destinationScrollPane = new TableScrollPane();
                                            destinationTablePanel.add(destinationScrollPane, BorderLayout.CENTER);
                                            {
                                                //
                                                // destinationTable
                                                //
                                                destinationTable = new JdbTable();
                                                destinationTable.setName("destinationTable");
                                                destinationTable.setDataSet(dtlAllocDataSet);
                                                destinationScrollPane.setViewportView(destinationTable);
                                                // Six rows tall against the plan table's eight; with
                                                // a row height of 16 that is 480 by 96 pixels.
                                                destinationScrollPane.setPreferredSize(new Dimension(destinationTable.getRowHeight() * 30,
                                                        destinationTable.getRowHeight() * 6));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //
                    // resultPanel
                    //
                    {
                        resultPanel = new JPanel();
                        GridBagLayout gbl_resultPanel = new GridBagLayout();
                        resultPanel.setLayout(gbl_resultPanel);
                        mainTabbedPane.addTab(
                                MessageFormat.format(DataModel.getDefault().getCaption("RESULT_OF"),
                                        DataModel.getDefault().getCaption("ALLOCATE")),
                                null, resultPanel, null);
                        {
                            //
                            // resultToolBar
                            //
                            {
                                resultToolBar = new JToolBar(DataModel.getDefault().getCaption("RESULT"));
                                resultPanel.add(resultToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                {
                                    //
                                    // resultDeleteButton
                                    //
                                    {
                                        resultDeleteButton = new JButton();
                                        resultToolBar.add(resultDeleteButton);
                                        resultDeleteButton.setAction(resultDeleteAction);
                                        resultDeleteButton.setText("");
                                    }

                                    //
                                    // resultClearButton
                                    //
                                    {
                                        resultClearButton = new JButton();
                                        resultToolBar.add(resultClearButton);
                                        resultClearButton.setAction(resultClearAction);
                                        resultClearButton.setText("");
                                    }

                                    resultToolBar.addSeparator();

                                    //
                                    // resultShieldCheckBox
                                    //
                                    {
                                        resultShieldCheckBox = new JCheckBox();
                                        resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
                                        resultShieldCheckBox.addItemListener(new ResultShieldItemListener());
                                        resultToolBar.add(resultShieldCheckBox);
                                    }

                                    //
                                    // resultSpreadedCheckBox
                                    //
                                    {
                                        resultSpreadedCheckBox = new JCheckBox();
                                        resultSpreadedCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
                                        resultSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                                        resultToolBar.add(resultSpreadedCheckBox);
                                    }
                                }
                            }

                            //
                            // resultListPanel
                            //
                            {
                                resultListPanel = new JPanel();
                                resultListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                                resultListPanel.setLayout(new BorderLayout());
                                // Weight y 1.0 makes the result list take all spare height; the
                                // toolbar, shield panel and bottom panel keep their preferred
                                // heights.
                                resultPanel.add(resultListPanel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                                {
                                    //
                                    // resultScrollPane
                                    //
                                    {
                                        resultScrollPane = new TableScrollPane();
                                        resultListPanel.add(resultScrollPane, BorderLayout.CENTER);
                                        {
                                            //
                                            // resultTable
                                            //
                                            resultTable = new JdbTable();
                                            resultTable.setName("resultTable");
                                            resultTable.setDataSet(rcpDtlAllocDataSet);
                                            resultScrollPane.setViewportView(resultTable);
                                            resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 30, resultTable.getRowHeight() * 15));
                                        }
                                    }
                                }
                            }

                            //
                            // resultShieldPanel
                            //
                            {
                                resultShieldPanel = new DataSetFilterPanel();
                                resultShieldPanel.setName("resultShieldPanel");
                                // Placed at grid row 3 with row 2 left empty; it stays hidden
                                // until the shield check box shows it.
                                resultPanel.add(resultShieldPanel, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                resultShieldPanel.setBorder(new TitledBorder(null,
                                        DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                                resultShieldPanel.setVisible(false);
                            }

                            //
                            // resultBottomPanel
                            //
                            {
                                resultBottomPanel = new JPanel();
                                resultPanel.add(resultBottomPanel, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                resultBottomPanel.setLayout(new BorderLayout());
                                {
                                    //
                                    // resultBottomFillerPanel
                                    //
                                    {
                                        resultBottomFillerPanel = new JPanel();
                                        resultBottomPanel.add(resultBottomFillerPanel);
                                    }

                                    //
                                    // rowCountPanel
                                    //
                                    {
                                        rowCountPanel = new JPanel();
                                        resultBottomPanel.add(rowCountPanel, BorderLayout.EAST);
                                        {
                                            GridBagLayout gbl_rowCountPanel = new GridBagLayout();
                                            gbl_rowCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
                                            gbl_rowCountPanel.rowHeights = new int[] { 5, 0, 5 };
                                            rowCountPanel.setLayout(gbl_rowCountPanel);
                                            {
                                                //
                                                // rowCountCaptionLabel
                                                //
                                                {
                                                    rowCountCaptionLabel = new JLabel();
                                                    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
                                                    rowCountPanel.add(rowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                }

                                                //
                                                // rowCountLabel
                                                //
                                                {
                                                    // A JdbLabel with no data set bound, so its text is
                                                    // only what code sets; it starts at 0.
                                                    rowCountLabel = new JdbLabel();
                                                    rowCountLabel.setText("0");
                                                    rowCountPanel.add(rowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                                                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //
        // contentPanel
        //
        {
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            // The content panel is empty and takes the south edge of the frame.
            getContentPane().add(contentPanel, BorderLayout.SOUTH);
        }
    }
}
