package com.jalratro.crosslink.logistics.delivering.client;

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
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Client frame for allocating delivery plan lines. The upper panel holds the header: warehouse,
 * receiving unit, receiving warehouse and the box-item switch. The lower tabs show the allocating
 * workspace and the allocation result. All data sets and widgets are built in initComponents.
 */
public class DeliveringAllocateFrame extends FunctionFrame {
    private JButton perspectiveButton;
    private JComboBox dlpNumComboBox;
    private JLabel dlpNumLabel;
    private JPanel dlpNumPanel;
    private JPanel filterPanel;
    private JComboBox gdnComboBox;
    private JLabel gdnProgressLabel;
    private JButton generateButton;
    private JButton preprocessButton;
    private JButton removeButton;
    private JButton cancelButton;
    private JButton newButton;
    private JButton saveButton;
    private JButton refreshButton;
    private JButton closeButton;
    private JToolBar mainToolBar;
    private JPopupMenu perspectiveMenu;
    private JMenuItem allocatingMenuItem;
    private JMenuItem resultMenuItem;
    private JSplitPane mainSplitPane;
    private JPanel deliverPanel;
    private JLabel warehNumLabel;
    private JPanel searchPanel;
    private JdbTextField warehNumField;
    private JdbButton searchButton;
    private JLabel warehNameLabel;
    private JdbTextField warehNameField;
    private JLabel custLabel;
    private JPanel panel;
    private JdbTextField rcvUnitNumField;
    private JdbButton custButton;
    private JLabel rcvUnitNameLabel;
    private JdbTextField rcvUnitNameField;
    private JdbTextField rcvWarehNameField;
    private JLabel rcvWarehNameLabel;
    private JdbButton rcvWarehNumButton;
    private JdbTextField rcvWarehNumField;
    private JPanel rcvWarehNumPanel;
    private JLabel rcvWarehNumLabel;
    private JdbCheckBox bxiEnabledCheckBox;
    private JCheckBox generateGdnCheckBox;
    private JTabbedPane mainTabbedPane;
    private JSplitPane allocatingSplitPane;
    private JPanel listPanel;
    private JToolBar listToolBar;
    private JButton deliverNewNewButton;
    private JButton deliverBatchButton;
    private JButton deliverDeleteButton;
    private JButton deliverClearButton;
    private JButton deliverAllocateButton;
    private JButton deliverAllocateAllButton;
    private JButton deliverImportFromDcButton;
    private JCheckBox assistCheckBox;
    private JCheckBox stockCheckBox;
    private JCheckBox deliverSpreadCheckBox;
    private JCheckBox dataFooterCheckBox;
    private JButton shrinkButton;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private TableScrollPane deliverScrollPane;
    private JPanel destinationPanel;
    private JToolBar destinationToolBar;
    private JButton destinationPrimaryButton;
    private JButton destinationSecondaryButton;
    private JCheckBox destinationSpreadCheckBox;
    private JCheckBox slcCheckBox;
    private JCheckBox sloCheckBox;
    private JCheckBox ibcCheckBox;
    private JCheckBox iboCheckBox;
    private JCheckBox prcCheckBox;
    private JCheckBox ircCheckBox;
    private JCheckBox pucCheckBox;
    private JPanel destinationTablePanel;
    private TableScrollPane destinationTableScrollPane;
    private JdbTable destinationTable;
    private JdbTable deliverTable;
    private JPanel resultPanel;
    private JToolBar resultToolBar;
    private JButton resultDeleteButton;
    private JButton resultClearButton;
    private JCheckBox resultShieldCheckBox;
    private JCheckBox resultSpreadCheckBox;
    private JPanel resultListPanel;
    private TableScrollPane resultTableScrollPane;
    private JdbTable resultTable;
    private DataSetFilterPanel resultShieldPanel;
    private JPanel filterWrapPanel;
    private JPanel bottomPanel;
    private JPanel resultCountPanel;
    private JLabel rowCountLabel;
    private JLabel rowCountValueLabel;
    private JPanel bottomPanel2;
    private JPanel boxPanel;
    private JLabel dlpDtlDeliverQtyLabel;
    private JdbLabel totalDelivLabel;
    private JLabel allocTotalLabel;
    private JdbLabel totalAllocLabel;
    private JPanel totalPanel;
    private JPanel flowPanel;
    private JLabel lineCountLabel;
    private JLabel lineCountValueLabel;
    private JSplitPane deliverSplitPane;
    private JPanel assistancePanel;
    private JToolBar assistanceToolBar;
    private JButton assistanceFirstButton;
    private JButton assistanceSecondButton;
    private JButton assistanceThirdButton;
    private JPanel spinPanel;
    private JLabel typeLabel;
    private JComboBox typeComboBox;
    private JPanel typeFillerPanel;
    private JLabel maxRowsLabel;
    private JSpinner maxRowsSpinner;
    private JSplitPane assistanceSplitPane;
    private DataSetFilterPanel planAssisFilterPanel;
    private JdbTable sourceTable;
    private TableScrollPane assistScrollPane;
    private StorageDataSet masterDataSet;
    private StorageDataSet dlpDtlDataSet;
    private TdDataSet dlpDtlTdDataSet;
    private StorageDataSet dlpBxiDataSet;
    private TdDataSet dlpBxiTdDataSet;
    private StorageDataSet sourceDataSet;
    private TdDataSet dlpDtlAssisTdDataSet;
    private StorageDataSet dlpBxiAssisDataSet;
    private TdDataSet dlpBxiAssisTdDataSet;
    private StorageDataSet destinationDataSet;
    private TdDataSet destinationGroupDataSet;
    private StorageDataSet bxiAllocRcvDataSet;
    private TdDataSet bxiAllocRcvTdDataSet;
    private StorageDataSet dlpDtlAllocDataSet;
    private TdDataSet clsColorDataSet;
    private StorageDataSet dlpBxiAllocDataSet;
    private TdDataSet dlpBxiAllocTdDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;

    private StorageDataSet brandDataSet;
    private StorageDataSet seasonDataSet;
    private StorageDataSet headerDataSet;
    private StorageDataSet docTypeDataSet;

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private RemoveAction removeAction = new RemoveAction();
    private PreprocessAction preprocessAction = new PreprocessAction();
    private GenerateAction generateAction = new GenerateAction();
    private PerspectiveAction perspectiveAction = new PerspectiveAction();

    private DeliverNewNewAction deliverNewNewAction = new DeliverNewNewAction();
    private DeliverBatchAction deliverBatchAction = new DeliverBatchAction();
    private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();
    private DeliverClearAction deliverClearAction = new DeliverClearAction();
    private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();
    private DeliverAllocateAllAction deliverAllocateAllAction = new DeliverAllocateAllAction();

