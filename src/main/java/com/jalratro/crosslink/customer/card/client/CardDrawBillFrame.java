/*
 * Runs the window for the CDB document, where master rows carry an owning unit, a hold unit, a
 * shop, par value, totals and a workflow state (PROGRESS, SUSPENDED, CANCELLED), and detail rows
 * carry card-number ranges. initComponents defines the columns of the inherited master and detail
 * datasets and lays out the bound fields, menus and footers. prepareData and prepared fill the
 * code lookups, and checkPrivileges, showStatus and showRowStatus turn the eight workflow actions
 * on or off for the selected rows. Each action goes through runWorkerAction, which calls the
 * same-named CardDrawBill method on a remote stub and reloads the returned entities into their
 * rows. Column listeners turn typed or picked hold unit codes and shop numbers into ids and names;
 * the picker and validator of each column share a cached Record field.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.CardDrawBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.CodeInRangeGenerator;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Relies on members inherited from MasterDetailFrame (masterDataSet, detailDataSet, listTable,
 * detailTable, worker, masterLoading, the panels and menus) and overrides its hooks to supply the
 * CDB-specific columns, lookups, privileges and checks.
 */
public class CardDrawBillFrame extends MasterDetailFrame {
  /**
   * Loaded from the "Res" bundle in this class's package; in this class it supplies only the
   * message for a malformed card range in validateDetail.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CardDrawBillFrame.class.getPackage().getName() + ".Res");

  //visual components
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlParValLabel;
  private JdbTextField ttlParValField;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField cdbNumField;
  private JLabel cdbNumLabel;
  private JPanel basicInfoPanel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea = new JdbTextArea();
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField execTimeField;
  private JLabel execTimeLabel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JPanel spacerPanel;
  private JPanel footerEastPanel;
  private JPanel footerWestPanel;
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
  private JPanel detailFooterNorthPanel;
  private JLabel parValLabel;
  private JdbTextField parValField;
  private JLabel extrLabel;
  private JdbLabel extrNameLabel;

  /**
   * Lookup rows with CODE and DESCRIPTION columns, shared by the three pick lists for EFFECTIVE,
   * SUSPENDED and CANCELLED. It is created empty in initComponents and filled in prepared.
   */
  private StorageDataSet boolCodeSet;
  /**
   * Lookup rows for PROGRESS codes, filled in prepared from the CDB_PROG code set.
   */
  private StorageDataSet progressCodeSet;
  /**
   * Shop unit picked in the SHOP_NUM dialog. The SHOP_NUM validator reads it to skip a second
   * lookup and then sets it back to null, so each record serves only one validation.
   */
  private Record shopRecord;
  /**
   * Hold unit last picked or looked up. Unlike shopRecord it is kept after validation, so typing
   * the same code again reuses it without a lookup.
   */
  private Record holdUnitRecord;
  /**
   * Set when a newly chosen hold unit differs from the one shown; the hold unit validator then
   * clears SHOP_NUM, because a shop is picked under its hold unit.
   */
  private boolean holdUnitChanged = false;
  private JPanel footerFillerPanel;
  private JdbLabel ttlParValSumLabel;
  private JLabel footerTtlParValLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  /**
   * Number of days the document filter covers by default. -1 means the parameter was missing or
   * not numeric, and initializeFilter then leaves the dates alone.
   */
  private int docFilterDays = -1;

