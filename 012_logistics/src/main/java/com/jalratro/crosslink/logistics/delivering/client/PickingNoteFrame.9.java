package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PickingNoteFrame extends MasterDetailFrame {

    private ConfirmAction confirmAction = new ConfirmAction();
    private CheckAction checkAction = new CheckAction();

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null /* icon */);
        }

        public void actionPerformed(ActionEvent event) {
            runPickingAction(confirmAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent event) {
            runPickingAction(checkAction);
        }

    }

    private JLabel infoLabel;
    private JPanel inputAssistPanel;
    private PssInfoPanel pssInfoPanel;

    private JCheckBox checkBoxUrgent,checkBoxHold,checkBoxFinal;
    
    private Record currentBxiRecord = null;
    //当前录入的颜色值
    private Record colorRecord = null;
    //当前录入的版本值
    private Record editionRecord = null;
    //当前录入的产品信息卡
    private Record recordPss = null;
    private Record locationRecord = null;
    private boolean allowNegative = false;

        
     
	private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent event) {
            // The scope event is not sent while the urgent box is checked.
            if (!checkBoxUrgent.isSelected()) {
                sendScopeEvent();
            }
            showDetailStatus();
        }
    }
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // The info panel follows the checkbox. When it becomes visible it is refreshed and
            // told the current scope.
            pssInfoPanel.setVisible(checkBoxFinal.isSelected());
            if (pssInfoPanel.isVisible()) {
                refreshAssistPanels();
                sendScopeEvent();
            }
        }
    }
    
    private Record assistRecord = null;

    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            inputAssistPanel.setVisible(checkBoxHold.isSelected());
            if (inputAssistPanel.isVisible()) {
                refreshAssistPanels();
            }
        }

    }
      private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
          public Variant customEdit(DataSet dataSet,Column column) {
              RecordSet recordSet = null;
              if(dataSet.isNull("PROD_CLS_ID")){
                  recordSet = ProductColorSelectDialog.select(PickingNoteFrame.this, null, false, false);
                  }
              else{
                  recordSet = ColorInProductSelectDialog.select(
                          PickingNoteFrame.this,
                          dataSet.getBigDecimal("PROD_CLS_ID"),
                          false);
              }
              if(recordSet != null){
                  colorRecord = recordSet.getRecord(0);
                  Variant variant = new Variant(Variant.STRING);
                  variant.setString(colorRecord.getField("COLOR_CODE").getString());
                  return variant;
              }
              return null;
          }
      }
      private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
          public void validate(DataSet dataSet, Column column, Variant newColorCode) throws
              RemoteException {
              // The lookup is skipped when a BXI or assist record is already being applied, or
              // when the new color code is null.
              if(assistRecord != null || currentBxiRecord != null || newColorCode.isNull()) {
                  return;
              }
              // colorRecord is set only when the color was picked in the dialog. A code typed by
              // hand is looked up here instead, and this lookup needs PROD_CLS_ID, so a missing
              // product raises a required-column error on PROD_CLS_CODE.
              if (colorRecord == null) {
                  Record record = null;
                  if(dataSet.isNull("PROD_CLS_ID"))
                      throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                  VariantHolder rsh = new VariantHolder();
                  VariantHolder mh = new VariantHolder();
                  boolean success = ProductColorHelper.get(
                      new Object[]{dataSet.getBigDecimal("PROD_CLS_ID"), newColorCode.getBigDecimal()},
                      rsh,
                      mh);
                  if (!success) {
                      throw new RuntimeException((String) mh.value);
                  }
                  record = ((RecordSet) rsh.value).getRecord(0);
                  colorRecord = record; //the colorRecord must not be null if the above execution can be success.
              }
              try {
                  if(dataSet.isNull("PROD_CLS_ID")){
                      dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
                      dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
                      dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
                      dataSet.setString("UID_ADOPTED",colorRecord.getField("UID_ADOPTED").getString());
                      dataSet.setString("SPEC_GRP_ID",colorRecord.getField("SPEC_GRP_ID").getString());
                      dataSet.setBigDecimal("QTY_DIGIT",colorRecord.getField("QTY_DIGIT").getNumber());
                  }
                  // EDITION is overwritten only when the product does not allow multiple editions,
                  // the color record carries a non-null edition, and that edition differs from the
                  // row's current value.
                  String edition = (! BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) && !colorRecord.getField("EDITION").isNull()
                          && !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")))? colorRecord.getField("EDITION").getString() : null;
                  if(edition != null) {
                      dataSet.setString("EDITION", edition);
                   }
              } finally {
                  // colorRecord is always cleared, even when a setter throws, so a dialog pick
                  // applies to only one validation.
                  colorRecord = null;
              }

          }
      }


     private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
         public Variant customEdit(DataSet dataSet,Column column) {
             RecordSet recordSet = null;
             // Editions can only be picked once a product is set.
             if(dataSet.isNull("PROD_CLS_ID"))
                  return null;
             else
                  recordSet = EditionInProductSelectDialog.select(
                          PickingNoteFrame.this,
                          dataSet.getBigDecimal("PROD_CLS_ID"),
                          false);
             if(recordSet != null){
                 editionRecord = recordSet.getRecord(0);
                 Variant variant = new Variant(Variant.STRING);
                 variant.setString(editionRecord.getField("EDITION").getString());
                 return variant;
             }
             return null;
         }
     }

     private class DetailDataSetActQtyColumnChangeListener extends ColumnChangeAdapter{
    	public void validate(DataSet dataSet, Column column,
                             Variant newValue) {
    		if(newValue.isNull()) {return;}
    		// A negative actual quantity is rejected unless allowNegative is set. A null value is
    		// accepted.
    		if(allowNegative==false && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
    			throw new DataSetException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                DataModel.getDefault().getCaption("PKN_DTL.ACT_QTY"),
                                0));

    		}
    	}
     }
     
     private class DetailDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,Variant newValue) {
			if (boxFilling == true) {
				return;
			}
			// Location lookups run only when the master note has LOC_ADOPTED set. Otherwise
			// LOC_NUM is left unchecked and LOC_ID is left unchanged.
			if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))==false) {
				return;
			}
			// An empty location number clears both the value and LOC_ID instead of looking it up.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("LOC_ID");
				return;
			}

			// If the dialog already chose a location whose LOC_NUM matches the typed value, that
			// record is reused. Otherwise the location is fetched by warehouse and number, and a
			// failed fetch is reported on this column as error 1004.
			if (locationRecord == null
					|| !locationRecord.getField("LOC_NUM").getString()
							.equals(newValue.getString())) {
				Location location = (Location) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
				VariantHolder rsh = new VariantHolder();
				rsh.value = new TransientRecordSet();
				VariantHolder mh = new VariantHolder();
				try {
					if (location.get(masterDataSet.getBigDecimal("WAREH_ID"),
							newValue.getString(), rsh, mh) == false) {
						throw new Exception((String) mh.value);
					} else {
						locationRecord = ((RecordSet) rsh.value).getRecord(0);
					}
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), column, detailTable);
				}
			}
			dataSet.setBigDecimal("LOC_ID", locationRecord
					.getField("LOC_ID").getNumber());
			// Cleared after use so the next entry is resolved again.
			locationRecord = null;
		}

	}

     private class DetailDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
         public Variant customEdit(DataSet dataSet,Column column) {
             RecordSet recordSet = null;
             recordSet = LocationSelectDialog.select(
                     PickingNoteFrame.this,
                     masterDataSet.getBigDecimal("WAREH_ID"),
                     null, false, false);

             if(recordSet != null){
                 locationRecord = recordSet.getRecord(0);
                 Variant variant = new Variant(Variant.STRING);
                 variant.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
                 return variant;
             }
             return null;
         }
     }

     private class DetailDataSetEditListener extends EditAdapter {
 		@Override
 		public void deleting(DataSet dataSet) {
 			// Skipped while a delete is already in progress, or while the detail set is marked as
 			// loading in detailLoadings, so rows removed during a load or a nested delete do not
 			// cascade again.
 			if (boxFilling == true || (Boolean) detailLoadings.get(detailDataSet) == true) {
 	            return;
 	        }
 			try {
 	            // The flag is raised before the delete loop so the box column listener and the
 	            // location listener return at once while rows are being removed. The finally block
 	            // always lowers it, even when locate or deleteRow throws.
 	            boxFilling = true;
 	            DataRow row = new DataRow(uidDataSet, "LINE_NUM");
 	            row.setBigDecimal("LINE_NUM",
 	            		dataSet.getBigDecimal("LINE_NUM"));
 	            int count = dataSet.getBigDecimal("ACT_QTY").intValue();
 	            // Deletes at most ACT_QTY rows from uidDataSet that match this detail line's
 	            // LINE_NUM, so a line with ACT_QTY 3 removes up to three matching rows and leaves
 	            // any extra ones. A zero or negative quantity deletes nothing.
 	            while (uidDataSet.locate(row, 32) ==true && count>0) {
 	                uidDataSet.deleteRow();
 	                count--;
 	            }
 	        } finally {
 	            boxFilling = false;
 	        }
 		}
 	}

    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                  null /* icon */);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            try {
                bxiDataSet.insertRow(false /* cascade */);
            } catch (DataSetException exception) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new
                        ExceptionEvent(bxiDataSet, bxiTable, exception));
                } else {
                    throw exception;
                }
            }
        }
    }

    private class BxiSplitAction extends AbstractAction {

        BxiSplitAction() {
            super(DataModel.getDefault().getCaption("SPLITTED"),
                  null /* icon */);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/split.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("SPLITTED"));
        }

        public void actionPerformed(ActionEvent event) {
        	// The selected row is copied into a Record, and the new row takes every stored column
        	// except WAREH_ID and LOC_NAME. The copy's LOC_NUM and ACT_BOX are cleared and
        	// ALLOC_BOX is set to 0, so the split line starts with nothing allocated.
        	if(bxiTable.getSelectedRowCount() <=0){ return;}
        	// The record format is built from bxiDataSet metadata once and then cached for later
        	// splits.
        	if (recordFormat == null) {
                recordFormat = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(bxiDataSet, recordFormat);
            }
            Record record = new Record(recordFormat);
            DataRow row =new DataRow(bxiDataSet);
            bxiDataSet.getDataRow(row);
            DataSetHelper.saveRowToRecord(row,record);
            record.getField("LOC_NUM").clear();
            record.getField("ACT_BOX").clear();
            record.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
            bxiDataSet.insertRow(false);
            // copy the stored data columns, except warehouse and location name, into the new row
            for (int i = 0; i < bxiDataSet.getColumnCount(); i++) {
                // Only columns with calc type 0 are copied, so calculated columns are left for the
                // data set to derive.
                if (bxiDataSet.getColumn(i).getCalcType() == 0 && !bxiDataSet.getColumn(i).getColumnName().equals("WAREH_ID") && !bxiDataSet.getColumn(i).getColumnName().equals("LOC_NAME")) {
                    Variant v = new Variant();
                    DataSetHelper.loadValueFromField(0, v  /*value */,
                              record.getField(bxiDataSet.getColumn(i).getColumnName()) /* field */);
                    bxiDataSet.setVariant(i, v);
                }
            }
            
        }
    }

	
    private boolean boxFilling = false;
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    	 @Override
         public void validate(DataSet dataSet, Column column,
                              Variant newValue) {
    		 // Edits made while boxFilling is set are programmatic, so they pass through without
    		 // lookups or validation.
    		 if (boxFilling) { return; }
             if (column.getColumnName().equals("SAT_NUM")) {
                 // SAT_ID is cleared first, so an empty SAT_NUM leaves the row with no assortment.
                 // When the number is not empty, SAT_ID is set again only after the eigen string
                 // has been applied.
                 dataSet.setAssignedNull("SAT_ID");
                 if (newValue.getString().length() == 0) {return;}
                 if (!dataSet.isNull("BLK_SPEC_ID") ) {
                	 dataSet.setAssignedNull("BLK_SPEC_NUM");
                 }
                 Record satRecord =
                     SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
                                              newValue.getString());
                 String eigenString = satRecord.getField(
                              "EGN_STR").getString();
                 SpecHelper.fillInEigenString(eigenString, dataSet,
                                              "QTY", true);
                 dataSet.setBigDecimal("SAT_ID",
                                       satRecord.getField("SAT_ID").
                                       getNumber());
                 dataSet.setString("EGN_STR", eigenString);
             } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                 if (newValue.isNull() || newValue.getString().length() <= 0) {
                     dataSet.setAssignedNull("BLK_SPEC_ID");
                     // When the block spec is cleared, SAT_ID is nulled only if it still holds the
                     // block-spec marker Global.UNKNOWN_ID. A real assortment id is kept.
                     if(dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==0) {
                    	 dataSet.setAssignedNull("SAT_ID");
                     }
                    return;
                 }
                 if(recordPss ==null){
                	 VariantHolder rsh = new VariantHolder();
                     rsh.value = new TransientRecordSet();
                     VariantHolder mh = new VariantHolder();
                     boolean success = true;
                     try {
                         Object[] params = {
                        		dataSet.getString("PROD_CLS_CODE"),
                         		dataSet.getString("COLOR_CODE"),
                              "#" + newValue.getString(),
                             dataSet.getString("EDITION"),
                         };
                         success = ProductHelper.getByNumber(params, false, null, rsh, mh);
                         if(success) {
                        	 recordPss = ((RecordSet) rsh.value).getRecord(0);
                         }else {
                               throw new Exception((String) mh.value);
                         }
                     } catch (Exception ex) {
                         throw new DataSetException(ex.getMessage());
                     }
                 }
                 
                 // recordPss is consumed once here and then cleared, so a record left by an
                 // earlier lookup is never reused for the next BLK_SPEC_NUM entry.
                 BigDecimal blkSpecId = recordPss.getField("SPEC_ID").getNumber();
                 recordPss = null;
                 // SAT_NUM and BLK_SPEC_ID are nulled before fillInEigenString writes the QTY$
                 // columns. Those writes pass through this same listener, and with SAT_ID already
                 // null the QTY$ branch does not clear the block fields that are being set.
                 dataSet.setAssignedNull("SAT_NUM");
                 dataSet.setAssignedNull("BLK_SPEC_ID");
                 // Builds an eigen string that gives one unit of the chosen spec, for example
                 // "57=1" for spec id 57. SAT_ID is then set to Global.UNKNOWN_ID so that loadRow
                 // can read the spec id back out of this string.
                 String eigenString = blkSpecId + "=1";
                 SpecHelper.fillInEigenString(eigenString, dataSet,
                                              "QTY", true);
                 dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                 dataSet.setString("EGN_STR", eigenString);
                 dataSet.setBigDecimal("BLK_SPEC_ID",blkSpecId);

             } else if (column.getColumnName().startsWith("QTY$")) {
                 // Any edit to a size quantity that differs from the stored value, or that changes
                 // it between null and non-null, breaks the link to the assortment, so SAT_ID and
                 // SAT_NUM are cleared, together with BLK_SPEC_NUM when a block spec was set.
                 if(!dataSet.isNull("SAT_ID")) {
                     if( (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) !=0)
                             || (newValue.isNull() != dataSet.isNull(column.getColumnName())) ) {
                         //SHOULD CLEAR SAT_ID IF SOME QUTYS COLUMN CHANGED!!
                         dataSet.setAssignedNull("SAT_ID");
                         dataSet.setAssignedNull("SAT_NUM");
                         if (!dataSet.isNull("BLK_SPEC_ID")) {
                             dataSet.setAssignedNull("BLK_SPEC_NUM");
                         }
                     }
                   }
             }
             else if(column.getColumnName().equals("ACT_BOX") && newValue.isNull() != true) {
            	 if(!allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <0) {
            		 throw new DataSetException(
                             MessageFormat.format(
                                     DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                     DataModel.getDefault().getCaption("PKN_BXI.ACT_BOX"),
                                     0));
            	 }
             }
    	 }
    }
    
    
    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent event) {
        	// Events are turned off while bxiDataSet2 is reset, so listeners do not react to the
        	// reset. They are turned back on in finally, even if the reset fails.
        	bxiDataSet2.enableDataSetEvents(false);
        	try {
                bxiDataSet2.reset();
            } finally{
            	bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }
    
    
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int row, ReadWriteRow readWriteRow) {
            // If the color lookup fails, COLOR_CODE is left unset and loading goes on.
            try {
                    readWriteRow.setString("COLOR_CODE",
                                           ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
                } catch (Exception ex) {
                    // ignored
                }
        	String eigenString = readWriteRow.getString("EGN_STR");
            SpecHelper.fillInEigenString(eigenString, readWriteRow,
                                         "QTY", true);
            if(readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            	// A SAT_ID of Global.UNKNOWN_ID marks a row that was filled from a single block
            	// spec. Its EGN_STR then has the form "id=1", so the part before "=" is the spec
            	// id. For example "57=1" gives BLK_SPEC_ID 57.
            	BigDecimal blkSpecId = new BigDecimal(eigenString.split("=")[0]);
            	readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
            }else {
            	 readWriteRow.setAssignedNull("BLK_SPEC_ID");
            	 readWriteRow.setAssignedNull("BLK_SPEC_NUM");
            }
        	bxiDataSet2.enableDataSetEvents(false);
        	try {
                bxiDataSet2.reset();
            } finally{
            	bxiDataSet2.enableDataSetEvents(true);
            }
        }  
        	
     }
    private class BxiTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent event) {
            showDetailStatus();
    	}
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // Key validation is handed to boxDataSet2's listener, so both sets follow the same key
            // rules.
            boxDataSet2.getKeysValidateListener().validate(dataSet, row);
        }
    }
    
    private JdbTable bxiTable;
	private StorageDataSet bxiDataSet2;
    private TdDataSet bxiDataSet;
    private StorageDataSet uidDataSet;
    private RecordFormat recordFormat;
    private TdDataSet boxDataSet2;
    private JButton actionButton;    
    
    
}
