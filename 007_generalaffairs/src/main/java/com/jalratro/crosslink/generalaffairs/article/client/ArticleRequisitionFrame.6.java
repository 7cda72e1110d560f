package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ArticleRequisitionFrame extends MasterDetailFrame {
  private AbolishAction Ü = new AbolishAction();

  private Record ā = null;
  private Record û = null;
  private boolean Ĝ = false;
  private ProductBxiInputPanel æ;
  private JCheckBox A;
  private JdbTable Ã;
  private TableScrollPane e;
  private JLabel s;
  private JLabel l;
  private StorageDataSet â;
  private TdDataSet i;
  private TdDataSet ª;
  private boolean Í = true;
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // yes/no option, question message; 0 is the "yes" answer
      if (JOptionPane.showConfirmDialog(ArticleRequisitionFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"), new Object[] {DataModel.getDefault()
          .getCaption("ARQ")}), getTitle(),
          0, 3) !=
          0) {
        return;
      }
      // Runs only after the user confirms with "yes".
      M(Ü);
    }
  }
  class ArqTypeControl {
    String arqType;
    boolean delivWarehReqd;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;

    ArqTypeControl() {
      reset();
    }

    void reset() {
      delivWarehReqd = false;
      bxiEnabled = false;
      bxiEnabledAlt = true;
    }

    /**
     * Flags fall back to the reset defaults when the type is not found in dataSet.
     */
    void load(String arqType, DataSet dataSet) {
      this.arqType = arqType;
      reset();
      DataRow lookupRow = new DataRow(dataSet, new String[] {"ARQ_TYPE"});
      lookupRow.setString("ARQ_TYPE", arqType);
      if (dataSet.locate(lookupRow, 32)) {
        delivWarehReqd = BoolStr.getBoolean(dataSet.getString(
            "DELIV_WAREH_REQD"));
        bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString(
            "BXI_ENABLED_ALT"));
      }
    }
  }
  private class BxiAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      // The panel is refreshed only when it becomes visible.
      æ.setVisible(A.isSelected());
      if (æ.isVisible()) {
        O();
      }
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
       final HashMap options = new HashMap();
      options.put("BULK_BXI_ENABLED", Í);
       RecordSet rs = ProductBxiSelectDialog.select(ArticleRequisitionFrame.this,
          null, options, true,false);

      if (rs != null) {
        // An untouched new row (no product class yet) is discarded rather than posted, so the
        // batch does not leave an empty line behind.
        if (i.isEditingNewRow() && i.isNull("PROD_CLS_ID")) {
          i.cancel();
        } else {
          i.post();
        }
        i.last();
        for (int index = 0; index < rs.recordCount(); index++) {

          ā=rs.getRecord(index);
          String prod_cls_code = ā.getField("PROD_CLS_CODE").getString();
          BigDecimal color_id=ā.getField("COLOR_ID").getNumber();
          String edition=ā.getField("EDITION").getString();
          String egnStr =ā.getField("EGN_STR").getString();
          String sat_num=ā.getField("SAT_NUM").getString();
          String blkSpecNum=ā.getField("BLK_SPEC_NUM").getString();
      // Each picked record becomes its own posted row, appended after the current last row.
      i.insertRow(false);
          ā=rs.getRecord(index);

          i.setString("PROD_CLS_CODE",prod_cls_code);
          i.setBigDecimal("COLOR_ID",color_id);
          i.setString("EDITION",edition);
          i.setString("EGN_STR",egnStr);
          // Quantities come from the set number when given, else from the block spec, else
          // straight from the eigen string; the column validators fill QTY$ columns for the first
          // two.
          if(sat_num.length()>0){
            i.setString("SAT_NUM",sat_num);
          } else if (blkSpecNum.length() > 0) {
            i.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, i, "QTY", true);
          }

          // Every batch-added line starts at one box.
          i.setBigDecimal("BOX",BigDecimal.ONE);
          i.post();
        }
      }

    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {

        i.deleteAllRows();

    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      
      RecordSet rs = SpecInProductSelectDialog.select(
          ArticleRequisitionFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        // The chosen record is kept so the BLK_SPEC_NUM validator can take SPEC_ID from it without
        // a second lookup.
        û = rs.getRecord(0);
        // Variant type 16 is the string type, matching the SPEC_NUM value set next.
        Variant v = new Variant(16);
        v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
          getColumnCustomEditListener().customEdit(dataSet,column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws DataSetException,Exception{

      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet,column,newValue);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      M(column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      M(column);
      N(column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet,column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet,Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet,column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue)throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
          validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      N(column);
    }
    @Override
    public void validate(DataSet dataSet,Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Quantity is rounded half-up to the row's QTY_DIGIT decimal places, e.g. 2.345 with
        // QTY_DIGIT 2 becomes 2.35.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet,Column column, Variant newValue) {
      M(column);
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Selected view rows are converted to internal row ids first, because deleting shifts view
      // positions; deleting by view index in one pass would remove the wrong rows.
      if (Ã.getSelectedRowCount() > 1) {
        int[] selectedRows = Ã.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int index = 0; index < selectedRows.length; index++) {
          i.goToRow(selectedRows[index]);
          internalRows[index] = i.getInternalRow();
        }

        for (long row : internalRows) {
          i.goToInternalRow(row);
          i.deleteRow();
        }
      } else {
        i.deleteRow();
      }
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      try {
        i.insertRow(false);
      } catch (DataSetException ex) {
        // The error goes to registered DataSet exception listeners when present so it is shown
        // against the grid; otherwise it propagates.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              i, Ã, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {

    @Override
public void validate(DataSet dataSet,Column column,Variant newValue) {            
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared first so an empty set number leaves the row with no set at all.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }
        // Choosing a set replaces a block-spec entry; the two are mutually exclusive on a row.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        Record satRec = SatHelper.getBySatNumber(dataSet.
            getString("SPEC_GRP_ID"), newValue.getString());
        String eigenStr = satRec.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRec.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigenStr);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (!newValue.isNull() && newValue.getString().length() > 0) {
          // û is set only when the spec came from the custom-edit dialog; a typed value has no
          // record yet and must be looked up by product number with a "#" prefix on the spec
          // number.
          if (û == null) {
            VariantHolder rsHolder = new VariantHolder();
            rsHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            try {
              if (ProductHelper.getByNumber(
                  new Object[] {dataSet.getString("PROD_CLS_CODE"),
                  dataSet.getString("COLOR_CODE"),
                  "#" + newValue.getString(),
                  dataSet.getString("EDITION")}, false
                  , null,rsHolder, messageHolder
                  )) {
                û = ((RecordSet) rsHolder.value).getRecord(0);
              } else {
                throw new Exception((String) messageHolder.value);
              }
            } catch (Exception ex) {
              // Lookup failures are rethrown as DataSetException so the data set rejects the edit
              // and shows the message.
              throw new DataSetException(ex.getMessage());
            }
          }
          BigDecimal specId = û.getField("SPEC_ID").getNumber();
          // The record picked in the dialog is used once and cleared here, so a later typed
          // BLK_SPEC_NUM is looked up again instead of reusing a stale selection.
          û = null;
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          String eigenStr = specId + "=1";
          SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
          // UNKNOWN_ID in SAT_ID is the marker that the load listener later uses to recognise a
          // block-spec row.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", eigenStr);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        } else {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // Only the marker value is cleared; a real set id stays when the block spec is emptied.
          if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Changing any size quantity by hand means the row no longer matches its set, so the set
        // and (when present) the block-spec number are dropped.
        if (!dataSet.isNull("SAT_ID")) {
          if (newValue.getBigDecimal().
              compareTo(dataSet.getBigDecimal(column.getColumnName())) !=
              0 ||
              newValue.isNull() != dataSet.isNull(column.getColumnName())) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      } else if (column.getColumnName().equals("BOX")) {
        // Negative BOX values are refused unless Ĝ is set.
        if (!newValue.isNull() && (!Ĝ &&
            newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              new Object[] {
              DataModel.getDefault().getCaption("ARQ_BXI.BOX"),
              0}));
        }
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow row) {
      // A missing or unknown colour leaves COLOR_CODE unset; the exception is ignored so loading
      // continues.
      try {
        row.setString("COLOR_CODE",
                      ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {
      }

      String eigenStr = row.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenStr, row, "QTY", true);
      // SAT_ID equal to Global.UNKNOWN_ID marks a row entered by block spec rather than by a set,
      // so the block-spec columns are rebuilt from the stored eigen string.
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // For block-spec rows EGN_STR has the form "<specId>=1" (built in the BLK_SPEC_NUM
        // branch), so the part before "=" is the spec id; other forms would make this parse fail.
        BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", specId);
        row.setString("BLK_SPEC_NUM",
                      SpecHelper.getBySpecId(specId).getField("SPEC_NUM").
                      getString());
      }
      else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }

      // Events on â are off during reset so clearing it does not fire listeners; the finally block
      // turns them back on even if reset fails.
      â.enableDataSetEvents(false);
      try {
        â.reset();
      }
      finally {
        â.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent e) {
      â.enableDataSetEvents(false);
      try {
        â.reset();
      }
      finally {
        â.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet,ReadWriteRow row) {
      ª.getKeysValidateListener().validate(dataSet,row);
    }
  }

}
