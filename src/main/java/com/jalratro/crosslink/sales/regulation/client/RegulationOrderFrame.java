/*
 * Swing master-detail editor for regulation orders (RGO). Each order has a header row, plain
 * product detail lines and, when BXI is enabled, box lines in bxiDataSet whose spec quantities
 * beforeSave merges into the detail lines. prepareData fetches code tables and system parameters,
 * prepared loads them into the lookup data sets and configures the spread views, and the
 * constructor builds columns and layout through buildUi. Column listeners resolve typed codes on
 * the server, reusing dialog picks held in Record fields, and keep prices, tax and amounts in
 * step. Workflow actions go through runAction, which calls the matching RegulationOrder method for
 * each selected row and reloads the results.
 */
package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.sales.regulation.intf.RegulationOrder;
import com.jalratro.crosslink.sales.returnable.intf.SalesRtRate;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Editor state lives in fields shared by the inner listeners. Several Record fields
 * (productRecord, currentBxiRecord, colorRecord, draftRecord, destUnitRecord, hdrRecord,
 * undoRecord, prodRecord, settledRecord) carry a pick from a customEdit dialog to the validate
 * listener that runs next. That listener uses the record instead of a server lookup when its code
 * matches the typed value, then sets the field back to null.
 */
@SuppressWarnings("serial")
public class RegulationOrderFrame extends MasterDetailFrame {

//~ Inner Classes ----------------------------------------------------------

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Abolish is the only workflow action that asks for confirmation first; unless the
			// dialog returns 0 the method returns and the server is not called.
			if (JOptionPane.showConfirmDialog(RegulationOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RGO")),
					RegulationOrderFrame.this.getTitle(),
					0,
					3) != 0) {
				return;
			}

