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
import com.borland.dx.dataset.ColumnChangeAdapter;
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

public class ArticleRequisitionFrame extends MasterDetailFrame
{
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private JPanel controlFillerPanel;
  private JPanel controlPanel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel basicPanel;
  private JPanel approvalPanel;
  private JPanel statusPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelLabel;
  private JLabel suspendLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailInputPanel;
  private JPanel bxiInputHolderPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JCheckBox bxiAssisInputCheckBox;
  private JLabel lineCountValueLabel;
  private JLabel lineCountLabel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiTotalPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel valSumLabel;
  private JLabel ttlValLabel;
  private JdbLabel bxiTtlBoxValue;
  private JLabel bxiTtlBoxLabel;
  private JdbLabel qtySumLabel;
  private JLabel ttlQtyLabel;
  private JdbLabel bxiTtlQtyValue;
  private JLabel bxiTtlQtyLabel;
  private JLabel bxiTtlValLabel;
  private JdbLabel bxiTtlValValue;
  private JLabel ttlQtyFieldLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlValFieldLabel;
  private JdbTextField ttlValField;
  private JLabel ttlBoxLabel;
  private JdbTextField ttlBoxField;
  private JLabel ttlDelivQtyLabel;
  private JdbTextField ttlDelivQtyField;
  private JLabel ttlDelivValLabel;
  private JdbTextField ttlDelivValField;
  private JLabel ttlDelivBoxLabel;
  private JdbTextField ttlDelivBoxField;
  private JPanel basicFillerPanel;
  private JdbLabel footerTtlQtyValue;
  private JLabel footerTtlQtyLabel;
  private JLabel footerTtlValLabel;
  private JdbLabel footerTtlValValue;
  private JPanel footerFillerPanel;
  private JPanel summaryFillerPanel;
  private JLabel arqNumLabel;
  private JdbTextField arqNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel arqTypeLabel;
  private JdbComboBox arqTypeCombo;
  private JLabel deptNumLabel;
  private JPanel deptNumPanel;
  private JdbTextField deptNumField;
  private JdbButton deptNumButton;
  private JLabel deptNameLabel;
  private JdbTextField deptNameField;
  private JLabel delivWarehNumLabel;
  private JPanel delivWarehNumPanel;
  private JdbTextField delivWarehNumField;
  private JdbButton delivWarehNumButton;
  private JLabel delivWarehNameLabel;
  private JdbTextField delivWarehNameField;
  private JLabel arqRsnLabel;
  private JdbComboBox arqRsnCombo;
  private JLabel bxiEnabledLabel;
  private JdbComboBox bxiEnabledCombo;
  private StorageDataSet bxiDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet sysCodeDataSet;
  private StorageDataSet arqTypeDataSet;
  private TdDataSet bxiTdDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet arqRsnDataSet;
  private StorageDataSet satDataSet;

