/*
 * Edits product BOM assignments: each row links a BOM number to a product category, product class
 * or product, keyed by PROD_CAT_ID, PROD_CLS_ID and PROD_ID. initColumns builds the columns with
 * lookup dialogs and change listeners. prepareData reads the PRODUCT_BOM_MAPPING_FIELD parameter
 * and the category list. prepared uses that parameter to decide which key columns are shown and to
 * filter categories by ID length. validateData then requires each shown key and fills hidden ones
 * with fixed values, while the custom-edit dialogs pass the picked record to the change listeners
 * through the two pending fields.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.material.document.intf.BOM;
import com.jalratro.crosslink.material.document.intf.ProductBOM;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ArrayList;

public class ProductBOMFrame extends SingleDataSetFrame {
	/**
	 * Product categories from ProductCategoryHelper that remain after prepared drops those whose
	 * ID length does not match the mapping config; this set backs the PROD_CAT_NAME pick list.
	 */
	private StorageDataSet masterDataSet;

	//配置信息
	private String mappingConfig;

	/**
	 * Category record picked in the category dialog, held until the PROD_CAT_ID change listener
	 * consumes and clears it; the listener reuses it only when its PROD_CAT_ID equals the entered
	 * value.
	 */
	private Record pendingProdCatRecord;

	/**
	 * Product class record picked in the class dialog, held until the PROD_CLS_CODE change
	 * listener consumes it; the listener clears it in a finally block even if the assignment
	 * fails.
	 */
	private Record pendingProdClsRecord;

	public ProductBOMFrame() {
		super();
		this.pendingProdClsRecord = null;
		this.pendingProdCatRecord = null;
		setBounds(0, 0, 500, 375);

		// A failure while building columns is only printed, so the constructor still finishes and
		// packs the frame.
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	private void initColumns() throws Exception {
		masterDataSet = new StorageDataSet();

		Column column_UNIT_ID = new Column();
		column_UNIT_ID.setModel("BOM.UNIT_ID");
		column_UNIT_ID.setVisible(0);

		Column column_PROD_CAT_ID = new Column();
		// PROD_CAT_ID can be typed or chosen through the category dialog; its change listener
		// fills PROD_CAT_NAME.
		column_PROD_CAT_ID.setCustomEditable(true);
        column_PROD_CAT_ID.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
        column_PROD_CAT_ID.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
		column_PROD_CAT_ID.setModel("PSC.PROD_CAT_ID");
		column_PROD_CAT_ID.setHeaderForeground((SystemColor.activeCaption));
		column_PROD_CAT_ID.setVisible(0);

		Column column_PROD_CAT_NAME = new Column();
		column_PROD_CAT_NAME.setCalcType(3);
		// Shows the PROD_CAT_NAME of the masterDataSet category whose PROD_CAT_ID equals the
		// row's, so only categories left after the length filter in prepared resolve.
		column_PROD_CAT_NAME.setPickList(new PickListDescriptor(masterDataSet, 
				new String[] {"PROD_CAT_ID"}, new String[] {"PROD_CAT_NAME"}, new String[] {"PROD_CAT_ID"}, 
				"PROD_CAT_NAME", true));
		column_PROD_CAT_NAME.setModel("PROD_CAT.PROD_CAT_NAME");
		column_PROD_CAT_NAME.setVisible(0);

		Column column_PROD_CLS_ID = new Column();
		column_PROD_CLS_ID.setVisible(0);
		column_PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

		Column column_PROD_CLS_CODE = new Column();
		column_PROD_CLS_CODE.setCustomEditable(true);
        column_PROD_CLS_CODE.addColumnCustomEditListener(new DataSetProdClsCodeColumnCustomEditListener());
        column_PROD_CLS_CODE.addColumnChangeListener(new DataSetProdClsCodeColumnChangeListener());
		column_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
		column_PROD_CLS_CODE.setHeaderForeground((SystemColor.activeCaption));
		column_PROD_CLS_CODE.setVisible(0);
		
		Column column_PROD_ID = new Column();
		column_PROD_ID.setModel("PROD_BOM.PROD_ID");
		column_PROD_ID.setVisible(0);

		Column column_PROD_CODE = new Column();
		column_PROD_CODE.setModel("PRODUCT.PROD_CODE");
		column_PROD_CODE.setCustomEditable(true);
        column_PROD_CODE.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());
        column_PROD_CODE.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
		column_PROD_CODE.setHeaderForeground((SystemColor.activeCaption));
		column_PROD_CODE.setVisible(0);
		
		Column column_PROD_NAME = new Column();
		column_PROD_NAME.setModel("PRODUCT.PROD_NAME");
		column_PROD_NAME.setEditable(false);
		column_PROD_NAME.setVisible(0);

		Column column_BOM_ID = new Column();
		column_BOM_ID.setModel("BOM.BOM_ID");
		column_BOM_ID.setVisible(0);

		Column column_BOM_NUM = new Column();
		column_BOM_NUM.setModel("BOM.BOM_NUM");
		column_BOM_NUM.setHeaderForeground(SystemColor.activeCaption);
		column_BOM_NUM.setCustomEditable(true);
		// BOM_NUM has no visibility gate: its listener always looks it up and validateData always
		// requires it.
		column_BOM_NUM.addColumnCustomEditListener(new DataSetBomNumColumnCustomEditListener());
		column_BOM_NUM.addColumnChangeListener(new DataSetBomNumColumnChangeListener());

		Column column_BOM_DESC = new Column();
		column_BOM_DESC.setModel("BOM.DESCRIPTION");
		column_BOM_DESC.setEditable(false);

		dataSet.setColumns(new Column[] {
				column_UNIT_ID, 
				column_PROD_CAT_ID, 
				column_PROD_CAT_NAME, 
				column_PROD_CLS_ID,  
				column_PROD_CLS_CODE,
				column_PROD_ID, 
				column_PROD_CODE, 
				column_PROD_NAME, 
				column_BOM_ID, 
				column_BOM_NUM, 
				column_BOM_DESC, 
				});

		setTitle(DataModel.getDefault().getCaption("PROD_BOM"));
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 35, listTable.getRowHeight() * 15));
	}

	protected Object prepareData() throws Exception {
		entityClass = ProductBOM.class;
		// These three columns identify a row; validateData fills whichever of them is hidden so
		// that none is left empty.
		keyColumns = new String[] {"PROD_CAT_ID", "PROD_CLS_ID", "PROD_ID"};

		// Read here and parsed in prepared; a null or empty value leaves every optional column at
		// its initial visibility.
		mappingConfig = SysParameterHelper.getValue("PRODUCT_BOM_MAPPING_FIELD");

		return ProductCategoryHelper.getRecordSet();
	}

	protected void prepared(Object o) {
		RecordSet catRecordSet = (RecordSet) o;

		ArrayList<String> visibleColumns = new ArrayList<String>();
		if (mappingConfig != null && mappingConfig.length() > 0) {
			// Entries are separated by ";". For example, "PROD_CAT_ID@4{$CAT$};PROD_ID" shows
			// PROD_CAT_NAME captioned with DataModel's caption for CAT, keeps only 4-character
			// category IDs, and shows PROD_CODE and PROD_NAME.
			for (String s : mappingConfig.split(";")) {
				String config = s;
				// The "@" form must be tested before the plain startsWith("PROD_CAT_ID") branch
				// below, which would otherwise catch it and skip both the caption and the length
				// filter.
				if (s.startsWith("PROD_CAT_ID@")) {
					visibleColumns.add("PROD_CAT_NAME");
					// The caption is only set when "{" and "}" are present in an "@" entry.
					if (config.contains("{") && config.contains("}")) {
						// The caption is the text between the first "{" and "}"; if it is wrapped
						// in "$", it is used as a key looked up through DataModel, otherwise it is
						// used as written.
						String title = config.substring(config.indexOf("{") + 1, config.indexOf("}"));
						if (title.startsWith("$") && title.endsWith("$")) {
							title = DataModel.getDefault().getCaption(title.substring(1, title.length() - 1));
						}
						dataSet.getColumn("PROD_CAT_NAME").setCaption(title);
					}
					// The length digits run from after "@" up to "{" or to the end:
					// "PROD_CAT_ID@4{...}" gives "4", and "PROD_CAT_ID@10" gives "10".
					int valueLen = (s.contains("{") && s.contains("}") ? s.indexOf("{") : s.length());
					int len = Integer.parseInt(s.substring(s.indexOf("@") + 1, valueLen));							
					// 过滤不对应长度的产品类别
					for (int i = catRecordSet.recordCount() - 1; i >= 0; i--) {
						Record record = catRecordSet.getRecord(i);
						if (record.getField("PROD_CAT_ID").getString().length() != len) {
							catRecordSet.delete(i);
						}
					}
				} else if (s.equals("PROD_ID")) {
					visibleColumns.add("PROD_CODE");
					visibleColumns.add("PROD_NAME");
				} else if (s.equals("PROD_CLS_ID")) {
					// Class mode also shows PROD_NAME, which the class change listener fills from
					// the class record.
					visibleColumns.add("PROD_CLS_CODE");
					visibleColumns.add("PROD_NAME");
				} else if (s.startsWith("PROD_CAT_ID")) {
					visibleColumns.add("PROD_CAT_ID");
					visibleColumns.add("PROD_CAT_NAME");
				}
			}
		}

		DataSetHelper.loadFromRecordSet(masterDataSet, catRecordSet);
		// Visibility flags are changed while the table has no data set, and the table is
		// reattached afterwards.
		listTable.setDataSet(null);
		for (int i = 0; i < visibleColumns.size(); i++) {
			// Value 1 is what every visibility test in this class compares against, so these flags
			// decide both what is displayed and which keys validateData demands.
			dataSet.getColumn(visibleColumns.get(i)).setVisible(1);
		}
		listTable.setDataSet(dataSet);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder expiredHolder = new VariantHolder();

		// Each of the four rights is checked separately against the user's permissions, and all
		// four calls share one expiredHolder.
		canView = SysUserPaHelper.validate(null,
				"PRODUCT_BOM_VIEW", Global.UNKNOWN_ID, expiredHolder);

		canInsert = SysUserPaHelper.validate(null,
				"PRODUCT_BOM_ADD", Global.UNKNOWN_ID, expiredHolder);

		canModify = SysUserPaHelper.validate(null,
				"PRODUCT_BOM_MODIFY", Global.UNKNOWN_ID, expiredHolder);
		
		canDelete = SysUserPaHelper.validate(null,
				"PRODUCT_BOM_DELETE", Global.UNKNOWN_ID, expiredHolder);
	}

	@Override
	protected void validateData(ReadWriteRow dataSetRow, ReadRow updateToRow)
			throws Exception {

		// A row without a unit takes OWNER_ID from the client environment.
		if (dataSetRow.isNull("UNIT_ID")) {
			dataSetRow.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
		}
		
		// Each key is required only when its entry column is shown. When hidden, the key gets a
		// fixed value (Global.GLOBAL_ID for the two IDs, "*" for the category) so the three-part
		// key stays complete.
		if(dataSetRow.getColumn("PROD_CODE").getVisible() == 1) {
			if(dataSetRow.isNull("PROD_CODE") || dataSetRow.getString("PROD_CODE").length() == 0) {
				throw new ColumnRequiredException(dataSetRow.getColumn("PROD_CODE"), listTable);
			}	
		} else {
			dataSetRow.setBigDecimal("PROD_ID", Global.GLOBAL_ID);
		}
		
		if(dataSetRow.getColumn("PROD_CLS_CODE").getVisible() == 1) {
			if(dataSetRow.isNull("PROD_CLS_CODE") || dataSetRow.getString("PROD_CLS_CODE").length() == 0) {
				throw new ColumnRequiredException(dataSetRow.getColumn("PROD_CLS_CODE"), listTable);
			}
		} else {
			dataSetRow.setBigDecimal("PROD_CLS_ID", Global.GLOBAL_ID);
		}
		

		// The category check is gated on PROD_CAT_NAME, which both PROD_CAT_ID config forms make
		// visible, but it tests PROD_CAT_ID itself.
		if(dataSetRow.getColumn("PROD_CAT_NAME").getVisible() == 1) {
			if(dataSetRow.isNull("PROD_CAT_ID") || dataSetRow.getString("PROD_CAT_ID").length() == 0) {
				throw new ColumnRequiredException(dataSetRow.getColumn("PROD_CAT_ID"), listTable);
			}
		} else {
			dataSetRow.setString("PROD_CAT_ID", "*");
		}
		
		// BOM_NUM is required for every row, whatever the config.
		if(dataSetRow.getString("BOM_NUM").length() == 0) {
			throw new ColumnRequiredException(dataSetRow.getColumn("BOM_NUM"), listTable);
		}		
	}

	private class DataSetBomNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
		    // Returns the chosen BOM_NUM as the cell value, or null when the dialog yields no
		    // record; the change listener below then resolves the number.
		    RecordSet r = BOMSelectDialog.select(ProductBOMFrame.this, null, false, false);

			if(r != null) {
				Variant v = new Variant(Variant.STRING);
				v.setString(r.getRecord(0).getField("BOM_NUM").getString());
				return v;
			}
		    
			return null;
		}
	}

	private class DataSetBomNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			String v = value.getString();

			// Clearing the number also blanks BOM_ID and DESCRIPTION.
			if (v.length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("BOM_ID");
				dataSet.setAssignedNull("DESCRIPTION");
			} else {
				BOM sess = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(BOM.class);
				VariantHolder valueHolder = new VariantHolder();
				// The stub fills slot 0 of this two-slot array; only the first record of that
				// record set is read.
				valueHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
				VariantHolder errMsgHolder = new VariantHolder();

				try {
					if (sess.get(value.getString(), // key
							valueHolder, // valueHolder
							errMsgHolder)) { // errMsgHolder

						RecordSet r = ((RecordSet[]) valueHolder.value)[0];
						dataSet.setBigDecimal("BOM_ID", r.getRecord(0).getField("BOM_ID").getNumber());
						dataSet.setString("DESCRIPTION", r.getRecord(0).getField("DESCRIPTION").getString());
				     } else {
						// A failed lookup and any error from the remote call both end as a
						// DataAwareException carrying the message, which rejects the entered
						// value.
						throw new Exception((String) errMsgHolder.value);
					}

				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, listTable);
				}
			}
		}
	}

	private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Does nothing while PROD_CODE is hidden, because validateData then sets PROD_ID
			// itself.
			if(dataSet.getColumn("PROD_CODE").getVisible() == 0) {
				return;
			}
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
                VariantHolder valueHolder = new VariantHolder();
                valueHolder.value = new TransientRecordSet();
                VariantHolder errMsgHolder = new VariantHolder();

                try {

                    if (ProductHelper.getByNumber(value.getString(), // number
                            true,
                    		ProductBOMFrame.this, 
                            valueHolder, // valueHolder
                            errMsgHolder)) // errMsgHolder
                    {
                        RecordSet r = (RecordSet) valueHolder.value;
                        // Writes back the code as stored on the record, so the cell holds the
                        // product's own PROD_CODE rather than the typed text.
                        value.setString(r.getRecord(0).getField("PROD_CODE").getString());
                        dataSet.setBigDecimal("PROD_ID", r.getRecord(0).getField("PROD_ID").getNumber());
                        dataSet.setString("PROD_NAME", r.getRecord(0).getField("PROD_NAME").getString());
                    } else {
                        throw new Exception((String) errMsgHolder.value);
                    }

                } catch (Exception e) {
                    throw new DataAwareException(1004,
                        e.getMessage(), column, listTable);
                }
			}
		}
	}

	private class DataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			 RecordSet r;

			// Only the code is returned; the change listener looks the product up again to fill
			// PROD_ID and PROD_NAME.
			if ((r = ProductSelectDialog.select(ProductBOMFrame.this, null, false, false)) != null) {
				Variant v = new Variant(Variant.STRING);
				v.setString(r.getRecord(0).getField("PROD_CODE").getString());
				return v;
			}
			return null;
		}
	}

	private class DataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception{
			if(dataSet.getColumn("PROD_CLS_CODE").getVisible() == 0) {
				return;
			}
			
			String v = value.getString();

			// Unlike the product and BOM listeners, an empty code leaves the entered value as it
			// is and only nulls PROD_CLS_ID and PROD_NAME.
			if (v.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// A record left by the class dialog is used as it is, without comparing it to v;
				// only typed codes go through ProductClassHelper.
				if(pendingProdClsRecord == null) {
					VariantHolder valueHolder = new VariantHolder();
					valueHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
					VariantHolder errMsgHolder = new VariantHolder();
					if (ProductClassHelper.get(v, // key
							true, ProductBOMFrame.this, valueHolder, // valueHolder
							errMsgHolder)) { // errMsgHolder
						pendingProdClsRecord = ((RecordSet[]) valueHolder.value)[0].getRecord(0);
						value.setString(pendingProdClsRecord.getField("PROD_CLS_CODE").getString());
					} else {
						// Lookup failures propagate here as a plain Exception, not wrapped in a
						// DataAwareException.
						throw new Exception((String) errMsgHolder.value);
					}
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", pendingProdClsRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", pendingProdClsRecord.getField("PROD_NAME").getString());
				} finally {
					pendingProdClsRecord = null;
				}
			}
		}
	}

	private class DataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			 RecordSet r;

			if ((r = ProductClassSelectDialog.select(ProductBOMFrame.this, null, false, false)) != null) {
				// Stored so that the change listener fired by the returned code reuses this record
				// instead of looking it up.
				pendingProdClsRecord = r.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(pendingProdClsRecord.getField("PROD_CLS_CODE").getString());
				return v;
			}
			return null;
		}
	}

	private class MasterDataSetProdCatIdColumnChangeLister extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			String v = value.getString();
			
			// The check is on PROD_CAT_NAME because both PROD_CAT_ID config forms show it, while
			// PROD_CAT_ID itself is shown only in one.
			if(dataSet.getColumn("PROD_CAT_NAME").getVisible() == 0) {
				return;
			}

			if (v.length() == 0) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				// The dialog record is reused only if its ID equals the entered value; otherwise
				// the category is fetched through a ProductCategory stub.
				if (pendingProdCatRecord == null || !pendingProdCatRecord.getField("PROD_CAT_ID").getString().equals(v)) {
					ProductCategory sess = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(ProductCategory.class);

					VariantHolder valueHolder = new VariantHolder();
					valueHolder.value = new TransientRecordSet();
					VariantHolder errMsgHolder = new VariantHolder();
					if (sess.get(v, // key
							valueHolder, // valueHolder
							errMsgHolder)) { // errMsgHolder
						pendingProdCatRecord = ((RecordSet) valueHolder.value).getRecord(0);
					} else {
						throw new Exception((String) errMsgHolder.value);
					}
				}
				dataSet.setString("PROD_CAT_NAME", pendingProdCatRecord.getField("PROD_CAT_NAME").getString());
				// Cleared after the name is filled, so the next edit starts without a pending
				// category.
				pendingProdCatRecord = null;
			}
		}
	}

	private class MasterDataSetProdCatIdColumnCustomEditLister implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// A new ProductCategoryFrame serves as the category picker; the first selected record
			// is kept for the change listener.
			RecordSet r = new ProductCategoryFrame().select(ProductBOMFrame.this, false, false);
			if(r != null) {
				pendingProdCatRecord = r.getRecord(0);

				Variant v = new Variant(Variant.STRING);
				v.setString(pendingProdCatRecord.getField("PROD_CAT_ID").getString());
				return v;
			} else {
				return null;
			}
		}
	}
}
