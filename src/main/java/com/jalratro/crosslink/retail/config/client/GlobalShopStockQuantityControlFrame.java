/*
 * Provides an editable grid of GlobalShopStockQuantityControl records. Each record is keyed by
 * five property columns, SHOP_PROP_1/2 and PROD_PROP_1/2/3, and carries MAX_QTY, MIN_QTY and
 * BEST_QTY. The SHOP_STOCK_QUANTITY_CONTROL_FIELDS system parameter names which property columns
 * are used and what lookup code each one takes. prepared parses it into filterValues, and
 * setupColumn then inserts a display or pick-list column after each configured column. The columns
 * list, filterValues, lookupDefs and the category rows are shared state, and all are built before
 * dataSet is reopened with the final column list. Unconfigured property columns are hidden and
 * filled with "*" on insert, so they still pass the required-field check.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.retail.config.intf.GlobalShopStockQuantityControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GlobalShopStockQuantityControlFrame extends SingleDataSetFrame {
	/**
	 * Raw parameter text of semicolon-separated NAME=code entries, for example
	 * "SHOP_PROP_1=SHOP_TYPE;PROD_PROP_1=PROD_CAT_ID@4{Series}".
	 */
	private String controlFields;
	/**
	 * Column list in display order; setupColumn inserts lookup columns into it before prepared
	 * applies it to dataSet.
	 */
	private ArrayList<Column> columns = new ArrayList<Column>();
	/**
	 * Maps a property column name to its configured code; a missing key means the column is hidden
	 * and defaulted to "*".
	 */
	private HashMap<String, String> filterValues = new HashMap<String, String>();
	/**
	 * Maps a code to {source, category or name column, key field, display field}, read by
	 * setupColumn to build pick lists.
	 */
	private HashMap<String, String[]> lookupDefs = new HashMap<String, String[]>();
	
	/**
	 * Product category records loaded in prepared; pick-list source for PROD_CAT_ID columns, and
	 * cloned and filtered for fixed-length category columns.
	 */
	private StorageDataSet rows;
	
	public GlobalShopStockQuantityControlFrame(){
		this.setBounds(0, 0, 600, 375);
		initColumns();
		this.pack();
	}
	
	/**
	 * Column names come from the models, which setupColumn relies on when it matches a column by
	 * name. The list pane is sized to 25 by 15 row heights.
	 */
	private void initColumns() {
		rows = new StorageDataSet();

		Column col = new Column();
		col.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_1");
		Column col1 = new Column();
		col1.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_2");
		Column col2 = new Column();
		col2.setModel("SHOP_STK_Q_CTRL.PROD_PROP_1");
		Column col3 = new Column();
		col3.setModel("SHOP_STK_Q_CTRL.PROD_PROP_2");
		Column col4 = new Column();
		col4.setModel("SHOP_STK_Q_CTRL.PROD_PROP_3");
		Column col5 = new Column();
		col5.setModel("SHOP_STK_Q_CTRL.MAX_QTY");
		Column col6 = new Column();
		col6.setModel("SHOP_STK_Q_CTRL.MIN_QTY");
		Column col7 = new Column();
		col7.setModel("SHOP_STK_Q_CTRL.BEST_QTY");
		columns.addAll(Arrays.asList(col,col1,col2,col3,col4,col5,col6,col7));
		
		dataSet.addEditListener(new DataSetEditListener());
		
		setTitle(DataModel.getDefault().getCaption("GL_SHOP_STK_Q_CTRL"));
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));
		
		
	}
	/**
	 * The five property columns form both the key and the unique set, so every combination of them
	 * may appear only once. The returned array is what prepared casts back, with the category
	 * record set at index 0.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = GlobalShopStockQuantityControl.class;
		keyColumns = new String[] { "SHOP_PROP_1", "SHOP_PROP_2", "PROD_PROP_1", "PROD_PROP_2","PROD_PROP_3" };
		uniqueColumns = new String[] { "SHOP_PROP_1", "SHOP_PROP_2", "PROD_PROP_1", "PROD_PROP_2","PROD_PROP_3" };
		controlFields = SysParameterHelper.getValue("SHOP_STOCK_QUANTITY_CONTROL_FIELDS");
		return new Object[]{
			ProductCategoryHelper.getRecordSet(),
		};
	}
	@Override
	protected void prepared(Object result) throws Exception {
		Object[] results = (Object[]) result;
		DataSetHelper.loadFromRecordSet(rows,
				(RecordSet) results[0]);
		
		//初始化数据过滤字段
		if(controlFields!=null && controlFields.length() > 0){
			// An entry without "=" or with nothing after it ("SHOP_PROP_1=") splits to fewer than
			// two parts and is ignored, as are unknown names. A repeated name overwrites the
			// earlier value, and text after a second "=" is dropped.
			String[] parms = controlFields.split(";");
			for(String s : parms){
				String[] vals = s.split("=");
				
				if(vals.length >= 2 && vals[0].equalsIgnoreCase("SHOP_PROP_1")){
					filterValues.put("SHOP_PROP_1", vals[1]);
				}else if(vals.length >= 2 && vals[0].equalsIgnoreCase("SHOP_PROP_2")){
					filterValues.put("SHOP_PROP_2", vals[1]);
				}else if(vals.length >= 2 && vals[0].equalsIgnoreCase("PROD_PROP_1")){
					filterValues.put("PROD_PROP_1", vals[1]);
				}else if(vals.length >= 2 && vals[0].equalsIgnoreCase("PROD_PROP_2")){
					filterValues.put("PROD_PROP_2", vals[1]);
				}else if(vals.length >= 2 && vals[0].equalsIgnoreCase("PROD_PROP_3")){
					filterValues.put("PROD_PROP_3", vals[1]);
				}
			}
		}
		
		
		// Entries marked ":BOOLEAN" take their values from the BOOLEAN system-code category; the
		// rest use their own name as the category.
		String[] codes = new String[]{"GENDER","SUITE_PROP",
				"MAIN_STYLE","ASSIS_STYLE","SUB_STYLE","UOM","SEASON",
				"MKT_GRD","MKT_SORT","MKT_TYPE","SALES_CHNL","PRC_LVL","MFR_BRAND_ID",
				"PROD_STD","PROD_GRD","PROD_STYLE","PROD_LINE","STORY_LINE",
				"IS_SAMPLE:BOOLEAN","SHARED:BOOLEAN","UID_ADOPTED:BOOLEAN","STK_GRD","PCK_TYPE",
				"IS_PGB:BOOLEAN","PROD_STATUS",
				"SHOP_TYPE","IS_CMS:BOOLEAN","SHOP_PROP","SHOP_MODE","SHOP_STL_MODE",
				"ACR_LVL","SALES_LVL","UNIV_RENT_VAL:BOOLEAN","UNIV_SP_FML:BOOLEAN",
				"VIP_ACPT:BOOLEAN","DEP_ACPT:BOOLEAN","CT_DEP:BOOLEAN",
				"CC_ENABLED:BOOLEAN","SV_ENABLED:BOOLEAN","SHOP_STATUS"};
		
		
		for(String code : codes){
			// For example, "IS_CMS:BOOLEAN" maps IS_CMS to category BOOLEAN, while "GENDER" maps
			// GENDER to category GENDER.
			String[] s = code.split(":");
			String sysCode = s[0];
			String category = s.length > 1 ? s[1] : s[0];
			
			lookupDefs.put(sysCode, new String[]{"SYS_CODE",category,"CODE","DESCRIPTION"});
		}
		
		//初始化字段
		for(Map.Entry<String, String> e : filterValues.entrySet()){
			String key = e.getKey(),val=e.getValue();
			setupColumn(key,val);
			dataSetFilterPanel.getVariables().put(key, val);
		}
		
		// The dataset is closed around setColumns so that the rebuilt list, including the inserted
		// lookup columns, is in place when it reopens.
		dataSet.close();
		dataSet.setColumns(columns.toArray(new Column[]{}));
		dataSet.open();
		
		// The filter panel configuration is keyed by the class name in slash form plus "#" and the
		// panel name.
		dataSetFilterPanel.loadConfig(dataSet, this.getClass().getName().replace('.', '/')+"#"+dataSetFilterPanel.getName());
	}
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();
		canView = SysUserPaHelper
				.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_VIEW",
						Global.UNKNOWN_ID, messageHolder);
		canInsert = SysUserPaHelper
				.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ADD",
						Global.UNKNOWN_ID, messageHolder);
		canModify = SysUserPaHelper
				.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_MODIFY",Global.UNKNOWN_ID, messageHolder);
		canDelete = SysUserPaHelper
				.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_DELETE",Global.UNKNOWN_ID, messageHolder);
		
	}
	
	@Override
	protected void showStatus(){
		super.showStatus();
		
		// Only a null lookup matters here; because prepared never stores an entry with fewer than
		// two parts, every stored key is a configured column.
		if (filterValues.get("SHOP_PROP_1") == null) {
			dataSet.getColumn("SHOP_PROP_1").setVisible(0);
		}
		if (filterValues.get("SHOP_PROP_2") == null) {
			dataSet.getColumn("SHOP_PROP_2").setVisible(0);
		}
		if (filterValues.get("PROD_PROP_1") == null) {
			dataSet.getColumn("PROD_PROP_1").setVisible(0);
		}
		if (filterValues.get("PROD_PROP_2") == null) {
			dataSet.getColumn("PROD_PROP_2").setVisible(0);
		}
		if (filterValues.get("PROD_PROP_3") == null) {
			dataSet.getColumn("PROD_PROP_3").setVisible(0);
		}
		
	}
	/**
	 * The five property columns are checked in a fixed order, and the first null one raises
	 * ColumnRequiredException tied to listTable. Unconfigured columns get "*" from
	 * DataSetEditListener, so they only fail if they are cleared.
	 */
	protected void validateData(ReadWriteRow row, ReadRow key) throws Exception {
		if (row.isNull("SHOP_PROP_1"))
			throw new ColumnRequiredException(row.getColumn("SHOP_PROP_1"),
					listTable);
		if (row.isNull("SHOP_PROP_2")){
			throw new ColumnRequiredException(row.getColumn("SHOP_PROP_2"),
					listTable);
		}
		if (row.isNull("PROD_PROP_1")){
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_1"),
					listTable);
		}
		if (row.isNull("PROD_PROP_2")){
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_2"),
					listTable);
		}
		if (row.isNull("PROD_PROP_3")){
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_3"),
					listTable);
		}
	}
	
	/**
	 * idx is the position just after the matching column, so any column added below is inserted
	 * right behind it. The code may be rewritten into a lookupDefs key, while caption keeps the
	 * original text.
	 */
	private void setupColumn(String columnName,String getSysCode) throws Exception{
		String _getSysCode = getSysCode;
		//找出输入字段信息
		Column column = null;
		int idx = columns.size();
		for(int i=0;i < columns.size();i++){
			if(columns.get(i).getColumnName().equals(columnName)){
				column = columns.get(i);
				idx = i+1;
				break;
			}
		}
		
		//处理字典信息,初始化显示文字
		String caption = _getSysCode;
		
		//处理自定义分类
		int catLen = 0;
		// For "PROD_CAT_ID@4{Series}", end is the index of "{", so catLen is 4 and the key becomes
		// PROD_CAT_ID_4. For "PROD_CAT_ID@2", end is the string length and catLen is 2. A
		// non-numeric length throws NumberFormatException.
		if(getSysCode.startsWith("PROD_CAT_ID@")){
			int end = _getSysCode.contains("{") && _getSysCode.contains("}") ? _getSysCode.indexOf("{")
					: _getSysCode.length();
			
			catLen = Integer.parseInt(_getSysCode
					.substring(_getSysCode.indexOf("@") + 1, end));
			
			getSysCode = "PROD_CAT_ID_" + catLen;
			
			lookupDefs.put(getSysCode, new String[] { getSysCode,
					"PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME" });
				
		}else if(getSysCode.equals("PROD_CAT_ID")){
			lookupDefs.put(getSysCode, new String[] { getSysCode,
					"PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME" });
		}else if(getSysCode.equals("BRAND_ID")){
			lookupDefs.put(getSysCode, new String[] { getSysCode,
					"", "BRAND_ID", "BRAND_NAME" });
		}else{
			// Other codes get a caption from the SHOP or PRODUCT data model. They gain a pick list
			// only if the codes table in prepared registered them; otherwise the method returns at
			// the null check.
			if(columnName.startsWith("SHOP_")){
				column.setCaption(DataModel.getDefault().getCaption("SHOP." + getSysCode));
			}else if(columnName.startsWith("PROD_")){
				column.setCaption(DataModel.getDefault().getCaption("PRODUCT." + getSysCode));
			}
		}
		
		String[] lk = lookupDefs.get(getSysCode);
		if(lk==null){
			return;
		}else if(lk[0].equals("SYS_CODE")){
			//配置lookup SYS_CODE
			column.setVisible(0);
			
			Column c = new Column();
			c.setModel(new StringBuilder("SYS_CODE_DESC.").append(getSysCode)
					.append("_DESC").toString());
			
			StorageDataSet s = new StorageDataSet();
			DataSetHelper.loadFromRecordSet(s, SysCodeHelper
					.getRecordSet(lk[1]));
			

			c.setPickList(new PickListDescriptor(s, new String[] { lk[2] },
					new String[] { lk[3] }, new String[] { columnName }, lk[3],
					true));
			columns.add(idx,c);
		 } else if (lk[0].equals(new StringBuilder("PROD_CAT_ID_")
							.append(catLen).toString())) {
				column.setVisible(0);
				// Only categories whose ID length equals catLen are kept; with catLen 4, "0101"
				// stays and "01" is removed. The cursor advances only when a row is kept, relying
				// on deleteRow to leave it on the following row.
				StorageDataSet clone = DataSetHelper.cloneDataSet(rows);
				clone.first();
				// 过滤出指定的产品分类ID
				while (clone.inBounds()) {
					if (clone.getString("PROD_CAT_ID").length() != catLen) {
						clone.deleteRow();
					} else {
						clone.next();
					}
				}
				clone.post();
				Column c = new Column();
				c.setColumnName("PROD_CAT_NAME_" + catLen);
				// "{Series}" yields "Series", and a "$KEY$" caption is then looked up in the data
				// model. Without braces the caption stays the whole code, such as "PROD_CAT_ID@2".
				if (caption.contains("{") && caption.endsWith("}")){
					caption = caption.substring(caption.indexOf("{") + 1, caption.length() - 1);
				}
				if (caption.startsWith("$") && caption.endsWith("$")) {
					caption = DataModel.getDefault().getCaption(caption.substring(1, caption.length() - 1));
				}
				c.setCaption(caption);
				c.setDataType(com.borland.dx.dataset.Variant.STRING);
				c.setPickList(new PickListDescriptor(clone,
						new String[] { lk[2] }, new String[] { lk[3] },
						new String[] { columnName }, lk[3], true));
				columns.add(idx, c);
		}else if(lk[0].equals("PROD_CAT_ID")){
			// Here the code column stays visible and is edited through the category picker and the
			// server check below. The PROD_CAT_NAME beside it is read-only and is filled from all
			// category rows.
			column.setCustomEditable(true);
			column.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
			column.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener(columnName));
			column.setCaption(DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"));
			
			Column c = new Column();
			c.setColumnName("PROD_CAT_NAME");
			c.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
			c.setWidth(8);
			c.setDataType(com.borland.dx.dataset.Variant.STRING);
			c.setPickList(new PickListDescriptor(rows, new String[] { lk[2] },
					new String[] { lk[3] }, new String[] { columnName }, lk[3],
					true));
			c.setEditable(false);
			columns.add(idx, c);
		}else if(lk[0].equals("BRAND_ID")){
			// The raw brand ID is hidden; the BRAND_NAME column picks from valid brands only and
			// writes BRAND_ID into columnName.
			column.setVisible(0);
			Column c = new Column();
			c.setModel(new StringBuilder("BRAND.BRAND_NAME").toString());
			
			StorageDataSet s = new StorageDataSet();
			DataSetHelper.loadFromRecordSet(s, BrandHelper
					.getValidRecordSet());
			

			c.setPickList(new PickListDescriptor(s, new String[] { lk[2] },
					new String[] { lk[3] }, new String[] { columnName }, lk[3],
					true));
			columns.add(idx,c);
		}
	}
	
	//处理产品分类事件
	private class DataSetProdCatIdColumnCustomEditListener implements
	ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column targetColumn) {
			RecordSet rs;
			ProductCategoryFrame select = new ProductCategoryFrame();
			if ((rs = select.select(
					GlobalShopStockQuantityControlFrame.this, true, false)) != null) {
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("PROD_CAT_ID")
						.getString());
				return v;
			}
			return null;
		}
	}
	
	private class DataSetProdCatIdColumnChangeListener extends
	ColumnChangeAdapter {
		/**
		 * This holds the column name; inside validate, the Column parameter with the same name
		 * hides it, so the name is reached through this.targetColumn.
		 */
		String targetColumn;

		public DataSetProdCatIdColumnChangeListener(String targetColumn) {
			this.targetColumn = targetColumn;
		}

		public void validate(DataSet dataSet, Column targetColumn, Variant val) {
			// Skipped while loading, so rows read from storage are not checked against the server
			// again.
			if (loading)
				return;
			// An empty entry is cleared to assigned null in both the code column and
			// PROD_CAT_NAME. Any other value is fetched through an RMI stub, and the server's ID
			// and name overwrite what was typed.
			if (val.getString().length() == 0) {
				val.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull(this.targetColumn);
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				ProductCategory stub = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ProductCategory.class);
				VariantHolder record = new VariantHolder();
				record.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				try {
					if (stub.get(val.getString(), record, message)) {
						RecordSet recordSet = (RecordSet) record.value;
						dataSet.setString(this.targetColumn, recordSet
								.getRecord(0).getField("PROD_CAT_ID")
								.getString());
						dataSet.setString("PROD_CAT_NAME", recordSet
								.getRecord(0).getField("PROD_CAT_NAME")
								.getString());
					} else
						throw new Exception((String) message.value);
				} catch (Exception ex) {
					// A failed lookup or a thrown exception becomes INVALID_VALUE. It is tied to
					// listTable only when the event came from this frame's own dataSet.
					JdbTable table = null;
					if (dataSet == GlobalShopStockQuantityControlFrame.this.dataSet)
						table = listTable;
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							ex.getMessage(), targetColumn, table);
				}
			}
		}
	}
	//表单录入事件
	private class DataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			if (filterValues.get("SHOP_PROP_1") == null || filterValues.get("SHOP_PROP_1").length() <= 0) {
				dataSet.setString("SHOP_PROP_1", "*");
			}
			if (filterValues.get("SHOP_PROP_2") == null || filterValues.get("SHOP_PROP_2").length() <= 0) {
				dataSet.setString("SHOP_PROP_2", "*");
			}
			if (filterValues.get("PROD_PROP_1") == null || filterValues.get("PROD_PROP_1").length() <= 0) {
				dataSet.setString("PROD_PROP_1", "*");
			}
			if (filterValues.get("PROD_PROP_2") == null || filterValues.get("PROD_PROP_2").length() <= 0) {
				dataSet.setString("PROD_PROP_2", "*");
			}
			if (filterValues.get("PROD_PROP_3") == null || filterValues.get("PROD_PROP_3").length() <= 0) {
				dataSet.setString("PROD_PROP_3", "*");
			}
		}
	}
}
