package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StocktakeListFrame extends MasterDetailFrame {
  private JdbTextField searchField;
  private JLabel hintLabel;

  private StorageDataSet boxDataSet;
  private TdDataSet bxiDataSet;
  private JdbTable bxiTable;
  private JdbTable boxTable;
  private RecordSet boxLines = null;
  private Record boxRecord = null;
  private boolean detailSyncing = false;
  private Record blkSpecRecord = null;
  private Record bxiLocRecord = null;
  private Record boxLocRecord = null;

  private JCheckBox bxiAssisCheckBox;
  private JPanel bxiAssisPanel;
  private JCheckBox boxAssisCheckBox;
  private JPanel boxAssisPanel;

  private ConfirmAction confirmAction = new ConfirmAction();

  private class BoxAssisInputCheckItemListener implements ItemListener {
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event){
      boxAssisPanel.setVisible(boxAssisCheckBox.isSelected());
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
    	boxDataSet.deleteAllRows();
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws Exception {
    	// An empty box code clears the box-derived columns, so a row never keeps attributes of a
    	// previously entered box.
    	if(variant.getString().length() == 0) {
    		variant.setNull(1);
  			set.setAssignedNull("BXI_ENABLED");
  			set.setAssignedNull("PROD_CLS_ID");
  			set.setAssignedNull("COLOR_ID");
  			set.setAssignedNull("SAT_ID");
  			set.setAssignedNull("EGN_STR");
    	}
    	else {
    		try {
    			Box box = (Box)new RMIProxy(Consumer.getDefaultConsumer().getSession())
    				.newStub(Box.class);
          VariantHolder out = new VariantHolder();

          // The stub fills slot 0 with the box header and slot 1 with its lines; slot 2 stays null
          // and is not read here.
          out.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            null
          };
          VariantHolder errMsg = new VariantHolder();

      		if(
        		box
            	.get(
              	variant.getString(),
              	out,
              	errMsg)) {
              // Only the first header record is used; boxLines is kept for later filling of the
              // detail rows.
              boxRecord = ((RecordSet[])out.value)[0].getRecord(0);
              boxLines  = ((RecordSet[])out.value)[1];

              // Assorted-boxed stocktakes accept only boxes with BXI_ENABLED set; any other box is
              // rejected with a message naming the box code.
              if(
                masterDataSet
                	.getString("STK_FORM")
                	.equals(
                  	StockForm.ASSORTED_BOXED)&&
                !BoolStr.getBoolean(
                  boxRecord
                    .getField("BXI_ENABLED")
                    .toString()))
                throw
                  new Exception(
                  MessageFormat
                    .format(
                    DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                      new Object[] {
                        DataModel.getDefault().getCaption("BOX"),
                        variant.getString(),
                        DataModel.getDefault().getCaption("ASSORTED_BOX")
                      }));

              set.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());
              set.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
              set.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
              // SAT_ID is optional on a box, so a null value leaves the row's SAT_ID unchanged
              // instead of overwriting it.
              if(!boxRecord.getField("SAT_ID").isNull())
                set.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
              set.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
        		return;
      		}

          // A false return from the stub with no exception means lookup failed; errMsg carries the
          // server text.
          throw new RemoteException((String)errMsg.value);
      	}
      	finally {
	    		// Runs on success and on failure: boxRecord is kept only when the current row is
	    		// an assorted (BXI-enabled) box, otherwise it is dropped so later steps cannot
	    		// reuse a plain or rejected box.
	    		if(!BoolStr.getBoolean(set.getString("BXI_ENABLED")))
	    			boxRecord = null;
    		}
    	}
    }
  }

  private class BoxDataSetEditListener extends EditAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.EditListener#deleting(com.borland.dx.dataset.DataSet)
     */
    public void deleting(DataSet set) throws Exception {
    	// Rows without a box code added no box-derived lines, so deleting them has nothing to take
    	// back.
    	if(set.getString("BOX_CODE").length() > 0) {
				// Box-derived rows are matched on location as well as product keys, so the same
				// box at another location is untouched.
				String[] lnkBxiNames = {"LOC_ID", "LOC_NUM"};
				Object[] lnkBxiValues = {set.getBigDecimal("LOC_ID"), set.getString("LOC_NUM")};
				String[] srcDtlNames = {"QTY"};
		  	String[] fillInDtlNames = {"BOX"};
		  	// clear=true removes, rather than adds, the quantities this box contributed to the
		  	// linked tables.
		  	boolean clear = true;
	  		// Assorted-item rows exist only for BXI-enabled boxes, so they are cleared only in
	  		// that case; detail quantities are always cleared.
	  		if(BoolStr.getBoolean(set.getString("BXI_ENABLED")))
	  			BoxHelper.fillInBxi(
	  				set.getString("BOX_CODE"),
	  				clear,
	  				bxiDataSet,
	  				"BOX",
	  				new String[] {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"},
	  				lnkBxiNames,
	  				lnkBxiValues,
	  				null,
	  				fillInDtlNames);

	    	BoxHelper.fillInDetail(
	    		set.getString("BOX_CODE"),
	    		clear,
	    		detailDataSet,
	    		"QTY", 
	    		new String[] {"PROD_ID", "LOC_ID"},
	    		lnkBxiNames,
	    		lnkBxiValues,
	    		null,
	    		srcDtlNames);
    	}
    }
  }

  private class BoxDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws Exception{
      if(variant.getString().length() == 0) {
        variant.setNull(1);
        set.setAssignedNull("LOC_ID");
      }
      else {
      	// boxLocRecord may already hold the record picked in the location dialog; the server
      	// lookup is skipped when its LOC_NUM matches the typed value.
      	if(
      		boxLocRecord == null ||
      		!boxLocRecord.getField("LOC_NUM").getString().equals(variant.getString())) {
	      	Location location = (Location)
	          new RMIProxy(Consumer.getDefaultConsumer().getSession())
	          .newStub(Location.class);
	        VariantHolder out = new VariantHolder();

	        out.value = new TransientRecordSet();
	        VariantHolder errMsg = new VariantHolder();
          try {
		        if(
		          location
		            .get(
		              masterDataSet.getBigDecimal("WAREH_ID"),
		              variant.getString(),
		              out,
		              errMsg))
		          boxLocRecord = ((RecordSet)out.value).getRecord(0);
		        else
		          throw new Exception((String)errMsg.value);
          }
          catch(Exception e) {
          	// Error code 1004 ties the failure to this column and table so the message is shown at
          	// the offending cell.
          	throw new DataAwareException(
				    	1004, e.getMessage(), column, boxTable);
          }
      	}

        set.setBigDecimal("LOC_ID", boxLocRecord.getField("LOC_ID").getNumber());
        // The cached location is dropped after each use so a later, different entry always
        // triggers a fresh lookup.
        boxLocRecord = null;
      }
    }
  }

  private class BoxDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column) {
      RecordSet result =
        LocationSelectDialog.select(
          StocktakeListFrame.this,
          masterDataSet.getBigDecimal("WAREH_ID"),
          null,
          false,
          false);
      if(result != null) {
        // Caching the picked record lets the following validate skip a second server lookup for
        // the same LOC_NUM.
        boxLocRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(boxLocRecord.getField("LOC_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
      // Selected view rows are converted to internal row ids before deleting, because each delete
      // shifts view positions; deleting by view index would hit the wrong rows.
      if(boxTable.getSelectedRowCount()>1){
        long internalRow;
        long[] internalRows;
        int[] selectedRows = boxTable.getSelectedRows();
        internalRows = new long[selectedRows.length];
        for(int i = 0; i < selectedRows.length; i++){
          // goToRow moves the cursor, so after this loop the current row is the last selected one.
          boxDataSet.goToRow(selectedRows[i]);
          internalRows[i] = boxDataSet.getInternalRow();
        }
        for(long i : internalRows){
          internalRow = i;
          boxDataSet.goToInternalRow(internalRow);
          boxDataSet.deleteRow();
        }
      }
      else
      	boxDataSet.deleteRow();
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/addDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
    	try{
    		// insertRow(false) inserts after the current row rather than before it.
    		boxDataSet.insertRow(false);
    	}catch(DataSetException e){
    		// Insert failures go to registered dataset exception listeners for display; with none
    		// registered the exception is rethrown.
    		if(DataSetException.getExceptionListeners() != null){
    			DataSetException.getExceptionListeners().dispatch
    				(new ExceptionEvent( boxDataSet,boxTable,e));
    		}else
    			throw e;
    	}
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event){
      bxiAssisPanel.setVisible(bxiAssisCheckBox.isSelected());
      // The assist panel is refreshed only when it becomes visible, avoiding work while it is
      // hidden.
      if(bxiAssisPanel.isVisible())
        refreshBxiAssisPanel();
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/clearDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
    	bxiDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){

      RecordSet result =
        SpecInProductSelectDialog.select(
          StocktakeListFrame.this,
          set.getBigDecimal("PROD_CLS_ID"),
          false);

      if(result != null) {
        // Stored so a later step can use the full spec record, not just the SPEC_NUM shown in the
        // cell.
        blkSpecRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant
          .setString(
            result
              .getRecord(0)
              .getField("SPEC_NUM")
              .getString());
        return variant;
      }

      return null;
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column){
    	// Reuses the detail table's COLOR_CODE editor so both tables pick colours the same way; it
    	// must be set on detailDataSet before this runs.
    	return
    		detailDataSet
    			.getColumn("COLOR_CODE")
    			.getColumnCustomEditListener()
						.customEdit(
		          set,
		          column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws DataSetException, Exception {
      // Validation is delegated to the detail column's listener so both tables apply one rule;
      // that listener must exist or this throws.
      detailDataSet
    		.getColumn("COLOR_ID")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column){
      return detailDataSet
    		.getColumn("EDITION")
    		.getColumnCustomEditListener()
      	.customEdit(
        	set,
        	column);
    }
  }

  private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
      if(variant.getString().length() == 0) {
        variant.setNull(1);
				set.setAssignedNull("LOC_ID");
      }
      else {
      	// Same cache check as in the box table, but with bxiLocRecord so the two tables' picks do
      	// not mix.
      	if(
      		bxiLocRecord == null ||
      		!bxiLocRecord.getField("LOC_NUM").getString().equals(variant.getString())) {
	      	Location location = (Location)
	          new RMIProxy(
	            Consumer.getDefaultConsumer().getSession())
	          .newStub(Location.class);

	        VariantHolder out = new VariantHolder();
	        out.value = new TransientRecordSet();
	        VariantHolder errMsg = new VariantHolder();
          try {
		        if(
		          location
		            .get(
		              masterDataSet.getBigDecimal("WAREH_ID"),
		              variant.getString(),
		              out,
		              errMsg))
		          bxiLocRecord =
		            ((RecordSet)out.value).getRecord(0);
		        else
		          throw new Exception((String)errMsg.value);
          }
          catch(Exception e) {
          	throw new DataAwareException(
				    	1004,
	            e.getMessage(),
					  column,
					  bxiTable);
          }
      	}

				set.setBigDecimal("LOC_ID", bxiLocRecord.getField("LOC_ID").getNumber());
        // Cleared after use so a stale pick cannot match a later entry by accident.
        bxiLocRecord = null;
      }
    }
  }

  private class BxiDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){
      RecordSet result =
        LocationSelectDialog
          .select(
            StocktakeListFrame.this,
            masterDataSet.getBigDecimal("WAREH_ID"),
            null,
            false,
            false);

      if(result != null) {
        bxiLocRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant
          .setString(
	         	bxiLocRecord
              .getField("LOC_NUM")
              .getString());
        return variant;
      }

      return null;
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
      detailDataSet
      	.getColumn("PROD_CLS_CODE")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(
     *  com.borland.dx.dataset.DataSet,
     *  com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){
      return
        detailDataSet
          .getColumn("PROD_CLS_CODE")
    			.getColumnCustomEditListener()
      		.customEdit(
        		set,
        		column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
    	// While detail rows are being synced into this table, product-code validation is skipped
    	// so the sync does not re-run lookups or loop back.
    	if(detailSyncing) return;
    	
      detailDataSet
      	.getColumn("PROD_CODE")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ){
      // Quantities are rounded half-up to the row's QTY_DIGIT decimals, for example 2.345 with
      // QTY_DIGIT 2 becomes 2.35; null is left as is.
      if(!variant.isNull())
        variant.setBigDecimal(
          variant
            .getBigDecimal()
            .setScale(
              set
                .getBigDecimal("QTY_DIGIT")
                .intValue(),
              BigDecimal.ROUND_HALF_UP));
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
      // Same two-pass delete as for boxes: collect internal row ids first, then delete by id.
      if(bxiTable.getSelectedRowCount()>1){
        long internalRow;
        long[] internalRows;
        int[] selectedRows = bxiTable.getSelectedRows();
        internalRows = new long[selectedRows.length];
        for(int i = 0; i < selectedRows.length; i++){
          bxiDataSet.goToRow(selectedRows[i]);
          internalRows[i] = bxiDataSet.getInternalRow();
        }
        for(long i : internalRows){
          internalRow = i;
          bxiDataSet.goToInternalRow(internalRow);
          bxiDataSet.deleteRow();
        }
      }
      else
      	bxiDataSet.deleteRow();
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/addDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
    	try{
    		bxiDataSet.insertRow(false);
    	}catch(DataSetException e){
    		if(DataSetException.getExceptionListeners() != null){
    			DataSetException.getExceptionListeners().dispatch
    				(new ExceptionEvent( bxiDataSet,bxiTable,e));
    		}else
    			throw e;
    	}
    }
  }

}
