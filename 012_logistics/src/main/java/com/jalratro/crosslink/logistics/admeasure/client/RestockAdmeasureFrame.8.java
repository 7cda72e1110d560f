package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class RestockAdmeasureFrame extends FunctionFrame {
	private JCheckBox detailCheckBox;
	private JdbComboBox modeComboBox;
	private JMenuItem menuItem;
	private JSplitPane mainSplitPane;
	private JCheckBox caCheckBox;
	private JPanel bodyPanel;
	private JToolBar shopToolBar;
	private TableScrollPane tableScrollPane;
	private JdbTable shopTable;
	private JSplitPane splitPane;

	private JdbTable suggestionTable;

	private ButtonGroup buttonGroup;
	private JCheckBox autoRefilterCheck;
	private JCheckBox groupByRcvUnitCheckBox;

	private DataSetFilterPanel filterPanel2;
	private JdbTable resultTable;
	private JCheckBox filterOnChangeCheck;
	private JSplitPane resultSplitPane;
	private JPanel recordPanel;
	private JCheckBox caSendBox;

	private StorageDataSet masterDataSet;

	private StorageDataSet vendeeDataSet;

	private StorageDataSet shopDataSet;

	private StorageDataSet allocDataSet2;

	private StorageDataSet resultDataSet;

	private TdDataSet groupedDataSet;
	private StorageDataSet suggestionDataSet;
	private TdDataSet adpDtlTdDataSet;

	private StorageDataSet tempDataSet;

	private StorageDataSet auxDataSet;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean modified = false;

	private Record currentRecord = null;

	private String configKey = "";
	/**
	 * Decides whether the "send" checkbox is shown while the filter-on-change view is active.
	 */
	private boolean batchMode;
	/**
	 * While true, row navigation on the result set does not refilter or send events.
	 */
	private boolean ignoreEvents = false;
	private boolean allowUnitEdit = false;
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private CloseAction closeAction = new CloseAction();

	/**
	 * Reverts the checkbox if posting the pending edit fails, so the grouping state and the shown
	 * data set stay in step.
	 */
	private class ResultGroupByRcvCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException ex) {
				// The click has already flipped the checkbox, so it is toggled back to match the
				// data set that is still bound.
				groupByRcvUnitCheckBox.setSelected(!groupByRcvUnitCheckBox.isSelected());
				// With no registered exception listeners the error is rethrown, so the failure is
				// never silently lost.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
					    groupByRcvUnitCheckBox.isSelected() ? groupedDataSet : resultDataSet, resultTable, ex));
				else
					throw ex;
				// Stops here so the view is not rebuilt around an edit that was never posted.
				return;
			}
			refreshDetailView();
			if (filterOnChangeCheck.isSelected()) {
				recordPanel.setVisible(true);
				resultSplitPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
				// Clicking, not just deselecting, fires the listeners so the filter panel is
				// hidden in the same way a user click would hide it.
				if (autoRefilterCheck.isSelected()) {
					autoRefilterCheck.doClick();
				}
				caSendBox.setVisible(batchMode);
				autoRefilterCheck.setVisible(false);
				syncReceiveUnits(true, false);
			} else {
				recordPanel.setVisible(false);
				resultSplitPane.setDividerSize(0);
				resultSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
				// The send box is cleared through a click so its own listeners run before it is
				// hidden.
				if (caSendBox.isSelected()) {
					caSendBox.doClick();
				}
				caSendBox.setVisible(false);
				autoRefilterCheck.setVisible(true);
				refilterData(true);
			}
			resultSplitPane.resetToPreferredSizes();
		}
	}

	/**
	 * Each move to another result row refilters the data unless events are suppressed or unit
	 * editing is on.
	 */
	private class ResultRcvDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (ignoreEvents || allowUnitEdit) {
				return;
			}
			refilterData(false);
			if (caSendBox.isSelected())
				sendCaEvent();
		}
	}

	/**
	 * The filter panel is shown only while auto-refilter is checked.
	 */
	private class ResultShieldCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (autoRefilterCheck.isSelected()) {
				filterPanel2.setVisible(true);
			} else {
				filterPanel2.setVisible(false);
			}
		}
	}

	private class ResultSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				resultTable.getDataSet().post();
			} catch (DataSetException ex) {
				// Like the grouping listener, this undoes the checkbox flip when the pending edit
				// cannot be posted.
				groupByRcvUnitCheckBox.setSelected(!groupByRcvUnitCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(resultDataSet, resultTable, ex));
				else
					throw ex;
				return;
			}
			if (groupByRcvUnitCheckBox.isSelected()) {
				groupedDataSet.setDataSet(resultDataSet);
				resultTable.setDataSet(groupedDataSet);
			} else {
				// Detaching the grouped set when it is not shown keeps it from tracking changes to
				// the result set.
				groupedDataSet.setDataSet(null);
				resultTable.setDataSet(resultDataSet);
			}
			// Moving to the current row again makes the newly bound set fire navigation for the
			// row the user is on.
			resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
		}
	}

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(
				    getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			byte mode;
			// Both checks must pass before anything is sent, and a busy worker drops the request
			// instead of queueing it.
			if (!validateVdeWarehouse() || !validateBeforeSave()) {
				return;
			}
			if (!wireWorker.isIdle()) {
				return;
			}

			// The server reads seven delta slots by position: master, vendees, shops, allocations,
			// results, then two that are always sent as null.
			DeltaRecordSet e1[] = new DeltaRecordSet[7];
			for (byte b = 0; b < e1.length; b++) {
				e1[b] = new DeltaRecordSet();
			}

			// These master fields are fixed on every save whatever the user entered.
			masterDataSet.setString("ADP_KIND", "RS");
			masterDataSet.setString("BXI_ENABLED", "F");
			// 1 adds a new plan, 2 modifies the plan selected in the combo box
			mode = 1;
			DataSetHelper.saveToDeltaRecordSet(masterDataSet, e1[0]);
			// Modify is chosen only when the master has changes and the combo box holds a plan
			// past index 0; otherwise the plan is added.
			if (e1[0].recordCount() > 0) {
				if (modeComboBox.getSelectedIndex() > 0) {
					mode = 2;
				}
			}
			DataSetHelper.saveToDeltaRecordSet(vendeeDataSet, e1[1]);
			DataSetHelper.saveToDeltaRecordSet(shopDataSet, e1[2]);
			DataSetHelper.saveToDeltaRecordSet(allocDataSet2, e1[3]);

			DataSetHelper.saveToDeltaRecordSet(resultDataSet, e1[4]);

			e1[5] = null;
			e1[6] = null;

			final Object arg1 = e1;
			final byte arg2 = mode;
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder vhId = new VariantHolder(), vhRecordSets = new VariantHolder(),
					    vhErrors = new VariantHolder();
					AdmeasurePlan admeasurePlan = (AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer().getSession())
					    .newStub(AdmeasurePlan.class);
					// Only the modify branch reads a key back, as element 1 of the returned id
					// array.
					if (arg2 == 1) {
						if (!admeasurePlan.add(new Object[] { ownerId }, arg1, vhId, vhRecordSets, vhErrors))
							throw new RemoteException((String) vhErrors.value);
					}else if (arg2 == 2) {
						// The plan to modify is named by the combo box text, read on the worker
						// thread.
						if (!admeasurePlan.modify(new Object[] { ownerId, modeComboBox.getSelectedItem().toString() }, arg1,
						    vhId, vhRecordSets, vhErrors))
							throw new RemoteException((String) vhErrors.value);
						configKey = (String) ((Object[]) vhId.value)[1];
					}

					return vhRecordSets.value;
				}
			});
			final byte mode1 = mode;
			wireWorker.setHook(new WireWorker.Hook() {
				// Clears the hook, corrector and resumer first so a later request on this shared
				// worker does not reuse these callbacks.
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// Any result slot that is null is skipped, so only the sets the server
					// returned get backfilled.
					if (((Object[]) result)[0] != null) {
						DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, (DeltaRecordSet) (((Object[]) result)[0]));
					}

					if (((Object[]) result)[1] != null) {
						DataSetHelper.backfillFromDeltaRecordSet(vendeeDataSet,
						    (DeltaRecordSet) (((Object[]) result)[1]));
					}

					if (((Object[]) result)[2] != null) {
						DataSetHelper.backfillFromDeltaRecordSet(shopDataSet, (DeltaRecordSet) (((Object[]) result)[2]));
					}

					if (((Object[]) result)[3] != null) {
						DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2,
						    (DeltaRecordSet) (((Object[]) result)[3]));
					}

					if (((Object[]) result)[4] != null) {
						DataSetHelper.backfillFromDeltaRecordSet(resultDataSet,
						    (DeltaRecordSet) (((Object[]) result)[4]));
					}

					// configKey is updated only in modify mode, so an add passes whatever key was
					// already stored.
					selectAdmeasurePlan(mode1, configKey);

					modified = false;
					updateButtonStates();
				}
			});

			wireWorker.start();
		}
	}

	private class ShopBatchAction extends AbstractAction {
		public ShopBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
				    .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen()) {
				return;
			}
			RecordSet returnValue;
			
			try {
				
				if ((returnValue = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId, "SH",
				    null, true, true)) != null) {
					// A new blank row with no SHOP_ID is dropped rather than posted, so that it
					// does not fail validation before the picked shops are added.
					if (shopDataSet.isEditingNewRow() && shopDataSet.isNull("SHOP_ID")) {
						shopDataSet.cancel();
					} else {
						shopDataSet.post();
					}
					int recordCount = returnValue.recordCount();
					// Each chosen unit becomes one posted shop row, and currentRecord ends up as
					// the last one picked.
					for (int i = 0; i < recordCount; i++) {
						Record rec = returnValue.getRecord(i);
						currentRecord = rec;
						shopDataSet.insertRow(false);
						shopDataSet.setString("SHOP_NUM", rec.getField("UNIT_NUM").getString());
						shopDataSet.post();
					}
				}
				// The frame is marked modified even when the dialog was cancelled.
				modified = true;
				updateButtonStates();
			}  catch (DataSetException ex) {
	            if (DataSetException.getExceptionListeners() != null) {
	                DataSetException.getExceptionListeners().dispatch(
	                    new ExceptionEvent(shopDataSet, shopTable, ex));
	            } else
	                throw ex;
	        }
		}
	}

	private class ShopClearAction extends AbstractAction {
		public ShopClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
				    .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing happens for a closed set, or an empty one with no new row being edited.
			if (!shopDataSet.isOpen() || (shopDataSet.isEmpty() && !shopDataSet.isEditingNewRow())) {
				return;
			}
			clearAllDataSets();
			modified = true;
			updateButtonStates();
		}
	}

	private class ShopDeleteAction extends AbstractAction {
		public ShopDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
				    .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen() || (shopDataSet.isEmpty() && !shopDataSet.isEditingNewRow())) {
				return;
			}
			deleteShopRows();
			modified = true;
			updateButtonStates();
		}
	}

	private class ShopNewAction extends AbstractAction {
		public ShopNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
				    .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen()) {
				return;
			}
	        try {
	            shopDataSet.insertRow(false);
	            modified = true;
	            updateButtonStates();
	        } catch (DataSetException ex) {
	            if (DataSetException.getExceptionListeners() != null) {
	                DataSetException.getExceptionListeners().dispatch(
	                    new ExceptionEvent(shopDataSet, shopTable, ex));
	            } else
	                throw ex;
	        }
		}
	}

	private class SingleReceiverCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateCaPanels();
			mainSplitPane.resetToPreferredSizes();
			// Hiding the receive unit columns only makes sense when there is a single receiver.
			int vc = caCheckBox.isSelected() ? 0 : 1;
			resultDataSet.getColumn("RCV_UNIT_NUM").setVisible(vc);
			resultDataSet.getColumn("RCV_UNIT_NAME").setVisible(vc);
			suggestionDataSet.getColumn("RCV_UNIT_NUM").setVisible(vc);
			suggestionDataSet.getColumn("RCV_UNIT_NAME").setVisible(vc);
			// Tables are unbound and bound again so they pick up the changed column visibility.
			resultTable.setDataSet(null);
			if (groupByRcvUnitCheckBox.isSelected()) {
				// The grouped set is detached first so setting the source again rebuilds its
				// grouping.
				groupedDataSet.setDataSet(null);
				groupedDataSet.setDataSet(resultDataSet);
				resultTable.setDataSet(groupedDataSet);
			} else
				resultTable.setDataSet(resultDataSet);
			suggestionTable.setDataSet(null);
			if (groupByRcvUnitCheckBox.isSelected()) {
				adpDtlTdDataSet.setDataSet(null);
				adpDtlTdDataSet.setDataSet(suggestionDataSet);
				suggestionTable.setDataSet(adpDtlTdDataSet);
			} else
				suggestionTable.setDataSet(suggestionDataSet);
			updateButtonStates();
		}
	}

	/**
	 * Keeps the recommended quantity above zero and no greater than the available stock.
	 */
	private class SuggestionDataSetRcmdQtyColumnChangeListener
	    extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value)
		    throws Exception, DataSetException {
			if (value.isNull()) {
				// An empty entry becomes 1 rather than being rejected.
				value.setBigDecimal(BigDecimal.ONE);
			} else {
				BigDecimal bd = value.getBigDecimal();
				if (bd.compareTo(BigDecimal.ZERO) <= 0) {
					JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
					    MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
					        DataModel.getDefault().getCaption("RCMD_QTY"), BigDecimal.ZERO),
					    getTitle(), 0);
					// A value of zero or less is shown as an error and replaced by the row's
					// current quantity.
					value.setBigDecimal(set.getBigDecimal("RCMD_QTY"));
				} else if (bd.compareTo(set.getBigDecimal("QTY_ACBL")) > 0) {
					JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
					    MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
					        DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
					        DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
					    getTitle(), 0);
					// An amount over the available stock is capped at QTY_ACBL after the user is
					// told.
					value.setBigDecimal(set.getBigDecimal("QTY_ACBL"));
				}
			}
		}
	}

}
