/*
 * Lets the user pick vendees and settle their commissions in one batch. On first open, the shared
 * wireWorker checks permission and loads the bridge-mode codes. A refresh then fills the
 * unselected grid with vendees matching a fixed condition. The user moves rows between the
 * unselected and selected data sets with the transfer buttons or by double-clicking; moveRows
 * copies the rows first and deletes the originals afterwards. The run action checks dates and
 * bridge mode, then calls regularSettle once per selected vendee, in list order, with one shared
 * parameter map. The selected list is emptied only after every call succeeds.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.order.intf.CommissionSettle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CommissionBatchSettleFrame extends FunctionFrame {
	private JdbDatePicker fsclDatePicker;
	private JLabel fsclDateLabel;
	private JPanel fsclDatePanel;
	private JPanel bottomSpacer;
	private JPanel topSpacer;
	private JCheckBox advancedModeCheck;
	private JPanel toolBarSpacer;
	private JButton runButton;
	private JButton closeButton;
	private JToolBar toolBar;
	private JPanel southPanel;
	private JPanel optionPanel;
	private JLabel fsclUnitNumLabel;
	private JdbTextField fsclUnitNumField;
	private JPanel fsclUnitNumPanel;
	private JdbButton fsclUnitFindButton;
	private JLabel fsclUnitNameLabel;
	private JdbTextField fsclUnitNameField;
	private JLabel bridgeModeLabel;
	private JdbComboBox bridgeModeCombo;
	private JLabel tranUnitNumLabel;
	private JPanel tranUnitNumPanel;
	private JdbTextField tranUnitNumField;
	private JdbButton tranUnitFindButton;
	private JLabel tranUnitNameLabel;
	private JdbTextField tranUnitNameField;
	private JLabel modeLabel;
	private JPanel modePanel;
	private ButtonGroup modeGroup;
	private JRadioButton stkDiffRadio;
	private JRadioButton stbRadio;
	private JRadioButton rlbRadio;
	private JCheckBox cmpCmsModeCheck;
	private JPanel cmpCmsModePanel;
	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;
	private JPanel centerPanel;
	private JPanel listsPanel;
	private JPanel unselectedPanel;
	private JPanel transferButtonPanel;
	private JPanel selectedPanel;
	private TableScrollPane unselectedScrollPane;
	private JdbTable unselectedGrid;
	private JPanel unselectedFooterPanel;
	private JPanel unselectedFooterLeft;
	private JPanel unselectedCountPanel;
	private JLabel unselectedCountCaption;
	private JLabel unselectedCountLabel;
	private TableScrollPane selectedScrollPane;
	private JdbTable selectedGrid;
	private JPanel selectedFooterPanel;
	private JPanel selectedFooterLeft;
	private JPanel selectedCountPanel;
	private JLabel selectedCountCaption;
	private JLabel selectedCountLabel;
	private JButton selectOneButton;
	private JButton selectAllButton;
	private JButton deleteOneButton;
	private JButton deleteAllButton;
	/**
	 * Vendees that can still be picked; loaded by the refresh action and read-only, so rows leave
	 * it only through moveRows.
	 */
	private StorageDataSet unselectedDataSet;
	/**
	 * Vendees queued for settlement; its edit listener keeps the counts current and runs
	 * validateRow before a row is added or updated.
	 */
	private StorageDataSet selectedDataSet;
	/**
	 * Holds the option panel's values as columns: the fiscal date, the fiscal and transfer unit
	 * ids, numbers and names, and the bridge mode with its description.
	 */
	private StorageDataSet optionsDataSet;
	private JButton refreshButton;

	/**
	 * Unit chosen in the transfer-unit dialog; it is kept only until the column validator copies
	 * its id and name, then set back to null.
	 */
	private Record tranUnitRecord;
	/**
	 * Unit chosen in the fiscal-unit dialog; it is used by the fiscal unit validator the same way,
	 * and cleared once consumed.
	 */
	private Record fsclUnitRecord;
	/**
	 * Receiving unit chosen for a selected-grid row; it is shared by every row and cleared by the
	 * validator after each use.
	 */
	private Record rcvUnitRecord;
	/**
	 * Pick-list source for both BRDG_MODE_DESC columns, filled once from the BRDG_MODE system
	 * codes during startup.
	 */
	private StorageDataSet bridgeModeDataSet;
	/**
	 * The single worker for every remote call in the frame; startup, refresh and run all replace
	 * its worker and hook, and several paths check isIdle before starting.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Makes the startup load in internalFrameOpened run only on the first open event; the startup
	 * hook sets it to false.
	 */
	private boolean firstOpen = true;
	/**
	 * Set by checkPermission on the worker; the startup hook reads it to decide whether the frame
	 * stays open.
	 */
	private boolean hasPermission = false;

	/**
	 * Resource bundle named Res in this class's package; it supplies the caption of the
	 * CMP_CMS_MODE check box.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CommissionBatchSettleFrame.class
			.getPackage().getName() + ".Res");

	/**
	 * Toolbar action that disposes the frame directly, without going through internalFrameClosing.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Skips internalFrameClosing, so a running worker is not interrupted by this path.
			dispose();
		}
	}

	private CloseAction closeAction = new CloseAction();

	/**
	 * Reloads the unselected vendee list from the server through the Vendee stub's list call.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// The worker runs the remote list; the hook loads its result into the grid.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Both lists are emptied, so any vendees already moved to the selected side
					// are dropped along with the old candidates.
					selectedDataSet.empty();
					unselectedDataSet.empty();

					ConditionTree conditionTree = new ConditionTree();

					// Every leaf added below must hold, because the root joins them with AND.
					conditionTree.setRoot(new ConditionJointNode("AND"));
					
					// First condition: VDE_STATUS equals "A".
					ConditionLeafNode conditionLeafNode = new ConditionLeafNode("VDE_STATUS",
							22, "=");
					
					conditionLeafNode.setString("A");
					conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

					// Second condition: a leaf on CMS_WAREH_ID with operator INN and no value set.
					conditionLeafNode = new ConditionLeafNode("CMS_WAREH_ID", 1, "INN");

					conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

					// The list call reads the condition tree from the "filter" key of this map.
					HashMap map = new HashMap();
					
					map.put("filter", conditionTree);

					// The holder is pre-filled with an empty TransientRecordSet for the list call
					// to fill in.
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder errorMessage = new VariantHolder();

					// A false return is turned into an exception that carries the server's
					// message, so the hook does not run with a missing result.
					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(Vendee.class).list(map, recordSet,
							errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					return recordSet.value;
				}
			});
			// Runs with the record set returned by work().
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Clears the hook on the shared worker, so a later start that sets no hook of
					// its own cannot run this one again.
					wireWorker.setHook(null);
					DataSetHelper.loadFromRecordSet(unselectedDataSet, (RecordSet) result);
					unselectedDataSet.first();
					// The load fires the unselected data set's added events as well, but this call
					// makes sure the labels and buttons match the final row count.
					updateCounts();
				}
			});
			wireWorker.start();
		}
	}

	private RefreshAction refreshAction = new RefreshAction();

	/**
	 * A double-click moves the selected unselected rows to the selected list. It does nothing
	 * while the list is empty or a remote call is running.
	 */
	private class unselectedTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent anEvent) {
			if ((anEvent.getClickCount() >= 2) && (unselectedDataSet.getRowCount() > 0)
					&& wireWorker.isIdle()) {
				moveRows(unselectedGrid, selectedDataSet);
			}
		}
	}

	/**
	 * Mirror of the listener above: a double-click returns the chosen selected rows to the
	 * unselected list, under the same guards.
	 */
	private class selectedTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent anEvent) {
			if ((anEvent.getClickCount() >= 2) && (selectedDataSet.getRowCount() > 0)
					&& wireWorker.isIdle()) {
				moveRows(selectedGrid, unselectedDataSet);
			}
		}
	}

	/**
	 * Sends each selected vendee to CommissionSettle.regularSettle, using the chosen mode and
	 * options.
	 */
	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);

			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/run.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// A second press while a refresh or settlement is running is ignored.
			if (!wireWorker.isIdle()) {
				return;
			}

			// The date range is required only when the stock-difference radio is off;
			// updateDateFields disables the pickers in that mode, and they are not sent then.
			if (!stkDiffRadio.isSelected()) {
				if (fromDatePicker.getDate() == null) {
					fromDatePicker.requestFocusInWindow();

					throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
							.getCaption("FROM_DATE")));
				}

				if (toDatePicker.getDate() == null) {
					toDatePicker.requestFocusInWindow();

					throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
							.getCaption("TO_DATE")));
				}
			}

			// Choosing a fiscal unit makes the bridge mode mandatory. Without a fiscal unit, the
			// bridge mode may stay empty.
			if (!optionsDataSet.isNull("FSCL_UNIT_ID") && optionsDataSet.isNull("BRDG_MODE")) {
				bridgeModeCombo.requestFocusInWindow();

				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
						"STB.BRDG_MODE")));
			}

			// Posts any pending grid edit, which runs validateRow, before the worker walks the
			// rows. A row that fails validation stops the run here.
			selectedDataSet.post();
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Maps the selected radio to the mode string the server expects. If no radio
					// is selected, the mode stays null.
					String mode = null;

					if (stkDiffRadio.isSelected()) {
						mode = "STK_DIFF";
					} else if (rlbRadio.isSelected()) {
						mode = "RLB";
					} else if (stbRadio.isSelected()) {
						mode = "STB";
					}

					VariantHolder errorMessage = new VariantHolder();
					HashMap params = new HashMap();

					// Sent in every mode, although the check box is visible only in
					// stock-difference mode.
					params.put("CMP_CMS_MODE", cmpCmsModeCheck.isSelected());

					// The fiscal and transfer options are sent only in advanced mode. Hiding them
					// leaves their values in optionsDataSet, but they are not sent.
					if (advancedModeCheck.isSelected()) {
						if (!optionsDataSet.isNull("FSCL_UNIT_ID")) {
							params.put("VDR_FSCL_UNIT_ID", optionsDataSet
									.getBigDecimal("FSCL_UNIT_ID"));

							params.put("VDR_BRDG_MODE", optionsDataSet.getString("BRDG_MODE"));
						}

						if (!optionsDataSet.isNull("TRAN_UNIT_ID")) {
							params.put("TRAN_UNIT_ID", optionsDataSet.getBigDecimal("TRAN_UNIT_ID"));
						}
					}

					// Stock-difference mode leaves FROM_DATE and TO_DATE out of the map.
					if (!stkDiffRadio.isSelected()) {
						params.put("FROM_DATE", fromDatePicker.getDate());
						params.put("TO_DATE", toDatePicker.getDate());
					}

					// The data set's date is copied into a plain java.util.Date built from its
					// millisecond time.
					if (!optionsDataSet.isNull("FSCL_DATE")) {
						params.put("FSCL_DATE", new Date(optionsDataSet.getDate("FSCL_DATE")
								.getTime()));
					}

					// One stub is created and reused for every vendee in the loop.
					CommissionSettle commissionSettle = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(CommissionSettle.class);

					// The walk starts at the first row and uses the data set's cursor, so the
					// selected grid's current row moves as the loop advances.
					selectedDataSet.first();

					while (selectedDataSet.inBounds()) {
						// Reports progress through the worker, naming the vendee that is being
						// processed.
						wireWorker.stepInto(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PROCESSING_OBJECT"),
										selectedDataSet.getString("VENDEE_NUM")));

						// Per-vendee receiving options are set in advanced mode only for rows that
						// have a receiving unit. Otherwise the keys are removed, because the map
						// is shared and the previous vendee's values would still be in it.
						if (advancedModeCheck.isSelected() && !selectedDataSet.isNull("RCV_FSCL_UNIT_ID")) {
							params.put("VDE_FSCL_UNIT_ID", selectedDataSet
									.getBigDecimal("RCV_FSCL_UNIT_ID"));

							params.put("VDE_BRDG_MODE", selectedDataSet.getString("BRDG_MODE"));
						} else {
							params.remove("VDE_FSCL_UNIT_ID");
							params.remove("VDE_BRDG_MODE");
						}

						// Stops at the first vendee the server rejects. Vendees earlier in the
						// list have already been sent by then.
						if (!commissionSettle.regularSettle(selectedDataSet
								.getBigDecimal("VENDEE_ID"), mode, params, errorMessage)) {
							throw new RemoteException((String) errorMessage.value);
						}

						selectedDataSet.next();
					}

					return null;
				}
			});
			// Runs after every vendee has been processed.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					// Clearing the list marks the batch as done, and updateCounts then disables
					// Run until new rows are chosen.
					selectedDataSet.empty();
					updateCounts();
					JOptionPane.showMessageDialog(CommissionBatchSettleFrame.this, DataModel
							.getDefault().getSentence("MSG_DONE"), getTitle(),
							1);
				}
			});
			wireWorker.start();
		}
	}

	private RunAction runAction = new RunAction();

	/**
	 * The ">" button moves the rows selected in the unselected grid.
	 */
	private class SelectOneAction extends AbstractAction {
		SelectOneAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			moveRows(unselectedGrid, selectedDataSet);
		}
	}

	private SelectOneAction selectOneAction = new SelectOneAction();

	/**
	 * The ">>" button moves every row of the unselected grid, through moveAllRows.
	 */
	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			moveAllRows(unselectedGrid, selectedDataSet);
		}
	}

	private SelectAllAction selectAllAction = new SelectAllAction();

	/**
	 * The "<" button returns the rows selected in the selected grid.
	 */
	private class DelOneAction extends AbstractAction {
		DelOneAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {
			moveRows(selectedGrid, unselectedDataSet);
		}
	}

	private DelOneAction deleteOneAction = new DelOneAction();

	/**
	 * The "<<" button returns every selected row to the unselected list.
	 */
	private class DelAllAction extends AbstractAction {
		DelAllAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {
			moveAllRows(selectedGrid, unselectedDataSet);
		}
	}

	private DelAllAction deleteAllAction = new DelAllAction();

	/**
	 * Controls the frame's lifecycle: the one-time startup load on open, interrupting the worker
	 * on close, and disposing the hosting window once closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Later open events, such as after de-iconifying, reuse the loaded data.
			if (!firstOpen) {
				return;
			}

			// Hands the worker the frame title, the south panel and the center panel and toolbar
			// before the first remote call.
			wireWorker.attachDesktop(getTitle(), 3, southPanel,
					new Component[] {centerPanel, toolBar});
			// Checking the permission and loading the codes happen in one background pass; the
			// hook receives the codes array.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					checkPermission();

					return loadBridgeModeCodes();
				}
			});
			// The hook applies the loaded data, then closes the frame if the user lacks the
			// permission.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The corrector and resumer set below close the frame. Clearing them here
					// keeps later refresh or run errors from closing it.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					firstOpen = false;

					// keepOpen is never changed, so whether the frame stays open depends on
					// hasPermission alone.
					boolean keepOpen = true;

					// Loads the codes, sets the default dates and queues a refresh. This runs even
					// when the frame is about to close.
					applyInitialData(result);
					updateCounts();

					if (hasPermission && keepOpen) {
						return;
					}

					// Without the permission the frame closes itself
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// If startup fails, the frame closes instead of staying open half-initialised.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable error) {
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// The resumer also closes the frame, so the startup never leaves it open.
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}

		/**
		 * The frame uses DO_NOTHING_ON_CLOSE, so closing goes through this method: the worker is
		 * interrupted before the frame is disposed.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			wireWorker.interrupt();
			CommissionBatchSettleFrame.this.dispose();
		}

		/**
		 * After the frame closes, the window that holds the toolbar is disposed too, when that
		 * ancestor is a Window.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container topLevelAncestor = toolBar.getTopLevelAncestor();

			if (topLevelAncestor instanceof Window) {
				((Window) topLevelAncestor).dispose();
			}
		}
	}

	/**
	 * Moves the rows selected in the source grid into dest. Each row is copied and posted first,
	 * and the originals are deleted afterwards by internal row id. For example, with rows 1 and 3
	 * of 5 selected, dest gains 2 rows and the source keeps 3.
	 */
	private void moveRows(JdbTable source, DataSet dest) {
		// With no grid selection, nothing is copied.
		if (source.getSelectedRow() < 0) {
			return;
		}

		// These hold the current insert and delete flags, so the finally block turns off only what
		// this method turned on.
		boolean skipNotifyType = dest.isEnableInsert();
		boolean skipDeleteType = source.getDataSet().isEnableDelete();

		// selectedDataSet starts with insert and delete disabled, so moving rows in either
		// direction needs the flags enabled for the duration of the move.
		dest.setEnableInsert(true);
		source.getDataSet().setEnableDelete(true);

		try {
			DataSet sourceDataSet = source.getDataSet();

			int[] selectedRows = source.getSelectedRows();

			// These buffers are reused for every row; copyTo copies the columns whose names match.
			// Columns missing from the source, such as the RCV_* columns when moving from the
			// unselected list, stay null.
			DataRow sourceRow = new DataRow(sourceDataSet);
			DataRow destRow = new DataRow(dest);
			long[] rowIds = new long[selectedRows.length];

			for (int i = 0; i < selectedRows.length; ++i) {
				sourceDataSet.getDataRow(selectedRows[i], sourceRow);
				sourceRow.copyTo(destRow);
				// Adding to the selected list runs validateRow through the adding event. If it
				// throws, the move stops, the rows already copied remain in dest, and no source
				// row is deleted.
				dest.addRow(destRow);
				dest.post();
				// The internal row id is kept rather than the grid index, because deleting rows
				// below would shift the positions of the rows after them. For example, with rows 2
				// and 5 selected, deleting row 2 first would make the old row 5 become row 4.
				// getDataRow does not move the cursor, so the cursor is moved to the copied row
				// before its internal row is read.
				sourceDataSet.goToRow(selectedRows[i]);
				rowIds[i] = sourceDataSet.getInternalRow();
			}

			// Deletion by internal id happens only after all copies succeed, so the indexes in
			// selectedRows stay valid throughout the copy loop.
			for (int i = 0; i < rowIds.length; ++i) {
				sourceDataSet.goToInternalRow(rowIds[i]);
				sourceDataSet.deleteRow();
			}
		} finally {
			// The flags are restored even when a copy or delete throws.
			if (!skipNotifyType) {
				dest.setEnableInsert(false);
			}

			if (!skipDeleteType) {
				source.getDataSet().setEnableDelete(false);
			}
		}
	}

	/**
	 * Selects every row of the source grid, then moves them all through moveRows.
	 */
	private void moveAllRows(JdbTable source, DataSet dest) {
		source.selectAll();
		moveRows(source, dest);
	}

	/**
	 * Keeps the counts and transfer buttons in step whenever the unselected list gains or loses a
	 * row.
	 */
	private class UnselDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			updateCounts();
		}

		public void deleted(DataSet dataSet) {
			updateCounts();
		}
	}

	/**
	 * Besides updating the counts, it checks each row before it is added or updated, so a
	 * receiving unit cannot be posted without a bridge mode in advanced mode.
	 */
	private class SelDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			updateCounts();
		}

		public void deleted(DataSet dataSet) {
			updateCounts();
		}

		/**
		 * Called when a row is added, including rows copied in by moveRows; readRow is null here.
		 */
		public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
			validateRow(dataSet, row, null);
		}

		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow readRow) throws Exception {
			validateRow(dataSet, row, readRow);
		}
	}

	/**
	 * Runs on the worker during startup; the error message is not used, and only the boolean
	 * result is kept.
	 */
	private void checkPermission() {
		VariantHolder errorMessage = new VariantHolder();

		hasPermission = SysUserPaHelper.validate(null, "COMMISSION_BATCH_SETTLE", Global.UNKNOWN_ID,
				errorMessage);
	}

	/**
	 * The single record set is wrapped in an array, because applyInitialData reads it as
	 * recordSets[0].
	 */
	private Object loadBridgeModeCodes() {
		RecordSet[] recordSets = new RecordSet[1];

		recordSets[0] = SysCodeHelper.getRecordSet("BRDG_MODE");

		return recordSets;
	}

	/**
	 * Runs in the startup hook with the array from loadBridgeModeCodes.
	 */
	private void applyInitialData(Object result) {
		RecordSet[] recordSets = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(bridgeModeDataSet, recordSets[0]);
		
		// Both pickers default to the same day, today minus one day, keeping the current time of
		// day; from and to are therefore one instant.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		toDatePicker.setDate(calendar.getTime());
		fromDatePicker.setDate(calendar.getTime());

		// The refresh is queued rather than run at once, so the startup hook finishes and clears
		// the shared worker's handlers before refresh sets new ones.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction.getValue("ActionCommandKey")));
			}
		});
	}

	/**
	 * Called on every mode radio change: stock-difference mode disables the date pickers, and the
	 * other two modes enable them.
	 */
	private void updateDateFields() {
		if (stkDiffRadio.isSelected()) {
			fromDatePicker.setEnabled(false);
			toDatePicker.setEnabled(false);
		} else {
			fromDatePicker.setEnabled(true);
			toDatePicker.setEnabled(true);
		}

		// The CMP_CMS_MODE check box is shown only in stock-difference mode; its value is still
		// sent in every mode.
		cmpCmsModeCheck.setVisible(stkDiffRadio.isSelected());
	}

	/**
	 * Recomputes button states and count labels from the two data sets. It runs after loads,
	 * moves, row events and a finished run.
	 */
	private void updateCounts() {
		// Run is enabled only while at least one vendee is selected; the transfer buttons follow
		// the row count of their source list.
		runButton.setEnabled(selectedDataSet.getRowCount() > 0);
		deleteOneButton.setEnabled(selectedDataSet.getRowCount() > 0);
		deleteAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
		selectOneButton.setEnabled(unselectedDataSet.getRowCount() > 0);
		selectAllButton.setEnabled(unselectedDataSet.getRowCount() > 0);
		unselectedCountLabel.setText(Integer.toString(unselectedDataSet.getRowCount()));
		selectedCountLabel.setText(Integer.toString(selectedDataSet.getRowCount()));
	}

	/**
	 * Checks a selected-list row before it is added or updated. A receiving unit without a bridge
	 * mode is rejected in advanced mode and cleared in basic mode.
	 */
	private void validateRow(DataSet dataSet, ReadWriteRow row, ReadRow readRow) throws Exception {
		// A row with no receiving unit always passes, whether or not a bridge mode is set.
		if (!row.isNull("RCV_FSCL_UNIT_ID") && row.isNull("BRDG_MODE")) {
			// The exception names the BRDG_MODE column and the selected grid, so the post fails
			// and the error points at that cell.
			if (advancedModeCheck.isSelected()) {
				throw new ColumnRequiredException(row.getColumn("BRDG_MODE"), selectedGrid);
			} else {
				// In basic mode the receiving columns are hidden and not sent, so the unit is
				// dropped rather than blocking the post.
				row.setAssignedNull("RCV_FSCL_UNIT_ID");
				row.setAssignedNull("RCV_FSCL_UNIT_NUM");
				row.setAssignedNull("RCV_FSCL_UNIT_NAME");
			}
		}
	}

	/**
	 * Builds the frame; data loading waits until the frame is first opened.
	 */
	public CommissionBatchSettleFrame() {
		super();
		// Sets an initial size, but pack() below resizes the frame to the preferred size of its
		// layout.
		this.setBounds(0, 0, 600, 400);

		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// pack runs after initComponents, when every component exists.
		pack();

		// The radios start unselected, so selecting one here fires its item listener, and
		// updateDateFields sets up the pickers and check box.
		stkDiffRadio.setSelected(true);
		// initComponents selected this box, so clearing it here fires the item listener, which
		// hides the advanced fields and grid columns.
		advancedModeCheck.setSelected(false);
	}

	/**
	 * Creates the data sets and their columns first, because the bound fields, grids and pick
	 * lists built afterwards refer to them.
	 */
	private void initComponents() throws Exception {
		this.setTitle(DataModel.getDefault().getCaption("COMMISSION_BATCH_SETTLE"));
		// Leaving close handling to the frame listener makes every close go through
		// internalFrameClosing.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		// The listener handles the one-time load on open and the teardown on close.
		this.addInternalFrameListener(new ThisInternalFrameListener());

		modeGroup = new ButtonGroup();
		bridgeModeDataSet = new StorageDataSet();
		// optionsDataSet is set up with columns but no rows; the data-aware fields bind to it by
		// column name.
		optionsDataSet = new StorageDataSet();

		Column optionsDataSetFsclDateColumn = new Column();

		optionsDataSetFsclDateColumn.setModel("STB.FSCL_DATE");

		Column optionsDataSetFsclUnitIdColumn = new Column();

		// The id is hidden; the user types the unit number, and the validator fills in the id.
		optionsDataSetFsclUnitIdColumn.setVisible(0);
		optionsDataSetFsclUnitIdColumn.setModel("STB.FSCL_UNIT_ID");

		Column optionsDataSetFsclUnitNumColumn = new Column();

		optionsDataSetFsclUnitNumColumn.setModel("FSCL_UNIT.FSCL_UNIT_NUM");
		// The custom edit listener opens the unit dialog, and the change listener resolves the
		// number into the id and name.
		optionsDataSetFsclUnitNumColumn.addColumnChangeListener(new OptionsDataSetFsclUnitNumColumnChangeListener());
		optionsDataSetFsclUnitNumColumn.addColumnCustomEditListener(new OptionsDataSetFsclUnitNumColumnCustomEditListener());
		optionsDataSetFsclUnitNumColumn.setCustomEditable(true);

		Column optionsDataSetFsclUnitNameColumn = new Column();

		optionsDataSetFsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column optionsDataSetTranUnitIdColumn = new Column();

		optionsDataSetTranUnitIdColumn.setModel("STB.TRAN_UNIT_ID");

		Column optionsDataSetTranUnitNumColumn = new Column();

		optionsDataSetTranUnitNumColumn.addColumnChangeListener(new OptionsDataSetTranUnitNumColumnChangeListener());
		optionsDataSetTranUnitNumColumn.addColumnCustomEditListener(new OptionsDataSetTranUnitNumColumnCustomEditListener());
		optionsDataSetTranUnitNumColumn.setCustomEditable(true);
		optionsDataSetTranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

		Column optionsDataSetTranUnitNameColumn = new Column();

		optionsDataSetTranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

		Column optionsDataSetBridgeModeColumn = new Column();

		optionsDataSetBridgeModeColumn.setVisible(0);
		optionsDataSetBridgeModeColumn.setModel("STB.BRDG_MODE");

		Column optionsDataSetBridgeModeDescColumn = new Column();

		// The pick list writes the chosen CODE into BRDG_MODE and shows its DESCRIPTION, using
		// bridgeModeDataSet as the source.
		optionsDataSetBridgeModeDescColumn.setPickList(new PickListDescriptor(
				bridgeModeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"BRDG_MODE"}, "DESCRIPTION", true));
		optionsDataSetBridgeModeDescColumn.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");
		optionsDataSet.setColumns(new Column[] {optionsDataSetFsclDateColumn,
				optionsDataSetFsclUnitIdColumn, optionsDataSetFsclUnitNumColumn,
				optionsDataSetFsclUnitNameColumn, optionsDataSetTranUnitIdColumn,
				optionsDataSetTranUnitNumColumn, optionsDataSetTranUnitNameColumn,
				optionsDataSetBridgeModeColumn, optionsDataSetBridgeModeDescColumn});

		selectedDataSet = new StorageDataSet();
		// The user cannot insert or delete rows in the grid directly; moveRows enables these flags
		// only for the duration of a move.
		selectedDataSet.setEnableInsert(false);
		selectedDataSet.setEnableDelete(false);
		// Attached before the columns, so later adds and updates are counted and validated.
		selectedDataSet.addEditListener(new SelDataSetEditListener());

		Column selectedDataSetVendeeIdColumn = new Column();

		selectedDataSetVendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		selectedDataSetVendeeIdColumn.setVisible(0);

		Column selectedDataSetVendeeNumColumn = new Column();

		selectedDataSetVendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		// The vendee columns are read-only; only the receiving unit and bridge mode can be edited
		// on a selected row.
		selectedDataSetVendeeNumColumn.setEditable(false);

		Column selectedDataSetVendeeNameColumn = new Column();

		selectedDataSetVendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
		selectedDataSetVendeeNameColumn.setEditable(false);

		Column selectedDataSetRcvFsclUnitIdColumn = new Column();

		selectedDataSetRcvFsclUnitIdColumn.setVisible(0);
		// Filled by the receiving-unit validator; RunAction reads it for each row in advanced
		// mode.
		selectedDataSetRcvFsclUnitIdColumn.setModel("GDN.RCV_FSCL_UNIT_ID");

		Column selectedDataSetRcvFsclUnitNumColumn = new Column();

		// Makes the receiving unit number open the unit dialog filtered by the row's own
		// VENDEE_ID.
		selectedDataSetRcvFsclUnitNumColumn.setCustomEditable(true);
		selectedDataSetRcvFsclUnitNumColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NUM");
		selectedDataSetRcvFsclUnitNumColumn.addColumnChangeListener(new SelDataSetRcvFsclUnitNumColumnChangeListener());
		selectedDataSetRcvFsclUnitNumColumn.addColumnCustomEditListener(new SelDataSetRcvFsclUnitNumColumnCustomEditListener());

		Column selectedDataSetRcvFsclUnitNameColumn = new Column();

		selectedDataSetRcvFsclUnitNameColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");

		Column selectedDataSetRcvBridgeModeColumn = new Column();

		selectedDataSetRcvBridgeModeColumn.setModel("STB.BRDG_MODE");
		selectedDataSetRcvBridgeModeColumn.setVisible(0);

		Column selectedDataSetRcvBridgeModeDescColumn = new Column();

		selectedDataSetRcvBridgeModeDescColumn.setPickList(new PickListDescriptor(
				bridgeModeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"BRDG_MODE"}, "DESCRIPTION", true));
		selectedDataSetRcvBridgeModeDescColumn.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

		Column selectedDataSetCmsWarehIdColumn = new Column();

		// The hidden warehouse id rides along with the row when it moves between the two lists.
		selectedDataSetCmsWarehIdColumn.setModel("VENDEE.CMS_WAREH_ID");
		selectedDataSetCmsWarehIdColumn.setVisible(0);

		Column selectedDataSetCmsWarehNumColumn = new Column();

		selectedDataSetCmsWarehNumColumn.setModel("CMS_WAREH.CMS_WAREH_NUM");
		selectedDataSetCmsWarehNumColumn.setEditable(false);

		Column selectedDataSetCmsWarehNameColumn = new Column();

		selectedDataSetCmsWarehNameColumn.setModel("CMS_WAREH.CMS_WAREH_NAME");
		selectedDataSetCmsWarehNameColumn.setEditable(false);
		selectedDataSet.setColumns(new Column[] {selectedDataSetVendeeIdColumn,
				selectedDataSetVendeeNumColumn, selectedDataSetVendeeNameColumn,
				selectedDataSetRcvFsclUnitIdColumn, selectedDataSetRcvFsclUnitNumColumn,
				selectedDataSetRcvFsclUnitNameColumn, selectedDataSetRcvBridgeModeColumn,
				selectedDataSetRcvBridgeModeDescColumn, selectedDataSetCmsWarehIdColumn,
				selectedDataSetCmsWarehNumColumn, selectedDataSetCmsWarehNameColumn});
		// The selected data set is opened empty; moveRows is the only code that adds rows to it.
		selectedDataSet.open();

		unselectedDataSet = new StorageDataSet();
		unselectedDataSet.addEditListener(new UnselDataSetEditListener());
		// Rows in this list cannot be edited; moveRows adds and deletes them by enabling insert
		// and delete for the move.
		unselectedDataSet.setEditable(false);

		Column unselectedDataSetVendeeIdColumn = new Column();

		unselectedDataSetVendeeIdColumn.setModel("VENDEE.VENDEE_ID");
		unselectedDataSetVendeeIdColumn.setVisible(0);

		Column unselectedDataSetVendeeNumColumn = new Column();

		unselectedDataSetVendeeNumColumn.setModel("VENDEE.VENDEE_NUM");

		Column unselectedDataSetVendeeNameColumn = new Column();

		unselectedDataSetVendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

		Column unselectedDataSetCmsWarehIdColumn = new Column();

		unselectedDataSetCmsWarehIdColumn.setModel("VENDEE.CMS_WAREH_ID");
		unselectedDataSetCmsWarehIdColumn.setVisible(0);

		Column unselectedDataSetCmsWarehNumColumn = new Column();

		unselectedDataSetCmsWarehNumColumn.setModel("CMS_WAREH.CMS_WAREH_NUM");

		Column unselectedDataSetCmsWarehNameColumn = new Column();

		unselectedDataSetCmsWarehNameColumn.setModel("CMS_WAREH.CMS_WAREH_NAME");
		unselectedDataSet.setColumns(new Column[] {unselectedDataSetVendeeIdColumn,
				unselectedDataSetVendeeNumColumn, unselectedDataSetVendeeNameColumn,
				unselectedDataSetCmsWarehIdColumn, unselectedDataSetCmsWarehNumColumn,
				unselectedDataSetCmsWarehNameColumn});
		unselectedDataSet.open();
		// The toolbar holds close, refresh and run, followed by a spacer and the advanced-mode
		// check box.
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();
		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		toolBar.add(runButton);
		toolBarSpacer = new JPanel();
		toolBar.add(toolBarSpacer);
		advancedModeCheck = new JCheckBox();
		// Starts selected so that the constructor's setSelected(false) is a real change and fires
		// the listener.
		advancedModeCheck.setSelected(true);
		advancedModeCheck.addItemListener(new AdvancedModeCheckItemListener());
		advancedModeCheck.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
		toolBar.add(advancedModeCheck);
		centerPanel = new JPanel();
		centerPanel.setLayout(new java.awt.BorderLayout());
		this.getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
		optionPanel = new JPanel();
		centerPanel.add(optionPanel, java.awt.BorderLayout.NORTH);
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionPanelLayout = new GridBagLayout();

		// The 5-pixel rows and columns are gaps between the label and field cells; the zero
		// entries size to their content.
		optionPanelLayout.rowHeights = new int[] {0, 5, 0, 0, 0, 0, 0, 5};
		optionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		optionPanel.setLayout(optionPanelLayout);
		fsclDateLabel = new JLabel();
		fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));
		optionPanel.add(fsclDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNumLabel = new JLabel();
		fsclUnitNumLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NUM"));
		optionPanel.add(fsclUnitNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNumPanel = new JPanel();
		BorderLayout fsclUnitNumPanelLayout = new BorderLayout();

		fsclUnitNumPanel.setLayout(fsclUnitNumPanelLayout);
		optionPanel.add(fsclUnitNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		fsclUnitNumField = new JdbTextField();
		fsclUnitNumPanel.add(fsclUnitNumField);
		fsclUnitNumField.setDataSet(optionsDataSet);
		fsclUnitNumField.setColumnName("FSCL_UNIT_NUM");
		fsclUnitFindButton = new JdbButton();
		fsclUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		fsclUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		fsclUnitFindButton.setDataSet(optionsDataSet);
		fsclUnitFindButton.setColumnName("FSCL_UNIT_NUM");
		fsclUnitNumPanel.add(fsclUnitFindButton, BorderLayout.EAST);
		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
		optionPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setDataSet(optionsDataSet);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		fsclUnitNameField.setEditable(false);
		optionPanel.add(fsclUnitNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		bridgeModeLabel = new JLabel();
		bridgeModeLabel.setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));
		optionPanel.add(bridgeModeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bridgeModeCombo = new JdbComboBox();
		bridgeModeCombo.setDataSet(optionsDataSet);
		bridgeModeCombo.setColumnName("BRDG_MODE_DESC");
		// The combo is sized for a prototype of eight 'A' characters, not for the longest
		// description.
		bridgeModeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		optionPanel.add(bridgeModeCombo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		tranUnitNumLabel = new JLabel();
		tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
		optionPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tranUnitNumPanel = new JPanel();
		BorderLayout tranUnitNumPanelLayout = new BorderLayout();

		tranUnitNumPanel.setLayout(tranUnitNumPanelLayout);
		optionPanel.add(tranUnitNumPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		tranUnitNumField = new JdbTextField();
		tranUnitNumPanel.add(tranUnitNumField);
		tranUnitNumField.setDataSet(optionsDataSet);
		tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
		tranUnitFindButton = new JdbButton();
		tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		tranUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		tranUnitFindButton.setDataSet(optionsDataSet);
		tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
		tranUnitNumPanel.add(tranUnitFindButton, BorderLayout.EAST);
		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		optionPanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fromDatePicker = new JDatePicker();
		optionPanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toDatePicker = new JDatePicker();
		optionPanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		modeLabel = new JLabel();
		modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
		optionPanel.add(modeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		modePanel = new JPanel();
		// The mode row spans seven grid columns, so all the radios fit on one line above the date
		// fields.
		optionPanel.add(modePanel, new GridBagConstraints(2, 0, 7, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		GridBagLayout modePanelLayout = new GridBagLayout();

		modePanelLayout.rowWeights = new double[] {1.0};
		modePanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0};
		modePanel.setLayout(modePanelLayout);
		stbRadio = new JRadioButton();
		stbRadio.addItemListener(new ByStbRadioItemListener());
		stkDiffRadio = new JRadioButton();
		stkDiffRadio.addItemListener(new ByStkDiffRadioItemListener());
		stkDiffRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
				MessageFormat.format(DataModel.getDefault().getCaption("DIFFERENCE_OF"), DataModel
						.getDefault().getCaption("STOCK"))));
		modeGroup.add(stkDiffRadio);
		modePanel.add(stkDiffRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		stbRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("STB")));
		modeGroup.add(stbRadio);
		modePanel.add(stbRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rlbRadio = new JRadioButton();
		rlbRadio.addItemListener(new ByRlbRadioItemListener());
		rlbRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("RLB")));
		modeGroup.add(rlbRadio);
		modePanel.add(rlbRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cmpCmsModePanel = new JPanel();
		modePanel.add(cmpCmsModePanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));
		BorderLayout cmpCmsModePanelLayout = new BorderLayout();

		cmpCmsModePanelLayout.setHgap(0);
		cmpCmsModePanelLayout.setVgap(0);
		cmpCmsModePanel.setLayout(cmpCmsModePanelLayout);
		cmpCmsModeCheck = new JCheckBox();
		cmpCmsModeCheck.setText(resourceBundle.getString("CMP_CMS_MODE"));
		// Starts checked; it is sent as CMP_CMS_MODE on every run.
		cmpCmsModeCheck.setSelected(true);
		modePanel.add(cmpCmsModeCheck, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclDatePanel = new JPanel();
		BorderLayout fsclDatePanelLayout = new BorderLayout();

		fsclDatePanel.setLayout(fsclDatePanelLayout);
		optionPanel.add(fsclDatePanel, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		topSpacer = new JPanel();
		topSpacer.setPreferredSize(new Dimension(0, 5));
		BorderLayout topSpacerLayout = new BorderLayout();

		topSpacerLayout.setHgap(0);
		topSpacerLayout.setVgap(0);
		topSpacer.setLayout(topSpacerLayout);
		optionPanel.add(topSpacer, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclDatePicker = new JdbDatePicker();
		// The fiscal date picker is bound to FSCL_DATE; RunAction sends that value whenever it is
		// set.
		optionPanel.add(fsclDatePicker, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		fsclDatePicker.setDataSet(optionsDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		bottomSpacer = new JPanel();
		bottomSpacer.setPreferredSize(new Dimension(0, 5));
		BorderLayout bottomSpacerLayout = new BorderLayout();

		bottomSpacerLayout.setHgap(0);
		bottomSpacerLayout.setVgap(0);
		bottomSpacer.setLayout(bottomSpacerLayout);
		optionPanel.add(bottomSpacer, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tranUnitNameLabel = new JLabel();
		tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
		optionPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tranUnitNameField = new JdbTextField();
		tranUnitNameField.setDataSet(optionsDataSet);
		tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		tranUnitNameField.setEditable(false);
		optionPanel.add(tranUnitNameField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));
		listsPanel = new JPanel();
		centerPanel.add(listsPanel);
		GridBagLayout listsPanelLayout = new GridBagLayout();

		listsPanelLayout.columnWidths = new int[] {5, 5, 5, 5};
		listsPanel.setLayout(listsPanelLayout);
		unselectedPanel = new JPanel();
		unselectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"), DataModel.getDefault()
						.getCaption("VENDEE")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Both lists get weightx 0.5, so they split the spare width equally around the transfer
		// buttons.
		listsPanel.add(unselectedPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		transferButtonPanel = new JPanel();
		GridBagLayout transferButtonPanelLayout = new GridBagLayout();

		transferButtonPanelLayout.columnWidths = new int[] {5, 0, 5};
		transferButtonPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
		transferButtonPanel.setLayout(transferButtonPanelLayout);
		listsPanel.add(transferButtonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		selectedPanel = new JPanel();
		selectedPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("SELECTED_LIST_OF"), DataModel.getDefault()
						.getCaption("VENDEE")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Only this panel has weighty 1.0, so it takes the spare height of the lists row.
		listsPanel.add(selectedPanel, new GridBagConstraints(3, 0, 1, 1, 0.5, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		selectedFooterPanel = new JPanel();
		BorderLayout unselectedPanelLayout = new BorderLayout();

		unselectedPanelLayout.setHgap(0);
		unselectedPanelLayout.setVgap(0);
		unselectedPanel.setLayout(unselectedPanelLayout);
		unselectedScrollPane = new TableScrollPane();
		unselectedPanel.add(unselectedScrollPane, BorderLayout.CENTER);
		unselectedGrid = new JdbTable();
		unselectedGrid.setEditable(false);
		unselectedGrid.setName("unselectedTable");
		unselectedGrid.setDataSet(unselectedDataSet);
		unselectedGrid.addMouseListener(new unselectedTableMouseListener());
		unselectedScrollPane.setViewportView(unselectedGrid);
		// The preferred size is in row heights: 14 rows wide and 13 rows tall. For example, a row
		// height of 16 gives 224 by 208 pixels.
		unselectedScrollPane.setPreferredSize(new Dimension(
				unselectedGrid.getRowHeight() * 14, unselectedGrid.getRowHeight() * 13));
		unselectedFooterPanel = new JPanel();
		BorderLayout unselectedFooterPanelLayout = new BorderLayout();

		unselectedFooterPanel.setLayout(unselectedFooterPanelLayout);
		unselectedPanel.add(unselectedFooterPanel, BorderLayout.SOUTH);
		unselectedFooterLeft = new JPanel();
		unselectedFooterPanel.add(unselectedFooterLeft);
		unselectedCountPanel = new JPanel();
		unselectedFooterPanel.add(unselectedCountPanel, BorderLayout.EAST);
		unselectedCountCaption = new JLabel();
		unselectedCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		unselectedCountPanel.add(unselectedCountCaption);
		unselectedCountLabel = new JLabel();
		unselectedCountPanel.add(unselectedCountLabel);
		unselectedCountLabel.setText("0");
		BorderLayout selectedPanelLayout = new BorderLayout();

		selectedPanelLayout.setHgap(0);
		selectedPanelLayout.setVgap(0);
		selectedPanel.setLayout(selectedPanelLayout);
		selectedScrollPane = new TableScrollPane();
		selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
		selectedGrid = new JdbTable();
		selectedGrid.setName("selectedTable");
		selectedGrid.setDataSet(selectedDataSet);
		selectedGrid.addMouseListener(new selectedTableMouseListener());
		selectedScrollPane.setPreferredSize(new Dimension(
				selectedGrid.getRowHeight() * 14, selectedGrid.getRowHeight() * 13));
		selectedScrollPane.setViewportView(selectedGrid);
		selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
		selectedFooterLeft = new JPanel();
		selectedFooterPanel.setLayout(new java.awt.BorderLayout());
		selectedFooterPanel.add(selectedFooterLeft);
		selectedCountPanel = new JPanel();
		selectedFooterPanel.add(selectedCountPanel, java.awt.BorderLayout.EAST);
		selectedCountCaption = new JLabel();
		selectedCountPanel.add(selectedCountCaption);
		selectedCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		selectedCountLabel = new JLabel();
		selectedCountPanel.add(selectedCountLabel);
		selectedCountLabel.setText("0");
		// The four transfer buttons sit in rows 0, 2, 4 and 6, with the 5-pixel rows between them
		// as gaps.
		selectOneButton = new JButton();
		transferButtonPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		selectOneButton.setAction(selectOneAction);
		selectAllButton = new JButton();
		transferButtonPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		selectAllButton.setAction(selectAllAction);
		deleteOneButton = new JButton();
		transferButtonPanel.add(deleteOneButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		deleteOneButton.setAction(deleteOneAction);
		deleteAllButton = new JButton();
		transferButtonPanel.add(deleteAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		deleteAllButton.setAction(deleteAllAction);
		// The south panel is empty here; internalFrameOpened passes it to the worker.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Opens the unit dialog for the current row's vendee. The chosen unit is stored in
	 * rcvUnitRecord, and its number is returned as the new cell value.
	 */
	private class SelDataSetRcvFsclUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The dialog is filtered by this row's VENDEE_ID with the code "VE", so each row
			// offers only its own vendee's units.
			RecordSet selected = SysOwnerUnitSelectDialog.select(
					CommissionBatchSettleFrame.this, dataSet.getBigDecimal("VENDEE_ID"), "VE",
					null, false, true);

			// When the dialog returns nothing, null is returned and rcvUnitRecord keeps its
			// previous value.
			if (selected != null) {
				rcvUnitRecord = selected.getRecord(0);

				Variant variant = new Variant(16);

				variant.setString(rcvUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	/**
	 * Resolves a typed or picked receiving unit number into RCV_FSCL_UNIT_ID and
	 * RCV_FSCL_UNIT_NAME on the current row.
	 */
	private class SelDataSetRcvFsclUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty number clears the unit: the cell becomes null, and the id and name are
			// cleared with it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");
				dataSet.setAssignedNull("RCV_FSCL_UNIT_NAME");
				return;
			}

			// Look the unit up unless the custom editor already picked it
			if ((rcvUnitRecord == null)
					|| !rcvUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
				// This block runs when no dialog pick matches the typed number. For example,
				// picking "U1" in the dialog skips the lookup, while typing "U2" by hand looks it
				// up on the server.
				VariantHolder recordSet = new VariantHolder();

				recordSet.value = new TransientRecordSet();

				VariantHolder errorMessage = new VariantHolder();

				try {
					if (!SysUnitHelper.get(dataSet.getBigDecimal("VENDEE_ID"), newValue.toString(),
							"VE", true, CommissionBatchSettleFrame.this, recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					// The value is replaced with the number returned by the lookup, so the cell
					// shows that exact form.
					rcvUnitRecord = ((RecordSet) recordSet.value).getRecord(0);
					newValue.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
				} catch (Exception ex) {
					// Any lookup failure becomes a DataAwareException, which rejects the new
					// value.
					throw new DataAwareException(1004,
							ex.getMessage(), column, tranUnitNumField);
				}
			}

			// The id and name come from the same record that validated the number.
			dataSet.setBigDecimal("RCV_FSCL_UNIT_ID", rcvUnitRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("RCV_FSCL_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
			// Cleared so the next edit, on any row, is looked up afresh instead of matching this
			// record.
			rcvUnitRecord = null;
		}
	}

	/**
	 * Opens the unit dialog for the OWNER_ID from the consumer environment with the code "VD", and
	 * stores the choice for the fiscal unit validator.
	 */
	private class OptionsDataSetFsclUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = SysOwnerUnitSelectDialog.select(
					CommissionBatchSettleFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"), "VD", null, false, true);

			if (selected != null) {
				fsclUnitRecord = selected.getRecord(0);

				Variant variant = new Variant(16);

				variant.setString(fsclUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	/**
	 * Resolves the option panel's fiscal unit number into FSCL_UNIT_ID and FSCL_UNIT_NAME,
	 * following the same steps as the receiving unit validator.
	 */
	private class OptionsDataSetFsclUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("FSCL_UNIT_ID");
				dataSet.setAssignedNull("FSCL_UNIT_NAME");
				return;
			}

			// Look the unit up unless the custom editor already picked it
			if ((fsclUnitRecord == null)
					|| !fsclUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
				VariantHolder recordSet = new VariantHolder();

				recordSet.value = new TransientRecordSet();

				VariantHolder errorMessage = new VariantHolder();

				try {
					// The lookup uses the consumer's OWNER_ID with the code "VD", the same owner
					// and code the dialog uses.
					if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), newValue.toString(), "VD", true,
							CommissionBatchSettleFrame.this, recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					fsclUnitRecord = ((RecordSet) recordSet.value).getRecord(0);
					newValue.setString(fsclUnitRecord.getField("UNIT_NUM").getString());
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, tranUnitNumField);
				}
			}

			// Setting FSCL_UNIT_ID makes the bridge mode mandatory when Run is pressed.
			dataSet.setBigDecimal("FSCL_UNIT_ID", fsclUnitRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("FSCL_UNIT_NAME", fsclUnitRecord.getField("UNIT_NAME").getString());
			fsclUnitRecord = null;
		}
	}

	/**
	 * Opens the unit dialog for the OWNER_ID with the code "VE", and stores the choice for the
	 * transfer unit validator.
	 */
	private class OptionsDataSetTranUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = SysOwnerUnitSelectDialog.select(
					CommissionBatchSettleFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"), "VE", null, false, true);

			if (selected != null) {
				tranUnitRecord = selected.getRecord(0);

				Variant variant = new Variant(16);

				variant.setString(tranUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	/**
	 * Resolves the transfer unit number into TRAN_UNIT_ID and TRAN_UNIT_NAME, using OWNER_ID and
	 * "VE" for the lookup.
	 */
	private class OptionsDataSetTranUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("TRAN_UNIT_ID");
				dataSet.setAssignedNull("TRAN_UNIT_NAME");
				return;
			}

			// Look the unit up unless the custom editor already picked it
			if ((tranUnitRecord == null)
					|| !tranUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
				VariantHolder recordSet = new VariantHolder();

				recordSet.value = new TransientRecordSet();

				VariantHolder errorMessage = new VariantHolder();

				try {
					if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), newValue.toString(), "VE", true,
							CommissionBatchSettleFrame.this, recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					tranUnitRecord = ((RecordSet) recordSet.value).getRecord(0);
					newValue.setString(tranUnitRecord.getField("UNIT_NUM").getString());
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, tranUnitNumField);
				}
			}

			dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField("UNIT_NAME").getString());
			tranUnitRecord = null;
		}
	}

	/**
	 * Shows or hides the advanced options and the selected grid's receiving-unit and bridge-mode
	 * columns when the check box changes.
	 */
	private class AdvancedModeCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// These are the fiscal and transfer unit rows, the bridge mode combo and their spacer
			// panels; the date and mode rows stay visible.
			Component[] components = new Component[] {topSpacer, fsclUnitNumLabel, fsclUnitNumPanel,
					fsclUnitNameLabel, fsclUnitNameField, bridgeModeLabel, bridgeModeCombo,
					bottomSpacer, tranUnitNumLabel, tranUnitNumPanel, tranUnitNameLabel,
					tranUnitNameField};

			for (int i = 0, n = components.length; i < n; ++i) {
				components[i].setVisible(advancedModeCheck.isSelected());
			}

			// Column visibility is set before the post below. validateRow therefore already sees
			// the new mode: switching to basic clears an incomplete receiving unit instead of
			// rejecting it.
			selectedDataSet.getColumn("RCV_FSCL_UNIT_NUM").setVisible(
					advancedModeCheck.isSelected() ? 1 : 0);
			selectedDataSet.getColumn("RCV_FSCL_UNIT_NAME").setVisible(
					advancedModeCheck.isSelected() ? 1 : 0);
			selectedDataSet.getColumn("BRDG_MODE_DESC").setVisible(
					advancedModeCheck.isSelected() ? 1 : 0);
			// Posts the pending edit before the grid is detached, so the edit is validated rather
			// than left open.
			selectedDataSet.post();
			// Rebind the grid so it picks up the changed column visibility
			selectedGrid.setDataSet(null);
			selectedGrid.setDataSet(selectedDataSet);

			// Moves the cursor back to the row it was on after rebinding; an empty list has
			// nothing to move to.
			if (selectedDataSet.getRow() >= 0) {
				selectedDataSet.goToRow(selectedDataSet.getRow());
			}
		}
	}

	/**
	 * Switching to or from the STB mode re-applies the date field state.
	 */
	private class ByStbRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			updateDateFields();
		}
	}

	/**
	 * Fires on both select and deselect; updateDateFields reads the current selection, so the
	 * repeated calls settle on the same state.
	 */
	private class ByStkDiffRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			updateDateFields();
		}
	}

	/**
	 * Switching to or from the RLB mode re-applies the date field state.
	 */
	private class ByRlbRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			updateDateFields();
		}
	}
}
