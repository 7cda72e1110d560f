/*
 * Lets a user choose a product sales plan, fetch its plan and actual WS and RT figures from the
 * server, and view them per product grouping with summed totals. On first open, one worker fetches
 * the color, spec, grouping-code and brand lookups and checks a calculate right. Its hook then
 * either closes the frame or loads the pick-list sets and the grouping combo. The plan picker
 * stores its record in currentPsp, which the PSP_NUM validator uses instead of fetching again.
 * Refresh reuses the same worker for the report call and replaces the rows of resultDataSet, while
 * the grouping combo decides which identifying columns show.
 */
package com.jalratro.crosslink.product.assess.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.assess.intf.ProductSalesPlan;
import com.jalratro.crosslink.product.assess.intf.ProductSalesPlanAssess;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 功能说明：销售计划执行评估窗口
 */

public class ProductSalesPlanAssessFrame extends FunctionFrame {
  /**
   * Backs closeButton, whose text is cleared so only the icon shows. Choosing it runs the same
   * closing path as the frame's own close box.
   */
  private CloseAction closeAction = new CloseAction();

  /**
   * Backs refreshButton. Each run checks for a plan number on the event thread and then hands the
   * report call to wireWorker.
   */
  private RefreshAction refreshAction = new RefreshAction();

  private JPanel bottomPanel;

  private JLabel pspNumLabel;

  private JButton refreshButton;

  private JButton closeButton;

  private JToolBar toolBar;

  /**
   * Holds the plan selection UNIT_ID, PSP_NUM and PSP_NAME that pspNumField, pspSearchButton and
   * pspNameField bind to. OptionDataSetPspNumColumnChangeListener writes all three after a number
   * passes validation.
   */
  private StorageDataSet pspDataSet;

  private JdbTextField pspNumField;

  private JPanel centerPanel;

  /**
   * Stays true until the first open's hook has run. internalFrameOpened returns at once when it is
   * false, so the lookups and the permission check load once per frame.
   */
  private boolean firstOpen = true;

  /**
   * Hands a plan record from the picker to the PSP_NUM validator. It is set by customEdit or by
   * the fetch inside validate, and set back to null once validate has copied UNIT_ID, PSP_NUM and
   * PSP_NAME from it.
   */
  private Record currentPsp = null;

  /**
   * One worker serves both the opening lookup load and every refresh. Each use installs its own
   * Worker and Hook before start, and each hook removes itself when it runs.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private JLabel pspNameLabel;

  private JdbTextField pspNameField;

  private JPanel optionPanel;

  private JPanel northPanel;

  private JPanel mainPanel;

  private JLabel prodCodeLabel;

  private JTextField prodCodeField;

  private JPanel resultPanel;

  private TableScrollPane scrollPane;

  private JdbTable resultTable;

  /**
   * Receives the report rows plus the summed T columns. It is display-only, and each refresh
   * empties it before reloading.
   */
  private StorageDataSet resultDataSet;

  private JPanel pspNumPanel;

  private JdbButton pspSearchButton;

  private JPanel prodCodePanel;

  private JButton prodCodeButton;

  private JPanel summaryPanel;

  private JLabel planWsQtyLabel;

  private JdbTextField ttlWsQtyField;

  private JLabel planWsValLabel;

  private JdbTextField ttlWsValField;

  private JLabel actualWsQtyLabel;

  private JdbTextField ttlFinWsQtyField;

  private JLabel actualWsValLabel;

  private JdbTextField ttlWsFinValField;

  /**
   * Lookup sets that applyLookupRecords fills once. The COLOR_, SPEC_ and BRAND_NAME pick-list
   * columns of resultDataSet match ids against them to find their text.
   */
  private StorageDataSet colorDataSet;
  private StorageDataSet brandDataSet;

  private StorageDataSet specDataSet;

  private JLabel groupByLabel;

  /**
   * Holds CodeValue items built from the PROD_GRP_BY codes. The refresh sends the selected item's
   * code, and ProductComboItemListener uses the same code to set column visibility.
   */
  private JComboBox groupByCombo;

  private JLabel planRtQtyLabel;

  private JdbTextField ttlRtQtyField;

  private JLabel planRtValLabel;

  private JdbTextField ttlRtValField;

  private JLabel actualRtValLabel;

  private JdbTextField ttlRtFinValField;

  private JLabel actualRtQtyLabel;

  private JdbTextField ttlRtFinQtyField;

  private JLabel prodCatLabel;

  private JPanel prodCatPanel;

  private JTextField prodCatField;

  private JButton prodCatButton;

  private JPanel filterPanel; 
  

  /**
   * Starts true and is overwritten by checkCalculatePermission inside the opening worker. The
   * opening hook closes the frame instead of applying lookups when it is false.
   */
  private boolean permitted = true;
 
  /**
   * Runs inside the wire worker, off the event thread. It returns the four lookup sets in a fixed
   * order: color, spec, grouping codes, brand. applyLookupRecords reads them by that same index,
   * so both methods must change together.
   */
  private Object fetchLookupRecords() throws Exception {
    final RecordSet[] records = new RecordSet[4];
    records[0] = ColorHelper.getRecordSet();
    records[1] = SpecHelper.getRecordSet();
    // PROD_GRP_BY is the code group that feeds the grouping combo. The same name is the parameter
    // key under which the refresh sends the chosen code.
    records[2] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
    records[3] = BrandHelper.getRecordSet();
    return records;
  }

