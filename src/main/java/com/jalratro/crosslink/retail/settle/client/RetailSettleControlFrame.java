/*
 * Swing list-and-edit frame for settle-control rows per unit, filtered by the item picked in an
 * RCC combo box. prepareData loads the circle records and BOOLEAN codes, and prepared turns the
 * circle records into combo items. buildFilter, listEntity and flushEntity read the combo's
 * current RCC_ID and pass it to the filter and to remote RetailSettleControl calls. Switching the
 * combo empties the loaded rows. Editing UNIT_NUM pairs a selection dialog (customEdit) with a
 * change validator through the shared selectedUnit field. The validator copies the unit's id,
 * owner, code and name into the row, looking the unit up remotely when it did not come from the
 * dialog.
 */
package com.jalratro.crosslink.retail.settle.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.settle.intf.RetailSettleControl;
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
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class RetailSettleControlFrame extends SingleDataSetFrame {
  /**
   * Set by the UNIT_NUM custom editor when a unit is picked in the dialog, then consumed and
   * cleared by the change validator. This lets the validator skip the remote lookup when the
   * number matches.
   */
  private Record selectedUnit = null;
  /**
   * Loaded in prepared, one record per combo item in the same order. buildFilter searches it by
   * RCC_ID to find UNIT_HIER_ID.
   */
  private RecordSet circleRecords = null;
  private StorageDataSet booleanDataSet;
  private JLabel hierLabel;
  private JComboBox hierCombo;

  public RetailSettleControlFrame() {
    this.setBounds(0, 0, 800, 600);
    try {
      initLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
    // A row is read-only when its UNIT_ID equals the session's OWNER_ID. UNIT_NUM is editable only
    // while a new row is being inserted, because the unit columns are derived from it.
    listTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        Variant v = new Variant();
        // Reads UNIT_ID from the row index being checked, not from the dataset's current row.
        dataSet.getVariant("UNIT_ID", row, v);
        if (!v.isNull()) {
          // compareTo ignores scale, so for example 5 and 5.00 count as equal. The env value must
          // be a BigDecimal for the cast to succeed.
          if (v.getBigDecimal().compareTo((BigDecimal) Consumer.
                                         getDefaultConsumer().getEnv(
              "OWNER_ID")) == 0) {
            return false;
          }
        }
        if (columnName.equals("UNIT_NUM") && !dataSet.isEditingNewRow()) {
          return false;
        }
        return true;
      }
    });
  }

  private void initLayout() throws Exception {
    booleanDataSet = new StorageDataSet();
    // c1 to c3 are hidden and filled from the chosen unit. c4 (UNIT_NUM) is the only column the
    // user types into, with a custom editor and a validator. c5 and c6 are read-only. The array
    // order passed to setColumns fixes the column order.
    Column c1 = new Column();
    c1.setVisible(0);
    c1.setModel("PST_CTRL.UNIT_ID");
    Column c2 = new Column();
    c2.setVisible(0);
    c2.setModel("SYS_UNIT_OWNER.OWNER_ID");
    Column c3 = new Column();
    c3.setVisible(0);
    c3.setModel("SYS_UNIT.UNIT_CODE");
    Column c4 = new Column();
    c4.setHeaderForeground(SystemColor.activeCaption);
    c4.setModel("SYS_UNIT_OWNER.UNIT_NUM");
    c4.setCustomEditable(true);
    c4.addColumnChangeListener(new DataSetUnitNumChangeListener());
    c4.addColumnCustomEditListener(new DataSetUnitNumColumnCustomEditListener());
    Column c5 = new Column();
    c5.setEditable(false);
    c5.setModel("SYS_UNIT.UNIT_NAME");
    Column c6 = new Column();
    c6.setEditable(false);
    c6.setModel("RST_CTRL.LAST_STL_DATE");
    dataSet.setColumns(new Column[] {c1, c2, c3, c4, c5, c6});
    setTitle(DataModel.getDefault().getCaption("RST_CTRL"));
    // Size is scaled from the row height: a 16-pixel row gives 560 by 288.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
                                                 listTable.getRowHeight() * 18));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // The 5-pixel outer columns pad the label and the combo on both sides. The second row adds 5
    // pixels below them.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout.rowHeights = new int[] {0, 5};
    filterModePanel.setLayout(gridBagLayout);
    hierLabel = new JLabel();
    filterModePanel.add(hierLabel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    hierLabel.setText(DataModel.getDefault().getLabel("RCC"));
    hierCombo = new JComboBox();
    hierCombo.addItemListener(new UnitHierComboItemListener());
    // The prototype of twelve 'A' characters sizes the combo from a fixed width rather than from
    // its longest item.
    hierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
    // weightx 2 lets the combo, not the label, absorb extra horizontal space.
    filterModePanel.add(hierCombo,
                        new GridBagConstraints(2, 0, 1, 1, 2, 0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
  }

  protected Object prepareData() throws Exception {
    // UNIT_CODE is declared as the unique column. prepared relies on the returned array's order:
    // circle records first, BOOLEAN codes second.
    uniqueColumns = new String[] {"UNIT_CODE"};
    return new RecordSet[] {
        RetailCircleHelper.getJoinedRecordSet(),
        SysCodeHelper.getRecordSet("BOOLEAN")};
  }

  protected void prepared(Object data) {
    RecordSet[] rss = (RecordSet[]) data;
    circleRecords = rss[0];
    DataSetHelper.loadFromRecordSet(booleanDataSet, rss[1]);
    Vector items = new Vector();
    // Each circle record becomes a CodeValue whose code is RCC_ID and whose text is RCC_NAME.
    for (int i = 0; i < circleRecords.recordCount(); i++) {
      items.add(
          new CodeValue(circleRecords.getRecord(i).getField("RCC_ID").getString(),
                        circleRecords.getRecord(i).getField("RCC_NAME").getString()));
    }
    hierCombo.setModel(new DefaultComboBoxModel(items));
    // With no circle records nothing is selected, so later calls send an empty or null RCC id.
    if (items.size() > 0) {
      hierCombo.setSelectedIndex(0);
    }
    // These variables shape the filter panel: the privilege name used for viewing, VE as the
    // visible unit type, and no selectable unit type.
    dataSetFilterPanel.getVariables().put("PRIV_RETAIL_SETTLE_CONTROL",
                                          "RETAIL_SETTLE_CONTROL_VIEW");
    dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
    dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
  }

  protected void checkPrivileges() throws Exception {
    // One errmsg holder is shared by all four checks. Only the boolean results are kept.
    VariantHolder errmsg = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "RETAIL_SETTLE_CONTROL_VIEW",
                                       Global.UNKNOWN_ID, errmsg);
    canInsert = SysUserPaHelper.validate(null, "RETAIL_SETTLE_CONTROL_ADD",
                                         Global.UNKNOWN_ID, errmsg);
    canModify = SysUserPaHelper.validate(null, "RETAIL_SETTLE_CONTROL_MODIFY",
                                         Global.UNKNOWN_ID, errmsg);
    canDelete = SysUserPaHelper.validate(null, "RETAIL_SETTLE_CONTROL_DELETE",
                                         Global.UNKNOWN_ID, errmsg);
  }

  protected boolean canDeleteRow() {
    // A row can be deleted only while LAST_STL_DATE is null. Once a settle date is recorded,
    // deletion is refused.
    return dataSet.isNull("LAST_STL_DATE");
  }

  protected void buildFilter() {
    String unitHierId = null;
    if (hierCombo.getSelectedItem() != null) {
      String rccId = ( (CodeValue) hierCombo.getSelectedItem()).code.toString();
      // locate returns a negative index when the RCC_ID is not found, which leaves unitHierId
      // null.
      int idx = circleRecords.locate(0, "RCC_ID", rccId, 0);
      if (idx >= 0) {
        unitHierId = circleRecords.getRecord(idx).getField("UNIT_HIER_ID").
            getString();
        // An empty UNIT_HIER_ID is treated like a missing one. A record with "" ends up putting
        // null into the filter variables.
        if (unitHierId.length() == 0) {
          unitHierId = null;
        }
      }
    }
    if (unitHierId == null) {
      dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
    }
    else {
      dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
    }
    // The tree is rebuilt after UNIT_HIER_ID is stored, so it reflects the circle currently
    // selected.
    dataSetFilterPanel.buildFilterTree(filterTree);
  }

  protected void validateData(ReadWriteRow row, ReadRow inputRow) throws
      Exception {
    // A blank UNIT_NUM is rejected with an exception tied to that table column.
    if (row.getString("UNIT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_NUM"), listTable);
    }
  }

  protected Object listEntity(Object filter) throws Exception {
    // With no combo selection, the server receives an empty RCC id.
    String rccId = "";
    if (hierCombo.getSelectedItem() != null) {
      rccId = ( (CodeValue) hierCombo.getSelectedItem()).code.toString();
    }
    VariantHolder errmsg = new VariantHolder();
    VariantHolder itms = new VariantHolder();
    // The holder starts as an empty TransientRecordSet, which the stub fills in.
    itms.value = new TransientRecordSet();
    // A new proxy is built per call. A false return is turned into an Exception carrying errmsg.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(RetailSettleControl.class).list(rccId, filter, itms, errmsg)) {
      throw new Exception( (String) errmsg.value);
    }
    return itms.value;
  }

  protected Object flushEntity(Object data) throws Exception {
    // Same RCC id handling as listEntity, but it sends the changed data. On failure it throws
    // RemoteException, and the result holder starts empty.
    String rccId = "";
    if (hierCombo.getSelectedItem() != null) {
      rccId = ( (CodeValue) hierCombo.getSelectedItem()).code.toString();
    }
    VariantHolder itms = new VariantHolder();
    VariantHolder errmsg = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(RetailSettleControl.class).flush(rccId, data, itms, errmsg)) {
      throw new RemoteException( (String) errmsg.value);
    }
    return itms.value;
  }

  private class UnitHierComboItemListener implements ItemListener {

    /**
     * Loaded rows belong to the previous circle, so they are discarded whenever the selection
     * changes.
     */
    public void itemStateChanged(ItemEvent e) {
      dataSet.empty();
      showStatus();
    }
  }

  private class DataSetUnitNumChangeListener
      extends ColumnChangeAdapter {
    /**
     * Runs when UNIT_NUM changes. A non-empty value fills UNIT_ID, OWNER_ID, UNIT_CODE and
     * UNIT_NAME from the matching unit. An empty value nulls all of them.
     */
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception, DataSetException {
      if (newVariant.getString().toString().length() > 0) {
        // Look the unit up unless it was just picked in the select dialog
        if (selectedUnit == null ||
            !selectedUnit.getField("UNIT_NUM").getString().equals(newVariant.
            getString())
            ) {
          // verId is the combo's RCC_ID, the same value sent as rccId by listEntity and
          // flushEntity.
          String verId = null;
          if (hierCombo.getSelectedItem() != null) {
            verId = ( (CodeValue) hierCombo.getSelectedItem()).code.toString();
          }
          VariantHolder itms = new VariantHolder();
          itms.value = new TransientRecordSet();
          VariantHolder errmsg = new VariantHolder();
          // Looks the typed number up remotely under the session OWNER_ID and the selected RCC id.
          // A false return raises errmsg as an exception.
          if (!new RMIProxy(Consumer.getDefaultConsumer().
                             getSession()).newStub(SysUnitHierarchy.class).
              getNode(verId, (BigDecimal) Consumer.getDefaultConsumer().getEnv(
              "OWNER_ID"), newVariant.toString(), null, itms, errmsg)) {
            throw new Exception( (String) errmsg.value);
          }
          // Only the first returned record is used.
          selectedUnit = ( (RecordSet) itms.value).getRecord(0);
        }
        dataSet.setBigDecimal("UNIT_ID",
                              selectedUnit.getField("UNIT_ID").getNumber());
        dataSet.setBigDecimal("OWNER_ID",
                              selectedUnit.getField("OWNER_ID").getNumber());
        dataSet.setString("UNIT_CODE",
                          selectedUnit.getField("UNIT_CODE").getString());
        dataSet.setString("UNIT_NAME",
                          selectedUnit.getField("UNIT_NAME").getString());
        // Clearing it means a dialog pick is reused only once. The next typed value goes to the
        // remote lookup.
        selectedUnit = null;
      }
      else {
        // The new value itself is marked as assigned null, so UNIT_NUM and its dependent columns
        // are cleared together.
        newVariant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("OWNER_ID");
        dataSet.setAssignedNull("UNIT_CODE");
        dataSet.setAssignedNull("UNIT_NAME");
      }
    }
  }

  private class DataSetUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Opens the unit selection dialog limited to unit type VE, under the session OWNER_ID and the
     * selected RCC id. It returns the picked UNIT_NUM and keeps the full record in selectedUnit
     * for the validator, or returns null when the dialog yields nothing.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      String verId = null;
      if (hierCombo.getSelectedItem() != null) {
        verId = ( (CodeValue) hierCombo.getSelectedItem()).code.toString();
      }
      RecordSet rs = null;
      if ( (rs = SysHierarchyUnitSelectDialog.select(RetailSettleControlFrame.
          this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          verId, new String[] {"VE"}, null, false,
          "RETAIL_SETTLE_CONTROL_VIEW")) != null) {
        selectedUnit = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
        return v;
      }
      return null;
    }
  }
}