			// runAction gets the shared abolishAction field; its class, not its caption, selects
			// the server method "abolish".
			RegulationOrderFrame.this.runAction(abolishAction);
		}
	}

	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// The box input panel follows the check box, and the unit scope is refreshed only when
			// the panel becomes visible, since its stock scope depends on the current source and
			// destination units.
			productBxiInputPanel.setVisible(bxiEnabledCheckBox.isSelected());

			if (productBxiInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			// The toolbar button that uses this action clears its text, so the icon and the short
			// description (tooltip) are what the user sees.
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
								 new ImageIcon(getClass().getClassLoader()
																				 .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
							 DataModel.getDefault().getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// The selection dialog is told whether bulk-spec BXIs may be picked; bulkBxiAllowed
			// comes from the BULK_PRODUCT_BXI_ENABLED parameter read in prepareData.
			Map<String, Object> criterions = new HashMap<String, Object>();
			criterions.put("BULK_BXI_ENABLED", Boolean.valueOf(bulkBxiAllowed));

			RecordSet productBxis;

			if ((productBxis = ProductBxiSelectDialog.select(RegulationOrderFrame.this,
																											 null, (HashMap) criterions, true,
																											 false)) != null) {
				// An untouched new row (no product class yet) is cancelled instead of posted so it
				// cannot fail validateDetail; any other pending edit is posted before picks are
				// appended.
				if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				} else {
					bxiDataSet.post();
				}

				// Starting from the last row makes the lines inserted below follow the existing
				// ones.
				bxiDataSet.last();

				for (int i = 0; i < productBxis.recordCount(); i++) {
					// currentBxiRecord is read by the detail PROD_CLS_CODE validator that
					// bxiDataSet delegates to; while it is set, that validator takes class data
					// from it instead of calling ProductClassHelper, and the COLOR_ID validator
					// returns early.
					currentBxiRecord = productBxis.getRecord(i);

					String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
					String edition = currentBxiRecord.getField("EDITION").getString();
					String eigenStr = currentBxiRecord.getField("EGN_STR").getString();
					String satNum = currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM")
							.getString();

					bxiDataSet.insertRow(false);

					// Assigned again right before the PROD_CLS_CODE write, so the delegated
					// validator, which clears the field in its finally block, sees this pick's
					// record.
					currentBxiRecord = productBxis.getRecord(i);
					bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);
					bxiDataSet.setString("EGN_STR", eigenStr);

					// Exactly one source fills the quantity columns. A SAT number triggers the SAT
					// branch of BxiTdDataSetColumnChangeListener, a bulk spec number triggers the
					// "<specId>=1" branch, and otherwise the picked eigen string is spread into
					// the QTY columns directly.
					if (satNum.length() > 0) {
						bxiDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length() > 0) {
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(eigenStr, bxiDataSet, "QTY", true);
					}

					// Each picked BXI starts at one box; posting runs validateDetail, which
					// numbers the line as MAX_LINE_NUM + 1.
					bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiDataSet.post();
				}
			}
		}
	 }

	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent event) {
			// Deletes every box line at once, without the confirmation that confirmClearDetail
			// asks for.
			RegulationOrderFrame.this.bxiDataSet.deleteAllRows();
		}
	}

	private class BxiDataSetBlkSpecNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the spec picker limited to the row's product class and keeps the first pick in
		 * selectedRecord. The BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener then takes
		 * SPEC_ID from it instead of looking the product up, and clears it.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet specs;

			specs = SpecInProductSelectDialog.select(RegulationOrderFrame.this,
																							 dataSet.getBigDecimal("PROD_CLS_ID"),
																							 false);

			if (specs != null) {
				selectedRecord = specs.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				// The returned Variant becomes the new BLK_SPEC_NUM value; returning null leaves
				// the cell unchanged.
				v.setString(specs.getRecord(0).getField("SPEC_NUM").getString());

				return v;
			}

			return null;
		}
	 }

	private class BxiDataSetColorCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Box lines reuse the detail grid's COLOR_CODE picker, so both grids share one dialog
			// and the same colorRecord hand-off to the COLOR_ID validator.
			ColumnCustomEditListener columnCustomEditListener = detailDataSet
																													.getColumn("COLOR_CODE")
																													.getColumnCustomEditListener();

			return columnCustomEditListener.customEdit(dataSet, column);
		}
	 }

	private class BxiDataSetColorIdColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws DataSetException,
							 Exception {
			// Runs the detail COLOR_ID validator against the box row, so class fill-in and edition
			// defaulting behave the same in both grids.
			ColumnChangeListener detailColumnChangeListener = detailDataSet
																												.getColumn("COLOR_ID")
																												.getColumnChangeListener();

			detailColumnChangeListener.validate(dataSet, column, newValue);
		}
	 }

	private class BxiDataSetDiscRateColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// A unit price or discount rate change recomputes the final price through
			// syncPriceFields; the final price listener then recomputes values and tax.
			syncPriceFields(column);
		}
	 }

	private class BxiDataSetEditionColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Delegates to the detail EDITION picker, which needs PROD_CLS_ID and returns null
			// without one.
			ColumnCustomEditListener columnCustomEditListener = detailDataSet
																													.getColumn("EDITION")
																													.getColumnCustomEditListener();

			return columnCustomEditListener.customEdit(dataSet, column);
		}
	 }

	private class BxiDataSetFnlPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// A final price change first rebalances the discount rate against the unit price, then
			// recomputes value, tax and market value through recalculateAmounts.
			syncPriceFields(column);
			recalculateAmounts(column);
		}
	 }

	private class BxiDataSetMkUnitPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// A market unit price change only recomputes the matching market value (PU_MKV or
			// SL_MKV) for the current QTY.
			recalculateAmounts(column);
		}
	 }

	private class BxiDataSetProdClsCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// The detail PROD_CLS_CODE validator resolves the class, fills name, spec group,
			// digits and default color and edition, and validates against the source document when
			// one is set.
			ColumnChangeListener detailColumnChangeListener = detailDataSet
																												.getColumn("PROD_CLS_CODE")
																												.getColumnChangeListener();

			detailColumnChangeListener.validate(dataSet, column, newValue);
		}
	 }

	private class BxiDataSetProdClsCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Delegates to the detail class picker, which stores its pick in currentBxiRecord for
			// the PROD_CLS_CODE validator.
			ColumnCustomEditListener columnCustomEditListener = detailDataSet
																													.getColumn("PROD_CLS_CODE")
																													.getColumnCustomEditListener();

			return columnCustomEditListener.customEdit(dataSet, column);
		}
	 }

	private class BxiDataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Delegates to the detail PROD_CODE validator; that validator prices the row only when
			// the data set is detailDataSet shown directly in detailTable, so box rows are not
			// priced here.
			ColumnChangeListener detailColumnChangeListener = detailDataSet
																												.getColumn("PROD_CODE")
																												.getColumnChangeListener();

			detailColumnChangeListener.validate(dataSet, column, newValue);
		}
	 }

	private class BxiDataSetQtyColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// Any change to the expanded QTY column recalculates amounts for the row.
			recalculateAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty quantity is left as is; otherwise it is rounded half-up to the product
			// class's QTY_DIGIT.
			if (newValue.isNull()) {
				return;
			}

			// Example: with QTY_DIGIT 0 a typed 2.5 becomes 3, and with QTY_DIGIT 2 a typed 1.005
			// becomes 1.01.
			newValue.setBigDecimal(newValue.getBigDecimal()
																		 .setScale(dataSet.getBigDecimal("QTY_DIGIT")
																											.intValue(),
																							 BigDecimal.ROUND_HALF_UP));
		}
	 }

	private class BxiDataSetTaxRateColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// A tax rate change recomputes the tax from the current value as value / (1 + rate) *
			// rate.
			recalculateAmounts(column);
		}
	 }

	private class BxiDataSetUnitPriceColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// Used for both PU_UNIT_PRICE and SL_UNIT_PRICE; syncPriceFields picks the side from
			// the column name.
			syncPriceFields(column);
		}
	 }

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
								 new ImageIcon(getClass().getClassLoader()
																				 .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION,
							 DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			// With several table rows selected, each is deleted; otherwise only the current row
			// goes.
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] rowIndexs = bxiTable.getSelectedRows();
				long[] rowIds = new long[rowIndexs.length];

				for (int i = 0; i < rowIndexs.length; i++) {
					// Internal row ids are collected before any delete because deleting shifts
					// later positions: with rows 1 and 3 selected, deleting row 1 first would turn
					// old row 3 into row 2.
					bxiDataSet.goToRow(rowIndexs[i]);
					rowIds[i] = bxiDataSet.getInternalRow();
				}

				for (long rowId : rowIds) {
					// Each delete goes to the row by its internal id, which stays valid while
					// other rows are removed.
					bxiDataSet.goToInternalRow(rowId);
					bxiDataSet.deleteRow();
				}
			} else {
				bxiDataSet.deleteRow();
			}
		}
	 }

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				// Adds an empty box line; its LINE_NUM is assigned when validateDetail runs on
				// post.
				RegulationOrderFrame.this.bxiDataSet.insertRow(false);
				return;
			} catch (DataSetException e) {
				// A failed insert is reported through the registered DataSetException listeners
				// with the box table as the source; with none registered it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(RegulationOrderFrame.this.bxiDataSet,
									RegulationOrderFrame.this.bxiTable, e));
					return;
				}
				throw e;
			}
		}
	}

	private class BxiTdDataSetColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Single validator for the whole box data set, branching on column name. SAT_NUM and
		 * BLK_SPEC_NUM both rewrite the QTY columns and EGN_STR, while a manual QTY$ change drops
		 * them, so a line is always either a SAT, a bulk spec or free quantities.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// Any SAT number change first forgets the old SAT id; an empty number stops here
				// and leaves the quantities as they are.
				dataSet.setAssignedNull("SAT_ID");

				if (newValue.getString().length() == 0) {
					return;
				}

				// A SAT replaces a bulk spec, so its number is cleared when one is set.
				if (!dataSet.isNull("BLK_SPEC_ID")) {
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}

				// The SAT is looked up within the row's spec group; its eigen string is spread
				// into the QTY columns and stored as EGN_STR together with SAT_ID.
				Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
								"SPEC_GRP_ID"), newValue.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				dataSet.setString("EGN_STR", eigenString);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				// Clearing the bulk spec clears its id, and clears SAT_ID only when it holds
				// Global.UNKNOWN_ID, the marker this branch writes for bulk lines; a real SAT id
				// is kept.
				if (newValue.isNull() || (newValue.getString().length() <= 0)) {
					dataSet.setAssignedNull("BLK_SPEC_ID");

					if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						dataSet.setAssignedNull("SAT_ID");
					}
				} else {
					// Typed numbers with no dialog pick are resolved through ProductHelper by
					// class, color, "#" plus the spec number, and edition; failure becomes a
					// DataSetException carrying the server message.
					if (selectedRecord == null) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();

						VariantHolder errorMessage = new VariantHolder();

						Object[] condition = new Object[] {
								dataSet.getString("PROD_CLS_CODE"),
								dataSet.getString("COLOR_CODE"), "#" + newValue.getString(),
								dataSet.getString("EDITION")
						};

						try {
							if (ProductHelper.getByNumber(condition, false, null, recordSet,
																						errorMessage)) {
								selectedRecord = ((RecordSet) recordSet.value).getRecord(0);
							} else {
								throw new Exception((String) errorMessage.value);
							}
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}

					// The spec id is taken from the pick or lookup, and selectedRecord is cleared
					// so a later typed value is resolved again.
					BigDecimal blkSpecId = selectedRecord.getField("SPEC_ID").getNumber();
					selectedRecord = null;
					// SAT_NUM and BLK_SPEC_ID are cleared before the QTY columns are rewritten, so
					// the QTY$ branch below finds no SAT_ID and keeps the new bulk data.
					dataSet.setAssignedNull("SAT_NUM");
					dataSet.setAssignedNull("BLK_SPEC_ID");

					// A bulk line carries all its quantity on one spec: spec id 42 gives "42=1",
					// filling one unit into that spec's QTY column.
					String eigenString = blkSpecId + "=1";
					SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
					// Global.UNKNOWN_ID in SAT_ID marks the line as bulk;
					// BxiTdDataSetLoadRowListener uses the same marker to rebuild BLK_SPEC_ID from
					// EGN_STR.
					dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					dataSet.setString("EGN_STR", eigenString);
					dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
				}
			} else if (column.getColumnName().startsWith("QTY$")) {
				// A quantity edit breaks the SAT or bulk link when the value really changes: both
				// values set and unequal (2 to 3), or one null and the other not. Re-entering the
				// same value keeps the link.
				if (!dataSet.isNull("SAT_ID")
						&& ((!newValue.isNull() && !dataSet.isNull(column.getColumnName()) && newValue.getBigDecimal()
												 .compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)
								|| (newValue.isNull() != dataSet
																				 .isNull(column.getColumnName())))) {
					dataSet.setAssignedNull("SAT_ID");
					dataSet.setAssignedNull("SAT_NUM");

					if (!dataSet.isNull("BLK_SPEC_ID")) {
						dataSet.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				// Negative box counts are rejected unless the DOC_NEGATIVE_QUANTITY_ALLOWED
				// parameter allows them for RGO; for example -1 fails with a message naming
				// RGO_BXI.BOX and 0.
				if (!newValue.isNull() && !allowNegativeBox
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel.getDefault()
																													.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
																													DataModel.getDefault()
																													.getCaption("RGO_BXI.BOX"),
																													Integer.valueOf(0)));
				}
			}
		}
	 }

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// These workflow actions only forward themselves to runAction, whose instanceof chain
			// maps CheckAction to "check", ConfirmAction to "confirm", and so on.
			RegulationOrderFrame.this.runAction(checkAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(redoAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(resumeAction);
		}
	}

	private class ReverseTransitAction extends AbstractAction {
		ReverseTransitAction() {
			// The caption is built by formatting the REVERSE_ACTION pattern with the TRANSIT
			// caption; reverseMenuItem builds the same text.
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("TRANSIT")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(reverseTransitAction);
		}
	}

	/**
	 * RGO type property controller.
	 */
	class RgoTypeControl {
		/**
		 * Type code last passed to load; kept across reset.
		 */
		String rgoType;

		boolean bxiEnabled;

		/**
		 * When false, showRowStatus disables the BXI_ENABLED combo so the order cannot change the
		 * type's setting.
		 */
		boolean bxiEnabledAlt;

		/**
		 * tranWarehReqd, delivWarehReqd and rcvWarehReqd make validateMaster require the matching
		 * warehouse number and showRowStatus colour its label; load clears the last two when the
		 * unit has no domain record.
		 */
		boolean tranWarehReqd;

		boolean delivWarehReqd;

		boolean prcAutoGen;

		boolean prcAutoChk;

		boolean rcvWarehReqd;

		boolean pucAutoGen;

		boolean pucAutoChk;

		String drDiffJgd;

		boolean drDiffJgdAlt;

		/**
		 * Locks the unit price, discount and final price columns in both grids, through
		 * showRowStatus and the table editable checkers in the constructor.
		 */
		boolean fixedUnitPrice;

		/**
		 * Source-side price type sent to SalesPrice; setPriceColumns also uses it as a cache key
		 * (editionCode) and as the lookup key into the RTC_PRICE_RULE table.
		 */
		String rtcType;

		/**
		 * Destination-side price type for SalesPrice and SalesRtRate; cached in currencyCode by
		 * setPriceColumns.
		 */
		String pscType;

		RgoTypeControl() {
			this.reset();
		}

		/**
		 * Reset RGO type property controller.
		 */
		void reset() {
			// Defaults used when no type row matches: every flag off and every code null, except
			// bxiEnabledAlt and drDiffJgdAlt, which default to true.
			bxiEnabled = false;
			bxiEnabledAlt = true;
			tranWarehReqd = false;
			delivWarehReqd = false;
			prcAutoGen = false;
			prcAutoChk = false;
			rcvWarehReqd = false;
			pucAutoGen = false;
			pucAutoChk = false;
			drDiffJgd = null;
			drDiffJgdAlt = true;
			fixedUnitPrice = false;
			rtcType = null;
			pscType = null;
		}

		/**
		 * Load RGO type property controller with RGO type configuration that
		 * named by specified RGO type code in specified data set.
		 * 
		 * @param r
		 *            RGO type code.
		 * @param dataSet
		 *            RGO type configuration data set.
		 */
		void load(String r, DataSet dataSet) {
			// The code is stored before reset, so it survives while every other field returns to
			// its default.
			rgoType = r;

			this.reset();

			// One-column key row over RGO_TYPE used to find the type's configuration row; when
			// none matches, the reset defaults stay.
			DataRow key = new DataRow(dataSet, new String[] { "RGO_TYPE" });

			key.setString("RGO_TYPE", r);

			if (dataSet.locate(key, 32)) {
				// Flags are stored as boolean strings in the type row and converted by BoolStr.
				bxiEnabled = BoolStr.getBoolean(dataSet
						.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(dataSet
						.getString("BXI_ENABLED_ALT"));
				tranWarehReqd = BoolStr.getBoolean(dataSet
						.getString("TRAN_WAREH_REQD"));
				delivWarehReqd = BoolStr.getBoolean(dataSet
						.getString("DELIV_WAREH_REQD"));
				prcAutoGen = BoolStr.getBoolean(dataSet
						.getString("PRC_AUTO_GEN"));
				prcAutoChk = BoolStr.getBoolean(dataSet
						.getString("PRC_AUTO_CHK"));
				rcvWarehReqd = BoolStr.getBoolean(dataSet
						.getString("RCV_WAREH_REQD"));
				pucAutoGen = BoolStr.getBoolean(dataSet.getString("PUC_AUTO_GEN"));
				pucAutoChk = BoolStr.getBoolean(dataSet.getString("PUC_AUTO_CHK"));
				drDiffJgd = dataSet.getString("DR_DIFF_JGD");
				drDiffJgdAlt = BoolStr.getBoolean(dataSet
						.getString("DR_DIFF_JGD_ALT"));
				fixedUnitPrice = BoolStr.getBoolean(dataSet
						.getString("FIXED_UNIT_PRICE"));
				rtcType = dataSet.getString("RTC_TYPE");
				pscType = dataSet.getString("PSC_TYPE");
			}

			// The server lookups below run only while the order can still be edited
			// (canModifyRow), since their results drive price lookup and warehouse requirements
			// during editing.
			if (RegulationOrderFrame.this.canModifyRow()) {
				VariantHolder msg = new VariantHolder();
				VariantHolder recordSet = new VariantHolder();

				// The RtcType record goes to confirmRecord; setPriceColumns reads its IS_CMS flag
				// to fetch the source price with type CM.
				if (rtcType != null) {
					recordSet.value = new TransientRecordSet();

					RtcType api = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(RtcType.class);

					try {
						if (api.get(rtcType, recordSet, msg)) {
							confirmRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
						} else {
							confirmRecord = null;
						}
					} catch (Exception e) {
						throw new DataAwareException(e.getMessage());
					}
				}

				// The PscType record goes to checkRecord; its IS_CMS and IS_SPOT flags choose the
				// destination price sub-type in setPriceColumns.
				if (pscType != null) {
					recordSet.value = new TransientRecordSet();

					PscType api = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(PscType.class);

					try {
						if (api.get(pscType, recordSet, msg)) {
							checkRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
						} else {
							checkRecord = null;
						}
					} catch (Exception e) {
						throw new DataAwareException(e.getMessage());
					}
				}

				// currentRecord caches the source unit's domain record and is fetched again only
				// when its UNIT_ID differs from SRC_UNIT_ID; the source unit validator keeps the
				// same cache.
				if (delivWarehReqd
						&& !masterDataSet.isNull("SRC_UNIT_ID")) {
					if (currentRecord == null
							|| currentRecord.getField("UNIT_ID").getNumber()
									.compareTo(
											masterDataSet
													.getBigDecimal("SRC_UNIT_ID")) != 0) {
						recordSet.value = new TransientRecordSet();

						SysDomain sysDomain = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysDomain.class);

						try {
							if (sysDomain.get(masterDataSet
									.getBigDecimal("SRC_UNIT_ID"), recordSet,
									msg)) {
								currentRecord = ((RecordSet) recordSet.value)
										.getRecord(0);
							} else {
								currentRecord = null;
							}
						} catch (Exception e) {
							throw new DataAwareException(e.getMessage());
						}
					}

					// A source unit without a domain record never requires a delivering warehouse,
					// whatever the type says.
					delivWarehReqd = currentRecord == null ? false
							: delivWarehReqd;
				}

				// copyRecord caches the destination unit's domain record in the same way; the
				// destination unit validator refreshes it too.
				if (rcvWarehReqd
						&& !masterDataSet.isNull("DEST_UNIT_ID")) {
					if (copyRecord == null
							|| copyRecord.getField("UNIT_ID").getNumber()
									.compareTo(
											masterDataSet
													.getBigDecimal("DEST_UNIT_ID")) != 0) {
						recordSet.value = new TransientRecordSet();

						SysDomain sysDomain = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysDomain.class);

						try {
							if (sysDomain.get(masterDataSet
									.getBigDecimal("DEST_UNIT_ID"), recordSet,
									msg)) {
								copyRecord = ((RecordSet) recordSet.value)
										.getRecord(0);
							} else {
								copyRecord = null;
							}
						} catch (Exception e) {
							throw new DataAwareException(e.getMessage());
						}
					}

					// A destination unit without a domain record never requires a receiving
					// warehouse.
					rcvWarehReqd = (copyRecord == null ? false : rcvWarehReqd);
				}
			}
		}
	}

	private class SrcDocGenerateAction extends AbstractAction {
		SrcDocGenerateAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"IMPORT_OBJECT"), DataModel.getDefault().getCaption(
					"SOURCE_DOCUMENT")), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// loadRecordSets fetches the source application's detail and box records when they
				// are not cached; a failure is shown in a message dialog.
				loadRecordSets();
			} catch (Exception ee) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this, ee
						.getMessage(), RegulationOrderFrame.this.getTitle(),
						0);
			}

			// BXI orders are rebuilt from the source's box records and plain orders from its
			// detail records; existing lines of that kind are deleted first.
			if (BoolStr.getBoolean(masterDataSet
					.getString("BXI_ENABLED"))) {
				bxiDataSet.deleteAllRows();
				bxiDataSet.post();

				for (int i = 0; i < bxiRecords.recordCount(); i++) {
					bxiDataSet.insertRow(false);

					// Copies the record's matching columns into the new box line, then spreads its
					// eigen string into the QTY columns.
					DataSetHelper.loadRowFromRecord(bxiDataSet, bxiRecords
							.getRecord(i));

					SpecHelper.fillInEigenString(bxiRecords.getRecord(i)
							.getField("EGN_STR").getString(), bxiDataSet,
							"QTY", true);

					bxiDataSet.post();
				}
			} else {
				detailDataSet.deleteAllRows();
				detailDataSet.post();

				for (int i = 0; i < docRecords.recordCount(); i++) {
					detailDataSet.insertRow(false);

					// Only product code, quantity and remarks are copied; the PROD_CODE validator
					// fills the rest, prices included.
					detailDataSet.setString("PROD_CODE", docRecords
							.getRecord(i).getField("PROD_CODE").getString());
					detailDataSet.setBigDecimal("QTY", docRecords
							.getRecord(i).getField("QTY").getNumber());
					detailDataSet.setString("REMARKS", docRecords
							.getRecord(i).getField("REMARKS").getString());
				}
			}

			// Refreshes action enablement after the lines change.
			showStatus();
		}
	}

	private class SrcDocNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click opens the source document only when a row exists and type, number and
			// source unit are all filled; the key passed to DocHelper.showByKey is source unit id,
			// then number.
			if (e.getClickCount() >= 2 && masterDataSet.rowCount() > 0
					&& !masterDataSet.getString("SRC_DOC_TYPE").trim().equals(
							"")
					&& !masterDataSet.getString("SRC_DOC_NUM")
							.trim().equals("")
					&& !masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID")
							.toString().trim().equals("")) {
				Object[] k = {
						masterDataSet
								.getBigDecimal("SRC_DOC_UNIT_ID"),
						masterDataSet.getString("SRC_DOC_NUM") };
				String t = masterDataSet.getString("SRC_DOC_TYPE");

				DocHelper.showByKey(RegulationOrderFrame.this, t, k);
			}
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RegulationOrderFrame.this.runAction(uncheckAction);
		}
	}

	private JdbTextField destFsclUnitNameField;

	private JLabel destFsclUnitNameLabel;

	private JdbTextField destFsclUnitCodeField;

	private JLabel destFsclUnitCodeLabel;

	private JdbTextField srcFsclUnitNameField;

	private JLabel srcFsclUnitNameLabel;

	private JdbTextField consigneeField;

	private JLabel consigneeLabel;

	private JdbTextField carrierField;

	private JLabel carrierLabel;

	private JdbLabel rcvBoxLabelValue;

	private JLabel rcvBoxLabel;

	private JdbLabel statusLabel2;

	private JLabel statusCaption;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField expiryDateField;

	private JLabel expiryDateLabel;

	private JdbTextField portField;

	private JLabel portLabel;

	private JdbTextField ratioField;

	private JLabel ratioLabel;

	private JdbTextField remarkTwoField;

	private JLabel remarkTwoLabel;

	private JdbTextField amountField;

	private JLabel rcvTaxLabel;

	private JdbTextField rcvValField;

	private JLabel rcvValLabel;

	private JLabel amountLabel;

	private JdbTextField currencyField;

	private JLabel currencyLabel;

	private JdbTextField quantityField;

	private JLabel quantityLabel;

	private JdbTextField ttlDelivMkvField;

	private JLabel ttlDelivMkvLabel;

	private JdbTextField ttlDelivTaxField;

	private JLabel ttlDelivTaxLabel;

	private JdbTextField ttlDelivValField;

	private JdbTextField noteField;

	private JLabel noteLabel;

	private JLabel ttlDelivValLabel;

	private JdbTextField ttlDestMkvField;

	private JLabel ttlDestMkvLabel;

	private JdbTextField ttlDestTaxField;

	private JLabel contactLabel;

	private JdbTextField contactField;

	private JLabel refLabel;

	private JdbTextField refField;

	private JdbTextField refTwoField;

	private JLabel refTwoLabel;

	private JdbTextField sealField;

	private JdbTextField ttlSrcTaxField;

	private JdbTextField ttlSrcValField;

	private JdbTextField billField;

	private JLabel billLabel;

	private JdbTextField officeField;

	private JLabel officeLabel;

	private JLabel regDateLabel;

	private JLabel ttlDestTaxLabel;

	private JLabel seqLabel;

	private JLabel codeLabel;

	private JPanel basicSpacerPanel;

	private JLabel panelLabel;

	private JPanel basicInfoPanel;

	private JPanel otherSpacerPanel;

	private JdbComboBox drDiffJgdCombo;

	private JLabel drDiffJgdLabel;

	private JdbTextField fsclUnitNameField;

	private JLabel fsclUnitNameLabel;

	private JdbTextField areaField;

	private JLabel areaLabel;

	private JdbComboBox pucAutoChkCombo;

	private JLabel pucAutoChkLabel;

	private JLabel modeLabel;

	private JdbComboBox prcAutoChkCombo;

	private JLabel prcAutoChkLabel;

	private JdbComboBox payCombo;

	private JLabel payLabel;

	private JdbComboBox kindCombo;

	private JLabel kindLabel;

	private JdbTextField destUnitInvdField;

	private JLabel destUnitInvdLabel;

	private JdbTextField destField;

	private JLabel destLabel;

	private JdbTextField agentField;

	private JLabel agentLabel;

	private JdbButton agentButton;

	private JdbTextField rcvWarehNumField;

	private JPanel infoPanel;

	private JLabel infoLabel;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JdbButton delivWarehNumButton;

	private JdbTextField delivWarehNumField;

	private JPanel batchPanel;

	private JLabel batchLabel;

	private JPanel bottomPanel;

	private JdbLabel chkrNameLabel;

	private JdbLabel totalValueLabel;

	private JdbLabel oprNumLabel;

	//~ Instance fields --------------------------------------------------------

	private JPanel detailPanel2;

	private JPanel oprChkrPanel;

	private JPanel statusPanel;

	private JPanel buttonPanel;

	private JPanel toolPanel;

	private JdbLabel footerLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem importMenuItem;

	private JMenuItem exportMenuItem;

	private JMenuItem importMenuItem2;

	private JMenuItem deleteMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem reverseMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem copyMenuItem;

	private JMenuItem confirmMenuItem;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailOptionPanel;

	private JPanel detailPanel;

	private JdbTextArea commentArea;

	private JScrollPane commentScrollPane;

	private JPanel commentPanel;

	private JPanel optionPanel;

	/**
	 * Spread-view toggle: when ticked, detailTable shows bxiSelectionDataSet, one column per spec,
	 * instead of detailDataSet (see DetailSpreadedCheckActionListener).
	 */
	private JCheckBox byClassCheck;

	/**
	 * Shows or hides productInputPanel, the scanner-style product entry under the detail table.
	 */
	private JCheckBox assisInputCheckBox;

	/**
	 * Shows or hides pssInfoPanel, which displays information for the current product.
	 */
	private JCheckBox assisInfoCheckBox;

	private JLabel lineCountValue;

	private JLabel lineCountLabel;

	private JPanel bxiLineCountPanel;

	private JPanel totalsPanel;

	private JPanel bxiSpacerPanel;

	private JPanel bxiPanel2;

	/**
	 * Grid over bxiDataSet in the BXI tab.
	 */
	private JdbTable bxiTable;

	private TableScrollPane tableScrollPane;

	private class DetailAssisInputCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The product input panel follows the check box; its unit scope is refreshed only when
			// it is shown.
			productInputPanel.setVisible(assisInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				syncUnitScope();
			}
		}
	}

	private class DetailAssisInfoCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Showing the info panel also pushes the current product, so it displays data without
			// waiting for the next navigation.
			pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				syncUnitScope();
				sendProductEvent();
			}
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		@Override
		public void navigated(NavigationEvent e) {
			// In the plain detail view each navigation sends the new row's product to the info
			// panel; the spread view does this in DetailTdDataSetNavigationListener.
			if (!byClassCheck.isSelected()) {
				sendProductEvent();
			}
		}
	}

	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		@Override
		public void validate(TdDataSet td, ReadWriteRow row) {
			// Box keys are checked by the same key validator as the spread detail view
			// (DetailTdDataSetTdKeysValidateListener), which resolves PROD_CODE from class, color,
			// spec and edition.
			bxiSelectionDataSet.getKeysValidateListener().validate(td, row);
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		@Override
		public void loadRow(int row, ReadWriteRow readWriteRow) {
			try {
				// COLOR_CODE is filled from COLOR_ID for display; a failed color lookup is ignored
				// and leaves the code unset.
				readWriteRow.setString(
						"COLOR_CODE",
						ColorHelper
								.getByColorId(readWriteRow
										.getBigDecimal("COLOR_ID"))
								.getField("COLOR_CODE").getString());
			} catch (Exception e) {
				// Ignore
			}
			// The eigen string is read before the QTY columns are filled from it and is used again
			// below for the bulk spec id.
			String eigenStr = readWriteRow.getString("EGN_STR");
			SpecHelper
					.fillInEigenString(readWriteRow.getString("EGN_STR"),
							readWriteRow, "QTY", true);
			// Bulk lines carry SAT_ID = Global.UNKNOWN_ID; their eigen string has the form
			// "<specId>=1", so the text before "=" is the spec id.
			if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(
					Global.UNKNOWN_ID) == 0) {
				// Example: EGN_STR "42=1" gives BLK_SPEC_ID 42, whose SPEC_NUM is then looked up
				// for display.
				BigDecimal id = new BigDecimal(eigenStr.split(
						"\\=")[0]);
				readWriteRow.setBigDecimal("BLK_SPEC_ID", id);
				readWriteRow.setString("BLK_SPEC_NUM",
						SpecHelper
								.getBySpecId(id)
								.getField("SPEC_NUM").getString());
			} else {
				// Lines with a real SAT or no SAT have no bulk spec, so both bulk columns are
				// cleared.
				readWriteRow.setAssignedNull("BLK_SPEC_ID");
				readWriteRow.setAssignedNull("BLK_SPEC_NUM");
			}
			// lineDataSet2 is reset with data set events off, so the reset does not notify bound
			// components; events are enabled again in finally even if reset throws.
			lineDataSet2.enableDataSetEvents(false);
			try {
				lineDataSet2.reset();
			} finally {
				lineDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		@Override
		public void dataStored(StoreEvent e) {
			// The same events-off reset follows every store of box rows.
			lineDataSet2.enableDataSetEvents(false);
			try {
				lineDataSet2.reset();
			} finally {
				lineDataSet2.enableDataSetEvents(true);
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A detail quantity change recalculates values, tax and market values for the row.
			recalculateAmounts(column);
		}

		@Override
		public void validate(final DataSet detailDataSet, final Column column,
				final Variant value) {
			// Rounds half-up to QTY_DIGIT and then enforces non-negative quantities unless
			// negatives are allowed for RGO; with QTY_DIGIT 0, 2.5 becomes 3 and -1 is rejected.
			if (!value.isNull()) {
				value.setBigDecimal(value.getBigDecimal().setScale(
						detailDataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
				if (!allowNegativeBox
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("RGO_DTL.QTY"),
							0));
				}
			}
		}
	}

	private class DetailDataSetPuTaxColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A direct PU_TAX edit is turned back into a tax rate by recalculateAmounts.
			recalculateAmounts(column);
		}

		@Override
		public void validate(final DataSet detailDataSet, final Column column,
				final Variant value) throws Exception, DataSetException {
			// An emptied tax becomes zero when both value and rate are present; otherwise null is
			// kept.
			if (value.isNull()) {
				if (!detailDataSet.isNull("PU_VAL")
						&& !detailDataSet.isNull("PU_TAX_RATE")) {
					value.setBigDecimal(BigDecimal.ZERO);
				}
			} else {
				// A tax whose size reaches the value's size is replaced by half the value: with
				// PU_VAL 100 a typed 120 becomes 50.
				if ((value.getBigDecimal().abs()).compareTo(detailDataSet
						.getBigDecimal("PU_VAL").abs()) >= 0) {
					value.setBigDecimal(new BigDecimal(detailDataSet
							.getBigDecimal("PU_VAL").doubleValue() / 2));
				}
			}
		}
	}

	private class DetailDataSetPuTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A purchase tax rate change recomputes PU_TAX from PU_VAL.
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A sales final price change sets the discount rate from the unit price, then
			// recomputes SL_VAL and SL_TAX.
			syncPriceFields(column);
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A sales discount rate change recomputes SL_FNL_PRICE = SL_UNIT_PRICE * SL_DISC_RATE.
			syncPriceFields(column);
		}
	}

	private class DetailDataSetPuFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A purchase final price change rebalances PU_DISC_RATE, then recomputes PU_VAL and
			// PU_TAX.
			syncPriceFields(column);
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetPuMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetPuUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			// A purchase unit price change recomputes PU_FNL_PRICE.
			syncPriceFields(column);
		}
	}

	private class DetailDataSetPuDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column,
				final Variant value) {
			syncPriceFields(column);
		}
	}

	private JButton bxiToolButtonFour;

	private JButton bxiToolButtonThree;

	private JButton bxiToolButtonOne;

	private JButton bxiToolButtonTwo;

	private JToolBar bxiToolBar;

	private JPanel bxiPanel;

	private JLabel chkrLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	private JdbLabel priceValueLabel;

	private JLabel amountCaption;

	private JdbLabel amountValueLabel;

	private JLabel taxLabel;

	private JdbLabel taxValueLabel;

	private JLabel ttlQtyLabelTmp;

	private JLabel discountLabel;

	private JdbComboBox bxiEnabledCombo;

	private JLabel bxiEnabledLabel;

	private JdbTextField destUnitNameField2;

	private JLabel destUnitNameLabel;

	private JdbButton destUnitNumButton;

	private JdbTextField destUnitNumField;

	private JPanel destUnitNumPanel;

	private JLabel destUnitNumLabel;

	private JdbTextField destUnitNameField;

	private JLabel serialLabel;

	private JdbButton destButton;

	private JdbTextField srcUnitNumField;

	private JPanel destPanel;

	private JLabel modelLabel;

	private JdbComboBox rgoTypeCombo;

	private JLabel modelComboLabel;

	private JdbTextField colorField;

	private JLabel statusLabel;

	private JdbTextField docNumberField;

	private JLabel rgoNumLabel;

	private JdbTextField srcDocNumField;

	private JPanel panel;

	private JdbButton sizeButton;

	private JLabel editionLabel;

	private JdbComboBox srcDocTypeCombo;

	private JLabel grossLabel;

	private JPanel footerSpacerPanel;

	private JdbLabel grossValueLabel;

	private JLabel netLabel;

	private JPanel controlInfoPanel;

	private JPanel controlSpacerPanel;

	private JLabel netValueLabel;

	private JPanel countPanel;

	private JdbTextField tranWarehNumField;

	private JdbButton countButton;

	/**
	 * Defines the columns of the header, detail and box data sets and lays out every panel and
	 * menu. Pick-list columns point at lookup data sets created here but empty until prepared
	 * loads them.
	 */
	private void buildUi() throws Exception {
		// The locals refer to the same inherited data set objects; they only shorten the column
		// setup below.
		StorageDataSet masterDataSet = this.masterDataSet;
		StorageDataSet detailDataSet = this.detailDataSet;

		rgoTypeDataSet = new StorageDataSet();
		// headerDataSet and sysCodeDataSet are one instance; prepared loads the BOOLEAN codes into
		// it, so every boolean description column below takes its text from there.
		headerDataSet = sysCodeDataSet = new StorageDataSet();
		attachDataSet = new StorageDataSet();
		modelDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		codeDataSet = new StorageDataSet();
		extraDataSet = new StorageDataSet();

		// Hidden id columns pair with visible code and name columns; only the ids identify units,
		// warehouses and people in the row.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("RGO.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column rgoNumColumn = new Column();
		rgoNumColumn.setModel("RGO.RGO_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("RGO.DOC_DATE");

		Column rgoTypeIdColumn = new Column();
		// Changing RGO_TYPE runs MasterDataSetRgoTypeColumnChangeListener, which asks before
		// clearing lines and then copies the type's defaults into the row.
		rgoTypeIdColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetRgoTypeColumnChangeListener());
		rgoTypeIdColumn.setVisible(0);
		rgoTypeIdColumn.setModel("RGO.RGO_TYPE");

		Column rgoTypeDescColumn = new Column();
		// Description columns are pick lists: the row's code is matched against a lookup data set
		// and its DESCRIPTION shown; types come from BusinessTypeHelper through prepareData.
		rgoTypeDescColumn.setPickList(new PickListDescriptor(rgoTypeDataSet,
				new String[]{"RGO_TYPE"}, new String[]{"DESCRIPTION"},
				new String[]{"RGO_TYPE"}, "DESCRIPTION", true));
		rgoTypeDescColumn.setModel("RGO_TYPE.RGO_TYPE_DESC");

		Column fsclUnitIdColumn = new Column();
		fsclUnitIdColumn.setVisible(0);
		fsclUnitIdColumn.setModel("RGO.FSCL_UNIT_ID");

		Column fsclUnitCodeColumn = new Column();
		fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column fsclUnitNameColumn = new Column();
		fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column tranWarehIdColumn = new Column();
		tranWarehIdColumn.setVisible(0);
		tranWarehIdColumn.setModel("RGO.TRAN_WAREH_ID");

		Column tranWarehNumColumn = new Column();
		// Unit and warehouse number columns get a change listener that resolves typed codes and a
		// custom-edit listener that opens a picker and hands its pick to the change listener
		// through a Record field.
		tranWarehNumColumn.setCustomEditable(true);
		tranWarehNumColumn.addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
		tranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
		tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");

		Column tranWarehNameColumn = new Column();
		tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");

		Column srcUnitIdColumn = new Column();
		srcUnitIdColumn.setVisible(0);
		srcUnitIdColumn.setModel("RGO.SRC_UNIT_ID");

		Column srcUnitNumColumn = new Column();
		srcUnitNumColumn.addColumnChangeListener(new MasterDataSetSrcUnitNumColumnChangeListener());
		srcUnitNumColumn.addColumnCustomEditListener(new MasterDataSetSrcUnitNumColumnCustomEditListener());
		srcUnitNumColumn.setModel("SRC_UNIT.SRC_UNIT_NUM");
		Column srcUnitNameColumn = new Column();
		srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");

		Column srcFsclUnitIdColumn = new Column();
		srcFsclUnitIdColumn.setVisible(0);
		srcFsclUnitIdColumn.setModel("RGO.SRC_FSCL_UNIT_ID");

		Column srcFsclUnitCodeColumn = new Column();
		srcFsclUnitCodeColumn.setModel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_CODE");

		Column srcFsclUnitNameColumn = new Column();
		srcFsclUnitNameColumn.setModel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_NAME");

		Column delivWarehIdColumn = new Column();
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("RGO.DELIV_WAREH_ID");

		Column delivWarehNumColumn = new Column();
		delivWarehNumColumn.setCustomEditable(true);
		delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column delivWarehNameColumn = new Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column srcUnitInvdColumn = new Column();
		srcUnitInvdColumn.setVisible(0);
		srcUnitInvdColumn.setModel("RGO.SRC_UNIT_INVD");

		Column srcUnitInvdDescColumn = new Column();
		// Description pick lists over sysCodeDataSet translate stored boolean codes into captions
		// for the control panel.
		srcUnitInvdDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"SRC_UNIT_INVD"}, "DESCRIPTION", true));
		srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");

		Column prcAutoGenColumn = new Column();
		prcAutoGenColumn.setVisible(0);
		prcAutoGenColumn.setModel("RGO.PRC_AUTO_GEN");

		Column prcAutoGenDescColumn = new Column();
		prcAutoGenDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PRC_AUTO_GEN"}, "DESCRIPTION", true));
		prcAutoGenDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_GEN_DESC");

		Column prcAutoChkColumn = new Column();
		prcAutoChkColumn.setVisible(0);
		prcAutoChkColumn.setModel("RGO.PRC_AUTO_CHK");

		Column prcAutoChkDescColumn = new Column();
		prcAutoChkDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PRC_AUTO_CHK"}, "DESCRIPTION", true));
		prcAutoChkDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_CHK_DESC");

		Column destUnitIdColumn = new Column();
		destUnitIdColumn.setVisible(0);
		destUnitIdColumn.setModel("RGO.DEST_UNIT_ID");

		Column destUnitNumColumn = new Column();
		destUnitNumColumn.addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
		destUnitNumColumn.addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
		destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");

		Column destUnitNameColumn = new Column();
		destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");

		Column destFsclUnitIdColumn = new Column();
		destFsclUnitIdColumn.setVisible(0);
		destFsclUnitIdColumn.setModel("RGO.DEST_FSCL_UNIT_ID");

		Column destFsclUnitCodeColumn = new Column();
		destFsclUnitCodeColumn.setModel(
			"DEST_FSCL_UNIT.DEST_FSCL_UNIT_CODE");

		Column destFsclUnitNameColumn = new Column();
		destFsclUnitNameColumn.setModel(
			"DEST_FSCL_UNIT.DEST_FSCL_UNIT_NAME");

		Column rcvWarehIdColumn = new Column();
		rcvWarehIdColumn.setVisible(0);
		rcvWarehIdColumn.setModel("RGO.RCV_WAREH_ID");

		Column rcvWarehNumColumn = new Column();
		rcvWarehNumColumn.setCustomEditable(true);
		rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column rcvWarehNameColumn = new Column();
		rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column destUnitInvdColumn = new Column();
		destUnitInvdColumn.setVisible(0);
		destUnitInvdColumn.setModel("RGO.DEST_UNIT_INVD");

		Column destUnitInvdDescColumn = new Column();
		destUnitInvdDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"DEST_UNIT_INVD"}, "DESCRIPTION", true));
		destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");

		Column pucAutoGenColumn = new Column();
		pucAutoGenColumn.setVisible(0);
		pucAutoGenColumn.setModel("RGO.PUC_AUTO_GEN");

		Column pucAutoGenDescColumn = new Column();
		pucAutoGenDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PUC_AUTO_GEN"}, "DESCRIPTION", true));
		pucAutoGenDescColumn.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");

		Column pucAutoChkColumn = new Column();
		pucAutoChkColumn.setVisible(0);
		pucAutoChkColumn.setModel("RGO.PUC_AUTO_CHK");

		Column pucAutoChkDescColumn = new Column();
		pucAutoChkDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PUC_AUTO_CHK"}, "DESCRIPTION", true));
		pucAutoChkDescColumn.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");

		Column drDiffJgdColumn = new Column();
		drDiffJgdColumn.setVisible(0);
		drDiffJgdColumn.setModel("RGO.DR_DIFF_JGD");

		Column drDiffJgdDescColumn = new Column();
		// DR_DIFF_JGD descriptions come from attachDataSet, which prepared fills with the DR_ROLE
		// codes.
		drDiffJgdDescColumn.setPickList(new PickListDescriptor(attachDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"DR_DIFF_JGD"}, "DESCRIPTION", true));
		drDiffJgdDescColumn.setCalcType(3);
		drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

		Column bxiEnabledColumn = new Column();
		// Turning BXI on or off deletes the other kind of lines and switches tabs
		// (MasterDataSetBxiEnabledColumnChangeListener).
		bxiEnabledColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetBxiEnabledColumnChangeListener());
		bxiEnabledColumn.setVisible(0);
		bxiEnabledColumn.setModel("RGO.BXI_ENABLED");

		Column bxiEnabledDescColumn = new Column();
		bxiEnabledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
		bxiEnabledDescColumn.setCalcType(3);
		bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

		Column srcDocTypeColumn = new Column();
		srcDocTypeColumn.setVisible(0);
		// A change of source document type clears SRC_DOC_NUM.
		srcDocTypeColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetSrcDocTypeColumnListener());
		srcDocTypeColumn.setModel("RGO.SRC_DOC_TYPE");

		Column srcDocTypeDescColumn = new Column();
		// Source document types come from codeDataSet, which prepared trims to a blank entry and
		// "RGA".
		srcDocTypeDescColumn.setPickList(new PickListDescriptor(codeDataSet,
			new String[]{"CODE"}, new String[]{"DESCRIPTION"},
			new String[]{"SRC_DOC_TYPE"}, "DESCRIPTION", true));
		srcDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

		Column srcDocUnitIdColumn = new Column();
		srcDocUnitIdColumn.setVisible(0);
		srcDocUnitIdColumn.setModel("RGO.SRC_DOC_UNIT_ID");

		Column srcDocUnitCodeColumn = new Column();
		srcDocUnitCodeColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

		Column srcDocUnitNameColumn = new Column();
		srcDocUnitNameColumn.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

		Column srcDocNumColumn = new Column();
		srcDocNumColumn.setModel("RGO.SRC_DOC_NUM");
		// SRC_DOC_NUM has a picker limited to effective documents and a validator that copies the
		// source header into the row.
		srcDocNumColumn.addColumnCustomEditListener(new RegulationOrderFrame. MasterDataSetSrcDocNumColumnCustomEditListener());
		srcDocNumColumn.addColumnChangeListener(new RegulationOrderFrame. MasterDataSetSrcDocNumColumnChangeListener());

		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("RGO.TTL_QTY");

		Column ttlBoxColumn = new Column();
		ttlBoxColumn.setModel("RGO.TTL_BOX");

		Column ttlSrcValColumn = new Column();
		ttlSrcValColumn.setModel("RGO.TTL_SRC_VAL");

		Column ttlSrcTaxColumn = new Column();
		ttlSrcTaxColumn.setModel("RGO.TTL_SRC_TAX");

		Column ttlSrcMkvColumn = new Column();
		ttlSrcMkvColumn.setModel("RGO.TTL_SRC_MKV");

		Column ttlDestValColumn = new Column();
		ttlDestValColumn.setModel("RGO.TTL_DEST_VAL");

		Column ttlDestTaxColumn = new Column();
		ttlDestTaxColumn.setModel("RGO.TTL_DEST_TAX");

		Column ttlDestMkvColumn = new Column();
		ttlDestMkvColumn.setModel("RGO.TTL_DEST_MKV");

		Column ttlDelivQtyColumn = new Column();
		ttlDelivQtyColumn.setModel("RGO.TTL_DELIV_QTY");

		Column ttlDelivBoxColumn = new Column();
		ttlDelivBoxColumn.setModel("RGO.TTL_DELIV_BOX");

		Column ttlDelivValColumn = new Column();
		ttlDelivValColumn.setModel("RGO.TTL_DELIV_VAL");

		Column ttlDelivTaxColumn = new Column();
		ttlDelivTaxColumn.setModel("RGO.TTL_DELIV_TAX");

		Column ttlDelivMkvColumn = new Column();
		ttlDelivMkvColumn.setModel("RGO.TTL_DELIV_MKV");

		Column ttlRcvQtyColumn = new Column();
		ttlRcvQtyColumn.setModel("RGO.TTL_RCV_QTY");

		Column ttlRcvBoxColumn = new Column();
		ttlRcvBoxColumn.setModel("RGO.TTL_RCV_BOX");

		Column ttlRcvValColumn = new Column();
		ttlRcvValColumn.setModel("RGO.TTL_RCV_VAL");

		Column ttlRcvTaxColumn = new Column();
		ttlRcvTaxColumn.setModel("RGO.TTL_RCV_TAX");

		Column ttlRcvMkvColumn = new Column();
		ttlRcvMkvColumn.setModel("RGO.TTL_RCV_MKV");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("RGO.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("RGO.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("RGO.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("RGO.CHK_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("RGO.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
																													 "EFFECTIVE"},
																		 "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("RGO.PROGRESS");

		Column progressDescColumn = new Column();
		// Progress descriptions come from modelDataSet, loaded with the RGO_PROG codes;
		// footerLabel shows the result.
		progressDescColumn.setPickList(new PickListDescriptor(modelDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"PROGRESS"}, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("RGO.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("RGO.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("RGO.REMARKS");

		// TTL_QTY_SUM aggregates TTL_QTY over the loaded orders and feeds grossValueLabel in the
		// form footer.
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("RGO.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor((String)null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn,
														 unitNameColumn, rgoNumColumn,
														 docDateColumn, rgoTypeIdColumn, rgoTypeDescColumn,
														 fsclUnitIdColumn, fsclUnitCodeColumn,
														 fsclUnitNameColumn, tranWarehIdColumn,
														 tranWarehNumColumn, tranWarehNameColumn,
														 srcUnitIdColumn, srcUnitNumColumn,
														 srcUnitNameColumn, srcFsclUnitIdColumn,
														 srcFsclUnitCodeColumn, srcFsclUnitNameColumn,
														 delivWarehIdColumn, delivWarehNumColumn,
														 delivWarehNameColumn, srcUnitInvdColumn,
														 srcUnitInvdDescColumn, prcAutoGenColumn,
														 prcAutoGenDescColumn, prcAutoChkColumn,
														 prcAutoChkDescColumn, destUnitIdColumn,
														 destUnitNumColumn, destUnitNameColumn,
														 destFsclUnitIdColumn, destFsclUnitCodeColumn,
														 destFsclUnitNameColumn, rcvWarehIdColumn,
														 rcvWarehNumColumn, rcvWarehNameColumn,
														 destUnitInvdColumn, destUnitInvdDescColumn,
														 pucAutoGenColumn, pucAutoGenDescColumn,
														 pucAutoChkColumn, pucAutoChkDescColumn,
														 drDiffJgdColumn, drDiffJgdDescColumn,
														 bxiEnabledColumn, bxiEnabledDescColumn,
														 srcDocTypeColumn, srcDocTypeDescColumn,
														 srcDocUnitIdColumn, srcDocUnitCodeColumn,
														 srcDocUnitNameColumn, srcDocNumColumn,
														 ttlQtyColumn, ttlBoxColumn,
														 ttlSrcValColumn, ttlSrcTaxColumn,
														 ttlSrcMkvColumn, ttlDestValColumn, ttlDestTaxColumn,
														 ttlDestMkvColumn, ttlDelivQtyColumn,
														 ttlDelivBoxColumn, ttlDelivValColumn,
														 ttlDelivTaxColumn, ttlDelivMkvColumn,
														 ttlRcvQtyColumn, ttlRcvBoxColumn, ttlRcvValColumn,
														 ttlRcvTaxColumn, ttlRcvMkvColumn, oprIdColumn,
														 oprNumColumn, oprNameColumn, opTimeColumn,
														 chkrIdColumn, chkrNumColumn, chkrNameColumn,
														 chkTimeColumn, effectiveColumn, effectiveDescColumn,
														 progressColumn, progressDescColumn, suspendedColumn,
														 suspendedDescColumn, cancelledColumn,
														 cancelledDescColumn, remarksColumn,
														 ttlQtySumColumn});
		masterDataSet.open();

		// lineDataSet receives colors and lotDataSet specs in prepared; together they back the
		// color and spec pick lists of both grids.
		lineDataSet = new StorageDataSet();
		lotDataSet = new StorageDataSet();

		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("RGO_DTL.PROD_ID");

		Column prodCodeColumn = new Column();
		// Typing or picking a product code fills class, color, spec, edition and, in the plain
		// view, prices.
		prodCodeColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetProdCodeColumnChangeListener());
		prodCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetProdCodeColumnCustomEditListener());
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setCustomEditable(true);
		// The class code column is hidden in the plain view; the spread view keys on it.
		prodClsCodeColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column qtyDigitColumn = new Column();
		qtyDigitColumn.setVisible(0);
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column colorIdColumn = new Column();
		colorIdColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetColorIdColumnChangeListener());
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("PRODUCT.COLOR_ID");

		Column colorCodeColumn = new Column();
		colorCodeColumn.setCustomEditable(true);
		colorCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetColorCodeColumnCustomEditListener());
		// Color code and name are shown by looking COLOR_ID up in lineDataSet.
		colorCodeColumn.setPickList(new PickListDescriptor(lineDataSet,
			new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
			new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();
		colorNameColumn.setEditable(false);
		colorNameColumn.setPickList(new PickListDescriptor(lineDataSet,
			new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
			new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("PRODUCT.SPEC_ID");

		Column specCodeColumn = new Column();
		// Spec code, number and name are shown by looking SPEC_ID up in lotDataSet.
		specCodeColumn.setPickList(new PickListDescriptor(lotDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
			new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");

		Column specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(lotDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
			new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		specNumColumn.setModel("SPEC.SPEC_NUM");

		Column specNameColumn = new Column();
		specNameColumn.setEditable(false);
		specNameColumn.setPickList(new PickListDescriptor(lotDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
			new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setCustomEditable(true);
		editionColumn.addColumnCustomEditListener(new RegulationOrderFrame. DetailDataSetEditionColumnCustomEditListener());
		editionColumn.setVisible(0);

		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescColumn.setEditable(false);
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"EDITION"}, "DESCRIPTION", true));

		Column lineNumColumn = new Column();
		lineNumColumn.setVisible(0);
		lineNumColumn.setModel("RGO_DTL.LINE_NUM");

		Column rowNumColumn = new Column();
		rowNumColumn.setModel("RGO_DTL.ROW_NUM");
		rowNumColumn.setVisible(0);

		Column puUnitPriceColumn = new Column();
		// Price listeners: unit price and discount rate call syncPriceFields, final price calls
		// syncPriceFields and recalculateAmounts, tax rate and market unit price call
		// recalculateAmounts.
		puUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuUnitPriceColumnChangeListener());
		puUnitPriceColumn.setModel("RGO_DTL.PU_UNIT_PRICE");

		Column puDiscRateColumn = new Column();
		puDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuDiscRateColumnChangeListener());
		puDiscRateColumn.setModel("RGO_DTL.PU_DISC_RATE");

		Column puFnlPriceColumn = new Column();
		puFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuFnlPriceColumnChangeListener());
		puFnlPriceColumn.setModel("RGO_DTL.PU_FNL_PRICE");

		Column puTaxRateColumn = new Column();
		puTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuTaxRateColumnChangeListener());
		puTaxRateColumn.setModel("RGO_DTL.PU_TAX_RATE");

		Column puMkUnitPriceColumn = new Column();
		puMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuMkUnitPriceColumnChangeListener());
		puMkUnitPriceColumn.setModel("RGO_DTL.PU_MK_UNIT_PRICE");

		Column slUnitPriceColumn = new Column();
		slUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlUnitPriceColumnChangeListener());
		slUnitPriceColumn.setModel("RGO_DTL.SL_UNIT_PRICE");

		Column slDiscRateColumn = new Column();
		slDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlDiscRateColumnChangeListener());
		slDiscRateColumn.setModel("RGO_DTL.SL_DISC_RATE");

		Column slFnlPriceColumn = new Column();
		slFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlFnlPriceColumnChangeListener());
		slFnlPriceColumn.setModel("RGO_DTL.SL_FNL_PRICE");

		Column slTaxRateColumn = new Column();
		slTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlTaxRateColumnChangeListener());
		slTaxRateColumn.setModel("RGO_DTL.SL_TAX_RATE");

		Column slMkUnitPriceColumn = new Column();
		slMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlMkUnitPriceColumnChangeListener());
		slMkUnitPriceColumn.setModel("RGO_DTL.SL_MK_UNIT_PRICE");

		Column slRtnaRateColumn = new Column();
		slRtnaRateColumn.setModel("RGO_DTL.SL_RTNA_RATE");

		Column qtyColumn = new Column();
		qtyColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetQtyColumnChangeListener());
		qtyColumn.setModel("RGO_DTL.QTY");

		Column puValColumn = new Column();
		// Value, tax and market value columns are read-only; recalculateAmounts writes them from
		// price, rate and QTY.
		puValColumn.setEditable(false);
		puValColumn.setModel("RGO_DTL.PU_VAL");

		Column puTaxColumn = new Column();
		puTaxColumn.setEditable(false);
		puTaxColumn.setModel("RGO_DTL.PU_TAX");
		// PU_TAX and SL_TAX stay read-only here; prepared and showRowStatus make them editable
		// when DOC_TAX_DIRECTLY_EDITABLE is set.
		puTaxColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetPuTaxColumnChangeListener());

		Column puMkvColumn = new Column();
		puMkvColumn.setEditable(false);
		puMkvColumn.setModel("RGO_DTL.PU_MKV");

		Column slValColumn = new Column();
		slValColumn.setEditable(false);
		slValColumn.setModel("RGO_DTL.SL_VAL");

		Column slTaxColumn = new Column();
		slTaxColumn.setEditable(false);
		slTaxColumn.setModel("RGO_DTL.SL_TAX");
		slTaxColumn.addColumnChangeListener(new RegulationOrderFrame. DetailDataSetSlTaxColumnChangeListener());

		Column slMkvColumn = new Column();
		slMkvColumn.setEditable(false);
		slMkvColumn.setModel("RGO_DTL.SL_MKV");

		Column delivQtyColumn = new Column();
		// Delivered and received quantities and values are display-only.
		delivQtyColumn.setEditable(false);
		delivQtyColumn.setModel("RGO_DTL.DELIV_QTY");

		Column delivValColumn = new Column();
		delivValColumn.setEditable(false);
		delivValColumn.setModel("RGO_DTL.DELIV_VAL");

		Column delivTaxColumn = new Column();
		delivTaxColumn.setEditable(false);
		delivTaxColumn.setModel("RGO_DTL.DELIV_TAX");

		Column delivMkvColumn = new Column();
		delivMkvColumn.setEditable(false);
		delivMkvColumn.setModel("RGO_DTL.DELIV_MKV");

		Column rcvQtyColumn = new Column();
		rcvQtyColumn.setEditable(false);
		rcvQtyColumn.setModel("RGO_DTL.RCV_QTY");

		Column rcvValColumn = new Column();
		rcvValColumn.setEditable(false);
		rcvValColumn.setModel("RGO_DTL.RCV_VAL");

		Column rcvTaxColumn = new Column();
		rcvTaxColumn.setEditable(false);
		rcvTaxColumn.setModel("RGO_DTL.RCV_TAX");

		Column rcvMkvColumn = new Column();
		rcvMkvColumn.setEditable(false);
		rcvMkvColumn.setModel("RGO_DTL.RCV_MKV");

		Column remarksDtlColumn = new Column();
		remarksDtlColumn.setModel("RGO_DTL.REMARKS");

		// MAX_LINE_NUM and MAX_ROW_NUM aggregate the highest numbers in use; validateDetail
		// numbers a new line as max + 1.
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor((String)null, "LINE_NUM", new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(10);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");

		Column maxRowNumColumn = new Column();
		maxRowNumColumn.setVisible(0);
		maxRowNumColumn.setAgg(new AggDescriptor((String)null, "ROW_NUM", new MaxAggOperator()));
		maxRowNumColumn.setCalcType(2);
		maxRowNumColumn.setScale(0);
		maxRowNumColumn.setPrecision(6);
		maxRowNumColumn.setDataType(10);
		maxRowNumColumn.setColumnName("MAX_ROW_NUM");

		// QTY_SUM totals the detail quantity and is shown by taxValueLabel next to the TTL_QTY
		// caption.
		Column qtySumColumn = new Column();
		qtySumColumn.setAgg(new AggDescriptor((String)null, "QTY", new SumAggOperator()));
		qtySumColumn.setCalcType(2);
		qtySumColumn.setModel("RGO_DTL.QTY");
		qtySumColumn.setColumnName("QTY_SUM");

		detailDataSet.setColumns(new Column[] {prodIdColumn, prodCodeColumn,
														 prodClsIdColumn, prodClsCodeColumn,
														 prodNameColumn, specGrpIdColumn,
														 qtyDigitColumn, colorIdColumn, colorCodeColumn,
														 colorNameColumn, specIdColumn, specCodeColumn,
														 specNumColumn, specNameColumn, editionColumn,
														 editionDescColumn, lineNumColumn, rowNumColumn,
														 puUnitPriceColumn, puDiscRateColumn,
														 puFnlPriceColumn, puTaxRateColumn, slUnitPriceColumn,
														 slDiscRateColumn, slFnlPriceColumn,
														 slTaxRateColumn, slRtnaRateColumn, qtyColumn,
														 puValColumn, slValColumn, puMkUnitPriceColumn,
														 puMkvColumn, puTaxColumn, slMkUnitPriceColumn,
														 slMkvColumn, slTaxColumn, delivQtyColumn,
														 delivValColumn, delivMkvColumn, delivTaxColumn,
														 rcvQtyColumn, rcvValColumn, rcvMkvColumn,
														 rcvTaxColumn, remarksDtlColumn, maxLineNumColumn,
														 maxRowNumColumn, qtySumColumn});
		detailDataSet.open();
		// In the plain view, navigation pushes the current product to the info panel.
		detailDataSet.addNavigationListener(new RegulationOrderFrame. DetailDataSetNavigationListener());

		// lineDataSet2 is the flat storage behind bxiDataSet; bxiDataSet lays it out with one QTY
		// column per spec.
		lineDataSet2 = new StorageDataSet();

		Column bxiProdIdColumn = new Column();
		bxiProdIdColumn.setVisible(0);
		bxiProdIdColumn.setModel("RGO_DTL.PROD_ID");

		Column bxiProdCodeColumn = new Column();
		bxiProdCodeColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeColumn.setCustomEditable(true);
		bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column bxiProdClsIdColumn = new Column();
		bxiProdClsIdColumn.setVisible(0);
		bxiProdClsIdColumn.setModel("RGO_BXI.PROD_CLS_ID");

		Column bxiProdClsCodeColumn = new Column();
		bxiProdClsCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetProdClsCodeColumnChangeListener());
		bxiProdClsCodeColumn.setCustomEditable(true);
		bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column bxiProdNameColumn = new Column();
		bxiProdNameColumn.setEditable(false);
		bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column bxiSpecGrpIdColumn = new Column();
		bxiSpecGrpIdColumn.setVisible(0);
		bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

		Column bxiQtyDigitColumn = new Column();
		bxiQtyDigitColumn.setVisible(0);
		bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

		Column bxiColorIdColumn = new Column();
		bxiColorIdColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetColorIdColumnChangeListener());
		bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
		bxiColorIdColumn.setVisible(0);

		Column bxiColorCodeColumn = new Column();
		bxiColorCodeColumn.setCustomEditable(true);
		bxiColorCodeColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeColumn.setPickList(new PickListDescriptor(lineDataSet,
			new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
			new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column bxiColorNameColumn = new Column();
		bxiColorNameColumn.setPickList(new PickListDescriptor(lineDataSet,
			new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
			new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
		bxiColorNameColumn.setEditable(false);

		Column bxiEditionColumn = new Column();
		bxiEditionColumn.setModel("PROD_CLS.EDITION");
		bxiEditionColumn.setCustomEditable(true);
		bxiEditionColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetEditionColumnCustomEditListener());
		bxiEditionColumn.setVisible(0);

		Column bxiEditionDescColumn = new Column();
		bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescColumn.setEditable(false);
		bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
			new String[] {"CODE"}, new String[] {"DESCRIPTION"},
			new String[] {"EDITION"}, "DESCRIPTION", true));

		// EGN_STR holds the line's spec quantities as text; SpecHelper converts it to and from the
		// QTY columns.
		Column egnStrColumn = new Column();
		egnStrColumn.setVisible(0);
		egnStrColumn.setModel("RGO_BXI.EGN_STR");

		Column bxiLineNumColumn = new Column();
		bxiLineNumColumn.setVisible(0);
		bxiLineNumColumn.setModel("RGO_BXI.LINE_NUM");

		// SAT_ID holds a real SAT id, Global.UNKNOWN_ID for a bulk-spec line, or null for free
		// quantities.
		Column satIdColumn = new Column();
		satIdColumn.setVisible(0);
		satIdColumn.setModel("RGO_BXI.SAT_ID");

		Column satNumColumn = new Column();
		satNumColumn.setModel("SAT.SAT_NUM");

		Column satNameColumn = new Column();
		satNameColumn.setModel("SAT.SAT_NAME");
		satNameColumn.setPickList(new PickListDescriptor(extraDataSet,
			new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
			new String[] {"SAT_ID"}, "SAT_NAME", true));
		satNameColumn.setEditable(false);
		satNameColumn.setVisible(0);

		// The bulk spec columns reuse the SPEC model under their own names, so they do not clash
		// with SPEC_ID and SPEC_NUM in the same data set.
		Column blkSpecIdColumn = new Column();
		blkSpecIdColumn.setModel("SPEC.SPEC_ID");
		blkSpecIdColumn.setColumnName("BLK_SPEC_ID");
		blkSpecIdColumn.setVisible(0);

		Column blkSpecNumColumn = new Column();
		blkSpecNumColumn.setModel("SPEC.SPEC_NUM");
		blkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
		blkSpecNumColumn.setCustomEditable(true);
		blkSpecNumColumn.addColumnCustomEditListener(new RegulationOrderFrame. BxiDataSetBlkSpecNumColumnCustomEditListener());
		blkSpecNumColumn.setVisible(0);

		Column blkSpecNameColumn = new Column();
		blkSpecNameColumn.setModel("SPEC.SPEC_NAME");
		blkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
		blkSpecNameColumn.setEditable(false);
		blkSpecNameColumn.setPickList(new PickListDescriptor(lotDataSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
				new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
		blkSpecNameColumn.setVisible(0);

		Column bxiUnitCodeColumn = new Column();
		bxiUnitCodeColumn.setEditable(false);
		bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column bxiUnitNameColumn = new Column();
		bxiUnitNameColumn.setEditable(false);
		bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column unitQtyColumn = new Column();
		unitQtyColumn.setVisible(0);
		unitQtyColumn.setModel("RGO_BXI.UNIT_QTY");

		Column boxColumn = new Column();
		boxColumn.setModel("RGO_BXI.BOX");

		Column boxQtyColumn = new Column();
		boxQtyColumn.setModel("RGO_DTL.QTY");
		boxQtyColumn.setColumnName("BOX_QTY");
		boxQtyColumn.setEditable(false);
		// BOX_QTY and the box-level values are calculated; the calc listener installed in prepared
		// multiplies box counts by QTY$SUM and prices.
		boxQtyColumn.setCalcType(1);

		Column puValBxiColumn = new Column();
		puValBxiColumn.setModel("RGO_DTL.PU_VAL");
		puValBxiColumn.setEditable(false);
		puValBxiColumn.setCalcType(1);

		Column slValBxiColumn = new Column();
		slValBxiColumn.setModel("RGO_DTL.SL_VAL");
		slValBxiColumn.setEditable(false);
		slValBxiColumn.setCalcType(1);

		Column bxiPuUnitPriceColumn = new Column();
		// Box price columns share one listener class per role; each call acts on whichever PU or
		// SL column changed.
		bxiPuUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetUnitPriceColumnChangeListener());
		bxiPuUnitPriceColumn.setModel("RGO_DTL.PU_UNIT_PRICE");

		Column bxiPuDiscRateColumn = new Column();
		bxiPuDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetDiscRateColumnChangeListener());
		bxiPuDiscRateColumn.setModel("RGO_DTL.PU_DISC_RATE");

		Column bxiPuFnlPriceColumn = new Column();
		bxiPuFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetFnlPriceColumnChangeListener());
		bxiPuFnlPriceColumn.setModel("RGO_DTL.PU_FNL_PRICE");

		Column bxiPuTaxRateColumn = new Column();
		bxiPuTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetTaxRateColumnChangeListener());
		bxiPuTaxRateColumn.setModel("RGO_DTL.PU_TAX_RATE");

		Column bxiPuMkUnitPriceColumn = new Column();
		bxiPuMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetMkUnitPriceColumnChangeListener());
		bxiPuMkUnitPriceColumn.setModel("RGO_DTL.PU_MK_UNIT_PRICE");

		Column bxiSlUnitPriceColumn = new Column();
		bxiSlUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetUnitPriceColumnChangeListener());
		bxiSlUnitPriceColumn.setModel("RGO_DTL.SL_UNIT_PRICE");

		Column bxiSlDiscRateColumn = new Column();
		bxiSlDiscRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetDiscRateColumnChangeListener());
		bxiSlDiscRateColumn.setModel("RGO_DTL.SL_DISC_RATE");

		Column bxiSlFnlPriceColumn = new Column();
		bxiSlFnlPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetFnlPriceColumnChangeListener());
		bxiSlFnlPriceColumn.setModel("RGO_DTL.SL_FNL_PRICE");

		Column bxiSlTaxRateColumn = new Column();
		bxiSlTaxRateColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetTaxRateColumnChangeListener());
		bxiSlTaxRateColumn.setModel("RGO_DTL.SL_TAX_RATE");

		Column bxiSlMkUnitPriceColumn = new Column();
		bxiSlMkUnitPriceColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetMkUnitPriceColumnChangeListener());
		bxiSlMkUnitPriceColumn.setModel("RGO_DTL.SL_MK_UNIT_PRICE");

		Column bxiSlRtnaRateColumn = new Column();
		bxiSlRtnaRateColumn.setModel("RGO_DTL.SL_RTNA_RATE");

		Column bxiSpecIdColumn = new Column();
		bxiSpecIdColumn.setVisible(0);
		bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

		Column bxiSpecNumColumn = new Column();
		bxiSpecNumColumn.setPickList(new PickListDescriptor(lotDataSet,
			new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
			new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		bxiSpecNumColumn.setVisible(0);
		bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

		Column bxiEgnQtyColumn = new Column();
		// QTY is the value column that bxiDataSet expands per spec; its listener rounds input to
		// QTY_DIGIT and recalculates.
		bxiEgnQtyColumn.addColumnChangeListener(new RegulationOrderFrame. BxiDataSetQtyColumnChangeListener());
		bxiEgnQtyColumn.setModel("EGN_TBL_DTL.QTY");

		Column bxiPuTaxColumn = new Column();
		bxiPuTaxColumn.setEditable(false);
		bxiPuTaxColumn.setModel("RGO_DTL.PU_TAX");

		Column bxiPuMkvColumn = new Column();
		bxiPuMkvColumn.setEditable(false);
		bxiPuMkvColumn.setModel("RGO_DTL.PU_MKV");

		Column bxiSlTaxColumn = new Column();
		bxiSlTaxColumn.setEditable(false);
		bxiSlTaxColumn.setModel("RGO_DTL.SL_TAX");

		Column bxiSlMkvColumn = new Column();
		bxiSlMkvColumn.setEditable(false);
		bxiSlMkvColumn.setModel("RGO_DTL.SL_MKV");

		Column deliveryBoxColumn = new Column();
		deliveryBoxColumn.setEditable(false);
		deliveryBoxColumn.setModel("RGO_BXI.DELIV_BOX");

		Column delivBoxQtyColumn = new Column();
		delivBoxQtyColumn.setModel("RGO_DTL.DELIV_QTY");
		delivBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
		delivBoxQtyColumn.setEditable(false);
		delivBoxQtyColumn.setCalcType(1);

		Column delivBoxValColumn = new Column();
		delivBoxValColumn.setModel("RGO_DTL.DELIV_VAL");
		delivBoxValColumn.setColumnName("DELIV_BOX_VAL");
		delivBoxValColumn.setEditable(false);
		delivBoxValColumn.setCalcType(1);

		Column rcvBoxColumn = new Column();
		rcvBoxColumn.setEditable(false);
		rcvBoxColumn.setModel("RGO_BXI.RCV_BOX");

		Column rcvBoxQtyColumn = new Column();
		rcvBoxQtyColumn.setModel("RGO_DTL.RCV_QTY");
		rcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
		rcvBoxQtyColumn.setEditable(false);
		rcvBoxQtyColumn.setCalcType(1);

		Column rcvBoxValColumn = new Column();
		rcvBoxValColumn.setModel("RGO_DTL.RCV_VAL");
		rcvBoxValColumn.setColumnName("RCV_BOX_VAL");
		rcvBoxValColumn.setEditable(false);
		rcvBoxValColumn.setCalcType(1);

		Column bxiRemarksColumn = new Column();
		bxiRemarksColumn.setModel("RGO_BXI.REMARKS");

		Column bxiMaxLineNumColumn = new Column();
		bxiMaxLineNumColumn.setVisible(0);
		bxiMaxLineNumColumn.setAgg(new AggDescriptor((String)null, "LINE_NUM", new MaxAggOperator()));
		bxiMaxLineNumColumn.setCalcType(2);
		bxiMaxLineNumColumn.setScale(0);
		bxiMaxLineNumColumn.setPrecision(6);
		bxiMaxLineNumColumn.setDataType(10);
		bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

		// BOX_SUM and BOX_QTY_SUM total boxes and pieces; prepared binds them to the totals
		// labels.
		Column boxSumColumn = new Column();
		boxSumColumn.setVisible(0);
		boxSumColumn.setModel("RGO_BXI.BOX");
		boxSumColumn.setColumnName("BOX_SUM");
		boxSumColumn.setAgg(new AggDescriptor((String)null, "BOX", new SumAggOperator()));
		boxSumColumn.setCalcType(2);

		Column boxQtySumColumn = new Column();
		boxQtySumColumn.setVisible(0);
		boxQtySumColumn.setModel("RGO_DTL.QTY");
		boxQtySumColumn.setColumnName("BOX_QTY_SUM");
		boxQtySumColumn.setAgg(new AggDescriptor((String)null, "BOX_QTY", new SumAggOperator()));
		boxQtySumColumn.setCalcType(2);

		lineDataSet2.setColumns(new Column[] {bxiProdIdColumn, bxiProdCodeColumn,
														bxiProdClsIdColumn, bxiProdClsCodeColumn,
														bxiProdNameColumn, bxiSpecGrpIdColumn,
														bxiQtyDigitColumn, bxiColorIdColumn,
														bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn,
														bxiEditionDescColumn, egnStrColumn, bxiLineNumColumn,
														blkSpecIdColumn, blkSpecNumColumn,
														blkSpecNameColumn, bxiUnitCodeColumn,
														bxiUnitNameColumn, unitQtyColumn, bxiPuUnitPriceColumn,
														bxiPuDiscRateColumn, bxiPuFnlPriceColumn,
														bxiPuTaxRateColumn, bxiPuMkUnitPriceColumn,
														bxiSlUnitPriceColumn, bxiSlDiscRateColumn,
														bxiSlFnlPriceColumn, bxiSlTaxRateColumn,
														bxiSlMkUnitPriceColumn, bxiSlRtnaRateColumn,
														satIdColumn, satNumColumn, satNameColumn,
														bxiSpecIdColumn, bxiSpecNumColumn, bxiEgnQtyColumn,
														puValBxiColumn, bxiPuTaxColumn, bxiPuMkvColumn,
														slValBxiColumn, bxiSlTaxColumn, bxiSlMkvColumn,
														boxColumn, boxQtyColumn, deliveryBoxColumn,
														delivBoxQtyColumn, delivBoxValColumn, rcvBoxColumn,
														rcvBoxQtyColumn, rcvBoxValColumn, bxiRemarksColumn,
														bxiMaxLineNumColumn, boxSumColumn,
														boxQtySumColumn});
		lineDataSet2.open();

		// Window title is the RGO caption.
		this.setTitle(DataModel.getDefault().getCaption("RGO"));

		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[]{5, 0, 5};
		gridBagLayout3.columnWidths = new int[]{5, 0, 0, 0, 5};
		detailSummaryExtendedPanel.setLayout(gridBagLayout3);
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0.0);
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
		gridBagLayout2.rowHeights = new int[]{0, 5, 0, 5, 0, 0, 5};
		masterPanel.setLayout(gridBagLayout2);
		// Preferred sizes are multiples of row height, so they scale with the table font.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,detailTable.getRowHeight() * 13));
		rgoNumLabel = new JLabel();
		rgoNumLabel.setText(DataModel.getDefault().getLabel("RGO.RGO_NUM"));
		masterPanel.add(rgoNumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		docNumberField = new JdbTextField();
		// The order number is shown read-only here; prepareData registers the field in
		// masterComponents with the DOC_NUMBER_EDITABLE setting.
		docNumberField.setDataSet(masterDataSet);
		docNumberField.setEditable(false);
		docNumberField.setColumnName("RGO_NUM");
		docNumberField.setColumns(8);
		masterPanel.add(docNumberField,
										new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		statusLabel = new JLabel();
		statusLabel.setText(DataModel.getDefault().getLabel("RGO.DOC_DATE"));
		masterPanel.add(statusLabel,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		colorField = new JdbTextField();
		colorField.setDataSet(masterDataSet);
		colorField.setColumnName("DOC_DATE");
		colorField.setEditable(false);
		colorField.setColumns(8);
		masterPanel.add(colorField,
										new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		modelComboLabel = new JLabel();
		modelComboLabel.setForeground(SystemColor.activeCaption);
		modelComboLabel.setText(DataModel.getDefault().getLabel("RGO.RGO_TYPE"));
		masterPanel.add(modelComboLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		// The type combo edits RGO_TYPE_DESC; the pick list writes the matching code into
		// RGO_TYPE, whose listener reloads the type defaults.
		rgoTypeCombo = new JdbComboBox();
		rgoTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		rgoTypeCombo.setDataSet(masterDataSet);
		rgoTypeCombo.setColumnName("RGO_TYPE_DESC");
		rgoTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(rgoTypeCombo,
										new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		modelLabel = new JLabel();
		modelLabel.setForeground(SystemColor.activeCaption);
		modelLabel.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NUM"));
		masterPanel.add(modelLabel,
										new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destPanel = new JPanel();
		destPanel.setLayout(new BorderLayout());
		masterPanel.add(destPanel,
										new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		// Field and find button are bound to the same SRC_UNIT_NUM column.
		srcUnitNumField = new JdbTextField();
		srcUnitNumField.setDataSet(masterDataSet);
		srcUnitNumField.setColumnName("SRC_UNIT_NUM");
		destPanel.add(srcUnitNumField);
		destButton = new JdbButton();
		destButton.setDataSet(masterDataSet);
		destButton.setColumnName("SRC_UNIT_NUM");
		destButton.setMargin(new Insets(0, 0, 0, 0));
		destButton.setIcon(new ImageIcon(getClass().getClassLoader().
				getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		destPanel.add(destButton, BorderLayout.EAST);
		serialLabel = new JLabel();
		serialLabel.setText(DataModel.getDefault().getLabel(
				"SRC_UNIT.SRC_UNIT_NAME"));
		masterPanel.add(serialLabel,
										new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destUnitNameField = new JdbTextField();
		destUnitNameField.setDataSet(masterDataSet);
		destUnitNameField.setColumnName("SRC_UNIT_NAME");
		destUnitNameField.setEditable(false);
		masterPanel.add(destUnitNameField,
										new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destUnitNumLabel = new JLabel();
		destUnitNumLabel.setForeground(SystemColor.activeCaption);
		destUnitNumLabel.setText(DataModel.getDefault().
														 getLabel("DEST_UNIT.DEST_UNIT_NUM"));
		masterPanel.add(destUnitNumLabel,
										new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destUnitNumPanel = new JPanel();
		destUnitNumPanel.setLayout(new BorderLayout());
		masterPanel.add(destUnitNumPanel,
										new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destUnitNumField = new JdbTextField();
		destUnitNumField.setDataSet(masterDataSet);
		destUnitNumField.setColumnName("DEST_UNIT_NUM");
		destUnitNumPanel.add(destUnitNumField);
		destUnitNumButton = new JdbButton();
		destUnitNumButton.setDataSet(masterDataSet);
		destUnitNumButton.setColumnName("DEST_UNIT_NUM");
		destUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
		destUnitNumButton.setIcon(new ImageIcon(getClass().
																						getClassLoader().
																						getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		destUnitNumPanel.add(destUnitNumButton, BorderLayout.EAST);
		destUnitNameLabel = new JLabel();
		destUnitNameLabel.setText(DataModel.getDefault().
															getLabel("DEST_UNIT.DEST_UNIT_NAME"));
		masterPanel.add(destUnitNameLabel,
										new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		destUnitNameField2 = new JdbTextField();
		destUnitNameField2.setDataSet(masterDataSet);
		destUnitNameField2.setColumnName("DEST_UNIT_NAME");
		destUnitNameField2.setEditable(false);
		masterPanel.add(destUnitNameField2,
										new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabelTmp = new JLabel();
		detailSummaryExtendedPanel.add(ttlQtyLabelTmp,
													 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																									GridBagConstraints.WEST,
																									GridBagConstraints.NONE,
																									new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabelTmp.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
		taxValueLabel = new JdbLabel();
		taxValueLabel.setDataSet(detailDataSet);
		taxValueLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(taxValueLabel,
													 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
																									GridBagConstraints.CENTER,
																									GridBagConstraints.NONE,
																									new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel = new JPanel();
		detailSummaryExtendedPanel.add(bottomPanel,
													 new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
																									GridBagConstraints.CENTER,
																									GridBagConstraints.BOTH,
																									new Insets(0, 0, 0, 0), 0, 0));
		// BXI tab; showRowStatus enables it only while BXI_ENABLED is true.
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
											bxiPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
				getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
		// Toolbar buttons take their behaviour and icons from the box actions; their text is
		// cleared.
		bxiToolButtonOne = new JButton();
		bxiToolButtonOne.setAction(bxiNewAction);
		bxiToolButtonOne.setText("");
		bxiToolBar.add(bxiToolButtonOne);
		bxiToolButtonTwo = new JButton();
		bxiToolButtonTwo.setAction(bxiBatchAction);
		bxiToolButtonTwo.setText("");
		bxiToolBar.add(bxiToolButtonTwo);
		bxiToolButtonThree = new JButton();
		bxiToolButtonThree.setAction(bxiDeleteAction);
		bxiToolButtonThree.setText("");
		bxiToolBar.add(bxiToolButtonThree);
		bxiToolButtonFour = new JButton();
		bxiToolButtonFour.setAction(bxiClearAction);
		bxiToolButtonFour.setText("");
		bxiToolBar.add(bxiToolButtonFour);
		bxiToolBar.addSeparator();
		// Toggles productBxiInputPanel for scanner-style box entry.
		bxiEnabledCheckBox = new JCheckBox();
		bxiEnabledCheckBox.addItemListener(new RegulationOrderFrame. BxiAssisInputCheckItemListener());
		bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiEnabledCheckBox);
		tableScrollPane = new TableScrollPane();
		bxiPanel.add(tableScrollPane);
		// bxiSelectionDataSet is the spread view over detailDataSet;
		// DetailSpreadedCheckActionListener attaches it only while the spread check box is ticked.
		bxiSelectionDataSet = new TdDataSet();
		bxiSelectionDataSet.addNavigationListener(new RegulationOrderFrame. DetailTdDataSetNavigationListener());
		bxiSelectionDataSet.addKeysValidateListener(new RegulationOrderFrame. DetailTdDataSetTdKeysValidateListener());
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		bxiDataSet = new TdDataSet();
		// Box data set listeners: column validation for SAT and bulk input, key validation,
		// per-row loading of codes and bulk spec, and refresh of lineDataSet2 after stores.
		bxiDataSet.addColumnChangeListener(new RegulationOrderFrame. BxiTdDataSetColumnChangeListener());
		bxiDataSet.addKeysValidateListener(new RegulationOrderFrame. BxiTdDataSetTdKeysValidateListener());
		bxiDataSet.addLoadRowListener(new RegulationOrderFrame. BxiTdDataSetLoadRowListener());
		bxiDataSet.addStoreListener(new RegulationOrderFrame. BxiTdDataSetStoreListener());
		bxiDataSet.setDataSet(lineDataSet2);
		tableScrollPane.setViewportView(bxiTable);
		tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiDataSet);
		bxiPanel2 = new JPanel();
		bxiPanel2.setLayout(new BorderLayout());
		bxiPanel.add(bxiPanel2, BorderLayout.SOUTH);
		bxiAssisInputPanel = new JPanel();
		bxiAssisInputPanel.setLayout(new BorderLayout());
		bxiPanel2.add(bxiAssisInputPanel, BorderLayout.NORTH);
		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setVisible(false);
		bxiAssisInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
		totalsPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.rowHeights = new int[]{5, 0, 5};
		gridBagLayout4.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
		totalsPanel.setLayout(gridBagLayout4);
		bxiPanel2.add(totalsPanel, BorderLayout.WEST);
		taxLabel = new JLabel();
		totalsPanel.add(taxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		taxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_BOX"));
		amountValueLabel = new JdbLabel();
		// Bound to bxiDataSet here; prepared sets its column to BOX_SUM.
		amountValueLabel.setDataSet(bxiDataSet);
		totalsPanel.add(amountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		amountValueLabel.setText("0");
		bxiLabel = new JLabel();
		bxiLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
		totalsPanel.add(bxiLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel = new JdbLabel();
		// Bound to bxiDataSet here; prepared sets its column to BOX_QTY_SUM.
		boxQtySumLabel.setDataSet(bxiDataSet);
		totalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel.setText("0");
		amountCaption = new JLabel();
		totalsPanel.add(amountCaption, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		amountCaption.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_BOX"));
		priceValueLabel = new JdbLabel();
		priceValueLabel.setDataSet(masterDataSet);
		priceValueLabel.setColumnName("TTL_DELIV_BOX");
		totalsPanel.add(priceValueLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		priceValueLabel.setText("0");
		rcvBoxLabel = new JLabel();
		rcvBoxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_BOX"));
		totalsPanel.add(rcvBoxLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rcvBoxLabelValue = new JdbLabel();
		rcvBoxLabelValue.setDataSet(masterDataSet);
		rcvBoxLabelValue.setColumnName("TTL_RCV_BOX");
		rcvBoxLabelValue.setText("0");
		totalsPanel.add(rcvBoxLabelValue, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bxiLineCountPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.rowHeights = new int[]{5, 0, 5};
		gridBagLayout5.columnWidths = new int[]{5, 0, 0, 5};
		bxiLineCountPanel.setLayout(gridBagLayout5);
		bxiPanel2.add(bxiLineCountPanel, BorderLayout.EAST);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiLineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		lineCountValue = new JLabel();
		lineCountValue.setText("0");
		bxiLineCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		detailToolBar.addSeparator();
		// Import button for reading lines from a data collector device.
		detailToolButton = new JButton();
		detailToolButton.setAction(detailImportFromDcAction);
		detailToolButton.setText("");
		detailToolBar.add(detailToolButton);
		detailToolBar.addSeparator();
		assisInfoCheckBox = new JCheckBox();
		assisInfoCheckBox.addItemListener(new RegulationOrderFrame. DetailAssisInfoCheckItemListener());
		assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
		detailToolBar.add(assisInfoCheckBox);
		assisInputCheckBox = new JCheckBox();
		assisInputCheckBox.addItemListener(new RegulationOrderFrame. DetailAssisInputCheckItemListener());
		assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assisInputCheckBox);
		// Spread-view check box; DEFAULT_SPREADED can tick it in prepared.
		byClassCheck = new JCheckBox();
		byClassCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		byClassCheck.addActionListener(new RegulationOrderFrame. DetailSpreadedCheckActionListener());
		detailToolBar.add(byClassCheck);
		// Basic Info tab: warehouses and header totals.
		basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		gridBagLayout1.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(gridBagLayout1);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
											basicInfoPanel, null);
		batchLabel = new JLabel();
		batchLabel.setText(DataModel.getDefault().
											 getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
		basicInfoPanel.add(batchLabel,
											 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		batchPanel = new JPanel();
		batchPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(batchPanel,
											 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Delivering warehouse, picked from the source unit's warehouses of the deliverable types.
		delivWarehNumField = new JdbTextField();
		delivWarehNumField.setDataSet(masterDataSet);
		delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		batchPanel.add(delivWarehNumField, BorderLayout.CENTER);
		delivWarehNumButton = new JdbButton();
		delivWarehNumButton.setDataSet(masterDataSet);
		delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		delivWarehNumButton.setIcon(new ImageIcon(getClass().
																							getClassLoader().
																							getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		batchPanel.add(delivWarehNumButton, BorderLayout.EAST);
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().
																getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
		basicInfoPanel.add(delivWarehNameLabel,
											 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setEditable(false);
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		basicInfoPanel.add(delivWarehNameField,
											 new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		infoLabel = new JLabel();
		infoLabel.setText(DataModel.getDefault().
											getLabel("RCV_WAREH.RCV_WAREH_NUM"));
		basicInfoPanel.add(infoLabel,
											 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(infoPanel,
											 new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Receiving warehouse, picked from the destination unit's warehouses of the receivable
		// types.
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		infoPanel.add(rcvWarehNumField);
		agentButton = new JdbButton();
		agentButton.setDataSet(masterDataSet);
		agentButton.setColumnName("RCV_WAREH_NUM");
		agentButton.setMargin(new Insets(0, 0, 0, 0));
		agentButton.setIcon(new ImageIcon(getClass().
																			getClassLoader().
																			getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		infoPanel.add(agentButton, BorderLayout.EAST);
		agentLabel = new JLabel();
		agentLabel.setText(DataModel.getDefault().
											 getLabel("RCV_WAREH.RCV_WAREH_NAME"));
		basicInfoPanel.add(agentLabel,
											 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		agentField = new JdbTextField();
		agentField.setDataSet(masterDataSet);
		agentField.setColumnName("RCV_WAREH_NAME");
		agentField.setEditable(false);
		basicInfoPanel.add(agentField,
											 new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		netValueLabel = new JLabel();
		netValueLabel.setText(DataModel.getDefault().
													 getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
		basicInfoPanel.add(netValueLabel,
											 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		countPanel = new JPanel();
		countPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(countPanel,
											 new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Transfer warehouse, picked from the owner's warehouses.
		tranWarehNumField = new JdbTextField();
		tranWarehNumField.setDataSet(masterDataSet);
		tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
		countPanel.add(tranWarehNumField, BorderLayout.CENTER);
		countButton = new JdbButton();
		countButton.setDataSet(masterDataSet);
		countButton.setColumnName("TRAN_WAREH_NUM");
		countButton.setMargin(new Insets(0, 0, 0, 0));
		countButton.setIcon(new ImageIcon(getClass().
																			getClassLoader().
																			getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		countPanel.add(countButton, BorderLayout.EAST);
		countLabel = new JLabel();
		countLabel.setText(DataModel.getDefault().
											 getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
		basicInfoPanel.add(countLabel,
											 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		countTwoField = new JdbTextField();
		countTwoField.setEditable(false);
		countTwoField.setDataSet(masterDataSet);
		countTwoField.setColumnName("TRAN_WAREH_NAME");
		basicInfoPanel.add(countTwoField,
											 new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		officeLabel = new JLabel();
		officeLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_QTY"));
		basicInfoPanel.add(officeLabel,
											 new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Header totals are read-only displays of the stored RGO totals.
		officeField = new JdbTextField();
		officeField.setEditable(false);
		officeField.setDataSet(masterDataSet);
		officeField.setColumnName("TTL_QTY");
		officeField.setColumns(8);
		basicInfoPanel.add(officeField,
											 new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		billLabel = new JLabel();
		billLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_BOX"));
		basicInfoPanel.add(billLabel,
											 new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		billField = new JdbTextField();
		billField.setEditable(false);
		billField.setDataSet(masterDataSet);
		billField.setColumnName("TTL_BOX");
		billField.setColumns(8);
		basicInfoPanel.add(billField,
											 new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		panelLabel = new JLabel();
		panelLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_VAL"));
		basicInfoPanel.add(panelLabel,
											 new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlSrcValField = new JdbTextField();
		ttlSrcValField.setEditable(false);
		ttlSrcValField.setDataSet(masterDataSet);
		ttlSrcValField.setColumnName("TTL_SRC_VAL");
		ttlSrcValField.setColumns(8);
		basicInfoPanel.add(ttlSrcValField,
											 new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		codeLabel = new JLabel();
		codeLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_TAX"));
		basicInfoPanel.add(codeLabel,
											 new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlSrcTaxField = new JdbTextField();
		ttlSrcTaxField.setEditable(false);
		ttlSrcTaxField.setDataSet(masterDataSet);
		ttlSrcTaxField.setColumnName("TTL_SRC_TAX");
		basicInfoPanel.add(ttlSrcTaxField,
											 new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		regDateLabel = new JLabel();
		regDateLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_SRC_MKV"));
		basicInfoPanel.add(regDateLabel,
											 new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		sealField = new JdbTextField();
		sealField.setEditable(false);
		sealField.setDataSet(masterDataSet);
		sealField.setColumnName("TTL_SRC_MKV");
		basicInfoPanel.add(sealField,
											 new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		refTwoLabel = new JLabel();
		refTwoLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DEST_VAL"));
		basicInfoPanel.add(refTwoLabel,
											 new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		refTwoField = new JdbTextField();
		refTwoField.setEditable(false);
		refTwoField.setDataSet(masterDataSet);
		refTwoField.setColumnName("TTL_DEST_VAL");
		basicInfoPanel.add(refTwoField,
											 new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDestTaxLabel = new JLabel();
		ttlDestTaxLabel.setText(DataModel.getDefault().
														getLabel("RGO.TTL_DEST_TAX"));
		basicInfoPanel.add(ttlDestTaxLabel,
											 new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDestTaxField = new JdbTextField();
		ttlDestTaxField.setEditable(false);
		ttlDestTaxField.setDataSet(masterDataSet);
		ttlDestTaxField.setColumnName("TTL_DEST_TAX");
		basicInfoPanel.add(ttlDestTaxField,
											 new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDestMkvLabel = new JLabel();
		ttlDestMkvLabel.setText(DataModel.getDefault().
														getLabel("RGO.TTL_DEST_MKV"));
		basicInfoPanel.add(ttlDestMkvLabel,
											 new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDestMkvField = new JdbTextField();
		ttlDestMkvField.setEditable(false);
		ttlDestMkvField.setDataSet(masterDataSet);
		ttlDestMkvField.setColumnName("TTL_DEST_MKV");
		basicInfoPanel.add(ttlDestMkvField,
											 new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		noteLabel = new JLabel();
		noteLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_QTY"));
		basicInfoPanel.add(noteLabel,
											 new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		noteField = new JdbTextField();
		noteField.setEditable(false);
		noteField.setDataSet(masterDataSet);
		noteField.setColumnName("TTL_DELIV_QTY");
		basicInfoPanel.add(noteField,
											 new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ratioLabel = new JLabel();
		ratioLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_DELIV_BOX"));
		basicInfoPanel.add(ratioLabel,
											 new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ratioField = new JdbTextField();
		ratioField.setEditable(false);
		ratioField.setDataSet(masterDataSet);
		ratioField.setColumnName("TTL_DELIV_BOX");
		basicInfoPanel.add(ratioField,
											 new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivValLabel = new JLabel();
		ttlDelivValLabel.setText(DataModel.getDefault().
														 getLabel("RGO.TTL_DELIV_VAL"));
		basicInfoPanel.add(ttlDelivValLabel,
											 new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivValField = new JdbTextField();
		ttlDelivValField.setEditable(false);
		ttlDelivValField.setDataSet(masterDataSet);
		ttlDelivValField.setColumnName("TTL_DELIV_VAL");
		basicInfoPanel.add(ttlDelivValField,
											 new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivTaxLabel = new JLabel();
		ttlDelivTaxLabel.setText(DataModel.getDefault().
														 getLabel("RGO.TTL_DELIV_TAX"));
		basicInfoPanel.add(ttlDelivTaxLabel,
											 new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivTaxField = new JdbTextField();
		ttlDelivTaxField.setEditable(false);
		ttlDelivTaxField.setDataSet(masterDataSet);
		ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
		basicInfoPanel.add(ttlDelivTaxField,
											 new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivMkvLabel = new JLabel();
		ttlDelivMkvLabel.setText(DataModel.getDefault().
														 getLabel("RGO.TTL_DELIV_MKV"));
		basicInfoPanel.add(ttlDelivMkvLabel,
											 new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlDelivMkvField = new JdbTextField();
		ttlDelivMkvField.setEditable(false);
		ttlDelivMkvField.setDataSet(masterDataSet);
		ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
		basicInfoPanel.add(ttlDelivMkvField,
											 new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		quantityLabel = new JLabel();
		quantityLabel.setText(DataModel.getDefault().
													getLabel("RGO.TTL_RCV_QTY"));
		basicInfoPanel.add(quantityLabel,
											 new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		quantityField = new JdbTextField();
		quantityField.setEditable(false);
		quantityField.setDataSet(masterDataSet);
		quantityField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(quantityField,
											 new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		portLabel = new JLabel();
		portLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_BOX"));
		basicInfoPanel.add(portLabel,
											 new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		portField = new JdbTextField();
		portField.setEditable(false);
		portField.setDataSet(masterDataSet);
		portField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(portField,
											 new GridBagConstraints(8, 15, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		rcvValLabel = new JLabel();
		rcvValLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_VAL"));
		basicInfoPanel.add(rcvValLabel,
											 new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		rcvValField = new JdbTextField();
		rcvValField.setEditable(false);
		rcvValField.setDataSet(masterDataSet);
		rcvValField.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(rcvValField,
											 new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		rcvTaxLabel = new JLabel();
		rcvTaxLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_TAX"));
		basicInfoPanel.add(rcvTaxLabel,
											 new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		amountField = new JdbTextField();
		amountField.setEditable(false);
		amountField.setDataSet(masterDataSet);
		amountField.setColumnName("TTL_RCV_TAX");
		basicInfoPanel.add(amountField,
											 new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		remarkTwoLabel = new JLabel();
		remarkTwoLabel.setText(DataModel.getDefault().getLabel("RGO.TTL_RCV_MKV"));
		basicInfoPanel.add(remarkTwoLabel,
											 new GridBagConstraints(7, 17, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		remarkTwoField = new JdbTextField();
		remarkTwoField.setEditable(false);
		remarkTwoField.setDataSet(masterDataSet);
		remarkTwoField.setColumnName("TTL_RCV_MKV");
		basicInfoPanel.add(remarkTwoField,
											 new GridBagConstraints(8, 17, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		expiryDateLabel = new JLabel();
		expiryDateLabel.setText(DataModel.getDefault().getLabel("RGO.OP_TIME"));
		basicInfoPanel.add(expiryDateLabel,
											 new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		expiryDateField = new JdbTextField();
		expiryDateField.setDataSet(masterDataSet);
		expiryDateField.setColumnName("OP_TIME");
		expiryDateField.setEditable(false);
		basicInfoPanel.add(expiryDateField,
											 new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RGO.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel,
											 new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField,
											 new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		basicSpacerPanel = new JPanel();
		basicInfoPanel.add(basicSpacerPanel,
											 new GridBagConstraints(1, 20, 10, 1, 1.0, 1.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.BOTH,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Control Info tab: BXI switch, DR_DIFF_JGD and the automatic generation and check flags.
		controlInfoPanel = new JPanel();
		GridBagLayout gridBagLayout6 = new GridBagLayout();
		gridBagLayout6.rowHeights = new int[]{5, 5, 5, 5, 5, 5, 5};
		gridBagLayout6.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		controlInfoPanel.setLayout(gridBagLayout6);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
											controlInfoPanel, null);
		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().
														getLabel("RGO.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel,
												 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		// BXI_ENABLED combo; showRowStatus disables it when the type forbids changing it.
		bxiEnabledCombo = new JdbComboBox();
		bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		bxiEnabledCombo.setDataSet(masterDataSet);
		bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledCombo,
												 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdLabel = new JLabel();
		drDiffJgdLabel.setForeground(SystemColor.activeCaption);
		drDiffJgdLabel.setText(DataModel.getDefault().getLabel("RGO.DR_DIFF_JGD"));
		controlInfoPanel.add(drDiffJgdLabel,
												 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdCombo = new JdbComboBox();
		drDiffJgdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		drDiffJgdCombo.setDataSet(masterDataSet);
		drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
		controlInfoPanel.add(drDiffJgdCombo,
												 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		destLabel = new JLabel();
		destLabel.setText(DataModel.getDefault().getLabel("RGO.SRC_UNIT_INVD"));
		controlInfoPanel.add(destLabel,
												 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		destField = new JdbTextField();
		destField.setColumns(8);
		destField.setDataSet(masterDataSet);
		destField.setColumnName("SRC_UNIT_INVD_DESC");
		destField.setEditable(false);
		controlInfoPanel.add(destField,
												 new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		kindLabel = new JLabel();
		kindLabel.setText(DataModel.getDefault().getLabel("RGO.PRC_AUTO_GEN"));
		controlInfoPanel.add(kindLabel,
												 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		kindCombo = new JdbComboBox();
		kindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		kindCombo.setDataSet(masterDataSet);
		kindCombo.setColumnName("PRC_AUTO_GEN_DESC");
		controlInfoPanel.add(kindCombo,
												 new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		prcAutoChkLabel = new JLabel();
		prcAutoChkLabel.setText(DataModel.getDefault().
														getLabel("RGO.PRC_AUTO_CHK"));
		controlInfoPanel.add(prcAutoChkLabel,
												 new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		prcAutoChkCombo = new JdbComboBox();
		prcAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		prcAutoChkCombo.setDataSet(masterDataSet);
		prcAutoChkCombo.setColumnName("PRC_AUTO_CHK_DESC");
		controlInfoPanel.add(prcAutoChkCombo,
												 new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		destUnitInvdLabel = new JLabel();
		destUnitInvdLabel.setText(DataModel.getDefault().
															getLabel("RGO.DEST_UNIT_INVD"));
		controlInfoPanel.add(destUnitInvdLabel,
												 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		destUnitInvdField = new JdbTextField();
		destUnitInvdField.setColumns(8);
		destUnitInvdField.setDataSet(masterDataSet);
		destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
		destUnitInvdField.setEditable(false);
		controlInfoPanel.add(destUnitInvdField,
												 new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		payLabel = new JLabel();
		payLabel.setText(DataModel.getDefault().getLabel("RGO.PUC_AUTO_GEN"));
		controlInfoPanel.add(payLabel,
												 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		payCombo = new JdbComboBox();
		payCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		payCombo.setDataSet(masterDataSet);
		payCombo.setColumnName("PUC_AUTO_GEN_DESC");
		controlInfoPanel.add(payCombo,
												 new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		pucAutoChkLabel = new JLabel();
		pucAutoChkLabel.setText(DataModel.getDefault().getLabel("RGO.PUC_AUTO_CHK"));
		controlInfoPanel.add(pucAutoChkLabel,
												 new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		pucAutoChkCombo = new JdbComboBox();
		pucAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		pucAutoChkCombo.setDataSet(masterDataSet);
		pucAutoChkCombo.setColumnName("PUC_AUTO_CHK_DESC");
		controlInfoPanel.add(pucAutoChkCombo,
												 new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		controlSpacerPanel = new JPanel();
		controlInfoPanel.add(controlSpacerPanel,
												 new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.BOTH,
																								new Insets(0, 0, 0, 0), 0, 0));
		// Other Info tab: source document and fiscal units.
		detailPanel2 = new JPanel();
		GridBagLayout gridBagLayout8 = new GridBagLayout();
		gridBagLayout8.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
		gridBagLayout8.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5};
		detailPanel2.setLayout(gridBagLayout8);
		detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
											detailPanel2, null);
		grossLabel = new JLabel();
		grossLabel.setText(DataModel.getDefault().getLabel("RGO.SRC_DOC_TYPE"));
		detailPanel2.add(grossLabel,
										 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		srcDocTypeCombo = new JdbComboBox();
		srcDocTypeCombo.setPrototypeDisplayValue("");
		srcDocTypeCombo.setDataSet(masterDataSet);
		srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
		detailPanel2.add(srcDocTypeCombo,
										 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		editionLabel = new JLabel();
		editionLabel.setText(DataModel.getDefault().
												 getLabel("PSC.SRC_DOC_NUM"));
		detailPanel2.add(editionLabel,
										 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// Double-clicking the number opens the source document through
		// SrcDocNumFieldMouseListener.
		srcDocNumField = new JdbTextField();
		srcDocNumField.setDataSet(masterDataSet);
		srcDocNumField.setColumnName("SRC_DOC_NUM");
		srcDocNumField.addMouseListener(new RegulationOrderFrame. SrcDocNumFieldMouseListener());
		panel.add(srcDocNumField);
		sizeButton = new JdbButton();
		sizeButton.setDataSet(masterDataSet);
		sizeButton.setColumnName("SRC_DOC_NUM");
		sizeButton.setMargin(new Insets(0, 0, 0, 0));
		sizeButton.setIcon(new ImageIcon(getClass().
																		 getClassLoader().
																		 getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		panel.add(sizeButton, BorderLayout.EAST);
		detailPanel2.add(panel,
										 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		areaLabel = new JLabel();
		areaLabel.setText(DataModel.getDefault().
											getLabel("FSCL_UNIT.FSCL_UNIT_NUM"));
		detailPanel2.add(areaLabel,
										 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		areaField = new JdbTextField();
		areaField.setEditable(false);
		areaField.setColumnName("FSCL_UNIT_NUM");
		detailPanel2.add(areaField,
										 new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().
															getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
		detailPanel2.add(fsclUnitNameLabel,
										 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setEditable(false);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		detailPanel2.add(fsclUnitNameField,
										 new GridBagConstraints(5, 3, 1, 1, 2.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		carrierLabel = new JLabel();
		carrierLabel.setText(DataModel.getDefault().
												 getLabel("SRC_FSCL_UNIT.SRC_FSCL_UNIT_CODE"));
		detailPanel2.add(carrierLabel,
										 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		carrierField = new JdbTextField();
		carrierField.setEditable(false);
		carrierField.setDataSet(masterDataSet);
		carrierField.setColumnName("SRC_FSCL_UNIT_CODE");
		detailPanel2.add(carrierField,
										 new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		srcFsclUnitNameLabel = new JLabel();
		srcFsclUnitNameLabel.setText(DataModel.getDefault().
																 getLabel(
				"SRC_FSCL_UNIT.SRC_FSCL_UNIT_NAME"));
		detailPanel2.add(srcFsclUnitNameLabel,
										 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		srcFsclUnitNameField = new JdbTextField();
		srcFsclUnitNameField.setEditable(false);
		srcFsclUnitNameField.setDataSet(masterDataSet);
		srcFsclUnitNameField.setColumnName("SRC_FSCL_UNIT_NAME");
		detailPanel2.add(srcFsclUnitNameField,
										 new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		destFsclUnitCodeLabel = new JLabel();
		destFsclUnitCodeLabel.setText(DataModel.getDefault().
																	getLabel(
				"DEST_FSCL_UNIT.DEST_FSCL_UNIT_CODE"));
		detailPanel2.add(destFsclUnitCodeLabel,
										 new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		destFsclUnitCodeField = new JdbTextField();
		destFsclUnitCodeField.setEditable(false);
		destFsclUnitCodeField.setColumnName("DEST_FSCL_UNIT_CODE");
		destFsclUnitCodeField.setDataSet(masterDataSet);
		detailPanel2.add(destFsclUnitCodeField,
										 new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		destFsclUnitNameLabel = new JLabel();
		destFsclUnitNameLabel.setText(DataModel.getDefault().
																	getLabel(
				"DEST_FSCL_UNIT.DEST_FSCL_UNIT_NAME"));
		detailPanel2.add(destFsclUnitNameLabel,
										 new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
																						GridBagConstraints.WEST,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		destFsclUnitNameField = new JdbTextField();
		destFsclUnitNameField.setEditable(false);
		destFsclUnitNameField.setColumnName("DEST_FSCL_UNIT_NAME");
		destFsclUnitNameField.setDataSet(masterDataSet);
		detailPanel2.add(destFsclUnitNameField,
										 new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.HORIZONTAL,
																						new Insets(0, 0, 0, 0), 0, 0));
		otherSpacerPanel = new JPanel();
		otherSpacerPanel.setLayout(new BorderLayout());
		detailPanel2.add(otherSpacerPanel,
										 new GridBagConstraints(1, 8, 8, 1, 1.0, 1.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.BOTH,
																						new Insets(0, 0, 0, 0), 0, 0));
		// Remarks tab with the header REMARKS text.
		commentPanel = new JPanel();
		commentPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("RGO.REMARKS"), null,
											commentPanel, null);
		commentScrollPane = new JScrollPane();
		commentPanel.add(commentScrollPane);
		commentArea = new JdbTextArea();
		commentArea.setDataSet(masterDataSet);
		commentArea.setColumnName("REMARKS");
		commentScrollPane.setViewportView(commentArea);
		detailPanel = new JPanel();
		detailPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailPanel, BorderLayout.NORTH);
		// Info and product input panels sit above and below the detail footer and start hidden.
		pssInfoPanel = new PssInfoPanel();
		detailPanel.add(pssInfoPanel, BorderLayout.NORTH);
		pssInfoPanel.setVisible(false);
		productInputPanel = new ProductInputPanel();
		detailPanel.add(productInputPanel, BorderLayout.SOUTH);
		productInputPanel.setVisible(false);
		// Workflow menu; each item runs its action through runAction.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		deleteMenuItem = new JMenuItem();
		deleteMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		deleteMenuItem.setAction(uncheckAction);
		extOpMenu.add(deleteMenuItem);
		extOpMenu.addSeparator();
		reverseMenuItem = new JMenuItem();
		reverseMenuItem.setText(MessageFormat.format(DataModel.getDefault().
				getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption(
				"TRANSIT")));
		reverseMenuItem.setAction(reverseTransitAction);
		extOpMenu.add(reverseMenuItem);
		extOpMenu.addSeparator();
		importMenuItem2 = new JMenuItem();
		importMenuItem2.setText(DataModel.getDefault().getCaption("SUSPEND"));
		importMenuItem2.setAction(suspendAction);
		extOpMenu.add(importMenuItem2);
		exportMenuItem = new JMenuItem();
		exportMenuItem.setAction(resumeAction);
		exportMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(exportMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		importMenuItem = new JMenuItem();
		importMenuItem.setAction(srcDocGenerateAction);
		importMenuItem.setText(MessageFormat.format(DataModel.getDefault().
				getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption(
				"SOURCE_DOCUMENT")));
		extOpMenu.add(importMenuItem);
		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);
		// Footer shows the progress description plus red SUSPENDED and CANCELLED markers that
		// showRowStatus toggles.
		footerLabel = new JdbLabel();
		statusPanel.add(footerLabel);
		footerLabel.setDataSet(masterDataSet);
		footerLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		statusPanel.add(suspendedLabel);
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		statusPanel.add(cancelledLabel);
		oprChkrPanel = new JPanel();
		GridBagLayout gridBagLayout9 = new GridBagLayout();
		gridBagLayout9.rowHeights = new int[]{5, 0, 5};
		gridBagLayout9.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		oprChkrPanel.setLayout(gridBagLayout9);
		formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		oprChkrPanel.add(oprLabel,
										 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		oprChkrPanel.add(oprNumLabel,
										 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprChkrPanel.add(oprNameLabel,
										 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		oprChkrPanel.add(chkrLabel,
										 new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		oprChkrPanel.add(chkrNumLabel,
										 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		oprChkrPanel.add(chkrNameLabel,
										 new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
																						GridBagConstraints.CENTER,
																						GridBagConstraints.NONE,
																						new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		// Data sets are opened again once every column and binding is in place.
		masterDataSet.open();
		detailDataSet.open();
		lineDataSet2.open();
		bxiDataSet.open();

		GridBagLayout gridBagLayout7 = new GridBagLayout();
		gridBagLayout7.columnWidths = new int[]{5, 0, 0, 5};
		footerExtendedPanel.setLayout(gridBagLayout7);
		netLabel = new JLabel();
		netLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(netLabel,
														new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0,
																									 0));
		// Footer total of TTL_QTY over the order list.
		grossValueLabel = new JdbLabel();
		grossValueLabel.setText("0");
		grossValueLabel.setDataSet(masterDataSet);
		grossValueLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(grossValueLabel,
														new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0,
																									 0));
		footerSpacerPanel = new JPanel();
		footerExtendedPanel.add(footerSpacerPanel,
														new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0,
																									 0));
	}

	private JLabel countLabel;

	/**
	 * Transfer warehouse name, read-only.
	 */
	private JdbTextField countTwoField;

	private JPanel countTwoPanel;

	/**
	 * Scanner-style box entry panel; the constructor sets its listener.
	 */
	private ProductBxiInputPanel productBxiInputPanel;

	private JCheckBox bxiEnabledCheckBox;

	private JLabel bxiLabel;

	private JdbLabel boxQtySumLabel;

	/**
	 * Flat box storage behind bxiDataSet.
	 */
	private StorageDataSet lineDataSet2;

	private StorageDataSet lotDataSet;

	private StorageDataSet lineDataSet;

	private StorageDataSet modelDataSet;

	private StorageDataSet headerDataSet;

	private StorageDataSet unitDataSet;

	private StorageDataSet rgoTypeDataSet;

	private StorageDataSet attachDataSet;

	private StorageDataSet codeDataSet;

	/**
	 * Spread view over detailDataSet.
	 */
	private TdDataSet bxiSelectionDataSet;

	/**
	 * Box lines as a spread data set over lineDataSet2.
	 */
	private TdDataSet bxiDataSet;

	/**
	 * Semicolon-separated unit types allowed for the delivering warehouse, from
	 * DELIVERABLE_WAREHOUSE_TYPES for RGO.
	 */
	private String deliverableWarehouseTypes;

	/**
	 * Semicolon-separated unit types allowed for the receiving warehouse, from
	 * RECEIVABLE_WAREHOUSE_TYPES for RGO.
	 */
	private String ownerText;

	private StorageDataSet editionDataSet;

	private StorageDataSet extraDataSet;

	private String cachedBxiCode = null;

	private JButton detailToolButton;

	/**
	 * Device code from DATA_COLLECTOR_DEVICE for the DOC_DTL action, used by the import action.
	 */
	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	/**
	 * Regular expression from BOX_CODE_MATCHING_RULE; compiled into boxCodePattern in prepareData.
	 */
	private String boxCodeMatchingRule = null;

	private String cachedProdCode = null;

	/**
	 * Detail records of the source application, cached by the SRC_DOC_NUM validator or
	 * loadRecordSets and used to check lines against the source.
	 */
	private RecordSet docRecords;

	/**
	 * Box records of the source application, cached alongside docRecords.
	 */
	private RecordSet bxiRecords;

	/**
	 * True while lines are deleted because a header field changed; validateMaster returns at once
	 * while it is set.
	 */
	private boolean clearingDetail = false;

	private String lastProdCode = null;

	private Pattern boxCodePattern = null;

	/**
	 * From DOC_NEGATIVE_QUANTITY_ALLOWED for RGO; allows negative detail quantities and box
	 * counts.
	 */
	private boolean allowNegativeBox = false;

	/**
	 * From PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA; prepared passes it to
	 * productInputPanel.setFreezeAtWrong.
	 */
	private boolean cancelled;

	private boolean bxiFreezeAtWrong;

	/**
	 * From DOC_BXI_UNIT_BINDING for RGO and F; when true, validateDetail binds SAT box lines to
	 * the current owner.
	 */
	private boolean checking = false;

	// 当保存的散码无<统一解绑>时 , 是否自动绑定业务对象(默认不自动绑定)
	private boolean freeBxiOwnerBind = false;
	/**
	 * From DOC_BXI_UNIT_VISIBLE; when false, prepared hides the BXI unit columns.
	 */
	private boolean bxiUnitVisible = false;

	/**
	 * From FREE_PRODUCT_BXI_ENABLED; when false, every box line must have a SAT.
	 */
	private boolean autoCalc = true;

	/**
	 * From BULK_PRODUCT_BXI_ENABLED; shows the bulk spec columns and enables bulk input.
	 */
	private boolean bulkBxiAllowed = true;

	/**
	 * From PRODUCT_BXI_DISPLAY_MODE; "N" or "B" shows SAT_NAME, and with autoCalc false "N" hides
	 * per-spec box detail.
	 */
	private String orderType = "";

	/**
	 * From ASSORTED_STOCK_UNIT_UNBINDING; selects how validateDetail keeps an existing owner
	 * binding.
	 */
	private String assortedStockUnitUnbinding = null;

	/**
	 * From DOC_TAX_DIRECTLY_EDITABLE; lets users edit PU_TAX and SL_TAX directly.
	 */
	private boolean changed = false;

	/**
	 * From SALES_PRICE_ABSENTABLE; when true, a missing price becomes zero instead of an error.
	 */
	private boolean allowMissingPrice = false;

	/**
	 * From DEFAULT_TAX_RATE, or zero when that value is not a number; used for substituted prices.
	 */
	private BigDecimal defaultTaxRate;

	private String docProductClassFormula;

	/**
	 * From PRODUCT_INPUT_STOCK_LIMIT for RGO; passed to productInputPanel.
	 */
	private String portCode;

	private String bxiStockLimit;

	/**
	 * From REGULATION_DATA_PRIVILEGE_FIELD; chooses which unit's privileges validateUnitPrivilege
	 * checks.
	 */
	private String dataPrivilegeField;

	/**
	 * When true together with fixedUnitPrice, tax rates and tax amounts are locked as well.
	 */
	private boolean docTaxRateEditableByUnitPrice = false;

	/**
	 * Default filter window in days from DEFAULT_DAYS_IN_DOC_FILTER; -1 leaves the filter dates
	 * untouched.
	 */
	private int dateRangeDays = -1;

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// Only a positive day count sets the filter, and each date is set only when the filter has
		// that column.
		if (dateRangeDays > 0) {
			Calendar cal = Calendar.getInstance();

			String toDateColumnName = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toDateColumnName) != null) {
				filterDataSet.setDate(toDateColumnName, new Date(cal.getTimeInMillis()));
			}

			String fromDateColumnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDateColumnName) != null) {
				// The window includes today: with dateRangeDays 7 and today the 10th, the range
				// runs from the 4th to the 10th.
				cal.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
				filterDataSet.setDate(fromDateColumnName, new Date(cal.getTimeInMillis()));
			}
		}
	}

	private String inputBuffer = "";

	private String lastInput = null;

	private boolean inputPending = false;

	private boolean inputLocked = false;

	private BigDecimal cachedAmount;

	private String configValue;

	private String configText;

	private String configMode;

	private boolean dirty = false;

	private int lastRowIndex = -1;

	/**
	 * Owner unit of the logged-in session, read once when the frame is built.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	private Record draftRecord = null;

	/**
	 * Package resource bundle for messages such as MSG_LOADING_FROM_DATA_COLLECTOR.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(RegulationOrderFrame.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Holds the current order type's settings; showRowStatus and the RGO_TYPE validator load it.
	 */
	private RgoTypeControl rgoTypeControl = new RgoTypeControl();

	protected void validateMaster(ReadWriteRow row, ReadRow readRow) throws Exception {
		// /////////////////////////////////////////
		// 基本信息
		// /////////////////////////////////////////

		if (clearingDetail) {
			// While confirmClearDetail or the SRC_DOC_NUM validator deletes lines, header
			// validation is skipped.
			return;
		}

		// Required header fields are checked in a fixed order, and the first empty one raises
		// ColumnRequiredException pointing at its editor.
		if (row.getString("RGO_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RGO_TYPE"), rgoTypeCombo);
		}

		if (row.getString("SRC_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(row.getColumn("SRC_UNIT_NUM"), srcUnitNumField);
		}

		if (row.getString("DEST_UNIT_NUM").trim().length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DEST_UNIT_NUM"), destUnitNumField);
		}

		if (row.getString("PRC_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PRC_AUTO_CHK"), prcAutoChkCombo);
		}

		if (row.getString("PUC_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PUC_AUTO_CHK"), pucAutoChkCombo);
		}

		if (row.getString("DR_DIFF_JGD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD"), drDiffJgdCombo);
		}

		if (row.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"), bxiEnabledCombo);
		}

		// Warehouse requirements come from rgoTypeControl; the Basic Info tab is selected first so
		// the field named in the error is visible.
		if (rgoTypeControl.tranWarehReqd && row.getString("TRAN_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("TRAN_WAREH_NUM"),
				tranWarehNumField);
		}

		if (rgoTypeControl.delivWarehReqd
			&& row.getString("DELIV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
				delivWarehNumField);
		}

		if (rgoTypeControl.rcvWarehReqd
			&& row.getString("RCV_WAREH_NUM").trim().length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel) {
				detailPane.setSelectedComponent(basicInfoPanel);
			}
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
				delivWarehNumField);
		}

		// Source and destination units must differ; equal ids raise a message naming both
		// captions.
		if (row.getBigDecimal("SRC_UNIT_ID").equals(row.getBigDecimal("DEST_UNIT_ID"))) {
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
				"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
				new Object[] {
					DataModel.getDefault().getCaption("DEST_UNIT"),
					DataModel.getDefault().getCaption("SRC_UNIT")
				}));
		}
        
		if (!clearingDetail) {
			// Source type and number go together: a type without a number, or a number without a
			// type, is rejected.
			if (row.getString("SRC_DOC_TYPE").length() != 0
					&& row.getString("SRC_DOC_NUM").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("SRC_DOC_NUM"), srcDocNumField);
			} else if (row.getString("SRC_DOC_TYPE").length() == 0 && row.getString("SRC_DOC_NUM").length() != 0) {
				throw new ColumnRequiredException(row.getColumn("SRC_DOC_TYPE"), srcDocTypeCombo);
			}
		}
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow readRow)
		throws Exception {
		if (dataSet == detailDataSet) {
			// Detail checks stop at the first missing field, switching the tab before the error so
			// the table cell can take focus.
			if (row.getString("PROD_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);
			} else if (row.isNull("QTY")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
			} else if (row.isNull("PU_UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_UNIT_PRICE"), detailTable);
			} else if (row.isNull("PU_DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_DISC_RATE"), detailTable);
			} else if (row.isNull("PU_FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_FNL_PRICE"), detailTable);
			} else if (row.isNull("PU_TAX_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_TAX_RATE"), detailTable);
			} else if (row.isNull("SL_UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_UNIT_PRICE"), detailTable);
			} else if (row.isNull("SL_DISC_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_DISC_RATE"), detailTable);
			} else if (row.isNull("SL_FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_FNL_PRICE"), detailTable);
			} else if (row.isNull("SL_TAX_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_TAX_RATE"), detailTable);
			} else if (row.isNull("SL_RTNA_RATE")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_RTNA_RATE"), detailTable);
			} else if (row.isNull("SL_TAX")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_TAX"), detailTable);
			}
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(
					BigDecimal.ONE));
			}
			// ROW_NUM is assigned only when empty, so existing row numbers survive edits.
			if (row.isNull("ROW_NUM")) {
				row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(
					BigDecimal.ONE));
			}
		} else if (dataSet == bxiDataSet) {
			// Box line checks cover class, color, box count, every price and rate, and the
			// computed values.
			if (row.getString("PROD_CLS_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);
			} else if (row.isNull("COLOR_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);
			} else if (row.isNull("BOX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
			} else if (row.isNull("PU_UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_UNIT_PRICE"), bxiTable);
			} else if (row.isNull("PU_DISC_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_DISC_RATE"), bxiTable);
			} else if (row.isNull("PU_FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_FNL_PRICE"), bxiTable);
			} else if (row.isNull("PU_TAX_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_TAX_RATE"), bxiTable);
			} else if (row.isNull("PU_MK_UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row
					.getColumn("PU_MK_UNIT_PRICE"), bxiTable);
			} else if (row.isNull("SL_UNIT_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_UNIT_PRICE"), bxiTable);
			} else if (row.isNull("SL_DISC_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_DISC_RATE"), bxiTable);
			} else if (row.isNull("SL_FNL_PRICE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_FNL_PRICE"), bxiTable);
			} else if (row.isNull("SL_TAX_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_TAX_RATE"), bxiTable);
			} else if (row.isNull("SL_RTNA_RATE")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_RTNA_RATE"), bxiTable);
			} else if (row.isNull("PU_VAL")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_VAL"), bxiTable);
			} else if (row.isNull("PU_TAX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("PU_TAX"), bxiTable);
			} else if (row.isNull("SL_VAL")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_VAL"), bxiTable);
			} else if (row.isNull("SL_TAX")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SL_TAX"), bxiTable);
			}            
			// With free quantities disabled, a box line must come from a SAT.
			if (!autoCalc && row.isNull("SAT_ID")) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
			}
            
			String oldEigenStr = row.getString("EGN_STR");
			// Without a SAT the eigen string is rebuilt from the spec group and QTY columns; with
			// a SAT the stored string is kept but stripped of any owner binding.
			String stripedEigenStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row,"SPEC_GRP_ID","QTY") : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
                
			// An empty eigen string means no spec has a quantity, so the line is rejected.
			if (stripedEigenStr.length() == 0) {
				if (detailPane.getSelectedComponent() != bxiPanel) {
					detailPane.setSelectedComponent(bxiPanel);
				}
				throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
			}
            
			// UNIT_QTY is the pieces per box, the sum of the spec quantities: 2, 3 and 1 give 6.
			row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

			// With a source document, the line's class, color, edition and stripped eigen string
			// must exist there with no more boxes than the source has.
			if (!masterDataSet.isNull("SRC_DOC_NUM")) {
				validateBxiInDoc(
					row.getString("PROD_CLS_CODE"),
					row.getBigDecimal("COLOR_ID"),
					row.getString("EDITION"),
					stripedEigenStr
				);
			}
			// Owner binding applies to non-bulk lines only. A previous owner in the old string is
			// kept when unbinding is unset, "N", or "S" with a different owner. Otherwise a free
			// line is checked and optionally bound to ownerId, and a SAT line is bound when
			// checking is on.
			if (row.isNull("BLK_SPEC_ID")) {
				BigDecimal newlyEigenStrOwner = SpecHelper.getEigenStringOwner(oldEigenStr);                
				// Example: with unbinding "S", an old owner equal to ownerId skips this branch and
				// the line is treated as unbound.
				if (newlyEigenStrOwner != null &&
					(assortedStockUnitUnbinding == null || 
					assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
					(assortedStockUnitUnbinding.equalsIgnoreCase("S")&& newlyEigenStrOwner.compareTo(ownerId)!=0)
					)
				) {
						String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr, newlyEigenStrOwner);
						stripedEigenStr = newEigenStr;

				} else {
					if (row.isNull("SAT_ID")) {
						// Free lines are checked through SpecHelper.checkFreeBxi with their pieces
						// per box before any owner binding.
						SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));                      
                    
						if (freeBxiOwnerBind) {
							String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr,
									ownerId);
							stripedEigenStr = newEigenStr;
						}
					} else {
                        
						if (checking) {
							String newEigenStr = SpecHelper.bindEigenStringOwner(stripedEigenStr, ownerId);
							stripedEigenStr = newEigenStr; 
						}
					}
				}                                
				// The possibly re-bound eigen string is written back before saving.
				row.setString("EGN_STR", stripedEigenStr);
			}

			if (row.isNull("BOX")) {
				throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
			}
			// Box lines are numbered like detail lines, MAX_LINE_NUM + 1 for new ones.
			if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
				row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(
					BigDecimal.ONE));
			}

		}
	}

	/**
	 * True while the RGO_TYPE validator writes the type defaults; showRowStatus then skips
	 * reloading rgoTypeControl.
	 */
	private boolean rgoTypeChanging = false;
	private Record companyRecord = null;
	private Record unitRecord = null;

	private Record destUnitRecord = null;
	private Record undoRecord = null;
	private Record prodRecord = null;
	private Record hdrRecord = null;
	private Record productRecord = null;
	private Record colorRecord = null;
	private Record dtlRecord = null;

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Shared by detailDataSet and bxiDataSet; an empty code clears every product-derived
			// column, extended class columns included.
			String prodCode = value.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
				return;
			}
			// productRecord from a picker, batch add or key validator is used when its code
			// matches; otherwise the product is fetched and the typed value replaced by its code.
			if (productRecord == null
					|| !productRecord.getField("PROD_CODE").getString()
							.equals(prodCode)) {
				VariantHolder productHolder = new VariantHolder();
				productHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductHelper.getByNumber(prodCode, true,
						RegulationOrderFrame.this, productHolder,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				productRecord = ((RecordSet) productHolder.value)
						.getRecord(0);
				value.setString(productRecord.getField("PROD_CODE")
						.getString());
			}
			try {
				// Product, class, spec group, digits, extended class columns, color, spec and
				// edition are copied from the product record.
				dataSet.setBigDecimal("PROD_ID", productRecord.getField(
						"PROD_ID").getNumber());
				dataSet.setBigDecimal(
						"PROD_CLS_ID",
						productRecord.getField("PROD_CLS_ID")
								.getNumber());
				dataSet.setString("PROD_CLS_CODE", productRecord.getField(
						"PROD_CLS_CODE").getString());
				dataSet.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
				dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
						"QTY_DIGIT").getNumber());
				dataSet.setString("SPEC_GRP_ID", productRecord.getField(
						"SPEC_GRP_ID").getString());
				// 设置特殊信息
				DocProductClassColumnsExtender
						.fillInExtendedColumnValues(docProductClassFormula,
								(StorageDataSet) dataSet, productRecord);

				dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
						"COLOR_ID").getNumber());
				dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
						"SPEC_ID").getNumber());
				dataSet.setString("EDITION", productRecord.getField("EDITION")
						.getString());

				// Source checking and pricing happen only for detailDataSet shown directly in
				// detailTable; the spread view and box rows price elsewhere (detailBatch, the
				// input listener, setPriceColumns callers).
				if (dataSet == detailDataSet
						&& detailTable.getDataSet() == detailDataSet) {
					if (!masterDataSet.isNull("SRC_DOC_NUM")) {
						validateProductInDoc(value.getString(), false, dataSet);
					}
					setPriceColumns(dataSet);
				}
			} finally {
				// productRecord is always cleared afterwards, so the next code change looks up
				// again unless a new pick is made.
				productRecord = null;
			}
		}
	}

	private class DetailDataSetEditionColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The edition picker needs a product class; without one the cell is left unchanged.
			if (dataSet.isNull("PROD_CLS_ID")) {
				return null;
			}
			RecordSet selectRS = EditionInProductSelectDialog.select(
					RegulationOrderFrame.this,
					dataSet.getBigDecimal("PROD_CLS_ID"), false);
			if (selectRS != null) {
				// The pick is kept in dtlRecord and its EDITION returned as the new value.
				dtlRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(dtlRecord.getField("EDITION").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws RemoteException {
			// When a product or class record is being copied into the row, COLOR_ID comes from
			// that record and needs no check.
			if (productRecord != null || currentBxiRecord != null) {
				return;
			}
			if (value.isNull()) {
				return;
			}
			// A color typed without a pick is resolved through ProductColorHelper by class and
			// color; an unknown class gives a required-field error on PROD_CLS_CODE.
			if (colorRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PROD_CLS_CODE"));
				}
				VariantHolder recordSetHolder = new VariantHolder();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {
						dataSet.getBigDecimal("PROD_CLS_ID"),
						value.getBigDecimal() }, recordSetHolder, errorHolder)) {
					throw new RuntimeException((String) errorHolder.value);
				}
				colorRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
			}
			try {
				// Choosing a color on an empty row fills the class fields from the color record.
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID",
							colorRecord.getField("PROD_CLS_ID")
									.getNumber());
					dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", colorRecord.getField(
							"PROD_NAME").getString());
					dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
							"QTY_DIGIT").getNumber());
				}
				// A single-edition color whose edition differs from the row's sets it: color
				// edition "B" on a row with "A" changes the row to "B".
				String edition = !BoolStr.getBoolean(colorRecord.getField(
						"MULTI_EDITION").getString())
						&& !colorRecord.getField("EDITION").isNull()
						&& !colorRecord.getField("EDITION").getString()
								.equals(dataSet.getString("EDITION")) ? colorRecord
						.getField("EDITION").getString()
						: null;
				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				// colorRecord is cleared in every case, so the next color is resolved again.
				colorRecord = null;
			}
		}
	}

	private class DetailDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectRS = null;
			// Without a class the picker lists every product color; with one, only that class's
			// colors.
			if (dataSet.isNull("PROD_CLS_ID")) {
				selectRS = ProductColorSelectDialog.select(
						RegulationOrderFrame.this, null, false, false);
			} else {
				selectRS = ColorInProductSelectDialog.select(
						RegulationOrderFrame.this,
						dataSet.getBigDecimal("PROD_CLS_ID"), false);
			}
			if (selectRS != null) {
				colorRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(colorRecord.getField("COLOR_CODE").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The product picker's first pick goes to productRecord for the PROD_CODE validator.
			RecordSet selectRS = ProductSelectDialog.select(
					RegulationOrderFrame.this, null, false, false);
			if (selectRS != null) {
				productRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(productRecord.getField("PROD_CODE").getString());
				return var;
			}
			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// While a product or color record is being applied, the class fields come from that
			// record.
			if (productRecord != null || colorRecord != null) {
				return;
			}
			String bxiCode = value.getString();
			// An empty class code clears the class-derived columns, extended columns, color and
			// edition.
			if (bxiCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductClassFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
				return;
			}
			// Without a picked class record, the code is resolved through ProductClassHelper and
			// the typed value replaced by the canonical code.
			if (currentBxiRecord == null) {
				VariantHolder bxiHolder = new VariantHolder();
				// The holder array has two slots, but only the first, the class record set, is
				// prepared and read.
				bxiHolder.value = new TransientRecordSet[2];
				((TransientRecordSet[]) bxiHolder.value)[0] = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();
				if (!ProductClassHelper.get(bxiCode, true,
						RegulationOrderFrame.this, bxiHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				currentBxiRecord = ((RecordSet[]) bxiHolder.value)[0]
						.getRecord(0);
				value.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
			}
			try {
				dataSet.setBigDecimal("PROD_CLS_ID",
						currentBxiRecord.getField("PROD_CLS_ID").getNumber());
				// With a source document set, the class code is checked through
				// validateProductInDoc before prices are set.
				if (!masterDataSet.isNull("SRC_DOC_NUM")) {
					validateProductInDoc(value.getString(), false, dataSet);
				}
				// Prices are looked up for the new class before the name and digits are filled.
				setPriceColumns(dataSet);
				dataSet.setString("PROD_NAME", currentBxiRecord.getField(
						"PROD_NAME").getString());
				dataSet.setString("SPEC_GRP_ID", currentBxiRecord.getField(
						"SPEC_GRP_ID").getString());
				dataSet.setBigDecimal("QTY_DIGIT", currentBxiRecord.getField(
						"QTY_DIGIT").getNumber());
				// 设置特殊信息
				DocProductClassColumnsExtender
						.fillInExtendedColumnValues(docProductClassFormula,
								(StorageDataSet) dataSet, currentBxiRecord);
				// A single-color class sets the color, and a single-edition class sets the
				// edition; multi-value classes leave both for the user.
				BigDecimal colorId = !BoolStr.getBoolean(currentBxiRecord
						.getField("MULTI_COLOR").getString())
						&& !currentBxiRecord.getField("COLOR_ID").isNull() ? currentBxiRecord
						.getField("COLOR_ID").getNumber()
						: null;
				String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
						"MULTI_EDITION").getString())
						&& !currentBxiRecord.getField("EDITION").isNull() ? currentBxiRecord
						.getField("EDITION").getString()
						: null;
				if (colorId != null) {
					dataSet.setBigDecimal("COLOR_ID", colorId);
				}
				if (edition != null) {
					dataSet.setString("EDITION", edition);
				}
			} finally {
				// Cleared in every case so a stale record cannot leak into the next class change.
				currentBxiRecord = null;
			}
		}
	}
	/**
	 * Bulk spec picked by BxiDataSetBlkSpecNumColumnCustomEditListener, consumed by the
	 * BLK_SPEC_NUM validator.
	 */
	private Record selectedRecord = null;
	/**
	 * Class record picked in a dialog or a batch; consumed by the PROD_CLS_CODE validator.
	 */
	private Record currentBxiRecord = null;

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The class picker's first pick goes to currentBxiRecord for the PROD_CLS_CODE
			// validator.
			RecordSet selectRS = ProductClassSelectDialog.select(
					RegulationOrderFrame.this, null, false, false);
			if (selectRS != null) {
				currentBxiRecord = selectRS.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(currentBxiRecord.getField("PROD_CLS_CODE")
						.getString());
				return var;
			}
			return null;
		}
	}
	// Name of the column being recalculated; guards against re-entrant updates
	private String statusCode = null;

	/**
	 * Keeps unit price, discount rate and final price consistent for the PU or SL side named by
	 * the column; writes that re-enter through listeners return at the guard.
	 */
	private void syncPriceFields(Column column) {
		if (statusCode != null) {
			return;
		}
		statusCode = column.getColumnName();
		try {
			DataSet dataSet = column.getDataSet();
			// Unit price or discount changes give final = unit * discount; either one missing
			// clears the final price.
			if (statusCode.equals("PU_UNIT_PRICE")
					|| statusCode.equals("PU_DISC_RATE")) {
				if (dataSet.isNull("PU_UNIT_PRICE")
						|| dataSet.isNull("PU_DISC_RATE")) {
					dataSet.setAssignedNull("PU_FNL_PRICE");
				} else {
					// Example: unit price 100 and discount 0.8 give a final price of 80.
					dataSet
							.setBigDecimal("PU_FNL_PRICE", new BigDecimal(dataSet
									.getBigDecimal("PU_UNIT_PRICE").doubleValue()
									* dataSet.getBigDecimal("PU_DISC_RATE")
											.doubleValue()));
				}
			}
			// Clearing the final price clears unit price and discount as well.
			if (statusCode.equals("PU_FNL_PRICE")) {
				if (dataSet.isNull("PU_FNL_PRICE")) {
					dataSet.setAssignedNull("PU_UNIT_PRICE");
					dataSet.setAssignedNull("PU_DISC_RATE");
				} else if (dataSet.isNull("PU_UNIT_PRICE")
						|| dataSet.getBigDecimal("PU_UNIT_PRICE").doubleValue() == 0.0) {
					// With no usable unit price, the final price becomes the unit price at
					// discount 1: final 80 gives unit 80, rate 1.
					dataSet.setBigDecimal("PU_UNIT_PRICE", dataSet
							.getBigDecimal("PU_FNL_PRICE"));
					dataSet.setBigDecimal("PU_DISC_RATE", new BigDecimal(1));
				} else {
					// Otherwise discount = final / unit: final 80 over unit 100 gives 0.8.
					dataSet.setBigDecimal("PU_DISC_RATE", new BigDecimal(dataSet
							.getBigDecimal("PU_FNL_PRICE").doubleValue()
							/ dataSet.getBigDecimal("PU_UNIT_PRICE").doubleValue()));
				}
			}
			if (statusCode.equals("SL_UNIT_PRICE")
					|| statusCode.equals("SL_DISC_RATE")) {
				if (dataSet.isNull("SL_UNIT_PRICE")
						|| dataSet.isNull("SL_DISC_RATE")) {
					dataSet.setAssignedNull("SL_FNL_PRICE");
				} else {
					dataSet
							.setBigDecimal("SL_FNL_PRICE", new BigDecimal(dataSet
									.getBigDecimal("SL_UNIT_PRICE").doubleValue()
									* dataSet.getBigDecimal("SL_DISC_RATE")
											.doubleValue()));
				}
			}
			if (statusCode.equals("SL_FNL_PRICE")) {
				if (dataSet.isNull("SL_FNL_PRICE")) {
					dataSet.setAssignedNull("SL_UNIT_PRICE");
					dataSet.setAssignedNull("SL_DISC_RATE");
				} else if (dataSet.isNull("SL_UNIT_PRICE")
						|| dataSet.getBigDecimal("SL_UNIT_PRICE").doubleValue() == 0.0) {
					dataSet.setBigDecimal("SL_UNIT_PRICE", dataSet
							.getBigDecimal("SL_FNL_PRICE"));
					dataSet.setBigDecimal("SL_DISC_RATE", new BigDecimal(1));
				} else {
					dataSet.setBigDecimal("SL_DISC_RATE", new BigDecimal(dataSet
							.getBigDecimal("SL_FNL_PRICE").doubleValue()
							/ dataSet.getBigDecimal("SL_UNIT_PRICE").doubleValue()));
				}
			}
		} finally {
			// The guard is released in finally, so an exception cannot leave prices locked.
			statusCode = null;
		}
	}
	/**
	 * Guard for recalculateAmounts, holding the column being recalculated.
	 */
	private String currentColumnName = null;
	/**
	 * Cached domain record of the source unit, keyed by its UNIT_ID.
	 */
	private Record currentRecord = null;
	/**
	 * Cached domain record of the destination unit, keyed by its UNIT_ID.
	 */
	private Record copyRecord = null;
	/**
	 * Source document header from the picker or the last lookup; reused when its number matches.
	 */
	private Record settledRecord = null; // selected source document record
	private String paramCode;
	private String paramName;
	private String paramValue;
	/**
	 * PscType record of the current type, read by setPriceColumns.
	 */
	private Record checkRecord = null;
	/**
	 * RtcType record of the current type, read by setPriceColumns.
	 */
	private Record confirmRecord = null;

	@Override
	protected void showRowStatus() {
		// 主表属性
		if (!rgoTypeChanging) {
			// The type settings are reloaded for the row unless the type validator is mid-change
			// and has already loaded the new type.
			rgoTypeControl.load(masterDataSet.getString("RGO_TYPE"), rgoTypeDataSet);
		}
		// Units are editable only while no source document is set, because the source document
		// supplies them.
		boolean sdocEmpty = masterDataSet.isNull("SRC_DOC_NUM");
		srcUnitNumField.setEnabled(sdocEmpty);
		destPanel.setEnabled(sdocEmpty);  //目的单位
		destButton.setEnabled(sdocEmpty);
		destUnitNumField.setEnabled(sdocEmpty); //目的单位编号
		destUnitNumButton.setEnabled(sdocEmpty);
		destUnitNumPanel.setEnabled(sdocEmpty);

		// Labels of required warehouses are coloured like other required captions.
		netValueLabel.setForeground(rgoTypeControl.tranWarehReqd ? SystemColor.activeCaption : null); // 转移仓库
		batchLabel.setForeground(rgoTypeControl.delivWarehReqd ? SystemColor.activeCaption : null); //发货仓库
		infoLabel.setForeground(rgoTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null); // 收货仓库

		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && rgoTypeControl.bxiEnabledAlt);
		bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && rgoTypeControl.bxiEnabledAlt);

		// fixedUnitPrice locks unit price, discount and final price on both sides for both grids.
		detailDataSet.getColumn("PU_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		detailDataSet.getColumn("PU_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
		detailDataSet.getColumn("PU_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		// Tax rates lock only when both fixedUnitPrice and docTaxRateEditableByUnitPrice are set;
		// tax amounts additionally need DOC_TAX_DIRECTLY_EDITABLE.
		detailDataSet.getColumn("PU_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
		detailDataSet.getColumn("PU_TAX").setEditable((!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice) && changed);
		detailDataSet.getColumn("SL_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		detailDataSet.getColumn("SL_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
		detailDataSet.getColumn("SL_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		detailDataSet.getColumn("SL_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
		detailDataSet.getColumn("SL_TAX").setEditable((!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice) && changed);
		bxiDataSet.getColumn("PU_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("PU_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("PU_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("PU_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);
		bxiDataSet.getColumn("SL_UNIT_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("SL_DISC_RATE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("SL_FNL_PRICE").setEditable(!rgoTypeControl.fixedUnitPrice);
		bxiDataSet.getColumn("SL_TAX_RATE").setEditable(!rgoTypeControl.fixedUnitPrice || !docTaxRateEditableByUnitPrice);

		// The BXI tab is enabled only for BXI orders; leaving it selected on a non-BXI order
		// switches to the detail panel first.
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
			detailPane.setSelectedComponent(detailPanel);
		}
		detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);


		String progress = masterDataSet.getString("PROGRESS"); //单据进度
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")); //暂存
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED")); //取消
		boolean srcUnitInvd = BoolStr.getBoolean(masterDataSet.getString("SRC_UNIT_INVD")); //库存关联标记
		boolean destUnitInvd = BoolStr.getBoolean(masterDataSet.getString("DEST_UNIT_INVD")); //库存关联标记
		boolean prcAutoChk = BoolStr.getBoolean(masterDataSet.getString("PRC_AUTO_CHK")); //自动接受标记
		boolean pucAutoChk = BoolStr.getBoolean(masterDataSet.getString("PUC_AUTO_CHK")); //自动确认标记

		suspendedLabel.setVisible(suspended); //暂存
		cancelledLabel.setVisible(cancelled); //取消

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean reverseTransitEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;

		VariantHolder outPri = new VariantHolder();

		// Workflow actions stay disabled while the row has unsaved changes.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) { //多选
				// With several orders selected, each row is visited with events off and
				// masterLoading set, so the walk is not handled as navigation; the current row is
				// restored in finally.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();
				try {
					confirmEnabled = redoEnabled = checkEnabled = uncheckEnabled = reverseTransitEnabled
							= suspendEnabled = resumeEnabled = true;
					abolishEnabled = true;
					for (int r : listTable.getSelectedRows()) {
						masterDataSet.goToRow(r);
						String prog = masterDataSet.getString("PROGRESS");
						boolean susp = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean cancel = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						boolean srcUnitInvd1 = BoolStr.getBoolean(masterDataSet.getString("SRC_UNIT_INVD"));
						boolean destUnitInvd1 = BoolStr.getBoolean(masterDataSet.getString("DEST_UNIT_INVD"));
						boolean prcAutoChk1 = BoolStr.getBoolean(masterDataSet.getString("PRC_AUTO_CHK"));
						boolean pucAutoChk1 = BoolStr.getBoolean(masterDataSet.getString("PUC_AUTO_CHK"));
						// Confirm, redo, check and resume are ANDed across the selection, so one
						// row in the wrong state disables them; privileges are checked against
						// each row's own units.
						confirmEnabled = confirmEnabled && prog.equals("PG") && !susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_CONFIRM", outPri);
						redoEnabled = redoEnabled && prog.equals("CN") && !susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_REDO", outPri);
						checkEnabled = checkEnabled && prog.equals("CN") && !susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_CHECK", outPri);
						uncheckEnabled = (prog.equals("TK") || (!srcUnitInvd1 || prcAutoChk1)
								&& prog.equals("DK") || (!destUnitInvd1 || pucAutoChk1)
								&& prog.equals("RK") || prog.equals("CK")) && !susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_UNCHECK", outPri);
						reverseTransitEnabled = (prog.equals("TR") || prog.equals("TD")) && !susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_REVERSE_TRANSIT", outPri);
						suspendEnabled = !susp && !cancel && (destUnitInvd1 && !prog.equals("RD")
								|| !destUnitInvd1 || prog.equals("DD"))
								&& validateUnitPrivilege("REGULATION_ORDER_SUSPEND", outPri);
						resumeEnabled = resumeEnabled && susp && !cancel
								&& validateUnitPrivilege("REGULATION_ORDER_RESUME", outPri);
						abolishEnabled = !susp && !cancel && (prog.equals("PG") || prog.equals("CN")
								|| prog.equals("TK") || prog.equals("DK") || prog.equals("RK") || prog.equals("CK"))
								&& validateUnitPrivilege("REGULATION_ORDER_ABOLISH", outPri);
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else { //一选
				// Confirm needs progress PG, redo and check need CN, each on an active order the
				// user may act on.
				confirmEnabled = progress.equals("PG") && !suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_CONFIRM", outPri);
				redoEnabled = progress.equals("CN") && !suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_REDO", outPri);
				checkEnabled = progress.equals("CN") && !suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_CHECK", outPri);
				// Uncheck is allowed at TK, CK, at DK when the source side has no inventory link
				// or auto-accepts, and at RK when the destination side has no inventory link or
				// auto-confirms.
				uncheckEnabled = (progress.equals("TK")
						|| (!srcUnitInvd || prcAutoChk) && progress.equals("DK")
						|| (!destUnitInvd || pucAutoChk) && progress.equals("RK") || progress.equals("CK"))
						&& !suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_UNCHECK", outPri);
				reverseTransitEnabled = (progress.equals("TR") || progress.equals("TD")) && !suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_REVERSE_TRANSIT", outPri);
				// Suspend is blocked only for an inventory-linked destination at progress RD; any
				// other active order qualifies.
				suspendEnabled = !suspended && !cancelled
						&& (destUnitInvd && !progress.equals("RD") || !destUnitInvd || progress.equals("DD"))
						&& validateUnitPrivilege("REGULATION_ORDER_SUSPEND", outPri);
				resumeEnabled = suspended && !cancelled
						&& validateUnitPrivilege("REGULATION_ORDER_RESUME", outPri);
				// Abolish is allowed for active orders from PG through CK.
				abolishEnabled = !suspended && !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress.equals("TK")
						|| progress.equals("DK") || progress.equals("RK") || progress.equals("CK"))
						&& validateUnitPrivilege("REGULATION_ORDER_ABOLISH", outPri);
			}
		}

		/**
		 * 操作栏中所有按钮的状态在这里
		 */
		confirmAction.setEnabled(!confirmEnabled);
		confirmAction.setEnabled((confirmEnabled));
		redoAction.setEnabled(!redoEnabled);
		redoAction.setEnabled(redoEnabled);
		checkAction.setEnabled(!checkEnabled);
		checkAction.setEnabled(checkEnabled);
		uncheckAction.setEnabled(!uncheckEnabled);
		uncheckAction.setEnabled(uncheckEnabled);
		reverseTransitAction.setEnabled(!reverseTransitEnabled);
		reverseTransitAction.setEnabled(reverseTransitEnabled);
		suspendAction.setEnabled(!suspendEnabled);
		suspendAction.setEnabled(suspendEnabled);
		resumeAction.setEnabled(!resumeEnabled);
		resumeAction.setEnabled(resumeEnabled);
		abolishAction.setEnabled(!abolishEnabled);
		abolishAction.setEnabled(abolishEnabled);
	}
	// action

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private class MasterDataSetDestUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * After a destination unit change the unit scope of visible panels is refreshed and the
		 * row status redrawn.
		 */
		public void changed(DataSet dataSet,
				Column column, Variant newValue) {
			if (pssInfoPanel.isVisible()
					|| productInputPanel.isVisible()) {
				syncUnitScope();
			}
			showRowStatus();
		}

		public void validate(DataSet dataSet, Column column,
				Variant newValue) {
			// If lines exist and the user declines to clear them, the old number is put back and
			// nothing changes.
			if (!confirmClearDetail(DataModel.getDefault().getCaption(
					"DEST_UNIT.DEST_UNIT_NUM"))) {
				newValue.setString(dataSet.getString("DEST_UNIT_NUM"));
			} else if (newValue.getString().length() == 0) {
				// An empty number clears the destination id and name.
				newValue.setNull(1);
				dataSet.setAssignedNull("DEST_UNIT_ID");
				dataSet.setAssignedNull("DEST_UNIT_NAME");
			} else {
				// A typed number is resolved through SysUnitHelper among VE units under the owner,
				// unless destUnitRecord from the picker already matches.
				if (destUnitRecord == null
						|| !destUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorCode = new VariantHolder();
					try {
						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("UNIT_ID"), newValue.toString(),
								"VE", true, RegulationOrderFrame.this, result,
								errorCode)) {
							throw new Exception((String) errorCode.value);
						} else {
							destUnitRecord = ((RecordSet) result.value)
									.getRecord(0);
							newValue.setString(destUnitRecord.getField(
									"UNIT_NUM").getString());
						}
					} catch (Exception e) {
						// Lookup failures become DataAwareException pointing at destUnitNumField.
						throw new DataAwareException(1004,
								e.getMessage(), column, destUnitNumField);
					}
				}
				dataSet.setBigDecimal("DEST_UNIT_ID", destUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("DEST_UNIT_NAME", destUnitRecord.getField(
						"UNIT_NAME").getString());
				// The pick is consumed once; the next change looks up again.
				destUnitRecord = null;

				// Clear warehouse
				dataSet.setAssignedNull("RCV_WAREH_ID");
				// A new destination invalidates the receiving warehouse, so it is cleared.
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				// The destination's domain record is refreshed into copyRecord, which
				// RgoTypeControl.load uses to decide whether a receiving warehouse is required.
				if (copyRecord == null
						|| copyRecord.getField("UNIT_ID").getNumber().compareTo(
								dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorCode = new VariantHolder();
					SysDomain sd = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);
					try {
						if (sd.get(
								dataSet.getBigDecimal("DEST_UNIT_ID"),
								result, errorCode)) {
							copyRecord = ((RecordSet) result.value).getRecord(0);
						} else {
							copyRecord = null;
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, null);
					}
				}
			}
		}
	}

	private class MasterDataSetDestUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				Column column) {
			RecordSet result;
			// The unit picker lists VE units of the owner unit, limited by REGULATION_ORDER_VIEW;
			// the pick goes to destUnitRecord for the validator.
			if ((result = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this, dataSet.getBigDecimal("UNIT_ID"),
					"VE", null, false, true, "REGULATION_ORDER_VIEW")) != null) {
				destUnitRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(destUnitRecord.getField("UNIT_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private void runAction(final Action action) {
		// Selected rows and current row
		final int[] selectedRows = listTable.getSelectedRows();
		// The current row is remembered by internal id, which stays valid after reloads change
		// positions.
		final long currentRow = masterDataSet.getInternalRow();
		// rowKeys is non-null only for a multi-selection and later holds each selected row's
		// internal id.
		final long[] rowKeys = selectedRows.length > 1 ?
				new long[selectedRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			/*
			 * (non-Javadoc)
			 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
			 */
			public Object work() throws Throwable {
				// Lookup method
				String methodName = "";

				// The action's class selects the RegulationOrder method; the empty-name default
				// would make getMethod fail for any other action.
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof ReverseTransitAction)
					methodName = "reverseTransit";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";

				// Every workflow method takes the order key, an entity holder and an error holder
				// and returns a Boolean.
				Method method = RegulationOrder.class.getMethod(methodName,
						new Class[] { Object.class,
								VariantHolder.class,
								VariantHolder.class });

				// Call method
				VariantHolder errorHolder = new VariantHolder();
				VariantHolder entityHolder = new VariantHolder();

				// A fresh RegulationOrder stub is made over the default consumer's session for
				// each run.
				RegulationOrder regulationOrder =
					new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
							RegulationOrder.class);

				if (rowKeys != null) {
					// To-Multiple-Selected
					boolean oldMasterLoading = masterLoading;

					// Rows are walked with events off and masterLoading set, as in showRowStatus,
					// so moving across the selection is not handled as navigation.
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] results = new Object[rowKeys.length];

					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// Go to the selected row
							masterDataSet.goToRow(selectedRows[i]);

							// Save a copy of master's internal row key
							rowKeys[i] = masterDataSet.getInternalRow();

							// Get Master row
							TransientRecordSet[] recordSets = new TransientRecordSet[3];
							recordSets[0] = new TransientRecordSet();
							entityHolder.value = recordSets;

							// A false result stops the loop with the server's message; rows
							// already processed keep their server-side change.
							if (!((Boolean)method.invoke(regulationOrder, new Object[] {
									buildKey(),
									entityHolder,
									errorHolder })).booleanValue()) {
								throw new RemoteException((String)errorHolder.value);
							}

							// Each row's reloaded entity record sets are kept in results at the
							// same index as rowKeys.
							results[i] = entityHolder.value;
						}
					} finally {
						// Restore master's current row
						masterDataSet.goToInternalRow(currentRow);

						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					// For a multi-selection the hook receives an Object[] of record-set arrays;
					// otherwise a single array.
					return results;
				} else {
					// A three-slot array with only the first, header, slot prepared receives the
					// reloaded entity.
					TransientRecordSet[] recordSets = new TransientRecordSet[3];
					recordSets[0] = new TransientRecordSet();
					entityHolder.value = recordSets;

					if (!((Boolean)method.invoke(regulationOrder, new Object[] {
							buildKey(),
							entityHolder,
							errorHolder })).booleanValue()) {
						throw new RemoteException((String)errorHolder.value);
					}

					return entityHolder.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			/*
			 * (non-Javadoc)
			 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
			 */
			public void hook(Object result) {
				// The hook removes itself so it runs once for this action.
				worker.setHook(null);

				if (rowKeys != null) {
					// Restore to-Multiple-Selected rows
					boolean oldMasterLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							// Each result is loaded into the row it came from, found by its saved
							// internal id.
							masterDataSet.goToInternalRow(rowKeys[i]);
							loadEntity((RecordSet[])((Object[])result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(currentRow);
						masterLoading = oldMasterLoading;

						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Load row
					loadEntity((RecordSet[])result);
				}

				// After reloading, showStatus recomputes which actions apply to the new state.
				showStatus();
			}
		});

		worker.start();
	}

	private boolean confirmClearDetail(String columnName) {
		// With no lines of either kind nothing needs clearing, so the change proceeds without
		// asking.
		if (detailDataSet.getRowCount() <= 0 && bxiDataSet.getRowCount() <= 0) {
			return true;
		}

		// Any dialog result other than 0 keeps the lines and tells the caller to restore the old
		// value.
		if (JOptionPane.showConfirmDialog(this,
				MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
						columnName),
				getTitle(),
				0,
				3) != 0) {
			return false;
		}

		try {
			// Lines of both kinds are deleted with clearingDetail set, so validateMaster is
			// skipped during the deletes; the flag is reset in finally.
			clearingDetail = true;
			detailDataSet.deleteAllRows();
			bxiDataSet.deleteAllRows();
		} finally {
			clearingDetail = false;
		}

		return true;
	}

	/**
	 * Recomputes value, tax and market value on the PU and SL sides from QTY, prices and rates,
	 * but only for outputs that depend on the changed column.
	 */
	private void recalculateAmounts(Column column) {
		// Reentering(by Keys) ?
		if (currentColumnName != null) {
			return;
		}

		// Despite its name, the local masterDataSet is the data set owning the changed column,
		// detailDataSet or bxiDataSet.
		DataSet masterDataSet = column.getDataSet();

		// Empty QTY ?
		if (masterDataSet.isNull("QTY")) {
			// Without a quantity no amount can be derived, so all six are cleared.
			masterDataSet.setAssignedNull("PU_VAL");
			masterDataSet.setAssignedNull("PU_TAX");
			masterDataSet.setAssignedNull("PU_MKV");
			masterDataSet.setAssignedNull("SL_VAL");
			masterDataSet.setAssignedNull("SL_TAX");
			masterDataSet.setAssignedNull("SL_MKV");

			return;
		}

		try {
			// The column name is the re-entry guard: writes below that trigger other listeners
			// return at once.
			currentColumnName = column.getColumnName();

			if (currentColumnName.equals("QTY") ||
					currentColumnName.equals("PU_FNL_PRICE")) {

				// PU_VAL = PU_FNL_PRICE * QTY: 11.3 * 10 gives 113.
				if (masterDataSet.isNull("PU_FNL_PRICE"))
					masterDataSet.setAssignedNull("PU_VAL");
				else
					masterDataSet.setBigDecimal("PU_VAL",
						new BigDecimal(masterDataSet.getBigDecimal("PU_FNL_PRICE").doubleValue() *
								masterDataSet.getBigDecimal("QTY").doubleValue()));
			}

			if ((currentColumnName.equals("QTY") ||
						currentColumnName.equals("PU_TAX_RATE") ||
						currentColumnName.equals("PU_FNL_PRICE"))) {

				// Tax is taken out of a tax-inclusive value: PU_VAL 113 at rate 0.13 gives 113 /
				// 1.13 * 0.13 = 13.
				if (masterDataSet.isNull("PU_TAX_RATE") ||
						masterDataSet.isNull("PU_FNL_PRICE"))
					masterDataSet.setAssignedNull("PU_TAX");
				else
					masterDataSet.setBigDecimal("PU_TAX",
						new BigDecimal(masterDataSet.getBigDecimal("PU_VAL").
								doubleValue() / (1.0d + masterDataSet.getBigDecimal("PU_TAX_RATE").
									doubleValue()) *
										masterDataSet.getBigDecimal("PU_TAX_RATE").
											doubleValue()));
			}

			// A directly edited tax is turned back into a rate: tax 13 on value 113 gives 13 /
			// (113 - 13) = 0.13.
			if (currentColumnName.equals("PU_TAX")) {
				masterDataSet.setBigDecimal("PU_TAX_RATE",
						new BigDecimal(masterDataSet.getBigDecimal("PU_TAX").doubleValue() /
								masterDataSet.getBigDecimal("PU_VAL").
									subtract(masterDataSet.getBigDecimal("PU_TAX")).doubleValue()));
			}

			// Market value is market unit price times quantity.
			if (currentColumnName.equals("QTY") ||
					currentColumnName.equals("PU_MK_UNIT_PRICE")) {

				if (masterDataSet.isNull("PU_MK_UNIT_PRICE"))
					masterDataSet.setAssignedNull("PU_MKV");
				else
					masterDataSet.setBigDecimal("PU_MKV",
						new BigDecimal(masterDataSet.getBigDecimal("PU_MK_UNIT_PRICE").doubleValue() *
								masterDataSet.getBigDecimal("QTY").doubleValue()));
			}

			// The sales side repeats the same formulas on the SL columns.
			if (currentColumnName.equals("QTY") ||
					currentColumnName.equals("SL_FNL_PRICE")) {

				if (masterDataSet.isNull("SL_FNL_PRICE"))
					masterDataSet.setAssignedNull("SL_VAL");
				else
					masterDataSet.setBigDecimal("SL_VAL",
						new BigDecimal(masterDataSet.getBigDecimal("SL_FNL_PRICE").doubleValue() *
								masterDataSet.getBigDecimal("QTY").doubleValue()));
			}

			if ((currentColumnName.equals("QTY") ||
					currentColumnName.equals("SL_TAX_RATE") ||
					currentColumnName.equals("SL_FNL_PRICE"))) {

				if (masterDataSet.isNull("SL_TAX_RATE") ||
						masterDataSet.isNull("SL_FNL_PRICE"))
					masterDataSet.setAssignedNull("SL_TAX");
				else
					masterDataSet.setBigDecimal("SL_TAX",
						new BigDecimal(masterDataSet.getBigDecimal("SL_VAL").doubleValue() /
								(1.0d + masterDataSet.getBigDecimal("SL_TAX_RATE").doubleValue()) *
								masterDataSet.getBigDecimal("SL_TAX_RATE").doubleValue()));
			}

			// A directly edited SL_TAX becomes a rate by the same formula.
			if (currentColumnName.equals("SL_TAX")) {
				masterDataSet.setBigDecimal("SL_TAX_RATE",
						new BigDecimal(masterDataSet.getBigDecimal("SL_TAX").doubleValue() /
								masterDataSet.getBigDecimal("SL_VAL").subtract(
										masterDataSet.getBigDecimal("SL_TAX")).doubleValue()));
			}

			if (currentColumnName.equals("QTY") ||
					currentColumnName.equals("SL_MK_UNIT_PRICE")) {

				if (masterDataSet.isNull("SL_MK_UNIT_PRICE"))
					masterDataSet.setAssignedNull("SL_MKV");
				else
					masterDataSet.setBigDecimal("SL_MKV",
						new BigDecimal(masterDataSet.getBigDecimal("SL_MK_UNIT_PRICE").doubleValue() *
								masterDataSet.getBigDecimal("QTY").doubleValue()));
			}
		} finally {
			// Released in finally so later edits recalculate even after an exception.
			currentColumnName = null;
		}
	}

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private ReverseTransitAction reverseTransitAction = new ReverseTransitAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private class MasterDataSetSrcUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet d, Column c, Variant v) {
			// The scope of visible info and input panels follows the source unit.
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}

			showRowStatus();
		}

		@Override
		public void validate(DataSet d, Column c, Variant v) {
			// If lines exist and the user declines to clear them, the old number is restored.
			if (!confirmClearDetail(DataModel.getDefault().getCaption(
					"SRC_UNIT.SRC_UNIT_NUM"))) {
				v.setString(d.getString("SRC_UNIT_NUM"));

				return;
			}

			// An empty number clears the source id and name.
			if (v.getString().length() == 0) {
				v.setNull(1);

				d.setAssignedNull("SRC_UNIT_ID");
				d.setAssignedNull("SRC_UNIT_NAME");
			} else {
				// A typed number is resolved among VE units under the owner, unless draftRecord
				// from the picker already matches.
				if (draftRecord == null
						|| !draftRecord.getField("UNIT_NUM").getString().equals(
								v.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder msg = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								d.getBigDecimal("UNIT_ID"), v.toString(),
								"VE", true, RegulationOrderFrame.this,
								recordSet, msg)) {
							throw new Exception((String) msg.value);
						} else {
							draftRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
							v.setString(draftRecord.getField("UNIT_NUM")
									.getString());
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), c,
								srcUnitNumField);
					}
				}

				d.setBigDecimal("SRC_UNIT_ID", draftRecord.getField("UNIT_ID")
						.getNumber());
				d.setString("SRC_UNIT_NAME", draftRecord
						.getField("UNIT_NAME").getString());

				// draftRecord is consumed here; the next change looks up again.
				draftRecord = null;

				// A new source unit invalidates the delivering warehouse.
				d.setAssignedNull("DELIV_WAREH_ID");
				d.setAssignedNull("DELIV_WAREH_NUM");
				d.setAssignedNull("DELIV_WAREH_NAME");

				// The source unit's domain record is refreshed into currentRecord, which
				// RgoTypeControl.load uses to decide whether a delivering warehouse is required.
				if (currentRecord == null
						|| currentRecord.getField("UNIT_ID").getNumber()
								.compareTo(d.getBigDecimal("SRC_UNIT_ID")) != 0) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder msg = new VariantHolder();
					SysDomain sysDomain = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);

					try {
						if (sysDomain.get(d.getBigDecimal("SRC_UNIT_ID"),
								recordSet, msg)) {
							currentRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
						} else {
							currentRecord = null;
						}
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), c, null);
					}
				}
			}
		}
	}

	private class MasterDataSetSrcUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet d, Column c) {
			// The source unit picker matches the destination picker: VE units of the owner,
			// limited by REGULATION_ORDER_VIEW.
			RecordSet selected = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this, d.getBigDecimal("UNIT_ID"),
					"VE", null, false, true, "REGULATION_ORDER_VIEW");

			if (selected != null) {
				draftRecord = selected.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(draftRecord.getField("UNIT_NUM").getString());

				return v;
			}

			return null;
		}
	}

	private class MasterDataSetTranWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet d, Column c, Variant v) {
			// An empty number clears the transfer warehouse.
			if (v.getString().length() == 0) {
				v.setNull(1);

				d.setAssignedNull("TRAN_WAREH_ID");
				d.setAssignedNull("TRAN_WAREH_NAME");
			} else if (v.getString().equals("*")) {
				return;
			} else {
				// Other numbers are resolved among the owner's WH units, unless hdrRecord from the
				// picker matches.
				if (hdrRecord == null
						|| !hdrRecord.getField("UNIT_NUM").getString().equals(
								v.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					VariantHolder msg = new VariantHolder();

					try {
						if (!SysUnitHelper
								.get(ownerId, v.toString(), "WH", true,
										RegulationOrderFrame.this, recordSet,
										msg)) {
							throw new Exception((String) msg.value);
						} else {
							hdrRecord = ((RecordSet) recordSet.value)
									.getRecord(0);
							v.setString(hdrRecord.getField("UNIT_NUM")
									.getString());
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), c,
								tranWarehNumField);
					}
				}

				d.setBigDecimal("TRAN_WAREH_ID", hdrRecord.getField("UNIT_ID")
						.getNumber());
				d.setString("TRAN_WAREH_NAME", hdrRecord
						.getField("UNIT_NAME").getString());

				// hdrRecord is consumed once.
				hdrRecord = null;
			}
		}
	}

	private class MasterDataSetTranWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet d, Column c) {
			// The transfer warehouse picker lists WH units of ownerId.
			RecordSet selected = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this, ownerId, "WH", null, false, true);

			if (selected != null) {
				hdrRecord = selected.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(hdrRecord.getField("UNIT_NUM").getString());

				return v;
			}

			return null;
		}
	}

	private AbolishAction abolishAction = new AbolishAction();

	//~ Methods ----------------------------------------------------------------

	/**
	 * 保存前将装箱明细合并到明细数据集
	 *
	 * @return boolean
	 */
	protected boolean beforeSave() {
		// Box lines are the source of detail lines for BXI orders, so the detail set is rebuilt
		// from them before saving.
		if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {
			boolean bxiEnabled = true;

			// When the master row's status has that bit set, the original row is read to learn
			// whether BXI was enabled before this edit.
			if ((this.masterDataSet.getStatus() & 2) != 0) {
				DataRow oldMasterRow = new DataRow(this.masterDataSet);

				this.masterDataSet.getOriginalRow(this.masterDataSet, oldMasterRow);
				bxiEnabled = BoolStr.getBoolean(oldMasterRow.getString("BXI_ENABLED"));
			}

			// If BXI was already on, the detail set is reset to its loaded state; if it was just
			// switched on, every detail row is deleted.
			if (bxiEnabled) {
				this.detailDataSet.reset();
			} else {
				this.detailDataSet.deleteAllRows();
			}

			// The box delta is merged into detailDataSet keyed by class, color, spec and edition,
			// with QTY and BOX as the quantity inputs and PROD_ID and PROD_CODE filled on the
			// target.
			DataSetHelper.mergeTdDeltaToDataSet(this.bxiDataSet, new String[] {
																					"QTY"
					}, new String[] {
																					"BOX"
					}, this.detailDataSet,
					new String[] {
																					"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"
					},
					new String[] {
																					"PROD_ID", "PROD_CODE"
					}, new String[] {
																					"QTY"
					});
		}

		// Returning true lets the save continue.
		return true;
	}

	@Override
	protected void afterNavigate() {
		super.afterNavigate();

		// After navigation the visible panels' unit scope follows the new order's units.
		if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
			syncUnitScope();
		}
	}

	protected void prepareConditions() {
		// Adds pickers to the search conditions for unit, warehouse, fiscal unit and person
		// numbers.
		ConditionItemsHelper.bindPicker(this.conditionItems,
																		new String[] {
																		"FSCL_UNIT_CODE", "SRC_UNIT_NUM", "SRC_FSCL_UNIT_CODE",
																		"DELIV_WAREH_NUM", "DEST_UNIT_NUM", "DEST_FSCL_UNIT_CODE",
																		"RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM"
																	},
																		new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
															VariantHolder<Object> value) {
						Object pickedValue = null;
						String conditionItemName = conditionItem.name;

						if (conditionItemName.equals("SRC_UNIT_NUM")
								|| conditionItemName.equals("DELIV_WAREH_NUM")
								|| conditionItemName.equals("RCV_WAREH_NUM")
								|| conditionItemName.equals("DEST_UNIT_NUM")) {
							// Source and destination units pick among VE and unrestricted types,
							// warehouses among WH units, all under ownerId.
							String entityType = "VE";

							if (conditionItemName.equals("DELIV_WAREH_NUM")
									|| conditionItemName.equals("RCV_WAREH_NUM")) {
								entityType = "WH";
							} else if (conditionItemName.equals("DEST_UNIT_NUM")) {
								entityType = null;
							}

							RecordSet sysOwnerUnits;
							sysOwnerUnits = SysOwnerUnitSelectDialog.select(RegulationOrderFrame.this,
																															ownerId, entityType, null, true,
																															true);

							if (sysOwnerUnits != null) {
								final int sysOwnerUnitCount = sysOwnerUnits.recordCount();

								// Several picks give a String[] of numbers for an IN-style
								// condition; a single pick gives one String.
								if (sysOwnerUnitCount > 1) {
									String[] ss = new String[sysOwnerUnitCount];

									for (int i = 0; i < ss.length; i++) {
										ss[i] = sysOwnerUnits.getRecord(i).getField("UNIT_NUM")
												.getString();
									}

									pickedValue = ss;
								} else {
									pickedValue = sysOwnerUnits.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (conditionItemName.equals("FSCL_UNIT_CODE")
											 || conditionItemName.equals("SRC_FSCL_UNIT_CODE")
											 || conditionItemName.equals("DEST_FSCL_UNIT_CODE")) {
							// Fiscal unit conditions pick from all of the owner's units and use
							// UNIT_CODE instead of UNIT_NUM.
							RecordSet sysOwnerUnits;

							if ((sysOwnerUnits = SysOwnerUnitSelectDialog.select(RegulationOrderFrame.this,
										 ownerId, null, null, true, true)) != null) {
								final int sysOwnerUnitCount = sysOwnerUnits.recordCount();

								if (sysOwnerUnitCount > 1) {
									String[] ss = new String[sysOwnerUnitCount];

									for (int i = 0; i < ss.length; i++) {
										ss[i] = sysOwnerUnits.getRecord(i).getField("UNIT_CODE")
												.getString();
									}

									pickedValue = ss;
								} else {
									pickedValue = sysOwnerUnits.getRecord(0).getField("UNIT_CODE")
											.getString();
								}
							}
						} else if (conditionItemName.equals("OPR_NUM")
											 || conditionItemName.equals("CHKR_NUM")) {
							// Operator and checker conditions pick US personnel and use PRSNL_NUM.
							RecordSet sysOwnerPersonnels;
							sysOwnerPersonnels = SysOwnerPersonnelSelectDialog.select(RegulationOrderFrame.this,
																																				ownerId, "US", null, true,
																																				true);

							if (sysOwnerPersonnels != null) {
								final int sysOwnerUnitCount = sysOwnerPersonnels.recordCount();

								if (sysOwnerUnitCount > 1) {
									String[] ss = new String[sysOwnerUnitCount];

									for (int i = 0; i < ss.length; i++) {
										ss[i] = sysOwnerPersonnels.getRecord(i).getField("PRSNL_NUM")
												.getString();
									}

									pickedValue = ss;
								} else {
									pickedValue = sysOwnerPersonnels.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}
						}

						// A cancelled picker leaves the condition value untouched and returns
						// false.
						if (pickedValue != null) {
							value.value = pickedValue;
						}

						return (pickedValue != null);
					}
				});
	}

	private SrcDocGenerateAction srcDocGenerateAction = new SrcDocGenerateAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();
	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction bxiClearAction = new BxiClearAction();

	private class DetailDataSetSlUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			syncPriceFields(column);
		}
	}

	private class DetailDataSetSlTaxRateColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// A sales tax rate change recomputes SL_TAX from SL_VAL.
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlTaxColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalculateAmounts(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
			// An emptied sales tax becomes zero when value and rate are present; a tax reaching
			// the value's size becomes half the value, so SL_VAL 200 with 250 typed gives 100.
			if (newValue.isNull()) {
				if (!dataSet.isNull("SL_VAL") && !dataSet.isNull("SL_TAX_RATE")) {
					newValue.setBigDecimal(BigDecimal.ZERO);
				}
			} else {
				if (newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("SL_VAL").abs()) >= 0) {
					newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("SL_VAL").doubleValue() / 2));
				}
			}
		}
	}

	private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Switching BXI on deletes plain detail lines, switching it off deletes box lines, so
			// only one kind exists.
			if (BoolStr.getBoolean(newValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}
			// Turning BXI on while the detail panel is shown moves to the BXI tab.
			if (BoolStr.getBoolean(newValue.getString()) && detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}
			showRowStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements NavigationListener {
		@Override
		public void navigated(NavigationEvent event) {
			// In the spread view each navigation sends the row's class, color and edition to the
			// info panel.
			if (byClassCheck.isSelected()) {
				sendProductEvent();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		@Override
		public void validate(TdDataSet tdDataSet, ReadWriteRow newRow) {
			// Without a class or spec the spread cell has no product, so PROD_CODE is cleared.
			if (newRow.getString("PROD_CLS_CODE").length() == 0 || newRow.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				// Otherwise the product is resolved from class, color, "#" plus spec number, and
				// edition; failure becomes a DataSetException with the server message.
				VariantHolder productsRS = new VariantHolder();
				productsRS.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					if (!ProductHelper.getByNumber(new Object[] { newRow.getString("PROD_CLS_CODE"), newRow.getString("COLOR_CODE"), "#" + newRow.getString("SPEC_NUM"), newRow.getString("EDITION") }, false, null, productsRS, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					// productRecord is set before PROD_CODE is written, so the PROD_CODE validator
					// uses it instead of looking up again.
					productRecord = ((RecordSet) productsRS.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The row being edited is posted first; if that fails the check box is set back
				// and the error reported, so the view does not switch with a broken row.
				detailTable.getDataSet().post();
			} catch (DataSetException dse) {
				byClassCheck.setSelected(!byClassCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, dse));
				} else {
					throw dse;
				}
				return;
			}
			// Spreading wraps detailDataSet in bxiSelectionDataSet and registers the pair in
			// detailTdDataSets; unspreading detaches it and removes the entry.
			if (byClassCheck.isSelected()) {
				bxiSelectionDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(bxiSelectionDataSet);
				detailTdDataSets.put(detailDataSet, bxiSelectionDataSet);
			} else {
				bxiSelectionDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			// The info panel shows detail only in the spread view.
			pssInfoPanel.setDetailVisible(byClassCheck.isSelected());
			// Going to the current row again refreshes the bound components before
			// showDetailStatus recomputes actions.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A pending detail edit is posted before the import starts adding rows.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// holder.object is a control code shared with the processing dialog: 0 while running;
			// after a failure the thread waits for 2 (retry the record), 3 (skip it) or any other
			// value (stop).
			final ObjectHolder holder = new ObjectHolder();
			holder.object = new Integer(0);

			final ProcessingDialog dialog = new ProcessingDialog();

			// The device read runs on its own thread; every data set change goes through
			// invokeAndWait so the Swing-bound data sets change only on the event thread.
			Thread importThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String errorMessage = null;

					try {
						// 文件名
						String local = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();

						// 结构化
						InputStream is = null;
						is = ResourceLocater.loadStream(cachedProdCode + ".format");
						// The format description is loaded as a resource and applied to the
						// uploaded file; FormattedData.getData yields one record per scanned line.
						FormattedData fd = new FormattedData(is);
						is.close();
						FileInputStream in = new FileInputStream(local);
						fd.load(in);
						in.close();
						RecordSet recordSet = fd.getData();

						VariantHolder errorMessageHolder = new VariantHolder();
						final VariantHolder productsRSHolder = new VariantHolder();
						productsRSHolder.value = new TransientRecordSet();
						Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
						final VariantHolder boxRSsHolder = new VariantHolder();
						// Box lookups fill a three-slot holder, and only slot 1, the box contents,
						// is prepared and read.
						boxRSsHolder.value = new TransientRecordSet[3];
						((RecordSet[]) boxRSsHolder.value)[1] = new TransientRecordSet();
						// Lookup key over PROD_CODE for finding an existing detail line.
						final DataRow lookupKey = new DataRow(detailDataSet, "PROD_CODE");

						// postedCount counts the products of the current input record already
						// posted, so a retry resumes after them instead of adding them twice.
						final int[] postedCount = new int[1];
						// The loop also stops when holder.object leaves 0 from outside.
						for (int i = 0; i < recordSet.recordCount() && ((Integer) holder.object).intValue() == 0; i++) {
							final ObjectHolder rowOK = new ObjectHolder();
							rowOK.object = true;

							final Record record = recordSet.getRecord(i);
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									try {
										String prodCode = record.getField("PROD_CODE").getString();
										BigDecimal qty = record.getField("QTY").getNumber();
										RecordSet productRS = null;
										boolean isBox = false;
										// A code matching boxCodePattern that Box.get finds is
										// expanded into its contents; anything else is looked up
										// as a single product.
										if (boxCodePattern.matcher(prodCode).matches() && box.get(prodCode, boxRSsHolder, errorMessageHolder)) {
											productRS = ((RecordSet[]) boxRSsHolder.value)[1];
											isBox = true;
										} else {
											if (!ProductHelper.getByNumber(prodCode, false, null, productsRSHolder, errorMessageHolder)) {
												throw new Exception((String) errorMessageHolder.value);
											}
											productRS = (RecordSet) productsRSHolder.value;
										}

										for (int j = postedCount[0]; j < productRS.recordCount(); j++) {
											Record productInfoRcd = productRS.getRecord(j);
											prodCode = productInfoRcd.getField("PROD_CODE").getString();
											lookupKey.setString("PROD_CODE", prodCode);
											// An existing line gets the quantity added; otherwise
											// a new priced line is inserted.
											if (detailDataSet.locate(lookupKey, 32)) {
												detailDataSet.editRow();
												// For a box, each content quantity is multiplied by
												// the scanned count: 6 per box scanned twice adds
												// 12.
												detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").add(isBox ? productInfoRcd.getField("QTY").getNumber().multiply(qty) : qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString("PROD_CODE", prodCode);
												setPriceColumns(detailDataSet);
												detailDataSet.setBigDecimal("QTY", isBox ? productInfoRcd.getField("QTY").getNumber().multiply(qty) : qty);
											}
											detailDataSet.post();
											postedCount[0]++;
										}
									} catch (Exception e) {
										// On failure the unposted row is cancelled and the message
										// passed to the dialog, which then waits for a decision.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										rowOK.object = false;
									}
								}
							});
							// A successful record resets postedCount for the next record.
							if ((Boolean) rowOK.object) {
								postedCount[0] = 0;
								continue;
							}

							// The worker blocks on holder until the dialog side changes the code
							// and notifies it.
							synchronized (holder) {
								while (((Integer) holder.object).intValue() == 0) {
									try {
										holder.wait();
									} catch (InterruptedException ie) {
										break;
									}
								}

								// Code 2 retries the same record by stepping i back, keeping
								// postedCount.
								if (((Integer) holder.object).intValue() == 2) {
									holder.object = new Integer(0);
									// Retry the same record
									i--;
									continue;
								} else if (((Integer) holder.object).intValue() == 3) {
									// Code 3 skips the failed record and starts the next one from
									// its first product.
									holder.object = new Integer(0);
									postedCount[0] = 0;
								} else {
									// Any other code becomes 4 and ends the import.
									holder.object = new Integer(4);
									break;
								}
							}
						}
					} catch (Exception e) {
						// Errors other than interruption are formatted and shown after the dialog
						// closes.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}

					try {
						// Closing the dialog and refreshing the current row happen on the event
						// thread; failures there are ignored.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								dialog.close();
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (errorMessage != null) {
						final String message = errorMessage;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(RegulationOrderFrame.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			// The dialog starts the import thread and shares holder with it.
			dialog.start(RegulationOrderFrame.this, holder, resources.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), importThread);
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// A delivering warehouse needs a source unit; without one the user is told and nothing
			// is picked.
			BigDecimal srcUnitId = dataSet.getBigDecimal("SRC_UNIT_ID");
			if (srcUnitId == null || srcUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
				delivWarehNumField.requestFocusInWindow();
				return null;
			}
			boolean show_work_inv_create = false;
			// With DELIVER-based privileges the picker also checks the add or modify privilege
			// matching whether the row is new.
			if (dataPrivilegeField.equals("DELIVER") || dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
				show_work_inv_create = true;
			}
			RecordSet resultRS = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this,
					srcUnitId,
					deliverableWarehouseTypes,
					"WAREH_OF_DELIV_MODE",
					"PURT;CDPR",
					null,
					false,
					true,
					show_work_inv_create ? (dataSet.isEditingNewRow() ? "REGULATION_ORDER_ADD" : "REGULATION_ORDER_MODIFY") : "");
			if (resultRS != null) {
				// The pick goes to undoRecord for the validator.
				undoRecord = resultRS.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(undoRecord.getField("UNIT_NUM").getString());
				return result;
			}
			return null;
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// The same source unit check runs for typed values.
			BigDecimal srcUnitId = dataSet.getBigDecimal("SRC_UNIT_ID");
			if (srcUnitId == null || srcUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
				delivWarehNumField.requestFocusInWindow();
				return;
			}
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// Typed numbers are resolved among the source unit's units of the deliverable
				// types, unless undoRecord matches.
				if (undoRecord == null || !undoRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder unitRS = new VariantHolder();
					unitRS.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("SRC_UNIT_ID"), newValue.toString(), deliverableWarehouseTypes, true, RegulationOrderFrame.this, unitRS, errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						undoRecord = ((RecordSet) unitRS.value).getRecord(0);
						newValue.setString(undoRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, destUnitNumField);
					}
				}
				// The id and name come from the resolved unit, after which undoRecord is cleared.
				dataSet.setBigDecimal("DELIV_WAREH_ID", undoRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", undoRecord.getField("UNIT_NAME").getString());
				undoRecord = null;
				// Stock shown in both input panels follows the delivering warehouse.
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
	}
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
	// Built by the layout code; declared here with the types its uses need.
	private JPanel bxiAssisInputPanel;
	private StorageDataSet sysCodeDataSet;

	protected void prepared(Object result) {

		// Result slots follow prepareData's array: 0 boolean codes, 1 progress codes, 2 order
		// types, 3 colors, 4 specs, 5 DR roles, 6 to 8 spec values, captions and default, 9
		// editions, 10 document types, 11 SATs.
		Object[] resultS = (Object[]) result;
		// The boolean codes go into headerDataSet, the same object as sysCodeDataSet, which backs
		// every boolean description column.
		DataSetHelper.loadFromRecordSet(this.headerDataSet,
				(RecordSet) resultS[0]);
		DataSetHelper.loadFromRecordSet(this.modelDataSet,
				(RecordSet) resultS[1]);
		DataSetHelper.loadFromRecordSet(this.rgoTypeDataSet,
				(RecordSet) resultS[2]);
		DataSetHelper.loadFromRecordSet(this.lineDataSet, (RecordSet) resultS[3]);
		DataSetHelper.loadFromRecordSet(this.lotDataSet, (RecordSet) resultS[4]);
		DataSetHelper
				.loadFromRecordSet(this.attachDataSet, (RecordSet) resultS[5]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet,
				(RecordSet) resultS[9]);
		DataSetHelper.loadFromRecordSet(this.extraDataSet,
				(RecordSet) resultS[11]);
		DataSetHelper.loadFromRecordSet(this.codeDataSet,
				(RecordSet) resultS[10]);
		// A blank code row is added so the source document type can be left empty.
		codeDataSet.insertRow(false);
		codeDataSet.setString("CODE", "");
		codeDataSet.post();
		// Keep only the blank code and "RGA".
		for (int i = 0; i < codeDataSet.rowCount(); i++) {
			// Every non-blank code other than "RGA" is deleted; i steps back after a delete
			// because the next row moves into position i. For example, rows PUO, RGA and blank
			// keep RGA and blank.
			this.codeDataSet.goToRow(i);
			String code = codeDataSet.getString("CODE");
			if ((code.trim().length() > 0) && (!code.equals("RGA"))) {
				codeDataSet.deleteRow();
				codeDataSet.post();
				i = i - 1;
			}
		}
		// Both grids use SpecHelper's multi-line headers grouped by SPEC_GRP_ID, so spec columns
		// appear under their group.
		this.detailTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.detailTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.detailTable
				.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		this.bxiTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.bxiTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.bxiTable
				.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// Columns copied with the class key in the spread view; DocProductClassColumnsExtender
		// appends the extended class columns of the RGO formula.
		StringBuffer keyColumnList = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;PU_UNIT_PRICE;PU_DISC_RATE;PU_FNL_PRICE;PU_TAX_RATE;PU_MK_UNIT_PRICE;SL_UNIT_PRICE;SL_DISC_RATE;SL_FNL_PRICE;SL_TAX_RATE;SL_MK_UNIT_PRICE;SL_RTNA_RATE");
		DocProductClassColumnsExtender.extend(this.docProductClassFormula,
				this.detailDataSet, keyColumnList, null);
		// Spread view keys: class with its columns, color, edition, spec per spec group, and
		// columns copied per row; SPEC_NUM is the key expanded into one column per value.
		this.bxiSelectionDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + keyColumnList.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
		// QTY and the amount columns are value columns, and only QTY can be edited in the spread
		// grid.
		this.bxiSelectionDataSet.setValueColumns(new String[] { "QTY=#S",
				"SL_VAL=S", "SL_TAX=S", "SL_MKV=S", "PU_VAL=S", "PU_TAX=S",
				"PU_MKV=S", "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
				"DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S",
				"RCV_MKV=S" });
		this.bxiSelectionDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// Expanded values, captions and default come from slots 6 to 8.
		this.bxiSelectionDataSet
				.setExpandedKeyValues((ArrayList) resultS[6]);
		this.bxiSelectionDataSet
				.setExpandedKeyCaptions((HashMap) resultS[7]);
		this.bxiSelectionDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiSelectionDataSet.setDefaultExpandedKeyValue((Variant) resultS[8]);

		 this.lineDataSet2.getColumn("QTY").setReadOnly(!this.autoCalc);
		// Box key columns also carry the computed values and BXI unit columns.
		keyColumnList = new StringBuffer(
				"PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;PU_UNIT_PRICE;PU_DISC_RATE;PU_FNL_PRICE;PU_TAX_RATE;PU_MK_UNIT_PRICE;PU_VAL;PU_TAX;SL_UNIT_PRICE;SL_DISC_RATE;SL_FNL_PRICE;SL_TAX_RATE;SL_MK_UNIT_PRICE;SL_VAL;SL_TAX;SL_RTNA_RATE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(this.docProductClassFormula,
				this.lineDataSet2, keyColumnList, null);
		// Bulk box input shows the bulk spec columns and enables bulk entry in the box panel.
		if (this.bulkBxiAllowed) {
			this.lineDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
			this.lineDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);

			this.productBxiInputPanel.setBulkBxiEnabled(true);

		}
		// Display modes "N" and "B" show the SAT name column.
		if ((this.orderType.equalsIgnoreCase("N")) ||
				(this.orderType.equalsIgnoreCase("B"))) {
			this.lineDataSet2.getColumn("SAT_NAME")
					.setVisible(1);

		}

		// Per-spec box detail is visible unless free quantities are disabled and the mode is "N".
		boolean bxiDetailVisible = (this.autoCalc) ||
				(!this.orderType.equalsIgnoreCase("N"));
		this.bxiDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=" + keyColumnList.toString(),
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=BOX;BOX_QTY;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });
		// The QTY value column gets the "#" marker only when bxiDetailVisible; autoCalc false with
		// mode "N" gives "QTY=S".
		this.bxiDataSet
				.setValueColumns(new String[] { "QTY=" +
											   (bxiDetailVisible ? "#" : "") +
											   "S" });
		this.bxiDataSet.setEnabledValueColumns(new String[] { "QTY" });
		this.bxiDataSet
				.setExpandedKeyValues((ArrayList) resultS[6]);
		this.bxiDataSet.setExpandedKeyCaptions((HashMap) resultS[7]);
		this.bxiDataSet.setExpandedKeyName("SPEC_NUM");
		this.bxiDataSet.setDefaultExpandedKeyValue((Variant) resultS[8]);

		try {
			// Any calc listener already on bxiDataSet is replaced by one that calls it first and
			// then computes the box columns.
			final CalcFieldsListener prevListener = this.bxiDataSet
					.getCalcFieldsListener();
			if (prevListener != null) {
				this.bxiDataSet.removeCalcFieldsListener(prevListener);
			}

			this.bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				public void calcFields(ReadRow readrow, DataRow datarow,
									   boolean isPost) {
					if (prevListener != null) {
						prevListener.calcFields(readrow, datarow, isPost);
					}
					// A null box count clears the box-derived columns; otherwise BOX_QTY = BOX *
					// QTY$SUM and values use the final prices: 3 boxes of 12 pieces at 10 give
					// BOX_QTY 36 and PU_VAL 360.
					if (readrow.isNull("BOX")) {
						datarow.setAssignedNull("BOX_QTY");
						datarow.setAssignedNull("PU_VAL");
						datarow.setAssignedNull("SL_VAL");
					} else {
						datarow.setBigDecimal("BOX_QTY", readrow
								.getBigDecimal("BOX").multiply(
								datarow.getBigDecimal("QTY$SUM")));
						datarow.setBigDecimal("PU_VAL", readrow.getBigDecimal(
								"PU_FNL_PRICE").multiply(datarow.getBigDecimal(
								"BOX_QTY")));
						datarow.setBigDecimal("SL_VAL", readrow.getBigDecimal(
								"SL_FNL_PRICE").multiply(datarow.getBigDecimal(
								"BOX_QTY")));

					}
					// Delivered boxes are valued at the purchase final price.
					if (readrow.isNull("DELIV_BOX")) {
						datarow.setAssignedNull("DELIV_BOX_QTY");
						datarow.setAssignedNull("DELIV_BOX_VAL");
					} else {
						datarow.setBigDecimal("DELIV_BOX_QTY", readrow.
											  getBigDecimal("DELIV_BOX").
											  multiply(datarow.getBigDecimal(
									"QTY$SUM")));
						datarow.setBigDecimal("DELIV_BOX_VAL",
											  readrow.getBigDecimal(
								"PU_FNL_PRICE").multiply(datarow.getBigDecimal(
								"DELIV_BOX_QTY")));

					}
					// Received boxes are valued at the sales final price.
					if (readrow.isNull("RCV_BOX")) {
						datarow.setAssignedNull("RCV_BOX_QTY");
						datarow.setAssignedNull("RCV_BOX_VAL");
					} else {
						datarow.setBigDecimal("RCV_BOX_QTY", readrow.
											  getBigDecimal("RCV_BOX").
											  multiply(datarow.getBigDecimal(
									"QTY$SUM")));
						datarow.setBigDecimal("RCV_BOX_VAL", readrow.
											  getBigDecimal("SL_FNL_PRICE").
											  multiply(datarow.getBigDecimal(
									"RCV_BOX_QTY")));

					}
				}
			});

		} catch (Exception ex1) {

		}

		// The totals labels are bound to the aggregate columns here, after bxiDataSet has its
		// columns.
		this.amountValueLabel.setColumnName("BOX_SUM");
		this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		this.lineDataSet2.getColumn("QTY").setReadOnly(false);

		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);

		// dataPrivilegeField must be set before showRowStatus and the warehouse pickers compare
		// it.
		this.dataPrivilegeField = SysParameterHelper
				.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
		// doClick ticks check boxes as a user would, so their listeners switch views and panels.
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DEFAULT_SPREADED"))) {
			this.byClassCheck.doClick();
		}
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			this.assisInputCheckBox.doClick();
		}
		if (BoolStr
				.getBoolean(SysParameterHelper
							.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			this.bxiEnabledCheckBox.doClick();
		}

		// Box and product input panels get the display, stock limit and freeze settings read in
		// prepareData.
		this.productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
		this.productInputPanel.setStockLimit(this.portCode);
		this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);

		this.productInputPanel.setFreezeAtWrong(this.cancelled);
		this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

		// BXI unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is set.
		if (!this.bxiUnitVisible) {
			this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);

		}

		// Direct tax editing makes PU_TAX and SL_TAX editable in the detail data set.
		if (this.changed) {
			this.detailDataSet.getColumn("PU_TAX").setEditable(true);
			this.detailDataSet.getColumn("SL_TAX").setEditable(true);
		}
		// With DELIVER-based privileges the list filter gets the variable PRIV_RO set to
		// REGULATION_ORDER_VIEW; otherwise it is null.
		this.dataSetFilterPanel
				.getVariables()
				.put("PRIV_RO",
					 (this.dataPrivilegeField.equals("DELIVER")) ||
					 (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) ?
					 "REGULATION_ORDER_VIEW" : null);

	}

	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();
		// Frame-level view, add, modify and delete rights are checked without a unit
		// (Global.UNKNOWN_ID); unit-level workflow rights go through validateUnitPrivilege.
		this.canView = SysUserPaHelper.validate(null,
												"REGULATION_ORDER_VIEW",
												Global.UNKNOWN_ID, vh);
		this.canInsert = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_ADD",
												  Global.UNKNOWN_ID, vh);
		this.canModify = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_MODIFY",
												  Global.UNKNOWN_ID, vh);
		this.canDelete = SysUserPaHelper.validate(null,
												  "REGULATION_ORDER_DELETE",
												  Global.UNKNOWN_ID, vh);

	}

	private boolean validateUnitPrivilege(String permCode,
										  VariantHolder<String> vh) {
		// DELIVER checks the source unit, RECEIVER the destination, and DELIVER AND RECEIVER needs
		// both.
		if (this.dataPrivilegeField.equals("DELIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
					"SRC_UNIT_ID"), vh);
		} else if (this.dataPrivilegeField.equals("RECEIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
					"DEST_UNIT_ID"), vh);
		} else if (this.dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
			return SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.
											getBigDecimal(
					"SRC_UNIT_ID"), vh)
					&& SysUserPaHelper.validate(null, permCode,
												this.masterDataSet.
												getBigDecimal(
					"DEST_UNIT_ID"), vh);

		}
		// Any other setting grants the right when either unit has it.
		return SysUserPaHelper.validate(null, permCode,
										this.masterDataSet.getBigDecimal(
				"SRC_UNIT_ID"), vh)
				|| SysUserPaHelper.validate(null, permCode,
											this.masterDataSet.getBigDecimal(
				"DEST_UNIT_ID"), vh);

	}

	protected void showStatus() {
		super.showStatus();
		// With no order shown and none being inserted, every workflow action is disabled.
		if ((this.masterDataSet.isEditingNewRow()) ||
				(!this.masterDataSet.isEmpty())) {

		} else {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.reverseTransitAction.setEnabled(false);
		}
	}

	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
		// Plain detail lines are editable only for non-BXI orders, because BXI orders derive them
		// from box lines in beforeSave.
		this.detailEditables.put(this.detailDataSet, !bxiEnabled);
		super.showDetailStatus();
		// Import is offered only when detail lines can be added and both cachedBxiCode and
		// cachedProdCode are non-empty.
		boolean addNewEnabled = (this.detailNewAction.isEnabled()) &&
								(this.cachedBxiCode != null) &&
								(this.cachedBxiCode.length() > 0) &&
								(this.cachedProdCode != null) &&
								(this.cachedProdCode.length() > 0);
		this.detailImportFromDcAction.setEnabled(!addNewEnabled);
		this.detailImportFromDcAction.setEnabled(addNewEnabled);

		// Importing from the source document needs a source number and either plain detail new and
		// batch enabled, or box new enabled.
		this.srcDocGenerateAction.setEnabled((((this.detailNewAction.isEnabled()) &&
				(this.detailBatchAction.isEnabled())) ||
											 (this.bxiNewAction.isEnabled()))

											 && (this.masterDataSet.getString(
				"SRC_DOC_NUM").length() != 0));

	}

	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.
											   getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.
											   getString("CANCELLED"));

		// Only a pending (PG) order that is neither suspended nor cancelled can be edited.
		if (((progress.equals("PG")) && (!suspended) && (!cancelled))) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.
											   getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.
											   getString("CANCELLED"));

		// Pending (PG) and CN orders can be deleted while active.
		if (((progress.equals("PG")) || (progress.equals("CN"))) &&
				(!suspended) &&
				(!cancelled)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Units last pushed into the panels' unit scope; UNKNOWN_ID means none yet.
	 */
	private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
	private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;
	/**
	 * Cache keys for setPriceColumns: source unit, destination unit, product class and both
	 * warehouses from the last lookup.
	 */
	private BigDecimal lastSrcUnitId2 = null;
	private BigDecimal lastDelivWarehId = null;
	private BigDecimal lastProdClsId = null;

	/**
	 * Source-side price from the last lookup; reused while its keys are unchanged.
	 */
	private PriceValue srcPriceValue = null;
	/**
	 * pscType used for the cached destination price.
	 */
	private String currencyCode = null;
	/**
	 * Destination-side price from the last lookup.
	 */
	private PriceValue destPriceValue = null;
	/**
	 * Returnable rate from SalesRtRate; written to SL_RTNA_RATE.
	 */
	private BigDecimal grossWeight = null;
	/**
	 * rtcType used for the cached source price.
	 */
	private String editionCode = null;
	private BigDecimal lastWarehouseId = null;
	private BigDecimal lastPuWarehouseId = null;

	/**
	 * Purchase-side market price from RetailPrice, or null when none exists.
	 */
	private PriceValue puMarketPrice = null;
	/**
	 * Sales-side market price from RetailPrice, or null when none exists.
	 */
	private PriceValue discountPrice = null;

	/**
	 * RTC_PRICE_RULE table mapping an RTC type to a price type or a MIN(...)/MAX(...) list.
	 */
	private PatternedCodeTable codeTable = null;

	/**
	 * PSC_RETAIL_PRICE_SOURCE; "E" takes market prices from source, destination and receiving
	 * warehouse.
	 */
	private String codeText = null;

	@Override
	protected void detailBatch() {
		RecordSet productRecords;
		// The multi-select product picker adds one line per pick.
		if ((productRecords = ProductSelectDialog.select(this, null, true, false)) != null) {
			// An empty new row is cancelled, anything else posted, before adding lines.
			if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}
			for (int i = 0; i < productRecords.recordCount(); i++) {
				// productRecord is set before PROD_CODE is written so the validator copies it
				// without a lookup.
				productRecord = productRecords.getRecord(i);
				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
				// The validator prices only in the plain view, so the spread view prices here.
				if (detailTable.getDataSet() == bxiSelectionDataSet) {
					try {
						setPriceColumns(detailDataSet);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}
				// Each added product starts with quantity 1.
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
				detailDataSet.post();
			}
		}
	}

	/**
	 * Fills both sides' prices, discounts, tax rates, returnable rate and market prices for the
	 * row's class, caching every server lookup on its inputs.
	 */
	private void setPriceColumns(DataSet dataSet) throws Exception {
		BigDecimal srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
		BigDecimal destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
		BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
		VariantHolder outMsg = new VariantHolder();
		// Destination sub-type: CM when the PscType is CMS, SP when spot, FT otherwise, and SP
		// when no type record is loaded.
		String subType = "SP";
		if (checkRecord != null) {
			subType = BoolStr.getBoolean(checkRecord.getField("IS_CMS").getString()) ? "CM"
					: BoolStr.getBoolean(checkRecord.getField("IS_SPOT").getString()) ? "SP" : "FT";
		}

		SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SalesPrice.class);
		VariantHolder price = new VariantHolder();


		// The source price is fetched again only when the source unit, class or rtcType changed,
		// or none is cached.
		if (!srcUnitId.equals(lastSrcUnitId2) || !prodClsId.equals(lastProdClsId)
				|| !rgoTypeControl.rtcType.equals(editionCode) || srcPriceValue == null) {
			boolean confirmRecord1 = false;
			if (confirmRecord != null) {
				confirmRecord1 = BoolStr.getBoolean(confirmRecord.getField("IS_CMS").getString());
			}


			// A CMS RtcType fetches the CM price directly.
			if (confirmRecord1) {
				price.value = new PriceValue();
				salesPrice.get(null, srcUnitId, "CM", rgoTypeControl.rtcType, prodClsId, price, outMsg);
				srcPriceValue = (PriceValue) price.value;
			} else {
				PriceValue lowestPrice = null;
				PriceValue highestPrice = null;
				// Otherwise RTC_PRICE_RULE maps the rtcType to a price type, SP when the table
				// gives nothing.
				String rtcType = codeTable != null ? codeTable.get(new String[]{rgoTypeControl.rtcType}, null) : null;

				if (rtcType == null || rtcType.length() == 0) {
					rtcType = "SP";
				}

				// "MIN(a,b,...)" / "MAX(a,b,...)" pick the lowest / highest final price among the listed types
				if (rtcType.startsWith("MIN")) {
					// "MIN(SP,FT)" yields ["SP","FT"]; each type is fetched and the lowest
					// non-null final price kept.
					String[] priceTypes = rtcType.substring(rtcType.indexOf("(") + 1, rtcType.indexOf(")")).split(",");
					for (String s : priceTypes) {
						price.value = new PriceValue();
						salesPrice.get(null, srcUnitId, s, rgoTypeControl.rtcType, prodClsId, price, outMsg);
						if (lowestPrice == null) {
							lowestPrice = (PriceValue) price.value;
						}
						// A priced result replaces an unpriced one; among priced ones the lower
						// final price wins.
						if ((((PriceValue) price.value).finalPrice != null && lowestPrice.finalPrice == null)
								|| (((PriceValue) price.value).finalPrice != null && lowestPrice.finalPrice != null
								&& ((PriceValue) price.value).finalPrice.compareTo(lowestPrice.finalPrice) < 0)) {
							lowestPrice = (PriceValue) price.value;
						}
					}
					srcPriceValue = lowestPrice;

				} else if (rtcType.startsWith("MAX")) {
					String[] priceTypes = rtcType.substring(rtcType.indexOf("(") + 1, rtcType.indexOf(")")).split(",");
					for (String s : priceTypes) {
						price.value = new PriceValue();
						salesPrice.get(null, srcUnitId, s, rgoTypeControl.rtcType, prodClsId, price, outMsg);
						if (highestPrice == null) {
							highestPrice = (PriceValue) price.value;
						}
						if ((((PriceValue) price.value).finalPrice != null && highestPrice.finalPrice == null)
								|| (((PriceValue) price.value).finalPrice != null && highestPrice.finalPrice != null
								&& ((PriceValue) price.value).finalPrice.compareTo(highestPrice.finalPrice) > 0)) {
							// MAX keeps the highest final price the same way.
							highestPrice = (PriceValue) price.value;
						}
					}
					srcPriceValue = highestPrice;

				} else {
					price.value = new PriceValue();
					salesPrice.get(null, srcUnitId, rtcType, rgoTypeControl.rtcType, prodClsId, price, outMsg);
					srcPriceValue = (PriceValue) price.value;
				}
			}

			// With no final price the lookup fails unless missing prices are allowed, which
			// substitutes zero price, discount 1 and the default tax rate.
			if (srcPriceValue.finalPrice == null) {
				if (!allowMissingPrice) {
					throw new Exception((String) outMsg.value);
				} else {
					srcPriceValue.prodClsId = prodClsId;
					srcPriceValue.unitPrice = BigDecimal.ZERO;
					srcPriceValue.discountRate = BigDecimal.ONE;
					srcPriceValue.finalPrice = BigDecimal.ZERO;
					srcPriceValue.taxRate = defaultTaxRate;
				}
			}
		}

		RetailPrice retailPrice = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(RetailPrice.class);
		BigDecimal puUnitId = null;
		BigDecimal slUnitId = null;
		BigDecimal warehouseId = null;
		BigDecimal puWarehouseId = null;

		// "E" sources purchase market prices from the source unit and sales ones from the
		// destination, at the receiving warehouse; otherwise both use the owner unit and the
		// delivering warehouse. A missing warehouse becomes Global.GLOBAL_ID.
		if ("E".equals(codeText)) {
			puUnitId = srcUnitId;
			slUnitId = destUnitId;
			warehouseId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID
					: masterDataSet.getBigDecimal("RCV_WAREH_ID");
			puWarehouseId = warehouseId;
		} else {
			puUnitId = masterDataSet.getBigDecimal("UNIT_ID");
			slUnitId = puUnitId;
			warehouseId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID
					: masterDataSet.getBigDecimal("DELIV_WAREH_ID");
			puWarehouseId = warehouseId;
		}


		// The purchase market price is re-fetched when warehouse, class or rtcType changed; no
		// retail price leaves it null.
		if (!warehouseId.equals(lastWarehouseId) || !prodClsId.equals(lastProdClsId)
				|| !rgoTypeControl.rtcType.equals(editionCode) || puMarketPrice == null) {
			price.value = new PriceValue();
			if (retailPrice.get(puUnitId, warehouseId, "PB", prodClsId, price, outMsg)) {
				puMarketPrice = (PriceValue) price.value;
			} else {
				puMarketPrice = null;
			}
		}


		// The destination price is re-fetched when the destination, class or pscType changed; a
		// failed lookup is fatal unless missing prices are allowed.
		if (!destUnitId.equals(lastDestUnitId) || !prodClsId.equals(lastProdClsId)
				|| !rgoTypeControl.pscType.equals(currencyCode) || destPriceValue == null) {
			price.value = new PriceValue();
			if (!salesPrice.get(null, destUnitId, subType, rgoTypeControl.pscType, prodClsId, price, outMsg)) {
				if (!allowMissingPrice) {

					throw new Exception((String) outMsg.value);
				}
				((PriceValue) price.value).prodClsId = prodClsId;
				((PriceValue) price.value).unitPrice = BigDecimal.ZERO;
				((PriceValue) price.value).discountRate = BigDecimal.ONE;
				((PriceValue) price.value).finalPrice = BigDecimal.ZERO;
				((PriceValue) price.value).taxRate = defaultTaxRate;
			}
			destPriceValue = (PriceValue) price.value;
		}

		// The returnable rate has no null guard, so it is re-fetched only when destination, class
		// or pscType changed; a failure is always fatal.
		if (!destUnitId.equals(lastDestUnitId) || !prodClsId.equals(lastProdClsId)
				|| !rgoTypeControl.pscType.equals(currencyCode)) {
			SalesRtRate rtRate = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(SalesRtRate.class);
			VariantHolder rtRateHolder = new VariantHolder();
			if (!rtRate.get(null, destUnitId, rgoTypeControl.pscType, prodClsId, rtRateHolder, outMsg)) {
				throw new Exception((String) outMsg.value);
			}
			grossWeight = (BigDecimal) rtRateHolder.value;
		}


		// The sales market price follows the second warehouse, re-fetched on warehouse, class or
		// pscType change.
		if (!puWarehouseId.equals(lastPuWarehouseId) || !prodClsId.equals(lastProdClsId)
				|| !rgoTypeControl.pscType.equals(currencyCode) || discountPrice == null) {
			price.value = new PriceValue();
			if (retailPrice.get(slUnitId, puWarehouseId, "PB", prodClsId, price, outMsg)) {
				discountPrice = (PriceValue) price.value;
			} else {
				discountPrice = null;
			}
		}


		// Cache keys are stored only after every lookup succeeded.
		lastSrcUnitId2 = srcUnitId;
		lastDestUnitId = destUnitId;
		lastProdClsId = prodClsId;
		editionCode = rgoTypeControl.rtcType;
		currencyCode = rgoTypeControl.pscType;
		lastPuWarehouseId = puWarehouseId;
		lastWarehouseId = warehouseId;

		// Writing PU and SL prices triggers the price listeners, which recompute final prices and
		// amounts for the current QTY.
		dataSet.setBigDecimal("PU_UNIT_PRICE", srcPriceValue.unitPrice);
		dataSet.setBigDecimal("PU_DISC_RATE", srcPriceValue.discountRate);
		dataSet.setBigDecimal("PU_FNL_PRICE", srcPriceValue.finalPrice);

		dataSet.setBigDecimal("SL_UNIT_PRICE", destPriceValue.unitPrice);
		dataSet.setBigDecimal("SL_DISC_RATE", destPriceValue.discountRate);
		dataSet.setBigDecimal("SL_FNL_PRICE", destPriceValue.finalPrice);
		dataSet.setBigDecimal("SL_RTNA_RATE", grossWeight);

		// Market unit prices are written only when a retail price was found.
		if (discountPrice != null) {
			dataSet.setBigDecimal("SL_MK_UNIT_PRICE", discountPrice.finalPrice);
		}
		if (puMarketPrice != null) {
			dataSet.setBigDecimal("PU_MK_UNIT_PRICE", puMarketPrice.finalPrice);
		}
		dataSet.setBigDecimal("PU_TAX_RATE", srcPriceValue.taxRate);
		dataSet.setBigDecimal("SL_TAX_RATE", destPriceValue.taxRate);
	}

	@Override
	protected void prepareReport() {
		VariantHolder outMsg = new VariantHolder();
		// The order is registered with DocPrintHelper by owner unit and number before printing; a
		// refusal raises the server message.
		if (!DocPrintHelper.register("RGO", this.masterDataSet.getBigDecimal("UNIT_ID")
				, this.masterDataSet.getString("RGO_NUM"), outMsg)) {
			throw new RuntimeException((String) outMsg.value);
		}
	}

	@Override
	protected Object buildReportDataSource(String reportId) {
		// detailIndex in the report properties is 1-based: 1 selects the first registered detail
		// data set.
		return this.detailDataSets
				.get(Integer.parseInt(ReportBuilder.getProperty("RGO", reportId, "detailIndex")) - 1);
	}

	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			// New orders start with the session's owner unit.
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_NAME"));
			// When the company has a default transfer warehouse, its number is written, and the
			// transfer warehouse validator resolves it.
			if (companyRecord != null
					&& !companyRecord.getField("DFLT_TRAN_WAREH_ID")
							.isNull()) {
				dataSet
						.setString("TRAN_WAREH_NUM", companyRecord.getField(
								"DFLT_TRAN_WAREH_NUM").getString());
			}
		}
	}

	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column,
				Variant newValue) {
			// A receiving warehouse needs a destination unit; without one the user is told and the
			// value is ignored.
			BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");
			if (destUnitId == null || destUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this,MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				rcvWarehNumField.requestFocusInWindow();
				return;
			}

			// An empty number clears the receiving warehouse.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// Typed numbers are resolved among the destination's units of the receivable
				// types, unless prodRecord from the picker matches.
				if (prodRecord == null
						|| !prodRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorCode = new VariantHolder();
					try {
						if (!SysUnitHelper.get(dataSet
								.getBigDecimal("DEST_UNIT_ID"), newValue
								.toString(), ownerText, true, RegulationOrderFrame.this,
								result, errorCode)) {
							throw new Exception((String) errorCode.value);
						} else {
							prodRecord = ((RecordSet) result.value).getRecord(0);
							newValue.setString(prodRecord.getField("UNIT_NUM")
									.getString());
						}
					} catch (Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, rcvWarehNumField);
					}
				}
				dataSet.setBigDecimal("RCV_WAREH_ID", prodRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", prodRecord.getField(
						"UNIT_NAME").getString());
				// prodRecord is consumed once.
				prodRecord = null;
			}
		}

	}

	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				Column column) {
			BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");
			if (destUnitId == null || destUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this,MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				rcvWarehNumField.requestFocusInWindow();
				return null;
			}
			// RECEIVER-based privileges add the add or modify privilege check to the picker.
			int modifyMode = 0;
			if (dataPrivilegeField.equals("RECEIVER")||dataPrivilegeField.equals("DELIVER AND RECEIVER")){
				modifyMode = 1;
			}
			RecordSet result;
			// The picker lists receivable warehouses of the destination unit; the pick goes to
			// prodRecord.
			if ((result = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this, destUnitId, ownerText,
					"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,modifyMode ==1 ? 
							dataSet.isEditingNewRow() ? "REGULATION_ORDER_ADD" : "REGULATION_ORDER_MODIFY" : "")) != null) {
				prodRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(prodRecord.getField("UNIT_NUM").getString());
				return value;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetRgoTypeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column,
				Variant newValue) {
			// Changing the type may clear lines; if the user declines, the old type is put back.
			if (!confirmClearDetail(DataModel.getDefault().getCaption(
					"RGO.RGO_TYPE"))) {
				newValue.setString(dataSet.getString("RGO_TYPE"));
				return;
			}
			// The new type's settings are loaded before the row still shows the old RGO_TYPE.
			rgoTypeControl.load(newValue.getString(), rgoTypeDataSet);
			// rgoTypeChanging keeps showRowStatus, called by the BXI_ENABLED listener below, from
			// reloading the old type over the new one.
			rgoTypeChanging = true;
			try {
				// The type's defaults are copied into the header; BXI_ENABLED may delete the other
				// kind of lines.
				dataSet.setString("DR_DIFF_JGD", rgoTypeControl.drDiffJgd);
				dataSet.setString("PRC_AUTO_GEN",
						BoolStr.getString(rgoTypeControl.prcAutoGen));
				dataSet.setString("PRC_AUTO_CHK",
						BoolStr.getString(rgoTypeControl.prcAutoChk));
				dataSet.setString("PUC_AUTO_GEN",
						BoolStr.getString(rgoTypeControl.pucAutoGen));
				dataSet.setString("PUC_AUTO_CHK",
						BoolStr.getString(rgoTypeControl.pucAutoChk));
				dataSet.setString("BXI_ENABLED",
						BoolStr.getString(rgoTypeControl.bxiEnabled));
			} finally {
				rgoTypeChanging = false;
			}
		}
	}

	private class MasterDataSetSrcDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column,
				Variant newValue) throws Exception {
			// The typed number is trimmed before the clearing prompt and the lookup.
			String oldNum = newValue.getString().trim();
			// Changing the source may clear lines; declining restores the old number.
			if (!confirmClearDetail(DataModel.getDefault().getCaption("RGA.RGA_NUM"))) {
				newValue.setString(dataSet.getString("SRC_DOC_NUM"));
				return;
			}

			// Clearing the number clears the source key, units and warehouses, and drops the
			// cached source records.
			if (oldNum.trim().length() == 0) {
				dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
				dataSet.setAssignedNull("SRC_DOC_NUM");
				dataSet.setAssignedNull("SRC_UNIT_NUM");
				dataSet.setAssignedNull("DEST_UNIT_NUM");
				dataSet.setAssignedNull("TRAN_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				docRecords = null;
				bxiRecords = null;
			} else {
              
				// A number without a source type is rejected and focus moves to the type combo.
				String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
				if (srcDocType.length() == 0) {
					srcDocTypeCombo.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"RGO.SRC_DOC_TYPE")));
				}

				String numFieldName = null;

				if (srcDocType.equals("RGA")) {
					numFieldName = "RGA_NUM";
				}

				// The source header is fetched unless settledRecord from the picker already has
				// this number.
				if (settledRecord == null
						|| !settledRecord.getField(numFieldName).getString()
								.equals(newValue.getString())) {
					EntityReadable er = null;

					if (srcDocType.equals("RGA")) {
						er = (RegulationApplication) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(RegulationApplication.class);
					}

					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet[] {
							new TransientRecordSet(), new TransientRecordSet(),
							new TransientRecordSet() };
					// Source documents are fetched by owner unit and number.
					Object[] prk = new Object[] { ownerId, oldNum };
					VariantHolder errorCode = new VariantHolder();
					try {
						if (!er.get(prk, result, errorCode)) {
							throw new Exception((String) errorCode.value);
						}

						// Slot 0 holds the header, 1 the detail records, 2 the box records.
						settledRecord = ((RecordSet[]) result.value)[0]
								.getRecord(0);
						docRecords = ((RecordSet[]) result.value)[1];
						bxiRecords = ((RecordSet[]) result.value)[2];
						//若查询单据为无效单据则不允许根据该未生效单据录入
						BigDecimal effective = settledRecord.getField("EFFECTIVE").getString()
								.equals("F") == true ? BigDecimal.ZERO : BigDecimal.ONE;
						// A source marked not effective ("F") is rejected and all cached source
						// records are dropped.
						if(effective.intValue() == 0){
							settledRecord = null;
							docRecords = null;
							bxiRecords = null;                        
							throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("RGA"), newValue
										.toString()));
						}

					} catch (Exception e) {
						throw new DataAwareException(1004, e
								.getMessage(), column, srcDocNumField);
					}
				}
				// Units, warehouses and BXI setting are copied from the source header; the unit
				// listeners then run with their own lookups.
				dataSet.setBigDecimal("SRC_DOC_UNIT_ID", settledRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("SRC_DOC_NUM", settledRecord.getField(
						numFieldName).getString());
				dataSet.setString("SRC_UNIT_NUM", settledRecord.getField(
						"SRC_UNIT_NUM").getString());
				dataSet.setString("DEST_UNIT_NUM", settledRecord.getField(
						"DEST_UNIT_NUM").getString());
				dataSet.setString("TRAN_WAREH_NUM", settledRecord.getField(
						"TRAN_WAREH_NUM").getString());
				dataSet.setString("RCV_WAREH_NUM", settledRecord.getField(
						"RCV_WAREH_NUM").getString());
				dataSet.setString("DELIV_WAREH_NUM", settledRecord.getField(
						"DELIV_WAREH_NUM").getString());
				dataSet.setBigDecimal("SRC_UNIT_ID", settledRecord.getField(
						"SRC_UNIT_ID").getNumber());
				dataSet.setBigDecimal("DEST_UNIT_ID", settledRecord.getField(
						"DEST_UNIT_ID").getNumber());
				dataSet.setBigDecimal("TRAN_WAREH_ID", settledRecord.getField(
						"TRAN_WAREH_ID").getNumber());
				dataSet.setBigDecimal("RCV_WAREH_ID", settledRecord.getField(
						"RCV_WAREH_ID").getNumber());
				dataSet.setBigDecimal("DELIV_WAREH_ID", settledRecord.getField(
						"DELIV_WAREH_ID").getNumber());              
				dataSet.setString("BXI_ENABLED", settledRecord.getField(
						"BXI_ENABLED").getString());
                
				try {
					// Lines are deleted with clearingDetail set so header validation is skipped
					// meanwhile.
					clearingDetail = true;
					detailDataSet.deleteAllRows();
					bxiDataSet.deleteAllRows();
				} finally {
					clearingDetail = false;
				}
			}
			showRowStatus();
		}
	}

	private class MasterDataSetSrcDocNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet,
				Column column) {
			// Only "RGA" sources have a number field; without a type the picker does nothing.
			String srcDocNumFieldName = masterDataSet.getString("SRC_DOC_TYPE");
			String srcDocNumFieldName2 = null;
			if (srcDocNumFieldName.equals("RGA")) {
				srcDocNumFieldName2 = "RGA_NUM";
			}
			if (srcDocNumFieldName == null || srcDocNumFieldName.length() == 0) {
				return null;
			}

			// The picker's condition tree has one AND root with one leaf: EFFECTIVE = "T".
			ConditionTree pssConditionTree = new ConditionTree();
			pssConditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionJointNode orNode = null;
			ConditionLeafNode node;
			node = new ConditionLeafNode("EFFECTIVE", 22, "=");
			node.setString("T");
			pssConditionTree.addChildLast(pssConditionTree.getRoot(), node);
			RecordSet result = null;
			if ((result = DocHelper.select(RegulationOrderFrame.this,srcDocNumFieldName,
					pssConditionTree, false, true)) != null) {
				Variant value = new Variant(Variant.STRING);
				// The picked header is kept in settledRecord so the validator needs no second
				// lookup.
				settledRecord = result.getRecord(0);
				value.setString(result.getRecord(0).getField(srcDocNumFieldName2)
						.getString());

				return value;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetSrcDocTypeColumnListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet,
				Column column, Variant newValue) {
			// A type change clears SRC_DOC_NUM so the old number does not stay with another type.
			if (!masterDataSet.getString("SRC_DOC_NUM").equals(
					newValue.getString())) {
				dataSet.setAssignedNull("SRC_DOC_NUM");
				masterDataSet.setString("SRC_DOC_NUM", "");
			}
		}
	}

	public RegulationOrderFrame() {
		// Initial bounds; pack then sizes the frame to its components.
		setBounds(0, 0, 720, 660);
		try {
			// Layout errors are printed and the frame is still built.
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		// Detail cells: price columns lock with fixedUnitPrice, tax rates also need
		// docTaxRateEditableByUnitPrice to lock, and tax amounts need DOC_TAX_DIRECTLY_EDITABLE.
		detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				boolean fixedUnitPrice = rgoTypeControl.fixedUnitPrice;
				if (columnName.equals("PU_UNIT_PRICE")
						|| columnName.equals("PU_DISC_RATE")
						|| columnName.equals("PU_FNL_PRICE")
						|| columnName.equals("SL_UNIT_PRICE")
						|| columnName.equals("SL_DISC_RATE")
						|| columnName.equals("SL_FNL_PRICE")) {
					return !fixedUnitPrice;
				} else if (columnName.equals("PU_TAX_RATE")
						|| columnName.equals("SL_TAX_RATE")) {
					if (fixedUnitPrice && docTaxRateEditableByUnitPrice)
						return false;
					return true;
				} else if (columnName.equals("PU_TAX")
						|| columnName.equals("SL_TAX")) {
					return !(fixedUnitPrice && docTaxRateEditableByUnitPrice)
							&& changed;
				} else
					return true;
			}
		});
		// Box cells follow the same rules, minus the tax amount columns.
		bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				boolean fixedUnitPrice = rgoTypeControl.fixedUnitPrice;
				if (columnName.equals("PU_UNIT_PRICE")
						|| columnName.equals("PU_DISC_RATE")
						|| columnName.equals("PU_FNL_PRICE")
						|| columnName.equals("SL_UNIT_PRICE")
						|| columnName.equals("SL_DISC_RATE")
						|| columnName.equals("SL_FNL_PRICE")) {
					return !fixedUnitPrice;
				} else if (columnName.equals("PU_TAX_RATE")
						|| columnName.equals("SL_TAX_RATE")) {
					if (fixedUnitPrice && docTaxRateEditableByUnitPrice)
						return false;
					return true;
				} else
					return true;
			}
		});
		// The edit listener fills owner defaults on every new order.
		masterDataSet.addEditListener(new MasterDataSetEditListener());		
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
				null, null);
		// Scanned products are added to detail lines, or merged when the code exists.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {				
				// Input is ignored while the detail table is read-only.
				if(!detailTable.isEditable())
					return;
				detailDataSet.post();			
				// Lookup key over PROD_CODE for finding an existing line.
				DataRow dataRow = new DataRow(detailDataSet, "PROD_CODE");
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {		
					productRecord = recordSet.getRecord(i);
					String productCode = productRecord.getField("PROD_CODE")
							.getString();
					BigDecimal quantity = productRecord.getField("QTY")
							.getNumber();
					boolean existed = false;
					dataRow.setString("PROD_CODE", productCode);
					if (detailDataSet.locate(dataRow, 32)) {						
						// An existing product without accumulate or overwrite mode raises
						// MSG_OBJECT_HAS_EXISTED.
						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat
									.format(DataModel.getDefault()
											.getSentence(
													"MSG_OBJECT_HAS_EXISTED"),
											DataModel.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
											productCode));
						}
						existed = true;
						detailDataSet.editRow();						
						// Accumulate adds, overwrite replaces: existing 5 with input 3 gives 8 or
						// 3.
						detailDataSet
								.setBigDecimal(
										"QTY",
										accumulative ? detailDataSet.getBigDecimal(
												"QTY").add(quantity) : quantity);
						detailDataSet.post();																			
						productRecord = null;
						detailDataSet.goToRow(detailDataSet.getRow());
					}
					if (!existed) {
						
						BigDecimal[] prices = null;
						// In the spread view a new line copies prices from the current spread row
						// when it has the same class, sparing the server lookups.
						if (detailTable.getDataSet() == bxiSelectionDataSet) {
							
							if (bxiSelectionDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
							prices = new BigDecimal[] {
									bxiSelectionDataSet.getBigDecimal("PU_UNIT_PRICE"), 
									bxiSelectionDataSet.getBigDecimal("PU_DISC_RATE"),
									bxiSelectionDataSet.getBigDecimal("PU_FNL_PRICE"),
									bxiSelectionDataSet.getBigDecimal("PU_TAX_RATE"),
									bxiSelectionDataSet.getBigDecimal("PU_MK_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_DISC_RATE"),
									bxiSelectionDataSet.getBigDecimal("SL_FNL_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_TAX_RATE"),
									bxiSelectionDataSet.getBigDecimal("SL_MK_UNIT_PRICE"),
									bxiSelectionDataSet.getBigDecimal("SL_RTNA_RATE")
							};
							}
						}
						
						detailDataSet.insertRow(false);
						// productRecord is set again after insertRow so the new row's PROD_CODE
						// validator uses it.
						productRecord = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", productCode);
						if (prices != null) {
							detailDataSet.setBigDecimal("PU_UNIT_PRICE", prices[0]);
							detailDataSet.setBigDecimal("PU_DISC_RATE", prices[1]);
							detailDataSet.setBigDecimal("PU_FNL_PRICE", prices[2]);
							detailDataSet.setBigDecimal("PU_TAX_RATE", prices[3]);
							detailDataSet.setBigDecimal("PU_MK_UNIT_PRICE", prices[4]);
							detailDataSet.setBigDecimal("SL_UNIT_PRICE", prices[5]);
							detailDataSet.setBigDecimal("SL_DISC_RATE", prices[6]);
							detailDataSet.setBigDecimal("SL_FNL_PRICE", prices[7]);
							detailDataSet.setBigDecimal("SL_TAX_RATE", prices[8]);
							detailDataSet.setBigDecimal("SL_MK_UNIT_PRICE", prices[9]);
							detailDataSet.setBigDecimal("SL_RTNA_RATE", prices[10]);
						} else if (detailTable.getDataSet() == bxiSelectionDataSet) {
							try {
								setPriceColumns(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						detailDataSet.setBigDecimal("QTY", quantity);
						detailDataSet.post();
						
					}															
				}
			}
		};
		
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiDataSet, null, null, null, null, null);
		// Scanned BXIs are added to box lines or merged with an identical line.
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet recordSet) {
				if(!bxiTable.isEditable())
					return;
			    bxiDataSet.post();
				// Box lines are identical when class, color, edition and eigen string all match.
				DataRow dataRow = new DataRow(bxiDataSet, new String[] {
						"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				boolean accumulative = productBxiInputPanel.isAccumulative();
				boolean overwrite = productBxiInputPanel.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); i++) {
					currentBxiRecord = recordSet.getRecord(i);
					String prodClsCode = currentBxiRecord.getField(
							"PROD_CLS_CODE").getString();
					BigDecimal colorId = currentBxiRecord.getField("COLOR_ID")
							.getNumber();
					String colorCode = currentBxiRecord
							.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION")
							.getString();
					String egnStr = currentBxiRecord.getField("EGN_STR")
							.getString();
					String satNum = currentBxiRecord
							.getField("SAT_NUM").getString();
					String blkSpecNum = currentBxiRecord.getField(
							"BLK_SPEC_NUM").getString();
					BigDecimal box = currentBxiRecord.getField("BOX")
							.getNumber();
					boolean existed = false;
					dataRow.setString("PROD_CLS_CODE", prodClsCode);
					dataRow.setBigDecimal("COLOR_ID", colorId);
					dataRow.setString("EDITION", edition);
					dataRow.setString("EGN_STR", egnStr);
					if (bxiDataSet.locate(dataRow, 32)) {
						// Without accumulate or overwrite an existing BXI is an error naming
						// class, color, edition and eigen string.
						if (!accumulative && !overwrite) {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"),
									DataModel.getDefault().getCaption("BXI"),
									prodClsCode + colorCode + edition + egnStr));
						}
						existed = true;
						bxiDataSet.editRow();
						// Accumulate adds to the box count and overwrite replaces it: 2 existing
						// boxes with 3 scanned give 5 or 3.
						bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet
								.getBigDecimal("BOX").add(box) : box);						
						bxiDataSet.post();
						bxiDataSet.goToRow(bxiDataSet.getRow());		
					}
					if (!existed) {
						bxiDataSet.insertRow(false);
						// currentBxiRecord is set again right before PROD_CLS_CODE is written, for
						// the class validator.
						currentBxiRecord = recordSet.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egnStr);
						// Quantities come from the SAT, the bulk spec or the eigen string, in that
						// order.
						if (satNum.length() > 0) {
							bxiDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							SpecHelper.fillInEigenString(egnStr,
									bxiDataSet, "QTY", true);
						}
						bxiDataSet.setBigDecimal("BOX", box);
						bxiDataSet.post();										
					}
				}
			}
		
		};
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		// bxiDataSet becomes an extra detail data set with its own new, batch, delete and clear
		// actions and a line count label.
		detailDataSets.add(bxiDataSet);

		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);

		detailRowCountLabels.put(bxiDataSet, lineCountValue);		
	}

	protected Object prepareData() throws Exception {
		// Entity class and header key tell the base frame which server object and key to use.
		entityClass = RegulationOrder.class;
		keyColumns = new String[] { "UNIT_ID", "RGO_NUM" };
		// Detail lines are keyed by product code, box lines by class, color, edition and eigen
		// string.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
		detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE",
				"COLOR_ID", "EDITION", "EGN_STR" });
		// Lookup record sets are fetched here and handed to prepared in a fixed order.
		Object booleanCodeRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
		Object regulationOrderTypeRecordSet = SysCodeHelper.getRecordSet("RGO_PROG");
		Object regulationOrderTypeIdRecordSet = BusinessTypeHelper
				.getByUserDocType(null, "RGO");
		Object colorRecordSet = ColorHelper.getRecordSet();
		Object specRecordSet = SpecHelper.getRecordSet();
		Object drRoleRecordSet = SysCodeHelper.getRecordSet("DR_ROLE");		
		Object docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		Object specValuesRecordSet = SpecHelper.getSpecValues();
		Object specCaptionsRecordSet = SpecHelper.getSpecCaptions();
		Object defaultSpecNumberRecordSet = SpecHelper.getDefaultSpecNumber();
		Object editionRecordSet = SysCodeHelper.getRecordSet("EDITION");
		Object satRecordSet = SatHelper.getRecordSet();
		
		Company company = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Company.class);
		VariantHolder holder = new VariantHolder();
		VariantHolder messageSinkHolder = new VariantHolder();
		holder.value = new TransientRecordSet();
		// The owner's company record supplies the default transfer warehouse for new orders.
		if (company.get(ownerId, holder, messageSinkHolder)) {
			companyRecord = ((RecordSet) holder.value).getRecord(0);
		}
		String bizActionCode = "DOC_DTL";
		// Device and format settings are looked up for the DOC_DTL action.
		dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] { bizActionCode }, null);
		dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] { bizActionCode }, null);
		boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// The box code rule is compiled once; an invalid expression fails here.
		boxCodePattern = Pattern.compile(boxCodeMatchingRule);
		// Most RGO switches are PatternedCodeTable lookups of a system parameter under key "RGO".
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
				.get(new String[] { "RGO"}, null));
		cancelled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { "RGO" }, null));
		bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
				new String[] { "RGO" }, null));
		PatternedCodeTable docBxiUnitBindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		// DOC_BXI_UNIT_BINDING is read twice: key F for SAT lines (checking) and key V for free
		// lines (freeBxiOwnerBind).
		checking = BoolStr.getBoolean(docBxiUnitBindingTable.get(new String[] { "RGO", "F" }, null));
		freeBxiOwnerBind = BoolStr.getBoolean(docBxiUnitBindingTable.get(new String[] { "RGO", "V" }, null));
		bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "RGO"}, null));
		autoCalc = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
				.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
				new String[] { "RGO" }, null));
		changed = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
		allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("SALES_PRICE_ABSENTABLE"));
		// A missing or non-numeric DEFAULT_TAX_RATE falls back to zero.
		try {
			defaultTaxRate = new BigDecimal(SysParameterHelper
					.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}
		deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper
				.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
				new String[] { "RGO" }, null);
		// '|' separators become ';': "WH|ST" becomes "WH;ST"; an empty setting gives "WH".
		if (deliverableWarehouseTypes != null && deliverableWarehouseTypes.length() > 0) {
			deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll("\\|", ";");
		} else {
			deliverableWarehouseTypes = "WH";
		}
		ownerText = new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
				new String[] { "RGO" }, null);
		if (ownerText != null && ownerText.length() > 0) {
			ownerText = ownerText.replaceAll("\\|", ";");
		} else {
			ownerText = "WH";
		}
		// Whether the order number field is editable comes from DOC_NUMBER_EDITABLE for RGO.
		masterComponents.put(docNumberField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "RGO" }, null)));
		docProductClassFormula = DocProductClassColumnsExtender
				.getFormula("RGO");
		bulkBxiAllowed = BoolStr.getBoolean(new PatternedCodeTable(
				SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
				new String[] { "RGO" }, null));
		// A missing display mode becomes "" so later comparisons never see null.
		orderType = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] { "RGO" }, null);
		if(orderType == null)	
			orderType = "";
		assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
		portCode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "RGO"  }, null);	
		bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "RGO"  }, null);
		docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
		// Price rule table and retail price source used by setPriceColumns.
		codeTable = new PatternedCodeTable(SysParameterHelper
				.getValue("RTC_PRICE_RULE"));
		codeText = SysParameterHelper
				.getValue("PSC_RETAIL_PRICE_SOURCE");	
		try {
			// A missing or invalid day count keeps -1, so initializeFilter sets no dates.
			dateRangeDays = new Integer(
					SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
					.intValue();
		} catch (Exception e) {
			// Keep the default when the parameter is missing or not a number
		}
		// The array order is the slot order prepared reads.
		Object retValue[] = { booleanCodeRecordSet,
				regulationOrderTypeRecordSet, regulationOrderTypeIdRecordSet, colorRecordSet, 
				specRecordSet, drRoleRecordSet,
				specValuesRecordSet, specCaptionsRecordSet, defaultSpecNumberRecordSet, 
				editionRecordSet, docTypeRecordSet, satRecordSet };		
		return retValue;
	}	

	private void loadRecordSets() throws Exception {
		// Without a source number there is nothing to load; focus moves to the number field and an
		// error is raised.
		if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
			srcDocNumField.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("RGA.RGA_NUM")));
		}
		// Records are fetched only when not cached, so repeated line checks reuse one lookup.
		if (docRecords == null || docRecords.recordCount() <= 0) {
			RegulationApplication app = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(RegulationApplication.class);
			VariantHolder vh = new VariantHolder();
			// The header slot is left null; only detail and box records are requested.
			vh.value = new TransientRecordSet[3];
			((TransientRecordSet[]) vh.value)[0] = null;
			((TransientRecordSet[]) vh.value)[1] = new TransientRecordSet();
			((TransientRecordSet[]) vh.value)[2] = new TransientRecordSet();
			VariantHolder vh2 = new VariantHolder();
			if (!app.get(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getString("SRC_DOC_NUM") }, vh, vh2)) {
				throw new Exception((String) vh2.value);
			}
			docRecords = ((TransientRecordSet[]) vh.value)[1];
			bxiRecords = ((TransientRecordSet[]) vh.value)[2];
		}
	}

	private void validateProductInDoc(String prodCode, boolean byClass,
			DataSet dtlDataSet) throws Exception {
		loadRecordSets();
		int row = -1;
		// Lines are matched by class code or product code in the source's detail records.
		if (byClass) {
			row = docRecords.locate(0, "PROD_CLS_CODE", prodCode, 0);
		} else {
			row = docRecords.locate(0, "PROD_CODE", prodCode, 0);
		}
		// A product missing from the source is rejected with a message naming the order and code.
		if (row < 0) {
			if (byClass) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("PUC"), masterDataSet
								.getString("PUC_NUM"), prodCode));
			} else {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("RGO"), masterDataSet
								.getString("SRC_DOC_NUM"), prodCode));
			}
		} else {
			if (!byClass) {
				// check qty in detail
				if (dtlDataSet.getBigDecimal("QTY").compareTo(
						docRecords.getRecord(row).getField("QTY").getNumber()) > 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_VALUE_EXCEEDS_LIMIT"),
							DataModel.getDefault().getCaption("RGO_DTL.QTY")));
				}
			}
		}
	}

	private void validateBxiInDoc(String prodClsCode, BigDecimal colorId, String edition, String egnStr) throws Exception {
		loadRecordSets();
		int row = -1;
		// Box lines must match class, color, edition and eigen string in the source's box records.
		row = bxiRecords.locate(0, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
				new Object[]{prodClsCode, colorId, edition, egnStr}, 0);

		if (row < 0) {
			Object[] aBxi = {prodClsCode, colorId, edition, egnStr};
			throw new Exception(MessageFormat
					.format(DataModel.getDefault().getSentence(
							"MSG_BXI_NOT_FOUND_IN_DOC"), DataModel.getDefault()
							.getCaption("RGO"), masterDataSet
							.getString("SRC_DOC_NUM"),
							ProductBxiHelper.getDescription(aBxi)));
		} else {
			// check qty
			if (bxiDataSet.getBigDecimal("BOX").compareTo(
							bxiRecords.getRecord(row).getField("BOX").getNumber()) > 0) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE_EXCEEDS_LIMIT"), DataModel
										.getDefault().getCaption(
												"RGO_BXI.BOX")));
					}
		}
	}

	private void sendProductEvent() {
		// Events go out only while the info panel is enabled by its check box.
		if(assisInfoCheckBox.isSelected()){
			HashMap initMap = new HashMap<String, Object>();
			// The spread view sends class, color and edition; the plain view sends the product id.
			if (byClassCheck.isSelected()) {
				initMap.put("PROD_CLS_ID", bxiSelectionDataSet
						.getBigDecimal("PROD_CLS_ID"));
				initMap.put("COLOR_ID", bxiSelectionDataSet
						.getBigDecimal("COLOR_ID"));
				initMap.put("EDITION", bxiSelectionDataSet
						.getString("EDITION"));
			} else {
				initMap.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			pssInfoPanel.sendEvent(initMap);
		}
	}
	
	private void syncUnitScope() {
		// Missing units count as Global.UNKNOWN_ID, which adds nothing to the scope.
		BigDecimal srcUnitId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("SRC_UNIT_ID")) {
			srcUnitId = masterDataSet.getBigDecimal("SRC_UNIT_ID");
		}
		BigDecimal destUnitId = Global.UNKNOWN_ID;
		if (!masterDataSet.isNull("DEST_UNIT_ID")) {
			destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");
		}
		// Nothing is done when a scope exists and both units are unchanged.
		if (pssInfoPanel.getUnitScope().recordCount() > 0
				&& lastSrcUnitId.compareTo(srcUnitId) == 0
				&& lastDestUnitId.compareTo(destUnitId) == 0) {
			return; // no need to sync
		}
		// An empty scope starts with the owner's company and warehouses; otherwise the previous
		// source and destination units are removed first.
		if (pssInfoPanel.getUnitScope().recordCount() == 0) {
			pssInfoPanel.addCompany(ownerId);
			pssInfoPanel.addWarehouses(ownerId);
		} else {
			pssInfoPanel.removeWarehouses(lastSrcUnitId);
			pssInfoPanel.removeCompany(lastSrcUnitId);
			pssInfoPanel.removeWarehouses(lastDestUnitId);
			pssInfoPanel.removeCompany(lastDestUnitId);
		}
		// Known current units add their company and warehouses.
		if (srcUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(srcUnitId);
			pssInfoPanel.addWarehouses(srcUnitId);
		}
		if (destUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
			pssInfoPanel.addCompany(destUnitId);
			pssInfoPanel.addWarehouses(destUnitId);
		}
		// The refreshed scope is shared with both input panels.
		pssInfoPanel.refreshUnitScope();
		productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productInputPanel.refreshUnitScope();
		productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
		productBxiInputPanel.refreshUnitScope();

		// With an order present, the delivering warehouse becomes the default unit of all three
		// panels.
		if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
			if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
				pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
		// The units are remembered so the next call can skip or remove them.
		lastSrcUnitId = srcUnitId;
		lastDestUnitId = destUnitId;
	}

}
