package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.TooManyListenersException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class StockAdjustmentNoteFrame extends MasterDetailFrame {
  private JdbTextField ttlBoxField;
  private JdbTextField ttlQtyField;
  private javax.swing.JLabel ttlBoxLabel;
  private javax.swing.JLabel ttlQtyLabel;
  private javax.swing.JPanel bxiFooterFillerPanel;
  private javax.swing.JPanel detailSummaryFillerPanel;
  private javax.swing.JMenuItem postMenuItem;
  private JdbLabel acckNameLabel;
  private TdDataSet bxiTdDataSet;
  private javax.swing.JPanel footerFillerPanel;
  private JdbLabel ttlQtySumLabel;
  private javax.swing.JLabel footerTtlQtyLabel;
  private TdDataSet detailTdDataSet;
  private javax.swing.JPanel otherInfoExtendedPanel;
  private javax.swing.JPanel otherInfoPanel;
  // Bxi Actions
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  // Box Actions
  private BoxNewAction boxNewAction = new BoxNewAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  // Ext Actions
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PostAction postAction = new PostAction();
  private StockAdjustmentNoteFrame.DetailImportFromDcAction detailImportAction = new StockAdjustmentNoteFrame.DetailImportFromDcAction();
  private javax.swing.JLabel boxLineCountCaption;
  private javax.swing.JLabel boxLineCountValue;
  private javax.swing.JPanel boxFooterEastPanel;
  private javax.swing.JPanel batchPanel;
  private JdbTable boxTable;
  private TableScrollPane boxScrollPane;
  private javax.swing.JButton boxNewButton2;
  private javax.swing.JButton boxDeleteButton;
  private javax.swing.JButton boxClearButton;
  private javax.swing.JPanel boxButtonPanel;
  private javax.swing.JButton boxClearButton2;
  private javax.swing.JButton boxDeleteButton2;
  private javax.swing.JButton boxNewButton;
  private javax.swing.JToolBar boxToolBar;
  private javax.swing.JPanel boxPanel;
  private javax.swing.JButton bxiBatchButton;
  private javax.swing.JToolBar bxiToolBar;
  private javax.swing.JLabel bxiLineCountValue;
  private javax.swing.JLabel bxiLineCountCaption;
  private javax.swing.JPanel bxiFooterEastPanel;
  private javax.swing.JPanel bxiFooterWestPanel;
  private javax.swing.JPanel batchButtonPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiScrollPane;
  private javax.swing.JMenuItem confirmMenuItem;
  private javax.swing.JPanel assortedPanel;
  private javax.swing.JCheckBox spreadCheckBox;
  private javax.swing.JCheckBox detailAssisInputCheckBox;
  private javax.swing.JCheckBox detailAssisCheckBox;
  private javax.swing.JMenuItem abolishMenuItem;
  private javax.swing.JMenuItem redoMenuItem2;
  private javax.swing.JMenuItem checkMenuItem;
  private javax.swing.JMenuItem redoMenuItem;
  private javax.swing.JMenuItem abolishMenuItem2;
  private javax.swing.JPanel progressPanel;
  private javax.swing.JPanel operatorPanel;
  private JdbTextField postTimeField;
  private JLabel postTimeLabel;
  private JdbTextField chkTimeField;
  private JdbTextField opTimeField;
  private JLabel chkTimeLabel;
  private JLabel opTimeLabel;
  private javax.swing.JPanel basicInfoPanel;
  private JdbLabel bxiNumLabel;
  private javax.swing.JLabel infoLabel;
  private JdbButton queryButton;
  private JdbTextField noteField;
  private javax.swing.JPanel locationPanel;
  private javax.swing.JLabel cancelLabel;
  private JdbLabel acckNumLabel;
  private javax.swing.JLabel acckLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel expiryLabel;
  private JdbLabel oprNumLabel;
  private JdbTextArea remarkArea;
  private javax.swing.JPanel remarkPanel;
  private JdbComboBox reasonComboBox;
  private JdbTextField locAdoptedField;
  private JdbComboBox sadTypeCombo;
  private javax.swing.JLabel expiryDateLabel;
  private JdbDatePicker adjustDatePicker;
  private javax.swing.JLabel fsclDateLabel;
  private JdbTextField fsclUnitNameField;
  private JdbTextField fsclUnitCodeField;
  private JdbTextField expiryField;
  private javax.swing.JLabel amountLabel;
  private javax.swing.JLabel locAdoptedLabel;
  private javax.swing.JLabel fsclUnitNameLabel;
  private javax.swing.JLabel fsclUnitCodeLabel;
  private javax.swing.JLabel bxiUnitLabel;
  private javax.swing.JLabel bxiCountLabel;
  private JdbTextField docDateField;
  private JdbTextField docNumField;
  private javax.swing.JLabel bxiAmountLabel;
  private javax.swing.JLabel bxiNameLabel;
  private ProductInputPanel productInputPanel;
  private javax.swing.JPanel detailAssisInputPanel;
  private LocationInputPanel locationInputPanel;
  private PssInfoPanel pssInfoPanel;
  private javax.swing.JPanel centerPanel;
  private com.borland.dx.dataset.StorageDataSet boxDataSet;
  private com.borland.dx.dataset.StorageDataSet adjustDataSet;
  private com.borland.dx.dataset.StorageDataSet batchDataSet;
  private com.borland.dx.dataset.StorageDataSet boxDataSet2;
  private com.borland.dx.dataset.StorageDataSet unitDataSet;
  private com.borland.dx.dataset.StorageDataSet colorDataSet;
  private com.borland.dx.dataset.StorageDataSet bxiBatchDataSet;
  private com.borland.dx.dataset.StorageDataSet auxDataSet;
  private com.borland.dx.dataset.StorageDataSet productDataSet;
  private com.borland.dx.dataset.StorageDataSet flagCodeDataSet;
  private javax.swing.JPanel basicInfoFillerPanel;
  private javax.swing.JScrollPane remarksScrollPane;
  private javax.swing.JMenuItem printMenuItem;
  private javax.swing.JLabel oprLabel;
  private javax.swing.JLabel chkrLabel;
  private ProductBxiInputPanel productBxiInputPanel;
  private javax.swing.JButton detailImportButton;
  private javax.swing.JPanel bxiAssisInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private javax.swing.JPanel bxiInputPanel;
  private javax.swing.JCheckBox bxiAssisInputCheck;
  private BoxInputPanel boxInputPanel;
  private javax.swing.JPanel boxAssisPanel;
  private LocationInputPanel boxLocationPanel;
  private javax.swing.JPanel boxInputWrapperPanel;
  private javax.swing.JCheckBox boxAssisCheckBox;
  private javax.swing.JLabel batchNumLabel;
  private JdbLabel detailQtySumLabel;
  private javax.swing.JLabel bxiTtlQtyLabel;
  private JdbLabel batchValueLabel;
  private javax.swing.JLabel bxiTtlBoxLabel;
  private JdbLabel boxSumLabel;

  // Shows the box assistance input panel while its check box is selected.
  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ev) {
      boxAssisPanel.setVisible(boxAssisCheckBox.isSelected());
    }
  }

  // Defines the columns of the master, detail, bxi and box data sets and lays out the frame's components.
  private void initComponents() throws DataSetException, TooManyListenersException {
    // Columns are defined and attached here, before any data set opens, so every listener, pick
    // list and aggregate is in place before the first row loads. The layout code further down
    // binds fields to these column names, so a renamed column must be renamed in both places.
    StorageDataSet masterDataSet = this.masterDataSet;
    StorageDataSet detailDataSet = this.detailDataSet;
    // These lookup data sets are created before the columns that reference them, because each
    // PickListDescriptor below takes the data set object itself. Creating them later would leave
    // the descriptors holding null.
    flagCodeDataSet = new StorageDataSet();
    productDataSet = new StorageDataSet();
    auxDataSet = new StorageDataSet();
    bxiBatchDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    batchDataSet = new StorageDataSet();
    boxDataSet2 = new StorageDataSet();
    unitDataSet = new StorageDataSet();
    // The edit listener is attached before setColumns, so it sees every master edit from the first
    // row on.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    Column unitIdColumn = new Column();
    unitIdColumn.setModel("SAN.UNIT_ID");
    // Id columns are hidden throughout this method, and the matching code or number column beside
    // each one is what the user sees and edits.
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column sanNumColumn = new Column();
    sanNumColumn.setModel("SAN.SAN_NUM");
    sanNumColumn.setVisible(1);
    Column docDateColumn = new Column();
    docDateColumn.setModel("SAN.DOC_DATE");
    Column fsclDateColumn = new Column();
    fsclDateColumn.setModel("SAN.FSCL_DATE");
    fsclDateColumn.setVisible(1);
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("SAN.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    // Custom-editable columns route editing through the attached custom edit listener. That
    // listener supplies the value, here presumably from the warehouse query button bound to the
    // same column further down, instead of plain typing.
    warehNumColumn.setCustomEditable(true);
    warehNumColumn.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
    // The change listener runs whenever WAREH_NUM changes, so anything derived from the warehouse
    // follows the edit.
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setModel("SAN.FSCL_UNIT_ID");
    fsclUnitIdColumn.setVisible(0);
    Column fsclUnitCodeColumn = new Column();
    fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fsclUnitNameColumn = new Column();
    fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    fsclUnitNameColumn.setVisible(1);
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("SAN.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // Each description column is a pick list keyed on the raw code column named in the fourth
    // argument. For example, LOC_ADOPTED_DESC shows the DESCRIPTION of the flagCodeDataSet row
    // whose CODE equals LOC_ADOPTED. Several flag columns share flagCodeDataSet this way, so that
    // data set must hold every code they can take.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
    Column stkFormColumn = new Column();
    stkFormColumn.setModel("SAN.STK_FORM");
    // STK_FORM has its own change listener. A change to the stock form therefore reaches the frame
    // even though only its description is shown in the combo box.
    stkFormColumn.addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
    stkFormColumn.setVisible(0);
    Column stkFormDescColumn = new Column();
    stkFormDescColumn.setModel("SYS_CODE_DESC.STK_FORM_DESC");
    // The stock form descriptions come from productDataSet, while the adjustment type uses
    // auxDataSet and progress uses bxiBatchDataSet. Each description column looks only in the data
    // set named here.
    stkFormDescColumn.setPickList(new PickListDescriptor(productDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"STK_FORM"}, "DESCRIPTION", true));
    Column sadTypeColumn = new Column();
    sadTypeColumn.setModel("SAN.SAD_TYPE");
    sadTypeColumn.setVisible(0);
    Column sadTypeDescColumn = new Column();
    sadTypeDescColumn.setModel("SYS_CODE_DESC.SAD_TYPE_DESC");
    sadTypeDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SAD_TYPE"}, "DESCRIPTION", true));
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("SAN.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("SAN.TTL_BOX");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SAN.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("SAN.OP_TIME");
    opTimeColumn.setVisible(1);
    Column chkrIdColumn = new Column();
    chkrIdColumn.setModel("SAN.CHKR_ID");
    chkrIdColumn.setVisible(0);
    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("SAN.CHK_TIME");
    Column acckIdColumn = new Column();
    acckIdColumn.setModel("SAN.ACCK_ID");
    acckIdColumn.setVisible(0);
    Column acckNumColumn = new Column();
    acckNumColumn.setModel("ACCK.ACCK_NUM");
    Column acckNameColumn = new Column();
    acckNameColumn.setModel("ACCK.ACCK_NAME");
    Column postTimeColumn = new Column();
    postTimeColumn.setModel("SAN.POST_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("SAN.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
    Column progressColumn = new Column();
    progressColumn.setModel("SAN.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDescColumn.setPickList(new PickListDescriptor(bxiBatchDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"PROGRESS"}, "DESCRIPTION", true));
    Column suspendedColumn = new Column();
    suspendedColumn.setModel("SAN.SUSPENDED");
    suspendedColumn.setVisible(0);
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SUSPENDED"}, "DESCRIPTION", true));
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("SAN.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CANCELLED"}, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("SAN.REMARKS");
    // TTL_QTY_SUM is an aggregate column (calc type 2). With a null group it sums TTL_QTY over
    // every master row, and the footer label bound to it shows that total.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("ARQ.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    // Column order in this array is the data set's column order. Fields bind by name, so
    // reordering changes grid layout but not bindings.
    masterDataSet.setColumns(new Column[]{unitIdColumn, unitCodeColumn, unitNameColumn, sanNumColumn, docDateColumn,
        fsclDateColumn, warehIdColumn, warehNumColumn, warehNameColumn, fsclUnitIdColumn, fsclUnitCodeColumn,
        fsclUnitNameColumn, locAdoptedColumn, locAdoptedDescColumn, stkFormColumn, stkFormDescColumn, sadTypeColumn,
        sadTypeDescColumn, ttlQtyColumn, ttlBoxColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
        chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn, acckIdColumn, acckNumColumn, acckNameColumn,
        postTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
        suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn});
    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("SAN_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Product code, class code, color code, edition and location are custom-editable in the detail
    // set. Each has a custom edit listener that fills it, and most also have a change listener
    // that reacts to the new value.
    detailProdCodeColumn.setCustomEditable(true);
    detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    detailProdClsIdColumn.setVisible(0);
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    // The product class code stays hidden in the detail grid even though it is editable through
    // its listener.
    detailProdClsCodeColumn.setVisible(0);
    Column detailProdNameColumn = new Column();
    // The product name comes from the PROD_CLS model and is read-only, so it changes only when the
    // product or class lookup fills it.
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdNameColumn.setEditable(false);
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
    // A change to COLOR_ID triggers its listener. The visible color code and name are pick lists
    // keyed on COLOR_ID, so they follow the id rather than the other way round.
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Color code and color name both look up colorDataSet by COLOR_ID, so that data set has to
    // carry both columns for every color a row can hold.
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    // Spec code, number and name all resolve from batchDataSet by SPEC_ID. That data set must
    // contain SPEC_CODE, SPEC_NUM and SPEC_NAME.
    detailSpecCodeColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    // Edition descriptions resolve from boxDataSet2 by matching CODE to EDITION, and the bxi data
    // set uses the same lookup.
    detailEditionDescColumn.setPickList(new PickListDescriptor(boxDataSet2, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column detailLocIdColumn = new Column();
    detailLocIdColumn.setModel("SAN_DTL.LOC_ID");
    detailLocIdColumn.setVisible(0);
    Column detailLocNumColumn = new Column();
    detailLocNumColumn.setCustomEditable(true);
    detailLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    detailLocNumColumn.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    detailLocNumColumn.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("SAN_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("SAN_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);
    Column detailQtyColumn = new Column();
    detailQtyColumn.setModel("SAN_DTL.QTY");
    // The QTY change listener fires on each quantity edit, separately from the QTY_SUM aggregate
    // below, which recalculates by itself.
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("SAN_DTL.REMARKS");
    // MAX_LINE_NUM and MAX_ROW_NUM are hidden whole-set maximum aggregates over LINE_NUM and
    // ROW_NUM, with scale 0 and precision 6. On an empty data set there are no rows to take a
    // maximum of, so code reading these must handle that case.
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
    detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailMaxLineNumColumn.setCalcType(2);
    detailMaxLineNumColumn.setScale(0);
    detailMaxLineNumColumn.setPrecision(6);
    detailMaxLineNumColumn.setDataType(10);
    detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column detailMaxRowNumColumn = new Column();
    detailMaxRowNumColumn.setVisible(0);
    detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailMaxRowNumColumn.setCalcType(2);
    detailMaxRowNumColumn.setScale(0);
    detailMaxRowNumColumn.setPrecision(6);
    detailMaxRowNumColumn.setDataType(10);
    detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
    // QTY_SUM sums QTY across all detail rows, and detailQtySumLabel in the detail summary panel
    // is bound to it.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setModel("SAN_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");
    detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType(2);
    detailDataSet.setColumns(new Column[]{detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
        detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
        detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn,
        detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn, detailEditionDescColumn, detailLocIdColumn,
        detailLocNumColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn, detailRemarksColumn,
        detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn});
    // The navigation listener runs as the current detail row moves, separately from
    // detailTdDataSet's own navigation listener.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // adjustDataSet backs the bxi tab. Its column objects are separate from the detail ones even
    // where the models match, because a Column can belong to only one data set.
    adjustDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
    bxiProdIdColumn.setVisible(0);
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    bxiProdClsIdColumn.setVisible(0);
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    bxiProdNameColumn.setEditable(false);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiSpecGrpIdColumn.setVisible(0);
    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setVisible(0);
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(boxDataSet2, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    bxiQtyDigitColumn.setVisible(0);
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setModel("SAN_BXI.EGN_STR");
    bxiEgnStrColumn.setVisible(0);
    Column bxiLocIdColumn = new Column();
    bxiLocIdColumn.setModel("SAN_BXI.LOC_ID");
    bxiLocIdColumn.setVisible(0);
    Column bxiLocNumColumn = new Column();
    bxiLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    bxiLocNumColumn.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
    bxiLocNumColumn.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
    bxiLocNumColumn.setCustomEditable(true);
    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setModel("SAN_BXI.LINE_NUM");
    bxiLineNumColumn.setVisible(0);
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("SAN_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(unitDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
        new String[]{"SAT_ID"}, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    Column bxiBlkSpecIdColumn = new Column();
    // The block spec columns reuse the SPEC model under the BLK_ names, so they can sit in the
    // same data set as SPEC_ID and SPEC_NUM without a name clash.
    bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
    bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    bxiBlkSpecIdColumn.setVisible(0);
    Column bxiBlkSpecNumColumn = new Column();
    bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    bxiBlkSpecNumColumn.setCustomEditable(true);
    bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiBlkSpecNumColumn.setVisible(0);
    Column bxiBlkSpecNameColumn = new Column();
    bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    bxiBlkSpecNameColumn.setEditable(false);
    // The block spec name resolves through BLK_SPEC_ID, not SPEC_ID, against the same
    // batchDataSet.
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
    bxiBlkSpecNameColumn.setVisible(0);
    Column bxiUnitIdColumn = new Column();
    bxiUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    // BXI_UNIT_ID is a renamed SYS_UNIT.UNIT_ID, which keeps it apart from the master's UNIT_ID.
    bxiUnitIdColumn.setColumnName("BXI_UNIT_ID");
    bxiUnitIdColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    bxiUnitCodeColumn.setCustomEditable(true);
    // These bxi unit listeners are attached to the adjustDataSet column even though their class
    // names say Master, so they fire on bxi rows.
    bxiUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetBxiUnitCodeColumnCustomEditListener());
    bxiUnitCodeColumn.addColumnChangeListener(new MasterDataSetBxiUnitCodeColumnChangeListener());
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    // The bxi QTY column is modelled on EGN_TBL_DTL.QTY, and its change listener reacts to each
    // edit.
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("SAN_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("SAN_BXI.BOX");
    // BOX_QTY is a read-only calculated column (calc type 1). It is computed per row by the data
    // set's calc logic, so it is never edited directly.
    Column bxiBoxQtyColumn = new Column();
    bxiBoxQtyColumn.setModel("SAN_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType(1);
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("SAN_BXI.REMARKS");
    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    // BOX_SUM and BOX_QTY_SUM are hidden whole-set sums over BOX and over the calculated BOX_QTY.
    // The bxi footer labels show totals from the bxi views.
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("SAN_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType(2);
    Column bxiBoxQtySumColumn = new Column();
    bxiBoxQtySumColumn.setVisible(0);
    bxiBoxQtySumColumn.setModel("SAN_DTL.QTY");
    bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiBoxQtySumColumn.setCalcType(2);
    adjustDataSet.setColumns(new Column[]{bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
        bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn,
        bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiLocIdColumn,
        bxiLocNumColumn, bxiLineNumColumn, bxiEgnStrColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
        bxiBlkSpecIdColumn, bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiUnitIdColumn, bxiUnitCodeColumn,
        bxiSpecIdColumn, bxiSpecNumColumn, bxiUnitNameColumn, bxiUnitQtyColumn, bxiQtyColumn, bxiBoxColumn,
        bxiBoxQtyColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn});
    // adjustDataSet is opened here, before bxiTdDataSet wraps it below, so the wrapper sees an
    // open data set with the full column list.
    adjustDataSet.open();
    boxDataSet = new StorageDataSet();
    // The box edit listener is attached before setColumns and open, so it covers every box edit.
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    Column boxCodeColumn = new Column();
    // This change listener is added before the model is set. The order does not matter as long as
    // both happen before setColumns.
    boxCodeColumn.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    boxCodeColumn.setModel("SAN_BOX.BOX_CODE");
    Column boxLocIdColumn = new Column();
    boxLocIdColumn.setModel("SAN_BOX.LOC_ID");
    boxLocIdColumn.setVisible(0);
    Column boxLocNumColumn = new Column();
    boxLocNumColumn.setCustomEditable(true);
    boxLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    boxLocNumColumn.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
    boxLocNumColumn.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
    Column boxBxiEnabledColumn = new Column();
    boxBxiEnabledColumn.setVisible(0);
    boxBxiEnabledColumn.setModel("BOX.BXI_ENABLED");
    Column boxProdClsIdColumn = new Column();
    boxProdClsIdColumn.setVisible(0);
    boxProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    Column boxColorIdColumn = new Column();
    boxColorIdColumn.setModel("BOX.COLOR_ID");
    boxColorIdColumn.setVisible(0);
    Column boxEgnStrColumn = new Column();
    boxEgnStrColumn.setVisible(0);
    boxEgnStrColumn.setModel("BOX.EGN_STR");
    Column boxSatIdColumn = new Column();
    boxSatIdColumn.setVisible(0);
    boxSatIdColumn.setModel("BOX.SAT_ID");
    Column boxLineNumColumn = new Column();
    boxLineNumColumn.setVisible(0);
    // The box line number takes its model from PAN_BOX rather than SAN_BOX. Only the column name
    // LINE_NUM is used by the MAX_LINE_NUM aggregate.
    boxLineNumColumn.setModel("PAN_BOX.LINE_NUM");
    Column boxMaxLineNumColumn = new Column();
    boxMaxLineNumColumn.setVisible(0);
    boxMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    boxMaxLineNumColumn.setCalcType(2);
    boxMaxLineNumColumn.setScale(0);
    boxMaxLineNumColumn.setPrecision(6);
    boxMaxLineNumColumn.setDataType(10);
    boxMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column boxBoxColumn = new Column();
    boxBoxColumn.setModel("SAN_BOX.BOX");
    boxBoxColumn.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
    boxDataSet.setColumns(new Column[]{boxCodeColumn, boxLocIdColumn, boxLocNumColumn, boxBxiEnabledColumn,
        boxProdClsIdColumn, boxColorIdColumn, boxEgnStrColumn, boxSatIdColumn, boxLineNumColumn,
        boxMaxLineNumColumn, boxBoxColumn});
    // boxDataSet is opened right away because boxTable binds to it directly, with no TdDataSet in
    // between.
    boxDataSet.open();
    setTitle(DataModel.getDefault().getCaption("SAN"));
    GridBagLayout detailSummaryLayout = new GridBagLayout();
    // In every GridBagLayout here, index 0, the last index and the separator indexes get a fixed 5
    // pixels as gutters, and components sit in the remaining indexes. In this summary layout,
    // columns 0, 3, 6, 9 and 12 are gutters, so the label and value pairs use columns 1–2, 4–5 and
    // so on. Placing a component in a gutter index would collapse the spacing.
    int[] detailSummaryRowHeights = new int[3];
    detailSummaryRowHeights[0] = 5;
    detailSummaryRowHeights[2] = 5;
    detailSummaryLayout.rowHeights = detailSummaryRowHeights;
    int[] detailSummaryColumnWidths = new int[13];
    detailSummaryColumnWidths[0] = 5;
    detailSummaryColumnWidths[3] = 5;
    detailSummaryColumnWidths[6] = 5;
    detailSummaryColumnWidths[9] = 5;
    detailSummaryColumnWidths[12] = 5;
    detailSummaryLayout.columnWidths = detailSummaryColumnWidths;
    detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
    formFooterPanel.setLayout(new BorderLayout());
    // A resize weight of 0.0 gives all extra height to the lower side of the form split.
    formPane.setResizeWeight(0.0);
    GridBagLayout masterLayout = new GridBagLayout();
    // In the master layout, columns 0, 3, 6 and 9 and rows 1, 3 and 5 are 5-pixel gaps, so fields
    // occupy rows 0, 2 and 4 in label and field pairs at columns 1–2, 4–5 and 7–8.
    int[] masterColumnWidths = new int[10];
    masterColumnWidths[0] = 5;
    masterColumnWidths[3] = 5;
    masterColumnWidths[6] = 5;
    masterColumnWidths[9] = 5;
    masterLayout.columnWidths = masterColumnWidths;
    int[] masterRowHeights = new int[6];
    masterRowHeights[1] = 5;
    masterRowHeights[3] = 5;
    masterRowHeights[5] = 5;
    masterLayout.rowHeights = masterRowHeights;
    masterPanel.setLayout(masterLayout);
    // Preferred sizes are multiples of the table row height, so they scale with the font. For
    // example, a 16-pixel row gives the list 192 by 160 pixels and the detail table 512 by 208
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    GridBagLayout footerLayout = new GridBagLayout();
    int[] footerColumnWidths = new int[4];
    footerColumnWidths[0] = 5;
    footerColumnWidths[3] = 5;
    footerLayout.columnWidths = footerColumnWidths;
    footerExtendedPanel.setLayout(footerLayout);
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
    bxiNameLabel = new JLabel();
    bxiNameLabel.setText(DataModel.getDefault().getLabel("SAN.SAN_NUM"));
    // Anchor 17 is WEST with no fill for labels. Fields use anchor 10 (CENTER), fill 2
    // (HORIZONTAL) and weight x 1.0, so the fields share the spare width.
    masterPanel.add(bxiNameLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    docNumField = new JdbTextField();
    docNumField.setDataSet(masterDataSet);
    docNumField.setEditable(false);
    docNumField.setColumnName("SAN_NUM");
    docNumField.setColumns(8);
    masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bxiAmountLabel = new JLabel();
    bxiAmountLabel.setText(DataModel.getDefault().getLabel("SAN.DOC_DATE"));
    masterPanel.add(bxiAmountLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel.setText(DataModel.getDefault().getLabel("SAN.FSCL_DATE"));
    adjustDatePicker = new JdbDatePicker();
    adjustDatePicker.setDataSet(masterDataSet);
    adjustDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(adjustDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountLabel = new JLabel();
    bxiCountLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(bxiCountLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    locationPanel = new JPanel();
    locationPanel.setLayout(new BorderLayout());
    masterPanel.add(locationPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    noteField = new JdbTextField();
    noteField.setDataSet(masterDataSet);
    // The warehouse number field and query button both bind to WAREH_NUM. Because that column is
    // custom-editable, the button triggers the column's custom edit listener.
    noteField.setColumnName("WAREH_NUM");
    noteField.setColumns(8);
    locationPanel.add(noteField);
    queryButton = new JdbButton();
    queryButton.setDataSet(masterDataSet);
    queryButton.setColumnName("WAREH_NUM");
    queryButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    queryButton.setMargin(new Insets(0, 0, 0, 0));
    locationPanel.add(queryButton, "East");
    bxiUnitLabel = new JLabel();
    masterPanel.add(bxiUnitLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiUnitLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    expiryField = new JdbTextField();
    // The warehouse name spans four grid columns, 5 to 8, to fill the space the fiscal date uses
    // on the row above.
    masterPanel.add(expiryField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    expiryField.setEditable(false);
    expiryField.setDataSet(masterDataSet);
    expiryField.setColumnName("WAREH_NAME");
    amountLabel = new JLabel();
    amountLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(amountLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    amountLabel.setText(DataModel.getDefault().getLabel("SAN.STK_FORM"));
    reasonComboBox = new JdbComboBox();
    masterPanel.add(reasonComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    reasonComboBox.setDataSet(masterDataSet);
    reasonComboBox.setColumnName("STK_FORM_DESC");
    // Prototype display values fix the combo width without measuring the items. The empty
    // prototype lets the stock form combo take its size from the layout, and the eight 'A'
    // characters give the adjustment type combo its width.
    reasonComboBox.setPrototypeDisplayValue("");
    expiryDateLabel = new JLabel();
    expiryDateLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(expiryDateLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    expiryDateLabel.setText(DataModel.getDefault().getLabel("SAN.SAD_TYPE"));
    sadTypeCombo = new JdbComboBox();
    masterPanel.add(sadTypeCombo, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    sadTypeCombo.setDataSet(masterDataSet);
    sadTypeCombo.setColumnName("SAD_TYPE_DESC");
    sadTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    assortedPanel = new JPanel();
    assortedPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    assortedPanel.add(bxiToolBar, "North");
    boxDeleteButton = new JButton();
    // Each toolbar button takes its icon and enabled state from the action. Clearing the text
    // afterwards leaves an icon-only button, because setAction would otherwise copy the action's
    // name into the button. Which action each button gets is set only by the setAction call, not
    // by the field name.
    boxDeleteButton.setAction(bxiNewAction);
    boxDeleteButton.setText("");
    bxiToolBar.add(boxDeleteButton);
    boxClearButton = new JButton();
    boxClearButton.setAction(bxiBatchAction);
    boxClearButton.setText("");
    bxiToolBar.add(boxClearButton);
    boxNewButton2 = new JButton();
    boxNewButton2.setAction(bxiDeleteAction);
    boxNewButton2.setText("");
    bxiToolBar.add(boxNewButton2);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiClearAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheck = new JCheckBox();
    bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheck);
    bxiScrollPane = new TableScrollPane();
    assortedPanel.add(bxiScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // These TdDataSet views are created and given their listeners before bxiTdDataSet is pointed
    // at adjustDataSet, so its load, store, key validation and column change listeners are all in
    // place when it first reads rows.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(adjustDataSet);
    bxiScrollPane.setViewportView(bxiTable);
    bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
    // The bxi table reads through bxiTdDataSet, not adjustDataSet directly, so edits pass through
    // its store and key validation listeners.
    bxiTable.setDataSet(bxiTdDataSet);
    batchButtonPanel = new JPanel();
    batchButtonPanel.setLayout(new BorderLayout());
    assortedPanel.add(batchButtonPanel, "South");
    bxiFooterWestPanel = new JPanel();
    GridBagLayout bxiFooterWestLayout = new GridBagLayout();
    int[] bxiFooterWestRowHeights = new int[3];
    bxiFooterWestRowHeights[0] = 5;
    bxiFooterWestRowHeights[2] = 5;
    bxiFooterWestLayout.rowHeights = bxiFooterWestRowHeights;
    int[] bxiFooterWestColumnWidths = new int[7];
    bxiFooterWestColumnWidths[0] = 5;
    bxiFooterWestColumnWidths[3] = 5;
    bxiFooterWestColumnWidths[6] = 5;
    bxiFooterWestLayout.columnWidths = bxiFooterWestColumnWidths;
    bxiFooterWestPanel.setLayout(bxiFooterWestLayout);
    batchButtonPanel.add(bxiFooterWestPanel, "West");
    bxiTtlBoxLabel = new JLabel();
    bxiFooterWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));
    boxSumLabel = new JdbLabel();
    // Both bxi footer labels bind to bxiTdDataSet but are given no column name here. They show the
    // literal "0" until a column or text is set elsewhere.
    boxSumLabel.setDataSet(bxiTdDataSet);
    bxiFooterWestPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxSumLabel.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    bxiFooterWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    batchValueLabel = new JdbLabel();
    batchValueLabel.setDataSet(bxiTdDataSet);
    bxiFooterWestPanel.add(batchValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    batchValueLabel.setText("0");
    bxiFooterFillerPanel = new JPanel();
    // The filler in column 3 carries weight x 1.0, which keeps the box total and quantity total
    // pushed apart inside the west footer.
    bxiFooterWestPanel.add(bxiFooterFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiFooterEastPanel = new JPanel();
    GridBagLayout bxiFooterEastLayout = new GridBagLayout();
    int[] bxiFooterEastRowHeights = new int[3];
    bxiFooterEastRowHeights[0] = 5;
    bxiFooterEastRowHeights[2] = 5;
    bxiFooterEastLayout.rowHeights = bxiFooterEastRowHeights;
    int[] bxiFooterEastColumnWidths = new int[4];
    bxiFooterEastColumnWidths[0] = 5;
    bxiFooterEastColumnWidths[3] = 5;
    bxiFooterEastLayout.columnWidths = bxiFooterEastColumnWidths;
    bxiFooterEastPanel.setLayout(bxiFooterEastLayout);
    batchButtonPanel.add(bxiFooterEastPanel, "East");
    bxiLineCountCaption = new JLabel();
    bxiLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiFooterEastPanel.add(bxiLineCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    bxiLineCountValue = new JLabel();
    bxiLineCountValue.setText("0");
    bxiFooterEastPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(boxToolBar, "North");
    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);
    boxDeleteButton2 = new JButton();
    boxDeleteButton2.setAction(boxDeleteAction);
    boxDeleteButton2.setText("");
    boxToolBar.add(boxDeleteButton2);
    boxClearButton2 = new JButton();
    boxClearButton2.setAction(boxClearAction);
    boxClearButton2.setText("");
    boxToolBar.add(boxClearButton2);
    boxToolBar.addSeparator();
    boxAssisCheckBox = new JCheckBox();
    boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisCheckBox);
    boxButtonPanel = new JPanel();
    boxButtonPanel.setLayout(new BorderLayout());
    boxPanel.add(boxButtonPanel, "South");
    batchPanel = new JPanel();
    // batchPanel is an empty GridBagLayout placeholder in the centre of the box footer, with the
    // line count on its east side.
    batchPanel.setLayout(new GridBagLayout());
    boxButtonPanel.add(batchPanel);
    boxFooterEastPanel = new JPanel();
    boxButtonPanel.add(boxFooterEastPanel, "East");
    boxLineCountCaption = new JLabel();
    boxLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    boxFooterEastPanel.add(boxLineCountCaption);
    boxLineCountValue = new JLabel();
    boxLineCountValue.setText("0");
    boxFooterEastPanel.add(boxLineCountValue);
    boxScrollPane = new TableScrollPane();
    boxPanel.add(boxScrollPane, "Center");
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    boxScrollPane.setViewportView(boxTable);
    boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
    detailToolBar.addSeparator();
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportAction);
    detailImportButton.setText("");
    // The import button sits after a separator so it reads as separate from the standard detail
    // buttons the base frame adds.
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();
    detailAssisCheckBox = new JCheckBox();
    detailAssisCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisCheckBox);
    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    spreadCheckBox = new JCheckBox();
    // The spread check box uses an ActionListener rather than an ItemListener, so it reacts only
    // to user clicks and not to programmatic setSelected calls.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    int[] basicInfoRowHeights = new int[7];
    basicInfoRowHeights[0] = 5;
    basicInfoRowHeights[2] = 5;
    basicInfoRowHeights[4] = 5;
    basicInfoRowHeights[6] = 5;
    basicInfoLayout.rowHeights = basicInfoRowHeights;
    int[] basicInfoColumnWidths = new int[10];
    basicInfoColumnWidths[0] = 5;
    basicInfoColumnWidths[3] = 5;
    basicInfoColumnWidths[6] = 5;
    basicInfoColumnWidths[9] = 5;
    basicInfoLayout.columnWidths = basicInfoColumnWidths;
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    locAdoptedLabel = new JLabel();
    basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("SAN.LOC_ADOPTED"));
    locAdoptedField = new JdbTextField();
    locAdoptedField.setEditable(false);
    basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedField.setDataSet(masterDataSet);
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("SAN.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SAN.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setEditable(false);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    postTimeLabel = new JLabel();
    postTimeLabel.setText(DataModel.getDefault().getLabel("SAN.POST_TIME"));
    basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    postTimeField = new JdbTextField();
    postTimeField.setEditable(false);
    postTimeField.setDataSet(masterDataSet);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoFillerPanel = new JPanel();
    // This filler spans all ten columns with weight y 1.0 and fill BOTH, which pins the basic info
    // rows to the top of the tab.
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    otherInfoPanel = new JPanel();
    GridBagLayout otherInfoLayout = new GridBagLayout();
    int[] otherInfoRowHeights = new int[3];
    otherInfoRowHeights[0] = 5;
    otherInfoRowHeights[2] = 5;
    otherInfoLayout.rowHeights = otherInfoRowHeights;
    int[] otherInfoColumnWidths = new int[7];
    otherInfoColumnWidths[0] = 5;
    otherInfoColumnWidths[3] = 5;
    otherInfoColumnWidths[6] = 5;
    otherInfoLayout.columnWidths = otherInfoColumnWidths;
    otherInfoPanel.setLayout(otherInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);
    fsclUnitCodeLabel = new JLabel();
    otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setEditable(false);
    otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    fsclUnitNameLabel = new JLabel();
    otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    fsclUnitNameField = new JdbTextField();
    otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    otherInfoExtendedPanel = new JPanel();
    otherInfoExtendedPanel.setLayout(new BorderLayout());
    // The extended panel spans two rows with weight y 2.0 and fill BOTH, taking the spare space in
    // the other info tab.
    otherInfoPanel.add(otherInfoExtendedPanel, new GridBagConstraints(6, 1, 1, 2, 1.0, 2.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    remarkPanel = new JPanel();
    remarkPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("SAN.REMARKS"), null, remarkPanel, null);
    remarksScrollPane = new JScrollPane();
    remarkPanel.add(remarksScrollPane);
    remarkArea = new JdbTextArea();
    remarkArea.setDataSet(masterDataSet);
    remarkArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarkArea);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(centerPanel, "North");
    pssInfoPanel = new PssInfoPanel();
    centerPanel.add(pssInfoPanel, "North");
    // The assistance panels start hidden and are shown only through their check box item
    // listeners.
    pssInfoPanel.setVisible(false);
    detailAssisInputPanel = new JPanel();
    detailAssisInputPanel.setVisible(false);
    detailAssisInputPanel.setLayout(new BorderLayout());
    centerPanel.add(detailAssisInputPanel, "South");
    locationInputPanel = new LocationInputPanel();
    locationInputPanel.setVisible(true);
    // "Before" is BorderLayout's LINE_START, so the location input sits to the left in
    // left-to-right locales and to the right in right-to-left ones.
    detailAssisInputPanel.add(locationInputPanel, "Before");
    productInputPanel = new ProductInputPanel();
    detailAssisInputPanel.add(productInputPanel, "Center");
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    batchButtonPanel.add(bxiInputPanel, "North");
    bxiAssisInputPanel = new JPanel();
    bxiAssisInputPanel.setVisible(false);
    bxiAssisInputPanel.setLayout(new BorderLayout());
    bxiInputPanel.add(bxiAssisInputPanel, "South");
    bxiLocationInputPanel = new LocationInputPanel();
    bxiAssisInputPanel.add(bxiLocationInputPanel, "Before");
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiAssisInputPanel.add(productBxiInputPanel, "Center");
    boxInputWrapperPanel = new JPanel();
    boxInputWrapperPanel.setLayout(new BorderLayout());
    boxButtonPanel.add(boxInputWrapperPanel, "North");
    boxAssisPanel = new JPanel();
    boxAssisPanel.setVisible(false);
    boxAssisPanel.setLayout(new BorderLayout());
    boxInputWrapperPanel.add(boxAssisPanel, "South");
    boxLocationPanel = new LocationInputPanel();
    boxAssisPanel.add(boxLocationPanel, "Before");
    boxInputPanel = new BoxInputPanel();
    boxAssisPanel.add(boxInputPanel, "Center");
    abolishMenuItem2 = new JMenuItem();
    // The menu item text set before setAction is replaced by the action's own name and state when
    // setAction runs, so the action decides what shows.
    abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
    abolishMenuItem2.setAction(confirmAction);
    extOpMenu.add(abolishMenuItem2);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    confirmMenuItem.setAction(uncheckAction);
    extOpMenu.add(confirmMenuItem);
    extOpMenu.addSeparator();
    postMenuItem = new JMenuItem();
    postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);
    extOpMenu.addSeparator();
    printMenuItem = new JMenuItem();
    printMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    printMenuItem.setAction(suspendAction);
    extOpMenu.add(printMenuItem);
    redoMenuItem2 = new JMenuItem();
    redoMenuItem2.setAction(resumeAction);
    redoMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(redoMenuItem2);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, "West");
    bxiNumLabel = new JdbLabel();
    progressPanel.add(bxiNumLabel);
    bxiNumLabel.setDataSet(masterDataSet);
    bxiNumLabel.setColumnName("PROGRESS_DESC");
    infoLabel = new JLabel();
    // SystemColor.RED is the java.awt.Color constant inherited by SystemColor, so it is the same
    // as Color.RED on the next label.
    infoLabel.setForeground(SystemColor.RED);
    progressPanel.add(infoLabel);
    infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = new JLabel();
    cancelLabel.setForeground(Color.RED);
    progressPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    operatorPanel = new JPanel();
    GridBagLayout operatorLayout = new GridBagLayout();
    int[] operatorRowHeights = new int[3];
    operatorRowHeights[0] = 5;
    operatorRowHeights[2] = 5;
    operatorLayout.rowHeights = operatorRowHeights;
    // The operator strip uses gutters at 0, 3, 5, 8, 10, 13 and 15. This puts each caption and
    // number at columns 1–2, 6–7 and 11–12 with a 5-pixel gap, and each name after a gap at 4, 9
    // and 14.
    int[] operatorColumnWidths = new int[16];
    operatorColumnWidths[0] = 5;
    operatorColumnWidths[3] = 5;
    operatorColumnWidths[5] = 5;
    operatorColumnWidths[8] = 5;
    operatorColumnWidths[10] = 5;
    operatorColumnWidths[13] = 5;
    operatorColumnWidths[15] = 5;
    operatorLayout.columnWidths = operatorColumnWidths;
    operatorPanel.setLayout(operatorLayout);
    formFooterPanel.add(operatorPanel, "East");
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    expiryLabel = new JdbLabel();
    operatorPanel.add(expiryLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    expiryLabel.setDataSet(masterDataSet);
    expiryLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    // chkrNumLabel is local rather than a field, so nothing outside this method can change it
    // after layout.
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    acckLabel = new JLabel();
    operatorPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
    acckNumLabel = new JdbLabel();
    operatorPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    acckNumLabel.setDataSet(masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    acckNameLabel = new JdbLabel();
    operatorPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    acckNameLabel.setDataSet(masterDataSet);
    acckNameLabel.setColumnName("ACCK_NAME");
    batchNumLabel = new JLabel();
    detailSummaryExtendedPanel.add(batchNumLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    batchNumLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    // The "0" is only the text shown before binding. Once bound to TTL_QTY_SUM, the label shows
    // the master aggregate.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
  }
}
