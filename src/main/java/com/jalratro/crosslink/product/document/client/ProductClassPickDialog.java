/*
 * A modal picker that lists product-class rows supplied by the caller and hands back the rows the
 * user chooses. The static select method finds a Dialog or Frame owner, stores the caller's
 * RecordSet in inputRecords, and blocks in setVisible until the dialog is disposed. When the
 * window opens, ThisWindowListener starts wireWorker: its worker runs fetchRecordSets, and its
 * hook passes the fetched lookup sets through loadDataSets and then fills listDataSet from
 * inputRecords. SelectAction copies the chosen rows into the result field, which select returns;
 * Cancel leaves it null. A row stays visible only while filterPanel.match accepts it.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Each call to select builds a new instance, so the rows, lookups and result belong to one pick
 * only; only the filter conditions that filterPanel.loadConfig reads back are shared across
 * dialogs.
 */
public class ProductClassPickDialog
    extends JDialog {
  /**
   * Both actions are created by field initializers, which run before any constructor body, so they
   * already exist when initDataSets binds them to the buttons.
   */
  private CancelAction cancelAction = new CancelAction();
  private SelectAction selectAction = new SelectAction();
  private JPanel statusPanel;
  private JPanel bottomPanel;
  private JButton cancelButton;
  private JPanel spacerPanel;
  private JButton selectButton;
  private JPanel listPanel;
  /**
   * The lookup data sets stay empty until loadDataSets fills them after the window opens. Until
   * then, the description columns that read from them have nothing to match.
   */
  private StorageDataSet specDataSet;
  private StorageDataSet specGroupDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet genderDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet brandDataSet;
  /**
   * Holds the rows shown in listTable. It is filled only from the caller's inputRecords, never
   * from fetchRecordSets, so an empty input gives an empty list.
   */
  private StorageDataSet listDataSet;
  /**
   * Five description columns use this one set (IS_SAMPLE, MULTI_EDITION, MULTI_COLOR, MULTI_SPEC
   * and STK_ADOPTED), each keyed by its own code column.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet uomDataSet;
  private StorageDataSet categoryDataSet;
  private JdbTable listTable;
  private TableScrollPane tableScrollPane;
  private JPanel buttonPanel;
  private JPanel tablePanel;
  private JPanel statusBarPanel;
  private JLabel rowCountLabel;
  private JLabel rowCountValueLabel;
  /**
   * Supplies both the saved filter conditions and the match test that ListDataSetRowFilterListener
   * uses to decide which rows stay visible.
   */
  private DataSetFilterPanel filterPanel;
  private StorageDataSet mainStyleDataSet;
  private StorageDataSet assistStyleDataSet;
  private StorageDataSet subStyleDataSet;
  private StorageDataSet seasonDataSet;
  private StorageDataSet marketSortDataSet;
  private StorageDataSet marketTypeDataSet;
  private StorageDataSet prodStdDataSet;
  private StorageDataSet prodStatusDataSet;

  /**
   * Used by select when the parent is null, or when no Dialog or Frame is found above it, so the
   * dialog has no owner.
   */
  public ProductClassPickDialog() {
    super();
    initComponents();
  }

  public ProductClassPickDialog(Dialog owner) {
    super(owner);
    initComponents();
  }

  public ProductClassPickDialog(Frame owner) {
    super(owner);
    initComponents();
  }

  /**
   * Every lookup StorageDataSet is constructed before any Column is built, because each
   * PickListDescriptor keeps a reference to the set passed in. If a set were created after its
   * descriptor, or a field replaced later, the column would read from a different object than the
   * one loadDataSets fills.
   */
  private void initDataSets() throws Exception {
    categoryDataSet = new StorageDataSet();
    uomDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specGroupDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    genderDataSet = new StorageDataSet();
    // . Main dataset
    listDataSet =new StorageDataSet();
    // The listener is added before any rows are loaded, so every row later loaded from
    // inputRecords passes through filterPanel.match.
    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    mainStyleDataSet = new StorageDataSet();
    assistStyleDataSet = new StorageDataSet();
    subStyleDataSet = new StorageDataSet();
    seasonDataSet = new StorageDataSet();
    marketSortDataSet = new StorageDataSet();
    marketTypeDataSet = new StorageDataSet();
    prodStdDataSet = new StorageDataSet();
    prodStatusDataSet = new StorageDataSet();

    // . Columns
    Column c0 = new Column();
    // A hidden raw column is followed by a visible column that shows its code or name. For
    // example, the hidden PROD_CLS.PROD_CAT_ID comes before the visible PROD_CAT.PROD_CAT_NAME.
    c0.setVisible(0);
    c0.setModel("PROD_CLS.PROD_CLS_ID");
    Column c1 = new Column();
    c1.setModel("PROD_CLS.PROD_CLS_CODE");
    Column c2 = new Column();
    c2.setModel("PROD_CLS.PROD_NAME");
    Column c3 = new Column();
    c3.setVisible(0);
    c3.setModel("PROD_CLS.PROD_CAT_ID");
    Column c4 = new Column();
    c4.setModel("PROD_CAT.PROD_CAT_NAME");
    Column c5 = new Column();
    c5.setVisible(0);
    c5.setModel("PROD_CLS.BRAND_ID");
    Column c6 = new Column();
    // In DataExpress this is a lookup. The displayed BRAND_NAME comes from the brandDataSet row
    // whose BRAND_ID equals this row's BRAND_ID. If a row's brand ID is 7, the column shows the
    // BRAND_NAME of brand 7, or nothing if brandDataSet has no such row or is not loaded yet.
    c6.setPickList(new PickListDescriptor(brandDataSet,
                                          new String[] {"BRAND_ID"},
                                          new String[] {"BRAND_NAME"},
                                          new String[] {"BRAND_ID"},
                                          "BRAND_NAME", true));
    c6.setModel("BRAND.BRAND_NAME");
    Column c7 = new Column();
    c7.setVisible(0);
    c7.setModel("PROD_CLS.GENDER");
    Column c8 = new Column();
    // Same lookup against a system-code set: the genderDataSet row whose CODE equals this row's
    // GENDER value supplies the DESCRIPTION shown here.
    c8.setPickList(new PickListDescriptor(genderDataSet,
                                          new String[] {"CODE"},
                                          new String[] {"DESCRIPTION"},
                                          new String[] {"GENDER"},
                                          "DESCRIPTION", true));
    c8.setModel("SYS_CODE_DESC.GENDER_DESC");
    Column c9 = new Column();
    c9.setModel("PROD_CLS.MODEL");
    Column c10 = new Column();
    c10.setModel("PROD_CLS.SUB_MODEL");
    Column c11 = new Column();
    c11.setVisible(0);
    c11.setModel("PROD_CLS.MAIN_STYLE"); // 主款式
    Column c12 = new Column();
    c12.setPickList(new PickListDescriptor(mainStyleDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MAIN_STYLE"},
                                           "DESCRIPTION", true));
    c12.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");
    Column cx1 = new Column(); // 辅款式
    cx1.setVisible(0);
    cx1.setModel("PROD_CLS.ASSIS_STYLE");
    Column cx2 = new Column();
    cx2.setPickList(new PickListDescriptor(assistStyleDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"ASSIS_STYLE"},
                                           "DESCRIPTION", true));
    cx2.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");
    Column cx3 = new Column(); // 细款式
    cx3.setVisible(0);
    cx3.setModel("PROD_CLS.SUB_STYLE");
    Column cx4 = new Column();
    cx4.setPickList(new PickListDescriptor(subStyleDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"SUB_STYLE"},
                                           "DESCRIPTION", true));
    cx4.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");
    Column c13 = new Column();
    c13.setVisible(0);
    c13.setModel("PROD_CLS.EDITION");
    Column c14 = new Column();
    c14.setVisible(0);
    c14.setModel("PROD_CLS.UOM");
    Column c15 = new Column();
    c15.setDataType(Variant.STRING);
    c15.setPickList(new PickListDescriptor(uomDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"UOM"},
                                           "DESCRIPTION", true));
    c15.setModel("SYS_CODE_DESC.UOM_DESC");
    Column c16 = new Column();
    c16.setModel("PROD_CLS.QTY_DIGIT");
    Column c17 = new Column();
    c17.setModel("PROD_CLS.YEAR_VAL");
    Column c18 = new Column();
    c18.setVisible(0);
    c18.setModel("PROD_CLS.SEASON");
    Column c19 = new Column();
    c19.setPickList(new PickListDescriptor(seasonDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"SEASON"},
                                           "DESCRIPTION", true));
    c19.setModel("SYS_CODE_DESC.SEASON_DESC");
    Column c20 = new Column();
    c20.setModel("PROD_CLS.SALES_DATE");
    Column c21 = new Column();
    c21.setModel("PROD_CLS.EXPD_DATE");
    Column c22 = new Column();
    c22.setVisible(0);
    c22.setModel("PROD_CLS.MKT_SORT");
    Column c23 = new Column();
    c23.setPickList(new PickListDescriptor(marketSortDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MKT_SORT"},
                                           "DESCRIPTION", true));
    c23.setModel("SYS_CODE_DESC.MKT_SORT_DESC");
    Column c24 = new Column();
    c24.setVisible(0);
    c24.setModel("PROD_CLS.MKT_TYPE");
    Column c25 = new Column();
    c25.setPickList(new PickListDescriptor(marketTypeDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MKT_TYPE"},
                                           "DESCRIPTION", true));
    c25.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");
    Column c26 = new Column();
    c26.setModel("PROD_CLS.LST_PRICE");
    Column c27 = new Column();
    c27.setModel("PROD_CLS.OUT_MTRL");
    Column c28 = new Column();
    c28.setModel("PROD_CLS.IN_MTRL");
    Column c29 = new Column();
    c29.setVisible(0);
    c29.setModel("PROD_CLS.PROD_STD");
    Column c30 = new Column();
    c30.setPickList(new PickListDescriptor(prodStdDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"PROD_STD"},
                                           "DESCRIPTION", true));
    c30.setModel("SYS_CODE_DESC.PROD_STD_DESC");
    Column c31 = new Column();
    c31.setVisible(0);
    c31.setModel("PROD_CLS.PROD_GRD");
    Column c32 = new Column();
    c32.setVisible(0);
    c32.setModel("PROD_CLS.STYLIST_ID");
    Column c33 = new Column();
    c33.setModel("STYLIST.STYLIST_CODE");
    Column c34 = new Column();
    c34.setModel("STYLIST.STYLIST_NAME");
    Column c35 = new Column();
    c35.setVisible(0);
    c35.setModel("PROD_CLS.IS_SAMPLE");
    Column c36 = new Column();
    // The shared booleanDataSet is matched on CODE against IS_SAMPLE here. The other yes/no
    // columns below reuse the same set with their own destination column.
    c36.setPickList(new PickListDescriptor(booleanDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"IS_SAMPLE"},
                                           "DESCRIPTION", true));
    c36.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");
    Column c37 = new Column();
    c37.setModel("PROD_CLS.SAMPLE_NUM");
    Column c38 = new Column();
    c38.setModel("PROD_CLS.PROD_LINK");
    Column c39 = new Column();
    c39.setModel("PROD_CLS.INPUT_CODE");
    Column c40 = new Column();
    c40.setVisible(0);
    c40.setModel("PROD_CLS.SHARED");
    Column c41 = new Column();
    c41.setVisible(0);
    c41.setModel("PROD_CLS.CTRL_UNIT_ID");
    Column c42 = new Column();
    c42.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    Column c43 = new Column();
    c43.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    Column c44 = new Column();
    c44.setModel("PROD_CLS.SEQ_NUM");
    Column c45 = new Column();
    c45.setVisible(0);
    c45.setModel("PROD_CLS.DESCRIPTION");
    Column c46 = new Column();
    c46.setVisible(0);
    c46.setModel("PROD_CLS.MULTI_EDITION");
    Column c47 = new Column();
    c47.setPickList(new PickListDescriptor(booleanDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MULTI_EDITION"},
                                           "DESCRIPTION", true));
    c47.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
    Column c48 = new Column();
    c48.setPickList(new PickListDescriptor(editionDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"EDITION"},
                                           "DESCRIPTION", true));
    c48.setModel("SYS_CODE_DESC.EDITION_DESC");
    Column c49 = new Column();
    c49.setVisible(0);
    c49.setModel("PROD_CLS.MULTI_COLOR");
    Column c50 = new Column();
    c50.setPickList(new PickListDescriptor(booleanDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MULTI_COLOR"},
                                           "DESCRIPTION", true));
    c50.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
    Column c51 = new Column();
    c51.setVisible(0);
    c51.setModel("COLOR.COLOR_ID");
    Column c52 = new Column();
    // This column and the next both look up colorDataSet by COLOR_ID: this one shows COLOR_CODE
    // and the next shows COLOR_NAME for the same color.
    c52.setPickList(new PickListDescriptor(colorDataSet,
                                           new String[] {"COLOR_ID"},
                                           new String[] {"COLOR_CODE"},
                                           new String[] {"COLOR_ID"},
                                           "COLOR_CODE", true));
    c52.setModel("COLOR.COLOR_CODE");
    Column c53 = new Column();
    c53.setPickList(new PickListDescriptor(colorDataSet,
                                           new String[] {"COLOR_ID"},
                                           new String[] {"COLOR_NAME"},
                                           new String[] {"COLOR_ID"},
                                           "COLOR_NAME", true));
    c53.setModel("COLOR.COLOR_NAME");
    Column c54 = new Column();
    c54.setVisible(0);
    c54.setModel("PROD_CLS.MULTI_SPEC");
    Column c55 = new Column();
    c55.setPickList(new PickListDescriptor(booleanDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"MULTI_SPEC"},
                                           "DESCRIPTION", true));
    c55.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
    Column c56 = new Column();
    c56.setVisible(0);
    c56.setModel("PROD_CLS.SPEC_GRP_ID");
    Column c57 = new Column();
    c57.setPickList(new PickListDescriptor(specGroupDataSet,
                                           new String[] {"SPEC_GRP_ID"},
                                           new String[] {"SPEC_GRP_NAME"},
                                           new String[] {"SPEC_GRP_ID"},
                                           "SPEC_GRP_NAME", true));
    c57.setModel("SPEC_GRP.SPEC_GRP_NAME");
    Column c58 = new Column();
    c58.setVisible(0);
    c58.setModel("SPEC.SPEC_ID");
    Column c59 = new Column();
    // The three SPEC columns all key on SPEC_ID in specDataSet and show SPEC_CODE, SPEC_NUM and
    // SPEC_NAME in turn.
    c59.setPickList(new PickListDescriptor(specDataSet,
                                           new String[] {"SPEC_ID"},
                                           new String[] {"SPEC_CODE"},
                                           new String[] {"SPEC_ID"},
                                           "SPEC_CODE", true));
    c59.setModel("SPEC.SPEC_CODE");
    Column c60 = new Column();
    c60.setPickList(new PickListDescriptor(specDataSet,
                                           new String[] {"SPEC_ID"},
                                           new String[] {"SPEC_NUM"},
                                           new String[] {"SPEC_ID"},
                                           "SPEC_NUM", true));
    c60.setModel("SPEC.SPEC_NUM");
    Column c61 = new Column();
    c61.setPickList(new PickListDescriptor(specDataSet,
                                           new String[] {"SPEC_ID"},
                                           new String[] {"SPEC_NAME"},
                                           new String[] {"SPEC_ID"},
                                           "SPEC_NAME", true));
    c61.setModel("SPEC.SPEC_NAME");
    Column c62 = new Column();
    c62.setVisible(0);
    c62.setModel("PROD_CLS.STK_ADOPTED");
    Column c63 = new Column();
    c63.setPickList(new PickListDescriptor(booleanDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"STK_ADOPTED"},
                                           "DESCRIPTION", true));
    c63.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
    Column c64 = new Column();
    c64.setVisible(0);
    c64.setModel("PROD_CLS.PROD_STATUS");
    Column c65 = new Column();
    c65.setPickList(new PickListDescriptor(prodStatusDataSet,
                                           new String[] {"CODE"},
                                           new String[] {"DESCRIPTION"},
                                           new String[] {"PROD_STATUS"},
                                           "DESCRIPTION", true));
    c65.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");
    Column c66 = new Column();
    c66.setVisible(0);
    c66.setModel("PROD_CLS.OPR_ID");
    Column c67 = new Column();
    c67.setModel("OPR.OPR_CODE");
    Column c68 = new Column();
    c68.setModel("OPR.OPR_NAME");
    Column c69 = new Column();
    c69.setModel("PROD_CLS.UPD_TIME");
    Column c70 = new Column();
    // The UNIT_PROD_CLS and VENDER columns have no pick list, so they show only what inputRecords
    // carries.
    c70.setModel("UNIT_PROD_CLS.SALES_MODE");
    Column c71 = new Column();
    c71.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");
    Column c72 = new Column();
    c72.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");
    Column c73 = new Column();
    c73.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");
    Column c74 = new Column();
    c74.setVisible(0);
    c74.setModel("VENDER.VENDER_ID");
    Column c75 = new Column();
    c75.setModel("VENDER.VENDER_CODE");
    Column c76 = new Column();
    c76.setModel("VENDER.VENDER_NAME");
    // The array order is the column order in listTable; cx1 to cx4 follow c12 so the three style
    // pairs sit together. SelectAction copies this metadata into the result format, so returned
    // records carry every column here, hidden ones included.
    listDataSet.setColumns(new Column[] {c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, cx1, cx2, cx3, cx4,
                                         c13, c14, c15, c16, c17, c18, c19, c20, c21, c22, c23, c24, c25, c26, c27,
                                         c28, c29, c30, c31, c32, c33, c34, c35, c36, c37, c38, c39, c40, c41, c42,
                                         c43, c44, c45, c46, c47, c48, c49, c50, c51, c52, c53, c54, c55, c56,
                                         c57, c58, c59, c60, c61, c62, c63, c64, c65, c66, c67, c68, c69, c70,
                                         c71, c72, c73, c74, c75, c76});

    // . Components
    this.getContentPane().setLayout(new BorderLayout());
    // Because the dialog is modal, setVisible(true) in select does not return until dispose runs,
    // which is what lets select read result afterwards.
    this.setModal(true);
    // The SELECT_OF caption is used as a MessageFormat pattern, with the PROD_CLS caption as its
    // only argument.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
                                       DataModel.getDefault().getCaption("PROD_CLS")));
    // Loading starts from windowOpened rather than the constructor, so no lookups are fetched for
    // a dialog that is never shown.
    this.addWindowListener(new ThisWindowListener());
    buttonPanel = new JPanel();
    GridBagLayout buttonPanelLayout = new GridBagLayout();
    // The 5-pixel entries act as margins and gaps. Column 1 and rows 1 and 3 hold the buttons, and
    // the rows with zero width or height size to their content.
    buttonPanelLayout.columnWidths = new int[] {5, 0, 5};
    buttonPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5};
    buttonPanel.setLayout(buttonPanelLayout);
    this.getContentPane().add(buttonPanel, BorderLayout.EAST);
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    // The spacer in the last row has weighty 1.0, so it takes all extra height and keeps both
    // buttons at the top of the east panel.
    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    this.getContentPane().add(listPanel);
    tablePanel = new JPanel();
    tablePanel.setLayout(new BorderLayout());
    statusBarPanel = new JPanel();
    tablePanel.add(statusBarPanel, BorderLayout.SOUTH);
    GridBagLayout statusBarLayout = new GridBagLayout();
    statusBarLayout.rowHeights = new int[] {5, 0, 5};
    statusBarLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    statusBarPanel.setLayout(statusBarLayout);
    statusPanel = new JPanel();
    statusPanel.setLayout(new BorderLayout());
    // The empty statusPanel has weightx 1.0. It takes the extra width, which pushes the row-count
    // label and value to the right end of the bar.
    statusBarPanel.add(statusPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                           GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel = new JLabel();
    statusBarPanel.add(rowCountLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountValueLabel = new JLabel();
    statusBarPanel.add(rowCountValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Shows "0" until updateState first runs, after the lookup load finishes or fails.
    rowCountValueLabel.setText("0");
    tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                                          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                          null, null));
    listPanel.add(tablePanel);
    tableScrollPane = new TableScrollPane();
    tablePanel.add(tableScrollPane);
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.addKeyListener(new ListTableKeyListener());
    listTable.setDataSet(listDataSet);
    listTable.setEditable(false);
    tableScrollPane.setViewportView(listTable);
    // The preferred size scales with the row height: with a 16-pixel row it asks for 400 by 240
    // pixels.
    tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));
    filterPanel = new DataSetFilterPanel();
    // This name is part of the configuration key built in initComponents, so it must be set before
    // that key is built.
    filterPanel.setName("shieldPanel");
    listPanel.add(filterPanel, BorderLayout.SOUTH);
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                                           TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                                           null, null));
    bottomPanel = new JPanel();
    // The panel is empty here and is passed to wireWorker.attachDesktop when the window opens.
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.setLayout(new BorderLayout());
  }

  /**
   * Shows the picker modally and returns a RecordSet of the chosen rows, or null if the dialog
   * closed without a selection. The rows listed come from recordSet itself.
   */
  public static RecordSet select(Component parent, RecordSet recordSet) {
    ProductClassPickDialog cd;
    // Ensure a dialog/frame to be top for this dialog.
    if (parent == null) {
      cd = new ProductClassPickDialog();
    }
    else {
      if (parent instanceof java.awt.Dialog) {
        cd = new ProductClassPickDialog( (Dialog) parent);
      }
      else {
        if (parent instanceof java.awt.Frame) {
          cd = new ProductClassPickDialog( (Frame) parent);
        }
        else {
          Container container = parent.getParent();
          // The loop climbs until it reaches a Dialog or a Frame. For a button inside a JPanel
          // inside a JFrame, it passes the panel and the Swing container layers and stops at the
          // JFrame, which extends Frame.
          while ( (container != null) &&
                 (! (container instanceof java.awt.Dialog)) &&
                 (! (container instanceof Frame))) {
            container = container.getParent();
          }
          Container topContainer = container;
          if (topContainer != null) {
            if (topContainer instanceof java.awt.Dialog) {
              cd = new ProductClassPickDialog( (Dialog) topContainer);
            }
            else {
              cd = new ProductClassPickDialog( (Frame) topContainer);
            }
          }
          else {
            cd = new ProductClassPickDialog();
          }
        }
      }
    }
    // For a dialog, getParent returns the owner. If there is no owner the argument is null, and
    // the dialog is centred on the screen.
    cd.setLocationRelativeTo(cd.getParent());
    // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so the loop in SelectAction normally copies
    // one row.
    cd.listTable.setSelectionMode(0);
    // result must be null before the dialog is shown, so that cancelling or closing makes select
    // return null.
    cd.result = null;
    // Stored before setVisible, because the load hook reads inputRecords once the window opens.
    cd.inputRecords = recordSet;
    cd.setVisible(true);
    return cd.result;
  }

  /**
   * Selection is allowed only while the table has a selected row. Beyond that, this method just
   * refreshes the row-count label from listDataSet.
   */
  private void updateState() {
    boolean enabled = listTable.getSelectedRowCount() > 0;
    selectAction.setEnabled(enabled);
    // rowCount() is read from listDataSet, the same set that the filter listener is attached to.
    rowCountValueLabel.setText(Integer.toString(listDataSet.rowCount()));
  }

  private void initComponents() {
    // The initial 700 by 500 bounds are followed by pack() at the end, which resizes the dialog to
    // its preferred layout.
    this.setBounds(0, 0, 700, 500);
    try {
      initDataSets();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // The filter settings are saved under a key made from the class path and the panel name. For
    // this class the key is
    // "com/jalratro/crosslink/product/document/client/ProductClassPickDialog#shieldPanel".
    // Renaming the class or the panel loses the saved conditions.
    String configKey = ProductClassPickDialog.class.getName().replace('.',
        '/') + "#" + filterPanel.getName();
    // Runs after initDataSets, which creates both filterPanel and listDataSet. The conditions are
    // read back under the class-and-panel key built just above.
    filterPanel.loadConfig(listDataSet, configKey);
    // When the filter conditions change, refilter makes listDataSet run every row through
    // ListDataSetRowFilterListener again.
    filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        listTable.getDataSet().refilter();
      }
    });
    pack();
    // The help key is the fully qualified class name, taken at run time from getClass().
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                                             getClass().getName());
  }

  /**
   * Closes the dialog without touching result, so select returns null.
   */
  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  /**
   * Decides row by row whether a row is visible: add() keeps it and ignore() hides it, based only
   * on filterPanel.match.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse rfp) {
      if (filterPanel.match(row)) {
        rfp.add();
      }
      else {
        rfp.ignore();
      }
    }
  }

  /**
   * Pressing Enter in the table is routed through selectButton, so it follows the same
   * SelectAction path as a click on the button.
   */
  private class ListTableKeyListener
      extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == '\n') {
        selectButton.doClick();
      }
    }
  }

  /**
   * A double-click selects, but only while the button is enabled. The first click of the pair has
   * already selected the row under the mouse.
   */
  private class ListTableMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
        selectButton.doClick();
      }
    }
  }

  /**
   * Builds a RecordSet holding a copy of each selected table row, in the column layout of
   * listDataSet, and stores it in the result field that select returns.
   */
  private class SelectAction
      extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no row selected, the dialog stays open and result stays null.
      if (listTable.getSelectedRow() < 0) {
        return;
      }
      // The record format is built from listDataSet's own metadata, so every record in the result
      // has exactly the columns defined in initDataSets.
      RecordFormat recordFormat = new RecordFormat("@");

      DataSetHelper.saveMetaToRecordFormat(listDataSet, recordFormat);
      result = new RecordSet(recordFormat);
      result.setTrace(false);

      // A single DataRow buffer is reused for every selected row, and each row gets a new Record.
      // Appending the buffer itself would make every record share the same data.
      DataRow dataRow = new DataRow(listDataSet);
      // The row indexes are those of the table's current filtered view, and getDataRow reads from
      // the same data set, so they line up.
      for (int rowIndex : listTable.getSelectedRows()) {
        listTable.getDataSet().getDataRow(rowIndex, dataRow);
        Record record = new Record(recordFormat);
        DataSetHelper.saveRowToRecord(dataRow, record);
        result.append(record);
      }
      // Disposing ends the modal setVisible call in select, which then returns the result just
      // built.
      dispose();
    }
  }

  /**
   * Starts the background load when the window first opens. This is also where the order between
   * the lookup fill and the row fill is fixed.
   */
  private class ThisWindowListener
      extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      // loadPending guards the setup, so wireWorker is configured and started at most once per
      // dialog.
      if (!loadPending) {
        return;
      }
      // Hands the worker the title and bottomPanel, plus the button and list panels.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] {buttonPanel,
                               listPanel});
      // The corrector, which receives a Throwable, and the resumer below both only refresh the
      // Select button and the row count.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable cause) {
          updateState();
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          updateState();
        }
      });
      // Inside this hook, result is the hook's parameter, which is the RecordSet array returned by
      // fetchRecordSets, not the dialog's result field.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Cleared before loading, so the flag is off even if loadDataSets throws.
          loadPending = false;
          try {
            loadDataSets(result);
          }
          catch (Exception e) {
            // A load failure is shown in a message dialog, and the hook then goes on to load the
            // input rows.
            JOptionPane.showMessageDialog(ProductClassPickDialog.this,
                                          ExceptionFormat.format(e),
                                          getTitle(),
                                          0);
          }
          // The table rows are loaded after the lookup sets, so the description columns can find
          // their matches. An empty input leaves the list empty.
          if (inputRecords.recordCount() > 0) {
            DataSetHelper.loadFromRecordSet(listDataSet, inputRecords);
          }
          updateState();
        }
      });
      // The worker only fetches the sets and returns them. The hook then puts them into the data
      // sets.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchRecordSets();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Returns the lookup sets in a fixed order. loadDataSets reads them by array position, so
   * inserting, removing or moving an entry here shifts every index after it.
   */
  private Object fetchRecordSets() throws Exception {
    return new RecordSet[] {
        ProductCategoryHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("UOM"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        ColorHelper.getRecordSet(),
        SpecGroupHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        BrandHelper.getValidRecordSet(),
        SysCodeHelper.getRecordSet("PROD_STATUS"),
        BrandHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("GENDER"),
        SysCodeHelper.getRecordSet("EDITION"),
        SysCodeHelper.getRecordSet("MAIN_STYLE"),
        SysCodeHelper.getRecordSet("ASSIS_STYLE"),
        SysCodeHelper.getRecordSet("SUB_STYLE"),
        SysCodeHelper.getRecordSet("SEASON"),
        SysCodeHelper.getRecordSet("MKT_SORT"),
        SysCodeHelper.getRecordSet("PROD_STD"),
        SysCodeHelper.getRecordSet("PROD_STATUS"),
        SysCodeHelper.getRecordSet("MKT_TYPE")
    };
  }

  /**
   * Copies the fetched sets into the lookup data sets by array index. For example, index 9 is the
   * GENDER code set, which fills genderDataSet so that column c8 can show gender descriptions.
   */
  private void loadDataSets(Object result) throws Exception {
    DataSetHelper.loadFromRecordSet(this.categoryDataSet, ( (RecordSet[]) result) [0]);
    DataSetHelper.loadFromRecordSet(this.uomDataSet, ( (RecordSet[]) result) [1]);
    DataSetHelper.loadFromRecordSet(this.booleanDataSet, ( (RecordSet[]) result) [2]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet, ( (RecordSet[]) result) [3]);
    DataSetHelper.loadFromRecordSet(this.specGroupDataSet, ( (RecordSet[]) result) [4]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, ( (RecordSet[]) result) [5]);
    DataSetHelper.loadFromRecordSet(this.brandDataSet, ( (RecordSet[]) result) [8]);
    DataSetHelper.loadFromRecordSet(this.genderDataSet, ( (RecordSet[]) result) [9]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, ( (RecordSet[]) result) [10]);
    DataSetHelper.loadFromRecordSet(this.mainStyleDataSet, ( (RecordSet[]) result) [11]);
    DataSetHelper.loadFromRecordSet(this.assistStyleDataSet, ( (RecordSet[]) result) [12]);
    DataSetHelper.loadFromRecordSet(this.subStyleDataSet, ( (RecordSet[]) result) [13]);
    DataSetHelper.loadFromRecordSet(this.seasonDataSet, ( (RecordSet[]) result) [14]);
    DataSetHelper.loadFromRecordSet(this.marketSortDataSet, ( (RecordSet[]) result) [15]);
    DataSetHelper.loadFromRecordSet(this.prodStdDataSet, ( (RecordSet[]) result) [16]);
    DataSetHelper.loadFromRecordSet(this.prodStatusDataSet, ( (RecordSet[]) result) [17]);
    DataSetHelper.loadFromRecordSet(this.marketTypeDataSet, ( (RecordSet[]) result) [18]);
  }

  /**
   * Created with the dialog and started once, from windowOpened.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * True until the load hook runs, so the windowOpened setup runs only once.
   */
  private boolean loadPending = true;
  /**
   * Set only by SelectAction and returned by select. It is still null after Cancel.
   */
  private RecordSet result;
  /**
   * The caller's rows, set by select before the dialog is shown and read once by the load hook.
   */
  private RecordSet inputRecords = null;
}
