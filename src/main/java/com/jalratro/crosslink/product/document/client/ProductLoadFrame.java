/*
 * Collects a batch of new product rows in an editable table and sends them to the server to be
 * generated. On the first open a background worker fetches code tables, system parameters, the
 * owner's product prefix and the PRODUCT_LOAD permission. Its hook then fills the pick-list data
 * sets, prepares the field generator and maps each column to the pick-list columns that write it.
 * Column listeners turn typed or dialog-picked codes into ids and names, and validateRow fills
 * defaults and generated codes and enforces required fields when a row is posted. The spec mode
 * radios decide which spec columns are shown and checked, and Generate uploads the rows with that
 * mode and clears them on success.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.SpecScope;
import com.jalratro.crosslink.product.document.intf.ProductControl;
import com.jalratro.crosslink.product.document.intf.ProductLoad;
import com.jalratro.crosslink.product.document.util.ProductFieldGenerator;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame keeps its state in instance fields, which the inner listener and action classes read
 * and write directly through ProductLoadFrame.this.
 */
public class ProductLoadFrame extends FunctionFrame {
  private JLabel specLabel;
  /**
   * Holds the BOOLEAN codes and is the pick list behind every yes/no description column, including
   * MULTI_EDITION, MULTI_COLOR, MULTI_SPEC, IS_SAMPLE, SHARED and UID_ADOPTED, so its content sets
   * the choices for all of them.
   */
  private StorageDataSet yesNoSet;
  private StorageDataSet subStyleSet;
  private StorageDataSet assisStyleSet;
  private StorageDataSet mainStyleSet;
  private StorageDataSet genderSet;
  private StorageDataSet uomSet;
  private StorageDataSet seasonSet;
  private StorageDataSet salesChannelSet;
  /**
   * Spec list shared by the SPEC_CODE, SPEC_NAME, SPEC_DESC and from/to name pick lists.
   * DataSetSpecNumColumnChangeListener also locates rows in it by group and number, which moves
   * its cursor.
   */
  private StorageDataSet specSet;
  private StorageDataSet mktGradeSet;
  private StorageDataSet mktTypeSet;
  private StorageDataSet mktSortSet;
  private StorageDataSet prodStatusSet;
  private StorageDataSet specGroupSet;
  /**
   * Colour list behind both the COLOR_CODE and COLOR_NAME pick lists; both of them write the same
   * COLOR_ID.
   */
  private StorageDataSet colorSet;
  private StorageDataSet editionSet;
  /**
   * The editable list of products to be generated. Its column listeners, edit listener and
   * data-change listener, all added in jbInit, carry the lookup and validation logic of this
   * frame.
   */
  private StorageDataSet productSet;
  private StorageDataSet suitePropSet;
  /**
   * Brand list for the BRAND_NAME pick list, which writes BRAND_ID.
   */
  private StorageDataSet brandSet;
  private StorageDataSet prodStyleSet;
  private StorageDataSet prodLineSet;
  private StorageDataSet storyLineSet;
  private StorageDataSet prodGradeSet;
  private StorageDataSet prodStdSet;
  private StorageDataSet priceLevelSet;
  private StorageDataSet stockGradeSet;
  private StorageDataSet mfrBrandSet;
  private StorageDataSet innerPckSet;
  private StorageDataSet pckTypeSet;
  private StorageDataSet prodProp1Set;
  private StorageDataSet prodProp2Set;
  private JToolBar toolBar;
  private JPanel listPanel;
  private JdbTable productTable;
  private JLabel lineCountLabel;
  private JLabel lineCountTitleLabel;
  private JPanel footerPanel;
  private TableScrollPane tableScrollPane;
  private JPanel bottomPanel;
  private JButton closeButton;
  private JButton newButton;
  private JButton dittoButton;
  private JButton importButton;
  private JButton removeButton;
  private JButton clearButton;
  private JButton generateButton;
  /**
   * Makes the three spec mode radios mutually exclusive. No radio is selected until
   * applyReferenceData selects specified mode.
   */
  private ButtonGroup specModeGroup;
  private JRadioButton scopeRadio;
  private JRadioButton rangeRadio;
  private JRadioButton specifiedRadio;
  /**
   * A new JCheckBox starts unticked, so live field generation in ListDataSetColumnChangeListener
   * is off until the user turns it on.
   */
  private JCheckBox autoCalcCheckBox;

  /**
   * Stays true until the reference-data hook runs, so internalFrameOpened sets up the worker and
   * registers the data set only while the first load has not completed.
   */
  private boolean firstOpen = true;
  /**
   * One worker serves both the startup load and every Generate click. Each run installs its own
   * job and callbacks before start, and the startup callbacks unhook themselves when any of them
   * fires.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Written by checkPermission on the worker thread and read by the startup hook, which closes the
   * frame when it is false.
   */
  private boolean hasPermission;
  /**
   * Category picked in the category dialog. The PROD_CAT_ID validator reuses it when its id
   * matches the new value, otherwise fetches the category by id, and clears it after copying the
   * fields.
   */
  private Record prodCatRecord = null;
  private Record prodClsLookupRecord = null;
  private Record prodClsPendingRecord = null;
  /**
   * Product class picked in the select dialog. The PROD_CLS_CODE validator uses it in place of a
   * server lookup and clears it in a finally block.
   */
  private Record prodClsRecord = null;
  /**
   * Suite class picked in the product class dialog; the suite class validator reuses it only when
   * its code matches the typed value, then clears it.
   */
  private Record suiteClsRecord = null;
  /**
   * stylistRecord, dsgnUnitRecord and venderRecord follow the same hand-off: a custom-edit dialog
   * stores the chosen record, and the matching column validator either reuses it for a matching
   * code or replaces it by a lookup, then sets it back to null.
   */
  private Record stylistRecord = null;
  private Record dsgnUnitRecord = null;
  private Record venderRecord = null;
  /**
   * Coding rules read from system parameters by loadReferenceData and handed to
   * fieldGenerator.prepare; nothing else in this class reads them.
   */
  private String prodClsCodingRule = null;
  private String prodNameCodingRule = null;
  private String prodCodingRule = null;
  /**
   * Owner's product prefix, passed to the generator as UNIT_PROD_PREFIX. It stays null when the
   * ProductControl call returns false.
   */
  private String prodPrefix;
  /**
   * Raw PRODUCT_MANDATORY_FIELDS parameter, parsed afresh by validateRow on every post.
   */
  private String mandatoryFields;
  /**
   * Defaults for MULTI_EDITION, MULTI_COLOR and MULTI_SPEC on inserted rows, read from system
   * parameters at first open.
   */
  private Boolean defaultMultiEdition;
  private Boolean defaultMultiColor;
  private Boolean defaultMultiSpec;
  /**
   * PRODUCT_CATEGORY_LEVEL, parsed on first use by the category validator and then cached for the
   * life of the frame.
   */
  private BigDecimal prodCatLevel = null;
  /**
   * Snapshot of the selected row taken by DittoAction; applyDittoRecord copies it into the next
   * inserted row and then drops it.
   */
  private Record dittoRecord = null;
  /**
   * Manufacturer unit picked in the owner unit dialog, consumed and cleared by
   * DataSetMfrCodeColumnChangeListener.
   */
  private Record mfrRecord = null;
  /**
   * Default for UID_ADOPTED on inserted rows, read from a system parameter at first open.
   */
  private boolean defaultUidAdopted;
  /**
   * Computes codes and names from a row snapshot. It is prepared once in applyReferenceData with
   * the coding rules and prefix, then called both by the auto-calculate listener and by
   * validateRow.
   */
  private ProductFieldGenerator fieldGenerator = new ProductFieldGenerator();
  /**
   * Null until applyReferenceData copies productSet's metadata into it; row snapshots for the
   * generator and for ditto are all built in this format.
   */
  private RecordFormat recordFormat = null;
  /**
   * Keyed by productSet column name. Each entry lists that column plus every pick-list column
   * whose destination is that column.
   */
  private HashMap<String, String[]> relatedColumns = new HashMap<String, String[]>();

  /**
   * Strings local to this frame, loaded from the Res bundle in this class's own package; most
   * other captions come from DataModel.
   */
  private static ResourceBundle messages = ResourceBundle
      .getBundle(ProductLoadFrame.class.getPackage().getName() + ".Res");

