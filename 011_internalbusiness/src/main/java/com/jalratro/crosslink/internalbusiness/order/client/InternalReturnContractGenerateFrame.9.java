package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
	private enum DataSetType {
		DTL, TD_DTL, BXI, GROUP, DTL_K, BXI_K;
	}

	private String currentKey = null;

	private StorageDataSet resultDataSet;

	private TdDataSet resultTdDataSet;

	private StorageDataSet bxiBackup;

	private TdDataSet bxiGroupData;

	private StorageDataSet groupDataSet;

	private boolean suppressEvents = false;

	private boolean filterDisabled = false;

	private String deliveryMode = "";

	private boolean deleting = false;

	private boolean bxiEnabled = false;

	private boolean accumulating = false;

	private boolean autoCalcQty = true;

	private BigDecimal selectedId = Global.UNKNOWN_ID;

	private Record receiverWarehRecord = null;

	private Record productRecord = null;

	private String defaultFilterType = "DOC";

	private String currentDocType = "DOC";

	private ArrayList<String> selectedKeys = null;

	private String ownerUnitType;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private JSplitPane mainSplitPane;

	private JSplitPane groupResultSplitPane;

	private JCheckBox assistInputCheckBox;

	private JPanel assistInputPanel;

	private CardLayout assistCardLayout;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox filterCheckBox;

	private JCheckBox groupCheckBox;

	private JCheckBox delivWarehCheckBox;

	private DataSetFilterPanel dataSetFilterPanel;

	private JdbTable resultTable;

	private JPanel groupPanel;

	private JButton actionButton;

	private class ResultDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			boolean currentMode = false;
			// In the RECEIVER modes the warehouse dialog gets an add or modify context that
			// depends on whether a new row is being edited; in any other mode it gets an empty
			// context.
			if (deliveryMode.equals("RECEIVER")
					|| deliveryMode.equals("DELIVER AND RECEIVER"))
				currentMode = true;
			else
				currentMode = false;

			recordSet = SysOwnerUnitSelectDialog.select(
					InternalReturnContractGenerateFrame.this,
					ownerId,
					ownerUnitType,
					"WAREH_OF_RCV_MODE",
					"ITRT",
					null,
					false,
					true,
					currentMode ? (dataSet.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD"
							: "INTERNAL_RETURN_CONTRACT_MODIFY")
							: ""
			);

			if (recordSet != null) {
				// The chosen warehouse record is kept for later use; only its UNIT_NUM goes into
				// the cell. A cancelled dialog returns null and leaves the cell as it was.
				receiverWarehRecord = recordSet.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	private class ResultDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			// Every row passes while the filter is switched off, for example while group rows are
			// being rebuilt.
			if (filterDisabled)
				rowFilterResponse.add();
			else {
				// doc check
				boolean doc = true;
				if (delivWarehCheckBox.isSelected()) {
					// Rows are matched to the current group row by IBC_NUM in the default document
					// mode, otherwise by DELIV_WAREH_NUM.
					if (currentDocType.equals(defaultFilterType)) {
						doc = groupDataSet.getString("IBC_NUM").equals(
								readRow.getString("IBC_NUM"));
					} else {
						doc = groupDataSet.getString("DELIV_WAREH_NUM").equals(
								readRow.getString("DELIV_WAREH_NUM"));
					}
				}
				// detail check
				if (doc && filterCheckBox.isSelected()) {
					doc = dataSetFilterPanel.match(readRow);
				}
				if (doc)
					rowFilterResponse.add();
				else
					rowFilterResponse.ignore();
			}
		}

	}

	private class ResultDeleteAction extends AbstractAction {

		ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet dataSet = (DataSet) resultTable.getDataSet();
			// With no set bound to the table, the active set follows the mode: the box group data
			// when box input is on, otherwise the result set.
			if (dataSet == null) {
				dataSet = bxiEnabled ? bxiGroupData : resultDataSet;
			}

			// Nothing is deleted from a closed set, or from an empty set unless a new row is being
			// edited, in which case that row is removed.
			if (!dataSet.isOpen() || dataSet.isEmpty()
					&& !dataSet.isEditingNewRow())
				return;

			if (resultTable.getSelectedRowCount() > 1) {
				int selectedRows[] = resultTable.getSelectedRows();
				// Selected view positions are first turned into internal row ids, because deleting
				// a row shifts the positions of the rows after it; deleting by view position would
				// remove the wrong rows.
				long rows[] = new long[selectedRows.length];
				int i = 0;
				int length = selectedRows.length;
				do {
					if (i >= length)
						break;
					int row = selectedRows[i];
					dataSet.goToRow(row);
					rows[i] = dataSet.getInternalRow();
					i++;
				} while (true);
				length = rows.length;
				i = 0;
				// Rows are deleted by internal row id, which stays fixed while earlier rows are
				// removed.
				do {
					if (i >= length)
						break;
					long row = rows[i];
					dataSet.goToInternalRow(row);
					dataSet.deleteRow();
					i++;
				} while (true);
			} else {
				dataSet.deleteRow();
			}
		}
	}

	private class ResultNewAction extends AbstractAction {

		public ResultNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));
			}
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			// The return type is checked before a new row is added at the end of the active set.
			checkReturnType();
			try {
				DataSet dataSet = resultTable.getDataSet();
				if (dataSet == null) {
					dataSet = resultDataSet;
				}
				dataSet.last();
				dataSet.insertRow(false);

				refreshState();
			} catch (DataSetException ex) {
				// The error goes to the registered exception listeners when there are any;
				// otherwise it is thrown again.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(resultDataSet, resultTable, ex));
				else
					throw ex;
			}
		}

	}

	private class ResultShieldItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			dataSetFilterPanel.setVisible(filterCheckBox.isSelected());
			resultTable.getDataSet().refilter();
		}
	}

	private class ResultSplittedActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
				groupDataSet.post();
			} catch (DataSetException de) {
				// A failed post flips the group check box back, so the check box still matches the
				// view that stays bound.
				groupCheckBox.setSelected(!groupCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(groupCheckBox.isSelected() ? ((DataSet) (bxiGroupData))
									: resultDataSet, resultTable, de));
					return;
				} else {
					throw de;
				}
			}
			bindDataSets();
			if (delivWarehCheckBox.isSelected()) {
				groupPanel.setVisible(true);
				groupResultSplitPane.setDividerSize(UIManager
						.getInt("SplitPane.dividerSize"));
				// The detail filter cannot be used while the grouping panel is shown; clicking it
				// off also fires its listener, which hides the filter panel and refilters.
				if (filterCheckBox.isSelected())
					filterCheckBox.doClick();
				filterCheckBox.setVisible(false);
				loadGroupRows(null, true);
			} else {
				groupPanel.setVisible(false);
				groupResultSplitPane.setDividerSize(0);
				groupResultSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
				filterCheckBox.setVisible(true);
				// With the grouping panel hidden, filtering is switched off so every row shows;
				// refilter applies this at once.
				filterDisabled = true;
				resultTable.getDataSet().refilter();
			}
			groupResultSplitPane.resetToPreferredSizes();
			refreshState();
		}

	}

	private class ResultSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException de) {
				groupCheckBox.setSelected(!groupCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(groupCheckBox.isSelected() ? ((DataSet) (bxiGroupData))
									: resultDataSet, resultTable, de));
					return;
				} else {
					throw de;
				}
			}
			resultTable.setDataSet(null);
			// The td set is first detached and then attached again, so it is rebuilt from the
			// current result rows before the table shows it.
			if (groupCheckBox.isSelected()) {
				resultTdDataSet.setDataSet(null);
				resultTdDataSet.setDataSet(resultDataSet);
				resultTable.setDataSet(resultTdDataSet);
			} else {
				resultTdDataSet.setDataSet(null);
				resultTable.setDataSet(resultDataSet);
			}
			// Going to the current row again brings the table's cursor into line with the newly
			// bound set; this is skipped when the set is empty.
			if (resultTable.getDataSet().rowCount() > 0)
				resultTable.getDataSet().goToRow(
						resultTable.getDataSet().getRow());
		}
	}

	private class ResultTdDataSetRowFilterListener implements
			RowFilterListener {

		public void filterRow(ReadRow readRow,
				RowFilterResponse rowFilterResponse) {

			if (filterDisabled)
				rowFilterResponse.add();
			else {
				// doc check
				boolean doc = true;
				if (delivWarehCheckBox.isSelected()) {
					if (currentDocType.equals(defaultFilterType)) {
						doc = groupDataSet.getString("IBC_NUM").equals(
								readRow.getString("IBC_NUM"));
					} else {
						doc = groupDataSet.getString("DELIV_WAREH_NUM").equals(
								readRow.getString("DELIV_WAREH_NUM"));
					}
				}
				// detail check
				if (doc && filterCheckBox.isSelected()) {
					doc = dataSetFilterPanel.match(readRow);
				}
				if (doc)
					rowFilterResponse.add();
				else
					rowFilterResponse.ignore();
			}

		}

	}

	private class RstAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// The assist panel shows the box input card when box input is on, otherwise the plain
			// product input card.
			if (!assistInputCheckBox.isSelected()) {
				assistInputPanel.setVisible(false);
			} else {
				assistInputPanel.setVisible(true);
				if (bxiEnabled) {
					assistCardLayout.show(assistInputPanel, productBxiInputPanel.getName());
				} else {
					assistCardLayout.show(assistInputPanel, productInputPanel.getName());
				}
			}
		}

	}

	private class RstTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		public void validate(TdDataSet dataSet, ReadWriteRow readWriteRow) {

			// Key checks are skipped while rows are filled in by code, so only user edits look up
			// the product.
			if (suppressEvents || accumulating) {
				return;
			}
			// Without a class code and a spec number no product can be found, so PROD_CODE is
			// cleared and the lookup is not tried.
			if (readWriteRow.getString("PROD_CLS_CODE").length() == 0
					|| readWriteRow.getString("SPEC_NUM").length() == 0) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder productH = new VariantHolder();
			productH.value = new TransientRecordSet();
			VariantHolder errMsgH = new VariantHolder();
			Object[] keys = new Object[] {
					readWriteRow.getString("PROD_CLS_CODE"),
					readWriteRow.getString("COLOR_CODE"),
					"#".concat(readWriteRow.getString("SPEC_NUM")),
					readWriteRow.getString("EDITION") };
			try {
				if (ProductHelper.getByNumber(keys, false, null, productH,
						errMsgH)) {
					productRecord = (((RecordSet) productH.value))
							.getRecord(0);
				} else {
					throw new Exception((String) errMsgH.value);
				}
				dataSet.getDataSet().setString("PROD_CODE",
						productRecord.getField("PROD_CODE").getString());
			} catch (Exception ex) {
				// Any lookup failure is rethrown as a DataSetException, so the edit is refused and
				// the message reaches the user.
				throw new DataSetException(ex.getMessage());
			}
		}

	}

	private class SourceBxiTdDataSetColumnChangeListner extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			// Checks are skipped while rows are filled in by code or deleted.
			if (suppressEvents || accumulating || deleting)
				return;

			if (column.getColumnName().equals("BOX")) {
				// A null value, or a value that differs from the stored BOX, counts as a change.
				if (newValue.isNull()
						|| dataSet.getBigDecimal("BOX").compareTo(
								newValue.getBigDecimal()) != 0) {

					// Group rows are loaded before the new value is checked.
					loadGroupRows(dataSet, false);
					if (newValue.isNull()
							|| newValue.toString().trim().length() == 0) {
						newValue.setBigDecimal(BigDecimal.ZERO);
						dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
					} else if (newValue.getBigDecimal().compareTo(
							BigDecimal.ZERO) < 0) {
						// On a refused value the Variant is reset first (to the old BOX, or to the
						// cap), so the cell does not keep the rejected number.
						newValue.setBigDecimal(dataSet.getBigDecimal("BOX"));
						throw new Exception(
								MessageFormat
										.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
												DataModel
														.getDefault()
														.getCaption(
																"IRC_BXI.BOX"),
												BigDecimal.ZERO.toString()));
					} else {
						// The most boxes allowed is the received count minus the count already
						// returned; for example RCV_BOX 10 and RR_BOX 4 allow at most 6.
						BigDecimal maxBox = dataSet.getBigDecimal("RCV_BOX")
								.subtract(dataSet.getBigDecimal("RR_BOX"));
						if (newValue.getBigDecimal().compareTo(maxBox) > 0) {
							newValue.setBigDecimal(maxBox);
							throw new Exception(
									MessageFormat
											.format(DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
													DataModel
															.getDefault()
															.getCaption(
																	"IRC_BXI.BOX"),
													maxBox));

						}
					}
				}
			}
		}

		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (suppressEvents || accumulating || deleting)
				return;
			if (column.getColumnName().equals("BOX")) {
				try {
					accumulating = true;
					setFilterDisabled(true);
					// The key row picks the group row for this source row: the document or the
					// delivery warehouse, then class, color, edition and EGN_STR.
					DataRow row = new DataRow(bxiGroupData, getKeyColumns(DataSetType.BXI));
					if (currentDocType.equals(defaultFilterType)) {
						row.setString("IBC_NUM", dataSet.getString("IBC_NUM"));
					} else {
						row.setBigDecimal("DELIV_WAREH_ID", dataSet.getBigDecimal("DELIV_WAREH_ID"));
					}
					row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
					row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
					row.setString("EDITION", dataSet.getString("EDITION"));
					row.setString("EGN_STR", dataSet.getString("EGN_STR"));
					// A box count of zero removes the matching group row; any other count is
					// written into it.
					if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
						if (bxiGroupData.locate(row, 32)) {
							bxiGroupData.deleteRow();
							bxiGroupData.post();
						}
					} else {
						applyBxiRow(bxiGroupData, "BOX", dataSet, row, getColumnNames(bxiBackup));
					}
				} finally {
					// The filter is switched on again and the flag cleared even when an error is
					// thrown, or later edits would be ignored.
					setFilterDisabled(false);
					accumulating = false;
					refreshState();
				}

			}
		}

	}

	private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {

		public void loadRow(int rowNum, ReadWriteRow row) {
			try {
				// A color id that cannot be resolved leaves COLOR_CODE unset and does not stop the
				// row from loading.
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
						.getField("COLOR_CODE").getString());
			} catch (Exception ex) {
			}
			String egnStr = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
			// When SAT_ID is the unknown id, the text in EGN_STR before the first "=" is read as
			// the spec id for the block spec fields; otherwise those fields are set to null.
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId)
						.getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
		}

	}
}
