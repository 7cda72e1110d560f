/*
 * Swing internal frame for building delivery plans and allocating stock to them. The user picks a
 * plan, lists the products or assorted boxes to deliver, and runs preprocessing, which fetches the
 * source requirement batches from the server. Stock is then allocated to those batches, the
 * allocations are reviewed, and the plan is saved or used to generate documents. Each table can be
 * backed by several data sets; updateControlStates swaps them according to the master row's
 * BXI_ENABLED flag. Data set listeners keep quantities in step across plan lines, destination rows
 * and allocation rows. The shared updating flag stops the writes of one listener from
 * re-triggering the others.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;

/**
 * initComponents assigns many fields in chains, so several names often refer to one object. For
 * example, allocTable is deliverTable, five combo names share the plan combo box, and
 * autoAllocCheckBox is resultShieldCheckBox. A change made through one alias shows up under every
 * other name, so check initComponents before treating two fields as separate.
 */
public class DeliveringAllocateFrame extends FunctionFrame {

	/**
	 * Closing is done by firing INTERNAL_FRAME_CLOSING rather than by disposing directly. That way
	 * internalFrameClosing can decide whether to ask about unsaved changes before the frame goes
	 * away.
	 */
	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Beans.isDesignTime() is true inside a visual designer; there the icon is not looked
			// up on the class path. The other actions in this class follow the same pattern.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Allocates batch stock to the selected rows of the plan table, or to the current row when one
	 * row or none is selected. The work for each row is done by allocateBox.
	 */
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
			// The selected view indices are first turned into internal row ids. An internal id
			// names a row independently of the cursor, so the loop below can jump straight back to
			// each row even after allocateBox has moved the cursor of allocDataSet.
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

			// updating stays set while the rows are allocated, so the navigation and data change
			// listeners skip their own work for every intermediate move. The finally block clears
			// the flag even when an allocation throws.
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

