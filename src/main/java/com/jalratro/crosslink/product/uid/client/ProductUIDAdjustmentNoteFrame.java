/*
 * Defines an editing window for product UID adjustment notes. Each master row is a note with its
 * owner unit, number, date, warehouse, the people who operated, checked and executed it, and
 * workflow flags; each detail row is one product UID with its product data and a quantity.
 * buildComponents declares both data sets' columns and lays out the widgets, while prepareData
 * reads code tables and parameters and prepared loads them into the pick-list sets and adds
 * formula-driven product-class columns. Warehouse and product code edits are resolved either from
 * the record a picker dialog just cached or through a server lookup. Workflow menu actions run
 * through executeOperation, which calls the same-named remote method in the background and reloads
 * the affected rows, while showRowStatus enables each action from the progress code, the suspended
 * and cancelled flags and per-warehouse privileges.
 */
package com.jalratro.crosslink.product.uid.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDAdjustmentNote;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * The frame fills the data sets, tables, panes, menu and worker it gets from MasterDetailFrame
 * rather than creating its own, and overrides the base methods for loading, validating, privileges
 * and status display.
 */
public class ProductUIDAdjustmentNoteFrame extends MasterDetailFrame {
  /**
   * Lookup data sets behind the pick lists on master and detail columns. They are created empty in
   * buildComponents so the PickListDescriptors can refer to them, and are filled only in prepared;
   * booleanCodeSet serves the EFFECTIVE, SUSPENDED and CANCELLED descriptions at once.
   */
  private StorageDataSet booleanCodeSet;
  private StorageDataSet progressCodeSet;
  private StorageDataSet brandSet;
  private StorageDataSet colorSet;
  private StorageDataSet editionSet;
  private StorageDataSet specSet;

  /**
   * Handoff from the product picker to the product-code validator: customEdit stores the chosen
   * record, and validate uses it when its PROD_CODE equals the entered code and then sets it back
   * to null.
   */
  private Record currentProductRecord;

  private javax.swing.JLabel uanNumLabel;
  private JdbTextField uanNumField;
  private javax.swing.JLabel docDateLabel;
  private JdbTextField docDateField;
  private javax.swing.JLabel warehNumLabel;
  private javax.swing.JPanel warehNumPanel;
  private JdbTextField warehNumField;
  private JdbButton warehFindButton;
  private javax.swing.JLabel warehNameLabel;
  private JdbTextField warehNameField;
  /**
   * Same handoff as currentProductRecord, for the warehouse: it is set by the warehouse picker or
   * by a server lookup in validate, and reset to null once WAREH_ID and WAREH_NAME are written.
   */
  public Record warehRecord;

  private javax.swing.JMenuItem confirmMenuItem;
  private javax.swing.JMenuItem redoMenuItem;
  private javax.swing.JMenuItem checkMenuItem;
  private javax.swing.JMenuItem uncheckMenuItem;
  private javax.swing.JMenuItem suspendMenuItem;
  private javax.swing.JMenuItem resumeMenuItem;
  private javax.swing.JMenuItem executeMenuItem;
  private javax.swing.JMenuItem abolishMenuItem;

  /**
   * Raw value of PRODUCT_UID_STOCK_ADOPTED, kept as a string and turned into a boolean with
   * BoolStr each time validateDetail runs.
   */
  private String uidStockAdopted;
  /**
   * Read by the quantity validator on every edit. It stays false, so negative quantities are
   * refused, until prepareData has loaded the parameter.
   */
  private boolean negativeQtyAllowed = false;
  private javax.swing.JPanel remarksPanel;
  private javax.swing.JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;
  private javax.swing.JPanel statusPanel;
  private JdbLabel progressDescLabel;
  private javax.swing.JLabel suspendedLabel;
  private javax.swing.JLabel cancelledLabel;
  private javax.swing.JPanel oprPanel;
  private javax.swing.JLabel oprLabel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;
  private javax.swing.JLabel chkrLabel;
  private JdbLabel chkrNameLabel;
  private javax.swing.JLabel extrLabel;
  private JdbLabel extrNumLabel;
  private JdbLabel extrNameLabel;
  private javax.swing.JLabel totalQtyLabel;
  private JdbLabel qtySumLabel;
  private javax.swing.JPanel summaryFillerPanel;
  private javax.swing.JPanel footerFillerPanel;

  /**
   * Product-class column formula for the "UAN" document. prepareData loads it, and extend,
   * fillInExtendedColumnValues and clearExtendedColumnValues all receive this same value, so the
   * added columns, their filling and their clearing stay in step.
   */
  private String formula;
  /**
   * Number of days covered by the default document-date filter; -1 means no usable parameter was
   * read.
   */
  private int defaultFilterDays = -1;

