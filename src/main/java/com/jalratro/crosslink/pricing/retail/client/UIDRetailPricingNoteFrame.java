/*
 * Edits retail pricing notes whose detail lines each hold one product UID with list, unit,
 * discount and final prices. prepareData() gathers code tables and parameters, prepared() loads
 * them into the lookup data sets, and column listeners then fill product fields from each UID and
 * keep the three prices consistent. Workflow menu actions call the same-named remote method on
 * UIDRetailPricingNote through the background worker, for the current note or each selected note,
 * and reload the results. showRowStatus() enables each action from the progress code, suspended
 * and cancelled flags, and privileges.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.ProductUIDInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPricingNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Fills in the MasterDetailFrame hooks (prepareData, prepared, validateMaster, validateDetail,
 * showRowStatus and others) and uses its masterDataSet, detailDataSet, listTable and worker;
 * master columns come from the UTN model and detail columns from UTN_UID joined with product,
 * class, color and spec columns.
 */
public class UIDRetailPricingNoteFrame extends MasterDetailFrame {
	  private JLabel opTimeLabel;

	  private JdbTextField opTimeField;

	  private JLabel chkTimeLabel;

	  private JdbTextField chkTimeField;

	  private JMenuItem runItem;

	  private JdbTextArea remarksArea;

	  private JScrollPane remarksScrollPane;

	  private JPanel remarksPanel;

	  private JLabel prcRsnLabel;

	  private JLabel execTimeLabel;

	  private JdbComboBox prcRsnCombo;

	  private JdbTextField execTimeField;

	  private JLabel suspendedLabel;

	  private ProductUIDInputPanel uidInputPanel;

	  private JdbLabel progressLabel;

	  private JLabel cancelledLabel;

	  private JLabel oprLabel;

	  private JdbLabel oprNumLabel;

	  private JdbLabel oprNameLabel;

	  private JdbLabel chkrNameLabel;

	  private JLabel chkrLabel;

	  private JdbLabel chkrNumLabel;

	  private JPanel footerEastPanel;

	  private JPanel uidPanel;

	  private JPanel basicPanel;

	  private JPanel fillerPanel;

	  private JLabel tpTypeLabel;

	  private JdbComboBox tpTypeCombo;

	  private JLabel extrLabel;

	  private JdbLabel extrNumLabel;

	  private JdbLabel extrNameLabel;

	  private JdbDatePicker expdDatePicker;

	  private JLabel expdLabel;

	  private JdbDatePicker effDatePicker;

	  private JLabel effLabel;

	  private JdbTextField docDateField;

	  private JLabel docDateLabel;

	  private JdbTextField utnNumField;

	  private JLabel utnNumLabel;

	  private JMenuItem confirmItem;

	  private JMenuItem redoItem;

	  private JMenuItem checkItem;

	  private JMenuItem uncheckItem;

	  private JMenuItem suspendItem;

	  private JMenuItem abolishItem;

	  private JMenuItem resumeItem;

	  private JPanel footerWestPanel;

	  /**
	   * This and the six data sets below back the pick lists defined in initComponents(); each
	   * stays empty until prepared() loads it, and booleanDataSet is shared by every flag
	   * description column in both master and detail.
	   */
	  private StorageDataSet tpTypeDataSet;

	  private StorageDataSet progressDataSet;

	  private StorageDataSet booleanDataSet;

	  private StorageDataSet prcRsnDataSet;

	  private StorageDataSet colorDataSet;

	  private StorageDataSet specDataSet;

	  private StorageDataSet editionDataSet;

	  /**
	   * Toggles the visibility of uidInputPanel through DetailAssisInputCheckItemListener; it sits
	   * on the detail toolbar.
	   */
	  private JCheckBox assistanceCheckBox;

	  /**
	   * Raw value of the PRODUCT_UID_STOCK_ADOPTED parameter read in prepareData();
	   * validateDetail() rejects every detail line unless BoolStr reads this value as true.
	   */
	  private String uidStockAdopted;

	  /**
	   * Name of the price column recalcPrice() is currently writing from, or null when idle; while
	   * it is set, the column-change events fired by recalcPrice's own writes return at once
	   * instead of recursing.
	   */
	  private String updatingColumnName = null;

	  /**
	   * Product record handed from the UID input panel to the PROD_UID column listener; when its
	   * PROD_UID equals the new UID the listener fills the line from it without a server call, and
	   * the listener resets it to null afterwards in every case.
	   */
	  private Record currentProductRecord = null;

	  /**
	   * Formula for UTN read in prepareData() and later applied to the detail data set by
	   * DocProductClassColumnsExtender.extend() in prepared().
	   */
	  private String formula;

	  /**
	   * Length in days of the default document-date filter; it stays -1 when the parameter is
	   * missing or not an integer, and initializeFilter() only acts when the value is above zero.
	   */
	  private int defaultDays = -1;

	  /**
	   * One shared instance per workflow action; runAction() picks the remote method by the
	   * action's class, and showStatus() and showRowStatus() set each one's enabled state.
	   */
	  private ConfirmAction confirmAction = new ConfirmAction();

	  private RedoAction redoAction = new RedoAction();

	  private CheckAction checkAction = new CheckAction();

	  private UncheckAction uncheckAction = new UncheckAction();

	  private SuspendAction suspendAction = new SuspendAction();

	  private ResumeAction resumeAction = new ResumeAction();

	  private AbolishAction abolishAction = new AbolishAction();

	  private ExecuteAction executeAction = new ExecuteAction();

	  /**
	   * Builds the components first, then wires the listeners that need the data sets and panels
	   * created there; a failure inside initComponents() is only printed and construction carries
	   * on.
	   */
	  public UIDRetailPricingNoteFrame() {
	    this.setBounds(0, 0, 740, 516);
	    try {
	      this.initComponents();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }

	    // pack() resizes the frame to its preferred layout size, replacing the bounds set above.
	    pack();

	    // Every new master row gets its UNIT_ID and a default TP_TYPE from this listener.
	    masterDataSet.addEditListener(new MasterDataSetEditListener());

	    // UID 输入面板
	    uidInputPanel.listener = new ProductUIDInputListener() {
	      public void input(RecordSet data) {
	        // Input is ignored while the detail table is not editable.
	        if (!detailTable.isEditable())
	          return;

	        // Commits the line being edited before any new rows are inserted.
	        detailDataSet.post();

	        for (int i = 0; i < data.recordCount(); i++) {
	          // Set before PROD_UID is written so the PROD_UID listener finds a matching record
	          // and fills the product columns, including LST_PRICE, from it without asking the
	          // server.
	          currentProductRecord = data.getRecord(i);

	          detailDataSet.insertRow(false);
	          detailDataSet.setString("PROD_UID",currentProductRecord.getField("PROD_UID").getString());
	          // UNIT_PRICE copies the LST_PRICE just filled by the listener; its change triggers
	          // recalcPrice(), which nulls FNL_PRICE if DISC_RATE is still null. Setting DISC_RATE
	          // to 1 next gives FNL_PRICE equal to the unit price, e.g. 59.9 becomes 59.9000.
	          detailDataSet.setBigDecimal("UNIT_PRICE",detailDataSet.getBigDecimal("LST_PRICE"));
	          detailDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
	          detailDataSet.post();
	        }
	      }
	    };
	    // Hands the input panel a validator bound to the PROD_UID column of the detail data set.
	    uidInputPanel.uidValidator = new ProductUIDDataSetValidator(detailDataSet,
	        "PROD_UID");
	  }

