/*
 * Runs a master-detail Swing editor for current account groups. Each master row holds a group
 * number, a name and debit and credit minimum and maximum balances, and each detail row adds one
 * account to the group by account type and account number. prepared expects data in the shape
 * prepareData returns: an array whose first record set holds the CA_TYPE codes, which it loads
 * into caTypeDataSet to feed the detail type pick list. The account number column can be filled
 * through a selection dialog or by typing. Either way its change listener ends up copying the
 * account's id, unit id and name into the row, with the shared selectedRecord field carrying the
 * picked record between the two listeners.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.finance.document.intf.CurrentAccountGroup;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.CharacterCaseAdapter;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Supplies the layout, columns, key columns, validation, privileges and listeners for the group
 * editor.
 */
public class CurrentAccountGroupFrame extends MasterDetailFrame {
  /**
   * If buildLayout throws, the exception is printed and construction goes on, so pack and the
   * listener setup still run.
   */
  public CurrentAccountGroupFrame() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();

    // When a detail row is inserted, this listener fills in the account type by default if only
    // one type exists.
    detailDataSet.addEditListener(new DetailDataSetEditListener());
    // A new group belongs to the logged-in owner unit (the waiter saves it there), so the line
    // lookup finds the owner's accounts before the group is saved.
    masterDataSet.addEditListener(new EditAdapter() {
      public void inserted(DataSet dataSet) {
        dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      }
    });
  }

  // uicontrols
  private JdbTextField nameField;
  private JdbTextField numberField;
  private JLabel nameLabel;
  private JLabel numberLabel;
  private JLabel dbMinBalLabel;
  private JdbTextField dbMinBalField;
  private JLabel dbMaxBalLabel;
  private JdbTextField dbMaxBalField;
  private JLabel crMinBalLabel;
  private JdbTextField crMinBalField;
  private JLabel crMaxBalLabel;
  private JdbTextField crMaxBalField;

  /**
   * Stays empty until prepared loads the CA_TYPE system codes. It backs the pick list of the
   * detail type description column.
   */
  private StorageDataSet caTypeDataSet;

  private void buildLayout() throws Exception {
    StorageDataSet masterDS = masterDataSet;

    caTypeDataSet = new StorageDataSet();

    Column column;
    column = new Column();
    column.setVisible(0);
    column.setModel("CA_GRP.UNIT_ID");
    Column caGrpUnitIdColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("SYS_UNIT.UNIT_CODE");
    Column unitCodeColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("SYS_UNIT.UNIT_NAME");
    Column unitNameColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CA_GRP.CA_GRP_ID");
    Column caGrpIdColumn = column;

    column = new Column();
    column.setModel("CA_GRP.CA_GRP_NUM");
    Column caGrpNumColumn = column;

    column = new Column();
    column.setModel("CA_GRP.CA_GRP_NAME");
    Column caGrpNameColumn = column;

    column = new Column();
    column.setModel("CA_GRP.DB_MAX_BAL");
    Column dbMaxBalColumn = column;

    column = new Column();
    column.setModel("CA_GRP.DB_MIN_BAL");
    Column dbMinBalColumn = column;

    column = new Column();
    column.setModel("CA_GRP.CR_MAX_BAL");
    Column crMaxBalColumn = column;

    column = new Column();
    column.setModel("CA_GRP.CR_MIN_BAL");
    Column crMinBalColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CA_GRP.OPR_ID");
    Column oprIdColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NUM");
    Column oprNumColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NAME");
    Column oprNameColumn = column;

    column = new Column();
    column.setModel("CA_GRP.UPD_TIME");
    Column updTimeColumn = column;

    // Master columns are bound in this order. The field bindings below refer to these columns by
    // name, so a renamed model here must also be renamed in setColumnName.
    masterDS.setColumns(new Column[] {
                        caGrpUnitIdColumn,
                        unitCodeColumn,
                        unitNameColumn,
                        caGrpIdColumn,
                        caGrpNumColumn,
                        caGrpNameColumn,
                        dbMaxBalColumn,
                        dbMinBalColumn,
                        crMaxBalColumn,
                        crMinBalColumn,
                        oprIdColumn,
                        oprNumColumn,
                        oprNameColumn,
                        updTimeColumn});

    column = new Column();
    column.setVisible(0);
    column.setModel("CA.CA_ID");
    Column caIdColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("CA.CA_UNIT_ID");
    Column caUnitIdColumn = column;

    column = new Column();
    // A custom editable column lets the user open the account selector from the cell; the custom
    // edit listener returns the chosen account number.
    column.setCustomEditable(true);
    column.addColumnChangeListener(new DetailDataSetCaUnitNumColumnChangeListener());
    column.addColumnCustomEditListener(new DetailDataSetCaUnitNumColumnCustomEditListener());
    column.setModel("CA_UNIT.CA_UNIT_NUM");
    Column caUnitNumColumn = column;

    column = new Column();
    column.setEditable(false);
    column.setModel("CA_UNIT.CA_UNIT_NAME");
    Column caUnitNameColumn = column;

    // Any change of type clears the account columns, so an account picked under one type is not
    // kept under another.
    column = new Column();
    column.setVisible(0);
    column.setModel("CA.CA_TYPE");
    column.addColumnChangeListener(new DetailDataSetCaTypeColumnChangeListener());
    Column caTypeColumn = column;

    column = new Column();
    // Choosing a description in this pick list writes the matching CODE from caTypeDataSet into
    // the detail CA_TYPE column, which in turn fires the type change listener.
    column.setPickList(new PickListDescriptor(caTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CA_TYPE"}, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.CA_TYPE_DESC");
    Column caTypeDescColumn = column;

    detailDataSet.setColumns(new Column[] {
                             caIdColumn,
                             caTypeColumn,
                             caTypeDescColumn,
                             caUnitIdColumn,
                             caUnitNumColumn,
                             caUnitNameColumn
    });

    //ui
    this.setTitle(DataModel.getDefault().getCaption("CA_GRP"));
    // Sizes are derived from row height: with 20-pixel rows the list pane asks for 300 by 300
    // pixels and the detail pane for 200 by 200.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15, listTable.getRowHeight() * 15));
    detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 10, detailTable.getRowHeight() * 10));

    // A resize weight of 0.0 on a split gives all extra space to its second (right or bottom)
    // side.
    formPane.setResizeWeight(0.0);
    mainPane.setResizeWeight(0.0);

    GridBagLayout masterLayout = new GridBagLayout();
    // Seven grid columns: 0, 3 and 6 are 5-pixel gutters, labels go in columns 1 and 4, and fields
    // go in columns 2 and 5.
    int[] columnWidths = new int[7];
    columnWidths[0] = 5;
    columnWidths[3] = 5;
    columnWidths[6] = 5;
    masterLayout.columnWidths = columnWidths;
    // Six grid rows: content sits in rows 0, 2 and 4, and rows 1, 3 and 5 are 5-pixel spacers
    // below each one.
    int[] rowHeights = new int[6];
    rowHeights[1] = 5;
    rowHeights[3] = 5;
    rowHeights[5] = 5;
    masterLayout.rowHeights = rowHeights;
    masterPanel.setLayout(masterLayout);

    numberLabel = new JLabel();
    // Only the number and name labels get this color, and those are the two fields validateMaster
    // requires.
    numberLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(numberLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    numberLabel.setText(DataModel.getDefault().getLabel("CA_GRP.CA_GRP_NUM"));

    numberField = new JdbTextField();
    numberField.setColumns(10);
    masterPanel.add(numberField,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    numberField.setDataSet(masterDS);
    numberField.setColumnName("CA_GRP_NUM");

    nameLabel = new JLabel();
    nameLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(nameLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    nameLabel.setText(DataModel.getDefault().getLabel("CA_GRP.CA_GRP_NAME"));

    nameField = new JdbTextField();
    nameField.setColumns(10);
    // In row 0 only the name field has weight 1.0, so it takes all the spare width. In rows 2 and
    // 4 both fields have weight 1.0 and share the spare width evenly.
    masterPanel.add(nameField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    nameField.setDataSet(masterDS);
    nameField.setColumnName("CA_GRP_NAME");

    dbMinBalLabel = new JLabel();
    masterPanel.add(dbMinBalLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    dbMinBalLabel.setText(DataModel.getDefault().getLabel("CA_GRP.DB_MIN_BAL"));

    dbMinBalField = new JdbTextField();
    dbMinBalField.setColumns(10);
    dbMinBalField.setDataSet(masterDS);
    dbMinBalField.setColumnName("DB_MIN_BAL");
    masterPanel.add(dbMinBalField,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    dbMaxBalLabel = new JLabel();
    masterPanel.add(dbMaxBalLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    dbMaxBalLabel.setText(DataModel.getDefault().getLabel("CA_GRP.DB_MAX_BAL"));

    dbMaxBalField = new JdbTextField();
    dbMaxBalField.setColumns(10);
    dbMaxBalField.setDataSet(masterDS);
    dbMaxBalField.setColumnName("DB_MAX_BAL");
    masterPanel.add(dbMaxBalField,
                    new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    crMinBalLabel = new JLabel();
    masterPanel.add(crMinBalLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    crMinBalLabel.setText(DataModel.getDefault().getLabel("CA_GRP.CR_MIN_BAL"));

    crMinBalField = new JdbTextField();
    crMinBalField.setColumns(10);
    crMinBalField.setDataSet(masterDS);
    crMinBalField.setColumnName("CR_MIN_BAL");
    masterPanel.add(crMinBalField,
                    new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    crMaxBalLabel = new JLabel();
    masterPanel.add(crMaxBalLabel,
                    new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    crMaxBalLabel.setText(DataModel.getDefault().getLabel("CA_GRP.CR_MAX_BAL"));

    crMaxBalField = new JdbTextField();
    crMaxBalField.setColumns(10);
    crMaxBalField.setDataSet(masterDS);
    crMaxBalField.setColumnName("CR_MAX_BAL");
    masterPanel.add(crMaxBalField,
                    new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Master rows are keyed by UNIT_ID plus CA_GRP_ID, and detail rows by CA_ID alone. CA_TYPE codes
   * are fetched here so that prepared can load them.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = CurrentAccountGroup.class;
    this.keyColumns = new String[] {"UNIT_ID", "CA_GRP_ID"};
    this.detailKeyColumns.put(detailDataSet, new String[] {"CA_ID"});

    RecordSet caTypeRS = SysCodeHelper.getRecordSet("CA_TYPE");

    return new RecordSet[] {caTypeRS};
  }

  protected void prepared(Object data) {
    RecordSet[] rss = (RecordSet[]) data;

    // The codes must be loaded here before any detail row is inserted, because the insert listener
    // reads caTypeDataSet's row count.
    DataSetHelper.loadFromRecordSet(caTypeDataSet, rss[0]);

    numberField.addKeyListener(new CharacterCaseAdapter(1));
  }

  /**
   * Each flag is checked on its own against a permission code, and all four share one message
   * holder. Denying one action does not affect the others.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msgHolder = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_GROUP_VIEW", Global.UNKNOWN_ID, msgHolder);
    this.canInsert = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_GROUP_ADD", Global.UNKNOWN_ID, msgHolder);
    this.canModify = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_GROUP_MODIFY", Global.UNKNOWN_ID, msgHolder);
    this.canDelete = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_GROUP_DELETE", Global.UNKNOWN_ID, msgHolder);
  }

  /**
   * The number is checked before the name, so when both are empty only the number is reported and
   * focused.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow original) throws
      Exception {
    if (row.getString("CA_GRP_NUM").length() == 0) {
      numberField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("CA_GRP_NUM"), numberField);
    }

    if (row.getString("CA_GRP_NAME").length() == 0) {
      nameField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("CA_GRP_NAME"), nameField);
    }
  }

  /**
   * Only rows of the detail set are checked here. The error points at the detail table because the
   * account number has no separate field.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow newRow,
                                ReadRow original) throws Exception {
    if (dataSet == detailDataSet) {
      if (newRow.getString("CA_UNIT_NUM").length() == 0) {
        throw new ColumnRequiredException(newRow.getColumn("CA_UNIT_NUM"), detailTable);
      }
    }
  }

  /**
   * Shared by the two account number listeners. The custom edit sets it from the dialog, the
   * change listener uses it to skip a remote lookup when it matches the typed number, and it is
   * reset to null once its fields are copied.
   */
  private Record selectedRecord = null;

  private class DetailDataSetEditListener
      extends EditAdapter {
    /**
     * The type is set only when exactly one code exists; with two or more codes the user must
     * choose one.
     */
    public void inserted(DataSet dataSet) {
      if (caTypeDataSet.rowCount() == 1) {
        // Setting the type is deferred until the insert notification has returned, rather than
        // changing the row during it.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("CA_TYPE", caTypeDataSet.getString("CODE"));
          }
        });
      }
    }
  }

  private class DetailDataSetCaUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
        // The selector returns null when nothing is chosen. Only the first record of a result is
        // used.
        RecordSet rs = new CurrentAccountFrame().select(CurrentAccountGroupFrame.this, null, false);

        if (rs != null) {
          selectedRecord = rs.getRecord(0);

          // The type is set before the number is returned. The type change clears the account
          // columns first, and the returned number then fills them again through the change
          // listener.
          dataSet.setString("CA_TYPE", selectedRecord.getField("CA_TYPE").getString());

          // The framework assigns the returned Variant to CA_UNIT_NUM. Its change listener then
          // finds selectedRecord matching the number and makes no remote call.
          Variant returnValue = new Variant(Variant.STRING);
          returnValue.setString(selectedRecord.getField("CA_UNIT_NUM").getString());

          return returnValue;
        }

        // Returning null leaves the cell value as it was.
        return null;

    }
  }

  private class DetailDataSetCaUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Fills the account columns for a new account number, or clears them when the number is
     * emptied.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        // Clear all related columns
        newValue.setNull(1);
        dataSet.setAssignedNull("CA_ID");
        dataSet.setAssignedNull("CA_UNIT_ID");
        dataSet.setAssignedNull("CA_UNIT_NAME");
        return;
      }
      else {
        // check whether caType is filled
        if (dataSet.getString("CA_TYPE").length() == 0) {
          try {
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_FIELD_IS_REQUIRED"),
                dataSet.getColumn("CA_TYPE").
                getCaption()));
          }
          catch (Exception ex) {
            // The failure is raised as a DataAwareException on this column, so the edit is
            // rejected.
            throw new DataAwareException(1004, ex.getMessage(), column, null);
          }
        }
        // Check whether newValue exists
        if (selectedRecord == null ||
            !selectedRecord.getField("CA_UNIT_NUM").getString().equals(newValue.getString())) {
          // Asks the server through a CurrentAccount stub bound to the current session, passing
          // the criterion unitId, number, type.
          CurrentAccount bean = new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(CurrentAccount.class);

          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          // The unit comes from the master row, which the insert listener sets to OWNER_ID, so
          // only accounts of that owner unit are matched.
          BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");

          String caType = dataSet.getString("CA_TYPE");
          Object[] criterion = new Object[] {unitId,
                                             newValue.getString(),
                                             caType};
          VariantHolder resultHolder = new VariantHolder();

          try {
            boolean exists = bean.get(criterion, rsHolder, resultHolder);
            if (!exists) {
              // When get reports no match, resultHolder carries the message, and the catch below
              // turns it into a DataAwareException.
              throw new Exception( (String) resultHolder.value);
            }
            else {
              // Only the first matching record is kept.
              selectedRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            }
          }
          catch (Exception ex1) {
            throw new DataAwareException(1004, ex1.getMessage(), column, listTable);
          }
        }
      }

      // On both paths selectedRecord is set by this point: either from the dialog or from the
      // lookup.
      dataSet.setBigDecimal("CA_ID", selectedRecord.getField("CA_ID").getNumber());
      dataSet.setBigDecimal("CA_UNIT_ID", selectedRecord.getField("CA_UNIT_ID").getNumber());
      dataSet.setString("CA_UNIT_NAME", selectedRecord.getField("CA_UNIT_NAME").getString());

      // Cleared so that the next value checked here does not reuse this record by mistake.
      selectedRecord = null;

    }
  }

  /**
   * Clears the account id, unit id, number and name whenever CA_TYPE is validated for a change.
   */
  private class DetailDataSetCaTypeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Clear all related columns
      dataSet.setAssignedNull("CA_ID");
      dataSet.setAssignedNull("CA_UNIT_ID");
      dataSet.setAssignedNull("CA_UNIT_NUM");
      dataSet.setAssignedNull("CA_UNIT_NAME");
    }
  }

  /**
   * Empty override, so calling it on this frame has no effect.
   */
  protected void showRowStatus() {
  }

