package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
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

public class ArticleReturnNoteFrame extends MasterDetailFrame {
  private StorageDataSet arnTypeDataSet;

  private StorageDataSet flagDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet arnRsnDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private JdbLabel chkrNameLabel;

  private JdbLabel oprNumLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel basicInfoPanel;

  private JPanel oprPanel;

  private JPanel progressPanel;

  private JdbLabel progressDescLabel;

  private JLabel cancelLabel;

  private JLabel suspendLabel;

  private JMenuItem abolishMenuItem;

  private JMenuItem completeReceiveMenuItem;

  private JMenuItem restartReceiveMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JPanel detailFooterInputPanel;

  private JPanel bxiInputContainer;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  private JPanel remarksPanel;

  private JCheckBox spreadCheck;

  private JCheckBox detailAssisInputCheck;

  private JCheckBox detailAssisInfoCheck;

  private JCheckBox bxiAssisInputCheck;

  private JLabel lineCountValueLabel;

  private JLabel lineCountLabel;

  private JPanel bxiSummaryEastPanel;

  private JPanel bxiSummaryWestPanel;

  private JPanel bxiSummaryPanel;

  private JdbTable bxiTable;

  private TableScrollPane bxiTableScrollPane;

  private JButton bxiClearButton;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JPanel bxiTabPanel;

  private JLabel chkrLabel;

  private JLabel oprLabel;

  private JdbLabel oprNameLabel;

  private JPanel receiveWarehPanel;

  private JLabel receiveWarehNumLabel;

  private JdbTextField deptNameField;

  private JLabel deptNameLabel;

  private JdbTextField deptNumField;

  private JdbButton deptNumButton;

  private JPanel deptPanel;

  private JLabel deptNumLabel;

  private JLabel arnTypeLabel;

  private JdbComboBox arnTypeComboBox;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField arnNumField;

  private JLabel arnNumLabel;

  private JdbTextField receiveWarehNumField;

  private JdbButton receiveWarehNumButton;

  private JLabel receiveWarehNameLabel;

  private JdbTextField receiveWarehNameField;

  private JLabel summaryTtlQtyLabel;

  private JdbLabel summaryQtySumLabel;

  private JLabel summaryTtlValLabel;

  private JdbLabel summaryValSumLabel;

  private JdbLabel bxiTtlBoxValueLabel;

  private JLabel bxiTtlBoxLabel;

  private JdbLabel bxiTtlQtyValueLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel bxiTtlValValueLabel;

  private JLabel bxiTtlValLabel;

  private StorageDataSet bxiDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private TdDataSet bxiTdDataSet;

  private TdDataSet detailTdDataSet;

  private JLabel arnRsnLabel;

  private JdbComboBox arnRsnComboBox;

  private JLabel ttlValLabel;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlQtyField;

  private JdbTextField ttlValField;

  private JdbTextField ttlBoxField;

  private JLabel ttlRcvQtyLabel;

  private JdbTextField ttlRcvQtyField;

  private JLabel ttlRcvValLabel;

  private JdbTextField ttlRcvValField;

  private JLabel ttlRcvBoxLabel;

  private JdbTextField ttlRcvBoxField;

  private JLabel ttlQtyLabel;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlValValueLabel;

  private JdbLabel footerTtlQtyValueLabel;

  private JLabel footerTtlQtyLabel;

  private JPanel footerFillerPanel;

  private JPanel bxiEnabledPanel;

  private JdbComboBox bxiEnabledComboBox;

  private JLabel bxiEnabledLabel;

  private JPanel controlPanel;

  private JPanel detailFillerPanel;

  private JPanel detailSummaryFillerPanel;