  public ProductUIDAdjustmentNoteFrame() {
    try {
      buildComponents();
    } catch (Exception e) {
      // A failure while building is printed and not rethrown, so the frame is still packed with
      // whatever was built up to the failing step.
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Columns are bound to data-model names with setModel, and the order of the arrays passed to
   * setColumns fixes the column order of each data set. Hidden columns carry the ids and codes
   * from which the visible description and name columns are derived.
   */
  private void buildComponents() throws Exception {
    booleanCodeSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    specSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    brandSet = new StorageDataSet();
    // Owner unit id, code and name are hidden and filled from the consumer environment when a note
    // row is inserted.
    Column column0 = new Column();
    column0.setVisible(0);
    column0.setModel("UAN.UNIT_ID");
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT.UNIT_CODE");
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");
    Column column3 = new Column();
    column3.setModel("UAN.UAN_NUM");
    Column column4 = new Column();
    column4.setModel("UAN.DOC_DATE");
    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("UAN.WAREH_ID");
    // The warehouse number is the only master column with custom editing. Its custom-edit listener
    // opens a picker, and its change listener validates the number and writes the hidden WAREH_ID
    // and the WAREH_NAME shown next to it.
    Column column6 = new Column();
    column6.setCustomEditable(true);
    column6.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    column6.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    column6.setModel("WAREH.WAREH_NUM");
    Column column7 = new Column();
    column7.setModel("WAREH.WAREH_NAME");
    // Operator, checker and executor each come as a hidden id plus a number and a name, and the
    // footer labels show the number and name of the current note.
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("UAN.OPR_ID");
    Column column9 = new Column();
    column9.setModel("OPR.OPR_NUM");
    Column column10 = new Column();
    column10.setModel("OPR.OPR_NAME");
    Column column11 = new Column();
    column11.setModel("UAN.OP_TIME");
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("UAN.CHKR_ID");
    Column column13 = new Column();
    column13.setModel("CHKR.CHKR_NUM");
    Column column14 = new Column();
    column14.setModel("CHKR.CHKR_NAME");
    Column column15 = new Column();
    column15.setModel("UAN.CHK_TIME");
    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("UAN.EXTR_ID");
    Column column17 = new Column();
    column17.setModel("EXTR.EXTR_NUM");
    Column column18 = new Column();
    column18.setModel("EXTR.EXTR_NAME");
    Column column19 = new Column();
    column19.setModel("UAN.EXEC_TIME");
    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("UAN.EFFECTIVE");
    Column column21 = new Column();
    column21.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    column21.setCalcType(3);
    // The description is not stored: the pick list matches the row's EFFECTIVE against CODE in
    // booleanCodeSet and shows that entry's DESCRIPTION. SUSPENDED_DESC and CANCELLED_DESC below
    // use the same set in the same way.
    column21.setPickList(new PickListDescriptor(booleanCodeSet,
                                                new String[] {
                                                "CODE"},
                                                new String[] {
                                                "DESCRIPTION"},
                                                new String[] {
                                                "EFFECTIVE"},
                                                "DESCRIPTION",
                                                true));
    Column column22 = new Column();
    column22.setVisible(0);
    column22.setModel("UAN.PROGRESS");
    Column column23 = new Column();
    column23.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column23.setCalcType(3);
    // PROGRESS_DESC looks the progress code up in progressCodeSet, which holds the "UAN_PROG" code
    // table, and is the column the footer progress label displays.
    column23.setPickList(new PickListDescriptor(progressCodeSet,
                                                new String[] {"CODE"},
                                                new String[] {
                                                "DESCRIPTION "},
                                                new String[] {"PROGRESS"},
                                                "DESCRIPTION", true));
    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("UAN.SUSPENDED");
    Column column25 = new Column();
    column25.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    column25.setCalcType(3);
    column25.setPickList(new PickListDescriptor(booleanCodeSet,
                                                new String[] {
                                                "CODE"},
                                                new String[] {
                                                "DESCRIPTION"},
                                                new String[] {
                                                "SUSPENDED"},
                                                "DESCRIPTION",
                                                true));
    Column column26 = new Column();
    column26.setVisible(0);
    column26.setModel("UAN.CANCELLED");
    Column column27 = new Column();
    column27.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    column27.setCalcType(3);
    column27.setPickList(new PickListDescriptor(booleanCodeSet,
                                                new String[] {
                                                "CODE"},
                                                new String[] {
                                                "DESCRIPTION"},
                                                new String[] {
                                                "CANCELLED"},
                                                "DESCRIPTION",
                                                true));
    // Remarks are edited in the text area on the remarks tab, not in the master panel.
    Column column28 = new Column();
    column28.setModel("UAN.REMARKS");
    masterDataSet.setColumns(new Column[] {column0, column1, column2, column3,
                             column4, column5, column6, column7, column8,
                             column9, column10, column11, column12, column13,
                             column14, column15, column16, column17, column18,
                             column19, column20, column21, column22, column23,
                             column24, column25, column26, column27, column28});
    // Runs when a master row is inserted and stamps the owner unit from the consumer environment.
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // PROD_ID, PROD_NAME, BRAND_ID, COLOR_ID, EDITION and SPEC_ID are written by the product-code
    // validator, and the brand, color, edition and spec names are looked up by id from the
    // matching sets.
    Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("UAN_UID.PROD_ID");
    Column column30 = new Column();
    column30.setCustomEditable(true);
    // Product code edits go through a picker and a validator, in the same pattern as the warehouse
    // number on the master.
    column30.addColumnCustomEditListener(
                    new DetailDataSetProdCodeColumnCustomEditListener());
    column30.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column30.setModel("PRODUCT.PROD_CODE");
    Column column31 = new Column();
    column31.setEditable(false);
    column31.setModel("PROD_CLS.PROD_NAME");
    Column column32 = new Column();
    column32.setVisible(0);
    column32.setModel("PROD_CLS.BRAND_ID");
    Column column33 = new Column();
    column33.setEditable(false);
    column33.setCalcType(3);
    // The brand name is shown from brandSet by matching this row's BRAND_ID against the set's
    // BRAND_ID; the column is not editable because it follows the product.
    column33.setPickList(new PickListDescriptor(brandSet,
                                                new String[] {
                                                "BRAND_ID"},
                                                new String[] {
                                                "BRAND_NAME"},
                                                new String[] {"BRAND_ID"},
                                                "BRAND_NAME", true));
    column33.setModel("BRAND.BRAND_NAME");
    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("PRODUCT.COLOR_ID");
    Column column35 = new Column();
    column35.setEditable(false);
    // The color name is taken from colorSet by COLOR_ID, which the product validator sets from the
    // product record.
    column35.setPickList(new PickListDescriptor(colorSet,
                                                new String[] {
                                                "COLOR_ID"},
                                                new String[] {
                                                "COLOR_NAME"},
                                                new String[] {
                                                "COLOR_ID"},
                                                "COLOR_NAME",
                                                true));
    column35.setModel("COLOR.COLOR_NAME");
    Column column36 = new Column();
    column36.setVisible(0);
    column36.setModel("PRODUCT.EDITION");
    Column column37 = new Column();
    column37.setEditable(false);
    column37.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The edition description is taken from editionSet, loaded from the "EDITION" code table, by
    // matching EDITION against CODE.
    column37.setPickList(new PickListDescriptor(editionSet,
                                                new String[] {
                                                "CODE"},
                                                new String[] {
                                                "DESCRIPTION"},
                                                new String[] {"EDITION"},
                                                "DESCRIPTION", true));
    Column column38 = new Column();
    column38.setVisible(0);
    column38.setModel("PRODUCT.SPEC_ID");
    Column column39 = new Column();
    column39.setEditable(false);
    // The spec name is taken from specSet by SPEC_ID.
    column39.setPickList(new PickListDescriptor(specSet,
                                                new String[] {
                                                "SPEC_ID"},
                                                new String[] {
                                                "SPEC_NAME"},
                                                new String[] {"SPEC_ID"},
                                                "SPEC_NAME", true));
    column39.setModel("SPEC.SPEC_NAME");
    // The product UID is the detail key column registered in prepareData, and validateDetail
    // requires it and checks it on the server before a row is saved.
    Column column40 = new Column();
    column40.setModel("UAN_UID.PROD_UID");
    Column column41 = new Column();

    column41.setModel("UAN_UID.QTY");
    // QTY is checked on each change against negativeQtyAllowed; a null passes here and is caught
    // in validateDetail.
    column41.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column column42 = new Column();
    column42.setModel("UAN_UID.QTY");
    // Second column on UAN_UID.QTY that sums QTY over all detail rows and feeds the total quantity
    // label.
    column42.setColumnName("QTY_SUM");
    column42.setAgg(new AggDescriptor((String) null, "QTY",
                                      new SumAggOperator()));
    column42.setCalcType(2);
    detailDataSet.setColumns(new Column[] {column29, column30, column31,
                             column32, column33, column34, column35, column36,
                             column37, column38, column39, column40, column41,
                             column42});
    // Every new detail row gets quantity one from this listener.
    detailDataSet.addEditListener(new DetailDataSetEditListener());
    setTitle(DataModel.getDefault().getCaption("UAN"));
    // Pane sizes are multiples of the table row height so they follow the font size; with a
    // 20-pixel row, the list pane asks for 240 by 200 pixels and the detail pane for 640 by 260.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                                                 listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        32, detailTable.getRowHeight() * 13));
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // In these grid layouts, entries of 5 are fixed gaps and entries of 0 size to their content,
    // and components are placed in the 0 columns. In this summary grid, gridx 1 and 2 hold the
    // total label and sum, and gridx 8 holds the stretching filler.
    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
                                           0, 5};

    detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout2.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    // Master grid: row 0 holds number and date, row 2 holds warehouse number and name. Label
    // columns 1 and 4 have no weight, and field columns 2 and 5 have weight 1.0 so the fields
    // share any extra width.
    masterPanel.setLayout(gridBagLayout2);
    GridBagLayout gridBagLayout3 = new GridBagLayout();

    // Only the filler at gridx 3 is placed in this footer grid.
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout3);
    uanNumLabel = new javax.swing.JLabel();
    masterPanel.add(uanNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    uanNumLabel.setText(DataModel.getDefault().getLabel("UAN.UAN_NUM"));
    uanNumField = new JdbTextField();
    uanNumField.setDataSet(masterDataSet);
    uanNumField.setColumnName("UAN_NUM");
    uanNumField.setColumns(8);
    // The note number is shown read-only at build time; prepareData then registers this field in
    // masterComponents together with the DOC_NUMBER_EDITABLE setting for "UAN".
    uanNumField.setEditable(false);
    masterPanel.add(uanNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new javax.swing.JLabel();
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel.setText(DataModel.getDefault().getLabel("UAN.DOC_DATE"));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setColumns(8);
    // The document date is display-only in this form.
    docDateField.setEditable(false);
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumLabel = new javax.swing.JLabel();
    masterPanel.add(warehNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    // A nested BorderLayout panel lets the warehouse field and its find button share one grid
    // cell, with the field stretching in the centre and the button at its natural size on the
    // east.
    warehNumPanel = new javax.swing.JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(warehNumPanel,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumField.setColumns(8);
    warehNumPanel.add(warehNumField, BorderLayout.CENTER);
    // The find button is bound to the same WAREH_NUM column of masterDataSet as the text field.
    warehFindButton = new JdbButton();
    warehFindButton.setDataSet(masterDataSet);
    warehFindButton.setColumnName("WAREH_NUM");
    // The icon is read from the class path. If the resource is absent, getResource returns null,
    // the ImageIcon constructor throws, and the constructor's catch leaves the build stopped at
    // this point.
    warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                 "com/jalratro/workbench/resources/buttons/find.png")));
    warehFindButton.setMargin(new Insets(0, 0, 0, 0));
    warehNumPanel.add(warehFindButton, BorderLayout.EAST);
    warehNameLabel = new javax.swing.JLabel();
    masterPanel.add(warehNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    warehNameField = new JdbTextField();
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    warehNameField.setColumns(8);
    // The warehouse name is read-only because the warehouse validator writes it from the resolved
    // unit record.
    warehNameField.setEditable(false);
    masterPanel.add(warehNameField,
                    new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // The remarks editor is a tab in detailPane beside the detail table, yet it is bound to the
    // master REMARKS column, so it shows the remarks of the current note.
    remarksPanel = new javax.swing.JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("UAN.REMARKS"), null,
                      remarksPanel, null);
    remarksScrollPane = new javax.swing.JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    confirmMenuItem = new javax.swing.JMenuItem();
    // Each menu item uses the shared Action instance, so enabling or disabling an action in
    // showStatus and showRowStatus also enables or greys its menu item.
    confirmMenuItem.setAction(confirmAction);
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new javax.swing.JMenuItem();
    redoMenuItem.setAction(redoAction);
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    extOpMenu.add(redoMenuItem);
    // Separators group the items as confirm and redo, check and uncheck, run, suspend and resume,
    // and abolish.
    extOpMenu.addSeparator();
    checkMenuItem = new javax.swing.JMenuItem();
    checkMenuItem.setAction(checkAction);
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new javax.swing.JMenuItem();
    uncheckMenuItem.setAction(uncheckAction);
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    executeMenuItem = new javax.swing.JMenuItem();
    executeMenuItem.setAction(executeAction);
    executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    extOpMenu.add(executeMenuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new javax.swing.JMenuItem();
    suspendMenuItem.setAction(suspendAction);
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new javax.swing.JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new javax.swing.JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    // Footer west shows the progress description and two red labels whose visibility follows the
    // current note's suspended and cancelled flags.
    statusPanel = new javax.swing.JPanel();
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    statusPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    // Both red labels start visible; showRowStatus, and showStatus for an empty list, set their
    // visibility afterwards.
    suspendedLabel = new javax.swing.JLabel();
    suspendedLabel.setForeground(Color.red);
    statusPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new javax.swing.JLabel();
    cancelledLabel.setForeground(Color.red);
    statusPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    // Footer east shows who operated, checked and executed the note, as number and name pairs
    // bound to the master row; the 5-pixel columns of this grid separate the pairs.
    oprPanel = new javax.swing.JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();

    gridBagLayout4.rowHeights = new int[] {5, 0, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5,
                                           0, 0, 5, 0, 5};

    oprPanel.setLayout(gridBagLayout4);
    formFooterPanel.add(oprPanel, BorderLayout.EAST);
    oprLabel = new javax.swing.JLabel();
    oprPanel.add(oprLabel,
                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprPanel.add(oprNumLabel,
                 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprPanel.add(oprNameLabel,
                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new javax.swing.JLabel();
    oprPanel.add(chkrLabel,
                 new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    // This label is kept in a local variable, since nothing after this block refers to it.
    JdbLabel chkrNumLabel = new JdbLabel();

    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    oprPanel.add(chkrNumLabel,
                 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    oprPanel.add(chkrNameLabel,
                 new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    extrLabel = new javax.swing.JLabel();
    oprPanel.add(extrLabel,
                 new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
    extrNumLabel = new JdbLabel();
    oprPanel.add(extrNumLabel,
                 new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    extrNumLabel.setDataSet(masterDataSet);
    extrNumLabel.setColumnName("EXTR_NUM");
    extrNameLabel = new JdbLabel();
    oprPanel.add(extrNameLabel,
                 new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    extrNameLabel.setDataSet(masterDataSet);
    extrNameLabel.setColumnName("EXTR_NAME");
    totalQtyLabel = new javax.swing.JLabel();
    detailSummaryExtendedPanel.add(totalQtyLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    totalQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    // Bound to the aggregate QTY_SUM column of detailDataSet; for example, detail quantities of 1,
    // 2 and -1 show a total of 2.
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);

    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
                                   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // The filler's weight of 1.0 takes up spare width, so the total label and sum stay at the
    // left.
    summaryFillerPanel = new javax.swing.JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel,
                                   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // Same role as the summary filler, for the footer extended panel.
    footerFillerPanel = new javax.swing.JPanel();
    footerExtendedPanel.add(footerFillerPanel,
                            new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Field initializers run before the constructor body, so these actions already exist when
   * buildComponents attaches them to menu items, even though they are declared after it. Each is
   * the single instance that its menu item and executeOperation use.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Each action class only passes its own instance to executeOperation, which picks the remote
   * operation from the action's class.
   */
  private class ConfirmAction extends AbstractAction {
    public ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
        ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(resumeAction);
    }
  }

  /**
   * Abolish is the only action that asks the user before running, and the prompt names the "UAN"
   * caption.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Abolish asks for confirmation first. Any answer other than the first option (0) aborts the
      // operation.
      if (JOptionPane.showConfirmDialog(ProductUIDAdjustmentNoteFrame.
          this,
          MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("UAN")), getTitle(),
          0, 3) != 0) {
        return;
      }

      executeOperation(abolishAction);
    }
  }

  /**
   * ExecuteAction maps to the remote "execute" operation, although its caption key is "RUN".
   */
  private class ExecuteAction extends AbstractAction {
    ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeOperation(executeAction);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // A new note belongs to the unit of the logged-in owner, taken from the consumer environment
      // at insert time.
      dataSet.setBigDecimal("UNIT_ID",
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
    }
  }

  private class MasterDataSetWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Called when the user asks for a custom edit of the warehouse number. Returning null when the
     * dialog yields nothing supplies no new value and leaves warehRecord as it was.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet recordSet = null;

      // The picker is limited to "WH" units of the current owner. The chosen record is cached in
      // warehRecord so that validate can skip a second server lookup.
      if ( (recordSet = SysOwnerUnitSelectDialog.select(
          ProductUIDAdjustmentNoteFrame.this, ownerId, "WH", null, false, true)) !=
          null) {
        // Only the first selected record is used.
        warehRecord = recordSet.getRecord(0);

        // The returned number equals warehRecord's UNIT_NUM, so when it reaches validate the
        // cached record is used and no lookup is made.
        Variant variant = new Variant(Variant.STRING);
        variant.setString(warehRecord.getField("UNIT_NUM").getString());

        return variant;
      }

      return null;
    }
  }

  private class MasterDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * newValue is the value about to be stored, so changing it here changes what the column keeps,
     * and throwing rejects the edit.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      // An empty warehouse number clears the id and name together, so no id is left behind from an
      // earlier choice.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // The records holder is seeded with an empty TransientRecordSet for the helper to fill,
        // and descHolder receives the message thrown when the lookup returns false.
        VariantHolder recordsHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        VariantHolder descHolder = new VariantHolder();

        // A server lookup is skipped only when the picker has just supplied a record whose
        // UNIT_NUM equals the entered value. Any other typed value is resolved through
        // SysUnitHelper.
        if (warehRecord == null ||
            !warehRecord.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
              getEnv("OWNER_ID");

          try {
            // The lookup passes the same owner id and "WH" argument as the picker, so a typed
            // number and a picked one are resolved within the same set of units.
            if (!SysUnitHelper.get(ownerId, newValue.toString(), "WH", true,
                                   ProductUIDAdjustmentNoteFrame.this,
                                   recordsHolder, descHolder)) {
              throw new Exception((String) descHolder.value);
            }

            // Only the first record of the lookup result is used.
            warehRecord = ( (RecordSet) recordsHolder.value).getRecord(0);
            // The entered text is replaced by the canonical number from the server record, so the
            // stored value matches the unit that was resolved.
            newValue.setString(warehRecord.getField("UNIT_NUM").getString());
          } catch (Exception ex) {
            // Lookup failures are rewrapped as a DataAwareException tied to the column, so the
            // error is reported against the warehouse field rather than as a bare exception.
            throw new DataAwareException(1004, ex.getMessage(), column,
                                         listTable);
          }
        }

        // Both branches reach this point with warehRecord set, so WAREH_ID and WAREH_NAME come
        // from the same unit record as the stored number.
        dataSet.setBigDecimal("WAREH_ID",
                              warehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",
                          warehRecord.getField("UNIT_NAME").getString());
        // The cached warehouse is cleared after it is applied, so a later hand-typed number is
        // looked up again and does not reuse the last picker choice.
        warehRecord = null;
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Mirrors the warehouse picker: a chosen product is cached and its code returned, and null is
     * returned when nothing is chosen.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = null;

      if ( (recordSet = ProductSelectDialog.select(
          ProductUIDAdjustmentNoteFrame.this, null, false, false)) != null) {
        // The chosen product is cached so that the code-change validator can use it without
        // querying the server again.
        currentProductRecord = recordSet.getRecord(0);

        Variant variant = new Variant(Variant.STRING);
        variant.setString(currentProductRecord.getField("PROD_CODE").getString());

        return variant;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Unlike the warehouse validator, a failed product lookup is thrown as a plain Exception
     * carrying the helper's message, not wrapped in a DataAwareException.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception, DataSetException {
      String prodCode = newValue.getString();

      // Clearing the product code also clears every column derived from the product, including the
      // formula-driven class columns, so the row holds no partial product data.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("BRAND_ID");
	dataSet.setAssignedNull("BRAND_NAME");
	DocProductClassColumnsExtender.clearExtendedColumnValues(formula, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
        dataSet.setAssignedNull("SPEC_ID");
      } else {
        // The lookup runs when no record is cached or when the cached code differs from the typed
        // code. A picker record whose code matches the typed value is used as it stands, without a
        // lookup.
        if (currentProductRecord == null ||
            !currentProductRecord.getField("PROD_CODE").getString().equals(
            prodCode)) {
          VariantHolder recordsHolder = new VariantHolder();
          recordsHolder.value = new TransientRecordSet();
          VariantHolder descHolder = new VariantHolder();

          // The lookup is by product code; on success the first record of the returned set becomes
          // the cached product.
          if (!ProductHelper.getByNumber(prodCode, true,
                                         ProductUIDAdjustmentNoteFrame.this,
                                         recordsHolder, descHolder)) {
            throw new Exception((String) descHolder.value);
          }

          currentProductRecord = ( (RecordSet) recordsHolder.value).getRecord(0);
          newValue.setString(currentProductRecord.getField("PROD_CODE").
                             getString());
        }

        // Every column derived from the product is written from the one record, so name, brand,
        // class columns, color, edition and spec all describe the product whose code is kept.
        dataSet.setBigDecimal("PROD_ID",
                              currentProductRecord.getField("PROD_ID").
                              getNumber());
        dataSet.setString("PROD_NAME",
                          currentProductRecord.getField("PROD_NAME").
                          getString());
        dataSet.setString("BRAND_ID",
                          currentProductRecord.getField("BRAND_ID").
                          getString());
	// The extended class columns are filled between BRAND_ID and COLOR_ID, mirroring the clear
	// branch, and use the same formula that prepareData loaded for the "UAN" document.
	DocProductClassColumnsExtender.fillInExtendedColumnValues(formula, (StorageDataSet) dataSet, currentProductRecord);
        dataSet.setBigDecimal("COLOR_ID",
                              currentProductRecord.getField("COLOR_ID").
                              getNumber());
        dataSet.setString("EDITION",
                          currentProductRecord.getField("EDITION").
                          getString());
        dataSet.setBigDecimal("SPEC_ID",
                              currentProductRecord.getField("SPEC_ID").
                              getNumber());
        // The cached product is cleared after use, so the next validation with no picker choice
        // goes to the server instead of reusing stale data.
        currentProductRecord = null;
      }
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // New detail rows start with quantity one.
      dataSet.setBigDecimal("QTY", BigDecimal.ONE);
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet,
                         Column column, Variant newValue) throws Exception,
        DataSetException {
      if (!newValue.isNull()) {
        // For example, with negativeQtyAllowed false, entering -2 is rejected with a message whose
        // lower bound is 0, while 0 and 5 pass; with it true, -2 passes too.
        BigDecimal qty = newValue.getBigDecimal();

        // Zero is always accepted. Negative quantities pass only when the per-document parameter
        // allows them. Null is not checked here, and validateDetail rejects it at save time.
        if (!negativeQtyAllowed && qty.compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("PSX_DTL.QTY"), 0));
        }
      }
    }
  }

  /**
   * Runs a workflow operation on the server in the background. If several list rows are selected,
   * it calls the operation once per row and reloads each row afterwards. Otherwise it works on the
   * current row only.
   */
  private void executeOperation(final Action action) {
    // Selected rows are view indices from listTable that the work loop passes to goToRow; they are
    // captured before the worker starts.
    final int[] selectedRow = listTable.getSelectedRows();
    // The internal row id of the current note, used to put the cursor back after both the work and
    // the reload.
    final long savedInternalRow = masterDataSet.getInternalRow();
    // The array is allocated only for a multi-row selection. Its being null is the test, in both
    // work and hook, that picks the single-row path.
    final long[] internalRows = selectedRow.length > 1 ?
        new long[selectedRow.length] : null;

    // setWorker, setHook and start are called in that order on the worker inherited from the base
    // frame, and the hook receives the value that work returns.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // For example, a RedoAction maps to "redo" and an ExecuteAction to "execute".
        String operationName = "";

        if (action instanceof ConfirmAction) {
          operationName = "confirm";
        } else if (action instanceof RedoAction) {
          operationName = "redo";
        } else if (action instanceof CheckAction) {
          operationName = "check";
        } else if (action instanceof UncheckAction) {
          operationName = "uncheck";
        } else if (action instanceof SuspendAction) {
          operationName = "suspend";
        } else if (action instanceof ResumeAction) {
          operationName = "resume";
        } else if (action instanceof AbolishAction) {
          operationName = "abolish";
        } else if (action instanceof ExecuteAction) {
          operationName = "execute";
        }

        // The remote method is found by name, so each operation name chosen above must match a
        // ProductUIDAdjustmentNote method taking (Object, VariantHolder, VariantHolder). An action
        // not listed leaves the name empty, and getMethod then throws NoSuchMethodException.
        Method method = ProductUIDAdjustmentNote.class.getMethod(operationName,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});
        // On a false return flagHolder holds the text used as the RemoteException message, and
        // recordSetsHolder carries the record-set array to and from the server.
        VariantHolder flagHolder = new VariantHolder();
        VariantHolder recordSetsHolder = new VariantHolder();
        // One stub on the current session serves every row of a batch.
        ProductUIDAdjustmentNote remoteProductUIDAdjustmentNote =
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).
            newStub(ProductUIDAdjustmentNote.class);

        if (internalRows != null) {
          // masterLoading is raised and dataset events are muted while the cursor moves over the
          // rows, so row-change handlers do not run once per row. Both are restored in finally,
          // even when a remote call fails.
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          // result[i] receives the record-set array returned for the i-th selected row.
          Object[] result = new Object[internalRows.length];

          try {
            for (int i = 0; i < internalRows.length; i++) {
              // The cursor is placed on the selected row before buildKey is evaluated for that
              // row's call.
              masterDataSet.goToRow(selectedRow[i]);
              // Internal row ids are recorded here because the hook must return to the same
              // records after the work finishes, and visible row positions may differ by then.
              internalRows[i] = masterDataSet.getInternalRow();
              // The result holder is a four-element array with only the first slot pre-created.
              // loadEntity later receives this array back as filled in by the server.
              RecordSet[] recordSets = new RecordSet[4];
              recordSets[0] = new TransientRecordSet();
              recordSetsHolder.value = recordSets;

              // A false return stops the loop at the first failing row. Rows already processed
              // keep their server-side effect, but none of the results reach the hook, because the
              // exception replaces the result array.
              if (!((Boolean) method.invoke(remoteProductUIDAdjustmentNote,
                                            new Object[] {buildKey(),
                                            recordSetsHolder, flagHolder}))
                  .booleanValue()) {
                // The message is the text the failed call left in flagHolder.
                throw new RemoteException( (String) flagHolder.value);
              }

              // A fresh array is put into recordSetsHolder before every call, so each result entry
              // is a distinct array even though the holder itself is reused.
              result[i] = recordSetsHolder.value;
            }

            // Reaching this return means every selected row's call returned true.
            return result;
          } finally {
            // The cursor goes back to the row that was current before the batch, whether or not
            // every call succeeded.
            masterDataSet.goToInternalRow(savedInternalRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // Single-row path: the call uses buildKey on whatever row is current, and the cursor is
          // not moved.
          RecordSet[] recordSets = new RecordSet[4];
          recordSets[0] = new TransientRecordSet();
          recordSetsHolder.value = recordSets;

          if (!((Boolean) method.invoke(remoteProductUIDAdjustmentNote,
                                        new Object[] {buildKey(),
                                        recordSetsHolder, flagHolder}))
              .booleanValue()) {
            throw new RemoteException( (String) flagHolder.value);
          }

          // This array is what the hook passes to loadEntity for the current row.
          return recordSetsHolder.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself from the shared worker, so a later operation run through the
        // same worker does not call this reload again.
        worker.setHook(null);

        // The reload mirrors the work loop and guards masterLoading and dataset events in the same
        // way.
        if (internalRows != null) {
          boolean savedMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < internalRows.length; i++) {
              masterDataSet.goToInternalRow(internalRows[i]);
              // result[i] lines up with internalRows[i] because both were filled in the same loop
              // order during work.
              loadEntity( (RecordSet[]) ( (Object[]) result)[i]);
            }
          } finally {
            // The restore uses the internal id saved before the work, so the cursor returns to the
            // note that was current when the action was chosen.
            masterDataSet.goToInternalRow(savedInternalRow);
            masterLoading = savedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // The single-row result is loaded into the current row, which the work path left where
          // it was.
          loadEntity( (RecordSet[]) result);
        }

        // Recomputes which actions are enabled, because the reloaded rows may have a new progress
        // or flags.
        showStatus();
      }
    });
    worker.start();
  }

  protected Object prepareData() throws Exception {
    // A note is identified by its owner UNIT_ID together with UAN_NUM, and each detail row by
    // PROD_UID.
    entityClass = ProductUIDAdjustmentNote.class;
    keyColumns = new String[] {"UNIT_ID", "UAN_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_UID"});

    // The slot order here must match the loading order in prepared: boolean, progress, color,
    // edition, spec, brand.
    Object[] initialData = new Object[6];

    // "BOOLEAN" codes back the three flag descriptions, "UAN_PROG" the progress description, and
    // "EDITION" the detail edition descriptions.
    initialData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    initialData[1] = SysCodeHelper.getRecordSet("UAN_PROG");
    initialData[2] = ColorHelper.getRecordSet();
    initialData[3] = SysCodeHelper.getRecordSet("EDITION");
    initialData[4] = SpecHelper.getRecordSet();
    initialData[5] = BrandHelper.getRecordSet();
    // Kept as the raw string; validateDetail converts it each time a detail row is validated.
    uidStockAdopted = SysParameterHelper.getValue("PRODUCT_UID_STOCK_ADOPTED");
    negativeQtyAllowed = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_NEGATIVE_QUANTITY_ALLOWED"));
    // This second assignment overrides the one above. The parameter is read as a patterned code
    // table keyed by "UAN", so the negative-quantity rule can differ per document type.
    negativeQtyAllowed = BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NEGATIVE_QUANTITY_ALLOWED"))).get(new String[]{"UAN"},
        null));
    // Whether the note number field is editable comes from the same kind of per-document table,
    // keyed by "UAN".
    masterComponents.put(uanNumField, BoolStr.getBoolean((new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NUMBER_EDITABLE"))).get(new String[]{"UAN"},
        null)));
    // Loaded here, before prepared passes it to extend.
    formula = DocProductClassColumnsExtender.getFormula("UAN");
    // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves defaultFilterDays at -1, and
    // initializeFilter then sets no default dates.
    try{
      // For example, "30" gives 30 days, while an empty, null or non-numeric value makes new
      // Integer throw and is ignored.
      defaultFilterDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }catch(Exception ex){
      // keep the current value when the parameter is missing or invalid
    }
    // These six record sets are what prepared receives as its data argument.
    return initialData;
  }

  /**
   * Loads each lookup record set into its data set in the slot order that prepareData used; the
   * pick-list descriptions set up in buildComponents can show text only once these sets hold rows.
   */
  protected void prepared(Object data) throws Exception {
    Object[] initialRecordSets = (Object[]) data;

    DataSetHelper.loadFromRecordSet(booleanCodeSet,
                                    (RecordSet) initialRecordSets[0]);
    DataSetHelper.loadFromRecordSet(progressCodeSet,
                                    (RecordSet) initialRecordSets[1]);
    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) initialRecordSets[2]);
    DataSetHelper.loadFromRecordSet(editionSet,
                                    (RecordSet) initialRecordSets[3]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet) initialRecordSets[4]);
    DataSetHelper.loadFromRecordSet(brandSet, (RecordSet) initialRecordSets[5]);
    // The extra product-class columns are added to the detail set only after the lookup sets are
    // loaded, and they use the same formula as the fill and clear calls in the product-code
    // listener.
    DocProductClassColumnsExtender.extend(formula, detailDataSet, null, null);
  }

  @Override
  protected void showStatus() {
    // After the base status update, this override changes only the empty-list case; with rows
    // present, it leaves action states and labels as they are.
    super.showStatus();

    // When the list is empty and no new row is being edited, nothing can be acted on, so every
    // operation is disabled and the status labels are hidden.
    if ( (!masterDataSet.isEditingNewRow()) &&
        masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      executeAction.setEnabled(false);

      cancelledLabel.setVisible(false);
      suspendedLabel.setVisible(false);
    }
  }

  /**
   * Reads the current master row, sets the suspended and cancelled labels, and computes the
   * enabled state of all eight workflow actions.
   */
  @Override
  protected void showRowStatus() {
    // PROGRESS is used without a null check, so every master row must carry a progress code before
    // this runs.
    String progress = masterDataSet.getString("PROGRESS");
    // The flags are stored as strings and converted with BoolStr.getBoolean.
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // Privileges are checked against the note's own warehouse, so the same user may get different
    // actions for notes of different warehouses.
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean isConfirmEnable = false;
    boolean isRedoEnable = false;
    boolean isCheckEnable = false;
    boolean isUncheckEnable = false;
    boolean isSuspendEnable = false;
    boolean isResumeEnable = false;
    boolean isAbolishEnable = false;
    boolean isExecuteEnable = false;
    // One notice holder is shared by all privilege checks, and its content is not read.
    VariantHolder noticeHolder = new VariantHolder();

    // Set enable or disable of operations
    if (!isModified()) {
      // For a multi-row selection, an operation is enabled only if every selected row allows it.
      // Each flag starts true and is ANDed row by row. The privilege check runs against each row's
      // own warehouse.
      if (listTable.getSelectedRowCount() > 1) {
        boolean savedMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // The row position is saved and restored in finally, and events are muted, so scanning the
        // selection does not trigger showRowStatus again or leave the cursor elsewhere.
        int savedRow = masterDataSet.getRow();

        try {
          int[] selectedRow = listTable.getSelectedRows();
          // For example, with two selected rows at "PG" and "CN", neither suspended nor cancelled
          // and all privileges granted, confirm is true after the first row and false after the
          // second, while redo and check fail at the first; only suspend and abolish stay enabled.
          isConfirmEnable = true;
          isRedoEnable = true;
          isCheckEnable = true;
          isUncheckEnable = true;
          isSuspendEnable = true;
          isResumeEnable = true;
          isAbolishEnable = true;
          isExecuteEnable = true;

          // The selection gives view indices that are used directly as data set row positions.
          for (int i : selectedRow) {
            masterDataSet.goToRow(i);

            BigDecimal rowWarehId= masterDataSet.getBigDecimal("WAREH_ID");
            String rowProgress = masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            // Progress codes map as: "PG" allows confirm, "CN" allows redo and check, "CK" allows
            // uncheck and execute. Because each flag is tested before its privilege call, a flag
            // that is already false skips SysUserPaHelper.validate for the remaining rows.
            isConfirmEnable = isConfirmEnable && (rowProgress.equals("PG")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_CONFIRM", rowWarehId, noticeHolder));
            isRedoEnable = isRedoEnable && (rowProgress.equals("CN") &&
                !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_REDO", rowWarehId, noticeHolder));
            isCheckEnable = isCheckEnable && (rowProgress.equals("CN") &&
                !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_CHECK", rowWarehId, noticeHolder));
            isUncheckEnable = isUncheckEnable && (rowProgress.equals("CK") &&
                !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_UNCHECK", rowWarehId, noticeHolder));
            // Suspend is refused only for progress "PS" and for rows already suspended or
            // cancelled. Resume looks only at the suspended and cancelled flags, not at progress.
            isSuspendEnable = isSuspendEnable && (!rowSuspended &&
                !rowCancelled && !rowProgress.equals("PS")
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_SUSPEND", rowWarehId, noticeHolder));

            isResumeEnable = isResumeEnable && (rowSuspended
                && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_RESUME", rowWarehId, noticeHolder));
            // Abolish is allowed from "PG", "CN" or "CK" even when the row is suspended, unlike
            // the other progress-based operations.
            isAbolishEnable = isAbolishEnable && (!rowCancelled &&
                (rowProgress.equals("PG")
                || rowProgress.equals("CN") || rowProgress.equals("CK"))
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_ABOLISH", rowWarehId, noticeHolder));
            isExecuteEnable = isExecuteEnable && (rowProgress.equals("CK")
                && !rowSuspended && !rowCancelled
                && SysUserPaHelper.validate(null,
                "PRODUCT_UID_ADJUSTMENT_NOTE_EXECUTE", rowWarehId, noticeHolder));
          }
        } finally {
          // The cursor is restored by row position here, unlike executeOperation, which restores
          // by internal row id.
          masterDataSet.goToRow(savedRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = savedMasterLoading;
        }
      } else {
        // Same rules as the multi-row loop, for the current row only. For example, a "CK" row that
        // is neither suspended nor cancelled, with all privileges, enables uncheck, execute,
        // suspend and abolish.
        isConfirmEnable = (progress.equals("PG") &&
            !suspended && !cancelled && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_CONFIRM", warehId, noticeHolder));
        isRedoEnable = (progress.equals("CN") &&
                        !suspended && !cancelled && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_REDO", warehId, noticeHolder));
        isCheckEnable = (progress.equals("CN") &&
                         !suspended && !cancelled && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_CHECK", warehId, noticeHolder));
        isUncheckEnable = (progress.equals("CK") &&
                           !suspended && !cancelled && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_UNCHECK", warehId, noticeHolder));
        isSuspendEnable = (!suspended && !cancelled && !progress.equals("PS")
                           && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_SUSPEND", warehId, noticeHolder));

        // For example, a suspended "CN" row offers only resume and abolish, because the other
        // progress-based actions require the row not to be suspended and suspend requires that it
        // is not already suspended.
        isResumeEnable = (suspended && !cancelled &&
                           SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_RESUME", warehId, noticeHolder));
        isAbolishEnable = (!cancelled &&
                           (progress.equals("PG") || progress.equals("CN")
                            || progress.equals("CK")) && SysUserPaHelper.
                           validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_ABOLISH", warehId, noticeHolder));
        isExecuteEnable = (progress.equals("CK") &&
                   !suspended && !cancelled && SysUserPaHelper.validate(null,
            "PRODUCT_UID_ADJUSTMENT_NOTE_EXECUTE", warehId, noticeHolder));
      }
    }

    // Every action is first set to the opposite of its computed state and then to the computed
    // state, so each one flips at least once; the AbstractAction property-change notice therefore
    // fires on every pass, even when the value ends up unchanged.
    confirmAction.setEnabled(!isConfirmEnable);
    redoAction.setEnabled(!isRedoEnable);
    checkAction.setEnabled(!isCheckEnable);
    uncheckAction.setEnabled(!isUncheckEnable);
    suspendAction.setEnabled(!isSuspendEnable);
    resumeAction.setEnabled(!isResumeEnable);
    abolishAction.setEnabled(!isAbolishEnable);
    executeAction.setEnabled(!isExecuteEnable);

    // These are the final enable states. When the master row is modified, all eight flags stay
    // false, so every operation is disabled until the edit is saved or cancelled.
    confirmAction.setEnabled(isConfirmEnable);
    redoAction.setEnabled(isRedoEnable);
    checkAction.setEnabled(isCheckEnable);
    uncheckAction.setEnabled(isUncheckEnable);
    suspendAction.setEnabled(isSuspendEnable);
    resumeAction.setEnabled(isResumeEnable);
    abolishAction.setEnabled(isAbolishEnable);
    executeAction.setEnabled(isExecuteEnable);
  }

  /**
   * For example, a "CN" row can be deleted but not modified, and a "CK" row can be neither.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // A row can be deleted only while its progress is "PG" or "CN" and it is neither suspended nor
    // cancelled. canModifyRow below is stricter and allows "PG" only.
    if (!(progress.equals("PG") || progress.equals("CN")) || suspended ||
        cancelled) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Only a "PG" row that is neither suspended nor cancelled may be edited.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * These four rights are checked once against Global.UNKNOWN_ID rather than a warehouse; the
   * per-warehouse checks for workflow actions happen in showRowStatus.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder noticeHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null,
                                       "PRODUCT_UID_ADJUSTMENT_NOTE_VIEW",
                                       Global.UNKNOWN_ID, noticeHolder);
    canInsert = SysUserPaHelper.validate(null,
                                         "PRODUCT_UID_ADJUSTMENT_NOTE_ADD",
                                         Global.UNKNOWN_ID, noticeHolder);
    canModify = SysUserPaHelper.validate(null,
                                         "PRODUCT_UID_ADJUSTMENT_NOTE_MODIFY",
                                         Global.UNKNOWN_ID, noticeHolder);
    canDelete = SysUserPaHelper.validate(null,
                                         "PRODUCT_UID_ADJUSTMENT_NOTE_DELETE",
                                         Global.UNKNOWN_ID, noticeHolder);
  }

  @Override
  protected void validateMaster(
      ReadWriteRow currentMasterRecord, ReadRow masterAgingRecord) throws
      Exception {
    // The base checks run before the warehouse check, so their errors are reported first.
    super.validateMaster(currentMasterRecord, masterAgingRecord);

    // The warehouse is required before the master row is saved.
    if (currentMasterRecord.getString("WAREH_NUM").length() == 0) {
      // The exception names warehNumField as the component tied to the error.
      throw new ColumnRequiredException(currentMasterRecord.getColumn("WAREH_NUM"),
                                        warehNumField);
    }
  }

  /**
   * Checks run in this order: product code, then UID, then UID stock adoption, then the server UID
   * check, and the first failure stops the rest. Rows of any data set other than detailDataSet are
   * not checked.
   */
  protected void validateDetail(DataSet dataSet,
                                ReadWriteRow currentDetailRecord,
                                ReadRow detailAgingRecord) throws Exception {
    if (dataSet == detailDataSet) {
      if (currentDetailRecord.getString("PROD_CODE").length() == 0) {
        throw new
            ColumnRequiredException(currentDetailRecord.getColumn("PROD_CODE"),
                                    detailTable);
      }

      if (currentDetailRecord.getString("PROD_UID").length() == 0) {
        throw new
            ColumnRequiredException(currentDetailRecord.getColumn("PROD_UID"),
                                    detailTable);
      }

      String uid = currentDetailRecord.getString("PROD_UID");
      // The holders receive the server's outputs, but only the boolean result is used.
      VariantHolder noticeHolder = new VariantHolder();
      VariantHolder recordNoHolder = new VariantHolder();
      VariantHolder recordSetHolder = new VariantHolder();
      recordSetHolder.value = new TransientRecordSet();
      // A new stub on the current session is created for each validated row, before the adoption
      // check.
      ProductUIDFile productUIDFile = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(ProductUIDFile.class);

      // The adoption check runs after the UID is known to be non-empty. When UID stock is not
      // adopted, every detail row fails validation here, before the server-side UID check.
      if (!BoolStr.getBoolean(uidStockAdopted)) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_PRODUCT_IS_NOT_UID_ADOPTED"),
            DataModel.getDefault().getCaption("UAN_UID.PROD_ID")));
      }

      if (!productUIDFile.validate(uid, recordSetHolder,
                                 recordNoHolder, noticeHolder)) {
        // The message names the UID caption, not the UID value that failed.
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_INVALID"),
            DataModel.getDefault().getCaption("UAN_UID.PROD_UID")));
      }

      // QTY is checked last, so a missing product code or UID is reported before a missing
      // quantity.
      if (currentDetailRecord.isNull("QTY")) {
        throw new
            ColumnRequiredException(currentDetailRecord.getColumn("QTY"),
                                    detailTable);
      }
    }
  }

  /**
   * Fills only the document-date bounds that the given filter data set has.
   */
  protected void initializeFilter(DataSet filterset) {
    // Zero or a negative value, including the -1 default, leaves the filter dates untouched.
    if (defaultFilterDays>0){
      // TO_DATE is today at call time; for example, with 1 day both FROM_DATE and TO_DATE are
      // today, because the shift is -(1 - 1) = 0.
      Calendar date = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      // hasColumn returning null means the filter set has no such column, and the bound is
      // skipped.
      if (filterset.hasColumn(columnName) != null) {
        filterset.setDate(columnName, new java.sql.Date(date.getTimeInMillis()));
      }
      columnName = "DOC_DATE#FROM_DATE";
      if (filterset.hasColumn(columnName) != null) {
        // The range is inclusive of today: with 7 days, FROM_DATE is 6 days before TO_DATE, which
        // makes 7 calendar days in all. This step runs after TO_DATE is set, because it shifts the
        // shared Calendar.
        date.add(Calendar.DAY_OF_MONTH, -(defaultFilterDays - 1));
        // The Calendar keeps the current time of day, so both dates carry the moment of the call
        // in their milliseconds.
        filterset.setDate(columnName, new java.sql.Date(date.getTimeInMillis()));
      }
    }
  }
}
