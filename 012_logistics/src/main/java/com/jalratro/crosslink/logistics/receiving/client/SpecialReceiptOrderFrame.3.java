package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Edit frame for a special receipt order: a master record with detail lines and an optional
 * box-level (BXI) breakdown. buildDataSetsAndUi defines the columns of all three data sets, then
 * builds every panel, tab, toolbar and menu entry bound to them.
 */
public class SpecialReceiptOrderFrame extends MasterDetailFrame {

  /**
   * Shows or hides the box-level assisted input panel to match its checkbox.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent event) {
      // Visibility follows the checkbox on every state change, so select and deselect both land
      // here.
      productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
      // The unit scope is only synced when the panel becomes visible, so a hidden panel is never
      // refreshed. Showing it again re-syncs it with the current data.
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private JLabel codeLabel;
  private JdbTextField codeField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel bxiEnabledLabel;
  private JLabel rcvModeLabel;
  private JdbComboBox bxiEnabledCombo;
  private JdbComboBox rcvModeCombo;
  private JLabel multiImplLabel;
  private JdbComboBox multiImplCombo;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField rcvWarehNumField;
  private JPanel headerPanel;
  private JLabel rcvWarehNumLabel;
  private JdbTextField dateField;
  private JLabel delivUnitNameLabel;
  private JdbButton delivUnitFindButton;
  private JdbTextField delivUnitCodeField;
  private JPanel delivUnitPanel;
  private JLabel infoLabel;
  private JdbTextField delivWarehNameField;
  private JLabel amountLabel2;
  private JdbButton amountButton;
  private JdbTextField delivWarehNumField;
  private JPanel amountPanel;
  private JLabel delivWarehNumLabel;
  private JdbTextField relDocUnitNameField;
  private JLabel boxLabel;
  private JdbTextField boxField;
  private JLabel editionLabel;
  private JdbTextField relDocNumField;
  private JLabel hyperlinkLabel;
  private JdbTextField batchField;
  private JLabel batchLabel;
  private JdbComboBox batchCombo;
  private JLabel rcvRsnLabel;
  private JdbTextField ttlRcvBoxField;
  private JLabel colorLabel;
  private JLabel colorNameLabel;
  private JdbTextField colorField;
  private JLabel sizeLabel;
  private JdbTextField sizeField;
  private JdbTextField lotField;
  private JdbTextField ttlBoxField;
  private JLabel ttlBoxLabel;
  private JdbTextField modelField;
  private JLabel modelLabel;
  private JPanel basicFillerPanel;
  private JLabel memoLabel;
  private JdbTextField chkTimeField;
  private JLabel channelLabel;
  private JdbTextField opTimeField;
  private JLabel chkTimeLabel;
  private JPanel basicInfoPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailInputPanel;
  private JPanel bxiInputPanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JdbLabel noteLabel;
  private JLabel noteTitleLabel;
  private JdbLabel priceLabel;
  private JLabel priceTitleLabel;
  private JPanel pricePanel;
  private JCheckBox accumulativeBox;
  private JCheckBox assisInputCheck;
  private JCheckBox bxiAssisInputCheck;
  private JCheckBox assisInfoCheck;
  private JPanel summaryFillerPanel;
  private JLabel countLabel;
  private JLabel countTitleLabel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiTotalsPanel;
  private JPanel bxiBottomPanel;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JdbLabel boxSumLabel;
  private JLabel bxiTtlBoxLabel;
  private JdbLabel detailLabel;
  private JLabel detailTitleLabel;
  private JdbLabel bxiLabel;
  private JLabel bxiTitleLabel;
  private JdbLabel chkrNameField;
  private JdbLabel progressDescField;
  private JPanel conditionPanel;
  private JPanel buttonPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem reuseMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  private StorageDataSet booleanDataSet;
  private StorageDataSet historyDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet lookupDataSet;
  private StorageDataSet docTypeDataSet;

  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;

  private StorageDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet boxDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private JPanel extraPanel;
  private JdbLabel extraLabel;
  private JLabel extraTitleLabel;
  private JdbLabel footerTtlQtyField;
  private JLabel footerTtlQtyLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel amountLabel;
  private JdbLabel boxValSumLabel;

  /**
   * Defines the master, detail and box column sets, opens each data set, then builds the UI bound
   * to them. Each data set has to be open before any control is bound to it.
   */
  private void buildDataSetsAndUi() throws Exception {
    // Lookup sets used by the pick lists below. The boolean set is shared by every yes/no flag
    // (MULTI_IMPL, BXI_ENABLED, EFFECTIVE, SUSPENDED, CANCELLED), so its codes must suit all of
    // them.
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    lookupDataSet = new StorageDataSet();
    historyDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    // A column with visibility 0 stays in the data set but is hidden from the bound tables. Hidden
    // ID columns carry the keys that the visible code and name columns describe.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("SRO.UNIT_ID");

    Column column1 = new Column();
    column1.setModel("SYS_UNIT.UNIT_CODE");
    column1.setVisible(0);

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");

    Column column3 = new Column();
    column3.setModel("SRO.SRO_NUM");

    Column column4 = new Column();
    column4.setModel("SRO.DOC_DATE");

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("SRO.RCV_WAREH_ID");

    Column column6 = new Column();
    // Warehouse number columns take both a change listener and a custom edit listener. Typing a
    // number and picking one through the find button both go through these listeners.
    column6.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    column6.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    column6.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column column7 = new Column();
    column7.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("SRO.DELIV_UNIT_ID");

    Column column9 = new Column();
    column9.addColumnChangeListener(new MasterDataSetDelivUnitCodeColumnChangeListener());
    column9.addColumnCustomEditListener(new MasterDataSetDelivUnitCodeColumnCustomEditListener());
    column9.setModel("DELIV_UNIT.DELIV_UNIT_CODE");

    Column column10 = new Column();
    column10.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("SRO.DELIV_WAREH_ID");

    Column column12 = new Column();
    column12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    column12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    column12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column column13 = new Column();
    column13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column column14 = new Column();
    column14.setVisible(0);
    column14.setModel("SRO.MULTI_IMPL");

    Column column15 = new Column();
    // Each description pick list matches the CODE of the lookup set against the hidden code column
    // named in the third array, and shows DESCRIPTION.
    column15.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"MULTI_IMPL"},
                                                "DESCRIPTION", true));
    column15.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

    Column column16 = new Column();
    column16.setModel("SRO.TASKS_IN_RCV");

    Column column17 = new Column();
    column17.setModel("SRO.RCV_RSN");

    Column column18 = new Column();
    column18.setPickList(new PickListDescriptor(lookupDataSet, new String[]{"CODE"},
                                                new String[]{"DESCRIPTION"}, new String[]{"RCV_RSN"}, "DESCRIPTION",
                                                true));

    column18.setModel("SYS_CODE_DESC.RCV_RSN_DESC");

    Column column19 = new Column();
    column19.setModel("SRO.REL_DOC_TYPE");
    column19.setVisible(0);

    Column column20 = new Column();
    column20.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    column20.setPickList(new PickListDescriptor(docTypeDataSet, new String[]{"CODE"},
                                                new String[]{"DESCRIPTION"}, new String[]{"REL_DOC_TYPE"},
                                                "DESCRIPTION", true));
    // This description is calculated (calc type 3) from the REL_DOC_TYPE code through the pick
    // list. It is never stored, and batchField shows it read-only.
    column20.setCalcType(3);

    Column column21 = new Column();
    column21.setModel("SRO.REL_DOC_UNIT_ID");
    column21.setVisible(0);

    Column column22 = new Column();
    column22.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
    column22.setVisible(0);

    Column column23 = new Column();
    column23.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
    column23.setVisible(0);

    Column column24 = new Column();
    column24.setModel("SRO.REL_DOC_NUM");

    Column column25 = new Column();
    column25.setVisible(0);
    // The BXI_ENABLED change listener reacts to the box-level flag itself, so it fires whether the
    // user picks a value from the combo or the code sets it.
    column25.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    column25.setModel("SRO.BXI_ENABLED");

    Column column26 = new Column();
    column26.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"},
                                                "DESCRIPTION", true));
    column26.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column column27 = new Column();
    // RCV_MODE has its own change listener, and its description reads from historyDataSet rather
    // than the boolean set.
    column27.addColumnChangeListener(new MasterDataSetRcvModeColumnChangeListener());
    column27.setVisible(0);
    column27.setModel("SRO.RCV_MODE");

    Column column28 = new Column();
    column28.setPickList(new PickListDescriptor(historyDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RCV_MODE"},
                                                "DESCRIPTION", true));
    column28.setModel("SYS_CODE_DESC.RCV_MODE_DESC");

    Column column29 = new Column();
    column29.setModel("SRO.TTL_QTY");

    Column column30 = new Column();
    column30.setModel("SRO.TTL_BOX");

    Column column31 = new Column();
    column31.setModel("SRO.TTL_VAL");

    Column column32 = new Column();
    column32.setModel("SRO.TTL_RCV_QTY"); // 实际收货数量

    Column column33 = new Column();
    column33.setModel("SRO.TTL_RCV_BOX");

    Column column34 = new Column();
    column34.setModel("SRO.TTL_RCV_VAL");

    Column column35 = new Column();
    column35.setVisible(0);
    // Data type 10 is applied to the operator ID, and the MAX_* aggregate columns use the same
    // type.
    column35.setDataType(10);
    column35.setModel("SRO.OPR_ID");

    Column column36 = new Column();
    column36.setModel("OPR.OPR_NUM");

    Column column37 = new Column();
    column37.setModel("OPR.OPR_NAME");

    Column column38 = new Column();
    column38.setModel("SRO.OP_TIME");

    Column column39 = new Column();
    column39.setVisible(0);
    column39.setModel("SRO.CHKR_ID");

    Column column40 = new Column();
    column40.setModel("CHKR.CHKR_NUM");

    Column column41 = new Column();
    column41.setModel("CHKR.CHKR_NAME");

    Column column42 = new Column();
    column42.setModel("SRO.CHK_TIME");

    Column column43 = new Column();
    column43.setVisible(0);
    column43.setModel("SRO.EFFECTIVE");

    Column column44 = new Column();
    column44.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"},
                                                "DESCRIPTION", true));
    column44.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column column45 = new Column();
    column45.setVisible(0);
    column45.setModel("SRO.PROGRESS");

    Column column46 = new Column();
    column46.setPickList(new PickListDescriptor(progressDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"},
                                                "DESCRIPTION", true));
    column46.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("SRO.SUSPENDED");

    Column column48 = new Column();
    column48.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"},
                                                "DESCRIPTION", true));
    column48.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column49 = new Column();
    column49.setVisible(0);
    column49.setModel("SRO.CANCELLED");

    Column column50 = new Column();
    column50.setPickList(new PickListDescriptor(booleanDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"},
                                                "DESCRIPTION", true));
    column50.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column column51 = new Column();
    column51.setModel("SRO.REMARKS");

    Column column52 = new Column();
    column52.setModel("ARQ.TTL_QTY");
    column52.setColumnName("TTL_QTY_SUM");
    // Calc type 2 with an AggDescriptor that has no group columns sums TTL_QTY across every row of
    // the master set. For example, rows of 3 and 5 give TTL_QTY_SUM 8. The footer label bound
    // below shows it.
    column52.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column52.setCalcType(2);

    Column column53 = new Column();
    column53.setModel("ARQ.TTL_VAL");
    column53.setColumnName("TTL_VAL_SUM");
    // Same aggregate for value: rows of 120.00 and 80.50 give TTL_VAL_SUM 200.50.
    column53.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    column53.setCalcType(2);

    // The array order sets the master column order. Columns 25 to 28 come before columns 19 to 24
    // here, so the data set order differs from the numbering. Any code that reads columns by
    // position must follow this array.
    masterDataSet.setColumns(new Column[] {column,column1,column2,column3,column4,column5,column6,column7,column8,column9,column10,column11,column12,column13,column14,column15,column16,column17,column18,
                                           column25,column26,column27,column28,column19,column20,column21,column22,column23,column24,column29,column30,column31,column32,column33,column34,column35,column36,column37,column38,column39,column40,
                                           column41,column42,column43,column44,column45,column46,column47,column48,column49,column50,column51,column52,column53});
    // Opened before any control is bound to masterDataSet further down.
    masterDataSet.open();

    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();

    Column column54 = new Column();
    column54.setVisible(0);
    column54.setModel("SRO_DTL.PROD_ID");

    Column column55 = new Column();
    column55.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column55.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    // Product code editing goes through the custom edit listener as well as the change listener.
    // Custom editable must be on for the custom editor to be offered.
    column55.setCustomEditable(true);
    column55.setModel("PRODUCT.PROD_CODE");

    Column column56 = new Column();
    column56.setVisible(0);
    column56.setModel("PROD_CLS.PROD_CLS_ID");

    Column column57 = new Column();
    column57.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column57.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column57.setCustomEditable(true);
    // Class code is hidden in the detail grid, yet keeps its editors. Code that sets it can still
    // trigger the class change logic.
    column57.setVisible(0);

    column57.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column58 = new Column();
    column58.setEditable(false);
    column58.setModel("PROD_CLS.PROD_NAME");

    Column column59 = new Column();
    column59.setVisible(0);
    column59.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column60 = new Column();
    column60.setVisible(0);
    column60.setModel("PROD_CLS.QTY_DIGIT");

    Column column61 = new Column();
    // The color ID change listener fires on the hidden ID. The visible color code and name resolve
    // from colorDataSet through the pick lists on that ID.
    column61.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column61.setVisible(0);
    column61.setModel("PRODUCT.COLOR_ID");

    Column column62 = new Column();
    column62.setCustomEditable(true);

    column62.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column62.setVisible(0);
    // Color code and color name both read from colorDataSet, keyed on COLOR_ID. Reloading
    // colorDataSet changes what both columns show.
    column62.setPickList(new PickListDescriptor(colorDataSet, new String[]{
        "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                                                "COLOR_CODE", true));

    column62.setModel("COLOR.COLOR_CODE");

    Column column63 = new Column();
    column63.setPickList(new PickListDescriptor(colorDataSet, new String[]{
        "COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"},
                                                "COLOR_NAME", true));

    column63.setModel("COLOR.COLOR_NAME");
    column63.setEditable(false);

    Column column64 = new Column();
    // Spec ID is fixed at scale 0, so it holds whole numbers only.
    column64.setScale(0);
    column64.setVisible(0);
    column64.setModel("PRODUCT.SPEC_ID");

    Column column65 = new Column();
    // The spec code, number and name pick lists all key on SPEC_ID in specDataSet.
    column65.setPickList(new PickListDescriptor(specDataSet, new String[]{
        "SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"},
                                                "SPEC_CODE", true));

    column65.setVisible(0);
    column65.setModel("SPEC.SPEC_CODE");

    Column column66 = new Column();
    column66.setPickList(new PickListDescriptor(specDataSet, new String[]{
        "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM",
                                                true));

    column66.setWidth(6);
    column66.setVisible(0);
    column66.setModel("SPEC.SPEC_NUM");

    Column column67 = new Column();
    column67.setPickList(new PickListDescriptor(specDataSet, new String[]{
        "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"},
                                                "SPEC_NAME", true));

    column67.setModel("SPEC.SPEC_NAME");

    Column column68 = new Column();
    column68.setModel("PRODUCT.EDITION");
    column68.setVisible(0);

    Column column69 = new Column();
    column69.setModel("SYS_CODE_DESC.EDITION_DESC");
    column69.setEditable(false);
    column69.setPickList(new PickListDescriptor(editionDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"},
                                                "DESCRIPTION", true));

    Column column70 = new Column();
    column70.setVisible(0);
    column70.setModel("SRO_DTL.LINE_NUM");

    Column column71 = new Column();
    column71.setModel("SRO_DTL.ROW_NUM");
    column71.setVisible(0);

    Column column72 = new Column();
    // Unit price, discount rate, final price and quantity each have a change listener, so editing
    // any one of them can recompute the others. VAL, RCV_QTY and RCV_VAL are read-only and only
    // change through code.
    column72.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column72.setModel("SRO_DTL.UNIT_PRICE");

    Column column73 = new Column();
    column73.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column73.setModel("SRO_DTL.DISC_RATE");

    Column column74 = new Column();
    column74.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column74.setModel("SRO_DTL.FNL_PRICE");

    Column column75 = new Column();
    column75.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column75.setModel("SRO_DTL.QTY");

    Column column76 = new Column();
    column76.setEditable(false);
    column76.setModel("SRO_DTL.VAL");

    Column column77 = new Column();
    column77.setEditable(false);
    column77.setModel("SRO_DTL.RCV_QTY");

    Column column78 = new Column();
    column78.setEditable(false);
    column78.setModel("SRO_DTL.RCV_VAL");

    Column column79 = new Column();
    column79.setModel("SRO_DTL.REMARKS");

    Column column80 = new Column();
    column80.setVisible(0);
    // Hidden MAX aggregate over LINE_NUM with no grouping: line numbers 1, 2 and 5 give
    // MAX_LINE_NUM 5. Precision 6 and scale 0 hold whole numbers of up to six digits.
    column80.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column80.setCalcType(2);

    column80.setScale(0);
    column80.setPrecision(6);
    column80.setDataType(10);
    column80.setColumnName("MAX_LINE_NUM");

    Column column81 = new Column();
    column81.setVisible(0);
    // The same kind of maximum over ROW_NUM. With no rows, a MAX aggregate has no row value to
    // return.
    column81.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column81.setCalcType(2);
    column81.setScale(0);
    column81.setPrecision(6);
    column81.setDataType(10);
    column81.setColumnName("MAX_ROW_NUM");

    detailDataSet.setColumns(new Column[] {column54,column55,column56,column57,column58,column59,column60,column61,column62,column63,column64,
        column65,column66,column67,column68,column69,column70,column71,column72,column73,column74,column75,
        column76,column77,column78,column79,column80,column81});
    // Opened before the navigation listener is attached, so opening the set does not trigger that
    // listener.
    detailDataSet.open();
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // Box-level rows. The grid does not show this set directly; boxDataSet wraps it further down.
    bxiDataSet = new StorageDataSet();

    Column column82 = new Column();
    column82.setVisible(0);
    column82.setModel("SRO_DTL.PROD_ID");

    Column column83 = new Column();
    column83.setCustomEditable(true);
    // Box product code has a change listener but no custom edit listener, unlike the detail
    // product code.
    column83.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column83.setModel("PRODUCT.PROD_CODE");

    Column column84 = new Column();
    column84.setVisible(0);
    column84.setModel("SRO_BXI.PROD_CLS_ID");

    Column column85 = new Column();
    column85.setCustomEditable(true);
    column85.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column85.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column85.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column86 = new Column();
    column86.setEditable(false);
    column86.setModel("PROD_CLS.PROD_NAME");

    Column column87 = new Column();
    column87.setVisible(0);
    column87.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column88 = new Column();
    column88.setVisible(0);
    column88.setModel("PROD_CLS.QTY_DIGIT");

    Column column89 = new Column();
    column89.setModel("SRO_BXI.COLOR_ID");
    column89.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());

    column89.setVisible(0);
    Column column90 = new Column();
    column90.setCustomEditable(true);

    column90.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column90.setVisible(0);
    column90.setPickList(new PickListDescriptor(colorDataSet, new String[]{
        "COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"},
                                                "COLOR_CODE", true));

    column90.setModel("COLOR.COLOR_CODE");

    Column column91 = new Column();
    column91.setPickList(new PickListDescriptor(colorDataSet, new String[]{
        "COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"},
                                                "COLOR_NAME", true));

    column91.setModel("COLOR.COLOR_NAME");
    column91.setEditable(false);

    Column column92 = new Column();
    column92.setModel("PRODUCT.EDITION");
    column92.setVisible(0);

    Column column93 = new Column();
    column93.setModel("SYS_CODE_DESC.EDITION_DESC");
    column93.setEditable(false);
    column93.setPickList(new PickListDescriptor(editionDataSet, new String[]{
        "CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"},
                                                "DESCRIPTION", true));

    Column column94 = new Column();
    column94.setVisible(0);
    column94.setModel("SRO_BXI.EGN_STR");

    Column column95 = new Column();
    column95.setVisible(0);
    column95.setModel("SRO_BXI.LINE_NUM");

    Column column96 = new Column();
    column96.setVisible(0);
    column96.setModel("SRO_BXI.SAT_ID");

    Column column97 = new Column();
    column97.setModel("SAT.SAT_NUM");
    Column column98 = new Column();
    column98.setModel("SAT.SAT_NAME");
    column98.setPickList(new PickListDescriptor(satDataSet, new String[]{
        "SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"},
                                                 "SAT_NAME", true));
    column98.setEditable(false);
    column98.setVisible(0);

    Column column99 = new Column();
    column99.setModel("SPEC.SPEC_ID");
    // The SPEC columns here are renamed with a BLK_ prefix. Column 109 also models SPEC.SPEC_NUM,
    // and the new names keep the two sets of spec columns apart in one data set.
    column99.setColumnName("BLK_SPEC_ID");
    column99.setVisible(0);

    Column column100 = new Column();
    column100.setModel("SPEC.SPEC_NUM");
    column100.setColumnName("BLK_SPEC_NUM");
    column100.setCustomEditable(true);
    column100.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column100.setVisible(0);
    Column column101 = new Column();
    column101.setModel("SPEC.SPEC_NAME");
    column101.setColumnName("BLK_SPEC_NAME");
    column101.setEditable(false);

    // The block spec name looks up specDataSet through BLK_SPEC_ID, not through the product
    // SPEC_ID used by column 109.
    column101.setPickList(new PickListDescriptor(specDataSet, new String[]{
        "SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"},
                                                 "SPEC_NAME", true));

    column101.setVisible(0);

    Column column102 = new Column();
    column102.setEditable(false);
    column102.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column column103 = new Column();
    column103.setEditable(false);
    column103.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column column104 = new Column();
    column104.setVisible(0);
    column104.setModel("SRO_BXI.UNIT_QTY");

    Column column105 = new Column();
    column105.setModel("SRO_BXI.BOX");

    Column column106 = new Column();
    column106.setModel("SRO_DTL.QTY");
    column106.setColumnName("BOX_QTY");
    column106.setEditable(false);
    // Calc type 1 makes BOX_QTY and BOX_VAL calculated per row. They are read-only, and the
    // BOX_QTY_SUM and BOX_VAL_SUM aggregates below add them up.
    column106.setCalcType(1);

    Column column107 = new Column();
    column107.setModel("SRO_DTL.VAL");
    column107.setColumnName("BOX_VAL");
    column107.setEditable(false);
    column107.setCalcType(1);

    Column column108 = new Column();
    column108.setVisible(0);
    column108.setModel("PRODUCT.SPEC_ID");

    Column column109 = new Column();
    column109.setPickList(new PickListDescriptor(specDataSet, new String[]{
        "SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"},
                                                 "SPEC_NUM", true));

    column109.setVisible(0);
    column109.setModel("SPEC.SPEC_NUM");

    Column column110 = new Column();
    column110.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    column110.setModel("SRO_DTL.UNIT_PRICE");

    Column column111 = new Column();
    column111.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    column111.setModel("SRO_DTL.DISC_RATE");

    Column column112 = new Column();
    column112.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    column112.setModel("SRO_DTL.FNL_PRICE");

    Column column113 = new Column();
    column113.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    // The quantity edited per box is modelled on EGN_TBL_DTL.QTY rather than SRO_DTL.QTY. Its
    // change listener drives the per-row recalculation.
    column113.setModel("EGN_TBL_DTL.QTY");

    Column column114 = new Column();
    column114.setEditable(false);
    column114.setModel("SRO_DTL.VAL");

    Column column115 = new Column();
    column115.setEditable(false);
    column115.setModel("SRO_BXI.RCV_BOX"); // 实际收货箱数

    Column column116 = new Column();
    column116.setModel("SRO_DTL.RCV_QTY");
    column116.setColumnName("RCV_BOX_QTY");
    column116.setEditable(false);
    // The received box quantity and value are calculated per row, like BOX_QTY and BOX_VAL, and
    // stay read-only.
    column116.setCalcType(1);

    Column column117 = new Column();
    column117.setModel("SRO_DTL.RCV_VAL");
    column117.setColumnName("RCV_BOX_VAL");
    column117.setEditable(false);
    column117.setCalcType(1);

    Column column118 = new Column();
    column118.setModel("SRO_BXI.REMARKS");

    Column column119 = new Column();
    column119.setVisible(0);
    column119.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column119.setCalcType(2);
    column119.setScale(0);
    column119.setPrecision(6);
    column119.setDataType(10);
    column119.setColumnName("MAX_LINE_NUM");

    Column column120 = new Column();
    column120.setVisible(0);
    column120.setModel("SRO_BXI.BOX");
    column120.setColumnName("BOX_SUM");
    // Sums of BOX, BOX_QTY and BOX_VAL over all box rows. For example, boxes of 2 and 3 give
    // BOX_SUM 5. These aggregates read the calculated columns, so those columns must stay in the
    // same set.
    column120.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    column120.setCalcType(2);

    Column column121 = new Column();
    column121.setVisible(0);
    column121.setModel("SRO_DTL.QTY");
    column121.setColumnName("BOX_QTY_SUM");
    column121.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    column121.setCalcType(2);

    Column column122 = new Column();
    column122.setVisible(0);
    column122.setModel("SRO_DTL.VAL");
    column122.setColumnName("BOX_VAL_SUM");
    column122.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    column122.setCalcType(2);

    // As with the master set, this array order, not the numbering, decides the column order of
    // bxiDataSet.
    bxiDataSet.setColumns(new Column[] {column82,column83,column84,column85,column86,column87,column88,column89,column90,column91,column92,column93,column110,column111,column112,column95,column94,column96,column97,column98,column104,column99,column100,column101,
                                        column108,column109,column102,column103,column113,column114,column105,column106,column107,column115,column116,column117,column118,column119,column120,column121,column122});
    bxiDataSet.open();

    setTitle(DataModel.getDefault().getCaption("SRO"));
    // The list table starts about ten rows tall, and the same count of row heights sets its width.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));

    GridBagLayout gridBagLayout7 = new GridBagLayout();
    // The 5-pixel entries in these column and row sizes are spacer tracks. Controls sit at the odd
    // grid indexes between them, such as 1, 2, 4 and 5.
    gridBagLayout7.columnWidths = new int[] {5,0,0,5,0,0,5};

    footerExtendedPanel.setLayout(gridBagLayout7);
    // The detail table starts about 30 row heights wide and 13 rows tall.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {5,0,5};
    gridBagLayout1.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5,5,5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    formFooterPanel.setLayout(new BorderLayout());
    // Resize weight 0 gives all extra height to the lower part of the form pane.
    formPane.setResizeWeight(0);

    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5};
    gridBagLayout3.rowHeights = new int[] {5,5,5,5,5,5};
    masterPanel.setLayout(gridBagLayout3);
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("SRO.SRO_NUM"));
    masterPanel.add(codeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    codeField = new JdbTextField();
    codeField.setDataSet(masterDataSet);
    // Order number and date are read-only here. They are only filled by code, never typed.
    codeField.setEditable(false);
    codeField.setColumnName("SRO_NUM");
    codeField.setColumns(8);

    masterPanel.add(codeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("SRO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    multiImplLabel = new JLabel();
    multiImplLabel.setText(DataModel.getDefault().getLabel("SRO.MULTI_IMPL"));
    // activeCaption colouring marks the flag fields MULTI_IMPL, BXI_ENABLED and RCV_MODE.
    multiImplLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(multiImplLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    multiImplCombo = new JdbComboBox();
    multiImplCombo.setDataSet(masterDataSet);
    multiImplCombo.setColumnName("MULTI_IMPL_DESC");
    // The prototype of six 'A' characters sizes the combo width without depending on the current
    // description text.
    multiImplCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));

    masterPanel.add(multiImplCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
        new Insets(0, 0, 0, 0), 0, 0));

    headerPanel = new JPanel();
    headerPanel.setLayout(new BorderLayout());
    // The warehouse number field and its find button share one BorderLayout panel, so the button
    // stays on the right edge of the field.
    masterPanel.add(headerPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setColumns(8);
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    headerPanel.add(rcvWarehNumField);
    rcvWarehFindButton = new JdbButton();
    // The find button is bound to the same column as the field. Its lookup therefore goes through
    // the custom edit listener on RCV_WAREH_NUM.
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                             getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    headerPanel.add(rcvWarehFindButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().
                              getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);

    // The name spans four grid columns, up to the MULTI_IMPL column.
    masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 2, 4, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("SRO.BXI_ENABLED"));
    masterPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    masterPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 4, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvModeLabel = new JLabel();
    rcvModeLabel.setForeground(SystemColor.activeCaption);
    rcvModeLabel.setText(DataModel.getDefault().getLabel("SRO.RCV_MODE"));
    masterPanel.add(rcvModeLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvModeCombo = new JdbComboBox();
    rcvModeCombo.setDataSet(masterDataSet);
    rcvModeCombo.setColumnName("RCV_MODE_DESC");

    masterPanel.add(rcvModeCombo, new GridBagConstraints(5, 4, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));


    // Detail toolbar toggles: assistance info, assistance input and spread-out view.
    detailToolBar.addSeparator();
    assisInfoCheck = new JCheckBox();
    assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());

    assisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheck);
    assisInputCheck = new JCheckBox();
    assisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());

    assisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheck);
    accumulativeBox = new JCheckBox();
    accumulativeBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));

    // Spread-out uses an ActionListener, so only user clicks react. The other toggles use
    // ItemListeners, which also react when code changes their state.
    accumulativeBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(accumulativeBox);

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after the action is set, because setAction copies the action name into
    // the button. These toolbar buttons stay icon-only.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheck = new JCheckBox();
    bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());

    bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));

    bxiToolBar.add(bxiAssisInputCheck);

    tableScrollPane = new TableScrollPane();
    bxiPanel.add(tableScrollPane);
    // detailTdDataSet gets its navigation and key validation listeners here. Nothing in this
    // method gives it a source set.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    boxDataSet = new TdDataSet();
    // All of boxDataSet's listeners are attached before it is bound to bxiDataSet, so none of them
    // misses the load that binding triggers.
    boxDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());

    boxDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    boxDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());

    boxDataSet.addStoreListener(new BxiTdDataSetStoreListener());

    boxDataSet.setDataSet(bxiDataSet);
    tableScrollPane.setViewportView(bxiTable);
    tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25, bxiTable.getRowHeight() * 13));

    // The box grid is bound to the TdDataSet wrapper, not to bxiDataSet, so edits pass through the
    // store and load-row listeners.
    bxiTable.setDataSet(boxDataSet);
    bxiBottomPanel = new JPanel();
    bxiBottomPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiBottomPanel, BorderLayout.SOUTH);
    bxiTotalsPanel = new JPanel();

    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5,0,5};
    gridBagLayout4.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
    bxiTotalsPanel.setLayout(gridBagLayout4);
    bxiBottomPanel.add(bxiTotalsPanel, BorderLayout.WEST);

    bxiTtlBoxLabel = new JLabel();
    bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));

    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(boxDataSet);
    // The total labels start at "0" as placeholders. Their text is not bound to an aggregate
    // column here.
    boxSumLabel.setText("0");

    bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
    bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(boxDataSet);
    bxiTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    amountLabel = new JLabel();
    amountLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
    bxiTotalsPanel.add(amountLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(boxDataSet);
    bxiTotalsPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");

    bxiSummaryPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5,0,5};
    gridBagLayout5.columnWidths = new int[] {5,0,0,5};
    bxiSummaryPanel.setLayout(gridBagLayout5);
    bxiBottomPanel.add(bxiSummaryPanel, BorderLayout.EAST);

    countTitleLabel = new JLabel();
    countTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiSummaryPanel.add(countTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    countLabel = new JLabel();
    // The line count starts at "0". It is not bound to a data set here.
    countLabel.setText("0");
    bxiSummaryPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailInputPanel = new JPanel();
    detailInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    // The PSS info panel and the product input panel start hidden. The detail toolbar checkboxes
    // show them.
    pssInfoPanel.setVisible(false);

    detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);

    productInputPanel = new ProductInputPanel();

    detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);

    productInputPanel.setVisible(false);

    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiBottomPanel.add(bxiInputPanel, BorderLayout.NORTH);

    productBxiInputPanel = new ProductBxiInputPanel();

    bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    // Hidden until bxiAssisInputCheck is selected. Its item listener also syncs the unit scope at
    // that point.
    productBxiInputPanel.setVisible(false);

    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5};
    gridBagLayout2.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5};
    basicInfoPanel.setLayout(gridBagLayout2);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
    basicInfoPanel.add(infoLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    delivUnitPanel = new JPanel();
    delivUnitPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(delivUnitPanel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivUnitCodeField = new JdbTextField();
    delivUnitCodeField.setDataSet(masterDataSet);
    delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");

    delivUnitPanel.add(delivUnitCodeField);

    delivUnitFindButton = new JdbButton();

    delivUnitFindButton.setDataSet(masterDataSet);
    delivUnitFindButton.setColumnName("DELIV_UNIT_CODE");
    delivUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                              getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));

    delivUnitPanel.add(delivUnitFindButton, BorderLayout.EAST);

    delivUnitNameLabel = new JLabel();
    delivUnitNameLabel.setText(DataModel.getDefault().
                               getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
    basicInfoPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0,
        0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    dateField = new JdbTextField();
    dateField.setDataSet(masterDataSet);
    // Despite its name, dateField shows the read-only delivering unit name.
    dateField.setColumnName("DELIV_UNIT_NAME");
    dateField.setEditable(false);

    basicInfoPanel.add(dateField, new GridBagConstraints(5, 1, 4, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().
                               getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0,
        0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    amountPanel = new JPanel();
    amountPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(amountPanel, new GridBagConstraints(2, 3, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    // Despite their names, the amountPanel and amountButton pair is the delivering warehouse
    // number field and its find button, bound to DELIV_WAREH_NUM.
    amountPanel.add(delivWarehNumField);
    amountButton = new JdbButton();
    amountButton.setDataSet(masterDataSet);
    amountButton.setColumnName("DELIV_WAREH_NUM");
    amountButton.setMargin(new Insets(0, 0, 0, 0));
    amountButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    amountPanel.add(amountButton, BorderLayout.EAST);
    amountLabel2 = new JLabel();
    amountLabel2.setText(DataModel.getDefault().
                         getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    basicInfoPanel.add(amountLabel2, new GridBagConstraints(4, 3, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);

    basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0,
        0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().
                         getLabel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"));
    basicInfoPanel.add(editionLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // Despite its name, boxField shows the related document unit code, which is read-only.
    boxField = new JdbTextField();
    boxField.setEditable(false);

    boxField.setDataSet(masterDataSet);
    boxField.setColumnName("REL_DOC_UNIT_CODE");

    basicInfoPanel.add(boxField, new GridBagConstraints(2, 5, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    boxLabel = new JLabel();
    boxLabel.setText(DataModel.getDefault().
                     getLabel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"));
    basicInfoPanel.add(boxLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    relDocUnitNameField = new JdbTextField();
    relDocUnitNameField.setEditable(false);

    relDocUnitNameField.setDataSet(masterDataSet);
    relDocUnitNameField.setColumnName("REL_DOC_UNIT_NAME");

    basicInfoPanel.add(relDocUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0,
        0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    batchLabel = new JLabel();
    batchLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_TYPE"));
    basicInfoPanel.add(batchLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Despite its name, batchField shows the calculated relation document type description.
    batchField = new JdbTextField();
    batchField.setDataSet(masterDataSet);
    batchField.setEditable(false);
    batchField.setColumnName("REL_DOC_TYPE_DESC");
    basicInfoPanel.add(batchField, new GridBagConstraints(2, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("SRO.REL_DOC_NUM"));
    basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    relDocNumField = new JdbTextField();
    relDocNumField.setDataSet(masterDataSet);
    relDocNumField.setColumnName("REL_DOC_NUM");
    relDocNumField.setEditable(false);
    // The relation document number is read-only, but takes mouse input through
    // RelDocNumMouseListener.
    relDocNumField.addMouseListener(new RelDocNumMouseListener());

    basicInfoPanel.add(relDocNumField, new GridBagConstraints(5, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rcvRsnLabel = new JLabel();
    rcvRsnLabel.setText(DataModel.getDefault().getLabel("SRO.RCV_RSN"));
    basicInfoPanel.add(rcvRsnLabel, new GridBagConstraints(7, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Despite its name, batchCombo edits the receive reason through the RCV_RSN_DESC pick list.
    batchCombo = new JdbComboBox();
    batchCombo.setDataSet(masterDataSet);
    batchCombo.setColumnName("RCV_RSN_DESC");
    basicInfoPanel.add(batchCombo, new GridBagConstraints(8, 7, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    modelLabel = new JLabel();
    modelLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
    basicInfoPanel.add(modelLabel, new GridBagConstraints(1, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Despite their names, modelField, ttlBoxField and lotField show the order totals TTL_QTY,
    // TTL_BOX and TTL_VAL, all read-only.
    modelField = new JdbTextField();
    modelField.setEditable(false);

    modelField.setDataSet(masterDataSet);
    modelField.setColumnName("TTL_QTY");

    basicInfoPanel.add(modelField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);

    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");

    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 9, 1, 1, 1.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    memoLabel = new JLabel();
    memoLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
    basicInfoPanel.add(memoLabel, new GridBagConstraints(7, 9, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    lotField = new JdbTextField();
    lotField.setEditable(false);

    lotField.setDataSet(masterDataSet);
    lotField.setColumnName("TTL_VAL");

    basicInfoPanel.add(lotField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    colorNameLabel = new JLabel();
    colorNameLabel.setText(DataModel.getDefault().
                           getLabel("SRO.TTL_RCV_QTY"));
    basicInfoPanel.add(colorNameLabel, new GridBagConstraints(1, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Despite their names, sizeField, ttlRcvBoxField and colorField show the received totals.
    sizeField = new JdbTextField();
    sizeField.setEditable(false);

    sizeField.setDataSet(masterDataSet);
    sizeField.setColumnName("TTL_RCV_QTY");

    basicInfoPanel.add(sizeField, new GridBagConstraints(2, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    colorLabel = new JLabel();
    colorLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_RCV_BOX"));
    basicInfoPanel.add(colorLabel, new GridBagConstraints(4, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvBoxField = new JdbTextField();
    ttlRcvBoxField.setEditable(false);

    ttlRcvBoxField.setDataSet(masterDataSet);
    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    sizeLabel = new JLabel();
    sizeLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_RCV_VAL"));
    basicInfoPanel.add(sizeLabel, new GridBagConstraints(7, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    colorField = new JdbTextField();
    colorField.setEditable(false);

    colorField.setDataSet(masterDataSet);
    colorField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(colorField, new GridBagConstraints(8, 11, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SRO.OP_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);

    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    channelLabel = new JLabel();
    channelLabel.setText(DataModel.getDefault().getLabel("SRO.CHK_TIME"));
    basicInfoPanel.add(channelLabel, new GridBagConstraints(4, 13, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");

    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    basicFillerPanel = new JPanel();
    // Weight y of 1 lets this filler take all leftover height, which keeps the info rows packed at
    // the top of the tab.
    basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 14, 8, 1, 0,
        1,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    pricePanel = new JPanel();
    pricePanel.setLayout(new BorderLayout());
    // The remarks tab reuses the class's pricePanel and note fields. The text area edits the
    // master REMARKS column.
    detailPane.addTab(DataModel.getDefault().getCaption("SRO.REMARKS"), null, pricePanel, null);
    noteScrollPane = new JScrollPane();
    pricePanel.add(noteScrollPane);
    noteArea = new JdbTextArea();
    noteArea.setDataSet(masterDataSet);
    noteArea.setColumnName("REMARKS");

    noteScrollPane.setViewportView(noteArea);
    priceTitleLabel = new JLabel();
    priceTitleLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_QTY"));
    detailSummaryExtendedPanel.add(priceTitleLabel, new GridBagConstraints(1,
        1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    priceLabel = new JdbLabel();
    priceLabel.setDataSet(masterDataSet);
    priceLabel.setColumnName("TTL_QTY");
    detailSummaryExtendedPanel.add(priceLabel, new GridBagConstraints(2, 1, 1,
        1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    noteTitleLabel = new JLabel();
    noteTitleLabel.setText(DataModel.getDefault().getLabel("SRO.TTL_VAL"));
    detailSummaryExtendedPanel.add(noteTitleLabel, new GridBagConstraints(4, 1,
        1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    noteLabel = new JdbLabel();
    noteLabel.setDataSet(masterDataSet);
    noteLabel.setColumnName("TTL_VAL");
    detailSummaryExtendedPanel.add(noteLabel, new GridBagConstraints(5, 1, 1,
        1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    summaryFillerPanel = new JPanel();
    // Weight x of 1 lets this filler absorb extra width, which keeps the summary labels at the
    // left.
    detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(7,
        1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // For the first four items the caption is set before setAction. Swing's setAction then
    // replaces it with the action's own name.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    closeMenuItem = new JMenuItem();
    closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
    closeMenuItem.setAction(closeAction);
    extOpMenu.add(closeMenuItem);
    reuseMenuItem = new JMenuItem();
    // Here the caption is set after setAction, so the DataModel caption overrides the action's
    // name.
    reuseMenuItem.setAction(reuseAction);
    reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
    extOpMenu.add(reuseMenuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    buttonPanel = new JPanel();
    formFooterPanel.add(buttonPanel, BorderLayout.WEST);
    progressDescField = new JdbLabel();
    buttonPanel.add(progressDescField);
    progressDescField.setDataSet(masterDataSet);
    progressDescField.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    // Suspended and cancelled labels are added in red. This method never hides them.
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    buttonPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    buttonPanel.add(cancelledLabel);
    conditionPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] {5,0,5};
    gridBagLayout6.columnWidths = new int[] {5,0,0,5,0,5,0,0,5,0,5};
    conditionPanel.setLayout(gridBagLayout6);
    formFooterPanel.add(conditionPanel, BorderLayout.EAST);
    detailTitleLabel = new JLabel();
    conditionPanel.add(detailTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTitleLabel.setText(DataModel.getDefault().getLabel("OPR"));
    detailLabel = new JdbLabel();
    detailLabel.setDataSet(masterDataSet);
    detailLabel.setColumnName("OPR_NUM");
    conditionPanel.add(detailLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiLabel = new JdbLabel();
    conditionPanel.add(bxiLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiLabel.setDataSet(masterDataSet);
    bxiLabel.setColumnName("OPR_NAME");
    bxiTitleLabel = new JLabel();
    conditionPanel.add(bxiTitleLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiTitleLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // The checker number label lives only in this local variable, so no field refers to it later.
    JdbLabel code = new JdbLabel();
    code.setDataSet(masterDataSet);
    code.setColumnName("CHKR_NUM");
    conditionPanel.add(code, new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameField = new JdbLabel();
    conditionPanel.add(chkrNameField, new GridBagConstraints(9, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameField.setDataSet(masterDataSet);
    chkrNameField.setColumnName("CHKR_NAME");

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1,
        1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyField = new JdbLabel();
    footerTtlQtyField.setText("0");
    footerTtlQtyField.setDataSet(masterDataSet);
    // Bound to the TTL_QTY_SUM aggregate. Its "0" text is only shown until the binding supplies a
    // value.
    footerTtlQtyField.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyField, new GridBagConstraints(2, 0, 1,
        1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extraTitleLabel = new JLabel();
    extraTitleLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(extraTitleLabel, new GridBagConstraints(4, 0, 1, 1,
                                                                    0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    extraLabel = new JdbLabel();
    extraLabel.setText("0");

    extraLabel.setDataSet(masterDataSet);
    extraLabel.setColumnName("TTL_VAL_SUM");

    footerExtendedPanel.add(extraLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    extraPanel = new JPanel();

    // The trailing panel takes the leftover width (weight x 1.0), which keeps the footer totals at
    // the left.
    footerExtendedPanel.add(extraPanel, new GridBagConstraints(6, 0, 1, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

  }

}
