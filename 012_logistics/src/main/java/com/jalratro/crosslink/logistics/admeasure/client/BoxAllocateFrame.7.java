package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class BoxAllocateFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle(
			BoxAllocateFrame.class.getPackage().getName() + ".Res");

	private JComboBox planComboBox;
	private JPanel controlPanel;
	private JComboBox contractTypeCombo;
	private JCheckBox bxiEnabledCheck;
	private JButton actionButton;
	private JPanel mainPanel;
	private JToolBar toolBar;
	private JSplitPane mainSplitPane;
	private JCheckBox shopFilterCheck;
	private JCheckBox autoRefreshCheckBox;
	private JCheckBox groupByRcvCheck;
	private JdbTable resultTable;
	private JPanel detailPanel;
	private boolean bxiEnabled = false;
	private CaInfoPanel caInfoPanel;
	private JLabel shopNumLabel;
	private JComboBox shopNumCombo;
	private JButton shopAddButton;
	private JButton shopDeleteButton;

	private StorageDataSet adpDataSet;
	private StorageDataSet vendeeDataSet;
	private StorageDataSet shopDataSet;
	private StorageDataSet stockDataSet;
	private StorageDataSet adpBoxDataSet;
	private StorageDataSet allocDataSet;
	private StorageDataSet slcTypeDataSet;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private boolean changed = false;
	private boolean suppressEvents = false;
	private boolean allocating = false;
	private boolean slcMode;
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
	private StockSelectAction stockSelectAction = new StockSelectAction();
	private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();

	private Pattern boxCodePattern = null;
	private String collectorDevice = null;
	private String collectorFormatFile = null;
	private String unitType;

	private class ReclaimAction extends AbstractAction {
		ReclaimAction() {
			super(DataModel.getDefault().getCaption("RECLAIM"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/reclaim.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RECLAIM"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			int[] selectedRows = resultTable.getSelectedRows();

			if (selectedRows.length > 0) {
				// Both flags stay set while RCV_UNIT_NUM is cleared row by row, so the change
				// listeners do not react to each row; finally resets them even if a row fails.
				allocating = true;
				suppressEvents = true;
				try {
					for (int i = 0; i < selectedRows.length; i++) {
						adpBoxDataSet.goToRow(selectedRows[i]);
						adpBoxDataSet.setAssignedNull("RCV_UNIT_NUM");
					}
				} finally {
					allocating = false;
					suppressEvents = false;
				}

				// The reclaimed boxes count as an unsaved change, and loadData redraws the view
				// from the updated rows.
				changed = true;
				loadData();
			}
		}
	}

	private class ResultDeleteAction extends AbstractAction {
		ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			DataSet dataSet = resultTable.getDataSet();
			
			if (dataSet == null)
				dataSet = adpBoxDataSet;

			// Nothing is done on a closed data set, or on an empty one unless a new row is being
			// edited.
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
				return;
			}

			if (resultTable.getSelectedRowCount() > 1) {
				int[] selectedRows = resultTable.getSelectedRows();
				// Internal row ids are collected before deleting, because each delete shifts the
				// visible row numbers that getSelectedRows returned.
				long[] internalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					dataSet.goToRow(selectedRows[i]);
					internalRows[i] = dataSet.getInternalRow();
				}

				for (long internalRow : internalRows) {
					dataSet.goToInternalRow(internalRow);
					dataSet.deleteRow();
				}
			} else {
				dataSet.deleteRow();
			}
		}
	}

	private class ResultClearAction extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			DataSet dataSet = resultTable.getDataSet();
			
			if (dataSet == null)
				dataSet = adpBoxDataSet;

			if (dataSet.isOpen() && (!dataSet.isEmpty() || dataSet.isEditingNewRow())) {
				dataSet.deleteAllRows();
			}
		}
	}

	private class ResultImportFromDcAction extends AbstractAction {
		ResultImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		/**
		 * A pending edit is posted first so an imported row never replaces an unsaved one.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			if (adpBoxDataSet.isEditing()) {
				adpBoxDataSet.post();
			}

			final ObjectHolder state = new ObjectHolder();
			state.object = Integer.valueOf(0);
			final ProcessingDialog dialog = new ProcessingDialog();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					String message = null;

					try {
						String fileName = DataCollectorFactory.getDevice(
								collectorDevice).uploadFile();

						InputStream inputStream = ResourceLocater
								.loadStream(collectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								inputStream);
						inputStream.close();

						FileInputStream fileInputStream = new FileInputStream(
								fileName);
						formattedData.load(fileInputStream);
						fileInputStream.close();

						RecordSet recordSet = formattedData.getData();
						int i = 0;

						// The loop stops as soon as state leaves 0, so cancelling from the dialog
						// ends the import before the next record; state is shared with the dialog
						// through dialog.start.
						while (i < recordSet.recordCount()
								&& ((Integer) state.object).intValue() == 0) {
							final ObjectHolder result = new ObjectHolder();
							result.object = true;
							final Record record = recordSet.getRecord(i);

							// Data set edits run on the event thread and this thread waits for
							// each one, so records are inserted strictly in file order and result
							// is read only after the row has been posted or cancelled.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String boxCode = record.getField(
												"BOX_CODE").getString();
										// Box codes that do not match boxCodePattern are skipped
										// silently; they are neither inserted nor counted as
										// errors.
										if (boxCodePattern.matcher(boxCode)
												.matches()) {
											adpBoxDataSet.insertRow(false);
											adpBoxDataSet.setString(
													"BOX_CODE", boxCode);
											adpBoxDataSet.post();
										}
									} catch (Exception e) {
										// On a failed insert or post, the half-built row is
										// cancelled before the user is asked, so a retry starts
										// from a fresh insert.
										adpBoxDataSet.cancel();
										dialog.request(e.getMessage());
										result.object = false;
									}
								}
							});

							// A record that posted, or was skipped by the pattern, moves straight
							// to the next one without waiting on the dialog.
							if (((Boolean) result.object).booleanValue()) {
								i++;
								continue;
							}

							synchronized (state) {
								while (((Integer) state.object).intValue() == 0) {
									try {
										state.wait();
									} catch (InterruptedException e) {
										// An interrupt leaves the wait with state still 0, which
										// falls through to the stop branch and ends the import.
										break;
									}
								}
							}

							// The import thread blocks on state until the processing dialog sets a
							// non-zero answer; 0 means running, 2 retries the same record, 3 skips
							// it, and any other value ends the import and is recorded as 4.
							if (((Integer) state.object).intValue() == 2) { // retry the same record
								state.object = Integer.valueOf(0);
								continue;
							}

							if (((Integer) state.object).intValue() != 3) { // anything but skipping stops the import
								state.object = Integer.valueOf(4);
								break;
							}

							state.object = Integer.valueOf(0);
							i++;
						}
					} catch (Exception e) {
						// An interrupt ends the import quietly; any other failure, such as the
						// device upload or reading the format file, is shown once the dialog has
						// closed.
						if (!(e instanceof InterruptedException)) {
							message = ExceptionFormat.format(e);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								// Going back to the current row makes the table refresh its cursor
								// after rows were inserted off the event thread.
								adpBoxDataSet.goToRow(adpBoxDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (message != null) {
						final String finalMessage = message;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										BoxAllocateFrame.this, finalMessage,
										getTitle(),
										0);
							}
						});
					}
				}
			});

			dialog.start(BoxAllocateFrame.this, state,
					resourceBundle
							.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	private class ResultCaCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The CA panel follows the auto refresh box and is refreshed only while it is shown.
			caInfoPanel.setVisible(autoRefreshCheckBox.isSelected());

			if (caInfoPanel.isVisible())
				sendCaEvent();
		}
	}

	private class ResultGroupByRcvCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				// The current edit is posted before the layout changes; if that fails and
				// exception listeners exist, the toggle stops here and the failure goes to them.
				resultTable.getDataSet().post();
			} catch(DataSetException dataSetException){
		           if(DataSetException.getExceptionListeners() != null) {
		              DataSetException.getExceptionListeners().dispatch(
		                      new ExceptionEvent(adpBoxDataSet, resultTable, dataSetException));
		              return;
		           }
		           else
		                   throw dataSetException;
		    }
			updateColumnVisibility();

			if (groupByRcvCheck.isSelected()) {
				detailPanel.setVisible(true);
				mainSplitPane
						.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));

				// Turning grouping on switches off the shop filter through its own click handler,
				// so the filter's side effects are undone as well.
				if (shopFilterCheck.isSelected())
					shopFilterCheck.doClick();

				autoRefreshCheckBox.setVisible(slcMode);
				shopFilterCheck.setVisible(false);
				shopNumLabel.setVisible(false);
				shopNumCombo.setVisible(false);
				shopAddButton.setVisible(false);
				shopDeleteButton.setVisible(false);
				rebuildReceiveRows(true, false);
			} else {
				detailPanel.setVisible(false);
				mainSplitPane.setDividerSize(0);
				mainSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

				// Turning grouping off clears auto refresh through its click handler, which also
				// hides the CA panel.
				if (autoRefreshCheckBox.isSelected())
					autoRefreshCheckBox.doClick();

				autoRefreshCheckBox.setVisible(false);
				shopFilterCheck.setVisible(true);
				shopNumLabel.setVisible(true);
				shopNumCombo.setVisible(true);
				shopAddButton.setVisible(true);
				shopDeleteButton.setVisible(true);

				refilterByMode(true);
			}

			mainSplitPane.resetToPreferredSizes();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Every data set and the shop list are emptied before loading, so a failed or
			// cancelled load leaves nothing from the previous plan.
			adpDataSet.empty();
			vendeeDataSet.empty();
			shopDataSet.empty();
			stockDataSet.empty();
			adpBoxDataSet.empty();
			allocDataSet.empty();
			shopNumCombo.removeAllItems();

			// Index 0 of the plan list means no plan; the BXI checkbox is enabled again and forced
			// unselected, and nothing is loaded.
			if (planComboBox.getSelectedIndex() <= 0) {
				bxiEnabledCheck.setEnabled(true);
				if (bxiEnabledCheck.isSelected()) {
					bxiEnabledCheck.doClick();
				}
				return;
			}

			class PlanWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					Object[] planSign = new Object[] { ownerId,
							(String) planComboBox.getSelectedItem() };
					VariantHolder recordSets = new VariantHolder();
					// The result array has eight slots; the null ones are not requested, and the
					// slots match the dataSets array in PlanHook by position.
					recordSets.value = new TransientRecordSet[] {
							new TransientRecordSet(), new TransientRecordSet(),
							new TransientRecordSet(), null, null, null, null,
							new TransientRecordSet() };
					VariantHolder errMsg = new VariantHolder();

					if (!((AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(AdmeasurePlan.class)).get(
							planSign, recordSets, errMsg)) {
						throw new RemoteException((String) errMsg.value);
					}

					return recordSets.value;
				}
			}

			wireWorker.setWorker(new PlanWorker());

			class PlanHook implements WireWorker.Hook {
				public void hook(Object result) {
					// Hook, corrector and resumer are cleared first so the shared wireWorker
					// carries no callbacks from this request into the next one.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					RecordSet[] recordSets = (RecordSet[]) result;

					try {
						// Events stay suppressed while the checkbox, contract type and data sets
						// are set from the result, and are restored even if loading fails.
						suppressEvents = true;
						boolean newBxiEnabled = BoolStr.getBoolean(recordSets[0]
								.getRecord(0).getField("BXI_ENABLED")
								.getString());

						// checkBxiEnabled is called only when the plan's BXI_ENABLED differs from
						// the checkbox.
						if ((newBxiEnabled && !bxiEnabledCheck.isSelected())
								|| (!newBxiEnabled && bxiEnabledCheck.isSelected())) {
							checkBxiEnabled();
						}

						bxiEnabledCheck.setEnabled(planComboBox
								.getSelectedIndex() <= 0);
						// A null or empty IBC_TYPE selects contract type 0, otherwise 1; the combo
						// list below follows the same test.
						contractTypeCombo
								.setSelectedIndex((recordSets[0].getRecord(0)
										.getField("IBC_TYPE").isNull() || recordSets[0]
										.getRecord(0).getField("IBC_TYPE")
										.getString().length() == 0) ? 0 : 1);

						StorageDataSet[] dataSets = new StorageDataSet[] {
								adpDataSet, vendeeDataSet, shopDataSet, null,
								null, null, null, adpBoxDataSet };

						for (int i = 0; i < recordSets.length; i++) {
							if (recordSets[i] != null) {
								DataSetHelper.loadFromRecordSet(dataSets[i],
										recordSets[i]);
							}
						}
					} finally {
						suppressEvents = false;
					}
					
					if (!recordSets[0].getRecord(0).getField("IBC_TYPE")
						.isNull() && recordSets[0]
							.getRecord(0).getField("IBC_TYPE")
							.getString().length() != 0) {
						
						// With an IBC_TYPE the combo lists shops and starts with an empty entry;
						// without one it lists vendees and has no empty entry.
						Vector<CodeValue> v = new Vector<CodeValue>();
						v.add(new CodeValue("",""));
						for (int i = 0; i < recordSets[2].recordCount(); i++) {
							v.add(new CodeValue(recordSets[2].getRecord(i).getField("SHOP_NUM").getString(),
									recordSets[2].getRecord(i).getField("SHOP_NAME").getString()));
						}

						shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
					} else {					
						Vector<CodeValue> v = new Vector<CodeValue>();
						for (int i = 0; i < recordSets[1].recordCount(); i++) {
							v.add(new CodeValue(recordSets[1].getRecord(i).getField("VENDEE_NUM").getString(),
									recordSets[1].getRecord(i).getField("VENDEE_NAME").getString()));
						}

						shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
					}

					if (groupByRcvCheck.isSelected()) {
						rebuildReceiveRows(true, false);
					}

					// A freshly loaded plan counts as unchanged; indexes are rebuilt before
					// loadData draws the view.
					changed = false;
					rebuildIndexes();
					loadData();
				}
			}
			wireWorker.setHook(new PlanHook());
			wireWorker.start();
		}
	}

	private class RemoveAction extends AbstractAction {
		public RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Deleting is refused when no plan is chosen, no plan row is loaded or another server
			// call is still running on wireWorker.
			if (planComboBox.getSelectedIndex() <= 0
					|| !adpDataSet.isOpen()
					|| (adpDataSet.isEmpty() && !adpDataSet.isEditingNewRow())
					|| !wireWorker.isIdle()) {
				return;
			}

			// Any answer other than the first option of the confirm dialog cancels the delete.
			if (JOptionPane.showConfirmDialog(BoxAllocateFrame.this, DataModel
					.getDefault().getSentence("MSG_DELETE_PROMPT"),
					getTitle(), 0, 3) != 0) {
				return;
			}

			class RemoveWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					Object[] planSign = new Object[] { ownerId,
							planComboBox.getSelectedItem().toString() };
					VariantHolder errMsg = new VariantHolder();

					if (!((AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(AdmeasurePlan.class))
							.remove(planSign, errMsg)) {
						throw new RemoteException();
					}

					return null;
				}
			}

			wireWorker.setWorker(new RemoveWorker());

			class RemoveHook implements WireWorker.Hook {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The plan list is refreshed later on the event thread, after this hook has
					// cleared the flags and view.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshPlanList((byte) 3, "");
						}
					});

					changed = false;
					loadData();
				}
			}

			wireWorker.setHook(new RemoveHook());
			wireWorker.start();
		}
	}

}