  /**
   * Builds the UI through jbInit and sizes the frame; reference data is not loaded here but when
   * the frame is first opened.
   */
  public ProductLoadFrame() {
    try {
      // A failure while building is only printed, so construction goes on and pack still runs on
      // whatever was built.
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // pack sizes the frame from the preferred sizes set in jbInit, including the scroll pane's
    // size derived from the table row height.
    this.pack();
  }

  /**
   * These fields are declared below the constructor, but Java runs all field initializers before
   * the constructor body, so the actions already exist when jbInit hands them to the buttons.
   */
  private CloseAction closeAction = new CloseAction();
  private ClearAction clearAction = new ClearAction();
  private NewAction newAction = new NewAction();
  private RemoveAction removeAction = new RemoveAction();
  private GenerateAction generateAction = new GenerateAction();
  private ImportAction importAction = new ImportAction();
  private DittoAction dittoAction = new DittoAction();

  /**
   * Remove, clear and ditto need at least one row, which may be a new one still being edited. The
   * spec mode is locked while any row exists.
   */
  private void updateButtonStates() {
    // New stays available in every state; its action itself does nothing until the data set is
    // open.
    newAction.setEnabled(true);

    boolean hasRows = productSet.getRowCount() > 0
        || productSet.isEditingNewRow();
    // Worked example: with zero posted rows and a new row being typed, hasRows is true, so Remove,
    // Clear and Ditto are enabled and the mode radios are locked.
    removeAction.setEnabled(hasRows);
    clearAction.setEnabled(hasRows);
    dittoAction.setEnabled(hasRows);

    scopeRadio.setEnabled(!hasRows);
    rangeRadio.setEnabled(!hasRows);
    specifiedRadio.setEnabled(!hasRows);
    // The counter shows getRowCount, refreshed on each call of this method.
    lineCountLabel.setText(Integer.toString(productSet.getRowCount()));
  }

  /**
   * Copies every non-calculated column from the ditto snapshot into the newly inserted row. It
   * runs once per snapshot, because the snapshot is then cleared.
   */
  private void applyDittoRecord() {
    // Returns at once on a plain New click, so the inserted defaults stay as set.
    if (dittoRecord == null)
      return;

    // Walks productSet's columns in order; because recordFormat was built from the same columns,
    // every name looked up in dittoRecord has a field.
    for (int i = 0; i < productSet.getColumnCount(); i++) {
      if (productSet.getColumn(i).getCalcType() != 0)
        continue;

      Variant variant = new Variant();
      DataSetHelper.loadValueFromField(0, variant, dittoRecord
          .getField(productSet.getColumn(i).getColumnName()));
      // Values are read from the snapshot by column name and written by column index, which works
      // because both refer to the same productSet column.
      productSet.setVariant(i, variant);
    }

    // Clearing the snapshot means the next New without Ditto inserts a row with plain defaults
    // only.
    dittoRecord = null;
  }

  /**
   * Creates every data set and column, binds the columns to productSet, and lays out the toolbar,
   * list and footer. The pick-list sets are empty here and are filled only when the first open
   * completes.
   */
  private void jbInit() throws Exception {
    // Pick-list sources start empty. The PickListDescriptors below refer to these objects, so
    // loading them later in applyReferenceData fills the existing pick lists without rebuilding
    // any column.
    yesNoSet = new StorageDataSet();
    mainStyleSet = new StorageDataSet();
    assisStyleSet = new StorageDataSet();
    subStyleSet = new StorageDataSet();
    genderSet = new StorageDataSet();
    seasonSet = new StorageDataSet();
    salesChannelSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specGroupSet = new StorageDataSet();
    specSet = new StorageDataSet();
    mktGradeSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    mktSortSet = new StorageDataSet();
    mktTypeSet = new StorageDataSet();
    prodStatusSet = new StorageDataSet();
    suitePropSet = new StorageDataSet();
    brandSet = new StorageDataSet();
    prodStdSet = new StorageDataSet();
    priceLevelSet = new StorageDataSet();
    prodGradeSet = new StorageDataSet();
    prodStyleSet = new StorageDataSet();
    prodLineSet = new StorageDataSet();
    storyLineSet = new StorageDataSet();
    stockGradeSet = new StorageDataSet();
    mfrBrandSet = new StorageDataSet();
    uomSet = new StorageDataSet();
    innerPckSet = new StorageDataSet();
    pckTypeSet = new StorageDataSet();
    prodProp1Set = new StorageDataSet();
    prodProp2Set = new StorageDataSet();
    productSet = new StorageDataSet();
    // These listeners cover every column: the column-change listener drives auto-calculation, the
    // data-change listener refreshes the buttons, and the edit listener fills defaults and
    // validates rows.
    productSet.addColumnChangeListener(new ListDataSetColumnChangeListener());
    productSet.addDataChangeListener(new ListDataSetDataChangeListener());
    productSet.addEditListener(new ListDataSetEditListener());

    // Columns mostly come in pairs: a stored id or code column, and a display column whose pick
    // list or custom editor writes it.
    Column prodIdColumn = new Column();
    prodIdColumn.setVisible(0);
    prodIdColumn.setModel("PRODUCT.PROD_ID");

    // PROD_CODE is trimmed by its validator and, in specified mode, generated by validateRow when
    // left empty.
    Column prodCodeColumn = new Column();
    prodCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    prodCodeColumn.setVisible(0);
    prodCodeColumn
        .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeColumn = new Column();
    // A custom-editable column opens a selection dialog through its custom-edit listener; the
    // returned code is then stored like a typed value, so the column's validator sees it.
    prodClsCodeColumn.setCustomEditable(true);
    prodClsCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    prodClsCodeColumn
        .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    // The dialog listener stores the picked record in prodClsRecord, which the validator added
    // above uses instead of a server lookup.
    prodClsCodeColumn
        .addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodNameColumn = new Column();
    prodNameColumn.setHeaderForeground(SystemColor.activeCaption);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    // PROD_CAT_ID is picked through the category frame; its validator accepts only categories at
    // the configured level and fills PROD_CAT_NAME.
    Column prodCatIdColumn = new Column();
    prodCatIdColumn.setCustomEditable(true);
    prodCatIdColumn
        .addColumnCustomEditListener(new DetailProdCatIdColumnCustomEditListener());
    prodCatIdColumn
        .addColumnChangeListener(new DetailDataSetProdCatIdColumnChangeListener());
    prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");

    Column prodCatNameColumn = new Column();
    prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
    // Filled only by the category validator, so the user cannot type it directly.
    prodCatNameColumn.setEditable(false);

    // Besides this dialog listener, BRAND_ID is also written by the BRAND_NAME pick list below.
    Column brandIdColumn = new Column();
    brandIdColumn.setVisible(0);
    brandIdColumn
        .addColumnCustomEditListener(new DetailDataSetBrandIdColumnCustomEditListener());
    brandIdColumn.setModel("PROD_CLS.BRAND_ID");

    Column brandNameColumn = new Column();
    brandNameColumn.setPickList(new PickListDescriptor(brandSet, new String[] {
        "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
        "BRAND_NAME", true));
    brandNameColumn.setModel("BRAND.BRAND_NAME");

    Column salesChnlColumn = new Column();
    salesChnlColumn.setVisible(0);
    salesChnlColumn.setModel("PROD_CLS.SALES_CHNL");

    Column salesChnlDescColumn = new Column();
    // Worked example of the code-table pattern used from here on: choosing a description in the
    // salesChannelSet pick list copies that row's CODE into SALES_CHNL.
    salesChnlDescColumn.setPickList(new PickListDescriptor(salesChannelSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SALES_CHNL" }, "DESCRIPTION", true));
    salesChnlDescColumn.setModel("SYS_CODE_DESC.SALES_CHNL_DESC");

    Column stuffingColumn = new Column();
    stuffingColumn.setModel("PROD_CLS.STUFFING");

    Column technologyColumn = new Column();
    technologyColumn.setModel("PROD_CLS.TECHNOLOGY");

    Column dsgnDescColumn = new Column();
    dsgnDescColumn.setModel("PROD_CLS.DSGN_DESC");

    Column originColumn = new Column();
    originColumn.setModel("PROD_CLS.ORIGIN");

    Column endOfPdnColumn = new Column();
    endOfPdnColumn.setVisible(0);
    endOfPdnColumn.setModel("PROD_CLS.END_OF_PDN");

    Column endOfPdnDescColumn = new Column();
    // Several yes/no columns share yesNoSet; each one's pick list writes only its own flag column,
    // here END_OF_PDN.
    endOfPdnDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "END_OF_PDN" }, "DESCRIPTION", true));
    endOfPdnDescColumn.setModel("SYS_CODE_DESC.END_OF_PDN_DESC");

    Column mfrIdColumn = new Column();
    mfrIdColumn.setVisible(0);
    mfrIdColumn.setModel("PROD_CLS.MFR_ID");

    Column mfrCodeColumn = new Column();
    // The manufacturer code accepts a unit code, or "*" for the current owner, and its validator
    // fills MFR_ID and MFR_NAME.
    mfrCodeColumn.setCustomEditable(true);
    mfrCodeColumn
        .addColumnCustomEditListener(new DataSetMfrCodeColumnCustomEditListener());
    mfrCodeColumn
        .addColumnChangeListener(new DataSetMfrCodeColumnChangeListener());
    mfrCodeColumn.setModel("MFR.MFR_CODE");

    Column mfrNameColumn = new Column();
    // Filled by the manufacturer validator, never typed.
    mfrNameColumn.setEditable(false);
    mfrNameColumn.setModel("MFR.MFR_NAME");

    Column mfrBrandIdColumn = new Column();
    mfrBrandIdColumn.setVisible(0);
    mfrBrandIdColumn.setModel("PROD_CLS.MFR_BRAND_ID");

    Column mfrBrandDescColumn = new Column();
    mfrBrandDescColumn.setPickList(new PickListDescriptor(mfrBrandSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MFR_BRAND_ID" }, "DESCRIPTION", true));
    mfrBrandDescColumn.setModel("SYS_CODE_DESC.MFR_BRAND_DESC");

    Column multiEditionColumn = new Column();
    multiEditionColumn.setVisible(0);
    multiEditionColumn.setModel("PROD_CLS.MULTI_EDITION");

    Column multiEditionDescColumn = new Column();
    multiEditionDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
    multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

    Column editionColumn = new Column();
    editionColumn.setVisible(0);
    editionColumn.setModel("PRODUCT.EDITION");

    Column editionDescColumn = new Column();
    editionDescColumn.setHeaderForeground(SystemColor.activeCaption);
    // EDITION is filled from this pick list or from the product class; validateRow then enforces
    // "#" for single-edition rows and a real edition for multi-edition rows.
    editionDescColumn.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

    Column editionCmtColumn = new Column();
    editionCmtColumn.setModel("PRODUCT.EDITION_CMT");

    Column lblBcColumn = new Column();
    lblBcColumn.setModel("PROD_CLS.LBL_BC");

    Column genderColumn = new Column();
    genderColumn.setVisible(0);
    genderColumn.setModel("PROD_CLS.GENDER");

    Column genderDescColumn = new Column();
    genderDescColumn.setPickList(new PickListDescriptor(genderSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "GENDER" }, "DESCRIPTION", true));
    genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");

    Column suitePropColumn = new Column();
    suitePropColumn.setVisible(0);
    // Fires after SUITE_PROP changes, including when the product class validator copies SUITE_PROP
    // from a class record.
    suitePropColumn
        .addColumnChangeListener(new ListDataSetSuitePropColumnChangeListener());
    suitePropColumn.setModel("PROD_CLS.SUITE_PROP");

    Column suitePropDescColumn = new Column();
    suitePropDescColumn.setPickList(new PickListDescriptor(suitePropSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUITE_PROP" }, "DESCRIPTION", true));
    suitePropDescColumn.setModel("SYS_CODE_DESC.SUITE_PROP_DESC");

    Column suiteClsIdColumn = new Column();
    suiteClsIdColumn.setVisible(0);
    suiteClsIdColumn.setModel("PROD_CLS.SUITE_CLS_ID");

    Column suiteClsCodeColumn = new Column();
    // Suite class codes are product class codes chosen in the product class dialog; the validator
    // turns the code into SUITE_CLS_ID and SUITE_CLS_NAME.
    suiteClsCodeColumn.setCustomEditable(true);
    suiteClsCodeColumn
        .addColumnCustomEditListener(new ListDataSetSuiteClsCodeColumnCustomEditListener());
    suiteClsCodeColumn
        .addColumnChangeListener(new ListDataSetSuiteClsCodeColumnChangeListener());
    suiteClsCodeColumn.setModel("SUITE.SUITE_CLS_CODE");

    Column suiteClsNameColumn = new Column();
    suiteClsNameColumn.setModel("SUITE.SUITE_CLS_NAME");

    Column modelColumn = new Column();
    modelColumn.setModel("PROD_CLS.MODEL");

    Column subModelColumn = new Column();
    subModelColumn.setModel("PROD_CLS.SUB_MODEL");

    Column descriptionColumn = new Column();
    descriptionColumn.setModel("PROD_CLS.DESCRIPTION");

    Column batchNumColumn = new Column();
    batchNumColumn.setModel("PROD_CLS.BATCH_NUM");

    Column mktGrdColumn = new Column();
    mktGrdColumn.setVisible(0);
    mktGrdColumn.setModel("PROD_CLS.MKT_GRD");

    Column mktGrdDescColumn = new Column();
    mktGrdDescColumn.setPickList(new PickListDescriptor(mktGradeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MKT_GRD" }, "DESCRIPTION", true));
    mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

    Column mktSortColumn = new Column();
    mktSortColumn.setVisible(0);
    mktSortColumn.setModel("PROD_CLS.MKT_SORT");

    Column mktSortDescColumn = new Column();
    mktSortDescColumn.setPickList(new PickListDescriptor(mktSortSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MKT_SORT" }, "DESCRIPTION", true));
    mktSortDescColumn.setModel("SYS_CODE_DESC.MKT_SORT_DESC");

    Column mktTypeColumn = new Column();
    mktTypeColumn.setVisible(0);
    mktTypeColumn.setModel("PROD_CLS.MKT_TYPE");

    Column mktTypeDescColumn = new Column();
    mktTypeDescColumn.setPickList(new PickListDescriptor(mktTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MKT_TYPE" }, "DESCRIPTION", true));
    mktTypeDescColumn.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");

    Column multiColorColumn = new Column();
    multiColorColumn.setVisible(0);
    multiColorColumn.setModel("PROD_CLS.MULTI_COLOR");

    Column multiColorDescColumn = new Column();
    multiColorDescColumn.setHeaderForeground(SystemColor.activeCaption);
    multiColorDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
    multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

    Column colorIdColumn = new Column();
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PROD_CLS.COLOR_ID");

    Column colorCodeColumn = new Column();
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    // Both colour pick lists write COLOR_ID, so choosing by code or by name sets the same id.
    colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));

    Column colorNameColumn = new Column();
    colorNameColumn.setPickList(new PickListDescriptor(colorSet, new String[] {
        "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
        "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    // Made editable only when COLOR_CODE is absent from the table, which applyReferenceData checks
    // after loading.
    colorNameColumn.setEditable(false);

    Column colorCmtColumn = new Column();
    colorCmtColumn.setModel("PRODUCT.COLOR_CMT");

    Column multiSpecColumn = new Column();
    multiSpecColumn.setVisible(0);
    multiSpecColumn.setModel("PROD_CLS.MULTI_SPEC");

    Column multiSpecDescColumn = new Column();
    multiSpecDescColumn.setHeaderForeground(SystemColor.activeCaption);
    multiSpecDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
    multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

    // Used in scope mode. Its validator checks the entered scope against the row's spec group
    // through the SpecScope service.
    Column specScpIdColumn = new Column();
    specScpIdColumn.setVisible(0);
    specScpIdColumn.setModel("PROD_CLS.SPEC_SCP_ID");
    specScpIdColumn
        .addColumnChangeListener(new DataSetSpecScpIdColumnChangeListener());

    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    // Changing the spec group clears the spec ids and numbers in validate and the scope in
    // changed.
    specGrpIdColumn
        .addColumnChangeListener(new DataSetSpecGrpIdColumnChangeListener());

    Column specGrpNameColumn = new Column();
    specGrpNameColumn.setHeaderForeground(SystemColor.activeCaption);
    // Picking a group name writes SPEC_GRP_ID, which runs DataSetSpecGrpIdColumnChangeListener for
    // the new value.
    specGrpNameColumn.setPickList(new PickListDescriptor(specGroupSet,
        new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
        new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
    specGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");

    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("PROD_CLS.SPEC_ID");

    Column specNumColumn = new Column();
    specNumColumn.setModel("SPEC.SPEC_NUM");
    specNumColumn.setHeaderForeground(SystemColor.activeCaption);
    specNumColumn.setVisible(0);
    // A separate instance of the same listener is added to SPEC_NUM_S and SPEC_NUM_E; each checks
    // the column name and the spec mode to decide whether to act.
    specNumColumn
        .addColumnChangeListener(new DataSetSpecNumColumnChangeListener());

    Column specCodeColumn = new Column();
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    // SPEC_CODE, SPEC_NAME and SPEC_DESC all take SPEC_ID as their pick-list destination, so they
    // are tied to whatever id the spec number validator stores.
    specCodeColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setEditable(false);

    Column specNameColumn = new Column();
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specNameColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specNameColumn.setEditable(false);

    Column specDescColumn = new Column();
    specDescColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "DESCRIPTION" },
        new String[] { "SPEC_ID" }, "DESCRIPTION", true));
    specDescColumn.setModel("SPEC.DESCRIPTION");
    // The explicit names here and below keep the spec columns apart. The _S and _E suffixes are
    // what DataSetSpecNumColumnChangeListener cuts off SPEC_NUM to reach SPEC_ID_S or SPEC_ID_E.
    specDescColumn.setColumnName("SPEC_DESC");
    specDescColumn.setVisible(0);

    Column specCmtColumn = new Column();
    specCmtColumn.setModel("PRODUCT.SPEC_CMT");

    Column specIdSColumn = new Column();
    specIdSColumn.setModel("SPEC.SPEC_ID");
    // Holds the from end of a spec range as an id, filled by the SPEC_NUM_S validator or the
    // SPEC_NAME_S pick list.
    specIdSColumn.setColumnName("SPEC_ID_S");
    specIdSColumn.setVisible(0);

    Column specNumSColumn = new Column();
    specNumSColumn.setModel("SPEC.SPEC_NUM");
    specNumSColumn.setHeaderForeground(SystemColor.activeCaption);
    // The caption is the FROM_VALUE pattern filled with the spec number caption; validateRow
    // formats the same two captions for its range error.
    specNumSColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("FROM_VALUE"), DataModel.getDefault().getCaption(
        "SPEC.SPEC_NUM")));
    specNumSColumn.setColumnName("SPEC_NUM_S");
    specNumSColumn
        .addColumnChangeListener(new DataSetSpecNumColumnChangeListener());

    Column specNameSColumn = new Column();
    specNameSColumn.setModel("SPEC.SPEC_NAME");
    specNameSColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("FROM_VALUE"), DataModel.getDefault().getCaption(
        "SPEC.SPEC_NAME")));
    specNameSColumn.setColumnName("SPEC_NAME_S");
    // Writes SPEC_ID_S rather than SPEC_ID, so choosing a from name never touches the single spec
    // id.
    specNameSColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID_S" }, "SPEC_NAME", true));
    specNameSColumn.setEditable(false);

    Column specIdEColumn = new Column();
    specIdEColumn.setModel("SPEC.SPEC_ID");
    // The to end of the range, mirroring SPEC_ID_S.
    specIdEColumn.setColumnName("SPEC_ID_E");
    specIdEColumn.setVisible(0);

    Column specNumEColumn = new Column();
    specNumEColumn.setHeaderForeground(SystemColor.activeCaption);
    specNumEColumn.setModel("SPEC.SPEC_NUM");
    specNumEColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("TO_VALUE"), DataModel.getDefault().getCaption(
        "SPEC.SPEC_NUM")));
    specNumEColumn.setColumnName("SPEC_NUM_E");
    specNumEColumn
        .addColumnChangeListener(new DataSetSpecNumColumnChangeListener());

    Column specNameEColumn = new Column();
    specNameEColumn.setModel("SPEC.SPEC_NAME");
    specNameEColumn.setColumnName("SPEC_NAME_E");
    specNameEColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("TO_VALUE"), DataModel.getDefault().getCaption(
        "SPEC.SPEC_NAME")));
    // Writes SPEC_ID_E, the to end of the range.
    specNameEColumn.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID_E" }, "SPEC_NAME", true));
    specNameEColumn.setEditable(false);

    Column mainStyleColumn = new Column();
    mainStyleColumn.setVisible(0);
    mainStyleColumn.setModel("PROD_CLS.MAIN_STYLE");

    Column mainStyleDescColumn = new Column();
    mainStyleDescColumn.setPickList(new PickListDescriptor(mainStyleSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MAIN_STYLE" }, "DESCRIPTION", true));
    mainStyleDescColumn.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");

    Column assisStyleColumn = new Column();
    assisStyleColumn.setVisible(0);
    assisStyleColumn.setModel("PROD_CLS.ASSIS_STYLE");

    Column assisStyleDescColumn = new Column();
    assisStyleDescColumn.setPickList(new PickListDescriptor(assisStyleSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ASSIS_STYLE" }, "DESCRIPTION", true));
    assisStyleDescColumn.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");

    Column subStyleColumn = new Column();
    subStyleColumn.setVisible(0);
    subStyleColumn.setModel("PROD_CLS.SUB_STYLE");

    Column subStyleDescColumn = new Column();
    subStyleDescColumn.setPickList(new PickListDescriptor(subStyleSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUB_STYLE" }, "DESCRIPTION", true));
    subStyleDescColumn.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");

    Column uomColumn = new Column();
    uomColumn.setVisible(0);
    uomColumn.setModel("PROD_CLS.UOM");

    Column uomDescColumn = new Column();
    uomDescColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    uomDescColumn.setPickList(new PickListDescriptor(uomSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UOM" }, "DESCRIPTION", true));
    uomDescColumn.setModel("SYS_CODE_DESC.UOM_DESC");

    Column qtyDigitColumn = new Column();
    qtyDigitColumn.setHeaderForeground(SystemColor.activeCaption);
    qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column yearValColumn = new Column();
    yearValColumn.setModel("PROD_CLS.YEAR_VAL");

    Column seasonColumn = new Column();
    seasonColumn.setVisible(0);
    seasonColumn.setModel("PROD_CLS.SEASON");

    Column seasonDescColumn = new Column();
    seasonDescColumn.setPickList(new PickListDescriptor(seasonSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SEASON" }, "DESCRIPTION", true));
    seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");

    Column salesDateColumn = new Column();
    salesDateColumn.setModel("PROD_CLS.SALES_DATE");

    Column expdDateColumn = new Column();
    expdDateColumn.setModel("PROD_CLS.EXPD_DATE");

    Column prcLvlColumn = new Column();
    prcLvlColumn.setVisible(0);
    prcLvlColumn.setModel("PROD_CLS.PRC_LVL");

    Column prcLvlDescColumn = new Column();
    prcLvlDescColumn.setPickList(new PickListDescriptor(priceLevelSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PRC_LVL" }, "DESCRIPTION", true));
    prcLvlDescColumn.setModel("SYS_CODE_DESC.PRC_LVL_DESC");

    Column lstPriceColumn = new Column();
    lstPriceColumn.setModel("PROD_CLS.LST_PRICE");

    Column outMtrlColumn = new Column();
    outMtrlColumn.setModel("PROD_CLS.OUT_MTRL");

    Column inMtrlColumn = new Column();
    inMtrlColumn.setModel("PROD_CLS.IN_MTRL");

    Column prodStdColumn = new Column();
    prodStdColumn.setVisible(0);
    prodStdColumn.setModel("PROD_CLS.PROD_STD");

    Column prodStdDescColumn = new Column();
    prodStdDescColumn.setPickList(new PickListDescriptor(prodStdSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_STD" }, "DESCRIPTION", true));
    prodStdDescColumn.setModel("SYS_CODE_DESC.PROD_STD_DESC");

    Column prodGrdColumn = new Column();
    prodGrdColumn.setVisible(0);
    prodGrdColumn.setModel("PROD_CLS.PROD_GRD");

    Column prodGrdDescColumn = new Column();
    prodGrdDescColumn.setPickList(new PickListDescriptor(prodGradeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_GRD" }, "DESCRIPTION", true));
    prodGrdDescColumn.setModel("SYS_CODE_DESC.PROD_GRD_DESC");

    Column dsgnUnitIdColumn = new Column();
    dsgnUnitIdColumn.setVisible(0);
    dsgnUnitIdColumn.setModel("PROD_CLS.DSGN_UNIT_ID");

    Column dsgnUnitCodeColumn = new Column();
    // Design unit codes come from the custom-edit dialog or are typed;
    // DataSetDsgnUnitCodeColumnChangeListener fills DSGN_UNIT_ID and DSGN_UNIT_NAME.
    dsgnUnitCodeColumn.setCustomEditable(true);
    dsgnUnitCodeColumn
        .addColumnCustomEditListener(new DataSetDsgnUnitCodeColumnCustomEditListener());
    dsgnUnitCodeColumn
        .addColumnChangeListener(new DataSetDsgnUnitCodeColumnChangeListener());
    dsgnUnitCodeColumn.setModel("DSGN_UNIT.DSGN_UNIT_CODE");

    Column dsgnUnitNameColumn = new Column();
    dsgnUnitNameColumn.setModel("DSGN_UNIT.DSGN_UNIT_NAME");

    Column stylistIdColumn = new Column();
    stylistIdColumn.setVisible(0);
    stylistIdColumn.setModel("PROD_CLS.STYLIST_ID");

    Column stylistCodeColumn = new Column();
    // Stylists are personnel of type "EM" under the current owner, both in the dialog and in the
    // typed-code lookup.
    stylistCodeColumn.setCustomEditable(true);
    stylistCodeColumn
        .addColumnCustomEditListener(new DataSetStylistCodeColumnCustomEditListener());
    stylistCodeColumn
        .addColumnChangeListener(new DataSetStylistCodeColumnChangeListener());
    stylistCodeColumn.setModel("STYLIST.STYLIST_CODE");

    Column stylistNameColumn = new Column();
    stylistNameColumn.setModel("STYLIST.STYLIST_NAME");

    Column pbpNumColumn = new Column();
    pbpNumColumn.setModel("PROD_CLS.PBP_NUM");

    Column prodStyleColumn = new Column();
    prodStyleColumn.setVisible(0);
    prodStyleColumn.setModel("PROD_CLS.PROD_STYLE");

    Column prodStyleDescColumn = new Column();
    prodStyleDescColumn.setPickList(new PickListDescriptor(prodStyleSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_STYLE" }, "DESCRIPTION", true));
    prodStyleDescColumn.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");

    Column prodLineColumn = new Column();
    prodLineColumn.setVisible(0);
    prodLineColumn.setModel("PROD_CLS.PROD_LINE");

    Column prodLineDescColumn = new Column();
    prodLineDescColumn.setPickList(new PickListDescriptor(prodLineSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_LINE" }, "DESCRIPTION", true));
    prodLineDescColumn.setModel("SYS_CODE_DESC.PROD_LINE_DESC");

    Column storyLineColumn = new Column();
    storyLineColumn.setVisible(0);
    storyLineColumn.setModel("PROD_CLS.STORY_LINE");

    Column storyLineDescColumn = new Column();
    storyLineDescColumn.setPickList(new PickListDescriptor(storyLineSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STORY_LINE" }, "DESCRIPTION", true));
    storyLineDescColumn.setModel("SYS_CODE_DESC.STORY_LINE_DESC");

    Column isSampleColumn = new Column();
    isSampleColumn.setVisible(0);
    isSampleColumn.setModel("PROD_CLS.IS_SAMPLE");

    Column isSampleDescColumn = new Column();
    isSampleDescColumn.setHeaderForeground(SystemColor.activeCaption);
    isSampleDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_SAMPLE" }, "DESCRIPTION", true));
    isSampleDescColumn.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

    Column sampleNumColumn = new Column();
    sampleNumColumn.setModel("PROD_CLS.SAMPLE_NUM");

    Column prodPictColumn = new Column();
    prodPictColumn.setModel("PROD_CLS.PROD_PICT");
    prodPictColumn.setVisible(0);

    Column prodThumbColumn = new Column();
    prodThumbColumn.setModel("PROD_CLS.PROD_THUMB");
    prodThumbColumn.setVisible(0);

    Column prodLinkColumn = new Column();
    prodLinkColumn.setModel("PROD_CLS.PROD_LINK");

    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("PROD_CLS.INPUT_CODE");

    Column sharedColumn = new Column();
    sharedColumn.setVisible(0);
    sharedColumn.setModel("PROD_CLS.SHARED");

    Column sharedDescColumn = new Column();
    sharedDescColumn.setHeaderForeground(SystemColor.activeCaption);
    sharedDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SHARED" }, "DESCRIPTION", true));
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");

    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setVisible(0);
    ctrlUnitIdColumn.setModel("PROD_CLS.CTRL_UNIT_ID");

    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

    Column seqNumColumn = new Column();
    seqNumColumn.setModel("PROD_CLS.SEQ_NUM");

    Column stkAdoptedColumn = new Column();
    stkAdoptedColumn.setVisible(0);
    stkAdoptedColumn.setModel("PROD_CLS.STK_ADOPTED");

    Column stkAdoptedDescColumn = new Column();
    stkAdoptedDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STK_ADOPTED" }, "DESCRIPTION", true));
    stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

    Column uidAdoptedColumn = new Column();
    uidAdoptedColumn.setVisible(0);
    uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");

    Column uidAdoptedDescColumn = new Column();
    uidAdoptedDescColumn.setHeaderForeground(SystemColor.activeCaption);
    uidAdoptedDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UID_ADOPTED" }, "DESCRIPTION", true));
    uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");

    Column stkGrdColumn = new Column();
    stkGrdColumn.setVisible(0);
    stkGrdColumn.setModel("PROD_CLS.STK_GRD");

    Column stkGrdDescColumn = new Column();
    stkGrdDescColumn.setPickList(new PickListDescriptor(stockGradeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STK_GRD" }, "DESCRIPTION", true));
    stkGrdDescColumn.setModel("SYS_CODE_DESC.STK_GRD_DESC");

    Column qcPctColumn = new Column();
    qcPctColumn.setModel("PROD_CLS.QC_PCT");

    Column unitWgtColumn = new Column();
    unitWgtColumn.setModel("PROD_CLS.UNIT_WGT");

    Column unitVolColumn = new Column();
    unitVolColumn.setModel("PROD_CLS.UNIT_VOL");

    Column unitLenColumn = new Column();
    unitLenColumn.setModel("PROD_CLS.UNIT_LEN");

    Column unitWdColumn = new Column();
    unitWdColumn.setModel("PROD_CLS.UNIT_WD");

    Column unitHtColumn = new Column();
    unitHtColumn.setModel("PROD_CLS.UNIT_HT");

    Column stdPackQtyColumn = new Column();
    stdPackQtyColumn.setModel("PROD_CLS.STD_PACK_QTY");

    Column stdPackWgtColumn = new Column();
    stdPackWgtColumn.setModel("PROD_CLS.STD_PACK_WGT");

    Column stdPackVolColumn = new Column();
    stdPackVolColumn.setModel("PROD_CLS.STD_PACK_VOL");

    Column stdPackLenColumn = new Column();
    stdPackLenColumn.setModel("PROD_CLS.STD_PACK_LEN");

    Column stdPackWdColumn = new Column();
    stdPackWdColumn.setModel("PROD_CLS.STD_PACK_WD");

    Column stdPackHtColumn = new Column();
    stdPackHtColumn.setModel("PROD_CLS.STD_PACK_HT");

    Column innerPckColumn = new Column();
    innerPckColumn.setVisible(0);
    innerPckColumn.setModel("PROD_CLS.INNER_PCK");

    Column innerPckDescColumn = new Column();
    innerPckDescColumn.setPickList(new PickListDescriptor(innerPckSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "INNER_PCK" }, "DESCRIPTION", true));
    innerPckDescColumn.setModel("SYS_CODE_DESC.INNER_PCK_DESC");

    Column pckTypeColumn = new Column();
    pckTypeColumn.setVisible(0);
    pckTypeColumn.setModel("PROD_CLS.PCK_TYPE");

    Column pckTypeDescColumn = new Column();
    pckTypeDescColumn.setPickList(new PickListDescriptor(pckTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PCK_TYPE" }, "DESCRIPTION", true));
    pckTypeDescColumn.setModel("SYS_CODE_DESC.PCK_TYPE_DESC");

    Column isPgbColumn = new Column();
    isPgbColumn.setVisible(0);
    isPgbColumn.setModel("PROD_CLS.IS_PGB");

    Column isPgbDescColumn = new Column();
    isPgbDescColumn.setPickList(new PickListDescriptor(yesNoSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_PGB" }, "DESCRIPTION", true));
    isPgbDescColumn.setModel("SYS_CODE_DESC.IS_PGB_DESC");

    Column prodProp1Column = new Column();
    prodProp1Column.setVisible(0);
    prodProp1Column.setModel("PROD_CLS.PROD_PROP_1");

    Column prodProp1DescColumn = new Column();
    prodProp1DescColumn.setPickList(new PickListDescriptor(prodProp1Set,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_PROP_1" }, "DESCRIPTION", true));
    prodProp1DescColumn.setModel("SYS_CODE_DESC.PROD_PROP_1_DESC");

    Column prodProp2Column = new Column();
    prodProp2Column.setVisible(0);
    prodProp2Column.setModel("PROD_CLS.PROD_PROP_2");

    Column prodProp2DescColumn = new Column();
    prodProp2DescColumn.setPickList(new PickListDescriptor(prodProp2Set,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_PROP_2" }, "DESCRIPTION", true));
    prodProp2DescColumn.setModel("SYS_CODE_DESC.PROD_PROP_2_DESC");

    Column prodStatusColumn = new Column();
    prodStatusColumn.setVisible(0);
    prodStatusColumn.setModel("PROD_CLS.PROD_STATUS");

    Column prodStatusDescColumn = new Column();
    prodStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
    prodStatusDescColumn.setPickList(new PickListDescriptor(prodStatusSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROD_STATUS" }, "DESCRIPTION", true));
    prodStatusDescColumn.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");

    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("PROD_CLS.OPR_ID");

    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column updTimeColumn = new Column();
    updTimeColumn.setModel("PROD_CLS.UPD_TIME");

    Column rtUnitPriceColumn = new Column();
    rtUnitPriceColumn.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

    Column wsUnitPriceColumn = new Column();
    wsUnitPriceColumn.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

    Column wsTaxRateColumn = new Column();
    wsTaxRateColumn.setModel("UNIT_PROD_CLS.WS_TAX_RATE");

    Column puUnitPriceColumn = new Column();
    puUnitPriceColumn.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

    Column puTaxRateColumn = new Column();
    puTaxRateColumn.setModel("UNIT_PROD_CLS.PU_TAX_RATE");

    Column venderIdColumn = new Column();
    venderIdColumn.setVisible(0);
    venderIdColumn.setModel("VENDER.VENDER_ID");

    Column venderCodeColumn = new Column();
    // Vendors are units of type "VD" under the current owner, both in the dialog and in the
    // typed-code lookup.
    venderCodeColumn.setCustomEditable(true);
    venderCodeColumn
        .addColumnCustomEditListener(new DataSetVenderCodeColumnCustomEditListener());
    venderCodeColumn
        .addColumnChangeListener(new DataSetVenderCodeColumnChangeListener());
    venderCodeColumn.setModel("VENDER.VENDER_CODE");

    Column venderNameColumn = new Column();
    venderNameColumn.setModel("VENDER.VENDER_NAME");

    Column proportionColumn = new Column();
    proportionColumn.setModel("PRODUCT.PROPORTION");

    Column innerBcColumn = new Column();
    innerBcColumn.setModel("PRODUCT.INNER_BC");

    Column intlBcColumn = new Column();
    intlBcColumn.setModel("PRODUCT.INTL_BC");

    Column deletedColumn = new Column();
    deletedColumn.setVisible(0);
    deletedColumn.setModel("PRODUCT.DELETED");

    // This array fixes productSet's column order; the record format built from the metadata and
    // applyDittoRecord's index loop both follow it.
    productSet.setColumns(new Column[] { prodClsIdColumn, prodClsCodeColumn,
        prodIdColumn, prodCodeColumn, prodNameColumn, prodCatIdColumn,
        prodCatNameColumn, brandIdColumn, brandNameColumn, genderColumn,
        genderDescColumn, suitePropColumn, suitePropDescColumn, suiteClsIdColumn,
        suiteClsCodeColumn, suiteClsNameColumn, multiEditionColumn,
        multiEditionDescColumn, editionColumn, editionDescColumn,
        editionCmtColumn, lblBcColumn, multiColorColumn, multiColorDescColumn,
        colorIdColumn, colorCodeColumn, colorNameColumn, colorCmtColumn,
        multiSpecColumn, multiSpecDescColumn, specGrpIdColumn,
        specGrpNameColumn, specScpIdColumn, specIdColumn, specNumColumn,
        specCodeColumn, specNameColumn, specDescColumn, specCmtColumn,
        specIdSColumn, specNumSColumn, specNameSColumn, specIdEColumn,
        specNumEColumn, specNameEColumn, modelColumn, subModelColumn,
        mainStyleColumn, mainStyleDescColumn, assisStyleColumn,
        assisStyleDescColumn, subStyleColumn, subStyleDescColumn, uomColumn,
        uomDescColumn, qtyDigitColumn, yearValColumn, seasonColumn,
        seasonDescColumn, salesDateColumn, expdDateColumn, batchNumColumn,
        mktGrdColumn, mktGrdDescColumn, mktSortColumn, mktSortDescColumn,
        mktTypeColumn, mktTypeDescColumn, salesChnlColumn, salesChnlDescColumn,
        prcLvlColumn, prcLvlDescColumn, lstPriceColumn, outMtrlColumn,
        inMtrlColumn, stuffingColumn, technologyColumn, dsgnDescColumn,
        originColumn, endOfPdnColumn, endOfPdnDescColumn, mfrIdColumn,
        mfrCodeColumn, mfrNameColumn, mfrBrandIdColumn, mfrBrandDescColumn,
        prodStdColumn, prodStdDescColumn, prodGrdColumn, prodGrdDescColumn,
        dsgnUnitIdColumn, dsgnUnitCodeColumn, dsgnUnitNameColumn, stylistIdColumn,
        stylistCodeColumn, stylistNameColumn, pbpNumColumn, prodStyleColumn,
        prodStyleDescColumn, prodLineColumn, prodLineDescColumn, storyLineColumn,
        storyLineDescColumn, isSampleColumn, isSampleDescColumn, sampleNumColumn,
        stkAdoptedColumn, stkAdoptedDescColumn, uidAdoptedColumn,
        uidAdoptedDescColumn, stkGrdColumn, stkGrdDescColumn, qcPctColumn,
        unitWgtColumn, unitVolColumn, unitLenColumn, unitWdColumn, unitHtColumn,
        stdPackQtyColumn, stdPackWgtColumn, stdPackVolColumn, stdPackLenColumn,
        stdPackWdColumn, stdPackHtColumn, innerPckColumn, innerPckDescColumn,
        pckTypeColumn, pckTypeDescColumn, isPgbColumn, isPgbDescColumn,
        prodProp1Column, prodProp1DescColumn, prodProp2Column, prodProp2DescColumn,
        prodPictColumn, prodThumbColumn, prodLinkColumn, sharedColumn,
        sharedDescColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn,
        ctrlUnitNameColumn, proportionColumn, inputCodeColumn, seqNumColumn,
        descriptionColumn, prodStatusColumn, prodStatusDescColumn, oprIdColumn,
        oprCodeColumn, oprNameColumn, updTimeColumn, innerBcColumn, intlBcColumn,
        deletedColumn, rtUnitPriceColumn, wsUnitPriceColumn, wsTaxRateColumn,
        puUnitPriceColumn, puTaxRateColumn, venderIdColumn, venderCodeColumn,
        venderNameColumn });

    // The data set is opened before the table is bound to it below.
    productSet.open();

    // The title and the toolbar name are built by formatting the LOADER_OF and TOOL_BAR_OF
    // captions with the PRODUCT caption.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "LOADER_OF"), DataModel.getDefault().getCaption("PRODUCT")));
    this.getContentPane().setLayout(new BorderLayout());
    // The frame ignores the default close operation, so every close goes through the closing
    // handler and its prompt.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // Open, closing and closed events go to ThisInternalFrameListener, which starts the first load
    // and runs the close prompt.
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);

    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault()
        .getCaption("PRODUCT")));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only button; setAction still takes the
    // tooltip from the action's SHORT_DESCRIPTION.
    closeButton.setText("");
    toolBar.add(closeButton);

    // Separators split the toolbar into groups: close, row adding, row removing, generate, and the
    // spec mode controls.
    toolBar.addSeparator();
    newButton = new JButton();
    newButton.setAction(newAction);
    newButton.setText("");
    toolBar.add(newButton);
    dittoButton = new JButton();
    dittoButton.setAction(dittoAction);
    dittoButton.setText("");
    toolBar.add(dittoButton);
    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);

    toolBar.addSeparator();
    removeButton = new JButton();
    removeButton.setAction(removeAction);
    removeButton.setText("");
    toolBar.add(removeButton);
    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);

    toolBar.addSeparator();
    generateButton = new JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);

    specModeGroup = new ButtonGroup();

    toolBar.addSeparator();
    specLabel = new JLabel();
    specLabel.setText(DataModel.getDefault().getLabel("SPEC"));
    toolBar.add(specLabel);
    specifiedRadio = new JRadioButton();
    // Each radio gets its own listener, and the listener acts only on SELECTED events, so a switch
    // runs once, for the newly chosen radio.
    specifiedRadio.addItemListener(new SpecModeRadioItemListener());
    specifiedRadio.setText(DataModel.getDefault().getCaption("SPECIFIED"));
    specModeGroup.add(specifiedRadio);
    toolBar.add(specifiedRadio);
    rangeRadio = new JRadioButton();
    rangeRadio.addItemListener(new SpecModeRadioItemListener());
    // RANGE is taken from this frame's own bundle, while the other two labels come from DataModel
    // captions.
    rangeRadio.setText(messages.getString("RANGE"));
    specModeGroup.add(rangeRadio);
    toolBar.add(rangeRadio);
    scopeRadio = new JRadioButton();
    scopeRadio.addItemListener(new SpecModeRadioItemListener());
    scopeRadio.setText(DataModel.getDefault().getCaption("SCOPE"));
    specModeGroup.add(scopeRadio);
    toolBar.add(scopeRadio);
    // The label is the AUTO_ACTION caption formatted with CALCULATE.
    autoCalcCheckBox = new JCheckBox(MessageFormat.format(DataModel
        .getDefault().getCaption("AUTO_ACTION"), DataModel.getDefault()
        .getCaption("CALCULATE")));
    toolBar.add(autoCalcCheckBox);

    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new BorderLayout());
    this.getContentPane().add(listPanel, BorderLayout.CENTER);
    productTable = new JdbTable();
    productTable.setName("listTable");
    // The table is bound here, and later detached and bound again by SpecModeRadioItemListener and
    // by the generate hook.
    productTable.setDataSet(productSet);

    productSet.open();

    tableScrollPane = new TableScrollPane();
    // The list starts sized to about 35 by 20 rows' height.
    tableScrollPane.setPreferredSize(new Dimension(productTable.getRowHeight()
        * 35, productTable.getRowHeight() * 20));
    tableScrollPane.setViewportView(productTable);
    listPanel.add(tableScrollPane, BorderLayout.CENTER);

    footerPanel = new JPanel();
    // The footer holds the line count, aligned to the right.
    FlowLayout layout = new FlowLayout();
    layout.setAlignment(FlowLayout.RIGHT);
    footerPanel.setLayout(layout);
    listPanel.add(footerPanel, BorderLayout.SOUTH);
    lineCountTitleLabel = new JLabel();
    lineCountTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    footerPanel.add(lineCountTitleLabel);
    // Starts at "0"; updateButtonStates keeps it in step with the row count once the first load
    // has run.
    lineCountLabel = new JLabel();
    lineCountLabel.setText("0");
    footerPanel.add(lineCountLabel);

    // Empty at build time; handed to the worker in internalFrameOpened together with the
    // components it works with.
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Slots 4 and 6 are never filled, and applyReferenceData never reads them.
   */
  private Object loadReferenceData() throws Exception {
    // Runs on the worker thread. Each slot is a fixed position that applyReferenceData reads back
    // by the same index, so a table added here must be loaded there at the same index. The method
    // also stores system parameters and the product prefix in fields rather than returning them.
    RecordSet[] result = new RecordSet[32];

    // The BOOLEAN codes feed yesNoSet; each other SysCodeHelper call loads one code table for a
    // description column.
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = ColorHelper.getRecordSet();
    result[2] = SpecGroupHelper.getRecordSet();
    result[3] = SpecHelper.getRecordSet();
    result[5] = SysCodeHelper.getRecordSet("EDITION");
    result[7] = SysCodeHelper.getRecordSet("SUITE_PROP");
    result[8] = BrandHelper.getRecordSet();
    result[9] = SysCodeHelper.getRecordSet("PROD_STATUS");
    result[10] = SysCodeHelper.getRecordSet("MKT_GRD");
    result[11] = SysCodeHelper.getRecordSet("MKT_SORT");
    result[12] = SysCodeHelper.getRecordSet("MKT_TYPE");
    result[13] = SysCodeHelper.getRecordSet("SALES_CHNL");
    result[14] = SysCodeHelper.getRecordSet("SEASON");
    result[15] = SysCodeHelper.getRecordSet("GENDER");
    result[16] = SysCodeHelper.getRecordSet("MAIN_STYLE");
    result[17] = SysCodeHelper.getRecordSet("ASSIS_STYLE");
    result[18] = SysCodeHelper.getRecordSet("SUB_STYLE");
    result[19] = SysCodeHelper.getRecordSet("PROD_STD");
    result[20] = SysCodeHelper.getRecordSet("PROD_GRD");
    result[21] = SysCodeHelper.getRecordSet("PROD_STYLE");
    result[22] = SysCodeHelper.getRecordSet("PROD_LINE");
    result[23] = SysCodeHelper.getRecordSet("STORY_LINE");
    result[24] = SysCodeHelper.getRecordSet("PRC_LVL");
    result[25] = SysCodeHelper.getRecordSet("STK_GRD");
    result[26] = SysCodeHelper.getRecordSet("MFR_BRAND_ID");
    result[27] = SysCodeHelper.getRecordSet("UOM");
    result[28] = SysCodeHelper.getRecordSet("INNER_PCK");
    result[29] = SysCodeHelper.getRecordSet("PCK_TYPE");
    result[30] = SysCodeHelper.getRecordSet("PROD_PROP_1");
    result[31] = SysCodeHelper.getRecordSet("PROD_PROP_2");

    // These parameters are written straight into fields from the worker thread, not carried in the
    // returned array.
    mandatoryFields = SysParameterHelper
        .getValue("PRODUCT_MANDATORY_FIELDS");
    // Each flag parameter is turned into a boolean through BoolStr.
    defaultMultiEdition = BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_DEFAULT_MULTI_EDITION"));
    defaultMultiColor = BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_DEFAULT_MULTI_COLOR"));
    defaultMultiSpec = BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_DEFAULT_MULTI_SPEC"));
    defaultUidAdopted = BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_DEFAULT_UID_ADOPTED"));
    // The three coding rules go into the generator's environment in applyReferenceData.
    prodClsCodingRule = SysParameterHelper
        .getValue("PRODUCT_CLASS_CODING_RULE");
    prodNameCodingRule = SysParameterHelper
      .getValue("PRODUCT_NAME_CODING_RULE");
    prodCodingRule = SysParameterHelper
        .getValue("PRODUCT_CODING_RULE");

    VariantHolder errMsg = new VariantHolder();
    VariantHolder result0 = new VariantHolder();
    // The holder is primed with an empty TransientRecordSet to receive the owner's record.
    result0.value = new TransientRecordSet();
    // PROD_PREFIX is read from the first record only when the owner lookup succeeds. Otherwise
    // prodPrefix stays null and is passed to the generator as is.
    if (new RMIProxy(Consumer.getDefaultConsumer()
        .getSession())
        .newStub(ProductControl.class).get((BigDecimal) Consumer
        .getDefaultConsumer().getEnv("OWNER_ID"), result0, errMsg)) {
      prodPrefix = ((RecordSet) result0.value).getRecord(0).getField(
          "PROD_PREFIX").getString();
    }

    // The array travels through the worker to the startup hook, which passes it to
    // applyReferenceData.
    return result;
  }

  /**
   * Called from the startup hook with the array from loadReferenceData. It fills the pick lists,
   * fixes the initial spec mode, prepares the generator, builds the record format and the column
   * relation map, and decides whether COLOR_NAME is editable.
   */
  private void applyReferenceData(Object obj) throws Exception {
    RecordSet rs[] = (RecordSet[]) obj;

    // Each set is loaded from the slot with the index that loadReferenceData filled for it.
    DataSetHelper.loadFromRecordSet(yesNoSet, rs[0]);
    DataSetHelper.loadFromRecordSet(colorSet, rs[1]);
    DataSetHelper.loadFromRecordSet(specGroupSet, rs[2]);
    DataSetHelper.loadFromRecordSet(specSet, rs[3]);
    DataSetHelper.loadFromRecordSet(editionSet, rs[5]);
    DataSetHelper.loadFromRecordSet(suitePropSet, rs[7]);
    DataSetHelper.loadFromRecordSet(brandSet, rs[8]);
    DataSetHelper.loadFromRecordSet(prodStatusSet, rs[9]);
    DataSetHelper.loadFromRecordSet(mktGradeSet, rs[10]);
    DataSetHelper.loadFromRecordSet(mktSortSet, rs[11]);
    DataSetHelper.loadFromRecordSet(mktTypeSet, rs[12]);
    DataSetHelper.loadFromRecordSet(salesChannelSet, rs[13]);
    DataSetHelper.loadFromRecordSet(seasonSet, rs[14]);
    DataSetHelper.loadFromRecordSet(genderSet, rs[15]);
    DataSetHelper.loadFromRecordSet(mainStyleSet, rs[16]);
    DataSetHelper.loadFromRecordSet(assisStyleSet, rs[17]);
    DataSetHelper.loadFromRecordSet(subStyleSet, rs[18]);
    DataSetHelper.loadFromRecordSet(prodStdSet, rs[19]);
    DataSetHelper.loadFromRecordSet(prodGradeSet, rs[20]);
    DataSetHelper.loadFromRecordSet(prodStyleSet, rs[21]);
    DataSetHelper.loadFromRecordSet(prodLineSet, rs[22]);
    DataSetHelper.loadFromRecordSet(storyLineSet, rs[23]);
    DataSetHelper.loadFromRecordSet(priceLevelSet, rs[24]);
    DataSetHelper.loadFromRecordSet(stockGradeSet, rs[25]);
    DataSetHelper.loadFromRecordSet(mfrBrandSet, rs[26]);
    DataSetHelper.loadFromRecordSet(uomSet, rs[27]);
    DataSetHelper.loadFromRecordSet(innerPckSet, rs[28]);
    DataSetHelper.loadFromRecordSet(pckTypeSet, rs[29]);
    DataSetHelper.loadFromRecordSet(prodProp1Set, rs[30]);
    DataSetHelper.loadFromRecordSet(prodProp2Set, rs[31]);

    // Selecting specified mode here runs the radio listener, which sets the spec column visibility
    // for an empty list.
    specifiedRadio.setSelected(true);

    // The generator's environment is keyed by parameter name; UNIT_PROD_PREFIX carries the owner
    // prefix, which may be null.
    HashMap<String, String> env = new HashMap<String, String>();
    env.put("PRODUCT_NAME_CODING_RULE", prodNameCodingRule);
    env.put("PRODUCT_CLASS_CODING_RULE", prodClsCodingRule);
    env.put("PRODUCT_CODING_RULE", prodCodingRule);
    env.put("UNIT_PROD_PREFIX", prodPrefix);
    // The generator is prepared here only; no other code in this class calls prepare.
    fieldGenerator.prepare((HashMap) env);

    // This record format mirrors productSet's columns. It is built after the data set is complete,
    // and every row snapshot passed to the generator uses it.
    recordFormat = new RecordFormat("@");
    DataSetHelper.saveMetaToRecordFormat(productSet, recordFormat);

    // Every column is first mapped to itself. The pick-list pass below then relies on each
    // destination already having an entry, so the lookup never returns null.
    for (int i = 0; i < productSet.getColumnCount(); i++) {
      // Worked example: SPEC_ID_S first maps to {SPEC_ID_S}; the pass below appends SPEC_NAME_S,
      // the only pick list writing it, giving {SPEC_ID_S, SPEC_NAME_S}.
      relatedColumns.put(productSet.getColumn(i).getColumnName(), new String[] {
          productSet.getColumn(i).getColumnName() });
    }

    // Each pick-list column is appended to the entry of every column it writes. For example,
    // COLOR_ID ends up as {COLOR_ID, COLOR_CODE, COLOR_NAME}. This lets a change to an id be
    // traced to the display columns that set it.
    for (int i = 0; i < productSet.getColumnCount(); i++) {
      PickListDescriptor descriptor = productSet.getColumn(i).getPickList();
      if (descriptor == null)
        continue;

      for (String destination : descriptor.getDestinationColumns()) {
        String[] sources = relatedColumns.get(destination);
        // The entry grows by one per pick list, copying the old array each time; SPEC_ID gathers
        // SPEC_CODE, SPEC_NAME and SPEC_DESC this way.
        String[] newSources = new String[sources.length + 1];
        System.arraycopy(sources, 0, newSources, 0, sources.length);
        newSources[newSources.length - 1] = productSet.getColumn(i)
            .getColumnName();
        relatedColumns.put(destination, newSources);
      }
    }

    // If COLOR_CODE is not shown in the table, COLOR_NAME becomes editable so a colour can still
    // be picked.
    boolean existsColorCode = false;
    // Loops over the table's view columns and maps each back to the data set through
    // getModelIndex, so only columns present in the table's column model count.
    for (int i = 0; i < productTable.getColumnModel().getColumnCount(); i++) {
      if (((DBTableModel) productTable.getModel())
          .getColumn(productTable.getColumnModel().getColumn(i).getModelIndex())
          .getColumnName().equals("COLOR_CODE")) {
        existsColorCode = true;
      }
    }
    if (!existsColorCode)
      productSet.getColumn("COLOR_NAME").setEditable(true);
  }

  /**
   * PRODUCT_LOAD is checked against Global.UNKNOWN_ID, and only the boolean outcome is kept in
   * hasPermission.
   */
  private void checkPermission() throws Exception {
    VariantHolder errMsg = new VariantHolder();
    hasPermission = SysUserPaHelper.validate(null, "PRODUCT_LOAD",
        Global.UNKNOWN_ID, errMsg);
  }

  /**
   * Drives the frame's life cycle: the first open starts the background load, closing asks about
   * unsent rows, and closed removes the data set registration.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent ife) {
      if (!firstOpen)
        return;
      // The worker is set up only on the first open. The hook clears firstOpen once reference data
      // has arrived.
      worker.attachDesktop(getTitle(), 3, bottomPanel,
          new Component[] { toolBar, listPanel, footerPanel });

      // productSet is registered with the default DataSetExceptionAdapter for this frame and
      // deregistered again in internalFrameClosed.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
          new DataSet[] { productSet }, ProductLoadFrame.this);

      // Reference data and permission are fetched off the event thread. A failure, a resume, or
      // missing permission closes the frame.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object obj = loadReferenceData();
          // checkPermission runs after loadReferenceData in the same job, so hasPermission is
          // already set when the hook reads it.
          checkPermission();
          return obj;
        }
      });
      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          // Each callback first unhooks all three, so a later run of the shared worker, such as
          // generation, does not fire them again.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // Firing the closing event runs internalFrameClosing, which disposes the frame at once
          // when the list has no rows.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // firstOpen is cleared before applyReferenceData, so it is false even if that call then
          // throws.
          firstOpen = false;

          boolean success = true;
          try {
            applyReferenceData(obj);
          }
          catch (Exception e) {
            success = false;
            // The error is formatted with ExceptionFormat and shown under the frame title; the
            // frame then closes below.
            JOptionPane.showMessageDialog(ProductLoadFrame.this, ExceptionFormat
                .format(e), ProductLoadFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // The frame closes when permission is missing even if the data loaded, and when applying
          // the data fails.
          if (!hasPermission || !success) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }

          // This first call with loaded data sets the enabled actions, the radio states and the
          // line count.
          updateButtonStates();
        }
      });
      worker.start();
    }

    /**
     * A closing event with no source is ignored.
     */
    public void internalFrameClosing(InternalFrameEvent ife) {
      if (ife.getSource() == null) {
        return;
      }

      // Closing with rows pending asks the user. Yes generates the rows, No discards them, and
      // Cancel keeps the frame open.
      boolean hasRows = productSet.isOpen() && productSet.rowCount() > 0;
      if (hasRows) {
        // The prompt text comes from MSG_EXIT_WITHOUT_LOADING_PROMPT in this frame's bundle.
        int result = JOptionPane.showConfirmDialog(ProductLoadFrame.this,
            messages.getString("MSG_EXIT_WITHOUT_LOADING_PROMPT"),
            ProductLoadFrame.this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
        switch (result) {
          case 0:
            // The cleaner disposes only when hasRows is false, and hasRows is true on this path,
            // so after Yes the frame stays open.
            worker.setCleaner(new WireWorker.Cleaner() {
              public void clean() {
                worker.setCleaner(null);

                if (!hasRows) {
                  ProductLoadFrame.this.dispose();
                }
              }
            });
            // Generate is called directly with a synthetic ActionEvent whose command is the
            // action's ACTION_COMMAND_KEY value; the cleaner installed above stays on the shared
            // worker for that run.
            if (hasRows)
              generateAction.actionPerformed(new ActionEvent(generateAction,
                  0, (String) (generateAction
                      .getValue(Action.ACTION_COMMAND_KEY))));
            break;
          case 1:
            // No disposes the frame without uploading, so the rows in the list go with it.
            ProductLoadFrame.this.dispose();
            break;
          case 2:
            break;
          default:
            break;
        }
      }
      else
        ProductLoadFrame.this.dispose();
    }

    public void internalFrameClosed(InternalFrameEvent ife) {
      // JToolBar is floatable by default, so the toolbar may sit in its own window; a Window
      // ancestor found here is disposed along with the frame.
      Container root = toolBar.getTopLevelAncestor();
      if (root instanceof Window)
        ((Window) root).dispose();
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
          new DataSet[] { productSet });
    }
  } // ThisInternalFrameListener

  /**
   * Keeps the buttons in step with data changes and stops posts once the data set is closed.
   */
  private class ListDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      // Events with id 3 do not refresh the buttons.
      if (e.getID() == 3)
        return;
      // Every other data change, such as an added or deleted row, recomputes the actions, radios
      // and line count.
      updateButtonStates();
    }

    public void postRow(DataChangeEvent aevent) throws Exception {
      // The table is briefly detached while spec mode columns change and during the generate hook,
      // so productSet is the fallback when it has no data set.
      DataSet set = productTable.getDataSet();
      if (set == null) {
        set = productSet;
      }
      // Posting is skipped once the data set is closed.
      if (!set.isOpen())
        return;

      super.postRow(aevent);
    }
  }

  private class ListDataSetColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Runs after any column value on productSet changes, including values that this listener
     * itself writes back.
     */
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Derived fields are recalculated on each column change only while the auto-calculate box is
      // ticked. validateRow still fills empty codes and names when a row is posted.
      if (!autoCalcCheckBox.isSelected()) {
        return;
      }

      // The changed column and every pick-list column that feeds it are passed to the generator.
      // This lets the generator find the fields that depend on any of them.
      String[] relatedColumnss = relatedColumns.get(column
          .getColumnName());
      // fieldsRelated names the generated fields that depend on any of the given columns; a null
      // or empty answer means the change affects nothing.
      String[] generatedColumns = fieldGenerator.fieldsRelated(relatedColumnss);
      if (generatedColumns == null || generatedColumns.length == 0)
        return;

      // The current row is copied into a record in recordFormat, so the generator sees every
      // column, including the value just changed.
      Record row = new Record(recordFormat);
      DataSetHelper.saveRowToRecord(productSet, row);
      // calculate gets the snapshot, the changed columns and the fields to produce, and returns a
      // map from column name to new value, or null when nothing is to be written.
      HashMap<String, String> result = (HashMap) fieldGenerator.calculate(row,
          relatedColumnss, generatedColumns);
      if (result == null)
        return;

      // Generated values are written back through the data set, so each one fires this listener
      // again for its own column.
      for (String columnName : result.keySet()) {
        dataSet.setString(columnName, result.get(columnName));
      }
    }
  }

  /**
   * Fills defaults for new rows and validates rows before they are added or updated.
   */
  private class ListDataSetEditListener extends EditAdapter {
    /**
     * These defaults fill each new row. MULTI_SPEC is always "T" in scope mode and otherwise comes
     * from the system parameter.
     */
    public void inserted(DataSet dataSet) {
      // QTY_DIGIT starts at zero so the required check in validateRow passes unless the user
      // clears it.
      dataSet.setBigDecimal("QTY_DIGIT", BigDecimal.ZERO);
      // PROD_STATUS "A", STK_ADOPTED "T", IS_SAMPLE "F" and SHARED "T" are fixed defaults; only
      // UID_ADOPTED and the multi flags come from parameters.
      dataSet.setString("PROD_STATUS", "A");
      dataSet.setString("STK_ADOPTED", "T");
      dataSet.setString("UID_ADOPTED", BoolStr.getString(defaultUidAdopted));
      dataSet.setString("IS_SAMPLE", "F");
      dataSet.setString("SHARED", "T");
      // The controlling unit is the owner from the consumer environment, with its id, code and
      // name taken from OWNER_ID, OWNER_CODE and OWNER_NAME.
      dataSet.setBigDecimal("CTRL_UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("CTRL_UNIT_CODE", (String) Consumer
          .getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("CTRL_UNIT_NAME", (String) Consumer
          .getDefaultConsumer().getEnv("OWNER_NAME"));
      dataSet
          .setString("MULTI_EDITION", BoolStr.getString(defaultMultiEdition));
      dataSet.setString("MULTI_COLOR", BoolStr.getString(defaultMultiColor));
      dataSet.setString("MULTI_SPEC", (scopeRadio.isSelected()) ? "T" :
          BoolStr.getString(defaultMultiSpec.booleanValue()));
    }

    /**
     * adding validates a new row before it is stored; there is no previous row, so null is passed.
     */
    public void adding(DataSet dataSet, ReadWriteRow readWriteRow)
        throws Exception {
      validateRow(dataSet, readWriteRow, null);
    }

    /**
     * updating validates an edited existing row; an exception from either method stops the post.
     */
    public void updating(DataSet dataSet, ReadWriteRow readWriteRow,
        ReadRow readrow) throws Exception {
      validateRow(dataSet, readWriteRow, readrow);
    }
  }

  /**
   * Runs for every posted row, from adding and updating. It fills defaults, checks required
   * columns in a fixed order, applies the mandatory-field parameter, then generates class code,
   * product code and name as needed. The first failed check throws, so later defaults and
   * generated values are not applied to that row.
   */
  private void validateRow(DataSet dataSet, ReadWriteRow readWriteRow,
      ReadRow readRow) throws Exception {
    // EDITION is defaulted to "#" before the MULTI_EDITION checks below, so a single-edition row
    // never fails on a null edition.
    if (readWriteRow.isNull("EDITION")) {
      readWriteRow.setString("EDITION", "#");
    }

    // QTY_DIGIT is checked for null, while the string columns below are checked for an empty
    // string.
    if (readWriteRow.isNull("QTY_DIGIT")) {
      throw new ColumnRequiredException(readWriteRow.getColumn("QTY_DIGIT"),
          productTable);
    }

    // IS_SAMPLE, SHARED and PROD_STATUS get defaults on insert, so these checks fail only when the
    // user has cleared them.
    if (readWriteRow.getString("IS_SAMPLE").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("IS_SAMPLE"),
          productTable);
    }

    if (readWriteRow.getString("SHARED").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("SHARED"),
          productTable);
    }

    if (readWriteRow.getString("PROD_STATUS").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("PROD_STATUS"),
          productTable);
    }

    // Empty byte arrays stand in for missing pictures, so these columns are never null when the
    // row is saved.
    if (productSet.isNull("PROD_THUMB")) {
      productSet.setByteArray("PROD_THUMB", new byte[0], 0);
    }

    if (productSet.isNull("PROD_PICT")) {
      productSet.setByteArray("PROD_PICT", new byte[0], 0);
    }

    // MULTI_EDITION must be set before its value chooses between the two edition rules below.
    if (readWriteRow.getString("MULTI_EDITION").length() == 0) {
      throw new ColumnRequiredException(readWriteRow
          .getColumn("MULTI_EDITION"), productTable);
    }

    // Single-edition rows use "#" as their edition. Multi-edition rows must name a real edition,
    // so "#" is rejected for them.
    if (readWriteRow.getString("MULTI_EDITION").equals("F")) {
      // Handles an edition that is an empty string rather than null; the null case was turned into
      // "#" at the top.
      if (readWriteRow.getString("EDITION").length() == 0) {
        readWriteRow.setString("EDITION", "#");
      }
    }
    else {
      // Worked example: MULTI_EDITION "T" with no edition picked has EDITION "#" from the top of
      // this method, so the row fails here.
      if (readWriteRow.isNull("EDITION")
          || readWriteRow.getString("EDITION").equals("#")) {
        throw new ColumnRequiredException(readWriteRow.getColumn("EDITION"),
            productTable);
      }
    }

    if (readWriteRow.getString("MULTI_COLOR").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("MULTI_COLOR"),
          productTable);
    }

    // Single-colour rows fall back to Global.UNKNOWN_ID. Multi-colour rows must carry a real
    // colour, so UNKNOWN_ID is rejected.
    if (readWriteRow.getString("MULTI_COLOR").equals("F")) {
      // Worked example: MULTI_COLOR "F" and no colour gives COLOR_ID = Global.UNKNOWN_ID, and the
      // row passes.
      if (readWriteRow.isNull("COLOR_ID")) {
        readWriteRow.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
      }
    }
    else {
      if (readWriteRow.isNull("COLOR_ID")
          || readWriteRow.getBigDecimal("COLOR_ID").equals(Global.UNKNOWN_ID)) {
        throw new ColumnRequiredException(readWriteRow.getColumn("COLOR_ID"),
            productTable);
      }
    }

    if (readWriteRow.getString("MULTI_SPEC").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("MULTI_SPEC"),
          productTable);
    }
    // Single-spec rows get SPEC_ID = Global.UNKNOWN_ID when empty, the same way as the colour
    // rule.
    if (readWriteRow.getString("MULTI_SPEC").equals("F")) {
      if (readWriteRow.isNull("SPEC_ID")) {
        readWriteRow.setBigDecimal("SPEC_ID", Global.UNKNOWN_ID);
      }
    }
    else {
      // A multi-spec row needs a concrete SPEC_ID only in specified mode. Range and scope modes
      // are checked further down through their own columns.
      if (specifiedRadio.isSelected()
          && (readWriteRow.isNull("SPEC_ID")
              || readWriteRow.getBigDecimal("SPEC_ID").equals(
                  Global.UNKNOWN_ID))) {
        throw new ColumnRequiredException(readWriteRow.getColumn("SPEC_ID"),
            productTable);
      }
    }

    // The check is on UID_ADOPTED, but the error points at the description column, which is the
    // one the user can edit.
    if (productSet.isNull("UID_ADOPTED")) {
      throw new ColumnRequiredException(readWriteRow
          .getColumn("UID_ADOPTED_DESC"), productTable);
    }

    // The parameter is a '+'-separated list. Each entry is either "COL1;COL2", which always
    // applies, or "CONDCOL:prefix=COL1;COL2", which applies only when CONDCOL starts with prefix.
    // For example, "PROD_CAT_ID:01=BRAND_ID;SEASON+MODEL" always requires MODEL, and requires
    // BRAND_ID and SEASON only for categories starting with 01.
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      // The '+' is escaped because split takes a regular expression. Worked example: "A++B" yields
      // an empty middle entry, whose empty column name stops the check after A has been tested.
      for (String sqp : mandatoryFields.split("\\+")) {
        // An entry with more than one '=' splits into three or more parts and is then treated as
        // unconditional. Worked example: "A=B=C" requires only column A.
        String[] expressions = sqp.split("=");

        boolean applicable = true;
        if (expressions.length == 2) {
          applicable = false;

          // A condition without a ':' leaves condition[1] out of range and throws here.
          String[] condition = expressions[0].split(":");
          // The condition is tested on productSet's current row. Worked example: with
          // "PROD_CAT_ID:01", a row in category 0102 matches and one in category 0201 does not.
          if (productSet.getString(condition[0]).startsWith(condition[1])) {
            applicable = true;
          }
        }
        if (!applicable) {
          continue;
        }

        // The column list is the part after '=' for conditional entries and the whole entry
        // otherwise, split on ';'.
        for (String columnName : (expressions.length == 2 ? expressions[1]
            : expressions[0]).split(";")) {
          // An empty or unknown column name stops the whole check at this point. Later entries and
          // every check after this loop, including code and name generation, are skipped for the
          // row.
          if (columnName.length() == 0
              || productSet.hasColumn(columnName) == null) {
            // A malformed configuration entry ends the whole validation.
            return;
          }

          // Required columns are tested on productSet, while the error names the column taken from
          // readWriteRow.
          if (productSet.isNull(columnName)) {
            throw new ColumnRequiredException(readWriteRow
                .getColumn(columnName), productTable);
          }
        }
      }
    }

    // In range and scope modes an empty class code is generated from the row. A row still without
    // a class code after that cannot be posted.
    if (!specifiedRadio.isSelected()
        && readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
      // The snapshot is taken from readWriteRow, the row being posted, so the defaults filled
      // earlier in this method are included.
      Record row = new Record(recordFormat);
      DataSetHelper.saveRowToRecord(readWriteRow, row);
      HashMap<String, String> result = (HashMap) fieldGenerator.calculate(row, null,
          new String[] {"PROD_CLS_CODE"});
      // When the generator returns null the code stays empty, and the check below rejects the row.
      if (result != null)
        readWriteRow.setString("PROD_CLS_CODE", result.get("PROD_CLS_CODE"));

      if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
        throw new ColumnRequiredException(readWriteRow
            .getColumn("PROD_CLS_CODE"), productTable);
      }
    }

    // In range mode product codes are not entered per row, so any typed PROD_CODE is dropped
    // before the row is stored.
    if (rangeRadio.isSelected()) {
      // Worked example: a PROD_CODE of "X1" typed in range mode is set to assigned null here, so
      // the stored row has no product code.
      if (readWriteRow.getString("PROD_CODE").length() != 0) {
        readWriteRow.setAssignedNull("PROD_CODE");
      }

      // In range mode both range ends are required only for multi-spec rows; single-spec rows
      // still go through the order check below.
      if (readWriteRow.getString("MULTI_SPEC").equals("T")) {
        if (readWriteRow.isNull("SPEC_NAME_S")) {
          throw new ColumnRequiredException(readWriteRow
              .getColumn("SPEC_NAME_S"), productTable);
        }

        if (readWriteRow.isNull("SPEC_NAME_E")) {
          throw new ColumnRequiredException(readWriteRow
              .getColumn("SPEC_NAME_E"), productTable);
        }
      }

      // Spec numbers are compared as strings, so the order is lexicographic. For example, "10"
      // sorts before "9", and a 9-to-10 range is rejected.
      if (dataSet.getString("SPEC_NUM_S").compareTo(
          dataSet.getString("SPEC_NUM_E")) > 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
            MessageFormat.format(DataModel.getDefault()
                .getCaption("TO_VALUE"), DataModel.getDefault().getCaption(
                "SPEC.SPEC_NUM")), MessageFormat.format(DataModel
                .getDefault().getCaption("FROM_VALUE"), DataModel
                .getDefault().getCaption("SPEC.SPEC_NUM"))));
      }
    }
    else if (this.scopeRadio.isSelected()) {
      // Scope mode needs a scope on every row, whatever MULTI_SPEC says.
      if (readWriteRow.getString("SPEC_SCP_ID").length() == 0) {
        throw new ColumnRequiredException(readWriteRow
            .getColumn("SPEC_SCP_ID"), productTable);
      }
    }
    else {
      // Only in specified mode is PROD_CODE generated when empty, and it is required after that.
      if (readWriteRow.getString("PROD_CODE").length() == 0) {
        // The generator sees the row as it will be posted, including the EDITION, COLOR_ID and
        // SPEC_ID defaults set above.
        Record row = new Record(recordFormat);
        DataSetHelper.saveRowToRecord(readWriteRow, row);
        HashMap<String, String> result = (HashMap) fieldGenerator.calculate(row, null,
            new String[] { "PROD_CODE" });
        if (result != null)
          readWriteRow.setString("PROD_CODE", result.get("PROD_CODE"));

        if (readWriteRow.getString("PROD_CODE").length() == 0) {
          throw new ColumnRequiredException(readWriteRow
              .getColumn("PROD_CODE"), productTable);
        }
      }
    }

    // PROD_NAME is generated last, after class code and product code have been filled in above,
    // because its rule may use them.
    if (readWriteRow.getString("PROD_NAME").length() == 0) {
      Record row = new Record(recordFormat);
      DataSetHelper.saveRowToRecord(readWriteRow, row);
      HashMap<String, String> result = (HashMap) fieldGenerator.calculate(row, null,
          new String[] { "PROD_NAME" });
      // A null result leaves PROD_NAME empty, and the row is then rejected.
      if (result != null)
        readWriteRow.setString("PROD_NAME", result.get("PROD_NAME"));

      if (readWriteRow.getString("PROD_NAME").length() == 0) {
        throw new ColumnRequiredException(readWriteRow.getColumn("PROD_NAME"),
            productTable);
      }
    }
  }

  /**
   * Clears the suite class whenever the suite property changes to anything other than "PT", then
   * refreshes the buttons.
   */
  private class ListDataSetSuitePropColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // A suite class applies only when the suite property is "PT". Any other value clears it.
      if (!variant.getString().equals("PT"))
        dataSet.setAssignedNull("SUITE_CLS_CODE");
      updateButtonStates();
    }
  }

  private class ListDataSetSuiteClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a suite class code into SUITE_CLS_ID and SUITE_CLS_NAME before the code is stored;
     * an empty code clears both.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception {
      String suiteClsCode = variant.getString();
      if (suiteClsCode.length() == 0) {
        dataSet.setAssignedNull("SUITE_CLS_ID");
        dataSet.setAssignedNull("SUITE_CLS_NAME");
      }
      else {
        // The dialog's pick is reused when the codes match. Otherwise the code is looked up, and a
        // failure throws with the server message.
        if (suiteClsRecord == null
            || !suiteClsRecord.getField("SUITE_CLS_CODE").getString().equals(
                suiteClsCode)) {
          // The holder is primed with a two-slot array whose first TransientRecordSet receives the
          // result; the found record is read from slot 0.
          VariantHolder condition = new VariantHolder();
          condition.value = new TransientRecordSet[] { new TransientRecordSet(), null };
          VariantHolder errMsg = new VariantHolder();
          if (!ProductClassHelper.get(suiteClsCode, true, ProductLoadFrame.this,
              condition, errMsg)) {
            throw new Exception((String) errMsg.value);
          }
          suiteClsRecord = ((RecordSet[]) condition.value)[0].getRecord(0);
          // The stored code is replaced by the class's PROD_CLS_CODE, so the cell holds the code
          // exactly as the server has it.
          variant.setString(suiteClsRecord.getField("PROD_CLS_CODE").getString());
        }
        // A suite class is a product class, so its id and name come from PROD_CLS_ID and
        // PROD_NAME.
        dataSet.setBigDecimal("SUITE_CLS_ID", suiteClsRecord.getField(
            "PROD_CLS_ID").getNumber());
        dataSet.setString("SUITE_CLS_NAME", suiteClsRecord.getField(
            "PROD_NAME").getString());
        // The cached suite record is used once and then cleared for the next edit.
        suiteClsRecord = null;
      }
    }
  }

  private class ListDataSetSuiteClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product class dialog with no condition and returns the chosen code, or null when
     * nothing comes back; the record is kept for the validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = ProductClassSelectDialog.select(ProductLoadFrame.this,
          null, false, false);
      if (result != null) {
        suiteClsRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(suiteClsRecord.getField("PROD_CLS_CODE").getString());
        return variant;
      }

      return null;
    }
  }

  private class DetailDataSetProdCatIdColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Checks a category id before it is stored and fills PROD_CAT_NAME; an empty id clears the
     * name.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      if (variant.getString().toString().length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      }
      else {
        // The category level parameter is read once and cached. A missing or non-numeric value
        // throws here.
        if (prodCatLevel == null) {
          String prodCatLvl = SysParameterHelper
              .getValue("PRODUCT_CATEGORY_LEVEL");
          // Worked example: a parameter of "3" becomes BigDecimal 3 and stays cached from then on.
          prodCatLevel = BigDecimal.valueOf(Integer.valueOf(prodCatLvl));
        }
        // A category picked in the dialog is reused when its id matches. Otherwise it is fetched
        // again.
        if (prodCatRecord == null
            || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                variant.getString())) {
          // A typed id, or one that differs from the dialog pick, is fetched with
          // ProductCategoryHelper.get.
          prodCatRecord = ProductCategoryHelper.get(variant.getString());
        }

        // Only categories at exactly the configured level are accepted.
        if (prodCatRecord.getField("PROD_CAT_LVL").getNumber().compareTo(
            prodCatLevel) != 0) {
          throw new Exception(messages
              .getString("MSG_PRODUCT_CATEGORY_MUST_BE_DETAIL"));
        }

        // The id and name are written from the record, so the stored id matches the server's form
        // of it.
        dataSet.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID")
            .getString());
        dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
            "PROD_CAT_NAME").getString());
        prodCatRecord = null;
      }
    }
  }

  private class DetailProdCatIdColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Shows the category frame as a selector; the picked record is kept so the validator does not
     * fetch it again.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = new ProductCategoryFrame().select(
          ProductLoadFrame.this, true, false);
      if (result != null) {
        prodCatRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(result.getRecord(0).getField("PROD_CAT_ID")
            .getString());
        return variant;
      }

      return null;
    }
  }

  private class DataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product class dialog with an empty ConditionTree; the picked record goes to
     * prodClsRecord and its code is returned for the validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      ConditionTree condtition = new ConditionTree();
      RecordSet result = ProductClassSelectDialog.select(ProductLoadFrame.this,
          condtition, false, false);
      if (result != null) {
        prodClsRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return variant;
      }

      return null;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a product class code and copies the class's defaults into the row. Several of the
     * writes below set columns that run their own listeners.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      // While either of these records is set, the value is taken as already resolved and no lookup
      // or field copy is done here.
      if (prodClsLookupRecord != null || prodClsPendingRecord != null)
        return;

      // Trimming the variant itself means the trimmed code is what gets stored, not just what is
      // looked up.
      variant.setString(variant.getString().trim());

      // prodClsCode keeps the trimmed typed text for the mismatch message, even after the variant
      // is replaced by the record's code below.
      String prodClsCode = variant.getString().trim();
      if (prodClsCode.length() == 0) {
        // An empty code clears only PROD_CLS_ID; fields copied from an earlier class stay in the
        // row.
        dataSet.setAssignedNull("PROD_CLS_ID");
      }
      else {
        // prodClsRecord holds the row picked in the select dialog. If it is absent, the typed code
        // is looked up instead. A failed lookup only clears PROD_CLS_ID and does not throw, so the
        // typed code stays in the cell.
        if (prodClsRecord == null) {
          VariantHolder condition = new VariantHolder();
          condition.value = new TransientRecordSet[] { new TransientRecordSet(), null };
            VariantHolder errMsg = new VariantHolder();
            if (!ProductClassHelper.get(prodClsCode, true, ProductLoadFrame.this, condition,
                    errMsg)) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                return;
            }
            prodClsRecord = ((RecordSet[])condition.value)[0].getRecord(0);
          // The entered code is replaced by the code from the found record, so the stored value
          // matches the record exactly.
          variant.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        }
        // The row's category is read from productSet's current row.
        String prodCatId = productSet.getString("PROD_CAT_ID");
        // A class may be chosen only under the category already on the row. When PROD_CAT_ID is
        // empty, any class is accepted.
        if (prodCatId.length() != 0
            && !prodClsRecord.getField("PROD_CAT_ID").getString().equals(
                prodCatId)) {
          // The message gets the trimmed code and the row's category id.
          throw new Exception(MessageFormat.format(messages
              .getString("MSG_UNMATCH_PROD_CAT_ID"), prodClsCode, prodCatId));
        }

        try {
          dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME")
              .getString());
          // Worked example: copying a class with a different SPEC_GRP_ID runs the spec group
          // validator, which clears SPEC_ID and the spec numbers, and its changed handler, which
          // clears SPEC_SCP_ID.
          dataSet.setString("SPEC_GRP_ID", prodClsRecord.getField("SPEC_GRP_ID")
              .getString());
          dataSet.setString("UOM", prodClsRecord.getField("UOM").getString());
          dataSet.setBigDecimal("QTY_DIGIT", prodClsRecord.getField("QTY_DIGIT").getNumber());
          // Setting SUITE_PROP runs ListDataSetSuitePropColumnChangeListener, which clears
          // SUITE_CLS_CODE unless the class's suite property is "PT".
          dataSet.setString("SUITE_PROP", prodClsRecord.getField("SUITE_PROP").getString());

          // Colour and edition are copied from the class only when it is single-colour or
          // single-edition and has a value. Otherwise the row keeps its own values.
          BigDecimal colorId = null;
          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR")
              .getString())
              && !prodClsRecord.getField("COLOR_ID").isNull()) {
            colorId = prodClsRecord.getField("COLOR_ID").getNumber();
          }

          String edition = null;
          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION")
              .getString())
              && !prodClsRecord.getField("EDITION").isNull()) {
            edition = prodClsRecord.getField("EDITION").getString();
          }
          if (colorId != null)
            dataSet.setBigDecimal("COLOR_ID", colorId);
          if (edition != null)
            dataSet.setString("EDITION", edition);
        }
        finally {
          // The record is cleared even when a copy fails, so the next edit of this column starts a
          // fresh lookup.
          prodClsRecord = null;
        }
      }
    }
  }

  private class DetailDataSetBrandIdColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the brand frame as a selector and returns the chosen BRAND_ID, or null when nothing is
     * chosen.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = new BrandFrame().select(ProductLoadFrame.this, null,
          false);
      if (result != null) {
        Variant variant = new Variant(Variant.STRING);
        variant.setString(result.getRecord(0).getField("BRAND_ID").getString());
        return variant;
      }
      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Only trims; in specified mode validateRow generates the code when it is left empty.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      variant.setString(variant.getString().trim());
    }
  }

  private class SpecModeRadioItemListener implements ItemListener {
    /**
     * The spec mode applies to all rows. It can be switched only while the list is empty and no
     * new row is being edited, which matches updateButtonStates disabling the radios when rows
     * exist.
     */
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() != ItemEvent.SELECTED
          || productSet.isEditingNewRow() || productSet.rowCount() > 0)
        return;

      // The three states are read after the change, so exactly one of them is true for a SELECTED
      // event.
      boolean scope = scopeRadio.isSelected();
      boolean range = rangeRadio.isSelected();
      boolean specified = specifiedRadio.isSelected();

      // In scope mode MULTI_SPEC is forced to "T" on insert, so its description column is
      // read-only.
      productSet.getColumn("MULTI_SPEC_DESC").setEditable(!scope);

      // The table is detached while the column visibility changes.
      productTable.setDataSet(null);
      // Worked example for range mode: PROD_CODE, INNER_BC, INTL_BC, SPEC_NUM and SPEC_NAME get 0,
      // the four from/to columns get 1, and SPEC_SCP_ID gets 0.
      productSet.getColumn("PROD_CODE").setVisible(specified ? 1 : 0);
      productSet.getColumn("INNER_BC").setVisible(specified ? 1 : 0);
      productSet.getColumn("INTL_BC").setVisible(specified ? 1 : 0);
      productSet.getColumn("SPEC_NUM").setVisible(specified ? 1 : 0);
      productSet.getColumn("SPEC_NAME").setVisible(specified ? 1 : 0);
      productSet.getColumn("SPEC_NAME_S").setVisible(range ? 1 : 0);
      productSet.getColumn("SPEC_NAME_E").setVisible(range ? 1 : 0);
      productSet.getColumn("SPEC_NUM_S").setVisible(range ? 1 : 0);
      productSet.getColumn("SPEC_NUM_E").setVisible(range ? 1 : 0);
      // SPEC_SCP_ID is shown in scope and specified modes but hidden in range mode.
      productSet.getColumn("SPEC_SCP_ID").setVisible(scope || specified ? 1 : 0);
      productTable.setDataSet(productSet);
    }
  }

  private class DataSetSpecGrpIdColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Any group change drops the spec scope, because a scope belongs to a single group.
     */
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (!dataSet.isNull("SPEC_SCP_ID")) {
        // Setting null on SPEC_SCP_ID runs its validator, which accepts an empty value without a
        // lookup.
        dataSet.setString("SPEC_SCP_ID", null);
      }
    }

    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      // Spec ids and numbers are cleared only when the group really changes. Setting the same
      // group again keeps them.
      if (variant.getString().equals(dataSet.getString("SPEC_GRP_ID")))
        return;

      // Each cleared spec number runs DataSetSpecNumColumnChangeListener with an empty value,
      // which nulls the matching id column for the numbers the current mode uses.
      dataSet.setBigDecimal("SPEC_ID", null);
      dataSet.setString("SPEC_NUM", null);
      dataSet.setString("SPEC_NUM_S", null);
      dataSet.setString("SPEC_NUM_E", null);
    }
  }

  private class DataSetSpecNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Checks a spec number against the row's group and stores the matching id in SPEC_ID,
     * SPEC_ID_S or SPEC_ID_E. The test below relies on && binding tighter than ||: in specified
     * mode a change to SPEC_NUM_S returns at once, and in range mode a change to SPEC_NUM does.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      // One listener serves SPEC_NUM, SPEC_NUM_S and SPEC_NUM_E. It ignores columns that the
      // current spec mode does not use, and in scope mode it handles all three.
      if (specifiedRadio.isSelected()
          && !column.getColumnName().equals("SPEC_NUM")
          || rangeRadio.isSelected()
          && !(column.getColumnName().equals("SPEC_NUM_S") || column
              .getColumnName().equals("SPEC_NUM_E"))) {
        return;
      }

      if (variant.getString().length() == 0) {
        // The suffix after "SPEC_NUM" picks the target id column. SPEC_NUM gives SPEC_ID, and
        // SPEC_NUM_S gives SPEC_ID_S.
        dataSet.setAssignedNull("SPEC_ID"
            + column.getColumnName().substring("SPEC_NUM".length()));
        return;
      }

      // A spec number is valid only within the row's spec group, so the lookup is on the group and
      // number pair.
      DataRow sgRow = new DataRow(specSet, new String[] { "SPEC_GRP_ID",
          "SPEC_NUM" });
      // Worked example: number "38" in the row's group is located in specSet; the same number
      // under another group does not match, and the error is thrown.
      sgRow.setString("SPEC_GRP_ID", dataSet.getString("SPEC_GRP_ID"));
      sgRow.setString("SPEC_NUM", variant.getString());
      if (!specSet.locate(sgRow, Locate.FIRST))
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault()
            .getCaption("SPEC.SPEC_NUM")));

      // locate moved specSet's cursor to the match, so getBigDecimal reads that row's SPEC_ID.
      // Worked example: a change to SPEC_NUM_E stores it in SPEC_ID_E.
      dataSet.setBigDecimal("SPEC_ID"
          + column.getColumnName().substring("SPEC_NUM".length()), specSet
          .getBigDecimal("SPEC_ID"));
    }
  }

  private class DataSetSpecScpIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      // An empty or blank scope is accepted without any lookup.
      if (variant.isNull() || variant.getString().trim().length() == 0) {
        return;
      }

      // A scope can only be checked against a group, so the group must be set first.
      if (dataSet.getString("SPEC_GRP_ID").length() == 0) {
        throw new ColumnRequiredException(dataSet.getColumn("SPEC_GRP_ID"),
            productTable);
      }

      // A new SpecScope stub is made from the current session on each validation.
      SpecScope specScope = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(SpecScope.class);

      VariantHolder condition = new VariantHolder();
      condition.value = new TransientRecordSet[] { new TransientRecordSet(), null };
      VariantHolder errMsg = new VariantHolder();

      RecordSet selectedSpecScope = null;
      // A false return throws with the service's message; a true return is still checked below for
      // an empty result and for a group match.
      if (specScope.get(variant.getString(), condition, errMsg)) {
        selectedSpecScope = ((RecordSet[]) condition.value)[0];
      }
      else {
        throw new Exception((String) errMsg.value);
      }

      // A scope that is not found, or that belongs to another group, is nulled in the variant
      // before the error is raised.
      if (selectedSpecScope.recordCount() == 0) {
        variant.setAssignedNull();
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_INVALID_OBJECT"),
            DataModel.getDefault().getCaption("PROD_CLS.SPEC_SCP_ID"), variant
                .getString()));
      }

      if (!selectedSpecScope.getRecord(0).getField("SPEC_GRP_ID").getString()
          .equals(dataSet.getString("SPEC_GRP_ID"))) {
        variant.setAssignedNull();
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_INVALID_OBJECT"),
            DataModel.getDefault().getCaption("PROD_CLS.SPEC_SCP_ID"), variant
                .getString()));
      }
    }
  }

  private class DataSetMfrCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Lists owner units of type "PT" and returns the chosen UNIT_CODE; the record is kept for the
     * validator.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      RecordSet result = SysOwnerUnitSelectDialog.select(ProductLoadFrame.this,
          ownerId, "PT", null, false, true);
      if (result != null) {
        mfrRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(mfrRecord.getField("UNIT_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetMfrCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Resolves a manufacturer code into MFR_ID and MFR_NAME before the code is stored.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception {
      if (variant.getString().length() == 0) {
        // An empty code is stored as null, and the related id and name are cleared with it.
        variant.setNull(1);
        dataSet.setAssignedNull("MFR_ID");
        dataSet.setAssignedNull("MFR_NAME");
      }
      else if (variant.getString().equals("*")) {
        // "*" stands for the owner itself: the id and name come from the consumer environment, and
        // the code stays "*".
        dataSet.setBigDecimal("MFR_ID", (BigDecimal) Consumer
            .getDefaultConsumer().getEnv("OWNER_ID"));
        dataSet.setString("MFR_NAME", (String) Consumer.getDefaultConsumer()
            .getEnv("OWNER_NAME"));
      }
      else {
        VariantHolder condition = new VariantHolder();
        condition.value = new TransientRecordSet();
        VariantHolder errMsg = new VariantHolder();

        // A unit picked in the dialog is reused when the code matches. Otherwise it is looked up
        // within the owner with type "PT".
        if (mfrRecord == null
            || !mfrRecord.getField("UNIT_CODE").getString().equals(
                variant.getString())) {
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID");
          try {
            // The lookup is limited to the current owner and unit type "PT".
            if (!SysUnitHelper.get(ownerId, variant.toString(), "PT", true,
                ProductLoadFrame.this, condition, errMsg))
              throw new Exception((String) errMsg.value);

            mfrRecord = ((RecordSet) condition.value).getRecord(0);
            // After a lookup the cell holds the unit's UNIT_NUM rather than the typed text.
            variant.setString(mfrRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception e) {
            // Lookup failures are rethrown tied to the column and table.
            throw new DataAwareException(1004, e.getMessage(), column,
                productTable);
          }
        }

        dataSet.setBigDecimal("MFR_ID", mfrRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("MFR_NAME", mfrRecord.getField("UNIT_NAME")
            .getString());
        // Cleared after use, so the next edit starts without a cached unit.
        mfrRecord = null;
      }
    }
  }

  private class DataSetDsgnUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      // The dialog lists owner units of types "VD;DP" and keeps the picked record for the
      // validator.
      RecordSet result = SysOwnerUnitSelectDialog.select(ProductLoadFrame.this,
          ownerId, "VD;DP", null, false, true);
      if (result != null) {
        Variant variant = new Variant(Variant.STRING);
        dsgnUnitRecord = result.getRecord(0);
        variant.setString(result.getRecord(0).getField("UNIT_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetDsgnUnitCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a design unit code. Unlike the manufacturer, stylist and vendor validators, a code
     * that is not found keeps its text and only clears the id and name.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      if (variant.getString().toString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("DSGN_UNIT_ID");
        dataSet.setAssignedNull("DSGN_UNIT_NAME");
      }
      else {
        if (dsgnUnitRecord == null
            || !dsgnUnitRecord.getField("UNIT_CODE").getString().equals(
                variant.getString())) {
          VariantHolder condition = new VariantHolder();
          condition.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();
          try {
            // Design units are looked up with no owner or type filter. A miss clears the id and
            // name instead of throwing.
            if (SysUnitHelper.get(null, variant.toString(),
                null, true, ProductLoadFrame.this, condition, errMsg)) {
              dsgnUnitRecord = ((RecordSet) condition.value).getRecord(0);
              dataSet.setBigDecimal("DSGN_UNIT_ID", dsgnUnitRecord.getField(
                  "UNIT_ID").getNumber());
              dataSet.setString("DSGN_UNIT_NAME", dsgnUnitRecord.getField(
                  "UNIT_NAME").getString());
              variant.setString(dsgnUnitRecord.getField("UNIT_CODE").getString());
            }
            else {
              dataSet.setAssignedNull("DSGN_UNIT_ID");
              dataSet.setAssignedNull("DSGN_UNIT_NAME");
            }
          }
          catch (Exception e) {
            // Any exception from the lookup is rethrown as a new exception carrying the text in
            // errMsg.
            throw new Exception((String) errMsg.value);
          }
        }
        else {
          // A matching dialog pick is used as is, without a server call.
          dataSet.setBigDecimal("DSGN_UNIT_ID", dsgnUnitRecord.getField(
              "UNIT_ID").getNumber());
          dataSet.setString("DSGN_UNIT_NAME", dsgnUnitRecord.getField(
              "UNIT_NAME").getString());
        }
        dsgnUnitRecord = null;
      }
    }
  }

  private class DataSetStylistCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      // Lists owner personnel of type "EM" and keeps the picked record for the validator.
      RecordSet result = SysOwnerPersonnelSelectDialog.select(
          ProductLoadFrame.this, ownerId, "EM", null, false, false);
      if (result != null) {
        stylistRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(result.getRecord(0).getField("PRSNL_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetStylistCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a stylist code into STYLIST_ID and STYLIST_NAME; an unknown code throws with the
     * lookup's message.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      if (variant.getString().toString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("STYLIST_ID");
        dataSet.setAssignedNull("STYLIST_NAME");
      }
      else {
        if (stylistRecord == null
            || !stylistRecord.getField("PRSNL_CODE").getString().equals(
                variant.getString())) {
          VariantHolder condition = new VariantHolder();
          condition.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();
          // A stylist must be personnel of type "EM" under the current owner.
          if (SysPersonnelHelper.get((BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), variant.toString(),
              "EM", true, ProductLoadFrame.this, condition, errMsg)) {
            stylistRecord = ((RecordSet) condition.value).getRecord(0);
            // The cell then shows the person's PRSNL_NUM, and the name below comes from FULL_NAME.
            variant.setString(stylistRecord.getField("PRSNL_NUM").getString());
          }
          else {
            throw new Exception((String) errMsg.value);
          }
        }
        dataSet.setBigDecimal("STYLIST_ID", stylistRecord.getField("PRSNL_ID")
            .getNumber());
        dataSet.setString("STYLIST_NAME", stylistRecord.getField("FULL_NAME")
            .getString());
        stylistRecord = null;
      }
    }
  }

  private class DataSetVenderCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      // Lists owner units of type "VD" and keeps the picked record for the validator.
      RecordSet result = SysOwnerUnitSelectDialog.select(ProductLoadFrame.this,
          ownerId, "VD", null, false, false);
      if (result != null) {
        venderRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(result.getRecord(0).getField("UNIT_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetVenderCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a vendor code into VENDER_ID and VENDER_NAME; an unknown code throws with the
     * lookup's message.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception, DataSetException {
      if (variant.getString().toString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("VENDER_ID");
        dataSet.setAssignedNull("VENDER_NAME");
      }
      else {
        if (venderRecord == null
            || !venderRecord.getField("UNIT_CODE").getString().equals(
                variant.getString())) {
          VariantHolder condition = new VariantHolder();
          condition.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();
          // A vendor must be a unit of type "VD" under the current owner.
          if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv(
              "OWNER_ID"), variant.toString(), "VD", true,
              ProductLoadFrame.this, condition, errMsg)) {
            venderRecord = ((RecordSet) condition.value).getRecord(0);
            // The cell then shows the unit's UNIT_NUM.
            variant.setString(venderRecord.getField("UNIT_NUM").getString());
          }
          else {
            throw new Exception((String) errMsg.value);
          }
        }
        dataSet.setBigDecimal("VENDER_ID", venderRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("VENDER_NAME", venderRecord.getField("UNIT_NAME")
            .getString());
        venderRecord = null;
      }
    }
  }

  /**
   * Close does not dispose directly; it fires the closing event so the row prompt in
   * ThisInternalFrameListener applies.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Icons are loaded only outside design time, from the workbench button resources on the
      // class path.
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      ProductLoadFrame.this
          .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // New does nothing until the data set is open.
      if (!productSet.isOpen())
        return;
      // insertRow fires the edit listener's inserted defaults before any ditto values are applied.
      productSet.insertRow(false);

      // applyDittoRecord does nothing unless DittoAction has left a snapshot.
      applyDittoRecord();
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes only productSet's current row, without a prompt.
      productSet.deleteRow();
    }
  }

  private class DittoAction extends AbstractAction {
    DittoAction() {
      super(DataModel.getDefault().getCaption("DITTO"), null);
      if (!Beans.isDesignTime())
          putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
              .getResource(
                  "com/jalratro/workbench/resources/buttons/copy.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
    }

      public void actionPerformed(ActionEvent e) {
          // Needs a selected table row; the copied values are those of productSet's current row.
          if (productTable.getSelectedRowCount() <= 0) {
              return;
          }

          // The current row is captured as a record, and NewAction later copies it into a fresh
          // row.
          dittoRecord = new Record(recordFormat);
          // The DataRow covers all productSet columns, so the snapshot holds every value,
          // including ids and codes.
          DataRow activeRow = new DataRow(productSet);
          productSet.getDataRow(activeRow);
          DataSetHelper.saveRowToRecord(activeRow, dittoRecord);

          // Barcodes are cleared so the copy does not repeat the source row's barcodes.
          dittoRecord.getField("INNER_BC").clear();
          dittoRecord.getField("INTL_BC").clear();

          // Clicking New runs insertRow, which fires the insert defaults first. applyDittoRecord
          // then overwrites them with the copied values.
          newButton.doClick();
      }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every row without a prompt.
      productSet.deleteAllRows();
    }
  }

  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
    }

      public void actionPerformed(ActionEvent e) {
          // The shared worker gets a new job. The startup callbacks removed themselves, so this
          // run has only the job and hook set here, plus any cleaner set by the close prompt.
          worker.setWorker(new WireWorker.Worker() {
              public Object work() throws Throwable {
          // An unposted edit is posted first, so it goes through validateRow and is included in
          // the upload.
          if (productSet.isEditing()) {
            productSet.post();
          }

                  // Nothing is sent when no rows exist.
                  if (productSet.getRowCount() <= 0)
                      return null;

            HashMap<String, Object> args = new HashMap<String, Object>();
            // The server is told how to read spec columns. DETAIL matches the specified radio,
            // SCOPE matches scope, and RANGE is the remaining case.
            args.put("SPEC_MODE", (specifiedRadio.isSelected())? "DETAIL":
                (scopeRadio.isSelected())? "SCOPE": "RANGE");

                  VariantHolder errMsg = new VariantHolder();
            RecordSet changes = new RecordSet();
            // The rows go to the server as a RecordSet built from productSet.
            DataSetHelper.saveToRecordSet(productSet, changes, true, null);

                  ProductLoad intf = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                      newStub(ProductLoad.class);
                  // A false result becomes an exception carrying the server's message.
                  if (!intf.generate(args, changes, errMsg)) {
                      throw new Exception((String) errMsg.value);
          }

                  return null;
              }
          });
          worker.setHook(new WireWorker.Hook() {
              public void hook(Object result) {
          // Rows are cleared only after the server reports success. A failure leaves them in place
          // for correction.
          productSet.deleteAllRows();
                  // The table is bound to productSet again after the rows are removed.
                  productTable.setDataSet(productSet);

                  // MSG_DONE is shown once the list has been emptied.
                  JOptionPane.showMessageDialog(ProductLoadFrame.this, DataModel.getDefault().getSentence("MSG_DONE"),
                          ProductLoadFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
              }
          });
          worker.start();
      }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime())
          putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
              .getResource(
                  "com/jalratro/workbench/resources/buttons/import.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
    	// The import is handled entirely by the table's own loadFromFile.
    	productTable.loadFromFile();
    }
  }

}