  /**
   * Runs in the worker hook once the lookups have arrived. The element order of the array must
   * match fetchLookupRecords. Loading colorDataSet, specDataSet and brandDataSet fills the pick
   * lists that resolve the COLOR_ID, SPEC_ID and BRAND_ID columns of the result set.
   */
  private void applyLookupRecords(Object object) {
    // The cast relies on the worker returning the array from fetchLookupRecords unchanged; the
    // opening hook passes its result straight through.
    final RecordSet[] records = (RecordSet[]) object;

    // Loading the color and spec sets lets the pick-list columns COLOR_CODE, COLOR_NAME,
    // SPEC_CODE, SPEC_NUM and SPEC_NAME find their values by COLOR_ID or SPEC_ID, for rows loaded
    // now or later.
    DataSetHelper.loadFromRecordSet(this.colorDataSet, records[0]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, records[1]);
    Vector vec = new Vector();
    // Each grouping code row becomes a CodeValue. The combo shows its description, and the refresh
    // sends its code as PROD_GRP_BY.
    for (int index = 0; index < records[2].recordCount(); index++) {
      vec
          .add(new CodeValue(records[2].getRecord(index).getField("CODE")
              .getString(), records[2].getRecord(index).getField(
              "DESCRIPTION").getString()));
    }
    // A DefaultComboBoxModel built from a non-empty vector already has its first element selected,
    // and installing it does not go through the item listener. That is why the selection is cycled
    // below.
    this.groupByCombo.setModel(new DefaultComboBoxModel(vec));

    DataSetHelper.loadFromRecordSet(brandDataSet,records[3]);
    
    // From here on, letters typed into prodCodeField are held in upper case, the same as
    // prodCatField, which got this kind of document in jbInit.
    this.prodCodeField.setDocument(new DBPlainDocument(
        CharacterCase.upperCase, -1));

    // Reselect the first grouping so the item listener adjusts the columns
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // An empty grouping list leaves the combo without a selection, and nothing is reselected.
        if (ProductSalesPlanAssessFrame.this.groupByCombo.getItemCount() > 0) {
          // Clearing the selection first makes the change to index 0 fire an item event even when
          // index 0 was already selected.
          ProductSalesPlanAssessFrame.this.groupByCombo.setSelectedIndex(-1);
          ProductSalesPlanAssessFrame.this.groupByCombo.setSelectedIndex(0);
        }
      }
    });
  }

  /**
   * Stores the result in permitted. The open hook reads it to close the frame before any lookups
   * are applied.
   */
  private void checkCalculatePermission() throws Exception {
    VariantHolder vh = new VariantHolder();
    // Only the boolean result for PRODUCT_SALES_PLAN_CALCULATE is kept. It runs in the same worker
    // pass as the lookups, after them.
    this.permitted = SysUserPaHelper.validate(null,
        "PRODUCT_SALES_PLAN_CALCULATE", Global.UNKNOWN_ID, vh);
  }

  /**
   * Errors from building the UI are only printed, so the frame still packs and shows.
   */
  public ProductSalesPlanAssessFrame() {
    // pack below resizes the frame to its preferred size, so these bounds fix the origin. The
    // final size comes mainly from the scroll pane's preferred size of 35 by 15 row heights.
    this.setBounds(0, 0, 800, 400);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
    UIHelper.enableHyperlink(this.pspNumLabel, true);
  }

  /**
   * Builds every data set before any widget, so each JdbTextField, JdbButton and JdbTable is bound
   * to an open set. getColumn, the pick lists and the summary fields use the field part of each
   * model string as the column name, for example PROD_CODE from PRODUCT.PROD_CODE. The T columns
   * are the exception, since they set their own name.
   */
  private void jbInit() throws Exception {
    this.brandDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.resultDataSet = new StorageDataSet();

    // The grouping listener never changes the flag on the id columns PROD_ID, PROD_CLS_ID,
    // SPEC_GRP_ID, COLOR_ID, SPEC_ID, PROD_CAT_ID and BRAND_ID, so they keep the value set here.
    // COLOR_ID, SPEC_ID and BRAND_ID also carry the keys the pick-list columns match on.
    Column prodidColumn = new Column();
    prodidColumn.setVisible(0);
    prodidColumn.setModel("PRODUCT.PROD_ID");

    Column prodcodeColumn = new Column();
    // ProductComboItemListener sets the PROD_CODE flag to 1 only for the PRODUCT grouping and to 0
    // for every other listed code.
    prodcodeColumn.setModel("PRODUCT.PROD_CODE");

    Column prodclsidColumn = new Column();
    prodclsidColumn.setVisible(0);
    prodclsidColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodclscodeColumn = new Column();
    prodclscodeColumn.setVisible(0);
    prodclscodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodnameColumn = new Column();
    // PROD_NAME comes straight from the report rows, not from a pick list. Its flag is 1 for the
    // PROD_CLS, PROD_COLOR, PROD_SPEC and PRODUCT groupings.
    prodnameColumn.setModel("PROD_CLS.PROD_NAME");

    Column specgrpidColumn = new Column();
    specgrpidColumn.setVisible(0);
    specgrpidColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column colorIdColumn = new Column();
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PROD_CLS.COLOR_ID");

    // COLOR_CODE is a lookup: the row's COLOR_ID is matched to COLOR_ID in colorDataSet, and that
    // row's COLOR_CODE is used. Its value therefore depends on applyLookupRecords having loaded
    // colorDataSet.
    Column colorCodeColumn = new Column();
    colorCodeColumn.setCalcType(3);
    colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    // COLOR_NAME resolves through colorDataSet by COLOR_ID in the same way. Its flag ends at 1 for
    // the PROD_COLOR and PRODUCT groupings.
    Column colorNameColumn = new Column();
    colorNameColumn.setCalcType(3);
    colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");

    Column specCodeColumn = new Column();

    // SPEC_CODE, SPEC_NUM and SPEC_NAME each take their value from specDataSet by matching
    // SPEC_ID, so the spec set must be loaded before their values can be found.
    specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");

    Column specNumColumn = new Column();
    specNumColumn.setCalcType(3);
    specNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");

    Column specNameColumn = new Column();
    specNameColumn.setCalcType(3);
    specNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    // PROD_CAT_NAME has no pick list, so its text comes only from the report rows. The PROD_CAT
    // branch of the grouping listener is the only one that sets its flag to 1.
    Column prodCatIdColumn = new Column();
    prodCatIdColumn.setVisible(0);
    prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");

    Column prodCatNameColumn = new Column();
    prodCatNameColumn.setVisible(0);
    prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

    Column brandIdColumn = new Column();
    brandIdColumn.setVisible(0);
    brandIdColumn.setModel("BRAND.BRAND_ID");

    // BRAND_NAME resolves through brandDataSet by BRAND_ID. Its flag is 1 in every grouping branch
    // except the PROD_CAT one.
    Column brandNameColumn = new Column();
    brandNameColumn.setVisible(0);
    brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
		    new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
		    new String[] { "BRAND_ID" }, "BRAND_NAME", true));
    brandNameColumn.setModel("BRAND.BRAND_NAME");
    
    // Per-row figures. The summary labels pair them as plan and actual: WS_ and RT_ columns sit
    // under PLAN_VALUE, and the FIN columns under ACTUAL_VALUE.
    Column ttlWsQtyColumn = new Column();
    ttlWsQtyColumn.setModel("PSP_DTL.WS_QTY");

    Column ttlWsValColumn = new Column();
    ttlWsValColumn.setModel("PSP_DTL.WS_VAL");

    Column ttlRtQtyColumn = new Column();
    ttlRtQtyColumn.setModel("PSP_DTL.RT_QTY");

    Column ttlRtValColumn = new Column();
    ttlRtValColumn.setModel("PSP_DTL.RT_VAL");

    Column ttlFinWsQtyColumn = new Column();
    ttlFinWsQtyColumn.setModel("PSP_DTL.WS_FIN_QTY");

    Column ttlFinWsValColumn = new Column();
    ttlFinWsValColumn.setModel("PSP_DTL.WS_FIN_VAL");

    Column ttlFinRtQtyColumn = new Column();
    ttlFinRtQtyColumn.setModel("PSP_DTL.RT_FIN_QTY");

    Column ttlFinRtValColumn = new Column();
    ttlFinRtValColumn.setModel("PSP_DTL.RT_FIN_VAL");

    // REMARKS is loaded from the report rows and is not read anywhere else in this frame.
    Column remarksColumn = new Column();
    remarksColumn.setModel("PSP_DTL.REMARKS");

    // Shares its model with ttlWsQtyColumn but has its own name, TTL_WS_QTY. It sums WS_QTY over
    // every row; the null grouping means one total for the whole set. It is hidden in the table
    // and shown only in the summary panel. The other T columns below follow the same pattern.
    Column ttlWsQtyTColumn = new Column();
    ttlWsQtyTColumn.setModel("PSP_DTL.WS_QTY");
    ttlWsQtyTColumn.setColumnName("TTL_WS_QTY");
    ttlWsQtyTColumn.setAgg(new AggDescriptor(null, "WS_QTY",
        new SumAggOperator()));
    ttlWsQtyTColumn.setCalcType(2);
    ttlWsQtyTColumn.setVisible(0);

    // Each remaining T column sums one figure column under its own TTL_ name, and the summary
    // field bound to that name shows the total. For example, rows with WS_FIN_QTY 3, 5 and 2 give
    // TTL_FIN_WS_QTY 10.
    Column ttlFinWsQtyTColumn = new Column();
    ttlFinWsQtyTColumn.setModel("PSP_DTL.WS_FIN_QTY");
    ttlFinWsQtyTColumn.setColumnName("TTL_FIN_WS_QTY");
    ttlFinWsQtyTColumn.setAgg(new AggDescriptor(null, "WS_FIN_QTY",
        new SumAggOperator()));
    ttlFinWsQtyTColumn.setCalcType(2);
    ttlFinWsQtyTColumn.setVisible(0);

    Column ttlWsValTColumn = new Column();
    ttlWsValTColumn.setModel("PSP_DTL.WS_VAL");
    ttlWsValTColumn.setColumnName("TTL_WS_VAL");
    ttlWsValTColumn.setAgg(new AggDescriptor(null, "WS_VAL",
        new SumAggOperator()));
    ttlWsValTColumn.setCalcType(2);
    ttlWsValTColumn.setVisible(0);

    Column ttlWsFinValTColumn = new Column();
    ttlWsFinValTColumn.setModel("PSP_DTL.WS_FIN_VAL");
    ttlWsFinValTColumn.setColumnName("TTL_WS_FIN_VAL");
    ttlWsFinValTColumn.setAgg(new AggDescriptor(null, "WS_FIN_VAL",
        new SumAggOperator()));
    ttlWsFinValTColumn.setCalcType(2);
    ttlWsFinValTColumn.setVisible(0);

    Column ttlRtQtyTColumn = new Column();
    ttlRtQtyTColumn.setModel("PSP_DTL.RT_QTY");
    ttlRtQtyTColumn.setColumnName("TTL_RT_QTY");
    ttlRtQtyTColumn.setAgg(new AggDescriptor(null, "RT_QTY",
        new SumAggOperator()));
    ttlRtQtyTColumn.setCalcType(2);
    ttlRtQtyTColumn.setVisible(0);

    Column ttlRtFinQtyTColumn = new Column();
    ttlRtFinQtyTColumn.setModel("PSP_DTL.RT_FIN_QTY");
    ttlRtFinQtyTColumn.setColumnName("TTL_RT_FIN_QTY");
    ttlRtFinQtyTColumn.setAgg(new AggDescriptor(null, "RT_FIN_QTY",
        new SumAggOperator()));
    ttlRtFinQtyTColumn.setCalcType(2);
    ttlRtFinQtyTColumn.setVisible(0);

    Column ttlRtValTColumn = new Column();
    ttlRtValTColumn.setModel("PSP_DTL.RT_VAL");
    ttlRtValTColumn.setColumnName("TTL_RT_VAL");
    ttlRtValTColumn.setAgg(new AggDescriptor(null, "RT_VAL",
        new SumAggOperator()));
    ttlRtValTColumn.setCalcType(2);
    ttlRtValTColumn.setVisible(0);

    Column ttlRtFinValTColumn = new Column();
    ttlRtFinValTColumn.setModel("PSP_DTL.RT_FIN_VAL");
    ttlRtFinValTColumn.setColumnName("TTL_RT_FIN_VAL");
    ttlRtFinValTColumn.setAgg(new AggDescriptor(null, "RT_FIN_VAL",
        new SumAggOperator()));
    ttlRtFinValTColumn.setCalcType(2);
    ttlRtFinValTColumn.setVisible(0);
    
    // The four CPRT columns are taken as they arrive in the report rows. Nothing in this frame
    // computes them, and the grouping listener leaves their flags alone.
    Column wsQtyCprtColumn = new Column();
    wsQtyCprtColumn.setModel("PSP_DTL.WS_QTY_CPRT");

    Column wsValCprtColumn = new Column();
    wsValCprtColumn.setModel("PSP_DTL.WS_VAL_CPRT");

    Column rtQtyCprtColumn = new Column();
    rtQtyCprtColumn.setModel("PSP_DTL.RT_QTY_CPRT");

    Column rtValCprtColumn = new Column();
    rtValCprtColumn.setModel("PSP_DTL.RT_VAL_CPRT");
    
    // Column names here are the ones getColumn and the summary fields use: PROD_CODE, TTL_WS_QTY
    // and so on. Renaming a model column breaks those lookups at run time.
    resultDataSet.setColumns(new com.borland.dx.dataset.Column[] {
    												prodidColumn,
    												prodcodeColumn,
    												prodclsidColumn,
    												prodclscodeColumn,
    												prodnameColumn,    												
    												brandIdColumn,
    												brandNameColumn,
    												prodCatIdColumn,
    												prodCatNameColumn,    												
                            specgrpidColumn, 
                            colorIdColumn,
                            colorCodeColumn,
                            colorNameColumn,           
                            specIdColumn,            
                            specCodeColumn,
                            specNumColumn,
                            specNameColumn,
                            ttlWsQtyColumn, 
                            ttlWsValColumn,
                            ttlRtQtyColumn,
                            ttlRtValColumn, 
                            ttlFinWsQtyColumn,
                            ttlFinWsValColumn,
                            ttlFinRtQtyColumn, 
                            ttlFinRtValColumn,
                            wsQtyCprtColumn,
                            wsValCprtColumn,
                            rtQtyCprtColumn, 
                            rtValCprtColumn,
                            remarksColumn,
                            ttlWsQtyTColumn,
                            ttlFinWsQtyTColumn, 
                            ttlWsValTColumn,
                            ttlWsFinValTColumn,
                            ttlRtQtyTColumn,  
                            ttlRtFinQtyTColumn,
                            ttlRtValTColumn, 
                            ttlRtFinValTColumn,
                            });
    // The results are for display only; rows come solely from the refresh.
    this.resultDataSet.setEditable(false);
    // Opened empty. Rows arrive only in the refresh hook, and because the T columns aggregate,
    // their totals follow each reload.
    this.resultDataSet.open();

    this.pspDataSet = new StorageDataSet();

    Column pspUnitIdColumn = new Column();
    // UNIT_ID is filled from the validated plan record. It is used as the first key part when the
    // number field is double-clicked.
    pspUnitIdColumn.setModel("PSP.UNIT_ID");
    pspUnitIdColumn.setVisible(0);

    Column pspNumColumn = new Column();
    // Custom editing lets the search button open a plan picker. The change listener then checks
    // any typed or picked number against the server.
    pspNumColumn.setCustomEditable(true);
    pspNumColumn.addColumnCustomEditListener(new OptionDataSetPspNumColumnCustomEditListener());
    pspNumColumn
        .addColumnChangeListener(new OptionDataSetPspNumColumnChangeListener());
    pspNumColumn.setModel("PSP.PSP_NUM");

    Column pspNameColumn = new Column();
    pspNameColumn.setModel("PSP.PSP_NAME");

    this.pspDataSet.setColumns(new com.borland.dx.dataset.Column[] {
        pspUnitIdColumn, pspNumColumn, pspNameColumn });
    // The bound fields edit this set directly, so the remote plan lookup inside the PSP_NUM
    // validator runs in the call that posts the edit. The report call, by contrast, goes through
    // wireWorker.
    this.pspDataSet.open();

    this.getContentPane().setLayout(new BorderLayout());
    // The window is not closed directly. Closing goes through ThisInternalFrameListener, which
    // interrupts the worker and disposes the frame.
    this
        .setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // The title is the ASSESS_OF caption formatted with the PSP caption. The same title is handed
    // to the worker and used on the refresh's message dialog.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "ASSESS_OF"), DataModel.getDefault().getCaption("PSP")));

    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);

    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // setText after setAction clears the action's name from the button, leaving the icon. The
    // action's SHORT_DESCRIPTION still supplies the tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    
    this.toolBar.addSeparator();

    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText(""); // $NON-NLS-1$
    this.toolBar.add(this.refreshButton);

    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
    
    this.northPanel = new JPanel();
    this.northPanel.setLayout(new BorderLayout());
    
    // Nesting: centerPanel holds mainPanel. Its north is northPanel with the options above the
    // filters, its center is the result table, and its south is the summary totals.
    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    
    this.centerPanel.add(mainPanel, BorderLayout.CENTER);
    this.mainPanel.add(northPanel, BorderLayout.NORTH);
    
    this.optionPanel = new JPanel();
    GridBagLayout optionPanelGridBagLayout = new GridBagLayout();
    optionPanelGridBagLayout.rowHeights = new int[] { 0, 5 };
    // The 5-wide columns 0, 3, 6 and 9 are spacers. Labels sit at 1, 4 and 7 with their inputs at
    // 2, 5 and 8, and row 1 is a 5-pixel gap under row 0.
    optionPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5 };
    this.optionPanel.setLayout(optionPanelGridBagLayout);
    this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    this.northPanel.add(optionPanel, BorderLayout.NORTH);
    this.pspNumLabel = new JLabel();
    this.pspNumLabel.setForeground(SystemColor.activeCaption);
    this.optionPanel.add(pspNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),0,0));
    this.pspNumLabel.setText(DataModel.getDefault().getLabel("PSP.PSP_NUM"));

    this.pspNumPanel = new JPanel();
    this.pspNumPanel.setLayout(new BorderLayout());
    this.optionPanel.add(pspNumPanel, new GridBagConstraints(2, 0, 1, 1, .0,
        .0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));    
    // Typing here edits PSP_NUM in pspDataSet, so a committed entry passes through
    // OptionDataSetPspNumColumnChangeListener. The mouse listener adds the double-click that opens
    // the plan.
    this.pspNumField = new JdbTextField();
    this.pspNumField
        .addMouseListener(new PspNumSearchFieldMouseListener());
    this.pspNumField.setColumns(10);
    this.pspNumField.setDataSet(this.pspDataSet);
    this.pspNumField.setColumnName("PSP_NUM");
    this.pspNumPanel.add(pspNumField);

    this.pspSearchButton = new JdbButton();
    this.pspSearchButton.setDataSet(this.pspDataSet);
    this.pspSearchButton.setColumnName("PSP_NUM");
    this.pspSearchButton.setMargin(new Insets(0, 0, 0, 0));
    this.pspSearchButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.pspNumPanel.add(pspSearchButton, BorderLayout.EAST);

    this.pspNameLabel = new JLabel();
    this.pspNameLabel.setText(DataModel.getDefault().getLabel("PSP.PSP_NAME"));
    this.optionPanel.add(this.pspNameLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.pspNameField = new JdbTextField();
    // Read-only. The name is written only by the PSP_NUM validator, which sets or clears it
    // together with the number.
    this.pspNameField.setEditable(false);
    this.pspNameField.setDataSet(this.pspDataSet);
    this.pspNameField.setColumnName("PSP_NAME");
    this.pspNameField.setColumns(20);

    // Weight 1.0 lets the plan name field and the grouping combo share the spare width, while the
    // labels and the number panel stay at 0.
    this.optionPanel.add(pspNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.groupByLabel = new JLabel();
    this.groupByLabel.setText(MessageFormat.format(DataModel.getDefault()
        .getLabel("GROUP_OF"), DataModel.getDefault().getCaption("PRODUCT")));
    this.optionPanel.add(this.groupByLabel, new GridBagConstraints(7, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // Empty until applyLookupRecords installs a model, so no grouping can be chosen before the
    // lookups arrive.
    this.groupByCombo = new JComboBox();
    this.groupByCombo.addItemListener(new ProductComboItemListener());
    this.optionPanel.add(groupByCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.filterPanel =  new JPanel();
    this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.northPanel.add(filterPanel, BorderLayout.CENTER);

    GridBagLayout filterPanelGridBagLayout = new GridBagLayout();
    // Uses the same spacer scheme as the option row, with 5-pixel columns 0, 3 and 6 around
    // category at 1 and 2 and product code at 4 and 5. The weights 0.3 and 0.7 below split the
    // spare width 3 to 7 between the two input panels.
    filterPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0,
        0, 5 };
    filterPanelGridBagLayout.rowHeights = new int[] { 0, 5 };
    this.filterPanel.setLayout(filterPanelGridBagLayout);

    this.prodCatLabel = new JLabel();
    this.filterPanel.add(this.prodCatLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.prodCatLabel.setText(DataModel.getDefault().getLabel(
        "PROD_CAT.PROD_CAT_ID"));

    this.prodCatPanel = new JPanel();
    this.filterPanel.add(this.prodCatPanel, new GridBagConstraints(2, 0, 1, 1,
        0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.prodCatPanel.setLayout(new BorderLayout());

    this.prodCatButton = new JButton();
    // The category button adds to the ids already in its field, while the product button replaces
    // the codes in its field. Both fields feed the refresh as trimmed text.
    this.prodCatButton.addActionListener(new ProdTypeButtonActionListener());
    this.prodCatButton.setMargin(new Insets(0, 0, 0, 0));
    this.prodCatButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.prodCatPanel.add(prodCatButton, BorderLayout.EAST);

    this.prodCatField = new JTextField();
    this.prodCatPanel.add(this.prodCatField, BorderLayout.CENTER);
    // Category ids that are typed or picked are held in upper case. The refresh sends this text,
    // trimmed, as PROD_CAT_ID.
    this.prodCatField.setDocument(new DBPlainDocument(
        CharacterCase.upperCase, -1));

    this.prodCodeLabel = new JLabel();
    this.filterPanel.add(this.prodCodeLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.prodCodeLabel.setText(DataModel.getDefault().getCaption(
        "PRODUCT.PROD_CODE")
        + "%" + DataModel.getDefault().promptSymbol);

    this.prodCodePanel = new JPanel();
    this.filterPanel.add(this.prodCodePanel, new GridBagConstraints(5, 0, 1, 1,
        0.7, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.prodCodePanel.setLayout(new BorderLayout());

    this.prodCodeButton = new JButton();
    this.prodCodeButton.addActionListener(new ProdCodeButtonActionListener());
    this.prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
    this.prodCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.prodCodePanel.add(prodCodeButton, BorderLayout.EAST);

    // Starts with a plain document. applyLookupRecords later gives it the same upper-casing
    // document that prodCatField gets here.
    this.prodCodeField = new JTextField();
    this.prodCodePanel.add(this.prodCodeField, BorderLayout.CENTER);

    
    this.resultPanel = new JPanel();
    this.resultPanel.setBorder(new TitledBorder(null, MessageFormat
        .format(DataModel.getDefault().getCaption("RESULT_OF"),
                DataModel.getDefault().getCaption("ASSESS")),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.resultPanel.setLayout(new BorderLayout());
    this.mainPanel.add(this.resultPanel, BorderLayout.CENTER);

    this.scrollPane = new TableScrollPane();
    this.resultPanel.add(this.scrollPane);
    this.resultTable = new JdbTable();
    this.resultTable.setName("resultTable");
    this.resultTable.setDataSet(this.resultDataSet);
    this.scrollPane.setViewportView(this.resultTable);
    // The preferred size is 35 row heights wide and 15 tall. With a 16-pixel row height that is
    // 560 by 240 pixels, which pack then uses.
    this.scrollPane.setPreferredSize(new Dimension(this.resultTable
        .getRowHeight() * 35, this.resultTable.getRowHeight() * 15));

    this.summaryPanel = new JPanel();
    GridBagLayout infoPanelGridBagLayout = new GridBagLayout();
    // Thirteen columns: 5-pixel spacers at 0, 3, 6, 9 and 12, with label and field pairs at 1 and
    // 2, 4 and 5, 7 and 8, and 10 and 11. Row 0 holds the plan totals and row 2 the actual totals,
    // while rows 1 and 3 are gaps.
    infoPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5, 0, 0, 5 };
    infoPanelGridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    this.summaryPanel.setLayout(infoPanelGridBagLayout);
    this.summaryPanel.setBorder(new TitledBorder(null, "",
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    this.summaryPanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
            .getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.mainPanel.add(this.summaryPanel, BorderLayout.SOUTH);

    // Each label formats PLAN_VALUE or ACTUAL_VALUE with the caption of the total beside it. Each
    // field beside it is read-only and bound by name to one TTL_ column.
    this.planWsQtyLabel = new JLabel();
    planWsQtyLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("PLAN_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_WS_QTY")));
    this.summaryPanel.add(planWsQtyLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlWsQtyField = new JdbTextField();
    this.ttlWsQtyField.setEditable(false);
    this.ttlWsQtyField.setColumns(8);
    // The summary fields read aggregate columns of resultDataSet, so they show totals over all
    // loaded rows, not values of the current row.
    this.ttlWsQtyField.setDataSet(this.resultDataSet);
    this.ttlWsQtyField.setColumnName("TTL_WS_QTY");

    this.summaryPanel.add(this.ttlWsQtyField, new GridBagConstraints(2, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.planWsValLabel = new JLabel();
    this.planWsValLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("PLAN_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_WS_VAL")));
    this.summaryPanel.add(planWsValLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlWsValField = new JdbTextField();
    this.ttlWsValField.setEditable(false);
    this.ttlWsValField.setColumns(8);
    this.ttlWsValField.setDataSet(this.resultDataSet);
    this.ttlWsValField.setColumnName("TTL_WS_VAL");

    this.summaryPanel.add(this.ttlWsValField, new GridBagConstraints(5, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.planRtQtyLabel = new JLabel();
    this.planRtQtyLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("PLAN_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_RT_QTY")));
    this.summaryPanel.add(this.planRtQtyLabel, new GridBagConstraints(7, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlRtQtyField = new JdbTextField();
    this.ttlRtQtyField.setEditable(false);
    this.ttlRtQtyField.setColumns(8);
    this.ttlRtQtyField.setDataSet(this.resultDataSet);
    this.ttlRtQtyField.setColumnName("TTL_RT_QTY");

    this.summaryPanel.add(ttlRtQtyField, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.planRtValLabel = new JLabel();
    this.planRtValLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("PLAN_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_RT_VAL")));
    this.summaryPanel.add(this.planRtValLabel, new GridBagConstraints(10, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlRtValField = new JdbTextField();
    this.ttlRtValField.setEditable(false);
    this.ttlRtValField.setColumns(8);
    this.ttlRtValField.setDataSet(this.resultDataSet);
    this.ttlRtValField.setColumnName("TTL_RT_VAL");

    this.summaryPanel.add(this.ttlRtValField, new GridBagConstraints(11, 0, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // The actual row mirrors the plan row column for column. TTL_FIN_WS_QTY sits under TTL_WS_QTY,
    // TTL_WS_FIN_VAL under TTL_WS_VAL, TTL_RT_FIN_QTY under TTL_RT_QTY and TTL_RT_FIN_VAL under
    // TTL_RT_VAL.
    this.actualWsQtyLabel = new JLabel();
    this.actualWsQtyLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("ACTUAL_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_WS_QTY")));
    this.summaryPanel.add(this.actualWsQtyLabel, new GridBagConstraints(1, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlFinWsQtyField = new JdbTextField();
    this.ttlFinWsQtyField.setEditable(false);
    this.ttlFinWsQtyField.setColumns(8);
    this.ttlFinWsQtyField.setDataSet(this.resultDataSet);
    this.ttlFinWsQtyField.setColumnName("TTL_FIN_WS_QTY");

    this.summaryPanel.add(this.ttlFinWsQtyField, new GridBagConstraints(2, 2, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.actualWsValLabel = new JLabel();
    this.actualWsValLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("ACTUAL_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_WS_VAL")));
    this.summaryPanel.add(this.actualWsValLabel, new GridBagConstraints(4, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlWsFinValField = new JdbTextField();
    this.ttlWsFinValField.setEditable(false);
    this.ttlWsFinValField.setColumns(8);
    this.ttlWsFinValField.setDataSet(this.resultDataSet);
    this.ttlWsFinValField.setColumnName("TTL_WS_FIN_VAL");

    this.summaryPanel.add(this.ttlWsFinValField, new GridBagConstraints(5, 2, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.actualRtQtyLabel = new JLabel();
    this.actualRtQtyLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("ACTUAL_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_RT_QTY")));
    this.summaryPanel.add(this.actualRtQtyLabel, new GridBagConstraints(7, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlRtFinQtyField = new JdbTextField();
    this.ttlRtFinQtyField.setEditable(false);
    this.ttlRtFinQtyField.setColumns(8);
    this.ttlRtFinQtyField.setDataSet(this.resultDataSet);
    this.ttlRtFinQtyField.setColumnName("TTL_RT_FIN_QTY");

    this.summaryPanel.add(this.ttlRtFinQtyField, new GridBagConstraints(8, 2, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.actualRtValLabel = new JLabel();
    this.actualRtValLabel.setText(MessageFormat.format(DataModel
        .getDefault().getLabel("ACTUAL_VALUE"), DataModel.getDefault()
        .getCaption("PSP.TTL_RT_VAL")));
    this.summaryPanel.add(this.actualRtValLabel, new GridBagConstraints(10, 2,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlRtFinValField = new JdbTextField();
    this.ttlRtFinValField.setEditable(false);
    this.ttlRtFinValField.setColumns(8);
    this.ttlRtFinValField.setDataSet(this.resultDataSet);
    this.ttlRtFinValField.setColumnName("TTL_RT_FIN_VAL");

    this.summaryPanel.add(this.ttlRtFinValField, new GridBagConstraints(11, 2,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Left empty here. internalFrameOpened hands it to wireWorker.attachDesktop together with
    // toolBar and centerPanel.
    this.bottomPanel = new JPanel();
    this.bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Closing goes through doDefaultCloseAction, which with DO_NOTHING_ON_CLOSE only fires the
   * closing event. ThisInternalFrameListener then interrupts the worker and disposes the frame.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon resource is loaded only outside design time, while the caption and tooltip are
      // set either way.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      doDefaultCloseAction();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // A plan number is required. The refresh stops here before any server call.
      if (ProductSalesPlanAssessFrame.this.pspNumField.getText().trim()
          .length() == 0) {
        JOptionPane.showMessageDialog(ProductSalesPlanAssessFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "PSP.PSP_NUM")), ProductSalesPlanAssessFrame.this.getTitle(),
            0);
        return;
      }
      // work() reads pspNumField, prodCodeField, prodCatField and groupByCombo itself. The values
      // sent are therefore those the fields hold when the worker runs, not a copy taken at the
      // click.
      ProductSalesPlanAssessFrame.this.wireWorker
          .setWorker(new WireWorker.Worker() {
            // Runs off the event thread. The filters are sent trimmed, and an empty product code
            // or category is passed as an empty string.
            public Object work() throws Throwable {
              Object result = null;
              final HashMap param = new HashMap();
              // OWNER_ID from the consumer environment is the first argument of report, just as it
              // is the first key part in the validator's plan lookup.
              final BigDecimal ownerId = (BigDecimal) Consumer
                  .getDefaultConsumer().getEnv("OWNER_ID");
              param.put("PROD_CODE",  ProductSalesPlanAssessFrame.this.prodCodeField
                  .getText().trim());
              param.put("PROD_CAT_ID", 
            		  ProductSalesPlanAssessFrame.this.prodCatField.getText()
                  .trim());
              // The selected CodeValue's code, such as PRODUCT or BRAND, tells the server which
              // grouping to build. ProductComboItemListener reads the same code to pick the
              // visible columns.
              param
                  .put(
                      "PROD_GRP_BY",
                      ((CodeValue) ProductSalesPlanAssessFrame.this.groupByCombo
                          .getSelectedItem()).code.toString());
              VariantHolder p1 = new VariantHolder();
              VariantHolder p2 = new VariantHolder();

              final RecordSet[] recordSet = new RecordSet[3];
              recordSet[0] = new TransientRecordSet();

              p1.value = recordSet;
              // A new stub is built from the default consumer's session on every refresh.
              final RMIProxy rmiProxy = new RMIProxy(Consumer
                  .getDefaultConsumer().getSession());

              final ProductSalesPlanAssess productSalesPlanAssess = rmiProxy
                  .newStub(ProductSalesPlanAssess.class);

              // The server fills this record set with the result rows. A false return turns the
              // message in p2 into a RemoteException, so the hook does not load anything.
              p1.value = new TransientRecordSet();
              if (!productSalesPlanAssess.report(ownerId,
            		  ProductSalesPlanAssessFrame.this.pspNumField.getText().trim(), param, p1, p2)) {
                    throw new RemoteException((String) p2.value);
              }

              result = p1.value;
              return result;
            }
          });
      // Installed after the worker and before start, so it is in place for this run's result.
      ProductSalesPlanAssessFrame.this.wireWorker
          .setHook(new WireWorker.Hook() {
            public void hook(Object object) {
              // The hook clears itself so it fires for this run only.
              ProductSalesPlanAssessFrame.this.wireWorker.setHook(null);
              // A null result leaves the previously loaded rows in place.
              if (object != null) {
                final RecordSet recordSet = (RecordSet) object;
                // Old rows are emptied first so the new result replaces them instead of being
                // appended, which keeps the aggregate totals correct.
                ProductSalesPlanAssessFrame.this.resultDataSet.empty();
                DataSetHelper.loadFromRecordSet(ProductSalesPlanAssessFrame.this.resultDataSet, recordSet);
                // Moves the cursor to the first loaded row, so the table opens at the top of the
                // new result.
                ProductSalesPlanAssessFrame.this.resultDataSet.first();
              }
            }
          });
      ProductSalesPlanAssessFrame.this.wireWorker.start();
    }
  }

  /**
   * Shows or hides identifying columns to suit the chosen grouping code. Codes not listed leave
   * visibility as it was.
   */
  private class ProductComboItemListener implements ItemListener {
    /**
     * The listener does not check e.getStateChange(). On a switch, both the deselect and select
     * events read the new item from getSelectedItem, so the same flags are applied twice with the
     * same outcome.
     */
    public void itemStateChanged(ItemEvent e) {
      // A null selection occurs while the combo is cleared by setSelectedIndex(-1) during
      // reselection.
      if (ProductSalesPlanAssessFrame.this.groupByCombo.getSelectedItem() == null) {
        return;
      }
      String whichGrp = ((CodeValue) ProductSalesPlanAssessFrame.this.groupByCombo
          .getSelectedItem()).code.toString();
      // For PROD_CLS, the flags end with PROD_CLS_CODE, PROD_NAME and BRAND_NAME at 1 and the
      // other five listed columns at 0.
      if (whichGrp.equals("PROD_CLS")) {
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                       1);     
      } else if (whichGrp.equals("PROD_COLOR")) {
        // PROD_COLOR adds both color columns to the PROD_CLS set. PROD_CLS_CODE, PROD_NAME,
        // COLOR_CODE, COLOR_NAME and BRAND_NAME end at 1.
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                   1);        	 
      } else if (whichGrp.startsWith("PROD_CAT")) {
        // Matched by prefix rather than equality, so every code starting with PROD_CAT lands here.
        // Only PROD_CAT_NAME ends at 1.
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                    0); 
      } else if (whichGrp.equals("PROD_SPEC")) {
        // For PROD_SPEC, PROD_CLS_CODE, PROD_NAME, SPEC_NAME and BRAND_NAME end at 1.
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                    1);
      } else if (whichGrp.equals("PRODUCT")) {
        // PRODUCT is the only branch that sets PROD_CODE to 1. PROD_NAME, SPEC_NAME, both color
        // columns and BRAND_NAME also end at 1, while PROD_CLS_CODE and PROD_CAT_NAME end at 0.
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
        		1);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                    1);
      } else if (whichGrp.equals("BRAND")) {
        // BRAND leaves only BRAND_NAME at 1, so the table shows brand rows beside the figure
        // columns.
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_NAME").setVisible(
            0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("SPEC_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_CODE").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("COLOR_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("PROD_CAT_NAME").setVisible(
        		0);
        ProductSalesPlanAssessFrame.this.resultDataSet.getColumn("BRAND_NAME").setVisible(
                                                                    1);
      }
      // The table is unbound and rebound so it rebuilds its columns from the new visibility flags.
      ProductSalesPlanAssessFrame.this.resultTable.setDataSet(null);
      ProductSalesPlanAssessFrame.this.resultTable.setDataSet(ProductSalesPlanAssessFrame.this.resultDataSet);
    }
  }

  private class ProdCodeButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Several picked products are joined with ";". For example, codes A01 and B02 give
      // "A01;B02". This replaces whatever the field held before.
      RecordSet rs = ProductSelectDialog.select(ProductSalesPlanAssessFrame.this, null, true,
          false);
      // A null result leaves the field untouched. A non-null set with no records yields the empty
      // string and clears the field.
      if (rs != null) {
        String prodCode = "";
        for (int i = 0; i < rs.recordCount(); i++) {
          if (i == 0) {
            prodCode = rs.getRecord(i).getField("PROD_CODE").getString();
          } else {
            prodCode += ";"
                + rs.getRecord(i).getField("PROD_CODE").getString();
          }
        }
        ProductSalesPlanAssessFrame.this.prodCodeField.setText(prodCode);
      }
    }
  }

  private class ProdTypeButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Picked category ids are added to the ids already in the field instead of replacing them.
      RecordSet rs = new ProductCategoryFrame().select(ProductSalesPlanAssessFrame.this,
          false, true);
      if (rs != null) {
        // The current text seeds an ElementList, each picked PROD_CAT_ID is added to it, and its
        // toString becomes the new field text. A null result leaves the field as it is.
        ElementList el = new ElementList(
        		ProductSalesPlanAssessFrame.this.prodCatField.getText());

        for (int i = 0; i < rs.recordCount(); i++) {
          el.add(rs.getRecord(i).getField("PROD_CAT_ID").getString());
        }
        ProductSalesPlanAssessFrame.this.prodCatField.setText(el.toString());
      }

    }
  }

  /**
   * Validates a new plan number and fills UNIT_ID and PSP_NAME from the plan record.
   */
  private class OptionDataSetPspNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * validate runs before the new value is stored, so throwing from it rejects the edit. Here
     * that happens through the DataAwareException below.
     */
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception {
      // An empty number clears both the number and the name.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        ProductSalesPlanAssessFrame.this.pspDataSet.setAssignedNull("PSP_NUM");
        ProductSalesPlanAssessFrame.this.pspDataSet.setAssignedNull("PSP_NAME");
      } else {
        // Fetch the plan unless it was already picked via the custom editor
        if (ProductSalesPlanAssessFrame.this.currentPsp == null
            || !ProductSalesPlanAssessFrame.this.currentPsp.getField("PSP_NUM").getString().equals(
                variant.getString())) {
          // Plans are looked up by owner id plus plan number. A failed lookup or server error is
          // rethrown as a DataAwareException bound to the column and the number field.
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
              "OWNER_ID");

          final ProductSalesPlan productSalesPlan = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(ProductSalesPlan.class);

          VariantHolder recordSetHolder = new VariantHolder();

          // The holder starts as a two-slot array whose first slot is the set the server fills.
          // Only slot 0 is read back.
          recordSetHolder.value = new RecordSet[] { new TransientRecordSet(), null };
          VariantHolder messageHolder = new VariantHolder();

          // The key order is owner id, then plan number. For example, a typed P001 gives the key
          // ownerId and P001.
          Object[] key = new Object[] { ownerId, variant.getString() };

          try {
            if (productSalesPlan.get(key, recordSetHolder, messageHolder)) {
              // Only the first returned record is used.
              ProductSalesPlanAssessFrame.this.currentPsp = ((RecordSet[]) recordSetHolder.value)[0]
                  .getRecord(0);
            } else {
              throw new Exception((String) messageHolder.value);
            }
          } catch (Exception exception) {
            throw new DataAwareException(1004,
                exception.getMessage(), column, ProductSalesPlanAssessFrame.this.pspNumField);
          }
        }

        // The number is rewritten with the plan record's own PSP_NUM. UNIT_ID is kept for the
        // double-click lookup.
        ProductSalesPlanAssessFrame.this.pspDataSet.setBigDecimal("UNIT_ID",
        		ProductSalesPlanAssessFrame.this.currentPsp.getField("UNIT_ID").getNumber());
        ProductSalesPlanAssessFrame.this.pspDataSet.setString("PSP_NUM",
        		ProductSalesPlanAssessFrame.this.currentPsp.getField("PSP_NUM").getString());
        ProductSalesPlanAssessFrame.this.pspDataSet.setString("PSP_NAME",
        		ProductSalesPlanAssessFrame.this.currentPsp.getField("PSP_NAME").getString());
        // Cleared after use so the next edit fetches again unless the picker sets it anew.
        ProductSalesPlanAssessFrame.this.currentPsp = null;
      }
    }
  }

  private class OptionDataSetPspNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Offers only plans matching (PROGRESS CK or AD) and EFFECTIVE T, SUSPENDED F and CANCELLED F.
     * The picked record is kept in currentPsp so validation skips a second fetch. Returns null
     * when nothing is picked.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // The tree is built top-down. The root AND gets the OR node first and then the three flag
      // leaves, and the OR node gets the two PROGRESS leaves.
      final ConditionTree conditionTree = new ConditionTree();

      conditionTree.setRoot(new ConditionJointNode("AND")); // $NON-NLS-1$
      ConditionJointNode jointNode1 = new ConditionJointNode("OR"); // $NON-NLS-1$
      conditionTree.addChildLast(conditionTree.getRoot(), jointNode1);

      ConditionLeafNode leafNode11 = new ConditionLeafNode("PROGRESS", //$NON-NLS-1$
          22, "="); // $NON-NLS-1$
      leafNode11.setString("CK");
      conditionTree.addChildLast(jointNode1, leafNode11);

      ConditionLeafNode leafNode12 = new ConditionLeafNode("PROGRESS", //$NON-NLS-1$
          22, "="); // $NON-NLS-1$
      leafNode12.setString("AD");
      conditionTree.addChildLast(jointNode1, leafNode12);

      ConditionLeafNode leafNode2 = new ConditionLeafNode("EFFECTIVE", //$NON-NLS-1$
          22, "="); // $NON-NLS-1$
      leafNode2.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode2);

      ConditionLeafNode leafNode3 = new ConditionLeafNode("SUSPENDED", //$NON-NLS-1$
          22, "="); // $NON-NLS-1$
      leafNode3.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode3);

      ConditionLeafNode leafNode5 = new ConditionLeafNode("CANCELLED", //$NON-NLS-1$
          22, "="); // $NON-NLS-1$
      leafNode5.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode5);

      RecordSet recordSet;

      if ((recordSet = DocHelper.select(ProductSalesPlanAssessFrame.this,
          "PSP", conditionTree, false, true)) != null) {
        // Only the first selected plan is taken.
        ProductSalesPlanAssessFrame.this.currentPsp = recordSet.getRecord(0);

        // The returned number becomes the column's new value. When validate then runs on it,
        // currentPsp already matches, so no second server fetch happens.
        Variant variant = new Variant(Variant.STRING);
        variant.setString(ProductSalesPlanAssessFrame.this.currentPsp.getField("PSP_NUM")
            .getString());
        return variant;
      }

      return null;
    }
  }

  private class PspNumSearchFieldMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // A double click on a filled number opens that plan by its UNIT_ID and number.
      if (e.getClickCount() >= 2
          && !ProductSalesPlanAssessFrame.this.pspDataSet.getString("PSP_NUM").equals("")) {
        // The validator looks plans up by OWNER_ID, but this opens the plan by the stored UNIT_ID
        // together with the number.
        Object[] key = new Object[] {
             ProductSalesPlanAssessFrame.this.pspDataSet.getBigDecimal("UNIT_ID"),
             ProductSalesPlanAssessFrame.this.pspDataSet.getString("PSP_NUM")
        };
        DocHelper.showByKey(ProductSalesPlanAssessFrame.this,
            "PSP", key);
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Lookups and the permission check run only on the first open.
      if (!firstOpen) {
        return;
      }
      // The worker is attached once here, with the frame's title, the empty bottomPanel, the
      // toolbar and the center panel. Later refreshes reuse the same attached worker.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
          new Component[] { toolBar, centerPanel });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // If fetchLookupRecords throws, checkCalculatePermission is not reached and permitted
          // keeps its initial true.
          Object object = fetchLookupRecords();
          checkCalculatePermission();
          return object;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object object) {
          // Cleared first so a later refresh can install its own hook on the same worker.
          wireWorker.setHook(null);
          // Set inside the hook, after the worker finishes, so a reopen during loading still
          // starts nothing new.
          firstOpen = false;
          // Without the calculate permission, the frame closes itself and the lookups are never
          // applied.
          if (!permitted) {
            // The closing event reaches internalFrameClosing below, which interrupts the worker
            // and disposes the frame.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          applyLookupRecords(object);
        }
      });
      // Starting here rather than in the constructor means the lookups and the permission are
      // fetched only once the frame is actually opened.
      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // The running worker is interrupted before dispose so its hook does not touch a disposed
      // frame.
      wireWorker.interrupt();
      // JInternalFrame.dispose fires INTERNAL_FRAME_CLOSED, so internalFrameClosed runs from
      // within this call.
      dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // If the toolbar's top-level ancestor is a Window, that window is disposed as well.
      Container container = toolBar.getTopLevelAncestor();
      if (container instanceof Window) {
        ((Window) container).dispose();
      }
    }
  }
}
