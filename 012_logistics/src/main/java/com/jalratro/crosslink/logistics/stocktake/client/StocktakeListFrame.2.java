package com.jalratro.crosslink.logistics.stocktake.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StocktakeListFrame extends MasterDetailFrame {
	
	private JdbTextField searchField;
	private JLabel linkLabel;
	/**
	 * 单据格式
	 */
	private JdbComboBox formDescCombo;
	
	private ProductInputPanel productInputPanel;
	private LocationInputPanel locationInputPanel;
	private JdbTable bxiTable;
	private JdbTable boxTable;
	private JPanel boxRightPanel;
	private StorageDataSet boxDataSet;
	private TdDataSet bxiDataSet;
	private StorageDataSet uidDataSet;
	private ProductBxiInputPanel bxiInputPanel;
	private LocationInputPanel bxiLocationInputPanel;
	private BoxInputPanel boxInputPanel;
	private LocationInputPanel boxLocationPanel;

	/**
	 * 当前录入的产品资料
	 */
	private Record productRecord = null;
	/**
	 * 当前录入的BXI资料
	 */
	private Record currentBxiRecord = null;
	/**
	 * 当前盘点单资料
	 */
	private Record stocktakeRecord = null;
	/**
	 * 当前加载的盘点单号码
	 */
	private String lastSttNum = null;
	/**
	 * 盘点产品范围
	 */
	private String scopeType = "A";
	/**
	 * 盘点单的BXI资料
	 */
	private RecordSet bxiRecords = null;
	/**
	 * 盘点单的BOX资料
	 */
	private RecordSet boxRecords = null;
	/**
	 * 种类资料
	 */
	private RecordSet categoryScope = null;
	private ConfirmAction confirmAction = new ConfirmAction();

	private class DetailDataSetEditListener extends EditAdapter {
		/**
		 * 明细表格：删除事件触发
		 */
		@Override
		public void deleting(DataSet dataSet) {
			// Deletes caused by loading or by this listener's own sync are ignored, so UID rows
			// are only trimmed when the user removes a detail line.
			if (detailSyncing || ((Boolean) detailLoadings.get(detailDataSet)).booleanValue())
				return;
			try {
				// The flag is set before deleting UID rows and cleared in finally, so a failure
				// part way still re-enables the listener.
				detailSyncing = true;
				//UID
				DataRow pk = new DataRow(uidDataSet, "LINE_NUM");
				pk.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
				int qty = dataSet.getBigDecimal("QTY").intValue();
				// Each UID row of the deleted detail line is removed, at most as many as that
				// line's QTY. With QTY 3 and five UID rows sharing its LINE_NUM, only three are
				// deleted; with QTY 0 or less none are.
				while (uidDataSet.locate(pk, 32) && qty > 0) {
					uidDataSet.deleteRow();
					qty--;
				}
			} finally {
				detailSyncing = false;
			}
		}
	}

	public StocktakeListFrame() {
		setBounds(0, 0, 720, 660);
		try {
			// Errors while building the layout are only printed, so the constructor goes on with
			// whatever was built.
			initDataSetsAndLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();

		UIHelper.enableHyperlink(linkLabel, true);

		formDescCombo = new JdbComboBox();
		formDescCombo.setDataSet(masterDataSet);
		formDescCombo.setColumnName("STK_FORM_DESC");
		formDescCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(formDescCombo, new GridBagConstraints(8, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		detailDataSet.addEditListener(new DetailDataSetEditListener());

		// productInputPanel
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null, //
				new ProductInputPanel.QuantityRowFilterable() {
					public boolean match(int row) {
						if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
							return true;
						}
						if (locationInputPanel.getLocationData() == null) {
							return false;
						}
						// 库位
						BigDecimal filter = locationInputPanel.getLocationData().getField("LOC_ID").getNumber();
						Variant value = new Variant();
						detailDataSet.getVariant("LOC_ID", row, value);
						// When locations are adopted, only detail rows at the chosen location
						// count toward the loaded quantity; with no location chosen, no row
						// matches.
						if (value.getBigDecimal().compareTo(filter) == 0) {
							return true;
						}
						return false;
					}
				});
		// listener
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet input) {
				// Scanned input is still accepted while UID entry is open, even if the detail
				// table itself is read-only.
				if (!detailTable.isEditable() && !productInputPanel.isUIDOpen())
					return;
				String locNum = null;
				//允许管理库位
				boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
				if (adopted) {
					// With locations adopted, input is refused until a location is picked, because
					// the location is part of the row key.
					if (locationInputPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(StocktakeListFrame.this,
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
								StocktakeListFrame.this.getTitle(), 0);
						return;
					}
					locNum = locationInputPanel.getLocationData().getField("LOC_NUM").getString();
				}
				if (detailTable.isEditing()) {
					// A pending cell edit is stopped and the row posted first, so locate below
					// sees the committed values, not the half-edited row.
					detailTable.getCellEditor().stopCellEditing();
				}
				detailTable.getDataSet().post();
				//允许管理库位
				DataRow pk;
				// The matching key is the product code alone, or the product code plus location
				// when locations are adopted; the same product may then have one row per location.
				if (adopted)
					pk = new DataRow(detailDataSet, new String[] { "PROD_CODE", "LOC_NUM" });
				else
					pk = new DataRow(detailDataSet, new String[] { "PROD_CODE" });
				boolean accumulative = productInputPanel.isAccumulative();
				boolean overwrite = productInputPanel.isOverwrite();
				for (int i = 0; i < input.recordCount(); i++) {
					productRecord = input.getRecord(i);
					String prodCode = productRecord.getField("PROD_CODE").getString();
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					boolean located = false;
					pk.setString("PROD_CODE", prodCode); //产品代码
					//允许管理库位
					if (adopted)
						pk.setString("LOC_NUM", locNum); //库位代码
					// An existing row is updated in place when accumulating or overwriting. With
					// QTY 5 and input 2, accumulating gives 7 and overwriting gives 2. Otherwise a
					// duplicate raises an error and stops the remaining input records.
					if (detailDataSet.locate(pk, 32)) {
						if (accumulative || overwrite) {
							located = true;
							// 已存在
							detailDataSet.editRow();
							detailDataSet.setBigDecimal("QTY", accumulative ?
									// 累加
									// 覆盖
									detailDataSet.getBigDecimal("QTY").add(qty) : qty);
							detailDataSet.post();
							// A null productRecord marks that the last input merged into an
							// existing row rather than inserting one.
							productRecord = null;// 已存在
							detailDataSet.goToRow(detailDataSet.getRow());
						} else {
							throw new DataSetException(
									MessageFormat.format(
											DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
											new Object[] { DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
													prodCode }));
						}
					}
					if (!located) {
						// 不存在，执行插入
						detailDataSet.insertRow(false);
						productRecord = input.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						detailDataSet.setBigDecimal("QTY", qty);
						//允许管理库位
						if (adopted) 
							detailDataSet.setString("LOC_NUM", locNum);
						else
							detailDataSet.setString("LOC_NUM", "*");
						detailDataSet.post();
					}
				}
			}
		};
		// uidValidator & uidRegister
		productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
		productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
		// docType
		productInputPanel.setDocType("STL");

		// BXI InputPanel
		bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, //
				null, null, null, null, null, new ProductBxiInputPanel.QuantityRowFilterable() {
					public boolean match(int row) {
						if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
							return true;
						}
						if (bxiLocationInputPanel.getLocationData() == null) {
							return false;
						}
						// 库位
						BigDecimal filter = bxiLocationInputPanel.getLocationData().getField("LOC_ID").getNumber();
						Variant value = new Variant();
						bxiDataSet.getVariant("LOC_ID", row, value);
						// This is the same location filter as for the product panel, applied to
						// the BXI rows and the BXI location panel.
						if (value.getBigDecimal().compareTo(filter) == 0) {
							return true;
						}
						return false;
					}
				});
		bxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet input) {
				if (!bxiTable.isEditable())
					return;
				boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
				String locNum = null;
				//允许管理库位
				if (adopted) {
					if (bxiLocationInputPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(StocktakeListFrame.this,
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
								StocktakeListFrame.this.getTitle(), 0);
						return;
					}
					locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM").getString();
				}
				bxiDataSet.post();
				//允许管理库位
				DataRow pk;
				// A BXI row is identified by class, color, edition and eigen string, plus the
				// location when locations are adopted.
				if (adopted) {
					pk = new DataRow(bxiDataSet, new String[] {
							"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM" });
				} else {
					pk = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
				}
				boolean accumulative = bxiInputPanel.isAccumulative();
				boolean overwrite = bxiInputPanel.isOverwrite();
				for (int i = 0; i < input.recordCount(); i++) {
					currentBxiRecord = input.getRecord(i);
					String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorID = currentBxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
					String edition = currentBxiRecord.getField("EDITION").getString();
					String eigenString = currentBxiRecord.getField("EGN_STR").getString();
					String satNum = currentBxiRecord.getField("SAT_NUM").getString(); // 仅录入其一
					String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString(); // 仅录入其一
					BigDecimal box = currentBxiRecord.getField("BOX").getNumber();
					boolean located = false;
					pk.setString("PROD_CLS_CODE", prodClsCode); // 产品类别代码
					pk.setBigDecimal("COLOR_ID", colorID); // 颜色
					pk.setString("EDITION", edition); // 版本
					pk.setString("EGN_STR", eigenString); // 特征码
					//允许管理库位
					if (adopted) {
						pk.setString("LOC_NUM", locNum); // 库位代码
					}
					// A found BXI row has its BOX count added to or replaced, and an existing row
					// raises an error only when neither mode is set.
					if (bxiDataSet.locate(pk, 32)) {
						if (accumulative || overwrite) {
							located = true;
							// 存在
							bxiDataSet.editRow();
							// 累加
							// 覆盖
							bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX").add(box)
									: box);
							bxiDataSet.post();
							bxiDataSet.goToRow(bxiDataSet.getRow());
						} else {
							// The error text joins class code, color code, edition and eigen
							// string into a single identifier.
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition
											+ eigenString));
						}
					}
					if (!located) {
						// 不存在，执行插入
						bxiDataSet.insertRow(false);
						currentBxiRecord = input.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						currentBxiRecord = input.getRecord(i);
						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID", colorID);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", eigenString);
						// Only one of SAT_NUM or BLK_SPEC_NUM is expected per record. When both
						// are empty, quantities are filled in from the eigen string.
						if (satNum.length() > 0) {
							bxiDataSet.setString("SAT_NUM", satNum);
						} else if (blkSpecNum.length() > 0) {
							bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						} else {
							// 按特征码填写数量
							SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
						}
						//允许管理库位
						if (adopted) {
							bxiDataSet.setString("LOC_NUM", locNum);
						}
						bxiDataSet.setBigDecimal("BOX", box);
						bxiDataSet.post();
					}
				}
			}
		};
		// BoxInputPanel
		boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet input) {
				if (!boxTable.isEditable())
					return;
				String locNum = null;
				//允许管理库位
				boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
				if (adopted) {
					if (boxLocationPanel.getLocationData() == null) {
						JOptionPane.showMessageDialog(StocktakeListFrame.this,
								MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
								StocktakeListFrame.this.getTitle(), 0);
						return;
					}
					locNum = boxLocationPanel.getLocationData().getField("LOC_NUM").getString();
				}
				//允许管理库位
				DataRow pk;
				if (adopted)
					pk = new DataRow(boxDataSet, new String[] { "BOX_CODE", "LOC_NUM" });
				else
					pk = new DataRow(boxDataSet, new String[] { "BOX_CODE" });
				// Any row in progress is posted before the box codes are checked against existing
				// rows.
				boxDataSet.post();
				for (int i = 0; i < input.recordCount(); i++) {
					String boxCode = input.getRecord(i).getField("BOX_CODE").getString();
					pk.setString("BOX_CODE", boxCode);
					//允许管理库位
					if (adopted)
						pk.setString("LOC_NUM", locNum);
					// A box code that is already present, at the same location when locations are
					// adopted, always raises an error. Box rows are never accumulated.
					if (boxDataSet.locate(pk, 32)) {
						throw new DataSetException(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
								DataModel.getDefault().getCaption("BOX"), boxCode));
					}
					// The new box row is left unposted here; the post at the start of the next
					// input call commits it.
					boxDataSet.insertRow(false);
					boxDataSet.setString("BOX_CODE", boxCode);
					//允许管理库位
					if (adopted)
						boxDataSet.setString("LOC_NUM", locNum);
				}
			}
		};
		// Each location panel hands focus to its own input panel, so a location is picked before
		// items are scanned.
		locationInputPanel.setNextComponent(productInputPanel);
		bxiLocationInputPanel.setNextComponent(bxiInputPanel);
		boxLocationPanel.setNextComponent(boxInputPanel);
	}

	/**
	 * @param value 盘点单编號
	 * @param sttNum 盘点单号码
	 */
	private void loadStocktake(BigDecimal value, String sttNum) throws Exception {
		Consumer consumer = Consumer.getDefaultConsumer();
		RMIProxy rmiProxy = new RMIProxy(consumer.getSession());
		Stocktake stocktake;
		stocktake = (Stocktake) rmiProxy.newStub(Stocktake.class);
		VariantHolder acctHolder = new VariantHolder();
		VariantHolder errDescHolder = new VariantHolder();
		// The six slots are the result sets filled by the get call. Slots 1 and 2 are passed as
		// null, and only slots 0, 3, 4 and 5 are read back.
		acctHolder.value = new RecordSet[] { //
				new TransientRecordSet(), null, null, new TransientRecordSet(),
				new TransientRecordSet(),
				new TransientRecordSet()
		};
		boolean success = stocktake.get(new Object[] { value, sttNum }, acctHolder, errDescHolder);
		if (success) {
			// The stocktake header is the first record of slot 0. The product scope, categories,
			// BXI rows and box rows are cached only when the call succeeds.
			stocktakeRecord = ((RecordSet[]) acctHolder.value)[0].getRecord(0);
			lastSttNum = sttNum;
			scopeType = stocktakeRecord.getField("STT_PROD_SCP").getString();
			categoryScope = ((RecordSet[]) acctHolder.value)[3];
			bxiRecords = ((RecordSet[]) acctHolder.value)[4];
			boxRecords = ((RecordSet[]) acctHolder.value)[5];
		} else {
			// On failure the server's error text becomes the exception message, and the previously
			// cached stocktake data is left unchanged.
			throw new Exception((String) errDescHolder.value);
		}
	}
}