    /**
     * Builds every data set, then the widgets bound to them. Order matters. The lookup sets used
     * by the pick lists are created first, so each PickListDescriptor can hold a reference to
     * them. Each data set has its columns set and is opened before a table or field is bound to
     * it.
     */
    private void initComponents() throws Exception {

        // Shared lookup sets used by the pick lists below. Several data sets resolve codes and
        // names through these same instances. Filling one of them updates the display of every
        // data set that uses it.
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        headerDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        destinationGroupDataSet = new TdDataSet();
        brandDataSet = new StorageDataSet();
        seasonDataSet = new StorageDataSet();
        // Opened with no columns and with inserts turned off. Rows can only reach it by being
        // loaded, never through a UI insert.
        clsColorDataSet = new TdDataSet();
        clsColorDataSet.setEnableInsert(false);
        clsColorDataSet.open();
        masterDataSet = new StorageDataSet();
        // This listener is attached before the columns are set and the set is opened. It is
        // therefore in place for every later change to the header data.
        masterDataSet.addDataChangeListener(new DlpDataSetDataChangeListener());
        Column column = new Column();
        column.setModel("DLP.UNIT_ID");
        Column column1 = new Column();
        column1.setModel("DLP.DLP_NUM");
        Column column2 = new Column();
        column2.setModel("DLP.WAREH_ID");
        Column column3 = new Column();
        // The warehouse number is entered by code. The custom edit listener backs the lookup
        // button, and the change listener reacts when the code changes.
        column3.addColumnCustomEditListener(new DlpDataSetWarehNumColumnCustomEditListener());
        column3.addColumnChangeListener(new DlpDataSetWarehNumColumnChangeListener());
        column3.setModel("WAREH.WAREH_NUM");
        Column column4 = new Column();
        column4.setModel("WAREH.WAREH_NAME");
        Column column5 = new Column();
        column5.setModel("DLP.RCV_UNIT_ID");
        Column column6 = new Column();
        // Receiving unit numbers are forced to upper case on entry, so lookups match however the
        // user types them.
        column6.setCharacterCase(CharacterCase.upperCase);
        column6.addColumnCustomEditListener(new DlpDataSetRcvUnitNumColumnCustomEditListener());
        column6.addColumnChangeListener(new DlpDataSetRcvUnitNumColumnChangeListener());
        column6.setModel("RCV_UNIT.RCV_UNIT_NUM");
        Column column7 = new Column();
        column7.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column column8 = new Column();
        // The receiving warehouse id is kept hidden. Users work with the RCV_WAREH_NUM code in the
        // next column.
        column8.setVisible(0);
        column8.setModel("SRO.RCV_WAREH_ID");
        Column column9 = new Column();
        column9.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        column9.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        column9.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column column10 = new Column();
        column10.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column column11 = new Column();
        // Toggling BXI_ENABLED fires this listener. The check box below writes "T" or "F" into
        // this column.
        column11.addColumnChangeListener(new DlpDataSetBxiEnabledColumnChangeListener());
        column11.setModel("DLP.BXI_ENABLED");
        Column column12 = new Column();
        column12.setModel("DLP.OPR_ID");
        Column column13 = new Column();
        column13.setModel("DLP.OP_TIME");
        Column column14 = new Column();
        column14.setModel("DLP.REMARKS");
        // Column order in this array is the field order of the header set. The fields below bind
        // by column name, not by position.
        masterDataSet.setColumns(new Column[]{column,
                column1,
                column2,
                column3,
                column4,
                column5,
                column6,
                column7,
                column8,
                column9,
                column10,
                column11,
                column12,
                column13,
                column14});
        masterDataSet.open();
        // The edit listener is added after open(). Opening the set does not pass through it.
        masterDataSet.addEditListener(new DlpDataSetEditListener());
        dlpDtlDataSet = new StorageDataSet();
        dlpDtlDataSet.addDataChangeListener(new DlpDtlDataSetDataChangeListener());
        Column column15 = new Column();
        column15.setVisible(0);
        column15.setModel("DLP_DTL.PROD_ID");
        Column column16 = new Column();
        column16.setModel("PRODUCT.PROD_CODE");
        // Custom-editable, so the product code can be picked through the custom edit listener as
        // well as typed in.
        column16.setCustomEditable(true);
        column16.addColumnCustomEditListener(new DlpDtlDataSetProdCodeColumnCustomEditListener());
        column16.addColumnChangeListener(new DlpDtlDataSetProdCodeColumnChangeListener());
        Column column17 = new Column();
        column17.setVisible(0);
        column17.setModel("PROD_CLS.PROD_CLS_ID");
        Column column18 = new Column();
        column18.setModel("PROD_CLS.PROD_CLS_CODE");
        column18.setCustomEditable(true);
        column18.addColumnCustomEditListener(new DlpDtlDataSetProdClsCodeColumnCustomEditListener());
        column18.addColumnChangeListener(new DlpDtlDataSetProdClsCodeColumnChangeListener());
        // The class code is editable and has listeners, but it stays hidden in the detail grid.
        column18.setVisible(0);
        Column column19 = new Column();
        column19.setModel("PROD_CLS.PROD_NAME");
        column19.setEditable(false);
        Column column20 = new Column();
        column20.setModel("PROD_CLS.QTY_DIGIT");
        column20.setVisible(0);
        Column column21 = new Column();
        column21.setModel("PROD_CLS.SPEC_GRP_ID");
        column21.setVisible(0);
        Column column22 = new Column();
        column22.setModel("PRODUCT.COLOR_ID");
        column22.addColumnChangeListener(new DlpDtlDataSetColorIdColumnChangeListener());
        column22.setVisible(0);
        Column column23 = new Column();
        column23.setModel("COLOR.COLOR_CODE");
        column23.setCustomEditable(true);
        column23.addColumnCustomEditListener(new DlpDtlDataSetColorCodeColumnCustomEditListener());
        // Resolves COLOR_ID in this row against colorDataSet and shows COLOR_CODE. The code and
        // name columns share the same COLOR_ID key, so both follow one id change.
        column23.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column23.setVisible(0);
        Column column24 = new Column();
        column24.setModel("COLOR.COLOR_NAME");
        column24.setEditable(false);
        column24.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        Column column25 = new Column();
        column25.setModel("PRODUCT.SPEC_ID");
        column25.setVisible(0);
        Column column26 = new Column();
        column26.setModel("SPEC.SPEC_CODE");
        column26.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column26.setVisible(0);
        Column column27 = new Column();
        column27.setModel("SPEC.SPEC_NUM");
        column27.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column27.setVisible(0);
        Column column28 = new Column();
        column28.setModel("SPEC.SPEC_NAME");
        column28.setEditable(false);
        column28.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        Column column29 = new Column();
        column29.setModel("PRODUCT.EDITION");
        column29.setVisible(0);
        Column column30 = new Column();
        column30.setModel("SYS_CODE_DESC.EDITION_DESC");
        column30.setEditable(false);
        // The edition lookup maps colorDataSet-style CODE rows onto this row's EDITION column and
        // shows DESCRIPTION. It is a different key name from the other lookups.
        column30.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        // Stock figures are shown read-only beside each line, so the user can compare them with
        // the quantity being delivered.
        Column column31 = new Column();
        column31.setModel("B$WAREH_STK.STK_ON_HAND");
        column31.setEditable(false);
        Column column32 = new Column();
        column32.setModel("B$WAREH_STK.QTY_CMTD");
        column32.setEditable(false);
        Column column33 = new Column();
        column33.setModel("B$WAREH_STK.QTY_ACBL");
        column33.setEditable(false);
        Column column34 = new Column();
        // Changing the delivery quantity fires this listener.
        column34.addColumnChangeListener(new DlpDtlDataSetDelivQtyColumnChangeListener());
        column34.setModel("DLP_DTL.DELIV_QTY");
        Column column35 = new Column();
        column35.setModel("DLP_DTL.ALLOC_QTY");
        // ALLOC_QTY is read-only here. It changes only through the allocation actions, not by
        // typing in the detail grid.
        column35.setEditable(false);
        Column column36 = new Column();
        column36.setModel("DLP_DTL.REMARKS");
        // A second column on the same model, renamed TTL_ALLOC_QTY. Its AggDescriptor has no group
        // columns, so it holds one sum over all rows. For example, lines with ALLOC_QTY 4 and 6
        // give 10. The totals label below binds to this name.
        Column column37 = new Column();
        column37.setModel("DLP_DTL.ALLOC_QTY");
        column37.setColumnName("TTL_ALLOC_QTY");
        column37.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
        column37.setCalcType(2);
        // The same pattern for delivered quantity. DELIV_QTY values 3 and 5 give TTL_DELIV_QTY 8,
        // which totalDelivLabel shows.
        Column column38 = new Column();
        column38.setModel("DLP_DTL.DELIV_QTY");
        column38.setColumnName("TTL_DELIV_QTY");
        column38.setAgg(new AggDescriptor(null, "DELIV_QTY", new SumAggOperator()));
        column38.setCalcType(2);
        dlpDtlDataSet.setColumns(new Column[]{column15,
                column16,
                column17,
                column18,
                column19,
                column20,
                column21,
                column22,
                column23,
                column24,
                column25,
                column26,
                column27,
                column28,
                column29,
                column30,
                column31,
                column32,
                column33,
                column34,
                column35,
                column36,
                column37,
                column38});
        dlpDtlDataSet.open();
        // The navigation and edit listeners are attached after open(). Opening the detail set does
        // not trigger them.
        dlpDtlDataSet.addNavigationListener(new DlpDtlDataSetNavigationListener());
        dlpDtlDataSet.addEditListener(new DlpDtlDataSetEditListener());
        // This TdDataSet gets its listeners but no setDataSet call here, unlike the box-item
        // TdDataSets below.
        dlpDtlTdDataSet = new TdDataSet();
        dlpDtlTdDataSet.addDataChangeListener(new DlpDtlTdDataSetDataChangeListener());
        dlpDtlTdDataSet.addColumnChangeListener(new DlpDtlTdDataSetColumnChangeListener());
        dlpDtlTdDataSet.addNavigationListener(new DlpDtlTdDataSetNavigationListener());
        dlpDtlTdDataSet.addKeysValidateListener(new DlpDtlTdDataSetTdKeysValidateListener());
        dlpDtlTdDataSet.open();
        dlpBxiDataSet = new StorageDataSet();
        Column column39 = new Column();
        column39.setModel("PRODUCT.PROD_ID");
        column39.setVisible(0);
        Column column40 = new Column();
        column40.setModel("PRODUCT.PROD_CODE");
        column40.setCustomEditable(true);
        // Only a change listener on the product code, with no custom edit listener, unlike the
        // detail set.
        column40.addColumnChangeListener(new DlpBxiDataSetProdCodeColumnChangeListener());
        Column column41 = new Column();
        column41.setModel("DLP_BXI.PROD_CLS_ID");
        column41.setVisible(0);
        Column column42 = new Column();
        column42.setModel("PROD_CLS.PROD_CLS_CODE");
        column42.setCustomEditable(true);
        column42.addColumnCustomEditListener(new DlpBxiDataSetProdClsCodeColumnCustomEditListener());
        column42.addColumnChangeListener(new DlpBxiDataSetProdClsCodeColumnChangeListener());
        Column column43 = new Column();
        column43.setModel("PROD_CLS.PROD_NAME");
        column43.setEditable(false);
        Column column44 = new Column();
        column44.setModel("PROD_CLS.QTY_DIGIT");
        column44.setVisible(0);
        Column column45 = new Column();
        column45.setModel("PROD_CLS.SPEC_GRP_ID");
        column45.setVisible(0);
        Column column46 = new Column();
        column46.setModel("DLP_BXI.COLOR_ID");
        column46.addColumnChangeListener(new DlpBxiDataSetColorIdColumnChangeListener());
        column46.setVisible(0);
        Column column47 = new Column();
        column47.setCustomEditable(true);
        column47.addColumnCustomEditListener(new DlpBxiDataSetColorCodeColumnCustomEditListener());
        column47.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column47.setModel("COLOR.COLOR_CODE");
        Column column48 = new Column();
        // The name column shares COLOR_ID with the code column above. Both resolve from
        // colorDataSet.
        column48.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        column48.setModel("COLOR.COLOR_NAME");
        column48.setEditable(false);
        Column column49 = new Column();
        column49.setModel("DLP_BXI.EDITION");
        column49.setVisible(0);
        Column column50 = new Column();
        column50.setModel("SYS_CODE_DESC.EDITION_DESC");
        column50.setEditable(false);
        column50.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        Column column51 = new Column();
        column51.setModel("PRODUCT.SPEC_ID");
        column51.setVisible(0);
        Column column52 = new Column();
        column52.setVisible(0);
        column52.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column52.setModel("SPEC.SPEC_CODE");
        Column column53 = new Column();
        column53.setVisible(0);
        column53.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column53.setModel("SPEC.SPEC_NUM");
        Column column54 = new Column();
        column54.setEditable(false);
        column54.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        column54.setModel("SPEC.SPEC_NAME");
        Column column55 = new Column();
        column55.setModel("DLP_BXI.EGN_STR");
        column55.setVisible(0);
        Column column56 = new Column();
        column56.setModel("DLP_BXI.SAT_ID");
        column56.setVisible(0);
        Column column57 = new Column();
        column57.setModel("SAT.SAT_NUM");
        Column column58 = new Column();
        column58.setModel("B$WAREH_AST.STK_ON_HAND");
        column58.setEditable(false);
        Column column59 = new Column();
        column59.setModel("B$WAREH_AST.QTY_CMTD");
        column59.setEditable(false);
        Column column60 = new Column();
        column60.setModel("B$WAREH_AST.QTY_ACBL");
        column60.setEditable(false);
        Column column61 = new Column();
        column61.setModel("EGN_TBL_DTL.QTY");
        // Changing the per-item quantity fires this listener. The same listener class is also
        // attached to the allocation set's quantity column.
        column61.addColumnChangeListener(new DlpBxiDataSetQtyColumnChangeListener());
        Column column62 = new Column();
        column62.setModel("DLP_BXI.UNIT_QTY");
        column62.setVisible(0);
        Column column63 = new Column();
        column63.setModel("DLP_BXI.DELIV_BOX");
        // Changing the delivered box count fires this listener.
        column63.addColumnChangeListener(new DlpBxiDataSetDelivBoxColumnChangeListener());
        Column column64 = new Column();
        column64.setModel("DLP_BXI.ALLOC_BOX");
        column64.setEditable(false);
        Column column65 = new Column();
        column65.setModel("DLP_BXI.REMARKS");
        Column column66 = new Column();
        // The box totals follow the same pattern as the detail totals. A grouping-free sum of
        // ALLOC_BOX gives one figure across all rows.
        column66.setModel("DLP_BXI.ALLOC_BOX");
        column66.setColumnName("TTL_ALLOC_BOX");
        column66.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
        column66.setCalcType(2);
        Column column67 = new Column();
        column67.setModel("DLP_BXI.DELIV_BOX");
        column67.setColumnName("TTL_DELIV_BOX");
        column67.setAgg(new AggDescriptor(null, "DELIV_BOX", new SumAggOperator()));
        column67.setCalcType(2);
        // TTL_DELIV_BOX comes before TTL_ALLOC_BOX in this array, so they appear in that order in
        // the grid.
        dlpBxiDataSet.setColumns(new Column[]{column39,
                column40,
                column41,
                column42,
                column43,
                column44,
                column45,
                column46,
                column47,
                column48,
                column49,
                column50,
                column51,
                column52,
                column53,
                column54,
                column55,
                column56,
                column57,
                column58,
                column59,
                column60,
                column61,
                column62,
                column63,
                column64,
                column65,
                column67,
                column66});
        dlpBxiDataSet.open();
        dlpBxiTdDataSet = new TdDataSet();
        dlpBxiTdDataSet.addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
        dlpBxiTdDataSet.addEditListener(new DlpBxiTdDataSetEditListener());
        dlpBxiTdDataSet.addNavigationListener(new DlpBxiTdDataSetNavigationListener());
        dlpBxiTdDataSet.addColumnChangeListener(new DlpBxiTdDataSetColumnChangeListener());
        dlpBxiTdDataSet.addKeysValidateListener(new DlpBxiTdDataSetTdKeysValidateListener());
        dlpBxiTdDataSet.addLoadRowListener(new DlpBxiTdDataSetLoadRowListener());
        // The TdDataSet takes its rows from dlpBxiDataSet. The load-row listener handles each row
        // as it is brought in.
        dlpBxiTdDataSet.setDataSet(dlpBxiDataSet);
        dlpBxiTdDataSet.open();
        sourceDataSet = new StorageDataSet();
        dlpDtlAssisTdDataSet = new TdDataSet();
        // The edit listener is attached before any columns exist. It covers every later edit on
        // the source set.
        sourceDataSet.addEditListener(new DlpDtlAssisDataSetEditListener());
        Column column68 = new Column();
        column68.setVisible(0);
        column68.setModel("WAREH_STK.WAREH_ID");
        Column column69 = new Column();
        column69.setModel("WAREH.WAREH_NUM");
        Column column70 = new Column();
        column70.setModel("WAREH.WAREH_NAME");
        Column column71 = new Column();
        column71.setVisible(0);
        column71.setModel("WAREH_STK.PROD_ID");
        Column column72 = new Column();
        column72.setModel("PRODUCT.PROD_CODE");
        Column column73 = new Column();
        column73.setVisible(0);
        column73.setModel("PROD_CLS.PROD_CLS_ID");
        Column column74 = new Column();
        column74.setModel("PROD_CLS.PROD_CLS_CODE");
        column74.setVisible(0);
        Column column75 = new Column();
        column75.setModel("PROD_CLS.PROD_NAME");
        Column column76 = new Column();
        column76.setVisible(0);
        column76.setModel("PROD_CAT.PROD_CAT_ID");
        Column column77 = new Column();
        column77.setModel("PROD_CAT.PROD_CAT_NAME");
        Column column78 = new Column();
        column78.setModel("PROD_CLS.SPEC_GRP_ID");
        column78.setVisible(0);
        Column column79 = new Column();
        column79.setModel("PROD_CLS.QTY_DIGIT");
        column79.setVisible(0);
        Column column80 = new Column();
        column80.setVisible(0);
        column80.setModel("PROD_CLS.BRAND_ID");
        Column column81 = new Column();
        column81.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME",
                true));
        column81.setModel("BRAND.BRAND_NAME");
        Column column82 = new Column();
        column82.setModel("PROD_CLS.MODEL");
        Column column83 = new Column();
        column83.setModel("PROD_CLS.YEAR_VAL");
        Column column84 = new Column();
        column84.setModel("PROD_CLS.SEASON");
        column84.setVisible(0);
        Column column85 = new Column();
        column85.setCalcType(3);
        column85.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION",
                true));
        column85.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column column86 = new Column();
        column86.setVisible(0);
        column86.setModel("COLOR.COLOR_ID");
        Column column87 = new Column();
        column87.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column87.setCalcType(3);
        column87.setModel("COLOR.COLOR_CODE");
        column87.setVisible(0);
        Column column88 = new Column();
        column88.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        column88.setModel("COLOR.COLOR_NAME");
        Column column89 = new Column();
        column89.setVisible(0);
        column89.setModel("SPEC.SPEC_ID");
        Column column90 = new Column();
        column90.setModel("SPEC.SPEC_CODE");
        column90.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column90.setVisible(0);
        Column column91 = new Column();
        column91.setModel("SPEC.SPEC_NUM");
        column91.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column91.setVisible(0);
        Column column92 = new Column();
        column92.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        column92.setModel("SPEC.SPEC_NAME");
        Column column93 = new Column();
        column93.setModel("PRODUCT.EDITION");
        column93.setVisible(0);
        Column column94 = new Column();
        column94.setModel("SYS_CODE_DESC.EDITION_DESC");
        column94.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        Column column95 = new Column();
        // DLP_DTL_ALLOC.QTY is renamed QTY_ACBL here, and its caption comes from B_QTY_ACBL. In
        // this set the allocation quantity is presented as the available quantity.
        column95.setModel("DLP_DTL_ALLOC.QTY");
        column95.setColumnName("QTY_ACBL");
        column95.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
        // This array decides which columns exist and in what order. PROD_CLS.SPEC_GRP_ID is listed
        // after the color columns.
        sourceDataSet.setColumns(new Column[]{column71,
                column72,
                column73,
                column74,
                column75,
                column76,
                column77,
                column79,
                column80,
                column81,
                column82,
                column83,
                column84,
                column85,
                column86,
                column87,
                column88,
                column78,
                column89,
                column90,
                column91,
                column92,
                column93,
                column94,
                column95});
        sourceDataSet.open();
        dlpBxiAssisDataSet = new StorageDataSet();
        Column column96 = new Column();
        column96.setModel("PRODUCT.PROD_ID");
        column96.setVisible(0);
        Column column97 = new Column();
        column97.setModel("PRODUCT.PROD_CODE");
        column97.setCustomEditable(true);
        // It reuses the listener class of the editable box-item set. This set is made read-only
        // after opening.
        column97.addColumnChangeListener(new DlpBxiDataSetProdCodeColumnChangeListener());
        Column column98 = new Column();
        column98.setModel("DLP_BXI.PROD_CLS_ID");
        column98.setVisible(0);
        Column column99 = new Column();
        column99.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column100 = new Column();
        column100.setModel("PROD_CLS.PROD_NAME");
        Column column101 = new Column();
        column101.setModel("PROD_CLS.QTY_DIGIT");
        column101.setVisible(0);
        Column column102 = new Column();
        column102.setModel("PROD_CLS.SPEC_GRP_ID");
        column102.setVisible(0);
        Column column103 = new Column();
        column103.setModel("DLP_BXI.COLOR_ID");
        column46.setVisible(0);
        Column column104 = new Column();
        column104.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column104.setModel("COLOR.COLOR_CODE");
        Column column105 = new Column();
        column105.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        column105.setModel("COLOR.COLOR_NAME");
        Column column106 = new Column();
        column106.setModel("DLP_BXI.EDITION");
        column106.setVisible(0);
        Column column107 = new Column();
        column107.setModel("SYS_CODE_DESC.EDITION_DESC");
        column107.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        Column column108 = new Column();
        column108.setModel("PRODUCT.SPEC_ID");
        column108.setVisible(0);
        Column column109 = new Column();
        column109.setVisible(0);
        column109.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column109.setModel("SPEC.SPEC_CODE");
        Column column110 = new Column();
        column110.setVisible(0);
        column110.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column110.setModel("SPEC.SPEC_NUM");
        Column column111 = new Column();
        column111.setEditable(false);
        column111.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        column111.setModel("SPEC.SPEC_NAME");
        Column column112 = new Column();
        column112.setModel("DLP_BXI.EGN_STR");
        column112.setVisible(0);
        Column column113 = new Column();
        column113.setModel("DLP_BXI.SAT_ID");
        column113.setVisible(0);
        Column column114 = new Column();
        column114.setModel("SAT.SAT_NUM");
        Column column115 = new Column();
        column115.setModel("B$WAREH_AST.QTY_ACBL");
        column115.setEditable(false);
        Column column116 = new Column();
        column116.setModel("EGN_TBL_DTL.QTY");
        Column column117 = new Column();
        column117.setModel("DLP_BXI.UNIT_QTY");
        column117.setVisible(0);
        Column column118 = new Column();
        column118.setModel("DLP_BXI.REMARKS");
        dlpBxiAssisDataSet.setColumns(new Column[]{column96,
                column97,
                column98,
                column99,
                column100,
                column101,
                column102,
                column103,
                column104,
                column105,
                column106,
                column107,
                column108,
                column109,
                column110,
                column111,
                column112,
                column113,
                column114,
                column115,
                column116,
                column117,
                column118});
        dlpBxiAssisDataSet.open();
        // setEditable(false) comes after open(). The set is filled by code and viewed only.
        dlpBxiAssisDataSet.setEditable(false);
        dlpBxiAssisTdDataSet = new TdDataSet();
        // It shares the box-item data change listener class with dlpBxiTdDataSet.
        dlpBxiAssisTdDataSet.addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
        dlpBxiAssisTdDataSet.addLoadRowListener(new DlpBxiAssisTdDataSetLoadRowListener());
        dlpBxiAssisTdDataSet.setDataSet(dlpBxiAssisDataSet);
        dlpBxiAssisTdDataSet.open();
        dlpBxiAllocDataSet = new StorageDataSet();
        Column column119 = new Column();
        column119.setModel("PRODUCT.PROD_ID");
        column119.setVisible(0);
        Column column120 = new Column();
        // Allocation rows are read-only, and inserts are disabled on both this set and its
        // TdDataSet.
        column120.setModel("PRODUCT.PROD_CODE");
        Column column121 = new Column();
        column121.setModel("DLP_BXI_ALLOC.PROD_CLS_ID");
        column121.setVisible(0);
        Column column122 = new Column();
        column122.setModel("PROD_CLS.PROD_CLS_CODE");
        column122.setEditable(false);
        Column column123 = new Column();
        column123.setModel("PROD_CLS.PROD_NAME");
        column123.setEditable(false);
        Column column124 = new Column();
        column124.setModel("PROD_CLS.QTY_DIGIT");
        column124.setVisible(0);
        Column column125 = new Column();
        column125.setModel("PROD_CLS.SPEC_GRP_ID");
        column125.setVisible(0);
        Column column126 = new Column();
        column126.setModel("DLP_BXI_ALLOC.COLOR_ID");
        column126.setVisible(0);
        Column column127 = new Column();
        column127.setCalcType(3);
        column127.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column127.setModel("COLOR.COLOR_CODE");
        column127.setEditable(false);
        Column column128 = new Column();
        column128.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        column128.setModel("COLOR.COLOR_NAME");
        column128.setEditable(false);
        Column column129 = new Column();
        column129.setModel("DLP_BXI_ALLOC.EDITION");
        column129.setEditable(false);
        Column column130 = new Column();
        column130.setModel("SYS_CODE_DESC.EDITION_DESC");
        column130.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        column130.setEditable(false);
        Column column131 = new Column();
        column131.setModel("PRODUCT.SPEC_ID");
        column131.setVisible(0);
        Column column132 = new Column();
        column132.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column132.setModel("SPEC.SPEC_CODE");
        Column column133 = new Column();
        column133.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column133.setModel("SPEC.SPEC_NUM");
        Column column134 = new Column();
        column134.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        column134.setModel("SPEC.SPEC_NAME");
        Column column135 = new Column();
        column135.setModel("DLP_BXI_ALLOC.EGN_STR");
        column135.setVisible(0);
        Column column136 = new Column();
        column136.setModel("SAT.SAT_ID");
        column136.setVisible(0);
        Column column137 = new Column();
        column137.setModel("SAT.SAT_NUM");
        column137.setEditable(false);
        Column column138 = new Column();
        column138.setModel("EGN_TBL_DTL.QTY");
        column138.addColumnChangeListener(new DlpBxiDataSetQtyColumnChangeListener());
        column138.setEditable(false);
        Column column139 = new Column();
        column139.setModel("DLP_BXI.UNIT_QTY");
        column139.setVisible(0);
        Column column140 = new Column();
        column140.setModel("DLP_BXI_ALLOC.SRC_DOC_UNIT_ID");
        column140.setVisible(0);
        Column column141 = new Column();
        column141.setEditable(false);
        column141.setVisible(0);
        column141.setModel("DLP_BXI_ALLOC.SRC_DOC_TYPE");
        Column column142 = new Column();
        column142.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        column142.setDataType(16);
        column142.setEditable(false);
        column142.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        Column column143 = new Column();
        column143.setEditable(false);
        column143.setModel("DLP_BXI_ALLOC.SRC_DOC_NUM");
        Column column144 = new Column();
        column144.setModel("DLP_BXI_ALLOC.BOX");
        column144.setEditable(false);
        // The source document columns (unit, type, description, number) come first, so each
        // allocation row is led by the document it came from.
        dlpBxiAllocDataSet.setColumns(new Column[]{column140,
                column141,
                column142,
                column143,
                column119,
                column120,
                column121,
                column122,
                column123,
                column124,
                column125,
                column126,
                column127,
                column128,
                column129,
                column130,
                column131,
                column132,
                column133,
                column134,
                column135,
                column136,
                column137,
                column138,
                column139,
                column144});
        dlpBxiAllocDataSet.open();
        dlpBxiAllocDataSet.setEditable(false);
        dlpBxiAllocDataSet.setEnableInsert(false);
        dlpBxiAllocTdDataSet = new TdDataSet();
        dlpBxiAllocTdDataSet.addDataChangeListener(new DlpBxiAllocTdDataSetDataChangeListener());
        dlpBxiAllocTdDataSet.setEnableInsert(false);
        // A row filter decides which allocation rows are visible. The shield option on the result
        // tab is a filter of this kind.
        dlpBxiAllocTdDataSet.addRowFilterListener(new DlpBxiAllocTdDataSetRowFilterListener());
        dlpBxiAllocTdDataSet.setDataSet(dlpBxiAllocDataSet);
        dlpBxiAllocTdDataSet.addEditListener(new DlpBxiAllocTdDataSetEditListener());
        dlpBxiAllocTdDataSet.addLoadRowListener(new DlpBxiAllocTdDataSetLoadRowListener());
        dlpBxiAllocTdDataSet.open();
        dlpDtlAllocDataSet = new StorageDataSet();
        dlpDtlAllocDataSet.addDataChangeListener(new DlpDtlAllocDataSetDataChangeListener());
        Column column145 = new Column();
        column145.setModel("DLP_DTL_ALLOC.SRC_DOC_UNIT_ID");
        column145.setVisible(0);
        Column column146 = new Column();
        column146.setEditable(false);
        column146.setVisible(0);
        column146.setModel("DLP_DTL_ALLOC.SRC_DOC_TYPE");
        Column column147 = new Column();
        column147.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        column147.setDataType(16);
        column147.setEditable(false);
        column147.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        Column column148 = new Column();
        column148.setEditable(false);
        column148.setModel("DLP_DTL_ALLOC.SRC_DOC_NUM");
        Column column149 = new Column();
        column149.setVisible(0);
        column149.setModel("DLP_DTL_ALLOC.PROD_ID");
        Column column150 = new Column();
        column150.setModel("PRODUCT.PROD_CODE");
        Column column151 = new Column();
        column151.setVisible(0);
        column151.setModel("PROD_CLS.PROD_CLS_ID");
        Column column152 = new Column();
        column152.setModel("PROD_CLS.PROD_CLS_CODE");
        column152.setVisible(0);
        Column column153 = new Column();
        column153.setModel("PROD_CLS.PROD_NAME");
        Column column154 = new Column();
        column154.setModel("PROD_CLS.QTY_DIGIT");
        column154.setVisible(0);
        Column column155 = new Column();
        column155.setModel("PROD_CLS.SPEC_GRP_ID");
        column155.setVisible(0);
        Column column156 = new Column();
        column156.setModel("PRODUCT.COLOR_ID");
        column156.setVisible(0);
        Column column157 = new Column();
        column157.setModel("COLOR.COLOR_CODE");
        column157.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column157.setVisible(0);
        Column column158 = new Column();
        column158.setModel("COLOR.COLOR_NAME");
        column158.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        Column column159 = new Column();
        column159.setModel("PRODUCT.SPEC_ID");
        column159.setVisible(0);
        Column column160 = new Column();
        column160.setModel("SPEC.SPEC_CODE");
        column160.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column160.setVisible(0);
        Column column161 = new Column();
        column161.setModel("SPEC.SPEC_NUM");
        column161.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column161.setVisible(0);
        Column column162 = new Column();
        column162.setModel("SPEC.SPEC_NAME");
        column162.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        Column column163 = new Column();
        column163.setModel("PRODUCT.EDITION");
        column163.setVisible(0);
        Column column164 = new Column();
        column164.setModel("SYS_CODE_DESC.EDITION_DESC");
        column164.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        Column column165 = new Column();
        column165.setModel("DLP_DTL_ALLOC.QTY");
        dlpDtlAllocDataSet.setColumns(new Column[]{column145,
                column146,
                column147,
                column148,
                column149,
                column150,
                column151,
                column152,
                column153,
                column154,
                column155,
                column156,
                column157,
                column158,
                column159,
                column160,
                column161,
                column162,
                column163,
                column164,
                column165});
        dlpDtlAllocDataSet.open();
        dlpDtlAllocDataSet.setEditable(false);
        dlpDtlAllocDataSet.setEnableInsert(false);
        // The filter and the edit listener are added after open(), so rows loaded while opening
        // are not checked by them here.
        dlpDtlAllocDataSet.addRowFilterListener(new DlpDtlAllocDataSetRowFilterListener());
        dlpDtlAllocDataSet.addEditListener(new DlpDtlAllocDataSetEditListener());
        // Box-item allocation rows per receiver. They carry the receiving unit, receiving
        // warehouse and required date, as well as the item.
        bxiAllocRcvDataSet = new StorageDataSet();
        Column column166 = new Column();
        column166.setModel("DLP_BXI_ALLOC.SRC_DOC_UNIT_ID");
        column166.setVisible(0);
        Column column167 = new Column();
        column167.setEditable(false);
        column167.setVisible(0);
        column167.setModel("DLP_BXI_ALLOC.SRC_DOC_TYPE");
        Column column168 = new Column();
        column168.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        column168.setDataType(16);
        column168.setEditable(false);
        column168.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        Column column169 = new Column();
        column169.setEditable(false);
        column169.setModel("DLP_BXI_ALLOC.SRC_DOC_NUM");
        Column column170 = new Column();
        // Upper case keeps the receiving unit numbers consistent with the header column, which
        // uses the same rule.
        column170.setCharacterCase(CharacterCase.upperCase);
        column170.setModel("RCV_UNIT.RCV_UNIT_NUM");
        column170.setEditable(false);
        Column column171 = new Column();
        column171.setModel("RCV_UNIT.RCV_UNIT_NAME");
        column171.setEditable(false);
        Column column172 = new Column();
        column172.setVisible(0);
        column172.setModel("DLP.RCV_WAREH_ID");
        Column column173 = new Column();
        column173.setEditable(false);
        column173.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column column174 = new Column();
        column174.setEditable(false);
        column174.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column column175 = new Column();
        column175.setDataType(13);
        column175.setModel("PSC.REQD_DATE");
        column175.setEditable(false);
        Column column176 = new Column();
        column176.setModel("PRODUCT.PROD_ID");
        column176.setVisible(0);
        Column column177 = new Column();
        column177.setModel("PRODUCT.PROD_CODE");
        column177.setEditable(false);
        Column column178 = new Column();
        column178.setModel("DLP_BXI_ALLOC.PROD_CLS_ID");
        column178.setVisible(0);
        Column column179 = new Column();
        column179.setModel("PROD_CLS.PROD_CLS_CODE");
        column179.setEditable(false);
        Column column180 = new Column();
        column180.setModel("PROD_CLS.PROD_NAME");
        column180.setEditable(false);
        Column column181 = new Column();
        column181.setModel("PROD_CLS.QTY_DIGIT");
        column181.setVisible(0);
        Column column182 = new Column();
        column182.setModel("PROD_CLS.SPEC_GRP_ID");
        column182.setVisible(0);
        Column column183 = new Column();
        column183.setModel("DLP_BXI_ALLOC.COLOR_ID");
        column183.setVisible(0);
        Column column184 = new Column();
        column184.setCalcType(3);
        column184.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column184.setModel("COLOR.COLOR_CODE");
        column184.setEditable(false);
        Column column185 = new Column();
        column185.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        column185.setModel("COLOR.COLOR_NAME");
        column185.setEditable(false);
        Column column186 = new Column();
        column186.setModel("DLP_BXI_ALLOC.EDITION");
        column186.setEditable(false);
        Column column187 = new Column();
        column187.setModel("SYS_CODE_DESC.EDITION_DESC");
        column187.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        column187.setEditable(false);
        Column column188 = new Column();
        column188.setModel("PRODUCT.SPEC_ID");
        column188.setVisible(0);
        Column column189 = new Column();
        column189.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column189.setModel("SPEC.SPEC_CODE");
        Column column190 = new Column();
        column190.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column190.setModel("SPEC.SPEC_NUM");
        Column column191 = new Column();
        column191.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        column191.setModel("SPEC.SPEC_NAME");
        Column column192 = new Column();
        column192.setModel("DLP_BXI_ALLOC.EGN_STR");
        column192.setVisible(0);
        Column column193 = new Column();
        column193.setModel("DLP_BXI.SAT_ID");
        column193.setVisible(0);
        Column column194 = new Column();
        column194.setModel("SAT.SAT_NUM");
        column194.setEditable(false);
        Column column195 = new Column();
        column195.setModel("EGN_TBL_DTL.QTY");
        column195.setEditable(false);
        Column column196 = new Column();
        column196.setModel("DLP_BXI.UNIT_QTY");
        column196.setVisible(0);
        Column column197 = new Column();
        column197.setModel("DLP_BXI_ALLOC.BOX");
        column197.setEditable(false);
        // DLP_BXI.ALLOC_BOX is the only column here not marked read-only. It is the box count
        // being allocated to this receiver.
        Column column198 = new Column();
        column198.setModel("DLP_BXI.ALLOC_BOX");
        bxiAllocRcvDataSet.setColumns(new Column[]{column166,
                column167,
                column168,
                column169,
                column170,
                column171,
                column172,
                column173,
                column174,
                column175,
                column176,
                column177,
                column178,
                column179,
                column180,
                column181,
                column182,
                column183,
                column184,
                column185,
                column186,
                column187,
                column188,
                column189,
                column190,
                column191,
                column192,
                column193,
                column194,
                column195,
                column196,
                column197,
                column198});
        bxiAllocRcvDataSet.open();
        // Inserts are disabled. Rows come only from loading, never from the grid.
        bxiAllocRcvDataSet.setEnableInsert(false);
        bxiAllocRcvTdDataSet = new TdDataSet();
        bxiAllocRcvTdDataSet.setDataSet(bxiAllocRcvDataSet);
        bxiAllocRcvTdDataSet.addEditListener(new BxiAllocDataSetEditListener());
        bxiAllocRcvTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
        bxiAllocRcvTdDataSet.open();
        // The destination grid for detail allocation. Each row is one receiving target with its
        // required date.
        destinationDataSet = new StorageDataSet();
        Column column199 = new Column();
        column199.setModel("DLP_DTL_ALLOC.SRC_DOC_UNIT_ID");
        column199.setVisible(0);
        Column column200 = new Column();
        column200.setEditable(false);
        column200.setModel("DLP_DTL_ALLOC.SRC_DOC_TYPE");
        column200.setVisible(0);
        Column column201 = new Column();
        column201.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        column201.setDataType(16);
        column201.setEditable(false);
        column201.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
                "DESCRIPTION", true));
        Column column202 = new Column();
        column202.setEditable(false);
        column202.setModel("DLP_DTL_ALLOC.SRC_DOC_NUM");
        Column column203 = new Column();
        column203.setCharacterCase(CharacterCase.upperCase);
        column203.setModel("RCV_UNIT.RCV_UNIT_NUM");
        column203.setEditable(false);
        Column column204 = new Column();
        column204.setModel("RCV_UNIT.RCV_UNIT_NAME");
        column204.setEditable(false);
        Column column205 = new Column();
        column205.setVisible(0);
        column205.setModel("DLP.RCV_WAREH_ID");
        Column column206 = new Column();
        column206.setEditable(false);
        column206.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column column207 = new Column();
        column207.setEditable(false);
        column207.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column column208 = new Column();
        column208.setDataType(13);
        column208.setModel("PSC.REQD_DATE");
        column208.setEditable(false);
        Column column209 = new Column();
        column209.setVisible(0);
        column209.setModel("DLP_DTL_ALLOC.PROD_ID");
        Column column210 = new Column();
        column210.setEditable(false);
        column210.setModel("PRODUCT.PROD_CODE");
        Column column211 = new Column();
        column211.setVisible(0);
        column211.setModel("PROD_CLS.PROD_CLS_ID");
        Column column212 = new Column();
        column212.setModel("PROD_CLS.PROD_CLS_CODE");
        column212.setVisible(0);
        Column column213 = new Column();
        column213.setEditable(false);
        column213.setModel("PROD_CLS.PROD_NAME");
        Column column214 = new Column();
        column214.setModel("PROD_CLS.QTY_DIGIT");
        column214.setVisible(0);
        Column column215 = new Column();
        column215.setModel("PROD_CLS.SPEC_GRP_ID");
        // The columns below are read-only copies of the product and lookup data. Only ALLOC_QTY at
        // the end can be edited.
        column215.setVisible(0);
        Column column216 = new Column();
        column216.setModel("PRODUCT.COLOR_ID");
        column216.setVisible(0);
        Column column217 = new Column();
        column217.setModel("COLOR.COLOR_CODE");
        column217.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
                true));
        column217.setVisible(0);
        Column column218 = new Column();
        column218.setEditable(false);
        column218.setModel("COLOR.COLOR_NAME");
        column218.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
                true));
        Column column219 = new Column();
        column219.setModel("PRODUCT.SPEC_ID");
        column219.setVisible(0);
        Column column220 = new Column();
        column220.setModel("SPEC.SPEC_CODE");
        column220.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
                true));
        column220.setVisible(0);
        Column column221 = new Column();
        column221.setModel("SPEC.SPEC_NUM");
        column221.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
                true));
        column221.setVisible(0);
        Column column222 = new Column();
        column222.setEditable(false);
        column222.setModel("SPEC.SPEC_NAME");
        column222.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
                true));
        Column column223 = new Column();
        column223.setModel("PRODUCT.EDITION");
        column223.setVisible(0);
        Column column224 = new Column();
        column224.setEditable(false);
        column224.setModel("SYS_CODE_DESC.EDITION_DESC");
        column224.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
                true));
        Column column225 = new Column();
        column225.setModel("DLP_DTL_ALLOC.QTY");
        column225.setEditable(false);
        // ALLOC_QTY is the only editable quantity in the destination grid. Changing it fires
        // DtlAllocDataSetAllocQtyColumnChangeListener. Being custom-editable, it can also be set
        // through a custom editor.
        Column column226 = new Column();
        column226.setModel("DLP_DTL.ALLOC_QTY");
        column226.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListener());
        column226.setCustomEditable(true);
        destinationDataSet.setColumns(new Column[]{column199,
                column200,
                column201,
                column202,
                column203,
                column204,
                column205,
                column206,
                column207,
                column208,
                column209,
                column210,
                column211,
                column212,
                column213,
                column214,
                column215,
                column216,
                column217,
                column218,
                column219,
                column220,
                column221,
                column222,
                column223,
                column224,
                column225,
                column226});
        destinationDataSet.open();
        // Rows are never inserted from the grid. The destination list is built by the allocation
        // steps.
        destinationDataSet.setEnableInsert(false);
        destinationDataSet.addEditListener(new DtlAllocDataSetEditListener());
        setTitle(DataModel.getDefault().getCaption("DELIVERING_ALLOCATE"));
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        setClosable(true);
        // 0 is WindowConstants.DO_NOTHING_ON_CLOSE. Closing is left to the internal frame listener
        // and the close action, so they can run checks first.
        setDefaultCloseOperation(0);
        addInternalFrameListener(new ThisInternalFrameListener());
        mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(mainToolBar, "North");
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name onto the button. The text is cleared afterwards so
        // only the icon shows. The same order applies to every toolbar button here.
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        mainToolBar.add(refreshButton);
        mainToolBar.addSeparator();
        newButton = new JButton();
        newButton.setAction(newAction);
        newButton.setText("");
        mainToolBar.add(newButton);
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        mainToolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        mainToolBar.add(cancelButton);
        mainToolBar.addSeparator();
        removeButton = new JButton();
        removeButton.setAction(removeAction);
        removeButton.setText("");
        mainToolBar.add(removeButton);
        mainToolBar.addSeparator();
        preprocessButton = new JButton();
        preprocessButton.setAction(preprocessAction);
        preprocessButton.setText("");
        mainToolBar.add(preprocessButton);
        mainToolBar.addSeparator();
        generateButton = new JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        mainToolBar.add(generateButton);
        mainToolBar.addSeparator();
        // The caption is built from the GENERATE_OBJECT pattern with the GDN caption inserted into
        // it.
        generateGdnCheckBox = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption("GENERATE_OBJECT"), DataModel.getDefault().getCaption("GDN")));
        generateGdnCheckBox.addItemListener(new GenerateGdnCheckItemListener());
        mainToolBar.add(generateGdnCheckBox);
        gdnProgressLabel = new JLabel();
        gdnProgressLabel.setText(DataModel.getDefault().getLabel("GDN.PROGRESS"));
        mainToolBar.add(gdnProgressLabel);
        gdnComboBox = new JComboBox();
        mainToolBar.add(gdnComboBox);
        mainToolBar.addSeparator();
        filterPanel = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        // Three grid columns. Only the first is fixed at 5 pixels, as a leading gap.
        byte byte0 = 3;
        int ai[] = new int[byte0];
        ai[0] = 5;
        gridLayout.columnWidths = ai;
        filterPanel.setLayout(gridLayout);
        mainToolBar.add(filterPanel);
        perspectiveButton = new JButton();
        mainToolBar.add(perspectiveButton);
        perspectiveButton.setAction(perspectiveAction);
        perspectiveButton.setText("");

        // The popup lets the user switch between the allocating view and the result view. Both
        // menu items share one listener class.
        perspectiveMenu = new JPopupMenu();
        allocatingMenuItem = new JMenuItem();
        allocatingMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
        perspectiveMenu.add(allocatingMenuItem);
        allocatingMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
        resultMenuItem = new JMenuItem();
        resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
        perspectiveMenu.add(resultMenuItem);
        resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());

        dlpNumPanel = new JPanel();
        dlpNumPanel.setLayout(new BorderLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        // weightx 1 on the empty first cell takes up the spare width. This pushes the number label
        // and combo box to the right.
        gridbagconstraints.weightx = 1D;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridx = 0;
        filterPanel.add(dlpNumPanel, gridbagconstraints);

        dlpNumLabel = new JLabel();
        dlpNumLabel.setText(DataModel.getDefault().getLabel("DLP.DLP_NUM"));
        gridbagconstraints = new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0,
                0);
        filterPanel.add(dlpNumLabel, gridbagconstraints);

        dlpNumComboBox = new JComboBox();
        dlpNumComboBox.addItemListener(new DlpLookupComboItemListener());
        // The prototype sets the combo box width to ten characters, whatever the items are.
        dlpNumComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        gridbagconstraints = new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0,
                0);
        filterPanel.add(dlpNumComboBox, gridbagconstraints);

        mainSplitPane = new JSplitPane();
        mainSplitPane.setOneTouchExpandable(true);
        // 0 is JSplitPane.VERTICAL_SPLIT: the header sits above the tabbed area.
        mainSplitPane.setOrientation(0);
        getContentPane().add(mainSplitPane, "Center");

        deliverPanel = new JPanel();
        deliverPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null));
        mainSplitPane.setTopComponent(deliverPanel);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Rows 1 and 3 are 5-pixel gaps, so the field rows are rows 0 and 2.
        byte0 = 4;
        int ai2[] = new int[byte0];
        ai2[1] = 5;
        ai2[3] = 5;
        gridBagLayout.rowHeights = ai2;
        // Columns 0, 3, 6, 9, 12, 15 and 17 are 5-pixel spacers. Each label and field pair sits in
        // the two columns between them, for example the label at 1 and the field at 2.
        byte0 = 18;
        int ai4[] = new int[byte0];
        ai4[0] = 5;
        ai4[3] = 5;
        ai4[6] = 5;
        ai4[9] = 5;
        ai4[12] = 5;
        ai4[15] = 5;
        ai4[17] = 5;
        gridBagLayout.columnWidths = ai4;
        deliverPanel.setLayout(gridBagLayout);

        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        // The warehouse label is drawn in the active caption colour, which sets it apart from the
        // other labels.
        warehNumLabel.setForeground(SystemColor.activeCaption);
        deliverPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        searchPanel = new JPanel();
        searchPanel.setLayout(new BorderLayout());
        // Anchor 10 is CENTER and fill 2 is HORIZONTAL. Together with weightx 1, the field grows
        // with the panel. Anchor 17 on the labels is WEST.
        deliverPanel.add(searchPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        warehNumField = new JdbTextField();
        warehNumField.setColumns(8);
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        searchPanel.add(warehNumField);

        searchButton = new JdbButton();
        // The button is bound to the same column as the text field, so it opens the lookup for
        // WAREH_NUM.
        searchButton.setDataSet(masterDataSet);
        searchButton.setColumnName("WAREH_NUM");
        searchButton.setMargin(new Insets(0, 0, 0, 0));
        searchButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        searchPanel.add(searchButton, "East");

        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        deliverPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        warehNameField = new JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(16);
        warehNameField.setEditable(false);
        deliverPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        custLabel = new JLabel();
        custLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NUM"));
        deliverPanel.add(custLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        deliverPanel.add(panel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        rcvUnitNumField = new JdbTextField();
        rcvUnitNumField.setColumns(10);
        rcvUnitNumField.setDataSet(masterDataSet);
        rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
        panel.add(rcvUnitNumField);

        custButton = new JdbButton();
        custButton.setMargin(new Insets(0, 0, 0, 0));
        custButton.setDataSet(masterDataSet);
        custButton.setColumnName("RCV_UNIT_NUM");
        custButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        panel.add(custButton, "East");

        rcvUnitNameLabel = new JLabel();
        rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
        deliverPanel.add(rcvUnitNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        rcvUnitNameField = new JdbTextField();
        rcvUnitNameField.setDataSet(masterDataSet);
        rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
        rcvUnitNameField.setColumns(16);
        rcvUnitNameField.setEditable(false);
        deliverPanel.add(rcvUnitNameField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        bxiEnabledCheckBox = new JdbCheckBox();
        bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
        bxiEnabledCheckBox.setDataSet(masterDataSet);
        bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("DLP.BXI_ENABLED"));
        // The check box stores the strings "T" and "F", not a boolean. The column listener sees
        // those values.
        bxiEnabledCheckBox.setSelectedDataValue("T");
        bxiEnabledCheckBox.setUnselectedDataValue("F");
        deliverPanel.add(bxiEnabledCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        rcvWarehNumLabel = new JLabel();
        rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        // Fill 3 is VERTICAL.
        deliverPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 3, new Insets(0, 0, 0, 0), 0,
                0));

        rcvWarehNumPanel = new JPanel();
        rcvWarehNumPanel.setLayout(new BorderLayout());
        deliverPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        rcvWarehNumField = new JdbTextField();
        rcvWarehNumField.setColumns(8);
        rcvWarehNumField.setDataSet(masterDataSet);
        rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
        rcvWarehNumPanel.add(rcvWarehNumField);

        rcvWarehNumButton = new JdbButton();
        rcvWarehNumButton.setDataSet(masterDataSet);
        rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rcvWarehNumPanel.add(rcvWarehNumButton, "East");

        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        deliverPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
                0));

        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        rcvWarehNameField.setEditable(false);
        deliverPanel.add(rcvWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
                0));

        mainTabbedPane = new JTabbedPane();
        mainSplitPane.setBottomComponent(mainTabbedPane);

        allocatingSplitPane = new JSplitPane();
        allocatingSplitPane.setOneTouchExpandable(true);
        allocatingSplitPane.setOrientation(0);
        mainTabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATING"),
                null,
                allocatingSplitPane,
                null);

        deliverSplitPane = new JSplitPane();
        deliverSplitPane.setOneTouchExpandable(true);
        allocatingSplitPane.setTopComponent(deliverSplitPane);

        listPanel = new JPanel();
        listPanel.setLayout(new BorderLayout());
        listPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("PLAN"), 0, 0, null, null));
        deliverSplitPane.setLeftComponent(listPanel);

        listToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
        listPanel.add(listToolBar, "North");

        deliverNewNewButton = new JButton();
        listToolBar.add(deliverNewNewButton);
        deliverNewNewButton.setAction(deliverNewNewAction);
        deliverNewNewButton.setText("");

        deliverBatchButton = new JButton();
        listToolBar.add(deliverBatchButton);
        deliverBatchButton.setAction(deliverBatchAction);
        deliverBatchButton.setText("");

        deliverDeleteButton = new JButton();
        listToolBar.add(deliverDeleteButton);
        deliverDeleteButton.setAction(deliverDeleteAction);
        deliverDeleteButton.setText("");

        deliverClearButton = new JButton();
        listToolBar.add(deliverClearButton);
        deliverClearButton.setAction(deliverClearAction);
        deliverClearButton.setText("");

        listToolBar.addSeparator();

        deliverAllocateButton = new JButton();
        listToolBar.add(deliverAllocateButton);
        deliverAllocateButton.setAction(deliverAllocateAction);
        deliverAllocateButton.setText("");

        deliverAllocateAllButton = new JButton();
        listToolBar.add(deliverAllocateAllButton);
        deliverAllocateAllButton.setAction(deliverAllocateAllAction);
        deliverAllocateAllButton.setText("");

        listToolBar.addSeparator();

        shrinkButton = new JButton();
        shrinkButton.setAction(shrinkAction);
        shrinkButton.setText("");
        listToolBar.add(shrinkButton);

        listToolBar.addSeparator();

        deliverImportFromDcButton = new JButton();
        deliverImportFromDcButton.setAction(deliverImportFromDcAction);
        deliverImportFromDcButton.setText("");
        listToolBar.add(deliverImportFromDcButton);

        listToolBar.addSeparator();

        assistCheckBox = new JCheckBox();
        assistCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        assistCheckBox.addItemListener(new DeliverAssisInputCheckItemListener());
        listToolBar.add(assistCheckBox);

        stockCheckBox = new JCheckBox();
        // The stock check box starts selected. The other check boxes on this toolbar start
        // cleared.
        stockCheckBox.setSelected(true);
        stockCheckBox.setText(DataModel.getDefault().getCaption("STOCK"));
        stockCheckBox.addItemListener(new StockCheckItemListener());
        listToolBar.add(stockCheckBox);

        deliverSpreadCheckBox = new JCheckBox();
        deliverSpreadCheckBox.addItemListener(new DeliverSpreadedCheckItemListener());
        deliverSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        listToolBar.add(deliverSpreadCheckBox);

        dataFooterCheckBox = new JCheckBox();
        dataFooterCheckBox.addItemListener(new DeliverDataFooterCheckItemListener());
        dataFooterCheckBox.setText(DataModel.getDefault().getCaption("FOOTER"));
        listToolBar.add(dataFooterCheckBox);

        deliverScrollPane = new TableScrollPane();
        listPanel.add(deliverScrollPane);

        deliverTable = new JdbTable();
        deliverTable.setName("deliverTable");
        deliverTable.setDataSet(dlpDtlDataSet);
        deliverScrollPane.setViewportView(deliverTable);
        // The preferred size is in row heights, so it scales with the font. A 16-pixel row gives
        // 240 by 80.
        deliverScrollPane.setPreferredSize(new Dimension(deliverTable.getRowHeight() * 15,
                deliverTable.getRowHeight() * 5));

        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        listPanel.add(boxPanel, "South");

        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        boxPanel.add(cardPanel, "North");

        productInputPanel = new ProductInputPanel();
        productInputPanel.setName("receiveProductInputPanel");
        // Each card is registered under the component's own name. Switching cards by that name
        // shows either the plain product input or the box-item input.
        cardPanel.add(productInputPanel, productInputPanel.getName());

        productBxiInputPanel = new ProductBxiInputPanel();
        productBxiInputPanel.setName("receiveProductBxiInputPanel");
        cardPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
        // The input cards and the totals start hidden. The check box listeners show them later.
        cardPanel.setVisible(false);

        totalPanel = new JPanel();
        GridBagLayout gbl_totalPanel = new GridBagLayout();
        gbl_totalPanel.rowHeights = new int[] { 5, 0, 5 };
        // Columns 0, 3 and 8 are 5-pixel gaps. Weight on the flow panel at column 6 pushes the
        // line count to the right edge.
        gbl_totalPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0, 0, 5 };
        totalPanel.setLayout(gbl_totalPanel);
        boxPanel.add(totalPanel, "Center");
        totalPanel.setVisible(false);

        dlpDtlDeliverQtyLabel = new JLabel();
        totalPanel.add(dlpDtlDeliverQtyLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        dlpDtlDeliverQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                DataModel.getDefault().getLabel("DLP_DTL.DELIV_QTY")));

        totalDelivLabel = new JdbLabel();
        totalDelivLabel.setDataSet(dlpDtlDataSet);
        totalDelivLabel.setColumnName("TTL_DELIV_QTY");
        totalPanel.add(totalDelivLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        // It starts at "0" until the bound TTL_DELIV_QTY aggregate supplies a value.
        totalDelivLabel.setText("0");

        allocTotalLabel = new JLabel();
        totalPanel.add(allocTotalLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        allocTotalLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                DataModel.getDefault().getLabel("DLP_DTL.ALLOC_QTY")));

        totalAllocLabel = new JdbLabel();
        totalAllocLabel.setDataSet(dlpDtlDataSet);
        totalAllocLabel.setColumnName("TTL_ALLOC_QTY");
        totalPanel.add(totalAllocLabel,
                new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        totalAllocLabel.setText("0");

        flowPanel = new JPanel();
        totalPanel.add(flowPanel,
                new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        flowPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        lineCountLabel = new JLabel();
        totalPanel.add(lineCountLabel,
                new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));

        lineCountValueLabel = new JLabel();
        totalPanel.add(lineCountValueLabel,
                new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        lineCountValueLabel.setText("0");

        assistancePanel = new JPanel();
        assistancePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("ASSISTANCE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        deliverSplitPane.setRightComponent(assistancePanel);
        assistancePanel.setLayout(new BorderLayout(0, 0));

        assistanceToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
        assistancePanel.add(assistanceToolBar, BorderLayout.NORTH);

        assistanceFirstButton = new JButton();
        assistanceFirstButton.setAction(sourceAssisRefreshAction);
        assistanceFirstButton.setText("");
        assistanceToolBar.add(assistanceFirstButton);

        assistanceToolBar.addSeparator();

        assistanceSecondButton = new JButton();
        assistanceSecondButton.setAction(sourceAssisSelectAction);
        assistanceSecondButton.setText("");
        assistanceToolBar.add(assistanceSecondButton);

        assistanceThirdButton = new JButton();
        assistanceThirdButton.setAction(sourceAssisSelectAllAction);
        assistanceThirdButton.setText("");
        assistanceToolBar.add(assistanceThirdButton);

        spinPanel = new JPanel();
        GridBagLayout gbl_spinPanel = new GridBagLayout();
        int[] ai3 = new int[5];
        ai3[2] = 5;
        // Column 2 is a 5-pixel gap between the type combo box and whatever follows it.
        gbl_spinPanel.columnWidths = ai3;
        spinPanel.setLayout(gbl_spinPanel);
        assistanceToolBar.add(spinPanel);

        typeLabel = new JLabel();
        typeLabel.setText(DataModel.getDefault().getLabel("TYPE"));
        spinPanel.add(typeLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 0, 0), 0, 0));

        typeComboBox = new JComboBox();
        typeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        spinPanel.add(typeComboBox,
                new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        typeFillerPanel = new JPanel();
        spinPanel.add(typeFillerPanel,
                new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        maxRowsLabel = new JLabel();
        maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        spinPanel.add(maxRowsLabel,
                new GridBagConstraints(6, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        maxRowsSpinner = new JSpinner();
        // Defaults to 100 rows for the assistance query. The spinner has no model bounds set here.
        maxRowsSpinner.setValue(100);
        spinPanel.add(maxRowsSpinner,
                new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 5), 0, 0));

        assistanceSplitPane = new JSplitPane();
        assistanceSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        assistanceSplitPane.setOneTouchExpandable(true);
        assistancePanel.add(assistanceSplitPane);

        planAssisFilterPanel = new DataSetFilterPanel();
        planAssisFilterPanel.setName("planAssisFilterPanel");
        planAssisFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        assistanceSplitPane.setTopComponent(planAssisFilterPanel);

        assistScrollPane = new TableScrollPane();
        assistanceSplitPane.setBottomComponent(assistScrollPane);

        sourceTable = new JdbTable();
        assistScrollPane.setViewportView(sourceTable);
        assistScrollPane.setPreferredSize(new Dimension(sourceTable.getRowHeight() * 20, sourceTable.getRowHeight() * 5));
        sourceTable.setDataSet(sourceDataSet);
        // The source table is view-only. Rows are picked from it through the select actions, not
        // edited in place.
        sourceDataSet.setEditable(false);

        destinationPanel = new JPanel();
        GridBagLayout gbl_destinationPanel = new GridBagLayout();
        destinationPanel.setLayout(gbl_destinationPanel);
        // Only the first two characters of the DESTINATION caption are used as the border title.
        // The caption must be at least two characters long, or substring throws.
        destinationPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DESTINATION").substring(0, 2), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        allocatingSplitPane.setBottomComponent(destinationPanel);

        destinationToolBar = new JToolBar(DataModel.getDefault().getCaption("DESTINATION"));
        destinationPanel.add(destinationToolBar,
                new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        destinationPrimaryButton = new JButton();
        destinationToolBar.add(destinationPrimaryButton);
        destinationPrimaryButton.setAction(dtlAllocDeleteAction);
        destinationPrimaryButton.setText("");

        destinationSecondaryButton = new JButton();
        destinationToolBar.add(destinationSecondaryButton);
        destinationSecondaryButton.setAction(dtlAllocClearAction);
        destinationSecondaryButton.setText("");

        destinationToolBar.addSeparator();

        slcCheckBox = new JCheckBox();
        destinationToolBar.add(slcCheckBox);
        // None of the source-type filters start selected.
        slcCheckBox.setSelected(false);
        slcCheckBox.setText(DataModel.getDefault().getCaption("SLC"));

        sloCheckBox = new JCheckBox();
        destinationToolBar.add(sloCheckBox);
        sloCheckBox.setSelected(false);
        sloCheckBox.setText(DataModel.getDefault().getCaption("SLO"));

        ibcCheckBox = new JCheckBox();
        destinationToolBar.add(ibcCheckBox);
        ibcCheckBox.setSelected(false);
        ibcCheckBox.setText(DataModel.getDefault().getCaption("IBC"));

        iboCheckBox = new JCheckBox();
        destinationToolBar.add(iboCheckBox);
        iboCheckBox.setSelected(false);
        iboCheckBox.setText(DataModel.getDefault().getCaption("IBO"));

        prcCheckBox = new JCheckBox();
        destinationToolBar.add(prcCheckBox);
        prcCheckBox.setSelected(false);
        prcCheckBox.setText(DataModel.getDefault().getCaption("PRC"));

        ircCheckBox = new JCheckBox();
        destinationToolBar.add(ircCheckBox);
        ircCheckBox.setSelected(false);
        ircCheckBox.setText(DataModel.getDefault().getCaption("IRC"));

        pucCheckBox = new JCheckBox();
        destinationToolBar.add(pucCheckBox);
        pucCheckBox.setSelected(false);
        pucCheckBox.setText(DataModel.getDefault().getCaption("PUC"));

        destinationToolBar.addSeparator();

        destinationSpreadCheckBox = new JCheckBox();
        destinationSpreadCheckBox.addItemListener(new DestinationSpreadedCheckItemListener());
        destinationSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        destinationToolBar.add(destinationSpreadCheckBox);

        destinationTablePanel = new JPanel();
        destinationTablePanel.setLayout(new BorderLayout());
        // Fill 1 is BOTH with both weights set to 1, so the table takes all the space left below
        // the toolbar.
        destinationPanel.add(destinationTablePanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        destinationTableScrollPane = new TableScrollPane();
        destinationTablePanel.add(destinationTableScrollPane, "Center");

        destinationTable = new JdbTable();
        destinationTable.setName("destinationTable");
        destinationTable.setDataSet(destinationDataSet);
        destinationTableScrollPane.setViewportView(destinationTable);
        destinationTableScrollPane.setPreferredSize(new Dimension(destinationTable.getRowHeight() * 30,
                destinationTable.getRowHeight() * 6));

        resultPanel = new JPanel();
        GridBagLayout gbl_resultPanel = new GridBagLayout();
        resultPanel.setLayout(gbl_resultPanel);
        mainTabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"), null, resultPanel, null);

        resultToolBar = new JToolBar(DataModel.getDefault().getCaption("RESULT"));
        resultPanel.add(resultToolBar,
                new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        resultDeleteButton = new JButton();
        resultToolBar.add(resultDeleteButton);
        resultDeleteButton.setAction(resultDeleteAction);
        resultDeleteButton.setText("");

        resultClearButton = new JButton();
        resultToolBar.add(resultClearButton);
        resultClearButton.setAction(resultClearAction);
        resultClearButton.setText("");

        resultToolBar.addSeparator();

        resultShieldCheckBox = new JCheckBox();
        resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
        resultShieldCheckBox.addItemListener(new ResultShieldItemListener());
        resultToolBar.add(resultShieldCheckBox);

        resultSpreadCheckBox = new JCheckBox();
        resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
        resultSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        resultToolBar.add(resultSpreadCheckBox);

        resultListPanel = new JPanel();
        resultListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        resultListPanel.setLayout(new BorderLayout());
        resultPanel.add(resultListPanel,
                new GridBagConstraints(0, 1, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        resultTableScrollPane = new TableScrollPane();
        resultListPanel.add(resultTableScrollPane, "Center");

        resultTable = new JdbTable();
        resultTable.setName("resultTable");
        // The result tab shows the detail allocation rows from dlpDtlAllocDataSet.
        resultTable.setDataSet(dlpDtlAllocDataSet);
        resultTableScrollPane.setViewportView(resultTable);
        resultTableScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 30, resultTable.getRowHeight() * 10));

        resultShieldPanel = new DataSetFilterPanel();
        resultShieldPanel.setName("resultShieldPanel");
        resultPanel.add(resultShieldPanel,
                new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        resultShieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        // The shield conditions panel stays hidden until the shield check box is used.
        resultShieldPanel.setVisible(false);

        filterWrapPanel = new JPanel();
        resultPanel.add(filterWrapPanel,
                new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        filterWrapPanel.setLayout(new BorderLayout());

        bottomPanel = new JPanel();
        filterWrapPanel.add(bottomPanel);

        resultCountPanel = new JPanel();
        filterWrapPanel.add(resultCountPanel, "East");
        GridBagLayout gbl_resultCountPanel = new GridBagLayout();
        gbl_resultCountPanel.rowHeights = new int[] { 5, 0, 5 };
        gbl_resultCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
        resultCountPanel.setLayout(gbl_resultCountPanel);

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        resultCountPanel.add(rowCountLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        // A data-aware label with no data set bound. It shows only the text it is given, starting
        // at "0".
        rowCountValueLabel = new JdbLabel();
        rowCountValueLabel.setText("0");
        resultCountPanel.add(rowCountValueLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        bottomPanel2 = new JPanel();
        bottomPanel2.setLayout(new BorderLayout());
        getContentPane().add(bottomPanel2, "South");
    }

}
