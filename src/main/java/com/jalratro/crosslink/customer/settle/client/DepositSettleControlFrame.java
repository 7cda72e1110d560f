/*
 * Swing frame for viewing, adding, editing and saving deposit settlement control rows, one row per
 * organizational unit, within a unit hierarchy picked in a combo box. prepared expects the
 * two-element array that prepareData builds: the hierarchies fill the combo and the BOOLEAN system
 * codes fill codeSet, which backs two pick lists. Changing the hierarchy stores filter variables
 * and empties the grid, and listEntity and flushEntity send the selected hierarchy id to the
 * remote DepositSettleControl service. A unit is picked by number, either from a selection dialog
 * or by typing it; the field selectedUnit carries the dialog's record over to the column change
 * listener. Footer labels are bound to four aggregate columns that sum the balance and value
 * columns.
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
import com.jalratro.crosslink.customer.settle.intf.DepositSettleControl;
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

public class DepositSettleControlFrame extends SingleDataSetFrame {
  /**
   * BOOLEAN system codes (CODE, DESCRIPTION) loaded in prepared; it is the pick-list source that
   * maps each description shown in the grid back to the code stored in DEP_ENABLED or PAY_ENABLED.
   */
  private StorageDataSet codeSet;
  private JLabel unitHierLabel;
  private JComboBox unitHierCombo;
  private JLabel maxBalTotalLabel;
  private JdbLabel maxBalSumLabel;
  private JdbLabel minBalSumLabel;
  private JLabel minBalTotalLabel;
  private JPanel spacerPanel;
  private JLabel pgDepValTotalLabel;
  private JdbLabel pgDepValSumLabel;
  private JLabel pgPayValTotalLabel;
  private JdbLabel pgPayValSumLabel;

  /**
   * Unit record chosen in the selection dialog, kept until the change listener copies its fields
   * into the row; the listener then clears it, so a later typed number is always looked up
   * remotely.
   */
  private Record selectedUnit = null;

  public DepositSettleControlFrame() {
    this.setBounds(0, 0, 800, 600);
    // A failure while building components is only printed, and the frame is still packed and shown
    // with whatever was built.
    try {
      this.initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();

    // Any row whose UNIT_ID equals the session OWNER_ID is read-only in every column; on other
    // rows UNIT_NUM can change only while the data set is editing a new row.
    this.listTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        Variant v = new Variant();
        // Reads UNIT_ID of the row being asked about, which may differ from the current row.
        dataSet.getVariant("UNIT_ID", row, v);
        // compareTo rather than equals ignores scale, so a UNIT_ID of 100 matches an OWNER_ID of
        // 100.00 and that row is locked.
        if (!v.isNull()
            && v.getBigDecimal().compareTo(
                (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")) ==
            0) {
          return false;
        }
        if (columnName.equals("UNIT_NUM") && !dataSet.isEditingNewRow()) {
          return false;
        }

        return true;
      }
    });
  }

  private void initComponents() throws Exception {
    // Created before the columns because the two pick-list descriptors below refer to it.
    this.codeSet = new StorageDataSet();

    Column col1 = new Column();
    col1.setVisible(0);
    col1.setModel("DST_CTRL.UNIT_ID");

    Column col2 = new Column();
    col2.setVisible(0);
    col2.setModel("SYS_UNIT_OWNER.OWNER_ID");

    Column col3 = new Column();
    col3.setVisible(0);
    col3.setModel("SYS_UNIT.UNIT_CODE");

    Column col4 = new Column();
    // The highlighted headers mark unit number and the two flag descriptions, whose values
    // validateData requires.
    col4.setHeaderForeground(SystemColor.activeCaption);
    col4.setCustomEditable(true);
    col4.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    // Typing a number triggers the change listener; the custom edit listener opens the unit
    // dialog, whose result also passes through the change listener.
    col4.addColumnChangeListener(new DataSetUnitNumChangeListener());
    col4.addColumnCustomEditListener(
        new DataSetUnitNumColumnCustomEditListener());

    Column col5 = new Column();
    col5.setEditable(false);
    col5.setModel("SYS_UNIT.UNIT_NAME");

    Column col6 = new Column();
    col6.setEditable(false);
    col6.setModel("DST_CTRL.LAST_STL_DATE");

    Column col7 = new Column();
    col7.setVisible(0);
    col7.setModel("DST_CTRL.DEP_ENABLED");

    Column col8 = new Column();
    col8.setHeaderForeground(SystemColor.activeCaption);
    col8.setCalcType(3);
    // The description shown comes from the codeSet row whose CODE matches DEP_ENABLED; picking a
    // description writes that row's CODE into DEP_ENABLED, and the last argument keeps entries to
    // values in the list.
    col8.setPickList(new PickListDescriptor(this.codeSet,
                                            new String[] {"CODE"},
                                            new String[] {"DESCRIPTION"},
                                            new String[] {"DEP_ENABLED"},
                                            "DESCRIPTION", true));
    col8.setModel("SYS_CODE_DESC.DEP_ENABLED_DESC");

    Column col9 = new Column();
    col9.setVisible(0);
    col9.setModel("DST_CTRL.PAY_ENABLED");

    Column col10 = new Column();
    col10.setHeaderForeground(SystemColor.activeCaption);
    col10.setCalcType(3);
    col10.setPickList(new PickListDescriptor(this.codeSet,
                                             new String[] {"CODE"},
                                             new String[] {"DESCRIPTION"},
                                             new String[] {"PAY_ENABLED"},
                                             "DESCRIPTION", true));
    col10.setModel("SYS_CODE_DESC.PAY_ENABLED_DESC");

    Column col11 = new Column();
    // Editable balance column; the next column shares its model but is renamed and made an
    // aggregate.
    col11.setModel("DST_CTRL.MAX_BAL");

    Column col12 = new Column();
    col12.setModel("DST_CTRL.MAX_BAL");
    col12.setColumnName("MAX_BAL_SUM");
    col12.setCalcType(2);
    // With no grouping columns the sum covers the whole data set, e.g. MAX_BAL values 100 and 250
    // give MAX_BAL_SUM 350, shown by maxBalSumLabel.
    col12.setAgg(
        new AggDescriptor(null, "MAX_BAL", new SumAggOperator()));

    Column col13 = new Column();
    col13.setModel("DST_CTRL.MIN_BAL");

    Column col14 = new Column();
    col14.setModel("DST_CTRL.MIN_BAL");
    col14.setColumnName("MIN_BAL_SUM");
    col14.setCalcType(2);
    col14.setAgg(
        new AggDescriptor(null, "MIN_BAL", new SumAggOperator()));

    Column col15 = new Column();
    // Read-only in the grid; a value in this column or in PG_PAY_VAL or LAST_STL_DATE blocks
    // deletion in canDeleteRow.
    col15.setEditable(false);
    col15.setModel("DST_CTRL.PG_DEP_VAL");

    Column col16 = new Column();
    col16.setModel("DST_CTRL.PG_DEP_VAL");
    col16.setColumnName("PG_DEP_VAL_SUM");
    col16.setCalcType(2);
    col16.setAgg(
        new AggDescriptor(null, "PG_DEP_VAL", new SumAggOperator()));

    Column col17 = new Column();
    col17.setEditable(false);
    col17.setModel("DST_CTRL.PG_PAY_VAL");

    Column col18 = new Column();
    col18.setModel("DST_CTRL.PG_PAY_VAL");
    col18.setColumnName("PG_PAY_VAL_SUM");
    col18.setCalcType(2);
    col18.setAgg(
        new AggDescriptor(null, "PG_PAY_VAL", new SumAggOperator()));

    // Array order sets grid column order; each sum column follows the column it totals.
    this.dataSet.setColumns(new Column[] {col1, col2, col3, col4, col5, col6,
                            col7, col8, col9, col10, col11, col12, col13, col14,
                            col15, col16, col17, col18});

    this.setTitle(
        DataModel.getDefault().getCaption("DST_CTRL"));

    /** Resize the JDBTable's ScrollPane. */
    this.listTablePane.setPreferredSize(
        new Dimension(this.listTable.getRowHeight() * 35,
                      this.listTable.getRowHeight() * 16));

    GridBagLayout extendedLayout = new GridBagLayout();
    // Outer 5-pixel columns pad the label at grid x 1 and the combo at x 2, which takes extra
    // width.
    extendedLayout.columnWidths = new int[] {5, 0, 0, 5};
    extendedLayout.rowHeights = new int[] {0, 5};
    this.filterModePanel.setLayout(extendedLayout);
    this.unitHierLabel = new JLabel();
    this.filterModePanel.add(this.unitHierLabel,
                             new GridBagConstraints(1, 0, 1, 1, 0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0),
                                                    0, 0));
    this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    this.unitHierCombo = new JComboBox();
    // The listener is attached before prepared installs the model, so the first selection made
    // there reaches it.
    this.unitHierCombo.addItemListener(new UnitHierComboItemListener());
    // A prototype of 12 characters fixes the combo width regardless of hierarchy name lengths.
    this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.
                                                stringOfChar('A', 12));
    this.filterModePanel.add(this.unitHierCombo,
                             new GridBagConstraints(2, 0, 1, 1, 2.0,
                                                    0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(0, 0, 0, 0),
                                                    0, 0));

    // footerExtendedPanel
    GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
    // Caption and sum pairs sit at grid x 1-2, 4-5, 7-8 and 10-11 with 5-pixel gap columns between
    // them; the spacer at x 12 has weight 1.0 and takes the spare width, keeping the totals to the
    // left.
    footerExtendedPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0,
        0, 5};
    this.footerExtendedPanel.setLayout(footerExtendedPanelLayout);
    this.maxBalTotalLabel = new JLabel();
    // Fills the ADD_UP_OF label pattern with the column caption as argument {0}.
    this.maxBalTotalLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[] {DataModel.getDefault().
                              getCaption("DST_CTRL.MAX_BAL")}));
    this.footerExtendedPanel.add(this.maxBalTotalLabel,
                                 new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.maxBalSumLabel = new JdbLabel();
    // Placeholder text until the bound label shows the aggregate value.
    this.maxBalSumLabel.setText("0");
    this.maxBalSumLabel.setDataSet(this.dataSet);
    this.maxBalSumLabel.setColumnName("MAX_BAL_SUM");
    this.footerExtendedPanel.add(this.maxBalSumLabel,
                                 new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.minBalTotalLabel = new JLabel();
    this.minBalTotalLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[] {DataModel.getDefault().
                              getCaption("DST_CTRL.MIN_BAL")}));
    this.footerExtendedPanel.add(this.minBalTotalLabel,
                                 new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.minBalSumLabel = new JdbLabel();
    this.minBalSumLabel.setText("0");
    this.minBalSumLabel.setDataSet(this.dataSet);
    this.minBalSumLabel.setColumnName("MIN_BAL_SUM");
    this.footerExtendedPanel.add(this.minBalSumLabel,
                                 new GridBagConstraints(5, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.pgDepValTotalLabel = new JLabel();
    this.pgDepValTotalLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[] {DataModel.getDefault().
                              getCaption("DST_CTRL.PG_DEP_VAL")}));
    this.footerExtendedPanel.add(this.pgDepValTotalLabel,
                                 new GridBagConstraints(7, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.pgDepValSumLabel = new JdbLabel();
    this.pgDepValSumLabel.setText("0");
    this.pgDepValSumLabel.setDataSet(this.dataSet);
    this.pgDepValSumLabel.setColumnName("PG_DEP_VAL_SUM");
    this.footerExtendedPanel.add(this.pgDepValSumLabel,
                                 new GridBagConstraints(8, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.pgPayValTotalLabel = new JLabel();
    this.pgPayValTotalLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[] {DataModel.getDefault().
                              getCaption("DST_CTRL.PG_PAY_VAL")}));
    this.footerExtendedPanel.add(this.pgPayValTotalLabel,
                                 new GridBagConstraints(10, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.pgPayValSumLabel = new JdbLabel();
    this.pgPayValSumLabel.setText("0");
    this.pgPayValSumLabel.setDataSet(this.dataSet);
    this.pgPayValSumLabel.setColumnName("PG_PAY_VAL_SUM");
    this.footerExtendedPanel.add(this.pgPayValSumLabel,
                                 new GridBagConstraints(11, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.spacerPanel = new JPanel();
    this.footerExtendedPanel.add(this.spacerPanel,
                                 new GridBagConstraints(12, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // footerExtendedPanel End
  }

  /**
   * Names UNIT_CODE as the unique column and returns the joined hierarchy records at index 0 and
   * the BOOLEAN codes at index 1, the order prepared reads them in.
   */
  protected Object prepareData() throws Exception {
    uniqueColumns = new String[] {"UNIT_CODE"};

    RecordSet boolRS = SysCodeHelper.getRecordSet("BOOLEAN");

    return new RecordSet[] {
        SysUnitHierarchyHelper.getJoinedRecordSet(), boolRS};
  }

  /**
   * Index 1 goes into codeSet for the pick lists; index 0 becomes one CodeValue of id and name per
   * hierarchy in the combo.
   */
  protected void prepared(Object obj) {
    RecordSet boolRS = ( (RecordSet[]) obj)[1];
    DataSetHelper.loadFromRecordSet(this.codeSet, boolRS);

    Vector boolDesc = new Vector();
    boolDesc.add(new CodeValue("", ""));

    RecordSet rs = ( (RecordSet[]) obj)[0];

    // 初始化"单位树"
    Vector unitHiers = new Vector();
    for (int i = 0; i < rs.recordCount(); i++) {
      unitHiers.add(new CodeValue(rs.getRecord(i).getField("UNIT_HIER_ID"). getString(),
                                  rs.getRecord(i).getField("UNIT_HIER_NAME").getString()));
    }
    this.unitHierCombo.setModel(new DefaultComboBoxModel(unitHiers));
    // The DefaultComboBoxModel built from a non-empty Vector already selects the first item, so
    // selecting index 0 alone would fire no event; clearing to -1 first makes the selection of 0
    // reach the item listener. With no hierarchies nothing is selected and listEntity sends an
    // empty id.
    if (unitHiers.size() > 0) {
      this.unitHierCombo.setSelectedIndex(-1);
      this.unitHierCombo.setSelectedIndex(0);
    }
  }

  /**
   * Each permission is checked against Global.UNKNOWN_ID; the same holder is reused, so after the
   * last call it holds only the delete check's output.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder result = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE_CONTROL_VIEW",
                                            Global.UNKNOWN_ID,
                                            result);
    this.canInsert = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE_CONTROL_ADD",
                                              Global.UNKNOWN_ID, result);
    this.canModify = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE_CONTROL_MODIFY",
                                              Global.UNKNOWN_ID, result);
    this.canDelete = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE_CONTROL_DELETE",
                                              Global.UNKNOWN_ID, result);
  }

  /**
   * Only rows that were never settled can be deleted: a row with any of PG_DEP_VAL, PG_PAY_VAL or
   * LAST_STL_DATE set is kept.
   */
  protected boolean canDeleteRow() {
    return (this.dataSet.isNull("PG_DEP_VAL") &&
            this.dataSet.isNull("PG_PAY_VAL") &&
            this.dataSet.isNull("LAST_STL_DATE"));
  }

  /**
   * Checks unit number, then deposit flag, then pay flag; the first empty one raises
   * ColumnRequiredException for that column, so later ones are not reported in the same pass.
   */
  protected void validateData(ReadWriteRow row, ReadRow poseRow) throws
      Exception {

    if (row.getString("UNIT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_NUM"),
                                        this.listTable);
    }
    if (row.getString("DEP_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DEP_ENABLED"),
                                        this.listTable);
    }
    if (row.getString("PAY_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PAY_ENABLED"),
                                        this.listTable);
    }

  }

  protected Object listEntity(Object usrObj) throws Exception {

    // An empty id stands for no selected hierarchy.
    String unitHierID = "";
    if (this.unitHierCombo.getSelectedItem() != null) {
      unitHierID = ( (CodeValue) this.unitHierCombo.getSelectedItem()).code.
          toString();
    }

    VariantHolder causeCode = new VariantHolder();
    VariantHolder result = new VariantHolder();
    // The service fills result, which starts as an empty TransientRecordSet; on failure causeCode
    // carries the message for the exception.
    result.value = (RecordSet) new TransientRecordSet();

    RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    DepositSettleControl depositSettleControl = rmiProxy.newStub(DepositSettleControl.class);

    if (!depositSettleControl.list(unitHierID, usrObj, result, causeCode)) {
      throw new Exception( (String) causeCode.value);
    }

    return result.value;
  }

  /**
   * Sends the pending changes with the selected hierarchy id and returns the success value
   * reported by the service; a false return raises RemoteException with causeCode's message.
   */
  protected Object flushEntity(Object usrObj) throws Exception {

    String unitHierID = "";
    if (this.unitHierCombo.getSelectedItem() != null) {
      unitHierID = ( (CodeValue) this.unitHierCombo.getSelectedItem()).code.
          toString();
    }

    VariantHolder success = new VariantHolder();
    VariantHolder causeCode = new VariantHolder();

    RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    DepositSettleControl depositSettleControl = rmiProxy.newStub(DepositSettleControl.class);

    if (!depositSettleControl.flush(unitHierID, usrObj, success, causeCode)) {
      throw new RemoteException( (String) causeCode.value);
    }

    return success.value;

  }

  /**
   * Resolves a unit number to its unit record in validate and fills UNIT_ID, OWNER_ID, UNIT_CODE
   * and UNIT_NAME of the row, or clears them when the number is emptied.
   */
  private class DataSetUnitNumChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception, DataSetException {

      if (newValue.getString().toString().length() == 0) {
        // Clearing the number also clears the four derived columns, so no stale unit stays on the
        // row.
        newValue.setNull(1);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("OWNER_ID");
        dataSet.setAssignedNull("UNIT_CODE");
        dataSet.setAssignedNull("UNIT_NAME");
      }
      else {
        // Skips the remote lookup only when the dialog just chose a unit with this same number; a
        // typed number, or one differing from the dialog's, is looked up.
        if (selectedUnit == null ||
            !selectedUnit.getField("UNIT_NUM").getString().equals(newValue.
            getString())) {
          String unitHierID = null;
          if (unitHierCombo.
              getSelectedItem() != null) {
            unitHierID = ( (CodeValue) unitHierCombo.
                          getSelectedItem()).code.
                toString();
          }
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();

          VariantHolder causeCode = new VariantHolder();

          RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().
                                           getSession());

          SysUnitHierarchy sysUnitHierarchy = rmiProxy.
              newStub(SysUnitHierarchy.
                      class);

          // Looks up the node by hierarchy id, session OWNER_ID and the typed number; a false
          // return raises an exception with causeCode's message, leaving the row's unit columns as
          // they were.
          if (!sysUnitHierarchy.getNode(unitHierID,
                                        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              newValue.toString(), null,
                                        vh, causeCode)) {
            throw new Exception( (String) causeCode.value);
          }

          // The first record of the lookup result is taken as the unit.
          selectedUnit = ( (RecordSet) vh.value).getRecord(0);

        }

        dataSet.setBigDecimal("UNIT_ID",
                                    selectedUnit.getField("UNIT_ID").getNumber());
        dataSet.setBigDecimal("OWNER_ID",
                                    selectedUnit.getField("OWNER_ID").
                                    getNumber());
        dataSet.setString("UNIT_CODE",
                          selectedUnit.getField("UNIT_CODE").getString());
        dataSet.setString("UNIT_NAME",
                          selectedUnit.getField("UNIT_NAME").getString());

        // Cleared so the dialog's record is used only for the edit it came from.
        selectedUnit = null;

      }

    }
  }

  /**
   * Opens the unit dialog for the selected hierarchy and session owner, limited to unit type VE
   * and the view permission. On a choice it stores the record in selectedUnit and returns its
   * UNIT_NUM, which then passes through the change listener; on cancel it returns null.
   */
  private class DataSetUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierID = null;
      if (unitHierCombo.getSelectedItem() != null) {
        unitHierID = ( (CodeValue) unitHierCombo.getSelectedItem()).code.
            toString();
      }

      RecordSet result = SysHierarchyUnitSelectDialog.select(
          DepositSettleControlFrame.this,
          (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          unitHierID, new String[] {"VE"}, null, false,
          "DEPOSIT_SETTLE_CONTROL_VIEW");

      if (result != null) {
        selectedUnit = result.getRecord(0);
        Variant returnVariant = new Variant(Variant.STRING);
        returnVariant.setString(result.getRecord(0).getField("UNIT_NUM").getString());
        return returnVariant;
      }
      return null;
    }
  }

  /**
   * Swing calls this on deselection and on selection, so one change can run it twice; each run
   * reads the combo's current item, so both store the same hierarchy id.
   */
  private class UnitHierComboItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {

      String unitHierID = null;
      if (unitHierCombo.getSelectedItem() != null) {
        unitHierID = ( (CodeValue) unitHierCombo.getSelectedItem()).code.
            toString();
      }
      // These variables pass the hierarchy, unit type VE and view permission to the filter panel.
      dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierID);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
      dataSetFilterPanel.getVariables().put("DEPOSIT_SETTLE_CONTROL",
                                            "DEPOSIT_SETTLE_CONTROL_VIEW");
      // Emptied so rows from the previous hierarchy are not shown under the new one; showStatus
      // then refreshes the status display.
      dataSet.empty();
      showStatus();
    }
  }

}
