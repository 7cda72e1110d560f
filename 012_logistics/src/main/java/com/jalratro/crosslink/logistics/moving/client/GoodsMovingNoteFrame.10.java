package com.jalratro.crosslink.logistics.moving.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class GoodsMovingNoteFrame
    extends MasterDetailFrame {

  private JLabel statusLabel;
  private JCheckBox autoCheckBox;
  private TdDataSet boxDetailDataSet;

  private Record currentProductRecord = null;
  private Record currentBxiRecord = null;
  private Record fromLocRecord = null;
  private Record toLocRecord = null;
  private Record boxRecord = null;
  private boolean boxFilling = false;

  private String caption;

  /**
   * Toggles the detail table between the spread view and the plain detail data set, after first
   * posting the pending detail edit.
   */
  private class DetailSpreadedCheckActionListener
	  implements ActionListener {

	public void actionPerformed(ActionEvent actionEvent) {
	  try {
		detailTable.getDataSet().post();
	  }
	  catch (DataSetException e) {
		// If posting the current detail row fails, the checkbox is flipped back so it still
		// matches the view that stays shown.
		autoCheckBox.setSelected(!autoCheckBox.isSelected());
		if (DataSetException.getExceptionListeners() != null) {
		  DataSetException.getExceptionListeners().
			  dispatch(new ExceptionEvent(detailDataSet, detailTable, e));
		}
		else {
		  // With no exception listeners registered the error propagates to the caller, and the
		  // view is not switched.
		  throw e;
		}
		return;
	  }
	  // Switch the detail table between the spread (TD) view and the plain detail view
	  if (autoCheckBox.isSelected()) {
		boxDetailDataSet.setDataSet(detailDataSet);
		detailTable.setDataSet(boxDetailDataSet);
		// Registering the TD data set under the detail data set keeps the frame's mapping in step
		// with the table's current data set. Removing it in the other branch undoes that.
		detailTdDataSets.put(detailDataSet, boxDetailDataSet);
	  }
	  else {
		boxDetailDataSet.setDataSet(null);
		detailTable.setDataSet(detailDataSet);
		detailTdDataSets.remove(detailDataSet);
	  }
	  // Moving to the same row again refreshes the now-bound data set's position and notifies
	  // navigation listeners.
	  detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
	  showDetailStatus();
	}
  }

  /**
   * Locks or unlocks the key columns of each detail row as the cursor moves, depending on
   * ALLOC_QTY.
   */
  private class DetailDataSetNavigationListener
	  implements NavigationListener {
	public void navigated(NavigationEvent event) {
	  // Once a quantity has been allocated to a row, its product and location columns become
	  // read-only, and the row can no longer be deleted or cleared.
	  if (detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
		detailDataSet.getColumn("PROD_ID").setEditable(false);
		detailDataSet.getColumn("PROD_CODE").setEditable(false);
		detailDataSet.getColumn("PROD_CLS_CODE").setEditable(false);
		detailDataSet.getColumn("COLOR_CODE").setEditable(false);
		detailDataSet.getColumn("FROM_LOC_NUM").setEditable(false);
		detailDataSet.getColumn("TO_LOC_NUM").setEditable(false);
		detailDeleteButton.setEnabled(false);
		detailClearButton.setEnabled(false);
	  }
	  else {
		detailDataSet.getColumn("PROD_ID").setEditable(true);
		detailDataSet.getColumn("PROD_CODE").setEditable(true);
		detailDataSet.getColumn("PROD_CLS_CODE").setEditable(true);
		detailDataSet.getColumn("COLOR_CODE").setEditable(true);
		detailDataSet.getColumn("FROM_LOC_NUM").setEditable(true);
		detailDataSet.getColumn("TO_LOC_NUM").setEditable(true);
	  }
	}
  }

  /**
   * Opens the product dialog and keeps the chosen record so the following validation can skip the
   * server lookup.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener
	  implements ColumnCustomEditListener {

	public Variant customEdit(DataSet dataSet, Column column) {
	  RecordSet recordSet = null;
	  if ( (recordSet = ProductSelectDialog.select(
		  GoodsMovingNoteFrame.this, null, false, false)) != null) {
		currentProductRecord = recordSet.getRecord(0);

		Variant value = new Variant(Variant.STRING);
		value.setString(currentProductRecord.getField("PROD_CODE").getString());
		return value;
	  }
	  return null;
	}
  }

  /**
   * Opens the product class dialog and keeps the chosen record for the class code validation.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
	  implements ColumnCustomEditListener {

	public Variant customEdit(DataSet dataSet, Column column) {
	  RecordSet recordSet = null;
	  if ( (recordSet = ProductClassSelectDialog.select(
		  GoodsMovingNoteFrame.this, null, false, false)) != null) {
		currentBxiRecord = recordSet.getRecord(0);

		Variant value = new Variant(Variant.STRING);
		value.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
		return value;
	  }
	  return null;
	}
  }

  /**
   * Fills the product-derived columns from a picked or looked-up product when PROD_CODE changes.
   */
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * @param dataSet DataSet
     * @param column Column
     * @param newValue Variant
     * @throws Exception
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      String code = newValue.getString();
      // An empty product code clears every column derived from the product, including the extended
      // class columns.
      if (code.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(caption,
            (StorageDataSet)dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else if(!boxFilling){
        // A record picked in the product dialog is used as is. Only a typed code goes to the
        // server, and the returned code is written back into newValue so the cell shows its stored
        // form.
        if (currentProductRecord == null) {
          VariantHolder outRecordSet = new VariantHolder();
          outRecordSet.value = new TransientRecordSet();
          VariantHolder errText = new VariantHolder();
          if (!ProductHelper.getByNumber(code, true, GoodsMovingNoteFrame.this,
                                         outRecordSet, errText)) {
            throw new Exception( (String) errText.value);
          }

          currentProductRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
          newValue.setString(currentProductRecord.getField("PROD_CODE").getString());
        }
        try {
          dataSet.setBigDecimal("PROD_ID",
                                currentProductRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                currentProductRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            currentProductRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            currentProductRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
        		  currentProductRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                    currentProductRecord.getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                caption, (StorageDataSet)dataSet,currentProductRecord);
          dataSet.setBigDecimal("COLOR_ID",
                                currentProductRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
                                currentProductRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            currentProductRecord.getField("EDITION").getString());
        }
        finally {
          // The picked or looked-up record is used for one validation only. Clearing it even on
          // failure makes the next typed code go through the server lookup again instead of
          // reusing a stale pick.
          currentProductRecord = null;
        }
      }
    }
  }


  /**
   * Fills class-derived columns when PROD_CLS_CODE is edited on its own.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
		extends ColumnChangeAdapter {

	/**
	 * @param dataSet DataSet
	 * @param column Column
	 * @param newValue Variant
	 * @throws Exception
	 */
	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	  // The class listener does nothing while a product record is pending, a box record is set, or
	  // the box is filling. In those cases the product code listener has already written the class
	  // columns, and running this would overwrite them.
	  if (currentProductRecord == null && boxRecord == null && !boxFilling) {
		String code = newValue.getString();
		// An empty class code clears the columns derived from the class but leaves PROD_CODE and
		// SPEC_ID untouched.
		if (code.length() == 0) {
		  dataSet.setAssignedNull("PROD_CLS_ID");
		  dataSet.setAssignedNull("PROD_NAME");
		  dataSet.setAssignedNull("SPEC_GRP_ID");
		  dataSet.setAssignedNull("QTY_DIGIT");
		  DocProductClassColumnsExtender.clearExtendedColumnValues(caption,
			  (StorageDataSet)dataSet);
		  dataSet.setAssignedNull("COLOR_ID");
		  dataSet.setAssignedNull("EDITION");
		}
		else {
		  if (currentBxiRecord == null) {
			VariantHolder outRecordSet = new VariantHolder();
			// The class lookup expects an array of two record sets. Only the first is prepared and
			// read here.
			Object[] recordSets = new TransientRecordSet[2];
			recordSets[0] = new TransientRecordSet();
			outRecordSet.value = recordSets;
			VariantHolder errText = new VariantHolder();
			if (!ProductClassHelper.get(code, true, GoodsMovingNoteFrame.this,
										outRecordSet, errText)) {
			  throw new Exception( (String) errText.value);
			}
			// The first record of the first result set supplies the class values. The returned
			// code replaces the typed one.
			currentBxiRecord = ( (RecordSet[]) outRecordSet.value)[0].getRecord(0);
			newValue.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
		  }
		  try {
			dataSet.setBigDecimal("PROD_CLS_ID",
								  currentBxiRecord.getField("PROD_CLS_ID").getNumber());
			dataSet.setString("PROD_NAME",
							  currentBxiRecord.getField("PROD_NAME").getString());
			dataSet.setString("SPEC_GRP_ID",
							  currentBxiRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
            		currentBxiRecord.getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                              caption, (StorageDataSet)dataSet,currentBxiRecord);
			BigDecimal colorId=null;
			String edition=null;
			// Colour is copied from the class only when the class is not multi-colour and has a
			// colour. Otherwise the row keeps its current COLOR_ID. Edition follows the same rule.
			if(!BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) && !currentBxiRecord.getField("COLOR_ID").isNull()) {
				colorId=currentBxiRecord.getField("COLOR_ID").getNumber();
			}
			if(!BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString()) && !currentBxiRecord.getField("EDITION").isNull()) {
				edition=currentBxiRecord.getField("EDITION").getString();
			}
			if(colorId!=null) dataSet.setBigDecimal("COLOR_ID",colorId);
			if(edition!=null) dataSet.setString("EDITION",edition);
		  }
		  finally {
			currentBxiRecord = null;
		  }
		}
	  }
	}
  }


  /**
   * Resolves the product code from class, colour, spec and edition entered in the spread view.
   */
  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow inputRow) {
      String clsCode = inputRow.getString("PROD_CLS_CODE");
      String specId = inputRow.getString("SPEC_NUM");
      // Without both a class code and a spec number no product can be resolved, so PROD_CODE is
      // cleared.
      if ( (clsCode.length() == 0) ||
          (specId.length() == 0)) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder outRecordSet = new VariantHolder();
        outRecordSet.value = new TransientRecordSet();
        VariantHolder errText = new VariantHolder();
        Object[] keys = new Object[4];
        keys[0] = inputRow.getString("PROD_CLS_CODE");
        keys[1] = inputRow.getString("COLOR_CODE");
        // The spec part of the product number key is passed with a leading '#', for example
        // SPEC_NUM "3" becomes "#3".
        keys[2] = '#' + inputRow.getString("SPEC_NUM");
        keys[3] = inputRow.getString("EDITION");

        try {
          if (!ProductHelper.getByNumber(keys, false, null, outRecordSet, errText)) {
            throw new Exception( (String) errText.value);
          }
          // The record is left in currentProductRecord so that setting PROD_CODE below finds it
          // pending. The PROD_CODE listener then uses it without a second lookup and clears it.
          currentProductRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE",currentProductRecord.getField("PROD_CODE").getString());
        }
        catch (Exception e) {
          // The listener interface declares no checked exception, so lookup failures are rethrown
          // as DataSetException carrying only the message.
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  private class ExecuteAction
	   extends AbstractAction {

	 ExecuteAction() {
	   super(DataModel.getDefault().getCaption("RUN"), null);
	 }

	 public void actionPerformed(ActionEvent event) {
	   runAction(executeAction);
	 }
   }
 private ExecuteAction executeAction = new ExecuteAction();

 /**
  * Resolves the source location number to its id within the master row's warehouse.
  */
 private class DetailDataSetFromLocNumColumnChangeListener
	 extends ColumnChangeAdapter {

   public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	 if (newValue.getString().length() == 0) {
	   // An empty location number is stored as an assigned null, and its id is cleared with it.
	   newValue.setNull(Variant.ASSIGNED_NULL);
	   dataSet.setAssignedNull("FROM_LOC_ID");
	   dataSet.setAssignedNull("FROM_LOC_NUM");
	 } else  {
		 // A location picked in the dialog is reused only while its number still equals the
		 // entered value. Any other number is looked up in the master row's warehouse.
		 if (fromLocRecord == null ||
			 !fromLocRecord.getField("LOC_NUM").getString().
			 equals(newValue.getString())) {

			 Location locSvrIntf = (Location) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				 newStub(Location.class);

			 VariantHolder outRecordSet = new VariantHolder();
			 outRecordSet.value = new TransientRecordSet();
			 VariantHolder errText = new VariantHolder();

			 try {
				 if (!locSvrIntf.get(
					 masterDataSet.getBigDecimal("WAREH_ID"),
					 newValue.getString(), outRecordSet, errText)) {
					 throw new Exception( (String) errText.value);
				 }

				 fromLocRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
	   } //try
	   catch (Exception e) {
		 // Lookup failures are reported as error 1004 against this column and the detail table, so
		 // the message is attached to the cell being edited.
		 throw new DataAwareException(
			 1004,
			 e.getMessage(), column, detailTable);
	   } //catch
	      } // if
		dataSet.setBigDecimal("FROM_LOC_ID",fromLocRecord.getField("LOC_ID").getNumber());
		dataSet.setString("FROM_LOC_NUM",fromLocRecord.getField("LOC_NUM").getString());
		// The picked location is used once. Clearing it forces a lookup the next time this column
		// is edited.
		fromLocRecord = null;
	   } // else
	 } // function
 } // class

 /**
  * Opens the location dialog for the master row's warehouse and keeps the chosen record for
  * validation.
  */
 private class DetailDataSetFromLocNumColumnCustomEditListener
	 implements ColumnCustomEditListener {
   public Variant customEdit(DataSet dataSet, Column column) {
	 RecordSet recordSet = null;
		if ( (recordSet = LocationSelectDialog.select(GoodsMovingNoteFrame.this,
			  masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
		  fromLocRecord = recordSet.getRecord(0);

		  Variant value = new Variant(Variant.STRING);
		  value.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
		  return value;
		}
		return null;
   }
 }

 private class DetailDataSetToLocNumColumnChangeListener
	 extends ColumnChangeAdapter {

   public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	 if (newValue.getString().length() == 0) {
	   newValue.setNull(Variant.ASSIGNED_NULL);
	   dataSet.setAssignedNull("TO_LOC_ID");
	   dataSet.setAssignedNull("TO_LOC_NUM");
	 } else  {
		 // Same rule as the source location: reuse the picked record only when its number matches,
		 // otherwise look it up in the master warehouse.
		 if (toLocRecord == null ||
			 !toLocRecord.getField("LOC_NUM").getString().
			 equals(newValue.getString())) {

			 Location locSvrIntf = (Location) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
				 newStub(Location.class);

			 VariantHolder outRecordSet = new VariantHolder();
			 outRecordSet.value = new TransientRecordSet();
			 VariantHolder errText = new VariantHolder();

			 try {
				 if (!locSvrIntf.get(
					 masterDataSet.getBigDecimal("WAREH_ID"),
					 newValue.getString(), outRecordSet, errText)) {
					 throw new Exception( (String) errText.value);
				 }

				 toLocRecord = ( (RecordSet) outRecordSet.value).getRecord(0);
	   } //try
	   catch (Exception e) {
		 throw new DataAwareException(
			 1004,
			 e.getMessage(), column, detailTable);
	   } //catch
	      } // if
		dataSet.setBigDecimal("TO_LOC_ID",toLocRecord.getField("LOC_ID").getNumber());
		dataSet.setString("TO_LOC_NUM",toLocRecord.getField("LOC_NUM").getString());
		// The destination record is used once and cleared for the next edit.
		toLocRecord = null;
	   } // else
	 } // function
 } // class

 /**
  * Opens the location dialog for the destination column and keeps the chosen record for
  * validation.
  */
 private class DetailDataSetToLocNumColumnCustomEditListener
	 implements ColumnCustomEditListener {
   public Variant customEdit(DataSet dataSet, Column column) {
	 RecordSet recordSet = null;
		if ( (recordSet = LocationSelectDialog.select(GoodsMovingNoteFrame.this,
			  masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
		  toLocRecord = recordSet.getRecord(0);

		  Variant value = new Variant(Variant.STRING);
		  value.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
		  return value;
		}
		return null;
   }
 }

}
