/*
 * Runs a desktop frame where a user allocates warehouse stock to the delivery tasks of one or more
 * documents, either per product (ALLOC_QTY rows in allocDataSet) or per assortment box (ALLOC_BOX
 * rows in blockDocSet, viewed through the allocTdDataSet cross-tab). bindParent supplies the
 * document keys and shows the frame. Opening it runs loadSettings on the shared wireWorker, then
 * applyLoadedData in the hook, then RefreshAction, which loads tasks, stock and allocations
 * through the AdmeasureUnit remote stub. Column listeners check edits, allocateRow spreads edits
 * made in grouped views, and SaveAction sends the changes back. The flags loading, busy and busy2
 * are shared by the listeners to mute validation, filtering and control updates during bulk work.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Many fields below are aliases: initComponents and bindParent assign one object to several names
 * (for example one check box is held by spreadCheckBox, detailCheck, sameProdCheckBox,
 * autoSortCheck and others), so reading any of those names reads the same state.
 */
public class DocumentAllocatingFrame extends FunctionFrame {

	/**
	 * Closes the frame by firing the internal-frame closing event rather than disposing it, so
	 * ThisInternalFrameListener.internalFrameClosing can ask whether unsaved allocations should be
	 * saved first.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// The icon is looked up on the class path only at run time; under a GUI designer
			// Beans.isDesignTime() is true and the resource lookup is skipped, which keeps the
			// action constructible there.
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Attached to PROD_CODE of blockDocSet; it forwards validation to the listener registered on
	 * allocDataSet's PROD_CODE column (DetailDataSetProdCodeColumnChangeListener in
	 * initComponents), so both data sets resolve a typed product code the same way.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			allocDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, value);
		}
	}

	/**
	 * Row filter of the assorted allocation cross-tab; the three tests below are chained, so a row
	 * must pass every enabled one to be shown.
	 */
	private class BxiAllocTdDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// During reloads, save, cancel and progress updates busy is set, and this filter lets
			// each row through so those bulk steps see the whole data set instead of the rows the
			// user currently sees.
			if (busy) {
				response.add(); // Disable filtering
				return;
			}
			boolean addFlag = true;

			// groupCheckBox is the same object as stockCheckBox; astTdDataSet is the assorted
			// stock table, so moving its cursor and refiltering narrows this list to the boxes of
			// that stock row.
			if (addFlag && groupCheckBox.isSelected()) {
				// 只显示与当前汇总行相同产品、颜色、版本和规格的行
				addFlag = row.getBigDecimal("PROD_CLS_ID").equals(astTdDataSet.getBigDecimal("PROD_CLS_ID")) &&
						  row.getBigDecimal("COLOR_ID").equals(astTdDataSet.getBigDecimal("COLOR_ID")) &&
						  row.getString("EDITION").equals(astTdDataSet.getString("EDITION")) &&
						  row.getString("EGN_STR").equals(astTdDataSet.getString("EGN_STR"));
			}

			// acblOnlyCheckBox2 is the "include only QTY_ACBL" check box (also held as
			// qtyAcblOnlyCheckBox); a row with zero or negative available quantity is hidden.
			if (addFlag && acblOnlyCheckBox2.isSelected())
				addFlag = row.getBigDecimal("QTY_ACBL").compareTo(BigDecimal.ZERO) > 0;

			// filterCheckBox is the shield check box, and filterPanel is the shield panel whose
			// conditions are matched against the row.
			if (addFlag && filterCheckBox.isSelected())
				addFlag = filterPanel.match(row);

