/*
 * Shows a read-only list of retail settle log rows for the circle picked in a combo box, and lets
 * a user with the posting right post the selected rows. prepareData fetches the circles, BOOLEAN
 * codes and a default filter length, and prepared loads them into datasets and fills the combo.
 * listEntity then fetches rows for the chosen circle through the remote RetailSettleLog.
 * refreshSiteColumns shows or hides the RO/RI value columns by the circle's RT_SITE, and sum
 * labels bound to aggregate columns show totals. PostAction groups the selected rows by settle
 * unit, calls RetailSettle.post for each unit on a worker, then marks the rows POSTED "T" locally.
 */
package com.jalratro.crosslink.retail.settle.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.settle.intf.RetailSettle;
import com.jalratro.crosslink.retail.settle.intf.RetailSettleLog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class RetailSettleLogFrame extends SingleDataSetFrame {

  /**
   * Filled with the BOOLEAN system codes in prepared; POSTED_DESC looks up a row's POSTED value in
   * its CODE column to show the DESCRIPTION.
   */
  private StorageDataSet booleanCodeSet;
  /**
   * Joined circle records; refreshSiteColumns locates a row here by RCC_ID to read that circle's
   * RT_SITE.
   */
  private StorageDataSet circleDataSet;
  private JLabel circleLabel;
  private JComboBox circleCombo;
  private JButton postButton;
  private JPanel summaryPanel;
  private JdbLabel rtCmsSumLabel;
  private JLabel rtCmsCaptionLabel;
  private JdbLabel svCmsSumLabel;
  private JLabel svCmsCaptionLabel;
  private JdbLabel roValSumLabel;
  private JLabel roValCaptionLabel;
  private JdbLabel riValSumLabel;
  private JLabel riValCaptionLabel;
  /**
   * Set from the RETAIL_SETTLE_POST right in checkPrivileges; postAction can only be enabled while
   * this is true.
   */
  private boolean canPost = false;
  /**
   * RT_SITE whose column layout was applied last, so refreshSiteColumns can skip rebuilding the
   * table when the next circle has the same site.
   */
  private String lastSiteCode = "";
  /**
   * Negative means no default date range; prepareData replaces it with the system parameter, and
   * initializeFilter acts only when it is above zero.
   */
  private int defaultFilterDays = -1;

  /**
   * Bundle named Res in this class's package; MSG_SETTLING from it is the progress text shown for
   * each unit during posting.
   */
  private static ResourceBundle resources = ResourceBundle
      .getBundle(RetailSettleLogFrame.class.getPackage().getName() + ".Res");

  /**
   * One shared instance, so the toolbar button and the status methods enable and disable the same
   * action.
   */
  private PostAction postAction = new PostAction();

  /**
   * Gets the circle code from the combo and locates that circle in circleDataSet to read RT_SITE.
   * If the circle is not found, the columns stay as they are.
   */
  private void refreshSiteColumns() {
    if (circleCombo.getSelectedItem() == null) {
      return;
    }

    String rccId = (String) ((CodeValue) circleCombo.getSelectedItem()).code;
    DataRow t = new DataRow(circleDataSet, new String[] { "RCC_ID" });
    t.setString("RCC_ID", rccId);
    if (circleDataSet.locate(t, Locate.FIRST)) {
      // Site not changed: the columns are already set up for it.
      if (lastSiteCode.equals(circleDataSet.getString("RT_SITE"))) {
        return;
      }
      // For example, RT_SITE "WH" gives setVisible(0), hiding RO_VAL, RI_VAL and their four
      // summary labels; any other site gives 1, showing them.
      boolean placeInWare = circleDataSet.getString("RT_SITE").equals("WH");
      dataSet.getColumn("RO_VAL").setVisible(placeInWare ? 0 : 1);
      dataSet.getColumn("RI_VAL").setVisible(placeInWare ? 0 : 1);

      roValSumLabel.setVisible(!placeInWare);
      roValCaptionLabel.setVisible(!placeInWare);
      riValSumLabel.setVisible(!placeInWare);
      riValCaptionLabel.setVisible(!placeInWare);

      // Unbinds and rebinds the table so it rebuilds its columns from the changed visibility.
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);

      // Recorded only after the layout is applied, so a failed locate keeps the previous site.
      lastSiteCode = circleDataSet.getString("RT_SITE");
    }
  }

  public RetailSettleLogFrame() {
    // initComponents must run before pack so the packed size includes the table pane's preferred
    // size.
    setBounds(0, 0, 800, 600);
    initComponents();
    pack();
  }

  @Override
  protected Object prepareData() throws Exception {
    RecordSet[] rs = new RecordSet[2];

    rs[0] = RetailCircleHelper.getJoinedRecordSet();
    rs[1] = SysCodeHelper.getRecordSet("BOOLEAN");

    try {
      defaultFilterDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    return rs;
  }

  @Override
  protected void prepared(Object data) {
    // The frame only views and posts, so new, save, cancel and delete are disabled and hidden.
    newAction.setEnabled(false);
    newButton.setVisible(false);
    saveAction.setEnabled(false);
    saveButton.setVisible(false);
    cancelAction.setEnabled(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component that sits directly after the cancel button.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
    deleteAction.setEnabled(false);
    deleteButton.setVisible(false);

    RecordSet[] rs = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(circleDataSet, rs[0]);
    DataSetHelper.loadFromRecordSet(booleanCodeSet, rs[1]);

    Vector rccIds = new Vector();

    // One CodeValue per circle record, in record order, with RCC_ID as code and RCC_NAME as
    // display text.
    for (int i = 0; i < rs[0].recordCount(); i++) {
      rccIds.add(new CodeValue(
          rs[0].getRecord(i).getField("RCC_ID").getString(), rs[0]
          .getRecord(i).getField("RCC_NAME").getString()));
    }

    circleCombo.setModel(new DefaultComboBoxModel(rccIds));

    // With no circles the combo stays empty, and listEntity then sends an empty circle id.
    // Otherwise the first circle is chosen and its column layout is applied at once.
    if (rccIds.size() > 0) {
      circleCombo.setSelectedIndex(0);
      refreshSiteColumns();
    }
  }

  @Override
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] { "STL_UNIT_NUM" }, new ConditionValuePickable() {
          @Override
          public boolean pick(ConditionItem item,
              VariantHolder<Object> valuesHolder) {
            Object selectedValue = null;

            RecordSet unit;

            if (item.name.equals("STL_UNIT_NUM")) {
              unit = SysOwnerUnitSelectDialog
                  .select(
                      RetailSettleLogFrame.this,
                      (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                          "OWNER_ID"), null,
                      null, true, true);

              if (unit != null) {
                if (unit.recordCount() > 1) {
                  selectedValue = new String[unit.recordCount()];

                  for (int j = 0; j < unit.recordCount(); j++) {
                    ((String[]) selectedValue)[j] = unit.getRecord(j)
                        .getField("UNIT_NUM").getString();
                  }
                } else {
                  selectedValue = unit.getRecord(0).getField("UNIT_NUM")
                      .getString();
                }
              }
            }

            if (selectedValue != null) {
              valuesHolder.value = selectedValue;
            }

            return selectedValue != null;
          }
        });
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder success = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "RETAIL_SETTLE_LOG_VIEW",
        Global.UNKNOWN_ID, success);

    canInsert = false;
    canModify = false;
    canDelete = false;

    canPost = SysUserPaHelper.validate(null, "RETAIL_SETTLE_POST",
        Global.UNKNOWN_ID, success);

  }

  @Override
  protected void showStatus() {
    // Runs after the base status update, so an empty list always leaves posting disabled.
    super.showStatus();

    if (dataSet.isEmpty()) {
      postAction.setEnabled(false);
    }
  }

  @Override
  protected void showRowStatus() {
    super.showRowStatus();

    boolean allCanPost = true;

    if (canPost) {
      if (listTable.getSelectedRowCount() > 1) {
        // Dataset events are switched off while POSTED is read from each selected row index; the
        // finally block restores the current row and turns events back on, even if a read throws.
        dataSet.enableDataSetEvents(false);
        int currentRow = dataSet.getRow();

        try {
          for (int i : listTable.getSelectedRows()) {
            Variant postedValue = new Variant();
            dataSet.getVariant("POSTED", i, postedValue);

            allCanPost = allCanPost
                && !BoolStr.getBoolean(postedValue.getString());

            if (!allCanPost) {
              break;
            }
          }
        } finally {
          dataSet.goToRow(currentRow);
          dataSet.enableDataSetEvents(true);
        }
      } else {
        // With one selected row or none, the current row decides.
        allCanPost = !BoolStr.getBoolean(dataSet.getString("POSTED"));
      }
    }

    postAction.setEnabled(canPost && allCanPost);
  }

  @Override
  protected void initializeFilter(DataSet filterSet) {
    // Sets an inclusive range of defaultFilterDays days that ends today. For example, 7 sets
    // TO_DATE to today and FROM_DATE to six days earlier. TO_DATE is set first because the add
    // call changes now, and each date is set only if the filter has that column.
    if (defaultFilterDays > 0) {
      Calendar now = Calendar.getInstance();

      String columnName = "TX_DATE#TO_DATE";

      if (filterSet.hasColumn(columnName) != null) {
        filterSet.setDate(columnName, new java.sql.Date(now.getTimeInMillis()));
      }

      columnName = "TX_DATE#FROM_DATE";

      if (filterSet.hasColumn(columnName) != null) {
        now.add(Calendar.DATE, -(defaultFilterDays - 1));
        filterSet.setDate(columnName, new java.sql.Date(now.getTimeInMillis()));
      }
    }
  }

  @Override
  protected Object listEntity(Object filter) throws Exception {
    String rccId = "";

    if (circleCombo.getSelectedItem() != null) {
      rccId = ((CodeValue) circleCombo.getSelectedItem()).code.toString();
    }

    VariantHolder success = new VariantHolder();
    VariantHolder entityList = new VariantHolder();

    entityList.value = new TransientRecordSet();

    if (!new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(RetailSettleLog.class).list(rccId, filter,
        entityList, success)) {
      throw new Exception((String) success.value);
    }

    return entityList.value;
  }

  /**
   * Builds the column set of dataSet. Id columns and POSTED are hidden, POSTED_DESC shows POSTED's
   * description through a pick list, and each *_SUM column totals one value column for the
   * JdbLabels in the footer. Only four of the sums get labels.
   */
  private void initComponents() {
    booleanCodeSet = new StorageDataSet();

    circleDataSet = new StorageDataSet();

    Column RCC_ID = new Column();
    RCC_ID.setVisible(0);
    RCC_ID.setModel("RSL.RCC_ID");

    Column UNIT_ID = new Column();
    UNIT_ID.setVisible(0);
    UNIT_ID.setModel("RSL.UNIT_ID");

    Column STL_UNIT_ID = new Column();
    STL_UNIT_ID.setVisible(0);
    STL_UNIT_ID.setModel("RSL.STL_UNIT_ID");

    Column STL_UNIT_NUM = new Column();
    STL_UNIT_NUM.setModel("STL_UNIT.STL_UNIT_NUM");

    Column STL_UNIT_CODE = new Column();
    STL_UNIT_CODE.setModel("STL_UNIT.STL_UNIT_CODE");
    STL_UNIT_CODE.setVisible(0);

    Column STL_UNIT_NAME = new Column();
    STL_UNIT_NAME.setModel("STL_UNIT.STL_UNIT_NAME");

    Column TX_DATE = new Column();
    TX_DATE.setModel("RSL.TX_DATE");

    Column RT_VAL = new Column();
    RT_VAL.setModel("RSL.RT_VAL");

    Column RT_FEE = new Column();
    RT_FEE.setModel("RSL.RT_FEE");

    Column TX_FEE = new Column();
    TX_FEE.setModel("RSL.TX_FEE");

    Column PAY_VAL = new Column();
    PAY_VAL.setModel("RSL.PAY_VAL");

    Column RT_CMS = new Column();
    RT_CMS.setModel("RSL.RT_CMS");

    Column SV_CMS = new Column();
    SV_CMS.setModel("RSL.SV_CMS");

    Column TX_VAL = new Column();
    TX_VAL.setModel("RSL.TX_VAL");

    Column RO_VAL = new Column();
    RO_VAL.setModel("RSL.RO_VAL");

    Column RI_VAL = new Column();
    RI_VAL.setModel("RSL.RI_VAL");

    Column GEN_DATE = new Column();
    GEN_DATE.setModel("RSL.GEN_DATE");

    Column POSTED = new Column();
    POSTED.setVisible(0);
    POSTED.setModel("RSL.POSTED");

    Column POSTED_DESC = new Column();
    POSTED_DESC.setCalcType(3); // Calculated From Pick List
    POSTED_DESC
        .setPickList(new PickListDescriptor(booleanCodeSet, new String[] {
            "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "POSTED" },
            "DESCRIPTION", true));
    POSTED_DESC.setModel("SYS_CODE_DESC.POSTED_DESC");

    Column RT_VAL_SUM = new Column();
    RT_VAL_SUM.setModel("RSL.RT_VAL");
    RT_VAL_SUM.setColumnName("RT_VAL_SUM");
    // A null grouping column list makes the sum run over all rows of dataSet; each *_SUM column
    // below repeats this for its own source column.
    RT_VAL_SUM.setAgg(new AggDescriptor(null, "RT_VAL", new SumAggOperator()));
    RT_VAL_SUM.setCalcType(2);

    Column RT_FEE_SUM = new Column();
    RT_FEE_SUM.setModel("RSL.RT_FEE");
    RT_FEE_SUM.setColumnName("RT_FEE_SUM");
    RT_FEE_SUM.setAgg(new AggDescriptor(null, "RT_FEE", new SumAggOperator()));
    RT_FEE_SUM.setCalcType(2);

    Column TX_FEE_SUM = new Column();
    TX_FEE_SUM.setModel("RSL.TX_FEE");
    TX_FEE_SUM.setColumnName("TX_FEE_SUM");
    TX_FEE_SUM.setAgg(new AggDescriptor(null, "TX_FEE", new SumAggOperator()));
    TX_FEE_SUM.setCalcType(2);

    Column PAY_VAL_SUM = new Column();
    PAY_VAL_SUM.setModel("RSL.PAY_VAL");
    PAY_VAL_SUM.setColumnName("PAY_VAL_SUM");
    PAY_VAL_SUM.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
    PAY_VAL_SUM.setCalcType(2);

    Column RT_CMS_SUM = new Column();
    RT_CMS_SUM.setModel("RSL.RT_CMS");
    RT_CMS_SUM.setColumnName("RT_CMS_SUM");
    RT_CMS_SUM.setAgg(new AggDescriptor(null, "RT_CMS", new SumAggOperator()));
    RT_CMS_SUM.setCalcType(2);

    Column SV_CMS_SUM = new Column();
    SV_CMS_SUM.setModel("RSL.SV_CMS");
    SV_CMS_SUM.setColumnName("SV_CMS_SUM");
    SV_CMS_SUM.setAgg(new AggDescriptor(null, "SV_CMS", new SumAggOperator()));
    SV_CMS_SUM.setCalcType(2);

    Column TX_VAL_SUM = new Column();
    TX_VAL_SUM.setModel("RSL.TX_VAL");
    TX_VAL_SUM.setColumnName("TX_VAL_SUM");
    TX_VAL_SUM.setAgg(new AggDescriptor(null, "TX_VAL", new SumAggOperator()));
    TX_VAL_SUM.setCalcType(2);

    Column RO_VAL_SUM = new Column();
    RO_VAL_SUM.setModel("RSL.RO_VAL");
    RO_VAL_SUM.setColumnName("RO_VAL_SUM");
    RO_VAL_SUM.setAgg(new AggDescriptor(null, "RO_VAL", new SumAggOperator()));
    RO_VAL_SUM.setCalcType(2);

    Column RI_VAL_SUM = new Column();
    RI_VAL_SUM.setModel("RSL.RI_VAL");
    RI_VAL_SUM.setColumnName("RI_VAL_SUM");
    RI_VAL_SUM.setAgg(new AggDescriptor(null, "RI_VAL", new SumAggOperator()));
    RI_VAL_SUM.setCalcType(2);

    // This array sets the table's default column order. The names here must match those used by
    // refreshSiteColumns, showRowStatus, the sum labels and PostAction.
    dataSet.setColumns(new Column[] { RCC_ID, UNIT_ID, STL_UNIT_ID,
        STL_UNIT_NUM, STL_UNIT_CODE, STL_UNIT_NAME, TX_DATE, RT_VAL, RT_FEE,
        TX_VAL, TX_FEE, PAY_VAL, RT_CMS, SV_CMS, RO_VAL, RI_VAL, GEN_DATE,
        POSTED, POSTED_DESC, RT_VAL_SUM, RT_FEE_SUM, TX_VAL_SUM, TX_FEE_SUM,
        PAY_VAL_SUM, RT_CMS_SUM, SV_CMS_SUM, RO_VAL_SUM, RI_VAL_SUM });

    setTitle(DataModel.getDefault().getCaption("RSL"));

    // Size scales with row height, 40 rows wide and 18 high; a 16-pixel row gives 640 by 288.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 40, listTable.getRowHeight() * 18));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Five-pixel spacer columns on each side of the label and combo, and a five-pixel row below
    // them.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5 };
    filterModePanel.setLayout(gridBagLayout);

    circleLabel = new JLabel();
    filterModePanel.add(circleLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    circleLabel.setText(DataModel.getDefault().getLabel("RCC"));

    circleCombo = new JComboBox();
    circleCombo.addItemListener(new RccIdComboItemListener());
    // The twelve-character prototype fixes the combo's width however long the circle names are.
    circleCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    filterModePanel.add(circleCombo, new GridBagConstraints(2, 0, 1, 1, 2.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    postButton = new JButton();
    postButton.setAction(postAction);
    // Clears the text so the button shows only the action's icon.
    postButton.setText("");

    mainToolBar.add(postButton);

    summaryPanel = new JPanel();
    footerPanel.add(summaryPanel, BorderLayout.WEST);
    GridBagLayout summaryPanelLayout = new GridBagLayout();
    // Each caption and sum pair takes the next two grid columns of row 1, from 1 to 8, between
    // five-pixel spacer rows.
    summaryPanelLayout.rowHeights = new int[] {5, 0, 5};
    summaryPanel.setLayout(summaryPanelLayout);

    {
      rtCmsCaptionLabel = new JLabel();
      // Caption text is the ADD_UP_OF label formatted with the field's caption as its argument.
      rtCmsCaptionLabel.setText(MessageFormat.format(DataModel.getDefault()
          .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
          "RSL.RT_CMS")));
      summaryPanel.add(rtCmsCaptionLabel, new GridBagConstraints(1, 1, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 5, 0, 0), 0, 0));
    }

    {
      // Bound to the aggregate column, so it follows the dataset's total; "0" shows until data
      // arrives.
      rtCmsSumLabel = new JdbLabel();
      rtCmsSumLabel.setText("0");
      rtCmsSumLabel.setDataSet(dataSet);
      rtCmsSumLabel.setColumnName("RT_CMS_SUM");
      summaryPanel.add(rtCmsSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
          0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
              0, 0, 0), 0, 0));
    }

    {
      svCmsCaptionLabel = new JLabel();
      svCmsCaptionLabel.setText(MessageFormat.format(DataModel.getDefault()
          .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
          "RSL.SV_CMS")));
      summaryPanel.add(svCmsCaptionLabel, new GridBagConstraints(3, 1, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 5, 0, 0), 0, 0));
    }

    {
      svCmsSumLabel = new JdbLabel();
      svCmsSumLabel.setText("0");
      svCmsSumLabel.setDataSet(dataSet);
      svCmsSumLabel.setColumnName("SV_CMS_SUM");
      summaryPanel.add(svCmsSumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
          0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
              0, 0, 0), 0, 0));
    }

    {
      roValCaptionLabel = new JLabel();
      roValCaptionLabel.setText(MessageFormat.format(DataModel.getDefault()
          .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("RSL.RO_VAL")));
      summaryPanel.add(roValCaptionLabel, new GridBagConstraints(5, 1, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 5, 0, 0), 0, 0));
    }

    {
      roValSumLabel = new JdbLabel();
      roValSumLabel.setText("0");
      roValSumLabel.setDataSet(dataSet);
      roValSumLabel.setColumnName("RO_VAL_SUM");
      summaryPanel.add(roValSumLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
          0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
              0, 0, 0), 0, 0));
    }

    {
      riValCaptionLabel = new JLabel();
      riValCaptionLabel.setText(MessageFormat.format(DataModel.getDefault()
          .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("RSL.RI_VAL")));
      summaryPanel.add(riValCaptionLabel, new GridBagConstraints(7, 1, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 5, 0, 0), 0, 0));
    }

    {
      riValSumLabel = new JdbLabel();
      riValSumLabel.setText("0");
      riValSumLabel.setDataSet(dataSet);
      riValSumLabel.setColumnName("RI_VAL_SUM");
      summaryPanel.add(riValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0,
          0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
              0, 0, 0), 0, 0));
    }

    // Multiple interval selection lets a post cover several rows, which showRowStatus and
    // PostAction both walk.
    listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }

  /**
   * A change of selection fires a deselect and then a select event, so this runs twice. Each run
   * clears rows that belong to the previous circle. On the second run refreshSiteColumns returns
   * early because lastSiteCode already matches.
   */
  private class RccIdComboItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      dataSet.empty();
      refreshSiteColumns();
      showStatus();
    }
  }

  private class PostAction extends AbstractAction {

    /**
     * Caption comes from RUN and the tooltip from POST_ACCOUNT; the classpath icon is loaded only
     * outside design time.
     */
    PostAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/" + "buttons/run.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "POST_ACCOUNT"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      final int[] selectedRows = listTable.getSelectedRows();

      if (circleCombo.getSelectedItem() == null || selectedRows.length == 0) {
        return;
      }

      final String siteCode = (String) ((CodeValue) circleCombo
          .getSelectedItem()).code;

      worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          HashMap units = new HashMap();
          HashMap dates = new HashMap();
          // Groups the rows by STL_UNIT_NUM, taking the unit id from the first row of each unit
          // and collecting every TX_DATE. For example, rows (U1, d1, F), (U1, d2, F) and (U2, d3,
          // T) give one unit U1 with dates [d1, d2], and U2 is left out.
          for (int i = 0; i < selectedRows.length; i++) {
            Variant vStlUnitNum = new Variant(Variant.STRING);
            Variant vStlUnitId = new Variant(Variant.BIGDECIMAL);
            Variant vTxDate = new Variant(Variant.DATE);
            Variant vPosted = new Variant(Variant.STRING);
            dataSet.getVariant("STL_UNIT_NUM", selectedRows[i], vStlUnitNum);
            dataSet.getVariant("STL_UNIT_ID", selectedRows[i], vStlUnitId);
            dataSet.getVariant("TX_DATE", selectedRows[i], vTxDate);
            dataSet.getVariant("POSTED", selectedRows[i], vPosted);
            Date txDate = vTxDate.getDate();
            String unitNum = vStlUnitNum.getString();
            BigDecimal unitId = vStlUnitId.getBigDecimal();
            // Only rows whose POSTED is exactly "F" go into the post.
            if (vPosted.getString().equals("F")) {
              if (!units.containsKey(unitNum)) {
                units.put(unitNum, unitId);
                dates.put(unitNum, new ArrayList());
              }
              ((ArrayList) dates.get(unitNum)).add(txDate);
            }
          }
          VariantHolder successHolder = new VariantHolder();
          RetailSettle settle = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(RetailSettle.class);

          // HashMap order is unspecified, so units are posted in no fixed order. The first failing
          // unit throws, and units already posted stay posted on the server.
          Iterator i = units.keySet().iterator();
          while (i.hasNext()) {
            String unitNum = (String) i.next();
            worker.stepInto(MessageFormat.format(resources
                .getString("MSG_SETTLING"), unitNum));

            if (!settle.post(siteCode, (BigDecimal) Consumer
                .getDefaultConsumer().getEnv("OWNER_ID"),
                (BigDecimal) units.get(unitNum), (java.util.Date[]) ((ArrayList) dates
                    .get(unitNum)).toArray(new java.util.Date[] {}),
                successHolder)) {
              throw new Exception((String) successHolder.value);
            }
            // Checked after each unit so an interrupt stops the work before the next remote call.
            if (Thread.interrupted()) {
              throw new InterruptedException();
            }
          }

          return null;
        }
      });

      // Removes itself first so later worker runs don't repeat it. It then writes POSTED "T" on
      // every selected row.
      worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object data) {
          worker.setHook(null);
          for (int i = 0; i < selectedRows.length; i++) {
            dataSet.goToRow(selectedRows[i]);
            // The loading flag and update permission are raised only around each write, and the
            // finally block lowers them even if post throws.
            loading = true;
            dataSet.setEnableUpdate(true);
            try {
              dataSet.setString("POSTED", "T");
              dataSet.post();
            } finally {
              loading = false;
              dataSet.setEnableUpdate(false);
            }
          }

          // Merging accepts the local edits as the base state, so the dataset and the frame hold
          // no pending changes; the status is then refreshed for the current row.
          dataSet.mergeChanges(false);
          setModified(false);
          dataSet.goToRow(dataSet.getRow());
          showStatus();
        }
      });

      worker.start();
    }
  }

}
