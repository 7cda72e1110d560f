package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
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
import javax.swing.JPanel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrderList;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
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
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class PurchaseFairOrderListFrame extends SingleDataSetFrame {

	/**
	 * Goes back one step along the document dimension. Passing isDrillIn true with no target lets
	 * updateGroupSelection choose the step from drillInLevel and the current document grouping,
	 * then refresh. It is the action of docActionButton, shown beside the document breadcrumbs.
	 */
	private class DocDeleteAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			updateGroupSelection(true, null);
		}
	}

	/**
	 * ProdDeleteAction
	 */
	private class ProdDeleteAction extends AbstractAction {

		/**
		 * Goes back one step along the product dimension: isDrillIn false sends
		 * updateGroupSelection up the chain PRODUCT, PROD_CLS, PROD_CAT, BRAND, or first releases
		 * a single pinned product if there is one. It backs prodDeleteButton next to the product
		 * breadcrumbs.
		 */
		public void actionPerformed(ActionEvent e) {
			updateGroupSelection(false, null);
		}
	}

	/**
	 * LowerUnitCheckItemListener
	 */
	private class LowerUnitCheckItemListener implements ItemListener {
		/**
		 * Re-targets the filter panel when the lower-unit box changes. Unlike the document-type
		 * listeners it reacts to ticking and unticking alike, leaves both data sets and the column
		 * layout as they are, and only swaps the panel's variables and schema.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			// BOUND limits what the filter panel offers to lines with PROGRESS PG of the current
			// fair (listKey) that are neither cancelled nor suspended. The tree is rebuilt on each
			// event so it carries the listKey in force now rather than the one used in prepared.
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));
			//进度为[PG]
			ConditionLeafNode n1 = new ConditionLeafNode("PROGRESS", 22,
					"=");
			n1.setString("PG");
			tree.addChildLast(tree.getRoot(), n1);
			//展会限定
			ConditionLeafNode n2 = new ConditionLeafNode("TFR_NUM", 22,
					"=");
			n2.setString(listKey);
			tree.addChildLast(tree.getRoot(), n2);
			//没有撤销 = [F]
			ConditionLeafNode n3 = new ConditionLeafNode("CANCELLED", 22,
					"=");
			n3.setString("F");
			tree.addChildLast(tree.getRoot(), n3);
			//没有终止 = [F]
			ConditionLeafNode n4 = new ConditionLeafNode("SUSPENDED", 22,
					"=");
			n4.setString("F");
			tree.addChildLast(tree.getRoot(), n4);
			
			//选中客户下级单位
			if(lowerUnitCheckBox.isSelected()){
				// PUI is tested before IBI, so when both boxes are ticked the panel is set up for
				// PUI; the BXI variants differ only in the schema name.
				if(puiCheckBox.isSelected()&&!bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER");
				}
				else if(puiCheckBox.isSelected()&&bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER_BXI");
				}
				else if(ibiCheckBox.isSelected()&&!bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER");
				}
				else if(ibiCheckBox.isSelected()&&bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER_BXI");
				}
			} else{
				//没选中客户下级单位
				if(puiCheckBox.isSelected()&&!bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");
				}
				else if(puiCheckBox.isSelected()&&bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");
				}
				else if(ibiCheckBox.isSelected()&&!bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");
				}
				else if(ibiCheckBox.isSelected()&&bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "IBI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");
				}
			}
			// Re-evaluates actions and column editability; the lower-unit box also decides whether
			// beforeRefresh adds the owner's COMPANY_CODE condition on the next refresh.
			showStatus();
		}
	}

	/**
	 * PuiCheckItemListener
	 */
	private class PuiCheckItemListener implements ItemListener {
		/**
		 * Reacts only to the PUI box becoming ticked; an unticking event returns before even
		 * calling showStatus. Nothing here unticks IBI, so both types can be active at once, which
		 * listEntity sends as 'PUI;IBI'.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (puiCheckBox.isSelected()) {
				
				// Both data sets are emptied so rows listed under the previous document-type
				// filter disappear before the schema changes.
				dataSet.empty();
				alternateDataSet.empty();
				
				// The same four-condition BOUND tree the lower-unit listener builds, made from the
				// current listKey.
				ConditionTree tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));
				//进度为[PG]
				ConditionLeafNode n1 = new ConditionLeafNode("PROGRESS", 22,
						"=");
				n1.setString("PG");
				tree.addChildLast(tree.getRoot(), n1);
				//展会限定
				ConditionLeafNode n2 = new ConditionLeafNode("TFR_NUM", 22,
						"=");
				n2.setString(listKey);
				tree.addChildLast(tree.getRoot(), n2);
				//没有撤销 = [F]
				ConditionLeafNode n3 = new ConditionLeafNode("CANCELLED", 22,
						"=");
				n3.setString("F");
				tree.addChildLast(tree.getRoot(), n3);
				//没有终止 = [F]
				ConditionLeafNode n4 = new ConditionLeafNode("SUSPENDED", 22,
						"=");
				n4.setString("F");
				tree.addChildLast(tree.getRoot(), n4);
				
				// These four branches cover every combination of bxiMode and the lower-unit box,
				// so one schema is always applied here: NORMAL or LOWER, with a _BXI suffix in BXI
				// mode.
				if(!bxiMode && !lowerUnitCheckBox.isSelected()){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL");
				} 
				
				else if (bxiMode && !lowerUnitCheckBox.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.setSchema("NORMAL_BXI");
				} 
				
				else if (!bxiMode&& lowerUnitCheckBox.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER");
				}
				else if (bxiMode && lowerUnitCheckBox.isSelected()) {
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
					dataSetFilterPanel.setSchema("LOWER_BXI");
				}
				// refreshColumnLayout detaches the table, empties dataSet again, clears the
				// modified flag and reapplies column visibility and detail key columns for the
				// current groupings.
				refreshColumnLayout();
			}

			showStatus();
		}
	}

	/**
	 * TdDataSetTdKeysValidateListener
	 */
	private class TdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * Checks the key part of a spread row in detailDataSet and resolves it to a product code.
		 * A row lacking PROD_CLS_CODE or SPEC_NUM gets a null PROD_CODE and no lookup. Otherwise
		 * the product is found by a four-part key of class code, color code, '#' plus spec number,
		 * and edition, for example {'C100', '01', '#3', ''}; a lookup failure surfaces as a
		 * DataSetException with the helper's message.
		 */
		@Override
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			if ((row.getString("PROD_CLS_CODE").length() == 0)
					|| (row.getString("SPEC_NUM").length() == 0)) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");

				return;
			}

			// vRecordSet is primed with a new TransientRecordSet for the helper to fill; the value
			// left in vCatalogCode becomes the exception message when the lookup fails.
			VariantHolder vRecordSet = new VariantHolder();
			vRecordSet.value = new TransientRecordSet();

			VariantHolder vCatalogCode = new VariantHolder();
			try {
				if (!ProductHelper.getByNumberEr(
						catalogCode,
						productContext,
						new Object[] {
								row.getString("PROD_CLS_CODE"),
								row.getString("COLOR_CODE"),
								"#" + row.getString("SPEC_NUM"),
								row.getString("EDITION")
						},
						false,
						null, vRecordSet, vCatalogCode)) {
					throw new Exception((String) vCatalogCode.value);
				}

				// The first matching record is kept in currentProduct before PROD_CODE is written,
				// so that when DataSetProdCodeColumnChangeListener validates the new code it uses
				// this record instead of a second lookup and then clears the field in its finally
				// block.
				currentProduct = ((RecordSet) vRecordSet.value).getRecord(0);
				dataSet.getDataSet()
						.setString("PROD_CODE",
								currentProduct.getField("PROD_CODE").getString());
			} catch (Exception e) {
				// Every failure, lookup or otherwise, leaves as a DataSetException carrying only
				// the message text.
				throw new DataSetException(e.getMessage());
			}
		}
	}

	/**
	 * SpreadedCheckActionListener
	 * 
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		/**
		 * Toggles between the spread view (detailDataSet over dataSet) and the plain dataSet. An
		 * ActionListener fires on user clicks, not on setSelected, so programmatic changes to the
		 * box do not switch the view here.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			setDetailView(detailCheckBox.isSelected());
		}
	}

	/**
	 * ProportionCheckAction
	 */
	private class ProportionCheckAction extends AbstractAction {

		/**
		 * Takes the caption and tooltip from PROPORTION_CHECK in the resource bundle. Its button
		 * is created hidden in initComponents, and showStatus enables the action only when rows
		 * are listed in BXI mode or in the spread view.
		 */
		ProportionCheckAction() {
			super(resourceBundle.getString("PROPORTION_CHECK"), null);
			// The icon is loaded from the class path only at run time; under Beans.isDesignTime
			// the action keeps just its text.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                                    "com/jalratro/workbench/resources/buttons/check.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("PROPORTION_CHECK"));
		}

		public void actionPerformed(ActionEvent e) {
		}
	}

	private JCheckBox docFilterCheckBox;
	private JLabel docFilterLabel;
	private JComboBox docFilterComboBox;
	private JLabel docSortLabel;
	private JComboBox docSortComboBox;
	private JLabel docHintLabel;
	private JPanel docFilterPanel;
	private JCheckBox prodFilterCheckBox;
	private JCheckBox prodDetailCheckBox;
	private JLabel prodFilterLabel;
	private JComboBox prodFilterComboBox;
	private JLabel prodSortLabel;
	private JComboBox prodSortComboBox;
	private JPanel prodFilterPanel;
	private JCheckBox optionCheckBox;
	private JCheckBox extraOptionCheckBox;
	private JLabel optionLabel;
	private JComboBox optionComboBox;
	private JButton applyButton;
	private JButton resetButton;
	private JPanel optionPanel;
	private JdbLabel totalQtyValueLabel;
	private JLabel totalQtyLabel;
	private JdbLabel totalAmountValueLabel;
	private JLabel totalAmountLabel;
	private JButton refreshButton;
	private JPanel summaryPanel;
	private JPanel headerPanel;
	private JPanel footerPanel;
	private JButton previousButton;
	private JLabel statusLabel;
	private JButton nextButton;
	private JLabel pageLabel;
	private JPanel navigationPanel;
	private JPanel toolPanel;
	private StorageDataSet fairDataSet;
	private StorageDataSet vendorDataSet;
	private StorageDataSet warehouseDataSet;
	private StorageDataSet categoryDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet colorDataSet;

	/**
	 * Pick-list source shared by the SPEC_CODE, SPEC_NUM and SPEC_NAME columns of both dataSet and
	 * bxiDataSet, keyed by SPEC_ID; filled in prepared.
	 */
	private StorageDataSet specDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * Product categories; resolves PROD_CAT_NAME from PROD_CAT_ID and also backs each
	 * PROD_CAT_NAME_n column that prepared creates for a PROD_CAT_ID@n entry of extraColumnSpec.
	 */
	private StorageDataSet prodCatDataSet;

	/**
	 * BOOLEAN system codes; turns the CANCELLED code of a row into CANCELLED_DESC.
	 */
	private StorageDataSet booleanDataSet;

	/**
	 * Storage behind alternateDataSet in BXI mode; opened in initComponents with a fixed column
	 * list, unlike dataSet, which is opened in prepared once the extra columns are known.
	 */
	private StorageDataSet bxiDataSet;

    /**
     * Spreads dataSet by SPEC_NUM for the detail view. It wraps dataSet only while
     * setDetailView(true) is in force; its key columns are rebuilt in refreshColumnLayout and its
     * value columns set in prepared.
     */
    private TdDataSet detailDataSet;
	private StorageDataSet sizeDataSet;
	private TdDataSet masterTdDataSet;
	/**
	 * BXI-mode view over bxiDataSet. Its listeners fill COLOR_CODE and the quantity columns from
	 * EGN_STR as rows load, keep SAT_ID consistent with the QTY$ columns, and rebuild UNIT_QTY and
	 * EGN_STR on each update.
	 */
	private TdDataSet alternateDataSet;

	/**
	 * Open fairs (CHECKED T, CLOSED F) from prepareData, assigned in prepared;
	 * TfrNameComboItemListener reads UNIT_HIER_ID and PTS_CTRL of the chosen fair from it.
	 */
	private RecordSet fairRecordSet;

	/**
	 * PROD_GRP_BY codes, in the order they appear in productGroupCombo after its leading blank
	 * entry; a record's index plus one is therefore its combo index, which drill-in and go-back
	 * rely on.
	 */
	private RecordSet codeRecordSet;

	/**
	 * Rows returned by the last listEntity call in BXI mode; afterRefresh copies them into
	 * alternateDataSet. Not updated outside BXI mode.
	 */
	private RecordSet listedRecordSet = null;

	/**
	 * Hand-off between the key validators and DataSetProdCodeColumnChangeListener: a validator
	 * stores the product it found, the PROD_CODE listener consumes it and resets it to null.
	 * applyIbiPrices reads LST_PRICE from it when priceSource is TP.
	 */
	private Record currentProduct = null;

	/**
	 * PURCHASE_FAIR_ORDER privilege; showStatus makes QTY, or BOX in BXI mode, editable only with
	 * it.
	 */
	private boolean canEdit;

	/**
	 * PURCHASE_FAIR_CLOSE_PARTICIPANT privilege, required for finishAction to be enabled.
	 */
	private boolean canClose;

	/**
	 * Whether the participant found by loadFinished has finished; also true when none is found.
	 * While true finishAction stays disabled.
	 */
	private boolean fairFinished;

	/**
	 * True while bxiCheck is ticked; selects alternateDataSet over dataSet in listing, flushing,
	 * drill-in, go-back and showStatus.
	 */
	private boolean bxiMode = false;

	/**
	 * Entry for PUI in the DOC_NEGATIVE_QUANTITY_ALLOWED table; when false,
	 * DataSetQtyColumnChangeListener rejects quantities below zero for every document type.
	 */
	private boolean allowNegativeQty = false;

	/**
	 * From PURCHASE_PRICE_ABSENTABLE; when true, applyPuiPrices uses a zero placeholder price
	 * instead of failing if no purchase price is found.
	 */
	private boolean allowMissingPrice = false;

	/**
	 * Raw TRADE_FAIR_ORDER_PROPERTY_FIELDS parameter, a ';'-separated list of KEY=VALUE pairs of
	 * which prepared reads only the PROD_CLS entry.
	 */
	private String propertyFields;

	/**
	 * '+'-separated extra product columns, e.g. 'GENDER+PROD_CAT_ID@12{Line}'. Plain names become
	 * PROD_CLS columns; a PROD_CAT_ID@n{caption} entry becomes a hidden id column and a
	 * category-name column, both numbered n.
	 */
	private String extraColumnSpec;

	/**
	 * USER_DEFAULT_WAREHOUSE_NUMBER; loadFinished selects the participant by it as PTP_NUM.
	 */
	private String defaultWarehouseNumber;

	/**
	 * TFR_NUM of the selected fair; used in every BOUND tree, in the list and flush calls, and
	 * when reading or closing the participant. Empty until prepared or the fair combo selects a
	 * fair.
	 */
	private String listKey = "";

	/**
	 * DEFAULT_PURCHASE_FAIR_NUMBER; prepared preselects the fair with this TFR_NUM and falls back
	 * to the first fair.
	 */
	private String currentFilter;

	private String catalogCode = null;

	/**
	 * UNIT_HIER_ID of the selected fair, passed to the filter panel's lower-unit pickers; reset to
	 * empty when the fair changes and refilled from fairRecordSet.
	 */
	private String unitHierId = "";

	/**
	 * Upper-cased PSI_PRICE_SOURCE; the value TP, after trimming, makes applyIbiPrices take prices
	 * from the product's LST_PRICE rather than from the price service.
	 */
	private String priceSource = "";

	/**
	 * Name of the column recalcFinalPrice is handling; non-null only during that call, so nested
	 * calls triggered by its own writes return at once.
	 */
	private String lastChangedColumn = null;

	/**
	 * Cache keys of the price lookups: the vendor, price type, warehouse and product class seen by
	 * the last applyPuiPrices or applyIbiPrices call. A lookup is repeated only when one of its
	 * keys differs or nothing is cached.
	 */
	private String lastPriceType = null;

	/**
	 * DEFAULT_TAX_RATE, or zero if that parameter is absent or not a number; used as the tax rate
	 * of the placeholder price in applyPuiPrices.
	 */
	private BigDecimal defaultTaxRate;

	private BigDecimal lastVendorId = null;

	private BigDecimal lastWarehId = null;

	private BigDecimal lastProdClsId = null;

	/**
	 * Document-type list last sent by listEntity, e.g. 'PUI;IBI' or ';IBI'.
	 */
	private String docTypeFilter;

    /**
     * Columns for dataSet, created in initComponents and extended in prepared before dataSet is
     * opened; their order here is the column order of the data set.
     */
    private ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Read only by beforeRefresh: when it contains DOC or PROD_CLS, the matching level counts as
	 * unfiltered until a DOC_NUM, or a PROD_CLS_ID or PROD_ID, drill-in filter is present, which
	 * can lock quantity editing through fullScanAllowed.
	 */
	private String groupingKey;

	/**
	 * Set just before a drill-in or go-back refresh; refreshGroupLabels shows the breadcrumb panel
	 * only while it is true and resets it, so it applies to exactly one refresh.
	 */
	private boolean drillInPending = false;

	/**
	 * Column-to-value filters taken from the current row at drill-in time; beforeRefresh turns
	 * them into conditions and refreshGroupLabels clears them afterwards. Values are String or
	 * BigDecimal depending on the column.
	 */
	private HashMap<String, Object> drillInParams = new HashMap<>();

	/**
	 * Which levels are pinned to a single item: 0 none, -1 one document (DOC_NUM), 1 one product
	 * (PROD_ID), 2 both. DrillInAction raises it, go-back lowers it, and refreshGroupLabels hides
	 * the DOC_* or PROD_CODE columns of a pinned level.
	 */
	private int drillInLevel = 0;

	/**
	 * Document grouping codes from outermost to innermost, parallel to docGroupColumns;
	 * refreshGroupLabels walks them to find the levels above the current grouping.
	 */
	private String[] docGroupCodes;

	/**
	 * Product grouping codes from outermost to innermost, parallel to productGroupColumns.
	 */
	private String[] productGroupCodes;

	private String[] docGroupColumns;

	private String[] productGroupColumns;

	/**
	 * Computed by beforeRefresh; false leaves QTY, or BOX in BXI mode, read-only in showStatus
	 * even for users who may edit.
	 */
	private boolean fullScanAllowed = true;

	/**
	 * PURCHASE_FAIR_DETAIL_VIEW privilege; enables closedCombo, which is the same combo as
	 * absentProductCombo.
	 */
	private boolean canViewDetail = false;

	/**
	 * PTS_CTRL flag of the selected fair; while true finishAction stays disabled.
	 */
	private boolean finishing = false;

	/**
	 * Moves the grid one level back up along the document dimension (isDrillIn true) or the
	 * product dimension, or to the level named by toBeGrouped when a breadcrumb label is
	 * double-clicked. It stores in drillInParams the filters that still apply at the new level,
	 * read from the current row, changes the grouping combo, marks drillInPending and fires
	 * refreshAction. At COMPANY on the document side or BRAND on the product side there is no
	 * level above, so it only clears the drill-in state and refreshes.
	 */
	private void updateGroupSelection(boolean isDrillIn, String toBeGrouped) {
		// BXI mode reads keys from alternateDataSet, whose current row is the one the user acted
		// on.
		DataSet dataSet = this.bxiMode ? this.alternateDataSet : this.dataSet;
		String groupItem, prodItem, groupingItem = null, prodItemId = null;
		groupItem = ((CodeValue)this.groupByCombo.getSelectedItem()).code.toString();
		prodItem = ((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString();
		if (isDrillIn) {
			if (groupItem.equals("COMPANY")) {
				this.drillInPending = false;
				this.drillInLevel = 0;
			} else {
				if (toBeGrouped == null) {
					// A pinned document (level 2 or -1) is released first: the grouping stays and
					// the current warehouse becomes the filter, with level 2 turning into 1 and -1
					// into 0. For example, at DOC grouping with one document pinned, going back
					// lists all documents of that document's warehouse.
					if (this.drillInLevel == 2 || this.drillInLevel == -1) {
						// the grouping stays; the current warehouse becomes a filter
						groupingItem = "RCV_WAREH_ID";
						this.drillInLevel = (this.drillInLevel == 2) ? 1 : 0;
					} else {
						// Otherwise the grouping moves one level up: DOC to RCV_WAREH, keeping the
						// company of the current row as filter, and RCV_WAREH or no grouping to
						// COMPANY, with no filter. The level stays as it is, since here it is
						// already 0 or 1.
						toBeGrouped = groupItem.equals("DOC") ? "RCV_WAREH" : "COMPANY";
						this.drillInLevel = (this.drillInLevel == 0 || this.drillInLevel == -1) ? 0 : 1;
						if (toBeGrouped.equals("RCV_WAREH"))
							groupingItem = "COMPANY_ID";
					}
				} else if (toBeGrouped.equals("DOC")) {
					// A breadcrumb target: regrouping by DOC keeps the warehouse of the current
					// row as filter, any other target keeps its company.
					groupingItem = "RCV_WAREH_ID";
				} else {
					groupingItem = "COMPANY_ID";
				}
				// The key value is read as a String when the column's data type code is 16 and as
				// a BigDecimal otherwise; beforeRefresh later casts every key not in its string
				// list to BigDecimal.
				if (groupingItem != null)
					this.drillInParams.put(groupingItem, 
							(dataSet.getColumn(groupingItem).getDataType() == 16) ? dataSet
							.getString(groupingItem) : dataSet
							.getBigDecimal(groupingItem));
				// The product side keeps its filter too: a pinned product (level 1) stays pinned
				// by PROD_ID; otherwise the key of the parent of the current product grouping is
				// kept, e.g. grouping PROD_CLS keeps PROD_CAT_ID. At BRAND no product filter is
				// added.
				if (this.drillInLevel == 1) {
					prodItemId = "PROD_ID";
				} else if (prodItem.equals("PROD_CAT")) {
					prodItemId = "BRAND_ID";
				} else if (prodItem.equals("PROD_CLS")) {
					prodItemId = "PROD_CAT_ID";
				} else if (prodItem.equals("PRODUCT")) {
					prodItemId = "PROD_CLS_ID";
				} 
				if (prodItemId != null)
					this.drillInParams.put(prodItemId, 
							(dataSet.getColumn(prodItemId).getDataType() == 16) ? dataSet
							.getString(prodItemId) : dataSet
							.getBigDecimal(prodItemId));
				// The combo is changed only after all keys are read, because its item listener
				// runs refreshColumnLayout, which empties dataSet.
				if (toBeGrouped != null)
					this.groupByCombo.setSelectedItem(new CodeValue(toBeGrouped, 
								DataModel.getDefault().getCaption(toBeGrouped)));
				this.drillInPending = true;
			} 
		} else if (prodItem.equals("BRAND")) {
			// BRAND is the top of the product chain, so going back from it drops all drill-in
			// filters.
			this.drillInPending = false;
			this.drillInLevel = 0;
		} else {
			// A pinned product (level 2 or 1) is released first: the grouping stays, the current
			// product class becomes the filter, and level 2 turns into -1 and 1 into 0. Otherwise
			// the grouping moves to the parent: PROD_CAT to BRAND, PROD_CLS to PROD_CAT, anything
			// else to PROD_CLS.
			if (toBeGrouped == null)
				if (this.drillInLevel == 2 || this.drillInLevel == 1) {
					// the grouping stays; the current product class becomes a filter
					this.drillInLevel = (this.drillInLevel == 2) ? -1 : 0;
					groupingItem = "PROD_CLS_ID";
				} else {
					if (prodItem.equals("PROD_CAT")) {
						toBeGrouped = "BRAND";
					} else if (prodItem.equals("PROD_CLS")) {
						toBeGrouped = "PROD_CAT";
					} else {
						toBeGrouped = "PROD_CLS";
					} 
					this.drillInLevel = (this.drillInLevel == 0 || this.drillInLevel == 1) ? 0 : -1;
				}  
			// The filter for the new product grouping is the key of its own parent, e.g. going to
			// PROD_CAT keeps BRAND_ID of the current row; going to BRAND adds none.
			if (groupingItem == null)
				if (toBeGrouped.equals("PROD_CAT")) {
					groupingItem = "BRAND_ID";
				} else if (toBeGrouped.equals("PROD_CLS")) {
					groupingItem = "PROD_CAT_ID";
				} else if (toBeGrouped.equals("PRODUCT")) {
					groupingItem = "PROD_CLS_ID";
				}  
			if (groupingItem != null)
				this.drillInParams.put(groupingItem, 
						(dataSet.getColumn(groupingItem).getDataType() == 16) ? dataSet
						.getString(groupingItem) : dataSet
						.getBigDecimal(groupingItem));
			// The document side keeps its filter: a pinned document stays pinned by DOC_NUM,
			// otherwise the parent key of the current document grouping is kept, COMPANY_ID under
			// RCV_WAREH and RCV_WAREH_ID under DOC.
			if (this.drillInLevel == -1) {
				prodItemId = "DOC_NUM";
			} else if (groupItem.equals("RCV_WAREH")) {
				prodItemId = "COMPANY_ID";
			} else if (groupItem.equals("DOC")) {
				prodItemId = "RCV_WAREH_ID";
			} 
			if (prodItemId != null)
				this.drillInParams.put(prodItemId, 
						(dataSet.getColumn(prodItemId).getDataType() == 16) ? dataSet
						.getString(prodItemId) : dataSet
						.getBigDecimal(prodItemId));
			// Set after all keys are read, as on the document side; the index is the PROD_GRP_BY
			// record's position plus one for the blank first entry.
			if (toBeGrouped != null)
				this.productGroupCombo.setSelectedIndex(this.codeRecordSet.locate(0, 
							"CODE", toBeGrouped, 32) + 1);
			this.drillInPending = true;
		} 
		// Fires refreshAction as the toolbar button would, then updates the enabled actions.
		this.refreshAction.actionPerformed(new ActionEvent(this.refreshAction, 0, 
					(String)this.refreshAction.getValue("ActionCommandKey")));
		showStatus();
	}

	/**
	 * Runs after each refresh: shows breadcrumb labels for the drilled levels and decides which
	 * grouping columns are visible. Breadcrumbs are built from the current row only while
	 * drillInPending is true; otherwise the panel is hidden and drillInLevel is reset to 0. Column
	 * visibility is recomputed on every call, and the table is rebound only if some visibility
	 * actually changed. The finally block clears the drill-in state even if a step throws.
	 */
	private void refreshGroupLabels() {
		try {
			DataSet dataSet = this.bxiMode ? this.alternateDataSet : this.dataSet;
			String groupItem = ((CodeValue)this.groupByCombo.getSelectedItem()).code.toString();
			String prodItem = ((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString();
			this.detailPanel.setVisible(this.drillInPending);
			if (!this.drillInPending)
				this.drillInLevel = 0; 
			// Collects the columns of the levels above the current grouping, since the loop stops
			// at the current code. For example, document grouping DOC adds COMPANY_NAME,
			// COMPANY_CODE, RCV_WAREH_NUM and RCV_WAREH_NAME, COMPANY adds nothing, and an empty
			// grouping adds nothing either.
			ArrayList<String> groupingColumns = new ArrayList<>();
			if (groupItem.length() > 0)
				for (int i = 0; i < this.docGroupCodes.length && 
					!this.docGroupCodes[i].equals(groupItem); i++) {
					if (this.docGroupCodes[i].equals("COMPANY")) {
						groupingColumns.add("COMPANY_NAME");
						groupingColumns.add("COMPANY_CODE");
					} else if (this.docGroupCodes[i].equals("RCV_WAREH")) {
						groupingColumns.add("RCV_WAREH_NUM");
						groupingColumns.add("RCV_WAREH_NAME");
					} 
				}  
			// Same for the product dimension: grouping PRODUCT adds BRAND_NAME, PROD_CAT_NAME,
			// PROD_NAME and PROD_CLS_CODE, grouping PROD_CAT adds only BRAND_NAME.
			if (prodItem.length() > 0)
				for (int i = 0; i < this.productGroupCodes.length && 
					!this.productGroupCodes[i].equals(prodItem); i++) {
					if (this.productGroupCodes[i].equals("BRAND")) {
						groupingColumns.add("BRAND_NAME");
					} else if (this.productGroupCodes[i].equals("PROD_CAT")) {
						groupingColumns.add("PROD_CAT_NAME");
						groupingColumns.add("PROD_NAME");
					} else if (this.productGroupCodes[i].equals("PROD_CLS")) {
						groupingColumns.add("PROD_CLS_CODE");
					} 
				}  
			// Breadcrumbs need a current row, because their texts are read from it.
			if (this.drillInPending && dataSet.rowCount() > 0) {
				this.detailNorthPanel.removeAll();
				this.detailCenterPanel.removeAll();
				// labels are shown for the levels up to the current grouping only
				boolean found = false;
				int docColumn = 1;
				for (int j = 0; j < this.docGroupCodes.length; 
					j++) {
					if (found && !this.docGroupCodes[j].equals(groupItem))
						continue; 
					if (this.docGroupCodes[j].equals(groupItem)) {
						found = true;
						if (this.drillInLevel == 0 || this.drillInLevel == 1)
							continue; 
					} 
					if (dataSet.getString(this.docGroupColumns[j]).length() > 0) {
						JLabel dimLabel = new JLabel();
						dimLabel.setName("DOC," + this.docGroupCodes[j]);
						// The label text is a prefix, a comma and the level's docGroupColumns
						// value, e.g. 'W01,Main' for a warehouse; DOC uses DOC_TYPE_DESC as
						// prefix, COMPANY its COMPANY_CODE.
						dimLabel.setText((this.docGroupCodes[j].equals("DOC") ? (
								String.valueOf(dataSet.getString("DOC_TYPE_DESC")) + ",") : 
								this.docGroupCodes[j].equals("RCV_WAREH") ? (
								String.valueOf(dataSet.getString("RCV_WAREH_NUM")) + ",") : 
								this.docGroupCodes[j].equals("COMPANY") ? (
								String.valueOf(dataSet.getString("COMPANY_CODE")) + ",") : 
								"") + dataSet
								.getString(this.docGroupColumns[j]));
						dimLabel.setForeground(SystemColor.activeCaption);
						dimLabel.addMouseListener(new LabelMouseListener());
						this.detailCenterPanel.add(dimLabel, new GridBagConstraints(
									docColumn, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 
										5, 5, 0), 0, 0));
						docColumn++;
					} 
				} 
				// Product labels follow the same rule, with the current level labelled only when a
				// product is pinned (level 1 or 2), and show just the productGroupColumns value of
				// the row.
				found = false;
				int modelColumn = 1;
				for (int k = 0; k < this.productGroupCodes.length; 
					k++) {
					if (found && !this.productGroupCodes[k].equals(prodItem))
						continue; 
					if (this.productGroupCodes[k].equals(prodItem)) {
						found = true;
						if (this.drillInLevel == 0 || this.drillInLevel == -1)
							continue; 
					} 
					if (dataSet.getString(this.productGroupColumns[k])
							.length() > 0) {
						JLabel dimLabel = new JLabel();
						dimLabel.setName("PROD," + this.productGroupCodes[k]);
						dimLabel.setText(dataSet
								.getString(this.productGroupColumns[k]));
						dimLabel.setForeground(SystemColor.activeCaption);
						dimLabel.addMouseListener(new LabelMouseListener());
						this.detailNorthPanel.add(dimLabel, new GridBagConstraints(
									modelColumn, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 
										5, 5, 0), 0, 0));
						modelColumn++;
					} 
				} 
				// With any product label present, the caption goes in grid column 0, the labels in
				// 1 up to modelColumn - 1, then the stretching footerGridPanel and the go-back
				// button; three labels occupy columns 1 to 3, the filler 5 and the button 6.
				if (modelColumn > 1) {
					this.detailProdLabel.setText(MessageFormat.format(
								DataModel.getDefault().getLabel("INFO_OF"), 
								DataModel.getDefault().getCaption("PRODUCT")));
					this.detailNorthPanel.add(this.detailProdLabel, 
							new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 
								0, new Insets(0, 5, 5, 0), 0, 0));
					this.detailNorthPanel.add(this.footerGridPanel, 
							new GridBagConstraints(modelColumn + 1, 0, 1, 1, 
								1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 5), 0, 0));
					this.detailNorthPanel.add(this.prodDeleteButton, 
							new GridBagConstraints(modelColumn + 2, 0, 1, 1, 
								0.0D, 0.0D, 13, 0, new Insets(0, 5, 5, 5), 0, 0));
				} 
				// The document breadcrumbs are laid out the same way on grid row 2, with
				// detailSouthPanel as filler and docActionButton as the go-back button.
				if (docColumn > 1) {
					this.detailLabel.setText(MessageFormat.format(
								DataModel.getDefault().getLabel("INFO_OF"), 
								DataModel.getDefault().getCaption("DOCUMENT")));
					this.detailCenterPanel.add(this.detailLabel, 
							new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, 17, 
								0, new Insets(0, 5, 5, 0), 0, 0));
					this.detailCenterPanel.add(this.detailSouthPanel, 
							new GridBagConstraints(docColumn + 1, 2, 1, 1, 
								1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 5), 0, 0));
					this.detailCenterPanel.add(this.docActionButton, 
							new GridBagConstraints(docColumn + 2, 2, 1, 1, 
								0.0D, 0.0D, 13, 0, new Insets(0, 5, 5, 5), 0, 0));
				} 
			} 
			// Columns of the levels above the grouping are hidden while drilled in, where the
			// breadcrumbs carry their values, and shown otherwise.
			int colVisible = this.drillInPending ? 0 : 1;
			boolean updated = false;
			for (String colName : new String[] { "RCV_WAREH_NUM", "RCV_WAREH_NAME", "COMPANY_NAME", "COMPANY_CODE", "BRAND_NAME", "PROD_CAT_NAME", "PROD_NAME", "PROD_CLS_CODE" }) {
				if (groupingColumns.contains(colName)) {
					if (dataSet.getColumn(colName).getVisible() != colVisible) {
						dataSet.getColumn(colName).setVisible(colVisible);
						if (!updated)
							updated = true; 
					} 
					continue;
				} 
				// PROD_NAME is hidden whenever it is not among those upper-level columns.
				if (colName.equals("PROD_NAME")) {
					if (dataSet.getColumn("PROD_NAME").getVisible() != 0) {
						dataSet.getColumn("PROD_NAME").setVisible(0);
						if (!updated)
							updated = true; 
					} 
					continue;
				} 
				// Every other listed column is shown only when it belongs to the current grouping
				// itself, e.g. RCV_WAREH_NUM and RCV_WAREH_NAME under RCV_WAREH, BRAND_NAME under
				// BRAND, PROD_CLS_CODE under PROD_CLS.
				int shown = 0;
				if (((colName.equals("PROD_CLS_CODE") && 
					prodItem.equals("PROD_CLS")) || (colName
					.equals("BRAND_NAME") && prodItem.equals("BRAND")) || (colName
					.equals("PROD_CAT_NAME") && prodItem
					.equals("PROD_CAT"))) || (colName
					.startsWith(groupItem) && (groupItem
					.equals("COMPANY") || groupItem
					.equals("RCV_WAREH"))))
					shown = 1; 
				if (dataSet.getColumn(colName).getVisible() != shown) {
					dataSet.getColumn(colName).setVisible(shown);
					if (!updated)
						updated = true; 
				} 
			} 
			// Document columns appear only under DOC grouping with no document pinned; with a
			// document pinned its values are in the breadcrumb instead.
			colVisible = groupItem
				.equals("DOC") && (this.drillInLevel == 0 || this.drillInLevel == 1) ? 1 : 0;
			for (String colName : new String[] { "DOC_NUM", "DOC_UNIT_NAME", "DOC_UNIT_CODE", "DOC_TYPE_DESC" }) {
				if (dataSet.getColumn(colName).getVisible() != colVisible) {
					dataSet.getColumn(colName).setVisible(colVisible);
					if (!updated)
						updated = true; 
				} 
			} 
			// PROD_CODE likewise appears only under PRODUCT grouping with no product pinned.
			colVisible = prodItem
				.equals("PRODUCT") && (this.drillInLevel == 0 || this.drillInLevel == -1) ? 1 : 0;
			if (dataSet.getColumn("PROD_CODE").getVisible() != colVisible) {
				dataSet.getColumn("PROD_CODE").setVisible(colVisible);
				if (!updated)
					updated = true; 
			} 
			// The table is detached and attached again so changed visibility takes effect; in
			// normal mode setDetailView decides whether detailDataSet or dataSet is attached.
			if (updated) {
				this.listTable.setDataSet(null);
				if (this.bxiMode) {
					this.listTable.setDataSet(this.alternateDataSet);
				} else {
					this.detailDataSet.setDataSet(null);
					setDetailView((this.detailCheckBox
							.isEnabled() && this.detailCheckBox
							.isSelected()));
				} 
			} 
		} finally {
			// Drill-in state lives for one refresh only; the next plain refresh starts without its
			// filters.
			this.drillInPending = false;
			this.drillInParams.clear();
		} 
	}

	/**
	 * In BXI mode, discards edits to alternateDataSet when the frame is modified and no background
	 * work runs. loading is raised around cancel and reset so the edit listeners added in the
	 * constructor do not mark the frame modified again.
	 */
	protected void afterCancel() {
		if (this.bxiMode && this.alternateDataSet.isOpen() && 
			isModified() && this.worker.isIdle()) {
			this.loading = true;
			try {
				this.alternateDataSet.cancel();
				this.alternateDataSet.reset();
			} finally {
				this.loading = false;
			} 
		} 
	}

	/**
	 * Rebuilds filterTree for the coming refresh from the owner restriction, the drill-in filters
	 * and whatever the tree held before, and decides fullScanAllowed. If neither document type is
	 * ticked, PUI is ticked first, which through its listener empties both data sets and reapplies
	 * the column layout.
	 */
	@Override
	protected boolean beforeRefresh() {
		if (!this.puiCheckBox.isSelected() && !this.ibiCheckBox.isSelected())
			this.puiCheckBox.setSelected(true); 
		// The current tree is copied before the root is replaced, then attached again under the
		// new AND root after the fixed and drill-in conditions; shear is called on the result
		// last.
		ConditionTree userCondition = this.filterTree.isEmpty() ? null : this.filterTree.derive(this.filterTree.getRoot());
		this.filterTree.setRoot(new ConditionJointNode("AND"));
		// Without lower units the list is limited to the logged-in owner's company, taken from the
		// OWNER_CODE environment value.
		if (!this.lowerUnitCheckBox.isSelected()) {
			ConditionLeafNode node = new ConditionLeafNode("COMPANY_CODE", 22, "=");
			node.setString((String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			this.filterTree.addChildLast(this.filterTree.getRoot(), node);
		} 
		// Both flags start true; a groupingKey containing DOC or PROD_CLS clears one, and a
		// DOC_NUM filter (document) or a PROD_CLS_ID or PROD_ID filter (model) sets it again.
		// fullScanAllowed is true only when both end true.
		boolean docLevelFiltered = true, modelLevelFiltered = true;
		if (this.groupingKey != null && this.groupingKey.length() > 0) {
			if (this.groupingKey.indexOf("DOC") >= 0)
				docLevelFiltered = false; 
			if (this.groupingKey.indexOf("PROD_CLS") >= 0)
				modelLevelFiltered = false; 
		} 
		for (String col : this.drillInParams.keySet()) {
			ConditionLeafNode node;
			// DOC_NUM, DOC_TYPE, PROD_CAT_ID and BRAND_ID become string conditions (type code 22,
			// setString) from the value's toString, so a BigDecimal id also works; an empty value
			// adds nothing.
			if (col.equals("DOC_NUM") || col.equals("DOC_TYPE") || col
				.equals("PROD_CAT_ID") || col
				.equals("BRAND_ID")) {
				if (this.drillInParams.get(col).toString().length() == 0)
					continue; 
				if (col.equals("DOC_NUM"))
					docLevelFiltered = true; 
				node = new ConditionLeafNode(col, 22, "=");
				node.setString(this.drillInParams
						.get(col).toString());
			} else {
				// Every other key must hold a BigDecimal and becomes a numeric condition (type
				// code 1, setNumber); a value equal to Global.GLOBAL_ID adds nothing.
				if (((BigDecimal)this.drillInParams
					.get(col)).compareTo(Global.GLOBAL_ID) == 0)
					continue; 
				if (col.equals("PROD_CLS_ID") || col.equals("PROD_ID"))
					modelLevelFiltered = true; 
				node = new ConditionLeafNode(col, 1, "=");
				node.setNumber((BigDecimal)this.drillInParams
						.get(col));
			} 
			this.filterTree.addChildLast(this.filterTree.getRoot(), node);
		} 
		this.fullScanAllowed = (docLevelFiltered && modelLevelFiltered);
		if (userCondition != null)
			this.filterTree.addChildLast(this.filterTree.getRoot(), userCondition, userCondition
					.getRoot()); 
		this.filterTree.shear();
		return super.beforeRefresh();
	}

	/**
	 * In BXI mode the listed rows are copied from listedRecordSet into alternateDataSet, the
	 * modified flag is cleared after loading, and the first row is made current so
	 * refreshGroupLabels reads breadcrumbs from it. loadFinished then rereads whether the
	 * participant has finished.
	 */
	protected void afterRefresh() {
		if (this.bxiMode) {
			this.alternateDataSet.empty();
			DataSetHelper.loadFromRecordSet(this.alternateDataSet, 
					this.listedRecordSet);
			setModified(false);
			showStatus();
			if (this.alternateDataSet.rowCount() > 0)
				this.listTable.getDataSet().goToRow(0); 
		} 
		refreshGroupLabels();
		loadFinished();
	}

	/**
	 * Reads four privileges of the current user with an unknown object id; phId is reused across
	 * the calls and its content is not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder phId = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER_LIST", 
				Global.UNKNOWN_ID, phId);
		this.canEdit = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER", Global.UNKNOWN_ID, phId);
		this.canClose = SysUserPaHelper.validate(null, 
				"PURCHASE_FAIR_CLOSE_PARTICIPANT", Global.UNKNOWN_ID, phId);
		this.canViewDetail = SysUserPaHelper.validate(null, 
				"PURCHASE_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, phId);
	}

	/**
	 * Saves the pending changes of the active data set as a delta record set through
	 * PurchaseFairOrderList.flush for the current fair, with BXI_ENABLED set from bxiCheck. A
	 * false result becomes a RemoteException with the message from info; the entity argument is
	 * not used and null is returned.
	 */
	protected Object flushEntity(Object entity) throws Exception {
		DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
		DataSetHelper.saveToDeltaRecordSet(this.bxiMode ? this.alternateDataSet : this.dataSet, deltaRecordSet);
		VariantHolder info = new VariantHolder();
		RMIProxy rp = new RMIProxy(
				Consumer.getDefaultConsumer().getSession());
		PurchaseFairOrderList entityProxy = rp.newStub(PurchaseFairOrderList.class);
		HashMap<String, Object> param = new HashMap<>();
		param.put("BXI_ENABLED", BoolStr.getString(this.bxiCheck.isSelected()));
		VariantHolder info1 = new VariantHolder();
		boolean succeeded = entityProxy.flush(this.listKey, 
				param, deltaRecordSet, info1, info);
		if (!succeeded)
			throw new RemoteException((String)info.value); 
		return null;
	}

	/**
	 * Fetches the rows for the current fair from PurchaseFairOrderList.list. cond carries the two
	 * grouping codes; param carries the document types, BXI mode and the absent- and
	 * cancelled-product choices; entity is passed through unchanged. In BXI mode the result is
	 * also kept for afterRefresh.
	 */
	protected Object listEntity(Object entity) throws Exception {
		HashMap<String, Object> cond = new HashMap<>();
		cond.put("DOC", 
				((CodeValue)this.groupByCombo.getSelectedItem()).code.toString());
		cond.put("PRODUCT", 
				((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString());
		HashMap<String, Object> param = new HashMap<>();
		// docTypeFilter is 'PUI;' with no box ticked, otherwise the PUI part, a semicolon and the
		// IBI part: both ticked gives 'PUI;IBI', only IBI gives ';IBI', only PUI gives 'PUI;'.
		if (!this.puiCheckBox.isSelected() && !this.ibiCheckBox.isSelected()) {
			this.docTypeFilter = "PUI;";
		} else {
			this.docTypeFilter = 
				String.valueOf(this.puiCheckBox.isSelected() ? "PUI" : "") + ';' + (
				this.ibiCheckBox.isSelected() ? "IBI" : "");
		} 
		param.put("DOC_TYPE", this.docTypeFilter);
		param.put("BXI_ENABLED", 
				BoolStr.getString(this.bxiCheck.isSelected()));
		// Both flags are the code of the selected boolean item, so the blank first entry sends an
		// empty string.
		param.put("ABSENT_PRODUCT_INCLUDED", 
				((CodeValue)this.absentProductCombo
				.getSelectedItem()).code.toString());
		param.put("CANCELLED_PRODUCT_INCLUDED", 
				((CodeValue)this.cancelledCombo
				.getSelectedItem()).code.toString());
		VariantHolder retVal = new VariantHolder();
		retVal.value = new TransientRecordSet();
		VariantHolder info = new VariantHolder();
		RMIProxy rp = new RMIProxy(
				Consumer.getDefaultConsumer().getSession());
		PurchaseFairOrderList entityProxy = rp.newStub(PurchaseFairOrderList.class);
		boolean succeeded = entityProxy.list(this.listKey, 
				param, cond, entity, retVal, info);
		if (!succeeded)
			throw new RemoteException((String)info.value); 
		if (this.bxiMode)
			this.listedRecordSet = (RecordSet)retVal.value;
		return retVal.value;
	}

	/**
	 * Binds pickers to the PROD_CODE and BRAND_NAME condition items and reloads the sort items
	 * from the columns dataSet has at this point.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "PROD_CODE", 
					"BRAND_NAME" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						Object picked = null;
						RecordSet retVal = null;
						// A multi-record selection yields a String array of codes and a single
						// record a plain String; a cancelled dialog leaves the value untouched and
						// returns false.
						if (item.name.equals("PROD_CODE")) {
							if ((retVal = ProductSelectDialog.select(PurchaseFairOrderListFrame.this, null, true, false)) != null)
								if (retVal.recordCount() > 1) {
									picked = new String[retVal.recordCount()];
									for (int i = 0; i < retVal.recordCount(); i++)
										((String[])picked)[i] = retVal.getRecord(i).getField("PROD_CODE").getString();
								} else {
									picked = retVal.getRecord(0).getField("PROD_CODE").getString();
								}  
						} else if (item.name.equals("BRAND_NAME") && (
							retVal = (new BrandFrame()).select(PurchaseFairOrderListFrame.this, null, true, false)) != null)
							if (retVal.recordCount() > 1) {
								picked = new String[retVal.recordCount()];
								for (int i = 0; i < retVal.recordCount(); i++)
									((String[])picked)[i] = retVal.getRecord(i).getField("BRAND_NAME").getString();
							} else {
								picked = retVal.getRecord(0).getField("BRAND_NAME").getString();
							}    
						if (picked != null)
							value.value = picked; 
						if (picked != null)
							return true; 
						return false;
					}
				});
		// Sort items are rebuilt from dataSet's current columns, minus omitSortItems.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}
	private RecordSet configRecordSet;
	private RecordSet paramRecordSet;
	private RecordSet specRecordSet = null;
	private Record currentRecord = null;
	private boolean readOnly;
	private boolean ownerMode;
	private boolean sizeMode;
	private boolean refreshing = false;
	private boolean filtering = false;
	private boolean summarizing = false;
	private String fairId;
	private String vendorId;
	private BigDecimal ownerId = null;

	/**
	 * Maps an extra column name to {source, code table or display column, key column, description
	 * column}: code-table entries look like {SYS_CODE, BOOLEAN, CODE, DESCRIPTION}, category
	 * entries like {PROD_CAT_ID_12, PROD_CAT_NAME, PROD_CAT_ID, PROD_CAT_NAME}. Filled in prepared
	 * only when extraColumnSpec is set.
	 */
	private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();

	// Rebuilds the column visibility, the extra columns and the key columns of the
	// detail view after the grouping has changed.
	private void refreshColumnLayout() {
		// Both views are detached while columns change and attached again at the end. dataSet is
		// emptied and marked unmodified, so unsaved edits in it are dropped; alternateDataSet
		// keeps its rows.
		listTable.setDataSet(null);
		detailDataSet.setDataSet(null);
		dataSet.empty();
		setModified(false);

		// The document-level columns are set on whichever data set is active; the product-level
		// block below applies to dataSet only.
		DataSet currentDataSet = bxiMode
				? alternateDataSet
				: dataSet;

		// 汇总
		String group = ((CodeValue) groupByCombo.getSelectedItem()).code
				.toString();
		// RCV_WAREH and DOC both show the warehouse; DOC adds the four document columns, COMPANY
		// shows only the company, and an empty grouping hides all eight.
		if (group.equals("RCV_WAREH")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					1);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		} else if (group.equals("DOC")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					1);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					1);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					1);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					1);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					1);
		} else if (group.equals("COMPANY")) {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					0);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					1);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					1);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		} else {
			currentDataSet.getColumn("RCV_WAREH_NUM").setVisible(
					0);
			currentDataSet.getColumn("RCV_WAREH_NAME").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_CODE").setVisible(
					0);
			currentDataSet.getColumn("COMPANY_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_TYPE_DESC").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_CODE").setVisible(
					0);
			currentDataSet.getColumn("DOC_UNIT_NAME").setVisible(
					0);
			currentDataSet.getColumn("DOC_NUM").setVisible(
					0);
		}

		String productGroup = ((CodeValue) productGroupCombo
				.getSelectedItem()).code.toString();
		// In BXI mode the product grouping combo is hidden, so only the document columns above
		// change and the table is simply rebound to alternateDataSet.
		if (!bxiMode) {
			listTable.setDataSet(null);
			detailDataSet.setDataSet(null);
			// PRODUCT shows PROD_CODE and nearly every product and price column but not the class
			// totals; PROD_CLS hides color and spec; PROD_COLOR and PROD_SPEC keep color or spec
			// plus prices; PROD_CAT shows only the category with CLS_QTY, CLS_COLOR_QTY and
			// AVG_UNIT_PRICE; BRAND shows only the brand; any other code hides them all.
			if (productGroup.equals("PRODUCT")) {
				dataSet.getColumn("PROD_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NUM").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("PROD_CLS_CODE")
						.setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME")
						.setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						1);
				dataSet.getColumn("WAVE_NUM").setVisible(
						1);
				dataSet.getColumn("FROM_DATE")
						.setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(
						1);
				dataSet.getColumn("CANCELLED_DESC")
						.setVisible(1);
				dataSet.getColumn("UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(1);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(
						0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(
						0);
			} else if (productGroup.equals("PROD_CLS")) {
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME")
						.setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE")
						.setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);

				dataSet.getColumn("EDITION_DESC").setVisible(
						1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						1);
				dataSet.getColumn("WAVE_NUM").setVisible(
						1);
				dataSet.getColumn("FROM_DATE")
						.setVisible(1);
				dataSet.getColumn("TO_DATE").setVisible(
						1);
				dataSet.getColumn("CANCELLED_DESC")
						.setVisible(1);
				dataSet.getColumn("UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE")
						.setVisible(1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(
						0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(
						0);
			} else if (productGroup.equals("PROD_CAT")) {
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(0);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(1);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(1);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(1);
			} else if (productGroup.equals("PROD_COLOR")) {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(1);

				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("COLOR_NAME").setVisible(1);

				dataSet.getColumn("EDITION_DESC")
						.setVisible(0);

				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(
						1);

				dataSet.getColumn("BRAND_NAME").setVisible(1);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(
						0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE")
						.setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(
						0);
				dataSet.getColumn("UNIT_PRICE").setVisible(
						1);
				dataSet.getColumn("REQD_DATE")
						.setVisible(1);
				dataSet.getColumn("DISC_RATE")
						.setVisible(1);
				dataSet.getColumn("FNL_PRICE")
						.setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(
						1);
				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);
				dataSet.getColumn("REMARKS").setVisible(0);

				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else if (productGroup.equals("PROD_SPEC")) {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				dataSet.getColumn("PROD_NAME").setVisible(1);
				dataSet.getColumn("SPEC_NUM").setVisible(1);
				dataSet.getColumn("SPEC_NAME").setVisible(1);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);

				dataSet.getColumn("UNIT_PRICE").setVisible(1);
				dataSet.getColumn("REQD_DATE").setVisible(1);
				dataSet.getColumn("DISC_RATE").setVisible(1);
				dataSet.getColumn("FNL_PRICE").setVisible(1);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);

				dataSet.getColumn("MKV").setVisible(1);
				dataSet.getColumn("TAX").setVisible(1);
				dataSet.getColumn("TAX_RATE").setVisible(1);

				dataSet.getColumn("REMARKS").setVisible(0);

				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else if (productGroup.equals("BRAND")) {
				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);
				dataSet.getColumn("BRAND_NAME").setVisible(1);
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);
				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			} else {
				dataSet.getColumn("COLOR_CODE").setVisible(0);
				dataSet.getColumn("COLOR_NAME").setVisible(0);
				dataSet.getColumn("SPEC_NUM").setVisible(0);
				dataSet.getColumn("SPEC_NAME").setVisible(0);
				dataSet.getColumn("EDITION_DESC").setVisible(0);

				dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				dataSet.getColumn("PROD_CODE").setVisible(0);
				dataSet.getColumn("PROD_NAME").setVisible(0);

				dataSet.getColumn("PROD_CAT_NAME").setVisible(0);

				dataSet.getColumn("BRAND_NAME").setVisible(0);

				dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
				dataSet.getColumn("WAVE_NUM").setVisible(0);
				dataSet.getColumn("FROM_DATE").setVisible(0);
				dataSet.getColumn("TO_DATE").setVisible(0);
				dataSet.getColumn("CANCELLED_DESC").setVisible(0);
				dataSet.getColumn("UNIT_PRICE").setVisible(0);
				dataSet.getColumn("REQD_DATE").setVisible(0);
				dataSet.getColumn("DISC_RATE").setVisible(0);
				dataSet.getColumn("FNL_PRICE").setVisible(0);
				dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
				dataSet.getColumn("MKV").setVisible(0);
				dataSet.getColumn("TAX").setVisible(0);
				dataSet.getColumn("TAX_RATE").setVisible(0);
				dataSet.getColumn("REMARKS").setVisible(0);
				dataSet.getColumn("CLS_QTY").setVisible(0);
				dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
				dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
			}
			
			// Extra columns are shown for the PRODUCT, PROD_CLS, PROD_SPEC and PROD_COLOR
			// groupings; a category entry PROD_CAT_ID@n is also shown when the product grouping
			// code is 'PROD_CAT@n'. extraColumnMap records, for each entry, the base column and
			// the column actually shown.
			HashMap<String, String> extraColumnMap = new HashMap<String, String>();
			if (extraColumnSpec != null && extraColumnSpec.length() > 0) {
				String[] ar = extraColumnSpec.split("\\+");
				for (String col : ar) {
					String newCol;
					boolean visibility = productGroup.equals("PRODUCT") || productGroup.equals("PROD_CLS") || productGroup.equals("PROD_SPEC") || productGroup.equals("PROD_COLOR");
					newCol = col;
					int catId = 0;
					// For 'PROD_CAT_ID@12{Line}' catId is 12, the digits between '@' and '{' (or
					// the end when there are no braces), and col becomes PROD_CAT_ID_12; its alias
					// {PROD_CAT_ID_12, PROD_CAT_NAME, ...} then makes newCol PROD_CAT_NAME_12, the
					// caption column added in prepared.
					if (col.startsWith("PROD_CAT_ID@")) {
						int delimPos;
						if (col.contains("{") && col.contains("}"))
							delimPos = col.indexOf("{");
						else
							delimPos = col.length();
						catId = Integer.parseInt(col.substring(col.indexOf("@") + 1, delimPos));
						col = "PROD_CAT_ID_" + catId;
						visibility = visibility || productGroup.equals("PROD_CAT@" + catId);
					}
					String[] alias = columnAliasMap.get(col);
					// With an alias whose second element is "CAT", the category column is shown as
					// "CAT_12"; any other column with an alias is shown as its own name plus "_DESC".
					// Without an alias the entry text itself is used as the column name, so that
					// column must already exist in the dataset.
					if (alias != null) {
						if (col.startsWith("PROD_CAT_ID_"))
							newCol = alias[1] + "_" + catId;
						else
							newCol = col + "_DESC";
					}
					// getColumn needs newCol to exist in dataSet; prepared creates the base and
					// description columns for entries not already present.
					dataSet.getColumn(newCol).setVisible(visibility ? 1 : 0);
					extraColumnMap.put(col, newCol);
				}
			}

			// Sort items are reloaded from dataSet after the visibility changes.
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			sortListPanel.setItems(sortItems);

			// Only the PRODUCT grouping can be spread. Each key entry pairs a key column with the
			// columns listed after '=', and the extra columns are appended to the PROD_CLS_CODE
			// entry as ';base;shown' pairs, e.g. ';GENDER;GENDER_DESC'. Their order follows
			// HashMap iteration and is not fixed.
			if (productGroup.equals("PRODUCT")) {
				String extColumns = "";
				for (String extCol: extraColumnMap.keySet()) {
					if (extColumns.length() > 0)
						extColumns += ";";
					extColumns += extCol + ";" + extraColumnMap.get(extCol);
				}
				if (extColumns.length() > 0)
					extColumns = ";" + extColumns;
				// The leading key follows the document grouping: warehouse for RCV_WAREH, document
				// then warehouse for DOC, company for COMPANY, none otherwise. The COMPANY
				// variant's '*' entry leaves out REMARKS.
				if (group.equals("RCV_WAREH")) {
					detailDataSet.setKeyColumns(new String[] {
							"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (group.equals("DOC")) {
					detailDataSet.setKeyColumns(new String[] {
							"DOC_NUM=DOC_UNIT_ID;DOC_UNIT_CODE;DOC_UNIT_NAME;DOC_TYPE;DOC_TYPE_DESC;PROGRESS",
							"RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				} else if (group.equals("COMPANY")) {
					detailDataSet.setKeyColumns(new String[] {
							"COMPANY_CODE=COMPANY_ID;COMPANY_NAME",
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=LINE_NUM;ROW_NUM"
					});
				} else {
					detailDataSet.setKeyColumns(new String[] {
							"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + extColumns,
							"COLOR_CODE=COLOR_ID;COLOR_NAME",
							"EDITION=EDITION_DESC",
							"WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"*=REMARKS;LINE_NUM;ROW_NUM"
					});
				}

				// The detail box is usable only under PRODUCT grouping; setDetailView spreads only
				// when it is both enabled and ticked.
				detailCheckBox.setEnabled(true);
			} else {
				detailCheckBox.setEnabled(false);
			}
			setDetailView(detailCheckBox.isEnabled() && detailCheckBox.isSelected());
			// Goes to the current row of the newly bound data set so the table shows it.
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		} else {
			// In BXI mode alternateDataSet is rebound directly and detailDataSet stays detached.
			listTable.setDataSet(alternateDataSet);
		}
	}
	private String filterText = "";
	private String warehouseId;
	private String conditionText = "";
	private String userId;
	private String lastProductId = null;
	private String sortText = "";
	private String selectedDocNo = null;
	private String selectedProdCode = null;
	private BigDecimal unitPrice;
	private BigDecimal totalQty = null;
	private BigDecimal totalAmount = null;
	private BigDecimal minQty = null;
	private BigDecimal maxQty = null;
	private PriceValue retailPrice = null;

	private java.util.HashMap<String, Object> productContext = null;

	/**
	 * Reads whether the current fair's participant, selected by the user's default warehouse
	 * number as PTP_NUM, has finished, and stores it in fairFinished. A failed remote call is only
	 * printed; the code then continues with whatever plist.value holds, which starts as a new
	 * TransientRecordSet.
	 */
	private void loadFinished() {
		ConditionTree ct = new ConditionTree();
		ct.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode ln1 = new ConditionLeafNode("PTP_NUM",
				22, "=");
		ln1.setString(defaultWarehouseNumber);
		ct.addChildLast(ct.getRoot(), ln1);
		java.util.HashMap fetchParams = new java.util.HashMap();
		fetchParams.put("filter", ct);
		VariantHolder plist = new VariantHolder();
		plist.value = new TransientRecordSet();
		VariantHolder error = new VariantHolder();
		PurchaseFair fair = new RMIProxy(Consumer.getDefaultConsumer().
				getSession()).
				newStub(PurchaseFair.class);
		try {
			if (!fair.listParticipant(listKey, fetchParams, plist, error)) {
				throw new Exception( (String) error.value);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		RecordSet prs = (RecordSet)plist.value;
		// With no participant record the fair counts as finished.
		fairFinished = prs.recordCount() > 0 ?
				BoolStr.getBoolean(prs.getRecord(0).getField("FINISHED").getString()) :
				true;
	}

	/**
	 * Switches the table between detailDataSet wrapped around dataSet and dataSet itself;
	 * tdDataSet, a field of the base frame, is set to the spread set or to null to match. The
	 * current row is kept, and showStatus re-evaluates the actions for the new view.
	 */
	private void setDetailView(boolean showDetail) {
		if (showDetail) {
			detailDataSet.setDataSet(dataSet);
			tdDataSet = detailDataSet;
			listTable.setDataSet(detailDataSet);
		}
		else {
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}
		if (listTable.getDataSet().rowCount() > 0) {
			listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		}
		showStatus();
	}

	/**
	 * Fills the price columns of an IBI line. Purchase and retail prices are looked up again only
	 * when the receiving warehouse or product class differs from the previous call or no purchase
	 * price is cached; two successive lines of class 7 at warehouse 3 share one lookup. The cache
	 * fields are shared with applyPuiPrices, so a PUI call in between changes what is reused.
	 */
	private void applyIbiPrices(DataSet dataSet) throws Exception {
		BigDecimal rcvWarehId, prodClsId, docUnitId;
		// A null RCV_WAREH_ID is treated as Global.GLOBAL_ID, both as cache key and in the retail
		// lookup.
		rcvWarehId = dataSet.isNull("RCV_WAREH_ID") ?
				Global.GLOBAL_ID :
				dataSet.
				getBigDecimal("RCV_WAREH_ID");
		prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
		docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
		VariantHolder error = new VariantHolder();
		if (!rcvWarehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId) ||
				purchasePrice == null) {
			VariantHolder priceList = new VariantHolder();
			// With price source TP the purchase price is the product's LST_PRICE as both unit and
			// final price, with discount rate 1 and tax rate 0, e.g. LST_PRICE 120 gives 120 and
			// 120; currentProduct must hold the product at this point.
			if (priceSource.trim().equals("TP")) {
				purchasePrice = new com.jalratro.crosslink.pricing.types.PriceValue();
				purchasePrice.unitPrice = currentProduct.getField("LST_PRICE").getNumber();
				purchasePrice.finalPrice = currentProduct.getField("LST_PRICE").getNumber();
				purchasePrice.discountRate = BigDecimal.ONE;
				purchasePrice.taxRate = BigDecimal.ZERO;
				retailPrice = null;
			}
			else {
				// Otherwise the FT purchase price comes from the price service for the document
				// unit and product class, with Global.GLOBAL_ID in the second position; a failed
				// lookup leaves purchasePrice null, and then the purchase columns are not written
				// below.
				PurchasePrice priceProxy = new RMIProxy(Consumer.
						getDefaultConsumer().getSession()).
						newStub(PurchasePrice.class);
				if (priceProxy.get(docUnitId,
													 Global.GLOBAL_ID, "FT", null, prodClsId,
													 priceList,
													 error)) {
					purchasePrice = (com.jalratro.crosslink.pricing.types.PriceValue)priceList.value;
				}
				else {
					purchasePrice = null;
				}
				// retailPrice is reset in both branches, so the PB retail price is always fetched
				// again together with a new purchase price.
				retailPrice = null;
			}
			if (retailPrice == null) {
				RetailPrice priceProxy = new RMIProxy(Consumer.
						getDefaultConsumer().getSession()).
						newStub(RetailPrice.class);
				// On failure retailPrice stays null and MK_UNIT_PRICE keeps its current value.
				if (priceProxy.get(docUnitId,
													 rcvWarehId, "PB", prodClsId, priceList,
													 error)) {
					retailPrice = (com.jalratro.crosslink.pricing.types.PriceValue)priceList.value;
				}
			}
		}
		// The keys are stored even when lookups failed; a null purchasePrice still forces a new
		// lookup on the next call.
		lastWarehId = rcvWarehId;
		lastProdClsId = prodClsId;
		if (purchasePrice != null) {
			dataSet.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
			dataSet.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
			dataSet.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
			dataSet.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
		}
		if (retailPrice != null) {
			dataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
		}
	}

	/**
	 * Fills the price columns of a PUI line from the price service. The FT purchase price is
	 * fetched for vendee, vendor and product class and reused while vendor, type and class stay
	 * the same; the PB retail price is fetched for document unit, warehouse and class and reused
	 * while warehouse and class stay the same.
	 */
	private void applyPuiPrices(DataSet dataSet) throws Exception {
		BigDecimal vendeeId, vendorId, docUnitId;
		String priceType;
		BigDecimal rcvWarehId, prodClsId;
		vendeeId = dataSet.getBigDecimal("VENDEE_ID");
		vendorId = dataSet.getBigDecimal("VENDER_ID");
		docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
		priceType = "FT";
		rcvWarehId = dataSet.isNull("RCV_WAREH_ID") ?
				Global.GLOBAL_ID :
				dataSet.
				getBigDecimal("RCV_WAREH_ID");
		prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

		VariantHolder error = new VariantHolder();
		if (!vendorId.equals(lastVendorId) || !priceType.equals(lastPriceType) ||
				!prodClsId.equals(lastProdClsId) || purchasePrice == null) {
			PurchasePrice priceProxy = new RMIProxy(Consumer.
					getDefaultConsumer().getSession()).
					newStub(PurchasePrice.class);
			VariantHolder priceList = new VariantHolder();
			priceList.value = new com.jalratro.crosslink.pricing.types.PriceValue();
			// When no purchase price exists and PURCHASE_PRICE_ABSENTABLE is off, the service's
			// message is thrown; otherwise a placeholder of price 0, discount 1 and the default
			// tax rate is cached, so later lines with the same keys also get zero without another
			// lookup.
			if (!priceProxy.get(vendeeId, vendorId,
													priceType, null, prodClsId,
													priceList,
													error)) {
				if (!allowMissingPrice) {
					throw new Exception( (String) error.value);
				}
				( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).prodClsId =
						prodClsId;
				( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).unitPrice =
						BigDecimal.ZERO;
				( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).discountRate =
						BigDecimal.ONE;
				( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).finalPrice =
						BigDecimal.ZERO;
				( (com.jalratro.crosslink.pricing.types.PriceValue) priceList.value).taxRate =
						defaultTaxRate;
			}
			purchasePrice = (com.jalratro.crosslink.pricing.types.PriceValue) priceList.
					value;
		}
		if (!rcvWarehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId) ||
				retailPrice == null) {
			VariantHolder priceList = new VariantHolder();
			priceList.value = new com.jalratro.crosslink.pricing.types.PriceValue();
			RetailPrice retailPriceProxy = new RMIProxy(Consumer.
					getDefaultConsumer().getSession()).
					newStub(RetailPrice.class);
			if (retailPriceProxy.get(docUnitId,
															 rcvWarehId, "PB", prodClsId, priceList,
															 error)) {
				retailPrice = (com.jalratro.crosslink.pricing.types.PriceValue) priceList.
						value;
			}
			else {
				retailPrice = null;
			}
		}
		// All four cache keys are updated after both lookups, whatever their outcome.
		lastVendorId = vendorId;
		lastWarehId = rcvWarehId;
		lastPriceType = priceType;
		lastProdClsId = prodClsId;
		// A null retail price leaves MK_UNIT_PRICE as it was, and TAX_RATE is written after the
		// prices. These writes can trigger the price column listeners set up in initComponents,
		// whose guard in recalcFinalPrice stops a nested call from recomputing a price while
		// another is being set.
		dataSet.setBigDecimal("UNIT_PRICE", purchasePrice.unitPrice);
		dataSet.setBigDecimal("DISC_RATE", purchasePrice.discountRate);
		dataSet.setBigDecimal("FNL_PRICE", purchasePrice.finalPrice);
		if (retailPrice != null) {
			dataSet.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
		}
		dataSet.setBigDecimal("TAX_RATE", purchasePrice.taxRate);
	}

	/**
	 * Keeps UNIT_PRICE × DISC_RATE = FNL_PRICE on the row of column c. A change to unit price or
	 * discount recomputes the final price, e.g. 120 × 0.8 = 96; a change to the final price
	 * recomputes the discount, 96 / 120 = 0.8, or with no or zero unit price makes the final price
	 * the unit price with discount 1. Arithmetic goes through double and new BigDecimal(double),
	 * which keeps the double's full binary value.
	 */
	private void recalcFinalPrice(Column c) {
		// Guards against re-entry while the dependent price columns are being set.
		if (lastChangedColumn != null) {
			return;
		}
		lastChangedColumn = c.getColumnName();
		try {
			DataSet dataSet = c.getDataSet();
			if (lastChangedColumn.equals("UNIT_PRICE") ||
					lastChangedColumn.equals("DISC_RATE")) {
				// A null in either input makes the final price null rather than zero.
				if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
					dataSet.setAssignedNull("FNL_PRICE");
				}
				else {
					dataSet.setBigDecimal("FNL_PRICE",
																new BigDecimal(
							dataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
							dataSet.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}
			if (lastChangedColumn.equals("FNL_PRICE")) {
				// Clearing the final price clears both inputs.
				if (dataSet.isNull("FNL_PRICE")) {
					dataSet.setAssignedNull("UNIT_PRICE");
					dataSet.setAssignedNull("DISC_RATE");
				}
				else if (dataSet.isNull("UNIT_PRICE") ||
								 dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
					dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
				}
				else {
					dataSet.setBigDecimal("DISC_RATE",
																new BigDecimal(
							dataSet.getBigDecimal("FNL_PRICE").doubleValue() /
							dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
				}
			}
		}
		finally {
			// The guard is released in finally, so an exception from a setter does not block later
			// recalculations.
			lastChangedColumn = null;
		}
	}

	/**
	 * Derives the line amounts from QTY: VAL = FNL_PRICE × QTY, TAX = VAL / (1 + TAX_RATE) ×
	 * TAX_RATE, which is the tax share of a tax-inclusive value, and MKV = MK_UNIT_PRICE × QTY.
	 * Only the amounts depending on the changed column are recomputed. Example: QTY 10, FNL_PRICE
	 * 11.3 and TAX_RATE 0.13 give VAL 113 and TAX 113 / 1.13 × 0.13 = 13.
	 */
	private void recalcAmounts(Column c) {
		DataSet dataSet = c.getDataSet();
		String columnName = c.getColumnName();
		// No quantity means no amounts: all three are cleared whichever column changed.
		if (dataSet.isNull("QTY")) {
			dataSet.setAssignedNull("VAL");
			dataSet.setAssignedNull("TAX");
			dataSet.setAssignedNull("MKV");
			return;
		}
		if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
			if (dataSet.isNull("FNL_PRICE")) {
				dataSet.setAssignedNull("VAL");
			}
			else {
				dataSet.setBigDecimal("VAL",
															new BigDecimal(
						dataSet.getBigDecimal("FNL_PRICE").doubleValue() *
						dataSet.getBigDecimal("QTY").doubleValue()));
			}
		}
		// TAX reads the stored VAL, which the block above has already refreshed when QTY or
		// FNL_PRICE changed.
		if (columnName.equals("QTY") || columnName.equals("TAX_RATE") ||
				columnName.equals("FNL_PRICE")) {
			if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
				dataSet.setAssignedNull("TAX");
			}
			else {
				dataSet.setBigDecimal("TAX",
															new BigDecimal(
						dataSet.getBigDecimal("VAL").doubleValue() /
						(1 + dataSet.getBigDecimal("TAX_RATE").doubleValue()) *
						dataSet.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}
		if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
			if (dataSet.isNull("MK_UNIT_PRICE")) {
				dataSet.setAssignedNull("MKV");
			}
			else {
				dataSet.setBigDecimal("MKV",
															new BigDecimal(
						dataSet.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
						dataSet.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	/**
	 * Adds the frame to the workbench work area and shows it.
	 */
	public void bindParent() {
		Workbench.workArea.add(this);
		show();
	}
	/**
	 * Last purchase price fetched or built by applyPuiPrices or applyIbiPrices, reused while their
	 * cache keys match; null forces a new lookup.
	 */
	private PriceValue purchasePrice = null;
	private HashMap<String, String[]> specNameMap = new HashMap<>();
	private ArrayList<Column> quantityColumns = new ArrayList<>();
	private HashMap<String, Object> queryParams = null;
	private String fairName;
	private boolean pendingRefresh = false;
	private HashMap<String, Object> propertyMap = new HashMap<>();
	private int selectedIndex = 0;
	private String[] docTypeIds;
	private String[] docTypeNames;
	private String[] statusIds;
	private String[] statusNames;
	private boolean autoRefresh = true;
	private boolean checkingProportion = false;
	private boolean dirtyFlag = false;
	/**
	 * Static, so the package's Res bundle (com.jalratro.crosslink.purchase.fair.client.Res) is
	 * loaded when the class is initialised, before instance initialisers such as drillInAction and
	 * proportionCheckAction read captions from it.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(new StringBuilder(String.valueOf(PurchaseFairOrderListFrame.class
			.getPackage().getName())).append(".Res").toString());

	/**
	 * TfrNameComboItemListener
	 */
	private class TfrNameComboItemListener implements ItemListener {
		/**
		 * Switches to the fair chosen in fairCombo: empties both data sets, takes its TFR_NUM as
		 * listKey and reads UNIT_HIER_ID and PTS_CTRL from fairRecordSet. JComboBox reports a
		 * selection change as a DESELECTED and a SELECTED event and this runs for both; each run
		 * reads the current selection, so both give the same result.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			dataSet.empty();
			alternateDataSet.empty();
			listKey = ((CodeValue) fairCombo.getSelectedItem()).code
					.toString(); // 获取选中展会的编号
			unitHierId = ""; // 清空展会代理客户
			finishing = false;

			// A fair not found in fairRecordSet, or no record set yet, leaves unitHierId empty and
			// finishing false.
			int index = fairRecordSet != null
					? fairRecordSet.locate(0, "TFR_NUM", listKey, 0) : -1;
			if (index >= 0) {
				Record rec = fairRecordSet.getRecord(index);
				unitHierId = rec.getField("UNIT_HIER_ID").getString();
				finishing = BoolStr.getBoolean(rec.getField("PTS_CTRL")
						.getString());
			}

			// 刷新
			showStatus();
		}
	}

	/**
	 * ProductGroupByComboItemListener
	 */
	private class ProductGroupByComboItemListener implements ItemListener {
		/**
		 * Any product grouping change, by the user or by drill-in code, rebuilds the column layout
		 * and so empties dataSet.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			refreshColumnLayout();
		}
	}
	private DrillInAction drillInAction = new DrillInAction();

	private class DrillInAction extends AbstractAction {
		/**
		 * Caption and tooltip come from DRILL_IN in the resource bundle; the icon is loaded only
		 * outside design time.
		 */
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

		/**
		 * Drills one level down from the current row in both dimensions at once: it records in
		 * drillInParams the keys of the row at the current levels, moves each grouping combo one
		 * level down where there is one, and refreshes. Nothing happens on an empty list or when a
		 * document and a product are both pinned (level 2).
		 */
		public void actionPerformed(ActionEvent e) {
			DataSet ds = bxiMode ? alternateDataSet : dataSet;
			if (ds.rowCount() == 0) {
				return;
			}
			String docGroup = ((CodeValue) groupByCombo.getSelectedItem()).code
					.toString();
			String prodGroup = ((CodeValue) productGroupCombo
					.getSelectedItem()).code.toString();
			if (drillInLevel == 2) {
				return;
			}
			String nextDocGroup = "";
			String nextProdGroup = "";
			String keyColumn = "";
			// Document side: at DOC the document itself is pinned by DOC_NUM, DOC_TYPE and
			// DOC_UNIT_ID, and drillInLevel goes 0 to -1, stays -1, or 1 to 2; with no grouping
			// the next level is COMPANY without a key; otherwise COMPANY moves to RCV_WAREH keyed
			// by COMPANY_ID and RCV_WAREH to DOC keyed by RCV_WAREH_ID.
			if (docGroup.equals("DOC")) {
				drillInParams.put("DOC_NUM", ds.getString("DOC_NUM"));
				drillInParams.put("DOC_TYPE", ds.getString("DOC_TYPE"));
				drillInParams.put("DOC_UNIT_ID", ds.getBigDecimal("DOC_UNIT_ID"));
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
			// Product side: BRAND moves to PROD_CAT by BRAND_ID, PROD_CAT to PROD_CLS by
			// PROD_CAT_ID, and any other grouping to PRODUCT by PROD_CLS_ID. At PRODUCT the
			// grouping stays: the spread view filters by PROD_CLS_ID, while the plain view pins
			// the product by PROD_ID and moves drillInLevel 0 to 1 or -1 to 2.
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
					drillInLevel = drillInLevel == 0 ? 1 : drillInLevel == 1 ? 1
							: 2;
				}
			} else {
				nextProdGroup = "PRODUCT";
				keyColumn = "PROD_CLS_ID";
			}
			// The key value is read in the type of its column, so beforeRefresh receives a String
			// for string columns and a BigDecimal otherwise.
			drillInParams.put(keyColumn, ds.getColumn(keyColumn).getDataType() == Variant.STRING ? ds.getString(keyColumn) : ds
					.getBigDecimal(keyColumn));
			// The combos are changed after every key is read, because their listeners run
			// refreshColumnLayout, which empties dataSet; the product combo index is the
			// PROD_GRP_BY record index plus one for the blank first entry.
			if (nextDocGroup.length() > 0) {
				groupByCombo.setSelectedItem(new CodeValue(nextDocGroup,
						DataModel.getDefault().getCaption(nextDocGroup)));
			}
			if (nextProdGroup.length() > 0) {
				productGroupCombo.setSelectedIndex(codeRecordSet.locate(0,
						"CODE", (Object) nextProdGroup, 32) + 1);
			}
			// drillInPending makes the coming refresh show the breadcrumb panel; refreshAction is
			// fired as the toolbar button would.
			drillInPending = true;
			refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
					(String) refreshAction.getValue("ActionCommandKey")));
			showStatus();
		}
	}
	/**
	 * These initialisers run before the constructor body, so the actions exist when initComponents
	 * binds them to buttons.
	 */
	DocDeleteAction docDeleteAction = new DocDeleteAction();
	ProdDeleteAction prodDeleteAction = new ProdDeleteAction();
	private FinishAction finishAction = new FinishAction();
	private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

    /**
     * Recomputes FNL_PRICE when DISC_RATE of a BXI row changes.
     */
    private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcFinalPrice(c);
		}

		public BxiDataSetDiscRateColumnChangeListener() {
		}
    }

	/**
	 * Validates a new PROD_CODE of dataSet and copies the product's identifying fields into the
	 * row. An empty code clears those fields. Without a product handed over in currentProduct it
	 * looks the code up itself, with this frame as parent, and replaces the entered text with the
	 * PROD_CODE of the record found.
	 */
	private class DataSetProdCodeColumnChangeListener
			extends ColumnChangeAdapter {
		public DataSetProdCodeColumnChangeListener() {
		}

		public void validate(DataSet s, Column c, Variant value) throws Exception {
			String prodCode = value.getString();
			if (prodCode.length() == 0) {
				s.setAssignedNull("PROD_ID");
				s.setAssignedNull("PROD_CLS_ID");
				s.setAssignedNull("PROD_CLS_CODE");
				s.setAssignedNull("PROD_NAME");
				s.setAssignedNull("COLOR_ID");
				s.setAssignedNull("SPEC_GRP_ID");
				s.setAssignedNull("QTY_DIGIT");
				s.setAssignedNull("SPEC_ID");
				s.setAssignedNull("EDITION");
				return;
			}
			// currentProduct is set when a key validator resolved the product just before writing
			// PROD_CODE; only then is the lookup skipped.
			if (currentProduct == null) {
				VariantHolder vh1 = new VariantHolder();
				vh1.value = new TransientRecordSet();
				VariantHolder vh2 = new VariantHolder();
				if (!ProductHelper.getByNumberEr(catalogCode, productContext, prodCode, true,
																				 PurchaseFairOrderListFrame.this, vh1, vh2)) {
					throw new Exception( ( (String) vh2.value));
				}
				currentProduct = ( (RecordSet) vh1.value).getRecord(0);
				value.setString(currentProduct.getField("PROD_CODE").getString());
			}
			try {
				s.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
				s.setBigDecimal("PROD_CLS_ID", currentProduct.getField("PROD_CLS_ID").getNumber());
				s.setString("PROD_CLS_CODE", currentProduct.getField("PROD_CLS_CODE").getString());
				s.setString("PROD_NAME", currentProduct.getField("PROD_NAME").getString());
				s.setBigDecimal("QTY_DIGIT", currentProduct.getField("QTY_DIGIT").getNumber());
				s.setBigDecimal("COLOR_ID", currentProduct.getField("COLOR_ID").getNumber());
				s.setString("SPEC_GRP_ID", currentProduct.getField("SPEC_GRP_ID").getString());
				s.setBigDecimal("SPEC_ID", currentProduct.getField("SPEC_ID").getNumber());
				s.setString("EDITION", currentProduct.getField("EDITION").getString());
				// Prices are applied only to rows of dataSet while the table shows dataSet itself;
				// codes written through the spread view leave the prices as they are.
				if (s == dataSet && listTable.getDataSet() == dataSet) {
					if (s.getString("DOC_TYPE").equals("PUI")) {
						applyPuiPrices(s);
					}
					else if (s.getString("DOC_TYPE").equals("IBI")) {
						applyIbiPrices(s);
					}
				}
			}
			finally {
				// currentProduct is cleared in every case, so the next PROD_CODE validation starts
				// without a handed-over product.
				currentProduct = null;
			}
		}
	}

    /**
     * Final-price changes on BXI rows recompute the discount and then VAL and TAX.
     */
    private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcFinalPrice(c);
			recalcAmounts(c);
		}

		public BxiDataSetFnlPriceColumnChangeListener() {
		}
    }

    /**
     * MK_UNIT_PRICE changes on BXI rows refresh MKV.
     */
    private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcAmounts(c);
		}

		public BxiDataSetMkUnitPriceColumnChangeListener() {
		}
    }

    /**
     * Quantity changes on BXI rows reprice the line by its DOC_TYPE and refresh the amounts. Price
     * lookup errors are printed, and the amounts are still recomputed with the prices the row
     * already has.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			try {
				if (s.getString("DOC_TYPE").equals("PUI")) {
					applyPuiPrices(s);
				}
				else if (s.getString("DOC_TYPE").equals("IBI")) {
					applyIbiPrices(s);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			recalcAmounts(c);
		}

        /**
         * Only rounding is done here; the progress, product and sign checks of
         * DataSetQtyColumnChangeListener are not applied to BXI rows.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            // Round the entered quantity to the product's quantity digits
            if (!value.isNull()) {
                value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
            }
        }

		public BxiDataSetQtyColumnChangeListener() {
		}
    }

    /**
     * Tax-rate changes on BXI rows refresh TAX.
     */
    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcAmounts(c);
		}

		public BxiDataSetTaxRateColumnChangeListener() {
		}
    }

    /**
     * Completes each row as it is loaded into alternateDataSet: COLOR_CODE from COLOR_ID, then the
     * per-spec QTY columns from EGN_STR.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        public void loadRow(int i, ReadWriteRow row) {
            try {
                // A failed color lookup is ignored and the row keeps whatever COLOR_CODE it had.
                row.setString("COLOR_CODE",
                        ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }
            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
        }

		public BxiTdDataSetLoadRowListener() {
		}
    }

	/**
	 * Keeps the SAT assignment of a BXI row consistent with its quantities.
	 */
	private class BxiTdDataSetColumnChangeListener
			extends com.borland.dx.dataset.ColumnChangeAdapter {
		public BxiTdDataSetColumnChangeListener() {
		}

		public void validate(DataSet s, Column c, Variant value) {
			Record srec;
			// Entering a SAT_NUM first clears SAT_ID, and an empty number stops there. Otherwise
			// the SAT entry of the row's spec group supplies EGN_STR, which fills the QTY columns,
			// and SAT_ID and EGN_STR are stored.
			if (c.getColumnName().equals("SAT_NUM")) {
				s.setAssignedNull("SAT_ID");
				if (value.getString().length() == 0) {
					return;
				}
				srec = SatHelper.getBySatNumber(s.getString("SPEC_GRP_ID"),
																				value.getString());
				String egnStr = srec.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, s, "QTY", true);
				s.setBigDecimal("SAT_ID", srec.getField("SAT_ID").getNumber());
				s.setString("EGN_STR", egnStr);
			}
			else if (c.getColumnName().startsWith("QTY$")) {
				// Editing a QTY$ column of a row tied to a SAT entry unties it when the value
				// really changes: both non-null and different, or one null and the other not. If
				// the SAT entry set a quantity to 2, typing 3 clears SAT_ID and SAT_NUM, while
				// typing 2 again keeps them.
				if (!s.isNull("SAT_ID")) {
					if (!value.isNull() && !s.isNull(c.getColumnName()) && value.getBigDecimal().compareTo(s.getBigDecimal(c.
							getColumnName())) != 0 || value.isNull() != s.isNull(c.
							getColumnName())) {
						s.setAssignedNull("SAT_ID");
						s.setAssignedNull("SAT_NUM");
					}
				}
			}
		}
	}

	/**
	 * Switches between the normal and BXI views when bxiCheck changes: in BXI mode the detail box
	 * is disabled and the product grouping controls hidden; both data sets are emptied, and the
	 * table is bound to alternateDataSet, detailDataSet or dataSet before refreshColumnLayout
	 * reapplies the layout.
	 */
	private class BxiEnabledCheckItemListener
			implements ItemListener {
		public BxiEnabledCheckItemListener() {
		}

		public void itemStateChanged(ItemEvent evt) {
			bxiMode = bxiCheck.isSelected();
			detailCheckBox.setEnabled(!bxiMode);
			filterLabel.setVisible(!bxiMode);
			productGroupCombo.setVisible(!bxiMode);
			alternateDataSet.empty();
			dataSet.empty();
			if (bxiMode) {
				listTable.setDataSet(null);
				listTable.setDataSet(alternateDataSet);
			}
			else {
				if (detailCheckBox.isSelected()) {
					detailDataSet.setDataSet(dataSet);
					listTable.setDataSet(detailDataSet);
				}
				else {
					detailDataSet.setDataSet(null);
					listTable.setDataSet(dataSet);
				}
			}
			refreshColumnLayout();
			showStatus();
		}
	}

    /**
     * Discount changes on dataSet rows recompute FNL_PRICE.
     */
    private class DataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcFinalPrice(c);
		}

		public DataSetDiscRateColumnChangeListener() {
		}
    }

    /**
     * Final-price changes on dataSet rows recompute the discount and then VAL and TAX.
     */
    private class DataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcFinalPrice(c);
			recalcAmounts(c);
		}

		public DataSetFnlPriceColumnChangeListener() {
		}
    }

    /**
     * MK_UNIT_PRICE changes on dataSet rows refresh MKV.
     */
    private class DataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet s, Column c, Variant value) {
			recalcAmounts(c);
		}

		public DataSetMkUnitPriceColumnChangeListener() {
		}
    }

    /**
     * Tax-rate changes on dataSet rows refresh TAX.
     */
    private class DataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			recalcAmounts(column);
		}
    }

	/**
	 * Unit-price changes on dataSet rows recompute FNL_PRICE through recalcFinalPrice.
	 */
	private class DataSetUnitPriceColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			recalcFinalPrice(column);
		}
	}

	/**
	 * Any document grouping change, including those made by drill-in code, rebuilds the column
	 * layout.
	 */
	private class DocGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumnLayout();
		}
	}

	/**
	 * Closes the current fair's participation for the owner unit in the background through
	 * PurchaseFair.closeParticipant, with the arguments 'VE' and '*' as given. A false result
	 * throws the service's message out of the worker; the hook rereads fairFinished and the
	 * enabled actions.
	 */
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
					PurchaseFair ibi = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(PurchaseFair.class);
					VariantHolder messageVh = new VariantHolder();
					if (!ibi.closeParticipant(listKey, "VE", ownerId, "*",
							messageVh)) {
						throw new Exception((String) messageVh.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					loadFinished();
					showStatus();
				}
			});
			worker.start();
		}
	}

	/**
	 * Counterpart of PuiCheckItemListener for IBI: acts only on ticking, empties both data sets,
	 * rebuilds BOUND with the current listKey, picks NORMAL or LOWER (with _BXI in BXI mode) and
	 * reapplies the column layout.
	 */
	private class IbiCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
		      if (e.getStateChange() != ItemEvent.SELECTED)
		          return;
		      if (ibiCheckBox.isSelected()) {
		        dataSet.empty();
		        alternateDataSet.empty();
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

	/**
	 * Double-clicking a breadcrumb label goes back to that level. The label name 'DOC,<code>' or
	 * 'PROD,<code>' gives dimension and level; clicking the label of the current grouping does
	 * nothing.
	 */
	private class LabelMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				String[] s = ((JLabel) e.getComponent()).getName().split(",");
				String docGroup = ((CodeValue) groupByCombo.getSelectedItem()).code
						.toString();
				String prodGroup = ((CodeValue) productGroupCombo
						.getSelectedItem()).code.toString();
				// For a product label the pinned product is released (2 becomes -1, 1 becomes 0)
				// and the grouping becomes the level below the clicked one, filtered by the
				// clicked level: a BRAND label regroups by PROD_CAT within that brand, PROD_CAT by
				// PROD_CLS, PROD_CLS by PRODUCT.
				if (s[0].equals("PROD")) {
					if (s[1].equals(prodGroup)) {
						return;
					}
					drillInLevel = drillInLevel == 2 || drillInLevel == -1 ? -1 : 0;
					if (s[1].equals("BRAND")) {
						s[1] = "PROD_CAT";
					} else if (s[1].equals("PROD_CAT")) {
						s[1] = "PROD_CLS";
					} else {
						s[1] = "PRODUCT";
					}
				} else {
					// For a document label the pinned document is released (2 becomes 1, -1
					// becomes 0); a RCV_WAREH label regroups by DOC within that warehouse, a
					// COMPANY label by RCV_WAREH within that company.
					if (s[1].equals(docGroup)) {
						return;
					}
					drillInLevel = drillInLevel == 2 || drillInLevel == 1 ? 1 : 0;
					s[1] = s[1].equals("RCV_WAREH") ? "DOC" : "RCV_WAREH";
				}
				// isDrillIn is true for document labels, which selects the document branch of
				// updateGroupSelection.
				updateGroupSelection(s[0].equals("DOC"), s[1]);
			}
		}
	}

	/**
	 * A double-click on a list row drills in through DrillInAction.
	 */
	private class ListTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				drillInPending = true;
				drillInAction.actionPerformed(new ActionEvent(drillInAction, 0,
						(String) drillInAction.getValue("ActionCommandKey")));
			}
		}
	}

    /**
     * Builds the columns of both data sets, the filter controls, the toolbar items and the
     * breadcrumb and footer panels. dataSet itself is not opened here: its columns are collected
     * in columns and set in prepared, after extra product columns are added.
     */
    private void initComponents() throws Exception {
    	
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        
        // Each *_DESC column shows the description of a code column through a pick list: DOC_TYPE
        // is looked up as CODE in docTypeDataSet and DESCRIPTION is shown.
        Column docTypeColumn = new Column();
        docTypeColumn.setModel("DOC_CMT.DOC_TYPE");
        docTypeColumn.setVisible(0);
        Column docTypeDescColumn = new Column();
        docTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "DOC_TYPE" },
                "DESCRIPTION", true));
        docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        docTypeDescColumn.setEditable(false);
        Column docUnitIdColumn = new Column();
        docUnitIdColumn.setModel("DOC_CMT.DOC_UNIT_ID");
        docUnitIdColumn.setVisible(0);
        Column docUnitCodeColumn = new Column();
        docUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");
        docUnitCodeColumn.setEditable(false);
        Column docUnitNameColumn = new Column();
        docUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");
        docUnitNameColumn.setEditable(false);
        Column docNumColumn = new Column();
        docNumColumn.setModel("DOC_CMT.DOC_NUM");
        docNumColumn.setEditable(false);
        Column progressColumn = new Column();
        progressColumn.setModel("PSI.PROGRESS");
        progressColumn.setVisible(0);
       
        Column companyIdColumn = new Column();
        companyIdColumn.setVisible(0);
        companyIdColumn.setModel("COMPANY.COMPANY_ID");
        Column companyCodeColumn = new Column();
        companyCodeColumn.setModel("COMPANY.COMPANY_CODE");
        companyCodeColumn.setEditable(false);
        Column companyNameColumn = new Column();
        companyNameColumn.setModel("COMPANY.COMPANY_NAME");
        companyNameColumn.setEditable(false);
        Column venderIdColumn = new Column();
        venderIdColumn.setVisible(0);
        venderIdColumn.setModel("PSI.VENDER_ID");
        Column vendeeIdColumn = new Column();
        vendeeIdColumn.setVisible(0);
        vendeeIdColumn.setModel("PSI.VENDEE_ID");
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");
        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        rcvWarehNumColumn.setEditable(false);
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        rcvWarehNameColumn.setEditable(false);
        
        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        prodClsCodeColumn.setEditable(false);
        Column prodIdColumn = new Column();
        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("PSI_DTL.PROD_ID");
        Column prodCodeColumn = new Column();
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");
        // The listener handles PROD_CODE values written by the key validators; the column itself
        // is read-only in the grid.
        prodCodeColumn.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        prodCodeColumn.setEditable(false);
        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");
        prodNameColumn.setEditable(false);
        Column qtyDigitColumn = new Column();
        qtyDigitColumn.setVisible(0);
        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        
        Column prodCatIdColumn = new Column();
        prodCatIdColumn.setVisible(0);
        prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
        Column prodCatNameColumn = new Column();
        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] {"PROD_CAT_ID"}, new String[] {  "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        prodCatNameColumn.setEditable(false);
        Column seasonColumn = new Column();
        seasonColumn.setModel("PROD_CLS.SEASON");
        seasonColumn.setVisible(0);
        Column yearValColumn = new Column();
        yearValColumn.setModel("PROD_CLS.YEAR_VAL");
        yearValColumn.setVisible(0);
        Column brandIdColumn = new Column();
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");
        Column brandNameColumn = new Column();
        brandNameColumn.setModel("BRAND.BRAND_NAME");
        brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
                new String[] {"BRAND_ID"}, new String[] {  "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        brandNameColumn.setEditable(false);

        Column colorIdColumn = new Column();
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("COLOR.COLOR_ID");
        Column colorCodeColumn = new Column();
        colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCodeColumn.setModel("COLOR.COLOR_CODE");
        colorCodeColumn.setEditable(false);
        Column colorNameColumn = new Column();
        colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {  "COLOR_NAME" }
            , new String[] { "COLOR_ID" },
            "COLOR_NAME", true));
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        colorNameColumn.setEditable(false);
        
        Column specGrpIdColumn = new Column();
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpIdColumn.setVisible(0);
        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("SPEC.SPEC_ID");
        Column specCodeColumn = new Column();
        specCodeColumn.setModel("SPEC.SPEC_CODE");
        specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        Column specNumColumn = new Column();
        specNumColumn.setModel("SPEC.SPEC_NUM");
        specNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNumColumn.setEditable(false);
        specNumColumn.setVisible(0);
        Column specNameColumn = new Column();
        specNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");
        specNameColumn.setEditable(false);
        
        Column editionColumn = new Column();
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setVisible(0);
        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "EDITION" },
                "DESCRIPTION", true));
        editionDescColumn.setEditable(false);
        
        Column wavePgpNumColumn = new Column();
        wavePgpNumColumn.setModel("TFR_PTP.WAVE_PGP_NUM");
        wavePgpNumColumn.setVisible(0);
        Column wavePgpNameColumn = new Column();
        wavePgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        wavePgpNameColumn.setEditable(false);
        Column waveNumColumn = new Column();
        waveNumColumn.setModel("TFR_DTL.WAVE_NUM");
        waveNumColumn.setEditable(false);
        Column fromDateColumn = new Column();
        fromDateColumn.setModel("TFR_WAVE.FROM_DATE");
        fromDateColumn.setEditable(false);
        Column toDateColumn = new Column();
        toDateColumn.setModel("TFR_WAVE.TO_DATE");
        toDateColumn.setEditable(false);
        Column cancelledColumn = new Column();
        cancelledColumn.setModel("TFR_DTL.CANCELLED");
        cancelledColumn.setVisible(0);
        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"},
                new String[] {  "DESCRIPTION" },
                new String[] {"CANCELLED"},
                "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        cancelledDescColumn.setEditable(false);
        Column lineNumColumn = new Column();
        lineNumColumn.setVisible(0);
        lineNumColumn.setModel("PSI_DTL.LINE_NUM");
        Column rowNumColumn = new Column();
        rowNumColumn.setVisible(0);
        rowNumColumn.setModel("PSI_DTL.ROW_NUM");
        // The price columns are read-only in the grid, yet their listeners keep FNL_PRICE, the
        // discount and the amounts in step when applyPuiPrices or applyIbiPrices write them.
        Column unitPriceColumn = new Column();
        unitPriceColumn.setModel("PSI_DTL.UNIT_PRICE");
        unitPriceColumn.setEditable(false);
        unitPriceColumn.addColumnChangeListener(new DataSetUnitPriceColumnChangeListener());
        Column reqdDateColumn = new Column();
        reqdDateColumn.setModel("PSI_DTL.REQD_DATE");
        reqdDateColumn.setEditable(false);
        Column discRateColumn = new Column();
        discRateColumn.setModel("PSI_DTL.DISC_RATE");
        discRateColumn.setEditable(false);
        discRateColumn.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
        Column fnlPriceColumn = new Column();
        fnlPriceColumn.setModel("PSI_DTL.FNL_PRICE");
        fnlPriceColumn.setEditable(false);
        fnlPriceColumn.addColumnChangeListener(new DataSetFnlPriceColumnChangeListener());
        Column taxRateColumn = new Column();
        taxRateColumn.setModel("PSI_DTL.TAX_RATE");
        taxRateColumn.setEditable(false);
        taxRateColumn.addColumnChangeListener(new DataSetTaxRateColumnChangeListener());
        Column mkUnitPriceColumn = new Column();
        mkUnitPriceColumn.setModel("PSI_DTL.MK_UNIT_PRICE");
        mkUnitPriceColumn.setEditable(false);
        mkUnitPriceColumn.addColumnChangeListener(new DataSetMkUnitPriceColumnChangeListener());
        Column taxColumn = new Column();
        taxColumn.setModel("PSI_DTL.TAX");
        taxColumn.setEditable(false);
        Column mkvColumn = new Column();
        mkvColumn.setModel("PSI_DTL.MKV");
        mkvColumn.setEditable(false);
        // QTY keeps the default editability; showStatus switches it on or off per grouping,
        // privilege and fullScanAllowed.
        Column qtyColumn = new Column();
        qtyColumn.setModel("PSI_DTL.QTY");
        qtyColumn.addColumnChangeListener(new DataSetQtyColumnChangeListener());
        // QTY_SUM and VAL_SUM are hidden aggregate columns summing QTY and VAL; the footer labels
        // quantitySumLabel and valueSumLabel are bound to them in prepared.
        Column qtySumColumn = new Column();
        qtySumColumn.setModel("PSI_DTL.QTY");
        qtySumColumn.setVisible(0);
        qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        qtySumColumn.setCalcType(2);
        qtySumColumn.setColumnName("QTY_SUM");
        Column valColumn = new Column();
        valColumn.setModel("PSI_DTL.VAL");
        valColumn.setEditable(false);
        Column valSumColumn = new Column();
        valSumColumn.setModel("PSI_DTL.VAL");
        valSumColumn.setVisible(0);
        valSumColumn.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        valSumColumn.setCalcType(2);
        valSumColumn.setColumnName("VAL_SUM");
        Column remarksColumn = new Column();
        remarksColumn.setModel("PSI_DTL.REMARKS");
        remarksColumn.setEditable(false);
        Column clsQtyColumn = new Column();
        clsQtyColumn.setModel("TFR_STAT.CLS_QTY");
        clsQtyColumn.setEditable(false);
        clsQtyColumn.setVisible(0);
        Column clsColorQtyColumn = new Column();
        clsColorQtyColumn.setModel("TFR_STAT.CLS_COLOR_QTY");
        clsColorQtyColumn.setEditable(false);
        clsColorQtyColumn.setVisible(0);
        Column avgUnitPriceColumn = new Column();
        avgUnitPriceColumn.setModel("TFR_STAT.AVG_UNIT_PRICE");
        avgUnitPriceColumn.setEditable(false);
        avgUnitPriceColumn.setVisible(0);
        
        // This list order is the column order of dataSet; prepared inserts extra columns right
        // after PROD_CAT_NAME.
        columns.addAll(Arrays.asList(new Column[] { docTypeColumn,
        	docTypeDescColumn, docUnitIdColumn,
            docUnitCodeColumn, docUnitNameColumn,
            docNumColumn, progressColumn,
            companyIdColumn, companyCodeColumn, companyNameColumn,
            venderIdColumn, vendeeIdColumn,
            rcvWarehIdColumn, rcvWarehNumColumn, 
            rcvWarehNameColumn,
            prodClsIdColumn, prodClsCodeColumn,
	        prodIdColumn, prodCodeColumn,
	        prodNameColumn, qtyDigitColumn,
	        seasonColumn, yearValColumn,
            brandIdColumn, brandNameColumn,
            prodCatIdColumn, prodCatNameColumn,
            colorIdColumn, colorCodeColumn, colorNameColumn,
            specGrpIdColumn, specIdColumn, specCodeColumn, specNumColumn, 
            specNameColumn,
            editionColumn, editionDescColumn,
            wavePgpNumColumn, wavePgpNameColumn,
            waveNumColumn, fromDateColumn, toDateColumn, 
            cancelledColumn, cancelledDescColumn,
            lineNumColumn,
            rowNumColumn, reqdDateColumn, unitPriceColumn, 
            discRateColumn, fnlPriceColumn, taxRateColumn, mkUnitPriceColumn, qtyColumn, qtySumColumn, valColumn, valSumColumn,
            taxColumn, mkvColumn,
            clsQtyColumn, clsColorQtyColumn,
            avgUnitPriceColumn,
            remarksColumn
        }));
        
        // detailDataSet checks spread keys through TdDataSetTdKeysValidateListener; what it wraps
        // is decided by setDetailView.
        detailDataSet = new TdDataSet();
        detailDataSet.addKeysValidateListener(new TdDataSetTdKeysValidateListener());
        
        // The BXI columns mirror those of dataSet as separate Column objects and add SAT_ID,
        // SAT_NUM, BOX, UNIT_QTY and EGN_STR; line number, remarks and required date come from
        // PSI_BXI.
        Column bxiDocTypeColumn = new Column();
        bxiDocTypeColumn.setModel("DOC_CMT.DOC_TYPE");
        bxiDocTypeColumn.setVisible(0);
        Column bxiDocTypeDescColumn = new Column();
        bxiDocTypeDescColumn.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
        		, new String[] { "DOC_TYPE" },
                "DESCRIPTION", true));
        bxiDocTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        bxiDocTypeDescColumn.setEditable(false);
        Column bxiDocUnitIdColumn = new Column();
        bxiDocUnitIdColumn.setModel("DOC_CMT.DOC_UNIT_ID");
        bxiDocUnitIdColumn.setVisible(0);
        Column bxiDocUnitCodeColumn = new Column();
        bxiDocUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");
        bxiDocUnitCodeColumn.setEditable(false);
        Column bxiDocUnitNameColumn = new Column();
        bxiDocUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");
        bxiDocUnitNameColumn.setEditable(false);
        Column bxiDocNumColumn = new Column();
        bxiDocNumColumn.setModel("DOC_CMT.DOC_NUM");
        bxiDocNumColumn.setEditable(false);
        Column bxiProgressColumn = new Column();
        bxiProgressColumn.setModel("PSI.PROGRESS");
        bxiProgressColumn.setVisible(0);
       
        Column bxiCompanyIdColumn = new Column();
        bxiCompanyIdColumn.setVisible(0);
        bxiCompanyIdColumn.setModel("COMPANY.COMPANY_ID");
        Column bxiCompanyCodeColumn = new Column();
        bxiCompanyCodeColumn.setModel("COMPANY.COMPANY_CODE");
        bxiCompanyCodeColumn.setEditable(false);
        Column bxiCompanyNameColumn = new Column();
        bxiCompanyNameColumn.setModel("COMPANY.COMPANY_NAME");
        bxiCompanyNameColumn.setEditable(false);
        Column bxiVenderIdColumn = new Column();
        bxiVenderIdColumn.setVisible(0);
        bxiVenderIdColumn.setModel("PSI.VENDER_ID");
        Column bxiVendeeIdColumn = new Column();
        bxiVendeeIdColumn.setVisible(0);
        bxiVendeeIdColumn.setModel("PSI.VENDEE_ID");
        Column bxiRcvWarehIdColumn = new Column();
        bxiRcvWarehIdColumn.setVisible(0);
        bxiRcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");
        Column bxiRcvWarehNumColumn = new Column();
        bxiRcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        bxiRcvWarehNumColumn.setEditable(false);
        Column bxiRcvWarehNameColumn = new Column();
        bxiRcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        bxiRcvWarehNameColumn.setEditable(false);
        
        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        bxiProdClsCodeColumn.setEditable(false);
        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("PSI_DTL.PROD_ID");
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        bxiProdCodeColumn.setEditable(false);
        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        bxiProdNameColumn.setEditable(false);
        Column bxiProdCatIdColumn = new Column();
        bxiProdCatIdColumn.setVisible(0);
        bxiProdCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column bxiProdCatNameColumn = new Column();
        bxiProdCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        bxiProdCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] {"PROD_CAT_ID"}, new String[] {  "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        bxiProdCatNameColumn.setEditable(false);
        Column bxiBrandIdColumn = new Column();
        bxiBrandIdColumn.setVisible(0);
        bxiBrandIdColumn.setModel("PROD_CLS.BRAND_ID");
        Column bxiBrandNameColumn = new Column();
        bxiBrandNameColumn.setModel("BRAND.BRAND_NAME");
        bxiBrandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
                new String[] {"BRAND_ID"}, new String[] {  "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));
        bxiBrandNameColumn.setEditable(false);

        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn.setVisible(0);
        bxiColorIdColumn.setModel("COLOR.COLOR_ID");
        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
        bxiColorCodeColumn.setEditable(false);
        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {  "COLOR_NAME" }
                , new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);
        
        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        bxiSpecGrpIdColumn.setVisible(0);
        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("SPEC.SPEC_ID");
        Column bxiSpecCodeColumn = new Column();
        bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        bxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        bxiSpecCodeColumn.setVisible(0);
        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiSpecNumColumn.setEditable(false);
        bxiSpecNumColumn.setVisible(0);
        Column bxiSpecNameColumn = new Column();
        bxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {  "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiSpecNameColumn.setEditable(false);
        
        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("PRODUCT.EDITION");
        bxiEditionColumn.setVisible(0);
        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {  "DESCRIPTION" }
                , new String[] { "EDITION" },
                "DESCRIPTION", true));
        bxiEditionDescColumn.setEditable(false);
        
        Column bxiWavePgpNumColumn = new Column();
        bxiWavePgpNumColumn.setModel("TFR_PTP.WAVE_PGP_NUM");
        bxiWavePgpNumColumn.setVisible(0);
        Column bxiWavePgpNameColumn = new Column();
        bxiWavePgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        bxiWavePgpNameColumn.setEditable(false);
        Column bxiWaveNumColumn = new Column();
        bxiWaveNumColumn.setModel("TFR_DTL.WAVE_NUM");
        bxiWaveNumColumn.setEditable(false);
        Column bxiFromDateColumn = new Column();
        bxiFromDateColumn.setModel("TFR_WAVE.FROM_DATE");
        bxiFromDateColumn.setEditable(false);
        Column bxiToDateColumn = new Column();
        bxiToDateColumn.setModel("TFR_WAVE.TO_DATE");
        bxiToDateColumn.setEditable(false);
        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("PSI_BXI.LINE_NUM");
        Column bxiUnitPriceColumn = new Column();
        bxiUnitPriceColumn.setModel("PSI_DTL.UNIT_PRICE");
        bxiUnitPriceColumn.setEditable(false);
        Column bxiReqdDateColumn = new Column();
        bxiReqdDateColumn.setModel("PSI_BXI.REQD_DATE");
        bxiReqdDateColumn.setEditable(false);
        Column bxiDiscRateColumn = new Column();
        bxiDiscRateColumn.setModel("PSI_DTL.DISC_RATE");
        bxiDiscRateColumn.setEditable(false);
        bxiDiscRateColumn.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        Column bxiFnlPriceColumn = new Column();
        bxiFnlPriceColumn.setModel("PSI_DTL.FNL_PRICE");
        bxiFnlPriceColumn.setEditable(false);
        bxiFnlPriceColumn.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        Column bxiTaxRateColumn = new Column();
        bxiTaxRateColumn.setModel("PSI_DTL.TAX_RATE");
        bxiTaxRateColumn.setEditable(false);
        bxiTaxRateColumn.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        Column bxiMkUnitPriceColumn = new Column();
        bxiMkUnitPriceColumn.setModel("PSI_DTL.MK_UNIT_PRICE");
        bxiMkUnitPriceColumn.setEditable(false);
        bxiMkUnitPriceColumn.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        Column bxiTaxColumn = new Column();
        bxiTaxColumn.setModel("PSI_DTL.TAX");
        bxiTaxColumn.setEditable(false);
        Column bxiMkvColumn = new Column();
        bxiMkvColumn.setModel("PSI_DTL.MKV");
        bxiMkvColumn.setEditable(false);
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.setModel("PSI_DTL.QTY");
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column bxiValColumn = new Column();
        bxiValColumn.setModel("PSI_DTL.VAL");
        bxiValColumn.setEditable(false);
        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("PSI_BXI.REMARKS");
        bxiRemarksColumn.setEditable(false);

        Column bxiSatIdColumn = new Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("PSI_BXI.SAT_ID");
        Column bxiSatNumColumn = new Column();
        bxiSatNumColumn.setModel("SAT.SAT_NUM");
        Column bxiBoxColumn = new Column();
        bxiBoxColumn.setModel("PSI_BXI.BOX");
        Column bxiUnitQtyColumn = new Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("PSI_BXI.UNIT_QTY");
        Column bxiEgnStrColumn = new Column();
        bxiEgnStrColumn.setModel("PSI_BXI.EGN_STR");
        bxiEgnStrColumn.setVisible(0);
        Column bxiClsQtyColumn = new Column();
        bxiClsQtyColumn.setModel("TFR_STAT.CLS_QTY");
        bxiClsQtyColumn.setEditable(false);
        Column bxiClsColorQtyColumn = new Column();
        bxiClsColorQtyColumn.setModel("TFR_STAT.CLS_COLOR_QTY");
        bxiClsColorQtyColumn.setEditable(false);
        

        bxiDataSet = new StorageDataSet();
        bxiDataSet.setColumns(new Column[] {
            bxiDocTypeColumn, bxiDocTypeDescColumn,
            bxiDocUnitIdColumn, bxiDocUnitCodeColumn, bxiDocUnitNameColumn,
            bxiDocNumColumn, bxiProgressColumn,
            bxiCompanyIdColumn, bxiCompanyCodeColumn, bxiCompanyNameColumn,
            bxiVenderIdColumn, bxiVendeeIdColumn,
            bxiRcvWarehIdColumn, bxiRcvWarehNumColumn, bxiRcvWarehNameColumn,
            bxiProdIdColumn, bxiProdCodeColumn,
            bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn, 
            bxiSpecGrpIdColumn, bxiQtyDigitColumn,
            bxiBrandIdColumn, bxiBrandNameColumn,
            bxiProdCatIdColumn, bxiProdCatNameColumn,
            bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn,
            bxiEditionColumn, bxiEditionDescColumn,
            bxiWavePgpNumColumn, bxiWavePgpNameColumn,
            bxiWaveNumColumn, bxiFromDateColumn, bxiToDateColumn,
            bxiEgnStrColumn,
            bxiLineNumColumn, bxiMkUnitPriceColumn,
            bxiSatIdColumn, bxiSatNumColumn, bxiUnitQtyColumn,
            bxiUnitPriceColumn, bxiTaxRateColumn, bxiReqdDateColumn,
            bxiBoxColumn,
            bxiSpecIdColumn, bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn,
            bxiQtyColumn, bxiValColumn,
            bxiDiscRateColumn, bxiFnlPriceColumn,
            bxiTaxColumn, bxiMkvColumn,
            bxiClsQtyColumn, bxiClsColorQtyColumn,
            bxiRemarksColumn
        });
        // bxiDataSet is opened here with its fixed columns; alternateDataSet then wraps it with
        // listeners that fill, check and rebuild spec quantities.
        bxiDataSet.open();
        
        alternateDataSet = new TdDataSet();
        alternateDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        alternateDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        alternateDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        alternateDataSet.setDataSet(bxiDataSet);
 
        setTitle(resourceBundle.getString("PURCHASE_FAIR_ORDER_LIST"));
        
        // The table's preferred size is 45 by 17 row heights, so it scales with the row height.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45,
                listTable.getRowHeight() * 17));
        listTable.addMouseListener(new ListTableMouseListener());

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        filterModePanel.setLayout(gridBagLayout1);
        docTypeLabel = new JLabel();
        docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_TYPE"));
        filterModePanel.add(docTypeLabel, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        docTypePanel = new JPanel();
        docTypePanel.setLayout(new GridBagLayout());
        filterModePanel.add(docTypePanel, new GridBagConstraints(1, 0, 2, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        puiCheckBox = new JCheckBox();
        docTypePanel.add(puiCheckBox, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // PUI is ticked before its listener is attached, so the default selection triggers no
        // listener.
        puiCheckBox.setSelected(true);
        puiCheckBox.addItemListener(new PuiCheckItemListener());
        puiCheckBox.setText(DataModel.getDefault().getCaption("PUI"));
        ibiCheckBox = new JCheckBox();
        docTypePanel.add(ibiCheckBox, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ibiCheckBox.addItemListener(new IbiCheckItemListener());
        ibiCheckBox.setText(DataModel.getDefault().getCaption("IBI"));
        groupByDocLabel = new JLabel();
        filterModePanel.add(groupByDocLabel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        groupByDocLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("DOCUMENT")));
        groupByCombo = new JComboBox();
        groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        groupByCombo.addItemListener(new DocGroupComboItemListener());
        filterModePanel.add(groupByCombo, new GridBagConstraints(1, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        filterLabel = new JLabel();
        filterModePanel.add(filterLabel, new GridBagConstraints(2, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        filterLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
        productGroupCombo = new JComboBox();
        productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        productGroupCombo.addItemListener(new ProductGroupByComboItemListener());
        filterModePanel.add(productGroupCombo, new GridBagConstraints(3, 1, 1, 1, 
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        lowerUnitCheckBox = new JCheckBox();
        lowerUnitCheckBox.addItemListener(new LowerUnitCheckItemListener());
        filterModePanel.add(lowerUnitCheckBox, new GridBagConstraints(3, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 5), 0, 0));
        lowerUnitCheckBox.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
    	absentProductLabel = new JLabel();
        absentProductLabel.setText(resourceBundle.getString("ABSENT_PRODUCT"));
        filterModePanel.add(absentProductLabel, new GridBagConstraints(0, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 5, 0), 0, 0));
        // absentProductCombo and closedCombo are one combo: prepared fills it through closedCombo
        // and listEntity reads it as absentProductCombo.
        closedCombo = absentProductCombo = new JComboBox();
        absentProductCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        filterModePanel.add(absentProductCombo, new GridBagConstraints(1, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        cancelledLabel = new JLabel();
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED")
        		.concat(DataModel.getDefault().getLabel("PRODUCT")));
        filterModePanel.add(cancelledLabel, new GridBagConstraints(2, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 0), 0, 0));
        cancelledCombo = new JComboBox();
        cancelledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        filterModePanel.add(cancelledCombo, new GridBagConstraints(3, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        filterFillerPanel = new JPanel();
        filterFillerPanel.setLayout(new BorderLayout());
        filterModePanel.add(filterFillerPanel, new GridBagConstraints(0, 3, 1, 1,
                0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        mainToolBar.addSeparator();
        drillInButton = new JButton();
        drillInButton.setAction(drillInAction);
        drillInButton.setText("");
        mainToolBar.add(drillInButton);
        mainToolBar.addSeparator();
        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        mainToolBar.add(tfrNameLabel);
        fairCombo = new JComboBox();
        fairCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
        fairCombo.addItemListener(new TfrNameComboItemListener());
        mainToolBar.add(fairCombo);
        mainToolBar.addSeparator();
        filterButton = new JButton();
        // filterButton shows finishAction.
        filterButton.setAction(finishAction);
        filterButton.setText("");
        mainToolBar.add(filterButton);
        proportionCheckButton = new JButton();
        proportionCheckButton.setVisible(false);
        proportionCheckButton.setAction(proportionCheckAction);
        proportionCheckButton.setText("");
        mainToolBar.add(proportionCheckButton);
        
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        // The component just before deleteButton in the toolbar is hidden as well; this expects it
        // to be the separator that goes with the hidden buttons.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(deleteButton) - 1).setVisible(false);
        
        detailCheckBox = new JCheckBox();
        // The detail view is ticked by default, so the PRODUCT grouping starts spread by spec.
        detailCheckBox.setSelected(true);
        detailCheckBox.addActionListener(new SpreadedCheckActionListener());
        detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        mainToolBar.add(detailCheckBox);
        bxiCheck = new JCheckBox();
        // bxiCheck is created hidden; its item listener still switches modes whenever its
        // selection changes.
        bxiCheck.setVisible(false);
        bxiCheck.addItemListener(new BxiEnabledCheckItemListener());
        bxiCheck.setText(DataModel.getDefault().getCaption("BXI"));
        mainToolBar.add(bxiCheck);
        
        detailPanel = new JPanel();
        detailPanel.setLayout(new BorderLayout());
        // detailPanel holds the breadcrumbs and stays hidden until refreshGroupLabels shows it
        // during a drill-in refresh; product labels go in detailNorthPanel, document labels in
        // detailCenterPanel.
        detailPanel.setVisible(false);
        listPanel.add(detailPanel, "North");            
        detailNorthPanel = new JPanel();
        GridBagLayout gbNorthPanel = new GridBagLayout();
        detailNorthPanel.setLayout(gbNorthPanel);
        detailPanel.add(detailNorthPanel, "North");
        detailCenterPanel = new JPanel();
        GridBagLayout gridBagLayout11 = new GridBagLayout();
        detailCenterPanel.setLayout(gridBagLayout11);
        detailPanel.add(detailCenterPanel, "Center");
        docActionButton = new JButton();
        docActionButton.setAction(docDeleteAction);
        docActionButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
        detailLabel = new JLabel();
        prodDeleteButton = new JButton();
        prodDeleteButton.setAction(prodDeleteAction);
        prodDeleteButton.setText(DataModel.getDefault().getCaption("GO_BACK"));
        detailProdLabel = new JLabel();
        detailSouthPanel = new JPanel();
        footerGridPanel = new JPanel();
        GridBagLayout gridBagLayout12 = new GridBagLayout();
        // Spacer columns 0, 3, 6 and 9 are 5 pixels wide; the quantity label and sum sit in
        // columns 1 and 2, the value label and sum in 4 and 5, and the filler in column 6 takes
        // the spare width.
        gridBagLayout12.columnWidths =
                new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridBagLayout12);
        addUpQuantityLabel = new JLabel();
        addUpQuantityLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("QUANTITY")));
        footerExtendedPanel.add(addUpQuantityLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        quantitySumLabel = new JdbLabel();
        footerExtendedPanel.add(quantitySumLabel, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        addUpValueLabel = new JLabel();
        addUpValueLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("VALUE")));
        footerExtendedPanel.add(addUpValueLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        valueSumLabel = new JdbLabel();
        footerExtendedPanel.add(valueSumLabel, new GridBagConstraints(5, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

	private JCheckBox lowerUnitCheckBox; // 客户下级单位

	private JLabel cancelledLabel;

	private JComboBox cancelledCombo;

	private JLabel absentProductLabel;

	private JComboBox absentProductCombo;	

	private JLabel docTypeLabel;

	private JPanel docTypePanel;

	private JCheckBox puiCheckBox;

	private JCheckBox ibiCheckBox;

	/**
	 * Quantity listener of dataSet: changed reprices the line by DOC_TYPE and recomputes the
	 * amounts; validate checks every non-null quantity before it is stored.
	 */
	private class DataSetQtyColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void changed(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant value) {
			try {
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
			if (!value.isNull()) {
				// Only lines with PROGRESS PG that are not cancelled may change; otherwise the
				// message names the document type and DOC_NUM. Clearing the quantity to null skips
				// every check.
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
				// The row's product must still resolve by class code, color, '#' plus spec number
				// and edition; a failed lookup rejects the quantity with the helper's message.
				try {
					VariantHolder prodClassVh = new VariantHolder();
					prodClassVh.value = new TransientRecordSet();
					VariantHolder messageVh = new VariantHolder();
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
				// The value is rounded half up to QTY_DIGIT places before the sign check, so with
				// QTY_DIGIT 0 an entry of 2.5 becomes 3 and -0.4 becomes 0, which passes.
				value.setBigDecimal(value.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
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

    private JLabel groupByDocLabel;

    private JComboBox groupByCombo;

    private JLabel filterLabel;

    private JComboBox productGroupCombo;

    private JPanel filterFillerPanel;    

    private JCheckBox detailCheckBox;

    private JCheckBox bxiCheck;

    private JLabel tfrNameLabel;

	private JComboBox fairCombo; // 展会下拉框

	private JComboBox closedCombo;

    private JButton proportionCheckButton;

    private JButton filterButton;    

    private JPanel footerFillerPanel;

    private JdbLabel valueSumLabel;

    private JLabel addUpValueLabel;

    private JdbLabel quantitySumLabel;

    private JLabel addUpQuantityLabel;

    private JButton drillInButton;

    private JPanel detailPanel;

    private JPanel detailNorthPanel;

    private JPanel detailCenterPanel;

    private JButton docActionButton;

    private JLabel detailLabel;

    private JButton prodDeleteButton;

    private JLabel detailProdLabel;

    private JPanel detailSouthPanel;

    private JPanel footerGridPanel;

	private StorageDataSet docTypeDataSet;

	/**
	 * Builds the components and attaches two edit listeners to alternateDataSet; an exception from
	 * initComponents is printed and the frame is still packed. The 800 by 400 bounds are set
	 * before pack, which then sizes the frame to its preferred layout.
	 */
	public PurchaseFairOrderListFrame() {
		super();

		this.setBounds(0, 0, 800, 400);

		try {
			initComponents();
			// Any edit outside a load marks the frame modified, which showStatus turns into
			// enabled save and cancel actions.
			alternateDataSet.addEditListener(new EditAdapter() {
				public void modifying(DataSet dataSet) {
					if (loading) {
						return;
					}

					setModified(true);
				}
			});
			// Keep the unit quantity and eigen string in step with the edited row.
			alternateDataSet.addEditListener(new EditAdapter() {
				public void updating(DataSet dataSet, ReadWriteRow row,
						ReadRow previousRow) throws Exception {
					if (loading) {
						return;
					}

					// Before a row is stored, UNIT_QTY takes the QTY$SUM total, and EGN_STR is
					// recomputed from the QTY columns when no SAT entry is set, or kept with its
					// owner part stripped when one is.
					row.setBigDecimal("UNIT_QTY",
							row.getBigDecimal("QTY$SUM"));
					row.setString("EGN_STR", row.isNull("SAT_ID") ? SpecHelper
							.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
							: SpecHelper.stripEigenStringOwner(row
									.getString("EGN_STR")));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Gathers everything prepared needs: code tables, spec values and captions, brands,
	 * categories, open fairs and system parameters. The result is an array that prepared reads by
	 * position, so the order here and the indices there must change together.
	 */
	protected Object prepareData() throws Exception {
		entityClass = PurchaseFairOrderList.class;

		RecordSet colorRecordSet = ColorHelper.getRecordSet();
		RecordSet specRecordSet = SpecHelper.getRecordSet();
		RecordSet prodGrpByRecordSet = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		RecordSet docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		ArrayList expandedKeyValues = SpecHelper.getSpecValues();
		HashMap expandedKeyCaptions = SpecHelper.getSpecCaptions();
		Variant defaultExpandedKeyValue = SpecHelper.getDefaultSpecNumber();
		RecordSet editionRecordSet = SysCodeHelper.getRecordSet("EDITION");
		RecordSet brandRecordSet = BrandHelper.getRecordSet();
		RecordSet prodCatLightRecordSet = ProductCategoryHelper
				.getRecordSet();
		RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet seasonRecordSet = SysCodeHelper.getRecordSet("SEASON");
		// This local fairRecordSet shadows the field; prepared assigns the field from element 11
		// of the returned array.
		RecordSet fairRecordSet;

		// Only fairs with CHECKED T and CLOSED F are offered; a failed list call aborts with the
		// service's message.
		ConditionTree condition = new ConditionTree();
		condition.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode leafNode;
		leafNode = new ConditionLeafNode("CHECKED", 22, "=");
		leafNode.setString("T");
		condition.addChildLast(condition.getRoot(), leafNode);
		leafNode = new ConditionLeafNode("CLOSED", 22, "=");
		leafNode.setString("F");
		condition.addChildLast(condition.getRoot(), leafNode);
		HashMap params = new HashMap();
		params.put("filter", condition);
		PurchaseFair purchaseFair = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class);
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();
		VariantHolder returnMessage = new VariantHolder();
		if (!purchaseFair.list(params, result, returnMessage))
			throw new Exception((String) returnMessage.value);
		fairRecordSet = ((RecordSet) result.value);

		// An absent or non-numeric DEFAULT_TAX_RATE falls back to zero.
		try {
			defaultTaxRate = new BigDecimal(SysParameterHelper
					.getValue("DEFAULT_TAX_RATE"));
		} catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}

		ownerId = (BigDecimal) (Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

		propertyFields = SysParameterHelper
				.getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
		defaultWarehouseNumber = SysParameterHelper
				.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");
		currentFilter = SysParameterHelper
				.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
		allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
				.getValue("PURCHASE_PRICE_ABSENTABLE"));
		// priceSource is upper-cased here and trimmed where it is compared, so ' tp' also selects
		// the TP price source.
		priceSource = SysParameterHelper.getValue(
				"PSI_PRICE_SOURCE").toUpperCase();

		// allowNegativeQty is the PUI entry of the DOC_NEGATIVE_QUANTITY_ALLOWED pattern table
		// read as a boolean; the quantity check applies it to IBI lines as well.
		PatternedCodeTable patternedCodeTable = new PatternedCodeTable(
				SysParameterHelper
						.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
		allowNegativeQty = BoolStr.getBoolean(patternedCodeTable.get(
				new String[] { "PUI" }, null));

		return new Object[] { colorRecordSet, specRecordSet, prodGrpByRecordSet,
				docTypeRecordSet, expandedKeyValues, expandedKeyCaptions,
				defaultExpandedKeyValue, editionRecordSet, brandRecordSet,
				prodCatLightRecordSet, booleanRecordSet, fairRecordSet, seasonRecordSet };
	}

	/**
	 * Applies the prepared data: loads the pick-list data sets, adds extra product columns, opens
	 * dataSet, fills the combos and picks defaults (DOC for documents, PRODUCT for products, 'F'
	 * in both boolean combos, the default fair), then sets up the filter panel for PUI.
	 */
	protected void prepared(Object preparedData) throws Exception {
		Object[] objects = (Object[]) preparedData;

		// Load data sets
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objects[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objects[1]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) objects[3]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objects[7]);
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) objects[8]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objects[9]);
		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) objects[10]);

		// From a parameter such as 'X=A;PROD_CLS=GENDER+PROD_CAT_ID@12{Line}' only the PROD_CLS
		// entry is kept, its key compared without case, and a later PROD_CLS entry overrides an
		// earlier one.
		if (propertyFields != null && propertyFields.length() > 0) {
			for (String field : propertyFields.split(";")) {
				String[] keyValue = field.split("=");
				if (keyValue.length >= 2) {
					if (keyValue[0].equalsIgnoreCase("PROD_CLS"))
						extraColumnSpec = keyValue[1];
				}
			}
		}

		// Each listed code-table column gets a SYS_CODE alias; a ':BOOLEAN' suffix selects the
		// BOOLEAN code table, otherwise the column name is the table name, so IS_SAMPLE uses
		// BOOLEAN and GENDER uses GENDER.
		if (extraColumnSpec != null && extraColumnSpec.length() > 0) {
			for (String field : new String[] { 
					"GENDER", "SUITE_PROP",
					"MAIN_STYLE","ASSIS_STYLE","SUB_STYLE",
					"UOM","SEASON","MKT_GRD","MKT_SORT" ,"MKT_TYPE","SALES_CHNL","PRC_LVL",
					"MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE","STORY_LINE",
					"IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD",
					"PCK_TYPE", "IS_PGB:BOOLEAN","PROD_STATUS"}){
				String[] kvPair = field.split(":");
				String col = kvPair[0];
				String dispCol = (kvPair.length > 1) ? kvPair[1] : kvPair[0];
				this.columnAliasMap.put(col, new String[] { "SYS_CODE", dispCol,
						"CODE", "DESCRIPTION" });
			}
			// New columns go right after PROD_CAT_NAME, or at the end if it is absent, in spec
			// order, because the index advances with each insert.
			int prodCatIdx = this.columns.size();
			for (int i = 0; i < this.columns.size(); i++) {
				Column col = this.columns.get(i);
				if (col.getColumnName().equals("PROD_CAT_NAME")) {
					prodCatIdx = i + 1;
					break;
				}
			}
			// Entries already present in columns are skipped; each new one becomes a base column
			// and, when it has an alias, the base is hidden and a description column follows it.
			for (String field : this.extraColumnSpec.split("\\+")) {
				boolean fieldExists = false;
				for (int i = 0; i < this.columns.size(); i++) {
					Column col = this.columns.get(i);
					if (col.getColumnName().equals(field)) {
						fieldExists = true;
						break;
					}
				}
				if (!fieldExists) {
					String modelField = field;
					int pCatId = 0;
					Column newColumn = new Column();
					// 'PROD_CAT_ID@12{Line}' becomes a string-typed column PROD_CAT_ID_12 with its
					// own category alias; other names are modelled on PROD_CLS.
					if (field.startsWith("PROD_CAT_ID@")) {
						int indexWithJobRange=(field.contains("{")&&field.contains("}")?field.indexOf("{"):field.length());
						pCatId=Integer.parseInt(field.substring(field.indexOf("@")+1,indexWithJobRange));
          	
						modelField="PROD_CAT_ID_"+pCatId;
						newColumn.setColumnName(modelField);
						newColumn.setDataType(16);
						String prodCatCaption=modelField;
						newColumn.setCaption(prodCatCaption);
						columnAliasMap.put(modelField, new String[] { modelField, "PROD_CAT_NAME", "PROD_CAT_ID",
								"PROD_CAT_NAME" });
					} else {
						newColumn.setModel("PROD_CLS." + field);
					}
					newColumn.setEditable(false);
					this.columns.add(prodCatIdx, newColumn);
					prodCatIdx++;
          
					String[] kvPair = this.columnAliasMap.get(modelField);
					if (kvPair != null) {
						// Code-table columns get SYS_CODE_DESC.<name>_DESC resolved through the
						// named code table, e.g. GENDER_DESC from table GENDER; the code table is
						// fetched here once per column.
						if (kvPair[0].equals("SYS_CODE")) {
							newColumn.setVisible(0);
							Column descCol = new Column();
							descCol.setModel("SYS_CODE_DESC." + modelField + "_DESC");
							StorageDataSet srcDs = new StorageDataSet();
							DataSetHelper.loadFromRecordSet(srcDs, SysCodeHelper
									.getRecordSet(kvPair[1]));
							descCol.setPickList(

							new PickListDescriptor(srcDs, new String[] { kvPair[2] },
									new String[] { kvPair[3] }, new String[] { modelField },
									kvPair[3], true));

							descCol.setEditable(false);
							this.columns.add(prodCatIdx, descCol);
							prodCatIdx++;
						} else if (kvPair[0].equals("PROD_CAT_ID_" + pCatId)) {
							// Category columns get PROD_CAT_NAME_12, captioned with the text
							// between the braces ('Line') and resolving the id through
							// prodCatDataSet; this needs both braces in the entry.
							newColumn.setVisible(0);
							Column descCol = new Column();
              
							descCol.setColumnName("PROD_CAT_NAME_" + pCatId);
							descCol.setCaption(field.substring(field.indexOf("{")+1,field.indexOf("}")));
							descCol.setDataType(16);
              
							descCol.setPickList(
									new PickListDescriptor(this.prodCatDataSet,
											new String[] { kvPair[2] }, new String[] { kvPair[3] },
							new String[] { modelField }, kvPair[3], true));

							descCol.setEditable(false);
							this.columns.add(prodCatIdx, descCol);
							prodCatIdx++;
						}
					}
				}
			}
		}
		// dataSet receives its final column list here, between close and open.
		this.dataSet.close();
		this.dataSet.setColumns(this.columns.toArray(new Column[0]));
		this.dataSet.open();

		// The footer sum labels read the aggregate columns QTY_SUM and VAL_SUM.
		quantitySumLabel.setDataSet(dataSet);
		quantitySumLabel.setColumnName("QTY_SUM");
		valueSumLabel.setDataSet(dataSet);
		valueSumLabel.setColumnName("VAL_SUM");

		Vector groupByItems = new Vector();
		// Document groupings start with a blank item meaning no grouping; index 1, DOC, is
		// selected below.
		groupByItems.add(new CodeValue("", ""));
		groupByItems.add(new CodeValue("DOC", DataModel.getDefault().getCaption(
				"DOC")));
		groupByItems.add(new CodeValue("COMPANY", DataModel.getDefault()
				.getCaption("COMPANY")));
		groupByItems.add(new CodeValue("RCV_WAREH", DataModel.getDefault()
				.getCaption("RCV_WAREH")));

		groupByCombo.setModel(new DefaultComboBoxModel(groupByItems));

		// docGroupCodes and docGroupColumns are parallel, from outermost to innermost;
		// refreshGroupLabels uses the column value as breadcrumb text.
		docGroupCodes = new String[] { "COMPANY", "RCV_WAREH", "DOC" };

		docGroupColumns = new String[] { "COMPANY_NAME", "RCV_WAREH_NAME",
				"DOC_NUM" };

		codeRecordSet = (RecordSet) objects[2];

		Vector codeItems = new Vector();
		codeItems.add(new CodeValue("", ""));

		// productIndex is the combo index of PRODUCT, its record index plus one for the blank
		// item, or 0 (the blank item) when PRODUCT is absent.
		int productIndex = 0;
		for (int i = 0; i < codeRecordSet.recordCount(); i++) {
			if (codeRecordSet.getRecord(i).getField("CODE").getString()
					.equals("PRODUCT"))
				productIndex = i + 1;
			codeItems.add(new CodeValue(codeRecordSet.getRecord(i).getField("CODE")
					.getString(), codeRecordSet.getRecord(i).getField("DESCRIPTION")
					.getString()));
		}

		productGroupCombo.setModel(new DefaultComboBoxModel(codeItems));

		// Parallel to productGroupColumns: the breadcrumb of each product level shows that column
		// of the current row.
		productGroupCodes = new String[] { "BRAND", "PROD_CAT", "PROD_CLS",
				"PRODUCT" };

		productGroupColumns = new String[] { "BRAND_NAME", "PROD_NAME",
				"PROD_CLS_CODE", "PROD_CODE" };

		Vector booleanItems = new Vector();
		booleanItems.add(new CodeValue("", ""));
		// Both boolean combos default to the 'F' item, or to the blank item when no F code exists;
		// the absent-product combo is enabled only with PURCHASE_FAIR_DETAIL_VIEW.
		int closedIndex = 0;
		for (int i = 0; i < ((RecordSet) objects[10]).recordCount(); i++) {
			if (((RecordSet) objects[10]).getRecord(i).getField("CODE").getString()
					.equals("F"))
				closedIndex = i + 1;
			booleanItems.add(new CodeValue(((RecordSet) objects[10]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) objects[10])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		closedCombo.setModel(new DefaultComboBoxModel(booleanItems));

		Vector anyBooleanItems = new Vector();
		anyBooleanItems.add(new CodeValue("", ""));
		int cancelledIndex = 0;
		for (int i = 0; i < ((RecordSet) objects[10]).recordCount(); i++) {
			if (((RecordSet) objects[10]).getRecord(i).getField("CODE").getString()
					.equals("F"))
				cancelledIndex = i + 1;
			anyBooleanItems.add(new CodeValue(((RecordSet) objects[10]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) objects[10])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		cancelledCombo.setModel(new DefaultComboBoxModel(anyBooleanItems));

		RecordSet fairRs = fairRecordSet = (RecordSet) objects[11];

		Vector fairItems = new Vector();
		HashMap<String,String> fairHierIds=new HashMap<String, String>();
		// The default fair is the one whose TFR_NUM equals DEFAULT_PURCHASE_FAIR_NUMBER, else the
		// first; fairHierIds remembers each fair's UNIT_HIER_ID.
		int currentIndex = 0;
		for (int i = 0, j = fairRs.recordCount(); i < j; i++) {
			if (currentFilter != null
					&& currentFilter.length() > 0
					&& currentFilter.equals(fairRs.getRecord(i).getField("TFR_NUM")
							.getString()))
				currentIndex = i;
			fairItems
					.add(new CodeValue(fairRs.getRecord(i).getField("TFR_NUM")
							.getString(), fairRs.getRecord(i).getField("TFR_NAME")
							.getString()));
			fairHierIds.put(fairRs.getRecord(i).getField("TFR_NUM")
					.getString(), fairRs.getRecord(i).getField("UNIT_HIER_ID")
					.getString());
		}

		fairCombo.setModel(new DefaultComboBoxModel(fairItems));

		listTable
				.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// detailDataSet spreads QTY, VAL, TAX and MKV across the spec values from SpecHelper, with
		// SPEC_NUM as the expanded key.
		detailDataSet.setValueColumns(new String[] { "QTY=#S",
				"VAL=S", "TAX=S", "MKV=S" });
		detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
		detailDataSet.setExpandedKeyValues((ArrayList) objects[4]);
		detailDataSet.setExpandedKeyCaptions((HashMap) objects[5]);
		detailDataSet.setExpandedKeyName("SPEC_NUM");
		detailDataSet.setDefaultExpandedKeyValue((Variant) objects[6]);

		// listKey and unitHierId are set directly after selecting, so they hold the default fair
		// whether or not the combo fired an item event; with no open fair they stay empty and
		// showStatus keeps refresh disabled.
		if (fairRs.recordCount() != 0) {
			fairCombo.setSelectedIndex(currentIndex);
			listKey = ((CodeValue) fairCombo.getSelectedItem()).code.toString();
			unitHierId = fairHierIds.get(listKey);
		}

		// Selecting the groupings fires their combo listeners; refreshColumnLayout runs once more
		// afterwards with both defaults in place.
		groupByCombo.setSelectedIndex(1);
		productGroupCombo.setSelectedIndex(productIndex);
		closedCombo.setSelectedIndex(closedIndex);
		cancelledCombo.setSelectedIndex(cancelledIndex);
		closedCombo.setEnabled(canViewDetail);

		refreshColumnLayout();

		loadFinished();

		// The initial filter panel setup matches what PuiCheckItemListener applies for PUI without
		// lower units in normal mode.
		ConditionTree bound = new ConditionTree();
		bound.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode leafNode;
		leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
		leafNode.setString("PG");
		bound.addChildLast(bound.getRoot(), leafNode);
		leafNode = new ConditionLeafNode("TFR_NUM", 22, "=");
		leafNode.setString(listKey);
		bound.addChildLast(bound.getRoot(), leafNode);
		leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
		leafNode.setString("F");
		bound.addChildLast(bound.getRoot(), leafNode);
		leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
		leafNode.setString("F");
		bound.addChildLast(bound.getRoot(), leafNode);

		this.dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
		this.dataSetFilterPanel.getVariables().put("BOUND", bound);
		this.dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST","PURCHASE_FAIR_ORDER_LIST");
		this.dataSetFilterPanel.setSchema("NORMAL");
	}

	/**
	 * Recomputes which actions are enabled and which quantity column is editable; calls from other
	 * threads return at once, so it acts only on the event dispatch thread.
	 */
	@Override
	protected void showStatus() {
		if (!SwingUtilities.isEventDispatchThread())
			return;

		super.showStatus();

		boolean hasFilter = fairCombo.getSelectedItem() != null
				&& ((CodeValue) fairCombo.getSelectedItem()).code.toString()
						.length() > 0;

		saveAction.setEnabled(isModified());
		cancelAction.setEnabled(isModified());

		boolean cond = !isModified();

		// Refresh needs a selected fair and no unsaved edits; save and cancel follow the modified
		// flag.
		refreshAction.setEnabled(cond && hasFilter);

		// Report needs rows in dataSet under PRODUCT grouping; finish needs no PTS_CTRL, the close
		// privilege, an unfinished participant and a selected fair.
		reportAction.setEnabled(!dataSet.isEmpty()
				&& ((CodeValue) productGroupCombo.getSelectedItem()).code.toString()
						.equals("PRODUCT"));

		proportionCheckAction.setEnabled(listTable.getDataSet() != null
				&& listTable.getDataSet().rowCount() > 0
				&& (bxiMode || (detailCheckBox.isVisible() && detailCheckBox
						.isSelected())));

		finishAction.setEnabled(!finishing && canClose && !fairFinished
				&& hasFilter);

		drillInAction.setEnabled(hasFilter && listTable.getDataSet() != null
				&& listTable.getDataSet().rowCount() > 0);

		// In BXI mode only BOX can be edited, under DOC grouping with PURCHASE_FAIR_ORDER and
		// fullScanAllowed, and inserts and deletes are off. Otherwise QTY is editable only under
		// DOC and PRODUCT groupings with the same two conditions, so a company-level summary is
		// always read-only.
		if (bxiMode) {
			boolean isDoc = ((CodeValue) this.groupByCombo.getSelectedItem()).code
					.toString().equals("DOC");
			boolean editable = (isDoc && canEdit);
			alternateDataSet.getColumn("BOX").setEditable(
					(editable && fullScanAllowed));
			alternateDataSet.setEnableInsert(false);
			alternateDataSet.setEnableDelete(false);
		} else {
			boolean isProdGroupAll = ((CodeValue) this.productGroupCombo
					.getSelectedItem()).code.toString().equals("PRODUCT");
			boolean isDoc = ((CodeValue) groupByCombo.getSelectedItem()).code
					.toString().equals("DOC");
			boolean editable = (isProdGroupAll && isDoc && this.canEdit);
			dataSet.getColumn("QTY").setEditable((editable && fullScanAllowed));
		}
	}

	/**
	 * Same key check as TdDataSetTdKeysValidateListener for spread BXI rows, writing PROD_CODE to
	 * bxiDataSet. bxiProdCodeColumn carries no change listener, so the product stored in
	 * currentProduct here is not consumed by a PROD_CODE validation.
	 */
	private class BxiTdDataSetTdKeysValidateListener
			implements TdKeysValidateListener {
		public BxiTdDataSetTdKeysValidateListener() {
		}

		public void validate(TdDataSet tds, ReadWriteRow row) {
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0) {
				tds.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			VariantHolder vh1 = new VariantHolder();
			vh1.value = new TransientRecordSet();
			VariantHolder vh2 = new VariantHolder();
			try {
				if (!ProductHelper.getByNumberEr(catalogCode, productContext,
						new Object[] {
						row.getString("PROD_CLS_CODE"),
						row.getString("COLOR_CODE"),
						"#" +
						row.getString("SPEC_NUM"),
						row.getString("EDITION")
				}, false, null, vh1, vh2)) {
					throw new Exception( (String) vh2.value);
				}
				currentProduct = ( (RecordSet) vh1.value).getRecord(0);
				tds.getDataSet().setString("PROD_CODE", currentProduct.getField("PROD_CODE").
																	 getString());
			}
			catch (Exception ex) {
				throw new DataSetException(ex.getMessage());
			}
		}
	}

}
