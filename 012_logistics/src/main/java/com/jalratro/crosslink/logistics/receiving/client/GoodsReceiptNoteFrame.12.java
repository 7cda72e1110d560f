package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {

	private JCheckBox checkBox;

	private JCheckBox bxiAssisInputCheckBox;

	private ProductBxiInputPanel productBxiInputPanel;

	private JMenuItem menuItem;

	private JLabel statusLabel;

	private JdbButton actionButton;

	private JdbTable boxTable;

	private TdDataSet boxDataSet2;

	private StorageDataSet boxDataSet;

	private Record cachedProductRecord = null;

	private boolean boxFilling = false;

	private Record bxiRecord = null;

	private String dataCollectorId = null;

	private String boxCollectorFormat = null;

	private String bxiStockLimit;

	private boolean bulkBxiEnabled=true;
	

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GoodsReceiptNoteFrame.class.getPackage().getName()
					+ ".Res");

	private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();

	private BigDecimal defaultId = Global.UNKNOWN_ID;

	private class BoxDataSetEditListener extends EditAdapter {
		/**
		 * Runs before a box row is deleted: the first calls with a String array subtract from the
		 * expected columns and the next ones from the received columns, so the box's contents are
		 * taken back out of the item and detail lists. New or codeless rows were never filled in,
		 * so they are skipped.
		 */
		public void deleting(DataSet dataSet) throws Exception {
			if (!dataSet.isNull("BOX_CODE") && !dataSet.isEditingNewRow()) {
				if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
					BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
							boxDataSet2, "EXPD_BOX", null, null, null, null,
							new String[] { "BOX" });

				BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
						detailDataSet, "EXPD_QTY", null, null, null, null,
						new String[] { "QTY" });

				if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
					BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
							boxDataSet2, "BOX", null, null, null, null);

				BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
						detailDataSet, "QTY", null, null, null, null);
			}
		}
	}

	private class BoxDeleteAction extends AbstractAction {

		BoxDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			// Row positions shift as rows are deleted, so internal row ids are collected first and
			// each row is deleted by id.
			if (boxTable.getSelectedRowCount() > 1) {
				final int[] rows = boxTable.getSelectedRows();
				long[] iRows = new long[rows.length];

				for (int i = 0; i < rows.length; ++i) {
					boxDataSet.goToRow(rows[i]);
					iRows[i] = boxDataSet.getInternalRow();
				}

				for (long iRow : iRows) {
					boxDataSet.goToInternalRow(iRow);
					boxDataSet.deleteRow();
				}
			} else {
				boxDataSet.deleteRow();
			}
		}
	}

	private class BoxImportFromDcAction extends AbstractAction {

		BoxImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		/**
		 * Posts any pending box edit first so the imported quantities are added to committed rows
		 * and a half-edited row does not absorb the first imported record.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (boxDataSet.isEditing())
				boxDataSet.post();

			final ObjectHolder status = new ObjectHolder();
			status.object = Integer.valueOf(0);

			final ProcessingDialog dialog = new ProcessingDialog();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					String errorMessage = null;
					String filename;

					try {
						filename = DataCollectorFactory
								.getDevice(dataCollectorId).uploadFile();

						InputStream formatSource = ResourceLocater
								.loadStream(boxCollectorFormat + ".format");

						FormattedData fd = new FormattedData(formatSource);

						formatSource.close();

						FileInputStream source = new FileInputStream(filename);

						fd.load(source);

						source.close();

						RecordSet recordSet = fd.getData();
						final DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");

						// Advances only after success or a skip, so a retry re-reads the same
						// record index; the loop also stops as soon as status leaves 0.
						int i = 0;
						while (i < recordSet.recordCount()
								&& ((Integer) status.object).intValue() == 0) {
							final ObjectHolder successful = new ObjectHolder();

							successful.object = Boolean.valueOf(true);

							final Record record = recordSet.getRecord(i);

							// Dataset changes run on the event thread with invokeAndWait, so each
							// record finishes before the next is read and the worker sees the
							// outcome in the successful holder.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String boxCode = record.getField(
												"BOX_CODE").getString();
										BigDecimal boxQty = record.getField(
												"BOX").getNumber();

										keyRow.setString("BOX_CODE", boxCode);

										// 32: locate the first matching row
										if (boxDataSet.locate(keyRow, 32)) {
											boxDataSet.editRow();
											boxDataSet.setBigDecimal("BOX",
													boxDataSet
															.getBigDecimal("BOX")
															.add(boxQty));
										} else {
											boxDataSet.insertRow(false);
											boxDataSet.setString("BOX_CODE",
													boxCode);
											boxDataSet.setBigDecimal("BOX",
													boxQty);
											boxDataSet.post();
										}
									} catch (Exception e) {
										// Cancels the half-made edit or insert so the next record
										// starts from a clean row state.
										boxDataSet.cancel();
										dialog.request(e.getMessage());
										successful.object = Boolean.valueOf(false);
									}
								}
							});
							if (((Boolean) successful.object).booleanValue()) {
								i++;
								continue;
							}
							// After a failed record the worker blocks here until the processing
							// dialog changes status from 0; the dialog and this thread share the
							// status holder as their only channel.
							synchronized (status) {
								while (((Integer) status.object).intValue() == 0) {
									try {
										status.wait();
									} catch (InterruptedException ie) {
										break;
									}
								}
							}
							// 2 retries the same record, 3 skips it, anything else stops
							if (((Integer) status.object).intValue() == 2) {
								status.object = Integer.valueOf(0);
								continue;
							}
							if (((Integer) status.object).intValue() != 3) {
								// Any answer other than retry or skip forces status to 4, which
								// ends the loop and is never reset here.
								status.object = Integer.valueOf(4);
								break;
							}
							status.object = Integer.valueOf(0);
							i++;
						}
					} catch (Exception e) {
						// An interrupt is taken as a user abort and shows no error; every other
						// failure is formatted and reported after the dialog closes.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								// Re-navigates to the current row once loading ends so bound
								// controls refresh.
								boxDataSet.goToRow(boxDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (errorMessage != null) {
						final String message = errorMessage;

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										GoodsReceiptNoteFrame.this, message,
										getTitle(), 0);
							}
						});
					}
				}
			});

			dialog.start(GoodsReceiptNoteFrame.this, status,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
		}
	}

	private class BoxListAction extends AbstractAction {

		BoxListAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"LIST_OF"), new Object[] { DataModel.getDefault()
					.getCaption("BOX") }), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// With no selection only the current master row is used. Each selected note adds one
			// AND group matching type GRN, unit and number, and the groups are ORed together.
			int[] rows = listTable.getSelectedRows();

			if (rows.length == 0)
				rows = new int[] { masterDataSet.getRow() };

			long masterRow = masterDataSet.getInternalRow();
			ConditionTree conditionTree = new ConditionTree();

			conditionTree.setRoot(new ConditionJointNode("OR"));

			// Events are off and masterLoading is set while walking the rows, so moving the cursor
			// does not reload details; the finally block restores the original row.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);

			try {
				for (int row : rows) {
					masterDataSet.goToRow(row);

					ConditionJointNode collectNode = new ConditionJointNode(
							"AND");

					conditionTree.addChildLast(conditionTree.getRoot(),
							collectNode);

					ConditionLeafNode leafNode = new ConditionLeafNode(
							"REL_DOC_TYPE", 22, "=");

					leafNode.setString("GRN");
					conditionTree.addChildLast(collectNode, leafNode);

					leafNode = new ConditionLeafNode("REL_DOC_UNIT_ID",
							1, "=");

					leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
					conditionTree.addChildLast(collectNode, leafNode);

					leafNode = new ConditionLeafNode("REL_DOC_NUM",
							22, "=");

					leafNode.setString(masterDataSet.getString("STB_NUM"));
					conditionTree.addChildLast(collectNode, leafNode);
				}
			} finally {
				masterDataSet.goToInternalRow(masterRow);
				masterDataSet.enableDataSetEvents(true);
				masterLoading = false;
			}

			DocHelper.show(GoodsReceiptNoteFrame.this, "BXN", conditionTree);
		}
	}

	private class BoxNewAction extends AbstractAction {

		BoxNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent ae) {
			try {
				boxDataSet.insertRow(false);
			} catch (DataSetException dse) {
				// Passes insert failures to the registered dataset exception listeners so they are
				// shown like table errors, and rethrows only when none are registered.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(boxDataSet, boxTable, dse));
				else
					throw dse;
			}
		}
	}

	private class BoxTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent me) {
			// Opens the box document only on a double click with exactly one row selected and a
			// box code present; in single-task mode it opens from this frame, otherwise from the
			// work area.
			if (me.getClickCount() >= 2 && boxTable.getSelectedRowCount() == 1
					&& !boxDataSet.isNull("BOX_CODE"))
				DocHelper
						.showByKey(Workbench.singleTask ? GoodsReceiptNoteFrame.this
								: Workbench.workArea, "BOX", boxDataSet
								.getString("BOX_CODE"));
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ie) {
			productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());

			// The unit scope is refreshed only when the panel becomes visible.
			if (productBxiInputPanel.isVisible())
				updateUnitScope();
		}
	}

	private class BxiBatchAction extends AbstractAction {

		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("BULK_BXI_ENABLED", bulkBxiEnabled);

			RecordSet result = null;
			if ((result = ProductBxiSelectDialog.select(GoodsReceiptNoteFrame.this, null, params, true,
					false)) != null) {
				// Drops a blank new row that has no product class instead of posting it, then
				// moves to the end so new rows are appended.
				if (boxDataSet2.isEditingNewRow()
						&& boxDataSet2.isNull("PROD_CLS_ID"))
					boxDataSet2.cancel();
				else
					boxDataSet2.post();

				boxDataSet2.last();

				for (int i = 0; i < result.recordCount(); i++) {
					bxiRecord = result.getRecord(i);

					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID")
							.getNumber();
					String edition = bxiRecord.getField("EDITION").getString();
					String egnStr = bxiRecord.getField("EGN_STR")
							.getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
							.getString();

					boxDataSet2.insertRow(false);
					bxiRecord = result.getRecord(i);
					boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
					boxDataSet2.setBigDecimal("COLOR_ID", colorId);
					boxDataSet2.setString("EDITION", edition);
					boxDataSet2.setString("EGN_STR", egnStr);

					// A size value wins over a block spec; with neither, quantities come from the
					// eigen string. Each selected line starts with one box expected and one
					// received.
					if (satNum.length() > 0)
						boxDataSet2.setString("SAT_NUM", satNum);
					else if (blkSpecNum.length() > 0)
						boxDataSet2.setString("BLK_SPEC_NUM", blkSpecNum);
					else
						SpecHelper.fillInEigenString(egnStr, boxDataSet2,
								"QTY", true);

					boxDataSet2.setBigDecimal("EXPD_BOX",
							BigDecimal.ONE);
					boxDataSet2.setBigDecimal("BOX", BigDecimal.ONE);
					boxDataSet2.post();
				}
			}
		}
	}

	private class BxiClearAction extends AbstractAction {

		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime())
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent ae) {
			boxDataSet2.deleteAllRows();
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = null;

			if ((result = SpecInProductSelectDialog.select(GoodsReceiptNoteFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false))
					!= null) {
				// Keeps the chosen product record for later use by other code. Returning null
				// leaves the cell unchanged when the dialog is cancelled.
				cachedProductRecord = result.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(result.getRecord(0).getField("SPEC_NUM")
						.getString());

				return v;
			}

			return null;
		}
	}

	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Color, color id and product class code edits reuse the detail dataset's listeners so
			// item rows are checked the same way as detail rows.
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}

	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			updatePrices(column);
		}
	}

	private class BxiDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A final price change updates both the dependent prices and the amounts; a discount rate
		 * change updates only prices, and a unit price change updates only amounts.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			updatePrices(column);
			updateAmounts(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			updateAmounts(column);
		}
	}

	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Skips validation while boxFilling is set, so values written in bulk are not checked
			// again one by one.
			if (boxFilling)
				return;

			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(dataSet, column, value);
		}
	}

	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(dataSet, column);
		}
	}
}
