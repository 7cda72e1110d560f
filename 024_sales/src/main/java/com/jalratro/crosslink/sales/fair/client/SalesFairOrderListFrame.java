package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesFairOrderListFrame extends SingleDataSetFrame {
	private JCheckBox lowerUnitCheck;

	private JLabel cancelledLabel;

	private JComboBox cancelledCombo;

	private JLabel tfrNameLabel;

	private JComboBox tfrNameCombo;

	private JLabel docGroupLabel;

	private JComboBox docGroupCombo;

	private JLabel levelLabel;

	private JComboBox levelCombo;

	private JPanel filterFillerPanel;

	private JCheckBox spreadCheck;

	private JCheckBox bxiCheck;

	private JLabel unitLabel;

	private JComboBox unitCombo;

	private JButton clearButton;

	private JPanel bxiPanel;

	private JPanel bxiNorthPanel;

	private JPanel bxiCenterPanel;

	private JButton docDeleteButton;

	/**
	 * 单据分组Label
	 */
	private JLabel docHintLabel;

	private JButton prodDeleteButton;

	/**
	 * 商品分组Label
	 */
	private JLabel prodHintLabel;

	private JPanel docSpacerPanel;

	private JPanel prodSpacerPanel;

	private JLabel detailLabel;

	private JPanel detailPanel;

	private JCheckBox sliCheck;

	private JCheckBox ibiCheck;

	private JButton drillInButton;

	private JButton finishButton;

	private JPanel buttonPanel;

	private JdbLabel amountLabel;

	private JLabel amountCaptionLabel;

	private JdbLabel quantitySumLabel;

	private JLabel quantitySumCaptionLabel;

	private StorageDataSet docTypeData;

	private StorageDataSet brandData;

	private StorageDataSet prodCatSet;

	private StorageDataSet prodDataSet;

	private StorageDataSet editionData;

	private StorageDataSet docDataSet;

	private StorageDataSet closeDataSet;

	private StorageDataSet unitData;

	private TdDataSet detailDataSet;

	private TdDataSet alternateDataSet;

	private RecordSet resultRecords;

	private RecordSet detailRecords;

	private RecordSet loadedRecords = null;

	private Record currentProductRecord = null;

	private boolean canOrder;

	private boolean canCloseFair = false;

	private boolean closed;

	private boolean alternateMode = false;

	private boolean initialized = false;

	private boolean processing = false;

	private String defaultSalesFairNumber;

	private String salesFairName;

	private String docTypeCode = "";

	private String unitCode;

	private String warehouseCode = "";

	private String currentKey;

	private String selectedDocNumber = null;

	private String priceType = "";

	private String lastDocGroup = null;

	private String lastProdGroup = null;

	private BigDecimal lastDocUnitId = null;

	private BigDecimal lastDelivWarehId = null;

	private BigDecimal lastProdClsId = null;

	private BigDecimal salesFairId;

	private PriceValue priceValue = null;

	private PriceValue marketPriceValue = null;

	private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();

	private ArrayList<Column> groupColumns = new ArrayList<Column>();

	private HashMap<String, Object> selectedValues = null;

	private String groupFilter;

	private boolean drillInTriggered = false;

	private HashMap<String, Object> drillInValues = new HashMap<String, Object>();

	private int drillLevel = 0;

	private String[] docGroupKeys;

	private String[] prodGroupKeys;

	/**
	 * Column read for each entry of docGroupKeys
	 */
	private String[] docGroupFields;

	/**
	 * Column read for each entry of prodGroupKeys
	 */
	private String[] prodGroupFields;

	private boolean editAllowed = true;

	private boolean canViewDetail = false;

	private DrillInAction drillInAction = new DrillInAction();

	private DocDeleteAction docDeleteAction = new DocDeleteAction();

	private ProdDeleteAction prodDeleteAction = new ProdDeleteAction();

	private FinishAction finishAction = new FinishAction();

	private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

	private class DocDeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {

			// true selects the document grouping and false the product grouping; null passes no
			// value.
			applyFilter(true, null);

		}
	}

	private class ProdDeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {

			applyFilter(false, null);

		}
	}

	private class ProportionCheckAction extends AbstractAction {
		ProportionCheckAction() {
			super(resourceBundle.getString("PROPORTION_CHECK"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/check.png")));
			}
			
			putValue(SHORT_DESCRIPTION, resourceBundle.getString("PROPORTION_CHECK"));
		}

		public void actionPerformed(ActionEvent e) {

		}
	}

	public SalesFairOrderListFrame() {
		setBounds(0, 0, 800, 400);
		try {
			initComponents();
			alternateDataSet.addEditListener(new EditAdapter() {
				public void modifying(DataSet set) {
					// The loading flag suppresses the modified mark while rows are filled
					// programmatically.
					if (loading)
						return;

					setModified(true);
				}
			});

			alternateDataSet.addEditListener(new EditAdapter() {
				public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
					if (loading)
						return;

					// On every non-loading update, UNIT_QTY is overwritten with the QTY$SUM total,
					// so the unit quantity always follows the summed size quantities.
					newRow.setBigDecimal("UNIT_QTY", newRow.getBigDecimal("QTY$SUM"));

					// Rows without SAT_ID get their eigen string recomputed from SPEC_GRP_ID and
					// QTY. Rows that have one keep their string with the owner part stripped.
					newRow.setString("EGN_STR", newRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(newRow, "SPEC_GRP_ID", "QTY")
							: SpecHelper.stripEigenStringOwner(newRow.getString("EGN_STR")));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Reverts the alternate grid only when it is active, open, modified and no background work is
	 * running.
	 */
	protected void afterCancel() {
		if (!alternateMode) {
			return;
		}

		if (!alternateDataSet.isOpen()) {
			return;
		}

		if (!isModified()) {
			return;
		}

		if (!worker.isIdle()) {
			return;
		}

		// Raising loading keeps cancel and reset from firing the edit listeners, which would
		// otherwise mark the frame modified again.
		loading = true;

		try {
			alternateDataSet.cancel();
			alternateDataSet.reset();
		} finally {
			loading = false;
		}
	}

	/**
	 * The alternate grid is rebuilt from loadedRecords, not from the server result, and its
	 * modified state is cleared.
	 */
	protected void afterRefresh() {
		if (alternateMode) {
			alternateDataSet.empty();
			DataSetHelper.loadFromRecordSet(alternateDataSet, loadedRecords);
			setModified(false);
			showStatus();
		}

		refreshGroupLabels();
		loadClosedState();
	}

	@Override
	protected boolean beforeRefresh() {
		// At least one of the two checks must be on; if both are off, sliCheck is switched on.
		if (!sliCheck.isSelected() && !ibiCheck.isSelected()) {
			sliCheck.setSelected(true);
		}

		// The user's own conditions are copied out before the root is replaced, because setRoot
		// drops the old tree; the copy is attached again under the new AND root below. An empty
		// tree gives null here and nothing is attached.
		ConditionTree tmpFilterTree = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());

		// Each refresh rebuilds the filter from scratch, so conditions from the previous drill-in
		// never pile up.
		filterTree.setRoot(new ConditionJointNode("AND"));

		// Without the lower-unit check, only documents of the session's own owner unit are listed.
		if (!lowerUnitCheck.isSelected()) {
			ConditionLeafNode cn = new ConditionLeafNode("DOC_UNIT_CODE", 22, "=");
			cn.setString((String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			filterTree.addChildLast(filterTree.getRoot(), cn);
		}

		// x and flagProd start as 1 (editable). A group filter naming DOC or PROD_CLS clears them.
		// A drill-in value for DOC_NUM, PROD_CLS_ID or PROD_ID sets them back, because that value
		// pins the rows to a single document or product.
		int x = 1;
		int flagProd = 1;
		if (groupFilter != null && groupFilter.length() > 0) {
			if (groupFilter.indexOf("DOC") >= 0)
				x = 0;
			if (groupFilter.indexOf("PROD_CLS") >= 0)
				flagProd = 0;
		}
		for (String key : drillInValues.keySet()) {
			ConditionLeafNode cn = null;

			// These keys hold string values and are compared as text (type 22). An empty string
			// means no value was picked at that level, so no condition is added.
			if (key.equals("DOC_NUM") || key.equals("DOC_TYPE") || key.equals("PROD_CAT_ID") || key.equals("BRAND_ID")) {
				if (drillInValues.get(key).toString().length() == 0) {
					continue;
				}
				if (key.equals("DOC_NUM"))
					x = 1;
				cn = new ConditionLeafNode(key, 22, "=");
				cn.setString(drillInValues.get(key).toString());
			} else {
				// All other drill-in keys are expected to hold BigDecimal ids; a non-BigDecimal
				// value here throws ClassCastException. Global.GLOBAL_ID stands for "all" and adds
				// no condition.
				if (((BigDecimal) drillInValues.get(key)).compareTo(Global.GLOBAL_ID) == 0) {
					continue;
				}
				if (key.equals("PROD_CLS_ID") || key.equals("PROD_ID")) {
					flagProd = 1;
				}
				cn = new ConditionLeafNode(key, 1, "=");
				cn.setNumber((BigDecimal) drillInValues.get(key));
			}
			filterTree.addChildLast(filterTree.getRoot(), cn);
		}

		// Editing is allowed only when neither the document side nor the product side is left
		// aggregated.
		editAllowed = (x != 0 && flagProd != 0);

		// 加入自定义条件树
		if (tmpFilterTree != null) {
			filterTree.addChildLast(filterTree.getRoot(), tmpFilterTree, tmpFilterTree.getRoot());
		}

		// Prunes empty joint nodes, for example the AND root when no condition was added.
		filterTree.shear();

		return super.beforeRefresh();
	}

	public void bindParent() {

		Workbench.workArea.add(this);

		show();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder pa = new VariantHolder();

		// The same holder pa is passed to every privilege check.
		canView = SysUserPaHelper.validate(null, "SALES_FAIR_ORDER_LIST", Global.UNKNOWN_ID, pa);
		canOrder = SysUserPaHelper.validate(null, "SALES_FAIR_ORDER", Global.UNKNOWN_ID, pa);
		canCloseFair = SysUserPaHelper.validate(null, "SALES_FAIR_CLOSE", Global.UNKNOWN_ID, pa);
		canViewDetail = SysUserPaHelper.validate(null, "SALES_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, pa);
	}

	private void refreshGroupLabels() {

		try {
			// Labels and column visibility act on whichever data set is currently shown.
			DataSet set = alternateMode ? alternateDataSet : dataSet;

			String docGroup = ((CodeValue) docGroupCombo.getSelectedItem()).code.toString();
			String prodGroup = ((CodeValue) levelCombo.getSelectedItem()).code.toString();

			bxiPanel.setVisible(drillInTriggered);
			if (!drillInTriggered)
				drillLevel = 0;

			ArrayList<String> hides = new ArrayList<String>();

			// docGroupKeys is ordered from coarse to fine. Every key before the selected group
			// adds its columns to the hide list, and the walk stops at the selected key. For
			// example, picking RCV_WAREH after COMPANY hides the company columns.
			if (docGroup.length() > 0) {

				for (int j = 0; j < docGroupKeys.length; j++) {
					if (docGroupKeys[j].equals(docGroup))
						break;
					if (docGroupKeys[j].equals("COMPANY")) {
						hides.add("COMPANY_NAME");
						hides.add("COMPANY_CODE");
					} else if (docGroupKeys[j].equals("RCV_WAREH")) {
						hides.add("RCV_WAREH_NUM");
						hides.add("RCV_WAREH_NAME");
					}
				}
			}

			if (prodGroup.length() > 0) {

				for (int j = 0; j < prodGroupKeys.length; j++) {
					if (prodGroupKeys[j].equals(prodGroup))
						break;
					if (prodGroupKeys[j].equals("BRAND")) {
						hides.add("BRAND_NAME");

					} else if (prodGroupKeys[j].equals("PROD_CAT")) {
						hides.add("PROD_CAT_NAME");
						hides.add("PROD_NAME");
					} else if (prodGroupKeys[j].equals("PROD_CLS")) {
						hides.add("PROD_CLS_CODE");
					}
				}
			}

			// The breadcrumb panels are rebuilt only after a drill-in and only when there is a
			// current row to read values from.
			if (drillInTriggered && set.rowCount() > 0) {

				bxiNorthPanel.removeAll();
				bxiCenterPanel.removeAll();

				// GUI Generation

				int docCol = 1;
				boolean flagDoc = true;
				for (int i = 0; i < docGroupKeys.length; i++) {
					// Labels are made for every key up to and including the selected group. The
					// selected key itself is skipped at drillLevel 0 or 1 on the document side,
					// and at 0 or -1 on the product side.
					if (flagDoc || docGroupKeys[i].equals(docGroup)) {
						if (docGroupKeys[i].equals(docGroup)) {
							flagDoc = false;
							if (drillLevel == 0 || drillLevel == 1) {
								continue;
							}
						}
						// Keys whose field is empty in the current row produce no label and take
						// no grid column.
						if (set.getString(docGroupFields[i]).length() > 0) {

							JLabel label = new JLabel();

							label.setName("DOC," + docGroupKeys[i]);
							// DOC, RCV_WAREH and COMPANY labels get a leading description or code
							// plus a comma in front of the field value.
							label.setText((docGroupKeys[i].equals("DOC") ? set.getString("DOC_TYPE_DESC") + "," :
									docGroupKeys[i].equals("RCV_WAREH") ? set.getString("RCV_WAREH_NUM") + "," :
											docGroupKeys[i].equals("COMPANY") ? set.getString("COMPANY_CODE") + "," : "") + set.getString(docGroupFields[i]));
							label.setForeground(SystemColor.activeCaption);
							label.addMouseListener(new LabelMouseListener());

							bxiCenterPanel.add(label, new GridBagConstraints(docCol, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
									0));
							docCol++;
						}

					}
				}

				int prodCol = 1;
				boolean flagProd = true;
				for (int i = 0; i < prodGroupKeys.length; i++) {
					if (flagProd || prodGroupKeys[i].equals(prodGroup)) {
						if (prodGroupKeys[i].equals(prodGroup)) {
							flagProd = false;
							if (drillLevel == 0 || drillLevel == -1) {
								continue;
							}
						}
						if (set.getString(prodGroupFields[i]).length() > 0) {

							JLabel label = new JLabel();

							label.setName("PROD," + prodGroupKeys[i]);
							label.setText(set.getString(prodGroupFields[i]));
							label.setForeground(SystemColor.activeCaption);
							label.addMouseListener(new LabelMouseListener());

							bxiNorthPanel.add(label, new GridBagConstraints(prodCol, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0,
									0));
							prodCol++;
						}

					}
				}

				// The hint label, spacer and delete button are added only if at least one product
				// label was placed. Column 1 onward holds the labels, so prodCol > 1 means one or
				// more exist.
				if (prodCol > 1) {

					prodHintLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INFO_OF"), DataModel.getDefault().getCaption("PRODUCT")));

					bxiNorthPanel.add(prodHintLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
					bxiNorthPanel.add(prodSpacerPanel, new GridBagConstraints(prodCol + 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5),
							0, 0));
					bxiNorthPanel.add(prodDeleteButton, new GridBagConstraints(prodCol + 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

				}

				if (docCol > 1) {
					docHintLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INFO_OF"), DataModel.getDefault().getCaption("DOCUMENT")));

					bxiCenterPanel.add(docHintLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
					bxiCenterPanel.add(docSpacerPanel, new GridBagConstraints(docCol + 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 5, 5), 0, 0));
					bxiCenterPanel.add(docDeleteButton, new GridBagConstraints(docCol + 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0,
							0));

				}

			}

			// After a drill-in, hidden-list columns are set to 0; otherwise they are shown.
			int visible = drillInTriggered ? 0 : 1;
			boolean flag = false;

			for (String s : new String[] { "RCV_WAREH_NUM", "RCV_WAREH_NAME", "COMPANY_NAME", "COMPANY_CODE", "BRAND_NAME", "PROD_CAT_NAME", "PROD_NAME", "PROD_CLS_CODE" }) {
				if (hides.contains(s)) {
					if (set.getColumn(s).getVisible() != visible) {

						set.getColumn(s).setVisible(visible);
						flag = flag ? flag : true;
					}
				} else if (s.equals("PROD_NAME")) {

					// PROD_NAME is forced hidden whenever it is not on the hide list.
					if (set.getColumn(s).getVisible() != 0) {

						set.getColumn(s).setVisible(0);
						flag = flag ? flag : true;
					}
				} else {
					int v = 0;
					// A column outside the hide list is shown only when it matches the selected
					// product group, or when it starts with the selected document group and that
					// group is COMPANY or RCV_WAREH.
					if (s.equals("PROD_CLS_CODE") && prodGroup.equals("PROD_CLS") || s.equals("BRAND_NAME") && prodGroup.equals("BRAND")
							|| s.equals("PROD_CAT_NAME") && prodGroup.equals("PROD_CAT") || s.startsWith(docGroup) && (docGroup.equals("COMPANY") || docGroup.equals("RCV_WAREH"))) {
						v = 1;
					}

					if (set.getColumn(s).getVisible() != v) {

						set.getColumn(s).setVisible(v);
						flag = flag ? flag : true;
					}
				}
			}

			// Document columns appear only when grouping by DOC at drill level 0 or 1.
			visible = docGroup.equals("DOC") && (drillLevel == 0 || drillLevel == 1) ? 1 : 0;

			for (String s : new String[] { "DOC_NUM", "DOC_UNIT_NAME", "DOC_UNIT_CODE", "DOC_TYPE_DESC" }) {
				if (set.getColumn(s).getVisible() != visible) {

					set.getColumn(s).setVisible(visible);
					flag = flag ? flag : true;
				}
			}

			// PROD_CODE appears only when grouping by PRODUCT at drill level 0 or -1.
			visible = prodGroup.equals("PRODUCT") && (drillLevel == 0 || drillLevel == -1) ? 1 : 0;

			if (set.getColumn("PROD_CODE").getVisible() != visible) {

				set.getColumn("PROD_CODE").setVisible(visible);
				flag = flag ? flag : true;
			}

			// The table is detached and reattached only when some column's visibility changed, so
			// the grid picks up the new column set.
			if (flag) {
				listTable.setDataSet(null);

				if (alternateMode) {
					listTable.setDataSet(alternateDataSet);

				} else {
					detailDataSet.setDataSet(null);
					switchDataSet(spreadCheck.isEnabled() && spreadCheck.isSelected());
				}

			}
		} finally {
			// Drill-in state is cleared even if label building throws, so the next refresh starts
			// without a pending drill-in.
			drillInTriggered = false;
			drillInValues.clear();

		}

	}

	private void applyPriceFields(DataSet set) throws Exception {
		// A row with no receiving warehouse is priced against Global.GLOBAL_ID.
		BigDecimal delivWarehId = set.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : set.getBigDecimal("RCV_WAREH_ID");
		BigDecimal prodClsId = set.getBigDecimal("PROD_CLS_ID");
		BigDecimal docUnitId = set.getBigDecimal("DOC_UNIT_ID");
		VariantHolder documentNumberHolder = new VariantHolder();

		// 零售价
		if (!delivWarehId.equals(lastDelivWarehId) || !prodClsId.equals(lastProdClsId) || priceValue == null) {
			VariantHolder billingUnitIdHolder = new VariantHolder();
			// In TP mode, the unit and final price both come from the current product's LST_PRICE,
			// with discount 1 and tax 0; they fall back to zero when there is no product record.
			// The market price is then looked up separately.
			if (priceType.trim().equals("TP")) {
				priceValue = new PriceValue();
				priceValue.unitPrice = currentProductRecord != null ? currentProductRecord.getField("LST_PRICE").getNumber() : BigDecimal.ZERO;
				priceValue.finalPrice = currentProductRecord != null ? currentProductRecord.getField("LST_PRICE").getNumber() : BigDecimal.ZERO;

				priceValue.discountRate = BigDecimal.ONE;

				priceValue.taxRate = BigDecimal.ZERO;
				marketPriceValue = null;
			} else {

				// 获取零售价
				Consumer consumer = Consumer.getDefaultConsumer();
				RMIProxy proxy = new RMIProxy(consumer.getSession());
				RetailPrice retailPrice = (RetailPrice) proxy.newStub(RetailPrice.class);

				// Retail price type PB. The price comes back through billingUnitIdHolder, and its
				// tax rate is zeroed.
				if (retailPrice.get(docUnitId, delivWarehId, "PB", // Retail Price
						prodClsId, billingUnitIdHolder, documentNumberHolder)) {
					priceValue = (PriceValue) billingUnitIdHolder.value;

					priceValue.taxRate = BigDecimal.ZERO;
				} else {
					priceValue = null;
				}
				marketPriceValue = priceValue;
			}

			if (marketPriceValue == null) {
				Consumer consumer = Consumer.getDefaultConsumer();
				RMIProxy proxy = new RMIProxy(consumer.getSession());
				RetailPrice retailPrice = (RetailPrice) proxy.newStub(RetailPrice.class);
				if (retailPrice.get(docUnitId, delivWarehId, "PB", // Retail Price
						prodClsId, billingUnitIdHolder, documentNumberHolder)) {
					marketPriceValue = (PriceValue) billingUnitIdHolder.value;

				}
			}
		}

		// The cache keys are updated even when no price was found, so a null price for the same
		// keys is retried only through the priceValue == null check.
		lastDelivWarehId = delivWarehId;
		lastProdClsId = prodClsId;

		// Price columns are left untouched when no price is available.
		if (priceValue != null) {
			set.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
			set.setBigDecimal("DISC_RATE", priceValue.discountRate);
			set.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
			set.setBigDecimal("TAX_RATE", priceValue.taxRate);

		}
		if (marketPriceValue != null) {

			set.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice);

		}

	}

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			SalesFairOrderListFrame.class.getPackage().getName() + ".Res");
}
