/*
 * Edits opening balances of cash accounts in one table, each row holding a hidden account id, the
 * account number, a hidden type code with a read-only type description, and a balance. prepareData
 * fetches the HA_TYPE system codes, which prepared loads into the pick-list dataset behind the
 * description column. An account number can be picked in a dialog, typed, or bulk-imported; the
 * edit listener caches a picked record in selectedAccount, and the change listener reuses that
 * cache or fetches the account from the server before filling id, number and type. The shared
 * loading flag lets the import skip those lookups.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.client.CashAccountFrame;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.finance.initialization.intf.CashAccountInitialize;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CashAccountInitializeFrame extends SingleDataSetFrame {
  private CashAccountInitializeFrame.ImportAction importAction;
  private JButton importButton;
  /**
   * Account record picked in the custom-edit dialog, kept so the change listener can fill the row
   * without a server call; it is cleared after each successful fill.
   */
  private Record selectedAccount;

  /**
   * Local copy of the HA_TYPE system codes, filled in prepared and read by the type description
   * pick list.
   */
  private StorageDataSet haTypeDataSet;

  public CashAccountInitializeFrame() {
    super();
    importAction = new CashAccountInitializeFrame.ImportAction();

    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack runs even when initComponents failed, so the frame still opens after a printed stack
    // trace.
    pack();
  }

  private void initComponents() throws Exception {
      haTypeDataSet = new StorageDataSet();

      Column dataSetHaidColumn = new Column();
      dataSetHaidColumn.setVisible(0);
      dataSetHaidColumn.setModel("HA_I.HA_ID");

       Column dataSetHaNumColumn =  new Column();
      dataSetHaNumColumn.setModel("HA.HA_NUM");
      dataSetHaNumColumn.setCustomEditable(true);
      // Custom editing opens an account selection dialog instead of free typing; the change
      // listener below still validates whatever value ends up in the cell.
      dataSetHaNumColumn.addColumnCustomEditListener(
        new CashAccountInitializeFrame.DataSetUnitNumColumnEditListener());

      dataSetHaNumColumn.addColumnChangeListener(
        new CashAccountInitializeFrame.DataSetUnitNumColumnChangeListener());

      Column dataSetCashAccountTypeColumn =  new Column();
      dataSetCashAccountTypeColumn.setVisible(0);
      dataSetCashAccountTypeColumn.setModel("HA.HA_TYPE");

      Column dataSetHaTypeDescColumn =  new Column();

      // The pick list matches this row's HA_TYPE against CODE in haTypeDataSet and shows its
      // DESCRIPTION, so the description follows the hidden type code rather than being edited.
      dataSetHaTypeDescColumn.setPickList(new PickListDescriptor(haTypeDataSet, new String[] { "CODE" },
              new String[] { "DESCRIPTION" }, new String[] { "HA_TYPE" }, "DESCRIPTION", true));

      dataSetHaTypeDescColumn.setEditable(false);
      dataSetHaTypeDescColumn.setModel("SYS_CODE_DESC.HA_TYPE_DESC");

      Column dataSetExchangeRateColumn =  new Column();
      dataSetExchangeRateColumn.setModel("HA_I.BALANCE");

      dataSet.setColumns(new Column[] { 
          dataSetHaidColumn, 
          dataSetHaNumColumn, 
          dataSetCashAccountTypeColumn,
          dataSetHaTypeDescColumn,
          dataSetExchangeRateColumn
          });

      setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
              "INITIALIZE_OBJECT"), DataModel.getDefault().getCaption("HA_LEDG")));

      mainToolBar.addSeparator();

      importButton = new JButton();
      importButton.setAction(importAction);
      // Clearing the text leaves only the action's icon on the toolbar button, with the caption
      // kept as its tooltip.
      importButton.setText("");
      mainToolBar.add(importButton);

      // Sizes the list to about 30 by 15 row heights so it scales with the table's row height.
      listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
  }

  protected Object prepareData() throws Exception {
	entityClass = CashAccountInitialize.class;
    keyColumns = new String[] { "HA_ID" };
    uniqueColumns = new String[] { "HA_NUM" };
    RecordSet[] result = new RecordSet[1];
    // prepared reads index 0 of this array, so the HA_TYPE code set must stay first.
    result[0] = SysCodeHelper.getRecordSet("HA_TYPE");
    return result;
  }

  protected void prepared(Object data) {
    RecordSet[] records = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(haTypeDataSet, records[0]);
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "HA_NUM", },
      new ConditionValuePickable() {
        public boolean pick(ConditionItem item, VariantHolder<Object> value) {
          Object result = null;

          if (item.name.equals("HA_NUM")) {
            RecordSet records = null;
            
            records = CashAccountSelectDialog.select(CashAccountInitializeFrame.this, 
            		null, true, true);

            if (records != null) {

              // Several selected accounts become an array of numbers; a single one becomes a plain
              // string.
              if (records.recordCount() > 1) {
                String[] values = new String[records.recordCount()];

                for (int i = 0; i < records.recordCount(); i++) {
                  values[i] = records.getRecord(i).getField("HA_NUM").getString();
                }

                result = values;
              } else {
                result = records.getRecord(0).getField("HA_NUM").getString();
              }
            }
          }

          if (result != null) {
        	  value.value = result;
          }

          // Returns true only when the dialog produced a value, so a cancelled dialog leaves the
          // condition unchanged.
          if (result != null) {
            return true;
          } else {
            return false;
          }
        }
      });
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder noSecurity = new VariantHolder();

    // Only the view privilege for the cash account initialization function is checked, under the
    // unknown id.
    canView = SysUserPaHelper.validate(null, "CASH_ACCOUNT_INITIALIZE", Global.UNKNOWN_ID,
        noSecurity);
    // Insert, modify and delete follow the view privilege.
    canInsert = canView;
    canModify = canView;
    canDelete = canView;
  }

  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    //现金账户为空
    if (row.isNull("HA_ID")) {
      // The error is raised on the visible HA_NUM column because HA_ID is hidden and only filled
      // from a looked-up account.
      throw new ColumnRequiredException(row.getColumn("HA_NUM"), listTable);
    }

    //余额为空时置为零
    if (row.isNull("BALANCE")) {
    	row.setBigDecimal("BALANCE", BigDecimal.ZERO);
    }
  }

	/**
	 * Dataset column edit listener for "HA_NUM"
	 * 
	 */
	private class DataSetUnitNumColumnEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet records = null;

			// Single-selection dialog: only the first returned record is used, and a cancelled
			// dialog returns null so no new value is supplied.
			records = new CashAccountFrame().select(CashAccountInitializeFrame.this, null,
					false, true);

			if (records != null) {
				selectedAccount = records.getRecord(0);
			} else {
				return null;
			}

			Variant result = new Variant(Variant.STRING);
			result.setString(selectedAccount.getField("HA_NUM").getString());
			return result;
		}
	}

	/**
	 * Dataset column change listener for "HA_NUM"
	 * 
	 */
	  private class DataSetUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// During an import rows are filled straight from the selected records, so the lookup
			// below is skipped.
			if (loading) {
				return;
			}

			String haNum = value.getString().toString().trim();

			// A blank number clears both the number and the hidden id, which validateData then
			// reports as a missing account.
			if (haNum.length() == 0) {
				value.setNull(1);
				ds.setAssignedNull("HA_ID");
			} else {
				// The server is queried only when no picked record is cached or the typed number
				// differs from it, e.g. typing over a picked number after the dialog closed.
				if ((selectedAccount == null) || !selectedAccount.getField("HA_NUM").getString().equals(haNum)) {
					CashAccount entity = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(CashAccount.class);
					VariantHolder rs = new VariantHolder();
					rs.value = new TransientRecordSet();

					VariantHolder errorMessage = new VariantHolder();

					// The lookup key is the session's OWNER_ID plus the trimmed number; on failure
					// the server's message becomes the validation error and the cell keeps its old
					// value.
					if (!entity.get(new Object[] {
					        Consumer.getDefaultConsumer().getEnv("OWNER_ID"), haNum}, rs, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					selectedAccount = ((RecordSet) rs.value).getRecord(0);
				}

				
		        ds.setBigDecimal("HA_ID", selectedAccount.getField("HA_ID").getNumber());
		        // Writes the account's own number back, so the stored value is the trimmed,
		        // server-confirmed one.
		        ds.setString("HA_NUM", selectedAccount.getField("HA_NUM").getString());
		        ds.setString("HA_TYPE", selectedAccount.getField("HA_TYPE").getString());
				// Clearing the cache makes the next typed number trigger a fresh lookup instead of
				// matching a stale record.
				selectedAccount = null;
			}
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			// The icon is loaded from the classpath through this class's loader.
			putValue("SmallIcon",
					new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/import.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Multi-selection dialog: every returned account becomes a new row, and null means the
			// user cancelled.
			RecordSet records = CashAccountSelectDialog.select(CashAccountInitializeFrame.this, null, true,
					true);

			if (records != null) {
				loading = true;
				try {
					for (int i = 0; i < records.recordCount(); i++) {
						dataSet.insertRow(false);
				        dataSet.setBigDecimal("HA_ID", records.getRecord(i).getField("HA_ID").getNumber());
				        dataSet.setString("HA_NUM", records.getRecord(i).getField("HA_NUM").getString());
				        dataSet.setString("HA_TYPE", records.getRecord(i).getField("HA_TYPE").getString());
				        // Unlike manual entry, imported rows also take the BALANCE of the selected
				        // record.
				        dataSet.setBigDecimal("BALANCE", records.getRecord(i).getField("BALANCE").getNumber());
					}
				} finally {
					// Resetting the flag in finally re-enables the change listener's lookups even
					// if inserting a row throws.
					loading = false;

					if (records.recordCount() > 0) {
						// The frame is marked modified only when at least one row was inserted, so
						// an empty selection leaves nothing to save.
						setModified(true);
					}
				}
			}

		}
	}
}
