package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * List frame for purchase-fair orders; row edits reprice and recompute amounts through column
 * listeners, and grouping combos plus drill-in narrow the query step by step.
 */
public class PurchaseFairOrderListFrame extends SingleDataSetFrame {

	private class DocDeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			updateGroupSelection(true, null);
		}
	}

	private JCheckBox lowerUnitCheckBox;
	private JCheckBox ibiCheckBox;

	private class DataSetQtyColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			// A pricing failure is only printed, so amounts are still recomputed with whatever
			// prices the row already has.
			try {
				// Only PUI and IBI rows are repriced; other document types keep their prices and
				// only the amounts change.
				if (dataSet.getString("DOC_TYPE").equals("PUI")) {
					applyPuiPrices(dataSet);
				} else if (dataSet.getString("DOC_TYPE").equals("IBI")) {
					applyIbiPrices(dataSet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			recalcAmounts(column);
		}

		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			// A null quantity skips every check, so clearing a quantity is always accepted.
			if (!value.isNull()) {
				// Only rows still in progress PG and not cancelled may be edited; otherwise the
				// message names the document kind and number.
				if (!(dataSet.getString("PROGRESS").equals("PG") || dataSet
						.getString("PROGRESS").equals("PG"))
						|| dataSet.getString("CANCELLED").equals("T")) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_OBJECT_CAN_NOT_BE_MODIFIED"),
											dataSet.getString("DOC_TYPE")
													.equals("IBI") ? DataModel
													.getDefault().getCaption(
															"IBI")
													: DataModel.getDefault()
															.getCaption("PUI"),
											dataSet.getString("DOC_NUM")));
				}
				try {
					VariantHolder prodClassVh = new VariantHolder();
					prodClassVh.value = new TransientRecordSet();
					VariantHolder messageVh = new VariantHolder();
					// The product must resolve from class, colour, spec (prefixed with '#') and
					// edition before a quantity is accepted; the lookup's message becomes the
					// error.
					if (!ProductHelper.getByNumberEr(catalogCode,
							productContext, new Object[] {
									dataSet.getString("PROD_CLS_CODE"),
									dataSet.getString("COLOR_CODE"),
									'#' + dataSet.getString("SPEC_NUM"),
									dataSet.getString("EDITION") }, false,
							null, prodClassVh, messageVh)) {
						throw new Exception((String) messageVh.value);
					}
				} catch (Exception ee) {
					throw new DataSetException(ee.getMessage());
				}
				// The quantity is rounded to the row's QTY_DIGIT decimals before the sign check,
				// e.g. 2.345 with 2 digits becomes 2.35.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
				// Negatives are rejected unless allowNegativeQty is set; zero is always allowed.
				if (!allowNegativeQty
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
											DataModel.getDefault().getCaption(
													"PSI_DTL.QTY"), 0));
				}
			}
		}
	}

	private class DataSetTaxRateColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			recalcAmounts(column);
		}
	}

	private class DataSetUnitPriceColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			recalcFinalPrice(column);
		}
	}

	private class DocGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumnLayout();
		}
	}

	private class FinishAction extends AbstractAction {

		FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/stop.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("FINISH"));
		}

		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					PurchaseFair ibi = (PurchaseFair) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(PurchaseFair.class);
					VariantHolder messageVh = new VariantHolder();
					// Closes this participant's fair for the current list at the VE level for all
					// entries "*"; a false result carries its reason in messageVh.
					if (!ibi.closeParticipant(listKey, "VE", ownerId, "*",
							messageVh)) {
						throw new Exception((String) messageVh.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook reloads and refreshes the status after the close work has
					// completed.
					loadFinished();
					showStatus();
				}
			});
			worker.start();
		}
	}

	private class IbiCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
		      // Deselect events are ignored, so unticking the box does not reload and does not
		      // update the status.
		      if (e.getStateChange() != ItemEvent.SELECTED)
		          return;
		      if (ibiCheckBox.isSelected()) {
		        // Both grids are cleared before the filter schema changes, so rows from the
		        // previous schema are not left on screen.
		        dataSet.empty();
		        alternateDataSet.empty();
		        // Fixed bound: in-progress, uncancelled, unsuspended documents belonging to the
		        // current list key.
		        ConditionTree tree = new ConditionTree();
		        tree.setRoot(new ConditionJointNode("AND"));
		        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
		        node.setString("PG");
		        tree.addChildLast(tree.getRoot(), node);

		        node = new ConditionLeafNode("TFR_NUM", 22, "=");
		        node.setString(listKey);
		        tree.addChildLast(tree.getRoot(), node);
		        node = new ConditionLeafNode("CANCELLED", 22, "=");
		        node.setString("F");
		        tree.addChildLast(tree.getRoot(), node);

		        node = new ConditionLeafNode("SUSPENDED", 22, "=");
		        node.setString("F");
		        tree.addChildLast(tree.getRoot(), node);
		        
		        // Four schemas cover bxi mode crossed with lower-unit view; every branch sets the
		        // same document type, bound and privilege key.
		        if ((!bxiMode)&&(!lowerUnitCheckBox.isSelected())) {
		
			          PurchaseFairOrderListFrame.this.dataSetFilterPanel.getVariables().put(
			                                                                                "DOC_TYPE",
			                                                                                "IBI");
			          dataSetFilterPanel.getVariables().put("BOUND", tree);
			          dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST",
			                                                "PURCHASE_FAIR_ORDER_LIST");

			          dataSetFilterPanel.setSchema("NORMAL");
		
		
		        }else if ((bxiMode)&&(!lowerUnitCheckBox.isSelected())){
		        	  
				          PurchaseFairOrderListFrame.this.dataSetFilterPanel.getVariables().put(
				                                                                                "DOC_TYPE",
				                                                                                "IBI");
				          dataSetFilterPanel.getVariables().put("BOUND", tree);
				          dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST",
				                                                "PURCHASE_FAIR_ORDER_LIST");

				          dataSetFilterPanel.setSchema("NORMAL_BXI");
		          
		          
		        }else if ((!bxiMode)&&(lowerUnitCheckBox.isSelected())){
		        	
			          PurchaseFairOrderListFrame.this.dataSetFilterPanel.getVariables().put(
			                                                                                "DOC_TYPE",
			                                                                                "IBI");
			          dataSetFilterPanel.getVariables().put("BOUND", tree);
			          dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST",
			                                                "PURCHASE_FAIR_ORDER_LIST");
			          // Lower-unit schemas add two unit pickers on the same hierarchy: the first
			          // shows VE and WH but allows only WH, the second allows only VE.
			          dataSetFilterPanel.getVariables()
									    .put("UNIT_HIER_ID",
											 unitHierId);
									dataSetFilterPanel.getVariables()
			  				                  .put("VISIBLE_UNIT_TYPE",
			  								      "VE;WH");
									dataSetFilterPanel.getVariables()
								    .put("SELECTABLE_UNIT_TYPE","WH");
									dataSetFilterPanel.getVariables()
									.put("UNIT_HIER_ID1",unitHierId);
									dataSetFilterPanel.getVariables()
									  .put("VISIBLE_UNIT_TYPE1",
												      "VE");
									dataSetFilterPanel.getVariables()
									    .put("SELECTABLE_UNIT_TYPE1","VE");
									
			          dataSetFilterPanel.setSchema("LOWER");
		          
		        }else if ((bxiMode)&&(lowerUnitCheckBox.isSelected())){
		        	  
				          PurchaseFairOrderListFrame.this.dataSetFilterPanel.getVariables().put(
				                                                                                "DOC_TYPE",
				                                                                                "IBI");
				          dataSetFilterPanel.getVariables().put("BOUND", tree);
				          dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST",
				                                                "PURCHASE_FAIR_ORDER_LIST");
				          dataSetFilterPanel.getVariables()
										    .put("UNIT_HIER_ID",
												 unitHierId);				          
						  dataSetFilterPanel.getVariables()
							                  .put("VISIBLE_UNIT_TYPE",
												      "VE;WH");
						 dataSetFilterPanel.getVariables()
							                  .put("SELECTABLE_UNIT_TYPE","WH");
						 dataSetFilterPanel.getVariables()
												    .put("UNIT_HIER_ID1",
														 unitHierId);
						 dataSetFilterPanel.getVariables()
													  .put("VISIBLE_UNIT_TYPE1",
																      "VE");
									dataSetFilterPanel.getVariables()
									    .put("SELECTABLE_UNIT_TYPE1","VE");
				          dataSetFilterPanel.setSchema("LOWER_BXI");
		        	  
		        	  
		          }
		        refreshColumnLayout();
		      }
		      showStatus();  
		}
	}

	private class LabelMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				// The label name is expected as "SIDE,LEVEL", for example "PROD,BRAND"; a name
				// without a comma fails on s[1].
				String[] s = ((JLabel) e.getComponent()).getName().split(",");
				String docGroup = ((CodeValue) groupByCombo.getSelectedItem()).code
						.toString();
				String prodGroup = ((CodeValue) productGroupCombo
						.getSelectedItem()).code.toString();
				if (s[0].equals("PROD")) {
					if (s[1].equals(prodGroup)) {
						return;
					}
					// Switching the product grouping keeps only a document-side drill level: 2 or
					// -1 become -1, anything else resets to 0.
					drillInLevel = drillInLevel == 2 || drillInLevel == -1 ? -1 : 0;
					// The label name holds the level being left, so the next finer product level
					// is chosen: BRAND to PROD_CAT, PROD_CAT to PROD_CLS, anything else to
					// PRODUCT.
					if (s[1].equals("BRAND")) {
						s[1] = "PROD_CAT";
					} else if (s[1].equals("PROD_CAT")) {
						s[1] = "PROD_CLS";
					} else {
						s[1] = "PRODUCT";
					}
				} else {
					if (s[1].equals(docGroup)) {
						return;
					}
					// Switching the document grouping keeps only a product-side drill level: 2 or
					// 1 become 1, anything else resets to 0.
					drillInLevel = drillInLevel == 2 || drillInLevel == 1 ? 1 : 0;
					// The document side toggles between two levels; any name other than RCV_WAREH
					// moves to RCV_WAREH.
					s[1] = s[1].equals("RCV_WAREH") ? "DOC" : "RCV_WAREH";
				}
				updateGroupSelection(s[0].equals("DOC"), s[1]);
			}
		}
	}

	private class ListTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				drillInPending = true;
				// Double-clicking a row runs the same drill-in as the toolbar action.
				drillInAction.actionPerformed(new ActionEvent(drillInAction, 0,
						(String) drillInAction.getValue("ActionCommandKey")));
			}
		}
	}

	private boolean bxiMode = false;
	private boolean allowNegativeQty = false;
	private JComboBox groupByCombo;
	private JComboBox productGroupCombo;
	private JCheckBox detailCheckBox;
	private StorageDataSet brandDataSet;
	private TdDataSet alternateDataSet;
	private RecordSet codeRecordSet;

	private String listKey = "";
	private String currentFilter;
	private String unitHierId = "";
	private String catalogCode = null;
	private BigDecimal ownerId = null;
	private ArrayList<Column> columns = new ArrayList<Column>();
	private HashMap<String, Object> productContext = null;
	private boolean drillInPending = false;
	private HashMap<String, Object> drillInParams = new HashMap<String, Object>();
	private int drillInLevel = 0;

	private static java.util.ResourceBundle resourceBundle = java.util.ResourceBundle
			.getBundle(PurchaseFairOrderListFrame.class.getPackage().getName()
					+ ".Res");
	private DrillInAction drillInAction = new DrillInAction();

	private class DrillInAction extends AbstractAction {
		DrillInAction() {
			super(resourceBundle.getString("DRILL_IN"));
			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/analyze.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, resourceBundle
					.getString("DRILL_IN"));
		}

		public void actionPerformed(ActionEvent e) {
			// In bxi mode the grid shows alternateDataSet, so the current row is read from there.
			DataSet ds = bxiMode ? alternateDataSet : dataSet;
			if (ds.rowCount() == 0) {
				return;
			}
			String docGroup = ((CodeValue) groupByCombo.getSelectedItem()).code
					.toString();
			String prodGroup = ((CodeValue) productGroupCombo
					.getSelectedItem()).code.toString();
			// Level 2 means both the document and product sides are at their finest grouping, so
			// there is nothing further to drill into.
			if (drillInLevel == 2) {
				return;
			}
			String nextDocGroup = "";
			String nextProdGroup = "";
			String keyColumn = "";
			if (docGroup.equals("DOC")) {
				drillInParams.put("DOC_NUM", ds.getString("DOC_NUM"));
				drillInParams.put("DOC_TYPE", ds.getString("DOC_TYPE"));
				drillInParams.put("DOC_UNIT_ID", ds.getBigDecimal("DOC_UNIT_ID"));
				// Drilling at DOC level marks the document side as exhausted: 0 or -1 become -1,
				// and 1 (product side already done) becomes 2, which blocks further drill-in.
				drillInLevel = drillInLevel == 0 ? -1 : drillInLevel == -1 ? -1
						: 2;
			} else if (docGroup.length() == 0) {
				nextDocGroup = "COMPANY";
			} else {
				nextDocGroup = docGroup.equals("RCV_WAREH") ? "DOC"
						: "RCV_WAREH";
				String docKeyColumn = docGroup.equals("RCV_WAREH") ? "RCV_WAREH_ID"
						: "COMPANY_ID";
				drillInParams.put(docKeyColumn, ds.getBigDecimal(docKeyColumn));
			}
			if (prodGroup.equals("BRAND")) {
				nextProdGroup = "PROD_CAT";
				keyColumn = "BRAND_ID";
			} else if (prodGroup.equals("PROD_CAT")) {
				nextProdGroup = "PROD_CLS";
				keyColumn = "PROD_CAT_ID";
			} else if (prodGroup.equals("PRODUCT")) {
				if (detailCheckBox.isEnabled() && detailCheckBox.isSelected()) {
					keyColumn = "PROD_CLS_ID";
				} else if (prodGroup.length() == 0) {
					nextProdGroup = "BRAND";
				} else {
					keyColumn = "PROD_ID";
					// The product side is marked exhausted the same way: 0 or 1 become 1, and -1
					// becomes 2.
					drillInLevel = drillInLevel == 0 ? 1 : drillInLevel == 1 ? 1
							: 2;
				}
			} else {
				nextProdGroup = "PRODUCT";
				keyColumn = "PROD_CLS_ID";
			}
			// The key is stored with the column's own type, so a string key column is not forced
			// into a BigDecimal.
			drillInParams.put(keyColumn, ds.getColumn(keyColumn).getDataType() == Variant.STRING ? ds.getString(keyColumn) : ds
					.getBigDecimal(keyColumn));
			if (nextDocGroup.length() > 0) {
				groupByCombo.setSelectedItem(new CodeValue(nextDocGroup,
						DataModel.getDefault().getCaption(nextDocGroup)));
			}
			if (nextProdGroup.length() > 0) {
				// locate returns the row index in codeRecordSet; +1 skips the combo's first entry,
				// which has no matching row. A miss gives -1 and selects index 0.
				productGroupCombo.setSelectedIndex(codeRecordSet.locate(0,
						"CODE", (Object) nextProdGroup, 32) + 1);
			}
			// The flag is set before the refresh so the reload applies drillInParams as extra
			// conditions.
			drillInPending = true;
			refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
					(String) refreshAction.getValue("ActionCommandKey")));
			showStatus();
		}
	}

}
