package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.crosslink.sales.config.intf.SlcType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;

public class RestockAdmeasureFrame extends FunctionFrame {
	private JdbTextField warehNumField;

	private JdbComboBox modeComboBox;
	private JdbButton actionButton;
	private JdbComboBox ibcTypeBox;
	private JdbComboBox codeComboBox;

	private JPanel mainPanel;
	private JdbTable vendeeTable;
	private JdbTable shopTable;
	private JSplitPane splitPane;

	private JRadioButton dynamicModeRadio;
	private ButtonGroup modeButtonGroup;

	private JSpinner sellDaysSpinner;
	private JSpinner intervalDaysSpinner;
	private JSpinner reservedDaysSpinner;
	private JSpinner trendSpinner;

	private JCheckBox groupByRcvUnitCheckBox;
	private JPanel paramPanel;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private JMenuItem menuItem;

	/** 主数据集*/
	private StorageDataSet masterDataSet;

	private StorageDataSet vendeeDataSet;

	private StorageDataSet shopDataSet;

	private StorageDataSet resultDataSet;

	private TdDataSet groupedDataSet;

	private StorageDataSet allocDataSet2;

	private StorageDataSet suggestionDataSet;

	/** 配货方案是否在多用户间共享*/
	private boolean autoSave = true;

	private boolean readyToMerge;

	private TdDataSet adpDtlTdDataSet;

	/**
	 * The owner id is read once when the frame is created and is written as UNIT_ID into new
	 * result and allocation rows.
	 */
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	private enum DataSetType {ADP_VDE, ADP_SHOP, DTL_ALLOC, ADP_DTL, ADP_TD_DTL, ADP_DTL_ALLOC, DTL_TD_ALLOC }

	private StorageDataSet tempDataSet;

