package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
	private JPanel bottomPanel;

	private JPanel actionPanel;

	private JdbTable bxiJdbTable;

	private TableScrollPane bxiTableScrollPane;

	private JPanel alternatePanel;

	private TdDataSet lineDataSet;

	private JLabel statusLabel;

	private boolean bindOwnerWhenSat = false;

	private boolean bindOwnerWhenFree = false;

	private boolean qtyEditable = true;

	private String filterKey = null;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
	    "OWNER_ID");

	private String selectedLineKey = null;

	private JPanel contentPanel;

	private class RedoAction extends AbstractAction

	{
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction

	{
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction

	{
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction

	{
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction

	{
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	private class ConfirmAction extends AbstractAction

	{
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(confirmAction);
		}
	}

	private class AbolishAction extends AbstractAction

	{
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(
			    PurchaseOrderFrame.this,
			    MessageFormat.format(
			        DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
			        DataModel.getDefault().getCaption("PUO")),
			    getTitle(), 0,
			    3) != 0)
				return;

			runOrderAction(abolishAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction

	{
		CompleteReceiveAction() {
			super(MessageFormat.format(
			    DataModel.getDefault().getCaption("FINISH_ACTION"),
			    DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(completeReceiveAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction

	{
		RestartReceiveAction() {
			super(MessageFormat.format(
			    DataModel.getDefault().getCaption("RESTART_ACTION"),
			    DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	/**
	 * Checks required columns before a row is posted. On a missing value it switches to the tab
	 * holding the offending table and throws ColumnRequiredException so that cell can be focused.
	 * Checks run in order, and only the first missing column is reported.
	 */
	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
	                              ReadRow oldRow) throws Exception {
		if (dataSet == detailDataSet) {
			if (row.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
				    detailTable);
			}

			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
				    detailTable);
			}

			if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
			}

			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
				    detailTable);
			}

			if (row.isNull("FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("FNL_PRICE"),
				    detailTable);
			}

			if (row.isNull("TAX_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
				    detailTable);
			}

			if (row.isNull("VAL")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("VAL"), detailTable);
			}

			if (row.isNull("TAX")) {
				if (detailPane.getSelectedComponent() != detailPanel)
					detailPane.setSelectedComponent(detailPanel);

				throw new ColumnRequiredException(row.getColumn("TAX"), detailTable);
			}

			// New detail rows are numbered one past the data set's MAX_LINE_NUM and MAX_ROW_NUM,
			// for example 7 gives 8.
			if (row.isNull("LINE_NUM"))
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
				    .add(new BigDecimal(1)));

			if (row.isNull("ROW_NUM"))
				row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
				    .add(BigDecimal.ONE));

			DocChecker.validatePrice(row, null);
		}
		else if (dataSet == lineDataSet) {
			if (row.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
				    bxiJdbTable);
			}

			if (row.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
				    bxiJdbTable);
			}

			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
				    detailTable);
			}

			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
				    detailTable);
			}

			if (row.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("BOX"), bxiJdbTable);
			}

			if (row.isNull("TAX_RATE")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("TAX_RATE"), bxiJdbTable);
			}

			if (!qtyEditable && row.isNull("SAT_ID")) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
				    bxiJdbTable);
			}

			String eigenString = row.getString("EGN_STR");
			// With no SAT_ID, the size string is built from the per-spec QTY columns. Otherwise
			// the stored EGN_STR is used with its owner removed. An empty result means no quantity
			// was entered, and it is reported on EGN_STR.
			String boxes = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(
			    row, "SPEC_GRP_ID", "QTY")
			    : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
			if (boxes.length() == 0) {
				if (detailPane.getSelectedComponent() != alternatePanel)
					detailPane.setSelectedComponent(alternatePanel);

				throw new ColumnRequiredException(row.getColumn("EGN_STR"),
				    bxiJdbTable);
			}

			// UNIT_QTY takes the summed quantity before checkFreeBxi reads it.
			row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
			// Owner binding is only applied when BLK_SPEC_ID is null. The owner already in the
			// string wins when filterKey is null, "N", or "S" with a different owner. Otherwise
			// the current OWNER_ID is bound, depending on the free or SAT flags.
			if (row.isNull("BLK_SPEC_ID")) {
				BigDecimal ownerId = SpecHelper.getEigenStringOwner(eigenString);
				if (ownerId != null
				    && (filterKey == null
				        || filterKey.equalsIgnoreCase("N")
				        || filterKey.equalsIgnoreCase("S")
				        && ownerId.compareTo(this.ownerId) != 0))
					boxes = SpecHelper.bindEigenStringOwner(boxes, ownerId);
				else if (row.isNull("SAT_ID")) {
					SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

					if (bindOwnerWhenFree)
						boxes = SpecHelper.bindEigenStringOwner(boxes, this.ownerId);
				}
				else if (bindOwnerWhenSat)
					boxes = SpecHelper.bindEigenStringOwner(boxes, this.ownerId);

				row.setString("EGN_STR", boxes);
			}

			checkBxiInDoc(row.getString("PROD_CLS_CODE"), row
			    .getBigDecimal("COLOR_ID"), row.getString("EDITION"), boxes);

			// Alternate lines get a fresh LINE_NUM whenever the row is new, even if one was
			// already set.
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
				    .add(BigDecimal.ONE));

			DocChecker.validatePrice(row, null);
		}
	}

	private void syncPriceColumns(Column col) {
		// Setting a price column here fires the column-change handler again. A non-null
		// selectedLineKey marks that a sync is already running, so the nested call returns instead
		// of recalculating in a loop. It is reset in finally so an exception cannot leave syncing
		// disabled.
		if (selectedLineKey != null) // Detect reentrance
			return;

		selectedLineKey = col.getColumnName();
		try {
			DataSet dataSet = col.getDataSet();
			// FNL_PRICE = UNIT_PRICE * DISC_RATE, computed in double, for example 80 * 0.9 = 72.
			// If either input is null, FNL_PRICE becomes null.
			if (selectedLineKey.equals("UNIT_PRICE")
			    || selectedLineKey.equals("DISC_RATE")) {
				if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE"))
					dataSet.setAssignedNull("FNL_PRICE");
				else
					dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet
					    .getBigDecimal("UNIT_PRICE").doubleValue()
					    * dataSet.getBigDecimal("DISC_RATE").doubleValue()));
			}

			if (selectedLineKey.equals("FNL_PRICE")) {
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				}
				else if (dataSet.isNull("UNIT_PRICE")
				    || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == (double) 0) {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
				else
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet
					    .getBigDecimal("FNL_PRICE").doubleValue()
					    / dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
			}
		}
		finally {
			selectedLineKey = null;
		}
	}

	/**
	 * Recomputes the line amounts when QTY, FNL_PRICE, TAX_RATE or MK_UNIT_PRICE changes. A null
	 * QTY clears all three amounts before anything else is checked.
	 */
	private void recalcAmounts(Column col) {
		DataSet dataSet = col.getDataSet();
		String columnName = col.getColumnName();
		if (dataSet.isNull("QTY")) {
			dataSet.setAssignedNull("VAL");
			dataSet.setAssignedNull("TAX");
			dataSet.setAssignedNull("MKV");
			return;
		}

		if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
			if (dataSet.isNull("FNL_PRICE"))
				dataSet.setAssignedNull("VAL");
			else
				dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
				    "FNL_PRICE").doubleValue()
				    * dataSet.getBigDecimal("QTY").doubleValue()));
		}

		if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
		    || columnName.equals("FNL_PRICE")) {
			// TAX is taken out of a tax-inclusive VAL: VAL / (1 + rate) * rate. For example, VAL
			// 113 with rate 0.13 gives 13. This reads VAL, so VAL must be updated before this
			// block.
			if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE"))
				dataSet.setAssignedNull("TAX");
			else
				dataSet.setBigDecimal("TAX", new BigDecimal(dataSet.getBigDecimal("VAL")
				    .doubleValue()
				    / (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue())
				    * dataSet.getBigDecimal("TAX_RATE").doubleValue()));
		}

		if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
			if (dataSet.isNull("MK_UNIT_PRICE"))
				dataSet.setAssignedNull("MKV");
			else
				dataSet.setBigDecimal("MKV", new BigDecimal(dataSet.getBigDecimal(
				    "MK_UNIT_PRICE").doubleValue()
				    * dataSet.getBigDecimal("QTY").doubleValue()));
		}
	}

	/**
	 * Runs one workflow transition on the server for the selected orders and reloads them. With
	 * more than one table row selected, each row is sent separately, in selection order. Any
	 * failure aborts the rest with a RemoteException carrying the server message. Rows already
	 * processed are then not reloaded, because the hook only gets a result on success.
	 */
	private void runOrderAction(final Action action) {
		final int[] masterRows = listTable.getSelectedRows();
		final long row = masterDataSet.getInternalRow();
		// rows stays null for a single selection, and both work() and hook() use that null to pick
		// the single-order path. When it is not null it is filled inside work() with the internal
		// row ids, so hook() can revisit the same records after the table is refreshed.
		final long[] rows = (masterRows.length > 1) ? new long[masterRows.length]
		    : null;
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof CompleteReceiveAction)
					methodName = "completeReceive";
				else if (action instanceof RestartReceiveAction)
					methodName = "restartReceive";

				// The remote method name comes from the action's class. Every transition must
				// exist on PurchaseOrder with the signature (Object, VariantHolder, VariantHolder)
				// and return a Boolean. Otherwise getMethod throws NoSuchMethodException, as it
				// also does for an unmatched action whose name stays "".
				Method method = PurchaseOrder.class.getMethod(methodName,
				    new Class[]{Object.class, VariantHolder.class, VariantHolder.class});
				PurchaseOrder stub = (PurchaseOrder) new RMIProxy(Consumer
				    .getDefaultConsumer().getSession())
				    .newStub(PurchaseOrder.class);
				VariantHolder messageHolder = new VariantHolder();
				VariantHolder recordSetsHolder = new VariantHolder();
				if (rows != null) {
					// Data-set events are off and masterLoading is set while rows are visited.
					// That way moving the cursor does not trigger the detail reloads and listeners
					// that a user navigation would. The finally block restores the cursor to the
					// original row and the previous loading flag even on failure.
					boolean oldLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] result = new Object[rows.length];
					try {
						for (int i = 0; i < rows.length; i++) {
							masterDataSet.goToRow(masterRows[i]);
							rows[i] = masterDataSet.getInternalRow();
							// A fresh three-slot array is passed for every call, with only slot 0
							// prepared. This keeps one order's returned record sets from leaking
							// into the next call's holder. result[i] keeps the array the server
							// filled.
							recordSetsHolder.value = new TransientRecordSet[3];
							((TransientRecordSet[]) recordSetsHolder.value)[0] = new TransientRecordSet();
							if (!((Boolean) method.invoke(stub, new Object[]{
							    buildKey(), recordSetsHolder, messageHolder})).booleanValue())
								throw new RemoteException((String) messageHolder.value);

							result[i] = recordSetsHolder.value;
						}

						return result;
					}
					finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}

				recordSetsHolder.value = new TransientRecordSet[3];
				((TransientRecordSet[]) recordSetsHolder.value)[0] = new TransientRecordSet();
				if (!((Boolean) method.invoke(stub, new Object[]{buildKey(),
				    recordSetsHolder, messageHolder})).booleanValue())
					throw new RemoteException((String) messageHolder.value);

				return recordSetsHolder.value;
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself first so the shared worker does not rerun this reload on
				// a later job that sets no hook of its own.
				worker.setHook(null);
				if (rows != null) {
					boolean oldLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rows.length; i++) {
							// Each result is loaded while the cursor sits on the row it belongs
							// to. The order matches rows[], which was filled in the same order in
							// work().
							masterDataSet.goToInternalRow(rows[i]);
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					}
					finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = oldLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else
					loadEntity((RecordSet[]) result);

				showStatus();
			}
		});
		worker.start();
	}
}