  /**
   * Shows or hides the box-entry assistance panel to match the check box. Any state change,
   * including one made in code, toggles the panel, so the check box and the panel never disagree.
   */
  private class BxiAssisInputCheckItemListener
    implements ItemListener {
    /**
     * Invoked when an item has been selected or deselected.
     */
    public void itemStateChanged(ItemEvent e) {
      // The panel's visibility is read back on the next line, so this must run first.
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());

      // Assistance input is refreshed only when the panel has just become visible. Hiding it
      // leaves the assistance state untouched.
      if (productBxiInputPanel.isVisible()) {
        showAssistInput();
      }
    }
  }

  /**
   * Lets the user pick a spec for the BLK_SPEC_NUM column from a dialog. The dialog is limited to
   * the product class of the current row.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The current row's PROD_CLS_ID is passed as the filter. If it is null, what the dialog
      // shows depends on that dialog.
      RecordSet rs = SpecInProductSelectDialog.select(ArticleRequisitionFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);

      // A null result means the user cancelled. Returning null then leaves the column value
      // unchanged.
      if (rs != null) {
        // The whole chosen record is kept in specRecord, beyond the spec number returned below.
        // Code that handles the change can then read the spec's other fields.
        specRecord = rs.getRecord(0);

        // 16 is the string variant type
        Variant v = new Variant(16);
        // Only the first record is used, even if the dialog returned several.
        v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * When the box-entry discount rate changes, the row's derived price and value fields are
   * recomputed.
   */
  private class BxiDataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // recalcDetail receives the changed column, so it can tell which input was edited.
      recalcDetail(column);
    }
  }

  /**
   * Builds the column models for the master, detail and box-entry data sets, then lays out every
   * panel, tab, toolbar and menu of the frame. The data sets must be given columns and opened
   * before any data-aware control is bound to them, which is why the column setup comes first.
   */
  private void initComponents()
    throws Exception {
    // The lookup data sets are created here, empty and without columns. The pick lists below only
    // hold references to them, so they must exist before any PickListDescriptor is built.
    arqTypeDataSet = new StorageDataSet();
    sysCodeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    arqRsnDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    //masterDataSet
    Column c_UnitId = new Column();
    // The hidden id columns hold the stored keys. The visible code, number and name columns beside
    // them are what the user sees and edits.
    c_UnitId.setModel("ARQ.UNIT_ID");
    c_UnitId.setVisible(0);

    Column c_UnitCode = new Column();
    c_UnitCode.setModel("SYS_UNIT.UNIT_CODE");
    c_UnitCode.setVisible(0);

    Column c_UnitName = new Column();
    c_UnitName.setModel("SYS_UNIT.UNIT_NAME");
    c_UnitName.setVisible(0);

    Column c_ArqNum = new Column();
    c_ArqNum.setModel("ARQ.ARQ_NUM");

    Column c_DocDate = new Column();
    c_DocDate.setModel("ARQ.DOC_DATE");

    Column c_ArqType = new Column();
    c_ArqType.setModel("ARQ.ARQ_TYPE");
    // A change of requisition type is handled by its listener. The description column below is
    // what the user actually picks from.
    c_ArqType.addColumnChangeListener(new MasterDataSetArqTypeColumnChangeListener());
    c_ArqType.setVisible(0);

    Column c_ArqTypeDesc = new Column();
    c_ArqTypeDesc.setModel("ARQ_TYPE.ARQ_TYPE_DESC");
    // The description is resolved through arqTypeDataSet: the row's ARQ_TYPE is matched against
    // that set's ARQ_TYPE, and its DESCRIPTION is shown. Picking a description writes ARQ_TYPE
    // back.
    c_ArqTypeDesc.setPickList(new PickListDescriptor(arqTypeDataSet,
        new String[] {"ARQ_TYPE"}, new String[] {"DESCRIPTION"},
        new String[] {"ARQ_TYPE"}, "DESCRIPTION", true));

    Column c_DeptId = new Column();
    c_DeptId.setModel("ARQ.DEPT_ID");
    c_DeptId.setVisible(0);

    Column c_DeptNum = new Column();
    c_DeptNum.setModel("DEPARTMENT.DEPT_NUM");
    // The department number has a custom edit, a lookup dialog opened from the button next to the
    // field, and a change listener that fills the related department columns.
    c_DeptNum.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
    c_DeptNum.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());

    Column c_DeptName = new Column();
    c_DeptName.setModel("DEPARTMENT.DEPT_NAME");

    Column c_DelivWarehId = new Column();
    c_DelivWarehId.setModel("ARQ.DELIV_WAREH_ID");
    c_DelivWarehId.setVisible(0);

    Column c_DelivWarehNum = new Column();
    c_DelivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    // The delivery warehouse follows the same pattern as the department: a custom lookup plus a
    // change listener.
    c_DelivWarehNum.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    c_DelivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());

    Column c_DelivWarehName = new Column();
    c_DelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column c_ArqRsn = new Column();
    c_ArqRsn.setModel("ARQ.ARQ_RSN");
    c_ArqRsn.setVisible(0);

    Column c_ArqRsnDesc = new Column();
    c_ArqRsnDesc.setModel("SYS_CODE_DESC.ARQ_RSN_DESC");
    // The reason description maps ARQ_RSN to the CODE column of arqRsnDataSet.
    c_ArqRsnDesc.setPickList(new PickListDescriptor(arqRsnDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ARQ_RSN"}, "DESCRIPTION", true));

    Column c_BxiEnabled = new Column();
    c_BxiEnabled.setModel("ARQ.BXI_ENABLED");
    // Turning box entry on or off is handled by its listener. The visible combo edits
    // BXI_ENABLED_DESC, which writes BXI_ENABLED through the pick list.
    c_BxiEnabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    c_BxiEnabled.setVisible(0);

    Column c_BxiEnabledDesc = new Column();
    c_BxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    // The BXI_ENABLED, EFFECTIVE, SUSPENDED and CANCELLED descriptions all share sysCodeDataSet.
    // Its CODE values must therefore be usable for each of these flags.
    c_BxiEnabledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));

    Column c_TtlQty = new Column();
    c_TtlQty.setModel("ARQ.TTL_QTY");

    Column c_TtlBox = new Column();
    c_TtlBox.setModel("ARQ.TTL_BOX");

    Column c_TtlVal = new Column();
    c_TtlVal.setModel("ARQ.TTL_VAL");

    Column c_TtlDelivQty = new Column();
    c_TtlDelivQty.setModel("ARQ.TTL_DELIV_QTY");

    Column c_TtlDelivBox = new Column();
    c_TtlDelivBox.setModel("ARQ.TTL_DELIV_BOX");

    Column c_TtlDelivVal = new Column();
    c_TtlDelivVal.setModel("ARQ.TTL_DELIV_VAL");

    Column c_OprId = new Column();
    c_OprId.setModel("ARQ.OPR_ID");
    c_OprId.setVisible(0);

    Column c_OprNum = new Column();
    c_OprNum.setModel("OPR.OPR_NUM");

    Column c_OprName = new Column();
    c_OprName.setModel("OPR.OPR_NAME");

    Column c_OpTime = new Column();
    c_OpTime.setModel("ARQ.OP_TIME");

    Column c_ChkrId = new Column();
    c_ChkrId.setModel("ARQ.CHKR_ID");
    c_ChkrId.setVisible(0);

    Column c_ChkrNum = new Column();
    c_ChkrNum.setModel("CHKR.CHKR_NUM");

    Column c_ChkrName = new Column();
    c_ChkrName.setModel("CHKR.CHKR_NAME");

    Column c_ChkTime = new Column();
    c_ChkTime.setModel("ARQ.CHK_TIME");

    Column c_Effective = new Column();
    c_Effective.setModel("ARQ.EFFECTIVE");
    c_Effective.setVisible(0);

    Column c_EffectiveDesc = new Column();
    c_EffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    c_EffectiveDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"}, "DESCRIPTION", true));

    Column c_Progress = new Column();
    c_Progress.setModel("ARQ.PROGRESS");
    c_Progress.setVisible(0);

    Column c_ProgressDesc = new Column();
    c_ProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    c_ProgressDesc.setPickList(new PickListDescriptor(progressDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));

    Column c_Suspended = new Column();
    c_Suspended.setModel("ARQ.SUSPENDED");
    c_Suspended.setVisible(0);

    Column c_SuspendedDesc = new Column();
    c_SuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    c_SuspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"}, "DESCRIPTION", true));

    Column c_Cancelled = new Column();
    c_Cancelled.setModel("ARQ.CANCELLED");
    c_Cancelled.setVisible(0);

    Column c_CancelledDesc = new Column();
    c_CancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    c_CancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"CANCELLED"}, "DESCRIPTION", true));

    Column c_Remarks = new Column();
    c_Remarks.setModel("ARQ.REMARKS");

    // This reuses the ARQ.TTL_QTY model under its own name, TTL_QTY_SUM. It sums TTL_QTY over
    // every master row for the footer. For example, rows of 10, 5 and 0 show 15.
    Column c_TtlQtySum = new Column();
    c_TtlQtySum.setModel("ARQ.TTL_QTY");
    c_TtlQtySum.setColumnName("TTL_QTY_SUM");
    c_TtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    c_TtlQtySum.setCalcType(2);

    // Same as above for TTL_VAL. The footer label binds to TTL_VAL_SUM.
    Column c_TtlValSum = new Column();
    c_TtlValSum.setModel("ARQ.TTL_VAL");
    c_TtlValSum.setColumnName("TTL_VAL_SUM");
    c_TtlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    c_TtlValSum.setCalcType(2);
    // The order of this array is the column order of the master data set. Labels and fields find
    // their columns by name, so reordering is harmless to them.
    masterDataSet.setColumns(new Column[] {c_UnitId, c_UnitCode, c_UnitName,
        c_ArqNum, c_DocDate, c_ArqType, c_ArqTypeDesc, c_DeptId, c_DeptNum,
        c_DeptName, c_DelivWarehId, c_DelivWarehNum, c_DelivWarehName,
        c_ArqRsn, c_ArqRsnDesc, c_BxiEnabled, c_BxiEnabledDesc, c_TtlQty,
        c_TtlBox, c_TtlVal, c_TtlDelivQty, c_TtlDelivBox, c_TtlDelivVal,
        c_OprId, c_OprNum, c_OprName, c_OpTime, c_ChkrId, c_ChkrNum,
        c_ChkrName, c_ChkTime, c_Effective, c_EffectiveDesc, c_Progress,
        c_ProgressDesc, c_Suspended, c_SuspendedDesc, c_Cancelled,
        c_CancelledDesc, c_Remarks, c_TtlQtySum, c_TtlValSum});
    // The data set must be opened after setColumns so the column set is final.
    masterDataSet.open();

    //detailDataSet
    Column c_ProdId = new Column();
    c_ProdId.setModel("ARQ_DTL.PROD_ID");
    c_ProdId.setVisible(0);

    Column c_ProdCode = new Column();
    c_ProdCode.setModel("PRODUCT.PROD_CODE");
    // Custom-editable columns open a lookup through their custom edit listener instead of taking
    // only typed text.
    c_ProdCode.setCustomEditable(true);
    c_ProdCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    c_ProdCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    Column c_ProdClsId = new Column();
    c_ProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    c_ProdClsId.setVisible(0);

    Column c_ProdClsCode = new Column();
    c_ProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    c_ProdClsCode.setCustomEditable(true);
    c_ProdClsCode.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    c_ProdClsCode.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    // The product class code is hidden but still custom-editable. Its lookup and change listener
    // can be triggered if the column is shown again.
    c_ProdClsCode.setVisible(0);

    Column c_ProdClsName = new Column();
    c_ProdClsName.setModel("PROD_CLS.PROD_NAME");
    c_ProdClsName.setEditable(false);

    Column c_ProdClsSpecGrpId = new Column();
    c_ProdClsSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    c_ProdClsSpecGrpId.setVisible(0);

    Column c_ProdClsQtyDigit = new Column();
    c_ProdClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    c_ProdClsQtyDigit.setVisible(0);

    Column c_ColorId = new Column();
    c_ColorId.setModel("PRODUCT.COLOR_ID");
    // When a row's color id changes, its listener updates the dependent color fields. The code and
    // name columns show colorDataSet entries keyed by COLOR_ID.
    c_ColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    c_ColorId.setVisible(0);

    Column c_ColorCode = new Column();
    c_ColorCode.setModel("COLOR.COLOR_CODE");
    c_ColorCode.setCustomEditable(true);
    c_ColorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Both the color code and color name are looked up from colorDataSet by COLOR_ID, so the two
    // always refer to the same color.
    c_ColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    c_ColorCode.setVisible(0);

    Column c_ColorName = new Column();
    c_ColorName.setModel("COLOR.COLOR_NAME");
    c_ColorName.setEditable(false);
    c_ColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));

    Column c_SpecId = new Column();
    c_SpecId.setModel("PRODUCT.SPEC_ID");
    c_SpecId.setVisible(0);

    Column c_SpecCode = new Column();
    c_SpecCode.setModel("SPEC.SPEC_CODE");
    // The spec code, number and name are all looked up from specDataSet by SPEC_ID. They stay
    // consistent as long as specDataSet holds the row's spec.
    c_SpecCode.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    c_SpecCode.setVisible(0);

    Column c_SpecNum = new Column();
    c_SpecNum.setModel("SPEC.SPEC_NUM");
    c_SpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    c_SpecNum.setVisible(0);

    Column c_SpecName = new Column();
    c_SpecName.setModel("SPEC.SPEC_NAME");
    c_SpecName.setEditable(false);
    c_SpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));

    Column c_Edition = new Column();
    c_Edition.setModel("PRODUCT.EDITION");
    c_Edition.setVisible(0);

    Column c_EditionDesc = new Column();
    c_EditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    c_EditionDesc.setEditable(false);
    c_EditionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));

    Column c_UnitPrice = new Column();
    c_UnitPrice.setModel("ARQ_DTL.UNIT_PRICE");
    // The unit price, discount rate, final price and quantity each have a change listener, because
    // value and final price are derived from them. The value column itself is not editable.
    c_UnitPrice.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    Column c_DiscRate = new Column();
    c_DiscRate.setModel("ARQ_DTL.DISC_RATE");
    c_DiscRate.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    Column c_FnlPrice = new Column();
    c_FnlPrice.setModel("ARQ_DTL.FNL_PRICE");
    c_FnlPrice.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    Column c_Qty = new Column();
    c_Qty.setModel("ARQ_DTL.QTY");
    c_Qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

    Column c_Val = new Column();
    c_Val.setModel("ARQ_DTL.VAL");
    c_Val.setEditable(false);

    Column c_DelivQty = new Column();
    c_DelivQty.setModel("ARQ_DTL.DELIV_QTY");
    c_DelivQty.setEditable(false);

    Column c_DelivVal = new Column();
    c_DelivVal.setModel("ARQ_DTL.DELIV_VAL");
    c_DelivVal.setEditable(false);

    Column c_DetailRemarks = new Column();
    c_DetailRemarks.setModel("ARQ_DTL.REMARKS");

    // LINE_NUM and ROW_NUM are hidden. Their maximums are kept in aggregate columns below, so a
    // new line can be numbered from the current maximum.
    Column c_LineNum = new Column();
    c_LineNum.setModel("ARQ_DTL.LINE_NUM");
    c_LineNum.setVisible(0);

    Column c_RowNum = new Column();
    c_RowNum.setModel("ARQ_DTL.ROW_NUM");
    c_RowNum.setVisible(0);

    // MAX_LINE_NUM is the largest LINE_NUM in the detail set. For lines numbered 1, 2 and 5 it
    // gives 5, so the next number taken from it does not collide with an existing one.
    Column c_MaxLineNum = new Column();
    c_MaxLineNum.setVisible(0);
    c_MaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    c_MaxLineNum.setCalcType(2);
    c_MaxLineNum.setModel("ARQ_DTL.LINE_NUM");
    c_MaxLineNum.setColumnName("MAX_LINE_NUM");

    // MAX_ROW_NUM works the same way as MAX_LINE_NUM, but for ROW_NUM.
    Column c_MaxRowNum = new Column();
    c_MaxRowNum.setVisible(0);
    c_MaxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    c_MaxRowNum.setCalcType(2);
    c_MaxRowNum.setModel("ARQ_DTL.ROW_NUM");
    c_MaxRowNum.setColumnName("MAX_ROW_NUM");

    // QTY_SUM and VAL_SUM total the detail rows. The summary labels qtySumLabel and valSumLabel
    // bind to them.
    Column c_QtySum = new Column();
    c_QtySum.setModel("ARQ_DTL.QTY");
    c_QtySum.setColumnName("QTY_SUM");
    c_QtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    c_QtySum.setCalcType(2);

    Column c_ValSum = new Column();
    c_ValSum.setModel("ARQ_DTL.VAL");
    c_ValSum.setColumnName("VAL_SUM");
    c_ValSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    c_ValSum.setCalcType(2);
    // The aggregate columns come last and refer to other columns by name, such as LINE_NUM and
    // QTY. Those names must exist in this same array.
    detailDataSet.setColumns(new Column[] {c_ProdId, c_ProdCode, c_ProdClsId,
        c_ProdClsCode, c_ProdClsName, c_ProdClsSpecGrpId, c_ProdClsQtyDigit,
        c_ColorId, c_ColorCode, c_ColorName, c_SpecId, c_SpecCode, c_SpecNum,
        c_SpecName, c_Edition, c_EditionDesc, c_UnitPrice, c_DiscRate,
        c_FnlPrice, c_Qty, c_Val, c_DelivQty, c_DelivVal, c_DetailRemarks,
        c_LineNum, c_RowNum, c_MaxLineNum, c_MaxRowNum, c_QtySum, c_ValSum});
    detailDataSet.open();
    // The navigation listener is added only after the data set is open.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // bxiDataSet is the local store behind the box-entry grid. It is reached through bxiTdDataSet,
    // which is created further down.
    bxiDataSet = new StorageDataSet();

    Column c_BxiProdId = new Column();
    c_BxiProdId.setModel("PRODUCT.PROD_ID");
    c_BxiProdId.setVisible(0);

    Column c_BxiProdCode = new Column();
    c_BxiProdCode.setModel("PRODUCT.PROD_CODE");
    // For box rows, the product code has only a change listener and no custom edit listener,
    // unlike the detail set.
    c_BxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    c_BxiProdCode.setCustomEditable(true);

    Column c_BxiProdClsId = new Column();
    c_BxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    c_BxiProdClsId.setVisible(0);

    Column c_BxiProdClsCode = new Column();
    c_BxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    c_BxiProdClsCode.setCustomEditable(true);
    c_BxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    c_BxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

    Column c_BxiProdClsName = new Column();
    c_BxiProdClsName.setModel("PROD_CLS.PROD_NAME");
    c_BxiProdClsName.setEditable(false);

    Column c_BxiProdClsSpecGrpId = new Column();
    c_BxiProdClsSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    c_BxiProdClsSpecGrpId.setVisible(0);

    Column c_BxiProdClsQtyDigit = new Column();
    c_BxiProdClsQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    c_BxiProdClsQtyDigit.setVisible(0);

    Column c_BxiColorId = new Column();
    c_BxiColorId.setModel("PRODUCT.COLOR_ID");
    c_BxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    c_BxiColorId.setVisible(0);

    Column c_BxiColorCode = new Column();
    c_BxiColorCode.setModel("COLOR.COLOR_CODE");
    c_BxiColorCode.setCustomEditable(true);
    c_BxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    c_BxiColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));

    Column c_BxiColorName = new Column();
    c_BxiColorName.setEditable(false);
    c_BxiColorName.setModel("COLOR.COLOR_NAME");
    c_BxiColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));

    Column c_BxiEdition = new Column();
    c_BxiEdition.setModel("PRODUCT.EDITION");
    c_BxiEdition.setVisible(0);

    Column c_BxiEditionDesc = new Column();
    c_BxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    c_BxiEditionDesc.setEditable(false);
    c_BxiEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));

    Column c_BxiUnitPrice = new Column();
    c_BxiUnitPrice.setModel("ARQ_DTL.UNIT_PRICE");
    c_BxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());

    Column c_BxiDiscRate = new Column();
    c_BxiDiscRate.setModel("ARQ_DTL.DISC_RATE");
    c_BxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());

    Column c_BxiFnlPrice = new Column();
    c_BxiFnlPrice.setModel("ARQ_DTL.FNL_PRICE");
    c_BxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

    // EGN_STR, the SAT columns and UNIT_QTY are hidden per-box fields carried with each box row.
    Column c_EgnStr = new Column();
    c_EgnStr.setModel("ARQ_BXI.EGN_STR");
    c_EgnStr.setVisible(0);

    Column c_SatId = new Column();
    c_SatId.setModel("ARQ_BXI.SAT_ID");
    c_SatId.setVisible(0);

    Column c_SatNum = new Column();
    c_SatNum.setModel("SAT.SAT_NUM");

    Column c_SatName = new Column();
    c_SatName.setModel("SAT.SAT_NAME");
    c_SatName.setPickList(new PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));
    c_SatName.setEditable(false);
    c_SatName.setVisible(0);

    Column c_BxiUnitQty = new Column();
    c_BxiUnitQty.setModel("ARQ_BXI.UNIT_QTY");
    c_BxiUnitQty.setVisible(0);

    // BLK_SPEC_* reuse the SPEC models under new names, so this set can hold a second spec beside
    // SPEC_ID and SPEC_NUM. The name pick list is keyed by BLK_SPEC_ID, not SPEC_ID.
    Column c_BlkSpecId = new Column();
    c_BlkSpecId.setModel("SPEC.SPEC_ID");
    c_BlkSpecId.setColumnName("BLK_SPEC_ID");
    c_BlkSpecId.setVisible(0);

    Column c_BlkSpecNum = new Column();
    c_BlkSpecNum.setModel("SPEC.SPEC_NUM");
    c_BlkSpecNum.setColumnName("BLK_SPEC_NUM");
    c_BlkSpecNum.setCustomEditable(true);
    c_BlkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    c_BlkSpecNum.setVisible(0);

    Column c_BlkSpecName = new Column();
    c_BlkSpecName.setModel("SPEC.SPEC_NAME");
    c_BlkSpecName.setColumnName("BLK_SPEC_NAME");
    c_BlkSpecName.setEditable(false);
    // The pick list reads SPEC_NAME from specDataSet where its SPEC_ID equals this row's
    // BLK_SPEC_ID.
    c_BlkSpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    c_BlkSpecName.setVisible(0);

    Column c_BxiSpecId = new Column();
    c_BxiSpecId.setModel("SPEC.SPEC_ID");
    c_BxiSpecId.setVisible(0);

    Column c_BxiSpecNum = new Column();
    c_BxiSpecNum.setModel("SPEC.SPEC_NUM");
    c_BxiSpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    c_BxiSpecNum.setVisible(0);

    Column c_BxiUnitCode = new Column();
    c_BxiUnitCode.setEditable(false);
    c_BxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column c_BxiUnitName = new Column();
    c_BxiUnitName.setEditable(false);
    c_BxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

    // QTY uses the EGN_TBL_DTL.QTY model. It is the box's editable quantity, and its listener
    // recalculates the derived values.
    Column c_BxiQty = new Column();
    c_BxiQty.setModel("EGN_TBL_DTL.QTY");
    c_BxiQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    Column c_BxiVal = new Column();
    c_BxiVal.setModel("ARQ_DTL.VAL");
    c_BxiVal.setEditable(false);

    Column c_BxiBox = new Column();
    c_BxiBox.setModel("ARQ_BXI.BOX");

    // BOX_QTY and BOX_VAL are computed columns that reuse the detail QTY and VAL models under new
    // names. They are not editable and are summed below.
    Column c_BoxQty = new Column();
    c_BoxQty.setModel("ARQ_DTL.QTY");
    c_BoxQty.setColumnName("BOX_QTY");
    c_BoxQty.setEditable(false);
    c_BoxQty.setCalcType(1);

    Column c_BoxVal = new Column();
    c_BoxVal.setModel("ARQ_DTL.VAL");
    c_BoxVal.setColumnName("BOX_VAL");
    c_BoxVal.setEditable(false);
    c_BoxVal.setCalcType(1);

    Column c_BxiDelivBox = new Column();
    c_BxiDelivBox.setModel("ARQ_BXI.DELIV_BOX");
    c_BxiDelivBox.setEditable(false);

    // The delivered quantity and value are renamed to DELIV_BOX_QTY and DELIV_BOX_VAL, so they do
    // not clash with the detail-model names in this set.
    Column c_BxiDelivQty = new Column();
    c_BxiDelivQty.setModel("ARQ_DTL.DELIV_QTY");
    c_BxiDelivQty.setColumnName("DELIV_BOX_QTY");
    c_BxiDelivQty.setEditable(false);
    c_BxiDelivQty.setCalcType(1);

    Column c_BxiDelivVal = new Column();
    c_BxiDelivVal.setModel("ARQ_DTL.DELIV_VAL");
    c_BxiDelivVal.setColumnName("DELIV_BOX_VAL");
    c_BxiDelivVal.setEditable(false);
    c_BxiDelivVal.setCalcType(1);

    Column c_BxiRemarks = new Column();
    c_BxiRemarks.setModel("ARQ_BXI.REMARKS");

    Column c_BxiLineNum = new Column();
    c_BxiLineNum.setModel("ARQ_BXI.LINE_NUM");
    c_BxiLineNum.setVisible(0);

    // MAX_LINE_NUM in this set is the largest ARQ_BXI.LINE_NUM among box rows. It is independent
    // of the detail set's column with the same name.
    Column c_BxiMaxLineNum = new Column();
    c_BxiMaxLineNum.setVisible(0);
    c_BxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    c_BxiMaxLineNum.setCalcType(2);
    c_BxiMaxLineNum.setModel("ARQ_BXI.LINE_NUM");
    c_BxiMaxLineNum.setColumnName("MAX_LINE_NUM");

    // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM total the box count, and the computed BOX_QTY and
    // BOX_VAL, over all box rows.
    Column c_BoxSum = new Column();
    c_BoxSum.setVisible(0);
    c_BoxSum.setModel("ARQ_BXI.BOX");
    c_BoxSum.setColumnName("BOX_SUM");
    c_BoxSum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    c_BoxSum.setCalcType(2);

    Column c_BoxQtySum = new Column();
    c_BoxQtySum.setVisible(0);
    c_BoxQtySum.setModel("ARQ_DTL.QTY");
    c_BoxQtySum.setColumnName("BOX_QTY_SUM");
    // The aggregate reads BOX_QTY, the computed column, not QTY.
    c_BoxQtySum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    c_BoxQtySum.setCalcType(2);

    Column c_BoxValSum = new Column();
    c_BoxValSum.setVisible(0);
    c_BoxValSum.setModel("ARQ_DTL.VAL");
    c_BoxValSum.setColumnName("BOX_VAL_SUM");
    c_BoxValSum.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    c_BoxValSum.setCalcType(2);
    // The names used by the aggregates (LINE_NUM, BOX, BOX_QTY, BOX_VAL) must appear in this
    // array.
    bxiDataSet.setColumns(new Column[] {c_BxiProdId, c_BxiProdCode,
        c_BxiProdClsId, c_BxiProdClsCode, c_BxiProdClsName,
        c_BxiProdClsSpecGrpId, c_BxiProdClsQtyDigit, c_BxiColorId,
        c_BxiColorCode, c_BxiColorName, c_BxiEdition, c_BxiEditionDesc,
        c_BxiUnitPrice, c_BxiDiscRate, c_BxiFnlPrice, c_EgnStr, c_SatId,
        c_SatNum, c_SatName, c_BxiUnitQty, c_BlkSpecId, c_BlkSpecNum,
        c_BlkSpecName, c_BxiSpecId, c_BxiSpecNum, c_BxiUnitCode, c_BxiUnitName,
        c_BxiQty, c_BxiVal, c_BxiBox, c_BoxQty, c_BoxVal, c_BxiDelivBox,
        c_BxiDelivQty, c_BxiDelivVal, c_BxiRemarks, c_BxiLineNum,
        c_BxiMaxLineNum, c_BoxSum, c_BoxQtySum, c_BoxValSum});
    bxiDataSet.open();
    // detailTdDataSet has navigation and key-validation listeners but is given no data set here.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    // bxiTdDataSet wraps bxiDataSet. Its listeners for column change, key validation, row loading
    // and storing run when rows move between the box view and its storage.
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // This is set after all listeners are registered, so none of the events raised while binding
    // are missed.
    bxiTdDataSet.setDataSet(bxiDataSet);
    setTitle(DataModel.getDefault().getCaption("ARQ"));

    //footerExtendedPanel
    GridBagLayout gbl = new GridBagLayout();
    // Odd-numbered entries in these widths are 5-pixel gaps. The zero-width columns between them
    // hold a label and its value, sized to their content.
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gbl);

    //detailSummaryExtendedPanel
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gbl);

    //formFooterPanel
    formFooterPanel.setLayout(new BorderLayout());

    //masterPanel
    gbl = new GridBagLayout();
    // The rows alternate between content rows at 0, 2 and 4 and 5-pixel spacer rows. That is why
    // the master fields use gridy 0, 2 and 4.
    gbl.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gbl);

    //listTablePane
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 10));

    //detailTablePane
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30,
        detailTable.getRowHeight() * 13));

    //arqNumLabel
    arqNumLabel = new JLabel();
    arqNumLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_NUM"));
    masterPanel.add(arqNumLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //arqNumField
    arqNumField = new JdbTextField();
    arqNumField.setColumns(10);
    arqNumField.setDataSet(masterDataSet);
    arqNumField.setColumnName("ARQ_NUM");
    arqNumField.setEditable(false);
    masterPanel.add(arqNumField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //docDateLabel
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("ARQ.DOC_DATE"));
    masterPanel.add(docDateLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //docDateField
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField,
        new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //arqTypeLabel
    arqTypeLabel = new JLabel();
    arqTypeLabel.setForeground(SystemColor.activeCaption);
    arqTypeLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_TYPE"));
    masterPanel.add(arqTypeLabel,
        new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //arqTypeCombo
    arqTypeCombo = new JdbComboBox();
    arqTypeCombo.setDataSet(masterDataSet);
    arqTypeCombo.setColumnName("ARQ_TYPE_DESC");
    // The eight-character prototype fixes the combo's preferred width, regardless of how long the
    // descriptions are.
    arqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(arqTypeCombo,
        new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumLabel
    deptNumLabel = new JLabel();
    deptNumLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
    masterPanel.add(deptNumLabel,
        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumPanel
    deptNumPanel = new JPanel();
    deptNumPanel.setLayout(new BorderLayout());
    masterPanel.add(deptNumPanel,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //deptNumField
    deptNumField = new JdbTextField();
    deptNumField.setDataSet(masterDataSet);
    deptNumField.setColumnName("DEPT_NUM");
    deptNumPanel.add(deptNumField);

    //deptNumButton
    deptNumButton = new JdbButton();
    deptNumButton.setDataSet(masterDataSet);
    // The button is bound to the same column as the field beside it, so pressing it runs that
    // column's custom edit lookup.
    deptNumButton.setColumnName("DEPT_NUM");
    deptNumButton.setMargin(new Insets(0, 0, 0, 0));
    deptNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                            .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    deptNumPanel.add(deptNumButton, BorderLayout.EAST);

    //deptNameLabel
    deptNameLabel = new JLabel();
    deptNameLabel.setText(DataModel.getDefault()
                                   .getLabel("DEPARTMENT.DEPT_NAME"));
    masterPanel.add(deptNameLabel,
        new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //deptNameField
    deptNameField = new JdbTextField();
    deptNameField.setDataSet(masterDataSet);
    deptNameField.setColumnName("DEPT_NAME");
    deptNameField.setEditable(false);
    masterPanel.add(deptNameField,
        new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumLabel
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault()
                                        .getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumPanel
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel,
        new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNumField
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);

    //delivWarehNumButton
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                                                  .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);

    //delivWarehNameLabel
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault()
                                         .getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel,
        new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //delivWarehNameField
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField,
        new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlQtyLabel
    ttlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));

    //qtySumLabel
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValLabel
    ttlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));

    //valSumLabel
    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiPanel
    bxiPanel = new JPanel();
    bxiPanel.setName("bxiPanel");
    bxiPanel.setLayout(new BorderLayout());
    // Each addTab call appends a tab, so the tab order is the order of these calls: box entry,
    // then basic, control and remarks. This follows whatever tabs the base frame already added.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
        bxiPanel, null);

    //bxiToolBar
    bxiToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        new Object[] {DataModel.getDefault().getCaption("BXI")}));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

    //bxiNewButton
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction, so the toolbar shows only the action's icon. setAction
    // would otherwise copy the action's name onto the button.
    bxiNewButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiNewButton);

    //bxiBatchButton
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiBatchButton);

    //bxiDeleteButton
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiDeleteButton);

    //bxiClearButton
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText(""); //$NON-NLS-1$
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();

    //bxiAssisInputCheckBox
    bxiAssisInputCheckBox = new JCheckBox();
    // The listener is added before the box is placed. The box starts unselected, matching the
    // hidden panel below.
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);

    //bxiTableScrollPane
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);

    //bxiTable
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable"); //$NON-NLS-1$
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 30,
        bxiTable.getRowHeight() * 13));
    // The grid binds to the wrapper bxiTdDataSet, not to bxiDataSet directly, so its listeners see
    // every edit.
    bxiTable.setDataSet(bxiTdDataSet);

    //bxiSouthPanel
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

    //bxiTotalPanel
    bxiTotalPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiTotalPanel.setLayout(gbl);
    bxiSouthPanel.add(bxiTotalPanel, BorderLayout.WEST);

    //bxiTtlBoxLabel
    bxiTtlBoxLabel = new JLabel();
    bxiTotalPanel.add(bxiTtlBoxLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_BOX"));

    //bxiTtlBoxValue
    bxiTtlBoxValue = new JdbLabel();
    // These total labels have a data set but no column name. They keep the text set in code,
    // starting at "0", until other code updates them.
    bxiTtlBoxValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlBoxValue,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxValue.setText("0");

    //bxiTtlQtyLabel
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));
    bxiTotalPanel.add(bxiTtlQtyLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiTtlQtyValue
    bxiTtlQtyValue = new JdbLabel();
    bxiTtlQtyValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlQtyValue,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyValue.setText("0");

    //bxiTtlValLabel
    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));
    bxiTotalPanel.add(bxiTtlValLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiTtlValValue
    bxiTtlValValue = new JdbLabel();
    bxiTtlValValue.setDataSet(bxiTdDataSet);
    bxiTotalPanel.add(bxiTtlValValue,
        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlValValue.setText("0");

    //bxiSummaryPanel
    bxiSummaryPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5};
    bxiSummaryPanel.setLayout(gbl);
    bxiSouthPanel.add(bxiSummaryPanel, BorderLayout.EAST);

    //lineCountLabel
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiSummaryPanel.add(lineCountLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //bxiInputHolderPanel
    bxiInputHolderPanel = new JPanel();
    bxiInputHolderPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);

    //productBxiInputPanel
    productBxiInputPanel = new ProductBxiInputPanel();
    // The panel starts hidden and is shown only through the box-entry assistance check box.
    productBxiInputPanel.setVisible(false);
    bxiInputHolderPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    //lineCountValueLabel
    lineCountValueLabel = new JLabel();
    lineCountValueLabel.setText("0");
    bxiSummaryPanel.add(lineCountValueLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();

    //assisInfoCheckBox
    assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);

    //assisInputCheckBox
    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);

    //spreadCheckBox
    spreadCheckBox = new JCheckBox();
    // The spread option uses an action listener, while the other two check boxes use item
    // listeners. It therefore reacts only to user clicks, not to setSelected calls made in code.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);

    //basicPanel
    basicPanel = new JPanel();
    basicPanel.setName("basicPanel");
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    basicPanel.setLayout(gbl);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicPanel, null);

    //arqRsnLabel
    arqRsnLabel = new JLabel();
    basicPanel.add(arqRsnLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    arqRsnLabel.setText(DataModel.getDefault().getLabel("ARQ.ARQ_RSN"));

    //arqRsnCombo
    arqRsnCombo = new JdbComboBox();
    basicPanel.add(arqRsnCombo,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // An empty prototype lets the combo's width come from the layout fill instead of from its
    // content.
    arqRsnCombo.setPrototypeDisplayValue("");
    arqRsnCombo.setDataSet(masterDataSet);
    arqRsnCombo.setColumnName("ARQ_RSN_DESC");

    //ttlQtyFieldLabel
    ttlQtyFieldLabel = new JLabel();
    ttlQtyFieldLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_QTY"));
    basicPanel.add(ttlQtyFieldLabel,
        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlQtyField
    ttlQtyField = new JdbTextField();
    ttlQtyField.setColumns(8);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    basicPanel.add(ttlQtyField,
        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValFieldLabel
    ttlValFieldLabel = new JLabel();
    ttlValFieldLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_VAL"));
    basicPanel.add(ttlValFieldLabel,
        new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlValField
    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicPanel.add(ttlValField,
        new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlBoxLabel
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("ARQ.TTL_BOX"));
    basicPanel.add(ttlBoxLabel,
        new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlBoxField
    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicPanel.add(ttlBoxField,
        new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivQtyLabel
    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_QTY"));
    basicPanel.add(ttlDelivQtyLabel,
        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivQtyField
    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    basicPanel.add(ttlDelivQtyField,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivValLabel
    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_VAL"));
    basicPanel.add(ttlDelivValLabel,
        new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivValField
    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    basicPanel.add(ttlDelivValField,
        new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivBoxLabel
    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault()
                                      .getLabel("ARQ.TTL_DELIV_BOX"));
    basicPanel.add(ttlDelivBoxLabel,
        new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //ttlDelivBoxField
    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    basicPanel.add(ttlDelivBoxField,
        new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //opTimeLabel
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("ARQ.OP_TIME"));
    basicPanel.add(opTimeLabel,
        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //opTimeField
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicPanel.add(opTimeField,
        new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //chkTimeLabel
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("ARQ.CHK_TIME"));
    basicPanel.add(chkTimeLabel,
        new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //chkTimeField
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicPanel.add(chkTimeField,
        new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    //basicFillerPanel
    basicFillerPanel = new JPanel();
    basicPanel.add(basicFillerPanel,
        new GridBagConstraints(1, 8, 8, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    //controlPanel
    controlPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5};
    controlPanel.setLayout(gbl);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
        controlPanel, null);

    //bxiEnabledLabel
    bxiEnabledLabel = new JLabel();
    controlPanel.add(bxiEnabledLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ARQ.BXI_ENABLED"));

    //bxiEnabledCombo
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    controlPanel.add(bxiEnabledCombo,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The later prototype replaces the earlier one, so the combo is sized for four characters.
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 4));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

    //controlFillerPanel
    controlFillerPanel = new JPanel();
    controlFillerPanel.setLayout(new BorderLayout());
    // The filler takes the spare width and height in the cell after the last field, pinning the
    // combo to the top left.
    controlPanel.add(controlFillerPanel,
        new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //remarksPanel
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ARQ.REMARKS"), null,
        remarksPanel, null);

    //remarksScrollPane
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    //remarksArea
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    //detailInputPanel
    detailInputPanel = new JPanel();
    detailInputPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailInputPanel, BorderLayout.NORTH);

    //pssInfoPanel
    pssInfoPanel = new PssInfoPanel();
    detailInputPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // The information and input panels both start hidden. Their check boxes in the detail toolbar
    // show them.
    pssInfoPanel.setVisible(false);

    //productInputPanel
    productInputPanel = new ProductInputPanel();
    productInputPanel.setVisible(false);
    detailInputPanel.add(productInputPanel, BorderLayout.SOUTH);

    //confirmMenuItem
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // The text is set before setAction, so the action's own name replaces it where the action
    // defines one.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    //redoMenuItem
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();

    //checkMenuItem
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(this.checkAction);
    extOpMenu.add(checkMenuItem);

    //uncheckMenuItem
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(this.uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();

    //suspendMenuItem
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    //resumeMenuItem
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    // Here the caption is set after setAction, so it takes precedence over the action's name.
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    //abolishMenuItem
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    //statusPanel
    statusPanel = new JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);

    //progressDescLabel
    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    //suspendLabel
    suspendLabel = new JLabel();
    // The suspend and cancel labels are always added here. Whether they show is left to code that
    // updates the status.
    suspendLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    //cancelLabel
    cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    //approvalPanel
    approvalPanel = new JPanel();
    gbl = new GridBagLayout();
    gbl.rowHeights = new int[] {5, 0, 5};
    gbl.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    approvalPanel.setLayout(gbl);
    formFooterPanel.add(approvalPanel, BorderLayout.EAST);

    //oprLabel
    oprLabel = new JLabel();
    approvalPanel.add(oprLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    //oprNumLabel
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    approvalPanel.add(oprNumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //oprNameLabel
    oprNameLabel = new JdbLabel();
    approvalPanel.add(oprNameLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    //chkrLabel
    chkrLabel = new JLabel();
    approvalPanel.add(chkrLabel,
        new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    //chkrNumLabel
    JdbLabel chkrNumLabel = new JdbLabel();
    // This label is held only in a local variable. Once created, it is reachable only through the
    // panel.
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    approvalPanel.add(chkrNumLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //chkrNameLabel
    chkrNameLabel = new JdbLabel();
    approvalPanel.add(chkrNameLabel,
        new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    //summaryFillerPanel
    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlQtyLabel
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlQtyValue
    footerTtlQtyValue = new JdbLabel();
    // "0" is the text shown until the bound TTL_QTY_SUM value is displayed.
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlValLabel
    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerTtlValValue
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
        new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    //footerFillerPanel
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
        new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
}
