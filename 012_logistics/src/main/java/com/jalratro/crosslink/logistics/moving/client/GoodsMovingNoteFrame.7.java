package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GoodsMovingNoteFrame
    extends MasterDetailFrame {
  private JLabel statusLabel;
  private LocationInputPanel fromLocationPanel; //始发库位面板
  private LocationInputPanel toLocationPanel; //目的库位面板
  private JPanel assortedPanel;
  private JdbTable bxiTable;
  private JdbTable boxTable;
  private JPanel boxPanel2;
  private JdbTextField boxCodeField;
  private JTextField searchField;
  private StorageDataSet boxDataSet;
  private TdDataSet bxiDataSet;

  private Record fromLocRecord = null;
  private Record toLocRecord = null;
  private RecordSet boxDetailRecords = null;
  private Record batchRecord = null;
  private boolean boxFilling = false;
  private boolean dirty = false;
  private boolean confirmed = false;
  private boolean enabled = true;

  private AbolishAction abolishAction = new AbolishAction();

  private class AbolishAction
      extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    } // constructor

    public void actionPerformed(ActionEvent e) {
      // Abolishes only after the user confirms; any answer but the first option leaves the note as
      // it is.
      if (JOptionPane.showConfirmDialog(GoodsMovingNoteFrame.this,
                                        MessageFormat.format(DataModel.
          getDefault()
          .
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                             new Object[] {DataModel.
                             getDefault().
                             getCaption(
                             "GMN")
                             }),
                                        getTitle(),
                                        0,
                                        3) !=
              0) {
        return;
      }
      runAction(GoodsMovingNoteFrame.this.abolishAction);
    } // actionPerformed
  } // AbolishAction

  private JCheckBox activeCheckBox;
  private JPanel boxAssisPanel;
  private LocationInputPanel allocLocationPanel; //调拨库位面板
  private Record boxToLocRecord;
  private Record boxToLocData;
  private LocationInputPanel bxiFromLocInputPanel;
  private LocationInputPanel bxiToLocInputPanel;
  private Record auditRecord;
  private Record checkRecord;

  /**
   * 保存之前，将配码明细合并到单品明细中。
   * @return boolean 是否可以继续保存。
   */
  protected boolean beforeSave() {
    if (masterDataSet.getString("ACT_STK_FORM").equals(StockForm.ASSORTED)) {
      boolean byBxi = true;
      // The status bit 2 marks an updated row; only then can the stored form differ, so the
      // original row is read to learn whether the detail lines were last built from assorted
      // lines.
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        byBxi = row.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
      }
      // If the saved form was already assorted, the detail lines came from the assorted lines, so
      // discarding unsaved edits is enough; otherwise every detail line is dropped and rebuilt
      // from the assorted lines below.
      if (byBxi) {
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }
      // The assorted line number is carried into the detail row number, so each rebuilt detail row
      // points back to its assorted line.
      HashMap bxiToDtlMap = new HashMap();
      bxiToDtlMap.put("LINE_NUM", "ROW_NUM");
      // Only the unsaved changes of the assorted lines are merged, with QTY spreading the box
      // counts into the quantity columns ALLOC_QTY and ACT_QTY.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                                          new String[] {
                                          "QTY"
                                          },
                                          new String[] {
                                          "ALLOC_BOX", "ACT_BOX"
                                          },
                                          detailDataSet,
                                          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
                                          "FROM_LOC_ID", "TO_LOC_ID", "EDITION"
                                          },
                                          new String[] {
                                          "PROD_ID", "PROD_CODE", "FROM_LOC_ID",
                                          "TO_LOC_ID"
                                          },
                                          new String[] {
                                          "ALLOC_QTY", "ACT_QTY"
                                          },
                                          bxiToDtlMap);
    }
    return true;
  } // beforeSave

  /**
   * Checks a row of one of three data sets before it is posted, filling defaults from the panels;
   * a missing value switches to the tab holding the table and throws so the row stays in edit.
   */
  protected void validateDetail(DataSet ds,
                                ReadWriteRow detailRow,
                                ReadRow arg3) throws
      Exception {
    if (ds == detailDataSet) {
      // check values
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                                          detailTable);
      }

      if (detailRow.isNull("ALLOC_QTY")) {
        detailRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
      }

      // An empty location is taken from the panel's current choice, so a line entered without a
      // location inherits the panel default; if the panel has none, the row is rejected.
      if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
        fromLocRecord = fromLocationPanel.getLocationData();
        if (fromLocRecord == null) {
          if (detailPane.getSelectedComponent() != detailPanel) {
            detailPane.setSelectedComponent(detailPanel);
          }
          throw new ColumnRequiredException(detailRow.getColumn("FROM_LOC_NUM"),
                                            detailTable);
        }
        detailRow.setString("FROM_LOC_NUM",
                            fromLocRecord.getField("LOC_NUM").getString());
      }

      if (detailRow.getString("TO_LOC_NUM").length() == 0) {
        toLocRecord = toLocationPanel.getLocationData();
        if (toLocRecord == null) {
          if (detailPane.getSelectedComponent() != detailPanel) {
            detailPane.setSelectedComponent(detailPanel);
          }
          throw new ColumnRequiredException(detailRow.getColumn("TO_LOC_NUM"),
                                            detailTable);
        }
        detailRow.setString("TO_LOC_NUM",
                            toLocRecord.getField("LOC_NUM").getString());
      }

      // A new row always gets the next line number, even if one was copied in; for example
      // MAX_LINE_NUM 7 gives 8.
      if (detailRow.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      if (detailRow.isNull("ROW_NUM")) {
        detailRow.setBigDecimal("ROW_NUM",
                                ds.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
    }
    else if (ds == bxiDataSet) {
      // check values
      if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                                          bxiTable);
      }

      if (detailRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                                          bxiTable);
      }

      if (detailRow.isNull("ALLOC_BOX")) {
        detailRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }

      if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
        auditRecord = bxiFromLocInputPanel.getLocationData();
        if (auditRecord == null) {
          if (detailPane.getSelectedComponent() != assortedPanel) {
            detailPane.setSelectedComponent(assortedPanel);
          }
          throw new ColumnRequiredException(detailRow.getColumn("FROM_LOC_NUM"),
                                            bxiTable);
        }
        detailRow.setString("FROM_LOC_NUM",
                            auditRecord.getField("LOC_NUM").getString());
      }

      if (detailRow.getString("TO_LOC_NUM").length() == 0) {
        checkRecord = bxiToLocInputPanel.getLocationData();
        if (checkRecord == null) {
          if (detailPane.getSelectedComponent() != assortedPanel) {
            detailPane.setSelectedComponent(assortedPanel);
          }
          throw new ColumnRequiredException(detailRow.getColumn("TO_LOC_NUM"),
                                            bxiTable);
        }
        detailRow.setString("TO_LOC_NUM",
                            checkRecord.getField("LOC_NUM").getString());
      }

      // When the panel is disabled, every assorted line must name a size set.
      if (!enabled && detailRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                                          bxiTable);
      }
      // Without a size set the eigen string is built from the per-size quantities; with one, the
      // stored string is used after its owner is stripped.
      String egnStr = detailRow.isNull("SAT_ID")
          ? SpecHelper.calculateEigenString(detailRow,
                                            "SPEC_GRP_ID",
                                            "QTY")
          : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
      if (egnStr.length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                          bxiTable);
      }
      // QTY$SUM is the total over the sizes, so one box of this line holds UNIT_QTY pieces.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      // A line with a block spec keeps its eigen string untouched; otherwise the owner is bound
      // only when the confirmed flag (free lines) or dirty flag (size-set lines) is set.
      if (detailRow.isNull("BLK_SPEC_ID")) {
        if (detailRow.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
          if (confirmed) {
            egnStr = SpecHelper.bindEigenStringOwner(egnStr, (BigDecimal)
                Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
          }
        }
        else if (dirty) {
          egnStr = SpecHelper.bindEigenStringOwner(egnStr, (BigDecimal)
              Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        }
        detailRow.setString("EGN_STR", egnStr);
      }
      if (detailRow.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    }
    else if (ds == boxDataSet) {
      if (detailRow.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel2) {
          detailPane.setSelectedComponent(boxPanel2);
        }
        throw new ColumnRequiredException(detailRow.getColumn("BOX_CODE"),
                                          boxTable);
      }

      if (detailRow.getString("FROM_LOC_NUM").length() == 0) {
        if (detailPane.getSelectedComponent() != boxPanel2) {
          detailPane.setSelectedComponent(boxPanel2);
        }
        throw new ColumnRequiredException(detailRow.getColumn(
            "FROM_LOC_NUM"), boxTable);
      }

      if (detailRow.getString("TO_LOC_NUM").length() == 0) {
        boxToLocData = allocLocationPanel.getLocationData();
        if (boxToLocData == null) {
          if (detailPane.getSelectedComponent() != boxPanel2) {
            detailPane.setSelectedComponent(boxPanel2);
          }
          throw new ColumnRequiredException(detailRow.getColumn(
              "TO_LOC_NUM"), boxTable);
        }
        detailRow.setString("TO_LOC_NUM", boxToLocData.getField("LOC_NUM").getString());
      }

      if (detailRow.isNull("ALLOC_BOX")) {
        detailRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }

      // The flag is raised while box contents are written into the other data sets, and the
      // finally block lowers it even if a fill throws.
      boxFilling = true;

      try {
        final String[] boxBindCols = new String[] {
            "FROM_LOC_ID", "FROM_LOC_NUM",
            "TO_LOC_ID", "TO_LOC_NUM"};
        final String[] assortedBoxCols = new String[] {
            "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
            "FROM_LOC_ID", "TO_LOC_ID"};
        final String[] atomicBoxCols= new String[] {
            "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"};

        // A null old row means a new box line: its contents are simply added.
        if (arg3 == null) {
          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                batchRecord,
                false,
                bxiDataSet,
                "ACT_BOX",
                assortedBoxCols,
                boxBindCols,
                new Object[] {
                detailRow.getBigDecimal("FROM_LOC_ID"),
                detailRow.getString("FROM_LOC_NUM"),
                detailRow.getBigDecimal("TO_LOC_ID"),
                detailRow.getString("TO_LOC_NUM")
                },
                null
                );
          }
          BoxHelper.fillInDetail(
              boxDetailRecords,
              false,
              detailDataSet,
              "ACT_QTY",
              atomicBoxCols,
              boxBindCols,
              new Object[] {
              detailRow.getBigDecimal("FROM_LOC_ID"),
              detailRow.getString("FROM_LOC_NUM"),
              detailRow.getBigDecimal("TO_LOC_ID"),
              detailRow.getString("TO_LOC_NUM")
              },
              null
              );
        }
        else {
          // 先按原箱码处理，再按当前箱的内容处理
          if (BoolStr.getBoolean(arg3.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                arg3.getString("BOX_CODE"),
                true,
                bxiDataSet,
                "ACT_BOX",
                assortedBoxCols,
                boxBindCols,
                new Object[] {
                detailRow.getBigDecimal("FROM_LOC_ID"),
                detailRow.getString("FROM_LOC_NUM"),
                detailRow.getBigDecimal("TO_LOC_ID"),
                detailRow.getString("TO_LOC_NUM")
                },
                null
                );
          }
          BoxHelper.fillInDetail(arg3.getString("BOX_CODE"),
                                 true, detailDataSet, "ACT_QTY",
                                 atomicBoxCols,
                                 boxBindCols,
                                 new Object[] {
                                 detailRow.getBigDecimal("FROM_LOC_ID"),
                                 detailRow.getString("FROM_LOC_NUM"),
                                 detailRow.getBigDecimal("TO_LOC_ID"),
                                 detailRow.getString("TO_LOC_NUM")
                                 },
                                 null);
          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                batchRecord,
                false,
                bxiDataSet,
                "ACT_BOX",
                assortedBoxCols,
                boxBindCols,
                new Object[] {
                detailRow.getBigDecimal("FROM_LOC_ID"),
                detailRow.getString("FROM_LOC_NUM"),
                detailRow.getBigDecimal("TO_LOC_ID"),
                detailRow.getString("TO_LOC_NUM")
                },
                null
                );
          }
          BoxHelper.fillInDetail(
              boxDetailRecords,
              false,
              detailDataSet,
              "ACT_QTY",
              atomicBoxCols,
              boxBindCols,
              new Object[] {
              detailRow.getBigDecimal("FROM_LOC_ID"),
              detailRow.getString("FROM_LOC_NUM"),
              detailRow.getBigDecimal("TO_LOC_ID"),
              detailRow.getString("TO_LOC_NUM")
              },
              null
              );
        }
      }
      finally {
        boxFilling = false;
      }
    }
  }

  private class BoxDataSetBoxCodeColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Looks up a box code as it is typed into the box list and copies its class, color, size set,
     * eigen string and current location into the row.
     */
    public void validate(DataSet ds, Column col, Variant val) throws Exception {
      // An empty code is stored as null and every value taken from the previous box is cleared, so
      // no stale data remains on the line.
      if (val.getString().length() == 0) {
        val.setNull(1);
        ds.setAssignedNull("BXI_ENABLED");
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("SAT_ID");
        ds.setAssignedNull("EGN_STR");
        ds.setAssignedNull("FROM_LOC_ID");
        ds.setAssignedNull("FROM_LOC_NUM");
        ds.setAssignedNull("ALLOC_BOX");
        ds.setAssignedNull("ACT_BOX");
      }
      else {
        try {
          Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(Box.class);
          VariantHolder errmsg = new VariantHolder();
          VariantHolder resultvh = new VariantHolder();
          // The lookup answers in the first two record sets: the box header and the single-product
          // lines the box is built from.
          resultvh.value = new RecordSet[] {new RecordSet(), new RecordSet(), null};
          if (box.get(val.getString(), resultvh, errmsg)) {
            batchRecord = ( (RecordSet[]) resultvh.value)[0].getRecord(0);
            //构成组合箱的单品明细行的存放
            boxDetailRecords = ( (RecordSet[]) resultvh.value)[1];

            // For an assorted-boxed move, a box that is not an assorted box is rejected.
            if (masterDataSet.getString("ACT_STK_FORM").
                equals(StockForm.ASSORTED_BOXED)) {
              if (!BoolStr.getBoolean(batchRecord.getField("BXI_ENABLED")
                                      .toString())) {
                throw new
                    Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                          new Object[] {DataModel.getDefault().
                                          getCaption("BOX"), val.getString(),
                                          DataModel.getDefault().
                                          getCaption("ASSORTED_BOX")}));
              }
            }

            //通过箱码查找所在库位
            BoxedStock bxdStk = (BoxedStock) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(BoxedStock.class);
            resultvh.value = new TransientRecordSet();
            // The box's current location in this warehouse becomes the source location; if it
            // cannot be found, the code is rejected.
            if (bxdStk.getLocation(masterDataSet.getBigDecimal("WAREH_ID"),
                                   val.getString(), resultvh, errmsg)) {
              ;
            }
            else {
              throw new Exception( (String) errmsg.value);
            }

            ds.setString("BXI_ENABLED", batchRecord.getField("BXI_ENABLED").
                         getString());
            ds.setBigDecimal("PROD_CLS_ID", batchRecord.getField("PROD_CLS_ID").
                             getNumber());
            ds.setBigDecimal("COLOR_ID", batchRecord.getField("COLOR_ID").
                             getNumber());
            if (! (batchRecord.getField("SAT_ID").isNull())) {
              ds.setBigDecimal("SAT_ID", batchRecord.getField("SAT_ID").
                               getNumber());
            }
            ds.setBigDecimal("FROM_LOC_ID",
                             ( (RecordSet) resultvh.value).getRecord(0).
                             getField("LOC_ID").getNumber());
            ds.setString("FROM_LOC_NUM",
                         ( (RecordSet) resultvh.value).getRecord(0).getField("LOC_NUM").
                         getString());
            ds.setString("EGN_STR", batchRecord.getField("EGN_STR").getString());
            // A scanned box is planned as zero and counted as one actual box.
            ds.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            ds.setBigDecimal("ACT_BOX", BigDecimal.ONE);

          }
          else {
            throw new RemoteException( (String) errmsg.value);
          }
        }
        finally {
          if (!BoolStr.getBoolean(ds.getString("BXI_ENABLED"))) {
            batchRecord = null;
          }
        }
      }
    }
  }

  private class BoxDataSetActBoxColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Any positive box count is forced to one and any negative count to minus one, because a box
     * line stands for exactly one whole box moved in or out.
     */
    public void changed(DataSet dataset, Column column, Variant val) {
      if (val.getBigDecimal().compareTo(BigDecimal.ZERO) > 0) {
        boxDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
      }
      else if (val.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        BigDecimal actCount = new BigDecimal( -1);
        boxDataSet.setBigDecimal("ACT_BOX", actCount);
      }
    }
  }

  private class BoxClearAction
      extends AbstractAction {

    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    } // constructor

    public void actionPerformed(ActionEvent event) {
      boxDataSet.deleteAllRows();
    }
  } // BoxClearAction

  private class BoxAssisInputCheckItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      boxAssisPanel.setVisible(activeCheckBox.isSelected());
    }
  }

  /**
   * Searching uses the owner and the trimmed text; empty text gives no key.
   */
  protected Object buildSearchKey() throws Exception {
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    if (searchField.getText().length() > 0) {
      return new Object[] { // searchKey
          ownerId, searchField.getText().trim()};
    }
    else {
      return null;
    }
  }
}
