package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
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
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ArticleReturnNoteFrame extends MasterDetailFrame {
    
    private JMenuItem e;
    private CheckAction ë = new CheckAction();
    private AbolishAction á = new AbolishAction();
    private CompleteReceiveAction ô = new CompleteReceiveAction();
    private class CheckAction
        extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            M(ë);
        }
    }

    private class AbolishAction
        extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(ArticleReturnNoteFrame.this,
                                              MessageFormat.format(DataModel.
                    getDefault().
                    getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                                                   DataModel.
                    getDefault().
                    getCaption("ARN")),
                                              ArticleReturnNoteFrame.this.
                                              getTitle(),
                                              javax.swing.JOptionPane.YES_NO_OPTION,
                                              javax.swing.JOptionPane.QUESTION_MESSAGE) !=
                javax.swing.JOptionPane.YES_OPTION) {
                return;
            }

            M(á);
        }
    }

    private class CompleteReceiveAction
        extends AbstractAction {
        CompleteReceiveAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                       DataModel.getDefault().getCaption("RECEIVE")),
                  null);
        }

        public void actionPerformed(ActionEvent e) {
            M(ô);
        }
    }

    private Record Ą = null;
    private Record ā = null;
    private boolean ğ = false;

    /** Flags of an article return note type, read from the ARN type data set. */
    class ArnTypeControl {
		String arnType;
		boolean rcvWarehReqd;
		boolean bxiEnabled;
		boolean bxiEnabledAlt;

		ArnTypeControl() {
			reset();
			
		}
		
		void reset() {
			rcvWarehReqd = false;
			bxiEnabled = false;
			bxiEnabledAlt = true;
		}
		
		/**
		 * Flags fall back to the reset defaults when the type is not found in the data set;
		 * bxiEnabledAlt defaults to true, the others to false.
		 */
		void load(String arnType, DataSet dataSet){
			this.arnType = arnType;
			reset();
			DataRow dataRow = new DataRow(dataSet, new String[] {"ARN_TYPE"});
			dataRow.setString("ARN_TYPE", arnType);
			if (dataSet.locate(dataRow, 32)){
				rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
				bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
				bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
			}
		}
    	
    }


    private StorageDataSet ç;

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {



		public void changed(DataSet ds, Column column, Variant newValue) {
			N(column);
		}

		public void validate(DataSet ds, Column column, Variant newValue) {
			if(!newValue.isNull()){
				// Quantities are rounded half-up to the scale held in the row's QTY_DIGIT column,
				// e.g. 2.345 with QTY_DIGIT 2 becomes 2.35.
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP ));
			}
		}
    }

    private class BxiDataSetUnitPriceColumnChangeListener
        extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			M(column);
		}
    }

    private class BxiDataSetDiscRateColumnChangeListener
        extends ColumnChangeAdapter {
		public void changed(DataSet ds, Column column, Variant newValue) {
			M(column);
		}
    }

    private class BxiDataSetFnlPriceColumnChangeListener
        extends ColumnChangeAdapter {
		/**
		 * A final price change feeds both recalculations, the price one through M and the quantity
		 * one through N.
		 */
		public void changed(DataSet ds, Column column, Variant newValue) {
			M(column);
			N(column);
		}
    }


    private TdDataSet l;
    private TdDataSet Â;
    private JdbTable Ç;
    private PriceValue i = null;
    
    private JCheckBox A;
    private ProductBxiInputPanel ì;
    private JPanel s;

    private class BxiAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Showing the assistant panel also calls O; hiding it calls nothing else.
			ì.setVisible(A.isSelected());
			if(ì.isVisible()){
				O();
			}
		}
    	
    }

    private class BxiNewAction
        extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                  null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                l.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                        .dispatch(new
                                  ExceptionEvent(l,
                                                 Ç, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class BxiDeleteAction
        extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"),
                  null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().
                                getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Table row indexes shift as rows are deleted, so with several rows selected the
            // internal row ids are gathered first and deleted afterwards.
            if (Ç.getSelectedRowCount() > 1) {
                int[] selectedRows = Ç.getSelectedRows();
                long[] internalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    l.goToRow(selectedRows[i]);
                    internalRows[i] = l.getInternalRow();
                }
                for (long ir : internalRows) {
                    l.goToInternalRow(ir);
                    l.deleteRow();
                }
            } else {
                l.deleteRow();
            }
        }
    }
    
    private class BxiClearAction extends AbstractAction {
    	BxiClearAction(){
    		super(DataModel.getDefault().getCaption("CLEAR_LINES"),
    				null);
    		if (!Beans.isDesignTime()){
    			putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
    					.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
    		}
    		putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    	}

    	public void actionPerformed(ActionEvent e) {
    		l.deleteAllRows();
    		
    	}
    }
    
    private boolean Ð = true;

    private class BxiBatchAction
        extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"),
                  null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().
                                getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("BULK_BXI_ENABLED", Ð);
            RecordSet rs = ProductBxiSelectDialog.select(ArticleReturnNoteFrame.this,null,param, true,false);
            if (rs!=null){
            	// An untouched new row with no product class is discarded rather than posted, so
            	// it cannot fail validation before the batch rows are appended.
            	if(l.isEditingNewRow()&&l.isNull("PROD_CLS_ID")){
            		l.cancel();
            	}else{
                	l.post();
            	}
    			l.last();
        		for(int i=0;i<rs.recordCount();i++){
        			Ą = rs.getRecord(i);
        			String prodClsCode = Ą.getField("PROD_CLS_CODE").getString();
        			BigDecimal colorId = Ą.getField("COLOR_ID").getNumber();
        			String edition = Ą.getField("EDITION").getString();
        			String egnStr = Ą.getField("EGN_STR").getString();
        			String satNum = Ą.getField("SAT_NUM").getString();
        			String blkSpecNum = Ą.getField("BLK_SPEC_NUM").getString();
        			// Each selected record becomes its own row, defaulting to one box; its fields
        			// are read before insertRow so they are at hand for the new row.
        			l.insertRow(false);
        			Ą = rs.getRecord(i);
        			l.setString("PROD_CLS_CODE", prodClsCode);
        			l.setBigDecimal("COLOR_ID", colorId);
        			l.setString("EDITION", edition);
        			l.setString("EGN_STR", egnStr);
        			// SAT_NUM takes precedence over BLK_SPEC_NUM; only when both are empty are the
        			// quantities filled from the eigen string directly.
        			if (satNum.length()>0){
        				l.setString("SAT_NUM", satNum);
        			}else if(blkSpecNum.length()>0){
        				l.setString("BLK_SPEC_NUM", blkSpecNum);
        			}else{
        				SpecHelper.fillInEigenString(egnStr, l, "QTY", true);
        			}
        			l.setBigDecimal("BOX", BigDecimal.ONE);
        			l.post();
        		}
            }
        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener{

		public void loadRow(int rowIndex, ReadWriteRow row) {
			try {
				// The color code is display only, so a failed color lookup is ignored and leaves
				// the code unset.
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row
						.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}
			String egnStr = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
			// Rows whose SAT_ID is the unknown marker are block-spec rows, and their spec id is
			// the part of EGN_STR before the first "=".
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row
						.setString(
								"BLK_SPEC_NUM",
								SpecHelper.getBySpecId(specId).getField(
										"SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}
			// The dependent data set is reset with its events off, so the reset fires no
			// listeners; the finally block turns events back on even if reset throws.
			ç.enableDataSetEvents(false);
			try {
				ç.reset();
			} finally {
				ç.enableDataSetEvents(true);
			}
		}
    	
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener{

		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// Key validation is delegated to Â's listener, so both data sets apply the same key
			// rules.
			Â.getKeysValidateListener().validate(dataSet, row);
		}
    	
    }

    private class BxiTdDataSetStoreListener implements StoreListener{

		public void dataStored(StoreEvent event) {
			ç.enableDataSetEvents(false);
			try {
				ç.reset();
			} finally {
				ç.enableDataSetEvents(true);
			}
		}
    	
    }

    private class BxiDataSetProdClsCodeColumnChangeListener
    extends ColumnChangeAdapter {
	public void validate(DataSet ds, Column column, Variant newValue) throws
		Exception {
	    // Validation and custom editing of product, color and class columns are delegated to the
	    // detail data set's listeners, so the bxi grid behaves like the detail grid.
	    detailDataSet.getColumn("PROD_CLS_CODE").
            getColumnChangeListener().validate(ds, column, newValue);
	}
	}
    
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            return detailDataSet.getColumn("PROD_CLS_CODE").
                getColumnCustomEditListener().customEdit(ds,col);
        }
    }


    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            return detailDataSet.getColumn("COLOR_CODE").
                getColumnCustomEditListener().customEdit(ds,col);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant newValue) throws
            Exception {
            detailDataSet.getColumn("PROD_CODE").
                getColumnChangeListener().validate(ds, column, newValue);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant newValue) throws
            DataSetException, Exception {
        	detailDataSet.getColumn("COLOR_ID").
            getColumnChangeListener().validate(ds, column, newValue);
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
        	// Only the first selected spec is used; it is kept in ā so the BLK_SPEC_NUM validator
        	// can skip a second lookup.
        	RecordSet rs = SpecInProductSelectDialog.select(ArticleReturnNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
            if (rs!=null){
            	ā = rs.getRecord(0);
            	Variant newValue = new Variant(Variant.STRING);
            	newValue.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
                return newValue;
            }
            return null;
        }
    }
    


    private class BxiTdDataSetColumnChangeListener
    extends ColumnChangeAdapter{

		public void validate(DataSet ds, Column column, Variant newValue) {
			// Any change to SAT_NUM first clears SAT_ID, so a blank number leaves the row with no
			// size-assortment link at all.
			if (column.getColumnName().equals("SAT_NUM")) {
				ds.setAssignedNull("SAT_ID");
				if(newValue.getString().length() == 0){
					return;
				}
				// A block spec number left from an earlier spec choice no longer matches once an
				// assortment is picked, so it is blanked; BLK_SPEC_ID itself is cleared only when
				// a block spec is chosen.
				if (!ds.isNull("BLK_SPEC_ID")) {
					ds.setAssignedNull("BLK_SPEC_NUM");
				}
				Record satRecord = SatHelper.getBySatNumber(ds
						.getString("SPEC_GRP_ID"), newValue.getString());
				// The assortment's eigen string drives the per-size QTY columns; EGN_STR and
				// SAT_ID are written after the fill so they describe the quantities just set.
				String egnStr = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(egnStr, ds, "QTY", true);
				ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID")
						.getNumber());
				ds.setString("EGN_STR", egnStr);
			} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
				if((!newValue.isNull())&&(newValue.getString().length()>0)){
					// A record picked in the spec dialog is reused here; only a typed number falls
					// back to a product lookup, whose failure message becomes the
					// DataSetException.
					if(ā==null){
						VariantHolder rsHolder = new VariantHolder();
						rsHolder.value = new TransientRecordSet();
						VariantHolder msgHolder = new VariantHolder();
						try {
							// The spec number is looked up with a leading "#" together with the
							// row's class code, color code and edition.
							if(!ProductHelper.getByNumber(new Object[] {ds.getString("PROD_CLS_CODE"), ds.getString("COLOR_CODE"), "#" + newValue.getString(), ds.getString("EDITION")},
									false, null, rsHolder, msgHolder)) {
						        throw new Exception((String)msgHolder.value);
						      }
							ā = ((RecordSet) rsHolder.value).getRecord(0);
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}
					BigDecimal specId = ā.getField("SPEC_ID").getNumber();
					// The picked record is consumed once, so the next typed value triggers a fresh
					// lookup instead of reusing a stale spec.
					ā = null;
					ds.setAssignedNull("SAT_NUM");
					ds.setAssignedNull("BLK_SPEC_ID");
					// A block spec is expressed as a single-entry eigen string of one unit, e.g.
					// spec 105 gives "105=1".
					String egnStr = specId + "=1";
					SpecHelper.fillInEigenString(egnStr, ds, "QTY", true);
					// Global.UNKNOWN_ID in SAT_ID marks a block-spec row; the load listener and
					// the BLK_SPEC_NUM clearing branch both test for this marker.
					ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					ds.setString("EGN_STR", egnStr);
					ds.setBigDecimal("BLK_SPEC_ID", specId);
				}else{
					ds.setAssignedNull("BLK_SPEC_ID");
					// Clearing the block spec drops SAT_ID only when it holds the block-spec
					// marker, so a real assortment id survives.
					if(ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0){
						ds.setAssignedNull("SAT_ID");
					}
				}
			} else if (column.getColumnName().startsWith("QTY$")){
				// Per-size quantities are only tied to an assortment when SAT_ID is set; with no
				// assortment, edits need no cleanup.
				if (ds.isNull("SAT_ID")){
					return;
				}
				// Editing a size quantity away from its current value breaks the assortment or
				// block-spec pattern, so both links are dropped and the row keeps its own
				// quantities.
				if((newValue.getBigDecimal().compareTo(ds.getBigDecimal(column.getColumnName())) != 0) || (newValue.isNull() != ds.isNull(column.getColumnName()))){
					ds.setAssignedNull("SAT_ID");
					ds.setAssignedNull("SAT_NUM");
					if(!ds.isNull("BLK_SPEC_ID")){
						ds.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (column.getColumnName().equals("BOX")){
				if (newValue.isNull()){
					return;
				}
				// Negative box counts are rejected unless ğ is set.
				if (!ğ && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
			        throw new DataSetException(MessageFormat.format(
			        		DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
					        DataModel.getDefault().getCaption("ARN_BXI.BOX"),
					        Integer.valueOf(0)));
				}
			}
		}
	    
    }

}
