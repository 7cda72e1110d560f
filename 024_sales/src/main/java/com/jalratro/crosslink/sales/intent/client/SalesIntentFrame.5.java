package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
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

public class SalesIntentFrame
	extends MasterDetailFrame {

	private JdbTable bxiTable;

	private TableScrollPane tableScrollPane;

	private JPanel bxiPanel;

	private JdbLabel dataLabel;

	private TdDataSet bxiTdDataSet;

	private JPanel extraPanel;

	private JLabel infoLabel;

	private boolean bindVendeeToSatBxi = false;

	private boolean bindVendeeToFreeBxi = false;

	private boolean satIdOptional = true;

	private String assortedStockUnitUnbinding = null;

	private boolean autoEditing = false;

	private BigDecimal ownerId =
	(BigDecimal)Consumer
	.getDefaultConsumer()
	.getEnv("OWNER_ID");

	private Record record = null;

	private String priceEditingColumn = null;

	private String amountEditingColumn = null;

	private class ConfirmAction
		extends AbstractAction {
		ConfirmAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("CONFIRM"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(confirmAction);
		}
	}

	private class RedoAction
		extends AbstractAction {
		RedoAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("REDO"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(redoAction);
		}
	}

	private class CheckAction
		extends AbstractAction {
		CheckAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("CHECK"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(checkAction);
		}
	}

	private class UncheckAction
		extends AbstractAction {
		UncheckAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("UNCHECK"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(uncheckAction);
		}
	}

	private class SuspendAction
		extends AbstractAction {
		SuspendAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("SUSPEND"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(suspendAction);
		}
	}

	private class ResumeAction
		extends AbstractAction {
		ResumeAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("RESUME"),
				  null);
		}

		public void actionPerformed(ActionEvent e) {
			runIntentAction(resumeAction);
		}
	}

	private class AbolishAction
		extends AbstractAction {
		AbolishAction() {
			super(DataModel
				  .getDefault()
				  .getCaption("ABOLISH"),
				  null);
		}

		/**
		 * 0 = yes/no option, 3 = question message; 0 = yes. Abolish runs only after an explicit
		 * yes.
		 */
		public void actionPerformed(ActionEvent e) {
			// 0 = yes/no option, 3 = question message; 0 = yes
			if (JOptionPane
				.showConfirmDialog(SalesIntentFrame.this,
								   MessageFormat
								   .format(DataModel
										   .getDefault()
										   .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
										   DataModel
										   .getDefault()
										   .getCaption("SLI")),
								   getTitle(),
								   0,
								   3) !=
				0) {

				return;
			}

			runIntentAction(abolishAction);
		}
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
								  ReadRow savedRow)
		throws Exception {
		if (dataSet == detailDataSet) {
			if (row
				.getString("PROD_CODE")
				.length() ==
				0) {
				// Each required-column check first switches to the tab holding the table, so the
				// error can focus the offending cell.
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane
						.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("PROD_CODE"),
												  detailTable);
			}
			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane
						.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("UNIT_PRICE"),
												  detailTable);
			}
			if (row.isNull("TAX_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane
						.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("TAX_RATE"),
												  detailTable);
			}
			if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane
						.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("QTY"),
												  detailTable);
			}
			if (row.isNull("LINE_NUM")) {
				// New rows are numbered after the dataset's MAX_LINE_NUM, e.g. a maximum of 4
				// gives 5. ROW_NUM below follows the same rule.
				row
					.setBigDecimal("LINE_NUM",
								   dataSet
								   .getBigDecimal("MAX_LINE_NUM")
								   .add(new BigDecimal(1)));
			}
			if (row.isNull("ROW_NUM")) {
				row
					.setBigDecimal("ROW_NUM",
								   dataSet
								   .getBigDecimal("MAX_ROW_NUM")
								   .add(BigDecimal.ONE));
			}

			DocChecker
				.validatePrice(row,
							   null);
		}

		if (dataSet == bxiTdDataSet) {
			if (row
				.getString("PROD_CLS_CODE")
				.length() ==
				0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("PROD_CLS_CODE"),
												  bxiTable);
			}
			if (row.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("COLOR_CODE"),
												  bxiTable);
			}
			if (row.isNull("UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				// This error is raised against detailTable even though the row belongs to
				// bxiTable; the same holds for DISC_RATE below.
				throw new ColumnRequiredException(row
												  .getColumn("UNIT_PRICE"),
												  detailTable);
			}
			if (row.isNull("DISC_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("DISC_RATE"),
												  detailTable);
			}
			if (row.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("BOX"),
												  bxiTable);
			}
			if (row.isNull("TAX_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("TAX_RATE"),
												  bxiTable);
			}
			// SAT_ID is checked but the error names SAT_NUM, which is the column shown in the
			// table.
			if (!satIdOptional) {
				if (!row.isNull("SAT_ID")) {
					;
				} else {
					if (detailPane.getSelectedComponent() != bxiPanel) {
						detailPane
							.setSelectedComponent(bxiPanel);
					}
					throw new ColumnRequiredException(row
													  .getColumn("SAT_NUM"), //Yes, it's SAT_NUM
													  bxiTable);
				}
			}

			String egnStr = row.getString("EGN_STR");
			// With no SAT_ID the eigen string is rebuilt from the row's spec quantities; otherwise
			// the stored one is used with its owner stripped. An empty result means no quantities
			// were entered.
			String bareEigenStr =
			row.isNull("SAT_ID") ?
			SpecHelper
			.calculateEigenString(row,
								  "SPEC_GRP_ID",
								  "QTY") :
			SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

			if (bareEigenStr.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane
						.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
												  .getColumn("EGN_STR"),
												  bxiTable);
			}

			// UNIT_QTY takes the QTY$SUM total so checkFreeBxi below sees the assortment's full
			// quantity.
			row
				.setBigDecimal("UNIT_QTY",
							   row.getBigDecimal("QTY$SUM"));

			if (row
				.isNull("BLK_SPEC_ID")) {
				BigDecimal ownerId =
				SpecHelper.getEigenStringOwner(egnStr);

				// An owner already in the string is kept unless unbinding is "Y"-like. With "S" it
				// is kept only when it differs from this client's OWNER_ID, so a string owned by
				// this client is freed.
				if (ownerId != null &&
					(assortedStockUnitUnbinding == null ||
					 assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
					 (assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
					  ownerId.compareTo(this.ownerId) !=
					  0))) {
					bareEigenStr =
					SpecHelper
					.bindEigenStringOwner(bareEigenStr,
										  ownerId);
				} else if (row
						   .isNull("SAT_ID")) {
					SpecHelper
						.checkFreeBxi(row
									  .getBigDecimal("UNIT_QTY"));

					if (bindVendeeToFreeBxi) {
						bareEigenStr =
						SpecHelper
						.bindEigenStringOwner(bareEigenStr,
											  masterDataSet
											  .getBigDecimal("VENDEE_ID"));
					}
				} else if (bindVendeeToSatBxi) {
					bareEigenStr =
					SpecHelper
					.bindEigenStringOwner(bareEigenStr,
										  masterDataSet
										  .getBigDecimal("VENDEE_ID"));
				}

				row
					.setString("EGN_STR",
							   bareEigenStr);
			}

			DocChecker
				.validatePrice(row,
							   null);
		}
	}

	/**
	 * Works in both directions: UNIT_PRICE * DISC_RATE gives FNL_PRICE, or FNL_PRICE / UNIT_PRICE
	 * gives DISC_RATE. For example 100 and 0.8 give 80, and 80 entered over 100 gives 0.8.
	 */
	private void recalculatePrice(Column column) {
		//(UNIT_PRICE, DISC_RATE) <-> FNL_PRICE

		if (this.priceEditingColumn != null) {
			return;
		}

		this
			.priceEditingColumn = column.getColumnName();

		try {
			DataSet dataSet =
			column.getDataSet();

			if (this.priceEditingColumn
				.equals("UNIT_PRICE") ||
				this.priceEditingColumn
				.equals("DISC_RATE")) {
				if (dataSet
					.isNull("UNIT_PRICE") ||
					dataSet
					.isNull("DISC_RATE")) {
					dataSet
						.setAssignedNull("FNL_PRICE");
				} else {
					dataSet
						.setBigDecimal("FNL_PRICE",
									   new BigDecimal(dataSet
													  .getBigDecimal("UNIT_PRICE")
													  .doubleValue() *
													  dataSet.getBigDecimal("DISC_RATE")
													  .doubleValue()));
				}
			}

			if (this.priceEditingColumn
				.equals("FNL_PRICE")) {
				if (dataSet
					.isNull("FNL_PRICE")) {
					dataSet
						.setAssignedNull("UNIT_PRICE");
					dataSet
						.setAssignedNull("DISC_RATE");
				} else if (dataSet
						   .isNull("UNIT_PRICE") ||
						   dataSet
						   .getBigDecimal("UNIT_PRICE")
						   .doubleValue() ==
						   0.0) {
					dataSet
						.setBigDecimal("UNIT_PRICE",
									   dataSet
									   .getBigDecimal("FNL_PRICE"));
					dataSet
						.setBigDecimal("DISC_RATE",
									   new BigDecimal(1));
				} else {
					dataSet
						.setBigDecimal("DISC_RATE",
									   new BigDecimal(dataSet
													  .getBigDecimal("FNL_PRICE")
													  .doubleValue() /
													  dataSet.getBigDecimal("UNIT_PRICE")
													  .doubleValue()));
				}
			}
		} finally {
			this.priceEditingColumn = null;
		}
	}

	/**
	 * Amounts are derived in order, so TAX uses VAL as just set. The arithmetic runs in double, so
	 * results can carry binary rounding digits.
	 */
	private void recalculateAmounts(Column column) {
		//QTY, FNL_PRICE -> VAL
		//QTY, TAX_RATE, FNL_PRICE -> TAX
		//TAX, VAL -> TAX_RATE
		//QTY, MK_UNIT_PRICE -> MKV

		if (this.amountEditingColumn != null) {
			return;
		}

		DataSet dataSet =
		column.getDataSet();

		// With no QTY every amount is cleared and the guard is never set.
		if (dataSet
			.isNull("QTY")) {
			dataSet
				.setAssignedNull("VAL");
			dataSet
				.setAssignedNull("TAX");
			dataSet
				.setAssignedNull("MKV");

			return;
		}

		try {
			this.amountEditingColumn =
			column.getColumnName();

			if (this.amountEditingColumn
				.equals("QTY") ||
				this.amountEditingColumn
				.equals("FNL_PRICE")) {
				if (dataSet
					.isNull("FNL_PRICE")) {
					dataSet
						.setAssignedNull("VAL");
				} else {
					dataSet
						.setBigDecimal("VAL",
									   new BigDecimal(dataSet
													  .getBigDecimal("FNL_PRICE")
													  .doubleValue() *
													  dataSet.getBigDecimal("QTY")
													  .doubleValue()));
				}
			}

			if (this.amountEditingColumn
				.equals("QTY") ||
				this.amountEditingColumn
				.equals("TAX_RATE") ||
				this.amountEditingColumn
				.equals("FNL_PRICE")) {
				if (dataSet
					.isNull("TAX_RATE") ||
					dataSet
					.isNull("FNL_PRICE")) {
					dataSet
						.setAssignedNull("TAX");
				} else {
					// VAL is treated as tax-inclusive, so TAX = VAL / (1 + rate) * rate. For
					// example VAL 117 at rate 0.17 gives TAX 17.
					dataSet
						.setBigDecimal("TAX",
									   new BigDecimal(dataSet
													  .getBigDecimal("VAL")
													  .doubleValue() /
													  (1.0 +
													   dataSet.getBigDecimal("TAX_RATE")
													   .doubleValue()) *
													  dataSet.getBigDecimal("TAX_RATE")
													  .doubleValue()));
				}
			}

			if (this.amountEditingColumn
				.equals("TAX")) {
				// This is the inverse of the TAX formula: rate = TAX / (VAL - TAX), e.g. 17 / 100
				// = 0.17.
				dataSet
					.setBigDecimal("TAX_RATE",
								   new BigDecimal(dataSet
												  .getBigDecimal("TAX")
												  .doubleValue() /
												  dataSet.getBigDecimal("VAL")
												  .subtract(dataSet.getBigDecimal("TAX"))
												  .doubleValue()));
			}

			if (this.amountEditingColumn
				.equals("QTY") ||
				this.amountEditingColumn
				.equals("MK_UNIT_PRICE")) {
				if (dataSet
					.isNull("MK_UNIT_PRICE")) {
					dataSet
						.setAssignedNull("MKV");
				} else {
					dataSet
						.setBigDecimal("MKV",
									   new BigDecimal(dataSet
													  .getBigDecimal("MK_UNIT_PRICE")
													  .doubleValue() *
													  dataSet.getBigDecimal("QTY")
													  .doubleValue()));
				}
			}
		} finally {
			this.amountEditingColumn = null;
		}
	}

	private void clearRequiredDates(Column requiredControlColumn) {
		DataSet dataSet = requiredControlColumn.getDataSet();

		// With RQD_CTRL "SG" the required date is kept on the master, so every detail and bxi row
		// date is cleared. Events are disabled to avoid per-row handlers. With "PD" the master
		// date is cleared instead.
		if (dataSet
			.getString("RQD_CTRL")
			.equals("SG")) {
			detailDataSet.enableDataSetEvents(false);

			try {
				detailDataSet.first();

				while (detailDataSet.inBounds()) {
					detailDataSet
						.setAssignedNull("REQD_DATE");
					detailDataSet.next();
				}
			} finally {
				detailDataSet
					.enableDataSetEvents(true);
			}

			bxiTdDataSet.enableDataSetEvents(false);

			try {
				bxiTdDataSet.first();

				while (bxiTdDataSet.inBounds()) {
					bxiTdDataSet
						.setAssignedNull("REQD_DATE");
					bxiTdDataSet.next();
				}
			} finally {
				bxiTdDataSet
					.enableDataSetEvents(true);
			}
		} else if (dataSet
				   .getString("RQD_CTRL")
				   .equals("PD")) {
			dataSet
				.setAssignedNull("REQD_DATE");
		}
	}

	private boolean confirmAndClearDetail(String propname) {
		if (detailDataSet.getRowCount() > 0 ||
			bxiTdDataSet.getRowCount() > 0) {
			if (JOptionPane
				.showConfirmDialog(this,
								   MessageFormat
								   .format(DataModel
										   .getDefault()
										   .getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
										   propname),
								   getTitle(),
								   0,
								   3) !=
				0) {

				return false;
			}

			// The flag is saved and turned off so the row deletions below are not treated as user
			// edits, and restored in finally even if a delete throws.
			boolean autoEditing = this.autoEditing;

			this.autoEditing = false;

			try {
				detailDataSet.deleteAllRows();
				bxiTdDataSet.deleteAllRows();
			} finally {
				this.autoEditing = autoEditing;
			}
		}

		return true;
	}

	private void runIntentAction(Action abstractAction) {
		final Action action =
		abstractAction;

		final int[] selectedRows =
		listTable.getSelectedRows();

		// The current master row is remembered by internal row id, not by position, so the cursor
		// can be put back after the loop moves it across the selection.
		final long masterInternalRow =
		masterDataSet.getInternalRow();

		// The per-row array is built only when more than one list row is selected; null means a
		// single call on the current master row.
		final long[] selectedInternalRows =
		selectedRows.length > 1 ? new long[selectedRows.length] : null;

		worker
			.setWorker(new WireWorker.Worker() {
			public Object work()
				throws Throwable {
				String name = "";

				if (action instanceof ConfirmAction) {
					name = "confirm";
				} else if (action instanceof RedoAction) {
					name = "redo";
				} else if (action instanceof CheckAction) {
					name = "check";
				} else if (action instanceof UncheckAction) {
					name = "uncheck";
				} else if (action instanceof SuspendAction) {
					name = "suspend";
				} else if (action instanceof ResumeAction) {
					name = "resume";
				} else if (action instanceof AbolishAction) {
					name = "abolish";
				}

				// The server method is looked up by name with the signature (Object,
				// VariantHolder, VariantHolder). An action not matched above leaves the name
				// empty, and getMethod then throws NoSuchMethodException.
				Method method =
				SalesIntent.class
				.getMethod(name,
						   new Class[] {
						   Object.class,
						   VariantHolder.class,
						   VariantHolder.class});

				VariantHolder messageHolder =
				new VariantHolder();

				VariantHolder entityHolder =
				new VariantHolder();

				SalesIntent salesIntent =
				(SalesIntent)new RMIProxy(Consumer
										  .getDefaultConsumer()
										  .getSession())
				.newStub(SalesIntent.class);

				if (selectedInternalRows != null) {
					// masterLoading is raised and dataset events are off while the cursor walks
					// the selection, so moving rows does not fire the frame's row-change handling.
					// Both are restored in finally.
					boolean masterLoading =
					SalesIntentFrame.this.masterLoading;

					SalesIntentFrame.this.masterLoading =
					true;

					masterDataSet
						.enableDataSetEvents(false);

					Object[] entityHolderArray =
					new Object[selectedInternalRows.length];

					try {
						for (int i = 0; i < selectedInternalRows.length; ++i) {
							masterDataSet
								.goToRow(selectedRows[i]);
							// The internal row id is captured per selected row so the hook can
							// return to the same record even if list positions shift after the
							// call.
							selectedInternalRows[i] = masterDataSet.getInternalRow();

							// A fresh holder value is set before each call because the server
							// fills it in. Reusing the previous row's arrays would mix results
							// between rows.
							entityHolder.value = new RecordSet[] {
								new TransientRecordSet(), null, null};

							if (((Boolean)method.invoke(salesIntent,
														new Object[] {
														buildKey(),
														entityHolder,
														messageHolder}))
								.
								booleanValue()) {
								entityHolderArray[i] = entityHolder.value;
							} else {
								// One failed row stops the whole loop. Rows already processed on
								// the server stay processed, but no results are returned to the
								// hook.
								throw new RemoteException((String)messageHolder.
									value);
							}
						}
					} finally {
						masterDataSet
							.goToInternalRow(masterInternalRow);
						SalesIntentFrame.this.masterLoading =
						masterLoading;
						masterDataSet
							.enableDataSetEvents(true);
					}

					return entityHolderArray;
				} else {
					entityHolder.value =
					new RecordSet[] {
					new TransientRecordSet(),
					null, null};

					if (!((Boolean)method.invoke(salesIntent,
												 new Object[] {
												 buildKey(),
												 entityHolder,
												 messageHolder}))
						.
						booleanValue()) {
						throw new RemoteException((String)messageHolder
												  .value);
					}

					return entityHolder.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object worked) {
				// The hook removes itself first so it runs only for this action and is not reused
				// by the next worker run.
				worker.setHook(null);

				if (selectedInternalRows != null) {
					boolean masterLoading =
					SalesIntentFrame.this.masterLoading;

					SalesIntentFrame.this.masterLoading =
					true;

					masterDataSet
						.enableDataSetEvents(false);

					try {
						for (int i = 0; i < selectedInternalRows.length; ++i) {
							masterDataSet
								.goToInternalRow(selectedInternalRows[i]);
							// worked is the Object[] built in work(), one RecordSet[] per selected
							// row, in the same order as selectedInternalRows.
							loadEntity((RecordSet[])((Object[])worked)[i]);
						}
					} finally {
						masterDataSet
							.goToInternalRow(masterInternalRow);
						SalesIntentFrame.this.masterLoading =
						masterLoading;
						masterDataSet
							.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[])worked);
				}

				showStatus();
			}
		});

		worker.start();
	}
}
