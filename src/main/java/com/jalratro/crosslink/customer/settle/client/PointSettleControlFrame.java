/*
 * Shows and edits point-settlement control rows, one per unit, within a unit hierarchy picked from
 * a combo box, and totals four numeric columns in a footer. prepareData fetches the hierarchies
 * and the BOOLEAN codes, and prepared fills the combo and the pick-list source; selecting a
 * hierarchy sets filter variables and clears the rows. listEntity and flushEntity pass the
 * selected hierarchy id to a remote PointSettleControl stub. The custom editor and the change
 * listener on UNIT_NUM share the selectedUnit field, so a unit picked in the dialog is copied into
 * the row without a second remote lookup.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.settle.intf.PointSettleControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <code>PointSettleControlFrame</code> 积分结算控制单元
 * 
 */
public class PointSettleControlFrame extends SingleDataSetFrame {
  /**
   * Holds the BOOLEAN code list loaded in prepared; the two enable-flag pick lists read their CODE
   * and DESCRIPTION from it.
   */
  private StorageDataSet booleanDataSet;
  private JLabel unitHierLabel;
  private JComboBox unitHierCombo;
  private JLabel maxBalLabel;
  private JdbLabel maxBalSumLabel;
  private JdbLabel minBalSumLabel;
  private JLabel minBalLabel;
  private JPanel fillerPanel;
  private JLabel pgPntPsLabel;
  private JdbLabel pgPntPsSumLabel;
  private JLabel pgPntEncLabel;
  private JdbLabel pgPntEncSumLabel;
  /**
   * Unit chosen in the selection dialog, set by the custom edit listener and read and then cleared
   * by the UNIT_NUM change listener that runs once the returned number reaches the column.
   */
  private Record selectedUnit = null;

