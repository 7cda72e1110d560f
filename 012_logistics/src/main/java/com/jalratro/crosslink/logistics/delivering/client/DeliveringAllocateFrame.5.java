package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameEvent;

public class DeliveringAllocateFrame extends
FunctionFrame {
	private JMenuItem allocateMenuItem;

	private JdbTable allocTable;

	private JCheckBox autoAllocCheckBox;

	private JdbTable resultTable;

	private JLabel infoLabel;

	private StorageDataSet masterDataSet;

	private StorageDataSet allocDataSet;

	private TdDataSet allocDetailDataSet;

	private StorageDataSet detailDataSet;

	private TdDataSet boxDataSet;

	private StorageDataSet destinationDataSet;

	private TdDataSet destinationGroupDataSet;

	private StorageDataSet bxiAllocRcvDataSet;

	private TdDataSet bxiAllocRcvTdDataSet;

	private StorageDataSet allocDataSet2;

	private TdDataSet clsColorDataSet;

	private StorageDataSet boxAllocDataSet;

	private TdDataSet boxAllocDetailDataSet;

	private boolean modified = false;

	private boolean updating = false;

	private RecordSet batchRecords;

	private String warehNum = null;

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(DeliveringAllocateFrame.class
			.getPackage().getName()
			+ ".Res");

	private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();

	private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench" +
								"/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class DeliverAllocateAction extends AbstractAction {
		DeliverAllocateAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench" +
								"/resources/buttons/allocate.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("ALLOCATE"));
		}

		public void actionPerformed(ActionEvent e) {
			long[] rows;
			// Selected rows are turned into internal row ids first, because allocating moves the
			// cursor and changes row positions.
			if (allocTable.getSelectedRowCount() > 1) {
				int[] selectedRows = allocTable.getSelectedRows();
				rows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					allocTable.getDataSet().goToRow(selectedRows[i]);
					rows[i] = allocTable.getDataSet().getInternalRow();
				}
			} else {
				rows = new long[] {
					allocTable.getDataSet().getInternalRow()
				};
			}

			// Set while allocating so the column-change and delete listeners ignore the edits made
			// here.
			updating = true;
			try {
				for (long row : rows) {
					if (allocTable.getDataSet().getInternalRow() != row) {
						allocTable.getDataSet().goToInternalRow(row);
					}

					allocateBox();
				}
			} finally {
				updating = false;
			}

			// Moves to the current row again so that dependent views refresh after the batch of
			// changes.
			allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
			modified = true;
			updateControlStates();
		}
	}

	// Allocates the batch stock to the current row(s) of the allocation table,
	// by quantity for product rows and by boxes for box rows.
	private void allocateBox() {
		// Any manual allocation switches automatic allocation off first.
		if (autoAllocCheckBox.isSelected()) {
			autoAllocCheckBox.doClick();
		}

		if (allocTable.getDataSet() == allocDataSet || allocTable.getDataSet()
			== allocDetailDataSet) {

			// Insertion and ALLOC_QTY editing are enabled only for the duration of this method;
			// the finally block turns them off again even if allocation throws.
			allocDataSet2.setEnableInsert(true);
			clsColorDataSet.setEnableInsert(true);
			allocDataSet.getColumn("ALLOC_QTY").setEditable(true);
			try {
				long[] srcTable;
				// With the product table on screen only its current row is allocated; with the
				// detail table, every product row that matches the current detail row is
				// allocated.
				if (allocTable.getDataSet() == allocDataSet) {
					srcTable = new long[] {
						allocDataSet.getInternalRow()
					};
				} else {
					srcTable = findMatchingRows();
				}

				DataRow keyAlloc = new DataRow(allocDataSet2, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID"
				});

				// Each product row is allocated on its own from the same batch records, so stock
				// taken by earlier rows is already recorded in allocDataSet2 and is not given out
				// twice.
				for (long row : srcTable) {
					if (allocDataSet.getInternalRow() != row) {
						allocDataSet.goToInternalRow(row);
					}

					BigDecimal needAllocQuantity = allocDataSet
						.getBigDecimal("DELIV_QTY").subtract(allocDataSet.getBigDecimal
							("ALLOC_QTY"));
					if (batchRecords != null) {
						for (int i = 0; i < batchRecords.recordCount(); i++) {
							Record batchRecord = batchRecords.getRecord(i);
							if (batchRecord.getField("PROD_ID").getNumber()
								.compareTo(allocDataSet.getBigDecimal("PROD_ID")) != 0) {

								continue;
							}

							// Checked after the product match, so a filled row stops at the first
							// matching batch record instead of scanning further.
							if (needAllocQuantity.compareTo(BigDecimal.ZERO) <= 0) break;
							BigDecimal inventory = batchRecord.getField("QTY")
								.getNumber();
							// Batch records with zero or negative stock are skipped and give
							// nothing.
							if (inventory.compareTo(BigDecimal.ZERO) <= 0) {
								continue;
							}

							BigDecimal allocQuantity = BigDecimal.ZERO;

							keyAlloc.setBigDecimal("SRC_DOC_UNIT_ID", batchRecord
								.getField("SRC_DOC_UNIT_ID").getNumber());
							keyAlloc.setString("SRC_DOC_TYPE", batchRecord.getField
								("SRC_DOC_TYPE").getString());
							keyAlloc.setString("SRC_DOC_NUM", batchRecord.getField
								("SRC_DOC_NUM").getString());
							keyAlloc
								.setBigDecimal("PROD_ID", batchRecord.getField("PROD_ID")
									.getNumber());

							// Looks up an existing allocation for this batch source document and
							// product; if found, only the part of the batch quantity not yet taken
							// is added, so repeated runs never allocate more than the batch holds.
							if (allocDataSet2.locate(keyAlloc, 32)) {
								allocQuantity = inventory.subtract(allocDataSet2
									.getBigDecimal("QTY"));
								if (allocQuantity.compareTo(BigDecimal.ZERO) <= 0) {
									continue;
								}

								allocDataSet2.setBigDecimal("QTY", allocDataSet2
									.getBigDecimal("QTY").add(allocQuantity));

								allocDataSet2.post();
							} else {
								// A new allocation takes the smaller of the remaining need and the
								// batch quantity, e.g. need 5 with 3 in the batch allocates 3 and
								// leaves 2 for later batches.
								BigDecimal requiredQnt = needAllocQuantity.compareTo
									(inventory)
									> 0 ? inventory : needAllocQuantity;
								allocDataSet2.insertRow(false);
								DataSetHelper.loadRowFromRecord(allocDataSet2,
									batchRecord);
								allocDataSet2.setBigDecimal("QTY", requiredQnt);
								allocQuantity = requiredQnt;
								allocDataSet2.post();
							}

							needAllocQuantity = needAllocQuantity.subtract(allocQuantity);
						}
					}
					// ALLOC_QTY is written only when something was actually allocated; if the need
					// is unchanged, the row is left unposted.
					if (needAllocQuantity.compareTo(allocDataSet.getBigDecimal
						("DELIV_QTY").subtract(allocDataSet.getBigDecimal
						("ALLOC_QTY")))
					!= 0) {

						// The new allocated quantity is delivered minus what is still needed, e.g.
						// DELIV_QTY 10 and 4 still needed gives ALLOC_QTY 6.
						allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet
							.getBigDecimal("DELIV_QTY").subtract(needAllocQuantity));
						allocDataSet.post();
					}
				}
			} finally {
				allocDataSet2.setEnableInsert(false);
				clsColorDataSet.setEnableInsert(false);
				allocDataSet.getColumn("ALLOC_QTY").setEditable(false);
			}
		} else if (allocTable.getDataSet() == boxDataSet) {
			boxAllocDataSet.setEnableInsert(true);
			boxAllocDetailDataSet.setEnableInsert(true);
			detailDataSet.getColumn("ALLOC_BOX").setEditable(true);
			boxDataSet.getColumn("ALLOC_BOX").setEditable(true);
			try {
				DataRow keyAlloc = new DataRow(boxAllocDetailDataSet,
						new String[] {
					"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID",
							"COLOR_ID", "EDITION", "EGN_STR"
				});
				// Box rows allocate whole boxes: the need is DELIV_BOX minus ALLOC_BOX, and batch
				// records match on class, color, EDITION and EGN_STR.
				BigDecimal needAllocQuantity = boxDataSet.getBigDecimal("DELIV_BOX")
					.subtract(boxDataSet.getBigDecimal("ALLOC_BOX"));
				if (batchRecords != null) {
					for (int i = 0; i < batchRecords.recordCount(); i++) {
						Record batchRecord = batchRecords.getRecord(i);
						if ((batchRecord.getField("PROD_CLS_ID").getNumber()
							.compareTo(boxDataSet.getBigDecimal("PROD_CLS_ID")) != 0)
								|| (batchRecord.getField("COLOR_ID").getNumber()
							.compareTo(boxDataSet.getBigDecimal("COLOR_ID")) != 0)
								|| (!batchRecord.getField("EDITION").getString().equals
							(boxDataSet.getString("EDITION")))
								|| (!batchRecord.getField("EGN_STR").getString().equals
							(boxDataSet.getString("EGN_STR")))) {

							continue;
						}

						if (needAllocQuantity.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						BigDecimal inventory = batchRecord.getField("BOX")
							.getNumber();
						if (inventory.compareTo(BigDecimal.ZERO) <= 0) {
							continue;
						}
						BigDecimal allocQuantity = BigDecimal.ZERO;

						keyAlloc.setBigDecimal("SRC_DOC_UNIT_ID", batchRecord
							.getField("SRC_DOC_UNIT_ID").getNumber());
						keyAlloc.setString("SRC_DOC_TYPE", batchRecord.getField
							("SRC_DOC_TYPE").getString());
						keyAlloc.setString("SRC_DOC_NUM", batchRecord.getField
							("SRC_DOC_NUM").getString());
						keyAlloc
							.setBigDecimal("PROD_CLS_ID", batchRecord.getField("PROD_CLS_ID")
								.getNumber());
						keyAlloc
							.setBigDecimal("COLOR_ID", batchRecord.getField("COLOR_ID")
								.getNumber());
						keyAlloc
							.setString("EDITION", batchRecord.getField("EDITION").getString());
						keyAlloc
							.setString("EGN_STR", batchRecord.getField("EGN_STR").getString());

						if (boxAllocDetailDataSet.locate(keyAlloc, 32)) {
							allocQuantity = inventory.subtract(boxAllocDetailDataSet
								.getBigDecimal("BOX"));
							if (allocQuantity.compareTo(BigDecimal.ZERO) <= 0) {
								continue;
							}

							boxAllocDetailDataSet.setBigDecimal("BOX", boxAllocDataSet
								.getBigDecimal("BOX").add(allocQuantity));

							boxAllocDataSet.post();

							boxAllocDetailDataSet.post();
						} else {
							BigDecimal requiredQnt = needAllocQuantity.compareTo
								(inventory)
								> 0 ? inventory : needAllocQuantity;
							boxAllocDetailDataSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(boxAllocDetailDataSet,
								batchRecord);

							// Fills the spec columns of the new row from its EGN_STR string, using
							// the QTY column.
							SpecHelper
								.fillInEigenString(boxAllocDetailDataSet
									.getString("EGN_STR"), boxAllocDetailDataSet,
									"QTY", true);

							boxAllocDetailDataSet.setBigDecimal("BOX", requiredQnt);
							allocQuantity = requiredQnt;
							boxAllocDataSet.post();

							boxAllocDetailDataSet.post();
						}

						needAllocQuantity = needAllocQuantity.subtract(allocQuantity);
					}

					// As with quantities, ALLOC_BOX changes only when at least one box was
					// allocated.
					if (needAllocQuantity.compareTo(boxDataSet.getBigDecimal
						("DELIV_BOX").subtract(boxDataSet.getBigDecimal
						("ALLOC_BOX")))
					!= 0) {

						boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
							.getBigDecimal("DELIV_BOX").subtract(needAllocQuantity));
						boxDataSet.post();
					}
				}
			} finally {
				boxAllocDataSet.setEnableInsert(false);
				boxAllocDetailDataSet.setEnableInsert(false);
				detailDataSet.getColumn("ALLOC_BOX").setEditable(false);
				boxDataSet.getColumn("ALLOC_BOX").setEditable(false);
			}
		}
	}

	/**
	 * Deleting a box allocation removes all of its matching result rows and gives its boxes back
	 * to the box row's ALLOC_BOX total.
	 */
	private class BxiAllocDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) {
			// Ignored while other code is making its own changes, so those changes are not undone
			// twice.
			if (updating) {
				return;
			}
			if (autoAllocCheckBox.isSelected()) {
				autoAllocCheckBox.doClick();
			}
			updating = true;
			try {
				DataRow row = new DataRow(boxAllocDetailDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID",
						"COLOR_ID", "EDITION", "EGN_STR"
				});
				row.setBigDecimal("SRC_DOC_UNIT_ID", dataSet.getBigDecimal
					("SRC_DOC_UNIT_ID"));
				row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
				row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
				row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
				row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
				row.setString("EDITION", dataSet.getString("EDITION"));
				row.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Deletes repeatedly because more than one result row can share the same key.
				while (resultTable.getDataSet().locate(row, 32)) {
					resultTable.getDataSet().deleteRow();
				}

				row = new DataRow(boxDataSet, new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"
				});
				row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
				row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
				row.setString("EDITION", dataSet.getString("EDITION"));
				row.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// If no matching box row exists, nothing is given back to any total.
				if (boxDataSet.locate(row, 32)) {
					boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
						.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal
							("ALLOC_BOX")));
					boxDataSet.post();
				}
			} finally {
				updating = false;
			}
		}
	}

	/**
	 * Keeps the box row's ALLOC_BOX total in step when a box allocation is edited by hand, and
	 * mirrors the edit into the box allocation detail.
	 */
	private class BxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
			DataSetException {

			if (updating)
				return;
			if (column.getColumnName().equals("ALLOC_BOX")) {
				// Negative box counts are rejected.
				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("DLP_BOX.ALLOC_BOX"),
							BigDecimal.ZERO));
				} else if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					updating = true;
					try {
						boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
							.getBigDecimal("ALLOC_BOX").subtract(dataSet
								.getBigDecimal("ALLOC_BOX")));
					} finally {
						updating = false;
					}
					return;
				}

				BigDecimal resnum = BigDecimal.ZERO;
				BigDecimal deliv_box_surplus = boxDataSet.getBigDecimal("DELIV_BOX").
						subtract(boxDataSet.getBigDecimal("ALLOC_BOX"));
				// qnt is only the difference from the earlier value, e.g. changing from 2 to 5
				// boxes needs 3 more boxes to be free.
				BigDecimal qnt = value.getBigDecimal().subtract(dataSet
					.getBigDecimal("ALLOC_BOX"));
				// A change is allowed only if the extra boxes fit in what is still unallocated and
				// the new value is no larger than the batch's BOX count; otherwise an exception
				// vetoes the edit.
				if ((qnt.compareTo(deliv_box_surplus) <= 0)
					&& (value.getBigDecimal()
					.compareTo(dataSet.getBigDecimal("BOX")) <= 0)) {

					updating = true;
					try {
						boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
							.getBigDecimal("ALLOC_BOX").add(qnt));
					} finally {
						updating = false;
					}
				} else {
					throw new DataSetException(resourceBundle
						.getString("MSG_ALLOC_BOX_EXCEEDS_LIMIT"));
				}
			}
		}

		/**
		 * Runs after a valid edit: zero removes the matching detail row, any other value creates
		 * it if needed and sets its BOX.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (updating)
				return;
			if (column.getColumnName().equals("ALLOC_BOX")) {

				if (autoAllocCheckBox.isSelected()) {
					autoAllocCheckBox.doClick();
				}
				updating = true;
				boxAllocDataSet.setEnableInsert(true);
				boxAllocDetailDataSet.setEnableInsert(true);
				try {
					DataRow row = new DataRow(boxAllocDetailDataSet, new String[] {
							"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID",
							"COLOR_ID", "EDITION", "EGN_STR"
					});
					row.setBigDecimal("SRC_DOC_UNIT_ID", dataSet.getBigDecimal
						("SRC_DOC_UNIT_ID"));
					row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
					row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
					row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
					row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
					row.setString("EDITION", dataSet.getString("EDITION"));
					row.setString("EGN_STR", dataSet.getString("EGN_STR"));
					boolean locate = boxAllocDetailDataSet.locate(row, 32);
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
						if (locate) {
							boxAllocDetailDataSet.deleteRow();
						}
					} else {
						if (!locate) {
							boxAllocDetailDataSet.insertRow(false);
							// A new detail row is filled from the edited row before its spec
							// columns are built from EGN_STR.
							dataSet.copyTo(boxAllocDetailDataSet);

							SpecHelper
								.fillInEigenString(boxAllocDetailDataSet
									.getString("EGN_STR"), boxAllocDetailDataSet,
									"QTY", true);
						}
						boxAllocDetailDataSet.setBigDecimal("BOX", value
							.getBigDecimal());
					}
				} finally {
					// The detail row is posted even if an exception is thrown, after the guard
					// flag is cleared.
					updating = false;
					boxAllocDetailDataSet.post();
					boxAllocDetailDataSet.setEnableInsert(false);
				}
				modified = true;
				updateControlStates();
			}
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench" +
								"/resources/buttons/cancel.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// Guarded so that cancel and reset do not fire the allocation listeners.
			updating = true;
			try {
				// Pending edits are cancelled before reset so that reset starts from posted data
				// only.
				masterDataSet.cancel();

				allocDataSet.cancel();
				allocDetailDataSet.cancel();
				detailDataSet.cancel();
				boxDataSet.cancel();

				allocDataSet2.cancel();
				clsColorDataSet.cancel();
				boxAllocDataSet.cancel();
				boxAllocDetailDataSet.cancel();

				masterDataSet.reset();

				allocDataSet.reset();
				allocDetailDataSet.reset();
				detailDataSet.reset();
				boxDataSet.reset();

				// These sets normally refuse inserts, and reset may need to put rows back, so
				// inserts are allowed only for the reset.
				allocDataSet2.setEnableInsert(true);
				clsColorDataSet.setEnableInsert(true);
				boxAllocDataSet.setEnableInsert(true);
				boxAllocDetailDataSet.setEnableInsert(true);
				try {
					allocDataSet2.reset();
					clsColorDataSet.reset();
					boxAllocDataSet.reset();
					boxAllocDetailDataSet.reset();
				} finally {
					allocDataSet2.setEnableInsert(false);
					clsColorDataSet.setEnableInsert(false);
					boxAllocDataSet.setEnableInsert(false);
					boxAllocDetailDataSet.setEnableInsert(false);
				}

				// The tree views are rebuilt only when they are attached to a source data set.
				if (allocDetailDataSet.getDataSet() != null) {
					allocDetailDataSet.build();
				}
				if (clsColorDataSet.getDataSet() != null) {
					clsColorDataSet.build();
				}
			} finally {
				updating = false;
			}

			// With no rows left, the destination views are cleared, since no row exists to show
			// them for.
			if (allocTable.getDataSet().getRowCount() > 0) {
				allocTable.getDataSet().goToRow(0);
			} else {
				destinationDataSet.empty();
				destinationGroupDataSet.empty();
				bxiAllocRcvDataSet.empty();
				bxiAllocRcvTdDataSet.empty();
			}

			modified = false;
			updateControlStates();
		}
	}
}