	  /**
	   * Defines the master and detail columns, opens both data sets, and builds the header fields,
	   * the Basic and Remarks tabs, the workflow menu, the footer and the hidden UID panel; code
	   * columns are hidden and shown through paired description columns whose pick lists read the
	   * lookup data sets.
	   */
	  private void initComponents() throws java.lang.Exception {
	    booleanDataSet = new com.borland.dx.dataset.StorageDataSet();
	    tpTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
	    progressDataSet = new com.borland.dx.dataset.StorageDataSet();
	    prcRsnDataSet = new com.borland.dx.dataset.StorageDataSet();
	    colorDataSet = new com.borland.dx.dataset.StorageDataSet();
	    specDataSet = new com.borland.dx.dataset.StorageDataSet();
	    editionDataSet = new com.borland.dx.dataset.StorageDataSet();
	    com.borland.dx.dataset.Column unitIdColumn = new com.borland.dx.dataset.Column();
	    unitIdColumn.setVisible(0);
	    unitIdColumn.setModel("UTN.UNIT_ID");
	    com.borland.dx.dataset.Column utnNumColumn = new com.borland.dx.dataset.Column();
	    utnNumColumn.setModel("UTN.UTN_NUM");
	    com.borland.dx.dataset.Column docDateColumn = new com.borland.dx.dataset.Column();
	    docDateColumn.setModel("UTN.DOC_DATE");
	    com.borland.dx.dataset.Column tpTypeColumn = new com.borland.dx.dataset.Column();
	    tpTypeColumn.setVisible(0);
	    tpTypeColumn.setModel("UTN.TP_TYPE");
	    com.borland.dx.dataset.Column tpTypeDescColumn = new com.borland.dx.dataset.Column();
	    // The pick list matches TP_TYPE against CODE in tpTypeDataSet and shows DESCRIPTION;
	    // choosing a description writes the matching CODE back into TP_TYPE. The PRC_RSN,
	    // EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED, EDITION and SPEC_OFR description columns
	    // follow the same pattern.
	    tpTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(tpTypeDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "TP_TYPE" },
	        "DESCRIPTION", true));
	    tpTypeDescColumn.setModel("SYS_CODE_DESC.TP_TYPE_DESC");
	    com.borland.dx.dataset.Column prcRsnColumn = new com.borland.dx.dataset.Column();
	    prcRsnColumn.setVisible(0);
	    prcRsnColumn.setModel("UTN.PRC_RSN");
	    com.borland.dx.dataset.Column prcRsnDescColumn = new com.borland.dx.dataset.Column();
	    prcRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(prcRsnDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PRC_RSN" },
	        "DESCRIPTION", true));
	    prcRsnDescColumn.setModel("SYS_CODE_DESC.PRC_RSN_DESC");
	    com.borland.dx.dataset.Column effDateColumn = new com.borland.dx.dataset.Column();
	    effDateColumn.setModel("UTN.EFF_DATE");
	    com.borland.dx.dataset.Column expdDateColumn = new com.borland.dx.dataset.Column();
	    expdDateColumn.setModel("UTN.EXPD_DATE");
	    com.borland.dx.dataset.Column oprIdColumn = new com.borland.dx.dataset.Column();
	    oprIdColumn.setVisible(0);
	    oprIdColumn.setModel("UTN.OPR_ID");
	    com.borland.dx.dataset.Column oprNumColumn = new com.borland.dx.dataset.Column();
	    oprNumColumn.setModel("OPR.OPR_NUM");
	    com.borland.dx.dataset.Column oprNameColumn = new com.borland.dx.dataset.Column();
	    oprNameColumn.setModel("OPR.OPR_NAME");
	    com.borland.dx.dataset.Column opTimeColumn = new com.borland.dx.dataset.Column();
	    opTimeColumn.setModel("UTN.OP_TIME");
	    com.borland.dx.dataset.Column chkrIdColumn = new com.borland.dx.dataset.Column();
	    chkrIdColumn.setVisible(0);
	    chkrIdColumn.setModel("UTN.CHKR_ID");
	    com.borland.dx.dataset.Column chkrNumColumn = new com.borland.dx.dataset.Column();
	    chkrNumColumn.setModel("CHKR.CHKR_NUM");
	    com.borland.dx.dataset.Column chkrNameColumn = new com.borland.dx.dataset.Column();
	    chkrNameColumn.setModel("CHKR.CHKR_NAME");
	    com.borland.dx.dataset.Column chkTimeColumn = new com.borland.dx.dataset.Column();
	    chkTimeColumn.setModel("UTN.CHK_TIME");
	    com.borland.dx.dataset.Column extrIdColumn = new com.borland.dx.dataset.Column();
	    extrIdColumn.setVisible(0);
	    extrIdColumn.setModel("UTN.EXTR_ID");
	    com.borland.dx.dataset.Column extrNumColumn = new com.borland.dx.dataset.Column();
	    extrNumColumn.setModel("EXTR.EXTR_NUM");
	    com.borland.dx.dataset.Column extrNameColumn = new com.borland.dx.dataset.Column();
	    extrNameColumn.setModel("EXTR.EXTR_NAME");
	    com.borland.dx.dataset.Column execTimeColumn = new com.borland.dx.dataset.Column();
	    execTimeColumn.setModel("UTN.EXEC_TIME");
	    com.borland.dx.dataset.Column effectiveColumn = new com.borland.dx.dataset.Column();
	    effectiveColumn.setVisible(0);
	    effectiveColumn.setModel("UTN.EFFECTIVE");
	    com.borland.dx.dataset.Column effectiveDescColumn = new com.borland.dx.dataset.Column();
	    // EFFECTIVE, SUSPENDED and CANCELLED all share booleanDataSet, so one code table supplies
	    // every yes/no description.
	    effectiveDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
	        "DESCRIPTION", true));
	    effectiveDescColumn.setCalcType(3);
	    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
	    com.borland.dx.dataset.Column progressColumn = new com.borland.dx.dataset.Column();
	    progressColumn.setVisible(0);
	    progressColumn.setModel("UTN.PROGRESS");
	    com.borland.dx.dataset.Column progressDescColumn = new com.borland.dx.dataset.Column();
	    progressDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(progressDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
	        "DESCRIPTION", true));
	    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
	    com.borland.dx.dataset.Column suspendedColumn = new com.borland.dx.dataset.Column();
	    suspendedColumn.setVisible(0);
	    suspendedColumn.setModel("UTN.SUSPENDED");
	    com.borland.dx.dataset.Column suspendedDescColumn = new com.borland.dx.dataset.Column();
	    suspendedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
	        "DESCRIPTION", true));
	    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
	    com.borland.dx.dataset.Column cancelledColumn = new com.borland.dx.dataset.Column();
	    cancelledColumn.setVisible(0);
	    cancelledColumn.setModel("UTN.CANCELLED");
	    com.borland.dx.dataset.Column cancelledDescColumn = new com.borland.dx.dataset.Column();
	    cancelledDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
	        "DESCRIPTION", true));
	    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
	    com.borland.dx.dataset.Column remarksColumn = new com.borland.dx.dataset.Column();
	    remarksColumn.setModel("UTN.REMARKS");
	    // Column order here sets the master data set's layout; widgets later bind by the short
	    // names UTN_NUM, DOC_DATE, OPR_NUM and so on.
	    this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { unitIdColumn, utnNumColumn,
	        docDateColumn, tpTypeColumn, tpTypeDescColumn, prcRsnColumn, prcRsnDescColumn, effDateColumn,
	        expdDateColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn,
	        chkrNumColumn, chkrNameColumn, chkTimeColumn, extrIdColumn, extrNumColumn, extrNameColumn,
	        execTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn,
	        suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn });
	    this.masterDataSet.open();
	    com.borland.dx.dataset.Column prodUidColumn = new com.borland.dx.dataset.Column();
	    prodUidColumn.setModel("UTN_UID.PROD_UID");
	    // Writing or clearing PROD_UID drives all product columns of the line through this
	    // listener.
	    prodUidColumn.addColumnChangeListener(new DetailDataSetProdUIDColumnChangeListener());
	    com.borland.dx.dataset.Column prodIdColumn = new com.borland.dx.dataset.Column();
	    prodIdColumn.setVisible(0);
	    prodIdColumn.setModel("UTN_UID.PROD_ID");
	    com.borland.dx.dataset.Column prodCodeColumn = new com.borland.dx.dataset.Column();
	    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
	    // Product code, class and name are read-only here because they are filled from the UID
	    // rather than typed.
	    prodCodeColumn.setEditable(false);
	    com.borland.dx.dataset.Column prodClsIdColumn = new com.borland.dx.dataset.Column();
	    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
	    prodClsIdColumn.setVisible(0);
	    com.borland.dx.dataset.Column prodClsCodeColumn = new com.borland.dx.dataset.Column();
	    prodClsCodeColumn.setEditable(false);
	    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
	    com.borland.dx.dataset.Column prodNameColumn = new com.borland.dx.dataset.Column();
	    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
	    prodNameColumn.setEditable(false);
	    com.borland.dx.dataset.Column qtyDigitColumn = new com.borland.dx.dataset.Column();
	    qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
	    qtyDigitColumn.setVisible(0);
	    com.borland.dx.dataset.Column colorIdColumn = new com.borland.dx.dataset.Column();
	    colorIdColumn.setModel("PRODUCT.COLOR_ID");
	    colorIdColumn.setVisible(0);
	    com.borland.dx.dataset.Column colorCodeColumn = new com.borland.dx.dataset.Column();
	    colorCodeColumn.setModel("COLOR.COLOR_CODE");
	    colorCodeColumn.setEditable(false);
	    // Color and spec columns resolve COLOR_ID and SPEC_ID through colorDataSet and
	    // specDataSet, which prepared() loads from ColorHelper and SpecHelper.
	    colorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
	        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
	        "COLOR_CODE", true));
	    colorCodeColumn.setVisible(0);
	    com.borland.dx.dataset.Column colorNameColumn = new com.borland.dx.dataset.Column();
	    colorNameColumn.setModel("COLOR.COLOR_NAME");
	    colorNameColumn.setEditable(false);
	    colorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet,
	        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
	        "COLOR_NAME", true));
	    com.borland.dx.dataset.Column specIdColumn = new com.borland.dx.dataset.Column();
	    specIdColumn.setModel("PRODUCT.SPEC_ID");
	    specIdColumn.setVisible(0);
	    com.borland.dx.dataset.Column specCodeColumn = new com.borland.dx.dataset.Column();
	    specCodeColumn.setModel("SPEC.SPEC_CODE");
	    specCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
	        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
	        "SPEC_CODE", true));
	    specCodeColumn.setVisible(0);
	    com.borland.dx.dataset.Column specNumColumn = new com.borland.dx.dataset.Column();
	    specNumColumn.setModel("SPEC.SPEC_NUM");
	    specNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
	        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
	        "SPEC_NUM", true));
	    specNumColumn.setVisible(0);
	    com.borland.dx.dataset.Column specNameColumn = new com.borland.dx.dataset.Column();
	    specNameColumn.setModel("SPEC.SPEC_NAME");
	    specNameColumn.setEditable(false);
	    specNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
	        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
	        "SPEC_NAME", true));
	    com.borland.dx.dataset.Column editionColumn = new com.borland.dx.dataset.Column();
	    editionColumn.setModel("PROD_CLS.EDITION");
	    editionColumn.setVisible(0);
	    com.borland.dx.dataset.Column editionDescColumn = new com.borland.dx.dataset.Column();
	    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
	    editionDescColumn.setEditable(false);
	    editionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
	        "DESCRIPTION", true));
	    editionDescColumn.setVisible(0);
	    com.borland.dx.dataset.Column lineNumColumn = new com.borland.dx.dataset.Column();
	    lineNumColumn.setVisible(0);
	    lineNumColumn.setModel("UTN_UID.LINE_NUM");
	    com.borland.dx.dataset.Column maxLineNumColumn = new com.borland.dx.dataset.Column();
	    maxLineNumColumn.setVisible(0);
	    maxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
	        new com.borland.dx.dataset.MaxAggOperator()));
	    maxLineNumColumn.setCalcType(2);
	    maxLineNumColumn.setModel("UTN_UID.LINE_NUM");
	    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
	    com.borland.dx.dataset.Column lstPriceColumn = new com.borland.dx.dataset.Column();
	    lstPriceColumn.setModel("PROD_CLS.LST_PRICE");
	    lstPriceColumn.setEditable(false);
	    // UNIT_PRICE, DISC_RATE and FNL_PRICE each call recalcPrice() after a change, so editing
	    // any one updates the others; DISC_RATE and FNL_PRICE also check upper limits before a
	    // value is stored.
	    com.borland.dx.dataset.Column unitPriceColumn = new com.borland.dx.dataset.Column();
	    unitPriceColumn.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
	    unitPriceColumn.setModel("UTN_UID.UNIT_PRICE");
	    com.borland.dx.dataset.Column discRateColumn = new com.borland.dx.dataset.Column();
	    discRateColumn.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
	    discRateColumn.setModel("UTN_UID.DISC_RATE");
	    com.borland.dx.dataset.Column fnlPriceColumn = new com.borland.dx.dataset.Column();
	    fnlPriceColumn.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
	    fnlPriceColumn.setModel("UTN_UID.FNL_PRICE");
	    com.borland.dx.dataset.Column specOfrColumn = new com.borland.dx.dataset.Column();
	    specOfrColumn.setVisible(0);
	    specOfrColumn.setModel("UTN_UID.SPEC_OFR");
	    com.borland.dx.dataset.Column specOfrDescColumn = new com.borland.dx.dataset.Column();
	    specOfrDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet,
	        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SPEC_OFR" },
	        "DESCRIPTION", true));
	    specOfrDescColumn.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
	    com.borland.dx.dataset.Column detailRemarksColumn = new com.borland.dx.dataset.Column();
	    detailRemarksColumn.setModel("UTN_UID.REMARKS");
	    this.detailDataSet.setColumns(new com.borland.dx.dataset.Column[] { prodUidColumn, prodIdColumn,
	        prodCodeColumn, prodClsIdColumn, prodClsCodeColumn, lineNumColumn, maxLineNumColumn,
	        prodNameColumn, qtyDigitColumn, colorIdColumn, colorCodeColumn, colorNameColumn, specIdColumn,
	        specCodeColumn, specNumColumn, specNameColumn, editionColumn, editionDescColumn,
	        lstPriceColumn, unitPriceColumn, discRateColumn, fnlPriceColumn, specOfrColumn,
	        specOfrDescColumn, detailRemarksColumn });
	    this.detailDataSet.open();
	    this.setTitle(DataModel.getDefault().getCaption("UTN"));
	    this.formPane.setResizeWeight(0.0);
	    // Rows 1 and 3 and columns 0, 3, 6 and 9 are 5-pixel spacers; fields sit in rows 0 and 2
	    // as label and field pairs in columns 1-2, 4-5 and 7-8.
	    GridBagLayout mainPanelGridBagLayout = new GridBagLayout();
	    mainPanelGridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
	    mainPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
	    this.masterPanel.setLayout(mainPanelGridBagLayout);
	    // Pane sizes scale with the table row height: at 20 pixels the list pane asks for 200 by
	    // 200 and the detail pane for 500 by 260.
	    this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 10,
	        this.listTable.getRowHeight() * 10));
	    this.detailTablePane.setPreferredSize(new java.awt.Dimension(
	        this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
	    this.assistanceCheckBox = new JCheckBox();
	    this.assistanceCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
	    this.assistanceCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
	    this.detailToolBar.add(this.assistanceCheckBox);
	    {
	      utnNumLabel = new JLabel();
	      utnNumLabel.setText(DataModel.getDefault().getLabel("UTN.UTN_NUM"));
	      this.masterPanel.add(utnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      utnNumField = new JdbTextField();
	      // The note number field starts read-only; prepareData() registers it in masterComponents
	      // with the DOC_NUMBER_EDITABLE setting looked up for UTN.
	      utnNumField.setEditable(false);
	      utnNumField.setColumns(8);
	      utnNumField.setDataSet(masterDataSet);
	      utnNumField.setColumnName("UTN_NUM");
	      this.masterPanel.add(utnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      docDateLabel = new JLabel();
	      docDateLabel.setText(DataModel.getDefault().getLabel("UTN.DOC_DATE"));
	      this.masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      docDateField = new JdbTextField();
	      docDateField.setEditable(false);
	      docDateField.setColumns(10);
	      docDateField.setDataSet(this.masterDataSet);
	      docDateField.setColumnName("DOC_DATE");
	      this.masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      tpTypeLabel = new JLabel();
	      tpTypeLabel.setForeground(SystemColor.activeCaption);
	      tpTypeLabel.setText(DataModel.getDefault().getLabel("UTP.TP_TYPE"));
	      this.masterPanel.add(tpTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      tpTypeCombo = new JdbComboBox();
	      tpTypeCombo.setDataSet(this.masterDataSet);
	      tpTypeCombo.setColumnName("TP_TYPE_DESC");
	      // Sizes the combo to fit eight characters instead of its widest description.
	      tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
	      this.masterPanel.add(tpTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      effLabel = new JLabel();
	      effLabel.setText(DataModel.getDefault().getLabel("UTN.EFF_DATE"));
	      masterPanel.add(effLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      effDatePicker = new JdbDatePicker();
	      effDatePicker.setDataSet(masterDataSet);
	      effDatePicker.setColumnName("EFF_DATE");
	      masterPanel.add(effDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      expdLabel = new JLabel();
	      expdLabel.setText(DataModel.getDefault().getLabel("UTN.EXPD_DATE"));
	      masterPanel.add(expdLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      expdDatePicker = new JdbDatePicker();
	      expdDatePicker.setDataSet(masterDataSet);
	      expdDatePicker.setColumnName("EXPD_DATE");
	      masterPanel.add(expdDatePicker, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      // The Basic tab uses the same spacer scheme, with reason and times in row 1 and
	      // execution time in row 3.
	      this.basicPanel = new JPanel();
	      GridBagLayout basicPanelGridBagLayout = new GridBagLayout();
	      basicPanelGridBagLayout.rowHeights = new int[] { 5, 0, 5 };
	      basicPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
	      basicPanel.setLayout(basicPanelGridBagLayout);
	      detailPane.addTab(DataModel.getDefault().getCaption("BASIC"), null, basicPanel, null);
	    }
	    {
	      prcRsnLabel = new JLabel();
	      prcRsnLabel.setText(DataModel.getDefault().getLabel("UTN.PRC_RSN"));
	      basicPanel.add(prcRsnLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      prcRsnCombo = new JdbComboBox();
	      prcRsnCombo.setDataSet(masterDataSet);
	      prcRsnCombo.setColumnName("PRC_RSN_DESC");
	      basicPanel.add(prcRsnCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      opTimeLabel = new JLabel();
	      opTimeLabel.setText(DataModel.getDefault().getLabel("UTN.OP_TIME"));
	      basicPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      opTimeField = new JdbTextField();
	      opTimeField.setDataSet(masterDataSet);
	      opTimeField.setColumnName("OP_TIME");
	      opTimeField.setEditable(false);
	      opTimeField.setColumns(10);
	      basicPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      chkTimeLabel = new JLabel();
	      chkTimeLabel.setText(DataModel.getDefault().getLabel("UTN.CHK_TIME"));
	      basicPanel.add(chkTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      chkTimeField = new JdbTextField();
	      chkTimeField.setDataSet(masterDataSet);
	      chkTimeField.setColumns(10);
	      chkTimeField.setEditable(false);
	      chkTimeField.setColumnName("CHK_TIME");
	      basicPanel.add(chkTimeField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      execTimeLabel = new JLabel();
	      execTimeLabel.setText(DataModel.getDefault().getLabel("UTN.EXEC_TIME"));
	      basicPanel.add(execTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
	          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      execTimeField = new JdbTextField();
	      execTimeField.setDataSet(masterDataSet);
	      execTimeField.setEditable(false);
	      execTimeField.setColumnName("EXEC_TIME");
	      basicPanel.add(execTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      // The filler spans all ten columns with full weight both ways and takes the spare space,
	      // keeping the fields at the top of the tab.
	      fillerPanel = new JPanel();
	      basicPanel.add(fillerPanel, new GridBagConstraints(0, 4, 10, 1, 1.0, 1.0,
	          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      remarksPanel = new JPanel();
	      remarksPanel.setLayout(new BorderLayout());
	      detailPane
	          .addTab(DataModel.getDefault().getCaption("UTN.REMARKS"), null, remarksPanel, null);
	    }
	    {
	      remarksScrollPane = new JScrollPane();
	      remarksPanel.add(remarksScrollPane);
	      {
	        remarksArea = new JdbTextArea();
	        remarksArea.setColumnName("REMARKS");
	        remarksArea.setDataSet(masterDataSet);
	        remarksScrollPane.setViewportView(remarksArea);
	      }
	    }
	    {
	      // Each menu item is driven by its action, which carries the enabled state set by
	      // showStatus() and showRowStatus(); setAction takes over the action's name, built from
	      // the same caption.
	      confirmItem = new JMenuItem();
	      confirmItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
	      confirmItem.setAction(this.confirmAction);
	      extOpMenu.add(confirmItem);
	    }
	    {
	      redoItem = new JMenuItem();
	      redoItem.setText(DataModel.getDefault().getCaption("REDO"));
	      redoItem.setAction(this.redoAction);
	      extOpMenu.add(redoItem);
	    }
	    // Separators group the menu into confirm and redo, check and uncheck, suspend and resume,
	    // abolish, and run.
	    extOpMenu.addSeparator();
	    {
	      checkItem = new JMenuItem();
	      checkItem.setText(DataModel.getDefault().getCaption("CHECK"));
	      checkItem.setAction(this.checkAction);
	      extOpMenu.add(checkItem);
	    }
	    {
	      uncheckItem = new JMenuItem();
	      uncheckItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
	      uncheckItem.setAction(this.uncheckAction);
	      extOpMenu.add(uncheckItem);
	    }
	    extOpMenu.addSeparator();
	    {
	      suspendItem = new JMenuItem();
	      suspendItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
	      suspendItem.setAction(this.suspendAction);
	      extOpMenu.add(suspendItem);
	    }
	    {
	      resumeItem = new JMenuItem();
	      resumeItem.setAction(this.resumeAction);
	      resumeItem.setText(DataModel.getDefault().getCaption("RESUME"));
	      extOpMenu.add(resumeItem);
	    }
	    extOpMenu.addSeparator();
	    {
	      abolishItem = new JMenuItem();
	      abolishItem.setAction(this.abolishAction);
	      abolishItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
	      extOpMenu.add(abolishItem);
	    }
	    extOpMenu.addSeparator();
	    {
	      runItem = new JMenuItem();
	      runItem.setAction(this.executeAction);
	      runItem.setText(DataModel.getDefault().getCaption("RUN"));
	      extOpMenu.add(runItem);
	    }
	    {
	      footerWestPanel = new JPanel();
	      formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
	    }
	    {
	      // The west footer shows the progress description and the red suspended and cancelled
	      // markers, which showRowStatus() shows or hides from the current note's flags.
	      progressLabel = new JdbLabel();
	      footerWestPanel.add(progressLabel);
	      progressLabel.setDataSet(masterDataSet);
	      progressLabel.setColumnName("PROGRESS_DESC");
	    }
	    {
	      suspendedLabel = new JLabel();
	      suspendedLabel.setForeground(SystemColor.RED);
	      footerWestPanel.add(suspendedLabel);
	      suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
	    }
	    {
	      cancelledLabel = new JLabel();
	      cancelledLabel.setForeground(SystemColor.RED);
	      footerWestPanel.add(cancelledLabel);
	      cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
	    }
	    {
	      // OPR, CHKR and EXTR number and name pairs sit in columns 1-2 and 4, 6-7 and 9, 11-12
	      // and 14, with 5-pixel spacers between the groups.
	      footerEastPanel = new JPanel();
	      GridBagLayout footerEastPanelGridBagLayout = new GridBagLayout();
	      footerEastPanelGridBagLayout.rowHeights = new int[] { 5, 0, 5 };
	      footerEastPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5,
	          0, 0, 5, 0, 5 };
	      footerEastPanel.setLayout(footerEastPanelGridBagLayout);
	      formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
	    }
	    {
	      oprLabel = new JLabel();
	      footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
	    }
	    {
	      oprNumLabel = new JdbLabel();
	      oprNumLabel.setDataSet(masterDataSet);
	      oprNumLabel.setColumnName("OPR_NUM");
	      footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      oprNameLabel = new JdbLabel();
	      footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      oprNameLabel.setDataSet(masterDataSet);
	      oprNameLabel.setColumnName("OPR_NAME");
	    }
	    {
	      chkrLabel = new JLabel();
	      footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
	    }
	    {
	      chkrNumLabel = new JdbLabel();
	      chkrNumLabel.setDataSet(masterDataSet);
	      chkrNumLabel.setColumnName("CHKR_NUM");
	      footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      chkrNameLabel = new JdbLabel();
	      footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      chkrNameLabel.setDataSet(masterDataSet);
	      chkrNameLabel.setColumnName("CHKR_NAME");
	    }
	    {
	      extrLabel = new JLabel();
	      footerEastPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
	    }
	    {
	      extrNumLabel = new JdbLabel();
	      extrNumLabel.setDataSet(masterDataSet);
	      extrNumLabel.setColumnName("EXTR_NUM");
	      footerEastPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    }
	    {
	      extrNameLabel = new JdbLabel();
	      footerEastPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
	          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	      extrNameLabel.setDataSet(masterDataSet);
	      extrNameLabel.setColumnName("EXTR_NAME");
	    }
	    {
	      uidPanel = new JPanel();
	      uidPanel.setLayout(new BorderLayout());
	      detailFooterPanel.add(uidPanel, BorderLayout.NORTH);
	    }
	    {
	      // Hidden until the assistance box is ticked; its listener and validator are attached in
	      // the constructor after this method returns.
	      uidInputPanel = new ProductUIDInputPanel();
	      uidPanel.add(uidInputPanel, BorderLayout.SOUTH);
	      uidInputPanel.setVisible(false);
	    }
	  }

	  /**
	   * Runs one workflow action on the background worker: for a single selection it sends the
	   * current note's key, for several it sends each selected note's key in selection order, then
	   * the hook reloads every returned entity into its own master row and refreshes the status.
	   */
	  private void runAction(final Action action) {
	    final int[] selectedRows = this.listTable.getSelectedRows();
	    // Internal row ids stay valid while the cursor moves, so the cursor can be put back on
	    // this note after both the key pass and the reload pass.
	    final long masterRow = this.masterDataSet.getInternalRow();
	    // The array exists only when more than one row is selected. It is filled below, and the
	    // hook reads it later to find each row again by its internal row id.
	    final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length]
	        : null;
	    // One key slot per selected row in batch mode, otherwise a single slot for the current
	    // note.
	    final Object[] keys = new Object[selectedInternalRows != null ? selectedRows.length : 1];

	    // The keys are built here, on the event thread, so the worker never moves the shared
	    // cursor. Each selected row becomes current in turn so buildKey() returns that row's key.
	    if (selectedInternalRows != null) {
	      // masterLoading is saved and restored rather than cleared, so a caller that was already
	      // loading stays in that state; events are off so the cursor moves do not reach data set
	      // listeners.
	      boolean masterLoadingTemp = masterLoading;

	      masterLoading = true;
	      masterDataSet.enableDataSetEvents(false);

	      try {
	        for (int i = 0; i < selectedInternalRows.length; i++) {
	          masterDataSet.goToRow(selectedRows[i]);
	          selectedInternalRows[i] = masterDataSet.getInternalRow();
	          keys[i] = buildKey();
	        }
	      } finally {
	        // The cursor returns to the row that was current before the batch.
	        masterDataSet.goToInternalRow(masterRow);

	        masterLoading = masterLoadingTemp;
	        masterDataSet.enableDataSetEvents(true);
	      }
	    } else {
	      keys[0] = buildKey();
	    }

	    // work() runs away from the event thread and only reads the captured keys and arrays,
	    // never the data sets.
	    worker.setWorker(new WireWorker.Worker() {
	      public Object work() throws java.lang.Throwable {
	        String methodName = "";

	        if (action instanceof ConfirmAction) {
	          methodName = "confirm";
	        } else if (action instanceof RedoAction) {
	          methodName = "redo";
	        } else if (action instanceof CheckAction) {
	          methodName = "check";
	        } else if (action instanceof UncheckAction) {
	          methodName = "uncheck";
	        } else if (action instanceof SuspendAction) {
	          methodName = "suspend";
	        } else if (action instanceof ResumeAction) {
	          methodName = "resume";
	        } else if (action instanceof AbolishAction) {
	          methodName = "abolish";
	        } else if (action instanceof ExecuteAction) {
	          methodName = "execute";
	        }

	        // The method is resolved by reflection with the signature (Object, VariantHolder,
	        // VariantHolder) and must return a Boolean; an action class not listed above leaves
	        // the name empty, and getMethod then throws NoSuchMethodException.
	        Method method = UIDRetailPricingNote.class.getMethod(methodName, new Class[] {
	            Object.class, VariantHolder.class, VariantHolder.class });
	        VariantHolder messageHolder = new VariantHolder();
	        VariantHolder recordSetArrayHolder = new VariantHolder();

	        // A fresh stub on the default consumer's session is made for each run.
	        UIDRetailPricingNote proxy = new RMIProxy(Consumer
	            .getDefaultConsumer().getSession()).newStub(UIDRetailPricingNote.class);

	        // Batch path, with the keys taken before start. The first failure throws a
	        // RemoteException, and rows already processed on the server are not rolled back here.
	        if (selectedInternalRows != null) {
	          // results[i] keeps whatever the holder holds after the call for keys[i].
	          Object[] results = new Object[selectedInternalRows.length];

	          for (int i = 0; i < selectedInternalRows.length; i++) {
	            // Every call gets a new four-slot array with only slot 0 holding an empty
	            // RecordSet, so no note's result can overwrite another's.
	            RecordSet[] recordSets = new RecordSet[4];
	            recordSets[0] = new RecordSet();
	            recordSetArrayHolder.value = recordSets;

	            if (!((Boolean) method.invoke(proxy, new Object[] { keys[i], recordSetArrayHolder,
	                messageHolder })).booleanValue())
	              throw new RemoteException((String) messageHolder.value);

	            results[i] = recordSetArrayHolder.value;
	          }

	          return results;
	        }

	        // Single-note path: the same call with keys[0], and the holder value is passed to the
	        // hook as is.
	        RecordSet[] recordSets = new RecordSet[4];
	        recordSets[0] = new RecordSet();
	        recordSetArrayHolder.value = recordSets;

	        if (!((Boolean) method.invoke(proxy, new Object[] { keys[0], recordSetArrayHolder,
	            messageHolder })).booleanValue())
	          throw new RemoteException((String) messageHolder.value);

	        return recordSetArrayHolder.value;
	      }
	    });

	    worker.setHook(new WireWorker.Hook() {
	      public void hook(Object result) {
	        // The hook removes itself before doing anything, so the shared worker does not carry
	        // it into a later run.
	        worker.setHook(null);

	        // results[i] lines up with selectedInternalRows[i], because work() sends keys[i], which
	        // was taken together with selectedInternalRows[i].
	        if (selectedInternalRows != null) {
	          // Each note is reloaded with the cursor on its own internal row and events off, then
	          // the cursor returns to the note that was current when the action started.
	          boolean masterLoadingTemp = masterLoading;

	          masterLoading = true;
	          masterDataSet.enableDataSetEvents(false);

	          try {

	            for (int i = 0; i < selectedInternalRows.length; i++) {
	              masterDataSet.goToInternalRow(selectedInternalRows[i]);
	              loadEntity((RecordSet[]) ((Object[]) result)[i]);
	            }
	          } finally {
	            masterDataSet.goToInternalRow(masterRow);

	            masterLoading = masterLoadingTemp;
	            masterDataSet.enableDataSetEvents(true);
	          }
	        } else {
	          loadEntity((RecordSet[]) result);
	        }

	        // Refreshes the action states once the reloaded values are in place.
	        showStatus();
	      }
	    });

	    worker.start();
	  }

	  /**
	   * 价格 - 单价、折扣率与最终价相互计算
	   */
	  private void recalcPrice(Column column) {
	    // Returns at once while a recalculation is running, because its own setBigDecimal calls
	    // fire the price column listeners again.
	    if (updatingColumnName != null)
	      return;

	    updatingColumnName = column.getColumnName();

	    try {
	      DataSet ds = column.getDataSet();

	      // An edit to UNIT_PRICE or DISC_RATE derives FNL_PRICE as unit times rate in double
	      // arithmetic, rounded half-up to 4 places: 100 times 0.85 gives 85.0000. If either input
	      // is null the final price is nulled.
	      if (updatingColumnName.equals("UNIT_PRICE") || updatingColumnName.equals("DISC_RATE")) {
	        if (!ds.isNull("UNIT_PRICE") && !ds.isNull("DISC_RATE")) {
	          ds.setBigDecimal("FNL_PRICE",
	              new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue()
	                  * ds.getBigDecimal("DISC_RATE").doubleValue()).setScale(4, BigDecimal.ROUND_HALF_UP));
	        } else {
	          ds.setAssignedNull("FNL_PRICE");
	        }
	      } else if (ds.isNull("FNL_PRICE")) {
	        ds.setAssignedNull("UNIT_PRICE");
	        ds.setAssignedNull("DISC_RATE");
	      } else if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0)
	      {
	        ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
	        ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
	      } else {
	        ds.setBigDecimal("DISC_RATE", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()
	            / ds.getBigDecimal("UNIT_PRICE").doubleValue())
	            .setScale(4, BigDecimal.ROUND_HALF_UP));
	      }
	    } finally {
	      // Cleared in finally so an exception from a setter cannot leave later recalculations
	      // blocked.
	      updatingColumnName = null;
	    }
	  }

	  /**
	   * Each of the four flags comes from its own privilege check, sharing one message holder; the
	   * workflow privileges are checked per note in showRowStatus() instead.
	   */
	  protected void checkPrivileges() throws java.lang.Exception {
	    VariantHolder messageHolder = new VariantHolder();

	    canView = SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_VIEW", Global.UNKNOWN_ID,
	        messageHolder);
	    canInsert = SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_ADD", Global.UNKNOWN_ID,
	        messageHolder);
	    canModify = SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_MODIFY", Global.UNKNOWN_ID,
	        messageHolder);
	    canDelete = SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_DELETE", Global.UNKNOWN_ID,
	        messageHolder);
	  }

	  /**
	   * 状态栏 - 显示状态
	   */
	  @Override
	  protected void showStatus() {

	    super.showStatus();

	    // With no rows and no new row being edited, there is no note to act on, so every workflow
	    // action is disabled after the base status update.
	    if ((masterDataSet.isEditingNewRow() == false) && masterDataSet.isEmpty()) {
	      confirmAction.setEnabled(false);
	      redoAction.setEnabled(false);

	      checkAction.setEnabled(false);
	      uncheckAction.setEnabled(false);

	      suspendAction.setEnabled(false);
	      resumeAction.setEnabled(false);
	      abolishAction.setEnabled(false);

	      executeAction.setEnabled(false);
	    }
	  }

	  /**
	   * 状态栏 - 当前行可修改
	   */
	  @Override
	  protected boolean canModifyRow() {
	    // Only a note in progress PG that is neither suspended nor cancelled can be edited.
	    String progress = masterDataSet.getString("PROGRESS");
	    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
	    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

	    return progress.equals("PG") && !suspended && !cancelled;
	  }

	  /**
	   * 状态栏 - 当前行可删除
	   */
	  protected boolean canDeleteRow() {
	    // Deletion also allows CN notes, under the same suspended and cancelled conditions.
	    String progress = masterDataSet.getString("PROGRESS");
	    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
	    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

	    return (progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled;
	  }

	  /**
	   * Sets the entity class and key columns the base frame works with, then gathers every lookup
	   * and parameter in one pass; the array order here must match the indexes read in prepared().
	   */
	  protected Object prepareData() throws java.lang.Exception {
	    entityClass = UIDRetailPricingNote.class;
	    // A note is identified by UNIT_ID plus UTN_NUM, and a detail line within it by PROD_UID.
	    keyColumns = new String[] { "UNIT_ID", "UTN_NUM" };
	    detailKeyColumns.put(detailDataSet, new String[] { "PROD_UID" });

	    RecordSet[] result = new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
	        SysCodeHelper.getRecordSet("UTN_PROG"), SysCodeHelper.getRecordSet("PRC_RSN"),
	        SysCodeHelper.getRecordSet("TP_TYPE"), SysCodeHelper.getRecordSet("EDITION"),
	        ColorHelper.getRecordSet(), SpecHelper.getRecordSet() };

	    // Read once here and tested for every validated detail line.
	    this.uidStockAdopted = SysParameterHelper.getValue("PRODUCT_UID_STOCK_ADOPTED");

	    // The note number field's entry is the DOC_NUMBER_EDITABLE parameter, parsed as a pattern
	    // table, looked up for UTN and converted by BoolStr.
	    this.masterComponents.put(
	        utnNumField,
	        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
	            .getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "UTN" }, null)));

	    formula = DocProductClassColumnsExtender.getFormula("UTN");

	    // A missing or non-numeric parameter is swallowed and defaultDays keeps -1, which turns
	    // the default date filter off.
	    try {
	      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
	          .intValue();
	    } catch (Exception e) {
	    }

	    return result;
	  }

	  /**
	   * Receives the array built in prepareData(); slots 0 to 4 are the BOOLEAN, UTN_PROG,
	   * PRC_RSN, TP_TYPE and EDITION code tables, slot 5 colors and slot 6 specs.
	   */
	  protected void prepared(Object result) {
	    RecordSet[] data = (RecordSet[]) result;

	    DataSetHelper.loadFromRecordSet(this.booleanDataSet, data[0]);
	    DataSetHelper.loadFromRecordSet(this.progressDataSet, data[1]);
	    DataSetHelper.loadFromRecordSet(this.prcRsnDataSet, data[2]);
	    DataSetHelper.loadFromRecordSet(this.tpTypeDataSet, data[3]);
	    DataSetHelper.loadFromRecordSet(this.editionDataSet, data[4]);
	    DataSetHelper.loadFromRecordSet(this.colorDataSet, data[5]);
	    DataSetHelper.loadFromRecordSet(this.specDataSet, data[6]);

	    // 状态栏
	    this.suspendedLabel.setVisible(false);
	    // This and the suspended marker start hidden until showRowStatus() evaluates a note.
	    this.cancelledLabel.setVisible(false);

	    // The formula is applied only after the lookup sets are loaded.
	    DocProductClassColumnsExtender.extend(formula, detailDataSet, null, null);
	  }

	  /**
	   * Presets the document date range to the last defaultDays days including today: with 7,
	   * TO_DATE is today and FROM_DATE six days earlier. Each bound is set only if the filter has
	   * that column.
	   */
	  protected void initializeFilter(DataSet filterDataSet) {
	    if (defaultDays > 0) {
	      Calendar calendar = Calendar.getInstance();
	      String fieldName = "DOC_DATE#TO_DATE";

	      if (filterDataSet.hasColumn(fieldName) != null) {
	        // TO_DATE is written before the calendar is moved back, so it keeps today's date.
	        filterDataSet.setDate(fieldName, new java.sql.Date(calendar.getTimeInMillis()));
	      }

	      fieldName = "DOC_DATE#FROM_DATE";

	      if (filterDataSet.hasColumn(fieldName) != null) {
	        calendar.add(Calendar.DATE, -(defaultDays - 1));
	        filterDataSet.setDate(fieldName, new java.sql.Date(calendar.getTimeInMillis()));
	      }
	    }
	  }

	  /**
	   * 打印 - 前处理
	   */
	  protected void prepareReport() {
	    // Registers the print of the current note by unit and number; a refusal aborts printing
	    // with the server's message in a RuntimeException.
	    VariantHolder messageHolder = new VariantHolder();

	    if (!DocPrintHelper.register("UTN", masterDataSet.getBigDecimal("UNIT_ID"),
	        masterDataSet.getString("UTN_NUM"), messageHolder)) {
	      throw new RuntimeException((String) messageHolder.value);
	    }
	  }

	  /**
	   * 打印 - 取得数据源
	   */
	  protected Object buildReportDataSource(String reportName) {
	    // The report's detailIndex property counts from 1, so a value of 1 selects
	    // detailDataSets.get(0); a non-numeric value throws NumberFormatException.
	    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("UTN", reportName,
	        "detailIndex")) - 1);
	  }

	  /**
	   * TP_TYPE is the only master field checked here; the exception names the combo box tied to
	   * the missing value.
	   */
	  protected void validateMaster(ReadWriteRow currentRow, ReadRow keyRow) throws java.lang.Exception {
	    if (currentRow.isNull("TP_TYPE"))
	      throw new ColumnRequiredException(currentRow.getColumn("TP_TYPE"), tpTypeCombo);
	  }

	  /**
	   * Checks each detail line in a fixed order: prices and derived defaults, line number,
	   * product and UID presence, the UID parameter and server check, then the shared price check.
	   */
	  protected void validateDetail(DataSet dataSet, ReadWriteRow currentRow, ReadRow keyRow)
	      throws java.lang.Exception {
	    if (dataSet == detailDataSet) {
	      // UNIT_PRICE and FNL_PRICE are required, but a missing DISC_RATE quietly defaults to 1.
	      if (currentRow.isNull("UNIT_PRICE"))
	        throw new ColumnRequiredException(currentRow.getColumn("UNIT_PRICE"), detailTable);

	      if (currentRow.isNull("DISC_RATE"))
	        currentRow.setBigDecimal("DISC_RATE", BigDecimal.ONE);

	      if (currentRow.isNull("FNL_PRICE"))
	        throw new ColumnRequiredException(currentRow.getColumn("FNL_PRICE"), detailTable);

	      // 计算金额
	      recalcPrice(currentRow.getColumn("FNL_PRICE"));

	      // SPEC_OFR defaults to "F" when left unset.
	      if (currentRow.isNull("SPEC_OFR"))
	        currentRow.setString("SPEC_OFR", "F");

	      // 设置行号
	      if (currentRow.isNull("LINE_NUM"))
	        currentRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
	            .add(new BigDecimal(1)));

	      // Empty PROD_CODE or PROD_UID strings are rejected as missing values.
	      if (currentRow.getString("PROD_CODE").length() == 0)
	        throw new ColumnRequiredException(currentRow.getColumn("PROD_CODE"), detailTable);

	      if (currentRow.getString("PROD_UID").length() == 0)
	        throw new ColumnRequiredException(currentRow.getColumn("PROD_UID"), detailTable);

	      // 取得UID
	      String uid = currentRow.getString("PROD_UID");

	      VariantHolder messageHolder = new VariantHolder();
	      VariantHolder resultHolder = new VariantHolder();
	      VariantHolder recordSetHolder = new VariantHolder();
	      recordSetHolder.value = new TransientRecordSet();

	      // A new ProductUIDFile stub is made for each validated line.
	      ProductUIDFile uidFile = new RMIProxy(Consumer.getDefaultConsumer()
	          .getSession()).newStub(ProductUIDFile.class);

	      // When PRODUCT_UID_STOCK_ADOPTED is not true, every line fails here, before the server
	      // is asked about the UID.
	      if (!BoolStr.getBoolean(this.uidStockAdopted)) {
	        throw new Exception(MessageFormat.format(
	            DataModel.getDefault().getSentence("MSG_PRODUCT_IS_NOT_UID_ADOPTED"),
	            DataModel.getDefault().getCaption("UAN_UID.PROD_ID")));
	      }

	      // The server validates the UID; a false return rejects the line with a generic
	      // invalid-field message rather than the server's own text.
	      if (!uidFile.validate(uid, recordSetHolder, resultHolder, messageHolder)) {
	        throw new Exception(MessageFormat.format(
	            DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
	            DataModel.getDefault().getCaption("UAN_UID.PROD_UID")));
	      }

	      // 价格检查
	      DocChecker.validatePrice(currentRow, null);
	    }
	  }

	  /**
	   * Recomputes the eight workflow action states and the suspended and cancelled markers; while
	   * the current note has unsaved changes every action stays disabled.
	   */
	  protected void showRowStatus() {

	    String progress = masterDataSet.getString("PROGRESS");
	    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
	    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

	    // The markers follow the current note even when several rows are selected.
	    suspendedLabel.setVisible(suspended);
	    cancelledLabel.setVisible(cancelled);

	    boolean enableConfirm = false;
	    boolean enableRedo = false;

	    boolean enableCheck = false;
	    boolean enableUncheck = false;

	    boolean enableSuspend = false;
	    boolean enableResume = false;
	    boolean enableAbolish = false;

	    boolean enableExecute = false;

	    VariantHolder messageHolder = new VariantHolder();

	    if (!isModified()) {
	      // With several rows selected, each flag starts true and is ANDed over every row, so an
	      // action is offered only if all selected notes allow it; one PG and one CN note leave
	      // confirm and redo off but abolish on for a privileged user.
	      if (this.listTable.getSelectedRowCount() > 1) {
	        boolean masterLoadingTemp = masterLoading;

	        masterLoading = true;
	        masterDataSet.enableDataSetEvents(false);

	        // The plain row index is kept and restored in finally after the loop has moved the
	        // cursor with events off.
	        int currentRow = masterDataSet.getRow();

	        try {
	          int[] selectedRows = this.listTable.getSelectedRows();

	          enableConfirm = true;
	          enableRedo = true;
	          enableCheck = true;
	          enableUncheck = true;
	          enableSuspend = true;
	          enableResume = true;
	          enableAbolish = true;
	          enableExecute = true;

	          for (int selectedRow : selectedRows) {
	            masterDataSet.goToRow(selectedRow);

	            String myProgress = masterDataSet.getString("PROGRESS");
	            boolean mySuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
	            boolean myCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

	            // Once a flag turns false, && skips the remaining tests for it, including the
	            // privilege call.
	            enableConfirm = enableConfirm
	                && (myProgress.equals("PG") && !mySuspended && !myCancelled && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_CONFIRM", Global.UNKNOWN_ID,
	                        messageHolder));
	            enableRedo = enableRedo
	                && (myProgress.equals("CN") && !mySuspended && !myCancelled && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_REDO", Global.UNKNOWN_ID,
	                        messageHolder));

	            enableCheck = enableCheck
	                && (myProgress.equals("CN") && !mySuspended && !myCancelled && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_CHECK", Global.UNKNOWN_ID,
	                        messageHolder));
	            enableUncheck = enableUncheck
	                && (myProgress.equals("CK") && !mySuspended && !myCancelled && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_UNCHECK", Global.UNKNOWN_ID,
	                        messageHolder));

	            // Suspend is allowed at any progress except EX; resume needs only the suspended
	            // flag and ignores progress.
	            enableSuspend = enableSuspend
	                && (!mySuspended && !myCancelled && !myProgress.equals("EX") && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_SUSPEND", Global.UNKNOWN_ID,
	                        messageHolder));
	            enableResume = enableResume
	                && (mySuspended && !myCancelled && SysUserPaHelper.validate(null,
	                    "UID_RETAIL_PRICING_NOTE_RESUME", Global.UNKNOWN_ID, messageHolder));
	            // Abolish is allowed in PG, CN or CK whether or not the note is suspended.
	            enableAbolish = enableAbolish
	                && (!myCancelled && (myProgress.equals("PG") || myProgress.equals("CN") || myProgress
	                    .equals("CK")) && SysUserPaHelper.validate(null,
	                    "UID_RETAIL_PRICING_NOTE_ABOLISH", Global.UNKNOWN_ID, messageHolder));

	            enableExecute = enableExecute
	                && (myProgress.equals("CK") && !mySuspended && !myCancelled && SysUserPaHelper
	                    .validate(null, "UID_RETAIL_PRICING_NOTE_EXECUTE", Global.UNKNOWN_ID,
	                        messageHolder));
	          }
	        } finally {
	          // The cursor goes back before events are turned on again, so listeners see no net
	          // row change.
	          masterDataSet.goToRow(currentRow);

	          masterDataSet.enableDataSetEvents(true);
	          masterLoading = masterLoadingTemp;
	        }
	      } else {
	        // Single-row path: the same rules applied to the current note's values read at the
	        // top.
	        enableConfirm = progress.equals("PG")
	            && !suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_CONFIRM",
	                Global.UNKNOWN_ID, messageHolder);
	        enableRedo = progress.equals("CN")
	            && !suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_REDO", Global.UNKNOWN_ID,
	                messageHolder);

	        enableCheck = progress.equals("CN")
	            && !suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_CHECK", Global.UNKNOWN_ID,
	                messageHolder);
	        enableUncheck = progress.equals("CK")
	            && !suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_UNCHECK",
	                Global.UNKNOWN_ID, messageHolder);

	        enableSuspend = !suspended
	            && !cancelled
	            && !progress.equals("EX")
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_SUSPEND",
	                Global.UNKNOWN_ID, messageHolder);
	        enableResume = suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_RESUME", Global.UNKNOWN_ID,
	                messageHolder);
	        enableAbolish = !cancelled
	            && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_ABOLISH",
	                Global.UNKNOWN_ID, messageHolder);

	        enableExecute = progress.equals("CK")
	            && !suspended
	            && !cancelled
	            && SysUserPaHelper.validate(null, "UID_RETAIL_PRICING_NOTE_EXECUTE",
	                Global.UNKNOWN_ID, messageHolder);
	      }
	    }

	    // Each action is first set to the opposite state, so AbstractAction always fires a
	    // property change and every bound menu item ends on the computed state.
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

	    executeAction.setEnabled(!enableExecute);
	    executeAction.setEnabled(enableExecute);
	  }

	  /**
	   * OPR_NUM, CHKR_NUM and EXTR_NUM filter conditions get a picker that opens the personnel
	   * dialog for the consumer's OWNER_ID with "US"; several picks give a String array of
	   * PRSNL_NUM values, one pick a single String.
	   */
	  protected void prepareConditions() {
	    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "OPR_NUM", "CHKR_NUM",
	        "EXTR_NUM" }, new ConditionValuePickable() {
	      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
	        Object value = null;

	        String name = item.name;

	        Consumer consumer = Consumer.getDefaultConsumer();

	        BigDecimal ownerId = (BigDecimal) consumer.getEnv("OWNER_ID");
	        RecordSet recordSet = null;

	        if (name.equals("OPR_NUM") || name.equals("CHKR_NUM") || name.equals("EXTR_NUM")) {
	          // A null from the dialog leaves value null, so pick returns false and the holder
	          // keeps its previous value.
	          if ((recordSet = SysOwnerPersonnelSelectDialog.select(UIDRetailPricingNoteFrame.this,
	              ownerId, "US", null, true, true)) != null) {
	            int rowCount = recordSet.recordCount();

	            if (rowCount > 1) {
	              String[] personnelNums = new String[rowCount];

	              for (int i = 0; i < rowCount; i++) {
	                personnelNums[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
	              }

	              value = personnelNums;
	            } else {
	              value = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
	            }
	          }
	        }

	        if (value != null)
	          valueHolder.value = value;

	        return value != null ? true : false;
	      }
	    });
	  }

	  /**
	   * Each action class passes its shared instance to runAction(), whose instanceof chain maps
	   * it to the remote method named after it.
	   */
	  private class ConfirmAction extends AbstractAction {
	    ConfirmAction() {
	      super(DataModel.getDefault().getCaption("CONFIRM"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(confirmAction);
	    }
	  }

	  private class RedoAction extends AbstractAction {
	    RedoAction() {
	      super(DataModel.getDefault().getCaption("REDO"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(redoAction);
	    }
	  }

	  private class CheckAction extends AbstractAction {
	    CheckAction() {
	      super(DataModel.getDefault().getCaption("CHECK"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(checkAction);
	    }
	  }

	  private class UncheckAction extends AbstractAction {
	    UncheckAction() {
	      super(DataModel.getDefault().getCaption("UNCHECK"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(uncheckAction);
	    }
	  }

	  private class SuspendAction extends AbstractAction {
	    SuspendAction() {
	      super(DataModel.getDefault().getCaption("SUSPEND"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(suspendAction);
	    }
	  }

	  private class ResumeAction extends AbstractAction {
	    ResumeAction() {
	      super(DataModel.getDefault().getCaption("RESUME"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(resumeAction);
	    }
	  }

	  private class AbolishAction extends AbstractAction {
	    AbolishAction() {
	      super(DataModel.getDefault().getCaption("ABOLISH"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Abolish alone asks first; any answer other than Yes, including closing the dialog,
	      // cancels without contacting the server.
	      if (JOptionPane.showConfirmDialog(UIDRetailPricingNoteFrame.this, MessageFormat.format(
	          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
	          DataModel.getDefault().getCaption("UTN")), getTitle(),
	          javax.swing.JOptionPane.YES_NO_OPTION,
	          javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
	        return;
	      }

	      runAction(abolishAction);
	    }
	  }

	  /**
	   * Captioned RUN, this action maps to the remote execute method.
	   */
	  private class ExecuteAction extends AbstractAction {
	    ExecuteAction() {
	      super(DataModel.getDefault().getCaption("RUN"), null);
	    }

	    public void actionPerformed(ActionEvent e) {
	      runAction(executeAction);
	    }
	  }

	  /**
	   * Fills each new note's UNIT_ID from the consumer's OWNER_ID environment value.
	   */
	  private class MasterDataSetEditListener extends EditAdapter {
	    public void inserted(DataSet dataSet) {
	      dataSet.setBigDecimal("UNIT_ID", (java.math.BigDecimal) (Consumer.getDefaultConsumer()
	          .getEnv("OWNER_ID")));

	      // TP_TYPE defaults to the first code in tpTypeDataSet, or "PB" when that set is empty;
	      // first() moves the lookup set's own cursor.
	      if (tpTypeDataSet.isEmpty()) {
	        dataSet.setString("TP_TYPE", "PB");
	      } else {
	        tpTypeDataSet.first();
	        dataSet.setString("TP_TYPE", tpTypeDataSet.getString("CODE"));
	      }
	    }
	  }

	  /**
	   * Shows the UID input panel exactly while the assistance box is ticked.
	   */
	  private class DetailAssisInputCheckItemListener implements ItemListener {
	    public void itemStateChanged(ItemEvent e) {
	      uidInputPanel.setVisible(assistanceCheckBox.isSelected());
	    }
	  }

	  /**
	   * Runs in validate, before the new UID is stored, so any exception thrown here rejects the
	   * entered UID.
	   */
	  private class DetailDataSetProdUIDColumnChangeListener extends ColumnChangeAdapter {
	    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      String uid = newValue.getString();

	      // loading stays raised for the product writes below and is dropped in finally, even on
	      // failure.
	      loading = true;

	      try {
	        // Clearing the UID nulls the product columns, UNIT_PRICE and DISC_RATE, but LST_PRICE
	        // keeps its old value.
	        if (uid.length() == 0) {
	          dataSet.setAssignedNull("PROD_ID");
	          dataSet.setAssignedNull("PROD_CLS_ID");
	          dataSet.setAssignedNull("PROD_CLS_CODE");
	          dataSet.setAssignedNull("PROD_CODE");
	          dataSet.setAssignedNull("PROD_NAME");
	          dataSet.setAssignedNull("COLOR_ID");
	          dataSet.setAssignedNull("SPEC_ID");
	          dataSet.setAssignedNull("EDITION");
	          dataSet.setAssignedNull("QTY_DIGIT");
	          dataSet.setAssignedNull("UNIT_PRICE");
	          dataSet.setAssignedNull("DISC_RATE");
	        } else {
	          // A server lookup is made only when no record was handed over or its PROD_UID
	          // differs from the new UID.
	          if (currentProductRecord == null
	              || !currentProductRecord.getField("PROD_UID").getString().equals(uid)) {
	            VariantHolder existedHolder = new VariantHolder();
	            VariantHolder recordSetHolder = new VariantHolder();
	            recordSetHolder.value = new TransientRecordSet();
	            VariantHolder messageHolder = new VariantHolder();

	            ProductUIDFile uidFile = new RMIProxy(Consumer.getDefaultConsumer()
	                .getSession()).newStub(ProductUIDFile.class);

	            // A false return rejects the UID with the server's own message.
	            if (!uidFile.validateEr(null, null, uid, recordSetHolder, existedHolder, messageHolder)) {
	              throw new Exception((String) messageHolder.value);
	            }

	            RecordSet recordSet = (RecordSet) recordSetHolder.value;

	            // Only the first record of the lookup result is used.
	            currentProductRecord = recordSet.getRecord(0);

	            // A UID that does not exist on the server is rejected when the product's
	            // UID_ADOPTED flag is true.
	            if (!((Boolean) existedHolder.value).booleanValue()
	                && BoolStr.getBoolean(currentProductRecord.getField("UID_ADOPTED").getString())) {
	              throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
	                  "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("UTN_UID.PROD_UID")));
	            }
	          }

	          dataSet.setBigDecimal("PROD_ID", currentProductRecord.getField("PROD_ID").getNumber());
	          dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField("PROD_CLS_ID")
	              .getNumber());
	          dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField("PROD_CLS_CODE")
	              .getString());
	          dataSet.setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
	          dataSet.setString("PROD_NAME", currentProductRecord.getField("PROD_NAME").getString());
	          dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord.getField("QTY_DIGIT")
	              .getNumber());
	          dataSet.setBigDecimal("COLOR_ID", currentProductRecord.getField("COLOR_ID").getNumber());
	          dataSet.setBigDecimal("SPEC_ID", currentProductRecord.getField("SPEC_ID").getNumber());
	          dataSet.setString("EDITION", currentProductRecord.getField("EDITION").getString());
	          // LST_PRICE is copied only when present; otherwise the line keeps its previous list
	          // price.
	          if (!currentProductRecord.getField("LST_PRICE").isNull())
	            dataSet.setBigDecimal("LST_PRICE",
	                currentProductRecord.getField("LST_PRICE").getNumber());
	        }
	      } finally {
	        loading = false;
	        // Cleared whether the lookup succeeded or failed, so a handed-over record serves only
	        // one UID write and later typed UIDs go to the server.
	        currentProductRecord = null;
	      }
	    }
	  }

	  /**
	   * UNIT_PRICE changes trigger recalcPrice() after they are stored; the unit price itself has
	   * no limit check.
	   */
	  private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      recalcPrice(column);
	    }
	  }

	  private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      recalcPrice(column);
	    }

	    /**
	     * A DISC_RATE above 1 is rejected before it is stored: 1.05 fails while 1 and null pass.
	     */
	    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      if (!newValue.isNull() && newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
	        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
	            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel.getDefault().getCaption(
	            "UTN_UID.DISC_RATE"), BigDecimal.ONE.toString()));
	      }
	    }
	  }

	  private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
	    public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      recalcPrice(column);
	    }

	    /**
	     * FNL_PRICE may not exceed UNIT_PRICE when both are set: with unit 100, 120 is rejected
	     * and 100 accepted; with no unit price any final price passes.
	     */
	    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      if (!dataSet.isNull("UNIT_PRICE") && !newValue.isNull()
	          && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("UNIT_PRICE")) > 0) {
	        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
	            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel.getDefault().getCaption(
	            "UTN_UID.FNL_PRICE"), DataModel.getDefault().getCaption("UTN_UID.UNIT_PRICE")));
	      }
	    }
	  }
}