	private TdDataSet adpDetailTd;

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RestockAdmeasureFrame.class
			.getPackage().getName() + ".Res");

	private enum ContractType { SLC_TYPE, IBC_TYPE }

	private StorageDataSet auxDataSet;

	private StorageDataSet ibcTypeDataSet;

	private CloseAction closeAction = new CloseAction();
	private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();

	/**
	 * 按销售方式条件加载联营方式列表
	 * @throws Exception
	 */
	private void loadSlcTypes() throws Exception {
		HashMap map = new HashMap();
		putEnabledFilter(map, ContractType.SLC_TYPE);

		VariantHolder aS = new VariantHolder();
		VariantHolder rS = new VariantHolder();
		rS.value = new TransientRecordSet();

		// The IbcType list is loaded into ibcTypeDataSet. A false result raises RemoteException
		// with the server's message.
		if (!((IbcType) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				newStub(com.jalratro.crosslink.internalbusiness.config.intf.IbcType.class))
				.list(map, rS, aS)) {
			throw new RemoteException((String) aS.value);
		}

		RecordSet allRS = (RecordSet) rS.value;
		DataSetHelper.loadFromRecordSet(ibcTypeDataSet, allRS);
	}

	/**
	 * 按联营方式条件加载销售方式列表
	 * @throws Exception
	 */
	private void loadIbcTypes() throws Exception {
		HashMap map = new HashMap();
		putEnabledFilter(map, ContractType.IBC_TYPE);

		VariantHolder aS = new VariantHolder();
		VariantHolder rS = new VariantHolder();
		rS.value = new TransientRecordSet();

		// The SlcType list is loaded into auxDataSet.
		if (!((SlcType) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				newStub(com.jalratro.crosslink.sales.config.intf.SlcType.class))
				.list(map, rS, aS)) {
			throw new RemoteException((String) aS.value);
		}

		RecordSet allRS = (RecordSet) rS.value;
		DataSetHelper.loadFromRecordSet(auxDataSet, allRS);
	}

	/**
	 * 加载已有的配货计划并按模式选中其中一项
	 * @param mode
	 * @param adpNum
	 */
	@SuppressWarnings("Duplicates")
	private void selectAdmeasurePlan(byte mode, String adpNum){
		try {
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));
			// 配货方案
			ConditionLeafNode codeNode = new ConditionLeafNode("ADP_KIND", 22, "=");
			codeNode.setString("RS");
			tree.addChildLast(tree.getRoot(), codeNode);
			ConditionLeafNode codeNode2 = new ConditionLeafNode("BXI_ENABLED", 22, "=");
			codeNode2.setString("F");
			tree.addChildLast(tree.getRoot(), codeNode2);
			// 是否 配货方案在多用户间共享 .
			autoSave = BoolStr.getBoolean(SysParameterHelper.getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"));

			//控制只能操作自己的配货方案
			if(!autoSave){
				ConditionLeafNode codeNode3=new ConditionLeafNode("OPR_ID", 1, "=");
				codeNode3.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
				tree.addChildLast(tree.getRoot(), codeNode3);
			}

			HashMap map = new HashMap();
			map.put("filter",tree);

			VariantHolder aS = new VariantHolder();
			VariantHolder rS = new VariantHolder();
			rS.value = new TransientRecordSet();

			if (!((AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
					newStub(AdmeasurePlan.class)).list(map, rS, aS)) {
				throw new RemoteException((String) aS.value);
			}

			RecordSet allRS = (RecordSet) rS.value;
			int cnt = ((RecordSet) rS.value).recordCount();

			Vector vector = new Vector();
			// The leading empty entry lets the user choose no plan, and it shifts every plan's
			// index up by one.
			vector.add("");
			for(int i = 0;i < cnt; i++) {
				vector.add(allRS.getRecord(i).getField("ADP_NUM").toString());
			}

			DefaultComboBoxModel model = new DefaultComboBoxModel(vector);
			modeComboBox.setModel(model);
			// 初始为 0
			modeComboBox.setSelectedIndex(0);

			// Index 0 is always the blank entry, so plan k of the list sits at index k+1. Modes 0
			// and 3 pick the first plan when at least one exists, otherwise the blank stays
			// selected.
			if((mode == 0 && cnt > 0 ) || (mode ==3 && cnt > 0 )){
				modeComboBox.setSelectedIndex(1);
			}else if(mode == 1){
				// Selects the last plan: with three plans the items are "", A, B, C, and cnt = 3
				// picks C. With no plans cnt is 0, so the blank entry is selected.
				modeComboBox.setSelectedIndex(cnt);
			}else if(mode == 2){
				// 匹配
				modeComboBox.setSelectedItem(adpNum);
			}
		}catch (Exception e) {
			// Any failure while loading plans is shown in a dialog, and the combo box keeps
			// whatever model it had at that point.
			JOptionPane.showMessageDialog(this, (Object)ExceptionFormat.format(e), getTitle(), 0);
		}
	}

	private void validateSlcRow(ReadWriteRow tableDataSetRwRow, ReadRow readRow) throws Exception {
		// The warehouse number is required before the sales type is checked, so the warehouse
		// error is reported first.
		if(warehNumField.getText().trim().length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
		}

		if(codeComboBox.getSelectedIndex() < 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("SLC_TYPE_DESC"), codeComboBox);
		}
	}

	private void validateIbcRow(ReadWriteRow tableDataSetRwRow, ReadRow readRow) throws Exception {
		if(warehNumField.getText().trim().length() == 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
		}

		// A selected index below zero means no IBC type was chosen.
		if(ibcTypeBox.getSelectedIndex() < 0) {
			throw new ColumnRequiredException(masterDataSet.getColumn("IBC_TYPE_DESC"), ibcTypeBox);
		}
	}

	/**
	 * 验证保存数据前各项数据是否非空 .
	 * 
	 */
	private boolean validateBeforeSave() {
		if (warehNumField.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
					getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
					getCaption("WAREH.WAREH_NUM")), getTitle(), 0);
			return false;
		}

		// 购货方是否为空
		for (int i = 0,cnt = vendeeDataSet.rowCount(); i < cnt; i++) {
			vendeeDataSet.goToRow(i);
			// A VENDEE_ID of zero marks a row whose vendee was never chosen. Validation stops at
			// the first such row.
			if (vendeeDataSet.getBigDecimal("VENDEE_ID").compareTo(BigDecimal.ZERO) == 0) {
				JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
						getCaption("VENDEE.VENDEE_NUM")), getTitle(), 0);
				return false;
			}
		}

		// 店铺是否为空
		for (int i = 0,cnt = shopDataSet.rowCount(); i < cnt; i++) {
			shopDataSet.goToRow(i);
			// A SHOP_ID of zero is treated as an unset shop, in the same way as vendees.
			if (shopDataSet.getBigDecimal("SHOP_ID").compareTo(BigDecimal.ZERO) == 0) {
				JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
						getCaption("SHOP.SHOP_NUM")), getTitle(), 0);
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证供货方入库仓库栏位内容是否非空 .
	 * 
	 */
	private boolean validateVdeWarehouse() {
		try {
			// 如果供货方入库仓库必录，则验证其是否为空
			if (isRcvWarehReqd()) {
				BigDecimal vdeId=null;
				for (int i = 0,cnt = vendeeDataSet.rowCount(); i < cnt; i++) {
					vendeeDataSet.goToRow(i);
					// 供货方仓库是否为空
					if (vendeeDataSet.getBigDecimal("VDE_WAREH_ID").compareTo(BigDecimal.ZERO)==0) {
						JOptionPane.showMessageDialog(this, (Object) MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
								getCaption("VDE_WAREH.VDE_WAREH_NUM")), getTitle(), 0);
						return false;
					}
				}
			}
		}catch (Exception e) {
			JOptionPane.showMessageDialog(this, (Object)ExceptionFormat.format(e), getTitle(), 0);
		}
        return true;
	}

	/**
	 * 验证明细数据是否非空 .
	 */
	private boolean validateDetails() {
		// Validation fails only when both the vendee and shop tables are empty. One non-empty
		// table is enough.
		if((vendeeTable.getRowCount() == 0) && (shopTable.getRowCount() == 0)) {
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
							DataModel.getDefault().getCaption("RCV_UNIT")), getTitle(),
					0);
			return false;
		}
		// 如果选择的是动态模式
		if(dynamicModeRadio.isSelected()) {
			// 销售天数(必须大于0)
			if(isBelowOne(sellDaysSpinner.getValue().toString())) {
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								resourceBundle.getString("SELL_DAYS"),
								"0"), getTitle(), 0);
				return false;
			}
			// 间隔天数(必须大于0)
			if(isBelowOne(intervalDaysSpinner.getValue().toString())) {
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								resourceBundle.getString("INTERVAL_DAYS"),
								"0"), getTitle(), 0);
				return false;
			}
			// 趋势(必须大于0)
			if(isBelowOne(trendSpinner.getValue().toString())) {
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								resourceBundle.getString("TREND"),
								"0"), getTitle(), 0);
				return false;
			}
			// 预留天数(必须不小于0)
			if(isNegative(reservedDaysSpinner.getValue().toString())) {
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(DataModel.getDefault().
								getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
								resourceBundle.getString("RESERVED_DAYS"),
								"0"), getTitle(), 0);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断供货方的入库仓库是否必录
	 * @return true:必录 false:不用录入
	 * @throws Exception
	 */
	private boolean isRcvWarehReqd() throws Exception {
		boolean enabled = false;
		// With no sales type selected there is no lookup, and the warehouse is treated as not
		// required.
		if(codeComboBox.getSelectedIndex() >= 0) {
			String code = masterDataSet.getString("SLC_TYPE");
			VariantHolder aS = new VariantHolder();
			VariantHolder rS = new VariantHolder();
			rS.value = new TransientRecordSet();

			if (!((SlcType) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
					newStub(com.jalratro.crosslink.sales.config.intf.SlcType.class)).get(code, rS, aS)) {
				throw new Exception((String) aS.value);
			}

			// Only the first returned record is consulted, and the warehouse is required only when
			// its flag is exactly "T".
			if(((RecordSet) rS.value).getRecord(0).getField("RCV_WAREH_REQD").getString().equals("T")) {
				enabled = true;
			}
		}

		return enabled;
	}

	/**
	 * 判断接受值是否大于原来的值 .
	 * 
	 * @param currentValue
	 *            新设定的值
	 * @param initialValue
	 *            原值
	 */
	private boolean checkRcmdQty(BigDecimal currentValue, BigDecimal initialValue) {
		// Equal values pass. Only a recommended quantity above the available quantity is rejected.
		if (currentValue.compareTo(initialValue) > 0) {
			JOptionPane.showMessageDialog(this, (Object)MessageFormat.format(DataModel.getDefault().
					getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"), DataModel.getDefault().
					getCaption("RCMD_QTY"), DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
					getTitle(), 0);
			return false;
		}
		return true;
	}

	/**
	 * 判断接受的数值是否小于 1.
	 * 
	 * @param s
	 *            接受的值
	 */
	private boolean isBelowOne(String s) {
		// The spinner text must be an integer, otherwise Integer.parseInt throws
		// NumberFormatException.
		return Integer.parseInt(s) < 1;
	}

	/**
	 * 判断接受的数值是否小于 0.
	 * 
	 * @param s
	 *            接受的值
	 */
	private boolean isNegative(String s) {
		return Integer.parseInt(s) < 0;
	}

	/**
	 * 删除配货建议中推荐数量不大于可用数量的记录 .
	 * 
	 */
	private void removeZeroQtyRows() {
		// Rows are walked from last to first so that deleting a row does not shift the rows still
		// to be visited.
		for(int i = suggestionDataSet.rowCount() - 1; i >= 0; i--) {
			suggestionDataSet.goToRow(i);
			// A row is removed when RCMD_QTY equals QTY_ACBL as well as when it is below. For
			// example, 5 against 5 is deleted and 6 against 5 is kept.
			if(suggestionDataSet.getBigDecimal("RCMD_QTY").
					compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
				// Deletion is enabled only around the single deleteRow call, so the data set stays
				// delete-locked the rest of the time.
				suggestionDataSet.setEnableDelete(true);
				suggestionDataSet.deleteRow();
				suggestionDataSet.setEnableDelete(false);
			}
		}
	}

	/**
	 * 删除配货建议中符合 ( 收货单位 - 商品分类 - 颜色 - 版本 ) 且推荐数量不大于可用数量的数据 .
	 */
	private void removeMatchingRecommendRows() {
		BigDecimal rcv_unit_id = adpDtlTdDataSet.getBigDecimal("RCV_UNIT_ID");
		BigDecimal prod_cls_id = adpDtlTdDataSet.getBigDecimal("PROD_CLS_ID");
		BigDecimal color_id    = adpDtlTdDataSet.getBigDecimal("COLOR_ID");
		String edition         = adpDtlTdDataSet.getString("EDITION");

		// Matches use the current adpDtlTdDataSet row's key (receiving unit, class, color,
		// edition). Iterating backwards keeps the indices valid while rows are deleted.
		for(int i = suggestionDataSet.rowCount() - 1; i >= 0; i--) {
			suggestionDataSet.goToRow(i);
			if(suggestionDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
					suggestionDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
					suggestionDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 && 
					suggestionDataSet.getString("EDITION").equals(edition) &&
					suggestionDataSet.getBigDecimal("RCMD_QTY").
					compareTo(suggestionDataSet.getBigDecimal("QTY_ACBL")) <= 0) {
				suggestionDataSet.setEnableDelete(true);
				adpDtlTdDataSet.setEnableDelete(true);
				suggestionDataSet.deleteRow();
				suggestionDataSet.setEnableDelete(false);
				adpDtlTdDataSet.setEnableDelete(false);
			}
		}
	}

	/**
	 * 删除符合 ( 收货单位 - 商品分类 - 颜色 - 版本 ) 或 ( 收货单位 - 商品 ) 的数据 .
	 * 
	 * @param authData
	 *            参照记录
	 */
	private void removeMatchingAdpDetails(DataSet authData) {
		if(groupByRcvUnitCheckBox.isSelected()){
			BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
			BigDecimal prod_cls_id = authData.getBigDecimal("PROD_CLS_ID");
			BigDecimal color_id    = authData.getBigDecimal("COLOR_ID");
			String     edition     = authData.getString("EDITION");

			tempDataSet.setEnableDelete(true);
			adpDetailTd.setEnableDelete(true);

			for(int i = tempDataSet.rowCount() - 1; i >= 0; i--) {
				tempDataSet.goToRow(i);
				if(resultDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
						resultDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
						resultDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 &&
						resultDataSet.getString("EDITION").equals(edition)) {
					tempDataSet.deleteRow();
				}
			}

			tempDataSet.setEnableDelete(false);
			adpDetailTd.setEnableDelete(false);
		}else{
			BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
			BigDecimal prod_id     = authData.getBigDecimal("PROD_ID");

			tempDataSet.setEnableDelete(true);
			adpDetailTd.setEnableDelete(true);

			// In per-product mode, every temp row with the same RCV_UNIT_ID and PROD_ID as
			// authData is removed, backwards for the same reason.
			for(int i = tempDataSet.rowCount() - 1; i >= 0; i--) {
				tempDataSet.goToRow(i);
				if(tempDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
						tempDataSet.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
					tempDataSet.deleteRow();
				}
			}

			tempDataSet.setEnableDelete(false);
			adpDetailTd.setEnableDelete(false);
		}
	}

	/**
	 * 删除分配表中商品不在结果表对应记录内的数据 .
	 * 
	 * @param authData
	 *            参照记录
	 */
	private void removeUnmatchedAllocs(DataSet authData) {
		if(groupByRcvUnitCheckBox.isSelected()){
			BigDecimal rcv_unit_id = authData.getBigDecimal("RCV_UNIT_ID");
			BigDecimal prod_cls_id = authData.getBigDecimal("PROD_CLS_ID");
			BigDecimal color_id    = authData.getBigDecimal("COLOR_ID");
			String     edition     = authData.getString("EDITION");

			int i;
			// For every result row outside authData's (unit, class, color, edition) key, all
			// allocation rows carrying that row's PROD_ID are deleted, whatever their receiving
			// unit.
			for(i=0;i<resultDataSet.rowCount();i++) {
				resultDataSet.goToRow(i);
				if (resultDataSet.getBigDecimal("RCV_UNIT_ID").compareTo(rcv_unit_id) == 0 &&
						resultDataSet.getBigDecimal("PROD_CLS_ID").compareTo(prod_cls_id) == 0 &&
						resultDataSet.getBigDecimal("COLOR_ID").compareTo(color_id) == 0 &&
						resultDataSet.getString("EDITION").equals(edition)) {
					// NOP .
				}else{
					BigDecimal prod_id    = resultDataSet.getBigDecimal("PROD_ID");
					for (int x = allocDataSet2.rowCount() - 1; x >= 0; x--) {
						allocDataSet2.goToRow(x);
						if (allocDataSet2.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
							allocDataSet2.deleteRow();
						}
					}
				}
			}
		}else{
			DataRow temp = new DataRow(resultDataSet, new String[] { "PROD_ID" });
			temp.setBigDecimal("PROD_ID", authData.getBigDecimal("PROD_ID"));

			int i;
			// In per-product mode, allocation rows are kept while any result row still has the
			// same PROD_ID. Otherwise, all of that product's allocations are deleted.
			if(resultDataSet.locate(temp, 32)){
				// NOP .
			}else{
				BigDecimal prod_id    = authData.getBigDecimal("PROD_ID");
				for (i = allocDataSet2.rowCount() - 1; i >= 0; i--) {
					allocDataSet2.goToRow(i);
					if (allocDataSet2.getBigDecimal("PROD_ID").compareTo(prod_id) == 0) {
						allocDataSet2.deleteRow();
					}
				}
			}
		}
	}

	/**
	 * Add to Adp detail alloc
	 */
	private void addAdpDetailAlloc(DataSet authData) {
		// tt holds only the lookup key (RCV_UNIT_ID, PROD_ID) used to find an existing result row.
		DataRow tt = createRow(DataSetType.ADP_DTL_ALLOC);

		tt.setBigDecimal("RCV_UNIT_ID",authData.getBigDecimal("RCV_UNIT_ID"));
		tt.setBigDecimal("PROD_ID",authData.getBigDecimal("PROD_ID"));

		copyToAdpDetailAlloc(authData, getColumnNames(resultDataSet), tt);
	}

	/**
	 * 复制分配表的记录至结果表 .
	 * 
	 * @param authData
	 * @param colNames
	 * @param tt
	 */
	private void copyToAdpDetailAlloc(DataSet authData, String[] colNames, DataRow tt) {
		// Pending edits are posted first so that locate and insertRow work on committed rows.
		resultDataSet.post();

		resultDataSet.setEnableInsert(true);
		groupedDataSet.setEnableInsert(true);

		// A new result row is inserted only when no row matches tt's RCV_UNIT_ID and PROD_ID, so
		// calling this twice for the same key adds one row.
		if (!resultDataSet.locate(tt, 32)) {
			// 快速插入
			resultDataSet.insertRow(false);
			for (int a=0,i = 0,len = colNames.length; a < len; a++) {
				// condition check .
				if(groupByRcvUnitCheckBox.isSelected() && colNames[a].equals("SPEC_NUM")) {
					// NOP .
				}else{
					if(colNames[a].equals("UNIT_ID")) {
						resultDataSet.setBigDecimal("UNIT_ID", ownerId);
					}else if (colNames[a].equals("QTY")) {
						// The result's QTY is taken from the suggestion's RCMD_QTY, not from a QTY
						// column.
						resultDataSet.setBigDecimal(colNames[a],authData.getBigDecimal("RCMD_QTY"));
					}else if (colNames[a].equals("ADP_NUM")) {
						resultDataSet.setString("ADP_NUM","");
					}else if (authData.hasColumn(colNames[a]) != null) {
						int colType = resultDataSet.getColumn(colNames[a]).getDataType();
						if (colType == com.borland.dx.dataset.Variant.BIGDECIMAL) {
							resultDataSet.setBigDecimal(colNames[a], authData.getBigDecimal(colNames[a]));
						} else if (colType == com.borland.dx.dataset.Variant.STRING) {
							resultDataSet.setString(colNames[a], authData.getString(colNames[a]));
						}
					}
				}
			}
			resultDataSet.post();
		}

		// Insert is enabled only for the duration of this method. Both data sets are switched back
		// off whether or not a row was added.
		resultDataSet.setEnableInsert(false);
		groupedDataSet.setEnableInsert(false);
	}

	/**
	 * 复制推荐配货数量至编号分配表 .
	 * 
	 * @param colNames
	 * @param tt
	 */
	private void copyToAllocation(String[] colNames, DataRow tt) {
		allocDataSet2.post();

		// A row is added only when tt has no match. The new row gets PLAN_QTY zero, blank ADP_NUM
		// and REMARKS, and the owner as UNIT_ID, and the remaining values come from the current
		// suggestion row.
		if (!allocDataSet2.locate(tt, 32)) {
			// 快速插入
			allocDataSet2.insertRow(false);
			for (int a=0,i = 0,len = colNames.length; a < len; a++) {
				int at = allocDataSet2.getColumn(colNames[a]).getDataType();
				if (colNames[a].equals("UNIT_ID")) {
					allocDataSet2.setBigDecimal(colNames[a], ownerId);
				} else if (colNames[a].equals("ADP_NUM")) {
					allocDataSet2.setString(colNames[a], "");
				} else if (colNames[a].equals("PLAN_QTY")) {
					allocDataSet2.setBigDecimal(colNames[a], BigDecimal.ZERO);
				} else if (colNames[a].equals("REMARKS")) {
					allocDataSet2.setString(colNames[a], "");
				} else if (suggestionDataSet.hasColumn(colNames[a]) != null) {
					if (at == com.borland.dx.dataset.Variant.BIGDECIMAL) {
						allocDataSet2.setBigDecimal(colNames[a], suggestionDataSet.getBigDecimal(colNames[a]));
					} else if (at == com.borland.dx.dataset.Variant.STRING) {
						allocDataSet2.setString(colNames[a], suggestionDataSet.getString(colNames[a]));
					}
				}
			}
		}

		// This posts the freshly inserted row. When tt already matched, it changes nothing.
		allocDataSet2.post();
	}

}