			// Once the loop ends and updating is clear, the current row is visited again. This
			// gives the navigation listeners, which rebuild the destination table in allocate
			// mode, a chance to show the new allocations. The frame is then marked modified.
			allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
			modified = true;
			updateControlStates();
		}
	}

	// Allocates the batch stock to the current row(s) of the allocation table,
	// by quantity for product rows and by boxes for box rows.
	private void allocateBox() {
		// The shield check box is clicked off through doClick, so that its item listener runs and
		// refilters the result data set. The allocation rows searched and changed below are then
		// no longer hidden by the shield conditions.
		if (autoAllocCheckBox.isSelected()) {
			autoAllocCheckBox.doClick();
		}

		// Quantity mode covers both the plain product table and its spread view. In the spread
		// view one visible row stands for every product line of the same class, color and edition;
		// findMatchingRows collects those lines as internal row ids.
		if (allocTable.getDataSet() == allocDataSet || allocTable.getDataSet()
			== allocDetailDataSet) {

			// allocDataSet2 and clsColorDataSet refuse inserts, and ALLOC_QTY is read-only outside
			// allocation code. Both restrictions are lifted here and put back in the finally
			// block, even if an allocation fails half way.
			allocDataSet2.setEnableInsert(true);
			clsColorDataSet.setEnableInsert(true);
			allocDataSet.getColumn("ALLOC_QTY").setEditable(true);
			try {
				long[] srcTable;
				if (allocTable.getDataSet() == allocDataSet) {
					srcTable = new long[] {
						allocDataSet.getInternalRow()
					};
				} else {
					srcTable = findMatchingRows();
				}

				// The lookup key names one allocation row: a source document, given by unit, type
				// and number, paired with one product.
				DataRow keyAlloc = new DataRow(allocDataSet2, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID"
				});

				for (long row : srcTable) {
					if (allocDataSet.getInternalRow() != row) {
						allocDataSet.goToInternalRow(row);
					}

					// Worked example: DELIV_QTY 10 and ALLOC_QTY 2 give a need of 8. A batch of 5
					// with no earlier allocation inserts a row of 5, leaving 3. A batch of 6 that
					// already has 4 allocated adds min(6 - 4, 3) = 2, leaving 1. The step after
					// the batch loop then sets ALLOC_QTY to 10 - 1 = 9.
					BigDecimal needAllocQuantity = allocDataSet
						.getBigDecimal("DELIV_QTY").subtract(allocDataSet.getBigDecimal
							("ALLOC_QTY"));
					// batchRecords stays null until preprocessing has run, and then nothing is
					// allocated. The records are walked in the order PreprocessAction sorted them,
					// so earlier records are served before later ones.
					if (batchRecords != null) {
						for (int i = 0; i < batchRecords.recordCount(); i++) {
							Record batchRecord = batchRecords.getRecord(i);
							// Only batch records for the product of the current plan line take
							// part.
							if (batchRecord.getField("PROD_ID").getNumber()
								.compareTo(allocDataSet.getBigDecimal("PROD_ID")) != 0) {

								continue;
							}

							// The scan stops as soon as the need is met. Records with no positive
							// QTY are passed over.
							if (needAllocQuantity.compareTo(BigDecimal.ZERO) <= 0) break;
							BigDecimal inventory = batchRecord.getField("QTY")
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
								.setBigDecimal("PROD_ID", batchRecord.getField("PROD_ID")
									.getNumber());

							// When this source document already holds an allocation for the
							// product, only the part of the batch not yet taken is added, capped
							// by the remaining need. A batch that is already used up is skipped
							// with continue.
							if (allocDataSet2.locate(keyAlloc, Locate.FIRST)) {
								allocQuantity = inventory.subtract(allocDataSet2
									.getBigDecimal("QTY"));
								if (allocQuantity.compareTo(BigDecimal.ZERO) <= 0) {
									continue;
								}
								if (allocQuantity.compareTo(needAllocQuantity) > 0) {
									allocQuantity = needAllocQuantity;
								}

								allocDataSet2.setBigDecimal("QTY", allocDataSet2
									.getBigDecimal("QTY").add(allocQuantity));

								allocDataSet2.post();
							} else {
								// A new allocation row copies every matching column from the batch
								// record. It then takes the smaller of the need and the batch QTY
								// as its quantity.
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

							// allocQuantity is zero only on the skipped paths, and those continue
							// before reaching this line, so every pass that gets here lowers the
							// need.
							needAllocQuantity = needAllocQuantity.subtract(allocQuantity);
						}
					}
					// ALLOC_QTY is rewritten only when something was allocated, that is, when the
					// need has fallen below DELIV_QTY - ALLOC_QTY. It becomes DELIV_QTY minus
					// whatever is still needed.
					if (needAllocQuantity.compareTo(allocDataSet.getBigDecimal
						("DELIV_QTY").subtract(allocDataSet.getBigDecimal
						("ALLOC_QTY")))
					!= 0) {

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
			// boxAllocDetailDataSet wraps boxAllocDataSet, and both refuse inserts. The ALLOC_BOX
			// columns are read-only outside allocation code. All of this is opened up here and
			// restored in the finally block.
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
				// Worked example: DELIV_BOX 6 and ALLOC_BOX 1 need 5 boxes. A batch of 3 boxes
				// with nothing allocated inserts 3, leaving 2. A batch of 4 boxes already holding
				// 2 adds min(4 - 2, 2) = 2, leaving 0, so ALLOC_BOX becomes 6 - 0 = 6.
				BigDecimal needAllocQuantity = boxDataSet.getBigDecimal("DELIV_BOX")
					.subtract(boxDataSet.getBigDecimal("ALLOC_BOX"));
				if (batchRecords != null) {
					for (int i = 0; i < batchRecords.recordCount(); i++) {
						Record batchRecord = batchRecords.getRecord(i);
						// A batch is used only when all four box key fields match the current box
						// line.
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

						// An existing box allocation grows by the untaken boxes of the batch, up
						// to the need. The view and the storage data set it wraps are both posted.
						if (boxAllocDetailDataSet.locate(keyAlloc, Locate.FIRST)) {
							allocQuantity = inventory.subtract(boxAllocDetailDataSet
								.getBigDecimal("BOX"));
							if (allocQuantity.compareTo(BigDecimal.ZERO) <= 0) {
								continue;
							}
							if (allocQuantity.compareTo(needAllocQuantity) > 0) {
								allocQuantity = needAllocQuantity;
							}

							boxAllocDetailDataSet.setBigDecimal("BOX", boxAllocDetailDataSet
								.getBigDecimal("BOX").add(allocQuantity));

							boxAllocDataSet.post();

							boxAllocDetailDataSet.post();
						} else {
							BigDecimal requiredQnt = needAllocQuantity.compareTo
								(inventory)
								> 0 ? inventory : needAllocQuantity;
							// A new box allocation copies the batch record. The row's EGN_STR is
							// then passed to SpecHelper.fillInEigenString with the QTY column
							// prefix, as the load-row listeners also do, before BOX is set.
							boxAllocDetailDataSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(boxAllocDetailDataSet,
								batchRecord);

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

					// As in quantity mode, ALLOC_BOX is rewritten only when some boxes were
					// allocated; it becomes DELIV_BOX minus the boxes still needed.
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
	 * Attached to bxiAllocRcvTdDataSet, the box destination view. When a destination row is
	 * deleted, every result row with the same source document and box key is removed. That row's
	 * ALLOC_BOX is also taken back off the matching line in boxDataSet.
	 */
	private class BxiAllocDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) {
			// Deletes made while updating is set come from this frame's own code and skip the
			// cleanup.
			if (updating) {
				return;
			}
			// The shield filter is dropped first so that the result rows searched below are all
			// visible.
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
				// locate with FIRST starts again from the top after each delete, so the loop ends
				// only when no matching result row is left.
				while (resultTable.getDataSet().locate(row, Locate.FIRST)) {
					resultTable.getDataSet().deleteRow();
				}

				row = new DataRow(boxDataSet, new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"
				});
				row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
				row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
				row.setString("EDITION", dataSet.getString("EDITION"));
				row.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Example: a boxDataSet line with ALLOC_BOX 7 and a deleted destination row with
				// ALLOC_BOX 3 leave 4 allocated on the line.
				if (boxDataSet.locate(row, Locate.FIRST)) {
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
	 * Lets the user type an ALLOC_BOX on a box destination row. validate checks the value against
	 * what the box line still lacks and against the batch BOX, then moves the line total. changed
	 * brings boxAllocDetailDataSet in line with the new value.
	 */
	private class BxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
			DataSetException {

			if (updating)
				return;
			// Only ALLOC_BOX edits are checked; edits to other columns pass through unchanged.
			if (column.getColumnName().equals("ALLOC_BOX")) {
				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("DLP_BOX.ALLOC_BOX"),
							BigDecimal.ZERO));
				} else if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					// A value of zero takes this row's old ALLOC_BOX back off the current box line
					// in boxDataSet. That is the line populateDestination used to build these
					// rows.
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

				// Worked example: a box line with DELIV_BOX 10 and ALLOC_BOX 6 has a surplus of 4.
				// Changing this row from 1 to 4 gives qnt 3, which fits the surplus and does not
				// exceed the row's BOX of 5, so the line's ALLOC_BOX becomes 9. Entering 6 exceeds
				// BOX 5 and throws the limit message.
				BigDecimal resnum = BigDecimal.ZERO;
				BigDecimal deliv_box_surplus = boxDataSet.getBigDecimal("DELIV_BOX").
						subtract(boxDataSet.getBigDecimal("ALLOC_BOX"));
				BigDecimal qnt = value.getBigDecimal().subtract(dataSet
					.getBigDecimal("ALLOC_BOX"));
				// Both limits must hold. The increase may not exceed what the line still lacks,
				// and the new value may not exceed the boxes available in this batch.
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
		 * changed creates, updates or removes the boxAllocDetailDataSet row keyed by source
		 * document and box key, so that it matches the value just accepted by validate.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (updating)
				return;
			if (column.getColumnName().equals("ALLOC_BOX")) {

				// As in allocateBox, the shield filter is turned off before the allocation rows
				// are searched.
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
					boolean locate = boxAllocDetailDataSet.locate(row, Locate.FIRST);
					// Zero removes the allocation row if there is one. Any other value inserts the
					// row when it is missing, copying this destination row's columns and filling
					// its QTY columns from the eigen string, and then sets BOX.
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
						if (locate) {
							boxAllocDetailDataSet.deleteRow();
						}
					} else {
						if (!locate) {
							boxAllocDetailDataSet.insertRow(false);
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
					updating = false;
					boxAllocDetailDataSet.post();
					boxAllocDetailDataSet.setEnableInsert(false);
				}
				modified = true;
				updateControlStates();
			}
		}
	}

	/**
	 * Throws away every unsaved change. Pending row edits are cancelled, the data sets are reset
	 * and the spread views rebuilt. The destination tables are cleared when no plan lines are
	 * left, and modified is cleared.
	 */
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
			// updating keeps the change and navigation listeners quiet while the data sets are
			// rolled back.
			updating = true;
			try {
				// Pending row edits are cancelled before any reset, so no half-edited row is left
				// behind.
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

				// The allocation data sets normally refuse inserts. Insertion is allowed only
				// while they are reset and is turned off again in the finally block.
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

				// The spread views are rebuilt only while they are attached to a base data set;
				// the spread check boxes detach them by setting a null data set.
				if (allocDetailDataSet.getDataSet() != null) {
					allocDetailDataSet.build();
				}
				if (clsColorDataSet.getDataSet() != null) {
					clsColorDataSet.build();
				}
			} finally {
				updating = false;
			}

			// With plan lines left, moving to the first row lets the navigation listeners follow
			// it. Otherwise the destination data sets are emptied by hand.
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

	/**
	 * Opens the perspective popup menu just below its toolbar button.
	 */
	private class PerspectiveAction extends AbstractAction {

		public PerspectiveAction() {
			super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/functions.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PERSPECTIVE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			perspectiveMenu.show(perspectiveButton, 0, perspectiveButton
					.getHeight());
		}
	}

	/**
	 * The allocating menu item selects the allocating split pane; every other item selects
	 * detailPanel, which is the same panel as resultPanel, the result tab.
	 */
	private class PerspectiveMenuItemActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			mainTabbedPane.setSelectedComponent(e.getSource() == allocatingMenuItem
					? allocatingSplitPane : detailPanel);
		}
	}

	/**
	 * Starts a new, unsaved plan with a fresh master row.
	 */
	private class NewAction extends AbstractAction {

		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons"
										+ "/add.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing happens unless masterDataSet is open.
			if (!masterDataSet.isOpen()) {
				return;
			}

			// Index 0 is the blank entry that applyInitData puts at the head of the plan list.
			// SaveAction treats a blank selection as a plan to add rather than modify. When the
			// selection changes, the combo's item listener clicks the refresh button.
			planComboBox.setSelectedIndex(0);

			// Every data set is emptied and reset before the new master row is inserted.
			masterDataSet.empty();
			masterDataSet.reset();

			allocDataSet.empty();
			allocDataSet.reset();

			allocDetailDataSet.empty();
			allocDetailDataSet.reset();

			detailDataSet.empty();
			detailDataSet.reset();

			boxDataSet.empty();
			boxDataSet.reset();

			allocDataSet2.empty();
			allocDataSet2.reset();

			clsColorDataSet.empty();
			clsColorDataSet.reset();

			boxAllocDataSet.empty();
			boxAllocDataSet.reset();

			boxAllocDetailDataSet.empty();
			boxAllocDetailDataSet.reset();

			// Inserting the master row runs DlpDataSetEditListener.inserted. It fills in the last
			// warehouse number and sets BXI_ENABLED to F.
			masterDataSet.insertRow(false);

			modified = true;

			updateControlStates();
		}
	}

	/**
	 * Fetches the requirement batches of the selected plan from the server, limited to the ticked
	 * document types. It sorts them and switches the frame into allocate mode.
	 */
	private class PreprocessAction extends AbstractAction {

		public PreprocessAction() {
			super(DataModel.getDefault().getCaption("PREPROCESS"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons"
										+ "/apply.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PREPROCESS"));
		}

		public void actionPerformed(ActionEvent e) {
			// A saved plan must be selected; index 0 is the blank entry for a new plan.
			if (planComboBox.getSelectedIndex() <= 0) {
				return;
			}

			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					DeliverPlan deliverPlan = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(DeliverPlan.class);

					// On the server a plan is keyed by owner id and plan number.
					Object[] planKeys = new Object[] { ownerId,
							planComboBox.getSelectedItem().toString() };

					// Each key names one of the document type check boxes in the destination
					// toolbar; the map passes their ticked state on to listRequirement.
					HashMap<String, Boolean> selectionMap = new HashMap<String, Boolean>();
					selectionMap.put("SLC", slcCheckBox.isSelected());
					selectionMap.put("SLO", sloCheckBox.isSelected());
					selectionMap.put("PRC", prcCheckBox.isSelected());
					selectionMap.put("IBC", ibcCheckBox.isSelected());
					selectionMap.put("IBO", iboCheckBox.isSelected());
					selectionMap.put("IRC", ircCheckBox.isSelected());
					selectionMap.put("PUC", pucCheckBox.isSelected());

					VariantHolder batchRecordsHolder = new VariantHolder();
					batchRecordsHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();

					// listRequirement fills batchRecordsHolder on success or errorMessageHolder on
					// failure. The failure text becomes the exception that wireWorker reports.
					if (deliverPlan.listRequirement(planKeys, selectionMap,
							null, batchRecordsHolder, errorMessageHolder)) {
						batchRecords = (RecordSet) batchRecordsHolder.value;
					} else {
						throw new Exception((String) errorMessageHolder.value);
					}

					// Box plans are sorted first by the box key and product plans by PROD_ID, then
					// both by REQD_DATE, DOC_DATE and the source document. This order decides
					// which batches allocateBox and populateDestination meet first.
					Index index;
					if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
						index = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
								"EDITION", "EGN_STR", "REQD_DATE", "DOC_DATE",
								"SRC_DOC_TYPE", "SRC_DOC_NUM" });
					} else {
						index = new Index(new String[] { "PROD_ID", "REQD_DATE", 
								"DOC_DATE", "SRC_DOC_TYPE", "SRC_DOC_NUM" });
					}
					index.build(batchRecords);
                    
					// The index's record list is cloned, and each record cloned again, before
					// batchRecords is cleared. The refill therefore does not depend on records the
					// clear takes away. applyUpdates is then called on the refilled set.
					Record[] indexedRecords = index.list().clone();
                    
					batchRecords.clear();
                    
					for (int i = 0; i < indexedRecords.length; i++) {
						batchRecords.append((Record) indexedRecords[i].clone());
					}
                    
					batchRecords.applyUpdates();
                    
					return null;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					wireWorker.setHook(null);

					// allocateMode enables the allocate actions and lets navigation rebuild the
					// destination table. Any later data change to the plan clears it again.
					allocateMode = true;

					// Visiting the current row again lets the navigation listeners fill the
					// destination table at once.
					if (DeliveringAllocateFrame.this.allocTable.getDataSet()
							.getRowCount() > 0) {
						DeliveringAllocateFrame.this.allocTable.getDataSet()
								.goToRow(DeliveringAllocateFrame.this.allocTable
										.getDataSet().getRow());
					}

					updateControlStates();
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Asks the server to generate documents from the selected plan. The generated GDN documents
	 * are then opened and the plan is dropped from the list.
	 */
	private class GenerateAction extends AbstractAction {

		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons"
										+ "/generate.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("GENERATE"));
		}

		public void actionPerformed(ActionEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					HashMap<String, Object> sessions = new HashMap<String, Object>();
					// PROGRESS carries the code chosen in gdnComboBox while the generate-GDN box
					// is ticked (filterCheckBox is that same check box); otherwise it is null.
					sessions.put("PROGRESS", filterCheckBox.isSelected()
							? ((CodeValue) gdnComboBox.getSelectedItem()).code.toString()
							: null);

					VariantHolder warehNumHolder = new VariantHolder();
					VariantHolder gdnNumVectorHolder = new VariantHolder();

					// On success, generate returns the generated GDN numbers in
					// gdnNumVectorHolder. On failure, the code reads the message from
					// warehNumHolder.
					if (new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(DeliverPlan.class).generate(
							new Object[] { ownerId, planComboBox
									.getSelectedItem().toString() }, sessions,
							gdnNumVectorHolder, warehNumHolder)) {
						return gdnNumVectorHolder.value;
					} else {
						throw new Exception((String) warehNumHolder.value);
					}
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					wireWorker.setHook(null);

					// The worker's result is read as an ArrayList of GDN numbers.
					ArrayList gdnNumList = (ArrayList) result;
					if (gdnNumList.size() > 0) {
						// Builds an OR of one AND branch per GDN number, each matching UNIT_ID to
						// the owner and GDN_NUM to that number, and opens the documents through
						// DocHelper. Example: numbers A and B give (UNIT_ID = owner AND GDN_NUM =
						// A) OR (UNIT_ID = owner AND GDN_NUM = B).
						ConditionTree conditionTree = new ConditionTree();
						conditionTree.setRoot(new ConditionJointNode("OR"));
						for (int i = 0; i < gdnNumList.size(); i++) {
							ConditionJointNode andNode = new ConditionJointNode(
									"AND");
							conditionTree.addChildLast(conditionTree.getRoot(),
									andNode);

							ConditionLeafNode ownerIdNode = new ConditionLeafNode(
									"UNIT_ID", RecordFieldFormat.NUMBER, "=");
							ownerIdNode.setNumber(ownerId);
							conditionTree.addChildLast(andNode, ownerIdNode);

							ConditionLeafNode gdnNumNode = new ConditionLeafNode(
									"GDN_NUM", RecordFieldFormat.STRING, "=");
							gdnNumNode.setString((String) gdnNumList.get(i));
							conditionTree.addChildLast(andNode, gdnNumNode);
						}

						DocHelper.show(DeliveringAllocateFrame.this, "GDN",
								conditionTree);
					}

					// The generated plan is removed from the combo box. The selection is moved
					// only when entries other than the blank one are left.
					int selectedIndex = planComboBox.getSelectedIndex();
					((DefaultComboBoxModel) planComboBox.getModel())
							.removeElementAt(selectedIndex);
					if (planComboBox.getItemCount() > 1) {
						// Stay on the same position, or on the last plan if the removed one was last
						planComboBox.setSelectedIndex(Math.min(selectedIndex,
								planComboBox.getItemCount() - 1));
					}
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Ticking generate-GDN enables the progress combo and the SLO, IBO, PRC and IRC boxes;
	 * unticking disables and clears those four. SLC, IBC and PUC are not touched by this listener.
	 */
	private class GenerateGdnCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				gdnComboBox.setEnabled(true);
				sloCheckBox.setEnabled(true);
				iboCheckBox.setEnabled(true);
				prcCheckBox.setEnabled(true);
				ircCheckBox.setEnabled(true);
			} else {
				gdnComboBox.setEnabled(false);
				sloCheckBox.setEnabled(false);
				iboCheckBox.setEnabled(false);
				prcCheckBox.setEnabled(false);
				ircCheckBox.setEnabled(false);

				sloCheckBox.setSelected(false);
				iboCheckBox.setSelected(false);
				prcCheckBox.setSelected(false);
				ircCheckBox.setSelected(false);
			}
		}
	}

	/**
	 * Validates the receiving warehouse number. The warehouse must be a WH unit under the chosen
	 * receiving unit, and its id and name are copied into the master row.
	 */
	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty value is handled in the else branch: it clears the warehouse id and name
			// and stores a null.
			if (newValue.getString().length() != 0) {
				BigDecimal rcvUnitId = dataSet.getBigDecimal("RCV_UNIT_ID");
				// The receiving unit must be chosen first. Focus moves to its field before the
				// error is raised.
				if (rcvUnitId == null || rcvUnitId.intValue() == 0) {
					rcvUnitNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
							.getDefault().getCaption("RCV_UNIT.RCV_UNIT_NUM")));
				}

				// deliveryRecord holds the record picked in the custom-edit dialog. The server is
				// asked again only when that record is missing or its number differs from the
				// typed value.
				if (deliveryRecord == null
						|| !deliveryRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						// SysUnitHelper.get looks up the typed number as a WH unit under the
						// receiving unit. The number it finds replaces the typed one in newValue.
						if (SysUnitHelper.get(rcvUnitId, newValue.toString(),
								"WH", true, DeliveringAllocateFrame.this,
								recordSetHolder, errorMessageHolder)) {
							deliveryRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							newValue.setString(deliveryRecord.getField(
									"UNIT_NUM").getString());
						} else {
							throw new Exception(
									(String) errorMessageHolder.value);
						}
					} catch (Exception ex) {
						// Any failure of the lookup is rethrown as a DataAwareException that names
						// this column.
						throw new DataAwareException(
								1004,
								ex.getMessage(), column, productCodeField);
					}
				}

				dataSet.setBigDecimal("RCV_WAREH_ID", deliveryRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", deliveryRecord.getField(
						"UNIT_NAME").getString());

				// The cached record is used once and then dropped, so the next edit looks it up
				// again unless the dialog sets it first.
				deliveryRecord = null;
			} else {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			}
		}
	}

	/**
	 * Custom editor for the receiving warehouse. Until a receiving unit is set, it clears the unit
	 * columns, shows a message, focuses the unit field and returns null. Otherwise it opens the
	 * owner-unit dialog for WH units of that unit and caches the pick in deliveryRecord for
	 * validate.
	 */
	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal rcvUnitId = dataSet.getBigDecimal("RCV_UNIT_ID");
			if (rcvUnitId == null || rcvUnitId.intValue() == 0) {
				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("RCV_UNIT.RCV_UNIT_NUM")),
						DeliveringAllocateFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				rcvUnitNumField.requestFocusInWindow();

				return null;
			}

			RecordSet recordSet;
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					DeliveringAllocateFrame.this, rcvUnitId, "WH", null, false,
					true)) != null) {
				// Only the first selected record is used.
				deliveryRecord = recordSet.getRecord(0);

				Variant result = new Variant(16);
				result.setString(deliveryRecord.getField("UNIT_NUM").getString());

				return result;
			}

			return null;
		}
	}

	/**
	 * Deletes the selected destination rows. Each delete runs the edit listener of whichever data
	 * set backs the destination table, and that listener takes the allocation back off the plan
	 * line.
	 */
	private class DtlAllocDeleteAction extends AbstractAction {

		DtlAllocDeleteAction() {
			super(DataModel.getDefault().getPopUp("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons"
										+ "/deleteDetail.png")));
			}

			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			long[] rows;
			// View indices are turned into internal row ids before anything is deleted, because
			// each delete shifts the indices of the rows after it.
			if (destinationTable.getSelectedRowCount() > 1) {
				int[] rowIndexes = destinationTable.getSelectedRows();

				rows = new long[rowIndexes.length];
				for (int i = 0; i < rowIndexes.length; i++) {
					destinationTable.getDataSet().goToRow(rowIndexes[i]);
					rows[i] = destinationTable.getDataSet().getInternalRow();
				}
			} else {
				rows = new long[] { destinationTable.getDataSet()
						.getInternalRow() };
			}

			for (long row : rows) {
				if (destinationTable.getDataSet().getInternalRow() != row) {
					destinationTable.getDataSet().goToInternalRow(row);
				}

				destinationTable.getDataSet().deleteRow();
			}

			// A final post commits any pending edit on the destination data set.
			destinationTable.getDataSet().post();
		}
	}

	// 来源表 全选
	private class SourceAssisSelectAllAction extends AbstractAction {

		public SourceAssisSelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/selectAll.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SELECT_ALL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Selecting every source row and then clicking the select button moves the whole
			// source list into the plan lines in one step.
			sourceTable.selectAll();
			assistanceSecondButton.doClick();
		}
	}

	/**
	 * Shows or hides the stock columns of the current plan table and rebinds allocTable to that
	 * table. The shrink action is enabled only while stock is shown.
	 */
	private class StockCheckItemListener implements ItemListener
	{
		public void itemStateChanged(final ItemEvent event)
		{
			// assortedCheckBox is bxiEnabledCheckBox, so box plans use boxDataSet and product
			// plans use allocDataSet.
			boolean assorted = DeliveringAllocateFrame.this.assortedCheckBox.isSelected();

		// 设置库存是否可见
			StorageDataSet dataSet = assorted ? DeliveringAllocateFrame.this.boxDataSet : DeliveringAllocateFrame.this.allocDataSet;

			dataSet.getColumn("STK_ON_HAND").setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);
			dataSet.getColumn("QTY_CMTD").setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);
			dataSet.getColumn("QTY_ACBL").setVisible(DeliveringAllocateFrame.this.stockCheckBox.isSelected() ? 1 : 0);

			// allocTable is detached and then attached again, so it is bound afresh after the
			// column visibility changes.
			DeliveringAllocateFrame.this.allocTable.setDataSet(null);

			if (assorted)
			{
				DeliveringAllocateFrame.this.allocTable.setDataSet(DeliveringAllocateFrame.this.boxDataSet);
				DeliveringAllocateFrame.this.allocTable.setName("receiveBxiTable");
			}
			else
			{
				// In quantity mode the spread check box decides between the spread view and the
				// plain product lines. The spread view is detached and rebound to allocDataSet
				// before it is shown.
				if (deliverSpreadCheckBox.isSelected())
				{
					DeliveringAllocateFrame.this.allocDetailDataSet.setDataSet(null);
					DeliveringAllocateFrame.this.allocDetailDataSet.setDataSet(allocDataSet);
					DeliveringAllocateFrame.this.allocTable.setDataSet(allocDetailDataSet);
				}
				else
				{
					DeliveringAllocateFrame.this.allocTable.setDataSet(allocDataSet);
				}

				DeliveringAllocateFrame.this.allocTable.setName("receiveTable");
			}

			// Shrinking only makes sense while available stock is visible.
			DeliveringAllocateFrame.this.shrinkAction.setEnabled(DeliveringAllocateFrame.this.stockCheckBox.isSelected());
		}
	}

	/**
	 * When the frame first opens, it loads lookup data and checks permission. On closing it asks
	 * about unsaved changes, and once closed it disposes the windows of the toolbars.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter
	{
		@Override
		public void internalFrameOpened(InternalFrameEvent e)
		{
			// The hook clears firstLoad, so later open events do nothing.
			if (!firstLoad)
			{
				return;
			}

		// 连接数据服务器
			wireWorker.attachDesktop(getTitle(), 3, bottomPanel2,
				new Component[]
							  {mainToolBar, mainSplitPane});

			// The worker runs off the event thread. fetchInitData gathers lookup record sets and
			// system parameters, then checkPermission sets hasPermission.
			wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						Object initData = fetchInitData();

						checkPermission();

						return initData;
					}
				});

			// The hook first clears all of its callbacks and then applies the lookup data. If
			// applying fails, or the user has no permission, the frame is closed.
			wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						firstLoad = false;

						boolean succ = true;

						try
						{
							applyInitData(result);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							succ = false;
							JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
														  ExceptionFormat.format(ex),
														  getTitle(),
														  JOptionPane.ERROR_MESSAGE);
						}

					// 权限判断
						if (!hasPermission || !succ)
						{
							fireInternalFrameEvent(InternalFrameEvent.
								INTERNAL_FRAME_CLOSING);

							return;
						}

						updateControlStates();
					}
				});

			// The corrector, which receives a worker exception, and the resumer both clear the
			// callbacks and close the frame, so no half-loaded frame stays open.
			wireWorker.setCorrector(new WireWorker.Corrector()
				{
					public void correct(Throwable ex)
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.
											   INTERNAL_FRAME_CLOSING);
					}
				});

			wireWorker.setResumer(new WireWorker.Resumer()
				{
					public void resume()
					{
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(InternalFrameEvent.
											   INTERNAL_FRAME_CLOSING);
					}
				});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e)
		{
			// Closing events without a source are ignored.
			if (e.getSource() == null)
			{
				return;
			}

			if (modified)
			{
				// Option 0 saves without disposing, option 1 discards and closes, option 2
				// cancels; any other result, such as closing the dialog, is treated like cancel.
				switch (JOptionPane.showConfirmDialog(DeliveringAllocateFrame.this,
					DataModel.getDefault().getSentence(
					"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					getTitle(),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE))
				{
					case JOptionPane.YES_OPTION:
						saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String) saveAction.
							getValue("ActionCommandKey")));

						break;
					case JOptionPane.NO_OPTION:
						// Discarding interrupts any running server call before the frame is
						// disposed.
						wireWorker.interrupt();
						dispose();

						break;
					case JOptionPane.CANCEL_OPTION:
						break;
					default:
						break;
				}
			}
			else
			{
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e)
		{
			// Each toolbar whose top-level ancestor is a Window has that window disposed. This
			// covers toolbars that were floated out of the frame.
			JToolBar[] disposeToolBars =
				{
				mainToolBar, listToolBar, destinationToolBar, bottomToolBar};

			for (JToolBar disposeToolBar : disposeToolBars)
			{
				Container root = disposeToolBar.getTopLevelAncestor();

				if (root instanceof Window)
				{
					((Window)root).dispose();
				}
			}
		}
	}

	private JButton perspectiveButton;

	/**
	 * planComboBox, dlpNumComboBox, dlpComboBox, warehComboBox and warehouseComboBox are one combo
	 * box. It lists plan numbers, with a blank entry at index 0 for a new plan.
	 */
	private JComboBox planComboBox;

	private JComboBox dlpNumComboBox;

	private JComboBox filterComboBox;

	private JLabel dlpNumLabel;

	private JPanel dlpNumPanel;

	private JPanel filterPanel;

	private JComboBox gdnComboBox;

	private JLabel gdnProgressLabel;

	private JButton generateButton;

	private JButton preprocessButton;

	private JButton removeButton;

	private JButton newButton;

	private JButton saveButton;

	private JButton refreshButton;

	private JButton cancelButton2;

	private JButton newButton2;

	private JButton cancelButton;

	/**
	 * deliverButton is the refresh button; the plan combo's item listener clicks it.
	 */
	private JButton deliverButton;

	private JButton closeButton;

	private JToolBar mainToolBar;

	private JPopupMenu perspectiveMenu;

	private JMenuItem allocatingMenuItem;

	private JMenuItem detailMenuItem;

	private JPanel mainPanel;

	private JMenuItem resultMenuItem;

	private JMenuItem allocateMenuItem;

	private JSplitPane mainSplitPane;

	private JPanel deliverPanel;

	private JLabel warehNumLabel;

	private JLabel deliverLabel;

	private JPanel searchPanel;

	/**
	 * 仓库号.
	 */
	private JdbTextField warehNumField;

	private JdbButton searchButton;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JLabel dateLabel;

	private JdbTextField dateField;

	private JLabel custLabel;

	private JPanel panel;

	private JdbTextField rcvUnitNumField;

	private JdbButton custButton;

	private JLabel rcvUnitNameLabel;

	private JdbTextField rcvUnitNameField;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehNumButton;

	private JdbTextField rcvWarehNumField;

	private JPanel rcvWarehNumPanel;

	private JLabel rcvWarehNumLabel;

	/**
	 * bxiEnabledCheckBox and assortedCheckBox are one check box bound to the master BXI_ENABLED
	 * column.
	 */
	private JdbCheckBox bxiEnabledCheckBox;

	/**
	 * generateGdnCheckBox and filterCheckBox are one check box.
	 */
	private JCheckBox generateGdnCheckBox;

	private JdbTextField productCodeField;

	private JPanel optionPanel;

	private JLabel autoFilterLabel;

	private JdbCheckBox assortedCheckBox;

	private JCheckBox filterCheckBox;

	private JTabbedPane mainTabbedPane;

	private JSplitPane allocatingSplitPane;

	private JPanel listPanel;

	private JToolBar listToolBar;

	private JButton deliverNewNewButton;

	private JButton deliverBatchButton;

	private JButton deliverDeleteButton;

	private JButton deliverClearButton;

	private JButton deliverAllocateButton;

	private JButton deliverAllocateAllButton;

	private JButton deliverImportFromDcButton;

	private JButton listGenerateButton;

	private JCheckBox assistCheckBox;

	private JCheckBox deliverSpreadCheckBox;

	private JCheckBox dataFooterCheckBox;

	private JButton shrinkButton;

	private JCheckBox stockCheckBox;

	private JButton listAllocButton;

	private JPanel cardPanel;

	private CardLayout cardLayout;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private TableScrollPane deliverScrollPane;

	private JPanel destinationPanel;

	private JToolBar destinationToolBar;

	private JButton destinationPrimaryButton;

	private JButton destinationSecondaryButton;

	private JCheckBox destinationSpreadCheckBox;

	private JCheckBox slcCheckBox;

	private JCheckBox sloCheckBox;

	private JCheckBox prcCheckBox;

	private JCheckBox ibcCheckBox;

	private JCheckBox iboCheckBox;

	private JCheckBox ircCheckBox;

	private JCheckBox pucCheckBox;

	private JPanel destinationTablePanel;

	private TableScrollPane destinationTableScrollPane;

	private JdbTable destinationTable;

	private JdbTable deliverTable;

	private JPanel resultPanel;

	private JToolBar resultToolBar;

	private JButton resultDeleteButton;

	private JButton resultClearButton;

	private JCheckBox resultShieldCheckBox;

	private JCheckBox resultSpreadCheckBox;

	private JPanel resultListPanel;

	/**
	 * allocTable is deliverTable. It shows allocDataSet, its spread view allocDetailDataSet, or
	 * boxDataSet.
	 */
	private JdbTable allocTable;

	private JButton button;

	private JPanel detailPanel;

	private JButton optionButton;

	private JToolBar bottomToolBar;

	private JButton actionButton2;

	private JButton actionButton;

	/**
	 * autoAllocCheckBox is the result shield check box. While it is ticked, the row filters of the
	 * result data sets hide rows that do not match filterPanel2. Code that changes allocations
	 * unticks it through doClick so the filter is dropped first.
	 */
	private JCheckBox autoAllocCheckBox;

	/**
	 * resultGroupCheckBox is resultSpreadCheckBox.
	 */
	private JCheckBox resultGroupCheckBox;

	private JPanel listPanel2;

	private TableScrollPane resultTableScrollPane;

	private JdbTable resultTable;

	private DataSetFilterPanel resultShieldPanel;

	private DataSetFilterPanel filterPanel2;

	private JPanel filterWrapPanel;

	private JPanel bottomPanel;

	private JPanel resultCountPanel;

	private JLabel rowCountLabel;

	private JLabel rowCountValueLabel;

	private JLabel qtyLabel;

	/**
	 * boxLabel is rowCountValueLabel and shows the result table's row count.
	 */
	private JLabel boxLabel;

	private JPanel bottomPanel2;

	private JPanel boxPanel;

	private JLabel dlpDtlDeliverQtyLabel;

	private JdbLabel totalDelivLabel;

	private JLabel allocTotalLabel;

	private JdbLabel prodNameLabel;

	private JLabel batchLabel;

	private JdbLabel totalAllocLabel;

	private JPanel totalPanel;

	private JPanel flowPanel;

	private JLabel lineCountLabel;

	private JLabel lineCountValueLabel;

	private JPanel allocPanel;

	private JLabel infoLabel2;

	/**
	 * infoLabel is lineCountValueLabel and shows the plan table's row count.
	 */
	private JLabel infoLabel;

	private JSplitPane deliverSplitPane;

	private JPanel assistancePanel;

	private JToolBar assistanceToolBar;

	private JButton assistanceFirstButton;

	private JButton assistanceSecondButton;

	private JButton assistanceThirdButton;

	private JPanel spinPanel;

	private JLabel typeLabel;

	private JLabel spinLabel;

	private JComboBox typeComboBox;

	private JPanel typeFillerPanel;

	private JLabel maxRowsLabel;

	private JSpinner maxRowsSpinner;

	private JSplitPane assistanceSplitPane;

	private DataSetFilterPanel planAssisFilterPanel;

	private DataSetFilterPanel deliverFilterPanel;

	private JdbTable sourceTable;

	private StorageDataSet prodDataSet;

	private TableScrollPane assistScrollPane;

	/**
	 * Holds the single plan header row.
	 */
	private StorageDataSet masterDataSet;

	private StorageDataSet dlpDtlDataSet;

	private TdDataSet dlpDtlTdDataSet;

	private StorageDataSet dlpBxiDataSet;

	private TdDataSet dlpBxiTdDataSet;

	/**
	 * allocDataSet, dlpDtlDataSet and prodDataSet are one storage data set. It holds the product
	 * plan lines with their DELIV_QTY, ALLOC_QTY and stock figures.
	 */
	private StorageDataSet allocDataSet;

	/**
	 * allocDetailDataSet is dlpDtlTdDataSet, the spread view over allocDataSet used while the
	 * deliver spread box is ticked.
	 */
	private TdDataSet allocDetailDataSet;

	/**
	 * detailDataSet is dlpBxiDataSet and holds the box plan lines.
	 */
	private StorageDataSet detailDataSet;

	/**
	 * boxDataSet is dlpBxiTdDataSet, the view over detailDataSet that the plan table shows in box
	 * mode.
	 */
	private TdDataSet boxDataSet;

	/**
	 * Stock rows offered for picking product lines.
	 */
	private StorageDataSet sourceDataSet;

	private TdDataSet dlpDtlAssisTdDataSet;

	private StorageDataSet dlpBxiAssisDataSet;

	private TdDataSet dlpBxiAssisTdDataSet;

	/**
	 * allocDataSet3 is dlpBxiAssisDataSet and holds the assorted stock offered for box lines.
	 */
	private StorageDataSet allocDataSet3;

	/**
	 * allocView is dlpBxiAssisTdDataSet, the view over allocDataSet3 that the source table shows
	 * in box mode.
	 */
	private TdDataSet allocView;

	/**
	 * Refreshes available stock for the plan lines from the server. Lines whose available quantity
	 * is now zero are deleted; other lines get their delivery quantity set to it.
	 */
	private class ShrinkAction extends AbstractAction {
		ShrinkAction() {
			super(DataModel.getDefault().getPopUp("SHRINK"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/shrink.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SHRINK"));
		}

		public void actionPerformed(final ActionEvent event) {
			final boolean assorted = DeliveringAllocateFrame.this.assortedCheckBox.isSelected();

			DeliveringAllocateFrame.this.wireWorker.setWorker(new WireWorker.Worker()
				{
					public Object work() throws Throwable
					{
						// The key uses the selected plan number, since warehouseComboBox is the
						// plan combo box.
						Object[] params = new Object[]
						{
							ownerId,
                            (String) DeliveringAllocateFrame.this.warehouseComboBox.getSelectedItem()
						};

					// 接口类
						DeliverPlan deliverPlan = new RMIProxy(Consumer.
							getDefaultConsumer().getSession()).newStub(
							DeliverPlan.class);

						VariantHolder models = new VariantHolder();

						// Only the slot for the active mode gets a record set, index 1 for product
						// lines and index 3 for box lines. The other slots are passed as null.
						models.value = new TransientRecordSet[]
						{
							null,
							assorted ? null:new TransientRecordSet(),
							null,
							assorted ? new TransientRecordSet():null,
							null
						};

						VariantHolder errorText = new VariantHolder();

						if (!deliverPlan.get(params, models, errorText))
						{
							throw new Exception((String)errorText.value);
						}

						return models.value;
					}
				});

			DeliveringAllocateFrame.this.wireWorker.setHook(new WireWorker.Hook()
				{
					public void hook(Object result)
					{
						DeliveringAllocateFrame.this.wireWorker.setHook(null);

						// The hook reads back the same slot that was requested.
						RecordSet models = ((RecordSet[]) result)[
							assorted ? 3 : 1];

						StorageDataSet dataSet = assorted ? boxDataSet :
							allocDataSet;

						String bizQtName = assorted ? "DELIV_BOX" : "DELIV_QTY";

						String qtName = assorted ? "ALLOC_BOX" : "ALLOC_QTY";
						ArrayList keys = new ArrayList();

						if (assorted)
						{
							keys.add("PROD_CLS_ID");
							keys.add("COLOR_ID");
							keys.add("EDITION");
							keys.add("EGN_STR");
						}
						else
						{
							keys.add("PROD_ID");
						}

						String[] keyNames = (String[]) keys.toArray(new String[0]);

						DataRow row = new DataRow(dataSet, keyNames);

						BigDecimal qty = null;

						for (int i = 0; i < models.recordCount(); i++)
						{
							Record record = models.getRecord(i);
							// The QTY_ACBL of each server record becomes the new delivery quantity
							// of the matching plan line.
							qty = record.getField("QTY_ACBL").getNumber();

							for (int j = 0; j < keyNames.length; j++)
							{
								// EGN_STR and EDITION are string keys; the other key columns are
								// numbers.
								if (keyNames[j].equals("EGN_STR") || keyNames[j].equals("EDITION"))
								{
									row.setString(keyNames[j], record.getField(keyNames[j]).getString());
								}
								else
								{
									row.setBigDecimal(keyNames[j], record.getField(keyNames[j]).getNumber());
								}
							}

							// Server records with no matching plan line are ignored.
							if (dataSet.locate(row, Locate.FIRST))
							{
								if (qty.compareTo(BigDecimal.ZERO) == 0)
								{
									dataSet.deleteRow();
								}
								else
								{
									// Example: a line with ALLOC_QTY 4 that receives QTY_ACBL 6
									// keeps its allocations. One that receives 3 leaves importing
									// false, so the delivery quantity listener deletes its
									// allocations and resets ALLOC_QTY to 0.
									if (qty.compareTo(dataSet.getBigDecimal(bizQtName)) != 0)
									{
										try
										{
											// When the new available quantity still covers what
											// is already allocated, importing is raised so that
											// column listeners keep the existing allocations;
											// the finally block always clears it.
											if (qty.compareTo(dataSet.getBigDecimal(qtName)) >= 0)
											{
												importing = true;
											}

											dataSet.setBigDecimal(bizQtName, qty);
										}
										finally
										{
											importing = false;
										}
									}
								}
							}
						}

						// The cursor is set on the current row again before the controls are
						// updated.
						dataSet.goToRow(dataSet.getLongRow());
						updateControlStates();
					}
				});

			DeliveringAllocateFrame.this.wireWorker.start();
		}
	}

	// 来源表 刷新
	private class SourceAssisRefreshAction extends AbstractAction
	{
		/**
		 * Refreshes the source table from stock on the server, using the source filter panel and
		 * the row limit.
		 */
		SourceAssisRefreshAction()
		{
			super(DataModel.getDefault().getCaption("REFRESH"),
				null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon( getClass().getClassLoader().
					getResource(
					"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("REFRESH"));
		}


		public void actionPerformed(final ActionEvent event)
		{
			// The product source rows are emptied before the query is sent, whichever mode is
			// active.
			DeliveringAllocateFrame.this.sourceDataSet.empty();

			class RefreshWorker implements WireWorker.Worker
			{
				public Object work() throws Throwable
				{
					HashMap params = new HashMap();

					// The filter tree comes from the conditions in the source filter panel.
					params.put("filter", deliverFilterPanel.buildFilterTree());

					VariantHolder requestHeaders = new VariantHolder();
					requestHeaders.value = new TransientRecordSet();

					VariantHolder errorText = new VariantHolder();

					// applyInitData offers only the type code S. Any other code skips the query
					// and returns the empty record set.
					String queryType = (String)((CodeValue)DeliveringAllocateFrame.this.typeComboBox.getSelectedItem()).code;

					if (queryType.equals("S"))
					{
						int option = 0;
						HashMap aliasMap = new HashMap();
						// The alias map and the option flag are passed to Stock.list unchanged.
						aliasMap.put("WAREHOUSE", "WAREH_OWNER");
						aliasMap.put("PRODUCT", "PRODUCT");

						// maxRows takes the spinner value, which is 100 by default.
						params.put("maxRows", (Integer) DeliveringAllocateFrame.this.maxRowsSpinner.getValue());

						// Product plans list warehouse stock through Stock; box plans list
						// assorted stock through AssortedStock.
						if (!DeliveringAllocateFrame.this.assortedCheckBox.isSelected())
						{
							Stock stock = new RMIProxy(
								Consumer.getDefaultConsumer().getSession()).newStub(
								Stock.class);

							option |= 1;

							if (!stock.list(option, aliasMap, params,
											requestHeaders, errorText))
							{
								throw new Exception((String)errorText.value);
							}
						}
						else
						{
							AssortedStock assortedStock = new RMIProxy(Consumer.
								getDefaultConsumer().getSession()).newStub(
								AssortedStock.class);

							option |= 1;

							if (!assortedStock.list(option, params,
													requestHeaders, errorText))
							{
								throw new RemoteException((String)errorText.value);
							}
						}
					}

					return (RecordSet)requestHeaders.value;
				}
			}

			DeliveringAllocateFrame.this.wireWorker.setWorker(new RefreshWorker());

			class RefreshHook implements WireWorker.Hook
			{
				public void hook(Object result)
				{
					DeliveringAllocateFrame.this.wireWorker.setHook(null);
					DeliveringAllocateFrame.this.wireWorker.setCorrector(null);
					DeliveringAllocateFrame.this.wireWorker.setResumer(null);

					// The rows are loaded into sourceDataSet in product mode and into
					// allocDataSet3, which allocView wraps, in box mode.
					if (!DeliveringAllocateFrame.this.assortedCheckBox.isSelected())
					{
						DataSetHelper.loadFromRecordSet(DeliveringAllocateFrame.this.sourceDataSet, (RecordSet)result);
					}
					else
					{
						DataSetHelper.loadFromRecordSet(DeliveringAllocateFrame.this.allocDataSet3, (RecordSet)result);
					}

					// Visiting the current row again refreshes whatever follows the source cursor.
					if (sourceTable.getDataSet().getRowCount() > 0)
					{
						sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
					}

					updateControlStates();
				}
			}

			DeliveringAllocateFrame.this.wireWorker.setHook(new RefreshHook());
			DeliveringAllocateFrame.this.wireWorker.start();
		}
	}

	// 来源表 选择
	private class SourceAssisSelectAction extends AbstractAction
	{
		public SourceAssisSelectAction()
		{
			super(DataModel.getDefault().getCaption("SELECT"),
				null);

			if (!Beans.isDesignTime())
			{
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
													.getResource(
						"com/jalratro/workbench/resources/buttons/select.png")));
			}

			putValue(SHORT_DESCRIPTION,
					 DataModel.getDefault().getCaption("SELECT"));
		}


		/**
		 * Moves the selected source rows into the plan. They are deleted from the source table,
		 * read back as deleted rows, and added as plan lines unless a line with the same key is
		 * already there.
		 */
		public void actionPerformed(final ActionEvent event)
		{
			if (DeliveringAllocateFrame.this.sourceTable.getDataSet().rowCount() == 0)
			{
				return;
			}
			// Merging first clears the deleted rows left from an earlier selection, so
			// getDeletedRows below returns only this selection.
			DeliveringAllocateFrame.this.sourceTable.getDataSet().mergeChanges(false);

			Variant value = new Variant();
			DataSetView dsv = new DataSetView();

			if (DeliveringAllocateFrame.this.sourceTable.getSelectedRowCount() > 1)
			{
				// View indices become internal row ids before anything is deleted, since each
				// delete shifts the indices.
				int[] selectedRows = DeliveringAllocateFrame.this.sourceTable.getSelectedRows();

				long[] rows = new long[selectedRows.length];

				for (int i = 0; i < selectedRows.length; i++)
				{
					DeliveringAllocateFrame.this.sourceTable.getDataSet().goToRow(selectedRows[i]);
					rows[i] = DeliveringAllocateFrame.this.sourceTable.getDataSet()
						 .getInternalRow();
				}


				for (long row : rows)
				{
					DeliveringAllocateFrame.this.sourceTable.getDataSet()
						 .goToInternalRow(row);
					DeliveringAllocateFrame.this.sourceTable.getDataSet().deleteRow();
				}
			}
			else
			{
				DeliveringAllocateFrame.this.sourceTable.getDataSet().deleteRow();
			}

			// In product mode the source table shows sourceDataSet or dlpDtlAssisTdDataSet; the
			// deleted rows are read from sourceDataSet either way.
			if ((DeliveringAllocateFrame.this.sourceTable.getDataSet() == sourceDataSet) || (DeliveringAllocateFrame.this.sourceTable.getDataSet() == dlpDtlAssisTdDataSet) )
			{
				// updating keeps the plan-line listeners, including the PROD_CODE lookup, from
				// running for these inserts. The values are copied from the source row instead.
				DeliveringAllocateFrame.this.updating = true;

				try
				{
					sourceDataSet.getDeletedRows(dsv);

					DataRow row = new DataRow(allocDataSet, "PROD_ID");

					dsv.first();

					while (dsv.inBounds())
					{
						row.setBigDecimal("PROD_ID",
										  dsv.getBigDecimal("PROD_ID"));

						// Products already on the plan are not added a second time.
						if (!allocDataSet.locate(row, Locate.FIRST))
						{
							allocDataSet.insertRow(false);

							Column col;

							for (int i = 0; i < allocDataSet.getColumnCount(); i++)
							{
								String idfr = allocDataSet.getColumn(i).
									getColumnName();

							// 动态填入匹配dataSet非计算列
								if ((col = dsv.hasColumn(idfr)) != null)
								{
									if (col.getCalcType() == 0)
									{
										dsv.getVariant(idfr, value);
										allocDataSet.setVariant(idfr, value);
									}
								}

							// QTY_ACBL->DELIV_QTY
								if (idfr.equals("DELIV_QTY"))
								{
									// Example: a source row with QTY_ACBL 12 becomes a plan line
									// with DELIV_QTY 12.
									dsv.getVariant("QTY_ACBL", value);
									allocDataSet.setVariant(idfr, value);
								}
							}

							allocDataSet.post();
						}

						dsv.next();
					}
				}
				finally
				{
					DeliveringAllocateFrame.this.updating = false;
				}
			}
			else if (DeliveringAllocateFrame.this.sourceTable.getDataSet() == allocView)
			{
				// In box mode the deleted rows of allocView become boxDataSet lines keyed by
				// class, color, edition and eigen string, with DELIV_BOX taken from QTY_ACBL.
				allocView.getDeletedRows(dsv);

				DataRow row = new DataRow(DeliveringAllocateFrame.this.boxDataSet, new String[]
										  {"PROD_CLS_ID", "COLOR_ID",
										  "EDITION", "EGN_STR"});

				dsv.first();

				while (dsv.inBounds())
				{
					row.setBigDecimal("PROD_CLS_ID",
									  dsv.getBigDecimal("PROD_CLS_ID"));
					row.setBigDecimal("COLOR_ID",
									  dsv.getBigDecimal("COLOR_ID"));
					row.setString("EDITION", dsv.getString("EDITION"));
					row.setString("EGN_STR", dsv.getString("EGN_STR"));

					if (!boxDataSet.locate(row, Locate.FIRST))
					{
						boxDataSet.insertRow(false);

						boxDataSet.setString("PROD_CLS_CODE",
											 dsv.getString("PROD_CLS_CODE"));
						boxDataSet.setString("COLOR_CODE",
											 dsv.getString("COLOR_CODE"));
						boxDataSet.setString("EDITION",
											 dsv.getString("EDITION"));
						boxDataSet.setString("EGN_STR",
											 dsv.getString("EGN_STR"));

						// Setting SAT_NUM goes through DlpBxiTdDataSetColumnChangeListener. That
						// listener looks up the assortment and fills SAT_ID, UNIT_QTY, EGN_STR and
						// the stock figures.
						boxDataSet.setString("SAT_NUM",
											 dsv.getString("SAT_NUM"));

						boxDataSet.setBigDecimal("DELIV_BOX",
												 dsv.getBigDecimal("QTY_ACBL"));
						boxDataSet.post();
					}

					dsv.next();
				}
			}

			DeliveringAllocateFrame.this.sourceTable.getDataSet().goToRow(DeliveringAllocateFrame.this.sourceTable.getDataSet()
						.getRow());
			// The frame is marked modified by hand because the inserts above ran with updating
			// set.
			DeliveringAllocateFrame.this.modified = true;
			updateControlStates();
		}
	}

	/**
	 * For the current plan line, holds one row per matching requirement batch, showing any
	 * allocation already made to it. populateDestination rebuilds it.
	 */
	private StorageDataSet destinationDataSet;

	/**
	 * The spread view over destinationDataSet.
	 */
	private TdDataSet destinationGroupDataSet;

	/**
	 * bxiAllocRcvDataSet and its view bxiAllocRcvTdDataSet are the box-mode counterpart of the
	 * destination rows.
	 */
	private StorageDataSet bxiAllocRcvDataSet;

	private TdDataSet bxiAllocRcvTdDataSet;

	/**
	 * allocDataSet2 is dlpDtlAllocDataSet and holds the product allocation rows, one per source
	 * document and product, with the allocated QTY.
	 */
	private StorageDataSet dlpDtlAllocDataSet;

	private StorageDataSet allocDataSet2;

	/**
	 * The grouped view over allocDataSet2, shown while result grouping is ticked.
	 */
	private TdDataSet clsColorDataSet;

	private StorageDataSet dlpBxiAllocDataSet;

	private TdDataSet dlpBxiAllocTdDataSet;

	/**
	 * boxAllocDataSet is dlpBxiAllocDataSet and holds the box allocation rows;
	 * boxAllocDetailDataSet is the view over it.
	 */
	private StorageDataSet boxAllocDataSet;

	/**
	 * 代配明细.
	 */
	private TdDataSet boxAllocDetailDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * editionDataSet and batchDataSet are one data set, loaded with the EDITION codes.
	 */
	private StorageDataSet batchDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet seasonDataSet;

	/**
	 * Receives the GDN_PROG codes.
	 */
	private StorageDataSet headerDataSet;

	private StorageDataSet docTypeDataSet;

	/**
	 * Lets the opened handler load lookup data only once.
	 */
	private boolean firstLoad = true;

	/**
	 * Set by checkPermission on the worker thread and read by the first-load hook.
	 */
	private boolean hasPermission = false;

	private RecordSet recordSet = null;

	private String dataCollectorDevice = null;

	/**
	 * Marks unsaved changes. It decides which toolbar actions are enabled and whether closing asks
	 * to save.
	 */
	private boolean modified = false;

	/**
	 * Set once preprocessing succeeds and cleared by any data change to the plan. The allocate
	 * actions and the destination rebuild on navigation both need it.
	 */
	private boolean allocateMode = false;

	/**
	 * The re-entrancy guard shared by all listeners. Code that changes several data sets sets it,
	 * and listeners return at once while it is set. It is cleared in a finally block.
	 */
	private boolean updating = false;

	/**
	 * Tells the DELIV_QTY and DELIV_BOX change listeners to keep existing allocations. Only
	 * ShrinkAction sets it.
	 */
	private boolean importing = false;

	/**
	 * Caches the warehouse picked in the warehouse dialog until validate uses it.
	 */
	private Record headRecord = null;

	/**
	 * Caches the receiving unit picked in its dialog until validate uses it.
	 */
	private Record cachedUnitRecord = null;

	/**
	 * Caches the receiving warehouse picked in its dialog.
	 */
	private Record deliveryRecord = null;

	/**
	 * Hands a product record chosen elsewhere to the PROD_CODE change listener. That listener then
	 * skips its own lookup and clears the field.
	 */
	private Record assignRecord = null;

	/**
	 * Holds the stock rows from the last stock query. It is dropped whenever the warehouse, the
	 * mode or a key column is cleared.
	 */
	private RecordSet loadedRecords = null;

	private String collectorName = null;

	/**
	 * Hands a product class record to the PROD_CLS_CODE change listener in the same way.
	 */
	private Record bxiInputRecord = null;

	/**
	 * Hands a color picked in the color dialog to the COLOR_ID change listener.
	 */
	private Record colorRecord = null;

	/**
	 * The sorted requirement batches from the last preprocessing; null until that has run.
	 */
	private RecordSet batchRecords;

	private String lastKey = null;

	private String collectorFormatFile = null;

	/**
	 * Runs server calls off the event thread and passes the result to the hook that is set.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Owner unit id from the session environment, used in every plan key.
	 */
	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	private String currentCode = null;

	/**
	 * Remembers the last warehouse number so that a new plan starts with it.
	 */
	private String warehNum = null;

	private class RefreshAction extends AbstractAction {
		public RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,    new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,  DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Reloads the selected plan. Every data set is emptied and reset, and when a saved plan is
		 * selected the server returns its header, lines and allocations.
		 */
		public void actionPerformed(ActionEvent e) {
			masterDataSet.empty();
			masterDataSet.reset();
			allocDataSet.empty();
			allocDataSet.reset();
			allocDetailDataSet.empty();
			allocDetailDataSet.reset();
			detailDataSet.empty();
			detailDataSet.reset();
			boxDataSet.empty();
			boxDataSet.reset();
			allocDataSet2.empty();
			allocDataSet2.reset();
			clsColorDataSet.empty();
			clsColorDataSet.reset();
			boxAllocDataSet.empty();
			boxAllocDataSet.reset();
			boxAllocDetailDataSet.empty();
			boxAllocDetailDataSet.reset();

			// With the blank entry selected there is nothing to fetch, so the frame stays empty
			// and unmodified.
			if (planComboBox.getSelectedIndex() <= 0) {
				modified = false;
				updateControlStates();
				return;
			}
			class FetchWorker
					implements com.jalratro.econnect.client.WireWorker.Worker {
				public FetchWorker() {
				}

				public Object work() throws Throwable {
					Object[] key = {
							ownerId,
							(String) planComboBox.getSelectedItem()};

					VariantHolder resultHolder = new VariantHolder();
					// The server fills up to seven record sets. The hook loads the first five, in
					// the order header, product lines, product allocations, box lines, box
					// allocations.
					resultHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet()};

					VariantHolder messageHolder = new VariantHolder();
					com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan deliverPlan =
							(new com.jalratro.econnect.rmi.RMIProxy(com.jalratro.econnect.
							client.Consumer.getDefaultConsumer().getSession())).newStub(com.
							jalratro.crosslink.logistics.delivering.intf.DeliverPlan.class);
					boolean succeeded = deliverPlan.get(key, resultHolder, messageHolder);

					if (succeeded) {
						return resultHolder.value;
					}
					else {
						throw new Exception((String) messageHolder.value);
					}
				}
			}
			wireWorker.setWorker(new FetchWorker());

			class FetchHook
					implements com.jalratro.econnect.client.WireWorker.Hook {
				public FetchHook() {
				}

				public void hook(Object resumerResult) {
					wireWorker.setHook(null);

					// Each slot is loaded only if the server returned it.
					if (((RecordSet[]) resumerResult)[0] != null) {
						DataSetHelper.loadFromRecordSet(masterDataSet,
								( (RecordSet[]) resumerResult)[0]);
					}
					if (((RecordSet[]) resumerResult)[1] != null) {
						DataSetHelper.loadFromRecordSet(allocDataSet,
								( (RecordSet[]) resumerResult)[1]);
					}
					if (((RecordSet[]) resumerResult)[2] != null) {
						DataSetHelper.loadFromRecordSet(allocDataSet2,
								( (RecordSet[]) resumerResult)[2]);
					}
					if (((RecordSet[]) resumerResult)[3] != null) {
						DataSetHelper.loadFromRecordSet(boxDataSet,
								( (RecordSet[]) resumerResult)[3]);
					}
					if (((RecordSet[]) resumerResult)[4] != null) {
						DataSetHelper.loadFromRecordSet(boxAllocDetailDataSet,
								( (RecordSet[]) resumerResult)[4]);
					}

					// A fresh load is unmodified and not in allocate mode, so preprocessing must
					// run again before allocating.
					modified = false;
					allocateMode = false;

					updateControlStates();
					if (allocTable.getDataSet().getRowCount() > 0) {
						allocTable.getDataSet().goToRow(0);
					}
					if (resultTable.getDataSet().getRowCount() > 0) {
						resultTable.getDataSet().goToRow(0);
					}

					/* set warehouse number */
					warehNum = masterDataSet.getString("WAREH_NUM");
				}
			}
			wireWorker.setHook(new FetchHook());
			wireWorker.start();
		}
	}

	private class RemoveAction
			extends AbstractAction {
		public RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		/**
		 * Deletes the selected saved plan on the server after the user confirms. The hook then
		 * clears the plan lines and removes the plan number from the list.
		 */
		public void actionPerformed(ActionEvent e) {
			if (planComboBox.getSelectedIndex() <= 0) {
				return;
			}

			class RemoveWorker
					implements com.jalratro.econnect.client.WireWorker.Worker {
				public RemoveWorker() {
				}

				public Object work() throws Throwable {
					boolean removed = false;
					// The confirmation dialog is shown from the worker. Any answer other than YES
					// returns false, and the hook then does nothing.
					switch (JOptionPane.showConfirmDialog(
									DeliveringAllocateFrame.this,
									DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
									DeliveringAllocateFrame.this.getTitle(),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE)) {
						case JOptionPane.YES_OPTION:
							boolean succeeded;
							Object[] key = {
									ownerId,
									planComboBox.getSelectedItem().toString()};
							VariantHolder messageHolder = new VariantHolder();
							succeeded = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
										 newStub(com.jalratro.crosslink.logistics.delivering.
														 intf.DeliverPlan.class).remove(key,messageHolder);
							// A false result from remove raises an exception without text.
							if (succeeded)
								removed = true;
							else throw new Exception();
							break;
					}
					return new Boolean(removed);
				}
			}
			wireWorker.setWorker(new RemoveWorker());

			class RemoveHook
					implements com.jalratro.econnect.client.WireWorker.Hook {
				public RemoveHook() {
				}

				public void hook(Object resumerResult) {
					wireWorker.setHook(null);

					// The clear button empties every detail data set. The finally block resets
					// modified even if clearing throws.
					if ( ( (Boolean) resumerResult).booleanValue()) {
						try {
							// clear all
							deliverClearButton.doClick();
						}
						finally {
							// set states
							modified = false;
							updateControlStates();
						}

						// update plan list
						int currentSelection = planComboBox.getSelectedIndex();
						( (DefaultComboBoxModel) planComboBox.getModel()).removeElementAt(currentSelection);
						if (planComboBox.getItemCount() > 1) {
							planComboBox.setSelectedIndex(Math.min(currentSelection, planComboBox.getItemCount() - 1));
						}
					}
				}
			}
			wireWorker.setHook(new RemoveHook());
			wireWorker.start();
		}
	}

	private class ResultClearAction
			extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Zeroes the allocated quantity of every plan line, deletes every result row and rebuilds
		 * the destination rows. All of this runs under updating, so listeners do not react row by
		 * row.
		 */
		public void actionPerformed(ActionEvent e) {
			// clear all details
			updating = true;
			try {
				// The plan table's current row is remembered and restored after the loops have
				// moved the cursor.
				int row = allocTable.getDataSet().getRow();
				if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
					for (boxDataSet.first(); boxDataSet.inBounds(); boxDataSet.next()) {
						boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
					}
				}
				else {
					for (allocDataSet.first(); allocDataSet.inBounds(); allocDataSet.next()) {
						allocDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
					}
				}
				if (row >= 0) {
					allocTable.getDataSet().goToRow(row);
				}
				// Result rows are deleted while updating is set, so their edit listeners skip the
				// per-row adjustments; the totals zeroed above already cover them.
				resultTable.getDataSet().deleteAllRows();
				// populateDestination rebuilds the destination from batchRecords, which now shows
				// no allocation.
				populateDestination();
			}
			 finally {
				updating = false;
			}
			modified = true;
			updateControlStates();
		}
	}

	private class ResultDeleteAction
			extends AbstractAction {
		ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		/**
		 * Deletes the selected result rows one by one. Each delete runs the result data set's edit
		 * listener, which lowers the plan line's allocated quantity and zeroes the matching
		 * destination row.
		 */
		public void actionPerformed(ActionEvent e) {
			long rows[] = null;
			// Internal row ids are collected first because each delete shifts the view indices.
			if (resultTable.getSelectedRowCount() > 1) {
				int selRows[] = resultTable.getSelectedRows();
				rows = new long[selRows.length];
				for (int i = 0; i < selRows.length; i++) {
					resultTable.getDataSet().goToRow(selRows[i]);
					rows[i] = resultTable.getDataSet().getInternalRow();
				}
			}
			else {
				rows = new long[] {
						resultTable.getDataSet().getInternalRow()};
			}

			for (int i0 = 0, len = rows.length; i0 < len; i0++) {
				long row = rows[i0];
				if (resultTable.getDataSet().getInternalRow() != row) {
					resultTable.getDataSet().goToInternalRow(row);
				}
				resultTable.getDataSet().deleteRow();
			}
		}
	}

	private class ResultShieldItemListener
			implements java.awt.event.ItemListener {
		/**
		 * The shield panel is shown while the box is ticked. The result data set is then
		 * refiltered, so its row filter applies or drops the panel's conditions.
		 */
		public void itemStateChanged(ItemEvent e) {
			filterPanel2.setVisible(autoAllocCheckBox.isSelected());
			resultTable.getDataSet().refilter();
		}
	}

	private class ResultSpreadedCheckItemListener
			implements java.awt.event.ItemListener {
		/**
		 * After posting any pending edit, switches the result table between allocDataSet2 and its
		 * grouped view. If the post fails, the check box is flipped back and the error goes to the
		 * exception listeners.
		 */
		public void itemStateChanged(ItemEvent e) {
			try {
				resultTable.getDataSet().post();
			}
			catch (DataSetException x) {
				// restore states
				resultGroupCheckBox.setSelected(!resultGroupCheckBox.isSelected());
				// dispatch the exception
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(
							(destinationSpreadCheckBox.isSelected() ?
							 bxiAllocRcvTdDataSet : destinationDataSet),
							destinationTable, x));
				}
				else {
					throw x;
				}
				return;
			} // end catch

			updating = true;
			try {
				// When grouping is on, clsColorDataSet wraps allocDataSet2 and is shown in
				// the table. When it is off, the wrapper is detached and the plain data set is shown. The
				// updating flag is held during the switch.
				if (resultGroupCheckBox.isSelected()) {
					clsColorDataSet.setDataSet(allocDataSet2);
					resultTable.setDataSet(clsColorDataSet);
				}
				else {
					clsColorDataSet.setDataSet(null);
					resultTable.setDataSet(allocDataSet2);
				}
			}
			 finally {
				updating = false;
			}
			if (resultTable.getDataSet().rowCount() > 0) {
				resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
			}
		}
	}

	private class SaveAction
			extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		/**
		 * Posts pending edits and packs the changes of five data sets into DeltaRecordSets. They
		 * are sent to the server as an add or a modify, and the hook writes back server values and
		 * keys.
		 */
		public void actionPerformed(ActionEvent e) {
			// post all changes
			allocTable.getDataSet().post();
			masterDataSet.post();
			allocDataSet.post();
			boxDataSet.post();
			allocDataSet2.post();
			boxAllocDetailDataSet.post();

			// save DeltaRecordSet's
			final DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[5];
			for (int i = 0; i < deltaRecordSets.length; i++) {
				deltaRecordSets[i] = new DeltaRecordSet();
			}

			DataSetHelper.saveToDeltaRecordSet(masterDataSet,
																				 deltaRecordSets[0],
																				 false,
																				 false);
			DataSetHelper.saveToDeltaRecordSet(allocDataSet,
																				 deltaRecordSets[1],
																				 false,
																				 false);
			DataSetHelper.saveToDeltaRecordSet(allocDataSet2,
																				 deltaRecordSets[2],
																				 false,
																				 false);
			DataSetHelper.saveToDeltaRecordSet(boxDataSet,
																				 deltaRecordSets[3],
																				 false,
																				 false);
			DataSetHelper.saveToDeltaRecordSet(boxAllocDetailDataSet, deltaRecordSets[4], false, false);

			// force 'modify' operation if no change to master data set
			if (deltaRecordSets[0].recordCount() == 0) {
				// With tracing off, the current master row is appended as both the new record and
				// a clone of it, then tracing is turned back on.
				deltaRecordSets[0].setTrace(false);
				Record record = new Record(deltaRecordSets[0].getFormat());

				DataRow row = new DataRow(masterDataSet);
				masterDataSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, record);

				deltaRecordSets[0].append( (int) masterDataSet.getInternalRow(),
																	2, record,
																	(Record) record.clone());
				deltaRecordSets[0].setTrace(true);
			}

			class SaveWorker
					implements com.jalratro.econnect.client.WireWorker.Worker {
				public SaveWorker() {
				}

				public Object work() throws Throwable {
					VariantHolder keyHolder = new VariantHolder();
					VariantHolder deltaHolder = new VariantHolder();

					VariantHolder messageHolder = new VariantHolder();
					com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan deliverPlan = (new com.jalratro.econnect.rmi.RMIProxy(com.jalratro.econnect.client.Consumer.getDefaultConsumer().getSession())).newStub(com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan.class);
					// An empty selected item marks a plan that has not been saved yet, so it goes through
					// add with a null key. Any other text is the plan number and goes through modify. When
					// either call fails, the message the server put in messageHolder becomes the exception text.
					if (planComboBox.getSelectedItem().toString().length() == 0) {
						if (!deliverPlan.add(null, deltaRecordSets, keyHolder, deltaHolder, messageHolder))
							throw new Exception((String) messageHolder.value);
					}
					else {
						if (!deliverPlan.modify(new Object[] {ownerId, planComboBox.getSelectedItem().toString()}, deltaRecordSets, keyHolder, deltaHolder, messageHolder))
							throw new Exception((String) messageHolder.value);
					}
					return new Object[] {keyHolder.value, deltaHolder.value};
				}
			} //SaveWorker

			wireWorker.setWorker(new SaveWorker());

			class SaveHook
					implements com.jalratro.econnect.client.WireWorker.Hook {
				public SaveHook() {
				}

				public void hook(Object resumerResult) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The reply holds the plan key, read as owner unit id and plan number, and the
					// deltas to backfill for each slot.
					Object[] result1 = (Object[]) ( (Object[]) resumerResult)[0];

					DeltaRecordSet[] result2 = (DeltaRecordSet[]) ( (Object[]) resumerResult)[1];

					// updating keeps data change listeners from marking the frame modified while
					// server values are written back.
					updating = true;
					try {
						// backfill
						if (result2[0] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(masterDataSet,
									result2[0]);
						}
						if (result2[1] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(allocDataSet,
									result2[1]);
						}
						if (result2[2] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2,
									result2[2]);
						}
						if (result2[3] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(boxDataSet,
									result2[3]);
						}
						if (result2[4] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(boxAllocDetailDataSet, result2[4]);
						}

						// keys
						masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) result1[0]);
						masterDataSet.setString("DLP_NUM", (String) result1[1]);
						masterDataSet.post();

						// merge
						masterDataSet.mergeChanges(false);
						// Merging makes the saved state the new baseline, so the next save sends
						// only later changes.
						allocDataSet.mergeChanges(false);
						allocDataSet2.mergeChanges(false);
						boxDataSet.mergeChanges(false);
						boxAllocDetailDataSet.mergeChanges(false);

						// add to plan list
						if (planComboBox.getSelectedItem().toString().length() == 0) {
							// A newly added plan is appended to the combo box and selected.
							String currentPlanNumber = masterDataSet.getString("DLP_NUM");
							( (DefaultComboBoxModel) planComboBox.getModel()).addElement(
									currentPlanNumber);
							planComboBox.setSelectedItem(currentPlanNumber);
						}

					}
					 finally {
						updating = false;
					}

					// set state
					modified = false;
					updateControlStates();
				}
			} // end Hook

			wireWorker.setHook(new SaveHook());
			wireWorker.start();
		}
	}

	/**
	 * Edit listener of the product plan lines. It checks each added or updated line, flags the
	 * first modification, and removes a line's allocations when the line is deleted.
	 */
	private class DlpDtlDataSetEditListener extends EditAdapter {
		public void adding(DataSet source, ReadWriteRow newRow) {
			validateDetail(source, newRow);
		}

		public void updating(DataSet source, ReadWriteRow newRow, ReadRow oldRow) {
			validateDetail(source, newRow);
		}

		/**
		 * modifying runs before the row changes. Only the first change after a load or save calls
		 * updateControlStates.
		 */
		public void modifying(DataSet source) throws Exception {
			if (updating)
				return;

			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void deleting(DataSet source) {
			if (updating)
				return;

			// The shield filter is dropped so that every result row can be found.
			if (autoAllocCheckBox.isSelected())
				autoAllocCheckBox.doClick();

			updating = true;

			try {
				DataRow keyRow;

				// When the destination is spread, the key is built for the grouped view on class,
				// color and edition; otherwise it is built on PROD_ID. It is then searched in
				// whatever data set the result table shows.
				if (destinationSpreadCheckBox.isSelected()) {
					keyRow = new DataRow(clsColorDataSet, new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EDITION" });

					keyRow
							.setBigDecimal("PROD_CLS_ID", source
									.getBigDecimal("PROD_CLS_ID"));

					keyRow.setBigDecimal("COLOR_ID", source
							.getBigDecimal("COLOR_ID"));

					keyRow.setString("EDITION", source.getString("EDITION"));
				}

				else {
					keyRow = new DataRow(allocDataSet2, "PROD_ID");

					keyRow.setBigDecimal("PROD_ID", source
							.getBigDecimal("PROD_ID"));
				}

				// Remove every result row that belongs to the deleted detail row
				while (resultTable.getDataSet().locate(keyRow, Locate.FIRST))
					resultTable.getDataSet().deleteRow();
			}

			finally {
				updating = false;
			}
		}
	}

	/**
	 * Row filter on allocDataSet2. While the shield box is ticked, rows that do not match
	 * filterPanel2 are hidden.
	 */
	private class DlpDtlAllocDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (autoAllocCheckBox.isSelected() && !filterPanel2.match(row))
				response.ignore();
			else
				response.add();
		}
	}

	/**
	 * Any data change to the product lines marks the frame modified and leaves allocate mode. That
	 * disables the allocate actions until preprocessing runs again.
	 */
	private class DlpDtlDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			if (updating)
				return;

			modified = true;

			allocateMode = false;

			updateControlStates();
		}
	}

	/**
	 * Changes to allocDataSet2 only mark the frame modified; allocate mode is kept.
	 */
	private class DlpDtlAllocDataSetDataChangeListener extends
			DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			if (updating)
				return;

			modified = true;

			updateControlStates();
		}
	}

	/**
	 * A user delete in sourceDataSet marks the frame modified.
	 */
	private class DlpDtlAssisDataSetEditListener extends EditAdapter {
		public void deleted(DataSet source) {
			if (updating)
				return;

			modified = true;

			updateControlStates();
		}
	}

	/**
	 * Validates the plan's warehouse number against the owner's WH units, fills WAREH_ID and
	 * WAREH_NAME, and remembers the number for new plans.
	 */
	private class DlpDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant newValue) {
			// An empty number clears the warehouse id and name and stores a null.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				source.setAssignedNull("WAREH_ID");

				source.setAssignedNull("WAREH_NAME");
			}

			else {
				// headRecord from the dialog saves a second lookup when its number equals the
				// typed value.
				if (headRecord == null
						|| !headRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								"WH", true, DeliveringAllocateFrame.this,
								recordSetHolder, errorHolder))
							throw new Exception((String) errorHolder.value);

						headRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);

						newValue.setString(headRecord.getField("UNIT_NUM")
								.getString());
					}

					catch (Exception e) {
						// Lookup failures become a DataAwareException pointing at warehNumField.
						throw new DataAwareException(1004,
								e.getMessage(), column, warehNumField);
					}
				}

				source.setBigDecimal("WAREH_ID", headRecord.getField("UNIT_ID")
						.getNumber());

				source.setString("WAREH_NAME", headRecord.getField("UNIT_NAME")
						.getString());

				warehNum = newValue.getString();

				// The cached record is dropped after one use.
				headRecord = null;
			}
		}

		public void changed(DataSet source, Column column, Variant changedTo) {
			// A new warehouse drops the cached stock rows, since they were queried for the old
			// warehouse.
			loadedRecords = null;
		}
	}

	private class DlpDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the owner's WH unit dialog and caches the pick in headRecord for validate.
		 */
		public Variant customEdit(DataSet source, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog.select(
					DeliveringAllocateFrame.this, ownerId, "WH", null, false,
					true);

			if (rs != null) {
				headRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(headRecord.getField("UNIT_NUM").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetNavigationListener implements
			NavigationListener {
		/**
		 * In allocate mode, moving between rows of the plain product table rebuilds the
		 * destination rows for the new line.
		 */
		public void navigated(NavigationEvent e) {
			if (updating)
				return;

			// The spread and box tables have their own navigation listeners.
			if (allocTable.getDataSet() != allocDataSet) {
				return;
			}

			if (allocateMode) {
				updating = true;

				try {
					populateDestination();
				}

				finally {
					updating = false;
				}
			}
		}
	}

	private class DlpDataSetRcvUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the hierarchy dialog limited to PT units and caches the pick in cachedUnitRecord
		 * for validate.
		 */
		public Variant customEdit(DataSet source, Column column) {
			RecordSet rs = SysHierarchyUnitSelectDialog.select(
					DeliveringAllocateFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), null, new String[] { "PT" },
					new String[] { "PT" }, false, null, false,
					new String[] { "PT" });

			if (rs != null) {
				Variant result = new Variant(Variant.STRING);

				cachedUnitRecord = rs.getRecord(0);

				// The owner itself is shown as "*"
				if (cachedUnitRecord.getField("UNIT_ID").getNumber().compareTo(
						ownerId) == 0)
					result.setString("*");
				else
					result.setString(cachedUnitRecord.getField("UNIT_NUM")
							.getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Works on new rows only. With no class set, any product color can be picked; otherwise
		 * only colors of that class. The pick is cached in colorRecord.
		 */
		public Variant customEdit(DataSet source, Column column) {
			if (!source.isEditingNewRow())
				return null;

			RecordSet rs;

			if (source.isNull("PROD_CLS_ID"))
				rs = ProductColorSelectDialog.select(
						DeliveringAllocateFrame.this, null, false, false);
			else
				rs = ColorInProductSelectDialog.select(
						DeliveringAllocateFrame.this, source
								.getBigDecimal("PROD_CLS_ID"), false);

			if (rs != null) {
				colorRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(colorRecord.getField("COLOR_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validates COLOR_ID. allocDataSet uses this listener directly, and detailDataSet reaches
		 * it through DlpBxiDataSetColorIdColumnChangeListener.
		 */
		public void validate(DataSet source, Column column, Variant newValue)
				throws RemoteException {
			if (updating)
				return;

			// Values set while a product or class record is being applied need no check, and
			// neither do nulls.
			if (assignRecord != null || bxiInputRecord != null || newValue.isNull())
				return;

			// A typed color without a dialog pick is checked against the class on the server, so
			// the class has to be set first.
			if (colorRecord == null) {
				if (source.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(source
							.getColumn("PROD_CLS_CODE"));

				VariantHolder errorHolder = new VariantHolder();

				if (!ProductColorHelper.get(new Object[] {
						source.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal() }, null, errorHolder))
					throw new RuntimeException((String) errorHolder.value);
			}

			try {
				// PROD_CLS_ID can be null here only when the dialog set colorRecord, because the
				// path without it throws above. The class columns are then taken from the picked
				// color.
				if (source.isNull("PROD_CLS_ID")) {
					source.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
							"PROD_CLS_ID").getNumber());

					source.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());

					source.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());

					source.setBigDecimal("QTY_DIGIT", colorRecord.getField(
							"QTY_DIGIT").getNumber());

					source.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
				}

				// Stock figures are refreshed only for box lines.
				if (source == detailDataSet)
					refreshStock(source, "COLOR_ID", newValue.getBigDecimal());
			}

			finally {
				// colorRecord is cleared in the finally block, so a stale pick is not reused.
				colorRecord = null;
			}
		}
	}

	private class DlpDtlDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Works on new rows only. The picked class is cached in bxiInputRecord for validate.
		 */
		public Variant customEdit(DataSet source, Column column) {
			if (!source.isEditingNewRow())
				return null;

			RecordSet rs;

			rs = ProductClassSelectDialog.select(DeliveringAllocateFrame.this,
					null, false, false);

			if (rs != null) {
				bxiInputRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(bxiInputRecord.getField("PROD_CLS_CODE").getString());

				return result;
			}

			return null;
		}
	}

	private class DlpDtlDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validates the product class code and copies the class columns into the row. allocDataSet
		 * uses it directly, and detailDataSet reaches it through delegation.
		 */
		public void validate(DataSet source, Column column, Variant newValue)
				throws Exception {
			if (updating)
				return;

			// While a product or color record is being applied, that code sets the class columns
			// itself.
			if (assignRecord != null || colorRecord != null)
				return;

			String inputText = newValue.getString();

			// An empty code clears the class columns. On box lines the stock figures and the stock
			// cache are cleared as well.
			if (inputText.length() == 0) {
				source.setAssignedNull("PROD_CLS_ID");

				source.setAssignedNull("PROD_NAME");

				source.setAssignedNull("QTY_DIGIT");

				source.setAssignedNull("SPEC_GRP_ID");

				if (source == detailDataSet) {
					source.setAssignedNull("STK_ON_HAND");
					source.setAssignedNull("QTY_ACBL");
					source.setAssignedNull("QTY_CMTD");

					loadedRecords = null;
				}
			}

			else {
				// Without a dialog pick, the class is looked up by code on the server, and the
				// code it finds replaces the typed text.
				if (bxiInputRecord == null) {
					VariantHolder recordSetsHolder = new VariantHolder();

					TransientRecordSet[] recordSets = new TransientRecordSet[2];

					recordSets[0] = new TransientRecordSet();

					recordSetsHolder.value = recordSets;

					VariantHolder errorHolder = new VariantHolder();

					if (!ProductClassHelper.get(inputText, true,
							DeliveringAllocateFrame.this, recordSetsHolder,
							errorHolder))
						throw new Exception((String) errorHolder.value);

					bxiInputRecord = ((RecordSet[]) recordSetsHolder.value)[0]
							.getRecord(0);

					newValue.setString(bxiInputRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				// refreshStock is given the new class id directly, because the row does not hold
				// it yet.
				if (source == detailDataSet)
					refreshStock(source, "PROD_CLS_ID", bxiInputRecord.getField(
							"PROD_CLS_ID").getNumber());

				try {
					source.setBigDecimal("PROD_CLS_ID", bxiInputRecord.getField(
							"PROD_CLS_ID").getNumber());

					source.setString("PROD_NAME", bxiInputRecord.getField(
							"PROD_NAME").getString());

					source.setBigDecimal("QTY_DIGIT", bxiInputRecord.getField(
							"QTY_DIGIT").getNumber());

					source.setString("SPEC_GRP_ID", bxiInputRecord.getField(
							"SPEC_GRP_ID").getString());

					// A class with several colors, or with no color, leaves COLOR_ID as it is;
					// otherwise its single color is written. EDITION follows the same rule.
					BigDecimal colorId = (BoolStr.getBoolean(bxiInputRecord
							.getField("MULTI_COLOR").getString()) || (bxiInputRecord
							.getField("COLOR_ID").isNull() == true)) ? null
							: bxiInputRecord.getField("COLOR_ID").getNumber();

					String edition = (BoolStr.getBoolean(bxiInputRecord
							.getField("MULTI_EDITION").getString()) || (bxiInputRecord
							.getField("EDITION").isNull() == true)) ? null
							: bxiInputRecord.getField("EDITION").getString();

					if (colorId != null)
						source.setBigDecimal("COLOR_ID", colorId);

					if (edition != null)
						source.setString("EDITION", edition);
				}

				finally {
					bxiInputRecord = null;
				}
			}
		}
	}

	private class DlpDtlDataSetDelivQtyColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * validate rounds DELIV_QTY to the product's QTY_DIGIT decimals. Example: QTY_DIGIT 2
		 * turns 3.456 into 3.46 with half-up rounding.
		 */
		public void validate(DataSet source, Column column, Variant newValue) {
			if (!newValue.isNull())
				newValue
						.setBigDecimal(newValue.getBigDecimal().setScale(
								source.getBigDecimal("QTY_DIGIT").intValue(),
								BigDecimal.ROUND_HALF_UP));
		}

		/**
		 * Every allocation of the product, across all source documents, is deleted and ALLOC_QTY
		 * is reset, unless ShrinkAction marked the change as importing.
		 */
		public void changed(DataSet source, Column column, Variant changedTo) {
			if (importing)
				return;

			updating = true;

			try {
				DataRow keyRow = new DataRow(allocDataSet2, new String[] { "PROD_ID" });

				keyRow.setBigDecimal("PROD_ID", source.getBigDecimal("PROD_ID"));

				while (allocDataSet2.locate(keyRow, Locate.FIRST))
					allocDataSet2.deleteRow();

				source.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
			}

			finally {
				updating = false;
			}
		}
	}

	private class DlpDtlAllocDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet source) throws Exception {
			if (updating)
				return;

			updating = true;

			// ALLOC_QTY is read-only to users, so it is editable only while this code adjusts it.
			allocDataSet.getColumn("ALLOC_QTY").setEditable(true);

			try {
				DataRow keyRow = new DataRow(allocDataSet, "PROD_ID");

				keyRow.setBigDecimal("PROD_ID", source.getBigDecimal("PROD_ID"));

				if (allocDataSet.locate(keyRow, Locate.FIRST)) {
					// Example: a line with ALLOC_QTY 9 and a deleted allocation of 5 leaves 4.
					allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal(
							"ALLOC_QTY").subtract(
							source.getBigDecimal("QTY")));

					allocDataSet.post();
				}

				keyRow = new DataRow(destinationDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
						"PROD_ID" });

				keyRow.setBigDecimal("SRC_DOC_UNIT_ID", source
						.getBigDecimal("SRC_DOC_UNIT_ID"));

				keyRow.setString("SRC_DOC_TYPE", source
						.getString("SRC_DOC_TYPE"));

				keyRow.setString("SRC_DOC_NUM", source.getString("SRC_DOC_NUM"));

				keyRow
						.setBigDecimal("PROD_ID", source
								.getBigDecimal("PROD_ID"));

				if (destinationDataSet.locate(keyRow, Locate.FIRST)) {
					destinationDataSet.setBigDecimal("ALLOC_QTY",
							BigDecimal.ZERO);

					destinationDataSet.post();
				}
			}

			finally {
				updating = false;

				allocDataSet.getColumn("ALLOC_QTY").setEditable(false);
			}
		}
	}

	private String boxCodeMatchingRule = null;

	/**
	 * Compiled in fetchInitData from BOX_CODE_MATCHING_RULE. During data collector import, codes
	 * that match it are tried as box codes first.
	 */
	private Pattern boxCodePattern = null;

	/**
	 * Semicolon-separated document type codes whose check boxes applyInitData ticks at start-up.
	 */
	private String defaultRelatedDocTypes = null;

	/**
	 * Holds the PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA setting for $DLA; applyInitData passes it to
	 * productInputPanel.setFreezeAtWrong.
	 */
	private boolean importingDc;

	/**
	 * Holds the PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA setting for $DLA; applyInitData passes
	 * it to productBxiInputPanel.setFreezeAtWrong.
	 */
	private boolean batchMode;

    /**
     * Runs on the worker thread. It gathers the lookup record sets into an 11-slot array for
     * applyInitData and reads system parameters into fields.
     */
    private Object fetchInitData() throws Exception {
        // The slot order must match applyInitData: 0 GDN progress codes, 1 colors, 2 specs, 3
        // editions, 4 to 6 spec values, captions and default spec number, 7 document types, 8
        // plans, 9 seasons, 10 brands.
        Object[] result = new Object[11];

        result[0] = SysCodeHelper.getRecordSet("GDN_PROG");
        result[1] = ColorHelper.getRecordSet();
        result[2] = SpecHelper.getRecordSet();
        result[3] = SysCodeHelper.getRecordSet("EDITION");
        result[4] = SpecHelper.getSpecValues();
        result[5] = SpecHelper.getSpecCaptions();
        result[6] = SpecHelper.getDefaultSpecNumber();
        result[7] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[8] = this.listDeliverPlans();
        result[9] = SysCodeHelper.getRecordSet("SEASON");
        result[10] = BrandHelper.getRecordSet();

        String componentName = "DOC_DTL";
        PatternedCodeTable pct;

        // The collector device and format file are looked up under the DOC_DTL component name.
        // updateControlStates enables import only when both are non-empty.
        pct = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_DEVICE"));
        this.dataCollectorDevice = pct.get(new String[] { componentName }, null);
        
        pct = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_FORMAT_FILE"));
        this.collectorFormatFile = pct.get(new String[] { componentName }, null);
        
        this.boxCodeMatchingRule = SysParameterHelper
                .getValue("BOX_CODE_MATCHING_RULE");
        this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);
        this.defaultRelatedDocTypes = SysParameterHelper
                .getValue("DELIVER_ALLOCATION_DEFAULT_RELATED_DOC_TYPES");

        this.importingDc = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "$DLA" }, null));
        this.batchMode = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "$DLA" }, null));
        
        return result;
    }

    /**
     * Runs on the event thread with the array from fetchInitData. It loads the lookup data sets,
     * fills the progress and plan combo boxes, configures the spread views and selects defaults.
     */
    private void applyInitData(Object initData) throws Exception {
        Object[] result = (Object[]) initData;

        DataSetHelper.loadFromRecordSet(this.headerDataSet,
                (RecordSet) result[0]);
        
        Vector types = new Vector();
        int defaultSelectedIndex = -1;
        int currentSelectedIndex = -1;

        // Only the codes PG, CN and DD are offered, and CN is preselected. Example: codes XX, PG,
        // CN give the list PG, CN with index 1 selected.
        for (int i = 0; i < ((RecordSet) result[0]).recordCount(); i++) {
            String value = ((RecordSet) result[0]).getRecord(i)
            		.getField("CODE").getString();

            if (value.equals("PG") 
            		|| value.equals("CN")
            		|| value.equals("DD")) {
                types.add(new CodeValue(value,
                		((RecordSet) result[0]).getRecord(i)
                				.getField("DESCRIPTION").getString()));
                currentSelectedIndex++;

                if (value.equals("CN")) {
                    defaultSelectedIndex = currentSelectedIndex;
                }
            }
        }

        this.gdnComboBox.setModel(new DefaultComboBoxModel(types));

        if (defaultSelectedIndex >= 0) {
            this.gdnComboBox.setSelectedIndex(defaultSelectedIndex);
        }

        DataSetHelper.loadFromRecordSet(this.colorDataSet,
                (RecordSet) result[1]);
        DataSetHelper
                .loadFromRecordSet(this.specDataSet, (RecordSet) result[2]);
        DataSetHelper.loadFromRecordSet(this.batchDataSet, (RecordSet) result[3]);
        DataSetHelper.loadFromRecordSet(this.docTypeDataSet,
                (RecordSet) result[7]);

        RecordSet match = (RecordSet) result[8];
        Vector dlp = new Vector();

        // The blank first entry stands for a new, unsaved plan.
        dlp.add("");

        for (int i = 0; i < match.recordCount(); i++) {
            dlp.add(match.getRecord(i).getField("DLP_NUM").getString());
        }

        this.dlpComboBox.setModel(new DefaultComboBoxModel(dlp));

        // All four tables get the same multi-line spec header settings, grouped by SPEC_GRP_ID.
        this.allocTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.allocTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.allocTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.allocTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.sourceTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.destinationTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        this.destinationTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.resultTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Each view gets its key and value column settings and uses the spec number as expanded
        // key, with values, captions and default taken from slots 4 to 6. The views that follow
        // repeat this setup with their own columns.
        this.allocDetailDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS" });
        this.allocDetailDataSet.setValueColumns(new String[] { "QTY_ACBL=#S",
                "DELIV_QTY=#S", "ALLOC_QTY=#S" });
        this.allocDetailDataSet.setEnabledValueColumns(new String[] {
                "QTY_ACBL", "DELIV_QTY", "ALLOC_QTY" });
        this.allocDetailDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.allocDetailDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.allocDetailDataSet.setExpandedKeyName("SPEC_NUM");
        this.allocDetailDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.destinationGroupDataSet.setKeyColumns(new String[] {
                "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
                "SRC_DOC_NUM", "RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID",
                "RCV_WAREH_NUM", "RCV_WAREH_NAME", "REQD_DATE",
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.destinationGroupDataSet.setValueColumns(new String[] { "QTY=#S",
                "ALLOC_QTY=#S" });
        this.destinationGroupDataSet.setEnabledValueColumns(new String[] {
                "QTY", "ALLOC_QTY" });
        this.destinationGroupDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.destinationGroupDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.destinationGroupDataSet.setExpandedKeyName("SPEC_NUM");
        this.destinationGroupDataSet.setArrangeType(TdArrangeType.byColumn);
        this.destinationGroupDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.clsColorDataSet.setKeyColumns(new String[] { "SRC_DOC_UNIT_ID",
                "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", "SRC_DOC_NUM",
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:*=COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.clsColorDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.clsColorDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.clsColorDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.clsColorDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.clsColorDataSet.setExpandedKeyName("SPEC_NUM");
        this.clsColorDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.dlpDtlAssisTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.dlpDtlAssisTdDataSet.setValueColumns(new String[] { "QTY_ACBL=#S" });
        this.dlpDtlAssisTdDataSet
                .setEnabledValueColumns(new String[] { "QTY_ACBL" });
        this.dlpDtlAssisTdDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.dlpDtlAssisTdDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.dlpDtlAssisTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.dlpDtlAssisTdDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.boxDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", 
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=DELIV_BOX;ALLOC_BOX;REMARKS;;STK_ON_HAND;QTY_CMTD;QTY_ACBL;TTL_DELIV_BOX;TTL_ALLOC_BOX" });
        this.boxDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.boxDataSet.setEnabledValueColumns(new String[] {
                "QTY" });
        this.boxDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.boxDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.boxDataSet.setExpandedKeyName("SPEC_NUM");
        this.boxDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.allocView.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", 
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;QTY_ACBL" });
        this.allocView.setValueColumns(new String[] { "QTY=#S" });
        this.allocView.setEnabledValueColumns(new String[] {
                "QTY" });
        this.allocView.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.allocView.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.allocView.setExpandedKeyName("SPEC_NUM");
        this.allocView.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.bxiAllocRcvTdDataSet.setKeyColumns(new String[] { 
        		"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", 
        		"SRC_DOC_NUM", 
        		"RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID", 
        		"RCV_WAREH_NUM", "RCV_WAREH_NAME", "REQD_DATE", 
        		"PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", 
        		"COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC", 
        		"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=BOX;ALLOC_BOX" });
        this.bxiAllocRcvTdDataSet.setValueColumns(new String[] { 
        		"QTY=#S" });
        this.bxiAllocRcvTdDataSet.setEnabledValueColumns(new String[] { 
        		"QTY" });
        this.bxiAllocRcvTdDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.bxiAllocRcvTdDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.bxiAllocRcvTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.bxiAllocRcvTdDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.boxAllocDetailDataSet.setKeyColumns(new String[] { 
        		"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", 
        		"SRC_DOC_NUM", 
        		"PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", 
        		"COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC", 
        		"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=BOX" });
        this.boxAllocDetailDataSet.setValueColumns(new String[] { 
        		"QTY=#S" });
        this.boxAllocDetailDataSet.setEnabledValueColumns(new String[] { 
        		"QTY" });
        this.boxAllocDetailDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.boxAllocDetailDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.boxAllocDetailDataSet.setExpandedKeyName("SPEC_NUM");
        this.boxAllocDetailDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        // prodDataSet, the product lines, gets an index on PROD_CODE. boxDataSet gets one on class
        // code, color, edition and eigen string.
        this.prodDataSet.addIndex(new SortDescriptor("UIDX$",
                new String[] { "PROD_CODE" }, new boolean[1], Locale
                        .getDefault().toString(), 3), null);
        this.boxDataSet
        		.addIndex(new SortDescriptor("UIDX$", new String[] {
        				"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"}, 
                new boolean[3], Locale.getDefault().toString(), 3), null);

        // The first saved plan is selected when there is one, and through its item listener the
        // combo clicks the refresh button.
        if (this.dlpComboBox.getItemCount() > 1) {
            this.dlpComboBox.setSelectedIndex(1);
        }

        DataSetHelper.loadFromRecordSet(this.seasonDataSet,
                (RecordSet) result[9]);
        DataSetHelper
                .loadFromRecordSet(this.brandDataSet, (RecordSet) result[10]);

        Vector dest = new Vector();

        // Only the stock type S is offered, and SourceAssisRefreshAction queries it.
        dest.add(new CodeValue("S", DataModel.getDefault().getCaption("STOCK")));

        this.typeComboBox.setModel(new DefaultComboBoxModel(dest));
        this.typeComboBox.setSelectedIndex(0);
        this.filterCheckBox.setSelected(true);
        
        // Pre-select the related document types listed in the system parameter
        String[] tokens = this.defaultRelatedDocTypes.split(";");
        
        // Tokens that match no check box are ignored.
        for (String token : tokens) {
        	if (token.equals("SLC")) {
        		this.slcCheckBox.setSelected(true);
        	} else if (token.equals("SLO")) {
	    		this.sloCheckBox.setSelected(true);
	    	} else if (token.equals("IBC")) {
	    		this.ibcCheckBox.setSelected(true);
	    	} else if (token.equals("IBO")) {
	    		this.iboCheckBox.setSelected(true);
	    	} else if (token.equals("PRC")) {
	    		this.prcCheckBox.setSelected(true);
	    	} else if (token.equals("IRC")) {
	    		this.ircCheckBox.setSelected(true);
	    	} else if (token.equals("PUC")) {
	    		this.pucCheckBox.setSelected(true);
	    	}
        }
        
        this.productInputPanel.setFreezeAtWrong(this.importingDc);
        this.productBxiInputPanel.setFreezeAtWrong(this.batchMode);
    }

    /**
     * Lists plans on the server. Unless DELIVER_PLAN_SHARED_BETWEEN_USERS is true, only plans
     * whose OPR_ID is the current user are listed.
     */
    private RecordSet listDeliverPlans() throws Exception {
        ConditionTree tree = new ConditionTree();

        tree.setRoot(new ConditionJointNode("AND"));

        if (!BoolStr.getBoolean(SysParameterHelper
                .getValue("DELIVER_PLAN_SHARED_BETWEEN_USERS"))) {
            ConditionLeafNode filterLeaf = new ConditionLeafNode("OPR_ID",
                    RecordFieldFormat.NUMBER, "=");

            filterLeaf.setNumber((BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("USER_ID"));
            tree.addChildLast(tree.getRoot(), filterLeaf);
        }

        HashMap params = new HashMap();

        params.put("filter", tree);

        VariantHolder match = new VariantHolder();

        match.value = new TransientRecordSet();

        VariantHolder msgTextHolder = new VariantHolder();
        DeliverPlan planManager = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(DeliverPlan.class);

        if (!planManager.list(params, match, msgTextHolder)) {
            throw new Exception((String) msgTextHolder.value);
        }

        return (RecordSet) match.value;
    }

    /**
     * Asks the security helper whether the user may use DELIVERING_ALLOCATE; the first-load hook
     * reads the result.
     */
    private void checkPermission() throws Exception {
        VariantHolder msgTextHolder = new VariantHolder();

        this.hasPermission = SysUserPaHelper.validate(null,
                "DELIVERING_ALLOCATE", Global.UNKNOWN_ID, msgTextHolder);
    }

	/**
	 * Messages come from the package's Res bundle.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(DeliveringAllocateFrame.class.getPackage().getName()
					+ ".Res");

	private class DtlAllocClearAction extends AbstractAction {

		DtlAllocClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/"
							+ "clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			updating = true;
			try {
				int allocRow = allocTable.getDataSet().getRow();

				if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
					boxDataSet.first();
					while (boxDataSet.inBounds()) {
						boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
						boxDataSet.next();
					}
				} else {
					allocDataSet.first();
					while (allocDataSet.inBounds()) {
						allocDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
						allocDataSet.next();
					}
				}
				if (allocRow >= 0) {
					allocTable.getDataSet().goToRow(allocRow);
				}
				// Both deletes happen while updating is set, so their edit listeners skip the
				// per-row adjustments.
				resultTable.getDataSet().deleteAllRows();
				destinationTable.getDataSet().deleteAllRows();
			} finally {
				updating = false;
			}
			modified = true;
			updateControlStates();

		}

	}

	private class DtlAllocDataSetEditListener extends EditAdapter {

		@Override
		public void deleting(DataSet ds) {
			if (updating) {
				return;
			}
			if (autoAllocCheckBox.isSelected()) {
				autoAllocCheckBox.doClick();
			}
			updating = true;
			try {
				DataRow keyRow;
				// With the destination spread, the key is built for the grouped view and includes
				// class, color and edition; otherwise it uses PROD_ID. The source document columns
				// are added to either key below.
				if (destinationSpreadCheckBox.isSelected()) {
					keyRow =
						new DataRow(clsColorDataSet, new String[] { "SRC_DOC_UNIT_ID",
							"SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION" });
					keyRow.setBigDecimal("PROD_CLS_ID", ds.getBigDecimal("PROD_CLS_ID"));
					keyRow.setBigDecimal("COLOR_ID", ds.getBigDecimal("COLOR_ID"));
					keyRow.setString("EDITION", ds.getString("EDITION"));
				} else {
					keyRow =
						new DataRow(allocDataSet2, new String[] { "SRC_DOC_UNIT_ID",
							"SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });
					keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
				}
				keyRow.setBigDecimal("SRC_DOC_UNIT_ID", ds.getBigDecimal("SRC_DOC_UNIT_ID"));
				keyRow.setString("SRC_DOC_TYPE", ds.getString("SRC_DOC_TYPE"));
				keyRow.setString("SRC_DOC_NUM", ds.getString("SRC_DOC_NUM"));
				// Only the first matching result row is deleted.
				if (resultTable.getDataSet().locate(keyRow, Locate.FIRST)) {
					resultTable.getDataSet().deleteRow();
				}
				keyRow = new DataRow(allocDataSet, new String[] { "PROD_ID" });
				keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
				if (allocDataSet.locate(keyRow, Locate.FIRST)) {
					// Example: a line with ALLOC_QTY 9 minus the deleted row's 3 leaves 6.
					allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal("ALLOC_QTY")
						.subtract(ds.getBigDecimal("ALLOC_QTY")));
					allocDataSet.post();
				}
			} finally {
				updating = false;
			}

		}

	}

	/**
	 * Lets the user type ALLOC_QTY on a destination row. validate rounds and bounds the value and
	 * moves the product line total; changed writes the matching allocDataSet2 row.
	 */
	private class DtlAllocDataSetAllocQtyColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant value) throws Exception,
				DataSetException {
			if (updating) {
				return;
			}

			if (!value.isNull()) {
				// The value is rounded half-up to the product's QTY_DIGIT decimals before any
				// check.
				value.setBigDecimal(value.getBigDecimal().setScale(ds.getBigDecimal("QTY_DIGIT")
					.intValue(), BigDecimal.ROUND_HALF_UP));
			}

			if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				throw new DataSetException(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
					.getDefault().getCaption("DLP_DTL.ALLOC_QTY"), BigDecimal.ZERO));
			}

			// Zero takes the row's old allocation back off the line total.
			if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
				try {
					updating = true;
					allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal("ALLOC_QTY")
						.subtract(ds.getBigDecimal("ALLOC_QTY")));
				} finally {
					updating = false;
				}
				return;
			}

			// Worked example: a line with DELIV_QTY 10 and ALLOC_QTY 7 leaves 3. Raising a row
			// from 2 to 4 adds 2, which fits. Raising it to 6 adds 4 and is refused, as is any
			// value above the row's QTY.
			BigDecimal allocQty = allocDataSet.getBigDecimal("DELIV_QTY")
				.subtract(allocDataSet.getBigDecimal("ALLOC_QTY"));
			BigDecimal adjustQty = value.getBigDecimal().subtract(ds.getBigDecimal("ALLOC_QTY"));
			if (adjustQty.compareTo(allocQty) > 0
				|| value.getBigDecimal().compareTo(ds.getBigDecimal("QTY")) > 0) {
				throw new DataSetException(resourceBundle.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
			}
			try {
				updating = true;
				allocDataSet.setBigDecimal("ALLOC_QTY",
					allocDataSet.getBigDecimal("ALLOC_QTY").add(adjustQty));
			} finally {
				updating = false;
			}
		}

		@Override
		public void changed(DataSet ds, Column column, Variant value) {
			if (updating) {
				return;
			}

			if (autoAllocCheckBox.isSelected()) {
				autoAllocCheckBox.doClick();
			}
			updating = true;
			allocDataSet2.setEnableInsert(true);
			try {
				DataRow keyRow =
					new DataRow(allocDataSet2, new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
						"SRC_DOC_NUM", "PROD_ID" });
				keyRow.setBigDecimal("SRC_DOC_UNIT_ID", ds.getBigDecimal("SRC_DOC_UNIT_ID"));
				keyRow.setString("SRC_DOC_TYPE", ds.getString("SRC_DOC_TYPE"));
				keyRow.setString("SRC_DOC_NUM", ds.getString("SRC_DOC_NUM"));
				keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
				// Zero deletes the allocation row if present. Other values insert the row when it
				// is missing, copying this destination row, and set QTY.
				boolean found = allocDataSet2.locate(keyRow, Locate.FIRST);
				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					if (found) {
						allocDataSet2.deleteRow();
					}
				} else {
					if (!found) {
						allocDataSet2.insertRow(false);
						ds.copyTo(allocDataSet2);
					}
					allocDataSet2.setBigDecimal("QTY", value.getBigDecimal());
				}
			} finally {
				// allocDataSet2 is posted before updating is cleared, so its data change listener
				// ignores the post; modified is set explicitly below.
				allocDataSet2.post();
				updating = false;
				allocDataSet2.setEnableInsert(false);
			}
			modified = true;
			updateControlStates();
		}

	}

	private class DlpLookupComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Any change of the plan combo box clicks deliverButton, which is the refresh button,
			// so picking a plan reloads it.
			deliverButton.doClick();
		}

	}

	private class DlpDtlTdDataSetNavigationListener implements NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			// Does for the spread view what the plain table's listener does; populateDestination
			// then collects every product line of the visible class, color and edition.
			if (updating) {
				return;
			}
			if (allocTable.getDataSet() != allocDetailDataSet) {
				return;
			}
			if (allocateMode) {
				updating = true;
				try {
					populateDestination();
				} finally {
					updating = false;
				}
			}
		}

	}

	private class DlpDtlTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

		@Override
		public void validate(TdDataSet ds, ReadWriteRow tdRow) {
			if (tdRow.getString("PROD_CLS_CODE").length() == 0
				|| tdRow.getString("SPEC_NUM").length() == 0) {
				ds.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}

			VariantHolder records = new VariantHolder();
			records.value = new TransientRecordSet();
			VariantHolder errorMessage = new VariantHolder();
			try {
				if (!ProductHelper.getByNumber(new Object[] { tdRow.getString("PROD_CLS_CODE"),
					tdRow.getString("COLOR_CODE"), "#" + tdRow.getString("SPEC_NUM"),
					tdRow.getString("EDITION") }, false, null, records, errorMessage)) {
					throw new Exception((String) errorMessage.value);
				}
				assignRecord = ((RecordSet) records.value).getRecord(0);
				ds.getDataSet().setString("PROD_CODE", assignRecord.getField("PROD_CODE").getString());
			} catch (Exception e) {
				// Lookup failures become a DataSetException carrying the server text.
				throw new DataSetException(e.getMessage());
			}

		}

	}

	private class DlpDtlTdDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (updating) {
				return;
			}
			modified = true;
			allocateMode = false;
			updateControlStates();
		}

	}

	private class DlpDtlTdDataSetColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant value) {
			if (updating) {
				return;
			}
			if (ds.isEditingNewRow()) {
				return;
			}
			if (!column.getColumnName().equals("PROD_CLS_CODE")
				&& !column.getColumnName().equals("COLOR_CODE")
				&& !column.getColumnName().equals("EDITION")
				&& !column.getColumnName().equals("SAT_NUM")
				&& !column.getColumnName().equals("QTY")) {
				return;
			}
			Variant value2 = new Variant();
			ds.getVariant(column.getColumnName(), value2);
			value.setVariant(value2);
		}

	}

	private class DlpDtlDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet ds, Column column) {
			if (!ds.isEditingNewRow()) {
				return null;
			}
			RecordSet records = ProductSelectDialog.select(DeliveringAllocateFrame.this, null,
				false, false);
			if (records != null) {
				assignRecord = records.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(assignRecord.getField("PROD_CODE").getString());
				return v;
			}
			return null;
		}

	}

	private class DlpDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant value) throws Exception {
			if (updating) {
				return;
			}
			// An existing product line keeps its code: the new value is replaced with the stored
			// one.
			if (!ds.isEditingNewRow() && ds == allocDataSet) {
				value.setString(ds.getString("PROD_CODE"));
				return;
			}
			String prodCode = value.getString();
			// An empty code clears every product column.
			if (prodCode.length() == 0) {
				ds.setAssignedNull("PROD_ID");
				ds.setAssignedNull("PROD_CLS_ID");
				ds.setAssignedNull("PROD_CLS_CODE");
				ds.setAssignedNull("PROD_NAME");
				ds.setAssignedNull("COLOR_ID");
				ds.setAssignedNull("QTY_DIGIT");
				ds.setAssignedNull("SPEC_GRP_ID");
				ds.setAssignedNull("SPEC_ID");
				ds.setAssignedNull("EDITION");
			} else {
				// Without a record handed over by a dialog or input panel, the code is looked up
				// on the server and the code found replaces the typed text.
				if (assignRecord == null) {
					VariantHolder records = new VariantHolder();
					records.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true, DeliveringAllocateFrame.this,
						records, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					assignRecord = ((RecordSet) records.value).getRecord(0);
					value.setString(assignRecord.getField("PROD_CODE").getString());
				}
				BigDecimal prodClsId = assignRecord.getField("PROD_CLS_ID").getNumber();
				// Stock figures are filled only for product lines in quantity mode.
				if (!assortedCheckBox.isSelected() && ds == allocDataSet) {
					// Stock of the product class is loaded once and reused while it stays the same
					if ((loadedRecords == null ? -1 : loadedRecords.locate(0, "PROD_CLS_ID",
						prodClsId, 0)) < 0) {
						int operation = 0 | 1;
						String unitName = "WAREHOUSE";
						String context = "PRODUCT";
						HashMap configMap = new HashMap();
						configMap.put("WAREHOUSE", unitName);
						configMap.put("PRODUCT", context);

						VariantHolder records = new VariantHolder();
						records.value = new TransientRecordSet();
						VariantHolder errorMessage = new VariantHolder();

						Stock stock =
							new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(Stock.class);

						ConditionTree filter = new ConditionTree();
						filter.setRoot(new ConditionJointNode("AND"));
						ConditionLeafNode leaf;
						leaf = new ConditionLeafNode("WAREH_NUM", RecordFieldFormat.STRING, "=");
						leaf.setString(masterDataSet.getString("WAREH_NUM"));
						filter.addChildLast(filter.getRoot(), leaf);
						leaf = new ConditionLeafNode("PROD_CLS_ID", RecordFieldFormat.NUMBER, "=");
						leaf.setNumber(prodClsId);
						filter.addChildLast(filter.getRoot(), leaf);
						HashMap criterionMap = new HashMap();
						criterionMap.put("filter", filter);

						// The query lists warehouse stock filtered by the plan's warehouse number
						// and the product class.
						if (!stock.list(operation, configMap, criterionMap, records, errorMessage)) {
							throw new RemoteException((String) errorMessage.value);
						}
						loadedRecords = (RecordSet) records.value;
					}
					// When the product has a stock row, its available quantity also becomes the
					// proposed DELIV_QTY. Otherwise the stock columns are cleared and DELIV_QTY
					// stays as it is.
					int row = loadedRecords.locate(0, "PROD_ID",
						assignRecord.getField("PROD_ID").getNumber(), 0);
					if (row >= 0) {
						ds.setBigDecimal("STK_ON_HAND",
							loadedRecords.getRecord(row).getField("STK_ON_HAND").getNumber());
						ds.setBigDecimal("QTY_CMTD",
							loadedRecords.getRecord(row).getField("QTY_CMTD").getNumber());
						ds.setBigDecimal("QTY_ACBL",
							loadedRecords.getRecord(row).getField("QTY_ACBL").getNumber());
						ds.setBigDecimal("DELIV_QTY",
							loadedRecords.getRecord(row).getField("QTY_ACBL").getNumber());
					} else {
						ds.setAssignedNull("STK_ON_HAND");
						ds.setAssignedNull("QTY_CMTD");
						ds.setAssignedNull("QTY_ACBL");
					}
				}
				try {
					ds.setBigDecimal("PROD_ID", assignRecord.getField("PROD_ID").getNumber());
					ds.setBigDecimal("PROD_CLS_ID", prodClsId);
					ds.setString("PROD_CLS_CODE", assignRecord.getField("PROD_CLS_CODE")
						.getString());
					ds.setString("PROD_NAME", assignRecord.getField("PROD_NAME").getString());
					ds.setBigDecimal("COLOR_ID", assignRecord.getField("COLOR_ID").getNumber());
					ds.setBigDecimal("QTY_DIGIT", assignRecord.getField("QTY_DIGIT").getNumber());
					ds.setString("SPEC_GRP_ID", assignRecord.getField("SPEC_GRP_ID").getString());
					ds.setBigDecimal("SPEC_ID", assignRecord.getField("SPEC_ID").getNumber());
					ds.setString("EDITION", assignRecord.getField("EDITION").getString());
				} finally {
					// assignRecord is cleared once it has been used, whether or not the copy
					// succeeds.
					assignRecord = null;
				}
			}
		}

	}

	/**
	 * The actions are field initialisers. They run before the constructor body calls
	 * initComponents, so the buttons can bind to them there.
	 */
	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private NewAction newAction = new NewAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private PreprocessAction preprocessAction = new PreprocessAction();

	private GenerateAction generateAction = new GenerateAction();
	private PerspectiveAction perspectiveAction = new PerspectiveAction();
	private DeliverNewNewAction deliverNewNewAction = new DeliverNewNewAction();
	private DeliverBatchAction deliverBatchAction = new DeliverBatchAction();
	private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();
	private DeliverClearAction deliverClearAction = new DeliverClearAction();
	private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();

	private class DeliverAllocateAllAction
			extends AbstractAction {
		DeliverAllocateAllAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE_ALL"),null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
								getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE_ALL"));
		}

		/**
		 * Runs allocateBox on every row of the plan table, from first to last. No row list is
		 * built; the cursor walks the table itself, under updating, so navigation does not rebuild
		 * the destination on each row.
		 */
		public void actionPerformed(ActionEvent e) {
			updating=true;
			try{
				allocTable.getDataSet().first();
				while(allocTable.getDataSet().inBounds()){
					allocateBox();
					allocTable.getDataSet().next();
				}
			}finally{
				updating = false;
			}
			allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());

			modified = true;
			updateControlStates();

		}
	}

	private class DeliverAssisInputCheckItemListener
			implements ItemListener {

		/**
		 * Shows the input card panel while assistance input is ticked. The box or product input
		 * panel is shown according to BXI_ENABLED.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (!assistCheckBox.isSelected()) {
				cardPanel.setVisible(false);
			}
			else {
				cardPanel.setVisible(true);
				if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
					cardLayout.show(cardPanel, productBxiInputPanel.getName());
				}
				else {
					cardLayout.show(cardPanel, productInputPanel.getName());
				}
       
			}
		}
	}

	private class DeliverBatchAction
			extends AbstractAction {

		public DeliverBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		/**
		 * Adds several product lines at once from the multi-select product dialog, each with
		 * DELIV_QTY 1 and ALLOC_QTY 0. Works only in the plain product table.
		 */
		public void actionPerformed(ActionEvent e) {
			if (allocTable.getDataSet() != allocDataSet) {
				return;
			}

			try {
				RecordSet recordSet = null;

				if ( (recordSet = ProductSelectDialog.select(DeliveringAllocateFrame.this,
						null, true, false)) != null) {
					// Before inserting, a blank new row is dropped and any other pending edit is
					// posted.
					if (allocDataSet.isEditingNewRow() && allocDataSet.isNull("PROD_ID")) {
						allocDataSet.cancel();
					}
					else {
						allocDataSet.post();
					}
					int i = 0;

					for (int cnt = recordSet.recordCount(); i < cnt; i++) {
						// assignRecord hands each picked product to the PROD_CODE listener, so no
						// lookup is needed per line.
						assignRecord = recordSet.getRecord(i);
						allocDataSet.insertRow(false);
						allocDataSet.setString("PROD_CODE",
																	assignRecord.getField("PROD_CODE").getString());
						allocDataSet.setBigDecimal("DELIV_QTY",
																			java.math.BigDecimal.ONE);
						allocDataSet.setBigDecimal("ALLOC_QTY",
																			java.math.BigDecimal.ZERO);
						allocDataSet.post();
					}
				}
			}
			catch (DataSetException ex) {
				// DataSet errors go to the registered exception listeners when there are any;
				// otherwise they are rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(allocTable.getDataSet(),
														 allocTable, ex));
				}
				else {
					throw ex;
				}
			}
		}
	}

	private class DeliverClearAction
			extends AbstractAction {

		DeliverClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		/**
		 * Deletes every plan line and allocation in both modes and empties the destination tables,
		 * under updating so the per-row listeners stay quiet. The frame is then marked modified.
		 */
		public void actionPerformed(ActionEvent e) {
			updating = true;
			try {
				allocDataSet.deleteAllRows();
				allocDetailDataSet.deleteAllRows();
				detailDataSet.deleteAllRows();
				boxDataSet.deleteAllRows();
				allocDataSet2.deleteAllRows();
				clsColorDataSet.deleteAllRows();
				boxAllocDataSet.deleteAllRows();
				boxAllocDetailDataSet.deleteAllRows();
				destinationDataSet.empty();
				destinationGroupDataSet.empty();
				bxiAllocRcvDataSet.empty();
				bxiAllocRcvTdDataSet.empty();


			}
			finally {
				updating = false;
			}

			modified = true;
			updateControlStates();
		}
	}

	private class DeliverDataFooterCheckItemListener
			implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Shows the totals footer while the footer box is ticked.
			totalPanel.setVisible(dataFooterCheckBox.isSelected());
		}
	}

	private class DeliverDeleteAction
			extends AbstractAction {

		DeliverDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		/**
		 * Deletes the selected plan lines. The edit listeners of the data set shown remove their
		 * allocations.
		 */
		public void actionPerformed(ActionEvent e) {
			long[] rows = null;

			if (allocTable.getSelectedRowCount() > 1) {
				int[] r = allocTable.getSelectedRows();

				rows = new long[r.length];
				for (int i = 0; i < r.length; i++) {
					allocTable.getDataSet().goToRow(r[i]);
					rows[i] = allocTable.getDataSet().getInternalRow();
				}
			}
			else {
				rows = new long[] {
						allocTable.getDataSet().getInternalRow()};
			}
			for (long internalRow : rows) {
				if (allocTable.getDataSet().getInternalRow() != internalRow) {
					allocTable.getDataSet().goToInternalRow(internalRow);
				}
				allocTable.getDataSet().deleteRow();
			}
		}
	}

	private class DeliverImportFromDcAction
			extends AbstractAction {

		DeliverImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		/**
		 * Imports quantities from a data collector. A background thread uploads the device file
		 * and parses it with the configured format. Each record is added to the product lines on
		 * the event thread, with a processing dialog for progress, errors and retry.
		 */
		public void actionPerformed(ActionEvent e) {
			// A pending edit is posted first, so the import starts from stored rows.
			if (allocDataSet.isEditing()) {
				allocDataSet.post();
			}

			final ObjectHolder status = new ObjectHolder();

			// status is shared with the processing dialog. It is 0 while running, and the wait
			// loop below reads the dialog's answers from it.
			status.object = 0;

			final ProcessingDialog dlg = new ProcessingDialog();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					String errorMessage = null;

					try {
						// The format file is loaded from resources with a .format suffix, and the
						// uploaded file is parsed with it.
						String fname = DataCollectorFactory.getDevice(dataCollectorDevice).
								uploadFile();
						RecordSet data;
						InputStream formatIS = ResourceLocater.loadStream(collectorFormatFile +
								".format");
						FormattedData formattedData = new FormattedData(formatIS);

						formatIS.close();
						formatIS = new FileInputStream(fname);
						formattedData.load(formatIS);
						formatIS.close();
						data = formattedData.getData();

						final VariantHolder errorMessageHolder = new VariantHolder();
						final VariantHolder productSetHolder = new VariantHolder();

						productSetHolder.value = new TransientRecordSet();
						final Box box = new RMIProxy(Consumer.getDefaultConsumer().
																							 getSession()).newStub(Box.
								class);
						final VariantHolder boxSetValotrHolder = new VariantHolder();

						boxSetValotrHolder.value = new TransientRecordSet[] {
								null, new TransientRecordSet(), null};
						final DataRow row = new DataRow(allocDataSet, "PROD_CODE");
						// postedCount is an array so the event-thread runnable can change it. It
						// counts the lines of the current record already posted.
						final int[] postedCount = new int[1];

						for (int i = 0; i < data.recordCount(); i++) {
							// The loop stops as soon as the dialog sets a non-zero status.
							if ( (Integer) status.object != 0) {
								break;
							}

							final ObjectHolder successHolder = new ObjectHolder();

							successHolder.object = true;

							final Record r = data.getRecord(i);

							// Each record is applied on the event thread while the background
							// thread waits.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String prodCode = r.getField("PROD_CODE").getString();
										java.math.BigDecimal delivQty = r.getField("QTY").getNumber();
										RecordSet pdRs;
										boolean isBox = false;

										// A code matching the box pattern is first tried as a box,
										// whose product lines count QTY times the record quantity;
										// any other code is looked up as a product.
										if (boxCodePattern.matcher(prodCode).matches() &&
												box.get(prodCode, boxSetValotrHolder, errorMessageHolder)) {
											pdRs = ( (RecordSet[]) boxSetValotrHolder.value)[1];
											isBox = true;
										}
										else if (ProductHelper.getByNumber(prodCode,
												false, null, productSetHolder, errorMessageHolder)) {
											pdRs = (RecordSet) productSetHolder.value;
										}
										else {
											throw new Exception( (String) errorMessageHolder.value);
										}
										// Lines start at postedCount, so a retry skips the lines
										// already posted. Example: a box of three products that
										// fails on the third leaves postedCount at 2, and the
										// retry posts only that line.
										for(int n = postedCount[0]; n < pdRs.recordCount(); n++) {
											Record nr = pdRs.getRecord(n);
											prodCode = nr.getField("PROD_CODE").getString();
											row.setString("PROD_CODE", prodCode);
											// An existing line is increased and a missing one
											// inserted. Example: a box line with QTY 2 and a
											// record quantity of 5 adds 10.
											if (allocDataSet.locate(row, Locate.FIRST)) {
												allocDataSet.editRow();
												allocDataSet.setBigDecimal("DELIV_QTY", allocDataSet.
																									getBigDecimal("DELIV_QTY").
																									add(isBox ?
														nr.getField("QTY").getNumber().multiply(delivQty) :
														delivQty));
											}
											else {
												allocDataSet.insertRow(false);
												allocDataSet.setString("PROD_CODE", prodCode);
												allocDataSet.setBigDecimal("DELIV_QTY", isBox ?
																									nr.getField("QTY").getNumber().
																									multiply(delivQty) :
																									delivQty);
											}
											allocDataSet.post();
											postedCount[0]++;
										}
									}
									catch (Exception exception) {
										// On failure the pending row is cancelled, the message is
										// passed to the dialog and the record is marked as failed.
										allocDataSet.cancel();
										dlg.request(exception.getMessage());
										successHolder.object = false;
									}
								}
							});
							if ( ( (Boolean) successHolder.object).booleanValue()) {
								// A successful record resets postedCount for the next one.
								postedCount[0] = 0;
								continue;
							}

							// Wait for the user's answer: 2 retries the record, 3 skips it, anything else aborts
							synchronized (status) {
								while ( (Integer) status.object == 0) {
									try {
										status.wait();
									}
									catch (InterruptedException exception2) {
										break;
									}
								}
								if ( (Integer) status.object == 2) {
									status.object = 0;
									// Decrementing i makes the loop's i++ land on the same record again, so a retry
									// takes that record again from its first line not yet posted.
									i--;
									continue;
								}
								if ( (Integer) status.object == 3) {
									status.object = 0;
									postedCount[0] = 0;
								}
								else {
									status.object = 4;
									break;
								}
							}
						}
					}
					catch (Exception exception1) {
						// An interruption ends the import without an error message.
						if (!(exception1 instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(exception1);
						}
					}
					try {
						// The dialog is closed and the cursor set again on the event thread,
						// whether or not the import succeeded.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dlg.close();
								allocDataSet.goToRow(allocDataSet.getRow());
							}
						});
					}
					catch (Exception dialogException) {
					}
					if (errorMessage != null) {
						final String message = errorMessage;

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(DeliveringAllocateFrame.this,
																							message,
																							DeliveringAllocateFrame.this.
																							getTitle(),
																							JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			// The thread is handed to the processing dialog together with the status holder and a
			// loading message.
			dlg.start(DeliveringAllocateFrame.this, status,
								resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
								thread);
		}
	}

	private class DeliverNewNewAction
			extends AbstractAction {

		DeliverNewNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
						getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Inserts a blank row into whichever data set the plan table shows.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				allocTable.getDataSet().insertRow(false);
			}
			catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(allocTable.getDataSet(),
														 allocTable, ex));
				}
				else {
					throw ex;
				}
			}
		}
	}

	private class DeliverSpreadedCheckItemListener
			implements ItemListener {

		/**
		 * Switches the plan table between allocDataSet and its spread view after posting. A failed
		 * post flips the box back and reports the error.
		 */
		public void itemStateChanged(ItemEvent e) {
			try {
				allocTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				deliverSpreadCheckBox.setSelected(!deliverSpreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(deliverSpreadCheckBox.isSelected() ?
														 detailDataSet : allocDataSet,
														 allocTable, ex));
					return;
				}
				else {
					throw ex;
				}
			}
			updating = true;
			try {
				// The spread view is bound to allocDataSet only while it is shown and is detached
				// otherwise.
				if (deliverSpreadCheckBox.isSelected()) {
					allocDetailDataSet.setDataSet(allocDataSet);
					allocTable.setDataSet(allocDetailDataSet);
				}
				else {
					allocDetailDataSet.setDataSet(null);
					allocTable.setDataSet(allocDataSet);
				}
			}
			finally {
				updating = false;
			}
			if (allocTable.getDataSet().getRowCount() > 0) {
				allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
			}
		}
	}

	private class DestinationSpreadedCheckItemListener
			implements ItemListener {

		/**
		 * Switches the destination table between destinationDataSet and its spread view after
		 * posting. A failed post flips the box back and reports the error.
		 */
		public void itemStateChanged(ItemEvent e) {
			try {
				destinationTable.getDataSet().post();
			}
			catch (DataSetException ex) {
				destinationSpreadCheckBox.setSelected(!destinationSpreadCheckBox.
																							isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new
							ExceptionEvent(destinationSpreadCheckBox.isSelected() ?
														 bxiAllocRcvTdDataSet : destinationDataSet,
														 destinationTable, ex));
					return;
				}
				else {
					throw ex;
				}
			}
			if (destinationSpreadCheckBox.isSelected()) {
				destinationGroupDataSet.setDataSet(destinationDataSet);
				destinationTable.setDataSet(destinationGroupDataSet);
			}
			else {
				destinationGroupDataSet.setDataSet(null);
				destinationTable.setDataSet(destinationDataSet);
			}
			if (destinationTable.getDataSet().rowCount() > 0) {
				destinationTable.getDataSet().goToRow(destinationTable.getDataSet().
																							getRow());
			}
		}
	}

	private class DlpBxiAllocTdDataSetDataChangeListener
			extends DataChangeAdapter {
		/**
		 * Changes to box allocations mark the frame modified.
		 */
		public void dataChanged(DataChangeEvent e) {
			if (updating) {
				return;
			}

			modified = true;
			updateControlStates();
		}
	}
	private DeliverImportFromDcAction deliverImportFromDcAction = new DeliverImportFromDcAction();
	private DeliverAllocateAllAction deliverAllocateAllAction = new DeliverAllocateAllAction();

	/**
	 * Builds every data set with its columns and listeners, then the Swing layout. Many fields are
	 * assigned in chains here, so the chained names refer to one object.
	 */
	private void initComponents() throws Exception {

		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		// editionDataSet and batchDataSet are one object, loaded with the EDITION codes.
		editionDataSet = batchDataSet = new StorageDataSet();
		headerDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		destinationGroupDataSet = new TdDataSet();
		brandDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		// clsColorDataSet starts closed to inserts; code that adds grouped result rows opens it
		// briefly.
		clsColorDataSet = new TdDataSet();
		clsColorDataSet.setEnableInsert(false);
		clsColorDataSet.open();
		masterDataSet = new StorageDataSet();
		masterDataSet.addDataChangeListener(new DlpDataSetDataChangeListener());
		Column column = new Column();
		column.setModel("DLP.UNIT_ID");
		Column column1 = new Column();
		column1.setModel("DLP.DLP_NUM");
		Column column2 = new Column();
		column2.setModel("DLP.WAREH_ID");
		Column column3 = new Column();
		// The warehouse number column has a dialog editor and a validating change listener. The
		// receiving unit and receiving warehouse columns below are set up the same way.
		column3.addColumnCustomEditListener(new DlpDataSetWarehNumColumnCustomEditListener());
		column3.addColumnChangeListener(new DlpDataSetWarehNumColumnChangeListener());
		column3.setModel("WAREH.WAREH_NUM");
		Column column4 = new Column();
		column4.setModel("WAREH.WAREH_NAME");
		Column column5 = new Column();
		column5.setModel("DLP.RCV_UNIT_ID");
		Column column6 = new Column();
		column6.setCharacterCase(CharacterCase.upperCase);
		column6.addColumnCustomEditListener(new DlpDataSetRcvUnitNumColumnCustomEditListener());
		column6.addColumnChangeListener(new DlpDataSetRcvUnitNumColumnChangeListener());
		column6.setModel("RCV_UNIT.RCV_UNIT_NUM");
		Column column7 = new Column();
		column7.setModel("RCV_UNIT.RCV_UNIT_NAME");
		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("SRO.RCV_WAREH_ID");
		Column column9 = new Column();
		column9.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		column9.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		column9.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column10 = new Column();
		column10.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column11 = new Column();
		// Changing BXI_ENABLED clears all plan lines and allocations.
		column11.addColumnChangeListener(new DlpDataSetBxiEnabledColumnChangeListener());
		column11.setModel("DLP.BXI_ENABLED");
		Column column12 = new Column();
		column12.setModel("DLP.OPR_ID");
		Column column13 = new Column();
		column13.setModel("DLP.OP_TIME");
		Column column14 = new Column();
		column14.setModel("DLP.REMARKS");
		masterDataSet.setColumns(new Column[]{column,
				column1,
				column2,
				column3,
				column4,
				column5,
				column6,
				column7,
				column8,
				column9,
				column10,
				column11,
				column12,
				column13,
				column14});
		masterDataSet.open();
		masterDataSet.addEditListener(new DlpDataSetEditListener());
		// One storage data set serves as dlpDtlDataSet, allocDataSet and prodDataSet.
		dlpDtlDataSet = allocDataSet = prodDataSet = new StorageDataSet();
		dlpDtlDataSet.addDataChangeListener(new DlpDtlDataSetDataChangeListener());
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("DLP_DTL.PROD_ID");
		Column column16 = new Column();
		column16.setModel("PRODUCT.PROD_CODE");
		column16.setCustomEditable(true);
		column16.addColumnCustomEditListener(new DlpDtlDataSetProdCodeColumnCustomEditListener());
		column16.addColumnChangeListener(new DlpDtlDataSetProdCodeColumnChangeListener());
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("PROD_CLS.PROD_CLS_ID");
		Column column18 = new Column();
		column18.setModel("PROD_CLS.PROD_CLS_CODE");
		column18.setCustomEditable(true);
		column18.addColumnCustomEditListener(new DlpDtlDataSetProdClsCodeColumnCustomEditListener());
		column18.addColumnChangeListener(new DlpDtlDataSetProdClsCodeColumnChangeListener());
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("PROD_CLS.PROD_NAME");
		column19.setEditable(false);
		Column column20 = new Column();
		column20.setModel("PROD_CLS.QTY_DIGIT");
		column20.setVisible(0);
		Column column21 = new Column();
		column21.setModel("PROD_CLS.SPEC_GRP_ID");
		column21.setVisible(0);
		Column column22 = new Column();
		column22.setModel("PRODUCT.COLOR_ID");
		column22.addColumnChangeListener(new DlpDtlDataSetColorIdColumnChangeListener());
		column22.setVisible(0);
		Column column23 = new Column();
		column23.setModel("COLOR.COLOR_CODE");
		column23.setCustomEditable(true);
		column23.addColumnCustomEditListener(new DlpDtlDataSetColorCodeColumnCustomEditListener());
		column23.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setModel("COLOR.COLOR_NAME");
		column24.setEditable(false);
		column24.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		Column column25 = new Column();
		column25.setModel("PRODUCT.SPEC_ID");
		column25.setVisible(0);
		Column column26 = new Column();
		column26.setModel("SPEC.SPEC_CODE");
		column26.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column26.setVisible(0);
		Column column27 = new Column();
		column27.setModel("SPEC.SPEC_NUM");
		column27.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column27.setVisible(0);
		Column column28 = new Column();
		column28.setModel("SPEC.SPEC_NAME");
		column28.setEditable(false);
		column28.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		Column column29 = new Column();
		column29.setModel("PRODUCT.EDITION");
		column29.setVisible(0);
		Column column30 = new Column();
		column30.setModel("SYS_CODE_DESC.EDITION_DESC");
		column30.setEditable(false);
		column30.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column31 = new Column();
		column31.setModel("B$WAREH_STK.STK_ON_HAND");
		column31.setEditable(false);
		Column column32 = new Column();
		column32.setModel("B$WAREH_STK.QTY_CMTD");
		column32.setEditable(false);
		Column column33 = new Column();
		column33.setModel("B$WAREH_STK.QTY_ACBL");
		column33.setEditable(false);
		Column column34 = new Column();
		column34.addColumnChangeListener(new DlpDtlDataSetDelivQtyColumnChangeListener());
		column34.setModel("DLP_DTL.DELIV_QTY");
		Column column35 = new Column();
		column35.setModel("DLP_DTL.ALLOC_QTY");
		column35.setEditable(false);
		// TTL_ALLOC_QTY and TTL_DELIV_QTY sum the lines for the totals footer.
		Column column36 = new Column();
		column36.setModel("DLP_DTL.REMARKS");
		Column column37 = new Column();
		column37.setModel("DLP_DTL.ALLOC_QTY");
		column37.setColumnName("TTL_ALLOC_QTY");
		column37.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
		column37.setCalcType(2);
		Column column38 = new Column();
		column38.setModel("DLP_DTL.DELIV_QTY");
		column38.setColumnName("TTL_DELIV_QTY");
		column38.setAgg(new AggDescriptor(null, "DELIV_QTY", new SumAggOperator()));
		column38.setCalcType(2);
		dlpDtlDataSet.setColumns(new Column[]{column15,
				column16,
				column17,
				column18,
				column19,
				column20,
				column21,
				column22,
				column23,
				column24,
				column25,
				column26,
				column27,
				column28,
				column29,
				column30,
				column31,
				column32,
				column33,
				column34,
				column35,
				column36,
				column37,
				column38});
		dlpDtlDataSet.open();
		dlpDtlDataSet.addNavigationListener(new DlpDtlDataSetNavigationListener());
		dlpDtlDataSet.addEditListener(new DlpDtlDataSetEditListener());
		// allocDetailDataSet is the spread view, bound to allocDataSet only while the deliver
		// spread box is ticked.
		dlpDtlTdDataSet = allocDetailDataSet = new TdDataSet();
		dlpDtlTdDataSet.addDataChangeListener(new DlpDtlTdDataSetDataChangeListener());
		dlpDtlTdDataSet.addColumnChangeListener(new DlpDtlTdDataSetColumnChangeListener());
		dlpDtlTdDataSet.addNavigationListener(new DlpDtlTdDataSetNavigationListener());
		dlpDtlTdDataSet.addKeysValidateListener(new DlpDtlTdDataSetTdKeysValidateListener());
		dlpDtlTdDataSet.open();
		// detailDataSet holds the box plan lines; boxDataSet, its view, is bound to it right away.
		dlpBxiDataSet = detailDataSet = new StorageDataSet();
		Column column39 = new Column();
		column39.setModel("PRODUCT.PROD_ID");
		column39.setVisible(0);
		Column column40 = new Column();
		column40.setModel("PRODUCT.PROD_CODE");
		column40.setCustomEditable(true);
		column40.addColumnChangeListener(new DlpBxiDataSetProdCodeColumnChangeListener());
		Column column41 = new Column();
		column41.setModel("DLP_BXI.PROD_CLS_ID");
		column41.setVisible(0);
		Column column42 = new Column();
		column42.setModel("PROD_CLS.PROD_CLS_CODE");
		column42.setCustomEditable(true);
		column42.addColumnCustomEditListener(new DlpBxiDataSetProdClsCodeColumnCustomEditListener());
		column42.addColumnChangeListener(new DlpBxiDataSetProdClsCodeColumnChangeListener());
		Column column43 = new Column();
		column43.setModel("PROD_CLS.PROD_NAME");
		column43.setEditable(false);
		Column column44 = new Column();
		column44.setModel("PROD_CLS.QTY_DIGIT");
		column44.setVisible(0);
		Column column45 = new Column();
		column45.setModel("PROD_CLS.SPEC_GRP_ID");
		column45.setVisible(0);
		Column column46 = new Column();
		column46.setModel("DLP_BXI.COLOR_ID");
		column46.addColumnChangeListener(new DlpBxiDataSetColorIdColumnChangeListener());
		column46.setVisible(0);
		Column column47 = new Column();
		column47.setCustomEditable(true);
		column47.addColumnCustomEditListener(new DlpBxiDataSetColorCodeColumnCustomEditListener());
		column47.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column47.setModel("COLOR.COLOR_CODE");
		Column column48 = new Column();
		column48.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column48.setModel("COLOR.COLOR_NAME");
		column48.setEditable(false);
		Column column49 = new Column();
		column49.setModel("DLP_BXI.EDITION");
		column49.setVisible(0);
		Column column50 = new Column();
		column50.setModel("SYS_CODE_DESC.EDITION_DESC");
		column50.setEditable(false);
		column50.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column51 = new Column();
		column51.setModel("PRODUCT.SPEC_ID");
		column51.setVisible(0);
		Column column52 = new Column();
		column52.setVisible(0);
		column52.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column52.setModel("SPEC.SPEC_CODE");
		Column column53 = new Column();
		column53.setVisible(0);
		column53.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column53.setModel("SPEC.SPEC_NUM");
		Column column54 = new Column();
		column54.setEditable(false);
		column54.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		column54.setModel("SPEC.SPEC_NAME");
		Column column55 = new Column();
		column55.setModel("DLP_BXI.EGN_STR");
		column55.setVisible(0);
		Column column56 = new Column();
		column56.setModel("DLP_BXI.SAT_ID");
		column56.setVisible(0);
		Column column57 = new Column();
		column57.setModel("SAT.SAT_NUM");
		Column column58 = new Column();
		column58.setModel("B$WAREH_AST.STK_ON_HAND");
		column58.setEditable(false);
		Column column59 = new Column();
		column59.setModel("B$WAREH_AST.QTY_CMTD");
		column59.setEditable(false);
		Column column60 = new Column();
		column60.setModel("B$WAREH_AST.QTY_ACBL");
		column60.setEditable(false);
		Column column61 = new Column();
		column61.setModel("EGN_TBL_DTL.QTY");
		// The QTY and DELIV_BOX columns of box lines have their own change listeners, one for
		// rounding and one for dropping allocations.
		column61.addColumnChangeListener(new DlpBxiDataSetQtyColumnChangeListener());
		Column column62 = new Column();
		column62.setModel("DLP_BXI.UNIT_QTY");
		column62.setVisible(0);
		Column column63 = new Column();
		column63.setModel("DLP_BXI.DELIV_BOX");
		column63.addColumnChangeListener(new DlpBxiDataSetDelivBoxColumnChangeListener());
		Column column64 = new Column();
		column64.setModel("DLP_BXI.ALLOC_BOX");
		column64.setEditable(false);
		Column column65 = new Column();
		column65.setModel("DLP_BXI.REMARKS");
		Column column66 = new Column();
		column66.setModel("DLP_BXI.ALLOC_BOX");
		column66.setColumnName("TTL_ALLOC_BOX");
		column66.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
		column66.setCalcType(2);
		Column column67 = new Column();
		column67.setModel("DLP_BXI.DELIV_BOX");
		column67.setColumnName("TTL_DELIV_BOX");
		column67.setAgg(new AggDescriptor(null, "DELIV_BOX", new SumAggOperator()));
		column67.setCalcType(2);
		dlpBxiDataSet.setColumns(new Column[]{column39,
				column40,
				column41,
				column42,
				column43,
				column44,
				column45,
				column46,
				column47,
				column48,
				column49,
				column50,
				column51,
				column52,
				column53,
				column54,
				column55,
				column56,
				column57,
				column58,
				column59,
				column60,
				column61,
				column62,
				column63,
				column64,
				column65,
				column67,
				column66});
		dlpBxiDataSet.open();
		dlpBxiTdDataSet = boxDataSet = new TdDataSet();
		dlpBxiTdDataSet.addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
		dlpBxiTdDataSet.addEditListener(new DlpBxiTdDataSetEditListener());
		dlpBxiTdDataSet.addNavigationListener(new DlpBxiTdDataSetNavigationListener());
		dlpBxiTdDataSet.addColumnChangeListener(new DlpBxiTdDataSetColumnChangeListener());
		dlpBxiTdDataSet.addKeysValidateListener(new DlpBxiTdDataSetTdKeysValidateListener());
		// Each loaded box row gets its color code and QTY columns filled from its ids and eigen
		// string.
		dlpBxiTdDataSet.addLoadRowListener(new DlpBxiTdDataSetLoadRowListener());
		dlpBxiTdDataSet.setDataSet(dlpBxiDataSet);
		dlpBxiTdDataSet.open();
		// sourceDataSet holds the stock offered for product lines. Its QTY_ACBL column is the
		// renamed DLP_DTL_ALLOC.QTY column.
		sourceDataSet = new StorageDataSet();
		dlpDtlAssisTdDataSet = new TdDataSet();
		sourceDataSet.addEditListener(new DlpDtlAssisDataSetEditListener());
		Column column68 = new Column();
		column68.setVisible(0);
		column68.setModel("WAREH_STK.WAREH_ID");
		Column column69 = new Column();
		column69.setModel("WAREH.WAREH_NUM");
		Column column70 = new Column();
		column70.setModel("WAREH.WAREH_NAME");
		Column column71 = new Column();
		column71.setVisible(0);
		column71.setModel("WAREH_STK.PROD_ID");
		Column column72 = new Column();
		column72.setModel("PRODUCT.PROD_CODE");
		Column column73 = new Column();
		column73.setVisible(0);
		column73.setModel("PROD_CLS.PROD_CLS_ID");
		Column column74 = new Column();
		column74.setModel("PROD_CLS.PROD_CLS_CODE");
		column74.setVisible(0);
		Column column75 = new Column();
		column75.setModel("PROD_CLS.PROD_NAME");
		Column column76 = new Column();
		column76.setVisible(0);
		column76.setModel("PROD_CAT.PROD_CAT_ID");
		Column column77 = new Column();
		column77.setModel("PROD_CAT.PROD_CAT_NAME");
		Column column78 = new Column();
		column78.setModel("PROD_CLS.SPEC_GRP_ID");
		column78.setVisible(0);
		Column column79 = new Column();
		column79.setModel("PROD_CLS.QTY_DIGIT");
		column79.setVisible(0);
		Column column80 = new Column();
		column80.setVisible(0);
		column80.setModel("PROD_CLS.BRAND_ID");
		Column column81 = new Column();
		column81.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME",
				true));
		column81.setModel("BRAND.BRAND_NAME");
		Column column82 = new Column();
		column82.setModel("PROD_CLS.MODEL");
		Column column83 = new Column();
		column83.setModel("PROD_CLS.YEAR_VAL");
		Column column84 = new Column();
		column84.setModel("PROD_CLS.SEASON");
		column84.setVisible(0);
		Column column85 = new Column();
		column85.setCalcType(3);
		column85.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION",
				true));
		column85.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column86 = new Column();
		column86.setVisible(0);
		column86.setModel("COLOR.COLOR_ID");
		Column column87 = new Column();
		column87.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column87.setCalcType(3);
		column87.setModel("COLOR.COLOR_CODE");
		column87.setVisible(0);
		Column column88 = new Column();
		column88.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column88.setModel("COLOR.COLOR_NAME");
		Column column89 = new Column();
		column89.setVisible(0);
		column89.setModel("SPEC.SPEC_ID");
		Column column90 = new Column();
		column90.setModel("SPEC.SPEC_CODE");
		column90.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column90.setVisible(0);
		Column column91 = new Column();
		column91.setModel("SPEC.SPEC_NUM");
		column91.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column91.setVisible(0);
		Column column92 = new Column();
		column92.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		column92.setModel("SPEC.SPEC_NAME");
		Column column93 = new Column();
		column93.setModel("PRODUCT.EDITION");
		column93.setVisible(0);
		Column column94 = new Column();
		column94.setModel("SYS_CODE_DESC.EDITION_DESC");
		column94.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column95 = new Column();
		column95.setModel("DLP_DTL_ALLOC.QTY");
		column95.setColumnName("QTY_ACBL");
		column95.setCaption(DataModel.getDefault().getCaption("B_QTY_ACBL"));
		sourceDataSet.setColumns(new Column[]{column71,
				column72,
				column73,
				column74,
				column75,
				column76,
				column77,
				column79,
				column80,
				column81,
				column82,
				column83,
				column84,
				column85,
				column86,
				column87,
				column88,
				column78,
				column89,
				column90,
				column91,
				column92,
				column93,
				column94,
				column95});
		sourceDataSet.open();
		// allocDataSet3 holds the assorted stock offered for box lines and is read-only; allocView
		// wraps it.
		dlpBxiAssisDataSet = allocDataSet3 = new StorageDataSet();
		Column column96 = new Column();
		column96.setModel("PRODUCT.PROD_ID");
		column96.setVisible(0);
		Column column97 = new Column();
		column97.setModel("PRODUCT.PROD_CODE");
		column97.setCustomEditable(true);
		column97.addColumnChangeListener(new DlpBxiDataSetProdCodeColumnChangeListener());
		Column column98 = new Column();
		column98.setModel("DLP_BXI.PROD_CLS_ID");
		column98.setVisible(0);
		Column column99 = new Column();
		column99.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column100 = new Column();
		column100.setModel("PROD_CLS.PROD_NAME");
		Column column101 = new Column();
		column101.setModel("PROD_CLS.QTY_DIGIT");
		column101.setVisible(0);
		Column column102 = new Column();
		column102.setModel("PROD_CLS.SPEC_GRP_ID");
		column102.setVisible(0);
		Column column103 = new Column();
		column103.setModel("DLP_BXI.COLOR_ID");
		column46.setVisible(0);
		Column column104 = new Column();
		column104.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column104.setModel("COLOR.COLOR_CODE");
		Column column105 = new Column();
		column105.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column105.setModel("COLOR.COLOR_NAME");
		Column column106 = new Column();
		column106.setModel("DLP_BXI.EDITION");
		column106.setVisible(0);
		Column column107 = new Column();
		column107.setModel("SYS_CODE_DESC.EDITION_DESC");
		column107.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column108 = new Column();
		column108.setModel("PRODUCT.SPEC_ID");
		column108.setVisible(0);
		Column column109 = new Column();
		column109.setVisible(0);
		column109.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column109.setModel("SPEC.SPEC_CODE");
		Column column110 = new Column();
		column110.setVisible(0);
		column110.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column110.setModel("SPEC.SPEC_NUM");
		Column column111 = new Column();
		column111.setEditable(false);
		column111.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		column111.setModel("SPEC.SPEC_NAME");
		Column column112 = new Column();
		column112.setModel("DLP_BXI.EGN_STR");
		column112.setVisible(0);
		Column column113 = new Column();
		column113.setModel("DLP_BXI.SAT_ID");
		column113.setVisible(0);
		Column column114 = new Column();
		column114.setModel("SAT.SAT_NUM");
		Column column115 = new Column();
		column115.setModel("B$WAREH_AST.QTY_ACBL");
		column115.setEditable(false);
		Column column116 = new Column();
		column116.setModel("EGN_TBL_DTL.QTY");
		Column column117 = new Column();
		column117.setModel("DLP_BXI.UNIT_QTY");
		column117.setVisible(0);
		Column column118 = new Column();
		column118.setModel("DLP_BXI.REMARKS");
		dlpBxiAssisDataSet.setColumns(new Column[]{column96,
				column97,
				column98,
				column99,
				column100,
				column101,
				column102,
				column103,
				column104,
				column105,
				column106,
				column107,
				column108,
				column109,
				column110,
				column111,
				column112,
				column113,
				column114,
				column115,
				column116,
				column117,
				column118});
		dlpBxiAssisDataSet.open();
		dlpBxiAssisDataSet.setEditable(false);
		dlpBxiAssisTdDataSet = allocView = new TdDataSet();
		dlpBxiAssisTdDataSet.addDataChangeListener(new DlpBxiTdDataSetDataChangeListener());
		dlpBxiAssisTdDataSet.addLoadRowListener(new DlpBxiAssisTdDataSetLoadRowListener());
		dlpBxiAssisTdDataSet.setDataSet(dlpBxiAssisDataSet);
		dlpBxiAssisTdDataSet.open();
		// boxAllocDataSet holds the box allocation rows and is read-only and closed to inserts;
		// allocation code opens it briefly.
		dlpBxiAllocDataSet = boxAllocDataSet = new StorageDataSet();
		Column column119 = new Column();
		column119.setModel("PRODUCT.PROD_ID");
		column119.setVisible(0);
		Column column120 = new Column();
		column120.setModel("PRODUCT.PROD_CODE");
		Column column121 = new Column();
		column121.setModel("DLP_BXI_ALLOC.PROD_CLS_ID");
		column121.setVisible(0);
		Column column122 = new Column();
		column122.setModel("PROD_CLS.PROD_CLS_CODE");
		column122.setEditable(false);
		Column column123 = new Column();
		column123.setModel("PROD_CLS.PROD_NAME");
		column123.setEditable(false);
		Column column124 = new Column();
		column124.setModel("PROD_CLS.QTY_DIGIT");
		column124.setVisible(0);
		Column column125 = new Column();
		column125.setModel("PROD_CLS.SPEC_GRP_ID");
		column125.setVisible(0);
		Column column126 = new Column();
		column126.setModel("DLP_BXI_ALLOC.COLOR_ID");
		column126.setVisible(0);
		Column column127 = new Column();
		column127.setCalcType(3);
		column127.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column127.setModel("COLOR.COLOR_CODE");
		column127.setEditable(false);
		Column column128 = new Column();
		column128.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column128.setModel("COLOR.COLOR_NAME");
		column128.setEditable(false);
		Column column129 = new Column();
		column129.setModel("DLP_BXI_ALLOC.EDITION");
		column129.setEditable(false);
		Column column130 = new Column();
		column130.setModel("SYS_CODE_DESC.EDITION_DESC");
		column130.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		column130.setEditable(false);
		Column column131 = new Column();
		column131.setModel("PRODUCT.SPEC_ID");
		column131.setVisible(0);
		Column column132 = new Column();
		column132.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column132.setModel("SPEC.SPEC_CODE");
		Column column133 = new Column();
		column133.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column133.setModel("SPEC.SPEC_NUM");
		Column column134 = new Column();
		column134.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		column134.setModel("SPEC.SPEC_NAME");
		Column column135 = new Column();
		column135.setModel("DLP_BXI_ALLOC.EGN_STR");
		column135.setVisible(0);
		Column column136 = new Column();
		column136.setModel("SAT.SAT_ID");
		column136.setVisible(0);
		Column column137 = new Column();
		column137.setModel("SAT.SAT_NUM");
		column137.setEditable(false);
		Column column138 = new Column();
		column138.setModel("EGN_TBL_DTL.QTY");
		column138.addColumnChangeListener(new DlpBxiDataSetQtyColumnChangeListener());
		column138.setEditable(false);
		Column column139 = new Column();
		column139.setModel("DLP_BXI.UNIT_QTY");
		column139.setVisible(0);
		Column column140 = new Column();
		column140.setModel("DLP_BXI_ALLOC.SRC_DOC_UNIT_ID");
		column140.setVisible(0);
		Column column141 = new Column();
		column141.setEditable(false);
		column141.setVisible(0);
		column141.setModel("DLP_BXI_ALLOC.SRC_DOC_TYPE");
		Column column142 = new Column();
		column142.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		column142.setDataType(16);
		column142.setEditable(false);
		column142.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
				"DESCRIPTION", true));
		Column column143 = new Column();
		column143.setEditable(false);
		column143.setModel("DLP_BXI_ALLOC.SRC_DOC_NUM");
		Column column144 = new Column();
		column144.setModel("DLP_BXI_ALLOC.BOX");
		column144.setEditable(false);
		dlpBxiAllocDataSet.setColumns(new Column[]{column140,
				column141,
				column142,
				column143,
				column119,
				column120,
				column121,
				column122,
				column123,
				column124,
				column125,
				column126,
				column127,
				column128,
				column129,
				column130,
				column131,
				column132,
				column133,
				column134,
				column135,
				column136,
				column137,
				column138,
				column139,
				column144});
		dlpBxiAllocDataSet.open();
		dlpBxiAllocDataSet.setEditable(false);
		dlpBxiAllocDataSet.setEnableInsert(false);
		// boxAllocDetailDataSet is the view over it, filtered by the shield conditions.
		dlpBxiAllocTdDataSet = boxAllocDetailDataSet = new TdDataSet();
		dlpBxiAllocTdDataSet.addDataChangeListener(new DlpBxiAllocTdDataSetDataChangeListener());
		dlpBxiAllocTdDataSet.setEnableInsert(false);
		dlpBxiAllocTdDataSet.addRowFilterListener(new DlpBxiAllocTdDataSetRowFilterListener());
		dlpBxiAllocTdDataSet.setDataSet(dlpBxiAllocDataSet);
		dlpBxiAllocTdDataSet.addEditListener(new DlpBxiAllocTdDataSetEditListener());
		dlpBxiAllocTdDataSet.addLoadRowListener(new DlpBxiAllocTdDataSetLoadRowListener());
		dlpBxiAllocTdDataSet.open();
		// allocDataSet2 holds the product allocation rows and is read-only and closed to inserts.
		// Deleting one runs DlpDtlAllocDataSetEditListener.
		dlpDtlAllocDataSet = allocDataSet2 = new StorageDataSet();
		dlpDtlAllocDataSet.addDataChangeListener(new DlpDtlAllocDataSetDataChangeListener());
		Column column145 = new Column();
		column145.setModel("DLP_DTL_ALLOC.SRC_DOC_UNIT_ID");
		column145.setVisible(0);
		Column column146 = new Column();
		column146.setEditable(false);
		column146.setVisible(0);
		column146.setModel("DLP_DTL_ALLOC.SRC_DOC_TYPE");
		Column column147 = new Column();
		column147.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		column147.setDataType(16);
		column147.setEditable(false);
		column147.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
				"DESCRIPTION", true));
		Column column148 = new Column();
		column148.setEditable(false);
		column148.setModel("DLP_DTL_ALLOC.SRC_DOC_NUM");
		Column column149 = new Column();
		column149.setVisible(0);
		column149.setModel("DLP_DTL_ALLOC.PROD_ID");
		Column column150 = new Column();
		column150.setModel("PRODUCT.PROD_CODE");
		Column column151 = new Column();
		column151.setVisible(0);
		column151.setModel("PROD_CLS.PROD_CLS_ID");
		Column column152 = new Column();
		column152.setModel("PROD_CLS.PROD_CLS_CODE");
		column152.setVisible(0);
		Column column153 = new Column();
		column153.setModel("PROD_CLS.PROD_NAME");
		Column column154 = new Column();
		column154.setModel("PROD_CLS.QTY_DIGIT");
		column154.setVisible(0);
		Column column155 = new Column();
		column155.setModel("PROD_CLS.SPEC_GRP_ID");
		column155.setVisible(0);
		Column column156 = new Column();
		column156.setModel("PRODUCT.COLOR_ID");
		column156.setVisible(0);
		Column column157 = new Column();
		column157.setModel("COLOR.COLOR_CODE");
		column157.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column157.setVisible(0);
		Column column158 = new Column();
		column158.setModel("COLOR.COLOR_NAME");
		column158.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		Column column159 = new Column();
		column159.setModel("PRODUCT.SPEC_ID");
		column159.setVisible(0);
		Column column160 = new Column();
		column160.setModel("SPEC.SPEC_CODE");
		column160.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column160.setVisible(0);
		Column column161 = new Column();
		column161.setModel("SPEC.SPEC_NUM");
		column161.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column161.setVisible(0);
		Column column162 = new Column();
		column162.setModel("SPEC.SPEC_NAME");
		column162.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		Column column163 = new Column();
		column163.setModel("PRODUCT.EDITION");
		column163.setVisible(0);
		Column column164 = new Column();
		column164.setModel("SYS_CODE_DESC.EDITION_DESC");
		column164.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column165 = new Column();
		column165.setModel("DLP_DTL_ALLOC.QTY");
		dlpDtlAllocDataSet.setColumns(new Column[]{column145,
				column146,
				column147,
				column148,
				column149,
				column150,
				column151,
				column152,
				column153,
				column154,
				column155,
				column156,
				column157,
				column158,
				column159,
				column160,
				column161,
				column162,
				column163,
				column164,
				column165});
		dlpDtlAllocDataSet.open();
		dlpDtlAllocDataSet.setEditable(false);
		dlpDtlAllocDataSet.setEnableInsert(false);
		dlpDtlAllocDataSet.addRowFilterListener(new DlpDtlAllocDataSetRowFilterListener());
		dlpDtlAllocDataSet.addEditListener(new DlpDtlAllocDataSetEditListener());
		// bxiAllocRcvDataSet and its view hold the box destination rows; the view's listeners
		// handle ALLOC_BOX edits.
		bxiAllocRcvDataSet = new StorageDataSet();
		Column column166 = new Column();
		column166.setModel("DLP_BXI_ALLOC.SRC_DOC_UNIT_ID");
		column166.setVisible(0);
		Column column167 = new Column();
		column167.setEditable(false);
		column167.setVisible(0);
		column167.setModel("DLP_BXI_ALLOC.SRC_DOC_TYPE");
		Column column168 = new Column();
		column168.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		column168.setDataType(16);
		column168.setEditable(false);
		column168.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
				"DESCRIPTION", true));
		Column column169 = new Column();
		column169.setEditable(false);
		column169.setModel("DLP_BXI_ALLOC.SRC_DOC_NUM");
		Column column170 = new Column();
		column170.setCharacterCase(CharacterCase.upperCase);
		column170.setModel("RCV_UNIT.RCV_UNIT_NUM");
		column170.setEditable(false);
		Column column171 = new Column();
		column171.setModel("RCV_UNIT.RCV_UNIT_NAME");
		column171.setEditable(false);
		Column column172 = new Column();
		column172.setVisible(0);
		column172.setModel("DLP.RCV_WAREH_ID");
		Column column173 = new Column();
		column173.setEditable(false);
		column173.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column174 = new Column();
		column174.setEditable(false);
		column174.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column175 = new Column();
		column175.setDataType(13);
		column175.setModel("PSC.REQD_DATE");
		column175.setEditable(false);
		Column column176 = new Column();
		column176.setModel("PRODUCT.PROD_ID");
		column176.setVisible(0);
		Column column177 = new Column();
		column177.setModel("PRODUCT.PROD_CODE");
		column177.setEditable(false);
		Column column178 = new Column();
		column178.setModel("DLP_BXI_ALLOC.PROD_CLS_ID");
		column178.setVisible(0);
		Column column179 = new Column();
		column179.setModel("PROD_CLS.PROD_CLS_CODE");
		column179.setEditable(false);
		Column column180 = new Column();
		column180.setModel("PROD_CLS.PROD_NAME");
		column180.setEditable(false);
		Column column181 = new Column();
		column181.setModel("PROD_CLS.QTY_DIGIT");
		column181.setVisible(0);
		Column column182 = new Column();
		column182.setModel("PROD_CLS.SPEC_GRP_ID");
		column182.setVisible(0);
		Column column183 = new Column();
		column183.setModel("DLP_BXI_ALLOC.COLOR_ID");
		column183.setVisible(0);
		Column column184 = new Column();
		column184.setCalcType(3);
		column184.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column184.setModel("COLOR.COLOR_CODE");
		column184.setEditable(false);
		Column column185 = new Column();
		column185.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		column185.setModel("COLOR.COLOR_NAME");
		column185.setEditable(false);
		Column column186 = new Column();
		column186.setModel("DLP_BXI_ALLOC.EDITION");
		column186.setEditable(false);
		Column column187 = new Column();
		column187.setModel("SYS_CODE_DESC.EDITION_DESC");
		column187.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		column187.setEditable(false);
		Column column188 = new Column();
		column188.setModel("PRODUCT.SPEC_ID");
		column188.setVisible(0);
		Column column189 = new Column();
		column189.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column189.setModel("SPEC.SPEC_CODE");
		Column column190 = new Column();
		column190.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column190.setModel("SPEC.SPEC_NUM");
		Column column191 = new Column();
		column191.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		column191.setModel("SPEC.SPEC_NAME");
		Column column192 = new Column();
		column192.setModel("DLP_BXI_ALLOC.EGN_STR");
		column192.setVisible(0);
		Column column193 = new Column();
		column193.setModel("DLP_BXI.SAT_ID");
		column193.setVisible(0);
		Column column194 = new Column();
		column194.setModel("SAT.SAT_NUM");
		column194.setEditable(false);
		Column column195 = new Column();
		column195.setModel("EGN_TBL_DTL.QTY");
		column195.setEditable(false);
		Column column196 = new Column();
		column196.setModel("DLP_BXI.UNIT_QTY");
		column196.setVisible(0);
		Column column197 = new Column();
		column197.setModel("DLP_BXI_ALLOC.BOX");
		column197.setEditable(false);
		Column column198 = new Column();
		column198.setModel("DLP_BXI.ALLOC_BOX");
		bxiAllocRcvDataSet.setColumns(new Column[]{column166,
				column167,
				column168,
				column169,
				column170,
				column171,
				column172,
				column173,
				column174,
				column175,
				column176,
				column177,
				column178,
				column179,
				column180,
				column181,
				column182,
				column183,
				column184,
				column185,
				column186,
				column187,
				column188,
				column189,
				column190,
				column191,
				column192,
				column193,
				column194,
				column195,
				column196,
				column197,
				column198});
		bxiAllocRcvDataSet.open();
		bxiAllocRcvDataSet.setEnableInsert(false);
		bxiAllocRcvTdDataSet = new TdDataSet();
		bxiAllocRcvTdDataSet.setDataSet(bxiAllocRcvDataSet);
		bxiAllocRcvTdDataSet.addEditListener(new BxiAllocDataSetEditListener());
		bxiAllocRcvTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
		bxiAllocRcvTdDataSet.open();
		// destinationDataSet holds the product destination rows. ALLOC_QTY is its editable column,
		// and that column's listener keeps the allocations in step.
		destinationDataSet = new StorageDataSet();
		Column column199 = new Column();
		column199.setModel("DLP_DTL_ALLOC.SRC_DOC_UNIT_ID");
		column199.setVisible(0);
		Column column200 = new Column();
		column200.setEditable(false);
		column200.setModel("DLP_DTL_ALLOC.SRC_DOC_TYPE");
		column200.setVisible(0);
		Column column201 = new Column();
		column201.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
		column201.setDataType(16);
		column201.setEditable(false);
		column201.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" },
				"DESCRIPTION", true));
		Column column202 = new Column();
		column202.setEditable(false);
		column202.setModel("DLP_DTL_ALLOC.SRC_DOC_NUM");
		Column column203 = new Column();
		column203.setCharacterCase(CharacterCase.upperCase);
		column203.setModel("RCV_UNIT.RCV_UNIT_NUM");
		column203.setEditable(false);
		Column column204 = new Column();
		column204.setModel("RCV_UNIT.RCV_UNIT_NAME");
		column204.setEditable(false);
		Column column205 = new Column();
		column205.setVisible(0);
		column205.setModel("DLP.RCV_WAREH_ID");
		Column column206 = new Column();
		column206.setEditable(false);
		column206.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column column207 = new Column();
		column207.setEditable(false);
		column207.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column column208 = new Column();
		column208.setDataType(13);
		column208.setModel("PSC.REQD_DATE");
		column208.setEditable(false);
		Column column209 = new Column();
		column209.setVisible(0);
		column209.setModel("DLP_DTL_ALLOC.PROD_ID");
		Column column210 = new Column();
		column210.setEditable(false);
		column210.setModel("PRODUCT.PROD_CODE");
		Column column211 = new Column();
		column211.setVisible(0);
		column211.setModel("PROD_CLS.PROD_CLS_ID");
		Column column212 = new Column();
		column212.setModel("PROD_CLS.PROD_CLS_CODE");
		column212.setVisible(0);
		Column column213 = new Column();
		column213.setEditable(false);
		column213.setModel("PROD_CLS.PROD_NAME");
		Column column214 = new Column();
		column214.setModel("PROD_CLS.QTY_DIGIT");
		column214.setVisible(0);
		Column column215 = new Column();
		column215.setModel("PROD_CLS.SPEC_GRP_ID");
		column215.setVisible(0);
		Column column216 = new Column();
		column216.setModel("PRODUCT.COLOR_ID");
		column216.setVisible(0);
		Column column217 = new Column();
		column217.setModel("COLOR.COLOR_CODE");
		column217.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE",
				true));
		column217.setVisible(0);
		Column column218 = new Column();
		column218.setEditable(false);
		column218.setModel("COLOR.COLOR_NAME");
		column218.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME",
				true));
		Column column219 = new Column();
		column219.setModel("PRODUCT.SPEC_ID");
		column219.setVisible(0);
		Column column220 = new Column();
		column220.setModel("SPEC.SPEC_CODE");
		column220.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE",
				true));
		column220.setVisible(0);
		Column column221 = new Column();
		column221.setModel("SPEC.SPEC_NUM");
		column221.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
				true));
		column221.setVisible(0);
		Column column222 = new Column();
		column222.setEditable(false);
		column222.setModel("SPEC.SPEC_NAME");
		column222.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
				true));
		Column column223 = new Column();
		column223.setModel("PRODUCT.EDITION");
		column223.setVisible(0);
		Column column224 = new Column();
		column224.setEditable(false);
		column224.setModel("SYS_CODE_DESC.EDITION_DESC");
		column224.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
				true));
		Column column225 = new Column();
		column225.setModel("DLP_DTL_ALLOC.QTY");
		column225.setEditable(false);
		Column column226 = new Column();
		column226.setModel("DLP_DTL.ALLOC_QTY");
		column226.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListener());
		column226.setCustomEditable(true);
		destinationDataSet.setColumns(new Column[]{column199,
				column200,
				column201,
				column202,
				column203,
				column204,
				column205,
				column206,
				column207,
				column208,
				column209,
				column210,
				column211,
				column212,
				column213,
				column214,
				column215,
				column216,
				column217,
				column218,
				column219,
				column220,
				column221,
				column222,
				column223,
				column224,
				column225,
				column226});
		destinationDataSet.open();
		destinationDataSet.setEnableInsert(false);
		destinationDataSet.addEditListener(new DtlAllocDataSetEditListener());
		setTitle(DataModel.getDefault().getCaption("DELIVERING_ALLOCATE"));
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		// With the default close operation set to do nothing, only internalFrameClosing disposes
		// the frame.
		setDefaultCloseOperation(0);
		addInternalFrameListener(new ThisInternalFrameListener());
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(mainToolBar, "North");
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();
		// refreshButton and deliverButton are one button.
		refreshButton = deliverButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);
		mainToolBar.addSeparator();
		newButton = new JButton();
		newButton.setAction(newAction);
		newButton.setText("");
		mainToolBar.add(newButton);
		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		mainToolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		mainToolBar.add(cancelButton);
		mainToolBar.addSeparator();
		removeButton = new JButton();
		removeButton.setAction(removeAction);
		removeButton.setText("");
		mainToolBar.add(removeButton);
		mainToolBar.addSeparator();
		preprocessButton = new JButton();
		preprocessButton.setAction(preprocessAction);
		preprocessButton.setText("");
		mainToolBar.add(preprocessButton);
		mainToolBar.addSeparator();
		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		mainToolBar.add(generateButton);
		mainToolBar.addSeparator();
		generateGdnCheckBox = filterCheckBox = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption("GENERATE_OBJECT"), DataModel.getDefault().getCaption("GDN")));
		generateGdnCheckBox.addItemListener(new GenerateGdnCheckItemListener());
		mainToolBar.add(generateGdnCheckBox);
		gdnProgressLabel = new JLabel();
		gdnProgressLabel.setText(DataModel.getDefault().getLabel("GDN.PROGRESS"));
		mainToolBar.add(gdnProgressLabel);
		gdnComboBox = new JComboBox();
		mainToolBar.add(gdnComboBox);
		mainToolBar.addSeparator();
		filterPanel = new JPanel();
		GridBagLayout gridLayout = new GridBagLayout();
		// The columnWidths and rowHeights set on GridBag layouts act as minimum sizes; the 5
		// entries leave 5-pixel gaps.
		byte byte0 = 3;
		int ai[] = new int[byte0];
		ai[0] = 5;
		gridLayout.columnWidths = ai;
		filterPanel.setLayout(gridLayout);
		mainToolBar.add(filterPanel);
		perspectiveButton = new JButton();
		mainToolBar.add(perspectiveButton);
		perspectiveButton.setAction(perspectiveAction);
		perspectiveButton.setText("");

		perspectiveMenu = new JPopupMenu();
		allocatingMenuItem = new JMenuItem();
		allocatingMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
		perspectiveMenu.add(allocatingMenuItem);
		allocatingMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
		resultMenuItem = new JMenuItem();
		resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
		perspectiveMenu.add(resultMenuItem);
		resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());

		dlpNumPanel = new JPanel();
		dlpNumPanel.setLayout(new BorderLayout());
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		gridbagconstraints.weightx = 1D;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.gridx = 0;
		filterPanel.add(dlpNumPanel, gridbagconstraints);

		dlpNumLabel = new JLabel();
		dlpNumLabel.setText(DataModel.getDefault().getLabel("DLP.DLP_NUM"));
		gridbagconstraints = new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0,
				0);
		filterPanel.add(dlpNumLabel, gridbagconstraints);

		// The prototype value sizes the plan combo for ten characters.
		dlpNumComboBox = planComboBox = dlpComboBox = warehComboBox = warehouseComboBox = new JComboBox();
		dlpNumComboBox.addItemListener(new DlpLookupComboItemListener());
		dlpNumComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		gridbagconstraints = new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0,
				0);
		filterPanel.add(dlpNumComboBox, gridbagconstraints);

		mainSplitPane = new JSplitPane();
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setOrientation(0);
		getContentPane().add(mainSplitPane, "Center");

		deliverPanel = new JPanel();
		deliverPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		mainSplitPane.setTopComponent(deliverPanel);
		GridBagLayout gridBagLayout = new GridBagLayout();
		byte0 = 4;
		int ai2[] = new int[byte0];
		ai2[1] = 5;
		ai2[3] = 5;
		gridBagLayout.rowHeights = ai2;
		byte0 = 18;
		int ai4[] = new int[byte0];
		ai4[0] = 5;
		ai4[3] = 5;
		ai4[6] = 5;
		ai4[9] = 5;
		ai4[12] = 5;
		ai4[15] = 5;
		ai4[17] = 5;
		gridBagLayout.columnWidths = ai4;
		deliverPanel.setLayout(gridBagLayout);

		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		warehNumLabel.setForeground(SystemColor.activeCaption);
		deliverPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
				0));

		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		deliverPanel.add(searchPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		warehNumField = new JdbTextField();
		warehNumField.setColumns(8);
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		searchPanel.add(warehNumField);

		searchButton = new JdbButton();
		searchButton.setDataSet(masterDataSet);
		searchButton.setColumnName("WAREH_NUM");
		searchButton.setMargin(new Insets(0, 0, 0, 0));
		searchButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		searchPanel.add(searchButton, "East");

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		deliverPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
				0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setColumns(16);
		warehNameField.setEditable(false);
		deliverPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		custLabel = new JLabel();
		custLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NUM"));
		deliverPanel.add(custLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
				0));

		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		deliverPanel.add(panel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		rcvUnitNumField = new JdbTextField();
		rcvUnitNumField.setColumns(10);
		rcvUnitNumField.setDataSet(masterDataSet);
		rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
		panel.add(rcvUnitNumField);

		custButton = new JdbButton();
		custButton.setMargin(new Insets(0, 0, 0, 0));
		custButton.setDataSet(masterDataSet);
		custButton.setColumnName("RCV_UNIT_NUM");
		custButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		panel.add(custButton, "East");

		rcvUnitNameLabel = new JLabel();
		rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
		deliverPanel.add(rcvUnitNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
				0));

		rcvUnitNameField = new JdbTextField();
		rcvUnitNameField.setDataSet(masterDataSet);
		rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
		rcvUnitNameField.setColumns(16);
		rcvUnitNameField.setEditable(false);
		deliverPanel.add(rcvUnitNameField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		// Bound to BXI_ENABLED with the data values T and F.
		bxiEnabledCheckBox = assortedCheckBox = new JdbCheckBox();
		bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
		bxiEnabledCheckBox.setDataSet(masterDataSet);
		bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("DLP.BXI_ENABLED"));
		bxiEnabledCheckBox.setSelectedDataValue("T");
		bxiEnabledCheckBox.setUnselectedDataValue("F");
		deliverPanel.add(bxiEnabledCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		deliverPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 3, new Insets(0, 0, 0, 0), 0,
				0));

		rcvWarehNumPanel = new JPanel();
		rcvWarehNumPanel.setLayout(new BorderLayout());
		deliverPanel.add(rcvWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setColumns(8);
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumPanel.add(rcvWarehNumField);

		rcvWarehNumButton = new JdbButton();
		rcvWarehNumButton.setDataSet(masterDataSet);
		rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		rcvWarehNumPanel.add(rcvWarehNumButton, "East");

		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		deliverPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0,
				0));

		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		deliverPanel.add(rcvWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0,
				0));

		mainTabbedPane = new JTabbedPane();
		mainSplitPane.setBottomComponent(mainTabbedPane);

		allocatingSplitPane = new JSplitPane();
		allocatingSplitPane.setOneTouchExpandable(true);
		allocatingSplitPane.setOrientation(0);
		mainTabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATING"),
				null,
				allocatingSplitPane,
				null);

		deliverSplitPane = new JSplitPane();
		deliverSplitPane.setOneTouchExpandable(true);
		allocatingSplitPane.setTopComponent(deliverSplitPane);

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("PLAN"), 0, 0, null, null));
		deliverSplitPane.setLeftComponent(listPanel);

		listToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
		listPanel.add(listToolBar, "North");

		deliverNewNewButton = new JButton();
		listToolBar.add(deliverNewNewButton);
		deliverNewNewButton.setAction(deliverNewNewAction);
		deliverNewNewButton.setText("");

		deliverBatchButton = new JButton();
		listToolBar.add(deliverBatchButton);
		deliverBatchButton.setAction(deliverBatchAction);
		deliverBatchButton.setText("");

		deliverDeleteButton = new JButton();
		listToolBar.add(deliverDeleteButton);
		deliverDeleteButton.setAction(deliverDeleteAction);
		deliverDeleteButton.setText("");

		deliverClearButton = new JButton();
		listToolBar.add(deliverClearButton);
		deliverClearButton.setAction(deliverClearAction);
		deliverClearButton.setText("");

		listToolBar.addSeparator();

		deliverAllocateButton = new JButton();
		listToolBar.add(deliverAllocateButton);
		deliverAllocateButton.setAction(deliverAllocateAction);
		deliverAllocateButton.setText("");

		deliverAllocateAllButton = new JButton();
		listToolBar.add(deliverAllocateAllButton);
		deliverAllocateAllButton.setAction(deliverAllocateAllAction);
		deliverAllocateAllButton.setText("");

		listToolBar.addSeparator();

		shrinkButton = new JButton();
		shrinkButton.setAction(shrinkAction);
		shrinkButton.setText("");
		listToolBar.add(shrinkButton);

		listToolBar.addSeparator();

		deliverImportFromDcButton = new JButton();
		deliverImportFromDcButton.setAction(deliverImportFromDcAction);
		deliverImportFromDcButton.setText("");
		listToolBar.add(deliverImportFromDcButton);

		listToolBar.addSeparator();

		assistCheckBox = new JCheckBox();
		assistCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		assistCheckBox.addItemListener(new DeliverAssisInputCheckItemListener());
		listToolBar.add(assistCheckBox);

		stockCheckBox = new JCheckBox();
		stockCheckBox.setSelected(true);
		stockCheckBox.setText(DataModel.getDefault().getCaption("STOCK"));
		stockCheckBox.addItemListener(new StockCheckItemListener());
		listToolBar.add(stockCheckBox);

		deliverSpreadCheckBox = new JCheckBox();
		deliverSpreadCheckBox.addItemListener(new DeliverSpreadedCheckItemListener());
		deliverSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		listToolBar.add(deliverSpreadCheckBox);

		dataFooterCheckBox = new JCheckBox();
		dataFooterCheckBox.addItemListener(new DeliverDataFooterCheckItemListener());
		dataFooterCheckBox.setText(DataModel.getDefault().getCaption("FOOTER"));
		listToolBar.add(dataFooterCheckBox);

		deliverScrollPane = new TableScrollPane();
		listPanel.add(deliverScrollPane);

		// deliverTable and allocTable are one table, first bound to the product lines.
		deliverTable = allocTable = new JdbTable();
		deliverTable.setName("deliverTable");
		deliverTable.setDataSet(dlpDtlDataSet);
		deliverScrollPane.setViewportView(deliverTable);
		deliverScrollPane.setPreferredSize(new Dimension(deliverTable.getRowHeight() * 15,
				deliverTable.getRowHeight() * 5));

		boxPanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());
		listPanel.add(boxPanel, "South");

		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		boxPanel.add(cardPanel, "North");

		productInputPanel = new ProductInputPanel();
		productInputPanel.setName("receiveProductInputPanel");
		cardPanel.add(productInputPanel, productInputPanel.getName());

		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setName("receiveProductBxiInputPanel");
		cardPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
		// The input panels stay hidden until assistance input is ticked.
		cardPanel.setVisible(false);

		totalPanel = new JPanel();
		GridBagLayout gbl_totalPanel = new GridBagLayout();
		gbl_totalPanel.rowHeights = new int[] { 5, 0, 5 };
		gbl_totalPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0, 0, 5 };
		totalPanel.setLayout(gbl_totalPanel);
		boxPanel.add(totalPanel, "Center");
		totalPanel.setVisible(false);

		dlpDtlDeliverQtyLabel = new JLabel();
		totalPanel.add(dlpDtlDeliverQtyLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		dlpDtlDeliverQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
				DataModel.getDefault().getLabel("DLP_DTL.DELIV_QTY")));

		totalDelivLabel = new JdbLabel();
		totalDelivLabel.setDataSet(dlpDtlDataSet);
		totalDelivLabel.setColumnName("TTL_DELIV_QTY");
		totalPanel.add(totalDelivLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		totalDelivLabel.setText("0");

		allocTotalLabel = new JLabel();
		totalPanel.add(allocTotalLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		allocTotalLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
				DataModel.getDefault().getLabel("DLP_DTL.ALLOC_QTY")));

		totalAllocLabel = new JdbLabel();
		totalAllocLabel.setDataSet(dlpDtlDataSet);
		totalAllocLabel.setColumnName("TTL_ALLOC_QTY");
		totalPanel.add(totalAllocLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		totalAllocLabel.setText("0");

		flowPanel = new JPanel();
		totalPanel.add(flowPanel,
				new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		flowPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		lineCountLabel = new JLabel();
		totalPanel.add(lineCountLabel,
				new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));

		// lineCountValueLabel and infoLabel are one label.
		lineCountValueLabel = infoLabel = new JLabel();
		totalPanel.add(lineCountValueLabel,
				new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		lineCountValueLabel.setText("0");

		assistancePanel = new JPanel();
		assistancePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("ASSISTANCE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		deliverSplitPane.setRightComponent(assistancePanel);
		assistancePanel.setLayout(new BorderLayout(0, 0));

		assistanceToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
		assistancePanel.add(assistanceToolBar, BorderLayout.NORTH);

		assistanceFirstButton = new JButton();
		assistanceFirstButton.setAction(sourceAssisRefreshAction);
		assistanceFirstButton.setText("");
		assistanceToolBar.add(assistanceFirstButton);

		assistanceToolBar.addSeparator();

		assistanceSecondButton = new JButton();
		assistanceSecondButton.setAction(sourceAssisSelectAction);
		assistanceSecondButton.setText("");
		assistanceToolBar.add(assistanceSecondButton);

		assistanceThirdButton = new JButton();
		assistanceThirdButton.setAction(sourceAssisSelectAllAction);
		assistanceThirdButton.setText("");
		assistanceToolBar.add(assistanceThirdButton);

		spinPanel = new JPanel();
		GridBagLayout gbl_spinPanel = new GridBagLayout();
		int[] ai3 = new int[5];
		ai3[2] = 5;
		gbl_spinPanel.columnWidths = ai3;
		spinPanel.setLayout(gbl_spinPanel);
		assistanceToolBar.add(spinPanel);

		typeLabel = new JLabel();
		typeLabel.setText(DataModel.getDefault().getLabel("TYPE"));
		spinPanel.add(typeLabel,
				new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 5, 0, 0), 0, 0));

		typeComboBox = new JComboBox();
		typeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		spinPanel.add(typeComboBox,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		typeFillerPanel = new JPanel();
		spinPanel.add(typeFillerPanel,
				new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		maxRowsLabel = new JLabel();
		maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
		spinPanel.add(maxRowsLabel,
				new GridBagConstraints(6, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		maxRowsSpinner = new JSpinner();
		// The default row limit for source queries.
		maxRowsSpinner.setValue(100);
		spinPanel.add(maxRowsSpinner,
				new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 5), 0, 0));

		assistanceSplitPane = new JSplitPane();
		assistanceSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		assistanceSplitPane.setOneTouchExpandable(true);
		assistancePanel.add(assistanceSplitPane);

		// planAssisFilterPanel and deliverFilterPanel are one filter panel.
		planAssisFilterPanel = deliverFilterPanel = new DataSetFilterPanel();
		planAssisFilterPanel.setName("planAssisFilterPanel");
		planAssisFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		assistanceSplitPane.setTopComponent(planAssisFilterPanel);

		assistScrollPane = new TableScrollPane();
		assistanceSplitPane.setBottomComponent(assistScrollPane);

		sourceTable = new JdbTable();
		assistScrollPane.setViewportView(sourceTable);
		assistScrollPane.setPreferredSize(new Dimension(sourceTable.getRowHeight() * 20, sourceTable.getRowHeight() * 5));
		sourceTable.setDataSet(sourceDataSet);
		sourceDataSet.setEditable(false);

		destinationPanel = new JPanel();
		GridBagLayout gbl_destinationPanel = new GridBagLayout();
		destinationPanel.setLayout(gbl_destinationPanel);
		destinationPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DESTINATION").substring(0, 2), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		allocatingSplitPane.setBottomComponent(destinationPanel);

		destinationToolBar = new JToolBar(DataModel.getDefault().getCaption("DESTINATION"));
		destinationPanel.add(destinationToolBar,
				new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		destinationPrimaryButton = new JButton();
		destinationToolBar.add(destinationPrimaryButton);
		destinationPrimaryButton.setAction(dtlAllocDeleteAction);
		destinationPrimaryButton.setText("");

		destinationSecondaryButton = new JButton();
		destinationToolBar.add(destinationSecondaryButton);
		destinationSecondaryButton.setAction(dtlAllocClearAction);
		destinationSecondaryButton.setText("");

		destinationToolBar.addSeparator();

		slcCheckBox = new JCheckBox();
		destinationToolBar.add(slcCheckBox);
		slcCheckBox.setSelected(false);
		slcCheckBox.setText(DataModel.getDefault().getCaption("SLC"));

		sloCheckBox = new JCheckBox();
		destinationToolBar.add(sloCheckBox);
		sloCheckBox.setSelected(false);
		sloCheckBox.setText(DataModel.getDefault().getCaption("SLO"));

		ibcCheckBox = new JCheckBox();
		destinationToolBar.add(ibcCheckBox);
		ibcCheckBox.setSelected(false);
		ibcCheckBox.setText(DataModel.getDefault().getCaption("IBC"));

		iboCheckBox = new JCheckBox();
		destinationToolBar.add(iboCheckBox);
		iboCheckBox.setSelected(false);
		iboCheckBox.setText(DataModel.getDefault().getCaption("IBO"));

		prcCheckBox = new JCheckBox();
		destinationToolBar.add(prcCheckBox);
		prcCheckBox.setSelected(false);
		prcCheckBox.setText(DataModel.getDefault().getCaption("PRC"));

		ircCheckBox = new JCheckBox();
		destinationToolBar.add(ircCheckBox);
		ircCheckBox.setSelected(false);
		ircCheckBox.setText(DataModel.getDefault().getCaption("IRC"));

		pucCheckBox = new JCheckBox();
		destinationToolBar.add(pucCheckBox);
		pucCheckBox.setSelected(false);
		pucCheckBox.setText(DataModel.getDefault().getCaption("PUC"));

		destinationToolBar.addSeparator();

		destinationSpreadCheckBox = new JCheckBox();
		destinationSpreadCheckBox.addItemListener(new DestinationSpreadedCheckItemListener());
		destinationSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		destinationToolBar.add(destinationSpreadCheckBox);

		destinationTablePanel = new JPanel();
		destinationTablePanel.setLayout(new BorderLayout());
		destinationPanel.add(destinationTablePanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		destinationTableScrollPane = new TableScrollPane();
		destinationTablePanel.add(destinationTableScrollPane, "Center");

		destinationTable = new JdbTable();
		destinationTable.setName("destinationTable");
		destinationTable.setDataSet(destinationDataSet);
		destinationTableScrollPane.setViewportView(destinationTable);
		destinationTableScrollPane.setPreferredSize(new Dimension(destinationTable.getRowHeight() * 30,
				destinationTable.getRowHeight() * 6));

		// resultPanel and detailPanel are one panel, the result tab.
		resultPanel = detailPanel = new JPanel();
		GridBagLayout gbl_resultPanel = new GridBagLayout();
		resultPanel.setLayout(gbl_resultPanel);
		mainTabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"), null, resultPanel, null);

		// resultToolBar and bottomToolBar are one toolbar.
		resultToolBar = bottomToolBar = new JToolBar(DataModel.getDefault().getCaption("RESULT"));
		resultPanel.add(resultToolBar,
				new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		resultDeleteButton = new JButton();
		resultToolBar.add(resultDeleteButton);
		resultDeleteButton.setAction(resultDeleteAction);
		resultDeleteButton.setText("");

		resultClearButton = new JButton();
		resultToolBar.add(resultClearButton);
		resultClearButton.setAction(resultClearAction);
		resultClearButton.setText("");

		resultToolBar.addSeparator();

		// resultShieldCheckBox and autoAllocCheckBox are one check box.
		resultShieldCheckBox = autoAllocCheckBox = new JCheckBox();
		resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
		resultShieldCheckBox.addItemListener(new ResultShieldItemListener());
		resultToolBar.add(resultShieldCheckBox);

		// resultSpreadCheckBox and resultGroupCheckBox are one check box.
		resultSpreadCheckBox = resultGroupCheckBox = new JCheckBox();
		resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
		resultSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		resultToolBar.add(resultSpreadCheckBox);

		resultListPanel = new JPanel();
		resultListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		resultListPanel.setLayout(new BorderLayout());
		resultPanel.add(resultListPanel,
				new GridBagConstraints(0, 1, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		resultTableScrollPane = new TableScrollPane();
		resultListPanel.add(resultTableScrollPane, "Center");

		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setDataSet(dlpDtlAllocDataSet);
		resultTableScrollPane.setViewportView(resultTable);
		resultTableScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 30, resultTable.getRowHeight() * 10));

		// resultShieldPanel and filterPanel2 are one panel. Its conditions filter the result rows
		// while the shield box is ticked.
		resultShieldPanel = filterPanel2 = new DataSetFilterPanel();
		resultShieldPanel.setName("resultShieldPanel");
		resultPanel.add(resultShieldPanel,
				new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		resultShieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		resultShieldPanel.setVisible(false);

		filterWrapPanel = new JPanel();
		resultPanel.add(filterWrapPanel,
				new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		filterWrapPanel.setLayout(new BorderLayout());

		bottomPanel = new JPanel();
		filterWrapPanel.add(bottomPanel);

		resultCountPanel = new JPanel();
		filterWrapPanel.add(resultCountPanel, "East");
		GridBagLayout gbl_resultCountPanel = new GridBagLayout();
		gbl_resultCountPanel.rowHeights = new int[] { 5, 0, 5 };
		gbl_resultCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
		resultCountPanel.setLayout(gbl_resultCountPanel);

		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		resultCountPanel.add(rowCountLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		// rowCountValueLabel and boxLabel are one label.
		rowCountValueLabel = boxLabel = new JdbLabel();
		rowCountValueLabel.setText("0");
		resultCountPanel.add(rowCountValueLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		// bottomPanel2 holds the worker's progress display, attached in internalFrameOpened.
		bottomPanel2 = new JPanel();
		bottomPanel2.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel2, "South");
	}
	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
	private ResultClearAction resultClearAction = new ResultClearAction();
	private SourceAssisRefreshAction sourceAssisRefreshAction = new SourceAssisRefreshAction();
	private SourceAssisSelectAction sourceAssisSelectAction = new SourceAssisSelectAction();
	private SourceAssisSelectAllAction sourceAssisSelectAllAction = new SourceAssisSelectAllAction();
	private ShrinkAction shrinkAction = new ShrinkAction();

	// 控件
	private JComboBox warehouseComboBox;
	private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
	private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();

	/**
	 * Brings actions, tables and labels in line with modified, allocateMode and BXI_ENABLED. Off
	 * the event thread it returns at once, so calls from worker code do nothing.
	 */
	private void updateControlStates() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		// New and refresh need no unsaved changes, save and cancel need some, and remove needs a
		// saved plan selected. Preprocess and generate need a selected plan and no unsaved
		// changes.
		newAction.setEnabled(!modified);
		refreshAction.setEnabled((warehComboBox.getSelectedIndex() >= 0) && !modified);
		saveAction.setEnabled(modified);
		cancelAction.setEnabled(modified);
		removeAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !masterDataSet.isNull("DLP_NUM"));
		preprocessAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !modified);
		generateAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !modified);
		if (sourceTable.getDataSet().rowCount() > 0) {
			sourceAssisSelectAction.setEnabled(true);
			sourceAssisSelectAllAction.setEnabled(true);
		} else {
			sourceAssisSelectAction.setEnabled(false);
			sourceAssisSelectAllAction.setEnabled(false);
		}

		// Box mode needs a master row with BXI_ENABLED true.
		boolean bxiMode = ((masterDataSet.rowCount() > 0) && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")));

		// The totals labels are detached from their column before they are rebound to the other
		// data set.
		if (bxiMode) {
			totalDelivLabel.setColumnName(null);
			totalDelivLabel.setDataSet(boxDataSet);
			totalDelivLabel.setColumnName("TTL_DELIV_BOX");
			totalAllocLabel.setColumnName(null);
			totalAllocLabel.setDataSet(boxDataSet);
			totalAllocLabel.setColumnName("TTL_ALLOC_BOX");
		} else {
			totalDelivLabel.setColumnName(null);
			totalDelivLabel.setDataSet(allocDataSet);
			totalDelivLabel.setColumnName("TTL_DELIV_QTY");
			totalAllocLabel.setColumnName(null);
			totalAllocLabel.setDataSet(allocDataSet);
			totalAllocLabel.setColumnName("TTL_ALLOC_QTY");
		}

		// Each table is rebound only when its data set does not fit the mode. The XOR is true when
		// box mode is on but the box set is not shown, or the other way round.
		if (bxiMode ^ (allocTable.getDataSet() == boxDataSet)) {
			if (bxiMode) {
				allocTable.setDataSet(boxDataSet);
				allocTable.setName("receiveBxiTable");
				deliverSpreadCheckBox.setVisible(false);
				deliverBatchButton.setVisible(false);
			} else {
				if (deliverSpreadCheckBox.isSelected()) {
					allocTable.setDataSet(allocDetailDataSet);
				} else {
					allocTable.setDataSet(allocDataSet);
				}
				allocTable.setName("receiveTable");
				deliverSpreadCheckBox.setVisible(true);
				deliverBatchButton.setVisible(true);
			}
		}

		if (bxiMode ^ (sourceTable.getDataSet() == allocView)) {
			if (bxiMode) {
				sourceTable.setDataSet(allocView);
				sourceTable.setName("sourceAssisBxiTable");
			} else {
				sourceTable.setDataSet(sourceDataSet);
				sourceTable.setName("sourceAssisTable");
			}
		}

		if (bxiMode ^ (destinationTable.getDataSet() == bxiAllocRcvTdDataSet)) {
			if (bxiMode) {
				destinationTable.setDataSet(bxiAllocRcvTdDataSet);
				destinationTable.setName("destinationBxiTable");
				destinationSpreadCheckBox.setVisible(false);
			} else {
				if (destinationSpreadCheckBox.isSelected()) {
					destinationTable.setDataSet(destinationGroupDataSet);
				} else {
					destinationTable.setDataSet(destinationDataSet);
				}
				destinationTable.setName("destinationTable");
				destinationSpreadCheckBox.setVisible(true);
			}
		}

		if (bxiMode ^ (resultTable.getDataSet() == boxAllocDetailDataSet)) {
			if (bxiMode) {
				resultTable.setDataSet(boxAllocDetailDataSet);
				resultTable.setName("resultBxiTable");
				resultGroupCheckBox.setVisible(false);
			} else {
				if (resultGroupCheckBox.isSelected()) {
					resultTable.setDataSet(clsColorDataSet);
				} else {
					resultTable.setDataSet(allocDataSet2);
				}
				resultTable.setName("resultTable");
				resultGroupCheckBox.setVisible(true);
			}
		}

		// Outside allocate mode the destination rows would be out of date, so they are emptied.
		if (!allocateMode && destinationTable.getDataSet().getRowCount() > 0) {
			destinationDataSet.empty();
			destinationGroupDataSet.empty();
			bxiAllocRcvDataSet.empty();
			bxiAllocRcvTdDataSet.empty();
		}

		if (allocTable.getDataSet().getRowCount() > 0) {
			deliverDeleteAction.setEnabled(true);
			deliverClearAction.setEnabled(true);
		} else {
			deliverDeleteAction.setEnabled(false);
			deliverClearAction.setEnabled(false);
		}

		// Allocating needs rows and a completed preprocessing.
		if ((allocTable.getDataSet().getRowCount() > 0) && allocateMode) {
			deliverAllocateAction.setEnabled(true);
			deliverAllocateAllAction.setEnabled(true);
		} else {
			deliverAllocateAction.setEnabled(false);
			deliverAllocateAllAction.setEnabled(false);
		}
		if (destinationTable.getDataSet().getRowCount() > 0) {
			dtlAllocDeleteAction.setEnabled(true);
			dtlAllocClearAction.setEnabled(true);
		} else {
			dtlAllocDeleteAction.setEnabled(false);
			dtlAllocClearAction.setEnabled(false);
		}
		if (resultTable.getDataSet().getRowCount() > 0) {
			resultDeleteAction.setEnabled(true);
			resultClearAction.setEnabled(true);
		} else {
			resultDeleteAction.setEnabled(false);
			resultClearAction.setEnabled(false);
		}

		if (resultTable.getDataSet().isOpen()) {
			boxLabel.setText(Integer.toString(resultTable.getDataSet().getRowCount()));
		} else {
			boxLabel.setText("0");
		}

		warehComboBox.setEnabled(!modified);

		// The import from the data collector needs quantity mode and both the collector device and
		// its format file being non-empty.
		boolean disableImportDc = !bxiMode && (dataCollectorDevice != null) && (dataCollectorDevice.length() > 0) && (collectorFormatFile != null) && (collectorFormatFile.length() > 0);
		deliverImportFromDcAction.setEnabled(!disableImportDc);
		// This second call settles the state, so import is enabled only under the conditions
		// above.
		deliverImportFromDcAction.setEnabled(disableImportDc);

		if (allocTable.getDataSet() != null && allocTable.getDataSet().isOpen()) {
			// infoLabel shows the plan table's row count.
			infoLabel.setText(Integer.toString(allocTable.getDataSet().getRowCount()));
		} else {
			infoLabel.setText("0");
		}

	}

	private void validateMaster(DataSet dataSet, ReadWriteRow readWriteRow) {
		// Called by the master edit listener on add and update. A plan needs a warehouse, and a
		// missing one is reported against the warehouse number field.
		if (masterDataSet.isNull("WAREH_ID")) {
			throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
		}
	}

	private void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow) {
		// Product lines need a code and a delivery quantity; a missing ALLOC_QTY becomes 0.
		if (readWriteRow.getString("PROD_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CODE"), allocTable);
		}
		if (readWriteRow.isNull("DELIV_QTY")) {
			throw new ColumnRequiredException(allocDataSet.getColumn("DELIV_QTY"), allocTable);
		}
		if (readWriteRow.isNull("ALLOC_QTY")) {
			readWriteRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
		}
	}

	private void validateBxiDetail(DataSet dataSet, ReadWriteRow readWriteRow) {
		// Box lines need a class, a color and DELIV_BOX; a missing ALLOC_BOX becomes 0.
		if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CLS_CODE"), allocTable);
		}
		if (readWriteRow.isNull("COLOR_ID")) {
			throw new ColumnRequiredException(readWriteRow.getColumn("COLOR_CODE"), allocTable);
		}
		if (boxDataSet.isNull("DELIV_BOX")) {
			throw new ColumnRequiredException(boxDataSet.getColumn("DELIV_BOX"), allocTable);
		}
		if (boxDataSet.isNull("ALLOC_BOX")) {
			boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
		}
		String egnStr;
		// Without an assortment, the eigen string is computed from the QTY columns; with one, it
		// is taken from EGN_STR through stripEigenStringOwner. An empty result is refused, and
		// UNIT_QTY is set from QTY$SUM.
		if (readWriteRow.isNull("SAT_ID")) {
			egnStr = SpecHelper.calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY");
		} else {
			egnStr = SpecHelper.stripEigenStringOwner(readWriteRow.getString("EGN_STR"));
		}
		if (egnStr.length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"), allocTable);
		}
		readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));
		readWriteRow.setString("EGN_STR", egnStr);
	}

	private void populateDestination() {
		// Rebuilds the destination rows for the current plan line. Every requirement batch with a
		// positive quantity that matches the line becomes a row, showing any allocation already
		// made to it.
		if (allocTable.getDataSet().getRowCount() == 0) {
			return; //首先判断是否为空.
		}
		// The shield filter is turned off first, so allocation lookups see every row.
		if (autoAllocCheckBox.isSelected()) {
			autoAllocCheckBox.doClick();
		}
		// All four destination data sets are emptied, whichever mode is active.
		destinationDataSet.empty();
		destinationGroupDataSet.empty();
		bxiAllocRcvDataSet.empty();
		bxiAllocRcvTdDataSet.empty();
		long[] rowIds;
		if (allocTable.getDataSet() == allocDataSet || allocTable.getDataSet() == allocDetailDataSet) {
			destinationDataSet.setEnableInsert(true);
			destinationGroupDataSet.setEnableInsert(true);
			destinationGroupDataSet.setEnableDelete(true);
			try {
				DataRow destinationPkRow = new DataRow(allocDataSet2, new String[]{
					"SRC_DOC_UNIT_ID",
					"SRC_DOC_TYPE",
					"SRC_DOC_NUM",
					"PROD_ID"
				});
				if (allocTable.getDataSet() == allocDataSet) {
					rowIds = new long[]{
						allocDataSet.getInternalRow()
					};
				} else {
					rowIds = findMatchingRows();
				}
				for (long rowId : rowIds) {
					if (allocDataSet.getInternalRow() != rowId) {
						allocDataSet.goToInternalRow(rowId);
					}
					if (batchRecords != null) {
						for (int j = 0; j < batchRecords.recordCount(); j++) {
							Record rcd = batchRecords.getRecord(j);
							// With the plan table spread, a batch is matched on class, color and
							// edition; otherwise on PROD_ID. Only batches with QTY above zero are
							// shown.
							if ((deliverSpreadCheckBox.isSelected()
								? (rcd.getField("PROD_CLS_ID").getNumber().compareTo(allocDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
								&& (rcd.getField("COLOR_ID").getNumber().compareTo(allocDataSet.getBigDecimal("COLOR_ID")) == 0)
								&& (rcd.getField("EDITION").getString().equals(allocDataSet.getString("EDITION")))
								: (rcd.getField("PROD_ID").getNumber().compareTo(allocDataSet.getBigDecimal("PROD_ID")) == 0))
								&& (rcd.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
								destinationDataSet.insertRow(false);
								DataSetHelper.loadRowFromRecord(destinationDataSet, rcd);
								destinationPkRow.setBigDecimal("SRC_DOC_UNIT_ID", destinationDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
								destinationPkRow.setString("SRC_DOC_TYPE", destinationDataSet.getString("SRC_DOC_TYPE"));
								destinationPkRow.setString("SRC_DOC_NUM", destinationDataSet.getString("SRC_DOC_NUM"));
								destinationPkRow.setBigDecimal("PROD_ID", destinationDataSet.getBigDecimal("PROD_ID"));
								// The allocation already recorded for this batch and product, if
								// there is one, is shown as ALLOC_QTY.
								if (allocDataSet2.locate(destinationPkRow, Locate.FIRST)) {
									destinationDataSet.setBigDecimal("ALLOC_QTY", allocDataSet2.getBigDecimal("QTY"));
								}
								destinationDataSet.post();
							}
						}
					}
				}
			} finally {
				destinationDataSet.setEnableInsert(false);
				destinationGroupDataSet.setEnableInsert(false);
				destinationGroupDataSet.setEnableDelete(false);
			}
		} else if (allocTable.getDataSet() == boxDataSet) {
			bxiAllocRcvDataSet.setEnableInsert(true);
			bxiAllocRcvTdDataSet.setEnableInsert(true);
			try {
				DataRow bxiAllocRcvPkRow = new DataRow(boxAllocDetailDataSet, new String[]{
					"SRC_DOC_UNIT_ID",
					"SRC_DOC_TYPE",
					"SRC_DOC_NUM",
					"PROD_CLS_ID",
					"COLOR_ID",
					"EDITION",
					"EGN_STR"
				});
				if (batchRecords != null) {
					for (int j = 0; j < batchRecords.recordCount(); j++) {
						Record rcd = batchRecords.getRecord(j);
						// Box batches must match all four box key fields and have a positive BOX.
						if (
							(rcd.getField("PROD_CLS_ID").getNumber().compareTo(boxDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
								&& (rcd.getField("COLOR_ID").getNumber().compareTo(boxDataSet.getBigDecimal("COLOR_ID")) == 0)
								&& (rcd.getField("EDITION").getString().equals(boxDataSet.getString("EDITION")))
								&& (rcd.getField("EGN_STR").getString().equals(boxDataSet.getString("EGN_STR")))
								&& (rcd.getField("BOX").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
							bxiAllocRcvTdDataSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(bxiAllocRcvTdDataSet, rcd);
							SpecHelper.fillInEigenString(bxiAllocRcvTdDataSet.getString("EGN_STR"), bxiAllocRcvTdDataSet, "QTY", true);
							bxiAllocRcvPkRow.setBigDecimal("SRC_DOC_UNIT_ID", bxiAllocRcvTdDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
							bxiAllocRcvPkRow.setString("SRC_DOC_TYPE", bxiAllocRcvTdDataSet.getString("SRC_DOC_TYPE"));
							bxiAllocRcvPkRow.setString("SRC_DOC_NUM", bxiAllocRcvTdDataSet.getString("SRC_DOC_NUM"));
							bxiAllocRcvPkRow.setBigDecimal("PROD_CLS_ID", bxiAllocRcvTdDataSet.getBigDecimal("PROD_CLS_ID"));
							bxiAllocRcvPkRow.setBigDecimal("COLOR_ID", bxiAllocRcvTdDataSet.getBigDecimal("COLOR_ID"));
							bxiAllocRcvPkRow.setString("EDITION", bxiAllocRcvTdDataSet.getString("EDITION"));
							bxiAllocRcvPkRow.setString("EGN_STR", bxiAllocRcvTdDataSet.getString("EGN_STR"));
							// The box allocation already recorded for this batch, if there is one,
							// is shown as ALLOC_BOX.
							if (boxAllocDetailDataSet.locate(bxiAllocRcvPkRow, Locate.FIRST)) {
								bxiAllocRcvTdDataSet.setBigDecimal("ALLOC_BOX", boxAllocDetailDataSet.getBigDecimal("BOX"));
							}
							bxiAllocRcvDataSet.post();
							bxiAllocRcvTdDataSet.post();
						}
					}
				}
			} finally {
				bxiAllocRcvDataSet.setEnableInsert(false);
				bxiAllocRcvTdDataSet.setEnableInsert(false);
			}
		}
		// The destination cursor goes back to the first row.
		destinationTable.getDataSet().first();
	}

	private long[] findMatchingRows() {
		// Collects, in data set order, the internal row ids of every product line whose class,
		// color and edition equal the current spread-view row. Returns an empty array when none
		// match.
		ArrayList<Long> rowIds = new ArrayList<>();
		DataRow pkRow = new DataRow(allocDataSet, new String[]{
			"PROD_CLS_ID",
			"COLOR_ID",
			"EDITION"
		});
		pkRow.setBigDecimal("PROD_CLS_ID", allocDetailDataSet.getBigDecimal("PROD_CLS_ID"));
		pkRow.setBigDecimal("COLOR_ID", allocDetailDataSet.getBigDecimal("COLOR_ID"));
		pkRow.setString("EDITION", allocDetailDataSet.getString("EDITION"));
		if (allocDataSet.locate(pkRow, Locate.FIRST)) {
			rowIds.add(allocDataSet.getInternalRow());
			while (allocDataSet.locate(pkRow, Locate.NEXT)) {
				rowIds.add(allocDataSet.getInternalRow());
			}
		}
		long[] rowIdArray = new long[rowIds.size()];
		for (int i = 0; i < rowIds.size(); i++) {
			rowIdArray[i] = rowIds.get(i);
		}
		return rowIdArray;
	}

	private JComboBox dlpComboBox;

	private JComboBox warehComboBox;

	public DeliveringAllocateFrame() {
		// Builds the components, loads saved filter settings, wires the input panels and binds
		// keyboard shortcuts. An exception from initComponents is only printed.
		this.setBounds(0, 0, 800, 600);

		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Filter settings are stored under the class name, with slashes for dots, followed by the
		// panel name.
		this.deliverFilterPanel.loadConfig(this.sourceDataSet,
				DeliveringAllocateFrame.class.getName().replace('.', '/') + "#"
						+ this.deliverFilterPanel.getName());

		this.filterPanel2.loadConfig(this.destinationDataSet,
				DeliveringAllocateFrame.class.getName().replace('.', '/') + "#"
						+ this.filterPanel2.getName());
		// Changing the shield conditions refilters the result table only while the shield is on.
		this.filterPanel2
				.addFilterListener(new DataSetFilterPanel.FilterListener() {

					@Override
					public void filter(ReadRow readRow) {
						if (autoAllocCheckBox.isSelected()) {
							resultTable.getDataSet().refilter();
						}
					}
				});

		// The product input panel reads quantities from the DELIV_QTY column of the product lines.
		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				this.allocDataSet, null, "DELIV_QTY");
		this.productInputPanel.listener = new ProductInputListener() {

			@Override
			public void input(RecordSet assignRecordSet) {
				// A pending edit is posted first so that locate finds stored rows.
				allocDataSet.post();

				DataRow dataRow = new DataRow(allocDataSet, "PROD_CODE");

				boolean isAccumulative = productInputPanel.isAccumulative();
				boolean isOverwrite = productInputPanel.isOverwrite();

				for (int i = 0; i < assignRecordSet.recordCount(); i++) {
					// assignRecord is set before the row is touched, so the PROD_CODE listener
					// uses it instead of a lookup.
					assignRecord = assignRecordSet.getRecord(i);

					String prodCode = assignRecord.getField("PROD_CODE")
							.getString();

					BigDecimal retQty = assignRecord.getField("QTY")
							.getNumber();

					boolean handled = false;

					dataRow.setString("PROD_CODE", prodCode);

					if (allocDataSet.locate(dataRow, Locate.FIRST)) {
						// Example: an existing line with DELIV_QTY 3 and an input of 2 becomes 5
						// when accumulating and 2 when overwriting. Otherwise it raises an
						// already-exists error.
						if (isAccumulative || isOverwrite) {
							handled = true;

							allocDataSet.editRow();

							allocDataSet.setBigDecimal("DELIV_QTY",
									isAccumulative ? allocDataSet
											.getBigDecimal("DELIV_QTY").add(
													retQty)
											: retQty);

							allocDataSet.post();

							// Editing an existing row does not set PROD_CODE, so the listener
							// never consumes the record; it is cleared here by hand.
							assignRecord = null;
						} else {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
									prodCode));
						}
					}

					if (!handled) {
						allocDataSet.insertRow(false);

						assignRecord = assignRecordSet.getRecord(i);

						allocDataSet.setString("PROD_CODE", prodCode);

						allocDataSet.setBigDecimal("DELIV_QTY", retQty);

						allocDataSet.post();
					}

					allocTable.getDataSet().goToRow(
							allocTable.getDataSet().getRow());
				}
			}
		};

		this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				this.boxDataSet, null, null, null, null, "DELIV_BOX");
		this.productBxiInputPanel.listener = new ProductBxiInputListener() {

			@Override
			public void input(RecordSet assignRecordSet) {
				// Box input is ignored while the plan table is not editable.
				if (!allocTable.isEditable()) {
					return;
				}

				boxDataSet.post();

				DataRow dataRow = new DataRow(boxDataSet, new String[] { "PROD_CLS_CODE",
						"COLOR_CODE", "EDITION", "EGN_STR" });

				boolean isAccumulative = productBxiInputPanel.isAccumulative();
				boolean isOverwrite = productBxiInputPanel.isOverwrite();

				for (int i = 0; i < assignRecordSet.recordCount(); i++) {
					// bxiInputRecord hands the class record to the PROD_CLS_CODE listener when the
					// new row's class code is set.
					bxiInputRecord = assignRecordSet.getRecord(i);

					String prodClsCode = bxiInputRecord.getField("PROD_CLS_CODE")
							.getString();

					String colorCode = bxiInputRecord.getField("COLOR_CODE")
							.getString();

					String edition = bxiInputRecord.getField("EDITION")
							.getString();
					String egnStr = bxiInputRecord.getField("EGN_STR")
							.getString();
					String satNum = bxiInputRecord.getField("SAT_NUM")
							.getString();

					BigDecimal retQty = bxiInputRecord.getField("BOX")
							.getNumber();

					boolean handled = false;

					dataRow.setString("PROD_CLS_CODE", prodClsCode);
					dataRow.setString("COLOR_CODE", colorCode);
					dataRow.setString("EDITION", edition);
					dataRow.setString("EGN_STR", egnStr);

					if (boxDataSet.locate(dataRow, Locate.FIRST)) {
						if (isAccumulative || isOverwrite) {
							handled = true;

							boxDataSet.editRow();

							boxDataSet.setBigDecimal("DELIV_BOX",
									isAccumulative ? boxDataSet.getBigDecimal(
											"DELIV_BOX").add(retQty) : retQty);

							boxDataSet.post();

							bxiInputRecord = null;
						} else {
							// The pending record is cleared before the error is thrown.
							bxiInputRecord = null;
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption("BXI"),
									prodClsCode + colorCode + edition + egnStr));
						}
					}

					if (!handled) {
						boxDataSet.insertRow(false);

						boxDataSet.setString("PROD_CLS_CODE", prodClsCode);
						boxDataSet.setString("COLOR_CODE", colorCode);
						boxDataSet.setString("EDITION", edition);
						boxDataSet.setString("EGN_STR", egnStr);
						boxDataSet.setString("SAT_NUM", satNum);

						boxDataSet.setBigDecimal("DELIV_BOX", retQty);

						boxDataSet.post();
					}

					boxDataSet.goToRow(boxDataSet.getRow());
				}
			}
		};

		InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Ctrl+R, Ctrl+S, Ctrl+Z and Ctrl+D run refresh, save, cancel and remove while focus is
		// inside the frame.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK), "REFRESH");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK), "SAVE");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), "CANCEL");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK), "DELETE");

		ActionMap actionMap = this.getActionMap();

		actionMap.put("REFRESH", this.refreshAction);
		actionMap.put("SAVE", this.saveAction);
		actionMap.put("CANCEL", this.cancelAction);
		actionMap.put("DELETE", this.removeAction);

		this.pack();
	}

	/**
	 * Fills STK_ON_HAND, QTY_CMTD and QTY_ACBL of a box line from assorted stock. The changed key
	 * comes from value, because the row does not hold it yet. loadedRecords serves as a cache, and
	 * the server is queried when the key is not in it.
	 */
	private void refreshStock(DataSet dataSet, String fieldName, Object value)
			throws RemoteException {
		String[] keyColumns = { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" };

		// If any other key column is still null, the stock columns and the cache are cleared and
		// nothing is queried.
		for (int i = 0; i < keyColumns.length; i++) {
			if (!keyColumns[i].equals(fieldName)
					&& dataSet.isNull(keyColumns[i])) {
				dataSet.setAssignedNull("STK_ON_HAND");
				dataSet.setAssignedNull("QTY_ACBL");
				dataSet.setAssignedNull("QTY_CMTD");

				this.loadedRecords = null;
				return;
			}
		}

		BigDecimal prodClsId = fieldName.equals("PROD_CLS_ID") ? (BigDecimal) value
				: dataSet.getBigDecimal("PROD_CLS_ID");
		BigDecimal colorId = fieldName.equals("COLOR_ID") ? (BigDecimal) value
				: dataSet.getBigDecimal("COLOR_ID");
		String edition = fieldName.equals("EDITION") ? value.toString()
				: dataSet.getString("EDITION");
		String egnStr = fieldName.equals("EGN_STR") ? value.toString() : dataSet
				.getString("EGN_STR");
		int index = this.loadedRecords == null ? -1 : this.loadedRecords
				.locate(0, keyColumns, new Object[] { prodClsId,
						colorId, edition, egnStr }, 0);

		// Query the server only when the cached stock rows do not hold this key
		if (index < 0) {
			int listFlag = 0 | 1;
			// The filter fixes the warehouse and all four key values.
			ConditionTree filter = new ConditionTree();
			ConditionLeafNode leafNode;

			filter.setRoot(new ConditionJointNode("AND"));

			leafNode = new ConditionLeafNode("WAREH_NUM", RecordFieldFormat.STRING, "=");

			leafNode.setString(this.masterDataSet.getString("WAREH_NUM"));

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("PROD_CLS_ID", RecordFieldFormat.NUMBER, "=");

			leafNode.setNumber(prodClsId);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("COLOR_ID", RecordFieldFormat.NUMBER, "=");

			leafNode.setNumber(colorId);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("EDITION", RecordFieldFormat.STRING, "=");

			leafNode.setString(edition);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("EGN_STR", RecordFieldFormat.STRING, "=");

			leafNode.setString(egnStr);

			filter.addChildLast(filter.getRoot(), leafNode);

			HashMap listParams = new HashMap();

			listParams.put("filter", filter);

			RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

			AssortedStock assortedStock = proxy
					.newStub(AssortedStock.class);

			VariantHolder listedRecords = new VariantHolder();

			listedRecords.value = new TransientRecordSet();

			VariantHolder listMessage = new VariantHolder();

			boolean listSuccessful = assortedStock.list(listFlag, listParams,
					listedRecords, listMessage);

			if (listSuccessful) {
				this.loadedRecords = (RecordSet) listedRecords.value;

				// Since the filter fixes every key, the first returned row, if any, is used, and
				// the cache now holds only this key.
				index = this.loadedRecords.recordCount() > 0 ? 0 : -1;
			} else {
				throw new RemoteException((String) listMessage.value);
			}
		}

		if (index >= 0) {
			dataSet.setBigDecimal("STK_ON_HAND", this.loadedRecords.getRecord(index).getField("STK_ON_HAND").getNumber());
			dataSet.setBigDecimal("QTY_CMTD", this.loadedRecords.getRecord(index).getField("QTY_CMTD").getNumber());
			dataSet.setBigDecimal("QTY_ACBL", this.loadedRecords.getRecord(index).getField("QTY_ACBL").getNumber());
		} else {
			dataSet.setAssignedNull("STK_ON_HAND");
			dataSet.setAssignedNull("QTY_CMTD");
			dataSet.setAssignedNull("QTY_ACBL");
		}
	}

	private class DlpBxiAllocTdDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(com.borland.dx.dataset.DataSet dataSet)
				throws Exception {
			if (updating) {
				return;
			}
			updating = true;
			boxDataSet.getColumn("ALLOC_BOX").setEditable(true);
			try {
				DataRow lookupRow = new DataRow(boxDataSet, new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				if (boxDataSet.locate(lookupRow, Locate.FIRST)) {
					// Example: ALLOC_BOX 6 and a deleted allocation of 2 boxes leave 4.
					boxDataSet.setBigDecimal("ALLOC_BOX", boxDataSet
							.getBigDecimal("ALLOC_BOX").subtract(
									dataSet.getBigDecimal("BOX")));
					boxDataSet.post();
				}

				lookupRow = new DataRow(bxiAllocRcvTdDataSet, new String[] {
						"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
				lookupRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet
						.getBigDecimal("SRC_DOC_UNIT_ID"));
				lookupRow.setString("SRC_DOC_TYPE", dataSet
						.getString("SRC_DOC_TYPE"));
				lookupRow.setString("SRC_DOC_NUM", dataSet
						.getString("SRC_DOC_NUM"));
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				if (bxiAllocRcvTdDataSet.locate(lookupRow, Locate.FIRST)) {
					bxiAllocRcvTdDataSet.setBigDecimal("ALLOC_BOX",
							BigDecimal.ZERO);
					bxiAllocRcvTdDataSet.post();
				}
			} finally {
				updating = false;
				boxDataSet.getColumn("ALLOC_BOX").setEditable(false);
			}
		}
	}

	private class DlpBxiAllocTdDataSetLoadRowListener implements LoadRowListener {

		@Override
		public void loadRow(int row, com.borland.dx.dataset.ReadWriteRow aRow) {
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	private class DlpBxiAllocTdDataSetRowFilterListener implements
			RowFilterListener {

		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			if (!autoAllocCheckBox.isSelected() || filterPanel2.match(row)) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	private class DlpBxiAssisTdDataSetLoadRowListener implements
			LoadRowListener {

		@Override
		public void loadRow(int row, ReadWriteRow aRow) {
			try {
				// Fill COLOR_CODE by COLOR_ID
				aRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						aRow.getBigDecimal("COLOR_ID"))
						.getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			// Fill specification quantities with eigenString
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	private class DlpBxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			return allocDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	private class DlpBxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws DataSetException, Exception {
			allocDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetDelivBoxColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (importing) {
				return;
			}
			updating = true;
			try {
				DataRow lookupRow = new DataRow(boxAllocDetailDataSet,
						new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				while (boxAllocDetailDataSet
						.locate(lookupRow, Locate.FIRST)) {
					boxAllocDetailDataSet.deleteRow();
				}

				dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
			} finally {
				updating = false;
			}
		}
	}

	private class DlpBxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			allocDataSet.getColumn("PROD_CLS_CODE")
					.getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			return allocDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener()
					.customEdit(dataSet, column);
		}
	}

	private class DlpBxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			allocDataSet.getColumn("PROD_CODE")
					.getColumnChangeListener()
					.validate(dataSet, column, newValue);
		}
	}

	private class DlpBxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (updating) {
				return;
			}
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DlpBxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newValue) {
			if (updating) {
				return;
			}

			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared first, so an empty SAT_NUM leaves the line without an
				// assortment.
				dataSet.setAssignedNull("SAT_ID");

				if (newValue.getString().length() == 0) {
					return;
				}

				Record satRecord = SatHelper.getBySatNumber(
						dataSet.getString("SPEC_GRP_ID"), newValue.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				dataSet.setBigDecimal("UNIT_QTY", dataSet
						.getBigDecimal("QTY$SUM"));
				dataSet.setString("EGN_STR", eigenString);

				try {
					// A failed stock lookup is printed, and the row keeps its other values.
					refreshStock(dataSet, "EGN_STR", eigenString);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}// Modify quantity manualy cause SAT to be null
			else if (column.getColumnName().startsWith("QTY$")
					&& !dataSet.isNull("SAT_ID")
					&& (newValue.getBigDecimal().compareTo(dataSet
							.getBigDecimal(column.getColumnName())) != 0 || newValue
							.isNull() != dataSet.isNull(column.getColumnName()))) {
				dataSet.setAssignedNull("SAT_ID");
				dataSet.setAssignedNull("SAT_NUM");
			}
		}
	}

	private class DlpBxiTdDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			if (updating) {
				return;
			}

			modified = true;
			allocateMode = false;
			updateControlStates();
		}
	}

	private class DlpBxiTdDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row) {
			validateBxiDetail(dataSet, row);
		}

		@Override
		public void deleting(com.borland.dx.dataset.DataSet dataSet) {
			if (updating) {
				return;
			}
			if (autoAllocCheckBox.isSelected()) {
				autoAllocCheckBox.doClick();
			}
			updating = true;
			try {
				DataRow lookupRow = new DataRow(boxAllocDetailDataSet,
						new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR" });
				lookupRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				lookupRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				lookupRow.setString("EDITION", dataSet.getString("EDITION"));
				lookupRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
				// Every result row with the deleted line's box key is removed, across all source
				// documents.
				while (resultTable.getDataSet()
						.locate(lookupRow, Locate.FIRST)) {
					resultTable.getDataSet().deleteRow();
				}
			} finally {
				updating = false;
			}
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (updating) {
				return;
			}

			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) {
			validateBxiDetail(dataSet, newRow);
		}
	}

	private class DlpBxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int row, com.borland.dx.dataset.ReadWriteRow aRow) {
			try {
				// Fill COLOR_CODE by COLOR_ID
				aRow.setString("COLOR_CODE", ColorHelper.getByColorId(
						aRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
						.getString());
			} catch (Exception e) {
			}

			// Fill specification quantities with eigenString
			SpecHelper.fillInEigenString(aRow.getString("EGN_STR"), aRow,
					"QTY", true);
		}
	}

	private class DlpBxiTdDataSetNavigationListener implements
			NavigationListener {

		@Override
		public void navigated(NavigationEvent event) {
			if (!updating && allocTable.getDataSet() == boxDataSet
					&& allocateMode) {
				updating = true;
				try {
					populateDestination();
				} finally {
					updating = false;
				}
			}
		}
	}

	private class DlpBxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		@Override
		public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
			allocDetailDataSet.getKeysValidateListener().validate(
					tdDataSet, row);
		}
	}

	private class DlpDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (updating) {
				return;
			}
			updating = true;
			try {
				allocDataSet.cancel();
				boxDataSet.cancel();
				sourceDataSet.cancel();
				allocView.cancel();
				allocDataSet2.cancel();
				boxAllocDetailDataSet.cancel();
				destinationDataSet.cancel();
				bxiAllocRcvDataSet.cancel();
				allocDataSet.deleteAllRows();
				boxDataSet.deleteAllRows();
				sourceDataSet.deleteAllRows();
				allocView.deleteAllRows();
				allocDataSet2.deleteAllRows();
				boxAllocDetailDataSet.deleteAllRows();
				destinationDataSet.empty();
				bxiAllocRcvTdDataSet.empty();

				// The input card follows the new value while assistance input is on.
				if (assistCheckBox.isSelected()) {
					if (!cardPanel.isVisible()) {
						cardPanel.setVisible(true);
					}

					if (BoolStr.getBoolean(newValue.getString())) {
						cardLayout.show(cardPanel,
								productBxiInputPanel.getName());
					} else {
						cardLayout.show(cardPanel,
								productInputPanel.getName());
					}
				}
			} finally {
				updating = false;
			}

			loadedRecords = null;
			updateControlStates();
		}
	}

	private class DlpDataSetDataChangeListener extends DataChangeAdapter {

		@Override
		public void dataChanged(DataChangeEvent dataChangeEvent) {
			if (updating) {
				return;
			}

			modified = true;
			allocateMode = false;
			updateControlStates();
		}
	}

	private class DlpDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow row) {
			validateMaster(dataSet, row);
		}

		@Override
		public void inserted(DataSet dataSet) {
			if (updating) {
				return;
			}

			// A new plan takes the last warehouse number. BXI_ENABLED is set to F under updating,
			// so the mode listener does not clear any lines.
			if (warehNum != null) {
				dataSet.setString("WAREH_NUM", warehNum);
			}
			updating = true;
			try {
				dataSet.setString("BXI_ENABLED", "F");
			} finally {
				updating = false;
			}
		}

		@Override
		public void modifying(DataSet dataSet) {
			if (updating) {
				return;
			}

			if (!modified) {
				modified = true;

				updateControlStates();
			}
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow,
				ReadRow oldRow) {
			validateMaster(dataSet, newRow);
		}
	}

	private class DlpDataSetRcvUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("RCV_UNIT_ID");
				dataSet.setAssignedNull("RCV_UNIT_NAME");

				// With no fixed receiving unit, the destination tables show the receiving unit
				// columns again.
				destinationDataSet.getColumn("RCV_UNIT_NUM").setVisible(1);
				destinationDataSet.getColumn("RCV_UNIT_NAME").setVisible(1);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NUM").setVisible(1);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NAME").setVisible(1);
			} else {
				if (newValue.getString().equals("*")) {
					dataSet.setBigDecimal("RCV_UNIT_ID", ownerId);
					dataSet.setString("RCV_UNIT_NAME", (String) Consumer
							.getDefaultConsumer().getEnv("OWNER_NAME"));
				} else {
					// cachedUnitRecord from the dialog saves a lookup when its number matches the
					// typed value.
					if (cachedUnitRecord == null
							|| !cachedUnitRecord.getField("UNIT_NUM")
									.getString().equals(newValue.getString())) {
						VariantHolder recs = new VariantHolder();
						recs.value = new TransientRecordSet();
						VariantHolder errMsg = new VariantHolder();

						try {
							if (!SysUnitHelper
									.get(ownerId, newValue.toString(),
											"PT", true, DeliveringAllocateFrame.this,
											recs, errMsg)) {
								throw new Exception((String) errMsg.value);
							}

							cachedUnitRecord = ((RecordSet) recs.value)
									.getRecord(0);

							newValue.setString(cachedUnitRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							// Lookup failures become a DataAwareException pointing at
							// rcvUnitNameField.
							throw new DataAwareException(
									1004,
									e.getMessage(), column, rcvUnitNameField);
						}
					}

					dataSet.setBigDecimal("RCV_UNIT_ID", cachedUnitRecord
							.getField("UNIT_ID").getNumber());
					dataSet.setString("RCV_UNIT_NAME", cachedUnitRecord
							.getField("UNIT_NAME").getString());
					cachedUnitRecord = null;
				}

				destinationDataSet.getColumn("RCV_UNIT_NUM").setVisible(0);
				destinationDataSet.getColumn("RCV_UNIT_NAME").setVisible(0);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NUM").setVisible(0);
				bxiAllocRcvDataSet.getColumn("RCV_UNIT_NAME").setVisible(0);
			}
		}
	}
}