/**
 * Binds a picker to the OPR_NUM search condition. It lets the user choose personnel of the
 * logged-in owner unit and uses their PRSNL_NUM values as the condition value.
 */
protected void prepareConditions() {
	ConditionItemsHelper.bindPicker(conditionItems, new String[]{"OPR_NUM"}, new ConditionValuePickable() {
		public boolean pick(ConditionItem conditionItem,
				VariantHolder<Object> returnValueHolder) {
			Object returnValue = null;
			String itemName = conditionItem.name;

			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

			if (itemName.equals("OPR_NUM")) {
				RecordSet rs = SysOwnerPersonnelSelectDialog.select(
						CurrentAccountGroupFrame.this,
						ownerId,
						"US",
						null, true, true);
				if (rs != null) {
					// Several picks become a String array, for example three people give three
					// numbers. A single pick becomes a plain String.
					if (rs.recordCount() > 1) {
						returnValue = new String[rs.recordCount()];
						for (int i = 0; i < rs.recordCount(); i++) {
							((String[])returnValue)[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
						}
					}
					else {
						returnValue = rs.getRecord(0).getField("PRSNL_NUM").getString();
					}
				}
			}

			// The holder is set only when something was picked. The false result then tells the
			// caller that the pick was cancelled.
			if (returnValue != null) {
				returnValueHolder.value = returnValue;
			}

			return (returnValue != null);
		}
	});
}
}
