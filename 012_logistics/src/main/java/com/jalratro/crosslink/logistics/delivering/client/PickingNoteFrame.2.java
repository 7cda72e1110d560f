package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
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
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JButton;
import javax.swing.JLabel;

public class PickingNoteFrame
    extends MasterDetailFrame {

  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private DtlSplitAction dtlSplitAction = new DtlSplitAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  private JLabel infoLabel;
  private JLabel hyperlinkLabel;
  private ProductInputPanel productInputPanel;
  private LocationInputPanel adoptedLocationPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private BoxInputPanel boxInputPanel;
  private LocationInputPanel boxLocationInputPanel;

  private JLabel labelCount;
  private JLabel bxiRowCountLabel;
  private JdbTable bxiTable;
  private JdbTable boxTable;
  private JLabel boxRowCountLabel;
  private StorageDataSet uidDataSet;
  private JButton actionButton;
  private StorageDataSet boxDataSet;
  private TdDataSet bxiDataSet;

  private Record assistRecord = null;
  private Record currentBxiRecord = null;

  private class DetailDataSetEditListener
      extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // Runs only for a user deletion, not while box rows are being filled or while the detail
      // data set is still loading.
      if (!boxFilling &&
          !(Boolean)detailLoadings.get(detailDataSet)) {
        try {
          // Setting boxFilling before the deletions keeps this listener from acting again on rows
          // it removes itself. The finally block clears it even when a delete throws.
          boxFilling = true;

          DataRow uidLocator = new DataRow(uidDataSet, "LINE_NUM");

          uidLocator.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
          // Remove as many UID rows of this line as its quantity
          for (int i = dataSet.getBigDecimal("ACT_QTY").intValue();
               uidDataSet.locate(uidLocator, 32) && i > 0; i--) {
            uidDataSet.deleteRow();
          }
        } finally {
          boxFilling = false;
        }
      }
    }
  }

  private class MasterDataSetEditListener
      extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // Every new note starts with the current owner's ID, code and name.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      if (externalOptions != null) {
        String gdnNum = (String)externalOptions.get("GDN_NUM");

        // A non-empty GDN_NUM passed in the external options pre-fills the new note; an empty or
        // missing value leaves the field unset.
        if (gdnNum != null && gdnNum.length() > 0) {
          dataSet.setString("GDN_NUM", gdnNum);
        }
      }
    }
  }

  public PickingNoteFrame() {
    setBounds(0, 0, 800, 660);

    try {
      initLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Packing happens after the layout is built, so the sizes come from the components. This may
    // replace the bounds set above.
    pack();

    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnId) {
        if (masterDataSet.isOpen()) {
          // ACT_STK_FORM is compared with equals(), so a null value here throws instead of
          // returning false.
          String stkForm = masterDataSet.getString("ACT_STK_FORM");
          // "是否拆包发料"
          boolean openPack = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.ASSORTED);
          boolean usePackingSys = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.BULK_BOXED);
          // The detail grid is editable only when the stock form is neither assorted nor boxed and
          // PICK_UID_REQD is false. The first bracketed test adds nothing to that, because the two
          // trailing conditions already require both forms to be absent.
          boolean pureEditable = !(
              BoolStr.getBoolean(masterDataSet.getString("PICK_UID_REQD")) &&
              !openPack
              && !usePackingSys)
              && !usePackingSys
              && !openPack;

          return pureEditable;
        } else {
          return false;
        }
      }
    });

    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnId) {
        if (masterDataSet.isOpen()) {
          String stkForm = masterDataSet.getString("ACT_STK_FORM");
          // "是否拆包发料"
          boolean openPack = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.ASSORTED);
          boolean usePackingSys = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.BULK_BOXED);
          boolean pureEditable = !(
              BoolStr.getBoolean(masterDataSet.getString("PICK_UID_REQD")) &&
              !openPack
              && !usePackingSys);

          // The box-item grid is editable only for an assorted, non-boxed stock form;
          // assorted-boxed and bulk-boxed forms always lock it.
          return pureEditable && !usePackingSys && openPack;
        } else {
          return false;
        }
      }
    });

    // 启用超链接
    UIHelper.enableHyperlink(hyperlinkLabel, true);

    // 控制连续输入
    adoptedLocationPanel.setNextComponent(productInputPanel);
    bxiLocationInputPanel.setNextComponent(productBxiInputPanel);
    boxLocationInputPanel.setNextComponent(boxInputPanel);

    // 为masterDataSet注册监听器
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // productInputPanel
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
      detailDataSet, null, "ACT_QTY",
      new ProductInputPanel.QuantityRowFilterable() {
        public boolean match(int row) {
          if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
            return true; // 未设置货位管理, 则提取全部detailDataSet的记录
          }

          // Location management is on but no location has been chosen, so no row matches.
          if (adoptedLocationPanel.getLocationData() == null) {
            return false;
          }

          BigDecimal locId = adoptedLocationPanel.getLocationData()
              .getField("LOC_ID").getNumber();
          Variant v = new Variant();

          detailDataSet.getVariant("LOC_ID", row, v);

          // A row whose LOC_ID equals the chosen location counts toward the loaded quantity.
          // compareTo is used so that values differing only in scale, such as 5 and 5.0, still
          // match.
          if (v.getBigDecimal().compareTo(locId) == 0) {
            return true;
          } else {
            return false;
          }
        }
      });

    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        // Batch input is still accepted on a locked grid when UID scanning is open, because UID
        // picking can require entry that the grid itself does not allow.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (adoptedLocationPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          0);
            return;
          }

          locNum = adoptedLocationPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }
        // 结束批录入前的修改编辑
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }

        detailTable.getDataSet().post();

        DataRow locator;

        if (adpoted) {
          // Rows are matched on product code and, when locations are used, also on location. The
          // same product at two locations therefore stays on two lines.
          locator = new DataRow(detailDataSet, new String[] {"PROD_CODE", "LOC_NUM"});
        } else {
          locator = new DataRow(detailDataSet, new String[] {"PROD_CODE"});
        }

        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); i++) {
          assistRecord = records.getRecord(i);

          String code = assistRecord.getField("PROD_CODE").getString();
          BigDecimal quantity = assistRecord.getField("QTY").getNumber();
          boolean found = false;

          locator.setString("PROD_CODE", code);
          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          // A match adds to the quantity when accumulative is set, otherwise replaces it when
          // overwrite is set. With neither set, a duplicate stops the whole batch with an error,
          // and records already processed stay posted.
          if (detailDataSet.locate(locator, 32)) {
            if (accumulative || overwrite) {
              found = true;
              detailDataSet.editRow();
              // Accumulate or overwrite the quantity.
              detailDataSet.setBigDecimal("ACT_QTY", accumulative ? detailDataSet.getBigDecimal("ACT_QTY").
                                          add(quantity) : quantity);
              detailDataSet.post();
              // Cleared after an update, so only freshly inserted rows are filled from the current
              // input record. It is reassigned before the insert below, presumably for the data
              // set's insert hooks.
              assistRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), code));
            }
          }

          if (!found) {
            // Rows are inserted only for products not found above; accumulative and overwrite have
            // no effect on new rows.
            detailDataSet.insertRow(false);
            assistRecord = records.getRecord(i);

            detailDataSet.setString("PROD_CODE", code);
            detailDataSet.setBigDecimal("ACT_QTY", quantity);
            if (adpoted) {
              detailDataSet.setString("LOC_NUM", locNum);
            }
            detailDataSet.post();
          }
        }
      }
    };

    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);

    // productBxiInputPanel
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
      bxiDataSet, null, null, null, null, "ACT_BOX",
      new ProductBxiInputPanel.QuantityRowFilterable() {
        public boolean match(int row) {
          if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
            return true; // 未设置货位管理, 则提取全部bxiDataSet的记录
          }

          if (bxiLocationInputPanel.getLocationData() == null) {
            return false;
          }

          BigDecimal locId = bxiLocationInputPanel.getLocationData()
              .getField("LOC_ID").getNumber();
          Variant v = new Variant();

          bxiDataSet.getVariant("LOC_ID", row, v);

          if (v.getBigDecimal().compareTo(locId) == 0) {
            return true;
          } else {
            return false;
          }
        }
      });

    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet records) {
        if (!bxiTable.isEditable()) {
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (bxiLocationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          0);
            return;
          }

          locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }

        bxiDataSet.post();

        DataRow locator;

        if (adpoted) {
          // A box item is identified by class code, color, edition and spec string, plus the
          // location when locations are used.
          locator = new DataRow(bxiDataSet,
                                new String[] {
                                "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                                "EGN_STR", "LOC_NUM"});
        } else {
          locator = new DataRow(bxiDataSet,
                                new String[] {
                                "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                                "EGN_STR"});
        }

        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); i++) {
          currentBxiRecord = records.getRecord(i);

          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal quantity = currentBxiRecord.getField("BOX").getNumber();

          boolean found = false;

          locator.setString("PROD_CLS_CODE", prodClsCode);
          locator.setBigDecimal("COLOR_ID", colorId);
          locator.setString("EDITION", edition);
          locator.setString("EGN_STR", egnStr);

          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          if (bxiDataSet.locate(locator, 32)) {
            if (accumulative || overwrite) {
              found = true;
              bxiDataSet.editRow();
              // Accumulate or overwrite the box count.
              bxiDataSet.setBigDecimal("ACT_BOX", accumulative ? bxiDataSet.getBigDecimal("ACT_BOX").
                                       add(quantity) : quantity);
              bxiDataSet.post();
              bxiDataSet.goToRow(bxiDataSet.getRow());
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("BXI"),
                  prodClsCode + colorCode + edition + egnStr));
            }
          }

          if (!found) {
            bxiDataSet.insertRow(false);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            // Set after insertRow and before the fields are written, so the insert hooks can read
            // the record being entered.
            currentBxiRecord = records.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egnStr);

            // The size spec comes from SAT_NUM first, then from BLK_SPEC_NUM. Only when both are
            // empty is QTY derived from the spec string.
            if (satNum.length() > 0) {
              bxiDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
            }

            bxiDataSet.setBigDecimal("ACT_BOX", quantity);

            if (adpoted) {
              bxiDataSet.setString("LOC_NUM", locNum);
            }

            bxiDataSet.post();
          }
        }
      }
    };

    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet records) {
        if (!boxTable.isEditable()) {
          // 列表不可编辑, 则不可做批录入
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (boxLocationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          0);
            return;
          }

          locNum = boxLocationInputPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }

        DataRow locator;

        if (adpoted) {
          locator = new DataRow(boxDataSet, new String[] {"BOX_CODE", "LOC_NUM"});
        } else {
          locator = new DataRow(boxDataSet, new String[] {"BOX_CODE"});
        }

        // Any pending edit is posted before locate(), so the search runs against committed rows.
        boxDataSet.post();

        for (int i = 0; i < records.recordCount(); i++) {
          String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
          BigDecimal quantity = records.getRecord(i).getField("BOX").getNumber();

          locator.setString("BOX_CODE", boxCode);
          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          // A box is inserted only when it is absent. ACT_BOX is then set on either the new row or
          // the located one, so repeated input for a box overwrites its count and never adds to
          // it.
          if (!boxDataSet.locate(locator, 32)) {
            boxDataSet.insertRow(false);
            boxDataSet.setString("BOX_CODE", boxCode);
            if (adpoted) {
              boxDataSet.setString("LOC_NUM", locNum);
            }
          }
          boxDataSet.setBigDecimal("ACT_BOX", quantity);
        }
      }
    };
  }

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // Each extra detail set is registered with its own actions and row-count label. The box set
    // gets no batch action, and the UID set gets neither a new nor a batch action, so those
    // buttons have nothing to bind to.
    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);

    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, boxNewAction);
    detailDeleteActions.put(boxDataSet, boxDeleteAction);
    detailClearActions.put(boxDataSet, boxClearAction);
    detailRowCountLabels.put(boxDataSet, boxRowCountLabel);

    detailDataSets.add(uidDataSet);
    detailDeleteActions.put(uidDataSet, uidDeleteAction);
    detailClearActions.put(uidDataSet, uidClearAction);
    detailRowCountLabels.put(uidDataSet, labelCount);
  }
}