  /**
   * Shows or hides the box input panel to match the check box. The panel is refreshed only when it
   * becomes visible, so a hidden panel is never reloaded.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
      if (productBxiInputPanel.isVisible()) {
        refreshBxiInputPanel();
      }
    }
  }

  /**
   * Fills the block spec cell from a spec picker limited to the current row's PROD_CLS_ID. The
   * picker is opened with false for its third argument.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Only the first selected record is used. A cancelled or empty pick returns null, so the
     * dialog supplies no value for the cell.
     */
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet rs = SpecInProductSelectDialog.select(ArticleReturnNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        // Keeps the whole chosen spec record in selectedSpec, not just its number, so code outside
        // this listener can read the other fields of the pick.
        selectedSpec = rs.getRecord(0);
        // The type code given to the Variant must match the setString call on the next line.
        Variant result = new Variant(16);
        result.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
        return result;
      }
      return null;
    }

  }

  /**
   * Builds the three data sets (master, detail, box) and then the layout. Each lookup data set
   * must exist before any pick list that names it, and every data set's columns must be set before
   * it is opened.
   */
  private void jbInit() throws Exception {
    // These lookup sets are created first because the master pick lists below refer to them by
    // reference. If they were created later, the pick lists would hold null.
    arnTypeDataSet = new StorageDataSet();
    flagDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    arnRsnDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();


    Column masterArnUnitIdColumn = new Column();
    masterArnUnitIdColumn.setModel("ARN.UNIT_ID");
    masterArnUnitIdColumn.setVisible(0);

    Column masterDeptUnitCodeColumn = new Column();
    masterDeptUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    masterDeptUnitCodeColumn.setVisible(0);

    Column masterDeptUnitNameColumn = new Column();
    masterDeptUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    masterDeptUnitNameColumn.setVisible(0);

    Column masterArnNumColumn = new Column();
    masterArnNumColumn.setModel("ARN.ARN_NUM");

    Column masterDocDateColumn = new Column();
    masterDocDateColumn.setModel("ARN.DOC_DATE");

    Column masterArnTypeColumn = new Column();
    masterArnTypeColumn.setModel("ARN.ARN_TYPE");
    // Changes to ARN_TYPE, DEPT_NUM, RCV_WAREH_NUM and BXI_ENABLED are handled by listeners.
    // Setting these columns from code therefore also runs those side effects.
    masterArnTypeColumn.addColumnChangeListener(new MasterDataSetArnTypeColumnChangeListener());
    masterArnTypeColumn.setVisible(0);

    Column masterArnTypeDescColumn = new Column();
    masterArnTypeDescColumn.setModel("ARN_TYPE.ARN_TYPE_DESC");
    // The description is a lookup into arnTypeDataSet keyed on ARN_TYPE. The hidden code column is
    // the stored value and the visible description follows it.
    masterArnTypeDescColumn.setPickList(new PickListDescriptor(arnTypeDataSet, new String[]{"ARN_TYPE"}, new String[]{"DESCRIPTION"}, new String[]{"ARN_TYPE"}, "DESCRIPTION", true));

    Column masterDeptIdColumn = new Column();
    masterDeptIdColumn.setModel("ARN.DEPT_ID");
    masterDeptIdColumn.setVisible(0);

    Column masterDeptNumColumn = new Column();
    masterDeptNumColumn.setModel("DEPARTMENT.DEPT_NUM");
    masterDeptNumColumn.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
    masterDeptNumColumn.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

    Column masterDeptNameColumn = new Column();
    masterDeptNameColumn.setModel("DEPARTMENT.DEPT_NAME");

    Column masterRcvWarehIdColumn = new Column();
    masterRcvWarehIdColumn.setModel("ARN.RCV_WAREH_ID");
    masterRcvWarehIdColumn.setVisible(0);

    Column masterRcvNumColumn = new Column();
    masterRcvNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
    masterRcvNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    masterRcvNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

    Column masterRcvNameColumn = new Column();
    masterRcvNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column masterArnRsnColumn = new Column();
    masterArnRsnColumn.setModel("ARN.ARN_RSN");
    masterArnRsnColumn.setVisible(0);

    Column masterArnRsnDescColumn = new Column();
    masterArnRsnDescColumn.setModel("SYS_CODE_DESC.ARN_RSN_DESC");
    masterArnRsnDescColumn.setPickList(new PickListDescriptor(arnRsnDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"ARN_RSN"}, "DESCRIPTION", true));

    Column masterBxiEnabledColumn = new Column();
    masterBxiEnabledColumn.setModel("ARN.BXI_ENABLED");
    masterBxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    masterBxiEnabledColumn.setVisible(0);

    Column masterBxiEnabledDescColumn = new Column();
    masterBxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    masterBxiEnabledDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"}, "DESCRIPTION", true));

    Column masterTtlQtyColumn = new Column();
    masterTtlQtyColumn.setModel("ARN.TTL_QTY");

    Column masterTtlBoxColumn = new Column();
    masterTtlBoxColumn.setModel("ARN.TTL_BOX");

    Column masterTtlValColumn = new Column();
    masterTtlValColumn.setModel("ARN.TTL_VAL");

    Column masterTtlRcvQtyColumn = new Column();
    masterTtlRcvQtyColumn.setModel("ARN.TTL_RCV_QTY");

    Column masterTtlRcvBoxColumn = new Column();
    masterTtlRcvBoxColumn.setModel("ARN.TTL_RCV_BOX");

    Column masterTtlRcvValColumn = new Column();
    masterTtlRcvValColumn.setModel("ARN.TTL_RCV_VAL");

    Column masterOprIdColumn = new Column();
    masterOprIdColumn.setModel("OPR.OPR_ID");
    masterOprIdColumn.setVisible(0);

    Column masterOprNumColumn = new Column();
    masterOprNumColumn.setModel("OPR.OPR_NUM");

    Column masterOprNameColumn = new Column();
    masterOprNameColumn.setModel("OPR.OPR_NAME");

    Column masterOpTimeColumn = new Column();
    masterOpTimeColumn.setModel("ARN.OP_TIME");

    Column masterChkrIdColumn = new Column();
    masterChkrIdColumn.setModel("ARN.CHKR_ID");
    masterChkrIdColumn.setVisible(0);

    Column masterChkrNumColumn = new Column();
    masterChkrNumColumn.setModel("CHKR.CHKR_NUM");

    Column masterChkrNameColumn = new Column();
    masterChkrNameColumn.setModel("CHKR.CHKR_NAME");

    Column masterChkTimeColumn = new Column();
    masterChkTimeColumn.setModel("ARN.CHK_TIME");

    Column masterEffectiveColumn = new Column();
    masterEffectiveColumn.setModel("ARN.EFFECTIVE");
    masterEffectiveColumn.setVisible(0);

    Column masterEffectiveDescColumn = new Column();
    masterEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    masterEffectiveDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));

    Column masterProgressColumn = new Column();
    masterProgressColumn.setModel("ARN.PROGRESS");
    masterProgressColumn.setVisible(0);

    Column masterProgressDescColumn = new Column();
    masterProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    masterProgressDescColumn.setPickList(new PickListDescriptor(progressDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));

    Column masterSuspendedColumn = new Column();
    masterSuspendedColumn.setModel("ARN.SUSPENDED");
    masterSuspendedColumn.setVisible(0);

    Column masterSuspendedDescColumn = new Column();
    masterSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    masterSuspendedDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));

    Column masterCancelledColumn = new Column();
    masterCancelledColumn.setModel("ARN.CANCELLED");
    masterCancelledColumn.setVisible(0);

    Column masterCancelledDescColumn = new Column();
    masterCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    masterCancelledDescColumn.setPickList(new PickListDescriptor(flagDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));

    Column masterRemarksColumn = new Column();
    masterRemarksColumn.setModel("ARN.REMARKS");

    // Same model as TTL_QTY but renamed, so two columns can share one model without a name clash.
    // It sums TTL_QTY over all master rows and feeds the footer total.
    Column masterTtlQtySumColumn = new Column();
    masterTtlQtySumColumn.setModel("ARN.TTL_QTY");
    masterTtlQtySumColumn.setColumnName("TTL_QTY_SUM");
    masterTtlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    // This calc type goes with the aggregate descriptor above. Without it, the agg descriptor
    // produces no total.
    masterTtlQtySumColumn.setCalcType(2);

    Column masterTtlValSumColumn = new Column();
    masterTtlValSumColumn.setModel("ARN.TTL_VAL");
    masterTtlValSumColumn.setColumnName("TTL_VAL_SUM");
    masterTtlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    masterTtlValSumColumn.setCalcType(2);

    masterDataSet.setColumns(new Column[]{
                             masterArnUnitIdColumn,
                             masterDeptUnitCodeColumn,
                             masterDeptUnitNameColumn,
                             masterArnNumColumn,
                             masterDocDateColumn,
                             masterArnTypeColumn,
                             masterArnTypeDescColumn,
                             masterDeptIdColumn,
                             masterDeptNumColumn,
                             masterDeptNameColumn,
                             masterRcvWarehIdColumn,
                             masterRcvNumColumn,
                             masterRcvNameColumn,
                             masterArnRsnColumn,
                             masterArnRsnDescColumn,
                             masterBxiEnabledColumn,
                             masterBxiEnabledDescColumn,
                             masterTtlQtyColumn,
                             masterTtlBoxColumn,
                             masterTtlValColumn,
                             masterTtlRcvQtyColumn,
                             masterTtlRcvBoxColumn,
                             masterTtlRcvValColumn,
                             masterOprIdColumn,
                             masterOprNumColumn,
                             masterOprNameColumn,
                             masterOpTimeColumn,
                             masterChkrIdColumn,
                             masterChkrNumColumn,
                             masterChkrNameColumn,
                             masterChkTimeColumn,
                             masterEffectiveColumn,
                             masterEffectiveDescColumn,
                             masterProgressColumn,
                             masterProgressDescColumn,
                             masterSuspendedColumn,
                             masterSuspendedDescColumn,
                             masterCancelledColumn,
                             masterCancelledDescColumn,
                             masterRemarksColumn,
                             masterTtlQtySumColumn,
                             masterTtlValSumColumn,
    });
    // The master set is opened only after all columns are set, because columns added after opening
    // would not take part in the pick lists or aggregates.
    masterDataSet.open();
    StorageDataSet masterDS = masterDataSet;

    // The colour and spec lookup sets must exist before the detail and box columns below build
    // pick lists on them. Both grids share these two sets.
    colorDataSet = new StorageDataSet();

    specDataSet = new StorageDataSet();

    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("ARN_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);

    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Custom-editable columns open a picker through their custom edit listener instead of taking
    // typed text only.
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
    detailProdClsCodeColumn.setVisible(0);

    Column detailProdClsNameColumn = new Column();
    detailProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdClsNameColumn.setEditable(false);

    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);

    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);

    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);

    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);

    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    // The colour name is a looked-up value driven by COLOR_ID through colorDataSet. It is not
    // stored on its own, so editing is turned off.
    detailColorNameColumn.setCalcType(3);
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));

    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);

    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    detailSpecCodeColumn.setVisible(0);

    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);

    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setCalcType(3);
    detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));

    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setVisible(0);

    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));

    // The unit price, discount rate, final price and quantity listeners keep these fields
    // consistent with one another. Changing one from code runs the others' updates too.
    Column detailUnitPriceColumn = new Column();
    detailUnitPriceColumn.setModel("ARN_DTL.UNIT_PRICE");
    detailUnitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    Column detailDiscRateColumn = new Column();
    detailDiscRateColumn.setModel("ARN_DTL.DISC_RATE");
    detailDiscRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    Column detailFnlPriceColumn = new Column();
    detailFnlPriceColumn.setModel("ARN_DTL.FNL_PRICE");
    detailFnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    Column detailQtyColumn = new Column();
    detailQtyColumn.setModel("ARN_DTL.QTY");
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

    Column detailValColumn = new Column();
    detailValColumn.setModel("ARN_DTL.VAL");
    // VAL, RCV_QTY and RCV_VAL are read-only here. Their values come from listeners or from the
    // stored record, not from typing.
    detailValColumn.setEditable(false);

    Column detailRcvQtyColumn = new Column();
    detailRcvQtyColumn.setModel("ARN_DTL.RCV_QTY");
    detailRcvQtyColumn.setEditable(false);

    Column detailRcvValColumn = new Column();
    detailRcvValColumn.setModel("ARN_DTL.RCV_VAL");
    detailRcvValColumn.setEditable(false);

    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("ARN_DTL.REMARKS");

    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("ARN_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);

    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("ARN_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);

    // Holds the largest LINE_NUM among the detail rows; MAX_ROW_NUM does the same for ROW_NUM. On
    // an empty set there is no row to take a maximum from.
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

    // QTY_SUM and VAL_SUM total the detail rows and are shown in the detail summary labels.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setModel("ARN_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");
    detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType(2);

    Column detailValSumColumn = new Column();
    detailValSumColumn.setModel("ARN_DTL.VAL");
    detailValSumColumn.setColumnName("VAL_SUM");
    detailValSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    detailValSumColumn.setCalcType(2);

    detailDataSet.setColumns(new Column[]{
                             detailProdIdColumn,
                             detailProdCodeColumn,
                             detailProdClsIdColumn,
                             detailProdClsCodeColumn,
                             detailProdClsNameColumn,
                             detailSpecGrpIdColumn,
                             detailQtyDigitColumn,
                             detailColorIdColumn,
                             detailColorCodeColumn,
                             detailColorNameColumn,
                             detailSpecIdColumn,
                             detailSpecCodeColumn,
                             detailSpecNumColumn,
                             detailSpecNameColumn,
                             detailEditionColumn,
                             detailEditionDescColumn,
                             detailUnitPriceColumn,
                             detailDiscRateColumn,
                             detailFnlPriceColumn,
                             detailQtyColumn,
                             detailValColumn,
                             detailRcvQtyColumn,
                             detailRcvValColumn,
                             detailRemarksColumn,
                             detailLineNumColumn,
                             detailRowNumColumn,
                             detailMaxLineNumColumn,
                             detailMaxRowNumColumn,
                             detailQtySumColumn,
                             detailValSumColumn
    });
    detailDataSet.open();
    // The navigation listener is added only after open.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    bxiDataSet = new StorageDataSet();

    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
    bxiProdIdColumn.setVisible(0);

    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);

    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    bxiProdClsIdColumn.setVisible(0);

    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

    Column bxiProdClsNameColumn = new Column();
    bxiProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");
    bxiProdClsNameColumn.setEditable(false);

    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiSpecGrpIdColumn.setVisible(0);

    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    bxiQtyDigitColumn.setVisible(0);

    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setVisible(0);

    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setVisible(0);
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));

    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));

    // EGN_STR, SAT_ID and UNIT_QTY are kept hidden on each box row together with the visible
    // fields.
    Column bxiEGNStrColumn = new Column();
    bxiEGNStrColumn.setModel("ARN_BXI.EGN_STR");
    bxiEGNStrColumn.setVisible(0);

    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("ARN_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);

    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");

    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);

    // The block spec columns reuse the SPEC models but are renamed with a BLK_ prefix. This keeps
    // them apart from SPEC_ID and SPEC_NUM, which come from PRODUCT.SPEC_ID in the same set.
    Column bxiBlkSpecIdColumn = new Column();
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
    // This lookup is keyed on BLK_SPEC_ID, not SPEC_ID, so the name follows the block spec chosen
    // in the picker.
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
    bxiBlkSpecNameColumn.setVisible(0);

    Column bxiBxiUnitCodeColumn = new Column();
    bxiBxiUnitCodeColumn.setEditable(false);
    bxiBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column bxiBxiUnitNameColumn = new Column();
    bxiBxiUnitNameColumn.setEditable(false);
    bxiBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("ARN_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);

    Column bxiUnitPriceColumn = new Column();
    bxiUnitPriceColumn.setModel("ARN_DTL.UNIT_PRICE");
    bxiUnitPriceColumn.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

    Column bxiDiscRateColumn = new Column();
    bxiDiscRateColumn.setModel("ARN_DTL.DISC_RATE");
    bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

    Column bxiFnlPriceColumn = new Column();
    bxiFnlPriceColumn.setModel("ARN_DTL.FNL_PRICE");
    bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);

    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);

    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setVisible(0);

    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));

    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    Column bxiValColumn = new Column();
    bxiValColumn.setModel("ARN_DTL.VAL");
    bxiValColumn.setEditable(false);

    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("ARN_BXI.BOX");

    // BOX_QTY, BOX_VAL and the two received sums are computed columns. BOX_QTY_SUM and BOX_VAL_SUM
    // below aggregate over them by name, so renaming one breaks its total.
    Column bxiBoxQtyColumn = new Column();
    bxiBoxQtyColumn.setModel("ARN_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType(1);

    Column bxiBoxValColumn = new Column();
    bxiBoxValColumn.setModel("ARN_DTL.VAL");
    bxiBoxValColumn.setColumnName("BOX_VAL");
    bxiBoxValColumn.setEditable(false);
    bxiBoxValColumn.setCalcType(1);

    Column bxiRcvBoxColumn = new Column();
    bxiRcvBoxColumn.setModel("ARN_BXI.RCV_BOX");
    bxiRcvBoxColumn.setEditable(false);

    Column bxiBoxRcvQtySumColumn = new Column();
    bxiBoxRcvQtySumColumn.setModel("ARN_DTL.RCV_QTY");
    bxiBoxRcvQtySumColumn.setColumnName("RCV_BOX_QTY");
    bxiBoxRcvQtySumColumn.setEditable(false);
    bxiBoxRcvQtySumColumn.setCalcType(1);

    Column bxiBoxRcvValSumColumn = new Column();
    bxiBoxRcvValSumColumn.setModel("ARN_DTL.RCV_VAL");
    bxiBoxRcvValSumColumn.setColumnName("RCV_BOX_VAL");
    bxiBoxRcvValSumColumn.setEditable(false);
    bxiBoxRcvValSumColumn.setCalcType(1);

    Column bxiRcvValColumn = new Column();
    bxiRcvValColumn.setModel("ARN_DTL.RCV_VAL");
    bxiRcvValColumn.setEditable(false);

    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("ARN_BXI.REMARKS");

    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setModel("ARN_BXI.LINE_NUM");
    bxiLineNumColumn.setVisible(0);

    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(10);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

    // Sums of BOX, BOX_QTY and BOX_VAL over all box rows, kept hidden.
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("ARN_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType(2);

    Column bxiQtySumColumn = new Column();
    bxiQtySumColumn.setVisible(0);
    bxiQtySumColumn.setModel("ARN_DTL.QTY");
    bxiQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiQtySumColumn.setCalcType(2);

    Column bxiValSumColumn = new Column();
    bxiValSumColumn.setVisible(0);
    bxiValSumColumn.setModel("ARN_DTL.VAL");
    bxiValSumColumn.setColumnName("BOX_VAL_SUM");
    bxiValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    bxiValSumColumn.setCalcType(2);

    bxiDataSet.setColumns(new Column[]{
                          bxiProdIdColumn,
                          bxiProdCodeColumn,
                          bxiProdClsIdColumn,
                          bxiProdClsCodeColumn,
                          bxiProdClsNameColumn,
                          bxiSpecGrpIdColumn,
                          bxiQtyDigitColumn,
                          bxiColorIdColumn,
                          bxiColorCodeColumn,
                          bxiColorNameColumn,
                          bxiEditionColumn,
                          bxiEditionDescColumn,
                          bxiUnitPriceColumn,
                          bxiDiscRateColumn,
                          bxiFnlPriceColumn,
                          bxiEGNStrColumn,
                          bxiSatIdColumn,
                          bxiSatNumColumn,
                          bxiSatNameColumn,
                          bxiUnitQtyColumn,
                          bxiBlkSpecIdColumn,
                          bxiBlkSpecNumColumn,
                          bxiBlkSpecNameColumn,
                          bxiSpecIdColumn,
                          bxiSpecNumColumn,
                          bxiBxiUnitCodeColumn,
                          bxiBxiUnitNameColumn,
                          bxiQtyColumn,
                          bxiValColumn,
                          bxiBoxColumn,
                          bxiBoxQtyColumn,
                          bxiBoxValColumn,
                          bxiRcvBoxColumn,
                          bxiBoxRcvQtySumColumn,
                          bxiBoxRcvValSumColumn,
                          bxiRemarksColumn,
                          bxiLineNumColumn,
                          bxiMaxLineNumColumn,
                          bxiBoxSumColumn,
                          bxiQtySumColumn,
                          bxiValSumColumn,
    });
    // Opened before the TdDataSet wraps it and before the table is bound.
    bxiDataSet.open();
    setTitle(DataModel.getDefault().getCaption("ARN"));
    GridBagLayout layout = new GridBagLayout();
    layout.rowHeights = new int[]{5, 0, 5};
    // The 5-pixel entries are gaps; the 0 entries size to their content. Component grid positions
    // below skip the gap columns, for example 1, 2, 4, 5.
    layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(layout);
    formFooterPanel.setLayout(new BorderLayout());
    GridBagLayout layout2 = new GridBagLayout();
    layout2.rowHeights = new int[]{0, 5, 0, 5, 0, 5};
    layout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(layout2);
    // The preferred sizes are given in row heights, so they scale with the font. The list pane is
    // 10 by 10 rows, the detail pane 30 by 13.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30, detailTable.getRowHeight() * 13));
    arnNumLabel = new JLabel();
    arnNumLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_NUM"));
    masterPanel.add(arnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    arnNumField = new JdbTextField();
    arnNumField.setDataSet(masterDS);
    arnNumField.setColumnName("ARN_NUM");
    arnNumField.setEditable(false);
    arnNumField.setColumns(8);
    masterPanel.add(arnNumField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("ARN.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDS);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    arnTypeLabel = new JLabel();
    arnTypeLabel.setForeground(SystemColor.activeCaption);
    arnTypeLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_TYPE"));
    masterPanel.add(arnTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    arnTypeComboBox = new JdbComboBox();
    arnTypeComboBox.setDataSet(masterDS);
    arnTypeComboBox.setColumnName("ARN_TYPE_DESC");
    // The prototype string of 8 'A' characters fixes the combo box width, so it does not resize
    // with the selected description.
    arnTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(arnTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    deptNumLabel = new JLabel();
    deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
    masterPanel.add(deptNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    deptPanel = new JPanel();
    deptPanel.setLayout(new BorderLayout());
    masterPanel.add(deptPanel, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    deptNumField = new JdbTextField();
    deptNumField.setDataSet(masterDS);
    deptNumField.setColumnName("DEPT_NUM");
    deptPanel.add(deptNumField);
    deptNumButton = new JdbButton();
    deptNumButton.setDataSet(masterDS);
    deptNumButton.setColumnName("DEPT_NUM");
    deptNumButton.setMargin(new Insets(0, 0, 0, 0));
    deptNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    deptPanel.add(deptNumButton, BorderLayout.EAST);
    deptNameLabel = new JLabel();
    deptNameLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
    masterPanel.add(deptNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    deptNameField = new JdbTextField();
    deptNameField.setDataSet(masterDS);
    deptNameField.setColumnName("DEPT_NAME");
    deptNameField.setEditable(false);
    masterPanel.add(deptNameField, new GridBagConstraints(5, 2, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    receiveWarehNumLabel = new JLabel();
    receiveWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(receiveWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    receiveWarehPanel = new JPanel();
    receiveWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(receiveWarehPanel, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    receiveWarehNumField = new JdbTextField();
    receiveWarehNumField.setDataSet(masterDS);
    receiveWarehNumField.setColumnName("RCV_WAREH_NUM");
    receiveWarehPanel.add(receiveWarehNumField);
    receiveWarehNumButton = new JdbButton();
    receiveWarehNumButton.setDataSet(masterDS);
    receiveWarehNumButton.setColumnName("RCV_WAREH_NUM");
    receiveWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    receiveWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    receiveWarehPanel.add(receiveWarehNumButton, BorderLayout.EAST);
    receiveWarehNameLabel = new JLabel();
    receiveWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(receiveWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    receiveWarehNameField = new JdbTextField();
    receiveWarehNameField.setDataSet(masterDS);
    receiveWarehNameField.setColumnName("RCV_WAREH_NAME");
    receiveWarehNameField.setEditable(false);
    masterPanel.add(receiveWarehNameField, new GridBagConstraints(5, 4, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
    summaryQtySumLabel = new JdbLabel();
    summaryQtySumLabel.setDataSet(detailDataSet);
    summaryQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(summaryQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
    summaryValSumLabel = new JdbLabel();
    summaryValSumLabel.setDataSet(detailDataSet);
    summaryValSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(summaryValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTabPanel = new JPanel();
    bxiTabPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiTabPanel, null);
    // The toolbar title is built by formatting the TOOL_BAR_OF caption with the BXI caption.
    bxiToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        new Object[] {DataModel.getDefault().getCaption("BXI")}));
    bxiTabPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction, because setAction copies the action's name onto the
    // button; the cleared buttons show only their icon.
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
    bxiTableScrollPane = new TableScrollPane();
    bxiTabPanel.add(bxiTableScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // The detail TdDataSet is created here but gets no data set in this method, unlike
    // bxiTdDataSet.
    this.detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The wrapper must point at bxiDataSet before the table and summary labels are bound to it on
    // the lines below.
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30, bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiTdDataSet);
    bxiSummaryPanel = new JPanel();
    bxiSummaryPanel.setLayout(new BorderLayout());
    bxiTabPanel.add(bxiSummaryPanel, BorderLayout.SOUTH);
    bxiSummaryWestPanel = new JPanel();
    GridBagLayout lay = new GridBagLayout();
    lay.rowHeights = new int[]{5, 0, 5};
    lay.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    bxiSummaryWestPanel.setLayout(lay);
    bxiSummaryPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);
    bxiTtlBoxLabel = new JLabel();
    bxiSummaryWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_BOX"));
    bxiTtlBoxValueLabel = new JdbLabel();
    bxiTtlBoxValueLabel.setDataSet(bxiTdDataSet);
    bxiSummaryWestPanel.add(bxiTtlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The starting text "0" is shown until the bound data set gives a value.
    bxiTtlBoxValueLabel.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
    bxiSummaryWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyValueLabel = new JdbLabel();
    bxiTtlQtyValueLabel.setDataSet(bxiTdDataSet);
    bxiSummaryWestPanel.add(bxiTtlQtyValueLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyValueLabel.setText("0");
    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
    bxiSummaryWestPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlValValueLabel = new JdbLabel();
    bxiTtlValValueLabel.setDataSet(bxiTdDataSet);
    bxiSummaryWestPanel.add(bxiTtlValValueLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlValValueLabel.setText("0");
    bxiSummaryEastPanel = new JPanel();
    GridBagLayout lay2 = new GridBagLayout();
    lay2.rowHeights = new int[]{5, 0, 5};
    lay2.columnWidths = new int[]{5, 0, 0, 5};
    bxiSummaryEastPanel.setLayout(lay2);
    bxiSummaryPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiSummaryEastPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    bxiSummaryEastPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiInputContainer = new JPanel();
    bxiInputContainer.setLayout(new BorderLayout());
    bxiSummaryPanel.add(bxiInputContainer, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);

    detailToolBar.addSeparator();
    detailAssisInfoCheck = new JCheckBox();
    detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheck);

    detailAssisInputCheck = new JCheckBox();
    detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheck);
    spreadCheck = new JCheckBox();
    // This check box uses an action listener, unlike the item listeners on the assistance check
    // boxes, so it responds only to user clicks.
    spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheck);
    basicInfoPanel = new JPanel();
    GridBagLayout layout3 = new GridBagLayout();
    layout3.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
    layout3.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(layout3);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    arnRsnLabel = new JLabel();
    arnRsnLabel.setText(DataModel.getDefault().getLabel("ARN.ARN_RSN"));
    basicInfoPanel.add(arnRsnLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    arnRsnComboBox = new JdbComboBox();
    arnRsnComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    arnRsnComboBox.setDataSet(masterDS);
    arnRsnComboBox.setColumnName("ARN_RSN_DESC");
    basicInfoPanel.add(arnRsnComboBox, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDS);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDS);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDS);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvQtyLabel = new JLabel();
    ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_QTY"));
    basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvQtyField = new JdbTextField();
    ttlRcvQtyField.setDataSet(masterDS);
    ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
    ttlRcvQtyField.setEditable(false);
    basicInfoPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvValLabel = new JLabel();
    ttlRcvValLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_VAL"));
    basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvValField = new JdbTextField();
    ttlRcvValField.setDataSet(masterDS);
    ttlRcvValField.setColumnName("TTL_RCV_VAL");
    ttlRcvValField.setEditable(false);
    basicInfoPanel.add(ttlRcvValField, new GridBagConstraints(5, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("ARN.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(7, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvBoxField = new JdbTextField();
    ttlRcvBoxField.setDataSet(masterDS);
    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
    ttlRcvBoxField.setEditable(false);
    basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(8, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("ARN.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDS);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ARN.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDS);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    detailFillerPanel = new JPanel();
    // The filler takes all the vertical weight and spans the 10 columns, pushing the fields to the
    // top of the tab.
    basicInfoPanel.add(detailFillerPanel, new GridBagConstraints(0, 8, 10, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    controlPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    layout4.rowHeights = new int[]{5, 0, 5};
    layout4.columnWidths = new int[]{5, 0, 0, 5};
    controlPanel.setLayout(layout4);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlPanel, null);
    bxiEnabledLabel = new JLabel();
    controlPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ARN.BXI_ENABLED"));
    bxiEnabledComboBox = new JdbComboBox();
    bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    controlPanel.add(bxiEnabledComboBox, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    bxiEnabledComboBox.setDataSet(masterDS);
    bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledPanel = new JPanel();
    bxiEnabledPanel.setLayout(new BorderLayout());
    controlPanel.add(bxiEnabledPanel, new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ARN.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDS);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);
    detailFooterInputPanel = new JPanel();
    detailFooterInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailFooterInputPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    detailFooterInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // The assistance panels start hidden; their check boxes show them.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    detailFooterInputPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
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
    extOpMenu.addSeparator();
    // These two items get no setText call, so their labels come only from their actions.
    completeReceiveMenuItem = new JMenuItem();
    completeReceiveMenuItem.setAction(completeReceiveAction);
    extOpMenu.add(completeReceiveMenuItem);
    restartReceiveMenuItem = new JMenuItem();
    restartReceiveMenuItem.setAction(restartReceiveAction);
    extOpMenu.add(restartReceiveMenuItem);
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDS);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    suspendLabel = new JLabel();
    // The suspend and cancel markers are always added here. Their visibility is not set in this
    // method.
    suspendLabel.setForeground(SystemColor.RED);
    progressPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    progressPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    oprPanel = new JPanel();
    GridBagLayout layout8 = new GridBagLayout();
    layout8.rowHeights = new int[]{5, 0, 5};
    layout8.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    oprPanel.setLayout(layout8);
    formFooterPanel.add(oprPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    oprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDS);
    oprNumLabel.setColumnName("OPR_NUM");
    oprPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDS);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    oprPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    // This label is a local variable, not a field, so nothing outside this method can reach it
    // after setup.
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDS);
    chkrNumLabel.setColumnName("CHKR_NUM");
    oprPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    oprPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDS);
    chkrNameLabel.setColumnName("CHKR_NAME");
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout layout9 = new GridBagLayout();
    layout9.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(layout9);
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyValueLabel = new JdbLabel();
    footerTtlQtyValueLabel.setText("0");
    // The footer totals are bound to the master aggregates TTL_QTY_SUM and TTL_VAL_SUM, so they
    // show totals over all listed notes.
    footerTtlQtyValueLabel.setDataSet(masterDataSet);
    footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValueLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValValueLabel = new JdbLabel();
    footerTtlValValueLabel.setText("0");
    footerTtlValValueLabel.setDataSet(masterDataSet);
    footerTtlValValueLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValueLabel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    // The filler takes the horizontal weight so the totals stay at the left.
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

}