  //event adapters
  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * A new master row starts owned by the logged-in owner, whose id, code and name are read from
     * the consumer environment.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }
  }

  //constructor
  public CardDrawBillFrame() {
    setBounds(0, 0, 730, 660);
    // Any failure while building the components is printed and swallowed, so the frame is still
    // constructed even if only part of it was built.
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    // Registered after initComponents has defined and opened the master columns, so the UNIT_*
    // columns that inserted() writes already exist.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  //private methods
  private void initComponents() throws Exception {
    // Both lookup sets must exist before the pick lists below are built on them, even though their
    // rows are only loaded later in prepared.
    boolCodeSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setVisible(0);
    // Each column takes its type and caption from a model field named "TABLE.FIELD"; the master
    // dataset ends up with one column per entry in the array passed to setColumns below.
    column1.setModel("CDB.UNIT_ID");
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_CODE");
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_NAME");
    Column column4 = new Column();
    column4.setModel("CDB.CDB_NUM");
    Column column5 = new Column();
    column5.setModel("CDB.DOC_DATE");
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("CDB.HOLD_UNIT_ID");
    Column column7 = new Column();
    // The hold unit code has two listeners: the custom-edit one opens a selection dialog, and the
    // change one validates the final value and fills HOLD_UNIT_ID and HOLD_UNIT_NAME.
    column7.addColumnChangeListener(new MasterDataSetHoldUnitCodeColumnChangeListener());
    column7.addColumnCustomEditListener(new MasterDataSetHoldUnitCodeColumnCustomEditListener());
    column7.setWidth(12);
    column7.setModel("HOLD_UNIT.HOLD_UNIT_CODE");
    Column column8 = new Column();
    column8.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("CDB.SHOP_ID");
    Column column10 = new Column();
    // Same pairing for the shop number: a dialog to pick a shop, and a validator that resolves
    // SHOP_ID and SHOP_NAME.
    column10.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
    column10.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
    column10.setModel("SHOP.SHOP_NUM");
    Column column11 = new Column();
    column11.setModel("SHOP.SHOP_NAME");
    Column column12 = new Column();
    column12.setModel("CDB.PAR_VAL");
    Column column13 = new Column();
    column13.setModel("CDB.TTL_QTY");
    Column ttlParValColumn = new Column();
    ttlParValColumn.setModel("CDB.TTL_PAR_VAL");
    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("CDB.OPR_ID");
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column column14 = new Column();
    column14.setModel("OPR.OPR_NAME");
    Column column15 = new Column();
    column15.setModel("CDB.OP_TIME");
    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("CDB.CHKR_ID");
    Column column17 = new Column();
    column17.setModel("CHKR.CHKR_NUM");
    Column column18 = new Column();
    column18.setModel("CHKR.CHKR_NAME");
    Column column19 = new Column();
    column19.setModel("CDB.CHK_TIME");
    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("CDB.EXTR_ID");
    Column column21 = new Column();
    column21.setModel("EXTR.EXTR_NUM");
    Column column22 = new Column();
    column22.setModel("EXTR.EXTR_NAME");
    Column column23 = new Column();
    column23.setModel("CDB.EXEC_TIME");
    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("CDB.EFFECTIVE");
    Column column25 = new Column();
    // Lookup column: for the row in boolCodeSet whose CODE equals this row's EFFECTIVE, it shows
    // that entry's DESCRIPTION as EFFECTIVE_DESC. The other *_DESC columns below follow the same
    // pattern.
    column25.setPickList(new PickListDescriptor(boolCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
        "DESCRIPTION", true));
    column25.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column column26 = new Column();
    column26.setVisible(0);
    column26.setModel("CDB.PROGRESS");
    Column column27 = new Column();
    // PROGRESS is shown through the separate progressCodeSet, because its codes are not boolean.
    column27.setPickList(new PickListDescriptor(progressCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
        "DESCRIPTION", true));
    column27.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("CDB.SUSPENDED");
    Column column29 = new Column();
    column29.setPickList(new PickListDescriptor(boolCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},
        "DESCRIPTION", true));
    column29.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column column30 = new Column();
    column30.setVisible(0);
    column30.setModel("CDB.CANCELLED");
    Column column31 = new Column();
    column31.setPickList(new PickListDescriptor(boolCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},
        "DESCRIPTION", true));
    column31.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column column32 = new Column();
    column32.setModel("CDB.REMARKS");
    Column column33 = new Column();
    column33.setModel("CDB.TTL_QTY");
    column33.setColumnName("TTL_QTY_SUM");
    // Aggregate with no grouping columns, so TTL_QTY_SUM holds one sum of TTL_QTY over every
    // master row; the footer label shows it.
    column33.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column33.setCalcType(2);
    Column column34 = new Column();
    column34.setModel("CDB.TTL_PAR_VAL");
    column34.setColumnName("TTL_PAR_VAL_SUM");
    // Same single sum for TTL_PAR_VAL, shown as TTL_PAR_VAL_SUM in the footer.
    column34.setAgg(new AggDescriptor(null, "TTL_PAR_VAL", new SumAggOperator()));
    column34.setCalcType(2);
    masterDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6, column7, column8,
        column9, column10, column11, column12, column13, ttlParValColumn, oprIdColumn, oprNumColumn, column14, column15, column16,
        column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27,
        column28, column29, column30, column31, column32, column33, column34});
    // The dataset is opened only after all columns are set, so the widgets bound later find their
    // columns.
    masterDataSet.open();
    Column fromCardNumColumn = new Column();
    // FROM_CARD_NUM and TO_CARD_NUM are both upper-cased on entry, because the range comparison
    // in validateDetail is case-sensitive.
    fromCardNumColumn.setCharacterCase(CharacterCase.upperCase);
    // Both range columns get the activeCaption header colour, which marks them apart from the
    // other detail columns.
    fromCardNumColumn.setHeaderForeground(SystemColor.activeCaption);
    fromCardNumColumn.setModel("CDB_DTL.FROM_CARD_NUM");
    Column toCardNumColumn = new Column();
    toCardNumColumn.setCharacterCase(CharacterCase.upperCase);
    toCardNumColumn.setHeaderForeground(SystemColor.activeCaption);
    toCardNumColumn.setModel("CDB_DTL.TO_CARD_NUM");
    Column lineNumColumn = new Column();
    lineNumColumn.setVisible(0);
    lineNumColumn.setModel("CDB_DTL.LINE_NUM");
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    // Keeps the largest LINE_NUM over all detail rows as an integer value (scale 0, precision 6).
    // validateDetail adds one to it to number a new line.
    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column qtyColumn = new Column();
    // Not editable because validateDetail always derives QTY from the card range.
    qtyColumn.setEditable(false);
    qtyColumn.setModel("CDB_DTL.QTY");
    Column remarksColumn = new Column();
    remarksColumn.setModel("CDB_DTL.REMARKS");
    // The detail dataset is opened after its columns are set, like the master above.
    detailDataSet.setColumns(new Column[] {fromCardNumColumn, toCardNumColumn, lineNumColumn, maxLineNumColumn, qtyColumn, remarksColumn});
    detailDataSet.open();
    // Gives the master list and the detail area equal shares of extra space when the split pane is
    // resized.
    mainPane.setResizeWeight(0.5);
    setTitle(DataModel.getDefault().getCaption("CDB"));
    // Sizes are in row-height units: with a row height of 16 pixels the list asks for 192 by 160
    // and the detail table for 400 by 208.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
        detailTable.getRowHeight() * 13));
    // In these arrays the zero entries let content decide the size, and the 5-pixel entries make
    // gutters: rows 1, 3 and 5 and columns 0, 3, 6 and 9 are spacing, with label and field pairs
    // in columns 1-2, 4-5 and 7-8.
    GridBagLayout layout1 = new GridBagLayout();
    int[] rowHeights1 = new int[6];
    rowHeights1[1] = 5;
    rowHeights1[3] = 5;
    rowHeights1[5] = 5;
    layout1.rowHeights = rowHeights1;
    int[] columnWidths1 = new int[10];
    columnWidths1[0] = 5;
    columnWidths1[3] = 5;
    columnWidths1[6] = 5;
    columnWidths1[9] = 5;
    layout1.columnWidths = columnWidths1;
    masterPanel.setLayout(layout1);
    cdbNumLabel = new JLabel();
    masterPanel.add(cdbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cdbNumLabel.setText(DataModel.getDefault().getLabel("CDB.CDB_NUM"));
    cdbNumField = new JdbTextField();
    cdbNumField.setDataSet(masterDataSet);
    // Read-only here. prepareData also records this field in masterComponents, together with the
    // DOC_NUMBER_EDITABLE setting for CDB.
    cdbNumField.setEditable(false);
    cdbNumField.setColumns(8);
    cdbNumField.setColumnName("CDB_NUM");
    masterPanel.add(cdbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("CDB.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    parValLabel = new JLabel();
    parValLabel.setText(DataModel.getDefault().getLabel("CDB.PAR_VAL"));
    masterPanel.add(parValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    parValField = new JdbTextField();
    parValField.setDataSet(masterDataSet);
    parValField.setColumnName("PAR_VAL");
    parValField.setColumns(8);
    masterPanel.add(parValField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JLabel label2 = new JLabel();
    label2.setText(DataModel.getDefault().getLabel("HOLD_UNIT.HOLD_UNIT_CODE"));
    // Assigned to a field declared further down. Those fields have no initializer, so the value
    // set here during construction is not overwritten.
    holdUnitCodeLabel = label2;
    masterPanel.add(label2, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JPanel panel1 = new JPanel();
    BorderLayout border1 = new BorderLayout();
    holdUnitPanel = panel1;
    holdUnitPanel.setLayout(border1);
    masterPanel.add(holdUnitPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JdbTextField jdbtextfield1 = new JdbTextField();
    jdbtextfield1.setColumns(8);
    holdUnitCodeField = jdbtextfield1;
    holdUnitCodeField.setDataSet(masterDataSet);
    holdUnitCodeField.setColumnName("HOLD_UNIT_CODE");
    holdUnitPanel.add(holdUnitCodeField);
    // The button is bound to the same HOLD_UNIT_CODE column as the text field beside it and sits
    // at its east edge in the border layout.
    JdbButton jdbbutton1 = new JdbButton();
    jdbbutton1.setDataSet(masterDataSet);
    jdbbutton1.setColumnName("HOLD_UNIT_CODE");
    jdbbutton1.setMargin(new Insets(0, 0, 0, 0));
    jdbbutton1.setIcon(new ImageIcon(getClass().getClassLoader()
             .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    holdUnitFindButton = jdbbutton1;
    holdUnitPanel.add(holdUnitFindButton, BorderLayout.EAST);
    JLabel label3 = new JLabel();
    label3.setText(DataModel.getDefault().getLabel("HOLD_UNIT.HOLD_UNIT_NAME"));
    holdUnitNameLabel = label3;
    masterPanel.add(holdUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbTextField jdbtextfield2 = new JdbTextField();
    jdbtextfield2.setEditable(false);
    holdUnitNameField = jdbtextfield2;
    holdUnitNameField.setDataSet(masterDataSet);
    holdUnitNameField.setColumnName("HOLD_UNIT_NAME");
    // Spans four grid columns (5 to 8), so the name runs under both the date and par value pairs
    // of the row above.
    masterPanel.add(holdUnitNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JLabel label4 = new JLabel();
    label4.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopNumLabel = label4;
    masterPanel.add(shopNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JPanel panel3 = new JPanel();
    panel3.setLayout(new BorderLayout());
    shopPanel = panel3;
    masterPanel.add(shopPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    JdbTextField jdbtextfield4 = new JdbTextField();
    jdbtextfield4.setColumns(8);
    shopNumField = jdbtextfield4;
    shopNumField.setDataSet(masterDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopPanel.add(shopNumField);
    JdbButton jdbbutton4 = new JdbButton();
    jdbbutton4.setDataSet(masterDataSet);
    jdbbutton4.setColumnName("SHOP_NUM");
    jdbbutton4.setMargin(new Insets(0, 0, 0, 0));
    jdbbutton4.setIcon(new ImageIcon(getClass().getClassLoader()
             .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    shopFindButton = jdbbutton4;
    shopPanel.add(shopFindButton, BorderLayout.EAST);
    JLabel label5 = new JLabel();
    label5.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopNameLabel = label5;
    masterPanel.add(shopNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbTextField jdbtextfield6 = new JdbTextField();
    shopNameField = jdbtextfield6;
    shopNameField.setDataSet(masterDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    masterPanel.add(shopNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout layout2 = new GridBagLayout();
    // Rows 0, 2 and 4 are gutters and content sits in rows 1 and 3. A column width is only a
    // minimum, so columns 7 and 8 still grow to fit the execution time label and field.
    int[] rowHeights2 = new int[5];
    rowHeights2[0] = 5;
    rowHeights2[2] = 5;
    rowHeights2[4] = 5;
    layout2.rowHeights = rowHeights2;
    int[] columnWidths2 = new int[10];
    columnWidths2[0] = 5;
    columnWidths2[3] = 5;
    columnWidths2[6] = 5;
    columnWidths2[7] = 5;
    columnWidths2[8] = 5;
    columnWidths2[9] = 5;
    layout2.columnWidths = columnWidths2;
    basicInfoPanel.setLayout(layout2);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("CDB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlParValLabel = new JLabel();
    ttlParValLabel.setText(DataModel.getDefault().getLabel("CDB.TTL_PAR_VAL"));
    basicInfoPanel.add(ttlParValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlParValField = new JdbTextField();
    ttlParValField.setDataSet(masterDataSet);
    ttlParValField.setColumnName("TTL_PAR_VAL");
    ttlParValField.setEditable(false);
    ttlParValField.setColumns(8);
    basicInfoPanel.add(ttlParValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("CDB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(8);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("CDB.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    chkTimeField.setColumns(8);
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    execTimeLabel = new JLabel();
    execTimeLabel.setText(DataModel.getDefault().getLabel("CDB.EXEC_TIME"));
    basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    execTimeField = new JdbTextField();
    execTimeField.setDataSet(masterDataSet);
    execTimeField.setEditable(false);
    execTimeField.setColumns(8);
    execTimeField.setColumnName("EXEC_TIME");
    basicInfoPanel.add(execTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // Spans all ten columns with weighty 1.0, so it takes all extra height and keeps the fields at
    // the top of the tab.
    basicInfoPanel.add(spacerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("CDB.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);
    JPanel panel7 = new JPanel();
    panel7.setLayout(new BorderLayout());
    detailFooterNorthPanel = panel7;
    detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
    JMenuItem menuitem9 = new JMenuItem();
    confirmMenuItem = menuitem9;
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name into the item's text, so for this item the caption comes
    // from ConfirmAction. For resume, abolish and run below, setText comes after setAction, so the
    // explicit caption wins; for run that is the RUN caption, not ExecAction's RUN label.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    JMenuItem menuitem10 = new JMenuItem();
    redoMenuItem = menuitem10;
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    JMenuItem menuitem11 = new JMenuItem();
    checkMenuItem = menuitem11;
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    JMenuItem menuitem12 = new JMenuItem();
    uncheckMenuItem = menuitem12;
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    JMenuItem menuitem13 = new JMenuItem();
    suspendMenuItem = menuitem13;
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    JMenuItem menuitem14 = new JMenuItem();
    resumeMenuItem = menuitem14;
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    JMenuItem menuitem15 = new JMenuItem();
    abolishMenuItem = menuitem15;
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    JMenuItem menuitem16 = new JMenuItem();
    runMenuItem = menuitem16;
    runMenuItem.setAction(execAction);
    runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(runMenuItem);
    JPanel panel8 = new JPanel();
    footerWestPanel = panel8;
    // The west side of the form footer shows the progress description and the red suspend and
    // cancel markers. prepared hides the markers and showRowStatus shows them for the current row.
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    JdbLabel jdblabel5 = new JdbLabel();
    progressDescLabel = jdblabel5;
    footerWestPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    JLabel label14 = new JLabel();
    suspendLabel = label14;
    suspendLabel.setForeground(SystemColor.RED);
    footerWestPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    JLabel label15 = new JLabel();
    cancelLabel = label15;
    cancelLabel.setForeground(SystemColor.RED);
    footerWestPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    JPanel panel9 = new JPanel();
    GridBagLayout layout3 = new GridBagLayout();
    int[] rowHeights3 = new int[3];
    rowHeights3[0] = 5;
    rowHeights3[2] = 5;
    layout3.rowHeights = rowHeights3;
    // Components below use columns up to 14, past the end of this 11-entry array; GridBagLayout
    // sizes those extra columns by their content.
    int[] columnWidths3 = new int[11];
    columnWidths3[0] = 5;
    columnWidths3[3] = 5;
    columnWidths3[5] = 5;
    columnWidths3[8] = 5;
    columnWidths3[10] = 5;
    layout3.columnWidths = columnWidths3;
    footerEastPanel = panel9;
    footerEastPanel.setLayout(layout3);
    formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
    JLabel label16 = new JLabel();
    oprLabel = label16;
    footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    JdbLabel jdblabel6 = new JdbLabel();
    oprNumLabel = jdblabel6;
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbLabel jdblabel7 = new JdbLabel();
    oprNameLabel = jdblabel7;
    footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    JLabel label17 = new JLabel();
    chkrLabel = label17;
    footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel jdblabel8 = new JdbLabel();
    jdblabel8.setDataSet(masterDataSet);
    jdblabel8.setColumnName("CHKR_NUM");
    footerEastPanel.add(jdblabel8, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbLabel jdblabel9 = new JdbLabel();
    chkrNameLabel = jdblabel9;
    footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    JLabel label18 = new JLabel();
    extrLabel = label18;
    footerEastPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    JdbLabel jdblabel10 = new JdbLabel();
    jdblabel10.setDataSet(masterDataSet);
    jdblabel10.setColumnName("EXTR_NUM");
    footerEastPanel.add(jdblabel10, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbLabel jdblabel11 = new JdbLabel();
    extrNameLabel = jdblabel11;
    footerEastPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");
    GridBagLayout layout4 = new GridBagLayout();
    int[] columnWidths4 = new int[7];
    columnWidths4[0] = 5;
    columnWidths4[3] = 5;
    columnWidths4[6] = 5;
    layout4.columnWidths = columnWidths4;
    // The extended footer shows the two aggregate totals, with gutter columns 0, 3 and 6.
    footerExtendedPanel.setLayout(layout4);
    JLabel label19 = new JLabel();
    footerTtlQtyLabel = label19;
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("CDB.TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbLabel jdblabel12 = new JdbLabel();
    ttlQtySumLabel = jdblabel12;
    // Placeholder text; once the label is bound, it shows the TTL_QTY_SUM aggregate.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JLabel label20 = new JLabel();
    footerTtlParValLabel = label20;
    footerTtlParValLabel.setText(DataModel.getDefault().getLabel("CDB.TTL_PAR_VAL"));
    footerExtendedPanel.add(footerTtlParValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JdbLabel jdblabel13 = new JdbLabel();
    ttlParValSumLabel = jdblabel13;
    ttlParValSumLabel.setText("0");
    ttlParValSumLabel.setDataSet(masterDataSet);
    ttlParValSumLabel.setColumnName("TTL_PAR_VAL_SUM");
    footerExtendedPanel.add(ttlParValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    JPanel panel10 = new JPanel();
    footerFillerPanel = panel10;
    // The only component with horizontal weight, so it takes the remaining width and keeps the
    // totals at the left.
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  //Actions
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ExecAction execAction = new ExecAction();
  private JMenuItem runMenuItem;
  private JLabel holdUnitCodeLabel;
  private JPanel holdUnitPanel;
  private JdbButton holdUnitFindButton;
  private JdbTextField holdUnitCodeField;
  private JLabel holdUnitNameLabel;
  private JdbTextField holdUnitNameField;
  private JLabel shopNumLabel;
  private JPanel shopPanel;
  private JdbTextField shopNumField;
  private JdbButton shopFindButton;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;

  // Invokes the remote method matching the action on the current row, or on every selected row.
  private void runWorkerAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    // The position is saved as an internal row id, which is used to return to the same row after
    // moving around.
    final long currentInternalRow = masterDataSet.getInternalRow();
    // With zero or one selected row both arrays stay null, and the single-row branches below use
    // the current row instead.
    final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
    final Object[] keys = internalRows != null ? new Object[internalRows.length] : null;
    if (internalRows != null) {
      // Events are turned off and masterLoading is set while moving from row to row, and the
      // finally block puts all three back, so the visits made only to collect keys cause no
      // row-change handling.
      boolean oldMasterLoading = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        for (int i = 0; i < internalRows.length; i++) {
          masterDataSet.goToRow(selectedRows[i]);
          internalRows[i] = masterDataSet.getInternalRow();
          // buildKey reads the key of whatever row is current, which is why the dataset moves to
          // each selected row first.
          keys[i] = buildKey();
        }
      } finally {
        masterDataSet.goToInternalRow(currentInternalRow);
        masterLoading = oldMasterLoading;
        masterDataSet.enableDataSetEvents(true);
      }
    }
    // The remote calls run in the worker's work body, and the hook below applies their results;
    // both are handed to the inherited worker and started at the end.
    worker.setWorker(new WireWorker.Worker() {
      public Object work()
          throws Throwable {
        // Maps the action to a method name; for example CheckAction gives "check", which resolves
        // to CardDrawBill.check(Object, VariantHolder, VariantHolder). A method of that name and
        // signature must exist, or getMethod throws NoSuchMethodException.
        String command = ""; //$NON-NLS-1$
        if (action instanceof ConfirmAction) {
          command = "confirm"; //$NON-NLS-1$
        } else if (action instanceof RedoAction) {
          command = "redo"; //$NON-NLS-1$
        } else if (action instanceof CheckAction) {
          command = "check"; //$NON-NLS-1$
        } else if (action instanceof UncheckAction) {
          command = "uncheck"; //$NON-NLS-1$
        } else if (action instanceof SuspendAction) {
          command = "suspend"; //$NON-NLS-1$
        } else if (action instanceof ResumeAction) {
          command = "resume"; //$NON-NLS-1$
        } else if (action instanceof AbolishAction) {
          command = "abolish"; //$NON-NLS-1$
        } else if (action instanceof ExecAction) {
          command = "execute"; //$NON-NLS-1$
        }
        Method method = CardDrawBill.class.getMethod(command,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder entityHolder = new VariantHolder();
        // A fresh remote stub is made for each run from the current consumer session.
        CardDrawBill cardDrawBill =
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CardDrawBill.class);
        Object result = null;
        if (internalRows != null) {
          result = new Object[internalRows.length];
          for (int i = 0; i < internalRows.length; i++) {
            // Each call gets a new three-slot RecordSet array with a TransientRecordSet in slot 0.
            // The remote method fills it, and the array is stored as that row's result, so results
            // of different rows never share an array.
            entityHolder.value = new RecordSet[3];
            ((RecordSet[]) entityHolder.value)[0] = new TransientRecordSet();
            // A false return stops the loop and raises the server's message. Calls already made
            // for earlier rows are not undone here.
            if (!((Boolean) method.invoke(cardDrawBill, new Object[] {keys[i], entityHolder, messageHolder})).booleanValue()) {
              throw new RemoteException((String) messageHolder.value);
            }
            ((Object[]) result)[i] = entityHolder.value;
          }
        } else {
          entityHolder.value = new RecordSet[3];
          ((RecordSet[]) entityHolder.value)[0] = new TransientRecordSet();
          if (!((Boolean) method.invoke(cardDrawBill, new Object[] {buildKey(), entityHolder, messageHolder})).booleanValue()) {
            throw new RemoteException((String) messageHolder.value);
          }
          result = entityHolder.value;
        }
        return result;
      }
    });
    // Runs with the worker's result: an Object[] of entity arrays in the multi-row case, or a
    // single entity array otherwise.
    worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // The hook removes itself first, so a later worker run does not apply results through
            // it again.
            worker.setHook(null);
            if (internalRows != null) {
              boolean oldMasterLoading = masterLoading;
              masterLoading = true;
              masterDataSet.enableDataSetEvents(false);
              try {
                for (int i = 0; i < internalRows.length; i++) {
                  // Moves to each saved internal row, not to the list index, so every result goes
                  // into the row its key came from.
                  masterDataSet.goToInternalRow(internalRows[i]);
                  loadEntity((RecordSet[]) ((Object[]) result)[i]);
                }
              } finally {
                masterDataSet.goToInternalRow(currentInternalRow);
                masterLoading = oldMasterLoading;
                masterDataSet.enableDataSetEvents(true);
              }
            } else {
              loadEntity((RecordSet[]) result);
            }
            // Refreshes the actions and markers, since the row's PROGRESS or flags may have
            // changed.
            showStatus();
          }
        });
    worker.start();
  }

  /**
   * The seven other actions below follow the same pattern: a caption from the data model, and
   * actionPerformed passes the shared instance to runWorkerAction, whose class picks the remote
   * method.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Asks for confirmation before abolishing; any answer other than 0 returns without calling
      // the server.
      if (JOptionPane.showConfirmDialog(CardDrawBillFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("CDB")), getTitle(), 0, 3) != 0) {
        return;
      }
      runWorkerAction(abolishAction);
    }
  }

  private class ExecAction extends AbstractAction {
    ExecAction() {
      // Named with getLabel rather than getCaption like the other actions; the menu item overrides
      // this text with the RUN caption.
      super(DataModel.getDefault().getLabel("RUN"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runWorkerAction(execAction);
    }
  }

  /**
   * Sets the entity class and key columns, reads two system parameters, and fetches the code sets
   * that prepared loads. Only slots 0 and 1 of the returned array are filled.
   */
  protected Object prepareData() throws Exception {
    entityClass = CardDrawBill.class;
    keyColumns = new String[] {"UNIT_ID", "CDB_NUM"};
    // Detail rows of the main detail dataset are identified by their card range.
    detailKeyColumns.put(detailDataSet, new String[] {"FROM_CARD_NUM", "TO_CARD_NUM"});
    try {
      // A missing or non-numeric parameter throws inside the try, and the error is ignored, so
      // docFilterDays keeps its value (-1 at start) and the default date filter is not applied.
      docFilterDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e1) {
    }
    RecordSet[] result = new RecordSet[3];
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS-1$
    result[1] = SysCodeHelper.getRecordSet("CDB_PROG");
    // Looks up the DOC_NUMBER_EDITABLE entry for CDB; BoolStr turns the resulting text into a
    // boolean, which is stored as the document number field's flag.
    String numberEditable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get( //$NON-NLS-1$
        new String[] {"CDB"}, null);
    masterComponents.put(cdbNumField, BoolStr.getBoolean(numberEditable));
    return result;
  }

  /**
   * Expects the array from prepareData: slot 0 holds the BOOLEAN codes and slot 1 the CDB_PROG
   * codes.
   */
  protected void prepared(Object preparedData) {
    RecordSet[] result = (RecordSet[]) preparedData;
    DataSetHelper.loadFromRecordSet(boolCodeSet, result[0]);
    DataSetHelper.loadFromRecordSet(progressCodeSet, result[1]);
    // The markers stay hidden until showRowStatus sets them from a row.
    suspendLabel.setVisible(false);
    cancelLabel.setVisible(false);
  }

  /**
   * Sets a date window ending today. For example, with docFilterDays 7 and today the 10th, TO_DATE
   * becomes the 10th and FROM_DATE the 4th: seven days counted inclusively.
   */
  protected void initializeFilter(DataSet filterSet) {
    if (docFilterDays > 0) {
      Calendar c = Calendar.getInstance();
      String column = "DOC_DATE#TO_DATE"; //$NON-NLS-1$
      if (filterSet.hasColumn(column) != null) {
        // TO_DATE is set before the shared Calendar is moved back; reversing the order would give
        // both dates the earlier day.
        filterSet.setDate(column, new Date(c.getTimeInMillis()));
      }
      column = "DOC_DATE#FROM_DATE"; //$NON-NLS-1$
      if (filterSet.hasColumn(column) != null) {
        // Subtracts days - 1 so that the start day counts as one of the days. If the filter has no
        // TO_DATE column, FROM_DATE is still moved back from today.
        c.add(Calendar.DATE, -(docFilterDays - 1));
        filterSet.setDate(column, new Date(c.getTimeInMillis()));
      }
    }
  }

  protected void prepareConditions() {
    // Gives five condition fields a lookup dialog instead of free text; the picker branches on the
    // condition name.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"OPR_NUM", "CHKR_NUM", "EXTR_NUM", "HOLD_UNIT_CODE",
        "SHOP_NUM"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> valueHolder) {
        RecordSet rs = null;
        Object value = null;
        if (conditionItem.name.equals("OPR_NUM") //$NON-NLS-1$
            || conditionItem.name.equals("CHKR_NUM") //$NON-NLS-1$
            || conditionItem.name.equals("EXTR_NUM")) { //$NON-NLS-1$
          // The three person conditions share one personnel dialog with the "US" type under the
          // current owner. Selecting several people yields a String[] of PRSNL_NUM values and
          // selecting one yields a single String.
          rs = SysOwnerPersonnelSelectDialog.select(CardDrawBillFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true); //$NON-NLS-1$
          if (rs != null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) value)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString(); //$NON-NLS-1$
              }
            } else {
              value = rs.getRecord(0).getField("PRSNL_NUM").getString(); //$NON-NLS-1$
            }
          }
        } else if (conditionItem.name.equals("SHOP_NUM")) { //$NON-NLS-1$
          rs = SysOwnerUnitSelectDialog.select(CardDrawBillFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SH", null, true, true); //$NON-NLS-1$
          if (rs != null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) value)[i] = rs.getRecord(i).getField("UNIT_NUM").getString(); //$NON-NLS-1$
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_NUM").getString(); //$NON-NLS-1$
            }
          }
        } else if (conditionItem.name.equals("HOLD_UNIT_CODE")) { //$NON-NLS-1$
          // The hold unit condition uses SysUnitSelectDialog without an owner id. The master
          // column's picker uses SysOwnerUnitSelectDialog scoped to the owner.
          rs = SysUnitSelectDialog.select(CardDrawBillFrame.this, "VE", null, true, true); //$NON-NLS-1$
          if (rs != null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) value)[i] = rs.getRecord(i).getField("UNIT_CODE").getString(); //$NON-NLS-1$
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_CODE").getString(); //$NON-NLS-1$
            }
          }
        }
        // A cancelled dialog (null record set) leaves value null, so the holder is not touched and
        // false is returned.
        if (value != null) {
          valueHolder.value = value;
        }
        return value != null;
      }
    });
  }

  /**
   * Sets the four base permission flags from the user's rights; messageHolder is shared and its
   * messages are not read here.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "CARD_DRAW_BILL_VIEW", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
    canInsert = SysUserPaHelper.validate(null, "CARD_DRAW_BILL_ADD", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
    canModify = SysUserPaHelper.validate(null, "CARD_DRAW_BILL_MODIFY", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
    canDelete = SysUserPaHelper.validate(null, "CARD_DRAW_BILL_DELETE", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
  }

  @Override
  @SuppressWarnings("nls")
  protected void showStatus() {
    super.showStatus();
    // With no rows and no new row being edited, all eight workflow actions are turned off; in
    // every other case they keep the state showRowStatus last gave them.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      execAction.setEnabled(false);
    }
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //$NON-NLS-1$
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //$NON-NLS-1$
    if (progress.equals("PG") && //$NON-NLS-1$
        !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deleting is allowed in one more state than editing: PROGRESS "PG" or "CN", again only when
   * neither suspended nor cancelled.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //$NON-NLS-1$
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //$NON-NLS-1$
    if ((progress.equals("PG") || //$NON-NLS-1$
        progress.equals("CN")) && !suspended && !cancelled) { //$NON-NLS-1$
      return true;
    } else {
      return false;
    }
  }

  @SuppressWarnings("nls")
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //$NON-NLS-1$
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //$NON-NLS-1$
    suspendLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    boolean enableConfirm = false;
    boolean enableRedo = false;
    boolean enableCheck = false;
    boolean enableUncheck = false;
    boolean enableSuspend = false;
    boolean enableResume = false;
    boolean enableAbolish = false;
    boolean enableExec = false;
    VariantHolder messageHolder = new VariantHolder();
    if (!isModified()) {
      // With several rows selected, each flag starts true and is ANDed over every row, so an
      // action is on only if every selected row allows it. Example: rows in "PG" and "CN" turn off
      // both confirm and check.
      if (listTable.getSelectedRowCount() > 1) {
        boolean oldMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        // The row index is saved and restored in the finally block, and events are off while
        // moving, so scanning the selection does not change the user's position or fire row
        // events.
        int currentRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          enableConfirm = true;
          enableRedo = true;
          enableCheck = true;
          enableUncheck = true;
          enableSuspend = true;
          enableResume = true;
          enableAbolish = true;
          enableExec = true;
          for (int row : selectedRows) {
            masterDataSet.goToRow(row);
            String rowProgress = masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
            boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //$NON-NLS-1$
            boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //$NON-NLS-1$
            // Once a flag is false, the && skips the privilege call for later rows; for a flag
            // that stays true, the permission is checked again on every row.
            enableConfirm = enableConfirm && rowProgress.equals("PG") && !rowSuspended && !rowCancelled //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_CONFIRM", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            enableRedo = enableRedo && rowProgress.equals("CN") && !rowSuspended && !rowCancelled //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_REDO", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            enableCheck = enableCheck && rowProgress.equals("CN") && !rowSuspended && !rowCancelled //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_CHECK", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            enableUncheck = enableUncheck && rowProgress.equals("CK") && !rowSuspended && !rowCancelled //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_UNCHECK", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            // Suspend is allowed in every state except "EX", provided the row is neither suspended
            // nor cancelled already.
            enableSuspend = enableSuspend && !rowSuspended && !rowCancelled && !rowProgress.equals("EX") //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_SUSPEND", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            enableResume = enableResume && rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_RESUME", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
            // Abolish, unlike the others, ignores the suspended flag, so a suspended row in "PG",
            // "CN" or "CK" can still be abolished.
            enableAbolish = enableAbolish && !rowCancelled && (rowProgress.equals("PG") || rowProgress.equals("CN") || //$NON-NLS-1$
                rowProgress.equals("CK")) && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_ABOLISH", Global.UNKNOWN_ID, //$NON-NLS-1$ 
                    messageHolder);
            enableExec = enableExec && rowProgress.equals("CK") && !rowSuspended && !rowCancelled //$NON-NLS-1$
                && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_EXECUTE", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
          }
        } finally {
          masterDataSet.goToRow(currentRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldMasterLoading;
        }
      } else {
        // Single row: the same rules, applied to the values read from the current row at the top
        // of the method.
        enableConfirm = progress.equals("PG") && !suspended && !cancelled //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_CONFIRM", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableRedo = progress.equals("CN") && !suspended && !cancelled //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_REDO", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableCheck = progress.equals("CN") && !suspended && !cancelled //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_CHECK", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableUncheck = progress.equals("CK") && !suspended && !cancelled //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_UNCHECK", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableSuspend = !suspended && !cancelled && !progress.equals("EX") //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_SUSPEND", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableResume = suspended && !cancelled
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_RESUME", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
        enableAbolish = !cancelled && (progress.equals("PG") || progress.equals("CN") || //$NON-NLS-1$
            progress.equals("CK")) && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_ABOLISH", Global.UNKNOWN_ID, //$NON-NLS-1$ 
                messageHolder);
        enableExec = progress.equals("CK") && !suspended && !cancelled //$NON-NLS-1$
            && SysUserPaHelper.validate(null, "CARD_DRAW_BILL_EXECUTE", Global.UNKNOWN_ID, messageHolder); //$NON-NLS-1$
      }
    }
    // Each action is toggled to the opposite state first, so that the final call always changes the state.
    confirmAction.setEnabled(!enableConfirm);
    confirmAction.setEnabled(enableConfirm);
    redoAction.setEnabled(!enableRedo);
    redoAction.setEnabled(enableRedo);
    checkAction.setEnabled(!enableCheck);
    checkAction.setEnabled(enableCheck);
    uncheckAction.setEnabled(!enableUncheck);
    uncheckAction.setEnabled(enableUncheck);
    suspendAction.setEnabled(!enableSuspend);
    suspendAction.setEnabled(enableSuspend);
    resumeAction.setEnabled(!enableResume);
    resumeAction.setEnabled(enableResume);
    abolishAction.setEnabled(!enableAbolish);
    abolishAction.setEnabled(enableAbolish);
    execAction.setEnabled(!enableExec);
    execAction.setEnabled(enableExec);
  }

  /**
   * Opens a single-choice dialog of "VE" units under the owner. The chosen code is returned as the
   * new column value and then passes through the change listener's validate.
   */
  private class MasterDataSetHoldUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs =
          SysOwnerUnitSelectDialog.select(CardDrawBillFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE", null, false, true); //$NON-NLS-1$
      if (rs != null) {
        Variant result = new Variant(Variant.STRING);
        // The record is cached so that validate sees the same code and skips a second lookup.
        holdUnitRecord = rs.getRecord(0);
        // Compares against the field's current text; picking the unit already shown keeps
        // holdUnitChanged false, so the shop is kept.
        if (!holdUnitCodeField.getText().trim().equals(holdUnitRecord.getField("UNIT_CODE").getString())) { //$NON-NLS-1$
          holdUnitChanged = true;
        } else {
          holdUnitChanged = false;
        }
        result.setString(holdUnitRecord.getField("UNIT_CODE").getString()); //$NON-NLS-1$
        return result;
      }
      // A cancelled dialog returns null, and the column value is left unchanged.
      return null;
    }
  }

  private class MasterDataSetHoldUnitCodeColumnChangeListener extends ColumnChangeAdapter {
    @SuppressWarnings("nls")
    public void validate(DataSet dataSet, Column column, Variant value) {
      // Clearing the code stores a null and clears the dependent id, name and shop number.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("HOLD_UNIT_ID");
        dataSet.setAssignedNull("HOLD_UNIT_NAME");
        dataSet.setAssignedNull("SHOP_NUM");
      } else {
        // A lookup runs only when the value did not come from the cached record, for example when
        // the code was typed by hand.
        if (holdUnitRecord == null || !holdUnitRecord.getField("UNIT_CODE").getString().equals(value.getString())) {
          VariantHolder entityHolder = new VariantHolder();
          entityHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          try {
            if (!SysUnitHelper
                .get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "VE",
                    true, CardDrawBillFrame.this, entityHolder, messageHolder)) {
              // If the code is not found as a "VE" unit but equals the owner's own code, the owner
              // itself becomes the hold unit from the environment values. This path returns early
              // and leaves holdUnitRecord and holdUnitChanged as they were.
              if (value.toString().trim().equals((String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"))) {
                dataSet.setBigDecimal("HOLD_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                dataSet.setString("HOLD_UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
                dataSet.setAssignedNull("SHOP_NUM");
                dataSet.post();
                return;
              } else {
                // Thrown inside the try, so the catch below wraps it with the lookup's message as
                // a DataAwareException tied to the column and the code field.
                throw new Exception((String) messageHolder.value);
              }
            } else {
              holdUnitRecord = ((RecordSet) entityHolder.value).getRecord(0);
              // The value is replaced with the code exactly as stored on the unit record.
              value.setString(holdUnitRecord.getField("UNIT_CODE").getString());
              holdUnitChanged = true;
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column, holdUnitCodeField);
          }
        }
        dataSet.setBigDecimal("HOLD_UNIT_ID", holdUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("HOLD_UNIT_NAME", holdUnitRecord.getField("UNIT_NAME").getString());
        if (holdUnitChanged) {
          // A different hold unit clears the shop, since the shop dialog and lookup are scoped to
          // the hold unit.
          dataSet.setAssignedNull("SHOP_NUM");
        }
        // Posts the row at once and resets the flag, so the next edit starts with holdUnitChanged
        // false.
        dataSet.post();
        holdUnitChanged = false;
      }
    }
  }

  private class MasterDataSetShopNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Shops are listed under the hold unit when one is set, otherwise under the logged-in owner.
      BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      if (!dataSet.isNull("HOLD_UNIT_ID")) {
        unitId = dataSet.getBigDecimal("HOLD_UNIT_ID");
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(CardDrawBillFrame.this, unitId, "SH", null, false, true);
      if (rs != null) {
        // Cached so the shop validator accepts this number without another lookup; the validator
        // clears it after use.
        shopRecord = rs.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(shopRecord.getField("UNIT_NUM").getString()); //$NON-NLS-1$
        return result;
      }
      return null;
    }
  }

  private class MasterDataSetShopNumColumnChangeListener extends ColumnChangeAdapter {
    @SuppressWarnings("nls")
    public void validate(DataSet dataSet, Column column, Variant value) {
      // An empty shop number stores a null and clears SHOP_ID and SHOP_NAME.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      } else {
        // Looks up the typed number under the same parent unit the dialog would use; an unknown
        // number raises a DataAwareException tied to the shop field.
        if (shopRecord == null || !shopRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
          VariantHolder entityHolder = new VariantHolder();
          entityHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
          if (!dataSet.isNull("HOLD_UNIT_ID")) {
            unitId = dataSet.getBigDecimal("HOLD_UNIT_ID");
          }
          try {
            if (!SysUnitHelper.get(unitId, value.toString(), "SH", true, CardDrawBillFrame.this, entityHolder,
                messageHolder)) {
              throw new Exception((String) messageHolder.value);
            } else {
              shopRecord = ((RecordSet) entityHolder.value).getRecord(0);
              value.setString(shopRecord.getField("UNIT_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column, shopNumField);
          }
        }
        dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());
        // Clearing the cache means the next validation does a fresh lookup unless the dialog has
        // just set the record again.
        shopRecord = null;
      }
    }
  }

  /**
   * Registers a print of the current master document by unit id and document number; a false
   * result stops the report with the returned message.
   */
  protected void prepareReport() {
    VariantHolder messageHolder = new VariantHolder();
    if (!DocPrintHelper.register("CDB", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("CDB_NUM"), messageHolder)) {
      throw new RuntimeException((String) messageHolder.value);
    }
  }

  protected Object buildReportDataSource(String reportName) {
    // The report's detailIndex property is 1-based: a value of "1" selects the first entry of
    // detailDataSets. A missing or non-numeric value makes parseInt throw.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("CDB", reportName, "detailIndex")) - 1);
  }

  /**
   * No master-level checks are performed here.
   */
  protected void validateMaster(ReadWriteRow masterDataSet, ReadRow keyDataSet)
      throws Exception {
  }

  protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailDataSet2, ReadRow keyDataSet2)
      throws Exception {
    // The check is by identity: the parameter shadows the field, and only rows of the main detail
    // dataset go through these checks.
    if (detailDataSet == this.detailDataSet) {
      // Both range ends are trimmed and written back, so leading or trailing spaces never reach
      // the range test or the server.
      String fromCardNum = detailDataSet2.getString("FROM_CARD_NUM").trim(); //$NON-NLS-1$
      if (fromCardNum.length() == 0) {
        // The detail tab is brought forward before each error, so the user sees the table the
        // error points to.
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailDataSet2.getColumn("FROM_CARD_NUM"), detailTable);
      }
      detailDataSet2.setString("FROM_CARD_NUM", fromCardNum);
      String toCardNum = detailDataSet2.getString("TO_CARD_NUM").trim(); //$NON-NLS-1$
      if (toCardNum.length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailDataSet2.getColumn("TO_CARD_NUM"), detailTable);
      }
      detailDataSet2.setString("TO_CARD_NUM", toCardNum);
      // Both ends must have the same length, and from must not sort after to. For example, "A001"
      // to "A099" passes, "A1" to "A10" fails on length, and "B00" to "A99" fails on order.
      if (!(fromCardNum.length() == toCardNum.length() && fromCardNum.compareTo(toCardNum) <= 0)) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new Exception(resourceBundle.getString("MSG_INVALID_CARD_NUMBER_FORMAT")); //$NON-NLS-1$
      }

      // QTY is always recomputed from the range as the count CodeInRangeGenerator gives, so it
      // follows any edit to either end.
      detailDataSet2.setBigDecimal("QTY", new BigDecimal(new CodeInRangeGenerator(fromCardNum, toCardNum).size()));

      if (detailDataSet2.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
        detailDataSet2.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    }
  }
}