  public PointSettleControlFrame() {
    super();
    setBounds(0, 0, 800, 600);

    // Initialize components
    try {
      // Any setup failure is only printed, so the frame is still built and packed, possibly with
      // columns or footer parts missing.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack resizes the frame to its preferred size, which mostly comes from the list pane size set
    // in initComponents.
    pack();

    // Each table cell asks this checker before editing, in addition to any rules of the base
    // frame.
    listTable.addEditableChecker(new JdbTable.EditableChecker() {
      /**
       * @see com.borland.dbswing.JdbTable.EditableChecker#isEditable(int,
       *      java.lang.String)
       */
      public boolean isEditable(int row, String column) {
        Variant v = new Variant();
        // The row index comes from the table, so UNIT_ID is read from that row of the data set,
        // not from the current row.
        dataSet.getVariant("UNIT_ID", row, v);

        if (!v.isNull()) {
          // A row whose UNIT_ID equals the session's OWNER_ID is read-only in every column.
          if (v.getBigDecimal().compareTo(
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
            // 如果是公司账户，不允许修改
            return false;
          }
        }

        if (column.equals("UNIT_NUM")) {
          // UNIT_NUM identifies the unit and is editable only on a row that is still being
          // inserted; saved rows keep their unit.
          if (!dataSet.isEditingNewRow()) {
            return false;
          }
        }

        return true;
      }
    });
  }

  private void initComponents() throws Exception {
    booleanDataSet = new StorageDataSet();

    // The order of the array passed to setColumns below sets the column order; the hidden ids and
    // codes are filled from the chosen unit by the UNIT_NUM change listener.
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("PST_CTRL.UNIT_ID");

    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT_OWNER.OWNER_ID");

    Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("SYS_UNIT.UNIT_CODE");

    Column column11 = new Column();
    // The header colour marks the columns whose values validateData requires: UNIT_NUM here and
    // the two enable descriptions below.
    column11.setHeaderForeground(SystemColor.activeCaption);
    column11.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    // Custom editing routes cell edits through the unit selection dialog; the change listener then
    // resolves the resulting number into the hidden unit fields.
    column11.setCustomEditable(true);
    column11.addColumnChangeListener(new DataSetUnitNumChangeListener());
    column11
        .addColumnCustomEditListener(new DataSetUnitNumColumnCustomEditListener());

    Column column12 = new Column();
    column12.setEditable(false);
    column12.setModel("SYS_UNIT.UNIT_NAME");

    Column column5 = new Column();
    column5.setEditable(false);
    column5.setModel("PST_CTRL.LAST_STL_DATE");

    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("PST_CTRL.PS_ENABLED");

    Column column7 = new Column();
    column7.setHeaderForeground(SystemColor.activeCaption);
    column7.setCalcType(3);
    // The pick list matches booleanDataSet's CODE to this row's hidden PS_ENABLED and shows
    // DESCRIPTION, so picking a description writes the code into PS_ENABLED.
    column7.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PS_ENABLED" }, "DESCRIPTION", true));
    column7.setModel("SYS_CODE_DESC.PS_ENABLED_DESC");

    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("PST_CTRL.ENC_ENABLED");

    Column column13 = new Column();
    column13.setHeaderForeground(SystemColor.activeCaption);
    column13.setCalcType(3);
    column13.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ENC_ENABLED" }, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.ENC_ENABLED_DESC");

    Column column14 = new Column();
    column14.setModel("PST_CTRL.MAX_BAL");

    // Each _SUM column reuses the model of its source column under a new name and sums that column
    // across the data set; the footer JdbLabels bind to these names.
    Column column15 = new Column();
    column15.setModel("PST_CTRL.MAX_BAL");
    column15.setColumnName("MAX_BAL_SUM");
    column15.setCalcType(2);
    // With no group columns given, the sum covers all rows, so the footer shows a grand total; for
    // example MAX_BAL values 100 and 250 give 350.
    column15.setAgg(new AggDescriptor(null, "MAX_BAL", new SumAggOperator()));

    Column column16 = new Column();
    column16.setModel("PST_CTRL.MIN_BAL");

    Column column17 = new Column();
    column17.setModel("PST_CTRL.MIN_BAL");
    column17.setColumnName("MIN_BAL_SUM");
    column17.setCalcType(2);
    column17.setAgg(new AggDescriptor(null, "MIN_BAL", new SumAggOperator()));

    Column column18 = new Column();
    column18.setEditable(false);
    column18.setModel("PST_CTRL.PG_PNT_PS");

    Column column19 = new Column();
    column19.setModel("PST_CTRL.PG_PNT_PS");
    column19.setColumnName("PG_PNT_PS_SUM");
    column19.setCalcType(2);
    column19.setAgg(new AggDescriptor(null, "PG_PNT_PS", new SumAggOperator()));

    Column column20 = new Column();
    column20.setEditable(false);
    column20.setModel("PST_CTRL.PG_PNT_ENC");

    Column column21 = new Column();
    column21.setModel("PST_CTRL.PG_PNT_ENC");
    column21.setColumnName("PG_PNT_ENC_SUM");
    column21.setCalcType(2);
    column21.setAgg(new AggDescriptor(null, "PG_PNT_ENC", new SumAggOperator()));

    dataSet.setColumns(new Column[] { column9, column1, column10, column11,
        column12, column5, column6, column7, column8, column13, column14,
        column15, column16, column17, column18, column19, column20, column21 });

    // Title
    setTitle(DataModel.getDefault().getCaption("PST_CTRL"));

    // Sizes the list to 35 by 16 row heights; with a 20-pixel row that is 700 by 320 pixels, which
    // pack then uses for the frame.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 16));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // The 5-pixel outer columns pad the label and combo placed at grid x 1 and 2.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5 };
    filterModePanel.setLayout(gridBagLayout);

    unitHierLabel = new JLabel();
    filterModePanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
                0), 0, 0));
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

    unitHierCombo = new JComboBox();
    unitHierCombo.addItemListener(new UnitHierComboItemListener());
    // The prototype of twelve 'A' characters fixes the combo's preferred width, so long hierarchy
    // names do not widen the filter panel.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        12));
    filterModePanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 2.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // The footer repeats label and total pairs at grid x 1-2, 4-5, 7-8 and 10-11, with 5-pixel
    // spacer columns between the first three pairs.
    gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gridBagLayout1);
    
    maxBalLabel = new JLabel();
    // Each caption is built by putting the column caption into the ADD_UP_OF label pattern.
    maxBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "ADD_UP_OF"), DataModel.getDefault().getCaption("PST_CTRL.MAX_BAL")));
    footerExtendedPanel.add(maxBalLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    maxBalSumLabel = new JdbLabel();
    // The "0" text shows until the bound data set supplies the aggregate value.
    maxBalSumLabel.setText("0");
    maxBalSumLabel.setDataSet(dataSet);
    maxBalSumLabel.setColumnName("MAX_BAL_SUM");
    footerExtendedPanel.add(maxBalSumLabel,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    minBalLabel = new JLabel();
    minBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "ADD_UP_OF"), DataModel.getDefault().getCaption("PST_CTRL.MIN_BAL")));
    footerExtendedPanel.add(minBalLabel,
        new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    minBalSumLabel = new JdbLabel();
    minBalSumLabel.setText("0");
    minBalSumLabel.setDataSet(dataSet);
    minBalSumLabel.setColumnName("MIN_BAL_SUM");
    footerExtendedPanel.add(minBalSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    pgPntPsLabel = new JLabel();
    pgPntPsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "ADD_UP_OF"), DataModel.getDefault().getCaption("PST_CTRL.PG_PNT_PS")));
    footerExtendedPanel.add(pgPntPsLabel,
        new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    pgPntPsSumLabel = new JdbLabel();
    pgPntPsSumLabel.setText("0");
    pgPntPsSumLabel.setDataSet(dataSet);
    pgPntPsSumLabel.setColumnName("PG_PNT_PS_SUM");
    footerExtendedPanel.add(pgPntPsSumLabel,
        new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    pgPntEncLabel = new JLabel();
    pgPntEncLabel.setText(MessageFormat.format(DataModel.getDefault()
        .getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
        "PST_CTRL.PG_PNT_ENC")));
    footerExtendedPanel.add(pgPntEncLabel,
        new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    pgPntEncSumLabel = new JdbLabel();
    pgPntEncSumLabel.setText("0");
    pgPntEncSumLabel.setDataSet(dataSet);
    pgPntEncSumLabel.setColumnName("PG_PNT_ENC_SUM");
    footerExtendedPanel.add(pgPntEncSumLabel,
        new GridBagConstraints(11, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));

    fillerPanel = new JPanel();
    // The filler takes all extra width through its weightx of 1.0, keeping the totals packed to
    // the left of the footer.
    footerExtendedPanel.add(fillerPanel,
        new GridBagConstraints(12, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                0, 0, 0), 0, 0));
  }

  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
   */
  protected Object prepareData() throws Exception {
    // 设定数据集的主键为“编号”，而不是缺省的关键字列
    this.uniqueColumns = new String[] { "UNIT_CODE" };

    // Index 0 holds the hierarchies for the combo and index 1 the BOOLEAN codes; prepared reads
    // them by these positions.
    return new RecordSet[] { SysUnitHierarchyHelper.getJoinedRecordSet(),
        SysCodeHelper.getRecordSet("BOOLEAN") };
  }

  /**
   * @param data
   *          Object
   */
  protected void prepared(Object data) {
    // 加载数据集
    RecordSet[] rss = (RecordSet[]) data;
    // Loading the codes first lets the pick lists resolve descriptions once rows arrive.
    DataSetHelper.loadFromRecordSet(booleanDataSet, rss[1]);

    // 有效的单位范围
    Vector selectItems = new Vector();
    for (int i = 0; i < rss[0].recordCount(); i++) {
      // Each combo item carries UNIT_HIER_ID as its code, which the listeners and remote calls
      // read back from the selected item.
      selectItems.add(new CodeValue(rss[0].getRecord(i).getField("UNIT_HIER_ID")
          .getString(), rss[0].getRecord(i).getField("UNIT_HIER_NAME")
          .getString()));
    }

    unitHierCombo.setModel(new DefaultComboBoxModel(selectItems));

    // 设置默认选择有效值
    if (selectItems.size() > 0) {
      // Deselecting and then reselecting index 0 makes the combo fire item events even if the new
      // model already has index 0 selected, so the item listener sets the filter variables for the
      // first hierarchy.
      unitHierCombo.setSelectedIndex(-1);
      unitHierCombo.setSelectedIndex(0);
    }
  }

  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
   */
  protected void checkPrivileges() throws Exception {
    // One holder is shared by all four checks, so it keeps only the last check's output.
    VariantHolder rc = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "POINT_SETTLE_CONTROL_VIEW",
        Global.UNKNOWN_ID, rc);
    canInsert = SysUserPaHelper.validate(null, "POINT_SETTLE_CONTROL_ADD",
        Global.UNKNOWN_ID, rc);
    canModify = SysUserPaHelper.validate(null, "POINT_SETTLE_CONTROL_MODIFY",
        Global.UNKNOWN_ID, rc);
    canDelete = SysUserPaHelper.validate(null, "POINT_SETTLE_CONTROL_DELETE",
        Global.UNKNOWN_ID, rc);
  }

  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#canDeleteRow()
   */
  protected boolean canDeleteRow() {
    // A row is deletable only while it has no period point values in either column and no last
    // settlement date, so rows that were settled stay in place.
    if (dataSet.isNull("PG_PNT_PS") && dataSet.isNull("PG_PNT_ENC")
        && dataSet.isNull("LAST_STL_DATE")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#validateData(com.borland.dx.dataset.ReadWriteRow,
   *      com.borland.dx.dataset.ReadRow)
   */
  protected void validateData(ReadWriteRow row, ReadRow parameters)
      throws Exception {
    // Runs on save; each blank required value raises ColumnRequiredException for its column in the
    // list table.
    if (row.getString("UNIT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_NUM"), listTable);
    }

    if (row.getString("PS_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PS_ENABLED"), listTable);
    }

    if (row.getString("ENC_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ENC_ENABLED"), listTable);
    }
  }
  
  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#listEntity(java.lang.Object)
   */
  protected Object listEntity(Object parameters) throws Exception {
	    // When no hierarchy is selected an empty string is sent, while the listeners use null in
	    // that case.
	    String unitHierId = "";
	    if(unitHierCombo.getSelectedItem() != null)
	      unitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString();
	    VariantHolder rc = new VariantHolder();

	    VariantHolder dataHolder = new VariantHolder();
	    // The remote list call fills this record set, which becomes the rows the base frame shows.
	    dataHolder.value = new TransientRecordSet();
	    PointSettleControl point = new RMIProxy(Consumer
	        .getDefaultConsumer().getSession())
	        .newStub(PointSettleControl.class);

	    // On failure the message in rc becomes the exception text, so the base frame reports the
	    // server's message.
	    if (!point.list(unitHierId, parameters, dataHolder, rc)) {
	      throw new Exception((String) rc.value);
	    }

	    return dataHolder.value;
  }  

  /**
   * @see com.jalratro.workbench.framebase.SingleDataSetFrame#flushEntity(java.lang.Object)
   */
  protected Object flushEntity(Object parameters) throws Exception {
	  
	    String unitHierId = "";
	    if(unitHierCombo.getSelectedItem() != null)
	      unitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString();
	    VariantHolder rc = new VariantHolder();
	    VariantHolder dataHolder = new VariantHolder();
	  
	    // A stub is created per call from the current consumer session rather than cached.
	    PointSettleControl pstCtrlFacade = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(PointSettleControl.class);
		    // flush takes rc before dataHolder; a failure takes its message from dataHolder, and
		    // on success rc's value is returned to the base frame.
		    if (!pstCtrlFacade.flush(unitHierId, parameters, rc, dataHolder)) {
		      throw new RemoteException((String) dataHolder.value);
		    }

    return rc.value;
  }
  
  /**
   * PointSettleControlFrame.java内部类
   */
  private class DataSetUnitNumChangeListener extends ColumnChangeAdapter {
    /**
     * @param dataSet
     * @param column
     * @param value
     * @throws DataSetException
     */
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception, DataSetException {
      // Clearing the unit number clears the value and the four fields copied from the unit, so no
      // stale unit stays linked to the row.
      if (value.getString().toString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("OWNER_ID");
        dataSet.setAssignedNull("UNIT_CODE");
        dataSet.setAssignedNull("UNIT_NAME");
      } else {
        // The remote lookup runs only when the number was typed, or differs from the unit picked
        // in the dialog; a dialog pick whose number matches skips it.
        if (selectedUnit == null
            || !selectedUnit.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          String unitHierId = null;
          if (unitHierCombo.getSelectedItem() != null)
            unitHierId = ((CodeValue) unitHierCombo.getSelectedItem()).code
                .toString();

          // 根据单位编号找到该单位
          VariantHolder rc = new VariantHolder(), dataHolder = new VariantHolder();
          dataHolder.value = new TransientRecordSet();
          SysUnitHierarchy sysUnitHier = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(SysUnitHierarchy.class);
          // Looks up the unit by hierarchy, the session's OWNER_ID and the entered number; a false
          // result becomes an exception with the server's message, which rejects the entered
          // value.
          if (!sysUnitHier.getNode(unitHierId, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), null,
              dataHolder, rc)) {
            throw new Exception((String) rc.value);
          }

          // The first record of the lookup result is taken as the unit.
          selectedUnit = ((RecordSet) dataHolder.value).getRecord(0);
        }

        dataSet.setBigDecimal("UNIT_ID", selectedUnit.getField("UNIT_ID")
            .getNumber());
        dataSet.setBigDecimal("OWNER_ID", selectedUnit.getField("OWNER_ID")
            .getNumber());
        dataSet.setString("UNIT_CODE", selectedUnit.getField("UNIT_CODE")
            .getString());
        dataSet.setString("UNIT_NAME", selectedUnit.getField("UNIT_NAME")
            .getString());

        // Clearing the pick after copying means the next edit is resolved afresh instead of
        // reusing an earlier selection.
        selectedUnit = null;
      }

    }
  }

  /**
   * PointSettleControlFrame.java内部类
   */
  private class DataSetUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = null;
      if (unitHierCombo.getSelectedItem() != null)
        unitHierId = ((CodeValue) unitHierCombo.getSelectedItem()).code
            .toString();

      RecordSet rcSet = null;
      // The dialog is limited to the session owner, the selected hierarchy, the VE unit type and
      // the same view right used by the filter, and returns null when nothing is chosen.
      if ((rcSet = SysHierarchyUnitSelectDialog.select(
          PointSettleControlFrame.this, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), unitHierId,
          new String[] { "VE" }, null, false,
          "POINT_SETTLE_CONTROL_VIEW")) != null) {
        // Storing the full record lets the change listener fill UNIT_ID, OWNER_ID, UNIT_CODE and
        // UNIT_NAME without another remote call.
        selectedUnit = rcSet.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rcSet.getRecord(0).getField("UNIT_NUM").getString());
        return v;
      }
      // Returning null leaves the cell unchanged.
      return null;
    }
  }

  /**
   * PointSettleControlFrame.java内部类
   */
  private class UnitHierComboItemListener implements ItemListener {
    /**
     * Fires for both the deselect and the select event of a change; each call rewrites the
     * variables from the current selection.
     */
    public void itemStateChanged(ItemEvent ie) {
      String unitHierId = null;
      if (unitHierCombo.getSelectedItem() != null)
        unitHierId = ((CodeValue) unitHierCombo.getSelectedItem()).code
            .toString();
      // These variables feed the filter panel and are set from the same hierarchy, unit type and
      // right that the unit dialog uses.
      dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
          "VE");
      dataSetFilterPanel.getVariables().put("POINT_SETTLE_CONTROL",
          "POINT_SETTLE_CONTROL_VIEW");
      // Emptying the rows keeps the list from showing units of the previous hierarchy until it is
      // listed again.
      dataSet.empty();
      showStatus();
    }
  }
}
