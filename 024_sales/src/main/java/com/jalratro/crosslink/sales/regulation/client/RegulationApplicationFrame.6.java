package com.jalratro.crosslink.sales.regulation.client;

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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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

/**
 * Master-detail frame for regulation applications. When the master's BXI_ENABLED flag is set,
 * lines are edited in bxiTdDataSet and merged into detailDataSet only on save.
 */
public class RegulationApplicationFrame extends MasterDetailFrame {
  private JLabel amountLabel;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JCheckBox bxiCheckBox;

  private JdbTable bxiTable;

  private JLabel destUnitNumLabel;

  private ProductBxiInputPanel bxiInputPanel;

  private JCheckBox allCheckBox;

  private StorageDataSet bulkDataSet;

  private StorageDataSet auxDataSet;
  
  private TdDataSet bxiTdDataSet;

  private boolean allowNegativeBox = false;

  private boolean bulkBxiEnabled = true;

  /**
   * Read once per frame from the default consumer's environment. It scopes every unit and
   * personnel picker below.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");
  
  private RgaTypeControl rgaTypeControl = new RgaTypeControl();
  
  private Record reuseRecord = null;
  
  private Record currentBxiRecord = null;
  
  private AbolishAction abolishAction = new AbolishAction();

  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {      
      boolean wasBxiEnabled = true;

      // Status bit 2 marks an existing row being edited; only then can the stored original row
      // show whether BXI was already on. A new row keeps the default of true.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        wasBxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
      }

      // If BXI was already on, the detail rows still match it, so pending detail edits are dropped
      // and only the BXI delta is applied. If BXI was just switched on, the old detail rows don't
      // match the BXI lines and are all deleted first.
      if (wasBxiEnabled)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();

      // Detail rows are keyed by product class, color, spec and edition. Each BXI line's QTY is
      // scaled by its BOX count before merging, and PROD_ID and PROD_CODE are carried across.
      DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[] {"QTY"},
          new String[] {"BOX"}, detailDataSet, new String[] {"PROD_CLS_ID",
              "COLOR_ID", "SPEC_ID", "EDITION"}, new String[] {"PROD_ID",
              "PROD_CODE"}, new String[] {"QTY"});
    }

    return true;
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    // The unit scope is resynced only while a panel that depends on it is showing.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
      syncUnitScope();
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "SRC_UNIT_NUM", "DELIV_WAREH_NUM", "DEST_UNIT_NUM", "RCV_WAREH_NUM",
        "OPR_CODE", "CHKR_NUM"}, new ConditionValuePickable() {
      // Unit and warehouse fields open the unit dialog, and operator and checker fields open the
      // personnel dialog. Several picks become a String array and one pick a single String. A
      // cancelled dialog leaves the holder untouched and returns false.
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object pickedValue = null;
        String fn = item.name;

        if (fn.equals("SRC_UNIT_NUM") || fn.equals("DELIV_WAREH_NUM")
            || fn.equals("RCV_WAREH_NUM") || fn.equals("DEST_UNIT_NUM")) {
          // VE is the unit type filter for source units and WH for warehouses. The destination
          // unit passes null, so it has no type filter.
          String scr = "VE";

          if (fn.equals("DELIV_WAREH_NUM") || fn.equals("RCV_WAREH_NUM"))
            scr = "WH";
          else if (fn.equals("DEST_UNIT_NUM"))
            scr = null;

          RecordSet rs = SysOwnerUnitSelectDialog.select(
              RegulationApplicationFrame.this, ownerId, scr, null, true, true);

          if (rs != null) {
            int cnt = rs.recordCount();

            if (cnt > 1) {
              String[] ary = new String[cnt];

              for (int i = 0; i < cnt; ++i)
                ary[i] = rs.getRecord(i).getField("UNIT_NUM").getString();

              pickedValue = ary;
            } else
              pickedValue = rs.getRecord(0).getField("UNIT_NUM").getString();
          }
        } else if (fn.equals("OPR_CODE") || fn.equals("CHKR_NUM")) {
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              RegulationApplicationFrame.this, ownerId, "US", null, true, true);

          if (rs != null) {
            int cnt = rs.recordCount();

            if (cnt > 1) {
              String[] ary = new String[cnt];

              for (int i = 0; i < cnt; ++i)
                ary[i] = rs.getRecord(i).getField(
                    fn.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
                    .getString();

              pickedValue = ary;
            } else
              pickedValue = rs.getRecord(0).getField(
                  fn.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
                  .getString();
          }
        }

        if (pickedValue != null)
          holder.value = pickedValue;

        return pickedValue != null;
      }
    });
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // yes/no question; anything but "yes" cancels
      if (JOptionPane.showConfirmDialog(
          RegulationApplicationFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("RGA")),
          RegulationApplicationFrame.this.getTitle(),
          0, 3) != 0)
        return;

      runActionOnServer(abolishAction);
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The assist panel follows allCheckBox, and the scope is resynced only when the panel
      // becomes visible.
      bxiInputPanel.setVisible(allCheckBox.isSelected());

      if (bxiInputPanel.isVisible())
        syncUnitScope();
    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap options = new HashMap();
      options.put("BULK_BXI_ENABLED", bulkBxiEnabled);

      RecordSet rs = ProductBxiSelectDialog.select(
          RegulationApplicationFrame.this,
          null, options, true, false);

      if (rs != null) {
        // An empty new row with no product class is discarded rather than posted, so posting can't
        // fail validation on a blank line.
        if (bxiTdDataSet.isEditingNewRow()
            && bxiTdDataSet.isNull("PROD_CLS_ID"))
          bxiTdDataSet.cancel();
        else
          bxiTdDataSet.post();
        
        // New lines are appended after the last existing row.
        bxiTdDataSet.last();

        for (int i = 0, cnt = rs.recordCount(); i < cnt; ++i) {
          
          currentBxiRecord = rs.getRecord(i);
          String pcCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String edi = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String eespNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          
          // Every field is read from the record before insertRow, because inserting can trigger
          // listeners that use currentBxiRecord.
          bxiTdDataSet.insertRow(false);
          
          currentBxiRecord = rs.getRecord(i);
          
          bxiTdDataSet.setString("PROD_CLS_CODE", pcCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edi);
          bxiTdDataSet.setString("EGN_STR", egnStr);
          
          // Quantities come from the size assortment if there is one, otherwise from the single
          // bulk spec, and otherwise straight from the eigen string. Setting SAT_NUM or
          // BLK_SPEC_NUM fills the QTY columns through BxiTdDataSetColumnChangeListener.
          if(satNum.length() > 0)
            bxiTdDataSet.setString("SAT_NUM", satNum);
          else if(eespNum.length() > 0)
            bxiTdDataSet.setString("BLK_SPEC_NUM", eespNum);
          else
            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
          
          // Each new line starts at one box.
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          
          bxiTdDataSet.post();
        }
        
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {     
      RecordSet rs = SpecInProductSelectDialog.select(
          RegulationApplicationFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

      if (rs != null) {
        // The chosen spec record is kept so the BLK_SPEC_NUM validator can use it directly instead
        // of looking the spec up by number. That validator clears it once used.
        reuseRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      }
      return null;
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      // The BXI grid reuses the editors and validators of the matching detail columns, so both
      // grids follow the same rules.
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
          .customEdit(ds, col);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          ds, col, newVal);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
          .customEdit(ds, col);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal)
        throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(ds, col, newVal);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(
              ds, col);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal)
        throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          ds, col, newVal);
    }
  }

  private class BxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal) {
      // Rounds half-up to the row's QTY_DIGIT scale; for example, 2.345 with QTY_DIGIT 2 becomes
      // 2.35.
      if (!newVal.isNull())
        newVal.setBigDecimal(newVal.getBigDecimal().setScale(
            ds.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // With a single selected row, the current row is deleted directly.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiTable.getSelectedRows();
        long[] ary = new long[selectedRows.length];

        // collect internal row ids first, since deleting shifts visible row indexes
        for (int i = 0; i < selectedRows.length; ++i) {
          bxiTdDataSet.goToRow(selectedRows[i]);
          ary[i] = bxiTdDataSet.getInternalRow();
        }

        for (long intRno : ary) {
          bxiTdDataSet.goToInternalRow(intRno);
          bxiTdDataSet.deleteRow();
        }
      } else
        bxiTdDataSet.deleteRow();
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // The error goes to registered DataSet exception listeners when there are any, and is
        // rethrown only when none exist.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
        else
          throw ex;
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column col, Variant newVal) {
      if (col.getColumnName().equals("SAT_NUM")) {
        // Any change to SAT_NUM clears SAT_ID first, so an emptied SAT_NUM leaves the row with no
        // assortment.
        ds.setAssignedNull("SAT_ID");

        if (newVal.getString().length() == 0)
          return;

        // A size assortment and a bulk spec exclude each other, so choosing an assortment clears
        // the bulk spec number.
        if (!ds.isNull("BLK_SPEC_ID"))
          ds.setAssignedNull("BLK_SPEC_NUM");

        // spread the eigen string of the chosen size assortment over the QTY columns
        Record satRecord = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
            newVal.getString());
        String eigenStr = satRecord.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);

        ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        ds.setString("EGN_STR", eigenStr);
      } else if (col.getColumnName().equals("BLK_SPEC_NUM")) {
        if ((newVal.isNull() || newVal.getString().length() == 0)) {
          ds.setAssignedNull("BLK_SPEC_ID");
          
          // Clearing the bulk spec also clears SAT_ID, but only if SAT_ID holds the UNKNOWN_ID
          // marker for a bulk-spec row; a real assortment id stays.
          if (ds.getBigDecimal("SAT_ID")
              .compareTo(Global.UNKNOWN_ID) == 0)
            ds.setAssignedNull("SAT_ID");
        } else {
          // Without a record picked in the dialog, the spec is looked up by product class, color,
          // "#"-prefixed spec number and edition. A failed lookup is raised as a DataSetException
          // carrying the log message.
          if (reuseRecord == null) {
            VariantHolder vhRsCnt = new VariantHolder();
            vhRsCnt.value = new TransientRecordSet();
            VariantHolder vhLog = new VariantHolder();
            Object[] qryAry = new Object[] {
                ds.getString("PROD_CLS_CODE"), ds.getString("COLOR_CODE"),
                "#" + newVal.getString(), ds.getString("EDITION")};

            try {
              if (!ProductHelper.getByNumber(qryAry, false, null, vhRsCnt, vhLog))
                throw new Exception((String) vhLog.value);
              else
                reuseRecord = ((RecordSet) vhRsCnt.value).getRecord(0);
            } catch (Exception e) {
              throw new DataSetException(e.getMessage());
            }
          }

          BigDecimal specId = reuseRecord.getField("SPEC_ID").getNumber();
          // reuseRecord is consumed once, so a later typed value never reuses an old dialog pick.
          reuseRecord = null;
          ds.setAssignedNull("SAT_NUM");
          
          ds.setAssignedNull("BLK_SPEC_ID");
          
          // a single spec gets quantity 1; SAT_ID marks such a row with UNKNOWN_ID
          String eigenStr = specId + "=" + 1;
          SpecHelper.fillInEigenString(eigenStr, ds, "QTY", true);

          ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          ds.setString("EGN_STR", eigenStr);
          ds.setBigDecimal("BLK_SPEC_ID", specId);          
        }
      } else if (col.getColumnName().startsWith("QTY$")) {
        // This fires only on rows that come from an assortment or bulk spec, and only when the
        // value or its null state really changes. Typing the same value keeps the link.
        if (!ds.isNull("SAT_ID") && 
             (newVal.getBigDecimal().compareTo(ds.getBigDecimal(col.getColumnName())) != 0 
                 || !newVal.isNull() != !ds.isNull(col.getColumnName()))) {
          // a manually changed quantity no longer matches the assortment
          ds.setAssignedNull("SAT_ID");

          ds.setAssignedNull("SAT_NUM");

          if (!ds.isNull("BLK_SPEC_ID"))
            ds.setAssignedNull("BLK_SPEC_NUM");
        }
      } else if (col.getColumnName().equals("BOX")) {
        // Negative box counts are rejected unless allowNegativeBox is set; null is allowed.
        if (!newVal.isNull() && !allowNegativeBox
            && newVal.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("GBA_BXI.BOX"), 0));
      }
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowCnt, ReadWriteRow row) {
      try {
        // If the color can't be resolved, COLOR_CODE is left unset and loading goes on.
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
        ;
      }

      String eigenStr = row.getString("EGN_STR");
      
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);

      // Rows marked with UNKNOWN_ID were built from one bulk spec, so the spec id is recovered
      // from the part of the eigen string before "=". For example, "42=1" gives 42.
      if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal specId = new BigDecimal(eigenStr.split("=")[0]);
        row.setBigDecimal("BLK_SPEC_ID", specId);
        row.setString("BLK_SPEC_NUM",
            SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
      } else {
        row.setAssignedNull("BLK_SPEC_ID");
        row.setAssignedNull("BLK_SPEC_NUM");
      }
      
      // Events are turned off so resetting bulkDataSet during a row load doesn't set off its
      // listeners. The finally block turns them back on even if the reset fails.
      bulkDataSet.enableDataSetEvents(false);

      try {
        bulkDataSet.reset();
      } finally {
        bulkDataSet.enableDataSetEvents(true);
      }
    }
  }
}
