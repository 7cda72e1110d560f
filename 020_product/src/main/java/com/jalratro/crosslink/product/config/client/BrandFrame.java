/*
 * Maintains brand records in a single-dataset grid frame: it defines the grid columns, loads brand
 * status codes for a pick list, sets access rights from four privilege checks, checks rows before
 * saving, and adds pickers to the query conditions. The hold unit code and manager code columns
 * share one pattern. A custom-edit dialog stores the chosen record in a pending field and returns
 * its code. The column's validate listener then either reuses that pending record or looks the
 * typed code up. It copies the record's id and name into the row and clears the pending field, so
 * each pending record serves one edit.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.config.intf.Brand;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class BrandFrame extends SingleDataSetFrame {	
	/**
	 * 品牌状态代码数据集
	 */
	private StorageDataSet statusCodes;
	
	/**
	 * 待定持有单位记录
	 */
	private Record pendingHoldUnit;
    
    /**
     * 待定责任人记录
     */
    private Record pendingManager;
    
    /**
     * 构造函数
     */
    public BrandFrame() {    	    	
    	// If column setup fails, the trace is printed and the frame is still packed, possibly with
    	// only some columns defined.
    	try {
    		this.initColumns();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Packing runs after initColumns, so it uses the list pane's preferred size set there.
    	this.pack();
    }

	/**
     * 初始化数据元
     */
    private void initColumns() throws Exception {
    	// 创建状态代码数据集
    	this.statusCodes = new StorageDataSet();
    	
    	// 创建数据元
		Column brandId = new Column();
		// Only BRAND_ID and BRAND_NAME get this header colour, and they are the two columns
		// validateData requires.
		brandId.setHeaderForeground(SystemColor.activeCaption);
		brandId.setModel("BRAND.BRAND_ID");
		
		Column brandName = new Column();
		brandName.setHeaderForeground(SystemColor.activeCaption);
		brandName.setModel("BRAND.BRAND_NAME");
		
		Column description = new Column();
		description.setModel("BRAND.DESCRIPTION");
		
		Column logo = new Column();
		logo.setModel("BRAND.LOGO"); 
		 
		Column seqNum = new Column();
		seqNum.setModel("BRAND.SEQ_NUM");
		
		Column brandStatus = new Column();		
		brandStatus.setModel("BRAND.BRAND_STATUS");
		// The raw status code stays hidden. Users see and edit it through BRAND_STATUS_DESC below.
		brandStatus.setVisible(0);
		
		Column brandStatusDesc = new Column();
		// Picking a description writes the matching CODE from statusCodes into BRAND_STATUS. The
		// final true limits input to listed values. The list stays empty until prepared loads
		// statusCodes.
		brandStatusDesc.setPickList(new PickListDescriptor(this.statusCodes, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"BRAND_STATUS"}, "DESCRIPTION", true));
		brandStatusDesc.setModel("SYS_CODE_DESC.BRAND_STATUS_DESC");
		
		Column oprId = new Column();
		// Id columns are hidden. Users see the code and name columns that are filled from the same
		// lookups.
		oprId.setVisible(0);
		oprId.setModel("BRAND.OPR_ID");
				
		Column oprCode = new Column();
		oprCode.setModel("OPR.OPR_CODE");
		oprCode.setEditable(false);
		
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		oprName.setEditable(false);
		
		Column updTime = new Column();
		updTime.setModel("BRAND.UPD_TIME");
		updTime.setEditable(false);
		// 持有单位编号
		Column holdUnitId = new Column();
		holdUnitId.setVisible(0);
		holdUnitId.setModel("BRAND.HOLD_UNIT_ID");
	    
	    Column holdUnitCode = new Column();
	    // Custom editing opens the unit dialog. The change listener resolves codes that are typed
	    // directly, and both fill HOLD_UNIT_ID and HOLD_UNIT_NAME.
	    holdUnitCode.setCustomEditable(true);
	    holdUnitCode.addColumnChangeListener(new MasterDataSetHoldUnitCodeColumnChangeListener());
		holdUnitCode.addColumnCustomEditListener(new MasterDataSetHoldUnitCodeColumnCustomEditListener());
		holdUnitCode.setModel("HOLD_UNIT.HOLD_UNIT_CODE");
	    
	    Column holdUnitName = new Column();
	    holdUnitName.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
	    holdUnitName.setEditable(false);
	    
	    Column manId = new Column();
	    manId.setVisible(0);
        manId.setModel("BRAND.MAN_ID");
        
        Column manCode = new Column();
        manCode.setCustomEditable(true);
        manCode.addColumnChangeListener(new MasterDataSetManCodeColumnChangeListener());
        manCode.addColumnCustomEditListener(new MasterDataSetManCodeColumnCustomEditListener());
        manCode.setModel("MAN.MAN_CODE");
        
        Column manName = new Column();
        manName.setModel("MAN.MAN_NAME");
        manName.setEditable(false);
	    
	    // The array order here sets the grid's column order, so the hidden id columns sit next to
	    // the code and name columns they pair with.
	    this.dataSet.setColumns(new Column[] {brandId, brandName, description, logo, 
	    		holdUnitId, holdUnitCode, holdUnitName, manId, manCode, manName, seqNum, brandStatus, 
	    		brandStatusDesc, oprId, oprCode, oprName, updTime});
	    
	    // 设定标题
		this.setTitle(DataModel.getDefault().getCaption("BRAND"));
		
		// 设定列表面板大小
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 20,
				this.listTable.getRowHeight() * 15));    	    	
    }
    
    /**
     * 准备数据
     * 
     * @return 准备好的数据
     */
    protected Object prepareData() {
		// Brand rows are keyed and kept unique by BRAND_ID alone.
		this.entityClass = Brand.class;		
		this.keyColumns = new String[] { "BRAND_ID" };
		this.uniqueColumns = new String[] { "BRAND_ID" };
		
		RecordSet[] data = new RecordSet[1];
				
		// Slot 0 carries the status codes, and prepared reads the same slot. The two methods must
		// agree on this layout.
		data[0] = SysCodeHelper.getRecordSet("BRAND_STATUS");
		
		return data;
    }
    
    /**
     * 完成准备后的动作
     * 
     * @param preparedData
     *            准备好的数据
     */
    protected void prepared(Object preparedData) {
    	RecordSet[] data = (RecordSet[]) preparedData;
    	
    	// Fills the dataset behind the status pick list, replacing its empty initial state.
    	DataSetHelper.loadFromRecordSet(this.statusCodes, data[0]);    	
    }    
    
    /**
	 * 检查权限
	 */
	protected void checkPrivileges() throws Exception {
		// One holder is shared by all four checks. Each check asks about the whole brand function
		// with a null object and Global.UNKNOWN_ID, not about a particular brand.
		VariantHolder holder = new VariantHolder();
		
		this.canView = SysUserPaHelper.validate(null, "BRAND_VIEW",
				Global.UNKNOWN_ID, holder);
		
		this.canInsert = SysUserPaHelper.validate(null, "BRAND_ADD",
				Global.UNKNOWN_ID, holder);
		
		this.canModify = SysUserPaHelper.validate(null,
				"BRAND_MODIFY", Global.UNKNOWN_ID, holder);
		
		this.canDelete = SysUserPaHelper.validate(null,
				"BRAND_DELETE", Global.UNKNOWN_ID, holder);
	}
		
	/**
     * 数据校验
     * 
     * @param dataArea
     *            数据域
     * @param masterDataArea
     *            从数据所属主数据域
     */
    protected void validateData(ReadWriteRow dataArea,
    		ReadRow masterDataArea) throws Exception {
    	// An empty id stops the save and points the error at the BRAND_ID column in the list
    	// table. BRAND_NAME is checked the same way next.
    	if (dataArea.getString("BRAND_ID").length() == 0) {
    		throw new ColumnRequiredException(dataArea.getColumn("BRAND_ID"),
    				this.listTable);	
    	}
    	
    	if (dataArea.getString("BRAND_NAME").length() == 0) {
    		throw new ColumnRequiredException(dataArea.getColumn("BRAND_NAME"),
    				this.listTable);
    	}
    	
    	// A missing logo is stored as a zero-length byte array, so LOGO is never saved as null.
    	if(dataArea.isNull("LOGO")){
    		dataArea.setByteArray("LOGO", new byte[]{}, 0);
    	}    	       
    }
    
    /**
     * 准备查询条件
     */
    protected void prepareConditions() {
		// The same picker serves both the OPR_CODE and HOLD_UNIT_CODE condition fields, and it
		// branches on the item name.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"OPR_CODE", "HOLD_UNIT_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object code = null;

				String columnName = item.name;
				
				// The session's OWNER_ID limits the personnel dialog to people of the owning unit.
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

				if (columnName.equals("OPR_CODE")) {
					//获取所属单位的人员信息
					RecordSet result = SysOwnerPersonnelSelectDialog.select(
							BrandFrame.this, ownerId, "US", null, true, true);

					if (result != null) {
						int rowCount = result.recordCount();

						// Picking several people gives a String array of codes, for example three
						// picks give three entries. A single pick gives a plain String.
						if (rowCount > 1) {
							// 选择了多条
							String[] codes = new String[rowCount];

							for (int i = 0; i < rowCount; i++) {
								codes[i] = result.getRecord(i).getField(
										"PRSNL_CODE").getString();
							}

							code = codes;
						} else {
							code = result.getRecord(0).getField("PRSNL_CODE").getString();
						}
					}
				}
				else if(columnName.equals("HOLD_UNIT_CODE")) {
					//获取持有单位信息
					RecordSet result = SysUnitSelectDialog.select(
							BrandFrame.this, null, false, false);
					
					if (result != null) {
						int rowCount = result.recordCount();
						
						if (rowCount > 1) {
							// 选择了多条
							String[] codes = new String[rowCount];

							for (int i = 0; i < rowCount; i++) {
								codes[i] = result.getRecord(i).getField(
										"UNIT_CODE").getString();
							}

							code = codes;
						} else {
							code = result.getRecord(0).getField("UNIT_CODE").getString();
						}
					}
				} 
								
				// The condition value is set only when something was picked. A cancelled dialog
				// leaves it unchanged and returns false.
				if (code != null) {
					value.value = code;
				}

				if (code != null) {
					return true;
				} else {
					return false;
				}
			}
		});
	}
    
 // 持有单位编号数据元事件监听者
	private class MasterDataSetHoldUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {			
			// Clearing the code stores null and also clears the linked unit id and name.
			if (value.getString().length() == 0) {
				value.setNull(1);
				
				dataSet.setAssignedNull("HOLD_UNIT_ID");
								
				dataSet.setAssignedNull("HOLD_UNIT_NAME");				
			} else {
				// The lookup is skipped when the pending record from the dialog already has this
				// code. A code typed by hand that differs triggers a fresh lookup.
				if (!(BrandFrame.this.pendingHoldUnit != null && BrandFrame.this.pendingHoldUnit
						.getField("UNIT_CODE").getString().equals(
								value.getString()))) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					try {
						// A failed lookup turns its message into a DataAwareException with code
						// 1004 tied to this column, which rejects the entered value.
						if (!SysUnitHelper.get(null, value.toString(),
								null, true, BrandFrame.this, result, message)) {
							throw new Exception((String) message.value);
						}

						BrandFrame.this.pendingHoldUnit = ((RecordSet) result.value)
								.getRecord(0);

						// The column takes the code as returned by the lookup record, not the text
						// as typed.
						value.setString(BrandFrame.this.pendingHoldUnit.getField(
								"UNIT_CODE").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e
										.getMessage(), column, null);
					}
				}

				// The hidden id and the read-only name both come from the same resolved unit
				// record.
				dataSet.setBigDecimal("HOLD_UNIT_ID",
						BrandFrame.this.pendingHoldUnit.getField(
								"UNIT_ID").getNumber());								
				
				dataSet.setString("HOLD_UNIT_NAME",
						BrandFrame.this.pendingHoldUnit.getField(
								"UNIT_NAME").getString());								
						
				// Clearing the pending record means the next edit cannot reuse a stale selection.
				BrandFrame.this.pendingHoldUnit = null;
			}
		}
	}

	// 持有单位编号数据元自定义编辑事件监听者
	private class MasterDataSetHoldUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Only the first selected unit is used. The returned code then passes through validate,
		 * which finds it matching the pending record and skips the lookup. Returning null leaves
		 * the cell unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = SysUnitSelectDialog.select(
					BrandFrame.this, null, false, false);

			if (result != null) {
				Variant value = new Variant(Variant.STRING);

				BrandFrame.this.pendingHoldUnit = result.getRecord(0);

				value.setString(BrandFrame.this.pendingHoldUnit.getField(
						"UNIT_CODE").getString());

				return value;
			} else {
				return null;
			}
		}
	}
	
	// 维护人编号数据元事件监听者
	private class MasterDataSetManCodeColumnChangeListener extends
				ColumnChangeAdapter {
			public void validate(DataSet dataSet, Column column, Variant value) {			
				// Clearing the manager code stores null and also clears MAN_ID and MAN_NAME.
				if (value.getString().length() == 0) {
					value.setNull(1);
					
					dataSet.setAssignedNull("MAN_ID");
									
					dataSet.setAssignedNull("MAN_NAME");				
				} else {
					// The lookup is skipped when the code equals the pending manager's PRSNL_CODE,
					// as after a dialog pick. Otherwise SysPersonnelHelper resolves it.
					if (!(BrandFrame.this.pendingManager != null && BrandFrame.this.pendingManager
							.getField("PRSNL_CODE").getString().equals(
									value.getString()))) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();
	
						VariantHolder message = new VariantHolder();
	
						try {
							// When the lookup fails, its message becomes a DataAwareException with
							// code 1004 on this column.
							if (!SysPersonnelHelper.get(null, value.toString(),
									null, true, BrandFrame.this, result, message)) {
								throw new Exception((String) message.value);
							}
	
							BrandFrame.this.pendingManager = ((RecordSet) result.value)
									.getRecord(0);
	
							value.setString(BrandFrame.this.pendingManager.getField(
									"PRSNL_CODE").getString());
						} catch (Exception e) {
							throw new DataAwareException(
									1004, e
											.getMessage(), column, null);
						}
					}
	
					// The personnel record's PRSNL_ID and FULL_NAME become the row's MAN_ID and
					// MAN_NAME.
					dataSet.setBigDecimal("MAN_ID",
							BrandFrame.this.pendingManager.getField(
									"PRSNL_ID").getNumber());								
					
					dataSet.setString("MAN_NAME",
							BrandFrame.this.pendingManager.getField(
									"FULL_NAME").getString());								
							
					// Reset so that a later typed code is looked up again.
					BrandFrame.this.pendingManager = null;
				}
			}
	}
	
	// 维护人编号数据元自定义编辑事件监听者
	private class MasterDataSetManCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Only the first selected person is kept as the pending manager. Its code goes to
			// validate, which then needs no lookup. A cancelled dialog returns null and changes
			// nothing.
			RecordSet result = SysPersonnelSelectDialog.select(BrandFrame.this, "US", null, false, true);

			if (result != null) {
				Variant value = new Variant(Variant.STRING);

				BrandFrame.this.pendingManager = result.getRecord(0);

				value.setString(BrandFrame.this.pendingManager.getField("PRSNL_CODE").getString());

				return value;
			} else {
				return null;
			}
		}
	}
}
