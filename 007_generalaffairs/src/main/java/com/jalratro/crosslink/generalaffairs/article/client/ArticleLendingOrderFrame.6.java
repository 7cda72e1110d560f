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
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
  private ConfirmAction s = new ArticleLendingOrderFrame.ConfirmAction();
  private ArticleLendingOrderFrame.CheckAction ì = new ArticleLendingOrderFrame.CheckAction();
  private ArticleLendingOrderFrame.AbolishAction á = new ArticleLendingOrderFrame.AbolishAction();
  private Record ĉ = null;
  private Record ă = null;
  private boolean Ħ = false;
  private JLabel i;
  private ProductBxiInputPanel í;
  private JCheckBox A;
  private JdbTable Æ;
  private JLabel e;
  private StorageDataSet è;
  private StorageDataSet l;
  private TdDataSet k;
  private TdDataSet Á;
  private boolean Ï = true;

  private class AbolishAction extends AbstractAction {
	  AbolishAction() {
	      super(DataModel.getDefault().getCaption("ABOLISH"), null);
	   }

	   public void actionPerformed(ActionEvent e) {
	      // The order is abolished only if the user confirms with the first option; any other
	      // answer leaves it as is.
	      if(JOptionPane.showConfirmDialog(ArticleLendingOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), new Object[]{DataModel.getDefault().getCaption("ALO")}), ArticleLendingOrderFrame.this.getTitle(), 0, 3) == 0) {
	         ArticleLendingOrderFrame.this.M(ArticleLendingOrderFrame.this.á);
	      }

	   }
	}
  
  class AloTypeControl {
	    String D;
	    boolean C;
	    boolean B;
	    boolean F;
	    boolean E;

	    AloTypeControl() {
	      this.A();
	    }

	    void A() {
	      this.C = false;
	      this.B = false;
	      this.F = false;
	      this.E = true;
	    }

	    /**
	     * Stores the type and resets the flags before the lookup, so nothing from a previous type
	     * carries over.
	     */
	    void A(String aloType, DataSet dataSet) {
	      this.D = aloType;
	      this.A();
	      DataRow keys = new DataRow(dataSet, new String[]{"ALO_TYPE"});
	      keys.setString("ALO_TYPE", aloType);
	      // The lookup finds ALO_TYPE in the type data set. If the type is absent, the defaults
	      // from A() remain: no warehouse required, BXI input off, and the alternative BXI input
	      // on.
	      if(dataSet.locate(keys, 32)) {
	         this.C = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
	         this.B = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
	         this.F = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
	         this.E = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
	      }

	   }
	}
  
  private class BxiAssisInputCheckItemListener implements ItemListener {
	   public void itemStateChanged(ItemEvent e) {
	      // Input panel visibility follows the check box, and the panel is prepared only when it
	      // becomes visible.
	      ArticleLendingOrderFrame.this.í.setVisible(ArticleLendingOrderFrame.this.A.isSelected());
	      if(ArticleLendingOrderFrame.this.í.isVisible()) {
	         ArticleLendingOrderFrame.this.O();
	      }

	   }

	}
  
  private class BxiBatchAction extends AbstractAction {
	  BxiBatchAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINES"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      HashMap properties = new HashMap();
	      // The dialog receives Ï as BULK_BXI_ENABLED.
	      properties.put("BULK_BXI_ENABLED", Boolean.valueOf(ArticleLendingOrderFrame.this.Ï));
	      RecordSet pbiRecordSet = ProductBxiSelectDialog.select(ArticleLendingOrderFrame.this, null, properties, true, false);
	      if(pbiRecordSet != null) {
	         // An untouched new row with no product is dropped instead of posted, so it does not
	         // fail validation or leave an empty line ahead of the batch.
	         if(ArticleLendingOrderFrame.this.k.isEditingNewRow() && ArticleLendingOrderFrame.this.k.isNull("PROD_CLS_ID")) {
	            ArticleLendingOrderFrame.this.k.cancel();
	         } else {
	            ArticleLendingOrderFrame.this.k.post();
	         }

	         // New lines are inserted from the last row so the batch keeps the dialog's order.
	         ArticleLendingOrderFrame.this.k.last();

	         for(int i = 0; i < pbiRecordSet.recordCount(); ++i) {
	            ArticleLendingOrderFrame.this.ĉ = pbiRecordSet.getRecord(i);
	            String prodClsCodeString = ArticleLendingOrderFrame.this.ĉ.getField("PROD_CLS_CODE").getString();
	            BigDecimal colorIdNumber = ArticleLendingOrderFrame.this.ĉ.getField("COLOR_ID").getNumber();
	            String editionString = ArticleLendingOrderFrame.this.ĉ.getField("EDITION").getString();
	            String eigenString = ArticleLendingOrderFrame.this.ĉ.getField("EGN_STR").getString();
	            String satNumString = ArticleLendingOrderFrame.this.ĉ.getField("SAT_NUM").getString();
	            String blkSpecNumString = ArticleLendingOrderFrame.this.ĉ.getField("BLK_SPEC_NUM").getString();
	            ArticleLendingOrderFrame.this.k.insertRow(false);
	            ArticleLendingOrderFrame.this.ĉ = pbiRecordSet.getRecord(i);
	            ArticleLendingOrderFrame.this.k.setString("PROD_CLS_CODE", prodClsCodeString);
	            ArticleLendingOrderFrame.this.k.setBigDecimal("COLOR_ID", colorIdNumber);
	            ArticleLendingOrderFrame.this.k.setString("EDITION", editionString);
	            ArticleLendingOrderFrame.this.k.setString("EGN_STR", eigenString);
	            // SAT_NUM takes precedence over BLK_SPEC_NUM. Each one fills the quantities
	            // through its column validator, so the raw eigen string is applied directly only
	            // when neither is given.
	            if(satNumString.length() > 0) {
	               ArticleLendingOrderFrame.this.k.setString("SAT_NUM", satNumString);
	            } else if(blkSpecNumString.length() > 0) {
	               ArticleLendingOrderFrame.this.k.setString("BLK_SPEC_NUM", blkSpecNumString);
	            } else {
	               SpecHelper.fillInEigenString(eigenString, ArticleLendingOrderFrame.this.k, "QTY", true);
	            }

	            // Every batch-added line starts at one box.
	            ArticleLendingOrderFrame.this.k.setBigDecimal("BOX", BigDecimal.ONE);
	            ArticleLendingOrderFrame.this.k.post();
	         }
	      }

	   }
	}
  
  private class BxiClearAction extends AbstractAction {
	  BxiClearAction() {
	      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      ArticleLendingOrderFrame.this.k.deleteAllRows();
	   }
	}
  
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column column) {
	      RecordSet spiRecordSet = SpecInProductSelectDialog.select(ArticleLendingOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
	      if(spiRecordSet != null) {
	         // Only the first selected spec is used. It is kept in ă so the BLK_SPEC_NUM validator
	         // can take its SPEC_ID without a second lookup.
	         ArticleLendingOrderFrame.this.ă = spiRecordSet.getRecord(0);
	         Variant variant = new Variant(16);
	         variant.setString(spiRecordSet.getRecord(0).getField("SPEC_NUM").getString());
	         return variant;
	      } else {
	         return null;
	      }
	   }

	}
  
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column column) {
	      // The Bxi grid edits the same fields as the detail set, so these listeners forward to
	      // the detail set's column listeners to keep their editing and validation rules shared.
	      return ArticleLendingOrderFrame.this.detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
	   }
	}
  
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}
  
  private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.M(column);
	   }
	}
  
  private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.M(column);
	      // A final price change affects both price-derived and quantity-derived values, so both
	      // recalculations are run.
	      ArticleLendingOrderFrame.this.N(column);
	   }
	}
  
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}
  
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
	  public Variant customEdit(DataSet dataSet, Column column) {
	      return ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
	   }
	}
  
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	      ArticleLendingOrderFrame.this.detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
	   }
	}
  
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.N(column);
	   }

	   public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if(!newValue.isNull()) {
	         // Rounds the quantity to the line's QTY_DIGIT decimal places using BigDecimal
	         // rounding mode 4 (HALF_UP), for example 2.345 with QTY_DIGIT 2 becomes 2.35.
	         newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
	      }

	   }
	}
  
  private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
	  public void changed(DataSet dataSet, Column column, Variant oldValue) {
	      ArticleLendingOrderFrame.this.M(column);
	   }
	}
  
  private class BxiDeleteAction extends AbstractAction {
	  BxiDeleteAction() {
	      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      if(ArticleLendingOrderFrame.this.Æ.getSelectedRowCount() > 1) {
	         int[] rows = ArticleLendingOrderFrame.this.Æ.getSelectedRows();
	         // Collect internal row ids first, since deleting shifts the visible row positions
	         long[] keys = new long[rows.length];

	         long key;
	         for(int index = 0; index < rows.length; ++index) {
	            // Visible row indexes are turned into internal row ids before anything is deleted.
	            ArticleLendingOrderFrame.this.k.goToRow(rows[index]);
	            key = ArticleLendingOrderFrame.this.k.getInternalRow();
	            keys[index] = key;
	         }

	         long[] keyArray = keys;
	         int keyCount = keys.length;

	         for(int index = 0; index < keyCount; ++index) {
	            key = keyArray[index];
	            ArticleLendingOrderFrame.this.k.goToInternalRow(key);
	            ArticleLendingOrderFrame.this.k.deleteRow();
	         }
	      } else {
	         ArticleLendingOrderFrame.this.k.deleteRow();
	      }

	   }
	}
  
  private class BxiNewAction extends AbstractAction {
	  BxiNewAction() {
	      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
	      if(!Beans.isDesignTime()) {
	         this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
	      }

	      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
	   }

	   public void actionPerformed(ActionEvent e) {
	      try {
	         ArticleLendingOrderFrame.this.k.insertRow(false);
	      } catch (DataSetException ex) {
	         // If exception listeners are registered, an insert failure is reported through them
	         // against the grid; otherwise it propagates.
	         if(DataSetException.getExceptionListeners() != null) {
	            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(ArticleLendingOrderFrame.this.k, ArticleLendingOrderFrame.this.Æ, ex));
	         } else {
	            throw ex;
	         }
	      }

	   }
	}
  
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
	  public void validate(DataSet dataSet, Column column, Variant newValue) {
	      if(column.getColumnName().equals("SAT_NUM")) {
	         // SAT_ID is cleared first so an empty SAT_NUM leaves the line with no SAT link.
	         dataSet.setAssignedNull("SAT_ID");
	         if(newValue.getString().length() == 0) {
	            return;
	         }

	         if(!dataSet.isNull("BLK_SPEC_ID")) {
	            dataSet.setAssignedNull("BLK_SPEC_NUM");
	         }

	         // The SAT is resolved within the line's SPEC_GRP_ID. Its eigen string fills the QTY$
	         // columns before SAT_ID and EGN_STR are stored.
	         Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());
	         String eigenString = satRecord.getField("EGN_STR").getString();
	         SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
	         dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
	         dataSet.setString("EGN_STR", eigenString);
	      } else {
	         BigDecimal specId;
	         if(column.getColumnName().equals("BLK_SPEC_NUM")) {
	            if(!newValue.isNull() && newValue.getString().length() > 0) {
	               // ă is filled only when the spec picker was used; when the number was typed, it
	               // is resolved here by looking up the product with the spec number prefixed by
	               // "#". In both cases ă is cleared after use, so a later typed entry never
	               // reuses a stale pick.
	               if(ArticleLendingOrderFrame.this.ă == null) {
	                  VariantHolder resultHolder = new VariantHolder();
	                  resultHolder.value = new TransientRecordSet();
	                  VariantHolder messageHolder = new VariantHolder();
	                  Object[] numbers = new Object[]{dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), "#" + newValue.getString(), dataSet.getString("EDITION")};

	                  try {
	                     if(!ProductHelper.getByNumber(numbers, false, null, resultHolder, messageHolder)) {
	                        throw new Exception((String)messageHolder.value);
	                     }

	                     ArticleLendingOrderFrame.this.ă = ((RecordSet)resultHolder.value).getRecord(0);
	                  } catch (Exception ex) {
	                     throw new DataSetException(ex.getMessage());
	                  }
	               }

	               specId = ArticleLendingOrderFrame.this.ă.getField("SPEC_ID").getNumber();
	               // Reset so the next BLK_SPEC_NUM edit does not consume this record.
	               ArticleLendingOrderFrame.this.ă = null;
	               dataSet.setAssignedNull("SAT_NUM");
	               dataSet.setAssignedNull("BLK_SPEC_ID");
	               // Builds a one-pair eigen string of the chosen spec at quantity 1, for example
	               // spec id 57 gives "57=1". SAT_ID is then set to Global.UNKNOWN_ID, which is
	               // how loadRow later recognises this line as single-spec.
	               String blkEigenString = specId + "=1";
	               SpecHelper.fillInEigenString(blkEigenString, dataSet, "QTY", true);
	               dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
	               dataSet.setString("EGN_STR", blkEigenString);
	               dataSet.setBigDecimal("BLK_SPEC_ID", specId);
	            } else {
	               dataSet.setAssignedNull("BLK_SPEC_ID");
	               // Only the single-spec marker is dropped when the spec number is cleared; a
	               // real SAT_ID from a SAT_NUM entry is left untouched.
	               if(dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
	                  dataSet.setAssignedNull("SAT_ID");
	               }
	            }
	         } else if(column.getColumnName().startsWith("QTY$")) {
	            // Any change to a per-spec QTY$ cell, including a switch between null and a value,
	            // breaks the match with the chosen SAT or single spec, so those links are cleared.
	            // Unchanged values keep them.
	            if(!dataSet.isNull("SAT_ID") && (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || newValue.isNull() != dataSet.isNull(column.getColumnName()))) {
	               dataSet.setAssignedNull("SAT_ID");
	               dataSet.setAssignedNull("SAT_NUM");
	               if(!dataSet.isNull("BLK_SPEC_ID")) {
	                  dataSet.setAssignedNull("BLK_SPEC_NUM");
	               }
	            }
	         } else if(column.getColumnName().equals("BOX") && !newValue.isNull() && !ArticleLendingOrderFrame.this.Ħ && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
	            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[]{DataModel.getDefault().getCaption("ALO_BXI.BOX"), Integer.valueOf(0)}));
	         }
	      }

	   }

	}
  
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
	  public void loadRow(int row, ReadWriteRow destination) {
	      try {
	         destination.setString("COLOR_CODE", ColorHelper.getByColorId(destination.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
	      } catch (Exception ex) {
	         // COLOR_CODE stays unset when the color lookup fails
	      }

	      String eigenString = destination.getString("EGN_STR");
	      SpecHelper.fillInEigenString(eigenString, destination, "QTY", true);
	      if(destination.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
	         // A row whose SAT_ID equals Global.UNKNOWN_ID is a single-spec line: its EGN_STR
	         // holds one "specId=qty" pair, so the text before the first "=" is the spec id (for
	         // "57=1" that is 57). Any other SAT_ID clears the BLK_SPEC columns.
	         BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
	         destination.setBigDecimal("BLK_SPEC_ID", specId);
	         destination.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
	      } else {
	         destination.setAssignedNull("BLK_SPEC_ID");
	         destination.setAssignedNull("BLK_SPEC_NUM");
	      }

	      // The summary set è is rebuilt after each loaded row and after each store, with events
	      // muted during reset so listeners are not fired for a transient state. Events are
	      // re-enabled in finally even if reset throws.
	      ArticleLendingOrderFrame.this.è.enableDataSetEvents(false);

	      try {
	         ArticleLendingOrderFrame.this.è.reset();
	      } finally {
	         ArticleLendingOrderFrame.this.è.enableDataSetEvents(true);
	      }

	   }
	}
  
  private class BxiTdDataSetStoreListener implements StoreListener {	  
	  public void dataStored(StoreEvent e) {
	      ArticleLendingOrderFrame.this.è.enableDataSetEvents(false);

	      try {
	         ArticleLendingOrderFrame.this.è.reset();
	      } finally {
	         ArticleLendingOrderFrame.this.è.enableDataSetEvents(true);
	      }

	   }
	}
  
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
	  public void validate(TdDataSet tdDataSet, ReadWriteRow duplicate) {
	      // Duplicate-key checks are handed to Á's keys listener, so both sets apply the same
	      // rule.
	      ArticleLendingOrderFrame.this.Á.getKeysValidateListener().validate(tdDataSet, duplicate);
	   }
	}
  
  private class CheckAction extends AbstractAction {
	  CheckAction() {
	      super(DataModel.getDefault().getCaption("CHECK"), null);
	   }

	   public void actionPerformed(ActionEvent e) {
	      ArticleLendingOrderFrame.this.M(ArticleLendingOrderFrame.this.ì);
	   }
	}
  
  private class ConfirmAction extends AbstractAction {
	  ConfirmAction() {
	      super(DataModel.getDefault().getCaption("CONFIRM"), null);
	   }

	   public void actionPerformed(ActionEvent e) {
	      ArticleLendingOrderFrame.this.M(ArticleLendingOrderFrame.this.s);
	   }
	}
}
