package com.jalratro.crosslink.logistics.box.client;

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
import com.jalratro.econnect.DataModel;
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

public class BoxNoteFrame extends MasterDetailFrame {

  /**
   * This toggles the box-item assistance input panel so that it follows the check box.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      // The unit scope is refreshed only when the panel becomes visible. Hiding the panel leaves
      // the scope as it was.
      if (productBxiInputPanel.isVisible()) updateUnitScope();
    }
  }

  /**
   * The box-item grid reuses whatever custom editor the detail data set's COLOR_CODE column has,
   * so colour picking behaves the same in both grids. That editor is registered at line 515, and
   * it must be in place before a box-item colour cell is edited, or the chained
   * getColumnCustomEditListener() call has nothing to delegate to.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * This passes the box-item data set and column through unchanged, so the shared editor writes
     * its result into the row being edited here, not into the detail row.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
                           getColumnCustomEditListener().
                           customEdit(dataSet, column);
    }
  }

  private JdbComboBox boxStdNameCombo;
  private JLabel boxStdNameLabel;
  private JdbTextField ledgerField;
  private JLabel bxnNumLabel;
  private JdbTextField bxnNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel boxRsnLabel;
  private JdbComboBox boxRsnCombo;
  private JdbComboBox typeComboBox;
  private JLabel typeLabel;
  private JdbTextField noField;
  private JLabel noLabel;
  private JdbButton actionButton;
  private JdbTextField warehNumField;
  private JPanel footerFillerPanel;
  private JdbLabel infoLabel;
  private JLabel footerTtlQtyLabel;
  private JPanel footerPanel;
  private JLabel footerLabel;
  private JLabel amountLabel;
  private JdbComboBox boxKindCombo;
  private JLabel boxCodeLabel;
  private JdbTextField amountField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private PssInfoPanel pssInfoPanel;
  private JPanel bottomPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JPanel detailPanel;
  private JPanel footerWestPanel;
  private JdbLabel createdLabel;
  private JdbLabel modifiedLabel;
  private JLabel createdCaptionLabel;
  private JdbLabel checkedLabel;
  private JLabel cancelledLabel;
  private JdbLabel approvedLabel;
  private JLabel approvedCaptionLabel;
  private JLabel editionLabel;
  private JdbTextField editionDescField;
  private JPanel summaryFillerPanel;
  private JPanel basicInfoPanel;
  private JLabel lineCountLabel;
  private JdbComboBox relDocTypeComboBox;
  private JdbButton locButton;
  private JdbTextField locNumField;
  private JPanel locNumPanel;
  private JLabel locNumLabel;
  private JPanel linePanel;
  private JdbButton bxiButton;
  private JdbTextField relDocNumField;
  private JLabel hyperlinkLabel;
  private JLabel prodNameLabel;
  private JdbTextField prodNameField;
  private JdbTextField prodClsCodeField;
  private JLabel prodClsCodeLabel;
  private JdbTextField lengthField;
  private JLabel lengthLabel;
  private JLabel colorCodeLabel;
  private JdbTextField colorCodeField;
  private JLabel colorNameLabel;
  private JdbTextField colorNameField;
  private JLabel pageLabel;
  private JdbTextField descriptionTextField;
  private JLabel egnStrLabel;
  private JLabel basicTtlQtyLabel;
  private JdbTextField serialField;
  private JLabel deliveryLabel;
  private JdbTextField deliveryField;
  private JdbButton clearButton;
  private JdbTextField pckrNumField;
  private JPanel buttonPanel;
  private JLabel label;
  private JLabel rowCountValueLabel;
  private JLabel codeLabel;
  private JPanel rowPanel;
  private JPanel sidePanel;
  private JdbTable uidTable;
  private TableScrollPane itemScrollPane;
  private JButton addButton;
  private JButton deleteButton;
  private JToolBar toolBar;
  private JPanel rowCountPanel;
  private JdbTextField codeField;
  private JLabel codeCaptionLabel;
  private JdbTextField brandField;
  private JLabel brandLabel;
  private JPanel basicFillerPanel;
  private JPanel notePanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JMenuItem abolishMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem2;
  private StorageDataSet booleanDataSet;
  private StorageDataSet attachDataSet;
  private StorageDataSet boxReasonDataSet;
  private StorageDataSet boxKindDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet dataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxStandardDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet bxiDataSet;
  private TdDataSet auxTdDataSet;
  private JdbTable bxiTable;
  private TableScrollPane bxiScrollPane;
  private JButton bxiAddButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel bxiLabel;
  private JLabel bxiCaptionLabel;
  private JPanel bxiHolderPanel;
  private JPanel panel;
  private JPanel bxiSouthPanel;
  private JLabel bxiCountLabel;
  private JdbTextField bxiCountField;
  private JPanel controlPanel;
  private JPanel controlInfoPanel;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PackAction packAction = new PackAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  // Builds the data sets with their columns and the panels and tabs of the form.
  private void jbInit() throws Exception {
    // All lookup data sets are created before any pick list below refers to them. Moving these
    // lines after the column definitions would leave the pick lists pointing at null.
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    attachDataSet = new StorageDataSet();
    boxReasonDataSet = new StorageDataSet();
    boxKindDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    dataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    boxStandardDataSet = new StorageDataSet();

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("BXN.UNIT_ID");
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column bxnNumColumn = new Column();
    bxnNumColumn.setModel("BXN.BXN_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("BXN.DOC_DATE");
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("BXN.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    // The warehouse number carries both a change listener and a custom editor. The find button at
    // line 815 is bound to the same WAREH_NUM column.
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    warehNumColumn.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // A single booleanDataSet serves as the CODE/DESCRIPTION lookup for LOC_ADOPTED, UID_ENABLED,
    // EFFECTIVE and CANCELLED. Any change to its contents affects all four descriptions.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "LOC_ADOPTED" }, "DESCRIPTION", true));
    locAdoptedDescColumn.setCalcType(3);
    Column locIdColumn = new Column();
    locIdColumn.setModel("BXN.LOC_ID");
    locIdColumn.setVisible(0);
    Column locNumColumn = new Column();
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    // The location number pairs with the locButton at line 1233, which is bound to the same
    // LOC_NUM column.
    locNumColumn.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    locNumColumn.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    Column boxCodeColumn = new Column();
    boxCodeColumn.addColumnChangeListener(new MasterDataSetBoxCodeColumnChangeListener());
    boxCodeColumn.setModel("BXN.BOX_CODE");
    Column relDocTypeColumn = new Column();
    relDocTypeColumn.addColumnChangeListener(new MasterDataSetRelDocTypeColumnChangeListener());
    relDocTypeColumn.setModel("BXN.REL_DOC_TYPE");
    relDocTypeColumn.setVisible(0);
    Column relDocTypeDescColumn = new Column();
    relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    // REL_DOC_TYPE_DESC is filled from attachDataSet by matching CODE to REL_DOC_TYPE. The visible
    // description column stands in for the hidden code column.
    relDocTypeDescColumn.setPickList(new PickListDescriptor(attachDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "REL_DOC_TYPE" }, "DESCRIPTION", true));
    relDocTypeDescColumn.setCalcType(3);
    Column relDocUnitIdColumn = new Column();
    relDocUnitIdColumn.setModel("BXN.REL_DOC_UNIT_ID");
    relDocUnitIdColumn.setVisible(0);
    Column relDocUnitCodeColumn = new Column();
    relDocUnitCodeColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
    relDocUnitCodeColumn.setVisible(0);
    Column relDocUnitNameColumn = new Column();
    relDocUnitNameColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
    relDocUnitNameColumn.setVisible(0);
    Column relDocNumColumn = new Column();
    // The related document number pairs with bxiButton at line 1019, which is bound to the same
    // REL_DOC_NUM column.
    relDocNumColumn.addColumnChangeListener(new MasterDataSetRelDocNumColumnChangeListener());
    relDocNumColumn.addColumnCustomEditListener(new MasterDataSetRelDocNumColumnCustomEditListener());
    relDocNumColumn.setModel("BXN.REL_DOC_NUM");
    Column boxRsnColumn = new Column();
    boxRsnColumn.addColumnChangeListener(new MasterDataSetBoxRsnColumnChangeListener());
    boxRsnColumn.setModel("BXN.BOX_RSN");
    boxRsnColumn.setVisible(0);
    Column boxRsnDescColumn = new Column();
    boxRsnDescColumn.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
    // BOX_RSN_DESC is looked up from boxReasonDataSet by matching the hidden BOX_RSN code.
    boxRsnDescColumn.setPickList(new PickListDescriptor(boxReasonDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "BOX_RSN" }, "DESCRIPTION", true));
    boxRsnDescColumn.setCalcType(3);
    Column boxKindColumn = new Column();
    boxKindColumn.setModel("BXN.BOX_KIND");
    boxKindColumn.addColumnChangeListener(new MasterDataSetBoxKindColumnChangeListener());
    boxKindColumn.setVisible(0);
    Column boxKindDescColumn = new Column();
    boxKindDescColumn.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
    // BOX_KIND_DESC is looked up from boxKindDataSet by matching the hidden BOX_KIND code.
    boxKindDescColumn.setPickList(new PickListDescriptor(boxKindDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "BOX_KIND" }, "DESCRIPTION", true));
    boxKindDescColumn.setCalcType(3);
    Column bxiEnabledColumn = new Column();
    bxiEnabledColumn.setModel("BOX.BXI_ENABLED");
    bxiEnabledColumn.setVisible(0);
    Column uidEnabledColumn = new Column();
    uidEnabledColumn.setVisible(0);
    // A change to UID_ENABLED is observed here. The column is hidden, and the typeComboBox edits
    // it through UID_ENABLED_DESC.
    uidEnabledColumn.addColumnChangeListener(new MasterDataSetUidEnabledColumnChangeListener());
    uidEnabledColumn.setModel("BOX.UID_ENABLED");
    Column uidEnabledDescColumn = new Column();
    uidEnabledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "UID_ENABLED" }, "DESCRIPTION", true));
    uidEnabledDescColumn.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");
    Column boxProgColumn = new Column();
    boxProgColumn.setModel("BOX.PROGRESS");
    // BOX.PROGRESS is renamed to BOX_PROG because BXN.PROGRESS already occupies the PROGRESS name
    // in this master data set.
    boxProgColumn.setColumnName("BOX_PROG");
    boxProgColumn.setVisible(0);
    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
    prodClsIdColumn.setVisible(0);
    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodNameColumn = new Column();
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column uidAdoptedColumn = new Column();
    uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    uidAdoptedColumn.setVisible(0);
    Column colorIdColumn = new Column();
    colorIdColumn.setModel("BOX.COLOR_ID");
    colorIdColumn.setVisible(0);
    Column colorCodeColumn = new Column();
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorCodeColumn.setVisible(0);
    // The colour code and colour name are both looked up from colorDataSet by COLOR_ID, so one
    // COLOR_ID change updates both columns.
    colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setCalcType(3);
    Column colorNameColumn = new Column();
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setCalcType(3);
    Column editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column venderIdColumn = new Column();
    venderIdColumn.setVisible(0);
    venderIdColumn.setModel("UNIT_PROD_CLS.VENDER_ID");
    Column venderCodeColumn = new Column();
    venderCodeColumn.setEditable(false);
    venderCodeColumn.setModel("VENDER.VENDER_CODE");
    Column venderNameColumn = new Column();
    venderNameColumn.setEditable(false);
    venderNameColumn.setModel("VENDER.VENDER_NAME");
    Column mfrIdColumn = new Column();
    mfrIdColumn.setVisible(0);
    mfrIdColumn.setModel("PROD_CLS.MFR_ID");
    Column mfrCodeColumn = new Column();
    mfrCodeColumn.setEditable(false);
    mfrCodeColumn.setModel("MFR.MFR_CODE");
    Column mfrNameColumn = new Column();
    mfrNameColumn.setEditable(false);
    mfrNameColumn.setModel("MFR.MFR_NAME");
    Column prodIdColumn = new Column();
    prodIdColumn.setModel("BOX.PROD_ID");
    prodIdColumn.setVisible(0);
    Column prodCodeColumn = new Column();
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column egnStrColumn = new Column();
    egnStrColumn.setModel("BOX.EGN_STR");
    Column satIdColumn = new Column();
    satIdColumn.setModel("BOX.SAT_ID");
    satIdColumn.setVisible(0);
    Column satNumColumn = new Column();
    satNumColumn.setModel("SAT.SAT_NUM");
    Column boxStdIdColumn = new Column();
    boxStdIdColumn.setVisible(0);
    boxStdIdColumn.setModel("BOX.BOX_STD_ID");
    Column boxStdNameColumn = new Column();
    // BOX_STD_NAME is resolved from boxStandardDataSet by BOX_STD_ID. The combo at line 1049 edits
    // this column.
    boxStdNameColumn.setPickList(new PickListDescriptor(boxStandardDataSet,
        new String[]{"BOX_STD_ID"}, new String[]{"BOX_STD_NAME"}, new String[]{"BOX_STD_ID"}, "BOX_STD_NAME", true));
    boxStdNameColumn.setModel("BOX_STD.BOX_STD_NAME");
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpIdColumn.setVisible(0);
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("BOX.TTL_QTY");
    Column pckrIdColumn = new Column();
    pckrIdColumn.setModel("BXN.PCKR_ID");
    pckrIdColumn.setVisible(0);
    Column pckrNumColumn = new Column();
    pckrNumColumn.setModel("PCKR.PCKR_NUM");
    // The packer number pairs with clearButton at line 1137, which is bound to the same PCKR_NUM
    // column.
    pckrNumColumn.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
    pckrNumColumn.addColumnCustomEditListener(new MasterDataSetPckrNumColumnCustomEditListener());
    Column pckrNameColumn = new Column();
    pckrNameColumn.setModel("PCKR.PCKR_NAME");
    Column pckTimeColumn = new Column();
    pckTimeColumn.setModel("BXN.PCK_TIME");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("BXN.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column updTimeColumn = new Column();
    updTimeColumn.setModel("BOX.UPD_TIME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("BXN.OP_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("BXN.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
    effectiveDescColumn.setCalcType(3);
    Column progressColumn = new Column();
    progressColumn.setModel("BXN.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // PROGRESS_DESC comes from progressDataSet. The footer label at line 870 shows it.
    progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"PROGRESS"}, "DESCRIPTION", true));
    progressDescColumn.setCalcType(3);
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("BXN.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CANCELLED"}, "DESCRIPTION", true));
    cancelledDescColumn.setCalcType(3);
    Column remarksColumn = new Column();
    remarksColumn.setModel("BXN.REMARKS");
    // The edit listener is attached before setColumns and open, so it is already present for the
    // first edit of a master row.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("ARQ.TTL_QTY");
    // This column is renamed so it does not clash with the per-row TTL_QTY column of BOX.TTL_QTY
    // in the same data set.
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    // The null grouping sums TTL_QTY over every row of the master data set. For example, rows of
    // 12 and 8 give TTL_QTY_SUM = 20. An empty set gives no rows to add.
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    masterDataSet.setColumns(
      new Column[] {
        unitIdColumn, unitCodeColumn, unitNameColumn, bxnNumColumn, docDateColumn, warehIdColumn,
        warehNumColumn, warehNameColumn, locAdoptedColumn, locAdoptedDescColumn, locIdColumn, locNumColumn,
        boxCodeColumn, relDocTypeColumn, relDocTypeDescColumn, relDocUnitIdColumn, relDocUnitCodeColumn,
        relDocUnitNameColumn, relDocNumColumn, boxRsnColumn, boxRsnDescColumn, boxKindColumn,
        boxKindDescColumn, bxiEnabledColumn, uidEnabledColumn, uidEnabledDescColumn, boxStdIdColumn,
        boxStdNameColumn, boxProgColumn, prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
        uidAdoptedColumn, specGrpIdColumn, colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn,
        editionDescColumn, venderIdColumn, venderCodeColumn, venderNameColumn, mfrIdColumn, mfrCodeColumn,
        mfrNameColumn, egnStrColumn, satIdColumn, satNumColumn, prodIdColumn, prodCodeColumn, ttlQtyColumn,
        oprIdColumn, oprNumColumn, oprNameColumn, updTimeColumn, opTimeColumn, pckrIdColumn, pckrNumColumn,
        pckrNameColumn, pckTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn,
        progressDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn
      });
    // The master data set is opened only after its full column list is set. Columns added to the
    // array above must go in before this call.
    masterDataSet.open();

    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("BOX_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    // Custom editing must be switched on for the listener registered above to take effect on this
    // column.
    detailProdCodeColumn.setCustomEditable(true);
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setModel("PRODUCT.PROD_CLS_ID");
    detailProdClsIdColumn.setVisible(0);
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    // PROD_CLS_CODE stays custom-editable even though it is hidden, so it can still be edited
    // through code or other views.
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.setVisible(0);
    Column detailProdNameColumn = new Column();
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdNameColumn.setEditable(false);
    detailProdNameColumn.setDataType(16);
    Column detailUidAdoptedColumn = new Column();
    detailUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    detailUidAdoptedColumn.setEditable(false);
    detailUidAdoptedColumn.setVisible(0);
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);
    Column detailMfrIdColumn = new Column();
    detailMfrIdColumn.setVisible(0);
    detailMfrIdColumn.setModel("PROD_CLS.MFR_ID");
    Column detailMfrCodeColumn = new Column();
    detailMfrCodeColumn.setEditable(false);
    detailMfrCodeColumn.setModel("MFR.MFR_CODE");
    Column detailMfrNameColumn = new Column();
    detailMfrNameColumn.setEditable(false);
    detailMfrNameColumn.setModel("MFR.MFR_NAME");
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PROD_CLS.COLOR_ID");
    // A change to COLOR_ID is watched so that dependent values can react. The code and name pick
    // lists key on this column.
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    // Custom editing is enabled here because the box-item colour column delegates to this column's
    // editor.
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    detailColorCodeColumn.setCalcType(3);
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    detailColorNameColumn.setCalcType(3);
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    detailSpecCodeColumn.setCalcType(3);
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setCalcType(3);
    detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    detailSpecNameColumn.setCalcType(3);
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("BOX_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("BOX_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);
    Column detailQtyColumn = new Column();
    // Quantity changes are observed per row. The QTY_SUM aggregate follows the same QTY values.
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    detailQtyColumn.setModel("BOX_DTL.QTY");
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    // MAX_LINE_NUM holds the largest LINE_NUM across the detail rows, ignoring gaps. For example,
    // lines 1, 2 and 5 give 5.
    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setCalcType(2);
    // Scale 0 and precision 6 keep these maxima whole numbers of at most six digits.
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(10);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column maxRowNumColumn = new Column();
    maxRowNumColumn.setVisible(0);
    // MAX_ROW_NUM is the largest ROW_NUM across the detail rows. For example, rows 3 and 7 give 7.
    maxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    maxRowNumColumn.setCalcType(2);
    maxRowNumColumn.setScale(0);
    maxRowNumColumn.setPrecision(6);
    maxRowNumColumn.setDataType(10);
    maxRowNumColumn.setColumnName("MAX_ROW_NUM");
    Column qtySumColumn = new Column();
    qtySumColumn.setModel("BOX_DTL.QTY");
    // The aggregate is named QTY_SUM so it stays distinct from the per-row QTY column that shares
    // the BOX_DTL.QTY model.
    qtySumColumn.setColumnName("QTY_SUM");
    // QTY_SUM totals QTY over all detail rows. For example, 4 + 6 gives 10. This total is what the
    // summary label at line 859 displays.
    qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qtySumColumn.setCalcType(2);
    // The order of this array sets the order of the detail columns. The aggregate columns come
    // last.
    detailDataSet.setColumns(
      new Column[] {
        detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn, detailProdClsCodeColumn,
        detailProdNameColumn, detailUidAdoptedColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
        detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn,
        detailSpecCodeColumn, detailEditionColumn, detailEditionDescColumn, detailSpecNumColumn,
        detailSpecNameColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn, detailMfrIdColumn,
        detailMfrCodeColumn, detailMfrNameColumn, maxLineNumColumn, maxRowNumColumn, qtySumColumn
      });
    // The detail data set is opened before the navigation and edit listeners are attached, so
    // opening it does not reach them.
    detailDataSet.open();
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    bxiDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setVisible(0);
    bxiProdIdColumn.setModel("BOX_DTL.PROD_ID");
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setVisible(0);
    bxiProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    Column bxiProdClsCodeColumn = new Column();
    // The box-item product class code is custom-editable in the same way as its detail
    // counterpart.
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setEditable(false);
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column bxiUidAdoptedColumn = new Column();
    bxiUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    bxiUidAdoptedColumn.setEditable(false);
    bxiUidAdoptedColumn.setVisible(0);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setVisible(0);
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setVisible(0);
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column bxiColorIdColumn = new Column();
    // A change to the box-item COLOR_ID drives the colour code and name lookups defined below.
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setModel("BOX.COLOR_ID");
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCalcType(3);
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setCalcType(3);
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setVisible(0);
    bxiEgnStrColumn.setModel("EGN_TBL.EGN_STR");
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setVisible(0);
    bxiSatIdColumn.setModel("BOX.SAT_ID");
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet,
        new String[]{"SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setVisible(0);
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column bxiSpecCodeColumn = new Column();
    bxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    bxiSpecCodeColumn.setVisible(0);
    bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    bxiSpecCodeColumn.setCalcType(3);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setCalcType(3);
    Column bxiSpecNameColumn = new Column();
    bxiSpecNameColumn.setEditable(false);
    bxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiSpecNameColumn.setCalcType(3);
    Column bxiQtyColumn = new Column();
    // A change to a box-item quantity is observed here.
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    bxiDataSet.setColumns(
      new Column[] {
        bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn,
        bxiUidAdoptedColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn,
        bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn, bxiSatIdColumn,
        bxiSatNumColumn, bxiSatNameColumn, bxiUnitCodeColumn, bxiUnitNameColumn, bxiUnitQtyColumn,
        bxiSpecIdColumn, bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn, bxiQtyColumn
      });
    bxiDataSet.open();

    // The box-item grid is bound to this TdDataSet wrapper rather than to bxiDataSet directly. Its
    // key, load and edit listeners therefore handle what the grid edits.
    auxTdDataSet = new TdDataSet();
    auxTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    auxTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    auxTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    auxTdDataSet.addEditListener(new BxiTdDataSetEditListener());
    // The listeners above are attached before the wrapped data set is set, so they are present
    // when bxiDataSet is first linked.
    auxTdDataSet.setDataSet(bxiDataSet);

    uidDataSet = new StorageDataSet();
    // The edit listener is registered before the insert and update flags are set and before the
    // set is opened.
    uidDataSet.addEditListener(new UidDataSetEditListener());
    // The UID grid accepts neither inserts nor updates. Its rows can change only through the
    // delete and clear actions on its tool bar.
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column uidProdUidColumn = new Column();
    uidProdUidColumn.setModel("BOX_UID.PROD_UID");
    Column uidProdIdColumn = new Column();
    uidProdIdColumn.setModel("BOX_UID.PROD_ID");
    uidProdIdColumn.setVisible(0);
    uidDataSet.setColumns(new Column[] { uidProdUidColumn, uidProdIdColumn });
    uidDataSet.open();
    // The window title is taken from the data model's caption for BXN.
    setTitle(DataModel.getDefault().getCaption("BXN"));
    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout summaryLayout = new GridBagLayout();
    summaryLayout.rowHeights = new int[] { 5, 5, 5 };
    // These 5-pixel entries act as minimum widths. Components sit in the odd cells, and the even
    // cells serve as gaps.
    summaryLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    detailSummaryExtendedPanel.setLayout(summaryLayout);
    formPane.setResizeWeight(0);

    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    masterLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
    masterPanel.setLayout(masterLayout);
    // The list pane is sized in row heights, so it scales with the font. For example, a 16-pixel
    // row gives a preferred size of 192 by 160.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

    GridBagLayout footerLayout = new GridBagLayout();
    // Zero entries let the label and value cells shrink to their content, while the 5-pixel
    // entries remain spacers.
    footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(footerLayout);
    // The detail pane is 32 rows wide and 12 rows high. For example, a 16-pixel row gives 512 by
    // 192. The box-item and UID panes use the same proportions.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 12));

    // The confirm action gets its own menu item here. Line 764 builds a second item named
    // confirmMenuItem that runs packAction instead.
    confirmMenuItem2 = new JMenuItem();
    confirmMenuItem2.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem2);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    // The separators split the extension menu into three groups: confirm and redo, abolish, and
    // pack.
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(packAction);
    extOpMenu.add(confirmMenuItem);
    bxnNumLabel = new JLabel();
    bxnNumLabel.setText(DataModel.getDefault().getLabel("BXN.BXN_NUM"));
    masterPanel.add(bxnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxnNumField = new JdbTextField();
    bxnNumField.setDataSet(masterDataSet);
    bxnNumField.setEditable(false);
    bxnNumField.setColumnName("BXN_NUM");
    masterPanel.add(bxnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("BXN.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxRsnLabel = new JLabel();
    boxRsnLabel.setForeground(SystemColor.activeCaption);
    boxRsnLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_RSN"));
    masterPanel.add(boxRsnLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxRsnCombo = new JdbComboBox();
    boxRsnCombo.setDataSet(masterDataSet);
    // The empty prototype keeps the combo's preferred width independent of its longest entry. The
    // grid fill then sets the width.
    boxRsnCombo.setPrototypeDisplayValue("");
    boxRsnCombo.setColumnName("BOX_RSN_DESC");
    masterPanel.add(boxRsnCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locNumLabel = new JLabel();
    locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    masterPanel.add(locNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerLabel = new JLabel();
    footerLabel.setForeground(SystemColor.activeCaption);
    footerLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    masterPanel.add(footerLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    footerPanel = new JPanel();
    footerPanel.setLayout(new BorderLayout());
    masterPanel.add(footerPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    footerPanel.add(warehNumField);
    actionButton = new JdbButton();
    actionButton.setDataSet(masterDataSet);
    actionButton.setColumnName("WAREH_NUM");
    actionButton.setMargin(new Insets(0, 0, 0, 0));
    // The find icon is loaded through the class loader from the workbench resources path. The same
    // image is used on all four lookup buttons.
    actionButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    footerPanel.add(actionButton, BorderLayout.EAST);
    noLabel = new JLabel();
    noLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(noLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    noField = new JdbTextField();
    noField.setDataSet(masterDataSet);
    noField.setColumnName("WAREH_NAME");
    noField.setEditable(false);
    masterPanel.add(noField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);
    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);
    spreadCheckBox = new JCheckBox();
    // The spread check box uses an action listener, while the other two check boxes use item
    // listeners.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(bottomPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    bottomPanel.add(pssInfoPanel, BorderLayout.NORTH);
    // The assistance info panel starts hidden and is shown through the assistance info check box.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    bottomPanel.add(productInputPanel, BorderLayout.SOUTH);
    // The product input panel starts hidden and is shown through the assistance input check box.
    productInputPanel.setVisible(false);
    approvedCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(approvedCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    approvedCaptionLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
    approvedLabel = new JdbLabel();
    approvedLabel.setDataSet(detailDataSet);
    approvedLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(approvedLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryFillerPanel = new JPanel();
    // The filler takes all extra horizontal space (weightx 1), which keeps the total label at the
    // left.
    detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerWestPanel = new JPanel();
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    checkedLabel = new JdbLabel();
    footerWestPanel.add(checkedLabel);
    checkedLabel.setDataSet(masterDataSet);
    checkedLabel.setColumnName("PROGRESS_DESC");
    cancelledLabel = new JLabel();
    // The cancelled caption is always red. Its visibility is handled elsewhere, not in this setup.
    cancelledLabel.setForeground(SystemColor.RED);
    footerWestPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("BXN.CANCELLED"));
    detailPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] { 5, 5, 5 };
    gridBagLayout1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
    detailPanel.setLayout(gridBagLayout1);
    formFooterPanel.add(detailPanel, BorderLayout.EAST);
    createdCaptionLabel = new JLabel();
    detailPanel.add(createdCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    createdCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    createdLabel = new JdbLabel();
    createdLabel.setDataSet(masterDataSet);
    createdLabel.setColumnName("OPR_NUM");
    detailPanel.add(createdLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    modifiedLabel = new JdbLabel();
    detailPanel.add(modifiedLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    modifiedLabel.setDataSet(masterDataSet);
    modifiedLabel.setColumnName("OPR_NAME");
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
    // The tool bar title is formatted from the TOOL_BAR_OF caption with BXI as its argument.
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiAddButton = new JButton();
    bxiAddButton.setAction(bxiNewAction);
    // The text is cleared after setAction because setAction copies the action's name onto the
    // button. Clearing it first would be overwritten, and the button would show text instead of
    // only its icon.
    bxiAddButton.setText("");
    bxiToolBar.add(bxiAddButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);
    bxiScrollPane = new TableScrollPane();
    bxiPanel.add(bxiScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    bxiScrollPane.setViewportView(bxiTable);
    bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 12));
    // The table is bound to the wrapper, not to bxiDataSet, so edits pass through the wrapper's
    // listeners.
    bxiTable.setDataSet(auxTdDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
    panel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    panel.setLayout(gridBagLayout3);
    bxiSouthPanel.add(panel, BorderLayout.WEST);
    bxiHolderPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
    bxiHolderPanel.setLayout(gridBagLayout2);
    bxiSouthPanel.add(bxiHolderPanel, BorderLayout.EAST);
    bxiCaptionLabel = new JLabel();
    bxiCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiHolderPanel.add(bxiCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiLabel = new JLabel();
    // The count starts at "0". Nothing in this setup binds it to the data set.
    bxiLabel.setText("0");
    bxiHolderPanel.add(bxiLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    // The box-item input panel starts hidden and is toggled by BxiAssisInputCheckItemListener.
    productBxiInputPanel.setVisible(false);
    rowPanel = new JPanel();
    rowPanel.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("UID")), null, rowPanel, null);
    toolBar = new JToolBar();
    rowPanel.add(toolBar, BorderLayout.NORTH);
    deleteButton = new JButton();
    deleteButton.setAction(uidDeleteAction);
    deleteButton.setText("");
    toolBar.add(deleteButton);
    addButton = new JButton();
    // Despite its name, addButton runs the UID clear action. The UID tool bar has only delete and
    // clear actions.
    addButton.setAction(uidClearAction);
    addButton.setText("");
    toolBar.add(addButton);
    itemScrollPane = new TableScrollPane();
    rowPanel.add(itemScrollPane, BorderLayout.CENTER);
    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    itemScrollPane.setViewportView(uidTable);
    itemScrollPane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32, uidTable.getRowHeight() * 12));
    sidePanel = new JPanel();
    sidePanel.setLayout(new BorderLayout());
    rowPanel.add(sidePanel, BorderLayout.PAGE_END);
    rowCountPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5 };
    rowCountPanel.setLayout(gridBagLayout4);
    sidePanel.add(rowCountPanel, BorderLayout.EAST);
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountPanel.add(codeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rowCountValueLabel = new JLabel();
    // The row count also starts at "0" and is not bound to uidDataSet here.
    rowCountValueLabel.setText("0");
    rowCountPanel.add(rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7 };
    gridBagLayout5.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    basicInfoPanel.setLayout(gridBagLayout5);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    lineCountLabel = new JLabel();
    // Despite its name, this label shows the related document type caption.
    lineCountLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_TYPE"));
    basicInfoPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    relDocTypeComboBox = new JdbComboBox();
    relDocTypeComboBox.setDataSet(masterDataSet);
    relDocTypeComboBox.setPrototypeDisplayValue("");
    relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
    basicInfoPanel.add(relDocTypeComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_NUM"));
    basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    linePanel = new JPanel();
    linePanel.setLayout(new BorderLayout());
    basicInfoPanel.add(linePanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    relDocNumField = new JdbTextField();
    relDocNumField.setDataSet(masterDataSet);
    relDocNumField.setColumnName("REL_DOC_NUM");
    // Mouse events on the related document number field go to RelDocNumMouseListener.
    relDocNumField.addMouseListener(new RelDocNumMouseListener());
    linePanel.add(relDocNumField);
    bxiButton = new JdbButton();
    bxiButton.setDataSet(masterDataSet);
    bxiButton.setColumnName("REL_DOC_NUM");
    bxiButton.setMargin(new Insets(0, 0, 0, 0));
    bxiButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    linePanel.add(bxiButton, BorderLayout.EAST);
    boxStdNameLabel = new JLabel();
    boxStdNameLabel.setText(DataModel.getDefault().getLabel("BOX_STD.BOX_STD_NAME"));
    basicInfoPanel.add(boxStdNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodClsCodeLabel = new JLabel();
    prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    basicInfoPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    prodClsCodeField = new JdbTextField();
    prodClsCodeField.setEditable(false);
    prodClsCodeField.setDataSet(masterDataSet);
    prodClsCodeField.setColumnName("PROD_CLS_CODE");
    basicInfoPanel.add(prodClsCodeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    prodNameLabel = new JLabel();
    prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
    basicInfoPanel.add(prodNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodNameField = new JdbTextField();
    prodNameField.setDataSet(masterDataSet);
    prodNameField.setColumnName("PROD_NAME");
    prodNameField.setEditable(false);
    // The product name spans four grid columns, 5 through 8, so it lines up under the
    // standard-name combo.
    basicInfoPanel.add(prodNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxStdNameCombo = new JdbComboBox();
    boxStdNameCombo.setDataSet(masterDataSet);
    boxStdNameCombo.setColumnName("BOX_STD_NAME");
    boxStdNameCombo.setPrototypeDisplayValue("");
    // This combo is anchored to SOUTH, unlike its neighbours, so it sits at the bottom of its
    // cell.
    basicInfoPanel.add(boxStdNameCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    colorCodeLabel = new JLabel();
    colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));
    basicInfoPanel.add(colorCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    colorCodeField = new JdbTextField();
    colorCodeField.setDataSet(masterDataSet);
    colorCodeField.setColumnName("COLOR_CODE");
    colorCodeField.setEditable(false);
    basicInfoPanel.add(colorCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    colorNameLabel = new JLabel();
    colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
    basicInfoPanel.add(colorNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    colorNameField = new JdbTextField();
    colorNameField.setDataSet(masterDataSet);
    colorNameField.setColumnName("COLOR_NAME");
    colorNameField.setEditable(false);
    basicInfoPanel.add(colorNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().getLabel("BOX.EDITION"));
    basicInfoPanel.add(editionLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    editionDescField = new JdbTextField();
    editionDescField.setEditable(false);
    editionDescField.setDataSet(masterDataSet);
    editionDescField.setColumnName("EDITION_DESC");
    basicInfoPanel.add(editionDescField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pageLabel = new JLabel();
    pageLabel.setText(DataModel.getDefault().getLabel("SAT.SAT_NUM"));
    basicInfoPanel.add(pageLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ledgerField = new JdbTextField();
    ledgerField.setDataSet(masterDataSet);
    ledgerField.setColumnName("SAT_NUM");
    ledgerField.setEditable(false);
    basicInfoPanel.add(ledgerField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    egnStrLabel = new JLabel();
    egnStrLabel.setText(DataModel.getDefault().getLabel("BOX.EGN_STR"));
    basicInfoPanel.add(egnStrLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    descriptionTextField = new JdbTextField();
    descriptionTextField.setDataSet(masterDataSet);
    descriptionTextField.setEditable(false);
    descriptionTextField.setColumnName("EGN_STR");
    basicInfoPanel.add(descriptionTextField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    lengthLabel = new JLabel();
    lengthLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
    basicInfoPanel.add(lengthLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    lengthField = new JdbTextField();
    lengthField.setDataSet(masterDataSet);
    lengthField.setColumnName("PROD_CODE");
    lengthField.setEditable(false);
    basicInfoPanel.add(lengthField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicTtlQtyLabel = new JLabel();
    basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
    basicInfoPanel.add(basicTtlQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    serialField = new JdbTextField();
    serialField.setEditable(false);
    serialField.setDataSet(masterDataSet);
    serialField.setColumnName("TTL_QTY");
    basicInfoPanel.add(serialField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    label = new JLabel();
    label.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NUM"));
    basicInfoPanel.add(label, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(buttonPanel, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pckrNumField = new JdbTextField();
    pckrNumField.setDataSet(masterDataSet);
    pckrNumField.setColumnName("PCKR_NUM");
    buttonPanel.add(pckrNumField);
    clearButton = new JdbButton();
    clearButton.setDataSet(masterDataSet);
    clearButton.setColumnName("PCKR_NUM");
    clearButton.setMargin(new Insets(0, 0, 0, 0));
    clearButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    buttonPanel.add(clearButton, BorderLayout.EAST);
    deliveryLabel = new JLabel();
    deliveryLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NAME"));
    basicInfoPanel.add(deliveryLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    deliveryField = new JdbTextField();
    deliveryField.setDataSet(masterDataSet);
    deliveryField.setColumnName("PCKR_NAME");
    deliveryField.setEditable(false);
    basicInfoPanel.add(deliveryField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    brandLabel = new JLabel();
    brandLabel.setText(DataModel.getDefault().getLabel("BXN.PCK_TIME"));
    basicInfoPanel.add(brandLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    brandField = new JdbTextField();
    brandField.setEditable(false);
    brandField.setDataSet(masterDataSet);
    brandField.setColumnName("PCK_TIME");
    basicInfoPanel.add(brandField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    codeCaptionLabel = new JLabel();
    codeCaptionLabel.setText(DataModel.getDefault().getLabel("BXN.OP_TIME"));
    basicInfoPanel.add(codeCaptionLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    codeField = new JdbTextField();
    codeField.setEditable(false);
    codeField.setDataSet(masterDataSet);
    codeField.setColumnName("OP_TIME");
    basicInfoPanel.add(codeField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicFillerPanel = new JPanel();
    // The filler takes all extra vertical space (weighty 1), which keeps the basic info rows at
    // the top of the tab.
    basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    infoLabel = new JdbLabel();
    // "0" is shown until the bound data set supplies TTL_QTY_SUM.
    infoLabel.setText("0");
    infoLabel.setDataSet(masterDataSet);
    infoLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(infoLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    // The footer filler pushes the total quantity pair to the left.
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5 };
    controlInfoPanel.setLayout(gridBagLayout6);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
    bxiCountLabel = new JLabel();
    bxiCountLabel.setForeground(SystemColor.activeCaption);
    // The caption comes from DAN.LOC_ADOPTED, while the field beside it shows this form's
    // LOC_ADOPTED_DESC.
    bxiCountLabel.setText(DataModel.getDefault().getLabel("DAN.LOC_ADOPTED"));
    controlInfoPanel.add(bxiCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountField = new JdbTextField();
    bxiCountField.setEditable(false);
    bxiCountField.setDataSet(masterDataSet);
    // Eighteen text columns give the location-adopted field a fixed preferred width.
    bxiCountField.setColumns(18);
    bxiCountField.setColumnName("LOC_ADOPTED_DESC");
    controlInfoPanel.add(bxiCountField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout());
    // The empty control panel absorbs the remaining space in both directions, which keeps the
    // field at the top left.
    controlInfoPanel.add(controlPanel, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    notePanel = new JPanel();
    notePanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXN.REMARKS"), null, notePanel, null);
    noteScrollPane = new JScrollPane();
    notePanel.add(noteScrollPane);
    noteArea = new JdbTextArea();
    noteArea.setDataSet(masterDataSet);
    noteArea.setColumnName("REMARKS");
    noteScrollPane.setViewportView(noteArea);

    // This TdDataSet receives only key validation and navigation listeners here. Unlike
    // auxTdDataSet, it is not wrapped around a data set in this method.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());

    locNumPanel = new JPanel();
    locNumPanel.setLayout(new BorderLayout());
    // The location field is placed in masterPanel cell (8, 2), beside the location label at line
    // 800.
    masterPanel.add(locNumPanel, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locNumField = new JdbTextField();
    locNumField.setDataSet(masterDataSet);
    locNumField.setColumnName("LOC_NUM");
    locNumPanel.add(locNumField);
    locButton = new JdbButton();
    locButton.setDataSet(masterDataSet);
    locButton.setColumnName("LOC_NUM");
    locButton.setMargin(new Insets(0, 0, 0, 0));
    locButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    locNumPanel.add(locButton, BorderLayout.EAST);
    amountLabel = new JLabel();
    amountLabel.setForeground(SystemColor.activeCaption);
    amountLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_KIND"));
    masterPanel.add(amountLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxKindCombo = new JdbComboBox();
    boxKindCombo.setDataSet(masterDataSet);
    boxKindCombo.setColumnName("BOX_KIND_DESC");
    boxKindCombo.setPrototypeDisplayValue("");
    // The box kind combo edits the hidden BOX_KIND through BOX_KIND_DESC.
    masterPanel.add(boxKindCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    typeLabel = new JLabel();
    typeLabel.setForeground(SystemColor.activeCaption);
    typeLabel.setText(DataModel.getDefault().getLabel("BOX.UID_ENABLED"));
    masterPanel.add(typeLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    typeComboBox = new JdbComboBox();
    typeComboBox.setDataSet(masterDataSet);
    // The type combo edits the hidden UID_ENABLED through its description column.
    typeComboBox.setColumnName("UID_ENABLED_DESC");
    typeComboBox.setPrototypeDisplayValue("");
    masterPanel.add(typeComboBox, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxCodeLabel = new JLabel();
    boxCodeLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_CODE"));
    masterPanel.add(boxCodeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    amountField = new JdbTextField();
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("BOX_CODE");
    masterPanel.add(amountField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

}