			if (addFlag)
				// add this row
				response.add();
			else
				// Filter out this row
				response.ignore();
		}
	}

	/**
	 * On each cursor move the allocation column is made editable only for rows whose PROGRESS is
	 * PG, and the current product is sent to the assistance panel when it is shown.
	 */
	private class BxiAllocTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			setAllocEditable(allocTdDataSet);
			sendProductEvent();
		}
	}

	/**
	 * Forwards key validation to the listener registered on dtlAllocTdDataSet
	 * (DetailTdDataSetTdKeysValidateListener), so typed class, color, spec and edition keys are
	 * resolved to one PROD_CODE in the same way for both cross-tabs.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			dtlAllocTdDataSet.getKeysValidateListener().validate(tdDataSet,
					row);
		}
	}

	/**
	 * Completes each loaded assorted allocation row with values that are not stored on the server
	 * side: the QTY columns, the box quantity and the block spec.
	 */
	private class BxiAllocTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowNum, ReadWriteRow row) {
			String egnStr = row.getString("EGN_STR");
			// The row's EGN_STR is handed to SpecHelper.fillInEigenString together with the QTY
			// column name; egnStr is kept in a local because it is parsed again below.
			SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
			// ALLOC_BOX_QTY is boxes times units per box, for example 3 boxes with UNIT_QTY 12
			// give 36; a row with no ALLOC_BOX gets a null box quantity rather than zero.
			row.setBigDecimal("ALLOC_BOX_QTY",
							  row.isNull("ALLOC_BOX") ? null : row.getBigDecimal("ALLOC_BOX").multiply(row.getBigDecimal("UNIT_QTY")));
			// When SAT_ID equals Global.UNKNOWN_ID, the block spec id is the number before the
			// first '=' in EGN_STR, for example "105=..." gives 105, and its SPEC_NUM is fetched
			// through SpecHelper.getBySpecId.
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").
				compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal blkId = new BigDecimal(egnStr.split("=")[0]);

				row.setBigDecimal("BLK_SPEC_ID", blkId);
				row.setString("BLK_SPEC_NUM", SpecHelper.
							  getBySpecId(blkId).getField("SPEC_NUM").getString());
			} else {
				// Rows with a known SAT_ID get explicit nulls, so a reloaded row never keeps block
				// spec values from an earlier load.
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
		}
	}

	/**
	 * Same completion as the allocation load listener, applied to rows of the assorted stock
	 * table, without the block spec columns.
	 */
	private class AstTdDataSetLoadRowListener implements LoadRowListener {

		public void loadRow(int rowNum, ReadWriteRow row) {
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
										 true);
			row.setBigDecimal("ALLOC_BOX_QTY",
							  row.isNull("ALLOC_BOX") ? null : row.getBigDecimal("ALLOC_BOX").multiply(row.getBigDecimal("UNIT_QTY")));
		}
	}

	/**
	 * Moving in the assorted stock table refilters the allocation rows to match it; during loads
	 * the move is ignored so refreshView does not run against half-filled data sets.
	 */
	private class AstTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (loading)
				return;

			refreshView(false);
		}
	}

	/**
	 * Validates ALLOC_BOX edits on the assorted allocation cross-tab and keeps the derived value,
	 * box quantity and stock total of the row in step.
	 */
	private class BxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
			// Rows written during loads, saves and spreading are not checked, because they come
			// from the server or from code that has already checked them.
			if (loading)
				return;

			// Edits of other columns pass unchecked; the checks below apply only to the box count.
			if (column.getColumnName().equals("ALLOC_BOX")) {
				// 数量不能小于0
				if (!value.isNull() && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
					jobDocTypeCodes != null &&
					!BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null))){
					// Negative counts are refused unless the DOC_NEGATIVE_QUANTITY_ALLOWED table
					// marks the row's JOB_DOC_TYPE as allowed; until loadSettings fills
					// jobDocTypeCodes this check is skipped.
					throw new DataSetException(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
									DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
									BigDecimal.ZERO));
				}
				// 分配数量不能大于任务数量
				if (!value.isNull() && value.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_BOX")) > 0 &&
					!acblOnlyCheckBox.isSelected())
					throw new DataSetException(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
									DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
									dataSet.getBigDecimal("TASK_BOX")));

				// ALLOC_VAL is boxes times final price times units per box, for example 2 boxes at
				// FNL_PRICE 10.00 with UNIT_QTY 12 give 240.00; clearing the count clears the
				// value.
				dataSet.setBigDecimal("ALLOC_VAL", value.isNull() ? null : value.getBigDecimal()
						.multiply(dataSet.getBigDecimal("FNL_PRICE"))
						.multiply(dataSet.getBigDecimal("UNIT_QTY")));
				dataSet.setBigDecimal("ALLOC_BOX_QTY",
						value.isNull() ? null : value.getBigDecimal()
								.multiply(dataSet.getBigDecimal("UNIT_QTY")));

				// With several documents, the current stock row of astTdDataSet carries the
				// allocated total. Validation runs before the new value is stored, so dataSet
				// still holds the old count. Only the difference is added: stock 5, row changed
				// from 2 to 4, stock becomes 7.
				if (editions.length > 1) {
					// A stock or detail row that nothing is allocated to yet holds no ALLOC_BOX: it counts as 0.
					astTdDataSet.setBigDecimal("ALLOC_BOX",
							(astTdDataSet.isNull("ALLOC_BOX") ? BigDecimal.ZERO : astTdDataSet.getBigDecimal("ALLOC_BOX")).add(
							(value.isNull() ? BigDecimal.ZERO : value.getBigDecimal())
							.subtract(dataSet.isNull("ALLOC_BOX") ? BigDecimal.ZERO : dataSet.getBigDecimal("ALLOC_BOX"))));
					// The stock row's box quantity is recomputed from its new box total and posted
					// at once, so the stock table shows the change before the detail row itself is
					// posted.
					astTdDataSet.setBigDecimal("ALLOC_BOX_QTY",
										astTdDataSet.getBigDecimal("ALLOC_BOX")
							.multiply(astTdDataSet.getBigDecimal("UNIT_QTY")));
					astTdDataSet.post();
				}

			}
			return;
		}
	}

	/**
	 * Row filter of the assorted stock cross-tab; apart from the busy bypass it applies only the
	 * shield panel conditions.
	 */
	private class AstDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (busy) {
				response.add(); // Disable filtering
				return;
			}
			boolean addFlag = true;

			if (addFlag && filterCheckBox.isSelected())
				addFlag = filterPanel.match(row);

			if (addFlag)
				// add this row
				response.add();
			else
				// Filter out this row
				response.ignore();
		}
	}

	/**
	 * Moving in the per-product stock table refilters the allocation rows to the products of the
	 * new stock row, unless a load is running.
	 */
	private class StockDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			if (loading)
				return;
			refreshView(false);
		}
	}

	/**
	 * Row filter of the flat per-product stock data set: every row passes while busy, otherwise
	 * the shield panel decides when the shield check box is on.
	 */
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

	/**
	 * Handles the stock check box (held as groupCheckBox too): on, the stock panel is shown and
	 * allocations are filtered to the current stock row; off, the panel is hidden and every
	 * allocation row is listed.
	 */
	private class StockCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// bindTables hides the product columns in the allocation table while the stock panel
			// shows them, and shows them again when it is hidden.
			bindTables();

			if (groupCheckBox.isSelected()) {
				stockPanel.setVisible(true);

				mainSplitPane
						.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
			} else {
				// A divider of size 0 and an empty border make the hidden stock side invisible
				// without removing it from the split pane.
				stockPanel.setVisible(false);

				mainSplitPane.setDividerSize(0);
				mainSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			}

			mainSplitPane.resetToPreferredSizes();

			// The stock filter is re-gathered only when the panel is turned on; turning it off
			// just refilters the allocations.
			refreshView(groupCheckBox.isSelected());
		}
	}

	/**
	 * Only shows or hides the shield panel; the row filters read filterCheckBox themselves, so a
	 * refilter is what applies the change.
	 */
	private class ShieldCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			filterPanel.setVisible(filterCheckBox.isSelected());
		}
	}

	/**
	 * Switches the per-product view between flat rows and the spread-out cross-tab per spec; the
	 * same check box object is also named consolidateCheckBox, detachCheckBox, detailCheck and
	 * others.
	 */
	private class SpreadedCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// In assorted mode the allocation is already a cross-tab, so the switch does nothing.
			if (assorted) {
				return;
			}

			// The previous loading value is saved so the flag is restored, not cleared, if this
			// runs inside another load.
			boolean oLoading = loading;

			// busy makes every row filter pass and loading silences the column and navigation
			// listeners while the tables are rebound.
			busy = true;
			loading = true;

			try {
				try {
					// A pending edit is posted first so it is stored in the flat set before the
					// view over it changes.
					detailTable.getDataSet().post();
				} catch (DataSetException ex) {
					// If the post fails the check box is flipped back, the error goes to the
					// registered DataSetException listeners and the switch is abandoned; the
					// finally block still restores the flags.
					spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(detailTable.getDataSet(),
										detailTable, ex));

						return;
					} else {
						// With no listener registered the failure is rethrown to the caller.
						throw ex;
					}
				}

				pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

				stockTable.getDataSet().refilter();
				detailTable.getDataSet().refilter();

				// Spreading wraps the flat sets in their cross-tabs: stockTdDataSet over
				// stockDataSet and, for allocations, allocTdDataSet2 over the grouped view or
				// dtlAllocTdDataSet over allocDataSet, depending on whether a group is chosen.
				if (spreadCheckBox.isSelected()) {
					stockTdDataSet.setDataSet(stockDataSet);
					stockTable.setDataSet(stockTdDataSet);

					if (autoLoad) {
						allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
						detailTable.setDataSet(allocTdDataSet2);
					} else {
						dtlAllocTdDataSet.setDataSet(allocDataSet);
						detailTable.setDataSet(dtlAllocTdDataSet);
					}

					// In column mode (autoAllocCheck) the quantity summary is also shown through
					// its cross-tab altDataView.
					if (autoAllocCheck.isSelected()) {
						altDataView.setDataSet(allocDtlDataSet);
						allocDtlTable.setDataSet(altDataView);
					}
				} else {
					// Unspreading detaches each cross-tab from its source (setDataSet(null)) and
					// binds the tables straight to the flat sets.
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
						// The summary set is posted before altDataView is detached, so a pending
						// summary edit is not lost.
						allocDtlDataSet.post();
						altDataView.setDataSet(null);
						allocDtlTable.setDataSet(allocDtlDataSet);
					}
				}
			} finally {
				loading = oLoading;
				busy = false;
			}

			// After the flags are restored the view is refreshed with the stock filter
			// re-gathered, and the toolbar state follows the new binding.
			refreshView(true);

			updateControls();
		}
	}

	/**
	 * Opens the task dialog for the current task rows; if the dialog reports a change, the frame
	 * is marked as changed so save and cancel are enabled.
	 */
	private class TaskAction extends AbstractAction {
		public TaskAction() {
			super(DataModel.getDefault().getCaption("TASK").concat(DataModel.getDefault().getCaption("INFO")), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/write.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("TASK").concat(DataModel.getDefault().getCaption("INFO")));
		}

		public void actionPerformed(ActionEvent e) {
			// Without task rows there is nothing to edit, so the dialog is not opened.
			if (masterDataSet.getRowCount() <= 0)
				return;

			boolean ok = DocumentAllocTaskDialog.edit(
					DocumentAllocatingFrame.this, masterDataSet);

			if (ok) {
				setBusy(true);
			}
		}
	}

	/**
	 * Validates the jobs on the server and then lowers the allocations to what the returned stock
	 * log allows, using allocateRecords.
	 */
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
			// The worker body runs off the event thread and only talks to the remote stub; its
			// return value is handed to the hook below.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();
					AdmeasureUnit adm = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);
					VariantHolder ok = new VariantHolder();

					ok.value = false;

					VariantHolder lgstLogs = new VariantHolder();
					VariantHolder logMessages = new VariantHolder();

					// The server check runs only when the precheck box is ticked; otherwise
					// lgstLogs is never filled and the hook gets nothing to apply.
					if (validateCheckBox.isSelected()) {
						// The stock form sent tells the server whether boxes (assorted) or bulk
						// quantities are being validated.
						String store = assorted ? StockForm.ASSORTED
								: StockForm.BULK;

						lgstLogs.value = new TransientRecordSet();

						// validateJob fills the ok flag, the messages and the log record set; a
						// false return turns the server message into an exception thrown from the
						// worker.
						if (!adm.validateJob(jobRows, store, ok,
								logMessages, lgstLogs, message)) {
							throw new Exception((String) message.value);
						}
					}

					return lgstLogs.value;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Hooks clear themselves before doing their work because every action shares
					// wireWorker, and an action such as ValidateCaAction starts it without setting
					// a hook of its own.
					wireWorker.setHook(null);
					if (result != null)
						allocateRecords((RecordSet)result);
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Opens the split dialog for the current allocation rows, passing splitQty and allocDataSet.
	 */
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

		public void actionPerformed(ActionEvent e) {
			try {
				// Any edit in progress is posted first; if posting fails the error is dispatched
				// to the registered listeners and no dialog opens.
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

			// acblOnlyCheckBox is the "excess allowed" box (qtyExcessCheckBox). It is ticked for
			// the length of the dialog so split rows can exceed their task quantity in validation.
			// navigating makes DtlAllocDataSetNavigationListener skip its work while the dialog
			// moves the cursor.
			boolean acblOnly = acblOnlyCheckBox.isSelected();

			try {
				navigating = true;

				if (!acblOnly)
					acblOnlyCheckBox.setSelected(true);

				DocumentAllocSplitDialog.split(DocumentAllocatingFrame.this,
						splitQty, acblOnly, allocDataSet);
			} finally {
				// The excess box is unticked again only if this method ticked it, so a user's own
				// choice is kept.
				if (!acblOnly)
					acblOnlyCheckBox.setSelected(false);

				navigating = false;
			}
		}
	}

	/**
	 * Hides the selected allocation rows by deleting them from the client data set; UnShieldAction
	 * can bring them back from the deleted rows.
	 */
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
			// Per product the flat allocDataSet and ALLOC_QTY are used, per assortment the
			// cross-tab and ALLOC_BOX.
			DataSet dataSet = assorted ? allocTdDataSet : allocDataSet;
			String acctColumn = assorted ? "ALLOC_BOX" : "ALLOC_QTY";

			// In the spread view the rows are deleted through dtlAllocTdDataSet and no allocation
			// column is cleared first.
			if (spreadCheckBox.isSelected()) {
				dataSet = assorted ? allocTdDataSet : dtlAllocTdDataSet;
				acctColumn = null;
			}

			// The selected indexes are row positions in the table's current view.
			int[] rows = detailTable.getSelectedRows();
			ArrayList<Long> internalRows = new ArrayList<Long>();

			// With a group chosen, each selected line is an aggregated row in the grouped view,
			// standing for several detail rows that must be found and deleted too.
			if (autoLoad) {
				Long[] layout = new Long[rows.length];
				DataSet stock = assorted ? batchGroupDataSet : (spreadCheckBox
						.isSelected() ? allocTdDataSet2 : dtlAllocViewDataSet);
				// The locate key holds the group field and DOC_TYPE, plus RCV_UNIT_ID when
				// grouping by warehouse, plus the product keys: PROD_ID per product, or class,
				// color, edition and EGN_STR per assortment.
				String keyFieldName = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
				DataRow alloc = null;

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

				// Internal row ids are gathered before anything is deleted, because deleting a row
				// shifts the positions of the rows after it.
				for (int i = 0; i < rows.length; i++) {
					stock.goToRow(rows[i]);

					layout[i] = stock.getInternalRow();

					if (keyFieldName.equals("RCV_WAREH_ID"))
						alloc.setBigDecimal("RCV_UNIT_ID", stock
								.getBigDecimal("RCV_UNIT_ID"));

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
					if (!dataSet.locate(alloc, Locate.FIRST))
						continue;

					internalRows.add(dataSet.getInternalRow());

					while (dataSet.locate(alloc, Locate.NEXT))
						internalRows.add(dataSet.getInternalRow());
				}

				// The aggregated rows themselves are removed from the grouped view once their
				// detail rows are known.
				for (Long row : layout) {
					stock.goToInternalRow(row);
					stock.deleteRow();
				}

			} else {
				// Without grouping, each selected position is turned into an internal row id
				// first, for the same reason: later positions change as rows are deleted.
				for (int i = 0; i < rows.length; i++) {
					dataSet.goToRow(rows[i]);

					internalRows.add(dataSet.getInternalRow());
				}
			}

			for (Long row : internalRows) {
				dataSet.goToInternalRow(row);

				// The allocation is cleared and posted before the delete, so the row enters the
				// deleted set with no allocation.
				if (acctColumn != null) {
					dataSet.setAssignedNull(acctColumn);
					dataSet.post();
				}

				// Each delete fires the edit listener set in the constructor, which enables
				// UnShieldAction.
				dataSet.deleteRow();
			}

			updateControls();
		}
	}

	/**
	 * Moving in the task table refreshes the credit panel for the new task row, but only when that
	 * panel is shown and no load is running.
	 */
	private class TaskDataSetNavigationListner implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (loading)
				return;

			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}
		}

	}

	/**
	 * One shared instance, so it can be identified among the stock data set's listeners.
	 */
	private StockDataSetNavigationListener stockNavigationListener = new StockDataSetNavigationListener();

	/**
	 * Static bundle named "Res" in this class's package; it supplies the captions that DataModel
	 * does not.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(DocumentAllocatingFrame.class.getPackage().getName()
					+ ".Res");

	private JPanel summaryFillerPanel;

	private JdbLabel allocQtySumLabel;

	private JLabel allocLabel;

	private JLabel allocQtyCaption;

	/**
	 * Several of the UI fields declared here (headerPanel, unitValueLabel, warehouseLabel and
	 * others) get no component in initComponents and remain null.
	 */
	private JPanel headerPanel;
	private JdbLabel unitValueLabel;
	private JLabel unitLabel;
	private JdbLabel warehouseValueLabel;
	private JLabel warehouseLabel;
	/**
	 * filterPanel and shieldPanel are assigned the same DataSetFilterPanel in initComponents.
	 */
	private DataSetFilterPanel filterPanel;
	private JPanel optionPanel;
	private ButtonGroup viewModeGroup;
	private JRadioButton viewModeRadio;
	private DataSetFilterPanel dataSetFilterPanel;
	private PssInfoPanel pssInfoPanel;

	private JPanel stockFillerPanel;
	private JPanel stockPanel;

	private JPanel infoPanel;

	private JSplitPane contentSplitPane;

	private JSplitPane allocSplitPane;

	private JCheckBox spreadCheckBox;

	private JPanel layoutSpacerPanel;

	private JPanel layoutPanel;

	private JLabel layoutCaption;

	private JRadioButton splitVerticalRadio;

	private JRadioButton horizontalLayoutRadio;

	private ButtonGroup splitModeGroup;

	private JCheckBox shieldCheckBox;

	private JCheckBox assistInfoCheckBox;

	/**
	 * groupCheckBox is the same check box as stockCheckBox (the "STOCK" box).
	 */
	private JCheckBox groupCheckBox;

	private JCheckBox extraCheckBox;

	private JButton toolButton;

	private JButton commandButton;

	private JCheckBox acblOnlyCheckBox2;

	private JCheckBox stockCheckBox;

	private JCheckBox valueCheckBox;

	private JCheckBox qtyAcblOnlyCheckBox;

	private JCheckBox columnModeCheckBox;

	private JRadioButton allocByScaleRadio;

	private JRadioButton allocBySeqRadio;

	private JRadioButton allocByReqdRadio;

	private JRadioButton allocByRatioRadio;

	private JRadioButton allocAllRadio;

	private JButton detailButton;

	private JButton actionButton;
	/**
	 * Bound to stockDataSet, astTdDataSet or stockTdDataSet depending on the mode and the spread
	 * state.
	 */
	private JdbTable stockTable;

	private JLabel firstCountLabel;

	private JLabel infoLabel;

	private JCheckBox sameProdCheckBox;

	private JLabel stockLineCountValue;

	private JLabel stockLineCountCaption;

	private JPanel stockSouthPanel;
	private JLabel stockTitleLabel;
	private JLabel stockHintLabel;
	private JPanel detailPanel;

	private JCheckBox validateCheckBox;
	private TableScrollPane detailScrollPane;
	/**
	 * detailTable and allocTable are one JdbTable; its data set changes with the mode, the spread
	 * state and the chosen group, so code reads detailTable.getDataSet() instead of a fixed set.
	 */
	private JdbTable detailTable;

	private JPanel allocDtlPanel;

	/**
	 * masterTable and taskTable are one table, showing masterDataSet or, when grouped, the
	 * aggregated sourceDataSet.
	 */
	private JdbTable masterTable;

	private JSplitPane innerSplitPane;

	/**
	 * groupingCheckBox, spreadCheckBox, consolidateCheckBox and the other names assigned with it
	 * in initComponents are one check box.
	 */
	private JCheckBox groupingCheckBox;

	private JPanel subPanel;

	private JSplitPane splitPane;

	private JCheckBox detachCheckBox;

	private JCheckBox autoSortCheck;

	private JCheckBox consolidateCheckBox; 
	private JLabel detailTitleLabel;
	private JLabel detailHintLabel;
	private JPanel summaryPanel;

	private JPanel allocSouthPanel;

	private ButtonGroup allocModeGroup;

	private JRadioButton allocByAvlRadio;

	private DataSetFilterPanel shieldPanel;
	private TableScrollPane stockScrollPane;

	private JdbTable allocTable;

	private JLabel allocLineCountValue;

	private JLabel allocLineCountCaption;

	private JPanel allocCountPanel;

	private TableScrollPane allocScrollPane;

	private TableScrollPane allocDtlScrollPane;

	private JdbTable allocDtlTable;

	private JCheckBox spreadedCheckBox;

	private JdbTable taskTable;

	private TableScrollPane taskScrollPane;

	private JPanel allocPanel;

	private JPanel allocDetailPanel;
	private TableScrollPane summaryScrollPane;
	private JdbTable summaryTable;
	private JdbTable specTable;
	private TableScrollPane specScrollPane;
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JPanel topPanel;
	private JPanel bottomPanel;
	private JSplitPane mainSplitPane;
	private JSplitPane detailSplitPane;
	private JCheckBox detailCheck;
	private JPanel conditionPanel;
	private JPanel buttonPanel;

	private JCheckBox filterCheckBox;
	private JLabel sortLabel;
	private JRadioButton ascendingRadio;
	private JRadioButton descendingRadio;
	private ButtonGroup sortGroup;
	private JCheckBox showStockCheck;
	private JCheckBox showTaskCheck;
	private JCheckBox showContainerCheck;
	/**
	 * Several check boxes declared here (showStockCheck, showAllocCheck and the like) are not
	 * created in initComponents; autoAllocCheck is the column mode box.
	 */
	private JCheckBox showAllocCheck;
	private JCheckBox showValueCheck;
	private JCheckBox autoAllocCheck;
	private JRadioButton allRadio;
	private JRadioButton allocatedRadio;
	private JRadioButton unallocatedRadio;
	private JButton validateButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JButton checkButton;
	private JButton confirmButton;

	private JButton redoButton;

	private JButton validateCaButton;

	private JCheckBox precheckCheckBox;

	private JPanel southPanel;
	private JToolBar mainToolBar;
	private JPanel toolBarPanel;
	private JPanel statusPanel;
	private JButton allocButton;
	private JButton splitButton;
	private JButton refreshButton;
	private JButton shieldButton;
	private JButton unShieldButton;
	private JButton shrinkButton;

	private JToolBar allocToolBar;

	private JPanel taskPanel;

	private JPanel contentPanel;
	private JButton taskButton;
	private JButton closeButton;
	private JButton reallocButton;
	private JCheckBox shieldCheck;
	private JPanel caPanel;
	private JSplitPane caSplitPane;
	private JToolBar detailToolBar;
	private CaInfoPanel caInfoPanel;

	private JCheckBox assistantInfoCheckBox;

	private JCheckBox caCheckBox;

	private JdbLabel cntrQtyLabel;

	private JdbLabel cntrLabel;

	private JLabel cntrQtyCaption;

	private JdbLabel cntrValLabel;

	private JLabel cntrValCaption;

	private JdbLabel taskQtyLabel;

	private JdbLabel taskLabel;

	private JLabel taskQtyCaption;

	private JdbLabel taskValLabel;

	private JLabel taskValCaption;

	private JCheckBox qtyMetCheckBox;

	private JCheckBox fullSpecCheck;

	private JCheckBox optionCheckBox;

	/**
	 * acblOnlyCheckBox is the "excess allowed" box (qtyExcessCheckBox); acblOnlyCheckBox2 is the
	 * "only available quantity" box.
	 */
	private JCheckBox acblOnlyCheckBox;

	private JCheckBox fullSpecCheckBox;

	private JCheckBox qtyExcessCheckBox;

	private JLabel groupCaption;

	private JComboBox groupCombo;
	private JCheckBox caCheck;
	private JdbLabel totalQtyValueLabel;
	private JLabel totalQtyLabel;
	private JdbLabel totalValValueLabel;
	private JLabel totalValLabel;
	private JdbLabel allocQtyValueLabel;
	private JLabel allocQtyLabel;
	private JdbLabel allocValValueLabel;
	private JdbLabel allocValLabel;

	private JLabel allocValCaption;

	private JLabel captionLabel;
	private JCheckBox zeroStockCheck;
	private JCheckBox nonAssortedCheck;
	private JCheckBox keepAllocCheck;
	private JLabel progressLabel;
	private JComboBox progressComboBox;
	/**
	 * Task rows, one per document task, loaded by RefreshAction and shown in the task table.
	 */
	private StorageDataSet masterDataSet;

	/**
	 * Quantity summary of the current allocation line, one row per quantity type and spec; it is
	 * also referred to as qtyTypeSet.
	 */
	private StorageDataSet allocDtlDataSet;

	private StorageDataSet stockDtlDataSet;

	private StorageDataSet docTypeCodeDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet satDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet capacitySet;

	private StorageDataSet delivMthdDataSet;
	private StorageDataSet qtyTypeSet;
	/**
	 * Per-product stock rows shown when several documents are open.
	 */
	private StorageDataSet stockDataSet;

	/**
	 * multiTdSet and stockTdDataSet are the same cross-tab over stockDataSet.
	 */
	private TdDataSet multiTdSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet taskDataSet;
	private StorageDataSet containerDataSet;
	private StorageDataSet shieldDataSet;
	private StorageDataSet summaryDataSet;
	private TdDataSet summaryTdDataSet;
	private StorageDataSet stockViewDataSet;
	private TdDataSet stockTdDataSet;

	/**
	 * Assorted stock rows; shown through astTdDataSet, into which RefreshAction loads them.
	 */
	private StorageDataSet astDataSet;

	private TdDataSet astTdDataSet;
	/**
	 * Per-product allocation rows, one per document task and product. It is the set SaveAction
	 * writes as a delta and CancelAction resets.
	 */
	private StorageDataSet allocDataSet;
	private TdDataSet dtlAllocTdDataSet;
	/**
	 * Cross-tab over the quantity summary, used in column mode while the view is spread.
	 */
	private TdDataSet altDataView;

	/**
	 * Passed to the split dialog; no value is assigned to it in this class.
	 */
	private BigDecimal splitQty;

	/**
	 * Assorted allocation rows, one per document task and box, viewed through allocTdDataSet.
	 */
	private StorageDataSet blockDocSet;
	private StorageDataSet dtlAllocDataSet;
	private TdDataSet allocTdDataSet;

	private StorageDataSet auxDataSet;

	private StorageDataSet allocModeSet;

	private StorageDataSet tempDataSet;

	/**
	 * Read-only copy of masterDataSet's structure, filled with master rows aggregated by the
	 * chosen group.
	 */
	private StorageDataSet sourceDataSet;
	private StorageDataSet assortDataSet;
	private StorageDataSet egnDataSet;
	private StorageDataSet batchDataSet;
	/**
	 * Grouped view of per-product allocations, refilled by loadAggregatedRows whenever the group
	 * or the data changes.
	 */
	private StorageDataSet dtlAllocViewDataSet;

	private TdDataSet allocTdDataSet2;

	private StorageDataSet blockPcSet;

	/**
	 * mergedAllocTdDataSet and batchGroupDataSet are one cross-tab over blockPcSet, the grouped
	 * assorted view.
	 */
	private TdDataSet mergedAllocTdDataSet;
	private TdDataSet batchGroupTdDataSet;
	private StorageDataSet batchGroupSource;
	private TdDataSet batchGroupDataSet;

	/**
	 * Moving in the stock cross-tab refilters the allocations unless a load is running.
	 */
	private class StockTdDataSetNavigationListener implements
			NavigationListener {

		public void navigated(NavigationEvent e) {
			if (loading)
				return;

			refreshView(false);
		}

	}

	/**
	 * Row filter of the stock cross-tab; apart from the busy bypass it applies only the shield
	 * panel.
	 */
	private class StockTdDataSetRowFilterListener implements RowFilterListener {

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
	/**
	 * The actions are created by field initializers, which run before the constructor body calls
	 * initComponents, so the buttons built there can be bound to them.
	 */
	private ValidateCaAction validateCaAction = new ValidateCaAction();
	private CloseAction closeAction = new CloseAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private CheckAction checkAction = new CheckAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private AllocAction allocAction = new AllocAction();
	private SplitAction splitAction = new SplitAction();

	/**
	 * Set through setBusy and read through isLoaded: true once allocations or tasks have changed
	 * since the last load, save or cancel.
	 */
	private boolean busy2 = false;

	/**
	 * Document keys from bindParent, each entry {document type, document number}; length 1 means a
	 * single document, more switches the frame to multi-document mode with a stock table.
	 */
	private String[][] editions;

	/**
	 * The UNIT_ID of the record given to bindParent; sent with each remote list and flush call and
	 * used as the delivering unit in permission checks.
	 */
	private BigDecimal deliverId;

	/**
	 * When true, bindTables and onGroupChanged use the assortment data sets; loadSettings reads
	 * the blank edition only while it is false.
	 */
	private boolean productMode = false;

	/**
	 * PS_CA_TYPE parameter, passed to the credit panel with each event.
	 */
	private String caType = null;

	/**
	 * Built from DOC_NEGATIVE_QUANTITY_ALLOWED and looked up by JOB_DOC_TYPE; a true entry lets
	 * that job type take negative allocations.
	 */
	private PatternedCodeTable jobDocTypeCodes = null;

	/**
	 * Product record found by the keys validator. The PROD_CODE validator reuses it when the codes
	 * match, which avoids a second remote lookup, and clears it afterwards.
	 */
	private Record cachedProduct;
	private RefreshAction refreshAction = new RefreshAction();
	private ShieldAction shieldAction = new ShieldAction();
	private UnShieldAction unShieldAction = new UnShieldAction();
	private ShrinkAction shrinkAction = new ShrinkAction();

	/**
	 * Set while allocateRow spreads a change and while the sequence sort is applied.
	 */
	private boolean syncing = false;
	private TaskAction taskAction = new TaskAction();

	private boolean loaded = false;

	/**
	 * Leaving the sequence sort behind: with several documents and a configured sort string, the
	 * allocation set goes back to unsorted order.
	 */
	private class AllocByAvlRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// extraColumns and sortOrder hold the same parameter string (see loadSettings), so
			// this test is the same as the one in the other radio listeners.
			if (editions != null && editions.length > 1
					&& extraColumns != null && extraColumns.length() > 0) {
				(assorted ? allocTdDataSet : allocDataSet).setSort(null);
			}
		}
	}

	/**
	 * Shows or hides the product assistance panel.
	 */
	private class AssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
		}
	}

	private class AllocByReqdRadioItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// 1 is ItemEvent.SELECTED, so the sort is cleared only when this button becomes
			// selected, not when it is deselected.
			if(e.getStateChange() == 1)
			{
				if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
				{
					StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
					ds.setSort(null);
				}
			}
		}
	}

	/**
	 * Clears the sequence sort whenever this button's state changes, in either direction.
	 */
	private class AllocByScaleRadioItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
			{
				StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
				ds.setSort(null);
			}
		}
	}

	/**
	 * Sorts the allocation rows by the configured sequence so allocating by sequence walks rows in
	 * that order.
	 */
	private class AllocBySeqRadioItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(e.getStateChange() == 1)
			{
				syncing = true;
				try
				{
					if(editions != null && editions.length > 1 && sortOrder != null && sortOrder.length() > 0)
					{
						// sortOrder lists columns separated by ';', each optionally followed by
						// DESC; for example "REQD_DATE;DOC_NUM DESC" gives names {REQD_DATE,
						// DOC_NUM} and descending flags {false, true}.
						String[] ids = sortOrder.split(";");
						String[] names = new String[ids.length];
						boolean[] desc = new boolean[names.length];
						for(int i = 0; i < ids.length; ++i)
						{
							String s[] = ids[i].split(" ");
							String name = s[0];
							Boolean d = false;
							if((s.length > 1) && (s[1].trim().equals("DESC")))
							{
								d = true;
							}
							names[i] = name;
							desc[i] = d;
						}
						// The sort is built as an index named IDX$ using the default locale;
						// setReverseMode builds the same index with the flags flipped.
						SortDescriptor sd = new SortDescriptor("IDX$", names, desc, Locale.getDefault().toString(), 1);
						StorageDataSet ds = assorted ? allocTdDataSet : allocDataSet;
						ds.setSort(sd);
					}
				}
				finally
				{
					syncing = false;
				}
			}
		}
	}

	/**
	 * Builds every data set with its columns and listeners, then the toolbars, split panes, tables
	 * and summary labels. The data sets are opened here, but the code tables behind their pick
	 * lists are loaded later by applyLoadedData.
	 */
	private void initComponents() throws Exception {
		docTypeCodeDataSet = new StorageDataSet();
		tempDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		delivMthdDataSet = new StorageDataSet();
		allocDtlDataSet = new StorageDataSet();
		altDataView = new TdDataSet();
		masterDataSet = new StorageDataSet();
		allocModeSet = new StorageDataSet();
		sourceDataSet = new StorageDataSet();
		dtlAllocViewDataSet = new StorageDataSet();
		blockPcSet = new StorageDataSet();
		// Columns are bound to data model entries "TABLE.COLUMN"; setVisible(0) keeps a column in
		// the data but hides it from the table.
		Column column = new Column();
		column.setVisible(0);
		column.setModel("DOC.DOC_TYPE");
		Column column1 = new Column();
		// Pick list columns show the DESCRIPTION of the code table row whose CODE equals the given
		// key column, here DOC_TYPE.
		column1.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		column1.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column2 = new Column();
		column2.setModel("DOC.DOC_NUM");
		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column4 = new Column();
		column4.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column5 = new Column();
		column5.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column6 = new Column();
		column6.setVisible(0);
		column6.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
		Column column7 = new Column();
		column7.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column8 = new Column();
		column8.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column9 = new Column();
		column9.setModel("ADM_UNIT.RCV_FSCL_UNIT_ID");
		column9.setVisible(0);
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("JOB_DOC.JOB_DOC_TYPE");
		Column column11 = new Column();
		column11.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
		column11.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
		Column column12 = new Column();
		column12.setModel("JOB_DOC.JOB_DOC_NUM");
		Column column13 = new Column();
		column13.setModel("PSC.DOC_DATE");
		Column column14 = new Column();
		column14.setVisible(0);
		column14.setModel("PSC.DELIV_MTHD");
		Column column15 = new Column();
		column15.setPickList(new PickListDescriptor(delivMthdDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"DELIV_MTHD"}, "DESCRIPTION", true));
		column15.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
		Column column16 = new Column();
		column16.setModel("PSC.DELIV_PSTD");
		Column column17 = new Column();
		column17.setModel("PSC.DELIV_PVN");
		Column column18 = new Column();
		column18.setModel("PSC.DELIV_CTY");
		Column column19 = new Column();
		column19.setModel("PSC.DELIV_DIST");
		Column column20 = new Column();
		column20.setModel("PSC.DELIV_ADDR");
		// Editing the delivery address opens an address dialog instead of a text editor
		// (MasterDataSetDelivAddrColumnCustomEditListener).
		column20.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
		Column column21 = new Column();
		column21.setModel("PSC.RCVR_NAME");
		Column column22 = new Column();
		column22.setModel("PSC.RCVR_TEL_NUM");
		Column column23 = new Column();
		column23.setModel("PSC.REMARKS");
		masterDataSet.setColumns(new Column[]{column, column2, column1, column3, column4, column5, column6, column7, column8,
				column9, column10, column11, column12, column13, column14, column15, column16, column17, column18,
				column19, column20, column21, column22, column23});
		masterDataSet.addNavigationListener(new TaskDataSetNavigationListner());
		masterDataSet.open();
		// sourceDataSet takes the task columns but is read-only and refuses deletes;
		// loadAggregatedRows lifts the delete lock only while it refills it.
		sourceDataSet = masterDataSet.cloneDataSetStructure();
		sourceDataSet.setEditable(false);
		sourceDataSet.setEnableDelete(false);
		sourceDataSet.open();
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		capacitySet = new StorageDataSet();
		// Per-product stock; its navigation listener refilters allocations to the current stock
		// row.
		stockDataSet = new StorageDataSet();
		stockDataSet.addNavigationListener(stockNavigationListener);
		stockDataSet.addRowFilterListener(new StockDataSetRowFilterListener());
		Column column24 = new Column();
		column24.setVisible(0);
		column24.setModel("PRODUCT.PROD_ID");
		Column column25 = new Column();
		column25.setModel("PRODUCT.PROD_CODE");
		Column column26 = new Column();
		column26.setVisible(0);
		column26.setModel("PROD_CLS.PROD_CLS_ID");
		Column column27 = new Column();
		column27.setVisible(0);
		column27.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column28 = new Column();
		column28.setModel("PROD_CLS.PROD_NAME");
		Column column29 = new Column();
		column29.setModel("PROD_CLS.PROD_CAT_ID");
		column29.setVisible(0);
		Column column30 = new Column();
		column30.setModel("PROD_CAT.PROD_CAT_NAME");
		column30.setEditable(false);
		Column column31 = new Column();
		column31.setModel("PROD_CLS.SEASON");
		column31.setVisible(0);
		column31.setEditable(false);
		Column column32 = new Column();
		column32.setEditable(false);
		column32.setCalcType(3);
		column32.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"SEASON"}, "DESCRIPTION", true));
		column32.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column33 = new Column();
		column33.setVisible(0);
		column33.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column34 = new Column();
		column34.setVisible(0);
		column34.setModel("PROD_CLS.QTY_DIGIT");
		Column column35 = new Column();
		column35.setVisible(0);
		column35.setModel("PRODUCT.COLOR_ID");
		Column column36 = new Column();
		column36.setCalcType(3);
		column36.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column36.setModel("COLOR.COLOR_CODE");
		Column column37 = new Column();
		column37.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column37.setModel("COLOR.COLOR_NAME");
		Column column38 = new Column();
		column38.setVisible(0);
		column38.setModel("PRODUCT.EDITION");
		Column column39 = new Column();
		column39.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		column39.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column column40 = new Column();
		column40.setVisible(0);
		column40.setModel("PROD_CLS.MKT_GRD");
		Column column41 = new Column();
		column41.setVisible(0);
		column41.setModel("PRODUCT.SPEC_ID");
		Column column42 = new Column();
		column42.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
				new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column42.setVisible(0);
		column42.setModel("SPEC.SPEC_CODE");
		Column column43 = new Column();
		column43.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column43.setVisible(0);
		column43.setModel("SPEC.SPEC_NUM");
		Column column44 = new Column();
		column44.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column44.setModel("SPEC.SPEC_NAME");
		Column column45 = new Column();
		column45.setModel("B$WAREH_STK.STK_ON_HAND");
		Column column46 = new Column();
		column46.setModel("B$WAREH_STK.QTY_CMTD");
		Column column47 = new Column();
		column47.setModel("B$WAREH_STK.QTY_ACBL");
		Column column48 = new Column();
		column48.setModel("ADM_UNIT.TASK_QTY");
		Column column49 = new Column();
		column49.setModel("ADM_UNIT.ALLOC_QTY");
		stockDataSet.setColumns(new Column[]{column24, column25, column26, column27, column33, column28, column29, column30,
				column31, column32, column34, column35, column36, column37, column38, column39, column40, column41,
				column42, column43, column44, column45, column46, column47, column48, column49});
		stockDataSet.open();
		// stockTdDataSet and multiTdSet are one cross-tab; it gets its key and value columns in
		// applyLoadedData and its source only when the view is spread.
		stockTdDataSet = multiTdSet = new TdDataSet();
		stockTdDataSet.addNavigationListener(new StockTdDataSetNavigationListener());
		stockTdDataSet.addRowFilterListener(new StockTdDataSetRowFilterListener());
		// Per-product allocations; the filter and navigation listeners tie them to the current
		// stock row.
		allocDataSet = new StorageDataSet();
		allocDataSet.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
		allocDataSet.addNavigationListener(new DtlAllocDataSetNavigationListener());
		Column column50 = new Column();
		column50.setVisible(0);
		column50.setModel("DOC.DOC_TYPE");
		Column column51 = new Column();
		column51.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		column51.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		column51.setEditable(false);
		Column column52 = new Column();
		column52.setModel("DOC.DOC_NUM");
		column52.setEditable(false);
		Column column53 = new Column();
		column53.setVisible(0);
		column53.setModel("JOB_DOC.JOB_DOC_TYPE");
		Column column54 = new Column();
		column54.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
		column54.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
		column54.setEditable(false);
		Column column55 = new Column();
		column55.setVisible(0);
		column55.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
		Column column56 = new Column();
		column56.setModel("JOB_DOC.JOB_DOC_NUM");
		column56.setEditable(false);
		Column column57 = new Column();
		column57.setVisible(0);
		column57.setModel("PSO.PROGRESS");
		Column column58 = new Column();
		column58.setVisible(0);
		column58.setModel("PSC.SPL_ENABLED");
		column58.setEditable(false);
		Column column59 = new Column();
		column59.setVisible(0);
		column59.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column60 = new Column();
		column60.setModel("RCV_UNIT.RCV_UNIT_NUM");
		column60.setEditable(false);
		Column column61 = new Column();
		column61.setModel("RCV_UNIT.RCV_UNIT_NAME");
		column61.setEditable(false);
		Column column62 = new Column();
		column62.setVisible(0);
		column62.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
		Column column63 = new Column();
		column63.setModel("RCV_WAREH.RCV_WAREH_NUM");
		column63.setEditable(false);
		Column column64 = new Column();
		column64.setModel("RCV_WAREH.RCV_WAREH_NAME");
		column64.setEditable(false);
		Column column65 = new Column();
		column65.setVisible(0);
		column65.setModel("PRODUCT.PROD_ID");
		Column column66 = new Column();
		column66.setModel("PRODUCT.PROD_CODE");
		column66.setVisible(0);
		// PROD_CODE edits resolve the product and fill its class, color, spec and edition columns.
		column66.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column66.setEditable(false);
		Column column67 = new Column();
		column67.setVisible(0);
		column67.setModel("PROD_CLS.PROD_CLS_ID");
		Column column68 = new Column();
		column68.setVisible(0);
		column68.setModel("PROD_CLS.PROD_CLS_CODE");
		column68.setEditable(false);
		Column column69 = new Column();
		column69.setModel("PROD_CLS.PROD_NAME");
		column69.setEditable(false);
		column69.setVisible(0);
		Column column70 = new Column();
		column70.setModel("PROD_CLS.PROD_CAT_ID");
		column70.setVisible(0);
		Column column71 = new Column();
		column71.setModel("PROD_CAT.PROD_CAT_NAME");
		column71.setEditable(false);
		column71.setVisible(0);
		Column column72 = new Column();
		column72.setModel("PROD_CLS.SEASON");
		column72.setVisible(0);
		column72.setEditable(false);
		Column column73 = new Column();
		column73.setEditable(false);
		column73.setVisible(0);
		column73.setCalcType(3);
		column73.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"SEASON"}, "DESCRIPTION", true));
		column73.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column74 = new Column();
		column74.setVisible(0);
		column74.setModel("PROD_CLS.MKT_GRD");
		Column column75 = new Column();
		column75.setVisible(0);
		column75.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column76 = new Column();
		column76.setVisible(0);
		column76.setModel("PROD_CLS.QTY_DIGIT");
		Column column77 = new Column();
		column77.setVisible(0);
		column77.setModel("PRODUCT.COLOR_ID");
		Column column78 = new Column();
		column78.setCalcType(3);
		column78.setVisible(0);
		column78.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column78.setModel("COLOR.COLOR_CODE");
		column78.setEditable(false);
		Column column79 = new Column();
		column79.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column79.setModel("COLOR.COLOR_NAME");
		column79.setVisible(0);
		column79.setEditable(false);
		Column column80 = new Column();
		column80.setVisible(0);
		column80.setModel("PRODUCT.EDITION");
		Column column81 = new Column();
		column81.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		column81.setModel("SYS_CODE_DESC.EDITION_DESC");
		column81.setEditable(false);
		column81.setVisible(0);
		Column column82 = new Column();
		column82.setVisible(0);
		column82.setModel("PRODUCT.SPEC_ID");
		Column column83 = new Column();
		column83.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
				new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column83.setVisible(0);
		column83.setModel("SPEC.SPEC_CODE");
		column83.setEditable(false);
		Column column84 = new Column();
		column84.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column84.setVisible(0);
		column84.setModel("SPEC.SPEC_NUM");
		column84.setEditable(false);
		Column column85 = new Column();
		column85.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column85.setModel("SPEC.SPEC_NAME");
		column85.setEditable(false);
		column85.setVisible(0);
		Column column86 = new Column();
		column86.setModel("PSC.REQD_DATE");
		column86.setEditable(false);
		Column column87 = new Column();
		column87.setEditable(false);
		column87.setModel("B$WAREH_STK.STK_ON_HAND");
		Column column88 = new Column();
		column88.setEditable(false);
		column88.setModel("B$WAREH_STK.QTY_CMTD");
		Column column89 = new Column();
		column89.setEditable(false);
		column89.setModel("B$WAREH_STK.QTY_ACBL");
		Column column90 = new Column();
		column90.setEditable(false);
		column90.setModel("ADM_UNIT.CNTR_QTY");
		Column column91 = new Column();
		column91.setEditable(false);
		column91.setModel("ADM_UNIT.CNTR_VAL");
		Column column92 = new Column();
		column92.setEditable(false);
		column92.setModel("ADM_UNIT.TASK_QTY");
		Column column93 = new Column();
		column93.setEditable(false);
		column93.setModel("ADM_UNIT.TASK_VAL");
		Column column94 = new Column();
		column94.setModel("ADM_UNIT.ALLOC_QTY");
		// ALLOC_QTY is the editable quantity; its listener rounds, checks and spreads each change.
		column94.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListner());
		Column column95 = new Column();
		column95.setModel("ADM_UNIT.ALLOC_VAL");
		column95.setEditable(false);
		Column column96 = new Column();
		column96.setModel("ADM_UNIT.UNIT_PRICE");
		column96.setVisible(0);
		Column column97 = new Column();
		column97.setModel("ADM_UNIT.DISC_RATE");
		column97.setVisible(0);
		Column column98 = new Column();
		column98.setModel("ADM_UNIT.FNL_PRICE");
		column98.setEditable(false);
		Column column99 = new Column();
		column99.setModel("PROD_CLS.LST_PRICE");
		column99.setEditable(false);
		Column column100 = new Column();
		column100.setModel("ADM_UNIT.TAX_RATE");
		column100.setVisible(0);
		Column column101 = new Column();
		column101.setModel("ADM_UNIT.MK_UNIT_PRICE");
		column101.setVisible(0);
		Column column102 = new Column();
		column102.setModel("ADM_UNIT.REMARKS");
		// The remark column is renamed DTL_RMK so it does not clash with the task remarks of the
		// same model.
		column102.setColumnName("DTL_RMK");
		Column column103 = new Column();
		column103.setModel("COL_MDL.DEC_QTY");
		column103.setColumnName("TTL_TASK_QTY");
		column103.setVisible(0);
		// TTL_TASK_QTY and TTL_ALLOC_QTY are sums per PROD_ID; AllocAction uses TTL_TASK_QTY as
		// the total when sharing stock by scale.
		column103.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "TASK_QTY", new SumAggOperator()));
		column103.setCalcType(2);
		Column column104 = new Column();
		column104.setModel("COL_MDL.DEC_QTY");
		column104.setColumnName("TTL_ALLOC_QTY");
		column104.setVisible(0);
		column104.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "ALLOC_QTY", new SumAggOperator()));
		column104.setCalcType(2);
		Column column105 = new Column();
		column105.setModel("PSC.TTL_QTY");
		column105.setColumnName("ALLOC_QTY_SUM");
		column105.setVisible(0);
		// The *_SUM columns add up their quantity over the rows without grouping; the summary
		// labels under the allocation table show them.
		column105.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
		column105.setCalcType(2);
		Column column106 = new Column();
		column106.setModel("PSC.TTL_VAL");
		column106.setColumnName("ALLOC_VAL_SUM");
		column106.setVisible(0);
		column106.setAgg(new AggDescriptor(null, "ALLOC_VAL", new SumAggOperator()));
		column106.setCalcType(2);
		Column column107 = new Column();
		column107.setModel("ADM_UNIT.CNTR_QTY");
		column107.setColumnName("CNTR_QTY_SUM");
		column107.setVisible(0);
		column107.setAgg(new AggDescriptor(null, "CNTR_QTY", new SumAggOperator()));
		column107.setCalcType(2);
		Column column108 = new Column();
		column108.setModel("ADM_UNIT.CNTR_VAL");
		column108.setColumnName("CNTR_VAL_SUM");
		column108.setVisible(0);
		column108.setAgg(new AggDescriptor(null, "CNTR_VAL", new SumAggOperator()));
		column108.setCalcType(2);
		Column column109 = new Column();
		column109.setModel("ADM_UNIT.TASK_QTY");
		column109.setColumnName("TASK_QTY_SUM");
		column109.setVisible(0);
		column109.setAgg(new AggDescriptor(null, "TASK_QTY", new SumAggOperator()));
		column109.setCalcType(2);
		Column column110 = new Column();
		column110.setModel("ADM_UNIT.TASK_VAL");
		column110.setColumnName("TASK_VAL_SUM");
		column110.setVisible(0);
		column110.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
		column110.setCalcType(2);
		allocDataSet.setColumns(new Column[]{column50, column51, column52, column53, column54, column55, column56, column57,
				column58, column59, column60, column61, column62, column63, column64, column65, column66, column67,
				column68, column70, column71, column72, column73, column74, column75, column69, column76, column77,
				column78, column79, column80, column81, column82, column83, column84, column85, column86, column98,
				column99, column87, column88, column89, column90, column91, column92, column93, column94, column95,
				column96, column97, column100, column101, column102, column103, column104, column105, column106,
				column107, column108, column109, column110});
		allocDataSet.open();
		// Spread-out view of allocDataSet; its listeners mirror those of the flat set, applied to
		// the spread columns.
		dtlAllocTdDataSet = new TdDataSet();
		dtlAllocTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		dtlAllocTdDataSet.addNavigationListener(new DtlAllocTdDataSetNavigationListener());
		dtlAllocTdDataSet.addRowFilterListener(new DtlAllocTdDataSetRowFilterListener());
		// The grouped view takes allocDataSet's columns, so the same column names and listener
		// logic apply to its aggregated rows.
		dtlAllocViewDataSet = allocDataSet.cloneDataSetStructure();
		dtlAllocViewDataSet.open();
		allocTdDataSet2 = new TdDataSet();
		astDataSet = new StorageDataSet();
		Column column111 = new Column();
		column111.setVisible(0);
		column111.setModel("PRODUCT.PROD_ID");
		Column column112 = new Column();
		column112.setModel("PRODUCT.PROD_CODE");
		Column column113 = new Column();
		column113.setVisible(0);
		column113.setModel("PROD_CLS.PROD_CLS_ID");
		Column column114 = new Column();
		column114.setVisible(0);
		column114.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column115 = new Column();
		column115.setModel("PROD_CLS.PROD_NAME");
		Column column116 = new Column();
		column116.setModel("PROD_CLS.PROD_CAT_ID");
		column116.setVisible(0);
		Column column117 = new Column();
		column117.setModel("PROD_CAT.PROD_CAT_NAME");
		column117.setEditable(false);
		Column column118 = new Column();
		column118.setModel("PROD_CLS.SEASON");
		column118.setVisible(0);
		column118.setEditable(false);
		Column column119 = new Column();
		column119.setEditable(false);
		column119.setCalcType(3);
		column119.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"SEASON"}, "DESCRIPTION", true));
		column119.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column120 = new Column();
		column120.setVisible(0);
		column120.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column121 = new Column();
		column121.setVisible(0);
		column121.setModel("PROD_CLS.QTY_DIGIT");
		Column column122 = new Column();
		column122.setVisible(0);
		column122.setModel("PRODUCT.COLOR_ID");
		Column column123 = new Column();
		column123.setCalcType(3);
		column123.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column123.setModel("COLOR.COLOR_CODE");
		Column column124 = new Column();
		column124.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column124.setModel("COLOR.COLOR_NAME");
		Column column125 = new Column();
		column125.setVisible(0);
		column125.setModel("PRODUCT.EDITION");
		Column column126 = new Column();
		column126.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		column126.setModel("SYS_CODE_DESC.EDITION_DESC");
		Column column127 = new Column();
		column127.setVisible(0);
		column127.setModel("PROD_CLS.MKT_GRD");
		Column column128 = new Column();
		column128.setModel("WAREH_AST.EGN_STR");
		column128.setVisible(0);
		Column column129 = new Column();
		column129.setModel("WAREH_AST.SAT_ID");
		column129.setVisible(0);
		Column column130 = new Column();
		column130.setModel("SAT.SAT_NUM");
		Column column131 = new Column();
		column131.setModel("SAT.SAT_NAME");
		column131.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
				new String[]{"SAT_ID"}, "SAT_NAME", true));
		column131.setEditable(false);
		column131.setVisible(0);
		Column column132 = new Column();
		column132.setModel("WAREH_AST.UNIT_QTY");
		column132.setVisible(0);
		Column column133 = new Column();
		column133.setVisible(0);
		column133.setModel("PRODUCT.SPEC_ID");
		Column column134 = new Column();
		column134.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
				new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column134.setVisible(0);
		column134.setModel("SPEC.SPEC_CODE");
		Column column135 = new Column();
		column135.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column135.setVisible(0);
		column135.setModel("SPEC.SPEC_NUM");
		Column column136 = new Column();
		column136.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column136.setModel("SPEC.SPEC_NAME");
		Column column137 = new Column();
		column137.setModel("EGN_TBL_DTL.QTY");
		Column column138 = new Column();
		column138.setModel("B$WAREH_AST.STK_ON_HAND");
		Column column139 = new Column();
		column139.setModel("B$WAREH_AST.QTY_CMTD");
		Column column140 = new Column();
		column140.setModel("B$WAREH_AST.QTY_ACBL");
		Column column141 = new Column();
		column141.setModel("ADM_UNIT.TASK_BOX");
		Column column142 = new Column();
		column142.setModel("ADM_UNIT.ALLOC_BOX");
		Column column143 = new Column();
		column143.setModel("ADM_UNIT.QTY");
		// The box quantity column reuses the ADM_UNIT.QTY model under the name ALLOC_BOX_QTY; the
		// load listener fills it.
		column143.setColumnName("ALLOC_BOX_QTY");
		column143.setEditable(false);
		astDataSet.setColumns(new Column[]{column111, column112, column113, column114, column120, column115, column116,
				column117, column118, column119, column121, column122, column123, column124, column125, column126,
				column127, column128, column129, column130, column131, column132, column133, column134, column135,
				column136, column138, column139, column140, column137, column141, column142, column143});
		astDataSet.open();
		// The stock cross-tab takes its rows from astDataSet; its load listener completes each row
		// as it is loaded.
		astTdDataSet = new TdDataSet();
		astTdDataSet.addLoadRowListener(new AstTdDataSetLoadRowListener());
		astTdDataSet.addRowFilterListener(new AstDataSetRowFilterListener());
		astTdDataSet.addNavigationListener(new AstTdDataSetNavigationListener());
		astTdDataSet.setDataSet(astDataSet);
		blockDocSet = new StorageDataSet();
		Column column144 = new Column();
		column144.setVisible(0);
		column144.setModel("DOC.DOC_TYPE");
		Column column145 = new Column();
		column145.setEditable(false);
		column145.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		column145.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column146 = new Column();
		column146.setEditable(false);
		column146.setModel("DOC.DOC_NUM");
		Column column147 = new Column();
		column147.setVisible(0);
		column147.setModel("JOB_DOC.JOB_DOC_TYPE");
		Column column148 = new Column();
		column148.setEditable(false);
		column148.setPickList(new PickListDescriptor(docTypeCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"JOB_DOC_TYPE"}, "DESCRIPTION", true));
		column148.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
		Column column149 = new Column();
		column149.setVisible(0);
		column149.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
		Column column150 = new Column();
		column150.setEditable(false);
		column150.setModel("JOB_DOC.JOB_DOC_NUM");
		Column column151 = new Column();
		column151.setVisible(0);
		column151.setModel("PSO.PROGRESS");
		Column column152 = new Column();
		column152.setVisible(0);
		column152.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
		Column column153 = new Column();
		column153.setEditable(false);
		column153.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column154 = new Column();
		column154.setEditable(false);
		column154.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column155 = new Column();
		column155.setVisible(0);
		column155.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
		Column column156 = new Column();
		column156.setEditable(false);
		column156.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column157 = new Column();
		column157.setEditable(false);
		column157.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column158 = new Column();
		column158.setVisible(0);
		column158.setModel("PRODUCT.PROD_ID");
		Column column159 = new Column();
		column159.setEditable(false);
		column159.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column159.setModel("PRODUCT.PROD_CODE");
		Column column160 = new Column();
		column160.setVisible(0);
		column160.setModel("PROD_CLS.PROD_CLS_ID");
		Column column161 = new Column();
		column161.setEditable(false);
		column161.setVisible(0);
		column161.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column162 = new Column();
		column162.setEditable(false);
		column162.setModel("PROD_CLS.PROD_NAME");
		column162.setVisible(0);
		Column column163 = new Column();
		column163.setVisible(0);
		column163.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column164 = new Column();
		column164.setModel("PROD_CLS.PROD_CAT_ID");
		column164.setVisible(0);
		column164.setEditable(false);
		Column column165 = new Column();
		column165.setModel("PROD_CLS.SEASON");
		column165.setVisible(0);
		column165.setEditable(false);
		Column column166 = new Column();
		column166.setEditable(false);
		column166.setVisible(0);
		column166.setCalcType(3);
		column166.setPickList(new PickListDescriptor(tempDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"SEASON"}, "DESCRIPTION", true));
		column166.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column167 = new Column();
		column167.setVisible(0);
		column167.setModel("PROD_CLS.QTY_DIGIT");
		Column column168 = new Column();
		column168.setVisible(0);
		column168.setModel("PRODUCT.COLOR_ID");
		Column column169 = new Column();
		column169.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
				new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		column169.setModel("COLOR.COLOR_CODE");
		column169.setEditable(false);
		column169.setVisible(0);
		Column column170 = new Column();
		column170.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
				new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		column170.setModel("COLOR.COLOR_NAME");
		column170.setEditable(false);
		column170.setVisible(0);
		Column column171 = new Column();
		column171.setVisible(0);
		column171.setModel("PRODUCT.EDITION");
		Column column172 = new Column();
		column172.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"EDITION"}, "DESCRIPTION", true));
		column172.setModel("SYS_CODE_DESC.EDITION_DESC");
		column172.setEditable(false);
		column172.setVisible(0);
		Column column173 = new Column();
		column173.setVisible(0);
		column173.setModel("PROD_CLS.MKT_GRD");
		Column column174 = new Column();
		column174.setModel("WAREH_AST.EGN_STR");
		column174.setVisible(0);
		Column column175 = new Column();
		column175.setModel("WAREH_AST.SAT_ID");
		column175.setVisible(0);
		Column column176 = new Column();
		column176.setEditable(false);
		column176.setModel("SAT.SAT_NUM");
		Column column177 = new Column();
		column177.setModel("SAT.SAT_NAME");
		column177.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
				new String[]{"SAT_ID"}, "SAT_NAME", true));
		column177.setEditable(false);
		column177.setVisible(0);
		Column column178 = new Column();
		column178.setModel("WAREH_AST.UNIT_QTY");
		column178.setVisible(0);
		Column column179 = new Column();
		column179.setModel("SPEC.SPEC_ID");
		// The block spec columns reuse the SPEC models under BLK_ names;
		// BxiAllocTdDataSetLoadRowListener fills them from EGN_STR.
		column179.setColumnName("BLK_SPEC_ID");
		column179.setVisible(0);
		Column column180 = new Column();
		column180.setModel("SPEC.SPEC_NUM");
		column180.setColumnName("BLK_SPEC_NUM");
		column180.setVisible(0);
		column180.setEditable(false);
		Column column181 = new Column();
		column181.setModel("SPEC.SPEC_NAME");
		column181.setColumnName("BLK_SPEC_NAME");
		column181.setEditable(false);
		column181.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
		column181.setVisible(0);
		column181.setEditable(false);
		Column column182 = new Column();
		column182.setVisible(0);
		column182.setModel("PRODUCT.SPEC_ID");
		Column column183 = new Column();
		column183.setEditable(false);
		column183.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column183.setVisible(0);
		column183.setModel("SPEC.SPEC_NUM");
		Column column184 = new Column();
		column184.setModel("PSC.REQD_DATE");
		column184.setEditable(false);
		Column column185 = new Column();
		column185.setEditable(false);
		column185.setModel("EGN_TBL_DTL.QTY");
		Column column186 = new Column();
		column186.setEditable(false);
		column186.setModel("B$WAREH_STK.STK_ON_HAND");
		Column column187 = new Column();
		column187.setEditable(false);
		column187.setModel("B$WAREH_STK.QTY_CMTD");
		Column column188 = new Column();
		column188.setEditable(false);
		column188.setModel("B$WAREH_STK.QTY_ACBL");
		Column column189 = new Column();
		column189.setEditable(false);
		column189.setModel("ADM_UNIT.CNTR_BOX");
		Column column190 = new Column();
		column190.setEditable(false);
		column190.setModel("ADM_UNIT.CNTR_VAL");
		Column column191 = new Column();
		column191.setEditable(false);
		column191.setModel("ADM_UNIT.TASK_VAL");
		Column column192 = new Column();
		column192.setModel("ADM_UNIT.ALLOC_VAL");
		column192.setEditable(false);
		Column column193 = new Column();
		column193.setEditable(false);
		column193.setModel("ADM_UNIT.TASK_BOX");
		Column column194 = new Column();
		column194.setModel("ADM_UNIT.ALLOC_BOX");
		Column column195 = new Column();
		column195.setModel("ADM_UNIT.QTY");
		column195.setColumnName("ALLOC_BOX_QTY");
		column195.setEditable(false);
		Column column196 = new Column();
		column196.setModel("ADM_UNIT.UNIT_PRICE");
		column196.setVisible(0);
		Column column197 = new Column();
		column197.setModel("ADM_UNIT.DISC_RATE");
		column197.setVisible(0);
		Column column198 = new Column();
		column198.setModel("ADM_UNIT.FNL_PRICE");
		column198.setEditable(false);
		Column column199 = new Column();
		column199.setModel("PROD_CLS.LST_PRICE");
		column199.setEditable(false);
		Column column200 = new Column();
		column200.setModel("ADM_UNIT.TAX_RATE");
		column200.setVisible(0);
		Column column201 = new Column();
		column201.setModel("ADM_UNIT.MK_UNIT_PRICE");
		column201.setVisible(0);
		Column column202 = new Column();
		column202.setModel("ADM_UNIT.REMARKS");
		column202.setColumnName("DTL_RMK");
		Column column203 = new Column();
		column203.setModel("PSC.TTL_BOX");
		column203.setColumnName("TTL_TASK_BOX");
		column203.setVisible(0);
		// TTL_TASK_BOX sums TASK_BOX per class, color, edition and EGN_STR, so rows of one box
		// type share one total.
		column203.setAgg(new AggDescriptor(new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, "TASK_BOX",
				new SumAggOperator()));
		column203.setCalcType(2);
		Column column204 = new Column();
		column204.setModel("PSC_BXI.BOX");
		column204.setColumnName("TTL_ALLOC_BOX");
		column204.setVisible(0);
		column204.setAgg(new AggDescriptor(new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, "ALLOC_BOX",
				new SumAggOperator()));
		column204.setCalcType(2);
		Column column205 = new Column();
		column205.setModel("PSC.TTL_BOX");
		column205.setColumnName("ALLOC_BOX_SUM");
		column205.setVisible(0);
		column205.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
		column205.setCalcType(2);
		Column column206 = new Column();
		column206.setModel("PSC.TTL_BOX");
		column206.setColumnName("CNTR_BOX_SUM");
		column206.setVisible(0);
		column206.setAgg(new AggDescriptor(null, "CNTR_BOX", new SumAggOperator()));
		column206.setCalcType(2);
		Column column207 = new Column();
		column207.setModel("PSC.TTL_BOX");
		column207.setColumnName("TASK_BOX_SUM");
		column207.setVisible(0);
		column207.setAgg(new AggDescriptor(null, "TASK_BOX", new SumAggOperator()));
		column207.setCalcType(2);
		Column column208 = new Column();
		column208.setModel("PSC.TTL_VAL");
		column208.setColumnName("ALLOC_VAL_SUM");
		column208.setVisible(0);
		column208.setAgg(new AggDescriptor(null, "ALLOC_VAL", new SumAggOperator()));
		column208.setCalcType(2);
		Column column209 = new Column();
		column209.setModel("PSC.TTL_VAL");
		column209.setColumnName("TASK_VAL_SUM");
		column209.setVisible(0);
		column209.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
		column209.setCalcType(2);
		Column column210 = new Column();
		column210.setModel("PSC.TTL_VAL");
		column210.setColumnName("CNTR_VAL_SUM");
		column210.setVisible(0);
		column210.setAgg(new AggDescriptor(null, "CNTR_VAL", new SumAggOperator()));
		column210.setCalcType(2);
		blockDocSet.setColumns(new Column[]{column144, column145, column146, column147, column148, column149, column150,
				column151, column152, column153, column154, column155, column156, column157, column158, column159,
				column160, column161, column163, column164, column165, column166, column162, column167, column168,
				column169, column170, column171, column172, column173, column174, column196, column197, column198,
				column199, column200, column201, column175, column176, column177, column178, column179, column180,
				column181, column182, column183, column184, column186, column187, column188, column189, column190,
				column193, column191, column194, column192, column203, column185, column195, column204, column202,
				column205, column206, column207, column208, column209, column210});
		blockDocSet.open();
		// The assorted allocation cross-tab over blockDocSet carries the box listeners: load
		// completion, navigation, filtering, key and ALLOC_BOX validation.
		allocTdDataSet = new TdDataSet();
		allocTdDataSet.addLoadRowListener(new BxiAllocTdDataSetLoadRowListener());
		allocTdDataSet.addNavigationListener(new BxiAllocTdDataSetNavigationListener());
		allocTdDataSet.addRowFilterListener(new BxiAllocTdDataSetRowFilterListener());
		allocTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		allocTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
		allocTdDataSet.setDataSet(blockDocSet);
		// blockPcSet takes blockDocSet's columns and receives the grouped assorted rows; the
		// merged cross-tab over it validates grouped box edits through allocateRow.
		blockPcSet = blockDocSet.cloneDataSetStructure();
		blockPcSet.open();
		mergedAllocTdDataSet = batchGroupDataSet = new TdDataSet();
		mergedAllocTdDataSet.addNavigationListener(new MergedBxiAllocTdDataSetNavigationListener());
		mergedAllocTdDataSet.addLoadRowListener(new BxiAllocTdDataSetLoadRowListener());
		mergedAllocTdDataSet.addColumnChangeListener(new MergedBxiAllocTdDataSetColumnChangeListener());
		mergedAllocTdDataSet.setDataSet(blockPcSet);
		// Summary rows: QTY_TYPE names one of the six quantity columns and picks its caption from
		// allocModeSet.
		Column column211 = new Column();
		column211.setVisible(0);
		column211.setModel("ADM_UNIT.QTY_TYPE");
		Column column212 = new Column();
		column212.setPickList(new PickListDescriptor(allocModeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
				new String[]{"QTY_TYPE"}, "DESCRIPTION", true));
		column212.setEditable(false);
		column212.setModel("ADM_UNIT.QTY_TYPE_DESC");
		Column column213 = new Column();
		column213.setVisible(0);
		column213.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column214 = new Column();
		column214.setVisible(0);
		column214.setModel("PRODUCT.SPEC_ID");
		Column column215 = new Column();
		column215.setVisible(0);
		column215.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
				new String[]{"SPEC_ID"}, "SPEC_CODE", true));
		column215.setVisible(0);
		column215.setModel("SPEC.SPEC_CODE");
		Column column216 = new Column();
		column216.setVisible(0);
		column216.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
				new String[]{"SPEC_ID"}, "SPEC_NUM", true));
		column216.setVisible(0);
		column216.setModel("SPEC.SPEC_NUM");
		Column column217 = new Column();
		column217.setVisible(0);
		column217.setPickList(new PickListDescriptor(capacitySet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
				new String[]{"SPEC_ID"}, "SPEC_NAME", true));
		column217.setModel("SPEC.SPEC_NAME");
		Column column218 = new Column();
		column218.setModel("STB_DTL.QTY");
		column218.setEditable(false);
		allocDtlDataSet.setColumns(new Column[]{column211, column212, column213, column214, column215, column216, column217,
				column218});
		allocDtlDataSet.open();
		// The quantity summary of the current line is built into this data set.
		qtyTypeSet = allocDtlDataSet;
		setTitle(DataModel.getDefault().getCaption("DOCUMENT_ALLOCATING"));
		// Closing is left to ThisInternalFrameListener, which can prompt about unsaved allocations
		// and keep the frame open.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(mainToolBar, "North");
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Buttons show the action icon only; the action's caption stays available as its tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);
		mainToolBar.addSeparator();
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();
		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		confirmButton.setText("");
		mainToolBar.add(confirmButton);
		redoButton = new JButton();
		redoButton.setAction(redoAction);
		redoButton.setText("");
		mainToolBar.add(redoButton);
		checkButton = new JButton();
		checkButton.setAction(checkAction);
		checkButton.setText("");
		mainToolBar.add(checkButton);
		mainToolBar.addSeparator();
		taskButton = new JButton();
		taskButton.setAction(taskAction);
		taskButton.setText("");
		mainToolBar.add(taskButton);
		mainToolBar.addSeparator();
		// precheckCheckBox and validateCheckBox are one box, ticked by default and cleared in
		// applyLoadedData unless the precheck parameter is on.
		precheckCheckBox = validateCheckBox = new JCheckBox();
		precheckCheckBox.setText(DataModel.getDefault().getCaption("PRECHECK"));
		precheckCheckBox.setSelected(true);
		mainToolBar.add(precheckCheckBox);
		// qtyExcessCheckBox and acblOnlyCheckBox are one box; while it is ticked, allocations
		// above the task quantity pass validation.
		qtyExcessCheckBox = acblOnlyCheckBox = new JCheckBox();
		qtyExcessCheckBox.setText(resourceBundle.getString("QTY_EXCESS_ALLOWED"));
		mainToolBar.add(qtyExcessCheckBox);
		mainToolBar.addSeparator();
		qtyMetCheckBox = new JCheckBox();
		qtyMetCheckBox.setText(resourceBundle.getString("QTY_MET_INCLUDED"));
		mainToolBar.add(qtyMetCheckBox);
		// fullSpecCheckBox and fullSpecCheck are one box; ticking it forces "quantity met
		// included" on.
		fullSpecCheckBox = fullSpecCheck = new JCheckBox();
		fullSpecCheckBox.addItemListener(new FullSpecCheckItemListener());
		fullSpecCheckBox.setText(resourceBundle.getString("FULL_SPEC"));
		mainToolBar.add(fullSpecCheckBox);
		mainToolBar.addSeparator();
		groupCaption = new JLabel();
		groupCaption.setText(DataModel.getDefault().getLabel("GROUP"));
		mainToolBar.add(groupCaption);
		groupCombo = new JComboBox<>();
		// The prototype of ten characters fixes the combo width before its options are loaded.
		groupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		groupCombo.addItemListener(new GroupComboItemListener());
		mainToolBar.add(groupCombo);
		JPanel toolBarFillerPanel = new JPanel();
		mainToolBar.add(toolBarFillerPanel);
		// caCheckBox and assistantInfoCheckBox are one box controlling the credit panel.
		caCheckBox = assistantInfoCheckBox = new JCheckBox();
		caCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
		caCheckBox.setText(DataModel.getDefault().getCaption("CA"));
		mainToolBar.add(caCheckBox);
		mainToolBar.addSeparator();
		validateCaButton = new JButton();
		validateCaButton.setAction(validateCaAction);
		validateCaButton.setText("");
		mainToolBar.add(validateCaButton);
		// Task list above, allocation content below.
		mainSplitPane = new JSplitPane();
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(mainSplitPane, "Center");
		taskPanel = detailPanel = new JPanel();
		taskPanel.setLayout(new BorderLayout());
		taskPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TASK"), 0, 0, null, null));
		mainSplitPane.setLeftComponent(taskPanel);
		taskScrollPane = new TableScrollPane();
		taskPanel.add(taskScrollPane);
		// The task table is read-only; double-clicking a row opens its document.
		taskTable = masterTable = new JdbTable();
		taskTable.setName("taskTable");
		taskTable.setDataSet(masterDataSet);
		taskTable.setEditable(false);
		// Sizes are in row heights, here about 30 rows wide and 5 rows tall.
		taskScrollPane.setPreferredSize(new Dimension(taskTable.getRowHeight() * 30, taskTable.getRowHeight() * 5));
		taskScrollPane.setViewportView(taskTable);
		taskTable.addMouseListener(new DocNumMouseListerner());
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), 0, 0, null, null));
		mainSplitPane.setRightComponent(contentPanel);
		allocToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("ALLOCATING")));
		contentPanel.add(allocToolBar, "North");
		allocButton = new JButton();
		allocButton.setAction(allocAction);
		allocButton.setText("");
		allocToolBar.add(allocButton);
		allocToolBar.addSeparator();
		splitButton = detailButton = new JButton();
		splitButton.setAction(splitAction);
		splitButton.setText("");
		allocToolBar.add(splitButton);
		allocToolBar.addSeparator();
		shieldButton = new JButton();
		shieldButton.setAction(shieldAction);
		shieldButton.setText("");
		allocToolBar.add(shieldButton);
		unShieldButton = new JButton();
		unShieldButton.setAction(unShieldAction);
		// Nothing is hidden yet, so restoring starts disabled; the constructor's delete listeners
		// enable it.
		unShieldAction.setEnabled(false);
		unShieldButton.setText("");
		allocToolBar.add(unShieldButton);
		shrinkButton = new JButton();
		shrinkButton.setAction(shrinkAction);
		shrinkButton.setText("");
		allocToolBar.add(shrinkButton);
		allocToolBar.addSeparator();
		// allocByReqdRadio and allocAllRadio are one button.
		allocByReqdRadio = allocAllRadio = new JRadioButton();
		allocByReqdRadio.addItemListener(new AllocByReqdRadioItemListener());
		allocByReqdRadio.setText(DataModel.getDefault().getCaption("BY_REQUIREMENT"));
		allocToolBar.add(allocByReqdRadio);
		allocModeGroup = new ButtonGroup();
		allocModeGroup.add(allocByReqdRadio);
		allocByAvlRadio = new JRadioButton();
		allocByAvlRadio.addItemListener(new AllocByAvlRadioItemListener());
		allocModeGroup.add(allocByAvlRadio);
		// Allocating by available quantity is the default; applyLoadedData disables it when
		// several documents are open.
		allocByAvlRadio.setSelected(true);
		allocByAvlRadio.setText(DataModel.getDefault().getCaption("BY_AVAILABLE"));
		allocToolBar.add(allocByAvlRadio);
		allocBySeqRadio = new JRadioButton();
		allocBySeqRadio.addItemListener(new AllocBySeqRadioItemListener());
		// Sequence and scale allocation start disabled; applyLoadedData enables scale for several
		// documents.
		allocBySeqRadio.setEnabled(false);
		allocBySeqRadio.setText(DataModel.getDefault().getCaption("BY_SEQUANCE"));
		allocToolBar.add(allocBySeqRadio);
		allocModeGroup.add(allocBySeqRadio);
		allocByScaleRadio = new JRadioButton();
		allocByScaleRadio.addItemListener(new AllocByScaleRadioItemListener());
		allocByScaleRadio.setEnabled(false);
		allocByScaleRadio.setText(DataModel.getDefault().getCaption("BY_SCALE"));
		allocToolBar.add(allocByScaleRadio);
		allocModeGroup.add(allocByScaleRadio);
		allocToolBar.addSeparator();
		// stockCheckBox and groupCheckBox are one box, ticked by default so allocations follow the
		// current stock row.
		stockCheckBox = groupCheckBox = new JCheckBox();
		stockCheckBox.setSelected(true);
		stockCheckBox.addItemListener(new StockCheckItemListener());
		// qtyAcblOnlyCheckBox and acblOnlyCheckBox2 are one box.
		qtyAcblOnlyCheckBox = acblOnlyCheckBox2 = new JCheckBox();
		allocToolBar.add(qtyAcblOnlyCheckBox);
		qtyAcblOnlyCheckBox.addItemListener(new QtyAcblOnlyCheckItemListener());
		qtyAcblOnlyCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("INCLUDE_ONLY"),
				DataModel.getDefault().getCaption("B$WAREH_STK.QTY_ACBL")));
		allocToolBar.addSeparator();
		stockCheckBox.setText(DataModel.getDefault().getCaption("STOCK"));
		allocToolBar.add(stockCheckBox);
		// valueCheckBox and extraCheckBox are one box, ticked by default so value and price
		// columns show.
		valueCheckBox = extraCheckBox = new JCheckBox();
		valueCheckBox.setSelected(true);
		valueCheckBox.addItemListener(new ValueCheckItemListener());
		valueCheckBox.setText(DataModel.getDefault().getCaption("VALUE"));
		allocToolBar.add(valueCheckBox);
		// columnModeCheckBox and autoAllocCheck are one box; it shows the per-spec quantity
		// summary beside the allocations.
		columnModeCheckBox = autoAllocCheck = new JCheckBox();
		columnModeCheckBox.setSelected(false);
		columnModeCheckBox.addItemListener(new ColumnModeCheckItemListener());
		columnModeCheckBox.setText(DataModel.getDefault().getCaption("COLUMN_MODE"));
		allocToolBar.add(columnModeCheckBox);
		assistInfoCheckBox = new JCheckBox();
		assistInfoCheckBox.addItemListener(new AssisInfoCheckItemListener());
		assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		allocToolBar.add(assistInfoCheckBox);
		// shieldCheckBox and filterCheckBox are one box; it shows the shield panel and turns on
		// its row conditions.
		shieldCheckBox = filterCheckBox = new JCheckBox();
		shieldCheckBox.addItemListener(new ShieldCheckItemListener());
		shieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
		allocToolBar.add(shieldCheckBox);
		// These nine names all hold one new check box, so any check of sameProdCheckBox,
		// detailCheck, autoSortCheck and the rest reads the spread-out state.
		spreadCheckBox = consolidateCheckBox = detachCheckBox = groupingCheckBox = spreadedCheckBox = autoSortCheck = sameProdCheckBox = detailCheck = nonAssortedCheck = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox.addItemListener(new SpreadedCheckItemListener());
		allocToolBar.add(spreadCheckBox);
		// layoutPanel and buttonPanel are one panel holding the layout radios; it stays hidden
		// until column mode is turned on.
		layoutPanel = buttonPanel = new JPanel();
		layoutPanel.setVisible(false);
		GridBagLayout layoutPanelLayout = new GridBagLayout();
		// The first of four grid columns is a 5-pixel spacer.
		int[] layoutPanelColumnWidths = new int[4];
		layoutPanelColumnWidths[0] = 5;
		layoutPanelLayout.columnWidths = layoutPanelColumnWidths;
		layoutPanel.setLayout(layoutPanelLayout);
		allocToolBar.add(layoutPanel);
		layoutSpacerPanel = new JPanel();
		layoutPanel.add(layoutSpacerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		layoutCaption = new JLabel();
		layoutCaption.setText(DataModel.getDefault().getLabel("LAYOUT"));
		layoutPanel.add(layoutCaption, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		splitModeGroup = new ButtonGroup();
		splitVerticalRadio = new JRadioButton();
		splitVerticalRadio.addItemListener(new AllocSplittedVerticalRadioItemAction());
		splitVerticalRadio.setText(DataModel.getDefault().getCaption("TOP_BOTTOM"));
		splitModeGroup.add(splitVerticalRadio);
		layoutPanel.add(splitVerticalRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		horizontalLayoutRadio = new JRadioButton();
		horizontalLayoutRadio.addItemListener(new AllocSplittedHorizontalRadioItemAction());
		horizontalLayoutRadio.setText(DataModel.getDefault().getCaption("LEFT_RIGHT"));
		splitModeGroup.add(horizontalLayoutRadio);
		layoutPanel.add(horizontalLayoutRadio, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Stock on the left, allocations on the right; onGroupChanged and applyLoadedData collapse
		// the divider when one side is hidden.
		contentSplitPane = new JSplitPane();
		contentSplitPane.setOneTouchExpandable(true);
		contentPanel.add(contentSplitPane);
		stockPanel = new JPanel();
		stockPanel.setLayout(new BorderLayout());
		stockPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("STOCK"), 0, 0, null, null));
		contentSplitPane.setLeftComponent(stockPanel);
		stockScrollPane = new TableScrollPane();
		stockPanel.add(stockScrollPane);
		stockTable = new JdbTable();
		stockTable.setName("stockTable");
		stockTable.setEditable(false);
		stockScrollPane.setPreferredSize(new Dimension(stockTable.getRowHeight() * 15, stockTable.getRowHeight() * 13));
		stockScrollPane.setViewportView(stockTable);
		stockSouthPanel = new JPanel();
		GridBagLayout stockSouthLayout = new GridBagLayout();
		// Rows 0 and 2 are 5-pixel margins around the line count row.
		int[] stockSouthRowHeights = new int[3];
		stockSouthRowHeights[0] = 5;
		stockSouthRowHeights[2] = 5;
		stockSouthLayout.rowHeights = stockSouthRowHeights;
		int[] stockSouthColumnWidths = new int[4];
		stockSouthColumnWidths[3] = 5;
		stockSouthLayout.columnWidths = stockSouthColumnWidths;
		stockSouthPanel.setLayout(stockSouthLayout);
		stockPanel.add(stockSouthPanel, "South");
		stockFillerPanel = new JPanel();
		stockFillerPanel.setLayout(new FlowLayout());
		stockSouthPanel.add(stockFillerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		stockLineCountCaption = new JLabel();
		stockLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		stockSouthPanel.add(stockLineCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// stockLineCountValue and firstCountLabel are one label, updated by updateControls.
		stockLineCountValue = firstCountLabel = new JLabel();
		stockLineCountValue.setText("0");
		stockSouthPanel.add(stockLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// allocSplitPane and splitPane are one pane; a divider of 0 hides the detail side until
		// column mode shows it.
		allocSplitPane = splitPane = new JSplitPane();
		allocSplitPane.setOneTouchExpandable(true);
		allocSplitPane.setDividerSize(0);
		contentSplitPane.setRightComponent(allocSplitPane);
		allocPanel = new JPanel();
		allocPanel.setLayout(new BorderLayout());
		allocPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("ALLOCATE"), 0, 0, null, null));
		allocSplitPane.setLeftComponent(allocPanel);
		allocScrollPane = new TableScrollPane();
		allocPanel.add(allocScrollPane, "Center");
		// allocTable and detailTable are one table.
		allocTable = detailTable = new JdbTable();
		allocTable.setName("allocTable");
		allocScrollPane.setPreferredSize(new Dimension(allocTable.getRowHeight() * 15, allocTable.getRowHeight() * 13));
		allocScrollPane.setViewportView(allocTable);
		allocTable.setImportable(false);
		// allocDetailPanel and allocDtlPanel are one panel, holding the quantity summary table.
		allocDetailPanel = allocDtlPanel = new JPanel();
		allocDetailPanel.setLayout(new BorderLayout());
		allocDetailPanel.setVisible(false);
		allocDetailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), 0, 0, null, null));
		allocSplitPane.setRightComponent(allocDetailPanel);
		allocDtlScrollPane = new TableScrollPane();
		allocDetailPanel.add(allocDtlScrollPane, "Center");
		allocDtlTable = new JdbTable();
		allocDtlTable.setDataSet(allocDtlDataSet);
		allocDtlTable.setName("allocDtlTable");
		allocDtlTable.setEditable(false);
		allocDtlScrollPane.setPreferredSize(new Dimension(allocDtlTable.getRowHeight() * 5, allocDtlTable.getRowHeight() * 13));
		allocDtlScrollPane.setViewportView(allocDtlTable);
		allocSouthPanel = new JPanel();
		allocSouthPanel.setLayout(new BorderLayout());
		allocPanel.add(allocSouthPanel, "South");
		allocCountPanel = new JPanel();
		allocSouthPanel.add(allocCountPanel, "East");
		GridBagLayout allocCountLayout = new GridBagLayout();
		int[] allocCountRowHeights = new int[3];
		allocCountRowHeights[0] = 5;
		allocCountRowHeights[2] = 5;
		allocCountLayout.rowHeights = allocCountRowHeights;
		int[] allocCountColumnWidths = new int[3];
		allocCountColumnWidths[2] = 5;
		allocCountLayout.columnWidths = allocCountColumnWidths;
		allocCountPanel.setLayout(allocCountLayout);
		allocLineCountCaption = new JLabel();
		allocLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		allocCountPanel.add(allocLineCountCaption, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		allocLineCountValue = new JLabel();
		allocLineCountValue.setText("0");
		allocCountPanel.add(allocLineCountValue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaryPanel = new JPanel();
		GridBagLayout summaryLayout = new GridBagLayout();
		int[] summaryRowHeights = new int[3];
		summaryRowHeights[0] = 5;
		summaryRowHeights[2] = 5;
		summaryLayout.rowHeights = summaryRowHeights;
		// Nineteen grid columns: 5-pixel spacers at 0, 3, 6, 9, 12, 15 and 18, with a caption and
		// a value between each pair.
		int[] summaryColumnWidths = new int[19];
		summaryColumnWidths[0] = 5;
		summaryColumnWidths[3] = 5;
		summaryColumnWidths[6] = 5;
		summaryColumnWidths[9] = 5;
		summaryColumnWidths[12] = 5;
		summaryColumnWidths[15] = 5;
		summaryColumnWidths[18] = 5;
		summaryLayout.columnWidths = summaryColumnWidths;
		summaryPanel.setLayout(summaryLayout);
		allocSouthPanel.add(summaryPanel);
		cntrQtyCaption = new JLabel();
		cntrQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.CNTR_QTY"));
		summaryPanel.add(cntrQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		cntrQtyLabel = new JdbLabel();
		cntrQtyLabel.setText("0");
		summaryPanel.add(cntrQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cntrValCaption = new JLabel();
		cntrValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.CNTR_VAL"));
		summaryPanel.add(cntrValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		cntrValLabel = cntrLabel = new JdbLabel();
		cntrValLabel.setText("0");
		// JdbLabels show a column of a data set; their data sets are set in applyLoadedData once
		// the mode is known.
		cntrValLabel.setColumnName("CNTR_VAL_SUM");
		summaryPanel.add(cntrValLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		taskQtyCaption = new JLabel();
		taskQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_QTY"));
		summaryPanel.add(taskQtyCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		taskQtyLabel = new JdbLabel();
		taskQtyLabel.setText("0");
		summaryPanel.add(taskQtyLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		taskValCaption = new JLabel();
		taskValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_VAL"));
		summaryPanel.add(taskValCaption, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		// taskValLabel and taskLabel are one label; cntrValLabel and cntrLabel are another.
		taskValLabel = taskLabel = new JdbLabel();
		taskValLabel.setText("0");
		taskValLabel.setColumnName("TASK_VAL_SUM");
		summaryPanel.add(taskValLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// allocQtyCaption and allocLabel are one label; applyLoadedData switches its text between
		// box and quantity captions.
		allocQtyCaption = allocLabel = new JLabel();
		allocQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_QTY"));
		summaryPanel.add(allocQtyCaption, new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		allocQtySumLabel = new JdbLabel();
		allocQtySumLabel.setText("0");
		summaryPanel.add(allocQtySumLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		allocValCaption = new JLabel();
		allocValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_VAL"));
		summaryPanel.add(allocValCaption, new GridBagConstraints(16, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		allocValLabel = new JdbLabel();
		allocValLabel.setText("0");
		allocValLabel.setColumnName("ALLOC_VAL_SUM");
		summaryPanel.add(allocValLabel, new GridBagConstraints(17, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		summaryFillerPanel = new JPanel();
		summaryPanel.add(summaryFillerPanel, new GridBagConstraints(18, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		infoPanel = new JPanel();
		contentPanel.add(infoPanel, "South");
		GridBagLayout infoLayout = new GridBagLayout();
		infoPanel.setLayout(infoLayout);
		caInfoPanel = new CaInfoPanel();
		caInfoPanel.setVisible(false);
		pssInfoPanel = new PssInfoPanel();
		pssInfoPanel.setVisible(false);
		infoPanel.add(pssInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		infoPanel.add(caInfoPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// shieldPanel and filterPanel are one panel; applyLoadedData loads its saved conditions.
		shieldPanel = filterPanel = new DataSetFilterPanel();
		shieldPanel.setName("shieldPanel");
		infoPanel.add(shieldPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shieldPanel.setVisible(false);
		shieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD"), 0, 0, null, null));
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, "South");
	}

	/**
	 * Whether the allocations were changed since they were loaded (setBusy): save and cancel need
	 * it, refresh, shrink and check need it clear.
	 */
	private boolean isLoaded() {
		return busy2;
	}

	// Hides the document, receiving unit and stock columns when hidden is true, shows them otherwise.
	private void switchCaColumns(StorageDataSet dataSet, boolean hidden) {
		// Used for the grouped view of a single receiving unit, where those columns would repeat
		// one value.
		dataSet.getColumn("DOC_TYPE_DESC").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("JOB_DOC_TYPE_DESC").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("RCV_UNIT_NUM").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("RCV_UNIT_NAME").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("STK_ON_HAND").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("QTY_CMTD").setVisible(hidden ? 0 : 1);
		dataSet.getColumn("QTY_ACBL").setVisible(hidden ? 0 : 1);
	}
	/**
	 * Each toolbar's container at construction; at close, a bar whose parent differs has been
	 * dragged out, and its window is disposed.
	 */
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();
	/**
	 * One background worker shared by every remote action; each action sets its own worker body
	 * and hook before start, and the hooks clear themselves.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * openFrames and parentFrames hold the same list from bindParent, and the closed listener
	 * removes this frame from it.
	 */
	private ArrayList<JInternalFrame> openFrames;

	/**
	 * frameRegistry and openDocuments hold the map from bindParent: document type to the numbers
	 * open in some frame.
	 */
	private HashMap<String, ArrayList<String>> frameRegistry;

	/**
	 * allocKeys, editions and documents are the same array after bindParent; the closed listener
	 * uses it to unregister each document.
	 */
	private String[][] allocKeys;
	private boolean modified = false;
	/**
	 * Listeners return early while loading is set so bulk loads, resets and spreading skip
	 * validation and refreshes; several methods save and restore it so nested uses keep an outer
	 * value.
	 */
	private boolean loading = false;
	private ArrayList<JInternalFrame> parentFrames;
	private HashMap<String, ArrayList<String>> openDocuments;
	private String[][] documents;
	private BigDecimal unitId;
	private boolean assorted = false;

		// true means do stuffs per assortment
		// false means do stuffs per product
	private Object[][] jobRows = null;

	/**
	 * Column mode shows the quantity summary of the current allocation line next to the allocation
	 * table and the layout radios above it.
	 */
	private class ColumnModeCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			allocDtlPanel.setVisible(autoAllocCheck.isSelected());
			buttonPanel.setVisible(autoAllocCheck.isSelected());
			if (autoAllocCheck.isSelected()) {
				// The summary is rebuilt first so the panel never shows the previous line's
				// numbers.
				buildQtySummary();
				splitPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
				allocDtlPanel.setVisible(true);
				// The allocation table gets about 70 percent of the pane.
				splitPane.setDividerLocation(0.7);
			} else {
				allocDtlPanel.setVisible(false);
				splitPane.setDividerSize(0);
				splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));  // remove border
			}
			splitPane.resetToPreferredSizes();
		}
	}

	/**
	 * Showing the credit panel sends it the current task's unit at once; hiding it sends nothing.
	 */
	private class CaAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			caInfoPanel.setVisible(assistantInfoCheckBox.isSelected());
			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}
		}
	}

	/**
	 * Confirms the jobs that are in progress and then marks the jobs and the allocation rows as
	 * confirmed.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						 new ImageIcon(getClass().getClassLoader()
									   .getResource("com/jalratro/workbench/resources/buttons/confirm.png")));
			putValue("ShortDescription",
					 DataModel.getDefault().getCaption("CONFIRM"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					ArrayList alCand = new ArrayList();
					// Only jobs whose progress is PG are sent, as {JOB_DOC_TYPE, JOB_DOC_NUM}
					// pairs.
					for (int i = 0; i < jobRows.length; i++) {
						if (jobRows[i][2].equals("PG"))
							alCand.add(new Object[] {jobRows[i][0],
									   jobRows[i][1]});
					}
					// With nothing in progress no remote call is made and the worker returns null.
					if (alCand.size() == 0)
						return null;

					Object[][] candRows = (Object[][]) alCand.toArray(new Object[0][]);
					VariantHolder vh = new VariantHolder();

					// A false return is reported as a RemoteException carrying the server's
					// message.
					if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(AdmeasureUnit.class).confirmJob(candRows, vh))
						throw new RemoteException((String) vh.value);
					return jobRows;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// The hook sets each job's progress to CN, writes CN into the allocation rows
					// and recomputes which of confirm and redo are enabled.
					for (int i = 0; i < jobRows.length; i++) {
						 jobRows[i][2] = "CN";
					}
					updateProgress("CN");
					updateControls();
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Checks the jobs on the server, first validating stock when precheck is ticked, and closes
	 * the frame when the check succeeds.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						 new ImageIcon(getClass().getClassLoader()
									   .getResource("com/jalratro/workbench/resources/buttons/check.png")));
			putValue("ShortDescription",
					 DataModel.getDefault().getCaption("CHECK"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder vh = new VariantHolder();
					AdmeasureUnit admeasureUnit = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
															  .newStub(AdmeasureUnit.class);
					VariantHolder vh1 = new VariantHolder();
					// The flag starts false, so without precheck the jobs go straight to checkJob.
					vh1.value = false;
					VariantHolder vh2 = new VariantHolder();
					VariantHolder vh3 = new VariantHolder();

					String allocForm = null;
					if (validateCheckBox.isSelected()) {
						allocForm = assorted ? StockForm.ASSORTED : StockForm.BULK;
						vh2.value = new TransientRecordSet();

						if (!admeasureUnit.validateJob(jobRows, allocForm, vh1, vh3, vh2, vh))
							throw new Exception((String) vh.value);
					}

					// When validateJob leaves the flag false the jobs are checked at once and null
					// is returned; when it sets it true, the flag, the stock form and the log set
					// go to the hook for the difference dialog.
					if (!(Boolean) vh1.value) {
						if (!admeasureUnit.checkJob(jobRows, vh))
							throw new Exception((String) vh.value);
						return null;
					} else
						return new Object[] {vh3.value, allocForm, vh2.value};
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// A null result means the check already ran, so the frame is closed.
					if (result != null) {
						Object[] results = (Object[]) result;
						RecordSet rs = (RecordSet) results[2];
						// The dialog result decides: 1 runs checkJob and then closes the frame, -1
						// lowers the allocations to the logged stock with allocateRecords, and any
						// other value leaves things as they are.
						int diff = AdmeasureDifferenceDialog.show(DocumentAllocatingFrame.this,
																  new Boolean(results[0].toString()).booleanValue(),
																  results[1].toString(), rs);

						if (diff == 1) {
							// The follow-up check reuses wireWorker from inside this hook, giving
							// it a new worker body and a hook that closes the frame.
							wireWorker.setWorker(new WireWorker.Worker() {
								public Object work() throws Throwable {
									VariantHolder vh = new VariantHolder();

									if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession()))
										 .newStub(AdmeasureUnit.class)
									.checkJob(jobRows, vh))
										throw new Exception((String) vh.value);
									return null;
								}
							});
							wireWorker.setHook(new WireWorker.Hook() {
								public void hook(Object result) {
									wireWorker.setHook(null);
									fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
								}
							});
							wireWorker.start();
						} else if (diff == -1)
							allocateRecords(rs);
					} else
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Drops the unsaved edits on the client by cancelling pending edits and resetting each data
	 * set, then recomputes the view.
	 */
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						 new ImageIcon(getClass().getClassLoader()
									   .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			putValue("ShortDescription",
					 DataModel.getDefault().getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// busy lets every row through the filters and loading mutes the column and navigation
			// listeners while the sets are reset.
			busy = true;
			loading = true;
			try {
				// detachCheckBox is the spread-out box; the spread cross-tab is detached while its
				// source resets and attached again afterwards.
				if (detachCheckBox.isSelected())
					dtlAllocTdDataSet.setDataSet(null);

				astDataSet.cancel();
				astDataSet.reset();
				stockDataSet.cancel();
				stockDataSet.reset();
				allocDataSet.cancel();
				allocDataSet.reset();
				allocDtlDataSet.cancel();
				allocDtlDataSet.reset();
				// The assorted sets are reset only when open, since they may never have been
				// loaded in per-product mode.
				if (blockDocSet.isOpen()) {
					blockDocSet.cancel();
					blockDocSet.reset();
				}

				if (allocTdDataSet.isOpen()) {
					allocTdDataSet.cancel();
					allocTdDataSet.reset();
				}

				if (detachCheckBox.isSelected())
					dtlAllocTdDataSet.setDataSet(allocDataSet);
			} finally {
				busy = false;
				// The stock table is refiltered before loading is cleared, so the stock navigation
				// listeners do not start a refresh while the reset is finishing.
				stockTable.getDataSet().refilter();
				loading = false;
			}
			// Allocations are refiltered only when a filter is on; otherwise the reset rows
			// already show as they are.
			if (groupCheckBox.isSelected() || filterCheckBox.isSelected() ||
				acblOnlyCheckBox2.isSelected())
				detailTable.getDataSet().refilter();

			// Going to the current row fires navigation again, so column editability and the
			// product panel follow the reset row.
			if (detailTable.getDataSet().getRowCount() > 0)
				detailTable.getDataSet()
						.goToRow(detailTable.getDataSet().getRow());
			setBusy(false);
		}
	}

	/**
	 * Sequence sort string, "COLUMN [DESC];COLUMN [DESC]"; it holds the same parameter value as
	 * extraColumns.
	 */
	private String sortOrder;

	private boolean defaultPrecheck;

	/**
	 * KEY=VALUE pairs separated by ';', applied to the check boxes and radios at the end of
	 * applyLoadedData.
	 */
	private String allocConfig;

	private String productFields;

	/**
	 * Same string as sortOrder; applyLoadedData reads the first word of each ';' entry as a unit
	 * column to add after RCV_WAREH_NAME.
	 */
	private String extraColumns;

	/**
	 * productFields with '+' replaced by ';' plus a trailing ';', put in front of the group key
	 * lists in onGroupChanged.
	 */
	private String fieldPrefix = "";

	/**
	 * defaultReceive and parentKey hold the same value; "RCV_UNIT_ID" preselects grouping by
	 * receiving unit, any other non-empty value by warehouse.
	 */
	private String defaultReceive;

	private boolean blkSpecVisible = true;

	/**
	 * From PRODUCT_BXI_DISPLAY_MODE for SLC; "N" or "B" shows the SAT name column, and "N" also
	 * hides the per-spec quantity columns.
	 */
	private String bxiDisplayMode = "";

	boolean qtyColumnsVisible = true;

	private boolean caReversedView = false;

	/**
	 * Read in loadSettings and copied, or "" when null, into allocTarget for sales permission
	 * checks.
	 */
	private String salesPrivilegeField = "";

	/**
	 * INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD value choosing which unit internal orders are checked
	 * against.
	 */
	private String deliverMode = "";

	/**
	 * Recomputes which actions are enabled and the two line counts from the current state and the
	 * user's permissions.
	 */
	private void updateControls()
	{
		// Off the event thread nothing is done, since the actions and labels are Swing components.
		if (!SwingUtilities.isEventDispatchThread())
		{
			return;
		}

		boolean is_loaded = isLoaded();

		boolean can_cancel = isLoaded();

		VariantHolder holder = new VariantHolder();
		// Check is enabled only with no unsaved changes and the check permission for the document
		// type: IBC tasks use the internal order permission, SLC tasks the sales order one; other
		// types never enable it.
		boolean validator = !this.isLoaded() && ((masterDataSet.getString("DOC_TYPE").equals("IBC") &&
				checkOrderPermission("IBO", "INTERNAL_ORDER_CHECK", holder)) ||
		(masterDataSet.getString("DOC_TYPE").equals("SLC") &&
				checkOrderPermission("SLO", "SALES_ORDER_CHECK", holder)));

		// The column mode box is offered only per product and with a single document.
		this.autoAllocCheck.setVisible(!assorted && (editions.length == 1));

		saveAction.setEnabled(is_loaded);

		refreshAction.setEnabled(!is_loaded);

		this.cancelAction.setEnabled(can_cancel);

		this.shrinkAction.setEnabled(!this.isLoaded());

		this.checkAction.setEnabled(validator);

		boolean conf_val = (masterDataSet.getString("DOC_TYPE").equals("IBC") &&
				checkOrderPermission("IBO", "INTERNAL_ORDER_CONFIRM", holder)) ||
				(masterDataSet.getString("DOC_TYPE").equals("SLC") &&
				checkOrderPermission("SLO", "SALES_ORDER_CONFIRM", holder));
		boolean redo_val = (masterDataSet.getString("DOC_TYPE").equals("IBC") &&
				checkOrderPermission("IBO", "INTERNAL_ORDER_REDO", holder)) ||
				(masterDataSet.getString("DOC_TYPE").equals("SLC") &&
				checkOrderPermission("SLO", "SALES_ORDER_REDO", holder));
		boolean conf_enable = false;
		boolean redo_enable = false;
		// One pass over the jobs decides both buttons: confirm needs a job in PG, redo a job in
		// CN, each together with its permission; the loop ends once both are found.
		if ((this.jobRows != null) && (conf_val || redo_val))
		{
			for (int i = 0; i < this.jobRows.length; ++i)
			{
				if (conf_val && !conf_enable && this.jobRows[i][2].equals("PG"))
				{
					conf_enable = true;
				}
				else if (redo_val && !redo_enable && this.jobRows[i][2].equals("CN"))
				{
					redo_enable = true;
				}
				if (conf_enable && redo_enable)
				{
					break;
				}
			}
		}

		this.confirmAction.setEnabled(conf_enable);
		this.redoAction.setEnabled(redo_enable);

		// Hiding needs at least one allocation row.
		this.shieldAction.setEnabled(
				(this.assorted ? this.allocTdDataSet : this.allocDataSet).getRowCount() > 0);
		if(stockTable.getDataSet().isOpen())
		{
			firstCountLabel.setText(Integer.toString(stockTable.getDataSet().getRowCount()));
		}
		else
		{
			firstCountLabel.setText("0");
		}
		if(detailTable.getDataSet().isOpen())
		{
			allocLineCountValue.setText(Integer.toString(detailTable.getDataSet().getRowCount()));
		}
		else
		{
			allocLineCountValue.setText("0");
		}
	}

	/**
	 * Checks the user's permission for an operation against units taken from the current task row
	 * and from deliverId, chosen by the configured privilege field.
	 */
	private boolean checkOrderPermission(String order_type, String operation_code, VariantHolder<String> errorMsg)
	{
		// Sales orders follow allocTarget: VENDEE checks the receiving unit (Global.UNKNOWN_ID
		// when empty), WAREHOUSE the delivering unit, "VENDEE AND WAREHOUSE" both, and any other
		// value either.
		if (order_type.equals("SLO"))
		{
			// sales orders are checked against the vendee and/or the warehouse
			if (allocTarget.equals("VENDEE"))
			{
				return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg);
			}
			else if (allocTarget.equals("WAREHOUSE"))
			{
				return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
			}
			else if (allocTarget.equals("VENDEE AND WAREHOUSE"))
			{
				return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg) && SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
			}
			else  // VENDEE OR WAREHOUSE
			{
				// With || the second check runs only when the first fails, so errorMsg ends up
				// with the last failure.
				return SysUserPaHelper.validate(null, operation_code, masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("RCV_UNIT_ID"), errorMsg) || SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
			}
		}
		else
		{
			// Internal orders follow deliverMode in the same way, with the receiving warehouse of
			// the task row in place of the receiving unit.
			if (deliverMode.equals("DELIVER"))
			{
				return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg);
			}
			else if (deliverMode.equals("RECEIVER"))
			{
				return SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
			}
			else if (deliverMode.equals("DELIVER AND RECEIVER"))
			{
				return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg) && SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
			}
			else  // DELIVER OR RECEIVER
			{
				return SysUserPaHelper.validate(null, operation_code, deliverId, errorMsg) || SysUserPaHelper.validate(null, operation_code, masterDataSet.getBigDecimal("RCV_WAREH_ID"), errorMsg);
			}
		}
	}

	/**
	 * Sets the order a change is spread in while allocating by sequence (the sort order of the
	 * sequence radio): taking allocation back walks the sequence backwards, so the rows served
	 * last give theirs back first. The other allocation modes keep their order both ways.
	 */
	private void setReverseMode(boolean reverse) {
		if (!allocBySeqRadio.isSelected() || editions == null || editions.length <= 1
				|| sortOrder == null || sortOrder.length() == 0)
			return;
		// Same parsing as the sequence radio, but each descending flag is XORed with reverse:
		// "REQD_DATE;DOC_NUM DESC" with reverse true gives flags {true, false}.
		String[] ids = sortOrder.split(";");
		String[] names = new String[ids.length];
		boolean[] desc = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			String[] s = ids[i].split(" ");
			names[i] = s[0];
			desc[i] = (s.length > 1 && s[1].trim().equals("DESC")) != reverse;
		}
		(assorted ? allocTdDataSet : allocDataSet).setSort(new SortDescriptor("IDX$", names, desc,
				Locale.getDefault().toString(), 1));
	}

	/**
	 * Spreads a changed total on an aggregated row over the detail rows it stands for and returns
	 * the part that could not be placed. Callers subtract that part from a raised value, or add it
	 * back to a lowered one.
	 */
	private BigDecimal allocateRow(Variant varu, DataSet stockds)
	{
		// The column pair depends on the mode: TASK_BOX and ALLOC_BOX for assortments, TASK_QTY
		// and ALLOC_QTY per product.
		String TASK_BA_ = this.assorted ? "TASK_BOX" : "TASK_QTY";
		String ALLOC_BA_ = this.assorted ? "ALLOC_BOX" : "ALLOC_QTY";
		// dd is the change asked for: the new total minus the aggregated row's current allocation.
		BigDecimal dd = varu.getBigDecimal().subtract(stockds.getBigDecimal(ALLOC_BA_));

		try
		{
			this.syncing = true;
			StorageDataSet dds = (this.assorted ? this.allocTdDataSet : this.allocDataSet);
			// Only grouped views have detail rows behind them; outside them, or when nothing
			// changes, dd is returned as computed.
			if (this.autoLoad && dd.compareTo(BigDecimal.ZERO) != 0)
			{
				String grpField = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
				// The locate key matches the group field and DOC_TYPE, plus RCV_UNIT_ID when
				// grouping by warehouse, plus the product keys of the mode, as in ShieldAction.
				DataRow locRow = null;
				if (grpField.equals("RCV_UNIT_ID"))
				{
					if (assorted)
					{
						locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
								"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
					}
					else
					{
						locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE", "PROD_ID"});
					}
				}
				else
				{
					if (assorted)
					{
						locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
								"RCV_UNIT_ID", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
					}
					else
					{
						locRow = new DataRow(dds, new String[] {grpField, "DOC_TYPE",
								"RCV_UNIT_ID", "PROD_ID"});
					}
				}

				if (grpField.equals("RCV_WAREH_ID"))
				{
					locRow.setBigDecimal("RCV_UNIT_ID", stockds.getBigDecimal("RCV_UNIT_ID"));
				}
				locRow.setBigDecimal(grpField, stockds.isNull(grpField) ? null : stockds.getBigDecimal(grpField));
				locRow.setString("DOC_TYPE", stockds.getString("DOC_TYPE"));
				if (assorted)
				{
					locRow.setString("EGN_STR", stockds.getString("EGN_STR"));
					locRow.setBigDecimal("PROD_CLS_ID", stockds.getBigDecimal("PROD_CLS_ID"));
					locRow.setBigDecimal("COLOR_ID", stockds.getBigDecimal("COLOR_ID"));
					locRow.setString("EDITION", stockds.getString("EDITION"));
				}
				else
				{
					locRow.setBigDecimal("PROD_ID", stockds.getBigDecimal("PROD_ID"));
				}

				// In sequence mode lowering walks the rows in reverse sequence order, raising in
				// forward order.
				setReverseMode(dd.compareTo(BigDecimal.ZERO) < 0);

				// spread the change over the matching rows still in progress; dd keeps what is left
				if (dd.compareTo(BigDecimal.ZERO) < 0)
				{
					// dd is made positive and taken from rows in progress, each giving up at most
					// its own allocation. Lowering by 6 over rows holding 3 and 7 takes 3, then 3,
					// and leaves 0.
					dd = dd.negate();
					if (dds.locate(locRow, Locate.FIRST))
					{
						if (dds.getString("PROGRESS").equals("PG"))
						{
							BigDecimal x = dds.getBigDecimal(ALLOC_BA_).min(dd);
							if (x.compareTo(BigDecimal.ZERO) > 0)
							{
								dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
										.subtract(x));

								dd = dd.subtract(x);
							}
						}
						// locate runs before the dd test in the condition, so the cursor moves
						// first and the loop ends once nothing is left.
						while (dds.locate(locRow, Locate.NEXT) && dd.compareTo(BigDecimal.ZERO) > 0)
						{
							if (dds.getString("PROGRESS").equals("PG"))
							{
								BigDecimal x = dds.getBigDecimal(ALLOC_BA_).min(dd);
								if (x.compareTo(BigDecimal.ZERO) > 0)
								{
									dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
											.subtract(x));
									dd = dd.subtract(x);
								}
							}
						}
					}
				}
				else
				{
					// Raising fills each row in progress up to its task quantity. Raising by 6
					// over rows with room 2 and 2 adds 2 and 2 and returns 2; the caller then
					// stores 16 - 2 = 14 for a request from 10 to 16.
					if (dds.locate(locRow, Locate.FIRST))
					{
						if (dds.getString("PROGRESS").equals("PG"))
						{
							BigDecimal ab = dds.getBigDecimal(TASK_BA_).subtract(
									dds.getBigDecimal(ALLOC_BA_)).min(dd);
							if (ab.compareTo(BigDecimal.ZERO) > 0)
							{
								dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
										.add(ab));
								dd = dd.subtract(ab);
							}
						}
						while (dds.locate(locRow, Locate.NEXT) && dd.compareTo(BigDecimal.ZERO) > 0)
						{
							if (dds.getString("PROGRESS").equals("PG"))
							{
								BigDecimal ab = dds.getBigDecimal(TASK_BA_).subtract(
										dds.getBigDecimal(ALLOC_BA_)).min(dd);
								if (ab.compareTo(BigDecimal.ZERO) > 0)
								{
									dds.setBigDecimal(ALLOC_BA_, dds.getBigDecimal(ALLOC_BA_)
											.add(ab));
									dd = dd.subtract(ab);
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			// syncing is cleared even when a locate or write throws.
			this.syncing = false;
		}
		return dd;
	}

	/**
	 * Edition code from PRODUCT_GLOBAL_EDITION, read only for a single document per product; rows
	 * with this edition are held at zero allocation and are the only rows that can be split.
	 */
	private String blankEdition = "";

	private boolean navigating = false;  // Is moving cursor?

	/**
	 * When this text is blank, applyLoadedData hides the split button and its separator.
	 */
	private String assistText = "";

	/**
	 * Read from DOC_GLOBAL_EDITION_ENABLED for the single document's type; it must be true for the
	 * split button to stay.
	 */
	private boolean extraButtonEnabled = false;

	/**
	 * From UNIT_MULTI_ADDRESS_ENABLED, keyed "WH" or "VE"; true makes the address editor pick from
	 * the unit's stored addresses.
	 */
	private PatternedCodeTable deliveryAddrTable = null;

	/**
	 * Resolves a typed product code into the row's product columns, or clears them when the code
	 * is emptied.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			if (loading) return;

			String value = variant.getString();
			// An empty code clears each product column explicitly, leaving no product half-filled.
			if (value.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			}
			else {
				// A product just found by the keys validator is reused when its code matches;
				// otherwise ProductHelper looks the code up, and its own code is written back into
				// the edited value.
				if (cachedProduct == null ||
					!(cachedProduct.getField("PROD_CODE").getString().equals(value))) {

					VariantHolder errMessage = new VariantHolder();
					RecordSet holder = new TransientRecordSet();
					VariantHolder h = new VariantHolder();
					h.value = holder;
					if (!ProductHelper.getByNumber(value, true, DocumentAllocatingFrame.this, h,
												  errMessage)) {
						throw new Exception( (String) errMessage.value);
					}
					cachedProduct = ( (RecordSet) h.value).getRecord(0);
					variant.setString(cachedProduct.getField("PROD_CODE").getString());
				}
				// The fields are copied from the found product. cachedProduct is then cleared even
				// if a write fails, so a later edit never reuses a stale record.
				try {
					dataSet.setBigDecimal("PROD_ID",
										  cachedProduct.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID",
										  cachedProduct.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE",
									  cachedProduct.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME",
									  cachedProduct.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT",
										  cachedProduct.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID",
										  cachedProduct.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID",
									  cachedProduct.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID",
										  cachedProduct.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION",

									  cachedProduct.getField("EDITION").getString());

				}
				finally {
					cachedProduct = null;
				}
			}
		}
	}

	/**
	 * Turns the spread-out key cells (class code, color code, spec number, edition) into a
	 * PROD_CODE on the underlying set, or clears it when the class or spec is missing.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			if (row.getString("PROD_CLS_CODE").length() != 0 &&
				row.getString("SPEC_NUM").length() != 0) {
				// A missing color code is filled from COLOR_ID unless that id is the global or
				// unknown marker, so the lookup has all four keys.
				if (row.getString("COLOR_CODE").length() == 0 && !tdDataSet.isNull("COLOR_ID") &&
					tdDataSet.getBigDecimal("COLOR_ID").compareTo(Global.GLOBAL_ID) != 0 &&
					tdDataSet.getBigDecimal("COLOR_ID").compareTo(Global.UNKNOWN_ID) != 0) {
					row.setString("COLOR_CODE",
								  ColorHelper.getByColorId(tdDataSet.getBigDecimal("COLOR_ID")).getField(
							"COLOR_CODE").getString());
				}
				VariantHolder errMessage = new VariantHolder();
				RecordSet holder = new TransientRecordSet();
				VariantHolder h = new VariantHolder();
				h.value = holder;

				try {
					// The lookup is passed the spec number with a "#" in front, as the keys are
					// given to ProductHelper.getByNumber.
					if (!ProductHelper.getByNumber(
							new Object[] {
											row.getString("PROD_CLS_CODE"),
											row.getString("COLOR_CODE"),
											"#" + row.getString("SPEC_NUM"),
											row.getString("EDITION")},
													   false, null, h,
													   errMessage)) {
						throw new Exception( (String) errMessage.value);
					}
					// Writing PROD_CODE triggers the code validator, which finds this cached
					// record and fills the other product columns without a second lookup.
					cachedProduct = ( (RecordSet) h.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
													 cachedProduct.getField("PROD_CODE").getString());

				}
				catch (Exception e) {
					// Any failure is rethrown as a DataSetException carrying the original message,
					// the type the key validation path passes on.
					throw new DataSetException(e.getMessage());
				}
			}
			else {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}

	/**
	 * A double click on a task with a document number opens that document, keyed by owner id and
	 * number.
	 */
	private class DocNumMouseListerner extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 &&
				masterDataSet.getString("DOC_NUM").trim().length() > 0) {
				// In single-task mode the document opens over this frame, otherwise in the
				// workbench's work area.
				DocHelper.showByKey(Workbench.singleTask?DocumentAllocatingFrame.this:Workbench.workArea,
									masterDataSet.getString("DOC_TYPE"),
									new Object[] {
									(BigDecimal) Consumer.getDefaultConsumer().
									getEnv("OWNER_ID"), masterDataSet.getString("DOC_NUM")
				});
			}
		}

	}

	/**
	 * Keeps the derived columns and the summary in step with ALLOC_QTY and checks each new value
	 * before it is stored.
	 */
	private class DtlAllocDataSetAllocQtyColumnChangeListner extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// After a change from a null or zero quantity the row's value is cleared.
			if (oldValue.isNull() ||
				oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
				dataSet.setAssignedNull("ALLOC_VAL");
			}
			// In column mode the summary's ALLOC_QTY row for this spec gets the new quantity.
			if (autoAllocCheck.isSelected()) {
				DataRow keyValues = new DataRow(allocDtlDataSet, new String[] {"SPEC_ID", "QTY_TYPE"});
				keyValues.setBigDecimal("SPEC_ID",
										dataSet.getBigDecimal("SPEC_ID"));
				keyValues.setString("QTY_TYPE", "ALLOC_QTY");
				if (allocDtlDataSet.locate(keyValues, Locate.FIRST)) {
					allocDtlDataSet.setBigDecimal("QTY",
												  dataSet.getBigDecimal("ALLOC_QTY"));
				}
			}
		}

		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
				DataSetException {
			if (loading) return;

			// The value is rounded half up to the product's QTY_DIGIT places: 2.345 with QTY_DIGIT
			// 2 becomes 2.35.
			if (! variant.isNull())
				variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

			// Rows of the blank edition always take 0 with value 0, and none of the checks below
			// run for them.
			if (dataSet.getString("EDITION").equals(blankEdition)) {  // Is blank product?
				variant.setBigDecimal(BigDecimal.ZERO);
				dataSet.setBigDecimal("ALLOC_VAL", BigDecimal.ZERO);
				return;
			}

			// Negative quantities are refused unless the job type is listed as allowing them.
			if (!variant.isNull() && variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
				jobDocTypeCodes != null &&
				!BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null))) { // Is not back-flow?

				throw new DataSetException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"),
						0));

			}
			// More than the task quantity is refused unless the excess box is ticked.
			if (!variant.isNull() && variant.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_QTY")) > 0
					&& !acblOnlyCheckBox.isSelected()) {

				throw new DataSetException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"),
						dataSet.getBigDecimal("TASK_QTY")));

			}
			// In the grouped views the change is spread over the detail rows and the stored total
			// is corrected by what could not be placed (see allocateRow).
			if (dataSet == dtlAllocViewDataSet || dataSet == allocTdDataSet2) {
				BigDecimal extra = allocateRow(variant, dataSet);
				if (extra.compareTo(BigDecimal.ZERO) != 0)
					variant.setBigDecimal(
							(variant.getBigDecimal().
							 compareTo(dataSet.getBigDecimal("ALLOC_QTY")) > 0) ?
							(variant.getBigDecimal().subtract(extra)) :
							(variant.getBigDecimal().add(extra)));
			}
			// ALLOC_VAL is quantity times final price: 4 at 12.50 gives 50.00.
			dataSet.setBigDecimal("ALLOC_VAL",
								  variant.isNull() ? null : variant.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));

			if (editions.length > 1) {
				boolean oldLoading = loading;
				try {
					loading = true;
					// sameProdCheckBox is the spread-out box; in that view the stock row of the
					// same PROD_ID is located before its total is adjusted.
					if (sameProdCheckBox.isSelected()) {
						DataRow keyValues = new DataRow(stockDataSet, new String[] {"PROD_ID"});
						keyValues.setBigDecimal("PROD_ID",
												dataSet.getBigDecimal("PROD_ID"));
						stockDataSet.locate(keyValues, Locate.FIRST);
					}
					// A stock or detail row that nothing is allocated to yet holds no ALLOC_QTY: it
					// counts as 0.
					stockDataSet.setBigDecimal(
							"ALLOC_QTY",
							(stockDataSet.isNull("ALLOC_QTY") ? BigDecimal.ZERO : stockDataSet.getBigDecimal("ALLOC_QTY")).add((variant.isNull() ? BigDecimal.ZERO : variant.getBigDecimal()).subtract(dataSet.isNull("ALLOC_QTY") ? BigDecimal.ZERO : dataSet.getBigDecimal("ALLOC_QTY"))));
					// The stock row is posted while loading is set, so its own listeners do not
					// refresh the view in the middle of this validation.
					stockDataSet.post();

				}
				finally {
					loading = oldLoading;
				}
			}
		}
	}

	/**
	 * Follows the cursor in the flat per-product allocations: product panel, editability, summary
	 * and the split button state.
	 */
	private class DtlAllocDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			// navigating is set while the split dialog runs, and sameProdCheckBox is the
			// spread-out box; in both cases this listener does nothing.
			if (navigating || sameProdCheckBox.isSelected()) return;

			sendProductEvent();

			setAllocEditable(allocDataSet);
			if (!loading && autoAllocCheck.isSelected())
				buildQtySummary();
			updateSplitState(allocDataSet);

		}
	}

	/**
	 * Per-product allocation filter: rows of the current stock product, optionally with positive
	 * available stock, optionally passing the shield conditions.
	 */
	private class DtlAllocDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			// While busy or spread out, every row passes; the spread cross-tab has its own filter.
			if (busy || sameProdCheckBox.isSelected()) {
				rowFilterResponse.add();
				return;
			}
			boolean match = true;
			if (groupCheckBox.isSelected()) {
				match = readRow.getBigDecimal("PROD_ID").equals(stockDataSet.getBigDecimal("PROD_ID"));
			}
			if (match && acblOnlyCheckBox2.isSelected())
				match = readRow.getBigDecimal("QTY_ACBL").compareTo(BigDecimal.ZERO) > 0;
			if (match && filterCheckBox.isSelected())
				match = filterPanel.match(readRow);

			if (match) {
				rowFilterResponse.add();
			}
			else {
				rowFilterResponse.ignore();
			}
		}

	}

	/**
	 * Follows the cursor in the spread-out allocations, as the flat listener does, but without its
	 * navigating or spread checks.
	 */
	private class DtlAllocTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			sendProductEvent();
			setAllocEditable(dtlAllocTdDataSet);
			if (!loading && autoAllocCheck.isSelected())
				buildQtySummary();
			updateSplitState(dtlAllocTdDataSet);

		}
	}

	/**
	 * Spread-out allocation filter, grouping on the class, color and edition of allocTdDataSet's
	 * current row.
	 */
	private class DtlAllocTdDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
			if (busy) {
				rowFilterResponse.add();
				return;
			}
			boolean match = true;
			if (groupCheckBox.isSelected()) {
				match = readRow.getBigDecimal("PROD_CLS_ID").equals(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) &&
						readRow.getBigDecimal("COLOR_ID").equals(allocTdDataSet.getBigDecimal("COLOR_ID")) &&
						readRow.getString("EDITION").equals(allocTdDataSet.getString("EDITION"));
			}
			if (match && acblOnlyCheckBox2.isSelected()) {
				match = false;
				// Spread-out rows have one QTY_ACBL$n column per spec; a row passes if any of them
				// is positive, for example $0 = 0 and $1 = 3 passes. A row with no such column is
				// hidden.
				for (int i = 0; readRow.hasColumn("QTY_ACBL$" + i) != null; ++i) {
					match = readRow.getBigDecimal("QTY_ACBL$" + i).compareTo(BigDecimal.ZERO) > 0;
					if (match) break;
				}
			}
			if (match && filterCheckBox.isSelected())
				match = filterPanel.match(readRow);

			if (match)
				rowFilterResponse.add();
			else
				rowFilterResponse.ignore();
		}

	}

	/**
	 * Full spec implies "quantity met included", so that box is forced on and locked while full
	 * spec is ticked.
	 */
	private class FullSpecCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent itemEvent) {
			if (fullSpecCheck.isSelected())
				qtyMetCheckBox.setSelected(true);
			qtyMetCheckBox.setEnabled(!fullSpecCheck.isSelected());
		}

	}

	/**
	 * A non-empty group code turns on the grouped views (autoLoad) before the view is rebuilt.
	 */
	private class GroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent itemEvent) {
			autoLoad = groupCombo.getSelectedItem() != null &&
					!(((CodeValue)groupCombo.getSelectedItem()).code.toString().equals(""));
			onGroupChanged();
		}
	}

	/**
	 * Edits the delivery address of a task through a dialog and writes the parts into the address
	 * columns.
	 */
	private class MasterDataSetDelivAddrColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet ds, Column column) {
			String unitType = null;
			BigDecimal caomId = null;
			// The receiving warehouse wins over the receiving unit; with neither, the free address
			// editor is used.
			if (!ds.isNull("RCV_WAREH_ID")) {
				unitType = "WH";
				caomId = ds.getBigDecimal("RCV_WAREH_ID");
			}
			else if (!ds.isNull("RCV_UNIT_ID")) {
				unitType = "VE";
				caomId = ds.getBigDecimal("RCV_UNIT_ID");
			}
			boolean fixed = (unitType == null) ? false :
							BoolStr.getBoolean(deliveryAddrTable.
											   get(new String[] {unitType}, null));
			// Pairs of task column and address field, used in both directions by the dialogs.
			String mapping =
					"DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;" +
					"DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;" +
					"RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
			Variant result = new Variant();
			if (fixed) {
				HashMap _return = SysUnitAddressDialog.select(DocumentAllocatingFrame.this,
					"PSO.DELIV_ADDR", caomId);
				// A cancelled dialog returns null, and the column keeps its value.
				if (_return == null) {
					return null;
				}
				else {
					SysUnitAddressDialog.setAddress(ds, mapping, _return);
				}
			}
			else {
				HashMap _return = AddressEditor.defaultEditor.edit(DocumentAllocatingFrame.this,
					"PSO.DELIV_ADDR",
					AddressEditor.getAddress(ds, mapping));
				if (_return == null) {
					return null;
				}
				else {
					AddressEditor.setAddress(ds, mapping, _return);
				}
			}
			// The column's new value is returned as the edit result.
			result.setString(ds.getString(column.getColumnName()));
			return result;
		}

	}

	/**
	 * Validates box edits on the grouped assorted view and spreads them over the detail rows.
	 */
	private class MergedBxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
				DataSetException {
			// Only ALLOC_BOX is checked, and nothing is checked while loading.
			if (loading || !column.getColumnName().equals("ALLOC_BOX")) return;

			if (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
				jobDocTypeCodes != null &&
				!BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null)))
				throw new DataSetException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
						BigDecimal.ZERO));

			if (variant.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_BOX")) > 0
					&& !acblOnlyCheckBox.isSelected())
				throw new DataSetException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
						dataSet.getBigDecimal("TASK_BOX")));
			// Note: Must not write dataset.

			BigDecimal extra = allocateRow(variant, dataSet);
			// The stored total is corrected by what could not be placed: lowered for a raise,
			// raised for a reduction.
			if (extra.compareTo(BigDecimal.ZERO) != 0)
				variant.setBigDecimal(
						(variant.getBigDecimal().
						 compareTo(dataSet.getBigDecimal("ALLOC_BOX")) > 0) ?
						(variant.getBigDecimal().subtract(extra)) :
						(variant.getBigDecimal().add(extra)));
		}
	}

	/**
	 * Moving in the grouped assorted view only updates the product assistance panel.
	 */
	private class MergedBxiAllocTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent navigationEvent) {
			sendProductEvent();
		}
	}

	/**
	 * Runs on the worker thread when the frame opens. It reads code tables into fixed slots, read
	 * back by index in applyLoadedData, and stores configuration in fields. It reads editions, so
	 * bindParent must have run first.
	 */
	private Object loadSettings() throws Exception {
		Object[] result = new Object[12];
		result[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[1] = ColorHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("EDITION");
		result[3] = SpecHelper.getRecordSet();
		result[4] = SpecHelper.getSpecValues();
		result[5] = SpecHelper.getSpecCaptions();
		result[6] = SpecHelper.getDefaultSpecNumber();
		result[7] = SysCodeHelper.getRecordSet("SEASON");
		result[10] = SatHelper.getRecordSet();
		result[11] = SysCodeHelper.getRecordSet("DELIV_MTHD");

		caType = SysParameterHelper.getValue("PS_CA_TYPE");
		defaultPrecheck = BoolStr.getBoolean(SysParameterHelper.getValue(
				"DOCUMENT_ADMEASURE_DEFAULT_PRECHECK"));
		allocConfig = SysParameterHelper.getValue("UI_DOCUMENT_ALLOCATING");
		jobDocTypeCodes = new PatternedCodeTable(SysParameterHelper.getValue(
				"DOC_NEGATIVE_QUANTITY_ALLOWED"));
		productFields = SysParameterHelper.getValue(
				"DOCUMENT_ADMEASURE_PRODUCT_FIELDS");
		// One parameter feeds both the sequence sort and the extra unit columns.
		sortOrder = extraColumns = SysParameterHelper.getValue(
				"DOCUMENT_ADMEASURE_TASK_SORT_FIELDS");
		bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
				"SLC" }, null));
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
				"PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "SLC" }, null);
		if (bxiDisplayMode == null) {
			bxiDisplayMode = "";
		}
		caReversedView = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW")).get(
				new String[] { "SLO" }, null));
		salesPrivilegeField = SysParameterHelper.getValue(
				"SALES_DATA_PRIVILEGE_FIELD");
		// An empty target makes checkOrderPermission take its "either unit" branch.
		allocTarget = salesPrivilegeField == null ? "" : salesPrivilegeField;
		deliverMode = SysParameterHelper.getValue(
				"INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
		// The blank edition and split permission are read only for a single document per product.
		if (editions.length == 1 && !productMode) {
			blankEdition = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
			extraButtonEnabled = BoolStr.getBoolean(new PatternedCodeTable(
					SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"))
					.get(new String[] { editions[0][0] }, null));
		}
		deliveryAddrTable = new PatternedCodeTable(SysParameterHelper.getValue(
				"UNIT_MULTI_ADDRESS_ENABLED"));

		return result;
	}

	/**
	 * Replaces the rows of a target set with the rows of a source, optionally grouped by the given
	 * columns with the quantity columns summed.
	 */
	private void loadAggregatedRows(StorageDataSet source, String[] columns,
			String[] aggregateColumns, StorageDataSet storageDataSet) {
		RecordSet drs = new RecordSet();

		if (!source.isOpen()) {
			source.open();
		}

		// The source is copied into a record set, and grouping happens on that copy.
		DataSetHelper.saveToRecordSet(source, drs, true, null);

		// An empty aggregate list still groups, which gives one row per distinct key, as
		// onGroupChanged uses it for the task list.
		if (aggregateColumns != null) {
			drs = RecordSetHelper.aggregateRecordSet(drs, columns,
					aggregateColumns);
		}

		if (!storageDataSet.isOpen()) {
			storageDataSet.open();
		}

		// sourceDataSet refuses deletes, so deleting is allowed only while it is emptied.
		if (storageDataSet == sourceDataSet) {
			sourceDataSet.setEnableDelete(true);
		}

		storageDataSet.deleteAllRows();

		if (storageDataSet == sourceDataSet) {
			sourceDataSet.setEnableDelete(false);
		}

		DataSetHelper.loadFromRecordSet(storageDataSet, drs, true, null);
	}

	/**
	 * The flag behind isLoaded; the toolbar is recomputed only when it actually changes, so
	 * repeated change events cost nothing.
	 */
	private void setBusy(boolean busy) {
		if (busy2 == busy) {
			return;
		}

		busy2 = busy;

		updateControls();
	}

	/**
	 * Shows or hides the product columns of the allocation sets and binds the allocation table to
	 * the view that suits the mode, spread state and grouping.
	 */
	private void bindTables() {
		// With the stock panel on, the product columns are hidden (0) because the stock table
		// shows them.
		int visible = groupCheckBox.isSelected() ? 0 : 1;

		StorageDataSet[] columnSets;

		if (productMode) {
			if (autoLoad) {
				columnSets = new StorageDataSet[] {
						allocTdDataSet, blockDocSet, blockPcSet, batchGroupDataSet
				};
			}
			else {
				columnSets = new StorageDataSet[] {
						blockDocSet, allocTdDataSet
				};
			}
		}
		else {
			if (autoLoad) {
				columnSets = new StorageDataSet[] {
						allocDataSet, dtlAllocViewDataSet
				};
			}
			else {
				columnSets = new StorageDataSet[] {
						allocDataSet
				};
			}
		}

		for (int i = 0; i < columnSets.length; i++) {
			columnSets[i].getColumn("PROD_CLS_CODE").setVisible(visible);
			columnSets[i].getColumn("PROD_NAME").setVisible(visible);

			// Assortments toggle their QTY$ columns unless the display mode hides quantities;
			// per-product sets toggle their code, category, season and spec columns.
			if (productMode) {
				if (qtyColumnsVisible) {
					for (int j = 0; j < columnSets[i].getColumnCount(); j++) {
						if (columnSets[i].getColumn(j).getColumnName()
								.startsWith("QTY$")) {
							columnSets[i].getColumn(j).setVisible(visible);
						}
					}
				}
			}
			else {
				columnSets[i].getColumn("PROD_CODE").setVisible(visible);
				columnSets[i].getColumn("PROD_CAT_NAME").setVisible(visible);
				columnSets[i].getColumn("SEASON_DESC").setVisible(visible);
				columnSets[i].getColumn("SPEC_NAME").setVisible(visible);
			}

			columnSets[i].getColumn("COLOR_CODE").setVisible(visible);
			columnSets[i].getColumn("COLOR_NAME").setVisible(visible);
			columnSets[i].getColumn("EDITION_DESC").setVisible(visible);
		}

		// The table is unbound before its cross-tab is attached to a source, then bound to the
		// chosen view.
		detailTable.setDataSet(null);

		if (productMode) {
			if (autoLoad) {
				batchGroupDataSet.setDataSet(blockPcSet);
			}
			else {
				allocTdDataSet.setDataSet(blockDocSet);
			}

			detailTable.setDataSet(autoLoad ? batchGroupDataSet
					: allocTdDataSet);
		}
		else {
			if (consolidateCheckBox.isSelected()) {
				if (autoLoad) {
					allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
				}
				else {
					dtlAllocTdDataSet.setDataSet(allocDataSet);
				}

				detailTable.setDataSet(autoLoad ? allocTdDataSet2
						: dtlAllocTdDataSet);
			}
			else {
				detailTable.setDataSet(autoLoad ? dtlAllocViewDataSet
						: allocDataSet);
			}
		}
	}

	/**
	 * Gives the product assistance panel the units it may look at: the owner plus each distinct
	 * receiving unit of the tasks.
	 */
	private void updateUnitScope() {
		pssInfoPanel.clearUnitScope();

		BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID");
		ArrayList<BigDecimal> unitIdList = new ArrayList<BigDecimal>();
		unitIdList.add(unitId);

		// find all RCV_UNIT_ID in mastDs
		Variant variant = new Variant();

		// Each task's RCV_UNIT_ID is added once; a null unit is skipped.
		for (int i = 0; i < masterDataSet.getRowCount(); i++) {
			masterDataSet.getVariant("RCV_UNIT_ID", i, variant);

			if (!variant.isNull()
					&& unitIdList.indexOf(variant.getBigDecimal()) < 0) {
				unitIdList.add(variant.getBigDecimal());
			}
		}

		for (BigDecimal bd : unitIdList) {
			pssInfoPanel.addCompany(bd);
			pssInfoPanel.addWarehouses(bd);
		}

		pssInfoPanel.refreshUnitScope();

		// With one task, the panel also focuses on its warehouse (incoming internal documents) or
		// its receiving unit.
		if (masterDataSet.getRowCount() == 1) {
			BigDecimal unitOrWarehId = null;

			if (masterDataSet.getString("DOC_TYPE").equals("IBC")
					&& !masterDataSet.isNull("RCV_WAREH_ID")) {
				// 進倉單;
				unitOrWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
			}
			else if (!masterDataSet.isNull("RCV_UNIT_ID")) {
				unitOrWarehId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
			}

			if (unitOrWarehId != null) {
				pssInfoPanel.setUnitId(unitOrWarehId);
			}
		}
	}

	/**
	 * Rebuilds the task and allocation views for the group chosen in the combo box, and shows or
	 * hides the task list.
	 */
	private void onGroupChanged() {
		String groupType = ((CodeValue) groupCombo.getSelectedItem()).code.toString();

		if (groupType.equals("")) {
			// 明細模式;
			if (masterTable.getDataSet() != masterDataSet) {
				masterTable.setDataSet(null);
				masterTable.setDataSet(masterDataSet);
			}

			if (productMode) {
				if (detailTable.getDataSet() != allocTdDataSet) {
					detailTable.setDataSet(null);
					detailTable.setDataSet(allocTdDataSet);
				}
			}
			else {
				if (consolidateCheckBox.isSelected()) {
					if (detailTable.getDataSet() != dtlAllocTdDataSet) {
						detailTable.setDataSet(null);
						dtlAllocTdDataSet.setDataSet(allocDataSet);
						detailTable.setDataSet(dtlAllocTdDataSet);
					}
				}
				else {
					if (detailTable.getDataSet() != allocDataSet) {
						detailTable.setDataSet(null);
						dtlAllocTdDataSet.setDataSet(null);
						detailTable.setDataSet(allocDataSet);
					}
				}
			}
		}
		else {
			String[] aggregateColumns;

			if (groupType.equals("RCV_UNIT_ID")) {
				aggregateColumns = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
						"RCV_UNIT_NUM", "RCV_UNIT_NAME" };
			}
			else {
				aggregateColumns = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
						"RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID",
						"RCV_WAREH_NUM", "RCV_WAREH_NAME" };
			}

			// Grouped tasks: one row per document type and receiving unit, plus the warehouse when
			// grouping by warehouse.
			loadAggregatedRows(masterDataSet, aggregateColumns,
					new String[] { },
					sourceDataSet);

			sourceDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					groupType.equals("RCV_UNIT_ID") ? 0 : 1);
			sourceDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					groupType.equals("RCV_UNIT_ID") ? 0 : 1);

			// The per-document columns are hidden the first time the grouped task set is bound.
			String[] hiddenColumns = new String[] { "DOC_NUM", "DOC_DATE",
					"JOB_DOC_TYPE_DESC", "JOB_DOC_NUM", "REMARKS" };

			if (masterTable.getDataSet() != sourceDataSet) {
				for (int i = 0; i < hiddenColumns.length; i++) {
					sourceDataSet.getColumn(hiddenColumns[i]).setVisible(0);
				}

				masterTable.setDataSet(null);
				masterTable.setDataSet(sourceDataSet);
			}

			columnNames = null;

			if (productMode) {
				if (!qtyColumnsVisible) {
					batchGroupDataSet.setValueColumns(new String[] { "QTY=S" });
				}

				// columnNames is rebuilt for each grouped view, so the grouping keys follow the
				// current group type, unit or warehouse.
				if (columnNames == null) {
					if (groupType.equals("RCV_UNIT_ID")) {
						columnNames = fieldPrefix
								.concat(
										"DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;"
												+ "PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;"
												+ "QTY_DIGIT;SAT_ID;SAT_NUM;SAT_NAME;EGN_STR;UNIT_QTY;"
												+ "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
								.split(";");
					}
					else {
						columnNames = fieldPrefix
								.concat(
										"DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
												+ "PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;"
												+ "QTY_DIGIT;SAT_ID;SAT_NUM;SAT_NAME;EGN_STR;UNIT_QTY;"
												+ "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
								.split(";");
					}
				}

				// The grouped assorted view sums the box columns over the key columns.
				loadAggregatedRows(allocTdDataSet, columnNames, new String[] {
						"CNTR_BOX", "TASK_BOX", "ALLOC_BOX" }, batchGroupDataSet);

				blockPcSet.getColumn("RCV_WAREH_NUM").setVisible(
						groupType.equals("RCV_UNIT_ID") ? 0 : 1);
				blockPcSet.getColumn("RCV_WAREH_NAME").setVisible(
						groupType.equals("RCV_UNIT_ID") ? 0 : 1);

				// Columns that differ between the merged documents are hidden on first binding.
				if (detailTable.getDataSet() != batchGroupDataSet) {
					hiddenColumns = new String[] { "DOC_NUM", "JOB_DOC_TYPE_DESC",
							"JOB_DOC_NUM", "PROGRESS", "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL"};

					for (int i = 0; i < hiddenColumns.length; i++) {
						blockPcSet.getColumn(hiddenColumns[i]).setVisible(0);
					}

					bindTables();
				}
			}
			else {
				if (columnNames == null) {
					if (groupType.equals("RCV_UNIT_ID")) {
						columnNames = fieldPrefix
								.concat(
										"DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;"
												+ "PROD_ID;PROD_CODE;PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;"
												+ "PROD_CAT_ID;SEASON;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;SPEC_ID;"
												+ "QTY_DIGIT;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
								.split(";");
					}
					else {
						columnNames = fieldPrefix
								.concat(
										"DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
												+ "PROD_ID;PROD_CODE;PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;"
												+ "PROD_CAT_ID;SEASON;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;SPEC_ID;"
												+ "QTY_DIGIT;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
								.split(";");
					}
				}

				// The grouped per-product view sums quantities and values over the key columns.
				loadAggregatedRows(allocDataSet, columnNames, new String[] {
						"CNTR_QTY", "CNTR_VAL", "TASK_QTY", "TASK_VAL",
						"ALLOC_QTY", "ALLOC_VAL" }, dtlAllocViewDataSet);

				dtlAllocViewDataSet.getColumn("RCV_WAREH_NUM").setVisible(
						groupType.equals("RCV_UNIT_ID") ? 0 : 1);
				dtlAllocViewDataSet.getColumn("RCV_WAREH_NAME").setVisible(
						groupType.equals("RCV_UNIT_ID") ? 0 : 1);

				if (detailTable.getDataSet() != dtlAllocViewDataSet
						&& detailTable.getDataSet() != allocTdDataSet2) {
					hiddenColumns = new String[] { "DOC_NUM", "JOB_DOC_TYPE_DESC",
							"JOB_DOC_NUM", "PROGRESS", "DTL_RMK", "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL" };

					for (int i = 0; i < hiddenColumns.length; i++) {
						dtlAllocViewDataSet.getColumn(hiddenColumns[i])
								.setVisible(0);
					}

					bindTables();
				}
			}
		}

		StorageDataSet sds = productMode ? batchGroupDataSet
				: dtlAllocViewDataSet;

		// Grouping by unit with a single receiving unit: the task list (detailPanel is the same
		// panel as taskPanel) is hidden. The stock box is switched off by a click so its listener
		// runs, then locked, and the unit columns are hidden.
		if (autoLoad && groupType.equals("RCV_UNIT_ID")
				&& sourceDataSet.rowCount() == 1) {
			// 單一收貨單位;
			detailPanel.setVisible(false);

			contentSplitPane.setDividerSize(0);
			contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

			groupCheckBox.setEnabled(true);

			if (groupCheckBox.isSelected()) {
				groupCheckBox.doClick();
			}

			groupCheckBox.setEnabled(false);

			switchCaColumns(sds, true);
		}

		// In any other case a hidden task list is shown again with the stock box switched on.
		if ((!autoLoad || !groupType.equals("RCV_UNIT_ID"))
				&& !detailPanel.isVisible()) {
			// 非單一收貨單位;
			detailPanel.setVisible(true);

			contentSplitPane
					.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
			contentSplitPane.setDividerLocation(0.2);
			contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

			groupCheckBox.setEnabled(true);

			if (!groupCheckBox.isSelected()) {
				groupCheckBox.doClick();
			}
		}

		updateControls();
	}

	/**
	 * Sends the current allocation's product to the assistance panel when it is shown: PROD_ID per
	 * product, or class, color and edition.
	 */
	private void sendProductEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			DataSet dataSet = detailTable.getDataSet();

			if (!productMode && dataSet.hasColumn("PROD_ID") != null) {
				map.put("PROD_ID", detailTable.getDataSet()
						.getBigDecimal("PROD_ID"));
			}
			else {
				map.put("PROD_CLS_ID", detailTable.getDataSet().getBigDecimal(
						"PROD_CLS_ID"));
				map.put("COLOR_ID", detailTable.getDataSet().getBigDecimal(
						"COLOR_ID"));
				map.put("EDITION", detailTable.getDataSet().getString("EDITION"));
			}

			pssInfoPanel.sendEvent(map);
		}
	}

	/**
	 * Sends the owner and the current task's fiscal unit, with the credit type, to the credit
	 * panel when it is shown.
	 */
	private void sendCaEvent() {
		if (assistantInfoCheckBox.isSelected()) {
			caInfoPanel.reset();

			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			BigDecimal unitId = masterDataSet.isNull("RCV_FSCL_UNIT_ID") ? null
					: masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID");

			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("UNIT_ID", ownerId);
			map.put("CA_ID", null);
			map.put("CA_UNIT_ID", unitId);
			map.put("CA_TYPE", caType);

			caInfoPanel.sendEvent(map);
		}
	}

	/**
	 * Lets the user edit the allocation and remark only on rows whose PROGRESS is PG; an empty set
	 * is left as it is.
	 */
	private void setAllocEditable(StorageDataSet detailDataSet) {
		if (detailDataSet.getRowCount() == 0) {
			return;
		}

		boolean editable = detailDataSet.getString("PROGRESS").equals("PG");

		// In the spread view each spec's ALLOC_QTY$ column is switched; otherwise ALLOC_QTY for
		// the flat per-product set and ALLOC_BOX for the others.
		if (detailDataSet == dtlAllocTdDataSet) {
			for (int i = 0; i < dtlAllocTdDataSet.columnCount(); i++) {
				if (dtlAllocTdDataSet.getColumn(i).getColumnName().startsWith(
						"ALLOC_QTY$")) {
					detailDataSet.getColumn(
							dtlAllocTdDataSet.getColumn(i).getColumnName())
							.setEditable(editable);
				}
			}
		}
		else {
			detailDataSet.getColumn(
					detailDataSet == allocDataSet ? "ALLOC_QTY" : "ALLOC_BOX")
					.setEditable(editable);
		}

		detailDataSet.getColumn("DTL_RMK").setEditable(editable);
	}

	/**
	 * Splitting is possible only while the split button is shown and the current row has the blank
	 * edition.
	 */
	private void updateSplitState(StorageDataSet sds) {
		splitAction.setEnabled(detailButton.isVisible()
				&& sds.getString("EDITION").equals(blankEdition));
	}

	/**
	 * Runs on the event thread with loadSettings' result: fills the code tables, arranges columns
	 * for one or several documents, configures the cross-tabs, then applies the stored UI
	 * settings.
	 */
	private void applyLoadedData(Object preparedData) {
		Object[] orderedData = (Object[]) preparedData;
		DataSetHelper.loadFromRecordSet(tempDataSet, (RecordSet) orderedData[7]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) orderedData[10]);
		DataSetHelper.loadFromRecordSet(delivMthdDataSet, (RecordSet) orderedData[11]);
		String allSumExt = "";
		if (productFields != null && productFields.length() > 0)
			fieldPrefix = productFields.replace('+', ';') + ";";
		StorageDataSet ds = assorted ? blockDocSet : allocDataSet;
		// One document: document and receiver columns repeat a single value and are hidden.
		// Several: the per-row stock columns are hidden, since the stock table shows stock.
		boolean singDoc = !(editions.length > 1);
		if (singDoc) {
			ds.getColumn("DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("DOC_NUM").setVisible(0);
			ds.getColumn("JOB_DOC_TYPE_DESC").setVisible(0);
			ds.getColumn("JOB_DOC_NUM").setVisible(0);
			ds.getColumn("RCV_UNIT_ID").setVisible(0);
			ds.getColumn("RCV_UNIT_NUM").setVisible(0);
			ds.getColumn("RCV_UNIT_NAME").setVisible(0);
			ds.getColumn("RCV_WAREH_ID").setVisible(0);
			ds.getColumn("RCV_WAREH_NUM").setVisible(0);
			ds.getColumn("RCV_WAREH_NAME").setVisible(0);
		} else {
			ds.getColumn("STK_ON_HAND").setVisible(0);
			ds.getColumn("QTY_CMTD").setVisible(0);
			ds.getColumn("QTY_ACBL").setVisible(0);
		}
		// Extra unit columns are inserted right after RCV_WAREH_NAME
		if (!singDoc && extraColumns != null && extraColumns.length() > 0) {
			Column col = ds.hasColumn("RCV_WAREH_NAME");
			int columnIndex = -1;
			if (col != null)
				columnIndex = col.getOrdinal() + 1;
			ArrayList<Column> al = new ArrayList<Column>();
			al.addAll(Arrays.asList(ds.getColumns()));
			// The set is closed while its column list is replaced and reopened only if it was
			// open. Preferred ordinals are reset so the list order holds.
			boolean ds_open = ds.isOpen();
			ds.close();
			for (Column c : al) {
				c.setPreferredOrdinal(-1);
			}
			String[] extras = extraColumns.split(";");
			for (String ext : extras) {
				if (ext == null || ext.length() == 0)
					continue;
				int endix = ext.indexOf(" ");
				if (endix >= 0) {
					ext = ext.substring(0, endix);
				}
				allSumExt += ext + ';';
				Column c = new Column();
				c.setModel("SYS_UNIT." + ext);
				c.setEditable(false);
				if (ds.hasColumn(ext) == null) {
					al.add(columnIndex, c);
					columnIndex++;
				}
			}
			Column[] dsCols = al.toArray(new Column[0]);
			ds.setColumns(dsCols);
			if (ds_open)
				ds.open();
		}
		stockTable.setDataSet(assorted ? astTdDataSet : stockDataSet);
		detailTable.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		// Group options: none (""), receiving unit, receiving warehouse.
		Vector<CodeValue> option = new Vector<CodeValue>();
		option.add(new CodeValue("", ""));
		option.add(new CodeValue("RCV_UNIT_ID", DataModel.getDefault().getCaption("RCV_UNIT")));
		option.add(new CodeValue("RCV_WAREH_ID", DataModel.getDefault().getCaption("RCV_WAREH")));
		groupCombo.setModel(new DefaultComboBoxModel<CodeValue>(option));
		groupCaption.setVisible(!singDoc);
		groupCombo.setVisible(!singDoc);
		DataSetHelper.loadFromRecordSet(docTypeCodeDataSet, (RecordSet) orderedData[0]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) orderedData[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) orderedData[2]);
		DataSetHelper.loadFromRecordSet(capacitySet, (RecordSet) orderedData[3]);
		stockTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		stockTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		stockTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		stockTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		allocDtlTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		allocDtlTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		allocDtlTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		allocDtlTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		if (!assorted) {
			StringBuffer fieldsWithProperty = new StringBuffer(
					"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;"
							+ "UNIT_PRICE;DISC_RATE;FNL_PRICE;LST_PRICE;TAX_RATE;MK_UNIT_PRICE;MKT_GRD;MKT_GRD_DESC");
			// The product class columns named in productFields are added to the set; the field
			// list passed in is then used inside the cross-tab key.
			DocProductClassColumnsExtender.extend(productFields, allocDataSet, fieldsWithProperty, null);
			// The spread view is keyed by document, job, class, color, edition and spec number;
			// the SPEC_NUM values, captions and default come from SpecHelper through slots 4 to 6.
			dtlAllocTdDataSet.setKeyColumns(new String[] {
					"DOC_TYPE=DOC_TYPE_DESC",
					"DOC_NUM=",
					"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
					"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
					new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
							.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:=COLOR_ID;COLOR_NAME",
					"EDITION:=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
					"*=SPL_ENABLED;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
							+ allSumExt + "DTL_RMK;PROGRESS" });
			dtlAllocTdDataSet.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_CMTD=#S", "QTY_ACBL=#S",
					"CNTR_QTY=#S", "TASK_QTY=#S", "ALLOC_QTY=#S", "ALLOC_VAL=S" });
			dtlAllocTdDataSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY",
					"TASK_QTY", "ALLOC_QTY", "ALLOC_VAL" });
			dtlAllocTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
			dtlAllocTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
			dtlAllocTdDataSet.setExpandedKeyName("SPEC_NUM");
			dtlAllocTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			dtlAllocTdDataSet.setArrangeType(TdArrangeType.byColumn);

			altDataView.setKeyColumns(new String[] { "QTY_TYPE=QTY_TYPE_DESC", "SPEC_GRP_ID",
					"SPEC_NUM=SPEC_ID;SPEC_CODE;SPEC_NAME"
			});
			altDataView.setValueColumns(new String[] { "QTY=#S" });
			altDataView.setEnabledValueColumns(new String[] { "QTY" });
			altDataView.setExpandedKeyValues((ArrayList) orderedData[4]);
			altDataView.setExpandedKeyCaptions((HashMap) orderedData[5]);
			altDataView.setExpandedKeyName("SPEC_NUM");
			altDataView.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			altDataView.setArrangeType(TdArrangeType.byColumn);

			if (!singDoc) {
				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;PROD_CAT_NAME;SPEC_GRP_ID;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, stockDataSet, fieldsWithProperty, null);
				multiTdSet.setKeyColumns(new String[] {
						new StringBuilder(fieldsWithProperty.length() + 16)
								.append("PROD_CLS_CODE:*=").append(fieldsWithProperty.toString()).toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
				});
				multiTdSet.setValueColumns(new String[] { "STK_ON_HAND=S", "QTY_CMTD=S", "QTY_ACBL=#S", "TASK_QTY=#S",
						"ALLOC_QTY=#S" });
				multiTdSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "TASK_QTY",
						"ALLOC_QTY" });
				multiTdSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				multiTdSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				multiTdSet.setExpandedKeyName("SPEC_NUM");
				multiTdSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				multiTdSet.setArrangeType(TdArrangeType.byColumn);

				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, dtlAllocViewDataSet, fieldsWithProperty, null);
				allocTdDataSet2.setKeyColumns(new String[] {
						"DOC_TYPE=DOC_TYPE_DESC",
						"DOC_NUM=",
						"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
						"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
						new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
								.append(fieldsWithProperty.toString()).toString(),
						"COLOR_CODE:=COLOR_ID;COLOR_NAME",
						"EDITION:=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=DOC_DATE;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;DTL_RMK;PROGRESS" });
				allocTdDataSet2.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_CMTD=#S", "QTY_ACBL=#S",
						"CNTR_QTY=#S", "TASK_QTY=#S", "ALLOC_QTY=#S", "ALLOC_VAL=S" });
				allocTdDataSet2.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL",
						"CNTR_QTY", "TASK_QTY", "ALLOC_QTY", "ALLOC_VAL" });
				allocTdDataSet2.setExpandedKeyValues((ArrayList) orderedData[4]);
				allocTdDataSet2.setExpandedKeyCaptions((HashMap) orderedData[5]);
				allocTdDataSet2.setExpandedKeyName("SPEC_NUM");
				allocTdDataSet2.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				allocTdDataSet2.setArrangeType(TdArrangeType.byColumn);
			}
			// Only the quantity type caption and the quantity are shown in the summary table.
			for (int iColumn = 0; iColumn < allocDtlDataSet.columnCount(); iColumn++) {
				if (!allocDtlDataSet.getColumn(iColumn).getColumnName().equals("QTY_TYPE_DESC")
						&& !allocDtlDataSet.getColumn(iColumn).getColumnName().equals("QTY"))
					allocDtlDataSet.getColumn(iColumn).setVisible(0);
			}
		} else {
			// Per assortment the box cross-tabs are set up in the same way, keyed additionally by
			// EGN_STR.
			StringBuffer fieldsWithProperty = new StringBuffer(
					"PROD_CLS_ID;PROD_NAME;FNL_PRICE;LST_PRICE;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;MKT_GRD;MKT_GRD_DESC");
			DocProductClassColumnsExtender.extend(productFields, blockDocSet, fieldsWithProperty, null);
			if (blkSpecVisible) {
				blockDocSet.getColumn("BLK_SPEC_NUM").setVisible(1);
				blockDocSet.getColumn("BLK_SPEC_NAME").setVisible(1);
			}
			boolean bSatVisible = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
			if (bSatVisible) {
				blockDocSet.getColumn("SAT_NAME").setVisible(1);
			}
			qtyColumnsVisible = !bxiDisplayMode.equalsIgnoreCase("N");
			allocTdDataSet.setKeyColumns(new String[] {
					"DOC_TYPE=DOC_TYPE_DESC",
					"DOC_NUM=",
					"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
					"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
					new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
							.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:=COLOR_ID;COLOR_NAME",
					"EDITION:=EDITION_DESC",
					"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
					"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
					"*=RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;" + allSumExt
							+ "STK_ON_HAND;QTY_CMTD;"
							+ "QTY_ACBL;CNTR_BOX;CNTR_VAL;TASK_BOX;TASK_VAL;ALLOC_BOX;ALLOC_VAL;ALLOC_BOX_QTY;TTL_TASK_BOX;TTL_ALLOC_BOX;ALLOC_BOX_SUM;"
							+ "CNTR_BOX_SUM;TASK_BOX_SUM;DTL_RMK;PROGRESS;TASK_VAL_SUM;ALLOC_VAL_SUM;CNTR_VAL_SUM" });
			// The QTY value columns keep their "#" mark only while the display mode shows
			// quantities.
			allocTdDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
			allocTdDataSet.setEnabledValueColumns(new String[] { "QTY" });

			allocTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
			allocTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
			allocTdDataSet.setExpandedKeyName("SPEC_NUM");
			allocTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
			allocTdDataSet.setArrangeType(TdArrangeType.byColumn);

			if (!singDoc) {
				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;PROD_CAT_NAME;SPEC_GRP_ID;MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, astDataSet, fieldsWithProperty, null);
				if (bSatVisible)
					astDataSet.getColumn("SAT_NAME").setVisible(1);
				astTdDataSet.setKeyColumns(new String[] {
						new StringBuilder(fieldsWithProperty.length() + 16).append("PROD_CLS_CODE:*=")
								.append(fieldsWithProperty.toString()).toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"EDITION:#=EDITION_DESC", "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"*=STK_ON_HAND;QTY_CMTD;QTY_ACBL;TASK_BOX;ALLOC_BOX;ALLOC_BOX_QTY" });
				astTdDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
				astTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
				astTdDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				astTdDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				astTdDataSet.setExpandedKeyName("SPEC_NUM");
				astTdDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);

				fieldsWithProperty = new StringBuffer(
						"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SEASON;SEASON_DESC;PROD_CAT_ID;SPEC_GRP_ID;REQD_DATE;"
								+ "MKT_GRD;MKT_GRD_DESC");
				DocProductClassColumnsExtender.extend(productFields, blockPcSet, fieldsWithProperty, null);
				if (bSatVisible)
					blockPcSet.getColumn("SAT_NAME").setVisible(1);
				if (blkSpecVisible) {
					blockPcSet.getColumn("BLK_SPEC_NUM").setVisible(1);
					blockPcSet.getColumn("BLK_SPEC_NAME").setVisible(1);
				}
				batchGroupDataSet
						.setKeyColumns(new String[] {
								"DOC_TYPE=DOC_TYPE_DESC",
								"DOC_NUM=",
								"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
								"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
								new StringBuilder(fieldsWithProperty.length() + 15).append("PROD_CLS_CODE:=")
										.append(fieldsWithProperty.toString()).toString(),
								"COLOR_CODE:=COLOR_ID;COLOR_NAME",
								"EDITION:=EDITION_DESC",
								"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
								"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
								"*=DOC_DATE;RCV_UNIT_NUM;RCV_UNIT_ID;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL;CNTR_BOX;TASK_BOX;ALLOC_BOX;TTL_TASK_BOX;TTL_ALLOC_BOX;ALLOC_BOX_SUM;PROGRESS" });
				batchGroupDataSet.setValueColumns(new String[] { "QTY=" + (qtyColumnsVisible ? "#" : "") + "S" });
				batchGroupDataSet.setEnabledValueColumns(new String[] { "QTY" });

				batchGroupDataSet.setExpandedKeyValues((ArrayList) orderedData[4]);
				batchGroupDataSet.setExpandedKeyCaptions((HashMap) orderedData[5]);
				batchGroupDataSet.setExpandedKeyName("SPEC_NUM");
				batchGroupDataSet.setDefaultExpandedKeyValue((Variant) orderedData[6]);
				batchGroupDataSet.setArrangeType(TdArrangeType.byColumn);
			}
		}
		// The quantity type pick list takes editionDataSet's record format and gets six CODE and
		// DESCRIPTION rows, one per quantity column.
		RecordFormat recordFormat = new RecordFormat("@");
		DataSetHelper.saveMetaToRecordFormat(editionDataSet, recordFormat);
		RecordSet modeRecordSet = new RecordSet(recordFormat);
		String codeFields[] = { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY", "TASK_QTY", "ALLOC_QTY" };
		String captionFields[] = { "WAREH_STK.STK_ON_HAND", "WAREH_STK.QTY_CMTD", "WAREH_STK.QTY_ACBL",
				"ADM_UNIT.CNTR_QTY", "ADM_UNIT.TASK_QTY", "ADM_UNIT.ALLOC_QTY" };
		for (int i = 0; i < codeFields.length; i++) {
			Record record = modeRecordSet.insert(i);
			record.getField("CODE").setString(codeFields[i]);
			record.getField("DESCRIPTION").setString(DataModel.getDefault().getCaption(captionFields[i]));
			record.post();
			modeRecordSet.post();
		}
		DataSetHelper.loadFromRecordSet(allocModeSet, modeRecordSet);
		// Summary labels switch between box and quantity sums and read them from the mode's
		// allocation set.
		allocLabel.setText(DataModel.getDefault().getLabel(assorted ? "ADM_UNIT.ALLOC_BOX" : "ADM_UNIT.ALLOC_QTY"));
		allocQtySumLabel.setColumnName(assorted ? "ALLOC_BOX_SUM" : "ALLOC_QTY_SUM");
		cntrQtyLabel.setColumnName(assorted ? "CNTR_BOX_SUM" : "CNTR_QTY_SUM");
		taskQtyLabel.setColumnName(assorted ? "TASK_BOX_SUM" : "TASK_QTY_SUM");
		allocQtySumLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		taskQtyLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		cntrQtyLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		// The stock box is ticked and usable only with several documents.
		groupCheckBox.setSelected(!singDoc);
		groupCheckBox.setEnabled(!singDoc);
		// Several documents allocate by requirement or scale; a configured default group is
		// preselected, which fires the group listener.
		if (!singDoc) {
			allocByAvlRadio.setEnabled(false);
			allocByScaleRadio.setEnabled(true);
			allocByReqdRadio.setEnabled(true);
			if (this.defaultReceive != null && this.defaultReceive.length() > 0) {
				groupCombo.setSelectedIndex(defaultReceive.equals("RCV_UNIT_ID") ? 1 : 2);
			} else
				groupCombo.setSelectedIndex(0);
		} else {
			allocByAvlRadio.setEnabled(true);
			allocByReqdRadio.setEnabled(false);
			allocByScaleRadio.setEnabled(false);
		}
		// With a single document the task list is hidden and the content divider removed.
		if (editions.length <= 1) {
			detailPanel.setVisible(false);
			contentSplitPane.setDividerSize(0);
			contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		// allocConfig holds KEY=VALUE pairs separated by ';'
		for (String conf : allocConfig.split(";")) {
			String parts[] = conf.split("=");
			if (parts.length < 2)
				continue;
			if (parts[0].equals("ALLOC_MODE")) {
				// REQD clicks the requirement radio; AVL clicks "by available" when enabled and
				// falls back to requirement otherwise.
				if (parts[1].equals("REQD"))
					allocAllRadio.doClick();
				else if (parts[1].equals("AVL")) {
					if (allocByAvlRadio.isEnabled())
						allocByAvlRadio.doClick();
					else if (allocByReqdRadio.isEnabled())
						allocByReqdRadio.doClick();
				}
			} else if (parts[0].equals("QTY_ACBL_ONLY")) {
				acblOnlyCheckBox2.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("QTY_MET_INCLUDED")) {
				qtyMetCheckBox.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("FULL_SPEC")) {
				if (!assorted)
					fullSpecCheck.setSelected(BoolStr.getBoolean(parts[1]));
			} else if (parts[0].equals("VALUE")) {
				// The XOR with the current state clicks only when they differ, so the listener
				// runs once for an actual change: VALUE false while ticked clicks once.
				if (BoolStr.getBoolean(parts[1]) ^ extraCheckBox.isSelected())
					extraCheckBox.doClick();
			} else if (parts[0].equals("SPLITTED")) {
				if (!assorted && editions.length == 1)
					if (BoolStr.getBoolean(parts[1]) ^ autoAllocCheck.isSelected())
						autoAllocCheck.doClick();
			} else if (parts[0].equals("LAYOUT")) {
				if (!assorted && editions.length == 1) {
					if (parts[1].equalsIgnoreCase("V"))
						splitVerticalRadio.setSelected(true);
					else if (parts[1].equalsIgnoreCase("H"))
						horizontalLayoutRadio.setSelected(true);
				}
			} else if (parts[0].equals("PSS")) {
				if (BoolStr.getBoolean(parts[1]) ^ assistInfoCheckBox.isSelected())
					assistInfoCheckBox.doClick();
			} else if (parts[0].equals("SHIELD")) {
				if (BoolStr.getBoolean(parts[1]) ^ shieldCheckBox.isSelected()) {
					shieldCheckBox.doClick();
				}
			} else if (parts[0].equals("SPREADED")) {
				// The wanted spread state is the flag in assorted mode and false otherwise.
				if ((assorted && BoolStr.getBoolean(parts[1])) ^ spreadedCheckBox.isSelected())
					spreadedCheckBox.doClick();
			}
		}
		spreadedCheckBox.setEnabled(!assorted);
		allocValLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		cntrLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		taskLabel.setDataSet(assorted ? allocTdDataSet : allocDataSet);
		if (!this.defaultPrecheck)
			validateCheckBox.setSelected(false);
		caInfoPanel.setReversed(caReversedView);
		// The split button and the separator after it are hidden together.
		if (assistText.trim().length() == 0 || !extraButtonEnabled) {
			detailButton.setVisible(false);
			allocToolBar.getComponent(allocToolBar.getComponentIndex(detailButton) + 1).setVisible(false);
		}
		splitAction.setEnabled(false);
		// The shield panel loads conditions saved under "class path#panel name".
		filterPanel.loadConfig(assorted ? blockDocSet : allocDataSet,
				new StringBuilder(DocumentAllocatingFrame.class.getName().replace('.', '/')).append("#")
						.append(filterPanel.getName()).toString());
		filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
			@Override
			public void filter(ReadRow row) {
				// While the shield checkbox is on, each filtered row marks the frame busy when the
				// group checkbox is ticked and keeps a busy state that is already set.
				if (shieldCheckBox.isSelected())
					setBusy(isLoaded() || groupCheckBox.isSelected());
			}
		});
	}
	/**
	 * While set, every row filter in the frame lets every row through.
	 */
	private boolean busy = false;     // To prevent reentrance
	private String lastFilter = null;
	private PatternedCodeTable specCodeTable = null;
	private Object[][] specColumns = null;
	private Record currentRecord;
	private boolean readOnly;
	private String docTypeId;
	private String docId;
	private String docStatus;
	private String filterText = "";
	private String parentKey;
	/**
	 * True while a non-empty group is chosen; it selects the grouped views and the aggregated
	 * locate keys.
	 */
	private boolean autoLoad = false;

	/**
	 * Handles opening, closing and final clean-up of the frame.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosed(InternalFrameEvent e) {
			// dispose the windows of tool bars that were dragged out of their original container
			for (JToolBar bar : toolBarParents.keySet()) {
				if (bar.getParent() != toolBarParents.get(bar)) {
					Container topLevelAncestor = bar.getTopLevelAncestor();
					if (topLevelAncestor instanceof Window) {
						((Window) topLevelAncestor).dispose();
					}
				}
			}
			// The frame and its documents are removed from the shared registries.
			openFrames.remove(DocumentAllocatingFrame.this);
			for (int i = 0; i < allocKeys.length; i++) {
				frameRegistry.get(allocKeys[i][0]).remove(allocKeys[i][1]);
			}
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Events without a source are ignored.
			if (e.getSource() == null) {
				return;
			}
			// With unsaved changes the user is asked; without them the worker is interrupted and
			// the frame disposed.
			if (isLoaded()) {
				switch (JOptionPane.showConfirmDialog(DocumentAllocatingFrame.this,
						DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
						DocumentAllocatingFrame.this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					// Yes saves, No drops changes and closes, Cancel keeps the frame open; any other result,
					// such as closing the dialog, acts like Cancel.
					case JOptionPane.YES_OPTION:
						// Saving runs in the background and the frame stays open after it.
						saveAction.actionPerformed(new ActionEvent(saveAction, 0,
								(String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
						break;
					case JOptionPane.NO_OPTION:
						wireWorker.interrupt();
						DocumentAllocatingFrame.this.dispose();
						break;
					case JOptionPane.CANCEL_OPTION:
						break;
					default:
						break;
				}
			} else {
				wireWorker.interrupt();
				DocumentAllocatingFrame.this.dispose();
			}
		}

		public void internalFrameOpened(InternalFrameEvent e) {
			// The worker is attached to the frame's content; its settings load runs off the event
			// thread.
			wireWorker.attachDesktop(DocumentAllocatingFrame.this.getTitle(), 3, contentPanel,
					new Component[] {mainSplitPane});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadSettings();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					boolean succeeded = true;
					try {
						applyLoadedData(result);
					} catch (Exception ex) {
						succeeded = false;
						// 0 = error message
						JOptionPane.showMessageDialog(DocumentAllocatingFrame.this, ExceptionFormat.format(ex),
								DocumentAllocatingFrame.this.getTitle(), 0);
					}
					// If the settings cannot be applied the frame closes itself after showing the
					// error.
					if (!succeeded) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
					// The refresh is deferred with invokeLater, so it sets up and starts the
					// shared wireWorker after this hook has returned.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
									(String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
					updateControls();
				}
			});
			// A failed or cancelled settings load closes the frame too.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Brings back hidden allocation rows from the set's deleted rows.
	 */
	private class UnShieldAction extends AbstractAction {
		UnShieldAction() {
			super(DataModel.getDefault().getPopUp("RESUME"), null);
			if(!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().
						getResource("com/jalratro/workbench/resources/buttons/undo.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, java.text.MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("HIDE")));
		}

		public void actionPerformed(ActionEvent e) {
			StorageDataSet set = (assorted ? allocTdDataSet : allocDataSet);
			// Nothing is done when the set is closed, or when it has no rows and no unsaved
			// changes.
			if(!set.isOpen() || !isLoaded() && set.isEmpty()) {
				return;
			}

			DataSetView dsView = new DataSetView();
			set.getDeletedRows(dsView);

			DataRow row = new DataRow(dsView);

			dsView.first();
			for(int i = 0; i < dsView.rowCount(); i++) {
				dsView.getDataRow(row);
				// 32 = locate first
				if(!set.locate(row, Locate.FIRST)) {
					set.addRow(row);
				}
				dsView.next();
			}
			// Restoring is disabled again until the next row is deleted.
			unShieldAction.setEnabled(false);
			updateControls();
		}
	}

	/**
	 * Asks the server to check the credit balance of the selected tasks, or of the current task
	 * when none is selected.
	 */
	private class ValidateCaAction extends AbstractAction {

			public ValidateCaAction() {
				super(resourceBundle.getString("BALANCE_CHECK"), null);
					if(!Beans.isDesignTime()) {
						putValue(Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().
								getResource("com/jalratro/workbench/resources/buttons/validate.png")));
					}

					putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("BALANCE_CHECK"));
			}

			public void actionPerformed(ActionEvent e) {
				if (!wireWorker.isIdle() || masterTable.getDataSet().getRowCount() == 0) {
					return;
				}
	      
				int[] rows = null;

				if (masterTable.getSelectedRowCount() > 0) {
					rows = masterTable.getSelectedRows();
				} else {
					rows = new int[] {masterTable.getDataSet().getRow()};
				}
				// Data set events are off while the cursor moves, so the navigation listeners do
				// not react to these moves.
				masterTable.getDataSet().enableDataSetEvents(false);
				final ArrayList<Long> keys = new ArrayList<Long>();
				try {
					// Grouped tasks stand for several master rows; each is found by unit, document
					// type and, when grouping by warehouse, the receiving unit.
					if (autoLoad) {
						String field = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
						DataRow keyRow = null;
						if (field.equals("RCV_UNIT_ID")) {
							keyRow = new DataRow(masterDataSet, new String[] {field, "DOC_TYPE"});
						} else {
							keyRow = new DataRow(masterDataSet, new String[] {field, "DOC_TYPE", "RCV_UNIT_ID"});
						}
						for (int i = 0; i < rows.length; i++) {
							sourceDataSet.goToRow(rows[i]);
							if (field.equals("RCV_WAREH_ID")) {
								keyRow.setBigDecimal("RCV_UNIT_ID", sourceDataSet.getBigDecimal("RCV_UNIT_ID"));
							}
							keyRow.setBigDecimal(field, sourceDataSet.isNull(field) ? null : sourceDataSet.getBigDecimal(field));
							keyRow.setString("DOC_TYPE", sourceDataSet.getString("DOC_TYPE"));
							// 32 = locate first, 2 = locate next
							if(masterDataSet.locate(keyRow, Locate.FIRST)) {
								keys.add(masterDataSet.getInternalRow());
								while(masterDataSet.locate(keyRow, Locate.NEXT)) {
									keys.add(masterDataSet.getInternalRow());
								}
							}
						}
					} else {
						for (int i = 0; i < rows.length; i++) {
							masterDataSet.goToRow(rows[i]);
							keys.add(masterDataSet.getInternalRow());
						}
					}
				} finally {
					masterTable.getDataSet().enableDataSetEvents(true);
				}

				// The worker reads the job type and number of each collected row and sends them to
				// validateCa; a failure becomes an exception with the server's reason.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						masterTable.getDataSet().enableDataSetEvents(false);
						Object[][] beans = new Object[keys.size()][2];
						try {
							int i = 0;
							for (Long key : keys) {
								masterDataSet.goToInternalRow(key);
								beans[i][0] = masterDataSet.getString("JOB_DOC_TYPE");
								beans[i][1] = masterDataSet.getString("JOB_DOC_NUM");
								i++;
							}
						} finally {
							masterTable.getDataSet().enableDataSetEvents(true);
						}

						AdmeasureUnit admeasureUnit = new RMIProxy(Consumer.
						getDefaultConsumer().getSession()).newStub(AdmeasureUnit.class);
						com.jalratro.econnect.dataformat.VariantHolder status = new com.jalratro.econnect.dataformat.VariantHolder();
						com.jalratro.econnect.dataformat.VariantHolder reason = new com.jalratro.econnect.dataformat.VariantHolder();
	          
						if(!admeasureUnit.validateCa(beans, status, reason)) {  
							 throw new Exception((String) reason.value);
						}
						return null;
					}
				});
				wireWorker.start();
			}
		}

	/**
	 * Shows or hides the value and price columns and the value labels; the table is rebound so the
	 * change in visible columns takes effect.
	 */
	private class ValueCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			DataSet set = (assorted ? allocTdDataSet :
					(autoLoad ? dtlAllocViewDataSet : allocDataSet));
			set.getColumn("ALLOC_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);
			set.getColumn("FNL_PRICE").setVisible(extraCheckBox.isSelected() ? 1 : 0);
			set.getColumn("LST_PRICE").setVisible(extraCheckBox.isSelected() ? 1 : 0);
			set.getColumn("CNTR_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);
			set.getColumn("TASK_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);

			if(!assorted) {
				// groupingCheckBox is the spread-out box, so the rebinding keeps the current
				// spread state.
				if(groupingCheckBox.isSelected()) {
					if(autoLoad) {
						allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
						detailTable.setDataSet(null);
						detailTable.setDataSet(allocTdDataSet2);
					} else {
						dtlAllocTdDataSet.setDataSet(allocDataSet);
						detailTable.setDataSet(null);
						detailTable.setDataSet(dtlAllocTdDataSet);            
					}
				} else {
					if(autoLoad) {
						allocTdDataSet2.setDataSet(null);
						detailTable.setDataSet(null);
						detailTable.setDataSet(dtlAllocViewDataSet);
					} else {
						dtlAllocTdDataSet.setDataSet(null);
						detailTable.setDataSet(null);
						detailTable.setDataSet(allocDataSet);
					}
				}
			}
			// Going to the current row fires navigation again after the rebinding.
			if(detailTable.getDataSet().getRow() >= 0) {
				detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			}
			allocValLabel.setVisible(extraCheckBox.isSelected());
			allocValCaption.setVisible(extraCheckBox.isSelected());
			cntrLabel.setVisible(extraCheckBox.isSelected());
			cntrValCaption.setVisible(extraCheckBox.isSelected());
			taskLabel.setVisible(extraCheckBox.isSelected());
			taskValCaption.setVisible(extraCheckBox.isSelected());
		}
	}

	/**
	 * Applies the "only available quantity" box to the allocation rows and recounts them.
	 */
	private class QtyAcblOnlyCheckItemListener implements ItemListener {
	public void itemStateChanged(ItemEvent event) {
		detailTable.getDataSet().refilter();
		updateControls();
	}
	}

	/**
	 * Sends task and allocation changes to the server and accepts them locally when it answers.
	 */
	private class SaveAction extends AbstractAction {
	public SaveAction() {
		super(DataModel.getDefault().getCaption("SAVE"), null);
		if (!Beans.isDesignTime()) {
		putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
			.getResource(
				"com/jalratro/workbench/resources/buttons/save.png")));
		}
		putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
			"SAVE"));
	}

	public void actionPerformed(ActionEvent event) {
		// A save is not started while another remote job is running.
		if (!wireWorker.isIdle()) {
		return;
		}
		// Pending edits are posted first; a failed post is shown through the exception listeners
		// and ends the save.
		masterDataSet.post();
		try {
		detailTable.getDataSet().post();
		} catch (DataSetException e) {
		if (DataSetException.getExceptionListeners() != null) {
			DataSetException.getExceptionListeners().dispatch(
				new ExceptionEvent(detailTable.getDataSet(),
					detailTable, e));
		} else {
			throw e;
		}
		return;
		}
		final DeltaRecordSet masterDelta = new DeltaRecordSet();
		final DeltaRecordSet allocDelta = new DeltaRecordSet();
		final DeltaRecordSet tdDelta = new DeltaRecordSet();
		busy = true;
		loading = true;
		try {
		// With busy set the filters pass every row, so the deltas below include rows the filters
		// were hiding.
		detailTable.getDataSet().refilter();
		if (assorted) {
			loading = true;

			// merge the TD data set's changes into the allocation data set

			allocDataSet.reset();
			DataSetHelper.mergeTdDeltaToDataSet(allocTdDataSet,
				new String[] { "QTY" }, new String[] { "ALLOC_BOX" },
				allocDataSet, new String[] { "DOC_TYPE", "DOC_NUM",
					"JOB_DOC_TYPE", "JOB_DOC_NUM", "PROD_CLS_ID",
					"COLOR_ID", "SPEC_ID", "EDITION", }, new String[] {
					"PROD_ID", "PROD_CODE" },
				new String[] { "ALLOC_QTY" });
		}
		// The deltas are taken here on the event thread, so the worker sends fixed copies.
		DataSetHelper.saveToDeltaRecordSet(masterDataSet, masterDelta,
			false, false);
		DataSetHelper.saveToDeltaRecordSet(allocDataSet, allocDelta,
			false, false);
		if (assorted) {
			DataSetHelper.saveToDeltaRecordSet(allocTdDataSet,
				tdDelta, false, false);
		}
		} finally {
		loading = false;
		busy = false;
		}
		wireWorker.setHook(new WireWorker.Hook() {
		public void hook(Object result) {
			wireWorker.setHook(null);
			if (result != null) {
			DeltaRecordSet[] results = (DeltaRecordSet[]) result;
			// The hook writes back what the server returned into the allocation sets, accepts the
			// changes and clears the unsaved flag.
			DataSetHelper.backfillFromDeltaRecordSet(allocDataSet,
				results[0]);
			if (assorted) {
				DataSetHelper.backfillFromDeltaRecordSet(
					allocTdDataSet, results[1]);
			}
			}
			masterDataSet.mergeChanges(false);
			allocDataSet.mergeChanges(false);
			if (assorted) {
			allocTdDataSet.mergeChanges(false);
			}
			setBusy(false);
			if (qtyAcblOnlyCheckBox.isSelected()) {
			boolean oldLoading = loading;
			try {
				loading = true;
				stockTable.getDataSet().refilter();
			} finally {
				loading = oldLoading;
			}
			}
			if (groupCheckBox.isSelected()
				|| qtyAcblOnlyCheckBox.isSelected()
				|| acblOnlyCheckBox2.isSelected()) {
			detailTable.getDataSet().refilter();
			}
			if (detailTable.getDataSet().getRow() >= 0) {
			detailTable.getDataSet().goToRow(
				detailTable.getDataSet().getRow());
			}

		}
		});
		wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
			VariantHolder message = new VariantHolder();
			VariantHolder result = new VariantHolder();
			AdmeasureUnit unit = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(AdmeasureUnit.class);
			// Task changes are flushed first, then the allocation deltas; each failure stops the
			// save with the server's message.
			if (masterDelta.recordCount() > 0) { // save job
			if (!unit.flushJob(masterDelta.getNewRecordSet(),
				result, message)) {
				throw new Exception((String) message.value);
			}
			}

			if (allocDelta.recordCount() > 0
				|| tdDelta.recordCount() > 0) { // save
			// distributions
			if (!unit.flushJobDetail(deliverId, jobRows,
				new DeltaRecordSet[] { allocDelta, tdDelta },
				result, message)) {
				throw new Exception((String) message.value);
			}
			return result.value;
			}
			return null;
		}
		});
		wireWorker.start();
	}
	}

	/**
	 * Reopens confirmed jobs: those in CN are sent to redoJob, then jobs and rows are marked PG.
	 */
	private class RedoAction extends AbstractAction {
	RedoAction() {
		super(DataModel.getDefault().getCaption("REDO"), null);
		if (!Beans.isDesignTime()) {
		putValue(
			SMALL_ICON,
			new ImageIcon(
				getClass()
					.getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/redo.png")));
		}
		putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
			"REDO"));
	}

	public void actionPerformed(ActionEvent e) {
		wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
			ArrayList docRows = new ArrayList();
			for (int i = 0; i < jobRows.length; i++) {
			if (jobRows[i][2].equals("CN")) {
				docRows.add(new Object[] { jobRows[i][0],
					jobRows[i][1] });
			}
			}
			if (docRows.size() == 0) {
			return null;
			}
			Object[][] jobSels = (Object[][]) docRows.toArray(new Object[0][]);
			VariantHolder message = new VariantHolder();
			AdmeasureUnit unit = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(AdmeasureUnit.class);
			if (!unit.redoJob(jobSels, message)) {
			throw new RemoteException((String) message.value);
			}

			return jobRows;
		}
		});
		wireWorker.setHook(new WireWorker.Hook() {
		public void hook(Object resultRows) {
			wireWorker.setHook(null);
			wireWorker.setCorrector(null);
			wireWorker.setResumer(null);
			for (int i = 0; i < jobRows.length; i++) {
			jobRows[i][2] = "PG"; // mark every job with progress PG
			}
			updateProgress("PG");
			updateControls();
		}
		});
		wireWorker.start();
	}
	}

	/**
	 * Reloads tasks, stock and allocations for the frame's documents.
	 */
	private class RefreshAction extends AbstractAction {
	RefreshAction() {
		super(DataModel.getDefault().getCaption("REFRESH"), null);
		if (!Beans.isDesignTime()) {
		putValue(
			SMALL_ICON,
			new ImageIcon(
				getClass()
					.getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
		}
		putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
			"REFRESH"));
	}

	public void actionPerformed(ActionEvent e) {
		// The sets are emptied with loading set, so no listener reacts to the emptied rows.
		try {
		loading = true;
		blockDocSet.empty();
		masterDataSet.empty();
		allocDataSet.empty();
		allocDtlDataSet.empty();
		stockDataSet.empty();
		allocTdDataSet.empty();
		astTdDataSet.empty();
		} finally {
		loading = false;
		}

		// one AND node (DOC_TYPE, DOC_NUM) per document, joined by OR
		final ConditionTree filter = new ConditionTree();
		filter.setRoot(new ConditionJointNode("OR"));
		for (int i = 0; i < editions.length; i++) {
		ConditionJointNode jointNode = new ConditionJointNode("AND");
		filter.addChildLast(filter.getRoot(), jointNode);
		ConditionLeafNode leafNode = new ConditionLeafNode("DOC_TYPE",
			22, "=");
		leafNode.setString(editions[i][0]);
		filter.addChildLast(jointNode, leafNode);
		leafNode = new ConditionLeafNode("DOC_NUM", 22, "=");
		leafNode.setString(editions[i][1]);
		filter.addChildLast(jointNode, leafNode);
		}

		// The document filter goes to listTask; full spec goes to the stock call; "met included",
		// full spec and the requirement radio go to the detail call.
		final HashMap filterParams = new HashMap();
		filterParams.put("filter", filter);

		final HashMap fullSpecParams = new HashMap();
		fullSpecParams.put("FULL_SPEC", fullSpecCheck.isSelected());

		final HashMap detailParams = new HashMap();
		detailParams.put("QTY_MET_INCLUDED", qtyMetCheckBox.isSelected());
		detailParams.put("FULL_SPEC", fullSpecCheck.isSelected());
		detailParams.put("BY_SEQ", allocByReqdRadio.isSelected());

		wireWorker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
			VariantHolder result = new VariantHolder();
			result.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
			AdmeasureUnit unit = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(AdmeasureUnit.class);
			if (!unit.listTask(deliverId, filterParams, result, message)) {
			throw new Exception((String) message.value);
			}
			RecordSet masterRs = (RecordSet) result.value;

			// jobRows is built once, from the first records of the task list: one {JOB_DOC_TYPE,
			// JOB_DOC_NUM, PROGRESS} per document, kept across refreshes.
			if (jobRows == null) {
			jobRows = new Object[editions.length][3];
			for (int i = 0; i < editions.length; i++) {
				jobRows[i][0] = masterRs.getRecord(i).getField(
					"JOB_DOC_TYPE").getString();
				jobRows[i][1] = masterRs.getRecord(i).getField(
					"JOB_DOC_NUM").getString();
				jobRows[i][2] = masterRs.getRecord(i).getField(
					"PROGRESS").getString();
			}
			}
			RecordSet stockRs = null;
			RecordSet[] result2 = null;
			// Stock is listed only for several documents; the call fills a pair: per-product stock
			// and assorted stock.
			if (editions.length > 1) {
			result.value = new TransientRecordSet[] {
				new TransientRecordSet(),
				new TransientRecordSet() };
			if (!unit.listJobStock(deliverId, jobRows,
				fullSpecParams, null, result, message)) {
				throw new Exception((String) message.value);
			}
			result2 = (RecordSet[]) result.value;
			stockRs = result2[0];
			}

			// The detail call fills allocations, plus box allocations when assorted.
			result.value = new TransientRecordSet[] { new TransientRecordSet(),
				assorted ? new TransientRecordSet() : null };
			if (!unit.listJobDetail(deliverId, jobRows, detailParams,
				null, result, message)) {
			throw new Exception((String) message.value);
			}
			RecordSet allocRs = ((RecordSet[]) result.value)[0];
			RecordSet astRs = result2 == null ? null : result2[1];
			RecordSet allocTdRs = ((RecordSet[]) result.value)[1];

			return new RecordSet[] { masterRs, stockRs, astRs, allocRs,
				allocTdRs };
		}
		});
		wireWorker.setHook(new WireWorker.Hook() {
		public void hook(Object result) {
			wireWorker.setHook(null);
			wireWorker.setCorrector(null);
			wireWorker.setResumer(null);
			RecordSet[] resultRecord = (RecordSet[]) result;
			// The results are loaded with busy and loading set, so filters and listeners wait
			// until all sets are filled.
			busy = true;
			boolean loadingStatus = loading;
			loading = true;
			try {
			DataSetHelper.loadFromRecordSet(masterDataSet,
				resultRecord[0]);
			if (resultRecord[1] != null)
				DataSetHelper.loadFromRecordSet(stockDataSet,
					resultRecord[1]);
			if (resultRecord[2] != null)
				DataSetHelper.loadFromRecordSet(astTdDataSet,
					resultRecord[2]);
			DataSetHelper.loadFromRecordSet(allocDataSet,
				resultRecord[3]);
			// The summary set is filled from the same allocation records.
			DataSetHelper.loadFromRecordSet(allocDtlDataSet,
				resultRecord[3]);
			if (resultRecord[4] != null)
				DataSetHelper.loadFromRecordSet(allocTdDataSet,
					resultRecord[4]);
			// A chosen group is rebuilt on the new data.
			if (groupCombo.isVisible() && autoLoad) {
				onGroupChanged();
			}
			} finally {
			busy = false;
			if (qtyAcblOnlyCheckBox.isSelected())
				stockTable.getDataSet().refilter();
			loading = loadingStatus;
			}
			if (groupCheckBox.isSelected()
				|| qtyAcblOnlyCheckBox.isSelected()
				|| acblOnlyCheckBox2.isSelected()) {
			detailTable.getDataSet().refilter();
			}
			updateUnitScope();
			setBusy(false);
			updateControls();
			if (editions.length > 1
				&& stockTable.getDataSet().isOpen()
				&& stockTable.getDataSet().rowCount() > 0) {
			stockTable.getDataSet().first();
			if (caInfoPanel.isVisible()) {
				sendCaEvent();
			}
			}
			if (detailTable.getDataSet().isOpen()
				&& detailTable.getDataSet().rowCount() > 0) {
			detailTable.getDataSet().first();
			}
			// With the task list hidden and one task, the title gains "--[number]name" for a
			// receiving unit other than the owner, then ":[number]name" for the warehouse.
			if (!detailPanel.isVisible()
				&& masterDataSet.getRowCount() == 1) {
			String pageTitle = DataModel.getDefault().getCaption(
				"DOCUMENT_ALLOCATING");
			boolean first = true;
			if (!masterDataSet.isNull("RCV_UNIT_ID")
				&& masterDataSet
					.getBigDecimal("RCV_UNIT_ID")
					.compareTo(
						(BigDecimal) Consumer
							.getDefaultConsumer()
							.getEnv("OWNER_ID")) != 0) {
				pageTitle += (first ? "--" : ":") + "["
					+ masterDataSet.getString("RCV_UNIT_NUM")
					+ "]"
					+ masterDataSet.getString("RCV_UNIT_NAME");
				first = false;
			}
			if (!masterDataSet.isNull("RCV_WAREH_ID")) {
				pageTitle += (first ? "--" : ":") + "["
					+ masterDataSet.getString("RCV_WAREH_NUM")
					+ "]"
					+ masterDataSet.getString("RCV_WAREH_NAME");
				first = false;
			}
			setTitle(pageTitle);
			}
		}
		});
		wireWorker.start();
	}
	}
	/**
	 * Group key columns built by onGroupChanged, reused by refreshView and AllocAction when the
	 * grouped views are refilled.
	 */
	private String[] columnNames = null;

	private String allocTarget = "";

	private boolean bulkBxiEnabled = true;
	private boolean firstShow = true;
	private String sortColumn = "";
	boolean showDetail = true;
	private boolean filtered = false;
	private String prodFilter = "";
	private String colorFilter = "";
	private String editionFilter = "";
	private boolean caValidated = false;
	private boolean shieldChanged = false;
	private PatternedCodeTable progressCodeTable = null;

	// Writes the given progress caption into every allocation row.
	private void updateProgress(String progressCaption) {
		// With busy set every row is visible, so the loop below reaches rows the filters hide.
		busy = true;
		try {
			detailTable.getDataSet().refilter();
		} finally {
			busy = false;
		}
		StorageDataSet ds = (assorted ? allocTdDataSet : allocDataSet);
		ds.first();
		while (ds.inBounds()) {
			ds.setString("PROGRESS", progressCaption);
			ds.post();
			ds.next();
		}
		// The progress writes marked the frame as changed; they only copy the server state, so the
		// flag is cleared again.
		setBusy(false);
		detailTable.getDataSet().refilter();
		// Going to the current row re-runs navigation, so editability follows the new progress.
		if (assorted)
			allocTdDataSet.goToRow(allocTdDataSet.getRow());
		else {
			allocDataSet.goToRow(allocDataSet.getRow());
		}
	}

	/**
	 * Builds the frame; bindParent must be called before it is shown.
	 */
	public DocumentAllocatingFrame() {
		setBounds(0, 0, 720, 540);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		addInternalFrameListener(new ThisInternalFrameListener());

		// Remember the original parent container of each tool bar
		ArrayList<Component> asList = new ArrayList<Component>();
		// Each toolbar's container at this point is recorded to recognise floated toolbars at
		// close.
		ContainerHelper.listComponents(getRootPane(), asList, JToolBar.class);
		for (Component c : asList) {
			toolBarParents.put((JToolBar) c, c.getParent());
		}

		// Deleting a row enables restoring; editing marks the frame changed unless a load is
		// running.
		allocDataSet.addEditListener(new EditAdapter() {
			public void deleted(DataSet dataSet) {
				unShieldAction.setEnabled(true);
			}

			public void modifying(DataSet dataSet) {
				if (loading) return;
				setBusy(true);
			}
		});
		// Any data change marks the frame changed, loading or not; the loaders clear the mark with
		// setBusy(false) afterwards.
		allocDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent e) {
				setBusy(true);
			}
		});
		allocTdDataSet.addEditListener(new EditAdapter() {
			public void deleted(DataSet dataSet) {
				unShieldAction.setEnabled(true);
			}

			public void modifying(DataSet dataSet) {
				if (loading) return;
				setBusy(true);
			}
		});
		allocTdDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent e) {
				setBusy(true);
			}
		});
	}

	/**
	 * Connects the frame to the desktop's frame list and document registry, stores the documents
	 * and unit, and shows the frame, which starts the settings load.
	 */
	public void bindParent(ArrayList<JInternalFrame> frames, HashMap<String, ArrayList<String>> docMap, Record record,
			String[][] docs, String parentKey, boolean assorted) {
		openFrames = parentFrames = frames;
		frameRegistry = openDocuments = docMap;
		allocKeys = editions = documents = docs;
		defaultReceive = this.parentKey = parentKey;
		// The record's UNIT_ID becomes both deliverId and unitId.
		deliverId = unitId = record.getField("UNIT_ID").getNumber();
		this.assorted = assorted;
		pssInfoPanel.setDetailVisible(assorted || detailCheck.isSelected());
		// In assorted mode the spread-out box (nonAssortedCheck is the same box) is unticked and
		// locked.
		if (assorted) {
			nonAssortedCheck.setSelected(false);
		}
		nonAssortedCheck.setEnabled(!assorted);
		frames.add(this);
		// Register the documents handled by this frame
		for (int i = 0; i < docs.length; i++) {
			docMap.get(docs[i][0]).add(docs[i][1]);
		}
		Workbench.workArea.add(this);
		show();
	}

	/**
	 * Fills the quantity summary with the six quantity types of the current allocation line, or
	 * with their per-spec values in the spread view.
	 */
	private void buildQtySummary() {
		qtyTypeSet.empty();
		// Nothing is built during loads or with no allocation rows; the summary is left empty.
		if (loading || detailTable.getDataSet().getRowCount() <= 0) 
			return;
		loading = true;
		try {
			final String[] TD_TYPE = { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY", "TASK_QTY", "ALLOC_QTY" };
			// detailCheck is the spread-out box; unspread, each type gets one row with the line's
			// value.
			if (!detailCheck.isSelected()) {
				for (int i = 0; i < TD_TYPE.length; i++) {
					qtyTypeSet.insertRow(false);
					qtyTypeSet.setString("QTY_TYPE", TD_TYPE[i]);
					qtyTypeSet.setString("SPEC_GRP_ID", allocDataSet.getString("SPEC_GRP_ID"));
					qtyTypeSet.setBigDecimal("SPEC_ID", allocDataSet.getBigDecimal("SPEC_ID"));
					qtyTypeSet.setBigDecimal("QTY", allocDataSet.getBigDecimal(TD_TYPE[i]));
					qtyTypeSet.post();
				}
			} else {
				if (altDataView.getDataSet() == null){ 
					altDataView.setDataSet(qtyTypeSet);
				}
				for (int i = 0; i < TD_TYPE.length; i++) {
					altDataView.insertRow(false);
					altDataView.setString("QTY_TYPE", TD_TYPE[i]);
					altDataView.setString("SPEC_GRP_ID", allocDataSet.getString("SPEC_GRP_ID"));
					// Copy the per-spec columns of this quantity type, skipping the totals
					for (int j = 0; j < dtlAllocTdDataSet.getColumnCount(); j++) {
						String columnNmme = dtlAllocTdDataSet.getColumn(j).getColumnName();
						if (columnNmme.startsWith(TD_TYPE[i] + "$") && !columnNmme.endsWith("$SUM")) {
							altDataView.setBigDecimal(columnNmme.replaceFirst(TD_TYPE[i], "QTY"),
									dtlAllocTdDataSet.getBigDecimal(columnNmme));
						}
					}
					altDataView.post();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			loading = false;
		}
	}

	/**
	 * Removes duplicate rows, sorts the allocations by DOC_NUM (descending when withEdb is true)
	 * and goes to the first row.
	 */
	private void sortByDocNum(boolean withEdb) {
		loading = true;
		try {
			if (assorted) {
				allocTdDataSet.deleteDuplicates();
				allocTdDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "DOC_NUM" }, new boolean[] { withEdb },
						Locale.getDefault().toString(),
						1));
				if (!allocTdDataSet.isOpen())
					allocTdDataSet.open();
				allocTdDataSet.first();
			} else {
				allocDataSet.deleteDuplicates();
				allocDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "DOC_NUM" }, new boolean[] { withEdb },
						Locale.getDefault().toString(),
						1));
				if (!allocDataSet.isOpen())
					allocDataSet.open();
				allocDataSet.first();
			}
		} finally {
			loading = false;
		}
	}

	// Caps the allocated quantities of matching rows by the available quantity of each record.
	private void allocateRecords(RecordSet allocSet) {
		// Each record gives an available quantity, used up by the matching allocation rows in
		// order. Available 10 over rows with 6, 7 and 3: 6 is kept, 7 becomes 4, 3 becomes 0.
		StorageDataSet ds = (assorted ? allocTdDataSet : allocDataSet);
		String aCol = (assorted ? "ALLOC_BOX" : "ALLOC_QTY");
		ArrayList<String> ia = new ArrayList<String>();
		// Rows are matched by class, color and edition (plus EGN_STR for boxes) when assorted or
		// spread, otherwise by PROD_ID.
		if (assorted || detailCheck.isSelected()) {
			ia.add("PROD_CLS_ID");
			ia.add("COLOR_ID");
			ia.add("EDITION");
			if (assorted)
				ia.add("EGN_STR");
		} else
			ia.add("PROD_ID");
		String[] cols = ia.toArray(new String[0]);
		DataRow keyRow = new DataRow(ds, cols);
		String editon = null;
		for (int i = 0; i < allocSet.recordCount(); i++) {
			BigDecimal allocSum = BigDecimal.ZERO;
			Record rec = allocSet.getRecord(i);
			BigDecimal toAlloc = rec.getField("QTY_ACBL").getNumber();
			for (int j = 0; j < cols.length; j++) {
				if (cols[j].equals("EGN_STR") || cols[j].equals("EDITION")) {
					keyRow.setString(cols[j], rec.getField(cols[j]).getString());
				} else
					keyRow.setBigDecimal(cols[j], rec.getField(cols[j]).getNumber());
			}
			// 32: locate first match, 2: locate next match
			if (ds.locate(keyRow, Locate.FIRST)) {
				BigDecimal toStore; 
				if (toAlloc.compareTo(ds.getBigDecimal(aCol)) < 0) {
					toStore = (toAlloc.compareTo(BigDecimal.ZERO) > 0 ? toAlloc : BigDecimal.ZERO);
					ds.setBigDecimal(aCol, toStore);
				} else
					toStore = ds.getBigDecimal(aCol);
				toAlloc = toAlloc.subtract(toStore);
				while (ds.locate(keyRow, Locate.NEXT)) {
					if (toAlloc.compareTo(ds.getBigDecimal(aCol)) < 0) {
						toStore = (toAlloc.compareTo(BigDecimal.ZERO) > 0 ? toAlloc : BigDecimal.ZERO);
						ds.setBigDecimal(aCol, toStore);
					} else
						toStore = ds.getBigDecimal(aCol);
					toAlloc = toAlloc.subtract(toStore);
				}
			}
		}
		// Going to the current row re-runs navigation after the changes.
		ds.goToRow(ds.getLongRow());
		updateControls();
	}

	/**
	 * Refilters allocations for the current stock row, refills the grouped view and the summary,
	 * and goes to the first allocation row.
	 */
	private void refreshView(boolean reGather) {
		if (loading)
			return;
		if (reGather) {
			// Re-gathering the stock filter runs with loading set, so the stock navigation
			// listener does not call back into this method.
			boolean lsd = loading;
			try {
				loading = true;
				stockTable.getDataSet().refilter();
			} finally {
				loading = lsd;
			}
		}
		detailTable.getDataSet().refilter();
		if (autoLoad) {
			if (assorted)
				loadAggregatedRows(allocTdDataSet, columnNames,
						new String[] { "CNTR_BOX", "TASK_BOX", "ALLOC_BOX" }, batchGroupDataSet);
			else
				loadAggregatedRows(allocDataSet, columnNames, new String[] { "CNTR_QTY", "CNTR_VAL", "TASK_QTY",
						"TASK_VAL", "ALLOC_QTY", "ALLOC_VAL" }, dtlAllocViewDataSet);
		}
		if (detailTable.getDataSet().isOpen() && detailTable.getDataSet().rowCount() > 0) {
			if (!detailTable.getDataSet().atFirst())
				detailTable.getDataSet().first();
		}
		if (autoAllocCheck.isSelected())
			buildQtySummary();
		updateControls();
	}

	/**
	 * Fills allocations automatically from task quantities, available stock or shares of it,
	 * depending on the chosen radio.
	 */
	private class AllocAction extends AbstractAction
	{
		AllocAction()
		{
			super(DataModel.getDefault().getPopUp("ALLOCATE"), null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon",
					new ImageIcon(this.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/allocate.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption("ALLOCATE"));
		}

		public void actionPerformed(ActionEvent e)
		{
			StorageDataSet dtlds = (assorted ? allocTdDataSet : allocDataSet);
			StorageDataSet stockds = (assorted ? astTdDataSet : stockDataSet);
			String TASK_BA_ = (assorted ? "TASK_BOX" : "TASK_QTY");
			String ALLOC_BA_ = (assorted ? "ALLOC_BOX" : "ALLOC_QTY");
			String TTL_TASK_ = (assorted ? "TTL_TASK_BOX" : "TTL_TASK_QTY");

			// With several documents, each stock row is visited. Moving it fires its navigation
			// listener, which refilters the allocations, so the inner loop walks the rows the
			// filters show for it.
			if (editions.length > 1)
			{
				BigDecimal sum_req_scale;
				BigDecimal sum_avl_val;
				BigDecimal sum_ttl_task;
				// autoSortCheck is the spread-out box; when spread, it is switched off during
				// allocating and ticked again afterwards.
				boolean needsave = (!assorted && autoSortCheck.isSelected());

				try
				{
					if (needsave)
					{
						autoSortCheck.doClick();
					}

					stockds.first();
					for (int row = 0; row < stockds.rowCount(); row++)
					{
						sum_avl_val = stockds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);
						sum_req_scale = stockds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);
						// TTL_TASK_QTY or TTL_TASK_BOX of the current allocation row is the total
						// that scale shares are taken from.
						sum_ttl_task = dtlds.getBigDecimal(TTL_TASK_).max(BigDecimal.ZERO);

						for (dtlds.first(); dtlds.inBounds(); dtlds.next())
						{
							BigDecimal d = dtlds.getBigDecimal(TASK_BA_).max(BigDecimal.ZERO);

							if (allocAllRadio.isSelected())
							{
								dtlds.setBigDecimal(ALLOC_BA_, d);
							}
							else if (allocByReqdRadio.isSelected())
							{
								d = d.min(sum_avl_val);
								dtlds.setBigDecimal(ALLOC_BA_, d);
								sum_avl_val = sum_avl_val.subtract(d);
							}
							else if (allocByScaleRadio.isSelected())
							{
								// Scale: share = task / total at 4 decimals, times available,
								// rounded to a whole number, capped by task and by what is left.
								// Available 10, total 15: task 6 gets 4, task 9 gets 6.
								BigDecimal s = sum_ttl_task.compareTo(BigDecimal.ZERO) <= 0
									? BigDecimal.ZERO : d.divide(sum_ttl_task, 4, BigDecimal.ROUND_HALF_UP);
								BigDecimal dec = sum_req_scale.multiply(s)
									.setScale(0, BigDecimal.ROUND_HALF_UP);
								d = d.min(dec).min(sum_avl_val);
								dtlds.setBigDecimal(ALLOC_BA_, d);
								sum_avl_val = sum_avl_val.subtract(d);
							}
						}
						stockds.next();
					}

					// Grouped views are refilled from the new allocations.
					if (autoLoad)
					{
						if (assorted)
						{
							loadAggregatedRows(allocTdDataSet, columnNames,
									new String[] {"CNTR_BOX", "TASK_BOX", "ALLOC_BOX"}, batchGroupDataSet);
						}
						else
						{
							loadAggregatedRows(allocDataSet, columnNames,
									new String[] {"CNTR_QTY", "CNTR_VAL", "TASK_QTY", "TASK_VAL",
											"ALLOC_QTY", "ALLOC_VAL"}, dtlAllocViewDataSet);
						}
					}
				}
				finally
				{
					if (needsave)
					{
						autoSortCheck.setSelected(true);
					}
				}
			}
			else
			{
				boolean needsave = (!assorted && autoSortCheck.isSelected());

				try
				{
					if (needsave)
					{
						autoSortCheck.doClick();
					}

					for (dtlds.first(); dtlds.inBounds(); dtlds.next())
					{
						// Single document: the first branch gives each row its non-negative task
						// quantity; "by available" caps it by the row's own QTY_ACBL, so task 8
						// with 5 available gets 5.
						BigDecimal d = dtlds.getBigDecimal(TASK_BA_).max(BigDecimal.ZERO);
						BigDecimal ac = dtlds.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);

						if (allocAllRadio.isSelected())
						{
							dtlds.setBigDecimal(ALLOC_BA_, d);
						}
						else if (allocByAvlRadio.isSelected())
						{
							if (d.compareTo(ac) > 0)
							{
								dtlds.setBigDecimal(ALLOC_BA_, ac);
							}
							else
							{
								dtlds.setBigDecimal(ALLOC_BA_, d);
							}
						}

						dtlds.post();
					}
				}
				finally
				{
					if (needsave)
					{
						autoSortCheck.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Top-bottom layout of the allocation and summary tables, allocation getting 70 percent.
	 */
	private class AllocSplittedVerticalRadioItemAction implements ItemListener
	{
		public void itemStateChanged (ItemEvent evt)
		{
			if(splitVerticalRadio.isSelected())
			{
				splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
				splitPane.setDividerLocation(0.7);
				splitPane.resetToPreferredSizes();
			}
		}
	}

	/**
	 * Left-right layout of the allocation and summary tables, allocation getting 70 percent.
	 */
	private class AllocSplittedHorizontalRadioItemAction implements ItemListener
	{
		public void itemStateChanged (ItemEvent evt)
		{
			if(horizontalLayoutRadio.isSelected())
			{
				splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT );
				splitPane.setDividerLocation(0.7);
				splitPane.resetToPreferredSizes();
			}
		}
	}
}
