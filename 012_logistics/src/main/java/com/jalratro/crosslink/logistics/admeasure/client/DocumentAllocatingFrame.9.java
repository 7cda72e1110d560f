package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class DocumentAllocatingFrame extends FunctionFrame {

	private DataSetFilterPanel filterPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox filterCheckBox;	
	private JdbTable detailTable;
	private JdbTable stockTable;
	private JdbTable allocDtlTable;
	private JLabel infoLabel;
	private StorageDataSet masterDataSet;
	private StorageDataSet allocDataSet;
	private StorageDataSet allocModeSet;
	private boolean loading = false;
	private boolean busy = false;
	private Object[][] jobRows = null;
	private boolean autoLoad = false;
	private boolean navigating = false;

	private class TaskAction extends AbstractAction {

		public TaskAction() {
			super(DataModel.getDefault().getCaption("TASK")
					.concat(DataModel.getDefault().getCaption("INFO")), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/write.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("TASK").concat(
							DataModel.getDefault().getCaption("INFO")));
		}

		public void actionPerformed(ActionEvent e) {
			// Does nothing when there are no master rows; busy is set only when the dialog reports
			// success.
			if (masterDataSet.getRowCount() <= 0)
				return;

			boolean ok = DocumentAllocTaskDialog.edit(
					DocumentAllocatingFrame.this, masterDataSet);

			if (ok) {
				setBusy(true);
			}
		}
	}

	private class ShrinkAction extends AbstractAction {

		ShrinkAction() {
			super(DataModel.getDefault().getPopUp("SHRINK"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/shrink.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SHRINK"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();
					AdmeasureUnit adm = (AdmeasureUnit) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);
					VariantHolder ok = new VariantHolder();

					ok.value = false;

					VariantHolder lgstLogs = new VariantHolder();
					VariantHolder logMessages = new VariantHolder();

					// Validation runs only when its box is ticked; otherwise the worker returns
					// null and the hook gets no log record set.
					if (validateCheckBox.isSelected()) {
						String store = assorted ? StockForm.ASSORTED
								: StockForm.BULK;

						lgstLogs.value = new TransientRecordSet();

						// The store form follows the frame's assorted flag; a false return raises
						// the server message, so the hook is not reached with a result.
						if (!adm.validateJob(jobRows, store, ok,
								logMessages, lgstLogs, message)) {
							throw new Exception((String) message.value);
						}
					}

					return lgstLogs.value;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object arg0) {
					// The hook removes itself before use, so a later run of the shared worker does
					// not apply this result again.
					wireWorker.setHook(null);
					applyRecordSet((RecordSet)arg0);
				}
			});

			wireWorker.start();
		}
	}

	private class SplitAction extends AbstractAction {

		SplitAction() {
			super(DataModel.getDefault().getPopUp("SPLIT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/split.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SPLIT"));
		}

		/**
		 * A pending edit in the detail table is posted first; if that fails and listeners exist,
		 * the error goes to them and the split is abandoned.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailTable.getDataSet(),
									detailTable, ex));

					return;
				} else {
					throw ex;
				}
			}

			boolean acblOnly = acblOnlyCheckBox.isSelected();

			// When the acceptable-only box is off, it is ticked for the dialog and cleared in the
			// finally block; navigating stays true meanwhile so listeners can tell this toggle
			// from a user change.
			try {
				navigating = true;

				if (!acblOnly)
					acblOnlyCheckBox.setSelected(true);

				DocumentAllocSplitDialog.split(DocumentAllocatingFrame.this,
						splitQty, acblOnly, allocDataSet);
			} finally {
				if (!acblOnly)
					acblOnlyCheckBox.setSelected(false);

				navigating = false;
			}
		}
	}

	private class ShieldAction extends AbstractAction {

		ShieldAction() {
			super(DataModel.getDefault().getPopUp("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("HIDE"));
		}

		public void actionPerformed(ActionEvent e) {
			DataSet dataSet = assorted ? allocTdDataSet : allocDataSet;
			String acctColumn = assorted ? "ALLOC_BOX" : "ALLOC_QTY";

			if (stockCheckBox.isSelected()) {
				dataSet = assorted ? allocTdDataSet : dtlAllocTdDataSet;
				acctColumn = null;
			}

			int[] rows = detailTable.getSelectedRows();
			ArrayList<Long> internalRows = new ArrayList<Long>();

			// In auto-load mode the selected table shows grouped summary rows, so each selection
			// is widened to every allocation row sharing its key fields.
			if (autoLoad) {
				Long[] layout = new Long[rows.length];
				DataSet stock = assorted ? batchGroupDataSet : (stockCheckBox
						.isSelected() ? allocTdDataSet2 : dtlAllocViewDataSet);
				String keyFieldName = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
				DataRow alloc = null;

				// The match key depends on the grouping field: when grouping by receiving unit
				// that unit is the key, and otherwise RCV_UNIT_ID is added to the chosen field.
				if (keyFieldName.equals("RCV_UNIT_ID")) {
					if (assorted)
						alloc = new DataRow(dataSet, new String[] { keyFieldName, "DOC_TYPE", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
					else
						alloc = new DataRow(dataSet, new String[] { keyFieldName, "DOC_TYPE", "PROD_ID"	});
				}
				else {
					if (assorted)
						alloc = new DataRow(dataSet, new String[] { keyFieldName, "DOC_TYPE", "RCV_UNIT_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"	});
					else
						alloc = new DataRow(dataSet, new String[] { keyFieldName, "DOC_TYPE", "RCV_UNIT_ID", "PROD_ID"	});
				}

				for (int i = 0; i < rows.length; i++) {
					stock.goToRow(rows[i]);

					layout[i] = stock.getInternalRow();

					// Grouping by receiving warehouse also needs the receiving unit, since the key
					// row built above carries RCV_UNIT_ID in that case.
					if (keyFieldName.equals("RCV_WAREH_ID"))
						alloc.setBigDecimal("RCV_UNIT_ID", stock
								.getBigDecimal("RCV_UNIT_ID"));

					// A null group value is copied as null, so the lookup matches rows whose key
					// is also null.
					alloc.setBigDecimal(keyFieldName, stock.isNull(keyFieldName) ? null : stock
									.getBigDecimal(keyFieldName));
					alloc.setString("DOC_TYPE", stock.getString("DOC_TYPE"));

					if (assorted) {
						alloc.setString("EGN_STR", stock.getString("EGN_STR"));
						alloc.setBigDecimal("PROD_CLS_ID", stock
								.getBigDecimal("PROD_CLS_ID"));
						alloc.setBigDecimal("COLOR_ID", stock
								.getBigDecimal("COLOR_ID"));
						alloc.setString("EDITION", stock.getString("EDITION"));
					} else {
						alloc.setBigDecimal("PROD_ID", stock
								.getBigDecimal("PROD_ID"));
					}

					// 32: locate first match, 2: locate next match
					if (!dataSet.locate(alloc, 32))
						continue;

					internalRows.add(dataSet.getInternalRow());

					while (dataSet.locate(alloc, 2))
						internalRows.add(dataSet.getInternalRow());
				}

				// Grouped stock rows are deleted only after every match is gathered, because the
				// loop above reads them by view row index and deleting earlier would shift those
				// indexes.
				for (Long row : layout) {
					stock.goToInternalRow(row);
					stock.deleteRow();
				}

			} else {
				for (int i = 0; i < rows.length; i++) {
					dataSet.goToRow(rows[i]);

					internalRows.add(dataSet.getInternalRow());
				}
			}

			// Rows are remembered as internal row ids, not view indexes, so deleting one row does
			// not move the others still to be visited.
			for (Long row : internalRows) {
				dataSet.goToInternalRow(row);

				// The accounted quantity column is nulled and posted before the delete, so the
				// cleared amount is written out before the row goes away; in stock view there is
				// no such column and rows are deleted directly.
				if (acctColumn != null) {
					dataSet.setAssignedNull(acctColumn);
					dataSet.post();
				}

				dataSet.deleteRow();
			}

			updateControls();
		}
	}

	private class TaskDataSetNavigationListner implements NavigationListener {

		public void navigated(NavigationEvent e) {
			// Skipped while loading; the assistant panel is updated only when it is visible.
			if (loading)
				return;

			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}
		}

	}

	private CancelAction cancelAction = new CancelAction();
	private JButton closeButton;
	private JSplitPane splitPane;
	private JSplitPane mainSplitPane;
	private JPanel buttonPanel;
	private JCheckBox extraCheckBox;
	private JCheckBox groupCheckBox;
	private JCheckBox autoAllocCheck;
	private JCheckBox validateCheckBox;
	private JPanel stockPanel;
	private JCheckBox stockCheckBox;
	private CaInfoPanel caInfoPanel;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private TdDataSet stockTdDataSet;
	private StorageDataSet stockDataSet;
	private TdDataSet allocTdDataSet;
	private TdDataSet dtlAllocTdDataSet;
	private TdDataSet altDataView;

	private BigDecimal splitQty;
	private boolean assorted = false;
	private JCheckBox acblOnlyCheckBox;
	private JComboBox groupCombo;
	private StorageDataSet allocDtlDataSet;
	private StorageDataSet stockDtlDataSet;
	private StorageDataSet dtlAllocViewDataSet;
	private TdDataSet allocTdDataSet2;
	private TdDataSet batchGroupDataSet;

	private class StockTdDataSetNavigationListener implements
			NavigationListener {

		/**
		 * Navigation during loading is ignored so that bulk reloads do not refresh state once per
		 * row.
		 */
		public void navigated(NavigationEvent e) {
			if (loading)
				return;

			refreshState(false);
		}

	}

	private class StockTdDataSetRowFilterListener implements RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {
			// While busy every row passes, so a refilter during rebinding never hides rows;
			// otherwise the filter panel decides only when its checkbox is ticked.
			if (busy) {
				response.add();

				return;
			}

			boolean match = true;

			if (filterCheckBox.isSelected()) {
				match = filterPanel.match(row);
			}

			if (match)
				response.add();
			else
				response.ignore();
		}

	}

	private class StockDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (loading)
				return;

			refreshState(false);
		}

	}

	private class StockDataSetRowFilterListener implements RowFilterListener {

		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (busy) {
				response.add();

				return;
			}

			boolean match = true;

			if (filterCheckBox.isSelected()) {
				match = filterPanel.match(row);
			}

			if (match)
				response.add();
			else
				response.ignore();
		}

	}

	private class StockCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			bindTables();

			// The stock panel and its divider show only when grouping is on; a zero divider with
			// an empty border hides the split entirely.
			if (groupCheckBox.isSelected()) {
				stockPanel.setVisible(true);

				mainSplitPane
						.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
			} else {
				stockPanel.setVisible(false);

				mainSplitPane.setDividerSize(0);
				mainSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			}

			mainSplitPane.resetToPreferredSizes();

			refreshState(groupCheckBox.isSelected());
		}
	}

	private class ShieldCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			filterPanel.setVisible(filterCheckBox.isSelected());
		}
	}

	private class SpreadedCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Assorted mode keeps one table layout, so switching between detail and stock view
			// does nothing there.
			if (assorted) {
				return;
			}

			// busy makes both row filters accept every row and loading mutes navigation listeners
			// while the data sets are rebound; both are restored in finally, with loading returned
			// to its earlier value for nested calls.
			boolean oLoading = loading;

			busy = true;
			loading = true;

			try {
				try {
					detailTable.getDataSet().post();
				} catch (DataSetException ex) {
					// If posting the pending edit fails, the checkbox is turned back so its state
					// still matches the tables that stayed bound.
					stockCheckBox.setSelected(!stockCheckBox.isSelected());

					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(detailTable.getDataSet(),
										detailTable, ex));

						return;
					} else {
						throw ex;
					}
				}

				pssInfoPanel.setDetailVisible(stockCheckBox.isSelected());

				// Refiltering runs while busy is true, so the filters let every row through.
				stockTable.getDataSet().refilter();
				detailTable.getDataSet().refilter();

				// In stock view each table is wrapped in a TdDataSet view over its storage set;
				// otherwise the view is detached and the table binds the storage set directly.
				if (stockCheckBox.isSelected()) {
					stockTdDataSet.setDataSet(stockDataSet);
					stockTable.setDataSet(stockTdDataSet);

					if (autoLoad) {
						allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
						detailTable.setDataSet(allocTdDataSet2);
					} else {
						dtlAllocTdDataSet.setDataSet(allocDataSet);
						detailTable.setDataSet(dtlAllocTdDataSet);
					}

					if (autoAllocCheck.isSelected()) {
						altDataView.setDataSet(allocDtlDataSet);
						allocDtlTable.setDataSet(altDataView);
					}
				} else {
					stockTdDataSet.setDataSet(null);
					stockTable.setDataSet(stockDataSet);

					if (autoLoad) {
						allocTdDataSet2.setDataSet(null);
						detailTable.setDataSet(dtlAllocViewDataSet);
					} else {
						dtlAllocTdDataSet.setDataSet(null);
						detailTable.setDataSet(allocDataSet);
					}

					if (autoAllocCheck.isSelected()) {
						// The allocation detail edit is posted before its view is detached, so a
						// pending change is not lost.
						allocDtlDataSet.post();
						altDataView.setDataSet(null);
						allocDtlTable.setDataSet(allocDtlDataSet);
					}
				}
			} finally {
				loading = oLoading;
				busy = false;
			}

			// refreshState and updateControls run after the finally, so listeners fire again once
			// loading and busy are cleared.
			refreshState(true);

			updateControls();
		}
	}
}
