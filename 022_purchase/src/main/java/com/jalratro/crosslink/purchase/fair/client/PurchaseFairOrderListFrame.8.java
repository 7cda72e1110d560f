package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * 展销采购订单列表
 * 
 */
public class PurchaseFairOrderListFrame extends SingleDataSetFrame {
	private JCheckBox lowerUnitCheckBox; // 客户下级单位
	private JCheckBox puiCheckBox;
	private JCheckBox ibiCheckBox;
	private JCheckBox detailCheckBox;
	private JComboBox fairCombo; // 展会下拉框

	private JButton filterButton;

	private TdDataSet alternateDataSet;

	private RecordSet fairRecordSet;
	private Record currentProduct = null;
	private boolean bxiMode = false;
	private String listKey = "";
	private String currentFilter;
	private String unitHierId = "";
	private String catalogCode = null;
	private HashMap<String, Object> productContext = null;
	private boolean finishing = false;
	/**
	 * The bundle is named from this class's package plus ".Res", so it must stay in the same
	 * package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(new StringBuilder(String.valueOf(PurchaseFairOrderListFrame.class
			.getPackage().getName())).append(".Res").toString());

	/**
	 * TfrNameComboItemListener
	 */
	private class TfrNameComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Switching fairs clears both data sets first, so rows from the previous fair never
			// stay under the new key.
			dataSet.empty();
			alternateDataSet.empty();
			// The fair code becomes listKey, which the PROGRESS/TFR_NUM bound trees use as the
			// fair limit.
			listKey = ((CodeValue) fairCombo.getSelectedItem()).code
					.toString(); // 获取选中展会的编号
			// unitHierId and finishing are reset before the lookup, so a fair missing from
			// fairRecordSet, or a null record set, leaves them at "" and false rather than the old
			// fair's values.
			unitHierId = ""; // 清空展会代理客户
			finishing = false;

			// locate searches from row 0 for TFR_NUM equal to listKey; -1 means not found.
			int index = fairRecordSet != null
					? fairRecordSet.locate(0, "TFR_NUM", listKey, 0) : -1;
			if (index >= 0) {
				Record rec = fairRecordSet.getRecord(index);
				unitHierId = rec.getField("UNIT_HIER_ID").getString();
				// PTS_CTRL is a BoolStr text flag, turned into the finishing flag.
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
		@Override
		public void itemStateChanged(ItemEvent e) {
			refreshColumnLayout();
		}
	}

	/**
	 * ProportionCheckAction
	 */
	private class ProportionCheckAction extends AbstractAction {
		ProportionCheckAction() {
			super(resourceBundle.getString("PROPORTION_CHECK"), null);
			// The icon is loaded only at run time, since the resource may not load in a design
			// tool.
			if (!Beans.isDesignTime()) {
				putValue(
					"SmallIcon",
					new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/check.png")));
			}
			putValue("ShortDescription",
				resourceBundle.getString("PROPORTION_CHECK"));
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
		}
	}
	
	/**
	 * ProdDeleteAction
	 */
	private class ProdDeleteAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Passing false with no group clears the group selection.
			updateGroupSelection(false, null);
		}
	}

	/**
	 * LowerUnitCheckItemListener
	 */
	private class LowerUnitCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The bound tree is ANDed: progress "PG", the selected fair's TFR_NUM, not cancelled
			// and not suspended. It uses listKey as it stands now, so a fair must be chosen first
			// for the bound to match it.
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
				if(puiCheckBox.isSelected()&&!bxiMode){
					dataSetFilterPanel.getVariables().put("DOC_TYPE", "PUI");
					dataSetFilterPanel.getVariables().put("BOUND",tree);
					dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_FAIR_ORDER_LIST", "PURCHASE_FAIR_ORDER_LIST");
					dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
					dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;WH");
					dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "WH");
					// Both hierarchy keys use the same unitHierId, taken from the selected fair.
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
			showStatus();
		}
	}

	/**
	 * PuiCheckItemListener
	 */
	private class PuiCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only the selecting event is handled; deselecting PUI does nothing here, not even
			// showStatus, so the document type changes only when a box is selected.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (puiCheckBox.isSelected()) {
				
				// Rows loaded under the previous document type are cleared before the filter
				// schema changes, so old rows never show under the new schema.
				dataSet.empty();
				alternateDataSet.empty();
				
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
				
				// The four branches cover every pairing of bxiMode and lower units; the _BXI
				// schemas are used exactly when bxiMode is true.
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
					// The lower-unit schemas also need the unit hierarchy and unit-type variables:
					// the first set allows VE and WH to be seen but only WH to be chosen, the "1"
					// set sees and chooses only VE.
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
		@Override
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Both class code and spec number are needed to resolve a product; if either is empty,
			// PROD_CODE is set to assigned-null and no lookup runs, so an incomplete key never
			// keeps an old code.
			if ((row.getString("PROD_CLS_CODE").length() == 0)
					|| (row.getString("SPEC_NUM").length() == 0)) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");

				return;
			}

			VariantHolder vRecordSet = new VariantHolder();
			vRecordSet.value = new TransientRecordSet();

			VariantHolder vCatalogCode = new VariantHolder();
			// The lookup key is class code, color code, "#" plus spec number, then edition, in
			// that order; the "#" marks the third element as a spec number and must be kept.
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
					// On failure vCatalogCode carries the error text, not a catalog code, and is
					// rethrown as the message.
					throw new Exception((String) vCatalogCode.value);
				}

				// currentProduct stays set after this row and holds the last product that
				// resolved.
				currentProduct = ((RecordSet) vRecordSet.value).getRecord(0);
				dataSet.getDataSet()
						.setString("PROD_CODE",
								currentProduct.getField("PROD_CODE").getString());
			} catch (Exception e) {
				// Any lookup failure, including an empty result at getRecord(0), reaches the data
				// set as a DataSetException, so the edit is rejected instead of keeping a stale
				// PROD_CODE.
				throw new DataSetException(e.getMessage());
			}
		}
	}

	/**
	 * SpreadedCheckActionListener
	 * 
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			setDetailView(detailCheckBox.isSelected());
		}
	}

}
