package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class DocumentAllocatingFrame extends FunctionFrame {
    /**
     * Held in a field rather than created inline, so this single listener instance is the one
     * registered on stockDataSet.
     */
    private StockDataSetNavigationListener stockNavigationListener = new StockDataSetNavigationListener();
    /**
     * The bundle is looked up as "<this package>.Res", so it must sit beside this class under that
     * exact name; a missing bundle fails class initialisation.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(DocumentAllocatingFrame.class.getPackage().getName()
                    + ".Res");
    private JPanel summaryFillerPanel;
    private JdbLabel allocQtySumLabel;
    private JLabel allocQtyCaption;
    private JdbLabel allocValLabel;
    private JLabel allocValCaption;
    private JPanel summaryPanel;
    private JPanel allocSouthPanel;
    private ButtonGroup allocModeGroup;
    private JRadioButton allocByAvlRadio;
    private DataSetFilterPanel shieldPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel stockFillerPanel;
    private JdbTable stockTable;
    private JLabel stockLineCountValue;
    private JLabel stockLineCountCaption;
    private JPanel stockSouthPanel;
    private TableScrollPane stockScrollPane;
    private JdbTable allocTable;
    private JLabel allocLineCountValue;
    private JLabel allocLineCountCaption;
    private JPanel allocCountPanel;
    private TableScrollPane allocScrollPane;
    private TableScrollPane allocDtlScrollPane;
    private JdbTable allocDtlTable;
    private JdbTable taskTable;
    private TableScrollPane taskScrollPane;
    private JPanel allocPanel;
    private JPanel allocDetailPanel;
    private JPanel stockPanel;
    private JPanel infoPanel;
    private JSplitPane contentSplitPane;
    private JSplitPane allocSplitPane;
    private JCheckBox spreadCheckBox;
    private JPanel layoutSpacerPanel;
    private JPanel layoutPanel;
    private JLabel layoutCaption;
    private JRadioButton splitVerticalRadio;
    private JRadioButton horizontalLayoutRadio;
    private ButtonGroup splitModeGroup;
    private JCheckBox shieldCheckBox;
    private JCheckBox assistInfoCheckBox;
    private JCheckBox stockCheckBox;
    private JCheckBox valueCheckBox;
    private JCheckBox qtyAcblOnlyCheckBox;
    private JCheckBox columnModeCheckBox;
    private JRadioButton allocByScaleRadio;
    private JRadioButton allocBySeqRadio;
    private JRadioButton allocByReqdRadio;
    private JButton allocButton;
    private JButton splitButton;
    private JButton shieldButton;
    private JButton unShieldButton;
    private JButton shrinkButton;
    private JToolBar allocToolBar;
    private JPanel taskPanel;
    private JPanel contentPanel;
    private JButton closeButton;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton refreshButton;
    private JButton taskButton;
    private JButton checkButton;
    private JButton confirmButton;
    private JButton redoButton;
    private JButton validateCaButton;
    private JCheckBox precheckCheckBox;
    private JPanel southPanel;
    private JSplitPane mainSplitPane;
    private JToolBar mainToolBar;
    private CaInfoPanel caInfoPanel;
    private JCheckBox caCheckBox;
    private JdbLabel cntrQtyLabel;
    private JLabel cntrQtyCaption;
    private JdbLabel cntrValLabel;
    private JLabel cntrValCaption;
    private JdbLabel taskQtyLabel;
    private JLabel taskQtyCaption;
    private JdbLabel taskValLabel;
    private JLabel taskValCaption;
    private JCheckBox qtyMetCheckBox;
    private JCheckBox fullSpecCheckBox;
    private JCheckBox qtyExcessCheckBox;
    private JLabel groupCaption;
    private JComboBox groupCombo;
    private StorageDataSet masterDataSet;
    private StorageDataSet allocDtlDataSet;
    private StorageDataSet docTypeCodeDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet capacitySet;
    private StorageDataSet delivMthdDataSet;
    private StorageDataSet stockDataSet;
    private TdDataSet stockTdDataSet;
    private StorageDataSet astDataSet;
    private TdDataSet astTdDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet dtlAllocTdDataSet;
    private TdDataSet altDataView;
    private StorageDataSet blockDocSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet allocModeSet;
    private StorageDataSet tempDataSet;
    private StorageDataSet sourceDataSet;
    private StorageDataSet dtlAllocViewDataSet;
    private TdDataSet allocTdDataSet2;
    private StorageDataSet blockPcSet;
    private TdDataSet mergedAllocTdDataSet;
    private ValidateCaAction validateCaAction = new ValidateCaAction();
    private CloseAction closeAction = new CloseAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private CheckAction checkAction = new CheckAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private AllocAction allocAction = new AllocAction();
    private SplitAction splitAction = new SplitAction();
    private RefreshAction refreshAction = new RefreshAction();
    private ShieldAction shieldAction = new ShieldAction();
    private UnShieldAction unShieldAction = new UnShieldAction();
    private ShrinkAction shrinkAction = new ShrinkAction();
    private TaskAction taskAction = new TaskAction();
    private boolean loaded = false;

    /**
     * Reacts to both selection and deselection, since the event state is not checked. The sort is
     * cleared only when there is more than one edition and extra columns are set. The data set
     * cleared depends on the assorted flag.
     */
    private class AllocByAvlRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // All four tests must hold, so null or empty editions or extraColumns leave the
            // current sort alone.
            if (editions != null && editions.length > 1
                    && extraColumns != null && extraColumns.length() > 0) {
                (assorted ? allocTdDataSet : allocDataSet).setSort(null);
            }
        }
    }

    /**
     * Keeps the assistance panel's visibility equal to the check box on every change, in both
     * directions.
     */
    private class AssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
        }
    }

    /**
     * Builds every data set before the Swing components. Later steps clone column structures and
     * bind tables to these sets, so the order of the blocks matters.
     */
    private void initComponents() throws Exception {
        docTypeCodeDataSet = new StorageDataSet();
        tempDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        delivMthdDataSet = new StorageDataSet();
        allocDtlDataSet = new StorageDataSet();
        altDataView = new TdDataSet();
        masterDataSet = new StorageDataSet();
        allocModeSet = new StorageDataSet();
        sourceDataSet = new StorageDataSet();
        dtlAllocViewDataSet = new StorageDataSet();
        blockPcSet = new StorageDataSet();
        Column column = new Column();
        // Columns marked this way carry ids or codes the lookups need but that are not meant for
        // display.
        column.setVisible(0);
        column.setModel("DOC.DOC_TYPE");
        Column column1 = new Column();
        // Shows the description for DOC_TYPE by looking up CODE in docTypeCodeDataSet. That set
        // has no rows until it is filled, so descriptions stay empty until then.
        column1.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
        column1.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column column2 = new Column();
        column2.setModel("DOC.DOC_NUM");
        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
        Column column4 = new Column();
        column4.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column column5 = new Column();
        column5.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
        Column column7 = new Column();
        column7.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column column8 = new Column();
        column8.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column column9 = new Column();
        column9.setModel("ADM_UNIT.RCV_FSCL_UNIT_ID");
        column9.setVisible(0);
        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("JOB_DOC.JOB_DOC_TYPE");
        Column column11 = new Column();
        // Shares docTypeCodeDataSet with the document type lookup, keyed by JOB_DOC_TYPE instead.
        column11.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
        column11.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
        Column column12 = new Column();
        column12.setModel("JOB_DOC.JOB_DOC_NUM");
        Column column13 = new Column();
        column13.setModel("PSC.DOC_DATE");
        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("PSC.DELIV_MTHD");
        Column column15 = new Column();
        column15.setPickList(new PickListDescriptor(delivMthdDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"DELIV_MTHD"}, "DESCRIPTION", true));
        column15.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
        Column column16 = new Column();
        column16.setModel("PSC.DELIV_PSTD");
        Column column17 = new Column();
        column17.setModel("PSC.DELIV_PVN");
        Column column18 = new Column();
        column18.setModel("PSC.DELIV_CTY");
        Column column19 = new Column();
        column19.setModel("PSC.DELIV_DIST");
        Column column20 = new Column();
        column20.setModel("PSC.DELIV_ADDR");
        // Delivery address editing goes through a custom edit listener rather than plain text
        // entry.
        column20.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
        Column column21 = new Column();
        column21.setModel("PSC.RCVR_NAME");
        Column column22 = new Column();
        column22.setModel("PSC.RCVR_TEL_NUM");
        Column column23 = new Column();
        column23.setModel("PSC.REMARKS");
        // Order in this array is the column order of the task table. column2 is deliberately
        // placed before column1.
        masterDataSet.setColumns(new Column[]{column, column2, column1, column3, column4, column5, column6, column7, column8,
                column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
                column19, column20, column21, column22, column23});
        // Row moves in the task list are handled by this listener, so it must be registered before
        // the set is opened and bound to taskTable.
        masterDataSet.addNavigationListener(new TaskDataSetNavigationListner());
        masterDataSet.open();
        // Must run after setColumns and open on masterDataSet. Cloning earlier would copy an empty
        // structure. The clone is read-only and refuses deletes.
        sourceDataSet = masterDataSet.cloneDataSetStructure();
        sourceDataSet.setEditable(false);
        sourceDataSet.setEnableDelete(false);
        sourceDataSet.open();
        colorDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        capacitySet = new StorageDataSet();
        stockDataSet = new StorageDataSet();
        // stockNavigationListener is the field instance, added before open so it sees the first
        // row moves.
        stockDataSet.addNavigationListener(stockNavigationListener);
        stockDataSet.addRowFilterListener(new StockDataSetRowFilterListener());
        Column column24 = new Column();
        column24.setVisible(0);
        column24.setModel("PRODUCT.PROD_ID");
        Column column25 = new Column();
        column25.setModel("PRODUCT.PROD_CODE");
        Column column26 = new Column();
        column26.setVisible(0);
        column26.setModel("PROD_CLS.PROD_CLS_ID");
        Column column27 = new Column();
        column27.setVisible(0);
        column27.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column28 = new Column();
        column28.setModel("PROD_CLS.PROD_NAME");
        Column column29 = new Column();
        column29.setModel("PROD_CLS.PROD_CAT_ID");
        column29.setVisible(0);
        Column column30 = new Column();
        column30.setModel("PROD_CAT.PROD_CAT_NAME");
        column30.setEditable(false);
        Column column31 = new Column();
        column31.setModel("PROD_CLS.SEASON");
        column31.setVisible(0);
        column31.setEditable(false);
        Column column32 = new Column();
        column32.setEditable(false);
        // Calc type 3 makes this a lookup column filled from the pick list, not stored data.
        // SEASON must be present in the same set for the lookup to resolve.
        column32.setCalcType(3);
        column32.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SEASON"}, "DESCRIPTION", true));
        column32.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column column33 = new Column();
        column33.setVisible(0);
        column33.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column34 = new Column();
        column34.setVisible(0);
        column34.setModel("PROD_CLS.QTY_DIGIT");
        Column column35 = new Column();
        column35.setVisible(0);
        column35.setModel("PRODUCT.COLOR_ID");
        Column column36 = new Column();
        column36.setCalcType(3);
        // COLOR_CODE and COLOR_NAME both resolve from colorDataSet through COLOR_ID, so COLOR_ID
        // must stay in the column list.
        column36.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column36.setModel("COLOR.COLOR_CODE");
        Column column37 = new Column();
        column37.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        column37.setModel("COLOR.COLOR_NAME");
        Column column38 = new Column();
        column38.setVisible(0);
        column38.setModel("PRODUCT.EDITION");
        Column column39 = new Column();
        column39.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        column39.setModel("SYS_CODE_DESC.EDITION_DESC");
        Column column40 = new Column();
        column40.setVisible(0);
        column40.setModel("PROD_CLS.MKT_GRD");
        Column column41 = new Column();
        column41.setVisible(0);
        column41.setModel("PRODUCT.SPEC_ID");
        Column column42 = new Column();
        // The three SPEC lookups all key on SPEC_ID against capacitySet.
        column42.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column42.setVisible(0);
        column42.setModel("SPEC.SPEC_CODE");
        Column column43 = new Column();
        column43.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column43.setVisible(0);
        column43.setModel("SPEC.SPEC_NUM");
        Column column44 = new Column();
        column44.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        column44.setModel("SPEC.SPEC_NAME");
        Column column45 = new Column();
        column45.setModel("B$WAREH_STK.STK_ON_HAND");
        Column column46 = new Column();
        column46.setModel("B$WAREH_STK.QTY_CMTD");
        Column column47 = new Column();
        column47.setModel("B$WAREH_STK.QTY_ACBL");
        Column column48 = new Column();
        column48.setModel("ADM_UNIT.TASK_QTY");
        Column column49 = new Column();
        column49.setModel("ADM_UNIT.ALLOC_QTY");
        // column33 (SPEC_GRP_ID) is placed ahead of column28, so array order, not declaration
        // order, sets the stock table layout.
        stockDataSet.setColumns(new Column[]{column24, column25, column26, column27, column33, column28, column29, column30,
                column31, column32, column34, column35, column36, column37, column38, column39, column40, column41,
                column42, column43, column44, column45, column46, column47, column48, column49});
        stockDataSet.open();
        stockTdDataSet = new TdDataSet();
        // stockTdDataSet gets its listeners here but no data set yet. It is attached to data
        // elsewhere.
        stockTdDataSet.addNavigationListener(new StockTdDataSetNavigationListener());
        stockTdDataSet.addRowFilterListener(new StockTdDataSetRowFilterListener());
        allocDataSet = new StorageDataSet();
        // Filter and navigation listeners go on before open so the first load is filtered.
        allocDataSet.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
        allocDataSet.addNavigationListener(new DtlAllocDataSetNavigationListener());
        Column column50 = new Column();
        column50.setVisible(0);
        column50.setModel("DOC.DOC_TYPE");
        Column column51 = new Column();
        column51.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
        column51.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        column51.setEditable(false);
        Column column52 = new Column();
        column52.setModel("DOC.DOC_NUM");
        column52.setEditable(false);
        Column column53 = new Column();
        column53.setVisible(0);
        column53.setModel("JOB_DOC.JOB_DOC_TYPE");
        Column column54 = new Column();
        column54.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
        column54.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
        column54.setEditable(false);
        Column column55 = new Column();
        column55.setVisible(0);
        column55.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
        Column column56 = new Column();
        column56.setModel("JOB_DOC.JOB_DOC_NUM");
        column56.setEditable(false);
        Column column57 = new Column();
        column57.setVisible(0);
        column57.setModel("PSO.PROGRESS");
        Column column58 = new Column();
        column58.setVisible(0);
        column58.setModel("PSC.SPL_ENABLED");
        column58.setEditable(false);
        Column column59 = new Column();
        column59.setVisible(0);
        column59.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
        Column column60 = new Column();
        column60.setModel("RCV_UNIT.RCV_UNIT_NUM");
        column60.setEditable(false);
        Column column61 = new Column();
        column61.setModel("RCV_UNIT.RCV_UNIT_NAME");
        column61.setEditable(false);
        Column column62 = new Column();
        column62.setVisible(0);
        column62.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
        Column column63 = new Column();
        column63.setModel("RCV_WAREH.RCV_WAREH_NUM");
        column63.setEditable(false);
        Column column64 = new Column();
        column64.setModel("RCV_WAREH.RCV_WAREH_NAME");
        column64.setEditable(false);
        Column column65 = new Column();
        column65.setVisible(0);
        column65.setModel("PRODUCT.PROD_ID");
        Column column66 = new Column();
        column66.setModel("PRODUCT.PROD_CODE");
        column66.setVisible(0);
        // A change to PROD_CODE on an allocation row triggers this listener even though the column
        // is hidden and read-only to the user.
        column66.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        column66.setEditable(false);
        Column column67 = new Column();
        column67.setVisible(0);
        column67.setModel("PROD_CLS.PROD_CLS_ID");
        Column column68 = new Column();
        column68.setVisible(0);
        column68.setModel("PROD_CLS.PROD_CLS_CODE");
        column68.setEditable(false);
        Column column69 = new Column();
        column69.setModel("PROD_CLS.PROD_NAME");
        column69.setEditable(false);
        column69.setVisible(0);
        Column column70 = new Column();
        column70.setModel("PROD_CLS.PROD_CAT_ID");
        column70.setVisible(0);
        Column column71 = new Column();
        column71.setModel("PROD_CAT.PROD_CAT_NAME");
        column71.setEditable(false);
        column71.setVisible(0);
        Column column72 = new Column();
        column72.setModel("PROD_CLS.SEASON");
        column72.setVisible(0);
        column72.setEditable(false);
        Column column73 = new Column();
        column73.setEditable(false);
        column73.setVisible(0);
        column73.setCalcType(3);
        column73.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SEASON"}, "DESCRIPTION", true));
        column73.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column column74 = new Column();
        column74.setVisible(0);
        column74.setModel("PROD_CLS.MKT_GRD");
        Column column75 = new Column();
        column75.setVisible(0);
        column75.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column76 = new Column();
        column76.setVisible(0);
        column76.setModel("PROD_CLS.QTY_DIGIT");
        Column column77 = new Column();
        column77.setVisible(0);
        column77.setModel("PRODUCT.COLOR_ID");
        Column column78 = new Column();
        column78.setCalcType(3);
        column78.setVisible(0);
        column78.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column78.setModel("COLOR.COLOR_CODE");
        column78.setEditable(false);
        Column column79 = new Column();
        column79.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        column79.setModel("COLOR.COLOR_NAME");
        column79.setVisible(0);
        column79.setEditable(false);
        Column column80 = new Column();
        column80.setVisible(0);
        column80.setModel("PRODUCT.EDITION");
        Column column81 = new Column();
        column81.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        column81.setModel("SYS_CODE_DESC.EDITION_DESC");
        column81.setEditable(false);
        column81.setVisible(0);
        Column column82 = new Column();
        column82.setVisible(0);
        column82.setModel("PRODUCT.SPEC_ID");
        Column column83 = new Column();
        column83.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column83.setVisible(0);
        column83.setModel("SPEC.SPEC_CODE");
        column83.setEditable(false);
        Column column84 = new Column();
        column84.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column84.setVisible(0);
        column84.setModel("SPEC.SPEC_NUM");
        column84.setEditable(false);
        Column column85 = new Column();
        column85.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        column85.setModel("SPEC.SPEC_NAME");
        column85.setEditable(false);
        column85.setVisible(0);
        Column column86 = new Column();
        column86.setModel("PSC.REQD_DATE");
        column86.setEditable(false);
        Column column87 = new Column();
        column87.setEditable(false);
        column87.setModel("B$WAREH_STK.STK_ON_HAND");
        Column column88 = new Column();
        column88.setEditable(false);
        column88.setModel("B$WAREH_STK.QTY_CMTD");
        Column column89 = new Column();
        column89.setEditable(false);
        column89.setModel("B$WAREH_STK.QTY_ACBL");
        Column column90 = new Column();
        column90.setEditable(false);
        column90.setModel("ADM_UNIT.CNTR_QTY");
        Column column91 = new Column();
        column91.setEditable(false);
        column91.setModel("ADM_UNIT.CNTR_VAL");
        Column column92 = new Column();
        column92.setEditable(false);
        column92.setModel("ADM_UNIT.TASK_QTY");
        Column column93 = new Column();
        column93.setEditable(false);
        column93.setModel("ADM_UNIT.TASK_VAL");
        Column column94 = new Column();
        column94.setModel("ADM_UNIT.ALLOC_QTY");
        // ALLOC_QTY is the only editable quantity in this set. Edits to it pass through this
        // listener, and the aggregates below recompute from it.
        column94.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListner());
        Column column95 = new Column();
        column95.setModel("ADM_UNIT.ALLOC_VAL");
        column95.setEditable(false);
        Column column96 = new Column();
        column96.setModel("ADM_UNIT.UNIT_PRICE");
        column96.setVisible(0);
        Column column97 = new Column();
        column97.setModel("ADM_UNIT.DISC_RATE");
        column97.setVisible(0);
        Column column98 = new Column();
        column98.setModel("ADM_UNIT.FNL_PRICE");
        column98.setEditable(false);
        Column column99 = new Column();
        column99.setModel("PROD_CLS.LST_PRICE");
        column99.setEditable(false);
        Column column100 = new Column();
        column100.setModel("ADM_UNIT.TAX_RATE");
        column100.setVisible(0);
        Column column101 = new Column();
        column101.setModel("ADM_UNIT.MK_UNIT_PRICE");
        column101.setVisible(0);
        Column column102 = new Column();
        column102.setModel("ADM_UNIT.REMARKS");
        // Named DTL_RMK so code and bindings refer to the row remark by this name, not by REMARKS.
        column102.setColumnName("DTL_RMK");
        Column column103 = new Column();
        column103.setModel("COL_MDL.DEC_QTY");
        column103.setColumnName("TTL_TASK_QTY");
        column103.setVisible(0);
        // Calc type 2 is an aggregate. Grouped by PROD_ID, every row carries the total for its
        // product. Example: rows for one product with TASK_QTY 3 and 5 both show TTL_TASK_QTY 8.
        column103.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "TASK_QTY", new SumAggOperator()));
        column103.setCalcType(2);
        Column column104 = new Column();
        column104.setModel("COL_MDL.DEC_QTY");
        column104.setColumnName("TTL_ALLOC_QTY");
        column104.setVisible(0);
        // Same grouping as TTL_TASK_QTY, summing ALLOC_QTY per product. Comparing the two per
        // product gives the remaining quantity.
        column104.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "ALLOC_QTY", new SumAggOperator()));
        column104.setCalcType(2);
        Column column105 = new Column();
        column105.setModel("PSC.TTL_QTY");
        column105.setColumnName("ALLOC_QTY_SUM");
        column105.setVisible(0);
        // A null group sums across the whole set. Example: ALLOC_QTY 3, 5 and 2 give ALLOC_QTY_SUM
        // 10 on every row. An empty set gives no rows to read it from.
        column105.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
        column105.setCalcType(2);
        Column column106 = new Column();
        column106.setModel("PSC.TTL_VAL");
        column106.setColumnName("ALLOC_VAL_SUM");
        column106.setVisible(0);
        // Whole-set total of ALLOC_VAL. allocValLabel reads it by the name ALLOC_VAL_SUM.
        column106.setAgg(new AggDescriptor(null, "ALLOC_VAL", new SumAggOperator()));
        column106.setCalcType(2);
        Column column107 = new Column();
        column107.setModel("ADM_UNIT.CNTR_QTY");
        column107.setColumnName("CNTR_QTY_SUM");
        column107.setVisible(0);
        column107.setAgg(new AggDescriptor(null, "CNTR_QTY", new SumAggOperator()));
        column107.setCalcType(2);
        Column column108 = new Column();
        column108.setModel("ADM_UNIT.CNTR_VAL");
        column108.setColumnName("CNTR_VAL_SUM");
        column108.setVisible(0);
        // Whole-set total read by cntrValLabel through the name CNTR_VAL_SUM.
        column108.setAgg(new AggDescriptor(null, "CNTR_VAL", new SumAggOperator()));
        column108.setCalcType(2);
        Column column109 = new Column();
        column109.setModel("ADM_UNIT.TASK_QTY");
        column109.setColumnName("TASK_QTY_SUM");
        column109.setVisible(0);
        column109.setAgg(new AggDescriptor(null, "TASK_QTY", new SumAggOperator()));
        column109.setCalcType(2);
        Column column110 = new Column();
        column110.setModel("ADM_UNIT.TASK_VAL");
        column110.setColumnName("TASK_VAL_SUM");
        column110.setVisible(0);
        // Whole-set total read by taskValLabel through the name TASK_VAL_SUM.
        column110.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
        column110.setCalcType(2);
        // column69 (PROD_NAME) is listed after column75, and column98/column99 come before the
        // stock columns. This array fixes the allocation table layout.
        allocDataSet.setColumns(new Column[]{column50, column51, column52, column53, column54, column55, column56, column57,
                column58, column59, column60, column61, column62, column63, column64, column65, column66, column67,
                column68, column70, column71, column72, column73, column74, column75, column69, column76, column77,
                column78, column79, column80, column81, column82, column83, column84, column85, column86, column98,
                column99, column87, column88, column89, column90, column91, column92, column93, column94, column95,
                column96, column97, column100, column101, column102, column103, column104, column105, column106,
                column107, column108, column109, column110});
        // Aggregate columns are evaluated against the opened set, so open must follow setColumns.
        allocDataSet.open();
        dtlAllocTdDataSet = new TdDataSet();
        // Key validation for this view is handled by a listener. Editing keys here is checked, not
        // taken as is.
        dtlAllocTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        dtlAllocTdDataSet.addNavigationListener(new DtlAllocTdDataSetNavigationListener());
        dtlAllocTdDataSet.addRowFilterListener(new DtlAllocTdDataSetRowFilterListener());
        // Must follow allocDataSet.open so the clone includes the aggregate and renamed columns
        // above.
        dtlAllocViewDataSet = allocDataSet.cloneDataSetStructure();
        dtlAllocViewDataSet.open();
        allocTdDataSet2 = new TdDataSet();
        astDataSet = new StorageDataSet();
        Column column111 = new Column();
        column111.setVisible(0);
        column111.setModel("PRODUCT.PROD_ID");
        Column column112 = new Column();
        column112.setModel("PRODUCT.PROD_CODE");
        Column column113 = new Column();
        column113.setVisible(0);
        column113.setModel("PROD_CLS.PROD_CLS_ID");
        Column column114 = new Column();
        column114.setVisible(0);
        column114.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column115 = new Column();
        column115.setModel("PROD_CLS.PROD_NAME");
        Column column116 = new Column();
        column116.setModel("PROD_CLS.PROD_CAT_ID");
        column116.setVisible(0);
        Column column117 = new Column();
        column117.setModel("PROD_CAT.PROD_CAT_NAME");
        column117.setEditable(false);
        Column column118 = new Column();
        column118.setModel("PROD_CLS.SEASON");
        column118.setVisible(0);
        column118.setEditable(false);
        Column column119 = new Column();
        column119.setEditable(false);
        column119.setCalcType(3);
        column119.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SEASON"}, "DESCRIPTION", true));
        column119.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column column120 = new Column();
        column120.setVisible(0);
        column120.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column121 = new Column();
        column121.setVisible(0);
        column121.setModel("PROD_CLS.QTY_DIGIT");
        Column column122 = new Column();
        column122.setVisible(0);
        column122.setModel("PRODUCT.COLOR_ID");
        Column column123 = new Column();
        column123.setCalcType(3);
        column123.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column123.setModel("COLOR.COLOR_CODE");
        Column column124 = new Column();
        column124.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        column124.setModel("COLOR.COLOR_NAME");
        Column column125 = new Column();
        column125.setVisible(0);
        column125.setModel("PRODUCT.EDITION");
        Column column126 = new Column();
        column126.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        column126.setModel("SYS_CODE_DESC.EDITION_DESC");
        Column column127 = new Column();
        column127.setVisible(0);
        column127.setModel("PROD_CLS.MKT_GRD");
        Column column128 = new Column();
        column128.setModel("WAREH_AST.EGN_STR");
        column128.setVisible(0);
        Column column129 = new Column();
        column129.setModel("WAREH_AST.SAT_ID");
        column129.setVisible(0);
        Column column130 = new Column();
        column130.setModel("SAT.SAT_NUM");
        Column column131 = new Column();
        column131.setModel("SAT.SAT_NAME");
        column131.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
                new String[]{"SAT_ID"}, "SAT_NAME", true));
        column131.setEditable(false);
        column131.setVisible(0);
        Column column132 = new Column();
        column132.setModel("WAREH_AST.UNIT_QTY");
        column132.setVisible(0);
        Column column133 = new Column();
        column133.setVisible(0);
        column133.setModel("PRODUCT.SPEC_ID");
        Column column134 = new Column();
        column134.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column134.setVisible(0);
        column134.setModel("SPEC.SPEC_CODE");
        Column column135 = new Column();
        column135.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column135.setVisible(0);
        column135.setModel("SPEC.SPEC_NUM");
        Column column136 = new Column();
        column136.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        column136.setModel("SPEC.SPEC_NAME");
        Column column137 = new Column();
        column137.setModel("EGN_TBL_DTL.QTY");
        Column column138 = new Column();
        column138.setModel("B$WAREH_AST.STK_ON_HAND");
        Column column139 = new Column();
        column139.setModel("B$WAREH_AST.QTY_CMTD");
        Column column140 = new Column();
        column140.setModel("B$WAREH_AST.QTY_ACBL");
        Column column141 = new Column();
        column141.setModel("ADM_UNIT.TASK_BOX");
        Column column142 = new Column();
        column142.setModel("ADM_UNIT.ALLOC_BOX");
        Column column143 = new Column();
        column143.setModel("ADM_UNIT.QTY");
        column143.setColumnName("ALLOC_BOX_QTY");
        column143.setEditable(false);
        astDataSet.setColumns(new Column[]{column111, column112, column113, column114, column120, column115, column116,
                column117, column118, column119, column121, column122, column123, column124, column125, column125,
                column127, column128, column129, column130, column131, column132, column133, column134, column135,
                column136, column138, column139, column140, column137, column141, column142, column143});
        astDataSet.open();
        astTdDataSet = new TdDataSet();
        // The load-row listener is added before setDataSet, so it is in place when rows first flow
        // from astDataSet.
        astTdDataSet.addLoadRowListener(new AstTdDataSetLoadRowListener());
        astTdDataSet.addRowFilterListener(new AstDataSetRowFilterListener());
        astTdDataSet.addNavigationListener(new AstTdDataSetNavigationListener());
        // Binding comes last so every listener is already attached.
        astTdDataSet.setDataSet(astDataSet);
        blockDocSet = new StorageDataSet();
        Column column144 = new Column();
        column144.setVisible(0);
        column144.setModel("DOC.DOC_TYPE");
        Column column145 = new Column();
        column145.setEditable(false);
        column145.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
        column145.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column column146 = new Column();
        column146.setEditable(false);
        column146.setModel("DOC.DOC_NUM");
        Column column147 = new Column();
        column147.setVisible(0);
        column147.setModel("JOB_DOC.JOB_DOC_TYPE");
        Column column148 = new Column();
        column148.setEditable(false);
        column148.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
        column148.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
        Column column149 = new Column();
        column149.setVisible(0);
        column149.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
        Column column150 = new Column();
        column150.setEditable(false);
        column150.setModel("JOB_DOC.JOB_DOC_NUM");
        Column column151 = new Column();
        column151.setVisible(0);
        column151.setModel("PSO.PROGRESS");
        Column column152 = new Column();
        column152.setVisible(0);
        column152.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
        Column column153 = new Column();
        column153.setEditable(false);
        column153.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column column154 = new Column();
        column154.setEditable(false);
        column154.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column column155 = new Column();
        column155.setVisible(0);
        column155.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
        Column column156 = new Column();
        column156.setEditable(false);
        column156.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column column157 = new Column();
        column157.setEditable(false);
        column157.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column column158 = new Column();
        column158.setVisible(0);
        column158.setModel("PRODUCT.PROD_ID");
        Column column159 = new Column();
        column159.setEditable(false);
        // A PROD_CODE change on a block row goes through this listener, separate from the one on
        // the allocation set.
        column159.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        column159.setModel("PRODUCT.PROD_CODE");
        Column column160 = new Column();
        column160.setVisible(0);
        column160.setModel("PROD_CLS.PROD_CLS_ID");
        Column column161 = new Column();
        column161.setEditable(false);
        column161.setVisible(0);
        column161.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column162 = new Column();
        column162.setEditable(false);
        column162.setModel("PROD_CLS.PROD_NAME");
        column162.setVisible(0);
        Column column163 = new Column();
        column163.setVisible(0);
        column163.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column164 = new Column();
        column164.setModel("PROD_CLS.PROD_CAT_ID");
        column164.setVisible(0);
        column164.setEditable(false);
        Column column165 = new Column();
        column165.setModel("PROD_CLS.SEASON");
        column165.setVisible(0);
        column165.setEditable(false);
        Column column166 = new Column();
        column166.setEditable(false);
        column166.setVisible(0);
        column166.setCalcType(3);
        column166.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"SEASON"}, "DESCRIPTION", true));
        column166.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column column167 = new Column();
        column167.setVisible(0);
        column167.setModel("PROD_CLS.QTY_DIGIT");
        Column column168 = new Column();
        column168.setVisible(0);
        column168.setModel("PRODUCT.COLOR_ID");
        Column column169 = new Column();
        column169.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        column169.setModel("COLOR.COLOR_CODE");
        column169.setEditable(false);
        column169.setVisible(0);
        Column column170 = new Column();
        column170.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        column170.setModel("COLOR.COLOR_NAME");
        column170.setEditable(false);
        column170.setVisible(0);
        Column column171 = new Column();
        column171.setVisible(0);
        column171.setModel("PRODUCT.EDITION");
        Column column172 = new Column();
        column172.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        column172.setModel("SYS_CODE_DESC.EDITION_DESC");
        column172.setEditable(false);
        column172.setVisible(0);
        Column column173 = new Column();
        column173.setVisible(0);
        column173.setModel("PROD_CLS.MKT_GRD");
        Column column174 = new Column();
        column174.setModel("WAREH_AST.EGN_STR");
        column174.setVisible(0);
        Column column175 = new Column();
        column175.setModel("WAREH_AST.SAT_ID");
        column175.setVisible(0);
        Column column176 = new Column();
        column176.setEditable(false);
        column176.setModel("SAT.SAT_NUM");
        Column column177 = new Column();
        column177.setModel("SAT.SAT_NAME");
        column177.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
                new String[]{"SAT_ID"}, "SAT_NAME", true));
        column177.setEditable(false);
        column177.setVisible(0);
        Column column178 = new Column();
        column178.setModel("WAREH_AST.UNIT_QTY");
        column178.setVisible(0);
        Column column179 = new Column();
        column179.setModel("SPEC.SPEC_ID");
        // Renamed so this SPEC_ID does not clash with PRODUCT.SPEC_ID (column182) in the same set.
        column179.setColumnName("BLK_SPEC_ID");
        column179.setVisible(0);
        Column column180 = new Column();
        column180.setModel("SPEC.SPEC_NUM");
        column180.setColumnName("BLK_SPEC_NUM");
        column180.setVisible(0);
        column180.setEditable(false);
        Column column181 = new Column();
        column181.setModel("SPEC.SPEC_NAME");
        column181.setColumnName("BLK_SPEC_NAME");
        column181.setEditable(false);
        // Keyed on BLK_SPEC_ID, so this name shows the block's spec, while column183 resolves the
        // product's own SPEC_ID.
        column181.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
        column181.setVisible(0);
        column181.setEditable(false);
        Column column182 = new Column();
        column182.setVisible(0);
        column182.setModel("PRODUCT.SPEC_ID");
        Column column183 = new Column();
        column183.setEditable(false);
        column183.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column183.setVisible(0);
        column183.setModel("SPEC.SPEC_NUM");
        Column column184 = new Column();
        column184.setModel("PSC.REQD_DATE");
        column184.setEditable(false);
        Column column185 = new Column();
        column185.setEditable(false);
        column185.setModel("EGN_TBL_DTL.QTY");
        Column column186 = new Column();
        column186.setEditable(false);
        column186.setModel("B$WAREH_STK.STK_ON_HAND");
        Column column187 = new Column();
        column187.setEditable(false);
        column187.setModel("B$WAREH_STK.QTY_CMTD");
        Column column188 = new Column();
        column188.setEditable(false);
        column188.setModel("B$WAREH_STK.QTY_ACBL");
        Column column189 = new Column();
        column189.setEditable(false);
        column189.setModel("ADM_UNIT.CNTR_BOX");
        Column column190 = new Column();
        column190.setEditable(false);
        column190.setModel("ADM_UNIT.CNTR_VAL");
        Column column191 = new Column();
        column191.setEditable(false);
        column191.setModel("ADM_UNIT.TASK_VAL");
        Column column192 = new Column();
        column192.setModel("ADM_UNIT.ALLOC_VAL");
        column192.setEditable(false);
        Column column193 = new Column();
        column193.setEditable(false);
        column193.setModel("ADM_UNIT.TASK_BOX");
        Column column194 = new Column();
        column194.setModel("ADM_UNIT.ALLOC_BOX");
        Column column195 = new Column();
        column195.setModel("ADM_UNIT.QTY");
        column195.setColumnName("ALLOC_BOX_QTY");
        column195.setEditable(false);
        Column column196 = new Column();
        column196.setModel("ADM_UNIT.UNIT_PRICE");
        column196.setVisible(0);
        Column column197 = new Column();
        column197.setModel("ADM_UNIT.DISC_RATE");
        column197.setVisible(0);
        Column column198 = new Column();
        column198.setModel("ADM_UNIT.FNL_PRICE");
        column198.setEditable(false);
        Column column199 = new Column();
        column199.setModel("PROD_CLS.LST_PRICE");
        column199.setEditable(false);
        Column column200 = new Column();
        column200.setModel("ADM_UNIT.TAX_RATE");
        column200.setVisible(0);
        Column column201 = new Column();
        column201.setModel("ADM_UNIT.MK_UNIT_PRICE");
        column201.setVisible(0);
        Column column202 = new Column();
        column202.setModel("ADM_UNIT.REMARKS");
        column202.setColumnName("DTL_RMK");
        Column column203 = new Column();
        column203.setModel("PSC.TTL_BOX");
        column203.setColumnName("TTL_TASK_BOX");
        column203.setVisible(0);
        // Box totals are grouped by class, colour, edition and EGN_STR together. Rows differing in
        // any one of these get separate totals. Example: two rows with the same four values and
        // TASK_BOX 2 and 4 both show TTL_TASK_BOX 6.
        column203.setAgg(new AggDescriptor(new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, "TASK_BOX",
                new SumAggOperator()));
        column203.setCalcType(2);
        Column column204 = new Column();
        column204.setModel("PSC_BXI.BOX");
        column204.setColumnName("TTL_ALLOC_BOX");
        column204.setVisible(0);
        column204.setAgg(new AggDescriptor(new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, "ALLOC_BOX",
                new SumAggOperator()));
        column204.setCalcType(2);
        Column column205 = new Column();
        column205.setModel("PSC.TTL_BOX");
        column205.setColumnName("ALLOC_BOX_SUM");
        column205.setVisible(0);
        // Whole-set totals. Several share the PSC.TTL_BOX model but differ by column name, and the
        // name is what readers use.
        column205.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
        column205.setCalcType(2);
        Column column206 = new Column();
        column206.setModel("PSC.TTL_BOX");
        column206.setColumnName("CNTR_BOX_SUM");
        column206.setVisible(0);
        column206.setAgg(new AggDescriptor(null, "CNTR_BOX", new SumAggOperator()));
        column206.setCalcType(2);
        Column column207 = new Column();
        column207.setModel("PSC.TTL_BOX");
        column207.setColumnName("TASK_BOX_SUM");
        column207.setVisible(0);
        column207.setAgg(new AggDescriptor(null, "TASK_BOX", new SumAggOperator()));
        column207.setCalcType(2);
        Column column208 = new Column();
        column208.setModel("PSC.TTL_VAL");
        column208.setColumnName("ALLOC_VAL_SUM");
        column208.setVisible(0);
        column208.setAgg(new AggDescriptor(null, "ALLOC_VAL", new SumAggOperator()));
        column208.setCalcType(2);
        Column column209 = new Column();
        column209.setModel("PSC.TTL_VAL");
        column209.setColumnName("TASK_VAL_SUM");
        column209.setVisible(0);
        column209.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
        column209.setCalcType(2);
        Column column210 = new Column();
        column210.setModel("PSC.TTL_VAL");
        column210.setColumnName("CNTR_VAL_SUM");
        column210.setVisible(0);
        column210.setAgg(new AggDescriptor(null, "CNTR_VAL", new SumAggOperator()));
        column210.setCalcType(2);
        // Listing order sets the block table's columns. Aggregates and renamed columns must be
        // included here to exist at all.
        blockDocSet.setColumns(new Column[]{column144, column145, column146, column147, column148, column149, column150,
                column151, column152, column153, column154, column155, column156, column157, column158, column159,
                column160, column161, column163, column164, column165, column166, column162, column167, column168,
                column169, column170, column171, column172, column173, column174, column196, column197, column198,
                column199, column200, column201, column175, column176, column177, column178, column179, column180,
                column181, column182, column183, column184, column186, column187, column188, column189, column190,
                column193, column191, column194, column192, column203, column185, column195, column204, column202,
                column205, column206, column207, column208, column209, column210});
        blockDocSet.open();
        allocTdDataSet = new TdDataSet();
        // All listeners, including the column change listener, are attached before setDataSet
        // binds blockDocSet.
        allocTdDataSet.addLoadRowListener(new BxiAllocTdDataSetLoadRowListener());
        allocTdDataSet.addNavigationListener(new BxiAllocTdDataSetNavigationListener());
        allocTdDataSet.addRowFilterListener(new BxiAllocTdDataSetRowFilterListener());
        allocTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        allocTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
        allocTdDataSet.setDataSet(blockDocSet);
        // Cloned after blockDocSet.open, so the merged view has the same columns, renames and
        // aggregates.
        blockPcSet = blockDocSet.cloneDataSetStructure();
        blockPcSet.open();
        mergedAllocTdDataSet = new TdDataSet();
        mergedAllocTdDataSet.addNavigationListener(new MergedBxiAllocTdDataSetNavigationListener());
        // The same load-row listener class serves both the block view and the merged view, so rows
        // load the same way in each.
        mergedAllocTdDataSet.addLoadRowListener(new BxiAllocTdDataSetLoadRowListener());
        mergedAllocTdDataSet.addColumnChangeListener(new MergedBxiAllocTdDataSetColumnChangeListener());
        mergedAllocTdDataSet.setDataSet(blockPcSet);
        Column column211 = new Column();
        column211.setVisible(0);
        column211.setModel("ADM_UNIT.QTY_TYPE");
        Column column212 = new Column();
        // The quantity type description comes from allocModeSet by CODE, keyed on QTY_TYPE.
        column212.setPickList(new PickListDescriptor(allocModeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"QTY_TYPE"}, "DESCRIPTION", true));
        column212.setEditable(false);
        column212.setModel("ADM_UNIT.QTY_TYPE_DESC");
        Column column213 = new Column();
        column213.setVisible(0);
        column213.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column214 = new Column();
        column214.setVisible(0);
        column214.setModel("PRODUCT.SPEC_ID");
        Column column215 = new Column();
        column215.setVisible(0);
        column215.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        column215.setVisible(0);
        column215.setModel("SPEC.SPEC_CODE");
        Column column216 = new Column();
        column216.setVisible(0);
        column216.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        column216.setVisible(0);
        column216.setModel("SPEC.SPEC_NUM");
        Column column217 = new Column();
        column217.setVisible(0);
        column217.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        column217.setModel("SPEC.SPEC_NAME");
        Column column218 = new Column();
        column218.setModel("STB_DTL.QTY");
        column218.setEditable(false);
        allocDtlDataSet.setColumns(new Column[]{column211, column212, column213, column214, column215, column216, column217,
                column218});
        allocDtlDataSet.open();
        // The frame title and the captions below come from DataModel at build time, not from the
        // resource bundle.
        setTitle(DataModel.getDefault().getCaption("DOCUMENT_ALLOCATING"));
        // 0 is DO_NOTHING_ON_CLOSE, so the close box does not dispose the frame on its own.
        setDefaultCloseOperation(0);
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setClosable(true);
        mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(mainToolBar, "North");
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Text is cleared after setAction because setAction copies the action's name into the
        // button. Clearing it keeps the toolbar icon-only.
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        mainToolBar.add(refreshButton);
        mainToolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        mainToolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        mainToolBar.add(cancelButton);
        mainToolBar.addSeparator();
        confirmButton = new JButton();
        confirmButton.setAction(confirmAction);
        confirmButton.setText("");
        mainToolBar.add(confirmButton);
        redoButton = new JButton();
        redoButton.setAction(redoAction);
        redoButton.setText("");
        mainToolBar.add(redoButton);
        checkButton = new JButton();
        checkButton.setAction(checkAction);
        checkButton.setText("");
        mainToolBar.add(checkButton);
        mainToolBar.addSeparator();
        taskButton = new JButton();
        taskButton.setAction(taskAction);
        taskButton.setText("");
        mainToolBar.add(taskButton);
        mainToolBar.addSeparator();
        precheckCheckBox = new JCheckBox();
        precheckCheckBox.setText(DataModel.getDefault().getCaption("PRECHECK"));
        // Prechecking is on by default, while the excess and met quantity options start off.
        precheckCheckBox.setSelected(true);
        mainToolBar.add(precheckCheckBox);
        qtyExcessCheckBox = new JCheckBox();
        qtyExcessCheckBox.setText(resourceBundle.getString("QTY_EXCESS_ALLOWED"));
        mainToolBar.add(qtyExcessCheckBox);
        mainToolBar.addSeparator();
        qtyMetCheckBox = new JCheckBox();
        qtyMetCheckBox.setText(resourceBundle.getString("QTY_MET_INCLUDED"));
        mainToolBar.add(qtyMetCheckBox);
        fullSpecCheckBox = new JCheckBox();
        fullSpecCheckBox.addItemListener(new FullSpecCheckItemListener());
        fullSpecCheckBox.setText(resourceBundle.getString("FULL_SPEC"));
        mainToolBar.add(fullSpecCheckBox);
        mainToolBar.addSeparator();
        groupCaption = new JLabel();
        groupCaption.setText(DataModel.getDefault().getLabel("GROUP"));
        mainToolBar.add(groupCaption);
        groupCombo = new JComboBox<>();
        // The combo is sized to ten 'A' characters, whatever groups it later holds.
        groupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        groupCombo.addItemListener(new GroupComboItemListener());
        mainToolBar.add(groupCombo);
        JPanel toolBarFillerPanel = new JPanel();
        mainToolBar.add(toolBarFillerPanel);
        caCheckBox = new JCheckBox();
        caCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
        caCheckBox.setText(DataModel.getDefault().getCaption("CA"));
        mainToolBar.add(caCheckBox);
        mainToolBar.addSeparator();
        validateCaButton = new JButton();
        validateCaButton.setAction(validateCaAction);
        validateCaButton.setText("");
        mainToolBar.add(validateCaButton);
        mainSplitPane = new JSplitPane();
        mainSplitPane.setOneTouchExpandable(true);
        // 0 is VERTICAL_SPLIT: tasks above, content below.
        mainSplitPane.setOrientation(0);
        getContentPane().add(mainSplitPane, "Center");
        taskPanel = new JPanel();
        taskPanel.setLayout(new BorderLayout());
        taskPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TASK"), 0, 0, null, null));
        mainSplitPane.setLeftComponent(taskPanel);
        taskScrollPane = new TableScrollPane();
        taskPanel.add(taskScrollPane);
        taskTable = new JdbTable();
        taskTable.setName("taskTable");
        taskTable.setDataSet(masterDataSet);
        taskTable.setEditable(false);
        // Sizes scale with row height: 30 rows wide, 5 rows high, so they follow the table font.
        taskScrollPane.setPreferredSize(new Dimension(taskTable.getRowHeight() * 30, taskTable.getRowHeight() * 5));
        taskScrollPane.setViewportView(taskTable);
        taskTable.addMouseListener(new DocNumMouseListerner());
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), 0, 0, null, null));
        mainSplitPane.setRightComponent(contentPanel);
        allocToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("ALLOCATING")));
        contentPanel.add(allocToolBar, "North");
        allocButton = new JButton();
        allocButton.setAction(allocAction);
        allocButton.setText("");
        allocToolBar.add(allocButton);
        allocToolBar.addSeparator();
        splitButton = new JButton();
        splitButton.setAction(splitAction);
        splitButton.setText("");
        allocToolBar.add(splitButton);
        allocToolBar.addSeparator();
        shieldButton = new JButton();
        shieldButton.setAction(shieldAction);
        shieldButton.setText("");
        allocToolBar.add(shieldButton);
        unShieldButton = new JButton();
        unShieldButton.setAction(unShieldAction);
        // Nothing is shielded when the frame opens, so unshielding starts disabled.
        unShieldAction.setEnabled(false);
        unShieldButton.setText("");
        allocToolBar.add(unShieldButton);
        shrinkButton = new JButton();
        shrinkButton.setAction(shrinkAction);
        shrinkButton.setText("");
        allocToolBar.add(shrinkButton);
        allocToolBar.addSeparator();
        allocByReqdRadio = new JRadioButton();
        allocByReqdRadio.addItemListener(new AllocByReqdRadioItemListener());
        allocByReqdRadio.setText(DataModel.getDefault().getCaption("BY_REQUIREMENT"));
        allocToolBar.add(allocByReqdRadio);
        allocModeGroup = new ButtonGroup();
        allocModeGroup.add(allocByReqdRadio);
        allocByAvlRadio = new JRadioButton();
        // The listener is added before setSelected(true), so the initial selection fires it.
        allocByAvlRadio.addItemListener(new AllocByAvlRadioItemListener());
        allocModeGroup.add(allocByAvlRadio);
        allocByAvlRadio.setSelected(true);
        allocByAvlRadio.setText(DataModel.getDefault().getCaption("BY_AVAILABLE"));
        allocToolBar.add(allocByAvlRadio);
        allocBySeqRadio = new JRadioButton();
        allocBySeqRadio.addItemListener(new AllocBySeqRadioItemListener());
        // Sequence and scale allocation start disabled. Only requirement and available modes are
        // selectable at first.
        allocBySeqRadio.setEnabled(false);
        allocBySeqRadio.setText(DataModel.getDefault().getCaption("BY_SEQUANCE"));
        allocToolBar.add(allocBySeqRadio);
        allocModeGroup.add(allocBySeqRadio);
        allocByScaleRadio = new JRadioButton();
        allocByScaleRadio.addItemListener(new AllocByScaleRadioItemListener());
        allocByScaleRadio.setEnabled(false);
        allocByScaleRadio.setText(DataModel.getDefault().getCaption("BY_SCALE"));
        allocToolBar.add(allocByScaleRadio);
        allocModeGroup.add(allocByScaleRadio);
        allocToolBar.addSeparator();
        stockCheckBox = new JCheckBox();
        // The stock and value columns start shown. The check boxes are set before their listeners
        // are added, so no event fires for this default.
        stockCheckBox.setSelected(true);
        stockCheckBox.addItemListener(new StockCheckItemListener());
        qtyAcblOnlyCheckBox = new JCheckBox();
        allocToolBar.add(qtyAcblOnlyCheckBox);
        qtyAcblOnlyCheckBox.addItemListener(new QtyAcblOnlyCheckItemListener());
        qtyAcblOnlyCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("INCLUDE_ONLY"),
                DataModel.getDefault().getCaption("B$WAREH_STK.QTY_ACBL")));
        allocToolBar.addSeparator();
        stockCheckBox.setText(DataModel.getDefault().getCaption("STOCK"));
        allocToolBar.add(stockCheckBox);
        valueCheckBox = new JCheckBox();
        valueCheckBox.setSelected(true);
        valueCheckBox.addItemListener(new ValueCheckItemListener());
        valueCheckBox.setText(DataModel.getDefault().getCaption("VALUE"));
        allocToolBar.add(valueCheckBox);
        columnModeCheckBox = new JCheckBox();
        columnModeCheckBox.setSelected(false);
        columnModeCheckBox.addItemListener(new ColumnModeCheckItemListener());
        columnModeCheckBox.setText(DataModel.getDefault().getCaption("COLUMN_MODE"));
        allocToolBar.add(columnModeCheckBox);
        assistInfoCheckBox = new JCheckBox();
        assistInfoCheckBox.addItemListener(new AssisInfoCheckItemListener());
        assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        allocToolBar.add(assistInfoCheckBox);
        shieldCheckBox = new JCheckBox();
        shieldCheckBox.addItemListener(new ShieldCheckItemListener());
        shieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
        allocToolBar.add(shieldCheckBox);
        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox.addItemListener(new SpreadedCheckItemListener());
        allocToolBar.add(spreadCheckBox);
        layoutPanel = new JPanel();
        // The layout choice stays hidden until something makes it visible.
        layoutPanel.setVisible(false);
        GridBagLayout layoutPanelLayout = new GridBagLayout();
        int[] layoutPanelColumnWidths = new int[4];
        // Column 0 is a 5-pixel gutter. The spacer panel's weight 1.0 pushes the caption and
        // radios to the right.
        layoutPanelColumnWidths[0] = 5;
        layoutPanelLayout.columnWidths = layoutPanelColumnWidths;
        layoutPanel.setLayout(layoutPanelLayout);
        allocToolBar.add(layoutPanel);
        layoutSpacerPanel = new JPanel();
        layoutPanel.add(layoutSpacerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        layoutCaption = new JLabel();
        layoutCaption.setText(DataModel.getDefault().getLabel("LAYOUT"));
        layoutPanel.add(layoutCaption, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        splitModeGroup = new ButtonGroup();
        splitVerticalRadio = new JRadioButton();
        splitVerticalRadio.addItemListener(new AllocSplittedVerticalRadioItemAction());
        splitVerticalRadio.setText(DataModel.getDefault().getCaption("TOP_BOTTOM"));
        splitModeGroup.add(splitVerticalRadio);
        layoutPanel.add(splitVerticalRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        horizontalLayoutRadio = new JRadioButton();
        horizontalLayoutRadio.addItemListener(new AllocSplittedHorizontalRadioItemAction());
        horizontalLayoutRadio.setText(DataModel.getDefault().getCaption("LEFT_RIGHT"));
        splitModeGroup.add(horizontalLayoutRadio);
        layoutPanel.add(horizontalLayoutRadio, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        contentSplitPane = new JSplitPane();
        contentSplitPane.setOneTouchExpandable(true);
        contentPanel.add(contentSplitPane);
        stockPanel = new JPanel();
        stockPanel.setLayout(new BorderLayout());
        stockPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STOCK"), 0, 0, null, null));
        contentSplitPane.setLeftComponent(stockPanel);
        stockScrollPane = new TableScrollPane();
        stockPanel.add(stockScrollPane);
        stockTable = new JdbTable();
        stockTable.setName("stockTable");
        stockTable.setEditable(false);
        // Size is 15 by 13 row heights, matching the allocation table.
        stockScrollPane.setPreferredSize(new Dimension(stockTable.getRowHeight() * 15, stockTable.getRowHeight() * 13));
        stockScrollPane.setViewportView(stockTable);
        stockSouthPanel = new JPanel();
        GridBagLayout stockSouthLayout = new GridBagLayout();
        int[] stockSouthRowHeights = new int[3];
        stockSouthRowHeights[0] = 5;
        // Rows 0 and 2 are 5-pixel margins around the count row, and column 3 a right margin. The
        // filler with weight 1.0 pushes the count right.
        stockSouthRowHeights[2] = 5;
        stockSouthLayout.rowHeights = stockSouthRowHeights;
        int[] stockSouthColumnWidths = new int[4];
        stockSouthColumnWidths[3] = 5;
        stockSouthLayout.columnWidths = stockSouthColumnWidths;
        stockSouthPanel.setLayout(stockSouthLayout);
        stockPanel.add(stockSouthPanel, "South");
        stockFillerPanel = new JPanel();
        stockFillerPanel.setLayout(new FlowLayout());
        stockSouthPanel.add(stockFillerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        stockLineCountCaption = new JLabel();
        stockLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        stockSouthPanel.add(stockLineCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        stockLineCountValue = new JLabel();
        stockLineCountValue.setText("0");
        stockSouthPanel.add(stockLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocSplitPane = new JSplitPane();
        allocSplitPane.setOneTouchExpandable(true);
        // A zero divider hides the split while the detail panel is hidden.
        allocSplitPane.setDividerSize(0);
        contentSplitPane.setRightComponent(allocSplitPane);
        allocPanel = new JPanel();
        allocPanel.setLayout(new BorderLayout());
        allocPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("ALLOCATE"), 0, 0, null, null));
        allocSplitPane.setLeftComponent(allocPanel);
        allocScrollPane = new TableScrollPane();
        allocPanel.add(allocScrollPane, "Center");
        allocTable = new JdbTable();
        allocTable.setName("allocTable");
        allocScrollPane.setPreferredSize(new Dimension(allocTable.getRowHeight() * 15, allocTable.getRowHeight() * 13));
        allocScrollPane.setViewportView(allocTable);
        allocTable.setImportable(false);
        allocDetailPanel = new JPanel();
        allocDetailPanel.setLayout(new BorderLayout());
        // The detail panel starts hidden and the allocation table takes the whole width.
        allocDetailPanel.setVisible(false);
        allocDetailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), 0, 0, null, null));
        allocSplitPane.setRightComponent(allocDetailPanel);
        allocDtlScrollPane = new TableScrollPane();
        allocDetailPanel.add(allocDtlScrollPane, "Center");
        allocDtlTable = new JdbTable();
        allocDtlTable.setDataSet(allocDtlDataSet);
        allocDtlTable.setName("allocDtlTable");
        allocDtlTable.setEditable(false);
        allocDtlScrollPane.setPreferredSize(new Dimension(allocDtlTable.getRowHeight() * 5, allocDtlTable.getRowHeight() * 13));
        allocDtlScrollPane.setViewportView(allocDtlTable);
        allocSouthPanel = new JPanel();
        allocSouthPanel.setLayout(new BorderLayout());
        allocPanel.add(allocSouthPanel, "South");
        allocCountPanel = new JPanel();
        allocSouthPanel.add(allocCountPanel, "East");
        GridBagLayout allocCountLayout = new GridBagLayout();
        int[] allocCountRowHeights = new int[3];
        allocCountRowHeights[0] = 5;
        allocCountRowHeights[2] = 5;
        allocCountLayout.rowHeights = allocCountRowHeights;
        int[] allocCountColumnWidths = new int[3];
        allocCountColumnWidths[2] = 5;
        allocCountLayout.columnWidths = allocCountColumnWidths;
        allocCountPanel.setLayout(allocCountLayout);
        allocLineCountCaption = new JLabel();
        allocLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        allocCountPanel.add(allocLineCountCaption, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocLineCountValue = new JLabel();
        allocLineCountValue.setText("0");
        allocCountPanel.add(allocLineCountValue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryPanel = new JPanel();
        GridBagLayout summaryLayout = new GridBagLayout();
        int[] summaryRowHeights = new int[3];
        summaryRowHeights[0] = 5;
        summaryRowHeights[2] = 5;
        summaryLayout.rowHeights = summaryRowHeights;
        // Every third column (0, 3, …, 18) is a 5-pixel gap between caption/value pairs. Column 18
        // also holds the filler that absorbs extra width.
        int[] summaryColumnWidths = new int[19];
        summaryColumnWidths[0] = 5;
        summaryColumnWidths[3] = 5;
        summaryColumnWidths[6] = 5;
        summaryColumnWidths[9] = 5;
        summaryColumnWidths[12] = 5;
        summaryColumnWidths[15] = 5;
        summaryColumnWidths[18] = 5;
        summaryLayout.columnWidths = summaryColumnWidths;
        summaryPanel.setLayout(summaryLayout);
        allocSouthPanel.add(summaryPanel);
        cntrQtyCaption = new JLabel();
        cntrQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.CNTR_QTY"));
        // Anchor 17 is WEST and fill 3 is VERTICAL. Values use anchor 10, CENTER, with no fill.
        summaryPanel.add(cntrQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 3, new Insets(0, 0, 0, 0), 0, 0));
        cntrQtyLabel = new JdbLabel();
        cntrQtyLabel.setText("0");
        summaryPanel.add(cntrQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        cntrValCaption = new JLabel();
        cntrValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.CNTR_VAL"));
        summaryPanel.add(cntrValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 3, new Insets(0, 0, 0, 0), 0, 0));
        cntrValLabel = new JdbLabel();
        cntrValLabel.setText("0");
        // Bound only by column name, so it shows CNTR_VAL_SUM of whichever data set is given to
        // the label.
        cntrValLabel.setColumnName("CNTR_VAL_SUM");
        summaryPanel.add(cntrValLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        taskQtyCaption = new JLabel();
        taskQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_QTY"));
        summaryPanel.add(taskQtyCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 17, 3, new Insets(0, 0, 0, 0), 0, 0));
        taskQtyLabel = new JdbLabel();
        taskQtyLabel.setText("0");
        // No column name is set for the quantity labels, so they keep "0" until bound elsewhere.
        summaryPanel.add(taskQtyLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        taskValCaption = new JLabel();
        taskValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_VAL"));
        summaryPanel.add(taskValCaption, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, 17, 3, new Insets(0, 0, 0, 0), 0, 0));
        taskValLabel = new JdbLabel();
        taskValLabel.setText("0");
        taskValLabel.setColumnName("TASK_VAL_SUM");
        summaryPanel.add(taskValLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocQtyCaption = new JLabel();
        allocQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_QTY"));
        summaryPanel.add(allocQtyCaption, new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocQtySumLabel = new JdbLabel();
        allocQtySumLabel.setText("0");
        summaryPanel.add(allocQtySumLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocValCaption = new JLabel();
        allocValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_VAL"));
        summaryPanel.add(allocValCaption, new GridBagConstraints(16, 1, 1, 1, 0.0, 0.0, 18, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocValLabel = new JdbLabel();
        allocValLabel.setText("0");
        allocValLabel.setColumnName("ALLOC_VAL_SUM");
        summaryPanel.add(allocValLabel, new GridBagConstraints(17, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        summaryFillerPanel = new JPanel();
        summaryPanel.add(summaryFillerPanel, new GridBagConstraints(18, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel = new JPanel();
        contentPanel.add(infoPanel, "South");
        GridBagLayout infoLayout = new GridBagLayout();
        infoPanel.setLayout(infoLayout);
        // The three info panels stack in rows 0–2, all hidden at first, and each is toggled by its
        // check box.
        caInfoPanel = new CaInfoPanel();
        caInfoPanel.setVisible(false);
        pssInfoPanel = new PssInfoPanel();
        pssInfoPanel.setVisible(false);
        infoPanel.add(pssInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        infoPanel.add(caInfoPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shieldPanel = new DataSetFilterPanel();
        shieldPanel.setName("shieldPanel");
        infoPanel.add(shieldPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shieldPanel.setVisible(false);
        shieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD"), 0, 0, null, null));
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, "South");
    }

    /**
     * False until loading marks it, so callers can tell an initial, empty state apart.
     */
    private boolean isLoaded() {
        return loaded;
    }

    // Hides the document, receiving unit and stock columns when hidden is true, shows them otherwise.
    private void switchCaColumns(StorageDataSet dataSet, boolean hidden) {
        dataSet.getColumn("DOC_TYPE_DESC").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("JOB_DOC_TYPE_DESC").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("RCV_UNIT_NUM").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("RCV_UNIT_NAME").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("STK_ON_HAND").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("QTY_CMTD").setVisible(hidden ? 0 : 1);
        dataSet.getColumn("QTY_ACBL").setVisible(hidden ? 0 : 1);
    }
}
