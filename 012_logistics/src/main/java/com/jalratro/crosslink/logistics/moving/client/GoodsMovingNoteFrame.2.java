package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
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
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingNoteFrame extends MasterDetailFrame {
    private JLabel gmaNumLabel;
    private ProductInputPanel productInputPanel;
    private LocationInputPanel fromLocationPanel;
    private LocationInputPanel toLocationPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JLabel infoLabel;
    private JdbTable bxiTable;
    private JdbTable boxTable;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet boxDataSet;
    private TdDataSet bxiDataSet;
    private Record currentProductRecord = null;
    private Record currentBxiRecord = null;
    private BoxInputPanel boxInputPanel;
    private LocationInputPanel allocLocationPanel;
    private JPanel subPanel;
    private LocationInputPanel bxiFromLocInputPanel;
    private LocationInputPanel bxiToLocInputPanel;

    //Construct the frame
    public GoodsMovingNoteFrame() {
      setBounds(0, 0, 800, 660);
        
        try {
            initComponents();
   } catch (Exception exception) {
      exception.printStackTrace();
   }
   // pack runs after initComponents and overrides the size set by setBounds.
   pack();
        
   // The focus chain runs from the from-location to the to-location and then to product entry,
   // which matches the order the listeners require.
   fromLocationPanel.setNextComponent(toLocationPanel);
   toLocationPanel.setNextComponent(productInputPanel);
   bxiFromLocInputPanel.setNextComponent(bxiToLocInputPanel);
   bxiToLocInputPanel.setNextComponent(productBxiInputPanel);
   allocLocationPanel.setNextComponent(boxInputPanel);
   
   UIHelper.enableHyperlink(gmaNumLabel, true);
   productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet,
     null, null,
     new ProductInputPanel.QuantityRowFilterable() {
         
     public boolean match(int rowIndex) {
         
       // Until both locations are chosen, no detail row counts toward the loaded quantity.
       if (fromLocationPanel.getLocationData() == null || toLocationPanel.getLocationData() == null)
       {
           return false;
       }
         
       BigDecimal fromLocId = fromLocationPanel.getLocationData().getField("LOC_ID").getNumber();
       Variant var1 = new Variant();
       detailDataSet.getVariant("FROM_LOC_ID", rowIndex, var1);
       
       BigDecimal toLocId = toLocationPanel.getLocationData().getField("LOC_ID").getNumber();
       Variant var2 = new Variant();
       detailDataSet.getVariant("TO_LOC_ID", rowIndex, var2);
       // Rows are matched on location IDs, while the input listener keys rows by location numbers.
       // Both refer to the same chosen locations. A row whose FROM_LOC_ID or TO_LOC_ID is
       // unassigned may yield a null BigDecimal here.
       if (var1.getBigDecimal().compareTo(fromLocId) == 0
               && var2.getBigDecimal().compareTo(toLocId) == 0)
       {
           return true;
       }
       
       return false;
     }}
   );
        
  productInputPanel.listener = new ProductInputListener() {
   public void input(RecordSet records) {
       // Input is ignored while the table is read-only, for example when the note is not being
       // edited.
       if (!detailTable.isEditable()) {
         return;
       }
       String fromLocNum = null;
       String toLocNum = null;
       
       // Both locations are required before any product can be added, because every detail row is
       // keyed by them.
       if (fromLocationPanel.getLocationData() == null || toLocationPanel.getLocationData() == null)
       {
         JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
           MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                   DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
           GoodsMovingNoteFrame.this.getTitle(), 0);
         return;
       }
       
       fromLocNum = fromLocationPanel.getLocationData().getField("LOC_NUM").getString();
       toLocNum = toLocationPanel.getLocationData().getField("LOC_NUM").getString();
       
       // The cell editor is stopped first so that the value being typed reaches the data set
       // before post runs.
       if (detailTable.isEditing()) {
         detailTable.getCellEditor().stopCellEditing();
       }
       // Any pending edit is committed before the table is searched and modified, so a half-typed
       // cell neither blocks insertRow nor is lost by it.
       detailTable.getDataSet().post();
 
       DataRow dr = new DataRow(detailDataSet, new String[] {"PROD_CODE", "FROM_LOC_NUM", "TO_LOC_NUM"});
 
       boolean accumulative = productInputPanel.isAccumulative();
       boolean overwrite = productInputPanel.isOverwrite();
       for (int i = 0; i < records.recordCount(); i++) {
         currentProductRecord = records.getRecord(i);
         String prodCode = records.getRecord(i).getField("PROD_CODE").getString();
         BigDecimal qty = records.getRecord(i).getField("QTY").getNumber();
 
         boolean found = false;
         dr.setString("PROD_CODE", prodCode);
	 dr.setString("FROM_LOC_NUM", fromLocNum);
         dr.setString("TO_LOC_NUM", toLocNum);

         // The locate key is product code plus both location numbers, so the same product moved
         // between a different pair of locations becomes a separate detail row rather than being
         // merged.
         if (detailDataSet.locate(dr, 32)) {
           if (accumulative || overwrite) {
             found = true;
             detailDataSet.editRow();
             // In accumulative mode the scanned quantity is added to the existing ACT_QTY, for
             // example 3 on the row plus 2 scanned gives 5. In overwrite mode the row is set to 2.
             // If both flags are set, accumulative wins.
             detailDataSet.setBigDecimal("ACT_QTY", accumulative ? detailDataSet.getBigDecimal("ACT_QTY").add(qty) : qty);
             detailDataSet.post();
             
             // The input record is cleared after merging into an existing row. It is kept only
             // while a new row is being inserted, where currentProductRecord is set again.
             currentProductRecord = null;
             // Repositioning on the current row keeps the cursor on the merged row after the post.
             detailDataSet.goToRow(detailDataSet.getRow());
           }
           else {
             // When neither accumulative nor overwrite is set, a duplicate product aborts the
             // whole batch here. Records processed earlier in the loop stay posted, and later ones
             // are never reached.
             throw new DataSetException(
               MessageFormat.format(DataModel.getDefault().getSentence(
               "MSG_OBJECT_HAS_EXISTED"), DataModel
               .getDefault().getCaption("PRODUCT.PROD_CODE"),
               prodCode));
           }
         }
 
         if (!found) {
           detailDataSet.insertRow(false);
           currentProductRecord = records.getRecord(i);
           detailDataSet.setString("PROD_CODE", prodCode);
           detailDataSet.setString("FROM_LOC_NUM", fromLocNum);
           detailDataSet.setString("TO_LOC_NUM", toLocNum);
           detailDataSet.setBigDecimal("ACT_QTY", qty);
           detailDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
           detailDataSet.post();
         }
       }
     }
   };
    
   productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
    null,
    null,
    null,
    null,
    null,
    new ProductBxiInputPanel.QuantityRowFilterable() {
    public boolean match(int rowIndex) {
           
     // This is the box-item counterpart of the detail filter. It matches only rows whose from and
     // to location IDs equal the chosen pair.
     if (bxiFromLocInputPanel.getLocationData() == null || bxiToLocInputPanel.getLocationData() == null)
    {
           return false;
    }
           
     BigDecimal fromLocId = bxiFromLocInputPanel.getLocationData().getField("LOC_ID").getNumber();
     Variant var1 = new Variant();
     bxiDataSet.getVariant("FROM_LOC_ID", rowIndex, var1);
     
     BigDecimal toLocId = bxiToLocInputPanel.getLocationData().getField("LOC_ID").getNumber();
     Variant var2 = new Variant();
     bxiDataSet.getVariant("TO_LOC_ID", rowIndex, var2);

     if (var1.getBigDecimal().compareTo(fromLocId) == 0
                    && var2.getBigDecimal().compareTo(toLocId) == 0) {
    		return true;
    	}
      		return false;
    	}
    });
    
      productBxiInputPanel.listener = new ProductBxiInputListener() {
    	
        	public void input(RecordSet records) {
    		
            	if (!bxiTable.isEditable()) {
    			return;
    		} 
    		
    		String fromLocNum = null;
    		String toLocNum = null;

    		// Box-item rows need both locations for the same reason as product rows.
    		if (bxiFromLocInputPanel.getLocationData() == null || bxiToLocInputPanel.getLocationData() == null) {
    			JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
    					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                                DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
    					GoodsMovingNoteFrame.this.getTitle(), 0);
    			return;
    		}

    		fromLocNum = bxiFromLocInputPanel.getLocationData().getField("LOC_NUM").getString();
    		toLocNum = bxiToLocInputPanel.getLocationData().getField("LOC_NUM").getString();

    		bxiDataSet.post();
    		DataRow dr = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR", "FROM_LOC_NUM", 
                                                            "TO_LOC_NUM" });

    		boolean accumulative = productBxiInputPanel.isAccumulative();
    		boolean overwrite = productBxiInputPanel.isOverwrite();

    		for (int i = 0; i < records.recordCount(); i++) {

    			currentBxiRecord = records.getRecord(i);

    			String prodClsCode = records.getRecord(i).getField("PROD_CLS_CODE").getString();
    			String color = records.getRecord(i).getField("COLOR_CODE").getString();
                        String edition = records.getRecord(i).getField("EDITION").getString();
    			String egnStr = records.getRecord(i).getField("EGN_STR").getString();
    			String satNum = records.getRecord(i).getField("SAT_NUM").getString();
    			String blkSpecNum = records.getRecord(i).getField("BLK_SPEC_NUM").getString();
    			BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
    			boolean found = false;

    			dr.setString("PROD_CLS_CODE", prodClsCode);
                        dr.setString("EDITION", edition);
    			dr.setString("COLOR_CODE", color);
    			dr.setString("EGN_STR", egnStr);
                        dr.setString("FROM_LOC_NUM", fromLocNum);
                        dr.setString("TO_LOC_NUM", toLocNum);

    			// The box-item key is product class, color, edition, eigen string and both
    			// locations. SAT_NUM and BLK_SPEC_NUM are not part of it, so rows that differ only
    			// in those merge together.
    			if (bxiDataSet.locate(dr, 32)) {

    				if (accumulative || overwrite) {
    					found = true;
    					bxiDataSet.editRow();
    					// ACT_BOX follows the same rule as ACT_QTY: accumulative adds the boxes,
    					// overwrite replaces them, and accumulative wins if both are set.
    					bxiDataSet.setBigDecimal("ACT_BOX",
    							accumulative ? bxiDataSet.getBigDecimal("ACT_BOX").add(box) : box);
    					bxiDataSet.post();

    					bxiDataSet.goToRow(bxiDataSet.getRow());
    				} else {
    					// A duplicate with neither mode set throws here, and the earlier records
    					// of the batch remain posted.
    					throw new DataSetException(MessageFormat
    							.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
    									DataModel.getDefault().getCaption("BXI"),
    									prodClsCode + color + edition + egnStr));
    				}
    			}

    			if (!found) {
    				// the new row is inserted through the underlying storage and filled through the detail view
    				bxiDataSet2.insertRow(false);
    				bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                                bxiDataSet.setString("COLOR_CODE", color);
                                bxiDataSet.setString("EDITION", edition);
                                bxiDataSet.setString("EGN_STR", egnStr);
                                        
                                // A SAT_NUM takes precedence over BLK_SPEC_NUM. Only when both are
                                // empty is the row filled from the eigen string via SpecHelper.
                                // Both values are read as strings and must not be null here.
                                if (satNum.length() > 0) {
                                    bxiDataSet.setString("SAT_NUM", satNum);
                                } else if (blkSpecNum.length() > 0) {
                                    bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                                } else {
                                    SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                                }
                                        
                                bxiDataSet.setString("FROM_LOC_NUM", fromLocNum);
                                bxiDataSet.setString("TO_LOC_NUM", toLocNum);
    				bxiDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
    				bxiDataSet.setBigDecimal("ACT_BOX", box);
    				bxiDataSet.post();
    			}
    		}
    	}
    };

        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet records) {
                if (!boxTable.isEditable()) {
    			return;
                } 
    		String toLocNum = null;
 
                // Only the target location is needed for box allocation rows.
                if (allocLocationPanel.getLocationData() == null) {
    			JOptionPane.showMessageDialog(GoodsMovingNoteFrame.this,
                                    MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                                    DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
    				GoodsMovingNoteFrame.this.getTitle(), 0);
                    return;
                }
 
                toLocNum = allocLocationPanel.getLocationData().getField("LOC_NUM").getString();

                boxDataSet.post();
                for (int i = 0; i < records.recordCount(); i++) { 
                    String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
                    // Box input never checks for duplicates. Each scanned box always appends a new
                    // row carrying the single allocation location.
                    boxDataSet.insertRow(false);

                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("ALLOC_BOX", box);
                    boxDataSet.setString("TO_LOC_NUM", toLocNum);
                    boxDataSet.post(); 
              } 
    	}  }; 
   }

    @Override
    protected void afterRefresh() {
        super.afterRefresh();
        
        // Location pickers are limited to the note's warehouse. With an empty master or no
        // warehouse, they keep their previous warehouse.
        if (!masterDataSet.isEmpty() && !masterDataSet.isNull("WAREH_ID")) {
           BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
           fromLocationPanel.setWarehouseId(warehId);
           toLocationPanel.setWarehouseId(warehId);
           bxiFromLocInputPanel.setWarehouseId(warehId);
           bxiToLocInputPanel.setWarehouseId(warehId);
           allocLocationPanel.setWarehouseId(warehId);
        }
    }            

     protected void prepareConditions() { 
         ConditionItemsHelper.bindPicker(this.conditionItems, 
                 new String[]{"WAREH_NUM", "MOVER_NUM", "OPR_NUM", "EXTR_NUM"}, 
                 new ConditionValuePickable() {
                // Each picker returns a single number string for one selection and a String array
                // for several. Cancelling leaves value untouched and returns false.
                @Override public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
                     RecordSet selected = null;
                     Object result = null;
                     if (conditionItem.name.equals("WAREH_NUM")) {
                         // Warehouses are picked among units of kind "WH" for the current owner,
                         // movers among personnel of kind "EM", and operators or extra persons
                         // among kind "US".
                         if ((selected = SysOwnerUnitSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
                             if (selected.recordCount() > 1) { 
                                 result = new String[selected.recordCount()];
                                 for (int i = 0; i < selected.recordCount(); i++) { 
                                     ((String[]) result)[i] = selected.
                                             getRecord(i).getField("UNIT_NUM").getString(); 
                                     }                             
                                 } else {
                                 // This branch assumes the dialog returns at least one record
                                 // whenever it returns a non-null set.
                                 result = selected.getRecord(0).getField("UNIT_NUM").getString();
                             } 
                         }
                  
                     } else{
                        if (conditionItem.name.equals("MOVER_NUM")) {
                            if ((selected = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, true, true)) != null) {
                                if (selected.recordCount() > 1) { 
                                    result = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) { 
                                        ((String[]) result)[i] = selected.
                                                getRecord(i).getField("PRSNL_NUM").getString(); 
                                        }                             
                                    } else {
                                    result = selected.getRecord(0).getField("PRSNL_NUM").getString();
                                } 
                            }

                      } else{
                               if (conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("EXTR_NUM")) {
                            if ((selected = SysOwnerPersonnelSelectDialog.select(GoodsMovingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null) {
                                if (selected.recordCount() > 1) { 
                                    result = new String[selected.recordCount()];
                                    for (int i = 0; i < selected.recordCount(); i++) { 
                                        ((String[]) result)[i] = selected.
                                                getRecord(i).getField("PRSNL_NUM").getString(); 
                                        }                             
                                    } else {
                                    result = selected.getRecord(0).getField("PRSNL_NUM").getString();
                                } 
                            }
                      }             
                     }
                     }
                     if (result != null) {
                         value.value = result;
                     }  
                     return result != null;   
 }
             }); 
     } 

}
