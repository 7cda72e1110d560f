package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReceivingReportFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(ReceivingReportFrame.class.getPackage().getName() + ".Res");

  private JLabel acceptanceFlowLabel;

  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;

  // 残损商品
  private ProductInputPanel damagedProductInputPanel;

  private ProductBxiInputPanel bxiProcProductInputPanel;

  private BoxInputPanel boxInputPanel;
  private JLabel infoLabel2;
  private JComboBox bxiComboBox;
  private JTextField bxiDamageTypeField;
  private JTextField bxiDamageReasonField;

  private JdbTable bxiTable;

  private JdbLabel infoLabel;
  private JdbTable boxTable;
  private JPanel damagedPanel;

  private JComboBox acceptedComboBox;
  private JTextField damageTypeField;
  private JTextField damageReasonField;
  private JPanel boxPanel2;
  private JdbTable damageTable;
  private JdbTable bxiProcTable;
  private TdDataSet bxiDataSet;
  private StorageDataSet cacheDataSet;
  private TdDataSet boxDataSet3;
  private StorageDataSet dialogDataSet;
  private StorageDataSet boxDataSet2;
  private StorageDataSet boxDataSet;

  private RecordSet cachedRecordSet1 = null;
  private RecordSet bxiRecords = null;
  private RecordSet boxRecords = null;
  private Record prodRecord = null;
  private Record bxiRecord = null;
  private RecordSet boxRecordSet3;
  private StorageDataSet uidDataSet;

  // 删除明细行时同步删除其对应的商品UID
  private class DetailDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet set) {
      // The flags keep this from cascading: rows removed while the detail set is loading, or while
      // this listener is already deleting, leave the UID rows alone.
      if (!detailDeleting && !(Boolean) detailLoadings.get(detailDataSet)) {
        try {
          detailDeleting = true;
          DataRow row = new DataRow(uidDataSet, "LINE_NUM");
          row.setBigDecimal("LINE_NUM", set.getBigDecimal("LINE_NUM"));
          // Loops because several UID rows can share one LINE_NUM; each locate finds the next
          // remaining match until none is left.
          while (uidDataSet.locate(row, 32)) {
            uidDataSet.deleteRow();
          }
          // The finally block still runs after this return, so detailDeleting is cleared even if a
          // UID delete throws.
          return;
        }
        finally {
          detailDeleting = false;
        }
      }
    }
  }

  // 回车时将焦点移到下一个可用的输入组件
  private class EnterEventKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent event) {
      if (event.getKeyChar() == '\n') {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        int i;
        // Searching starts just after the current focus owner; if the owner is not in the list,
        // indexOf gives -1 and the search starts at index 0.
        for (i = focusComponents.indexOf(focusOwner) + 1; i < focusComponents.size(); i++) {
          Component component = focusComponents.get(i);
          if (component.isShowing() && component.isEnabled()) {
            component.requestFocusInWindow();
            break;
          }
        }
        // Reaching the end with no showing, enabled component wraps focus back to the first entry,
        // which is not itself checked for visibility.
        if (i == focusComponents.size()) {
          focusComponents.get(0).requestFocusInWindow();
        }
        return;
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet set) {
      // New master rows default to the current owner unit; GRN_NUM is prefilled only when an
      // external option supplies a non-empty value.
      set.setBigDecimal("UNIT_ID", ownerId);
      set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      if (externalOptions != null) {
        String grnNum = (String) externalOptions.get("GRN_NUM");
        if (grnNum != null && grnNum.length() > 0) {
          set.setString("GRN_NUM", grnNum);
        }
      }
    }
  }

  public ReceivingReportFrame() {
    setBounds(0, 0, 800, 660);
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // pack 一下
    pack();

    UIHelper.enableHyperlink(this.acceptanceFlowLabel, true);

    // Each text field gets the case and length limits of its data set column, so typed text cannot
    // exceed what the column accepts.
    damageTypeField.setDocument(
        new DBPlainDocument(
            boxDataSet2.getColumn("DMG_TYPE").getCharacterCase(),
            boxDataSet2.getColumn("DMG_TYPE").getPrecision()));
    damageReasonField.setDocument(
        new DBPlainDocument(
            cacheDataSet.getColumn("DMG_RSN").getCharacterCase(),
            cacheDataSet.getColumn("DMG_RSN").getPrecision()));

    this.bxiDamageTypeField.setDocument(
        new DBPlainDocument(
            cacheDataSet.getColumn("DMG_TYPE").getCharacterCase(),
            cacheDataSet.getColumn("DMG_TYPE").getPrecision()));
    this.bxiDamageReasonField.setDocument(
        new DBPlainDocument(
            cacheDataSet.getColumn("DMG_RSN").getCharacterCase(),
            cacheDataSet.getColumn("DMG_RSN").getPrecision()));

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // 设定输入组件
    productInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(
            detailDataSet,
            null, "ACPT_QTY"
            );
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        // Scans are ignored when the table is read-only, unless UID scanning is open, which still
        // needs lines to be added.
        if (!detailTable.isEditable()&&!productInputPanel.isUIDOpen()) {
          return;
        }

        // Any in-progress cell edit is committed and posted first, so the locate below sees the
        // edited values.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        detailTable.getDataSet().post();

        DataRow row = new DataRow(detailDataSet, "PROD_CODE");

        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();

        // 根据收货取商品信息
        if (cachedRecordSet1 == null) {
          try {
            loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                      masterDataSet.getString("GRN_NUM")});
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                ReceivingReportFrame.this.getTitle(),
                0);
            return;
          }
        }

        for (int i = 0; i < records.recordCount(); ++i) {
          // 保存扫描商品信息作参考用
          prodRecord = records.getRecord(i);
          String prodCode = prodRecord.getField("PROD_CODE").getString();
          BigDecimal qty = prodRecord.getField("QTY").getNumber();

          // 根据送货数量填充收货数量
          BigDecimal rcvQty = null;
          if (cachedRecordSet1 != null) {
           // When the product appears in the receiving data its quantity prefills RCV_QTY; a
           // quantity of zero or less means nothing is left to receive and the whole scan batch
           // stops.
           int y = cachedRecordSet1.locate(0, "PROD_CODE", prodCode, 0);
           if (y >= 0) {
             rcvQty = cachedRecordSet1.getRecord(y).getField("QTY").getNumber();
             if (rcvQty.compareTo(BigDecimal.ZERO) <= 0) {
               throw new RuntimeException(MessageFormat.format(resourceBundle.getString(
                 "MSG_RCR_SCAN_QTY_EXCEEDS_LIMIT"), prodCode));
             }
           }
          }

          // 扫入商品在明细表中是否已存在
          boolean prodDetailExist = false;

          row.setString("PROD_CODE", prodCode);

          if (detailDataSet.locate(row, 32)) {
            // An existing line may only be changed in accumulative mode (adds, e.g. 3 + 2 = 5) or
            // overwrite mode (replaces with 2); otherwise the duplicate is rejected.
            if (!accumulative && !overwrite) {
              throw new DataSetException(
                  MessageFormat
                  .format(DataModel.getDefault().getSentence(
                      "MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault().getCaption(
                              "PRODUCT.PROD_CODE"),
                          prodCode));
            }
            prodDetailExist = true;

            detailDataSet.editRow();
            detailDataSet.setBigDecimal("ACPT_QTY",
                accumulative ? detailDataSet.getBigDecimal("ACPT_QTY").add(
                    qty) : qty);
            detailDataSet.post();
            // 置空
            prodRecord = null;
            // Re-selecting the current row refreshes the table position after the post.
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          if (!prodDetailExist) {
            detailDataSet.insertRow(false);
            prodRecord = records.getRecord(i);

            try {
              detailDataSet.setString("PROD_CODE", prodCode);
              if (rcvQty != null) {
                detailDataSet.setBigDecimal("RCV_QTY", rcvQty);
              }
              detailDataSet.setBigDecimal("ACPT_QTY", qty);
              detailDataSet.post();
            }
            catch (Exception ex) {
              // A failed insert is cancelled so no half-filled row stays behind before the error
              // is rethrown.
              detailDataSet.cancel();
              throw new RuntimeException(ex.getMessage());
            }
          }
        } // for end
      }
    };

    // 设置残损商品输入组件的输入源
    damagedProductInputPanel.quantityLoader =
        new ProductInputPanel.DefaultQuantityLoader(
            boxDataSet2,
            null, null
            );
    damagedProductInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        if (!damageTable.isEditable()) {
          return;
        }

        // Both sets are posted so pending edits do not clash with the rows inserted or located
        // below.
        detailDataSet.post();
        boxDataSet2.post();

        // 获取登记的损坏箱信息
        boolean accepted =
            BoolStr.getBoolean(((CodeValue) acceptedComboBox.getSelectedItem()).code.
                               toString());
        String damageType = damageTypeField.getText().trim();
        String damageReason = damageReasonField.getText().trim();

        // Damaged lines are matched on product plus acceptance, damage type and reason, so the
        // same product with different damage details gets a separate line.
        DataRow row = new DataRow(boxDataSet2,
                                  new String[] {
                                  "PROD_CODE", "ACCEPTED", "DMG_TYPE",
                                  "DMG_RSN"});

        row.setString("DMG_TYPE", damageType);
        row.setString("DMG_RSN", damageReason);
        row.setString("ACCEPTED", BoolStr.getString(accepted));

        for (int i = 0; i < records.recordCount(); ++i) {
          // 保存扫描商品信息作参考用
          prodRecord = records.getRecord(i);
          String prodCode =
              prodRecord.getField("PROD_CODE").getString();
          BigDecimal qty =
              prodRecord.getField("QTY").getNumber();

          boolean locate = false;

          // Only in accumulative mode is an existing matching line added to; otherwise every scan
          // inserts a new line.
          if (damagedProductInputPanel.isAccumulative()) {
            row.setString("PROD_CODE", prodCode);

            if (boxDataSet2.locate(row, 32)) {
              locate = true;
              boxDataSet2.editRow();
              boxDataSet2.setBigDecimal("QTY",
                                        boxDataSet2.getBigDecimal("QTY").add(qty));
              boxDataSet2.post();
              // 置空
              prodRecord = null;
              boxDataSet2.goToRow(boxDataSet2.getRow());
            }
          }
          if (!locate) {
            // Moving to the last row first makes the new line appear at the end of the list.
            boxDataSet2.last();
            boxDataSet2.insertRow(false);
            boxDataSet2.setString("PROD_CODE", prodCode);
            boxDataSet2.setString("DMG_TYPE", damageType);
            boxDataSet2.setString("ACCEPTED", BoolStr.getString(accepted));
            boxDataSet2.setString("DMG_RSN", damageReason);
            boxDataSet2.setBigDecimal("QTY", qty);

            boxDataSet2.post();
          }
        }

        // 为了安全起见，在扫入商品后应将焦点定位到第一个输入框，为下次录入损坏商品作准备
        if (damagedPanel.isVisible()) {
          damageTypeField.requestFocusInWindow();
        }
      }
    };

    damagedProductInputPanel.addKeyListener(new EnterEventKeyAdapter());
    damagedProductInputPanel.setNextComponent(this.damageTypeField);

    // 设定扫描商品UID相关属性
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet,
        "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet,
        "PROD_UID", "");
    productInputPanel.setUIDOpen(false); // 默认为false
    productInputPanel.setUIDOnly(false); // 默认为false

    productBxiInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(
            bxiDataSet,
            null, null, null, null,
            "ACPT_BOX"
            );
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet records) {
        if (!bxiTable.isEditable()) {
          return;
        }

        bxiDataSet.post();

        // Batch lines are keyed on product class, color, edition and spec string together.
        DataRow row =
            new DataRow(bxiDataSet,
                        new String[] {
                        "PROD_CLS_CODE", "COLOR_ID",
                        "EDITION", "EGN_STR"
            });

        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();

        // 根据收货取商品批次信息
        if (bxiRecords == null) {
          try {
            loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                      masterDataSet.getString("GRN_NUM")});
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                                          ReceivingReportFrame.this.getTitle(),
                                          0);
            return;
          }
        }

        for (int i = 0; i < records.recordCount(); ++i) {
          // 保存扫描商品批次信息作参考用
          bxiRecord = records.getRecord(i);
          String prodClsCode =
              bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId =
              bxiRecord.getField("COLOR_ID").getNumber();
          String colorCode =
              bxiRecord.getField("COLOR_CODE").getString();
          String edition =
              bxiRecord.getField("EDITION").getString();
          String egnStr =
              bxiRecord.getField("EGN_STR").getString();
          String satNum =
              bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum =
              bxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box =
              bxiRecord.getField("BOX").getNumber();

          // 根据收货箱数预填实收数量
          BigDecimal rcvBox = null;
          if (bxiRecords != null) {
            int x = bxiRecords.locate(0,
                                      new String[] {
                                      "PROD_CLS_CODE", "COLOR_ID",
                                      "EDITION", "EGN_STR"},

                                      new Object[] {
                                      prodClsCode, colorId, edition, egnStr
                                      }, 0);
            if (x >= 0) {
              rcvBox = bxiRecords.getRecord(x).getField("BOX").getNumber();
              // A remaining box count of zero or less stops the rest of this batch after a
              // message, rather than throwing.
              if (rcvBox.compareTo(BigDecimal.ZERO) <= 0) {
                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                     MessageFormat.format(resourceBundle.getString("MSG_RCR_SCAN_BXI_BOX_EXCEEDS_LIMIT"), prodClsCode),
                     ReceivingReportFrame.this.getTitle(),
                     0);
                return;
              }
            }
          }

          boolean locate = false;

          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egnStr);

          if (bxiDataSet.locate(row, 32)) {
            if (!accumulative && !overwrite) {
              throw new DataSetException(
                  MessageFormat
                  .format(DataModel.getDefault().getSentence(
                      "MSG_OBJECT_HAS_EXISTED"),
                          DataModel.getDefault()
                          .getCaption("BXI"),
                          new StringBuilder(String.valueOf(prodClsCode))
                          .append(colorCode)
                          .append(edition)
                          .append(egnStr).toString()));
            }
            locate = true;
            bxiDataSet.editRow();
            bxiDataSet.setBigDecimal("ACPT_BOX",
                                     accumulative
                                     ? bxiDataSet.getBigDecimal("ACPT_BOX").
                                     add(box) : box);
            bxiDataSet.post();
            bxiDataSet.goToRow(bxiDataSet.getRow());
          }
          if (!locate) {
            bxiDataSet.insertRow(false);
            bxiRecord = records.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiRecord = records.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egnStr);
            // Spec details come from SAT_NUM first, then BLK_SPEC_NUM; only when both are empty is
            // the spec string expanded into quantities.
            if (satNum.length() > 0) {
                bxiDataSet.setString("SAT_NUM", satNum);
            }
            else if(blkSpecNum.length() > 0) {
                bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            }
            else {
            SpecHelper.fillInEigenString( egnStr, bxiDataSet, "QTY", true);
            }

            if (rcvBox != null) {
              bxiDataSet.setBigDecimal("RCV_BOX", rcvBox);
            }
            bxiDataSet.setBigDecimal("ACPT_BOX", box);
            bxiDataSet.post();
          }
        } // for end
      } // input end
    };

    bxiProcProductInputPanel.setBoxLocked(false); // 未被锁定，允许修改箱数
    bxiProcProductInputPanel.addKeyListener(new EnterEventKeyAdapter());
    bxiProcProductInputPanel.setNextComponent(this.bxiDamageTypeField);
    bxiProcProductInputPanel.quantityLoader =
        new ProductBxiInputPanel.DefaultQuantityLoader(
            boxDataSet3,
            null, null, null, null, null
            );
    bxiProcProductInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet records) {
        if (!bxiProcTable.isEditable()) {
          return;
        }

        prodRecord = null;

        bxiDataSet.post();
        boxDataSet3.post();

        // 获取登记的损坏箱信息
        boolean accepted =
            BoolStr.getBoolean(((CodeValue) bxiComboBox.getSelectedItem()).code.
                               toString());
        String damageType = bxiDamageTypeField.getText().trim();
        String damageReason = bxiDamageReasonField.getText().trim();

        // Processed boxes are matched on SAT_NUM and COLOR_CODE here, not COLOR_ID and spec string
        // as in the batch table.
        DataRow row =
            new DataRow(boxDataSet3,
                        new String[] {
                        "PROD_CLS_CODE", "COLOR_CODE", "EDITION",
                        "SAT_NUM", "ACCEPTED", "DMG_TYPE", "DMG_RSN"});
        row.setString("ACCEPTED", BoolStr.getString(accepted));
        row.setString("DMG_TYPE", damageType);
        row.setString("DMG_RSN", damageReason);

        for (int i = 0; i < records.recordCount(); ++i) {
          // 保存扫描商品批次信息作参考用
          bxiRecord = records.getRecord(i);
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").
              getString();
          String colorCode = bxiRecord.getField("COLOR_CODE").
              getString();
          String edition = bxiRecord.getField("EDITION").
              getString();
          String satNum = bxiRecord.getField("SAT_NUM").
              getString();
          BigDecimal box = bxiRecord.getField("BOX").getNumber();

          boolean locate = false;
          if (bxiProcProductInputPanel.isAccumulative()) {
            row.setString("PROD_CLS_CODE", prodClsCode);
            row.setString("COLOR_CODE", colorCode);
            row.setString("EDITION", edition);
            row.setString("SAT_NUM", satNum);

            if (boxDataSet3.locate(row, 32)) {
              locate = true;

              boxDataSet3.editRow();
              boxDataSet3.setBigDecimal("BOX", boxDataSet3.
                                        getBigDecimal("BOX").add(box));
              boxDataSet3.post();
              boxDataSet3.goToRow(boxDataSet3.getRow());
            }
          }
          if (!locate) {
            boxDataSet3.insertRow(false);

            boxDataSet3.setString("PROD_CLS_CODE", prodClsCode);
            boxDataSet3.setString("COLOR_CODE", colorCode);
            boxDataSet3.setString("EDITION", edition);
            boxDataSet3.setString("SAT_NUM", satNum);

            boxDataSet3.setString("DMG_TYPE", damageType);
            boxDataSet3.setString("DMG_RSN", damageReason);
            boxDataSet3.setString("ACCEPTED", BoolStr.getString(accepted));
            boxDataSet3.setBigDecimal("BOX", box);

            boxDataSet3.post();
          }

          // Each not-accepted scan opens the dialog with a copy of the current boxDataSet3 row;
          // the shared dialog data is refilled only when the dialog reports success.
          if (!accepted) {
            // 不合格产品,附加登记损坏/丢失箱
            RecordFormat dialogFormat = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(boxDataSet3, dialogFormat);
            Record dialogRecord = new Record(dialogFormat);
            DataSetHelper.saveRowToRecord(boxDataSet3, dialogRecord);

            // 弹出不合格产品处理对话框
            boolean succ = ReceivingReportBxiDmgDialog.show(
                ReceivingReportFrame.this, true, dialogRecord,
                boxRecordSet3);
            if (succ) {
              showRowStatus();
              fillDataSet(dialogDataSet, boxRecordSet3);
            }
          }
        } // for end
      } // input end
    };

    // 箱号输入组件
    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet records) {
        if (!boxTable.isEditable()) {
          return;
        }

        boxDataSet.post();

        // 根据收货箱数预填实收箱数
        if (boxRecords == null) {
          try {
            loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                      masterDataSet.getString("GRN_NUM")});
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                ReceivingReportFrame.this.getTitle(),
                0);
            return;
          }
        }

        DataRow row = new DataRow(boxDataSet, "BOX_CODE");

        for (int i = 0; i < records.recordCount(); ++i) {
          String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
          BigDecimal box = records.getRecord(i).getField("BOX").getNumber();

          BigDecimal rcvBox = null;
          // Received box counts from the receiving data prefill RCV_BOX; without a match the
          // scanned count is used for both RCV_BOX and ACPT_BOX.
          if (boxRecords != null) {
            int x = boxRecords.locate(0,
                                      new String[] {
                                      "BOX_CODE"
                                      },

                                      new Object[] {
                                      boxCode
                                      }, 0);
            if (x >= 0) {
              rcvBox = boxRecords.getRecord(x).getField("BOX").getNumber();
              if (rcvBox.compareTo(BigDecimal.ZERO) <= 0) {
                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                     MessageFormat.format(resourceBundle.getString("MSG_RCR_SCAN_BOX_CODE_BOX_EXCEEDS_LIMIT"), boxCode),
                     ReceivingReportFrame.this.getTitle(),
                     0);
                return;
              }
            }
          }

          row.setString("BOX_CODE", boxCode);
          // A known box code has its accepted count replaced, not added to; new codes get a fresh
          // row.
          if (boxDataSet.locate(row, 32)) {
            boxDataSet.editRow();
            boxDataSet.setBigDecimal("ACPT_BOX", box);
          }
          else {
            boxDataSet.insertRow(false);
            boxDataSet.setString("BOX_CODE",boxCode);
            if (rcvBox != null) {
              boxDataSet.setBigDecimal("RCV_BOX", rcvBox);
            }
            else {
              boxDataSet.setBigDecimal("RCV_BOX",box);
            }
            boxDataSet.setBigDecimal("ACPT_BOX", box);
          }
        }
      }
    };
  }
}
