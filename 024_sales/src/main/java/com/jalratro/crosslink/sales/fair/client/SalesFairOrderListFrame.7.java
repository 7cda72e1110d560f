package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * 订货会
 */
public class SalesFairOrderListFrame extends SingleDataSetFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SalesFairOrderListFrame.class.getPackage().getName()
					+ ".Res");

	private JCheckBox lowerUnitCheck;

	private JComboBox docGroupCombo;

	private JComboBox levelCombo;

	private JCheckBox spreadCheck;

	private JButton actionButton;

	private JCheckBox ibiCheck;

	private TdDataSet alternateDataSet;

	private RecordSet codeRecords;
	// 当前商品
	private Record currentProductRecord = null;

	private boolean busy;

	private boolean alternateMode = false;

	private boolean initialized = false;

	private String tfrNum = "";

	private String unitHierId = "";

	private String loadedKey = null;

	private ArrayList<Column> changedColumns = new ArrayList<Column>();

	private HashMap<String, Object> productContext = null;

	private boolean drillInTriggered = false;

	private HashMap<String, Object> drillInValues = new HashMap<String, Object>();

	// 0: no drill yet, -1: drilled by document, 1: drilled by product, 2: both
	private int drillLevel = 0;

	private class DataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#validate(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void validate(DataSet dataSet,
				Column column, Variant value) throws Exception {
			// An empty product code clears every derived product column so the row holds no stale
			// product identity.
			String prodCode = value.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A non-null currentProductRecord means the product was already resolved by the
				// caller, so the server lookup is skipped and that record is used as is.
				if (currentProductRecord == null) {
					VariantHolder messageHolder = new VariantHolder();
					VariantHolder productRecordsHolder = new VariantHolder();
					productRecordsHolder.value = new TransientRecordSet();

					if (!ProductHelper.getByNumberEr(loadedKey,
							productContext, prodCode, true,
							SalesFairOrderListFrame.this, productRecordsHolder,
							messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}

					// The lookup reported success, so the first record is taken as the match; the
					// typed code is then replaced by the canonical PROD_CODE of that record.
					currentProductRecord = ((RecordSet) productRecordsHolder.value)
							.getRecord(0);
					value.setString(currentProductRecord.getField("PROD_CODE")
							.getString());
				}

				try {
					dataSet.setBigDecimal("PROD_ID", currentProductRecord
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProductRecord
							.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProductRecord
							.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", currentProductRecord
							.getField("COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProductRecord
							.getField("SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", currentProductRecord
							.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProductRecord
							.getField("EDITION").getString());

					// Prices are applied only when the edit is on the main data set and the table
					// currently shows it, not the alternate data set.
					if (dataSet == SalesFairOrderListFrame.this.dataSet
							&& SalesFairOrderListFrame.this.listTable
									.getDataSet() == SalesFairOrderListFrame.this.dataSet) {
						if (dataSet.getString("DOC_TYPE").equals("PUI")) {
							applyPrices(dataSet);
						} else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
							applyPriceFields(dataSet);
						}
					}
				} finally {
					currentProductRecord = null;
				}
			}
		}
	}

	private class DataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			try {
				// Price refresh failures are only printed, so the amount recalculation below still
				// runs after every quantity change.
				if (dataSet.getString("DOC_TYPE").equals("SLI")) {
					applyPrices(dataSet);
				} else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
					applyPriceFields(dataSet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			recalcAmounts(column);
		}

		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#validate(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void validate(DataSet dataSet,
				Column column, Variant value) {
			// A null quantity passes without any checks; only a non-null value is validated,
			// looked up and rounded.
			if (!value.isNull()) {
				// Both PROGRESS tests compare against "PG", so the row is rejected when it is not
				// in progress or when CANCELLED is "T".
				if (!dataSet.getString("PROGRESS").equals("PG")
						&& !dataSet.getString("PROGRESS").equals("PG")
						|| dataSet.getString("CANCELLED").equals("T")) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_OBJECT_CAN_NOT_BE_MODIFIED"),
											dataSet
													.getString("DOC_TYPE")
													.equals("IBI") ? DataModel
													.getDefault().getCaption(
															"IBI")
													: DataModel.getDefault()
															.getCaption("SLI"),
											dataSet.getString("DOC_NUM")));
				}

				try {
					VariantHolder messageHolder = new VariantHolder();
					VariantHolder productRecordsHolder = new VariantHolder();
					productRecordsHolder.value = new TransientRecordSet();

					// The class code, color code, "#"-prefixed spec number and edition must
					// resolve to an existing product, otherwise the entry is refused with the
					// lookup's message.
					if (!ProductHelper.getByNumberEr(loadedKey,
							productContext, new Object[] {
									dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
									"#" + dataSet.getString("SPEC_NUM"),
									dataSet.getString("EDITION") }, false,
							null, productRecordsHolder, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}

				// The quantity is rounded half up to QTY_DIGIT decimals, so with QTY_DIGIT 0 a
				// value of 2.5 is stored as 3.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));

				// Negative quantities are refused only while initialized is false.
				if (!initialized) {
					if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
						throw new DataSetException(
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
												DataModel.getDefault()
														.getCaption(
																"PSI_DTL.QTY"),
												0));
					}
				}
			}
		}

	}

	private class DataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class DataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * @see com.borland.dx.dataset.ColumnChangeListener#changed(
		 *      com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column,
		 *      com.borland.dx.dataset.Variant)
		 */
		@Override
		public void changed(DataSet dataSet,
				Column column, Variant value) {
			recalcPrices(column);
		}
	}

	private class DocDeleteAction extends AbstractAction {
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(
		 *      java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			applyFilter(true, null);
		}
	}

	private class DocGroupComboItemListener implements ItemListener {
		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(
		 *      java.awt.event.ItemEvent)
		 */
		public void itemStateChanged(ItemEvent e) {
			refreshView();
		}
	}

	private class DrillInAction extends AbstractAction {
		DrillInAction() {
			super(resourceBundle.getString("DRILL_IN"));

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/analyze.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, resourceBundle
					.getString("DRILL_IN"));
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(
		 *      java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Drilling reads the current row of whichever data set is on screen; with no rows
			// there is nothing to drill into.
			DataSet dataSet = alternateMode ? alternateDataSet
					: SalesFairOrderListFrame.this.dataSet;

			if (dataSet.rowCount() == 0) {
				return;
			}

			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
					.toString();
			String level = ((CodeValue) levelCombo.getSelectedItem()).code
					.toString();

			// drillLevel 2 means both the document and the product dimension are already drilled
			// to their lowest level, so nothing further happens.
			if (drillLevel == 2) {
				return;
			}

			String newDocGroup = "";
			String newLevel = "";
			String newSubLevel = "";
			String condName = "";

			// The DOC group is the deepest document level: its row key is kept as a condition and
			// the group stays unchanged.
			if (docGroup.equals("DOC")) {
				drillInValues.put("DOC_NUM", dataSet.getString("DOC_NUM"));
				drillInValues.put("DOC_TYPE", dataSet.getString("DOC_TYPE"));
				drillInValues.put("DOC_UNIT_ID", dataSet
						.getBigDecimal("DOC_UNIT_ID"));
				// Moves 0 to -1, keeps -1, and turns 1 (product already drilled) into 2.
				drillLevel = (drillLevel == 0 ? -1 : (drillLevel == -1 ? -1
						: 2));
			} else if (docGroup.length() == 0) {
				newDocGroup = "COMPANY";
			} else {
				newDocGroup = (docGroup.equals("RCV_WAREH") ? "DOC"
						: "RCV_WAREH");
				String condColumn = (docGroup.equals("RCV_WAREH") ? "RCV_WAREH_ID"
						: "COMPANY_ID");
				drillInValues.put(condColumn, dataSet
						.getBigDecimal(condColumn));
			}

			// Product levels drill BRAND to PROD_CAT to PROD_CLS to PRODUCT, and an empty level
			// starts at BRAND; each step records the current row's id for the level being left.
			if (level.equals("BRAND")) {
				newLevel = "PROD_CAT";
				condName = "BRAND_ID";
			} else if (level.equals("PROD_CAT")) {
				newLevel = "PROD_CLS";
				condName = "PROD_CAT_ID";
			} else if (level.equals("PRODUCT")) {
				// With spreading on, the PRODUCT level is still grouped by class, so only the
				// class id is kept and the product dimension is not marked as fully drilled.
				if (spreadCheck.isEnabled() && spreadCheck.isSelected()) {
					condName = "PROD_CLS_ID";
				} else {
					condName = "PROD_ID";
					// Moves 0 to 1, keeps 1, and turns -1 (document already drilled) into 2.
					drillLevel = (drillLevel == 0 ? 1 : (drillLevel == 1 ? 1
							: 2));
				}
			} else if (level.length() == 0) {
				newLevel = "BRAND";
			} else {
				newLevel = "PRODUCT";
				condName = "PROD_CLS_ID";
			}

			if (condName.length() > 0) {
				// The condition value keeps the column's own type, string or number, so it matches
				// the column it filters.
				drillInValues.put(condName, dataSet.getColumn(condName)
						.getDataType() == Variant.STRING ? dataSet
						.getString(condName) : dataSet
						.getBigDecimal(condName));
			}

			if (newDocGroup.length() > 0) {
				docGroupCombo.setSelectedItem(new CodeValue(newDocGroup,
						DataModel.getDefault().getCaption(newDocGroup)));
			}

			if (newLevel.length() > 0) {
				// The combo's first entry is the empty level, hence the +1 over the record index;
				// a failed locate gives -1 and thus selects the empty entry.
				levelCombo.setSelectedIndex(codeRecords.locate(0, "CODE",
						newLevel, 32) + 1);
			}

			// Set before the refresh so the refresh can tell a drill-in apart from a plain refresh
			// and use drillInValues.
			drillInTriggered = true;

			refreshAction
					.actionPerformed(new ActionEvent(
							refreshAction,
							0,
							(String) refreshAction
									.getValue(Action.ACTION_COMMAND_KEY)));

			showStatus();
		}
	}

	/**
	 * 订货完成
	 *
	 */
	private class FinishAction extends AbstractAction {
		FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/stop.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("FINISH"));
		}

		/**
		 * 销售订货完成
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(
		 *      java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			class FinishWorker implements WireWorker.Worker {
				/**
				 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
				 */
				public Object work() throws Throwable {
					SalesFair sf = (SalesFair) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder messageHolder = new VariantHolder();
					// Any failure reported by the server is rethrown with its message so the
					// worker does not run the hook as if the close succeeded.
					if (!sf.close(tfrNum, null, messageHolder)) {
						throw new Exception((String) messageHolder.value);
					}
					return null;
				}
			}

			worker.setWorker(new FinishWorker());

			class FinishHook implements WireWorker.Hook {
				/**
				 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(
				 *      Object)
				 */
				public void hook(Object result) {
					// Runs after a successful close to reload the closed state and update the
					// status bar.
					loadClosedState();
					showStatus();
				}
			}

			worker.setHook(new FinishHook());
			worker.start();
		}
	}

	private class IbiCheckItemListener implements ItemListener {
		/**
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.
		 *      ItemEvent)
		 */
		public void itemStateChanged(ItemEvent e) {
			// Deselection events are ignored; only the selecting event rebuilds the filter.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			if (ibiCheck.isSelected()) {
				dataSet.empty();
				alternateDataSet.empty();

				// Restricts IBI rows to in-progress documents of this fair's tfrNum that are
				// neither cancelled nor suspended.
				ConditionTree addtlBound = new ConditionTree();
				addtlBound.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode l = new ConditionLeafNode("PROGRESS", 22,
						"=");
				l.setString("PG");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("TFR_NUM", 22, "=");
				l.setString(tfrNum);
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("CANCELLED", 22, "=");
				l.setString("F");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				l = new ConditionLeafNode("SUSPENDED", 22, "=");
				l.setString("F");
				addtlBound.addChildLast(addtlBound.getRoot(), l);

				// The filter schema follows the two switches: alternate mode adds the _BXI suffix,
				// and including lower units uses the LOWER schemas with the unit hierarchy
				// variables.
				if (!alternateMode && !lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");
				} else if (alternateMode && !lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");
				} else if (!alternateMode && lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
							unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
							"VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1",
							unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER");
				} else if (alternateMode && lowerUnitCheck.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND", addtlBound);
					dataSetFilterPanel.getVariables().put(
							"PRIV_SALES_FAIR_ORDER_LIST",
							"SALES_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
							unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
							"VE;WH");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1",
							unitHierId);
					dataSetFilterPanel.getVariables().put(
							"VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put(
							"SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER_BXI");
				}

				refreshView();
			}

			showStatus();
		}
	}

	private class LabelMouseListener extends MouseAdapter {
		/**
		 * @see java.awt.event.MouseAdapter#mouseClicked(
		 *      java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only double clicks act; a single click is ignored.
			if (e.getClickCount() < 2) {
				return;
			}

			// The label name is expected as "dimension,level", for example "PROD,BRAND"; clicking
			// the level already shown does nothing.
			String[] tmp = ((JLabel) e.getComponent()).getName().split(",");
			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code
					.toString();
			String level = ((CodeValue) levelCombo.getSelectedItem()).code
					.toString();

			String newDocGroup = "";
			String newLevel;

			if (tmp[0].equals("PROD")) {
				if (tmp[1].equals(level)) {
					return;
				}

				// Going back on the product side drops its drill mark but keeps a document drill
				// (-1).
				drillLevel = ((drillLevel == 2) || (drillLevel == -1) ? -1 : 0);

				if (tmp[1].equals("BRAND")) {
					newLevel = "PROD_CAT";
				} else if (tmp[1].equals("PROD_CAT")) {
					newLevel = "PROD_CLS";
				} else {
					newLevel = "PRODUCT";
				}
			} else {
				if (tmp[1].equals(docGroup)) {
					return;
				}

				// Going back on the document side drops its drill mark but keeps a product drill
				// (1).
				drillLevel = ((drillLevel == 2) || (drillLevel == 1) ? 1 : 0);

				newLevel = tmp[1].equals("RCV_WAREH") ? "DOC" : "RCV_WAREH";
			}

			applyFilter(tmp[0].equals("DOC"), newLevel);
		}
	}
}
