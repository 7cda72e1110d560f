/*
 * Shows a read-only list of point-account transactions whose rows are joined to customer, brand,
 * document-type and document-unit names. prepareData loads three lookup record sets, and prepared
 * copies them, by fixed array position, into the brand and document-type pick-list datasets and
 * into the unit-hierarchy combo. Before each refresh, beforeRefresh rebuilds the filter tree so
 * that the selected hierarchy condition is ANDed ahead of the user's own filter. Footer labels
 * show live sums of posted and encashed points. Double-clicking a row that has a document number
 * opens that source document.
 */
package com.jalratro.crosslink.customer.transaction.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.transaction.intf.PointAccountTransaction;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PointAccountTransactionFrame extends SingleDataSetFrame {
	/**
	 * Any exception from buildUi is only printed, so pack() still runs and the frame may open with
	 * a partly built UI.
	 */
	public PointAccountTransactionFrame() {
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void buildUi() throws Exception {
		// Both datasets start empty and serve only as pick-list sources; prepared fills them after
		// the columns below are already bound to them.
		docTypeDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		//主表
		Column unitId = new Column();
		unitId.setVisible(0);
		unitId.setModel("PA_TX." + "UNIT_ID"); 
		Column paTxId = new Column();
		paTxId.setVisible(0);
		paTxId.setModel("PA_TX." + "PA_TX_ID"); 
		Column fsclDate = new Column();
		fsclDate.setModel("PA_TX." + "FSCL_DATE"); 
		Column txTime = new Column();
		txTime.setModel("PA_TX." + "TX_TIME"); 
		Column custId = new Column();
		custId.setVisible(0);
		custId.setModel("PA_TX." + "CUST_ID"); 
		Column custNum = new Column();
		custNum.setModel("CUST." + "CUST_NUM");
		custNum.setColumnName("CUST_NUM");
		Column custName = new Column();
		custName.setModel("CUST." + "CUST_NAME"); 
		Column custOwnerId = new Column();
		custOwnerId.setVisible(0);
		custOwnerId.setModel("PA_TX." + "CUST_OWNER_ID"); 
		Column custOwnerNum = new Column();
		custOwnerNum.setVisible(0);
		custOwnerNum.setModel("CUST_OWNER." + "CUST_OWNER_NUM"); 
		Column custOwnerName = new Column();
		custOwnerName.setVisible(0);
		custOwnerName.setModel("CUST_OWNER." + "CUST_OWNER_NAME"); 
		Column cardNum = new Column();
		cardNum.setModel("PA_TX." + "CARD_NUM"); 
		Column brandId = new Column();
		brandId.setModel("PA_TX." + "BRAND_ID");
		brandId.setVisible(0);
		Column brandName = new Column();
		brandName.setCalcType(3);
		// The name is looked up by matching this row's BRAND_ID against BRAND_ID in brandDataSet,
		// and BRAND_NAME is taken from the matching row.
		brandName.setPickList(new PickListDescriptor(brandDataSet, 
				new String[] {"BRAND_ID"}, 
				new String[] {"BRAND_NAME"}, 
				new String[] {"BRAND_ID"}, 
				"BRAND_NAME", true));
		brandName.setModel("BRAND." + "BRAND_NAME"); 
		Column docType = new Column();
		docType.setVisible(0);
		docType.setModel("PA_TX." + "DOC_TYPE"); 
		Column docTypeDesc = new Column();
		// The description is looked up where CODE in docTypeDataSet equals this row's DOC_TYPE, so
		// a code missing from the DOC_TYPE system codes leaves it blank.
		docTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, 
				new String[] {"CODE"}, 
				new String[] {"DESCRIPTION"}, 
				new String[] {"DOC_TYPE"},
				"DESCRIPTION", true));
		docTypeDesc.setModel("SYS_CODE_DESC." + "DOC_TYPE_DESC"); 
		Column docUnitId = new Column();
		docUnitId.setVisible(0);
		docUnitId.setModel("PA_TX." + "DOC_UNIT_ID"); 
		Column docUnitCode = new Column();
		docUnitCode.setModel("DOC_UNIT." + "DOC_UNIT_CODE"); 
		Column docUnitName = new Column();
		docUnitName.setModel("DOC_UNIT." + "DOC_UNIT_NAME"); 
		Column docNum = new Column();
		docNum.setModel("PA_TX." + "DOC_NUM"); 
		Column pntPs = new Column();
		pntPs.setModel("PA_TX." + "PNT_PS"); 
		Column pntEnc = new Column();
		pntEnc.setModel("PA_TX." + "PNT_ENC"); 
		Column pntAvl = new Column();
		pntAvl.setModel("PA_TX." + "PNT_AVL"); 
		Column remarks = new Column();
		remarks.setModel("PA_TX." + "REMARKS"); 
		// This is a second column over PA_TX.PNT_PS, renamed so that it does not clash with pntPs.
		// The AggDescriptor has no grouping columns, so it sums PNT_PS over the whole dataset; for
		// rows of 10, 5 and -3 it shows 12.
		Column pntPsSum = new Column();
		pntPsSum.setModel("PA_TX." + "PNT_PS");
		pntPsSum.setColumnName("PNT_PS_SUM");
		pntPsSum.setCalcType(2);
		pntPsSum.setAgg(new AggDescriptor(null, "PNT_PS", new SumAggOperator()));
		// Encashed points are summed the same way as PNT_PS_SUM. encashSumLabel binds by the name
		// PNT_ENC_SUM, so a rename here must be made there as well.
		Column pntEncSum = new Column();
		pntEncSum.setModel("PA_TX." + "PNT_ENC");
		pntEncSum.setColumnName("PNT_ENC_SUM");
		pntEncSum.setCalcType(2);
		pntEncSum.setAgg(new AggDescriptor(null, "PNT_ENC", new SumAggOperator()));
		// This hidden column carries the customer's UNIT_HIER_ID, the column that the condition
		// added in beforeRefresh filters on.
		Column unitHierId = new Column();
		unitHierId.setModel("CUST." + "UNIT_HIER_ID");
		unitHierId.setVisible(0);
		
		// The calculated name columns and the aggregates must be in this array together with the
		// key columns they read (BRAND_ID, DOC_TYPE, PNT_PS, PNT_ENC).
		dataSet.setColumns(new Column[] {unitId, paTxId,fsclDate, 
				txTime, custId, 
				custNum, custName,
				custOwnerId, custOwnerNum, custOwnerName,
				cardNum, brandId, brandName,
				docType,docTypeDesc,
				docUnitId,docUnitCode,docUnitName,
				docNum,
				pntPs,pntEnc,
				pntAvl, remarks,
				pntPsSum, pntEncSum,
				unitHierId
				});
		
		// The list is view-only; this matches checkPrivileges and the hidden CRUD buttons.
		dataSet.setEditable(false);
		
		this.listTable.addMouseListener(new DocNumMouseListener());
	
		
		this.setTitle(MessageFormat.format(
				//多个事务列表
				DataModel.getDefault().getCaption("TX_LIST_OF"), 
				DataModel.getDefault().getCaption("PA")));

		//主表调整
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 42, listTable.getRowHeight() * 18));
		
		//过滤条件
		GridBagLayout gbl_filterModePanel = new GridBagLayout();
		// The outer 5-pixel columns act as side margins around the label and combo.
		gbl_filterModePanel.columnWidths = new int[] {5, 0, 0, 5};
		gbl_filterModePanel.rowHeights = new int[] {0, 5};
		filterModePanel.setLayout(gbl_filterModePanel);
		
		this.unitHierLabel = new JLabel();
		this.unitHierLabel.setText(DataModel.getDefault()
				.getLabel("SYS_UNIT_HIER"));
		filterModePanel.add(unitHierLabel, new GridBagConstraints(
				1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		unitHierCombo = new JComboBox();
		filterModePanel.add(unitHierCombo, new GridBagConstraints(
				2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		unitHierPanel = new JPanel();
		// The empty panel in row 1 has a vertical weight of 1, so it takes up the spare height and
		// keeps the label and combo at the top.
		filterModePanel.add(unitHierPanel, new GridBagConstraints(
				1, 1, 1, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		unitHierPanel.setLayout(new BorderLayout(0, 0));
		
		//底部汇总行
		GridBagLayout gbl_footerExtendedPanel = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps that separate the posted and encashed pairs;
		// spacerPanel in column 6 takes the extra width.
		gbl_footerExtendedPanel.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(gbl_footerExtendedPanel);
		
		pointsTotalLabel = new JLabel();
		pointsTotalLabel.setText(DataModel.getDefault()
				.getLabel("CUST.TTL_PS_PNT"));
		footerExtendedPanel.add(pointsTotalLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		pointsSumLabel = new JdbLabel();
		// "0" only shows until the JdbLabel is bound and the dataset supplies the aggregate value.
		pointsSumLabel.setText("0");
		pointsSumLabel.setDataSet(dataSet);
		pointsSumLabel.setColumnName("PNT_PS_SUM");
		footerExtendedPanel.add(pointsSumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		encashTotalLabel = new JLabel();
		encashTotalLabel.setText(DataModel.getDefault()
				.getLabel("CUST.TTL_ENC_PNT"));
		footerExtendedPanel.add(encashTotalLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		encashSumLabel = new JdbLabel();
		encashSumLabel.setText("0");
		encashSumLabel.setDataSet(dataSet);
		encashSumLabel.setColumnName("PNT_ENC_SUM");
		footerExtendedPanel.add(encashSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		spacerPanel = new JPanel();
		footerExtendedPanel.add(spacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		//Hide CRUD
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// This hides whatever toolbar component sits directly after cancelButton, so it relies on
		// that toolbar order.
		this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);
		
	}
	
	/**
	 * The order of the array is a contract with prepared: index 0 holds document types, 1 holds
	 * business-customer service scopes and 2 holds brands.
	 */
	protected Object prepareData() throws Exception {
		entityClass =  PointAccountTransaction.class ;
		RecordSet[] recordSets = new RecordSet[3];
		
		recordSets[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		recordSets[1] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
		recordSets[2] = BrandHelper.getRecordSet();
		return recordSets;
	}

	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[])data;
		DataSetHelper.loadFromRecordSet(docTypeDataSet, recordSets[0]);
		
		// Each combo entry pairs UNIT_HIER_ID as its code with UNIT_HIER_NAME as its display text.
		// With no records nothing is selected, and beforeRefresh then adds no hierarchy condition.
		RecordSet recordSet = recordSets[1];
	     Vector c = new Vector();
		  for (int i = 0; i < recordSet.recordCount(); ++i) {
				c.add(new CodeValue(recordSet.getRecord(i).getField("UNIT_HIER_ID").getString(),recordSet.getRecord(i).getField("UNIT_HIER_NAME").getString()));
			}

		  unitHierCombo.setModel(new DefaultComboBoxModel(c));
			if(c.size() > 0){
				unitHierCombo.setSelectedIndex(0);
			}
		
		DataSetHelper.loadFromRecordSet(brandDataSet, recordSets[2]);
	}
	
	protected void prepareConditions() {
		// Picking CUST_NUM opens the customer dialog. Several chosen customers give a String
		// array, one gives a single String, and a cancelled dialog (null) returns false and leaves
		// the value unchanged.
		ConditionItemsHelper.bindPicker(conditionItems, new String[]{"CUST_NUM"}, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object v = null;
				RecordSet rs;
				if(item.name.equals("CUST_NUM")) {
					rs = CustomerSelectDialog.select(PointAccountTransactionFrame.this, null, true, true);
					if(rs != null) {
						if(rs.recordCount() > 1) {
							v =  new String[rs.recordCount()];
							for(int i = 0 ; i < rs.recordCount() ; i ++){
								((String[])v)[i] = rs.getRecord(i).getField("CUST_NUM").getString();
							}
						} else {
							v =  rs.getRecord(0).getField("CUST_NUM").getString();
						}
					}
				}
				
				if (v != null)
					value.value = v;
				
				return  v != null;
			}
		});
	}
	
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		// Only the view right is checked against the server; insert, modify and delete are forced
		// off below whatever the user holds.
		this.canView = SysUserPaHelper.validate(null, "POINT_ACCOUNT_TRANSACTION_VIEW", Global.UNKNOWN_ID,holder);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;

	}
	
	
	protected boolean beforeRefresh() {
		// The current filter is copied before the root is replaced. Without the copy, setRoot
		// would discard the user's conditions.
		ConditionTree cndTree = this.filterTree
				.isEmpty() ? null : this.filterTree
				.derive(this.filterTree.getRoot());
		
		this.filterTree.setRoot(new ConditionJointNode("AND"));
		
		//业务客户查询条件
		if (unitHierCombo.getSelectedItem() != null) {
			String unitHierId = (String) ((CodeValue)(unitHierCombo.getSelectedItem())).code;
			ConditionLeafNode cndNode_1;
			
			// A blank hierarchy code builds an "ISN" leaf with no value; any other code builds an
			// "=" leaf. For example, code H1 gives a root of AND(UNIT_HIER_ID = H1, the copied
			// filter).
			if (unitHierId == null
					|| unitHierId.length() == 0) {
				cndNode_1 = new ConditionLeafNode("UNIT_HIER_ID",
						22,
						"ISN");
			} else {
				cndNode_1 = new ConditionLeafNode("UNIT_HIER_ID",
						22,
						"=");
				cndNode_1.setString(unitHierId);
			}

			// The hierarchy leaf goes first and the copied user tree is appended last under the
			// same AND root.
			filterTree.addChildFirst(filterTree.getRoot(), cndNode_1);
		}
		if (cndTree != null) {
			filterTree.addChildLast(filterTree.getRoot(),
					cndTree, cndTree.getRoot());
		}
		filterTree.shear();
		return true;
	}
	
	
	@Override
	protected void initializeFilter(DataSet dataSet) {
		// One Calendar instant is used for both bounds, so the default range is today to today.
		// Each bound is set only when the filter dataset has that column.
		Calendar cal = Calendar.getInstance();
		
		String key1 = "FSCL_DATE#TO_DATE";
		if (dataSet.hasColumn(key1) != null) {
			dataSet.setDate(key1, new java.sql.Date(cal
					.getTimeInMillis()));
		}

		String key2 = "FSCL_DATE#FROM_DATE";
		if (dataSet.hasColumn(key2) != null) {
			dataSet.setDate(key2, new java.sql.Date(cal
					.getTimeInMillis()));
		}

	}

	/**
	 * A double-click reads the dataset's current row, not the clicked point, so it depends on the
	 * table having moved the cursor to that row first.
	 */
	private class DocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				if (dataSet.getRowCount() > 0
						&& dataSet.getString("DOC_NUM").trim().length() > 0) {
					String currencyId = null;
					BigDecimal unitId = null;
					
					String docTypeKey = dataSet
							.getString("DOC_TYPE");
					unitId = dataSet.getBigDecimal("DOC_UNIT_ID");

					// The document is opened by its DOC_TYPE key, using the pair of document unit
					// id and document number.
					DocHelper.showByKey(
							PointAccountTransactionFrame.this,
							docTypeKey, new Object[] {
									unitId,
									dataSet.getString("DOC_NUM") });
				}
			}

		}
	}
	/**
	 * The lookup datasets and the combo are filled in prepared. The two JdbLabels read the
	 * aggregate columns of the main dataSet.
	 */
	private StorageDataSet docTypeDataSet;
	private StorageDataSet brandDataSet;
	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JPanel unitHierPanel;
	private JLabel pointsTotalLabel;
	private JdbLabel pointsSumLabel;
	private JLabel encashTotalLabel;
	private JdbLabel encashSumLabel;
	private JPanel spacerPanel;
}
