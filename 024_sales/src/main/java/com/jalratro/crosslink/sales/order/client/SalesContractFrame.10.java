package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class SalesContractFrame extends MasterDetailFrame {
	private TdDataSet productDataSet;

	private TdDataSet bxiDataSet;
	
	private StorageDataSet blkDetailDataSet;

	private Record currentBxiRecord=null;

	private Record selectedSpecRecord = null;
	
	private JdbTextField codeField;


	private JCheckBox caAssisInfoCheckBox;
	private CaInfoPanel caInfoPanel;
	private JdbTable bxiTable;
	
	private CheckAction checkAction = new CheckAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	private CloseAction closeAction = new CloseAction();
	
		
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// The error is handed to the registered exception listeners; it is rethrown only
				// when none are registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(bxiDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}
		
		public void actionPerformed(ActionEvent e) {
			HashMap args=new HashMap();
			args.put("BULK_BXI_ENABLED", bulkBxiEnabled);
			
			RecordSet rs=null;
			
			if((rs=ProductBxiSelectDialog.select(SalesContractFrame.this, conditionTree,
					args, true,false))!=null){
				// A blank new line with no product class is dropped rather than posted, so posting
				// does not fail on an empty row before the batch is appended.
				if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				} else {
					bxiDataSet.post();
				}
				// New lines are inserted after the last row.
				bxiDataSet.last();
				
				for(int i=0;i<rs.recordCount();i++){
					currentBxiRecord=rs.getRecord(i);
					String prodClsCode=currentBxiRecord.getField("PROD_CLS_CODE").getString();
					java.math.BigDecimal colorId=currentBxiRecord.getField("COLOR_ID").getNumber();
					String edition=currentBxiRecord.getField("EDITION").getString();					
					String egnStr=currentBxiRecord.getField("EGN_STR").getString();
					String satNum=currentBxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum=currentBxiRecord.getField("BLK_SPEC_NUM").getString();
					bxiDataSet.insertRow(false);
					// The listeners fired by insertRow may have changed currentBxiRecord, so it is
					// set again to the record being copied.
					currentBxiRecord=rs.getRecord(i);
					
					bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);					
					bxiDataSet.setString("EGN_STR", egnStr);					
					// An assortment number wins over a block spec number; when neither is given,
					// the size quantities come from EGN_STR.
					if (satNum.length()>0) {
						bxiDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length()>0) {
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr,bxiDataSet,"QTY",true);
					}
					// Each batch line starts with one box.
					bxiDataSet.setBigDecimal("BOX", java.math.BigDecimal.ONE);
					bxiDataSet.post();
				}
			}
		}
	}
	
	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}	

		public void actionPerformed(ActionEvent e) {
			// With several rows selected, internal row numbers are collected first, because
			// deleting by visible index would shift the rows that remain.
			if (bxiTable.getSelectedRowCount()>1){
				int[] rowsIndex=bxiTable.getSelectedRows();
				long[] rowsInternalNum=new long[rowsIndex.length];
				for(int i=0;i<rowsIndex.length;i++){
					bxiDataSet.goToRow(rowsIndex[i]);
					rowsInternalNum[i]=bxiDataSet.getInternalRow();
				}
							
		        for (long row : rowsInternalNum){
		        	bxiDataSet.goToInternalRow(row);
		        	bxiDataSet.deleteRow();
		        }
			}else
				bxiDataSet.deleteRow();	
		}				
	}
	
	private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			bxiDataSet.deleteAllRows();
		}
	}
	
	private ConditionTree conditionTree=new ConditionTree();
	
	private boolean boxNegativeAllowed=false;
	
	private boolean bulkBxiEnabled=true;
	
	private class CaAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e){
			caInfoPanel.setVisible(caAssisInfoCheckBox.isSelected());
			if(caInfoPanel.isVisible()){
				sendCaEvent();
			}
		}
	}
	
	private String currentKey=null;
	
	private String bxiStockLimit;
	
	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Key validation is delegated to the product dataset's listener, so both datasets use
			// the same rule.
			productDataSet.getKeysValidateListener().validate(dataSet, row);
		}
	}

	/**
	 * The custom editors and change listeners below pass their work to the matching column
	 * listeners on detailDataSet, so editing here behaves the same as in the detail grid.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			return detailDataSet
			.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
			.customEdit(dataSet, column);
		}

	}

	private class BxiDataSetEditionColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
		return detailDataSet
		.getColumn("EDITION").getColumnCustomEditListener()
		.customEdit(dataSet, column);
	}
	}
	
	private class BxiDataSetColorCodeColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {
		return detailDataSet
		.getColumn("COLOR_CODE").getColumnCustomEditListener()
		.customEdit(dataSet, column);
	}
	}
	
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
		ColumnCustomEditListener {
	    public Variant customEdit(DataSet dataSet, Column column) {	    	
	    	RecordSet bp = SpecInProductSelectDialog
			.select(SalesContractFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),false);
	    	if (bp!=null) {
	    		selectedSpecRecord = bp.getRecord(0);
	    		Variant ret = new Variant(Variant.STRING);
	    		ret.setString(bp.getRecord(0).getField("SPEC_NUM").getString());
	    		return ret;
	    	}else{
	    		// Returning null leaves the cell value unchanged.
	    		return null;
	    	}
	    }
	}	
	
	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws DataSetException, Exception {
			detailDataSet
			.getColumn("COLOR_ID").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}
	
	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			detailDataSet
			.getColumn("PROD_CLS_CODE").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}
	
	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter{
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			detailDataSet
			.getColumn("PROD_CODE").getColumnChangeListener()
			.validate(dataSet, column, variant);
		}
	}
	
	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
		
        public void validate(DataSet dataSet,
                Column column,
                Variant variant){        	
        	// Quantities are rounded half-up to the row's QTY_DIGIT scale; e.g. 2.345 with
        	// QTY_DIGIT 2 becomes 2.35. A null value is left as it is.
        	if(!variant.isNull())
        		variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(),BigDecimal.ROUND_HALF_UP));
        	
        }
	}

	private class BxiDataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
		}
	}

	private class BxiDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
	}

	private class BxiDataSetMkUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcAmountFields(column);
		}
	}
	
	private class BxiDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
		}
	}	
	
	/**
	 * A change to the final price updates both the price fields and the amount fields.
	 */
	private class BxiDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			calcPriceFields(column);
			calcAmountFields(column);
		}
	}
	
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {

		public void loadRow(int rowNum, ReadWriteRow row) {
			try{
				row.setString("COLOR_CODE",ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			}catch(Exception e){}
			String egnStr=row.getString("EGN_STR");
			SpecHelper.fillInEigenString(row.getString("EGN_STR"),row,"QTY",true);
			// A row with the unknown SAT_ID holds a single block spec ("<specId>=1")
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
				java.math.BigDecimal blkSpecId=new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID",blkSpecId);
				Record spec=SpecHelper.getBySpecId(blkSpecId);
				row.setString("BLK_SPEC_NUM",spec.getField("SPEC_NUM").getString());
			} else {				
				// Rows with a real assortment get no block-spec values.
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
			// Events are off while the block detail is reset so the reset does not fire listeners;
			// the finally block turns them back on even if reset throws.
			blkDetailDataSet.enableDataSetEvents(false);
			try {
				blkDetailDataSet.reset();
			} finally {
				blkDetailDataSet.enableDataSetEvents(true);
			}			
		}
	}

	/**
	 * After the bxi rows are stored, the block detail is reset the same way as on row load.
	 */
	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			blkDetailDataSet.enableDataSetEvents(false);
			try {
				blkDetailDataSet.reset();
			} finally {
				blkDetailDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (column.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is cleared before the lookup, so a blank SAT_NUM leaves the row with no
				// assortment at all.
				dataSet.setAssignedNull("SAT_ID");
				if (variant.getString().length() == 0) {
					return;
				}
				if (!dataSet.isNull("BLK_SPEC_ID")) {
					// Once a spec number replaces a block spec, the old BLK_SPEC_NUM is cleared so
					// the row is not left holding both kinds of specification.
					dataSet.setAssignedNull("BLK_SPEC_NUM");
				}
				Record rd = SatHelper.getBySatNumber(dataSet
						.getString("SPEC_GRP_ID"), variant.getString());
				String egnStr = rd.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
				dataSet.setBigDecimal("SAT_ID", rd.getField("SAT_ID")
						.getNumber());
				dataSet.setString("EGN_STR", egnStr);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if (variant.isNull() || variant.getString().length() <= 0) {
					dataSet.setAssignedNull("BLK_SPEC_ID");
					// SAT_ID is cleared only when it held the block-spec marker; a real assortment
					// id is kept.
					if (dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0) {
						dataSet.setAssignedNull("SAT_ID");
					}
					return;
				}
				// selectedSpecRecord is set by the block-spec picker; when it is null the value
				// was typed in, so the spec is looked up by product code, color, "#"+spec number
				// and edition.
				if (selectedSpecRecord == null) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder ret2 = new VariantHolder();
					Object[] args = new Object[4];
					args[0] = dataSet.getString("PROD_CLS_CODE");
					args[1] = dataSet.getString("COLOR_CODE");
					args[2] = "#" + variant.getString();
					args[3] = dataSet.getString("EDITION");
					try {
						if (!ProductHelper.getByNumber(args, false, null, vh,
								ret2)) {
							throw new Exception((String) ret2.value);
						}
						selectedSpecRecord = ((RecordSet) vh.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new DataSetException(e.getMessage());
					}
				}
				BigDecimal tmp = selectedSpecRecord.getField("SPEC_ID")
						.getNumber();
				// The record is cleared right after use so a later typed value is never paired
				// with a stale picker choice.
				selectedSpecRecord = null;				
				// SAT_NUM and BLK_SPEC_ID are cleared first, so the SAT_NUM and QTY$ branches of
				// this listener find no assortment left to reset.
				dataSet.setAssignedNull("SAT_NUM");
				dataSet.setAssignedNull("BLK_SPEC_ID");
				// A block spec is stored as one spec with quantity 1, e.g. spec id 305 gives
				// "305=1"; loadRow reads the id back from the part before "=".
				String egnStr = tmp + "=1";
				SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
				// UNKNOWN_ID in SAT_ID marks a row as a block-spec row rather than an assortment
				// row.
				dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
				dataSet.setString("EGN_STR", egnStr);
				dataSet.setBigDecimal("BLK_SPEC_ID", tmp);
			} else if (column.getColumnName().startsWith("QTY$")) {
				// Editing a single size quantity breaks the assortment pattern, so the assortment
				// (and any block spec) is dropped, but only if the value really changed or its
				// nullness flipped.
				if (!dataSet.isNull("SAT_ID")) {
					if (variant.getBigDecimal().compareTo(
							dataSet.getBigDecimal(column.getColumnName())) != 0
							|| variant.isNull() != dataSet
									.isNull(column.getColumnName())) {
						dataSet.setAssignedNull("SAT_ID");
						dataSet.setAssignedNull("SAT_NUM");
						if (!dataSet.isNull("BLK_SPEC_ID")) {
							dataSet.setAssignedNull("BLK_SPEC_NUM");
						}
					}
				}
			} else if (column.getColumnName().equals("BOX")) {
				if(!variant.isNull()){
					// The sign check on BOX applies only when the master has no BASE_PSC_NUM;
					// negative box counts are rejected unless boxNegativeAllowed is set.
					if(masterDataSet.isNull("BASE_PSC_NUM")){
						if(!boxNegativeAllowed){
                                                    if(variant.getBigDecimal().compareTo(BigDecimal.ZERO)<0)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("PSC_BXI.BOX"),0));
						}
					}
				}
			}
		}
	}
	
	private class ConfirmAction extends AbstractAction {
    	ConfirmAction(){
    		super(DataModel.getDefault().getCaption("CONFIRM"),null);
    	}
    	public void actionPerformed(ActionEvent e){
    		runContractAction(confirmAction);
    	}
	}
	
	private class CloseAction extends AbstractAction {
    	CloseAction(){
    		super(DataModel.getDefault().getCaption("CLOSE"),null);
    	}
    	public void actionPerformed(ActionEvent e){
    		runContractAction(closeAction);
    	}
	}
	
	private class CheckAction extends AbstractAction {
    	CheckAction(){
    		super(DataModel.getDefault().getCaption("CHECK"),null);
    	}
    	public void actionPerformed(ActionEvent e){
    		runContractAction(checkAction);
    	}
	}
}
